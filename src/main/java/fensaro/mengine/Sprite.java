/*
 * Holds a sprite's position, size and visibility; every sprite starts out visible.
 */
package fensaro.mengine;

public abstract class Sprite {

	public int x, y;
	public int width, height;
	public boolean visible;

	public Sprite( int w, int h ) {
		width = w;
		height = h;
		visible = true;
	}

	public void setPosition( int cx, int cy ) {
		x = cx;
		y = cy;
	}
}
