/*
 * Drives screen-to-screen navigation from flow definitions read as XML resources, where each flow
 * holds stages that name an activity class and list goto transitions. The singleton engine keeps
 * the loaded definitions, a shared property map, intent interceptors, listeners and the current
 * interstitial ad. FlowLauncher resolves the target flow and stage, fills an Intent with stage and
 * flow ids plus typed extras, runs interceptors, the callback and listeners, and then starts the
 * activity, optionally through an interstitial ad. FlowRequest wraps a launcher aimed at a flow's
 * initial stage. loadFlows must run before any lookup, and loadAdAsync before an interstitial can
 * be shown.
 */
package app.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import app.flow.ads.AdInstance;
import app.flow.ads.AdProviderFactory;
import app.flow.definitions.ExtraDefinition;
import app.flow.errors.FlowException;
import app.flow.extras.ExtraType;
import app.flow.interceptors.IntentInterceptor;
import app.flow.interstitial.AdRequest;
import app.flow.interstitial.InterstitialLaunch;

import sdk.common.util.FeatureLog;
import org.simpleframework.xml.core.Persister;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tankus.flowengine.pojos.Extra;
import org.tankus.flowengine.pojos.Flow;
import org.tankus.flowengine.pojos.FlowDefinitions;
import org.tankus.flowengine.pojos.GoToStage;
import org.tankus.flowengine.pojos.Stage;

/**
 * Holds all engine state in one lazily created instance; the nested launchers and requests reach
 * it through getInstance rather than a passed reference.
 */
public class FlowEngine {

    private static FlowEngine instance;

    /**
     * Replaced on each loadAdAsync call and null until the first one; while null, showAd does
     * nothing and isAdReady reports false.
     */
    private AdInstance ad;
    private AdProviderFactory adProviderFactory;

    /**
     * Every loaded definition set; findFlow and collectFlows scan all of them, and HashSet
     * iteration order is unspecified, so if two sets share a flow id the match found is not fixed.
     */
    private Set<FlowDefinitions> flows = new HashSet<FlowDefinitions>();
    /**
     * Property values from all loaded definitions, merged with putAll so a later load overwrites
     * an earlier value for the same key; applyExtras resolves "@@" references against it.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    /**
     * When set before loadAdAsync it is passed to the ad provider factory; when null, the
     * factory's create form without an id is used.
     */
    public static String adId;
    /**
     * Copied into each launcher or request when it is created, as its adEnabled, and read again
     * each time a stage button is clicked.
     */
    private boolean interstitialEnabled;
    /**
     * Called in registration order on every launch, after the intent's ids and class are set and
     * before stored extras are written into it.
     */
    private List<IntentInterceptor> interceptors = new ArrayList<IntentInterceptor>();

    /**
     * Package-visible so the nested launcher and request can iterate it; non-blocking entries are
     * removed after a launcher's stage-entry notification.
     */
    List<FlowListener> listeners = new ArrayList<FlowListener>();

    private FlowEngine() {

    }

    /**
     * Synchronized so concurrent first calls cannot create two engines.
     */
    public static synchronized FlowEngine getInstance() {
        if (instance == null) {
            instance = new FlowEngine();
        }
        return instance;
    }

    /**
     * Resolves a view id resource name to its numeric id in the app's own package; an empty or
     * null name gives -1 without a lookup, and an unknown name gives 0 from getIdentifier.
     */
    private int getViewId(String viewIdName, Context ctx) {
        if (!TextUtils.isEmpty(viewIdName)) {
            return ctx.getResources().getIdentifier(viewIdName, "id", ctx.getPackageName());
        } else {
            return -1;
        }
    }

    /**
     * Each interceptor sees the incoming intent and can adjust the outgoing one.
     */
    private void notifyInterceptors(Intent originIntent, Intent launchIntent) {
        for (IntentInterceptor interceptor : interceptors) {
            interceptor.intercept(originIntent, launchIntent);
        }
    }

    /**
     * No-op when no ad has been created; otherwise the request is handed to the ad before it is
     * shown.
     */
    private void showAd(AdRequest adRequest) {
        FeatureLog.debug("WORKFLOW_ENGINE", "showAd entered");
        if (ad == null) {

            return;
        }
        ad.prepare(adRequest);
        ad.show();
    }

    private synchronized void applyExtras(List<Extra> extras, ExtraSink startCtx) {
        if (extras != null) {
            for (Extra extra : extras) {
                ExtraType extraType = extra.getType();
                String withPrefix = extra.getValue();
                String value ;
                // "@@" marks a reference to a property from the flow definitions
                if (withPrefix.contains("@@")) {
                    // Every "@@" occurrence is stripped, so "@@timeout" becomes the key "timeout".
                    String key = extra.getValue().replace("@@", "");
                    value = this.extras.get(key);
                } else {
                    value = withPrefix;
                }
                if (extraType != null) {
                    switch (extraType) {
                        case STRING:
                            startCtx.putString(extra.getKey(), value);
                            break;
                        case INT:
                            // A parse failure throws out of the loop, leaving the extras earlier
                            // in the list already stored in the sink.
                            startCtx.putInt(extra.getKey(), Integer.parseInt(value));
                            break;
                        case LONG:
                            startCtx.putLong(extra.getKey(), Long.parseLong(value));
                            break;
                        case DOUBLE:
                            startCtx.putDouble(extra.getKey(), Double.parseDouble(value));
                            break;
                        case BOOLEAN:
                            startCtx.putBoolean(extra.getKey(), Boolean.parseBoolean(value));
                            break;
                    }
                } else {
                    startCtx.putString(extra.getKey(), value);
                }
            }
        }
    }

    /**
     * Flattens the unit flows of every loaded definition set into one list.
     */
    private List<Flow> collectFlows() {
        List<Flow> result = new LinkedList<Flow>();
        for (FlowDefinitions flowInfo : flows) {
            result.addAll(flowInfo.getUnitFlows());
        }
        return result;
    }

    /**
     * For each flow whose initializer view exists in this activity's layout, binds a click that
     * starts that flow at its initial stage and tags the request with the initializer id; flows
     * without a matching view are skipped.
     */
    private void bindClickListeners(Activity activity, final FlowCallback callback) {
        List<Flow> unitFlows = collectFlows();
        for (final Flow flow : unitFlows) {
            int viewId = getViewId(flow.getInitializerId(), activity);
            View viewById = activity.findViewById(viewId);
            if (viewById != null) {
                viewById.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the clicked view's context, which must be an Activity for the cast
                        // to succeed.
                        Activity activity = (Activity) v.getContext();
                        FlowRequest flowRequest = getInstance().initiateFlow(flow.getId());
                        flowRequest.setInitializerId(flow.getInitializerId());
                        flowRequest.start(activity);
                    }
                });
            }
        }
    }

    /**
     * Linear search across all definition sets; returns null for an empty or null id, or when no
     * flow has that id.
     */
    private Flow findFlow(String flowId) {
        if (!TextUtils.isEmpty(flowId)) {
            for (FlowDefinitions flows : flows) {
                for (Flow flow : flows.getUnitFlows()) {
                    if (flow.getId().equals(flowId)) {
                        return flow;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Logs the outcome and returns true only when an ad exists and reports itself loaded;
     * startInterstitial falls back to a plain launch on false.
     */
    private boolean isAdReady() {
        FeatureLog.debug("WORKFLOW_ENGINE", "isAdReady entered");
        if (ad == null) {
            FeatureLog.warn("WORKFLOW_ENGINE", "Ad is NOT initialized");
            return false;
        } else if (ad.isLoaded()) {
            FeatureLog.print("Ad is ready to be shown");
            return true;
        } else {
            FeatureLog.warn("WORKFLOW_ENGINE", "Ad is NOT YET loaded");
            return false;
        }
    }

    public FlowRequest initiateFlow(String flowId) {
        return initiateFlow(flowId, false);
    }

    /**
     * Builds a request for the flow's initial stage and preloads that stage's configured extras,
     * so extras the caller stores afterwards under the same key overwrite them.
     */
    public FlowRequest initiateFlow(String flowId, boolean finishAfterLaunch) {
        FeatureLog.debug("WORKFLOW_ENGINE", "initiateFlow: " + flowId);
        FlowRequest flowRequest = new FlowRequest(flowId, finishAfterLaunch, interstitialEnabled);
        applyExtras(flowRequest.getStage().getExtras(), flowRequest);
        flowRequest.setAdProviderFactory(adProviderFactory);
        return flowRequest;
    }

    /**
     * Both ids are empty, so at start time the launcher opens the next stage of the calling
     * activity's current stage, in the calling activity's flow.
     */
    public FlowLauncher newLauncher() {
        return newLauncher("");
    }

    /**
     * The target stage is found at start time by matching each stage's activity class name against
     * this class.
     */
    public FlowLauncher newLauncher(Class<?> targetClass) {
        FlowLauncher fl = new FlowLauncher(targetClass, interstitialEnabled);
        fl.setAdProviderFactory(adProviderFactory);
        return fl;
    }

    /**
     * An empty flow id defers to the calling activity's FLOW_ID extra, and an empty stage id to
     * the current stage's next stage.
     */
    public FlowLauncher newLauncher(String stageId, String flowId) {
        FlowLauncher fl = new FlowLauncher(flowId, stageId, false, interstitialEnabled);
        fl.setAdProviderFactory(adProviderFactory);
        return fl;
    }

    public FlowLauncher newLauncher(String stageId) {
        return newLauncher(stageId, "");
    }

    /**
     * Reads one XML definition set from a raw resource and adds it, so several resources can be
     * loaded by chaining calls. The stream is closed even when parsing fails, and any failure,
     * including a missing resource, is logged and rethrown as FlowException.
     */
    public FlowEngine loadFlows(Context context, int flowsResourceId) {
        try {
            FeatureLog.debug("WORKFLOW_ENGINE", "Reading the flow definitions xml");
            Persister reader = new Persister();
            InputStream stream = context.getResources().openRawResource(flowsResourceId);
            FlowDefinitions flowsInfo;
            try {
                flowsInfo = reader.read(FlowDefinitions.class, stream);
            } finally {
                stream.close();
            }
            this.flows.add(flowsInfo);
            if (flowsInfo.getProperties() != null) {
                extras.putAll(flowsInfo.getProperties());
            }
        } catch (Exception exc) {
            FeatureLog.error("WORKFLOW_ENGINE", exc.getMessage());
            throw new FlowException("Problem initializing flows", exc);
        }

        return this;
    }

    /**
     * Kept for the engine's lifetime; each interceptor added runs on every later launch.
     */
    public FlowEngine addInterceptor(IntentInterceptor interceptor) {
        this.interceptors.add(interceptor);
        return this;
    }

    /**
     * An ExtraDefinition is registered as an ordinary interceptor, so it runs after the stage ids
     * and target class are set and before stored extras overwrite same-key values.
     */
    public FlowEngine addExtraDefinition(ExtraDefinition definition) {
        return addInterceptor(definition);
    }

    /**
     * Alias of initiateFlow that does not finish the calling activity.
     */
    public FlowRequest build(String flowId) {
        return initiateFlow(flowId);
    }

    /**
     * This and the aliases down to forEvent all return newLauncher(stageId), whose empty flow id
     * makes the flow come from the calling activity's intent at start time.
     */
    public FlowLauncher navigateTo(String stageId) {
        return newLauncher(stageId);
    }

    public FlowLauncher newNamedLauncher(String stageId) {
        return newLauncher(stageId);
    }

    public FlowLauncher newFlowLauncher(String stageId) {
        return newLauncher(stageId);
    }

    public FlowLauncher newLauncherForKey(String stageId) {
        return newLauncher(stageId);
    }

    public FlowLauncher getLauncher(String stageId) {
        return newLauncher(stageId);
    }

    public FlowLauncher forEvent(String stageId) {
        return newLauncher(stageId);
    }

    public boolean canGoBack(Intent intent) {
        return isBackIntent(intent);
    }

    public void goBack(Activity activity) {
        handleBackPress(activity);
    }

    /**
     * Binds the current stage's goto buttons with no callback.
     */
    public void register(Activity activity) {
        bindStageButtons(activity);
    }

    public void register(Activity activity, FlowCallback callback) {
        bindStageButtons(activity, callback);
    }

    /**
     * Launches the first goto of the current stage that is marked back, with fixed flags, the
     * pending-transition exit marker and that goto's extras. If the flow or stage cannot be
     * resolved from the activity's intent, or no goto is marked back, the activity just finishes.
     */
    public synchronized void handleBackPress(Activity activity) {
        Intent incoming = activity.getIntent();
        String flowId = incoming.getStringExtra("org.tankus.flowengine.FLOW_ID");
        String stageId = incoming.getStringExtra("org.tankus.flowengine.STAGE_ID");
        Flow flow = findFlow(flowId);
        if (flow == null) {
            activity.finish();
            return;
        }

        Stage stage = flow.getStage(stageId);
        if (stage == null) {
            activity.finish();
            return;
        }
        List<GoToStage> gotoStages = stage.getGotoStages();
        // Only the first back goto is used; the return ends the method without finishing the
        // current activity, since this launcher was built with finishAfterStart false.
        for (GoToStage goback : gotoStages) {
            if (goback.isBack()) {
                FlowLauncher flowLauncher = getInstance().newLauncher(goback.getStageId());
                // setFlags replaces the whole flag set, including the flag the launcher
                // constructor added.
                flowLauncher.setFlags(67239936);
                flowLauncher.storeBoolean("org.tankus.flowengine.KEY_PENDING_TRANSITION_SHOULD_EXIT", true);
                applyExtras(goback.getExtras(), flowLauncher);
                if (goback.getRequestCode() != null) {
                    flowLauncher.startForResult(activity, goback.getRequestCode());
                } else {
                    flowLauncher.start(activity);
                }
                return;
            }
        }
        activity.finish();
    }


    /**
     * Binds a click listener to each goto of the current stage that names an initializer view
     * found in the layout; if the flow or stage cannot be resolved from the activity's intent,
     * nothing is bound. Each click builds a fresh launcher, so flags and extras do not carry over
     * between clicks.
     */
    public synchronized void bindStageButtons(Activity activity, final FlowCallback callback) {
        String flowId = activity.getIntent().getStringExtra("org.tankus.flowengine.FLOW_ID");
        String stageId = activity.getIntent().getStringExtra("org.tankus.flowengine.STAGE_ID");

        Flow flow = findFlow(flowId);
        if (flow == null) {
            return;
        }

        Stage stage = flow.getStage(stageId);
        if (stage == null) {
            return;
        }

        for (final GoToStage goToStage : stage.getGotoStages()) {
            if (!TextUtils.isEmpty(goToStage.getInitializerId())) {
                View viewById = activity.findViewById(getViewId(goToStage.getInitializerId(), activity));
                if (viewById != null) {
                    viewById.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = (Activity) v.getContext();
                            // The empty flow id of this launcher means the target stage is looked
                            // up in the flow named by the clicking activity's intent.
                            FlowLauncher flowLauncher = getInstance().newLauncher(goToStage.getStageId());
                            flowLauncher.setFlags(67239936);
                            flowLauncher.setInitializerId(goToStage.getInitializerId());
                            applyExtras(goToStage.getExtras(), flowLauncher);
                            if (goToStage.isBack()) {
                                flowLauncher.storeBoolean("org.tankus.flowengine.KEY_PENDING_TRANSITION_SHOULD_EXIT", true);
                            }
                            // interstitialEnabled is read at click time; startInterstitial then
                            // checks the launcher's own copy and whether an ad is loaded before
                            // showing one.
                            if (goToStage.showInterstitialAd() && interstitialEnabled) {
                                if (goToStage.getRequestCode() != null) {
                                    flowLauncher.startInterstitial(activity, goToStage.getRequestCode(), callback);
                                } else {
                                    flowLauncher.startWithInterstitial(activity, callback);
                                }
                            } else if (goToStage.getRequestCode() != null) {
                                flowLauncher.startWithCallback(activity, goToStage.getRequestCode(), callback);
                            } else {
                                flowLauncher.start(activity, callback);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * A listener added without blocking stays only until the next stage-entry notification from a
     * launcher.
     */
    public void addListener(FlowListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FlowListener listener) {
        listeners.remove(listener);
    }

    public void setAdProviderFactory(AdProviderFactory adProviderFactory) {
        this.adProviderFactory = adProviderFactory;
    }

    /**
     * Affects launchers and requests created after the call, and stage-button clicks made after
     * it.
     */
    public void setInterstitialEnabled(boolean enabled) {
        interstitialEnabled = enabled;
    }

    /**
     * True when the stage named in the intent has at least one goto marked back; an unresolvable
     * flow or stage id gives false.
     */
    public synchronized boolean isBackIntent(Intent intent) {
        String flowId = intent.getStringExtra("org.tankus.flowengine.FLOW_ID");
        String stageId = intent.getStringExtra("org.tankus.flowengine.STAGE_ID");
        Flow flow = findFlow(flowId);
        if (flow == null) {
            return false;
        }

        Stage stage = flow.getStage(stageId);
        if (stage == null) {
            return false;
        }

        List<GoToStage> gotoStages = stage.getGotoStages();
        for (GoToStage goback : gotoStages) {
            if (goback.isBack()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new ad through the factory, replacing any previous one, and starts loading it;
     * with no factory set it only logs a warning. adId chooses between the factory's two create
     * forms.
     */
    public void loadAdAsync(Activity activity) {
        FeatureLog.debug("WORKFLOW_ENGINE", "entered loadAdAsync");
        if (adProviderFactory == null) {
            FeatureLog.warn("WORKFLOW_ENGINE", "adProviderFactory is null when new Ad is requested");
            return;
        }
        if (adId == null) {
            FeatureLog.debug("WORKFLOW_ENGINE", "AD_ID == null");
            ad = adProviderFactory.create(activity);
        } else {
            FeatureLog.debug("WORKFLOW_ENGINE", String.format("Will use this ad id: %s", adId));
            ad = adProviderFactory.create(activity, adId);
        }
        // Only starts loading; isAdReady returns true once the ad reports itself loaded.
        ad.load(null);
    }

    public void bindFlowButtons(Activity activity) {
        bindClickListeners(activity, null);
    }

    public void bindStageButtons(Activity activity) {
        bindStageButtons(activity, null);
    }

    /**
     * Common target of applyExtras, implemented by FlowLauncher and FlowRequest; each put returns
     * the sink for chaining.
     */
    interface ExtraSink {
        ExtraSink putString(String name, String value);

        ExtraSink putBoolean(String name, boolean value);

        ExtraSink putDouble(String name, double value);

        ExtraSink putInt(String name, int value);

        ExtraSink putLong(String name, long value);
    }

    /**
     * Collects Extras for further storing in the intent. This intent will be the one that launches a
     * flow stage
     */
    public static class FlowLauncher implements ExtraSink {
        /**
         * When true, the source activity is finished right after the new one is started.
         */
        private boolean finishAfterStart;
        /**
         * Non-null only for class-targeted launchers; it then takes priority over stageId when the
         * stage is resolved.
         */
        private Class<?> targetClass;
        /**
         * Overwritten by every constructor with the engine's interstitial setting at creation
         * time.
         */
        private boolean adEnabled = true;
        private String flowId;
        /**
         * Empty means the next stage of the current one; after a start it holds the stage actually
         * launched, which listeners then receive.
         */
        private String stageId;
        private String initializerId;
        /**
         * Created once per launcher and reused, so extras put directly into it stay across
         * repeated starts.
         */
        private Intent intent;
        /**
         * Typed extras wait here until start and are copied into the intent after interceptors
         * run, so they replace interceptor or putSerializable values under the same key.
         */
        private Map<String, String> stringExtras;
        private Map<String, Integer> intExtras;
        private Map<String, Double> doubleExtras;
        private Map<String, Long> longExtras;
        private Map<String, Boolean> boolExtras;
        private Map<String, boolean[]> boolArrayExtras;

        /**
         * Null ids become empty strings, so the TextUtils.isEmpty checks at start time treat null
         * and empty the same way.
         */
        FlowLauncher(String flowId, String stageId, boolean finishAfterStart, boolean adEnabled) {
            this.flowId = flowId == null ? "" : flowId;
            this.stageId = stageId == null ? "" : stageId;
            this.intent = new Intent();
            // A later setFlags call replaces this flag rather than adding to it.
            this.intent.addFlags(131072);
            this.targetClass = null;
            this.finishAfterStart = finishAfterStart;
            this.adEnabled = adEnabled;
            initExtraMaps();
        }

        FlowLauncher(Class<?> target, boolean adEnabled) {
            this("", "", false, adEnabled);
            this.targetClass = target;
        }

        /**
         * Copies each typed map into the intent, first removing any existing extra under the same
         * key. Maps are applied in a fixed order (strings, ints, doubles, longs, booleans, boolean
         * arrays), so a key stored both as a string and as a boolean ends up as the boolean.
         */
        private void applyExtras() {
            for (String key : stringExtras.keySet()) {
                intent.removeExtra(key);
                intent.putExtra(key, stringExtras.get(key));
            }
            for (String key : intExtras.keySet()) {
                intent.removeExtra(key);
                intent.putExtra(key, intExtras.get(key));
            }
            for (String key : doubleExtras.keySet()) {
                intent.removeExtra(key);
                intent.putExtra(key, doubleExtras.get(key));
            }
            for (String key : longExtras.keySet()) {
                intent.removeExtra(key);
                intent.putExtra(key, longExtras.get(key));
            }
            for (String key : boolExtras.keySet()) {
                intent.removeExtra(key);
                intent.putExtra(key, boolExtras.get(key));
            }
            for (String key : boolArrayExtras.keySet()) {
                intent.removeExtra(key);
                intent.putExtra(key, boolArrayExtras.get(key));
            }
        }

        /**
         * Interstitial path: resolves the flow and stage like startWithCallback, fills the intent
         * and notifies the callback, then passes the intent, request code and finish flag to the
         * engine's showAd in an InterstitialLaunch instead of starting the activity here.
         */
        private void startAfterInterstitial(Activity activity, Integer requestCode, FlowCallback flowCallback, FlowEngine theInstance) {
            FeatureLog.debug("WORKFLOW_ENGINE", "startAfterInterstitial entered");
            String theFlowId = !TextUtils.isEmpty(flowId) ? flowId : activity.getIntent().getStringExtra("org.tankus.flowengine.FLOW_ID");
            Flow flow = theInstance.findFlow(theFlowId);
            if (targetClass != null) {
                for (Stage st : flow.getStages()) {
                    if (st.getActivity().getClassName().equals(targetClass.getName())) {
                        this.stageId = st.getId();
                        break;
                    }
                }
            } else if (TextUtils.isEmpty(this.stageId)) {
                Stage current = flow.getStage(activity.getIntent().getStringExtra("org.tankus.flowengine.STAGE_ID"));
                this.stageId = current.getNextStageId();
            }
            Stage stage = flow.getStage(stageId);
            FeatureLog.info("WORKFLOW_ENGINE", String.format("About to load stage with id %s", stage.getId()));
            prepareIntent(activity, flow, stage);
            theInstance.notifyInterceptors(activity.getIntent(), intent);
            applyExtras();
            InterstitialLaunch interstitialLaunch = new InterstitialLaunch(activity, intent, requestCode, finishAfterStart);
            if (flowCallback != null) {
                flowCallback.onFlowStarted(theFlowId, stage.getId(), initializerId, activity.getIntent(), intent);
            }
            theInstance.showAd(interstitialLaunch);
            notifyFlowListeners();
        }

        /**
         * Writes the stage and flow ids that the next activity's own engine calls read back, and
         * points the intent at the stage's activity class.
         */
        private void prepareIntent(Context context, Flow flow, Stage stage) {
            intent.putExtra("org.tankus.flowengine.STAGE_ID", stage.getId());
            intent.putExtra("org.tankus.flowengine.FLOW_ID", flow.getId());
            intent.setClassName(context, stage.getActivity().getClassName());
        }

        private void setAdProviderFactory(AdProviderFactory adProviderFactory) {
        }

        private void initExtraMaps() {
            stringExtras = new HashMap<String, String>();
            intExtras = new HashMap<String, Integer>();
            doubleExtras = new HashMap<String, Double>();
            longExtras = new HashMap<String, Long>();
            boolExtras = new HashMap<String, Boolean>();
            boolArrayExtras = new HashMap<String, boolean[]>();
        }

        private synchronized void startWithInterstitial(Activity activity, FlowCallback callback) {
            startInterstitial(activity, null, callback);
        }

        /**
         * Falls back to startWithCallback when interstitials are off for this launcher or no ad is
         * loaded; only when both checks pass does the ad path run.
         */
        private synchronized void startInterstitial(Activity activity, Integer requestCode, FlowCallback flowCallback) {
            FeatureLog.debug("WORKFLOW_ENGINE", "entered");
            if (!adEnabled) {
                FeatureLog.debug("WORKFLOW_ENGINE", "skipping interstitial Ad following Ad configuration");
                startWithoutAd(activity, requestCode, flowCallback);
            } else {
                FlowEngine theInstance = FlowEngine.getInstance();
                if (!theInstance.isAdReady()) {
                    FeatureLog.warn("WORKFLOW_ENGINE", "skipping interstitial Ad since it's not ready");
                    startWithoutAd(activity, requestCode, flowCallback);
                } else {
                    startAfterInterstitial(activity, requestCode, flowCallback, theInstance);
                }
            }
        }

        /**
         * Sends onStageEntered to active listeners, then drops every non-blocking listener, active
         * or not, so each hears at most one stage entry. Removals are collected first because
         * removing from the ArrayList inside the loop would throw ConcurrentModificationException.
         */
        private synchronized void notifyFlowListeners() {
            List<FlowListener> removables = new ArrayList<FlowListener>();
            for (FlowListener flowListener : FlowEngine.getInstance().listeners) {
                if (flowListener.isActive()) {
                    flowListener.onStageEntered(stageId, initializerId);
                }
                if (!flowListener.isBlocking()) {
                    removables.add(flowListener);
                }
            }
            FlowEngine.getInstance().listeners.removeAll(removables);
        }

        private void startWithoutAd(Activity activity, Integer integer, FlowCallback flowCallback) {
            startWithCallback(activity, integer, flowCallback);
        }

        /**
         * The ExtraSink methods delegate to the store methods, so applyExtras and direct callers
         * fill the same maps.
         */
        public ExtraSink putDouble(String name, double value) {
            storeDouble(name, value);
            return this;
        }

        public ExtraSink putInt(String name, int value) {
            storeInt(name, value);
            return this;
        }

        public ExtraSink putLong(String name, long value) {
            storeLong(name, value);
            return this;
        }

        public ExtraSink putString(String name, String value) {
            storeString(name, value);
            return this;
        }

        public ExtraSink putBoolean(String name, boolean value) {
            storeBoolean(name, value);
            return this;
        }

        /**
         * Replaces all flags of the intent, including the one the constructor added.
         */
        public FlowLauncher setFlags(int flags) {
            this.intent.setFlags(flags);
            return this;
        }

        public FlowLauncher setInitializerId(String initializerId) {
            this.initializerId = initializerId;
            return this;
        }


        public FlowLauncher storeDouble(String name, double value) {
            doubleExtras.put(name, value);
            return this;
        }

        public FlowLauncher storeInt(String name, int value) {
            intExtras.put(name, value);
            return this;
        }

        public FlowLauncher storeLong(String name, long value) {
            longExtras.put(name, value);
            return this;
        }

        /**
         * Alias of storeLong.
         */
        public FlowLauncher storeValue(String name, long value) {
            return storeLong(name, value);
        }

        /**
         * Copies into an ArrayList so that any List can travel as a Serializable extra; because
         * the copy is made now, later changes to the passed list are not sent.
         */
        public FlowLauncher putList(String name, List<?> list) {
            return putSerializable(name, new ArrayList<Object>(list));
        }

        /**
         * Written straight into the intent, unlike the store methods, so a stored extra with the
         * same key replaces it at start.
         */
        public FlowLauncher putParcelable(String name, Parcelable parcelable) {
            intent.putExtra(name, parcelable);
            return this;
        }

        public FlowLauncher putSerializable(String name, Serializable value) {
            intent.putExtra(name, value);
            return this;
        }

        public FlowLauncher storeString(String name, String value) {
            stringExtras.put(name, value);
            return this;
        }

        public FlowLauncher storeBoolean(String name, boolean value) {
            boolExtras.put(name, value);
            return this;
        }

        /**
         * Stores the array reference, so changes made to the array before start are what the
         * intent receives.
         */
        public FlowLauncher putBooleanArray(String name, boolean[] booleans) {
            boolArrayExtras.put(name, booleans);
            return this;
        }

        /**
         * Plain start with no request code and no callback.
         */
        public synchronized void start(Activity activity) {
            startWithCallback(activity, null, null);
        }

        public synchronized void startForResult(Activity parent, int requestCode) {
            startWithCallback(parent, requestCode, null);
        }

        public synchronized void start(Activity activity, FlowCallback callback) {
            startWithCallback(activity, null, callback);
        }

        public void launch(Activity activity) {
            start(activity);
        }

        public synchronized void startWithCallback(Activity activity, FlowCallback callback) {
            startWithCallback(activity, null, callback);
        }

        /**
         * Resolves the flow id (the launcher's own, else the calling intent's FLOW_ID) and the
         * target stage, sets the ids and class on the intent, runs interceptors, copies stored
         * extras, and notifies the callback and listeners before starting the activity. Example: a
         * launcher from newLauncher(), started from an activity at stage "login" whose next stage
         * is "home", sends the intent to home's activity class.
         */
        public synchronized void startWithCallback(Activity activity, Integer requestCode, FlowCallback callback) {
            FeatureLog.debug("WORKFLOW_ENGINE", "Starting activity - StageInfo start() ");
            String theFlowId = !TextUtils.isEmpty(flowId) ? flowId : activity.getIntent().getStringExtra("org.tankus.flowengine.FLOW_ID");

            Flow flow = FlowEngine.getInstance().findFlow(theFlowId);
            String targetStageId = null;
            if (targetClass != null) {
                for (Stage st : flow.getStages()) {
                    if (st.getActivity().getClassName().equals(targetClass.getName())) {
                        targetStageId = st.getId();
                        break;
                    }
                }
            } else {
                // When no stage's activity matches targetClass, targetStageId stays null and is
                // passed to getStage as null.
                targetStageId = TextUtils.isEmpty(stageId) ? flow.getStage(activity.getIntent().getStringExtra("org.tankus.flowengine.STAGE_ID")).getNextStageId() : stageId;
            }
            // Stored so that notifyFlowListeners reports the stage actually launched.
            this.stageId = targetStageId;
            Stage stage = flow.getStage(targetStageId);


            prepareIntent(activity, flow, stage);
            FlowEngine.getInstance().notifyInterceptors(activity.getIntent(), intent);

            applyExtras();
            // The callback sees the origin intent and the completed destination intent before the
            // activity starts.
            if (callback != null) {
                callback.onFlowStarted(theFlowId, stage.getId(), initializerId, activity.getIntent(), intent);
            }
            notifyFlowListeners();
            // finishAfterStart decides, for either kind of start, whether the source activity is
            // finished afterwards.
            if (requestCode != null) {
                activity.startActivityForResult(intent, requestCode);
                if (!finishAfterStart) return;
            } else {
                activity.startActivity(intent);
                if (!finishAfterStart) return;
            }
            activity.finish();
        }

        /**
         * Interstitial launch for a result; falls back to a plain startWithCallback when ads are
         * off or not loaded.
         */
        public synchronized void startWithInterstitialForResult(Activity activity, int requestCode) {
            startInterstitial(activity, requestCode, null);
        }

    }

    /**
     * Receives the flow, stage and initializer ids and both intents just before a stage's activity
     * starts.
     */
    public interface FlowCallback {
        void onFlowStarted(String flowId, String stageId, String initializerId, Intent intentOrigin, Intent intentDestination);
    }

    /**
     * Starts a flow at its initial stage: extras are forwarded to the wrapped launcher, and the
     * start methods send onFlowStarted ahead of the launcher's own stage-entry notification.
     */
    public static class FlowRequest implements ExtraSink {

        private FlowLauncher launcher;
        private Stage stage;
        private Flow flow;

        /**
         * The flow and its initial stage are looked up at construction, so the launcher is fixed
         * to that stage and to this flow id.
         */
        FlowRequest(String flowId, boolean finishAfterLaunch, boolean adEnabled) {
            this.flow = FlowEngine.getInstance().findFlow(flowId);
            this.stage = flow.getInitialStage();
            this.launcher = new FlowLauncher(flowId, stage.getId(), finishAfterLaunch, adEnabled);
        }

        private Stage getStage() {
            return this.stage;
        }

        private void setAdProviderFactory(AdProviderFactory adProviderFactory) {
        }

        /**
         * Unlike the launcher's notification, this removes no listeners, and it reports the flow
         * definition's initializer id, not one set through setInitializerId.
         */
        private void notifyFlowListeners() {
            for (FlowListener flowListener : FlowEngine.getInstance().listeners) {
                if (flowListener.isActive()) {
                    flowListener.onFlowStarted(flow.getId(), this.stage.getId(), this.flow.getInitializerId());
                }
            }
        }

        public FlowRequest setInitializerId(String initializerId) {
            launcher.setInitializerId(initializerId);
            return this;
        }

        public FlowRequest storeDouble(String name, double value) {
            launcher.storeDouble(name, value);
            return this;
        }

        public FlowRequest storeInt(String name, int value) {
            launcher.storeInt(name, value);
            return this;
        }

        public FlowRequest storeLong(String name, long value) {
            launcher.storeLong(name, value);
            return this;
        }

        public FlowRequest putSerializable(String name, Serializable value) {
            launcher.putSerializable(name, value);
            return this;
        }

        public FlowRequest storeString(String name, String value) {
            launcher.storeString(name, value);
            return this;
        }

        public FlowRequest storeBoolean(String name, boolean value) {
            launcher.storeBoolean(name, value);
            return this;
        }

        public ExtraSink putDouble(String name, double value) {
            storeDouble(name, value);
            return this;
        }

        public ExtraSink putInt(String name, int value) {
            storeInt(name, value);
            return this;
        }

        public ExtraSink putLong(String name, long value) {
            storeLong(name, value);
            return this;
        }

        public ExtraSink putString(String name, String value) {
            storeString(name, value);
            return this;
        }

        public ExtraSink putBoolean(String name, boolean value) {
            storeBoolean(name, value);
            return this;
        }

        /**
         * Listeners get onFlowStarted here and then onStageEntered from the launcher, after which
         * non-blocking listeners are removed.
         */
        public void start(Activity activity) {
            FeatureLog.debug("WORKFLOW_ENGINE", "Starting activity");
            notifyFlowListeners();
            launcher.start(activity);
        }

        public void startForResult(Activity source, int reqCode) {
            notifyFlowListeners();
            launcher.startForResult(source, reqCode);

        }

        public void launch(Activity activity) {
            start(activity);
        }

        public void launch(Activity activity, int requestCode) {
            startForResult(activity, requestCode);
        }

        /**
         * Same order as start, with the request code and callback passed on to the launcher.
         */
        public void startForResultWithCallback(Activity source, int reqCode, FlowCallback callback) {
            notifyFlowListeners();
            launcher.startWithCallback(source, reqCode, callback);
        }
    }
}
