/*
 * Resolves the notification folder as a subfolder named by NOTIFICATION_FOLDER inside the app
 * default folder, without creating it.
 */
package cc.jalralix.trav.notification;

import android.content.Context;

import cc.jalralix.trav.diary.DiaryFile;

import java.io.File;

public class NotificationFile {
    public static String NOTIFICATION_FOLDER = "notification";
    public static File getNotificationFolder(Context context){
        return new File(DiaryFile.getAppDefaultFolder(context), NOTIFICATION_FOLDER);
    }

}
