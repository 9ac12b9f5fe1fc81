/*
 * Shows the level-complete share screen once a unit is finished. The screen shows the completed
 * level, the user's picture and name, and a poster for the next unit in the same category.
 * onResume finds the next unit in the category's unit list and may clear it when a subscription
 * cap is reached. The flow callback registered in onCreate reads that nextUnit and adds open-unit
 * extras when the next_level action starts. A FlowListener added in onResume and removed in
 * onPause tracks moves to the catalog. The share button sends the level text built in onResume,
 * followed by the site URL, through the system chooser.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.facebook.FacebookSession;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.flow.FlowEngine;
import app.flow.FlowListener;
import lib.core.analytics.events.AnalyticsEvent;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class SpShareLevelCompleteUiActivity extends SpUiActivityBase {
    /**
     * Request code taken once, when the class loads, from the base class allocator; getRequestCode
     * returns it.
     */
    public static final int shareRequestCode = allocateRequestCode();
    /**
     * Set once in onCreate; onResume loads the local picture only when the file existed at that
     * time.
     */
    private boolean shareImageExists;
    private File shareImageFile;
    /**
     * The unit after the completed one. It is null when the completed unit is last or the
     * subscription cap was reached, and the flow callback adds extras only when it is non-null.
     */
    private Unit nextUnit;
    /**
     * Filled in onResume and reused as the text of the share message.
     */
    private String levelCompleteText;
    private ImageView nextUnitPoster;
    /** Tracks Next while the screen is shown; removed on pause. */
    private FlowListener flowListener;
    /**
     * For the next_level action, tells the started activity which unit and category to open.
     * nextUnit is only set in onResume, so before that, or after it is cleared, the intent gets no
     * extras.
     */
    private FlowEngine.FlowCallback shareLevelListener =
            new FlowEngine.FlowCallback() {
        @Override
        public void onFlowStarted(String name, String stage, String action, Intent flowIntent, Intent activityIntent) {
            if("next_level".equals(action) && nextUnit != null) {
                activityIntent.putExtra("com.velbetec.speechtrainer.sp.OPEN_UNIT_ID_KEY", nextUnit.id);
                activityIntent.putExtra("com.velbetec.speechtrainer.sp.OPEN_CATEGORY_ID_KEY", getCategory().getId());
            }
        }
    };

    @Override
    protected String getLogTag() {
        return "SpShareLevelCompleteUiActivity";
    }

    @Override
    protected int getRequestCode() {
        return shareRequestCode;
    }

    @Override
    protected String getScreenName() {
        String categoryName = getCategory().getName();
        // One-based position of the completed unit; for example, the unit at index 2 gives a
        // screen name ending in "3 Level Share".
        int unitId = getCategory().indexOf(getUnit().unit) + 1;
        return String.format(Locale.US, "%s %d Level Share", categoryName, unitId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_level_complete;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        runWithCallback(shareLevelListener);
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, so the file check is done before the first onResume reads
        // shareImageExists.
        findShareImage();
    }

    private void findShareImage() {
        shareImageFile = new File(TrainerApplication.getAppState().getShareImagePath());
        shareImageExists = shareImageFile.exists();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener added by the latest onResume, so at most one is active while the
        // screen is visible.
        FlowEngine.getInstance().removeListener(flowListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Unit completedUnit = getUnit().unit;
        List<Unit> categoryUnits = UnitManager.getInstance().getUnits(getCategory());
        // List.indexOf returns -1 when the unit is missing, which makes the next index 0 and the
        // first unit of the category the next one.
        int completedUnitIndex = categoryUnits.indexOf(completedUnit);
        int nextUnitIndex = completedUnitIndex + 1;

        // There is no next unit when the completed one is last, for example index 4 in a list of
        // 5; nextUnit is not assigned here in that case.
        if (nextUnitIndex < categoryUnits.size()) {
            nextUnit = categoryUnits.get(nextUnitIndex);

            nextUnitPoster = (ImageView)findViewById(R.id.next_unit_poster);
            // The poster is loaded only when the unit has an image URL; the placeholder shows
            // while Picasso loads it.
            if(!TextUtils.isEmpty(nextUnit.imageUrl)) {
                RequestCreator creator = Picasso.get().load(nextUnit.imageUrl);
                creator.placeholder(R.drawable.unit_missing_image);
                creator.into(nextUnitPoster);
            }

            if (TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION)) {
                // subscription users stop at the last available week
                if (nextUnitIndex >= (Long) TrainerApplication.getSession().getScores().get(getCategory().getId())) {
                    Button nextLevel = (Button) findViewById(R.id.next_level);
                    nextLevel.setText(getString(R.string.next_week));
                    nextUnit = null;
                }
            }
        }

        ProfilePictureView profilePicture = (ProfilePictureView)findViewById(R.id.share_level_fb_profile_pic);
        ImageView userProfilePicture = (ImageView)findViewById(R.id.share_level_user_profile_pic);

        // Facebook users who are logged in get their Facebook profile picture. Everyone else gets
        // the local share image, or the view stays as laid out when that file did not exist.
        if(FacebookSession.getCurrentUser().isLoggedIn()) {
            profilePicture.setVisibility(View.VISIBLE);
            userProfilePicture.setVisibility(View.GONE);

            profilePicture.setProfileId(FacebookSession.getCurrentUser().getUserId());
        } else {
            profilePicture.setVisibility(View.GONE);
            userProfilePicture.setVisibility(View.VISIBLE);

            if(shareImageExists) {
                RequestCreator creator = Picasso.get().load(shareImageFile);
                creator.placeholder(R.drawable.default_profile_pic);
                creator.into(userProfilePicture);
            }
        }

        TextView userNameView = (TextView)findViewById(R.id.user_name);
        String userName = TrainerApplication.getAppState().getUserEmail();
        if (FlagResolver.isEmailAddress(userName)) {
            String[] nameParts = userName.split("@");
            userName = nameParts[0];
        }
        userNameView.setText(userName);

        TextView completedLevelView = (TextView)findViewById(R.id.completed_level);
        // Uses the one-based number of the completed level and the category name; the text is kept
        // in a field for onShareClicked.
        levelCompleteText = getString(R.string.level_complete_share_format,
                completedUnitIndex + 1,
                getCategory().getName());
        completedLevelView.setText(levelCompleteText);

        // A listener is registered each time onResume runs, and onPause removes it.
        FlowEngine.getInstance().addListener(flowListener = new FlowListener() {
            @Override
            public void onFlowStarted(String name, String stage, String action) {
            }

            @Override
            public void onStageEntered(String name, String stage) {
                // Counts a move to the next quiz when any non-null stage of the flow named catalog
                // is entered.
                if (stage != null) {
                    if (name.equals("catalog")) {
                        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizGoToNext, "1", null);
                    }
                }
            }
        });
    }

    public void onShareClicked(View view) {
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.QuizShareLevelSuccess, "1", null);
        String downloadUrl = getString(R.string.site_url);
        Unit completedUnit = getUnit().unit;
        // Shares plain text: the level text from onResume, a space, then the site URL string
        // resource.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, levelCompleteText + " " + downloadUrl), null));
    }
}
