/*
 * Loads short sound clips from .bin resources into Nokia Sound objects and plays them by index.
 * The constructor must run first, because it stores the MIDlet that readResource uses to find
 * resources. loadSounds fills parallel arrays of clip bytes and Sound objects. playSound and
 * playCheer both go through playClip, which checks the enabled flag and skips clips that failed to
 * load. All state is static, so every caller shares one set of sounds.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class SoundManager {

    private static MIDlet midlet;
    private static boolean enabled;
    private static int soundCount;
    private static Sound[] sounds;
    private static byte[][] soundData;

    public SoundManager(MIDlet aMidlet) {
        midlet = aMidlet;
        soundCount = 0;
        enabled = true;
    }

    public static void setEnabled(boolean soundEnabled) {
        enabled = soundEnabled;
        if (!enabled) {
            stopAll();
        }
    }

    public static void loadSounds(String[] soundNames, int count,
            String[] musicNames, int musicCount) {
        // Returns early, keeping any earlier arrays, when a name list is null with a zero count or
        // is shorter than its count.
        if ((soundNames == null && count == 0)
                || (musicNames == null && musicCount == 0)
                || soundNames.length < count
                || musicNames.length < musicCount) {
            return;
        }

        try {
            sounds = new Sound[count];
            soundData = new byte[count][];
            for (int i = 0; i < count; i++) {
                try {
                    soundData[i] = readResource("/" + soundNames[i] + ".bin");
                    sounds[i] = new Sound(soundData[i], 1);
                } catch (Exception e) {
                    // A clip that fails to read or build leaves a null data slot, which playClip
                    // treats as absent.
                    soundData[i] = null;
                }
            }
            // This is set only after the loop, so playSound rejects every index until loading has
            // finished.
            soundCount = count;
        } catch (Exception e) {
        }
    }

    public static void playSound(int index) {
        if (index < 0 || index >= soundCount) {
            return;
        }
        playClip(index);
    }

    public static void playCheer() {
        playClip(2);
    }

    public static void stopAll() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        }
    }

    private static void playClip(int index) {
        if (!enabled) {
            return;
        }
        if (soundData[index] == null) {
            return;
        }
        if (sounds[index] != null) {
            sounds[index].setGain(255);
            sounds[index].play(1);
        }
    }

    private static byte[] readResource(String name) {
        byte[] bytes = null;
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream byte by byte until read returns -1. Any exception, including a
            // missing resource, leaves the result null.
            int value = in.read();
            while (value >= 0) {
                out.write(value);
                value = in.read();
            }
            in.close();
            bytes = out.toByteArray();
        } catch (Exception e) {
        }
        return bytes;
    }
}
