/*
 * Shows the learner's profile: a photo, the user name, and five statistics that count up from
 * zero. The statistics are speaking grade, quiz grade, course coverage, sentences spoken and stars
 * earned. onCreate looks up the views. onStart clears the counters, loadProgress computes each
 * target from the progress tracker and unit repository, and startProgress begins one runnable per
 * statistic; each runnable re-posts itself on its own Handler every 40 ms until it reaches its
 * target. onResume rebuilds the sign-in state, wires the buttons for a signed-in, guest or
 * Facebook user, shows any saved photo and starts a 3-second pulse, and onPause cancels the pulse
 * and any queued counter steps. Clicking the name opens an edit mode that signs in to the LMS in
 * the background, and clicking the picture opens a gallery or camera chooser whose result is
 * optionally cropped, then shown and saved as a PNG.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.userprofile;

import com.velbetec.speechtrainer.R;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.database.model.Metrics;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.facebook.FacebookSession;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.ImageUtils;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomButton;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitRepository;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.builders.Category;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;
import lib.common.lms.client.LmsResponse;

import app.flow.FlowEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * User profile screen.
 *
 */
public class SpUserProfileUiActivity extends SpUiActivityBase {
    /**
     * Request code base for this activity
     */
    public static final int baseId = SpUiActivityBase.allocateRequestCode();

    /**
     * The screen layout
     */
    protected ImageView profilePictureView;
    /**
     * All view fields are filled from the layout by initViews during onCreate. They are null
     * before that, so any method that touches them must run afterwards.
     */
    protected ImageView facebookImageView;
    protected ImageView speakingGradeView;
    protected CustomTextView speakingGradeText;
    protected ImageView quizGradeView;
    protected CustomTextView quizGradeText;
    protected ImageView coverageCircleView;
    protected CustomTextView coverageText;
    protected CustomTextView sentencesSpokenText;
    protected CustomTextView starsEarnedText;
    protected LinearLayout detailsLayout;
    protected LinearLayout editDetailsLayout;
    protected Button signInOrShopButton;
    protected Button cancelChangesButton;
    protected Button saveChangesButton;
    protected CustomButton signInButton;
    protected EditText emailField;
    protected EditText passwordField;
    protected CustomTextView userNameView;
    protected ImageView sideImageView;
    protected ImageView handImageView;

    /**
     * True, if the progress indicators should be loaded and animated
     */
    protected boolean animate;

    /**
     * True, if clicking the user name opens the edit mode
     */
    protected boolean isToolbarEnabled() {
        // Protected, so a subclass can return false; in the guest, non-Facebook branch of onResume
        // the user name then gets no click listener for edit mode.
        return true;
    }

    /**
     * True, if user is signed in
     */
    private boolean isSignedIn;

    /**
     * True, if user signed in through facebook
     */
    private boolean isFacebookUser;

    /**
     * The photo to use
     */
    private File photoFile;

    /**
     * The uri of the to be used photo
     */
    private Uri photoUri;
    /**
     * True, if user has a photo
     */
    private boolean photoExists, guestMode, animateHand;

    /**
     * Set in onResume and true only when a saved photo file exists, pictureSize is positive and
     * the user did not sign in through Facebook. It decides whether the stored photo replaces the
     * Facebook image.
     */
    boolean usePhoto;

    /**
     * The thread responsible for the progress dial of speaking grade.
     */
    private Thread speakingThread;

    /**
     * The thread responsible for the progress dial of quiz grade.
     */
    private Thread quizThread;

    /**
     * The thread responsible for the progress dial of unit coverage.
     */
    private Thread coverageThread;
    /**
     * The thread responsible for the current value of sentences spoken, interpolating between two values
     */
    private Thread sentencesThread;

    /**
     * The thread responsible for the current value of stars earned, interpolating between two values
     */
    private Thread starsThread;
    /**
     * True, if user has subscribed
     */
    private boolean isSubscription;

    /**
     * Target value for speaking grade progress animation.
     */
    private int speakingTarget;

    /**
     * The current speaking grade value
     */
    private int speakingProgress;

    /**
     * The handler for speaking progress
     */
    private Handler speakingHandler = new Handler();

    /**
     * Runnable for speaking progress
     */
    Runnable speakingRunnable;

    /**
     * Target value for quiz grade progress animation.
     */
    private int quizTarget;

    /**
     * The current quiz grade value
     */
    private int quizProgress;

    /**
     * The handler for quiz progress
     */
    private Handler quizHandler = new Handler();

    /**
     * Runnable for quiz progress
     */
    Runnable quizRunnable;

    /**
     * Target value for coverage progress animation.
     */
    private int coverageTarget;

    /**
     * The current coverage value
     */
    private int coverageProgress;

    /**
     * The handler for coverage progress
     */
    private Handler coverageHandler = new Handler();

    /**
     * Runnable for coverage progress
     */
    Runnable coverageRunnable;

    /**
     * Target value for sentences spoken animation.
     */
    private Integer sentencesTarget = 0;
    /**
     * The current sentences spoken value
     */
    private Integer sentencesProgress = 0;

    /**
     * The handler for sentences progress
     */
    private Handler sentencesHandler = new Handler();

    /**
     * Runnable for sentences progress
     */
    Runnable sentencesRunnable;

    /**
     * Target value for stars earned animation.
     */
    private Integer starsTarget = 0;
    /**
     * The current stars earned value
     */
    private Integer starsProgress = 0;

    /**
     * The handler for stars earned progress
     */
    private Handler starsHandler = new Handler();

    /**
     * Runnable for stars earned progress
     */
    Runnable starsRunnable;

    /**
     * Padding in pixels around the profile and Facebook pictures, read from a dimension in
     * initState. The white background drawable shows through this padding as a frame.
     */
    private int borderSize;
    /**
     * The picture size dimension divided by the screen density, so it is in density-independent
     * units. onResume only checks that it is positive before decoding the photo.
     */
    private int pictureSize;

    /**
     * Created anew in each initState call. pulseRunnable posts itself on it and stopAnimations
     * removes it from the same instance, so both work on the handler of the current resume.
     */
    private Handler uiHandler;

    /**
     * Unit ids filter for stats.
     */
    private String unitIdsFilter;

    /**
     * Used for hand shake and button bounce animations.
     */
    private Animation shakeAnimation, growAnimation;

    @Override
    protected String getScreenName() {
        // Name this screen reports to the base activity.
        return "User Profile";
    }

    @Override
    protected int getLayoutId() {
        // Layout resource handed to the base class. initViews looks up all its views by id, so
        // each id must exist in this layout.
        return R.layout.user_profile_layout;
    }

    /**
     * Show the given bitmap as the profile picture
     *
     * @param photo The bitmap
     */
    private void setProfileBitmap(Bitmap photo) {
        // The bitmap fills the view, and the white background plus equal borderSize padding on
        // every side draws a frame around it. invalidate asks for a redraw with the new padding.
        profilePictureView.setImageBitmap(photo);
        profilePictureView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
        profilePictureView.setPadding(borderSize, borderSize, borderSize, borderSize);
        profilePictureView.invalidate();
    }

    /**
     * Saves the photo where the profile, the dialog script and the shared level read it.
     *
     * @param photo The bitmap
     */
    private void savePhoto(Bitmap photo) {
        // Writes over the file at the app state's profile photo path. try-with-resources closes
        // the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(TrainerApplication.getAppState().getProfilePhotoPath())) {
            // PNG is lossless, so the quality value 100 does not change the output.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // An IO failure is only logged. The bitmap already on screen stays, and the caller is
            // not told.
            Logger.logException(getLogTag(), "Photo not saved:", e, new Object[0]);
        }
    }

    /**
     * Open the media picker, from which the user can select a photo, or take a photo using the camera
     */
    private void openPhotoChooser() {
        // Title of the chooser dialog.
        String title = getResources().getString(R.string.add_photo);
        try {
            Intent galleryIntent = new Intent();
            // Any image MIME type with ACTION_GET_CONTENT lets the user pick from gallery or file
            // apps.
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            // A capture intent with no output uri, so the camera returns only a small bitmap in
            // the "data" extra; onActivityResult handles that case separately.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Intent chooser = Intent.createChooser(galleryIntent, title);
            // EXTRA_INITIAL_INTENTS adds the camera as an extra entry in the chooser next to the
            // apps that answer the gallery intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            // Request code 100 is matched in onActivityResult. There the camera bitmap is used
            // directly, or the picked uri is sent to cropPhoto.
            startActivityForResult(chooser, 100);
        } catch (ActivityNotFoundException anf) {
            // no app available to pick a photo
        }
    }

    /**
     * Compute the step in the animation of a given progress indicator
     *
     * @param target   The indicator target value
     * @param progress The current indicator value
     * @return The step that should be added to the current value
     */
    private int computeStep(int target, int progress) {
        // The branches below cover every possible difference, so this initial value is always
        // replaced.
        int result = 10;
        // Negative when progress is already past the target; that case lands in the last branch
        // and yields 1.
        int diff = target - progress;
        // Step size by gap: above 1000 jump 1000, exactly 1000 jump 100, 101 to 999 jump 10, 11 to
        // 100 jump 5, and 10 or less jump 1. For target 57 from 0 the value runs 5, 10, … 50 (at
        // 45 the gap is 12, still a step of 5), then 51 to 57 by ones. The next step, to 58,
        // overshoots and ends the animation.
        if (diff > 1000) {
            result = 1000;
        } else if (diff == 1000) {
            result = 100;
        } else if (diff > 100) {
            result = 10;
        } else if (diff <= 100 && diff > 10) {
            result = 5;
        } else if (diff <= 10) {
            result = 1;
        }
        return result;
    }

    /**
     * True, if activity is in edit mode, otherwise false
     */
    private boolean editMode;

    /**
     * Shows or hides the edit details view.
     */
    public void updateEditMode() {
        // The two layouts are shown exclusively: the details when not editing, the edit fields
        // when editing.
        setViewVisible(detailsLayout, !editMode);
        setViewVisible(editDetailsLayout, editMode);

        // Besides being hidden, the inactive layout has its direct children disabled so they
        // ignore input.
        if (editMode) {
            setChildrenEnabled(editDetailsLayout, true);
            setChildrenEnabled(detailsLayout, false);
        } else {
            setChildrenEnabled(detailsLayout, true);
            setChildrenEnabled(editDetailsLayout, false);
        }
    }

    /**
     * Show/Hide the view
     *
     * @param view The view
     * @param show True, if view is to be displayed, otherwise false
     */
    private void setViewVisible(View view, boolean show) {
        // GONE rather than INVISIBLE, so a hidden layout takes no space and the other one moves
        // into its place.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables or disables all child views
     *
     * @param layout  The layout whose children should be enabled or disabled
     * @param enabled True, if child views should be enabled, otherwise false
     */
    private void setChildrenEnabled(LinearLayout layout, boolean enabled) {
        // Only direct children change. Views nested inside a child layout keep their own enabled
        // state.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * The different kinds of progress indicators
     */
    private enum ProgressKind {
        /**
         * One constant per animated statistic. onStart and onPause loop over values(), so each
         * kind is started and stopped in this declaration order.
         */
        SPEAKING, QUIZ, COVERAGE, SENTENCES_SPOKEN, STARS_EARNED
    }

    /**
     * Start the progress animation of a given indicator
     *
     * @param kind       The indicator type
     * @param newContent True, if the indicator should be animated
     */
    private void startProgress(ProgressKind kind, boolean newContent) {
        // Nothing starts when animate is false, so the views keep whatever they last showed.
        if (!newContent) {
            return;
        }
        switch (kind) {
            case SPEAKING:
                // The null check lets each kind start at most once per onStart, which clears these
                // fields before calling here.
                if (speakingThread == null) {
                    speakingThread = new Thread(speakingRunnable);
                    // Thread.run executes the runnable directly on the calling main thread rather
                    // than starting a new thread. The first step therefore updates the views at
                    // once, and later steps come from the Handler. The Thread object is then used
                    // only as the non-null value checked above and by stopProgress.
                    speakingThread.run();
                }
                break;
            case QUIZ:
                if (quizThread == null) {
                    quizThread = new Thread(quizRunnable);
                    quizThread.run();
                }
                break;
            case COVERAGE:
                if (coverageThread == null) {
                    coverageThread = new Thread(coverageRunnable);
                    coverageThread.run();
                }
                break;
            case SENTENCES_SPOKEN:
                if (sentencesThread == null) {
                    sentencesThread = new Thread(sentencesRunnable);
                    sentencesThread.run();
                }
                break;
            case STARS_EARNED:
                if (starsThread == null) {
                    starsThread = new Thread(starsRunnable);
                    starsThread.run();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The user pressed the sign in button
     *
     * @param pass     The user password
     * @param userName The user name
     */
    private void signIn(final String pass, final String userName) {
        // Sign-in runs in an AsyncTask. The dialog opens on the main thread, the LMS call runs in
        // the background, and the outcome is handled on the main thread again.
        new AsyncTask<Void, Void, Integer>() {
            // Default title of the error dialog; only error code 4 replaces it.
            String errorTitle = getString(R.string.sign_in_failed_title);
            // Set only on the failure paths of doInBackground, each of which also returns null;
            // read in onPostExecute.
            String errorMessage;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // Guest mode is set before the call so that refreshUserName, run after a
                // successful sign-in, shows the reshaped form of the new login.
                guestMode = true;

                progressDialog =
                        DialogUtils.createProgressDialog(SpUserProfileUiActivity.this,
                                getText(R.string.please_wait),
                                getText(R.string.wait_while_register_message));
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // Blocking network call, allowed here because doInBackground runs off the main
                    // thread.
                    LmsResponse.LoginResult result =
                            TrainerApplication.getLmsConnection().signIn(userName, pass, false);
                    // Status 0 counts as success: only then is the login stored and the displayed
                    // name refreshed.
                    if (result.status == 0) {
                        TrainerApplication.getAppState().setUserLogin(userName);
                        // views may only be changed on the main thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshUserName();
                            }
                        });
                    }
                    // Any non-null status, zero or not, reaches onPostExecute and closes edit
                    // mode. Only the exception paths produce null.
                    return result.status;
                } catch (LmsException e) {
                    // Error code 4 gets its own message and title, 10001 its own message under the
                    // default title, and any other code the exception's localized message.
                    int errorCode = e.getErrorCode();
                    if (errorCode == 4) {
                        errorMessage = getString(R.string.email_sign_in_fail);
                        errorTitle = getString(R.string.email_sign_in_fail_title);
                    } else if (errorCode == 10001) {
                        errorMessage =
                                getString(R.string.sign_in_failed_too_many_devices_body);
                    } else {
                        errorMessage = e.getLocalizedMessage();
                    }
                    Logger.logException(getLogTag(), "Failed LMS service call:", e, new Object[0]);
                    // null tells onPostExecute to show errorTitle and errorMessage instead of
                    // leaving edit mode.
                    return null;
                } catch (IOException e) {
                    // Network failures get a generic connection message.
                    Logger.logException(getLogTag(), "Connection error:", e, new Object[0]);
                    errorMessage = getString(R.string.error_unable_to_connect);
                    return null;
                } catch (SAXException e) {
                    // A response that could not be parsed gets its own message.
                    Logger.logException(getLogTag(), "Response parse error:", e, new Object[0]);
                    errorMessage = getString(R.string.error_can_not_understand_server_response);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The dialog is dismissed in every outcome, before the result is checked.
                DialogUtils.dismiss(progressDialog, getLogTag());
                if (result == null) {
                    // Edit mode stays open on failure, keeping the typed entries for another try.
                    DialogUtils.showMessage(SpUserProfileUiActivity.this, errorTitle, errorMessage, -1);
                    return;
                }
                // Any returned status closes the edit fields and shows the details again.
                editMode = false;
                updateEditMode();
            }
        }.execute();
    }

    /**
     * Compute the share of stars gained in the selected units, and build the unit ids filter
     * for the stats calculations.
     *
     * @return The completion, between 0 and 1
     */
    private double computeCompletion() {

        // Each selected category id from the repository is resolved to its Category through
        // UnitManager, in the repository's order.
        List<Category> units = new ArrayList<Category>();
        for (Long unitId : TrainerApplication.getUnitRepository().getSelectedCategoryIds()) {
            units.add(UnitManager.getInstance().getCategory(unitId));
        }

        // Only SpeakV3 units remain, cut to the per-category limit on subscription plans.
        List<Unit> filteredUnits = filterUnits(units);

        // One point per unit. Together with the 8 stars per unit below, the denominator comes to 9
        // per unit.
        double total = Double.valueOf(filteredUnits.size()) + 0.0;
        // 8 stars can be earned per unit
        double totalSentences = 8 * filteredUnits.size();
        int unitsNumRealAfterFiltering = filteredUnits.size();
        Unit unit;
        // Builds a parenthesized, comma-separated id list. For ids 4, 7, 9 the loop produces "(4,
        // 7, " and the last id then adds "9)", giving "(4, 7, 9)".
        this.unitIdsFilter = "(";

        // Runs for spots 0 to size-2, so every id but the last is followed by ", ". With one unit
        // it runs zero times and the result is "(id)".
        for (int spot = 0; spot <= unitsNumRealAfterFiltering - 2; spot++) {
            unit = filteredUnits.get(spot);
            this.unitIdsFilter += String.format("%s, ", String.valueOf(unit.id));
        }

        // With no units left, the filter is null, which loadProgress treats as zero sentences and
        // zero stars, and coverage is 0.
        if (unitsNumRealAfterFiltering - 1 < 0) {
            this.unitIdsFilter = null;
            return 0.;
        }
        unit = filteredUnits.get(unitsNumRealAfterFiltering - 1);
        this.unitIdsFilter += String.format("%s)", String.valueOf(unit.id));

        // gained is the sum of the repository's countStars and countMastered over the filtered
        // units. Example: 2 units give 2 + 16 = 18; 6 and 1 from the two counts give 7 / 18 ≈
        // 0.389, which loadProgress turns into 39 percent.
        double gainedMaster = TrainerApplication.getUnitRepository().countStars(this.unitIdsFilter);
        double gainedStars = TrainerApplication.getUnitRepository().countMastered(this.unitIdsFilter);
        double gained = gainedMaster + gainedStars;

        // avoid dividing by 0
        if ((total + totalSentences) < 1) {
            return 0.;
        }
        double result = ((gained) / (total + totalSentences));
        return result;
    }


    /**
     * Filter units according course structure
     * (Category tree)
     *
     * @param categories chosen by user
     * @return List<Unit>
     */
    public List<Unit> filterUnits(List<Category> categories) {

        // Units are collected in category order.
        List<Unit> allUnits = new ArrayList<Unit>();

        for (Category category : categories) {
            List<Unit> unitsOneCategory = UnitManager.getInstance().getUnits(category);
            // A category counts only when its first unit has type "SpeakV3", so get(0) requires
            // each category to hold at least one unit.
            if (unitsOneCategory.get(0).type.equals("SpeakV3")) {
                // Non-subscription plans keep every unit of the category.
                if (isSubscription) {
                    Long limit = TrainerApplication.getSession().getUnitLimits().get(category.getId());
                    // subList returns a view, so it is taken from this copy rather than from the
                    // list UnitManager returned.
                    List<Unit> units = new ArrayList<Unit>(unitsOneCategory);
                    // A limit applies only when the session has one for this category id and it is
                    // no greater than the unit count. For 12 units and a limit of 5, units 0 to 4
                    // remain.
                    if ((limit != null) && (limit <= units.size())) {
                        unitsOneCategory = units.subList(0, limit.intValue());
                    }
                }
                allUnits.addAll(unitsOneCategory);
            }
        }
        return allUnits;
    }


    /**
     * Load progress information
     *
     * @param newContent True, if the indicators should be loaded
     */
    protected void loadProgress(boolean newContent) {
        // With animate false, the targets keep their previous values and the flag image is not
        // updated.
        if (!newContent) {
            return;
        }
        Metrics metrics = TrainerApplication.getProgressTracker().getSpeakingMetrics();
        // Without speaking metrics, speakingTarget keeps its previous value, 0 on a new instance.
        if (metrics.count > 0) {
            float score = metrics.score;
            // ScoreCalculator turns the raw score into the percent the dial counts up to.
            speakingTarget = ScoreCalculator.toPercent(score);
        }

        double quiz = TrainerApplication.getProgressTracker().getQuizAverage();
        // The quiz average is a fraction, so 0.834 becomes 83. An average of 0 or below leaves
        // quizTarget unchanged.
        if (quiz > 0) {
            quizTarget = Math.round((float) quiz * 100.0f);
        }
        // Must run before the next lines because it sets unitIdsFilter, which they read. Coverage
        // rounds up, so 38.9 becomes 39.
        coverageTarget = (int) Math.ceil(computeCompletion() * 100);

        UnitRepository unitRepository = TrainerApplication.getUnitRepository();
        // A null filter means no units, so both counts are 0 without a query.
        sentencesTarget = unitIdsFilter == null ? 0 : unitRepository.countSentences(unitIdsFilter);
        starsTarget = unitIdsFilter == null ? 0 : unitRepository.countStars(unitIdsFilter);

        String language = TrainerApplication.getAppState().getLanguage();
        ImageView flagView = (ImageView) findViewById(R.id.flag);
        int resourceId;
        if (!TextUtils.isEmpty(language)) {
            // A language tag maps to a drawable name by lower-casing and turning hyphens into
            // underscores, so "pt-BR" gives "translation_dialog_flags_pt_br".
            String languageImageId =
                    "translation_dialog_flags_" + language.replace('-', '_').toLowerCase();
            resourceId = ResourceLookup.getDrawableId(languageImageId);
        } else {
            // With no language set, the English flag is used.
            resourceId = R.drawable.translation_dialog_flags_en;
        }

        flagView.setImageResource(resourceId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled here; cancelled or failed ones go to the base class.
        // Successful results with request codes other than 100 and 200 are not passed on.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // A gallery pick delivers its content uri through getData.
                photoUri = intent.getData();
                Bundle extras = intent.getExtras();
                if (photoUri == null && extras != null && extras.getParcelable("data") != null) {
                    // The camera entry returns only a small bitmap in the "data" extra and no uri
                    // to crop.
                    TrainerApplication.getAppState().onProfilePhotoChanged();
                    Bitmap photo = ImageUtils.prepareProfileBitmap((Bitmap) extras.getParcelable("data"));
                    setProfileBitmap(photo);
                    savePhoto(photo);
                } else {
                    // Every other successful pick goes to cropping, and the cropped bitmap returns
                    // under request code 200.
                    cropPhoto();
                }
            } else if (requestCode == 200) {
                // The crop activity was asked for return-data, so the square bitmap arrives in the
                // "data" extra.
                Bundle bundle = intent.getExtras();
                Bitmap photo = (Bitmap) bundle.getParcelable("data");
                // Same preparation, display and save steps as the camera path.
                photo = ImageUtils.prepareProfileBitmap(photo);
                setProfileBitmap(photo);
                savePhoto(photo);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up once here; state and listeners are set up again on each resume.
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pulse first, then each counter in ProgressKind order.
        stopAnimations();

        for (ProgressKind kind : ProgressKind.values()) {
            stopProgress(kind, animate);
        }
    }

    /**
     * Stops the progress animation for a given indicator
     *
     * @param kind   The indicator type
     * @param change True, if the indicator is animated
     */
    private void stopProgress(ProgressKind kind, boolean change) {
        // Returns without touching threads or handlers when animate is false.
        if (!change) {
            return;
        }
        switch (kind) {
            case SPEAKING:
                if (speakingThread != null) {
                    try {
                        // join waits until the thread has finished. A Thread whose run was called
                        // directly was never started, so join returns at once, and interrupt has
                        // no effect on it.
                        speakingThread.join();
                        speakingThread.interrupt();
                    } catch (InterruptedException e) {
                        // ignore interrupted exception
                    } catch (Exception e) {
                        Logger.log(getLogTag(), "Thread %s failed to stop", kind.toString());
                    }
                }
                // removeCallbacks drops any step still queued on this handler, which halts the
                // counter; it does nothing when no step is queued.
                speakingHandler.removeCallbacks(speakingRunnable);
                break;
            case QUIZ:
                if (quizThread != null) {
                    try {
                        quizThread.join();
                        quizThread.interrupt();
                    } catch (InterruptedException e) {
                        // ignore interrupted exception
                    } catch (Exception e) {
                        Logger.log(getLogTag(), "Thread %s failed to stop", kind.toString());
                    }
                }
                quizHandler.removeCallbacks(quizRunnable);
                break;
            case COVERAGE:
                if (coverageThread != null) {
                    try {
                        coverageThread.join();
                        coverageThread.interrupt();
                    } catch (InterruptedException e) {
                        // ignore interrupted exception
                    } catch (Exception e) {
                        Logger.log(getLogTag(), "Thread %s failed to stop", kind.toString());
                    }
                }
                coverageHandler.removeCallbacks(coverageRunnable);
                break;
            case SENTENCES_SPOKEN:
                if (sentencesThread != null) {
                    try {
                        sentencesThread.join();
                        sentencesThread.interrupt();
                    } catch (InterruptedException e) {
                        // ignore interrupted exception
                    } catch (Exception e) {
                        Logger.log(getLogTag(), "Thread %s failed to stop", kind.toString());
                    }
                }
                sentencesHandler.removeCallbacks(sentencesRunnable);
                break;
            case STARS_EARNED:
                if (starsThread != null) {
                    try {
                        starsThread.join();
                        starsThread.interrupt();
                    } catch (InterruptedException e) {
                        // ignore interrupted exception
                    } catch (Exception e) {
                        Logger.log(getLogTag(), "Thread %s failed to stop", kind.toString());
                    }
                }
                starsHandler.removeCallbacks(starsRunnable);
                break;
            default:
                break;
        }
    }


    private void openShop() {
        // The payment helper is obtained from the application helper loaded with the app context.
        PaymentHelper paymentHelper = PaymentHelper.get(TrainerApplication.getApplicationHelper().load(getApplicationContext()));
        // A dummy helper only shows a buy message. Otherwise the click is tracked and the "shop"
        // flow is started from this activity.
        if (paymentHelper.isDummy()) {
            paymentHelper.showBuyMessage(this);
        } else {
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.PurchaseActionClickSmallShop, null, null);
            FlowEngine.getInstance().build("shop").start(this);
        }
    }

    /**
     * Crop the selected photo to a square.
     */
    private void cropPhoto() {
        // The photo is marked as changed before cropping starts, so this also happens when no crop
        // app exists or the user cancels.
        TrainerApplication.getAppState().onProfilePhotoChanged();

        try {
            // Implicit crop action; when no app handles it, the ActivityNotFoundException below is
            // swallowed.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            cropIntent.setDataAndType(photoUri, "image/*");
            // Square 1:1 aspect and 256 by 256 output, with return-data true so the result carries
            // the bitmap itself in the "data" extra.
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            cropIntent.putExtra("return-data", true);

            // Request 200 is the crop branch in onActivityResult.
            startActivityForResult(cropIntent, 200);
        } catch (ActivityNotFoundException anf) {
            // no app available to crop the photo
        }
    }

    /**
     * Show the user name
     */
    private void refreshUserName() {
        // Compared below with the reshaped login to detect a login that is only the device id.
        String deviceId = TrainerApplication.getDeviceInfo().getDeviceId();
        String userName = TrainerApplication.getAppState().getUserLogin();
        String text = userName;
        // Only in guest mode is the login reshaped; otherwise it is shown as stored.
        if (guestMode) {

            // A login containing "@" after the first character keeps only the part before it, with
            // the first letter upper-cased: "abc@d" becomes "Abc". A login without "@" or starting
            // with it is left as is.
            int at = userName.indexOf("@");
            if (at > 0) {
                userName = userName.substring(0, 1).toUpperCase() + userName.substring(1, at);
            }
            // A login equal to the device id shows the localized guest label instead.
            if (deviceId.equals(userName)) {
                text = getResources().getString(R.string.guest_user);

                String message =
                        "User with id %s is not registered as guest (locally in his device)";
                Logger.log(getLogTag(), message, deviceId);
            } else {
                text = userName;
            }
        }
        userNameView.setText(text);
        userNameView.invalidate();
    }

    /**
     * The runnable that pulses the sign in button and shakes the hand symbol
     */
    Runnable pulseRunnable = new Runnable() {
        public void run() {
            // When the hand is enabled, the hand shakes and the sign-in button grows in the same
            // pulse.
            if (animateHand) {
                // The hand shows only for a signed-in user without a saved photo; otherwise it
                // stays invisible while the shake still runs.
                int vis = (isSignedIn && !photoExists) ? View.VISIBLE : View.INVISIBLE;
                handImageView.setVisibility(vis);
                // A new listener on each pulse replaces the last one and hides the hand once the
                // shake ends.
                shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handImageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                handImageView.startAnimation(shakeAnimation);
                signInButton.startAnimation(growAnimation);
            } else if (!animateHand && isSignedIn) {
                signInButton.startAnimation(growAnimation);
            }
            // Reposts itself every 3000 ms in every branch until stopAnimations removes it;
            // startAnimations makes the first call directly.
            uiHandler.postDelayed(pulseRunnable, 3000);
        }
    };

    /**
     * Looks up the views of the screen layout.
     */
    protected void initViews() {

        // Only lookups happen here; listeners depend on the sign-in state and are attached in
        // initState and onResume.
        signInOrShopButton = findViewById(R.id.sign_in_or_shop_button);
        userNameView = findViewById(R.id.user_name);
        passwordField = findViewById(R.id.user_edit_password);
        emailField = findViewById(R.id.user_edit_name);
        sideImageView = findViewById(R.id.user_profile_side_image);
        detailsLayout = findViewById(R.id.user_details);
        editDetailsLayout = findViewById(R.id.user_edit_details);
        speakingGradeView = findViewById(R.id.speaking_average_grade);
        speakingGradeText = findViewById(R.id.speaking_average_grade_text);
        quizGradeView = findViewById(R.id.quiz_average_grade);
        quizGradeText = findViewById(R.id.quiz_average_grade_text);
        coverageCircleView = findViewById(R.id.coverage_circle);
        coverageText = findViewById(R.id.coverage_text);
        signInButton = findViewById(R.id.sign_in_button);
        cancelChangesButton = findViewById(R.id.cancel_changes);
        saveChangesButton = findViewById(R.id.save_changes);
        sentencesSpokenText = findViewById(R.id.sentences_spoken);
        starsEarnedText = findViewById(R.id.stars_earned);
        profilePictureView = findViewById(R.id.user_profile_picture);
        facebookImageView = findViewById(R.id.facebook_user_image);
        handImageView = findViewById(R.id.user_profile_hand_image);
    }

    /**
     * Initial creation (or re-creation) of activity state.
     */
    protected void initState() {
        // A fresh handler on each resume; stopAnimations removes pulses from whichever one is
        // current.
        uiHandler = new Handler();
        // getDimension returns pixels, used directly as padding.
        borderSize = (int) getResources().getDimension(R.dimen.user_profile_border_size);

        // isSignedIn takes the session's guest-mode flag, and onResume chooses the button setup
        // from it.
        isSignedIn = TrainerApplication.getSession().isGuestMode();
        // Current Facebook login state, which decides the picture source in onResume.
        isFacebookUser = FacebookSession.getCurrentUser().isLoggedIn();

        // Save, cancel and sign-in listeners are the same in every state. The other listeners are
        // chosen in onResume.
        saveChangesButton.setOnClickListener(saveClickListener);
        cancelChangesButton.setOnClickListener(cancelClickListener);
        signInButton.setOnClickListener(dashboardClickListener);
        // Read by filterUnits when cutting units to the per-category limits.
        isSubscription =
                TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION);
        photoFile = new File(TrainerApplication.getAppState().getProfilePhotoPath());
        // Checked on every resume, so a photo saved since the last one is picked up.
        photoExists = photoFile.exists();

        // Pixels divided by density gives density-independent units; for example 192 pixels at
        // density 2.0 gives 96.
        pictureSize =
                (int) (getResources().getDimension(R.dimen.user_profile_picture_size)
                        / getResources().getDisplayMetrics().density);
    }

    /**
     * Open the photo chooser.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the gallery or camera chooser.
            openPhotoChooser();
        }
    };

    /**
     * Navigate to main screen and finish current activity.
     */
    View.OnClickListener dashboardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The main intent is flagged as sent from the dashboard. This screen finishes, so
            // going back does not return to it.
            Intent intent = TrainerApplication.getIntentsProvider().getMainIntent();
            intent.putExtra("sender_is_dashboard", true);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Enter edit mode.
     */
    View.OnClickListener nameClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Edit mode is prefilled with the stored login; the password field keeps whatever it
            // held.
            editMode = true;
            emailField.setText(TrainerApplication.getAppState().getUserLogin());
            updateEditMode();
        }
    };

    /**
     * Navigate to shop.
     */
    View.OnClickListener shopClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            openShop();
        }
    };

    /**
     * The user clicked the save changes button.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Animation shake =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_horizontal);
            // Both entries are trimmed before checking, so surrounding spaces do not count toward
            // length.
            String password = passwordField.getText().toString().trim();
            String userName = emailField.getText().toString().trim();
            boolean passOk, nameOk;
            // min password length is 8
            passOk = (!TextUtils.isEmpty(password) && password.length() >= 8);
            // A short password shakes its field and stops there; the e-mail is not checked in that
            // case.
            if (!passOk) {
                passwordField.startAnimation(shake);
            } else {
                // An empty e-mail falls back to the stored login with no format check. A typed one
                // must match the platform e-mail pattern, or its field shakes and nothing is sent.
                if (TextUtils.isEmpty(userName)) {
                    userName = TrainerApplication.getAppState().getUserLogin();
                } else {
                    nameOk =
                            android.util.Patterns.EMAIL_ADDRESS.matcher(userName).matches() ? true
                                    : false;
                    if (!nameOk) {
                        emailField.startAnimation(shake);
                        return;
                    }
                }
                // Only reached with a valid password and either a valid e-mail or the stored
                // login.
                signIn(password, userName);
            }
        }
    };

    /**
     * The user clicked the cancel changes button.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Leaves edit mode without clearing the typed fields.
            editMode = false;
            updateEditMode();
        }
    };

    /**
     * The runnable responsible for animating the speaking progress dial
     */
    {
        // Each step adds computeStep's increment; while still within the target, it draws the dial
        // level and percent and reposts after 40 ms. The first step past the target snaps to the
        // exact target and stops. With target 57 the last drawn step is 57, and the next, 58,
        // triggers the snap.
        speakingRunnable = new Runnable() {
            public void run() {

                int increment = computeStep(speakingTarget, speakingProgress);
                speakingProgress += increment;
                if (speakingProgress <= speakingTarget) {
                    speakingGradeView.getDrawable().setLevel(speakingProgress);
                    speakingGradeText.setText(speakingProgress + "%");
                    speakingHandler.postDelayed(speakingRunnable, 40);
                } else {
                    speakingGradeView.getDrawable().setLevel(speakingTarget);
                    speakingGradeText.setText(speakingTarget + "%");
                    stopProgress(ProgressKind.SPEAKING, animate);
                }
            }
        };
    }

    /**
     * The runnable responsible for animating the quiz grade progress dial
     */
    {
        // Same stepping as the speaking dial, driven by quizTarget and quizProgress.
        quizRunnable = new Runnable() {
            public void run() {
                int increment = computeStep(quizTarget, quizProgress);
                quizProgress += increment;
                if (quizProgress <= quizTarget) {
                    quizGradeView.getDrawable().setLevel(quizProgress);
                    quizGradeText.setText(quizProgress + "%");
                    quizHandler.postDelayed(quizRunnable, 40);
                } else {
                    quizGradeView.getDrawable().setLevel(quizTarget);
                    quizGradeText.setText(quizTarget + "%");
                    stopProgress(ProgressKind.QUIZ, animate);
                }
            }
        };
    }

    /**
     * The runnable responsible for animating the coverage progress dial
     */
    {
        // Same stepping again, for coverageTarget, which computeCompletion keeps between 0 and
        // 100.
        coverageRunnable = new Runnable() {
            public void run() {
                int increment = computeStep(coverageTarget, coverageProgress);
                coverageProgress += increment;
                if (coverageProgress <= coverageTarget) {
                    coverageCircleView.getDrawable().setLevel(coverageProgress);
                    coverageText.setText(coverageProgress + "%");
                    coverageHandler.postDelayed(coverageRunnable, 40);
                } else {
                    coverageCircleView.getDrawable().setLevel(coverageTarget);
                    coverageText.setText(coverageTarget + "%");
                    stopProgress(ProgressKind.COVERAGE, animate);
                }
            }
        };
    }

    /**
     * The runnable responsible for handling the animation for sentences spoken
     */
    {
        // Text-only counter with the same stepping; large counts use the bigger steps. For 2350
        // from 0: 1000, 2000, then tens to 2250, fives to 2340, and ones to 2350.
        sentencesRunnable = new Runnable() {
            public void run() {

                int increment = computeStep(sentencesTarget, sentencesProgress);
                sentencesProgress += increment;
                if (sentencesProgress <= sentencesTarget) {
                    sentencesSpokenText.setText(sentencesProgress.toString());
                    sentencesHandler.postDelayed(sentencesRunnable, 40);
                } else {
                    sentencesSpokenText.setText(sentencesTarget.toString());
                    stopProgress(ProgressKind.SENTENCES_SPOKEN, animate);
                }
            }
        };
    }

    /**
     * The runnable responsible for handling the animation for stars earned
     */
    {
        // Same text-only stepping for the stars count from the repository.
        starsRunnable = new Runnable() {
            public void run() {

                int increment = computeStep(starsTarget, starsProgress);
                starsProgress += increment;
                if (starsProgress <= starsTarget) {
                    starsEarnedText.setText(starsProgress.toString());
                    starsHandler.postDelayed(starsRunnable, 40);
                } else {
                    starsEarnedText.setText(starsTarget.toString());
                    stopProgress(ProgressKind.STARS_EARNED, animate);
                }
            }
        };
    }
    {
        // Starts true, so loadProgress, startProgress and stopProgress do their work by default.
        animate = true;
    }

    /**
     * Turn on the pulsating animations for sign in, and hand symbol if needed
     */
    protected void startAnimations() {
        // Runs the first pulse at once on the caller's thread; later pulses come from uiHandler.
        pulseRunnable.run();
    }

    /**
     * Turn off the pulsating animations for sign in and hand symbol
     */
    protected void stopAnimations() {
        // Removes pending pulses from the current uiHandler.
        uiHandler.removeCallbacks(pulseRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // State is rebuilt on each resume so that changes to sign-in, Facebook login or the photo
        // show up.
        initState();

        // In the signed-in state, as initState defines it, the picture opens the photo chooser and
        // the main button returns to the main screen.
        if (isSignedIn) {
            sideImageView.setImageResource(R.drawable.my_profile_camera_ic);
            signInOrShopButton.setBackgroundResource(R.drawable.user_profile_sign_in_button);
            signInOrShopButton.setText(R.string.profile_sign_in);
            signInOrShopButton.setOnClickListener(dashboardClickListener);
            profilePictureView.setOnClickListener(photoClickListener);
        } else {
            // Otherwise the main button opens the shop, and the separate sign-in button is
            // disabled and removed from the layout.
            signInOrShopButton.setBackgroundResource(R.drawable.shop_button);
            signInOrShopButton.setText(R.string.profile_shop);
            signInOrShopButton.setOnClickListener(shopClickListener);
            signInButton.setEnabled(false);
            setViewVisible(signInButton, false);
            // Non-Facebook users enter guest mode: the name may open edit mode and the picture can
            // be changed.
            if (!isFacebookUser) {
                guestMode = true;
                if (isToolbarEnabled()) {
                    userNameView.setOnClickListener(nameClickListener);
                }
                profilePictureView.setOnClickListener(photoClickListener);
                sideImageView.setImageResource(R.drawable.my_profile_camera_ic);
            } else if (isFacebookUser) {
                // Facebook users get the Facebook picture in a white frame, and their Facebook
                // login becomes the stored login.
                facebookImageView.setVisibility(View.VISIBLE);
                profilePictureView.setVisibility(View.GONE);
                sideImageView.setImageResource(R.drawable.my_profile_facebook_ic);
                FacebookSession.loadProfilePicture(facebookImageView);
                facebookImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
                facebookImageView.setPadding(borderSize, borderSize, borderSize, borderSize);
                facebookImageView.invalidate();
                TrainerApplication.getAppState().setUserLogin(FacebookSession.getCurrentUser().getLogin());
            }
            // The name is refreshed only in this branch, after any Facebook login has been stored.
            refreshUserName();
        }

        // A saved photo overrides the Facebook image only for non-Facebook users.
        usePhoto = photoExists && pictureSize > 0 && !isFacebookUser;
        if (usePhoto) {
            facebookImageView.setVisibility(View.GONE);
            profilePictureView.setVisibility(View.VISIBLE);
            // decodeFile returns null for an unreadable file; the current picture then stays.
            Bitmap photo = BitmapFactory.decodeFile(photoFile.toString());
            if (photo != null) {
                photo = ImageUtils.prepareProfileBitmap(photo);
                setProfileBitmap(photo);
            }
        }
        // With the hand off, pulseRunnable only pulses the sign-in button, and only for signed-in
        // users.
        animateHand = false;

        // Both animations are loaded before startAnimations, since pulseRunnable uses them on its
        // first run.
        growAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow);
        shakeAnimation =
                AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_vertical);

        startAnimations();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start animates the indicators again from zero.
        speakingThread = quizThread = coverageThread = sentencesThread = starsThread = null;
        speakingProgress = quizProgress = coverageProgress = 0;
        sentencesProgress = starsProgress = 0;

        // Targets must be loaded before the runnables start, since their first step compares
        // against them.
        loadProgress(animate);

        for (ProgressKind kind : ProgressKind.values()) {
            // Starts every counter; each runs its first step immediately.
            startProgress(kind, animate);
        }
    }

    @Override
    protected int getRequestCode() {
        // Returns the class-wide code taken from allocateRequestCode when the class loaded.
        return baseId;
    }

    @Override
    protected String getLogTag() {
        // Tag used by every log call in this class.
        return "SP_SpUserProfileUiActivity";
    }
}
