/*
 * Plays single events end to end through the Game harness. named walks from the main menu through
 * the player-count list and the multi-tap name screen to the event list. play starts the board's
 * event and runs it frame by frame, asking a Player strategy for a digit whenever the event scene
 * is in state 3, and score reads the result from eventScores. The four Player lambdas pick their
 * digit from live scene fields. The lift tests instead call scene methods directly while holding
 * the canvas lock, so no frame of the game thread interleaves with their changes.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Single-event play from the main menu's first row: names, the event list and the four events. */
public class EventTest {
    /**
     * play asks this once per frame, and only while the scene's state is 3; scene is the event's
     * activeScene, which the strategy reads by reflection through game.
     */
    interface Player {
        /** The digit to press in this frame of play, or -1 for none. */
        int key(Game game, Object scene);
    }

    /** From the main menu to the event list with players named by one digit key each. */
    static Game named(Game game, int... nameKeys) throws Exception {
        // FIRE on the first main-menu row opens the player-count list, whose first row gives one
        // player.
        game.press(Game.FIRE);
        // One DOWN per player beyond the first, so two name keys select the second row and give
        // two players.
        for (int i = 1; i < nameKeys.length; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        for (int key : nameKeys) {
            // One press of a digit key types a letter, which later tests read back as "g" for key
            // 4 and "j" for key 5. RIGHT_SOFT then accepts the name and moves to the next player;
            // after the last player the event list, screen 10, is shown.
            game.press('0' + key);
            game.press(Game.RIGHT_SOFT);
        }
        return game;
    }

    /** Plays the event of the board on screen 12 to its end and presses on from its last screen. */
    static void play(Game game, Player player, int presses) throws Exception {
        game.press(Game.FIRE);
        // The event scene appears in activeScene only after some frames, so the wait runs
        // real-time frames until it does.
        game.until(() -> game.get(game.scene(), "activeScene") != null, 3000);
        Object scene = game.get(game.scene(), "activeScene");
        game.press('5');
        // State 5 ends the loop, and so does a frame whose update returns false, so a scene that
        // finishes early cannot keep the loop spinning.
        while ((Integer) game.get(scene, "state") != 5) {
            // The game's own loop waits while a key is chosen and pressed, so it is judged on the frame read.
            synchronized (game.canvas) {
                // Outside state 3 no key is chosen, so a strategy reads scene fields only while
                // timed play is on.
                int key = (Integer) game.get(scene, "state") == 3 ? player.key(game, scene) : -1;
                // The same digit is pressed presses times in one frame: the lift uses 3, most
                // others 1, and 0 presses nothing. Each press also runs two 20 ms frames inside
                // the lock.
                for (int i = 0; key != -1 && i < presses; i++)
                    game.press('0' + key);
            }
            if (!game.frames(1, 200))
                break;
            // The short sleep gives the game's own thread a chance to take the canvas lock between
            // turns.
            Thread.sleep(1);
        }
        game.press('5');
        // Once activeScene is null the outer screen has control again, so screen and score read
        // the results that follow the event.
        game.until(() -> game.get(game.scene(), "activeScene") == null, 3000);
    }

    /**
     * Presses 1 on every frame it is asked.
     */
    static final Player SPRINTER = (game, scene) -> 1;

    /**
     * Presses the value of the nearest cell when there is one (index 0 or above) and it is a
     * single digit. A nearest cell holding 7 gives key 7; a value of 12, or no nearest cell (-1),
     * gives no key.
     */
    static final Player DANCER = (game, scene) -> {
        int cell = (Integer) game.get(scene, "prevNearestCell");
        int[] values = (int[]) game.get(scene, "cellValues");
        return cell >= 0 && values[cell] < 10 ? values[cell] : -1;
    };

    /**
     * Presses the digit of the current phase, with phase 0 raised to 1, so phases 0 and 1 both
     * press 1 and phase 3 presses 3.
     */
    static final Player LIFTER = (game, scene) -> Math.max(1, (Integer) game.get(scene, "phase"));

    /**
     * Same rule as DANCER, applied to requiredKeys at nearestIndex.
     */
    static final Player SKIER = (game, scene) -> {
        int index = (Integer) game.get(scene, "nearestIndex");
        int[] keys = (int[]) game.get(scene, "requiredKeys");
        return index >= 0 && keys[index] < 10 ? keys[index] : -1;
    };

    /** From the event list to the lift, at the weight the spinner offers first, before its play begins. */
    static Object lift(Game game) throws Exception {
        // Two DOWNs select the third event (currentLevel 2). Three FIREs reach the weight spinner,
        // screen 13. A fourth accepts the spinner's first weight, and a fifth starts the event.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        game.until(() -> game.get(game.scene(), "activeScene") != null, 3000);
        return game.get(game.scene(), "activeScene");
    }

    static int score(Game game, int player) {
        // The index is the player slot, 0 for the first named player.
        return ((int[]) game.get(game.scene(), "eventScores"))[player];
    }

    @Test
    public void playersEnterTheirNamesByMultiTap() throws Exception {
        Game game = Game.start(true).toMenu();
        // FIRE opens the count list, DOWN selects two players, and FIRE opens name entry, screen
        // 8.
        game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(8, game.screen());
        // Neither an empty name nor the one left by key '0' is accepted: RIGHT_SOFT keeps screen
        // 8.
        game.press(Game.RIGHT_SOFT);
        assertEquals(8, game.screen());
        game.press('0', Game.RIGHT_SOFT);
        assertEquals(8, game.screen());
        game.press('*', '2', '2');
        // Real-time frames run until the cursor has moved to the second character, so the letters
        // typed so far are settled before the next keys.
        game.until(() -> (Integer) game.get(game.lastWidget(), "cursorIndex") == 1, 3000);
        game.press('3', '*');
        assertEquals("b", game.text(13));
        game.press(Game.RIGHT_SOFT);
        // RIGHT_SOFT accepts the first name and moves to player 1; LEFT_SOFT goes back to player 0
        // without leaving the screen.
        assertEquals(1, game.getStatic("fensaro.GameScreen", "currentPlayer"));
        game.press(Game.LEFT_SOFT);
        assertEquals(0, game.getStatic("fensaro.GameScreen", "currentPlayer"));
        assertEquals(8, game.screen());
        // Accepting the first name again and typing '4' for the second reaches the event list,
        // with entries 13 and 14 holding the two names.
        game.press(Game.RIGHT_SOFT, '4', Game.RIGHT_SOFT);
        assertEquals(10, game.screen());
        assertEquals("b", game.text(13));
        assertEquals("g", game.text(14));
        game.exit();
    }

    @Test
    public void theEventListLeadsToTheInstructionsAndTheBoard() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        // Three DOWNs select the fourth event, so currentLevel is 3. LEFT_SOFT then steps back
        // from the board to 11, and from 11 to the list with row 3 still selected.
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(11, game.screen());
        assertEquals(3, game.getStatic("fensaro.GameScreen", "currentLevel"));
        game.press(Game.FIRE);
        assertEquals(12, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(11, game.screen());
        game.press(Game.LEFT_SOFT);
        assertEquals(10, game.screen());
        assertEquals(3, game.selected());
        game.exit();
    }

    @Test
    public void theSprintEndsWithItsTime() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        game.press(Game.FIRE, Game.FIRE);
        // The sound player is fetched before play, so the strategy can check on every frame it is
        // asked whether the ready sound has started.
        javax.microedition.media.Player ready = game.sound("readySoundId");
        final boolean[] heard = new boolean[1];
        play(game, (g, scene) -> {
            heard[0] |= ready.getState() == javax.microedition.media.Player.STARTED;
            return 1;
        }, 1);
        assertTrue(heard[0]);
        int time = score(game, 0);
        assertTrue(time > 10000 && time % 100 == 0);
        game.exit();
    }

    @Test
    public void theDanceEndsWithItsPoints() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        // One DOWN selects the second event, the dance.
        game.press(Game.DOWN, Game.FIRE, Game.FIRE);
        play(game, DANCER, 1);
        assertTrue(score(game, 0) > 1000);
        game.exit();
    }

    @Test
    public void theLiftEndsWithTheWeightChosenOnTheSpinner() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(13, game.screen());
        // On the spinner, three DOWNs and one UP leave the weight two rows below the first; with
        // three presses per frame the lift then scores 48.
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.UP, Game.FIRE);
        play(game, LIFTER, 3);
        assertEquals(48, score(game, 0));
        game.exit();
    }

    @Test
    public void theLiftSwaysEachArmByItsOwnTableBytes() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        Object scene = lift(game);
        for (String table : new String[] {"defaultFrame", "alternateFrame"})
            System.arraycopy(new byte[] {5, -3, 127, 127}, 0, game.memory(), (Integer) game.get(scene, table), 4);
        // Holding the canvas lock keeps the game thread from running a frame while the level and
        // the arms' frames are set here.
        synchronized (game.canvas) {
            game.set(scene, "level", ((int[]) game.get(scene, "stageLevels"))[1]);
            int sway = 0;
            // One call can leave leftFrame or rightFrame at -1, so pickFrames is called until both
            // arms have a frame; only the last result is kept.
            while ((Integer) game.get(scene, "leftFrame") == -1 || (Integer) game.get(scene, "rightFrame") == -1)
                sway = (Integer) game.call(scene, "pickFrames");
            // The result packs each arm's bytes: 5 is 0x05 and -3 is 0xfd as a byte, giving 0x05fd
            // for one arm and the same again for the other.
            assertEquals(0x05fd05fd, sway);
        }
        game.exit();
    }

    @Test
    public void theLiftDrainsAtItsRateThroughFramesOfOneMillisecond() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        Object scene = lift(game);
        synchronized (game.canvas) {
            game.set(scene, "phase", 2);
            // recalcDrainRate derives drainRate from phase 2 before the meter is set to 3900.
            game.call(scene, "recalcDrainRate");
            game.set(scene, "meter", 3900);
            // With frameDelta at 1 ms, 2000 updatePlay calls cover 2000 ms, so the meter falls by
            // twice drainRate; drainRate is therefore a drop per 1000 ms, and a rate of 100 would
            // leave 3700.
            game.setStatic("fensaro.mengine.GameCanvas", "frameDelta", 1);
            for (int frame = 0; frame < 2000; frame++)
                game.call(scene, "updatePlay");
            assertEquals(3900 - 2 * (Integer) game.get(scene, "drainRate"), game.get(scene, "meter"));
        }
        game.exit();
    }

    @Test
    public void theDownhillRunEndsWithItsTime() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2);
        // Three DOWNs select the fourth event, the downhill run.
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        play(game, SKIER, 1);
        assertTrue(score(game, 0) > 10000);
        game.exit();
    }

    @Test
    public void aBeatenRecordIsWrittenWithTheNameAndKeptAfterARestart() throws Exception {
        Game game = named(Game.start(true).toMenu(), 5);
        // The third FIRE reaches the spinner, where one UP moves the weight before FIRE accepts
        // it; play's own FIRE then starts the lift.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.UP, Game.FIRE);
        play(game, LIFTER, 3);
        // Screen 14 follows a beaten record, and FIRE there moves on to the standings, 15.
        assertEquals(14, game.screen());
        game.press(Game.FIRE);
        assertEquals(15, game.screen());

        // This second start is not fresh, so it reads the saved record store: the high-scores
        // screen shows the lift record as "51" and the name "j" two bytes past entry 42's offset.
        Game again = Game.start(false).toMenu();
        again.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("51", again.text(21));
        assertEquals("j", again.string(again.offset(42) + 2));
        again.exit();
    }

    @Test
    public void theStandingsRankThePlayersAndTheTurnPassesToTheNext() throws Exception {
        Game game = named(Game.start(true).toMenu(), 2, 4);
        game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        // The first player lifts with one press per frame and, at 221, the second with three.
        play(game, LIFTER, 1);
        assertEquals(15, game.screen());
        game.press(Game.FIRE);
        // FIRE on the standings passes the turn: the board returns with currentPlayer 1.
        assertEquals(12, game.screen());
        assertEquals(1, game.getStatic("fensaro.GameScreen", "currentPlayer"));
        game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        play(game, LIFTER, 3);
        assertEquals(15, game.screen());
        assertEquals(15, score(game, 0));
        // The second player scores higher, 47 against 15, so the standings' first cell shows entry
        // 14, the second player's name.
        assertEquals(47, score(game, 1));
        java.util.Vector<?> table = (java.util.Vector<?>) game.get(game.lastWidget(), "children");
        Object first = ((java.util.Vector<?>) table.elementAt(0)).elementAt(0);
        assertEquals(game.offset(14), game.get(first, "textIndex"));
        game.press(Game.FIRE);
        // After the last player's standings, FIRE returns to the event list.
        assertEquals(10, game.screen());
        game.exit();
    }
}
