import javax.microedition.rms.RecordStore;

public final class SaveManager {
	private byte buffer[] = null;
	private GameWorld timer;

	private Game game;
	private int position = 0;

	public SaveManager(GameWorld timer, Game game) {
		this.timer = timer;
		this.game = game;
		position = 0;
	}

	public final void load() {
		try {

			RecordStore recordstore = RecordStore.openRecordStore(Game.storePrefix + "GameStore", true);
			if (recordstore.getNumRecords() == 0)
				return;

			position = 0;

			buffer = recordstore.getRecord(1);
			Achievements.unlockedFirst = readBoolean();
			Achievements.unlockedThird = readBoolean();
			Achievements.unlockedSecond = readBoolean();
			Achievements.unlockedFourth = readBoolean();
			Achievements.unlockedFifth = readBoolean();
			Achievements.unlockedSixth = readBoolean();
			Achievements.unlockedSeventh = readBoolean();
			Achievements.unlockPoints = readInt();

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
		}

	}

	public final void save(int slot) {
		
		  // slot 99 skips the slot list and the slot-only data
		  if(slot!=99){
		  try
		  {
		  buffer = null;
		  buffer = new byte[0x2710];
		  position = 0;
		  writeBoolean(Achievements.unlockedFirst);
		  writeBoolean(Achievements.unlockedThird);
		  writeBoolean(Achievements.unlockedSecond);
		  writeBoolean(Achievements.unlockedFourth);
		  writeBoolean(Achievements.unlockedFifth);
		  writeBoolean(Achievements.unlockedSixth);
		  writeBoolean(Achievements.unlockedSeventh);
		  writeInt(Achievements.unlockPoints);
		  RecordStore recordstore = RecordStore.openRecordStore(Game.storePrefix +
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
		  catch(Exception exception){ System.out.println("save game error"); } }
		 
		try {
			buffer = null;
			buffer = new byte[0x2710];
			position = 0;

			RecordStore recordstore =
					RecordStore.openRecordStore(Game.storePrefix + "Game" + slot, true);

			writeInt(Game.currentScene);
			if(slot!=99){
			writeInt(timer.player.posX);
			writeInt(timer.player.posY);
			writeInt(timer.player.direction % 4);
			writeInt(GameWorld.mapId);
			}
			writeBoolean(timer.bossDefeated);
			writeBoolean(timer.shopUnlocked);
			writeInt(Player.money);
			writeInt(GameWorld.storyStage);
			writeBoolean(timer.boatUnlocked);
			writeInt(timer.boatState);
			writeInt(timer.player.hp);
			writeInt(timer.player.maxHp);
			writeInt(Player.killCount);
			writeInt(Player.deathCount);
			writeInt(Player.escapeCount);
			writeInt(Player.battleCount);
			writeInt(timer.player.mp);
			writeInt(timer.player.maxMp);
			writeInt(timer.player.attack);
			writeInt(timer.player.defense);
			writeInt(timer.player.agility);
			writeInt(timer.player.luck);
			writeInt(timer.progress.mainQuest);
			writeInt(timer.progress.sideQuest);
			writeInt(timer.progress.villageEvent);
			writeInt(timer.progress.forestEvent);
			writeInt(timer.progress.caveEvent);
			writeInt(timer.progress.castleEvent);
			writeInt(timer.progress.towerEvent);
			writeInt(timer.progress.finalEvent);
			writeInt(Player.questCount);
			writeInt(Player.stepCount);
			writeInt(Player.saveCount);
			writeInt(Player.restCount);
			
			if(slot!=99){
			
			for (int i = 0; i < timer.treasureFlags.length; i++) {
				writeInt(timer.treasureFlags[i]);
			}

			int size = timer.openedChests.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				int[] obj = (int[]) timer.openedChests.elementAt(i);
				writeInt(obj[0]);
				writeInt(obj[1]);

			}

			size = timer.npcPositions.length;
			writeInt(size);
			for (int i = 0; i < size; i++) {

				writeInt(timer.npcPositions[i][0]);
				writeInt(timer.npcPositions[i][1]);

			}

			for (int i = 0; i < NpcRegistry.npcs.length; i++) {
				writeInt(NpcRegistry.npcs[i].state);
				writeBoolean(NpcRegistry.npcs[i].alive);

			}

			size = timer.droppedItems.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) timer.droppedItems.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);
				writeInt(data[2]);

			}
			size = timer.triggeredEvents.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) timer.triggeredEvents.elementAt(j);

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

			int size = timer.activeQuests.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				int[] obj = (int[]) timer.activeQuests.elementAt(i);
				writeInt(obj[0]);
				writeInt(obj[1]);
				writeInt(obj[2]);
				writeInt(obj[3]);
			}

			size = timer.player.inventory.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				Item it = (Item) timer.player.inventory.elementAt(i);
				writeInt(it.type);
				writeInt(it.id);
				writeInt(it.count);
				if (it.attributes != null) {
					writeBoolean(true);
					for (int j = 0; j < it.attributes.length; j++) {
						writeInt(it.attributes[j]);
					}

				} else {
					writeBoolean(false);
				}
			}

			for (int i = 0; i < timer.player.equipment.length; i++) {
				Item it = timer.player.equipment[i];
				if (it != null) {
					writeBoolean(true);

					writeInt(it.type);
					writeInt(it.id);
					writeInt(it.count);
					if (it.attributes != null) {
						writeBoolean(true);
						for (int j = 0; j < it.attributes.length; j++) {
							writeInt(it.attributes[j]);
						}

					} else
						writeBoolean(false);

				} else {
					writeBoolean(false);
				}
			}

			writeInt(timer.player.skillPoints);

			writeInt(timer.player.statPoints);

			writeInt(timer.player.fame);

			writeInt(timer.player.reputation);
			
			if(slot!=99){

			for (int i = 0; i < timer.player.questStates.length; i++) {
				writeInt(timer.player.questStates[i]);
			}

			for (int i = 0; i < timer.player.shortcuts.length; i++) {
				writeInt(timer.player.shortcuts[i][0]);
				writeInt(timer.player.shortcuts[i][1]);
			}

			for (int i = 0; i < timer.player.titles.length; i++) {
				writeInt(timer.player.titles[i]);
			}
			writeInt(timer.player.currentTitle);
             }
			for (int i = 0; i < timer.player.skills.length; i++) {
				Skill skill = timer.player.skills[i];
				if (skill == null) {
					writeBoolean(false);
					continue;
				}
				writeBoolean(true);
				writeInt(skill.kind);
				writeInt(skill.id);
				writeInt(skill.level);
			}
			if(slot!=99)
			timer.showMessage("保存成功");
			if (recordstore.getNumRecords() == 0) {
				recordstore.addRecord(buffer, 0, position);
			} else {
				recordstore.setRecord(1, buffer, 0, position);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("save game error");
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
		

		try {
			RecordStore recordstore =
					RecordStore.openRecordStore(Game.storePrefix + "Game" + slot, true);
			if (recordstore.getNumRecords() == 0)
				return false;
			buffer = recordstore.getRecord(1);
			position = 0;
			Game.currentScene = readInt();
			if(slot!=99){
			timer.player.posX = readInt();
			timer.player.posY = readInt();
			timer.player.direction = readInt();
			GameWorld.mapId = readInt();
			}
			timer.bossDefeated = readBoolean();
			timer.shopUnlocked = readBoolean();
			Player.money = readInt();
			GameWorld.storyStage = readInt();
			timer.boatUnlocked = readBoolean();
			timer.boatState = readInt();
			timer.player.hp = readInt();
			timer.player.maxHp = readInt();
			Player.killCount = readInt();
			Player.deathCount = readInt();
			Player.escapeCount = readInt();
			Player.battleCount = readInt();
			timer.player.mp = readInt();
			timer.player.maxMp = readInt();
			timer.player.attack = readInt();
			timer.player.defense = readInt();
			timer.player.agility = readInt();
			timer.player.luck = readInt();
			timer.progress.mainQuest = readInt();
			timer.progress.sideQuest = readInt();
			timer.progress.villageEvent = readInt();
			timer.progress.forestEvent = readInt();
			timer.progress.caveEvent = readInt();
			timer.progress.castleEvent = readInt();
			timer.progress.towerEvent = readInt();
			timer.progress.finalEvent = readInt();
			Player.questCount = readInt();
			Player.stepCount = readInt();
			Player.saveCount = readInt();
			Player.restCount = readInt();
			if(slot!=99){

			for (int i = 0; i < timer.treasureFlags.length; i++) {
				timer.treasureFlags[i] = readInt();
			}

			int size = readInt();
			for (int i = 0; i < size; i++) {
				int obj[] = new int[2];

				obj[0] = readInt();
				obj[1] = readInt();
				timer.openedChests.addElement(obj);
			}
			size = readInt();

			timer.npcPositions = new int[size][2];
			for (int i = 0; i < size; i++) {

				timer.npcPositions[i][0] = readInt();
				timer.npcPositions[i][1] = readInt();

			}

			for (int i = 0; i < NpcRegistry.npcs.length; i++) {
				NpcRegistry.npcs[i].state = readInt();
				NpcRegistry.npcs[i].alive = readBoolean();
			}

			size = readInt();

			for (int i = 0; i < size; i++) {
				int[] data = new int[3];
				data[0] = readInt();
				data[1] = readInt();
				data[2] = readInt();

				timer.droppedItems.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[2];
				data[0] = readInt();
				data[1] = readInt();

				timer.triggeredEvents.addElement(data);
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
				timer.activeQuests.addElement(obj);
			}

			size = readInt();
			for (int i = 0; i < size; i++) {
				Item it = ItemFactory.create(readInt(),
						readInt());
				it.count = readInt();
				boolean exit = readBoolean();
				if (exit) {
					for (int j = 0; j < it.attributes.length; j++)
						it.attributes[j] = readInt();
				}
				timer.player.inventory.addElement(it);

			}
			for (int i = 0; i < timer.player.equipment.length; i++) {
				boolean isItem = readBoolean();

				if (isItem) {
					Item it = ItemFactory.create(readInt(),
							readInt());

					it.count = readInt();
					boolean exit = readBoolean();
					if (exit) {
						for (int j = 0; j < it.attributes.length; j++)
							it.attributes[j] = readInt();
					}
					timer.player.equipment[i] = it;
				}
			}

			timer.player.skillPoints = readInt();

			
			
			
			timer.player.statPoints = readInt();

			timer.player.fame = readInt();

			timer.player.reputation = readInt();

			if(slot!=99){

			for (int i = 0; i < timer.player.questStates.length; i++) {
				timer.player.questStates[i] = readInt();
			}

			for (int i = 0; i < timer.player.shortcuts.length; i++) {
				timer.player.shortcuts[i][0] = readInt();
				timer.player.shortcuts[i][1] = readInt();
			}

			for (int i = 0; i < timer.player.titles.length; i++) {
				timer.player.titles[i] = readInt();
			}

			timer.player.currentTitle = readInt();
			}
			for (int i = 0; i < timer.player.skills.length; i++) {
				boolean isSkill = readBoolean();
				if (isSkill) {
					timer.player.skills[i] = new Skill(timer, (byte) readInt(), readInt(), 1);
					timer.player.skills[i].level = readInt();
					// some skill slots feed derived player values
					if (i == 2) {

						timer.player.attackBonus = timer.player.skills[i].level * 50;
						timer.player.menuLabels = timer.player.skills[2].level * 5;
					}
					if (i == 6) {
						timer.player.confirmCost = timer.player.skills[6].level * 30;
						timer.player.currentNpcCost = timer.player.skills[6].level * 3;
					}
					if (i == 3) {
						timer.player.menuIds = timer.player.skills[i].level * 4;
						
						timer.player.menuCostsAlt = timer.player.skills[3].level * 2;
					}
					if (i == 10)
						timer.player.menuCosts = timer.player.skills[i].level;
					if (i == 7) {
						timer.player.mapLayersCost = timer.player.skills[i].level * 10;
					}
					if (i == 11) {
						timer.player.tradeCost = timer.player.skills[i].level * 6;
					}
					SkillEffects.apply(timer.player.skills[i]);
				}
			}
			recordstore.closeRecordStore();
			return true;
		} catch (Exception exception) {
			System.out.println("load game error");
		}
		return false;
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
