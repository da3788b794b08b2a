/*
 * Callbacks GameCanvas and SpriteSheet make on a game screen: loading, per-frame update and paint,
 * key input, visibility, focus and drawing sprites that have no images.
 */
package fensaro.mengine;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    public void load();
    public void unload();
    public boolean update();
    public void paint(Graphics g);
    public void move(int dx, int dy);
    public void handleKey(int key, boolean down);
    public void processKeys(int[] pressed);
    public void show();
    public void hide();
    public void setFocus(boolean focus);
    public void paintSprite(Graphics g, SpriteSheet s);
}
