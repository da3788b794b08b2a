/*
 * Draws one frame of a sprite by clipping a cell out of larger images. The frame layout comes from
 * the image sizes when dataOffset is -1, as the constructor sets it, and otherwise from a table in
 * GameCanvas's shared memory at dataOffset. Animation steps through frameTimes pairs in advance,
 * which paint calls when flag 0x80 is set. Sprites without images are handed to the scene's
 * paintSprite.
 */
package fensaro.mengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet extends Sprite {

	/**
	 * Clip rectangle saved and restored by paint, shared by all sheets.
	 */
	protected static int[] clipBuffer = new int[4];  

	private int[] frameTimes;
	private int flags;
	private int elapsed;
	private int frameIndex;

	protected Image[] frames;
	/**
	 * Two ints per image: its width, then the cumulative frame count up to and including it, or -1
	 * when counts come from the table.
	 */
	protected int[] frameBounds;
	protected int frameCount;
	protected int currentFrame;
	protected Scene fallbackRenderer;
	protected int dataOffset; 

	public SpriteSheet( Image frame, int w, int h ) {

		super( w, h );
		initFrames( new Image[]{ frame }, -1, false );

	}

	private void initFrames( Image[] newFrames, int newDataOffset, boolean skipSetup ) {

		dataOffset = newDataOffset;

		if( newFrames != null && ! skipSetup )
			setFrames( newFrames );

		flags = 0x01;
	}

	public void setFrame( int newFrame ) {
		currentFrame = newFrame;
	}

	public void resetAnimation(  ) {

		elapsed = 0;
		frameIndex = 0;
	}

	/**
	 * Moves at most one pair per call. elapsed is not reset on a step, so each delay is compared
	 * with the time since resetAnimation. At the last pair the sheet stays put, or starts over
	 * when flag 0x02 is set. Example: with {100, 0, 250, 1} the first call after 100 ms have
	 * accumulated steps to the second pair.
	 */
	public void advance( int time ) {

		// frameTimes holds pairs of delay and frame number; a sprite without them does not animate.
		if( frameTimes == null )
			return;

		int delay = frameTimes[frameIndex];

		if( elapsed >= delay ) {

			// This is the number of entries left from frameIndex, so 2 means the last pair.
			int frame = frameTimes.length - frameIndex;

			if( frame == 2 ) {  
				
				if( ( flags & 0x02 ) != 0 )
					resetAnimation();

				return;
			}

			frameIndex += 2;
		}

		elapsed += time;
	}

	/**
	 * Example: with 16 by 16 cells, images of 64 by 32 and 32 by 16 hold 8 and 2 frames, so
	 * frameBounds becomes {64, 8, 32, 10}.
	 */
	public void setFrames( Image[] newFrames ) {

		int frameGroupCount = newFrames.length;

		frameBounds = new int[ 2 * frameGroupCount ];


		int frameGroupIdx = 0;

		boolean isUniform = true;  
		boolean isCountDefined = false;

		// Table layout: byte 2 is the cell count, byte 3 the frame count, and byte 4 holds flags,
		// bit 0 for a uniform grid and bit 2 for a stored frame count; seven-byte cells and
		// two-byte frame entries follow from byte 5.
		if( dataOffset != -1 ) {

			byte[] memory = GameCanvas.getMemory();
			int infoByte = memory[dataOffset + 4];

			isUniform =  ( infoByte & 1 ) != 0;
			isCountDefined = ( infoByte & 4 ) != 0;
		}

		frameCount = 0;
		for( frameGroupIdx = 0; frameGroupIdx < frameGroupCount; ++frameGroupIdx ) {
			Image frameGroup = newFrames[frameGroupIdx];

			int w = frameGroup.getWidth();
			int h = frameGroup.getHeight();


			if( isUniform && ! isCountDefined ) {

				int framesPerRow = w / width;
				int framesPerCol = h / height;


				frameCount += (framesPerRow * framesPerCol);


				frameBounds[2 * frameGroupIdx + 1] = frameCount;
			} else {

				frameBounds[2 * frameGroupIdx + 1] = -1;  
			}

			frameBounds[2 * frameGroupIdx + 0] = w;
		}

		// A stored count replaces the one computed from image sizes.
		if( isCountDefined )
			frameCount = GameCanvas.getMemory()[dataOffset + 3];

		frames = newFrames;
	}

	public final void paint( Graphics g ) {

		if( visible ) {

			int sx = - g.getTranslateX();
			int sy = - g.getTranslateY();
			int sw = GameCanvas.getScreenWidth();
			int sh = GameCanvas.getScreenHeight();

			// Skips the sprite when it lies wholly outside the visible screen, whose origin is the
			// negated translation.
			if(    ( x + width < sx )
				   ||    ( y + height < sy )
				   ||    ( x >= sx + sw )
				   ||    ( y >= sy + sh ) ) {
				return;
			}

			// Store intersected clip rect, restored after either way of painting
			BitmapFont.getClipRect( g, clipBuffer );

			if( frames != null ) {     

				byte[] memory;


				if( frameTimes != null ) {

					// Pick frame from array
					currentFrame = frameTimes[frameIndex + 1];


					if( ( flags & 0x80 ) != 0 ) {
						advance( GameCanvas.frameDelta );
					}
				}

				// Set current image frame
				int imageX = 0;
				int frameIdx = currentFrame;
				int imageIdx = 0;
				int cellCount;
				int selectedFrame;
				boolean isUniform = true;

				// Uniform frames read their cell from byte 5 + 2 * frame; other frames read it
				// after the 7 * cellCount cell bytes, and that cell's first byte names the image.
				if( dataOffset != -1 ) {

					memory = GameCanvas.getMemory();
					cellCount = memory[dataOffset + 2];  

					isUniform = ( memory[dataOffset + 4] & 1 ) != 0;

					if( isUniform ) {

						imageIdx = 0;
						selectedFrame = memory[dataOffset + 5 + ( 2 * frameIdx )];
					} else {

						selectedFrame = memory[dataOffset + 5 + ( 7 * cellCount ) + ( 2 * frameIdx )];
						imageIdx = memory[dataOffset + 5 + ( 7 * selectedFrame )];
					}

				} else {


					// Walks the cumulative counts to the image holding the frame: with {64, 8, 32,
					// 10}, frame 9 passes 8, lands in image 1 and becomes its frame 1.
					while( frameIdx >= frameBounds[2 * imageIdx + 1] ) {
						imageX = frameBounds[2 * imageIdx + 1];
						imageIdx += 1;
					}


					selectedFrame = frameIdx - imageX;
				}

				// Set own clip rect
				BitmapFont.intersectClip( g, x, y, width, height );

				int imageWidth = frameBounds[2 * imageIdx];


				int clipX, clipY, clipWidth, clipHeight, anchorX, anchorY;


				// Cells run row by row across the image: frame 1 of a 32-wide image with 16 by 16
				// cells gives clipX 16 and clipY 0, and the image is drawn at x - 16 so that cell
				// lands at x.
				if( isUniform ) {

					clipX = (selectedFrame * width) % imageWidth;
					clipY = ( (selectedFrame * width) / imageWidth ) * height;
					clipWidth = width;
					clipHeight = height;


					anchorX = 0;
					anchorY = 0;
				} else {

					memory = GameCanvas.getMemory();
					int cellOffset = dataOffset + 5 + ( 7 * selectedFrame );

					// Masking with 0xff reads each byte as 0..255.
					clipX = 0xff & memory[cellOffset + 1];
					clipY = 0xff & memory[cellOffset + 2];
					clipWidth = 0xff & memory[cellOffset + 3];
					clipHeight = 0xff & memory[cellOffset + 4];
					anchorX = 0xff & memory[cellOffset + 5];
					anchorY = 0xff & memory[cellOffset + 6];
				}


				// Drawing is narrowed to the sprite box, the cell and the screen, so only the
				// chosen cell shows.
				BitmapFont.intersectClip( g, x + anchorX, y + anchorY, clipWidth, clipHeight );
				BitmapFont.intersectClip( g, sx, sy, sw, sh );


				g.drawImage( frames[imageIdx], x - clipX + anchorX, y - clipY + anchorY, Graphics.TOP | Graphics.LEFT );

			} else {

				fallbackRenderer.paintSprite( g, this );
			}

			// Restore original clip rect
			BitmapFont.setClipRect( g, clipBuffer );
		}
	}

}
