/*
 * Runs the title and menu canvas. A background thread shows a splash image, then switches to the
 * menu and creates the game screen. Meanwhile key events move through the menu, level-select and
 * options states, and paint draws whichever state is active. Construction reads the stored sound
 * and unlocked-level settings and fills shared sprite arrays on Actor from packed image archives.
 * Starting or loading a game goes through resetScreen, which paints a loading overlay and releases
 * menu resources before control passes to MainMidlet.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class MenuScreen extends FullCn implements Runnable,
		CommandListener
{
	static final int STATE_MENU = 0;

	static final int STATE_UNUSED = 1;

	static final int STATE_LOADING = 2;

	static final int STATE_LEVEL_SELECT = 5;

	static final int STATE_OPTIONS = 6;

	static Player mediaPlayer;

	static InputStream sourceStream;

	/**
	 * Set by any key during the splash; run checks it to stop showing logos.
	 */
	private boolean skipRequested = false;

	private boolean leftPressed = false;

	private boolean rightPressed = false;

	/**
	 * Requests a one-time Loading overlay; paint clears it after drawing.
	 */
	private boolean loading = false;

	private final String[] menuItems =
			{
					"New Game",
					"Continue",
					"Load game",
					"Setup",
					"Help",
					"About",
					"Exit" };

	 private final String developerInfo = "Developer:\n Bluefield Games Co.,Ltd.\nwww.bluefield.example";
	public Image mainImage;

	private Image logoImage;

	private Form helpTextForm;

	private Form aboutForm;

	private List helpList;

	static Image[] sprites;

	Command backCommand;

	/**
	 * Number of unlocked levels; level select wraps within 0 to levelMax - 1 and greys out the
	 * rows above it.
	 */
	public byte levelMax = 8;

	public static Random random = new Random();

	static boolean soundEnabled = true;

	int menuIndex = 0;

	int levelIndex = 0;

	int optionIndex = 0;

	static final int MENU_ITEM_COUNT = 7;

	/**
	 * Time of the last start or load, used to ignore repeated requests within one second.
	 */
	private long lastActionTime = 0;

	private final String[] helpTitles =
			{
					"Introduction",
					"Rule",
					"Control" };

	private final String[] helpTexts =
			{
					" Hell’s Killer, a breed of bounty hunters pursue the outlaws and crime...  For a long time Hell’s Killers are regarded as inferior people because they hunt and kill merely for money, no matter whether the objects are people or animals. And they are thought of angles with mixed identities, both just and evil.",
					"If the player want to get to the specifical location in the end, he must cortrol the role to accomplish a series of action ,for example \uFF1A walk\u3001jump\u3001slide and climb.In the other hand,they also can pass a barrier by kill the specifical enemy. Elementary player possess of 5 life.The player getting a attack ,he will decrease his life blood."
					+ " Meanwhile the life blood is decreased to the 0,which predicate the player will lose his life .During the game the enemy and obstacle block the player to go ahead, The obstacle is a part that the player must get across. Confronting the enemy ,the player can choose different method to overpass.(killing or leap over)",
					"Up arrow(or Num Key2): move up\n"
					+ "Down arrow(or Num Key8): move down\n"
					+ "Left arrow(or Num Key4): move left\n"
					+ "Right arrow(or Num Key6): move right\n"
					+ "Num Key7: Left slip\n"
					+ "Num Key9: Right slip\n"
					+ "Num Key5: Fire\n"
					+ "Num Key0: Switch weapon\n"
					+ "Right Softkey(in the game): return to the main menu\n"
					+ "Left Softkey(in the game): save the game" };

	/**
	 * Starts in the splash state until run switches to the menu.
	 */
	int state = MenuScreen.STATE_LOADING;

	MenuScreen()
	{

		// When the store is missing or unreadable the default 1 is used, so sound starts enabled
		// and one level is unlocked on first run.
		soundEnabled = readSettingByte(true, 1,  "soundEnable") != 0;

		levelMax = (byte) readSettingByte(true, 1,  "level_max");

		// Frame sets live in static fields, so a later MenuScreen reuses them. Names are 1-based
		// with two digits below 10: i = 8 gives other09.png and i = 9 gives other10.png.
		if (sprites == null || Actor.frameImagesOtherBack == null) {
			sprites = new Image[21];
			Actor.frameImagesOtherBack = new Image[21];
			String[] fileNames = new String[21];
			for (int i = 0; i < 21; i++) {
				if (i < 9) {
					fileNames[i] = "other0" + (i + 1) + ".png";
				} else {
					fileNames[i] = "other" + (i + 1) + ".png";
				}
			}
			// Front and back frames share the same entry names but come from separate packs.
			sprites = MenuScreen.loadImageFrames("otherf", fileNames);
			Actor.frameImagesOtherBack = MenuScreen.loadImageFrames("otherb", fileNames);
		}

		if (Actor.frameImagesDartBack == null || Actor.frameImagesDartFront == null
				|| Actor.imageDartLying == null)
		{
			Actor.frameImagesDartFront = new Image[16];
			Actor.frameImagesDartBack = new Image[16];

			String[] fileNames = new String[16];

			for (int i = 0; i < 16; i++)
			{
				if (i < 9)
				{
					fileNames[i] = "darte0" + (i + 1) + ".png";
				}
				else
				{
					fileNames[i] = "darte" + (i + 1) + ".png";
				}
			}

			Actor.frameImagesDartFront = MenuScreen.loadImageFrames("dartef", fileNames);
			Actor.frameImagesDartBack = MenuScreen.loadImageFrames("darteb", fileNames);
			Actor.imageDartLying = MainMidlet.loadImage("darte1.png");
		}

		if (Actor.frameImagesGodFront == null || Actor.frameImagesGodBack == null
				|| Actor.imageGodLying == null)
		{
			Actor.frameImagesGodFront = new Image[12];
			Actor.frameImagesGodBack = new Image[12];

			String[] fileNames = new String[12];

			for (int i = 0; i < 12; i++)
			{
				if (i < 9)
				{
					fileNames[i] = "godf0" + (i + 1) + ".png";
				}
				else
				{
					fileNames[i] = "godf" + (i + 1) + ".png";
				}
			}

			Actor.frameImagesGodFront = MenuScreen.loadImageFrames("godff", fileNames);
			Actor.frameImagesGodBack = MenuScreen.loadImageFrames("godfb", fileNames);
			Actor.imageGodLying = MainMidlet.loadImage("godf1.png");
		}

		if (Actor.frameImagesMoliaBack == null || Actor.frameImagesMoliaFront == null
				|| Actor.imageMoliaLying == null)
		{
			Actor.frameImagesMoliaFront = new Image[4];
			Actor.frameImagesMoliaBack = new Image[4];

			String[] fileNames = new String[4];

			for (int i = 0; i < 4; i++)
			{
				// With only four frames, every name gets the zero pad.
				fileNames[i] = "molia0" + (i + 1) + ".png";
			}

			Actor.frameImagesMoliaBack = MenuScreen.loadImageFrames("moliab", fileNames);
			Actor.frameImagesMoliaFront = MenuScreen.loadImageFrames("moliaf", fileNames);
			Actor.imageMoliaLying = MainMidlet.loadImage("molia1.png");
		}

		if (Actor.frameImagesKillBack == null || Actor.frameImagesKillFront == null
				|| Actor.imageKillLying == null || Actor.imageKillLyingAlt == null)
		{
			Actor.frameImagesKillFront = new Image[13];
			Actor.frameImagesKillBack = new Image[13];

			String[] fileNames = new String[13];

			for (int i = 0; i < 13; i++)
			{
				if (i < 9)
				{
					fileNames[i] = "kill0" + (i + 1) + ".png";
				}
				else
				{
					fileNames[i] = "kill" + (i + 1) + ".png";
				}
			}

			Actor.frameImagesKillFront = MenuScreen.loadImageFrames("killerf", fileNames);
			Actor.frameImagesKillBack = MenuScreen.loadImageFrames("killerb", fileNames);
			Actor.imageKillLyingAlt = MainMidlet.loadImage("kill2.png");
			Actor.imageKillLying = MainMidlet.loadImage("kill1.png");
		}

		// Added only while in level select or options, and removed when returning to the menu.
		backCommand = new Command("back", Command.BACK, 2);
	}

	public void commandAction(Command c, Displayable disp)
	{
		// The canvas back command leaves level select or options; in the menu state it does
		// nothing.
		if (c == backCommand)
		{
			if (state != STATE_MENU)
			{
				state = STATE_MENU;

				repaint();

				removeCommand(backCommand);
			}

			return;
		}
		else if (disp instanceof Form)
		{
			if (disp == aboutForm)
			{
				MainMidlet.display.setCurrent(this);
			}
			else
			{
				MainMidlet.display.setCurrent(helpList);
			}

			return;
		}
		else
		{
			// Remaining events come from the help list: its back command returns to the canvas,
			// and any other command, such as the implicit list's select, opens the chosen topic.
			if (c.getCommandType() == Command.BACK)
			{
				MainMidlet.display.setCurrent(this);

				return;
			}
			else
			{
				// A new form is built for each selection, showing the title and text at the same
				// index as the chosen list entry.
				helpTextForm = new Form("");

				helpTextForm.append("");

				helpTextForm.addCommand(new Command("back", Command.BACK, 1));

				helpTextForm.setCommandListener(this);

				helpTextForm.setTitle(helpTitles[helpList.getSelectedIndex()]);

				helpTextForm.set(0, new StringItem(null, helpTexts[helpList.getSelectedIndex()]));

				MainMidlet.display.setCurrent(helpTextForm);
			}
		}
	}

	/**
	 * Frames are laid out left to right, then top to bottom, in one sheet. The clip limits drawing
	 * to one frame, and the sheet is shifted so that frame lands at x,y. Example: a 60x40 sheet
	 * with 20x20 frames has 3 columns and 6 frames, and frame 4 sits at sx = 20, sy = 20. Reverse
	 * mirrors the index (frame 4 becomes 1) and draws that entry from the back frame array
	 * instead.
	 */
	public static final void drawSpriteFrame(Image img, Graphics g, int x, int y, int fw, int fh, int frame, boolean reverse)
	{
		// Prevents a division by zero below and rejects a negative frame.
		if (img == null || fw <= 0 || fh <= 0 || frame < 0)
		{
			return;
		}

		int numFrames = img.getWidth() / fw;
		int total = numFrames * (img.getHeight() / fh);

		if (reverse)
		{
			frame = total - 1 - frame;
		}

		int sx = (frame % numFrames) * fw;
		int sy = (frame / numFrames) * fh;

		g.setClip(x, y, fw, fh);

		if (!reverse)
		{
			g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(Actor.frameImagesOtherBack[frame], x, y, Graphics.TOP | Graphics.LEFT);
		}

		// Restores the full-screen clip for later drawing.
		g.setClip(0, 0, MainMidlet.SCREEN_WIDTH, MainMidlet.SCREEN_HEIGHT);
	}

	public static final void drawSprite(Image img, Graphics g, int x, int y, int fw, int fh, int frame)
	{
		drawSpriteFrame(img, g, x, y, fw, fh, frame, false);
	}


	// Non-negative random value: the shifts clear the sign bit.
	public static int nextRandom()
	{
		int rand = random.nextInt();
		rand = rand << 1;
		rand = rand >>> 1;
		return rand;
	}

	protected void keyPressed(int key)
	{
		// During the splash any key requests a skip and wakes run from its timed wait on this
		// monitor.
		if (state == STATE_LOADING)
		{
			skipRequested = true;

			synchronized (this)
			{
				notify();
			}
		}
		else
		{
			switch (getGameAction(key))
			{
			case Canvas.UP:
				// Up and down wrap within the unlocked levels: with levelMax 3, up from 0 goes to
				// 2.
				if (state == STATE_LEVEL_SELECT)
				{
					levelIndex--;
					if (levelIndex < 0)
					{
						levelIndex = levelMax - 1;
					}
				}
				else if (state == STATE_OPTIONS)
				{
					optionIndex--;
					if (optionIndex < 0)
					{
						optionIndex = 1;
					}
				}
				break;
			case Canvas.DOWN:
				if (state == STATE_LEVEL_SELECT)
				{
					levelIndex++;
					if (levelIndex > levelMax - 1)
					{
						levelIndex = 0;
					}
				}
				else if (state == STATE_OPTIONS)
				{
					optionIndex++;
					if (optionIndex > 1)
					{
						optionIndex = 0;
					}
				}
				break;
			// Left and right only cycle the main menu, wrapping over the seven items; the pressed
			// flag highlights the matching arrow in paint.
			case Canvas.LEFT:
				leftPressed = true;
				if (state == STATE_LEVEL_SELECT || state == STATE_OPTIONS)
				{
					;
				}
				else
				{
					menuIndex--;
					if (menuIndex == -1)
						menuIndex = MENU_ITEM_COUNT - 1;
				}
				break;
			case Canvas.RIGHT:
				rightPressed = true;
				if (state == STATE_LEVEL_SELECT || state == STATE_OPTIONS)
				{
					;
				}

				else
				{
					menuIndex++;
					if (menuIndex == MENU_ITEM_COUNT)
						menuIndex = 0;
				}
				break;
			case Canvas.FIRE:
				if (state == STATE_LEVEL_SELECT)
				{
					startLevel();
				}
				else if (state == STATE_OPTIONS)
				{
					// Row 0 is Open Sound, so choosing it enables sound; the choice is written to
					// the store at once.
					soundEnabled = optionIndex == 0;
					readSettingByte(false, soundEnabled ? 1 : 0, "soundEnable");
				}
				else
				{
					handleMenuSelect();
				}
				break;
			}
		}

		repaint();
	}

	/**
	 * Clears the arrow highlight that was set on key press.
	 */
	protected void keyReleased(int key)
	{
		switch (getGameAction(key))
		{
		case Canvas.LEFT:
			leftPressed = false;
			break;
		case Canvas.RIGHT:
			rightPressed = false;
			break;
		}

		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		// The splash logo is drawn over white only once run has loaded it.
		if (state == STATE_LOADING && logoImage != null)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, MainMidlet.SCREEN_WIDTH, MainMidlet.SCREEN_HEIGHT);

			g.drawImage(logoImage, MainMidlet.SCREEN_WIDTH / 2, MainMidlet.SCREEN_HEIGHT / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}

		// The menu background and the current item stay visible under the level and options
		// panels; main.png is reloaded here after resetScreen drops it.
		if (state == STATE_MENU || state == STATE_LEVEL_SELECT
				|| state == STATE_OPTIONS)
		{
			if (mainImage == null)
			{
				mainImage = MainMidlet.loadImage("main.png");
			}

			g.drawImage(mainImage, MainMidlet.SCREEN_WIDTH / 2, MainMidlet.SCREEN_HEIGHT / 2,
					Graphics.VCENTER | Graphics.HCENTER);

			final int y = 96;

			g.setColor(0x000000);
			g.fillRect(0, y, MainMidlet.SCREEN_WIDTH, 19);
			g.setColor(0xffff00);

			// "Continue" is greyed out until a game has been started
			if (!MainMidlet.instance.gameStarted && menuIndex == 1)
			{
				g.setColor(0x939393);
			}

			g.drawString(menuItems[menuIndex], MainMidlet.SCREEN_WIDTH / 2,
					y + 3, Graphics.TOP
					| Graphics.HCENTER);

			// Frames 16 and 17 swap to show a pressed arrow; the right arrow comes from the back
			// set and is drawn at x = 104 (128 - 9 - 15).
			g.drawImage(sprites[leftPressed ? 16 : 17], 9, y, Graphics.TOP
					| Graphics.LEFT);

			g.drawImage(Actor.frameImagesOtherBack[rightPressed ? 16 : 17],
					MainMidlet.SCREEN_WIDTH - 9 - 15, y, Graphics.TOP | Graphics.LEFT);
		}

		// Eight rows 15 pixels apart from y = 8. Rows above levelMax are grey, so with levelMax 3
		// levels 4 to 8 are grey. The selected row gets a pointer and green text.
		if (state == STATE_LEVEL_SELECT)
		{
			g.setColor(0x000000);
			g.fillRect(58, 6, 70, 122);
			g.setColor(0xffff00);
			g.drawRect(58, 6, 69, 121);
			for (int i = 0; i < 8; i++)
			{
				if (levelMax >= i + 1)
				{
					g.setColor(0xffffff);
				}
				else
				{
					g.setColor(0x808080);
				}

				if (levelIndex == i)
				{
					g.drawImage(Actor.frameImagesOtherBack[17], 61,
							(7 + i * 15), Graphics.LEFT | Graphics.TOP);

					g.setColor(0x00ff00);
				}
				g.drawString("Level  " + (i + 1), 76, 8 + i * 15,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		if (state == STATE_OPTIONS)
		{

			g.setColor(0x000000);
			g.fillRect(28, 91, 100, 37);
			g.setColor(0xffff00);
			g.drawRect(28, 91, 99, 36);
			for (int i = 0; i < 2; i++)
			{
				g.setColor(0xffffff);

				if (optionIndex == i)
				{
					g.drawImage(Actor.frameImagesOtherBack[17], 32,
							(94 + i * 13), Graphics.LEFT | Graphics.TOP);

					g.setColor(0x00ff00);
				}

				g.setColor(0xa0a0a0);
				g.drawRect(47, 98 + i * 14, 8, 8);
				g.setColor(optionIndex == i ? 0x00ff00 : 0xffffff);

				// The filled square marks the current sound setting, whichever row is selected.
				if (i == 0)
				{
					g.drawString("Open Sound", 58, 95 + i * 15, Graphics.TOP
							| Graphics.LEFT);

					if (soundEnabled)
					{
						g.fillRect(49, 100 + i * 14, 5, 5);
					}
				}
				else
				{
					g.drawString("Close Sound", 58, 95 + i * 15, Graphics.TOP
							| Graphics.LEFT);

					if (!soundEnabled)
					{
						g.fillRect(49, 100 + i * 14, 5, 5);
					}

				}
			}
		}

		// Cleared after one paint, so the overlay appears only in the repaint that resetScreen
		// forces before loading.
		if (loading)
		{
			g.setColor(0x000000);
			g.fillRect(34, 54, 60, 30);
			g.setColor(0xffffff);
			g.drawRect(34, 54, 60, 30);
			g.drawString("Loading...", MainMidlet.SCREEN_WIDTH / 2, 62, Graphics.TOP
					| Graphics.HCENTER);
			loading = false;
		}
	}

	/**
	 * Creates one MIDI player from /fire.mid on the first successful call and reuses it
	 * afterwards. Media and IO errors are ignored, so a failure only leaves the game silent.
	 */
	public static void playSound(int soundId)
	{
		if (!soundEnabled)
		{
			return;
		}

		try
		{
			if (mediaPlayer == null)
			{

				sourceStream = new String().getClass().getResourceAsStream(
						"/fire.mid");

				mediaPlayer = Manager.createPlayer(sourceStream, "audio/midi");
				mediaPlayer.realize();
			}
			mediaPlayer.stop();
			mediaPlayer.start();
		}
		catch (MediaException e)
		{
		}
		catch (IOException ioe)
		{
		}
	}

	/**
	 * Scans the table of name and size pairs, summing the sizes of entries before the match to get
	 * its offset, then skips that many bytes and reads the entry. Example: entries a (10), b (20)
	 * and c (5) with name b give offset 10 and a 20-byte read. A name not in the table returns
	 * null.
	 */
	public static final byte[] readArchiveEntry(String area, String name)
	{
		byte[] buf = null;

		int size = 0;

		int offset = 0;

		int readBytes = -1;

		DataInputStream dis = null;

		try
		{

			InputStream is = (new Object()).getClass().getResourceAsStream("/" + area);

			dis = new DataInputStream(is);

			// The header string is skipped without being checked.
			dis.readUTF();

			int count = dis.readInt();

			int i = 0;

			for (i = 0; i < count; i++)
			{
				String fname = dis.readUTF();

				size = dis.readInt();

				if (name.compareTo(fname) == 0)
				{
					readBytes = size;
				}

				if (readBytes == -1)
				{
					offset += size;
				}
			}

			if (readBytes == -1)
			{
				dis.close();
				return null;
			}

			buf = new byte[readBytes];

			dis.readFully(new byte[offset]);

			dis.readFully(buf);

			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			try
			{
				dis.close();
			}
			catch (Exception ce)
			{
			}
		}

		return buf;
	}

	// Pack layout: "PKG0" header, entry count, name/size pairs, then the entry data in order.
	public static final byte[][] readArchiveEntries(String area, String[] names)
	{
		// Results line up with names; a name not found in the pack leaves its slot null.
		byte[][] res = new byte[names.length][];

		DataInputStream dis = null;

		int i, j;

		try
		{

			InputStream is = (new Object()).getClass().getResourceAsStream("/" + area);

			dis = new DataInputStream(is);

			String head = dis.readUTF();

			if (0 != head.compareTo("PKG0"))
			{
				return null;
			}

			int count = dis.readInt();

			// Sizes are narrowed to short, so each entry has to stay below 32768 bytes.
			short[] sizes = new short[count];

			String[] fileNames = new String[count];

			for (i = 0; i < count; i++)
			{
				fileNames[i] = dis.readUTF();

				sizes[i] = (short) dis.readInt();
			}

			// Entries are read in pack order. Each one is either copied into the slot of its
			// matching name or read into a scratch array and dropped, which advances the stream.
			for (i = 0; i < count; i++)
			{
				for (j = 0; j < names.length; j++)
				{
					if (names[j].compareTo(fileNames[i]) == 0)
					{
						break;
					}
				}

				if (j >= names.length)
				{
					dis.readFully(new byte[sizes[i]]);

					continue;
				}
				res[j] = new byte[sizes[i]];

				dis.readFully(res[j]);
			}

			dis.close();
		}
		catch (Exception e)
		{
		}

		return res;
	}

	/**
	 * Builds one image per requested name, in the given order. A name missing from the pack leaves
	 * a null entry, and reading its length throws.
	 */
	public static final Image[] loadImageFrames(String area, String[] frames)
	{

	   byte[][] frameData = MenuScreen.readArchiveEntries(area, frames);

	   Image[] images = new Image[frameData.length];

	   for (int i = 0; i < images.length; i++)
		{
		   images[i] = Image.createImage(frameData[i], 0, frameData[i].length);
		}

	   return images;
	}

	/**
	 * Called just before a game is started or loaded. It forces an immediate paint with the
	 * loading overlay, then drops menu images and forms so their memory can be reclaimed while the
	 * game loads. Paint and the menu handlers recreate them lazily.
	 */
	private final void resetScreen()
	{
		state = STATE_MENU;

		repaint();

		loading = true;

		repaint();

		serviceRepaints();

		mainImage = null;

		logoImage = null;

		helpTextForm = null;

		aboutForm = null;

		helpList = null;
	}

	/**
	 * Runs once, on the thread started by showMenu. The loop shows one logo, logo_0.png, for up to
	 * 1.5 seconds and ends early when keyPressed notifies. It then switches to the menu and
	 * creates the game screen; until then, starting or loading a game is ignored because those
	 * paths check gameScreen for null.
	 */
	public void run()
	{
		for (int i = 0; i < 1; i++)
		{
			logoImage = MainMidlet.loadImage("logo_" + i + ".png");

			repaint();

			serviceRepaints();

			synchronized (this)
			{
				try
				{
					wait(1500);
				}
				catch (InterruptedException e)
				{
				}
			}

			if (skipRequested)
			{
				break;
			}
		}

		if (mainImage == null)
		{
			mainImage = MainMidlet.loadImage("main.png");
		}

		state = STATE_MENU;

		setCommandListener(this);

		repaint();

		logoImage = null;

		MainMidlet.instance.gameScreen = new GameScreen();

		System.gc();
	}

	/**
	 * Reading returns the stored first byte, or the given default if the store is empty or fails.
	 * Writing stores the single byte and returns it. Example: reading soundEnable on first run
	 * gives 1.
	 */
	public static final byte readSettingByte(boolean read, int setting,
											 String storeName)
	{
		byte[] data = {  (byte) setting };
		data = accessRecordStore(read, data, storeName);

		return (data != null && data.length > 0) ? data[0] : (byte) setting;
	}

	/**
	 * Each store holds one record, with id 1. On an empty store a write adds the record and a read
	 * returns null; otherwise a read returns record 1 and a write replaces it. Errors are
	 * swallowed and give null, as does a write with no data.
	 */
	public static final byte[] accessRecordStore(boolean read, byte[] buf,
												 String fileName)
	{
		byte[] val = null;

		if (buf == null && !read)
		{
			return null;
		}

		try
		{
			RecordStore rms = RecordStore.openRecordStore(fileName, true);

			if (rms.getNumRecords() == 0)
			{
				if (!read)
				{
					rms.addRecord(buf, 0, buf.length);
				}
			}
			else if (read)
			{
				val = rms.getRecord(1);
			}
			else
			{
				rms.setRecord(1, buf, 0, buf.length);
			}

			rms.closeRecordStore();
		}
		catch (Exception rse)
		{
		}

		return val;
	}

	private void handleMenuSelect()
	{
		if (state == STATE_MENU)
		{
			// Cases follow the order of menuItems.
			switch (menuIndex)
			{
			case 0:
				state = STATE_LEVEL_SELECT;

				addCommand(backCommand);

				break;

			case 1:
				// resumeGame shows the game only if one was started earlier; otherwise the menu
				// stays up with its resources released.
				resetScreen();

				MainMidlet.instance.resumeGame();

				break;

			case 2:
				// Ignored within one second of the last start or load, and until run has created
				// the game screen.
				if ((System.currentTimeMillis() - lastActionTime) > 1000
						&& MainMidlet.instance.gameScreen != null)
				{
					resetScreen();

					MainMidlet.instance.loadSavedGame();

					lastActionTime = System.currentTimeMillis();
				}
				break;
			case 3:
				state = STATE_OPTIONS;

				addCommand(backCommand);

				break;
			case 4:
				if (helpList == null)
				{
					helpList = new List("Help", List.IMPLICIT, helpTitles,
							null);

					helpList.addCommand(new Command("back", Command.BACK, 1));

					helpList.setCommandListener(this);
				}

				helpList.setSelectedIndex(0, true);

				MainMidlet.display.setCurrent(helpList);

				break;

			case 5:
				if (aboutForm == null)
				{
					aboutForm = new Form("About");

					aboutForm.append(this.developerInfo);

					aboutForm.addCommand(new Command("back", Command.BACK, 2));

					aboutForm.setCommandListener(this);
				}

				MainMidlet.display.setCurrent(aboutForm);

				break;

			case 6:
				MainMidlet.instance.exit();

				break;

			default:
			}

		}
		else
		{
			// Any other state returns to the menu.
			state = STATE_MENU;
		}
	}

	private void startLevel()
	{
		if ((System.currentTimeMillis() - lastActionTime) > 1000
				&& MainMidlet.instance.gameScreen != null)
		{
			// Leaving level select, so its back command is no longer needed.
			removeCommand(backCommand);
			// Levels are 1-based: the first row, levelIndex 0, starts level 1.
			MainMidlet.instance.gameScreen.level = (byte) (levelIndex + 1);

			resetScreen();
			MainMidlet.instance.startNewGame();

			lastActionTime = System.currentTimeMillis();
		}
	}
}
