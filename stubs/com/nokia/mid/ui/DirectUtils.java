// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Device graphics access; this stand-in draws through the plain Graphics. */
public class DirectUtils
{
	/**
	 * Returns g itself, not Nokia's DirectGraphics.
	 */
	public static Graphics getDirectGraphics(Graphics g)
	{
		return g;
	}
}
