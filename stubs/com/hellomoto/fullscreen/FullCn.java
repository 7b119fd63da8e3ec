package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's full-screen Canvas, which no registry serves. It is a plain Canvas
 * and stays out of full-screen mode, so the emulator keeps showing the game's soft-key commands.
 */
public abstract class FullCn extends Canvas
{
}
