/*
 * Runs a dialog exercise as a chain of steps on a background thread, starting from
 * PlaybackHolder.currentNode. For each node the worker has the UI thread build a step through
 * createStep and waits for that. It then blocks in the step's getUnit for a scored sentence. An
 * accepted sentence is added to the current playback's sentences, and the shared node moves to the
 * node its chosen option leads to; any other outcome ends the chain. running, currentStep and the
 * shared node are used both by the worker and by callers of cancelFlow and skipStep.
 */
package com.velbetec.speechtrainer.dialog;

import sdk.common.util.Logger;

public class DialogFlowManager {
	
	protected final ExerciseController ui;
	protected final com.velbetec.speechtrainer.unit.UnitProgress session;
	protected com.velbetec.speechtrainer.audio.AudioLevelMeter capture;
	protected final int totalSteps;
	protected int stepIndex = 1;	
	private volatile boolean running = true;
	private ExerciseSession currentStep;
	
	public DialogFlowManager(ExerciseController view, long unitId) {
		super();
		this.ui = view;
		this.session = com.velbetec.speechtrainer.unit.UnitManager.getInstance().getUnitProgress(unitId);
        // Calculate the number of steps in the overall sequence 
		com.velbetec.speechtrainer.unit.DialogNodeDeviceSide current = com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode;
		// Only the first user option is ever followed: A (with options) to B (with options) to C
		// (none) gives 3, and with no current node the count stays 1.
		int count = 1;
		while (current != null) {
			com.velbetec.speechtrainer.unit.DialogNodeUserSide[] next = current.userOptions;
			if (next != null && next.length > 0) {
				current = next[0].nextNode;
				count++;
			} else {
				current = null;
			}
		}
		this.totalSteps = count;		
	}
	
	protected DialogStepManager createStep(int total, int current) {
		throw null;
	}
	
	protected com.velbetec.speechtrainer.unit.DialogNodeDeviceSide nextNode(com.velbetec.speechtrainer.unit.ScoredSentence result) {
		return result.userNode.nextNode;
	}
	
	/**
	 * Stops the loop at its next check, tells the current step to abort its wait, and then pauses
	 * audio capture.
	 */
	public void cancelFlow() {
		running = false;
		Logger.debug("SP_ST SpeakingDialogFlowManager", "**************   Cancel flow requested ********************");
		if (currentStep != null) {
			currentStep.prepare();	
		}
		stopCapture();
	}

	private void stopCapture() {
		if (capture != null) {			
			capture.pause();
		} 
	}

	public void skipStep() {
		if (currentStep != null) {
			currentStep.skip();
		}
	}
	
	public void start() {
		running = true;
		
		capture = com.velbetec.speechtrainer.TrainerApplication.getAudioInput();
		new Thread() {
			
			@Override
			public void run() {
				while (com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode != null && running) {
					Object obj = new Object();
					// The worker holds obj's monitor while posting, so the UI thread's notifyAll
					// can only run once wait has released it, and the wake-up cannot be lost.
					synchronized (obj) {
						final Object lock = obj;
						ui.post(new Runnable() {
						
							@Override
							public void run() {
								currentStep = createStep(totalSteps, stepIndex);
								synchronized (lock) {
									lock.notifyAll();
								}								
							}
						});
						try {
							obj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					final com.velbetec.speechtrainer.unit.ScoredSentence result = currentStep.getUnit();
					
					if (currentStep.isComplete()) {
						Logger.info("SP_ST SpeakingDialogFlowManager", "User pressed Skip!");
					}
					// A step is accepted only when it has a result and no retry flag; the
					// one-second pause comes before the next step is built.
					if (result != null && !currentStep.canRetry()) {
						com.velbetec.speechtrainer.playback.PlaybackHolder.current.getSentences().add(result);
						stepIndex++;
						com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode = nextNode(result);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode != null && running) {
							Logger.info("SP_ST SpeakingDialogFlowManager", "Moving to next session step.");
						} else {
							Logger.info("SP_ST SpeakingDialogFlowManager", "No more steps left in session.");
							ui.setMuted(!running);
						}
					} else {
						// No result at a node with no user options means the device had the last
						// turn, so it counts as a step and ends unmuted; any other failure ends
						// the chain muted.
						if (result == null && com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode != null && (com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode.userOptions==null || com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode.userOptions.length==0)) {
							stepIndex++;
							com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode = null;
							ui.setMuted(false);
						} else {
							com.velbetec.speechtrainer.playback.PlaybackHolder.currentNode = null;
							ui.setMuted(true);
						}
					}
				}
	
				stopCapture();
			
				
			}		
		}.start();
			
	}


}
