/*
 * Keeps a context and the BonusPointActivity it was made for; it declares no other members.
 */
package com.belmevex.vn.activities;

import android.content.Context;

public class SendToJS_BonusPoint {

    Context mContext;
    BonusPointActivity activity;

    public SendToJS_BonusPoint(Context c, BonusPointActivity activity) {
        this.mContext = c;
        this.activity = activity;
    }
}
