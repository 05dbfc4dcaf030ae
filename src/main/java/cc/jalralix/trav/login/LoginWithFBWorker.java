/*
 * Posts the Facebook profile fetched by LoginAct to the app server's login endpoint, off the UI
 * thread. When the server answers with status "ok", it stores the returned user in UserProfile
 * together with the email, name and session. The Callback receives onPreConstruct before the work
 * and onPostConstruct with the outcome afterwards, both on the UI thread. setFbAccessToken has to
 * be called before execute, or the token sent is null.
 */
package cc.jalralix.trav.login;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.http.HttpPostConnection;
import cc.jalralix.trav.profile.UserProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import world.trav.App;
import world.trav.util.Log;

public class LoginWithFBWorker extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private Callback callback;
    private JSONObject queryResult;
    /**
     * Set only when doInBackground throws; otherwise it stays null and reaches the callback as
     * null.
     */
    private String message;
    private String fbAccessToken;

    public interface Callback {
        void onPreConstruct();

        void onPostConstruct(boolean success, String message);
    }

    public void setFbAccessToken(String fbAccessToken) {
        this.fbAccessToken = fbAccessToken;
    }

    public LoginWithFBWorker(Context context, JSONObject queryResult, Callback callback) {
        this.context = context;
        this.queryResult = queryResult;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreConstruct();
    }


    @Override
    protected Boolean doInBackground(Void... arg0) {
        String server = "";
        String status = "";
        String json = "";
        try {
            Log.i(App.Companion.getLOG_I(), queryResult.toString());
            // get user data from facebook
            String email = queryResult.getString("email");
            String name = queryResult.getString("name");
            String first_name = queryResult.getString("first_name");
            String last_name = queryResult.getString("last_name");
            String url = queryResult.getJSONObject("picture").getJSONObject("data").getString("url");

            server = ServerRequest.getServerURL(context) + context.getResources().getString(R.string.api_login);
            HttpPostConnection httpConnection = new HttpPostConnection(server);

            Log.i(App.Companion.getLOG_I(), "facebook access token: " + (fbAccessToken != null ? "<set>" : "null"));
            // construct json data
            httpConnection.addData("email", email);
            httpConnection.addData("name", name);
            httpConnection.addData("first_name", first_name);
            httpConnection.addData("last_name", last_name);
            // Gender is always sent empty.
            httpConnection.addData("gender", "");
            httpConnection.addData("picture", url);
            httpConnection.addData("user_access_token", fbAccessToken);

            httpConnection.post();

            // get response code
            int responseCode = httpConnection.getResponseCode();//app server responded http status code
            String responseMessage = httpConnection.getResponseMessage();
            StringBuilder sb = new StringBuilder();
            // Builds a one-line summary for the log, for example "200|OK|ok|42" for a successful
            // login of user 42.
            sb.append(responseCode).append("|").append(responseMessage);
            try {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                try {

                String inputStr;
                // Each line of the body is parsed as its own JSON object, so when there are
                // several lines the last one decides status.
                while ((inputStr = streamReader.readLine()) != null) {
                    json = inputStr;
                    JSONObject jsonObj = new JSONObject(json);
                    status = jsonObj.getString("status");
                    sb.append("|").append(status);
                    if (status.equals("ok")) {
                        JSONObject userObject;
                        userObject = jsonObj.getJSONObject("user");
                        String userId = userObject.getString("id");
                        sb.append("|").append(userId);

                        // Creates the profile from the server's user object, then fills in the
                        // email and name from Facebook and the session token from the server.
                        UserProfile.create(context, jsonObj.getJSONObject("user"));
                        UserProfile profile = UserProfile.getInstance();
                        profile.setEmail(email);
                        profile.setName(name);
                        profile.setTravSession(jsonObj.getString("session"));
                    }
                }
                } finally {
                    // The stream is closed once reading ends, whether or not parsing succeeded.
                    streamReader.close();
                }
            }
            } finally {
                // Disconnects even when reading or parsing throws.
                httpConnection.disconnect();
            }
            Log.i(App.Companion.getLOG_I(), sb.toString());
            return (status.equals("ok"));
        } catch (Exception e) {
            Log.i(App.Companion.getLOG_I(), e.toString());
            message = e.toString();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread with the value returned by doInBackground.
        callback.onPostConstruct(result, message);
    }

}
