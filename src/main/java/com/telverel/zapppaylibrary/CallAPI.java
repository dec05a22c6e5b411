/*
 * Posts a JSON body to a URL off the main thread and passes the raw response text to a listener on
 * the main thread. The caller sets the listener, then passes four execute arguments in this order:
 * URL, body, authorization value and API key. The response body is read whether the server answers
 * with a success or an error status.
 */
package com.telverel.zapppaylibrary;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CallAPI extends AsyncTask<String, Void, String> {
    /**
     * onPostExecute calls the listener directly, so it has to be set before the task finishes.
     */
    private Listener listener = null;

    public interface Listener {
        void onResult(String result);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // params: url, json body, auth, api key
    @Override
    protected String doInBackground(String... params) {
        StringBuilder strBuild = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", params[2]);
            conn.setRequestProperty("X-API-KEY", params[3]);
            OutputStream oStream = conn.getOutputStream();
            oStream.write(params[1].getBytes("UTF-8"));
            oStream.close();

            // A status of 400 or above has no readable input stream, so the error stream supplies
            // the body instead; either one reaches the listener as text.
            InputStream iStream = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            bReader.close();
            conn.disconnect();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
        // If any step fails, the text read so far is returned; this is an empty string when the
        // failure came before the reply.
        return strBuild.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);
    }
}
