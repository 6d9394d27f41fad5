package com.belmevex.vn.activities;

/**
 * Told by HeaderPanel when its back button is clicked.
 */
public interface IHeaderPanelBackClickListener {
    void onBackClickListener();
}
