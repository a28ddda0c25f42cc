import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The story: the elder's task in the shipped maps, from the first word to the reward. */
public class StoryTest {
	private Phone p;
	private Object hero;
	private Object screen;

	private void talkToTheElder() throws Exception {
		// This is the spot below the elder; holding UP turns the hero toward him.
		p.set(hero, "posX", 80);
		p.set(hero, "posY", 140);
		p.hold(Phone.UP, 8);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "speech") != null);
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
		talkToTheElder(); // his next words, with no new visit to the town
		assertTrue(((String[]) p.get(screen, "speech"))[0].startsWith("还没有消灭"));
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);

		// the task list of the game menu shows it
		p.press(Phone.LEFT_SOFT);
		// Three RIGHT presses move to the fourth entry of the game menu, where FIRE shows the task
		// list.
		for (int i = 0; i < 3; i++) {
			p.press(Phone.RIGHT);
		}
		p.press(Phone.FIRE);
		Object menu = p.get(screen, "menu");
		assertEquals("清除史莱姆", ((String[]) p.get(menu, "taskNames"))[0]);
		p.paint();
		// The first RIGHT_SOFT leaves the task list and the second leaves the menu.
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.gameState() == 10);

		p.toField();
		Vector<?> monsters = (Vector<?>) p.get(screen, "monsters");
		// The first three monsters are killed, and killCounts[0][1] counts them for task 0.
		for (int i = 0; i < 3; i++) {
			p.killAbove(monsters.elementAt(i));
		}
		assertEquals(3, ((int[][]) p.get(screen, "killCounts"))[0][1]);
		p.waitFor(() -> ((String[]) p.get(screen, "hints"))[0] != null); // the count reached: a hint
		// the chest is opened on this visit, once the last swing is over
		p.frames(15);
		// The chest sits below this spot, as in WorldTest.
		p.set(hero, "posX", 168);
		p.set(hero, "posY", 300);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(1, ((Vector<?>) p.get(screen, "openedChests")).size());

		p.travel(40, 200, Phone.LEFT, 0);
		// The gold is read just before the reward, so the check below sees only the 200 it adds.
		int coins = p.getInt(p.cls("GameScreen"), "coins");
		talkToTheElder();
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		Object task = ((Object[]) p.get(p.cls("MenuData"), "entries"))[0];
		assertTrue((Boolean) p.get(task, "finished"));
		assertEquals(coins + 200, p.getInt(p.cls("GameScreen"), "coins"));
		assertTrue((Boolean) p.call(hero, "hasItem", 6, 1, 2));
		// Finishing the task clears its hint.
		assertNull(((String[]) p.get(screen, "hints"))[0]);
		assertEquals(1, p.getInt(p.cls("Hero"), "questDone")); // the quest-locked skills and spears
		talkToTheElder();
		assertTrue(((String[]) p.get(screen, "speech"))[0].startsWith("多亏了你"));
		p.press(Phone.FIRE);

		// back on the field the chest stays opened
		p.toField();
		// No box of kind 2 is left, so the chest opened before the reward is not put back.
		for (Object box : (Vector<?>) p.get(screen, "boxes")) {
			assertFalse(p.getInt(box, "kind") == 2);
		}
		p.paint();
	}
}
