/*
 * Drives the screens of a game on a MIDP Canvas for an outside state machine. That machine calls
 * enterState on each transition, prepareState and releaseState around a screen's resources, update
 * on each tick with the elapsed deltaTime, and paintState or paintWithOverlay to draw.
 * handleInput, handleEvent, checkCondition and runCommand answer keys, events, menu conditions and
 * menu actions. update returns a code chosen by the current state's branch, or -1 when no branch
 * picked one. Most shared state lives in static fields of Game, LinkMenu and Cursor, which several
 * methods here both read and write. A four-byte "settings" record keeps the chosen slot, vibration
 * and saveDirty, and the remaining public methods fill and size ItemList menus, with isRowShown
 * deciding which rows are added.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    /**
     * Set to true only when enterState enters state 0. paintBackdrop passes its negation to
     * Cursor.paintFrame, and nothing in this class sets it back to false.
     */
    public static boolean quitRequested = false;
    
    // Game state and resources
    private DCApe owner;
    /**
     * Instance used for game.update in state 30 and for the one-shot noticePending flag in
     * checkCondition(62). Every other Game access in this class goes through static members.
     */
    private Game game;
    /**
     * Created in prepareState(4, 1), stepped and drawn in state 22, and released in
     * releaseState(4). It is null outside that window.
     */
    private Sprite titlePanel;
    /**
     * Created in prepareState(4, 0) only when it is still null, used by state 23, and released and
     * cleared in releaseState(4).
     */
    private Sprite helpPanel;
    /**
     * Time left before state 23 ends, lowered by deltaTime on each update. Only the initializer
     * gives it 5000, and the action key in state 23 sets it to 0.
     */
    private int countdown = 5000;
    /**
     * The list handed to the latest enterState. runCommand and handleInput read its sel and
     * optionSelIdx, so these depend on the list of the current state.
     */
    private ItemList currentList;
    /**
     * Checked against acceptsBack in update to decide whether a pending back request can be
     * consumed.
     */
    private int currentState;
    /**
     * Raised by resetState and cleared by the next update or by paintBackdrop, whichever runs
     * first.
     */
    private boolean pendingStart;
    /**
     * Last track passed through applyMusic. -1 means none, so the next real track always starts.
     */
    private int lastTrack = -1;
    /**
     * True only after the link menu closed because a link was opened. applyMusic then plays
     * nothing for state 26.
     */
    private boolean linkOpened;
    /**
     * Persisted as byte 3 of the settings record. It is raised by runCommand(2) and whenever the
     * link menu closes.
     */
    private boolean saveDirty;
    
    // Input handling
    private int lastKey;
    /**
     * -1 means no slot was chosen. checkCondition(45) and isMenuAvailable(8) depend on that. It is
     * saved as byte 0, and -1 survives the byte cast.
     */
    private int selectedSlot = -1;
    /**
     * Ten key codes that handleInput compares, oldest first, against the last ten keys pressed in
     * state 0.
     */
    private static final int[] keySequence = { 
        Canvas.KEY_NUM2, Canvas.KEY_NUM2,
        Canvas.KEY_NUM6, Canvas.KEY_NUM2,
        Canvas.KEY_NUM6, Canvas.KEY_NUM2,
        Canvas.KEY_NUM7, Canvas.KEY_NUM2,
        Canvas.KEY_NUM6, Canvas.KEY_NUM2
    };
    /**
     * Ring buffer the same length as keySequence, created on the first key press that state 0
     * records.
     */
    private int[] recentKeys;
    /**
     * Count of recorded keys. Taken modulo the buffer length, it gives the slot that the next key
     * fills.
     */
    private int keyIndex;
    
    // Overlay handling
    private ItemList overlay;
    /**
     * Time left before the overlay built in handleInput is released. It is set to 2000 when the
     * overlay appears.
     */
    private int overlayTimer;
    
    // Animation counters
    private static int globalTicks = 0;
    
    // Features and flags
    private boolean hasMoreGames;
    /**
     * Starts from trialMenu.linkPresent and is replaced when trialMenu.navigate finishes, true
     * only for action 4. getItemText uses it to pick text 18.
     */
    private boolean trialBuild = false;
    /**
     * Queried through handleKey codes 2 to 5, and driven by navigate in states 27, 28, 29, 32 and
     * 33.
     */
    private TrialMenu trialMenu;
    /**
     * Consulted for isActive while tilt is applied and by the options. onKey is given codes 2 to 5
     * from several places.
     */
    private SensorSupport sensorSupport;
    /**
     * Last x, y and z stored by storePointer for id 4. update divides x and y by 5 to get the tilt
     * it applies.
     */
    private static int[] tiltReading;
    /**
     * Flags for ids 2000, 2001 and 2002, set to 1 by storePointer.
     */
    private static int[] keyFlags;
    
    // Flags and pending requests
    private boolean showTrialNotice;
    /**
     * Result of sensorSupport.onKey(2) in prepareState(3, 4), reported by checkCondition(52).
     */
    private boolean sensorHandled;
    /**
     * Set by requestResume. The next update clears it and returns 0 before any other check.
     */
    private boolean resumePending;
    /**
     * Set by requestBack and consumed by update only in a state where acceptsBack is true.
     */
    private boolean backPending;
    
    // UI resources
    private TextFont smallFont;
    /**
     * Set when states 0, 1, 6 and 8 are prepared and cleared when they are released. Together with
     * initialized, it gates the animation steps in update.
     */
    private boolean ready;
    /**
     * True once markInitialized has run for the current menu screen. releaseState clears it, so
     * the next prepareState runs Cursor.init again.
     */
    private boolean initialized;

    // State-specific components
    private Dialog dialog;
    /**
     * Loaded once from text 226 when state 6 or 8 is prepared, and dropped in releaseState.
     */
    private String titleText;
    
    /**
     * Fonts and the static Game setup come first, then the features read from Platform options,
     * then the slot default. Loading the settings record last lets a saved slot override the
     * default chosen just before.
     */
    public GameScreen(DCApe owner, TextFont defaultFont, TextFont accentFont, TextFont centeredFont)
    {
        this.owner = owner;
        this.game = new Game();
        Game.setFonts(accentFont, centeredFont);
        ItemList.setFonts(defaultFont, accentFont, centeredFont);
        
        // Only the presence of option 5 matters here. isRowShown needs it before rows 1 or 9 of
        // state 0 are shown.
        hasMoreGames = Platform.getOption(5) != null;
        trialMenu = Platform.getTrialMenu();
        trialBuild = trialMenu.linkPresent;
        
        String mode;
        if((mode = Platform.getOption(11)) != null)
        {
            Integer.parseInt(mode);
        }
        
        sensorSupport = Platform.getSensorSupport();
        
        try
        {
            // If TextFont throws IOException, smallFont stays null, and updateItem then binds null
            // fonts for states 7 and 8.
            smallFont = new TextFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch(IOException ignored)
        {
        }
        
        Game.prepare();
        lastTrack = -1;
        
        // Default slot: the platform's own default when option 7 is present, otherwise 0 when
        // exactly one slot exists, otherwise -1 (none chosen).
        if(Platform.getOption(7) != null)
        {
            selectedSlot = Platform.getDefaultSlot();
        }
        else if(Platform.getSlots().length == 1)
        {
            selectedSlot = 0;
        }
        
        byte[] settings;
        // Record layout as written by saveSettings: byte 0 is the slot, byte 2 is vibration (1 =
        // on) and byte 3 is saveDirty. Byte 1 is not read.
        if((settings = Platform.loadRecord("settings")) != null)
        {
            selectedSlot = settings[0];
            // The stored slot is passed straight to the owner, so a saved -1 is passed as well.
            owner.selectSlot(selectedSlot);
            Platform.setVibrationEnabled(settings[2] == 1);
            saveDirty = settings[3] == 1;
        }
    }
    
    /**
     * Makes the next update redirect to 22 if it runs in state 30, and forgets lastTrack so
     * applyMusic starts the track again.
     */
    public final void resetState()
    {
        pendingStart = true;
        lastTrack = -1;
    }
    
    /**
     * Checks run in a fixed order: music, the repaint flag, a pending resume, a pending back,
     * pendingStart, the per-state branch, the overlay timer, then the animation steps. An earlier
     * check that returns skips every later one, including that tick's animation.
     */
    public final int update(int state, int deltaTime)
    {
        // States 10 and 4 get their music from enterState instead, once on entry.
        if(state != 10 && state != 4)
        {
            applyMusic(state);
        }
        
        // Repaint is requested on every tick except in state 30 while Game.mode is 0. The
        // link-menu branch requests it again itself.
        if(state != 30 || Game.mode != 0)
        {
            MainCanvas.repaintNeeded = true;
        }
        
        if(resumePending)
        {
            resumePending = false;
            return 0;
        }
        // A back request raised while acceptsBack returns false for currentState is not cleared.
        // It stays pending until a state where it can be consumed.
        if(backPending && acceptsBack(currentState))
        {
            backPending = false;
            return 1;
        }
        
        // The flag is cleared whatever the state, so only an update in state 30 is redirected to
        // 22. Other states carry on with their normal branch.
        if(pendingStart)
        {
            pendingStart = false;
            if(state == 30)
            {
                return 22;
            }
        }
        
        switch(state)
        {
            case 22:
                // The finished check comes before the step, so the state is left on the tick after
                // the panel's last frame.
                if(titlePanel.isFinished())
                {
                    return -2;
                }
                titlePanel.update(deltaTime);
                break;
                
            case 23:
                // Ends on whichever comes first. Example: from 5000 with 33 per tick, countdown is
                // 5000 - 152*33 = -16 on the 152nd tick. A deltaTime of 0 after the action key
                // leaves it at exactly 0, which does not end the state.
                countdown -= deltaTime;
                helpPanel.update(deltaTime);
                if(countdown < 0 || helpPanel.isFinished())
                {
                    return -2;
                }
                break;
                
            // Shared link-menu loop. It closes with result 1 when a link opened and 2 when the
            // menu was left, and either result saves settings and returns -3.
            case 24:
            case 25:
            case 26:
            case 31:
            case 34:
            {
                MainCanvas.repaintNeeded = true;
                int outcome = 0;
                LinkMenu.ticks += deltaTime;
                int result;
                // With no links, the menu closes at once as if it had been left.
                if(LinkMenu.links.length == 0)
                {
                    result = 2;
                }
                else
                {
                    ItemList page = null;
                    // Page to show: selected values 0 and up index pages, -1 is the failed-to-open
                    // page and -2 is the no-link page.
                    if(LinkMenu.selected >= 0)
                    {
                        page = LinkMenu.pages[LinkMenu.selected];
                    }
                    else if(LinkMenu.selected == -1)
                    {
                        page = LinkMenu.failedPage;
                    }
                    else if(LinkMenu.selected == -2)
                    {
                        page = LinkMenu.noLinkPage;
                    }
                    
                    // A page whose selection changed is only activated and reset on this tick.
                    // Input is handled from the next tick, when activePage matches again.
                    if(LinkMenu.activePage != null && LinkMenu.activePage == page)
                    {
                        int[] selection;
                        if((selection = LinkMenu.activePage.update(deltaTime)) != null)
                        {
                            // On a special page, the no-link page goes back to the page that led
                            // to it, while the failed page closes the menu.
                            if(LinkMenu.shownIndex < 0)
                            {
                                if(LinkMenu.shownIndex == -2)
                                {
                                    LinkMenu.selected = LinkMenu.returnIndex;
                                }
                                else
                                {
                                    outcome = 2;
                                }
                            }
                            else if(selection[1] == LinkMenu.selectKey)
                            {
                                // A "nolink" entry shows the no-link page and remembers where to
                                // return. Otherwise a successful openLink closes with 1, and a
                                // failure switches to the failed page.
                                if((LinkMenu.currentLink = LinkMenu.links[LinkMenu.shownIndex]).equals("nolink"))
                                {
                                    LinkMenu.returnIndex = LinkMenu.shownIndex;
                                    LinkMenu.selected = -2;
                                }
                                else if(DCApe.openLink(LinkMenu.currentLink))
                                {
                                    outcome = 1;
                                }
                                else
                                {
                                    LinkMenu.selected = -1;
                                }
                            }
                            else
                            {
                                // Any key other than selectKey on a normal page closes the menu
                                // without opening a link.
                                outcome = 2;
                            }
                        }
                    }
                    else
                    {
                        LinkMenu.shownIndex = LinkMenu.selected;
                        LinkMenu.activePage = page;
                        page.reset();
                    }
                    
                    if(outcome != 0)
                    {
                        // Indices go back to 0 and every page and arrow reference is dropped, so
                        // the next handleEvent for states 25 or 26 must run LinkMenu.setup again.
                        LinkMenu.shownIndex = 0;
                        LinkMenu.selected = 0;
                        Platform.cleanup();
                        LinkMenu.activePage = null;
                        LinkMenu.pages = null;
                        LinkMenu.failedPage = null;
                        LinkMenu.noLinkPage = null;
                        LinkMenu.leftArrow = null;
                        LinkMenu.rightArrow = null;
                    }
                    result = outcome;
                }
                
                if(result != 0)
                {
                    // linkOpened is true only when a link was opened. It later keeps applyMusic
                    // from choosing music for state 26.
                    linkOpened = result == 1;
                    // Any closing of the link menu marks saveDirty and persists it at once.
                    saveDirty = true;
                    saveSettings();
                    return -3;
                }
                break;
            }
                
            case 27:
            case 28:
            case 29:
            case 32:
            case 33:
                int action;
                // navigate returns 0 while the trial menu is still running. Any other value ends
                // the state, with 4 also switching the item text through trialBuild.
                if((action = trialMenu.navigate(deltaTime)) != 0)
                {
                    trialBuild = action == 4;
                    if(state == 29)
                    {
                        return -3;
                    }
                    return -2;
                }
                break;
                
            case 30:
                int option;
                // Result 1 goes back to 22. Result 3 ends the level: practice resets mode and
                // phaseTime and returns 25, and otherwise the intro flag is cleared and 26 is
                // returned. Result 2 moves to the next unsolved level.
                if((option = game.update(deltaTime)) == 1)
                {
                    return 22;
                }
                if(option == 3)
                {
                    if(Game.practiceMode)
                    {
                        Game.mode = 0;
                        Game.phaseTime = 0;
                        return 25;
                    }
                    Game.introPending = false;
                    return 26;
                }
                if(option == 2)
                {
                    // A level index of 10 or more means the world has no unsolved level, so the
                    // world advances and the index is computed again. That second call runs before
                    // world is capped at 4.
                    if((Game.levelIndex = Game.firstUnsolvedLevel()) >= 10)
                    {
                        Game.world++;
                        Game.levelIndex = Game.firstUnsolvedLevel();
                        if(Game.world >= 5)
                        {
                            Game.world = 4;
                        }
                    }
                    return 24;
                }
                break;
                
            case 35:
            case 36:
            case 37:
                // State 36 returns 52 only when the key that entered it was 30. Otherwise all
                // three states leave on their first update: 35 with -2, and 36 and 37 with -3.
                if(state == 36)
                {
                    switch(lastKey)
                    {
                        case 30:
                            return 52;
                    }
                }
                if(state == 35)
                {
                    return -2;
                }
                return -3;
                
            case 38:
                // Results: 1 gives 33, 3 gives 35, 2 gives 34, and anything else stays.
                if((option = Game.updateResults(deltaTime)) == 1)
                {
                    return 33;
                }
                if(option == 3)
                {
                    return 35;
                }
                if(option == 2)
                {
                    return 34;
                }
                break;
                
            case 39:
                dialog.update(deltaTime);
                // The intro dialog marks introSeen and saves progress before returning 41.
                if(dialog.isDone())
                {
                    Game.introSeen = true;
                    Game.saveProgress();
                    return 41;
                }
                break;
                
            case 40:
                dialog.update(deltaTime);
                // Each level dialog saves progress once it is done. States 40 and 41 return 40 and
                // 39.
                if(dialog.isDone())
                {
                    Game.saveProgress();
                    return 40;
                }
                break;
                
            case 41:
                dialog.update(deltaTime);
                if(dialog.isDone())
                {
                    Game.saveProgress();
                    return 39;
                }
                break;
                
            case 43:
                // Only result 4 from the stage update leaves, returning 36.
                option = Game.updateStage(deltaTime);
                if(option == 4)
                {
                    return 36;
                }
                break;
                
            case 42:
                // Only result 3 from the summary leaves, returning 42.
                option = Game.updateSummary(deltaTime);
                if(option == 3)
                {
                    return 42;
                }
                break;
                
            case 44:
                dialog.update(deltaTime);
                // The ending dialog returns 35 without saving.
                if(dialog.isDone())
                {
                    return 35;
                }
                break;
        }
        
        // Update overlay timer
        if(overlayTimer > 0)
        {
            overlayTimer -= deltaTime;
            // The overlay is released once its time runs out. A deltaTime larger than the
            // remaining time still releases it, because the check is <= 0.
            if(overlayTimer <= 0)
            {
                if(overlay != null)
                {
                    overlay.release();
                    overlay = null;
                }
            }
        }
        
        // Advance the animation in fixed 33 ms steps
        if(initialized && ready && Game.layerVisible && Game.animating)
        {
            Game.stepTime += deltaTime;
            while(Game.stepTime > 33)
            {
                if(sensorSupport.isActive())
                {
                    // With the sensor active but no reading stored yet, the step uses up time
                    // without applying tilt.
                    if(tiltReading != null)
                    {
                        // Integer division truncates toward zero and y is negated. Example: x = 12
                        // gives 2, and y = -7 gives -(-1) = 1.
                        Game.applyTilt(true, tiltReading[0] / 5, -tiltReading[1] / 5);
                    }
                }
                else 
                {
                    Game.applyTilt(false, 0, 0);
                }
                
                Game.stepTime -= 33;
            }
            
            globalTicks += deltaTime;
            Game.playTime += deltaTime;
        }
        
        return -1;
    }
    
    public final void paintState(int state, Graphics g)
    {
        // Cleared before each paint. Only paintLayer sets it again, so states that don't draw the
        // layer also stop the animation in update.
        Game.layerVisible = false;
        
        switch(state)
        {
            case 22:
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                // Panels are centred by halving the screen size with a shift.
                titlePanel.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
                
            case 23:
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                helpPanel.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                break;
                
            case 24:
            case 31:
            case 34:
                break;
                
            case 26:
                paintLayer(g, state, 0);
                // On the failed or no-link page, only that page is drawn over the layer, without
                // arrows.
                if(LinkMenu.shownIndex < 0)
                {
                    if(LinkMenu.shownIndex == -1)
                    {
                        LinkMenu.failedPage.paintAt(g, 0, 0);
                    }
                    if(LinkMenu.shownIndex == -2)
                    {
                        LinkMenu.noLinkPage.paintAt(g, 0, 0);
                    }
                    return;
                }
                if(LinkMenu.activePage != null)
                {
                    int x = 0;
                    // With more than one page, the page is shifted right by the arrow width plus 5
                    // to leave room for the left arrow.
                    if(LinkMenu.pageCount > 1)
                    {
                        x = LinkMenu.rightArrow.getWidth() + 5;
                    }
                    LinkMenu.activePage.paintAt(g, x, 0);
                    
                    if(LinkMenu.shownIndex > -1 && LinkMenu.pageCount > 1)
                    {
                        // The arrows move outward by 0 to 4 pixels, one step every 120 ticks of
                        // LinkMenu.ticks. Example: ticks 850 gives 850/120 = 7 and 7 % 5 = 2, so
                        // the left arrow is drawn at x 3 and the right one at width - 3.
                        int offset = (LinkMenu.ticks / 120) % 5;
                        g.drawImage(LinkMenu.leftArrow, 5 - offset, Platform.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(LinkMenu.rightArrow, Platform.getWidth() - 5 + offset, Platform.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
                break;
                
            case 25:
                break;
                
            case 27:
            case 28:
            case 29:
            case 32:
            case 33:
                paintLayer(g, state, 0);
                // The trial menu is drawn only when a link is present and a menu has been built.
                if(trialMenu.linkPresent && trialMenu.currentMenu != null)
                {
                    trialMenu.currentMenu.paintAt(g, 0, 0);
                }
                break;
                
            case 30:
                Game.paint(g, state);
                break;
                
            case 35:
            case 36:
            case 37:
                paintLayer(g, state, 0);
                break;
                
            case 38:
                Game.paintResults(g);
                break;
                
            case 42:
                paintLayer(g, state, 0);
                Game.paintSummary(g);
                break;
                
            case 39:
                dialog.paint(g);
                break;
                
            case 40:
            case 41:
                Game.paint(g, state);
                dialog.paint(g);
                break;
                
            case 43:
                Cursor.paintScene(g);
                Cursor.paintPointer(g);
                break;
                
            case 44:
                Cursor.paintScene(g);
                dialog.paint(g);
                break;
                
            case 10:
            case 11:
                break;
        }
    }
    
    public final void enterState(int key, int newState, ItemList itemList)
    {
        // Cleared on every transition. Only entering state 30 sets it again.
        Game.inGame = false;
        
        switch(newState)
        {
            case 0:
                quitRequested = true;
                break;
                
            case 30:
                Game.inGame = true;
                // Key 55 in practice mode restarts the level as state 30 is entered.
                if(Game.practiceMode && key == 55)
                {
                    Game.restartLevel();
                }
                break;
                
            case 38:
                Game.resetSession();
                break;
                
            case 42:
                Game.hudVisible = true;
                break;
                
            case 43:
                Game.hudVisible = true;
                break;
                
            case 2:
                // Entering state 2 with key 0 starts the animation and with key 10 stops it. Other
                // keys leave it as it was.
                if(key == 0)
                {
                    Game.animating = true;
                }
                if(key == 10)
                {
                    Game.animating = false;
                }
                break;
        }
        
        // Transitions made with keys 4 and 10 persist the settings.
        if(key == 4 || key == 10)
        {
            saveSettings();
        }
        
        // Stored before applyMusic runs below, so applyMusic's lastKey check sees the value for
        // this transition.
        lastKey = key;
        
        if(newState == 10 || newState == 4)
        {
            applyMusic(newState);
        }
        
        currentList = itemList;
        // Stored last, so applyMusic above and any code run before this point still see the
        // previous list and state.
        currentState = newState;
    }
    
    /**
     * Must run before the animation gate in update opens. prepareState calls it once per
     * prepare/release cycle.
     */
    private void markInitialized()
    {
        Cursor.init();
        initialized = true;
    }
    
    /**
     * Both arrays are created on the first call whatever the id. Ids 2000 to 2002 only raise a
     * flag, id 4 stores a reading, and other ids change nothing.
     */
    public static final void storePointer(int id, int x, int y, int z)
    {
        if(tiltReading == null)
        {
            tiltReading = new int[3];
        }
        if(keyFlags == null)
        {
            keyFlags = new int[3];
        }
        
        if(id == 2000)
        {
            keyFlags[0] = 1;
            return;
        }
        if(id == 2001)
        {
            keyFlags[1] = 1;
            return;
        }
        if(id == 2002)
        {
            keyFlags[2] = 1;
            return;
        }
        if(id == 4)
        {
            tiltReading[0] = x;
            tiltReading[1] = y;
            tiltReading[2] = z;
            return;
        }
    }
    
    public final void handleInput(int state, int key, int eventType)
    {
        int keyCode = Platform.getKeyCode(key);
        // Counts as an action when key 5 is pressed (event 0) or when a command of type 0 arrives
        // (event 3).
        boolean isAction = (eventType == 0 && keyCode == Canvas.KEY_NUM5) || 
                          (eventType == 3 && Platform.getCommandType(key) == 0);
        
        switch(state)
        {
            case 0:
                // The key sequence is watched only while option 16 is present. In that case every
                // key press in state 0 is consumed here and not passed on.
                if(eventType == 0 && Platform.getOption(16) != null)
                {
                    if(recentKeys == null)
                    {
                        recentKeys = new int[keySequence.length];
                    }
                    
                    // Compare the most recent keys with keySequence
                    recentKeys[keyIndex % keySequence.length] = keyCode;
                    boolean mismatch = false;
                    
                    // Reading starts one slot after the newest key, the oldest, and wraps around.
                    // Example: keyIndex 12 writes slot 2, compares slot 3 with keySequence[0], and
                    // ends with slot 2 against keySequence[9]. Slots still holding 0 can't match,
                    // because MIDP number-key codes are non-zero.
                    for(int i = 0; i < keySequence.length && !mismatch; i++)
                    {
                        if(recentKeys[(keyIndex + i + 1) % keySequence.length] != keySequence[i])
                        {
                            mismatch = true;
                        }
                    }
                    
                    if(!mismatch)
                    {
                        Game.unlockAll();
                        
                        // The overlay is 3/4 of the width, and 3/4 of the height minus the bar,
                        // centred. Since - binds tighter than >>, x is (W - width) >> 1. Example:
                        // W 240 gives width 180 and x 30.
                        int width = Platform.getWidth() - (Platform.getWidth() >> 2);
                        int height = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getBarHeight();
                        int x = Platform.getWidth() - width >> 1;
                        int y = Platform.getHeight() - height >> 1;
                        
                        overlayTimer = 2000;
                        overlay = new ItemList();
                        overlay.initList(1, 1, 3);
                        overlay.setItem(0, 1, Platform.getText(20), null, -1);
                        overlay.actionCodes[0] = 1;
                        overlay.applyStyle(4);
                        overlay.layoutAt(x, y, width, height);
                    }
                    
                    // Incremented after a match as well, so repeating the full sequence triggers
                    // the unlock again.
                    keyIndex++;
                    return;
                }
                break;
                
            case 22:
                if(isAction)
                {
                    // The action key jumps the title to its last frame. The case then falls into
                    // 23, whose state check fails, so it only breaks.
                    titlePanel.setFrame(titlePanel.getFrameCount() - 1);
                }
            case 23:
                if(state == 23 && isAction)
                {
                    countdown = 0;
                    return;
                }
                break;
                
            case 39:
            case 40:
            case 41:
            case 44:
                boolean selected = false;
                
                // In dialogs, selection is key 5 or command key 1. Command key 14 asks the dialog
                // to skip.
                if((eventType == 0 && Platform.getKeyCode(key) == Canvas.KEY_NUM5) || 
                   (eventType == 3 && key == 1))
                {
                    selected = true;
                }
                
                if(eventType == 3 && key == 14)
                {
                    dialog.skipRequested = true;
                }
                
                // In dialog state 1 the key also reaches the current page. In state 3 it only
                // confirms. Any other dialog state ignores it.
                switch(dialog.state)
                {
                    case 1:
                        if(selected)
                        {
                            dialog.confirmed = true;
                        }
                        dialog.pages[dialog.pageIndex].handleKey(key, eventType);
                        return;
                        
                    case 3:
                        if(selected)
                        {
                            dialog.confirmed = true;
                        }
                        return;
                }
                break;
                
            case 30:
            case 38:
            case 42:
                Game.handleKey(key, eventType);
                return;
                
            case 32:
            case 33:
            case 27:
            case 29:
            case 28:
                // Keys reach the trial menu only while a link is present, the menu has not
                // finished and a menu has been built. Either way the key is consumed.
                if(trialMenu.linkPresent && !trialMenu.finished)
                {
                    if(trialMenu.currentMenu != null)
                    {
                        trialMenu.currentMenu.handleKey(key, eventType);
                    }
                    return;
                }
                return;
                
            case 31:
            case 25:
            case 34:
            case 24:
            case 26:
                if(LinkMenu.activePage != null)
                {
                    if(LinkMenu.pages != null)
                    {
                        int code = 0;
                        if(eventType == 0)
                        {
                            code = Platform.getKeyCode(key);
                        }
                        // Keys 4 and 6 switch pages only while a normal page is shown, wrapping at
                        // both ends. Example: three pages with selected 0, key 4 gives -1 and then
                        // 2. The new page appears on the next update. The key is then also passed
                        // to the page that is still active.
                        if(LinkMenu.shownIndex >= 0)
                        {
                            if(code == Canvas.KEY_NUM4)
                            {
                                if(--LinkMenu.selected < 0)
                                {
                                    LinkMenu.selected = LinkMenu.pages.length - 1;
                                }
                            }
                            else if(code == Canvas.KEY_NUM6)
                            {
                                if(++LinkMenu.selected > LinkMenu.pages.length - 1)
                                {
                                    LinkMenu.selected = 0;
                                }
                            }
                        }
                    }
                    LinkMenu.activePage.handleKey(key, eventType);
                }
                return;
                
            case 43:
                Game.handleKey(key, eventType);
                // Stage keys go both to Game and to the cursor panel of the current Game.stage.
                Cursor.panels[Game.stage].handleKey(key, eventType);
                break;
                
            case 8:
                if(eventType == 0 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8))
                {
                    // Keys 2 and 8 select the entry held in column 1 of the slot row under the
                    // current list's selection.
                    Platform.selectEntry(Platform.getSlots()[currentList.sel][1]);
                    return;
                }
                break;
        }
    }
    
    /**
     * Most conditions only read state. Cases 53, 56, 58 and 62 also change it, so asking them
     * twice can give different answers.
     */
    public final boolean checkCondition(int conditionType)
    {
        switch(conditionType)
        {
            case 45:
                // True only while no slot has been chosen.
                if(selectedSlot != -1)
                {
                    return false;
                }
                return true;
                
            case 49:
                return trialMenu.handleKey(3);
                
            case 52:
                return sensorHandled;
                
            case 50:
                return trialMenu.handleKey(5);
                
            case 46:
                return showTrialNotice;
                
            case 59:
                return true;
                
            case 48:
                return false;
                
            case 55:
                return Game.practiceMode;
                
            case 53:
                // Places world and level at the first unsolved ones every time. It returns true
                // once, then records introSeen and saves, so every later call returns false.
                Game.world = Game.firstUnsolvedWorld();
                Game.levelIndex = Game.firstUnsolvedLevel();
                
                if(Game.introSeen)
                {
                    return false;
                }
                
                Game.introSeen = true;
                Game.saveProgress();
                return true;
                
            case 51:
                return false;
                
            case 58:
                // Fires once, when the score is strictly above thresholds[1]. Example: with a
                // threshold of 1000, a score of 1000 gives false and 1001 gives true, after which
                // bonusUnlocked blocks it.
                if(Game.score <= CommandTables.thresholds[1] || Game.bonusUnlocked)
                {
                    return false;
                }
                
                Game.bonusUnlocked = true;
                Game.stage = 1;
                Game.saveProgress();
                return true;
                
            case 56:
                // Resets the game mode and phase time before answering. The answer is true outside
                // practice mode.
                Game.mode = 0;
                Game.phaseTime = 0;
                
                if(!Game.practiceMode)
                {
                    return true;
                }
                return false;
                
            // levelDialogues holds two entries per level: the even one is used by event 40, the odd
            // one by event 41 and here. Example: level 3 uses 6 and 7.
            case 57:
                // Also false in practice mode, and when that entry is null or has no elements.
                if(Game.practiceMode || CommandTables.levelDialogues[(Game.currentLevel << 1) + 1] == null || CommandTables.levelDialogues[(Game.currentLevel << 1) + 1].length <= 0)
                {
                    return false;
                }
                return true;
                
            case 47:
                return true;
                
            case 54:
                return Game.isComplete();
                
            case 60:
            case 61:
                return true;
                
            case 62:
                // One-shot: reports the notice once and clears it.
                if(game.noticePending)
                {
                    game.noticePending = false;
                    return true;
                }
                return false;
                
            default:
                return false;
        }
    }
    
    public final void paintWithOverlay(int state, Graphics g, ItemList itemList)
    {
        // The background is shifted down by the list's header height. The overlay from the key
        // sequence is drawn on top only in state 0.
        paintLayer(g, state, itemList.headerHeight);
        itemList.paint(g);
        
        if(state == 0 && overlay != null)
        {
            overlay.paint(g);
        }
    }
    
    /**
     * Marks the layer as drawn for this paint, which the animation steps in update require.
     */
    private static void paintLayer(Graphics g, int state, int offset)
    {
        Game.layerVisible = true;
        Cursor.paintBackground(g, state, offset);
    }
    
    /**
     * Menu actions. Several read currentList, so they must run while the list that raised them is
     * still current.
     */
    public final void runCommand(int command)
    {
        switch(command)
        {
            case 2:
                saveDirty = true;
                break;
                
            case 3:
                Game.practiceMode = false;
                Game.resetSession();
                return;
                
            case 4:
                Game.practiceMode = true;
                return;
                
            case 5:
                MainCanvas.instance.closeRequested = true;
                return;
                
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Commands 6 to 11 pick the world from the selected row. Cursor.world also chooses
                // the state-30 music.
                Cursor.world = Game.world = currentList.sel;
                return;
                
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            {
                // Commands 12 to 21 map the selected row to a level of the current world, then
                // load it.
                Game.currentLevel = Game.levelIndex = Game.levelFor(Game.world, currentList.sel);
                Game.loadLevel();
                return;
            }
                
            case 27:
                Game.resumeLevel();
                return;
                
            case 28:
            case 43:
            {
                // Command 43 reads option 0 and 28 reads option 1, the same slots updateItem fills
                // for states 4 and 10. A sample plays once as feedback.
                int index = command == 43 ? 0 : 1;
                int value = currentList.optionSelIdx[index];
                applySound(value != 0);
                Platform.playSound(65548, 1);
                return;
            }
                
            case 29:
            case 31:
            case 44:
            case 45:
            {
                // Command 45 reads option 2 and the others read option 4, matching updateItem for
                // states 4 and 10. A 200 vibration confirms the choice.
                int index = command == 45 ? 2 : 4;
                int value = currentList.optionSelIdx[index];
                Platform.setVibrationEnabled(value != 0);
                Platform.vibrate(200);
                return;
            }
                
            case 30:
            case 46:
            {
                // Option 3 at 0 sends code 5 to the sensor support, and any other value sends 4.
                int value = currentList.optionSelIdx[3] == 0 ? 5 : 4;
                sensorSupport.onKey(value);
                return;
            }
                
            case 33:
                Game.loadLevel();
                return;
                
            case 37:
                Game.quitLevel();
                return;
                
            case 47:
                selectedSlot = currentList.sel;
                // The slot is applied and saved only when it differs from the platform default.
                // Otherwise only selectedSlot changes.
                if(selectedSlot != Platform.getDefaultSlot())
                {
                    owner.selectSlot(selectedSlot);
                    saveSettings();
                    return;
                }
                break;
                
            case 48:
                // After the reset, the owner is given the current slot again.
                Game.resetAll();
                owner.selectSlot(selectedSlot);
                return;
                
            case 49:
                applySound(true);
                return;
                
            case 50:
                applySound(false);
                return;
                
            case 51:
                selectedSlot = currentList.sel;
                owner.selectSlot(selectedSlot);
                saveSettings();
                return;
        }
    }
    
    /**
     * Returns the text for a menu row and may swap the text id or return null. Rows 6, 7 and 13 of
     * menu 0 always get null.
     */
    public final String getItemText(int menu, int textId, int item)
    {
        if(menu == 3)
        {
            // Menu 3 row 0 swaps to text 18 when trialBuild is set.
            if(item == 0 && trialBuild)
            {
                textId = 18;
            }
        }
        else if(menu == 0)
        {
            if(item == 0)
            {
                // May return null. isRowShown then hides this row in state 0.
                return trialMenu.getLinkText();
            }
            if(item == 13)
            {
                return null;
            }
            if(item == 6)
            {
                return null;
            }
            if(item == 7)
            {
                return null;
            }
        }
        else
        {
            // Text id 42 on row 3 of menus 4 and 10 shows the sensor's name. Row 0 of menu 11
            // reads text 40 in practice mode.
            if(textId == 42 && (menu == 4 && item == 3 || menu == 10 && item == 3))
            {
                return SensorSupport.getSensorName();
            }
            if(menu == 11 && item == 0 && Game.practiceMode)
            {
                return Platform.getText(40);
            }
        }
        return Platform.getText(textId);
    }
    
    public final boolean isMenuAvailable(int menu)
    {
        // Menus 8 and 9 are hidden when there is only one slot. Menu 8 is also hidden once a slot
        // has been chosen.
        if(menu == 8 || menu == 9)
        {
            if(menu == 8 && selectedSlot != -1)
            {
                return false;
            }
            if(Platform.getSlots().length == 1)
            {
                return false;
            }
        }
        return true;
    }
    
    public static boolean hasCustomHeader(int menu, int kind)
    {
        // True only for kind 1 with menu 0 or 2.
        if(kind == 1)
        {
            if(menu != 0 && menu != 2)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    
    public final int getMenuMode(int menu)
    {
        switch(menu)
        {
            case 0:
            case 1:
            case 6:
            case 8:
                // Menus 0, 1, 6 and 8 report mode 1 until the screen is initialized, then mode 0.
                if(initialized)
                {
                    return 0;
                }
                return 1;
                
            case 2:
                return 1;
                
            case 3:
                return 6;
                
            case 4:
                return 2;
                
            default:
                return 0;
        }
    }
    
    public final void prepareState(int state, int phase)
    {
        switch(state)
        {
            case 0:
            case 1:
                ready = true;
                // Cursor.init runs only on the first prepare after a release. Both paths then
                // start the animation when the flag is on.
                if(!initialized)
                {
                    markInitialized();
                    if(Game.animating)
                    {
                        Game.startAnimation();
                        return;
                    }
                    break;
                }
                if(Game.animating)
                {
                    Game.startAnimation();
                    return;
                }
                break;
                
            case 3:
                if(phase == 0)
                {
                    // Phase 0 asks whether to show the trial notice, and phase 1 builds the menus
                    // only if it should. Phase 4 queries the sensor. Other phases do nothing.
                    showTrialNotice = trialMenu.handleKey(2);
                    return;
                }
                if(phase == 1)
                {
                    if(showTrialNotice)
                    {
                        trialMenu.buildMenus();
                        return;
                    }
                    break;
                }
                if(phase != 2 && phase != 3)
                {
                    if(phase == 4)
                    {
                        sensorHandled = sensorSupport.onKey(2);
                        return;
                    }
                    if(phase == 5 && sensorHandled)
                    {
                        return;
                    }
                }
                break;
                
            case 4:
                if(phase == 0)
                {
                    // The help panel is reused if present, while the title panel is rebuilt on
                    // each phase 1. releaseState(4) releases both without checking, so phases 0
                    // and 1 must both have run.
                    if(helpPanel == null)
                    {
                        helpPanel = new Sprite(Resources.get(262391), false);
                    }
                    return;
                }
                if(phase == 1)
                {
                    titlePanel = new Sprite(Resources.get(196649), false);
                    return;
                }
                break;
                
            case 6:
            case 8:
                // Same as states 0 and 1, plus loading the title text once.
                if(titleText == null)
                {
                    titleText = Platform.getText(226);
                }
                ready = true;
                if(!initialized)
                {
                    markInitialized();
                    if(Game.animating)
                    {
                        Game.startAnimation();
                        return;
                    }
                    break;
                }
                if(Game.animating)
                {
                    Game.startAnimation();
                }
                break;
        }
    }
    
    public final void releaseState(int state)
    {
        switch(state)
        {
            // Clearing initialized makes the next prepare of these states run Cursor.init again.
            case 0:
            case 6:
            case 8:
                titleText = null;
                ready = false;
                initialized = false;
                break;
                
            case 4:
                helpPanel.release();
                helpPanel = null;
                titlePanel.release();
                titlePanel = null;
                return;
        }
    }
    
    public static int getStateDelay(int state)
    {
        // Fixed 100 for the link and some menu states. Game-driven states use Game.getDelay, with
        // results and dialogs kept at 100 or more. A finished game and stage 43 report 0.
        switch(state)
        {
            case 24:
            case 25:
            case 26:
            case 29:
            case 37:
                return 100;
                
            case 30:
                if(Game.isComplete())
                {
                    return 0;
                }
                return Game.getDelay();
                
            case 38:
                return Math.max(100, Game.getDelay());
                
            case 39:
            case 40:
            case 41:
            case 44:
                return Math.max(100, Game.getDelay());
                
            case 42:
                return 100;
                
            case 43:
                return 0;
                
            default:
                return 0;
        }
    }
    
    public final void setRunning(boolean running)
    {
        // Pausing (running false) only asks the canvas to refresh.
        if(running)
        {
            // Resuming stops any sound and forgets the last track, so applyMusic restarts it.
            Platform.stopSound();
            lastTrack = -1;
            return;
        }
        
        MainCanvas.instance.refresh();
    }
    
    public final void handleEvent(int id, int event)
    {
        switch(id)
        {
            case 24:
            case 29:
                // Event 1 in states 24 and 29 sends code 4 to the trial menu and rebuilds its
                // menus.
                if(event == 1)
                {
                    trialMenu.handleKey(4);
                    trialMenu.buildMenus();
                    return;
                }
                return;
                
            case 25:
            case 26:
                if(event == 1)
                {
                    // Layout: one count byte, then count records of four ints, stored column-wise
                    // so that linkData[j][i] is field j of link i. Example: a count of 2 reads 1 +
                    // 2*4*4 = 33 bytes. On IOException the already allocated entries that were not
                    // read stay 0.
                    byte[] data = Resources.get(131076);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dais = new DataInputStream(bais);
                    
                    try
                    {
                        byte count = dais.readByte();
                        LinkMenu.linkData = new int[4][count];
                        
                        for(int i = 0; i < count; i++)
                        {
                            for(int j = 0; j < 4; j++)
                            {
                                LinkMenu.linkData[j][i] = dais.readInt();
                            }
                        }
                        
                        dais.close();
                        bais.close();
                    }
                    catch(IOException ignored) {}
                    
                    Platform.addCommand(34, 283, null, 0);
                    
                    String[] texts = LinkMenu.getTitles();
                    // The four columns are passed to setup in the order 1, 3, 0, 2.
                    LinkMenu.setup(LinkMenu.linkData[1], LinkMenu.linkData[3], LinkMenu.linkData[0], LinkMenu.linkData[2], texts, 34, 5);
                    return;
                }
                return;
                
            case 30:
                Game.handleEvent(event);
                return;
                
            case 37:
                if(event == 1)
                {
                    sensorSupport.onKey(3);
                    return;
                }
                return;
                
            case 38:
                Game.handleResultEvent(event);
                return;
                
            case 39:
                // Event 0 starts from level 0 and replaces the dialog. Every event is then
                // forwarded, so event 0 must come first, or dialog is still null here.
                if(event == 0)
                {
                    Game.levelIndex = 0;
                    Game.currentLevel = 0;
                    Game.loadLevel();
                    
                    if(dialog != null)
                    {
                        dialog.dispose();
                    }
                    
                    dialog = new Dialog(CommandTables.storyDialogue);
                }
                dialog.onEvent(event);
                return;
                
            case 40:
                if(event == 0)
                {
                    // Event 0 loads the current level before building its dialog. Events then
                    // reach both the dialog and Game.
                    Game.loadLevel();
                    
                    if(dialog != null)
                    {
                        dialog.dispose();
                    }
                    
                    // Even levelDialogues entry for the current level.
                    dialog = new Dialog(CommandTables.levelDialogues[Game.currentLevel << 1]);
                }
                dialog.onEvent(event);
                Game.handleEvent(event);
                return;
                
            case 41:
                if(event == 0)
                {
                    if(dialog != null)
                    {
                        dialog.dispose();
                    }
                    // Odd levelDialogues entry for the current level.
                    dialog = new Dialog(CommandTables.levelDialogues[(Game.currentLevel << 1) + 1]);
                }
                dialog.onEvent(event);
                return;
                
            case 44:
                if(event == 0)
                {
                    if(dialog != null)
                    {
                        dialog.dispose();
                    }
                    
                    dialog = new Dialog(CommandTables.endingDialogue);
                }
                dialog.onEvent(event);
                return;
                
            case 42:
                Game.handleSummaryEvent(event);
                return;
        }
    }
    
    /**
     * Mirrors the state-2 handling in enterState.
     */
    public static void setAnimationFlag(int key, int state)
    {
        // Any other key or state leaves the flag unchanged.
        switch(key)
        {
            case 0:
                if(state == 2)
                {
                    Game.animating = true;
                }
                return;
                
            case 10:
                if(state == 2)
                {
                    Game.animating = false;
                    return;
                }
                return;
        }
    }
    
    /**
     * 3 when enabled, 0 when not. updateItem reads a volume of 0 back as off.
     */
    private static void applySound(boolean enable)
    {
        int mode = 0;
        
        if(enable)
        {
            mode = 3;
        }
        Platform.setVolume(mode);
    }
    
    /**
     * Called from update on every tick outside states 10 and 4, and from enterState for those two.
     * It picks a track for the state, or -1 for none.
     */
    private void applyMusic(int state)
    {
        int track = -1;
        boolean loop = true;
        
        // No track is chosen after a link was opened while either the state or lastKey is 26.
        // track then stays -1 and the sound stops.
        if(!linkOpened || state != 26 && lastKey != 26)
        {
            switch(state)
            {
                case 0:
                case 1:
                case 5:
                case 2:
                case 19:
                case 38:
                case 43:
                case 42:
                    track = 65547;
                    break;
                    
                case 30:
                    // In state 30, modes 1, 3 and 4 share one track and mode 2 has another, both
                    // played once. Any other mode loops a track chosen by whether Cursor.world is
                    // above 2.
                    if(Game.mode == 1 || Game.mode == 4 || Game.mode == 3)
                    {
                        track = 65550;
                        loop = false;
                        break;
                    }
                    
                    if(Game.mode == 2)
                    {
                        track = 65549;
                        loop = false;
                        break;
                    }
                    
                    if(Cursor.world > 2)
                    {
                        track = 65552;
                        break;
                    }
                    
                    track = 65553;
                    break;
                    
                case 15:
                case 16:
                case 17:
                    track = 65547;
                    break;
                    
                case 39:
                case 40:
                case 41:
                case 44:
                    track = 65551;
                    break;
                    
                case 3:
                    track = 65547;
                    break;
                    
                case 20:
                    track = 65547;
                    break;
                    
                case 14:
                    track = 65547;
                    break;
            }
        }
        
        // A track equal to lastTrack is not started again, so calls on every tick leave it
        // playing. A -1 stops the sound on every call.
        if(track == -1)
        {
            Platform.stopSound();
        }
        else if(track != lastTrack)
        {
            // -1 is passed for looping tracks and 1 for tracks played once.
            Platform.playSound(track, loop ? -1 : 1);
        }
        
        // Recorded even when track is -1, so after a stop the next real track always plays.
        lastTrack = track;
    }
    
    /**
     * Writes a fresh four-byte record each time. Byte 1 is left at 0.
     */
    private void saveSettings()
    {
        byte[] settings;
        settings = new byte[4];
        settings[0] = (byte) selectedSlot;
        settings[2] = Platform.isVibrationEnabled() ? (byte)1 : (byte)0;
        // saveDirty decides whether state 0 offers row 1 or row 9; see isRowShown.
        settings[3] = saveDirty ? (byte)1 : (byte)0;
        
        Platform.saveRecord("settings", settings, 1);
    }
    
    /**
     * Consumed by the next update, ahead of any back request.
     */
    public final void requestResume()
    {
        resumePending = true;
    }
    
    /**
     * Stays pending through states where acceptsBack is false.
     */
    public final void requestBack()
    {
        backPending = true;
    }
    
    /**
     * Gates addMenuItem and addMenuItemWithOptions. Rows that no branch names are shown.
     */
    private boolean isRowShown(int state, int row)
    {
        switch(state)
        {
            case 2:
                if(row == 2 || row == 3)
                {
                    return true;
                }
                return true;
                
            case 4:
                // In state 4, row 1 is hidden, row 4 is shown only with more than one slot and row
                // 3 only when a sensor is supported.
                if(row == 0)
                {
                    return true;
                }
                if(row == 1)
                {
                    return false;
                }
                if(row == 2)
                {
                    return true;
                }
                if(row == 4)
                {
                    if(Platform.getSlots().length > 1)
                    {
                        return true;
                    }
                    return false;
                }
                if(row == 3)
                {
                    return SensorSupport.isSupported();
                }
                return true;
                
            case 19:
                if(row == 5)
                {
                    return true;
                }
                if(row == 2 || row == 3 || row == 4)
                {
                    return true;
                }
                return true;
                
            case 10:
                // In state 10, row 2 is hidden and row 3 depends on sensor support.
                if(row == 1)
                {
                    return true;
                }
                if(row == 2)
                { 
                    return false;
                }
                if(row == 4)
                {
                    return true;
                }
                if(row == 3)
                {
                    return SensorSupport.isSupported();
                }
                if(row == 5)
                {
                    return true;
                }
                return true;
                
            case 0:
                // In state 0, rows 6, 7, 10 and 13 are hidden and row 0 needs trial link text.
                // Rows 1 and 9 both need hasMoreGames and exclude each other through saveDirty.
                if(row == 10)
                {
                    return false;
                }
                if(row == 1)
                {
                    if(hasMoreGames && !saveDirty)
                    {
                        return true;
                    }
                    return false;
                }
                if(row == 9)
                {
                    if(hasMoreGames && saveDirty)
                    {
                        return true;
                    }
                    return false;
                }
                if(row == 6)
                {
                    return false;
                }
                if(row == 0)
                {
                    if(trialMenu.getLinkText() != null)
                    {
                        return true;
                    }
                    return false;
                }
                if(row == 13)
                {
                    return false;
                }
                if(row == 7)
                {
                    return false;
                }
                if(row == 4)
                {
                    return true;
                }
                if(row == 3)
                {
                    return true;
                }
                if(row == 5)
                {
                    return true;
                }
                return true;
                
            case 20:
            default:
                if(row == 6 || row == 7 || row == 8 || row == 9)
                {
                    return true;
                }
                return true;
        }
    }
    
    public final void configureItems(int state, ItemList itemList, int count, int cols, int style)
    {
        // Slot states get one row per slot, labelled with column 0 of its entry. State 8 passes 51
        // and state 9 passes 47 as the last argument.
        if(state == 8 || state == 9)
        {
            String[][] items = Platform.getSlots();
            itemList.initList(count, items.length, style);
            int align = state == 8 ? 51 : 47;
            
            for(int i = 0; i < items.length; i++)
            {
                itemList.setItem(i, 0, items[i][0], null, align);
            }
        }
        else
        {
            itemList.initList(count, cols, style);
        }
    }
    
    /**
     * A sprite replaces the text, and hasHeader, once true, stays true.
     */
    public final void setLabel(ItemList itemList, String text, Sprite sprite, int idx)
    {
        String displayText = text;
        if(sprite != null)
        {
            displayText = null;
        }
        
        itemList.setHeader(displayText, null, idx);
        itemList.hasHeader = itemList.hasHeader || sprite != null;
        itemList.headerSprite = sprite;
    }
    
    public static void setLabelImage(ItemList itemList, String text, Image image, int sprite)
    {
        String displayText = text;
        if(image != null)
        {
            displayText = null;
        }
        
        itemList.setHeader(displayText, image, sprite);
    }
    
    public final void setItemSlot(ItemList list, int slot, int idx)
    {
        // Stores the slot as the row's action code.
        list.actionCodes[idx] = slot;
    }
    
    public final void addMenuItem(int state, ItemList itemList, int idx, int cols, String text, Sprite sprite, Image[] images, int style)
    {
        if(!isRowShown(state, idx))
        {
            return;
        }
        
        // Rows 0 to 4 of state 17 become two-column score rows. Example: idx 2 shows "3." and
        // highScores[2], in columns of width 10 and 90.
        if(!(state == 17 && (idx == 0 || idx == 1 || idx == 2 || idx == 3 || idx == 4)))
        {
            if(sprite != null)
            {
                itemList.setItemWithSprite(idx, cols, text, sprite, style);
            }
            else
            {
                itemList.setItem(idx, cols, text, images, style);
            }
            
            if(state == 0 && idx == 1)
            {
                // Row 1 of state 0 gets a blink pattern of six durations. The pattern table is
                // created once, sized to the item count.
                int[] frames = new int[] {300, 300, 300, 300, 1000, 300};
                if(itemList.blinkPatterns == null)
                {
                    itemList.blinkPatterns = new int[itemList.itemCount][];
                }
                itemList.blinkPatterns[idx] = frames;
            }
        }
        else
        {
            // Two-column row: position and score
            String[] texts = { "" + (idx + 1) + ".", "" + Game.highScores[idx] };
            int[] alignments = new int[] { 0, 0 };
            int[] widths = new int[] { 10, 90 };
            
            itemList.setItem(idx, 6, null, null, -1);
            
            // The four per-row tables are created together on first use, and the sprite table
            // separately, each with one slot per item.
            if(itemList.columnSpecs == null)
            {
                itemList.columnSpecs = new int[itemList.itemCount][];
                itemList.cellAligns = new int[itemList.itemCount][];
                itemList.stringsTable = new String[itemList.itemCount][];
                itemList.imgsTable = new Image[itemList.itemCount][];
            }
            if(itemList.spritesTable == null)
            {
                itemList.spritesTable = new Sprite[itemList.itemCount][];
            }
            itemList.columnSpecs[idx] = widths;
            itemList.cellAligns[idx] = alignments;
            itemList.stringsTable[idx] = texts;
            itemList.imgsTable[idx] = null;
            itemList.spritesTable[idx] = null;
        }
    }
    
    public final void addMenuItemWithOptions(int state, ItemList itemList, int idx, String text, Sprite sprite, Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int style)
    {
        if(!isRowShown(state, idx))
        {
            return;
        }
        
        // With a sprite for the row or its options, images are dropped and the sprites are stored.
        // optionCount is raised to at least the option sprite's height.
        if(sprite != null || optionSprite != null)
        {
            itemList.setItemWithOptions(idx, text, null, options, null, style);
            itemList.optionCount[idx] = Math.max(itemList.optionCount[idx], optionSprite != null ? optionSprite.getHeight() : 0);
            itemList.itemSprites[idx] = sprite;
            itemList.optionSprite[idx] = optionSprite;
        }
        else
        {
            itemList.setItemWithOptions(idx, text, images, options, optionImages, style);
        }
    }

    
    public static void setLayoutFlag(ItemList itemList, int dataSet)
    {
        itemList.applyStyle(dataSet);
    }
    
    public final void layoutRect(int state, ItemList itemList)
    {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int x = 0;
        int y = 0;
        
        // Overlay states use style 2 and a box of 80% width by 75% of the height minus the bar,
        // centred on the full screen. Example: 240x320 with bar 20 gives 192x225 at (24, 47).
        // Other states fill the screen.
        if(Game.isOverlayState(state))
        {
            itemList.applyStyle(2);
            
            int width = Platform.getWidth() * 80 / 100;
            int height = (Platform.getHeight() - Platform.getBarHeight()) * 75 / 100;
            
            x = screenW - width >> 1;
            y = screenH - height >> 1;
            
            itemList.layoutAt(x, y, width, height);
            return;
        }
        
        itemList.layoutAt(0, 0, screenW, screenH);
    }
    
    public final void updateItem(int state, ItemList item, int mode)
    {
        int value;
        
        // Mode 2 copies the platform's volume, vibration and sensor state into option slots (0, 2,
        // 3 for state 4 and 1, 4, 3 for state 10), the slots runCommand reads back.
        if(mode == 2)
        {
            if(Platform.getVolume() == 0)
            {
                value = 0;
            }
            else
            {
                value = 1;
            }
            
            switch(state)
            {
                case 4:
                    item.optionSelIdx[0] = value;
                    value = Platform.isVibrationEnabled() ? 1 : 0;
                    item.optionSelIdx[2] = value;
                    value = sensorSupport.isActive() ? 1 : 0;
                    item.optionSelIdx[3] = value;
                    break;
                    
                case 10:
                    item.optionSelIdx[1] = value;
                    value = Platform.isVibrationEnabled() ? 1 : 0;
                    item.optionSelIdx[4] = value;
                    value = sensorSupport.isActive() ? 1 : 0;
                    item.optionSelIdx[3] = value;
                    break;
                    
                case 19:
                    break;
                    
                case 20:
                    break;
            }
            return;
        }
        
        if(mode == 1)
        {
            // Mode 1 binds the small font for states 7 and 8. It may be null if its creation
            // failed.
            switch(state)
            {
                case 7:
                    item.bindFonts(null, smallFont, smallFont);
                    return;
                    
                case 8:
                    item.bindFonts(null, smallFont, smallFont);
                    return;
            }
        }
    }
    
    public static boolean acceptsBack(int state)
    {
        // Back is refused in these six states and accepted in all others.
        switch(state)
        {
            case 7:
            case 8:
            case 17:
            case 22:
            case 23:
            case 42:
                return false;
        }
        return true;
    }
    
    public final void paintBackdrop(Graphics g, int state)
    {
        // Clears pendingStart, so a backdrop painted before the next update cancels the redirect
        // from state 30 to 22.
        pendingStart = false;
        Cursor.paintFrame(g, state, !quitRequested);
    }
}
