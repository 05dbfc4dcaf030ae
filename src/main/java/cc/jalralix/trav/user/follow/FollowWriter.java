/*
 * Writes a list of users to a JSON file on a background thread. doInBackground reads a parcelable
 * user array under FOLLOW and a file name under FOLLOW_FILE_NAME from the first Param's bundle. It
 * serialises the array with Gson and writes it into FollowFile's folder. The outcome is put into
 * that same bundle as "taskStatus", 1 for written and 0 otherwise, and the bundle is returned. The
 * context is held weakly; if it is gone by the time of the write, nothing is written and the
 * status is 0.
 */
package cc.jalralix.trav.user.follow;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;

import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.profile.FollowFile;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import world.trav.App;
import world.trav.util.Log;

public class FollowWriter extends AsyncTask<AppAsyncTask.Param, Void, AppAsyncTask.Param> {
    public static String FOLLOW = "follow";
    public static final String FOLLOWING_FILE = "following";
    public static final String FOLLOWER_FILE = "follower";
    public static final String FOLLOW_FILE_NAME = "follow_file_name";

    public WeakReference<Context> contextRef;

    public FollowWriter(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected AppAsyncTask.Param doInBackground(AppAsyncTask.Param... params) {
        // Only params[0] is read; a missing array ends with status 0 and no file.
        Parcelable[] parcelables = params[0].data.getParcelableArray(FOLLOW);
        if (parcelables == null) {
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }

        ArrayList<DiaryJson.User> listUsers = new ArrayList<DiaryJson.User>();
        for (Parcelable p : parcelables) {
            // Each element must be a DiaryJson.User, otherwise this cast throws.
            listUsers.add((DiaryJson.User) p);
        }
        DiaryJson.User[] users = listUsers
                .toArray(new DiaryJson.User[listUsers.size()]);

        Context context = contextRef.get();
        if (context == null) {
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }
        String saveFollowFileName = params[0].data.getString(FOLLOW_FILE_NAME);
        if (saveFollowFileName == null) {
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }

        // Serialised as an array, so it reads back with DiaryJson.User[].class, the same way
        // FollowAct parses the server reply.
        final String json = new Gson().toJson(users, DiaryJson.User[].class);

        File folder = FollowFile.getFollowFolder(context);

        // If creating the folder fails, opening the writer below throws and the catch reports
        // status 0.
        if (!folder.exists()) {
            folder.mkdir();
        }

        try {
            File file = new File(folder, saveFollowFileName);

            // FileWriter replaces any existing file of that name; closing bw flushes and closes
            // fw, and the finally still closes fw when the write throws.
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            try {
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(json);
                bw.close();
            } finally {
                fw.close();
            }

            Log.i(App.Companion.getLOG_I(), "done writing follow file at " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.wtf(App.Companion.getLOG_I(), "error saving follow " + e.getLocalizedMessage());
            params[0].data.putInt("taskStatus", 0);
            return params[0];
        }

        // Status 1 is set only after the write and close have succeeded.
        params[0].data.putInt("taskStatus", 1);
        return params[0];
    }
}
