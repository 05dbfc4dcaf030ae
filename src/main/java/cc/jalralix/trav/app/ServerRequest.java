/*
 * Runs one HTTP request on a background thread and hands the outcome to a Callback on the main
 * thread. doInBackground first checks the context and connectivity. It then builds the URL from
 * the cached server base, the task's api path and optional query text. GET and PUT go through
 * HttpURLConnection, and POST goes through HttpPostConnection; in each case the last line of the
 * response body is kept. onPostExecute gathers the error message, the returned text and any
 * dataBundle into one Bundle for Callback.onComplete, together with the request code.
 */
package cc.jalralix.trav.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import cc.jalralix.trav.R;
import cc.jalralix.trav.http.HttpPostConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import world.trav.App;
import world.trav.util.Log;

public class ServerRequest extends AsyncTask<ServerRequest.Task, Void, Boolean> {
    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RETURN_STRING = "returnString";
    /**
     * Shared by all instances and resolved once per process by getServerURL, so the first context
     * passed in decides it.
     */
    private static String serverURL;

    private final Context context;
    private final int requestCode;
    private final Callback callback;
    private String errorMessage;
    private String returnString;
    /**
     * Copied into the result Bundle after the error and return strings, so keys with the same
     * names here replace them.
     */
    public Bundle dataBundle;

    public void setDataBundle(Bundle dataBundle) {
        this.dataBundle = dataBundle;
    }

    public interface Callback {
        void onComplete(int requestCode, Boolean isSuccess, Bundle data);
    }

    public ServerRequest(Context context, int requestCode, Callback callback) {
        this.context = context;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * The flavor value chooses between the development, staging and production URL resources; any
     * other value falls back to development. One trailing slash is removed, so "S/" becomes "S".
     */
    public static String getServerURL(Context context) {
        if (serverURL == null) {
            if (App.Companion.getPRODUCT_FAVOR().equalsIgnoreCase(App.Companion.getDEVELOPMENT_FAVOR())) {
                serverURL = context.getResources().getString(R.string.development_server_url);
            } else if (App.Companion.getPRODUCT_FAVOR().equalsIgnoreCase(App.Companion.getSTAGING_FAVOR())) {
                serverURL = context.getResources().getString(R.string.staging_server_url);
            } else if (App.Companion.getPRODUCT_FAVOR().equalsIgnoreCase(App.Companion.getPRODUCTION_FAVOR())) {
                serverURL = context.getResources().getString(R.string.production_server_url);
            } else {
                serverURL = context.getResources().getString(R.string.development_server_url);
            }

            // strip the trailing slash
            if (serverURL.lastIndexOf("/") == (serverURL.length() - 1)) {
                serverURL = serverURL.substring(0, serverURL.length() - 1);
            }
        }

        Log.i(App.Companion.getLOG_I(), "server URL " + serverURL);
        return serverURL;
    }

    public static String buildUrl(Context context, String api) {
        // Adds a slash only when api lacks one, so "diary" and "/diary" both give the base
        // followed by "/diary".
        String serverUrl = getServerURL(context) + (api.startsWith("/") ? api : "/" + api);
        return serverUrl;
    }
    @Override
    public Boolean doInBackground(Task... inputs) {
        try {
            if (context == null) {
                errorMessage = "context is null";
                return false;
            }

            if (!Connectivity.isInternetConnected(context)) {
                errorMessage = "connection error";
                return false;
            }

            String serverUrl = getServerURL(context);
            // Repeats the trailing-slash trim already done inside getServerURL.
            if (serverUrl.lastIndexOf("/") == (serverUrl.length() - 1)) {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }

            // Trims one trailing slash from api and writes the result back into the caller's Task.
            // For example, api "diary/" with urlData "id=3" builds the base followed by
            // "/diary?id=3".
            if (inputs[0].api.lastIndexOf("/") == inputs[0].api.length() - 1) {
                inputs[0].api = inputs[0].api.substring(0, inputs[0].api.length() - 1);
            }
            String urlString = serverUrl + "/" + inputs[0].api;
            if ((inputs[0].urlData != null) && (inputs[0].urlData.length() > 0)) {
                urlString += "?" + inputs[0].urlData;
            }

            // GET and PUT share this branch and send no body. The connect timeout is 1000 ms, and
            // any status other than 200 counts as failure.
            if ((Objects.equals(inputs[0].httpMethod, HTTP_GET) || (Objects.equals(inputs[0].httpMethod, HTTP_PUT)))) {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setRequestMethod(inputs[0].httpMethod);
                    connection.setConnectTimeout(1000);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        errorMessage = "server return error";
                        return false;
                    }

                    readLastLine(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else if (Objects.equals(inputs[0].httpMethod, HTTP_POST)) {
                HttpPostConnection connection = new HttpPostConnection(urlString);
                // Each entry of data becomes a form field. A null map throws here, and the catch
                // below turns that into a false result.
                for (Map.Entry<String, String> entry : inputs[0].data.entrySet()) {
                    connection.addData(entry.getKey(), entry.getValue());
                }

                try {
                    connection.post2();
                    if (connection.getResponseCode2() != HttpURLConnection.HTTP_OK) {
                        errorMessage = "server return error";
                        return false;
                    }

                    readLastLine(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }

            // A method string that matches none of the three constants skips both branches and
            // still returns true.
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Each line overwrites the previous one, so only the final line survives. An empty body leaves
     * returnString null, so RETURN_STRING is left out of the result. The try block closes the
     * stream.
     */
    private void readLastLine(InputStream body) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(body))) {
            String temp;
            while ((temp = reader.readLine()) != null) {
                returnString = temp;
            }
        }
    }

    @Override
    public void onPostExecute(Boolean isSuccess) {
        // The bundle passed on is never null, but a key is added only for a value that was set.
        Bundle bundle = new Bundle();
        if (errorMessage != null) {
            bundle.putString(ERROR_MESSAGE, errorMessage);
        }
        if (returnString != null) {
            bundle.putString(RETURN_STRING, returnString);
        }
        if (dataBundle != null) {
            bundle.putAll(dataBundle);
        }

        callback.onComplete(requestCode, isSuccess, bundle);
    }

    public static class Task {
        public String httpMethod = HTTP_GET;
        public String api;
        public HashMap<String, String> data;
        public String urlData;
    }
}
