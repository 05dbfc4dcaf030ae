/*
 * Fetches a user's record from the server on a background thread, stores the name and picture URL
 * in UserProfile, and downloads the picture into the profile folder when its file name differs
 * from the saved local one. doInBackground returns true once a name has been read, even if the
 * image download then fails. Earlier failures from network, URL or JSON problems set errorMessage.
 * onPostExecute, on the main thread, passes the result and a Bundle carrying error_message, when
 * set, to the Callback if it is still reachable.
 */
package cc.jalralix.trav.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import cc.jalralix.trav.app.Connectivity;
import cc.jalralix.trav.app.ServerRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import world.trav.App;
import world.trav.util.Log;

/*
 * Loads the user profile from the server and downloads the profile image
 * when it has changed.
 *
 * return
 * ERROR MESSAGE to bundle
 */

public class ProfileLoader extends AsyncTask<String, Void, Boolean> {

    /**
     * Context and callback are held weakly, so the task neither keeps them alive nor notifies a
     * callback that has been collected.
     */
    private final WeakReference<Context> contextRef;
    final static String ERROR_MESSAGE = "error_message";
    private String errorMessage;
    private final WeakReference<Callback> callbackRef;

    public ProfileLoader(Context context, Callback listener) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(listener);
    }

    @Override
    protected Boolean doInBackground(String... args) {

        String userId;
        // Without a user id, or once the context is gone, the task ends with false and no error
        // message.
        if (args.length == 0) {
            Log.i(App.Companion.getLOG_I(), "user Id is not defined");
            return false;
        } else {
            userId = args[0];
        }

        boolean res = false;
        Context context = contextRef.get();
        if(context == null){
            Log.i(App.Companion.getLOG_I(), "Context is no longer available");
            return false;
        }
        if (!Connectivity.isInternetConnected(context)) {
            errorMessage = "No internet available";
            return false;
        }

        // For example, user id 42 requests the server URL followed by /api/user/42 with a GET.
        String url = ServerRequest.getServerURL(context) + "/api/user/" + userId;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("GET");
            int responseCode = c.getResponseCode();
            Log.i(App.Companion.getLOG_I(), "Response Code : " + responseCode);
            String name = null;
            String picture = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                try {
                    String inputLine;
                    // Each line is parsed as a JSON object and overwrites name and picture, so the
                    // last line wins; a missing key throws JSONException, which is handled below
                    // with res left false.
                    while ((inputLine = in.readLine()) != null) {
                        JSONObject jObj = new JSONObject(inputLine);
                        name = jObj.getString("name");
                        picture = jObj.getString("picture");
                    }
                } finally {
                    in.close();
                }
            }
            res = false;
            // name stays null when the response code is not 200, which gives false without an
            // error message.
            if (name != null) {
                UserProfile profile = UserProfile.getInstance(context);
                profile.setName(name);
                Boolean profileImageExists = false;
                // An empty picture string leaves the stored picture and local image untouched.
                if (picture != null && !picture.equals("")) {
                    profile.setProfileImage(picture);
                    profileImageExists = true;
                }
                if (profileImageExists) {
                    if(!ProfileFile.getProfileFolder(context).exists()){
                        ProfileFile.getProfileFolder(context).mkdirs();
                    }

                    // only download and set new profile image
                    if(
                            profile.getLocalProfileImage() == null ||
                            !isProfileImageEquals(picture, profile.getLocalProfileImage())) {

                        Log.i(App.Companion.getLOG_I(), "new profile image detected. download new profile image.");
                    // The whole image is read into memory in 1 KB chunks and then written to the
                    // new profile image file; the picture and local path are recorded only after
                    // that write, so a failed download keeps the earlier local image reference.
                    File newFile = ProfileFile.getNewProfileImage(context);
                    InputStream is = null;
                    ByteArrayOutputStream buffer = null;
                    FileOutputStream fos = null;
                    try {
                        URL imageUrl = new URL(picture);
                        is = new BufferedInputStream(imageUrl.openStream());
                        buffer = new ByteArrayOutputStream();
                        byte[] byteChunk = new byte[1024];
                        int n;
                        while ((n = is.read(byteChunk)) != -1) {
                            buffer.write(byteChunk, 0, n);
                        }
                        buffer.close();
                        is.close();
                        byte[] buf = buffer.toByteArray();

                        fos = new FileOutputStream(newFile);
                        fos.write(buf);

                        fos.close();

                        profile.setProfileImage(picture);
                        profile.setLocalProfileImage(newFile.getPath());
                    } catch (Exception e) {
                        // A download failure is only logged; res still becomes true below.
                        Log.wtf(App.Companion.getLOG_I(), "error downloading profile image");
                        e.printStackTrace();
                    } finally {
                        // An IOException from these closes escapes to the outer catch, which sets
                        // Connection error and leaves res false.
                        if (is != null) {
                            is.close();
                        }
                        if (buffer != null) {
                            buffer.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    }
                }
                res = true;

            } else {
                res = false;
            }


        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException extend IOException, so they must be
            // caught before it to keep their own messages.
            Log.i(App.Companion.getLOG_I(), "malformURL");
            errorMessage = e.getMessage();
        } catch (ProtocolException e) {
            Log.i(App.Companion.getLOG_I(), "ProtocolException");
            errorMessage = e.getMessage();
        } catch (IOException e) {
            Log.i(App.Companion.getLOG_I(), "IOException");
            errorMessage = "Connection error";
        } catch (JSONException e) {
            errorMessage = e.getMessage();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return res;
    }

    /**
     * Compares only the last path segment of each string via File.getName. For example, a picture
     * URL ending in /img/abc.jpg and a local path /files/profile/abc.jpg both yield abc.jpg and
     * count as equal, so a changed image is fetched only if its file name also changes.
     */
    private boolean isProfileImageEquals(String serverImage, String localImage) {
        File serverImageFile = new File(serverImage);
        File localImageFile = new File(localImage);

        return serverImageFile.getName().equals(localImageFile.getName());
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        // The Bundle is created even without an error, so the callback never receives null.
        Callback callback = callbackRef.get();
        if (callback != null) {
            Bundle bundle = new Bundle();
            if (errorMessage != null) {
                bundle.putString(ERROR_MESSAGE, errorMessage);
            }
            callback.onPostLoad(bool, bundle);
        }
    }

    /**
     * Implemented by the caller to receive the load result on the main thread.
     */
    public interface Callback {
        public void onPostLoad(boolean success, Bundle bundle);
    }
}
