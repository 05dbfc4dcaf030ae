/*
 * Signs in with email and password on a background thread and reports back through the
 * AppAsyncTask.Param callback. doInBackground posts the credentials to the username-login
 * endpoint. On an "ok" reply it fills the shared UserProfile with the returned user and session,
 * the email, the "email" login method and the MD5 hex of the password. Unlike the sibling workers
 * it keeps transport and outcome apart: "taskStatus" is 1 whenever the server answered 200, and
 * LOGIN_STATUS tells whether the credentials were accepted, with REASON holding the server's text
 * when they were not.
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

public class SigninWorker extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {


    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String REASON = "reason";
    /**
     * Written only when the server replied 200; otherwise it is absent and Bundle.getInt reads it
     * as 0.
     */
    public static final String LOGIN_STATUS = "loginStatus";

    private WeakReference<Context> contextRef;

    public SigninWorker(Context context){
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        // Null-only checks; an empty email or password is still sent, and these early failures
        // carry no REASON.
        if(params[0].data.getString(EMAIL) == null){
            Log.wtf(App.Companion.getLOG_I(),"email is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(PASSWORD) == null){
            Log.wtf(App.Companion.getLOG_I(),"password is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }

        String email = params[0].data.getString(EMAIL);
        String password = params[0].data.getString(PASSWORD);

        Context context = contextRef.get();
        if(context == null){
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }

        try {
            // The hash comes from SignupWorker.md5 and is what gets stored in the profile on
            // success; if MD5 is unavailable the exception lands in the outer catch.
            String md5 = SignupWorker.md5(password);

            String mURL = ServerRequest.getServerURL(context) + context.getResources().getString(R.string.api_login_username);
            HttpPostConnection con = new HttpPostConnection(mURL);
            con.addData(EMAIL, email);
            con.addData(PASSWORD, password);
            con.post2();

            int responseCode = con.getResponseCode2();
            if (responseCode == HttpURLConnection.HTTP_OK) { //HTTP code 200
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line, status= "", reason= "";
                try {
                // Each line is parsed as a separate JSON object, and the last line's status
                // decides LOGIN_STATUS.
                while((line = rd.readLine()) != null){
                    JSONObject json = new JSONObject(line);

                    status = json.getString("status");
                    if(status.equals("ok")){
                        // set profile
                        UserProfile.create(context,json.getJSONObject("user"));
                        // set others field in profile
                        UserProfile profile = UserProfile.getInstance();
                        profile.setEmail(email);
                        profile.setTravSession(json.getString("session"));
                        profile.setLoginMethod("email");
                        profile.setPassword(md5);
                    }else{
                        reason = json.getString("reason");
                    }
                }
                } finally {
                    rd.close();
                    con.disconnect();
                }

                if(status.equals("ok")){
                    params[0].data.putInt(LOGIN_STATUS,1); // 1 success
                }else {
                    params[0].data.putString(REASON,reason);
                    params[0].data.putInt(LOGIN_STATUS,0); // 0 fail
                }

                // Set even when the server refused the login, so the callback sees taskStatus true
                // and must read LOGIN_STATUS to know whether the user is signed in.
                params[0].data.putInt("taskStatus",1); // 1 success
            }else{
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
        // A missing "taskStatus" reads as 0 and is reported as failure.
        boolean taskStatus = params.data.getInt("taskStatus") != 0;
        params.callback.onPostTask(params.requestCode,taskStatus,params.data);
    }
}
