/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * A canvas that covers the whole screen; in full-screen mode the host hands the soft keys to
 * keyPressed and keyReleased.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike the Nokia class, this stub declares no soft-key constants such as KEY_SOFTKEY1, and it
 * relies on the MIDP setFullScreenMode.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
