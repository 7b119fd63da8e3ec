/*
 * Checks saving, the in-game menu command, loading and pausing through Phone. record calls the
 * menu class's static accessRecordStore with TRUE, null and "DOCSet" and returns the stored bytes,
 * which a test finds null when nothing has been saved. Tests that load after a restart pass true
 * to Phone.start, so the file store outlives the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 18-21: saving, the in-game menu, loading and pausing. */
public class SaveTest
{
	/**
	 * Runs outside the game's own save path, so the store can be checked after each "save"
	 * command.
	 */
	static byte[] record() throws Exception
	{
		return (byte[]) Phone.call(Phone.menu().getClass(), "accessRecordStore", Boolean.TRUE, null, "DOCSet");
	}

	@Test
	public void saveWritesTheGameAndBlinksSavingButNotDuringAScene() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(1);
		Phone.tick(2);
		// Two frames in, the opening dialogue is running, and a save then must write nothing.
		Phone.command("save");
		assertNull(record());
		Phone.skipScene();
		Phone.put(14, 12);
		Phone.tick(1);
		Phone.put(30, 12);
		Phone.command("save");
		byte[] data = record();
		// 1240 bytes are 8 header bytes plus an 88 × 14 map (1232). A cell (x, y) is stored at 8 +
		// y*88 + x, so the picked-up tile (14, 12) is at 1078 and holds -1.
		assertEquals(1240, data.length);
		assertEquals(1, data[0]);
		assertEquals(5, data[1]);
		assertEquals(30, data[2]);
		assertEquals(12, data[3]);
		assertEquals(5, data[4]);
		assertEquals(40, data[5]);
		assertEquals(3, data[6]);
		assertEquals(10, data[7]);
		assertEquals(-1, data[8 + 12 * 88 + 14]);
		assertEquals(19, data[8 + 12 * 88 + 12]);
		assertEquals(7, data[8 + 11 * 88 + 84]);
		assertEquals(0, data[8 + 13 * 88 + 5]);
		// The saving notice blinks: after two paints, the third shows white in the top-right strip
		// and the fourth shows none.
		Phone.screen();
		Phone.screen();
		assertTrue(Phone.count(Phone.screen(), 0xFFFFFF, 70, 0, 58, 14) > 0);
		assertEquals(0, Phone.count(Phone.screen(), 0xFFFFFF, 70, 0, 58, 14));
	}

	@Test
	public void theMenuCommandLeavesForContinueWhichResumesTheSameGame() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(4);
		Phone.put(20, 12);
		// startThread is needed because Phone.play stopped the game thread. The "menu" command
		// must then stop it again and leave menuIndex on Continue (1).
		Phone.call(game, "startThread");
		Phone.command("menu");
		assertSame(Phone.menu(), Phone.current());
		assertNull(Phone.get(game, "gameThread"));
		assertEquals(1, Phone.num(Phone.menu(), "menuIndex"));
		// Continue resumes the same game with a new thread, in state 3 and on the same tile. One
		// more FIRE puts it back in play (1).
		Phone.key(Phone.FIRE);
		assertSame(game, Phone.current());
		assertNotNull(Phone.get(game, "gameThread"));
		assertEquals(3, Phone.num(game, "state"));
		assertEquals(20, Phone.num(Phone.player(), "tileX"));
		Phone.key(Phone.FIRE);
		assertEquals(1, Phone.num(game, "state"));
	}

	@Test
	public void loadGameRestoresTheSaveAfterARestartAndStaysWithoutOne() throws Exception
	{
		Phone.start(true);
		// With no save yet, Load Game (item 2) keeps the menu current.
		Phone.set(Phone.menu(), "menuIndex", Integer.valueOf(2));
		Phone.key(Phone.FIRE);
		assertSame(Phone.menu(), Phone.current());
		Thread.sleep(1000);
		Object game = Phone.play(1);
		Phone.skipScene();
		// Taking the pickup at 12 changes the weapon counts, which are noted here so they can be
		// compared after loading.
		Phone.put(12, 12);
		Phone.tick(1);
		int[][] stats = (int[][]) Phone.get(Phone.type("Actor"), "WEAPONS");
		int bombs = stats[1][1];
		int knives = stats[2][1];
		Phone.set(game, "lives", Integer.valueOf(3));
		Phone.set(Phone.player(), "life", Integer.valueOf(7));
		Phone.put(25, 12);
		Phone.command("save");
		// The restart keeps the file store. Loading must restore the level, lives, tile, life and
		// weapon counts, and the map as saved: (12, 12) stays taken and (14, 12) still holds 20.
		Phone.start(true);
		Phone.set(Phone.menu(), "menuIndex", Integer.valueOf(2));
		Phone.key(Phone.FIRE);
		game = Phone.game();
		assertSame(game, Phone.current());
		Object player = Phone.player();
		assertEquals(1, Phone.num(game, "level"));
		assertEquals(3, Phone.num(game, "lives"));
		assertEquals(25, Phone.num(player, "tileX"));
		assertEquals(12, Phone.num(player, "tileY"));
		assertEquals(7, Phone.num(player, "life"));
		stats = (int[][]) Phone.get(Phone.type("Actor"), "WEAPONS");
		assertEquals(bombs, stats[1][1]);
		assertEquals(knives, stats[2][1]);
		assertEquals(-1, ((byte[][]) Phone.get(game, "frontMap"))[12][12]);
		assertEquals(20, ((byte[][]) Phone.get(game, "frontMap"))[14][12]);
	}

	@Test
	public void hidingTheGamePausesItAndTheMidletLifecycleStopsAndRestartsItsThread() throws Exception
	{
		Phone.start(false);
		Object game = Phone.play(4);
		Phone.call(game, "startThread");
		// Showing another screen hides the game, which is expected to reach state 3 within 100 ×
		// 20 ms. Showing it again displays the yellow box at (30, 60).
		Phone.display().setCurrent(new Form("call"));
		for (int i = 0; i < 100 && Phone.num(game, "state") != 3; i++)
		{
			Thread.sleep(20);
		}
		assertEquals(3, Phone.num(game, "state"));
		Phone.display().setCurrent((javax.microedition.lcdui.Displayable) game);
		Phone.sync();
		assertTrue(Phone.count(Phone.screen(), 0xFFFF00, 30, 60, 68, 16) > 0);
		Phone.key(Phone.FIRE);
		assertEquals(1, Phone.num(game, "state"));
		// pauseApp must clear gameThread and startApp must set it again, with the game still
		// current.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(Phone.get(game, "gameThread"));
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		assertNotNull(Phone.get(game, "gameThread"));
		assertSame(game, Phone.current());
	}
}
