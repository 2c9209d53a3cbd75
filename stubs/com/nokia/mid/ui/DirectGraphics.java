package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves, written over MIDP:
 * images drawn without manipulation, and pixels read and drawn in format 444 (a short per pixel,
 * 4 bits a channel: 0x0RGB).
 */
public final class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Only manipulation 0 (none) is used by the game. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Reads the pixels of the image this Graphics draws on. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        targetImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >> 12) & 0xF00) | ((c >> 8) & 0xF0) | ((c >> 4) & 0xF));
            }
        }
    }

    /**
     * Draws the pixels as an RGB image, which the host clips at the screen's edges. Without
     * transparency every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        // Format and manipulation are ignored, unlike Nokia's DirectGraphics: pixels are always
        // treated as 444 and never flipped or rotated.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                argb[row * width + col] = 0xFF000000 | ((p & 0xF00) * 0x1100) | ((p & 0xF0) * 0x110) | ((p & 0xF) * 0x11);
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, false), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The host's Graphics keeps its image behind a public getImage(); its class lives in another
    // class loader than the MIDlet's, so it is reached by reflection.
    private Image targetImage() {
        try {
            return (Image) graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
        } catch (Exception e) {
            throw new IllegalStateException("this Graphics does not draw on an image");
        }
    }
}
