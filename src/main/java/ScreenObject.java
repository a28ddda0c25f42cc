/*
 * Holds one skill effect's state on top of Sprite: spawn point, reach, timers, owner, level,
 * level-scaled cost and damage, and per-target hits. ObjectManager fills and steps these fields.
 */
import java.util.Vector;

// ================================================
// 技能对象:主角学会的技能,以及施放时生成的技能效果
public final class ScreenObject
        extends Sprite {

    public int spawnX;
    public int spawnY;
    public int area;
    public int hitCount;
    public int lifeTimer;
    public int cooldown;
    public int delayTimer;
    public MovingActor owner;

    public int cost;
    public int hurt;

    public Vector hitList;

    public int direction; // 飞行方向，仅 kind 9 使用
    public int level;

    public boolean startsAtOnce;


    /**
     * lifeTimer -1 means no time limit, delayTimer -1 is not released by updateObjects unless set,
     * and level 1 gives base stats.
     */
    public ScreenObject(GameScreen host, byte actorType, int skillId, int side) {
        super(host, actorType, skillId, 0, 0, 0, 0, (byte) 4, 2, side);
        this.spawnX = 0;
        this.spawnY = 0;
        this.hitList = null;
        this.hitCount = 0;
        this.lifeTimer = -1;
        this.delayTimer = -1;
        this.startsAtOnce = true;
        this.level = 1;
        this.alive = false;
    }
}
