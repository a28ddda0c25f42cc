import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the world rests on: damage, experience and levels, collision, loot. */
public class WorldRulesTest {
	/**
	 * Every test shares the one game set up in onTheField, and JUnit fixes no method order, so
	 * each test restores what it changes or reads values relative to the current state.
	 */
	private static Phone p;
	private static Object hero;

	@BeforeClass
	public static void onTheField() throws Exception {
		p = Phone.inGame();
		hero = p.player();
		p.toField();
		// far from every monster, so that none of them moves or attacks
		p.set(hero, "posX", 456);
		p.set(hero, "posY", 40);
	}

	private Object monster(int i) throws Exception {
		return ((Vector<?>) p.get(p.screen(), "monsters")).elementAt(i);
	}

	@Test
	public void aHigherMonsterResistsAndACriticalHitsHarder() throws Exception {
		Object wolf = monster(3); // level 2, magic defence 3
		p.set(hero, "level", 1);
		p.set(wolf, "hp", 500);
		int d = (Integer) p.call(wolf, "takeDamage", 50, false);
		// 50 - (3 + 1 level above) / 2 - 5 * 1 / 2, plus up to 4
		assertTrue(d >= 46 && d <= 50);
		assertFalse((Boolean) p.get(wolf, "critical"));
		p.set(hero, "critBonus", 100);
		d = (Integer) p.call(wolf, "takeDamage", 50, false);
		// This is reset before the asserts, so a failing assert does not leave the bonus for the
		// other tests.
		p.set(hero, "critBonus", 0);
		// The critical range is 16 above the plain one.
		assertTrue(d >= 62 && d <= 66);
		assertTrue((Boolean) p.get(wolf, "critical"));
	}

	@Test
	public void aShieldAsBigAsTheHitTakesItWhole() throws Exception {
		p.still(() -> {
			// A critical hit is 5 and exceeds the shield, so the test retries, with every value
			// reset, until one hit of exactly 4 comes.
			for (int i = 0; i < 30; i++) {
				p.set(hero, "agility", 0);
				p.set(hero, "evasion", 0);
				p.set(hero, "shield", 4); // the shield
				p.set(hero, "hp", 100);
				p.call(hero, "takeDamage", 4, true); // a hit of 4, or 5 when it is critical
				if (!(Boolean) p.get(hero, "lastCritical")) {
					assertEquals(100, p.getInt(hero, "hp"));
					assertEquals(0, p.getInt(hero, "shield"));
					p.call(hero, "recalcStats");
					return true;
				}
			}
			throw new AssertionError("every hit was critical");
		});
	}

	@Test
	public void aSlowingHitHalvesTheWalkOnlyWhileItLasts() throws Exception {
		p.still(() -> {
			// During effect 3 the walk speed is halved, from 4 to 2; after 4 of its 8 frames it is
			// still on.
			p.set(hero, "statusEffect", 3);
			p.set(hero, "statusTimer", 8);
			return true;
		});
		p.frames(4);
		assertEquals(2, p.getInt(hero, "baseSpeed"));
		p.waitFor(() -> p.getInt(hero, "statusEffect") == -1);
		// Two more frames pass before the speed is read, once the effect has ended.
		p.frames(2);
		assertEquals(4, p.getInt(hero, "baseSpeed"));
	}

	@Test
	public void theFirstMonsterLoadsTheTableOfItsKind() throws Exception {
		Object[] made = new Object[1];
		p.still(() -> {
			// Clearing the loaded table forces the new Monster to load it again itself.
			p.set(p.cls("ConfigLoader"), "propertyEntries", null);
			made[0] = p.cls("Monster").getConstructors()[0].newInstance(p.screen(), 1, 99, 40, 40, 1);
			return true;
		});
		assertNotNull(p.get(made[0], "monsterType"));
	}

	@Test
	public void experienceDependsOnTheLevelDifferenceAndFillsTheLevel() throws Exception {
		int exp = p.getInt(hero, "exp");
		p.call(monster(2), "takeDamage", 1000, false); // a level-1 slime: 5 exp, doubled up to level 10
		assertEquals(exp + 10, p.getInt(hero, "exp"));
		p.set(hero, "level", 7);
		// The slime's level is 1 and the hero's is 7; at six levels apart the kill adds nothing.
		p.call(monster(1), "takeDamage", 1000, false); // six levels below: nothing
		assertEquals(exp + 10, p.getInt(hero, "exp"));
		p.set(hero, "level", 1);
		p.set(hero, "exp", 80);
		// 80 + 11 = 91 is enough for level 2; the new level starts at 0 exp and needs 135.
		p.call(hero, "addExperience", 11);
		assertEquals(2, p.getInt(hero, "level"));
		assertEquals(0, p.getInt(hero, "exp"));
		assertEquals(135, p.getInt(hero, "expNeeded"));
	}

	@Test
	public void aKilledMonsterDropsItsBodyAndComesBackWhenItsTimeIsUp() throws Exception {
		Object slime = monster(1);
		// With 1 hp left, the hit is sure to kill.
		p.set(slime, "hp", 1);
		p.call(slime, "takeDamage", 1000, false);
		p.waitFor(() -> !(Boolean) p.call(slime, "isAction", 4)); // the death is played out
		assertEquals(0, p.getInt(slime, "hp"));
		// A timer of 1 brings the slime back within a few frames, at full hp.
		p.set(slime, "respawnTimer", 1);
		p.waitFor(() -> p.getInt(slime, "hp") > 0);
		assertEquals(p.getInt(slime, "maxHp"), p.getInt(slime, "hp"));
	}

	@Test
	public void movesAreBlockedByWallsStonesAndOutsideTheMap() throws Exception {
		Object screen = p.screen();
		assertEquals(1, p.call(screen, "isTileBlocked", 0, 5));    // the wall ring
		assertEquals(1, p.call(screen, "isTileBlocked", -1, 5));   // outside the map
		assertEquals(0, p.call(screen, "isTileBlocked", 5, 5));    // grass
		assertEquals(1, p.call(screen, "isTileBlocked", 8, 5));    // the rock block
		int[][] cells = (int[][]) p.call(p.cls("GameScreen"), "tileRange", 10, 20, 12, 20);
		assertEquals(4, cells.length); // columns 0-1, rows 1-2
		Object stone = ((Vector<?>) p.get(screen, "units")).elementAt(1);
		Object slime = monster(0);
		// The slime is put 17 px left of the stone, on the same row; direction 3 faces the stone
		// and answers 2, and direction 2 answers 0.
		p.set(slime, "posX", p.getInt(stone, "posX") - 17);
		p.set(slime, "posY", p.getInt(stone, "posY"));
		assertEquals(2, p.call(screen, "stepBlocker", slime, 3)); // the stone is in the way
		assertEquals(0, p.call(screen, "stepBlocker", slime, 2));
	}

	@Test
	public void aDeadMonsterDropsGoldAndTheQuestItemOfItsLabel() throws Exception {
		p.frames(3); // the game has dropped the loot of monsters killed before
		Vector<?> drops = (Vector<?>) p.get(p.screen(), "boxes");
		Vector<Object> labels = (Vector<Object>) p.get(p.screen(), "questDrops");
		labels.addElement(new int[] { 0, 7, 1, 100 }); // slimes always drop 村长的信
		int before = drops.size();
		p.call(monster(0), "dropLoot");
		int gold = 0;
		int quest = 0;
		// Only boxes added after before are counted, so drops from earlier kills do not count.
		for (int i = before; i < drops.size(); i++) {
			Object b = drops.elementAt(i);
			if (p.getInt(b, "kind") == 1) {
				gold = p.getInt(b, "value");
			} else if (p.getInt(b, "value") == 7 && p.getInt(b, "itemId") == 1) {
				quest++;
			}
		}
		assertEquals(1, quest);
		assertTrue(gold >= 3 && gold <= 6); // level 1: 3 plus up to 3
		p.set(p.cls("OptionState"), "doubleRewardChecked", true);
		before = drops.size();
		p.call(monster(0), "dropLoot");
		// The flag and the labels are reset before the asserts, so other tests never see them,
		// even when this one fails.
		p.set(p.cls("OptionState"), "doubleRewardChecked", false);
		labels.removeAllElements();
		for (int i = before; i < drops.size(); i++) {
			if (p.getInt(drops.elementAt(i), "kind") == 1) {
				gold = p.getInt(drops.elementAt(i), "value");
			}
		}
		// Doubled from 3 to 6, the gold becomes 6 to 12 and is always even.
		assertTrue(gold >= 6 && gold <= 12 && gold % 2 == 0);
	}
}
