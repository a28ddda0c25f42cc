public final class MonsterType
{

    public byte kind;
    public String name;
    public boolean active = true;
    public int hp;
    public int maxHp;
    public int defense;
    public int speed;
    public int exp;
    public int gold;
    public int range;
    public int attack;
    public int cost;
    public int pathTable[][];
    public int spawnTable[][];
    public int drops[];

    public MonsterType()
    {
    }
}
