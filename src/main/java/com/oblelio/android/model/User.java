/*
 * Keeps the signed-in user's profile and token in memory, mirrored to the private "user"
 * preferences file. Construction loads every field through the setters, setters change only
 * memory, and save() writes everything back with apply(). getInstance hands out one lazily built
 * shared object, and getNewInstance wipes the file with commit() and rebuilds that object from
 * defaults. logOut sends a token-invalidation request, then resets the profile through
 * getNewInstance and clears the cache, Facebook session and app flags.
 */
package com.oblelio.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;
import com.oblelio.android.JTApp;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.InvalidateTokenParams;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.ThrillistEdition;
import com.oblelio.android.api.responses.TokenResponse;
import com.oblelio.android.tasks.ClearCacheTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.CrittercismHelper;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.FacebookHelper;
import com.oblelio.android.utils.StringHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class User {

    /**
     * Shared object returned by getInstance; null until first requested and again briefly inside
     * getNewInstance.
     */
    private static User instance;

    public static final String TAG = User.class.getSimpleName();
    public static final String SHARED_PREF_NAME = "user";
    /**
     * Preference keys; save() and initFromPreferences must use the same key for each field, or a
     * value would not survive a reload.
     */
    public static final String LOGGED_IN_KEY = "logged_in";
    public static final String USER_ACCESS_TOKEN_KEY = "user_access_token";
    public static final String USER_TOKEN_EXPIRY_TIME = "user_token_expiry_time";

    public static final String UID_KEY = "uid";
    public static final String FIRST_NAME_KEY = "first_name";
    public static final String LAST_NAME_KEY = "last_name";
    public static final String EMAIL_KEY = "email";
    public static final String BIRTHDAY_KEY = "birthday";
    public static final String GENDER_KEY = "gender";
    public static final String ZIP_KEY = "zip";
    public static final String USERNAME_KEY = "username";
    public static final String SUBSCRIBED_DAILY_KEY = "subscribed_daily";
    public static final String LINK_KEY = "link";
    public static final String GOOGLE_CONNECTED_KEY = "google_connected";
    public static final String GOOGLE_ID_KEY = "google_id";
    public static final String FACEBOOK_CONNECTED_KEY = "facebook_connected";
    public static final String FACEBOOK_ID_KEY = "facebook_id";
    public static final String LAST_UPDATED_KEY = "last_updated";
    public static final String IS_EMPLOYEE_KEY = "is_employee";

    public static final String THRILLIST_EDITION_ID = "thrillist_edition_id";
    public static final String THRILLIST_EDITION_NAME = "thrillist_edition_name";

    private boolean loggedIn = false;
    private String userAccessToken;
    /**
     * Absolute expiry: the server's expiresIn plus the time the token was requested, as built in
     * setUserAccessToken.
     */
    private long userTokenExpiryTime;
    private long uid;
    private String firstName;
    private String lastName;
    private String email;
    private String birthday;
    private String gender;
    private String zip;
    private String username;
    private boolean subscribedDaily;
    private String link;
    private boolean googleConnected;
    private String googleId;
    private boolean facebookConnected;
    private String facebookId;
    private long lastUpdated;
    private boolean employee;
    /**
     * Backing store for save() and initFromPreferences; setPrefs swaps it without reloading, so
     * the fields keep the values read from the old store.
     */
    private SharedPreferences prefs;
    private int thrillistEditionId;
    private String thrillistEditionName;

    private User() {
        prefs = JTApp.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        initFromPreferences();
    }

    /**
     * Builds a user from the given store without touching the shared instance, so getInstance
     * keeps returning its own object.
     */
    public User(SharedPreferences prefs) {
        this.prefs = prefs;
        initFromPreferences();
    }

    /**
     * When instance is null, the next call builds a new object from whatever is currently stored in
     * preferences and keeps it for later calls.
     */
    public static User getInstance() {
        return instance == null ? (instance = new User()) : instance;
    }

    /**
     * The file is cleared before getInstance runs because the new object loads straight from it,
     * giving defaults such as loggedIn false and uid -1. Other references to the previous object
     * keep its old fields, and save() on one would write them back to the same file.
     */
    public static User getNewInstance() {
        instance = null;

        // set flag to display the sales banner ad
        JTApp.getInstance().setShouldShowSalesBannerAd(true);

        // clear preferences
        JTApp.getInstance().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
        
        return getInstance();
    }

    private void initFromPreferences() {
        setLoggedIn(prefs.getBoolean(LOGGED_IN_KEY, false));
        TokenResponse tokenResponse = new TokenResponse();
        tokenResponse.accessToken = prefs.getString(USER_ACCESS_TOKEN_KEY, null);
        tokenResponse.expiresIn = prefs.getLong(USER_TOKEN_EXPIRY_TIME, 0);
        // The stored expiry is already absolute, so a request time of 0 leaves it unchanged:
        // stored 4600 gives expiry 4600 + 0.
        setUserAccessToken(tokenResponse, 0); // 0 time since expires_in is already being used
        // -1 marks a missing uid; the edition id below uses 0, which hasThrillistEdition treats as
        // no edition.
        setUid(prefs.getLong(UID_KEY, -1));
        setFirstName(prefs.getString(FIRST_NAME_KEY, null));
        setLastName(prefs.getString(LAST_NAME_KEY, null));
        setEmail(prefs.getString(EMAIL_KEY, null));
        setBirthday(prefs.getString(BIRTHDAY_KEY, null));
        setGender(prefs.getString(GENDER_KEY, null));
        setZip(prefs.getString(ZIP_KEY, null));
        setUsername(prefs.getString(USERNAME_KEY, null));
        setSubscribedDaily(prefs.getBoolean(SUBSCRIBED_DAILY_KEY, false));
        setLink(prefs.getString(LINK_KEY, null));
        setFacebookConnected(prefs.getBoolean(FACEBOOK_CONNECTED_KEY, false));
        setFacebookId(prefs.getString(FACEBOOK_ID_KEY, null));
        setGoogleConnected(prefs.getBoolean(GOOGLE_CONNECTED_KEY, false));
        setGoogleId(prefs.getString(GOOGLE_ID_KEY, null));
        setLastUpdated(prefs.getLong(LAST_UPDATED_KEY, 0));
        setEmployee(prefs.getBoolean(IS_EMPLOYEE_KEY, false));

        // Edition fields are written by save() but not set by initFromUserInfo, so they change
        // only through their own setters.
        setThrillistEditionId(prefs.getInt(THRILLIST_EDITION_ID, 0));
        setThrillistEditionName(prefs.getString(THRILLIST_EDITION_NAME, null));
    }

    /**
     * Copies profile fields from a server response and stamps lastUpdated with the current time,
     * which makes isUserInfoFresh true right afterwards. Login state, token and edition are left
     * as they were, nothing is persisted until save() is called, and a null user changes nothing.
     */
    public void initFromUserInfo(com.oblelio.android.api.responses.User user) {
        if (user != null) {
            setUid(user.uid);
            setFirstName(user.firstName);
            setLastName(user.lastName);
            setEmail(user.email);
            setBirthday(user.birthday);
            setGender(user.gender);
            setZip(user.zip);
            setUsername(user.username);
            // subscriptions is dereferenced directly, while a missing google or facebook block
            // falls back to false and a null id.
            setSubscribedDaily(user.subscriptions.daily);
            setLink(user.link);
            setGoogleConnected(user.google != null ? user.google.connected : false);
            setGoogleId(user.google != null ? user.google.id : null);
            setFacebookConnected(user.facebook != null ? user.facebook.connected : false);
            setFacebookId(user.facebook != null ? user.facebook.id : null);
            setLastUpdated(DateTimeHelper.getUnixTime());
            setEmployee(user.isEmployee);
        }
    }

    /**
     * True only when both the access token and the email are non-empty strings.
     */
    public boolean hasObleLioAccount() {
        return hasUserAccessToken() && isValidString(this.getEmail());
    }

    private boolean hasUserAccessToken() {
        return isValidString(this.getUserAccessToken());
    }

    private boolean isValidString(String str) {
        return !StringHelper.isNullOrEmpty(str);
    }

    /**
     * apply() queues the write without blocking; a null string field removes its key, so a reload
     * gives the same defaults as before.
     */
    public void save() {
        prefs
                .edit()
                .putBoolean(LOGGED_IN_KEY, isLoggedIn())
                .putString(USER_ACCESS_TOKEN_KEY, getUserAccessToken())
                .putLong(USER_TOKEN_EXPIRY_TIME, getUserTokenExpiryTime())
                .putLong(UID_KEY, getUid())
                .putString(FIRST_NAME_KEY, getFirstName())
                .putString(LAST_NAME_KEY, getLastName())
                .putString(EMAIL_KEY, getEmail())
                .putString(BIRTHDAY_KEY, getBirthday())
                .putString(GENDER_KEY, getGender())
                .putString(ZIP_KEY, getZip())
                .putString(USERNAME_KEY, getUsername())
                .putBoolean(SUBSCRIBED_DAILY_KEY, isSubscribedDaily())
                .putString(LINK_KEY, getLink())
                .putBoolean(GOOGLE_CONNECTED_KEY, isGoogleConnected())
                .putString(GOOGLE_ID_KEY, getGoogleId())
                .putBoolean(FACEBOOK_CONNECTED_KEY, isFacebookConnected())
                .putString(FACEBOOK_ID_KEY, getFacebookId())
                .putLong(USER_TOKEN_EXPIRY_TIME, getUserTokenExpiryTime())
                .putLong(LAST_UPDATED_KEY, getLastUpdated())
                .putBoolean(IS_EMPLOYEE_KEY, isEmployee())
                .putInt(THRILLIST_EDITION_ID, thrillistEditionId)
                .putString(THRILLIST_EDITION_NAME, thrillistEditionName)
                .apply();
    }

    /**
     * The invalidation request is sent before getNewInstance clears the stored profile, and its
     * outcome is only logged, so the local logout proceeds whether or not the server call
     * succeeds.
     */
    public void logOut() {
        JTApp.getInstance().getObleLioSecureApi().invalidateToken(new InvalidateTokenParams(), new ApiCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse baseResponse, Response response) {
                Log.d(TAG, "Token invalidated successfully.");
            }

            @Override
            public void onFailure(BaseResponse baseResponse, RetrofitError retrofitError) {
                // Falls back to "unknown" when there is no error object or its message is empty.
                String error = retrofitError != null && !StringHelper.isNullOrEmpty(retrofitError.getMessage()) ? retrofitError.getMessage() : "unknown";
                Log.d(TAG, "Token invalidation failed because " + error);
            }
        });

        getNewInstance();

        new ClearCacheTask().execute();

        // The Facebook session is closed after the local profile is reset; the Google account,
        // admin mode and banner flag are then reset and the logout is reported to analytics.
        Session fbSession = Session.getActiveSession();
        FacebookHelper.closeAndClearSession(fbSession);

        JTApp.getInstance().setCurrentGoogleAccount(null);
        JTApp.getInstance().setShouldShowSalesBannerAd(true);
        JTApp.getInstance().setAdminMode(false);
        AnalyticsHelper.trackUserLogOut();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isEmployee() {
        return employee;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getUserAccessToken() {
        return userAccessToken;
    }

    /**
     * Expiry is expiresIn plus the request time: expiresIn 3600 requested at 1000 stores 4600, in
     * whatever unit the caller uses for both.
     */
    public void setUserAccessToken(TokenResponse tokenResponse, long getTokenRequestTime) {
        this.userAccessToken = tokenResponse.accessToken;
        this.userTokenExpiryTime = tokenResponse.expiresIn + getTokenRequestTime;
    }

    public long getUserTokenExpiryTime() {
        return userTokenExpiryTime;
    }

    public void setUserTokenExpiryTime(long userTokenExpiryTime) {
        this.userTokenExpiryTime = userTokenExpiryTime;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        // Also runs while loading from preferences and on getNewInstance, so CrittercismHelper's
        // username follows the stored email, including null.
        CrittercismHelper.setUsername(email);
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isSubscribedDaily() {
        return subscribedDaily;
    }

    public void setSubscribedDaily(boolean subscribedDaily) {
        this.subscribedDaily = subscribedDaily;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isGoogleConnected() {
        return googleConnected;
    }

    public void setGoogleConnected(boolean googleConnected) {
        this.googleConnected = googleConnected;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public boolean isFacebookConnected() {
        return facebookConnected;
    }

    public void setFacebookConnected(boolean facebookConnected) {
        this.facebookConnected = facebookConnected;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setEmployee(boolean employee) {
        this.employee = employee;
    }

    public void setThrillistEditionId(int thrillistEditionId) {
        this.thrillistEditionId = thrillistEditionId;
    }

    public void setThrillistEditionName(String thrillistEditionName) {
        this.thrillistEditionName = thrillistEditionName;
    }

    /**
     * Requires both a non-zero id and a non-empty name; the defaults loaded from an empty store (0
     * and null) count as no edition.
     */
    public boolean hasThrillistEdition() {
        return thrillistEditionId != 0 && !StringHelper.isNullOrEmpty(thrillistEditionName);
    }

    /**
     * Returns a new object even when hasThrillistEdition is false, so callers may receive id 0 and
     * a null name.
     */
    public ThrillistEdition getThrillistEdition() {
        ThrillistEdition thrillistEdition = new ThrillistEdition();
        thrillistEdition.id = thrillistEditionId;
        thrillistEdition.name = thrillistEditionName;
        return thrillistEdition;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The local named lastUpdated holds the current time; the gap to the stored value is divided
     * by 60 and must be under 15. Example: stored 1000 and now 1800 gives 13.3, so fresh; now 1900
     * gives 15.0, so stale. A never-set value of 0 leaves a large gap and reads as stale.
     */
    public boolean isUserInfoFresh() {
        long lastUpdated = DateTimeHelper.getUnixTime();
        double timeSince = (lastUpdated - this.lastUpdated) / 60.0d;
        return timeSince < 15.0d;
    }
}
