import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Runs the game's MIDlet in MicroEmulator, in this process and headless, and reaches its objects,
 * which live in the emulator's class loader, by reflection.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Object midlet;

	/**
	 * Starts the MIDlet afresh and waits for the main menu. A kept store is a file record store
	 * that outlives a restart within this test run; otherwise the store is new and in memory.
	 */
	static void start(boolean keepStore) throws Exception
	{
		launch(keepStore);
		long end = System.currentTimeMillis() + 10000;
		while (game() == null || num(menu(), "state") != 0)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the main menu never came");
			}
			Thread.sleep(20);
		}
		sync();
	}

	/** Starts the MIDlet and returns as soon as it runs, on its splash. */
	static void launch(boolean keepStore) throws Exception
	{
		if (MIDletBridge.getMIDletAccess() != null)
		{
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		if (keepStore && !System.getProperty("user.home").contains("phone"))
		{
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		}
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", keepStore ? "file" : "memory",
				"--appclasspath", new File("target/classes").getAbsolutePath(), "MainMidlet" });
		midlet = MIDletBridge.getMIDletAccess().midlet;
	}

	/**
	 * Starts a level from the level list, as if RMS "level_max" had unlocked it, then stops the
	 * game thread so that a test steps the game itself. On a slow machine the thread may still
	 * run a frame first.
	 */
	static Object play(int level) throws Exception
	{
		set(menu(), "levelMax", Integer.valueOf(level));
		set(menu(), "menuIndex", Integer.valueOf(0));
		key(FIRE);
		for (int i = 1; i < level; i++)
		{
			key(DOWN);
		}
		press(FIRE);
		Object game = game();
		call(game, "stopThread");
		release(FIRE);
		if (current() != game)
		{
			throw new AssertionError("level " + level + " did not start");
		}
		Thread.sleep(250);
		return game;
	}

	/** Runs the game's frame update, as its thread does every 100 ms. */
	static void tick(int frames) throws Exception
	{
		for (int i = 0; i < frames; i++)
		{
			call(game(), "update");
		}
	}

	static void hold(int key, int frames) throws Exception
	{
		press(key);
		tick(frames);
		release(key);
	}

	/** Leaves the story scene that is playing, with *. */
	static void skipScene() throws Exception
	{
		tick(1);
		hold(Canvas.KEY_STAR, 1);
		tick(1);
	}

	static Object player() throws Exception
	{
		return get(game(), "player");
	}

	/** Puts the player on a cell, as a level start does. */
	static void put(int x, int y) throws Exception
	{
		call(player(), "setTile", Integer.valueOf(x), Integer.valueOf(y));
		call(player(), "setAnimState", Integer.valueOf(2));
	}

	/** The first active actor of a type, or null. */
	static Object actor(int type) throws Exception
	{
		Object[] sprites = (Object[]) get(game(), "sprites");
		for (int i = 0; i < sprites.length; i++)
		{
			if (num(sprites[i], "type") == type && on(sprites[i], "active"))
			{
				return sprites[i];
			}
		}
		return null;
	}

	/** True when the actor runs this one of Actor's frame scripts. */
	static boolean runs(Object actor, String script) throws Exception
	{
		return get(actor, "script") == get(type("Actor"), script);
	}

	static Object menu() throws Exception
	{
		return get(midlet, "menuScreen");
	}

	static Object game() throws Exception
	{
		return get(midlet, "gameScreen");
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the emulator's event thread has handled every event sent so far. */
	static void sync() throws Exception
	{
		final CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		if (!done.await(5, TimeUnit.SECONDS))
		{
			throw new AssertionError("the event thread is stuck");
		}
	}

	static void press(int key) throws Exception
	{
		display().keyPressed(key);
		sync();
	}

	static void release(int key) throws Exception
	{
		display().keyReleased(key);
		sync();
	}

	static void key(int key) throws Exception
	{
		press(key);
		release(key);
	}

	/** Presses the soft key that carries the command with this label, as the window does. */
	static void command(String label) throws Exception
	{
		java.util.Vector buttons = DeviceFactory.getDevice().getSoftButtons();
		for (int i = 0; i < buttons.size(); i++)
		{
			Command c = ((SoftButton) buttons.elementAt(i)).getCommand();
			if (c != null && c.getLabel().equals(label))
			{
				display().commandAction(c, current());
				sync();
				return;
			}
		}
		throw new AssertionError("no soft key " + label + " on " + current());
	}

	/** Paints the current screen as the phone would and returns its pixels, 128 wide. */
	static int[] screen() throws Exception
	{
		Image image = Image.createImage(128, 128);
		Graphics g = image.getGraphics();
		call(current(), "paint", g);
		int[] pixels = new int[128 * 128];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		return pixels;
	}

	/** Counts the pixels of one colour in a rectangle of the painted screen. */
	static int count(int[] pixels, int rgb, int x, int y, int w, int h)
	{
		int n = 0;
		for (int j = y; j < y + h; j++)
		{
			for (int i = x; i < x + w; i++)
			{
				if ((pixels[j * 128 + i] & 0xffffff) == rgb)
				{
					n++;
				}
			}
		}
		return n;
	}

	static Field field(Object o, String name) throws Exception
	{
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Reads a field; a Class reads a static one. */
	static Object get(Object o, String name) throws Exception
	{
		return field(o, name).get(o instanceof Class ? null : o);
	}

	static boolean on(Object o, String flag) throws Exception
	{
		return ((Boolean) get(o, flag)).booleanValue();
	}

	static int num(Object o, String name) throws Exception
	{
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = field(o, name);
		Class t = f.getType();
		if (value instanceof Integer && t == byte.class)
		{
			value = Byte.valueOf(((Integer) value).byteValue());
		}
		f.set(o instanceof Class ? null : o, value);
	}

	/** Calls the method of this name that takes this many arguments; a Class calls a static one. */
	static Object call(Object o, String name, Object... args) throws Exception
	{
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass())
		{
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Method m = methods[i];
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					Class[] types = m.getParameterTypes();
					for (int a = 0; a < args.length; a++)
					{
						if (types[a] == byte.class && args[a] instanceof Integer)
						{
							args[a] = Byte.valueOf(((Integer) args[a]).byteValue());
						}
					}
					m.setAccessible(true);
					// A method handle, since reflection's generated accessors can't be defined in
					// the emulator's class loader.
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					if (!(o instanceof Class))
					{
						h = h.bindTo(o);
					}
					try
					{
						return h.invokeWithArguments(args);
					}
					catch (Throwable e)
					{
						if (e instanceof Exception)
						{
							throw (Exception) e;
						}
						throw (Error) e;
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A class of the game, as the emulator loaded it. */
	static Class type(String name) throws Exception
	{
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}
}
