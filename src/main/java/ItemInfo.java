/**
 * Public mutable record of one item; useCount starts at one, other fields default to zero or null.
 */
public final class ItemInfo {
   public String itemName;
   public int levelLimit;
   public int holeCount;
   public int[] attributes;
   public int imageId;
   public String intro;
   public int useCount = 1;
   public int typeIndex;
   public int itemIndex;
   public int price;
   public int showId;
}
