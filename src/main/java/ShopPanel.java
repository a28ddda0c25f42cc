/*
 * Runs a modal shop screen in one of two modes, picked by the constructor's index: buying from a
 * numbered shop, or selling from the player's bag when the index is -1. update() turns the held
 * key into cursor moves and state steps, and paint() draws the current state; both branch on
 * shopIndex and share index, state, itemIndex, pageBegin, amount and infos. setState() does the
 * entry work for each state, and state -1 frees the cached images and pops the screen. In shop
 * mode paint() also sets the info field that buy() and the purchase dialog read, so a purchase
 * uses the entry that the last paint drew highlighted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店与出售物品面板
 */
public final class ShopPanel {
  private int shopIndex; //此处为商店编号，-1 为出售背包物品
  private int titleAnim = 0; //标题动画的序列
  /**
   * panelX and panelY are the top-left corner of a 189×225 area centred on screen, set in loadRes;
   * the sell grid and the shop list are drawn at offsets from them.
   */
  private int panelX = 0;
  private int panelY = 0;
  private Image bg = null;
  private Image priceImg = null;
  private Image moneyImg = null;
  private Image scrollImg = null;
  private Image numImg = null;
  private Image selectedImg = null;
  private Animation mainAni = null;
  /**
   * Frame within the current title sequence; paint adds one per call and resets it to 0 once it
   * reaches the sequence length.
   */
  private int titleFrame=0;
  private boolean paintBG = false;

  /**
    -1=关闭
    出售模式：0=选择类别 1=选择物品 2=选项菜单 3=数量 4=是否出售（确定）
    商店模式：0=选择类别 1=选择商品 2=数量 3=是否购买（确定）
   */
  private int state;

  /** 光标位置 */
  private int index;
  /** 当前类别 */
  private int category = 0;
  /** 当前类别在类别列表中的位置 */
  private int categoryPos = 0;
  /** 类别列表 */
  private int[] sellTypes = new int[] {0, 1};
  /** 购买/查看的物品 */
  private ItemInfo info;
  /**
   * Holds Slot entries from the bag in sell mode and ItemInfo entries in shop mode; every cast
   * below follows shopIndex, so one mode's entries must never reach the other mode's code.
   */
  private Vector infos = null;
  /** 列表中第一个显示的物品编号 */
  private int pageBegin=0;
  /** 描述向上滚动的字像素 */
  private int scroll = 0;
  /** 商品的编号 */
  private int itemIndex = 0;
  /** 数量 */
  private int amount;
  /** 选项列表 */
  private String[] options;
  /** 信息 */
  private String message = null;
  /** 所选的选项 */
  private String chosenOption = null;
  /**
   * Source of the player inventory, dialog and info output, font metrics and the cursor image
   * cleared on close.
   */
  private GameScreen game;
  /**
   *
   * @param game 游戏画面
   * @param index 商店编号，-1 为出售背包物品
   */
  public ShopPanel(GameScreen game, int index) {
    this.game = game;
    this.shopIndex = index;
    state = 0;

    // A shop with a single category has nothing to pick, so it opens straight on the item list
    // (state 1).
    if( shopIndex != -1){
      if(ItemManager.shopItemIds[shopIndex].length==1){
        state = 1;
      }
    }
    this.index = 0;
    pageBegin=0;
    itemIndex = 0;

    loadRes();
    if(shopIndex==-1){
      // category starts at 0, so the bag opens filtered to category 0.
      this.infos=game.player.filterItems(category);
    }else{
      // Here index is the constructor parameter, the shop number, not the cursor field; the list
      // starts with the shop's first category.
      infos = filterItems(ItemManager.shopItemIds[shopIndex][0], index);
    }
  }
  private void loadRes() {
    selectedImg = RenderHelper.loadImage(this.selectedImg, "/ui/xuanzekuang.png");
    scrollImg = RenderHelper.loadImage(this.scrollImg, "/ui/gunzhou.png");
    mainAni = new Animation("/itempng/shopone.ani");
    this.bg = RenderHelper.loadImage(this.bg, "/ui/bg3.png");
    // For example, a 240×320 screen gives panelX (240-189)/2 = 25 and panelY (320-225)/2 = 47.
    panelX = (GameScreen.canvas.screenWidth - 189) / 2;
    panelY = (GameScreen.canvas.screenHeight - 225) / 2;

    this.priceImg = RenderHelper.loadImage(this.priceImg, "/ui/price.png");
    this.moneyImg = RenderHelper.loadImage(this.moneyImg, "/ui/cash.png");
    this.numImg = RenderHelper.loadImage(this.numImg, "/ui/num.png");
  }
/**
 * Keeps, in the order of the category's items array, each item whose showId appears in
 * shopShowIds[index]; the inner loop stops at the first match, so a repeated showId still adds the
 * item once, and an empty show list yields an empty Vector.
 */
private static Vector filterItems(int type,int index){
  Vector vector=new Vector(5,5);
  for(int i=0;i<ItemManager.itemTypes[type].items.length;i++){
    boolean isValid=false;
    for(int j=0;j<ItemManager.shopShowIds[index].length;j++){
      if(ItemManager.shopShowIds[index][j]==ItemManager.itemTypes[type].items[i].showId){
        isValid=true;
        break;
      }
    }
    if(isValid)
      vector.addElement(ItemManager.itemTypes[type].items[i]);
  }
  return vector;
}

/**
 * 切换当前界面状态
 * @param state int 状态
 * @param shopMode boolean 是否为商店模式
 */
  private void setState(int state,boolean shopMode) {
    // The state is stored first because the branches below may still change it (sell mode falls
    // back from an empty list or skips the amount step), and the -1 check at the end must see the
    // final value.
    this.state = state;
    if(shopMode){
      // Entering the shop list puts the cursor and the page back at the top.
      if (this.state == 1) {
        pageBegin=0;
        this.index=0;
      }else if (this.state == 0) {
        // Going back to category choice puts the cursor on the current category, so the picker
        // resumes where it was.
        itemIndex = 0;
        this.index = category;
        pageBegin=0;
      } else if (this.state == 2) {
        // The amount picker starts at 1; index doubles as the amount and update copies it into
        // amount.
        index=1;
        amount=1;
      } else if (this.state == 3) {
        index=1; // 确认框光标停在"是",不沿用数目
      }

    }else{
      // options is cleared on every sell-mode transition; only state 2 rebuilds it, and only paint
      // in state 2 reads it.
      options=null;
      if (this.state == 1) {
        // An empty bag category cannot be browsed, so the state drops back to 0.
        if(infos.size()==0)
          this.state--;
        this.message = null;
        // Putting the cursor back on itemIndex keeps the grid position after returning from the
        // options menu.
        this.index = itemIndex;
      } else if (this.state == 0) {
        itemIndex = 0;
        this.index = category;
        this.state = 0;
      } else if (this.state == 2) {
        Slot info = (Slot) infos.elementAt(itemIndex);
        this.options = null;
        // Group type 3 items get only the detail entry; other items get 卖出 then 详细介绍, so 卖出 is
        // always at index 0 when present.
        if (ItemManager.itemTypes[info.groupIndex].type != 3) {
          this.options = new String[2];
          this.options[0] = "卖出";
        }
        else{
          this.options = new String[1];
        }

        this.options[this.options.length - 1] = "详细介绍";
        this.index = 0;
        // amount is set later: by update in state 3, or by the skip in the next branch.
        amount=0;
      } else if (this.state == 3) {
        Slot info = (Slot) infos.elementAt(itemIndex);
        // Types 0 and 2 are sold singly, so the amount picker is skipped: state becomes 4 with
        // amount 1, and the message is built here because the else-if chain will not reach the
        // state-4 branch.
        if(ItemManager.itemTypes[info.groupIndex].type==0 ||ItemManager.itemTypes[info.groupIndex].type==2){
          this.state++;
          amount=1;
          this.message = new StringBuffer().append(ItemManager.getItemInfo(info).itemName).append(" 总额 ").append(this.getSellPrice(itemIndex)).append("金确定？").toString();
        }
      } else if (this.state == 4) {
        Slot info = (Slot) infos.elementAt(itemIndex);
        this.index = 1; // 确认框光标停在"是",不沿用数目
        // A single unit shows only the total; otherwise the count and the total appear, e.g.
        // amount 3 at a sell price of 12 gives 36.
        if (amount == 1) {
          this.message = new StringBuffer().append(ItemManager.getItemInfo(info).itemName).append(" 总额 ").append(this.getSellPrice(itemIndex)).append("金确定？").toString();
        }
        else {
          this.message = new StringBuffer().append(ItemManager.getItemInfo(info).itemName).append(" *").append(amount).append("/个 ").append(" 总额 ").append(this.getSellPrice(itemIndex) * amount).append("金确定？").
              toString();
        }
      }
    }


    // State -1 comes from stepping back out of state 0; the cached images and the list are dropped
    // before the screen is popped.
    if (this.state == -1) {
      // 清除缓存图片
      ItemManager.clearImages();
      mainAni=null;
      selectedImg = null;
      scrollImg = null;
      bg = null;
      infos = null;
      priceImg = null;
      moneyImg = null;
      numImg=null;
      game.cursorImage = null;
      GameScreen.popState();
    }

  }

  /**
   * Buys amount copies of info, the entry the last paint highlighted; update calls it only when
   * the confirm cursor is on 1.
   */
  private void buy() {
    StringBuffer log=new StringBuffer("购买 *").append(amount).append("/个#").append(info.itemName);
    // While questDone is 0, the loop compares every suffix of the name with 枪/, so it matches
    // exactly when the name ends in 枪/; such items are refused and nothing is charged.
    if(Hero.questDone==0){
      for(int i=0;i<info.itemName.length();i++){
        if(info.itemName.substring(i).equals("枪/")){
          game.addDialogLine("未完成任务装备不能使用");
          game.showInfo(log.toString(),true);
          return;
        }
      }
    }
    // Example: price 30 and amount 4 need at least 120 coins; on success the coins are deducted
    // before the items are added, otherwise only the shortage message appears.
    if (info.price * amount <= GameScreen.coins) {
      GameScreen.coins -= info.price * amount;

      game.player.addItems(ItemManager.refOf(info), amount);
        log.append("/ 成功");
      game.addDialogLine(log.toString());
    }
    else {
      game.addDialogLine("金币不足");
      game.showInfo(log.toString(),true);
    }
  }

  /**
   * Carries out the chosen option after the confirm dialog; update calls it only when the cursor
   * is on 1, and then resets to state 1 itself.
   */
  private void confirmOption(String option) {

    if (option.equals("卖出")) {
      // The payment is read while infos still holds the sold slot, before the removal below
      // changes the list.
      GameScreen.coins += this.getSellPrice(itemIndex) * amount;
      game.addMessage(new StringBuffer().append("获得").append(this.getSellPrice(itemIndex) * amount).append("金").toString());
      Slot info = (Slot) infos.elementAt(itemIndex);
      // Types 0 and 2 lose the whole slot; other types give up amount from their stack. Both paths
      // step itemIndex back by one, even when a stack only shrinks.
      if(ItemManager.itemTypes[info.groupIndex].type==0||ItemManager.itemTypes[info.groupIndex].type==2){
        game.player.removeItem(info);
        if (itemIndex > 0) {
          itemIndex--;
        }
      }else{
        game.player.consumeItem(info.groupIndex, info.entryIndex, amount);
        if (itemIndex > 0) {
          itemIndex--;
        }
      }
      // The page moves up one 5-cell row when the cursor reaches its first cell; e.g. pageBegin 5
      // with itemIndex going from 5 to 4 gives pageBegin 0.
      if (itemIndex <= this.pageBegin && pageBegin>0) {
        pageBegin -= 5;
      }

    }
    // Rebuilding infos from the bag drops the sold slot and refreshes the counts.
    infos=game.player.filterItems(category);
    // After a sale the state is left to the caller; any other option steps back one state.
    if (option.equals("卖出"))
      ;
    else
      this.setState(--state,false);

  }

  /**
   * Records the option that confirmOption later receives and handles options that end at once.
   */
  private void chooseOption(String option) {
    chosenOption = option;
    message = null;
    Slot info = (Slot) infos.elementAt(itemIndex);
    // The detail entry prints the description and steps back to state 1; update then advances
    // again, so the options menu stays open.
    if (option.equals("详细介绍")) {
      game.addDialogLine(ItemManager.describe(info));
      setState(--state,false);
      return;
    }

    if (option.equals("卖出")) {
      // A group type 3 item cannot be sold: a message is shown and the state steps back.
      if (ItemManager.itemTypes[info.groupIndex].type == 3) {
        game.addDialogLine("任务物品不能卖出");
        setState(--state,false);
        return;

      }
    }

  }

  /**
   * One tenth of the list price with integer division, e.g. 125 gives 12 and 9 gives 0.
   */
  private int getSellPrice(int itemIndex) {
    Slot ref = (Slot) infos.elementAt(itemIndex);
    ItemInfo info = ItemManager.getItemInfo(ref);
    return info.price / 10;
  }

  /**
   * 绘制界面
   * @param g Graphics
   */
  public final void paint(Graphics g) {
    // The screen is cleared before the 32-pixel background tiles are laid.
    g.setColor(0x000000);
    g.fillRect(0,0,GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);

    int w, h;
    // The +1 covers a partial tile at the edge; e.g. a width of 240 draws 8 columns at x = i<<5,
    // i.e. i*32.
    w = GameScreen.canvas.screenWidth / 32 + 1;
    h = GameScreen.canvas.screenHeight / 32 + 1;
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < h; j++) {
        g.drawImage(this.bg, i << 5, j << 5, 0);
      }
    }
    // A full-screen clip, so nothing drawn here is cut off by an earlier clip.
    g.setClip(0,0,GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
    g.setColor(0);
    g.fillRoundRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2,GameMenu.panelWidth,GameMenu.panelHeight,20,20);
    g.setColor(0xffff00);
    g.drawRoundRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2,GameMenu.panelWidth,GameMenu.panelHeight,20,20);
    // Centres 确定 in the 37-pixel button; the same offset is reused for the right button's label.
    int offsetWidth = (37-GameCanvas.font.stringWidth("确定"))/2 ;
    g.setColor(128);
    g.fillRoundRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+1,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+GameMenu.panelHeight-21 - 3,36,18,10,10);
    GfxEffects.drawOutlinedText(g, "确定", (GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2 + offsetWidth, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2 + GameMenu.panelHeight - 20 - 3, 0, 0xffff00, 128);
    // The right button reads 关闭 only in state 1, and 返回 otherwise.
    if(state==1){
      g.setColor(128);
      g.fillRoundRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+GameMenu.panelWidth-38,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+GameMenu.panelHeight-21 - 3,36,18,10,10);
    GfxEffects.drawOutlinedText(g, "关闭", (GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2 + GameMenu.panelWidth - 38 + offsetWidth, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2 + GameMenu.panelHeight - 20 - 3, 0, 0xffff00, 128);
    }else{
      g.setColor(128);
      g.fillRoundRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+GameMenu.panelWidth-38,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+GameMenu.panelHeight-21 - 3,36,18,10,10);
      GfxEffects.drawOutlinedText(g, "返回", (GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2 + GameMenu.panelWidth - 38 + offsetWidth, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2 + GameMenu.panelHeight - 20 - 3, 0, 0xffff00, 128);

    }

    if(this.shopIndex==-1){
      int selectedX=0;
      int selectedY=0;
    if (state == 0) {

      // In category choice the title uses sequence 6 for category 0 and 7 otherwise; titleAnim
      // keeps that value in later states.
      if(sellTypes[index]==0)
        this.titleAnim=6;
      else
        this.titleAnim=7;
    }

    Animation.draw(mainAni, g, GameScreen.canvas.screenWidth / 2, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+25, this.titleAnim, titleFrame, false);
    // The title animation moves one frame per paint and wraps.
    if (titleFrame < Animation.getSequenceLength(mainAni, this.titleAnim))
      titleFrame++;
    else
      titleFrame = 0;

      int counts=infos.size();
      g.setColor(0xffffff);
      g.drawRect(panelX + 34-5, panelY + 57-5, 130, 141);
      g.setColor(0xe59c0d);
      g.fillRect(panelX + 36, panelY + 59, 108, 127);
      g.fillRect(panelX + 38, panelY + 61, 104, 123);
      // The value 100 is split into size/5+1 steps and multiplied by the row of pageBegin; e.g. 23
      // items give 100/5 = 20, and pageBegin 10 gives 40. The division is done before the
      // multiplication.
      int mHeight = 100 / (infos.size() / 5 + 1) * (pageBegin / 5);
      RenderHelper.drawPanelColumns(g, scrollImg, panelX + 146, panelY + 63, 10, mHeight);

      g.setColor(0x000000);
      // A 6×5 grid of 20-pixel cells at a 21-pixel pitch shows infos[pageBegin] through
      // infos[pageBegin+29].
      for (int row = 0; row < 6; row++) {
        for (int col = 0; col < 5; col++) {
          g.fillRect(panelX + 38 + col * 21, panelY + 60 + row * 21, 20, 20);
          if (row * 5 + col + pageBegin <counts) {
            ItemManager.drawItem( (Slot) infos.elementAt(row * 5 + col + pageBegin), g, panelX + 40 + col * 21, panelY + 62 + row * 21, true);
          }
          // The cell holding itemIndex is remembered for the highlight and the popups.
          if (row * 5 + col + pageBegin == itemIndex) {
            selectedX= 37+col *21;
            selectedY=59+row *21;
          }
          // Until a match is found the top-left cell is used; a later match overwrites it.
          if(selectedX==0&&selectedY==0){
            selectedX= 37;
            selectedY=59;
          }
        }
      }
      if (state == 1) {
        // The highlight alternates between two frames every 5 ticks of frameCounter.
        if (GameScreen.frameCounter / 5 % 2 == 0) {
          RenderHelper.drawFrameGrid(g, this.selectedImg, panelX+selectedX, panelY+ selectedY, 22, 22, 0);
        }
        else {
          RenderHelper.drawFrameGrid(g, this.selectedImg, panelX+selectedX, panelY+selectedY, 22, 22, 1);
        }
      }else if (state == 2) {
        // The options popup sits 10 pixels past the selected cell; its width is four characters
        // plus 15, and its height is one line per option plus 10.
        int left=panelX+10+selectedX;
        int top=panelY+10+selectedY;
        int ww = (game.charWidth<<2)+15;
        int hh= game.lineHeight*options.length+10;

        g.setColor(0);

        g.fillRoundRect(left,top,ww,hh,20,20);
        g.setColor(0xffff00);
        g.drawRoundRect(left,
             top,
                        ww,
                        hh,
                        20,
                        20);
        for(int i=0;i<options.length;i++){
          g.drawString(options[i],left+5,top+5+i*game.lineHeight,0);
        }
        // The pointer sits after the chosen option's text and shifts 0 to 2 pixels with
        // frameCounter/3%3 to animate.
        g.drawImage(GameScreen.pointerImage,left+options[index].length()*(game.charWidth+2)+(GameScreen.frameCounter/3)%3,top+10+index*game.lineHeight-6,0);
      } else if (state == 3) {
        g.setColor(0);
                  // The amount box is four CJK characters wide, with its right edge at panelX+120
                  // and its bottom at panelY+110.
                  g.fillRoundRect(panelX+120-((GameCanvas.cjkCharWidth<<2)+10),
                                panelY+110-(GameCanvas.fontHeight+10),
                                (GameCanvas.cjkCharWidth<<2)+10,
                                GameCanvas.fontHeight+10,
                                20,
                                20);
          g.setColor(0xffff00);
          g.drawRoundRect(panelX+120-((GameCanvas.cjkCharWidth<<2)+10),
                       panelY+110-(GameCanvas.fontHeight+10),
                       (GameCanvas.cjkCharWidth<<2)+10, GameCanvas.fontHeight+10, 20, 20);
          RenderHelper.drawMarkupText(g, new StringBuffer("@数目/ ").append(this.amount).toString(), panelX+120-((GameCanvas.cjkCharWidth<<2)+10)+5, panelY+110-(GameCanvas.fontHeight+10)+5,0);
      }
      else if(state==4){
        if(message!=null){
          // message was built by setState; drawConfirmDialog returns the spot where the pointer is
          // drawn.
          int[] value=RenderHelper.drawConfirmDialog(game,message,g,index);
          g.drawImage(GameScreen.pointerImage,value[0]+(GameScreen.frameCounter/3)%3,value[1]-6,0);

        }

      }

    }
    else{
      // The shop named 装备店 uses the category index as its title sequence in state 0; every other
      // shop uses sequence 8.
      if (ItemManager.shopNames[shopIndex].equals("装备店")) {
        if (state == 0) {
          this.titleAnim = index;
        }
        Animation.draw(mainAni, g, GameScreen.canvas.screenWidth / 2, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+25, this.titleAnim, titleFrame, false);
        if (titleFrame < Animation.getSequenceLength(mainAni, this.titleAnim))
          titleFrame++;
        else
          titleFrame = 0;
      }
      else{
        Animation.draw(mainAni, g, GameScreen.canvas.screenWidth / 2, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+25, 8, titleFrame, false);
        if (titleFrame < Animation.getSequenceLength(mainAni, 8))
          titleFrame++;
        else
          titleFrame = 0;
      }

      g.setColor(0xffffff);
      g.drawRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+5,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+45-5,GameMenu.panelWidth-10,70);
      for (int r = 0; r < 3; r++) {
        g.setColor(6176858);
        // j runs from 0 to 9, drawing a line every 2 pixels down each 20-pixel row to stripe it;
        // the rows are 22 pixels apart.
        for (int j = 0; j << 1 < 20; j++) {
          g.drawLine((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+7+20,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+48+r * 22+(j << 1)-5,(GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+7+GameMenu.panelWidth-14,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+48+r * 22+ (j << 1)-5);
        }
        g.setColor(0xe59c0d);
        g.drawRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2+7,(GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+48+r*22-5,20,20);
        g.drawRect((GameScreen.canvas.screenWidth - GameMenu.panelWidth) / 2 + 7, (GameScreen.canvas.screenHeight - GameMenu.panelHeight) / 2+48+r * 22-5,GameMenu.panelWidth-14, 20);
      }

      int counts=infos.size();
      g.setColor(13746341);
      int i;
      // info is cleared and then set to the highlighted entry; buy() and the state-3 dialog read
      // it, and it stays null in state 0.
      info=null;
      for (i = 0; i < 3 && i + pageBegin < counts; i++) {
        ItemInfo ii=(ItemInfo) infos.elementAt(i+pageBegin);
        ItemManager.drawItem(ItemManager.createRef(ii.typeIndex,ii.itemIndex), g, panelX+51-35, panelY+63-3+i*21-5, false);
        if (i+pageBegin == itemIndex&&state!=0) {
          info = ii;
          if (GameScreen.frameCounter / 5 % 2 == 0) {
            RenderHelper.drawFrameGrid(g, this.selectedImg, panelX+48-35, panelY+60-3+i*21-5, 22, 22, 0);
          }
          else {
            RenderHelper.drawFrameGrid(g, this.selectedImg, panelX+48-35, panelY+60-3+i*21-5, 22, 22, 1);
          }
      }
      // The name is centred in an 82-pixel column and vertically in a 19-pixel row.
      RenderHelper.drawMarkupText(g,ii.itemName,panelX+69+(82-GameCanvas.font.stringWidth(ii.itemName))/2+8,panelY+60+i*21+(19-game.lineHeight)/2-5,0);
      }
     g.drawImage(priceImg,panelX+78,panelY+124,0);
      // The price and the scrolling description appear only while browsing the list.
      if (info != null&&state==1) {
        g.setColor(0xffffff);
        RenderHelper.drawImageDigitString(g, numImg, panelX+121,panelY+129,""+info.price,1,false);
        String des=ItemManager.describe(ItemManager.createRef(info.typeIndex,info.itemIndex));
        // The text is wrapped to 110 pixels and drawn in a 112×41 clip, starting just below the
        // window (+41-5) and moving up by scroll pixels.
        String[] detail=RenderHelper.wrapText(des,110);
        g.setClip(panelX+39,panelY+144,112,41);
        g.setColor(0xffffff);
        for (int m=0;m<detail.length;m++) {
          RenderHelper.drawMarkupText(g,detail[m],panelX+39,panelY+144+m*(game.lineHeight+2)-scroll+41-5,0);
        }
        scroll++;
        // The scroll restarts after every line has passed, e.g. a lineHeight of 12 and 3 lines
        // wrap once scroll exceeds 14*3+41 = 83.
        if(scroll>(game.lineHeight+2)*detail.length+41)
          scroll=0;
        g.setClip(0,0,GameScreen.canvas.screenWidth,GameScreen.canvas.screenHeight);
      }

      g.drawImage(moneyImg,(GameScreen.canvas.screenWidth - moneyImg.getWidth()) / 2,panelY+192,0);
      String counts2 = "" + GameScreen.coins;
      // The coin digits are roughly centred, taking 5 pixels per digit.
      RenderHelper.drawImageDigitString(g, numImg, panelX+91-(counts2.length()*5)/2+10, panelY+196, counts2, 2, false);

      if (state == 2) {
        g.setClip(0,0,GameScreen.canvas.screenWidth,GameScreen.canvas.screenHeight);
          g.setColor(0);
          g.fillRoundRect(panelX+120-((GameCanvas.cjkCharWidth<<2)+10),
                        panelY+110-(GameCanvas.fontHeight+10),
                        (GameCanvas.cjkCharWidth<<2)+10,
                        GameCanvas.fontHeight+10,
                         20,
                         20);
          g.setColor(0xffff00);
          g.drawRoundRect(panelX+120-((GameCanvas.cjkCharWidth<<2)+10),
                       panelY+110-(GameCanvas.fontHeight+10),
                       (GameCanvas.cjkCharWidth<<2)+10, GameCanvas.fontHeight+10, 20, 20);
          RenderHelper.drawMarkupText(g, new StringBuffer("@数目/ ").append(this.amount).toString(), panelX+120-((GameCanvas.cjkCharWidth<<2)+10)+5, panelY+110-(GameCanvas.fontHeight+10)+5,0);
      }else if (state == 3) {
        // The purchase prompt shows the count, the name and the total amount*price.
        String detail=new StringBuffer("是否购买").append(" *").append(amount).append("/个 #").append(info.itemName).append("/ 需 *").append(amount*info.price).append("金/?").toString();
        int[] value=RenderHelper.drawConfirmDialog(game,detail,g,index);
        g.drawImage(GameScreen.pointerImage,value[0]+(GameScreen.frameCounter/3)%3,value[1]-6,0);

      }

    }


  }

  /**
   * 按键处理
   */
  public final void update() {
    // Sell mode; paired key codes such as 1 and 512 act the same.
    if (shopIndex == -1) {
      switch (GameCanvas.heldKeys) {
        case 1:
        case 512:
          if (state == 0) {

          }else if (state == 1) {
            // Up moves one row; from the first row the cursor goes to index 0.
            if(index>=5)
              index-=5;
            else if(index>0)
              index=0;
            // The page moves up to the row holding the cursor, e.g. index 7 with pageBegin 10
            // gives pageBegin 5.
            if(index-pageBegin<0){
              //up shift
              pageBegin = (index/5)*5;
            }
            itemIndex=index;
          }else if(state==2){
              index--;
            if (index < 0) {
              index = options.length - 1;
            }
          }else if (state == 3) {
              // In the amount picker up raises the amount, capped at the slot's count.
              if(index<((Slot) infos.elementAt(itemIndex)).count)
                index++;

          }
          else{
            // In the confirm dialog up puts the cursor on 0.
            index = 0;
          }
          break;
        case 2:
        case 32768:
          // In state 0 this key ends at setState(++state), which opens the grid.
          if (state == 0) {
            if(state==4){
              if(index==1){
                confirmOption(chosenOption);
              }
              setState(1,false);
              if(infos.size()==0)
                setState(0,false);
              break;
            }
            if(state==2)
              chooseOption(options[index]);
            setState(++state,false);
            break;
          }
          if (state == 1) {
              // Down moves one row; from the last partial row the cursor jumps to the last item.
              if(index<infos.size()-5)
                index+=5;
              else if(index<infos.size()-1){
                index=infos.size()-1;

              }

              // Keeps the cursor within the 30 visible cells, e.g. index 30 with pageBegin 0 gives
              // ((30-29)/5+1)*5 = 5.
              if(index-pageBegin>29)
                pageBegin=((index-29)/5+1)*5;
              itemIndex=index;
              break;
          }
          if(state==2){
          index++;
          if (index > options.length - 1) {
            index = 0;
          }
          break;
          }
          if (state == 3) {
              // Down lowers the amount, to a minimum of 1.
              if (index > 1){
                index--;
              }
              break;
          }
          index = 1;
          break;
        case 4:
        case 2048:
          if (state == 0) {
            // Left cycles the category position backwards with wrap; index takes the category
            // value from sellTypes, and it is copied into category after the switch.
            categoryPos--;
            if(categoryPos<0)
              categoryPos=sellTypes.length-1;
            index=sellTypes[categoryPos];
          }else if (state == 1) {
            if(index>0)
              index--;
            if(index-pageBegin<0){
              //up shift
              pageBegin = (index/5)*5;
            }
            itemIndex=index;
          }else if(state==2){
            index--;
            if (index < 0) {
              index = options.length - 1;
            }
          }else if (state == 3) {
              // Left in the amount picker also raises the amount.
              if(index<((Slot) infos.elementAt(itemIndex)).count)
                index++;

          }
          else {
            index = 1;
          }
          break;

        case 8:
        case 8192:
          if (state == 0) {
            // Right cycles forwards; in the grid it stops at the last item.
            categoryPos++;
            if(categoryPos>sellTypes.length-1)
              categoryPos=0;
            index=sellTypes[categoryPos];
          }else if (state == 1) {
            if(index<infos.size()-1)
              index++;
            if(index-pageBegin>29)
              pageBegin=((index-29)/5+1)*5;
            itemIndex=index;

            }
           else if(state==2){
          index++;
          if (index > options.length - 1) {
            index = 0;
          }
            } else if (state == 3) {
              if (index > 1)
                index--;
            }
            else {
            index = 0;
          }
          break;

        case 16:
        case 32:
        case 4096:
          // Confirming in state 4 sells only if the cursor is on 1, then returns to the grid, or
          // to the categories if the list has emptied.
          if(state==4){
            if(index==1){
              confirmOption(chosenOption);
            }
            setState(1,false);
            if(infos.size()==0)
              setState(0,false);
          }else{
            // In state 2 the chosen option runs before the state advances.
            if(state==2)
              chooseOption(options[index]);
            setState(++state,false);
          }

          break;
        case 64:
          // Stepping back from state 0 reaches -1, which closes the panel.
          setState(--state,false);
          if (state == 4) // 不选数目的物品跳过了数目,返回到选项
            setState(2,false);
          break;
        default:
          break;
      }

      // This part runs on every update, even with no key, so state 0 rebuilds infos for the
      // category each call.
      switch(state){
        case 0:
          category=index;
          infos=game.player.filterItems(category);
          game.descLines=null;
          break;
        case 1:
          // The item under the cursor is described continually; setState(1) has already ruled out
          // an empty list.
          game.showInfo(ItemManager.describe((Slot) infos.elementAt(index)),true);
          break;
        case 2:
          game.descLines=null;
          break;
          case 3:
            // In state 3 index is the amount, kept at 1 or more.
            if(index<=0)
              index=1;
            amount=index;
            break;
      }
    }

    else {
      switch (GameCanvas.heldKeys) {
        case 1:

          // In the list and the confirm dialog up moves index back by one, in the amount picker it
          // raises the amount, and in state 0 it does nothing.
          if (state != 0) {
            if(state==2)
            index++;
            else
             index--;
          }
          break;

        case 2:
          // In state 0 this key advances to the list.
          if (state == 0) {
            if(state==3){
              if (index == 1) {
                buy();
              }
              setState(1,true);
              break;
            }
            setState(++state, true);
          } else {
            if(state==2){
            index--;
            }
            else
              index++;

          }
          break;

        // Left steps index back, except in the amount picker, where it raises the amount.
        case 4:
        case 512:
        case 2048:
          if(state==2){
            index++;
          }else{
            index--;
          }
          break;
        case 8:
        case 8192:
        case 32768:

          // Right steps index forward, except in the amount picker, where it lowers the amount.
          if(state!=2){
            index++;
          }else{
            index--;
          }
          break;

        case 16:
        case 32:
        case 4096:
          // Buys only when the cursor is on 1, and always returns to the list.
          if(state==3){
            if (index == 1) {
              buy();
            }
            setState(1,true);
            break;
          }
          setState(++state, true);
          break;
        case 64:
          setState(--state, true);
          break;
        default:
          break;
      }
        switch (state) {
          case 0:
            // The category index wraps in both directions, and infos is filtered again on each
            // update.
            if (index >= ItemManager.shopItemIds[shopIndex].length) {
              index = 0;
            }
            else if (index < 0) {
              index = ItemManager.shopItemIds[shopIndex].length - 1;
            }
            infos=filterItems(ItemManager.shopItemIds[shopIndex][index],shopIndex);
            category=index;
            break;
          case 1:
            // scroll is zeroed whenever update runs in the list state, so the description starts
            // over.
            scroll=0;
            if (index < 0) {
              index = 0;
            }
            else if (index > infos.size() - 1) {
              index = infos.size() - 1;
            }

            // Three rows are visible: e.g. pageBegin 0 and index 3 give pageBegin 1, and moving
            // above the first row moves the page up by one.
            if (index > pageBegin + 2) { //超出显示的三行，页面下移
              pageBegin = index - 2;
            }
            else if (index <= pageBegin - 1) { //光标移到首行之上，页面上移
              pageBegin--;
            }
            itemIndex=index;
            break;
          case 2:
            // The amount is kept at 1 or more with no upper bound here; the coin check in buy()
            // limits it.
            if(index<=0)
              index=1;
          amount=index;
          break;
          case 3:
            // The confirm cursor wraps between 0 and 1: 2 becomes 0 and -1 becomes 1.
            if (index < 0) {
              index = 1;
            }
            if (index > 1)
              index = 0;
            break;
        }
    }

    GameScreen.canvas.resetKeys();
  }

}
