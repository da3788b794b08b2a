/*
 * Plays tournaments through Game and EventTest. entered picks the second main-menu row and names
 * the players, and step presses on from any screen, playing the event with the strategy indexed by
 * currentLevel when the board is up. The tests read round progress from GameScreen statics and
 * medals from medalCounts, three counts packed into each int. The saved record is read straight
 * from the record store, and a second start without fresh shows what play continues from.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tournament play from the main menu's second row, its saved round state and its medals. */
public class TournamentTest {
    /**
     * Indexed by currentLevel: sprint, dance, lift, downhill.
     */
    private static final EventTest.Player[] PLAYERS = {EventTest.SPRINTER, EventTest.DANCER, EventTest.LIFTER, EventTest.SKIER};

    /** From the main menu to the first event's intro with players named by one digit key each. */
    private static Game entered(Game game, int... nameKeys) throws Exception {
        game.press(Game.DOWN);
        return EventTest.named(game, nameKeys);
    }

    /** Presses on from the screen shown, playing the event when its board is up; returns the new screen. */
    private static int step(Game game) throws Exception {
        int screen = game.screen();
        game.press(Game.FIRE);
        if (screen == 12) {
            int level = (Integer) game.getStatic("fensaro.GameScreen", "currentLevel");
            // On the lift, level 2, UP moves the spinner before FIRE accepts it; other levels take
            // that FIRE directly.
            if (level == 2)
                game.press(Game.UP);
            game.press(Game.FIRE);
            EventTest.play(game, PLAYERS[level], 3);
        }
        return game.screen();
    }

    private static int medals(Game game, int player) {
        return ((int[]) game.get(game.scene(), "medalCounts"))[player];
    }

    @Test
    public void aTournamentRunsThroughItsEventsRoundsAndMedals() throws Exception {
        Game game = entered(Game.start(true).toMenu(), 5);
        assertEquals(11, game.screen());
        java.util.Set<String> rounds = new java.util.HashSet<String>();
        int screen = 11;
        int finalists = 0;
        // Screen 21 ends the loop, once the tournament is over.
        while (screen != 21) {
            Object level = game.getStatic("fensaro.GameScreen", "currentLevel"), round = game.getStatic("fensaro.GameScreen", "roundStep");
            if (screen == 12)
                rounds.add(level + "/" + round);
            if (screen == 15 && level.equals(0) && round.equals(2))
                finalists = Integer.bitCount((Integer) game.getStatic("fensaro.GameScreen", "activePlayers"));
            screen = step(game);
        }
        assertEquals(4, finalists);
        // Level 2 must be reached at round step 2, the others at round step 1.
        assertTrue(rounds.containsAll(java.util.Arrays.asList("0/1", "1/1", "2/2", "3/1")));
        int medals = 0;
        for (int player = 0; player < 8; player++)
            medals += (medals(game, player) >> 16 & 0xff) + (medals(game, player) >> 8 & 0xff) + (medals(game, player) & 0xff);
        assertTrue(medals >= 12);
        game.press(Game.FIRE);
        assertEquals(4, game.screen());
        game.exit();
    }

    /** An int of the saved record, stored low byte first at the given offset. */
    private static int saved(int offset) throws Exception {
        // Opens the existing store without creating it and reads record 1.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("SouthParkVodaphone", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The int is read low byte first, and only the top byte keeps its sign: bytes 15, 0, 0, 0
        // give 15.
        return (record[offset] & 0xff) | (record[offset + 1] & 0xff) << 8 | (record[offset + 2] & 0xff) << 16 | record[offset + 3] << 24;
    }

    /**
     * Byte offsets of the saved screen, the first player's score and the player count in record 1.
     */
    private static final int SCREEN = 68, FIRST_SCORE = 72, PLAYER_COUNT = 144;

    @Test
    public void theRoundStateIsSavedAfterTheStandingsAndContinuesAfterARestart() throws Exception {
        Game game = entered(Game.start(true).toMenu(), 5, 4);
        // The save is written as soon as the names are entered, on screen 11, for two players.
        assertEquals(11, saved(SCREEN));
        assertEquals(2, saved(PLAYER_COUNT));
        game.press(Game.FIRE, Game.FIRE);
        EventTest.play(game, EventTest.SPRINTER, 1);
        assertEquals(15, game.screen());
        // A few frames after the standings let the save reach the store, which then holds screen
        // 15 and the first score.
        game.frames(3, 20);
        assertEquals(15, saved(SCREEN));
        assertEquals(EventTest.score(game, 0), saved(FIRST_SCORE));

        Game again = Game.start(false).toMenu();
        // On the second start the tournament row opens screen 6, and FIRE continues to the board
        // with the turn on player 1, whose name reads "g".
        again.press(Game.DOWN, Game.FIRE);
        assertEquals(6, again.screen());
        again.press(Game.FIRE);
        assertEquals(12, again.screen());
        assertEquals(1, again.getStatic("fensaro.GameScreen", "currentPlayer"));
        assertEquals("g", again.text(14));
        again.exit();
    }

    @Test
    public void continueOrNewAtTheTournamentRow() throws Exception {
        Game game = Game.start(true).toMenu();
        // One player, named by key 5; the medal count is changed before RIGHT_SOFT accepts the
        // name, so the save written on screen 11 holds it.
        game.press(Game.DOWN, Game.FIRE, Game.FIRE, '5');
        ((int[]) game.get(game.scene(), "medalCounts"))[3] = 0x010000;
        game.press(Game.RIGHT_SOFT);
        game.frames(3, 20);
        assertEquals(11, saved(SCREEN));

        Game again = Game.start(false).toMenu();
        again.press(Game.DOWN, Game.FIRE);
        assertEquals(6, again.screen());
        // DOWN FIRE on screen 6 starts anew, on screen 7 with cleared medals; going back and FIRE
        // continues with the saved medals, level 0 and the name "j".
        again.press(Game.DOWN, Game.FIRE);
        assertEquals(7, again.screen());
        assertEquals(0, medals(again, 3));
        again.press(Game.LEFT_SOFT);
        assertEquals(6, again.screen());
        again.press(Game.FIRE);
        assertEquals(11, again.screen());
        assertEquals(0x010000, medals(again, 3));
        assertEquals(0, again.getStatic("fensaro.GameScreen", "currentLevel"));
        assertEquals("j", again.text(13));
        again.exit();
    }

    @Test
    public void moreMedalsThanTheMedalRecordReplaceIt() throws Exception {
        Game game = entered(Game.start(true).toMenu(), 5, 4);
        game.press(Game.FIRE);
        ((int[]) game.get(game.scene(), "medalCounts"))[0] = 0x010001;
        game.press(Game.FIRE);
        EventTest.play(game, EventTest.SPRINTER, 3);
        game.press(Game.FIRE, Game.FIRE);
        EventTest.play(game, EventTest.SPRINTER, 0);
        assertEquals(0x020001, medals(game, 0));
        assertEquals(15, game.screen());
        assertEquals(16, step(game));
        // Screen 16 writes the medal record at entry 39: byte 1 is 2, byte 3 is 1 and the name
        // starts at byte 4. Screen 17 follows.
        int record = game.offset(39);
        byte[] memory = game.memory();
        assertEquals(2, memory[record + 1]);
        assertEquals(1, memory[record + 3]);
        assertEquals('j', memory[record + 4]);
        assertEquals(17, step(game));
        game.exit();

        Game again = Game.start(false).toMenu();
        again.press(Game.DOWN, Game.DOWN, Game.FIRE);
        // The second start's high-scores screen shows the new medal record as "201".
        assertEquals("201", again.medalCounts());
        again.exit();
    }
}
