/*
 * Turns a parameter map into one request string per call, keeping no state between calls.
 */
package com.belmevex.vn.data.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a form-encoded body: each key and value URL-encoded in UTF-8, pairs joined by '&'.
 */
public class ParameterStringBuilder {
    public static String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // Pairs follow the map's iteration order; an empty map gives an empty string.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair but the first: a LinkedHashMap of a=1 then b=x
            // y gives a=1&b=x+y.
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
