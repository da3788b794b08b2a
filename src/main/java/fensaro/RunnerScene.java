/*
 * Runs a timed race: the player runs along a track of 57-pixel tiles and must jump the gate on
 * every fifth tile, while parallax obstacles, a scrolling sky and flying hazard sprites move
 * around. updatePlay advances distance in fixed point from a speed that a key raises and that
 * decays to a floor of 50, judges each gate against the jump started by onKey, and ends the race
 * past distance 5700. The paint methods read that distance to place tiles, obstacles and the
 * player, and drawPlayer also launches hazards during a jump. The score is the elapsed race time.
 */
package fensaro;

import fensaro.mengine.SpriteSheet;
import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;

import javax.microedition.lcdui.Graphics;

public class RunnerScene extends SceneBase {
    // range of the parallax divisor of the background obstacles: the lower ones move faster
    private int minGap						= 2;
    /**
     * An obstacle moves at speed / divisor, so divisor 2 moves at half the player's speed and 20
     * at a twentieth.
     */
    private int maxGap						= 20;

    // sprites
    private SpriteSheet groundSprite					= null;
    private SpriteSheet gateSprite					= null;
    private SpriteSheet playerSprite					= null;
    private SpriteSheet[] obstacleSprites			= null;
    /**
     * Each obstacle row holds screen x, top y, parallax divisor and a thousandths remainder;
     * obstacles 0-2, 3-5 and 6-8 share sprites 0, 1 and 2 through index i / 3.
     */
    private int[][] obstacleData						= null;
    private int[] obstacleOrder							= null;
    private int[][] hazardData							= null;
    private SpriteSheet skySprite					= null;
    private SpriteSheet hazardSprite					= null;
    private SpriteSheet timerSprite					= null;
    private SpriteSheet finishSprite					= null;

    // current distance in pixels
    private int distance							= 0;

    // distance of the last frame
    private int prevDistance						= 0;

    // current speed in pixels per second
    private int speed								= 60;

    // current speed remainder and distance remainder
    private int speedRemainder						= 0;
    private int distRemainder						= 0;

    // elapsed time in ms
    private int elapsed								= 0;

    // tiles
    private int[] tileTypes							= new int[100];
    /**
     * Tile types: 1 plain, 2 the tile before a gate, 10 a gate, 11 the finish. A gate's state is 0
     * until judged, then 1 when cleared or 2 when missed.
     */
    private int[] tileStates						= new int[100];

    private boolean hitFlag;

    /**
     * Distance at which the current jump began, or 0 when no jump is running.
     */
    private int jumpStart;
    private int groundY;
    private int trackY;

    private boolean musicPending					= true;

    /**
     * Initialize the scene. Every scene is expected to implement this.
     */
    protected void initScreen() {
	this.pauseTextId = 142;
	this.pauseTextEndId = 143;
    }

    public RunnerScene() {
	// load sprites
	this.groundSprite	= GameScreen.createPiece(21);
	this.gateSprite		= GameScreen.createPiece(20);
	this.playerSprite	= GameScreen.createPiece(23);

	this.skySprite		= GameScreen.createPiece(27);
	this.timerSprite	= GameScreen.createPiece(16);
	this.hazardSprite	= GameScreen.createPiece(28);
	this.finishSprite	= GameScreen.createPiece(22);

	this.obstacleSprites	= new SpriteSheet[3];
	this.obstacleSprites[0]	= GameScreen.createPiece(24);
	this.obstacleSprites[1]	= GameScreen.createPiece(25);
	this.obstacleSprites[2]	= GameScreen.createPiece(26);

	// initialize tiles
	int j = 0;
	for (int i = 0; i < this.tileTypes.length; i++) {
	    if (j < 4) {
		this.tileTypes[i] = 1;
		j++;
	    } else {
		// transition
		this.tileTypes[i] = 10;
		j = 0;
		// Every fifth tile becomes a gate and the tile before it type 2, giving the pattern 1, 1,
		// 1, 2, 10 from tile 0; the last two tiles are then overwritten as a plain tile and the
		// finish.
		this.tileTypes[i - 1] = 2;
	    }
	    this.tileStates[i]	= 0;
	}
	this.groundY		= screenHeight			/ 4;
	this.trackY			= screenHeight * 3		/ 5 + this.groundSprite.height / 2;
	this.tileTypes[this.tileTypes.length - 2]	= 1;
	this.tileTypes[this.tileTypes.length - 1]	= 11;

	// paste initial obstacles
	this.obstacleData		= new int[9][4];
	// drawing order, sorted by the bottom edge of each obstacle
	this.obstacleOrder		= new int[9];
	for (int i = 0; i < 9; i++) {
	    this.obstacleOrder[i]	= i;
	    // Before the first placement each y equals its index, so the identity order is already
	    // sorted and placeObstacle can remove and reinsert into it.
	    this.obstacleData[i][1]	= i;
	}
	for (int i = 0; i < 9; i++)
	    placeObstacle(i, true);

	// initialize hits
	// [r][0] is the frame, [r][1] is the current x coordinate, [r][2] is the initial speed,
	// [r][3] is the initial timestamp, [r][4] is the initial x coordinate.
	this.hazardData			= new int[4][5];
	resetHazards();

	setState(STATE_MENU);
    }

    //	----------------------------------------------------------------------------

    private void resetHazards() {
	for (int i = 0; i < 4; i++) {
	    this.hazardData[i][0] = Math.abs(BitmapFont.random.nextInt() % 4);
	    this.hazardData[i][1] = -1000;
	    this.hazardData[i][2] = 0;
	    this.hazardData[i][3] = 0;
	    this.hazardData[i][4] = -1000;
	}
    }

    protected void onPaused() {
	// clear current explosions
	resetHazards();
    }

    //	----------------------------------------------------------------------------

    private void placeObstacle(int i, boolean spawnInView) {
	// configure position
	if (spawnInView)
	    this.obstacleData[i][0] = Math.abs(BitmapFont.random.nextInt()
			% (screenWidth + this.obstacleSprites[i / 3].width))
		    - this.obstacleSprites[i / 3].width;
	else
	    this.obstacleData[i][0] = Math.abs(BitmapFont.random.nextInt() % (screenWidth / 4))
		    + screenWidth;

	// distance range
	int distAvail = (this.trackY
		- this.groundY)		* 2 / 3;
	// Initial obstacles start anywhere from one width left of the screen up to its right edge,
	// replacements within a quarter screen past the right edge. r is at most 32767, so r * r fits
	// in an int, and squaring skews depth.
	int r = Math.abs(BitmapFont.random.nextInt()						& 0x7fff);
	int depth = r * r % distAvail;
	this.obstacleData[i][1] = (depth + this.groundY
		- this.obstacleSprites[i / 3].height)	+ 5;
	// rate of approximation of maxGap to minGap divided by 10000
	int divisorRate = (this.maxGap - this.minGap)	* 10000 / distAvail;
	// Depth sets the divisor: near the horizon it is about maxGap, near the track about minGap, so
	// nearer obstacles scroll faster. With distAvail 80, divisorRate is 2250 and depth 40 gives
	// 2250 * 40 / 10000 + 2 = 11.
	this.obstacleData[i][2] = divisorRate * (distAvail - depth) / 10000 + this.minGap;
	this.obstacleData[i][3]	= 0;

	// re-place in the drawing order
	// remove current occurrence
	int place = -1;
	for (int j = 0; j < 9; j++)
	    if (this.obstacleOrder[j] == i) {
		place = j;
		break;
	    }
	for (int j = place; j < 8; j++)
	    this.obstacleOrder[j] = this.obstacleOrder[j + 1];

	// re-insert
	int insertAt = -1;
	int y1 = this.obstacleData[i][1]	+ this.obstacleSprites[i / 3].height;
	// The new bottom edge goes between the first pair of remaining entries whose bottoms enclose
	// it, or before the first or after the eighth when it lies outside them, so drawObstacles
	// paints farther obstacles, with higher bottoms, first.
	for (int j = 0; j < 7; j++) {
	    if (this.obstacleData[this.obstacleOrder[j]][1]
		    + this.obstacleSprites[this.obstacleOrder[j] / 3].height
		    <= y1
		    && this.obstacleData[this.obstacleOrder[j + 1]][1]
			    + this.obstacleSprites[this.obstacleOrder[j + 1] / 3].height
			    >= y1) {
		insertAt = j + 1;
		break;
	    }
	}
	if (insertAt == -1) {
	    if (this.obstacleData[this.obstacleOrder[0]][1]
		    + this.obstacleSprites[this.obstacleOrder[0] / 3].height
		    >= y1)
		insertAt = 0;
	    else if (this.obstacleData[this.obstacleOrder[7]][1]
		    + this.obstacleSprites[this.obstacleOrder[7] / 3].height
		    <= y1)
		insertAt = 8;
	}

	// Shifts entries after insertAt one place down to open the slot, keeping nine distinct entries.
	for (int j = 8; j > insertAt; j--)
	    this.obstacleOrder[j] = this.obstacleOrder[j - 1];
	this.obstacleOrder[insertAt] = i;
    }

    //	----------------------------------------------------------------------------

    public void paintWorld(Graphics g) {
	drawBackground(g);
	drawObstacles(g);
	drawTrack(g);

	if (!this.paused)
	    drawPlayer(g);

	drawTimer(g);
    }

    private void drawBackground(Graphics g) {
	// draw sky
	g.setColor(69, 177, 233);
	g.fillRect(0, 0, screenWidth, this.groundY);
	g.setColor(33, 153, 53);
	g.fillRect(0, this.groundY, screenWidth, screenHeight - this.groundY);

	// horizontal offset to begin painting
	int offset = -(this.distance / 100 % this.skySprite.width);
	// The sky strip scrolls at a hundredth of the running distance, tiled across the width from a
	// non-positive offset.
	while (offset < screenWidth) {
	    this.skySprite.setPosition(offset, this.groundY - this.skySprite.height);
	    this.skySprite.paint(g);

	    offset += this.skySprite.width;
	}
    }

    private void drawObstacles(Graphics g) {
	for (int i = 0; i < 9; i++) {
	    int j = this.obstacleOrder[i];
	    this.obstacleSprites[j / 3].setPosition(this.obstacleData[j][0], this.obstacleData[j][1]);
	    this.obstacleSprites[j / 3].paint(g);
	}
    }

    private void drawTrack(Graphics g) {
	// horizontal offset to begin painting
	int offset = -(this.distance + 18 % this.groundSprite.width);
	while (offset < screenWidth) {
	    this.groundSprite.setPosition(offset, this.trackY);
	    this.groundSprite.paint(g);

	    offset += this.groundSprite.width;
	}
	// Tile i starts at distance i * 57; with distance 500 and a 176-pixel screen, firstTileOffset
	// is 397, tiles 6 to 10 are visited and drawing starts at -(397 % 57) = -55.
	int firstTileOffset = this.distance					- screenWidth / 2 - 15;
	int firstTileDistance = firstTileOffset									/ 57;
	int lastTileDistance = (firstTileOffset	+ screenWidth)		/ 57;
	if (lastTileDistance >= this.tileTypes.length)
	    lastTileDistance = this.tileTypes.length - 1;
	offset = -(firstTileOffset	% 57);

	for (int i = firstTileDistance; offset < screenWidth && i <= lastTileDistance; i++, offset += 57) {
	    if (i >= 0) {
		if (this.tileTypes[i] == 10) {
		    if (this.tileStates[i] != 2) {
			this.gateSprite.setFrame(0);
			this.hitFlag = true;
		    } else {
			this.gateSprite.setFrame(1);
			this.hitFlag = false;
		    }
		    this.gateSprite.setPosition(offset	- this.gateSprite.width / 2,
			    (this.groundSprite.y
				    + this.groundSprite.height
				    - this.gateSprite.height));
		    this.gateSprite.paint(g);
		} else if (this.tileTypes[i] == 11) {
		    // end of track
		    this.finishSprite.setPosition(offset	- this.finishSprite.width / 2	+ 15,
			    (this.groundSprite.y
				    + (this.groundSprite.height
					    - this.finishSprite.height)
				    / 2));
		    this.finishSprite.paint(g);
		}
	    }
	}

	// paint falling explosions
	for (int i = 0; i < 4; i++)
	    if (this.hazardData[i][1] > -1000)
		if (this.hazardData[i][1] - firstTileOffset < -this.hazardSprite.width)
		    this.hazardData[i][1] = -1000;
		else {
		    // Hazard x is in track units, so subtracting firstTileOffset gives screen x; a hazard
		    // more than its width left of the screen is switched off above.
		    this.hazardSprite.setFrame(this.hazardData[i][0]);
		    this.hazardSprite.setPosition(this.hazardData[i][1] - firstTileOffset,
			    this.playerSprite.y + this.playerSprite.height / 2);
		    this.hazardSprite.paint(g);
		}
    }

    private void drawPlayer(Graphics g) {
	// choose the frame
	int metaFrame = -1;
	// A jump runs frames 3 toward 5 over 75 pixels of travel: 25 pixels in gives 25 * 3 / 75 + 3 =
	// 4, and at 75 it ends and jumpStart returns to 0.
	if (this.jumpStart != 0) {
	    // frame is calculated according to the number of pixels having lapsed
	    metaFrame = (this.distance				- this.jumpStart)
		    * 3		/ 75 + 3;
	    if (this.distance - this.jumpStart >= 75) {
		// ready again after passing 75 pixels
		metaFrame = 5;
		this.jumpStart = 0;
	    } else {
		// lapsed pixels
		int j = (this.distance	- this.jumpStart)
			* 4		/ 75;
		// Each quarter of the jump, slot j from 0 to 3, launches at most one hazard, only if that
		// slot is inactive, from the player's track position at half the player's speed, stamped
		// with the current time.
		if (this.hazardData[j][1] <= -1000) {
		    int firstTileOffset = this.distance					- screenWidth / 2 - 15;
		    // assign a random frame
		    this.hazardData[j][0] = Math.abs(BitmapFont.random.nextInt() % 4);
		    // start at the player's position
		    this.hazardData[j][1] = firstTileOffset							- this.hazardSprite.width / 2	+ screenWidth / 2;
		    this.hazardData[j][2] = this.speed									/ 2;
		    this.hazardData[j][3] = (int) System.currentTimeMillis();
		    this.hazardData[j][4] = this.hazardData[j][1];
		}
	    }
	} else if (this.state == STATE_READY
		|| this.state == STATE_MENU)
	    metaFrame = 0;
	else if (this.state == STATE_INSTRUCTION)
	    metaFrame = 1;
	else if (this.state == STATE_VICTORY
		|| this.state == STATE_FINISH)
	    metaFrame = 0;
	else {
	    // normal running
	    metaFrame = this.distance					% 60 / 20;
	    if (metaFrame >= 3)
		metaFrame = 2;
	}

	// bob the player up and down with the distance
	int yOffset = (this.groundSprite.y	+ this.groundSprite.height / 2 - this.playerSprite.height)
		+ (Math.abs((this.distance                      / 20) % 3 - 1) - 1);

	// The added |(distance / 20) % 3 - 1| - 1 is 0, -1, 0 in turn, lifting the player one pixel on
	// every third 20-pixel step.
	this.playerSprite.setFrame(metaFrame);
	this.playerSprite.setPosition((screenWidth - this.playerSprite.width) / 2, yOffset);
	this.playerSprite.paint(g);
    }

    private void drawTimer(Graphics g) {
	if (this.state != STATE_PLAY
		&& this.state != STATE_FINISH
		&& this.state != STATE_VICTORY) {
	    // skip
	    return;
	}

	// format minutes, seconds and tenths
	// use static memory for rendering

	int offset = GameScreen.getEntryOffset(27);

	// Writes minutes (mod 10), two second digits and tenths into the shared buffer at entry 27 at
	// positions 0, 2, 3 and 5; 83456 ms gives 1, 23 and 4.
	int minutes = this.elapsed					/ 60000 % 10;
	int seconds = this.elapsed                      % 60000 / 1000;
	int tenths = this.elapsed                      % 1000 / 100;
	GameCanvas.memory[offset + 0]	= (byte) ('0' + minutes);
	GameCanvas.memory[offset + 2]	= (byte) ('0' + seconds / 10);
	GameCanvas.memory[offset + 3]	= (byte) ('0' + seconds                  % 10);
	GameCanvas.memory[offset + 5]	= (byte) ('0' + tenths);

	BitmapFont.selectFont(0);
	int width = BitmapFont.getStringWidth(GameCanvas.memory, offset);
	int height = BitmapFont.getFontHeight(0);
	int y1 = Math.max(height, this.timerSprite.height)					/ 2;
	this.timerSprite.setPosition(screenWidth		- this.timerSprite.width - 1, y1				- this.timerSprite.height / 2);
	this.timerSprite.paint(g);
	BitmapFont.drawString(g, GameCanvas.memory, offset, this.timerSprite.x	- width - 5, y1	- height  / 2, 0, Graphics.TOP | Graphics.LEFT);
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
	// start a jump
	if (keyCode == this.keyMasks[2] && this.jumpStart == 0)
	    this.jumpStart = this.distance;
	if (keyCode == this.keyMasks[1])
	    this.speed += 6;
    }

    protected void updatePlay() {
	this.prevDistance = this.distance;

	// advance coordinates
	this.distance += (this.speed						* GameCanvas.frameDelta + this.distRemainder) / 1000;
	// Same fixed point as speed in pixels per second times frame milliseconds, with thousandths
	// carried in distRemainder; speed 60 at 50 ms gives exactly 3 pixels.
	this.distRemainder = (this.speed						* GameCanvas.frameDelta + this.distRemainder) % 1000;

	// move obstacles and generate missing ones
	for (int i = 0; i < 9; i++) {
	    // Speed is divided by the divisor before scaling, so speed 60 with divisor 11 moves 5
	    // pixels per second; an obstacle fully off the left edge is respawned past the right edge.
	    this.obstacleData[i][0] -= (this.speed							/ this.obstacleData[i][2] * GameCanvas.frameDelta + this.obstacleData[i][3]) / 1000;
	    this.obstacleData[i][3] = (this.speed							/ this.obstacleData[i][2] * GameCanvas.frameDelta + this.obstacleData[i][3]) % 1000;

	    if (this.obstacleData[i][0] < -this.obstacleSprites[i / 3].width)
		placeObstacle(i, false);
	}

	// move flying explosions
	for (int i = 0; i < 4; i++)
	    if (this.hazardData[i][1] != -1000) {
		// x follows x0 + v * t / 2000 - t * t / 1000000 with t in milliseconds, about v / 2 pixels
		// per second less a growing drag; v 30 and t 1000 give x0 + 15 - 1.
		int t = (int) System.currentTimeMillis()	- this.hazardData[i][3];
		// initial speed minus a quadratic drag term
		this.hazardData[i][1] = this.hazardData[i][4]		+ this.hazardData[i][2]						* t / 2000		- (t * t) / 1000000;
	    }

	// deceleration
	this.speed += (-25							* GameCanvas.frameDelta + this.speedRemainder) / 1000;
	// Java's remainder keeps the sign, so speedRemainder stays in -999..0; with 50 ms frames speed
	// falls by 1, 1, 1, 2, that is 5 in 200 ms, and never below 50.
	this.speedRemainder = (-25							* GameCanvas.frameDelta + this.speedRemainder) % 1000;
	if (this.speed < 50)
	    this.speed = 50;

	// elapsed time
	this.elapsed += GameCanvas.frameDelta;

	// test end of race
	if (this.distance > 5700) {
	    setState(STATE_FINISH);
	    SoundManager.releaseAll();
	    GameScreen.playSound(GameScreen.happySoundId);
	}

	// test tile result
	int tile = (this.distance	+ 28) / 57;
	// Each gate is judged once, on the first frame its start is passed. The jump phase must be 1
	// or 2, that is 19 to 56 pixels into a jump: a jump from 200 is 29 pixels in at distance 229,
	// past gate tile 4 at 228, and clears it. With no jump, jumpStart 0 makes the phase far
	// larger, so the gate is missed and speed drops by 30.
	if (tile < this.tileTypes.length
		&& this.tileTypes[tile] == 10
		&& this.tileStates[tile] == 0
		&& this.distance > tile * 57) {
	    // release the sounds at the first transition
	    if (this.musicPending) {
		this.musicPending = false;
		SoundManager.releaseAll();
	    }

	    // jump phase when passing the transition
	    int j = (this.distance		- this.jumpStart)
		    * 4		/ 75;
	    if ((j >= 1 && j <= 2)) {
		// cleared
		this.tileStates[tile] = 1;
		GameScreen.playSound(GameScreen.pos1SoundId);
	    } else {
		// missed, slow down
		this.tileStates[tile] = 2;
		GameScreen.playSound(GameScreen.neg1SoundId);
		this.speed -= 30;
		if (this.speed < 50)
		    this.speed = 50;
	    }
	}
    }

    protected void updateFinish() {
	if (this.stateTime > 2000)
	    setState(STATE_VICTORY);
    }

    protected void updateGameOver() {
    }

    /**
     * Elapsed milliseconds rounded down to a tenth of a second, so 83456 becomes 83400.
     */
    public int getScore() {
	// score being the time
	return this.elapsed				/ 100 * 100;
    }
}
