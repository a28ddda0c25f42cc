/*
 * Parses the item, set-bonus, identification, gambling and shop tables from text resources into
 * static arrays, then answers lookups, draws item icons and builds item description text from
 * them. loadData must run first, because every other method indexes itemTypes, identTable or
 * setBonuses directly. A Slot's groupIndex and entryIndex select
 * itemTypes[groupIndex].items[entryIndex], and refOf builds that pair back from an ItemInfo.
 * drawItem loads icon sheets on demand and keeps them in static fields, and clearImages empties
 * those fields so the next draw loads them again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemManager {
   static ItemType[] itemTypes;
   static int[][] identTable;
   static int[][] gamblingTable;
   static int[][] setBonuses;
   /**
    * Fallback icon sheet, drawn when a type has no sheet of its own or an item has no image id.
    */
   private static Image weaponIcon = null;
   /**
    * Indexed by identTable column 0 when describe lists enchant slots, so that column must stay
    * within these fifteen labels.
    */
   private static String[] attrLabels = new String[]{"血量增加:", "魔量增加:", "物理攻击提升:", "物理防御提升:", "魔法攻击力提升:", "魔法防御力提升:", "幸运增加：", "灼烧伤害提升：", "中毒伤害提升：", "麻痹伤害提升：", "冻结伤害提升：", "吸血效果提升：", "吸魔效果提升：", "金钱掉率提升：", "获得经验提升："};
   /**
    * Multiplier for the prices that loadData derives for types 0 and 1.
    */
   private static int unitPrice;
   static String[] shopNames;
   static int[][] shopItemIds;
   static int[][] shopShowIds;

   // Entries in the option files look like "@key=value|"; lists are comma separated and end with '|'.
   static void loadData() {
      // Each value is found by searching for its key, then the next '=', then reading up to the
      // next '|'.
      String text = GameScreen.canvas.readResourceText("/option/setEquip.txt");
      int pos = text.indexOf("@count");
      pos = text.indexOf("=", pos) + 1;
      int end = text.indexOf("|", pos);
      int count = Integer.parseInt(text.substring(pos, end).toString());
      setBonuses = new int[count][9];

      for(int row = 0; row < count; ++row) {
         // Each key search starts at pos, the end of the previous value, so each row reads the
         // next occurrence and the keys must appear in this order in the file.
         pos = text.indexOf("=", text.indexOf("@equip", pos)) + 1;
         end = text.indexOf("|", pos);
         setBonuses[row][0] = Integer.parseInt(text.substring(pos, end).toString());
         pos = text.indexOf("=", text.indexOf("@coll", pos)) + 1;
         end = text.indexOf("|", pos);
         setBonuses[row][1] = Integer.parseInt(text.substring(pos, end).toString());
         // The seven "@att" values are comma separated and the last one ends at '|'. For example
         // "@att=10,0,5,0,0,0,3|" fills columns 2 to 8 with 10,0,5,0,0,0,3.
         pos = text.indexOf("=", text.indexOf("@att", pos)) + 1;
         end = text.indexOf(",", pos);
         setBonuses[row][2] = Integer.parseInt(text.substring(pos, end).toString());

         for(int attr = 1; attr < 7; ++attr) {
            pos = end + 1;
            // attr 6 is the seventh value, so it ends at '|' instead of ','.
            if (attr == 6) {
               end = text.indexOf("|", pos);
            } else {
               end = text.indexOf(",", pos);
            }

            setBonuses[row][attr + 2] = Integer.parseInt(text.substring(pos, end).toString());
         }
      }

      // The same count-then-rows pattern as setEquip.txt, with four keyed values per row.
      text = GameScreen.canvas.readResourceText("/option/ident.txt");
      pos = text.indexOf("@count");
      pos = text.indexOf("=", pos) + 1;
      end = text.indexOf("|", pos);
      count = Integer.parseInt(text.substring(pos, end).toString());
      identTable = new int[count][4];

      for(int row = 0; row < count; ++row) {
         pos = text.indexOf("=", text.indexOf("@type", pos)) + 1;
         end = text.indexOf("|", pos);
         identTable[row][0] = Integer.parseInt(text.substring(pos, end).toString());
         pos = text.indexOf("=", text.indexOf("@rand", pos)) + 1;
         end = text.indexOf("|", pos);
         identTable[row][1] = Integer.parseInt(text.substring(pos, end).toString());
         pos = text.indexOf("=", text.indexOf("@hurt", pos)) + 1;
         end = text.indexOf("|", pos);
         identTable[row][2] = Integer.parseInt(text.substring(pos, end).toString());
         pos = text.indexOf("=", text.indexOf("@time", pos)) + 1;
         end = text.indexOf("|", pos);
         identTable[row][3] = Integer.parseInt(text.substring(pos, end).toString());
      }

      // The same pattern again, with three keyed values per row.
      text = GameScreen.canvas.readResourceText("/option/gambling.txt");
      pos = text.indexOf("@count");
      pos = text.indexOf("=", pos) + 1;
      end = text.indexOf("|", pos);
      count = Integer.parseInt(text.substring(pos, end).toString());
      gamblingTable = new int[count][3];

      for(int row = 0; row < count; ++row) {
         pos = text.indexOf("=", text.indexOf("@type", pos)) + 1;
         end = text.indexOf("|", pos);
         gamblingTable[row][0] = Integer.parseInt(text.substring(pos, end).toString());
         pos = text.indexOf("=", text.indexOf("@id", pos)) + 1;
         end = text.indexOf("|", pos);
         gamblingTable[row][1] = Integer.parseInt(text.substring(pos, end).toString());
         pos = text.indexOf("=", text.indexOf("@rand", pos)) + 1;
         end = text.indexOf("|", pos);
         gamblingTable[row][2] = Integer.parseInt(text.substring(pos, end).toString());
      }

      text = GameScreen.canvas.readResourceText("/option/itemValue.txt");
      pos = text.indexOf("@typeCount");
      pos = text.indexOf("=", pos) + 1;
      end = text.indexOf("|", pos);
      // Type count comes first; the type headers themselves are parsed after the shop block.
      itemTypes = new ItemType[Integer.parseInt(text.substring(pos, end).toString())];
      pos = text.indexOf("=", text.indexOf("@itemImg")) + 1;
      end = text.indexOf("|", pos);
      text.substring(pos, end).toString();
      // Searched from the start of the text, so this key may appear anywhere before the types.
      pos = text.indexOf("=", text.indexOf("@unitPrice")) + 1;
      end = text.indexOf("|", pos);
      unitPrice = Integer.parseInt(text.substring(pos, end).toString());
      // pos now lies past "@shopcount", and the shop loop continues reading from there.
      pos = text.indexOf("=", text.indexOf("@shopcount")) + 1;
      end = text.indexOf("|", pos);
      count = Integer.parseInt(text.substring(pos, end).toString());
      shopNames = new String[count];
      shopItemIds = new int[count][];
      shopShowIds = new int[count][];

      for(int shop = 0; shop < count; ++shop) {
         pos = text.indexOf("=", text.indexOf("@shopName", pos)) + 1;
         end = text.indexOf("|", pos);
         shopNames[shop] = text.substring(pos, end).toString();
         pos = text.indexOf("=", text.indexOf("@idCount", pos)) + 1;
         end = text.indexOf("|", pos);
         // The list length comes from "@idCount", and element 0 is always read, so the count must
         // be at least 1.
         shopItemIds[shop] = new int[Integer.parseInt(text.substring(pos, end).toString())];
         // pos is already past "@idCount", so this search finds the next "@id" key instead of
         // matching inside "@idCount".
         pos = text.indexOf("=", text.indexOf("@id", pos)) + 1;
         // A one-element list ends at '|'. With idCount 1, "@id=7|" reads 7; with idCount 3,
         // "@id=7,8,9|" reads 7 at ',' and the loop reads 8 and 9, the last ending at '|'.
         if (shopItemIds[shop].length - 1 == 0) {
            end = text.indexOf("|", pos);
         } else {
            end = text.indexOf(",", pos);
         }

         shopItemIds[shop][0] = Integer.parseInt(text.substring(pos, end).toString());

         for(int k = 1; k < shopItemIds[shop].length; ++k) {
            pos = end + 1;
            if (k == shopItemIds[shop].length - 1) {
               end = text.indexOf("|", pos);
            } else {
               end = text.indexOf(",", pos);
            }

            shopItemIds[shop][k] = Integer.parseInt(text.substring(pos, end).toString());
         }

         // The show list uses the same length-then-list format as the id list, and its first
         // element is also always read.
         pos = text.indexOf("=", text.indexOf("@showCount", pos)) + 1;
         end = text.indexOf("|", pos);
         shopShowIds[shop] = new int[Integer.parseInt(text.substring(pos, end).toString())];
         // pos is past "@showCount", so this search finds the "@show" list key and not the count
         // key.
         pos = text.indexOf("=", text.indexOf("@show", pos)) + 1;
         if (shopShowIds[shop].length - 1 == 0) {
            end = text.indexOf("|", pos);
         } else {
            end = text.indexOf(",", pos);
         }

         shopShowIds[shop][0] = Integer.parseInt(text.substring(pos, end).toString());

         for(int k = 1; k < shopShowIds[shop].length; ++k) {
            pos = end + 1;
            if (k == shopShowIds[shop].length - 1) {
               end = text.indexOf("|", pos);
            } else {
               end = text.indexOf(",", pos);
            }

            shopShowIds[shop][k] = Integer.parseInt(text.substring(pos, end).toString());
         }
      }

      // Each type has a "@typeName" header line followed by one "@name" line per item.
      for(int typeIndex = 0; typeIndex < itemTypes.length; ++typeIndex) {
         // The first header is searched from the end of the shop block; later headers are searched
         // from lineEnd of the previous type's last item.
         int searchPos = text.indexOf("@typeName", pos);
         // Each header and each item is one line ending in "\r\n"; its fields are parsed from that
         // substring only.
         int lineEnd = text.indexOf("\r\n", searchPos);
         String header = text.substring(searchPos, lineEnd).toString();
         int headerPos = header.indexOf("=", header.indexOf("@typeName", 0)) + 1;
         header.substring(headerPos, header.indexOf("|", headerPos)).toString();
         headerPos = header.indexOf("=", header.indexOf("@count", headerPos)) + 1;
         int itemCount = Integer.parseInt(header.substring(headerPos, header.indexOf("|", headerPos)).toString());
         headerPos = header.indexOf("=", header.indexOf("@type", headerPos)) + 1;
         int type = Integer.parseInt(header.substring(headerPos, header.indexOf("|", headerPos)).toString());
         headerPos = header.indexOf("=", header.indexOf("@tCount", headerPos)) + 1;
         Integer.parseInt(header.substring(headerPos, header.indexOf("|", headerPos)).toString());
         String imageSrc = null;
         int imageSrcPos;
         // "@imgSrc" is optional. When it is absent imageSrcPos stays -1, and indexOf treats a
         // negative start as 0, so "@imgID" is searched from the start of the header.
         if ((imageSrcPos = header.indexOf("@imgSrc", headerPos)) != -1) {
            imageSrcPos = header.indexOf("=", imageSrcPos) + 1;
            imageSrc = header.substring(imageSrcPos, header.indexOf("|", imageSrcPos)).toString();
         }

         headerPos = header.indexOf("=", header.indexOf("@imgID", imageSrcPos)) + 1;
         int typeImageId = Integer.parseInt(header.substring(headerPos, header.indexOf("|", headerPos)).toString());
         itemTypes[typeIndex] = new ItemType();
         itemTypes[typeIndex].items = new ItemInfo[itemCount];
         itemTypes[typeIndex].type = type;
         itemTypes[typeIndex].imageSrc = imageSrc;
         itemTypes[typeIndex].imageId = typeImageId;

         // Each item is the next "@name" line after searchPos, so the type's items must follow its
         // header directly.
         for(int itemIndex = 0; itemIndex < itemTypes[typeIndex].items.length; ++itemIndex) {
            int nameStart = text.indexOf("@name", searchPos);
            lineEnd = text.indexOf("\r\n", nameStart);
            String itemLine = text.substring(nameStart, lineEnd).toString();
            int namePos = itemLine.indexOf("=", itemLine.indexOf("@name")) + 1;
            String itemName = itemLine.substring(namePos, itemLine.indexOf("|", namePos)).toString();
            // -1 marks an item with no "@liml" field.
            int levelLimit = -1;
            int limitPos;
            if ((limitPos = itemLine.indexOf("@liml")) != -1) {
               int limitValuePos = itemLine.indexOf("=", limitPos) + 1;
               levelLimit = Integer.parseInt(itemLine.substring(limitValuePos, itemLine.indexOf("|", limitValuePos)).toString());
            }

            int valuePos = itemLine.indexOf("=", itemLine.indexOf("@type")) + 1;
            Integer.parseInt(itemLine.substring(valuePos, itemLine.indexOf("|", valuePos)).toString());
            // -1 means no per-item image; drawItem then draws the type's frame from weaponIcon.
            int imageId = -1;
            int imageIdPos;
            if ((imageIdPos = itemLine.indexOf("@imgID")) != -1) {
               valuePos = itemLine.indexOf("=", imageIdPos) + 1;
               imageId = Integer.parseInt(itemLine.substring(valuePos, itemLine.indexOf("|", valuePos)).toString());
            }

            // These defaults stay in place for types 3 and 4, which skip the show, hole and
            // attribute fields.
            int showId = -1;
            int useCount = 1;
            int price = 0;
            int[] attributes = new int[7];
            int holeCount = 0;
            if (itemTypes[typeIndex].type != 3 && itemTypes[typeIndex].type != 4) {
               // Only the first eight types read "@show"; later types keep showId -1.
               if (typeIndex < 8) {
                  int showPos = itemLine.indexOf("=", itemLine.indexOf("@show")) + 1;
                  showId = Integer.parseInt(itemLine.substring(showPos, itemLine.indexOf("|", showPos)).toString());
               }

               // Only type 0 items carry a "@hole" count.
               if (itemTypes[typeIndex].type == 0) {
                  int holePos = itemLine.indexOf("=", itemLine.indexOf("@hole")) + 1;
                  holeCount = Integer.parseInt(itemLine.substring(holePos, itemLine.indexOf("|", holePos)).toString());
               }

               // Same seven-value "@att" format as the set bonuses: six ',' terminators, then '|'.
               valuePos = itemLine.indexOf("=", itemLine.indexOf("@att")) + 1;
               int valueEnd = itemLine.indexOf(",", valuePos);
               attributes[0] = Integer.parseInt(itemLine.substring(valuePos, valueEnd).toString());

               for(int attr = 1; attr < 7; ++attr) {
                  valuePos = valueEnd + 1;
                  if (attr == 6) {
                     valueEnd = itemLine.indexOf("|", valuePos);
                  } else {
                     valueEnd = itemLine.indexOf(",", valuePos);
                  }

                  attributes[attr] = Integer.parseInt(itemLine.substring(valuePos, valueEnd).toString());
               }

               int useCountPos;
               // useCount stays 1 when "@useCount" is absent.
               if ((useCountPos = itemLine.indexOf("@useCount")) != -1) {
                  valuePos = itemLine.indexOf("=", useCountPos) + 1;
                  useCount = Integer.parseInt(itemLine.substring(valuePos, itemLine.indexOf("|", valuePos)).toString());
               }

               // Derived price when no "@price" is given. With unitPrice 10, a type 0 item with
               // attributes {0,0,5,3,0,0,2} costs (5+3+0+0+2)*10 = 100. A type 1 item with
               // {60,40,2,0,0,0,0} costs 60/6 + 40/4 + 2*10*3/2 = 10+10+30 = 50, using integer
               // division. Other types start at 0.
               if (itemTypes[typeIndex].type == 0) {
                  price = (attributes[2] + attributes[3] + attributes[4] + attributes[5] + attributes[6]) * unitPrice;
               } else if (itemTypes[typeIndex].type == 1) {
                  price = attributes[0] / 6 + attributes[1] / 4 + (attributes[2] + attributes[3] + attributes[4] + attributes[5] + attributes[6]) * unitPrice * 3 / 2;
               }
            }

            // "@price" replaces any derived price. The value search starts at valuePos, so
            // "@price" must come after the last field already read on the line.
            if (itemLine.indexOf("@price") != -1) {
               valuePos = itemLine.indexOf("=", itemLine.indexOf("@price", valuePos)) + 1;
               price = Integer.parseInt(itemLine.substring(valuePos, itemLine.indexOf("|", valuePos)).toString());
            }

            if (itemLine.indexOf("@sw") != -1) {
               int swPos = itemLine.indexOf("=", itemLine.indexOf("@sw", valuePos)) + 1;
               Integer.parseInt(itemLine.substring(swPos, itemLine.indexOf("|", swPos)).toString());
            }

            // "@intro" is required on every item line.
            int introPos = itemLine.indexOf("=", itemLine.indexOf("@intro")) + 1;
            String intro = itemLine.substring(introPos, itemLine.indexOf("|", introPos)).toString();
            itemTypes[typeIndex].items[itemIndex] = new ItemInfo();
            itemTypes[typeIndex].items[itemIndex].itemName = itemName;
            itemTypes[typeIndex].items[itemIndex].levelLimit = levelLimit;
            itemTypes[typeIndex].items[itemIndex].imageId = imageId;
            itemTypes[typeIndex].items[itemIndex].intro = intro;
            itemTypes[typeIndex].items[itemIndex].price = price;
            // typeIndex and itemIndex are filled only here, so refOf can rebuild a Slot only for
            // items of types other than 3 and 4.
            if (itemTypes[typeIndex].type != 3 && itemTypes[typeIndex].type != 4) {
               itemTypes[typeIndex].items[itemIndex].showId = showId;
               itemTypes[typeIndex].items[itemIndex].holeCount = holeCount;
               itemTypes[typeIndex].items[itemIndex].attributes = attributes;
               itemTypes[typeIndex].items[itemIndex].useCount = useCount;
               itemTypes[typeIndex].items[itemIndex].typeIndex = typeIndex;
               itemTypes[typeIndex].items[itemIndex].itemIndex = itemIndex;
            }

            // The next item's "@name" search starts at the end of this line.
            searchPos = lineEnd;
         }

         // The next type header is searched after this type's last item line.
         pos = lineEnd;
      }

   }

   /**
    * Returns, in ascending order, the identTable row indices whose column 0 equals type, or an
    * empty array when none match. For example, if column 0 holds 2,5,2 and type is 2, the result
    * is {0,2}. Indices pass through the Vector as strings and are parsed back.
    */
   public static int[] identIndices(int type) {
      Vector result = new Vector();

      for (int index = 0; index < ItemManager.identTable.length; ++index) {
         if (ItemManager.identTable[index][0] == type) {
            result.addElement(new StringBuffer().append(index).toString());
         }
      }

      int[] indices = new int[result.size()];

      for(int j = 0; j < indices.length; ++j) {
         indices[j] = Integer.parseInt(result.elementAt(j).toString());
      }

      return indices;
   }

   /**
    * Draws a 16x16 icon at (x, y), with the stack count in the corner when showCount is set and
    * the type shows counts.
    */
   public static void drawItem(Slot slot, Graphics graphics, int x, int y, boolean showCount) {
      String str1;
      weaponIcon = RenderHelper.loadImage(weaponIcon, "/itempng/weaponicon.png");
      // The type's sheet is loaded only when it is still unloaded and the type header gave an
      // "@imgSrc" path.
      if (itemTypes[slot.groupIndex].image == null && itemTypes[slot.groupIndex].imageSrc != null) {
         itemTypes[slot.groupIndex].image = (RenderHelper.loadImage(itemTypes[slot.groupIndex].image, itemTypes[slot.groupIndex].imageSrc));
      }
      // The weaponIcon frame picked by the type's imageId is drawn when the type has no sheet or
      // the item's imageId is negative; otherwise the item's own frame from the type sheet is
      // drawn.
      if (itemTypes[slot.groupIndex].image == null || itemTypes[slot.groupIndex].items[slot.entryIndex].imageId < 0) {
         RenderHelper.drawFrameGrid(graphics, weaponIcon, x, y, 16, 16, itemTypes[slot.groupIndex].imageId);
      } else {
         RenderHelper.drawFrameGrid(graphics, itemTypes[slot.groupIndex].image, x, y, 16, 16, itemTypes[slot.groupIndex].items[slot.entryIndex].imageId);
      }
      // Types 0, 2, 5 and 6 never show a count.
      if (itemTypes[slot.groupIndex].type != 0 && itemTypes[slot.groupIndex].type != 2 && itemTypes[slot.groupIndex].type != 5 && itemTypes[slot.groupIndex].type != 6 && showCount) {
         StringBuffer stringBuffer1 = new StringBuffer().append(slot.count);
         // The count is right-aligned at 7 pixels per digit. For example count 12 is two digits,
         // so it is drawn at x+16-14 = x+2 and y+9.
         RenderHelper.drawDigitString(graphics, x + 16 - 7 * (str1 = stringBuffer1.toString()).length(), y + 16 - 7, str1, 0, false);
      }
   }

   public static Slot createRef(int groupIndex, int entryIndex) {
      return new Slot(groupIndex, entryIndex);
   }

   public static ItemInfo getInfoAt(int groupIndex, int entryIndex) {
      return itemTypes[groupIndex].items[entryIndex];
   }

   /**
    * Uses the indices that loadData stored on the ItemInfo; see the note there about types 3 and
    * 4.
    */
   public static Slot refOf(ItemInfo info) {
      return new Slot(info.typeIndex, info.itemIndex);
   }

   public static ItemInfo getItemInfo(Slot ref) {
      return itemTypes[ref.groupIndex].items[ref.entryIndex];
   }

   /**
    * Returns the base attribute plus the bonus from the first enchant slot whose ident row targets
    * attrIndex. Slots set to -1 are skipped, and later matches are ignored. For example, base 5,
    * slots {-1, 3} and identTable[3] = {2, r, 4, t} give 9 for attrIndex 2.
    */
   public static int getEnchantedValue(Slot ref, int attrIndex) {
      int baseValue = itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[attrIndex];

      if (ref.slots != null) {
         for (int i = 0; i < ref.slots.length; ++i) {
            if (ref.slots[i] != -1 && identTable[ref.slots[i]][0] == attrIndex) {
               return baseValue + identTable[ref.slots[i]][2];
            }
         }

         return baseValue;
      } else {
         return baseValue;
      }
   }

   /**
    * Adds the first six item attributes to the actor and records the four stat gains in Hero's
    * static buff totals. attributes[6] is not applied.
    */
   public static void applyStats(ItemInfo info, MovingActor actor) {
      actor.hp += info.attributes[0];
      actor.mana += info.attributes[1];
      actor.strength += info.attributes[2];
      Hero.strengthBuff += info.attributes[2];
      actor.agility += info.attributes[3];
      Hero.agilityBuff += info.attributes[3];
      actor.intellect += info.attributes[4];
      Hero.intellectBuff += info.attributes[4];
      actor.spirit += info.attributes[5];
      Hero.spiritBuff += info.attributes[5];
      // Only hp and mana are clamped, and only to their maximums after adding.
      if (actor.mana > actor.maxMana) {
         actor.mana = actor.maxMana;
      }
      if (actor.hp > actor.maxHp) {
         actor.hp = actor.maxHp;
      }
   }
   /**
    * Builds the description text: '&' ends each entry and '/' separates a label from its value.
    * Every type gets name and intro; types 0 and 1 append stats, and other types get only those
    * two lines.
    */
   public static String describe(Slot ref) {
      StringBuffer stringBuffer = new StringBuffer().append("@");
      ItemInfo info = getItemInfo(ref);
      stringBuffer.append(info.itemName);
      stringBuffer.append("&@");
      stringBuffer.append(getItemInfo(ref).intro);
      stringBuffer.append("&");
      switch (ItemManager.itemTypes[ref.groupIndex].type) {
         case 0:
            stringBuffer.append("#装备等级限制 ：/");
            stringBuffer.append(info.levelLimit);
            stringBuffer.append("&");

            int index = 0;
            int value;
            // Type 0 lists only its nonzero base attributes; enchant bonuses are not added to
            // these values.
            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[0]) != 0) {
               stringBuffer.append("@增加血量：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }

            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[1]) != 0) {
               stringBuffer.append("@增加魔量：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }

            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[2]) != 0) {
               stringBuffer.append("@物理攻击力：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }

            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[3]) != 0) {
               stringBuffer.append("@物理防御力：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }

            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[4]) != 0) {
               stringBuffer.append("@魔法攻击力：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }

            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[5]) != 0) {
               stringBuffer.append("@魔法防御力：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }

            if ((value = ItemManager.itemTypes[ref.groupIndex].items[ref.entryIndex].attributes[6]) != 0) {
               stringBuffer.append("@幸运：/");
               stringBuffer.append(value);
               stringBuffer.append("&");
            }
            // Only slot 0 decides the identified state. If it is -1 the item shows a single
            // unidentified line; otherwise every slot is listed with its attrLabels label and
            // identTable bonus.
            if (ref.slots != null) {
               stringBuffer.append("附加属性：&");
               if (ref.slots[0] != -1) {
                  for(index = 0; index < ref.slots.length; ++index) {
                     stringBuffer.append("@");
                     stringBuffer.append(ItemManager.attrLabels[ItemManager.identTable[ref.slots[index]][0]]);
                     stringBuffer.append("/");
                     stringBuffer.append(ItemManager.identTable[ref.slots[index]][2]);
                     stringBuffer.append("&");
                  }
               } else {
                  stringBuffer.append("@未鉴定/&");
               }
            }

            stringBuffer.append("&套装属性：");

            // Set rows are matched on the Slot's entryIndex, not its groupIndex, and every
            // matching row is listed with its nonzero bonuses.
            for(index = 0; index < ItemManager.setBonuses.length; ++index) {
               if (ItemManager.setBonuses[index][0] == ref.entryIndex) {
                  stringBuffer.append("&集齐*");
                  stringBuffer.append(ItemManager.setBonuses[index][1]);
                  stringBuffer.append("/件时：&");

                  for(value = 0; value < 7; ++value) {
                     int bonus;
                     if ((bonus = ItemManager.setBonuses[index][value + 2]) != 0) {
                        switch (value) {
                           case 0:
                              stringBuffer.append("@增加血量：/");
                              break;
                           case 1:
                              stringBuffer.append("@增加魔量：/");
                              break;
                           case 2:
                              stringBuffer.append("@物理攻击力：/");
                              break;
                           case 3:
                              stringBuffer.append("@物理防御力：/");
                              break;
                           case 4:
                              stringBuffer.append("@魔法攻击力：/");
                              break;
                           case 5:
                              stringBuffer.append("@魔法防御力：/");
                              break;
                           case 6:
                              stringBuffer.append("@幸运：/");
                        }

                        stringBuffer.append(bonus);
                        stringBuffer.append("&");
                     }
                  }
               }
            }
            break;
         case 1:
            int attrIndex = 0;

            while(true) {
               if (attrIndex >= 7) {
                  break;
               }

               int attrValue;
               // Type 1 shows values that include enchant bonuses from getEnchantedValue, and
               // skips any that come to zero.
               if ((attrValue = ItemManager.getEnchantedValue(ref, attrIndex)) != 0) {
                  switch (attrIndex) {
                     case 0:
                        stringBuffer.append("@增加血量：/&");
                        break;
                     case 1:
                        stringBuffer.append("@增加魔量：/&");
                        break;
                     case 2:
                        stringBuffer.append("@物理攻击力：/");
                        break;
                     case 3:
                        stringBuffer.append("@物理防御力：/");
                        break;
                     case 4:
                        stringBuffer.append("@魔法攻击力：/");
                        break;
                     case 5:
                        stringBuffer.append("@魔法防御力：/");
                        break;
                     case 6:
                        stringBuffer.append("@几率增加：/");
                  }

                  stringBuffer.append(attrValue);
                  stringBuffer.append("/ ");
               }

               ++attrIndex;
            }
      }

      return stringBuffer.toString();
   }

   /**
    * Drops every loaded type sheet and the fallback icon, so drawItem loads them again on its next
    * call. itemTypes must already be loaded.
    */
   public static void clearImages() {
      for(int i = 0; i < ItemManager.itemTypes.length; ++i) {
         if (ItemManager.itemTypes[i].image != null) {
            itemTypes[i].image = null;
         }
      }
      weaponIcon = null;
   }
}
