/*
 * Plays one step's model-speaker media full screen and closes the screen when playback ends.
 * onStart reads the step index from the intent and takes that sentence's media from the current
 * PlaybackHolder. onResume, which the Android lifecycle runs after onStart, starts playback with a
 * VideoPlayer or an AudioPlayer on the same VideoView. Entering and leaving use zoom-in and
 * zoom-out transitions.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.os.Bundle;
import android.widget.VideoView;

import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.media.AudioPlayer;
import com.velbetec.speechtrainer.media.VideoPlayer;

import java.util.Locale;

public class SpModelSpeakerVideoUiActivity extends SpUiActivityBase {
    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();
    private MediaSource mediaSource;
    private int stepIndex;
    private VideoView videoView;

    @Override
    protected String getScreenName() {
        String unitName = getCategory().getName();
        int unitNumber = getCategory().indexOf(getUnit().unit) + 1;
        // A step suffix is added only for indexes above 0. The -1 default from the intent, or step
        // 0, adds nothing.
        String step = stepIndex > 0 ? " " + String.valueOf(stepIndex) : "";
        return String.format(Locale.US, "%s %d Model Speaker Video %s", unitName, unitNumber, step);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.model_speaker_video;
    }

    @Override
    protected String getLogTag() {
        return "SpModelSpeakerVideoUiActivity";
    }

    @Override
    protected int getActivityId() {
        return ACTIVITY_ID;
    }

    @Override
    public void finish() {
        super.finish();
        // Closing uses zoom_out to mirror the zoom_in applied in onCreate.
        overridePendingTransition(R.anim.zoom_out, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.zoom_in, 0);
        videoView = (VideoView) findViewById(R.id.full_screen_video);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        (mediaSource.videoOnly ? new VideoPlayer(videoView) : new AudioPlayer(videoView)).play(mediaSource, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The step index selects the sentence whose user-node media is played. -1 is the default
        // when the extra is absent.
        stepIndex = getIntent().getIntExtra("com.velbetec.speechtrainer.sp.STEP_INDEX_EXTRA", -1);
        mediaSource = PlaybackHolder.current.getSentences().get(stepIndex).userNode.media;
    }
}
