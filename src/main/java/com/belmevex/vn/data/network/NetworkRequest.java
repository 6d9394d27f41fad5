/*
 * Sends a parameter string to a URL on a background thread and hands either the parsed JSON reply
 * or the error text to a callback. newRequest queues work on one shared single-thread executor, so
 * requests run one at a time in submission order. httpRequest does the blocking HTTP exchange
 * inside that task.
 */
package com.belmevex.vn.data.network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NetworkRequest {
    private static final ExecutorService executorService =
            Executors.newSingleThreadExecutor();

    public interface IRequestCallback {
        void onCompleted(JSONObject jsonResponse);

        void onError(String exception);
    }
    private static final String USER_AGENT = "Mozilla/5.0";
    private static NetworkRequest instance;

    private NetworkRequest() {
    }

    public static NetworkRequest getInstance() {
        if(instance == null) {
            instance = new NetworkRequest();
        }

        return instance;
    }

    /**
     * The callback runs on the executor thread, not the UI thread. Any failure reaches onError as
     * the exception's toString(); this includes a connection error, an HTTP error status, or a
     * body that is not a JSON object.
     */
    public static void newRequest(final String params, final String url, final IRequestCallback callback) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = httpRequest(params, url);
                    callback.onCompleted(new JSONObject(response));
                } catch (Exception e) {
                    callback.onError(e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    private static String httpRequest(String params, String stringUrl) throws Exception {
        System.out.println("NetworkRequest: " + stringUrl + "|" + params);
        URL url = new URL(stringUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", USER_AGENT);

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("Param", params);

        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(ParameterStringBuilder.getParamsString(paramMap));
        wr.flush();
        wr.close();

        // Reading the status code makes the connection send the request before the body is read.
        // For a status of 400 or more, getInputStream throws, which ends in onError.
        con.getResponseCode();

        String inputLine;
        StringBuffer response = new StringBuffer();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()))) {
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // JSON parsing.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            con.disconnect();
        }

        System.out.println("NetworkResponse: " + response);
        return response.toString();
    }

    /**
     * Shuts down the static executor shared by every caller. After that, the executor rejects any
     * later newRequest.
     */
    public void close() {
        executorService.shutdown();
    }

}
