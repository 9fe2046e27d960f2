// Stand-in for the phone's speaker (Nokia UI API, which no registry serves): keeps the gain and
// the playing state, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private int gain;
  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
    if (data == null) {
      throw new IllegalArgumentException();
    }
  }

  public void setGain(int gain) {
    this.gain = gain;
  }


  public void play(int loop) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }
}
