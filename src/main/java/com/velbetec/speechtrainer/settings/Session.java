package com.velbetec.speechtrainer.settings;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * User session state: credentials, plan, progress, scores, supported languages and preferences.
 */
public interface Session {

    /**
     * Plan values read and written through getPlan and setPlan.
     */
    public static enum Plan2 {
        SUBSCRIPTION, REGULAR
    }

    /**
     * NONE when no external login provider is in use, otherwise FACEBOOK.
     */
    public static enum LoginProvider {
        NONE,
        FACEBOOK
    }

    public Map<Long, Long> getScores();

    public void saveCredentials(String sessionId,
                                String remoteResourceKey, String remoteResourceSignature);

    public void refresh();

    public void setCredentials(String username, String password, boolean isDefault);

    public void incrementDialogReviewPresentationCount();

    public void logout();

    public void saveProgress(String unitName, long lessonId,
                             long[] completedUnits, boolean endTest, long[] testUnits,
                             Map<Long, Long> scores);

    public void save();

    public void setScores(Map<Long, Long> scores);

    public void setSupportedLanguages(ArrayList<String> supportedLanguages);

    public long getServerTime();

    public boolean isRegistered();

    public boolean isSubscribed();

    public boolean isGuestMode();

    /** Whether the user rated the app. */
    public boolean hasReviewed();

    /** The summary of the user and licence that a problem report carries. */
    public String getSessionInfo();

    public String getSessionKey();

    public String getUsername();

    public String getAdProvider();

    /** Reads the stored ad provider afresh, before an ad is shown. */
    public void prepareAds();

    public String getRemoteResourceSignature();

    public void setAdProvider(String name);

    public boolean isGuest();

    public long getLastSync();

    public Set<Long> getCompletedUnits();

    public Plan2 getPlan();

    public void setPlan(Plan2 plan);

    public String getPassword();

    public String getSessionId();

    /** The LMS session id, as getSessionId gives it. */
    default String getDeviceId() {
        return getSessionId();
    }

    default void setAccountId(long accountId) {
        setUserId(accountId);
    }

    /** The session's expiry, -1 for none, as getServerTime keeps it. */
    default long getSessionExpiration() {
        return getServerTime();
    }

    /** Another account signed in on this device: its session is dropped, so the next start opens a new one. */
    default void handleSessionReplaced() {
        logout();
    }

    /** Records whether the last sign-in attempt failed. */
    void setFailedLogin(boolean failed);

    /** The ids of the categories the user bought, as getCompletedUnits keeps them. */
    default Set<Long> getPurchasedCategoryIds() {
        return getCompletedUnits();
    }

    /** Whether the dashboard of categories shows; every account has it. */
    default boolean isDashboardEnabled() {
        return true;
    }

    /** Whether the licence is a subscription, which opens every category. */
    default boolean hasPremiumAccess() {
        return getPlan() == Plan2.SUBSCRIPTION;
    }

    /** The number of units of each category that a subscription opens, as getScores keeps them. */
    default Map<Long, Long> getUnitLimits() {
        return getScores();
    }

    public int getDialogReviewPresentationCount();

    public ArrayList<String> getSupportedLanguages();

    public void setUserId(long tempUserId);

    public void setLoginProvider(LoginProvider loginProvider);

    public LoginProvider getLoginProvider();

    public String getRemoteResourceKey();

    public boolean hasCredentials();

    public void setReviewed(boolean reviewed);

    public void setGuestMode(boolean guest);
}
