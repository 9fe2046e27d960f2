/*
 * Checks, through the running emulator, that the game's packs and tables load with the sizes and
 * contents its drawing and game code rely on. Emulator.start() brings the game up once for the
 * class, and each test then reads game fields by name, or private members by reflection, and
 * compares array lengths with fixed counts. Sprite and font frames, sound slots, string offset
 * packs, the start position, the level table and the quiz resource are each checked this way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packs load as the game loads them, with what the drawing and game code expect. */
public class ResourcesTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  static Object member(Object owner, String name) throws Exception
  {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static int frames(Object sprite) throws Exception
  {
    // Four entries of _frames make one frame, so a font whose array holds 512 entries passes the
    // 128-glyph check.
    return Array.getLength(member(sprite, "_frames")) / 4;
  }

  @Test
  public void spritesFontsAndSoundsAreLoaded() throws Exception
  {
    Object painters = Emulator.get("sprites");
    assertEquals(29, Array.getLength(painters));
    for (int i = 0; i < 29; i++)
    {
      assertTrue("sprite " + i, frames(Array.get(painters, i)) > 0);
    }
    // Glyph frames for chars 32 to 159.
    for (String font : new String[] {"smallFont", "bodyFont", "titleFont"})
    {
      assertEquals(font, 128, frames(Emulator.get(font)));
    }
    Object sounds = Emulator.get("sounds");
    for (int i = 0; i < 11; i++)
    {
      assertNotNull("sound " + i, Array.get(sounds, i));
    }
  }

  @Test
  public void stringPacksAndTablesAreLoaded() throws Exception
  {
    Class<?> strings = Emulator.game.getClassLoader().loadClass("cStrMgr");
    Field offsets = strings.getDeclaredField("_StrMgr_Offsets");
    offsets.setAccessible(true);
    Object packs = offsets.get(null);
    assertTrue(Array.getLength(Array.get(packs, 0)) >= 81);
    assertTrue(Array.getLength(Array.get(packs, 1)) >= 152);
    // One opening name per book line.
    assertEquals(Array.getLength(Emulator.get("openingBook")), Array.getLength(Array.get(packs, 2)));

    byte[] start = (byte[]) Emulator.get("startPosition");
    // With the 12-wide board indexing used elsewhere, e1 is 12*2+4+2 = 30 and e8 is 12*9+4+2 =
    // 114; piece codes 5 and 6 are the white and black kings.
    assertEquals(5, start[30]);
    assertEquals(6, start[114]);
    short[] seconds = (short[]) Emulator.get("levelTable");
    for (int skill = 0; skill < 11; skill++)
    {
      boolean infinite = false;
      // Each skill owns nine shorts, and only steps 1 to 8 are scanned for -1, so the first short
      // of a row is never checked.
      for (int step = 1; step < 9; step++)
      {
        infinite |= seconds[9 * skill + step] == -1;
      }
      assertTrue("skill " + skill, infinite);
    }
  }

  @Test
  public void theQuizHoldsExactly200RecordsAndClassicGamesAreIndexed() throws Exception
  {
    byte[] quiz = (byte[]) Emulator.call("readResource", 3, false);
    int pos = 0;
    for (int record = 0; record < 200; record++)
    {
      assertTrue("drill type", quiz[pos] >= 0 && quiz[pos] <= 7);
      /**
       * A record is four header bytes plus two bytes for each unit counted in its fourth byte, so
       * a count of 3 advances pos by 10. Ending exactly at the array length shows that there are
       * 200 records and nothing after them.
       */
      pos += 4 + 2 * quiz[pos + 3];
    }
    assertEquals(quiz.length, pos);

    Emulator.call("loadClassicGames");
    assertTrue(Emulator.i("classicGameCount") > 0);
  }
}
