/*
 * Runs one tick of map-object logic against the player: pickups, pushable boxes, switches, doors
 * and periodic hazards, chosen by each Unit's kind. updateSprites computes the player's frame
 * rectangle and hit rectangle once, collects every kind 2 box, then visits each unit in game.units
 * in order. game.movedObjects holds [stage, id, x, y] records kept across ticks, and a box listed
 * for the current stage no longer moves. Doors and hazards read other units' enabled flags, so a
 * unit's place in the list decides whether a change made by another unit is seen this tick or the
 * next.
 */
import java.util.Vector;

public final class SpriteUpdater {
    private GameScreen game;
    int[][] hits = null;

    public SpriteUpdater(GameScreen game) {
        this.game = game;
    }

    /**
     * Linear search of game.movedObjects for a record whose first two values are the given stage
     * and id.
     */
    private boolean containsPair(int x, int y) {
        int size = game.movedObjects.size();
        for (int i = 0; i < size; i++) {
            int[] pair = (int[]) game.movedObjects.elementAt(i);
            if (pair[0] == x && pair[1] == y) return true;
        }
        return false;
    }

    public final void updateSprites() {

        // Both rectangles come back relative to the sprite and are moved to map coordinates; the
        // hit rectangle is null when its frame has no such area.
        Rect playerRect = Animation.getFrameRect(game.animLoader.getAnim(game.player.type, game.player.variant), game.player.anim, game.player.frame);
        playerRect.x += game.player.posX;
        playerRect.y += game.player.posY;

        Rect playerHitbox = Animation.getOffsetRect(game.animLoader.getAnim(game.player.type, game.player.variant), game.player.anim, game.player.frame);
        if (playerHitbox != null) {
            playerHitbox.x += game.player.posX;
            playerHitbox.y += game.player.posY;
        }

        // Gather pushable objects (kind == 2)
        int size = game.units.size();
        Vector traps = new Vector(3, 3);
        for (int i = 0; i < size; i++) {
            Unit unit;
            if ((unit = (Unit) game.units.elementAt(i)).kind == 2) {
                traps.addElement(unit);
            }
        }

        size = game.units.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) game.units.elementAt(i);

            Rect unitRect = Animation.getFrameRect(game.animLoader.getAnim(unit.type, unit.variant), unit.anim, unit.frame);
            if (unitRect != null) {
                unitRect.x += unit.posX;
                unitRect.y += unit.posY;
            }

            switch (unit.kind) {
                case 0:
                    // Kind 0 units are disabled on every tick, so any door or hazard listing their
                    // id counts them as done.
                    unit.enabled = false;
                    break;

                case 1: // pickup
                    if (unit.enabled && RenderHelper.collides(playerHitbox, unitRect)) {
                        // Mode 0 plays animation 1, freezes on its last frame and stops blocking;
                        // other modes remove the unit outright.
                        if (unit.pickupMode == 0) {
                            unit.setAnim(1, 0, -1);
                            unit.finished = true;
                            unit.enabled = false;
                            unit.solid = false;
                        } else {
                            // Shrinking size and stepping i back keeps the loop on the unit that
                            // moved into this slot.
                            game.units.removeElementAt(i);
                            size--;
                            i--;
                        }
                    }
                    break;

                case 2: // pushable box
                    // The player's frame rectangle is shifted one step in its facing direction; if
                    // that overlaps the box and canMove clears the box's destination, the box
                    // moves by the same step. Example: facing 3 with baseSpeed 4 tests the player
                    // 4 pixels to the right, then moves the box right by 4.
                    if (!containsPair(GameScreen.stage, unit.id)) {
                        int dx = 0, dy = 0;
                        switch (game.player.anim % 4) {
                            case 0: dy = 0 - game.player.baseSpeed; break;
                            case 1: dy = 0 + game.player.baseSpeed; break;
                            case 2: dx = 0 - game.player.baseSpeed; break;
                            case 3: dx = 0 + game.player.baseSpeed; break;
                        }
                        if (RenderHelper.rectsOverlap(playerRect.x + dx, playerRect.y + dy, playerRect.width, playerRect.height, unitRect.x, unitRect.y, unitRect.width, unitRect.height)
                                && canMove(unitRect, game.player.anim % 4, game.player.baseSpeed)) {
                            switch (game.player.anim % 4) {
                                case 0: unit.posY -= game.player.baseSpeed; break;
                                case 1: unit.posY += game.player.baseSpeed; break;
                                case 2: unit.posX -= game.player.baseSpeed; break;
                                case 3: unit.posX += game.player.baseSpeed; break;
                            }
                        }
                    }
                    break;

                case 3: // switch pressed by a pushable object
                    // Only an enabled switch is tested, and it is disabled once a box overlaps it,
                    // so a pressed switch stays pressed even if the box leaves. The first
                    // overlapping box is disabled and recorded once in movedObjects with its
                    // position.
                    if (unit.enabled) {
                        boolean hitTrap = false;
                        int trapCount = traps.size();
                        for (int t = 0; t < trapCount; t++) {
                            Unit trap = (Unit) traps.elementAt(t);
                            Rect trapRect = Animation.getFrameRect(game.animLoader.getAnim(trap.type, trap.variant), trap.anim, trap.frame);
                            trapRect.x += trap.posX;
                            trapRect.y += trap.posY;
                            if (RenderHelper.collides(trapRect, unitRect)) {
                                hitTrap = true;
                                trap.enabled = false;
                                if (!containsPair(GameScreen.stage, trap.id)) {
                                    int[] hit = { GameScreen.stage, trap.id, trap.posX, trap.posY };
                                    game.movedObjects.addElement(hit);
                                }
                                break;
                            }
                        }
                        unit.enabled = hitTrap ? false : true;
                    }
                    break;

                case 4: // opens once all linked objects are disabled
                case 6: // same, playing the opening animation once
                {
                    // A door that has opened only keeps animating.
                    if (!unit.enabled) {
                        unit.advanceFrame();
                    } else {
                        // Counts units that are disabled and whose id is in conditionIds, each
                        // unit once. All matched opens the door, and an empty list opens it at
                        // once. A repeated id in the list needs that many disabled units with that
                        // id, and two units sharing an id both count.
                        int activated = 0;
                        int count = game.units.size();
                        for (int i2 = 0; i2 < count; i2++) {
                            Unit other = (Unit) game.units.elementAt(i2);
                            Sprite s = other;
                            if (!other.enabled) {
                                for (int p = 0; p < unit.conditionIds.length; p++) {
                                    if (unit.conditionIds[p] == s.id) { activated++; break; }
                                }
                            }
                        }
                        // Kind 6 passes loop count -1 and kind 4 passes 1 when switching to
                        // animation 1.
                        if (unit.kind == 6) {
                            if (activated == unit.conditionIds.length) {
                                if (unit.enabled) {
                                    unit.setAnim(1, 0, -1);
                                    unit.solid = false;
                                }
                                unit.enabled = false;
                            }
                        } else {
                            if (activated == unit.conditionIds.length) {
                                if (unit.enabled) {
                                    unit.setAnim(1, 0, 1);
                                    unit.solid = false;
                                }
                                unit.enabled = false;
                            }
                        }
                    }
                    break;
                }

                case 5: // periodic hazard, stops once all linked objects are disabled
                    // The hazard animates on every tick, active or not.
                    unit.advanceFrame();
                    if (unit.enabled) {
                        int activated = 0;
                        int count = game.units.size();
                        for (int i2 = 0; i2 < count; i2++) {
                            Unit other = (Unit) game.units.elementAt(i2);
                            Sprite s = other;
                            if (!other.enabled) {
                                for (int p = 0; p < unit.conditionIds.length; p++) {
                                    if (unit.conditionIds[p] == s.id) { activated++; break; }
                                }
                            }
                        }
                        // Once every linked unit is disabled, the hazard rests on animation 0; it
                        // stays enabled, so this check repeats every tick.
                        if (activated == unit.conditionIds.length) {
                            unit.setAnim(0, 0, -1);
                        } else {
                            // Animation 0 switches to 1 on ticks where frameCounter is a multiple
                            // of period; animation 1 returns to 0 on the last timer tick of its
                            // second-to-last frame, through isAtLastFrame(1).
                            if (unit.anim == 0 && GameScreen.frameCounter % unit.period == 0) {
                                unit.setAnim(1, 0, 1);
                            } else if (unit.anim == 1 && unit.isAtLastFrame(1)) {
                                unit.setAnim(0, 0, -1);
                            }
                            // Damage is checked once per frame step of animation 1, on the tick
                            // before its timer runs out. Each check also lowers the shared
                            // invulnerability counter while it is 0 or more: with a counter of 2,
                            // the first check leaves 1 and does no damage, and the second reaches
                            // 0 and hits.
                            if (unit.anim == 1 && unit.frameTimer == 1) {
                                if (Hero.invulnerableTime >= 0) {
                                    Hero.invulnerableTime--;
                                }
                                if (RenderHelper.collides(playerRect, unitRect)) {
                                    // A dead player ends the whole update, so units after this one
                                    // are skipped for the tick.
                                    if (game.player.hp <= 0) return;
                                    if (Hero.invulnerableTime <= 0) {
                                        int dmg = unit.damage;
                                        // The hit plays action 10 once and keeps the player's
                                        // facing.
                                        game.player.setAnim(game.player.anim % 4, 10, 1);
                                        game.player.hp -= dmg;
                                        game.player.recordDamage(dmg);
                                    }
                                    if (game.player.hp <= 0) {
                                        game.player.dead = true;
                                        game.player.finished = true;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Tests whether a rectangle moved dist pixels in direction dir (0 up, 1 down, 2 left, 3 right)
     * stays on the map and off blocking tiles. Every covered tile [column, row] from
     * GameScreen.tileRange is checked on every layer but the last: an empty tile on layer 0
     * blocks, and so does any tile whose collision value is not 0.
     */
    private boolean canMove(Rect bounds, int dir, int dist) {
        int x = bounds.x, y = bounds.y;
        switch (dir) {
            case 0: y = bounds.y - dist; break;
            case 1: y = bounds.y + dist; break;
            case 2: x = bounds.x - dist; break;
            case 3: x = bounds.x + dist; break;
        }
        int[][] tiles = GameScreen.tileRange(x, y, bounds.width, bounds.height);
        for (int t = 0; t < tiles.length; t++) {
            if (tiles[t][0] < 0 || tiles[t][0] >= this.game.tileMap.cols ||
                tiles[t][1] < 0 || tiles[t][1] >= this.game.tileMap.rows) {
                return false;
            }
            for (int l = 0; l < this.game.tileMap.layers.length - 1; l++) {
                short tile = this.game.tileMap.layers[l][tiles[t][0]][tiles[t][1]];
                if (l == 0 && tile == 0) return false;
                if (this.game.tileMap.getCollision(tile) != 0) return false;
            }
        }
        return true;
    }
}
