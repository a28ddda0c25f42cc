/*
 * Plays MIDI music through a single MMAPI Player kept in a singleton, along with its volume
 * control and the id of the loaded track. getInstance must be called with a GameCanvas first,
 * since play reads that canvas's town flag and midlet. Id -1 stops playback and clears
 * GameScreen.musicEnabled. Other ids set that flag and either restart the loaded track or replace
 * the player with a newly loaded one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private GameCanvas game = null;

	/* singleton:
	 * contains the only copy of instance of the sound player.
	 */
	private static SoundPlayer instance = null;
	/* getInstance:
	 * returns an existing SoundPlayer instance.
	 * a new one is created, if needed.
	 */
	public static SoundPlayer getInstance(GameCanvas game)
	{
		if(instance == null) instance = new SoundPlayer(game);
		return instance;
	}

	/**
	 * Starts at -99 so the first play always loads a file; play turns an id of -99 into 0 in town
	 * or 1 elsewhere, so it never matches this.
	 */
	static byte currentTrack = -99;
	static int volume = 10;

	/**
	 * Clamps to 0..100, the VolumeControl level range; for example 150 is stored as 100.
	 */
	public static void setVolume(int volume) {
		SoundPlayer.volume = volume;
		if (SoundPlayer.volume < 0) {
			SoundPlayer.volume = 0;
		} else if (SoundPlayer.volume > 100) {
			SoundPlayer.volume = 100;
		}
	}

	public final void play(byte id, int loop) {
		if(id == -99) {
			if (game.inTown) {
				id = 0;
			} else {
				id = 1;
			}
		}

		// Stopping only happens while music is enabled; otherwise the call does nothing.
		if(id == -1) { //pause
			if(player != null){
				try{
					if(GameScreen.musicEnabled) {
						player.stop();
						GameScreen.musicEnabled = false;
						return;
					}
				}
				catch(Exception e) {}
			}
		}
		else {
			if(!GameScreen.musicEnabled) GameScreen.musicEnabled = true;
			//same track: only resume it
			if(currentTrack == id) {
				if(player != null) {
					try{
						volumeControl.setLevel(volume);
						player.start(); 
					}
					catch(Exception e){}
				}
				return;
			}

			//disable if currently playing
			if(player != null) {
				try{
					player.stop();
					player.close();
					player = null;
				}catch(Exception e) {
				}
			}

			//start and load
			currentTrack = id;
			String path = "";
			switch (id) {
				case 0: path = "/1.mid";
					break;
				case 1: path = "/2.mid";
					break;
				case 2: path = "/3.mid";
					break;
				case 3: path = "2.mid";
					break;
			}
			InputStream is = null;
			try{
				is = game.midlet.getClass().getResourceAsStream(path);

				player = Manager.createPlayer(is, "audio/midi");
				player.setLoopCount(loop);
				player.realize();
				player.prefetch();
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
				volumeControl.setLevel(volume);
				player.start();
				is.close();
			}
			catch(Exception e){
				try{
					if(is != null) is.close();
				}
				catch(Exception ex){}
			}
		}
	}

	private Player player = null;
	private VolumeControl volumeControl;

	private SoundPlayer(GameCanvas game)
	{
		this.game = game;
	}
}
