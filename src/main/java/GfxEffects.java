/*
 * Draws two effects onto an LCDUI Graphics: text with a one-pixel outline, and a pulsing
 * triangular pointer whose brightness and width cycle over eight calls through one static frame
 * counter.
 */
import javax.microedition.lcdui.Graphics;

// ------------------------------------------------
// 图形效果工具类：提供文字描边和闪烁特效
public final class GfxEffects {

    /**
     * Shared by every drawFlashLines call, so several pointers drawn in one frame advance the
     * cycle once each; only its low three bits are read, so wrap-around does no harm.
     */
    private static int frameCounter = 0;

    // 绘制带描边文字
    public static void drawOutlinedText(Graphics graphics,
                                        String content,
                                        int x, int y,
                                        int align,
                                        int fillColor,
                                        int outlineColor) {
        // The four offset copies go down first so the fill pass at the original position covers
        // their centre; graphics is left with fillColor set.
        graphics.setColor(outlineColor);
        graphics.drawString(content, x - 1, y, align);
        graphics.drawString(content, x + 1, y, align);
        graphics.drawString(content, x,     y - 1, align);
        graphics.drawString(content, x,     y + 1, align);

        graphics.setColor(fillColor);
        graphics.drawString(content, x, y, align);
    }

    // 闪烁的三角指示标记，mode 决定朝向
    public static void drawFlashLines(Graphics graphics, int x, int y, int mode) {
        frameCounter++;
        // Resets the clip to the whole screen and leaves it that way for any drawing that follows.
        graphics.setClip(0, 0, GameScreen.canvas.screenWidth, GameScreen.canvas.screenHeight);

        // frameCounter & 7 runs 0..7, so d = |4 - it| runs 4,3,2,1,0,1,2,3 and brightness runs
        // from 191 up to 255 and back.
        int brightness = 255 - (Math.abs(4 - (frameCounter & 7)) << 4);
        graphics.setColor(brightness, brightness, brightness);

        switch (mode) {
            case 0: // 朝上
                // len runs from d to 8 - d: one line when d is 4 and nine when d is 0, so the fan
                // widens as it brightens.
                for (int len = Math.abs(4 - (frameCounter & 7));
                     len < 9 - Math.abs(4 - (frameCounter & 7));
                     len++) {
                    graphics.drawLine(x + 4, y, x + len, y + 10);
                }
                break;

            case 1: // 朝下
                for (int len = Math.abs(4 - (frameCounter & 7));
                     len < 9 - Math.abs(4 - (frameCounter & 7));
                     len++) {
                    graphics.drawLine(x + len, y, x + 4, y + 10);
                }
                break;

            case 3: // 朝左
                for (int len = Math.abs(4 - (frameCounter & 7));
                     len < 9 - Math.abs(4 - (frameCounter & 7));
                     len++) {
                    graphics.drawLine(x, y + 4, x + 10, y + len);
                }
                break;

            case 4: // 朝右
                for (int len = Math.abs(4 - (frameCounter & 7));
                     len < 9 - Math.abs(4 - (frameCounter & 7));
                     len++) {
                    graphics.drawLine(x, y + len, x + 10, y + 4);
                }
                break;

            default:
                // 不绘制
                break;
        }
    }
}
