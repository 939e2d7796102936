/*
 * Stand-in for the phone's Nokia UI API class of this name, which no package registry serves.
 * Written from this program's callers only: a MIDP 2.0 Canvas that fills the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
