/*
 * Drives the application lifecycle and switches the display between a menu canvas and a game
 * canvas. It exposes itself and the display through static fields that the screens use. The first
 * startApp shows the menu, whose background thread later creates the game screen. Menu actions
 * then call back here to start, resume or restore a game, and pause or destroy stop the game
 * thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
	static final int SCREEN_WIDTH = 128;

	static final int SCREEN_HEIGHT = 128;

	static Display display;

	static MainMidlet instance;

	public GameScreen gameScreen;

	public MenuScreen menuScreen;

	boolean gameStarted;

	/**
	 * Loads a resource from the jar root by adding a leading slash; any failure yields null, so
	 * callers must cope with a missing image.
	 */
	static Image loadImage(String filename)
	{
		Image image = null;

		try
		{
			image = Image.createImage("/" + filename);
		}
		catch (Exception e)
		{
			System.out.println("sdfsdf");
		}

		return image;
	}

	public MainMidlet()
	{
		instance = this;
		display = Display.getDisplay(this);
	}

	public void pauseApp()
	{
		// Only the game canvas runs a thread that has to be stopped while paused.
		if (display.getCurrent() == gameScreen)
		{
			gameScreen.stopThread();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (gameScreen != null)
		{
			gameScreen.stopThread();
			gameScreen = null;
		}

		Display.getDisplay(this).setCurrent(null);

		instance = null;
		System.gc();
		notifyDestroyed();
	}

	void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	void resumeGame()
	{
		try
		{
			if (gameStarted)
			{
				showGameScreen();
			}
		}
		catch (Exception e)
		{
		}
	}

	void loadSavedGame()
	{
		try
		{
			// The first byte of the saved-game record becomes the level number; an empty store
			// returns null, so nothing is restored or shown.
			byte[] buffer = MenuScreen.accessRecordStore(true, null, "DOCSet");

			if (buffer != null)
			{
				gameScreen.level = buffer[0];

				gameScreen.loadLevel(GameScreen.MODE_RESTORE);

				showGameScreen();
			}
		}
		catch (Exception loadFailed)
		{
		}
	}

	void startNewGame()
	{
		gameScreen.buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
		gameScreen.bufferGraphics = gameScreen.buffer.getGraphics();
		gameScreen.loadLevel(GameScreen.MODE_FRESH);

		showGameScreen();
	}

	/**
	 * Every showing gets a fresh 128x128 back buffer; setting gameStarted here is what enables
	 * Continue in the menu.
	 */
	private void showGameScreen()
	{
		gameScreen.buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);

		gameScreen.bufferGraphics = gameScreen.buffer.getGraphics();

		display.setCurrent(gameScreen);

		gameScreen.startThread();

		gameStarted = true;
	}

	void showMenu()
	{
		if (menuScreen == null)
		{
			menuScreen = new MenuScreen();

			new Thread(menuScreen).start();
		}

		display.setCurrent(menuScreen);
	}

	public void startApp()
	{
		Displayable disp = display.getCurrent();

		// A null current screen means the first launch; on a resume the previous screen is shown
		// again and the game thread restarted if needed.
		if (disp == null)
		{
			showMenu();

			return;
		}
		else
		{
			if (disp == gameScreen)
			{
				gameScreen.startThread();
			}

			display.setCurrent(disp);
		}
	}
}
