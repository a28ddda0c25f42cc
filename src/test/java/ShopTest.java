import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Shops: the town's shop keeper, buying and selling, in MicroEmulator. */
public class ShopTest {
	private Phone p;
	private Object hero;
	private Object screen;

	private void start() throws Exception {
		p = Phone.inGame();
		hero = p.player();
		screen = p.screen();
	}

	private int coins() throws Exception {
		return p.getInt(p.cls("GameScreen"), "coins");
	}

	private void coins(int value) throws Exception {
		p.set(p.cls("GameScreen"), "coins", value);
	}

	/** Runs the shop keeper's branch: beid 5 buys (shop 0), beid 6 sells. */
	private Object open(final int beid) throws Exception {
		// The shop field is read only after state 12, which these tests treat as the shop being
		// open, and after one painted frame.
		p.still(() -> p.call(screen, "gotoEvent", beid) == null);
		p.waitFor(() -> p.gameState() == 12);
		p.paint();
		return p.get(screen, "shop");
	}

	private Vector<?> dialogs() throws Exception {
		return (Vector<?>) p.get(screen, "dialogLines");
	}

	/** Walks up to the shop keeper and picks his choice: 0 买东西, 1 装备店, 2 卖东西, 3 赌一把, 4 离开. */
	private void askTheShopKeeper(int choice) throws Exception {
		// This is the spot below the shop keeper, and holding UP turns the hero toward him so that
		// FIRE speaks to him.
		p.set(hero, "posX", 224);
		p.set(hero, "posY", 140);
		p.hold(Phone.UP, 8);
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "speech") != null);
		// A wrong spot fails here rather than later in the choice list.
		assertEquals("店主", p.get(screen, "speaker"));
		// The first FIRE ends the greeting, and the second wait holds until the choices are shown.
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "choiceNames") != null);
		// The choice is counted in DOWN presses from the first entry, so 3 reaches 赌一把.
		for (int i = 0; i < choice; i++) {
			p.press(Phone.DOWN);
		}
		p.press(Phone.FIRE);
	}

	@Test
	public void theShopKeeperOpensTheShopWhichClosesBackToTheWorld() throws Exception {
		start();
		askTheShopKeeper(0);
		p.waitFor(() -> p.gameState() == 12);
		p.paint();
		p.press(Phone.RIGHT_SOFT);
		// It waits for both the world state and the end of the event, so that the next talk does
		// not start inside a running event.
		p.waitFor(() -> p.gameState() == 10 && p.get(screen, "runEvent") == null);
	}

	@Test
	public void theShopKeeperAlsoOpensTheEquipmentShopAndAGambleForItsPrice() throws Exception {
		start();
		askTheShopKeeper(1);
		p.waitFor(() -> p.gameState() == 12);
		// Shop 1 is the equipment shop, where 买东西 opens shop 0.
		assertEquals(1, p.getInt(p.get(screen, "shop"), "shopIndex"));
		p.press(Phone.RIGHT_SOFT);
		p.waitFor(() -> p.gameState() == 10 && p.get(screen, "runEvent") == null);

		askTheShopKeeper(3); // with no gold
		p.waitFor(() -> p.get(screen, "speech") != null);
		assertTrue(((String[]) p.get(screen, "speech"))[0].startsWith("赌一把要20金"));
		p.press(Phone.FIRE);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		coins(100);
		Vector<?> bag = (Vector<?>) p.get(hero, "items");
		// With the bag emptied, a size of 1 can only be the gamble's prize.
		bag.removeAllElements();
		askTheShopKeeper(3);
		p.waitFor(() -> p.get(screen, "runEvent") == null);
		// The 20 gold price is taken whether or not anything is won: 100 - 20 = 80.
		assertEquals(80, coins());
		assertTrue(bag.size() == 1 || dialogs().contains("什么也没有得到"));
	}

	@Test
	public void buyingTwoPotionsCostsTheirPriceAndFillsTheBag() throws Exception {
		start();
		coins(100);
		Object shop = open(5);
		p.press(Phone.FIRE); // 药品
		p.still(() -> { // a category of two is drawn as well
			((Vector<?>) p.get(shop, "infos")).setSize(2);
			p.call(screen, "paint", javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
			return true;
		});
		p.press(Phone.FIRE); // 小还丹, 20 each
		p.press(Phone.UP); // two of them
		p.press(Phone.FIRE); // the confirmation starts on 是
		p.paint();
		p.press(Phone.FIRE);
		// Two at 20 each: 100 - 2 * 20 = 60.
		assertEquals(60, coins());
		assertTrue((Boolean) p.call(hero, "hasItem", 6, 0, 2));
	}

	@Test
	public void withoutEnoughGoldNothingIsBought() throws Exception {
		start();
		// This is below the 20 gold of a single 小还丹, so the refusal must leave both the gold and
		// the bag untouched.
		coins(10);
		open(5);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE); // one
		p.press(Phone.FIRE); // 是
		assertEquals("金币不足", dialogs().lastElement());
		assertEquals(10, coins());
		assertTrue(((Vector<?>) p.get(hero, "items")).isEmpty());
	}

	@Test
	public void spearsStayUnsoldUntilTheQuestIsDone() throws Exception {
		start();
		coins(1000);
		p.still(() -> {
			// This opens the equipment shop directly, without the keeper's talk; 12 is the state
			// the other tests wait for as the open shop.
			p.set(screen, "shop", p.cls("ShopPanel").getConstructors()[0].newInstance(screen, 1)); // 装备店
			p.call(screen, "openPanel", 12);
			return true;
		});
		p.press(Phone.RIGHT); // 枪
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.press(Phone.FIRE); // 是
		assertEquals("未完成任务装备不能使用", dialogs().lastElement());
		// The quest is not done in a new game, so the spear is refused with gold to spare and
		// nothing is charged.
		assertEquals(1000, coins());
	}

	@Test
	public void sellingGivesATenthOfThePrice() throws Exception {
		start();
		// Starting from 0 makes the gold afterwards equal to the sale: 50 / 10 = 5.
		coins(0);
		p.call(hero, "addItems", p.call(p.cls("ItemManager"), "createRef", 0, 1), 1); // 竹剑, 50
		Object shop = open(6);
		p.press(Phone.FIRE); // 装备
		p.press(Phone.FIRE); // the sword
		p.press(Phone.FIRE); // 卖出
		p.press(Phone.RIGHT_SOFT); // back from the confirmation to the options
		// RIGHT_SOFT on the confirmation must go back to the options, state 2, and not leave the
		// shop.
		assertEquals(2, p.getInt(shop, "state"));
		p.press(Phone.FIRE); // 卖出
		// Unlike the buy confirmation, this one needs DOWN to reach 是.
		p.press(Phone.DOWN); // 是
		p.paint();
		p.press(Phone.FIRE);
		assertEquals(5, coins());
		assertTrue(((Vector<?>) p.get(hero, "items")).isEmpty());
	}

	@Test
	public void questItemsAreNotSold() throws Exception {
		start();
		p.call(hero, "addItems", p.call(p.cls("ItemManager"), "createRef", 7, 0), 1);
		Object shop = open(6);
		// the sale's categories list no quest items; the panel refuses one all the same
		p.still(() -> {
			// Setting infos by hand puts the quest item where the sale's own categories would
			// leave it out.
			p.set(shop, "infos", p.call(hero, "filterItems", 3));
			p.call(shop, "chooseOption", "卖出");
			return true;
		});
		assertEquals("任务物品不能卖出", dialogs().lastElement());
		assertFalse(((Vector<?>) p.get(hero, "items")).isEmpty());
	}
}
