/*
 * Renders text and images from a packed font resource. loadData parses palettes, per-frame metrics
 * and pixel data from a byte array. drawFrame decodes one frame through the selected palette into
 * a shared pixel buffer and draws it. drawText walks a string, maps each character to a frame via
 * toGlyphIndex and advances by that frame's width, while measureText computes the same advances
 * without drawing so the text can be anchored. drawMultilineText splits at newlines and reuses
 * drawText per line through the static lineOfText_start/end window, which it resets afterwards;
 * loadData must run first, since measureText, drawText and computeLineSpacing index frames_meta
 * directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{

  /**
   * Scratch ARGB buffer of 6144 pixels shared by every instance; annotateFrame fills it and
   * drawFrame draws it at once, so its contents hold only until the next decode.
   */
  static int pixel_buffer[] = new int[0x1800];
  short img_type;
  /**
   * Palettes selected by cur_pal, each holding expanded 32-bit ARGB colors; room is made for 16
   * palettes.
   */
  int colors[][];
  int colors_no;
  int cur_pal;
  /**
   * Four bytes per frame: width, height, x offset and y offset, with the offsets read as signed
   * bytes. Frame 0 also supplies the space width, letter spacing and line height for text.
   */
  byte frames_meta[];
  byte frames[][];
  /**
   * Two 16-bit values per entry, filled by loadData only when its count is positive, otherwise
   * left null.
   */
  short offset[];
  /**
   * Four bytes per entry when present; left null when the count is zero.
   */
  byte kerning[];
  /**
   * Set when any palette color has an alpha nibble below 0xF, so the drawing calls process alpha.
   */
  boolean transp_color;
  /**
   * Outputs of measureText, read by drawText for anchoring.
   */
  static int text_w;
  static int text_h;
  /**
   * Extra vertical gap between lines, added on top of the glyph height.
   */
  private int line_offset;
  /**
   * Character window [start, end) that measureText and drawText process, where -1 means the
   * string's own start or end; drawMultilineText sets it per line.
   */
  static int lineOfText_start = -1;
  static int lineOfText_end = -1;

  final void loadData(byte data[], int i)
  {
    // Any parse failure, such as a truncated array or more than 16 palettes, is swallowed, leaving
    // the fields filled up to that point.
    try
    {
      System.gc();
      // All 16-bit fields are little-endian, low byte first.
      img_type = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
      short q = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
      colors_no = data[i++] & 255;
      int j = data[i++] & 255;
      colors = new int[16][];
      for (int n = 0; n < colors_no; n++)
      {
        colors[n] = new int[j];
        for (int m = 0; m < j; m++)
        {
          int c = (data[i++] & 255) + ((data[i++] & 255) << 8);
          if ((c & 0xf000) != 61440)
              transp_color = true;
          // Expands 16-bit ARGB4444 to 32-bit ARGB by repeating each nibble, e.g. 0xF80F becomes
          // 0xFF8800FF.
          colors[n][m] = (c & 0xf000) << 16 | (c & 0xf000) << 12 | (c & 0xf00) << 12 | (c & 0xf00) << 8 | (c & 0xf0) << 8 | (c & 0xf0) << 4 | (c & 0xf) << 4 | c & 0xf;
        }

      }

      q = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
      // The frame count sizes both the 4-byte metadata table and the frame list.
      frames_meta = new byte[q * 4];
      System.arraycopy(data, i, frames_meta, 0, frames_meta.length);
      i += frames_meta.length;
      frames = new byte[q][];
      for (int n = 0; n < q; n++)
      {
        // Each frame's pixel data is prefixed by its own 16-bit byte length.
        int temp_q = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
        frames[n] = new byte[temp_q];
        System.arraycopy(data, i, frames[n], 0, temp_q);
        i += temp_q;
      }

      q = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
      if (q > 0)
      {
        kerning = new byte[q * 4];
        System.arraycopy(data, i, kerning, 0, kerning.length);
        i += kerning.length;
      }
      q = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
      if (q > 0)
      {
        offset = new short[q * 2];
        for (int n = 0; n < q; n++)
        {
          offset[n * 2 + 0] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
          offset[n * 2 + 1] = (short)((data[i++] & 255) + ((data[i++] & 255) << 8));
        }

      }
      System.gc();
    }
    catch (Exception _ex)
    {
    }
  }

  final void drawFrame(Graphics g, int index, int x, int y, int options)
  {
    if (frames_meta == null)
        return;
    if (index < 0 || index >= frames_meta.length / 4)
        return;
    int idx = index * 4;
    int img_w = frames_meta[idx + 0] & 255;
    int img_h = frames_meta[idx + 1] & 255;
    if (img_w <= 0 || img_h <= 0)
        return;
    // Bit 1 of options mirrors horizontally, so the x offset is measured from the right edge; e.g.
    // width 10 with offset 2 puts the left edge at x-8 instead of x-2.
    int x1 = x - ((options & 1) == 0 ? frames_meta[idx + 2] : img_w - frames_meta[idx + 2]);
    int y1 = y - frames_meta[idx + 3];
    // Skips decoding when the frame lies wholly outside the clip rectangle.
    if (x1 + img_w < g.getClipX() || y1 + img_h < g.getClipY() || x1 >= g.getClipX() + g.getClipWidth() || y1 >= g.getClipY() + g.getClipHeight())
        return;
    annotateFrame(index, img_w, img_h);
    // Mirrored frames go through a temporary Image because drawRGB takes no transform; 2 is the
    // mirror transform and anchor 0 means top-left.
    if ((options & 1) != 0)
        g.drawRegion(Image.createRGBImage(pixel_buffer, img_w, img_h, transp_color), 0, 0, img_w, img_h, 2, x1, y1, 0);
    else
        g.drawRGB(pixel_buffer, 0, img_w, x1, y1, img_w, img_h, transp_color);
  }

  /**
   * Decodes the frame into pixel_buffer through the current palette, using a pixel layout chosen
   * by img_type; an unmatched type leaves the buffer untouched.
   */
  private void annotateFrame(int index, int img_w, int img_h)
  {
    int palette_colors[] = colors[cur_pal];
    // A palette slot that loadData never filled stays null, and then nothing is decoded.
    if (palette_colors == null)
        return;
    // One bit per pixel, most significant bit first; the loop writes whole bytes, so up to seven
    // entries past width*height may be filled.
    if (img_type == 512)
    {
      byte src[] = frames[index];
      int i = 0;
      int j = 0;
      for (int total = img_w * img_h; j < total;)
      {
        pixel_buffer[j++] = palette_colors[src[i] >> 7 & 1];
        pixel_buffer[j++] = palette_colors[src[i] >> 6 & 1];
        pixel_buffer[j++] = palette_colors[src[i] >> 5 & 1];
        pixel_buffer[j++] = palette_colors[src[i] >> 4 & 1];
        pixel_buffer[j++] = palette_colors[src[i] >> 3 & 1];
        pixel_buffer[j++] = palette_colors[src[i] >> 2 & 1];
        pixel_buffer[j++] = palette_colors[src[i] >> 1 & 1];
        pixel_buffer[j++] = palette_colors[src[i] & 1];
        i++;
      }

    } else
    if (img_type == 1024)
    {
      byte src[] = frames[index];
      int i = 0;
      int j = 0;
      for (int total = img_w * img_h; j < total;)
      {
        pixel_buffer[j++] = palette_colors[src[i] >> 6 & 3];
        pixel_buffer[j++] = palette_colors[src[i] >> 4 & 3];
        pixel_buffer[j++] = palette_colors[src[i] >> 2 & 3];
        pixel_buffer[j++] = palette_colors[src[i] & 3];
        i++;
      }

    } else
    if (img_type == 5632)
    {
      byte src[] = frames[index];
      int i = 0;
      int j = 0;
      for (int total = img_w * img_h; j < total;)
      {
        pixel_buffer[j++] = palette_colors[src[i] >> 4 & 15];
        pixel_buffer[j++] = palette_colors[src[i] & 15];
        i++;
      }

    } else
    if (img_type == 22018)
    {
      byte src[] = frames[index];
      for (int i = img_w * img_h - 1; i >= 0; i--)
        pixel_buffer[i] = palette_colors[src[i] & 255];

    } else
    if (img_type == 9985)
    {
      byte src[] = frames[index];
      int i = 0;
      int j = 0;
      for (int total = img_w * img_h; j < total;)
      {
        int rle = src[i++] & 255;
        if (rle > 127)
        {
          rle -= 128;
          for (int color = palette_colors[src[i++] & 255]; --rle >= 0;)
            pixel_buffer[j++] = color;

        } else
        {
          pixel_buffer[j++] = palette_colors[rle];
        }
      }

    }
  }

  final void setPaletteIndex(int colors_id)
  {
    cur_pal = colors_id;
  }

  final void setLineSpacing(int spacing)
  {
    line_offset = spacing;
  }

  /**
   * Sets the line gap to half of frame 0's height, e.g. 12 gives 6.
   */
  final void computeLineSpacing()
  {
    line_offset = frames_meta[1] >> 1;
  }

  /**
   * Computes text_w and text_h for the current window without drawing, using drawText's advances:
   * a space adds frame 0's width plus the spacing in frames_meta[2], and a glyph adds its width
   * minus its x offset plus that spacing. The trailing spacing is removed at the end, e.g. glyphs
   * 5 and 6 wide with zero offsets and spacing 1 give 6+7-1=12.
   */
  final void measureText(String text)
  {
    text_w = 0;
    text_h = frames_meta[1];
    int curr_text_w = 0;
    int start = lineOfText_start >= 0 ? lineOfText_start : 0;
    int end = lineOfText_end >= 0 ? lineOfText_end : text.length();
    for (int i = start; i < end; i++)
    {
      char ch = text.charAt(i);
      if (ch == ' ')
      {
        curr_text_w += frames_meta[0] + frames_meta[2];
        continue;
      }
      // A newline closes a line: the widest line is kept and the height grows by line gap plus
      // glyph height.
      if (ch == '\n')
      {
        if (curr_text_w > text_w)
            text_w = curr_text_w;
        curr_text_w = 0;
        text_h += line_offset + frames_meta[1];
        continue;
      }
      if (ch < ' ')
                    switch (ch)
        {
          // Code 1 carries a palette number in the next character, which takes no width and is
          // skipped here.
          case 1: // '\001'
            i++;
            text.charAt(i);
            break;
        }
      else
      {
        int frame_no = toGlyphIndex(ch) * 4;
        curr_text_w += (frames_meta[frame_no] & 255) - frames_meta[frame_no + 2] + frames_meta[2];
      }
    }

    if (curr_text_w > text_w)
        text_w = curr_text_w;
    if (text_w > 0)
        text_w -= frames_meta[2];
  }

  /**
   * Draws the current text window at (sx, sy); 0x2b covers the Graphics constants BOTTOM, RIGHT,
   * VCENTER and HCENTER, and only those trigger a measureText pass to shift the origin.
   */
  final void drawText(Graphics g, String text, int sx, int sy, int anchor)
  {
    int x = sx;
    // Shifted up by frame 0's y offset; drawFrame then applies each glyph's own y offset.
    int y = sy - frames_meta[3];
    if ((anchor & 0x2b) != 0)
    {
      measureText(text);
      if ((anchor & 8) != 0)
        x -= text_w;
      else
      if ((anchor & 1) != 0)
        x -= text_w / 2;
      if ((anchor & 0x20) != 0)
        y -= text_h;
      else
      if ((anchor & 2) != 0)
        y -= text_h / 2;
    }
    int curr_line_x = x;
    int curr_line_y = y;
    // Saved so inline palette changes last only for this call.
    int no_col_bak = cur_pal;
    int start = lineOfText_start >= 0 ? lineOfText_start : 0;
    int end = lineOfText_end >= 0 ? lineOfText_end : text.length();
    for (int i = start; i < end; i++)
    {
      char ch = text.charAt(i);
      if (ch == ' ')
      {
        curr_line_x += frames_meta[0] + frames_meta[2];
        continue;
      }
      if (ch == '\n')
      {
        curr_line_x = x;
        curr_line_y += line_offset + frames_meta[1];
        continue;
      }
      if (ch < ' ')
                    switch (ch)
        {
          case 1: // '\001'
            i++;
            // Code 1 switches the palette to the numeric value of the next character, e.g.
            // character 1 followed by character 2 draws the rest with palette 2.
            cur_pal = text.charAt(i);
            break;
        }
      else
      {
        int c = toGlyphIndex(ch);
        drawFrame(g, c, curr_line_x, curr_line_y, 0);
        int frame_no = c * 4;
        curr_line_x += (frames_meta[frame_no] & 255) - frames_meta[frame_no + 2] + frames_meta[2];
      }
    }

    cur_pal = no_col_bak;
  }

  /**
   * Maps a character code to a frame number, counting frames from code 32. Lowercase ASCII folds
   * to uppercase, Latin-1 codes 192–221 first move up by 32, supported codes above 127 go to slots
   * 128–159, and any other code above 127 becomes 63. E.g. 97 becomes 65 and returns 33; 201
   * becomes 233, then 136, and returns 104.
   */
  private int toGlyphIndex(int c)
  {
    if (c >= 97 && c <= 122)
    {
      c -= 97;
      c += 65;
    } else
    if (c > 127)
    {
      if (c >= 192 && c <= 221)
        c += 32;
                    switch (c)
      {
        case 228: // '\344'
          c = 128;
          break;
        case 225: // '\341'
          c = 129;
          break;
        case 224: // '\340'
          c = 130;
          break;
        case 226: // '\342'
          c = 131;
          break;
        case 227: // '\343'
          c = 132;
          break;
        case 223: // '\337'
          c = 134;
          break;
        case 231: // '\347'
          c = 135;
          break;
        case 233: // '\351'
          c = 136;
          break;
        case 232: // '\350'
          c = 137;
          break;
        case 234: // '\352'
          c = 138;
          break;
        case 237: // '\355'
          c = 139;
          break;
        case 236: // '\354'
          c = 140;
          break;
        case 238: // '\356'
          c = 141;
          break;
        case 241: // '\361'
          c = 142;
          break;
        case 246: // '\366'
          c = 143;
          break;
        case 243: // '\363'
          c = 144;
          break;
        case 242: // '\362'
          c = 145;
          break;
        case 244: // '\364'
          c = 147;
          break;
        case 245: // '\365'
          c = 146;
          break;
        case 189: // '\275'
          c = 148;
          break;
        case 190: // '\276'
          c = 149;
          break;
        case 252: // '\374'
          c = 150;
          break;
        case 250: // '\372'
          c = 151;
          break;
        case 249: // '\371'
          c = 152;
          break;
        case 191: // '\277'
          c = 157;
          break;
        case 161: // '\241'
          c = 156;
          break;
        case 156: // '\234'
          c = 153;
          break;
        case 158: // '\236'
          c = 158;
          break;
        case 169: // '\251'
          c = 159;
          break;
        case 247: // '\367'
          c = 158;
          break;
        case 188: // '\274'
          c = 133;
          break;
        default:
          c = 63;
          break;
      }
    }
    c -= 32;
    return c;
  }

  /**
   * Records each newline position (room for 100 lines) and moves the block up by (lines - 1) line
   * heights for BOTTOM, or half that for VCENTER. It then calls drawText once per line with the
   * window set to that line, so drawText still anchors each single line. E.g. A, B, newline, C
   * gives line_ends {2, 4} and windows [0,2) and [3,4).
   */
  final void drawMultilineText(Graphics g, String text, int sx, int sy, int anchor)
  {
    int lines_no = 0;
    int text_len = text.length();
    int line_ends[] = new int[100];
    for (int i = 0; i < text_len; i++)
    {
      char ch = text.charAt(i);
      if (ch == '\n')
        line_ends[lines_no++] = i;
    }

    line_ends[lines_no++] = text_len;
    int glyph_h = line_offset + frames_meta[1];
    int x = sx;
    int y = sy;
    if ((anchor & 0x20) != 0)
      y -= glyph_h * (lines_no - 1);
    else
    if ((anchor & 2) != 0)
      y -= (glyph_h * (lines_no - 1)) / 2;
    for (int i = 0; i < lines_no; i++)
    {
      lineOfText_start = i <= 0 ? 0 : line_ends[i - 1] + 1;
      lineOfText_end = line_ends[i];
      drawText(g, text, x, y + i * glyph_h, anchor);
    }

    // Resetting to -1 makes later drawText and measureText calls use the whole string again.
    lineOfText_start = lineOfText_end = -1;
  }
}
