/**
 * Holds up to five string tables, each a byte array of zero-terminated strings plus an array of
 * end offsets. loadEntry stores a table once per id, reading a little-endian count and offsets
 * from index or, when index is null, scanning for zero bytes so each offset points just past a
 * terminator. getString takes the bytes from the previous end to this end minus the terminator,
 * e.g. offsets {3, 7} give string 1 at bytes 3–5, and returns empty for unknown ids or numbers.
 * bytesToString reads bytes as Latin-1 up to the first zero.
 */
public class StringTable
{

  static byte[][] string_table = new byte[5][];
  static short[][] strings_index = new short[5][];
  static final boolean loadEntry(int id, byte[] data, byte[] index)
  {
    if (id < 0 || id >= 5 || data == null)
        throw new IllegalArgumentException();
    if (string_table[id] != null)
        return false;
    string_table[id] = data;
    if (index != null)
    {
      int n = (index[0] & 255) | (index[1] & 255) << 8;
      strings_index[id] = new short[n];
      for (int i = 0; i < n; i++)
        strings_index[id][i] = (short)((index[i * 2 + 2] & 255) + ((index[i * 2 + 3] & 255) << 8));

    } else
    {
      buildOffsets(id);
    }
    return true;
  }

  private static final void buildOffsets(int id)
  {
    int n = 0;
    for (int i = 0; i < string_table[id].length; i++)
        if (string_table[id][i] == 0)
            n++;

      strings_index[id] = new short[n];
      int k = 0;
      for (int i = 0; i < string_table[id].length; i++)
        if (string_table[id][i] == 0)
            strings_index[id][k++] = (short)(i + 1);

  }

  static final String getString(int tableNo, int strNo)
  {
    if (tableNo < 0 || tableNo >= 5 || string_table[tableNo] == null)
        return "";
    if (strNo < 0 || strNo >= strings_index[tableNo].length)
        return "";
    int offset = strNo != 0 ? strings_index[tableNo][strNo - 1] & 65535 : 0;
    int len = (strings_index[tableNo][strNo] & 65535) - offset - 1;
    if (len == 0)
        return "";
    return new String(string_table[tableNo], offset, len);
  }

  static final String bytesToString(byte[] byteStr)
  {
    StringBuffer buf = new StringBuffer(byteStr.length + 1);
    for (int i = 0; i < byteStr.length && byteStr[i] != 0; i++)
        buf.append((char)(byteStr[i] & 255));

    return buf.toString();
  }
}
