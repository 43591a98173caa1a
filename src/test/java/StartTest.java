import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToTheLanguageMenuWhenNoLocaleIsKnown() throws Exception {
        Game.start("Force-Locale", "menu");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.waitForInt("FifaMenu", "menuId", 31, 5000);
    }
}
