/*
 * Stand-in for the phone's Nokia UI API interface of this name, which no package registry
 * serves. Only the member this program calls: drawImage with a manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
