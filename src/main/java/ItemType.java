/*
 * Groups ItemInfo entries under one type with an lcdui Image.
 */
import javax.microedition.lcdui.Image;

public final class ItemType {
   public String imageSrc;
   public int imageId;
   public Image image;
   public ItemInfo[] items;
   public int type;
}
