/*
 * Covers story scenes, camera pans, level exits, death and the end of the game. Each test starts a
 * MIDlet, opens a level with Phone.play and steps frames by hand. hud fetches the game's hud
 * object, whose mode the tests read as 2 while a scene plays and 1 in normal play, alongside the
 * game's own state field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Jobs 13-17: story scenes, camera pans, level exits, death and the end of the game. */
public class StoryTest
{
	/**
	 * Reads the field from the current game on each call, so it follows the new game after a
	 * restart.
	 */
	static Object hud() throws Exception
	{
		return Phone.get(Phone.game(), "hud");
	}

	@Test
	public void aDialogueFreezesPlayShowsLinesWithPortraitsAndActsItsScene() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(1);
		Object player = Phone.player();
		// Two frames into level 1 the first dialogue runs: mode 2, state 2, the player frozen, a
		// line of text and portrait 1 with its image.
		Phone.tick(2);
		Object hud = hud();
		assertEquals(2, Phone.num(hud, "mode"));
		assertEquals(2, Phone.num(game, "state"));
		assertTrue(Phone.on(player, "frozen"));
		assertEquals("Excuse me, are you Hell's Killer!", Phone.get(hud, "dialogText"));
		assertEquals(1, Phone.num(hud, "portraitId"));
		assertNotNull(Phone.get(hud, "portraitImage"));
		// The girl (type 1) faces left and walks 4 pixels a frame, so five frames move her 20.
		Object girl = Phone.actor(1);
		assertTrue(Phone.on(girl, "facingLeft"));
		Phone.tick(5);
		int x = Phone.num(girl, "x");
		Phone.tick(5);
		assertEquals(x - 5 * 4, Phone.num(girl, "x"));
		// Holding FIRE for 5 frames leaves subStep at 0. After 45 frames it is at 1 with
		// portraitId 0, and more than 500 pixels of the 32 × 32 portrait box at (2, 2) have that
		// colour.
		Phone.press(Phone.FIRE);
		Phone.tick(5);
		assertEquals(0, Phone.num(hud, "subStep"));
		Phone.tick(40);
		Phone.release(Phone.FIRE);
		assertEquals(1, Phone.num(hud, "subStep"));
		assertEquals(0, Phone.num(hud, "portraitId"));
		assertTrue(Phone.count(Phone.screen(), 0x3C5AC8, 2, 2, 32, 32) > 500);
		// Skipping ends the scene: mode 1, state 1, the player free and the girl inactive.
		// Standing on tiles 3 and 2 again does not replay it.
		Phone.skipScene();
		assertEquals(1, Phone.num(hud, "mode"));
		assertEquals(1, Phone.num(game, "state"));
		assertFalse(Phone.on(player, "frozen"));
		assertFalse(Phone.on(girl, "active"));
		Phone.put(3, 12);
		Phone.tick(1);
		Phone.put(2, 12);
		Phone.tick(2);
		assertEquals(1, Phone.num(hud, "mode"));
	}

	@Test
	public void aCameraPanLocksScrollingPansAndClearsItsTiles() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(1);
		Phone.skipScene();
		byte[][] front = (byte[][]) Phone.get(game, "frontMap");
		// Tile 27 starts a pan: mode 2, scrollLocked set and front[27][12] holding 18.
		Phone.put(27, 12);
		Phone.tick(2);
		assertEquals(2, Phone.num(hud(), "mode"));
		assertTrue(Phone.on(game, "scrollLocked"));
		assertEquals(18, front[27][12]);
		// Column 84 keeps its tile for 13 frames, and on the 14th rows 10 to 12 clear while
		// cameraX passes 1100. Sixteen frames later the scene ends and scrolling unlocks.
		Phone.tick(13);
		assertEquals(7, front[84][11]);
		Phone.tick(1);
		assertEquals(-1, front[84][10]);
		assertEquals(-1, front[84][11]);
		assertEquals(-1, front[84][12]);
		assertTrue(Phone.num(game, "cameraX") > 1100);
		Phone.tick(16);
		assertEquals(1, Phone.num(hud(), "mode"));
		assertEquals(1, Phone.num(game, "state"));
		assertFalse(Phone.on(game, "scrollLocked"));
	}

	@Test
	public void anExitRaisesTheLevelMaxAndAKeyEntersTheNextLevel() throws Exception
	{
		Phone.start(true);
		Object game = Phone.play(2);
		Phone.skipScene();
		// The exit at tile 86 gives state 7, level 3 and levelMax 3, and more than 10000 of the
		// 16384 pixels have that colour. FIRE enters level 3 in state 1.
		Phone.put(86, 12);
		Phone.tick(2);
		assertEquals(7, Phone.num(game, "state"));
		assertEquals(3, Phone.num(game, "level"));
		assertEquals(3, Phone.num(Phone.menu(), "levelMax"));
		assertTrue(Phone.count(Phone.screen(), 0x098003, 0, 0, 128, 128) > 10000);
		Phone.key(Phone.FIRE);
		assertEquals(1, Phone.num(game, "state"));
		Object player = Phone.player();
		assertEquals(86, Phone.num(player, "tileX"));
		assertEquals(7, ((byte[][]) Phone.get(game, "frontMap"))[1][11]);
		// A restart with the file store still reads levelMax 3.
		Phone.start(true);
		assertEquals(3, Phone.num(Phone.menu(), "levelMax"));
	}

	@Test
	public void deathCostsALifeAndAKeyRestartsUntilNoLivesAreLeft() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(4);
		Object player = Phone.player();
		Phone.put(20, 12);
		Phone.tick(1);
		// Zero life gives state 6 with one life taken (4 left) and more than 4000 red pixels in
		// the top 40 rows (5120 pixels).
		Phone.set(player, "life", Integer.valueOf(0));
		Phone.tick(1);
		assertEquals(6, Phone.num(game, "state"));
		assertEquals(4, Phone.num(game, "lives"));
		assertTrue(Phone.count(Phone.screen(), 0xFF0000, 0, 0, 128, 40) > 4000);
		// FIRE restarts from the level's start tile 3 with life 10. After a save at tile 20, the
		// next death restarts at 20 with 3 lives.
		Phone.key(Phone.FIRE);
		assertEquals(1, Phone.num(game, "state"));
		assertEquals(3, Phone.num(player, "tileX"));
		assertEquals(10, Phone.num(player, "life"));
		Phone.put(20, 12);
		Phone.command("save");
		Phone.set(player, "life", Integer.valueOf(0));
		Phone.tick(1);
		Phone.key(Phone.FIRE);
		assertEquals(20, Phone.num(player, "tileX"));
		assertEquals(3, Phone.num(game, "lives"));
		// With one life left, death gives state 4 and 0 lives, and FIRE returns to the menu.
		Phone.set(game, "lives", Integer.valueOf(1));
		Phone.set(player, "life", Integer.valueOf(0));
		Phone.tick(1);
		assertEquals(4, Phone.num(game, "state"));
		assertEquals(0, Phone.num(game, "lives"));
		Phone.key(Phone.FIRE);
		assertSame(Phone.menu(), Phone.current());
	}

	@Test
	public void killingTheLastBossRevealsTheFinalSceneWhoseExitEndsTheGame() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(8);
		Phone.skipScene();
		Phone.put(60, 12);
		Phone.tick(1);
		// Killing the level 8 boss is expected to move the player to tile 80 within two frames and
		// start the final dialogue two frames later.
		Object boss = Phone.actor(4);
		Phone.set(boss, "life", Integer.valueOf(0));
		Phone.tick(2);
		Object player = Phone.player();
		assertEquals(80, Phone.num(player, "tileX"));
		Phone.tick(2);
		assertEquals(2, Phone.num(hud(), "mode"));
		assertEquals("Do not kill me, please! ", Phone.get(hud(), "dialogText"));
		Phone.skipScene();
		// The exit at 85 ends the game (state 4), stores level_max 8 and leaves no boss. FIRE then
		// shows the menu.
		Phone.put(85, 12);
		Phone.tick(2);
		assertEquals(4, Phone.num(game, "state"));
		assertEquals(8, ((Number) Phone.call(Phone.menu().getClass(), "readSettingByte", Boolean.TRUE, 1, "level_max")).intValue());
		assertNull(Phone.actor(4));
		Phone.key(Phone.FIRE);
		assertSame(Phone.menu(), Phone.current());
	}

	@Test
	public void aSceneThatFindsNoFreeActorShowsGameErrorAndAKeyReturnsToTheMenu() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(1);
		// Marking every sprite active leaves no free slot. The opening scene then sets state 5 and
		// paints red in the box at (30, 60), and FIRE returns to the menu.
		Object[] sprites = (Object[]) Phone.get(game, "sprites");
		for (int i = 0; i < sprites.length; i++)
		{
			Phone.set(sprites[i], "active", Boolean.TRUE);
		}
		Phone.tick(2);
		assertEquals(5, Phone.num(game, "state"));
		assertTrue(Phone.count(Phone.screen(), 0xFF0000, 30, 60, 68, 16) > 0);
		Phone.key(Phone.FIRE);
		assertSame(Phone.menu(), Phone.current());
	}
}
