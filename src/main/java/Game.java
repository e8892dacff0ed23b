import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
public final class Game {
    public static int mode, phaseTime, world, levelIndex, currentLevel, score, stage, stepTime, playTime;
    public static boolean practiceMode, introPending, introSeen, bonusUnlocked, inGame, hudVisible, layerVisible, animating = true;
    public static int[] highScores = new int[5];
    boolean noticePending;

    public Game() {}
    public final int update(int dt) { return 0; }
    public static void setFonts(TextFont a, TextFont b) {}
    public static void prepare() {}
    public static void loadLevel() {}
    public static void restartLevel() {}
    public static void resumeLevel() {}
    public static void quitLevel() {}
    public static void resetSession() {}
    public static void resetAll() {}
    public static void unlockAll() {}
    public static void saveProgress() {}
    public static int firstUnsolvedWorld() { return 0; }
    public static int firstUnsolvedLevel() { return 0; }
    public static int levelFor(int world, int row) { return world * 10 + row; }
    public static boolean isComplete() { return false; }
    public static int getDelay() { return 50; }
    public static boolean isOverlayState(int state) { return false; }
    public static void handleKey(int key, int type) {}
    public static void handleEvent(int event) {}
    public static void handleResultEvent(int event) {}
    public static void handleSummaryEvent(int event) {}
    public static int updateResults(int dt) { return 0; }
    public static int updateStage(int dt) { return 0; }
    public static int updateSummary(int dt) { return 0; }
    public static void paint(Graphics g, int state) {}
    public static void paintResults(Graphics g) {}
    public static void paintSummary(Graphics g) {}
    public static void startAnimation() {}
    public static void applyTilt(boolean enabled, int dx, int dy) {}
}
