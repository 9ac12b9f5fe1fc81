/*
 * Android Application subclass that builds the app's shared services in onCreate and hands them
 * out through static getters, so most getters return null until onCreate has run. onCreate runs in
 * a fixed order: logging and phone state listening, downloader binding, settings, flows, device
 * info, crash handler, app state, tracking, payments, data store, database and repositories. It
 * then starts the AppInitializer thread and checks for a version upgrade. resetAppData and
 * restartAction tear down and rebuild the user state, with the relaunch posted to the main looper.
 * Many of the last static getters are aliases that delegate to other getters.
 */
package com.velbetec.speechtrainer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.flow.FlowEngine;
import app.flow.ads.AdProviderFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbetec.payments.PaymentHelper;
import com.velbetec.speechtrainer.account.LmsConnectorImpl;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.audio.AudioLevelMeter;
import com.velbetec.speechtrainer.auth.AccountProvider;
import com.velbetec.speechtrainer.auth.LocalAccountProvider;
import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.downloadmanager.DownloadController;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.entities.Shop;
import com.velbetec.speechtrainer.helper.ApplicationHelper;
import com.velbetec.speechtrainer.login.LoginIntentFactory;
import com.velbetec.speechtrainer.facebook.FacebookSession;
import com.velbetec.speechtrainer.login.database.VelbeTecDatabase;
import com.velbetec.speechtrainer.data.sqlite.PreferenceUserData;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.data.sqlite.SqliteDataStore;
import com.velbetec.speechtrainer.data.sqlite.UnitsDataRepository;
import com.velbetec.speechtrainer.network.ConnectionManager;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.session.progress.LessonProgressStore;
import com.velbetec.speechtrainer.settings.UserSettings;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_base.entities.PhoneStateMonitor;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitRepository;
import com.velbetec.speechtrainer.util.ExceptionUtils;
import sdk.common.registry.core.ServiceRegistry;
import sdk.common.storage.LocalStore;
import sdk.common.tracking.AnalyticsTracker;
import sdk.common.tracking.TrackerFactory;
import sdk.common.util.AndroidLogger;
import sdk.common.util.DeviceInfo;
import sdk.common.util.FeatureLog;
import sdk.common.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class TrainerApplication extends Application implements AppInitializer.InitCallback {

    /**
     * Per-key counters, null until onCreate creates the map; incrementCounter and getCounter
     * called before that throw NullPointerException.
     */
    public static HashMap<String, Integer> counters;

    private boolean downloaderBound;

    /**
     * When set, getShop loads the shop by this name instead of its default load; it is never
     * cleared, so every rebuild of an expired shop uses it again.
     */
    private static String pendingShopName;

    /**
     * Computed once in onCreate; later changes to Play Services are not seen.
     */
    private static boolean playServicesAvailable;

    private static AppInitializer appInitializer;

    /**
     * One Random for the whole process, handed out by getRandom.
     */
    private static final Random random = new Random();

    /**
     * Fixed at class load from the default zone's offset at that moment. In UTC+2 it is 7,200,000
     * ms, so getElapsedMillis returns currentTimeMillis minus 7,200,000.
     */
    private static final long timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

    public static Runnable postInitAction;

    /**
     * Assigned near the end of onCreate; runRestartAction called before that throws
     * NullPointerException.
     */
    private static Runnable restartAction;

    /**
     * At most one meter exists, because startAudioInput stops the old one before creating a new
     * one.
     */
    private static AudioLevelMeter audioInput;

    private static PhoneStateMonitor phoneStateListener;
    private static TelephonyManager telephonyManager;

    private static LocalAppData appState;
    protected static UserSettings appSettings;

    private static AccountProvider accountManager;
    private static SyncClient lmsConnection;

    private static ApplicationHelper applicationHelper;
    private static LocalStore dataStore;

    protected static DeviceInfo deviceInfo;
    protected static AnalyticsTracker trackingClient;

    protected static BaseUserDataHelper database;

    protected static ProgressTracker progressTracker;
    protected static UnitRepository unitRepository;
    protected static Session session;

    /**
     * Set only in onServiceConnected, so it stays null until the bound service has connected.
     */
    private static DownloadController downloaderService;
    /**
     * May return null; a null plan is logged as a warning rather than thrown.
     */
    public static PurchasePlan getPurchasePlan() {
        if (purchasePlan == null) {
            Logger.warn("SP_ST APP", "getPurchasePlan: mPurchasePlan == NULL");
        }
        return purchasePlan;
    }

    private static Shop shop;

    private static PurchasePlan purchasePlan;

    private static IntentFactory intentsProvider;

    /**
     * Fails fast with IllegalStateException instead of returning null when onCreate has not
     * assigned the provider.
     */
    public static IntentFactory getIntentsProvider() {
        if (intentsProvider == null) {
            throw new IllegalStateException("IntentsProvider \u2013 one of key app components isn't initialized");
        }
        return intentsProvider;
    }

    private static BannerListMetadata bannerMetadata;

    /**
     * Assigned first in onCreate; getShop and loadShop take their Context from it.
     */
    private static TrainerApplication instance;

    @Override
    public void onCreate() {
        // Uses android.util.Log directly, because the AndroidLogger is only installed by
        // setInstance below.
        Log.e("SP_ST APP", "The SpLog instance is null: " + Logger.getInstance());
        instance = this;
        Logger.setInstance(new AndroidLogger());
        // The listener and the telephony manager must both exist before
        // setPhoneStateListening(true) uses them; if either is unusable, the listen call fails and
        // is only logged.
        phoneStateListener = new PhoneStateMonitor();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        setPhoneStateListening(true);

        super.onCreate();

        DownloaderService.isRunning();

        bindDownloaderService();

        // appSettings must be assigned before the ad id lookup below and before initTracking, both
        // of which read it through getAppSettings.
        appSettings = createAppSettings();

        intentsProvider = createIntentsProvider();

        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS;

        // A stored ad id overrides FlowEngine.adId; when none is stored, the engine keeps its own
        // value.
        String adId = getAppSettings().get(UserDataKey.SONY_AD_ID);
        if(adId != null) {
            FlowEngine.adId = adId;
        }

        loadFlows();

        FeatureLog.log("***** Starting " + getString(com.velbetec.speechtrainer.R.string.app_name) + " "
                + "(app_id: " +getString(com.velbetec.speechtrainer.R.string.app_id) + "). "
                + getString(com.velbetec.speechtrainer.R.string.copyright));

        if (telephonyManager != null) {
            String operator = telephonyManager.getNetworkOperator().trim();
            // Only operator strings longer than four characters are parsed: "310260" gives 310 and
            // 260. A non-numeric string throws NumberFormatException, which is caught and logged.
            if (operator != null && operator.length() > 4) {
                // the operator string is MCC (3 digits) followed by MNC
                try {
                    int mcc = Integer.parseInt(operator.substring(0, 3));
                    int mnc = Integer.parseInt(operator.substring(3));
                } catch (Exception e) {
                    Logger.warn("SP_ST APP", "An error occured when trying to parse invalid mcc and mnc string from network operator %s",
                            operator);
                }
            }
        }

        // Device info is created before ServiceRegistry.register and initTracking, which both read
        // it.
        deviceInfo = createDeviceInfo();
        applicationHelper = createApplicationHelper();
        accountManager = new LocalAccountProvider(getApplicationContext());

        ServiceRegistry.register(getDeviceInfo());

        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is kept and passed to CrashHandler, so it is still
        // available to the new handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getBaseContext(), defaultHandler));

        // appState must exist before initTracking, which reads its install id.
        appState = createAppState();

        // The app state is registered once it exists; initTracking below reads its install id.
        ServiceRegistry.register(appState);

        // Skipped when trackingClient is already set, so an existing tracker is not replaced.
        if(trackingClient == null) {
            initTracking();
        }

        // PaymentHelper receives the tracker, so it must come after initTracking.
        PaymentHelper.initialize(getApplicationContext(), trackingClient);

        applicationHelper.setup(getApplicationContext());

        try {
            // If LocalStore throws IOException, dataStore stays null and getDataStore returns
            // null.
            dataStore = new LocalStore();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ConnectionManager.init(getApplicationContext());

        // The database must exist before initRepositories, because every repository is built on
        // it.
        database = createDatabase();

        initRepositories();

        Log.i("SP_ST APP", String.format("Current DB version is %d", Integer.valueOf(13)));

        // Must follow initRepositories, otherwise UnitManager would be given a null repository.
        registerUnits();

        // This application is the callback, so the thread gets its Context from
        // getApplicationContext; failures end in onInitFailed, which does nothing here.
        appInitializer = new AppInitializer(this);

        appInitializer.start();

        // Runs after lmsConnection and deviceInfo are set, because it reads both; any restart it
        // schedules runs later through runRestartAsync.
        checkVersionUpgrade();

        restartAction = new Runnable() {
            @Override
            public void run() {
                // Posted to the main looper so the service restart, unit registration and activity
                // launch run on the UI thread, whichever thread calls runRestartAction.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        restartDownloadService();
                        registerUnits();
                        Intent mainActivityIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (mainActivityIntent != null) {
                            // NEW_TASK is required to start an activity from an application
                            // Context; CLEAR_TOP brings the launcher activity to the top of its
                            // task.
                            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        startActivity(mainActivityIntent);
                    }
                });
            }
        };

        applicationHelper.initialize(getApplicationContext());

        counters = new HashMap<String, Integer>();

        setDefaultLanguage();
    }

    public static Shop getShop() {

        // A missing or expired shop is rebuilt; the rebuilt shop is loaded by pendingShopName when
        // one is set, otherwise by the default load.
        if ((shop == null) || shop.isExpired()) {
            shop = Shop.create();
            if (pendingShopName != null) {
                loadShop(pendingShopName);
            } else {
                shop.load(instance.getApplicationContext());
            }
        }

        return shop;
    }

    public static TrainerApplication getInstance() {
        return instance;
    }

    public static ApplicationHelper getApplicationHelper() {
        return applicationHelper;
    }

    /** Decides where interstitial ads may show. */
    public static ApplicationHelper getInterstitialManager() {
        return applicationHelper;
    }

    public static UserSettings getAppSettings() {
        return appSettings;
    }

    public static AppData getAppState() {
        return appState;
    }

    /**
     * Wall-clock millis shifted by the offset captured at class load, not by the current one.
     */
    public static long getElapsedMillis() {
        return System.currentTimeMillis() - timezoneOffset;
    }

    public static DownloadController getDownloaderService() {
        return downloaderService;
    }

    public static LocalStore getDataStore() {
        return dataStore;
    }

    public static SyncClient getLmsConnection() {
        return lmsConnection;
    }

    public static AccountProvider getAccountManager() {
        return accountManager;
    }

    public static Runnable getPostInitAction() {
        return postInitAction;
    }

    public static ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public static String getDeviceDescription() {
        return "\nSome device information:\nBRAND:" + Build.BRAND + "\nDEVICE:" + Build.DEVICE + "\nBuild ID:"
                + Build.DISPLAY + "\nchangelist number:" + Build.ID + "\nMANUFACTURER:" + Build.MANUFACTURER
                + "\nMODEL:" + Build.MODEL + "\nPRODUCT:" + Build.PRODUCT + "\nTAGS:" + Build.TAGS
                + "\nVERSION.CODENAME:" + Build.VERSION.CODENAME + "\nVERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL
                + "\nVERSION.RELEASE:" + Build.VERSION.RELEASE + "\nVERSION.SDK_INT:" + Build.VERSION.SDK_INT
                + "\nThat's all I know.\n";
    }

    /**
     * The session, unit repository and progress tracker are created in this order, all on the
     * shared database; the LMS connection is created last.
     */
    protected void initRepositories() {
        session = createSession();
        unitRepository = createUnitRepository();
        progressTracker = createProgressTracker();
        createLessonProgress();
        lmsConnection = createLmsConnection();
    }

    public static UnitRepository getUnitRepository() {
        return unitRepository;
    }

    public static Session getSession() {
        return session;
    }

    /**
     * Reset order: downloads are stopped and restarted, then the user is logged out (or only the
     * preference and user id are cleared while syncing), then the user file, database, counters
     * and units are reset, and the LMS connection is reattached. The app restarts only when restart
     * is true.
     */
    public void resetAppData(boolean forceReset, boolean restart, boolean notifyListeners) {

        // Requires the downloader service to be connected; before that getDownloaderService
        // returns null and this throws NullPointerException.
        getDownloaderService().stop();

        getDownloaderService().restart();

        // In guest mode the credentials are nulled (third argument true) and the user id set to -1
        // instead of logging out.
        if (getSession().isGuestMode()) {
            getSession().setCredentials(null, null, true);
            getSession().setUserId(-1L);
        } else {
            // The session is refreshed before logout, then the Facebook session is logged out too.
            getSession().refresh();
            getSession().logout();
            FacebookSession.logout();
        }

        // The user file is deleted first, then its stored path is cleared so it is not used again.
        new File(getAppState().getUserFilePath()).delete();
        getAppState().setUserFilePath(null);

        clearDatabase();

        resetCounters();

        // The repository is cleared before UnitManager is reset, so the manager does not keep
        // units that the repository no longer holds.
        getUnitRepository().clear();
        UnitManager.getInstance().reset();

        // Resetting the last sync time makes the next sync start from scratch.
        getLmsConnection().resetLastSyncTime(getApplicationContext());

        if (restart) {
            runRestartAction();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so that classes in secondary dex files
        // can be loaded during onCreate.
        MultiDex.install(this);
        getApplicationContext();
    }

    protected DeviceInfo createDeviceInfo() {
        return new AppDeviceInfo(getApplicationContext());
    }

    protected ApplicationHelper createApplicationHelper() {
        return new ApplicationHelper(this);
    }

    /**
     * SP's flow definitions: the Login flow, and the Main and shop flows.
     */
    protected void loadFlows() {
        // loadFlows returns the engine, so the second definition set is loaded on the same
        // FlowEngine instance.
        FlowEngine.getInstance().loadFlows(this, com.velbetec.speechtrainer.R.raw.ettr_login_flow_definition)
                .loadFlows(this, com.velbetec.speechtrainer.R.raw.ettr_unit_flow_definitions);
    }

    protected LocalAppData createAppState() {
        return new LocalAppData(getApplicationContext());
    }

    protected SyncClient createLmsConnection() {
        return new LmsConnectorImpl();
    }

    private LessonProgressStore createLessonProgress() {
        return new SqliteDataStore(database);
    }

    public ProgressTracker createProgressTracker() {
        return new ScoreCalculator(database);
    }

    public UnitRepository createUnitRepository() {
        return new UnitsDataRepository(database);
    }

    /**
     * Hands the current repository to UnitManager; restartAction calls it again.
     */
    protected void registerUnits() {
        UnitManager.setRepository(unitRepository);
    }

    public Session createSession() {
        return new PreferenceUserData(database);
    }

    protected IntentFactory createIntentsProvider() {
        return new LoginIntentFactory(this);
    }

    private void restartDownloadService() {
        try {
            // A running service is restarted through the held controller, otherwise it is bound
            // again. Any exception is logged with its stack trace and not rethrown.
            if (DownloaderService.isRunning()) {
                downloaderService.restart();
            } else {
                bindDownloaderService();
            }
        } catch (Exception e) {
            Logger.warn(".sp_feature.downloader_service", "Exception in `restartDownloadService`. Stacktrace: %s", ExceptionUtils.toStackTrace(e));
        }
    }

    private void runRestartAsync() {
        // The background step is empty. onPostExecute runs later on the main thread, and by then
        // onCreate has finished and assigned restartAction, even though checkVersionUpgrade calls
        // this before that assignment.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                restartAction.run();
            }
        }.execute();
    }

    public static boolean isReady() {
        // All three conditions must hold; configureAds uses this to decide whether interstitials
        // are enabled.
        return getApplicationHelper().isInitialized()
                && getSession().isSubscribed()
                && isPlayServicesAvailable();
    }

    /**
     * Is the `Google Play Services` available
     */
    public static boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public static void clearDatabase() {
        database.clearAllTables();
    }

    public static void runRestartAction() {
        restartAction.run();
    }

    public static void resetCounters()
    {
        counters = new HashMap<String, Integer>();
    }

    public static void startAudioInput() {
        // Stopping first means a repeated call replaces the meter instead of leaving two running.
        stopAudioInput();

        Logger.info("SP_ST APP", "Starting audio input....");
        audioInput = new AudioLevelMeter();
        audioInput.start();
    }

    public static void stopAudioInput() {
        Logger.info("SP_ST APP", "Stopping audio input....");

        // Works on null, so it is a no-op when no meter exists.
        if (audioInput != null) {
            audioInput.stop();
        }
        audioInput = null;
    }

    private void unbindDownloaderService() {
        // Unbinds only when the service reports it is running.
        if (DownloaderService.isRunning()) {
            getApplicationContext().unbindService(downloaderConnection);
        }
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static AnalyticsTracker getTrackingClient() {
        return trackingClient;
    }

    public static void setBannerMetadata(BannerListMetadata bannerMetadata) {
        TrainerApplication.bannerMetadata = bannerMetadata;
    }

    public static BannerListMetadata getBannerMetadata() {
        return bannerMetadata;
    }

    public static void setPurchasePlan(PurchasePlan purchasePlan) {
        TrainerApplication.purchasePlan = purchasePlan;
        // A null plan is still stored, but the current stack is logged to show who cleared it.
        if(TrainerApplication.purchasePlan == null) {
            Logger.warn("SP_ST APP", "setPurchasePlan: setting mPurchasePlan to NULL! Calling stack: "+ Arrays.toString(Thread.currentThread().getStackTrace()));
        }
    }

    public static Random getRandom() {
        return random;
    }

    /**
     * A missing key starts at 1, an existing one goes up by one: two calls on a new key leave 2.
     */
    public static void incrementCounter(String key)
    {
        if (counters.containsKey(key))
        {
            int i = counters.get(key);
            i++;
            counters.put(key, i);
        }
        else if (!counters.containsKey(key))
        {
            counters.put(key, 1);
        }
    }

    public static void setPhoneStateListening(boolean isListening)
    {
        try {
            if (isListening) {
                // LISTEN_SIGNAL_STRENGTHS registers for signal changes and LISTEN_NONE
                // unregisters; a failure is logged, not thrown.
                telephonyManager.listen(
                        phoneStateListener,
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } else {
                telephonyManager.listen(
                        phoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
            }
        } catch(Exception e) {
            Logger.warn("SP_ST APP", "Changing the phone state listener crasjed when trying to change state to %s", isListening?"running":"not running");
        }
    }

    public static AudioLevelMeter getAudioInput() {
        // Creates and starts a meter on first use, so callers never receive null.
        if (audioInput == null) startAudioInput();
        return audioInput;
    }

    public static int getCounter(String key)
    {
        if (counters.containsKey(key))
        {
            return counters.get(key);
        }
        // -1 tells a missing key apart from a counted one, since counts start at 1.
        return -1;
    }

    /**
     * Needs shop to be non-null; it is only called from getShop after Shop.create.
     */
    private static void loadShop(String shopName) {
        shop.load(shopName, instance.getApplicationContext());
    }

    public static void setPendingShopName(String shopName) {
        pendingShopName = shopName;
    }

    private void checkVersionUpgrade() {

        SharedPreferences prefs = getSharedPreferences("SP_APP_CONFIG", Context.MODE_PRIVATE);
        // Sentinel meaning no version was ever stored, so a first install is not treated as an
        // upgrade.
        final int            ERROR_CODE_VALUE = -43210 ;

        int codeNumber = prefs.getInt("version_code_number", ERROR_CODE_VALUE) ;

        // With 41 stored and 42 current, the upgrade path runs and 42 is then saved. With 42
        // stored, nothing runs. With the sentinel, only 42 is saved.
        int currentVersionCodeNumber = deviceInfo.getVersionCode() ;

        // a stored version that differs from the current one means an upgrade
        if (codeNumber != ERROR_CODE_VALUE && codeNumber != currentVersionCodeNumber) {
            // The saved LMS credentials are read so they can be copied into the app settings.
            String userName = getLmsConnection().getSettings().getUsername();
            String password = getLmsConnection().getSettings().getPassword();

            if(userName!=null && password!=null) {
                // Values are copied into the user name and password only when the user name contains
                // "@" and differs from the password.
                if(userName.contains("@") && !userName.equals(password)) {
                    getAppSettings().put(UserDataKey.USER_NAME, userName);
                    getAppSettings().put(UserDataKey.PASSWORD, password);
                }
            }
            // Schedules the restart rather than running it, because restartAction is not yet
            // assigned at this point in onCreate.
            runRestartAsync();
        }
        // save current version code
        prefs.edit().putInt("version_code_number",currentVersionCodeNumber).commit();
    }

    public static void configureAds() {
        // The session's ad provider name selects the factory; interstitials are switched on only
        // when isReady holds.
        String adProvider = getSession().getAdProvider();
        AdProviderFactory adFactory = new AdProviderFactory(adProvider);

        FlowEngine.getInstance().setAdProviderFactory(adFactory);
        FlowEngine.getInstance().setInterstitialEnabled(isReady());
    }

    private UserSettings createAppSettings() {
        // UserSettings.init must run before getInstance returns the settings.
        UserSettings.init(getApplicationContext());
        return UserSettings.getInstance();
    }

    private BaseUserDataHelper createDatabase() {
        Logger.log("SP_ST APP", "createSqliteSingleton()");
        return new VelbeTecDatabase(getApplicationContext());
    }

    protected void initTracking() {
        // The campaign name comes from the app settings; TrackerFactory.getInstance below returns
        // the tracker set up by this init.
        String campaignName = getAppSettings().get(UserDataKey.SONY_APP_TRACKING_ID);
        // Depends on appSettings, deviceInfo and appState already being set in onCreate.
        TrackerFactory.init(this, getDeviceInfo().getDeviceId(), campaignName, appState.getInstallId());
        trackingClient = TrackerFactory.getInstance();
    }

    protected void setDefaultLanguage() {
        String lang = getString(com.velbetec.speechtrainer.R.string.default_starting_language);
        // An empty resource is ignored. With "en" and no stored language, "en" is stored; a
        // language the user already chose is kept.
        if (lang != null && lang.length() > 0) {
            if (getAppState() != null && getAppState().getLanguage() == null) { // user didn't set a different language
                getAppState().setLanguage(lang);
            }
        }
    }

    protected ServiceConnection downloaderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.log(".sp_feature.downloader_service", "onServiceConnected");
            // The controller is taken only from a DownloaderService.ServiceBinder; any other
            // binder leaves downloaderService unchanged.
            downloaderBound = true;

            if (binder instanceof DownloaderService.ServiceBinder) {
                downloaderService = ((DownloaderService.ServiceBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only logged: downloaderService keeps its last reference after a disconnect.
            Logger.log(".sp_feature.downloader_service", "onServiceDisconnected");
        }
    };

    public void bindDownloaderService() {
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(new Intent(this,
                com.velbetec.speechtrainer.downloadmanager.DownloaderService.class), downloaderConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onInitFailed() {
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.warn("SP_ST APP", "***** Terminated *****");

        // The initializer stops at its next checkpoint; the connections, microphone and downloader
        // binding are then released.
        appInitializer.stopInit();
        ConnectionManager.shutdown();
        stopAudioInput();
        unbindDownloaderService();
    }

    /** The program's look and feature settings: its helper. */
    public static ApplicationHelper getBranding() {
        return getApplicationHelper();
    }

    /** The settings units are downloaded with. */
    public Object getDownloadSettings() {
        return getAppState().getDownloadOptions();
    }

    /** A speaking screen comes to the front: the microphone is opened for it. */
    public static void onActivityResumed() {
        // Starts a fresh meter, replacing any running one.
        startAudioInput();
    }

    /** A speaking screen leaves the front: the microphone is released. */
    public static void onActivityPaused() {
        // Releases the meter; the next getAudioInput call creates a new one.
        stopAudioInput();
    }

    // The names the screens call these members by

    public static SyncClient getAccountClient() {
        return getLmsConnection();
    }

    public static AnalyticsTracker getAnalytics() {
        return getTrackingClient();
    }

    /** What keeps the user's data: the application, whose progress repository is getProgressTracker. */
    public static TrainerApplication getDataManager() {
        return instance;
    }

    public ProgressTracker getProgressRepository() {
        return getProgressTracker();
    }

    /** The ids of the categories the user bought, as the session keeps them. */
    public static Set<Long> loadPurchasedCategoryIds() {
        // Read from the session each time, not cached here.
        return getSession().getPurchasedCategoryIds();
    }

    public static boolean isGooglePlayServicesAvailable() {
        return isPlayServicesAvailable();
    }

    /** What knows the lesson the user is in (the unit selected last). */
    public static UnitManager getLessonTracker() {
        return UnitManager.getInstance();
    }

    public static boolean isPushEnabled() {
        // Reports push as enabled exactly when Play Services was available at startup.
        return isPlayServicesAvailable();
    }

    public static String getDebugInfo() {
        return getDeviceDescription();
    }

    public static UserProfileStore getUserProfile() {
        // Returns the same app state object as getUserPreferences.
        return getAppState();
    }

    public static UserProfileStore getUserPreferences() {
        return getAppState();
    }

    public static PurchasePlan getPlansData() {
        return getPurchasePlan();
    }

    public static ProgressTracker getUserProgress() {
        return getProgressTracker();
    }
}
