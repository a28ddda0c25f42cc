/**
 * Plain data for one monster kind: base stats, AI index, skills and drop tables, read by Monster
 * to build each instance.
 */
public final class MonsterType
{

    public byte animation;
    public String name;
    public boolean relive = true;
    public int hp;
    public int mp;
    public int powA;
    public int powD;
    public int tecA;
    public int tecD;
    public int speed;
    public int aiIndex;
    public int shadow;
    public int magic[][];
    public int itemDrops[][];
    public int aiData[];

    public MonsterType()
    {
    }
}
