package fensaro;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import fensaro.mengine.SpriteSheet;
import fensaro.mengine.BitmapFont;
import fensaro.mengine.GameCanvas;

public class Widget {

	private int kind;
	private int left;
	private int top;
	private int scrollOffsetX;
	private int scrollOffsetY;
	private int width;
	private int maxWidth;
	private int maxDisplayWidth;
	private int height;
	private int y = 0;
	private int originX;
	private Vector children;
	private SpriteSheet sprite;
	private int frame;
	private int colorRed;
	private int colorGreen;
	private int colorBlue;
	private int textIndex;
	private int fontType;
	private int decimalFontType;
	private int selectedIndex;
	private int lineHeight;
	private boolean drawFocusRect;
	private int textX;
	private int textY;
	private int scrollIndex;
	private SpriteSheet arrows;
	public int firstVisibleIndex;
	private int offsetX;
	private int arrowOffsetX;
	private boolean shiftText;
	private byte[] byteString;
	private int intString;
	private int cursorIndex;
	private int textWidth;
	private int gapWidth;
	private boolean scrolling;
	private long scrollTime;
	private int marqueeOffset;
	private int lastKey;
	private int keyRepeat;
	private int scrollDirection;
	private int scrollSubPixels;
	private long scrollStartTime;
	private int maxChar;
	private int currentValue;
	private int minValue;
	private int maxValue;
	private int incValue;
	private int visibleCount;
	private int arrowX;
	private int listOffset;
	private int[] clipParams;
	public int arrowOffsetY = 0;
	private static int keyDirectionBits = 0;

	public Widget() {
		keyDirectionBits = 0;
		scrollOffsetY = 0;
		scrollOffsetX = 0;
	}

	public void paint(Graphics g) {
		if (clipParams != null) {
			BitmapFont.saveTranslatAndClip(g, clipParams);
			BitmapFont.applyClip(
				g,
				0,
				0,
				GameCanvas.getScreenHeight(),
				GameCanvas.getScreenWidth());
		}
		switch (kind) {
			case 1 :
				paintChildren(g);
				break;
			case 2 :
				paintList(g);
				break;
			case 3 :
				paintSprite(g);
				break;
			case 4 :
				paintFillRect(g);
				break;
			case 5 :
				paintText(g);
				break;
			case 6 :
				paintSoftKey(g);
				break;
			case 7 :
				paintMenu(g);
				break;
			case 8 :
				paintTable(g);
				break;
			case 9 :
				paintInput(g);
				break;
			case 11 :
				paintNumber(g);
		}
		if (clipParams != null) {
			BitmapFont.restoreTranslatAndClip(g, clipParams);
		}
	}

	public boolean handleKey(int key) {
		switch (kind) {
			case 1 :
				return handleChildKey(key);
			case 2 :
				return handleListKey(key);
			case 7 :
				return handleMenuKey(key, true);
			case 8 :
				return handleRowKey(key);
			case 9 :
				return handleInputKey(key);
			case 11 :
				return handleSpinnerKey(key);
		}
		return false;
	}

	public void update() {
		switch (kind) {
			case 1 :
				updateChildren();
				break;
			case 2 :
				updateList();
				break;
			case 5 :
				tickText();
				break;
			case 7 :
				tickMenu();
				break;
			case 8 :
				updateRows();
				break;
			case 9 :
				tickInput();
				break;
			case 11 :
				tickNone();
		}
	}

	// bits 1/2: up/down held, bits 4/8: left/right held
	public static void setPadDirection(int horizontal, int vertical) {
		if (horizontal == 0) {
			keyDirectionBits &= ~0xc;
		} else if (horizontal == -1) {
			keyDirectionBits |= 4;
		} else if (horizontal == 1) {
			keyDirectionBits |= 8;
		}
		if (vertical == 0) {
			keyDirectionBits &= ~3;
		} else if (vertical == -1) {
			keyDirectionBits |= 1;
		} else if (vertical == 1) {
			keyDirectionBits |= 2;
		}
	}

	public void moveTo(int x, int y) {
		if (x == -1) {
			x = left;
		}
		if (y == -1) {
			y = top;
		}
		switch (kind) {
			case 1 :
				moveChildren(x, y);
				break;
			case 2 :
				moveList(x, y);
				break;
			case 3 :
				moveSprite(x, y);
				break;
			case 8 :
				moveRows(x, y);
				break;
			default :
				left = x;
				top = y;
		}
	}

	public void addOffset(int x, int y) {
		scrollOffsetX += x;
		scrollOffsetY += y;
	}

	public void setClipEnabled(boolean enabled) {
		if (enabled) {
			clipParams = null;
		} else {
			clipParams = new int[6];
		}
	}

	public void centerY(int y1, int y2) {
		int min = Math.min(y1, y2);
		int y = (Math.abs(y2 - y1) >> 1) - (height >> 1) + min;
		if (y < min) {
			moveTo(-1, min);
		} else {
			moveTo(-1, y);
		}
	}

	public void centerX(int x1, int x2) {
		if (kind == 2) {
			moveListAligned(x1, x2);
		} else {
			int min = Math.min(x1, x2);
			int x = (Math.abs(x2 - x1) >> 1) - (width >> 1) + min;
			if (x < min) {
				moveTo(min, -1);
			} else {
				moveTo(x, -1);
			}
		}
	}

	public int getX() {
		return left;
	}

	public int getY() {
		return top;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void makeGroup() {
		kind = 1;
		left = 0;
		top = 0;
		width = GameCanvas.getScreenWidth();
		height = GameCanvas.getScreenHeight();
		children = new Vector();
	}

	public void add(Widget obj) {
		obj.moveTo(obj.getX() + left, obj.getY() + top);
		children.addElement(obj);
	}

	private void moveChildren(int x, int y) {
		int xDiff = x - left;
		left = x;
		int yDiff = y - top;
		top = y;
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			Widget obj = (Widget) items.nextElement();
			obj.moveTo(obj.getX() + xDiff, obj.getY() + yDiff);
		}
	}

	private void paintChildren(Graphics g) {
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			((Widget) items.nextElement()).paint(g);
		}
	}

	private boolean handleChildKey(int key) {
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			if (((Widget) items.nextElement()).handleKey(key)) {
				return true;
			}
		}
		return false;
	}

	private void updateChildren() {
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			((Widget) items.nextElement()).update();
		}
	}

	public void setImage(int spriteId, int spriteFrame, int x, int y) {
		kind = 3;
		left = x;
		top = y;
		sprite = GameScreen.createPiece(spriteId);
		frame = spriteFrame;
		width = sprite.width;
		height = sprite.height;
		sprite.setPosition(x, y);
	}

	private void paintSprite(Graphics g) {
		int x = sprite.x;
		int y = sprite.y;
		sprite.x += scrollOffsetX;
		sprite.y += scrollOffsetY;
		if (frame >= 0) {
			sprite.setFrame(frame);
			sprite.paint(g);
		}
		sprite.x = x;
		sprite.y = y;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getFrame() {
		return frame;
	}

	private void moveSprite(int x, int y) {
		left = x;
		top = y;
		sprite.setPosition(x, y);
	}

	public void setBackground(int red, int green, int blue) {
		kind = 4;
		left = 0;
		top = 0;
		width = GameCanvas.getScreenWidth();
		height = GameCanvas.getScreenHeight();
		colorRed = red;
		colorGreen = green;
		colorBlue = blue;
	}

	public void setFillRect(
		int x,
		int y,
		int width,
		int height,
		int red,
		int green,
		int blue) {
		kind = 4;
		left = x;
		top = y;
		this.width = width;
		this.height = height;
		colorRed = red;
		colorGreen = green;
		colorBlue = blue;
	}

	private void paintFillRect(Graphics g) {
		g.setColor(colorRed, colorGreen, colorBlue);
		g.fillRect(left + scrollOffsetX, top + scrollOffsetY, width, height);
	}

	public void setList(
		Vector items,
		int x,
		int y,
		int itemHeight,
		int maxHeight,
		boolean fixedHeight) {
		setListFull(items, x, y, itemHeight, maxHeight, fixedHeight, true);
	}

	public void setListFull(
		Vector items,
		int x,
		int y,
		int itemHeight,
		int maxHeight,
		boolean fixedHeight,
		boolean drawFocusRect) {
		kind = 2;
		left = x;
		top = y;
		lineHeight = itemHeight;
		children = items;
		firstVisibleIndex = 0;
		selectedIndex = 0;
		arrowOffsetX = 0;
		listOffset = 0;
		this.drawFocusRect = drawFocusRect;
		arrows = GameScreen.createPiece(7);
		int real = items.size() * itemHeight;
		height = Math.min(real, maxHeight);
		if (fixedHeight && maxHeight < real) {
			height =
				((maxHeight - 2 * (arrows.height - 1)) / itemHeight)
					* itemHeight
					+ 2 * arrows.height;
		}
		width = 0;
		Enumeration itemEnum = items.elements();
		while (itemEnum.hasMoreElements()) {
			Widget item = (Widget) itemEnum.nextElement();
			if (width < item.getWidth()) {
				width = item.getWidth();
			}
		}
		width += GameCanvas.getScreenWidth() - x;
		int i = 0;
		itemEnum = children.elements();
		while (itemEnum.hasMoreElements()) {
			Widget item = (Widget) itemEnum.nextElement();
			item.moveTo(x + 5, y + i * itemHeight);
			i++;
		}
	}

	public int getSelected() {
		return selectedIndex;
	}

	public void setSelected(int index) {
		int ht = height;
		if (children.size() * lineHeight > ht) {
			ht -= 2 * arrows.height;
		}
		if (index < firstVisibleIndex) {
			firstVisibleIndex = index;
		} else {
			if (index >= firstVisibleIndex + ht / lineHeight) {
				firstVisibleIndex += index - (firstVisibleIndex + ht / lineHeight - 1);
			}
		}
		selectedIndex = index;
	}

	private void moveList(int x, int y) {
		int xDiff = x - left;
		int yDiff = y - top;
		left = x;
		top = y;
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			Widget item = (Widget) items.nextElement();
			item.moveTo(item.getX() + xDiff, item.getY() + yDiff);
		}
	}

	private void moveListAligned(int x1, int x2) {
		int min = Math.min(x1, x2);
		int x = (Math.abs(x2 - x1) >> 1) - (width >> 1) + min;
		if (x < min) {
			moveTo(min, -1);
		} else {
			moveTo(x, -1);
		}
	}

	private void paintList(Graphics g) {
		int params[] = new int[6];
		int y = 0;
		int ht = height;
		if (children.size() * lineHeight > ht) {
			ht -= 2 * arrows.height;
			y += arrows.height;
		}
		int i = 0;
		BitmapFont.saveTranslatAndClip(g, params);
		int h = height;
		if (children.size() * lineHeight > ht) {
			BitmapFont.intersectClip(
				g,
				left,
				top + arrows.height,
				width,
				height - 2 * arrows.height - 1);
			h -= arrows.height;
		} else {
			BitmapFont.intersectClip(g, left, top, width, height - 1);
		}
		try {
			while (y < h) {
				Widget item = (Widget) children.elementAt(firstVisibleIndex + i);
				item.centerY(top + y, top + y + lineHeight);
				if (drawFocusRect && firstVisibleIndex + i == selectedIndex) {
					BitmapFont.restoreTranslatAndClip(g, params);
					g.setColor(15715139);
					g.fillRect(left, top + y, width + 1, lineHeight);
					g.setColor(62, 180, 254);
					g.fillRect(left + 1, top + y + 1, width, lineHeight - 2);
					if (children.size() * lineHeight > ht) {
						BitmapFont.intersectClip(
							g,
							left,
							top + arrows.height,
							width,
							height - 2 * arrows.height - 1);
					} else {
						BitmapFont.intersectClip(
							g,
							left,
							top,
							width,
							height - 1);
					}
				}
				item.paint(g);
				y += lineHeight;
				i++;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		BitmapFont.restoreTranslatAndClip(g, params);
	}

	private boolean handleListKey(int key) {
		int ht = height;
		if (children.size() * lineHeight > ht) {
			ht -= 2 * arrows.height;
		}
		switch (key) {
			case 1 :
			case 64 :
				--selectedIndex;
				if (selectedIndex < 0) {
					selectedIndex = children.size() - 1;
					firstVisibleIndex = selectedIndex - (ht / lineHeight - 1);
					if (firstVisibleIndex < 0) {
						firstVisibleIndex = 0;
					}
				} else {
					if (selectedIndex < firstVisibleIndex) {
						firstVisibleIndex = selectedIndex;
					}
				}
				return true;
			case 2 :
			case 4096 :
				++selectedIndex;
				if (selectedIndex >= children.size()) {
					selectedIndex = 0;
					firstVisibleIndex = 0;
				} else {
					if (selectedIndex >= firstVisibleIndex + ht / lineHeight) {
						++firstVisibleIndex;
					}
				}
				return true;
			default :
				Enumeration items = children.elements();
				while (items.hasMoreElements()) {
					if (((Widget) items.nextElement()).handleKey(key)) {
						return true;
					}
				}
				return false;
		}
	}

	private void updateList() {
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			((Widget) items.nextElement()).update();
		}
	}

	public void setText(int text, int fontType, int x, int y) {
		setTextFull(text, fontType, x, y, 0, false);
	}

	public void setRawText(
		byte[] byteText,
		int intText,
		int fontType,
		int x,
		int y) {
		setByteTextFull(byteText, intText, fontType, x, y, 0, false);
	}

	public void setByteTextFull(
		byte[] byteText,
		int intText,
		int fontType,
		int x,
		int y,
		int maxWidth,
		boolean shiftText) {
		kind = 5;
		this.maxWidth = maxWidth;
		left = x;
		top = y;
		BitmapFont.selectFont(fontType);
		textIndex = intText;
		width = textWidth = BitmapFont.getStringWidth(byteText, textIndex);
		scrolling = false;
		if (this.maxWidth != 0 && (width > this.maxWidth || shiftText)) {
			setClipEnabled(false);
			scrollTime = 0;
			marqueeOffset = this.maxWidth * -300;
			gapWidth =
				BitmapFont.getStringWidth(byteText, GameScreen.getEntryOffset(48));
			if (width > this.maxWidth) {
				width = this.maxWidth;
			}
			scrolling = true;
		}
		height = BitmapFont.getFontHeight(fontType);
		this.fontType = fontType;
	}

	public void setTextFull(
		int text,
		int fontType,
		int x,
		int y,
		int maxWidth,
		boolean shiftText) {
		textIndex = GameScreen.getEntryOffset(text);
		setByteTextFull(
			GameCanvas.memory,
			textIndex,
			fontType,
			x,
			y,
			maxWidth,
			shiftText);
	}

	private void paintText(Graphics g) {
		BitmapFont.selectFont(fontType);
		if (scrolling) {
			// marquee: the text is repeated, each copy followed by text 48
			int x = -marqueeOffset / 1000;
			BitmapFont.intersectClip(
				g,
				left + scrollOffsetX,
				top + scrollOffsetY,
				maxWidth + 1,
				height);
			while (x < maxWidth) {
				BitmapFont.drawString(
					g,
					GameCanvas.memory,
					textIndex,
					left + scrollOffsetX + x,
					top + scrollOffsetY,
					0,
					Graphics.LEFT | Graphics.TOP);
				int end = x + textWidth;
				BitmapFont.drawString(
					g,
					GameCanvas.memory,
					GameScreen.getEntryOffset(48),
					left + scrollOffsetX + end,
					top + scrollOffsetY,
					0,
					Graphics.LEFT | Graphics.TOP);
				x = end + gapWidth;
			}
		} else {
			BitmapFont.drawString(
				g,
				GameCanvas.memory,
				textIndex,
				left + scrollOffsetX,
				top + scrollOffsetY,
				0,
				Graphics.LEFT | Graphics.TOP);
		}
	}

	public void setTable(
		int x,
		int y,
		int maxWidth,
		int height,
		int itemHeight) {
		kind = 8;
		left = x;
		top = y;
		width = 0;
		offsetX = 0;
		this.maxWidth = maxWidth;
		this.height = height;
		originX = x;
		arrows = GameScreen.createPiece(7);
		arrowOffsetX = 0;
		lineHeight = itemHeight;
		children = new Vector();
		firstVisibleIndex = 0;
	}

	public int getOffsetX() {
		return arrowOffsetX;
	}

	public void setOffsetX(int value) {
		arrowOffsetX = value;
	}

	public void paintTable(Graphics g) {
		int params[] = new int[6];
		Widget obj = null;
		int oldY = 0;
		int max = 0;
		BitmapFont.saveTranslatAndClip(g, params);
		BitmapFont.intersectClip(g, left, top, width + 1, height + 1);
		Enumeration cols = children.elements();
		while (cols.hasMoreElements()) {
			Vector rows = (Vector) cols.nextElement();
			int y = 0;
			int index = 0;
			if (rows.size() > max) {
				max = rows.size();
			}
			try {
				while (y < height) {
					Widget item = (Widget) rows.elementAt(firstVisibleIndex + index);
					int x = item.getX();
					item.moveTo(x + offsetX, y + top + ((lineHeight - item.height) >> 1));
					item.paint(g);
					item.moveTo(x, -1);
					y += lineHeight;
					index++;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		BitmapFont.restoreTranslatAndClip(g, params);
		if (firstVisibleIndex != 0) {
			arrows.setPosition(
				left + (width >> 1) - (arrows.width >> 1) + arrowOffsetX,
				top - (arrows.height / 2) - 1 + arrowOffsetY);
			arrows.setFrame(0);
			arrows.paint(g);
		}
		Vector rows = (Vector) children.elementAt(0);
		Widget last = (Widget) rows.elementAt(rows.size() - 1);
		last.centerY(10, 10 + lineHeight);
		if ((rows.size() - firstVisibleIndex - 1) * lineHeight
			+ (last.getY() + last.getHeight() - 10)
			> height + 3) {
			arrows.setPosition(
				left + (width >> 1) - (arrows.width >> 1) + arrowOffsetX,
				top + height - (arrows.height / 2) + 4);
			arrows.setFrame(1);
			arrows.paint(g);
		}
	}

	public void addColumn(Vector row, int x, boolean centered) {
		int w = 0;
		Enumeration items = row.elements();
		while (items.hasMoreElements()) {
			int w2 = ((Widget) items.nextElement()).getWidth();
			if (w2 > w) {
				w = w2;
			}
		}
		int min = left - originX;
		int max = min + width;
		if (centered) {
			int d = w / 2;
			int odd = w & 1;
			if (x - d < min) {
				min = x - d;
			}
			if (x + d + odd > max) {
				max = x + d + odd;
			}
		} else {
			if (x < min) {
				min = x;
			}
			if (x + w > max) {
				max = x + w;
			}
		}
		if (min < 0) {
			left = originX + min;
		}
		width = max - min;
		items = row.elements();
		while (items.hasMoreElements()) {
			Widget item = (Widget) items.nextElement();
			int w3 = item.getWidth();
			if (centered) {
				item.moveTo(originX + x - (w3 >> 1), -1);
			} else {
				item.moveTo(originX + x, -1);
			}
		}
		children.addElement(row);
	}

	private void updateRows() {
		Enumeration rows = children.elements();
		while (rows.hasMoreElements()) {
			Enumeration items = ((Vector) rows.nextElement()).elements();
			while (items.hasMoreElements()) {
				((Widget) items.nextElement()).update();
			}
		}
	}

	private void moveRows(int x, int y) {
		int xDiff = x - left;
		left = x;
		top = y;
		Enumeration rows = children.elements();
		while (rows.hasMoreElements()) {
			Enumeration items = ((Vector) rows.nextElement()).elements();
			while (items.hasMoreElements()) {
				Widget item = (Widget) items.nextElement();
				item.moveTo(item.getX() + xDiff, -1);
			}
		}
	}

	private boolean handleRowKey(int key) {
		switch (key) {
			case 1 :
			case 64 :
				if (firstVisibleIndex > 0) {
					--firstVisibleIndex;
					return true;
				}
				break;
			case 2 :
			case 4096 :
				Vector rows = (Vector) children.elementAt(0);
				Widget last = (Widget) rows.elementAt(rows.size() - 1);
				last.centerY(10, 10 + lineHeight);
				if ((rows.size() - firstVisibleIndex - 1) * lineHeight
					+ (last.getY() + last.getHeight() - 10)
					> height + 3) {
					++firstVisibleIndex;
					return true;
				}
				break;
			case 4 :
			case 256 :
				if (offsetX < 0) {
					offsetX += 20;
					return true;
				}
				break;
			case 8 :
			case 1024 :
				if (offsetX + width >= maxWidth) {
					offsetX -= 20;
					return true;
				}
				break;
		}
		Enumeration rowsEnum = children.elements();
		while (rowsEnum.hasMoreElements()) {
			Enumeration items = ((Vector) rowsEnum.nextElement()).elements();
			while (items.hasMoreElements()) {
				if (((Widget) items.nextElement()).handleKey(key)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setInput(
		int fontType,
		byte byteString[],
		int index,
		int maxChar,
		int maxWidth,
		int decimalFontType,
		int maxDisplayWidth,
		int x,
		int y) {
		kind = 9;
		left = x;
		top = y;
		width = 0;
		this.maxWidth = maxWidth;
		this.maxDisplayWidth = maxDisplayWidth;
		this.fontType = fontType;
		this.decimalFontType = decimalFontType;
		height =
			BitmapFont.getFontHeight(fontType)
				+ 3
				+ 1
				+ BitmapFont.getFontHeight(1);
		this.byteString = byteString;
		intString = index;
		keyRepeat = 0;
		scrollTime = 0;
		lastKey = 0;
		this.maxChar = maxChar;
		byteString[index + maxChar] = 0;
		cursorIndex = BitmapFont.getStringLength(byteString, index);
	}

	public void paintInput(Graphics g) {
		int textHeight = BitmapFont.getFontHeight(fontType);
		BitmapFont.selectFont(fontType);
		BitmapFont.drawString(
			g,
			byteString,
			intString,
			left,
			top,
			0,
			Graphics.LEFT | Graphics.TOP);
		if ((System.currentTimeMillis() >> 9) % 2 == 0) {
			int width = BitmapFont.getCharWidth((byte) 104);
			int x =
				left
					+ BitmapFont.getSubstringWidth(
						byteString,
						intString,
						0,
						cursorIndex);
			g.setColor(0xFFFFFF);
			g.fillRect(x, top + textHeight, width, 3);
		}
		if (cursorIndex != 0) {
			BitmapFont.selectFont(1);

			BitmapFont.drawString(
				g,
				byteString,
				GameScreen.getEntryOffset(124),
				left,
				top + textHeight + 4,
				0,
				Graphics.LEFT | Graphics.TOP);
		}

	}

	private void tickInput() {
		if (scrollTime != 0 && scrollTime + 1000 < System.currentTimeMillis()) {
			if (cursorIndex < maxChar) {
				cursorIndex++;
			}
			scrollTime = 0;
		}
	}

	// multi-tap entry: repeated presses of the same key cycle through its characters
	private boolean handleInputKey(int key) {
		boolean sameKey;
		if (scrollTime == 0) {
			sameKey = false;
			keyRepeat = 0;
		} else {
			sameKey = true;
			if (key == lastKey) {
				keyRepeat++;
			} else {
				cursorIndex++;
				keyRepeat = 0;
			}
		}
		if (cursorIndex > maxChar) {
			cursorIndex = maxChar;
		}
		lastKey = key;
		scrollTime = System.currentTimeMillis();
		if (cursorIndex < maxChar) {
			switch (key) {
				case 16 :
					if (keyRepeat % 2 == 1) {
						byteString[intString + cursorIndex] = '0';
					} else {
						byteString[intString + cursorIndex] = ' ';
					}
					break;
				case 32 :
					byteString[intString + cursorIndex] = '1';
					break;
				case 64 :
					if (keyRepeat % 4 == 3) {
						byteString[intString + cursorIndex] = '2';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('a' + keyRepeat % 4);
					}
					break;
				case 128 :
					if (keyRepeat % 4 == 3) {
						byteString[intString + cursorIndex] = '3';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('d' + keyRepeat % 4);
					}
					break;
				case 256 :
					if (keyRepeat % 4 == 3) {
						byteString[intString + cursorIndex] = '4';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('g' + keyRepeat % 4);
					}
					break;
				case 512 :
					if (keyRepeat % 4 == 3) {
						byteString[intString + cursorIndex] = '5';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('j' + keyRepeat % 4);
					}
					break;
				case 1024 :
					if (keyRepeat % 5 == 4) {
						byteString[intString + cursorIndex] =
							(byte) (240 + 1);
					} else if (keyRepeat % 5 == 3) {
						byteString[intString + cursorIndex] = '6';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('m' + keyRepeat % 5);
					}
					break;
				case 2048 :
					if (keyRepeat % 5 == 4) {
						byteString[intString + cursorIndex] = '7';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('p' + keyRepeat % 5);
					}
					break;
				case 4096 :
					if (keyRepeat % 4 == 3) {
						byteString[intString + cursorIndex] = '8';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('t' + keyRepeat % 4);
					}
					break;
				case 8192 :
					if (keyRepeat % 5 == 4) {
						byteString[intString + cursorIndex] = '9';
					} else {
						byteString[intString + cursorIndex] =
							(byte) ('w' + keyRepeat % 5);
					}
					break;
				case 16384 :
					scrollTime = 0;
					break;
				case 65536 :
					scrollTime = 0;
					if (!sameKey) {
						return false;
					}
					break;
				default :
					scrollTime = 0;
					return false;

			}
			if (scrollTime != 0) {
				byteString[intString + cursorIndex + 1] = 0;
			}
		} else if (key != 16384) {
			return false;
		}
		if (key == 16384) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 0;
			}
			byteString[intString + cursorIndex] = 0;
			scrollTime = 0;
		}
		BitmapFont.selectFont(fontType);
		width = BitmapFont.getStringWidth(byteString, intString);
		BitmapFont.selectFont(decimalFontType);
		if (width > maxWidth
			|| BitmapFont.getStringWidth(byteString, intString)
				> maxDisplayWidth) {
			byteString[intString + cursorIndex] = 0;
			BitmapFont.selectFont(fontType);
			width = BitmapFont.getStringWidth(byteString, intString);
			scrollTime = 0;
		}
		return true;
	}

	public void setNumberInput(
		int fontType,
		byte[] byteString,
		int byteIndex,
		int x,
		int y,
		int value,
		int min,
		int max,
		int incValue) {
		kind = 11;
		left = x;
		top = y;
		this.fontType = fontType;
		BitmapFont.selectFont(fontType);
		this.byteString = byteString;
		intString = byteIndex;
		setValue(value);
		arrows = GameScreen.createPiece(7);
		arrowX = -1;
		height = BitmapFont.getFontHeight(fontType) + 2 * arrows.height;
		minValue = min;
		maxValue = max;
		this.incValue = incValue;
	}

	private void setValue(int value) {
		currentValue = value;
		String text = Integer.toString(currentValue);
		int len = text.length();
		for (int i = 0; i < len; i++) {
			byteString[intString + i] = (byte) text.charAt(i);
		}
		byteString[intString + len] = 0;
		width = BitmapFont.getStringWidth(byteString, intString);
	}

	public int getValue() {
		return currentValue;
	}

	public void paintNumber(Graphics g) {
		Widget str = new Widget();
		str.setRawText(byteString, intString, fontType, left, top + arrows.height);
		str.paint(g);
		if (arrowX == -1) {
			arrowX = left + (width - arrows.width) / 2;
		}
		if (currentValue + incValue <= maxValue) {
			arrows.setPosition(arrowX, top);
			arrows.setFrame(0);
			arrows.paint(g);
		}
		if (currentValue - incValue >= minValue) {
			arrows.setPosition(arrowX, top + height - arrows.height);
			arrows.setFrame(1);
			arrows.paint(g);
		}
	}

	private void tickNone() {
	}

	private boolean handleSpinnerKey(int key) {
		switch (key) {
			case 1 :
			case 64 :
				if (currentValue + incValue <= maxValue) {
					currentValue += incValue;
					setValue(currentValue);
					return true;
				}
				break;
			case 2 :
			case 4096 :
				if (currentValue - incValue >= minValue) {
					currentValue -= incValue;
					setValue(currentValue);
					return true;
				}
				break;
		}
		return false;
	}

	private void tickText() {
		if (!scrolling) {
			return;
		}
		long time = System.currentTimeMillis();
		if (scrollTime != 0) {
			marqueeOffset =
				(marqueeOffset + 20 * (int) (time - scrollTime))
					% ((textWidth + gapWidth) * 1000);
			scrollTime = time;
		} else {
			scrollTime = time;
		}
	}

	public void setButton(boolean left, int text) {
		kind = 6;
		if (text == -1) {
			textIndex = -1;
		} else {
			if (left) {
				this.left = 0;
			} else {
				this.left = GameCanvas.getScreenWidth() - 37;
			}
			fontType = 1;
			BitmapFont.selectFont(fontType);
			textIndex = GameScreen.getEntryOffset(text);
			width = 37;
			height = 10;
			top = GameCanvas.getScreenHeight() - height;
			int d =
				BitmapFont.getStringWidth(GameCanvas.memory, textIndex) + 4 - width;
			if (d > 0) {
				width += d;
				if (!left) {
					this.left -= d;
				}
			}
			textX =
				(width
					- BitmapFont.getStringWidth(GameCanvas.memory, textIndex))
					/ 2
					+ this.left;
			textY =
				(height - BitmapFont.getFontHeight(fontType)) / 2 + top;
		}
	}

	public void paintSoftKey(Graphics g) {
		if (textIndex != -1) {
			g.setColor(134754);
			g.fillRect(left, top, width - 1, height - 1);
			g.setColor(15715390);
			g.drawRect(left, top, width - 1, height - 1);
			BitmapFont.selectFont(fontType);
			BitmapFont.drawString(
				g,
				GameCanvas.memory,
				textIndex,
				textX,
				textY,
				0,
				Graphics.LEFT | Graphics.TOP);
		}
	}

	public void setMenuItem(
		int text,
		int fontType,
		int x,
		int y,
		int width,
		int height) {
		setMenuItemFull(text, fontType, x, y, width, height, false, false, -1);
	}

	public void setTextBox(
		int text,
		int fontType,
		int x,
		int y,
		int width,
		int height,
		boolean centered) {
		setMenuItemFull(text, fontType, x, y, width, height, centered, false, -1);
	}

	public void setMenuItemFull(
		int text,
		int fontType,
		int x,
		int y,
		int width,
		int height,
		boolean centered,
		boolean arrowsOffset,
		int endTextIndex) {
		kind = 7;
		scrollTime = 0;
		scrollDirection = 0;
		left = x;
		top = y;
		this.width = width;
		this.fontType = fontType;
		textIndex = GameScreen.getEntryOffset(text);
		this.endTextIndex = (endTextIndex != -1) ? GameScreen.getEntryOffset(endTextIndex) : -1;
		scrollSubPixels = 0;
		scrollIndex = 0;
		arrows = GameScreen.createPiece(7);
		children = new Vector();
		this.centered = centered ? 1 : 0;
		shiftText = arrowsOffset;
		BitmapFont.selectFont(fontType);
		int lineHeight = BitmapFont.getFontHeight(fontType);
		int i = 0;
		byte ch = GameCanvas.memory[textIndex + i];
		int offset2 = -1;
		int offset3 = -1;
		if (this.endTextIndex == -1) {
			while (ch != 0) {
				if (ch == ' ' || ch == '\n') {
					if (offset3 != offset2
						&& BitmapFont.getSubstringWidth(
							GameCanvas.memory,
							textIndex,
							offset2 + 1,
							i) > width) {
						children.addElement(new Integer(offset3));
						offset2 = offset3;
					}
					offset3 = i;
				}
				if (ch == '\n') {
					children.addElement(new Integer(i));
					offset2 = i;
					offset3 = i;
				}
				i++;
				ch = GameCanvas.memory[textIndex + i];
			}
			if (offset3 != offset2
				&& BitmapFont.getSubstringWidth(
					GameCanvas.memory,
					textIndex,
					offset2 + 1,
					i) > width) {
				children.addElement(new Integer(offset3));
			}
			children.addElement(new Integer(i));
		} else {
			while (textIndex + i < this.endTextIndex) {
				if (ch == '\u0000') {
					children.addElement(new Integer(i));
				}
				i++;
				ch = GameCanvas.memory[textIndex + i];
			}
		}
		this.height = Math.min(height, lineHeight * children.size());
		visibleCount = 0;
	}

	private void paintMenu(Graphics g) {
		BitmapFont.selectFont(fontType);
		int fontSize = BitmapFont.getFontHeight(fontType);
		int index = 0;
		int offset1 = 0;
		int offset2 = 0;
		boolean hasLower = false;
		visibleCount = 0;
		Enumeration items = children.elements();
		while (items.hasMoreElements()) {
			int offset = ((Integer) items.nextElement()).intValue();
			if (index < scrollIndex
				|| index - scrollIndex >= height / fontSize) {
				hasLower = true;
			} else {
				offset2 = left;
				if (endTextIndex == -1) {
					if (centered == 1) {
						int w =
							BitmapFont.getSubstringWidth(
								GameCanvas.memory,
								textIndex,
								offset1,
								offset);
						offset2 = (width - w) / 2 + left;
					}
					BitmapFont.drawSubstring(
						g,
						GameCanvas.memory,
						textIndex,
						offset2,
						top + (index - scrollIndex) * fontSize,
						offset1,
						offset);
				} else {
					if (centered == 1) {
						int w =
							BitmapFont.getStringWidth(
								GameCanvas.memory,
								textIndex + offset1);
						offset2 = (width - w) / 2 + left;
					}
					BitmapFont.drawString(
						g,
						GameCanvas.memory,
						textIndex + offset1,
						offset2,
						top + (index - scrollIndex) * fontSize,
						0,
						Graphics.LEFT | Graphics.TOP);
				}
				hasLower = false;
				visibleCount++;
			}
			offset1 = offset + 1;
			index++;
		}
		if (scrollIndex != 0) {
			if (shiftText) {
				arrows.setPosition(
					left + (width >> 1) - (arrows.width >> 1) - 3,
					top + visibleCount * fontSize - 1);
			} else {
				arrows.setPosition(
					left + (width >> 1) - (arrows.width >> 1),
					top - 1 - arrows.height);
			}
			arrows.setFrame(0);
			arrows.paint(g);
		}
		if (hasLower) {
			if (shiftText) {
				arrows.setPosition(
					left + (width >> 1) - (arrows.width >> 1) + 3,
					top + visibleCount * fontSize + 1);
			} else {
				arrows.setPosition(
					left + (width >> 1) - (arrows.width >> 1),
					top + visibleCount * fontSize + 1);
			}
			arrows.setFrame(1);
			arrows.paint(g);
		}
	}

	private boolean handleMenuKey(int key, boolean handleScrolling) {
		switch (key) {
			case 1 :
			case 64 :
				scrollIndex--;
				if (scrollIndex < 0) {
					scrollIndex = 0;
					return false;
				}
				if (handleScrolling) {
					scrollDirection = 1;
					scrollStartTime = System.currentTimeMillis();
				}
				return true;
			case 2 :
			case 4096 :
				scrollIndex++;
				if ((children.size()
					- scrollIndex
					+ 1)
					* BitmapFont.getFontHeight(fontType)
					<= height) {
					scrollIndex--;
					return false;
				}
				if (handleScrolling) {
					scrollDirection = 2;
					scrollStartTime = System.currentTimeMillis();
				}
				return true;
		}
		return false;
	}

	private void tickMenu() {
		if (keyDirectionBits == 0) {
			scrollDirection = 0;
			scrollSubPixels = 0;
		}
		if ((scrollDirection & keyDirectionBits) != 0) {
			long time = System.currentTimeMillis();
			int t =
				(int) (time - scrollStartTime)
					+ ((int) (time - scrollStartTime)
						* (int) (time - scrollStartTime)
						>> 11);
			int diff = (t >> 8) - scrollSubPixels;
			if (diff > visibleCount / 2) {
				diff = visibleCount / 2;
				visibleCount = 0;
			}
			while (diff-- > 0
				&& handleMenuKey(scrollDirection, false)) {
			}
			scrollSubPixels = t >> 8;
		}
	}

	private int endTextIndex;
	private int centered;
}
