/*
 * Creates skill effects and steps them each update. spawnObjects reads a skill's SceneInfo, lays
 * out one or more spawn points by its aniId pattern, builds a level-scaled ScreenObject for each
 * point and appends it to the host's activeItems or items2. updateObjects releases pending objects
 * once their delay and their owner's cast allow, moves live ones by pattern, removes finished ones
 * from both lists, and resolves hits against monsters or the player. waveCount carries the
 * seven-point volley patterns across updates, and the stat fields can be changed by numeric id.
 */
import java.util.Vector;

	// ================================================
// 对象管理模块
public final class ObjectManager {
	
	private GameScreen game;
	
	/**
	 * These nine stat fields are addressed by adjustField ids 0 to 8, in declaration order.
	 */
	public int hpPercent;
	public int manaPercent;
	public int strengthPercent;
	public int agilityPercent;
	public int intellectPercent;
	public int spiritPercent;
	public int evasionPercent;
	public int meleeBonus;
	public int rangedBonus;
	/**
	 * Counts impacts of patterns 3 and 15; it is reset when an impact animation ends while the
	 * count is 7, which also clears Player.impactActive.
	 */
	private int waveCount = 0;
	
	public ObjectManager(GameScreen host) {
		this.game = host;
	}

	/**
	 * Adds delta to the field chosen by fieldId; an id outside 0..8 changes nothing.
	 */
	public final void adjustField(int fieldId, int delta) {
		switch (fieldId) {
			case 0: this.hpPercent += delta; break;
			case 1: this.manaPercent += delta; break;
			case 2: this.strengthPercent += delta; break;
			case 3: this.agilityPercent += delta; break;
			case 4: this.intellectPercent += delta; break;
			case 5: this.spiritPercent += delta; break;
			case 6: this.evasionPercent += delta; break;
			case 7: this.meleeBonus += delta; break;
			case 8: this.rangedBonus += delta; break;
			default: break;
		}
	}
	
	/**
	 * Adds half the base hurt and cost and a fifth of the base area per level above 1, each share
	 * truncated first; e.g. base hurt 30 and area 48 at level 3 give 15*2+30 = 60 and 9*2+48 = 66.
	 * It reads level, so set level before calling.
	 */
	public static void applyLevel(ScreenObject screenObject) {
		SceneInfo temp = SkillManager.getSkill(screenObject.id);
		screenObject.hurt = temp.hurt / 2 * (screenObject.level - 1) + temp.hurt;
		screenObject.area = temp.area / 5 * (screenObject.level - 1) + temp.area;
		screenObject.cost = temp.cost / 2 * (screenObject.level - 1) + temp.cost;
	}

	public final void spawnObjects(final ScreenObject parentObj, final MovingActor owner) {
		parentObj.owner = owner;
		SceneInfo sceneInfo = SkillManager.getSkill(parentObj.id);
		
		// Patterns 4 and 6 spawn nothing here; only the owner's casting flag is cleared.
		if (sceneInfo.aniId == 4 || sceneInfo.aniId == 6) {
			owner.casting = false; // 直接返回
			return;
		}
		
		int pattern = sceneInfo.aniId;
		final Sprite sourceActor = parentObj.owner;
		// Each entry is an int[2] world position and one ScreenObject is made per entry, so a
		// pattern without a case below spawns nothing. Loops allocate a fresh array per entry
		// because the Vector keeps the reference; a shared array would put every object at the
		// last value.
		Vector points = new Vector();
		int[] point = new int[2];
		
		switch(pattern) {
		case 9: {
			// Four shots start at the same point; their paths are fanned apart later by the index
			// offset in the aiming step.
			for (int i = 0; i < 4; i++) {
				point = new int[2];
				point[0] = sourceActor.posX + 4;
				point[1] = sourceActor.posY - 29;
				points.addElement(point);
			}
			break;
		}
		case 14: {
			for (int i = 0; i < 4; i++) {
				point = new int[2];
				// Spreads the four points by 10 pixels per index, minus a random amount from
				// RenderHelper.randomInt(80).
				point[0] = sourceActor.posX + 40 + i * 10 - RenderHelper.randomInt(80);
				point[1] = sourceActor.posY + 40 + i * 10 - RenderHelper.randomInt(80);
				points.addElement(point);
			}
			break;
		}

		case 8: {
			for (int i = 0; i < 2; i++) {
				point = new int[2];
				// These patterns start on the player rather than the caster and snap back to the
				// player in updateObjects.
				point[0] = game.player.posX;
				point[1] = game.player.posY - 1;
				points.addElement(point);
			}
			break;
		}
		case 13: {
			for (int i = 0; i < 5; i++) {
				point = new int[2];
				point[0] = game.player.posX;
				point[1] = game.player.posY - 1;
				points.addElement(point);
			}
			break;
		}
		 
		case 6: {
			for (int i = 0; i < 3; i++) {
				point = new int[2];
				point[0] = game.player.posX;
				point[1] = game.player.posY - 1;
				points.addElement(point);
			}
			break;
		}
		case 15: {  // 以偏移后的屏幕中心为基准的七个落点
			// Same hexagon as pattern 3 around a centre moved 28 right and 28 up; each point is
			// then lifted and pushed right by (screenHeight + 100) / 2, so the volley travels left
			// and down in updateObjects.
			int screenCenterX = game.cameraX + 28 + GameScreen.canvas.screenWidth / 2;
			int screenCenterY = game.cameraY - 28 + GameScreen.canvas.screenHeight / 2;
			
			int[][] starPoints = new int[7][2];
			starPoints[3][0] = screenCenterX - 50;
			starPoints[3][1] = screenCenterY - 85;
			starPoints[5][0] = screenCenterX + 50;
			starPoints[5][1] = screenCenterY - 85;
			starPoints[6][0] = screenCenterX + 100;
			starPoints[6][1] = screenCenterY;
			starPoints[0][0] = screenCenterX;
			starPoints[0][1] = screenCenterY;
			starPoints[4][0] = screenCenterX - 100;
			starPoints[4][1] = screenCenterY;
			starPoints[1][0] = screenCenterX - 50;
			starPoints[1][1] = screenCenterY + 85;
			starPoints[2][0] = screenCenterX + 50;
			starPoints[2][1] = screenCenterY + 85;
			
			for (int j = 0; j < starPoints.length; j++) {
				starPoints[j][1] -= (GameScreen.canvas.screenHeight + 100) / 2;
				starPoints[j][0] += (GameScreen.canvas.screenHeight + 100) / 2;
				points.addElement(starPoints[j]);
			}
			break;
		}
		
		case 11: {
			// A single point, so the array allocated above is used directly.
			point[0] = game.player.posX;
			point[1] = game.player.posY - 25;
			points.addElement(point);
			break;
		}
		
		case 3: {  // 以屏幕中心为基准的七个落点
			int screenCenterX = game.cameraX + GameScreen.canvas.screenWidth / 2;
			int screenCenterY = game.cameraY + GameScreen.canvas.screenHeight / 2;
			
			// The centre plus six points about 100 away (±100 across, or ±50 across and ±85 down
			// or up) form a hexagon; array order decides which point drops first, since delayTimer
			// grows with the index.
			int[][] starPoints = new int[7][2];
			starPoints[3][0] = screenCenterX - 50;
			starPoints[3][1] = screenCenterY - 85;
			starPoints[5][0] = screenCenterX + 50;
			starPoints[5][1] = screenCenterY - 85;
			starPoints[6][0] = screenCenterX + 100;
			starPoints[6][1] = screenCenterY;
			starPoints[0][0] = screenCenterX;
			starPoints[0][1] = screenCenterY;
			starPoints[4][0] = screenCenterX - 100;
			starPoints[4][1] = screenCenterY;
			starPoints[1][0] = screenCenterX - 50;
			starPoints[1][1] = screenCenterY + 85;
			starPoints[2][0] = screenCenterX + 50;
			starPoints[2][1] = screenCenterY + 85;
			
			for (int j = 0; j < starPoints.length; j++) {
				// Lifts each point by half the screen height so the volley starts above the view;
				// with a 320-pixel screen each starts 160 higher and hits after falling more than
				// 210.
				starPoints[j][1] -= GameScreen.canvas.screenHeight / 2;
				points.addElement(starPoints[j]);
			}
			break;
		}
		
		case 10: {
			for (int i = 0; i < 3; i++) {
				point = new int[2];
				// Three points 30 pixels apart: left of, on, and right of the caster.
				point[0] = sourceActor.posX + (i - 1) * 30;
				point[1] = sourceActor.posY;
				points.addElement(point);
			}
			break;
		}
		
		case 0: {
			point[0] = sourceActor.posX;
			point[1] = sourceActor.posY;
			// anim % 4 serves as the facing: 0 subtracts 30 from y, 1 adds 45 to y, 2 and 3 move
			// 30 in x.
			switch (sourceActor.anim % 4) {
			case 0: {
				point[1] -= 30;
				break;
			}
			case 1: {
				point[1] += 45;
				break;
			}
			case 2: {
				point[0] -= 30;
				break;
			}
			case 3: {
				point[0] += 30;
				break;
			}
			}
			points.addElement(point);
			break;
		}
		
		case 1: {
			point[0] = sourceActor.posX;
			point[1] = sourceActor.posY;
			switch (sourceActor.anim % 4) {
			// Facings 2 and 3 add 10 to y; facings 0 and 1 keep the caster's position.
			case 3:
			case 2: {
				point[1] += 10;
				break;
			}
			}
			points.addElement(point);
			break;
		}

		case 4: {
			point[0] = sourceActor.posX;
			point[1] = sourceActor.posY - 1;
			points.addElement(point);
			break;
		}
		
		case 5: {
			point[0] = sourceActor.posX;
			point[1] = sourceActor.posY;
			// Same facing rule as pattern 0 with offsets of 25, 10 and 20.
			switch (sourceActor.anim % 4) {
			case 0: {
				point[1] -= 25;
				break;
			}
			case 1: {
				point[1] += 10;
				break;
			}
			case 2: {
				point[0] -= 20;
				break;
			}
			case 3: {
				point[0] += 20;
				break;
			}
			}
			points.addElement(point);
			break;
		}
		
		case 7: {
			// Starts at the screen centre, then moves 20 pixels past the edge opposite its travel;
			// facing 0 puts it below the bottom edge, and updateObjects then moves it 9 toward
			// smaller y each update.
			point[1] = point[0] = game.cameraX + GameScreen.canvas.screenWidth / 2;
			point[1] = game.cameraY + GameScreen.canvas.screenHeight / 2;
			switch (sourceActor.anim % 4) {
			case 0: {
				point[1] = game.cameraY + GameScreen.canvas.screenHeight + 20;
				break;
			}
			case 1: {
				point[1] = game.cameraY - 20;
				break;
			}
			case 2: {
				point[0] = game.cameraX + GameScreen.canvas.screenWidth + 20;
				break;
			}
			case 3: {
				point[0] = game.cameraX - 20;
				break;
			}
			}
			points.addElement(point);
			break;
		}

		case 2: {
			point[0] = sourceActor.posX;
			point[1] = sourceActor.posY;
			points.addElement(point);
			break;
			}
		case 12: {
			point[0] = sourceActor.posX;
			point[1] = sourceActor.posY - 40;
			points.addElement(point);
			break;
		}
		}
		
		// Each copy takes the parent's type, id, side, level and owner and gets its base stats
		// from applyLevel; spawnX and spawnY keep the start so movement patterns can measure
		// distance travelled.
		final ScreenObject[] spawnedObjects = new ScreenObject[points.size()];
		for (int k = 0; k < spawnedObjects.length; k++) {
			spawnedObjects[k] = new ScreenObject(parentObj.game, parentObj.type, parentObj.id, parentObj.side);
			spawnedObjects[k].level = parentObj.level;
			spawnedObjects[k].owner = parentObj.owner;
			applyLevel(spawnedObjects[k]);
			int[] spawnPoint = (int[]) points.elementAt(k);
			spawnedObjects[k].posX = spawnPoint[0];
			spawnedObjects[k].posY = spawnPoint[1];
			spawnedObjects[k].spawnX = spawnPoint[0];
			spawnedObjects[k].spawnY = spawnPoint[1];
			
			switch (sceneInfo.aniId) {
			case 6:
			case 8:
			case 13: {
				// Released 10 updates apart by index.
				spawnedObjects[k].setAnim(0, 0, 1);
				spawnedObjects[k].delayTimer = k * 10;
				spawnedObjects[k].defaultSpeed = 2;
				break;
			}
			case 3: {
				// Not alive yet, so updateObjects holds each point for 5 updates per index and the
				// seven drop one after another.
				spawnedObjects[k].alive = false;
				spawnedObjects[k].delayTimer = k * 5;
				spawnedObjects[k].setAnim(0, 0, -1);
				break;
			}
			case 15: {
				spawnedObjects[k].alive = false;
				spawnedObjects[k].delayTimer = k * 5;
				spawnedObjects[k].setAnim(0, 0, -1);
				break;
			}
			case 14: {
				spawnedObjects[k].alive = true;
				// Live at once; the lifeTimer check in updateObjects ends it after 200 updates.
				spawnedObjects[k].lifeTimer = 200;
				spawnedObjects[k].setAnim(0, 0, -1);
				break;
			}
			case 12: {
				spawnedObjects[k].alive = true;
				spawnedObjects[k].setAnim(0, 0, 1);
				break;
			}
			case 0: {
				// startsAtOnce false makes it wait until the owner's isAtLastFrame(2) holds, and
				// it is cancelled if the owner is in action 10 first.
				spawnedObjects[k].alive = false;
				spawnedObjects[k].setAnim(owner.anim % 4, 0, 1);
				spawnedObjects[k].delayTimer = 0;
				spawnedObjects[k].startsAtOnce = false;
				break;
			}
			case 1:
			case 7: {
				// Waits on the owner like pattern 0; alive stays false from the constructor.
				spawnedObjects[k].startsAtOnce = false;
				spawnedObjects[k].setAnim(owner.anim % 4, 0, -1);
				spawnedObjects[k].delayTimer = 0;
				break;
			}
			case 5: {
				spawnedObjects[k].alive = false;
				spawnedObjects[k].setAnim(owner.anim % 4, 0, 1);
				spawnedObjects[k].delayTimer = 0;
				break;
			}
			case 2: {
				// Faces opposite the caster; with delay 0 and startsAtOnce still true it is
				// released on the next update.
				spawnedObjects[k].setAnim(RenderHelper.oppositeFacing(owner.anim % 4), 0, 1);
				spawnedObjects[k].delayTimer = 0;
				break;
			}
			case 9: {
				spawnedObjects[k].alive = true;
				spawnedObjects[k].setAnim(0, 0, 10);
				// Picks one of four diagonal directions from the signs of the vector to the player
				// and fans the four shots by (k - 1) * 15 pixels; if either component is 0,
				// direction stays 0 and no fan is added.
				int deltaX = game.player.posX - spawnedObjects[k].spawnX;
				int deltaY = game.player.posY - spawnedObjects[k].spawnY;
				int direction = 0;
				if (deltaX > 0 && deltaY > 0) {
					direction = 0;
					deltaX += (k - 1) * 15;
					deltaY += (k - 1) * 15;
				} else if (deltaX < 0 && deltaY > 0) {
					direction = 1;
					deltaX -= (k - 1) * 15;
					deltaY += (k - 1) * 15;
				} else if (deltaX < 0 && deltaY < 0) {
					direction = 2;
					deltaX += (k - 1) * 15;
					deltaY += (k - 1) * 15;
				} else if (deltaX > 0 && deltaY < 0) {
					direction = 3;
					deltaX -= (k - 1) * 15;
					deltaY += (k - 1) * 15;
				}
				if (deltaX < 0) {
					deltaX = -deltaX;
				}
				if (deltaY < 0) {
					deltaY = -deltaY;
				}
				spawnedObjects[k].direction = direction;
				spawnedObjects[k].baseSpeed = 0;
				if (deltaY != 0) {
					// baseSpeed is the x step per 6 pixels of y, about 6 * |dx| / |dy|; e.g. dx 60
					// and dy 120 give 60000 / 20000 = 3. It stays 0 when dy is 0.
					spawnedObjects[k].baseSpeed = (byte)(deltaX * 1000 / (deltaY * 1000 / 6));
				}
				break;
			}
			case 4: {
				spawnedObjects[k].setAnim(0, 0, 4);
				spawnedObjects[k].queueAnim(1, 0, 1);
				spawnedObjects[k].alive = true;
				spawnedObjects[k].defaultSpeed = 2;
				break;
			}
			case 10: {
				spawnedObjects[k].alive = true;
				spawnedObjects[k].setAnim(0, 0, -1);
				break;
			}
			case 11: {
				spawnedObjects[k].alive = true;
				spawnedObjects[k].setAnim(0, 0, 1);
				break;
			}
			}
			
			// sorted selects items2, otherwise activeItems; updateObjects walks both.
			if (sceneInfo.sorted) {
				game.items2.addElement(spawnedObjects[k]);
			} else {
				game.activeItems.addElement(spawnedObjects[k]);
			}
		}
	}

	public final void updateObjects() {
		// While the player is in action 9, nothing is released, moved or hit.
		if (game.player.isAction(9)) {
			return;
		}
		// objs lists activeItems then items2, so index i maps to activeItems below
		// activeItems.size() and to items2 above it; removals must keep objs and the source list
		// in step, and i advances only when nothing is removed.
		Vector objs = GameScreen.concatObjects(this.game.activeItems, this.game.items2);
		for (int i = 0; i != objs.size(); ) {
			ScreenObject obj = (ScreenObject)objs.elementAt(i);
			SceneInfo temp = SkillManager.getSkill(obj.id);
			// Pending objects (active but not alive) only count down and wait; they neither move
			// nor hit.
			if (!obj.alive && obj.active) {
				if (!obj.startsAtOnce && obj.owner.isAction(10)) {
					obj.active = false; // 施法被打断,这一击不会来了
				}
				// Release needs delayTimer at exactly 0 plus either startsAtOnce or the owner's
				// isAtLastFrame(2); a delayTimer left at the constructor's -1 is never released
				// here.
				if(obj.delayTimer == 0 && (obj.owner.isAtLastFrame(2)|| obj.startsAtOnce == true)){
					obj.alive = true;
				}
				
				if(obj.delayTimer > 0){
					obj.delayTimer--;
				}
				i++;
			} else {
					// Live objects advance a frame first; zero loops left ends the object, and for
					// side -1 also clears the owner's finished flag.
					obj.advanceFrame();
					if (obj.loops == 0) {
						obj.active = false;
						if (obj.side == -1) {
							obj.owner.finished = false;
						}
					}
					// Removal clears the owner's casting flag; activeSize is read before removing
					// from activeItems so that i - activeSize still indexes items2.
					if (!obj.active) {
						obj.owner.casting = false;
						objs.removeElementAt(i);
						int activeSize = this.game.activeItems.size();
						if (i < activeSize) {
							this.game.activeItems.removeElementAt(i);
						}
						else {
							this.game.items2.removeElementAt(i - activeSize);
						}
					}
					else {
						// lifeTimer -1 means no limit; a positive value counts down, and at 0 the
						// object is marked inactive, still moves and hits this update, and is
						// removed on the next.
						if (obj.lifeTimer > 0) {
							obj.lifeTimer--;
						}
						else if (obj.lifeTimer == 0) {
							obj.active = false;
						}
						// i advances before movement and hits because the object stays in the
						// lists.
						++i;
						switch (temp.aniId) {
						case 4:
							// Pattern 4 follows its owner, 1 pixel lower in y.
							obj.posY = obj.owner.posY + 1;
							obj.posX = obj.owner.posX;
							break;
						case 3:
							if (obj.anim == 0) {
								// Falls baseSpeed + 10 per update; past half the screen height
								// plus 50 below spawnY it switches to the impact animation, sets
								// impactMode 2 and Player.impactActive, and counts a wave.
								if (obj.posY - obj.spawnY > GameScreen.canvas.screenHeight / 2 + 50) {
									obj.setAnim(1, 0, 1);
									this.game.impactMode = 2;
									Player.impactActive = true;
									++this.waveCount;
									break;
								}
								obj.posY += obj.baseSpeed + 10;
								break;
							}
							else {
								if (obj.anim != 1) {
									break;
								}
								if (!obj.isAtLastFrame(0)) {
									break;
								}
								// When an impact animation ends impactMode returns to -1; only
								// after the seventh counted impact are waveCount and impactActive
								// reset.
								this.game.impactMode = -1;
								if (this.waveCount != 7) {
									break;
								}
								this.waveCount = 0;
								Player.impactActive = false;
								break;
							}
						case 15:
							if (obj.anim == 0) {
								// Measures leftward travel from spawnX against the same
								// screenHeight-based limit and moves left and down by baseSpeed +
								// 10.
								if (obj.spawnX - obj.posX > GameScreen.canvas.screenHeight / 2 + 50) {
									obj.setAnim(1, 0, 1);
									this.game.impactMode = 2;
									Player.impactActive = true;
									++this.waveCount;
									break;
								}
								obj.posX -= obj.baseSpeed + 10;
								obj.posY += obj.baseSpeed + 10;
								break;
							}
							else {
								if (obj.anim != 1) {
									break;
								}
								if (!obj.isAtLastFrame(0)) {
									break;
								}
								this.game.impactMode = -1;
								if (this.waveCount != 7) {
									break;
								}
								this.waveCount = 0;
								Player.impactActive = false;
								break;
							}
						case 14:
							break;
							
						case 8:
						case 6:
						case 13:
							// The object jumps to the player only when frame is 0 and frameTimer
							// is 1, not on every update.
							if (obj.frame != 0 || obj.frameTimer != 1) {
								break;
							}
							obj.posX = this.game.player.posX;
							obj.posY = this.game.player.posY;
							break;
							
						case 1:
						case 7: {
							// Moves 9 pixels per update along its facing while
							// RenderHelper.isInsideCircle holds for centre (spawnX, spawnY - 15)
							// and radius area, so the level-scaled area sets the range; outside,
							// it is marked inactive.
							if (RenderHelper.isInsideCircle(obj.posX, obj.posY, obj.spawnX, obj.spawnY - 15, obj.area)) {
								switch (obj.anim % 4) {
								case 0: {
									obj.posY -= 9;
									break;
								}
								case 1: {
									obj.posY += 9;
									break;
								}
								case 2: {
									obj.posX -= 9;
									break;
								}
								case 3: {
									obj.posX += 9;
									break;
								}
								default:
									break;
								}
								break;
							}
							
							obj.active=false;
							
							break;
						}
						case 9: {
							if (RenderHelper.isInsideCircle(obj.posX, obj.posY, obj.spawnX, obj.spawnY - 15, obj.area)) {
								// k shrinks both steps so y stays at 6 / k: baseSpeed 12 gives k 3
								// and steps of 2 in y and 4 in x, while baseSpeed below 6 gives k
								// 1. A 0 is raised to 1 so the divisions below are defined.
								int k = (obj.baseSpeed + 6) / 6;
								if (k == 0) {
									++k;
								}
								switch (obj.direction) {
								case 0: {
									obj.posY += 6 / k;
									obj.posX += obj.baseSpeed / k;
									break;
								}
								case 1: {
									obj.posY += 6 / k;
									obj.posX -= obj.baseSpeed / k;
									break;
								}
								case 2: {
									obj.posY -= 6 / k;
									obj.posX -= obj.baseSpeed / k;
									break;
								}
								case 3: {
									obj.posY -= 6 / k;
									obj.posX += obj.baseSpeed / k;
									break;
								}
								default:
									break;
								}
								break;
							}
							
							obj.active=false;
							
							break;
						}
						case 10: {
							if (RenderHelper.isInsideCircle(obj.posX, obj.posY, obj.spawnX, obj.spawnY - 15, obj.area)) {
								// Moves 5 toward larger y until it fails the same circle test.
								obj.posY += 5;
								break;
							}
							
							obj.active=false;
							
							break;
						}
						case 11: {
							// On that first update, id 17 stays where it spawned; otherwise it
							// lands on the player by chance or when the player is in action 0,
							// else 40 pixels to a random side.
							if (obj.frame == 0 && obj.frameTimer == 1) {
								if (obj.id == 17) {
									break;
								}
								if ((RenderHelper.randomInt(11) > 5 && RenderHelper.randomInt(11) < 8) || this.game.player.isAction(0)) {
									obj.posX = this.game.player.posX;
									obj.posY = this.game.player.posY;
									break;
								}
								obj.posX = this.game.player.posX - ((RenderHelper.randomInt(11) > 5) ? -40 : 40);
								obj.posY = this.game.player.posY;
							}
							break;
						}
						}
						Rect bounds1;
						// Hits are tested only when frameTimer is 1 and the frame has an offset
						// rect; that rect and each target's frame rect are shifted by their
						// positions into world coordinates before the overlap test.
						if (obj.frameTimer == 1 && (bounds1 = Animation.getOffsetRect(this.game.animLoader.getAnim(obj.type, obj.variant), obj.anim, obj.frame)) != null) {
							bounds1.x += obj.posX;
							bounds1.y += obj.posY;
							if (obj.side == 1) {
								for (int j = 0; j < this.game.monsters.size(); ++j) {
									final Monster monster = (Monster)this.game.monsters.elementAt(j);
									final Animation animation = this.game.animLoader.getAnim(monster.type, monster.variant);
									final Rect monsterRect = Animation.getFrameRect(animation, monster.anim, monster.frame);
									if (monsterRect == null) {
										continue;
									}
									monsterRect.x += monster.posX;
									monsterRect.y += monster.posY;
									if (RenderHelper.rectsOverlap(monsterRect.x, monsterRect.y, monsterRect.width, monsterRect.height, bounds1.x, bounds1.y, bounds1.width, bounds1.height)) {
										int id = monster.id;
										int type = 0;
										// Created on the first overlap; recordHit needs it to
										// exist.
										if (obj.hitList == null) {
											obj.hitList = new Vector(3);
										}
										// type limits repeat hits: an entry {monster id, hit
										// count} blocks the hit when its count equals type, so
										// type 1 allows one hit per monster and type 2 two, while
										// type 0 never matches because counts start at 1. Type 3
										// skips the check.
										switch (temp.aniId) {
										case 14:
										case 15:
										case 11:
											type = 1;
											break;
										case 7:
										case 6:
											type = 2;
											break;
										case 8:
										case 9: {
											// 不检查重复命中
											type = 3;
											break;
										}
										}
										boolean checkHit = true;
										if (type != 3) {
											for (int hitIndex = 0; hitIndex < obj.hitList.size(); ++hitIndex) {
												final int[] checkHits = (int[]) obj.hitList.elementAt(hitIndex);
												if (checkHits[0] == id && checkHits[1] == type) {
													checkHit = false;
													break;
												}
											}
										}
										if (!checkHit) {
											continue;
										}
										// Dead monsters are skipped after the repeat check, so no
										// hit is recorded for them.
										if (monster.hp <= 0) {
											continue;
										}
										// Bonus is (hurtBonus[0] + level * hurtBonus[1]) percent
										// of strength when hurtBonus[1] is 0, else of intellect,
										// plus the level-scaled hurt; e.g. {50, 10} at level 2
										// with intellect 40 gives 70 * 40 / 100 = 28, plus hurt 60
										// = 88.
										int damage = (temp.hurtBonus[0] + obj.level * temp.hurtBonus[1]) * ((temp.hurtBonus[1] == 0) ? this.game.player.strength : this.game.player.intellect) / 100;
										damage += obj.hurt;
										// takeDamage returns the damage dealt; a nonzero result
										// calls retreat with the object's facing, and a critical
										// is passed to recordDamage as a negative number.
										damage = monster.takeDamage(damage, false);
										ObjectManager.recordHit(monster.id, obj);
										if (damage != 0) {
											monster.retreat(obj.anim % 4, 1);
										}
										if (monster.critical) {
											damage = -damage;
										}
										monster.recordDamage(damage);
									}
								}
							}
							else if (obj.side == -1) {
								// The player's rect comes from animation 0 at the current frame.
								final Animation animation2 = this.game.animLoader.getAnim(this.game.player.type, this.game.player.variant);
								final Rect playerRect = Animation.getFrameRect(animation2, 0, this.game.player.frame);
								playerRect.x += this.game.player.posX;
								playerRect.y += this.game.player.posY;
								if (RenderHelper.rectsOverlap(playerRect.x, playerRect.y, playerRect.width, playerRect.height, bounds1.x, bounds1.y, bounds1.width, bounds1.height)) {
									boolean checkHit2 = true;
									// Damage applies only while hitCount is not 1; it starts at 0
									// and becomes 1 on the first damaging contact, so later
									// overlaps do nothing. Pattern 13 is deactivated on that
									// contact.
									if (obj.hitCount != 1) {
										checkHit2 = false;
									}
									if (!checkHit2) {
										if (temp.aniId == 13) {
											obj.active = false;
										}
										if (this.game.player.hp > 0) {
											++obj.hitCount;
											// For a skill with an effect, hurtBonus is read as
											// chance in percent, power and duration.
											if (temp.effect != -1 && RenderHelper.randomInt(100) < temp.hurtBonus[0]) {
												this.game.player.statusEffect = temp.effect;
												this.game.player.statusPower = temp.hurtBonus[1];
												this.game.player.statusTimer = temp.hurtBonus[2];
											}
											// Adds 2 to the owner's intellect per level the
											// monster level exceeds the player's; the owner itself
											// is changed, so a gap of 3 adds 6 on each such hit
											// and the total keeps growing.
											if (GameScreen.monsterLevel - this.game.player.level > 0) {
												for (int k = 0; k < GameScreen.monsterLevel - this.game.player.level; ++k) {
													final ScreenObject screenObject = obj;
													screenObject.owner.intellect += 2;
												}
											}
											int damage = obj.owner.intellect;
											damage += obj.hurt;
											// The player takes the owner's intellect plus hurt; a
											// nonzero result starts animation 10 on the current
											// facing, and criticals are recorded as negatives.
											damage = this.game.player.takeDamage(damage, false);
											if (damage != 0) {
												this.game.player.setAnim(this.game.player.anim % 4, 10, 1);
											}
											if (this.game.player.lastCritical) {
												damage = -damage;
											}
											this.game.player.recordDamage(damage);
											// A fatal hit marks the player dead and finished and
											// clears the owner's casting flag.
											if (this.game.player.hp <= 0) {
												obj.owner.casting = false;
												this.game.player.dead = true;
												this.game.player.finished = true;
											}
										}
									}
								}
							}
							else {
								if (obj.side != 0) {
									continue;
								}
							}
						}
					}
				}
			}
		}
	

	/**
	 * Increments the count of the first entry for enemyId, or appends {enemyId, 1} if none
	 * matches; hitList must already exist.
	 */
	private static void recordHit(final int enemyId, final ScreenObject skillObj) {
		final int size = skillObj.hitList.size();
		int i = 0;
		while (i < size) {
			final int[] hits = (int[]) skillObj.hitList.elementAt(i);
			if (hits[0] == enemyId) {
				final int[] array = hits;
				final int n = 1;
				++array[n];
				break;
			}
			++i;
		}
		if (i == size) {
			final int[] hits = { enemyId, 1 };
			skillObj.hitList.addElement(hits);
		}
	}
}
