/*
 * Runs a rhythm minigame: a row of numbered cells, 45 pixels apart, scrolls past a fixed
 * character, and the player presses the key mapped to each cell's number as it crosses the screen
 * centre. drawCells recomputes the cell nearest the centre on every painted frame, and onKey and
 * updatePlay judge hits and misses against that result, so painting feeds the game logic. Hits
 * score by timing accuracy and build a combo that commitScore turns into a bonus, which drawHud
 * shows and later adds to the score. updatePlay scrolls at a fixed speed up to the end, then
 * updateFinish eases the scroll to a stop before victory.
 */
package fensaro;

import fensaro.mengine.SpriteSheet;
import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;

import javax.microedition.lcdui.Graphics;

public class NumberScene extends SceneBase {
    /**
     * Sine of 0 to 90 degrees in 3-degree steps, scaled so 10000 stands for 1; index 10 (30
     * degrees) holds 5000. Every lookup must keep its index within 0..30.
     */
    private static final int[] sineTable = {
	0, 523, 1045, 1564, 2079, 2588, 3090, 3584, 4067, 4540, 5000, 5446, 5878, 6293, 6691, 7071, 7431, 7771,
	8090, 8387, 8660, 8910, 9135, 9336, 9511, 9659, 9781, 9877, 9945, 9986, 10000
    };

    // distance in pixels between the current screen focus and the world origin
    private int scrollX				= 0;

    // scroll position of the last frame
    private int prevScrollX			= 0;

    // cell values and states
    // cells are 45 pixels apart
    private int[] cellValues = new int[80];
    /**
     * A state of 0 means not yet judged, 1 means missed or hit with the wrong key, and 2 to 4
     * means hit, with state minus 2 selecting the bonus sprite frame.
     */
    private int[] cellStates = new int[80];

    // current speed in pixels per second
    private int scrollSpeed			= 55;
    private int scrollRemainder		= 0;

    // nearest cell reference
    private int nearestCell;
    private int nearestDist;
    /**
     * Copies of the nearest cell and its distance from the previous paint, saved by drawCells
     * before it searches again; onKey judges presses against these copies, not the fresh values.
     */
    private int prevNearestCell;
    private int prevNearestDist;

    // start time of the final slowdown in msecs
    private long startTime;

    // vertical position of the cell row
    private int gaugeY;

    private int cycle				= 0;

    // scores
    private int score;
    private int streak;

    private int pendingScore;
    private int hitStreak;

    /**
     * Bonus waiting to be shown, and the cell nearest the centre when it was committed; drawHud
     * shows it until the nearest cell is two past bonusCell.
     */
    private int bonusValue;
    private int bonusCell;

    // sprites
    private SpriteSheet characterSprite;
    private SpriteSheet armSprite;
    private SpriteSheet headSprite;
    private SpriteSheet backdropSprite;
    private SpriteSheet grassSprite;
    private SpriteSheet indicatorSprite;
    private SpriteSheet cellSprite;
    private SpriteSheet cellIconSprite;
    private SpriteSheet bonusSprite;

    //	-------------------------------------------------------------

    /**
     * Initialize the scene. Every scene is expected to implement this.
     */
    protected void initScreen() {
	this.pauseTextId = 145;
	this.pauseTextEndId = 146;
	this.musicSound = GameScreen.danceSoundId;
	SoundManager.rewind(GameScreen.danceSoundId);
	this.resumeMusic = true;
    }

    public NumberScene() {
	this.characterSprite	= GameScreen.createPiece(39);
	this.armSprite			= GameScreen.createPiece(45);
	this.headSprite			= GameScreen.createPiece(44);
	this.grassSprite		= GameScreen.createPiece(41);
	this.backdropSprite		= GameScreen.createPiece(40);
	this.indicatorSprite	= GameScreen.createPiece(42);
	this.cellSprite			= GameScreen.createPiece(43);
	this.bonusSprite		= GameScreen.createPiece(46);
	this.cellIconSprite		= GameScreen.createPiece(47);

	this.gaugeY = screenHeight * 78/ 208;

	// initialize cycle
	this.cycle = 0;

	// initialize cells
	for (int i = 0; i < this.cellValues.length; i++) {
	    // The remainder of nextInt() by 9 lies in -8..8, so its absolute value is 0..8 and each
	    // ordinary cell gets 1 to 9, which also indexes keyMasks in onKey.
	    this.cellValues[i]	= Math.abs(BitmapFont.random.nextInt() % 9) + 1;
	    this.cellStates[i]	= 0;
	}
	this.cellValues[this.cellValues.length - 1]		= 10;

	setState(STATE_MENU);
    }

    //	----------------------------------------------------------------------------

    protected void onPaused() {
    }

    //	----------------------------------------------------------------------------

    public void paintWorld(Graphics g) {
	drawSky(g);

	// While paused, drawCells is not called, so the nearest-cell values read by onKey and
	// updatePlay stay frozen.
	if (!this.paused) {
	    drawCharacter(g);
	    drawCells(g);
	    drawIndicator(g);
	}
	drawHud(g);
    }

    private void drawSky(Graphics g) {
	// draw background
	// render grass blades
	int y = screenHeight	- this.grassSprite.height;
	this.grassSprite.setPosition(0, y);
	this.grassSprite.paint(g);

	// paint from top to bottom
	g.setColor(0x08, 0x3F, 0x08);
	g.fillRect(0, 0, screenWidth, y);
	g.setColor(0x39, 0x67, 0x39);
	g.fillRect(0, y * 12 / 14 - 1, screenWidth, y / 14	+ 1);
	g.setColor(0x36, 0x11, 0x01);
	g.fillRect(0, y * 13 / 14, screenWidth, y / 14);

	// forest
	this.backdropSprite.setPosition(0, 0);
	this.backdropSprite.paint(g);
    }

    private void drawCharacter(Graphics g) {
	int animationPower = this.streak * 4	/ 20;

	// draw character
	int frame = 0;
	int armA = -1;
	int armB = -1;
	int head = 0;
	if (this.state == STATE_PLAY && this.nearestCell >= 0) {
	    // frame chosen by the last hit
	    frame = this.cycle;
	} else if (this.state == STATE_FINISH
		|| this.state == STATE_VICTORY) {
	    if (this.cycle == 0) {
		frame = 0;
	    } else {
		// After play the character alternates frames by cycle and cell parity, using frames 1-2
		// while cycle is below 3 and 3-4 from then on; cycle 3 at cell 10 gives (1 + 10) % 2 + 3 =
		// 4.
		frame = (this.cycle % 2 + this.nearestCell)			% 2 + (this.cycle < 3 ? 1 : 3);
	    }
	}

	if (animationPower > 0)
	    if (frame % 2 == 0) {
		armA = (animationPower > 2 ? 0 : 2);
		armB = 3;
	    } else {
		armA = 2;
		armB = (animationPower > 2 ? 1 : 3);
	    }
	// else don't use arms

	// head depending on the current cell number
	if (animationPower > 3)
	    head = this.nearestCell				% 5;

	this.characterSprite.setFrame(frame);
	this.characterSprite.setPosition((screenWidth - this.characterSprite.width) / 2,
		screenHeight * 11		/ 26);
	this.characterSprite.paint(g);

	// arms are placed by per-frame offsets from the character
	if (armA != -1) {
	    // The start of the offset table is read from shared memory at 1110 with index 1 (2 for the
	    // other arm, 0 for the head); each character frame then has one signed byte pair giving x
	    // and y from the character's top-left corner.
	    short seek = BitmapFont.readShortIndexed(GameCanvas.memory, 1110, 1);
	    byte byte1 = GameCanvas.memory[seek + frame * 2];
	    byte byte2 = GameCanvas.memory[seek + frame * 2 + 1];

	    this.armSprite.setFrame(armA);
	    this.armSprite.setPosition(byte1 + this.characterSprite.x, byte2 + this.characterSprite.y);
	    this.armSprite.paint(g);
	}
	if (armB != -1) {
	    short seek = BitmapFont.readShortIndexed(GameCanvas.memory, 1110, 2);
	    byte byte1 = GameCanvas.memory[seek + frame * 2];
	    byte byte2 = GameCanvas.memory[seek + frame * 2 + 1];

	    this.armSprite.setFrame(armB);
	    this.armSprite.setPosition(byte1 + this.characterSprite.x, byte2 + this.characterSprite.y);
	    this.armSprite.paint(g);
	}

	// head is placed by per-frame offsets from the character
	short seek = BitmapFont.readShortIndexed(GameCanvas.memory, 1110, 0);
	byte byte1 = GameCanvas.memory[seek + frame * 2];
	byte byte2 = GameCanvas.memory[seek + frame * 2 + 1];

	this.headSprite.setFrame(head);
	this.headSprite.setPosition(byte1 + this.characterSprite.x, byte2 + this.characterSprite.y);
	this.headSprite.paint(g);
    }

    private void drawCells(Graphics g) {
	// calculate the range of visible cells
	int firstCellOffset = this.scrollX	- screenWidth / 2 - 45;
	// With scrollX 500 and a 176-pixel screen, firstCellOffset is 367, cells 8 to 13 are visited
	// and xOffset starts at -(367 % 45) = -7, so cell 8 is centred at x = -7 and each next cell 45
	// pixels to the right. lastCellNumber is clamped to the final cell.
	int firstCellNumber = firstCellOffset						/ 45;
	int lastCellNumber = (firstCellOffset	+ screenWidth)		/ 45 + 1;
	if (lastCellNumber >= this.cellValues.length)
	    lastCellNumber = this.cellValues.length - 1;

	this.prevNearestCell = this.nearestCell;
	this.prevNearestDist = this.nearestDist;

	// search for the cell nearest to the middle of the screen
	this.nearestDist = 200;
	this.nearestCell = firstCellNumber;

	int xOffset = - (firstCellOffset % 45);

	for (int i = firstCellNumber; i <= lastCellNumber; i++) {
	    // Distance of this cell's centre from the screen centre, with this update's scroll step
	    // added in; the strict comparison keeps the leftmost cell on ties.
	    int dist = Math.abs(screenWidth	/ 2 - this.scrollX + this.prevScrollX - xOffset);
	    if (this.nearestDist > dist) {
		this.nearestDist = dist;
		this.nearestCell = i;
	    }

	    if (i >= 0) {
		if (this.cellStates[i] >= 2) {
		    this.bonusSprite.setFrame(this.cellStates[i]		- 2);

		    int x = xOffset	- this.bonusSprite.width	/ 2;
		    this.bonusSprite.setPosition(x, this.gaugeY	- this.bonusSprite.height / 2);
		    this.bonusSprite.paint(g);
		} else if (this.cellStates[i] == 1) {
		    int x = xOffset	- this.cellSprite.width	/ 2;
		    this.cellIconSprite.setPosition(x, this.gaugeY	- this.cellSprite.height / 2);
		    this.cellIconSprite.setFrame(this.cellValues[i]);
		    this.cellIconSprite.paint(g);
		} else if (this.cellValues[i] < 10) {
		    // note: skip after the final cell
		    int x = xOffset	- this.cellSprite.width	/ 2;
		    this.cellSprite.setPosition(x, this.gaugeY	- this.cellSprite.height / 2);
		    this.cellSprite.setFrame(this.cellValues[i]);
		    this.cellSprite.paint(g);
		}
	    }

	    // advance
	    xOffset += 45;
	}
    }

    private void drawIndicator(Graphics g) {
	if (this.state == STATE_VICTORY
		|| this.state == STATE_FINISH) {
	    // skip
	    return;
	}

	int y = this.gaugeY - this.cellSprite.height / 2 - this.indicatorSprite.height / 2;
	// Maps the scroll within each 45-pixel step to an angle from -90 to 86 and a sine index 0..30.
	// For scrollX 21, 45 % 45 gives arg -90, index 30 and a 20-pixel lift; for scrollX 43, arg -2
	// gives index 1 and a 1-pixel lift, so the indicator bounces once per cell.
	int arg = (scrollX	+ 22 + 2) % 45	* 180		/ 45 - 90;
	int index = (Math.abs(arg) + 1) / 3;

	// bounce height from the sine table
	y -= (NumberScene.sineTable[index] * 20 / 10000);

	this.indicatorSprite.setPosition((screenWidth - this.indicatorSprite.width) / 2,
		y	- this.indicatorSprite.height / 2);
	this.indicatorSprite.paint(g);
    }

    private void drawHud(Graphics g) {
	if (this.state == STATE_PLAY
		|| this.state == STATE_FINISH
		|| this.state == STATE_VICTORY) {
	    // format 0000
	    int scoreIndex = GameScreen.getEntryOffset(37);
	    int bonusIndex = GameScreen.getEntryOffset(38);

	    int thousands = this.score				/ 1000;
	    int hundreds = this.score             % 1000 / 100;
	    int tens = this.score                 % 100 / 10;
	    int units = this.score                % 10;
	    GameCanvas.memory[scoreIndex + 0]	= (byte) ('0' + thousands);
	    GameCanvas.memory[scoreIndex + 1]	= (byte) ('0' + hundreds);
	    GameCanvas.memory[scoreIndex + 2]	= (byte) ('0' + tens);
	    GameCanvas.memory[scoreIndex + 3]	= (byte) ('0' + units);

	    BitmapFont.selectFont(0);
	    int scoreWidth = BitmapFont.getStringWidth(GameCanvas.memory, scoreIndex);
	    int fsize = BitmapFont.getFontHeight(0);

	    BitmapFont.drawString(g, GameCanvas.memory, scoreIndex,
		    screenWidth - scoreWidth		- 5, 1, 0, Graphics.TOP | Graphics.LEFT);

	    // draw bonus
	    if (this.bonusCell != 0
		    && this.bonusValue != 0) {
		// The bonus is drawn below the score while the nearest cell is at most one past bonusCell.
		// Once the scroll moves further, or in victory, the next paint adds it to score and clears
		// it, so that part of the score is only credited while the HUD is painted.
		if (this.nearestCell <= this.bonusCell + 1
			&& this.state != STATE_VICTORY) {
		    // draw bonus
		    BitmapFont.selectFont(2);

		    GameCanvas.memory[bonusIndex + 0]		= '+';
		    if (this.bonusValue >= 1000)
			GameCanvas.memory[bonusIndex + 1]			= (byte) ('0' + this.bonusValue                   % 10000 / 1000);
		    else
			GameCanvas.memory[bonusIndex + 1]			= ' ';
		    if (this.bonusValue >= 100)
			GameCanvas.memory[bonusIndex + 2]			= (byte) ('0' + this.bonusValue                   % 1000 / 100);
		    else
			GameCanvas.memory[bonusIndex + 2]			= ' ';
		    GameCanvas.memory[bonusIndex + 3]		= (byte) ('0' + this.bonusValue                   % 100 / 10);
		    GameCanvas.memory[bonusIndex + 4]		= (byte) ('0' + this.bonusValue                   % 10);
		    GameCanvas.memory[bonusIndex + 5]		= 0;

		    int bonusWidth = BitmapFont.getStringWidth(GameCanvas.memory, bonusIndex);
		    BitmapFont.drawString(g, GameCanvas.memory, bonusIndex,
			    screenWidth - bonusWidth		- 5, 1	+ fsize, 0, Graphics.TOP | Graphics.LEFT);
		} else {
		    // add the bonus to the score
		    this.score += this.bonusValue;
		    this.bonusValue = 0;
		}
	    }
	}
    }

    //	----------------------------------------------------------------------------

    protected void onStateChanged() {
	// deal with soft buttons
	// calculate menu
	int menuId = -1;
	this.bands[0] = null;
	this.bands[1] = null;
	if (this.state == STATE_MENU)
	    menuId = 128;
	else if (this.state == STATE_READY)
	    menuId = 129;
	else if (this.state == STATE_INSTRUCTION)
	    menuId = 130;
	// only while the state timer allows it
	else if (this.state == STATE_PLAY
		&& this.stateTime < this.stateTimeLimit)
	    menuId = 131;
	else if (this.state == STATE_FINISH)
	    menuId = 132;
	else if (this.state == STATE_VICTORY)
	    menuId = 127;

	if (menuId != -1) {
	    this.bands[0] = new Widget();
	    this.bands[0].setTextFull(menuId, 0, -1, -1, screenWidth, false);
	}
    }

    protected void updateLayout() {
    }

    protected void onKey(int keyCode) {
	// A press is judged only against the previous paint's nearest cell, and only when that index
	// is in range, the cell is not the final one and it is still unjudged.
	if (this.prevNearestCell >= 0
		&& this.prevNearestCell < this.cellValues.length
		&& this.cellValues[this.prevNearestCell]			!= 10
		&& this.cellStates[this.prevNearestCell]	== 0)
	    if (keyCode == this.keyMasks[this.cellValues[this.prevNearestCell]]
		    && this.cellStates[this.prevNearestCell]
			    == 0) {
		// sample timing of the key and calculate accuracy
		int accuracy = this.prevNearestDist						* 30 * 2	/ 45;

		// Closer presses score more: accuracy = prevNearestDist * 60 / 45, so distance 0 gives
		// index 30, sine 10000 and 10 points, while distance 15 gives accuracy 20, sine 5000 and 5
		// points.
		int pitch = NumberScene.sineTable[30 - accuracy];
		this.score += (pitch			* 10 / 10000);

		// accumulate the combo bonus
		this.pendingScore += this.hitStreak;
		// Each hit adds hitStreak before incrementing it, so four hits in a row build 0 + 1 + 2 +
		// 3 = 6 bonus points.
		this.hitStreak++;

		this.streak++;
		// Since pitch is at most 10000, pitch * 3 / 10001 is 0, 1 or 2; pitch 10000 gives state 4
		// and pitch 5000 gives state 3.
		this.cellStates[this.prevNearestCell]			= 2
			+ (pitch			* 3		/ 10001);
		// choose animation based on streak
		int animationPower = this.streak	* 4		/ 20;
		// choose animation
		this.cycle = this.prevNearestCell				% 2	+ (animationPower > 1 ? 3 : 1);
	    } else if (keyCode != 4194304
		    && keyCode != 16777216
		    && keyCode != 8388608) {
		// hit the wrong number
		this.cycle = 0;
		this.cellStates[this.prevNearestCell]			= 1;
		commitScore();
		this.streak /= 2;
	    }
    }

    private void commitScore() {
	// A zero combo leaves any earlier bonus alone; otherwise it becomes the bonus anchored at the
	// current nearest cell. hitStreak always restarts at 0, so the next combo starts with a
	// 0-point hit.
	if (this.pendingScore != 0) {
	    this.bonusValue = this.pendingScore;
	    this.bonusCell = this.nearestCell;
	    this.pendingScore = 0;
	}
	this.hitStreak = 0;
    }

    protected void updatePlay() {
	// move scroll
	this.prevScrollX = this.scrollX;
	// Fixed-point scroll: speed in pixels per second times frame time in milliseconds, plus the
	// carried remainder. At speed 55 and 50 ms frames, 2750 gives 2 pixels with 750 left, and the
	// next frame 3500 gives 3 pixels with 500 left.
	this.scrollX += (this.scrollSpeed					* GameCanvas.frameDelta + this.scrollRemainder) / 1000;
	this.scrollRemainder = (this.scrollSpeed					* GameCanvas.frameDelta + this.scrollRemainder) % 1000;

	// test finish
	if (this.scrollX > 3578) {
	    this.scrollX = 3578;
	    setState(STATE_FINISH);
	    commitScore();
	}

	// test missed
	if (this.nearestCell - 1 >= 0
		&& this.cellStates[this.nearestCell - 1] == 0) {
	    // A cell one place behind the nearest cell that is still unjudged counts as missed and
	    // ends the combo.
	    this.cellStates[this.nearestCell - 1] = 1;
	    commitScore();
	}
    }

    protected void updateFinish() {
	// slow down to a halt over four seconds
	long time = System.currentTimeMillis();
	if (this.startTime == 0)
	    this.startTime = time;
	int lapse = (int) (time	- this.startTime);

	// distance / 4000 is a speed falling linearly from scrollSpeed to 0 over four seconds; at
	// lapse 2000 with speed 55 it is 110000 / 4000 = 27 pixels per second, advanced with the same
	// remainder scheme as updatePlay.
	int distance = this.scrollSpeed					* (4000 - lapse);

	if (lapse >= 4000)
	    setState(STATE_VICTORY);
	else {
	    // quadratic ease-out
	    this.scrollX += (distance / 4000					* GameCanvas.frameDelta + this.scrollRemainder) / 1000;
	    this.scrollRemainder = (distance / 4000					* GameCanvas.frameDelta + this.scrollRemainder) % 1000;
	}
    }

    protected void updateGameOver() {
    }

    public int getScore() {
	return this.score;
    }
}
