/*
 * Actor drives every character and projectile on the game screen with one class keyed by the type
 * byte: the player (type 0), TYPE_GIRL, TYPE_BOSS, the TYPE_GUN and TYPE_ENEMY walkers, and the
 * item types from TYPE_COIN upward. setType configures an actor and activates it. After that,
 * update() runs once per tick: it sends control to the state machine for the type, steps the
 * animation script, clamps the position to the map and recomputes the tile cell. The current state
 * is the identity of the script array, compared with ==, and scriptStep counts ticks within it.
 * Image arrays, WEAPONS, weaponIndex, the effect flags and stage are static, so they are shared by
 * all actors. draw renders the result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
	/**
	 * Number of attackTimer ticks a walker spends in its rest script before switching to its
	 * firing script. It is set to 12 in the constructor and no shown line assigns it again.
	 */
	private byte attackDelay;
	public static final byte STATE_IDLE = 0;
	/**
	 * Each FRAMES_ array is an animation script: every entry is a frame index into the image array
	 * of the actor's type. The array object is also the state, tested with ==. Arrays with equal
	 * contents, such as FRAMES_PATROL and FRAMES_WAIT, are still different states, so replacing
	 * one with the other would merge them.
	 */
	public static final byte[] FRAMES_STAND = { 0, 1 };
	public static final byte[] FRAMES_LOOK = { 2, 0 };
	public static final byte[] FRAMES_STEP = { 1, 8, 1, 9 };
	public static final byte[] FRAMES_LADDER = { 10, 11 };
	public static final byte[] FRAMES_TURN = { 12, 12, 13, 13 };
	public static final byte[] FRAMES_SPAWN = { 14 };
	public static final byte[] FRAMES_ALERT = { 15 };
	public static final byte[] FRAMES_CHASE = { 3, 3 };
	public static final byte[] FRAMES_JUMP = { 4 };
	public static final byte[] FRAMES_PATROL = { 5 };
	public static final byte[] FRAMES_WAIT = { 5 };
	public static final byte[] FRAMES_FIRE = { 6, 7 };
	public static final byte[] FRAMES_WAKE = { 0 };
	public static final byte[] FRAMES_SPIN = { 0, 1 };
	public static final byte[] FRAMES_BLINK = { 2 };
	public static final byte[] FRAMES_SLEEP = { 3 };
	public static final byte[] FRAMES_FLY = { 3, 2 };
	public static final byte[] FRAMES_REST = { 0 };
	public static final byte[] FRAMES_RUN = { 1, 0 };
	public static final byte[] FRAMES_GRAB = { 4 };
	public static final byte[] FRAMES_PREP = { 5 };
	public static final byte[] FRAMES_DEAD = { 6 };
	public static final byte[] FRAMES_ROLL = { 7 };
	public static final byte[] FRAMES_BEND = { 7, 8 };
	public static final byte[] FRAMES_WAVE = { 8, 9, 10 };
	public static final byte[] FRAMES_PUSH = { 11 };
	public static final byte[] FRAMES_CLIMB = { 12 };
	public static final byte[] FRAMES_CROUCH = { 2, 1, 3 };
	public static final byte[] FRAMES_BREATHE = { 0 };
	public static final byte[] FRAMES_THROW = { 1, 0 };
	public static final byte[] FRAMES_SHOOT = { 4, 5, 6 };
	public static final byte[] FRAMES_SWING = { 7, 7, 7, 8 };
	public static final byte[] FRAMES_HIDE = { 9 };
	public static final byte[] FRAMES_HURT = { 9 };
	public static final byte[] FRAMES_SLASH = { 10 };
	public static final byte[] FRAMES_ENEMY_HIT = { 11 };
	public static final byte[] FRAMES_HEAL = { 6 };
	public static final byte[] FRAMES_BOMB = { 7 };
	public static final byte[] FRAMES_KEY = { 8 };
	public static final byte[] FRAMES_HIT = { 4 };
	public static final byte[] FRAMES_EXIT = { 9 };

	/**
	 * End phases of items. updateItem enters them with scriptStep 1 and deactivates the item once
	 * scriptStep passes 4.
	 */
	public static final byte[] FRAMES_FALL = { 12, 10, 11, 12 };
	public static final byte[] FRAMES_DEATH = { 15, 13, 14, 15 };

	/**
	 * The player's weapon slots: column 0 is the slot's icon on the status board and column 1 its
	 * count. Slot 0 throws TYPE_COIN, 1 throws TYPE_BOMB, 2 throws TYPE_KNIFE, and 3 fires a
	 * SHOT_TYPE through FRAMES_FIRE. The array is static and shared by all actors; setType(0)
	 * resets counts 1 to 3 to 5, 40 and 3 but leaves slot 0.
	 */
	public static int[][] WEAPONS = { { 0, 100 }, { 1, 5 }, { 2, 40 }, { 3, 3 } };

	/**
	 * Limit on ageTicks. updateItem deactivates an item once ageTicks exceeds it.
	 */
	public byte lifeTime;

	private final static byte TILE_ITEM = 16;
	private final static byte TILE_WALL = 3;
	private final static byte TILE_HOLE = 8;

	private final static byte TILE_DOOR = 5;

	/**
	 * TYPE_COIN also works as a boundary. setType gives every type at or above it the 16 by 16
	 * item sprite, and draw shows a life bar only for types below it.
	 */
	public final static byte TYPE_COIN = 20;
	public final static byte TYPE_BOMB = 21;

	public final static byte TYPE_KNIFE = 22;
	public final static byte TYPE_GIRL = 1;
	public final static byte TYPE_BULLET = 29;
	public final static byte TYPE_ENEMY = 12;
	public final static byte TYPE_GUN = 11;
	public final static byte TYPE_BOSS = 4;

	/**
	 * The arcing projectile. On impact it switches to FRAMES_DEATH instead of vanishing at once.
	 */
	public final static byte SHOT_TYPE = 23;

	/**
	 * Pickup flags read by draw, which shows one icon above the player and clears all of them
	 * after 17 draws. rollDrop and tile 20 set them, and setType(0) clears them.
	 */
	private static boolean flagShots = false;
	private static boolean flagBombs = false;
	private static boolean flagKnives = false;
	private static boolean flagHealed = false;
	private static boolean flagLifeUp = false;
	private static int blinkTick = 0;

	/**
	 * Ticks since setType. Only updateItem advances it.
	 */
	public byte ageTicks;

	/**
	 * Wait passed to tickReady for repeated inputs, so a held key acts at most about every third
	 * tick.
	 */
	private byte speedStep;
	/**
	 * Tick counter for attacks. Walkers compare it with attackDelay, and the boss requires it to
	 * exceed 15 before it attacks.
	 */
	private byte attackTimer;
	/**
	 * Counts up to maxWait while a walker sees the player. A value of 0 marks the first tick of a
	 * sighting.
	 */
	private byte pauseTimer;

	private byte maxWait;

	/**
	 * Set while the player is in a crouch state. throwItem reads it for placement, the boss reads
	 * the player's value to aim its knife low, and updateItem reads it when a TYPE_GUN is hit.
	 */
	public boolean crouching;
	public boolean facingLeft;
	/**
	 * When true, draw uses the lying image with the clip's width and height swapped.
	 */
	public boolean lying;

	/**
	 * A frozen actor skips its behaviour in update but still animates, is clamped and has its tile
	 * recomputed.
	 */
	public boolean frozen;
	/**
	 * Type of the actor that spawned this item. Owner 0 makes the item hit non-player actors; any
	 * other owner makes it test only stage.player. The default is -1.
	 */
	public byte ownerType;
	/**
	 * Set by throwItem and drawn once by the type 0 actor, which then clears it.
	 */
	private static boolean showMuzzle = false;

	public boolean active = false;
	/**
	 * Divisor for the life bar. setType sets it only for character types.
	 */
	byte maxLife;
	byte life;

	/**
	 * Index into the image array for the actor's type. setFrame keeps it within frameCount.
	 */
	private int frameIndex;
	/**
	 * Position within script. stepScript wraps any out-of-range value to 0, so assigning 2000
	 * restarts the animation on the next step.
	 */
	private int scriptIndex;

	/**
	 * Offset from the anchor point (x, y) to the sprite's top-left corner. draw and overlaps both
	 * subtract it.
	 */
	private int offsetX;
	private int offsetY;
	private int spriteWidth;
	private int spriteHeight;

	/**
	 * Counts every active update. tickReady consumes it.
	 */
	private int tickCounter;
	/**
	 * Cell coordinates. update and setPosition derive them from x and y; setTile works the other
	 * way, setting x and y from the cell.
	 */
	int tileX;
	int tileY;
	byte type;
	int x;
	int y;
	/**
	 * Bytes {left, top, width, height} measured from the sprite's top-left corner (x - offsetX, y
	 * - offsetY).
	 */
	public byte[] hitbox;

	byte[] script;

	private int frameCount;

	/**
	 * Item frames and status icons. draw also uses them for the muzzle flash and the pickup icon.
	 */
	static Image[] spriteImages;

	static Image[] frameImagesDartFront;
	public static Image[] frameImagesDartBack;
	public static Image imageDartLying;

	public static Image[] frameImagesGodBack;
	public static Image imageGodLying;

	public static Image imageKillLying;

	public static Image[] frameImagesKillBack;

	public static Image imageKillLyingAlt;
	static Image[] frameImagesMoliaFront;

	public static Image[] frameImagesMoliaBack;
	public static Image imageMoliaLying;

	public static Image[] frameImagesOtherBack;
	static Image[] frameImagesGodFront;
	static Image[] frameImagesKillFront;

	/**
	 * Slot passed to stage.hud.setMarkerState. It stays -1 until setLane receives a non-negative
	 * value.
	 */
	public byte lane;

	int pathPoints[][];

	/**
	 * Static, so each construction replaces it for every actor.
	 */
	private static GameScreen stage;

	byte scriptStep; // phase within the current script

	/**
	 * Flight ticks of a shot, used as n in its arc formula. setType(SHOT_TYPE) resets it.
	 */
	private int shotCount;
	/**
	 * Row of WEAPONS the player fires from.
	 */
	public static byte weaponIndex = 0;

	/**
	 * Leaves the actor inactive with type -1, so it does nothing until setType is called. It also
	 * replaces the static stage and spriteImages for all actors.
	 */
	public Actor(GameScreen world) {
		facingLeft = false;
		frozen = false;
		crouching = false;
		hitbox = new byte[4];
		frameIndex = 0;
		x = 0;
		tileX = 0;
		y = 0;
		tileY = 0;
		offsetX = 0;
		offsetY = 0;
		spriteWidth = 0;
		spriteHeight = 0;
		scriptIndex = 0;
		frameCount = 0;
		life = 10;
		type = -1;
		scriptStep = 0;
		maxWait = 1;
		attackDelay = 12;
		speedStep = 3;
		pauseTimer = 0;
		attackTimer = 0;
		shotCount = 0;
		ownerType = -1;
		lifeTime = 25;
		ageTicks = 0;
		tickCounter = 0;
		lane = -1;

		stage = world;
		MenuScreen menu = MainMidlet.instance.menuScreen;
		spriteImages = menu.sprites;
	}

	/**
	 * Snaps x and y to the current cell. Case 2 centres horizontally on the row top, and case 5
	 * also moves 8 down; with a tile width of 16, tileX 3 gives x 56. Other values change nothing.
	 */
	public void setAnimState(int state) {
		switch (state) {
		case 2:
			x = tileX * stage.tileWidth + 8;
			y = tileY * stage.tileHeight;
			break;
		case 5:
			x = tileX * stage.tileWidth + 8;
			y = tileY * stage.tileHeight + 8;
			break;
		default:
			break;
		}
	}

	/**
	 * Snaps y to the top of the current row, which is used when landing.
	 */
	private void syncY() {
		y = tileY * stage.tileHeight;
	}

	private final boolean isLadder(byte tile) {
		if (tile == 13 || tile == 14) {
			return true;
		}
		return false;
	}

	/**
	 * Cells the player can stand on. Some tiles, such as 7 or 12, are neither ground nor open.
	 * Checks written as !isOpen treat them as blocking, while isGround checks do not count them as
	 * footing.
	 */
	private final boolean isGround(byte tile) {
		if (tile == 0 || tile == 1 || tile == 2 || tile == 3 || tile == 4
				|| tile == 5 || tile == 6 || tile == 8 || tile == 9 || tile == 10
				|| tile == 11 || tile == 16) {
			return true;
		}
		return false;
	}

	// player control and state machine
	private final void updatePlayer() {
		// The 3 by 3 block of cells is read once per tick. Later checks in this tick still see the
		// cells around the starting position, even after move or setTile has shifted the actor.
		byte upLeft = stage.getFrontTile(tileX - 1, tileY - 1);
		byte up = stage.getFrontTile(tileX, tileY - 1);
		byte upRight = stage.getFrontTile(tileX + 1, tileY - 1);
		byte left = stage.getFrontTile(tileX - 1, tileY);
		byte tile = stage.getFrontTile(tileX, tileY);
		byte right = stage.getFrontTile(tileX + 1, tileY);
		byte downLeft = stage.getFrontTile(tileX - 1, tileY + 1);
		byte down = stage.getFrontTile(tileX, tileY + 1);
		byte downRight = stage.getFrontTile(tileX + 1, tileY + 1);

		// Standing states. A held direction either walks 5 pixels or, when the side cell blocks
		// and the cell diagonally above is open or a ladder, climbs a one-tile step. The climb
		// centres the actor, shifts it 16 sideways and plays FRAMES_TURN, which lifts it 16 pixels
		// on its third tick.
		if (script == FRAMES_STAND || script == FRAMES_STEP || script == FRAMES_LOOK) {
			crouching = false;
			if (stage.left) {
				if ((!isOpen(left) && !isLadder(left)) || isGround(upLeft)) {
					if (isGround(left) && (isOpen(upLeft) || isLadder(upLeft))) {
						setAnimState(2);
						move(-16, 0);
						setScript(FRAMES_TURN);
					}
				} else {
					if (script == FRAMES_STAND || script == FRAMES_LOOK) {
						setScript(FRAMES_STEP);
					}
					move(-5, 0);
				}
			} else if (stage.right) {
				if ((!isOpen(right) && !isLadder(right)) || isGround(upRight)) {
					if (isGround(right) && (isOpen(upRight) || isLadder(upRight))) {
						setAnimState(2);
						move(16, 0);
						setScript(FRAMES_TURN);
					}
				} else {
					if (script == FRAMES_STAND || script == FRAMES_LOOK) {
						setScript(FRAMES_STEP);
					}
					move(5, 0);
				}
			} else if (stage.down && tickReady(speedStep)) {
				if (isLadder(down)) {
					script = FRAMES_LADDER;
					// Drops two rows at once and enters FRAMES_LADDER.
					setTile(tileX, tileY + 2);
					setAnimState(2);
				} else {
					script = FRAMES_CHASE;
				}
			} else if (stage.up && tickReady(speedStep)) {
				if (isLadder(up)) {
					script = FRAMES_LADDER;
					setAnimState(2);
				} else if (facingLeft) {
					setScript(FRAMES_PATROL);
				} else {
					setScript(script = FRAMES_PATROL);
				}
			} else if (script != FRAMES_STAND) {
				script = FRAMES_STAND;
			}

			// An open cell below overrides any choice above and starts a fall.
			if (isOpen(down)) {
				script = FRAMES_WAIT;
				setAnimState(2);
			}

			// Weapon 3 plays FRAMES_FIRE, whose branch spawns the shot on the fourth tick. With an
			// empty count it only switches back to slot 0, and this press fires nothing. Clearing
			// stage.fire makes one press produce one action.
			if (stage.fire && tickReady(speedStep) && (script == FRAMES_STAND || script == FRAMES_CHASE)) {
				if (weaponIndex == 3) {
					if (WEAPONS[weaponIndex][1] > 0) {
						setScript(script = FRAMES_FIRE);
						WEAPONS[weaponIndex][1]--;
					} else {
						weaponIndex = 0;
					}
				} else {
					script = FRAMES_LOOK;
					throwItem(crouching);
				}
				stage.fire = false;
			} else {
				showMuzzle = false;
			}
		} else if (script == FRAMES_CHASE || script == FRAMES_JUMP) {
			crouching = true;
			if (stage.up && tickReady(speedStep)) {
				if (!isGround(up)) {
					script = FRAMES_STAND;
				}
				crouching = false;
			} else if (stage.down && tickReady(speedStep)) {
				if (facingLeft) {
					if (isOpen(left) || isLadder(left)) {
						setScript(FRAMES_ALERT);
						lying = true;
					}
				} else if (isOpen(right) || isLadder(right)) {
					setScript(FRAMES_ALERT);
					lying = true;
				}
			} else if (stage.left && tickReady(speedStep)) {
				if (facingLeft) {
					if (!isGround(up)) {
						script = FRAMES_STAND;
					}
					crouching = false;
				}
			} else if (stage.right && tickReady(speedStep)) {
				if (!facingLeft) {
					if (!isGround(up)) {
						script = FRAMES_STAND;
					}
					crouching = false;
				}
			} else if (script != FRAMES_CHASE) {
				script = FRAMES_CHASE;
			}

			if (isOpen(down)) {
				script = FRAMES_WAIT;
			}

			// FRAMES_JUMP is the crouched throw pose. Because crouching is true, throwItem lowers
			// the item and falls back from weapon 3 to slot 0.
			if (stage.fire && tickReady(speedStep)) {
				script = FRAMES_JUMP;
				throwItem(crouching);
				stage.fire = false;
			} else {
				showMuzzle = false;
			}
		} else if (script == FRAMES_PATROL) {
			// Jump arc from the standing row: steps 0 to 3 move 8 across and 3 up, and steps 4 and
			// 5 move 8 across and 8 down. Each move is undone when the cells ahead are not open.
			// The jump ends in FRAMES_STAND when the cell below is no longer open after step 4, or
			// in FRAMES_WAIT after step 6.
			if (scriptStep == 0) {
				// Restarts the jump animation at frame 0 and aligns y with the row before the arc
				// starts.
				scriptIndex = 2000;
				syncY();
			}
			if (facingLeft) {
				// A ladder met sideways during the jump is grabbed at once.
				if (isLadder(left)) {
					setTile(tileX - 1, tileY);
					setAnimState(2);
					script = FRAMES_LADDER;
				} else {
					if (scriptStep <= 3) {
						int logicX = -8;
						int logicY = -3;
						move(logicX, logicY);
						if (!isOpen(upLeft) || !isOpen(left)) {
							move(-logicX, -logicY);
							if (isOpen(down)) {
								script = FRAMES_WAIT;
							}
						}
					}
					if (scriptStep >= 4 && scriptStep <= 5) {
						int logicX = -8;
						int logicY = 8;
						move(logicX, logicY);
						// Landing on a ledge: ground lies diagonally ahead and below while the
						// cells ahead and below are open. The move is undone, the actor steps into
						// the next column, snaps to the row and stands.
						if (isGround(downLeft) && isOpen(left) && isOpen(down)) {
							move(-logicX, -logicY);
							setTile(tileX - 1, tileY);
							syncY();
							script = FRAMES_STAND;
						}
						if (!isOpen(downLeft) || !isOpen(left)) {
							move(-logicX, 0);
						}
						if (isGround(down)) {
							move(0, -logicY);
						}
					}
				}
			} else if (isLadder(right)) {
				setTile(tileX + 1, tileY);
				setAnimState(2);
				script = FRAMES_LADDER;
			} else {
				if (scriptStep <= 3) {
					int logicX = 8;
					int logicY = -3;
					move(logicX, logicY);
					if (!isOpen(right) || !isOpen(upRight)) {
						move(-logicX, -logicY);
						if (isOpen(down)) {
							script = FRAMES_WAIT;
						}
					}
				}
				if (scriptStep >= 4 && scriptStep <= 5) {
					int logicX = 8;
					int logicY = 8;
					move(logicX, logicY);
					if (isGround(downRight) && isOpen(right) && isOpen(down)) {
						move(-logicX, -logicY);
						setTile(tileX + 1, tileY);
						syncY();
						script = FRAMES_STAND;
					}
					if (!isOpen(right) || !isOpen(downRight)) {
						move(-logicX, 0);
					}
					if (isGround(down)) {
						move(0, -logicY);
					}
				}
			}
			if (!isOpen(down) && scriptStep >= 4) {
				syncY();
				script = FRAMES_STAND;
				scriptStep = 0;
			}
			if (isOpen(down) && scriptStep >= 6) {
				script = FRAMES_WAIT;
			}
			if (script == FRAMES_PATROL) {
				scriptStep++;
			}
		} else if (script == FRAMES_LADDER) {
			// Moves 5 pixels a tick along the ladder. Going down past the last ladder cell
			// switches to a fall.
			if (stage.down) {
				if (isLadder(down)) {
					move(0, 5);
				} else {
					script = FRAMES_WAIT;
					move(0, 8);
				}
			} else if (stage.up) {
				if (isLadder(up)) {
					move(0, -5);
				}
				// At the top, an open cell above moves the actor up one row and into the crouch
				// state.
				if (isOpen(up)) {
					setTile(tileX, tileY - 1);
					script = FRAMES_CHASE;
					setAnimState(2);
				}
			} else if (stage.left) {
				if (isOpen(left) && isOpen(downLeft)) {
					script = FRAMES_WAIT;
					setTile(tileX - 1, tileY);
					syncY();
				} else if ((isOpen(upLeft) || isLadder(upLeft)) && isGround(left)) {
					setTile(tileX - 1, tileY);
					setAnimState(2);
					setScript(FRAMES_TURN);
				}
			} else if (stage.right) {
				if (isOpen(right) && isOpen(downRight)) {
					script = FRAMES_WAIT;
					setTile(tileX + 1, tileY);
					syncY();
				} else if ((isOpen(upRight) || isLadder(upRight)) && isGround(right)) {
					setTile(tileX + 1, tileY);
					setAnimState(2);
					setScript(FRAMES_TURN);
				}
			} else {
				// Holds the frame while no key is pressed. If scriptIndex is 1, it becomes 0,
				// stepScript shows script[0] and sets it back to 1, so the same frame repeats.
				scriptIndex--;
			}
		} else if (script == FRAMES_WAIT) {
			// Falls 8 pixels a tick while the cell below is open, drifting 5 sideways
			// when a held direction also qualifies. Lands in FRAMES_STAND with y snapped to the
			// row.
			if (isOpen(down)) {
				if (stage.left && (isOpen(left) || isLadder(left)) && isOpen(downLeft)) {
					move(-5, 8);
				} else if (stage.right && (isOpen(right) || isLadder(right)) && isOpen(downRight)) {
					move(5, 8);
				} else {
					move(0, 8);
				}
			} else {
				script = FRAMES_STAND;
				syncY();
			}
			scriptStep++;
		} else if (script == FRAMES_ALERT) {
			lying = true;
			if (isOpen(down)) {
				script = FRAMES_WAIT;
				lying = false;
			}
			// Slides 8 pixels a tick toward the facing side for up to four steps. It ends early
			// when the side cell is neither open nor a ladder.
			if (scriptStep < 4) {
				if (facingLeft) {
					if (!isOpen(left) && !isLadder(left)) {
						script = FRAMES_CHASE;
						lying = false;
					} else {
						move(-8, 0);
					}
				} else if (!isOpen(right) && !isLadder(right)) {
					script = FRAMES_CHASE;
					lying = false;
				} else {
					move(8, 0);
				}
			} else {
				script = FRAMES_CHASE;
				lying = false;
			}
			scriptStep++;
		} else if (script == FRAMES_TURN) {
			// Tick 0 restarts the animation, tick 2 lifts the actor 16 pixels and tick 3 returns
			// to standing. This relies on setScript having reset scriptStep to 0.
			if (scriptStep == 0) {
				scriptIndex = 2000;
			} else if (scriptStep != 1) {
				if (scriptStep == 2) {
					move(0, -16);
				} else {
					script = FRAMES_STAND;
				}
			}
			scriptStep++;
		} else if (script == FRAMES_SPAWN) {
			if (scriptStep >= 1) {
				script = FRAMES_STAND;
			}
			scriptStep++;
		} else if (script == FRAMES_FIRE) {
			if (scriptStep >= 3) {
				script = FRAMES_STAND;
				Actor shot = stage.acquireInactive();
				if (shot != null) {
					shot.setPosition(x, y - 20);
					shot.setType(SHOT_TYPE);
					shot.facingLeft = facingLeft;
					shot.ownerType = type;
				}
			}
			scriptStep++;
		}

		// Keys 7 and 9 start the slide left or right when the player stands on something and that
		// side is open or a ladder. All three key checks use tickReady, so they share the input
		// delay with the moves above.
		if (stage.num7Held && tickReady(speedStep)) {
			if ((isOpen(left) || isLadder(left)) && !isOpen(down)) {
				facingLeft = true;
				setScript(FRAMES_ALERT);
				lying = true;
			}
		} else if (stage.num9Held && tickReady(speedStep)) {
			if ((isOpen(right) || isLadder(right)) && !isOpen(down)) {
				facingLeft = false;
				setScript(FRAMES_ALERT);
				lying = true;
			}
		} else if (stage.num0Held && tickReady(speedStep)) {
			// cycle to the next weapon that still has a count
			do {
				weaponIndex++;
				if (weaponIndex >= WEAPONS.length) {
					weaponIndex = 0;
				}
			} while (WEAPONS[weaponIndex][1] == 0);
		}

		// Facing is updated after the state logic, so a jump or throw in this tick uses the
		// previous facing.
		if (stage.left) {
			facingLeft = true;
		} else if (stage.right) {
			facingLeft = false;
		}

		if (script != FRAMES_ALERT) {
			lying = false;
		}

		// Standing hitbox is 14 by 28 from (7, 4). The low 18 by 16 box from (5, 16) applies while
		// crouched, sliding or throwing crouched.
		if (script != FRAMES_CHASE && script != FRAMES_ALERT && script != FRAMES_JUMP) {
			setHitbox(7, 4, 14, 28);
		} else {
			setHitbox(5, 16, 18, 16);
		}

		// tiles 19-22 are pickups and triggers
		if (tile >= 19 && tile <= 22) {
			// Tile 19 rolls a random drop and tile 20 heals to 10; both clear the cell. Tile 21
			// clears the cell after spawning a burst. Tile 22 stays in place, so stage.addEffect
			// runs on every tick the player stands on it.
			if (tile == 19) {
				rollDrop();
			} else if (tile == 20) {
				life = 10;
				flagHealed = true;
				stage.setFrontTile(tileX, tileY, (byte) -1);
			} else if (tile == 21) {
				script = FRAMES_SPAWN;
				// Spawns a shot already in its death phase on this cell, owned by TYPE_ENEMY, so
				// updateItem tests it against stage.player only.
				Actor shot = stage.acquireInactive();
				if (shot != null) {
					shot.setType(SHOT_TYPE);
					shot.setTile(tileX, tileY);
					shot.ownerType = TYPE_ENEMY;
					shot.setAnimState(5);
					shot.script = FRAMES_DEATH;
					shot.scriptStep = 1;
				}
				stage.setFrontTile(tileX, tileY, (byte) -1);
			} else if (tile == 22) {
				stage.addEffect(tileX, tileY);
			}
		}

		if (life <= 0) {
			// Lives stops at 0; the game is over when none remain, otherwise a life is lost.
			if (stage.lives > 0) {
				stage.lives--;
			}
			if (stage.lives == 0) {
				stage.setState(GameScreen.STATE_GAME_OVER);
			} else {
				stage.setState(GameScreen.STATE_LIFE_LOST);
			}
		}
	}

	/**
	 * Returns early for inactive actors and for sprites wholly outside the camera rectangle. The
	 * screen position is the world top-left minus the camera offset.
	 */
	public final void draw(Graphics g) {
		if (!active) {
			return;
		}

		if ((x + spriteWidth) - offsetX < stage.cameraX || x - offsetX > stage.cameraX + stage.viewWidth) {
			return;
		}

		if ((y + spriteHeight) - offsetY < stage.cameraY || y - offsetY > stage.cameraY + stage.viewHeight) {
			return;
		}

		int drawX = x - stage.cameraX - offsetX;
		int drawY = y - stage.cameraY - offsetY;

		if (!lying) {
			g.setClip(drawX, drawY, spriteWidth, spriteHeight);

			// Facing right uses the front arrays and facing left the back arrays. TYPE_GUN and
			// TYPE_ENEMY share one image set, and every other type uses the item frames.
			if (!facingLeft) {
				if (type == 0) {
					g.drawImage(frameImagesDartFront[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_GIRL) {
					g.drawImage(frameImagesMoliaFront[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_ENEMY || type == TYPE_GUN) {
					g.drawImage(frameImagesKillFront[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_BOSS) {
					g.drawImage(frameImagesGodFront[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(spriteImages[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (type == 0) {
					g.drawImage(frameImagesDartBack[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_GIRL) {
					g.drawImage(frameImagesMoliaBack[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_BOSS) {
					g.drawImage(frameImagesGodBack[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_ENEMY || type == TYPE_GUN) {
					g.drawImage(frameImagesKillBack[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(frameImagesOtherBack[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// lying sprite: width and height swap
			int clipHeight = 4;

			// Vertical shift of the clip for the lying pose: 4 by default, 8 for the walkers and
			// 12 for TYPE_GIRL.
			if (type == TYPE_GUN || type == TYPE_ENEMY) {
				clipHeight = 8;
			} else if (type == TYPE_GIRL) {
				clipHeight = 12;
			}

			g.setClip(drawX, drawY + clipHeight, spriteHeight, spriteWidth);

			// Only type 0 facing left passes frame 1 to drawSpriteFrame; every other lying image
			// uses frame 0. No lying image is drawn for other types.
			if (facingLeft) {
				if (type == 0) {
					MenuScreen.drawSpriteFrame(imageDartLying, g, drawX, drawY + 16, 32, 16, 1, false);
				} else if (type == TYPE_BOSS) {
					MenuScreen.drawSpriteFrame(imageGodLying, g, drawX, drawY + 17, 32, 17, 0, false);
				} else if (type == TYPE_GIRL) {
					MenuScreen.drawSpriteFrame(imageMoliaLying, g, drawX, drawY + 24, 27, 7, 0, false);
				} else if (type == TYPE_ENEMY) {
					MenuScreen.drawSpriteFrame(imageKillLyingAlt, g, drawX, drawY + 24, 31, 9, 0, false);
				} else if (type == TYPE_GUN) {
					MenuScreen.drawSpriteFrame(imageKillLying, g, drawX, drawY + 24, 31, 7, 0, false);
				}
			} else {
				if (type == TYPE_GIRL) {
					MenuScreen.drawSpriteFrame(imageMoliaLying, g, drawX, drawY + 24, 27, 7, 0, false);
				} else if (type == TYPE_ENEMY) {
					MenuScreen.drawSpriteFrame(imageKillLyingAlt, g, drawX, drawY + 24, 31, 9, 0, false);
				} else if (type == TYPE_GUN) {
					MenuScreen.drawSpriteFrame(imageKillLying, g, drawX, drawY + 24, 31, 7, 0, false);
				} else if (type == 0) {
					MenuScreen.drawSpriteFrame(imageDartLying, g, drawX, drawY + 16, 32, 16, 0, false);
				} else if (type == TYPE_BOSS) {
					MenuScreen.drawSpriteFrame(imageGodLying, g, drawX, drawY + 17, 32, 17, 0, false);
				}
			}
		}

		// Resets the clip to the 128 by 128 area at the origin before drawing the overlays.
		g.setClip(0, 0, 128, 128);

		if (type == 0) {
			// Muzzle flash uses item frame 5. It is drawn 26 pixels left of the anchor when facing
			// left or 12 right when facing right, 11 pixels above, and 6 pixels lower while
			// crouching.
			if (showMuzzle) {
				int y2 = y - stage.cameraY - 11;
				if (crouching) {
					y2 += 6;
				}
				int x2 = facingLeft ? x - stage.cameraX - 26 : x - stage.cameraX + 12;
				if (facingLeft) {
					g.drawImage(frameImagesOtherBack[5], x2, y2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(spriteImages[5], x2, y2, Graphics.TOP | Graphics.LEFT);
				}
				showMuzzle = false;
			}

			// The icon index into spriteImages, chosen from the first set flag.
			int blinkFrame = -1;
			if (flagLifeUp) {
				blinkFrame = 20;
			} else if (flagBombs) {
				blinkFrame = 1;
			} else if (flagKnives) {
				blinkFrame = 2;
			} else if (flagShots) {
				blinkFrame = 3;
			} else if (flagHealed) {
				blinkFrame = 19;
			}

			if (blinkFrame != -1) {
				// The icon bobs by blinkTick % 4 * 2, that is 0, 2, 4 or 6 pixels. After blinkTick
				// passes 15 (17 draws) every flag clears. Only the first set flag is shown, in the
				// order life up, bombs, knives, shots, healed.
				g.drawImage(spriteImages[blinkFrame], x - stage.cameraX - 7,
						y + hitbox[1] - stage.cameraY - 40 - blinkTick % 4 * 2, Graphics.TOP | Graphics.LEFT);
				if (blinkTick++ > 15) {
					blinkTick = 0;
					flagHealed = false;
					flagShots = false;
					flagKnives = false;
					flagBombs = false;
					flagLifeUp = false;
				}
			}
		}

		g.setClip(0, 0, 128, 128);

		// life bar: red background, green current life
		if (type < TYPE_COIN && life > 0) {
			g.setColor(0xFF0000);
			g.drawRect(x - stage.cameraX - 7, y + hitbox[1] - stage.cameraY - 25, 14, 1);
			g.setColor(0x00FF00);
			g.drawRect(x - stage.cameraX - 7, y + hitbox[1] - stage.cameraY - 25, life * 14 / maxLife, 1);
		}
	}

	/**
	 * Clears every flag first so only the new icon shows, then uses nextRandom % 100. From 0 to 9
	 * it gives a life, capped at 10 lives. From 10 to 39 it adds 4 bombs, from 40 to 69 adds 40
	 * knives, and from 70 to 99 adds 3 shots. Each count is capped at 100 and the weapon is
	 * selected, so 80 knives become 100 rather than 120. A negative roll matches no bucket and
	 * only clears the cell.
	 */
	private final void rollDrop() {
		flagHealed = false;
		flagShots = false;
		flagKnives = false;
		flagBombs = false;
		flagLifeUp = false;
		int rand = MenuScreen.nextRandom() % 100;
		if (rand >= 0 && rand < 10) {
			flagLifeUp = true;
			stage.lives++;
			if (stage.lives > 10) {
				stage.lives = 10;
			}
		} else if (rand >= 10 && rand < 40) {
			flagBombs = true;
			if (WEAPONS[1][1] + 4 > 100) {
				WEAPONS[1][1] = 100;
			} else {
				WEAPONS[1][1] += 4;
			}
			weaponIndex = 1;
		} else if (rand >= 40 && rand < 70) {
			flagKnives = true;
			if (WEAPONS[2][1] + 40 > 100) {
				WEAPONS[2][1] = 100;
			} else {
				WEAPONS[2][1] += 40;
			}
			weaponIndex = 2;
		} else if (rand >= 70 && rand < 100) {
			flagShots = true;
			WEAPONS[3][1] += 3;
			if (WEAPONS[3][1] > 100) {
				WEAPONS[3][1] = 100;
			}
			weaponIndex = 3;
		}
		stage.setFrontTile(tileX, tileY, (byte) -1);
	}

	// projectiles and thrown items
	private final void updateItem() {
		// Cell the item occupies now, used below to end its flight.
		byte tile = stage.getFrontTile(tileX, tileY);
		// Items owned by type 0 hit the first overlapping live actor below TYPE_COIN other than
		// types 0 and TYPE_GIRL, then stop scanning, so one item damages at most one target per
		// tick. Items with any other owner only test stage.player.
		if (ownerType == 0) {
			for (int i = 0; i < stage.sprites.length; i++) {
				Actor target = stage.sprites[i];
				if (target != null && target.active && target.type < TYPE_COIN && target.type != 0
						&& target.type != TYPE_GIRL && overlaps(target)) {
					// Hit reactions reset the target's scriptStep. A TYPE_GUN at rest that is not
					// crouching goes to FRAMES_PREP, a TYPE_ENEMY in FRAMES_ROLL goes to
					// FRAMES_PUSH, and a boss in FRAMES_BREATHE goes to FRAMES_SLASH.
					if (target.type == TYPE_GUN) {
						if (!target.crouching && target.script == FRAMES_REST) {
							target.script = FRAMES_PREP;
						}
					} else if (target.type == TYPE_ENEMY) {
						if (target.script == FRAMES_ROLL) {
							target.script = FRAMES_PUSH;
						}
					} else if (target.type == TYPE_BOSS && target.script == FRAMES_BREATHE) {
						target.script = FRAMES_SLASH;
					}
					target.scriptStep = 0;

					// Coins and knives deal 2 and bombs deal 6, and each is then removed. A shot
					// deals 6 once and then enters its death phase; the FRAMES_DEATH check stops
					// further damage to targets.
					if (type == TYPE_COIN || type == TYPE_KNIFE) {
						target.life -= 2;
						active = false;
					} else if (type == TYPE_BOMB) {
						target.life -= 6;
						active = false;
					} else if (type == SHOT_TYPE && script != FRAMES_DEATH) {
						target.life -= 6;
						script = FRAMES_DEATH;
						scriptStep = 1;
					}
					break;
				}
			}
		} else if (overlaps(stage.player) && stage.player.active) {
			if (stage.player.script == FRAMES_STAND) {
				stage.player.setScript(FRAMES_SPAWN);
			}
			if (type == SHOT_TYPE) {
				if (script != FRAMES_DEATH) {
					script = FRAMES_DEATH;
					scriptStep = 1;
				}
				stage.player.life -= 6;
			} else {
				active = false;
				stage.player.life -= 2;
			}
		}

		// A tile neither open nor ladder ends the flight. Shots start FRAMES_DEATH and other items
		// FRAMES_FALL, both with scriptStep 1; from there scriptStep rises each tick and the item
		// deactivates when it passes 4, four ticks later.
		if (!isOpen(tile) && !isLadder(tile)) {
			if (type == SHOT_TYPE) {
				if (script != FRAMES_DEATH) {
					syncY();
					script = FRAMES_DEATH;
					scriptStep = 1;
				}
			} else if (script != FRAMES_FALL) {
				script = FRAMES_FALL;
				scriptStep = 1;
			}
		}

		// scriptStep 0 means the item is still flying. The shot's arc is dy = (n*n*2/9 - 10)/3
		// with integer division: n 0 gives -3, n 3 gives -2, n 7 gives 0 and n 10 gives 4. Knives
		// move 13 pixels a tick, and other items move 8.
		if (active) {
			if (scriptStep == 0) {
				if (type == SHOT_TYPE) {
					// arc: rises first, then falls
					int dy = (shotCount * shotCount * 2 / 9 - 10) / 3;
					move(facingLeft ? -5 : 5, dy);
					shotCount++;
				} else if (type == TYPE_KNIFE) {
					move(facingLeft ? -13 : 13, 0);
				} else {
					move(facingLeft ? -8 : 8, 0);
				}
			} else {
				// During the end phase the shot's hitbox grows to 16 by 16, covering the whole
				// sprite, while scriptStep counts toward removal.
				if (type == SHOT_TYPE) {
					setHitbox(0, 0, 16, 16);
				}
				scriptStep++;
			}

			if (scriptStep > 4) {
				active = false;
			}

			// Items reaching the 5-pixel margin that update clamps to are removed rather than held
			// at the edge.
			if (x <= 5 || x >= stage.mapWidth - 5) {
				active = false;
			}
		}

		ageTicks++;
		if (ageTicks > lifeTime) {
			active = false;
		}

		// Bombs last at most six ticks: ageTicks reaches 7 on the seventh update and removes the
		// bomb.
		if (type == TYPE_BOMB && ageTicks > 6) {
			active = false;
		}
	}

	/**
	 * Maps weaponIndex to the item type. Weapon 3 while crouched falls back to slot 0 permanently.
	 * An empty bomb or knife slot throws a coin and resets the slot, while a stocked one is
	 * decremented before a free actor is requested. The item starts 16 pixels ahead, 3 pixels
	 * below or above the anchor.
	 */
	private final void throwItem(boolean crouching) {
		int thrown = 0;

		if (weaponIndex == 3 && crouching) {
			weaponIndex = 0;
		}
		if (weaponIndex == 0) {
			thrown = TYPE_COIN;
		} else if (weaponIndex == 1) {
			thrown = TYPE_BOMB;
			if (WEAPONS[weaponIndex][1] <= 0) {
				thrown = TYPE_COIN;
				weaponIndex = 0;
			} else {
				WEAPONS[weaponIndex][1]--;
			}
		} else if (weaponIndex == 2) {
			thrown = TYPE_KNIFE;
			if (WEAPONS[weaponIndex][1] <= 0) {
				thrown = TYPE_COIN;
				weaponIndex = 0;
			} else {
				WEAPONS[weaponIndex][1]--;
			}
		}

		Actor item = stage.acquireInactive();

		if (item != null) {
			if (crouching) {
				item.setPosition(facingLeft ? x - 16 : x + 16, y + 3);
			} else {
				item.setPosition(facingLeft ? x - 16 : x + 16, y - 3);
			}
			item.setType((byte) thrown);
			item.facingLeft = facingLeft;
			item.ownerType = type;
			showMuzzle = true;
			MenuScreen.playSound(1);
		}
	}

	/**
	 * Returns the x and y offset of each frame in row-major order. A 64 by 32 image with 16 by 16
	 * frames gives 4 columns and 2 rows, so 8 entries, and entry 5 is (16, 16). Leftover pixels
	 * are dropped by integer division. A null image or a zero size throws
	 * IllegalArgumentException.
	 */
	public final int[][] buildFrameClips(Image image, int frameWidth, int frameHeight) {
		if (image == null || frameWidth == 0 || frameHeight == 0) {
			throw new IllegalArgumentException("error in getFrameClip().");
		}

		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		int columns = imgWidth / frameWidth;
		int[][] frameArray = new int[columns * (imgHeight / frameHeight)][2];
		for (int row = 0; row < imgHeight / frameHeight; row++) {
			for (int col = 0; col < columns; col++) {
				frameArray[row * columns + col][0] = col * frameWidth;
				frameArray[row * columns + col][1] = row * frameHeight;
			}
		}
		return frameArray;
	}

	private final void updateBoss() {
		if (life <= 0) {
			// The script check makes this run once; the actor deactivates after about 30 more
			// ticks.
			if (script != FRAMES_ENEMY_HIT) {
				life = 0;
				setTile(tileX, 12);
				script = FRAMES_ENEMY_HIT;
				scriptStep = 0;
				stage.hud.setMarkerState(lane, -1);
			}
			if (++scriptStep > 30) {
				active = false;
			}
			return;
		}
		Actor player = stage.player;

		// Cells to the left, to the right and below, used for dodging and falling.
		byte tile = stage.getFrontTile(tileX - 1, tileY);
		byte tile2 = stage.getFrontTile(tileX + 1, tileY);
		byte tile3 = stage.getFrontTile(tileX, tileY + 1);

		// types of player-owned items in the surrounding cells
		byte upLeftType = 0;
		byte upType = 0;
		byte upRightType = 0;
		byte leftType = 0;
		byte rightType = 0;
		byte downLeftType = 0;
		byte downType = 0;
		byte downRightType = 0;

		// Records the type of each active item owned by type 0 in the eight surrounding cells.
		// When several items share a cell, the later one in stage.sprites wins, and an item in the
		// boss's own cell is not recorded.
		for (int i = 0; i < stage.sprites.length; i++) {
			Actor entity = stage.sprites[i];
			if (entity != null && entity.active && entity.ownerType == 0) {
				if (entity.tileX == tileX - 1 && entity.tileY == tileY - 1) {
					upLeftType = entity.type;
				} else if (entity.tileX == tileX && entity.tileY == tileY - 1) {
					upType = entity.type;
				} else if (entity.tileX == tileX + 1 && entity.tileY == tileY - 1) {
					upRightType = entity.type;
				} else if (entity.tileX == tileX - 1 && entity.tileY == tileY) {
					leftType = entity.type;
				} else if (entity.tileX == tileX + 1 && entity.tileY == tileY) {
					rightType = entity.type;
				} else if (entity.tileX == tileX - 1 && entity.tileY == tileY + 1) {
					downLeftType = entity.type;
				} else if (entity.tileX == tileX && entity.tileY == tileY + 1) {
					downType = entity.type;
				} else if (entity.tileX == tileX + 1 && entity.tileY == tileY + 1) {
					downRightType = entity.type;
				}
			}
		}

		if (player.x - x > 0) {
			facingLeft = false;
		} else {
			facingLeft = true;
		}

		// The row clamp affects only this tick's checks, because update recomputes tileY from y
		// afterwards.
		if (tileY > 12) {
			tileY = 12;
		}

		// The item types are positive, so a nonzero sum means an item is nearby, which interrupts
		// a shot or a slash.
		if (upLeftType + upType + upRightType + leftType + rightType + downLeftType + downType + downRightType != 0
				&& (script == FRAMES_SHOOT || script == FRAMES_SLASH)) {
			setScript(FRAMES_BREATHE);
		}

		// Dodging. An item at the side makes the boss step 16 away when it is a shot and the far
		// side is open; otherwise the boss jumps with FRAMES_SWING. Items diagonally above cause a
		// step away from shots, or a duck into FRAMES_HIDE for other items. A shot directly above
		// causes a sidestep, trying the left first.
		if (script == FRAMES_BREATHE) {
			if (leftType != 0) {
				if (isOpen(tile2) && leftType == SHOT_TYPE) {
					move(16, 0);
				} else {
					setScript(FRAMES_SWING);
				}
			}
			if (rightType != 0) {
				if (isOpen(tile) && rightType == SHOT_TYPE) {
					move(-16, 0);
				} else {
					setScript(FRAMES_SWING);
				}
			}
			if (upLeftType != 0) {
				if (upLeftType == SHOT_TYPE) {
					move(16, 0);
				} else {
					setScript(FRAMES_HIDE);
				}
			}
			if (upRightType != 0) {
				if (upRightType == SHOT_TYPE) {
					move(-16, 0);
				} else {
					setScript(FRAMES_HIDE);
				}
			}
			if (upType != 0 && upType == SHOT_TYPE) {
				if (isOpen(tile)) {
					move(-16, 0);
				} else if (isOpen(tile2)) {
					move(16, 0);
				}
			}
			if (script == FRAMES_BREATHE) {
				// Attacks only from 3 to 7 tiles away and only once attackTimer exceeds 15;
				// outside that band it switches to FRAMES_CROUCH. Two chances in three throw a
				// knife, placed low when stage.player is crouching; one in three fires a shot. A
				// negative nextRandom result skips the attack but still resets the timer.
				if (Math.abs(player.tileX - tileX) <= 7 && Math.abs(player.tileX - tileX) >= 3) {
					if (attackTimer > 15) {
						switch (MenuScreen.nextRandom() % 3) {
						case 0:
						case 1:
							if (player.crouching) {
								setScript(FRAMES_HURT);
								break;
							}
							setScript(FRAMES_THROW);
							break;
						case 2:
							setScript(FRAMES_SHOOT);
							break;
						default:
							break;
						}
						scriptStep = 0;
						attackTimer = 0;
					}
				} else {
					setScript(FRAMES_CROUCH);
				}
			}
			// Falls 8 pixels a tick over an open cell and snaps to the row on ground.
			if (isOpen(tile3)) {
				move(0, 8);
			}
			if (isGround(tile3)) {
				syncY();
			}
		}

		// This chain follows the FRAMES_BREATHE block instead of joining it, so a state chosen
		// there runs its first step in the same tick. FRAMES_CROUCH keeps a distance of 3 to 4
		// tiles: it approaches 5 pixels a tick beyond 4 tiles. Closer than 3, it backs off 5
		// pixels, or moves 32 pixels toward the player when the cell behind is blocked.
		if (script == FRAMES_CROUCH) {
			int distance = Math.abs(player.tileX - tileX);
			if (distance > 4) {
				move(facingLeft ? -5 : 5, 0);
			} else if (distance < 3) {
				if (facingLeft) {
					if (isOpen(tile2)) {
						move(5, 0);
					} else {
						move(-32, 0);
					}
				} else if (isOpen(tile)) {
					move(-5, 0);
				} else {
					move(32, 0);
				}
			} else {
				setScript(FRAMES_BREATHE);
			}
		} else if (script == FRAMES_SWING) {
			// Jump arc: steps 0 and 1 rise 16 pixels each and steps 2 and 3 fall 16 each. Within 3
			// tiles of the player the boss drifts 8 pixels away when that side is open. Step 4
			// snaps to the row and returns to FRAMES_BREATHE.
			int stepX = 0;
			if (Math.abs(player.tileX - tileX) < 3) {
				if (facingLeft && isOpen(tile2)) {
					stepX = 8;
				}
				if (!facingLeft && isOpen(tile)) {
					stepX = -8;
				}
			}

			if (scriptStep == 0) {
				move(stepX, -16);
			} else if (scriptStep == 1) {
				move(stepX, -16);
			} else if (scriptStep == 2) {
				move(stepX, 16);
			} else if (scriptStep == 3) {
				move(stepX, 16);
			} else {
				syncY();
				setScript(FRAMES_BREATHE);
			}
			// An item below restarts the jump. setScript sets scriptStep to 0, and the increment
			// at the end of the tick makes the next tick run step 1.
			if (downLeftType != 0 || downType != 0 || downRightType != 0) {
				setScript(FRAMES_SWING);
			}
		} else if (script == FRAMES_THROW || script == FRAMES_HURT) {
			// The knife spawns on the same tick the attack is chosen, at y - 4 for FRAMES_THROW or
			// y + 4 for FRAMES_HURT. The boss then ducks in FRAMES_HIDE with scriptStep reset.
			Actor knife = stage.acquireInactive();
			if (knife != null) {
				knife.setType(TYPE_KNIFE);
				if (script == FRAMES_THROW) {
					knife.setPosition(x, y - 4);
				} else {
					knife.setPosition(x, y + 4);
				}
				knife.facingLeft = facingLeft;
				knife.ownerType = type;
			}

			if (script == FRAMES_BREATHE) {
				script = FRAMES_BREATHE;
			} else {
				script = FRAMES_HIDE;
			}
			scriptStep = 0;
		} else if (script == FRAMES_SHOOT) {
			// Chosen with scriptStep 0, which the end-of-tick increment makes 1. The following
			// ticks see 1, 2 and 3, so the shot fires on the third tick after the choice.
			if (scriptStep > 2) {
				Actor shot = stage.acquireInactive();
				if (shot != null) {
					shot.setType(SHOT_TYPE);
					shot.setPosition(x, y);
					shot.facingLeft = facingLeft;
					shot.ownerType = type;
				}
				setScript(FRAMES_BREATHE);
			}
		} else if (script == FRAMES_HIDE) {
			// While any item is above, the boss uses a low 25 by 16 hitbox. Once the cells are
			// clear it restores the standing box and resumes breathing.
			setHitbox(2, 16, 25, 16);
			if (upLeftType == 0 && upType == 0 && upRightType == 0) {
				setScript(FRAMES_BREATHE);
				setHitbox(5, 4, 17, 28);
			}
		} else if (script == FRAMES_SLASH && scriptStep > 0) {
			setScript(FRAMES_BREATHE);
		}

		// Both counters wrap at 120, which keeps them within the byte range of 127.
		scriptStep++;
		if (scriptStep > 120) {
			scriptStep = 1;
		}
		attackTimer++;
		if (attackTimer > 120) {
			attackTimer = 0;
		}
	}

	private final boolean isOpen(final byte tile) {
		// -1 is the value written when a pickup cell is cleared, so cleared cells are open.
		return tile == -1 || tile >= 17 && tile <= 30 || tile == 33 || tile == 34 || tile == 35;
	}

	/**
	 * The same tiles updatePlayer treats as triggers. Walkers turn back at them.
	 */
	private final boolean isSwitchTile(final byte tile) {
		if (tile == 21 || tile == 22) {
			return true;
		}
		return false;
	}

	public final boolean overlaps(final Actor other) {
		int left = x - offsetX + hitbox[0];
		int right = left + hitbox[2];
		int top = y - offsetY + hitbox[1];
		int bottom = top + hitbox[3];
		int left2 = other.x - other.offsetX + other.hitbox[0];
		int right2 = left2 + other.hitbox[2];
		int top2 = other.y - other.offsetY + other.hitbox[1];
		int bottom2 = top2 + other.hitbox[3];

		// top left
		if (left >= left2 && left <= right2) {
			if (top >= top2 && top <= bottom2) {
				return true;
			}
		}
		// bottom left
		if (left >= left2 && left <= right2) {
			if (bottom >= top2 && bottom <= bottom2) {
				return true;
			}
		}
		// top right
		if (right >= left2 && right <= right2) {
			if (top >= top2 && top <= bottom2) {
				return true;
			}
		}
		// bottom right
		if (right >= left2 && right <= right2) {
			if (bottom >= top2 && bottom <= bottom2) {
				return true;
			}
		}
		// other top left
		if (left2 >= left && left2 <= right) {
			if (top2 >= top && top2 <= bottom) {
				return true;
			}
		}
		// other bottom left
		if (left2 >= left && left2 <= right) {
			if (bottom2 >= top && bottom2 <= bottom) {
				return true;
			}
		}
		// other top right
		if (right2 >= left && right2 <= right) {
			if (top2 >= top && top2 <= bottom) {
				return true;
			}
		}
		// other bottom right
		if (right2 >= left && right2 <= right) {
			if (bottom2 >= top && bottom2 <= bottom) {
				return true;
			}
		}
		return false;
	}

	private final boolean tickReady(int wait) {
		if (tickCounter >= wait) {
			tickCounter = 0;
			return true;
		}
		return false;
	}

	private final void updateWalker() {
		byte upLeft = stage.getFrontTile(tileX - 1, tileY - 1);
		byte upRight = stage.getFrontTile(tileX + 1, tileY - 1);
		byte left = stage.getFrontTile(tileX - 1, tileY);
		byte right = stage.getFrontTile(tileX + 1, tileY);
		byte downLeft = stage.getFrontTile(tileX - 1, tileY + 1);
		byte downRight = stage.getFrontTile(tileX + 1, tileY + 1);

		// TYPE_GUN and TYPE_ENEMY share this logic with different scripts. Patrol is FRAMES_FLY or
		// FRAMES_BEND, rest is FRAMES_REST or FRAMES_ROLL, firing is FRAMES_RUN or FRAMES_WAVE, a
		// hit is FRAMES_PREP or FRAMES_PUSH, and death is FRAMES_DEAD or FRAMES_CLIMB.
		if (script == (type == TYPE_GUN ? FRAMES_FLY : FRAMES_BEND)) {
			// patrol: turn around at edges and walls
			if (isOpen(downLeft) || (!isOpen(left) && !isLadder(left))
					|| (!isOpen(upLeft) && !isLadder(upLeft)) || isSwitchTile(left)) {
				facingLeft = false;
			}
			if (isOpen(downRight) || (!isOpen(right) && !isLadder(right))
					|| (!isOpen(upRight) && !isLadder(upRight)) || isSwitchTile(right)) {
				facingLeft = true;
			}

			if (facingLeft) {
				move(-3, 0);
			} else {
				move(3, 0);
			}
		} else if (script == (type == TYPE_GUN ? FRAMES_REST : FRAMES_ROLL)) {
			facingLeft = stage.player.tileX - tileX <= 0;
			// Waits until pauseTimer reaches maxWait, then counts attackTimer up to attackDelay
			// before switching to the firing script.
			if (pauseTimer >= maxWait) {
				if (attackTimer >= attackDelay) {
					script = type == TYPE_GUN ? FRAMES_RUN : FRAMES_WAVE;
				}
				attackTimer++;
			}
		} else if (script == (type == TYPE_GUN ? FRAMES_RUN : FRAMES_WAVE) || script == FRAMES_GRAB) {
			// Worked cycle with attackDelay = 12: in the rest script attackTimer reaches 12 and
			// becomes 13 as the script switches, so the shot fires on the first tick here. At 15
			// it exceeds attackDelay + 2, resets to 0 and returns to rest. FRAMES_GRAB has no
			// return branch and refires every 15 ticks until the actor leaves range.
			if (attackTimer == attackDelay + 1) {
				if (type == TYPE_GUN) {
					Actor shot = stage.acquireInactive();
					if (shot != null) {
						if (script == FRAMES_GRAB) {
							shot.setPosition(facingLeft ? x - 16 : x + 16, y);
						} else {
							shot.setPosition(facingLeft ? x - 16 : x + 16, y - 5);
						}
						shot.setType(TYPE_BULLET);
						shot.facingLeft = facingLeft;
						shot.ownerType = type;
					}
				} else {
					Actor shot = stage.acquireInactive();
					if (shot != null) {
						shot.setPosition(x, y - 20);
						shot.setType(SHOT_TYPE);
						shot.facingLeft = facingLeft;
						shot.ownerType = type;
					}
				}
			}

			if (attackTimer > attackDelay + 2) {
				attackTimer = 0;
				if (script == FRAMES_WAVE) {
					script = FRAMES_ROLL;
				}
				if (script == FRAMES_RUN) {
					script = FRAMES_REST;
				}
			}
			attackTimer++;
		} else if (script == (type == TYPE_GUN ? FRAMES_PREP : FRAMES_PUSH)) {
			// The hit reaction lasts until scriptStep reaches 2, then the walker returns to its
			// rest script.
			if (scriptStep >= 2) {
				scriptStep = 0;
				script = type == TYPE_GUN ? FRAMES_REST : FRAMES_ROLL;
			}
			scriptStep++;
		}

		if (life > 0) {
			// The player is seen when within one row and fewer than 6 columns. pauseTimer 0 marks
			// the first tick of a sighting, which resets the walker to its rest script. A TYPE_GUN
			// instead takes FRAMES_GRAB one time in five, or whenever the player is one row below
			// it.
			if ((stage.player.tileY == tileY || stage.player.tileY + 1 == tileY || stage.player.tileY - 1 == tileY)
					&& Math.abs(stage.player.tileX - tileX) < 6) {
				if (pauseTimer == 0) {
					script = type == TYPE_GUN ? FRAMES_REST : FRAMES_ROLL;
					if ((MenuScreen.nextRandom() % 5 == 0 || stage.player.tileY - 1 == tileY) && type == TYPE_GUN) {
						script = FRAMES_GRAB;
					}
				}
				facingLeft = stage.player.tileX - tileX <= 0;
				if (pauseTimer < maxWait) {
					pauseTimer++;
				}
			} else {
				// Losing sight of the player clears both timers and resumes patrol.
				pauseTimer = 0;
				attackTimer = 0;
				if (script != (type == TYPE_GUN ? FRAMES_FLY : FRAMES_BEND)) {
					script = type == TYPE_GUN ? FRAMES_FLY : FRAMES_BEND;
				}
			}
		}

		// FRAMES_GRAB uses the low box. The death scripts use an empty box, which overlaps still
		// tests as a single point.
		if (script == FRAMES_GRAB) {
			setHitbox(5, 16, 18, 16);
		} else if (script != FRAMES_DEAD && script != FRAMES_CLIMB) {
			setHitbox(5, 4, 14, 27);
		} else {
			setHitbox(0, 0, 0, 0);
		}

		if (life <= 0) {
			// The script check makes this run once, so setMarkerState(-1) is called once. The actor
			// is drawn lying and deactivates after about 30 more ticks.
			if (script != (type == TYPE_GUN ? FRAMES_DEAD : FRAMES_CLIMB)) {
				script = type == TYPE_GUN ? FRAMES_DEAD : FRAMES_CLIMB;
				life = 0;
				scriptStep = 0;
				lying = true;
				stage.hud.setMarkerState(lane, -1);
			}
			scriptStep++;
		}

		if (life <= 0 && scriptStep > 30) {
			active = false;
		}

		// despawn when far from the player or once a life is lost
		if (tileX > stage.player.tileX + 12 || tileX < stage.player.tileX - 12 || stage.getState() == GameScreen.STATE_LIFE_LOST) {
			// Only living actors call setMarkerState with +1 and deactivate here. Dead ones already
			// called it with -1 and finish their 30-tick count.
			if (life > 0) {
				stage.hud.setMarkerState(lane, 1);
				active = false;
			}
		}

		if (script != FRAMES_GRAB) {
			crouching = false;
		}
	}

	/**
	 * Applies no collision check. Callers undo a move themselves when the cells ahead block it.
	 */
	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Shows script[scriptIndex] and then advances the index. An index out of range, including a
	 * negative one, restarts at 0.
	 */
	private final void stepScript() {
		if (script == null) {
			return;
		}
		if (scriptIndex >= script.length || scriptIndex < 0) {
			scriptIndex = 0;
		}
		setFrame(script[scriptIndex]);
		scriptIndex++;
	}

	/**
	 * Each value is cast to a byte, so it must stay within -128 to 127.
	 */
	public final void setHitbox(int left, int top, int width, int height) {
		hitbox[0] = (byte) left;
		hitbox[1] = (byte) top;
		hitbox[2] = (byte) width;
		hitbox[3] = (byte) height;
	}

	/**
	 * An index outside the type's frame count shows frame 0.
	 */
	public final void setFrame(int sequenceIndex) {
		if (sequenceIndex >= 0 && sequenceIndex < frameCount) {
			frameIndex = sequenceIndex;
		} else {
			frameIndex = 0;
		}
	}

	/**
	 * The only method besides setType that resets scriptStep. States entered by plain assignment
	 * keep the previous count, which matters for states that count steps, such as FRAMES_ALERT,
	 * FRAMES_TURN and FRAMES_FIRE.
	 */
	public final void setScript(byte[] values) {
		script = values;
		scriptStep = 0;
		scriptIndex = 0;
		frameIndex = script[scriptIndex];
	}

	/**
	 * Places the anchor at the cell's top-left corner, without the +8 centring that
	 * setAnimState(2) applies.
	 */
	public final void setTile(int tx, int ty) {
		tileX = tx;
		tileY = ty;
		x = tx * stage.tileWidth;
		y = ty * stage.tileHeight;
	}

	/**
	 * Negative values are ignored, so the current lane is kept.
	 */
	public final void setLane(byte laneAlt) {
		if (laneAlt >= 0) {
			lane = laneAlt;
		}
	}

	/**
	 * Configures the sprite geometry, the hitbox and life for the type. It loads the shared image
	 * arrays only when one of that type's arrays is null, then activates the actor with step, age
	 * and timers cleared. scriptIndex, facingLeft, ownerType, frozen and lane are kept, so callers
	 * set facing and owner after this call.
	 */
	public final void setType(byte newType) {
		switch (newType) {
		case 0:
			script = FRAMES_STAND;
			spriteWidth = 28;
			spriteHeight = 32;
			offsetX = 14;
			offsetY = 16;
			if (frameImagesDartBack == null || frameImagesDartFront == null || imageDartLying == null) {
				frameImagesDartFront = new Image[16];
				frameImagesDartBack = new Image[16];
				String[] frameNames = new String[16];
				// Names are 1-based, with a zero pad below 10: i 0 gives "darte01.png" and i 9
				// gives "darte10.png".
				for (int i = 0; i < frameNames.length; i++) {
					if (i < 9) {
						frameNames[i] = "darte0" + (i + 1) + ".png";
					} else {
						frameNames[i] = "darte" + (i + 1) + ".png";
					}
				}
				frameImagesDartFront = MenuScreen.loadImageFrames("dartef", frameNames);
				frameImagesDartBack = MenuScreen.loadImageFrames("darteb", frameNames);
				imageDartLying = MainMidlet.loadImage("darte1.png");
			}
			frameCount = frameImagesDartBack.length;
			// Spawning type 0 resets the shared counts, weaponIndex and effect flags for every
			// actor.
			weaponIndex = 0;
			setHitbox(7, 4, 14, 28);
			maxLife = 10;
			life = 10;
			blinkTick = 0;
			flagHealed = false;
			flagShots = false;
			flagKnives = false;
			flagBombs = false;
			flagLifeUp = false;
			WEAPONS[1][1] = 5;
			WEAPONS[2][1] = 40;
			WEAPONS[3][1] = 3;
			showMuzzle = false;
			break;

		case TYPE_GIRL:
			script = FRAMES_WAKE;
			spriteWidth = 17;
			spriteHeight = 28;
			offsetX = 8;
			offsetY = 12;
			if (frameImagesMoliaBack == null || frameImagesMoliaFront == null || imageMoliaLying == null) {
				frameImagesMoliaFront = new Image[4];
				frameImagesMoliaBack = new Image[4];
				String[] frameNames = new String[4];
				for (int i = 0; i < frameNames.length; i++) {
					frameNames[i] = "molia0" + (i + 1) + ".png";
				}
				frameImagesMoliaBack = MenuScreen.loadImageFrames("moliab", frameNames);
				frameImagesMoliaFront = MenuScreen.loadImageFrames("moliaf", frameNames);
				imageMoliaLying = MainMidlet.loadImage("molia1.png");
			}
			frameCount = frameImagesMoliaFront.length;
			setHitbox(2, 6, 13, 22);
			maxLife = 10;
			life = 10;
			break;

		case TYPE_BOSS:
			script = FRAMES_BREATHE;
			spriteWidth = 27;
			spriteHeight = 32;
			offsetX = 14;
			offsetY = 16;
			// Requests a garbage collection before loading the boss frames.
			System.gc();
			if (frameImagesGodBack == null || frameImagesGodFront == null || imageGodLying == null) {
				frameImagesGodFront = new Image[12];
				frameImagesGodBack = new Image[12];
				String[] frameNames = new String[12];
				for (int i = 0; i < frameNames.length; i++) {
					if (i < 9) {
						frameNames[i] = "godf0" + (i + 1) + ".png";
					} else {
						frameNames[i] = "godf" + (i + 1) + ".png";
					}
				}
				frameImagesGodFront = MenuScreen.loadImageFrames("godff", frameNames);
				frameImagesGodBack = MenuScreen.loadImageFrames("godfb", frameNames);
				imageGodLying = MainMidlet.loadImage("godf1.png");
			}
			frameCount = frameImagesGodFront.length;
			maxLife = 100;
			life = 100;
			setHitbox(5, 4, 17, 28);
			break;

		case TYPE_GUN:
		case TYPE_ENEMY:
			spriteWidth = 23;
			spriteHeight = 31;
			offsetX = 11;
			offsetY = 15;
			if (frameImagesKillBack == null || frameImagesKillFront == null || imageKillLying == null
					|| imageKillLyingAlt == null) {
				frameImagesKillFront = new Image[13];
				frameImagesKillBack = new Image[13];
				String[] frameNames = new String[13];
				for (int i = 0; i < frameNames.length; i++) {
					if (i < 9) {
						frameNames[i] = "kill0" + (i + 1) + ".png";
					} else {
						frameNames[i] = "kill" + (i + 1) + ".png";
					}
				}
				frameImagesKillFront = MenuScreen.loadImageFrames("killerf", frameNames);
				frameImagesKillBack = MenuScreen.loadImageFrames("killerb", frameNames);
				imageKillLyingAlt = MainMidlet.loadImage("kill2.png");
				imageKillLying = MainMidlet.loadImage("kill1.png");
			}
			frameCount = frameImagesKillBack.length;
			setHitbox(5, 5, 14, 27);
			maxLife = 6;
			life = 6;
			if (newType == TYPE_GUN) {
				script = FRAMES_FLY;
			} else {
				script = FRAMES_BEND;
			}
			break;

		case TYPE_COIN:
			script = FRAMES_HEAL;
			break;

		case TYPE_BOMB:
			script = FRAMES_BOMB;
			break;

		case TYPE_KNIFE:
			script = FRAMES_KEY;
			break;

		case SHOT_TYPE:
			script = FRAMES_HIT;
			shotCount = 0;
			break;

		case TYPE_BULLET:
			script = FRAMES_EXIT;
			break;

		default:
			break;
		}

		// Every item type shares the 16 by 16 item sprite and a 2 by 2 hitbox at (7, 6).
		if (newType >= TYPE_COIN) {
			spriteWidth = 16;
			spriteHeight = 16;
			offsetX = 8;
			offsetY = 8;
			if (spriteImages == null || frameImagesOtherBack == null) {
				spriteImages = new Image[21];
				frameImagesOtherBack = new Image[21];
				String[] frameNames = new String[21];
				for (int i = 0; i < frameNames.length; i++) {
					if (i < 9) {
						frameNames[i] = "other0" + (i + 1) + ".png";
					} else {
						frameNames[i] = "other" + (i + 1) + ".png";
					}
				}
				spriteImages = MenuScreen.loadImageFrames("otherf", frameNames);
				frameImagesOtherBack = MenuScreen.loadImageFrames("otherb", frameNames);
			}
			frameCount = spriteImages.length;
			setHitbox(7, 6, 2, 2);
		}

		type = newType;
		// Needs script to be set, either by a case above or from earlier use of this actor.
		setFrame(script[0]);
		scriptStep = 0;
		ageTicks = 0;
		lying = false;
		attackTimer = 0;
		pauseTimer = 0;
		active = true;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		tileX = this.x / stage.tileWidth;
		tileY = this.y / stage.tileHeight;
	}

	/**
	 * Order per tick: count the tick, run the type's behaviour unless frozen, step the animation,
	 * clamp the anchor to 5 pixels inside the map, and derive the tile. The tile is derived last
	 * so the next tick's neighbour reads match the clamped position.
	 */
	public final void update() {
		if (!active) {
			return;
		}

		tickCounter++;
		// Resets the counter before it can overflow past the int maximum.
		if (tickCounter > 2147483637) {
			tickCounter = 0;
		}

		if (!frozen) {
			switch (type) {
			case 0:
				updatePlayer();
				break;
			case TYPE_BOSS:
				updateBoss();
				break;
			case TYPE_GUN:
			case TYPE_ENEMY:
				updateWalker();
				break;
			case TYPE_COIN:
			case TYPE_BOMB:
			case TYPE_KNIFE:
			case SHOT_TYPE:
			case TYPE_BULLET:
				updateItem();
				break;
			default:
				break;
			}
		}

		stepScript();

		if (x < 5) {
			x = 5;
		}
		if (y < 5) {
			y = 5;
		}
		if (x > stage.mapWidth - 5) {
			x = stage.mapWidth - 5;
		}
		if (y > stage.mapHeight - 5) {
			y = stage.mapHeight - 5;
		}

		tileX = x / stage.tileWidth;
		tileY = y / stage.tileHeight;
	}
}
