package fensaro;

import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// control the game here
public final class SouthParkVodafone extends MIDlet {

    /**
     * Held statically so that a later startApp call can tell a first launch from a resume after
     * pauseApp.
     */
    public static GameCanvas gameCanvas;

    public SouthParkVodafone() {
	BitmapFont.setMidlet(this);
    }

    protected void startApp() {
	// The canvas, scene and game thread are created once; later startApp calls only resume the
	// existing canvas.
	if (gameCanvas == null) {
	    //
	    // instantiate the game canvas
	    //
	    gameCanvas = new GameCanvas();

	    //
	    // instantiate the game scene
	    //
	    GameScreen startScreen = new GameScreen();

	    //
	    // configure the game canvas
	    //
	    gameCanvas.setNextScene(startScreen);

	    //
	    // set the current display to the game canvas and start it
	    //
	    Display.getDisplay(this).setCurrent(gameCanvas);
	    // The canvas runs its own game loop on this thread, started after it becomes the current
	    // display.
	    new Thread(gameCanvas).start();
	} else {
	    gameCanvas.setSuspended(false, true);
	}
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
	// tell the game canvas it should pause
	gameCanvas.setSuspended(true, true);
    }
} // class SouthParkVodafone
