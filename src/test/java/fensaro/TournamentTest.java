package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tournament play from the main menu's second row, its saved round state and its medals. */
public class TournamentTest {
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
        while (screen != 21) {
            if (screen == 12)
                rounds.add(game.getStatic("fensaro.GameScreen", "currentLevel") + "/" + game.getStatic("fensaro.GameScreen", "roundStep"));
            screen = step(game);
        }
        assertTrue(rounds.containsAll(java.util.Arrays.asList("0/1", "1/1", "2/2", "3/1")));
        int medals = 0;
        for (int player = 0; player < 8; player++)
            medals += (medals(game, player) >> 16 & 0xff) + (medals(game, player) >> 8 & 0xff) + (medals(game, player) & 0xff);
        assertTrue(medals >= 12);
        game.press(Game.FIRE);
        assertEquals(4, game.screen());
        game.exit();
    }
}
