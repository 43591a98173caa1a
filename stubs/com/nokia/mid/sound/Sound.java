package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound class, which no package serves: it keeps the clip, the
 * gain and whether it is playing, with only the members SoundManager calls. No sound is made.
 */
public class Sound {

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        // A negative loop only stops playback here, while the Nokia class throws
        // IllegalArgumentException.
        playing = loop >= 0;
    }

    public void stop() {
        playing = false;
    }
}
