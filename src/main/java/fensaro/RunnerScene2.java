/*
 * Runs a downhill runner mini-game on a sloped ground line. updatePlay advances scrollX from
 * speed, using per-mille remainders. The paint methods draw ground tiles, scrolling obstacles, a
 * row of digit prompts every 180 units and the runner with a trail whose length depends on speed.
 * paintAnswers picks nearestIndex while painting, and onKey and updatePlay read it to reward or
 * penalise that prompt, so each paint feeds the next key handling and update. Passing scroll 14360
 * switches to STATE_FINISH, where updateFinish slows the world to zero over four seconds and then
 * moves to STATE_VICTORY; the paint methods also respawn obstacles and place the goal.
 */
package fensaro;

import fensaro.mengine.SpriteSheet;
import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;

import javax.microedition.lcdui.Graphics;

public class RunnerScene2 extends SceneBase {
	/**
	 * Pixel offsets from the runner's top-left for the trail copies drawn with runnerSprite2, used
	 * by trail lengths 4 to 6.
	 */
	private static byte gFrame3X = 23, gFrame3Y = 14;
	private static byte gFrame2X = 45, gFrame2Y = 25;
	private static byte gFrame1X = 67, gFrame1Y = 36;
	
	/**
	 * Offsets for the runnerSprite1 trail copies, used by trail lengths 1 to 3.
	 */
	private static byte dFrame2X = 20, dFrame2Y = 20;
	private static byte dFrame1X = 43, dFrame1Y = 31;
	private static byte dFrame0X = 65, dFrame0Y = 42;
	
	private int scrollX = 0, prevScrollX = 0;
	/**
	 * One prompt per 180 units of scrollX / 2; each holds a key index 1 to 3 into keyMasks, except
	 * the last, which holds 10 and is neither drawn nor answerable.
	 */
	private int[] requiredKeys = new int[40];
	/**
	 * Per prompt: 0 pending, 1 answered correctly, 2 wrong or missed.
	 */
	private int[] answerStates = new int[40];
	/**
	 * speed is in scroll units per 1000 frameDelta units; distanceRemainder carries the fraction
	 * between frames so slow speeds still add up.
	 */
	private int speed = 60, distanceRemainder = 0;
	private int acceleration = 5, accelRemainder;
	/**
	 * pixelScale is the ground slope times 1000 and groundY is the ground line at x = 0, so any x
	 * maps to the ground at x * pixelScale / 1000 + groundY.
	 */
	private int pixelScale, groundY;
	private int bonusX;
	/**
	 * Screen x of three obstacles; each hazardMinX is a random point left of the screen that its
	 * obstacle must pass before it respawns at the right edge. Hazards 1 and 2 share one remainder
	 * and one sprite.
	 */
	private int hazardX1, hazardMinX1, hazardX2, hazardMinX2, hazardRemainder1;
	private int hazardX3, hazardMinX3, hazardRemainder2;
	/**
	 * nearestIndex is written by paintAnswers and read by onKey and updatePlay; elapsedMs counts
	 * play time for the timer and the score.
	 */
	private int nearestIndex, elapsedMs;
	/**
	 * startTime marks the first updateFinish call; triggerTime is set once the goal passes the
	 * runner and starts the fall in paintPlayer. Zero means not yet set.
	 */
	private long startTime, triggerTime;
	
	private SpriteSheet groundTile = GameScreen.createPiece(10);
	private SpriteSheet player = GameScreen.createPiece(11);
	private SpriteSheet numberSprite, failNumberSprite, sunSprite, correctSprite, obstacleSprite1 = GameScreen.createPiece(12),
				obstacleSprite2 = GameScreen.createPiece(13), timerSprite;
	private SpriteSheet runnerSprite1, runnerSprite2, goalSprite;
	
	/**
	 * Called from the SceneBase constructor before this class's field initializers run, so it only
	 * sets base fields; the text ids must be set here because the base constructor builds the
	 * pause panel from them.
	 */
	@Override protected void initScreen() {
		pauseTextId = 151;
		pauseTextEndId = 152;
		musicSound = GameScreen.goSoundId;
	}

	public RunnerScene2() {
		failNumberSprite = GameScreen.createPiece(47);
		correctSprite = GameScreen.createPiece(15);
		numberSprite = GameScreen.createPiece(43);
		sunSprite = GameScreen.createPiece(14);
		timerSprite = GameScreen.createPiece(16);
		runnerSprite1 = GameScreen.createPiece(17);
		runnerSprite2 = GameScreen.createPiece(18);
		goalSprite = GameScreen.createPiece(19);
		goalSprite.setPosition(-1, -1);
		
		// Example: a 40 by 20 tile gives pixelScale 500, so the ground drops one pixel for every
		// two pixels to the right.
		pixelScale = 1000 * groundTile.height / groundTile.width;
		groundY = screenHeight * 2 / 5;
		hazardX1 = screenWidth / 48;
		// The random minimum lies between -width and -width - (screenWidth / 2 - 1), giving a
		// random delay before the obstacle's first respawn.
		hazardMinX1 = -obstacleSprite1.width - Math.abs(BitmapFont.random.nextInt() % (screenWidth / 2));
		// Hazard 2 starts at -100 with its minimum already reached, so if the sprite is narrower
		// than 100 pixels, paintHazards respawns it at the right edge on its first call.
		hazardX2 = -100;
		hazardMinX2 = -100;
		hazardX3 = screenWidth / 48;
		hazardMinX3 = -obstacleSprite2.width - Math.abs(BitmapFont.random.nextInt() % (screenWidth / 2));
		
		for (int i = 0; i < requiredKeys.length; i++) {
			// The absolute value of nextInt % 3 is 0 to 2, so each key index is 1 to 3.
			requiredKeys[i] = Math.abs(BitmapFont.random.nextInt() % 3) + 1;
			answerStates[i] = 0;
		}
		// The last prompt holds 10, which paintAnswers skips because it only draws values below
		// 10, and which onKey refuses.
		requiredKeys[requiredKeys.length - 1] = 10;
		// Entering STATE_MENU builds the title band; bands already exists because the base
		// constructor ran first.
		setState(STATE_MENU);
	}

	@Override public int getScore() {
		// Truncates to whole tenths of a second: 12345 ms scores 12300.
		return (elapsedMs / 100) * 100;
	}

	@Override protected void updatePlay() {
		prevScrollX = scrollX;
		// Fixed-point step: with speed 60 and frameDelta 50, remainder is 3000, so scrollX grows
		// by 3 with 0 carried.
		int remainder = distanceRemainder + speed * GameCanvas.frameDelta;
		scrollX += remainder / 1000;
		distanceRemainder = remainder % 1000;
		
		// Hazards 1 and 2 move at 50/70 of the scroll speed; for example, speed 140 gives 100
		// units per 1000 frameDelta units.
		remainder = hazardRemainder1 + 50 * speed / 70 * GameCanvas.frameDelta;
		int threshold = remainder / 1000;
		hazardRemainder1 = remainder % 1000;
		hazardX1 -= threshold;
		hazardX2 -= threshold;

		// Hazard 3 moves at 170/70 of the scroll speed, faster than the ground.
		remainder = hazardRemainder2 + 170 * speed / 70 * GameCanvas.frameDelta;
		threshold = remainder / 1000;
		hazardRemainder2 = remainder % 1000;
		hazardX3 -= threshold;
		
		// Clamps scrollX at the finish distance; the happy sound plays only once because
		// updatePlay no longer runs after the state change.
		if (scrollX > 14360) {
			scrollX = 14360;
			setState(STATE_FINISH);
			SoundManager.releaseAll();
			GameScreen.playSound(GameScreen.happySoundId);
		}
		
		elapsedMs += GameCanvas.frameDelta;
		// With acceleration 5, speed rises by 5 per 1000 frameDelta units, and accelRemainder
		// keeps the fraction.
		remainder = accelRemainder + acceleration * GameCanvas.frameDelta;
		speed += remainder / 1000;
		accelRemainder = remainder % 1000;

		// Once nearestIndex has moved past a prompt that is still pending, that prompt counts as
		// missed: speed drops by 30, but not below 60.
		if (nearestIndex - 1 >= 0 && answerStates[nearestIndex - 1] == 0) {
			answerStates[nearestIndex - 1] = 2;
			speed -= 30;
			if (speed < 60)speed = 60;
		}
	}

	@Override protected void updateFinish() {
		// Over the duration, the world speed falls linearly from speed to zero, while bonusX
		// carries the runner forward at a rate rising from zero to speed.
		final int duration = 4000;
		long currentTime = System.currentTimeMillis();
		// startTime stays zero until the first call, so the four seconds are measured from the
		// first finish frame.
		if (startTime == 0)startTime = currentTime;
		int elapsed = (int)(currentTime - startTime);
		// targetSpeed / duration is the current world speed: with speed 200 and elapsed 1000 it is
		// 200 * 3000 / 4000 = 150, while the runner's forward rate is 200 * 1000 / 4000 = 50.
		int targetSpeed = speed * (duration - elapsed);
		if (elapsed >= duration) {
			setState(STATE_VICTORY);
		} else {
			int movement = speed * elapsed / duration * GameCanvas.frameDelta + distanceRemainder;
			bonusX += movement / 1000;

			prevScrollX = scrollX;
			movement = targetSpeed / duration * GameCanvas.frameDelta + distanceRemainder;
			scrollX += movement / 1000;
			distanceRemainder = movement % 1000;

			// Uses the same 50/70 and 170/70 hazard ratios as in play, applied to the falling
			// world speed.
			int remainder = hazardRemainder1 + 50 * targetSpeed / (70 * duration) * GameCanvas.frameDelta;
			int threshold = remainder / 1000;
			hazardRemainder1 = remainder % 1000;
			hazardX1 -= threshold;
			hazardX2 -= threshold;

			remainder = hazardRemainder2 + 170 * targetSpeed / (70 * duration) * GameCanvas.frameDelta;
			threshold = remainder / 1000;
			hazardRemainder2 = remainder % 1000;
			hazardX3 -= threshold;
		}
	}

	@Override protected void updateGameOver() {
	}

	/**
	 * Rebuilds the title band for each new state; a state without a title leaves both bands empty.
	 * On entering STATE_PLAY stateTime is 0, so the play title shows, and paintMenus removes it
	 * once stateTime passes stateTimeLimit.
	 */
	@Override protected void onStateChanged() {
		int titleId = -1;
		bands[0] = null;
		bands[1] = null;
		if (state == STATE_MENU) {
			titleId = 128;
		} else if (state == STATE_READY) {
			titleId = 129;
		} else if (state == STATE_INSTRUCTION) {
			titleId = 130;
		} else if (state == STATE_PLAY && stateTime < stateTimeLimit) {
			titleId = 131;
		} else if (state == STATE_FINISH) {
			titleId = 132;
		} else if (state == STATE_VICTORY) {
			titleId = 127;
		}
		if (titleId != -1) {
			bands[0] = new Widget();
			bands[0].setTextFull(titleId, 0, -1, -1, screenWidth, false);
		}
	}

	/**
	 * Scenery is painted first so the ground covers hazards 1 and 2; while paused, only the
	 * scenery background and the timer are drawn.
	 */
	@Override protected void paintWorld(Graphics g) {
		paintScenery(g);
		if (!paused) {
			paintPlayer(g);
			paintAnswers(g);
			paintHazardTwo(g);
		}
		paintTimer(g);
	}

	/**
	 * Sets the band height as a fraction of the screen for paintMenus: 7/12 during the finish,
	 * 6/10 on victory and 1/6 otherwise, with a black backing strip only in the first two.
	 */
	@Override protected void updateLayout() {
		if (state == STATE_FINISH) {
			layoutNum = 7;
			layoutDen = 12;
			showBand = true;
		} else if (state == STATE_VICTORY) {
			layoutNum = 6;
			layoutDen = 10;
			showBand = true;
		} else {
			layoutNum = 1;
			layoutDen = 6;
			showBand = false;
		}
	}

	/**
	 * Only a pending, answerable nearest prompt reacts. A matching key raises speed by 2400 /
	 * speed + 10, so boosts shrink as speed grows: 60 gains 50 and 240 gains 20. Any other key
	 * except the three pause/back codes cuts speed to three quarters, not below 60.
	 */
	@Override protected void onKey(int keyCode) {
		if (nearestIndex >= 0 && nearestIndex < requiredKeys.length && requiredKeys[nearestIndex] != 10 &&
				answerStates[nearestIndex] == 0) {
			if (keyCode == keyMasks[requiredKeys[nearestIndex]] && answerStates[nearestIndex] == 0) {
				speed += (2400 / speed) + 10;
				answerStates[nearestIndex] = 1;
			} else if (keyCode != 4194304 && keyCode != 16777216 && keyCode != 8388608) {
				answerStates[nearestIndex] = 2;
				speed = speed * 6 / 8;
				if (speed < 60)speed = 60;
			}
		}
	}

	@Override protected void onPaused() {
	}

	/**
	 * Draws the two obstacles that share obstacleSprite1 on the slope, raised by 8/11 of the
	 * sprite's height. An obstacle off the left edge respawns at the right edge only after passing
	 * its random minimum, and only while scrollX is below 14360 + screenWidth.
	 */
	private void paintHazards(Graphics g) {
		if (hazardX1 >= -obstacleSprite1.width) {
			int y = hazardX1 * pixelScale / 1000 + groundY - obstacleSprite1.height * 8 / 11;
			obstacleSprite1.setPosition(hazardX1, y);
			obstacleSprite1.paint(g);
		} else if (hazardX1 <= hazardMinX1 && scrollX < 14360 + screenWidth) {
			hazardX1 = screenWidth;
			hazardMinX1 = -obstacleSprite1.width - Math.abs(BitmapFont.random.nextInt() % (screenWidth / 2));
		}

		if (hazardX2 >= -obstacleSprite1.width) {
			int y = hazardX2 * pixelScale / 1000 + groundY - obstacleSprite1.height * 8 / 11;
			obstacleSprite1.setPosition(hazardX2, y);
			obstacleSprite1.paint(g);
		} else if (hazardX2 <= hazardMinX2 && scrollX < 14360 + screenWidth) {
			hazardX2 = screenWidth;
			hazardMinX2 = -obstacleSprite1.width - Math.abs(BitmapFont.random.nextInt() % (screenWidth / 2));
		}
	}

	/**
	 * Writes the time as digits into the shared text buffer for entry 27, at positions 0, 2, 3 and
	 * 5, leaving positions 1 and 4 as stored; 61234 ms gives 1, 0, 1, 2. Minutes wrap at 10.
	 */
	private void paintTimer(Graphics g) {
		if (state == STATE_PLAY || state == STATE_FINISH || state == STATE_VICTORY) {
			final int bufferOffset = GameScreen.getEntryOffset(27);
            final int minutes = elapsedMs / 60000 % 10;
            final int seconds = elapsedMs % 60000 / 1000;
            final int tenths = elapsedMs % 1000 / 100;
			GameCanvas.memory[bufferOffset + 0] = (byte)('0' + minutes);
			GameCanvas.memory[bufferOffset + 2] = (byte)('0' + seconds / 10);
			GameCanvas.memory[bufferOffset + 3] = (byte)('0' + seconds % 10);
			GameCanvas.memory[bufferOffset + 5] = (byte)('0' + tenths);

			BitmapFont.selectFont(0);
			final int textWidth = BitmapFont.getStringWidth(GameCanvas.memory, bufferOffset);
			final int fontHeight = BitmapFont.getFontHeight(0);
			// The icon and the text are both centred vertically in a row as tall as the larger of
			// the font and the icon; the icon hugs the right edge and the text ends 5 pixels left
			// of it.
			final int centerY = Math.max(fontHeight, timerSprite.height) / 2;

			timerSprite.setPosition(screenWidth - timerSprite.width - 1, centerY - timerSprite.height / 2);
			timerSprite.paint(g);
			BitmapFont.drawString(g, GameCanvas.memory, bufferOffset, timerSprite.x - textWidth - 5, centerY - fontHeight / 2,
					0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Prompt i sits at screen x i * 180 - scrollCounter. With scrollX 1000 and screenWidth 240,
	 * scrollCounter is 260 and slots 1 to 3 sit at -80, 100 and 280. Their distances to the centre
	 * at 120 are 200, 20 and 160, so nearestIndex is 2; only distances under 200 replace
	 * startIndex. Division and remainder truncate toward zero, so a negative scrollCounter still
	 * gives a matching index and x, and startIndex can be -1.
	 */
	private void paintAnswers(Graphics g) {
		int scrollCounter = scrollX / 2 - screenWidth;
		int startIndex = scrollCounter / 180;
        int endIndex = (scrollCounter + screenWidth) / 180 + 1;
		// Clamped so the loop never reads past the arrays.
		if (endIndex >= requiredKeys.length)endIndex = requiredKeys.length - 1;
		
		// Find the answer slot closest to the screen centre
		nearestIndex = startIndex;
        int nearestDistance = 200;
        int indicatorX = -(scrollCounter % 180);
		for (int i = startIndex; i <= endIndex; i++) {
            int distance = Math.abs(screenWidth / 2 - indicatorX);
			if (nearestDistance > distance) {
				nearestDistance = distance;
				nearestIndex = i;
			}
			
			// Negative slots before the course start count toward nearestIndex but are not drawn.
			if (i >= 0) {
				if (answerStates[i] == 1) {
					int x = indicatorX - correctSprite.width / 2;
					// Prompts sit below the ground line by half their height, following the slope
					// from their left edge.
					correctSprite.setPosition(x, x * pixelScale / 1000 + groundY + correctSprite.height / 2);
					correctSprite.paint(g);
				} else if (requiredKeys[i] < 10) {
					if (answerStates[i] == 2) {
						int x = indicatorX - failNumberSprite.width / 2;
						failNumberSprite.setPosition(x, x * pixelScale / 1000 + groundY + failNumberSprite.height / 2);
						failNumberSprite.setFrame(requiredKeys[i]);
						failNumberSprite.paint(g);
					} else {
						int x = indicatorX - numberSprite.width / 2;
						numberSprite.setPosition(x, x * pixelScale / 1000 + groundY + numberSprite.height / 2);
						numberSprite.setFrame(requiredKeys[i]);
						numberSprite.paint(g);
					}
				}
			}
			
			indicatorX += 180;
		}
	}

	/**
	 * Fills a sky band over the top quarter, places the sunSprite strip beneath it and fills green
	 * below; when not paused it adds the obstacles and then the sloped ground tiles over them.
	 */
	private void paintScenery(Graphics g) {
        int sceneHeight = screenHeight / 4;

		g.setColor(0x20ACC9);
		g.fillRect(0, 0, screenWidth, sceneHeight);
		
		sunSprite.setPosition(0, sceneHeight);
		sunSprite.paint(g);
		
		g.setColor(0x327453);
		g.fillRect(0, sceneHeight + sunSprite.height, screenWidth, screenHeight - sceneHeight - sunSprite.height);
		
		if (!paused) {
			paintHazards(g);

            // x starts in (-width, 0] so the tile row stays aligned with scrollX; each tile steps
            // right by its width and down by its height.
            int x = -scrollX % groundTile.width;
            int y = x * pixelScale / 1000 + groundY;
			
			while (x < screenWidth) {
				// Tiles stop once their world position passes 14360 + 2 * screenWidth; within the
				// next screenWidth, the goal is drawn at the stopping point instead.
				if (scrollX - screenWidth + x > 14360 + 2 * screenWidth) {
					if (scrollX - screenWidth + x < 14360 + 3 * screenWidth) {
						// (-1, -1) marks an unplaced goal; after its first placement the goal
						// moves by the frame's scroll delta instead of snapping to a tile, so it
						// keeps its place in the world.
						if (goalSprite.y == -1 && goalSprite.x == -1) {
							goalSprite.setPosition(x, y);
						} else {
							x = goalSprite.x - (scrollX - prevScrollX);
							y = x * pixelScale / 1000 + groundY;
							goalSprite.setPosition(x, y);
							// triggerTime is set only once, when the goal's right edge passes the
							// runner's left edge.
							if (triggerTime == 0 && x + goalSprite.width < screenWidth / 2 - player.width / 2) {
								triggerTime = System.currentTimeMillis();
							}
						}
						goalSprite.paint(g);
						g.setColor(0xFFFFFF);
						g.fillRect(goalSprite.x, goalSprite.y + goalSprite.height, 53, screenHeight);
					}
					break;
				}
				g.setColor(0xFFFFFF);
				// A white fill under each tile covers the green fill below the slope.
				g.fillRect(x, y + groundTile.height, groundTile.width, screenHeight - y - groundTile.height);

				groundTile.setPosition(x, y);
				groundTile.paint(g);

				x += groundTile.width;
				y += groundTile.height;
			}
		}
	}

	/**
	 * The runner is centred horizontally, plus bonusX, and stands on the slope with 17/40 of its
	 * height above the ground line.
	 */
	private void paintPlayer(Graphics g) {
        int x = (screenWidth - player.width) / 2 + bonusX;
        int y = x * pixelScale / 1000 + groundY - player.height * 17 / 40;
		// Before the trigger the runner bobs: scrollX / 20 % 3 values of 0, 1 and 2 give offsets
		// 0, -1 and 0. After it, t counts hundredths of a second and y grows by 196 * t * t /
		// 10000, which is 196 pixels after one second.
		if (triggerTime == 0) y += Math.abs(scrollX / 20 % 3 - 1) - 1;
		else {
            int t = (int)(System.currentTimeMillis() - triggerTime) / 10;
			y += (196 * t * t / 10000);
		}
		player.setPosition(x, y);
		player.paint(g);

        // Trail length grows from 0 at speed 60 to 6 at speed 500; speed 280 gives 3.
        int numTrail = (speed - 60) * 6 / 440;
		if (numTrail > 6)numTrail = 6;
		// Cases fall through, so length n draws copies n down to 1, and lengths below 1 draw none.
		switch (numTrail) {
			case 6:
				runnerSprite2.setPosition(x + gFrame3X, y + gFrame3Y);
				runnerSprite2.paint(g);
			case 5:
				runnerSprite2.setPosition(x + gFrame2X, y + gFrame2Y);
				runnerSprite2.paint(g);
			case 4:
				runnerSprite2.setPosition(x + gFrame1X, y + gFrame1Y);
				runnerSprite2.paint(g);
			case 3:
				runnerSprite1.setPosition(x + dFrame2X, y + dFrame2Y);
				runnerSprite1.paint(g);
			case 2:
				runnerSprite1.setPosition(x + dFrame1X, y + dFrame1Y);
				runnerSprite1.paint(g);
			case 1:
				runnerSprite1.setPosition(x + dFrame0X, y + dFrame0Y);
				runnerSprite1.paint(g);
		}
	}

	/**
	 * Draws the third obstacle 25 pixels below the ground line, over the ground, with the same
	 * respawn rules as paintHazards.
	 */
	private void paintHazardTwo(Graphics g) {
		if (hazardX3 >= -obstacleSprite2.width) {
			int y = hazardX3 * pixelScale / 1000 + groundY + 25;
			obstacleSprite2.setPosition(hazardX3, y);
			obstacleSprite2.paint(g);
		} else if (hazardX3 <= hazardMinX3 && scrollX < 14360 + screenWidth) {
			hazardX3 = screenWidth;
			hazardMinX3 = -obstacleSprite2.width - Math.abs(BitmapFont.random.nextInt() % (screenWidth / 2));
		}
	}
}
