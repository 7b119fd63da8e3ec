package com.hellomoto.fullscreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Stand-in for the handset's full-screen Canvas, which no registry serves. It is a plain Canvas
 * and stays out of full-screen mode, so the emulator keeps showing the game's soft-key commands.
 * As the handset gave each of the game's commands a soft key, a command whose label the canvas
 * already holds is not added a second time, and the emulator's two soft keys carry them all.
 */
public abstract class FullCn extends Canvas
{
	private final Vector commands = new Vector();

	public void addCommand(Command cmd)
	{
		for (int i = 0; i < commands.size(); i++)
		{
			if (((Command) commands.elementAt(i)).getLabel().equals(cmd.getLabel()))
			{
				return;
			}
		}
		commands.addElement(cmd);
		super.addCommand(cmd);
	}

	public void removeCommand(Command cmd)
	{
		commands.removeElement(cmd);
		super.removeCommand(cmd);
	}
}
