/**
 * Item instance for one ItemManager entry, chosen by group and entry index, copying its use count
 * and giving it one -1 (empty) slot per hole.
 */
public final class Slot {
	int groupIndex;
	int entryIndex;

	int count;
	int[] slots; //-1 marks an empty slot
	
	public Slot() {}
	
	public Slot(int groupIndex, int entryIndex) {
		this.groupIndex = groupIndex;
		this.entryIndex = entryIndex;
		this.count = ItemManager.itemTypes[groupIndex].items[entryIndex].useCount;
		// With no holes, slots stays null.
		if(ItemManager.itemTypes[groupIndex].items[entryIndex].holeCount != 0) {
			slots = new int[ItemManager.itemTypes[groupIndex].items[entryIndex].holeCount];
			for (int i = 0; i < slots.length; i++) {
				slots[i] = -1;
			}
		}
	}
}
