/**
 * Tracks one object's position and animation state and steps its frames on a per-call timer. The
 * animation index packs facing and action as facing + action * 4, so anim % 4 is the facing and
 * anim / 4 the action; setAnim and queueAnim build it, while getFacing and isAction take it apart.
 * advanceFrame is meant to run once per tick: it picks the frame delay, counts it down and, at
 * each sequence end, handles the loop count and a queued follow-up animation.
 */
public class Sprite {
	int posX;
	int posY;
	byte defaultSpeed = 4;
	private byte animSpeed;
	byte baseSpeed;
	byte frameTimer; 
	public int spriteIndex = -1;
	public int status = 0;
	public boolean visible = true;
	GameScreen game; 
	int frame; 
	int anim; 
	private int queuedAnim = -1;
	private int queuedLoops = -1;
	byte type = -1;
	int id;
	boolean active = false;
	boolean alive = true;
	int variant = -1;
	int loops = 1;
	boolean paused = false;
	public int side; 
	private int prevAnim = anim;
	private int prevFrame = frame;
	private boolean hasStoredFrame;
	/**
	 * Makes the first advanceFrame call look up the frame delay even though anim and frame match
	 * their stored previous values.
	 */
	private boolean needsReload = true;
	boolean finished = false; 

	public Sprite() {
	}	
	
	public Sprite(GameScreen game, byte type, int id, int posX, int posY, int unusedValue, int anim, byte unusedFlag, int variant, int side) {
		this.game = game;
		this.id = id;
		this.variant = variant;
		this.side = side;
		this.type = type;
		this.posX = posX;
		this.posY = posY;
		this.anim = anim;
		frame = 0;
		baseSpeed = 4;
		active = true;
	}
	
	public final void advanceFrame() {
		// On a new animation or frame, searches GameScreen.pendingEvents for an entry matching
		// [id, anim, frame, delay, variant] and uses its delay; with no match, defaultSpeed
		// applies.
		if (prevAnim != anim || prevFrame != frame || needsReload) {
			Sprite sprite = this;
			boolean found;
			search: {
				if (GameScreen.pendingEvents != null) {
					int size = GameScreen.pendingEvents.size();
					for (int i = 0; i < size; i++) {
						int[] event;
						if ((event = (int[]) GameScreen.pendingEvents.elementAt(i))[0] == sprite.id && event[1] == sprite.anim && event[2] == sprite.frame && event[4] == sprite.variant) {
							sprite.animSpeed = (byte) event[3];
							sprite.frameTimer = sprite.animSpeed;
							found = true;
							break search;
						}
					}
				}
				sprite.frameTimer = sprite.defaultSpeed;
				found = false;
			}
			this.hasStoredFrame = found;
			prevAnim = anim;
			prevFrame = frame;
			needsReload = false;
		}
		frameTimer--;
		if (frameTimer == 0) {
			int offset = 0;
			// Type 0 variant 1 reads sequence lengths 44 animations higher while the player's
			// stanceFlag is set.
			if (type == 0 && variant == 1 && game.player.stanceFlag) {
				offset = 44;
			}
			if (frame < Animation.getSequenceLength(game.animLoader.getAnim(type, variant), anim + offset) - 1) {
				frame++;
			} else if (finished) {
				frame = Animation.getSequenceLength(game.animLoader.getAnim(type, variant), anim + offset) - 1;
			} else {
				// A count of -1 never decreases, so the animation repeats forever. When the count
				// reaches 0, the queued animation starts, or the sprite drops to action 0 with
				// count 0; that count becomes -1 at the next sequence end, so the fallback then
				// repeats forever.
				if (loops != -1) {
					loops--;
				}
				if (loops == 0) {
					if (queuedAnim == -1) {
						anim %= 4;
						loops = 0;
					} else {
						anim = queuedAnim;
						queuedAnim = -1;
						loops = queuedLoops;
					}
				}
				frame = 0;
			}
			if (!this.hasStoredFrame) {
				frameTimer = defaultSpeed;
			} else {
				frameTimer = animSpeed;
			}
		}
	}
	
	/**
	 * True only on the last timer tick of the frame that lies offset places before the sequence
	 * end; offset 0 means the next advanceFrame leaves the final frame.
	 */
	public final boolean isAtLastFrame(int offset) {
		int extra = 0;
		if (type == 0 && variant == 1 && game.player.stanceFlag) {
			extra = 44;
		}
		if (frame + offset == Animation.getSequenceLength(game.animLoader.getAnim(type, variant), anim + extra) - 1) {
			if (frameTimer == 1) {
				return true;
			}
		}
		return false;
	}
	
	final void queueAnim(int facing, int action, int unusedInt) {
		queuedAnim = facing + (action << 2);
		queuedLoops = 1;
	}

	final void setAnim(int facing, int action, int loops) {
		queuedLoops = -1;
		queuedAnim = -1;
		this.loops = loops;
		this.anim = facing + (action << 2);
		Animation sheet;
		// An index past the sheet's sequences, or any index when the sheet is null, falls back to
		// the facing alone (action 0).
		if (this.anim >= ((sheet = game.animLoader.getAnim(type, variant)) == null ? 0 : sheet.sequences.length) || this.anim < 0) {
			this.anim = facing;
		}
		// frame restarts only when the new index differs from the one advanceFrame last saw.
		if (prevAnim != this.anim) {
			frame = 0;
		}
	}
	
	public final void stopLooping() {
		anim %= 4;
		loops = -1;
	}

	/**
	 * Returns a facing code: 1 for a target below, 0 otherwise; 3 for a target to the right, 2
	 * otherwise. With majorAxis set, it picks the axis with the larger distance, and the other
	 * axis when it is clear; a tie counts as the vertical distance being larger.
	 */
	public final int directionTo(int targetX, int targetY, boolean majorAxis) {
		int vertical;
		if (targetY - posY > 0) {
			vertical = 1;
		} else {
			vertical = 0;
		}
		int horizontal;
		if (targetX - posX > 0) {
			horizontal = 3;
		} else {
			horizontal = 2;
		}
		if (Math.abs(targetX - posX) > Math.abs(targetY - posY)) {
			if (majorAxis) {
				return horizontal;
			} else {
				return vertical;
			}
		} else {
			if (majorAxis) {
				return vertical;
			} else {
				return horizontal;
			}
		}
	}

	public boolean isAction(int action) {
		boolean result = false;
		if (anim / 4 == action) {
			result = true;
		}
		return result;
	}

	final int getFacing() {
		return anim % 4;
	}
}
