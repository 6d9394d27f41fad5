/*
 * Chooses the slogan drawable from the device's default language: Vietnamese gets its own image
 * and every other language gets the English one.
 */
package com.belmevex.vn.utils;

import com.belmevex.vn.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DetectLanguage {
    private String lang = "en";

    public DetectLanguage () {
        // The language is read once, at construction, and replaces the "en" set on the field;
        // later locale changes need a new instance.
        lang = Locale.getDefault().getLanguage();
    }

    public Map<String, Integer> getOverlayImage () {
        Map<String, Integer> mDrawable = new HashMap<>();
        // Matches the bare language code, so any region of Vietnamese such as vi-VN maps to "vi".
        switch (this.lang) {
            case "vi":
                mDrawable.put("slogan", R.drawable.slogan_vi);
                break;
            default:
                mDrawable.put("slogan", R.drawable.slogan_enu);
                break;
        }
        return mDrawable;
    }
}
