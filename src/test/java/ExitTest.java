import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** Presses a key once the menu has finished repainting, so no frame drops it. */
    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.waitForInt("FifaMenu", "dirtyCounter", 0, 3000);
            Game.press(key);
        }
    }

    @Test
    public void exitFromTheMenuSavesAndDestroysTheMidlet() throws Exception {
        final MIDlet midlet = Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.set("FifaMenu", "soundOn", 0); // a setting not saved yet
        press(Game.UP, 1); // EXIT
        press(Game.FIRE, 1);
        Game.waitForInt("FifaMenu", "menuId", 23, 3000);
        press(Game.FIRE, 1); // YES
        Game.waitForInt("AppMidlet", "gameState", 10, 3000);
        Game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet; // notifyDestroyed
            }
        }, 3000);
        Game.restart();
        assertEquals(0, Game.getInt("FifaMenu", "soundOn"));
    }

    @Test
    public void destroyAppSaves() throws Exception {
        MIDlet midlet = Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.set("FifaMenu", "vibrationOn", 0);
        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        Game.restart();
        assertEquals(0, Game.getInt("FifaMenu", "vibrationOn"));
    }
}
