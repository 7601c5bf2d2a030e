/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The emulated phone has no speaker: a sound keeps its tone data and whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * The loop count is ignored, and playing stays true until stop or release. The Nokia class
	 * plays the tone loop times and then finishes.
	 */
	public void play(int loop) {
		playing = data != null;
	}

	public void stop() {
		playing = false;
	}

	public void release() {
		stop();
		data = null;
	}
}
