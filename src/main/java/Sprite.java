import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
public final class Sprite {
    public Sprite(byte[] data, boolean compact) {}
    public final Sprite copy() { return this; }
    public final void dispose() {}
    public final void release() {}
    public final void update(int dt) {}
    public final void paint(Graphics g, int x, int y) {}
    public final void draw(Graphics g, int x, int y) {}
    public final void setAnimation(int anim, int loops, boolean restart) {}
    public final int getAnimation() { return 0; }
    public final int getAnimationCount() { return 1; }
    public final boolean isFinished() { return true; }
    public final void setFrame(int frame) {}
    public final int getFrameCount() { return 1; }
    public final int getWidth() { return 8; }
    public final int getHeight() { return 8; }
    public final int getOffsetX() { return 0; }
    public final int getOffsetY() { return 0; }
    public final Bounds getBounds() { return new Bounds(); }
}
