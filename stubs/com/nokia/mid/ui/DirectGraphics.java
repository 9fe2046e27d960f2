// Stand-in for the phone's Nokia UI API, which no registry serves: draws and reads 16-bit pixels
// (4444 ARGB and 444 RGB) through the MIDP Graphics and the emulator's screen image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int TYPE_USHORT_4444_ARGB = 4444;
  public static final int TYPE_USHORT_444_RGB = 444;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format) {
    int[] rgb = new int[width * height];
    boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + (flip ? width - 1 - col : col)];
        int a = format == TYPE_USHORT_4444_ARGB && transparency ? ((p >> 12) & 15) * 17 : 255;
        rgb[row * width + col] = (a << 24) | (((p >> 8) & 15) * 17 << 16)
            | (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
      }
    }
    // The emulator's drawRGB writes straight into the screen image, so the phone's clipping is
    // done here: glyphs of a scrolling text reach past the screen's edges.
    int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
    int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
    int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
    if (w > 0 && h > 0) {
      g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, w, h, transparency);
    }
  }

  public void getPixels(short[] pixels, int offset, int scanlength,
      int x, int y, int width, int height, int format) {
    // By name: where the MIDlet's class loader loads the emulator's classes again, a cast to
    // its DisplayGraphics fails.
    Image screen;
    try {
      screen = (Image) g.getClass().getMethod("getImage").invoke(g);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    int[] rgb = new int[width * height];
    screen.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = rgb[row * width + col];
        pixels[offset + row * scanlength + col] =
            (short) (((c >> 12) & 0xF00) | ((c >> 8) & 0xF0) | ((c >> 4) & 0xF));
      }
    }
  }
}
