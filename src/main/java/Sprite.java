import javax.microedition.lcdui.Graphics;

// An animated sprite. Data: a count byte of frames, the frames (SpriteFrames records), a count
// byte of animations, then per animation an EntryReader table (format 0): key = frame index,
// value = frame duration in ms. Loops: -1 repeat, -2 hold, n >= 0 play max(n, 1) times and finish.
public final class Sprite {
    private SpriteFrames[] frames;
    private EntryReader[] anims;
    private int anim;
    private int pos;
    private int time;
    private int loops;
    private boolean finished;

    private Sprite() {}

    public Sprite(byte[] data, boolean compact) {
        int pos = 0;
        frames = new SpriteFrames[data[pos++] & 0xFF];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new SpriteFrames(false);
            pos = frames[i].load(data, pos, compact, false);
        }
        anims = new EntryReader[data[pos++] & 0xFF];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new EntryReader(0, 0);
            pos = anims[i].read(data, pos, compact);
        }
        setAnimation(0, 1, true);
    }

    // Another player over the same frames, playing animation 0 once
    public final Sprite copy() {
        Sprite s = new Sprite();
        s.frames = frames;
        s.anims = anims;
        s.setAnimation(0, 1, true);
        return s;
    }

    public final void dispose() {
        frames = null;
        anims = null;
    }

    public final void release() {
        dispose();
    }

    public final void update(int dt) {
        if (loops == -2 || finished) {
            return;
        }
        int[] durations = anims[anim].values;
        time += dt;
        while (time >= durations[pos]) {
            time -= durations[pos];
            if (++pos == durations.length) {
                if (loops == -1) {
                    pos = 0;
                } else if (loops > 1) {
                    loops--;
                    pos = 0;
                } else {
                    pos--;
                    time = 0;
                    finished = true;
                    return;
                }
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        frames[anims[anim].keys[pos]].draw(g, x, y, pos);
    }

    public final void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    // Restarts from the first frame when restart is set or the animation changes
    public final void setAnimation(int anim, int loops, boolean restart) {
        if (restart || anim != this.anim) {
            pos = 0;
            time = 0;
        }
        this.anim = anim;
        this.loops = loops;
        finished = false;
    }

    public final int getAnimation() {
        return anim;
    }

    public final int getAnimationCount() {
        return anims.length;
    }

    public final boolean isFinished() {
        return finished;
    }

    // Jumps to a frame of the current animation
    public final void setFrame(int frame) {
        pos = frame;
        time = 0;
    }

    public final int getFrameCount() {
        return anims[anim].keys.length;
    }

    public final int getWidth() {
        return getBounds().width;
    }

    public final int getHeight() {
        return getBounds().height;
    }

    public final int getOffsetX() {
        return getBounds().offsetX;
    }

    public final int getOffsetY() {
        return getBounds().offsetY;
    }

    // The current frame's box: offsetX/offsetY is the anchor's place in it
    public final Bounds getBounds() {
        return frames[anims[anim].keys[pos]].frames[0];
    }
}
