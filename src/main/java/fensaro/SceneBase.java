/*
 * Drives a scene through the menu, ready, instruction, play, finish and victory states and leaves
 * each state's content to subclass hooks. update advances stateTime, makes the timed moves from
 * ready to instruction to play, then calls updatePlay, updateFinish or updateGameOver. handleKeys
 * routes keys to pausing, the menu start, onKey or ending the game, and render paints the world,
 * the title bands, the pause panels and the soft keys. Pausing freezes update and relabels the
 * soft keys, while endGame sets done so that update returns false.
 */
package fensaro;

import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;

import javax.microedition.lcdui.Graphics;

public abstract class SceneBase {
	// Key bitmask expected for each digit shown on screen
	protected static final int keyMasks[] = {
			16, 32, 64,
			128, 256, 512,
			1024, 2048, 4096,
			8192,
	};

	/**
	 * States in the order the scene passes through them.
	 */
	protected static final int STATE_MENU = 0, STATE_READY = 1, STATE_INSTRUCTION = 2,
			STATE_PLAY = 3, STATE_FINISH = 4, STATE_VICTORY = 5;
	
	/**
	 * stateTime counts frameDelta units since the last setState; state stays -1 until a subclass
	 * calls setState.
	 */
	protected int state = -1, stateTime = 0;
	protected int screenHeight, screenWidth;
	/**
	 * done ends the scene through update's return value; quit records whether the scene ended from
	 * the quit question rather than from victory.
	 */
	protected boolean paused = false, showQuitQuestion = false, done = false, quit = false;
	
	/**
	 * bands holds up to two centred text lines drawn by paintMenus; leftKey and rightKey are
	 * soft-key labels, and rightKey is null while not paused.
	 */
	protected Widget bands[], pauseMenu, quitPanel, leftKey, rightKey;
	protected int pauseTextId, pauseTextEndId;
	/**
	 * stateTimeLimit is how long ready, instruction and the play title each last, in frameDelta
	 * units.
	 */
	protected int stateTimeLimit = 1500, levelCount = 2;
	protected boolean showBand = false;
	/**
	 * The band height is screenHeight * layoutNum / layoutDen, refreshed each frame by
	 * updateLayout.
	 */
	protected int layoutNum = 1, layoutDen = 4;
	protected int startSound = -1, readySound = GameScreen.readySoundId, musicSound = -1;
	protected boolean resumeMusic = false;

	protected abstract void initScreen();
	protected abstract void paintWorld(Graphics g);
	protected abstract void updateLayout();
	protected abstract void onKey(int keyCode);
	protected abstract void onStateChanged();
	protected abstract void updatePlay();
	protected abstract void updateFinish();
	protected abstract void updateGameOver();
	protected abstract void onPaused();
	public abstract int getScore();

	/**
	 * initScreen runs first because pauseMenu below is built from the text ids it sets; subclass
	 * field initializers have not run yet at this point.
	 */
	public SceneBase() {
		initScreen();
		
		GameCanvas.clearKeyEvents();
		screenHeight = GameCanvas.getScreenHeight();
		screenWidth = GameCanvas.getScreenWidth();
		
		leftKey = new Widget();
		leftKey.setButton(true, 125);
		
		rightKey = new Widget();
		rightKey.setButton(false, -1);
		// The right key is built once and then dropped. pause() recreates it when it is null.
		rightKey = null;

		pauseMenu = GameScreen.createMessagePanel(pauseTextId, pauseTextEndId);
		quitPanel = GameScreen.createQuitPanel();
		bands = new Widget[2];

		SoundManager.releaseAll();
	}

	/**
	 * Victory cannot be paused. Puts pause labels on both soft keys, recreating rightKey if it was
	 * dropped, stops the music and lets the subclass react.
	 */
	public void pause() {
		if (state == STATE_VICTORY) return;
		if (!paused) {
			paused = true;
			if (rightKey == null)rightKey = new Widget();
			rightKey.setButton(false, 58);
			if (leftKey == null)leftKey = new Widget();
			leftKey.setButton(true, 75);
			if (musicSound != -1)SoundManager.stop(musicSound);
			onPaused();
		}
	}

	public void render(Graphics g) {
		paintWorld(g);
		paintMenus(g);
		if (paused)paintPauseMenu(g);
		// The soft keys are hidden on the victory screen.
		if (state != STATE_VICTORY && leftKey != null)leftKey.paint(g);
		if (state != STATE_VICTORY && rightKey != null)rightKey.paint(g);
	}

	/**
	 * Skipped while paused, so the bands never cover the pause panels.
	 */
	protected void paintMenus(Graphics g) {
		if (paused) return;
		updateLayout();
		
		// The play title is removed once play has lasted stateTimeLimit.
		if (bands[0] != null && state == STATE_PLAY && stateTime > stateTimeLimit)bands[0] = null;
		for (int i = 0; i < 2; i++) {
			if (bands[i] != null) {
				int positionY = screenHeight * layoutNum / layoutDen;
				// Band 0 is raised by one font height so that it sits directly above band 1.
				if (i == 0) positionY -= BitmapFont.getFontHeight(0);
				if (showBand) {
					g.setColor(0x000000);
					g.fillRect(0, positionY, screenWidth, BitmapFont.getFontHeight(0));
				}
				bands[i].moveTo(-1, positionY);
				bands[i].centerX(0, screenWidth);
				bands[i].paint(g);
			}
		}
	}

	protected void paintPauseMenu(Graphics g) {
		if (paused) {
			if (showQuitQuestion) quitPanel.paint(g);
			else pauseMenu.paint(g);
		}
	}

	/**
	 * keys is a zero-terminated list and must hold a 0, or the loop runs past its end. Codes
	 * 4194304, 16777216 and 8388608 act as pause/back, and 2097152 resumes from the pause or
	 * confirms quitting.
	 */
	public void handleKeys(int[] keys) {
		for (int i = 0; keys[i] != 0; i++) {
			if (paused) {
				// Each key reaches pauseMenu first; the checks below then decide whether to
				// resume, ask to quit or quit.
				pauseMenu.handleKey(keys[i]);
				if (showQuitQuestion) {
					// These three codes are the pause/back keys. Here they close the quit question,
					// and 2097152 quits the event.
					if (keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) {
						showQuitQuestion = false;
						rightKey.setButton(false, 58);
						leftKey.setButton(true, 75);
					} else if (keys[i] == 2097152) endGame(true);
				} else if (keys[i] == 2097152 || keys[i] == 16777216 || keys[i] == 8388608) {
					paused = false;
					leftKey.setButton(true, 125);
					rightKey.setButton(false, -1);
					rightKey = null;
					// Music resumes only while playing and only if resumeMusic is set.
					if (musicSound != -1 && resumeMusic && state == STATE_PLAY) GameScreen.playSound(musicSound);
				} else if (keys[i] == 4194304) {
					showQuitQuestion = true;
					leftKey.setButton(true, 61);
					rightKey.setButton(false, 60);
				}
				// While paused only the first key is handled
				return;
			} else if ((keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) && state != STATE_VICTORY) 
				pause();
			else if (state == STATE_MENU && keys[i] == 512) {
				setState(STATE_READY);
				if (startSound != -1) GameScreen.playSound(startSound);
			} else if (state == STATE_PLAY) 
				onKey(keys[i]);
			else if (state == STATE_VICTORY) 
				endGame(false);
		}
	}

	protected void setState(int state) {
		this.state = state;
		this.stateTime = 0;
		onStateChanged();
	}

	/**
	 * While paused nothing advances and stateTime is frozen. Returns false once endGame has run.
	 */
	public boolean update() {
		if (paused) return !done;
		
		stateTime += GameCanvas.frameDelta;
		if (bands[0] != null) bands[0].update();
		if (bands[1] != null) bands[1].update();
		// Ready and instruction each last stateTimeLimit before moving on; entering instruction
		// plays readySound and entering play starts the music.
		if (state == STATE_READY) {
			if (stateTime > stateTimeLimit) {
				setState(STATE_INSTRUCTION);
				if (readySound != -1) GameScreen.playSound(readySound);
			}
		} else if (state == STATE_INSTRUCTION) {
			if (stateTime > stateTimeLimit) {
				setState(STATE_PLAY);
				if (musicSound != -1) GameScreen.playSound(musicSound);
			}
		} else if (state == STATE_PLAY) {
			updatePlay();
		} else if (state == STATE_FINISH) {
			updateFinish();
		} else if (state == STATE_VICTORY) {
			updateGameOver();
		}
		return !done;
	}

	/**
	 * Label -1 blanks both soft keys; the caller sees the end through update returning false, and
	 * hasQuit tells which way the scene ended.
	 */
	protected void endGame(boolean quit) {
		done = true;
		this.quit = quit;
		if (leftKey != null)leftKey.setButton(true, -1);
		if (rightKey != null)rightKey.setButton(false, -1);
	}

	public boolean hasQuit() {
		return quit;
	}
}
