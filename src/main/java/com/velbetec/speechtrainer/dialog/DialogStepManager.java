/*
 * Runs one dialog step: it plays the device-side media, connects to the recognition server, and
 * feeds captured audio through a splitter into an encoder for RTP and into a raw file on disk.
 * Capture and the user's options start only after both onCompleted and onRtpReady have come in, in
 * either order. getUnit drives everything on the calling thread through resetState,
 * startRecognition and runRecognitionFlow, and finishRecording either keeps the result or loops
 * back to resetState for another attempt. The readiness flags are guarded by lock, and runOnUi
 * blocks on uiLock until onUiDone is called.
 */
package com.velbetec.speechtrainer.dialog;

import com.velbetec.speechtrainer.audio.RtpSender;
import com.velbetec.speechtrainer.rtp.RtpServerConnection;
import com.velbetec.speechtrainer.network.ConnectionManager;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;

import sdk.common.util.Logger;

import java.io.File;
import java.io.IOException;

public class DialogStepManager implements ExerciseSession {	
	/**
	 * User-side options loaded by getUnit; an option's position here is the index sent with its
	 * text and returned by the server.
	 */
	protected com.velbetec.speechtrainer.unit.DialogNodeUserSide[] steps;
	protected boolean skipped = false;
	private boolean mCanceled = false;
	
	private boolean mVideoEnded;
	private boolean mRtpSenderReady;
	private boolean mUserOptionsShowed;
	
	/**
	 * Guards the readiness flags; waitForReady waits on it, and onCompleted, onCancelled and
	 * prepare wake it.
	 */
	private final Object lock = new Object();
	private com.velbetec.speechtrainer.audio.AudioSplitter mSplitter;
	private com.velbetec.speechtrainer.audio.AudioEncoder mAudioEncoder;
	private RtpSender mRtpSender;
	private com.velbetec.speechtrainer.audio.RawAudioDiskWriter mRawAudioDiskWriter;
	
	protected com.velbetec.speechtrainer.unit.ScoredSentence result = null;
	
	protected com.velbetec.speechtrainer.audio.AudioLevelMeter mAudioInput;
	protected final int viewHeight;	
	protected final int viewWidth;
	protected final com.velbetec.speechtrainer.unit.DialogNodeDeviceSide unitDef;
	private File mRecordedFile;
	protected final ExerciseController callback;
	/**
	 * Holds the session's unit id, which is passed as the first argument of each getString lookup.
	 */
	protected final long startTime;
	protected final String workFolder;

	public DialogStepManager(com.velbetec.speechtrainer.unit.UnitProgress session, ExerciseController mHandler,
                             com.velbetec.speechtrainer.audio.AudioLevelMeter mAudioInput, com.velbetec.speechtrainer.unit.DialogNodeDeviceSide unit, String workFolder, int viewWidth,
                             int viewHeight) {
		super();
		this.mAudioInput = mAudioInput;
		this.callback = mHandler;
		startTime = session.unit.id;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.unitDef = unit;
		this.workFolder = workFolder; 
		this.mAudioInput.pause();			
	}
	
	/**
	 * Stops the pipeline, then branches. A cancel clears the result and ends. force aborts the
	 * connection, reports to the controller and retries through resetState. A target file gets the
	 * recording renamed to it and ends the step, logging if the rename fails. A skip without a
	 * target ends. Anything else retries.
	 */
	private void finishRecording(final File recording, final File targetFile, boolean force) {
		stopWorkers();
		
		if (mCanceled) {
			Logger.info("SP_ST DialogStepManager", "User canceled");
			result = null;
			return;
		} else if (force) {
			
			ConnectionManager.getInstance().abort();
			runOnUi(new Runnable() {				
				@Override
				public void run() {					
					callback.cancelCallback(DialogStepManager.this);		
				}
			});			
		} else {
			if (targetFile != null) {
				if (recording.renameTo(targetFile)) {
					Logger.debug("SP_ST DialogStepManager", "Renamed recording to: " + targetFile);
				} else {
					Logger.error("SP_ST DialogStepManager", "Failed renameing '" + recording + "' to '" + targetFile + "'!");
				}
				return;								
			} 
			if (skipped) {
				return;
			}			
		}
		resetState();
	}
	
	
	private void showUserSentencesIfReady() {
		Logger.debug("SP_ST DialogStepManager", "showUserSentencesIfAllIsReady");
		// Runs on its own thread so the callback that triggered it does not block on lock or on
		// runOnUi's wait.
		new Thread() {
			
			@Override
			public void run() {
				Logger.debug("SP_ST DialogStepManager", "showUserSentencesIfAllIsReady run");
				synchronized (lock) {
					Logger.debug("SP_ST DialogStepManager", "showUserSentencesIfAllIsReady passed lock" +
							" mVideoEnded " + mVideoEnded + 
							" mRtpSenderReady " + mRtpSenderReady +
							" mUserOptionsShowed " + mUserOptionsShowed +
							" mCanceled " + mCanceled
							);
					// mUserOptionsShowed makes the second caller a no-op, so capture and the
					// options start once per attempt.
					if (mVideoEnded && mRtpSenderReady && !mUserOptionsShowed && !mCanceled) {
						mUserOptionsShowed = true;
						Logger.debug("SP_ST DialogStepManager", "Starting audio capture, encoding and sending via RTP");
						mAudioInput.resume();
						if (mSplitter != null) {
							mSplitter.start();
						}
						if (mAudioEncoder != null) {
							mAudioEncoder.start();
						}
						if (mRawAudioDiskWriter != null) {
							mRawAudioDiskWriter.start();
						}
						if (mRtpSender != null) {
							mRtpSender.start();
						}
						Logger.debug("SP_ST DialogStepManager", "Showing user sentences");
						runOnUi(new Runnable() {														
							@Override
							public void run() {					
								callback.runAll(steps, DialogStepManager.this);						
							}
						});
						callback.stop();
					}
				}
				
			}
		}.start();
	}
	
	/**
	 * Clears the per-attempt flags, including mVideoAboutToEnd, so waitForReady blocks again. An
	 * inactive controller ends the step muted with the current result; an active one starts a new
	 * attempt.
	 */
	private void resetState() {
		mVideoEnded = false;
		mRtpSenderReady = false;
		mUserOptionsShowed = false;
		skipped = false;
		mVideoAboutToEnd = false;
		
		if (!callback.isActive()) {
			callback.setMuted(true);
		} else {
			startRecognition();
		}
	}
	
	private void startRecognition() {
		final MediaSource media = unitDef.media;
		Object obj;
		// With user options, the media plays with this object as both listeners and recognition
		// runs on this thread. Without them the device had the last line, so the thread only waits
		// for playback to finish and result stays unchanged.
		if (!(unitDef.userOptions==null || unitDef.userOptions.length==0)) {
			obj = new Runnable() {					
				@Override
				public void run() {					
					callback.startUnit(media, unitDef.sentences, viewHeight * 2, viewWidth * 2, DialogStepManager.this, DialogStepManager.this);
				}
			};
			runOnUi((Runnable)obj);
			
			runRecognitionFlow();
		} else {
			obj = new Object();
			Logger.debug("SP_ST DialogStepManager", "No user side sentences. Device side was the last.");
			// obj's monitor is held until wait, so onCompleted cannot notify before the wait; only
			// onCompleted wakes it, because onCancelled here does nothing.
			synchronized (obj) {
				final Object lock = obj;
				runOnUi(new Runnable() {
					@Override
					public void run() {
						callback.startUnit(media, unitDef.sentences, viewHeight * 2, viewWidth * 2, new StepListener() {
							@Override
							public void onCompleted() {
								synchronized (lock) {
									lock.notifyAll();
								}
							}
							
							@Override
							public void onCancelled() {
								
							}
						}, DialogStepManager.this );
					}
				});
				try {
					obj.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}
		
	}

	private void runRecognitionFlow() {
		stopWorkers();
		File tmp = new File(workFolder, "me_speaks.tmp");
		mRecordedFile = null;
		boolean hasErrors = false;
		try {
			// Registers this object for connection events such as onRtpReady. The mCanceled or
			// skipped checks after each blocking call let prepare or skip end the attempt early,
			// still passing through finally.
			ConnectionManager.getInstance().connect(DialogStepManager.this);
			if (mCanceled || skipped) {
				return;
			}

			mSplitter = new com.velbetec.speechtrainer.audio.AudioSplitter(mAudioInput);
			try {
				mAudioEncoder = new com.velbetec.speechtrainer.audio.AudioEncoder(mSplitter.getEncoderOutput());
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				Logger.error("SP_ST DialogStepManager", "Failed to create audio encoder. Error:" + e.getMessage());
				// Leaves through finally as canceled, so no other attempt starts.
				ConnectionManager.getInstance().abort();
				mCanceled = true;
				return;
			}

			mRawAudioDiskWriter = new com.velbetec.speechtrainer.audio.RawAudioDiskWriter(mSplitter.getDiskOutput(), tmp);

			waitForReady();
			if (mCanceled  || skipped) {
				return;
			}

			com.velbetec.speechtrainer.recognition.RecognitionItem[] params = createRecognizeResources(steps);

			com.velbetec.speechtrainer.recognition.RecognitionItem result = ConnectionManager.getInstance().recognize(params);
			if (mCanceled || skipped) {
				return;
			}
			callback.release();
			stopWorkers();
			if (skipped) {
				return;
			}
			if (result != null) {
				if (result instanceof com.velbetec.speechtrainer.recognition.RecognitionResult) {
					final com.velbetec.speechtrainer.recognition.RecognitionResult res = (com.velbetec.speechtrainer.recognition.RecognitionResult) result;
					Logger.debug("SP_ST DialogStepManager", "Got recognize response index: "+ res.getIndex() + " and score Score: " + res.getScore());
					onRecognized(res);

					// If the controller reports it is finished, the scored sentence is replaced by
					// one for the same option with score 0 and the last flag true.
					if (callback.isFinished()) {
						this.result = new com.velbetec.speechtrainer.unit.ScoredSentence(unitDef, steps[result.getIndex()], 0, null, true);
					}

					// Naming the recording after the result makes finishRecording rename the file
					// instead of retrying.
					mRecordedFile = new File(workFolder, this.result.getFileName());
				} else {
					// Any other response is treated as a DialogInput: the controller shows it, and
					// its outcome plus applyResult can skip or cancel the step. With neither,
					// mRecordedFile stays null and finishRecording starts another attempt.
					final com.velbetec.speechtrainer.recognition.DialogInput request = (com.velbetec.speechtrainer.recognition.DialogInput) result;
					
					runOnUi(new Runnable() {
					
					
						// Show the options to the user.
						@Override
						public void run() {
							callback.runWithCallback(DialogStepManager.this);
						}

					});
					

					Logger.debug("SP_ST DialogStepManager", "step2_startRecognizeResources: showNotRecognizedOptions completed");

					final ExerciseController.Outcome display = callback.getOutcome();						
					if (display == ExerciseController.Outcome.SKIPPED) {
						skipped = true;
					}

					applyResult(request);						
					
					if (skipped) {
						// A skip records the first option with score 0 and the last flag true.
						this.result = new com.velbetec.speechtrainer.unit.ScoredSentence(unitDef, steps[0], 0, null, true);
						mRecordedFile = new File(workFolder, this.result.getFileName());
					}
				}
			} else {
				// No match sets hasErrors, which finishRecording handles as force: it reports a
				// cancel and retries.
				Logger.info("SP_ST DialogStepManager", "No recognized option!");
				// Not recognized
				hasErrors = true;
			}
		} catch (IOException e) {
			Logger.exception("SP_ST DialogStepManager", e);
			hasErrors = true;
		} finally {
			callback.release();
			finishRecording(tmp, mRecordedFile, hasErrors);
		}
	}	
	
	private void stopWorkers() {
		Logger.debug("SP_ST DialogStepManager", "Stopping workers....");
		Logger.debug("SP_ST DialogStepManager", "Stopping workers.... (pausing input)");
		// Input is paused first so no more samples reach the workers. References are cleared at
		// once so the next attempt builds fresh ones, and the old workers are stopped on a
		// separate thread in the order splitter, encoder, sender, disk writer.
		mAudioInput.pause();
		
		final com.velbetec.speechtrainer.audio.AudioSplitter splitterToStop = mSplitter;
		mSplitter = null;
		
		final com.velbetec.speechtrainer.audio.AudioEncoder encoderToStop = mAudioEncoder;
		mAudioEncoder = null;

		final RtpSender senderToStop = mRtpSender;
		mRtpSender = null;
		
		final com.velbetec.speechtrainer.audio.RawAudioDiskWriter diskWriterToStop = mRawAudioDiskWriter;
		mRawAudioDiskWriter = null;
		
		new Thread() {
			@Override
			public void run() {
				if (splitterToStop != null) {
					Logger.debug("SP_ST DialogStepManager", "Stopping workers.... (splitter)");
					splitterToStop.stop();
					}
				
				if (encoderToStop != null) {
					Logger.debug("SP_ST DialogStepManager", "Stopping workers.... (encoder)");
					encoderToStop.stop();
					}
				
				if (senderToStop != null) {
					Logger.debug("SP_ST DialogStepManager", "Stopping workers.... (sender)");
					senderToStop.stop();
				}

				if (diskWriterToStop != null) {
					Logger.debug("SP_ST DialogStepManager", "Stopping workers.... (disk)");
					diskWriterToStop.stop();
				}
				Logger.debug("SP_ST DialogStepManager", "Workers stopped");				
			}
		}.start();
	}
	
	
	/**
	 * Recurses after every wake-up to re-check, so a notify for another reason waits again; an
	 * interrupt returns without the condition being met.
	 */
	private void waitForReady() {
		synchronized (lock) {
			if (mVideoAboutToEnd || mCanceled) {
				return;
			}
			try {
				synchronized (lock) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}			
			waitForReady();
		}	
		
	}
	
	/**
	 * Called by the flow manager's worker and blocks until every attempt has finished. It returns
	 * null when canceled or when the node has no user options. Recording is shown as on only for
	 * the duration of the call.
	 */
	@Override
	public com.velbetec.speechtrainer.unit.ScoredSentence getUnit() {
		try {
			steps = loadSteps(unitDef);
			callback.post(new Runnable() {			
				@Override
				public void run() {
					callback.setRecording(true);				
				}
			});

			mCanceled = false;

			resetState();

			return result;
		} finally {
			callback.release();
			callback.post(new Runnable() {			
				@Override
				public void run() {
					callback.setRecording(false);					
				}
			});

		}
	}
	
	/**
	 * Maps the controller's decision onto the flags: CANCELLED and SKIPPED each set one, any other
	 * value clears both, and null leaves them.
	 */
	protected void applyResult(com.velbetec.speechtrainer.recognition.DialogInput rq) {
		com.velbetec.speechtrainer.dialog.ExerciseController.Outcome decision = callback.resolve(rq);
		if (decision != null) {
			switch (decision) {
				case CANCELLED : mCanceled = true; break;
				case SKIPPED : skipped = true; break;
				default : { mCanceled =  skipped = false; }
			}
		}
	}
	
	/**
	 * Shows the matched index and then the score, each blocking until onUiDone. It then scores the
	 * option at that index with the server's details and the last flag false; the index must lie
	 * within steps.
	 */
	protected void onRecognized(final com.velbetec.speechtrainer.recognition.RecognitionResult rq) {
		callback.setExercise(rq);
		runOnUi(new Runnable() {			
			@Override
			public void run() {
				callback.runAfter(rq.getIndex(), DialogStepManager.this);
			}
		});
		
		runOnUi(new Runnable() {			
			@Override
			public void run() {
				callback.runEvery(rq.getScore(), DialogStepManager.this);
			}
		});
		
		DialogNodeUserSide sentenceDef = steps[rq.getIndex()];
		result = new com.velbetec.speechtrainer.unit.ScoredSentence(unitDef, sentenceDef, rq.getScore(), rq.getDetails(), false);			
	}	

	@Override
	public void onRtpReady(RtpServerConnection mRTPServerConnection) {

		Logger.debug("SP_ST DialogStepManager", "Mrcp server requested audio to be transmitted");
		mRtpSender = new RtpSender(mAudioEncoder, mRTPServerConnection);
		Logger.debug("SP_ST DialogStepManager", "RTP is ready");

		synchronized (lock) {
			mRtpSenderReady = true;
		}
		showUserSentencesIfReady();

	}
	
	/**
	 * Playback end satisfies waitForReady and, once RTP is ready, the gate that starts capture.
	 */
	@Override
	public void onCompleted() {
		Logger.debug("SP_ST DialogStepManager", "Video has ended");
		synchronized (lock) {
			mVideoEnded = true;
			mVideoAboutToEnd = true;
			lock.notifyAll();
		}
		
		showUserSentencesIfReady();
	}

	// Runs the operation and blocks until onUiDone() is called.
	protected void runOnUi(Runnable runnable) {
		Logger.debug("SP_ST DialogStepManager", "Waiting for UI to complete operation....");
		// The runnable runs on the calling thread with uiLock held, so an onUiDone from another
		// thread waits until wait releases the monitor and is not lost.
		synchronized (uiLock) {
			runnable.run();
			try {
				uiLock.wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		Logger.debug("SP_ST DialogStepManager", "UI operation complete.");
	}
	
	/**
	 * Set by onCompleted and onCancelled; it ends waitForReady without showing the options.
	 */
	private boolean mVideoAboutToEnd;
	
	/**
	 * Only lets waitForReady return; it does not open the gate in showUserSentencesIfReady.
	 */
	@Override
	public void onCancelled() {
		Logger.debug("SP_ST DialogStepManager", "Video about to end");
		synchronized (lock) {
			mVideoAboutToEnd = true;
			lock.notifyAll();
		}
	}
	
	@Override
	public void onAudioReceived() {
		Logger.debug("SP_ST DialogStepManager", "MRCP Server got audio input");
	}
	
	final private Object uiLock = new Object(); 
	
	@Override
	public void onUiDone() {
		synchronized (uiLock) {
			uiLock.notifyAll();
		}
		
	}

	@Override
	public boolean isComplete() {
		return skipped;
	}

	/**
	 * Marks the step canceled, wakes waitForReady, and stops the workers and the connection off
	 * the calling thread. canRetry then reports true, so the flow manager does not accept the
	 * step.
	 */
	@Override
	public void prepare() {
		mCanceled = true;
		synchronized (lock) {
			lock.notifyAll();
		}
		new Thread() {
			@Override
			public void run() {
				stopWorkers();
				ConnectionManager.getInstance().stop();
			}
		}.start();
	}

	/**
	 * Records the first option with score 0 and the last flag true, and names the recording after
	 * it so finishRecording keeps the file. steps must already have been loaded by getUnit.
	 */
	@Override
	public void skip() {
		skipped = true;
		result = new com.velbetec.speechtrainer.unit.ScoredSentence(unitDef, steps[0], 0, null, true);
		mRecordedFile = new File(workFolder, result.getFileName());
		stopWorkers();
		callback.release();
	}

	@Override
	public boolean canRetry() {
		return mCanceled;
	}

	/**
	 * Builds one item per option, so three options give items indexed 0, 1 and 2 with their
	 * localized texts; without a strings manager it returns an empty array.
	 */
	protected com.velbetec.speechtrainer.recognition.RecognitionItem[] createRecognizeResources(
			com.velbetec.speechtrainer.unit.DialogNodeUserSide[] steps) {
				com.velbetec.speechtrainer.recognition.RecognitionItem[] params = new com.velbetec.speechtrainer.recognition.RecognitionItem[steps.length];
				com.velbetec.speechtrainer.localization.UnitStrings manager = com.velbetec.speechtrainer.localization.UnitStrings.getCurrent();
				if (manager==null) {
					Logger.error("SP_ST DialogStepManager", "###### ERROR: StringsManager is null while it's needed. Returning empty subtitles array. Recognition may NOT WORK CORRECTLY");
					return new com.velbetec.speechtrainer.recognition.RecognitionItem[0];
				}
				for (int  i=0; i< params.length; i++) {

					String mRecognizableText = manager.getString(startTime, steps[i].stringId);
					com.velbetec.speechtrainer.recognition.RecognitionItem param = new com.velbetec.speechtrainer.recognition.RecognitionItem(mRecognizableText, i);

					params[i] = param;
				}		
				return params;
			}

	protected com.velbetec.speechtrainer.unit.DialogNodeUserSide[] loadSteps(com.velbetec.speechtrainer.unit.DialogNodeDeviceSide me) {
		throw null;
	}
}
