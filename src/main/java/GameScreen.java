import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画面:地图上的世界。
 * 载入资源与地图,处理主角、怪物、NPC 与机关,执行地图脚本事件,
 * 并把按键与绘制交给游戏菜单、商店、升级界面和短信确认框。
 */
public final class GameScreen implements Scene {
    // ===== 游戏状态 =====
    static final int STATE_MAP = 10;
    static final int STATE_MENU = 11;
    static final int STATE_SHOP = 12;
    static final int STATE_LOADING = 13;
    static final int STATE_UPGRADE = 14;
    static final int STATE_DEAD = 15;

    // ===== 脚本等待方式 =====
    private static final int WAIT_NONE = 0;
    private static final int WAIT_KEY = 1;
    private static final int WAIT_FRAMES = 2;
    private static final int WAIT_CAMERA = 3;
    private static final int WAIT_MOVE = 4;
    private static final int WAIT_CHOICE = 5;
    private static final int WAIT_KEYMASK = 6;
    private static final int WAIT_RELEASE = 7;
    private static final int WAIT_PANEL = 8;
    private static final int WAIT_BARS = 9;

    /** 新游戏的第一张地图与主角位置 */
    private static final int FIRST_MAP = 0;
    private static final int FIRST_X = 160;
    private static final int FIRST_Y = 176;

    // ===== 单例与共享资源 =====
    private static GameScreen instance = null;
    static GameCanvas canvas;
    static SoundPlayer musicPlayer;
    /** 音乐是否开启(SoundPlayer 维护) */
    static boolean musicEnabled = false;
    static int frameCounter = 0;
    static Image pointerImage = null;
    static Image digitImage = null;
    private static Image buttonImage = null;
    /** 当前地图编号 */
    static int stage = 0;
    static int state = STATE_LOADING;
    private static int prevState = STATE_MAP;
    /** 金钱 */
    static int coins = 0;
    /** 当前地图怪物的等级,敌方技能与主角等级相比 */
    static int monsterLevel = 0;
    static Vector pendingEvents = null;

    // ===== 世界 =====
    Hero player;
    AnimLibrary animLoader;
    ObjectManager objectManager;
    TileMap tileMap;
    /** 机关定义表:种类, 动画, -, 模式, -, 周期, 伤害 */
    int[][] unitDefs;
    MapScriptLoader scriptLoader;
    SpriteUpdater spriteUpdater;
    GameMenu menu;
    ShopPanel shop;
    UpgradeScreen upgrade;

    Vector monsters = new Vector(); // 怪物
    Vector npcs = new Vector();     // NPC
    Vector units = new Vector();    // 机关
    Vector boxes = new Vector();    // 宝箱与掉落物
    Vector areas = new Vector();    // 触发区域
    Vector npcMarks = new Vector(); // NPC 任务标记 {npc, tm}
    Vector events = new Vector();   // 地图事件
    Vector anims = new Vector();    // PLAYANI 播放的动画
    int[][] birds = new int[8][3];  // 鸟群
    // 跨地图保存的状态
    Vector deletedObjects = new Vector(); // 删除的对象 {地图, 种类, 编号}
    Vector doneEvents = new Vector();     // 结束的事件 {地图, beid}
    Vector openedChests = new Vector();   // 打开的宝箱 {地图, 序号}
    Vector movedObjects = new Vector();   // 机关位置 {地图, 编号, x, y}
    Vector questDrops = new Vector();     // 任务掉落 {怪物, 类别, 编号, 几率}
    Vector removedObjects = new Vector();
    int[][] killCounts = new int[0][2];   // 杀怪计数 {怪物, 数量}
    int[] reputation = new int[4];        // 各阵营声望
    boolean shopUnlocked;
    boolean boatUnlocked;
    int boatState;
    long playTime = 0;
    long startTime = 0;

    Vector activeItems = new Vector();
    Vector items2 = new Vector();
    int cameraX = 0;
    int cameraY = 0;
    int impactMode = -1; // 2 = 技能冲击画面
    String currentMapName = null;
    boolean leavesOff = true; // true 时不飘落叶
    boolean birdsOff = true;  // true 时没有鸟群
    /** 为真时 Hero.initStats 重新分配属性点与技能点 */
    boolean resetPoints = true;
    int lineHeight;
    int charWidth;

    Slot selectedItem = null;
    String[] descLines = null;
    Image cursorImage = null;

    // ===== 提示与对话 =====
    private Vector notices = new Vector();   // 短提示
    private int noticeTimer = 0;
    private Vector dialogLines = new Vector(); // 需按键关闭的信息
    private int dialogTop = 0;                 // 放不下的信息从第几行显示
    private String[] hints = new String[2];
    private String fontText = null;
    private int fontTimer = 0;
    private int textColor = 0xffffff;
    private boolean hudVisible = true;
    private Vector numbers = new Vector();   // 伤害数字 {x, y, 值, 计时}

    // ===== 脚本执行 =====
    private Vector runEvent = null;
    private int runIndex = 0;
    private int waitKind = WAIT_NONE;
    private int waitCount = 0;
    private String speaker = null;
    private String[] speech = null;
    private boolean speechReturns = false;
    private String[] choiceNames = null;
    private int[] choiceTargets = null;
    private int choiceIndex = 0;
    private int gotoEnd = -1;
    private int keyMask = 0;
    private int[] keyBox = null;
    private int[][] movers = null;
    private boolean pathMove = false;
    private boolean cameraLocked = false;
    private int cameraTargetX, cameraTargetY, cameraSpeed;
    private int barHeight = 0, barTarget = 0, barSpeed = 0;
    private int quakeTimer = 0;
    private int flashTimer = 0;
    private int effectTimer = 0;
    private int inputLock = 0;
    private int countdown = -1;
    private Image sceneImage = null;
    private int sceneScroll = 0, sceneOffset = 0;
    private Rect lastArea = null;
    private String smsText = null;
    private int smsChoice = 1;
    private boolean gameEnded = false;

    /**
     * Keeps one shared instance; the canvas reference is replaced on every call, even when the
     * instance already exists.
     */
    public static GameScreen getInstance(GameCanvas c) {
        if (instance == null) {
            instance = new GameScreen();
        }
        canvas = c;
        return instance;
    }

    private GameScreen() {
    }

    /** 载入各界面共用的图片 */
    static void loadImages() {
        pointerImage = RenderHelper.loadImage(pointerImage, "/fg.png");
        digitImage = RenderHelper.loadImage(digitImage, "/digit.png");
        buttonImage = RenderHelper.loadImage(buttonImage, "/button.png");
    }

    /**
     * 画左右软键:0 确定/返回, 1 返回, 2 读取/返回
     */
    static void drawButtons(Graphics g, int mode) {
        int w = canvas.screenWidth;
        int h = canvas.screenHeight;
        g.setClip(0, 0, w, h);
        String left = mode == 2 ? "读取" : "确定";
        if (mode != 1) {
            if (buttonImage != null) {
                g.drawImage(buttonImage, 0, h - buttonImage.getHeight(), 0);
            }
            GfxEffects.drawOutlinedText(g, left, 2, h - GameCanvas.fontHeight - 2, 0, 0xffff00, 0x000080);
        }
        if (buttonImage != null) {
            g.drawImage(buttonImage, w - buttonImage.getWidth(), h - buttonImage.getHeight(), 0);
        }
        GfxEffects.drawOutlinedText(g, "返回", w - GameCanvas.font.stringWidth("返回") - 2, h - GameCanvas.fontHeight - 2, 0, 0xffff00, 0x000080);
    }

    /** 关闭当前面板,回到打开前的状态 */
    static void popState() {
        state = prevState;
        if (instance != null) {
            instance.shop = null;
            instance.descLines = null;
        }
        canvas.resetKeys();
    }

    /**
     * Builds a new vector holding a's elements and then b's, in order; neither argument is
     * changed.
     */
    static Vector concatObjects(Vector a, Vector b) {
        Vector v = new Vector(a.size() + b.size());
        for (int i = 0; i < a.size(); i++) {
            v.addElement(a.elementAt(i));
        }
        for (int i = 0; i < b.size(); i++) {
            v.addElement(b.elementAt(i));
        }
        return v;
    }

    /** 像素矩形覆盖的地图块 {列, 行} */
    static int[][] tileRange(int x, int y, int w, int h) {
        // Uses w - 1 and h - 1 so a rectangle ending exactly on a tile edge does not include the
        // next tile. With 16-pixel tiles, x = 10 and w = 12 span pixels 10..21, which are columns
        // 0 and 1.
        int c0 = floorDiv(x, TileMap.tileWidth);
        int c1 = floorDiv(x + w - 1, TileMap.tileWidth);
        int r0 = floorDiv(y, TileMap.tileHeight);
        int r1 = floorDiv(y + h - 1, TileMap.tileHeight);
        // Cells are listed column by column. A zero width or height can make this empty, and a
        // negative one can make the size negative.
        int[][] cells = new int[(c1 - c0 + 1) * (r1 - r0 + 1)][];
        int n = 0;
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                cells[n++] = new int[] { c, r };
            }
        }
        return cells;
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity, assuming b > 0. floorDiv(-1, 16) gives (-1 - 16 + 1) /
        // 16 = -1, where plain -1 / 16 gives 0 and would treat off-map pixels as column 0.
        return a >= 0 ? a / b : (a - b + 1) / b;
    }

    // =========================================================================
    // Scene
    // =========================================================================
    public final void loadResources() {
        state = STATE_LOADING;
        lineHeight = GameCanvas.fontHeight;
        charWidth = GameCanvas.cjkCharWidth;
        // The static tables are read only once per run, while itemTypes is still null; a later new
        // game reuses them.
        if (ItemManager.itemTypes == null) {
            ItemManager.loadData();
            SkillManager.load();
            ConfigLoader.loadPropertyEntries();
            ConfigLoader.loadAiEntries();
            TileMap.loadMapInfo(canvas);
            loadTables();
        }
        animLoader = new AnimLibrary(this);
        objectManager = new ObjectManager(this);
        scriptLoader = new MapScriptLoader(this);
        spriteUpdater = new SpriteUpdater(this);
        menu = new GameMenu(this);
        upgrade = new UpgradeScreen(this);
        shop = null;
        // Everything from here to endEvent resets per-game progress, so a new game does not
        // inherit flags, counters or a half-run script from the previous one.
        deletedObjects.removeAllElements();
        doneEvents.removeAllElements();
        openedChests.removeAllElements();
        movedObjects.removeAllElements();
        questDrops.removeAllElements();
        removedObjects.removeAllElements();
        killCounts = new int[0][2];
        reputation = new int[4];
        for (int i = 0; i < MenuData.count; i++) {
            MenuData.entries[i].stage = 0;
            MenuData.entries[i].finished = false;
        }
        for (int i = 0; i < ArrayStore.entries.length; i++) {
            ArrayStore.entries[i].state = 0;
            ArrayStore.entries[i].alive = true;
        }
        Hero.questDone = 0;
        Player.killCount = Player.deathCount = Player.questCount = Player.stepCount = 0;
        coins = 0;
        playTime = 0;
        startTime = System.currentTimeMillis();
        notices.removeAllElements();
        dialogLines.removeAllElements();
        hints = new String[2];
        hudVisible = true;
        countdown = -1;
        gameEnded = false;
        // Clears any script that was running before the hero is rebuilt.
        endEvent();

        player = new Hero(this, (byte) 0, FIRST_X, FIRST_Y, 1);
        player.level = 1;
        player.baseStatPoints = 2;
        player.baseSkillPoints = 0;
        player.baseStrength = 5;
        player.baseAgility = 3;
        player.baseIntellect = 3;
        player.baseVitality = 5;
        player.baseEvasion = 5;
        player.hpPerLevel = 10;
        player.manaPerLevel = 5;
        player.strengthPerLevel = 2;
        player.agilityPerLevel = 1;
        player.intellectPerLevel = 2;
        player.spiritPerLevel = 1;
        resetPoints = true;
        // The base stats above must be set before reset() and before a save is loaded, because the
        // save then overwrites them.
        player.reset();

        int x = FIRST_X;
        int y = FIRST_Y;
        int facing = 1;
        stage = FIRST_MAP;
        // A save slot is loaded only when one is pending. Otherwise the hero starts at FIRST_MAP,
        // facing 1.
        if (GameCanvas.pendingSlot >= 0 && new SaveManager(this, canvas).loadSlot(GameCanvas.pendingSlot)) {
            x = player.posX;
            y = player.posY;
            // anim packs action * 4 + facing, so anim % 4 is the facing and anim / 4 is the action
            // throughout this class.
            facing = player.anim % 4;
            // recalcStats may change hp and mana, so the saved values are kept and written back
            // after it.
            int hp = player.hp;
            int mana = player.mana;
            player.recalcStats();
            player.hp = hp;
            player.mana = mana;
        }
        // Clears the pending slot so a later new game does not load the same save again.
        GameCanvas.pendingSlot = -1;
        loadMap(stage, x, y, facing);
    }

    /** 读入 NPC 表、任务表与机关表 */
    private void loadTables() {
        String text = canvas.readResourceText("/option/npc.txt");
        String[] rows = tableRows(text, "@npc=");
        ArrayStore.entries = new RecordInfo[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ArrayStore.entries[i] = new RecordInfo();
            ArrayStore.entries[i].name = rows[i].substring(0, rows[i].indexOf("|"));
            ArrayStore.entries[i].aniId = Integer.parseInt(field(rows[i], "@ani="));
        }
        text = canvas.readResourceText("/option/task.txt");
        rows = tableRows(text, "@task=");
        MenuData.count = rows.length;
        MenuData.idOffset = 0;
        MenuData.entries = new MenuEntry[rows.length];
        for (int i = 0; i < rows.length; i++) {
            MenuData.entries[i] = new MenuEntry();
            MenuData.entries[i].label = rows[i].substring(0, rows[i].indexOf("|"));
            if (rows[i].indexOf("@kill=") != -1) {
                MenuData.entries[i].killTarget = RenderHelper.splitInts(field(rows[i], "@kill="), 2);
            }
        }
        text = canvas.readResourceText("/option/organ.txt");
        rows = tableRows(text, "@organ=");
        unitDefs = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            unitDefs[i] = RenderHelper.splitInts(rows[i].substring(0, rows[i].indexOf("|")), 7);
        }
    }

    // "@count=N\r\n" 之后 N 行,每行从 key 之后开始
    private static String[] tableRows(String text, String key) {
        int pos = text.indexOf("=", text.indexOf("@count")) + 1;
        int count = Integer.parseInt(text.substring(pos, text.indexOf("\r\n", pos)));
        String[] rows = new String[count];
        for (int i = 0; i < count; i++) {
            // Each search starts after the previous row, so rows are read in file order.
            pos = text.indexOf(key, pos) + key.length();
            rows[i] = text.substring(pos, text.indexOf("\r\n", pos));
        }
        return rows;
    }

    /**
     * Returns the text between key and the next '|'. The row must contain key followed later by a
     * '|'.
     */
    private static String field(String row, String key) {
        int pos = row.indexOf(key) + key.length();
        return row.substring(pos, row.indexOf("|", pos));
    }

    public final void resetState() {
        if (animLoader != null) {
            animLoader.releaseAll();
        }
        ItemManager.clearImages();
        monsters.removeAllElements();
        npcs.removeAllElements();
        units.removeAllElements();
        boxes.removeAllElements();
        activeItems.removeAllElements();
        items2.removeAllElements();
        anims.removeAllElements();
        sceneImage = null;
        shop = null;
    }

    /** 载入地图 id,主角站在 (x, y) 面向 facing */
    final void loadMap(int id, int x, int y, int facing) {
        // Stays in STATE_LOADING until everything is rebuilt, so update and paint skip the world
        // in the meantime.
        state = STATE_LOADING;
        stage = id;
        monsters.removeAllElements();
        npcs.removeAllElements();
        units.removeAllElements();
        boxes.removeAllElements();
        areas.removeAllElements();
        npcMarks.removeAllElements();
        events.removeAllElements();
        anims.removeAllElements();
        activeItems.removeAllElements();
        items2.removeAllElements();
        // Clears casting, since the per-map lists are emptied and any active skill goes with them.
        player.casting = false; // 技能随地图一起消失
        birds = new int[8][3];
        lastArea = null;
        tileMap = new TileMap();
        tileMap.load("/maps/" + id + ".map");
        player.posX = x;
        player.posY = y;
        player.setAnim(facing, 0, -1);
        // The lists were emptied above, so the monster level scan below has to come after this
        // call fills them.
        scriptLoader.loadMap(id);
        monsterLevel = 0;
        for (int i = 0; i < monsters.size(); i++) {
            Monster m = (Monster) monsters.elementAt(i);
            if (m.level > monsterLevel) {
                monsterLevel = m.level;
            }
        }
        // The camera is placed only after the new tile map and hero position are set, so
        // followHero clamps to the new map size.
        state = STATE_MAP;
        followHero();
    }

    /**
     * With remember false, prevState stays as it was, so popState returns to the older state.
     */
    final void setState(int newState, boolean remember) {
        if (remember) {
            prevState = state;
        }
        state = newState;
    }

    /** 打开面板(菜单、商店、升级),关闭时 popState 回到现在的状态 */
    private void openPanel(int panelState) {
        // Only one level is remembered. Opening a panel from inside another panel would make
        // popState return to the first panel instead of the map.
        prevState = state;
        state = panelState;
        canvas.resetKeys();
    }

    final void returnToMenu() {
        resetKeys();
        GameCanvas.pendingScene = 1;
        if (musicEnabled) {
            musicPlayer.play((byte) 3, -1);
        }
    }

    private void resetKeys() {
        canvas.resetKeys();
    }

    public final void onPointer(int x, int y) {
    }

    // =========================================================================
    // 提示信息
    // =========================================================================
    final void addMessage(String text) {
        // Notices show one at a time for 40 frames each. The timer starts only when the queue was
        // empty; otherwise the current notice keeps its remaining time.
        notices.addElement(text);
        if (notices.size() == 1) {
            noticeTimer = 40;
        }
    }

    /** 需要按键关闭的信息框 */
    final void addDialogLine(String text) {
        dialogLines.addElement(text);
    }

    /** 底部的说明文字,descLines 置空时隐藏 */
    final void showInfo(String text, boolean wrap) {
        descLines = RenderHelper.wrapText(text, canvas.screenWidth - 20);
    }

    // =========================================================================
    // 更新
    // =========================================================================
    public final void update() {
        frameCounter++;
        // When a notice times out, the next one, if any, gets a fresh 40 frames.
        if (noticeTimer > 0 && --noticeTimer == 0 && notices.size() > 0) {
            notices.removeElementAt(0);
            if (notices.size() > 0) {
                noticeTimer = 40;
            }
        }
        // While a paid-option confirmation is open it takes all input, and the world does not
        // advance.
        if (OptionState.selectedKind != -1) {
            updateSms();
            return;
        }
        // A pending dialog line also freezes the world. Each key press either scrolls it or closes
        // it.
        if (dialogLines.size() > 0) {
            int keys = GameCanvas.heldKeys;
            if (keys != 0) {
                // 放不下的长信息用上下键翻看,其余键关闭
                String[] lines = RenderHelper.wrapText((String) dialogLines.elementAt(0), canvas.screenWidth - 20);
                // more is the number of wrapped lines past what the box shows. With 12 lines and 8
                // rows, dialogTop can go from 0 to 4.
                int more = lines == null ? 0 : lines.length - boxRows(null);
                if ((keys & (1 | 2 | 512 | 32768)) != 0 && more > 0) {
                    // The up bits (the same ones handleInput treats as dir 0) scroll back and the
                    // down bits scroll forward. Other keys, or a message that fits, close the
                    // line.
                    dialogTop = Math.max(0, Math.min(more, dialogTop + ((keys & (1 | 512)) != 0 ? -1 : 1)));
                } else {
                    dialogLines.removeElementAt(0);
                    dialogTop = 0;
                }
                resetKeys();
            }
            return;
        }
        switch (state) {
        case STATE_MENU:
            if (GameCanvas.heldKeys != 0) {
                menu.handleKeys();
            }
            break;
        case STATE_SHOP:
            if (GameCanvas.heldKeys != 0) {
                shop.update();
            }
            break;
        case STATE_UPGRADE:
            if (GameCanvas.heldKeys != 0) {
                upgrade.onKey();
            }
            break;
        case STATE_DEAD:
            updateDead();
            break;
        case STATE_MAP:
            updateWorld();
            break;
        default:
            break;
        }
    }

    private void updateWorld() {
        // The script runs before the rest of the frame. It may switch state, for example to a shop
        // or by loading a map, in which case the world is not advanced this frame.
        if (runEvent != null || waitKind != WAIT_NONE) {
            runScript();
        }
        if (state != STATE_MAP) {
            return;
        }
        if (quakeTimer > 0) {
            quakeTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (fontTimer > 0 && --fontTimer == 0) {
            fontText = null;
        }
        if (inputLock > 0) {
            inputLock--;
        }
        if (countdown > 0) {
            countdown--;
        }
        if (sceneImage != null) {
            sceneOffset += sceneScroll;
        }
        moveBars();
        // The player cannot act while an event runs. A WAIT_KEY or WAIT_CHOICE pause still leaves
        // runEvent set, so input stays blocked then too.
        if (runEvent == null) {
            handleInput();
        }
        player.advanceFrame();
        player.tickStatus();
        tickStatus(player);
        // When the shared skill timer reaches 0, the hero's checked flag is cleared.
        if (Hero.skillTimer > 0 && --Hero.skillTimer == 0) {
            player.checked = false;
        }
        for (int i = 0; i < player.skills.length; i++) {
            if (player.skills[i] != null && player.skills[i].cooldown > 0) {
                player.skills[i].cooldown--;
            }
        }
        heroMelee();
        updateMonsters();
        updateNpcs();
        // Iterates backwards because entries are removed. A PLAYANI sprite marked finished (stop
        // on last frame) stays after its loops run out; the others are dropped.
        for (int i = anims.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) anims.elementAt(i);
            s.advanceFrame();
            if (s.loops == 0 && !s.finished) {
                anims.removeElementAt(i);
            }
        }
        spriteUpdater.updateSprites();
        objectManager.updateObjects();
        pickUpDrops();
        // The effect animation advances on every second frame and is cleared after its last frame.
        if (player.effectAnim != null && frameCounter % 2 == 0
                && ++player.effectFrame >= Animation.getSequenceLength(player.effectAnim, 0)) {
            player.effectAnim = null;
            player.effectState = 0;
        }
        if (player.leveledUp) {
            player.leveledUp = false;
            addMessage("等级提升到" + player.level + "级");
        }
        collectNumbers();
        // Death is not handled while a script runs, so an event can take hp to 0 without showing
        // the death screen until it ends.
        if (player.hp <= 0 && runEvent == null) {
            player.dead = true;
            player.finished = true;
            Player.deathCount++;
            gameEnded = false;
            state = STATE_DEAD;
            resetKeys();
            return;
        }
        if (!cameraLocked) {
            followHero();
        } else {
            moveCamera();
        }
        // Areas and conditions are checked only when no event is running, so they never interrupt
        // one another.
        if (runEvent == null) {
            checkAreas();
            checkConditions();
        }
    }

    private void handleInput() {
        int keys = GameCanvas.heldKeys;
        // When there is no input, or input is locked, a walking hero (action 1) is put back to
        // standing with the same facing.
        if (inputLock > 0 || keys == 0) {
            if (player.anim / 4 == 1) {
                player.setAnim(player.anim % 4, 0, -1);
            }
            return;
        }
        int action = player.anim / 4;
        // The order of these checks sets key priority: menu, then talk or auto skill, then skill
        // keys, then quick slots, then stance, then movement.
        if ((keys & 32) != 0) {
            menu.init();
            openPanel(STATE_MENU);
            return;
        }
        if ((keys & (16 | 4096)) != 0) {
            // Keys are cleared for one-shot actions so a held key does not fire them again next
            // frame. Movement does not clear them, so holding a direction keeps walking.
            resetKeys();
            if (!talk()) {
                player.autoSkill();
            }
            return;
        }
        if ((keys & (256 | 1024 | 16384 | 65536)) != 0) {
            player.useSkill(keys & (256 | 1024 | 16384 | 65536));
            resetKeys();
            return;
        }
        if ((keys & 131072) != 0) {
            player.useQuickSlot(true);
            return;
        }
        if ((keys & 262144) != 0) {
            player.useQuickSlot(false);
            return;
        }
        if ((keys & 128) != 0) {
            player.toggleStance();
            player.recalcStats();
            resetKeys();
            return;
        }
        int dir = -1;
        if ((keys & (1 | 512)) != 0) {
            dir = 0;
        } else if ((keys & (2 | 32768)) != 0) {
            dir = 1;
        } else if ((keys & (4 | 2048)) != 0) {
            dir = 2;
        } else if ((keys & (8 | 8192)) != 0) {
            dir = 3;
        }
        // Actions above 1 (attacks and similar) cannot be turned into walking until they return to
        // 0 or 1.
        if (dir == -1 || action > 1) {
            return;
        }
        // setAnim is called only when the hero starts walking or turns, so the walk cycle does not
        // restart every frame.
        if (action != 1 || player.anim % 4 != dir) {
            player.setAnim(dir, 1, -1);
        }
        if (stepBlocker(player, dir) == 0) {
            step(player, dir, player.baseSpeed);
            Player.stepCount++;
        }
    }

    private static void step(Sprite s, int dir, int d) {
        s.posX += dx(dir, d);
        s.posY += dy(dir, d);
    }

    /** 朝 dir(0 上 1 下 2 左 3 右)走 d 像素的横、纵位移 */
    private static int dx(int dir, int d) {
        return dir == 2 ? -d : dir == 3 ? d : 0;
    }

    private static int dy(int dir, int d) {
        return dir == 0 ? -d : dir == 1 ? d : 0;
    }

    /** 面前的 NPC 或宝箱:与 NPC 交谈,打开宝箱 */
    private boolean talk() {
        // Probes a point 16 px ahead of the hero and 8 px above the feet; anything within 16 px of
        // it on both axes counts as in front.
        int px = player.posX + dx(player.anim % 4, 16);
        int py = player.posY - 8 + dy(player.anim % 4, 16);
        for (int i = 0; i < npcs.size(); i++) {
            MovingActor npc = (MovingActor) npcs.elementAt(i);
            if (Math.abs(npc.posX - px) < 16 && Math.abs(npc.posY - 8 - py) < 16) {
                // Only NPCs with a type "0" event keyed by their id can be talked to. Others are
                // passed over, and the search goes on to chests.
                Vector event = findEvent("0", npc.id);
                if (event != null) {
                    // The NPC turns to face the hero but keeps its current action.
                    npc.setAnim(RenderHelper.oppositeFacing(player.anim % 4), npc.anim / 4, -1);
                    player.setAnim(player.anim % 4, 0, -1);
                    startEvent(event);
                    return true;
                }
            }
        }
        for (int i = 0; i < boxes.size(); i++) {
            Box box = (Box) boxes.elementAt(i);
            // Only kind-2 boxes open by talking, and pickUpDrops skips them. The {stage, index}
            // pair records that this chest was opened.
            if (box.kind == 2 && Math.abs(box.x + 8 - px) < 16 && Math.abs(box.y + 8 - py) < 16) {
                boxes.removeElementAt(i);
                openedChests.addElement(new int[] { stage, box.index });
                gainItem(box.value, box.itemId, box.count);
                return true;
            }
        }
        return false;
    }

    private void gainItem(int group, int entry, int count) {
        player.addItems(ItemManager.createRef(group, entry), count);
        addMessage("获得" + ItemManager.getInfoAt(group, entry).itemName + "×" + count);
    }

    /** 走过掉落物时拾取 */
    private void pickUpDrops() {
        Rect body = bodyOf(player);
        // Iterates backwards because picked-up boxes are removed. Kind 1 gives coins; any other
        // kind besides 2 gives an item.
        for (int i = boxes.size() - 1; i >= 0; i--) {
            Box box = (Box) boxes.elementAt(i);
            if (box.kind == 2 || !RenderHelper.collides(body, new Rect(box.x, box.y, 16, 16))) {
                continue;
            }
            boxes.removeElementAt(i);
            if (box.kind == 1) {
                coins += box.value;
                addMessage("获得" + box.value + "金");
            } else {
                gainItem(box.value, box.itemId, box.count);
            }
        }
    }

    final void addBox(Box box) {
        boxes.addElement(box);
    }

    private Animation animOf(Sprite s) {
        return animLoader.getAnim(s.type, s.variant);
    }

    private int stanceOffset(Sprite s) {
        // For the hero in the other stance, its animation index is shifted by 44 for both drawing
        // and hit boxes.
        return s == player && player.stanceFlag ? 44 : 0;
    }

    /** 精灵身体在世界中的矩形 */
    private Rect bodyOf(Sprite s) {
        Rect r = Animation.getFrameRect(animOf(s), s.anim + stanceOffset(s), s.frame);
        if (r == null) {
            // With no body rect for the frame, a 12 by 12 box above the feet, centred on posX, is
            // used.
            r = new Rect(-6, -12, 12, 12);
        }
        r.x += s.posX;
        r.y += s.posY;
        return r;
    }

    private Rect hitOf(Sprite s) {
        Rect r = Animation.getOffsetRect(animOf(s), s.anim + stanceOffset(s), s.frame);
        if (r != null) {
            r.x += s.posX;
            r.y += s.posY;
        }
        return r;
    }

    /** 沿 dir 走一步是否被挡:0 可走, 1 地图块, 2 机关, 3 NPC */
    final int stepBlocker(MovingActor a, int dir) {
        Rect now = bodyOf(a);
        // Tests the rectangle moved by the actor's own baseSpeed, which is the same distance
        // handleInput steps.
        Rect next = new Rect(now.x + dx(dir, a.baseSpeed), now.y + dy(dir, a.baseSpeed), now.width, now.height);
        int[][] cells = tileRange(next.x, next.y, next.width, next.height);
        for (int i = 0; i < cells.length; i++) {
            if (isTileBlocked(cells[i][0], cells[i][1]) != 0) {
                return 1;
            }
        }
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u != a && u.solid) {
                Rect r = bodyOf(u);
                // Only moving into an overlap blocks. An actor already overlapping a solid unit or
                // NPC can still walk out of it.
                if (RenderHelper.collides(next, r) && !RenderHelper.collides(now, r)) {
                    return 2;
                }
            }
        }
        // Only the hero is blocked by NPCs. NPCs pass through each other, and through the hero.
        if (a == player) {
            for (int i = 0; i < npcs.size(); i++) {
                Rect r = bodyOf((Sprite) npcs.elementAt(i));
                if (RenderHelper.collides(next, r) && !RenderHelper.collides(now, r)) {
                    return 3;
                }
            }
        }
        return 0;
    }

    /** 地图块是否不可通行(地图外、底层空块、mapValue 标记的块) */
    final int isTileBlocked(int col, int row) {
        // Cells outside the map always block, so actors cannot leave it.
        if (col < 0 || row < 0 || col >= tileMap.cols || row >= tileMap.rows) {
            return 1;
        }
        // Every layer except the last is tested. An empty cell on layer 0 blocks, because it has
        // no ground.
        for (int l = 0; l < tileMap.layers.length - 1; l++) {
            short tile = tileMap.layers[l][col][row];
            if (l == 0 && tile == 0) {
                return 1;
            }
            if (tileMap.getCollision(tile) != 0) {
                return 1;
            }
        }
        return 0;
    }

    /** 中毒、麻痹等状态的持续时间 */
    private static void tickStatus(MovingActor a) {
        // When the timer runs out the effect is cleared and the timer goes back to 1.
        if (a.statusEffect != -1 && --a.statusTimer <= 0) {
            a.statusEffect = -1;
            a.statusTimer = 1;
        }
    }

    /** 主角普通攻击命中怪物 */
    private void heroMelee() {
        int action = player.anim / 4;
        // Actions 2 to 4 can hit, and only when frameTimer is 1, so each attack frame deals damage
        // once rather than every tick.
        if (action < 2 || action > 4 || player.frameTimer != 1) {
            return;
        }
        Rect hit = hitOf(player);
        if (hit == null) {
            return;
        }
        for (int i = 0; i < monsters.size(); i++) {
            Monster m = (Monster) monsters.elementAt(i);
            if (m.hp <= 0 || !RenderHelper.collides(hit, bodyOf(m))) {
                continue;
            }
            int d = m.takeDamage(player.strength, false);
            if (d != 0) {
                m.rollWeaponEffect();
                m.retreat(player.anim % 4, 1);
            }
            // Critical hits are stored as negative values so collectNumbers draws them in the
            // critical style. A zero result is still recorded and is consumed without drawing a
            // number.
            m.recordDamage(m.critical ? -d : d);
        }
    }

    private void updateMonsters() {
        for (int i = 0; i < monsters.size(); i++) {
            Monster m = (Monster) monsters.elementAt(i);
            // Monsters freeze while an event runs, but their death is still handled.
            if (runEvent == null) {
                m.update();
                tickStatus(m);
            }
            if (m.hp <= 0) {
                // active makes sure loot and kill counts are applied once per monster, even though
                // hp stays at or below 0 on later frames.
                if (m.active) {
                    m.active = false;
                    killed(m);
                }
                // A dying monster (action 4) stops looping on its last frame, and paintWorld keeps
                // drawing it there.
                if (m.isAction(4) && m.frame >= Animation.getSequenceLength(animOf(m), m.anim) - 1) {
                    m.stopLooping();
                }
                continue;
            }
            // 怪物普通攻击命中主角
            if (m.anim / 4 == 2 && m.frameTimer == 1 && player.hp > 0) {
                Rect hit = hitOf(m);
                if (hit != null && RenderHelper.collides(hit, bodyOf(player))) {
                    int d = player.takeDamage(m.strength, true);
                    if (d != 0) {
                        player.setAnim(player.anim % 4, 10, 1);
                    }
                    player.recordDamage(player.lastCritical ? -d : d);
                    if (player.hp <= 0) {
                        player.dead = true;
                        player.finished = true;
                    }
                }
            }
        }
    }

    /** 怪物死亡:掉落与杀怪计数 */
    private void killed(Monster m) {
        m.dropLoot();
        Player.killCount++;
        for (int i = 0; i < killCounts.length; i++) {
            // Every matching entry is incremented, although COUNTKILL never adds the same monster
            // twice.
            if (killCounts[i][0] == m.typeIndex) {
                killCounts[i][1]++;
            }
        }
    }

    private void updateNpcs() {
        for (int i = 0; i < npcs.size(); i++) {
            MovingActor npc = (MovingActor) npcs.elementAt(i);
            npc.advanceFrame();
            // Wandering stops during events and scripted moves, so it cannot fight NPCMOVE.
            if (npc.moving && runEvent == null && movers == null) {
                // 在出生点附近随意走动
                if (--npc.tick <= 0) {
                    // Every 20 + randomInt(40) frames the NPC picks a new facing and either stands
                    // or walks.
                    npc.tick = 20 + RenderHelper.randomInt(40);
                    int dir = RenderHelper.randomInt(4);
                    npc.setAnim(dir, RenderHelper.randomInt(2), -1);
                }
                int dir = npc.anim % 4;
                int nx = npc.posX, ny = npc.posY;
                if (npc.anim / 4 == 1 && stepBlocker(npc, dir) == 0) {
                    step(npc, dir, 1);
                    // A step that takes the NPC more than 32 px from its aligned position on
                    // either axis is undone, and the NPC stops.
                    if (Math.abs(npc.posX - npc.alignedX) > 32 || Math.abs(npc.posY - npc.alignedY) > 32) {
                        npc.posX = nx;
                        npc.posY = ny;
                        npc.setAnim(dir, 0, -1);
                    }
                }
            }
        }
    }

    /** 取出各角色新记录的伤害,显示为飘字 */
    private void collectNumbers() {
        addNumber(player);
        for (int i = 0; i < monsters.size(); i++) {
            addNumber((MovingActor) monsters.elementAt(i));
        }
        for (int i = numbers.size() - 1; i >= 0; i--) {
            int[] n = (int[]) numbers.elementAt(i);
            // Numbers drift up 1 px per frame and are removed after 20 frames. Iterates backwards
            // because of the removals.
            n[1]--;
            if (--n[3] <= 0) {
                numbers.removeElementAt(i);
            }
        }
    }

    private void addNumber(MovingActor a) {
        // -1 means nothing new. A value is taken once and then reset, so each hit appears only
        // once.
        if (a.recentDamage[0] != -1) {
            if (a.recentDamage[0] != 0) {
                // The last field is 1 for the hero's own damage and selects the colour style when
                // drawing.
                numbers.addElement(new int[] { a.posX, a.posY - 30, a.recentDamage[0], 20, a == player ? 1 : 0 });
            }
            a.recentDamage[0] = -1;
        }
    }

    private void followHero() {
        int w = tileMap.cols * TileMap.tileWidth;
        int h = tileMap.rows * TileMap.tileHeight;
        cameraX = clampCamera(player.posX - canvas.screenWidth / 2, w, canvas.screenWidth);
        cameraY = clampCamera(player.posY - canvas.screenHeight / 2, h, canvas.screenHeight);
    }

    private static int clampCamera(int v, int size, int view) {
        if (size <= view) {
            // If the map is smaller than the view, the result is negative and the map is centred.
            // A 160-pixel map on a 176-pixel screen gives -8.
            return (size - view) / 2;
        }
        if (v < 0) {
            return 0;
        }
        return v > size - view ? size - view : v;
    }

    private void moveCamera() {
        int w = tileMap.cols * TileMap.tileWidth;
        int h = tileMap.rows * TileMap.tileHeight;
        int tx = clampCamera(cameraTargetX - canvas.screenWidth / 2, w, canvas.screenWidth);
        int ty = clampCamera(cameraTargetY - canvas.screenHeight / 2, h, canvas.screenHeight);
        cameraX = approach(cameraX, tx, cameraSpeed);
        cameraY = approach(cameraY, ty, cameraSpeed);
        // WAIT_CAMERA ends here, not in waitDone, once both axes reach the clamped target.
        if (waitKind == WAIT_CAMERA && cameraX == tx && cameraY == ty) {
            waitKind = WAIT_NONE;
        }
    }

    private static int approach(int v, int target, int speed) {
        // A speed of zero or less jumps straight to the target, as does a distance no bigger than
        // speed.
        if (speed <= 0 || Math.abs(target - v) <= speed) {
            return target;
        }
        return v < target ? v + speed : v - speed;
    }

    private void moveBars() {
        barHeight = approach(barHeight, barTarget, barSpeed);
        if (waitKind == WAIT_BARS && barHeight == barTarget) {
            waitKind = WAIT_NONE;
        }
    }

    // =========================================================================
    // 事件
    // =========================================================================
    /** 找出种类为 type、编号为 id 的事件 */
    private Vector findEvent(String type, int id) {
        for (int i = 0; i < events.size(); i++) {
            Vector e = (Vector) events.elementAt(i);
            // Event layout: [0] type string ("0" NPC talk, "1" area, "2" condition), [1] id
            // string, [2] beid string, [3] condition, and commands from index 4. The ids are
            // parsed on every lookup.
            if (e.elementAt(0).equals(type) && Integer.parseInt((String) e.elementAt(1)) == id) {
                return e;
            }
        }
        return null;
    }

    private Vector findBeid(int beid) {
        for (int i = 0; i < events.size(); i++) {
            Vector e = (Vector) events.elementAt(i);
            if (Integer.parseInt((String) e.elementAt(2)) == beid) {
                return e;
            }
        }
        return null;
    }

    private void startEvent(Vector event) {
        runEvent = event;
        // Commands start after the four header fields.
        runIndex = 4;
        waitKind = WAIT_NONE;
        resetKeys();
    }

    private void gotoEvent(int beid) {
        Vector e = findBeid(beid);
        // An unknown beid ends the running event instead of failing.
        if (e == null) {
            endEvent();
        } else {
            startEvent(e);
        }
    }

    private void endEvent() {
        runEvent = null;
        waitKind = WAIT_NONE;
        speech = null;
        choiceNames = null;
        keyBox = null;
        movers = null;
        cameraLocked = false;
    }

    /** 进入触发区域时执行其事件 */
    private void checkAreas() {
        Rect body = bodyOf(player);
        Rect inside = null;
        for (int i = 0; i < areas.size(); i++) {
            Rect area = (Rect) areas.elementAt(i);
            if (RenderHelper.collides(body, area)) {
                inside = area;
            }
        }
        // Fires only when entering an area other than the one from last frame, so standing still
        // does not retrigger it. If several areas overlap, the last one in the list wins. A dir of
        // 0 to 3 also requires the hero to face that way.
        if (inside != null && inside != lastArea && (inside.dir > 3 || inside.dir < 0 || inside.dir == player.anim % 4)) {
            Vector e = findEvent("1", inside.id);
            if (e != null) {
                startEvent(e);
            }
        }
        // Updated even when no event fires, so leaving and coming back triggers the area again.
        lastArea = inside;
    }

    /**
     * 条件事件:@auto 的立即执行;其余的条件 {type, id, count} 成立时执行。
     * type 为物品类别时要有 count 个 id 号物品; -1 为 id 号怪物杀够 count 只; -2 为计时结束。
     * 开始执行的条件事件本次进入地图不再触发。
     */
    private void checkConditions() {
        for (int i = 0; i < events.size(); i++) {
            Vector e = (Vector) events.elementAt(i);
            if (!e.elementAt(0).equals("2")) {
                continue;
            }
            Object flag = e.elementAt(3);
            boolean go;
            if (flag instanceof int[]) {
                int[] c = (int[]) flag;
                if (c[0] == -1) {
                    go = kills(c[1]) >= c[2];
                } else if (c[0] == -2) {
                    // countdown is -1 when no timer is set, and stays 0 once it runs out, so this
                    // fires only after COUNTTIME has expired.
                    go = countdown == 0;
                } else {
                    go = player.hasItem(c[0], c[1], c[2]);
                }
            } else {
                go = flag.equals("0");
            }
            if (go) {
                // Removing the event means it fires once per map load. Only one event starts per
                // frame.
                events.removeElementAt(i);
                startEvent(e);
                return;
            }
        }
    }

    private int kills(int monster) {
        int i = killCountIndex(monster);
        return i == -1 ? 0 : killCounts[i][1];
    }

    private int killCountIndex(int monster) {
        for (int i = 0; i < killCounts.length; i++) {
            if (killCounts[i][0] == monster) {
                return i;
            }
        }
        return -1;
    }

    /** 执行事件的命令,直到遇到需要等待的命令 */
    private void runScript() {
        if (!waitDone()) {
            return;
        }
        // Runs commands until one sets a wait, the event ends, or the state leaves STATE_MAP (for
        // example a shop, a load or death). Null commands are skipped.
        while (runEvent != null && waitKind == WAIT_NONE && state == STATE_MAP) {
            if (runIndex >= runEvent.size()) {
                endEvent();
                return;
            }
            Command c = (Command) runEvent.elementAt(runIndex++);
            if (c != null) {
                execute(c);
            }
        }
    }

    private boolean waitDone() {
        int keys = GameCanvas.heldKeys;
        switch (waitKind) {
        case WAIT_KEY:
            if (keys != 0) {
                resetKeys();
                speech = null;
                keyBox = null;
                waitKind = WAIT_NONE;
                // A SPEAK with its flag set ends the whole event when dismissed.
                if (speechReturns) {
                    endEvent();
                }
            }
            break;
        case WAIT_FRAMES:
            // The count is decremented first, so WAIT with 0 or 1 resumes on the next frame.
            if (--waitCount <= 0) {
                waitKind = WAIT_NONE;
            }
            break;
        case WAIT_MOVE:
            moveActors();
            break;
        case WAIT_CHOICE:
            choose(keys);
            break;
        case WAIT_KEYMASK:
            if ((keys & keyMask) != 0) {
                resetKeys();
                keyBox = null;
                hints[1] = null;
                waitKind = WAIT_NONE;
            }
            break;
        case WAIT_RELEASE:
            if (keys == 0) {
                waitKind = WAIT_NONE;
            }
            break;
        case WAIT_PANEL:
            if (state == STATE_MAP) {
                waitKind = WAIT_NONE;
            }
            break;
        default:
            break;
        }
        return waitKind == WAIT_NONE;
    }

    private void choose(int keys) {
        if (keys == 0) {
            return;
        }
        if ((keys & (1 | 4 | 512 | 2048)) != 0) {
            // Up and left move the cursor back and down and right move it forward, wrapping at
            // both ends.
            choiceIndex = (choiceIndex + choiceNames.length - 1) % choiceNames.length;
        } else if ((keys & (2 | 8 | 8192 | 32768)) != 0) {
            choiceIndex = (choiceIndex + 1) % choiceNames.length;
        } else if ((keys & (16 | 32 | 4096)) != 0) {
            waitKind = WAIT_NONE;
            speech = null;
            choiceNames = null;
            // With no target table this is a GOTO yes/no box. "Yes" simply continues with the next
            // command.
            if (choiceTargets != null) {
                gotoEvent(choiceTargets[choiceIndex]);
            } else if (choiceIndex == 1) {
                // GOTO 选“否”:跳到 GOTOEND
                runIndex = 4 + gotoEnd;
            }
        }
        resetKeys();
    }

    /** NPCMOVE 与 SENDMAN 的行走,全部到达后继续 */
    private void moveActors() {
        boolean done = true;
        for (int i = 0; i < movers.length; i++) {
            MovingActor a = actor(movers[i][0]);
            // -999 marks an actor that has arrived. An id with no matching NPC is skipped and
            // counts as arrived.
            if (a == null || movers[i][0] == -999) {
                continue;
            }
            boolean arrived;
            if (pathMove && a != player) {
                arrived = a.findPath(movers[i][1], movers[i][2], false);
            } else {
                // Straight moves finish x before y. Each step is clamped by approach so the actor
                // stops exactly on the target.
                int dx = movers[i][1] - a.posX;
                int dy = movers[i][2] - a.posY;
                if (dx != 0) {
                    a.setAnim(dx > 0 ? 3 : 2, 1, -1);
                    a.posX = approach(a.posX, movers[i][1], a.baseSpeed);
                } else if (dy != 0) {
                    a.setAnim(dy > 0 ? 1 : 0, 1, -1);
                    a.posY = approach(a.posY, movers[i][2], a.baseSpeed);
                }
                arrived = a.posX == movers[i][1] && a.posY == movers[i][2];
            }
            if (arrived) {
                a.setAnim(movers[i][3], 0, -1);
                // movers rows are {actor id, x, y, facing on arrival}.
                movers[i][0] = -999;
            } else {
                done = false;
            }
        }
        if (done) {
            movers = null;
            waitKind = WAIT_NONE;
        }
    }

    /** 编号为 id 的 NPC, -1 为主角 */
    private MovingActor actor(int id) {
        if (id == -1) {
            return player;
        }
        for (int i = 0; i < npcs.size(); i++) {
            MovingActor a = (MovingActor) npcs.elementAt(i);
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    private void waitFor(int kind, int count) {
        waitKind = kind;
        waitCount = count;
    }

    /** 执行一条脚本命令 */
    private void execute(Command c) {
        switch (c.opcode) {
        case 0: // STAGECHANGE
            // loadMap replaces the event list, so the old event is ended here; otherwise the loop
            // would go on running its commands.
            loadMap(c.index, c.arg1, c.arg2, c.arg3);
            endEvent();
            break;
        case 1: // GETTASK
            player.taskStates[c.index] = 1;
            player.trackedTask = c.index;
            addMessage("接到任务:" + MenuData.entries[c.index].label);
            break;
        case 2: // REINIT
            // Reloads the current map in place and keeps the hero's position and facing.
            loadMap(stage, player.posX, player.posY, player.anim % 4);
            endEvent();
            break;
        case 3: // SETTASK
            MenuData.entries[c.index].stage = c.arg5;
            break;
        case 4: // SPEAK
            speaker = c.arg3 >= 0 && c.arg3 < ArrayStore.entries.length ? ArrayStore.entries[c.arg3].name : null;
            speech = RenderHelper.wrapText(c.title, canvas.screenWidth - 20);
            speechReturns = c.flag;
            waitFor(WAIT_KEY, 0);
            break;
        case 5: // SENCELAYOUT
            sceneImage = c.flag && c.title != null ? RenderHelper.loadImage(null, c.title) : null;
            sceneScroll = c.arg3 > 0 ? c.arg3 : 0;
            sceneOffset = 0;
            break;
        case 6: // GOTOEVENT
            gotoEvent(c.index);
            break;
        case 7: // DELEVENT
            // The {map, beid} pair is recorded for any map, but the event is removed now only if
            // that map is the current one.
            doneEvents.addElement(new int[] { c.arg5, c.index });
            if (c.arg5 == stage) {
                Vector e = findBeid(c.index);
                if (e != null) {
                    events.removeElement(e);
                }
            }
            break;
        case 8: // MOVESCREEN
            lockCamera(c.arg1, c.arg2, c.arg4);
            break;
        case 9: // NPCMOVE
        case 27: // SENDMAN
            // The table rows are copied, so arrival marks of -999 do not change the command
            // itself.
            movers = new int[c.table.length][];
            for (int i = 0; i < movers.length; i++) {
                movers[i] = new int[] { c.table[i][0], c.table[i][1], c.table[i][2], c.table[i][3] };
            }
            // Only NPCMOVE uses path finding. SENDMAN moves in straight lines.
            pathMove = c.opcode == 9;
            waitFor(WAIT_MOVE, 0);
            break;
        case 10: // FOCUSSCREEN
            MovingActor who = actor(c.index);
            if (who != null) {
                lockCamera(who.posX, who.posY, c.arg4);
            }
            break;
        case 11: // GOTOSHOP
            shop = new ShopPanel(this, c.index);
            openPanel(STATE_SHOP);
            waitFor(WAIT_PANEL, 0);
            break;
        case 12: // SELEVENT
            choiceNames = c.options;
            choiceTargets = c.values;
            choiceIndex = 0;
            waitFor(WAIT_CHOICE, 0);
            break;
        case 13: // ISHAVEITEM
            gotoEvent(player.hasItem(c.arg7, c.index, c.arg6) ? c.arg1 : c.arg2);
            break;
        case 14: // ISHAVEMONEY
            gotoEvent(coins >= c.index ? c.arg1 : c.arg2);
            break;
        case 15: // LOSTITEM
            player.consumeItem(c.arg1, c.arg2, c.arg6);
            break;
        case 16: // LOSTMONEY
            // Money never drops below 0.
            coins = coins > c.index ? coins - c.index : 0;
            break;
        case 17: // GETITEM
            gainItem(c.arg1, c.arg2, c.arg6);
            break;
        case 18: // GETMONEY
            coins += c.index;
            addMessage("获得" + c.index + "金");
            break;
        case 19: // EFFECTSCREEN
            effectTimer = 10;
            waitFor(WAIT_FRAMES, 10);
            break;
        case 20: // OVERTASK
            MenuData.entries[c.index].finished = true;
            player.taskStates[c.index] = 2;
            if (player.trackedTask == c.index) {
                player.trackedTask = -1;
            }
            Player.questCount++;
            addMessage("完成任务:" + MenuData.entries[c.index].label);
            break;
        case 21: // GAMEHINT
            hints[c.index == 1 ? 1 : 0] = c.text;
            break;
        case 22: // SETMOTION
            for (int i = 0; c.table != null && i < c.table.length; i++) {
                MovingActor a = actor(c.table[i][0]);
                if (a != null) {
                    a.setAnim(a.anim % 4, c.table[i][1], -1);
                }
            }
            break;
        case 23: // DELVECTOR
            removeObject(c.values);
            // Recorded even when the object is on another map, so RECVECTOR can match the same
            // triple later.
            deletedObjects.addElement(c.values);
            break;
        case 24: // RECVECTOR
            for (int i = deletedObjects.size() - 1; i >= 0; i--) {
                int[] v = (int[]) deletedObjects.elementAt(i);
                if (v[0] == c.values[0] && v[1] == c.values[1] && v[2] == c.values[2]) {
                    deletedObjects.removeElementAt(i);
                }
            }
            break;
        case 25: // RECEVENT
            for (int i = doneEvents.size() - 1; i >= 0; i--) {
                int[] v = (int[]) doneEvents.elementAt(i);
                if (v[0] == c.arg5 && v[1] == c.index) {
                    doneEvents.removeElementAt(i);
                }
            }
            break;
        case 28: // RELIVE
            player.revive();
            player.dead = false;
            player.setAnim(player.anim % 4, 0, -1);
            break;
        case 29: // WAIT
            waitFor(WAIT_FRAMES, c.index);
            break;
        case 30: // MONSTERITEM
            for (int i = 0; i < c.table.length; i++) {
                questDrops.addElement(c.table[i]);
            }
            break;
        case 31: // DELMONSTERITEM
            for (int i = questDrops.size() - 1; i >= 0; i--) {
                if (((int[]) questDrops.elementAt(i))[0] == c.index) {
                    questDrops.removeElementAt(i);
                }
            }
            break;
        case 32: // ADDPOINT
            if (c.index == 0) {
                player.statPoints += c.arg5;
                player.savedStatPoints += c.arg5;
            } else {
                player.skillPoints += c.arg5;
            }
            break;
        case 33: // COUNTKILL
            if (killCountIndex(c.index) == -1) {
                // The array grows by one only for a monster not yet counted; an existing count is
                // kept.
                int[][] grown = new int[killCounts.length + 1][];
                System.arraycopy(killCounts, 0, grown, 0, killCounts.length);
                grown[killCounts.length] = new int[] { c.index, 0 };
                killCounts = grown;
            }
            break;
        case 34: // DELCOUNTKILL
            // Two passes: the first sizes the new array, the second copies the rows that stay.
            int n = 0;
            for (int i = 0; i < killCounts.length; i++) {
                if (killCounts[i][0] != c.index) {
                    n++;
                }
            }
            int[][] grid = new int[n][];
            n = 0;
            for (int i = 0; i < killCounts.length; i++) {
                if (killCounts[i][0] != c.index) {
                    grid[n++] = killCounts[i];
                }
            }
            killCounts = grid;
            break;
        case 35: // COUNTTIME 秒数
            // Seconds become frames. With 30 s and a frameDelay of 100 ms that is 300 frames, and
            // paintHud converts the count back to seconds.
            countdown = c.index * 1000 / GameCanvas.frameDelay;
            break;
        case 36: // DELCOUNTTIME
            countdown = -1;
            break;
        case 37: // GIVEUPTASK
            player.taskStates[c.index] = 0;
            MenuData.entries[c.index].stage = 0;
            if (player.trackedTask == c.index) {
                player.trackedTask = -1;
            }
            break;
        case 38: // CLEANPOINT
            player.initStats();
            // The ObjectManager is rebuilt after points are reset, before stats are recalculated.
            // applyOption case 4 uses the same order.
            objectManager = new ObjectManager(this);
            player.recalcStats();
            break;
        case 39: // GAMESTART
            hudVisible = true;
            inputLock = 0;
            startTime = System.currentTimeMillis();
            break;
        case 40: // GAMESAVE
            new SaveManager(this, canvas).save(c.index);
            break;
        case 41: // QUAKE
            quakeTimer = c.index;
            break;
        case 42: // GAMEOVER
            gameEnded = true;
            endEvent();
            // Setting state and ending the event stops runScript at once. gameEnded makes the
            // death screen offer only the main menu.
            state = STATE_DEAD;
            break;
        case 43: // PLAYANI {id, 列表, 动画, x, y, 动作, 次数, 停在最后一帧}
            for (int i = 0; i < c.table.length; i++) {
                int[] t = c.table[i];
                Sprite s = new Sprite(this, (byte) t[2], t[0], t[3], t[4], 0, 0, (byte) 4, t[1], 0);
                s.setAnim(0, t[5], t[6]);
                s.finished = t[7] == 1;
                anims.addElement(s);
            }
            break;
        case 44: // DELANI
            for (int i = anims.size() - 1; i >= 0; i--) {
                if (((Sprite) anims.elementAt(i)).id == c.index) {
                    anims.removeElementAt(i);
                }
            }
            break;
        case 45: // SMS
            OptionState.selectOption(c.index);
            waitFor(WAIT_PANEL, 0);
            break;
        case 46: // ISSMS
            gotoEvent(OptionState.isUnlocked(c.index) ? c.arg1 : c.arg2);
            break;
        case 47: // MOVIE
            barTarget = c.index;
            barSpeed = c.arg4;
            waitFor(WAIT_BARS, 0);
            break;
        case 48: // ISKILL
            gotoEvent(kills(c.index) >= c.arg6 ? c.arg1 : c.arg2);
            break;
        case 49: // NPCACTION
            for (int i = 0; i < c.table.length; i++) {
                MovingActor a = actor(c.table[i][0]);
                if (a != null) {
                    a.setAnim(a.anim % 4, c.table[i][1], c.table[i][2]);
                }
            }
            break;
        case 50: // GOTOPET
            menu.init();
            openPanel(STATE_MENU);
            waitFor(WAIT_PANEL, 0);
            break;
        case 51: // GOTOEQUIP
            upgrade.reset();
            openPanel(STATE_UPGRADE);
            waitFor(WAIT_PANEL, 0);
            break;
        case 52: // KEYPRESSED
            keyMask = c.index;
            waitFor(WAIT_KEYMASK, 0);
            break;
        case 53: // KEYRELEASED
            waitFor(WAIT_RELEASE, 0);
            break;
        case 54: // ADDEXP
            player.addExperience(c.index);
            break;
        case 55: // COLOR
            // Each COLOR command switches dialog text between white and yellow.
            textColor = textColor == 0xffffff ? 0xffff00 : 0xffffff;
            break;
        case 56: // ISHAVELEVEL
            gotoEvent(player.level >= c.index ? c.arg1 : c.arg2);
            break;
        case 57: // SETTASKMOTION
            for (int i = 0; c.table != null && i < c.table.length; i++) {
                setNpcMark(c.table[i][0], c.table[i][1]);
            }
            break;
        case 58: // NOKEYTIME
            inputLock = c.index;
            break;
        case 59: // MANUI
            // -1 toggles the HUD; any other value sets it on or off.
            hudVisible = c.index == -1 ? !hudVisible : c.index != 0;
            break;
        case 60: // PLAYMUSIC
            if (musicEnabled) {
                musicPlayer.play((byte) c.index, c.arg5);
            }
            break;
        case 61: // CLEANHINT
            hints[c.index == 1 ? 1 : 0] = null;
            break;
        case 62: // ISHAVESW
            gotoEvent(reputation[c.index] >= c.arg3 ? c.arg1 : c.arg2);
            break;
        case 63: // ADDSW
            reputation[c.arg5] += c.index;
            break;
        case 64: // LOSTSW
            reputation[c.arg5] -= c.index;
            break;
        case 65: // NPCDIR
            for (int i = 0; c.table != null && i < c.table.length; i++) {
                MovingActor a = actor(c.table[i][0]);
                if (a != null) {
                    a.setAnim(c.table[i][1], a.anim / 4, -1);
                }
            }
            break;
        case 66: // SETNPCPOS
            for (int i = 0; i < c.table.length; i++) {
                MovingActor a = actor(c.table[i][0]);
                if (a != null) {
                    a.posX = c.table[i][1];
                    a.posY = c.table[i][2];
                    a.setAnim(c.table[i][3], 0, -1);
                }
            }
            break;
        case 67: // GETKEY
            hints[1] = c.text;
            keyBox = c.values;
            // Waits for the single key bit c.index, and shows the hint in the keyBox panel
            // meanwhile.
            keyMask = 1 << c.index;
            waitFor(WAIT_KEYMASK, 0);
            break;
        case 68: // GAMBLING
            gamble();
            break;
        case 69: // FONTSHOW
            fontText = c.text;
            fontTimer = 40;
            waitFor(WAIT_FRAMES, 40);
            break;
        case 70: // SHANGPING
            // The screen flashes for c.index * 4 frames, on 2 frames and off 2, and the script
            // waits the same time.
            flashTimer = c.index * 4;
            waitFor(WAIT_FRAMES, c.index * 4);
            break;
        case 71: // GUN_OPEN
            Hero.questDone = c.index;
            break;
        case 72: // LEVELUP
            for (int i = 0; i < c.index; i++) {
                player.levelUp();
            }
            break;
        case 73: // GOTO
            speaker = c.index >= 0 && c.index < ArrayStore.entries.length ? ArrayStore.entries[c.index].name : null;
            speech = RenderHelper.wrapText(c.text, canvas.screenWidth - 20);
            choiceNames = new String[] { "是", "否" };
            choiceTargets = null;
            choiceIndex = 0;
            // The end offset for "no" comes from gotoTable, indexed by this event's id.
            gotoEnd = scriptLoader.gotoTable[Integer.parseInt((String) runEvent.elementAt(1))][0];
            waitFor(WAIT_CHOICE, 0);
            break;
        default:
            break;
        }
    }

    /** 镜头移到以 (x, y) 为中心处,到达后脚本继续 */
    private void lockCamera(int x, int y, int speed) {
        cameraLocked = true;
        cameraTargetX = x;
        cameraTargetY = y;
        cameraSpeed = speed;
        waitFor(WAIT_CAMERA, 0);
    }

    private void setNpcMark(int npc, int tm) {
        for (int i = 0; i < npcMarks.size(); i++) {
            int[] v = (int[]) npcMarks.elementAt(i);
            if (v[0] == npc) {
                v[1] = tm;
                return;
            }
        }
        npcMarks.addElement(new int[] { npc, tm });
    }

    /** DELVECTOR:当前地图上立即删掉 NPC(0)、触发区域(1)或条件事件(2) */
    private void removeObject(int[] v) {
        // Only the current map is affected now. Other maps rely on the record kept in
        // deletedObjects.
        if (v[0] != stage) {
            return;
        }
        if (v[1] == 0) {
            MovingActor a = actor(v[2]);
            if (a != null && a != player) {
                npcs.removeElement(a);
            }
        } else if (v[1] == 1) {
            for (int i = areas.size() - 1; i >= 0; i--) {
                if (((Rect) areas.elementAt(i)).id == v[2]) {
                    areas.removeElementAt(i);
                }
            }
        } else {
            Vector e = findEvent("2", v[2]);
            if (e != null) {
                events.removeElement(e);
            }
        }
    }

    /** 赌博:按 gamblingTable 各项的几率抽取一件物品 */
    private void gamble() {
        int roll = RenderHelper.randomInt(100);
        for (int i = 0; i < ItemManager.gamblingTable.length; i++) {
            int[] row = ItemManager.gamblingTable[i];
            // Each row's third field is its chance out of 100, taken in order. With rows of 30 and
            // 50, a roll of 45 fails the first (45 ≥ 30), leaves 15, and wins the second. Rolls
            // left over after the last row give nothing.
            if (roll < row[2]) {
                gainItem(row[0], row[1], 1);
                return;
            }
            roll -= row[2];
        }
        addDialogLine("什么也没有得到");
    }

    // =========================================================================
    // 死亡与短信
    // =========================================================================
    private void updateDead() {
        int keys = GameCanvas.heldKeys;
        if (keys == 0) {
            return;
        }
        // On the death screen, key 32 offers revival through paid option 8 unless the game has
        // ended. Key 64, or any key once the game has ended, goes back to the main menu.
        if ((keys & 32) != 0 && !gameEnded) {
            OptionState.selectOption(8);
        } else if ((keys & 64) != 0 || gameEnded) {
            returnToMenu();
        }
        resetKeys();
    }

    private void updateSms() {
        int keys = GameCanvas.heldKeys;
        // The text is built when the dialog first opens and again after each page is sent.
        if (smsText == null) {
            smsText = OptionState.buildDescription(OptionState.selectedKind, null);
            smsChoice = 1;
        }
        if (keys == 0) {
            return;
        }
        if ((keys & (1 | 2 | 4 | 8 | 512 | 2048 | 8192 | 32768)) != 0) {
            // Any direction key swaps between the two buttons. Confirming on 0, or pressing 64,
            // cancels.
            smsChoice = 1 - smsChoice;
        } else if ((keys & 64) != 0 || ((keys & (16 | 4096)) != 0 && smsChoice == 0)) {
            closeSms();
        } else if ((keys & (16 | 32 | 4096)) != 0) {
            int kind = OptionState.selectedKind;
            if (!OptionState.sendMessage()) {
                closeSms();
                addDialogLine("短信发送失败,未能开通");
            } else if (++OptionState.pageIndex < OptionState.messageSendCount) {
                OptionState.refreshPending = true;
                smsText = null;
            } else {
                closeSms();
                OptionState.unlockOption(kind);
                applyOption(kind);
            }
        }
        resetKeys();
    }

    private void closeSms() {
        OptionState.selectedKind = -1;
        OptionState.pageIndex = 0;
        OptionState.refreshPending = false;
        smsText = null;
        // Music is resumed when the dialog closes if savedFlag is set.
        if (OptionState.savedFlag) {
            musicPlayer.play(SoundPlayer.currentTrack, -1);
        }
    }

    /** 付费选项开通后的效果 */
    private void applyOption(int kind) {
        switch (kind) {
        case 1:
            coins += 10000;
            break;
        case 2:
            for (int i = 0; i < 3; i++) {
                player.levelUp();
            }
            break;
        case 3:
            // Gives item entry 32 from every second group, starting at savedIndex and stopping
            // before 6.
            for (int t = UpgradeScreen.savedIndex; t < 6; t += 2) {
                player.addItems(ItemManager.createRef(t, 32), 1);
            }
            break;
        case 4:
            player.initStats();
            objectManager = new ObjectManager(this);
            player.recalcStats();
            break;
        case 8:
            player.revive();
            player.dead = false;
            player.setAnim(player.anim % 4, 0, -1);
            // Reviving from the death screen has to return to the map state itself, because
            // updateDead does not.
            state = STATE_MAP;
            break;
        case 10:
            player.skillPoints += 5;
            break;
        case 11:
            coins += 50000;
            break;
        default:
            break;
        }
        addDialogLine("已开通");
    }

    // =========================================================================
    // 绘制
    // =========================================================================
    public final void paint(Graphics g) {
        int w = canvas.screenWidth;
        int h = canvas.screenHeight;
        g.setClip(0, 0, w, h);
        switch (state) {
        case STATE_MENU:
            menu.paint(g);
            break;
        case STATE_SHOP:
            shop.paint(g);
            break;
        case STATE_UPGRADE:
            upgrade.paint(g);
            break;
        case STATE_LOADING:
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            break;
        default:
            paintWorld(g);
            if (state == STATE_DEAD) {
                String text = gameEnded ? "游戏结束" : "你已阵亡,是否原地复活?";
                g.setColor(0);
                g.fillRect(0, h / 2 - lineHeight, w, lineHeight * 2);
                g.setColor(0xffffff);
                g.drawString(text, (w - GameCanvas.font.stringWidth(text)) / 2, h / 2 - lineHeight / 2, 0);
                g.drawString(gameEnded ? "" : "复活", 2, h - lineHeight - 2, 0);
                g.drawString("主菜单", w - GameCanvas.font.stringWidth("主菜单") - 2, h - lineHeight - 2, 0);
            }
            break;
        }
        // Overlays are drawn in every state, so notices, dialogs and the paid-option box also
        // appear over panels.
        paintOverlays(g);
    }

    private void paintWorld(Graphics g) {
        int w = canvas.screenWidth;
        int h = canvas.screenHeight;
        int sx = cameraX;
        int sy = cameraY;
        if (quakeTimer > 0 || impactMode == 2) {
            // Shakes the view by up to 3 px each way for this frame only; cameraX and cameraY are
            // not changed.
            sx += RenderHelper.randomInt(7) - 3;
            sy += RenderHelper.randomInt(7) - 3;
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        int c0 = sx < 0 ? 0 : sx / tw;
        int r0 = sy < 0 ? 0 : sy / th;
        // Also draws the partly visible column and row on the right and bottom edges.
        int c1 = (sx + w) / tw;
        int r1 = (sy + h) / th;
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                tileMap.drawCell(g, c * tw - sx, r * th - sy, c, r);
            }
        }
        // 按脚下位置排序后绘制
        Vector list = new Vector();
        for (int i = 0; i < boxes.size(); i++) {
            insertByFeet(list, boxes.elementAt(i));
        }
        for (int i = 0; i < units.size(); i++) {
            insertByFeet(list, units.elementAt(i));
        }
        for (int i = 0; i < monsters.size(); i++) {
            Monster m = (Monster) monsters.elementAt(i);
            // Dead monsters are still drawn while in their death action.
            if (m.hp > 0 || m.isAction(4)) {
                insertByFeet(list, m);
            }
        }
        for (int i = 0; i < npcs.size(); i++) {
            insertByFeet(list, npcs.elementAt(i));
        }
        for (int i = 0; i < anims.size(); i++) {
            insertByFeet(list, anims.elementAt(i));
        }
        // The hero is inserted after NPCs and animations, so on equal feet it is drawn over them.
        insertByFeet(list, player);
        Vector objs = concatObjects(activeItems, items2);
        for (int i = 0; i < objs.size(); i++) {
            ScreenObject o = (ScreenObject) objs.elementAt(i);
            if (o.alive && o.active) {
                insertByFeet(list, o);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            if (o instanceof Box) {
                Box b = (Box) o;
                Animation.draw(animLoader.getAnim(b.kind, 3), g, b.x + 8 - sx, b.y + 16 - sy, 0, frameCounter / 4, false);
            } else {
                Sprite s = (Sprite) o;
                Animation.draw(animOf(s), g, s.posX - sx, s.posY - sy, s.anim + stanceOffset(s), s.frame, false);
            }
        }
        g.setClip(0, 0, w, h);
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                tileMap.drawTopCell(g, c * tw - sx, r * th - sy, c, r);
            }
        }
        g.setClip(0, 0, w, h);
        if (player.effectAnim != null) {
            Animation.draw(player.effectAnim, g, player.posX - sx, player.posY - sy, 0, player.effectFrame, false);
        }
        // NPC 头上的任务标记
        g.setColor(0xffff00);
        for (int i = 0; i < npcMarks.size(); i++) {
            int[] v = (int[]) npcMarks.elementAt(i);
            MovingActor a = actor(v[0]);
            if (a != null && a != player && v[1] > 0) {
                g.drawString(v[1] == 1 ? "!" : "?", a.posX - sx - 2, a.posY - sy - 40, 0);
            }
        }
        if (!leavesOff) {
            // 飘落的树叶
            g.setColor(0x7fbf3f);
            for (int i = 0; i < 8; i++) {
                g.fillRect((i * 53 + frameCounter) % w, (i * 97 + frameCounter * 2) % h, 2, 2);
            }
        }
        if (!birdsOff) {
            // 鸟群
            g.setColor(0x202020);
            for (int i = 0; i < birds.length; i++) {
                if (birds[i][0] != 0 || birds[i][1] != 0) {
                    int bx = birds[i][0] - sx + frameCounter % 400;
                    // Bird rows are {x, y, rise flag}. An all-zero row is empty. Birds drift right
                    // up to 399 px and, with the flag set, rise up to 199 px.
                    int by = birds[i][1] - sy - (birds[i][2] == 1 ? frameCounter % 200 : 0);
                    g.drawLine(bx - 3, by - 2, bx, by);
                    g.drawLine(bx, by, bx + 3, by - 2);
                }
            }
        }
        for (int i = 0; i < numbers.size(); i++) {
            int[] n = (int[]) numbers.elementAt(i);
            String text = String.valueOf(n[2] < 0 ? -n[2] : n[2]);
            // Centres the number as if each digit were 7 px wide. Negative (critical) values use
            // style 2.
            RenderHelper.drawDigitString(g, n[0] - sx - text.length() * 7 / 2, n[1] - sy, text, n[2] < 0 ? 2 : n[4], false);
        }
        g.setClip(0, 0, w, h);
        if (sceneImage != null) {
            g.drawImage(sceneImage, (w - sceneImage.getWidth()) / 2, (h - sceneImage.getHeight()) / 2 - sceneOffset % h, 0);
        }
        if (barHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, barHeight);
            g.fillRect(0, h - barHeight, w, barHeight);
        }
        if (flashTimer > 0 && flashTimer % 4 < 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
        }
        if (effectTimer > 0) {
            // The fade counts down during painting, covering from the top down: with effectTimer 4
            // it covers 6/10 of the screen.
            effectTimer--;
            g.setColor(0);
            g.fillRect(0, 0, w, h * (10 - effectTimer) / 10);
        }
        if (hudVisible) {
            paintHud(g);
        }
    }

    private void insertByFeet(Vector list, Object o) {
        int y = feet(o);
        int i = list.size();
        // Stable insertion: objects with equal feet keep their insertion order, so later ones draw
        // on top.
        while (i > 0 && feet(list.elementAt(i - 1)) > y) {
            i--;
        }
        list.insertElementAt(o, i);
    }

    private static int feet(Object o) {
        // A box's feet are 16 px below its top edge.
        return o instanceof Box ? ((Box) o).y + 16 : ((Sprite) o).posY;
    }

    private void paintHud(Graphics g) {
        int w = canvas.screenWidth;
        g.setColor(0x400000);
        g.fillRect(2, 2, 60, 5);
        g.fillRect(2, 9, 60, 5);
        g.setColor(0xff2020);
        // The bars are 60 px wide; 45 of 90 hp gives 30 px. A max of 0 draws an empty bar instead
        // of dividing by zero.
        g.fillRect(2, 2, player.maxHp > 0 ? 60 * player.hp / player.maxHp : 0, 5);
        g.setColor(0x2060ff);
        g.fillRect(2, 9, player.maxMana > 0 ? 60 * player.mana / player.maxMana : 0, 5);
        g.setColor(0xffffff);
        g.drawString("Lv" + player.level, 66, 0, 0);
        String gold = coins + "金";
        g.drawString(gold, w - GameCanvas.font.stringWidth(gold) - 2, 0, 0);
        if (countdown > 0) {
            // Frames back to whole seconds, rounded down.
            String t = String.valueOf(countdown * GameCanvas.frameDelay / 1000);
            g.drawString(t, (w - GameCanvas.font.stringWidth(t)) / 2, lineHeight, 0);
        }
        if (hints[0] != null) {
            RenderHelper.drawMarkupText(g, hints[0], 4, lineHeight + 2, 0);
        }
        // 1、3、7、9 键上的技能
        for (int i = 0; i < 4; i++) {
            SkillManager.drawIcon(player.skillSlots[i], g, w - 72 + i * 18, canvas.screenHeight - 18);
        }
    }

    private void paintOverlays(Graphics g) {
        int w = canvas.screenWidth;
        int h = canvas.screenHeight;
        g.setClip(0, 0, w, h);
        if (descLines != null) {
            int top = h - descLines.length * lineHeight - 8;
            g.setColor(0);
            g.fillRect(0, top, w, h - top);
            g.setColor(0xffffff);
            for (int i = 0; i < descLines.length; i++) {
                RenderHelper.drawMarkupText(g, descLines[i], 6, top + 4 + i * lineHeight, 0);
            }
        }
        if (hints[1] != null) {
            // Without a keyBox the hint uses a full-width, one-line box halfway down the screen.
            int x = keyBox == null ? 0 : keyBox[0];
            int y = keyBox == null ? h / 2 : keyBox[1];
            int bw = keyBox == null ? w : keyBox[2];
            int bh = keyBox == null ? lineHeight + 8 : keyBox[3];
            RenderHelper.drawRoundedPanel(g, x, y, bw, bh, true);
            g.setColor(0xffffff);
            RenderHelper.drawMarkupText(g, hints[1], x + 6, y + 4, 0);
            if (keyBox != null) {
                GfxEffects.drawFlashLines(g, x + bw / 2, y + bh + 2, keyBox[4]);
            }
        }
        if (fontText != null) {
            GfxEffects.drawOutlinedText(g, fontText, (w - GameCanvas.font.stringWidth(fontText)) / 2, h / 3, 0, 0xffff00, 0x800000);
        }
        if (speech != null) {
            paintBox(g, speaker, speech, 0);
        }
        if (choiceNames != null) {
            int bh = choiceNames.length * (lineHeight + 4) + 8;
            // The choice box is centred when alone, and moved up to a third of the height when
            // speech is also showing.
            int top = speech == null ? (h - bh) / 2 : h / 3 - bh / 2;
            RenderHelper.drawRoundedPanel(g, w / 4, top, w / 2, bh, true);
            for (int i = 0; i < choiceNames.length; i++) {
                g.setColor(i == choiceIndex ? 0xffff00 : 0xffffff);
                g.drawString(choiceNames[i], w / 4 + 20, top + 6 + i * (lineHeight + 4), 0);
                if (i == choiceIndex) {
                    g.drawImage(pointerImage, w / 4 + 4 + frameCounter / 3 % 3, top + 6 + i * (lineHeight + 4), 0);
                }
            }
        }
        if (notices.size() > 0) {
            String text = (String) notices.elementAt(0);
            int tw = GameCanvas.font.stringWidth(text) + 10;
            g.setColor(0);
            g.fillRoundRect((w - tw) / 2, h / 4, tw, lineHeight + 4, 8, 8);
            g.setColor(0xffffff);
            g.drawString(text, (w - tw) / 2 + 5, h / 4 + 2, 0);
        }
        if (dialogLines.size() > 0) {
            paintBox(g, null, RenderHelper.wrapText((String) dialogLines.elementAt(0), w - 20), dialogTop);
        }
        if (OptionState.selectedKind != -1 && smsText != null) {
            int[] pos = RenderHelper.drawConfirmDialog(this, smsText, g, smsChoice);
            g.drawImage(pointerImage, pos[0] + frameCounter / 3 % 3, pos[1] - 6, 0);
        }
    }

    /** 对话框里放得下的行数 */
    private int boxRows(String name) {
        // Rows of lineHeight + 2 fit in the height minus 14 px of padding, less one row for a
        // name. With h = 208 and lineHeight = 14 that is 12 rows, or 11 with a name.
        return (canvas.screenHeight - 14) / (lineHeight + 2) - (name == null ? 0 : 1);
    }

    /** 屏幕下方的对话框,从第 from 行起显示放得下的行 */
    private void paintBox(Graphics g, String name, String[] lines, int from) {
        int w = canvas.screenWidth;
        int h = canvas.screenHeight;
        if (lines == null) {
            lines = new String[0];
        }
        int rows = Math.min(lines.length, boxRows(name));
        // Clamped so that scrolling past the end still shows a full last page.
        int first = Math.min(from, lines.length - rows);
        int bh = (rows + (name == null ? 0 : 1)) * (lineHeight + 2) + 10;
        int top = h - bh - 2;
        RenderHelper.drawRoundedPanel(g, 1, top, w - 2, bh, true);
        int y = top + 5;
        if (name != null) {
            g.setColor(0xffff00);
            g.drawString(name, 8, y, 0);
            y += lineHeight + 2;
        }
        g.setColor(textColor);
        for (int i = 0; i < rows; i++) {
            RenderHelper.drawMarkupText(g, lines[first + i], 8, y + i * (lineHeight + 2), 0);
        }
    }
}
