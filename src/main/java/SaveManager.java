import javax.microedition.rms.RecordStore;

public final class SaveManager {
	private byte buffer[] = null;
	private GameScreen timer;

	private GameCanvas game;
	private int position = 0;

	public SaveManager(GameScreen timer, GameCanvas game) {
		this.timer = timer;
		this.game = game;
		position = 0;
	}

	public final void load() {
		RecordStore recordstore = null;
		try {

			recordstore = RecordStore.openRecordStore(GameCanvas.gameName + "GameStore", true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}

			position = 0;

			buffer = recordstore.getRecord(1);
			OptionState.doubleRewardUnlocked = readBoolean();
			OptionState.doubleRewardActive = readBoolean();
			OptionState.doubleRewardChecked = readBoolean();
			OptionState.instantSaveUnlocked = readBoolean();
			OptionState.teleportUnlocked = readBoolean();
			OptionState.fullStoryUnlocked = readBoolean();
			OptionState.afterStoryUnlocked = readBoolean();
			OptionState.levelLimit = readInt();

			for (int i = 0; i < game.slotLabels.length; i++) {

				if (readBoolean() == false)
				{
					
					continue;
				} 
					int t = readInt();
					game.setSlotTime(i, t);

			
			}
			recordstore.closeRecordStore();
		} catch (Exception exception1) {
			System.out.println("load game error");
			close(recordstore);
		}

	}

	public final void save(int slot) {
		
		  // slot 99 skips the slot list and the slot-only data
		  if(slot!=99){
		  RecordStore recordstore = null;
		  try
		  {
		  buffer = null;
		  buffer = new byte[0x2710];
		  position = 0;
		  writeBoolean(OptionState.doubleRewardUnlocked);
		  writeBoolean(OptionState.doubleRewardActive);
		  writeBoolean(OptionState.doubleRewardChecked);
		  writeBoolean(OptionState.instantSaveUnlocked);
		  writeBoolean(OptionState.teleportUnlocked);
		  writeBoolean(OptionState.fullStoryUnlocked);
		  writeBoolean(OptionState.afterStoryUnlocked);
		  writeInt(OptionState.levelLimit);
		  recordstore = RecordStore.openRecordStore(GameCanvas.gameName +
		  "GameStore", true); 
		  timer.playTime+=(System.currentTimeMillis()-timer.startTime)/1000/60+1;
		  timer.startTime=System.currentTimeMillis();
		  
		  game.setSlotTime(slot,timer.playTime); 
		  for(int i=0;i<game.slotLabels.length;i++){
		  if(game.slotLabels[i].equals("空")){ 
			  writeBoolean(false);
			  
		  }else{ writeBoolean(true); 
		  int e=game.slotLabels[i].indexOf(":",0); 
		  writeInt(Integer.parseInt(game.slotLabels[i].substring(0,e))*60+Integer.parseInt(game.slotLabels[i].substring(e+1,game.slotLabels[i].length()))); }
		  }
		  
		  if(recordstore.getNumRecords()==0) { recordstore.addRecord(buffer, 0,
		  position); }else { recordstore.setRecord(1, buffer, 0, position); }
		  recordstore.closeRecordStore();
		  
		  
		  }
		  catch(Exception exception){ System.out.println("save game error"); close(recordstore); } }
		 
		RecordStore recordstore = null;
		try {
			buffer = null;
			buffer = new byte[0x2710];
			position = 0;

			recordstore =
					RecordStore.openRecordStore(GameCanvas.gameName + "Game" + slot, true);

			writeInt(GameCanvas.difficulty);
			if(slot!=99){
			writeInt(timer.player.posX);
			writeInt(timer.player.posY);
			writeInt(timer.player.anim % 4);
			writeInt(GameScreen.stage);
			}
			writeBoolean(timer.player.stanceFlag);
			writeBoolean(timer.shopUnlocked);
			writeInt(GameScreen.coins);
			writeInt(Hero.questDone);
			writeBoolean(timer.boatUnlocked);
			writeInt(timer.boatState);
			writeInt(timer.player.hp);
			writeInt(timer.player.maxHp);
			writeInt(Player.killCount);
			writeInt(Player.deathCount);
			writeInt(Player.escapeCount);
			writeInt(Player.battleCount);
			writeInt(timer.player.mana);
			writeInt(timer.player.maxMana);
			writeInt(timer.player.exp);
			writeInt(timer.player.expNeeded);
			writeInt(timer.player.agility);
			writeInt(timer.player.evasion);
			writeInt(timer.player.strength2);
			writeInt(timer.player.agility2);
			writeInt(timer.player.intellect2);
			writeInt(timer.player.vitality);
			writeInt(Hero.strengthExtra);
			writeInt(Hero.agilityExtra);
			writeInt(Hero.intellectExtra);
			writeInt(Hero.vitalityExtra);
			writeInt(Player.questCount);
			writeInt(Player.stepCount);
			writeInt(Player.saveCount);
			writeInt(Player.restCount);
			
			if(slot!=99){
			
			for (int i = 0; i < timer.reputation.length; i++) {
				writeInt(timer.reputation[i]);
			}

			int size = timer.openedChests.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				int[] obj = (int[]) timer.openedChests.elementAt(i);
				writeInt(obj[0]);
				writeInt(obj[1]);

			}

			size = timer.killCounts.length;
			writeInt(size);
			for (int i = 0; i < size; i++) {

				writeInt(timer.killCounts[i][0]);
				writeInt(timer.killCounts[i][1]);

			}

			for (int i = 0; i < ArrayStore.entries.length; i++) {
				writeInt(ArrayStore.entries[i].state);
				writeBoolean(ArrayStore.entries[i].alive);

			}

			size = timer.deletedObjects.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) timer.deletedObjects.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);
				writeInt(data[2]);

			}
			size = timer.doneEvents.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) timer.doneEvents.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);

			}
			size = timer.movedObjects.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) timer.movedObjects.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);
				writeInt(data[2]);
				writeInt(data[3]);

			}

			size = timer.removedObjects.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) timer.removedObjects.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);

			}
			}
			writeInt(timer.player.level);
			writeInt(timer.player.exp);

			int size = timer.questDrops.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				int[] obj = (int[]) timer.questDrops.elementAt(i);
				writeInt(obj[0]);
				writeInt(obj[1]);
				writeInt(obj[2]);
				writeInt(obj[3]);
			}

			size = timer.player.items.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				Slot it = (Slot) timer.player.items.elementAt(i);
				writeInt(it.groupIndex);
				writeInt(it.entryIndex);
				writeInt(it.count);
				if (it.slots != null) {
					writeBoolean(true);
					for (int j = 0; j < it.slots.length; j++) {
						writeInt(it.slots[j]);
					}

				} else {
					writeBoolean(false);
				}
			}

			for (int i = 0; i < timer.player.equipment.length; i++) {
				Slot it = timer.player.equipment[i];
				if (it != null) {
					writeBoolean(true);

					writeInt(it.groupIndex);
					writeInt(it.entryIndex);
					writeInt(it.count);
					if (it.slots != null) {
						writeBoolean(true);
						for (int j = 0; j < it.slots.length; j++) {
							writeInt(it.slots[j]);
						}

					} else
						writeBoolean(false);

				} else {
					writeBoolean(false);
				}
			}

			writeInt(timer.player.skillPoints);

			writeInt(timer.player.statPoints);

			writeInt(timer.player.savedStatPoints);

			writeInt(timer.player.trackedTask);
			
			if(slot!=99){

			for (int i = 0; i < timer.player.taskStates.length; i++) {
				writeInt(timer.player.taskStates[i]);
				writeInt(MenuData.entries[i].stage);
				writeBoolean(MenuData.entries[i].finished);
			}

			for (int i = 0; i < timer.player.quickSlots.length; i++) {
				writeInt(timer.player.quickSlots[i][0]);
				writeInt(timer.player.quickSlots[i][1]);
			}

			for (int i = 0; i < timer.player.titles.length; i++) {
				writeInt(timer.player.titles[i]);
			}
			writeInt(timer.player.currentTitle);
             }
			for (int i = 0; i < timer.player.skills.length; i++) {
				ScreenObject skill = timer.player.skills[i];
				if (skill == null) {
					writeBoolean(false);
					continue;
				}
				writeBoolean(true);
				writeInt(skill.type);
				writeInt(skill.id);
				writeInt(skill.level);
			}
			if (recordstore.getNumRecords() == 0) {
				recordstore.addRecord(buffer, 0, position);
			} else {
				recordstore.setRecord(1, buffer, 0, position);
			}
			recordstore.closeRecordStore();
			if(slot!=99)
			timer.addMessage("保存成功");
		} catch (Exception exception) {
			System.out.println("save game error");
			close(recordstore);
			if(slot!=99)
			timer.addMessage("保存失败");
		}
	}

	public final boolean loadSlot(int slot) {
		    
			if(slot!=99){
		    
			if (game.slotLabels[slot].endsWith("空"))
				return false;
			int e=game.slotLabels[slot].indexOf(":",0);
			int min=Integer.parseInt(game.slotLabels[slot].substring(0,e));
			
			int sec=Integer.parseInt(game.slotLabels[slot].substring(e+1,game.slotLabels[slot].length()));
			timer.playTime=min*60+sec;
			timer.startTime=System.currentTimeMillis();
			}
		

		RecordStore recordstore = null;
		try {
			recordstore =
					RecordStore.openRecordStore(GameCanvas.gameName + "Game" + slot, true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return false;
			}
			buffer = recordstore.getRecord(1);
			position = 0;
			GameCanvas.difficulty = readInt();
			if(slot!=99){
			timer.player.posX = readInt();
			timer.player.posY = readInt();
			timer.player.anim = readInt();
			GameScreen.stage = readInt();
			}
			timer.player.stanceFlag = readBoolean();
			timer.shopUnlocked = readBoolean();
			GameScreen.coins = readInt();
			Hero.questDone = readInt();
			timer.boatUnlocked = readBoolean();
			timer.boatState = readInt();
			timer.player.hp = readInt();
			timer.player.maxHp = readInt();
			Player.killCount = readInt();
			Player.deathCount = readInt();
			Player.escapeCount = readInt();
			Player.battleCount = readInt();
			timer.player.mana = readInt();
			timer.player.maxMana = readInt();
			timer.player.exp = readInt();
			timer.player.expNeeded = readInt();
			timer.player.agility = readInt();
			timer.player.evasion = readInt();
			timer.player.strength2 = readInt();
			timer.player.agility2 = readInt();
			timer.player.intellect2 = readInt();
			timer.player.vitality = readInt();
			Hero.strengthExtra = readInt();
			Hero.agilityExtra = readInt();
			Hero.intellectExtra = readInt();
			Hero.vitalityExtra = readInt();
			Player.questCount = readInt();
			Player.stepCount = readInt();
			Player.saveCount = readInt();
			Player.restCount = readInt();
			if(slot!=99){

			for (int i = 0; i < timer.reputation.length; i++) {
				timer.reputation[i] = readInt();
			}

			int size = readInt();
			for (int i = 0; i < size; i++) {
				int obj[] = new int[2];

				obj[0] = readInt();
				obj[1] = readInt();
				timer.openedChests.addElement(obj);
			}
			size = readInt();

			timer.killCounts = new int[size][2];
			for (int i = 0; i < size; i++) {

				timer.killCounts[i][0] = readInt();
				timer.killCounts[i][1] = readInt();

			}

			for (int i = 0; i < ArrayStore.entries.length; i++) {
				ArrayStore.entries[i].state = readInt();
				ArrayStore.entries[i].alive = readBoolean();
			}

			size = readInt();

			for (int i = 0; i < size; i++) {
				int[] data = new int[3];
				data[0] = readInt();
				data[1] = readInt();
				data[2] = readInt();

				timer.deletedObjects.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[2];
				data[0] = readInt();
				data[1] = readInt();

				timer.doneEvents.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[4];
				data[0] = readInt();
				data[1] = readInt();
				data[2] = readInt();
				data[3] = readInt();

				timer.movedObjects.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[4];
				data[0] = readInt();
				data[1] = readInt();

				timer.removedObjects.addElement(data);
			}
			}
			timer.player.level = readInt();
			timer.player.exp = readInt();

			int size = readInt();
			for (int i = 0; i < size; i++) {
				int[] obj = new int[4];

				obj[0] = readInt();
				obj[1] = readInt();
				obj[2] = readInt();
				obj[3] = readInt();
				timer.questDrops.addElement(obj);
			}

			size = readInt();
			for (int i = 0; i < size; i++) {
				Slot it = ItemManager.createRef(readInt(),
						readInt());
				it.count = readInt();
				boolean exit = readBoolean();
				if (exit) {
					for (int j = 0; j < it.slots.length; j++)
						it.slots[j] = readInt();
				}
				timer.player.items.addElement(it);

			}
			for (int i = 0; i < timer.player.equipment.length; i++) {
				boolean isItem = readBoolean();

				if (isItem) {
					Slot it = ItemManager.createRef(readInt(),
							readInt());

					it.count = readInt();
					boolean exit = readBoolean();
					if (exit) {
						for (int j = 0; j < it.slots.length; j++)
							it.slots[j] = readInt();
					}
					timer.player.equipment[i] = it;
				}
			}

			timer.player.skillPoints = readInt();

			
			
			
			timer.player.statPoints = readInt();

			timer.player.savedStatPoints = readInt();

			timer.player.trackedTask = readInt();

			if(slot!=99){

			for (int i = 0; i < timer.player.taskStates.length; i++) {
				timer.player.taskStates[i] = readInt();
				MenuData.entries[i].stage = readInt();
				MenuData.entries[i].finished = readBoolean();
			}

			for (int i = 0; i < timer.player.quickSlots.length; i++) {
				timer.player.quickSlots[i][0] = readInt();
				timer.player.quickSlots[i][1] = readInt();
			}

			for (int i = 0; i < timer.player.titles.length; i++) {
				timer.player.titles[i] = readInt();
			}

			timer.player.currentTitle = readInt();
			}
			for (int i = 0; i < timer.player.skills.length; i++) {
				boolean isSkill = readBoolean();
				if (isSkill) {
					timer.player.skills[i] = new ScreenObject(timer, (byte) readInt(), readInt(), 1);
					timer.player.skills[i].level = readInt();
					// some skill slots feed derived player values
					if (i == 2) {

						timer.player.attackBonus = timer.player.skills[i].level * 50;
						timer.player.attackSpeedBonus = timer.player.skills[2].level * 5;
					}
					if (i == 6) {
						timer.player.hpBonus = timer.player.skills[6].level * 30;
						timer.player.hpRegenBonus = timer.player.skills[6].level * 3;
					}
					if (i == 3) {
						timer.player.manaBonus = timer.player.skills[i].level * 4;
						
						timer.player.manaRegenBonus = timer.player.skills[3].level * 2;
					}
					if (i == 10)
						timer.player.dodgeBonus = timer.player.skills[i].level;
					if (i == 7) {
						timer.player.critBonus = timer.player.skills[i].level * 10;
					}
					if (i == 11) {
						timer.player.expBonus = timer.player.skills[i].level * 6;
					}
					ObjectManager.applyLevel(timer.player.skills[i]);
					// passive skills give their percentages back, as learning and each upgrade did
					SceneInfo s = SkillManager.getSkill(i);
					if (s.type == -1 && s.costType == 0)
						timer.objectManager.adjustField(s.hurtBonus[0], s.hurtBonus[1] + (timer.player.skills[i].level - 1) * s.hurtBonus[2]);
				}
			}
			recordstore.closeRecordStore();
			return true;
		} catch (Exception exception) {
			System.out.println("load game error");
			close(recordstore);
		}
		return false;
	}

	// closes a store that an error left open
	private static void close(RecordStore recordstore) {
		try {
			if (recordstore != null)
				recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	// sign flag followed by four little-endian bytes; only the low 4 bits of the top byte are read
	private int readInt() {
		int t = 1;
		if (readBoolean() == false) {

			t = -1;
		}
		int value = (((buffer[3 + position] & 15) << 8 | buffer[2 + position] &
				255) << 8 | buffer[1 + position] & 255) << 8 | buffer[0 + position] & 255;
		position += 4;

		return value * t;
	}

	private void writeInt(int num) {
		if (num < 0) {
			num = -num;
			writeBoolean(false);
		} else {
			writeBoolean(true);
		}
		for (int i = position; i < position + 4; i++) {
			buffer[i] = (byte) (num >> 8 * (i - position));
		}
		position += 4;

	}

	private void writeBoolean(boolean v) {

		if (v) {

			buffer[position] = 1;
		} else
			buffer[position] = -1;
		position++;
	}

	private boolean readBoolean() {
		boolean temp = false;
		if (buffer[position] == 1)
			temp = true;
		position++;
		return temp;

	}
}
