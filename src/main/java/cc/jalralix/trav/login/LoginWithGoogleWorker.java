/*
 * Performs a Google-account login on a background thread and reports the outcome to the caller's
 * callback. doInBackground requires five profile strings in the Param's Bundle and posts them to
 * the server's Google-login endpoint. On an "ok" reply it builds the shared UserProfile from the
 * returned user JSON and records the email, session and login method. The result is written back
 * into the same Bundle as a "taskStatus" int (1 success, 0 fail), plus a REASON string on most
 * failures. onPostExecute turns that int into the boolean passed to the Param's callback on the UI
 * thread.
 */
package cc.jalralix.trav.login;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.http.HttpPostConnection;
import cc.jalralix.trav.profile.UserProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import world.trav.App;
import world.trav.util.Log;

public class LoginWithGoogleWorker extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {


    /**
     * Bundle keys the caller fills before execute; EMAIL, NAME, FIRST_NAME and LAST_NAME double as
     * POST field names, while the image value is posted under "picture", and REASON is where
     * failure text is returned.
     */
    public static final String PROFILE_IMAGE = "profileImage";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String REASON = "reason";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";

    /**
     * Held weakly so the running task does not keep the Activity alive; it may already be cleared
     * when doInBackground runs, which the check after the field reads handles.
     */
    private WeakReference<Context> contextRef;

    public LoginWithGoogleWorker(Context context){
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        // Only null is rejected, so an empty string passes; these early returns set taskStatus 0
        // without a REASON entry, so the callback gets no failure text.
        if(params[0].data.getString(PROFILE_IMAGE) == null){
            Log.wtf(App.Companion.getLOG_I(),"profile image is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(EMAIL) == null){
            Log.wtf(App.Companion.getLOG_I(),"email is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(NAME) == null){
            Log.wtf(App.Companion.getLOG_I(),"name is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(FIRST_NAME) == null){
            Log.wtf(App.Companion.getLOG_I(),"fist name is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(LAST_NAME) == null){
            Log.wtf(App.Companion.getLOG_I(),"last name is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }

        String picture = params[0].data.getString(PROFILE_IMAGE);
        String email = params[0].data.getString(EMAIL);
        String name = params[0].data.getString(NAME);
        String firstName = params[0].data.getString(FIRST_NAME);
        String lastName = params[0].data.getString(LAST_NAME);

        // The Context is fetched after field validation and before any network work, because both
        // the server URL and the endpoint path need it.
        Context context = contextRef.get();
        if(context == null){
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }

        try {
            // The full URL is the server base from ServerRequest followed by the endpoint path
            // stored as a string resource.
            String mURL = ServerRequest.getServerURL(context) + context.getResources().getString(R.string.api_login_google);
            HttpPostConnection con = new HttpPostConnection(mURL);
            con.addData(EMAIL, email);
            con.addData(NAME, name);
            con.addData(FIRST_NAME, firstName);
            con.addData(LAST_NAME, lastName);
            con.addData("picture", picture);
            con.post2();

            int responseCode = con.getResponseCode2();
            // Only a 200 reply has its body read; any other code becomes a failure with a fixed
            // reason text.
            if (responseCode == HttpURLConnection.HTTP_OK) { //HTTP code 200
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line, status = "", reason = "";
                try {
                    // Each body line is parsed as its own JSON object and status/reason are
                    // overwritten per line, so with several lines the last one decides the result
                    // below; an empty body leaves status "" and is reported as failure with an
                    // empty reason.
                    while ((line = rd.readLine()) != null) {
                        JSONObject json = new JSONObject(line);

                        // A missing "status", "user", "session" or "reason" key throws
                        // JSONException, which the outer catch turns into taskStatus 0 with the
                        // exception text as reason.
                        status = json.getString("status");
                        if (status.equals("ok")) {
                            // set profile
                            UserProfile.create(context, json.getJSONObject("user"));
                            // set others field in profile
                            UserProfile profile = UserProfile.getInstance();
                            profile.setEmail(email);
                            profile.setTravSession(json.getString("session"));
                            profile.setLoginMethod("google");
                        } else {
                            reason = json.getString("reason");
                        }
                    }
                } finally {
                    rd.close();
                    con.disconnect();
                }

                if (status.equals("ok")) {
                    params[0].data.putInt("taskStatus",1); // 1 success
                } else {
                    params[0].data.putString(REASON,reason);
                    params[0].data.putInt("taskStatus",0); // 0 fail
                }
            } else {
                con.disconnect();
                params[0].data.putString(REASON,"response code is not 200");
                params[0].data.putInt("taskStatus",0); // 0 fail
            }
        } catch (Exception e) {
            e.printStackTrace();
            params[0].data.putString(REASON,e.toString());
            params[0].data.putInt("taskStatus",0); // 0 fail
        }
        return params[0];
    }

    @Override
    public void onPostExecute(AppAsyncTask.Param params){
        // Bundle.getInt yields 0 for a missing key, so a Bundle without "taskStatus" is reported
        // as failure.
        boolean taskStatus = params.data.getInt("taskStatus") != 0;
        params.callback.onPostTask(params.requestCode,taskStatus,params.data);
    }
}
