/*
 * Shows a menu of five options over a tiled background and passes the chosen index to
 * OptionState.selectOption. paint() draws the list and, in mode 1, a centred box with two
 * sub-choices. onKey() moves the selection with wraparound, confirms or goes back, and clears held
 * keys after each call. reset() loads the background image that paint() tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeScreen
{

    /**
     * Menu labels; a label's index is the option number passed to OptionState.selectOption, and
     * the label is appended to the confirmation line.
     */
    private String[] itemNames = { "双倍辅助", "购买金币", "等级提升", "极品装备", "洗点" };
    /**
     * The two sub-choices shown in mode 1, reached from item 3.
     */
    private String[] sideNames;
    private GameScreen game;
    /**
     * Cursor into itemNames in mode 0 or into sideNames in mode 1; mode 0 is the main list and
     * mode 1 the sub-choice box.
     */
    private int selected;
    private int mode;
    /**
     * Sub-choice confirmed in mode 1, stored just before selectOption(3) is called.
     */
    static int savedIndex = 0;
    private Image bgImage;

    public UpgradeScreen(GameScreen game)
    {
        String[] notes = new String[7]; {
            notes[0] = "#怪物掉落经验翻倍";
            notes[1] = "#怪物掉落金钱翻倍";
            notes[2] = "#怪物掉落物品几率翻倍";
            notes[3] = "#可得到10000金币";
            notes[4] = "#等级提升3级";
            notes[5] = "#购买一件顶级准备";
            notes[6] = "#取消已加的属性点和技能点";
        };
        sideNames = new String[2]; {
            sideNames[0] = "左半身";
            sideNames[1] = "右半身";
            this.game = null;
            selected = 0;
            mode = 0;
            bgImage = null;
            this.game = game;
        }
    }

    public final void reset()
    {
        selected = 0;
        // The selection restarts at the first item each time the screen is reset.
        bgImage = RenderHelper.loadImage(bgImage, "/ui/bg3.png");
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
        // One extra tile per axis covers the remainder: a width of 240 gives 8 columns of 32
        // pixels, 256 in all.
        int cols = GameScreen.canvas.screenWidth / 32 + 1;
        int rows = GameScreen.canvas.screenHeight / 32 + 1;
        for(int col = 0; col < cols; col++)
        {
            for(int row = 0; row < rows; row++)
                g.drawImage(bgImage, col << 5, row << 5, 0);
        }
        // The main list is shown as active only while mode is 0.
        RenderHelper.drawChoiceButtons(GameScreen.canvas, itemNames, g, selected, 0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight, mode == 0);
        GameScreen.drawButtons(g, 0);
        if(mode == 1)
        {
            // The box is lineHeight per sub-choice plus 10 pixels of padding, centred vertically
            // across the full width; the pointer sits 10 pixels right of the selected label.
            int boxHeight = sideNames.length * game.lineHeight + 10;
            g.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);
            g.setColor(0);
            g.fillRoundRect(0, (GameScreen.canvas.screenHeight - boxHeight) / 2, GameScreen.canvas.screenWidth, boxHeight, 20, 20);
            g.setColor(0xffff00);
            g.drawRoundRect(0, (GameScreen.canvas.screenHeight - boxHeight) / 2, GameScreen.canvas.screenWidth, boxHeight, 20, 20);
            g.setColor(0xffffff);
            for(int j = 0; j < sideNames.length; j++)
                g.drawString(sideNames[j], (GameScreen.canvas.screenWidth - GameCanvas.font.stringWidth(sideNames[j])) / 2, (GameScreen.canvas.screenHeight - boxHeight) / 2 + 5 + j * game.lineHeight, 0);

            g.drawImage(GameScreen.pointerImage, GameScreen.canvas.screenWidth / 2 + GameCanvas.font.stringWidth(sideNames[selected]) / 2 + 10, (GameScreen.canvas.screenHeight - boxHeight) / 2 + 10 + selected * game.lineHeight, 0);
        }
    }

    public final void onKey()
    {
        // Key codes come in groups: the first group steps the selection back and the second steps
        // it forward, wrapping at both ends, so back from 0 lands on 4 in the main list or on 1 in
        // the sub-choices.
        switch(GameCanvas.heldKeys)
        {
        case 1: // '\001'
        case 4: // '\004'
        case 512: // '\u0200'
        case 2048: 
            if(mode == 0)
            {
                selected--;
                if(selected < 0)
                    selected = itemNames.length - 1;
            } else
            if(mode == 1)
            {
                selected--;
                if(selected < 0)
                    selected = sideNames.length - 1;
            }
            break;

        case 2: // '\002'
        case 8: // '\b'
        case 8192: 
        case 32768: 
            if(mode == 0)
            {
                selected++;
                if(selected > itemNames.length - 1)
                    selected = 0;
            } else
            if(mode == 1)
            {
                selected++;
                if(selected > sideNames.length - 1)
                    selected = 0;
            }
            break;

        // In mode 1, confirm saves the sub-choice and calls selectOption(3). In mode 0, item 3
        // opens the sub-choices, and item 2 at or above levelLimit first needs selectOption(12) to
        // succeed; any other item calls selectOption directly. A success adds the prefix plus the
        // item label as a dialog line, and descLines is cleared on every path.
        case 16: // '\020'
        case 32: // ' '
        case 4096: 
            if(mode == 1)
            {
                savedIndex = selected;
                OptionState.selectOption(3);
            } else
            if(selected == 3)
            {
                if(mode == 0)
                {
                    selected = 0;
                    mode = 1;
                }
            } else
            if(selected == 2)
            {
                if(game.player.level >= OptionState.levelLimit)
                {
                    if(OptionState.selectOption(12))
                    {
                        if(OptionState.selectOption(selected))
                        {
                            StringBuffer sb = new StringBuffer("已开通");
                            sb.append(itemNames[selected]);
                            game.addDialogLine(sb.toString());
                        }
                        game.descLines = null;
                    }
                } else
                {
                    if(OptionState.selectOption(selected))
                    {
                        StringBuffer sb = new StringBuffer("已开通");
                        sb.append(itemNames[selected]);
                        game.addDialogLine(sb.toString());
                    }
                    game.descLines = null;
                }
            } else
            if(OptionState.selectOption(selected))
            {
                StringBuffer sb = new StringBuffer("已开通");
                sb.append(itemNames[selected]);
                game.addDialogLine(sb.toString());
            }
            game.descLines = null;
            break;

        // Back leaves the screen from the main list, clearing cursorImage and descLines first, or
        // closes the sub-choices and restarts at the first item.
        case 64: // '@'
            if(mode == 0)
            {
                UpgradeScreen self = this;
                game.cursorImage = null;
                game.descLines = null;
                GameScreen.popState();
            } else
            {
                mode--;
                selected = 0;
            }
            break;
        }
        // Held keys are cleared after every key event handled here.
        GameScreen.canvas.resetKeys();
    }
}
