/*
 * Builds paths under a profile folder in the app's external files directory: one fixed temporary
 * file for the cropper's output, and a date-named file for each new profile picture. It only makes
 * File objects and creates nothing on disk.
 */
package cc.jalralix.trav.profile;

import android.content.Context;

import cc.jalralix.trav.util.Util;

import java.io.File;
import java.util.Date;

public class ProfileFile {

    private static final String PROFILE_TEMP_IMAGE = "temp_profile_pic.jpg";
    private static final String PROFILE_IMAGE_PATTERN = "profile_pic_date.jpg";
    private static final String PROFILE_FOLDER = "profile";

    private static File getAppDefaultFolder(Context context) {
        return context.getExternalFilesDir(null);
    }

    static File getProfileFolder(Context context) {
        return new File(getAppDefaultFolder(context), PROFILE_FOLDER);
    }

    public static File getTempProfileImage(Context context) {
        return new File(getProfileFolder(context), PROFILE_TEMP_IMAGE);
    }

    public static File getNewProfileImage(Context context) {
        // The literal "date" in the pattern is replaced by Util.getCompatDate of the current time,
        // giving profile_pic_<that text>.jpg.
        String fileName = PROFILE_IMAGE_PATTERN.replace("date", Util.getCompatDate(new Date()));
        return new File(getProfileFolder(context), fileName);
    }
}
