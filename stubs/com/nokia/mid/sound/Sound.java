/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, written over MMAPI's Player so
 * the code that uses it builds and runs where the Nokia library is not available. Only the
 * members that the code calls are here. Sound types are the Nokia ones: 5 is WAV data, any other
 * type is taken as a tone sequence.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

	private Player player;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	// Data that MMAPI cannot play is refused with IllegalArgumentException, as the Nokia class does.
	public void init(byte[] data, int type) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data),
					type == 5 ? "audio/x-wav" : "audio/x-tone-seq");
			player.realize();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	// Nokia gains run from 0 to 255, MMAPI levels from 0 to 100.
	public void setGain(int gain) {
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(gain * 100 / 255);
		}
	}

	// A loop count of 0 plays forever.
	public void play(int loops) {
		try {
			player.stop();
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
		} catch (MediaException e) {
		}
	}

	// 0 while playing, 1 when stopped (Nokia's SOUND_PLAYING and SOUND_STOPPED).
	public int getState() {
		return player.getState() == Player.STARTED ? 0 : 1;
	}

	public void stop() {
		try {
			player.stop();
		} catch (MediaException e) {
		}
	}
}
