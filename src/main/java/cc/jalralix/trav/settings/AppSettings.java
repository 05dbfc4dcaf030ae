/*
 * Stores app preferences in the private SharedPreferences file "AppSettings" behind one lazily
 * created instance per process. The only setting is the auto-upload flag, which reads as false
 * until it is first written.
 */
package cc.jalralix.trav.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

    private static AppSettings settings;

    private Context context;
    private SharedPreferences prefs;

    private static final String SETTINGS_PREFS = "AppSettings";
    public static final String AUTO_UPLOAD = "autoupload";

    public static AppSettings getInstance(Context context){
        if(settings == null) {
            settings = new AppSettings(context);
        }

        return settings;
    }
    private AppSettings(Context context){
        // Keeps the application context rather than the caller's, so the long-lived single
        // instance does not hold an activity alive.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    public boolean getAutoUpload(){
        return prefs.getBoolean(AUTO_UPLOAD, false);
    }


    public void setAutoUpload(boolean autoUpload){
        setPref(AUTO_UPLOAD, autoUpload);
    }

    private void setPref(String key, String value){
        prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * commit writes synchronously on the calling thread, so the value is persisted before
     * setAutoUpload returns.
     */
    private void setPref(String key, Boolean value){
        prefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
