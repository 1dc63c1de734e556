package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's six tracks, one Player each. A track whose Player cannot be made, as on a machine
 * with no audio device, stays empty and every call on it does nothing, so the game goes on
 * silently. Nothing plays while the canvas has its sound off.
 */
public class SoundPlayer {
	private Player[] players = new Player[6];
	private DatingCanvas canvas;

	public SoundPlayer(DatingCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * midi selects audio/midi over audio/x-wav; a looping track repeats until it is stopped.
	 */
	public void load(String path, boolean midi, boolean loop, int index) {
		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream(path),
					midi ? "audio/midi" : "audio/x-wav");
			player.realize();
			player.prefetch();
			if (loop) {
				player.setLoopCount(-1);
			}
			players[index] = player;
		} catch (Exception e) {
			System.out.println("No sound for " + path + ": " + e);
		}
	}

	/**
	 * fromStart rewinds the track first, as effects and endings always play whole; background
	 * music goes on from where stop left it.
	 */
	public void play(int index, boolean fromStart) {
		if (players[index] == null || canvas.soundOn == DatingCanvas.SOUND_OFF) {
			return;
		}
		try {
			if (fromStart) {
				players[index].setMediaTime(0);
			}
			players[index].start();
		} catch (Exception e) {
			System.out.println("Sound " + index + " did not play: " + e);
		}
	}

	public void stop(int index) {
		try {
			if (players[index] != null) {
				players[index].stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * level is 0..100; the control takes lower values as 0.
	 */
	public void setVolume(int index, int level) {
		if (players[index] != null) {
			VolumeControl control = (VolumeControl) players[index].getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	public void close() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}
	}
}
