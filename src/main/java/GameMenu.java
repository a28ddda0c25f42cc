/*
 * Draws and drives a five-tab in-game menu: character stats with point allocation, bag and
 * equipment, skill tree, accepted tasks, and system options (save slots, help, sound, return to
 * title). init loads images and resets the state, and then paint and handleKeys run against the
 * same fields. handleKeys switches on the exact value of GameCanvas.heldKeys and ends with a key
 * reset. The field mode is -1 while the tab strip is browsed, with previewTab choosing the page
 * painted behind it. Otherwise mode holds the open tab, and subMode, cursor and subPage pick that
 * tab's nested list or dialog.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All menu state lives in instance fields that the paint and key methods share. From outside, only
 * the constructor, init, paint, handleKeys, close and the animating flag are public.
 */
public final class GameMenu {
    /**
     * Supplies the player, dialog lines, info popups and the text metrics (charWidth, lineHeight)
     * used to size pop-up boxes.
     */
    private GameScreen host;

    /**
     * True while the skill highlight glides in after openSkillTab. paintSkills clears it once
     * cursorPos lands exactly on the tree's fixed target point.
     */
    public boolean animating = false;
    /**
     * -1 means the tab strip is being browsed. Values 0 to 4 are the open tab, which handleKeys
     * copies from topTab when a tab is entered.
     */
    private int mode = -1;
    /**
     * Nested state whose meaning depends on the tab. In status, 0 is allocating and 1 is the
     * confirm dialog. In the bag, 0 is browsing, 1 the action box and 3 the quick-key chooser. In
     * system, 0 is the main list and 1 an open page.
     */
    private int subMode = 0;
    /**
     * Row index shared by every tab and reset whenever a tab or page opens. In the skills tab it
     * holds the id of the highlighted skill, not a row.
     */
    private int cursor = 0;
    /**
     * Maps a row of the system main list to the subPage it opens. Row 2 opens page 3 (sound) and
     * row 3 opens page 2 (help); the other rows map to themselves.
     */
    private int[] systemPageOrder = new int[]{0, 1, 3, 2, 4};
    private Image arrowImage = null;
    /**
     * Index of the first bag item shown in the 5 by 3 grid. The scroll code keeps it a multiple of
     * 5 so each grid row starts a list row.
     */
    private int firstVisibleItem = 0;
    private int previewTab = 0;
    /**
     * Defaults only. init recomputes both values from the screen size so they sit 10 px left of
     * and 35 px above the centred panel.
     */
    private int originX = 10;
    private int originY = 35;
    private Image engFont = null;
    private Image statFont = null;
    private Image numFont = null;
    private Image swImage = null;
    private Image stateFrame = null;
    private Image portrait = null;
    private Image cashImage = null;
    private Image selectFrame = null;
    private Image itemWordImage = null;
    /**
     * Frame numbers in itemWordImage for the six equipment slot labels. They are listed in the
     * order paintBag walks the slots (row-major, two per row).
     */
    private int[] slotOrder = new int[]{0, 2, 3, 5, 4, 1};
    private int categoryIndex = 0;
    /**
     * Filter codes passed to player.filterItems for the three bag categories. categoryIndex
     * selects one of them, and categoryNames gives the matching label.
     */
    private int[] categoryIndices = new int[]{0, 1, 3};
    private String[] categoryNames = new String[]{"装备", "道具", "任务"};
    private Image scrollBarImage = null;
    /**
     * Vector of Slot objects for the current category. It is refreshed after every action that
     * changes the bag, and paintBag reads its size directly.
     */
    private Vector items = null;
    private int slotIndex = 0;
    private int itemIndex = 0;
    /**
     * Bag focus: 0 is the category header, 1 the six equipment slots, 2 the bag grid. slotIndex
     * and itemIndex track the position inside the last two.
     */
    private int focus = 0;
    private Slot selectedItem = null;
    /**
     * Labels of the current pop-up action box. The bag tab indexes it with cursor, and the skills
     * tab indexes it with subPage.
     */
    private String[] actionNames = null;
    private Image skillPointImage = null;
    private Image attrImage = null;
    /**
     * Current position of the skill tree highlight. It starts off-panel, and moveTowards eases it
     * toward cursorTarget on every paintSkills call.
     */
    private int[] cursorPos = new int[]{100, 100};
    private int[] cursorTarget = new int[2];
    private SceneInfo currentSkill = null;
    private SceneInfo nextSkill = null;
    /**
     * Reused per tab: the action box row in skills, the first visible row of the task list, and
     * the open page number in system.
     */
    private int subPage = 0;
    /**
     * Skill description wrapped to 108 px, drawn inside the scrolling window of paintSkills.
     */
    private String[] descLines = null;
    /**
     * Vertical scroll offset of the skill description. paintSkills advances it by 5 each frame and
     * wraps it.
     */
    private int scrollY = 0;
    private Image taskFontImage = null;
    private Image task1Image = null;
    private Image task2Image = null;
    /**
     * Number of task rows that fit in the 76 px list area, and the pixel height of each row. Both
     * are set in openTaskTab.
     */
    private int visibleRows = 0;
    private int rowHeight = 0;
    /**
     * Tasks tab: true while the tracked-task header is selected. False while a row of the
     * accepted-task list is selected.
     */
    private boolean headerFocus = true;
    private Image menuImage = null;
    private Image opImage = null;
    private int topTab = 0;
    /**
     * Reused string list: labels of accepted tasks in the tasks tab, and the three save-slot
     * labels or wrapped help lines on system pages.
     */
    private String[] taskNames = null;
    /**
     * MenuData.entries indices matching taskNames row for row. It is null when no task is
     * accepted.
     */
    private int[] taskIds = null;
    private String[] tabNames = new String[]{"属性", "背包", "技能", "任务", "系统"};
    /**
     * Working copies of the music switch and volume edited on the sound page. The volume moves in
     * steps of 10 and is clamped to 0..100.
     */
    private boolean soundOn = false;
    private int volume = 0;
    /**
     * Frame numbers in statFont for the ten stat labels drawn by paintStatus. paintBag reuses
     * entries 5 to 8 for its four-row stat column.
     */
    private int[] statLabelOrder = new int[]{0, 1, 2, 3, 4, 5, 7, 6, 8, 9};
    /**
     * skillGrid[col][row] is the skill id drawn at that tree cell. The two cells holding 100 fall
     * outside ids 0 to 13, so the pointer search never matches them.
     */
    private int[][] skillGrid = new int[][]{{0, 4, 8, 12}, {1, 5, 9, 13}, {2, 6, 10, 100}, {3, 7, 11, 100}};
    /**
     * Size of the centred menu panel. Every left/top origin in this class is derived from these
     * and the screen size.
     */
    static int panelWidth = 176;
    static int panelHeight = 208;
    /**
     * Identify dialog state. identifyChoice wraps between 0 and 1, and only 1 charges identifyCost
     * and rolls the attributes.
     */
    private boolean identifyConfirm = false;
    private int identifyCost = 0;
    private int identifyChoice = 0;
    /**
     * Save dialog state. saveDone is set by handleSaveConfirmKeys after payment and consumed by
     * the system tab, which then writes the slot.
     */
    private boolean saveConfirm = false;
    private int saveCost = 0;
    private int saveChoice = 0;
    private boolean saveDone = false;
    /**
     * Skills tab flag: while set, a confirm in the action box writes the skill into
     * player.skillSlots instead of running an action.
     */
    private boolean shortcutMode = false;

    public GameMenu(GameScreen host) {
        this.host = host;
    }

    /**
     * 菜单初始化
     *          加载菜单资源
     *          初始化菜单位置信息（屏幕居中）
     *          同步音效状态
     */
    public final void init() {
        //加载资源，各种显示需要的图片
        if (this.attrImage == null) {
            // loadImage is given the current field and a resource path. The null checks mean each
            // image loads once and survives later openings until the system tab or close drops it.
            this.attrImage = RenderHelper.loadImage(this.attrImage, "/ui/skillshuxing.png");
        }
        if (this.itemWordImage == null) {
            this.itemWordImage = RenderHelper.loadImage(this.itemWordImage, "/ui/itemword.png");
        }
        if (this.skillPointImage == null) {
            this.skillPointImage = RenderHelper.loadImage(this.skillPointImage, "/ui/skillpoint.png");
        }
        if (this.arrowImage == null) {
            this.arrowImage = RenderHelper.loadImage(this.arrowImage, "/ui/xiaojiao.png");
        }
        if (this.taskFontImage == null) {
            this.taskFontImage = RenderHelper.loadImage(this.taskFontImage, "/ui/taskFont.png");
        }
        if (this.menuImage == null) {
            this.menuImage = RenderHelper.loadImage(this.menuImage, "/ui/option_memu.png");
        }
        if (this.opImage == null) {
            this.opImage = RenderHelper.loadImage(this.opImage, "/ui/op.png");
        }
        if (this.task1Image == null) {
            this.task1Image = RenderHelper.loadImage(this.task1Image, "/ui/task1.png");
        }
        if (this.task2Image == null) {
            this.task2Image = RenderHelper.loadImage(this.task2Image, "/ui/task2.png");
        }
        //初始化
        this.mode = -1;
        this.previewTab = 0;
        this.loadStatusImages();
        //设置显示的位置
        this.originX = (GameScreen.canvas.screenWidth - panelWidth) / 2 - 10;
        this.originY = (GameScreen.canvas.screenHeight - panelHeight) / 2 - 35;
        this.subPage = 0;
        this.cursor = 0;
        this.topTab = 0;
        this.subMode = 0;

        // Copies the live sound settings so the sound page starts from the current values rather
        // than from the last ones edited.
        this.soundOn = GameScreen.musicEnabled;
        this.volume = SoundPlayer.volume;
    }

    //加载人物界面图片
    private void loadStatusImages() {
        // Loads the status page images on first use. It also resets subMode so the page always
        // opens in allocation mode, never in the confirm dialog.
        if (this.swImage == null) {
            this.swImage = RenderHelper.loadImage(this.swImage, "/ui/sw.png");
        }
        if (this.engFont == null) {
            this.engFont = RenderHelper.loadImage(this.engFont, "/ui/eng.png");
        }
        if (this.statFont == null) {
            this.statFont = RenderHelper.loadImage(this.statFont, "/ui/statefont.png");
        }
        if (this.numFont == null) {
            this.numFont = RenderHelper.loadImage(this.numFont, "/ui/num.png");
        }
        if (this.stateFrame == null) {
            this.stateFrame = RenderHelper.loadImage(this.stateFrame, "/ui/statekuang.png");
        }
        if (this.portrait == null) {
            this.portrait = RenderHelper.loadImage(this.portrait, "/ui/manhead.png");
        }
        this.subMode = 0;
    }

    //画人物界面
    private void paintStatus(Graphics graphics) {
        // Top-left corner of the centred panel. For example, a 240 wide screen gives left =
        // (240-176)/2 = 32.
        int left = (GameScreen.canvas.screenWidth - panelWidth) / 2;
        int top = (GameScreen.canvas.screenHeight - panelHeight) / 2;
        graphics.setColor(6176858);

        // Thirty lines spaced 2 px apart shade a 60 px band behind the stat labels.
        for (int row = 0; row < 30; ++row) {
            graphics.drawLine(left + 5, top + 100 + (row << 1), left + 90, top + 100 + (row << 1));
        }

        graphics.drawImage(this.portrait, left + 5, top + 30, 0);
        //画人物的等级血量蓝量攻防
        for (int row = 0; row < 4; ++row) {
            // Draws four 25x13 frames from engFont, one every 15 px, labelling the level, HP, mana
            // and experience rows filled in further down.
            RenderHelper.drawFrameGrid(graphics, this.engFont, left + 80, top + 32 + row * 15, 25, 13, row);
        }
        //画人物加点选项
        for (int col = 0; col < 2; ++col) {
            for (int row = 0; row < 5; ++row) {
                RenderHelper.drawFrameGrid(graphics, this.statFont, left + 10 + col * 90, top + 100 + row * 15, 37, 13, this.statLabelOrder[col * 5 + row]);
                if (col * 5 + row < 4) {
                    this.host.player.drawBonus(graphics, this.numFont, col * 5 + row, left + 33 + col * 90, top + 103 + row * 15);
                }

                this.host.player.drawStat(graphics, this.numFont, col * 5 + row, left + 55 + col * 90, top + 104 + row * 15, 1);
            }
        }

        // These values are placed from originX, which equals left-10, so originX+124 is left+114,
        // beside the engFont labels. HP, mana and experience are printed as current/max.
        RenderHelper.drawImageDigitString(graphics, this.numFont, this.originX + 94 + 30, top + 36, (new StringBuffer(String.valueOf(this.host.player.level))).toString(), 1, false);
        RenderHelper.drawImageDigitString(graphics, this.numFont, this.originX + 94 + 30, top + 51, (new StringBuffer(String.valueOf(this.host.player.hp))).append("/").append(this.host.player.maxHp).toString(), 1, false);
        RenderHelper.drawImageDigitString(graphics, this.numFont, this.originX + 94 + 30, top + 66, (new StringBuffer(String.valueOf(this.host.player.mana))).append("/").append(this.host.player.maxMana).toString(), 1, false);
        RenderHelper.drawImageDigitString(graphics, this.numFont, this.originX + 94 + 30, top + 81, (new StringBuffer(String.valueOf(this.host.player.exp))).append("/").append(this.host.player.expNeeded).toString(), 1, false);
        // swImage is centred horizontally with its bottom 5 px above the panel's bottom edge.
        // reputation[0] is printed over it.
        graphics.drawImage(this.swImage, (GameScreen.canvas.screenWidth - this.swImage.getWidth()) / 2, top + panelHeight - this.swImage.getHeight() - 5, 0);
        RenderHelper.drawImageDigitString(graphics, this.numFont, left + (panelWidth - this.swImage.getWidth()) / 2 + 30, top + panelHeight - 18, (new StringBuffer(String.valueOf(this.host.reputation[0]))).toString(), 2, false);
        // The row frame is drawn only when the tab is actually open (mode is not -1), so a preview
        // from the tab strip shows no selection. cursor 0..3 moves it down in 15 px steps.
        if (this.subMode == 0 && this.mode != -1) {
            graphics.drawImage(this.stateFrame, left + 5, top + 98 + 15 * this.cursor, 0);
        } else if (this.subMode == 1) {
            // drawConfirmDialog returns the pointer anchor for the current choice. In handleKeys,
            // cursor 1 commits the allocation and 0 discards it.
            int[] dialogPos = RenderHelper.drawConfirmDialog(this.host, "是否确定属性分配？", graphics, this.cursor);
            graphics.drawImage(GameScreen.pointerImage, dialogPos[0], dialogPos[1] - 5, 0);
        }

    }

    /**
     * Loads the bag images and resets the bag to the first category with header focus. It
     * refilters items, which paintBag and the bag keys read without null checks.
     */
    private void openBagTab() {
        if (this.cashImage == null) {
            this.cashImage = RenderHelper.loadImage(this.cashImage, "/ui/cash.png");
        }
        if (this.statFont == null) {
            this.statFont = RenderHelper.loadImage(this.statFont, "/ui/statefont.png");
        }
        if (this.numFont == null) {
            this.numFont = RenderHelper.loadImage(this.numFont, "/ui/num.png");
        }
        if (this.selectFrame == null) {
            this.selectFrame = RenderHelper.loadImage(this.selectFrame, "/ui/xuanzekuang.png");
        }
        if (this.itemWordImage == null) {
            this.itemWordImage = RenderHelper.loadImage(this.itemWordImage, "/ui/itemword.png");
        }
        if (this.scrollBarImage == null) {
            this.scrollBarImage = RenderHelper.loadImage(this.scrollBarImage, "/ui/gunzhou.png");
        }
        this.categoryIndex = 0;
        this.firstVisibleItem = 0;
        this.subMode = 0;
        this.focus = 0;
        this.items = this.host.player.filterItems(this.categoryIndex);
    }

    private void paintBag(Graphics graphics) {
        int left = (GameScreen.canvas.screenWidth - panelWidth) / 2;
        int top = (GameScreen.canvas.screenHeight - panelHeight) / 2;
        graphics.setColor(6176858);

        for (int row = 0; row < 35; ++row) {
            graphics.drawLine(left + 5, top + 30 + (row << 1), left + 85, top + 30 + (row << 1));
        }

        // Draws the player's current animation at a fixed spot in the left pane.
        Animation.draw(this.host.animLoader.getAnim(this.host.player.type, this.host.player.variant), graphics, left + 40, top + 80, 1, 0, false);

        for (int row = 0; row < 4; ++row) {
            RenderHelper.drawFrameGrid(graphics, this.statFont, left + 94, top + 30 + row * 15, 25, 13, this.statLabelOrder[row + 5]);
            this.host.player.drawStat(graphics, this.numFont, row + 5, left + 120 + 10, top + 35 + row * 15, 1);
            // The comparison is shown only while the bag grid has focus in the first category,
            // where selectedItem has been set from the grid.
            if (this.focus == 2 && this.categoryIndex == 0) {
                // difference against the item currently equipped in the same slot
                int diff = ItemManager.getEnchantedValue(this.selectedItem, row + 2);
                // Item group indexes above 5 are compared against equipment slot 5. For example,
                // group 7 is compared with equipment[5], while group 3 uses equipment[3].
                int worn = this.selectedItem.groupIndex > 5 ? 5 : this.selectedItem.groupIndex;
                if (this.host.player.equipment[worn] != null) {
                    diff -= ItemManager.getEnchantedValue(this.host.player.equipment[worn], row + 2);
                }

                // A zero difference draws nothing. A positive one gets an explicit plus sign,
                // while a negative number already carries its minus.
                if (diff > 0) {
                    RenderHelper.drawImageDigitString(graphics, this.numFont, left + 143 + 10, top + 35 + row * 15, (new StringBuffer("+")).append(diff).toString(), 1, false);
                } else if (diff < 0) {
                    RenderHelper.drawImageDigitString(graphics, this.numFont, left + 143 + 10, top + 35 + row * 15, (new StringBuffer()).append(diff).toString(), 1, false);
                }
            }
        }

        // cursorX and cursorY collect the highlight position from whichever grid has focus. They
        // are stored with +10 and +35 offsets that the draw call later subtracts.
        int cursorX = 0;
        int cursorY = 0;
        graphics.setColor(0);
        int slot = 0;

        // The six slots are laid out 2 per row, so the slot index is (row<<1)+col. For example,
        // row 2 col 1 is slot 5, which matches the slotIndex range used by the keys.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 2; ++col) {
                graphics.setColor(0);
                graphics.fillRect(left + 8 + col * 50, top + 35 + row * 21, 20, 20);
                graphics.setColor(229, 156, 13);
                graphics.drawRect(left + 8 + col * 50, top + 35 + row * 21, 20, 20);
                RenderHelper.drawFrameGrid(graphics, this.itemWordImage, left + 10 + col * 50, top + 37 + row * 21, 16, 16, this.slotOrder[slot]);
                ++slot;
                if (this.host.player.equipment[(row << 1) + col] != null) {
                    ItemManager.drawItem(this.host.player.equipment[(row << 1) + col], graphics, left + 11 + col * 49, top + 37 + row * 21, true);
                }

                // With slot 0 focused, cursorX 17 and cursorY 70 put the frame at left+7, top+35,
                // one pixel left of the 20 px slot box.
                if (this.focus == 1 && (row << 1) + col == this.slotIndex) {
                    cursorX = 17 + col * 50;
                    cursorY = 70 + row * 21;
                }
            }
        }

        int size = this.items.size();
        graphics.setColor(16777215);
        graphics.drawRect(left + 5, top + 110, 165, 70);

        // The bag grid shows 15 cells. Cell (row, col) shows item row*5+col+firstVisibleItem, so
        // with firstVisibleItem 5, row 1 col 2 is item 12. Cells past the list end stay empty.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 5; ++col) {
                graphics.setColor(229, 156, 13);
                graphics.drawRect(left + 15 + col * 22, top + 115 + row * 21, 20, 20);
                if (row * 5 + col + this.firstVisibleItem < size) {
                    ItemManager.drawItem((Slot) this.items.elementAt(row * 5 + col + this.firstVisibleItem), graphics, left + 17 + col * 22, top + 117 + row * 21, true);
                }

                if (this.focus == 2 && row * 5 + col + this.firstVisibleItem == this.itemIndex) {
                    cursorX = 24 + col * 22;
                    cursorY = 150 + row * 21;
                }

                // Falls back to the first bag cell while no position has been chosen, so the frame
                // never lands at the panel corner. A focused cell visited later still overrides
                // it.
                if (cursorX == 0 && cursorY == 0) {
                    cursorX = 24;
                    cursorY = 150;
                }
            }
        }

        // The selection frame alternates between frames 0 and 1 every 5 ticks, and only while the
        // tab is open with no pop-up showing.
        if (this.focus > 0 && this.subMode == 0 && this.mode != -1) {
            if (GameScreen.frameCounter / 5 % 2 == 0) {
                RenderHelper.drawFrameGrid(graphics, this.selectFrame, left - 10 + cursorX, top - 35 + cursorY, 22, 22, 0);
            } else {
                RenderHelper.drawFrameGrid(graphics, this.selectFrame, left - 10 + cursorX, top - 35 + cursorY, 22, 22, 1);
            }
        }

        // The category label blinks only while the header has focus in browse mode. It is steady
        // red while the equipment grid or a pop-up has focus, and reads as a generic prompt during
        // tab-strip preview.
        if (this.subMode == 0 && this.mode != -1 && this.focus != 1) {
            for (int index = 0; index < 5; ++index) {
                if (index == this.categoryIndices[this.categoryIndex]) {
                    if (GameScreen.frameCounter % 10 < 5) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.drawString((new StringBuffer("<<")).append(this.categoryNames[this.categoryIndex]).append(">>").toString(), left + 110, top + 90, 0);
                }
            }
        } else if (this.mode != -1) {
            for (int index = 0; index < 5; ++index) {
                if (index == this.categoryIndices[this.categoryIndex]) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString((new StringBuffer("<<")).append(this.categoryNames[this.categoryIndex]).append(">>").toString(), left + 110, top + 90, 0);
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString("<<选择>>", left + 110, top + 90, 0);
        }

        // Scrollbar offset is 40/(size/8+1) times firstVisibleItem/8, all in integer division. For
        // example, 20 items with firstVisibleItem 10 give 40/3 = 13 times 1, which is 13. An empty
        // list gives 0.
        int barOffset = 40 / (this.items.size() / 8 + 1) * (this.firstVisibleItem / 8);
        RenderHelper.drawPanelColumns(graphics, this.scrollBarImage, left + 144, top + 118, 4, barOffset);
        graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
        graphics.drawImage(this.cashImage, left + (panelWidth - this.cashImage.getWidth()) / 2, top + panelHeight - 5 - this.cashImage.getHeight(), 0);
        RenderHelper.drawImageDigitString(graphics, this.numFont, left + (panelWidth - this.cashImage.getWidth()) / 2 + 30, top + panelHeight - 18, (new StringBuffer(String.valueOf(GameScreen.coins))).toString(), 2, false);
        // Action box for the action list and quick-key chooser. It is four characters wide, with
        // one line per action. boxX and boxY subtract cursorX+10 and cursorY+10, which the draw
        // calls add back, so the box is centred on screen.
        if (this.subMode == 1 || this.subMode == 3) {
            int boxWidth = (this.host.charWidth << 2) + 10;
            int boxHeight = this.actionNames.length * (this.host.lineHeight + 4) + 6;
            int boxX = (GameScreen.canvas.screenWidth - boxWidth) / 2 - cursorX - 10;
            int boxY = (GameScreen.canvas.screenHeight - boxHeight) / 2 - cursorY - 10;
            graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRoundRect(boxX + cursorX + 10, boxY + cursorY + 10, boxWidth, boxHeight, 20, 20);
            graphics.setColor(16776960);
            graphics.drawRoundRect(boxX + cursorX + 10, boxY + cursorY + 10, boxWidth, boxHeight, 20, 20);
            graphics.setColor(-11536389);

            for (int line = 0; line < this.actionNames.length; ++line) {
                graphics.drawString(this.actionNames[line], boxX + cursorX + 15, boxY + cursorY + 15 + line * (this.host.lineHeight + 4), 0);
                if (line == this.cursor) {
                    // The pointer sits just past the box's right edge on the selected line and
                    // shifts 0 to 2 px as frameCounter/3%3 cycles.
                    graphics.drawImage(GameScreen.pointerImage, boxX + cursorX + boxWidth + GameScreen.frameCounter / 3 % 3, boxY + cursorY + 15 + line * (this.host.lineHeight + 4), 0);
                }
            }
        }

        // The identify dialog is drawn last so it covers the grids and any action box. It shows
        // the cost set when the identify action was chosen.
        if (this.identifyConfirm) {
            int[] dialogPos = RenderHelper.drawConfirmDialog(this.host, (new StringBuffer("鉴定需#")).append(this.identifyCost).append("/金,是否确定？").toString(), graphics, this.identifyChoice);
            graphics.drawImage(GameScreen.pointerImage, dialogPos[0] + GameScreen.frameCounter / 3 % 3, dialogPos[1] - 6, 0);
        }

    }

    /**
     * Loads the skill page images and starts the glide-in animation. It selects skill 0 and wraps
     * its description to 108 px so paintSkills has lines to draw.
     */
    private void openSkillTab() {
        if (this.numFont == null) {
            this.numFont = RenderHelper.loadImage(this.numFont, "/ui/num.png");
        }
        if (this.skillPointImage == null) {
            this.skillPointImage = RenderHelper.loadImage(this.skillPointImage, "/ui/skillpoint.png");
        }
        if (this.attrImage == null) {
            this.attrImage = RenderHelper.loadImage(this.attrImage, "/ui/skillshuxing.png");
        }
        this.animating = true;
        this.cursor = 0;
        this.subMode = 0;
        this.currentSkill = SkillManager.getSkill(this.cursor);
        this.descLines = RenderHelper.wrapText(SkillManager.describe(this.host.player, this.currentSkill), 108);
    }

    private void paintSkills(Graphics graphics) {
        int left = (GameScreen.canvas.screenWidth - panelWidth) / 2;
        int top = (GameScreen.canvas.screenHeight - panelHeight) / 2;
        graphics.setColor(6176858);

        for (int row = 0; row < 50; ++row) {
            graphics.drawLine(left + 5, top + 30 + (row << 1), left - 5 + panelWidth, top + 30 + (row << 1));
        }

        graphics.setColor(16777215);
        // Both rectangles share a top edge. The 100 px one frames the tree, and the remaining 50
        // px below it holds the point counter and scrolling description.
        graphics.drawRect(left + 5, top + 30, panelWidth - 10, 150);
        graphics.drawRect(left + 5, top + 30, panelWidth - 10, 100);

        for (int index = 0; index < 3; ++index) {
            RenderHelper.drawFrameGrid(graphics, this.attrImage, left + 10 + index * 40, top + 40, 13, 25, index);
        }

        // Two blocks of empty 20 px cell boxes (2x4 and 2x3) form the backgrounds on which the
        // skill tree is drawn.
        for (int col = 0; col < 2; ++col) {
            for (int row = 0; row < 4; ++row) {
                graphics.setColor(0);
                graphics.fillRect(left + 25 + col * 40, top + row * 22 + 40, 20, 20);
                graphics.setColor(229, 156, 13);
                graphics.drawRect(left + 25 + col * 40, top + row * 22 + 40, 20, 20);
            }
        }

        for (int col = 0; col < 2; ++col) {
            for (int row = 0; row < 3; ++row) {
                graphics.setColor(0);
                graphics.fillRect(left + 110 + col * 35, top + row * 22 + 40, 20, 20);
                graphics.setColor(229, 156, 13);
                graphics.drawRect(left + 110 + col * 35, top + row * 22 + 40, 20, 20);
            }
        }

        graphics.drawImage(this.skillPointImage, left + 83 + 20, top + 36 + 75, 0);
        RenderHelper.drawImageDigitString(graphics, this.numFont, left + 132 + 20, top + 41 + 74, (new StringBuffer(String.valueOf(this.host.player.skillPoints))).toString(), 1, false);
        // The tree origin works out to left+28, top+19, because originX and originY are 10 and 35
        // px above and left of the panel.
        int treeX = this.originX + 38;
        int treeY = this.originY + 54;
        // During the glide-in the target is pinned to the tree point (treeX+48, treeY+31). The
        // flag clears only on an exact match, which moveTowards always reaches because it steps
        // the last pixel.
        if (this.animating) {
            this.cursorTarget[0] = treeX + 48;
            this.cursorTarget[1] = treeY + 31;
            moveTowards(this.cursorPos, this.cursorTarget);
            if (this.cursorPos[0] == this.cursorTarget[0] && this.cursorPos[1] == this.cursorTarget[1]) {
                this.animating = false;
            }
        } else {
            // After the glide-in, the highlight keeps easing toward the target that
            // moveToNextSkill set. Until it arrives, handleKeys ignores navigation.
            moveTowards(this.cursorPos, this.cursorTarget);
        }

        SkillManager.drawTree(this.host.player, this.cursor, graphics, treeX, treeY, 112, 79, this.cursorPos);
        // Clips to a 112x41 description window. Each line starts 41 px below the window top and
        // rises by scrollY, so text enters from the bottom.
        graphics.setClip(left + 38, top + 135, 112, 41);
        graphics.setColor(16777215);

        for (int line = 0; line < this.descLines.length; ++line) {
            RenderHelper.drawMarkupText(graphics, this.descLines[line], left + 38, top + 135 + line * (this.host.lineHeight + 2) - this.scrollY + 41, 0);
        }

        // scroll the description upwards and restart once it has left the box
        this.scrollY += 5;
        // Wraps once every line has left the window. For example, lineHeight 12 and 3 lines give a
        // limit of 14*3+41 = 83, which scrollY passes at 85 after 17 frames.
        if (this.scrollY > (this.host.lineHeight + 2) * this.descLines.length + 41) {
            this.scrollY = 0;
        }

        graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
        int arrowX = 0;
        int arrowY = 0;
        // In tree mode, the arrow anchor is a fixed point of the tree. In action-box mode it is
        // placed by the box geometry below.
        if (this.subMode == 0) {
            arrowX = treeX + 77;
            arrowY = treeY + 39;
        } else if (this.subMode == 1) {
            int boxWidth = (this.host.charWidth << 2) + 10;
            int boxHeight = this.actionNames.length * (this.host.lineHeight + 4) + 6;
            graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
            graphics.setColor(0);
            // The -45+50 and -50+50 terms net to +5 and 0, so the box is centred on the 112x79
            // tree area and shifted 5 px right.
            graphics.fillRoundRect(treeX + (112 - boxWidth) / 2 - 45 + 50, treeY + (79 - boxHeight) / 2 - 50 + 50, boxWidth, boxHeight, 20, 20);
            graphics.setColor(16776960);
            graphics.drawRoundRect(treeX + (112 - boxWidth) / 2 - 45 + 50, treeY + (79 - boxHeight) / 2 - 50 + 50, boxWidth, boxHeight, 20, 20);
            graphics.setColor(78, 143, 212);

            for (int line = 0; line < this.actionNames.length; ++line) {
                graphics.drawString(this.actionNames[line], treeX + (112 - boxWidth) / 2 + 5 - 45 + 50, treeY + (79 - boxHeight) / 2 + 5 + line * (this.host.lineHeight + 4) - 50 + 50, 0);
            }

            // The arrow sits two thirds of the way across the box and moves down one text line per
            // subPage step.
            arrowX = treeX + (112 - boxWidth) / 2 + (boxWidth / 3 << 1);
            arrowY = treeY + (79 - boxHeight) / 2 + 10 + this.subPage * (this.host.lineHeight + 4) - 47;
        }

        // The pointer is drawn only while the skills tab is open. It searches skillGrid for the
        // cell holding cursor; col*40 and row*22 match the spacing of the tree cells.
        if (this.mode == 2) {
            for (int col = 0; col < 4; ++col) {
                for (int row = 0; row < 4; ++row) {
                    if (this.subMode == 0) {
                        if (this.cursor == this.skillGrid[col][row]) {
                            graphics.drawImage(GameScreen.pointerImage, arrowX - 55 + col * 40 + GameScreen.frameCounter / 3 % 3, arrowY - 20 + row * 22, 0);
                        }
                    } else if (this.cursor == this.skillGrid[col][row]) {
                        graphics.drawImage(GameScreen.pointerImage, arrowX + GameScreen.frameCounter / 3 % 3, arrowY + 45, 0);
                    }
                }
            }
        }

    }

    /**
     * Loads the task images and sizes the list rows. It rebuilds the accepted-task list from
     * player.taskStates each time the tab opens and puts focus on the tracked-task header.
     */
    private void openTaskTab() {
        if (this.taskFontImage == null) {
            this.taskFontImage = RenderHelper.loadImage(this.taskFontImage, "/ui/taskFont.png");
        }
        if (this.task1Image == null) {
            this.task1Image = RenderHelper.loadImage(this.task1Image, "/ui/task1.png");
        }
        if (this.task2Image == null) {
            this.task2Image = RenderHelper.loadImage(this.task2Image, "/ui/task2.png");
        }
        // Fits as many rows of fontHeight+8 as possible into 76 px and spreads them evenly. For
        // example, fontHeight 16 gives 76/24 = 3 rows of 76/3 = 25 px.
        this.visibleRows = 76 / (GameCanvas.fontHeight + 8);
        this.rowHeight = 76 / this.visibleRows;
        this.subPage = 0;
        this.headerFocus = true;
        Vector accepted = new Vector();

        // Collects every task whose state is 1, shifted by MenuData.idOffset. The ids pass through
        // strings in the Vector and are parsed back into taskIds.
        for (int index = 0; index < this.host.player.taskStates.length; ++index) {
            if (this.host.player.taskStates[index] == 1) {
                accepted.addElement((new StringBuffer(String.valueOf(index + MenuData.idOffset))).toString());
            }
        }

        int size = accepted.size();
        this.taskNames = null;
        this.taskIds = null;
        // With no accepted task both arrays stay null. paintTasks and the move-down key test for
        // that before touching them.
        if (size != 0) {
            this.taskIds = new int[size];
            this.taskNames = new String[size];

            for (int index = 0; index < size; ++index) {
                this.taskIds[index] = Integer.parseInt(accepted.elementAt(index).toString());
                this.taskNames[index] = MenuData.entries[this.taskIds[index]].label;
            }

        }
    }

    private void paintTasks(Graphics graphics) {
        graphics.setColor(0);

        // The black row backgrounds are filled first, and the striped shading is drawn over them.
        for (int row = 0; row < this.visibleRows; ++row) {
            graphics.fillRect(this.originX + 38, this.originY + 110 + row * this.rowHeight, 112, this.rowHeight - 2);
        }

        int left = (GameScreen.canvas.screenWidth - panelWidth) / 2;
        int top = (GameScreen.canvas.screenHeight - panelHeight) / 2;
        graphics.setColor(6176858);

        for (int row = 0; row < 76; ++row) {
            graphics.drawLine(left + 5, top + 30 + (row << 1), left + 5 + panelWidth - 10, top + 30 + (row << 1));
        }

        graphics.setColor(16777215);
        graphics.drawRect(left + 5, top + 30, panelWidth - 10, 55);
        graphics.drawRect(left + 5, top + 30, panelWidth - 10, 152);
        // Two 57x15 header frames from taskFontImage are centred horizontally. Each is flanked by
        // its task image on the left and a drawTransformed copy on the right.
        RenderHelper.drawFrameGrid(graphics, this.taskFontImage, (GameScreen.canvas.screenWidth - this.taskFontImage.getWidth()) / 2, top + 37, 57, 15, 0);
        RenderHelper.drawFrameGrid(graphics, this.taskFontImage, (GameScreen.canvas.screenWidth - this.taskFontImage.getWidth()) / 2, top + 90, 57, 15, 1);
        graphics.drawImage(this.task1Image, (GameScreen.canvas.screenWidth - this.taskFontImage.getWidth()) / 2 - 10 - this.task1Image.getWidth(), top + 33, 0);
        RenderHelper.drawTransformed(graphics, this.task1Image, 0, 0, 16, 22, 2, (GameScreen.canvas.screenWidth - this.taskFontImage.getWidth()) / 2 + this.taskFontImage.getWidth() + 10, top + 33, 0);
        graphics.drawImage(this.task2Image, (GameScreen.canvas.screenWidth - this.taskFontImage.getWidth()) / 2 - 10 - this.task2Image.getWidth(), top + 86, 0);
        RenderHelper.drawTransformed(graphics, this.task2Image, 0, 0, 12, 22, 2, (GameScreen.canvas.screenWidth - this.taskFontImage.getWidth()) / 2 + this.taskFontImage.getWidth() + 10, top + 86, 0);
        String currentTask = "无";
        graphics.setColor(16777215);
        // The header shows the tracked task's label, or a fixed placeholder when trackedTask is
        // -1.
        if (this.host.player.trackedTask != -1) {
            currentTask = MenuData.entries[this.host.player.trackedTask].label;
        }

        graphics.drawString(currentTask, left + 45, top + 59 + (22 - GameCanvas.fontHeight) / 2, 0);
        if (this.taskNames != null) {
            // Draws at most visibleRows rows starting at list index subPage. The selected row,
            // only highlighted while the list has focus, gets a double outline and red text.
            for (int row = 0; row < (this.visibleRows > this.taskNames.length ? this.taskNames.length : this.visibleRows); ++row) {
                if (!this.headerFocus && row + this.subPage == this.cursor) {
                    graphics.setColor(11992832);
                    graphics.drawRect(left + 15, top + 110 + row * this.rowHeight, 144, this.rowHeight - 2 - 5);
                    graphics.drawRect(left + 16, top + 109 + row * this.rowHeight, 142, this.rowHeight - 5);
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString(this.taskNames[row + this.subPage], left + 45, top + 110 + row * this.rowHeight + (this.rowHeight - 2 - GameCanvas.fontHeight) / 2, 0);
            }
        }

        graphics.setColor(11992832);
        if (this.headerFocus) {
            graphics.drawRect(left + 15, top + 58, 144, 22);
            graphics.drawRect(left + 16, top + 59, 142, 20);
        }

    }

    private void handleTaskKeys() {
        switch (GameCanvas.heldKeys) {
        // Moving back: at the first list row focus returns to the header, otherwise the cursor
        // steps up. subPage is pulled back whenever the cursor rises above the first visible row.
        case 1:
        case 4:
        case 512:
            if (!this.headerFocus) {
                if (this.cursor == 0) {
                    this.headerFocus = true;
                } else {
                    --this.cursor;
                }
            }

            if (this.subPage >= this.cursor) {
                this.subPage = this.cursor;
            }
            break;
        case 2:
        case 8:
        // Moving forward happens only when tasks exist. The first press leaves the header, and
        // later presses step down and stop at the last task. The window then scrolls so the cursor
        // is the last visible row; for example, visibleRows 3 and cursor 4 give subPage 2.
        case 32768:
            if (this.taskIds != null && this.taskIds.length > 0) {
                if (this.headerFocus) {
                    this.headerFocus = false;
                } else if (this.cursor < this.taskIds.length - 1) {
                    ++this.cursor;
                }

                if (this.cursor - this.visibleRows >= 0) {
                    this.subPage = this.cursor - this.visibleRows + 1;
                }
            }
            break;
        case 16:
        case 32:
        // Confirm picks the tracked task from the header or taskIds[cursor] from the list. It then
        // loads /option/taskintro/<id>.txt and drops the text's first character. A header with no
        // tracked task gives a "no task" line.
        case 4096: {
            int taskId = -1;
            if (this.headerFocus) {
                if (this.host.player.trackedTask != -1) {
                    taskId = this.host.player.trackedTask;
                }
            } else {
                taskId = this.taskIds[this.cursor];
            }

            if (taskId != -1) {
                StringBuffer path = new StringBuffer("/option/taskintro/");
                path.append(taskId);
                path.append(".txt");
                String raw = GameScreen.canvas.readResourceText(path.toString());
                String text = raw.substring(1, raw.length());
                // For kill tasks, the kill count is taken from the first killCounts row whose
                // first column equals killTarget[0]. If no row matches, the count is left out
                // between the two text pieces.
                if (MenuData.entries[taskId].killTarget != null) {
                    String withKills = (new StringBuffer(String.valueOf(text))).append("已杀死#").toString();

                    for (int index = 0; index < this.host.killCounts.length; ++index) {
                        if (this.host.killCounts[index][0] == MenuData.entries[taskId].killTarget[0]) {
                            withKills = (new StringBuffer(String.valueOf(withKills))).append(this.host.killCounts[index][1]).toString();
                            break;
                        }
                    }

                    text = (new StringBuffer(String.valueOf(withKills))).append("/只").toString();
                }

                this.host.addDialogLine(text);
                return;
            }

            this.host.addDialogLine("未接到任务");
            return;
        }
        // Returns to the tab strip without clearing the task arrays. openTaskTab rebuilds them on
        // the next visit.
        case 64:
            this.mode = -1;
            return;
        default:
            break;
        }
    }

    /**
     * Loads the system menu images and puts the menu on its main list, row 0.
     */
    private void openSystemTab() {
        if (this.menuImage == null) {
            this.menuImage = RenderHelper.loadImage(this.menuImage, "/ui/option_memu.png");
        }
        if (this.opImage == null) {
            this.opImage = RenderHelper.loadImage(this.opImage, "/ui/op.png");
        }
        this.cursor = 0;
        this.subPage = 0;
        this.subMode = 0;
    }

    private void paintSystem(Graphics graphics) {
        // Main list: five 57x15 menu frames, 24 px apart, centred vertically within 110 px. While
        // the tab is open, the current row is flanked by opImage and a drawTransformed copy that
        // bob 1 px every 5 ticks.
        if (this.subMode == 0) {
            for (int row = 0; row < 5; ++row) {
                if (row == this.cursor && this.subMode == 0 && this.mode != -1) {
                    graphics.drawImage(this.opImage, this.originX + 26 + 15 + GameScreen.frameCounter / 5 % 2, (GameScreen.canvas.screenHeight - 110) / 2 + row * 24 + 2, 0);
                    RenderHelper.drawTransformed(graphics, this.opImage, 0, 0, 23, 18, 2, this.originX + 137 - 5 - GameScreen.frameCounter / 5 % 2, (GameScreen.canvas.screenHeight - 110) / 2 + row * 24 + 2, 0);
                }

                RenderHelper.drawFrameGrid(graphics, this.menuImage, (GameScreen.canvas.screenWidth - this.menuImage.getWidth()) / 2, (GameScreen.canvas.screenHeight - 110) / 2 + 5 + row * 24, 57, 15, row);
            }
        } else if (this.subMode == 1) {
            if (this.subPage == 2) {
                graphics.setColor(16777215);
                // Help page: drawScrollList draws the wrapped help lines and returns the corrected
                // cursor, which is stored back.
                this.cursor = RenderHelper.drawScrollList(GameScreen.canvas, graphics, this.taskNames, this.cursor, this.originX + 29, this.originY + 62, 140, 150, false);
            } else if (this.subPage == 1) {
                // Save page: three bars 45 px apart, one per save slot. The selected bar gets
                // brighter fills and side markers, and each slot label is centred in the 86 px
                // inner bar.
                for (int row = 0; row < 3; ++row) {
                    graphics.setColor(0);
                    graphics.fillRect(this.originX + 47, this.originY + 20 + 55 + row * 45, 94, 20);
                    if (row == this.cursor) {
                        graphics.setColor(16770048);
                        graphics.fillRect(this.originX + 49, this.originY + 20 + 57 + row * 45, 90, 16);
                        graphics.setColor(16747008);
                        graphics.fillRect(this.originX + 51, this.originY + 20 + 59 + row * 45, 86, 12);
                        graphics.drawImage(this.opImage, this.originX + 26 - 5 + GameScreen.frameCounter / 5 % 2, this.originY + 20 + 53 + row * 45, 0);
                        RenderHelper.drawTransformed(graphics, this.opImage, 0, 0, 23, 18, 2, this.originX + 137 + 7 - GameScreen.frameCounter / 5 % 2, this.originY + 20 + 53 + row * 45, 0);
                    } else {
                        graphics.setColor(16114369);
                        graphics.fillRect(this.originX + 49, this.originY + 20 + 57 + row * 45, 90, 16);
                        graphics.setColor(13746341);
                        graphics.fillRect(this.originX + 51, this.originY + 20 + 59 + row * 45, 86, 12);
                    }

                    graphics.setColor(0);
                    graphics.drawString(this.taskNames[row], this.originX + 51 + (86 - GameCanvas.font.stringWidth(this.taskNames[row])) / 2, this.originY + 20 + 59 + row * 45 + (12 - this.host.lineHeight) / 2, 0);
                }

                if (this.saveConfirm) {
                    int[] dialogPos = RenderHelper.drawConfirmDialog(this.host, (new StringBuffer("保存需#")).append(this.saveCost).append("/金,是否确定？").toString(), graphics, this.saveChoice);
                    graphics.drawImage(GameScreen.pointerImage, dialogPos[0] + GameScreen.frameCounter / 3 % 3, dialogPos[1] - 6, 0);
                }
            } else if (this.subPage == 3) {
                graphics.setColor(16777215);
                if (this.soundOn && this.cursor == 0) {
                    graphics.setColor(16711680);
                }

                graphics.drawString("音乐开", this.originX + 42, this.originY + 20 + 51, 0);
                graphics.setColor(16777215);
                if (!this.soundOn && this.cursor == 0) {
                    graphics.setColor(16711680);
                }

                graphics.drawString("音乐关", this.originX + 98, this.originY + 20 + 51, 0);
                graphics.setColor(16777215);
                // level is volume/10. For example, volume 40 fills bars 0 to 3, draws bar 4 in red
                // when row 1 is selected, and outlines the rest. Each bar is 8 px taller than the
                // previous, bottom-aligned at originY+197.
                int level = this.volume / 10;

                for (int bar = 0; bar < 10; ++bar) {
                    if (bar < level) {
                        graphics.fillRect(this.originX + 45 + bar * 10, this.originY + 20 + 177 - bar * 8, 5, bar * 8 + 1);
                    } else if (bar == level && this.cursor == 1) {
                        graphics.setColor(16711680);
                        graphics.fillRect(this.originX + 45 + bar * 10, this.originY + 20 + 177 - bar * 8, 5, bar * 8 + 1);
                        graphics.setColor(16777215);
                    } else {
                        graphics.drawRect(this.originX + 45 + bar * 10, this.originY + 20 + 177 - bar * 8, 5, bar * 8 + 1);
                    }
                }
            }
        }

        // Return-to-title confirm page. In handleKeys, cursor 1 returns and 0 goes back to the
        // main list.
        if (this.subMode == 1 && this.subPage == 4) {
            int[] dialogPos = RenderHelper.drawConfirmDialog(this.host, "是否返回主菜单", graphics, this.cursor);
            graphics.drawImage(GameScreen.pointerImage, dialogPos[0] + GameScreen.frameCounter / 3 % 3, dialogPos[1] - 6, 0);
        }

    }

    /**
     * Clears the screen and draws the panel frame. Below it go two arrow images, the second via
     * drawTransformed. The right button reads close on the tab strip and back inside a tab.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
        graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRoundRect((GameScreen.canvas.screenWidth - panelWidth) / 2, (GameScreen.canvas.screenHeight - panelHeight) / 2, panelWidth, panelHeight, 20, 20);
        graphics.setColor(16776960);
        graphics.drawRoundRect((GameScreen.canvas.screenWidth - panelWidth) / 2, (GameScreen.canvas.screenHeight - panelHeight) / 2, panelWidth, panelHeight, 20, 20);
        graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
        graphics.drawImage(this.arrowImage, (GameScreen.canvas.screenWidth - (this.arrowImage.getWidth() << 1)) / 2, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight, 0);
        RenderHelper.drawTransformed(graphics, this.arrowImage, 0, 0, 21, 11, 2, (GameScreen.canvas.screenWidth - (this.arrowImage.getWidth() << 1)) / 2 + this.arrowImage.getWidth(), (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight, 0);
        // Centres the two-character label inside the 37 px button. The same offset is reused for
        // the right button because both labels are two characters.
        int labelOffset = (37 - GameCanvas.font.stringWidth("确定")) / 2;
        graphics.setColor(128);
        graphics.fillRoundRect((GameScreen.canvas.screenWidth - panelWidth) / 2 + 1, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight - 21 - 3, 37, 18, 10, 10);
        GfxEffects.drawOutlinedText(graphics, "确定", (GameScreen.canvas.screenWidth - panelWidth) / 2 + labelOffset, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight - 20 - 3, 0, 16776960, 128);
        if (this.mode == -1) {
            graphics.setColor(128);
            graphics.fillRoundRect((GameScreen.canvas.screenWidth - panelWidth) / 2 + panelWidth - 38, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight - 21 - 3, 37, 18, 10, 10);
            GfxEffects.drawOutlinedText(graphics, "关闭", (GameScreen.canvas.screenWidth - panelWidth) / 2 + panelWidth - 38 + labelOffset, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight - 20 - 3, 0, 16776960, 128);
        } else {
            graphics.setColor(128);
            graphics.fillRoundRect((GameScreen.canvas.screenWidth - panelWidth) / 2 + panelWidth - 38, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight - 21 - 3, 37, 18, 10, 10);
            GfxEffects.drawOutlinedText(graphics, "返回", (GameScreen.canvas.screenWidth - panelWidth) / 2 + panelWidth - 38 + labelOffset, (GameScreen.canvas.screenHeight - panelHeight) / 2 + panelHeight - 20 - 3, 0, 16776960, 128);
        }

        // Sizes the title strip to a sample four-character title plus 100 px, with the tab name
        // drawn 50 px in from its left edge.
        int titleWidth = GameCanvas.font.stringWidth("<<一二>>") + 100;
        RenderHelper.drawRoundedPanel(graphics, (GameScreen.canvas.screenWidth - titleWidth) / 2, 0, titleWidth, GameCanvas.fontHeight + 10, true);
        graphics.setColor(16777215);
        graphics.drawString((new StringBuffer("<<")).append(this.tabNames[this.topTab]).append(">>").toString(), (GameScreen.canvas.screenWidth - titleWidth) / 2 + 50, 5, 0);
        switch (this.mode) {
        // On the tab strip the title is redrawn blinking red and white. The previewed page is
        // painted with mode -1, so the page painters suppress their selection highlights.
        case -1:
            RenderHelper.drawRoundedPanel(graphics, (GameScreen.canvas.screenWidth - titleWidth) / 2, 0, titleWidth, GameCanvas.fontHeight + 10, true);
            if (GameScreen.frameCounter % 10 < 5) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString((new StringBuffer("<<")).append(this.tabNames[this.topTab]).append(">>").toString(), (GameScreen.canvas.screenWidth - titleWidth) / 2 + 50, 5, 0);
            switch (this.previewTab) {
            case 0:
                this.paintStatus(graphics);
                return;
            case 1:
                this.paintBag(graphics);
                return;
            case 2:
                this.paintSkills(graphics);
                return;
            case 3:
                this.paintTasks(graphics);
                return;
            case 4:
                this.paintSystem(graphics);
                break;
            default:
                break;
            }
            return;
        // Once a tab is open, mode alone chooses the page to draw and previewTab is ignored.
        case 0:
            this.paintStatus(graphics);
            return;
        case 1:
            this.paintBag(graphics);
            return;
        case 2:
            this.paintSkills(graphics);
            return;
        case 3:
            this.paintTasks(graphics);
            return;
        case 4:
            this.paintSystem(graphics);
            break;
        default:
            break;
        }
    }

    // moves the point half of the remaining distance towards the target
    private static void moveTowards(int[] point, int[] target) {
        int dx = point[0] - target[0];
        int dy = point[1] - target[1];
        if (dx < 0) {
            point[0] -= dx / 2;
            if (dx == -1) {
                ++point[0];
            }
        } else if (dx > 0) {
            point[0] -= dx / 2;
            if (dx == 1) {
                --point[0];
            }
        }

        if (dy < 0) {
            point[1] -= dy / 2;
            if (dy == -1) {
                ++point[1];
            }
        } else if (dy > 0) {
            point[1] -= dy / 2;
            if (dy == 1) {
                --point[1];
            }
        }

    }

    /**
     * Handles the save cost dialog. The choice wraps between 0 and 1. Confirming with 1 and enough
     * coins deducts saveCost and sets saveDone; too few coins only prints a message. Both confirm
     * and back close the dialog.
     */
    private void handleSaveConfirmKeys() {
        switch (GameCanvas.heldKeys) {
        case 1:
        case 4:
        case 512:
        case 2048:
            --this.saveChoice;
            break;
        case 2:
        case 8:
        case 8192:
        case 32768:
            ++this.saveChoice;
            break;
        case 16:
        case 4096:
            if (this.saveChoice == 1) {
                if (GameScreen.coins >= this.saveCost) {
                    GameScreen.coins -= this.saveCost;
                    this.saveDone = true;
                } else {
                    this.host.addDialogLine("金钱不足");
                }
            }

            this.saveConfirm = false;
            break;
        case 64:
            this.saveConfirm = false;
            break;
        default:
            break;
        }

        if (this.saveChoice < 0) {
            this.saveChoice = 1;
        } else if (this.saveChoice > 1) {
            this.saveChoice = 0;
        }

    }

    /**
     * Rewrites the bonus fields tied to the skill under cursor from that skill's current level.
     * For example, skill 2 at level 3 gives attack 150 and speed 15, and skill 3 at level 3 gives
     * mana 3<<2 = 12 and regen 3<<1 = 6. It reads skills[cursor] for ids 2, 3, 6, 7, 10 and 11.
     */
    private void applySkillBonus() {
        if (this.cursor == 2) {
            this.host.player.attackBonus = this.host.player.skills[2].level * 50;
            this.host.player.attackSpeedBonus = this.host.player.skills[2].level * 5;
        }

        if (this.cursor == 6) {
            this.host.player.hpBonus = this.host.player.skills[6].level * 30;
            this.host.player.hpRegenBonus = this.host.player.skills[6].level * 3;
        }

        if (this.cursor == 3) {
            this.host.player.manaBonus = this.host.player.skills[3].level << 2;
            this.host.player.manaRegenBonus = this.host.player.skills[3].level << 1;
        }

        if (this.cursor == 10) {
            this.host.player.dodgeBonus = this.host.player.skills[10].level;
        }

        if (this.cursor == 7) {
            this.host.player.critBonus = this.host.player.skills[7].level * 10;
        }

        if (this.cursor == 11) {
            this.host.player.expBonus = this.host.player.skills[11].level * 6;
        }

    }

    /**
     * Jumps the highlight by the offset between the two skills and sets the target to the old
     * position, so later frames ease it back. It also switches cursor to the new skill id, rewraps
     * its description and restarts the scroll.
     */
    private void moveToNextSkill() {
        int[] offset = SkillManager.getOffset(this.cursor, this.nextSkill.id);
        this.cursorTarget[0] = this.cursorPos[0];
        this.cursorTarget[1] = this.cursorPos[1];
        this.cursorPos[0] = this.cursorPos[0] + offset[0];
        this.cursorPos[1] = this.cursorPos[1] + offset[1];
        this.cursor = this.nextSkill.id;
        this.currentSkill = this.nextSkill;
        this.descLines = RenderHelper.wrapText(SkillManager.describe(this.host.player, this.currentSkill), 108);
        this.scrollY = 0;
    }

    public final void handleKeys() {
        // The label lets nested bag and system cases abandon the rest of their handling and still
        // reach the key reset at the end.
        menuSwitch:
        switch (this.mode) {
        case -1:
            switch (GameCanvas.heldKeys) {
            // Opening a tab copies topTab into mode and runs that tab's open method. cursor is
            // reset afterwards, so every tab starts on row 0 even when its open method sets it
            // differently.
            case 2:
            case 16:
            case 32:
            case 4096:
                this.mode = this.topTab;
                switch (this.topTab) {
                case 0:
                    this.loadStatusImages();
                    break;
                case 1:
                    this.openBagTab();
                    break;
                case 2:
                    this.openSkillTab();
                    break;
                case 3:
                    this.openTaskTab();
                    break;
                case 4:
                    this.openSystemTab();
                    break;
                default:
                    break;
                }

                this.cursor = 0;
                break;
            // Steps to the previous tab, wrapping 0 to 4. The tab's open method runs as well, so
            // its images and state are ready for the preview paint.
            case 4:
            case 512:
            case 2048:
                --this.topTab;
                if (this.topTab == -1) {
                    this.topTab = 4;
                }

                this.previewTab = this.topTab;
                switch (this.topTab) {
                case 0:
                    this.loadStatusImages();
                    break;
                case 1:
                    this.openBagTab();
                    break;
                case 2:
                    this.openSkillTab();
                    break;
                case 3:
                    this.openTaskTab();
                    break;
                case 4:
                    this.openSystemTab();
                    break;
                default:
                    break;
                }
                break;
            // Steps to the next tab, wrapping 4 to 0, and prepares it for preview in the same way.
            case 8:
            case 8192:
            case 32768:
                ++this.topTab;
                if (this.topTab > 4) {
                    this.topTab = 0;
                }

                this.previewTab = this.topTab;
                switch (this.topTab) {
                case 0:
                    this.loadStatusImages();
                    break;
                case 1:
                    this.openBagTab();
                    break;
                case 2:
                    this.openSkillTab();
                    break;
                case 3:
                    this.openTaskTab();
                    break;
                case 4:
                    this.openSystemTab();
                    break;
                default:
                    break;
                }
                break;
            case 64:
                this.close();
                break;
            default:
                break;
            }
            break;
        case 0:
            switch (GameCanvas.heldKeys) {
            // In the confirm dialog, both vertical keys toggle the cursor between 0 and 1. While
            // allocating, the cursor cycles through the four stat rows 0..3.
            case 1:
            case 512:
                if (this.subMode == 1 && this.cursor == 0) {
                    this.cursor = 1;
                } else {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 3;
                    }
                }
                break;
            case 2:
            case 32768:
                if (this.subMode == 1 && this.cursor == 1) {
                    this.cursor = 0;
                } else {
                    ++this.cursor;
                    if (this.cursor > 3) {
                        this.cursor = 0;
                    }
                }
                break;
            // While allocating, the horizontal keys remove or add one pending point on the stat
            // under the cursor. In the confirm dialog they toggle the choice instead.
            case 4:
            case 2048:
                if (this.subMode == 1 && this.cursor == 0) {
                    this.cursor = 1;
                } else if (this.subMode == 0) {
                    this.host.player.addBonus(this.cursor, -1);
                }
                break;
            case 8:
            case 8192:
                if (this.subMode == 1 && this.cursor == 1) {
                    this.cursor = 0;
                } else if (this.subMode == 0) {
                    this.host.player.addBonus(this.cursor, 1);
                }
                break;
            // In the dialog, choice 1 commits the pending points and 0 clears them. Then, if the
            // player still reports pending points, subMode advances into the dialog with cursor 0.
            // From allocation mode, this means confirm opens the dialog.
            case 16:
            case 32:
            case 4096:
                if (this.subMode == 1) {
                    if (this.cursor == 1) {
                        this.host.player.commitBonus();
                    } else {
                        this.host.player.clearBonus();
                    }

                    this.subMode = 0;
                }

                if (this.host.player.hasBonus()) {
                    ++this.subMode;
                    this.cursor = 0;
                }
                break;
            // Back with pending points opens the confirm dialog instead of leaving, so allocations
            // are never left half-applied. With none, it returns to the tab strip.
            case 64:
                if (this.subMode == 0) {
                    if (this.host.player.hasBonus()) {
                        ++this.subMode;
                    } else {
                        this.mode = -1;
                    }
                }

                this.cursor = 0;
                break;
            default:
                break;
            }
            break;
        case 1: {
            // Set when the bag is left, so the equipment info popup is not shown on the way out.
            boolean closed = false;
            // While the identify dialog is open it takes every key. The other bag keys are skipped
            // through the break below.
            if (this.identifyConfirm) {
                switch (GameCanvas.heldKeys) {
                case 1:
                case 4:
                case 512:
                case 2048:
                    --this.identifyChoice;
                    break;
                case 2:
                case 8:
                case 8192:
                case 32768:
                    ++this.identifyChoice;
                    break;
                case 16:
                case 4096:
                    if (this.identifyChoice == 1) {
                        if (GameScreen.coins >= this.identifyCost) {
                            GameScreen.coins -= this.identifyCost;
                            Slot item = this.selectedItem;
                            // roll a distinct attribute kind for every slot
                            int[] usedKinds = new int[item.slots.length];

                            for (int index = 0; index < usedKinds.length; ++index) {
                                usedKinds[index] = -1;
                            }

                            int filled = 0;

                            // Keeps drawing kinds from randomInt(15) until each attribute slot has
                            // one not already used. A kind that was already drawn is discarded and
                            // drawn again.
                            while (filled < item.slots.length) {
                                int kind = RenderHelper.randomInt(15);

                                int found;
                                for (found = 0; found < usedKinds.length && usedKinds[found] != kind; ++found) {
                                }

                                // found reaching the array length means the kind is new. It is
                                // recorded in the first -1 entry, and one of its identIndices
                                // values is picked at random for the next slot.
                                if (found == usedKinds.length) {
                                    for (int index = 0; index < usedKinds.length; ++index) {
                                        if (usedKinds[index] == -1) {
                                            usedKinds[index] = kind;
                                            break;
                                        }
                                    }

                                    int[] choices = ItemManager.identIndices(kind);
                                    item.slots[filled] = choices[RenderHelper.randomInt(choices.length)];
                                    ++filled;
                                }
                            }

                            this.host.addDialogLine("装备鉴定成功");
                        } else {
                            this.host.addDialogLine("金钱不足");
                        }
                    }

                    this.identifyConfirm = false;
                    break;
                case 64:
                    this.identifyConfirm = false;
                    break;
                default:
                    break;
                }

                if (this.identifyChoice < 0) {
                    this.identifyChoice = 1;
                } else if (this.identifyChoice > 1) {
                    this.identifyChoice = 0;
                }

                GameScreen.canvas.resetKeys();
                break;
            }

            switch (GameCanvas.heldKeys) {
            case 1:
            // Focus moves from the header to the equipment slots. There it moves up one row
            // (slotIndex-2, clamped at 0). In the bag grid it moves up 5 items, and going above
            // item 0 returns focus to the header. The grid scrolls up to the row that now holds
            // itemIndex.
            case 512:
                if (this.subMode == 0) {
                    if (this.focus == 0) {
                        this.focus = 1;
                    } else if (this.focus == 1) {
                        this.slotIndex -= 2;
                        if (this.slotIndex < 0) {
                            this.slotIndex = 0;
                        }
                    } else if (this.focus == 2) {
                        this.itemIndex -= 5;
                        if (this.itemIndex < 0) {
                            this.itemIndex = 0;
                            this.focus = 0;
                        }

                        if (this.itemIndex - this.firstVisibleItem < 0) {
                            this.firstVisibleItem = this.itemIndex / 5 * 5;
                        }
                    }
                } else if (this.subMode == 1 || this.subMode == 3) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.actionNames.length - 1;
                    }
                }
                break;
            case 2:
            // From the header, down enters the bag grid only if it holds items. In equipment,
            // going past slot 5 returns to the header. In the grid, the index clamps at the last
            // item and the grid scrolls to keep it visible; for example, itemIndex 16 with
            // firstVisibleItem 0 gives ((16-14)/5+1)*5 = 5.
            case 32768:
                if (this.subMode == 0) {
                    if (this.focus == 0 && this.items.size() != 0) {
                        this.focus = 2;
                    } else if (this.focus == 1) {
                        this.slotIndex += 2;
                        if (this.slotIndex > 5) {
                            this.slotIndex = 5;
                            this.focus = 0;
                        }
                    } else if (this.focus == 2) {
                        this.itemIndex += 5;
                        if (this.itemIndex >= this.items.size()) {
                            this.itemIndex = this.items.size() - 1;
                        }

                        if (this.itemIndex - this.firstVisibleItem > 14) {
                            this.firstVisibleItem = ((this.itemIndex - 14) / 5 + 1) * 5;
                        }
                    }
                } else if (this.subMode == 1 || this.subMode == 3) {
                    ++this.cursor;
                    if (this.cursor >= this.actionNames.length) {
                        this.cursor = 0;
                    }
                }
                break;
            case 4:
            // On the header, the horizontal keys cycle the three categories (wrapping) and
            // refilter items. In equipment they step one slot, clamped at 0 and 5, with 5 stepping
            // forward back to the header. In the grid they step one item with the same bounds and
            // scrolling as the vertical moves.
            case 2048:
                if (this.subMode == 0) {
                    if (this.focus == 0) {
                        --this.categoryIndex;
                        if (this.categoryIndex < 0) {
                            this.categoryIndex = 2;
                        }

                        this.items = this.host.player.filterItems(this.categoryIndices[this.categoryIndex]);
                    } else if (this.focus == 1) {
                        --this.slotIndex;
                        if (this.slotIndex < 0) {
                            this.slotIndex = 0;
                        }
                    } else if (this.focus == 2) {
                        --this.itemIndex;
                        if (this.itemIndex < 0) {
                            this.itemIndex = 0;
                            this.focus = 0;
                        }

                        if (this.itemIndex - this.firstVisibleItem < 0) {
                            this.firstVisibleItem = this.itemIndex / 5 * 5;
                        }
                    }
                }
                break;
            case 8:
            case 8192:
                if (this.subMode == 0) {
                    if (this.focus == 0) {
                        ++this.categoryIndex;
                        if (this.categoryIndex > this.categoryIndices.length - 1) {
                            this.categoryIndex = 0;
                        }

                        this.items = this.host.player.filterItems(this.categoryIndices[this.categoryIndex]);
                    } else if (this.focus == 1) {
                        ++this.slotIndex;
                        if (this.slotIndex > 5) {
                            this.slotIndex = 5;
                            this.focus = 0;
                        }
                    } else if (this.focus == 2) {
                        ++this.itemIndex;
                        if (this.itemIndex >= this.items.size()) {
                            this.itemIndex = this.items.size() - 1;
                        }

                        if (this.itemIndex - this.firstVisibleItem > 14) {
                            this.firstVisibleItem = ((this.itemIndex - 14) / 5 + 1) * 5;
                        }
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                // Confirm on the header does nothing and skips the selection refresh below. An
                // empty equipment slot cancels the coming subMode increment, so no box opens.
                // Otherwise the box is filled with actions chosen by the item's type code (0, 1, 2
                // or other).
                if (this.subMode == 0) {
                    this.host.selectedItem = null;
                    if (this.focus == 0) {
                        GameScreen.canvas.resetKeys();
                        break menuSwitch;
                    }

                    if (this.focus == 1) {
                        this.selectedItem = null;
                        this.selectedItem = this.host.player.equipment[this.slotIndex];
                        if (this.selectedItem != null) {
                            this.actionNames = new String[1];
                            this.actionNames[0] = "卸下";
                        } else {
                            --this.subMode;
                        }
                    } else if (this.focus == 2) {
                        if (ItemManager.itemTypes[this.selectedItem.groupIndex].type == 0) {
                            this.actionNames = new String[4];
                            this.actionNames[0] = "装备";
                            this.actionNames[1] = "鉴定";
                            this.actionNames[2] = "物品整理";
                            this.actionNames[3] = "物品详情";
                        } else if (ItemManager.itemTypes[this.selectedItem.groupIndex].type == 2) {
                            this.actionNames = new String[3];
                            this.actionNames[0] = "放养";
                            this.actionNames[1] = "宠物整理";
                            this.actionNames[2] = "宠物详情";
                        } else if (ItemManager.itemTypes[this.selectedItem.groupIndex].type == 1) {
                            this.actionNames = new String[4];
                            this.actionNames[0] = "使用";
                            this.actionNames[1] = "快捷键";
                            this.actionNames[2] = "物品整理";
                            this.actionNames[3] = "物品详情";
                        } else {
                            this.actionNames = new String[2];
                            this.actionNames[0] = "物品整理";
                            this.actionNames[1] = "物品详情";
                        }
                    }

                    ++this.subMode;
                    this.cursor = 0;
                } else if (this.subMode == 1) {
                    this.host.selectedItem = null;
                    String action = this.actionNames[this.cursor];
                    if (!action.equals("物品整理") && !action.equals("宠物整理")) {
                        if (!action.equals("装备") && !action.equals("放养")) {
                            if (!action.equals("物品详情") && !action.equals("宠物详情")) {
                                if (action.equals("鉴定")) {
                                    Slot item = this.selectedItem;
                                    if (item.slots == null) {
                                        this.host.addDialogLine("此装备无法鉴定");
                                    } else if (item.slots[0] != -1) {
                                        this.host.addDialogLine("此装备已鉴定");
                                    } else {
                                        // Identify cost is 100 per attribute slot, so an item with
                                        // 3 slots costs 300. A null slots array means no slots,
                                        // and slots[0] other than -1 means already identified.
                                        this.identifyCost = item.slots.length * 100;
                                        this.identifyConfirm = true;
                                    }
                                } else if (action.equals("快捷键")) {
                                    this.actionNames = null;
                                    this.actionNames = new String[2];
                                    this.actionNames[0] = "*键";
                                    this.actionNames[1] = "#键";
                                    this.subMode = 4;
                                } else if (action.equals("使用")) {
                                    if (this.selectedItem.count == 1) {
                                        this.itemIndex = 0;
                                    }

                                    this.host.player.useItem(this.selectedItem, false);
                                    this.items = this.host.player.filterItems(this.categoryIndices[this.categoryIndex]);
                                } else if (action.equals("卸下")) {
                                    this.host.player.unequipItem(this.selectedItem);
                                    this.items = this.host.player.filterItems(this.categoryIndices[this.categoryIndex]);
                                }
                            } else {
                                this.host.addDialogLine(ItemManager.describe(this.selectedItem));
                            }
                        } else {
                            this.host.player.equipItem(this.selectedItem);
                            if (this.itemIndex > 0) {
                                --this.itemIndex;
                            }

                            this.items = this.host.player.filterItems(this.categoryIndices[this.categoryIndex]);
                        }
                    } else {
                        this.host.player.sortItems();
                        this.itemIndex = 0;
                        this.firstVisibleItem = 0;
                        this.items = this.host.player.filterItems(this.categoryIndices[this.categoryIndex]);
                    }

                    --this.subMode;
                    this.cursor = 0;
                } else if (this.subMode == 3) {
                    // The two quick-key rows map cursor 0 and 1 to player.quickSlots rows. Each
                    // stores the item's groupIndex and entryIndex.
                    this.host.player.quickSlots[this.cursor][0] = this.selectedItem.groupIndex;
                    this.host.player.quickSlots[this.cursor][1] = this.selectedItem.entryIndex;
                    this.subMode = 0;
                }
                break;
            case 64:
                // Back from browsing clears the bag selection and info text and returns to the tab
                // strip. Back from a pop-up only closes the pop-up.
                if (this.subMode == 0) {
                    this.selectedItem = null;
                    this.selectedItem = null;
                    this.focus = 0;
                    this.slotIndex = 0;
                    this.itemIndex = 0;
                    closed = true;
                    this.host.descLines = null;
                    this.mode = -1;
                    this.host.selectedItem = null;
                } else {
                    this.subMode = 0;
                }

                this.cursor = 0;
                break;
            default:
                break;
            }

            // After every bag key, selectedItem is re-read from the focused grid. An empty bag
            // grid drops focus back to the header, and equipment focus shows the item info unless
            // the tab was just closed.
            if (this.focus == 2) {
                if (this.items.size() == 0) {
                    this.itemIndex = 0;
                    this.focus = 0;
                } else {
                    this.selectedItem = (Slot) this.items.elementAt(this.itemIndex);
                }
            } else if (this.focus == 1) {
                this.selectedItem = this.host.player.equipment[this.slotIndex];
                if (this.selectedItem != null && !closed) {
                    this.host.showInfo(ItemManager.describe(this.selectedItem), true);
                }
            } else {
                this.host.descLines = null;
            }

            if (this.selectedItem == null) {
                this.host.descLines = null;
            }
            break;
        }
        case 2:
            switch (GameCanvas.heldKeys) {
            case 1:
            case 512:
                // Tree navigation only works while the highlight is at rest (position equals
                // target). The four directions move to the prerequisite, child, or the previous
                // and next skill of the same rank. A missing neighbour is ignored.
                if (this.subMode == 0) {
                    if (this.cursorTarget[0] == this.cursorPos[0] && this.cursorTarget[1] == this.cursorPos[1]) {
                        this.nextSkill = SkillManager.getPrerequisite(this.currentSkill);
                        if (this.nextSkill != null) {
                            this.moveToNextSkill();
                        }
                    }
                } else if (this.subMode == 1 || this.subMode == 2) {
                    --this.subPage;
                    if (this.subPage < 0) {
                        this.subPage = this.actionNames.length - 1;
                    }
                }
                break;
            case 2:
            case 32768:
                if (this.subMode == 0) {
                    if (this.cursorTarget[0] == this.cursorPos[0] && this.cursorTarget[1] == this.cursorPos[1]) {
                        this.nextSkill = SkillManager.getChild(this.currentSkill);
                        if (this.nextSkill != null) {
                            this.moveToNextSkill();
                        }
                    }
                } else if (this.subMode == 1 || this.subMode == 2) {
                    ++this.subPage;
                    if (this.subPage >= this.actionNames.length) {
                        this.subPage = 0;
                    }
                }
                break;
            case 4:
            case 2048:
                if (this.subMode == 0 && this.cursorTarget[0] == this.cursorPos[0] && this.cursorTarget[1] == this.cursorPos[1]) {
                    this.nextSkill = SkillManager.findSkill(this.currentSkill.rank, this.currentSkill.rankId - 1);
                    if (this.nextSkill != null) {
                        this.moveToNextSkill();
                    }
                }
                break;
            case 8:
            case 8192:
                if (this.subMode == 0 && this.cursorTarget[0] == this.cursorPos[0] && this.cursorTarget[1] == this.cursorPos[1]) {
                    this.nextSkill = SkillManager.findSkill(this.currentSkill.rank, this.currentSkill.rankId + 1);
                    if (this.nextSkill != null) {
                        this.moveToNextSkill();
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                // these skills stay locked until the quest is done
                if (Hero.questDone == 0 && (this.cursor == 1 || this.cursor == 5 || this.cursor == 9 || this.cursor == 13 || this.cursor == 11)) {
                    this.host.addDialogLine("未完成任务技能未开通");
                    break;
                }

                if (this.subMode == 0) {
                    this.actionNames = null;
                    this.subPage = 0;
                    // Skills that cannot be learned offer only buying points. The six ids handled
                    // by applySkillBonus always get train or upgrade. The two-entry arrays end
                    // with the buy-points label.
                    if (!SkillManager.canLearn(this.host.player, this.cursor) && this.cursor != 2 && this.cursor != 6 && this.cursor != 10 && this.cursor != 3 && this.cursor != 7 && this.cursor != 11) {
                        this.actionNames = new String[1];
                        this.actionNames[0] = "购买点数";
                    } else {
                        if (this.host.player.skills[this.cursor] == null) {
                            this.actionNames = new String[2];
                            this.actionNames[0] = "修炼";
                        } else {
                            int parent = SkillManager.getSkill(this.host.player.skills[this.cursor].id).type;
                            this.actionNames = new String[2];
                            this.actionNames[0] = "升级";
                        }

                        this.actionNames[this.actionNames.length - 1] = "购买点数";
                    }

                    if (this.actionNames == null) {
                        --this.subMode;
                    }
                }

                // Trace: the first confirm builds the box in subMode 0 and the final increment
                // opens it at 1. The next confirm runs the action, subtracts 2 and adds 1, landing
                // back on 0.
                if (this.subMode == 1) {
                    if (!this.shortcutMode) {
                        String action = this.actionNames[this.subPage];
                        SceneInfo skill = SkillManager.getSkill(this.cursor);
                        if (action.equals("快捷键")) {
                            this.actionNames = null;
                            this.actionNames = new String[4];
                            this.actionNames[0] = "1键";
                            this.actionNames[1] = "3键";
                            this.actionNames[2] = "7键";
                            this.actionNames[3] = "9键";
                            this.subPage = 0;
                            this.shortcutMode = true;
                            ++this.subMode;
                        } else if (action.equals("详细介绍")) {
                            this.host.showInfo(SkillManager.describe(this.host.player, skill), true);
                        } else if (action.equals("购买点数")) {
                            OptionState.selectOption(10);
                        } else if (action.equals("修炼")) {
                            if (this.host.player.skillPoints == 0) {
                                this.host.addDialogLine("没有技能点");
                            } else {
                                this.host.player.skills[this.cursor] = new ScreenObject(this.host, skill.aniId, skill.id, 1);
                                ObjectManager.applyLevel(this.host.player.skills[this.cursor]);
                                if (skill.type == -1 && skill.costType == 0) {
                                    this.host.objectManager.adjustField(skill.hurtBonus[0], skill.hurtBonus[1]);
                                    this.applySkillBonus();
                                    this.host.player.recalcStats();
                                }

                                this.host.player.skillPoints--;
                                StringBuffer message = new StringBuffer("《");
                                message.append(skill.name);
                                message.append("》修炼成功");
                                this.host.addDialogLine(message.toString());
                            }
                        } else if (action.equals("升级")) {
                            // Upgrading needs a skill point and stops at the cap. Matching skills
                            // adjust the object manager with hurtBonus[0] and [2], and the
                            // description is rewrapped so the panel shows the new level.
                            if (this.host.player.skillPoints == 0) {
                                this.host.addDialogLine("没有技能点");
                            } else {
                                StringBuffer message = new StringBuffer("《");
                                message.append(skill.name);
                                int level = this.host.player.skills[this.cursor].level;
                                // 9 is the highest skill level
                                if (level < 9) {
                                    this.host.player.skills[this.cursor].level++;
                                    ObjectManager.applyLevel(this.host.player.skills[this.cursor]);
                                    if (skill.type == -1 && skill.costType == 0) {
                                        this.host.objectManager.adjustField(skill.hurtBonus[0], skill.hurtBonus[2]);
                                        this.applySkillBonus();
                                        this.host.player.recalcStats();
                                    }

                                    this.descLines = RenderHelper.wrapText(SkillManager.describe(this.host.player, skill), 108);
                                    this.host.player.skillPoints--;
                                    message.append("》升级成功");
                                } else {
                                    message.append("》已到顶级");
                                }

                                this.host.addDialogLine(message.toString());
                            }

                            // Bonuses and stats are recalculated after every upgrade attempt,
                            // including ones refused for lack of points or at the cap.
                            this.applySkillBonus();
                            this.host.player.recalcStats();
                        }

                        this.subMode -= 2;
                    } else {
                        // In shortcut mode the confirm assigns the highlighted skill id to
                        // skillSlots[subPage] and clears the mode.
                        this.host.player.skillSlots[this.subPage] = this.cursor;
                        this.subMode -= 2;
                        this.shortcutMode = false;
                    }
                }

                ++this.subMode;
                break;
            case 64:
                // Leaving parks the highlight at 250,250, so the next glide-in starts from there.
                // Back inside a pop-up just closes it.
                if (this.subMode == 0) {
                    this.cursorPos[0] = 250;
                    this.cursorPos[1] = 250;
                    this.mode = -1;
                    this.cursor = 0;
                    this.host.selectedItem = null;
                } else {
                    this.subMode = 0;
                    this.shortcutMode = false;
                }
                break;
            default:
                break;
            }
            break;
        case 3:
            this.handleTaskKeys();
            break;
        case 4:
            // Sound page: the rows are clamped to 0..1. Horizontal keys toggle music on row 0 or
            // step the volume by 10 on row 1, and the change is applied to SoundPlayer and the
            // music player immediately. Confirm re-applies and closes the page; back closes it
            // without undoing anything.
            if (this.subMode == 1 && this.subPage == 3) {
                switch (GameCanvas.heldKeys) {
                case 1:
                case 512:
                    --this.cursor;
                    break;
                case 2:
                case 32768:
                    ++this.cursor;
                    break;
                case 4:
                case 2048:
                    if (this.cursor == 0) {
                        if (this.soundOn) {
                            this.soundOn = false;
                        } else {
                            this.soundOn = true;
                        }
                    } else {
                        this.volume -= 10;
                    }

                    SoundPlayer.setVolume(this.volume);
                    if (this.soundOn) {
                        GameScreen.musicPlayer.play(SoundPlayer.currentTrack, -1);
                    } else {
                        GameScreen.musicPlayer.play((byte) -1, -1);
                    }
                    break;
                case 8:
                case 8192:
                    if (this.cursor == 0) {
                        if (this.soundOn) {
                            this.soundOn = false;
                        } else {
                            this.soundOn = true;
                        }
                    } else {
                        this.volume += 10;
                    }

                    SoundPlayer.setVolume(this.volume);
                    if (this.soundOn) {
                        GameScreen.musicPlayer.play(SoundPlayer.currentTrack, -1);
                    } else {
                        GameScreen.musicPlayer.play((byte) -1, -1);
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    SoundPlayer.setVolume(this.volume);
                    if (this.soundOn) {
                        GameScreen.musicPlayer.play(SoundPlayer.currentTrack, -1);
                    } else {
                        GameScreen.musicPlayer.play((byte) -1, -1);
                    }

                    --this.subMode;
                    this.cursor = 0;
                    break;
                case 64:
                    --this.subMode;
                    this.cursor = 0;
                    break;
                default:
                    break;
                }

                if (this.cursor < 0) {
                    this.cursor = 0;
                } else if (this.cursor > 1) {
                    this.cursor = 1;
                }

                if (this.volume < 0) {
                    this.volume = 0;
                } else if (this.volume > 100) {
                    this.volume = 100;
                }
                break;
            }

            // Return page: the choice wraps between 0 and 1. Confirm with 1 calls returnToMenu,
            // while 0 goes back to the main list.
            if (this.subMode == 1 && this.subPage == 4) {
                switch (GameCanvas.heldKeys) {
                case 1:
                case 4:
                case 512:
                case 2048:
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 1;
                    }
                    break;
                case 2:
                case 8:
                case 8192:
                case 32768:
                    ++this.cursor;
                    if (this.cursor > 1) {
                        this.cursor = 0;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    if (this.cursor == 1) {
                        this.host.returnToMenu();
                    } else {
                        this.subMode = 0;
                        this.subPage = 0;
                        this.cursor = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            }

            // While the save dialog is open, vertical keys go to it. Otherwise they move the list
            // cursor, which is wrapped further down for the main list and the save page.
            switch (GameCanvas.heldKeys) {
            case 1:
            case 4:
            case 512:
                if (this.saveConfirm) {
                    this.handleSaveConfirmKeys();
                } else {
                    --this.cursor;
                }
                break;
            case 2:
            case 8:
            case 32768:
                if (this.saveConfirm) {
                    this.handleSaveConfirmKeys();
                } else {
                    ++this.cursor;
                }
                break;
            case 16:
            case 32:
            case 4096:
                // From the main list, confirm opens the page mapped by systemPageOrder. Page 0
                // closes the menu, page 1 loads the three save-slot labels, and page 2 wraps the
                // help text to 140 px and drops its first character.
                if (this.subMode == 0) {
                    this.subPage = this.systemPageOrder[this.cursor];
                    this.cursor = 0;
                    this.taskNames = null;
                    switch (this.subPage) {
                    case 0:
                        this.close();
                        break;
                    case 1:
                        this.taskNames = new String[3];
                        this.taskNames[0] = GameScreen.canvas.slotLabels[0];
                        this.taskNames[1] = GameScreen.canvas.slotLabels[1];
                        this.taskNames[2] = GameScreen.canvas.slotLabels[2];
                        break;
                    case 2:
                        this.taskNames = RenderHelper.wrapText(GameScreen.canvas.readResourceText("/help"), 140);
                        if (this.cursor == 0) {
                            this.taskNames[0] = this.taskNames[0].substring(1, this.taskNames[0].length());
                        }
                        break;
                    case 4:
                        this.cursor = 0;
                        break;
                    default:
                        break;
                    }
                } else if (this.subPage == 1 && this.subMode == 1) {
                    if (this.saveConfirm) {
                        this.handleSaveConfirmKeys();
                        if (!this.saveDone) {
                            break menuSwitch;
                        }
                    }

                    if (!this.saveDone) {
                        this.saveCost = 500;
                        this.saveConfirm = true;
                    }

                    if (this.saveDone) {
                        OptionState.lastKind = this.cursor;
                        (new SaveManager(this.host, GameScreen.canvas)).save(OptionState.lastKind);
                        this.taskNames[OptionState.lastKind] = GameScreen.canvas.slotLabels[OptionState.lastKind];
                        this.saveDone = false;
                    }

                    --this.subMode;
                }

                if (this.subMode != 1) {
                    ++this.subMode;
                }
                break;
            case 64:
                // Back inside the save dialog goes to the dialog. From the main list it returns to
                // the tab strip and drops most cached images so they reload later. From a page it
                // returns to the main list.
                if (this.saveConfirm) {
                    this.handleSaveConfirmKeys();
                } else if (this.subMode == 0) {
                    this.mode = -1;
                    this.portrait = null;
                    this.engFont = null;
                    this.statFont = null;
                    this.numFont = null;
                    this.stateFrame = null;
                    this.selectFrame = null;
                    this.statFont = null;
                    this.numFont = null;
                    this.itemWordImage = null;
                    this.cashImage = null;
                    this.selectedItem = null;
                    this.focus = 0;
                    this.slotIndex = 0;
                    this.itemIndex = 0;
                    this.numFont = null;
                    this.skillPointImage = null;
                    this.currentSkill = null;
                    this.nextSkill = null;
                    this.descLines = null;
                    this.swImage = null;
                    this.task1Image = null;
                    this.task2Image = null;
                    this.taskFontImage = null;
                    this.taskIds = null;
                    this.taskNames = null;
                } else {
                    --this.subMode;
                }
                break;
            default:
                break;
            }

            // The save page wraps its cursor over the three slots, and the main list wraps over
            // its five rows.
            if (this.subPage == 1 && this.subMode == 1) {
                if (this.cursor < 0) {
                    this.cursor = 2;
                } else if (this.cursor > 2) {
                    this.cursor = 0;
                }
            }

            if (this.subMode == 0) {
                if (this.cursor < 0) {
                    this.cursor = 4;
                } else if (this.cursor > 4) {
                    this.cursor = 0;
                }
            }
            break;
        default:
            break;
        }

        // Reset after every call so a held key acts only once per press.
        GameScreen.canvas.resetKeys();
    }

    /**
     * Releases the system menu images and pops the menu off the game state stack.
     */
    public final void close() {
        this.menuImage = null;
        this.opImage = null;
        GameScreen.popState();
    }
}
