import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ChessCanvas extends FullCanvas implements Runnable {
  
  static Painter[] painters;
  static Painter iconPainter;
  static Painter textPainter;
  
  static boolean paused = false;
  
  static int instanceCount = 0;
  static int pixelCount = 66;
  static int propertyFlag = 1;
  static byte recordFlag = 0;
  static int sentinel = -1;
  static int indexCount = 2;
  static int keyState = 1;
  static int lastPosition = 0;
  static boolean firstPass = true;
  
  /**
   * Computed once at class load from indexCount = 2, giving -1 and 0; later changes to indexCount
   * leave them unchanged.
   */
  static int recordOffset = indexCount - 3;
  static int recordTotal = indexCount - 2;
  static short[] offsets = {0, 100, -100, 310, -310, 0, 0, 500, -500, 900, -900, 325, -325, 0};
  
  static long timeLimit = 150L;
  static String statusText = "";
  static Move lastMove = null;
  static short[] scores = new short[99];
  static int scoreIndex = 1;
  static int menuKind = 0;
  
  static boolean needsRedraw = true;
  static byte[] pieceCodes = new byte[6*8];
  static int turnParity;
  
  static int frameCounter2;
  static int blackKingSquare;
  static int moveCount;
  static int captureCount;
  static short[] gridValues;
  static String inputBuffer;
  static byte sideToMove;
  static Graphics graphics;
  static String dialogText;
  static int cursorX;
  static int cursorY;
  static boolean hasSelection;
  static Image backBuffer2;
  static byte menuIndex;
  static byte menuColIndex;
  static byte[][] menuCodes;
  static boolean[][] menuDisabled;
  static boolean demoMode;
  static byte languageIndex;
  
  
  private static final void drawItemText(String text, int x, int y, int anchor, int style) {
    switch (style) {
    case 1:
      iconPainter.setStyle(0);
      iconPainter.drawString(graphics, text, x, y, anchor);
      break;
    case 2:
      int spaceIndex = 0;
      // Only horizontally centred text is measured for wrapping; any other anchor clears the
      // two-line state.
      if ((anchor & 0x1) != 0) {
        textPainter.measure(text);
        // Too wide for one line: split at the last space
        if (Painter.textWidth > 172 
            && (spaceIndex = text.lastIndexOf(32)) > 0) {
          // A change of the two-line state sets needsRedraw so paintMenu lays the menu out again.
          if (!hasSelection) {
            needsRedraw = true;
            hasSelection = true;
            y += 8;
          }
        } else {
          if (hasSelection) {
            needsRedraw = true;
          }

          hasSelection = false;
        }
      } else {
        if (hasSelection) {
          needsRedraw = true;
        }

        hasSelection = false;
      }

      if (hasSelection) {
        y += 8;
      }

      // Nine rows, y - 3 to y + 5, alternate between two blues to form the band behind the text.
      for (int offset = -3; offset <= 5; offset++) {
        graphics.setColor((offset & 0x1) == 1 ? -16776961 : -16777056);
        graphics.drawLine(0, y + offset, 176, y + offset);

      }

      textPainter.setStyle(2);
      // hasSelection is true here only when this call found spaceIndex, since every other path
      // clears it.
      if (hasSelection) {
        // The BOTTOM and TOP anchors put the part before the space just above y and the rest just
        // below it.
        textPainter.drawString(graphics, text.substring(0, spaceIndex), x, y - 1, 0x1 | 0x20);
        textPainter.drawString(graphics, text.substring(spaceIndex + 1), x, y + 1, 0x1 | 0x10);
      } else {
        textPainter.drawString(graphics, text, x, y, anchor);
      }
      break;
      
    case 3:
      iconPainter.setStyle(3);
      iconPainter.drawString(graphics, text, x, y, anchor);
    }
  }
 
  private static final void drawValueBox(String text, int y, 
      int style) {
    int frameColor = -16776961;
    int fillColor = -16764491;
    int textStyle = 0;
    if (style == 2) {
      frameColor = -16777216;
      fillColor = -1;
      textStyle = 6;
    } else if (style == 3) {
      frameColor = -16777056;
      fillColor = -16764491;
      textStyle = 3;
    }

    y++;
    graphics.setColor(fillColor);
    // The box spans x 24 to 151 with the text centred at 88, the middle of the 176-wide screen.
    graphics.fillRect(25, y, 102 - 1 + 25, 13);
    graphics.setColor(frameColor);
    graphics.drawRect(24, y - 1, 102 + 25, 13 + 1);
    drawLeftArrow(10, y, 13, frameColor, fillColor);
    drawRightArrow(8 + 157, y, 13, frameColor, fillColor);
    iconPainter.setStyle(textStyle);
    iconPainter.drawString(graphics, text, 88, y + 6, 3);

  }
  
  private static final void drawLeftArrow(int x, int y, int size, int frameColor, int fillColor) {
    graphics.setColor(fillColor);
    // Fills the triangle column by column from the tip back to the base at x + size - 2; size 13
    // puts the tip 7 pixels left of the base.
    for (int step = (size + 1) / 2; step >= 0; step--) {
      graphics.drawLine(x + size - 2 - step, y - 1 + step, x + size - 2 - step, y + size - step);

    }

    graphics.setColor(frameColor);
    graphics.drawLine(x + size - 1, y - 1, x + size - 1, y + size);

    graphics.drawLine(x + size - 2, y - 1, x + size - 2 - ((size + 1) / 2), y - 1 + ((size + 1) / 2));

    graphics.drawLine(x + size - 2, y + size, x + size - 2 - ((size + 1) / 2), y + size - ((size + 1) / 2));

  }

  private static final void drawRightArrow(int x, int y, int size, int frameColor, int fillColor) {
    graphics.setColor(fillColor);
    for (int step = (size + 1) / 2; step >= 0; step--) {
      graphics.drawLine(x - size + 2 + step, y - 1 + step, x - size + 2 + step, y + size - step);

    }

    graphics.setColor(frameColor);
    graphics.drawLine(x - size + 1, y - 1, x - size + 1, y + size);

    graphics.drawLine(x - size + 2, y - 1, x - size + 2 + ((size + 1) / 2), y - 1 + ((size + 1) / 2));

    graphics.drawLine(x - size + 2, y + size, x - size + 2 + ((size + 1) / 2), y + size - ((size + 1) / 2));
  }

  private final void paintMenu() {
    if (!needsRedraw) {
      return;
    }
    do {
      // Cleared before each pass; drawItemText sets it again when an item switches between one and
      // two lines, and the loop then repaints the whole menu with the new layout.
      needsRedraw = false;
      drawBackground();
      int y = 14;
      for (int item = 0; item < menuCodes[menuIndex].length; item++) {
        byte code = menuCodes[menuIndex][item];
        if (item == 0) {
          if (menuColIndex == item) {
            graphics.setColor(-16777056);
            for (int line = 4; line <= 10; line += 2) {
              graphics.drawLine(16, y + line, 176 - 17,y + line);

            }

            graphics.setColor(-16776961);
            for (int line = 5; line <= 9; line += 2) {
              graphics.drawLine(16, y + line, 176 - 17,y + line);

            }

            graphics.drawRect(16, y + 3, 176 - 33, 8);
          }

          if (menuIndex != 1 && menuIndex != 6) {
            int frameColor;
            int fillColor;
            if (menuColIndex == item) {
              frameColor = -16776961;
              fillColor = -1;
            } else {
              frameColor = -16777056;
              fillColor = -8925970;
            }

            drawLeftArrow(8, y + 4, 7, frameColor, fillColor);
            drawRightArrow(8 + 159, y + 4, 7, frameColor, fillColor);
          }

          textPainter.setStyle(menuColIndex == item ? 2 : 1);
          String title = getText(0, code);
          textPainter.measure(title);
          if (Painter.textWidth >= 153) {
            // Find the first space after which the rest fits on one line
            int space;
            // Searches forward for the first space whose remainder is narrower than 153; if none
            // is found the title is drawn on one line.
            for (space = title.indexOf(32); space > 0; space = title.indexOf(32, space + 1)) {
              textPainter.measure(title.substring(space + 1));
              if (Painter.textWidth < 153) {
                break;
              }
            }

            if (space > 0) {
              textPainter.drawString(graphics, title.substring(0, space), 88, y + 5, 0x1 | 0x20);
              textPainter.drawString(graphics, title.substring(space + 1), 88, y + 7, 0x1 | 0x10);
            } else {
              textPainter.drawString(graphics, title, 88, y, 0x1);
            }
          } else {
            textPainter.drawString(graphics, title, 88, y, 0x1);
          }

          if (hasSelection) {
            y -= 8;
          }

          y += 20 + 20;
        } else {
          int style = menuColIndex == item ? 2 : 1;
          if (menuDisabled[menuIndex][item]) {
            style = 3;
          }

          switch (code) {
          case 11: {
            String label;
            if (paused || demoMode || captureCount == 0 || moveCount < 2) {
              label = getText(0, code);
            } else {
              label = new StringBuffer().append(getText(1, 72)).append(moveCount).append(getText(1, 73)).toString();

            }

            drawItemText(label, 88, y, 3, style);
            y += 16;
            // A wrapped selected item gets 16 extra pixels only on a pass with no repaint pending,
            // since a pending repaint lays the menu out again.
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }
            break;
          }
          case 21:
          case 22:
          case 23:
            drawItemText(getText(0, 18), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 24:
          case 25:
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
            drawItemText(getText(0, 19), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 35:
          case 36:
            drawItemText(getText(0, 20), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 37:
          case 38:
            drawItemText(getText(0, 46), 88, y, 3, style);
            if (hasSelection && style == 2
                && !needsRedraw) {
              y += 16;
            }
            y += 9;
            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 48:
          case 49:
          case 50:
            drawItemText(getText(0, 41), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 51:
          case 52:
            drawItemText(getText(0, 42), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 57: {
            drawItemText(getText(0, code), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            // Item 3 holds a code from 63 to 73, giving 11 groups of 9 scores that fill the 99
            // entries; code 64 with scoreIndex 1 reads entry 10.
            short score = scores[9 * (menuCodes[menuIndex][3] - 63) + scoreIndex];
            String label = getText(1, 48);
            // -1 keeps the text for no score; a score of exactly 1 uses text 46, any other uses
            // text 47.
            if (score != -1) {
              label = score != 1 ? new StringBuffer().append(score).append(getText(1, 47)).toString() : new StringBuffer().append(score).append(getText(1, 46)).toString();

            }

            drawValueBox(label, y, style);
            y += 12 + 8 + 6;
            break;
          }
          case 58:
          case 59:
            drawItemText(getText(0, 54), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 61:
          case 62:
            drawItemText(getText(0, 55), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2  && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 63:
          case 64:
          case 65:
          case 66:
          case 67:
          case 68:
          case 69:
          case 70:
          case 71:
          case 72:
          case 73:
            drawItemText(getText(0, 56), 88, y, 3, style);
            y += 9;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }

            drawValueBox(getText(0, code), y, style);
            y += 12 + 8 + 6;
            break;
          case 74:
          case 75:
          case 76:
          case 77:
          case 78:
          case 79:
          case 80:
            if (menuIndex == 6) {
              drawItemText(getText(0, code), 88, y, 3, style);
              y += 16;
            } else {
              drawItemText(getText(0, 74), 88, y, 3, style);
              y += 9;
              if (hasSelection && style == 2 && !needsRedraw) {
                y += 16;
              }

              drawValueBox(getText(0, code), y, style);
              y += 12 + 8 + 6;
            }
            break;
          default:
            drawItemText(getText(0, code), 88, y, 3, style);
            y += 16;
            if (hasSelection && style == 2 && !needsRedraw) {
              y += 16;
            }
          }
        }
      }

      } while (needsRedraw);
    // Menu 6 shows only the left label, menu 1 has its own pair, all others show texts 3 and 4.
    if (menuIndex == 6) {
      drawSoftKeys(-1, 4);
    } else if (menuIndex == 1) {
      drawMenuSoftKeys();
    } else {
      drawSoftKeys(3, 4);
    }
  }

  private static final void drawMenuSoftKeys() {
    iconPainter.setStyle(0);
    iconPainter.drawString(graphics, getText(1, 3), 174, 208 - 2, 0x8 | 0x20);

    iconPainter.setStyle(9);
    iconPainter.drawString(graphics, getText(1, 6), 2, 208 - 2, 0x4 | 0x20);

  }

  private static final void drawSoftKeys(int rightLabel, int leftLabel) {
    iconPainter.setStyle(0);
    // A negative index leaves that soft key blank.
    if (leftLabel >= 0) {
      iconPainter.drawString(graphics, getText(1, leftLabel), 2, 208 - 2, 0x4 | 0x20);

    }

    if (rightLabel >= 0) {
      iconPainter.drawString(graphics, getText(1, rightLabel), 174, 208 - 2, 0x8 | 0x20);

    }

  }

  private static final void switchSide() {
    // Alternates between 0 and 1 and clears any partial input.
    sideToMove = (byte) ((sideToMove + 1) % 2);
    resetInput();
  }

  private static final void resetInput() {
    cursorX = -1;
    cursorY = -1;
    inputBuffer = "";
  }

  // Turns the screen grey, 16 rows at a time
  private static final void dimScreen() {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    short[] pixels = new short[176 * 16];
    // 13 strips of 16 rows cover all 208 rows, so the buffer stays at 176 * 16 = 2816 shorts.
    for (int strip = 0; strip < 13; strip++) {
      directGraphics.getPixels(pixels, 0, 176, 0, strip * 16, 176, 16, 444);

      for (int index = 0; index < 176 * 16; index++) {
        int grey = pixels[index];
        // Pixels are read in the 444 format, four bits each for red, green and blue; the nibbles
        // are averaged, so 0x0F30 gives (0 + 3 + 15) / 3 = 6.
        grey = ((grey & 15) + ((grey & 240) >> 4) + ((grey & 3840) >> 8)) / 3;
        // The grey nibble is copied into all three colour fields and the top four bits are set, so
        // 6 becomes 0xF666.
        pixels[index] = (short) (grey | (grey << 4) | (grey << 8) | 61440);

      }

      directGraphics.drawPixels(pixels, false, 0, 176, 0, strip * 16, 176, 16, 0, 444);

    }

    // The corner box or the left soft key is drawn only for menu kinds outside this list and only
    // while no dialog text is set.
    if (menuKind != 35 && menuKind != 7 && menuKind != 11 
        && menuKind != 47 && menuKind != 50
        && dialogText == null) {
      if (menuKind != 21 && menuKind != 25) {
        graphics.setColor(-16764491);
        graphics.fillRect(176 - 10, 208 - 8, 10, 8);
        graphics.setColor(-7100417);
        graphics.drawRect(176 - 10, 208 - 8, 10, 8);
        graphics.setColor(-1);
        graphics.drawLine(176 - 7, 208 - 5, 176 - 3, 208 - 5);
        graphics.drawLine(176 - 6, 208 - 4, 176 - 4, 208 - 4);
        graphics.drawLine(176 - 5, 208 - 3, 176 - 5, 208 - 3);

      } else {
        drawSoftKeys(-1, 4);
      }
    }
  }

  private static final void showMessage(String message) {
    dimScreen();
    int lines = 1;
    for (int newline = message.indexOf(10); newline >= 0; 
      newline = message.indexOf(10, newline + 1)) {
      lines++;
    }

    // The box grows 32 pixels per extra line: two lines give top 52 and bottom 124.
    int top = 88 - 16 * (lines - 1) - 20;
    int bottom = 88 + 16 * (lines - 1) + 20;
    drawDialogBox(top, bottom);

    Painter painter = textPainter;
    textPainter.setStyle(2);
    int end = -1;
    // A first pass measures each line; if any line is wider than 168, every line is drawn with the
    // icon painter instead.
    for (int line = 0; line < lines; line++) {
      int start = end + 1;
      end = message.indexOf(10, start);
      if (end == -1) {
        end = message.length();
      }

      // Empty lines are skipped but still take up a row.
      if (end > start) {
        painter.setRange(start, end);
        painter.measure(message);
        painter.setRange(-1, -1);
        // A line too wide for the text painter: use the icon painter instead
        if (Painter.textWidth > 168) {
          painter = iconPainter;
          iconPainter.setStyle(0);
          break;
        }
      }
    }

    end = -1;
    for (int line = 0; line < lines; line++) {
      int start = end + 1;
      end = message.indexOf(10, start);
      if (end == -1) {
        end = message.length();
      }

      if (end > start) {
        painter.setRange(start, end);
        // Lines are 16 pixels apart and centred on 88: three lines sit at 72, 88 and 104.
        painter.drawString(graphics, message, 88, 88 - (lines - 1) * 16 / 2 + line * 16, 0x1 | 0x2);

      }

    }

    // Clears the range so later draws use the whole string.
    painter.setRange(-1, -1);
  }

  private final void drawBackground() {
    if (backBuffer2 == null) {
      backBuffer2 = Image.createImage(176, 208);
      for (int row = 0; row < 8; row++) {
        // Built only once into a cached 176 x 208 image from eight frames 26 pixels apart.
        painters[1].drawFrame(backBuffer2.getGraphics(), row, 0, row * (208 / 8), 0);

      }

    }

    graphics.drawImage(backBuffer2, 0, 0, 0);
  }

  // Squares are on a 12-wide board starting at 26; the table is indexed by both squares as 0..63
  private static final int getGridValue(int from, int to) {
    from -= 13 * 2;
    // Each 12-wide row becomes 8 squares: square 38 gives 12, then 8 * 1 + 0 = 8; square 117 gives
    // 91, then 8 * 7 + 7 = 63.
    from = 8 * (from / 12) + from % 12;
    to -= 13 * 2;
    to = 8 * (to / 12) + to % 12;
    // The table is read as from + to * 64, so it needs 64 * 64 = 4096 entries; with square 117 at
    // both ends the index is 63 + 63 * 64 = 4095.
    return gridValues[from + (to << 6)];
  }

  private static final void addGridValue(int from, int to, int amount) {
    from -= 13 * 2;
    from = 8 * (from / 12) + from % 12;
    to -= 13 * 2;
    to = 8 * (to / 12) + to % 12;
    // Same mapping as getGridValue; the sum is narrowed to a short, so an entry past 32767 wraps.
    gridValues[from + (to << 6)] += (short) amount;
  }

  // Kinds 1 to 4 require that none of three squares is attacked
  private static final boolean isMoveLegal(Move move) {
    switch (move.kind) {
    case 0:
      // In demo mode with language index 6 or 0 the move is accepted without testing any square.
      if (demoMode && (languageIndex == 6 
          || languageIndex == 0)) {
        return true;
        
      } else if (1 == turnParity % 2) {
        if (isSquareAttacked(blackKingSquare, 1)) {
          return false;
        }
      } else {
        if (isSquareAttacked(frameCounter2, 0)) {
          return false;
        }
      }
      return true;
    case 1:
      // With the 12-wide layout, squares 30 to 32 are columns 4 to 6 of the first row, and 28 to
      // 30 below are columns 2 to 4.
      if (isSquareAttacked(30, 0)) {
        return false;
      } else if (isSquareAttacked(31, 0)) {
        return false;
      } else if (isSquareAttacked(32, 0)) {
        return false;
      }
      return true;
    case 2:
      if (isSquareAttacked(30, 0)) {
        return false;
      } else if (isSquareAttacked(29, 0)) {
        return false;
      } else if (isSquareAttacked(28, 0)) {
        return false;
      }
      return true;
    case 3:
      // Squares 112 to 116 are columns 2 to 6 of the last row, checked with 1 instead of 0.
      if (isSquareAttacked(114, 1)) {
        return false;
      } else if (isSquareAttacked(115, 1)) {
        return false;
      } else if (isSquareAttacked(116, 1)) {
        return false;
      }
      return true;
    case 4:
      if (isSquareAttacked(114, 1)) {
        return false;
      } else if (isSquareAttacked(113, 1)) {
        return false;
      } else if (isSquareAttacked(112, 1)) {
        return false;
      }
      return true;
    }
    // Any other kind is rejected.
    return false;
  }
}
