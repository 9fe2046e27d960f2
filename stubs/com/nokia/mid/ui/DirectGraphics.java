// Stand-in for the phone's Nokia UI API, which no registry serves: draws and reads 16-bit pixels
// (4444 ARGB, blended, and 444 RGB) through the MIDP Graphics and the emulator's screen image.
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
    // The emulator's drawRGB writes straight into the screen image, without blending or
    // clipping: the part of the frame inside the clip and the screen is blended over it here.
    Image screen = screen();
    int tx = g.getTranslateX(), ty = g.getTranslateY();
    int x0 = Math.max(Math.max(x, g.getClipX()), -tx), y0 = Math.max(Math.max(y, g.getClipY()), -ty);
    int w = Math.min(Math.min(x + width, g.getClipX() + g.getClipWidth()), screen.getWidth() - tx) - x0;
    int h = Math.min(Math.min(y + height, g.getClipY() + g.getClipHeight()), screen.getHeight() - ty) - y0;
    if (w <= 0 || h <= 0) {
      return;
    }
    int[] rgb = new int[w * h];
    if (transparency) {
      screen.getRGB(rgb, 0, w, x0 + tx, y0 + ty, w, h);
    }
    boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int sx = x0 - x + col;
        int p = pixels[offset + (y0 - y + row) * scanlength + (flip ? width - 1 - sx : sx)];
        int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
        int d = rgb[row * w + col];
        rgb[row * w + col] = 0xFF000000
            | blend((p >> 8) & 15, d >> 16, a) << 16 | blend((p >> 4) & 15, d >> 8, a) << 8 | blend(p & 15, d, a);
      }
    }
    g.drawRGB(rgb, 0, w, x0, y0, w, h, false);
  }

  private static int blend(int nibble, int under, int alpha) {
    return (nibble * 17 * alpha + (under & 255) * (15 - alpha)) / 15;
  }

  // By name: where the MIDlet's class loader loads the emulator's classes again, a cast to its
  // DisplayGraphics fails.
  private Image screen() {
    try {
      return (Image) g.getClass().getMethod("getImage").invoke(g);
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void getPixels(short[] pixels, int offset, int scanlength,
      int x, int y, int width, int height, int format) {
    int[] rgb = new int[width * height];
    screen().getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = rgb[row * width + col];
        pixels[offset + row * scanlength + col] =
            (short) (((c >> 12) & 0xF00) | ((c >> 8) & 0xF0) | ((c >> 4) & 0xF));
      }
    }
  }
}
