import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** Save and load: a saved game comes back, from the menu and after a restart. */
public class SaveTest {
	private Phone p;
	private Object hero;
	private Object screen;

	/**
	 * Clears the emulator's file record stores, so slot 2 starts empty and the restart reads only
	 * this test's save.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}

	private void attach() throws Exception {
		hero = p.player();
		screen = p.screen();
	}

	/** From the main menu, loads a slot and waits for the map. */
	private void load(int slot) throws Exception {
		// DOWN and FIRE open the load list. Each further DOWN moves one slot.
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		for (int i = 0; i < slot; i++) {
			p.press(Phone.DOWN);
		}
		p.press(Phone.FIRE);
		p.waitFor(() -> p.sceneIs("GameScreen") && p.gameState() == 10);
		attach();
	}

	private void checkRestored() throws Exception {
		assertEquals(1, p.getInt(p.cls("GameScreen"), "stage"));
		assertEquals(100, p.getInt(hero, "posX"));
		assertEquals(300, p.getInt(hero, "posY"));
		assertEquals(3, p.getInt(hero, "level"));
		assertEquals(33, p.getInt(hero, "hp"));
		assertEquals(300, p.getInt(p.cls("GameScreen"), "coins"));
		// The four of item (6, 0) given before saving.
		assertTrue((Boolean) p.call(hero, "hasItem", 6, 0, 4));
		assertEquals(1, p.getInt(((Object[]) p.get(hero, "equipment"))[0], "entryIndex"));
		assertEquals(2, p.getInt(((Object[]) p.get(hero, "skills"))[0], "level"));
		assertEquals(1, ((int[]) p.get(hero, "taskStates"))[0]);
		assertEquals(1, p.getInt(((Object[]) p.get(p.cls("MenuData"), "entries"))[0], "stage"));
		// The one slime killed on the field.
		assertEquals(1, ((int[][]) p.get(screen, "killCounts"))[0][1]);
		for (Object box : (Vector<?>) p.get(screen, "boxes")) {
			assertFalse(p.getInt(box, "kind") == 2); // the chest stays opened
		}
	}

	@Test
	public void aGameSavedInSlotTwoComesBackFromTheMenuAndAfterARestart() throws Exception {
		delete(new File("target/home/.microemulator"));
		// File record stores, so the save outlives the second atMenu below.
		p = Phone.atMenu("file");
		p.press(Phone.FIRE);
		p.waitFor(() -> (Boolean) p.get(p.menu(), "introShowing"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.sceneIs("GameScreen") && p.gameState() == 10);
		attach();
		// the elder's task, then the field: one slime and the chest
		p.set(hero, "posX", 80);
		p.set(hero, "posY", 140);
		p.hold(Phone.UP, 8);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		p.toField();
		p.call(((Vector<?>) p.get(screen, "monsters")).elementAt(0), "takeDamage", 1000, false);
		p.set(hero, "posX", 168);
		p.set(hero, "posY", 300);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		// what was bought, learned and worn
		p.call(hero, "addItems", p.call(p.cls("ItemManager"), "createRef", 6, 0), 4);
		p.set(hero, "level", 3);
		assertTrue((Boolean) p.call(hero, "equipItem", p.call(p.cls("ItemManager"), "createRef", 0, 1)));
		// Takes the first public constructor, with the arguments (screen, byte, int, int).
		Object skill = p.cls("ScreenObject").getConstructors()[0].newInstance(screen, (byte) 0, 0, 1);
		p.set(skill, "level", 2);
		((Object[]) p.get(hero, "skills"))[0] = skill;
		p.set(hero, "posX", 100);
		p.set(hero, "posY", 300);
		p.set(hero, "hp", 33);
		// 800 coins, less the 500 the save costs, leaves the 300 that checkRestored expects.
		p.set(p.cls("GameScreen"), "coins", 800);

		// 系统, 保存 slot 2 for 500 gold
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.LEFT); // from 属性 round to 系统
		p.press(Phone.FIRE);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE); // 保存需500金
		p.paint();
		p.press(Phone.UP); // 是
		p.press(Phone.FIRE);
		assertEquals(300, p.getInt(p.cls("GameScreen"), "coins"));
		String label = ((String[]) p.get(p.canvas, "slotLabels"))[2];
		// The slot label is the save time as hh:mm.
		assertTrue(label, label.matches("\\d\\d:\\d\\d"));

		// back to the main menu: 返回主菜单
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.sceneIs("MenuScreen"));
		p.press(Phone.FIRE);
		p.waitFor(() -> p.stateOf("MenuScreen") == 99);
		load(2);
		checkRestored();

		// A restart gives a new class loader. Only the file records carry the game across.
		p = Phone.atMenu("file");
		assertEquals(label, ((String[]) p.get(p.canvas, "slotLabels"))[2]);
		load(2);
		checkRestored();
	}

	@Test
	public void negativeNumbersRoundTripAndAnEmptySlotIsRefused() throws Exception {
		p = Phone.inGame();
		attach();
		// Built directly on the running screen and canvas, outside the menus.
		Object save = p.cls("SaveManager").getConstructors()[0].newInstance(screen, p.canvas);
		// Slot 1 was never written, so loading it is refused.
		assertFalse((Boolean) p.call(save, "loadSlot", 1));
		// Set, save, clear and load all run between two frames, so no frame changes the values in
		// between.
		p.still(() -> {
			// -5, and -300000, which is far outside a short's range, check that signs and large
			// values survive.
			p.set(p.cls("Hero"), "questDone", -5);
			((int[]) p.get(screen, "reputation"))[1] = -300000;
			p.call(save, "save", 0);
			p.set(p.cls("Hero"), "questDone", 0);
			((int[]) p.get(screen, "reputation"))[1] = 0;
			return (Boolean) p.call(save, "loadSlot", 0);
		});
		assertEquals(-5, p.getInt(p.cls("Hero"), "questDone"));
		assertEquals(-300000, ((int[]) p.get(screen, "reputation"))[1]);
		// -1 marks an empty quick key and must come back unchanged.
		assertEquals(-1, ((int[][]) p.get(hero, "quickSlots"))[1][0]); // an empty quick key
		assertEquals(-1, p.getInt(hero, "trackedTask")); // no tracked task
		assertNotNull(((String[]) p.get(p.canvas, "slotLabels"))[0]);
		assertEquals("空", ((String[]) p.get(p.canvas, "slotLabels"))[1]);
		// a bag too big for the record: the save fails and says so
		p.call(hero, "addItems", p.call(p.cls("ItemManager"), "createRef", 0, 0), 700);
		p.still(() -> p.call(save, "save", 0) == null);
		assertEquals("保存失败", ((Vector<?>) p.get(screen, "notices")).lastElement());
	}
}
