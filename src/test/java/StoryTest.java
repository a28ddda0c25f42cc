import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue "The story": the elder's task in the shipped maps, from the first word to the reward. */
public class StoryTest {
	private Phone p;
	private Object hero;
	private Object screen;

	private int stage() throws Exception {
		return p.getInt(p.cls("GameScreen"), "stage");
	}

	/** Stands at (x, y) and walks in a direction until the map changes. */
	private void travel(int x, int y, int key, int toStage) throws Exception {
		p.set(hero, "posX", x);
		p.set(hero, "posY", y);
		p.call(p.canvas, "keyPressed", key);
		p.waitFor(() -> stage() == toStage && p.gameState() == 10);
		p.call(p.canvas, "keyReleased", key);
		p.frames(2);
	}

	private void talkToTheElder() throws Exception {
		p.set(hero, "posX", 80);
		p.set(hero, "posY", 140);
		p.hold(Phone.UP, 8);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "speech") != null);
	}

	private void killSlime(Object m) throws Exception {
		p.press(Phone.UP);
		for (int i = 0; i < 40 && p.getInt(m, "hp") > 0; i++) {
			p.set(m, "posX", p.getInt(hero, "posX"));
			p.set(m, "posY", p.getInt(hero, "posY") - 20);
			p.press(Phone.FIRE);
		}
		assertEquals(0, p.getInt(m, "hp"));
	}

	@Test
	public void theEldersTaskFromTalkToReward() throws Exception {
		p = Phone.inGame();
		hero = p.player();
		screen = p.screen();
		talkToTheElder();
		assertEquals("村长", p.get(screen, "speaker"));
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "choiceNames") != null);
		p.press(Phone.FIRE); // 我去消灭它们
		p.waitFor(() -> p.get(screen, "speech") != null);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);

		// the task list of the game menu shows it
		p.press(Phone.LEFT_SOFT);
		for (int i = 0; i < 3; i++) {
			p.press(Phone.RIGHT);
		}
		p.press(Phone.FIRE);
		Object menu = p.get(screen, "menu");
		assertEquals("清除史莱姆", ((String[]) p.get(menu, "taskNames"))[0]);
		p.paint();
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.gameState() == 10);

		travel(270, 140, Phone.RIGHT, 1);
		Vector<?> monsters = (Vector<?>) p.get(screen, "npcs");
		for (int i = 0; i < 3; i++) {
			killSlime(monsters.elementAt(i));
		}
		assertEquals(3, ((int[][]) p.get(screen, "collisionGrid"))[0][1]);
		p.waitFor(() -> ((String[]) p.get(screen, "hints"))[0] != null); // the count reached: a hint
		// the chest is opened on this visit, once the last swing is over
		p.frames(15);
		p.set(hero, "posX", 168);
		p.set(hero, "posY", 300);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(1, ((Vector<?>) p.get(screen, "collected")).size());

		travel(40, 200, Phone.LEFT, 0);
		int coins = p.getInt(p.cls("GameScreen"), "coins");
		talkToTheElder();
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		Object task = ((Object[]) p.get(p.cls("MenuData"), "entries"))[0];
		assertTrue((Boolean) p.get(task, "enabled"));
		assertEquals(coins + 200, p.getInt(p.cls("GameScreen"), "coins"));
		assertTrue((Boolean) p.call(hero, "hasItem", 6, 1, 2));

		// back on the field the chest stays opened
		travel(270, 140, Phone.RIGHT, 1);
		for (Object box : (Vector<?>) p.get(screen, "messages")) {
			assertFalse(p.getInt(box, "kind") == 2);
		}
		p.paint();
	}
}
