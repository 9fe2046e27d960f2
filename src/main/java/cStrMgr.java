/**
 * Holds up to five string packs, each a byte array of zero-terminated strings, with an offset
 * table whose entry i is one past string i's terminator, which is where string i+1 starts.
 * LoadStrPack installs a pack and either reads a count-prefixed little-endian offset table or
 * builds one by scanning for zeros. GetString slices between consecutive offsets and decodes the
 * bytes as UTF-8 by hand. UnloadStrPack frees a slot so it can be loaded again.
 */
public class cStrMgr
{
	final static int _StrMgr_MAX_STR_PACKS = 5;

	private static final String _StrMgr_UTF8 = "UTF-8";

	static byte[][] _StrMgr_Packs = new byte[_StrMgr_MAX_STR_PACKS][];
	static short[][] _StrMgr_Offsets = new short[_StrMgr_MAX_STR_PACKS][];


	static boolean LoadStrPack( int pack, byte[] data, byte[] offsets )
	{
		if( pack < 0 || pack >= _StrMgr_MAX_STR_PACKS || data == null ) throw new IllegalArgumentException();
		// A loaded slot is never replaced; the caller must unload it first.
		if( _StrMgr_Packs[pack] != null ) return false;

		_StrMgr_Packs[pack] = data;
		
		if( offsets != null )
		{
			// Layout: a 16-bit count, then that many 16-bit offsets, all low byte first.
			int nStrings = (int)((offsets[0]&0xff) | ((offsets[1]&0xff) << 8));
			_StrMgr_Offsets[pack] = new short[nStrings];

			for( int i = 0; i < nStrings; i++ ) 
				_StrMgr_Offsets[pack][i] = (short)((offsets[i*2+2]&0xff) + ((offsets[i*2+3]&0xff)<<8));
			
			return true;
		} 
		
		UpdatePackOffsets(pack);
		
		return true;
	}

	static boolean UnloadStrPack( int pack )
	{
		if( pack < 0 || pack >= _StrMgr_MAX_STR_PACKS ) throw new IllegalArgumentException();

		if( _StrMgr_Offsets[pack] != null ) { _StrMgr_Offsets[pack] = null; }
		if( _StrMgr_Packs[pack] == null ) return false;

		_StrMgr_Packs[pack] = null;

		return true;
	}

	/**
	 * Example: "ab\0c\0" gives offsets 3 and 5, so string 0 spans 0..1 and string 1 is "c".
	 */
	static void UpdatePackOffsets( int pack )
	{
		int i, j;
		int nStrings = 0;
		
		for( i = 0; i < _StrMgr_Packs[pack].length; i++ ) 
			if( _StrMgr_Packs[pack][i] == 0 ) nStrings++;
			
		_StrMgr_Offsets[pack] = new short[nStrings];
		j = 0;
		for( i = 0; i < _StrMgr_Packs[pack].length; i++ ) 
			if( _StrMgr_Packs[pack][i] == 0 ) _StrMgr_Offsets[pack][j++] = (short)(i+1);
	}

	static String GetString( int pack, int string )
	{
		if( pack < 0 || pack >= _StrMgr_MAX_STR_PACKS) return "";
		if( _StrMgr_Packs[pack] == null ) return "";
		if( string < 0 || string >= _StrMgr_Offsets[pack].length) return "";

		// Masking treats offsets as unsigned, up to 65535.
		int off = string == 0 ? 0 : (int)(_StrMgr_Offsets[pack][string-1]&0xffff);
		int len = (int)(((int)_StrMgr_Offsets[pack][string]&0xffff)-off-1);
		
		if( len == 0 ) return "";
		if( _StrMgr_UTF8 != null ) return StringFromByteArrayUTF8( _StrMgr_Packs[pack], off, len );
		return new String(_StrMgr_Packs[pack],off,len);
	}

	/**
	 * Decodes 1-, 2- and 3-byte sequences; any other lead byte or bad continuation returns "" for
	 * the whole string. Example: 0xC3 0xA9 becomes 0xE9.
	 */
	static String StringFromByteArrayUTF8(byte[] src, int offset, int len)
	{
       char[] buf = new char[len];
       int  d=0;
       for (int s=offset; s<offset+len;) {
         if ((src[s]&0x80)==0) {
           buf[d++]=(char)src[s++];
           continue;
         }
         if ((src[s]&0xE0)==0xC0 && s+1<offset+len && (src[s+1]&0xC0)==0x80) {
           buf[d++]=(char)(((src[s]&0x1F)<<6)|(src[s+1]&0x3F));
           s+=2;
           continue;
         }
         if ((src[s]&0xE0)==0xE0 && s+2<offset+len && (src[s+1]&0xC0)==0x80 && (src[s+2]&0xC0)==0x80) {
           buf[d++]=(char)(((src[s]&0x0F)<<12)|((src[s+1]&0x3F)<<6)|(src[s+2]&0x3F));
           s+=3;
           continue;
         }
         return "";
       }
       return new String(buf,0,d);
	}

	/**
	 * Maps each byte to the char of equal value, 0..255.
	 */
	static String StringFromByteArray(byte[] src, int offset, int len)
	{
		StringBuffer  sb = new StringBuffer();
		int i_max = offset+len;
		for (int i=offset; i<i_max; i++) sb.append((char)(src[i]&0xff));
		return sb.toString();
	}

	/**
	 * Stops at the first zero byte or the end of the array.
	 */
	static String StringFromByteArray(byte[] src)
	{
		StringBuffer  sb = new StringBuffer();
		int i=0, i_max = src.length-1;
		while(i<=i_max && src[i]!=0) sb.append((char)(src[i++]&0xff));
		return sb.toString();
	}
}
