/*
 * Shows a unit's preview screen and switches to playing it once its files are local. If the unit
 * is not downloaded yet, it loads the unit image, starts the download, and steps a percentage
 * counter that reveals the coloured image over a grayscale one as download reports arrive. When
 * the download is done and the counter reaches 100, it plays the unit's video or audio on one
 * VideoView and drives the subtitles from the prepared duration. Playback completion or Next moves
 * the flow on and finishes the screen. The download flags are set by initUnit and the download
 * callbacks, and are read by onResume and the progress loop. onPause stops the loop, unregisters
 * and releases the player, and onResume restores both.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.flow.FlowEngine;
import app.flow.FlowListener;

import lib.core.analytics.events.AnalyticsEvent;
import lib.ui.widgets.dialog.alert.AlertDialogBuilder;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.download.DownloadEventListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.media.AudioPlayer;
import com.velbetec.speechtrainer.media.MediaController;
import com.velbetec.speechtrainer.media.SubtitleUpdater;
import com.velbetec.speechtrainer.media.VideoPlayer;
import com.velbetec.speechtrainer.utils.ConnectionUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.BitmapUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.DialogMediaParser;
import com.velbetec.speechtrainer.unit.Sentence;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import sdk.common.util.Logger;

import java.io.File;

/**
 * Receives download events for every unit; each callback first drops events whose id is not the
 * shown unit's.
 */
public class SpUnitPreviewMaterialUiActivity extends SpExerciseActivityBase
        implements DownloadEventListener
{
    private Unit unit;

    /**
     * Copy of the unit's id taken in initUnit; onResume uses it to ask the downloader service for
     * the current percentage.
     */
    private long progressUnitId;

    /**
     * Parsed media and subtitles of the unit; it stays null until createPreviewPlayer runs, and
     * startPlayback does nothing while it is null.
     */
    private DialogMediaParser unitPreview;

    private Category category;
    private VideoView videoView;
    private ImageView previewImage;
    private TextView titleView;
    protected Handler mainHandler;
    private CustomTextView downloadProgressText;
    private ProgressBar progressBar = null;
    /**
     * loadedBitmap is the coloured image and blackAndWhiteBitmap is the grayscale one shown during
     * download; the Picasso transformations in onResume fill both, and the Target in initUnit also
     * sets loadedBitmap.
     */
    private Bitmap loadedBitmap, blackAndWhiteBitmap;
    private boolean isDownloading;
    private boolean isDownloaded;
    /**
     * True whenever the unit is neither downloaded nor downloading, which includes the first visit
     * before any download has started.
     */
    private boolean hasDownloadError;
    /**
     * Picasso holds targets only by weak reference, so this field keeps the target alive until one
     * of its callbacks runs.
     */
    private Target bitmapTarget;

    public static final int REQUEST_CODE = SpUiActivityBase.allocateRequestCode();

    /**
     * Raised on each startPlayback call; subtitle checks compare it with the value they captured.
     */
    private int requestCounter = 0;
    protected MediaController previewPlayer;
    protected TextView serverSentenceView;
    private ImageView subtitlesBgView;

    /**
     * Pauses the player if one exists; onPause removes any pending post of it from mainHandler.
     */
    private final Runnable stopPlayerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (previewPlayer != null)
            {
                previewPlayer.pause();
            }
        }
    };

    /**
     * Gate for the progress loop: while false, the next run of progressRunnable returns without
     * posting itself again, which ends the loop.
     */
    private boolean isProgressActive = false;
    private int maxProgress = 0;
    /**
     * maxProgress is the highest percentage reported, or 100 once the download is done;
     * currentProgress is the shown value and moves one step toward it on each run.
     */
    private int currentProgress = 0;
    private Thread progressThread;
    /**
     * Created while the activity is constructed, so it is bound to the main looper and every step
     * runs on the screen's thread.
     */
    private Handler progressHandler = new Handler();
    /**
     * Milliseconds between steps: 60 at first, and 300 once the counter has caught up and is
     * waiting.
     */
    private int progressDelay = 60;
    /**
     * Set when the completion branch runs, so that branch runs only once.
     */
    private boolean isFinished = false;
    private String unitName;
    private boolean listenerRemoved = false;
    /**
     * Both record what onPause undid, so onResume restores only that.
     */
    private boolean playerReleased = false;

    // Steps the download percentage and reveals the colored image over the grayscale one
    Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            if (isProgressActive)
            {

                if (currentProgress < maxProgress)
                {

                    // One percent per step, so a report jumping from 0 to 40 is shown over 40
                    // steps, about 2.4 s at 60 ms.
                    currentProgress++;

                    isDownloading = true;

                    previewImage.setImageBitmap(null);

                    downloadProgressText.setText(String.valueOf(currentProgress) + "%");

                    if (loadedBitmap != null)
                    {

                        Drawable previousDrawable = previewImage.getDrawable();

                        // The reveal works on a mutable copy, which keeps loadedBitmap unchanged
                        // for the next step; the copy is recycled once it has been used.
                        Bitmap loadedBitmapCopy = loadedBitmap.copy(loadedBitmap.getConfig(), true);

                        if (previousDrawable != null)
                        {

                            if (previousDrawable instanceof BitmapDrawable)
                            {
                                Bitmap recycledBitmap = ((BitmapDrawable) previousDrawable).getBitmap();
                                if (recycledBitmap != null && !recycledBitmap.isRecycled())
                                {
                                    recycledBitmap.recycle();
                                }
                            }
                        }
                        if (loadedBitmapCopy != null && !loadedBitmapCopy.isRecycled())
                        {
                            // The grayscale bitmap, after revealProgress has been given the copy
                            // and the current percentage, is the one put on screen; it is the same
                            // object on every step.
                            Bitmap bitmapToShow = blackAndWhiteBitmap;
                            BitmapUtils.revealProgress(loadedBitmapCopy, bitmapToShow, currentProgress);

                            previewImage.setImageBitmap(bitmapToShow);
                            loadedBitmapCopy.recycle();
                        }
                    }
                }
                else
                {
                    // The download is done but its reports stopped below 100, so the target is
                    // raised and the counter runs on to 100.
                    if (maxProgress < 100 && isDownloaded)
                    {

                        maxProgress = 100;
                    }

                    else if (!isDownloaded || isFinished || currentProgress != 100)
                    {

                        // The counter has caught up but the download is not complete, so it polls
                        // more slowly. The delay is never set back to 60, so every later step also
                        // takes 300 ms: for example, 60 remaining steps after the download
                        // completes take about 18 s.
                        progressDelay = 300;
                    }

                    else
                    {

                        // Reached only when the download is done and the counter shows exactly
                        // 100.
                        isFinished = true;

                        // startListening clears isProgressActive, so no later run can restart the
                        // loop.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadUnit();
                                startListening();
                            }
                        });

                        if (progressThread != null)
                        {
                            try
                            {
                                progressThread.join();
                                progressThread.interrupt();
                            }
                            catch (InterruptedException ie)
                            {
                                Logger.error("SP_ST SpSpeakUiActivity",
                                        "Thread for download progress failed to stop");
                            }
                            catch (Exception e)
                            {
                                Logger.error("SP_ST SpSpeakUiActivity",
                                        "Thread for download progress failed to stop");
                            }
                        }

                        // Drops any queued step and returns without posting again, which ends the
                        // loop.
                        progressHandler.removeCallbacks(progressRunnable);

                        return;
                    }
                }
                // The loop keeps going by posting itself after the current delay.
                progressHandler.postDelayed(progressRunnable, progressDelay);
            }
        }
    };

    /**
     * Must run before initUnit, because initUnit can call startListening, which uses these views.
     */
    private void bindViews()
    {
        videoView = (VideoView) findViewById(R.id.video_view);
        downloadProgressText = (CustomTextView) findViewById(R.id.unit_download_progress_text);
        titleView = (TextView) findViewById(R.id.title);
        subtitlesBgView = (ImageView) findViewById(R.id.speak_app_subtitles_bg);

        serverSentenceView = (TextView) findViewById(R.id.server_sentence);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        previewImage = (ImageView) findViewById(R.id.video_preview);
    }

    /**
     * Switches the layout from the download preview to playback, builds the player, sets its
     * preview image, starts playback and records analytics for Next.
     */
    private void startListening()
    {
        isProgressActive = false;
        Logger.info("SP_ST SpSpeakUiActivity", "Listen started with unit ID: " + getUnit().unit.id);

        previewImage.setVisibility(View.GONE);
        downloadProgressText.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        subtitlesBgView.setVisibility(View.VISIBLE);
        serverSentenceView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        serverSentenceView.setText("");
        // Resets the bar to empty; startPlayback later passes it to SubtitleUpdater along with the
        // media duration.
        progressBar.setMax(1);
        progressBar.setProgress(0);

        // The player is created before the snapshot lookup because that code sets the player's
        // preview image.
        previewPlayer = createPreviewPlayer();

        // Show the unit snapshot as the preview image
        Uri uri = null;
        String filePath = getUnit().unit.metadataPath;
        if (filePath != null)
        {
            // For example, with unit id 42, "a/Metadata/m.json" becomes "a/42/m.json" and then
            // "a/42/snapshot.jpg"; replace changes every occurrence of "Metadata".
            if (filePath.contains("Metadata"))
            {
                filePath = filePath.replace("Metadata", String.valueOf(getUnit().unit.id));
                String picturePath;
                int index = filePath.lastIndexOf("/");
                // The path needs a slash after its first character; otherwise no preview image is
                // set.
                if (index > 0)
                {
                    picturePath = filePath.substring(0, index) + "/snapshot.jpg";

                    File picture = new File(picturePath);
                    if (picture.exists())
                    {
                        uri = Uri.fromFile(picture);
                        previewPlayer.setPreviewImage(uri);
                    }
                }
            }
            else
            {
                // A path without "Metadata" is used as the preview image itself, without an
                // existence check.
                uri = Uri.fromFile(new File(getUnit().unit.metadataPath));
                previewPlayer.setPreviewImage(uri);
            }
        }

        // An exact, case-sensitive string match; INVISIBLE hides Next but keeps its space in the
        // layout.
        if (getUnit().unit.type.equals("Pronounciation"))
        {
            findViewById(R.id.next).setVisibility(View.INVISIBLE);
        }

        // Starts playback only if the player is not already playing.
        if (!isPlayerReady())
        {

            startPlayback();
        }

        // A new listener is added on each call; it records the Next analytics event with unitName
        // when the flow enters the "next" stage.
        FlowEngine.getInstance().addListener(new FlowListener()
        {
            @Override
            public void onStageEntered(String flowName, String stageName)
            {
                if (stageName != null && stageName.equals("next"))
                {
                    TrainerApplication.getTrackingClient().trackEvent(
                            AnalyticsEvent.NavigationClickNextFromListen, unitName, null);
                }
            }

            @Override
            public void onFlowStarted(String flowName, String stageName, String originalCommand)
            {
            }
        });
    }

    @Override
    protected String getScreenName()
    {
        return "Unit Preview";
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.unit_preview_material_layout;
    }

    @Override
    protected String getLogTag()
    {
        return "SP_ST SpSpeakUiActivity";
    }

    @Override
    protected int getRequestCode()
    {
        return REQUEST_CODE;
    }

    /**
     * The cast throws if the item from getUnit() is not an AudioLessonItem. The parsed media is
     * kept in unitPreview for startPlayback. Video-only media gets a VideoPlayer and anything else
     * an AudioPlayer, both drawing on videoView.
     */
    protected MediaController createPreviewPlayer()
    {
        UnitProgress.AudioLessonItem audioItem = (UnitProgress.AudioLessonItem) getUnit();

        unitPreview = audioItem.getMedia();

        MediaController player =
                unitPreview.media.videoOnly ? new VideoPlayer(videoView) : new AudioPlayer(videoView);

        Sentence[] sentences = unitPreview.subtitles;

        // With no subtitles, the sentence view is hidden.
        if (sentences.length == 0)
        {
            serverSentenceView.setVisibility(View.INVISIBLE);
        }

        return player;
    }

    /**
     * The player runs this when playback completes. It hides the sentence, then after 1000 ms
     * starts the next flow stage the same way Next does and closes this screen.
     */
    protected Runnable createFinishRunnable()
    {

        return new Runnable()
        {

            @Override
            public void run()
            {
                if (serverSentenceView != null)
                {
                    serverSentenceView.setVisibility(View.INVISIBLE);
                    serverSentenceView.invalidate();
                }

                mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FlowEngine.FlowLauncher launcher = FlowEngine.getInstance().newLauncher();
                        launcher.storeString("com.velbetec.speechtrainer.sp.KEY_TITLE",
                                getString(R.string.icon_listen));
                        launcher.startForResult(SpUnitPreviewMaterialUiActivity.this, 1);
                        finish();
                    }
                }, 1000);
            }

        };
    }

    /**
     * Reads the unit and category ids from the intent (-1 when absent), looks both up, and derives
     * the download flags. It then either loads the image and starts the download, or goes straight
     * to playback.
     */
    protected void initUnit()
    {
        long unitId = getIntent().getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1);
        long categoryId =
                getIntent().getLongExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", -1);

        unit = UnitManager.getInstance().getUnit(unitId);
        progressUnitId = unit.id;
        category = UnitManager.getInstance().getCategory(categoryId);

        isDownloaded = unit.isDownloaded();
        isDownloading = DownloaderService.isDownloading(unit.id);
        hasDownloadError = !isDownloaded && !isDownloading;

        mainHandler = new Handler();

        // Next stores the listen title, starts the next flow stage with request code 1, and
        // finishes this screen.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FlowEngine.FlowLauncher launcher = FlowEngine.getInstance().newLauncher();
                launcher.storeString("com.velbetec.speechtrainer.sp.KEY_TITLE",
                        getString(R.string.icon_listen));
                launcher.startForResult(SpUnitPreviewMaterialUiActivity.this, 1);
                finish();
            }
        });

        // The download starts only from the image callbacks, on success or failure, so it begins
        // after the image request settles; loadedBitmap then holds the image or null.
        if (!isDownloaded)
        {
            bitmapTarget = new Target()
            {

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {
                    Logger.debug("SP_ST SpSpeakUiActivity", "onPrepareLoad called");
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    Logger.debug("SP_ST SpSpeakUiActivity", "onBitmapLoaded called, Calling download unit");
                    loadedBitmap = bitmap;
                    UnitManager.getInstance().download(unit.id,
                            category.getId().longValue(), TrainerApplication.getInstance().getDownloadSettings());
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable placeHolderDrawable)
                {
                    Logger.debug("SP_ST SpSpeakUiActivity", "onBitmapFailed called, Calling download unit");
                    loadedBitmap = null;
                    UnitManager.getInstance().download(unit.id,
                            category.getId().longValue(), TrainerApplication.getInstance().getDownloadSettings());
                }
            };
            RequestCreator creator =
                    Picasso.get().load(unit.imageUrl);
            // NO_CACHE skips Picasso's memory cache for both reading and writing this image.
            creator.memoryPolicy(MemoryPolicy.NO_CACHE);
            creator.into(bitmapTarget);
            // The view tag holds a second strong reference to the target.
            previewImage.setTag(bitmapTarget);
        }
        else if (isDownloaded)
        {
            startListening();
        }

    }
    /**
     * True only when a player exists and is playing; the subtitle check in startPlayback also
     * relies on it.
     */
    protected boolean isPlayerReady()
    {
        return previewPlayer != null && previewPlayer.isPlaying();
    }

    /**
     * Plays the parsed media if its local file exists. Each call takes a new request number, so
     * subtitle updates from an earlier call stop once a newer one has begun.
     */
    protected void startPlayback()
    {

        if (unitPreview == null)
        {
            return;
        }
        if (serverSentenceView != null)
        {
            serverSentenceView.setVisibility(View.VISIBLE);
        }
        requestCounter++;
        // For example, the first call captures 1; after onPause and onResume, a second call
        // captures 2, and the first subtitle check then returns false.
        final int count = requestCounter;

        Runnable finishRunnable = createFinishRunnable();

        final MediaPlayer.OnPreparedListener listener = new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                SubtitleUpdater.updateSubtitles(mainHandler, getUnit().unit.id,
                        unitPreview.subtitles, serverSentenceView, progressBar, mp.getDuration(),
                        new SubtitleUpdater.PlaybackCheck()
                        {
                            @Override
                            public boolean isPlaying()
                            {

                                return isPlayerReady() && requestCounter == count;
                            }
                        });
            }
        };

        MediaSource source;
        Uri uri;
        // Video-only media plays the main video with its default and extra variants; otherwise the
        // audio plays with its default audio.
        if (unitPreview.media.videoOnly)
        {
            source = MediaSource.ofVideo(
                    unitPreview.media.video, unitPreview.media.defaultVideo,
                    unitPreview.media.extraVideo);
            uri = unitPreview.media.video;
        }
        else
        {
            source =
                    MediaSource.ofVideoAudio(unitPreview.media.audio, unitPreview.media.defaultAudio);
            uri = unitPreview.media.audio;
        }

        // The media must be a local file; if its path does not exist, launchUnit("catalog") runs
        // instead of playback.
        File file = new File(uri.getPath());

        if (!file.exists())
        {
            launchUnit("catalog");
        }
        else
        {
            // When the player is prepared, the listener starts the subtitles with the media's
            // duration.
            previewPlayer.play(source, finishRunnable, null, new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    listener.onPrepared(mp);
                }
            });
        }
    }

    /**
     * Only updates the flags; the progress loop sees isDownloaded on its next step and runs on to
     * completion.
     */
    @Override
    public void onDownloadFinished(long unitId)
    {
        if (unit == null || unitId != unit.id)
        {
            return;
        }
        isDownloaded = true;
        isDownloading = false;
        hasDownloadError = false;
    }

    @Override
    public void onDownloadProgress(long unitId, int progress)
    {
        if (unit == null || unitId != unit.id)
        {
            return;
        }
        // The target only rises, so a late lower report is ignored: reports of 30 and then 25
        // leave it at 30.
        if (maxProgress < progress)
        {
            maxProgress = progress;
        }

        // The report comes from the download thread: the loop runs on the screen's thread, where
        // progressRunnable keeps itself going by posting to progressHandler; a new report restarts it.
        if (progressThread == null)
        {
            progressThread = new Thread(progressRunnable);
        }
        if (!progressThread.isAlive())
        {
            // Removing the queued step before posting keeps one chain of steps; without it, each
            // report would add a chain and the counter would advance faster.
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.post(progressRunnable);
        }

    }

    /**
     * Marks the download as failed and shows an error dialog whose button leaves this flow stage.
     */
    @Override
    public void onDownloadFailed(long unitId, Exception error)
    {
        if (unit == null || unitId != unit.id)
        {
            return;
        }
        // The failure comes from the download thread; the dialog is shown on the screen's thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onDownloadFailed(unitId, error);
                }
            });
            return;
        }
        isDownloaded = false;
        isDownloading = false;
        hasDownloadError = true;
        AlertDialogBuilder dialogBuilder = AlertDialogBuilder.create(this);

        dialogBuilder.setOnButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button returns to the previous flow stage, using the activity taken from the
                // view's context.
                FlowEngine.getInstance().goBack((Activity) view.getContext());
            }
        });


        dialogBuilder.setTitle(R.string.unit_download_error_message);

        try
        {
            dialogBuilder.show();
        }
        catch (Exception e)
        {
            // If the dialog cannot be shown, the screen still goes back in the flow.
            FlowEngine.getInstance().goBack(this);
        }
    }

    /**
     * Registers for download events only when the device is connected; otherwise it shows the
     * connection error but still sets up the views and the unit. unitName is read after initUnit
     * because initUnit sets unit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (ConnectionUtils.isConnected(getApplicationContext()))
        {
            DownloaderService.addListener(this);
        }
        else
        {
            ConnectionUtils.showConnectionError(this);
        }
        bindViews();
        initUnit();
        unitName = unit.name;
    }

    @Override
    protected void onPause()
    {

        super.onPause();
        // Stops the progress loop at its next run.
        isProgressActive = false;

        // Unregisters only while the downloader service exists, and records this so onResume
        // registers again.
        if (TrainerApplication.getDownloaderService() != null)
        {
            DownloaderService.removeListener(this);
            listenerRemoved = true;
        }

        mainHandler.removeCallbacks(stopPlayerRunnable);

        if (previewPlayer != null)
        {

            // The player is stopped, released and dropped; the flag makes onResume build a new one
            // and restart playback.
            previewPlayer.stop();
            previewPlayer.release();
            previewPlayer = null;
            playerReleased = true;
        }
    }

    /**
     * Runs after onCreate and after every pause. It restores what onPause undid, then loads the
     * unit image in a form that matches the download state.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (listenerRemoved)
        {
            DownloaderService.addListener(this);
            listenerRemoved = false;
        }
        if (playerReleased)
        {
            playerReleased = false;
            previewPlayer = createPreviewPlayer();
            startPlayback();
        }
        titleView.setText(unit.name);
        // Clears the old image before the new load.
        previewImage.setImageBitmap(null);
        RequestCreator creator;
        // Also taken on a first visit to a unit that is not downloaded; the loop is enabled and
        // the image is shown in grayscale.
        if (hasDownloadError)
        {
            isProgressActive = true;
            creator =
                    Picasso.get().load(unit.imageUrl);
            creator.transform(new Transformation()
            {
                @Override
                public Bitmap transform(Bitmap source)
                {
                    // Picasso runs this off the main thread. It keeps a coloured copy and returns
                    // the grayscale bitmap, and it recycles the source when a different bitmap is
                    // returned, as Picasso requires.
                    loadedBitmap = source.copy(source.getConfig(), true);
                    blackAndWhiteBitmap = BitmapUtils.toBlackAndWhite(source);

                    if (blackAndWhiteBitmap != source)
                    {
                        source.recycle();
                    }

                    return blackAndWhiteBitmap;
                }

                @Override
                public String key()
                {
                    // Picasso uses this key as part of the image's cache key.
                    return "BlackAndWhite";
                }
            });
            creator.placeholder(R.drawable.unit_missing_image);
            creator.memoryPolicy(MemoryPolicy.NO_CACHE);
        }

        else if (isDownloaded)
        {
            // A downloaded unit shows its coloured image without a transformation.
            creator =
                    Picasso.get().load(unit.imageUrl);
            creator.placeholder(R.drawable.unit_missing_image);
            creator.memoryPolicy(MemoryPolicy.NO_CACHE);
        }
        else if (isDownloading)
        {
            isProgressActive = true;
            // Resumes the counter from the downloader service's current percentage for this unit.
            currentProgress = DownloaderService.getDownloadProgress(progressUnitId);

            creator =
                    Picasso.get().load(unit.imageUrl);
            creator.transform(new Transformation()
            {
                @Override
                public Bitmap transform(Bitmap source)
                {
                    loadedBitmap = source.copy(source.getConfig(), true);
                    blackAndWhiteBitmap = BitmapUtils.toBlackAndWhite(source);

                    if (blackAndWhiteBitmap != source)
                    {
                        source.recycle();
                    }

                    return blackAndWhiteBitmap;
                }

                @Override
                public String key()
                {
                    return "BlackAndWhite";
                }
            });

            creator.placeholder(R.drawable.unit_missing_image);
            creator.memoryPolicy(MemoryPolicy.NO_CACHE);
        }
        else
        {
            return;
        }

        // Starts the load into the preview view for whichever branch was chosen.
        creator.into(previewImage);
    }
}
