/*
 * Runs on a background thread to resize a local image and post it to the server as a given user's
 * profile image, then reports the outcome on the main thread. The caller passes one Param whose
 * data bundle holds the user id and the source image path. doInBackground writes taskStatus (1 for
 * success, 0 for failure) back into that same bundle, and on most failures also a reason.
 * onPostExecute turns taskStatus into a boolean and hands it, with the request code and bundle, to
 * the Param's callback. The resized copy stays in the app default folder only for the length of
 * the upload.
 */
package cc.jalralix.trav.profile;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.http.HttpPostConnection;
import cc.jalralix.trav.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import world.trav.App;
import world.trav.util.Log;

/**
 * upload image to server
 */

public class ProfileImageUploader extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {

    public static final String PROFILE_IMAGE = "profileImage";
    public static final String REASON = "reason";
    public static final String USER_ID = "user_id";

    // reference to Context
    private WeakReference<Context> contextRef;

    public ProfileImageUploader(Context context) {
        this.contextRef = new WeakReference<>(context);
    }



    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {

        // Both required keys are checked before any file or network work; a missing one ends the
        // task at once with taskStatus 0 and no reason entry.
        if(params[0].data.getString(USER_ID) == null){
            Log.wtf(App.Companion.getLOG_I(), "user id is empty");
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }
        if (params[0].data.getString(PROFILE_IMAGE) == null) {
            Log.wtf(App.Companion.getLOG_I(), "profile image is empty");
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }
        String userId = params[0].data.getString(USER_ID);

        String profileImagePath = params[0].data.getString(PROFILE_IMAGE);
        Context context = contextRef.get();
        if(context == null){
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }
        File f = null;
        if(profileImagePath != null){
            f = new File(profileImagePath);
        }

        // resize image
        File newFile = new File(DiaryFile.getAppDefaultFolder(context), f.getName());
        if(newFile.exists()){
            newFile.delete();
        }
        HttpPostConnection conn = null;
        BufferedReader in = null;
        try {
            Util.createResizedImage(context, new File(newFile.getParent()), f, 450);

            String url = ServerRequest.getServerURL(context) + context.getResources().getString(R.string.api_change_profile_image, userId);
            conn = new HttpPostConnection(url);
            conn.addData(USER_ID, userId);
            conn.addFile("profile_image", newFile);
            conn.post2();
            if (conn.getResponseCode2() == HttpURLConnection.HTTP_OK){
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                String status = "";
                String reason = "";
                // Each response line is parsed as its own JSON object, so with several lines the
                // last one's status decides the result, and reason keeps the value from the last
                // line whose status was not ok.
                while((inputLine = in.readLine()) != null){
                    JSONObject jsonObject = new JSONObject(inputLine);
                    status = jsonObject.getString("status");
                    if(status.equals("ok")){
                        Log.i(App.Companion.getLOG_I(), "upload profile image completed");
                    }
                    else {
                        reason = jsonObject.getString("reason");
                    }
                }

                if(status.equals("ok")){
                    params[0].data.putInt("taskStatus", 1);
                }
                else{
                    params[0].data.putString("reason", reason);
                    params[0].data.putInt("taskStatus", 0);
                }
            }
            else{
                    params[0].data.putString("reason", "response code is not 200");
                    params[0].data.putInt("taskStatus", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            params[0].data.putString("reason", e.toString());
            params[0].data.putInt("taskStatus", 0);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // delete resized file
        if(newFile.exists()){
            newFile.delete();
        }
        return params[0];
    }

    @Override
    public void onPostExecute(AppAsyncTask.Param param) {
        // Any nonzero taskStatus counts as success.
        boolean result = param.data.getInt("taskStatus") != 0;
        param.callback.onPostTask(param.requestCode, result, param.data);
    }
}
