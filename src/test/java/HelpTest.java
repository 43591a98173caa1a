/*
 * Walks the main menu into a help topic and then into the about page, checking the page index each
 * one opens. On the about page it also checks that the second line shows the JAD's MIDlet-Version.
 * The expected line is drawn with the game's own drawText into an offscreen image, and the dark
 * pixels of that band are compared with the emulator's display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class HelpTest {

    /** Dark pixels of rows y..y+h of an image, one flag per pixel. */
    private static boolean[] ink(Object image, int y, int h) {
        // Flags are row-major, so flag i is pixel (i % 128, y + i / 128) across the fixed
        // 128-pixel width. A pixel counts as dark when its red, green and blue add up to less than
        // 300: white sums to 765 and is light, black sums to 0 and is dark. Comparing only dark
        // flags keeps the check to the text's shape.
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) image).getImage();
        boolean[] dark = new boolean[128 * h];
        for (int i = 0; i < dark.length; i++) {
            int p = img.getRGB(i % 128, y + i / 128);
            dark[i] = ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255) < 300;
        }
        return dark;
    }

    @Test
    public void helpPagesAndAboutWithTheVersion() throws Exception {
        MIDlet midlet = Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.press(Game.DOWN, 3);
        Game.press(Game.FIRE); // HELP
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // second topic
        Game.waitForInt("FifaMenu", "menuId", 28, 3000);
        assertEquals(2, Game.getInt("FifaMenu", "helpPage"));
        // Two backs are needed to reach menu 0, one from the page and one from the topic list.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForInt("FifaMenu", "menuId", 0, 3000);

        Game.press(Game.DOWN, 4);
        Game.press(Game.FIRE); // ABOUT
        Game.waitForInt("FifaMenu", "menuId", 28, 3000);
        assertEquals(0, Game.getInt("FifaMenu", "helpPage"));
        // The redraw counter reaching zero, plus the short sleep, lets the page finish drawing
        // before the screen is sampled.
        Game.waitForInt("FifaMenu", "dirtyCounter", 0, 3000);
        Thread.sleep(200);
        // The page box starts at (2, 28); its second line is "VERSION $VERSION$".
        int y = 30 + ((int[]) Game.get("FifaMenu", "fontHeights"))[1] + 1;
        byte[] line = ("VERSION " + midlet.getAppProperty("MIDlet-Version")).getBytes();
        Image expected = Image.createImage(128, 160);
        Game.call("FifaMenu", "drawText", expected.getGraphics(), line, 0, line.length, 3, y, 20);
        assertArrayEquals(ink(expected, y, 14),
                ink(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), y, 14));
    }
}
