/*
 * Runs a full-screen game loop on a Canvas. run() switches to a pending Scene, measures the frame
 * time, turns the key bits gathered by keyPressed and keyReleased into scene calls through
 * processInput, updates the scene and requests a repaint. setSuspended records pause reasons in
 * stateFlags, and the scene is updated only while that value is exactly 1. A false result from
 * update ends the MIDlet.
 */
package fensaro.mengine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Logical screen size, fixed at 176 by 220 in init whatever the real canvas size is; paint and
     * SpriteSheet clip and cull against it.
     */
    private static int screenWidth;
    private static int screenHeight;

    private Scene currentScene;
    private Scene nextScene;

    /**
     * Run state: 1 is running, 0x02 is suspended with reason bits 0x20 and 0x40 added, and 0x04 is
     * set once the loop has ended; run skips scene switches while bit 0x10 is set.
     */
    private int stateFlags = 0;
    
    private final int keyBitA = 0x00000010;
    private final int keyBitB = 0x00000020;
    private final int keyBitC = 0x00000040;
    private final int keyBitD = 0x00000001;
    private final int keyBitE = 0x00000002;
    private final int keyBitF = 0x00000013;
    private final int keyBitG = 0x00000004;

    /**
     * Shared byte store created by allocMemory; SpriteSheet reads frame layout tables from it.
     */
    public static byte[] memory;

    /**
     * Milliseconds the last frame took, clamped to 0..200 in run; SpriteSheet passes it to
     * advance.
     */
    public static int frameDelta;
    public static long lastFrameTime;

    // direction bits: up, down, left, right
    public int dirMask = 0x0000000F;
    // number keys 2, 4, 6 and 8
    public int actionMask = 0x00001540;

    public GameCanvas() {

        BitmapFont.screenRef    = this;

        // set full screen mode
        setFullScreenMode(true);

        // initialize the engine
        init();
    }

    private void init() {
        // allocate key event buffer
        allocKeyEvents();

        // Starting in the running state lets the first frame call update.
        stateFlags = 1;

        GameCanvas.screenWidth  = 176;
        GameCanvas.screenHeight = 220;


        BitmapFont.resetClip(this);
        BitmapFont.setBaseY(35);
    }

    /**
     * showNotify and hideNotify forward the platform's visibility changes to the current scene,
     * once one has been loaded.
     */
    protected void showNotify() {
        if (currentScene != null) currentScene.show();
    }

    protected void hideNotify() {
        if (currentScene != null) currentScene.hide();
    }


    /**
     * Suspends or resumes for one of two independent reasons, non-interrupt (0x20) and interrupt
     * (0x40), and the game runs again only when both are cleared. Example: suspending for both
     * gives 0x62, resuming the non-interrupt reason leaves 0x42, and resuming the interrupt one
     * then sets stateFlags back to 1 and calls setFocus(false).
     */
    public void setSuspended(boolean suspend, boolean interrupt) {
        if( suspend ) {

            // Only the first suspension replaces the whole state with 0x02, dropping the running
            // value 1 so run stops calling update, and calls setFocus(true) on the scene.
            if( ( stateFlags & 0x00000002 ) == 0 ) {
                stateFlags = 0x00000002;
                if (currentScene != null) currentScene.setFocus(true);
            }

            stateFlags |= interrupt ? 0x00000040 : 0x00000020;
        } else {
            // A resume while not suspended is ignored.
            if( ( stateFlags & 0x00000002 ) != 0 ) {
                stateFlags &= interrupt ? ~0x00000040 : ~0x00000020;


                if( ( stateFlags & ( 0x00000020 | 0x00000040 ) ) == 0 ) {
                    stateFlags = 0x00000001;
                    if (currentScene != null) currentScene.setFocus(false);
                }
            }
        }
    }

    /**
     * Maps a key to one bit: digits 0-9 to bits 4-13 (KEY_NUM2 gives 1 << 6), star to 14, pound to
     * 15, then UP, DOWN, LEFT, RIGHT to bits 0, 1, 2, 3, key codes -6 and -7 to bits 22 and 21,
     * and game actions 8-12 to bits 16-20; anything else becomes 0. Digits are tested first, so
     * digit 2 gives bit 6 rather than UP; processInput folds 2, 4, 6 and 8 into the direction
     * bits.
     */
    public synchronized void keyPressed(int keyCode) {

        int gameAction = 0;

        // getGameAction throws IllegalArgumentException for an invalid key code; gameAction then
        // stays 0 and matches no case below.
        try { gameAction = getGameAction( keyCode );
            } catch (IllegalArgumentException e) {}

            // -100 marks a key not yet mapped; each later stage runs only while the value is still
            // -100.
            int keyData = -100;

        	if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 )
        		keyData = 1 << ( ( keyCode - Canvas.KEY_NUM0 ) + 4 );
        				else {
        					if( keyCode == Canvas.KEY_STAR )
        						keyData = 1 << 14;
        					else {
        						if( keyCode == Canvas.KEY_POUND )
        							keyData = 1 << 15;

        					}
        				}

            if( keyData == -100 ) {
                switch(gameAction) {
                    case Canvas.UP          :
                        keyData = 0x00000001;
                        break;
                    case Canvas.LEFT        :
                        keyData = 0x00000004;
                        break;
                    case Canvas.RIGHT       :
                        keyData = 0x00000008;
                        break;
                    case Canvas.DOWN        :
                        keyData = 0x00000002;
                        break;
                }
            }

            if( keyData == -100 ) {
          	switch( keyCode ) {

        		case -6 :
        			keyData = 1 << 22;
        			break;

        		case -7  :
        			keyData = 1 << 21;
        			break;

        	}
            }

            // Game actions 8 to 12 are FIRE and GAME_A to GAME_D, so 1 << (gameAction + 8) yields
            // bits 16 to 20.
            if( keyData == -100 && gameAction >= 8 && gameAction <= 12 ) {
            	keyData = 1 << (gameAction + 8);
            } else {
            	if( keyData == -100 ) keyData = 0x00000000;
            }

            // The buffer keeps at most 16 presses per frame, each followed by a 0 so the list
            // stays zero-terminated; with 17 entries the write at keyEventCount+1 stays in bounds.
            // Later presses miss the list but still update the bit sets below.
            if( keyEventCount < 16 ) {
                keyEvents[keyEventCount] = keyData;
                keyEvents[keyEventCount+1] = 0;
                keyEventCount++;
            }

        // processInput later clears the pressed and changed bits once it has handled them.
        heldKeys |= keyData;
        pressedKeys |= keyData;
        changedKeys |= keyData;

    }

    /**
     * Uses the same key-to-bit mapping as keyPressed but buffers no event; it clears the held bit
     * and marks the key released and changed.
     */
    public synchronized void keyReleased(int keyCode) {

        int gameAction = 0;
        
        try { gameAction = getGameAction( keyCode );
            } catch (IllegalArgumentException e) {}

            int keyData = -100;
            	if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 )
            		keyData = 1 << ( ( keyCode - Canvas.KEY_NUM0 ) + 4 );
            				 else {
            					if( keyCode == Canvas.KEY_STAR )
            						keyData = 1 << 14;
            					 else {
            						if( keyCode == Canvas.KEY_POUND )
            							keyData = 1 << 15;

            					}
            				}

            if( keyData == -100 ) {
                switch(gameAction) {
                    case Canvas.UP          :
                        keyData = 0x00000001;
                        break;
                    case Canvas.LEFT        :
                        keyData = 0x00000004;
                        break;
                    case Canvas.RIGHT       :
                        keyData = 0x00000008;
                        break;
                    case Canvas.DOWN        :
                        keyData = 0x00000002;
                        break;
                }
            }

            if( keyData == -100 ) {
          	switch( keyCode ) {

        		case -6 :
        			keyData = 1 << 22;
        			break;

        		case -7  :
        			keyData = 1 << 21;
        			break;

        	}
            }

            if( keyData == -100 && gameAction >= 8 && gameAction <= 12 ) {
            	keyData = 1 << (gameAction + 8);
            } else {
            	if( keyData == -100 ) keyData = 0x00000000;
            }

        heldKeys &= ~keyData;
        releasedKeys |= keyData;
        changedKeys |= keyData;
    }

    public void setNextScene(Scene scene) {
        nextScene = scene;
    }

    /**
     * processInput dereferences the scene on every frame, so setNextScene must be called before
     * this loop starts.
     */
    public void run() {

        for( ;; ) {

            boolean running = true;

            // The frame runs under the canvas lock that paint and the key callbacks also take, so
            // the display thread never sees or changes a frame half done.
            synchronized( this ) {

                // The old scene is unloaded and dropped before System.gc and the next load, so
                // both are not held at once; setScene then points processInput at the new scene.
                if( currentScene != nextScene && ( stateFlags & 0x00000010 ) == 0 ) {

                    if( currentScene != null ) {
                        currentScene.unload();
                        currentScene = null;
                    }

                    System.gc();

                    currentScene = nextScene;
                    currentScene.load();
                    setScene( currentScene );
                }

                // The gap since the previous frame is clamped to 0..200 ms: on the first frame
                // lastFrameTime is 0, so the gap is the whole clock value and becomes 200, while a
                // clock stepping back gives 0.
                long time = lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
                frameDelta = Math.max((int) (lastFrameTime - time), 0);
                frameDelta = Math.min(frameDelta, 200);

                // Input is handled before the event list is emptied and before update, so the
                // scene sees this frame's keys first.
                processInput();

                consumeKeyEvents();

                // While suspended, input is still processed but update is skipped.
                if(stateFlags == 1) running = currentScene.update();
            }

            // A false update ends the MIDlet and, with it, this loop.
            if(!running) {
                stateFlags = 0x00000004;
                BitmapFont.getMidlet().notifyDestroyed();
                return;
            }


            // repaint only queues a paint, and it is called outside the lock, which paint takes
            // itself.
            repaint();
        }
    }

    public synchronized void paint(Graphics g) {

        // Fills a 20-pixel margin beyond the logical screen in grey, then limits drawing to the
        // 176 by 220 area before the scene paints.
        g.setClip( 0, 0, GameCanvas.screenWidth + 20, GameCanvas.screenHeight + 20 );
        g.setColor( 0x0555555 );
        g.fillRect( 0, 0, GameCanvas.screenWidth + 20, GameCanvas.screenHeight + 20 );

        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        BitmapFont.intersectClip( g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

        if( currentScene == null ) return;

        currentScene.paint( g );
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The previous array is no longer referenced once replaced, so the System.gc call can reclaim
     * it.
     */
    public static void allocMemory( int memAmout ) {
        memory = new byte[ memAmout ];
        System.gc();
    }

    public static byte[] getMemoryAt( int offset ) {
        return memory;
    }

    public static byte[] getMemory() {
        return memory;
    }


    /**
     * Per-frame list of pressed key bits handed to Scene.processKeys; keyEventCount is how many
     * are stored.
     */
    private static int[] keyEvents;
    private static short keyEventCount;

    public void allocKeyEvents() {
        keyEvents = new int[1 + 16];
        keyEventCount = 0;
        keyEvents[0] = 0;
    }

    /**
     * Called once per frame after processInput; zeroing the first entry empties the
     * zero-terminated list.
     */
    public void consumeKeyEvents() {
        keyEventCount = 0;
        keyEvents[0] = 0;
    }

    /**
     * Zeros all 17 entries, so it needs the buffer allocated by the constructor.
     */
    public static void clearKeyEvents() {

        for( int i=0; i < 1 + 16; i++ ) keyEvents[i] = 0;

        keyEventCount = 0;
    }

    /**
     * Sets the scene that processInput sends key calls to; run calls it after each scene load.
     */
    public void setScene( Scene next ) {
        scene = next;
    }


    private Scene scene;

    /**
     * heldKeys follows keys currently down, pressedKeys and releasedKeys collect edges not yet
     * handled, and changedKeys marks bits processInput still has to look at.
     */
    private int heldKeys,
    changedKeys,
    pressedKeys,
    releasedKeys;

    /**
     * Works in three passes: digits 2, 4, 6 and 8 are folded into the direction bits, the
     * direction bits become one move call, and every other changed bit becomes one handleKey call
     * per press and one per release.
     */
    public void processInput() {  

        scene.processKeys(keyEvents);

        // Merge directional key states

        if ((changedKeys & actionMask) != 0) {
            int keyBit = 0;

            // keyBit climbs from 0 until every changed digit bit is handled; since digits sit at
            // bit digit + 4, dirBits is the digit itself.
            for (int keys = changedKeys & actionMask; keys != 0; keyBit++) {
                int keyMask = keys & (1 << keyBit);

                if (keyMask != 0) {
                    int dirBits = keyBit - 4;
                    int dirMask = 0;

                    // Worked values: 4 gives 1 << (2 + 0) = left (4), 6 gives 1 << (2 + 1) = right
                    // (8), 2 gives 1 << 0 = up (1), and 8 gives 1 << (7 / 6) = down (2).
                    if ((dirBits != 2) && (dirBits != 8)) {
                        dirMask |= (1 << (2 + (((dirBits - 1) % 3) / 2)));
                    }

                    if ((dirBits != 4) && (dirBits != 6)) {
                        dirMask |= (1 << (0 + (((dirBits - 1) / 6))));
                    }

                    int pressedMask = keyMask & pressedKeys;
                    int releasedMask = keyMask & releasedKeys;

                    if (pressedMask != 0) {
                        pressedKeys |= dirMask;
                        pressedKeys &= ~keyMask;
                    } else {
                        releasedKeys |= dirMask;
                        releasedKeys &= ~keyMask;
                    }

                    // When a digit was both pressed and released since the last call, only the
                    // press is folded now and its changed bit stays set, so the release is folded
                    // on the next call.
                    int clearMask = ~(pressedMask & releasedMask) & keyMask;

                    changedKeys |= dirMask;
                    changedKeys &= ~clearMask;

                    keys &= ~keyMask;
                }
            }
        }

        if ((changedKeys & dirMask) != 0) {
            int dx = 0;
            int dy = 0;

            int pressedMask = pressedKeys & dirMask;
            int releasedMask = releasedKeys & dirMask;

            // Left and right sit in bits 2 and 3, up and down in bits 0 and 1; on each axis value
            // 1 gives -1, value 2 gives +1, and 0 or both (3) give no movement. Example: right
            // alone gives x = 2 and dx = 2 * 2 - 3 = 1.
            int x = (pressedMask >> 2) & 3;
            int y = pressedMask & 3;

            if ((x % 3) != 0) {
                dx += ((2 * x) - 3);
            }

            if ((y % 3) != 0) {
                dy += ((2 * y) - 3);
            }

            // Offsets come only from presses, so a released direction reaches the scene as move(0,
            // 0); a direction both pressed and released keeps its released and changed bits for
            // the next call.
            int unhandledMask = ~(pressedMask & releasedMask) & dirMask;

            scene.move(dx, dy);

            pressedKeys  &= ~dirMask;
            releasedKeys &= ~unhandledMask;
            changedKeys  &= ~unhandledMask;
        }

        // The snapshots taken before the loop let each bit be reported at most once as pressed and
        // once as released per call; the loop stops as soon as no changed bit outside dirMask and
        // actionMask remains.
        int keyBit = 0;
        int otherKeyMask = ~(dirMask | actionMask);
        int pressed = pressedKeys  & otherKeyMask;
        int released = releasedKeys & otherKeyMask;

        for (;
             (keyBit < 32) && ((changedKeys & otherKeyMask) != 0);
             keyBit++) {
            int keyMask = 1 << keyBit;

            if ((pressed & keyMask) != 0) {
                scene.handleKey(keyMask, true);
                pressedKeys &= ~keyMask;
            }

            if ((released & keyMask) != 0) {
                scene.handleKey(keyMask, false);
                releasedKeys &= ~keyMask;
            }

            changedKeys &= ~keyMask;
        }
    }
}
