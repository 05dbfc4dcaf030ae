/*
 * Keeps per-user on/off flags for following a journal, loving a journal and loving a single entry
 * item, stored as "1" or "0" strings in a SharedPreferences file named after the user id.
 * getInstance hands out one static instance and rebuilds it when the current UserProfile id no
 * longer matches the file name it was built with. Reads go through _getString and
 * determineBoolean, so a key that was never written reads as false. Writes go through setPref,
 * which commits synchronously.
 */
package cc.jalralix.trav.profile;

import android.content.Context;
import android.content.SharedPreferences;

import world.trav.App;
import world.trav.util.Log;

public class JournalActionCache {

    private static JournalActionCache actionCache;
    private final String ActionCacheFile;
    private String ACTION_FILE = "JournalActionCache";
    private Context context;
    private SharedPreferences prefs;

    private JournalActionCache(Context context, String user_id) {
        this.context = context.getApplicationContext();
        // For example, user id "42" gives the file "JournalActionCache_42", so each user's flags
        // live in a separate preferences file.
        ActionCacheFile = ACTION_FILE + "_" + user_id;
        prefs = context.getSharedPreferences(ActionCacheFile, Context.MODE_PRIVATE);
    }

    /**
     * The instance is built with the id of the current user and rebuilt when that user changes.
     * Returns null while no UserProfile exists.
     */
    public static JournalActionCache getInstance(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        // The instance is rebuilt when none exists yet, or when a profile exists whose id differs
        // from the one in the file name. If the profile is null but an instance exists, the old
        // instance is returned unchanged.
        if (actionCache == null || (profile != null
                && !actionCache.ActionCacheFile.equals(actionCache.ACTION_FILE + "_" + profile.getId()))) {
            if (UserProfile.getInstance(context) != null) {
                actionCache = new JournalActionCache(context, UserProfile.getInstance(context).getId());
            } else {
                Log.wtf(App.Companion.getLOG_I(), "UserProfile is undefined");
                return null;
            }
        }
        return actionCache;
    }

    //FOLLOW JOURNAL
    public boolean getFollowDiary(String diaryId) {
        // The key is the prefix joined straight to the id with no separator, e.g. "followDiaryd7".
        String isFollow = _getString("followDiary" + diaryId);

        return determineBoolean(isFollow);
    }

    public void followDiary(String diaryId) {
        setPref("followDiary" + diaryId, "1");
    }

    public void unfollowDiary(String diaryId) {
        setPref("followDiary" + diaryId, "0");
    }

    //LOVE JOURNAL
    public boolean getLoveDiary(String diaryId) {
        String isLove = _getString("loveDiary" + diaryId);
        return determineBoolean(isLove);
    }

    /**
     * Both null (never written) and "0" mean false. Any other string, "1" included, means true.
     */
    public boolean determineBoolean(String boolString) {
        boolean isBoolean;
        if (boolString == null || boolString.equals("0")) {
            isBoolean = false;
        } else {
            isBoolean = true;
        }
        return isBoolean;
    }

    //Love Journal Stamp
    public void loveDiary(String diaryId) {
        setPref("loveDiary" + diaryId, "1");
    }

    public void unLoveDiary(String diaryId) {
        setPref("loveDiary" + diaryId, "0");
    }

    //LOVE ENTRY ITEM
    public boolean getLoveItem(String entryId, String chapterId, String itemId) {
        String isLove = _getString("onLoveClick" + getCompleteItemIdString(entryId, chapterId, itemId));
        return determineBoolean(isLove);
    }


    //Love Journal Entry ITEM
    public void loveItem(String entryId, String chapterId, String itemId) {
        setPref("onLoveClick" + getCompleteItemIdString(entryId, chapterId, itemId), "1");
    }

    //unlove journal entry item
    public void unLoveItem(String entryId, String chapterId, String itemId) {
        setPref("onLoveClick" + getCompleteItemIdString(entryId, chapterId, itemId), "0");
    }

    /**
     * Entry "e1", chapter "c2" and item "i3" give "e1_c2_i3", so the key for that item becomes
     * "onLoveClicke1_c2_i3".
     */
    private String getCompleteItemIdString(String entryId, String chapterId, String itemId) {
        return entryId + "_" + chapterId + "_" + itemId;
    }

    private String _getString(String key) {
        return prefs.getString(key, null);
    }

    private void setPref(String key, String value) {
        // The preferences are reopened before every write. commit() writes on the calling thread,
        // and its boolean result is ignored.
        prefs = context.getSharedPreferences(ActionCacheFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

}
