// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// draws 444 pixel blocks through an RGB image, which clips at the screen edge as a phone does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int r = (p >> 8) & 0xf, gr = (p >> 4) & 0xf, b = p & 0xf;
                        argb[row * width + col] = 0xff000000 | (r * 0x11 << 16) | (gr * 0x11 << 8) | (b * 0x11);
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, false), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
