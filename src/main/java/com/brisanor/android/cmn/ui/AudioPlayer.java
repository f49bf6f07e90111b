package com.brisanor.android.cmn.ui;

import android.media.MediaPlayer;

/**
 * The player behind a sound zone. SoundZoneView and SoundScopeManager drive it only through the
 * MediaPlayer API; SoundScopeManager tells a scope's player apart from other players by this type.
 */
public class AudioPlayer extends MediaPlayer {

	public AudioPlayer() {
		// Adds nothing to MediaPlayer; only the type itself matters.
		super();
	}
}
