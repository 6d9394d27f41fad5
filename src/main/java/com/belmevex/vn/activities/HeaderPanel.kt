/*
 * Inflates the header_panel layout into this ConstraintLayout, keeps the title in sync with the
 * inner TextView, and forwards back-image clicks to an optional listener. The listener is looked
 * up at click time, so it can be set or replaced any time after construction.
 */
package com.belmevex.vn.activities

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belmevex.vn.R

class HeaderPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    private var back_btn: ImageView? = null

    private var textView: TextView? = null

    private var listener: IHeaderPanelBackClickListener? = null

    var title: String? = null
        set(value) {
            field = value
            textView?.text = value
        }

    init {
        // Passing this with attachToRoot true makes the layout's views children of this panel, so
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.header_panel, this, true)
        back_btn = findViewById(R.id.back_btn)
        textView = findViewById(R.id.title)
        back_btn?.setOnClickListener {
            // With no listener set, a click does nothing.
            listener?.onBackClickListener()
        }
    }

    fun setOnEventListener(listener: IHeaderPanelBackClickListener?) {
        this.listener = listener
    }
}
