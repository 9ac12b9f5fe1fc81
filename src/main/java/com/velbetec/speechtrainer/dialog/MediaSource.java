/*
 * Holds the media URIs for one step in one of two forms: video with default and extra clips, or
 * audio with a default audio that also serves as the image. Every URI passes through the data
 * store's resolve.
 */
package com.velbetec.speechtrainer.dialog;

import android.net.Uri;
import android.text.TextUtils;

import com.velbetec.speechtrainer.TrainerApplication;

import java.io.File;

public class MediaSource   {

	public final Uri video;
	public final Uri extraVideo;
	public final Uri audio;
	public final Uri defaultVideo;
	public final Uri defaultAudio;
	public final boolean videoOnly;
	/** The still shown while the audio plays (the audio form's default). */
	public final Uri image;
	
	private MediaSource(Uri video, Uri defaultVideo, Uri extraVideo, Uri audio, Uri defaultAudio) {
		// Missing values fall back in a chain: defaultVideo uses the resolved defaultAudio, and
		// extraVideo uses the resolved defaultVideo. videoOnly is true when no audio is given.
		videoOnly = audio == null;		
		this.video = TrainerApplication.getDataStore().resolve(video);
		this.audio = 	TrainerApplication.getDataStore().resolve(audio);
		this.defaultAudio = TrainerApplication.getDataStore().resolve(defaultAudio);
		this.defaultVideo = TrainerApplication.getDataStore().resolve(defaultVideo!=null ? defaultVideo : this.defaultAudio);
		this.extraVideo = TrainerApplication.getDataStore().resolve(extraVideo!=null ? extraVideo :  this.defaultVideo);		
		this.image = this.defaultAudio;
	}

	/**
	 * An empty or null name gives null; otherwise the result is a file URI inside dir.
	 */
	private static Uri fileUri(String dir, String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		Uri result =  Uri.fromFile(new File(dir, name));		 
		return result; 
	}
	
	
	public static MediaSource ofVideoAudio(Uri audio, Uri defaultAudio) {
		return new MediaSource(null, null, null, audio,defaultAudio);
	}

	public static MediaSource ofThree(Uri video, Uri defaultVideo, Uri extraVideo) {
		return new MediaSource(video, defaultVideo, extraVideo,null, null);		
	}

	public static MediaSource ofVideo(Uri video, Uri defaultVideo, Uri extraVideo) {
		return ofThree(video, defaultVideo, extraVideo);
	}

	/**
	 * A non-empty audio path selects the audio form and the video paths are ignored; otherwise the
	 * three video paths are used.
	 */
	public static MediaSource fromPaths(String repository, String video, String defaultVideo, String extraVideo, String defaultAudio, String audio) {
		if (TextUtils.isEmpty(audio)) {
			return ofThree(fileUri(repository, video), fileUri(repository, defaultVideo), fileUri(repository, extraVideo));
		}
		return ofVideoAudio(fileUri(repository, audio), fileUri(repository, defaultAudio));
	}
	
	public String toString() {
		return String.format("Media: Video '%s', Audio '%s'", video, audio);
	}
}
