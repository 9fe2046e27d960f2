/*
 * Decodes a little-endian binary sprite blob into palettes, frame rectangles, per-frame pixel
 * data, animation frames and animations. It paints a frame by expanding its indexed or run-length
 * pixels through the current palette into one shared static 16-bit ARGB 4444 buffer, which it
 * hands to DirectGraphics.drawPixels. The same frames also serve as a bitmap font: DrawString maps
 * characters to frames and advances a pen by each frame's width, and UpdateStringSize measures
 * text the same way for anchoring. The static _index1/_index2 pair limits which characters are
 * visited; DrawPage sets it per line and resets it to -1. Load must run before any painting.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class cSprite
{
	/**
	 * Scratch pixel buffer shared by every instance; a frame's width times height must not exceed
	 * its 10240 entries.
	 */
	static short temp[] = new short[10000 + 240];
	/**
	 * Matched against _type to pick the decoder in PaintFrame: I2, I4 and I16 pack 8, 4 and 2
	 * pixels per byte, I256 uses one byte per pixel, and I127 is run-length coded.
	 */
	final static short SPRITE_TYPE_I2 = 0x0200;
	final static short SPRITE_TYPE_I4 = 0x0400;
	final static short SPRITE_TYPE_I16 = 0x1600;
	final static short SPRITE_TYPE_I127 = 0x2701;
	final static short SPRITE_TYPE_I256 = 0x5602;

	/**
	 * _pal always gets this many slots; slots past _palettes stay null, and PaintFrame draws
	 * nothing when the current one is null.
	 */
	final static int MAX_SPRITE_PALETTES = 16;

	short _type;
	short _pal[][];
	int _palettes;
	int _cur_pal;
	/**
	 * Four bytes per frame: width and height (unsigned), then x and y anchor offsets (signed).
	 */
	byte _frames[];
	byte _frames_data[][];
	Image _frames_image[];
	short _anims[];
	/**
	 * Four bytes per animation frame; PaintAFrame reads only the first, a frame index.
	 */
	byte _aframes[];
	/**
	 * Set by Load when any palette color has an alpha nibble below 0xF; passed to drawPixels.
	 */
	boolean _alpha;

	static int _text_w;
	static int _text_h;

	/**
	 * Reads sections in a fixed order, each 16-bit value low byte first, so bytes 0x00 0x16 give
	 * 0x1600. Any exception, such as a truncated file, is swallowed and leaves fields partly
	 * filled.
	 */
	void Load(byte file[], int offset) 
	{
		try
		{
			System.gc();

			_type = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
			short format = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
			_palettes = file[offset++]&0xff;
			int colors = file[offset++]&0xff;
			// More than 16 palettes makes the loop throw, which the catch below swallows.
			_pal = new short[cSprite.MAX_SPRITE_PALETTES][];
			for (int p = 0; p < _palettes; p++) 
			{
				_pal[p] = new short[colors];
				for (int c = 0; c < colors; c++) 
				{
					_pal[p][c] = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8)); 
					if ((_pal[p][c]&0xf000) != 0xf000) _alpha = true;
				}
			}
			short nFrames = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
			_frames = new byte[nFrames*4];
			System.arraycopy(file, offset, _frames, 0, _frames.length);
			offset += _frames.length;
			_frames_data = new byte[nFrames][];
			for (int f = 0; f < nFrames; f++) 
			{
				// Sizes above 32767 turn negative as a short, and the allocation below then
				// throws.
				short size = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
				_frames_data[f] = new byte[size];
				System.arraycopy(file, offset, _frames_data[f], 0, size);
				offset += size;
			}
			short nAFrames = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
			// With a zero count _aframes (and _anims below) stay null, so PaintAFrame must not be
			// called.
			if (nAFrames > 0) 
			{
				_aframes = new byte[nAFrames*4];
				System.arraycopy(file, offset, _aframes, 0, _aframes.length);
				offset += _aframes.length;
			}
			short nAnims = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
			if (nAnims > 0) 
			{
				_anims = new short[nAnims*2];
				for (int i = 0; i < nAnims; i++) 
				{
					_anims[i*2+0] = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
					_anims[i*2+1] = (short)((file[offset++]&0xff)+((file[offset++]&0xff)<<8));
				}
			}

			System.gc();
		}
		catch( Exception e )
		{
			return;
		}
	}

	/**
	 * _anims[anim*2+1] is the first animation-frame record of anim. Example: anim 2 with _anims[5]
	 * = 10 and aframe 3 reads record 13, byte 52.
	 */
	void PaintAFrame(Graphics g, int anim, int aframe, int posX, int posY, int flags) 
	{
		int frame = _aframes[((int)_anims[(anim*2)+1]+aframe)*4]&0xff;
		PaintFrame(g, frame, posX, posY, flags);
	}

	static final int FLAG_FLIP_X = (1 << 0);
	static final int FLAG_FLIP_Y = (1 << 1);

	void PaintFrame(Graphics g, int frame, int posX, int posY, int flags) 
	{
		if (_frames == null) return;
		if (frame < 0 || frame >= _frames.length/4) return;

		int f = frame*4, sizeX = (_frames[f + 0]&0xff), sizeY = (_frames[f + 1]&0xff);
		if (sizeX <= 0 || sizeY <= 0) return;
		
		// Flipping mirrors the anchor: a frame of width 20 with offset 5 shifts left by 15 instead
		// of 5.
		posX -= (flags&FLAG_FLIP_X)!=0? (sizeX - (int)_frames[f + 2]) : (int)_frames[f + 2];
		posY -= _frames[f + 3];

		// Skips frames lying entirely outside the clip rectangle.
		if (posX + sizeX < g.getClipX() || posY + sizeY < g.getClipY() || posX >= g.getClipX() + g.getClipWidth() || posY >= g.getClipY() + g.getClipHeight()) return;

		// A cached image is used only when not flipped; flipped frames are decoded from pixel
		// data.
		if (_frames_image != null && _frames_image[frame] != null && (flags&FLAG_FLIP_X) == 0) 
		{
			g.drawImage(_frames_image[frame], posX, posY, 0);
			return;
		}

		// _cur_pal outside 0..15 throws here.
		short pal[] = _pal[_cur_pal];

		if (pal == null) return;
		
		if( _type == SPRITE_TYPE_I2 )
		{			
			byte image[] = _frames_data[frame];
			int si = 0, di = 0, ds = sizeX*sizeY;

			// Writes 8 pixels per source byte, so the pixel count should be a multiple of 8.
			while (di < ds) 
			{
				temp[di++] = pal[(image[si]>>7)&1];
				temp[di++] = pal[(image[si]>>6)&1];
				temp[di++] = pal[(image[si]>>5)&1];
				temp[di++] = pal[(image[si]>>4)&1];
				temp[di++] = pal[(image[si]>>3)&1];
				temp[di++] = pal[(image[si]>>2)&1];
				temp[di++] = pal[(image[si]>>1)&1];
				temp[di++] = pal[(image[si]>>0)&1];
				si++;
			}
		}
		else if( _type == SPRITE_TYPE_I4 )
		{			
			byte image[] = _frames_data[frame];
			int si = 0, di = 0, ds = sizeX*sizeY;

			while (di < ds) 
			{
				temp[di++] = pal[(image[si]>>6)&3];
				temp[di++] = pal[(image[si]>>4)&3];
				temp[di++] = pal[(image[si]>>2)&3];
				temp[di++] = pal[(image[si]>>0)&3];
				si++;
			}
		}
		else if( _type == SPRITE_TYPE_I16 )
		{			
			byte image[] = _frames_data[frame];
			int si = 0, di = 0, ds = sizeX*sizeY;

			while (di < ds) 
			{
				temp[di++] = pal[(image[si]>>4)&0xf];
				temp[di++] = pal[(image[si]>>0)&0xf];
				si++;
			}
		}
		else if( _type == SPRITE_TYPE_I256 )
		{			
			byte image[] = _frames_data[frame];
			// Fills from the last pixel down; the order does not change the result.
			int i = sizeX*sizeY-1;
			for( ; i >= 0; i-- )
				temp[i] = pal[image[i]&0xff];
		}
		else if( _type == SPRITE_TYPE_I127 )
		{
			byte image[] = _frames_data[frame];		
			int si = 0, di = 0, ds = sizeX*sizeY, c, i;
			short clr;
			try
			{
				while (di < ds) 
				{
					// values above 127 encode a run: (count + 128), color index
					if ((c = (image[si++]&0xff)) > (255 - 128)) 
					{
						clr = pal[image[si++]&0xff];
						for (i = c - 128; i > 0; i--) 
							temp[di++] = clr;
					} 
					else 
					{
						temp[di++] = pal[c];
					}
				}
			}
			catch( Exception e )
			{
				System.out.println("di: "+di);
			}
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Offset 0 and scanlength sizeX match the row-major layout of temp; horizontal flipping is
		// left to drawPixels.
		dg.drawPixels(
			temp,
			_alpha,
			0, sizeX,
			posX, posY, sizeX, sizeY, 
			(flags&FLAG_FLIP_X)!=0? DirectGraphics.FLIP_HORIZONTAL : 0,
			DirectGraphics.TYPE_USHORT_4444_ARGB );
	}

	/**
	 * No range check; the value is used as is by PaintFrame and SetColor.
	 */
	void SetCurrentPalette(int pal) 
	{
		_cur_pal = pal;	
	}

	int GetCurrentPalette() 
	{
		return _cur_pal;	
	}

	/**
	 * Edits the current palette only and does not update _alpha.
	 */
	void SetColor(int index, short color)
	{
		_pal[_cur_pal][index] = color;
	}

	/**
	 * Keeps the high nibble of each ARGB 8888 channel, so 0xFF336699 becomes 0xF369.
	 */
	void SetColor(int index, int color)
	{
		_pal[_cur_pal][index] = 
		(short)(
		 ( ((color&0xff000000)>>24)&0x00f0 ) << 8 | 
		 ( ((color&0x00ff0000)>>16)&0x00f0 ) << 4 | 
		 ( ((color&0x0000ff00)>>8)&0x00f0  ) << 0 | 
		 ( ((color&0x000000ff)>>0)&0x00f0  ) >> 4);
	}

	/**
	 * Each component is 0..255; only its high nibble is kept.
	 */
	void SetColor(int index, int a, int r, int g, int b)
	{
		_pal[_cur_pal][index] = 
		(short)(
		 ( ( a )&0x00f0 ) << 8 | 
		 ( ( r )&0x00f0 ) << 4 | 
		 ( ( g )&0x00f0 ) << 0 | 
		 ( ( b )&0x00f0 ) >> 4);
	}

	/**
	 * Static, so shared by every sprite; -1 means from the start or to the end of the string.
	 */
	static int _index1 = -1;
	static int _index2 = -1;

	void SetSubString(int index1, int index2)
	{
		_index1 = index1;
		_index2 = index2;
	}

	/**
	 * Frame 0 defines the font metrics: its width is the space width, its height the line height,
	 * and its x offset the gap added after each glyph. A glyph advances by width minus its own x
	 * offset plus that gap. Example: width 6, offset 1, gap 1 gives 6.
	 */
	void UpdateStringSize(String s)
	{
		_text_w = 0;
		_text_h = _frames[1];
		int c, i;
		int tw = 0, index1 = _index1 >= 0? _index1 : 0, index2 = _index2 >= 0? _index2 : s.length();
		for( i = index1; i < index2; i++ )
		{
			c = (int)s.charAt(i);
			if( c == 32 ) //space
			{
				tw += _frames[0]+_frames[2];
			}
			else if( c == 10 ) //newline
			{
				if( tw > _text_w ) _text_w = tw;
				tw = 0;
				_text_h += _frames[1];
			}
			else if( c < 32 ) //pal
			{				
				switch( c )
				{
				case 1: //pal
					// Code 1 carries a palette index in the next character, which takes no width.
					i++;
					c = (int)s.charAt(i);
					break;
				}
			}
			else //chars
			{
				c = Char2Frame(c);
				c *= 4;
				tw += (_frames[c]&0xff)-_frames[c+2]+_frames[2];
			}
		}
		if( tw > _text_w ) _text_w = tw;
		// Removes the gap after the last glyph of the widest line.
		if( _text_w > 0 ) _text_w -= _frames[2];
	}

	void DrawString(Graphics g, String s, int x, int y, int anchor)
	{	
		// Shifts by frame 0's y offset; PaintFrame then subtracts each glyph's own offset.
		y -= _frames[3];

		// Measuring is needed only for right, centered or bottom anchors; otherwise x and y are
		// used as the top-left.
		if( (anchor&(Graphics.BOTTOM|Graphics.VCENTER|Graphics.RIGHT|Graphics.HCENTER)) != 0 )
		{
			UpdateStringSize(s);
			if( (anchor&Graphics.RIGHT)!=0 ) x -= _text_w;
			else if( (anchor&Graphics.HCENTER)!=0 ) x -= _text_w/2;
			if( (anchor&Graphics.BOTTOM)!=0 ) y -= _text_h;
			else if( (anchor&Graphics.VCENTER)!=0 ) y -= _text_h/2;
		}

		int xx = x, yy = y;
		int c, i;
		int old_cur_pal = _cur_pal;

		int index1 = _index1 >= 0? _index1 : 0, index2 = _index2 >= 0? _index2 : s.length();
		for( i = index1; i < index2; i++ )
		{
			c = (int)s.charAt(i);
			if( c == 32 ) //space
			{
				xx += _frames[0]+_frames[2];
			}
			else if( c == 10 ) //newline
			{
				xx = x;
				yy += _frames[1];
			}
			else if( c < 32 ) //pal
			{				
				switch( c )
				{
				case 1: //pal
					i++;
					c = (int)s.charAt(i);
					_cur_pal = c;
					break;
				}
			}
			else //chars
			{
				c = Char2Frame(c);
				PaintFrame(g, c, xx, yy, 0);
				c *= 4;
				xx += (_frames[c]&0xff)-_frames[c+2]+_frames[2];
			}
		}

		_cur_pal = old_cur_pal;
	}

	/**
	 * Folds lowercase ASCII to uppercase and maps Latin-1 letters to font slots 128..159; other
	 * codes above 127 become '?'. Subtracting 32 makes space frame 0. Example: 'a' (97) gives 65,
	 * then frame 33.
	 */
	private int Char2Frame( int c )	
	{
		if( c >= 97 && /*'a'*/ c <= 122 /*'z'*/ ) c = (c-97/*'a'*/)+65/*'A'*/; //a-A
		else if( c > 127 )
		{
			// upper-case Latin-1 letters to lower-case
			if( c >= 192 && c <= 221 )
			    c+=32;

			switch(c)
			{
				case 225: c=129; break; // á
				case 228: c=128; break; // ä
				case 224: c=130; break; // à
				case 226: c=131; break; // â
				case 227: c=132; break; // ã
				case 233: c=136; break; // é
				case 232: c=137; break; // è
				case 234: c=138; break; // ê
				case 236: c=140; break; // ì
				case 237: c=139; break; // í
				case 238: c=141; break; // î
				case 239: c=155; break; // ï
				case 245: c=146; break; // õ
				case 242: c=145; break; // ò
				case 246: c=143; break; // ö
				case 243: c=144; break; // ó
				case 244: c=147; break; // ô
				case 241: c=142; break; // ñ
				case 249: c=152; break; // ù
				case 252: c=150; break; // ü
				case 250: c=151; break; // ú
				case 231: c=135; break; // ç
			
				case 223: c=134; break; // ß
				case 161: c=156; break; // ¡
				case 191: c=157; break; // ¿    
		
				case 156: c=153; break; // œ   
				case 158: c=158; break; // ž
				
				case 169: c=159; break; // ©
				case 188: c=133; break; // 1/4
				case 189: c=148; break; // 1/2
				case 190: c=149; break; // 3/4
				
				default: System.out.println("Char2Frame("+c+") ret '?'"); c=63; // ?
			} 
		}
		return c - 32;
	}

	void DrawPage(Graphics g, String s, int x, int y, int anchor)
	{
		int lines = 0;
		int len = s.length();
		// Holds at most 99 newlines plus the end marker.
		int[] off = new int[100];
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == '\n') {
				off[lines++] = i;
			}
		}
		off[lines++] = len;
		// Lines are 1.5 line heights apart; height 10 gives 15.
		int th = _frames[1] * 3/2;
		
		// Moves the block up by all but its last line; each line is then anchored on its own by
		// DrawString.
		if ((anchor & Graphics.BOTTOM)!=0) y -= th * (lines-1);
		else if( (anchor&Graphics.VCENTER)!=0 ) y -= th * (lines-1) / 2;
		
		for (int j = 0; j < lines; j++) {
			_index1 = (j > 0) ? (off[j - 1] + 1) : 0;
			_index2 = off[j];
			DrawString(
				g, 
				s,
				x,
				y + (j * th),
				anchor
			);
		}
		// Restores whole-string mode for later DrawString calls.
		_index1 = -1;
		_index2 = -1;
	}

	/**
	 * Draws each '\n'-separated piece yd pixels below the previous one, with no vertical anchoring
	 * of the block; a trailing newline still yields an empty last line.
	 */
	void drawParagraph(Graphics g, String text, int x0, int y0, int yd, int anchor)
	{
		int i = 0;
		int y = y0;
		int k = 0;
		
		while (k != -1) {
			k = text.indexOf('\n', i);
			if (k != -1) {
				String s = text.substring(i, k);
				DrawString(g, s, x0, y, anchor);
				i = k + 1;
			} else {
				String s = text.substring(i);
				if (s != null) {
					DrawString(g, s, x0, y, anchor);
				}
				i = k + 1;
			}
			y += yd;
		}
	}
}
