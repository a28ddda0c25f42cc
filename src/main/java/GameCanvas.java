/*
 * Runs a J2ME game screen. On construction it reads the "tt" and "/exiturl.txt" text resources
 * into static fields here and in OptionState and MenuScreen, loads saves and images, shows the
 * splash scene and then starts its own thread. Each pass of run repaints, folds the key bits
 * gathered by the input callbacks into heldKeys, swaps scenes when pendingScene is set, updates
 * the current scene and sleeps so that a frame lasts at least frameDelay milliseconds. Input
 * callbacks run on the UI thread and only set mask bits under the canvas lock. hideNotify pauses
 * the game, and a left soft key press or any tap resumes it. stopLoop ends the loop, which then
 * destroys the MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas 类在J2ME程序中是游戏画面的容器，
 * 负责接受用户的按键动作，管理游戏内部的不同阶段，
 * 并执行包括绘制游戏画面的工作。
 *
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The loop condition of run. Only stopLoop clears it, and once it is false the thread leaves
     * the loop and calls exitApp.
     */
    private boolean running = true;
    /**
     * Created in the constructor but started only as its last step, after the splash scene has
     * loaded, so the first frame finds a ready scene.
     */
    private Thread gameThread;
    GameMidlet midlet = null;
    public static int difficulty = 1;
    /**
     * The constructor replaces both defaults with the real canvas size. paint uses them to lay out
     * the pause screen.
     */
    int screenHeight = 320;
    int screenWidth = 240;
    /**
     * The scene that is painted and updated each frame. It starts as the splash screen and is
     * replaced only inside run, on the game thread.
     */
    private Scene currentScene;

    /**
     * A value of -1 means no change is wanted. run reads it once per frame, maps 1 to the menu and
     * 0 to the game, and then sets it back to -1.
     */
    public static byte pendingScene = -1;
    public static int pendingSlot = -1;
    /**
     * Set once in the constructor and kept static so that other classes can measure text with the
     * same small plain font.
     */
    public static Font font;
    static int fontHeight;
    /**
     * The pixel width of one CJK glyph in the font, used to measure Chinese text.
     */
    static int cjkCharWidth;

    // 游戏延时
    static boolean enabled = true;
    /**
     * Minimum frame length in milliseconds, so 40 gives at most 25 frames per second. run copies
     * it once at startup, so later changes have no effect on a running loop.
     */
    static int frameDelay = 40;
    /**
     * hideNotify sets this, and keyPressed or pointerPressed clears it. While it is true, run only
     * repaints and paint shows the fixed pause screen.
     */
    boolean paused = false;
    boolean active = true;
    boolean inTown = false; // 当前地图是城镇(@city)
    /**
     * Three save-slot labels, each either "空" or an mm:ss text written by setSlotTime.
     */
    public String[] slotLabels = new String[]{"空", "空", "空"};
    // 首先读取游戏名称到gameName里
    // 从资源文件中读取游戏名称和价格信息
    static String gameName = "";
    static boolean hasUrl;
    static String url = "";
    public String aboutText = "";
    static String[] logos = null;

    /**
     * Becomes true only when the control= value is exactly "true" or "t".
     */
    public static boolean controlEnabled = false;
    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key. Other
     * bits come from RenderHelper.keyToFlag.
     */
    public static int heldKeys = 0;               // 当前按住的按键
    private int pressedMask = 0;                  // 本轮新增的按键
    private int releasedMask = 0;                 // 本轮释放的按键
    /**
     * Snapshot of heldKeys taken by hideNotify. On resume it is copied back only when it is
     * non-zero.
     */
    int savedKeys = 0;
    /**
     * While true, key and pointer input is ignored, except for the paused-resume paths, which are
     * checked first.
     */
    boolean locked = false;
    boolean needsResume = false; // 标志：恢复游戏时是否需要恢复音乐
    // 空表示没有图片或者url
    static boolean hasExitLinks = true;

    /**
     * 游戏累计的逻辑帧数。用于内部计时。
     */
    int tick = 0;

    /**
     * 以秒为单位格式化时间。
     *
     * @param index  时间文本需要设置到的slotLabels数组的下标
     * @param second 需要格式化的秒数
     */
    public final void setSlotTime(int index, long second) {
        // Example: second = 125 gives min 2 and sec 5, which is formatted as "02:05". Minutes are
        // not capped, so 6000 seconds gives "100:00". The index must be 0 to 2 to fit slotLabels.
        int min = (int) (second / 60);
        int sec = (int) (second % 60);
        StringBuffer sb = new StringBuffer();
        // Values under 10 get a leading zero so both fields are at least two digits wide.
        if (min >= 10) {
            sb.append(min);
        } else {
            sb.append(0).append(min);
        }
        sb.append(":");
        if (sec >= 10) {
            sb.append(sec);
        } else {
            sb.append(0).append(sec);
        }
        slotLabels[index] = null;
        slotLabels[index] = sb.toString();
    }

    /**
     * @param res 游戏资源文件的相对路径(相对于程序的根目录)
     * @return 文本内容
     */
    public final String readResourceText(final String res) {
        InputStream is;

        String result = "";

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        // The whole stream is copied into memory first, because the bytes can only be decoded as
        // text once complete.
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        byte[] buffer = new byte[1024];
        int count;

        try {
            // This class is in the default package, so a relative name such as "tt" resolves from
            // the jar root, just as "/exiturl.txt" does. A missing resource skips the read and
            // returns "".
            if ((is = getClass().getResourceAsStream(res)) != null) {
                for (; ; ) {
                    count = is.read(buffer);

                    // read returns -1 at end of stream; a count of 0 is also treated as the end.
                    if (count <= 0) {
                        break;
                    }

                    dos.write(buffer, 0, count);
                }

                byte[] array = baos.toByteArray();

                // The whole file is decoded as UTF-8, so config files must be saved in that
                // encoding.
                result = new String(array, "UTF-8");

                is.close();
            }

            dos.close();
            baos.close();
        } catch (Exception e) {
            // Any failure is only printed. The result stays "" unless decoding had already
            // completed.
            System.out.println(
                new StringBuffer("getTextByUTF Error:").append(e.toString()).
                    toString());
        }

        // Callers get "" both for a missing file and for a read error, and they parse it directly.
        return result;
    }

    /**
     * 构造函数。进行游戏引擎的初始化工作,并加载游戏资源、启动游戏线程。
     *
     * @param midlet 主程序
     */
    public GameCanvas(GameMidlet midlet) {
        // 读取信息:游戏名称、参数
        loadConfig();

        screenHeight = this.getHeight();
        screenWidth = this.getWidth();

        this.midlet = midlet;

        // Small plain system font. paint sets it on every frame before drawing.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);

        fontHeight = font.getHeight();

        cjkCharWidth = font.stringWidth("一");

        this.setFullScreenMode(true);
        gameThread = new Thread(this);
        // The shared GameScreen statics are wired before the image loading and scene creation that
        // follow, which may use them.
        GameScreen.musicPlayer = SoundPlayer.getInstance(this);
        GameScreen.canvas = this;

        // Saved data is loaded before any scene is built.
        SaveManager s = new SaveManager(null, this);
        s.load();

        // 读取图片文件
        GameScreen.loadImages();

        // The first scene is chosen directly; every later one goes through pendingScene in run.
        currentScene = SplashScreen.getInstance(this);
        currentScene.loadResources();

        // 启动游戏
        gameThread.start();
    }

    /**
     * 加载游戏配置文件
     */
    private void loadConfig() {
        // Each entry has the form "@key=value" and ends with CRLF. Where a value holds "&&", the
        // pieces are alternatives, and one index chosen by selectSmscIndex picks from them.
        String info = readResourceText("tt");

        // 读取游戏名称
        int gameNameindex = info.indexOf("@gamename=", 0);
        // A value runs from just after its '=' up to the next CRLF, so a value line must end with
        // CRLF or substring throws.
        int start = info.indexOf("=", gameNameindex);
        int end = info.indexOf("\r\n", start);

        gameName = info.substring(start + 1, end);

        // 读取title
        int titleindex = info.indexOf("@s=", end);

        start = info.indexOf("=", titleindex);
        end = info.indexOf("\r\n", start);
        String title = info.substring(start + 1, end);
        Vector v = new Vector();
        int index = 0;
        int next;

        // Split on "&&". Example: "a&&b&&c" gives "a", "b", "c". The text after the last separator
        // is always added, so a blank value yields one empty entry.
        while ((next = title.indexOf("&&", index)) != -1) {
            v.addElement(title.substring(index, next));
            index = next + 2;
        }

        v.addElement(title.substring(index, title.length()));

        String[] titles = new String[v.size()];

        for (int m = 0; m < titles.length; m++) {
            titles[m] = ((String) v.elementAt(m));
        }

        v.removeAllElements();

        // 读取提示
        int actionindex = info.indexOf("@c=", 0);

        start = info.indexOf("=", actionindex);
        end = info.indexOf("\r\n", start);

        String hinter = info.substring(start + 1, end);
        Vector v2 = new Vector();
        index = 0;

        while ((next = hinter.indexOf("&&", index)) != -1) {
            v2.addElement(hinter.substring(index, next));
            index = next + 2;
        }
        v2.addElement(hinter.substring(index, hinter.length()));

        String[] hints = new String[v2.size()];
        for (int m = 0; m < hints.length; m++) {
            hints[m] = ((String) v2.elementAt(m));
        }
        v2.removeAllElements();

        // 读取结尾提示
        int typetipindex = info.indexOf("@pp=", 0);

        start = info.indexOf("=", typetipindex);
        end = info.indexOf("\r\n", start);

        String tip = info.substring(start + 1, end);
        Vector v9 = new Vector();
        index = 0;
        while ((next = tip.indexOf("&&", index)) != -1) {
            v9.addElement(tip.substring(index, next));
            index = next + 2;
        }
        v9.addElement(tip.substring(index, tip.length()));

        // Tips, prices and the @noID lists are sized by the number of @c hints. None of them may
        // have more pieces than the hints; missing trailing pieces stay null or 0.
        String[] tips = new String[hints.length];
        for (int m = 0; m < v9.size(); m++) {
            tips[m] = ((String) v9.elementAt(m));
        }
        v9.removeAllElements();

        // 读取单价
        int typeindex = info.indexOf("@onePrice=", 0);

        start = info.indexOf("=", typeindex);
        end = info.indexOf("\r\n", start);

        String price = info.substring(start + 1, end);
        Vector v4 = new Vector();
        index = 0;
        while ((next = price.indexOf("&&", index)) != -1) {
            v4.addElement(price.substring(index, next));
            index = next + 2;
        }
        v4.addElement(price.substring(index, price.length()));
        int prices[] = new int[hints.length];

        for (int m = 0; m < v4.size(); m++) {
            // Each price piece must be a plain integer. Otherwise NumberFormatException escapes
            // loadConfig and the constructor fails.
            prices[m] = Integer.parseInt((String) v4.elementAt(m));
        }

        v4.removeAllElements();

        // The @noID value holds one "&&"-separated item per config. Each item is "none" or a
        // comma-separated list of SMSC_IDS group indexes. Example: "none&&3,5" makes entry 0 null
        // and entry 1 {3,5}.
        int NoIndex = info.indexOf("@noID=", 0);

        start = info.indexOf("=", NoIndex);
        end = info.indexOf("\r\n", start);

        String ignore = info.substring(start + 1, end);
        int[][] ignoredSmscID = null;

        // An empty value leaves the array null, and selectSmscIndex then always returns 0.
        if (ignore != null && !ignore.equals("")) {
            Vector v5 = new Vector();

            index = 0;
            while ((next = ignore.indexOf("&&", index)) != -1) {
                v5.addElement(ignore.substring(index, next));
                index = next + 2;
            }
            v5.addElement(ignore.substring(index, ignore.length()));
            int count = v5.size();

            // Entries for "none", and for configs past the last item, stay null, which marks that
            // config as excluding nothing.
            ignoredSmscID = new int[hints.length][];

            for (int m = 0; m < count; m++) {
                String tempSMSCID = (String) v5.elementAt(m);

                if (!tempSMSCID.equals("none")) {
                    Vector v6 = new Vector();
                    int index2 = 0;
                    int index5 = 0;

                    // Same split as the "&&" loops, but on a single comma; index5 marks the start
                    // of the current piece.
                    while ((index2 = tempSMSCID.indexOf(",", index2)) != -1) {
                        v6.addElement(tempSMSCID.substring(index5, index2));

                        index5 = index2 + 1;
                        index2 = index5;
                    }

                    v6.addElement(
                        tempSMSCID.substring(index5, tempSMSCID.length()));

                    int size = v6.size();

                    ignoredSmscID[m] = new int[size];

                    for (int n = 0; n < size; n++) {
                        String ff = (String) v6.elementAt(n);

                        ignoredSmscID[m][n] = Integer.parseInt(ff);
                    }

                    v6.removeAllElements();
                }
            }

            v5.removeAllElements();
        }

        // 选择使用哪一种配置
        int useWhich = selectSmscIndex(ignoredSmscID);

        // 取出title
        OptionState.title = titles[useWhich];

        // 取出提示
        OptionState.hint = hints[useWhich];

        // 取出结尾提示
        OptionState.tail = tips[useWhich];

        // 取出单价
        OptionState.divisor = prices[useWhich];

        // 取出logo
        int logoIndex = info.indexOf("@logo=", 0);

        start = info.indexOf("=", logoIndex);
        end = info.indexOf("\r\n", start);
        String logo = info.substring(start + 1, end);

        // Assumed true and cleared just below when @url is empty.
        hasUrl = true;
        // 取出主页
        int urlIndex = info.indexOf("@url=", 0);

        start = info.indexOf("=", urlIndex);
        end = info.indexOf("\r\n", start);
        url = info.substring(start + 1, end);

        if (url == null || url.equals("")) {
            hasUrl = false;
        }

        // 读取logo，如果有此项配置
        Vector logoVector = new Vector();

        index = 0;

        if (logo != null && !logo.equals("")) {
            while ((next = logo.indexOf("&&", index)) != -1) {
                String img = logo.substring(index, next);

                logoVector.addElement(img);
                index = next + 2;
            }
            logoVector.addElement(logo.substring(index, logo.length()));
        }

        logos = new String[logoVector.size()];
        logoVector.copyInto(logos);
        logoVector.removeAllElements();

        // 读取控制项
        int controlIndex = info.indexOf("control=", 0);

        // This searches for "control=" without '@', taking the first occurrence. Its value may run
        // to the end of the text when no CRLF follows.
        int controlEnd = info.indexOf("\r\n", controlIndex + 1);

        if (controlEnd == -1) {
            controlEnd = info.length();
        }

        if (controlIndex != -1) {
            String str = info.substring("control=".length() + controlIndex, controlEnd);

            if (str.equals("true") || str.equals("t")) {
                controlEnabled = true;
            } else {
                controlEnabled = false;
            }
        } else {
            controlEnabled = false;
        }

        // 关于属性
        int aboutIndex = info.indexOf("@about", 0);

        start = info.indexOf("=", aboutIndex);
        end = info.length();

        aboutText = info.substring(start + 1, end);

        // 退出链接
        loadExitLinks();
    }

    /**
     * @param ignoredSmscID 忽略的integer数组
     * @return 通道号
     */
    private static int selectSmscIndex(int[][] ignoredSmscID) {
        // Entry 0 is the empty string, which never contains the non-empty device value, so no
        // match can return group 0. Each other entry is a comma-joined group, and its array index
        // is the number that @noID lists refer to.
        final String[] SMSC_IDS = { "", "+8613800100500", "+8613800210500",
            "+8613800220500", "+8613800230500",
            "+8613800755500,+8613800756500,+8613800750500,+8613800752500,"
            + "+8613800753500,+8613800762500,+8613800760500,+8613800759500,"
            + "+8613800200500,+8613800751500,+8613800763500,+8613800754500,"
            + "+8613800768500,+8613800757500,+8613800765500,+8613800758500,"
            + "+8613800766500,+8613800769500,+8613800660500,+8613800661500,"
            + "+8613800662500,+8613800663500,+8613800668500",
            "+8613800451500,+8613800452500,+8613800453500,+8613800454500,"
            + "+8613800455500,+8613800456500,+8613800457500,+8613800458500,"
            + "+8613800459500",
            "+8613800431500,+8613800436500,+8613800432500,+8613800437500,"
            + "+8613800433500,+8613800438500,+8613800438500,+8613800434500,"
            + "+8613800439500,+8613800435500",
            "+8613800411500,+8613800240500,+8613800410500,+8613800411500,"
            + "+8613800412500,+8613800413500,+8613800414500,+8613800415500,"
            + "+8613800416500,+8613800417500,+8613800418500,+8613800419500,"
            + "+8613800421500,+8613800427500,+8613800429500",
            "+8613800311500,+8613800312500,+8613800318500,+8613800319500,"
            + "+8613800310500,+8613800313500,+8613800314500,+8613800315500,"
            + "+8613800316500,+8613800317500,+8613800335500",
            "+8613800351500,+8613800350500,+8613800352500,+8613800353500,"
            + "+8613800354500,+8613800355500,+8613800357500,+8613800358500,"
            + "+8613800359500,+8613800349500,+8613800356500",
            "+8613800891500,+8613800892500,+8613800894500,+8613800893500,"
            + "+8613800897500,+8613800896500,+8613800895500",
            "+8613800531500,+8613800532500,+8613800533500,+8613800534500,"
            + "+8613800535500,+8613800536500,+8613800537500,+8613800538500,"
            + "+8613800539500,+8613800546500,"
            + "+8613800631500,+8613800634500,+8613800635500,+8613800633500,"
            + "+8613800632500,+8613800530500,+8613800543500",
            "+8613800471500,+8613800472500,+8613800473500,+8613800474500,"
            + "+8613800475500,+8613800476500,+8613800477500,+8613800478500,"
            + "+8613800479500,+8613800470500,+8613800483500,+8613800482500",
            "+8613800250500,+8613800511500,+8613800514500,+8613800512500,"
            + "+8613800510500,+8613800519500,+8613800513500,+8613800516500,"
            + "+8613800517500,+8613800515500,+8613800518500,+8613800523500,"
            + "+8613800527500",
            "+8613800551500,+8613800565500,+8613800550500,+8613800566500,"
            + "+8613800564500,+8613800551500,+8613800552500,+8613800553500,"
            + "+8613800555500,+8613800562500,+8613800563500,+8613800559500,"
            + "+8613800558500,+8613800561500,+8613800554500,+8613800557500",
            "+8613800371500,+8613800374500,+8613800378500,+8613800370500,"
            + "+8613800395500,+8613800394500,+8613800375500,+8613800376500,"
            + "+8613800377500,+8613800379500,+8613800391500,+8613800373500,"
            + "+8613800392500,+8613800396500,+8613800393500,+8613800372500,"
            + "+8613800398500",
            "+8613800290500,+8613800911500,+8613800912500,+8613800913500,"
            + "+8613800914500,+8613800915500,+8613800916500,+8613800917500,"
            + "+8613800919500,+8613800910500",
            "+8613800931500,+8613800943500,+8613800930500,+8613800941500,"
            + "+8613800936500,+8613800935500,+8613800937500,+8613800938500,"
            + "+8613800932500,+8613800933500,+8613800934500,+8613800939500",
            "+8613800951500,"
            + "+8613800952500," + "+8613800953500," + "+8613800954500",
            "+8613800571500,+8613800572500,+8613800573500,+8613800574500,"
            + "+8613800575500,+8613800576500,+8613800577500,+8613800578500,"
            + "+8613800579500,+8613800570500,+8613800580500",
            "+8613800791500,+8613800793500,+8613800701500,+8613800794500,"
            + "+8613800792500,+8613800795500,+8613800796500,+8613800797500,"
            + "+8613800798500,+8613800799500,+8613800790500",
            "+8613800270500,+8613800711500,+8613800712500,+8613800713500,"
            + "+8613800715500,+8613800710500,+8613800714500,+8613800719500,"
            + "+8613800718500,+8613800717500,+8613800716500,+8613800728500,"
            + "+8613800722500,+8613800724500",
            "+8613800731500,+8613800738500,+8613800732500,+8613800739500,"
            + "+8613800733500,+8613800730500,+8613800734500,+8613800743500,"
            + "+8613800735500,+8613800744500,+8613800736500,+8613800745500,"
            + "+8613800737500,+8613800746500",
            "+8613800280500,+8613800812500,+8613800813500,+8613800816500,"
            + "+8613800817500,+8613800826500,+8613800831500,+8613800832500,"
            + "+8613800833500,+8613800834500,+8613800835500,+8613800836500,"
            + "+8613800837500,+8613800838500,+8613800839500,+8613800830500,"
            + "+8613800825500,+8613800827500,+8613800818500",
            "+8613800991500,+8613800990500,+8613800992500,+8613800993500,"
            + "+8613800994500,+8613800995500,+8613800996500,+8613800997500,"
            + "+8613800998500,+8613800999500,+8613800901500,+8613800902500,"
            + "+8613800903500,+8613800906500,+8613800908500,+8613800909500",
            "+8613800591500,+8613800596500,+8613800592500,+8613800597500,"
            + "+8613800593500,+8613800598500,+8613800594500,+8613800599500,"
            + "+8613800595500",
            "+8613800851500,"
            + "+8613800852500," + "+8613800853500," + "+8613800854500,"
            + "+8613800855500,+8613800856500,+8613800857500,+8613800858500,"
            + "+8613800859500",
            "+8613800871500,+8613800691500,+8613800877500,"
            + "+8613800874500,+8613800875500,+8613800879500,"
            + "+8613800878500,+8613800876500,+8613800888500,"
            + "+8613800873500,+8613800873500,+8613800872500",
            "+8613800898500,+8613800899500," + "+8613800890500",
            "+8613800771500,"
            + "+8613800772500,+8613800773500,+8613800774500,"
            + "+8613800775500,+8613800776500,+8613800777500,"
            + "+8613800778500,+8613800770500,+8613800779500",
            "+8613800971500,+8613800970500,"
            + "+8613800972500,+8613800973500,"
            + "+8613800974500,+8613800975500,"
            + "+8613800976500,+8613800977500,"
            + "+8613800978500,+8613800979500" };

        // This is the Wireless Messaging API property for the SMS service centre. It may be null
        // where the API is absent.
        String ff = System.getProperty("wireless.messaging.sms.smsc");

        if (ignoredSmscID == null) {
            return 0;
        }

        // A missing value, or one shorter than 11 characters, falls back to config 0.
        if ((ff == null) || (ff.equals("")) || (ff.length() < 11)) {
            return 0;
        }

        int imsi = -1;

        for (int i = 0; i < SMSC_IDS.length; i++) {
            // Substring match: the first group whose text contains the device value wins.
            if (SMSC_IDS[i].indexOf(ff, 0) != -1) {
                imsi = i;
                break;
            }
        }

        if (imsi == -1) {
            return 0;
        }

        // 所有配置都忽略当前通道时使用第一种配置
        int selected = 0;

        // The first config whose list is null or lacks the matched group is chosen. Example: group
        // 7 with lists {7,9},{3} returns 1. If the lists are {7},{7}, every config excludes the
        // group and 0 is returned.
        for (int j = 0; j < ignoredSmscID.length; j++) {
            boolean ignored = false;

            if (ignoredSmscID[j] == null) {
                selected = j;
                break;
            }

            for (int k = 0; k < ignoredSmscID[j].length; k++) {
                if (ignoredSmscID[j][k] == imsi) {
                    ignored = true;
                    break;
                }
            }

            if (ignored == false) {
                return j;
            }
        }

        return selected;
    }

    /**
     * 从文件中读取退出链接信息
     */
    private void loadExitLinks() {
        // The file holds @count, then for each link an @img, @url and @intro line in that order.
        String exitText = readResourceText("/exiturl.txt");
        int cIndex = exitText.indexOf("@count=", 0);
        int start = exitText.indexOf("=", cIndex);

        int end = exitText.indexOf("\r\n", start);
        // @count must be present and numeric, or parseInt throws and construction fails.
        String countStr = exitText.substring(start + 1, end);
        // 取得了链接总数量
        int count = Integer.parseInt(countStr);

        hasExitLinks = false;
        if (count > 0) {
            hasExitLinks = true;
        }
        // Three parallel arrays in MenuScreen, indexed by link number.
        MenuScreen.tipImages = new String[count];
        MenuScreen.tipUrls = new String[count];
        MenuScreen.tipTexts = new String[count];

        for (int m = 0; m < count; m++) {
            // Each search starts where the previous field ended, so the records are read in file
            // order and every field must follow the one before it.
            int mIndex = exitText.indexOf("@img=", start);

            start = exitText.indexOf("=", mIndex);
            end = exitText.indexOf("\r\n", start);
            String imgPath = exitText.substring(start + 1, end);

            MenuScreen.tipImages[m] = imgPath;
            int uIndex = exitText.indexOf("@url=", start);

            start = exitText.indexOf("=", uIndex);
            end = exitText.indexOf("\r\n", start);
            String url = exitText.substring(start + 1, end);

            MenuScreen.tipUrls[m] = url;
            int tIndex = exitText.indexOf("@intro=", start);
            start = exitText.indexOf("=", tIndex);
            end = exitText.indexOf("\r\n", start);

            String intro = exitText.substring(start + 1, end);

            MenuScreen.tipTexts[m] = intro;
        }
    }

    /**
     * 绘制游戏画面。
     *
     * @param g Graphics 类
     */
    protected final void paint(Graphics g) {
        g.setFont(font);

        // The paused screen replaces the scene entirely. run keeps repainting, so it stays up
        // until input resumes the game.
        if (paused) {
            g.setColor(0x000000);

            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);

            g.drawString("按左软键返回",
                         (screenWidth - font.stringWidth("按右件键返回")) / 2,
                         (screenHeight - fontHeight) / 2, 0);
            g.drawString("返回", 0, screenHeight, Graphics.BOTTOM
                         | Graphics.LEFT);
            return;
        }

        if (currentScene != null) {
            currentScene.paint(g);
        }
    }

    /**
     * 游戏的运行线程。负责将各个界面逐一显示到屏幕。
     */
    public final void run() {
        long start = 0;
        long finish = 0;
        long sleep = 0;
        // Read once, so frame pacing uses the frameDelay value from when the loop started.
        int timeNeeded = frameDelay;

        while (running) {
            start = System.currentTimeMillis();

            // serviceRepaints blocks until paint has finished, so each frame draws the scene
            // before updating it.
            repaint();
            this.serviceRepaints();

            // This skips input merging, scene changes, the update and the frame sleep; the loop
            // only repaints until the game is resumed.
            if (paused) {
                continue;
            }

            synchronized (this) { // 按键线程同时写入这两个掩码
                // Example: held 1 (up), pressed 16, released 1 gives (1|16)&~1 = 16. A key pressed
                // and released within the same frame is cleared here and is never seen as held.
                heldKeys = ((heldKeys | pressedMask) & ~releasedMask);
                pressedMask = 0;
                releasedMask = 0;
            }

            tick++;

            // tick goes back to 0 after passing 1000, so scenes see values from 0 to 1000.
            if (this.tick > 1000) {
                this.tick = 0;
            }

            // The old scene is reset, and the new one loads its resources before its first update,
            // all on this thread.
            if (pendingScene != -1) {
                if (currentScene != null) {
                    currentScene.resetState();
                    currentScene = null;
                }

                switch (pendingScene) {
                case 1:
                    currentScene = MenuScreen.getInstance(this);
                    break;
                case 0:
                    currentScene = GameScreen.getInstance(this);
                    break;
                }

                currentScene.loadResources();

                pendingScene = -1;
            }

            currentScene.update();

            finish = System.currentTimeMillis();

            // Time spent on this frame. Example: 15 ms of work leads to a 25 ms sleep; frames that
            // take 40 ms or more are not delayed.
            sleep = finish - start;

            if (sleep < timeNeeded) {
                try {
                    Thread.sleep(timeNeeded - sleep);
                } catch (InterruptedException e) {
                }
            }
        }

        // 当游戏停止后，调用方法退出程序
        exitApp();
    }

    protected final void pointerPressed(int x, int y) {
        // While paused, any tap anywhere resumes the game and restores the saved keys and the
        // music, then the tap is used up.
        if (paused) {
            paused = false;

            if (savedKeys != 0) {
                heldKeys = savedKeys;
                savedKeys = 0;
            }
            if (needsResume) {
                GameScreen.musicPlayer.play(
                    SoundPlayer.currentTrack, -1);
            }
            return;
        }

        if (!locked) {
            // A 30-pixel square in the bottom-left corner acts as the left soft key (32), and one
            // in the bottom-right as the right soft key (64). The bounds are strict, so x = 0
            // falls outside. Taps elsewhere go to the scene.
            if (x > 0 && x < 30 && y < this.getHeight() && y >
                this.getHeight() - 30) {
                pressKeys(32);
                return;
            } else if (x > this.getWidth() - 30 && x < this.getWidth() &&
                       y < this.getHeight() && y > this.getHeight() - 30) {
                pressKeys(64);
                return;
            } else {
                currentScene.onPointer(x, y);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (!locked) {
            // Any pointer release clears every key, including keyboard keys still held down.
            resetKeys();
        }
    }

    public final synchronized void pressKeys(int keyMask) {
        // Press bits only; they become part of heldKeys at the next frame of run.
        pressedMask |= keyMask;
    }

    public final synchronized void resetKeys() {
        // Clears the held keys and both pending masks at once, under the same lock that run uses
        // to merge them.
        heldKeys = pressedMask = releasedMask = 0;
    }

    protected final void keyPressed(int code) {
        if (paused) {
            // While paused, only a key that maps to the left soft key (32) resumes; all other keys
            // are dropped.
            if (mapKeyToAction(code) == 32) {
                if (savedKeys != 0) {
                    heldKeys = savedKeys;
                    savedKeys = 0;
                }

                paused = false;
                if (needsResume) {
                    GameScreen.musicPlayer.play(
                        SoundPlayer.currentTrack, -1);
                }
                return;
            }
        } else if (!locked) {
            synchronized (this) {
                pressedMask |= mapKeyToAction(code);
            }
        }
    }

    protected final void keyReleased(int code) {
        if (!locked) {
            synchronized (this) {
                // Release bits are recorded even while paused, so they take effect at the first
                // frame after resuming.
                releasedMask |= mapKeyToAction(code);
            }
        }
    }

    private int mapKeyToAction(int code) {
        // -999 means no mapping has been found yet. It is replaced by the game-action check first,
        // then the soft-key codes, then RenderHelper.keyToFlag.
        int arg = -999;

        int game = this.getGameAction(code);
        switch (game) {
        case Canvas.UP:
            arg = 1;
            break;
        case Canvas.DOWN:
            arg = 2;
            break;
        case Canvas.LEFT:
            arg = 4;
            break;
        case Canvas.RIGHT:
            arg = 8;
            break;
        case Canvas.FIRE:
            arg = 16;
            break;
        }

        // 左右软键
        if (arg == -999) {
            // Checked only when getGameAction matched none of the five actions, so a key that is
            // also FIRE keeps bit 16.
            if (code == 21 || code == -21 ||
                code == -6) {
                arg = 32;
            } else if (code == 22 || code == -22
                       || code == -7) {
                arg = 64;
            }
        }

        if (arg == -999) {
            arg = RenderHelper.keyToFlag(code);
        }

        return arg;
    }

    public final synchronized void addKeyMask(int mask) {
        // Adds press bits from code, just as a key or pointer press would.
        pressedMask |= mask;
    }

    public final void exitApp() {
        try {
            // Exceptions are swallowed, so a failed exit leaves nothing more happening here.
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Nothing happens when the canvas is shown again; resuming waits for a key or a tap.
     */
    public final void showNotify() {
    }

    /**
     * 实现HideNotify
     */
    public final void hideNotify() {
        // A second hide while already paused must not overwrite savedKeys or needsResume.
        if (paused) {
            return;
        }

        // No pause happens while OptionState.selectedKind is anything other than -1.
        if (OptionState.selectedKind != -1) {
            return;
        }

        // The keys held at hide time are saved and then cleared, so none stay held while the game
        // is away; resume restores them.
        savedKeys = heldKeys;
        resetKeys();

        this.paused = true;
        // needsResume records whether music was on, so resume calls play again with
        // SoundPlayer.currentTrack only in that case.
        needsResume = false;
        if (GameScreen.musicEnabled) {
            needsResume = true;
            GameScreen.musicPlayer.play(
                (byte) -1, 0);
        }
    }

    /**
     * 提供一个public方法来停止游戏线程
     */
    public final void stopLoop() {
        // The loop finishes its current frame, then exits and calls exitApp.
        running = false;
    }
}
