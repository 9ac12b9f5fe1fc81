package com.velbetec.speechtrainer.playback;

import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.ScoredSentence;
import com.velbetec.speechtrainer.unit.UnitProgress;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * The dialog being spoken and its results: the unit, the scored sentences in the order they were
 * said, and (statically) the current one and the device node the dialog has reached. The
 * recordings of the sentences lie in the unit's folder.
 */
public class PlaybackHolder {

	public static PlaybackHolder current;
	public static DialogNodeDeviceSide currentNode;

	public final UnitProgress unit;
	private final List<ScoredSentence> sentences = new CopyOnWriteArrayList<>();

	public PlaybackHolder(UnitProgress unit) {
		this.unit = unit;
	}

	public List<ScoredSentence> getSentences() {
		return sentences;
	}

	public String getBasePath() {
		return unit.unit.getBasePath();
	}

	/** Puts the sentence in the place of the one said to the same device node. */
	public synchronized void updateSentence(ScoredSentence sentence) {
		for (int i = 0; i < sentences.size(); i++) {
			if (sentences.get(i).deviceNode == sentence.deviceNode) {
				sentences.set(i, sentence);
			}
		}
	}

	/** The mean score of the sentences, 0 when there are none. */
	public double getAverageGrade() {
		double sum = 0;
		for (ScoredSentence sentence : sentences) {
			sum += sentence.score;
		}
		return sentences.isEmpty() ? 0 : sum / sentences.size();
	}
}
