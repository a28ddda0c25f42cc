/*
 * Saves and restores game progress in MIDP record stores, using a byte format built by hand. A
 * shared store, named GameCanvas.gameName plus "GameStore", holds the option flags, the level
 * limit and a time for each save slot. load reads that store, and save rewrites it before writing
 * the slot's own store, named gameName + "Game" + slot. loadSlot reads a slot store back field by
 * field, so the write order in save and the read order in loadSlot must stay identical in sequence
 * and shape. All encoding goes through the buffer and the position cursor, so each operation
 * resets them before use. Slot 99 uses a reduced layout that leaves out position, world state,
 * tasks, quick slots and titles.
 */
import javax.microedition.rms.RecordStore;

public final class SaveManager {
	/**
	 * Byte array for the record being handled: a fresh 10000-byte array while saving, or the bytes
	 * returned by getRecord while loading.
	 */
	private byte buffer[] = null;
	private GameScreen screen;

	private GameCanvas canvas;
	/**
	 * Read/write cursor into buffer; every helper advances it. At the end of a save it is the byte
	 * count passed to addRecord or setRecord.
	 */
	private int position = 0;

	public SaveManager(GameScreen screen, GameCanvas canvas) {
		this.screen = screen;
		this.canvas = canvas;
		position = 0;
	}

	/**
	 * Restores the shared option flags and slot times. An empty store leaves all of them
	 * untouched. Any exception is printed and the store is closed.
	 */
	public final void load() {
		RecordStore recordstore = null;
		try {

			recordstore = RecordStore.openRecordStore(GameCanvas.gameName + "GameStore", true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}

			position = 0;

			// The data is always record id 1, because save adds it to an empty store, where RMS
			// assigns id 1, and afterwards overwrites id 1.
			buffer = recordstore.getRecord(1);
			OptionState.doubleRewardUnlocked = readBoolean();
			OptionState.doubleRewardActive = readBoolean();
			OptionState.doubleRewardChecked = readBoolean();
			OptionState.instantSaveUnlocked = readBoolean();
			OptionState.teleportUnlocked = readBoolean();
			OptionState.fullStoryUnlocked = readBoolean();
			OptionState.afterStoryUnlocked = readBoolean();
			OptionState.levelLimit = readInt();

			// Each slot label has a presence flag, and only present slots carry a stored time.
			// Slots flagged absent get no setSlotTime call.
			for (int i = 0; i < canvas.slotLabels.length; i++) {

				if (readBoolean() == false)
				{
					
					continue;
				} 
					int t = readInt();
					canvas.setSlotTime(i, t);

			
			}
			recordstore.closeRecordStore();
		} catch (Exception exception1) {
			System.out.println("load game error");
			close(recordstore);
		}

	}

	/**
	 * For slots other than 99, first rewrites the shared record; then, for every slot, writes the
	 * slot's own store. On-screen messages appear only for slots other than 99.
	 */
	public final void save(int slot) {
		
		  // slot 99 skips the slot list and the slot-only data
		  if(slot!=99){
		  RecordStore recordstore = null;
		  try
		  {
		  buffer = null;
		  // The buffer has a fixed size, so a save that runs past its end throws, lands in the
		  // catch, and counts as a failed save.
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
		  // Adds the whole minutes elapsed since startTime plus one, then restarts the clock; for
		  // example, 150000 ms elapsed adds 150000/1000/60+1 = 3.
		  screen.playTime+=(System.currentTimeMillis()-screen.startTime)/1000/60+1;
		  screen.startTime=System.currentTimeMillis();
		  
		  canvas.setSlotTime(slot,screen.playTime); 
		  for(int i=0;i<canvas.slotLabels.length;i++){
		  // The label "空" marks an empty slot and is stored as a false flag only.
		  if(canvas.slotLabels[i].equals("空")){ 
			  writeBoolean(false);
			  
		  }else{ writeBoolean(true); 
		  // Other labels are read as "minutes:seconds" and stored as one number, so "12:30"
		  // becomes 12*60+30 = 750. A label without a colon makes indexOf return -1, and substring
		  // then throws, failing the whole save.
		  int e=canvas.slotLabels[i].indexOf(":",0); 
		  writeInt(Integer.parseInt(canvas.slotLabels[i].substring(0,e))*60+Integer.parseInt(canvas.slotLabels[i].substring(e+1,canvas.slotLabels[i].length()))); }
		  }
		  
		  // The first save creates record 1. Later saves overwrite it with only the bytes written,
		  // so position becomes the new record length.
		  if(recordstore.getNumRecords()==0) { recordstore.addRecord(buffer, 0,
		  position); }else { recordstore.setRecord(1, buffer, 0, position); }
		  recordstore.closeRecordStore();
		  
		  
		  }
		  catch(Exception exception){ System.out.println("save game error"); close(recordstore); } }
		 
		// Per-slot store; for slot 99 this is the only store written. The fields below must appear
		// in exactly the order loadSlot reads them.
		RecordStore recordstore = null;
		try {
			buffer = null;
			buffer = new byte[0x2710];
			position = 0;

			recordstore =
					RecordStore.openRecordStore(GameCanvas.gameName + "Game" + slot, true);

			writeInt(GameCanvas.difficulty);
			if(slot!=99){
			writeInt(screen.player.posX);
			writeInt(screen.player.posY);
			// Only anim reduced modulo 4 is kept, so loadSlot gets back that reduced value rather
			// than the full animation state.
			writeInt(screen.player.anim % 4);
			writeInt(GameScreen.stage);
			}
			writeBoolean(screen.player.stanceFlag);
			writeBoolean(screen.shopUnlocked);
			writeInt(GameScreen.coins);
			writeInt(Hero.questDone);
			writeBoolean(screen.boatUnlocked);
			writeInt(screen.boatState);
			writeInt(screen.player.hp);
			writeInt(screen.player.maxHp);
			writeInt(Player.killCount);
			writeInt(Player.deathCount);
			writeInt(Player.escapeCount);
			writeInt(Player.battleCount);
			writeInt(screen.player.mana);
			writeInt(screen.player.maxMana);
			writeInt(screen.player.exp);
			writeInt(screen.player.expNeeded);
			writeInt(screen.player.agility);
			writeInt(screen.player.evasion);
			writeInt(screen.player.strength2);
			writeInt(screen.player.agility2);
			writeInt(screen.player.intellect2);
			writeInt(screen.player.vitality);
			writeInt(Hero.strengthExtra);
			writeInt(Hero.agilityExtra);
			writeInt(Hero.intellectExtra);
			writeInt(Hero.vitalityExtra);
			writeInt(Player.questCount);
			writeInt(Player.stepCount);
			writeInt(Player.saveCount);
			writeInt(Player.restCount);
			
			// This world-state block is skipped for slot 99. It holds reputation, opened chests,
			// kill counts, the ArrayStore entries and four object/event lists, each list prefixed
			// by its size.
			if(slot!=99){
			
			for (int i = 0; i < screen.reputation.length; i++) {
				writeInt(screen.reputation[i]);
			}

			int size = screen.openedChests.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				int[] obj = (int[]) screen.openedChests.elementAt(i);
				writeInt(obj[0]);
				writeInt(obj[1]);

			}

			size = screen.killCounts.length;
			writeInt(size);
			for (int i = 0; i < size; i++) {

				writeInt(screen.killCounts[i][0]);
				writeInt(screen.killCounts[i][1]);

			}

			// ArrayStore entries have no count prefix, and loadSlot loops over its own
			// ArrayStore.entries.length, so that length must be the same when saving and loading.
			for (int i = 0; i < ArrayStore.entries.length; i++) {
				writeInt(ArrayStore.entries[i].state);
				writeBoolean(ArrayStore.entries[i].alive);

			}

			size = screen.deletedObjects.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) screen.deletedObjects.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);
				writeInt(data[2]);

			}
			size = screen.doneEvents.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) screen.doneEvents.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);

			}
			size = screen.movedObjects.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) screen.movedObjects.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);
				writeInt(data[2]);
				writeInt(data[3]);

			}

			size = screen.removedObjects.size();
			writeInt(size);
			for (int j = 0; j < size; j++) {
				int[] data = (int[]) screen.removedObjects.elementAt(j);

				writeInt(data[0]);
				writeInt(data[1]);

			}
			}
			// exp is written a second time here. Both copies are part of the layout, and loadSlot
			// keeps the later one.
			writeInt(screen.player.level);
			writeInt(screen.player.exp);

			int size = screen.questDrops.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				int[] obj = (int[]) screen.questDrops.elementAt(i);
				writeInt(obj[0]);
				writeInt(obj[1]);
				writeInt(obj[2]);
				writeInt(obj[3]);
			}

			// Each item is written as group index, entry index, count, then a flag and, when the
			// flag is set, every int of its slots array.
			size = screen.player.items.size();
			writeInt(size);
			for (int i = 0; i < size; i++) {
				Slot it = (Slot) screen.player.items.elementAt(i);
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

			// Equipment has a fixed length with a presence flag per position, so an empty position
			// still takes one byte.
			for (int i = 0; i < screen.player.equipment.length; i++) {
				Slot it = screen.player.equipment[i];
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

			writeInt(screen.player.skillPoints);

			writeInt(screen.player.statPoints);

			writeInt(screen.player.savedStatPoints);

			writeInt(screen.player.trackedTask);
			
			// Task states and MenuData entries share the index i, so MenuData.entries must have at
			// least as many entries as taskStates.
			if(slot!=99){

			for (int i = 0; i < screen.player.taskStates.length; i++) {
				writeInt(screen.player.taskStates[i]);
				writeInt(MenuData.entries[i].stage);
				writeBoolean(MenuData.entries[i].finished);
			}

			for (int i = 0; i < screen.player.quickSlots.length; i++) {
				writeInt(screen.player.quickSlots[i][0]);
				writeInt(screen.player.quickSlots[i][1]);
			}

			for (int i = 0; i < screen.player.titles.length; i++) {
				writeInt(screen.player.titles[i]);
			}
			writeInt(screen.player.currentTitle);
             }
			// Each skill position gets a presence flag, and present skills follow it with type, id
			// and level.
			for (int i = 0; i < screen.player.skills.length; i++) {
				ScreenObject skill = screen.player.skills[i];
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
			// Slot 99 saves show no message on success or on failure.
			if(slot!=99)
			screen.addMessage("保存成功");
		} catch (Exception exception) {
			System.out.println("save game error");
			close(recordstore);
			if(slot!=99)
			screen.addMessage("保存失败");
		}
	}

	/**
	 * Restores a slot written by save and returns true only when the store held a record and every
	 * read succeeded. For slots other than 99 it first rebuilds the play time from the slot label.
	 */
	public final boolean loadSlot(int slot) {
		    
			if(slot!=99){
		    
			// A slot with an empty label reports false without opening any store.
			if (canvas.slotLabels[slot].endsWith("空"))
				return false;
			// "12:30" gives playTime 750. startTime restarts, so the next save measures elapsed
			// time from this moment.
			int e=canvas.slotLabels[slot].indexOf(":",0);
			int min=Integer.parseInt(canvas.slotLabels[slot].substring(0,e));
			
			int sec=Integer.parseInt(canvas.slotLabels[slot].substring(e+1,canvas.slotLabels[slot].length()));
			screen.playTime=min*60+sec;
			screen.startTime=System.currentTimeMillis();
			}
		

		RecordStore recordstore = null;
		try {
			recordstore =
					RecordStore.openRecordStore(GameCanvas.gameName + "Game" + slot, true);
			// Opening with create set to true makes an empty store for a slot never saved, and
			// this branch reports that as false.
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return false;
			}
			buffer = recordstore.getRecord(1);
			position = 0;
			GameCanvas.difficulty = readInt();
			if(slot!=99){
			screen.player.posX = readInt();
			screen.player.posY = readInt();
			screen.player.anim = readInt();
			GameScreen.stage = readInt();
			}
			screen.player.stanceFlag = readBoolean();
			screen.shopUnlocked = readBoolean();
			GameScreen.coins = readInt();
			Hero.questDone = readInt();
			screen.boatUnlocked = readBoolean();
			screen.boatState = readInt();
			screen.player.hp = readInt();
			screen.player.maxHp = readInt();
			Player.killCount = readInt();
			Player.deathCount = readInt();
			Player.escapeCount = readInt();
			Player.battleCount = readInt();
			screen.player.mana = readInt();
			screen.player.maxMana = readInt();
			screen.player.exp = readInt();
			screen.player.expNeeded = readInt();
			screen.player.agility = readInt();
			screen.player.evasion = readInt();
			screen.player.strength2 = readInt();
			screen.player.agility2 = readInt();
			screen.player.intellect2 = readInt();
			screen.player.vitality = readInt();
			Hero.strengthExtra = readInt();
			Hero.agilityExtra = readInt();
			Hero.intellectExtra = readInt();
			Hero.vitalityExtra = readInt();
			Player.questCount = readInt();
			Player.stepCount = readInt();
			Player.saveCount = readInt();
			Player.restCount = readInt();
			if(slot!=99){

			for (int i = 0; i < screen.reputation.length; i++) {
				screen.reputation[i] = readInt();
			}

			// Entries are appended with addElement, so anything the vectors already hold stays
			// ahead of the loaded entries.
			int size = readInt();
			for (int i = 0; i < size; i++) {
				int obj[] = new int[2];

				obj[0] = readInt();
				obj[1] = readInt();
				screen.openedChests.addElement(obj);
			}
			size = readInt();

			// killCounts is replaced by a new array sized from the stored count, unlike the
			// vectors, which are appended to.
			screen.killCounts = new int[size][2];
			for (int i = 0; i < size; i++) {

				screen.killCounts[i][0] = readInt();
				screen.killCounts[i][1] = readInt();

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

				screen.deletedObjects.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[2];
				data[0] = readInt();
				data[1] = readInt();

				screen.doneEvents.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[4];
				data[0] = readInt();
				data[1] = readInt();
				data[2] = readInt();
				data[3] = readInt();

				screen.movedObjects.addElement(data);
			}
			size = readInt();
			for (int i = 0; i < size; i++) {
				int[] data = new int[4];
				data[0] = readInt();
				data[1] = readInt();

				screen.removedObjects.addElement(data);
			}
			}
			// These reads mirror the shared tail of save. The exp read here replaces the value
			// read earlier.
			screen.player.level = readInt();
			screen.player.exp = readInt();

			int size = readInt();
			for (int i = 0; i < size; i++) {
				int[] obj = new int[4];

				obj[0] = readInt();
				obj[1] = readInt();
				obj[2] = readInt();
				obj[3] = readInt();
				screen.questDrops.addElement(obj);
			}

			size = readInt();
			for (int i = 0; i < size; i++) {
				// Java evaluates arguments left to right, so the group index is read before the
				// entry index, matching the write order.
				Slot it = ItemManager.createRef(readInt(),
						readInt());
				it.count = readInt();
				boolean exit = readBoolean();
				// The number of slot ints read comes from the slots array of the object createRef
				// returns, so it must equal the length saved for that item.
				if (exit) {
					for (int j = 0; j < it.slots.length; j++)
						it.slots[j] = readInt();
				}
				screen.player.items.addElement(it);

			}
			// An equipment position flagged absent keeps whatever value the array already held
			// there.
			for (int i = 0; i < screen.player.equipment.length; i++) {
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
					screen.player.equipment[i] = it;
				}
			}

			screen.player.skillPoints = readInt();

			
			
			
			screen.player.statPoints = readInt();

			screen.player.savedStatPoints = readInt();

			screen.player.trackedTask = readInt();

			if(slot!=99){

			for (int i = 0; i < screen.player.taskStates.length; i++) {
				screen.player.taskStates[i] = readInt();
				MenuData.entries[i].stage = readInt();
				MenuData.entries[i].finished = readBoolean();
			}

			for (int i = 0; i < screen.player.quickSlots.length; i++) {
				screen.player.quickSlots[i][0] = readInt();
				screen.player.quickSlots[i][1] = readInt();
			}

			for (int i = 0; i < screen.player.titles.length; i++) {
				screen.player.titles[i] = readInt();
			}

			screen.player.currentTitle = readInt();
			}
			for (int i = 0; i < screen.player.skills.length; i++) {
				boolean isSkill = readBoolean();
				if (isSkill) {
					// Type is read first and id second, in argument order. The stored level then
					// replaces the constructor's level.
					screen.player.skills[i] = new ScreenObject(screen, (byte) readInt(), readInt(), 1);
					screen.player.skills[i].level = readInt();
					// some skill slots feed derived player values
					if (i == 2) {

						// Derived bonuses are recomputed from the skill level; for example, level
						// 3 at index 2 gives attackBonus 150 and attackSpeedBonus 15.
						screen.player.attackBonus = screen.player.skills[i].level * 50;
						screen.player.attackSpeedBonus = screen.player.skills[2].level * 5;
					}
					if (i == 6) {
						screen.player.hpBonus = screen.player.skills[6].level * 30;
						screen.player.hpRegenBonus = screen.player.skills[6].level * 3;
					}
					if (i == 3) {
						screen.player.manaBonus = screen.player.skills[i].level * 4;
						
						screen.player.manaRegenBonus = screen.player.skills[3].level * 2;
					}
					if (i == 10)
						screen.player.dodgeBonus = screen.player.skills[i].level;
					// Level 4 at index 7 gives critBonus 40; index 11 adds six expBonus per level.
					if (i == 7) {
						screen.player.critBonus = screen.player.skills[i].level * 10;
					}
					if (i == 11) {
						screen.player.expBonus = screen.player.skills[i].level * 6;
					}
					ObjectManager.applyLevel(screen.player.skills[i]);
					// passive skills give their percentages back, as learning and each upgrade did
					SceneInfo s = SkillManager.getSkill(i);
					// For a skill with type -1 and cost type 0, adjustField receives hurtBonus[0],
					// and hurtBonus[1] plus hurtBonus[2] for each level above 1. With {k, 10, 5}
					// at level 3, that is 10 + 2*5 = 20.
					if (s.type == -1 && s.costType == 0)
						screen.objectManager.adjustField(s.hurtBonus[0], s.hurtBonus[1] + (screen.player.skills[i].level - 1) * s.hurtBonus[2]);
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
		// The sign comes from the flag byte written by writeInt: 1 for non-negative, -1 for
		// negative.
		int t = 1;
		if (readBoolean() == false) {

			t = -1;
		}
		// Bytes are little-endian, so -300 is read as flag -1 and bytes 0x2C, 0x01, 0, 0, giving
		// 300 * -1. Magnitudes up to 268435455 round-trip.
		int value = (((buffer[3 + position] & 15) << 8 | buffer[2 + position] &
				255) << 8 | buffer[1 + position] & 255) << 8 | buffer[0 + position] & 255;
		position += 4;

		return value * t;
	}

	/**
	 * Stores a sign byte, then the absolute value as four little-endian bytes, so each int takes
	 * five bytes.
	 */
	private void writeInt(int num) {
		if (num < 0) {
			num = -num;
			writeBoolean(false);
		} else {
			writeBoolean(true);
		}
		// Byte k receives bits 8k to 8k+7 of num; for 300 that gives 0x2C, 0x01, 0x00, 0x00.
		for (int i = position; i < position + 4; i++) {
			buffer[i] = (byte) (num >> 8 * (i - position));
		}
		position += 4;

	}

	/**
	 * true is stored as 1 and false as -1, one byte each.
	 */
	private void writeBoolean(boolean v) {

		if (v) {

			buffer[position] = 1;
		} else
			buffer[position] = -1;
		position++;
	}

	private boolean readBoolean() {
		boolean temp = false;
		// Only the byte value 1 counts as true, so a zero byte from an unwritten part of the
		// buffer reads as false.
		if (buffer[position] == 1)
			temp = true;
		position++;
		return temp;

	}
}
