import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The start and the main menu, in MicroEmulator. */
public class StartAndMenuTest {
	private Phone p;

	private void choose(int item) throws Exception {
		for (int i = 0; i < item; i++) {
			p.press(Phone.DOWN);
		}
		// Each DOWN must move the selection by exactly one entry.
		assertEquals(item, p.getInt(p.menu(), "selectedIndex"));
		p.press(Phone.FIRE);
		// Painting after FIRE also runs the drawing of the view just opened.
		p.paint();
	}

	@Test
	public void splashShowsBothLogosThenAsksForMusicAndYesTurnsItOn() throws Exception {
		p = Phone.start();
		Object splash = p.get(p.cls("SplashScreen"), "instance");
		Object[] logos = (Object[]) p.get(splash, "frames");
		assertEquals(2, logos.length);
		assertNotNull(logos[0]);
		assertNotNull(logos[1]);
		p.paint();
		p.toMusicPrompt();
		assertEquals("是否开启音乐？", p.get(splash, "prompt"));
		p.paint();
		// LEFT_SOFT answers yes, so music is on and track 3 is playing.
		p.press(Phone.LEFT_SOFT);
		p.waitFor(() -> p.sceneIs("MenuScreen"));
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		assertEquals(3, p.getInt(p.cls("SoundPlayer"), "currentTrack"));
	}

	@Test
	public void noToMusicLeavesItOff() throws Exception {
		p = Phone.atMenu();
		// Reaching the menu through atMenu leaves music off.
		assertFalse((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		p.paint();
	}

	@Test
	public void startShowsTheIntroAndTheRightSoftKeyStartsTheGame() throws Exception {
		p = Phone.atMenu();
		choose(0);
		assertTrue((Boolean) p.get(p.menu(), "introShowing"));
		assertTrue(((String[]) p.get(p.menu(), "tipLines"))[0].startsWith("青石镇"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.sceneIs("GameScreen") && p.gameState() == 10);
		// A new game starts on stage 0 with a level 1 hero.
		assertEquals(0, p.getInt(p.cls("GameScreen"), "stage"));
		assertEquals(1, p.getInt(p.player(), "level"));
		p.paint();
	}

	@Test
	public void loadListsThreeSlotsAndAnswersAnEmptyOneWithNoSave() throws Exception {
		p = Phone.atMenu();
		choose(1);
		String[] lines = (String[]) p.get(p.menu(), "lines");
		assertEquals(3, lines.length);
		assertEquals("空", lines[2]);
		p.press(Phone.FIRE);
		assertTrue((Boolean) p.get(p.menu(), "showEmptyMsg"));
		p.paint();
		p.frames(3);
		// Three frames later the menu is still up and no slot is pending, so nothing was loaded.
		assertTrue(p.sceneIs("MenuScreen"));
		assertEquals(-1, p.getInt(p.cls("GameCanvas"), "pendingSlot"));
	}

	@Test
	public void soundItemSwitchesMusicAndChangesTheVolume() throws Exception {
		p = Phone.atMenu();
		choose(2);
		// LEFT switches music on here, and again after UP it switches it off, so it toggles.
		p.press(Phone.LEFT);
		assertTrue((Boolean) p.get(p.menu(), "musicOn"));
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		p.press(Phone.DOWN);
		p.press(Phone.RIGHT);
		assertEquals(40, p.getInt(p.cls("SoundPlayer"), "volume"));
		p.paint();
		p.press(Phone.UP);
		p.press(Phone.LEFT);
		assertFalse((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
	}

	@Test
	public void helpAndAboutShowTheirTextsAndScroll() throws Exception {
		p = Phone.atMenu();
		choose(3);
		String[] help = (String[]) p.get(p.menu(), "lines");
		assertEquals("#操作说明/", help[0]);
		p.press(Phone.DOWN);
		assertEquals(1, p.getInt(p.menu(), "subIndex"));
		p.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) p.get(p.menu(), "inSubMenu"));
		// One DOWN from help, item 3, opens item 4, which shows the about text.
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		String[] about = (String[]) p.get(p.menu(), "lines");
		assertEquals("仙剑奇缘", about[0]);
	}

	@Test
	public void exitShowsALinkAndTheRightSoftKeyQuits() throws Exception {
		p = Phone.atMenu();
		choose(5);
		assertTrue((Boolean) p.get(p.menu(), "tipShowing"));
		assertEquals("http://localhost/", p.get(p.menu(), "url"));
		p.press(Phone.RIGHT_SOFT);
		// The game loop stops once running turns false.
		p.waitFor(() -> !(Boolean) p.get(p.canvas, "running"));

	}

	@Test
	public void exitLinkAndHomepageAreOpenedWithPlatformRequest() throws Exception {
		final Vector<String> asked = new Vector<String>();
		// The listener is never removed, so it also collects the texts of the second run below.
		org.microemu.app.ui.Message.addListener((level, title, text, t) -> asked.addElement(text));
		p = Phone.atMenu();
		choose(5);
		p.press(Phone.FIRE);
		p.waitFor(() -> asked.toString().indexOf("http://localhost/") != -1);
		// A fresh menu and an emptied list mean the second wait passes only on the homepage's own
		// request.
		p = Phone.atMenu();
		asked.clear();
		p.press(Phone.UP); // item 6, the homepage, sits above item 0
		assertEquals(6, p.getInt(p.menu(), "selectedIndex"));
		p.press(Phone.FIRE);
		p.waitFor(() -> asked.toString().indexOf("http://localhost/") != -1);

	}

	@Test
	public void hidingPausesWithTheMusicAndTheLeftSoftKeyResumes() throws Exception {
		p = Phone.start();
		p.toMusicPrompt();
		// Music is turned on first, so the pause has music to switch off and bring back.
		p.press(Phone.LEFT_SOFT);
		p.waitFor(() -> p.sceneIs("MenuScreen"));
		p.call(p.canvas, "hideNotify");
		assertTrue((Boolean) p.get(p.canvas, "paused"));
		assertFalse((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		p.paint();
		p.press(Phone.LEFT_SOFT);
		assertFalse((Boolean) p.get(p.canvas, "paused"));
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		// pauseApp must pause and mute just as hideNotify does, and LEFT_SOFT must undo both.
		p.call(p.midlet, "pauseApp");
		assertTrue((Boolean) p.get(p.canvas, "paused"));
		assertFalse((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		p.press(Phone.LEFT_SOFT);
		assertFalse((Boolean) p.get(p.canvas, "paused"));
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
	}
}
