/*
 * Drives the language list and the main menu with key codes through Game, then reads screen ids,
 * list selection, static fields and menu text from the shared memory array. Language, sound and
 * records are checked again on a second start without fresh, which reads the record store files
 * the first start saved. row walks down from the current selection, and exitWithYes ends the game
 * thread through the menu's own exit question.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The language list and the main menu's rows, as the keys reach them through GameCanvas. */
public class MenuTest {
    /**
     * Main-menu row indices; row 1, the tournament row, is entered by TournamentTest.
     */
    private static final int SINGLE = 0, HIGH_SCORES = 2, SOUND = 3, HELP = 4, EXIT = 5;

    /**
     * Only moves down, so a row above the current selection is left unreached.
     */
    private static void row(Game game, int row) {
        for (int i = game.selected(); i < row; i++)
            game.press(Game.DOWN);
    }

    private static void exitWithYes(Game game) throws Exception {
        row(game, EXIT);
        // FIRE on EXIT opens the exit question, screen 2, and RIGHT_SOFT answers yes; the wait
        // ends once no thread is left in GameCanvas.run.
        game.press(Game.FIRE, Game.RIGHT_SOFT);
        game.until(() -> !Game.loopRunning(), 5000);
    }

    @Test
    public void theChosenLanguagePicksItsTextBlockAndIsKeptAfterARestart() throws Exception {
        Game game = Game.start(true).toLanguages();
        // Two DOWNs select the third language, stored as language 2, and FIRE opens the main menu,
        // screen 4.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(4, game.screen());
        assertEquals(2, game.getStatic("fensaro.GameScreen", "language"));
        // readShortIndexed on the memory with 0 and 255 must give the same short as entry 55's
        // offset.
        assertEquals(game.callStatic("fensaro.mengine.BitmapFont", "readShortIndexed", game.memory(), 0, 255),
                (short) game.offset(55));
        assertEquals("Select", game.text(55));
        exitWithYes(game);

        Game again = Game.start(false).toLanguages();
        // Without fresh, the list opens on the saved language row.
        assertEquals(2, again.selected());
        assertEquals(2, again.getStatic("fensaro.GameScreen", "language"));
        again.exit();
    }

    @Test
    public void theMainMenuMovesThroughItsRowsAndOpensThem() throws Exception {
        Game game = Game.start(true).toMenu();
        // The menu wraps: UP from row 0 gives EXIT, and two DOWNs from EXIT give row 1.
        game.press(Game.UP);
        assertEquals(EXIT, game.selected());
        game.press(Game.DOWN, Game.DOWN);
        assertEquals(1, game.selected());
        game.press(Game.FIRE);
        assertEquals(7, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.screen());
        assertEquals(1, game.selected());
        // Row 0 opens screen 7 just as row 1 does, and going back keeps the row that was opened.
        game.press(Game.UP, Game.FIRE);
        assertEquals(7, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(SINGLE, game.selected());
        row(game, HELP);
        game.press(Game.FIRE);
        assertEquals(18, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(HELP, game.selected());
        // LEFT_SOFT on the main menu itself opens the exit question, screen 2.
        game.press(Game.LEFT_SOFT);
        assertEquals(2, game.screen());
        game.exit();
    }

    @Test
    public void theSoundRowSwitchesTheMusicAndIsKeptAfterARestart() throws Exception {
        Game game = Game.start(true).toMenu();
        Player music = game.sound("menuSoundId");
        assertEquals(Player.STARTED, music.getState());
        row(game, SOUND);
        // FIRE on the sound row toggles SoundManager.enabled, stops or restarts the menu music and
        // relabels the row, keeping the selection.
        game.press(Game.FIRE);
        assertFalse((Boolean) game.getStatic("fensaro.mengine.SoundManager", "enabled"));
        assertTrue(music.getState() != Player.STARTED);
        assertEquals(SOUND, game.selected());
        assertEquals("Sound: off", itemText(game, SOUND));
        game.press(Game.FIRE);
        assertTrue((Boolean) game.getStatic("fensaro.mengine.SoundManager", "enabled"));
        assertEquals(Player.STARTED, music.getState());
        assertEquals("Sound: on", itemText(game, SOUND));
        // A third FIRE leaves sound off before exiting, so the second start must read it as off
        // from the saved settings.
        game.press(Game.FIRE);
        exitWithYes(game);

        Game again = Game.start(false).toMenu();
        assertFalse((Boolean) again.getStatic("fensaro.mengine.SoundManager", "enabled"));
        assertEquals("Sound: off", itemText(again, SOUND));
        again.exit();
    }

    @Test
    public void aMissingMusicFileLeavesItsEventSilentAndPlaying() throws Exception {
        java.io.File file = new java.io.File("target/classes/Go.mid");
        java.io.File hidden = new java.io.File("target/Go.mid");
        // Moving the MIDI file out of target/classes takes it off the app class path; finally
        // moves it back even when an assertion fails.
        assertTrue(file.renameTo(hidden));
        try {
            Game game = EventTest.named(Game.start(true).toMenu(), 2);
            // No player exists for the go sound, yet the downhill run still plays to a time above
            // 10000.
            assertEquals(null, game.sound("goSoundId"));
            game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
            EventTest.play(game, EventTest.SKIER, 1);
            assertTrue(EventTest.score(game, 0) > 10000);
            game.exit();
        } finally {
            hidden.renameTo(file);
        }
    }

    private static String itemText(Game game, int row) {
        // Each row's item keeps an offset into memory, read as zero-terminated text.
        Object list = game.get(game.scene(), "listPanel");
        Object item = ((java.util.Vector<?>) game.get(list, "children")).elementAt(row);
        return game.string((Integer) game.get(item, "textIndex"));
    }

    @Test
    public void helpLeadsToAboutAndCreditsAndBackToItsRows() throws Exception {
        Game game = Game.start(true).toMenu();
        row(game, HELP);
        // FIRE opens help on row 0, and FIRE again opens that row's page, screen 19, whose text
        // 141 has line breaks to scroll through.
        game.press(Game.FIRE, Game.FIRE);
        assertEquals(19, game.screen());
        assertTrue(game.text(141).contains("\n"));
        Object text = game.lastWidget();
        game.press(Game.DOWN, Game.DOWN);
        // Each DOWN scrolls the text widget by one line, and UP goes back by one.
        assertEquals(2, game.get(text, "scrollIndex"));
        game.press(Game.UP);
        assertEquals(1, game.get(text, "scrollIndex"));
        game.press(Game.LEFT_SOFT);
        assertEquals(18, game.screen());
        assertEquals(0, game.selected());
        assertEquals("Press 1 to speed up and 2 to jump each hurdle.\nThe fastest time wins.", game.text(142));
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(20, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(18, game.screen());
        // Going back from a page lands on the help row that opened it, and going back from help
        // lands on the menu's HELP row.
        assertEquals(1, game.selected());
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.screen());
        assertEquals(HELP, game.selected());
        game.exit();
    }

    @Test
    public void highScoresShowTheFourEventRecordsAndTheMedalRecord() throws Exception {
        Game game = Game.start(true).toMenu();
        row(game, HIGH_SCORES);
        game.press(Game.FIRE);
        assertEquals(5, game.screen());
        // A fresh start shows default records: entries 28, 20, 21 and 31 hold the four events'
        // records, and medalCounts the three medal digits.
        assertEquals("0:53.0", game.text(28));
        assertEquals("3200", game.text(20));
        assertEquals("48", game.text(21));
        assertEquals("0:47.0", game.text(31));
        assertEquals("101", game.medalCounts());
        assertEquals("Carla", game.string(game.offset(40) + 2));
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.screen());
        assertEquals(HIGH_SCORES, game.selected());
        game.exit();
    }

    @Test
    public void exitAsksFirstAndYesEndsTheGameThread() throws Exception {
        Game game = Game.start(true).toMenu();
        row(game, EXIT);
        game.press(Game.FIRE);
        // FIRE on EXIT asks first; LEFT_SOFT declines and returns to the menu on the EXIT row.
        assertEquals(2, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.screen());
        assertEquals(EXIT, game.selected());
        exitWithYes(game);
        assertFalse(Game.loopRunning());
    }
}
