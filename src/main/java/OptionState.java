public final class OptionState {
	static String title = null;
	private static int sequence = 0;
	static String hint = null;
	static String tail = null;
	static int divisor = 2;
	public static int selectedKind = -1;
	public static boolean refreshPending = false;
	static boolean doubleRewardUnlocked = false;
	static boolean doubleRewardChecked = false;
	static boolean doubleRewardActive = false;
	static boolean instantSaveUnlocked = false;
	static boolean teleportUnlocked = false;
	static boolean fullStoryUnlocked = false;
	static boolean afterStoryUnlocked = false;
	static int levelLimit = 25;
	private static boolean levelCapUnlocked = false;
	static int lastKind = 0;
	static int pageIndex = 0;
	static int messageSendCount;
	private static int payAmount;
	static boolean savedFlag = false;
	private static String optionCode = "";
	private static String defaultCode = "03";

	public static String buildDescription(int kind, String i) {
		// A description is produced once per selectOption call. Clearing the flag makes later
		// calls return null until another option is selected.
		if (refreshPending) {
			switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
				// Kinds 0–10 and 13 cost 2 and kinds 11–12 cost 4. Any other kind keeps the
				// previous payAmount.
				payAmount = 2;
				break;
			case 11:
			case 12:
				payAmount = 4;
				break;
			}
			refreshPending = false;
			// With divisor 2, a cost of 2 needs 1 message and a cost of 4 needs 2.
			messageSendCount = payAmount / divisor;
			StringBuffer buffer = new StringBuffer();
			switch (kind) {
			case 0:
				optionCode = "17";
				buffer.append("开启双倍辅助(金钱,经验,物品掉落获取均翻倍)");
				break;
			case 1:
				optionCode = "06";
				buffer.append("可得到10000金币");
				break;
			case 2:
				optionCode = "15";
				buffer.append("等级提升3级");
				break;
			case 3:
				optionCode = "04";
				buffer.append("购买顶级装备 #");
				// savedIndex 0 lists item 32 of types 0, 2 and 4. Any other value lists item 32 of
				// types 1, 3 and 5.
				if (UpgradeScreen.savedIndex == 0) {
					buffer.append(new StringBuffer(String.valueOf(ItemManager.itemTypes[0].items[32].itemName)).append(",").append(ItemManager.itemTypes[2].items[32].itemName).append(",").append(ItemManager.itemTypes[4].items[32].itemName).append("/ ").toString());
				} else {
					buffer.append(new StringBuffer(String.valueOf(ItemManager.itemTypes[1].items[32].itemName)).append(",").append(ItemManager.itemTypes[3].items[32].itemName).append(",").append(ItemManager.itemTypes[5].items[32].itemName).append("/ ").toString());
				}
				break;
			case 4:
				optionCode = "17";
				buffer.append("重置技能点和属性点");
				break;
			case 7:
				buffer.append("开启即时保存功能");
				break;
			case 8:
				optionCode = "02";
				buffer.append("原地复活");
				break;
			case 9:
				optionCode = "17";
				buffer.append("开启大地图直接传送功能");
				break;
			case 10:
				optionCode = "17";
				buffer.append("购买技能点【5点】");
				break;
			case 11:
				optionCode = "01";
				buffer.append("立即优惠购买【50000金币】(开启全部完整剧情)");
				break;
			case 12:
				optionCode = "22";
				buffer.append("开启之后所有剧情");
				break;
			case 13:
				optionCode = "11";
				buffer.append("开启等级上限");
				break;
			}
			buffer.append("，需支付信息费#");
			buffer.append(payAmount);
			buffer.append("/元，需发送#");
			buffer.append(messageSendCount);
			buffer.append("/条扣费短信，#");
			buffer.append(divisor);
			buffer.append("/元^/条。请点击确定第#");
			// pageIndex is zero-based and is shown to the user as one-based.
			buffer.append(pageIndex + 1);
			buffer.append("/条扣费短信。");
			buffer.append(tail);
			return buffer.toString();
		}
		return null;
	}

	public static boolean isUnlocked(int kind) {
		boolean unlocked = false;
		switch (kind) {
		case 0:
			unlocked = doubleRewardUnlocked;
			break;
		case 7:
			unlocked = instantSaveUnlocked;
			break;
		case 9:
			unlocked = teleportUnlocked;
			break;
		case 11:
			unlocked = fullStoryUnlocked;
			break;
		case 12:
			unlocked = afterStoryUnlocked;
			break;
		case 13:
			unlocked = levelCapUnlocked;
			break;
		}
		return unlocked;
	}

	public static boolean selectOption(int kind) {
		// Re-selecting the current kind returns false and leaves refreshPending untouched.
		if(OptionState.selectedKind == kind){
			return false;
		}
		boolean unlocked = false;
		switch (kind) {
		case 0:
			unlocked = doubleRewardUnlocked;
			break;
		case 7:
			unlocked = instantSaveUnlocked;
			break;
		case 9:
			unlocked = teleportUnlocked;
			break;
		case 11:
			unlocked = fullStoryUnlocked;
			break;
		case 12:
			unlocked = afterStoryUnlocked;
			break;
		case 13:
			unlocked = levelCapUnlocked;
			break;
		}
		if (!unlocked) {
			OptionState.selectedKind = kind;
			refreshPending = true;
			// This records the music setting as it was when the option was picked.
			savedFlag = GameScreen.musicEnabled;
			GameScreen.musicPlayer.play((byte) -1, 0);
		}
		return unlocked;
	}

	public static void unlockOption(int kind) {
		switch (kind) {
		case 0:
			doubleRewardUnlocked = true;
			// Unlocking kind 0 also marks it checked and active in one step.
			doubleRewardChecked = true;
			doubleRewardActive = true;
			break;
		case 7:
			instantSaveUnlocked = true;
			break;
		case 9:
			teleportUnlocked = true;
			break;
		case 11:
			fullStoryUnlocked = true;
			break;
		case 12:
			afterStoryUnlocked = true;
			break;
		case 13:
			levelCapUnlocked = true;
			break;
		}
	}

	// 发送一条扣费短信:发往 title,内容为 hint、选项代码与序号
	static boolean sendMessage() {
		// sequence is incremented before use, so the first message carries 1. It is never reset in
		// this class.
		sequence++;
		// An empty optionCode falls back to defaultCode "03".
		String code = optionCode.equals("") ? defaultCode : optionCode;
		return SmsBilling.send(title, new StringBuffer(hint).append(code).append(sequence).toString());
	}

	public static boolean isAvailable() {
		return true;
	}
}
