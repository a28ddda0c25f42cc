import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** A new game, the world on the map: the hero, the monsters and the map, in MicroEmulator. */
public class WorldTest {
	private Phone p;
	private Object hero;

	private void start() throws Exception {
		p = Phone.inGame();
		hero = p.player();
	}

	private int hp() throws Exception {
		return p.getInt(hero, "hp");
	}

	private Object monster(int i) throws Exception {
		return ((Vector<?>) p.get(p.screen(), "monsters")).elementAt(i);
	}

	@Test
	public void theHeroWalksAndStopsAtAWall() throws Exception {
		start();
		assertEquals(176, p.getInt(hero, "posY"));
		p.hold(Phone.UP, 60);
		// the top row of the town is wall: the 20 px body stops under it
		assertEquals(36, p.getInt(hero, "posY"));
		assertEquals(0, p.getInt(hero, "anim") % 4);
	}

	@Test
	public void aSolidStoneBlocksTheWayAndTheViewFollows() throws Exception {
		start();
		p.toField();
		for (Object m : (Vector<?>) p.get(p.screen(), "monsters")) {
			p.set(m, "posX", 440); // out of the way, so that none of them stops the walk
			p.set(m, "posY", 350);
		}
		assertEquals(64, p.getInt(hero, "posX"));
		assertEquals(0, p.getInt(p.screen(), "cameraX"));
		// At this row a stone stops the hero at x 104; the row at 240 is clear.
		p.set(hero, "posY", 200);
		p.hold(Phone.RIGHT, 30);
		assertEquals(104, p.getInt(hero, "posX"));
		p.set(hero, "posY", 240);
		p.hold(Phone.RIGHT, 40);
		int x = p.getInt(hero, "posX");
		assertTrue(x > 200);
		// Past x 200, the camera keeps the hero 88 px from its left edge.
		assertEquals(x - 88, p.getInt(p.screen(), "cameraX"));
	}

	@Test
	public void aMonsterSeesTheHeroComesAndHitsHim() throws Exception {
		start();
		p.toField();
		Object slime = monster(0);
		p.set(hero, "posX", p.getInt(slime, "posX"));
		// The hero starts 50 px below the slime, and the slime must come within 30 px to land the
		// hit.
		p.set(hero, "posY", p.getInt(slime, "posY") + 50);
		p.waitFor(() -> hp() < 60);
		assertTrue(Math.abs(p.getInt(slime, "posY") - p.getInt(hero, "posY")) < 30);
		p.paint();
	}

	@Test
	public void killingAMonsterGivesExperienceAndGoldThatIsPickedUp() throws Exception {
		start();
		p.toField();
		p.killAbove(monster(0));
		// This is 5 exp doubled, as in WorldRulesTest.
		assertEquals(10, p.getInt(hero, "exp"));
		// the gold falls where the monster died; walking onto it picks it up
		for (Object b : (Vector<?>) p.get(p.screen(), "boxes")) {
			if (p.getInt(b, "kind") == 1) {
				// These offsets put the hero's body on the gold box.
				p.set(hero, "posX", p.getInt(b, "x") + 8);
				p.set(hero, "posY", p.getInt(b, "y") + 14);
			}
		}
		p.waitFor(() -> p.getInt(p.cls("GameScreen"), "coins") > 0);
	}

	@Test
	public void enoughExperienceLevelsTheHeroUpWithTheEffect() throws Exception {
		start();
		p.toField();
		// 85 + 10 = 95 reaches level 2, where maxHp is 80.
		p.set(hero, "exp", 85);
		p.killAbove(monster(0));
		assertEquals(2, p.getInt(hero, "level"));
		assertNotNull(p.get(hero, "effectAnim"));
		assertEquals(80, p.getInt(hero, "maxHp"));
		p.paint();
	}

	@Test
	public void theChestGivesItsItemOnce() throws Exception {
		start();
		p.toField();
		p.set(hero, "posX", 168);
		p.set(hero, "posY", 300);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		Vector<?> bag = (Vector<?>) p.get(hero, "items");
		assertEquals(1, bag.size());
		assertEquals(6, p.getInt(bag.elementAt(0), "groupIndex"));
		assertEquals(2, p.getInt(bag.elementAt(0), "entryIndex"));
		Vector<?> opened = (Vector<?>) p.get(p.screen(), "openedChests");
		assertEquals(1, opened.size());
		// A second FIRE on the opened chest must add nothing.
		p.press(Phone.FIRE);
		assertEquals(1, bag.size());
	}

	@Test
	public void deathOffersRevivalAndTheRightSoftKeyReturnsToTheMenu() throws Exception {
		start();
		p.toField();
		// With 1 hp left, the slime's first hit kills and brings state 15, the revival offer.
		p.set(hero, "hp", 1);
		Object slime = monster(0);
		p.set(hero, "posX", p.getInt(slime, "posX"));
		p.set(hero, "posY", p.getInt(slime, "posY") + 30);
		p.waitFor(() -> p.gameState() == 15);
		p.paint();
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.sceneIs("MenuScreen"));
	}
}
