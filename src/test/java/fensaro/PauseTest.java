/*
 * Checks the in-event pause menu and the pauses that come from the MIDlet lifecycle. dancing
 * brings a single dance to its timed part, state 3 with scrollX past 0, so a halted or resumed
 * event shows in whether scrollX moves over 200 ms frames. music reads the dance's sound player,
 * so a pause can be seen stopping it. Lifecycle pauses go through MIDletBridge's pauseApp and
 * startApp and the canvas's hideNotify and showNotify.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-event pause menu, and the phone pausing the MIDlet or hiding the canvas. */
public class PauseTest {
    /** Starts the dance, single event, and plays into its timed part. */
    private static Object dancing(Game game) throws Exception {
        EventTest.named(game, 5);
        // One DOWN selects the dance, and the third FIRE starts it from the board, as play does.
        game.press(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        game.until(() -> game.get(game.scene(), "activeScene") != null, 3000);
        Object scene = game.get(game.scene(), "activeScene");
        game.press('5');
        // Frames run until the dance is in state 3 and has scrolled, so every pause check starts
        // from moving play.
        while ((Integer) game.get(scene, "state") != 3 || (Integer) game.get(scene, "scrollX") == 0)
            game.frames(1, 200);
        return scene;
    }

    private static Player music(Game game) {
        return game.sound("danceSoundId");
    }

    @Test
    public void thePauseMenuStopsTheEventAndResumesOrQuitsIt() throws Exception {
        Game game = Game.start(true).toMenu();
        Object scene = dancing(game);
        assertEquals(Player.STARTED, music(game).getState());
        // The first LEFT_SOFT pauses. The second asks whether to quit, a third dismisses the
        // question, and RIGHT_SOFT resumes.
        game.press(Game.LEFT_SOFT);
        assertTrue((Boolean) game.get(scene, "paused"));
        assertTrue(music(game).getState() != Player.STARTED);
        Object position = game.get(scene, "scrollX");
        game.frames(5, 200);
        assertEquals(position, game.get(scene, "scrollX"));
        game.press(Game.LEFT_SOFT);
        assertTrue((Boolean) game.get(scene, "showQuitQuestion"));
        game.press(Game.LEFT_SOFT);
        assertFalse((Boolean) game.get(scene, "showQuitQuestion"));
        game.press(Game.RIGHT_SOFT);
        assertFalse((Boolean) game.get(scene, "paused"));
        assertEquals(Player.STARTED, music(game).getState());
        game.frames(5, 200);
        assertTrue((Integer) game.get(scene, "scrollX") > (Integer) position);
        // Pause, quit question, yes: the event ends and the main menu returns on row 0.
        game.press(Game.LEFT_SOFT, Game.LEFT_SOFT, Game.RIGHT_SOFT);
        assertEquals(4, game.screen());
        assertEquals(0, game.selected());
        game.exit();
    }

    @Test
    public void pausingTheMidletOrHidingTheCanvasSuspendsTheGame() throws Exception {
        Game game = Game.start(true).toMenu();
        Object screen = game.scene();
        // pauseApp clears the running state flag and pauses the current screen; startApp keeps the
        // same canvas and screen and sets the flag back to 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Integer) game.get(game.canvas, "stateFlags") != 1);
        assertTrue((Boolean) game.get(screen, "paused"));
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(game.canvas, game.getStatic("fensaro.SouthParkVodafone", "gameCanvas"));
        assertSame(screen, game.scene());
        assertEquals(1, game.get(game.canvas, "stateFlags"));
        game.frames(2, 20);
        // Two frames after resuming put up the pause overlay. The first key only dismisses it, so
        // the selection stays 0 until the second DOWN.
        assertNotNull(game.get(screen, "pauseOverlay"));
        game.press(Game.DOWN);
        assertFalse((Boolean) game.get(screen, "paused"));
        assertEquals(0, game.selected());
        game.press(Game.DOWN);
        assertEquals(1, game.selected());

        game.press(Game.UP);
        Object scene = dancing(game);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) game.get(scene, "paused"));
        MIDletBridge.getMIDletAccess().startApp();
        game.press(Game.RIGHT_SOFT);
        assertFalse((Boolean) game.get(scene, "paused"));
        // hideNotify pauses the event, and showNotify alone does not resume it: five frames later
        // scrollX is unchanged.
        game.call(game.canvas, "hideNotify");
        assertTrue((Boolean) game.get(scene, "paused"));
        game.call(game.canvas, "showNotify");
        Object position = game.get(scene, "scrollX");
        game.frames(5, 200);
        assertEquals(position, game.get(scene, "scrollX"));
        assertTrue((Boolean) game.get(scene, "paused"));
        game.exit();
    }
}
