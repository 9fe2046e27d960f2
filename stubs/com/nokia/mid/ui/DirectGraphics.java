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
    // As an image, so that the emulator clips it and blends its transparent pixels as the phone does.
    g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void getPixels(short[] pixels, int offset, int scanlength,
      int x, int y, int width, int height, int format) {
    // By name: the emulator's MIDlet class loader holds a second copy of its DisplayGraphics type.
    Image screen;
    try {
      java.lang.reflect.Method image = g.getClass().getMethod("getImage");
      image.setAccessible(true);
      screen = (Image) image.invoke(g);
    } catch (Exception e) {
      throw new RuntimeException(e);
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
