import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
	
	private static GameCanvas mEngine;
	private Display display = null;
	
	public GameMidlet() {
		display = Display.getDisplay(this);
		mEngine = new GameCanvas(this);
	}

	protected void destroyApp(boolean param) {
		try {
			mEngine.exitApp();
		} catch(Exception e) {}
	}

	protected void pauseApp() {
		//if already paused
		if (mEngine.paused) return;

		//only pause when no option kind is selected
		if (OptionState.selectedKind == -1) {

			// Held keys are captured before pausing so the state at pause time is kept.
			mEngine.savedKeys = GameCanvas.heldKeys;

			mEngine.paused = true;
			// Cleared first so a true left from an earlier pause does not survive while music is
			// off.
			mEngine.needsResume = false;
			if(GameScreen.musicEnabled){
				//music was playing: remember to resume it and stop it now
				mEngine.needsResume = true;
				// Id -1 makes the player stop and clear musicEnabled.
				GameScreen.musicPlayer.play((byte)-1,0);
			}
		}
	}

	protected void startApp() {
		display.setCurrent(mEngine);
	}
}
