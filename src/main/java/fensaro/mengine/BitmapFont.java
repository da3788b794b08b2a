/*
 * Measures and draws zero-terminated byte strings, either with a bitmap font cut from an image or
 * with a MIDP system Font. Fonts are registered in slots with setFontResources. selectFont caches
 * the chosen font's table layout in static fields, and getCharWidth, the width methods and the
 * drawing methods read those fields, so a font must be selected before measuring or drawing.
 * Bitmap glyphs are drawn by clipping to the glyph's box and offsetting the whole font image. The
 * clip is mirrored in static fields, which must stay in step with the Graphics clip because
 * getClipRect reads the copy, not the Graphics. Helpers save and restore translation and clip,
 * load a resource into a byte array, and read or write big-endian shorts.
 */
package fensaro.mengine;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont {
   /**
    * Scratch rect shared by saveTranslatAndClip and drawSubstring; drawSubstring overwrites it, so
    * nothing left in it survives a draw call.
    */
   private static int[] iBackupClip = new int[4];
   public static GameCanvas screenRef;
   private static MIDlet midlet;
   /**
    * Cached clip in the current translated coordinates, written by applyClip and resetClip;
    * getClipRect returns these values instead of asking the Graphics.
    */
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * Colour for the system font path, 0xFFFFFF (white); bitmap glyphs keep the colours of their
    * image.
    */
   private static int color = 16777215;
   /**
    * Holds -1 while no font is selected.
    */
   private static int fontIndex = -1;
   /**
    * Byte offset of the selected font's header inside bFontData.
    */
   private static int fontStartIndex;
   private static boolean f_fontBitmap;
   private static int iFontCount = 5;
   /**
    * Pixels added after each glyph; the width methods take off the last one.
    */
   private static int gap = 1;
   private static int spaceWidth = 3;
   /**
    * Each slot holds either an Image (bitmap font) or a Font; selectFont tells them apart with
    * instanceof.
    */
   private static Object[] iFontsBitmap = new Object[iFontCount];
   /**
    * One table shared by all bitmap fonts; each font's header starts at its iFontOffset entry.
    */
   private static byte[] bFontData;
   private static int[] iFontOffset = new int[iFontCount];
   private static Font systemFont;
   /**
    * ANCHOR_CENTER (-1) is handled here and centres text horizontally on the screen; the other
    * values equal the MIDP Graphics anchor constants.
    */
   public static int ANCHOR_CENTER = -1;
   public static int ANCHOR_UNSET = 0;
   public static int ANCHOR_BASELINE = 64;
   public static int ANCHOR_BOTTOM = 32;
   public static int ANCHOR_NONE = 0;
   public static int ANCHOR_HCENTER = 1;
   public static int ANCHOR_VCENTER = 2;
   public static int ANCHOR_LEFT = 4;
   public static int ANCHOR_RIGHT = 8;
   public static int ANCHOR_DEFAULT = 0;
   public static int ANCHOR_TOP = 16;
   private static boolean f_Small;
   private static boolean f_Big;
   private static boolean f_BigAltL;
   private static boolean f_Digits;
   private static boolean f_Misc;
   /**
    * Offsets into the 2-byte glyph entries, relative to the table start; selectFont shifts them so
    * that 2*ch can be added directly.
    */
   private static int iOffsetBigChars;
   private static int iOffsetNumericChars;
   private static int iOffsetMisc;
   private static int baseY;
   private static byte[] bBuffer = new byte[1024];
   public static Random random = new Random(System.currentTimeMillis());
   private static StringBuffer fixedFormatSB = new StringBuffer(25);


   /**
    * Only the first MIDlet given is kept; later calls are ignored.
    */
   public static void setMidlet(MIDlet newMidlet) {
      if(midlet == null) {
         midlet = newMidlet;
      }

   }


   public static MIDlet getMidlet() {
      return midlet;
   }

   /**
    * state needs at least six ints: translate x and y, then the cached clip x, y, width and
    * height.
    */
   public static void saveTranslatAndClip(Graphics g, int[] state) {
      state[0] = g.getTranslateX();
      state[1] = g.getTranslateY();
      getClipRect(g, iBackupClip);
      state[2] = iBackupClip[0];
      state[3] = iBackupClip[1];
      state[4] = iBackupClip[2];
      state[5] = iBackupClip[3];
   }

   public static void restoreTranslatAndClip(Graphics g, int[] state) {
      // Graphics.translate is relative, so the difference is applied to get back the saved
      // translation before the clip, which was saved in those coordinates, is reapplied.
      g.translate(state[0] - g.getTranslateX(), state[1] - g.getTranslateY());
      applyClip(g, state[2], state[3], state[4], state[5]);
   }

   /**
    * Resets only the cached values to the full screen; the Graphics clip is left unchanged and
    * canvas is not read.
    */
   public static void resetClip(Canvas canvas) {
      clipX = 0;
      clipY = 0;
      clipWidth = GameCanvas.getScreenWidth();
      clipHeight = GameCanvas.getScreenHeight();
   }

   /**
    * Reads the cache, not g, so a clip set straight on the Graphics does not show up here.
    */
   public static void getClipRect(Graphics g, int[] rect) {
      rect[0] = clipX;
      rect[1] = clipY;
      rect[2] = clipWidth;
      rect[3] = clipHeight;
   }

   public static void setClipRect(Graphics g, int[] array) {
	   applyClip(g, array[0], array[1], array[2], array[3]);
   }

   /**
    * Clamps the rect to the visible screen in translated coordinates, where the screen origin is
    * minus the translation, then stores it and sets it on g. Example: translation x 10, screen 240
    * wide, request x -20 and width 100: tx -10, x1 -10, x2 80, width 90.
    */
   public static void applyClip(Graphics g, int px, int py, int pw, int ph) {
      int tx = -g.getTranslateX();
      int ty = -g.getTranslateY();
      int cx = tx + GameCanvas.getScreenWidth();
      int cy = ty + GameCanvas.getScreenHeight();
      int x1 = Math.max(px, tx);
      int y1 = Math.max(py, ty);
      int x2 = Math.min(px + pw, cx);
      int y2 = Math.min(py + ph, cy);
      px = x1;
      py = y1;
      pw = x2 - x1;
      ph = y2 - y1;
      // An empty overlap becomes a zero-size clip at the screen origin, so nothing is drawn.
      if(pw <= 0 || ph <= 0) {
         px = tx;
         py = ty;
         pw = 0;
         ph = 0;
      }

      clipX = px;
      clipY = py;
      clipWidth = pw;
      clipHeight = ph;
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Intersects with the cached clip; rects that don't overlap give a size of zero or less, which
    * applyClip turns into an empty clip.
    */
   public static void intersectClip(Graphics g, int px, int py, int pw, int ph) {
	   int x1 = Math.max(px, clipX);
	    int y1 = Math.max(py, clipY);
	    int x2 = Math.min(px + pw, clipX + clipWidth);
	    int y2 = Math.min(py + ph, clipY + clipHeight);

	    applyClip(g, x1, y1, x2 - x1, y2 - y1);
   }

   /**
    * bFontData is replaced on every call, so all bitmap fonts must share one data array. The old
    * slot entry is released and gc is requested before the new one is stored.
    */
   public static void setFontResources(Image img, byte[] iData, int offset, int iFontIndex) {
      if(iFontsBitmap[iFontIndex] != null) {
         iFontsBitmap[iFontIndex] = null;
         System.gc();
      }

      iFontsBitmap[iFontIndex] = img;
      bFontData = iData;
      iFontOffset[iFontIndex] = offset;
   }

   public static int getFontIndex() {
      return fontIndex;
   }

   /**
    * Reads the selected font's flag byte and works out where each glyph group starts. The groups
    * come in the order lowercase (26 entries of 2 bytes, 52), uppercase (52), digits (10 entries,
    * 20), misc, and a missing group takes no space. Example with all groups present: uppercase at
    * 52, digits at 104, misc at 124. Then 130 (2*'A') and 96 (2*'0') are subtracted.
    */
   public static void selectFont(int iFont) {
      fontIndex = iFont;
      if(fontIndex != -1) {
         f_fontBitmap = iFontsBitmap[iFont] instanceof Image;
      }

      if(f_fontBitmap && fontIndex != -1) {
         fontStartIndex = iFontOffset[fontIndex];
         byte flags = bFontData[fontStartIndex + 2];
         f_Small = (flags & 1) != 0;
         f_Big = (flags & 2) != 0;
         f_Digits = (flags & 4) != 0;
         f_Misc = (flags & 8) != 0;
         byte smallSize = 0;
         int bigSize = 0;
         int digitSize = 0;
         if(f_Small) {
            smallSize = 52;
         }

         if(f_Big) {
            bigSize = 52;
         }

         if(f_Digits) {
            digitSize = 20;
         }

         iOffsetBigChars = smallSize;
         iOffsetNumericChars = bigSize + iOffsetBigChars;
         iOffsetMisc = digitSize + iOffsetNumericChars;
         iOffsetBigChars -= 130;
         iOffsetNumericChars -= 96;
      } else {
         // A Font slot becomes systemFont. Index -1 keeps the previous systemFont but clears the
         // bitmap offsets.
         if(!f_fontBitmap && fontIndex != -1) {
            systemFont = (Font)iFontsBitmap[iFont];
         }

         fontStartIndex = 0;
         f_Small = false;
         f_Big = false;
         f_Digits = false;
         f_Misc = false;
         iOffsetBigChars = 0;
         iOffsetNumericChars = 0;
         iOffsetMisc = 0;
      }

   }

   /**
    * Returns header byte 0 for a bitmap font; works on any slot, not only the selected one.
    */
   public static int getFontHeight(int iFont) {
      return iFontsBitmap[iFont] instanceof Image?bFontData[iFontOffset[iFont] + 0]:((Font)iFontsBitmap[iFont]).getHeight();
   }

   /**
    * Width in pixels of one byte character in the selected font, without gap. A zero byte gives 0,
    * as does any character other than space that has no glyph, and so does an uppercase letter
    * when the font lacks the uppercase group. A space with no glyph gets spaceWidth.
    */
   public static int getCharWidth(byte ch) {
      
      	int iWidth = 0;
      	if(f_fontBitmap) {
         	// The table starts after the 4-byte header and one size byte per image row.
         	int dataStart = 4 + bFontData[fontStartIndex + 3];
         	if(ch != 0) {
            	int iOffset = -1;
            	if(f_Small && ch >= 97 && ch < 123) {
               		// Equals 2*(ch-'a'), since lowercase always comes first in the table; 'c' (99)
               		// gives 4.
               		iOffset = 2 * ch - 194;
            	} else if(ch >= 65 && ch < 91) {
               		if(f_BigAltL) {
                  		iOffset = 2 * ch - 130;
               		} else if(f_Big) {
                  		iOffset = iOffsetBigChars + 2 * ch;
               		}
            	} else if(f_Digits && ch >= 48 && ch < 58) {
               		iOffset = iOffsetNumericChars + 2 * ch;
            	} else {
               		int charIndex = findGlyphIndex(ch, dataStart + iOffsetMisc);
               		if(f_Misc && charIndex != -1) {
                  		// charIndex counts bytes in the 3-byte misc entries, and the +1 skips the
                  		// character byte; the lookup runs even when f_Misc is false.
                  		iOffset = iOffsetMisc + charIndex + 1;
               		}
            	}

            	if(iOffset != -1) {
               		// The byte after the x position holds the width; for misc entries iOffset
               		// already points past the character byte.
               		iWidth = bFontData[fontStartIndex + dataStart + iOffset + 1];
            	} else if(ch == 32) {
               		iWidth = spaceWidth;
            	} else if(ch == 10 || ch == 13) {
               	iWidth = 0;
            	}
         	}
      	} else {
         	iWidth = systemFont.charWidth((char)ch);
      	}

	   return iWidth;
   }


   // Searches the 3-byte entries of the extra glyph table; the table ends with -1
   private static int findGlyphIndex(int ch, int start) {
      int base = iFontOffset[fontIndex];
      int pos = start;

      while(bFontData[base + pos] != -1) {
         if(ch == bFontData[base + pos]) {
            // The result is a byte distance from start, so a multiple of 3.
            return pos - start;
         }

         pos += 3;
      }

      return -1;
   }

   /**
    * Counts bytes up to the zero terminator; a string with no terminator runs off the array and
    * throws.
    */
   public static int getStringLength(byte[] iMessage, int iStringIndex) {
      int length = 0;

      for(byte ch = iMessage[iStringIndex]; ch != 0; ch = iMessage[iStringIndex]) {
         ++length;
         ++iStringIndex;
      }

      return length;
   }

   /**
    * Measures characters startIdx to endIdx-1, stopping early at a zero byte. Example with gap 1
    * and widths 4 and 5: 4+1+5+1-1 = 10.
    */
   public static int getSubstringWidth(byte[] data, int offset, int startIdx, int endIdx) {
      if(f_fontBitmap) {
         int width = 0;
         int end = offset + endIdx;
         byte ch = data[offset + startIdx];

         // offset is advanced instead of startIdx, but end was fixed before the loop, so at most
         // endIdx - startIdx characters are counted.
         for(; ch != 0 && offset + startIdx < end; ++offset, ch = data[offset + startIdx]) {
            width += getCharWidth(ch) + gap;
         }

         return width - (width > 0?gap:0);
      } else {
         // Builds the whole zero-terminated string and passes startIdx and a length of endIdx -
         // startIdx to Font.substringWidth.
         int length = getStringLength(data, offset);
         String text = new String(data, offset, length);
         return systemFont.substringWidth(text, startIdx, endIdx - startIdx);
      }
   }

   public static int getStringWidth(byte[] data, int offset) {
      int width;
      if(!f_fontBitmap) {
         int length = getStringLength(data, offset);
         width = 0;

         // A null systemFont gives a width of 0 instead of an exception.
         try {
            String text = new String(data, offset, length);
            width = systemFont.stringWidth(text);
         } catch (NullPointerException e) {
            width = 0;
         }
      } else {
         int total = 0;

         for(byte ch = data[offset]; ch != 0; ch = data[offset]) {
            total += getCharWidth(ch) + gap;
            ++offset;
         }
         
         width = total - (total > 0?gap:0);
      }
      return width;
   }
   
   /**
    * The bitmap path keeps only the char's low byte and wraps it in a one-character
    * zero-terminated array.
    */
   public static void drawChar(Graphics g, char cChar, int cX, int cY, int cAnchor) {
	    if (f_fontBitmap) {
	        byte[] single = new byte[2];
	        single[0] = (byte)cChar;
	        single[1] = 0;
	        drawString(g, single, 0, cX, cY, 0, cAnchor);
	    } else {
	        g.setFont(systemFont);
	        g.setColor(color);
	        // As in drawString, the centre anchor centres on the screen.
	        if (cAnchor == ANCHOR_CENTER) {
	            cX = (GameCanvas.getScreenWidth() - systemFont.charWidth(cChar)) / 2;
	            cAnchor = 0;
	        }
	        g.drawChar(cChar, cX, cY, cAnchor);
	    }
	}


   /**
    * Draws characters startIdx to endIdx-1 with the left edge at iX and the glyph top at iY;
    * bitmap fonts stop early at a zero byte. The layout is read straight from the font header, not
    * from selectFont's cached offsets, but fontIndex must still be set.
    */
   public static void drawSubstring(Graphics g, byte[] bData, int iOffsetBase, int iX, int iY, int iStartIdx, int iEndIdx) {
      if(f_fontBitmap) {
         int lineIndex = 0;
         // Each glyph narrows the clip, so the caller's clip is saved here and set back before
         // each glyph and at the end.
         getClipRect(g, iBackupClip);
         int start = iFontOffset[fontIndex];
         Image image = (Image)iFontsBitmap[fontIndex];
         // Font header: glyph height, vertical padding, flags, number of image rows
         byte charHeight = bFontData[start];
         byte padding = bFontData[start + 1];
         byte flags = bFontData[start + 2];
         byte rowCount = bFontData[start + 3];
         int dataStart = 4 + rowCount;
         // Flag bits: 1 lowercase, 2 uppercase, 4 digits, 8 misc.
         int hasLower = (flags & 1) != 0 ? 1 : 0;
         int hasUpper = (flags & 2) != 0 ? 1 : 0;
         int hasDigits = (flags & 4) != 0 ? 1 : 0;
         int hasMisc = (flags & 8) != 0 ? 1 : 0;
         int lowerCount = hasLower != 0 ? 26 : 0;
         int upperCount = hasUpper != 0 ? 26 : 0;
         // fixedCount glyphs take 2 bytes each, and the misc table starts right after them.
         int fixedCount = lowerCount + upperCount + (hasDigits != 0 ? 10 : 0);
         int end = iOffsetBase + iEndIdx;
         int ch = bData[iOffsetBase + iStartIdx];

         for(; ch != 0 && iOffsetBase + iStartIdx < end; ++iOffsetBase, ch = bData[iOffsetBase + iStartIdx]) {
            // The lookup uses the unshifted character code and runs for every character.
            int miscIndex = findGlyphIndexSafe(ch, dataStart + 2 * fixedCount);
            // After subtracting 'a', lowercase lies in 0..25, 'A'..'Z' in -32..-7, '0'..'9' in
            // -49..-40 and space at -65.
            ch -= 97;
            int isLower = hasLower != 0 && ch >= 0 && ch < 26 ? 1 : 0;
            int isUpper = hasUpper != 0 && ch >= -32 && ch < -6 ? 1 : 0;
            int isDigit = hasDigits != 0 && ch >= -49 && ch <= -40 ? 1 : 0;
            if(isLower != 0 || isUpper != 0 || isDigit != 0 || (hasMisc != 0 && miscIndex != -1)) {
               int glyph;
               int entry;
               if(isLower != 0) {
                  glyph = ch;
                  entry = 2 * glyph;
               } else if(isUpper != 0) {
                  // Glyph numbers run through the image in table order, with uppercase after
                  // lowercase; 'B' (ch -31) with a lowercase group gives 26+1 = 27.
                  glyph = lowerCount + ch + 32;
                  entry = 2 * glyph;
               } else if(isDigit != 0) {
                  glyph = lowerCount + upperCount + ch + 49;
                  entry = 2 * glyph;
               } else {
                  // miscIndex/3 is the misc entry number, and the +1 skips the character byte to
                  // reach the x position.
                  glyph = fixedCount + miscIndex / 3;
                  entry = 2 * fixedCount + miscIndex + 1;
               }

               // Find the image row that holds the glyph
               int row = 0;
               // Each row holds rowSize glyphs, so whole rows are subtracted until the glyph fits.
               // Example: row sizes 20 and 20 and glyph 27 give row 1.
               for(int r = 0; r < rowCount; ++r) {
                  byte rowSize = bFontData[start + 4 + r];
                  if(glyph < rowSize) {
                     break;
                  }

                  ++row;
                  glyph -= rowSize;
               }

               int glyphX = 255 & bFontData[start + dataStart + entry];
               // Each image row is charHeight plus padding above and below; with charHeight 8,
               // padding 1 and row 2 this gives 20. lineIndex stays 0.
               int glyphY = (2 * lineIndex + row) * (charHeight + 2 * padding);
               byte glyphWidth = bFontData[start + dataStart + entry + 1];
               setClipRect(g, iBackupClip);
               // Clips to the glyph box, then draws the whole image shifted so the glyph's x and
               // row top land at iX and iY-padding.
               intersectClip(g, iX, iY - padding, glyphWidth, charHeight + 2 * padding);
               g.drawImage(image, iX - glyphX, iY - padding - glyphY, Graphics.LEFT | Graphics.TOP);
               iX += glyphWidth + gap;
            } else if(ch == -65) {
               // space
               iX += 3 + gap;
            }
         }

         setClipRect(g, iBackupClip);
      } else {
         	g.setFont(systemFont);
         	g.setColor(color);

         	for(int pos = iOffsetBase + iStartIdx; pos < iOffsetBase + iStartIdx + (iEndIdx - iStartIdx); ++pos) {
            	// At most iEndIdx - iStartIdx characters are drawn, with no stop at a zero byte.
            	byte ch = bData[pos];
            	drawChar(g, (char)(ch & 255), iX, iY, 0);
            	iX += getCharWidth(ch);
         	}
      	}
   }

   /**
    * ANCHOR_CENTER centres the text on the screen width and ignores x. The bitmap path ignores the
    * other anchors and draws from the left and top, while the system path passes anchor on to
    * Graphics.drawString.
    */
   public static void drawString(Graphics g, byte[] data, int offset, int x, int y, int iStartIdx, int anchor) {
      if(f_fontBitmap) {
         if(anchor == ANCHOR_CENTER) {
            x = (GameCanvas.getScreenWidth() - getStringWidth(data, offset)) / 2;
         }

         drawSubstring(g, data, offset, x, y, 0, getStringLength(data, offset));
      } else {
         int length = getStringLength(data, offset);
         g.setFont(systemFont);
         int drawAnchor = anchor;
         String text = new String(data, offset, length);
         // -1 is not a MIDP anchor, so centring switches to anchor 0 at the computed x.
         if(anchor == ANCHOR_CENTER) {
            try {
               int textWidth = systemFont.stringWidth(text);
               x = (GameCanvas.getScreenWidth() - textWidth) / 2;
               drawAnchor = 0;
            } catch (NullPointerException e) {
            }
         }

         g.setColor(color);
         g.drawString(text, x, y, drawAnchor);
      }

   }

   /**
    * Same search as findGlyphIndex, but any exception, such as reading past the array before a -1
    * terminator turns up, gives -1.
    */
   private static int findGlyphIndexSafe(int ch, int start) {
      int pos;
      try {
         int base = iFontOffset[fontIndex];
         pos = start;

         while(true) {
            byte entry;
            try {
               entry = bFontData[base + pos];
            } catch (Exception e) {
               return -1;
            }

            if(entry == -1) {
               return -1;
            }

            if(ch == entry) {
               break;
            }

            pos += 3;
         }
      } catch (Exception e) {
         return -1;
      }

      return pos - start;
   }

   /**
    * With hasSize, the first 4 bytes are a big-endian int counting the whole resource including
    * itself, so size 100 copies 96 bytes. Otherwise, or when the size is 0, bytes are copied until
    * end of stream. Any exception, such as a missing resource or a buffer that is too small, is
    * swallowed and leaves the buffer partly filled.
    */
   public static void loadResource(String name,  byte[] buffer, boolean hasSize) {
      InputStream in = name.getClass().getResourceAsStream(name);
      DataInputStream dataIn = new DataInputStream(in);

      try {
         int size = hasSize?dataIn.readInt():0;
         if(size != 0) {
            int count = size - 4;

            for(int i = 0; i < count; ++i) {
               // Reads from the underlying stream directly; readInt has already consumed exactly
               // the 4 size bytes from it.
               buffer[i] = (byte)in.read();
            }
         } else {
            int value = 0;
            int i = 0;

            while(value != -1) {
               value = in.read();
               if(value != -1) {
                  buffer[i] = (byte)value;
               }

               ++i;
            }
         }
      } catch (Exception e) {
      }

      try {
         dataIn.close();
      } catch (Exception e) {
      }

   }

   /**
    * Big-endian short at offset + 2*index. Bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2 after
    * the cast.
    */
   public static final short readShortIndexed(byte[] data, int offset, int index) {
      int pos = offset + 2 * index;
      return (short)(((255 & data[pos]) << 8) + (255 & data[pos + 1]));
   }

   /**
    * Same as readShortIndexed with index 0.
    */
   public static short readShort(byte[] data, int offset) {
      return (short)(256 * (255 & data[offset]) + (255 & data[offset + 1]));
   }

   /**
    * Inverse of readShort: high byte first, then low byte.
    */
   public static void writeShort(byte[] data, int offset, short iData) {
      data[offset] = (byte)(iData >> 8);
      data[offset + 1] = (byte)(iData & 255);
   }

   public static void setBaseY(int iBaseY) {
      baseY = iBaseY;
   }
}
