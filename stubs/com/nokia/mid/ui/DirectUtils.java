/*
 * Stand-in for the phone's Nokia UI API class of this name, which no package registry serves.
 * getDirectGraphics wraps a MIDP 2.0 Graphics; a horizontal or vertical flip is drawn with
 * drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == FLIP_HORIZONTAL || manipulation == FLIP_VERTICAL) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                            manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180,
                            x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
