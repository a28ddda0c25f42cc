/*
 * Models the player character: raw attributes, derived combat values, experience and levels, a
 * stat-point allocation that can be undone, skill casting, incoming damage, and an inventory of
 * stacked items plus equipment with set bonuses. recalcStats is the central rebuild: it derives
 * maxHp, maxMana, strength, agility, intellect, spirit and evasion from the raw attributes,
 * per-level growth, equipment enchantments and the object manager's percentage modifiers. reset,
 * initStats, levelUp, addBonus, clearBonus and unequipItem end in that rebuild, while equipItem
 * and toggleStance adjust the derived values in place. Stat points work in two phases: addBonus
 * spends them provisionally, then commitBonus keeps the result or clearBonus undoes it. The buff,
 * extra and timer fields are static, so all Hero instances share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends MovingActor, whose inherited hp, mana, exp, expNeeded, maxHp, maxMana, strength,
 * agility, intellect, spirit, shield, anim and game fields hold the live values that the methods
 * here update.
 */
public final class Hero extends MovingActor {
  public int level;
  /**
   * Raw attributes. initStats seeds them from the base value plus the static extra, and addBonus
   * and levelUp raise them. recalcStats then turns them into the derived values.
   */
  public int strength2;
  public int agility2;
  public int intellect2;
  public int vitality;
  public int evasion;
  /**
   * Committed pool of stat points. statPoints is the working pool, and addBonus keeps it between 0
   * and this value.
   */
  public int savedStatPoints;
  public int statPoints;
  /**
   * Points added by addBonus since the last commit. A nonzero value marks an allocation that is
   * not yet committed, which drawBonus and drawStat show.
   */
  private int bonusStrength;
  private int bonusAgility;
  private int bonusIntellect;
  private int bonusVitality;
  /**
   * Added to the level to give the stat and skill point pools when initStats runs with
   * game.resetPoints set.
   */
  public int baseStatPoints = 0;
  public int baseSkillPoints = 0;
  public int baseStrength;
  public int baseAgility;
  public int baseIntellect;
  public int baseVitality;
  public int baseEvasion;
  /**
   * Chooses skill slot set 0, 4, 8, 12 when false or 1, 5, 9, 13 when true. toggleStance also uses
   * it to pick which of equipment[0] and equipment[1] it adds and which it subtracts.
   */
  public boolean stanceFlag = false;
  public static int questDone = 0;
  public int strengthPerLevel;
  public int hpPerLevel;
  public int agilityPerLevel;
  public int intellectPerLevel;
  public int manaPerLevel;
  public int spiritPerLevel;
  /**
   * While positive, takeDamage ignores a hit and lowers this by 5 for each hit it ignores.
   */
  static int invulnerableTime = 0;
  public boolean checked = false;
  /**
   * Slot entries. Item types 0, 2, 5 and 6 take one element per item, and every other type is kept
   * in stacks of at most 50.
   */
  public Vector items = new Vector(10, 5);
  /**
   * Indexed by groupIndex, with any group above 5 sharing index 5. Only indices 0 to 4 take part
   * in set detection.
   */
  public Slot[] equipment = new Slot[6];
  boolean loaded = false;
  public int skillPoints;
  public Monster target;
  public boolean leveledUp = false;
  /**
   * Row (identTable type − 7) sums the three identification values of equipped items. recalcStats
   * recreates it with 9 rows on every call.
   */
  public int[][] statBonuses = new int[8][3];
  /**
   * Applied set-bonus row, taken by reference from ItemManager.setBonuses: [0] set id, [1] piece
   * count, [2..8] amounts for maxHp, maxMana, strength, agility, intellect, spirit and evasion. An
   * all-zero row means no bonus is applied.
   */
  private int[] setBonus = new int[9];
  /**
   * Skill indices into skills, where -1 means empty. recalcStats and toggleStance refill them from
   * stanceFlag.
   */
  int[] skillSlots = { -1, -1, -1, -1 };
  /**
   * Two quick slots, each a (groupIndex, entryIndex) pair, with -1 meaning empty.
   */
  int[][] quickSlots = { { -1, -1 }, { -1, -1 } };
  int[] taskStates = new int[MenuData.count];
  int trackedTask = -1;
  boolean lastCritical = false;
  /**
   * Learned skill objects by skill index. A null entry means the skill is not learned, and
   * useSkill refuses it.
   */
  public ScreenObject[] skills = new ScreenObject[SkillManager.skillCount];
  static boolean skillPending = false;
  static int skillTimer = 0;
  static int skillDelay = 1;
  /**
   * The three most recent experience gains, newest at index 0.
   */
  int[] history = { -1, -1, -1 };
  int comboCounter = 0;
  /**
   * Buffs are added directly in recalcStats. Extras grow by one per level and seed the raw
   * attributes in initStats, so level gains survive a re-init.
   */
  static int strengthBuff = 0;
  static int intellectBuff = 0;
  static int agilityBuff = 0;
  static int spiritBuff = 0;
  static int strengthExtra = 0;
  static int agilityExtra = 0;
  static int intellectExtra = 0;
  static int vitalityExtra = 0;
  int hpBonus = 0;
  int manaBonus = 0;
  int intellectEquip = 0;
  int spiritEquip = 0;
  int strengthEquip = 0;
  int agilityEquip = 0;
  int dodgeBonus = 0;
  int strengthSet = 0;
  int intellectSet = 0;
  int attackBonus = 0;
  int attackSpeedBonus = 0;
  int hpRegenBonus = 0;
  int manaRegenBonus = 0;
  int critBonus = 0;
  int expBonus = 0;
  int effectFrame = 0;
  int effectState = 0;
  Animation effectAnim = null;
  int[] titles = new int[0];
  int currentTitle = 0;

  public Hero(GameScreen game, byte type, int x, int y, int direction)
  {
    super(game, (byte) 0, 0, 0, 0, 1, 1);
  }

  /**
   * Order matters here. Equipment is cleared before the rebuild so that no item stats remain, and
   * hp and mana are refilled only after recalcStats has set the new maxima.
   */
  public final void reset()
  {
    this.items.removeAllElements();
    this.target = null;
    for (int i = 0; i < 6; i++)
    {
      this.equipment[i] = null;
      // skillSlots has four entries and quickSlots has two, so the shared six-step loop guards
      // each index.
      if (i < 4)
        this.skillSlots[i] = -1;
      if (i < 2)
      {
        this.quickSlots[i][0] = -1;
        this.quickSlots[i][1] = -1;
      }
    }
    strengthBuff = intellectBuff = agilityBuff = spiritBuff = strengthExtra = agilityExtra = intellectExtra = vitalityExtra = 0;
    initStats();
    recalcStats();
    this.expNeeded = calcExpNeeded(this.level);
    this.hp = this.maxHp;
    this.mana = this.maxMana;
    this.exp = 0;
  }

  /**
   * Levels up only when exp strictly exceeds expNeeded, and at most one level per call. levelUp
   * zeroes exp, so any surplus is dropped. For example, with expNeeded 90 and exp 85, adding 10
   * gives 95, one level, and exp 0.
   */
  public final void addExperience(int amount)
  {
    this.exp += amount;
    pushHistory(amount);
    if (this.exp > this.expNeeded)
    {
      this.effectFrame = 0;
      // Starts the level-up effect from frame 0 with state -99.
      this.effectState = -99;
      this.effectAnim = new Animation("/up.ani");
      int currentLevel = this.level;
      int maxLevel = OptionState.levelLimit;
      // At or above the level limit with option 13 locked, exp is held at the threshold, the
      // effect is dropped and option 13 is selected. No level is gained.
      if (currentLevel >= maxLevel && !OptionState.isUnlocked(13))
      {
        // 等级上限:开通后才能继续升级
        this.exp = this.expNeeded;
        this.effectAnim = null;
        OptionState.selectOption(13);
        return;
      }
      levelUp();
    }
  }

  public final void updateStats()
  {
    recalcStats();
    this.expNeeded = calcExpNeeded(this.level);
  }

  /**
   * paramInt is a key code. 256, 1024, 16384 and 65536 map to skill slots 0, 1, 2 and 3 and set
   * skillTimer to 60, 50, 30 and 80. Any other code leaves no skill chosen and shows the 'prepare
   * a skill' message. Nothing happens while the player's anim is 8 or higher, or while a cast is
   * in progress.
   */
  public final void useSkill(int paramInt)
  {
    if ((this.game.player.anim >= 8) || (casting))
      return;
    int l = -1;
    switch (paramInt)
    {
    case 256:
      if (this.skillSlots[0] != -1)
        l = this.skillSlots[0];
      skillTimer = 60;
      break;
    case 1024:
      if (this.skillSlots[1] != -1)
        l = this.skillSlots[1];
      skillTimer = 50;
      break;
    case 65536:
      if (this.skillSlots[3] != -1)
        l = this.skillSlots[3];
      skillTimer = 80;
      break;
    case 16384:
      if (this.skillSlots[2] != -1)
        l = this.skillSlots[2];
      skillTimer = 30;
    }
    if (l == -1)
    {
      this.game.addMessage("请准备好技能");
      skillTimer = 0;
      return;
    }
    ScreenObject localObject;
    if ((localObject = this.skills[l]) == null)
    {
      this.game.addMessage("尚未学习此技能");
      skillTimer = 0;
      return;
    }
    if (localObject.cooldown != 0)
    {
      this.game.addMessage("技能还未准备好");
      skillTimer = 0;
      return;
    }
    SceneInfo localSceneInfo;
    // A skill of type -1 is passive and cannot be cast.
    if ((localSceneInfo = SkillManager.getSkill(this.skills[l].id)).type == -1)
    {
      this.game.addMessage("被动技能无法发动");
      skillTimer = 0;
      return;
    }
    // Raised once the earlier checks pass, before the cost is paid, so it is also set when the
    // cost check below fails.
    skillPending = true;
    boolean i = false;
    // costType 0 charges hp and any other value charges mana. The pool must be strictly larger
    // than the cost, so 50 hp cannot pay a cost of 50.
    if (localSceneInfo.costType == 0)
      if (this.game.player.hp > this.skills[l].cost)
      {
        this.game.player.hp -= this.skills[l].cost;
        i = true;
      }
      else
      {
        this.game.addMessage("血量不足");
        skillTimer = 0;
      }
    else if (this.game.player.mana > this.skills[l].cost)
    {
      this.game.player.mana -= this.skills[l].cost;
      i = true;
    }
    else
    {
      this.game.addMessage("魔力不足");
      skillTimer = 0;
    }
    if (!i)
      return;
    localObject.cooldown = SkillManager.getSkill(l).delay;
    skillDelay = SkillManager.getSkill(l).delay;
    casting = true;
    // Plays action 9 in the current facing (anim % 4), then queues a follow-up by skill type: 0 or
    // 4 gives 5, 1 or 7 gives 7, 2 or 6 gives 6, and 3 or 5 gives 8.
    setAnim(this.anim % 4, 9, 1);
    if ((localSceneInfo.type == 0) || (localSceneInfo.type == 4))
      queueAnim(this.anim % 4, 5, 1);
    else if ((localSceneInfo.type == 1) || (localSceneInfo.type == 7))
      queueAnim(this.anim % 4, 7, 1);
    else if ((localSceneInfo.type == 2) || (localSceneInfo.type == 6))
      queueAnim(this.anim % 4, 6, 1);
    else if ((localSceneInfo.type == 3) || (localSceneInfo.type == 5))
      queueAnim(this.anim % 4, 8, 1);
    this.game.objectManager.spawnObjects(this.skills[l], this);
  }

  /**
   * anim packs action and facing as action * 4 + facing, so anim 38 is action 9 with facing 2.
   */
  public final boolean isAction(int action)
  {
    boolean i = false;
    if (this.anim / 4 == action)
      i = true;
    return i;
  }

  /**
   * Returns the hp actually lost. For example, 100 physical damage against agility 30 gives 70,
   * minus 10, plus randomInt(20). With evasion 20, a roll below 2 cancels the hit, and a roll
   * below 20 cuts a third off. A second roll below 6 also cancels it. Then a 30% chance adds a
   * third and sets lastCritical. The shield absorbs first, and only the remainder reaches hp.
   */
  public final int takeDamage(int paramInt, boolean paramBoolean)
  {
    if (invulnerableTime > 0)
    {
      invulnerableTime -= 5;
      return 0;
    }
    // A hero already at 0 hp takes no further damage.
    if (this.hp <= 0)
      return 0;
    // paramBoolean true reduces the damage by agility, and false reduces it by spirit.
    int l = paramBoolean ? paramInt - this.agility : paramInt - this.spirit;
    l -= paramInt / 10;
    l += RenderHelper.randomInt(paramInt / 5);
    if ((paramInt = RenderHelper.randomInt(100)) < this.evasion / 10)
      l = 0;
    else if (paramInt < this.evasion)
      l -= l / 3;
    if (RenderHelper.randomInt(100) < this.evasion / 3)
      l = 0;
    if (l <= 0)
      return 0;
    if (RenderHelper.randomInt(100) < 30)
    {
      l += l / 3;
      this.lastCritical = true;
    }
    else
    {
      this.lastCritical = false;
    }
    if (l < 0)
      l = 0;
    // A shield that covers the whole hit absorbs it, and the hit then counts as zero damage.
    if (this.shield >= l)
    {
      this.shield -= l;
      return 0;
    }
    if (this.shield < l)
    {
      l -= this.shield;
      this.shield = 0;
    }
    this.hp -= l;
    if (this.hp < 0)
      this.hp = 0;
    return l;
  }

  /**
   * Clears the inherited finished flag and refills hp and mana to the current maxima.
   */
  public final void revive()
  {
    this.finished = false;
    this.hp = this.maxHp;
    this.mana = this.maxMana;
  }

  /**
   * paramInt1 picks strength, agility, intellect or vitality (0 to 3), and paramInt2 is the points
   * to move, negative to take them back. A pool that would drop below 0 or rise above
   * savedStatPoints is clamped and nothing else changes. Taking back more than was added this
   * session is undone: with bonusStrength 0, a -1 request returns the point and leaves strength2
   * as it was.
   */
  public final void addBonus(int paramInt1, int paramInt2)
  {
    this.statPoints -= paramInt2;
    if (this.statPoints < 0)
    {
      this.statPoints = 0;
      return;
    }
    if (this.statPoints > this.savedStatPoints)
    {
      this.statPoints = this.savedStatPoints;
      return;
    }
    switch (paramInt1)
    {
    case 0:
      this.bonusStrength += paramInt2;
      if (this.bonusStrength < 0)
      {
        this.bonusStrength -= paramInt2;
        this.statPoints += paramInt2;
        return;
      }
      this.strength2 += paramInt2;
      break;
    case 1:
      this.bonusAgility += paramInt2;
      if (this.bonusAgility < 0)
      {
        this.bonusAgility -= paramInt2;
        this.statPoints += paramInt2;
        return;
      }
      this.agility2 += paramInt2;
      break;
    case 2:
      this.bonusIntellect += paramInt2;
      if (this.bonusIntellect < 0)
      {
        this.bonusIntellect -= paramInt2;
        this.statPoints += paramInt2;
        return;
      }
      this.intellect2 += paramInt2;
      break;
    case 3:
      this.bonusVitality += paramInt2;
      if (this.bonusVitality < 0)
      {
        this.bonusVitality -= paramInt2;
        this.statPoints += paramInt2;
        return;
      }
      this.vitality += paramInt2;
      break;
    }
    recalcStats();
  }

  /**
   * Makes the current allocation permanent. After this, clearBonus can no longer undo it.
   */
  public final void commitBonus()
  {
    this.savedStatPoints = this.statPoints;
    this.bonusStrength = 0;
    this.bonusAgility = 0;
    this.bonusIntellect = 0;
    this.bonusVitality = 0;
  }

  /**
   * Undoes every uncommitted point: it restores the pool and subtracts each pending bonus from its
   * raw attribute.
   */
  public final void clearBonus()
  {
    this.statPoints = this.savedStatPoints;
    this.strength2 -= this.bonusStrength;
    this.bonusStrength = 0;
    this.agility2 -= this.bonusAgility;
    this.bonusAgility = 0;
    this.intellect2 -= this.bonusIntellect;
    this.bonusIntellect = 0;
    this.vitality -= this.bonusVitality;
    this.bonusVitality = 0;
    recalcStats();
  }

  public final boolean hasBonus()
  {
    if (this.bonusStrength != 0)
      return true;
    if (this.bonusAgility != 0)
      return true;
    if (this.bonusIntellect != 0)
      return true;
    if (this.bonusVitality != 0)
      return true;
    return false;
  }

  /**
   * Each id in slot.slots indexes an identTable row of [type, a, b, c]. Types below 7 are skipped,
   * and the rest add a, b and c to statBonuses[type − 7]. A first entry of -1 means the item has
   * no identifications.
   */
  private void applyItemStats(Slot slot)
  {
    if (slot.slots == null)
      return;
    if (slot.slots[0] == -1)
      return;
    for (int i = 0; i < slot.slots.length; i++)
    {
      if (ItemManager.identTable[slot.slots[i]][0] < 7)
        continue;
      this.statBonuses[ItemManager.identTable[slot.slots[i]][0] - 7][0] += ItemManager.identTable[slot.slots[i]][1];
      this.statBonuses[ItemManager.identTable[slot.slots[i]][0] - 7][1] += ItemManager.identTable[slot.slots[i]][2];
      this.statBonuses[ItemManager.identTable[slot.slots[i]][0] - 7][2] += ItemManager.identTable[slot.slots[i]][3];
    }
  }

  /**
   * baseSpeed is reset to 4 on every tick, so the halving for effect 3 does not compound. Effects
   * 0 and 1 hit every 25th tick for statusPower/2 + randomInt(statusPower), but only when hp
   * exceeds that amount, so they never kill. Effect 2 forces action 0 while keeping the facing.
   */
  public final void tickStatus() {
    this.baseSpeed = 4; // 行走速度,减速状态下减半
    switch (this.statusEffect)
    {
    case 0:
    case 1:
      if (this.statusTimer % 25 == 0)
      {
        int i = this.statusPower / 2 + RenderHelper.randomInt(this.statusPower);
        if (this.hp > i)
        {
          this.hp -= i;
          recordDamage(i);
        }
      }
      break;
    case 2:
      if (!isAction(0))
        setAnim(this.anim % 4, 0, -1);
      break;
    case 3:
      this.baseSpeed /= 2;
    }
  }

  /**
   * Sets the skill slots to -1, but the recalcStats call at the end refills them from stanceFlag.
   * Stat and skill pools are reset only when game.resetPoints is set, and otherwise they keep
   * their values.
   */
  public final void initStats()
  {
    this.skillSlots[0] = -1;
    this.skillSlots[1] = -1;
    this.skillSlots[2] = -1;
    this.skillSlots[3] = -1;
    this.strength2 = (this.baseStrength + strengthExtra);
    this.agility2 = (this.baseAgility + agilityExtra);
    this.intellect2 = (this.baseIntellect + intellectExtra);
    this.vitality = (this.baseVitality + vitalityExtra);
    this.evasion = this.baseEvasion;
    if (this.game.resetPoints)
    {
      this.savedStatPoints = (this.level + this.baseStatPoints);
      this.statPoints = this.savedStatPoints;
      this.skillPoints = (this.level + this.baseSkillPoints);
    }
    if (this.skills != null)
      for (int i = 0; i < this.skills.length; i++)
        this.skills[i] = null;
    recalcStats();
  }

  /**
   * Shifts the history down one place, dropping the oldest entry, then stores the new value at the
   * front.
   */
  public final void pushHistory(int paramInt)
  {
    for (int i = 2; i > 0; i--)
      this.history[i] = this.history[(i - 1)];
    this.history[0] = paramInt;
  }

  /**
   * Each level grants one stat point, one skill point, and +1 to every raw attribute. The matching
   * static extras also rise, so initStats reproduces the gain later. hp and mana are refilled
   * after the rebuild.
   */
  public final void levelUp()
  {
    this.level += 1;
    this.savedStatPoints += 1;
    this.statPoints = this.savedStatPoints;
    this.skillPoints += 1;
    this.expNeeded = calcExpNeeded(this.level);
    this.exp = 0;
    this.leveledUp = true;
    this.strengthExtra += 1;
    this.agilityExtra += 1;
    this.intellectExtra += 1;
    this.vitalityExtra += 1;
    this.strength2 += 1;
    this.agility2 += 1;
    this.intellect2 += 1;
    this.vitality += 1;
    recalcStats();
    this.hp = this.maxHp;
    this.mana = this.maxMana;
  }

  /**
   * The loop body depends only on level, so each pass gives the same value. Level 0 skips the loop
   * and returns accuracy. Below level 10, level / 10 is 0, so the result is 45 × (level + 1):
   * level 5 needs 270. Level 12 gives 14 × 10 × 1 + 585 = 725. The cap is 9999.
   */
  private int calcExpNeeded(int level) 
  {
    int exp = this.accuracy;
    for (int i = 0; i < level; i++)
    {
        exp = level * 6 / 5 * ((1 + (level << 2) / 5) * (level / 10)) + 15 * (level + 1) * 3;
    }
    if (exp > 9999)
      exp = 9999;
    return exp;
  }

  /**
   * Rebuilt from scratch on every call: maxHp from strength2, maxMana from agility2, strength from
   * strength2, agility and spirit from intellect2, intellect from agility2, and evasion from
   * vitality/5, each with per-level growth and flat bonuses. Equipment enchantments are added
   * next. The object manager's percentages come last and apply to the summed value, so strength 50
   * at 20% becomes 60.
   */
  public final void recalcStats()
  {
    this.maxHp = (this.strength2 * 10 + this.level * this.hpPerLevel + this.hpBonus);
    this.maxMana = (this.agility2 * 10 + this.level * this.manaPerLevel + this.manaBonus);
    this.strength = (this.strength2 + this.level * this.strengthPerLevel + this.strengthEquip + this.strengthSet + strengthBuff);
    this.agility = (this.intellect2 + this.level * this.agilityPerLevel + this.agilityEquip + agilityBuff);
    this.intellect = (this.agility2 + this.level * this.intellectPerLevel + this.intellectEquip + this.intellectSet + intellectBuff);
    this.spirit = (this.intellect2 + this.level * this.spiritPerLevel + this.spiritEquip + spiritBuff);
    this.evasion = (this.baseEvasion + this.vitality / 5 + this.dodgeBonus);
    this.statBonuses = null;
    this.statBonuses = new int[9][3];
    for (int i = 0; i < this.equipment.length; i++)
      if (this.equipment[i] != null)
      {
        applyItemStats(this.equipment[i]);
        this.maxHp += ItemManager.getEnchantedValue(this.equipment[i], 0);
        this.maxMana += ItemManager.getEnchantedValue(this.equipment[i], 1);
        this.strength += ItemManager.getEnchantedValue(this.equipment[i], 2);
        this.agility += ItemManager.getEnchantedValue(this.equipment[i], 3);
        this.intellect += ItemManager.getEnchantedValue(this.equipment[i], 4);
        this.spirit += ItemManager.getEnchantedValue(this.equipment[i], 5);
        this.evasion += ItemManager.getEnchantedValue(this.equipment[i], 6);
      }
    if (!this.stanceFlag)
    {
      this.skillSlots[0] = 0;
      this.skillSlots[1] = 4;
      this.skillSlots[2] = 8;
      this.skillSlots[3] = 12;
    }
    else
    {
      this.skillSlots[0] = 1;
      this.skillSlots[1] = 5;
      this.skillSlots[2] = 9;
      this.skillSlots[3] = 13;
    }
    // hp and mana are clamped only after all modifiers, so lowering a maximum never leaves current
    // values above it.
    this.maxHp += this.game.objectManager.hpPercent * this.maxHp / 100;
    this.maxMana += this.game.objectManager.manaPercent * this.maxMana / 100;
    this.strength += this.game.objectManager.strengthPercent * this.strength / 100;
    this.agility += this.game.objectManager.agilityPercent * this.agility / 100;
    this.intellect += this.game.objectManager.intellectPercent * this.intellect / 100;
    this.spirit += this.game.objectManager.spiritPercent * this.spirit / 100;
    this.evasion += this.game.objectManager.evasionPercent * this.evasion / 100;
    if (this.hp > this.maxHp)
      this.hp = this.maxHp;
    if (this.mana > this.maxMana)
      this.mana = this.maxMana;
  }

  /**
   * Draws "+n" for the uncommitted points on stat 0 to 3, and nothing when there are none.
   */
  public final void drawBonus(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3)
  {
    switch (paramInt1)
    {
    case 0:
      if (this.bonusStrength != 0)
        RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer("+").append(this.bonusStrength).toString(), 1, false);
      break;
    case 1:
      if (this.bonusAgility != 0)
        RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer("+").append(this.bonusAgility).toString(), 1, false);
      break;
    case 2:
      if (this.bonusIntellect != 0)
        RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer("+").append(this.bonusIntellect).toString(), 1, false);
      break;
    case 3:
      if (this.bonusVitality != 0)
        RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer("+").append(this.bonusVitality).toString(), 1, false);
      break;
    }
  }

  /**
   * Index 0 to 3 draws the raw attributes, using style 2 while uncommitted points are pending. 4
   * draws statPoints, 5 to 9 draw strength, agility, intellect, spirit and evasion, and 10 draws
   * skillPoints.
   */
  public final void drawStat(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    switch (paramInt1)
    {
    case 0:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.strength2)).toString(), this.bonusStrength == 0 ? 1 : 2, false);
      break;
    case 1:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.agility2)).toString(), this.bonusAgility == 0 ? 1 : 2, false);
      break;
    case 2:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.intellect2)).toString(), this.bonusIntellect == 0 ? 1 : 2, false);
      break;
    case 3:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.vitality)).toString(), this.bonusVitality == 0 ? 1 : 2, false);
      break;
    case 4:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.statPoints)).toString(), 1, false);
      break;
    case 10:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.skillPoints)).toString(), 1, false);
      break;
    case 6:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.agility)).toString(), 1, false);
      break;
    case 5:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.strength)).toString(), 1, false);
      break;
    case 7:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.intellect)).toString(), 1, false);
      break;
    case 8:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.spirit)).toString(), 1, false);
      break;
    case 9:
      RenderHelper.drawImageDigitString(paramGraphics, paramImage, paramInt2, paramInt3, new StringBuffer(String.valueOf(this.evasion)).toString(), 1, false);
    }
  }

  /**
   * Adds up counts across matching entries until the request is covered. Asking for 60 with stacks
   * of 50 and 20 succeeds on the second stack. Even a request of zero needs at least one matching
   * entry.
   */
  public final boolean hasItem(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = this.items.size();
    Slot localSlot = null;
    for (int j = 0; j < i; j++)
    {
      localSlot = (Slot)this.items.elementAt(j);
      if ((localSlot.groupIndex != paramInt1) || (localSlot.entryIndex != paramInt2))
        continue;
      paramInt3 -= localSlot.count;
      if (paramInt3 <= 0)
        return true;
    }
    return false;
  }

  /**
   * Takes one unit from the first matching entry. Types 0, 2, 5 and 6 lose the whole element, and
   * stacks lose one count and are dropped at zero.
   */
  public final boolean removeItem(Slot paramSlot)
  {
    int j = this.items.size();
    for (int i = 0; i < j; i++)
    {
      Slot localSlot;
      if (((localSlot = (Slot)this.items.elementAt(i)).groupIndex != paramSlot.groupIndex) || (localSlot.entryIndex != paramSlot.entryIndex))
          continue;
      if ((ItemManager.itemTypes[localSlot.groupIndex].type == 0) || (ItemManager.itemTypes[localSlot.groupIndex].type == 2) || (ItemManager.itemTypes[localSlot.groupIndex].type == 5) || (ItemManager.itemTypes[localSlot.groupIndex].type == 6))
        this.items.removeElementAt(i);
      else
      {
        localSlot.count -= 1;
        if (localSlot.count <= 0)
          this.items.removeElementAt(i);
      }
      return true;
    }
    return false;
  }

  /**
   * Removes paramInt3 units across matching entries, while -99 removes every match and always
   * returns true. Units already removed stay removed when the total falls short and false is
   * returned. For example, needing 3 from stacks of 2 and 5 empties the first stack and leaves 4
   * in the second.
   */
  public final boolean consumeItem(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = this.items.size();
    Slot slot = null;
    int j = 0;
    // a matching stack is processed again until it is removed or enough is consumed
    while (j < i)
    {
      Slot localSlot;
      if (((localSlot = (Slot)this.items.elementAt(j)).groupIndex != paramInt1) || (localSlot.entryIndex != paramInt2))
      {
        j++;
        continue;
      }
      if ((ItemManager.itemTypes[localSlot.groupIndex].type == 0) || (ItemManager.itemTypes[localSlot.groupIndex].type == 2) || (ItemManager.itemTypes[localSlot.groupIndex].type == 5) || (ItemManager.itemTypes[localSlot.groupIndex].type == 6))
      {
        this.items.removeElementAt(j);
        if (paramInt3 != -99)
          paramInt3--;
      }
      else
      {
        localSlot.count -= 1;
        if (paramInt3 != -99)
          paramInt3--;
        if (localSlot.count <= 0)
        {
          this.items.removeElementAt(j);
        }
      }
      i = this.items.size();
      if ((paramInt3 <= 0) && (paramInt3 != -99))
        return true;
    }
    if (paramInt3 == -99)
      return true;
    return false;
  }

  /**
   * Types 0 and 2 become count separate entries, the first being the given slot. Other types are
   * fed to addItemStack in chunks of at most 50 through the same slot object, so 120 goes in as
   * 50, 50 and 20.
   */
  public final void addItems(Slot slot, int count)
  {
    int i = count;
    if ((ItemManager.itemTypes[slot.groupIndex].type == 0) || (ItemManager.itemTypes[slot.groupIndex].type == 2))
      for (int j = 0; j < count; j++)
        addItemStack(j == 0 ? slot : ItemManager.createRef(slot.groupIndex, slot.entryIndex));
    else
      while (i > 0)
      {
        if (i > 50)
        {
          slot.count = 50;
          i -= 50;
        }
        else
        {
          slot.count = i;
          i -= slot.count;
        }
        addItemStack(slot);
      }
  }

  /**
   * Tops up the first matching stack that is not full, then puts any remainder into new stacks of
   * at most 50. For example, a stack of 45 plus 20 becomes 50, and a new stack of 15 is added.
   * slot.count is changed in the process.
   */
  public final void addItemStack(Slot slot) 
  {
    if ((ItemManager.itemTypes[slot.groupIndex].type == 0) || (ItemManager.itemTypes[slot.groupIndex].type == 2) || (ItemManager.itemTypes[slot.groupIndex].type == 5) || (ItemManager.itemTypes[slot.groupIndex].type == 6))
    {
      this.items.addElement(slot);
      return;
    }
    for (int i = 0; i < this.items.size(); i++)
    {
      Slot localSlot;
      if ((slot.groupIndex != (localSlot = (Slot)this.items.elementAt(i)).groupIndex) || (slot.entryIndex != localSlot.entryIndex) || (localSlot.count >= 50))
          continue;
      localSlot.count += slot.count;
      if (localSlot.count <= 50)
        return;
      slot.count = (localSlot.count - 50);
      localSlot.count = 50;
      break;
    }
    while (slot.count > 0)
    {
      Slot localSlot;
      (localSlot = ItemManager.createRef(slot.groupIndex, slot.entryIndex)).count = (slot.count > 50 ? 50 : slot.count);
      this.items.addElement(localSlot);
      // Subtracting 50 drives the count to zero or below, which ends the loop after the last
      // partial stack.
      slot.count -= 50;
    }
  }

  /**
   * Only allowed while the action is 0, 1, 11 or 12. Switching on adds the enchantments of
   * equipment[1] and subtracts those of equipment[0], and switching off does the reverse.
   */
  public final void toggleStance()
  {
    if ((!isAction(1)) && (!isAction(12)) && (!isAction(0)) && (!isAction(11)))
      return;
    this.stanceFlag = (!this.stanceFlag);
    stopLooping();
    if (!this.stanceFlag)
    {
      this.skillSlots[0] = 0;
      this.skillSlots[1] = 4;
      this.skillSlots[2] = 8;
      this.skillSlots[3] = 12;
    }
    else
    {
      this.skillSlots[0] = 1;
      this.skillSlots[1] = 5;
      this.skillSlots[2] = 9;
      this.skillSlots[3] = 13;
    }
    int i = this.stanceFlag ? 1 : 0;
    if (this.equipment[i] != null)
    {
      this.maxHp += ItemManager.getEnchantedValue(this.equipment[i], 0);
      this.maxMana += ItemManager.getEnchantedValue(this.equipment[i], 1);
      this.strength += ItemManager.getEnchantedValue(this.equipment[i], 2);
      this.agility += ItemManager.getEnchantedValue(this.equipment[i], 3);
      this.intellect += ItemManager.getEnchantedValue(this.equipment[i], 4);
      this.spirit += ItemManager.getEnchantedValue(this.equipment[i], 5);
      this.evasion += ItemManager.getEnchantedValue(this.equipment[i], 6);
    }
    int j = this.stanceFlag ? 0 : 1;
    if (this.equipment[j] != null)
    {
      this.maxHp -= ItemManager.getEnchantedValue(this.equipment[j], 0);
      this.maxMana -= ItemManager.getEnchantedValue(this.equipment[j], 1);
      this.strength -= ItemManager.getEnchantedValue(this.equipment[j], 2);
      this.agility -= ItemManager.getEnchantedValue(this.equipment[j], 3);
      this.intellect -= ItemManager.getEnchantedValue(this.equipment[j], 4);
      this.spirit -= ItemManager.getEnchantedValue(this.equipment[j], 5);
      this.evasion -= ItemManager.getEnchantedValue(this.equipment[j], 6);
    }
  }

  /**
   * While questDone is 0, an item whose name, from some position on and trimmed, equals "枪/" is
   * refused. The item's levelLimit must not exceed level. Any item already in the target slot has
   * its identification and enchantment stats taken off and goes back to the bag before the new one
   * is applied.
   */
  public final boolean equipItem(Slot slot)
  {
    Slot localSlot = null;
    if (questDone == 0)
    {
      String name = ItemManager.getItemInfo(slot).itemName;
      for (int j = 0; j < name.length(); j++)
      if (name.substring(j).trim().equals("枪/"))
      {
        this.game.addDialogLine("未完成任务装备不能使用");
        return false;
      }
    }
    if (ItemManager.getItemInfo(slot).levelLimit > this.level)
    {
      this.game.addDialogLine("未达到此装备等级");
      return false;
    }
    this.items.removeElement(slot);
    int i = slot.groupIndex > 5 ? 5 : slot.groupIndex;
    if (this.equipment[i] != null)
    {
      localSlot = this.equipment[i];
      if (localSlot.slots != null)
        if (localSlot.slots[0] != -1)
          for (int k = 0; k < localSlot.slots.length; k++)
          {
            if (ItemManager.identTable[localSlot.slots[k]][0] < 7)
              continue;
            this.statBonuses[ItemManager.identTable[localSlot.slots[k]][0] - 7][0] -= ItemManager.identTable[localSlot.slots[k]][1];
            this.statBonuses[ItemManager.identTable[localSlot.slots[k]][0] - 7][1] -= ItemManager.identTable[localSlot.slots[k]][2];
            this.statBonuses[ItemManager.identTable[localSlot.slots[k]][0] - 7][2] -= ItemManager.identTable[localSlot.slots[k]][3];
          }
      this.items.addElement(this.equipment[i]);
      this.maxHp -= ItemManager.getEnchantedValue(this.equipment[i], 0);
      this.maxMana -= ItemManager.getEnchantedValue(this.equipment[i], 1);
      this.strength -= ItemManager.getEnchantedValue(this.equipment[i], 2);
      this.agility -= ItemManager.getEnchantedValue(this.equipment[i], 3);
      this.intellect -= ItemManager.getEnchantedValue(this.equipment[i], 4);
      this.spirit -= ItemManager.getEnchantedValue(this.equipment[i], 5);
      this.evasion -= ItemManager.getEnchantedValue(this.equipment[i], 6);
      this.equipment[i] = null;
    }
    this.equipment[i] = slot;
    applyItemStats(this.equipment[i]);
    this.maxHp += ItemManager.getEnchantedValue(this.equipment[i], 0);
    this.maxMana += ItemManager.getEnchantedValue(this.equipment[i], 1);
    this.strength += ItemManager.getEnchantedValue(this.equipment[i], 2);
    this.agility += ItemManager.getEnchantedValue(this.equipment[i], 3);
    this.intellect += ItemManager.getEnchantedValue(this.equipment[i], 4);
    this.spirit += ItemManager.getEnchantedValue(this.equipment[i], 5);
    this.evasion += ItemManager.getEnchantedValue(this.equipment[i], 6);
    // Removes the amounts of the previously applied set row before detecting sets again.
    if (this.setBonus[1] != 0)
    {
      this.maxHp -= this.setBonus[2];
      this.maxMana -= this.setBonus[3];
      this.strength -= this.setBonus[4];
      this.agility -= this.setBonus[5];
      this.intellect -= this.setBonus[6];
      this.spirit -= this.setBonus[7];
      this.evasion -= this.setBonus[8];
    }
    this.setBonus = null;
    this.setBonus = new int[9];
    int id = 0;
    int count = 0;
    // count how many of the first five equipped pieces share each set index
    int[][] checks = new int[5][2];
    // Groups the equipped pieces in slots 0 to 4 by entryIndex, using at most five (id, count)
    // rows.
    for (int k = 0; k < 5; k++)
    {
      int p = 0;
      if (this.equipment[k] != null)
      {
        for (; p < 5; p++)
        {
          if (checks[p][0] != this.equipment[k].entryIndex)
            continue;
          checks[p][1] = (checks[p][1] + 1);
          break;
        }
        if (p == 5)
          for (int n = 0; n < 5; n++)
          {
            if (checks[n][1] != 0)
              continue;
            checks[n][0] = this.equipment[k].entryIndex;
            checks[n][1] = 1;
            break;
          }
      }
    }
    int j;
    // The first group with 3 or more pieces wins. Any count other than 5 is treated as 3, so 7, 7,
    // 7, 7, 2 looks up row (7, 3). If no setBonuses row matches, the zero array adds nothing.
    for (j = 0; j < checks.length; j++)
    {
      if (checks[j][1] < 3)
        continue;
      id = checks[j][0];
      count = checks[j][1];
      if (count != 5)
        count = 3;
      break;
    }
    if (j != 5)
    {
      for (int m = 0; m < ItemManager.setBonuses.length; m++)
      {
        if ((ItemManager.setBonuses[m][0] != id) || (ItemManager.setBonuses[m][1] != count))
          continue;
        this.setBonus = ItemManager.setBonuses[m];
        break;
      }
      this.maxHp += this.setBonus[2];
      this.maxMana += this.setBonus[3];
      this.strength += this.setBonus[4];
      this.agility += this.setBonus[5];
      this.intellect += this.setBonus[6];
      this.spirit += this.setBonus[7];
      this.evasion += this.setBonus[8];
    }
    return true;
  }

  /**
   * Returns the item to the bag and rebuilds every derived stat from the remaining equipment.
   */
  public final void unequipItem(Slot slot)
  {
    int i = slot.groupIndex > 5 ? 5 : slot.groupIndex;
    this.items.addElement(this.equipment[i]);
    this.equipment[i] = null;
    recalcStats();
  }

  /**
   * true uses the first quick slot and false the second. The item is looked up through a fresh
   * reference, and the slot is cleared once none are left. Keys are reset afterwards so that a
   * held key does not trigger the slot again.
   */
  public final void useQuickSlot(boolean paramBoolean)
  {
    int i;
    int j;
    if (paramBoolean)
    {
      i = this.quickSlots[0][0];
      j = this.quickSlots[0][1];
    }
    else
    {
      i = this.quickSlots[1][0];
      j = this.quickSlots[1][1];
    }
    if (i == -1)
      return;
    useItem(ItemManager.createRef(i, j), true);
    if (!hasItem(i, j, 1))
      if (paramBoolean)
      {
        this.quickSlots[0][0] = -1;
        this.quickSlots[0][1] = -1;
      }
      else
      {
        this.quickSlots[1][0] = -1;
        this.quickSlots[1][1] = -1;
      }
    GameScreen.canvas.resetKeys();
  }

  /**
   * Item indices 0 to 11 apply their stats, and others have no effect here but are still used up.
   * paramBoolean true removes a matching bag entry, so a fresh reference works. false decrements
   * the passed slot itself and drops it at zero.
   */
  public final void useItem(Slot paramSlot, boolean paramBoolean)
  {
    ItemInfo localItemInfo;
    switch ((localItemInfo = ItemManager.getItemInfo(paramSlot)).itemIndex)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
      ItemManager.applyStats(localItemInfo, this);
    }
    if (paramBoolean)
    {
      removeItem(paramSlot);
      return;
    }
    paramSlot.count -= 1;
    if (paramSlot.count == 0)
      this.items.removeElement(paramSlot);
  }

  /**
   * Rebuilds the bag ordered by groupIndex, then entryIndex, keeping the existing order for equal
   * keys, and stops once every entry has been moved.
   */
  public final void sortItems()
  {
    Object localObject = new Vector(10);
    int j = this.items.size();
    for (int k = 0; k < ItemManager.itemTypes.length; k++)
    {
      for (int i = 0; i < ItemManager.itemTypes[k].items.length; i++)
        for (int m = 0; m < j; m++)
        {
          Slot localSlot;
          if (((localSlot = (Slot)this.items.elementAt(m)).groupIndex != k) || (localSlot.entryIndex != i))
              continue;
          ((Vector)localObject).addElement(localSlot);
          this.items.removeElementAt(m);
          m--;
          j--;
        }
      if (j == 0)
        break;
    }
    this.items = null;
    this.items = ((Vector)localObject);
  }

  /**
   * Returns a new Vector holding the bag's own Slot objects whose item type equals paramInt.
   */
  public final Vector filterItems(int paramInt)
  {
    Vector localVector = new Vector(5, 5);
    int j = this.items.size();
    for (int i = 0; i < j; i++)
    {
      Slot localSlot;
      if (ItemManager.itemTypes[(localSlot = (Slot)this.items.elementAt(i)).groupIndex].type == paramInt)
        localVector.addElement(localSlot);
    }
    return localVector;
  }

  /**
   * Advances the basic attack chain in the current facing: idle or action 1 starts action 2,
   * action 2 queues 3, and action 3 queues 4.
   */
  public final void autoSkill()
  {
    if (this.stanceFlag)
    {
      if ((isAction(1)) || (isAction(0)))
        setAnim(this.anim % 4, 2, 1);
      else if (isAction(2))
        queueAnim(this.anim % 4, 3, 1);
      else if (isAction(3))
        queueAnim(this.anim % 4, 4, 1);
    }
    else if ((isAction(1)) || (isAction(0)))
      setAnim(this.anim % 4, 2, 1);
    else if (isAction(2))
      queueAnim(this.anim % 4, 3, 1);
    else if (isAction(3))
      queueAnim(this.anim % 4, 4, 1);
  }
}
