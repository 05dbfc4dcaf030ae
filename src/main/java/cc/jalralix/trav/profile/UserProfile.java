/*
 * Keeps the signed-in user's profile as string values in a private SharedPreferences file and
 * gives typed getters and setters over it. A single static instance comes either from create,
 * which wipes the file and fills it from a server JSON object, or from initFromPrefs, which wraps
 * what is already stored. getInstance(Context) falls back to initFromPrefs when no instance
 * exists. Numbers and flags are stored as strings and parsed on read, with defaults when absent,
 * while the session value lives only in memory.
 */
package cc.jalralix.trav.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    public static final String LOGIN_VIA_FB = "fb";
    public static final String LOGIN_VIA_EMAIL = "email";
    public static final String LOGIN_VIA_GOOGLE = "google";

    private static final String USER_PROFILE = "UserProfile";
    /**
     * Replaced by every call to create or initFromPrefs; getInstance() without a context returns
     * null until one of them has run.
     */
    private static UserProfile userProfile;

    private final Context context;
    private SharedPreferences prefs;

    /**
     * Not written to preferences, so it is lost whenever the instance is replaced or the process
     * ends.
     */
    private String travSession;

    private UserProfile(Context context, JSONObject jUser) {
        // The application context is kept so the static instance does not hold on to an activity.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(USER_PROFILE, Context.MODE_PRIVATE);
        // clear all data
        prefs.edit().clear().apply();

        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> itr = jUser.keys();
        while(itr.hasNext()){
            String key = itr.next();
            try{
                // Every value is stored as a string; a key whose read fails is put as null, which
                // leaves it absent.
                editor.putString(key, jUser.getString(key));
            } catch (JSONException e) {
                editor.putString(key, null);
            }
        }
        editor.apply();
    }

    private UserProfile(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(USER_PROFILE, Context.MODE_PRIVATE);
    }

    public void delete(){
        if(prefs == null){
            prefs = context.getSharedPreferences(USER_PROFILE, Context.MODE_PRIVATE);
        }
        // Read before the clear, since clearing removes the path needed to find the image file.
        String localProfileImage = getLocalProfileImage();
        prefs.edit().clear().apply();

        // delete profile image file if exists
        if(localProfileImage != null){
            File profileImageFile = new File(localProfileImage);
            if(profileImageFile.exists()){
                profileImageFile.delete();
            }
        }
    }

    public static UserProfile create(Context context, JSONObject jUser) {
        userProfile = new UserProfile(context, jUser);
        return userProfile;
    }

    public static UserProfile initFromPrefs(Context context) {
        userProfile = new UserProfile(context);
        return userProfile;
    }

    public static UserProfile getInstance() {
        return userProfile;
    }

    public static UserProfile getInstance(Context context) {
        if (userProfile == null) {
            return initFromPrefs(context);
        }
        return userProfile;
    }

    public String getId(){
        return _getString("id");
    }

    private String _getString(String key){
        return prefs.getString(key, null);
    }

    public String getFBAccessToken(){
        return _getString("fbAccessToken");
    }

    public void setFbAccessToken(String accessToken){
        setPref("fbAccessToken",accessToken);
    }

    /**
     * Keeps only a salted PBKDF2 hash of the given value ("salt:hash" in Base64), so the stored
     * value neither shows nor stands in for the password. Readers only test that one is set.
     */
    public void setPassword(String pw){
        setPref("password", pw == null ? null : saltedHash(pw));
    }

    /**
     * A 16-byte random salt and 10000 PBKDF2-HMAC-SHA1 iterations give a 256-bit key. Base64
     * without line breaks turns 16 bytes into 24 characters and 32 bytes into 44, so the stored
     * value is 69 characters. A fresh salt on each call means the same password stores a different
     * value every time.
     */
    private static String saltedHash(String pw) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the stored salt:hash string, or null when none is set.
     */
    public String getPassword(){
        return _getString("password");
    }

    public void setTravSession(String travSession){
        this.travSession = travSession;
    }

    public String getTravSession(){
        return travSession;
    }

    private void setPref(String key, String value) {
        // ensure no null object
        prefs = context.getSharedPreferences(USER_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setName(String name){
        setPref("name", name);
    }

    public String getName(){
        return _getString("name");
    }

    public void setProfileImage(String url){
        setPref("picture", url);
    }

    public String getProfileImage(){
        return _getString("picture");
    }

    public String getEmail(){
        return _getString("email");
    }
    public void setEmail(String email){
        setPref("email", email);
    }

    public void setLoginMethod(String method){
        setPref("loginMethod", method);
    }

    public String getLoginMethod(){
        String method = _getString("loginMethod");
        // An unset method counts as fb.
        return method == null ? LOGIN_VIA_FB : method;
    }
    public void setLocalProfileImage(String filepath){
        setPref("localProfileImage", filepath);
    }

    public String getLocalProfileImage() {
        return _getString("localProfileImage");
    }

    public boolean getShowWelcomeNotificationFlag() {
        String flag = _getString("welcomeNotification");
        // An unset flag counts as show.
        return flag == null || flag.equals("true");
    }

    public void setWelcomeNotificationFlag(boolean flag) {
        if(flag){
            setPref("welcomeNotification", "true");
        }
        else{
            setPref("welcomeNotification", "false");
        }
    }

    /**
     * Shown only when the flag is not false and the counter has reached 3; for example, after
     * three increments the counter is 3 and this returns true, while after two it returns false.
     */
    public boolean getShowFeedbackFlag(){
        if(!_getShowFeedbackFlag()){
            return false;
        }

        return getIncrementShowFeedbackCounter() >= 3;
    }

    private boolean _getShowFeedbackFlag() {
        if(_getString("showFeedback") == null){
            return true;
        }
        // Any stored value other than false, ignoring case, counts as true.
        return !_getString("showFeedback").equalsIgnoreCase("false");
    }

    public void setShowFeedbackFlag(boolean flag){
        if(flag){
            setPref("showFeedback", "true");
        }
        else{
            setPref("showFeedback", "false");
        }
    }

    public void incrementShowFeedbackCounter() {
        // A missing or non-numeric counter reads as 0, so the first call stores 1.
        int counter = getIncrementShowFeedbackCounter();
        setPref("showFeedbackCounter", String.valueOf(++counter));
    }

    private int getIncrementShowFeedbackCounter() {
        String count = _getString("showFeedbackCounter");
        try{
            return Integer.parseInt(count);
        }
        catch (Exception e){
            return 0;
        }
    }

    public int getFollowerUserCount() {
        try{
            // parseInt throws on a null or non-numeric value, which makes this return 0.
            int count = Integer.parseInt(_getString("followerCount"));
            return count;
        }
        catch (Exception e){
            return 0;
        }
    }

    public int getFollowingUserCount() {
        try{
            int count = Integer.parseInt(_getString("followingUserCount"));
            return count;
        }
        catch (Exception e){
            return 0;
        }
    }

    public void setFollowersCount(int count) {
        setPref("followerCount", String.valueOf(count));
    }

    public void setFollowingUserCount(int count) {
        setPref("followingUserCount", String.valueOf(count));
    }

    public void subscribedToFirebase(@Nullable String city) {
        // The city is appended to the key as text, so a null city gives the key
        // subscribeToFirebasenull.
        setPref("subscribeToFirebase" + city, "true");
    }

    public @NotNull
    Boolean hasSubscribedToFirebase(@Nullable String city) {
        // Only the presence of the key matters; its value is not read.
        String sub = _getString("subscribeToFirebase" + city);
        if(sub == null){
            return false;
        }else{
            return true;
        }
    }
}
