/*
 * Checks the first screens: screen 0 at start, then screen 1, then the five-row language list,
 * whose first entry reads "English".
 */
package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theSplashAndTitleLeadToTheLanguageList() throws Exception {
        Game game = Game.start(true);
        assertEquals(0, game.screen());
        game.until(() -> game.screen() == 1, 5000);
        game.toLanguages();
        assertEquals(5, ((java.util.Vector<?>) game.get(game.get(game.scene(), "listPanel"), "children")).size());
        assertEquals("English", game.text(0));
        game.exit();
    }
}
