import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Paid options by SMS: the offers, their confirmation, and the billing stand-in. */
public class PaidOptionTest {
	private Phone p;
	private Object screen;
	private Object hero;

	/**
	 * Each test starts its own MIDlet, so coins, the selected offer and the billing flag begin
	 * from the game's own start values.
	 */
	private void start() throws Exception {
		p = Phone.inGame();
		screen = p.screen();
		hero = p.player();
	}

	private int kind() throws Exception {
		return p.getInt(p.cls("OptionState"), "selectedKind");
	}

	private String text() throws Exception {
		return (String) p.get(screen, "smsText");
	}

	private int coins() throws Exception {
		return p.getInt(p.cls("GameScreen"), "coins");
	}

	private void openUpgrades() throws Exception {
		// The reset and the panel switch run between two frames, so no frame draws a half-opened
		// panel. Panel 14 is the state the tests expect while the offers show.
		p.still(() -> {
			p.call(p.get(screen, "upgrade"), "reset");
			p.call(screen, "openPanel", 14);
			return true;
		});
	}

	@Test
	public void eachUpgradeOfferShowsItsPriceAndMessageCount() throws Exception {
		start();
		openUpgrades();
		p.paint();
		// Offers are visited top to bottom. After each cancel, the DOWN at the bottom of the loop
		// moves to the next one.
		for (int offer = 0; offer < 5; offer++) {
			p.press(Phone.FIRE);
			// Offer 3 first asks for a side, so it takes a paint and a second FIRE before its
			// confirmation appears.
			if (offer == 3) {
				p.paint(); // 左半身, 右半身
				p.press(Phone.FIRE);
			}
			assertEquals(offer, kind());
			p.waitFor(() -> text() != null);
			// The #n placeholders are matched exactly as the text holds them.
			assertTrue(text(), text().indexOf("需支付信息费#2/元，需发送#1/条扣费短信") != -1);
			assertTrue(text().indexOf("请点击确定第#1/条扣费短信") != -1);
			p.paint();
			p.press(Phone.RIGHT_SOFT);
			// -1 means no offer is selected, which cancelling must restore.
			assertEquals(-1, kind());
			if (offer == 3) {
				p.press(Phone.RIGHT_SOFT); // back from the side choice, which starts the list over
				// With the list back at the top, three DOWNs return to offer 3 and the DOWN below
				// moves on to 4.
				p.press(Phone.DOWN);
				p.press(Phone.DOWN);
				p.press(Phone.DOWN);
			}
			p.press(Phone.DOWN);
		}
		// Cancelling every offer leaves the upgrade panel open with no text pending.
		assertEquals(14, p.gameState());
		assertTrue(((String) p.get(screen, "smsText") == null));
	}

	@Test
	public void unpaidConfirmationFailsAndGivesNothing() throws Exception {
		start();
		openUpgrades();
		p.press(Phone.DOWN); // 购买金币
		p.press(Phone.FIRE);
		p.waitFor(() -> text() != null);
		p.press(Phone.LEFT_SOFT); // send
		assertEquals(-1, kind());
		assertEquals("短信发送失败,未能开通", ((Vector<?>) p.get(screen, "dialogLines")).lastElement());
		// An unpaid send gives nothing, so the coins stay at the new game's 0.
		assertEquals(0, coins());
		assertEquals(14, p.gameState());
	}

	@Test
	public void cancellingResumesTheMusicAsItWas() throws Exception {
		start();
		p.still(() -> {
			p.call(p.get(p.cls("GameScreen"), "musicPlayer"), "play", (byte) 0, -1);
			return true;
		});
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		openUpgrades();
		p.press(Phone.FIRE);
		assertFalse((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		p.press(Phone.RIGHT_SOFT);
		assertTrue((Boolean) p.get(p.cls("GameScreen"), "musicEnabled"));
		assertEquals(0, p.getInt(p.cls("SoundPlayer"), "currentTrack"));
	}

	@Test
	public void aPaidSendOpensTenThousandGold() throws Exception {
		start();
		// The billing flag lives in the MIDlet's class, so it is reset in finally even when an
		// assertion fails.
		p.call(p.cls("SmsBilling"), "setPaid", true);
		try {
			openUpgrades();
			p.press(Phone.DOWN);
			p.press(Phone.FIRE);
			p.waitFor(() -> text() != null);
			p.press(Phone.LEFT_SOFT);
			assertEquals(10000, coins());
			assertEquals(-1, kind());
			assertEquals(1, p.getInt(p.cls("OptionState"), "sequence"));
		} finally {
			p.call(p.cls("SmsBilling"), "setPaid", false);
		}
	}

	@Test
	public void theLevelCapOffersItsUnlockInsteadOfLevellingUp() throws Exception {
		start();
		// updateStats runs after the level is set so the stats follow it. The large experience
		// gain then hits the cap at 25.
		p.set(hero, "level", 25);
		p.call(hero, "updateStats");
		p.call(hero, "addExperience", 100000);
		assertEquals(25, p.getInt(hero, "level"));
		assertEquals(13, kind());
		p.waitFor(() -> text() != null);
		assertTrue(text().startsWith("开启等级上限"));
		p.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void buyingSkillPointsAndRevivingAreOffered() throws Exception {
		start();
		// Game menu, two to the right, then 技能.
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.RIGHT);
		p.press(Phone.RIGHT);
		p.press(Phone.FIRE); // 技能
		p.press(Phone.FIRE); // 修炼, 购买点数
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(10, kind());
		// Three backs close the confirmation and then the two menus.
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		p.press(Phone.RIGHT_SOFT);
		// Zero hp brings state 15, where LEFT_SOFT asks for offer 8.
		p.set(hero, "hp", 0);
		p.waitFor(() -> p.gameState() == 15);
		p.press(Phone.LEFT_SOFT); // 复活
		assertEquals(8, kind());
		p.waitFor(() -> text() != null);
		assertTrue(text().startsWith("原地复活"));
		p.press(Phone.LEFT_SOFT); // unpaid
		assertEquals(15, p.gameState());
		assertEquals(0, p.getInt(hero, "hp"));
	}
}
