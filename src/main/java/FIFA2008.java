/*
 * Acts as the MIDlet entry point. The constructor builds one shared AppMidlet, startApp shows it
 * and starts its thread, pauseApp signals a pause through static fields, and destroyApp saves the
 * menu settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2008 extends MIDlet implements AudioResources {

    public static AppMidlet game;

    public FIFA2008() {
        System.gc();
        game = new AppMidlet(this);
    }

    public void startApp() {
        if (game != null) {
            Display.getDisplay(this).setCurrent(game);
            game.startThread();
        }
    }

    public void pauseApp() {
        if (game != null) {
            // The pause is signalled by a static flag rather than by a call on game.
            AppMidlet.pauseRequested = true;
            if (AppMidlet.engine != null) {
                FifaMenu.dirtyCounter = 5;
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        FifaMenu.saveSettings();
    }
}
