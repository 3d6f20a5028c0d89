// Stand-in for the Nokia UI class of the same name, which no registry serves. It holds only
// what GameCore calls and draws through MIDP 2.0 Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws ARGB pixels; with transparency the alpha byte is kept, otherwise every pixel is opaque.
     * Only TYPE_INT_8888_ARGB and no manipulation are handled.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
