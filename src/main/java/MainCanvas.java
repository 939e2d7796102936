/*
 * A full-screen Nokia canvas that drives a card game's menus and play from one worker thread,
 * paints the splash, menus and game screen, routes keys and keeps settings and a five-entry
 * high-score table in a record store. startLoop makes the canvas current and starts a thread that
 * re-enters run, which steps through runState: 2 for start-up, 3 for the menu loop, 4 for level
 * loading and 5 for the game loop, until runState -1 ends the MIDlet. Key events arrive on the
 * system thread and reach the loop through pendingKey, or go straight to CardGame while state is
 * 1. Painting happens only for repaints asked for through repaintScreen, and what is drawn depends
 * on state. Text and images are loaded from resources named after the chosen language code.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Set to the newest canvas by the constructor so other classes can reach it statically.
     */
    public static MainCanvas instance = null;
    /**
     * Time in milliseconds after which the menu loop starts sound 0 once; Long.MAX_VALUE means
     * nothing is scheduled, and the loop resets it to that after firing.
     */
    public long musicDeadline = Long.MAX_VALUE;
    public static GMIDlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static CardGame game;
    private Display display;
    private Image logoImage;
    private int backgroundColor = 0xFFFFFF;
    protected byte logoIndex;
    static int screenWidth;
    static int screenHeight;
    /**
     * Screen mode read by paint and the key handlers: -3 splash, -1 intro, 1 while no menu is
     * shown (keys go to CardGame), 2 while a Menu is current. Starting at -3 makes the first paint
     * draw the splash.
     */
    static int state = -3;
    /**
     * Phase of run: 1 launch, 2 start-up, 3 menu loop, 4 level loading, 5 game loop, -1 quit.
     */
    public int runState = 1;
    /**
     * Set by checkPause after a hide outside game mode and the pause menu; while true, neither the
     * menu loop nor setCurrentMenu restarts sound 0. Every handleCommand clears it first.
     */
    static boolean sceneChanging;
    /**
     * Collects the three keys typed after '#', each key code cast to a char.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean codeEntry;
    private static Thread thread;
    /**
     * Key waiting for the loop thread, written by keyPressed on the event thread; 0 means none,
     * and only the most recent key survives between ticks.
     */
    private int pendingKey;
    /**
     * Written by showNotify and hideNotify on the system thread and polled by checkPause on the
     * loop thread, hence volatile.
     */
    private volatile boolean visible;
    private volatile boolean hidden;
    /**
     * Held while painting a Menu whose flags carry 0x2000.
     */
    private final Object paintLock = new Object();
    /**
     * Monitor the menu loop waits on to pad each tick out to 70 ms.
     */
    private final Object waitLock = new Object();
    static int tickCount;
    static boolean musicMuted = false;
    Menu currentMenu;
    Menu mainMenu;
    Menu pauseMenu;
    /**
     * Four stored option bytes: index 0 is set by command 9, 1 is sound (0 off), 2 picks the turn
     * speed and 3 is set by command 82. They are the first four bytes of the saved record.
     */
    private static byte[] settings = { 0, 0, 0, 0 };
    public static String[] strings;
    public static String[] helpStrings;
    public static byte langCount;
    public static byte langIndex;
    public static String[] languages;
    /**
     * Five scores kept in descending order by addHighScore, index 0 highest; highScoreNames holds
     * the name for each slot.
     */
    private static int[] highScores;
    private static String[] highScoreNames;
    private static final String[] defaultNames = { "Davy Jones", "Tia Dalma", "Jack Sparrow", "Sao Feng", "Barbossa" };
    private static final int[] defaultScores = { 8000, 5000, 3000, 2000, 1000 };
    /**
     * Saved after the language byte: flags as one byte, then extraData[0] as a short length plus
     * its bytes.
     */
    int flags = 0;
    byte[][] extraData = new byte[1][];
    /**
     * Gate for paint: repaintScreen clears it and paint sets it again, so a repaint the system
     * asks for on its own is ignored.
     */
    private static boolean painting = true;

    /**
     * langIndex -1 marks no language chosen; loadLanguage turns any out-of-range index into 0, and
     * loadData can replace it with the stored one.
     */
    public MainCanvas(GMIDlet midlet) {
        MainCanvas.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        MainCanvas.instance = this;
        Menu.canvas = this;
        langIndex = -1;
    }

    /**
     * With runState at 1, run only makes this canvas current, starts the worker thread and
     * returns, so the caller is not blocked; the worker then carries on from runState 2.
     */
    public final void startLoop() {
        run();
    }

    /**
     * Runs only for paints requested by repaintScreen, then picks what to draw from state; in menu
     * mode updateScreen runs before the current Menu paints itself.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        MainCanvas.graphics = graphics;
        GMIDlet.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (state == 1) {
            updateMenu();
        } else if (state == -3) {
            drawSplash();
        } else if (state == -1) {
            onIntro();
        } else {
            if (currentMenu != null) {
                updateScreen();
                // Menus flagged 0x2000 paint under paintLock through GMIDlet.graphics, which was
                // set to this same Graphics just above.
                if ((currentMenu.flags & 0x2000) != 0) {
                    synchronized (paintLock) {
                        currentMenu.paint(GMIDlet.graphics);
                    }
                } else {
                    currentMenu.paint(graphics);
                }
            }
        }
    }

    protected void updateMenu() {
    }

    /**
     * Clears the whole canvas to backgroundColor and centers the logo on it, if loadLogo managed
     * to read one.
     */
    protected void drawSplash() {
        final int width = getWidth();
        final int height = getHeight();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        final int centerX = width / 2;
        final int centerY = height / 2;
        if (logoImage != null) {
            graphics.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void updateScreen() {
    }

    protected void onIntro() {
    }

    protected final void loadLogo() {
        try {
            // The resource name is "/br" followed by logoIndex, e.g. "/br0" for index 0; any
            // failure is swallowed and leaves logoImage as it was.
            final DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/br" + logoIndex));
            logoImage = GMIDlet.readImage(inputStream, -1, true);
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Called with the time the splash started; returns true only while in the intro state. Each
     * logo ends after 1500 ms times its position plus one: with logoIndex 0, once more than 1500
     * ms have passed logoIndex becomes 1, which ends the splash, moving to the menu state if
     * mainMenu exists and to the intro state otherwise.
     */
    protected final boolean updateSplash(final long lastUpdate) {
        final long timeElapsed = System.currentTimeMillis() - lastUpdate;
        final long nextLogoTime = (logoIndex + 1) * 1500;
        if (state == -3 && timeElapsed > nextLogoTime) {
            logoIndex++;
            if (logoIndex >= 1) {
                if (mainMenu != null) {
                    state = 2;
                } else {
                    state = -1;
                }
                // drawSplash is no longer reached after this, so the image is released.
                logoImage = null;
            } else {
                backgroundColor = 0xFFFFFF;
                loadLogo();
            }
            repaintScreen();
            return false;
        }
        // In the intro state, repaints and sleeps in 70 ms steps until mainMenu has been built,
        // then switches to the menu state.
        if (state == -1) {
            if (mainMenu != null) {
                state = 2;
            } else {
                repaintScreen();
                try {
                    Thread.sleep(70L);
                } catch (Exception ex) {
                }
            }
            return true;
        }
        return false;
    }

    protected void onStart() {
    }

    public final void showNotify() {
        visible = true;
    }

    public final void hideNotify() {
        // Sound stops and any game pauses at once; hidden makes the loop thread's next checkPause
        // wait until showNotify sets visible.
        hidden = true;
        visible = false;
        EffectPlayer.stopSound();
        if (game != null) {
            CardGame.pause();
        }
    }

    /**
     * State machine of the worker thread: each case runs until runState changes, then the outer
     * loop dispatches the new value. Screen size is cached first for other classes.
     */
    public final void run() {
        MainCanvas.screenWidth = this.getWidth();
        MainCanvas.screenHeight = this.getHeight();
        while (runState != -1) {
            switch (runState) {
                case 1: {
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    // The first call, from startLoop, ends here after starting a second thread on
                    // this same run method; that thread finds runState 2.
                    runState = 2;
                    (thread = new Thread(this)).start();
                    return;
                }
                case 5: {
                    // Game loop: calls game.update() as fast as it returns, without the menu
                    // loop's 70 ms pacing, until the game reports it is over or a pause is needed.
                    while (runState == 5) {
                        final boolean pauseGame = checkPause();
                        // A pause comes either from a hide or from key -6, the FullCanvas left
                        // soft key code, which keyPressed stores in pendingKey instead of queueing
                        // it for the game.
                        if (!pauseGame && pendingKey != -6) {
                            // update() returning true ends the game: settings and scores are
                            // saved, game resources are freed and the loop returns to the menu
                            // phase.
                            if (game.update()) {
                                onGameExit();
                                saveSettings();
                                CardGame.releaseResources();
                                MainCanvas.game = null;
                                runState = 3;
                                break;
                            }
                            // This continue repeats the inner while, not the outer switch.
                            continue;
                        } else {
                            // Clearing pendingKey keeps the pausing key from also reaching the
                            // menu.
                            pendingKey = 0;
                            runState = 3;
                            CardGame.pause();
                            setCurrentMenu(createMenu(6, null));
                            if (!pauseGame) {
                                EffectPlayer.stopSound();
                                break;
                            }
                            break;
                        }
                    }
                    continue;
                }
                case 3: {
                    while (runState == 3) {
                        checkPause();
                        final long lastTick = System.currentTimeMillis();
                        // Fires the scheduled sound once its time has passed, only outside a game
                        // and when not muted; resetting musicDeadline first makes it one-shot.
                        if (lastTick > musicDeadline && game == null && !musicMuted) {
                            musicDeadline = Long.MAX_VALUE;
                            if (!sceneChanging) {
                                EffectPlayer.playSound(0);
                            }
                        }
                        final int key;
                        // taken and cleared under the lock keyPressed sets it under
                        synchronized (this) {
                            key = pendingKey;
                            pendingKey = 0;
                        }
                        if (key != 0) {
                            onMenuEvent(key);
                        }
                        repaintScreen();
                        // Paces ticks to about 70 ms: a tick that took 20 ms waits the remaining
                        // 50 ms, and one of 70 ms or more starts the next tick at once.
                        final long dt = System.currentTimeMillis() - lastTick;
                        Thread.yield();
                        if (dt < 70L) {
                            synchronized (waitLock) {
                                try {
                                    waitLock.wait(70L - dt);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    }
                    continue;
                }
                case 2: {
                    // Start-up forces the sound setting off, runs the onStart hook, then enters
                    // the menu loop.
                    setSetting(1, 0);
                    onStart();
                    runState = 3;
                    continue;
                }
                case 4: {
                    // GameScreen.dotCount steps through 1, 2 and 10 between loading stages, each
                    // followed by a synchronous repaint so the stage shows before the next slow
                    // call.
                    GameScreen.dotCount = 1;
                    repaintScreen();
                    onGameInit();
                    GameScreen.dotCount = 2;
                    repaintScreen();
                    game.loadLevel();
                    GameScreen.dotCount = 10;
                    repaintScreen();
                    CardGame.resume();
                    GameScreen.dotCount = 11;
                    // a key pressed while loading would wait in pendingKey until the game ends
                    pendingKey = 0;
                    runState = 5;
                    continue;
                }
            }
        }
        // Reached only once runState is -1.
        EffectPlayer.stopSound();
        midlet.notifyDestroyed();
    }

    /**
     * Passes a key taken from pendingKey to the current menu; keys arriving with no menu are
     * dropped.
     */
    protected void onMenuEvent(final int keyCode) {
        if (currentMenu != null) {
            currentMenu.handleKey(keyCode);
        }
    }

    /**
     * Receives any three-key code typed after '#' other than "57*"; empty here.
     */
    protected void onTextEntered(final String text) {
    }

    /**
     * Runs on the system event thread. Keys used in a code are delivered as well: in state 1 every
     * key but -6 goes to CardGame's queue, and otherwise the key replaces pendingKey for the loop
     * thread.
     */
    public final void keyPressed(final int keyCode) {
        // '#' starts a three-key code
        if (codeEntry) {
            // MIDP digit, star and pound key codes equal their character codes, so pressing 5, 7
            // and * builds the text "57*".
            keyBuffer.append((char) keyCode);
            if (keyBuffer.length() == 3) {
                final String text = keyBuffer.toString();
                if (text.equals("57*")) {
                    GameScreen.applyCheat();
                } else {
                    onTextEntered(text);
                }
                keyBuffer.setLength(0);
                codeEntry = false;
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            codeEntry = true;
        }
        if (state == 1 && keyCode != -6) {
            CardGame.queueKey(keyCode);
        } else {
            synchronized (this) {
                pendingKey = keyCode;
            }
        }
    }

    /**
     * In state 1 a held key goes to CardGame.onKeyPress; elsewhere each repeat acts as a fresh
     * press, code entry included.
     */
    public final void keyRepeated(final int keyCode) {
        if (state == 1) {
            CardGame.onKeyPress(keyCode);
        } else {
            keyPressed(keyCode);
        }
    }

    public final void keyReleased(final int keyCode) {
        if (state == 1) {
            CardGame.onKeyHold();
        }
    }

    /**
     * No bounds check: valid indexes are 0 to 3.
     */
    public static final byte getSetting(final int index) {
        return settings[index];
    }

    /**
     * Index 1 is the sound switch: 0 stops sound at once, and going from 0 to nonzero starts sound
     * 0 only outside a game and when not muted. Other indexes are only stored.
     */
    private static void setSetting(final int index, final int value) {
        final byte oldValue = settings[index];
        settings[index] = (byte) value;
        if (index == 1) {
            if (value == 0) {
                EffectPlayer.stopSound();
            } else if (oldValue == 0 && game == null && !musicMuted) {
                EffectPlayer.playSound(0);
            }
        }
    }

    /**
     * Loads fonts, turns sound off and shows menu type 10 built over mainMenu, so mainMenu must
     * already exist.
     */
    protected final void startGame(final boolean noSavedData) {
        Fonts.loadFonts(this.getClass());
        setSetting(1, 0);
        setCurrentMenu(createMenu(10, mainMenu));
        mainMenu.refresh();
    }

    /**
     * Builds a Menu for the given type and returns null for a type with no case here; menu is
     * handed to the items that take a Menu argument.
     */
    public Menu createMenu(final int type, final Menu menu) {
        Menu created = null;
        switch (type) {
            case 7: {
                (created = new Menu(this.getWidth() - 14, this.getHeight(), 0, -1)).anchor = Graphics.TOP | Graphics.HCENTER;
                // Reads mainMenu, so the main menu must be built first. On a 176-pixel screen the
                // menu is 162 wide and marginX is 81 + 7 = 88, half the full screen width.
                created.marginX = (mainMenu.width >> 1) + 7;
                created.flags |= 0x10000;
                created.heightBudget = created.height - created.marginY;
                // Keeps room below the items for the height of image slot 4.
                created.heightBudget -= GMIDlet.getImageHeight(4);
                UiItem uiItem = null;
                for (int i = 0; i < langCount; ++i) {
                    try {
                        // Each flag resource holds a short length then that many image bytes; a
                        // language whose resource is missing or unreadable gets no item.
                        final DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/lp__" + languages[i]));
                        final int length = inputStream.readShort();
                        final byte[] array = new byte[length];
                        inputStream.readFully(array);
                        inputStream.close();
                        uiItem = created.appendItem(0, Image.createImage(array, 0, length), 2);
                        // command i + 25 ties each item to its index in languages.
                        uiItem.command = i + 25;
                    } catch (Exception ex) {
                    }
                }
                created.topItem = new UiItem(0, 0, null);
                created.refresh();
                created.listener = this;
                break;
            }
            case 1: {
                (created = new Menu(this.getWidth() - 14, this.getHeight(), 0, -1)).anchor = 5;
                created.marginX = created.width / 2;
                created.appendLines(2, 30, null);
                created.topItem = new UiItem(0, 23, -1);
                created.bottomItem = new UiItem(3, 24, menu);
                created.listener = this;
                created.refresh();
                break;
            }
            case 4: {
                // Also kept in mainMenu, which setCurrentMenu and later menus compare against or
                // read.
                mainMenu = (created = new Menu(this.getWidth() - 14, this.getHeight(), 0, -1));
                created.flags |= 0x100001;
                mainMenu.anchor = Graphics.TOP | Graphics.HCENTER;
                mainMenu.marginX = (mainMenu.width >> 1) + 7;
                // The second argument is the command handleCommand switches on: 7 opens the
                // options menu and 14 shows text section 11.
                created.addItem(new UiItem(0, 4, -1), 85);
                created.addItem(new UiItem(0, 3, -1), 7);
                created.addItem(new UiItem(0, 7, -1), 13);
                created.addItem(new UiItem(0, 8, -1), 14);
                created.addItem(new UiItem(0, 1, -1), 79);
                created.refresh();
                created.listener = this;
                break;
            }
            case 10: {
                (created = new Menu(this.getWidth(), this.getHeight(), 0, -1)).anchor = Graphics.TOP | Graphics.HCENTER;
                created.marginX = created.width / 2;
                // Items start a fifth of the way down.
                created.marginY = created.height / 5;
                created.appendLines(2, 46, null);
                (created.topItem = new UiItem(3, 23, menu)).command = 21;
                created.bottomItem = new UiItem(3, 24, menu);
                created.bottomItem.command = 20;
                created.listener = this;
                created.refresh();
                break;
            }
            case 13: {
                (created = new Menu(this.getWidth() - 28, this.getHeight() - 15, 0, -1)).flags = 1280;
                created.anchor = Graphics.TOP | Graphics.LEFT;
                created.marginX = 7;
                created.bottomItem = new UiItem(3, 14, menu);
                break;
            }
            case 3: {
                (created = new Menu(this.getWidth() - 14, this.getHeight(), 0, -1)).marginY = 6;
                created.marginX = (created.width >> 1) + 7;
                // Each item's command picks the case in handleCommand: 8 for settings[1], 81 for
                // settings[2], 82 for settings[3]. Each item starts at the stored value.
                final UiItem soundItem = new UiItem(0, new int[] { 22, 21 }, null);
                soundItem.textIndex = 18;
                soundItem.command = 8;
                soundItem.setIndex(settings[1]);
                created.addItem(soundItem, soundItem.command);
                final UiItem speedItem = new UiItem(0, new int[] { 62, 61 }, null);
                speedItem.textIndex = 60;
                speedItem.command = 81;
                speedItem.setIndex(settings[2]);
                created.addItem(speedItem, speedItem.command);
                final UiItem dealItem = new UiItem(0, new int[] { 70, 71 }, null);
                dealItem.textIndex = 69;
                dealItem.command = 82;
                dealItem.setIndex(settings[3]);
                created.addItem(dealItem, dealItem.command);
                final UiItem rightItem = new UiItem(3, 14, menu);
                // Leaving options through command 11 saves settings and recomputes the turn speed.
                rightItem.command = 11;
                created.bottomItem = rightItem;
                created.listener = this;
                created.refresh();
                break;
            }
        }
        return created;
    }

    /**
     * Listener callback for menu items, dispatching on uiItem.command; sceneChanging is cleared
     * first so sound may start again after a resume.
     */
    public void handleCommand(final UiItem uiItem, final Menu menu) {
        sceneChanging = false;
        if (uiItem == null) {
            return;
        }
        switch (uiItem.command) {
            case 10: {
                // The item's index is the language to switch to.
                langIndex = (byte) uiItem.getIndex();
                loadLanguage();
                return;
            }
            case 11: {
                saveSettings();
                // Integer division: setting 0 gives 1000 / 90 = 11 frames per turn and any other
                // value 500 / 90 = 5.
                CardGame.framesPerTurn = (((settings[2] == 0) ? 1000 : 500) / 90);
                break;
            }
            case 4: {
                GMIDlet.quit();
                return;
            }
            default: {
                break;
            }
            case 5: {
                setCurrentMenu(createMenu(2, menu));
                return;
            }
            case 6: {
                // Back to the main menu, freeing game resources and dropping the game.
                setCurrentMenu(mainMenu);
                CardGame.releaseResources();
                MainCanvas.game = null;
                return;
            }
            case 7: {
                this.setCurrentMenu(createMenu(3, menu));
                return;
            }
            case 8: {
                setSetting(1, uiItem.getIndex());
                return;
            }
            case 9: {
                setSetting(0, uiItem.getIndex());
                return;
            }
            case 14: {
                showText(11, menu);
                return;
            }
            case 16: {
                // Hiding the menu sets state to 1 and resumes any game; runState 5 then has the
                // loop run the game phase.
                setCurrentMenu(null);
                runState = 5;
                EffectPlayer.playSound(0);
                return;
            }
            case 20: {
                setSetting(1, 0);
                return;
            }
            case 21: {
                setSetting(1, 1);
                this.setCurrentMenu(mainMenu);
                mainMenu.refresh();
                return;
            }
            case 79: {
                this.setCurrentMenu(createMenu(19, menu));
                return;
            }
            case 81: {
                setSetting(2, uiItem.getIndex());
                return;
            }
            case 82: {
                setSetting(3, uiItem.getIndex());
                return;
            }
        }
    }

    /**
     * A non-null menu becomes current and is shown; state moves to 2 when leaving game mode or
     * when the intro hands over to mainMenu, and showing mainMenu starts sound 0 unless a hide
     * just happened. null hides menus: state becomes 1 so keys and painting go to the game, and a
     * paused game resumes.
     */
    public final void setCurrentMenu(final Menu currentMenu) {
        if (currentMenu != null) {
            this.currentMenu = currentMenu;
            if ((state == -1 && currentMenu == mainMenu) || state == 1) {
                state = 2;
            }
            this.currentMenu.show();
            if (currentMenu == mainMenu && !sceneChanging) {
                EffectPlayer.playSound(0);
            }
        } else {
            Menu.thread = null;
            state = 1;
            this.getWidth();
            if (game != null) {
                CardGame.resume();
            }
        }
    }

    public final void addHighScore(int score) {
        // Rejected when zero or negative, or when it does not beat the fifth score, unless the
        // fifth score is 0.
        if (score <= 0 || (score <= MainCanvas.highScores[4] && MainCanvas.highScores[4] != 0)) {
            return;
        }
        // Entries are recorded under the player name strings[9].
        String name = MainCanvas.strings[9];
        for (int i = 0; i < 5; ++i) {
            // A name already in the table keeps a single slot: it is raised only if the new score
            // is higher, then bubbled up. E.g. 6000 for the name at slot 3 of 8000, 5000, 3000,
            // 2000, 1000 gives 8000, 6000, 5000, 3000, 1000.
            if (MainCanvas.highScoreNames[i].equals(name)) {
                if (score > MainCanvas.highScores[i]) {
                    MainCanvas.highScores[i] = score;
                    MainCanvas.highScoreNames[i] = name;
                    for (int j = i - 1; j >= 0; --j) {
                        if (score > MainCanvas.highScores[j]) {
                            MainCanvas.highScores[j + 1] = MainCanvas.highScores[j];
                            MainCanvas.highScoreNames[j + 1] = MainCanvas.highScoreNames[j];
                            MainCanvas.highScores[j] = score;
                            MainCanvas.highScoreNames[j] = name;
                        }
                    }
                }
                return;
            }
        }
        // A new name is carried down the table, swapping with each lower entry, so the old fifth
        // entry falls off. E.g. 4000 into 8000, 5000, 3000, 2000, 1000 gives 8000, 5000, 4000,
        // 3000, 2000.
        for (int i = 0; i < 5; ++i) {
            if (score > MainCanvas.highScores[i]) {
                final int prevScore = MainCanvas.highScores[i];
                MainCanvas.highScores[i] = score;
                score = prevScore;
                final String prevName = MainCanvas.highScoreNames[i];
                MainCanvas.highScoreNames[i] = name;
                name = prevName;
            }
        }
    }

    /**
     * Blocks the loop thread while the app is hidden, sleeping in 100 ms steps until showNotify,
     * and returns true if it waited. The outer while repeats if hideNotify fires again during the
     * wait.
     */
    private boolean checkPause() {
        if (this.hidden) {
            while (this.hidden) {
                this.hidden = false;
                // Outside game mode and the pause menu, remembers the hide so sound is not
                // restarted right after it.
                if (state != 1 && currentMenu != pauseMenu) {
                    sceneChanging = true;
                }
                do {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                } while (!this.visible);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the chosen language's text file as two string arrays, strings then helpStrings, then
     * loads its title image into slot 0 and its st image into slot 3. Synchronized on the canvas,
     * which keyPressed also locks for pendingKey.
     */
    public final synchronized void loadLanguage() {
        if (langIndex < 0 || langIndex >= languages.length) {
            langIndex = 0;
        }
        final String lang = languages[langIndex];
        Fonts.loadFonts(this.getClass());
        try {
            final DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + lang + ".txt"));
            strings = null;
            strings = GMIDlet.readStringArray(inputStream);
            // Entries 43 to 45 get the same text for every language; entry 79 is built after the
            // read because it joins entries 19 and 78.
            strings[43] = "II";
            strings[44] = "IIII";
            strings[45] = "IIIIII";
            strings[79] = strings[19] + " + " + strings[78];
            helpStrings = null;
            helpStrings = GMIDlet.readStringArray(inputStream);
            inputStream.close();
            System.gc();
        } catch (Exception ex) {
        }
        loadResource("/title__" + lang, 0, false);
        try {
            loadResource("/st__" + lang, 3, false);
        } catch (Exception ex) {}
    }

    /**
     * Reads the language codes from "/lang" and keeps those whose text file exists, moved to the
     * front with langCount counting them; slots past langCount keep earlier names. A missing
     * resource gives a null stream, so close throws and that code is dropped.
     */
    protected final boolean loadLanguages() {
        final DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        try {
            languages = GMIDlet.readStringArray(inputStream);
            MainCanvas.langCount = 0;
            DataInputStream textStream = null;
            for (int i = 0; i < languages.length; ++i) {
                try {
                    textStream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languages[i] + ".txt"));
                    textStream.close();
                    System.gc();
                } catch (Exception ex) {
                    languages[i] = null;
                    continue;
                }
                languages[MainCanvas.langCount++] = languages[i];
            }
            // reads on until the stream ends
            while (true) {
                inputStream.readUTF();
            }
        } catch (Exception ex) {
            try {
                inputStream.close();
            } catch (IOException e) {}
            return false;
        }
    }

    /**
     * Opens the text file again and skips section sections, each a short count followed by that
     * many strings stored as a short length and its bytes, the layout readUTF reads. The next
     * section becomes one item per string, and section 11 also gets a version line from the
     * MIDlet-Version property. Any failure leaves the current menu unchanged.
     */
    public final void showText(final int section, final Menu menu) {
        try {
            final DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languages[langIndex] + ".txt"));
            final Menu textMenu = createMenu(13, menu);
            for (int i = 0; i < section; ++i) {
                for (short count = inputStream.readShort(), j = 0; j < count; ++j) {
                    inputStream.skipBytes(inputStream.readShort());
                }
            }
            for (short count = inputStream.readShort(), line = 0; line < count; ++line) {
                textMenu.appendItem(2, inputStream.readUTF(), 2);
            }
            if (section == 11) {
                textMenu.appendItem(1, MainCanvas.strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"), 2);
            }
            inputStream.close();
            textMenu.refresh();
            setCurrentMenu(textMenu);
        } catch (Exception ex) {
        }
    }

    private static void initHighScores() {
        highScores = new int[5];
        highScoreNames = new String[5];
        System.arraycopy(defaultNames, 0, highScoreNames, 0, 5);
        System.arraycopy(defaultScores, 0, highScores, 0, 5);
    }

    /**
     * Appends the five score entries to the bytes saveSettings started and stores them as record 1
     * of store "op", adding it when the store is empty. A null name is written as an empty string
     * so five pairs are always read back.
     */
    private static void writeRecordStore(final DataOutputStream dataOutputStream, final ByteArrayOutputStream byteArrayOutputStream, final boolean flag) throws IOException {
        for (int i = 0; i < 5; ++i) {
            dataOutputStream.writeInt(highScores[i]);
            if (highScoreNames[i] != null) {
                dataOutputStream.writeUTF(highScoreNames[i]);
            } else {
                dataOutputStream.writeUTF("");
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every byte.
        byteArrayOutputStream.close();
        dataOutputStream.close();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("op", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex) {}
        }
    }

    /**
     * Returns true when no saved record could be read. The record holds, in order, four settings
     * bytes, langIndex, the fields readExtra reads, then five score and name pairs.
     */
    final boolean loadData() {
        boolean noData = true;
        DataInputStream inputStream = null;
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("op", false);
            inputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1)));
            noData = false;
        } catch (Exception ex) {
        } finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                } catch (RecordStoreException ex) {}
            }
        }
        // a store that opened but could not be read is removed
        if (noData && openRecordStore != null) {
            try {
                RecordStore.deleteRecordStore("op");
            } catch (RecordStoreException ex) {}
        }
        // Defaults come first so a missing record still leaves a full table; if parsing fails
        // part-way the table is reset, though settings and langIndex may already hold values read.
        initHighScores();
        try {
            try {
                if (inputStream != null) {
                    inputStream.readFully(MainCanvas.settings);
                    MainCanvas.langIndex = inputStream.readByte();
                    readExtra(inputStream);
                    for (int i = 0; i < 5; ++i) {
                        MainCanvas.highScores[i] = inputStream.readInt();
                        MainCanvas.highScoreNames[i] = inputStream.readUTF();
                    }
                }
            } catch (Exception ex) {
                initHighScores();
            }
            return noData;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Writes settings, langIndex and the extra fields; writeRecordStore then adds the scores and
     * stores the lot. Errors are swallowed, so a failed save keeps the old record.
     */
    final void saveSettings() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(150);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(MainCanvas.settings);
            dataOutputStream.writeByte(MainCanvas.langIndex);
            writeExtra(dataOutputStream);
            writeRecordStore(dataOutputStream, byteArrayOutputStream, true);
        } catch (Exception ex) {
        }
    }

    /**
     * A length of 0 gives an empty array without reading data.
     */
    private void readExtra(final DataInputStream dataInputStream) throws IOException {
        flags = dataInputStream.readByte();
        for (int i = 0; i < 1; ++i) {
            final int length = dataInputStream.readShort();
            final byte[] array = new byte[length];
            if (length > 0) {
                dataInputStream.readFully(array);
            }
            extraData[0] = array;
        }
    }

    /**
     * A null extraData[0] is written as the single byte -1 with length 1, so readExtra always
     * finds a length and data.
     */
    private void writeExtra(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(flags);
        for (int i = 0; i < 1; ++i) {
            byte[] array = extraData[0];
            if (array == null) {
                array = new byte[] { -1 };
            }
            dataOutputStream.writeShort(array.length);
            dataOutputStream.write(array);
        }
    }

    protected void onGameInit() {
    }

    protected void onGameExit() {
    }

    /**
     * The slot is cleared first, so a failed load leaves it null rather than holding the previous
     * image.
     */
    protected final void loadResource(final String path, final int slot, final boolean hasFlagByte) {
        InputStream resourceAsStream = null;
        try {
            GMIDlet.images[slot] = null;
            resourceAsStream = this.getClass().getResourceAsStream(path);
            GMIDlet.readImage(new DataInputStream(resourceAsStream), slot, hasFlagByte);
            Thread.yield();
        } catch (Exception ex) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                    System.gc();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Same entry addHighScore records names under.
     */
    public static String getPlayerName() {
        return strings[9];
    }

    /**
     * Opens the paint gate, then serviceRepaints blocks until the paint has run, which the loading
     * phase relies on to show each step.
     */
    public final void repaintScreen() {
        painting = false;
        this.repaint();
        this.serviceRepaints();
    }

    static {
        // Starts closed so no paint runs before the first repaintScreen.
        painting = true;
    }
}
