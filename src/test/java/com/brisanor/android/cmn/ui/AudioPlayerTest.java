package com.brisanor.android.cmn.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.brisanor.android.cmn.SamplePublication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
	/** The sound zone's cycle: prepare and play on prepared, stop and rewind, then prepare again to replay. */
	@Test
	public void playsStopsAndPlaysAgainAsTheSoundZoneDrivesIt() throws Exception
	{
		String src = SamplePublication.path() + "media/chime.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(1500, 0));
		AudioPlayer player = new AudioPlayer();
		player.setOnPreparedListener(MediaPlayer::start);
		player.setDataSource(src);
		player.setLooping(false);

		player.prepareAsync();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());

		player.seekTo(0);
		player.stop();
		assertFalse(player.isPlaying());

		player.prepareAsync();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
		player.release();
	}
}
