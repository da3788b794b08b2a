/*
 * Checks how GameCanvas.run shares the canvas with the display thread. One test holds the canvas
 * lock and shows that neither a frame nor paint proceeds until it is released. The other sends 303
 * key events from the test thread while the loop runs and checks that each one moved the list.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** GameCanvas.run against the display thread: paint and the key callbacks. */
public class LoopTest {
    @Test
    public void paintWaitsForTheFrameAndTheFrameForPaint() throws Exception {
        final Game game = Game.start(true).toLanguages();
        final boolean[] painted = new boolean[1];
        Thread display = new Thread() {
            public void run() {
                game.call(game.canvas, "paint", Image.createImage(176, 220).getGraphics());
                painted[0] = true;
            }
        };
        // While the lock is held, lastFrameTime stays unchanged and paint stays blocked, so frames
        // and paint both need the canvas monitor.
        synchronized (game.canvas) {
            Object frame = game.getStatic("fensaro.mengine.GameCanvas", "lastFrameTime");
            display.start();
            Thread.sleep(300);
            assertEquals(frame, game.getStatic("fensaro.mengine.GameCanvas", "lastFrameTime"));
            assertFalse(painted[0]);
        }
        display.join(2000);
        assertTrue(painted[0]);
        game.exit();
    }

    @Test
    public void noKeyPressIsLostWhileTheLoopRuns() throws Exception {
        Game game = Game.start(true).toLanguages();
        for (int i = 0; i < 303; i++) {
            game.call(game.canvas, "keyPressed", Game.DOWN);
            game.call(game.canvas, "keyReleased", Game.DOWN);
            Thread.sleep(5);
        }
        Thread.sleep(100);
        // The language list has five rows and wraps, so 303 DOWNs leave row 303 % 5 = 3.
        assertEquals(303 % 5, game.selected());
        game.exit();
    }
}
