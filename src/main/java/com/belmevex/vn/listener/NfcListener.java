/*
 * Callback pair through which NFC read and write results arrive as JSON.
 */
package com.belmevex.vn.listener;

import org.json.JSONObject;

public interface NfcListener {
    void onTagRead(JSONObject jsonObject);
    void onTagWritten(JSONObject jsonObject);
}
