/**
 * Holds the shared state and movement for map characters: combat stats, status effect values, a
 * home point and step helpers. anim packs the facing in anim % 4 and the action in anim / 4, with
 * action 1 used for walking. advance() moves one step along the facing while walking. findPath()
 * plans a tile route once and then, over repeated calls, walks it node by node through advance().
 */
public class MovingActor extends Sprite
{

    public boolean moving;
    public boolean attacking;
    public boolean dead;
    public int alignedX;
    public int alignedY;
    public int homeX;
    public int homeY;
    public int spawnDelay;
    private int path[][];
    private int pathIndex;
    public int targetId;
    public int moveSpeed;
    public int statusEffect;
    public int statusTimer;
    public int statusPower;
    Animation ai;
    public int shield;
    int tick;
    public int hp;
    public int mana;
    public int exp;
    public int expNeeded;
    public int maxHp;
    public int maxMana;
    public boolean casting;
    public int accuracy;
    public int strength;
    public int agility;
    public int intellect;
    public int spirit;
    int recentDamage[];
    int idleCount;
    int stuckCount;

    public MovingActor(GameScreen game, byte type, int id, int posX, int posY, int variant, 
            int side)
    {
        // The sprite position is snapped down to a multiple of 4, so 37 becomes 36, and alignedX,
        // alignedY keep the same snapped point as home.
        super(game, type, id, posX / 4 << 2, posY / 4 << 2, 0, 0, (byte)4, variant, side);
        moving = false;
        attacking = false;
        dead = false;
        targetId = -1;
        moveSpeed = 1;
        statusEffect = -1;
        statusTimer = 1;
        statusPower = 0;
        tick = 0;
        hp = 1;
        mana = 1;
        exp = 1;
        expNeeded = 1;
        maxHp = 1;
        maxMana = 1;
        casting = false;
        accuracy = 100;
        // Last three recorded damage values, newest first; -1 marks an empty slot.
        recentDamage = (new int[] {
            -1, -1, -1
        });
        idleCount = 0;
        stuckCount = 0;
        alignedX = posX - posX % 4;
        alignedY = posY - posY % 4;
    }

    /**
     * Shifts older entries back one place, dropping the oldest, then stores the new value in slot
     * 0.
     */
    public final void recordDamage(int damage)
    {
        for(int i = 2; i > 0; i--)
            recentDamage[i] = recentDamage[i - 1];

        recentDamage[0] = damage;
    }

    public final boolean findPath(int targetX, int targetY, boolean flag)
    {
        // The first call plans from the tile next to the actor on the side toward the target.
        // Heading right, x 40 starts at tile 2 but x 41 at tile 3; heading left, 40 gives tile 1
        // and 41 gives tile 2. A null plan returns true at once.
        if(path == null)
        {
            PathFinder finder = new PathFinder(game, this);
            if((path = finder.findPath(targetX > posX ? posX % 16 <= 8 ? posX / 16 : posX / 16 + 1 : posX % 16 <= 8 ? posX / 16 - 1 : posX / 16, targetY > posY ? posY % 16 <= 8 ? posY / 16 : posY / 16 + 1 : posY % 16 <= 8 ? posY / 16 - 1 : posY / 16, targetX / 16, targetY / 16)) == null)
                return true;
            // Nodes are [tileX, tileY] and are walked from the last to the first.
            pathIndex = path.length - 1;
        } else
        if(pathIndex >= 0)
        {
            // Reaching a node's pixel corner (tile * 16) moves on to the next node. Otherwise the
            // actor turns along x first, then y, and steps at most baseSpeed, clamped so it lands
            // exactly on the node: 2 pixels left with baseSpeed 4 moves 2.
            if(posX == path[pathIndex][0] << 4 && posY == path[pathIndex][1] << 4)
            {
                pathIndex--;
            } else
            {
                int moveDir = -1;
                int centerX = path[pathIndex][0] << 4;
                int centerY = path[pathIndex][1] << 4;
                if(centerX - posX > 0)
                    moveDir = 3;
                else
                if(centerX - posX < 0)
                    moveDir = 2;
                if(moveDir == -1)
                    moveDir = centerY - posY > 0 ? 1 : 0;
                setAnim(moveDir, 1, -1);
                int d = baseSpeed;
                switch(moveDir)
                {
                case 0: // '\0'
                    if(posY - (path[pathIndex][1] << 4) < d)
                        d = posY - (path[pathIndex][1] << 4);
                    break;

                case 1: // '\001'
                    if((path[pathIndex][1] << 4) - posY < d)
                        d = (path[pathIndex][1] << 4) - posY;
                    break;

                case 2: // '\002'
                    if(posX - (path[pathIndex][0] << 4) < d)
                        d = posX - (path[pathIndex][0] << 4);
                    break;

                case 3: // '\003'
                    if((path[pathIndex][0] << 4) - posX < d)
                        d = (path[pathIndex][0] << 4) - posX;
                    break;
                }
                advance(d, false);
            }
        } else
        if(pathIndex == -1)
        {
            // After the last node the actor stops, the plan is dropped and true reports arrival;
            // every other call returns false.
            stopLooping();
            path = null;
            return true;
        }
        return false;
    }

    final boolean advance(int dist, boolean flag)
    {
        // Only the walking action moves. With flag set, a non-zero stepBlocker result cancels the
        // step, and the return value tells whether the position changed.
        if(anim / 4 != 1)
            return false;
        Animation.getFrameRect(game.animLoader.getAnim(type, variant), anim, frame);
        if(flag && game.stepBlocker(this, anim % 4) != 0)
            return false;
        int dir = anim % 4;
        switch(dir)
        {
        case 0: // '\0'
            posY -= dist;
            break;

        case 1: // '\001'
            posY += dist;
            break;

        case 2: // '\002'
            posX -= dist;
            break;

        case 3: // '\003'
            posX += dist;
            break;
        }
        return true;
    }
}
