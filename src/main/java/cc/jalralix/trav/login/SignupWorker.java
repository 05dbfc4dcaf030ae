/*
 * Registers a new account on a background thread. doInBackground checks the required Bundle
 * strings and makes a resized copy of the optional profile photo in the app's default folder. It
 * posts email, name, the MD5 password hash, gender and the photo to the signup endpoint, and on an
 * "ok" reply fills the shared UserProfile as the sign-in workers do. The resized copy is deleted
 * after the reply is handled. Results return in the same Bundle as "taskStatus" and REASON and
 * reach the caller through onPostExecute; the static md5 helper is also used by SigninWorker.
 */
package cc.jalralix.trav.login;

import android.content.Context;
import android.os.AsyncTask;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.diary.DiaryFile;
import cc.jalralix.trav.http.HttpPostConnection;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

import world.trav.App;
import world.trav.util.Log;

public class SignupWorker extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {


    /**
     * PROFILE_IMAGE is optional and may be absent; the other keys are required and also serve as
     * POST field names.
     */
    public static final String PROFILE_IMAGE = "profileImage";
    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String PASSWORD = "password";
    public static final String GENDER = "gender";
    public static final String REASON = "reason";

    private WeakReference<Context> contextRef;

    public SignupWorker(Context context){
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        // Null-only checks on the four required fields; the photo is not checked because it is
        // optional, and these early failures carry no REASON.
        if(params[0].data.getString(EMAIL) == null){
            Log.wtf(App.Companion.getLOG_I(),"email is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(NAME) == null){
            Log.wtf(App.Companion.getLOG_I(),"email is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(PASSWORD) == null){
            Log.wtf(App.Companion.getLOG_I(),"password is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }
        if(params[0].data.getString(GENDER) == null){
            Log.wtf(App.Companion.getLOG_I(),"gender is empty");
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }

        String imagePath = params[0].data.getString(PROFILE_IMAGE);
        String email = params[0].data.getString(EMAIL);
        String name = params[0].data.getString(NAME);
        String password = params[0].data.getString(PASSWORD);
        String gender = params[0].data.getString(GENDER);

        Context context = contextRef.get();
        if(context == null){
            params[0].data.putInt("taskStatus",0); // 0 fail
            return params[0];
        }

        try {
            File resizedFile = null;
            // The resized copy is named after the original file in the app's default folder;
            // deleting an existing one first means any file found there afterwards was written
            // during this run.
            if(imagePath != null) {
                File origPicture = new File(imagePath);
                resizedFile = new File(DiaryFile.getAppDefaultFolder(context), origPicture.getName());
                if (resizedFile.exists()) { // if already existed delete before creating new one
                    resizedFile.delete();
                }
                Util.createResizedImage(context, new File(resizedFile.getParent()), origPicture, 450);
            }else{
                // Without a photo, "picture" is posted as an empty string and no file part is
                // added.
                imagePath = "";
            }

            // The server receives this hash rather than the typed password, and the same hash is
            // stored in the profile on success.
            String md5 = md5(password);

            // send everything to server
            String mURL = ServerRequest.getServerURL(context) + context.getResources().getString(R.string.api_signup);
            HttpPostConnection con = new HttpPostConnection(mURL);
            con.addData(EMAIL, email);
            con.addData(NAME, name);
            con.addData(PASSWORD, md5);
            con.addData(GENDER, gender);
            con.addData("picture", imagePath);
            if(resizedFile != null) {
                con.addFile("profile_image", resizedFile);
            }
            con.post2();

            int responseCode = con.getResponseCode2();
            if (responseCode == HttpURLConnection.HTTP_OK) { //HTTP code 200
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line, status= "", reason= "";
                try {
                // Each line is parsed as a separate JSON object, so the last line's status decides
                // taskStatus.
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
                    params[0].data.putInt("taskStatus",1); // 1 success
                }else {
                    params[0].data.putString(REASON,reason);
                    params[0].data.putInt("taskStatus",0); // 0 fail
                }
            }else{
                con.disconnect();
                params[0].data.putString(REASON,"response code is not 200");
                params[0].data.putInt("taskStatus",0); // 0 fail
            }

            // remove resized profile image
            if(resizedFile != null && resizedFile.exists()) {
                resizedFile.delete();
            }
        } catch (Exception e) {
            // Any exception, from resizing, hashing, posting or parsing, becomes taskStatus 0 with
            // the exception text as REASON.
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

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null when given null.
     */
    public static String md5(String in) throws NoSuchAlgorithmException {
        MessageDigest digest;
        if(in != null) {
            digest = MessageDigest.getInstance("MD5");
            // String.getBytes uses the platform default charset, so the hash depends on that
            // encoding for non-ASCII passwords.
            digest.update(in.getBytes());
            // The signum 1 makes the digest a positive number, but toString(16) drops leading
            // zeros; e.g. a digest starting with byte 0x0a gives 31 characters, and the loop pads
            // it back to 32.
            String hash = new BigInteger(1, digest.digest()).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        }
        return in;
    }
}
