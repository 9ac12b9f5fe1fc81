package com.velbetec.speechtrainer.data.sqlite;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.sqlite.base.BasePreferenceStore;
import com.velbetec.speechtrainer.data.session.SessionTracker;
import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.SessionTimeUtils;

import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PreferenceUserData extends BasePreferenceStore implements Session {
    private boolean needsReload = true;
    private String username;
    private String adProvider;
    private String licenseSignature;
    private boolean trialLicense;
    private Set<Long> licensedCategories;
    private long licenseExpiration;
    private String remoteResourceKey;
    private String remoteResourceSignature;
    private String password;
    private Set<Long> licensedUnits;
    private String sessionId;
    private LoginProvider authenticator;
    private Map<Long, Long> subscription;
    private ArrayList<String> supportedLanguages;

    /**
     * Instantiates a new user data repository.
     *
     * @param sqLiteOpenHelper the helper
     */
    public PreferenceUserData(BaseUserDataHelper sqLiteOpenHelper) {
        super(sqLiteOpenHelper);
        new SessionTracker(sqLiteOpenHelper.getContext());
    }

    /**
     * Loads the cached values from the shared preferences when a reload is pending.
     */
    private synchronized void loadPreferences() {
        if (!this.needsReload)
            return;
        authenticator = LoginProvider.valueOf(getPreferences().getString("com.velbetec.speechtrainer.AUTHENTICATOR_KEY", LoginProvider.NONE.toString()));
        username = getPreferences().getString("com.velbetec.speechtrainer.USERNAME_KEY", null);
        password = getPreferences().getString("com.velbetec.speechtrainer.PASSWORD_KEY", null);
        licenseExpiration = getPreferences().getLong("com.velbetec.speechtrainer.LICENSE_EXPIRATION_UTC_TIME_KEY", -1);
        licenseSignature = getPreferences().getString("com.velbetec.speechtrainer.LICENSE_SIGNATURE_KEY", null);
        trialLicense = getPreferences().getBoolean("com.velbetec.speechtrainer.TRIAL_LICENSE_KEY", true);
        remoteResourceSignature = getPreferences().getString("com.velbetec.speechtrainer.REMOTE_RESOURCE_SIGNATURE_KEY", null);
        remoteResourceKey = getPreferences().getString("com.velbetec.speechtrainer.REMOTE_RESOURCE_KEY_KEY", null);
        sessionId = getPreferences().getString("com.velbetec.speechtrainer.SESSION_ID_KEY", null);

        String[] categoriesStr = TextUtils.split(getPreferences().getString("com.velbetec.speechtrainer.LICENSED_UNITS_KEY", ""), ",");
        licensedUnits = new HashSet<>();
        for (String category : categoriesStr) {
            licensedUnits.add(Long.parseLong(category));
        }
        categoriesStr = TextUtils.split(getPreferences().getString("com.velbetec.speechtrainer.LICENSED_CATEGORIES_KEY", ""), ",");
        licensedCategories = new HashSet<>();
        for (String category : categoriesStr) {
            licensedCategories.add(Long.parseLong(category));
        }

        // Stored as "key,value" pairs separated by ';'
        subscription = new HashMap<>();
        String[] units = TextUtils.split(getPreferences().getString("com.velbetec.speechtrainer.SUBSCRIPTION", ""), ";");
        for (String unit : units) {
            String[] splitUnit = unit.split(",");
            subscription.put(Long.parseLong(splitUnit[0]), Long.parseLong(splitUnit[1]));
        }
        supportedLanguages = new ArrayList<>(getPreferences().getStringSet("com.velbetec.speechtrainer.SUPPORTED_LANGUAGES_KEY", new HashSet<String>()));
        adProvider = getPreferences().getString("com.velbetec.speechtrainer.AD_PROVIDER_KEY", null);
        needsReload = false;
    }

    /**
     * Stores the session id and the remote resource key and signature.
     *
     * @param sessionId               the session id
     * @param remoteResourceKey       the remote resource key
     * @param remoteResourceSignature the remote resource signature
     */
    private void saveSession(String sessionId, String remoteResourceKey, String remoteResourceSignature) {
        this.sessionId = sessionId;
        this.remoteResourceKey = remoteResourceKey;
        this.remoteResourceSignature = remoteResourceSignature;

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("com.velbetec.speechtrainer.SESSION_ID_KEY", this.sessionId);
        editor.putString("com.velbetec.speechtrainer.REMOTE_RESOURCE_SIGNATURE_KEY", this.remoteResourceSignature);
        editor.putString("com.velbetec.speechtrainer.REMOTE_RESOURCE_KEY_KEY", this.remoteResourceKey);
        editor.commit();
        needsReload = true;
    }

    /**
     * Stores the license data.
     *
     * @param receipt    the license signature
     * @param expiration license expiration time
     * @param unitsArray licensed unit ids
     * @param isTrial    is trial
     * @param subscribed licensed category ids
     * @param units      subscription entries
     */
    private void saveLicense(String receipt, long expiration
            , long[] unitsArray, boolean isTrial
            , long[] subscribed, Map<Long, Long> units) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("com.velbetec.speechtrainer.LICENSE_EXPIRATION_UTC_TIME_KEY", expiration)
                .putBoolean("com.velbetec.speechtrainer.TRIAL_LICENSE_KEY", isTrial)
                .putString("com.velbetec.speechtrainer.LICENSE_SIGNATURE_KEY", receipt);
        licenseSignature = receipt;

        this.licensedUnits = new HashSet<>();
        HashSet<String> setString = new HashSet<>();
        if (unitsArray != null && unitsArray.length > 0) {
            for (long unitsId : unitsArray) {
                this.licensedUnits.add(unitsId);
                setString.add(String.valueOf(unitsId));
            }
        }
        editor.putString("com.velbetec.speechtrainer.LICENSED_UNITS_KEY", TextUtils.join(",", setString));

        this.licensedCategories = new HashSet<>();
        setString = new HashSet<>();
        if (subscribed != null && subscribed.length > 0) {
            for (long categoryId : subscribed) {
                this.licensedCategories.add(categoryId);
                setString.add(String.valueOf(categoryId));
            }
        }
        editor.putString("com.velbetec.speechtrainer.LICENSED_CATEGORIES_KEY", TextUtils.join(",", setString));
        subscription = units;
        List<String> supportedLanguages = new ArrayList<String>();
        if (subscription != null && !subscription.isEmpty()) {
            editor.putString("com.velbetec.speechtrainer.LICENSE_TYPE_KEY", Session.Plan2.SUBSCRIPTION.name());
            for (Long key : subscription.keySet()) {
                Long value = subscription.get(key);
                supportedLanguages.add(key + "," + value);
            }
        } else if (getPreferences().getString("com.velbetec.speechtrainer.LICENSE_TYPE_KEY", null) == null) {
            editor.putString("com.velbetec.speechtrainer.LICENSE_TYPE_KEY", Session.Plan2.REGULAR.name());
        }
        editor.putString("com.velbetec.speechtrainer.SUBSCRIPTION", TextUtils.join(";", supportedLanguages));
        editor.commit();
        needsReload = true;
    }

    /**
     * Checks whether the stored license is a trial license.
     *
     * @return true if the license is a trial license, otherwise false
     */
    @Override
    public synchronized boolean isSubscribed() {
        loadPreferences();
        return this.trialLicense;
    }

    /**
     * Checks whether the username is marked as the default one.
     *
     * @return true if the flag is stored and set, otherwise false
     */
    @Override
    public synchronized boolean isGuestMode() {
        return getPreferences().contains("USERNAME_IS_DEFAULT_KEY")
                && getPreferences().getBoolean("USERNAME_IS_DEFAULT_KEY", true);
    }

    /**
     * Clears the stored session id and remote resource data.
     */
    @Override
    public synchronized void logout() {
        saveSession("", "", "");
    }

    @Override
    public void setFailedLogin(boolean failed) {
        getPreferences().edit().putBoolean("com.velbetec.speechtrainer.FAILED_LOGIN_KEY", failed).commit();
    }

    /**
     * Increments the number of dialog review presentations.
     */
    @Override
    public void incrementDialogReviewPresentationCount() {
        getPreferences().edit().putInt("com.velbetec.speechtrainer.NUMBER_OF_DIALOG_REVIEW_PRESENTATIONS"
                , getDialogReviewPresentationCount() + 1).commit();
    }

    /**
     * Checks whether the session expiration time is missing or already passed.
     *
     * @return true if the session is expired, otherwise false
     */
    @Override
    public boolean isGuest() {
        long notFoo = getPreferences().getLong("com.velbetec.speechtrainer.SESSION_EXPIRATION_TIME_KEY", -1);
        return notFoo == -1 || notFoo < 0 || SessionTimeUtils.addTime(notFoo, 69)
                < System.currentTimeMillis();
    }

    /**
     * Gets the remote resource signature.
     *
     * @return remote resource signature
     */
    @Override
    public synchronized String getRemoteResourceSignature() {
        needsReload = true;
        loadPreferences();
        return remoteResourceSignature;
    }

    /**
     * Gets a summary of the user info.
     *
     * @return user's info
     */
    @Override
    public synchronized String getSessionInfo() {
        try {
            Locale locale = Locale.getDefault();
            StringBuilder text = new StringBuilder("");
            text.append("\n").append("User info summary:").append('\n');
            text.append("Username: ").append(getUsername()).append('\n');
            text.append("Locale: ").append(locale.getDisplayName()).append('\n');
            text.append("Timezone: ").append(TimeZone.getDefault().getID()).append('\n');
            text.append("License type: ").append(isSubscribed() ? "Trial" : "Purchased").append('\n');
            text.append("License expiration: ").append(new Date(getLastSync()));
            return text.toString();
        } catch (Exception e) {
            return "\n" + "No user data available:" + "\n" + e.getMessage();
        }
    }

    /**
     * Gets the supported languages, reloading them when none are cached.
     *
     * @return supported languages
     */
    @Override
    public ArrayList<String> getSupportedLanguages() {
        if (supportedLanguages == null || supportedLanguages.size() < 1) {
            needsReload = true;
            loadPreferences();
        }
        return supportedLanguages;
    }

    /**
     * Sets LoginProvider
     *
     * @param authenticator used to authenticate
     */
    @Override
    public synchronized void setLoginProvider(LoginProvider authenticator) {
        needsReload = true;
        this.authenticator = authenticator;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("com.velbetec.speechtrainer.AUTHENTICATOR_KEY", this.authenticator.toString());
        editor.commit();
    }

    /**
     * Sets user's plan.
     *
     * @param plan to apply
     */
    @Override
    public void setPlan(Plan2 plan) {
        if (plan != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("com.velbetec.speechtrainer.LICENSE_TYPE_KEY", plan.name());
            editor.commit();
        }
    }

    /**
     * Stores the license data.
     *
     * @param data         the license signature
     * @param expiration   license expiration time
     * @param units        licensed unit ids
     * @param isTrial      is trial
     * @param subscription licensed category ids
     * @param scores       subscription entries
     */
    @Override
    public synchronized void saveProgress(String data, long expiration, long[] units
            , boolean isTrial, long[] subscription, Map<Long, Long> scores) {
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("data can not be empty!");
        }
        saveLicense(data, expiration, units, isTrial, subscription, scores);
    }

    /**
     * Credentials
     *
     * @param sessionId               session id
     * @param remoteResourceKey       remoteResourceKey
     * @param remoteResourceSignature remoteResourceSignature
     */
    @Override
    public synchronized void saveCredentials(String sessionId, String remoteResourceKey, String remoteResourceSignature) {
        if (TextUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("sessionid can not be empty!");
        }
        this.sessionId = sessionId;
        this.remoteResourceKey = remoteResourceKey;
        this.remoteResourceSignature = remoteResourceSignature;
        saveSession(sessionId, remoteResourceKey, remoteResourceSignature);
    }

    @Override
    public synchronized void setCredentials(String username, String password, boolean isDefault) {
        Logger.debug("SP_UserDataRepository", "setCredentials: u=" + username + " fDf=" + isDefault);
        needsReload = true;
        this.username = username;
        this.password = password;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("com.velbetec.speechtrainer.USERNAME_KEY", this.username);
        editor.putString("com.velbetec.speechtrainer.PASSWORD_KEY", this.password);
        editor.putBoolean("USERNAME_IS_DEFAULT_KEY", isDefault);
        editor.commit();
    }

    /**
     * Stores the supported languages.
     *
     * @param supportedLanguages the languages
     */
    @Override
    public void setSupportedLanguages(ArrayList<String> supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
        getPreferences().edit().
                putStringSet("com.velbetec.speechtrainer.SUPPORTED_LANGUAGES_KEY",
                        new HashSet<>(this.supportedLanguages)).commit();
        needsReload = true;
    }

    /**
     * Resets the license data, keeping only the given subscription entries.
     *
     * @param scores subscription entries
     */
    @Override
    public synchronized void setScores(Map<Long, Long> scores) {
        this.saveLicense("", -1, null, true, null, scores);
    }

    /**
     * Stores whether the user rated the app.
     *
     * @param reviewed value to set
     */
    @Override
    public void setReviewed(boolean reviewed) {
        getPreferences().edit().putBoolean("com.velbetec.speechtrainer.USER_DID_RATE_APP", reviewed).commit();
    }

    /**
     * Gets the licensed category ids.
     *
     * @return licensed category ids
     */
    @Override
    public synchronized Set<Long> getCompletedUnits() {
        needsReload = true;
        loadPreferences();
        return licensedCategories;
    }

    @Override
    public void setGuestMode(boolean guest) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("USERNAME_IS_DEFAULT_KEY", guest);
        editor.commit();
    }

    /**
     * Stores the session expiration time.
     *
     * @param userId the session expiration time
     */
    @Override
    public void setUserId(long userId) {
        getPreferences().edit().putLong("com.velbetec.speechtrainer.SESSION_EXPIRATION_TIME_KEY", userId).commit();
    }

    /**
     * Stores the ad provider.
     *
     * @param name to set
     */
    @Override
    public void setAdProvider(String name) {
        adProvider = name;
        getPreferences().edit().putString("com.velbetec.speechtrainer.AD_PROVIDER_KEY", adProvider).commit();
        needsReload = true;
    }

    /**
     * Indicates whether the user rated the app.
     *
     * @return true if the user rated the app, otherwise false
     */
    @Override
    public boolean hasReviewed() {
        return getPreferences().getBoolean("com.velbetec.speechtrainer.USER_DID_RATE_APP", false);
    }

    /**
     * Gets the license expiration time.
     *
     * @return license expiration time
     */
    @Override
    public synchronized long getLastSync() {
        needsReload = true;
        loadPreferences();
        return licenseExpiration;
    }

    /**
     * Gets the session id.
     *
     * @return session id
     */
    @Override
    public synchronized String getSessionId() {
        needsReload = true;
        loadPreferences();

        return sessionId;
    }

    /**
     * Gets the number of dialog review presentations.
     *
     * @return number of presentations
     */
    @Override
    public int getDialogReviewPresentationCount() {
        return getPreferences().getInt("com.velbetec.speechtrainer.NUMBER_OF_DIALOG_REVIEW_PRESENTATIONS", 0);
    }

    /**
     * Gets the remote resource key.
     *
     * @return remote resource key
     */
    @Override
    public synchronized String getRemoteResourceKey() {
        needsReload = true;
        loadPreferences();
        return remoteResourceKey;
    }

    /**
     * Gets user's plan.
     *
     * @return user's plan, REGULAR when none or an unknown one is stored
     */
    @Override
    public Plan2 getPlan() {
        String value = getPreferences().getString("com.velbetec.speechtrainer.LICENSE_TYPE_KEY", null);
        Plan2 p2 = Plan2.REGULAR;
        if (value != null) {
            try {
                p2 = Plan2.valueOf(Plan2.class, value);
            } catch (Exception e) {
            }
        }
        return p2;
    }

    /**
     * Checks whether the license has expired.
     *
     * @return true if the license expiration time has passed, otherwise false
     */
    @Override
    public synchronized boolean isRegistered() {
        loadPreferences();
        return TrainerApplication.getElapsedMillis() > getLastSync();
    }

    /**
     * Gets the stored password.
     *
     * @return password
     */
    @Override
    public synchronized String getPassword() {
        needsReload = true;
        loadPreferences();
        return password;
    }

    /**
     * Deletes the stored credentials, license and session expiration data.
     */
    @Override
    public synchronized void refresh() {
        needsReload = true;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("com.velbetec.speechtrainer.PASSWORD_KEY").remove("com.velbetec.speechtrainer.USERNAME_KEY")
                .remove("com.velbetec.speechtrainer.LICENSE_EXPIRATION_UTC_TIME_KEY")
                .remove("com.velbetec.speechtrainer.TRIAL_LICENSE_KEY")
                .remove("com.velbetec.speechtrainer.AUTHENTICATOR_KEY")
                .remove("com.velbetec.speechtrainer.SESSION_EXPIRATION_TIME_KEY")
                .putBoolean("USERNAME_IS_DEFAULT_KEY", true);
        editor.commit();
        loadPreferences();
        if (debug) {
            Logger.debug("SP_UserDataRepository", "Deleted user data.");
        }
    }

    /**
     * Checks whether credentials or a login provider are stored.
     *
     * @return true if username and password are set or a login provider is used, otherwise false
     */
    @Override
    public synchronized boolean hasCredentials() {
        return
                (!TextUtils.isEmpty(getUsername()) && !TextUtils
                        .isEmpty(getPassword())) || getLoginProvider() != LoginProvider.NONE;
    }

    /**
     * Gets the ad provider.
     *
     * @return ad provider
     */
    @Override
    public String getAdProvider() {
        return adProvider;
    }

    @Override
    public synchronized void prepareAds() {
        needsReload = true;
        loadPreferences();
    }

    /**
     * Gets the license signature.
     *
     * @return license signature
     */
    @Override
    public synchronized String getSessionKey() {
        needsReload = true;
        loadPreferences();
        return licenseSignature;
    }

    /**
     * Gets the stored username.
     *
     * @return username
     */
    @Override
    public synchronized String getUsername() {
        needsReload = true;
        loadPreferences();
        return username;
    }

    @Override
    public synchronized LoginProvider getLoginProvider() {
        needsReload = true;
        loadPreferences();
        return authenticator;
    }

    @Override
    public synchronized Map<Long, Long> getScores() {
        needsReload = true;
        loadPreferences();
        return subscription;
    }

    @Override
    public synchronized void save() {
        this.saveLicense("", -1, null, true, null, null);
    }

    /**
     * Gets the session expiration time.
     *
     * @return the session expiration time, -1 if none is stored
     */
    @Override
    public long getServerTime() {
        return getPreferences().getLong("com.velbetec.speechtrainer.SESSION_EXPIRATION_TIME_KEY", -1);
    }
}
