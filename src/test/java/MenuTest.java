/*
 * Drives the main menu through Phone, which runs the MIDlet in MicroEmulator and reads or writes
 * its private fields by reflection. Each test starts a fresh MIDlet with Phone.launch or
 * Phone.start. It then sends key codes or soft-key commands and checks the menu's state, menuIndex
 * and levelIndex fields, the current Displayable, or pixel counts taken from Phone.screen. Tests
 * that pass true get a file record store, so a setting written in one start can be read back after
 * the next Phone.start(true).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 1-7: the splash, the main menu and the screens it opens. */
public class MenuTest
{
	/**
	 * Jumps to a main-menu item by writing menuIndex instead of stepping with LEFT and RIGHT, then
	 * presses and releases FIRE. Phone.key syncs with the event thread after each half, so the
	 * chosen screen is already current when this returns.
	 */
	static void choose(int item) throws Exception
	{
		Phone.set(Phone.menu(), "menuIndex", Integer.valueOf(item));
		Phone.key(Phone.FIRE);
	}

	@Test
	public void splashShowsTheLogoUntilAKeyCutsItShort() throws Exception
	{
		// launch returns while the splash is still up, unlike start, which waits for the menu; the
		// 300 ms sleep lets the splash paint before it is inspected.
		Phone.launch(false);
		Thread.sleep(300);
		Object menu = Phone.menu();
		assertSame(menu, Phone.current());
		assertEquals(2, Phone.num(menu, "state"));
		assertNotNull(Phone.get(menu, "logoImage"));
		assertTrue(Phone.count(Phone.screen(), 0x283C8C, 0, 0, 128, 128) > 0);
		long pressed = System.currentTimeMillis();
		Phone.key(Phone.FIRE);
		// Polls in 10 ms steps until the menu reaches state 0; the next check then requires that
		// the FIRE press cut the splash short within one second.
		while (Phone.num(menu, "state") != 0)
		{
			Thread.sleep(10);
		}
		assertTrue(System.currentTimeMillis() - pressed < 1000);
		assertEquals(0, Phone.num(menu, "menuIndex"));
	}

	@Test
	public void leftAndRightCycleTheSevenItemsAndContinueIsGreyUntilAGameStarted() throws Exception
	{
		Phone.start(false);
		Object menu = Phone.menu();
		// From index 0, LEFT wraps to 6, and seven RIGHT presses go full circle back to 6, so the
		// list holds seven items and wraps both ways.
		Phone.key(Phone.LEFT);
		assertEquals(6, Phone.num(menu, "menuIndex"));
		for (int i = 0; i < 7; i++)
		{
			Phone.key(Phone.RIGHT);
		}
		assertEquals(6, Phone.num(menu, "menuIndex"));
		// Two more RIGHT presses go 6 → 0 → 1, the Continue item, whose row at y 96 to 114 is
		// expected to be drawn in grey.
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.num(menu, "menuIndex"));
		assertTrue(Phone.count(Phone.screen(), 0x939393, 0, 96, 128, 19) > 0);
		// FIRE on a greyed Continue does nothing: the menu stays current and in state 0.
		Phone.key(Phone.FIRE);
		assertSame(menu, Phone.current());
		assertEquals(0, Phone.num(menu, "state"));
		// Once gameStarted is set, a fresh paint must show no grey in that row and some yellow
		// within x 30 to 97.
		Phone.set(Phone.midlet, "gameStarted", Boolean.TRUE);
		int[] screen = Phone.screen();
		assertEquals(0, Phone.count(screen, 0x939393, 0, 96, 128, 19));
		assertTrue(Phone.count(screen, 0xffff00, 30, 96, 68, 19) > 0);
	}

	@Test
	public void theLevelListOffersOnlyUnlockedLevelsAndBackLeavesIt() throws Exception
	{
		Phone.start(false);
		Object menu = Phone.menu();
		choose(0);
		assertEquals(5, Phone.num(menu, "state"));
		// With the fresh levelMax, DOWN leaves levelIndex at 0, so only one level is offered. With
		// levelMax 3, UP from 0 wraps to 2 and DOWN from 2 wraps to 0.
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.num(menu, "levelIndex"));
		Phone.set(menu, "levelMax", Integer.valueOf(3));
		Phone.key(Phone.UP);
		assertEquals(2, Phone.num(menu, "levelIndex"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.num(menu, "levelIndex"));
		int[] screen = Phone.screen();
		// Rows are 15 pixels apart from y 8, so row 2 starts at y 38 and row 3 at y 53. Only rows
		// below levelMax may carry white text.
		assertTrue(Phone.count(screen, 0xffffff, 76, 8 + 2 * 15, 50, 12) > 0);
		assertEquals(0, Phone.count(screen, 0xffffff, 76, 8 + 3 * 15, 50, 12));
		Phone.command("back");
		assertEquals(0, Phone.num(menu, "state"));
		assertSame(menu, Phone.current());
	}

	@Test
	public void setupStoresTheSoundChoiceForTheNextStart() throws Exception
	{
		Phone.start(true);
		choose(3);
		Object menu = Phone.menu();
		assertEquals(6, Phone.num(menu, "state"));
		// In setup (state 6), DOWN then FIRE turns sound off. soundEnabled is static, so it is
		// read from the menu's Class.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(Boolean.FALSE, Phone.get(menu.getClass(), "soundEnabled"));
		Phone.command("back");
		assertEquals(0, Phone.num(menu, "state"));
		// A restart with the file store must still read FALSE; two UP presses and FIRE then store
		// TRUE for the next start.
		Phone.start(true);
		assertEquals(Boolean.FALSE, Phone.get(Phone.menu().getClass(), "soundEnabled"));
		choose(3);
		Phone.key(Phone.UP);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.start(true);
		assertEquals(Boolean.TRUE, Phone.get(Phone.menu().getClass(), "soundEnabled"));
	}

	@Test
	public void helpListsThreeTopicsAndBackWalksOut() throws Exception
	{
		Phone.start(false);
		choose(4);
		List help = (List) Phone.current();
		assertEquals(3, help.size());
		help.setSelectedIndex(2, true);
		// Selecting index 2 and sending SELECT_COMMAND reproduces a list choice. Phone.sync then
		// waits until the event thread has shown the "Control" form.
		Phone.display().commandAction(List.SELECT_COMMAND, help);
		Phone.sync();
		Form text = (Form) Phone.current();
		assertEquals("Control", text.getTitle());
		assertTrue(((StringItem) text.get(0)).getText().indexOf("Num Key0: Switch weapon") >= 0);
		// The first back returns to the help list and the second returns to the main menu.
		Phone.command("back");
		assertSame(help, Phone.current());
		Phone.command("back");
		assertSame(Phone.menu(), Phone.current());
	}

	@Test
	public void aboutShowsTheDeveloperAndBackReturns() throws Exception
	{
		Phone.start(false);
		choose(5);
		Form about = (Form) Phone.current();
		assertEquals("About", about.getTitle());
		assertTrue(((StringItem) about.get(0)).getText().startsWith("Developer:"));
		Phone.command("back");
		assertSame(Phone.menu(), Phone.current());
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception
	{
		Phone.start(false);
		Class main = Phone.midlet.getClass();
		// Presses FIRE on Exit without Phone.key's release and sync. The loop then polls the
		// static instance field for at most 100 × 20 ms = 2 s until it clears.
		Phone.set(Phone.menu(), "menuIndex", Integer.valueOf(6));
		Phone.display().keyPressed(Phone.FIRE);
		for (int i = 0; i < 100 && Phone.get(main, "instance") != null; i++)
		{
			Thread.sleep(20);
		}
		assertNull(Phone.get(main, "instance"));
		assertNull(Phone.get(Phone.midlet, "gameScreen"));
	}
}
