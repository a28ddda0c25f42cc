/*
 * Lifecycle each screen implements: reset its state, load resources, update each frame, paint, and
 * handle pointer input.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void resetState();
    void loadResources();
    void update();
    void paint(Graphics g);
    void onPointer(int x, int y);
}
