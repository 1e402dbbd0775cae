/*
 * Plays one short asset sound through its own SoundPool of up to five streams. From Lollipop on it
 * uses sonification audio attributes; before that it uses the music stream.
 */
package com.dranolio.focuser;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundEffect {

	/**
	 * Records only that setup threw nothing; the pool loads asynchronously, so an early play may
	 * be silent.
	 */
	boolean loaded = true;
	SoundPool pool;
	int soundId;
	
	public SoundEffect(MainActivity activity, String file) {
		
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				pool = new SoundPool.Builder().
						setMaxStreams(5).
						setAudioAttributes(
								new AudioAttributes.Builder().
									  setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).
									  setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
			} else
				pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			
			AssetFileDescriptor descriptor = activity.getAssets().openFd(file);
			soundId = pool.load(descriptor, 1);
			descriptor.close();
			
		} catch (Exception e) {
			loaded = false;
			e.printStackTrace();
		}
	}

	public void play() {
		// Plays at full volume on both channels, with priority 0, no loop and normal rate.
		if(loaded)
			pool.play(soundId, 1f, 1f, 0, 0, 1f);
	}
}
