/**
 * Runs one enemy. The constructor builds its stats from the type table and scales them by level
 * and difficulty. update() advances it one step through a small state machine: state 0 wanders
 * near the home point and watches for the player, state 1 closes in and then strikes or casts a
 * skill, and state 3 is a short pause after retreat(). takeDamage() turns incoming damage into hp
 * loss and awards experience on death. rollWeaponEffect() may give the monster a status effect
 * that update() then applies, and dropLoot() spawns reward boxes. A dead monster waits in update()
 * and then returns at full hp to its aligned home position.
 */
public final class Monster extends MovingActor
{

    /**
     * Row of ConfigLoader.propertyEntries this monster was built from; dropLoot also matches it
     * against the first value of each quest-drop entry.
     */
    public int typeIndex;
    public MonsterType monsterType;
    public AiEntry template;
    /**
     * Top-level mode read by update(): 0 wanders, 1 engages the player, 3 waits out the cooldown
     * after retreat(); takeDamage sets it back to 0 on death.
     */
    private int state;
    /**
     * Sub-step inside state 1: -1 moves into position, 0 makes a melee swing, 1 casts the prepared
     * skill; monsters without magicAttack always use 0.
     */
    private int chaseState;
    /**
     * Ticks to hold still. It is 4 at spawn and after a random pause, 25 after a cast, and it
     * counts down in states 1 and 3.
     */
    private int cooldown;
    public int level;
    /**
     * Wandering facing, in the same codes as anim % 4 (0 decreases y, 1 increases y, 2 decreases
     * x, 3 increases x); respawn also checks this direction for a free step.
     */
    private int direction;
    boolean critical;
    int extraDamage;
    /**
     * Updates left before a dead monster may respawn; counts down from 750 and is set back to 750
     * on respawn.
     */
    private int respawnTimer;
    int lastAction;
    int knockbackMode;
    /**
     * Step length for this tick, copied from the type on every live update, so the halving by
     * status effect 3 applies one tick at a time.
     */
    private int speed;
    /**
     * Skill and projectile are prepared when a cast is chosen and are spawned later in chaseState
     * 1.
     */
    private SceneInfo skill;
    private ScreenObject projectile;
    /**
     * Set once the approach in chaseState -1 reaches its target spot; the choice between melee and
     * casting waits for it.
     */
    private boolean inPosition;
    private int skillIndex;
    /**
     * Grows by 20 when a cast is chosen and by 10 per prepared cast, which lowers the next cast
     * chance iq - comboCount; choosing melee resets it.
     */
    private int comboCount;

    public Monster(GameScreen game, int typeIndex, int spriteId, int gridX, int gridY, int level)
    {
        super(game, kindOf(typeIndex), spriteId, gridX, gridY, 0, -1);
        state = 0;
        chaseState = -1;
        cooldown = 4;
        direction = 0;
        critical = false;
        extraDamage = 0;
        respawnTimer = 750;
        lastAction = -1;
        skill = null;
        projectile = null;
        inPosition = false;
        skillIndex = -1;
        comboCount = 0;
        this.typeIndex = typeIndex;
        this.level = level;
        // Both tables load lazily on first use; kindOf has already loaded the property table for
        // the super call.
        if(ConfigLoader.aiEntries == null)
            ConfigLoader.loadAiEntries();
        if(ConfigLoader.propertyEntries == null)
            ConfigLoader.loadPropertyEntries();
        monsterType = ConfigLoader.propertyEntries[this.typeIndex];
        maxHp = monsterType.hp;
        maxMana = monsterType.mp;
        strength = monsterType.powA;
        agility = monsterType.powD;
        intellect = monsterType.tecA;
        spirit = monsterType.tecD;
        // Each level compounds the base values with truncating integer math, so base hp 100 at
        // level 2 becomes 107 and then 114. Per level, hp and mana grow 7%, strength and intellect
        // 6%, and agility and spirit 5%.
        for(int i = 0; i < this.level; i++)
        {
            maxHp = maxHp * 107 / 100;
            maxMana = maxMana * 107 / 100;
            strength = strength * 106 / 100;
            agility = agility * 105 / 100;
            intellect = intellect * 106 / 100;
            spirit = spirit * 105 / 100;
        }

        // Each difficulty step adds a fifth of the already scaled value: maxHp 114 at difficulty 2
        // gains 22 * 2 = 44, giving 158. Difficulty 0 adds nothing, and difficulty 1 is skipped
        // and keeps the scaled values.
        if(GameCanvas.difficulty != 1)
        {
            maxHp += maxHp / 5 * GameCanvas.difficulty;
            maxMana += maxMana / 5 * GameCanvas.difficulty;
            strength += strength / 5 * GameCanvas.difficulty;
            agility += agility / 5 * GameCanvas.difficulty;
            intellect += intellect / 5 * GameCanvas.difficulty;
            spirit += spirit / 5 * GameCanvas.difficulty;
        }
        hp = maxHp;
        mana = maxMana;
        // AI template chosen by the type's aiIndex; its behavior, sight, iq, range and flags steer
        // update(), and a flying template starts with paused set.
        template = ConfigLoader.aiEntries[this.monsterType.aiIndex];
        paused = template.fly;
    }

    // the super call needs the kind before the constructor's own check can load the table
    private static byte kindOf(int typeIndex)
    {
        if(ConfigLoader.propertyEntries == null)
            ConfigLoader.loadPropertyEntries();
        return ConfigLoader.propertyEntries[typeIndex].animation;
    }

    /**
     * Rolls a status effect for the monster from the player's statBonuses rows, where column 0 is
     * a percent chance, column 1 the power and column 2 the duration. One of four orderings is
     * picked at random and the effects are tried in that order, so the first to pass its roll
     * wins; ordering 1, for example, tries 0 through 5 in turn.
     */
    public final void rollWeaponEffect()
    {
        // Each row lists the six effect indices 0 to 5 exactly once, and unassigned slots stay 0,
        // so row0 reads 5, 4, 3, 0, 1, 2.
        int table[][] = new int[4][]; {
            int row0[] = new int[6];
            row0[0] = 5;
            row0[1] = 4;
            row0[2] = 3;
            row0[4] = 1;
            row0[5] = 2;
            table[0] = row0;
            int row1[] = new int[6];
            row1[1] = 1;
            row1[2] = 2;
            row1[3] = 3;
            row1[4] = 4;
            row1[5] = 5;
            table[1] = row1;
            int row2[] = new int[6];
            row2[0] = 3;
            row2[1] = 2;
            row2[3] = 1;
            row2[4] = 5;
            row2[5] = 4;
            table[2] = row2;
            int row3[] = new int[6];
            row3[0] = 2;
            row3[1] = 1;
            row3[2] = 4;
            row3[3] = 5;
            row3[4] = 3;
            table[3] = row3;
        }
        int r = RenderHelper.randomInt(4);
        int priority[] = table[r];
        // The old effect is set aside and restored when no roll succeeds, so a failed roll never
        // clears an ongoing effect.
        int prev = statusEffect;
        statusEffect = -1;
        for(int i = 0; i < 6; i++)
        {
            int chance = RenderHelper.randomInt(100);
            if(chance < game.player.statBonuses[priority[i]][0])
            {
                statusEffect = priority[i];
                statusPower = game.player.statBonuses[priority[i]][1];
                statusTimer = game.player.statBonuses[priority[i]][2];
                break;
            }
        }

        // Effects 4 and 5 pay out at once: statusPower is added to the player's hp or mana, capped
        // at the maximum, and the monster still records the effect.
        if(statusEffect == 4)
        {
            game.player.hp += statusPower;
            if(game.player.hp > game.player.maxHp)
                game.player.hp = game.player.maxHp;
        } else
        if(statusEffect == 5)
        {
            game.player.mana += statusPower;
            if(game.player.mana > game.player.maxMana)
                game.player.mana = game.player.maxMana;
        }
        if(statusEffect == -1)
            statusEffect = prev;
    }

    /**
     * Spawns at most one regular item, at most one quest item and, unless behavior is 99, one
     * money box. Each box sits on the 16-pixel tile holding the monster, so posX 37 gives 32.
     */
    public final void dropLoot()
    {
        for(int i = 0; i < monsterType.itemDrops.length; i++)
        {
            // Entries are [value, itemId, percent]; the percent doubles while doubleRewardActive.
            int chance = OptionState.doubleRewardActive ? monsterType.itemDrops[i][2] << 1 : monsterType.itemDrops[i][2];
            int r = RenderHelper.randomInt(10);
            // A drop needs both chance > randomInt(100) and r of 6, 7 or 8, so a listed 50 percent
            // drops about 15 percent of the time; the first entry that drops ends the loop.
            if(chance <= RenderHelper.randomInt(100) || r <= 5 || r >= 9)
                continue;
            Box box2;
            (box2 = new Box(0, posX / 16 << 4, posY / 16 << 4)).value = monsterType.itemDrops[i][0];
            box2.itemId = monsterType.itemDrops[i][1];
            game.addBox(box2);
            break;
        }

        int labelCount = game.questDrops.size();
        for(int i = 0; i < labelCount; i++)
        {
            int label[];
            // Quest entries are int arrays [typeIndex, value, itemId, percent]; only entries for
            // this type roll, and the first success stops the search.
            if((label = (int[])game.questDrops.elementAt(i))[0] == typeIndex)
            {
                int chance = OptionState.doubleRewardActive ? label[3] << 1 : label[3];
                if(chance > RenderHelper.randomInt(100))
                {
                    Box box;
                    (box = new Box(0, posX / 16 << 4, posY / 16 << 4)).value = label[1];
                    box.itemId = label[2];
                    game.addBox(box);
                    break;
                }
            }
        }

        if(template.behavior != 99)
        {
            Box box;
            (box = new Box(1, posX / 16 << 4, posY / 16 << 4)).value = level * 3 + RenderHelper.randomInt(level << 2);
            if(OptionState.doubleRewardChecked)
                box.value <<= 1;
            if(game.player.statBonuses[6][1] > 0)
                box.value = box.value * (100 + game.player.statBonuses[6][1]) / 100;
            game.addBox(box);
        }
    }

    /**
     * Applies a hit and returns the damage dealt, or 0 when the monster is already dead or defence
     * absorbs everything. Death sets hp to 0, clears the player's target and grants experience.
     */
    public final int takeDamage(int damage, boolean isMagic)
    {
        if(hp == 0)
            return 0;
        int levelPenalty = 0;
        int spiritPenalty = 0;
        // The loop adds one per level the monster stands above the player, so a level 8 monster
        // against a level 5 player adds 3 to both defence terms; equal or lower levels add
        // nothing.
        if(level - game.player.level > 0)
        {
            for(int i = 0; i < level - game.player.level; i++)
            {
                levelPenalty++;
                spiritPenalty++;
            }

        }
        int d = 0;
        // When isMagic is true the hit is scaled by objectManager.meleeBonus and loses half of
        // agility plus the penalty; when false it uses rangedBonus and spirit. Example: damage 40,
        // bonus 10, agility 12 and penalty 2 give 44 - 7 = 37.
        if(isMagic)
        {
            d = damage * (100 + game.objectManager.meleeBonus) / 100;
            d -= (agility + levelPenalty) / 2;
        } else
        {
            d = damage * (100 + game.objectManager.rangedBonus) / 100;
            d -= (spirit + spiritPenalty) / 2;
        }
        int r = RenderHelper.randomInt(100);
        // critBonus acts as a percent; a crit adds a third, so 37 becomes 49, and leaves critical
        // set to true.
        if(r < game.player.critBonus)
        {
            d += d / 3;
            critical = true;
        } else
        {
            critical = false;
        }
        // The result is spread by the player's level: at level 4 it subtracts 10 and then adds
        // randomInt(20).
        d -= (game.player.level * 5) / 2;
        d += RenderHelper.randomInt(game.player.level * 5);
        if(d <= 0)
            return 0;
        hp -= d;
        // A hit that lands marks this monster as the player's target.
        game.player.target = this;
        if(hp <= 0)
        {
            // Only behaviors below 10 play the action 4 death animation, facing the same way as
            // the player, and set finished.
            if(template.behavior < 10)
            {
                Hero hero;
                setAnim((hero = game.player).anim % 4, 4, 1);
                finished = true;
            }
            hp = 0;
            state = 0;
            game.player.target = null;

            Hero hero2 = game.player;
            Monster mon = this;
            int expDiff = level - mon.game.player.level;
            // Base experience is 5 + 2 * (level - 1), which is 9 at level 3.
            int expGain = 5 + (mon.level - 1 << 1);
            // A monster more than five levels below the player gives nothing. One to four levels
            // below, or an equal level, scales by (5 + diff) / 5, so level 3 against level 5 gives
            // 9 * 3 / 5 = 5. Above the player, the integer factor 1 + diff / 10 doubles the reward
            // only once the gap reaches 10.
            if(expDiff < -5)
                expGain = 0;
            else
                if(expDiff > -5 && expDiff <= 0)
                    expGain = expGain * (5 + expDiff) / 5;
                else
                    if(expDiff > 0)
                    {
                        if(expDiff > 10)
                            expDiff = 10;
                        expGain *= 1 + expDiff / 10;
                    }
            // Players at level 10 or below get double, doubleRewardUnlocked doubles again, and
            // statBonuses[7][1] adds that many percent.
            if(mon.game.player.level <= 10)
                expGain <<= 1;
            if(OptionState.doubleRewardUnlocked)
                expGain <<= 1;
            if(mon.game.player.statBonuses[7][1] != 0)
                expGain = expGain * (100 + mon.game.player.statBonuses[7][1]) / 100;
            hero2.addExperience(expGain);
        }
        return d;
    }

    /**
     * Advances the monster one step in this order: global skill effect, action 4 animation,
     * respawn, status effects, then the behaviour of the current state.
     */
    public final void update()
    {
        // While Hero.skillTimer is above 60, every monster loses hp. Kinds 1 and 16 are halved
        // only while the player's checked flag is clear, and the flag is then set, so only the
        // first such monster updated is halved. Kind 17 is halved on each update, and every other
        // kind drops to 0 hp.
        if(Hero.skillTimer > 60)
        {
            if(monsterType.animation == 1 || monsterType.animation == 16)
            {
                if(!game.player.checked)
                    hp /= 2;
                game.player.checked = true;
            } else
                if(monsterType.animation == 17)
                    hp /= 2;
                else
                    hp = 0;
        }
        // While action 4 plays (set on death in takeDamage), knockbackMode 1 pushes the monster 4
        // pixels along its facing per tick unless stepBlocker reports a block; negative behaviors
        // are never pushed.
        if(isAction(4))
        {
            if(knockbackMode == 1)
            {
                Monster mon;
                int face = (mon = this).anim % 4;
                int steps = 4;
                int dir = face;
                Monster mon2 = mon;
                if(mon2.template.behavior >= 0)
                {
                    for(int i = 0; i <= 0; i++)
                    {
                        if(mon2.game.stepBlocker(mon2, dir) != 0)
                            break;
                        switch(dir)
                        {
                        case 0: // '\0'
                            mon2.posY -= steps;
                            break;

                        case 1: // '\001'
                            mon2.posY += steps;
                            break;

                        case 2: // '\002'
                            mon2.posX -= steps;
                            break;

                        case 3: // '\003'
                            mon2.posX += steps;
                            break;
                        }
                    }

                }
            }
            // The animation keeps advancing and update stops here until hp is 0 and
            // isAtLastFrame(1) holds, so the death animation finishes before the respawn wait
            // starts.
            advanceFrame();
            if(hp != 0 || !isAtLastFrame(1))
                return;
        }
        // A dead monster counts respawnTimer down for 750 updates. After that it respawns only on
        // a canvas tick divisible by 4 with a free step in direction, which restores full hp and
        // moves it back to alignedX, alignedY.
        if(hp <= 0)
        {
            if(respawnTimer > 0)
            {
                respawnTimer--;
                return;
            }
            if(respawnTimer == 0 && GameScreen.canvas.tick % 4 == 0 && game.stepBlocker(this, direction) == 0)
            {
                hp = maxHp;
                respawnTimer = 750;
                lastAction = 0;
                finished = false;
                active = true;
                posX = alignedX;
                posY = alignedY;
            }
            return;
        }
        // Behavior 99 only animates, with no movement or attack.
        if(template.behavior == 99)
        {
            advanceFrame();
            return;
        }
        speed = monsterType.speed;
        // Effects 0 and 1 deal statusPower / 2 + randomInt(statusPower) whenever statusTimer is a
        // multiple of 25, and skip any hit that would bring hp to zero or below. Effect 2 holds
        // the idle action 0 and skips the rest of the update. Effect 3 halves this tick's speed.
        if(statusEffect != -1)
            switch(statusEffect)
            {
            case 0: // '\0'
            case 1: // '\001'
                if(statusTimer % 25 == 0)
                {
                    int dmg = statusPower / 2 + RenderHelper.randomInt(statusPower);
                    if(hp > dmg)
                    {
                        hp -= dmg;
                        recordDamage(dmg);
                    }
                }
                break;

            case 2: // '\002'
                if(!isAction(0))
                {
                    setAnim(anim % 4, 0, -1);
                }
                return;

            case 3: // '\003'
                speed /= 2;
                break;
            }
        // A monster farther from the player than screenHeight pixels does nothing else this tick.
        if(!inRange(GameScreen.canvas.screenHeight))
            return;
        if(state == 0)
        {
            // Stationary and flying templates stand still. Others, on every fifth frame, pick a
            // new random direction when randomInt(100) - iq <= 30, so higher iq turns more often.
            if(template.stationary || template.fly)
            {
                stopLooping();
            } else
            {
                if(GameScreen.frameCounter % 5 == 0 && RenderHelper.randomInt(100) - template.iq <= 30)
                {
                    direction = RenderHelper.randomInt(4);
                    setAnim(direction, 1, -1);
                }
                // Movement stops once the monster is more than sight / 2 from its aligned home on
                // the side it is heading to; sight 64, for example, halts a walk in direction 1
                // past alignedY + 32. It also stops when advance fails.
                if((posY > alignedY + template.sight / 2 && direction == 1) || (posY < alignedY - template.sight / 2 && direction == 0) || (posX > alignedX + template.sight / 2 && direction == 3) || (posX < alignedX - template.sight / 2 && direction == 2))
                    stopLooping();
                if(!advance(speed, true))
                    stopLooping();
            }
            // Seeing the live player within sight switches to state 1, but only for templates with
            // selfAttack.
            if(inRange(template.sight) && template.selfAttack && game.player.hp > 0)
                state = 1;
            advanceFrame();
            return;
        }
        if(state == 1)
        {
            // Magic users re-plan once in position. Within attackRange, and for behaviors other
            // than 11 and 5, they melee unless randomInt(100) < iq - comboCount picks a cast
            // instead. Out of range, or with those behaviors, they cast as a final shot, and half
            // of those go back to moving into position.
            if(!template.magicAttack)
                chaseState = 0;
            else
            {
                int finalShot = 0;
                if(!inRange(template.attackRange) && chaseState == 0)
                    chaseState = -1;
                if(chaseState == -1 && inPosition)
                {
                    if(inRange(template.attackRange) && template.behavior != 11 && template.behavior != 5)
                    {
                        finished = false;
                        chaseState = 0;
                        int chance = RenderHelper.randomInt(100);
                        if(chance < template.iq - comboCount)
                        {
                            chaseState = 1;
                            finalShot = 0;
                            comboCount += 20;
                        }
                        if(chaseState == 0)
                            comboCount = 0;
                    } else
                    {
                        chaseState = 1;
                        finalShot = 1;
                    }
                    if(chaseState == 1)
                        if(finalShot != 0 && RenderHelper.randomInt(2) == 0)
                        {
                            chaseState = -1;
                            inPosition = false;
                        } else
                        {
                            comboCount += 10;
                            // While hp is above half and there are several entries, the last entry
                            // of magic is left out. With three entries and hp 60 of 100, 120 > 100
                            // leaves two choices, so skillIndex is randomInt(50) % 2.
                            int maxSkills = monsterType.magic.length;
                            if(hp << 1 > maxHp && maxSkills > 1)
                                maxSkills--;
                            skillIndex = RenderHelper.randomInt(50) % maxSkills;
                            int skillData[] = monsterType.magic[skillIndex];
                            // The chosen entry is [skill id, level]; the projectile is built now
                            // and spawned later in chaseState 1.
                            skill = SkillManager.getSkill(skillData[0]);
                            (projectile = new ScreenObject(game, skill.aniId, skill.id, -1)).level = skillData[1];
                            ObjectManager.applyLevel(projectile);
                        }
                }
            }
            // A monster at a frame end sometimes pauses four ticks, when randomInt(100) - iq > 60;
            // while the cooldown runs it stops looping and takes no engage step.
            if(cooldown <= 0 && RenderHelper.randomInt(100) - template.iq > 60 && isAtLastFrame(0))
                cooldown = 4;
            if(cooldown > 0)
            {
                cooldown--;
                stopLooping();
            } else
            {
                switch(chaseState)
                {
                case -1: 
                    // During the approach, flying or magic monsters aim at a spot 40 pixels above
                    // the player and stop within 20; behavior 14 stops at attackRange from the
                    // player, and all others close to within 8.
                    if(template.fly || template.magicAttack)
                    {
                        if(template.behavior == 14)
                        {
                            if(tryMove(template.attackRange, 0, 0))
                                inPosition = true;
                            break;
                        }
                        if(tryMove(20, 0, -40))
                            inPosition = true;
                        break;
                    }
                    if(tryMove(8, 0, 0))
                        inPosition = true;
                    break;

                case 0: // '\0'
                    // Within twice attackRange at a frame end, melee swings action 2 toward the
                    // player. A dead player sends mobile monsters back to wandering. Once a swing
                    // ends without that condition holding, chaseState returns to -1.
                    if(tryMove(template.attackRange << 1, 0, 0) && isAtLastFrame(0))
                    {
                        if(game.player.hp <= 0 && !template.stationary)
                            state = 0;
                        else
                            setAnim(directionTo(game.player.posX, game.player.posY, true), 2, 1);
                    } else
                    if(isAtLastFrame(1) && isAction(2))
                        chaseState = -1;
                    break;

                case 1: // '\001'
                    // A cast starts only once: skill 0 uses action 3, the others action 4, and the
                    // prepared projectile spawns at once. casting stays true until the animation
                    // ends, and the monster then goes back to approach with a 25-tick cooldown.
                    if(isAtLastFrame(0) && !isAction(3) && !isAction(4) && !casting)
                    {
                        if(skillIndex == 0)
                            setAnim(directionTo(game.player.posX, game.player.posY, true), 3, 1);
                        else
                            setAnim(directionTo(game.player.posX, game.player.posY, true), 4, 1);
                        game.objectManager.spawnObjects(projectile, this);
                        casting = true;
                    } else
                    if(isAtLastFrame(1) && (isAction(3) || isAction(4)))
                    {
                        chaseState = -1;
                        cooldown = 25;
                        casting = false;
                    } else
                    if(!isAction(3) && !isAction(4) && template.behavior != 13)
                    {
                        if(casting)
                        {
                            setAnim(directionTo(game.player.posX, game.player.posY, true), 4, 1);
                            cooldown = 25;
                            casting = false;
                        }
                        if(cooldown == 0)
                            state = 1;
                    }
                    break;
                }
            }
            advanceFrame();
            return;
        }
        // State 3 waits out the remaining cooldown and then returns to state 1 with the cooldown
        // restarted; the decrement right after the switch leaves it at 3.
        if(state == 3)
        {
            if(cooldown == 0)
            {
                state = 1;
                cooldown = 4;
            }
            cooldown--;
        }
    }

    /**
     * Returns true when the player's position, shifted by offsetY, lies within range. Otherwise a
     * mobile monster turns, steps toward that point and returns false. At a frame end it faces the
     * directionTo(..., true) choice; when that step is blocked and it cannot fly, it takes the
     * directionTo(..., false) choice instead. Once within 4 pixels on one axis it switches back to
     * the first choice if that step is open.
     */
    private boolean tryMove(int range, int offsetX, int offsetY)
    {
        boolean inRange = RenderHelper.isInsideCircle(posX, posY, game.player.posX, game.player.posY + offsetY, range);
        if(inRange)
            return true;
        if(!template.stationary)
        {
            if(isAtLastFrame(0))
            {
                setAnim(directionTo(game.player.posX, game.player.posY + offsetY, true), 1, -1);
                if(game.stepBlocker(this, anim % 4) != 0 && !template.fly)
                    setAnim(directionTo(game.player.posX, game.player.posY + offsetY, false), 1, -1);
            }
            if(Math.abs(posX - game.player.posX) <= 4 || Math.abs(posY - game.player.posY - offsetY) <= 4)
                if(anim % 4 == directionTo(game.player.posX, game.player.posY + offsetY, false) && game.stepBlocker(this, directionTo(game.player.posX, game.player.posY + offsetY, true)) == 0)
                    setAnim(directionTo(game.player.posX, game.player.posY + offsetY, true), 1, -1);
            // Flying monsters move without stepBlocker checks.
            advance(speed, !template.fly);
            return false;
        } else
        {
            return false;
        }
    }

    /**
     * True when the player lies inside the circle of the given radius around this monster.
     */
    private boolean inRange(int range)
    {
        boolean result = false;
        if(RenderHelper.isInsideCircle(posX, posY, game.player.posX, game.player.posY, range))
            result = true;
        return result;
    }

    /**
     * Negative behaviors ignore the call. Others take one 4-pixel step in dir when stepBlocker
     * allows, stop looping and wait in state 3 until the cooldown runs out.
     */
    public final void retreat(int dir, int maxStepsOrRadius)
    {
        if(template.behavior < 0)
            return;
        for(int i = 0; i <= 0; i++)
        {
            if(game.stepBlocker(this, dir) != 0)
                break;
            switch(dir)
            {
            case 0: // '\0'
                posY -= 4;
                break;

            case 1: // '\001'
                posY += 4;
                break;

            case 2: // '\002'
                posX -= 4;
                break;

            case 3: // '\003'
                posX += 4;
                break;
            }
        }

        stopLooping();
        state = 3;
    }
}
