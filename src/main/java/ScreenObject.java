import java.util.Vector;

// ================================================
// 屏幕对象
public final class ScreenObject
        extends Sprite {

    public int spawnX;
    public int spawnY;
    public int spriteDepth;
    public int hitCount;
    public int lifeTimer;
    public int frameIndex;
    public int delayTimer;
    public MovingActor owner;

    public int spriteWidth;
    public int spriteHeight;

    public Vector hitList;

    public int direction; // 飞行方向，仅 kind 9 使用
    public int level;

    public boolean active2;


    public ScreenObject(GameScreen host, byte actorType, int skillId, int side) {
        super(host, actorType, skillId, 0, 0, 0, 0, (byte) 4, 2, side);
        this.spawnX = 0;
        this.spawnY = 0;
        this.hitList = null;
        this.hitCount = 0;
        this.lifeTimer = -1;
        this.delayTimer = -1;
        this.active2 = true;
        this.level = 1;
        this.alive = false;
    }
}
