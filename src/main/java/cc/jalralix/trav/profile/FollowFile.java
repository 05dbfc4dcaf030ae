/*
 * Builds File paths for a follow folder inside the app's default diary folder, and for a following
 * file and a follower file inside that folder; it only makes path objects and creates nothing on
 * disk.
 */
package cc.jalralix.trav.profile;

import android.content.Context;

import cc.jalralix.trav.diary.DiaryFile;

import java.io.File;

public class FollowFile {

    private static final String FOLLOWING_FILE = "following";
    private static final String FOLLOWER_FILE = "follower";
    private static final String FOLLOWER_FOLDER = "follow";


    static File getFollowerFile(Context context) {
        return new File(getFollowFolder(context), FOLLOWER_FILE);
    }

    static File getFollowingFile(Context context) {
        return new File(getFollowFolder(context), FOLLOWING_FILE);
    }

    public static File getFollowFolder(Context context) {
        return new File(DiaryFile.getAppDefaultFolder(context), FOLLOWER_FOLDER);
    }
}
