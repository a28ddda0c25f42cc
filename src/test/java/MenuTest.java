import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The in-game menu: each tab in the running game, and the rules under them. */
public class MenuTest {
	private Phone p;
	private Object hero;
	private Object screen;
	private Object menu;

	private void start() throws Exception {
		p = Phone.inGame();
		hero = p.player();
		screen = p.screen();
		menu = p.get(screen, "menu");
	}

	/** Opens the game menu on a tab: 0 status, 1 bag, 2 skills, 3 tasks, 4 system. */
	private void openTab(int tab) throws Exception {
		p.press(Phone.LEFT_SOFT);
		// The menu is open right after the press, so each RIGHT moves the tab cursor from tab 0.
		assertEquals(11, p.gameState());
		for (int i = 0; i < tab; i++) {
			p.press(Phone.RIGHT);
		}
		p.press(Phone.FIRE);
		assertEquals(tab, p.getInt(menu, "mode"));
		p.paint();
	}

	private void give(int type, int id, int count) throws Exception {
		p.call(hero, "addItems", p.call(p.cls("ItemManager"), "createRef", type, id), count);
	}

	private Vector<?> dialogs() throws Exception {
		return (Vector<?>) p.get(screen, "dialogLines");
	}

	private void closeDialogs() throws Exception {
		// Each FIRE must remove a dialog line, or this loop never ends.
		while (!dialogs().isEmpty()) {
			p.press(Phone.FIRE);
		}
	}

	@Test
	public void theLeftSoftKeyOpensTheMenuAndTheRightOneReturnsToTheWorld() throws Exception {
		start();
		p.press(Phone.LEFT_SOFT);
		assertEquals(11, p.gameState());
		p.paint();
		p.press(Phone.RIGHT_SOFT);
		assertEquals(10, p.gameState());
		// Walking down shows that keys reach the hero again, not the menu.
		p.hold(Phone.DOWN, 4);
		assertTrue(p.getInt(hero, "posY") > 176);
	}

	@Test
	public void statusPointsAreSpentAfterTheConfirmation() throws Exception {
		start();
		int points = p.getInt(hero, "statPoints");
		int maxHp = p.getInt(hero, "maxHp");
		openTab(0);
		p.press(Phone.RIGHT); // one point on the first stat
		// The point is taken on the key press, before any confirmation.
		assertEquals(points - 1, p.getInt(hero, "statPoints"));
		p.press(Phone.FIRE);
		assertEquals(1, p.getInt(menu, "subMode")); // 是否确定属性分配？
		p.paint();
		p.press(Phone.LEFT); // 是
		p.press(Phone.FIRE);
		// One point on the first stat is worth 10 max HP once confirmed.
		assertEquals(maxHp + 10, p.getInt(hero, "maxHp"));
		// Only the confirmation saves the spent points; hasBonus false means nothing is left
		// pending.
		assertEquals(points - 1, p.getInt(hero, "savedStatPoints"));
		assertFalse((Boolean) p.call(hero, "hasBonus"));
	}

	@Test
	public void anItemIsEquippedThenTakenOff() throws Exception {
		start();
		give(0, 0, 1);
		int strength = p.getInt(hero, "strength");
		openTab(1);
		p.press(Phone.DOWN); // into the item grid
		p.press(Phone.FIRE); // 装备, 鉴定, 物品整理, 物品详情
		p.paint();
		p.press(Phone.FIRE);
		assertNotNull(((Object[]) p.get(hero, "equipment"))[0]);
		assertEquals(strength + 3, p.getInt(hero, "strength"));
		p.press(Phone.UP); // back to the category line
		p.press(Phone.UP); // onto the equipment slots
		p.press(Phone.FIRE); // 卸下
		p.press(Phone.FIRE);
		assertNull(((Object[]) p.get(hero, "equipment"))[0]);
		assertEquals(strength, p.getInt(hero, "strength"));
		// The taken-off item goes back into the bag as its only entry.
		assertEquals(1, ((Vector<?>) p.get(hero, "items")).size());
		// boots, in the last slot, still count when the stats are reckoned again
		int evasion = p.getInt(hero, "evasion");
		assertTrue((Boolean) p.call(hero, "equipItem", p.call(p.cls("ItemManager"), "createRef", 5, 0)));
		// updateStats must reckon every slot up to the last one, or the boots' evasion is lost.
		p.call(hero, "updateStats");
		assertEquals(evasion + 1, p.getInt(hero, "evasion"));
		// a piece of a group after the boots is worn in the last slot, and taken off from there
		Object piece = p.call(p.cls("ItemManager"), "createRef", 6, 0);
		assertTrue((Boolean) p.call(hero, "equipItem", piece));
		p.call(hero, "unequipItem", piece);
		// The piece is worn in slot 5, so taking it off must clear that slot.
		assertNull(((Object[]) p.get(hero, "equipment"))[5]);
	}

	@Test
	public void identifyingAnItemCostsGoldAndFillsItsHoles() throws Exception {
		start();
		give(0, 2, 2); // two swords, two holes each
		// coins is a static field, so it is set on the class, not on the screen.
		p.set(p.cls("GameScreen"), "coins", 300);
		openTab(1);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.press(Phone.DOWN); // 鉴定
		p.press(Phone.FIRE);
		assertTrue((Boolean) p.get(menu, "identifyConfirm")); // 鉴定需200金
		p.paint();
		p.press(Phone.UP); // 是
		p.press(Phone.FIRE);
		// 300 gold less the 200 charged leaves 100.
		assertEquals(100, p.getInt(p.cls("GameScreen"), "coins"));
		int[] holes = (int[]) p.get(((Vector<?>) p.get(hero, "items")).elementAt(0), "slots");
		// -1 marks a hole that is still empty.
		assertTrue(holes[0] != -1 && holes[1] != -1);
		holes = (int[]) p.get(((Vector<?>) p.get(hero, "items")).elementAt(1), "slots");
		assertTrue(holes[0] == -1 && holes[1] == -1); // the other sword is not identified with it
		assertEquals("装备鉴定成功", dialogs().lastElement());
	}

	@Test
	public void aPotionIsUsedAndAnotherIsSetOnTheStarKey() throws Exception {
		start();
		give(6, 0, 2);
		// HP 5 plus a potion's 50 gives 55, both in the menu and on the star key.
		p.set(hero, "hp", 5);
		openTab(1);
		p.press(Phone.RIGHT); // 道具
		p.press(Phone.DOWN);
		p.press(Phone.FIRE); // 使用, 快捷键, 物品整理, 物品详情
		p.press(Phone.FIRE);
		assertEquals(55, p.getInt(hero, "hp"));
		p.press(Phone.FIRE);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE); // 快捷键: *键, #键
		p.press(Phone.FIRE);
		// Row 0 of quickSlots is the star key, and it now holds item type 6.
		assertEquals(6, ((int[][]) p.get(hero, "quickSlots"))[0][0]);
		// The first press leaves the bag, the second leaves the menu.
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		assertEquals(10, p.gameState());
		p.set(hero, "hp", 5);
		p.press('*');
		assertEquals(55, p.getInt(hero, "hp"));
		// Both potions are gone: one used from the menu, one from the star key.
		assertFalse((Boolean) p.call(hero, "hasItem", 6, 0, 1));
	}

	@Test
	public void aLearnedSkillCastsOnKeyOneAndHurtsAMonster() throws Exception {
		start();
		openTab(2);
		p.press(Phone.FIRE); // 修炼, 购买点数
		p.press(Phone.FIRE);
		assertNotNull(((Object[]) p.get(hero, "skills"))[0]);
		// Learning the skill spends the only skill point.
		assertEquals(0, p.getInt(hero, "skillPoints"));
		closeDialogs();
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		p.toField();
		p.press(Phone.UP);
		Object slime = ((Vector<?>) p.get(screen, "monsters")).elementAt(0);
		int mana = p.getInt(hero, "mana");
		p.set(slime, "hp", 500);
		p.set(slime, "posX", p.getInt(hero, "posX"));
		// The hero faces up, so the slime is put 24 pixels above him, in reach of the cast.
		p.set(slime, "posY", p.getInt(hero, "posY") - 24);
		p.press('1');
		// The damage lands on a later frame, not on the key press.
		p.waitFor(() -> p.getInt(slime, "hp") < 500);
		assertTrue(p.getInt(hero, "mana") < mana);
	}

	private void learn(int id) throws Exception {
		Object info = p.call(p.cls("SkillManager"), "getSkill", id);
		Object skill = p.cls("ScreenObject").getConstructors()[0].newInstance(screen, p.get(info, "aniId"), id, 1);
		p.call(p.cls("ObjectManager"), "applyLevel", skill);
		((Object[]) p.get(hero, "skills"))[id] = skill;
	}

	private boolean casting() throws Exception {
		return (Boolean) p.get(hero, "casting");
	}

	private int waitingBolts() throws Exception {
		// Bolts that are queued but have not fallen yet are the objects not alive in either list.
		Vector<?> objs = (Vector<?>) p.call(p.cls("GameScreen"), "concatObjects", p.get(screen, "activeItems"), p.get(screen, "items2"));
		int n = 0;
		for (int i = 0; i < objs.size(); i++) {
			if (!(Boolean) p.get(objs.elementAt(i), "alive")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void skillsCastAgainAfterAFlightAndAfterAHitCutsTheCastShort() throws Exception {
		start();
		p.still(() -> {
			learn(0); // 烈火斩 on key 1
			learn(4); // 雷霆击 on key 3
			learn(12); // 天雷破 on key 9
			// Stats are reckoned again so the learned skills take effect before the field is
			// entered.
			p.call(hero, "recalcStats");
			return true;
		});
		p.toField();
		p.press(Phone.UP);
		Object slime = ((Vector<?>) p.get(screen, "monsters")).elementAt(0);
		p.set(slime, "hp", 500);
		p.set(slime, "posX", p.getInt(hero, "posX"));
		p.set(slime, "posY", p.getInt(hero, "posY") - 40);
		p.press('3'); // flies up and hurts the slime
		p.waitFor(() -> p.getInt(slime, "hp") < 500);
		p.set(slime, "posX", 0);
		p.waitFor(() -> !casting());
		int mana = p.getInt(hero, "mana");
		p.press('1');
		assertTrue(p.getInt(hero, "mana") < mana);
		p.waitFor(() -> !casting());
		// The skill cannot be cast again until its 25-frame delay has passed.
		p.frames(25); // 烈火斩's delay
		p.press('1');
		p.still(() -> p.call(hero, "setAnim", 0, 10, 1) == null); // a monster's hit before the blow
		p.waitFor(() -> !casting());
		p.frames(25);
		// Mana is refilled so its cost never decides whether the cast starts.
		p.set(hero, "mana", 100);
		p.press('9'); // 天雷破: its bolts fall one after another
		p.still(() -> p.call(hero, "setAnim", 0, 10, 1) == null); // a hit while they wait does not stop them
		p.frames(3);
		assertTrue(waitingBolts() > 0);
		p.waitFor(() -> waitingBolts() == 0 && !casting());
		p.frames(40);
		p.set(hero, "mana", 100);
		p.press('9');
		p.waitFor(() -> p.getInt(hero, "anim") < 8); // the hero walks again while the bolts wait
		p.still(() -> {
			assertTrue(casting());
			// After the reload, a cast must be possible again; otherwise the zero-mana press below
			// would show no notice.
			p.call(screen, "loadMap", p.getInt(screen, "stage"), p.getInt(hero, "posX"), p.getInt(hero, "posY"), 0); // a door or REINIT
			return true;
		});
		p.set(hero, "mana", 0);
		p.press('1');
		assertTrue(((Vector<?>) p.get(screen, "notices")).contains("魔力不足"));
	}

	@Test
	public void aLongDetailIsReadFromItsNameToItsLastLine() throws Exception {
		start();
		give(0, 0, 1); // 木剑, with its set bonuses
		openTab(1);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		for (int i = 0; i < 3; i++) {
			p.press(Phone.DOWN); // 物品详情
		}
		p.press(Phone.FIRE);
		String text = (String) dialogs().elementAt(0);
		assertTrue(text.startsWith("@木剑"));
		p.paint();
		// The dialog wraps at the screen width less 20 pixels.
		int lines = ((String[]) p.call(p.cls("RenderHelper"), "wrapText", text, p.getInt(p.canvas, "screenWidth") - 20)).length;
		// Example: height 220 and line height 12 give 206 / 14 = 14 rows; with 20 lines the top
		// stops at 6.
		int rows = (p.getInt(p.canvas, "screenHeight") - 14) / (p.getInt(screen, "lineHeight") + 2);
		for (int i = 0; i < lines; i++) {
			p.press(Phone.DOWN);
		}
		// Extra DOWN presses do not scroll past the last line.
		assertEquals(lines - rows, p.getInt(screen, "dialogTop")); // the last line is the box's last row
		p.paint();
		p.press(Phone.UP);
		assertEquals(lines - rows - 1, p.getInt(screen, "dialogTop"));
		p.press(Phone.FIRE);
		assertTrue(dialogs().isEmpty());
	}

	@Test
	public void theTaskListShowsTheTakenTaskWithItsKills() throws Exception {
		start();
		((int[]) p.get(hero, "taskStates"))[0] = 1;
		p.set(hero, "trackedTask", 0);
		// The 2 in the first row is the kill count shown at the end of the text.
		p.set(screen, "killCounts", new int[][] { { 0, 2 } });
		openTab(3);
		assertEquals("清除史莱姆", ((String[]) p.get(menu, "taskNames"))[0]);
		p.press(Phone.FIRE);
		String text = (String) dialogs().elementAt(0);
		assertTrue(text.startsWith("村外的史莱姆作乱"));
		assertTrue(text.endsWith("已杀死#2/只"));
		p.paint();
	}

	@Test
	public void theSystemTabSwitchesMusicAndReturnsToTheMainMenu() throws Exception {
		start();
		// The gained level must not carry into the new game started below.
		p.call(hero, "levelUp"); // a level gained in this game
		openTab(4);
		p.press(Phone.DOWN);
		p.press(Phone.DOWN); // 音乐
		p.press(Phone.FIRE);
		p.press(Phone.RIGHT); // 音乐开
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		p.press(Phone.RIGHT_SOFT);
		for (int i = 0; i < 4; i++) {
			p.press(Phone.DOWN); // 返回主菜单
		}
		p.press(Phone.FIRE);
		p.paint();
		p.press(Phone.UP); // 是
		p.press(Phone.FIRE);
		p.waitFor(() -> p.sceneIs("MenuScreen"));
		// a new game starts from the first level's stats again
		p.press(Phone.FIRE);
		p.waitFor(() -> p.stateOf("MenuScreen") == 99);
		p.press(Phone.FIRE);
		p.waitFor(() -> (Boolean) p.get(p.menu(), "introShowing"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.sceneIs("GameScreen") && p.gameState() == 10);
		assertEquals(5, p.getInt(p.player(), "strength2"));
	}

	@Test
	public void equipmentNeedsItsLevelAndSpearsNeedTheQuest() throws Exception {
		start();
		Object sword = p.call(p.cls("ItemManager"), "createRef", 0, 1); // level 3
		assertFalse((Boolean) p.call(hero, "equipItem", sword));
		assertEquals("未达到此装备等级", dialogs().lastElement());
		Object spear = p.call(p.cls("ItemManager"), "createRef", 1, 0);
		assertFalse((Boolean) p.call(hero, "equipItem", spear));
		assertEquals("未完成任务装备不能使用", dialogs().lastElement());
		// questDone is a static int on Hero, so setting it unlocks spears for any hero.
		p.set(p.cls("Hero"), "questDone", 1);
		assertTrue((Boolean) p.call(hero, "equipItem", spear));
	}

	@Test
	public void pointsCannotBeOverspentAndCancellingGivesThemBack() throws Exception {
		start();
		int points = p.getInt(hero, "statPoints");
		int strength = p.getInt(hero, "strength2");
		// Two presses more than the points available must not push statPoints below zero.
		for (int i = 0; i < points + 2; i++) {
			p.call(hero, "addBonus", 0, 1);
		}
		assertEquals(0, p.getInt(hero, "statPoints"));
		assertEquals(strength + points, p.getInt(hero, "strength2"));
		// Taking back a point is refused where none was added.
		p.call(hero, "addBonus", 1, -1); // nothing was added there to take back
		assertEquals(0, p.getInt(hero, "statPoints"));
		// clearBonus gives back every unconfirmed point and its stat.
		p.call(hero, "clearBonus");
		assertEquals(points, p.getInt(hero, "statPoints"));
		assertEquals(strength, p.getInt(hero, "strength2"));
	}

	@Test
	public void skillsNeedTheirPrerequisitePassivesAddTheirShareAndStanceSkillsTheQuest() throws Exception {
		start();
		Class<?> skills = p.cls("SkillManager");
		assertFalse((Boolean) p.call(skills, "canLearn", hero, 4));
		// a next-rank skill that needs nothing is no one's child
		Object thunder = p.call(skills, "getSkill", 4);
		Object needs = p.get(thunder, "needIds");
		// needIds is put back right after, so the tree below still shows what 雷霆击 needs.
		p.set(thunder, "needIds", null);
		assertNull(p.call(skills, "getChild", p.call(skills, "getSkill", 0)));
		p.set(thunder, "needIds", needs);
		openTab(2);
		p.still(() -> {
			// With the icon image cleared, the skill tree has to load it while it draws.
			p.set(skills, "iconImage", null); // the tree is the first to draw the icons
			p.call(screen, "paint", javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
			return true;
		});
		p.frames(15); // the tree's cursor glides into place before it can move
		p.press(Phone.DOWN); // 雷霆击, which needs 烈火斩
		p.press(Phone.FIRE);
		assertEquals(1, ((String[]) p.get(menu, "actionNames")).length); // only 购买点数
		p.press(Phone.RIGHT_SOFT);
		p.frames(15);
		p.press(Phone.UP);
		p.frames(15);
		p.press(Phone.RIGHT); // 疾风刺, a stance skill
		p.press(Phone.FIRE);
		assertEquals("未完成任务技能未开通", dialogs().lastElement());
		closeDialogs();
		p.frames(15);
		p.press(Phone.RIGHT); // 铁骨, passive: physical attack +5%
		int strength = p.getInt(hero, "strength");
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		assertNotNull(((Object[]) p.get(hero, "skills"))[2]);
		assertEquals(5, p.getInt(p.get(screen, "objectManager"), "strengthPercent"));
		// Integer percent: with strength 40, 40 + 40 * 5 / 100 = 42.
		assertEquals(strength + strength * 5 / 100, p.getInt(hero, "strength"));
	}
}
