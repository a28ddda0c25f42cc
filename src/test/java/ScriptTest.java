import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every command of the map scripts, run from the test map 90 (src/test/resources/maps/90jb.txt)
 * through MapScriptLoader and GameScreen. Events 150 and 151 add 1 to camp 1 and camp 2: the
 * "then" and "else" marks of the branches.
 */
public class ScriptTest {
	/**
	 * One MIDlet is shared by all tests in any order. A test that changes coins, kill counts,
	 * music, state or bars puts them back.
	 */
	private static Phone p;
	private static Object screen;
	private static Object hero;

	@BeforeClass
	public static void onTheTestMap() throws Exception {
		p = Phone.inGame();
		screen = p.screen();
		hero = p.player();
		// The map loads between frames. Its auto event has run before any test reads camp 0.
		p.still(() -> p.call(screen, "loadMap", 90, 64, 200, 3) == null);
	}

	/** Starts the event with this beid and waits until it has run out. */
	private static void run(int beid) throws Exception {
		start(beid);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
	}

	private static void start(final int beid) throws Exception {
		// Started between two frames, so the first frame sees the event in place.
		p.still(() -> p.call(screen, "gotoEvent", beid) == null);
	}

	private static int camp(int i) throws Exception {
		return ((int[]) p.get(screen, "reputation"))[i];
	}

	/** Runs a branch event and tells which mark it reached: 1 then, 2 else. */
	private static int branch(int beid) throws Exception {
		int then = camp(1);
		int otherwise = camp(2);
		run(beid);
		// Exactly one of the two marks went up by one. Both or neither means the branch went
		// wrong.
		assertEquals(1, camp(1) - then + camp(2) - otherwise);
		return camp(1) > then ? 1 : 2;
	}

	private static Object npc() throws Exception {
		Vector<?> npcs = (Vector<?>) p.get(screen, "npcs");
		return npcs.isEmpty() ? null : npcs.elementAt(0);
	}

	@Test
	public void anAutoEventRunsWhenTheMapLoads() throws Exception {
		assertTrue(camp(0) >= 1);
		assertNull(p.call(screen, "findBeid", 99));
	}

	@Test
	public void conditionsBranchBothWays() throws Exception {
		// 99 and 100 bracket ISHAVEMONEY 100, showing that exactly 100 counts as enough.
		p.set(p.cls("GameScreen"), "coins", 99);
		assertEquals(2, branch(111)); // ISHAVEMONEY 100
		p.set(p.cls("GameScreen"), "coins", 100);
		assertEquals(1, branch(111));
		p.set(hero, "level", 2);
		assertEquals(2, branch(112)); // ISHAVELEVEL 3
		p.set(hero, "level", 3);
		assertEquals(1, branch(112));
		assertEquals(2, branch(110)); // ISHAVEITEM two 小还丹
		p.call(hero, "addItems", p.call(p.cls("ItemManager"), "createRef", 6, 0), 2);
		assertEquals(1, branch(110));
		// The second entry of a row is the kill count.
		p.set(screen, "killCounts", new int[][] { { 0, 1 } });
		assertEquals(2, branch(113)); // ISKILL two slimes
		p.set(screen, "killCounts", new int[][] { { 0, 2 } });
		assertEquals(1, branch(113));
		((int[]) p.get(screen, "reputation"))[0] = 5;
		// Exactly 5 in camp 0 passes, 4 fails.
		assertEquals(1, branch(114)); // ISHAVESW 5 in camp 0
		((int[]) p.get(screen, "reputation"))[0] = 4;
		assertEquals(2, branch(114));
		assertEquals(2, branch(115)); // ISSMS: nothing is paid
		// Emptied so later tests see no kill counts.
		p.set(screen, "killCounts", new int[0][]);
	}

	@Test
	public void gotoEventAndTheChoiceJumpToTheirEvents() throws Exception {
		assertEquals(1, branch(116));
		int otherwise = camp(2);
		start(117);
		p.waitFor(() -> p.get(screen, "choiceNames") != null);
		p.paint();
		// DOWN picks the second choice, which jumps to the else event.
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		assertEquals(otherwise + 1, camp(2));
	}

	@Test
	public void gotoAsksAndNoSkipsToItsEnd() throws Exception {
		int then = camp(1);
		int otherwise = camp(2);
		start(118);
		p.waitFor(() -> p.get(screen, "choiceNames") != null);
		p.press(Phone.FIRE); // 是
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		assertEquals(then + 1, camp(1));
		// 是 runs both marks, and 否 skips to the end, where only the else mark runs.
		assertEquals(otherwise + 1, camp(2));
		start(118);
		p.waitFor(() -> p.get(screen, "choiceNames") != null);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE); // 否
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		assertEquals(then + 1, camp(1));
		assertEquals(otherwise + 2, camp(2));
	}

	@Test
	public void deletedEventsAndObjectsStayDeletedUntilRecovered() throws Exception {
		run(119); // DELEVENT 150
		assertNull(p.call(screen, "findBeid", 150));
		run(121); // DELVECTOR the NPC
		assertNull(npc());
		run(142); // REINIT: the map loads again
		// Reloading the map with REINIT keeps deleted events and NPCs gone.
		assertNull(p.call(screen, "findBeid", 150));
		assertNull(npc());
		run(120); // RECEVENT 150
		run(122); // RECVECTOR the NPC
		run(142);
		assertNotNull(p.call(screen, "findBeid", 150));
		assertNotNull(npc());
	}

	@Test
	public void speakShowsTheSpeakerUntilAKeyAndReturnEndsTheEvent() throws Exception {
		int mark = camp(3);
		start(130);
		p.waitFor(() -> p.get(screen, "speech") != null);
		assertEquals("村长", p.get(screen, "speaker"));
		p.paint();
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		// RETURN ends the event before its camp 3 mark.
		assertEquals(mark, camp(3));
		int color = p.getInt(screen, "textColor");
		start(131); // GAMEHINT, COLOR, FONTSHOW, CLEANHINT
		p.waitFor(() -> p.get(screen, "fontText") != null);
		assertEquals("提示", ((String[]) p.get(screen, "hints"))[0]);
		assertTrue(color != p.getInt(screen, "textColor"));
		p.paint();
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		assertNull(((String[]) p.get(screen, "hints"))[0]);
	}

	@Test
	public void theCameraAndTheScreenEffects() throws Exception {
		start(132);
		p.waitFor(() -> p.getInt(screen, "cameraX") == 304); // MOVESCREEN to x 400, clamped to the map
		// 240 less half of a 176 px wide screen: 240 - 88 = 152.
		p.waitFor(() -> p.getInt(screen, "cameraX") == 152); // FOCUSSCREEN on the NPC at x 240
		p.waitFor(() -> p.getInt(screen, "flashTimer") > 0); // SHANGPING
		assertTrue(p.getInt(screen, "quakeTimer") > 0); // QUAKE, just before it
		p.waitFor(() -> p.getInt(screen, "effectTimer") > 0); // EFFECTSCREEN
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		// MOVIE bars of 220 / 4 + 1 = 56 px.
		assertEquals(220 / 4 + 1, p.getInt(screen, "barHeight")); // MOVIE
		assertNotNull(p.get(screen, "sceneImage")); // SENCELAYOUT
		p.paint();
		// Bars and scene image are cleared so later paints are not covered.
		p.still(() -> {
			p.set(screen, "barTarget", 0);
			p.set(screen, "barHeight", 0);
			p.set(screen, "sceneImage", null);
			return true;
		});
	}

	@Test
	public void tasksAreTakenStagedFinishedAndGivenUp() throws Exception {
		Object task = ((Object[]) p.get(p.cls("MenuData"), "entries"))[0];
		run(133);
		assertEquals(1, ((int[]) p.get(hero, "taskStates"))[0]);
		assertEquals(0, p.getInt(hero, "trackedTask"));
		assertEquals(2, p.getInt(task, "stage"));
		// Entry 1 of an NPC mark is the task stage it shows.
		assertEquals(1, ((int[]) ((Vector<?>) p.get(screen, "npcMarks")).elementAt(0))[1]);
		run(134);
		assertTrue((Boolean) p.get(task, "finished"));
		assertEquals(2, ((int[]) p.get(hero, "taskStates"))[0]);
		assertEquals(-1, p.getInt(hero, "trackedTask"));
		run(135);
		assertEquals(0, ((int[]) p.get(hero, "taskStates"))[0]);
		assertEquals(0, p.getInt(task, "stage"));
		// finished is cleared so the task can be run again.
		p.set(task, "finished", false);
	}

	@Test
	public void rewardsAndCosts() throws Exception {
		Vector<?> bag = (Vector<?>) p.get(hero, "items");
		p.set(p.cls("GameScreen"), "coins", 0);
		bag.removeAllElements();
		int level = p.getInt(hero, "level");
		int points = p.getInt(hero, "savedStatPoints");
		int skillPoints = p.getInt(hero, "skillPoints");
		int camp = camp(3);
		run(136);
		assertEquals(1, bag.size());
		assertEquals(2, p.getInt(bag.elementAt(0), "count"));
		assertEquals(70, p.getInt(p.cls("GameScreen"), "coins"));
		assertEquals(level + 1, p.getInt(hero, "level"));
		// Experience 20 is gained, then LEVELUP resets it to 0 for the new level.
		assertEquals(0, p.getInt(hero, "exp")); // ADDEXP 20, then LEVELUP starts the new level
		assertEquals(points + 3, p.getInt(hero, "savedStatPoints"));
		assertEquals(points + 3, p.getInt(hero, "statPoints"));
		assertEquals(skillPoints + 2, p.getInt(hero, "skillPoints"));
		assertEquals(camp + 3, camp(3));
	}

	@Test
	public void questDropsKillCountsAndTheTimer() throws Exception {
		run(137);
		Vector<?> labels = (Vector<?>) p.get(screen, "questDrops");
		assertEquals(7, ((int[]) labels.lastElement())[1]);
		assertEquals(0, ((int[][]) p.get(screen, "killCounts"))[0][0]);
		assertTrue(p.getInt(screen, "countdown") > 0);
		run(138);
		assertTrue(labels.isEmpty());
		assertEquals(0, ((int[][]) p.get(screen, "killCounts")).length);
		// -1 means no countdown runs.
		assertEquals(-1, p.getInt(screen, "countdown"));
	}

	@Test
	public void actorsWalkAreSetTurnedAndAnimated() throws Exception {
		run(139); // NPCMOVE by path, then SENDMAN in a straight line
		Object npc = npc();
		assertEquals(200, p.getInt(npc, "posX"));
		assertEquals(240, p.getInt(npc, "posY"));
		// anim % 4 is the facing direction. Walking adds 4, as the 3 + 4 below shows.
		assertEquals(2, p.getInt(npc, "anim") % 4);
		run(157); // SETNPCPOS, NPCACTION walk
		assertEquals(100, p.getInt(npc, "posX"));
		assertEquals(3 + 4, p.getInt(npc, "anim"));
		run(158); // SETMOTION stand, NPCDIR up, PLAYANI
		assertEquals(0, p.getInt(npc, "anim"));
		Vector<?> anims = (Vector<?>) p.get(screen, "anims");
		assertEquals(1, anims.size());
		p.paint();
		run(140); // DELANI
		assertEquals(0, anims.size());
	}

	@Test
	public void inputCommandsWaitForKeysAndLockThem() throws Exception {
		// Music is switched on so PLAYMUSIC changes the track. It is switched off again at the
		// end.
		p.set(p.cls("GameScreen"), "musicEnabled", true);
		start(141);
		// A few frames bring the event to its KEYPRESSED wait, kind 6.
		p.frames(3);
		assertEquals(6, p.getInt(screen, "waitKind")); // KEYPRESSED the fire key
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "keyBox") != null); // GETKEY with its box and arrow
		assertEquals("按5键", ((String[]) p.get(screen, "hints"))[1]);
		p.paint();
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		assertFalse((Boolean) p.get(screen, "hudVisible")); // MANUI 0
		assertTrue(p.getInt(screen, "inputLock") > 0); // NOKEYTIME 20, less the WAIT
		assertEquals(2, p.getInt(p.cls("SoundPlayer"), "currentTrack")); // PLAYMUSIC
		int x = p.getInt(hero, "posX");
		// The lock is made to outlast the held key, so the hero must not move.
		p.set(screen, "inputLock", 1000); // as NOKEYTIME leaves it, but longer
		p.hold(Phone.LEFT, 5);
		assertEquals(x, p.getInt(hero, "posX"));
		p.set(screen, "inputLock", 0);
		run(145); // GAMESTART
		assertTrue((Boolean) p.get(screen, "hudVisible"));
		p.set(p.cls("GameScreen"), "musicEnabled", false);
	}

	@Test
	public void reliveCleanPointGunOpenAndSave() throws Exception {
		p.set(hero, "hp", 0);
		p.set(hero, "dead", true);
		run(143); // RELIVE
		assertEquals(p.getInt(hero, "maxHp"), p.getInt(hero, "hp"));
		assertFalse((Boolean) p.get(hero, "dead"));
		Object[] skills = (Object[]) p.get(hero, "skills");
		skills[0] = p.cls("ScreenObject").getConstructors()[0].newInstance(screen, (byte) 0, 0, 1);
		p.set(hero, "skillPoints", 0);
		run(144); // CLEANPOINT: the skills are forgotten and the points come back
		assertNull(skills[0]);
		assertEquals(p.getInt(hero, "level"), p.getInt(hero, "skillPoints"));
		run(147); // GUN_OPEN 1
		assertEquals(1, p.getInt(p.cls("Hero"), "questDone"));
		p.set(p.cls("Hero"), "questDone", 0);
		run(148); // GAMESAVE 99
		boolean saved = false;
		for (String name : javax.microedition.rms.RecordStore.listRecordStores()) {
			// GAMESAVE 99 writes the store named for slot 99.
			saved |= name.equals("xjqyGame99");
		}
		assertTrue(saved);
	}

	@Test
	public void panelCommandsOpenTheirPanelsAndWaitForThem() throws Exception {
		start(149); // GOTOSHOP
		// 12 is the shop, 11 the game menu and 14 the upgrade offers.
		p.waitFor(() -> p.gameState() == 12);
		p.paint();
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.get(screen, "runEvent") == null && p.gameState() == 10);
		start(152); // GOTOPET: the game menu
		p.waitFor(() -> p.gameState() == 11);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.get(screen, "runEvent") == null && p.gameState() == 10);
		start(153); // GOTOEQUIP: the upgrade offers
		p.waitFor(() -> p.gameState() == 14);
		p.paint();
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.get(screen, "runEvent") == null && p.gameState() == 10);
		start(155); // SMS 1: its confirmation
		p.waitFor(() -> p.getInt(p.cls("OptionState"), "selectedKind") == 1);
		p.press(Phone.RIGHT_SOFT);
		assertEquals(-1, p.getInt(p.cls("OptionState"), "selectedKind"));
	}

	@Test
	public void issmsAfterSmsWaitsForTheAnswerAndBranchesOnIt() throws Exception {
		int then = camp(1);
		start(156); // SMS 7, then ISSMS 7
		p.waitFor(() -> p.getInt(p.cls("OptionState"), "selectedKind") == 7);
		// A few frames pass, and the event still waits on the answer, with camp 1 unchanged.
		p.frames(3);
		assertNotNull(p.get(screen, "runEvent"));
		assertEquals(then, camp(1));
		// Paid only for this one send, and reset in finally.
		p.call(p.cls("SmsBilling"), "setPaid", true);
		try {
			p.press(Phone.LEFT_SOFT); // send
		} finally {
			p.call(p.cls("SmsBilling"), "setPaid", false);
		}
		// FIRE closes the success notice before the branch goes on.
		p.press(Phone.FIRE); // 已开通
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		assertEquals(then + 1, camp(1));
	}

	@Test
	public void gamblingGivesAnItemOrNothing() throws Exception {
		Vector<?> bag = (Vector<?>) p.get(hero, "items");
		Vector<?> dialogs = (Vector<?>) p.get(screen, "dialogLines");
		bag.removeAllElements();
		run(154);
		// The result is random, so either outcome passes. The dialogs are closed so later tests
		// start without one.
		assertTrue(bag.size() == 1 || dialogs.contains("什么也没有得到"));
		while (!dialogs.isEmpty()) {
			p.press(Phone.FIRE);
		}
	}

	@Test
	public void gameOverEndsTheGame() throws Exception {
		run(146);
		assertEquals(15, p.gameState());
		assertTrue((Boolean) p.get(screen, "gameEnded"));
		p.paint();
		// State 10 and gameEnded are put back so later tests can play on.
		p.set(p.cls("GameScreen"), "state", 10);
		p.set(screen, "gameEnded", false);
	}
}
