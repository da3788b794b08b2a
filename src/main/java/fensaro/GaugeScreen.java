/*
 * Runs a key-mashing stage in which matching presses fill a meter from 0 to 10000 that drains
 * every frame, drawn as a figure holding up a chain of links beside a vertical gauge. onKey adds
 * to the meter, and updatePlay drains it, derives a phase from it and ends the stage on a full
 * meter or when the meter drops under the phase's threshold. updateFinish then moves through three
 * stage levels or to the closing state. Each change to level or phase is followed by
 * recalcDrainRate before the rate is used. The paint methods read this state, and pickFrames,
 * called while painting, also advances the arm sway timers.
 */
package fensaro;

import fensaro.mengine.SpriteSheet;
import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;
import javax.microedition.lcdui.Graphics;

public class GaugeScreen extends SceneBase {
   /**
    * Levels of the first two stages; the constructor supplies the third. A level sets both the
    * drain speed and the chain length of level / 3 - 1 rows, so 15 gives 4 rows and 37 gives 11.
    */
   public static final int[] levelLimits = new int[]{15, 37};

   /**
    * Number of meter bands, used to size the phase marker slots: 95 / 5 gives 19-pixel slots.
    */
   private static int segmentCount = 5;
   private static final int[] curveOffsets;
   /**
    * These layout distances, in pixels, are assigned in the static block and read by
    * paintCharacters.
    */
   private static byte topOffset;
   private static byte rowGap;
   private static byte lowerGap = 42;
   private static byte pieceBaseY;
   private static byte sideOffset;
   private static byte liftHeight;
   private static byte rowSpacing;
   private static byte markerOffsetY;

   private SpriteSheet backdrop;
   private SpriteSheet badge;
   private SpriteSheet base;
   private SpriteSheet head;
   private SpriteSheet mood;
   private SpriteSheet mouth;
   private SpriteSheet leftArm;
   private SpriteSheet rightArm;
   private SpriteSheet endPiece;
   private SpriteSheet chainLink;
   private SpriteSheet stageIcon;

   /**
    * Horizontal offsets for chain links, two per row; 40 entries cover 20 rows, which level / 3 -
    * 1 stays within up to level 65.
    */
   private int[] jitter;

   /**
    * Offsets into GameCanvas.memory where the two sway sequences start; pickFrames walks each as
    * byte pairs until it meets a 127.
    */
   private int alternateFrame;
   private int defaultFrame;
   /**
    * Read position of each arm's sway sequence in GameCanvas.memory, or -1 when idle; the Dir
    * fields are -1 or 1 and mirror the offsets.
    */
   private int leftFrame;
   private int leftDir;
   private int rightFrame;
   private int rightDir;

   /**
    * Times at which each sway sequence next steps, or -1 until pickFrames first arms them.
    */
   private long nextLeftTime;
   private long nextRightTime;
   /**
    * Set on a loss and used to reseed the generator, so the scattered links land in the same
    * places on every repaint.
    */
   private long seedTime;

   /**
    * Drain rates at level 15 phase 1 and at level 37 phase 5; paintCharacters measures the current
    * rate against them.
    */
   private int openingDrainRate;
   private int fastestDrainRate;
   private int[] stageLevels;

   /**
    * meter runs from 0 to 10000 (full); drainRate is in meter units per second and drainRemainder
    * carries the part below one unit between frames.
    */
   private int level;
   private int meter;
   private int drainRate;
   private int drainRemainder;

   /**
    * phase is 0 with an empty meter, 1 to 5 by fifth of the meter, and 6 once full; keyCode keeps
    * the first key pressed in a stage and finished tells a won stage from a lost one.
    */
   private int phase;
   private int keyCode;
   private boolean finished;

   /**
    * Meter value at the last accepted key press; falling is set whenever the meter is below it.
    */
   private int prevMeter;

   private boolean falling;
   /**
    * Time of the last accepted key, cleared to 0 when the meter empties; updatePlay refreshes
    * falling once it is 500 ms old.
    */
   private long lastTickTime;

   /**
    * stateTimeLimit is the stateTime that updateFinish waits for before leaving the finish screen.
    */
   protected void initScreen() {
    this.pauseTextId = 148;
    this.pauseTextEndId = 149;
    this.levelCount = 2;
    this.stateTimeLimit = 2500;
    this.layoutNum = 1;
    this.layoutDen = 5;
   }

   /**
    * Runs recalcDrainRate at two fixed level and phase pairs only to record the reference rates,
    * then settles on phase 0 of the first stage, where drainRate is 600 * 4 / 10 = 240.
    */
   public GaugeScreen(int finalLevel) {
      super();
      this.stageLevels = new int[3];
      this.meter = 0;
      this.phase = 0;
      this.keyCode = 0;
      this.phase = 1;
      this.level = levelLimits[0];
      // Level 15 at phase 1 gives (0 + 600) * 5 / 10 = 300.
      this.recalcDrainRate();
      this.openingDrainRate = this.drainRate;
      this.phase = 5;
      this.level = levelLimits[1];
      this.recalcDrainRate();
      // fastestDrainRate is the drain of the stage-two level at phase 5 (level 37, about 1199).
      // The mood thresholds in paintCharacters compare against it.
      this.fastestDrainRate = this.drainRate;
      this.phase = 0;
      this.stageLevels[0] = levelLimits[0];
      this.stageLevels[1] = levelLimits[1];
      this.stageLevels[2] = finalLevel;
      // Ends the setup on the first stage at phase 0, so drainRate starts at the slow opening
      // rate.
      this.level = this.stageLevels[0];
      this.recalcDrainRate();
      this.backdrop = GameScreen.createPiece(29);
      this.badge = GameScreen.createPiece(30);
      this.base = GameScreen.createPiece(31);
      this.head = GameScreen.createPiece(32);
      this.mood = GameScreen.createPiece(33);
      this.mouth = GameScreen.createPiece(34);
      this.leftArm = GameScreen.createPiece(35);
      this.rightArm = GameScreen.createPiece(36);
      this.endPiece = GameScreen.createPiece(37);
      this.chainLink = GameScreen.createPiece(38);
      this.stageIcon = GameScreen.createPiece(43);
      // The first two entries stay 0, so the lowest chain row sits straight on the arms.
      this.jitter = new int[40];
      this.jitter[0] = 0;
      this.jitter[1] = 0;

      // About half the remaining entries get nextInt() % 5 - 2; the remainder keeps the sign of
      // nextInt, so the values span -6 to 2.
      for(int index = 2; index < 40; ++index) {
         if(BitmapFont.random.nextInt() % 2 == 0) {
            this.jitter[index] = BitmapFont.random.nextInt() % 5 - 2;
         } else {
            this.jitter[index] = 0;
         }
      }

      this.alternateFrame = BitmapFont.readShortIndexed(GameCanvas.memory, 1106, 0);
      this.defaultFrame = BitmapFont.readShortIndexed(GameCanvas.memory, 1106, 1);
      // Both arms start idle with their step timers unarmed.
      this.leftFrame = -1;
      this.rightFrame = -1;
      this.nextLeftTime = -1L;
      this.nextRightTime = -1L;
      this.setState(STATE_INSTRUCTION);
   }

   protected void onPaused() {
   }

   /**
    * While paused only the background is drawn, so the figure and gauge are hidden.
    */
   protected void paintWorld(Graphics graphics) {
      this.paintBackground(graphics);
      if(!this.paused) {
         this.paintCharacters(graphics);
         this.paintGauge(graphics);
      }

   }

   /**
    * Splits the screen into two walls with a 10-pixel divider above a floor band; on a 240 by 320
    * screen the divider starts at x 150 and the floor at y 266.
    */
   private void paintBackground(Graphics graphics) {
      int wallWidth = this.screenWidth * 5 / 8;
      int floorY = this.screenHeight * 5 / 6;
      graphics.setColor(101, 49, 124);
      graphics.fillRect(0, 0, wallWidth, floorY);
      graphics.setColor(127, 74, 66);
      graphics.fillRect(wallWidth + 10, 0, this.screenWidth, floorY);
      graphics.setColor(81, 71, 72);
      graphics.fillRect(wallWidth, 0, 10, floorY);
      graphics.setColor(89, 49, 37);
      graphics.fillRect(0, floorY, this.screenWidth, this.screenHeight);
      // The backdrop's bottom sits 10 pixels below the floor line.
      this.backdrop.setPosition(0, floorY + 10 - this.backdrop.height);
      this.backdrop.paint(graphics);
      this.badge.setPosition(this.screenWidth - this.badge.width, 0);
      this.badge.paint(graphics);
   }

   /**
    * Picks the face frames from the state and drain speed, then stacks base, head, arms and chain
    * upward from baseY, swaying arms and links by offsets from pickFrames.
    */
   private void paintCharacters(Graphics graphics) {
      // timeSpan is how far the current rate exceeds the first stage's phase-1 rate of 300.
      int timeSpan = this.drainRate - this.openingDrainRate;
      int moodFrame = this.phase > 2?1:0;
      int mouthFrame = 4;
      // States 4 and 5 are the finish and game-over screens. While playing, the face tracks how
      // fast the meter drains compared with fastestDrainRate.
      if(this.state != STATE_FINISH && this.state != STATE_VICTORY) {
         if(!this.falling || this.phase == 0) {
            // At phase 0, or with the drain under a third of fastestDrainRate, the mouth shows frame
            // 0.
            if(timeSpan * 3 >= this.fastestDrainRate && this.phase != 0) {
               if(timeSpan * 3 >= this.fastestDrainRate * 2) {
                  moodFrame = 2;
                  // Mouth frame 3 needs a rate above 1499, which levels 15 and 37 never reach; a
                  // final level of 60 at phase 5 gives 1890.
                  if(timeSpan > this.fastestDrainRate) {
                     mouthFrame = 3;
                  }
               }
            } else {
               mouthFrame = 0;
            }
         }
      } else if(this.finished) {
         if(this.level == this.stageLevels[0]) {
            mouthFrame = 0;
         } else if(this.level == this.stageLevels[1]) {
            mouthFrame = 0;
         } else if(this.level == this.stageLevels[2]) {
            mouthFrame = 1;
            moodFrame = 1;
         }
      } else {
         moodFrame = 0;
         mouthFrame = 2;
      }

      int centerX = this.screenWidth / 2 - 10;
      int baseY = this.screenHeight - this.base.height - 10;
      this.base.setPosition(centerX - this.base.width / 2, baseY);
      this.base.paint(graphics);
      int headX = centerX + 0;
      // The head top is topOffset (29) above the base top; mood and mouth hang 18 and 42 pixels
      // below it.
      int headY = baseY + -topOffset + 0;
      this.head.setPosition(headX - this.head.width / 2, headY);
      this.head.paint(graphics);
      int moodY = headY + rowGap;
      this.mood.setFrame(moodFrame);
      this.mood.setPosition(headX - this.mood.width / 2, moodY);
      this.mood.paint(graphics);
      int mouthY = headY + lowerGap;
      this.mouth.setFrame(mouthFrame);
      this.mouth.setPosition(headX - this.mouth.width / 2, mouthY);
      this.mouth.paint(graphics);
      int rightLowSway = 0;
      int rightHighSway = 0;
      int leftLowSway = 0;
      int leftHighSway = 0;
      // Sway applies while playing and after a win; after a loss all four offsets stay 0.
      if(this.state != STATE_FINISH && this.state != STATE_VICTORY || this.finished) {
         int frames = this.pickFrames();
         // Each byte of the packed value is read back with a sign-restoring cast and multiplied by
         // that arm's direction, so a sequence byte of 3 moves the right arm 3 pixels left when
         // rightDir is -1.
         rightLowSway = (byte)frames * this.rightDir;
         int shifted = frames >> 8;
         rightHighSway = (byte)shifted * this.rightDir;
         int shiftedTwice = shifted >> 8;
         leftLowSway = (byte)shiftedTwice * this.leftDir;
         leftHighSway = (byte)(shiftedTwice >> 8) * this.leftDir;
      }

      // The arms rise with the meter. A full meter of 10000 lifts them liftHeight = 38 pixels.
      int lift = this.meter * liftHeight / 10000;
      byte armOffset = sideOffset;
      // Arms rest pieceBaseY (30) below the base top and rise by lift, e.g. 19 pixels at meter
      // 5000.
      int armY = baseY + pieceBaseY - lift;
      this.rightArm.setPosition(centerX + armOffset - this.rightArm.width / 2 + rightLowSway, armY);
      this.leftArm.setPosition(centerX - armOffset - this.leftArm.width / 2 + leftLowSway, armY);
      this.rightArm.paint(graphics);
      this.leftArm.paint(graphics);
      if(this.state != STATE_FINISH && this.state != STATE_VICTORY || this.finished) {
         // The chain climbs rowSpacing (7) pixels per row; the lower half of the rows takes the
         // low sway bytes and the rest the high ones, so with 11 rows, rows 0 to 4 use the low
         // ones.
         int linkY = armY + this.chainLink.height - 16;
         int spread = 0;
         int rowCount = this.level / 3 - 1;
         int halfLink = this.chainLink.width / 2;
         int leftSway = leftHighSway;
         int rightSway = rightHighSway;

         for(int row = 0; row < rowCount; ++row) {
            if(row < rowCount / 2) {
               leftSway = leftLowSway;
               rightSway = rightLowSway;
            } else {
               leftSway = leftHighSway;
               rightSway = rightHighSway;
            }

            this.chainLink.setPosition(centerX + armOffset + spread - halfLink + this.jitter[row * 2] + rightSway, linkY);
            this.chainLink.paint(graphics);
            this.chainLink.setPosition(centerX - armOffset - spread - halfLink + this.jitter[row * 2 + 1] + leftSway, linkY);
            this.chainLink.paint(graphics);
            linkY -= rowSpacing;
         }

         // The end pieces cap each column just above the last row with that row's sway; with no
         // rows they take the high sway.
         int halfEnd = this.endPiece.width / 2;
         this.endPiece.setPosition(centerX + armOffset + spread - halfEnd + rightSway, linkY);
         this.endPiece.paint(graphics);
         this.endPiece.setPosition(centerX - armOffset - spread - halfEnd + leftSway, linkY);
         this.endPiece.paint(graphics);
      } else {
         // scattered links on the floor; the stored seed keeps the layout the same on every frame
         int linkCount = (this.level / 3 - 1) * 2;
         int rowStep = this.chainLink.height / 2;
         int spreadX = this.chainLink.width / 4;
         int spreadY = rowStep / 2;
         int minX = 0;
         int maxX = this.screenWidth;
         int rowY = this.screenHeight - this.chainLink.height / 2;
         int linkX = 0;
         BitmapFont.random.setSeed(this.seedTime);

         // Two links per chain row fall, e.g. 22 at level 37. They are laid alternately right of
         // the rightmost and left of the leftmost placed so far; once the covered span reaches a
         // link width past both screen edges, a new row starts half a link height higher at the
         // screen centre.
         for(int index = 0; index < linkCount; ++index) {
            // The vertical scatter, nextInt() % spreadY, stays under a quarter link height either
            // way.
            int linkY = rowY + BitmapFont.random.nextInt() % spreadY - this.chainLink.height / 2;
            if(minX <= -this.chainLink.width && maxX >= this.screenWidth + this.chainLink.width) {
               linkX = (this.screenWidth - this.chainLink.width) / 2 + BitmapFont.random.nextInt() % spreadX;
               rowY -= rowStep;
               linkY -= rowStep;
               minX = maxX = this.screenWidth / 2;
            } else if(index % 2 == 1 && minX > -this.chainLink.width) {
               linkX = minX - this.chainLink.width - BitmapFont.random.nextInt() % spreadX;
            } else if(index % 2 == 0 && maxX < this.screenWidth + this.chainLink.width) {
               linkX = maxX + BitmapFont.random.nextInt() % spreadX;
            } else if(minX >= 0) {
               linkX = minX - this.chainLink.width - BitmapFont.random.nextInt() % spreadX;
            } else if(maxX <= this.screenWidth) {
               linkX = maxX + BitmapFont.random.nextInt() % spreadX;
            }

            // minX and maxX track the span covered so far, which the branches above test.
            if(minX > linkX) {
               minX = linkX;
            }

            if(maxX < linkX + this.chainLink.width) {
               maxX = linkX + this.chainLink.width;
            }

            this.chainLink.setPosition(linkX, linkY);
            this.chainLink.paint(graphics);
         }
      }

   }

   /**
    * Draws a 4 by 95 pixel bar 17 pixels in from the right edge, starting at half the screen
    * height, inside a 6 by 97 border; the fill rises from the bottom by meter * 95 / 10000, e.g.
    * 47 pixels at 5000.
    */
   private void paintGauge(Graphics graphics) {
      int top = GameCanvas.getScreenHeight() / 2;
      graphics.setColor(8421504);
      graphics.fillRect(this.screenWidth - 20 + 3 - 1, top + 3 - 1, 6, 97);
      graphics.setColor(92, 92, 92);
      graphics.fillRect(this.screenWidth - 20 + 3, top + 3, 4, 95);
      int fillHeight = this.meter * 95 / 10000;
      graphics.setColor(255, 128, 0);
      graphics.fillRect(GameCanvas.getScreenWidth() - 20 + 3, top + 3 + 95 - fillHeight, 4, fillHeight);
      // The red 2-pixel mark shows threshold(); at phase 3 the limit 3200 sits 30 pixels up.
      int limit = this.threshold();
      int limitHeight = limit * 95 / 10000;
      if(limit != -1 && this.meter != 10000) {
         graphics.setColor(200, 0, 0);
         graphics.fillRect(GameCanvas.getScreenWidth() - 20 + 3, top + 3 + 95 - limitHeight, 4, 2);
      }

      // The marker's frame is the phase, or 1 at phase 0; its top lies 19 * frame pixels plus half
      // the slot's spare height above the bar bottom, e.g. 61 at phase 3 with an 11-pixel icon.
      if(this.state == STATE_PLAY) {
         int iconFrame = this.phase > 0?this.phase:1;
         int slotHeight = 95 / segmentCount;
         int iconX = GameCanvas.getScreenWidth() - 20 - this.stageIcon.width;
         int iconY = top + 3 + 95 - (slotHeight * iconFrame + (slotHeight - this.stageIcon.height) / 2);
         this.stageIcon.setFrame(iconFrame);
         this.stageIcon.setPosition(iconX, iconY + markerOffsetY);
         this.stageIcon.paint(graphics);
      }

   }

   /**
    * Rebuilds the two text bands: the instruction screen shows a per-stage text in band 0 and the
    * level number in band 1, the finish screen a won or lost text, the victory state a single
    * text.
    */
   protected void onStateChanged() {
      int textId = -1;
      this.bands[0] = null;
      this.bands[1] = null;
      if(this.state == STATE_INSTRUCTION) {
         if(this.level == this.stageLevels[0]) {
            textId = 136;
         } else if(this.level == this.stageLevels[1]) {
            textId = 137;
         } else {
            textId = 138;
         }

         // writes the level number as two ASCII digits into text 140
         int textOffset = GameScreen.getEntryOffset(140);
         // 48 is ASCII '0'. A one-digit level is followed by a space; otherwise only tens and
         // units are written, so 37 gives '3' and '7'.
         if(this.level < 10) {
            GameCanvas.memory[textOffset] = (byte)(48 + this.level % 10);
            GameCanvas.memory[textOffset + 1] = 32;
         } else {
            GameCanvas.memory[textOffset] = (byte)(48 + this.level % 100 / 10);
            GameCanvas.memory[textOffset + 1] = (byte)(48 + this.level % 10);
         }

         this.bands[1] = new Widget();
         this.bands[1].setTextFull(140, 0, -1, -1, this.screenWidth, false);
      } else if(this.state == STATE_FINISH) {
         if(this.finished) {
            textId = 134;
         } else {
            textId = 135;
         }
      } else if(this.state == STATE_VICTORY) {
         textId = 127;
      }

      if(textId != -1) {
         this.bands[0] = new Widget();
         this.bands[0].setTextFull(textId, 0, -1, -1, this.screenWidth, false);
      }

   }

   protected void updateLayout() {
   }

   /**
    * Only keyMasks[phase] counts, or from phase 2 also keyMasks[phase - 1]; other keys are ignored
    * with no penalty. At phase 0 the phase-1 key is expected.
    */
   protected void onKey(int key) {
      if(this.keyCode == 0) {
         this.keyCode = key;
      }

      int expectedKey;
      if(this.phase > 0) {
         expectedKey = this.keyMasks[this.phase];
      } else {
         expectedKey = this.keyMasks[1];
      }

      int previousKey;
      if(this.phase > 1) {
         previousKey = this.keyMasks[this.phase - 1];
      } else {
         previousKey = 0;
      }

      if(key == expectedKey || key == previousKey) {
         if(key == expectedKey) {
            this.meter += 240;
         } else {
            // The previous phase's key adds less, depending on the meter's place in its 2000-unit
            // band: at 4500, 5500 % 2000 = 1500 gives 240 * 1500 / 2000 / 2 = 90, and the amount
            // ranges from 0 to 119.
            this.meter += 240 * ((10000 - this.meter) % 2000) / 2000 / 2;
         }

         if(this.meter > 10000) {
            this.meter = 10000;
         }

         long now = System.currentTimeMillis();
         if(this.lastTickTime == 0L) {
            this.lastTickTime = now;
         }

         // Because the meter drains between presses, a press that adds less than was drained since
         // the last one still leaves falling true.
         this.falling = this.prevMeter > this.meter;
         this.prevMeter = this.meter;
         this.lastTickTime = now;
      }

   }

   protected void updatePlay() {
      // A full meter no longer drains.
      if(this.meter < 10000) {
         // The drain is scaled by the frame time in milliseconds, so drainRate is in meter units
         // per second.
         this.meter -= (this.drainRate * GameCanvas.frameDelta + this.drainRemainder) / 1000;
         // Example: drainRate 1199 over a 33 ms frame gives 39567, so 39 units drain now and 567
         // carries into the next frame.
         this.drainRemainder = (this.drainRate * GameCanvas.frameDelta + this.drainRemainder) % 1000;
         if(this.meter < 0) {
            this.meter = 0;
         }
      }

      int newPhase;
      if(this.meter == 0) {
         newPhase = 0;
         this.prevMeter = 0;
         this.lastTickTime = 0L;
      } else if(this.meter >= 10000) {
         newPhase = 6;
         this.finished = true;
         this.setState(STATE_FINISH);
      } else {
         // This is meter / 2000 + 1, so 4500 gives phase 3 and a meter just under 10000 gives 5.
         newPhase = this.meter * 5 / 10000 + 1;
         // With no accepted key for 500 ms, falling is compared against the last press's meter, so
         // it turns true once the drain takes the meter below that value.
         if(this.lastTickTime + 500L < System.currentTimeMillis()) {
            this.falling = this.prevMeter > this.meter;
         }
      }

      // The phase only ever rises here. Each rise speeds up the drain through recalcDrainRate.
      if(newPhase > this.phase) {
         // Rising to phase 1 is silent, to 2 through 5 plays one sound and to 6 another.
         if(newPhase > 1 && newPhase != 6) {
            GameScreen.playSound(GameScreen.pos1SoundId);
         } else if(newPhase == 6) {
            GameScreen.playSound(GameScreen.happySoundId);
         }

         this.phase = newPhase;
         this.recalcDrainRate();
      }

      // threshold() sits 800 below the start of the phase's 2000-unit band, so entering phase 3 at
      // 4000 and draining under 3200 loses the stage; at phases 0 and 1 it is -1 and never
      // triggers.
      if(this.meter < this.threshold()) {
         this.phase = 0;
         this.meter = 0;
         this.recalcDrainRate();
         this.finished = false;
         this.setState(STATE_FINISH);
         this.seedTime = System.currentTimeMillis();
         SoundManager.releasePlayer(GameScreen.happySoundId);
         GameScreen.playSound(GameScreen.sadSoundId);
      }

   }

   /**
    * After stateTimeLimit, a loss moves to the victory state; a win on the first or second stage
    * resets meter, phase and keyCode, loads the next stage level and returns to the instructions;
    * a win on the last stage moves to the victory state.
    */
   protected void updateFinish() {
      if(this.stateTime > this.stateTimeLimit) {
         if(!this.finished) {
            this.setState(STATE_VICTORY);
         } else if(this.level == this.stageLevels[0]) {
            this.level = this.stageLevels[1];
            this.phase = 0;
            this.meter = 0;
            this.keyCode = 0;
            this.recalcDrainRate();
            this.setState(STATE_INSTRUCTION);
         } else if(this.level == this.stageLevels[1]) {
            this.level = this.stageLevels[2];
            this.phase = 0;
            this.meter = 0;
            this.keyCode = 0;
            this.recalcDrainRate();
            this.setState(STATE_INSTRUCTION);
         } else {
            this.setState(STATE_VICTORY);
         }
      }

   }

   protected void updateGameOver() {
   }

   // packs the current left (upper two bytes) and right (lower two bytes) sway offsets into one int
   private int pickFrames() {
      // The first stage has no sway.
      if(this.level == this.stageLevels[0]) {
         return 0;
      } else {
         long now = System.currentTimeMillis();
         boolean leftStep = false;
         if(this.nextLeftTime == -1L) {
            // Each timer is only armed on first use; afterwards, once passed, it re-arms and marks
            // one step. The left delay is 500 plus nextInt() % 750, which keeps the sign, so it
            // spans -249 to 1249 ms; the right spans 251 to 1249 ms.
            this.nextLeftTime = now + 500L + (long)(BitmapFont.random.nextInt() % 750);
         } else if(now > this.nextLeftTime) {
            this.nextLeftTime = now + 500L + (long)(BitmapFont.random.nextInt() % 750);
            leftStep = true;
         }

         boolean rightStep = false;
         if(this.nextRightTime == -1L) {
            this.nextRightTime = now + 750L + (long)(BitmapFont.random.nextInt() % 500);
         } else if(now > this.nextRightTime) {
            this.nextRightTime = now + 750L + (long)(BitmapFont.random.nextInt() % 500);
            rightStep = true;
         }

         byte leftHigh = 0;
         byte leftLow = 0;
         byte rightHigh = 0;
         byte rightLow = 0;
         // An idle arm starts a sequence when nextInt() % 3 is non-zero, about two calls in three,
         // with a random direction; on the last stage about one start in four takes the alternate
         // sequence.
         if(this.leftFrame == -1 && BitmapFont.random.nextInt() % 3 != 0) {
            this.leftDir = BitmapFont.random.nextInt() % 2 == 0?-1:1;
            if(this.level == this.stageLevels[2] && BitmapFont.random.nextInt() % 4 == 0) {
               this.leftFrame = this.alternateFrame;
            } else {
               this.leftFrame = this.defaultFrame;
            }
         }

         // A step moves two bytes on; the pair at the position gives the high and low offsets, and
         // a 127 in either ends the sequence with zero offsets for this call.
         if(this.leftFrame != -1) {
            if(leftStep) {
               this.leftFrame += 2;
            }

            leftHigh = GameCanvas.memory[this.leftFrame];
            leftLow = GameCanvas.memory[this.leftFrame + 1];
            if(leftHigh == 127 || leftLow == 127) {
               this.leftFrame = -1;
               leftHigh = 0;
               leftLow = 0;
            }
         }

         if(this.rightFrame == -1 && BitmapFont.random.nextInt() % 3 != 0) {
            this.rightDir = BitmapFont.random.nextInt() % 2 == 0?-1:1;
            if(this.level == this.stageLevels[2] && BitmapFont.random.nextInt() % 4 == 0) {
               this.rightFrame = this.alternateFrame;
            } else {
               this.rightFrame = this.defaultFrame;
            }
         }

         if(this.rightFrame != -1) {
            if(rightStep) {
               this.rightFrame += 2;
            }

            rightHigh = GameCanvas.memory[this.rightFrame];
            rightLow = GameCanvas.memory[this.rightFrame + 1];
            if(rightHigh == 127 || rightLow == 127) {
               this.rightFrame = -1;
               rightHigh = 0;
               rightLow = 0;
            }
         }

         // The bytes are signed, so each lower one is masked to keep a negative value from
         // sign-extending over the higher bytes. The (byte) casts in paintCharacters recover each.
         return leftHigh << 24 | (leftLow & 255) << 16 | (rightHigh & 255) << 8 | rightLow & 255;
      }
   }

   static {
      curveOffsets = new int[]{50, 50, 34, 19, 8, -3, -12};
      topOffset = 29;
      rowGap = 18;
      pieceBaseY = 30;
      sideOffset = 40;
      liftHeight = 38;
      rowSpacing = 7;
      markerOffsetY = 0;
   }

   // meter value below which the current phase is lost, or -1 if there is none
   private int threshold() {
      // Phase 2 gives 1 * 2000 - 800 = 1200, phase 5 gives 7200 and phase 6 gives 9200; phases 0
      // and 1 come out negative and return -1.
      int value = (this.phase - 1) * 10000 / 5 - 800;
      if(value < 0) {
         return -1;
      } else {
         return value;
      }
   }

   private void recalcDrainRate() {
      // The base rate grows from 600 at level 15 by 1500 per 45 levels and is scaled by (4 +
      // phase) / 10, so level 37 at phase 3 gives 1333 * 7 / 10 = 933.
      this.drainRate = ((this.level - 15) * 1500 / 45 + 600) * (4 + this.phase) / 10;
   }

   /**
    * While finished is set, which stays true from a won stage into the next until a loss, the
    * score is the current level; after a loss it is the previous stage's level, or 0 on the first
    * stage.
    */
   public int getScore() {
      int score = 0;
      if(this.finished) {
         score = this.level;
      } else if(this.level == this.stageLevels[0]) {
         score = 0;
      } else if(this.level == this.stageLevels[1]) {
         score = this.stageLevels[0];
      } else if(this.level == this.stageLevels[2]) {
         score = this.stageLevels[1];
      }

      return score;
   }
}
