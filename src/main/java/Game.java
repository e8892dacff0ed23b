import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game. A level is a short round: a target lights up in one of four boxes and the matching key
// (2 up, 4 left, 6 right, 8 down) hits it. durations[i] hits within delays[i] ms solve the level,
// else the time runs out and it is lost. A hit scores keyCodes[kind], a wrong key costs costs[i],
// and a win adds the time left in tenths of a second. i is the level's place in its world.
public final class Game {
    public static int mode, phaseTime, world, levelIndex, currentLevel, score, stage, stepTime, playTime;
    public static boolean practiceMode, introPending, introSeen, bonusUnlocked, inGame, hudVisible, layerVisible, animating = true;
    public static int[] highScores = new int[5];
    boolean noticePending;

    // Progress: one flag a level (world * 10 + row)
    static boolean[] solved = new boolean[50];
    // The round: ms left, hits, misses, the lit box (0 up, 1 left, 2 right, 3 down), its kind, the
    // kind last hit (-1 none)
    static int timeLeft, hits, misses, target, kind, lastKind = -1;
    // The menu backdrop's tilt offset
    static int tiltX, tiltY;
    // What the player answered on a result screen: 3 go on, 2 more games
    private static int answer;
    private static TextFont font, small;
    private static final Random random = new Random();
    private static final int[] dirKeys = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
    private static final int[] boxX = {0, -1, 1, 0};
    private static final int[] boxY = {-1, 0, 0, 1};
    private static final int[] kindColors = {0xE04040, 0x4060E0, 0xE0B000, 0x30A030, 0xA040C0};
    private static final String RECORD = "game";
    private static final int MORE_GAMES = 8;

    public Game() {}

    // 1 pause (never asked here: the pause softkey and hideNotify pause through the engine),
    // 2 solved and 3 lost once the end has shown for two seconds, else 0
    public final int update(int dt) {
        if (mode != 0) {
            phaseTime += dt;
            if (phaseTime < 2000) return 0;
            return mode == 2 ? 3 : 2;
        }
        timeLeft -= dt;
        MainCanvas.repaintNeeded = true;
        if (hits >= CommandTables.durations[currentLevel % 10]) {
            score += timeLeft / 100;
            mode = misses == 0 ? 3 : 1;
            if (!practiceMode) {
                boolean wasComplete = isComplete();
                solved[currentLevel] = true;
                if (!wasComplete && isComplete()) {
                    mode = 4;
                    noticePending = true;
                }
            }
            endRound();
        } else if (timeLeft <= 0) {
            timeLeft = 0;
            mode = 2;
            endRound();
        }
        return 0;
    }

    // A round's score goes into the high scores, and progress is saved, except in practice
    private static void endRound() {
        phaseTime = 0;
        if (practiceMode) return;
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                System.arraycopy(highScores, i, highScores, i + 1, 4 - i);
                highScores[i] = score;
                break;
            }
        }
        saveProgress();
    }

    public static void setFonts(TextFont header, TextFont body) {
        font = header;
        small = body;
    }

    // Record "game": 50 solved flags, introSeen, bonusUnlocked, then the five high scores as ints
    public static void prepare() {
        Platform.addCommand(MORE_GAMES, 8, null, 3);
        byte[] d = Platform.loadRecord(RECORD);
        if (d == null) return;
        for (int l = 0; l < 50; l++) solved[l] = d[l] == 1;
        introSeen = d[50] == 1;
        bonusUnlocked = d[51] == 1;
        for (int i = 0; i < 5; i++) {
            int at = 52 + i * 4;
            highScores[i] = (d[at] & 255) << 24 | (d[at + 1] & 255) << 16 | (d[at + 2] & 255) << 8 | d[at + 3] & 255;
        }
    }

    public static void saveProgress() {
        byte[] d = new byte[72];
        for (int l = 0; l < 50; l++) d[l] = (byte) (solved[l] ? 1 : 0);
        d[50] = (byte) (introSeen ? 1 : 0);
        d[51] = (byte) (bonusUnlocked ? 1 : 0);
        for (int i = 0; i < 5; i++) {
            int at = 52 + i * 4;
            d[at] = (byte) (highScores[i] >> 24);
            d[at + 1] = (byte) (highScores[i] >> 16);
            d[at + 2] = (byte) (highScores[i] >> 8);
            d[at + 3] = (byte) highScores[i];
        }
        Platform.saveRecord(RECORD, d, 1);
    }

    // levelIndex is a row (0-9) of world, or a level from levelFor; either way its row picks it
    public static void loadLevel() {
        currentLevel = levelFor(world, levelIndex % 10);
        Cursor.world = world = currentLevel / 10;
        levelIndex = currentLevel % 10;
        restartLevel();
    }

    public static void restartLevel() {
        score = 0;
        hits = 0;
        misses = 0;
        mode = 0;
        phaseTime = 0;
        lastKind = -1;
        timeLeft = CommandTables.delays[currentLevel % 10];
        nextTarget();
    }

    private static void nextTarget() {
        target = random.nextInt(4);
        kind = random.nextInt(5);
    }

    // The round keeps its state while the pause menu shows
    public static void resumeLevel() {
    }

    // The round is dropped unscored
    public static void quitLevel() {
        mode = 0;
        phaseTime = 0;
    }

    // Ready for the next round or run; score stays for the results and the bonus check after them
    public static void resetSession() {
        stage = 0;
        phaseTime = 0;
        answer = 0;
    }

    public static void resetAll() {
        for (int l = 0; l < 50; l++) solved[l] = false;
        for (int i = 0; i < 5; i++) highScores[i] = 0;
        introSeen = false;
        bonusUnlocked = false;
        stage = 0;
        saveProgress();
    }

    public static void unlockAll() {
        for (int l = 0; l < 50; l++) solved[l] = true;
        saveProgress();
    }

    // The first world with an unsolved level, else the last
    public static int firstUnsolvedWorld() {
        for (int w = 0; w < 5; w++) {
            if (firstIn(w) < 10) return w;
        }
        return 4;
    }

    // The first unsolved row of world, 10 when it has none
    public static int firstUnsolvedLevel() {
        return firstIn(world);
    }

    private static int firstIn(int w) {
        if (w > 4) return 10;
        int r = 0;
        while (r < 10 && solved[w * 10 + r]) r++;
        return r;
    }

    // A solved level's row plays that level again; any other row plays the first unsolved level,
    // so levels open one after another (unlockAll opens them all)
    public static int levelFor(int w, int row) {
        int l = w * 10 + row;
        if (solved[l]) return l;
        int first = 0;
        while (solved[first]) first++;
        return first;
    }

    public static boolean isComplete() {
        for (int l = 0; l < 50; l++) {
            if (!solved[l]) return false;
        }
        return true;
    }

    // The tick length in ms
    public static int getDelay() {
        return 40;
    }

    // The short menus show as a box over the animated backdrop; the long ones fill the screen
    public static boolean isOverlayState(int state) {
        return state == 1 || state == 2 || state == 3 || state == 5 || state == 10 || state == 11 || state == 16 || state == 19 || state == 20;
    }

    // In play a direction key hits or misses; on the other screens 5 or OK goes on
    public static void handleKey(int key, int type) {
        if (inGame) {
            if (type != 0 || mode != 0) return;
            int code = Platform.getKeyCode(key);
            for (int d = 0; d < 4; d++) {
                if (code != dirKeys[d]) continue;
                if (d == target) {
                    score += CommandTables.keyCodes[kind];
                    hits++;
                    lastKind = kind;
                    nextTarget();
                } else {
                    score = Math.max(0, score - CommandTables.costs[currentLevel % 10]);
                    misses++;
                    Platform.vibrate(100);
                }
            }
        } else if (type == 0 && Platform.getKeyCode(key) == Canvas.KEY_NUM5 || type == 3 && key == 1) {
            answer = 3;
        } else if (type == 3 && key == MORE_GAMES) {
            answer = 2;
        }
    }

    // States 30 and 40 report entering (0, 1) and leaving (2); the round needs nothing then
    public static void handleEvent(int event) {
    }

    public static void handleResultEvent(int event) {
        if (event == 0) answer = 0;
        if (event == 1) {
            Platform.setSoftkey(1, 0);
            Platform.setSoftkey(MORE_GAMES, 1);
        }
    }

    public static void handleSummaryEvent(int event) {
        if (event == 0) answer = 0;
        if (event == 1) Platform.setSoftkey(1, 0);
    }

    // 1 go on through the trial nag (trial builds), 3 go on, 2 more games, else 0
    public static int updateResults(int dt) {
        int a = answer;
        answer = 0;
        if (a == 3 && Platform.getTrialMenu().linkPresent) return 1;
        return a;
    }

    // hudVisible is set on entering the stage screen: its panel and softkey start then
    public static int updateStage(int dt) {
        if (hudVisible) {
            hudVisible = false;
            phaseTime = 0;
            Platform.setSoftkey(1, 0);
            Cursor.panels[stage].reset();
        }
        phaseTime += dt;
        return Cursor.panels[stage].update(dt) != null ? 4 : 0;
    }

    public static int updateSummary(int dt) {
        int a = answer;
        answer = 0;
        return a == 3 ? 3 : 0;
    }

    // The level: world scene, four boxes with the lit target, score, time and hits
    public static void paint(Graphics g, int state) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        Cursor.paintScene(g);
        int s = Math.min(w, h) / 5;
        int d = s + s / 4;
        for (int b = 0; b < 4; b++) {
            int x = w / 2 + boxX[b] * d - s / 2;
            int y = h / 2 + boxY[b] * d - s / 2;
            if (b == target && mode == 0) {
                g.setColor(kindColors[kind]);
                g.fillRect(x, y, s, s);
                small.drawString(g, Platform.getText(CommandTables.keyGroupC[kind]), x + s / 2, y + (s - small.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0);
            g.drawRect(x, y, s, s);
        }
        font.drawString(g, text(61, "" + score, null), 2, 2, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, text(62, "" + (timeLeft + 999) / 1000, null), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        int goal = CommandTables.durations[currentLevel % 10];
        small.drawString(g, text(63, "" + hits, "" + goal), w / 2, h - 2 - 2 * small.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (lastKind >= 0) {
            small.drawString(g, Platform.getText(CommandTables.keyGroupD[lastKind]), w / 2, h - 2 - small.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if (mode != 0) {
            paintBox(g, new String[]{Platform.getText(mode == 2 ? 65 : mode == 3 ? 66 : mode == 4 ? 69 : 64)});
        }
    }

    public static void paintResults(Graphics g) {
        int n = 0;
        while (n < CommandTables.thresholds.length && score > CommandTables.thresholds[n]) n++;
        Cursor.paintBackground(g, 38, 0);
        paintBox(g, new String[]{Platform.getText(mode == 2 || mode == 0 ? 65 : 64), text(61, "" + score, null),
            text(67, Platform.getText(CommandTables.levelIds[n]), null), Platform.getText(68)});
    }

    public static void paintSummary(Graphics g) {
        paintBox(g, new String[]{Platform.getText(69), text(70, "" + highScores[0], null), Platform.getText(68)});
    }

    private static String text(int id, String a, String b) {
        return Platform.format(Platform.getText(id), b == null ? new String[]{a} : new String[]{a, b});
    }

    // A white box in the middle with one line of text a row
    private static void paintBox(Graphics g, String[] lines) {
        int w = Platform.getWidth();
        int lh = font.getHeight() + 4;
        int y = (Platform.getHeight() - lines.length * lh) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(4, y - 8, w - 8, lines.length * lh + 12);
        g.setColor(0);
        g.drawRect(4, y - 8, w - 9, lines.length * lh + 11);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], w / 2, y + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void startAnimation() {
        stepTime = 0;
    }

    // One 33 ms step of the menu backdrop; tilt moves it while the sensor is on
    public static void applyTilt(boolean enabled, int dx, int dy) {
        if (enabled) {
            tiltX += dx;
            tiltY += dy;
        }
    }
}
