/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves: only the members the game calls. DirectUtils gives the implementation, which
 * draws through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    // Rotations are counter-clockwise, in degrees.
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws img rotated and/or flipped; an anchor of 0 means TOP|LEFT. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon of n points in the ARGB colour argb (alpha 0 draws nothing). */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb);

    /** Draws the closed outline of the polygon of n points in the ARGB colour argb. */
    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb);
}
