/*
 * Plays levels through Phone. A @Before start brings up the main menu, and Phone.play opens a
 * level from the level list and stops the game thread. Each test then advances frames by hand with
 * Phone.tick, places the player with Phone.put and holds keys across frames with Phone.hold.
 * Assertions read private fields such as frontMap, markers, WEAPONS, life and script by
 * reflection, and find actors by type code with Phone.actor, which returns the first active one or
 * null. random replaces the menu class's static Random so that spawns and enemy choices repeat
 * from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 and 8-12: starting and playing a level. */
public class PlayTest
{
	/**
	 * Runs before every test, giving each one a new MIDlet with an in-memory store and the main
	 * menu in state 0, where FIRE opens the level list.
	 */
	@Before
	public void start() throws Exception
	{
		Phone.start(false);
	}

	/**
	 * Unlike Phone.play, this keeps the game thread running, which is why state may already have
	 * moved from play (1) to the opening dialogue (2). With levelMax 2, one DOWN selects level 2.
	 */
	@Test
	public void fireInTheLevelListStartsTheChosenLevel() throws Exception
	{
		Object menu = Phone.menu();
		Phone.set(menu, "levelMax", Integer.valueOf(2));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Object game = Phone.game();
		assertSame(game, Phone.current());
		assertEquals(2, Phone.num(game, "level"));
		// Play, or the level's opening dialogue once the running thread has reached it.
		int state = Phone.num(game, "state");
		assertTrue(state == 1 || state == 2);
		assertEquals(0, Phone.num(menu, "state"));
		assertNotNull(Phone.get(game, "gameThread"));
		assertEquals(Boolean.TRUE, Phone.get(Phone.midlet, "gameStarted"));
	}

	@Test
	public void aLevelLoadsItsMapsMarkersAndStartTileAndDrawsBoardAndMinimap() throws Exception
	{
		Object game = Phone.play(4);
		byte[][] front = (byte[][]) Phone.get(game, "frontMap");
		// frontMap is indexed [x][y]; -1 is the value the tests treat as an empty cell.
		assertEquals(0, front[10][13]);
		assertEquals(13, front[50][8]);
		assertEquals(7, front[58][1]);
		assertEquals(-1, front[10][12]);
		byte[][] markers = (byte[][]) Phone.get(Phone.type("StoryScene"), "markers");
		assertEquals(20, markers[0][0]);
		assertEquals(11, markers[0][2]);
		Object player = Phone.player();
		assertEquals(3, Phone.num(player, "tileX"));
		assertEquals(12, Phone.num(player, "tileY"));
		// The player is placed on tile 40 and given 10 frames for the camera to follow. The test
		// then expects cameraX strictly between 560 and 680.
		Phone.put(40, 12);
		Phone.tick(10);
		int cameraX = Phone.num(game, "cameraX");
		assertTrue(cameraX > 560 && cameraX < 680);
		int[] screen = Phone.screen();
		assertTrue(Phone.count(screen, 0x395582, 0, 107, 128, 21) > 0);
		assertTrue(Phone.count(screen, 0x0A9703, 89, 109, 36, 14) > 0);
		// With integer division the expression gives x 89 + 1 + 1700/88 = 109 and y 109 + 1 +
		// 48/14 = 113, so exactly one yellow pixel must sit at (109, 113).
		assertTrue(Phone.count(screen, 0xFFFF00, 89 + 1 + 34 * 50 / 88, 109 + 1 + 12 * 4 / 14, 1, 1) == 1);
	}

	@Test
	public void thePlayerWalksStepsUpJumpsCrouchesSlidesFallsAndClimbs() throws Exception
	{
		Phone.play(2);
		Phone.skipScene();
		Object player = Phone.player();
		Phone.put(60, 12);
		Phone.hold(Phone.RIGHT, 3);
		// The expected x is written as 968 plus the 20 pixels that three held frames of RIGHT are
		// expected to add.
		assertEquals(968 + 20, Phone.num(player, "x"));
		Phone.tick(3);
		// DOWN is expected to switch to FRAMES_CHASE and UP back to FRAMES_STAND. Three idle
		// frames separate each press.
		Phone.key(Phone.DOWN);
		assertTrue(Phone.runs(player, "FRAMES_CHASE"));
		Phone.tick(3);
		Phone.key(Phone.UP);
		assertTrue(Phone.runs(player, "FRAMES_STAND"));
		Phone.tick(3);
		// One frame of UP starts FRAMES_PATROL. Within two frames y rises above 192, and after
		// eight more it lands back on 192 in FRAMES_STAND.
		Phone.hold(Phone.UP, 1);
		assertTrue(Phone.runs(player, "FRAMES_PATROL"));
		Phone.tick(2);
		assertTrue(Phone.num(player, "y") < 192);
		Phone.tick(8);
		assertEquals(192, Phone.num(player, "y"));
		assertTrue(Phone.runs(player, "FRAMES_STAND"));
		int x = Phone.num(player, "x");
		Phone.tick(3);
		// KEY_NUM9 for one frame sets lying and FRAMES_ALERT, and the next two frames carry x
		// forward 24 pixels.
		Phone.hold(Canvas.KEY_NUM9, 1);
		assertTrue(Phone.runs(player, "FRAMES_ALERT"));
		assertTrue(Phone.on(player, "lying"));
		Phone.tick(2);
		assertEquals(x + 24, Phone.num(player, "x"));
		// Five frames of RIGHT from tile 78 end on tile (79, 11), one row higher. That cell starts
		// a scene, which skipScene clears before the next move.
		Phone.put(78, 12);
		Phone.hold(Phone.RIGHT, 5);
		assertEquals(79, Phone.num(player, "tileX"));
		assertEquals(11, Phone.num(player, "tileY"));
		Phone.skipScene();
		// Four more frames of RIGHT are expected to leave the player in FRAMES_WAIT, and three
		// frames later it is back on row 12.
		Phone.hold(Phone.RIGHT, 4);
		assertTrue(Phone.runs(player, "FRAMES_WAIT"));
		Phone.tick(3);
		assertEquals(12, Phone.num(player, "tileY"));
		Phone.put(83, 12);
		// UP is held for at most 40 frames, until tileY reaches 4; tileX stays 83. After one UP
		// press, 40 frames of DOWN bring the player back to row 12.
		Phone.press(Phone.UP);
		for (int i = 0; i < 40 && Phone.num(player, "tileY") > 4; i++)
		{
			Phone.tick(1);
		}
		Phone.release(Phone.UP);
		assertEquals(4, Phone.num(player, "tileY"));
		assertEquals(83, Phone.num(player, "tileX"));
		Phone.tick(3);
		Phone.key(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.tick(40);
		Phone.release(Phone.DOWN);
		assertEquals(12, Phone.num(player, "tileY"));
	}

	@Test
	public void fireThrowsTheChosenWeaponAndZeroCyclesToTheNextWithACount() throws Exception
	{
		Phone.play(4);
		Class menu = Phone.menu().getClass();
		int[][] stats = (int[][]) Phone.get(Phone.type("Actor"), "WEAPONS");
		// With sound off, firing weapon 0 makes an actor of type 20 owned by type 0 and leaves
		// mediaPlayer null.
		Phone.set(menu, "soundEnabled", Boolean.FALSE);
		Phone.tick(3);
		Phone.hold(Phone.FIRE, 1);
		Object coin = Phone.actor(20);
		assertNotNull(coin);
		assertEquals(0, Phone.num(coin, "ownerType"));
		assertNull(Phone.get(menu, "mediaPlayer"));
		Phone.tick(3);
		Phone.hold(Canvas.KEY_NUM0, 1);
		assertEquals(1, Phone.num(Phone.type("Actor"), "weaponIndex"));
		// With sound on, KEY_NUM5 throws weapon 1 as actor 21, leaves its count stats[1][1] at 4
		// and creates sourceStream and mediaPlayer.
		Phone.set(menu, "soundEnabled", Boolean.TRUE);
		Phone.tick(3);
		Phone.hold(Canvas.KEY_NUM5, 1);
		assertNotNull(Phone.actor(21));
		assertEquals(4, stats[1][1]);
		assertNotNull(Phone.get(menu, "sourceStream"));
		assertNotNull(Phone.get(menu, "mediaPlayer"));
		// Emptying weapon 2 makes the next KEY_NUM0 skip it, going from index 1 to 3. The HUD box
		// at (47, 110) must then show more than 200 pixels of that colour.
		stats[2][1] = 0;
		Phone.tick(3);
		Phone.hold(Canvas.KEY_NUM0, 1);
		assertEquals(3, Phone.num(Phone.type("Actor"), "weaponIndex"));
		int[] screen = Phone.screen();
		assertTrue(Phone.count(screen, 0xE6C828, 47, 110, 16, 16) > 200);
		Phone.tick(3);
		// Firing weapon 3 drops its count to 2. Its actor 23 is only checked after three more
		// frames.
		Phone.hold(Phone.FIRE, 1);
		assertEquals(2, stats[3][1]);
		Phone.tick(3);
		assertNotNull(Phone.actor(23));
	}

	@Test
	public void pickupTilesGiveABonusRefillLifeShootATrapAndCountDownAMine() throws Exception
	{
		Object game = Phone.play(1);
		Phone.skipScene();
		Object player = Phone.player();
		byte[][] front = (byte[][]) Phone.get(game, "frontMap");
		int[][] stats = (int[][]) Phone.get(Phone.type("Actor"), "WEAPONS");
		// A fixed nextInt of 15 makes the bonus from the tile at 12 repeat: weapon 1 ends with 9
		// and becomes the chosen weapon.
		random(15);
		Phone.put(12, 12);
		Phone.tick(1);
		assertEquals(-1, front[12][12]);
		assertEquals(9, stats[1][1]);
		assertEquals(1, Phone.num(Phone.type("Actor"), "weaponIndex"));
		// Life is lowered to 3 so that the tile at 14 can be seen refilling it to 10.
		Phone.set(player, "life", Integer.valueOf(3));
		Phone.put(14, 12);
		Phone.tick(1);
		assertEquals(10, Phone.num(player, "life"));
		assertEquals(-1, front[14][12]);
		Phone.put(16, 12);
		Phone.tick(1);
		assertEquals(-1, front[16][12]);
		// The trap at 16 fires actor 23 owned by type 12, which costs life 6, from 10 to 4.
		Object trap = Phone.actor(23);
		assertEquals(12, Phone.num(trap, "ownerType"));
		assertEquals(4, Phone.num(player, "life"));
		Phone.put(18, 12);
		Phone.tick(1);
		byte[][] effects = (byte[][]) Phone.get(game, "effects");
		// The mine at 18 records its column in effects[0][0] and a count of 1 in effects[0][3].
		// The player moves away to tile 30 so the blast cannot reach it.
		assertEquals(18, effects[0][0]);
		assertEquals(1, effects[0][3]);
		Phone.put(30, 12);
		Phone.tick(5);
		// Five frames later the cell shows 22. On the next frame it clears, effects[0][2] becomes
		// 1 and there is still no actor 23. One frame after that the count is 0, and a type 23
		// blast appears at column 18 running FRAMES_DEATH.
		assertEquals(22, front[18][12]);
		Phone.tick(1);
		assertEquals(-1, front[18][12]);
		assertEquals(1, effects[0][2]);
		assertNull(Phone.actor(23));
		Phone.tick(1);
		assertEquals(0, effects[0][3]);
		Object blast = Phone.actor(23);
		assertEquals(18, Phone.num(blast, "tileX"));
		assertTrue(Phone.runs(blast, "FRAMES_DEATH"));
	}

	/**
	 * Only nextInt() is overridden. java.util.Random's nextInt(int) draws through next(int), so
	 * any call to it stays random. The object is stored in the static random field of the menu's
	 * class.
	 */
	static void random(final int value) throws Exception
	{
		Phone.set(Phone.menu().getClass(), "random", new Random()
		{
			public int nextInt()
			{
				return value;
			}
		});
	}

	@Test
	public void walkersSpawnNearThePlayerPatrolTurnShootAndTakeHits() throws Exception
	{
		Phone.play(1);
		Phone.skipScene();
		random(1);
		Object player = Phone.player();
		byte[][] markers = (byte[][]) Phone.get(Phone.type("StoryScene"), "markers");
		// At tile 9 no walker spawns yet. At tile 11 one appears within 3 pixels of 22 * 16 = 352,
		// in lane 0, with markers[0][3] set to 0.
		Phone.put(9, 12);
		Phone.tick(1);
		assertNull(Phone.actor(11));
		Phone.put(11, 12);
		Phone.tick(1);
		Object walker = Phone.actor(11);
		assertEquals(3, Math.abs(Phone.num(walker, "x") - 22 * 16));
		assertEquals(0, Phone.num(walker, "lane"));
		assertEquals(0, markers[0][3]);
		assertTrue(Phone.runs(walker, "FRAMES_FLY"));
		// Turned left, the walker moves 3 pixels a frame. It walks until tileX is at most 19 (at
		// most 30 frames), and one more frame turns it right.
		Phone.set(walker, "facingLeft", Boolean.TRUE);
		int x = Phone.num(walker, "x");
		Phone.tick(1);
		assertEquals(x - 3, Phone.num(walker, "x"));
		for (int i = 0; i < 30 && Phone.num(walker, "tileX") > 19; i++)
		{
			Phone.tick(1);
		}
		Phone.tick(1);
		assertFalse(Phone.on(walker, "facingLeft"));
		// Up to 20 frames are allowed for the walker's shot (type 29, owner 11). Once the shot is
		// spent, the player's life has gone from 10 to 8.
		Phone.put(15, 12);
		for (int i = 0; i < 20 && Phone.actor(29) == null; i++)
		{
			Phone.tick(1);
		}
		Object shot = Phone.actor(29);
		assertEquals(11, Phone.num(shot, "ownerType"));
		for (int i = 0; i < 10 && Phone.on(shot, "active"); i++)
		{
			Phone.tick(1);
		}
		assertEquals(8, Phone.num(player, "life"));
		// Facing the walker and the player toward each other before firing ensures the throw meets
		// it. The walker's life must fall from 6 to 4 within 10 frames.
		Phone.set(walker, "facingLeft", Boolean.TRUE);
		Phone.set(player, "facingLeft", Boolean.FALSE);
		Phone.tick(3);
		Phone.hold(Phone.FIRE, 1);
		for (int i = 0; i < 10 && Phone.num(walker, "life") == 6; i++)
		{
			Phone.tick(1);
		}
		assertEquals(4, Phone.num(walker, "life"));
	}

	@Test
	public void deadEnemiesNeverComeBackAndLivingOnesLeftFarBehindAreRearmed() throws Exception
	{
		Phone.play(1);
		Phone.skipScene();
		byte[][] markers = (byte[][]) Phone.get(Phone.type("StoryScene"), "markers");
		// The lane-1 walker at tile 40 goes inactive when the player is 20 tiles away, and
		// markers[1][3] becomes 1. Returning to tile 40 rearms it.
		Phone.put(40, 12);
		Phone.tick(1);
		Object walker = Phone.actor(12);
		assertEquals(1, Phone.num(walker, "lane"));
		Phone.put(60, 12);
		Phone.tick(1);
		assertFalse(Phone.on(walker, "active"));
		assertEquals(1, markers[1][3]);
		Phone.put(40, 12);
		Phone.tick(1);
		walker = Phone.actor(12);
		assertNotNull(walker);
		// At life 0 the walker lies in FRAMES_CLIMB and markers[1][3] becomes -1. It is gone 31
		// frames later, and leaving and coming back does not respawn it.
		Phone.set(walker, "life", Integer.valueOf(0));
		Phone.tick(1);
		assertTrue(Phone.runs(walker, "FRAMES_CLIMB"));
		assertTrue(Phone.on(walker, "lying"));
		assertEquals(-1, markers[1][3]);
		Phone.tick(31);
		assertNull(Phone.actor(12));
		Phone.put(60, 12);
		Phone.tick(1);
		Phone.put(40, 12);
		Phone.tick(1);
		assertNull(Phone.actor(12));
	}

	@Test
	public void theBossChasesThrowsAndShoots() throws Exception
	{
		Phone.play(1);
		Phone.skipScene();
		Object player = Phone.player();
		// The boss (type 4) at tile 64 faces left, switches to FRAMES_CROUCH and then moves 5
		// pixels a frame.
		Phone.put(64, 12);
		Phone.tick(1);
		Object boss = Phone.actor(4);
		assertTrue(Phone.on(boss, "facingLeft"));
		Phone.tick(1);
		assertTrue(Phone.runs(boss, "FRAMES_CROUCH"));
		int x = Phone.num(boss, "x");
		Phone.tick(1);
		assertEquals(x - 5, Phone.num(boss, "x"));
		// A nextInt of 15 leads to a knife (type 22) thrown while the boss is 3 to 7 tiles from
		// the player; it costs 2 life. A nextInt of 17 leads to a type 23 shot.
		random(15);
		for (int i = 0; i < 40 && Phone.actor(22) == null; i++)
		{
			Phone.tick(1);
		}
		Object knife = Phone.actor(22);
		assertEquals(4, Phone.num(knife, "ownerType"));
		int distance = Math.abs(Phone.num(boss, "tileX") - 64);
		assertTrue(distance >= 3 && distance <= 7);
		for (int i = 0; i < 10 && Phone.on(knife, "active"); i++)
		{
			Phone.tick(1);
		}
		assertEquals(8, Phone.num(player, "life"));
		random(17);
		for (int i = 0; i < 40 && Phone.actor(23) == null; i++)
		{
			Phone.tick(1);
		}
		assertEquals(4, Phone.num(Phone.actor(23), "ownerType"));
		// At life -2, with the player moved away, the boss stays for 30 frames and is gone on the
		// 31st.
		Phone.set(boss, "life", Integer.valueOf(-2));
		Phone.put(20, 12);
		Phone.tick(30);
		assertSame(boss, Phone.actor(4));
		Phone.tick(1);
		assertNull(Phone.actor(4));
	}
}
