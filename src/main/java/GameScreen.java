/*
 * Runs the whole game on one MIDP Canvas. The constructor starts a worker thread that loads
 * settings and assets and then loops: each time more than frameDelay milliseconds have passed, it
 * plays any queued sound, applies the last key press, draws the frame into an off-screen image and
 * asks the platform to repaint. Control is a two-level state machine, where state picks the screen
 * family and subState the page within it. handleInput sends the key to a handle* method that moves
 * indices or switches state, and renderFrame sends the frame to the matching draw* method, which
 * can also advance timers and race state. prevState/prevSubState hold where prompts, help and
 * loading return to, and lastState/lastSubState hold where a system hide interrupted play. Key
 * presses arrive on the platform's event thread and reach the game thread through lastKey and
 * keyHandled under the object's lock.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Off-screen frame that every draw method renders into; paint only copies it to the display,
     * so all drawing goes here first.
     */
    public Image screenBuffer;

    /**
     * Graphics of screenBuffer shared by every draw helper; colour and clip persist between calls,
     * which is why each helper sets its colour first and the clipping helpers restore the full
     * 130x130 clip afterwards.
     */
    public Graphics screenGraphics;

    /**
     * Pre-rendered sky gradient; drawGradientSky fills it only when setSkyGradient is called, and
     * drawSky just blits it each riding frame instead of recomputing the bands.
     */
    public Image skyImage;

    public Graphics skyGraphics;

    /**
     * Owning MIDlet, used for application properties, the Display, platformRequest and exitGame.
     */
    public SnoCrossMidlet midlet;

    /**
     * Rider sprite state (position, lean 0..6 with 3 as straight, airborne flag, trick index)
     * shared between this screen and PlayerState.
     */
    public Cursor cursor;

    /**
     * Runs run(); started in the constructor so all loading in initGame happens off the platform's
     * event thread.
     */
    private Thread gameThread;

    /**
     * Race, trick, score and save state; many of its methods take this screen as an argument and
     * read or change its fields.
     */
    public PlayerState player;

    /**
     * Stage asset loader; the static LevelRenderer arrays it fills (progress, trackData, images)
     * are read directly all through this class.
     */
    public LevelRenderer stageData;

    /**
     * Draws text, numbers and strings into screenGraphics. menuText is a single reusable table, so
     * every screen reloads the table it needs with loadText before drawing lines from it, and a
     * later loadText in the same frame replaces it.
     */
    public BitmapFontRenderer spriteRenderer;

    /**
     * Plays the sound id handed over by playPendingSound and is stopped by stopMusic.
     */
    public MusicController musicController;

    // Device key codes; remapped per handset vendor by setKeyCodes.
    public static int keyConfirmCode = -26;

    /**
     * mapKeyCode checks the confirm keys before the direction keys, so if a vendor layout reused a
     * code, the first match in that order would win.
     */
    public static int keyConfirmAltCode = -1;

    public static int keyCancelCode = -4;

    public static int keyUpCode = -59;

    public static int keyDownCode = -60;

    public static int keyLeftCode = -61;

    public static int keyRightCode = -62;

    /**
     * Value of the Default-Vendor-Key property; setKeyCodes recognises exactly "MOTO1" and
     * "MOTO2", and any other string keeps the default codes.
     */
    public String vendorKey;

    /**
     * Enables the star-key (42) cheats in team selection, the garage and riding; read from the
     * Default-Cheat property.
     */
    public boolean cheatEnabled;

    /**
     * 1 when sound is enabled, 0 otherwise; queueSound does nothing while it is 0, and the
     * settings and pause menus toggle it with left or right.
     */
    public int soundOn;

    public int vibrateOn;

    /**
     * Milliseconds a frame must exceed before run draws the next one; loadAppProperties derives it
     * from the Max-fps level.
     */
    public int frameDelay;

    /**
     * Language number used as the suffix of the title resource in drawTitleText; the language and
     * settings menus keep it in 1..6, while Force-Language can also give 0.
     */
    public int languageIndex;

    /**
     * 0 until a language has been confirmed; while it is 0 handleSplash routes to the language
     * menu instead of the main menu. handleLanguageMenu sets it to 1.
     */
    public int languageChosen;

    /**
     * 1 when a saved career exists; the main menu then starts on its second entry and asks before
     * its first entry erases the save.
     */
    public int hasSaveSlot;

    /**
     * Screen family dispatched by handleInput and renderFrame, for example 1 intro, 2 splash, 3
     * main menu, 5 settings, 6 help, 8 prompt, 9 paused, 10 career and racing, 11 rival
     * challenges, 12 pause menu, 13 loading and 51 language.
     */
    public byte state;

    /**
     * Page within the family; in riding states 26 is live riding, 28 a crash, 29 the start
     * countdown, 30 a trick landing, 31 braking after the finish and 32 the result tally.
     */
    public byte subState;

    /**
     * Where prompts, help and loading return to or continue from; each entry point that needs it
     * copies state and subState here before switching.
     */
    public byte prevState;

    public byte prevSubState;

    /**
     * Return point saved by pauseGame when the platform hides the canvas; handlePaused restores
     * it.
     */
    public byte lastState;

    public byte lastSubState;

    /**
     * initGame fixes both at 130 whatever the real canvas size, so all layout assumes a 130x130
     * buffer.
     */
    public int screenWidth;

    public int screenHeight;

    public int centerX;

    public int centerY;

    /**
     * screenHeight - 130, so 0 with the fixed size; menu layouts add it to their y positions.
     */
    public int topOffset;

    /**
     * screenHeight - 264, so -134 with the fixed size; title bars and headings are positioned
     * relative to it.
     */
    public int offsetY;

    /**
     * Curve of the track row 15 steps ahead, centred by subtracting 7; updateScroll passes it to
     * drawTrack as the slope.
     */
    public int trackCurve;

    /**
     * Parallax offsets recomputed each riding frame by updateScroll: the Y values from
     * player.pitch divided by 4 and 3, the X values from player.scrollX divided by 2 and 1.
     */
    public int bgScrollY;

    public int bgScrollYFar;

    public int bgScrollX;

    public int bgScrollXFar;

    /**
     * Shown on the first about page; read from MIDlet-Version, MIDlet-Vendor, Game-Name and
     * Game-Name2.
     */
    public String version;

    public String vendor;

    public String gameName;

    public String gameName2;

    /**
     * Hand-off flag between the event thread and the game thread: keyPressed clears it,
     * handleInput acts on lastKey only while it is clear and then sets it, so each press is acted
     * on once.
     */
    public boolean keyHandled;

    /**
     * Last key after mapKeyCode; handlers overwrite it while turning number keys into direction
     * codes.
     */
    public int lastKey;

    /**
     * Incremented at the end of every renderFrame; its remainders pace blinking, half-rate
     * animation and track advance.
     */
    public int frameCounter;

    /**
     * Horizontal selection (tabs, pages, teams, rivals). The value 1000 marks "just arrived": the
     * next key on that screen clears the marker instead of moving.
     */
    public int menuIndex;

    /**
     * Vertical selection, and also the scroll position of text pages, bounded by scrollLimit.
     */
    public int optionIndex;

    /**
     * Width of one scenery tile; drawBackground wraps the scroll after two tiles, 352 pixels.
     */
    public int bgTileWidth;

    /**
     * Shared timer: in drawCountdown it is the number of lights (3 down to -1); after a trick it
     * ages the trick banner from 1 to 30.
     */
    public int messageTimer;

    /**
     * Per-screen frame counter that most transitions reset; what it counts depends on the screen
     * (menu slide-in, crash timeline, tally step, countdown frames).
     */
    public int stateTimer;

    /**
     * Centre of the light beam and sparkles; resetLightBeam copies it from the cursor when a trick
     * completes.
     */
    public int trickX;

    public int trickY;

    /**
     * Light-beam animation frame, cycling 0..15.
     */
    public int flashFrame;

    /**
     * Frames spent on the loading screen; handleDelayedState waits for it to reach 1 so the
     * loading screen is drawn once before the slow work.
     */
    public int actionDelay;

    /**
     * 1 means direction keys set heldDirection and steerWhileHeld keeps applying it every frame
     * until release; 0 means each press moves lean or speed once.
     */
    public int holdToSteer;

    /**
     * Direction being held: 0 lean left, 1 lean right, 2 lower the speed value, 3 raise it, 99
     * none.
     */
    public int heldDirection;

    /**
     * Team colours chosen by setPalette; highlightColor and backgroundColor also fill panels, bars
     * and screen backgrounds.
     */
    public int accentColor;

    public int highlightColor;

    public int backgroundColor;

    /**
     * Loop counter shared by several drawing helpers. A helper must not call another helper that
     * also loops on it from inside its own loop, or the outer loop would restart or end early;
     * drawTextPage, for example, calls drawArrow only after its loop.
     */
    public int loopIndex;

    public int loopIndex2;

    /**
     * Largest scroll position of the last text page drawn (its lines minus the visible lines, at
     * least 0); handlers use it as the optionIndex limit on the next key.
     */
    public int scrollLimit;

    /**
     * Start time of the last frame drawn, in milliseconds.
     */
    public long lastFrameTime;

    public long currentTime;

    /**
     * 0 tallies results every second frame, 1 every frame; set by the first confirm on the result
     * page.
     */
    public int fastTally;

    /**
     * RGB used to clear the riding background and the track area; setSkyGradient takes it from sky
     * band 2 or forces it to white.
     */
    public int fillRed;

    public int fillGreen;

    public int fillBlue;

    /**
     * Points lost in the current crash, shown above the rider while the crash plays out.
     */
    public int crashPenalty;

    /**
     * Set to 1 to leave the game; run checks it before each frame and then calls exitGame.
     */
    public int exitFlag;

    /**
     * Which prompt or shop message is shown: 0 from the main menu's exit entry, 4 for the
     * erase-save prompt, 5 for a locked team; after a purchase it holds the code returned by
     * buyUpgrade or sellItem.
     */
    public int promptCode;

    /**
     * Highest rival index reachable in the list, progress[3] + 1 capped at 8.
     */
    public int lastRival;

    /**
     * True when no key is held during riding; keyPressed and keyReleased update it only in
     * subState 26, and steerWhileHeld recentres the lean while it is true.
     */
    public boolean keysReleased;

    /**
     * Sound id passed to MusicController by playPendingSound; 99 is what the first frame passes,
     * because soundPlayed starts false.
     */
    public int soundId;

    /**
     * Four sparkles, each {x, y, frame}; frames 0..3 select effect images 11..14.
     */
    public int[][] sparkles;

    /**
     * Whether the queued sound loops; stopMusic clears it.
     */
    public boolean soundLoop;

    /**
     * False while a queued sound has not yet been handed to the controller.
     */
    public boolean soundPlayed;

    public boolean moreGamesEnabled;

    /**
     * Opened by openUrl from the last main-menu entry when More-Games is ON.
     */
    private String storeUrl;

    /**
     * Set by hideNotify on the event thread; run pauses after finishing the current frame, and
     * drawPaused clears it.
     */
    public boolean hideRequested;

    /**
     * Moved up and down by 10 with the 3 and 9 number keys.
     */
    private int debugOffset;

    /**
     * Only light setup happens here: the sparkle table, sound defaults and full-screen mode.
     * Everything else waits for initGame on the new thread, so fields such as player and
     * screenBuffer stay null until it has run.
     */
    public GameScreen(SnoCrossMidlet midlet) {
        this.keysReleased = true;
        // Frames 1, 2, 0, 1 start the four sparkles out of step.
        this.sparkles = new int[][] { { 0, 0, 1 }, { 0, 0, 2 }, { 0, 0, 0 }, { 0, 0, 1 } };
        this.soundId = 99;
        this.storeUrl = "http://wap.games.example/fuel/enduser/endUserWMLDir?categoryID=2205";
        // Requested before initGame makes the canvas current, so it appears full-screen from the
        // first frame.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Reads the application descriptor attributes into settings; each switch attribute counts only
     * the exact, case-sensitive text ON, and any other value means off.
     */
    private void loadAppProperties() {
        if (this.midlet.getAppProperty("Default-Cheat").equals("ON")) {
            this.cheatEnabled = true;
        } else {
            this.cheatEnabled = false;
        }
        if (this.midlet.getAppProperty("Sound-Support").equals("ON")) {
            this.soundOn = 1;
        } else {
            this.soundOn = 0;
        }
        if (this.midlet.getAppProperty("Vibrate-Support").equals("ON")) {
            this.vibrateOn = 1;
        } else {
            this.vibrateOn = 0;
        }
        if (this.midlet.getAppProperty("More-Games").equals("ON")) {
            this.moreGamesEnabled = true;
        } else {
            this.moreGamesEnabled = false;
        }
        // The first character picks the language number: 'O' 0, 'E' 1, 'F' 2, 'G' 3, 'I' 4, 'S' 5,
        // 'D' 6; any other character leaves languageIndex as it was.
        switch (this.midlet.getAppProperty("Force-Language").charAt(0)) {
            case 79:
                this.languageIndex = 0;
                break;
            case 69:
                this.languageIndex = 1;
                break;
            case 70:
                this.languageIndex = 2;
                break;
            case 71:
                this.languageIndex = 3;
                break;
            case 73:
                this.languageIndex = 4;
                break;
            case 83:
                this.languageIndex = 5;
                break;
            case 68:
                this.languageIndex = 6;
                break;
        }
        // Max-fps is a level, not a rate: 1 gives 120 ms, 2 gives 100, 3 gives 90, 4 gives 70 and
        // anything else 50. With 3, a frame starts only after more than 90 ms, so a little under
        // 11 frames a second.
        this.frameDelay = Integer.parseInt(this.midlet.getAppProperty("Max-fps"));
        switch (this.frameDelay) {
            case 1:
                this.frameDelay = 120;
                break;
            case 2:
                this.frameDelay = 100;
                break;
            case 3:
                this.frameDelay = 90;
                break;
            case 4:
                this.frameDelay = 70;
                break;
            default:
                this.frameDelay = 50;
                break;
        }
        // initGame applies this right after the properties are read, through setKeyCodes.
        this.vendorKey = this.midlet.getAppProperty("Default-Vendor-Key");
        this.version = this.midlet.getAppProperty("MIDlet-Version");
        this.vendor = this.midlet.getAppProperty("MIDlet-Vendor");
        this.gameName = this.midlet.getAppProperty("Game-Name");
        this.gameName2 = this.midlet.getAppProperty("Game-Name2");
    }

    /**
     * One-time startup on the game thread. The order matters: setKeyCodes needs vendorKey from the
     * properties, the text renderer needs screenGraphics, fonts load before drawTitleText, and
     * drawTitleText runs after loadGame with whatever languageIndex holds at that point.
     */
    private void initGame() {
        loadAppProperties();
        setKeyCodes(this.vendorKey);
        this.holdToSteer = 1;
        // The logical screen is 130 by 130 whatever the canvas size; its centre is (65, 65).
        this.screenWidth = this.screenHeight = 130;
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        // With the fixed size topOffset is 0 and offsetY is 130 - 264 = -134.
        this.topOffset = this.screenHeight - 130;
        this.offsetY = this.screenHeight - 264;
        this.bgTileWidth = 176;
        // Two buffers of screen size: the frame buffer and the pre-rendered sky.
        this.screenBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.screenGraphics = this.screenBuffer.getGraphics();
        this.skyImage = Image.createImage(this.screenWidth, this.screenHeight);
        this.skyGraphics = this.skyImage.getGraphics();
        // The canvas becomes current only after the buffers exist, so paint has an image to copy.
        Display display = Display.getDisplay(this.midlet);
        display.setCurrent(this);
        this.stageData = new LevelRenderer();
        this.player = new PlayerState(this.centerX, this.centerY);
        this.cursor = new Cursor();
        new SoundManager();
        this.spriteRenderer = new BitmapFontRenderer(this.screenGraphics, this.screenWidth, this.screenHeight);
        this.musicController = new MusicController();
        // Stage 0 supplies the intro logo; drawIntro later releases it and loads stages 2 and 1.
        this.stageData.loadStage(0);
        this.spriteRenderer.loadFonts();
        // When loadGame reports false, a fresh save is written at once.
        if (!this.player.loadGame(this))
            this.player.saveGame(this);
        drawTitleText(this.languageIndex);
        PlayerState.resetChallenges();
        // Starts in the intro. subState 26 here also means keyPressed and keyReleased update
        // keysReleased from the start.
        this.state = 1;
        this.subState = 26;
        // Palette 0 covers teams 0 and 1.
        setPalette(0);
    }

    /**
     * Runs on the platform's event thread; synchronized with handleInput so lastKey and keyHandled
     * change together.
     */
    public final synchronized void keyPressed(int code) {
        // 51 and 57 are the MIDP codes for the 3 and 9 keys.
        if (code == 51)
            this.debugOffset += 10;
        if (code == 57)
            this.debugOffset -= 10;
        // Clearing keyHandled marks a new press for the next handleInput; a second press before
        // that frame replaces the first.
        if (this.keyHandled)
            this.keyHandled = false;
        this.lastKey = mapKeyCode(code);
        // During riding, any press counts as holding a key until keyReleased.
        if (this.subState == 26)
            this.keysReleased = false;
    }

    /**
     * Not synchronized; releasing any key, not only a direction, ends the hold for steerWhileHeld.
     */
    public final void keyReleased(int code) {
        if (this.subState == 26)
            this.keysReleased = true;
    }

    /**
     * Anchor 20 is TOP|LEFT, so the buffer is copied unscaled to the top-left corner.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.screenBuffer, 0, 0, 20);
    }

    /**
     * Game loop on the worker thread. It polls the clock and runs a frame only after more than
     * frameDelay milliseconds have passed since the last one.
     */
    public final void run() {
        initGame();
        this.lastFrameTime = System.currentTimeMillis();
        this.currentTime = 0L;
        while (true) {
            // Checked before the next frame, so a handler that sets exitFlag lets its own frame
            // finish first.
            if (this.exitFlag == 1) {
                this.midlet.exitGame();
                return;
            }
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.lastFrameTime > this.frameDelay) {
                // The frame time is taken when the frame starts, so a slow frame delays the next
                // one; missed frames are not made up.
                this.lastFrameTime = this.currentTime;
                // Frame order: start any queued sound, apply the key, apply held steering, draw
                // into the buffer, then show it.
                playPendingSound();
                handleInput();
                // Held steering applies only while riding on the ground in a race or challenge,
                // and only when holdToSteer is 1.
                if (this.holdToSteer == 1 && (this.state == 10 || this.state == 11) && !this.cursor.inAir && this.subState == 26)
                    steerWhileHeld();
                renderFrame();
                repaint();
                // serviceRepaints waits until the queued paint has run, so the buffer is not
                // redrawn while paint is copying it.
                serviceRepaints();
                // A hide that arrived during this frame switches to the paused screen for the next
                // one.
                if (this.hideRequested)
                    pauseGame();
            }
        }
    }

    /**
     * Hands the queued sound to the controller once; queueSound arms it again by clearing
     * soundPlayed.
     */
    private void playPendingSound() {
        if (!this.soundPlayed) {
            this.soundPlayed = true;
            this.musicController.play(this.soundId, this.soundLoop);
        }
    }

    /**
     * Sends the pending key to the handler for the current state and page. States without a
     * handler, such as the intro and loading, still mark the key handled, so a press made during
     * loading is dropped.
     */
    private synchronized void handleInput() {
        // No new key since the last call, so there is nothing to send.
        if (this.keyHandled) {
            this.exitFlag = 0;
            return;
        }
        switch (this.state) {
            case 2:
                handleSplash();
                break;
            case 3:
                switch (this.subState) {
                    case 14:
                        handleMainMenu();
                        break;
                }
                break;
            case 5:
                handleSettingsMenu();
                break;
            case 6:
                switch (this.subState) {
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                        handleHelpMenu();
                        break;
                }
                break;
            case 7:
                handleAbout();
                break;
            case 8:
                handlePromptInput();
                break;
            case 9:
                handlePaused();
                break;
            case 10:
                switch (this.subState) {
                    case 15:
                        handleTeamSelect();
                        break;
                    case 16:
                        handleRiderPage();
                        break;
                    case 17:
                        handleTeamMenu();
                        break;
                    case 19:
                        handleRaceScreen();
                        break;
                    case 20:
                        handleTrackInfo();
                        break;
                    case 21:
                        handleShop();
                        break;
                    case 22:
                        handleGarage();
                        break;
                    case 23:
                        handleRestoreState();
                        break;
                    case 24:
                        handleSeasonEnd();
                        break;
                    case 26:
                        // Riding keys reach the controls only on the player's turn.
                        if (this.player.playersTurn)
                            handleGameplayInput();
                        break;
                    case 30:
                        handleTrickLanded();
                        break;
                    case 32:
                        handleResultInput();
                        break;
                }
                break;
            case 11:
                switch (this.subState) {
                    case 26:
                        // In a challenge the rival's turn runs without player input, so keys are
                        // dropped until playersTurn is true again.
                        if (this.player.playersTurn)
                            handleGameplayInput();
                        break;
                    case 42:
                        handleRivalList();
                        break;
                    case 43:
                        handleRivalConfirm();
                        break;
                    case 44:
                        handleChallengeResult();
                        break;
                }
                break;
            case 12:
                handlePauseMenu();
                break;
            case 51:
                handleLanguageMenu();
                break;
        }
        // Set even when the handler ignored the key, so the same key is not acted on again next
        // frame.
        this.keyHandled = true;
    }

    /**
     * Draws the current state into screenBuffer and, on riding pages, also advances the race;
     * several draw methods change state or subState as a side effect.
     */
    private void renderFrame() {
        switch (this.state) {
            case 0:
                // State 0 runs the full initialisation again.
                initGame();
                break;
            case 1:
                drawIntro();
                break;
            case 2:
                updateSplash();
                break;
            case 3:
                switch (this.subState) {
                    case 14:
                        drawMainMenu();
                        break;
                }
                break;
            case 5:
                // Settings and help draw the main menu first; that fills the buffer and advances
                // the main menu's slide-in stateTimer even though the page on top then covers it.
                drawMainMenu();
                drawSettingsMenu();
                break;
            case 6:
                drawMainMenu();
                switch (this.subState) {
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                        drawHelpPage();
                        break;
                }
                break;
            case 7:
                drawAbout();
                break;
            case 8:
                drawPromptScreen();
                break;
            case 9:
                drawPaused();
                break;
            case 10:
                switch (this.subState) {
                    case 15:
                        drawTeamSelect();
                        break;
                    case 16:
                        drawRiderPage();
                        break;
                    case 17:
                        drawTeamMenu();
                        break;
                    case 19:
                        drawRaceScreen();
                        break;
                    case 20:
                        drawTrackInfo();
                        break;
                    case 21:
                        drawShop();
                        break;
                    case 22:
                        drawGarage();
                        break;
                    case 23:
                        drawConfirmScreen();
                        break;
                    case 24:
                        drawRiderPage();
                        break;
                    case 26:
                    case 31:
                        // Riding frame: background, then the track (updateScroll also advances
                        // trackStep), the rider, the HUD in career races, and finally the rider
                        // update for this frame.
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawActionPose(this.cursor);
                        if (this.state == 10)
                            drawHud();
                        this.player.updateRider(this.cursor);
                        // A landing finishes the jump, adds one to streak and shows the
                        // trick-landed page.
                        if (this.player.landed) {
                            this.player.spotlight = false;
                            this.player.trickDone = false;
                            this.player.landPressed = false;
                            this.player.finishJump();
                            this.player.streak++;
                            this.subState = 30;
                        } else if (!this.cursor.inAir) {
                            if (this.player.streak > this.player.bestStreak)
                                this.player.bestStreak = this.player.streak;
                            this.player.streak = 0;
                        }
                        // Both branches do the same thing: once reachedGoal reports true the race
                        // moves to braking and settlePlace runs. The check repeats every frame in
                        // 26 and 31, so settlePlace runs again on each frame it stays true.
                        if (!this.player.locked && this.player.reachedGoal()) {
                            this.subState = 31;
                            this.player.settlePlace();
                        } else if (this.player.reachedGoal()) {
                            this.subState = 31;
                            this.player.settlePlace();
                        }
                        // Braking goes on until the speed value reaches 9, where the track stops
                        // advancing, and then the result tally starts.
                        if (this.subState == 31) {
                            this.player.brake(this.frameCounter);
                            if (this.player.speed == 9)
                                this.subState = 32;
                        }
                        break;
                    case 28:
                        drawBackground(this.player.horizon);
                        updateScroll();
                        if (this.state == 10)
                            drawHud();
                        drawActionPose(this.cursor);
                        break;
                    case 29:
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawActionPose(this.cursor);
                        drawCountdown();
                        break;
                    case 30:
                        drawTrickLanded();
                        break;
                    case 32:
                        // The tally moves one step every second frame, or every frame once the
                        // player has pressed confirm (fastTally 1); stateTimer counts the steps
                        // and is passed to tallyScore.
                        if (this.fastTally == 0) {
                            if (this.frameCounter % 2 == 0)
                                this.player.tallyScore(this.stateTimer);
                        } else {
                            this.player.tallyScore(this.stateTimer);
                        }
                        this.stateTimer++;
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawResults();
                        break;
                }
                break;
            case 11:
                // Challenge pages start from white, except the result page, which draws over the
                // riding background.
                if (this.subState != 44) {
                    this.screenGraphics.setColor(16777215);
                    this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                switch (this.subState) {
                    case 26:
                        if (!this.player.playersTurn)
                            updateRival();
                        updateChallenge(this.frameCounter);
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawChallengeBars(23, 3);
                        drawActionPose(this.cursor);
                        drawStatusBar();
                        break;
                    case 28:
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawChallengeBars(23, 3);
                        drawActionPose(this.cursor);
                        drawStatusBar();
                        break;
                    case 29:
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawChallengeBars(23, 3);
                        drawActionPose(this.cursor);
                        drawStatusBar();
                        drawCountdown();
                        break;
                    case 42:
                        drawRivalList();
                        break;
                    case 44:
                        drawBackground(this.player.horizon);
                        updateScroll();
                        drawChallengeResult();
                        break;
                }
                break;
            case 12:
                drawPauseMenu();
                break;
            case 13:
                // Loading draws first and acts afterwards, so the loading text is already in the
                // buffer before the slow work in handleDelayedState.
                drawLoading();
                handleDelayedState();
                break;
            case 51:
                drawLanguageScreen();
                break;
        }
        // Counts every rendered frame in every state.
        this.frameCounter++;
    }

    /**
     * Called by the platform when the canvas is hidden; it only sets a flag, so the switch happens
     * on the game thread between frames.
     */
    public final void hideNotify() {
        this.hideRequested = true;
    }

    public final void showNotify() {
    }

    /**
     * Stops music and shows the paused screen. If it is already paused the saved return point is
     * kept, so a second hide cannot make the paused screen its own return point.
     */
    private void pauseGame() {
        stopMusic();
        if (this.state != 9) {
            this.lastState = this.state;
            this.lastSubState = this.subState;
        }
        this.state = 9;
    }

    /**
     * Any key leaves the splash: to the language menu if no language has been chosen, otherwise to
     * the main menu, starting on the second entry when a save exists.
     */
    private void handleSplash() {
        if (this.languageChosen == 0) {
            this.state = 51;
        } else {
            if (this.hasSaveSlot == 0) {
                this.optionIndex = 0;
            } else {
                this.optionIndex = 1;
            }
            stopMusic();
            this.state = 3;
            this.subState = 14;
        }
        // Restarts the main menu's slide-in, which runs while stateTimer is 3 or less.
        this.stateTimer = 0;
    }

    /**
     * Six languages in one column; confirm stores entry n as language n + 1 and goes through
     * loading, which saves and reloads the title text.
     */
    private void handleLanguageMenu() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                // The number keys 2, 8, 4 and 6 (codes 50, 56, 52, 54) become the up, down, left
                // and right codes that moveCursor understands; most menu handlers repeat this
                // conversion.
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                // Only optionIndex moves, within 0..5; menuIndex stays at 0.
                moveCursor(0, 5, this.lastKey);
                break;
            case -26:
            case -1:
            case 53:
                switch (this.optionIndex) {
                    case 0:
                        this.languageIndex = 1;
                        break;
                    case 1:
                        this.languageIndex = 2;
                        break;
                    case 2:
                        this.languageIndex = 3;
                        break;
                    case 3:
                        this.languageIndex = 4;
                        break;
                    case 4:
                        this.languageIndex = 5;
                        break;
                    case 5:
                        this.languageIndex = 6;
                        break;
                }
                this.optionIndex = 0;
                this.languageChosen = 1;
                stopMusic();
                // prevState 51 tells handleDelayedState to save and return to the main menu.
                this.prevState = this.state;
                this.state = 13;
                return;
        }
    }

    /**
     * Main menu with six entries, or seven when More-Games is on; confirm acts on optionIndex.
     */
    private void handleMainMenu() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                // The extra entry raises the cursor limit from 5 to 6.
                if (this.moreGamesEnabled) {
                    moveCursor(0, 6, this.lastKey);
                    return;
                }
                moveCursor(0, 5, this.lastKey);
                break;
            case -26:
            case -1:
            case 53:
                switch (this.optionIndex) {
                    case 0:
                        // With a saved career the first entry asks before erasing (promptCode 4);
                        // without one it goes straight to team selection.
                        if (this.hasSaveSlot == 1) {
                            this.optionIndex = 0;
                            this.spriteRenderer.clearTable();
                            this.prevState = this.state;
                            this.prevSubState = this.subState;
                            this.state = 8;
                            this.promptCode = 4;
                            break;
                        }
                        this.stateTimer = 0;
                        this.state = 10;
                        this.subState = 15;
                        this.optionIndex = 0;
                        break;
                    // Continue goes through loading, where handleDelayedState asks
                    // player.canContinue.
                    case 1:
                        this.prevState = this.state;
                        this.prevSubState = this.subState;
                        this.state = 13;
                        break;
                    case 2:
                        this.stateTimer = 0;
                        this.state = 5;
                        this.optionIndex = 0;
                        // The language row of settings starts on the current language, since
                        // languageIndex 1..6 maps to row values 0..5.
                        this.menuIndex = this.languageIndex - 1;
                        break;
                    case 3:
                        this.menuIndex = 0;
                        this.optionIndex = 0;
                        this.prevState = this.state;
                        this.prevSubState = this.subState;
                        // Help remembers the main menu as its return point.
                        this.state = 6;
                        this.subState = 60;
                        break;
                    case 4:
                        this.menuIndex = 0;
                        this.optionIndex = 0;
                        this.state = 7;
                        break;
                    // optionIndex is left at 5, which handlePromptInput and drawPromptScreen use
                    // to recognise this prompt; key 1 there exits.
                    case 5:
                        this.spriteRenderer.clearTable();
                        this.prevState = this.state;
                        this.prevSubState = this.subState;
                        this.state = 8;
                        this.promptCode = 0;
                        break;
                    case 6:
                        // openUrl also sets exitFlag, so the game closes after this frame.
                        openUrl(this.storeUrl);
                        break;
                }
                return;
        }
    }

    /**
     * Help screens: 60 is the topic list and 61..64 are the topics; on 63, left and right also
     * page through three sections.
     */
    private void handleHelpMenu() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                // Keys 6 and 4 count as right and left only on topic 63, the one with pages.
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    if (this.subState == 63) {
                        this.lastKey = -62;
                    }
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52 && this.subState == 63) {
                    this.lastKey = -61;
                }
                // Topic list: four entries, optionIndex 0..3.
                if (this.subState == 60) {
                    moveCursor(2, 3, this.lastKey);
                    return;
                }
                if (this.subState == 63) {
                    // Changing section resets the scroll and clears the text table, but only when
                    // the section can move, keeping menuIndex within 0..2.
                    if (this.lastKey == -61) {
                        if (this.menuIndex > 0) {
                            this.optionIndex = 0;
                            this.spriteRenderer.clearTable();
                        }
                    } else if (this.lastKey == -62 && this.menuIndex < 2) {
                        this.optionIndex = 0;
                        this.spriteRenderer.clearTable();
                    }
                    // The scroll limit comes from the page drawn in the previous frame.
                    moveCursor(2, this.scrollLimit, this.lastKey);
                    return;
                }
                moveCursor(2, 4, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                // Entries 0..3 open pages 61..64, each starting unscrolled.
                if (this.subState == 60) {
                    switch (this.optionIndex) {
                        case 0:
                            this.subState = 61;
                            break;
                        case 1:
                            this.subState = 62;
                            break;
                        case 2:
                            this.subState = 63;
                            break;
                        case 3:
                            this.subState = 64;
                            break;
                    }
                    this.spriteRenderer.clearTable();
                    this.menuIndex = 0;
                    this.optionIndex = 0;
                    return;
                }
                break;
            case -8:
            case -4:
                if (this.subState == 60) {
                    // Back from the list returns to where help was opened, except during race or
                    // challenge riding, where it returns to the pause menu (state 12) that opened
                    // help.
                    if (this.prevState != 10 && this.prevState != 11) {
                        this.optionIndex = 0;
                        this.state = this.prevState;
                        this.subState = this.prevSubState;
                        return;
                    }
                    this.optionIndex = 0;
                    this.state = 12;
                    return;
                }
                // Back from any topic returns to the list.
                this.menuIndex = 0;
                this.optionIndex = 0;
                this.state = 6;
                this.subState = 60;
                break;
        }
    }

    /**
     * Team selection over eight teams (menuIndex 0..7); a team is locked while its index is above
     * unlockedCount * 2 - 1.
     */
    private void handleTeamSelect() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                moveCursor(7, 7, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                // With unlockedCount 1, teams 0 and 1 are open; with 2, teams 0..3; with 4, all
                // eight. Choosing a locked team shows prompt 5.
                if (LevelRenderer.unlockedCount * 2 - 1 < this.menuIndex) {
                    this.prevState = this.state;
                    this.prevSubState = this.subState;
                    this.state = 8;
                    this.promptCode = 5;
                } else {
                    this.optionIndex = 0;
                    // Picking a team other than the stored one restarts its race count at race 1;
                    // picking the same team keeps its progress.
                    if (LevelRenderer.progress[0] != this.menuIndex) {
                        LevelRenderer.progress[0] = this.menuIndex;
                        LevelRenderer.progress[1] = 1;
                    }
                    this.stateTimer = 0;
                    this.subState = 16;
                    this.promptCode = 0;
                }
                this.spriteRenderer.clearTable();
                return;
            case -8:
            case -4:
                // Back goes through loading with prevState 10/15, where handleDelayedState
                // releases images and returns to the main menu.
                if (this.hasSaveSlot == 1)
                    this.optionIndex = 0;
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.state = 13;
                return;
            // The star key opens all teams when cheats are enabled.
            case 42:
                if (this.cheatEnabled)
                    LevelRenderer.unlockedCount = 4;
                break;
        }
    }

    /**
     * Rider page scrolled with up and down; confirm goes through loading, which calls leaveAndSave
     * and saveGame and opens the team menu.
     */
    private void handleRiderPage() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                moveCursor(0, this.scrollLimit, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                this.stateTimer = 0;
                // 1000 tells the team menu to show its speech bubble until the next key.
                this.menuIndex = 1000;
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.state = 13;
                this.spriteRenderer.clearTable();
                return;
            case -8:
            case -4:
                // Back returns to team selection on the first team.
                this.menuIndex = 0;
                this.state = 10;
                this.subState = 15;
                this.spriteRenderer.clearTable();
                break;
        }
    }

    /**
     * Team menu with four rows (optionIndex 0..3), which open the race selection, rival list, shop
     * and garage in that order.
     */
    private void handleTeamMenu() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                moveCursor(0, 3, this.lastKey);
                // Any direction key also clears the speech-bubble marker.
                this.menuIndex = 0;
                return;
            case -26:
            case -1:
            case 53:
                // The first confirm after arriving only closes the speech bubble.
                if (this.menuIndex == 1000) {
                    this.menuIndex = 0;
                    return;
                }
                switch (this.optionIndex) {
                    case 0:
                        // applyBoost runs before the race selection screen appears.
                        LevelRenderer.applyBoost();
                        this.stateTimer = 0;
                        this.optionIndex = 0;
                        this.subState = 19;
                        this.spriteRenderer.clearTable();
                        break;
                    case 1:
                        this.stateTimer = 0;
                        // The rival list starts on progress[3], which is also stored as lastRival.
                        this.menuIndex = this.lastRival = LevelRenderer.progress[3];
                        this.optionIndex = 0;
                        this.state = 11;
                        this.subState = 42;
                        return;
                    case 2:
                        this.stateTimer = 0;
                        this.optionIndex = 0;
                        this.state = 10;
                        this.subState = 21;
                        break;
                    case 3:
                        this.stateTimer = 0;
                        this.optionIndex = 0;
                        this.state = 10;
                        this.subState = 22;
                        break;
                }
                this.menuIndex = 0;
                return;
            case -8:
            case -4:
                // Back to team selection; with a save, menuIndex returns to 0 and optionIndex to
                // 1, otherwise both keep their values.
                if (this.hasSaveSlot == 1) {
                    this.optionIndex = 1;
                    this.menuIndex = 0;
                    this.state = 10;
                    this.subState = 15;
                    return;
                }
                this.state = 10;
                this.subState = 15;
                break;
        }
    }

    /**
     * Race selection; moveCursor(4, 0) lets left and right move menuIndex within 0..4 while
     * optionIndex stays 0.
     */
    private void handleRaceScreen() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                moveCursor(4, 0, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                this.stateTimer = 0;
                this.optionIndex = 0;
                // 1000 makes the track details page ignore the first direction key.
                this.menuIndex = 1000;
                this.state = 10;
                this.subState = 20;
                this.spriteRenderer.clearTable();
                return;
            // Back returns to the team menu.
            case -8:
            case -4:
                this.stateTimer = 0;
                this.state = 10;
                this.subState = 17;
                this.optionIndex = 0;
                this.spriteRenderer.clearTable();
                break;
        }
    }

    /**
     * Track details before a race; confirm starts the race through loading.
     */
    private void handleTrackInfo() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                // The first direction key after arriving only clears the 1000 marker.
                if (this.menuIndex != 1000) {
                    if (this.lastKey == 50) {
                        this.lastKey = -59;
                    } else if (this.lastKey == 54) {
                        this.lastKey = -62;
                    } else if (this.lastKey == 56) {
                        this.lastKey = -60;
                    } else if (this.lastKey == 52) {
                        this.lastKey = -61;
                    }
                    moveCursor(0, 7, this.lastKey);
                }
                this.menuIndex = 0;
                return;
            case -26:
            case -1:
            case 53:
                this.stateTimer = 0;
                this.menuIndex = 0;
                // actionDelay starts at 0, so the loading screen shows for one frame before
                // startRace.
                this.actionDelay = 0;
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.state = 13;
                return;
            case -8:
            case -4:
                this.state = 10;
                this.subState = 19;
                this.spriteRenderer.clearTable();
                break;
        }
    }

    /**
     * Riding controls. The first switch handles pause and cheats in any position; what follows
     * depends on whether the rider is airborne and on holdToSteer.
     */
    private void handleGameplayInput() {
        switch (this.lastKey) {
            // -8 (which mapKeyCode passes through unchanged) or # pauses, with this riding page as
            // the return point.
            case -8:
            case 35:
                stopMusic();
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.state = 12;
                break;
            // Cheat: in a race it sets lap 5 and points to 3000 per unlocked team; in a challenge
            // it wins at once and shows the result.
            case 42:
                if (this.cheatEnabled) {
                    if (this.state == 10) {
                        this.player.lap = 5;
                        this.player.points = 3000 * LevelRenderer.unlockedCount;
                        break;
                    }
                    this.player.challengeWon = true;
                    this.player.challengeTimer = 0;
                    this.subState = 44;
                }
                break;
        }
        // In the air, direction keys build the trick sequence and confirm only flags a landing
        // once a trick is complete; the ground controls below do not apply.
        if (this.cursor.inAir) {
            switch (this.lastKey) {
                case -62:
                case -61:
                case -60:
                case -59:
                case 50:
                case 52:
                case 54:
                case 56:
                    if (this.lastKey == 50) {
                        this.lastKey = -59;
                    } else if (this.lastKey == 54) {
                        this.lastKey = -62;
                    } else if (this.lastKey == 56) {
                        this.lastKey = -60;
                    } else if (this.lastKey == 52) {
                        this.lastKey = -61;
                    }
                    // At most four keys are recorded, and only while airTime is positive and no
                    // trick has completed.
                    if (!this.player.trickDone && this.player.airTime > 0 && this.player.inputCount < 4) {
                        this.player.inputSequence[this.player.inputCount++] = this.lastKey;
                    }
                    break;
                case -26:
                case 53:
                    if (this.player.trickDone) {
                        this.player.landPressed = true;
                    }
                    break;
            }
            return;
        }
        // Step mode: left and right move lean by one within 0..6 (3 is straight); down raises and
        // up lowers the speed value within 1..9.
        if (this.holdToSteer == 0) {
            switch (this.lastKey) {
                case -62:
                case 54:
                    if (!this.cursor.inAir) {
                        this.cursor.lean++;
                        if (this.cursor.lean > 6) {
                            this.cursor.lean = 6;
                        }
                    }
                    break;
                case -61:
                case 52:
                    if (!this.cursor.inAir) {
                        this.cursor.lean--;
                        if (this.cursor.lean < 0) {
                            this.cursor.lean = 0;
                        }
                    }
                    break;
                case -60:
                case 56:
                    // A higher speed value is slower: updateScroll advances the track only on
                    // frames divisible by it and stops at 9, so speed 1 moves a row every frame
                    // and speed 3 every third frame.
                    this.player.speed++;
                    if (this.player.speed > 9) {
                        this.player.speed = 9;
                    }
                    break;
                case -59:
                case 50:
                    this.player.speed--;
                    if (this.player.speed < 1) {
                        this.player.speed = 1;
                    }
                    break;
                case -26:
                case 53:
                    this.player.landPressed = true;
                    break;
            }
            return;
        }
        // Hold mode: direction keys only record heldDirection, and steerWhileHeld applies it every
        // frame until the keys are released.
        switch (this.lastKey) {
            case -62:
            case 54:
                this.heldDirection = 1;
                return;
            case -61:
            case 52:
                this.heldDirection = 0;
                return;
            case -60:
            case 56:
                this.heldDirection = 3;
                return;
            case -59:
            case 50:
                this.heldDirection = 2;
                return;
            case -26:
            case 53:
                this.player.landPressed = true;
                break;
            case 57:
                return;
        }
    }

    /**
     * While the landing page shows, direction keys can still add to the trick sequence, up to four
     * keys.
     */
    private void handleTrickLanded() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                if (!this.player.trickDone && this.player.inputCount < 4) {
                    this.player.inputSequence[this.player.inputCount++] = this.lastKey;
                }
                break;
        }
    }

    /**
     * Result page. For a finished race (outcome 0), the first confirm speeds up the tally; once
     * points and bonus both read 0, the next confirm stores the result and moves on.
     */
    private void handleResultInput() {
        switch (this.lastKey) {
            case -26:
            case -1:
            case 53:
                if (this.player.outcome == 0) {
                    if (this.player.points != 0 || this.player.bonus != 0) {
                        if (this.fastTally == 0) {
                            this.fastTally = 1;
                            return;
                        }
                        return;
                    }
                    // Stores row progress[1] - 1 of raceResults (race 1 goes in row 0) and adds
                    // the score to progress[7].
                    LevelRenderer.updateBoostFactor();
                    LevelRenderer.raceResults[LevelRenderer.progress[1] - 1][0] = this.player.points;
                    LevelRenderer.raceResults[LevelRenderer.progress[1] - 1][1] = this.player.bonus;
                    LevelRenderer.raceResults[LevelRenderer.progress[1] - 1][2] = this.player.place;
                    LevelRenderer.progress[7] += this.player.score;
                    this.stateTimer = 0;
                    // Winning with progress[1] at 11 or more ends the season: the race number goes
                    // back to 1 and the season-end page follows.
                    if (LevelRenderer.progress[1] >= 11 && this.player.place == 1) {
                        LevelRenderer.progress[1] = 1;
                        stopMusic();
                        this.state = 10;
                        this.subState = 24;
                    } else {
                        // Otherwise the race number advances but stops at 11, so race 11 is
                        // offered again until it is won.
                        if (this.player.outcome == 0 && LevelRenderer.progress[1] < 11) {
                            LevelRenderer.progress[1]++;
                        }
                        stopMusic();
                        this.state = 10;
                        this.subState = 19;
                    }
                    // Saving happens after the next page is chosen, so it stores the advanced race
                    // number.
                    this.player.leaveAndSave(this);
                    this.fastTally = 0;
                    LevelRenderer.applyBoost();
                    return;
                }
                // Other outcomes: confirm retries through the track details page.
                stopMusic();
                this.state = 10;
                this.subState = 20;
                return;
            // Cancel works only when outcome is not 0; it calls leaveAndSave and returns to race
            // selection.
            case -4:
                if (this.player.outcome != 0) {
                    stopMusic();
                    this.player.leaveAndSave(this);
                    this.state = 10;
                    this.subState = 19;
                }
                break;
        }
    }

    /**
     * Season-end text scrolled with up and down; confirm returns to team selection.
     */
    private void handleSeasonEnd() {
        switch (this.lastKey) {
            case -60:
            case -59:
            case 50:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                }
                moveCursor(0, this.scrollLimit, this.lastKey);
                break;
            case -26:
            case -1:
            case 53:
                this.stateTimer = 0;
                this.state = 10;
                this.subState = 15;
                return;
        }
    }

    /**
     * Pause menu with five rows (optionIndex 0..4); left or right toggles sound on row 2 and
     * steering mode on row 3, and other rows ignore them.
     */
    private void handlePauseMenu() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case 52:
            case 54:
                switch (this.optionIndex) {
                    case 2:
                        if (this.soundOn == 1) {
                            this.soundOn = 0;
                            return;
                        }
                        this.soundOn = 1;
                        return;
                    case 3:
                        if (this.holdToSteer == 1) {
                            this.holdToSteer = 0;
                            return;
                        }
                        this.holdToSteer = 1;
                        return;
                    default:
                        return;
                }
            case -60:
            case 56:
                // Down stops at row 4 and up at row 0; the cursor does not wrap.
                if (this.optionIndex < 4) {
                    this.optionIndex++;
                    return;
                }
                break;
            case -59:
            case 50:
                if (this.optionIndex > 0) {
                    this.optionIndex--;
                    return;
                }
                break;
            case -26:
            case -1:
            case 53:
                // Row 0 resumes riding, restarting the music loop when sound is on; row 1 opens
                // help; row 4 opens the quit prompt, which keeps the prevState set when pausing.
                switch (this.optionIndex) {
                    case 0:
                        if (this.soundOn == 1) {
                            queueSound(0, true);
                        } else {
                            stopMusic();
                        }
                        this.state = this.prevState;
                        this.subState = this.prevSubState;
                        break;
                    case 1:
                        this.optionIndex = 0;
                        this.state = 6;
                        this.subState = 60;
                        break;
                    case 4:
                        this.spriteRenderer.clearTable();
                        this.state = 8;
                        break;
                }
                // Every confirm saves, including on rows 2 and 3, where nothing else changes.
                this.stateTimer = 0;
                this.player.saveGame(this);
                return;
        }
    }

    /**
     * Settings with three rows (sound, steering mode, language); confirm on any row saves and
     * returns to the main menu.
     */
    private void handleSettingsMenu() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case 52:
            case 54:
                switch (this.optionIndex) {
                    case 0:
                        if (this.soundOn == 1) {
                            // Turning sound off stops the music; turning it on does not start it
                            // again here.
                            stopMusic();
                            this.soundOn = 0;
                            return;
                        }
                        this.soundOn = 1;
                        return;
                    case 1:
                        if (this.holdToSteer == 1) {
                            this.holdToSteer = 0;
                            return;
                        }
                        this.holdToSteer = 1;
                        return;
                    case 2:
                        // The language row wraps: right from 5 goes to 0 and left from 0 goes to
                        // 5, and languageIndex follows as menuIndex + 1, so 1..6.
                        if (this.lastKey != -61 && this.lastKey != 52) {
                            if (this.lastKey == -62 || this.lastKey == 54) {
                                this.menuIndex++;
                                if (this.menuIndex > 5)
                                    this.menuIndex = 0;
                            }
                        } else {
                            this.menuIndex--;
                            if (this.menuIndex < 0)
                                this.menuIndex = 5;
                        }
                        this.languageIndex = this.menuIndex + 1;
                        return;
                    default:
                        return;
                }
            case -60:
            case 56:
                if (this.optionIndex < 2) {
                    this.optionIndex++;
                    return;
                }
                break;
            case -59:
            case 50:
                if (this.optionIndex > 0) {
                    this.optionIndex--;
                    return;
                }
                break;
            case -26:
            case -1:
            case 53:
                // Only the language row reloads the title text before saving; stateTimer 4 makes
                // the main menu appear without its slide-in.
                if (this.optionIndex == 2) {
                    drawTitleText(this.languageIndex);
                    this.player.saveGame(this);
                    this.stateTimer = 4;
                    this.optionIndex = 0;
                    this.state = 3;
                    this.subState = 14;
                    return;
                }
                this.player.saveGame(this);
                this.stateTimer = 4;
                this.optionIndex = 0;
                this.state = 3;
                this.subState = 14;
                return;
        }
    }

    /**
     * Rival list: left and right choose a rival up to lastRival, and confirm starts the challenge
     * through loading.
     */
    private void handleRivalList() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                // One rival beyond progress[3] can be chosen, but never beyond 8; with progress[3]
                // = 3 the list runs from 0 to 4.
                this.lastRival = LevelRenderer.progress[3] + 1;
                if (this.lastRival > 8)
                    this.lastRival = 8;
                moveCursor(this.lastRival, 0, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                // The chosen rival is stored statically, where PlayerState and the challenge
                // drawing code read it.
                PlayerState.selectedRival = this.menuIndex;
                this.actionDelay = 0;
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.state = 13;
                this.menuIndex = 0;
                return;
            case -8:
            case -4:
                this.stateTimer = 0;
                this.state = 10;
                this.subState = 17;
                this.optionIndex = 0;
                break;
        }
    }

    /**
     * Confirm restarts the challenge through loading; back returns to the rival list.
     */
    private void handleRivalConfirm() {
        switch (this.lastKey) {
            case -26:
            case -1:
            case 53:
                this.menuIndex = 0;
                this.actionDelay = 0;
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.state = 13;
                return;
            case -8:
            case -4:
                this.stateTimer = 0;
                this.state = 11;
                this.subState = 42;
                this.optionIndex = 0;
                break;
        }
    }

    /**
     * Any confirm returns to the rival list and calls leaveAndSave.
     */
    private void handleChallengeResult() {
        switch (this.lastKey) {
            case -26:
            case -1:
            case 53:
                stopMusic();
                this.subState = 42;
                if (this.player.challengeWon) {
                    // A win raises progress[3] to the rival's trick index when that index is at
                    // least progress[3]. With progress[3] = 2 and a rival trick of 4 it becomes 4
                    // and lastRival 5; with a rival trick of 1 it stays 2.
                    if (LevelRenderer.progress[3] < LevelRenderer.challenges[PlayerState.selectedRival][3] + 1) {
                        this.menuIndex = LevelRenderer.progress[3] = LevelRenderer.challenges[PlayerState.selectedRival][3];
                        this.lastRival = this.menuIndex + 1;
                        if (this.lastRival > 8)
                            this.lastRival = 8;
                    }
                    // The reward in challenges[rival][4] is added on every win, repeats included.
                    LevelRenderer.progress[7] += LevelRenderer.challenges[PlayerState.selectedRival][4];
                }
                this.player.leaveAndSave(this);
                break;
        }
    }

    /**
     * Shop with two tabs in menuIndex: 0 lists nine items to buy (optionIndex 0..8), 1 lists six
     * owned slots to sell (0..5).
     */
    private void handleShop() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case 52:
            case 54:
                if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                // Switching tabs goes back to the first row.
                moveCursor(1, 0, this.lastKey);
                this.optionIndex = 0;
                return;
            case -60:
            case -59:
            case 50:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                }
                if (this.menuIndex == 0) {
                    moveCursor(0, 8, this.lastKey);
                    return;
                }
                moveCursor(0, 5, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                if (this.menuIndex == 0) {
                    // Buying passes the item number (row + 1). The returned code picks the message
                    // on the confirm page (subState 23), which comes back here through prevState.
                    this.promptCode = this.player.buyUpgrade(this.optionIndex + 1);
                } else {
                    this.promptCode = this.player.sellItem(this.optionIndex);
                }
                this.prevState = this.state;
                this.prevSubState = this.subState;
                this.subState = 23;
                return;
            case -8:
            case -4:
                // optionIndex 2 puts the team menu back on the shop row.
                this.optionIndex = 2;
                this.player.leaveAndSave(this);
                this.state = 10;
                this.subState = 17;
                break;
        }
    }

    /**
     * Garage: tab 0 lists the six owned slots (optionIndex 0..5) and confirm equips the selected
     * one; tab 1 pages through tricks two at a time (0..4).
     */
    private void handleGarage() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case 52:
            case 54:
                if (this.lastKey == 54) {
                    this.lastKey = -62;
                } else if (this.lastKey == 52) {
                    this.lastKey = -61;
                }
                moveCursor(1, 0, this.lastKey);
                this.optionIndex = 0;
                return;
            case -60:
            case -59:
            case 50:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                }
                if (this.menuIndex == 0) {
                    moveCursor(0, 5, this.lastKey);
                    return;
                }
                moveCursor(0, 4, this.lastKey);
                return;
            case -26:
            case -1:
            case 53:
                if (this.menuIndex == 0) {
                    // Equipping opens the confirm page, which returns here through prevState.
                    PlayerState.equipItem(this.optionIndex);
                    this.prevState = this.state;
                    this.prevSubState = this.subState;
                    this.subState = 23;
                    return;
                }
                break;
            case -8:
            case -4:
                // optionIndex 3 puts the team menu back on the garage row.
                this.optionIndex = 3;
                this.player.leaveAndSave(this);
                this.state = 10;
                this.subState = 17;
                return;
            // Cheat: setting progress[3] to 8 opens every trick.
            case 42:
                if (this.cheatEnabled)
                    LevelRenderer.progress[3] = 8;
                break;
        }
    }

    /**
     * Confirm page after buying, selling or equipping: confirm returns to the shop or garage page
     * held in prevState/prevSubState.
     */
    private void handleRestoreState() {
        switch (this.lastKey) {
            case -26:
            case -1:
            case 53:
                this.state = this.prevState;
                this.subState = this.prevSubState;
                break;
        }
    }

    /**
     * Prompt keys. Which prompt is showing comes from prevState, prevSubState, optionIndex and
     * promptCode; the 1 and 2 number keys (codes 49 and 50) answer the two-way prompts.
     */
    private void handlePromptInput() {
        switch (this.lastKey) {
            case -26:
            case -1:
            case 53:
                // From the main menu, confirm only closes the notice shown when continuing is
                // refused (optionIndex 1), or exits when optionIndex is 6.
                if (this.prevState == 3) {
                    switch (this.optionIndex) {
                        case 1:
                            this.optionIndex = 0;
                            this.state = this.prevState;
                            this.subState = this.prevSubState;
                            break;
                        case 6:
                            this.exitFlag = 1;
                            break;
                    }
                    return;
                }
                // The locked-team notice (promptCode 5 over team selection) closes with confirm.
                if (this.prevState == 10 && this.prevSubState == 15 && this.promptCode == 5) {
                    this.state = this.prevState;
                    this.subState = this.prevSubState;
                    return;
                }
                break;
            case -8:
            case -4:
                // Cancel does nothing on the in-game quit prompt, on the main-menu prompts or on
                // the locked-team notice; any other prompt returns to where it came from.
                if (this.prevState != 10 && this.prevState != 11 || this.optionIndex != 4) {
                    if (this.prevState == 3) {
                        if (this.optionIndex == 5) {
                            break;
                        }
                        if (this.optionIndex == 0) {
                            return;
                        }
                    }
                    if (this.prevState == 3 && this.optionIndex == 1) {
                        return;
                    }
                    if (this.prevState == 10 && this.prevSubState == 15) {
                        return;
                    }
                    this.optionIndex = 0;
                    this.state = this.prevState;
                    this.subState = this.prevSubState;
                    break;
                }
                return;
            case 49:
                if (this.prevState == 3 && this.prevSubState == 14) {
                    // Key 1 on the erase prompt wipes progress, challenges and the "snoSave"
                    // record, writes a fresh save and starts at team selection.
                    if (this.promptCode == 4) {
                        LevelRenderer.progress[0] = 0;
                        LevelRenderer.unlockedCount = 1;
                        this.stateTimer = 0;
                        PlayerState.resetChallenges();
                        LevelRenderer.resetProgress();
                        this.player.deleteRecord("snoSave");
                        this.hasSaveSlot = 0;
                        this.player.saveGame(this);
                        this.state = 10;
                        this.subState = 15;
                        this.promptCode = 0;
                        this.spriteRenderer.clearTable();
                        return;
                    }
                    // Key 1 on the main menu's exit prompt quits.
                    if (this.prevState == 3 && this.optionIndex != 1) {
                        this.exitFlag = 1;
                        return;
                    }
                    break;
                }
                // Key 1 on the in-game quit prompt (pause row 4) goes through loading, which frees
                // the race images and returns to the main menu.
                if (this.prevState != 10 && this.prevState != 11 || this.optionIndex != 4) {
                    break;
                }
                stopMusic();
                this.optionIndex = 0;
                this.stateTimer = 4;
                setPalette(LevelRenderer.progress[0]);
                this.prevState = this.state;
                this.state = 13;
                return;
            case 50:
                // Key 2 closes a main-menu prompt, or resumes riding with music from the in-game
                // quit prompt.
                if (this.prevState != 10 && this.prevState != 11 || this.optionIndex != 4) {
                    if (this.prevState == 3 && this.optionIndex != 1) {
                        this.optionIndex = 0;
                        this.state = this.prevState;
                        this.subState = this.prevSubState;
                        return;
                    }
                    break;
                }
                queueSound(0, true);
                this.optionIndex = 0;
                this.state = this.prevState;
                this.subState = this.prevSubState;
                return;
        }
    }

    /**
     * Any confirm leaves the paused screen and returns to where play was interrupted.
     */
    private void handlePaused() {
        switch (this.lastKey) {
            case -26:
            case -1:
            case 53:
                // Riding pages 26..32 restart the music loop on return.
                if ((this.lastState == 10 || this.lastState == 11) && this.lastSubState >= 26 && this.lastSubState <= 32)
                    queueSound(0, true);
                this.state = this.lastState;
                this.subState = this.lastSubState;
                break;
        }
    }

    // Steers the rider while a direction is held; recenters the lean once it is released.
    private void steerWhileHeld() {
        // Lean 3 is straight. After release, lean moves one step per frame toward 3, so lean 6
        // takes three frames to recentre, and heldDirection becomes 99, so a later hold needs a
        // new press.
        if (this.keysReleased) {
            if (this.cursor.lean < 3) {
                this.cursor.lean++;
                if (this.cursor.lean > 3) {
                    this.cursor.lean = 3;
                }
            } else if (this.cursor.lean > 3) {
                this.cursor.lean--;
                if (this.cursor.lean < 3) {
                    this.cursor.lean = 3;
                }
            }
            this.heldDirection = 99;
            return;
        }
        // While a key is held, each frame moves lean within 0..6 or the speed value within 1..9 by
        // one step.
        switch (this.heldDirection) {
            case 0:
                this.cursor.lean--;
                if (this.cursor.lean < 0) {
                    this.cursor.lean = 0;
                    return;
                }
                break;
            case 1:
                this.cursor.lean++;
                if (this.cursor.lean > 6) {
                    this.cursor.lean = 6;
                    return;
                }
                break;
            case 2:
                this.player.speed--;
                if (this.player.speed < 1) {
                    this.player.speed = 1;
                    return;
                }
                break;
            case 3:
                this.player.speed++;
                if (this.player.speed > 9) {
                    this.player.speed = 9;
                }
                break;
        }
    }

    /**
     * Shared cursor movement: right and left change menuIndex within 0..maxMenu, down and up
     * change optionIndex within 0..maxOption, clamping at the ends. Any other code, raw number
     * keys included, changes nothing, which is why callers convert number keys first.
     */
    private void moveCursor(int maxMenu, int maxOption, int key) {
        // Without this, a negative maxMenu would let the right key push menuIndex below 0.
        if (maxMenu < 0) {
            maxMenu = 0;
        }
        switch (key) {
            case -62:
                if (this.menuIndex < maxMenu) {
                    this.menuIndex++;
                    return;
                }
                // This also pulls an out-of-range value back: the 1000 marker becomes maxMenu on a
                // right press.
                this.menuIndex = maxMenu;
                return;
            case -61:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                this.menuIndex = 0;
                return;
            case -60:
                if (this.optionIndex < maxOption) {
                    this.optionIndex++;
                    return;
                }
                this.optionIndex = maxOption;
                return;
            case -59:
                if (this.optionIndex > 0) {
                    this.optionIndex--;
                    return;
                }
                this.optionIndex = 0;
                break;
        }
    }

    /**
     * About pages: left and right change among three pages and reset the scroll; up and down
     * scroll within scrollLimit; back returns to the main menu.
     */
    private void handleAbout() {
        switch (this.lastKey) {
            case -62:
            case -61:
            case -60:
            case -59:
            case 50:
            case 52:
            case 54:
            case 56:
                if (this.lastKey == 50) {
                    this.lastKey = -59;
                } else if (this.lastKey == 56) {
                    this.lastKey = -60;
                } else if (this.lastKey == 52) {
                    this.optionIndex = 0;
                    this.lastKey = -61;
                    this.spriteRenderer.clearTable();
                } else if (this.lastKey == 54) {
                    this.optionIndex = 0;
                    this.spriteRenderer.clearTable();
                    this.lastKey = -62;
                }
                // Converted number keys and raw direction codes both get the reset, so switching
                // pages always starts unscrolled.
                if (this.lastKey == -61 || this.lastKey == -62) {
                    this.optionIndex = 0;
                    this.spriteRenderer.clearTable();
                }
                moveCursor(2, this.scrollLimit, this.lastKey);
                return;
            case -8:
            case -4:
                this.optionIndex = 0;
                this.state = 3;
                this.subState = 14;
                break;
        }
    }

    /**
     * White background plus thirteen logo pieces at positions from offsetsX/offsetsY, which
     * LevelRenderer.moveLogo updates each intro frame.
     */
    private void drawLogo() {
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.loopIndex = 0;
        while (this.loopIndex < 13) {
            this.screenGraphics.drawImage(LevelRenderer.logoImages[this.loopIndex], LevelRenderer.offsetsX[this.loopIndex], LevelRenderer.offsetsY[this.loopIndex], 20);
            this.loopIndex++;
        }
    }

    /**
     * The logo shows for 30 frames; on the 31st the logo images are freed, stages 2 and 1 are
     * loaded, music 0 is queued and the splash starts. With 50 ms frames that is just over 1.5
     * seconds.
     */
    private void drawIntro() {
        if (++this.stateTimer > 30) {
            this.stageData.releaseLogo();
            this.stageData.loadStage(2);
            this.stageData.loadStage(1);
            this.stateTimer = 0;
            queueSound(0, true);
            this.state = 2;
            this.subState = 26;
        } else {
            drawLogo();
        }
        // moveLogo still runs on the switching frame, with stateTimer already back at 0.
        LevelRenderer.moveLogo(this, this.stateTimer);
    }

    /**
     * Splash animation keyed by stateTimer 0..15, which advances every second frame and stops at
     * 15.
     */
    private void updateSplash() {
        // While stateTimer is 0..5 the rider rises 12 pixels per step: at 5 it sits at 65 + 50 -
        // 60 = 55.
        int rise = this.stateTimer * 12;
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 3 centres the image on the point; 17 is top-centre, 24 top-right and 33
        // bottom-centre.
        this.screenGraphics.drawImage(LevelRenderer.menuImages[0], this.centerX, this.centerY, 3);
        this.screenGraphics.drawImage(LevelRenderer.menuImages[6], 0, 0, 20);
        this.screenGraphics.drawImage(LevelRenderer.menuImages[7], this.screenWidth, 0, 24);
        this.screenGraphics.drawImage(LevelRenderer.menuImages[4], this.centerX, this.centerY - 45, 3);
        this.screenGraphics.drawImage(LevelRenderer.menuImages[5], this.centerX, this.screenHeight, 33);
        switch (this.stateTimer) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.centerX, this.centerY + 50 - rise, 17);
                break;
            case 6:
            case 7:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[18], this.centerX, this.centerY - 30, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[1], this.centerX - 100, this.centerY, 17);
                break;
            case 8:
            case 9:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[19], this.centerX, this.centerY - 30, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[2], this.centerX + 60, this.centerY, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[1], this.centerX - 60, this.centerY, 17);
                break;
            case 10:
            case 11:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[19], this.centerX, this.centerY - 30, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[2], this.centerX + 55, this.centerY, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[1], this.centerX - 30, this.centerY, 17);
                break;
            case 12:
            case 13:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[19], this.centerX, this.centerY - 30, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[2], this.centerX + 35, this.centerY, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[1], this.centerX, this.centerY, 17);
                break;
            case 14:
            case 15:
                this.screenGraphics.drawImage(LevelRenderer.menuImages[3], this.centerX, this.centerY - 30, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[2], this.centerX + 40, this.centerY, 17);
                this.screenGraphics.drawImage(LevelRenderer.menuImages[1], this.centerX - 10, this.centerY, 17);
                break;
        }
        // From step 15 the prompt text blinks, shown on three frames out of every four.
        if (this.stateTimer >= 15 && this.frameCounter % 4 > 0) {
            drawTextPage(this.spriteRenderer.pageText, this.centerX - 50, this.screenHeight - 42, 72, 2, 0);
        }
        // Every second frame moves the animation one step, so the 16 steps take about 30 frames.
        if (this.frameCounter % 2 == 0 && this.stateTimer < 15) {
            this.stateTimer++;
        }
    }

    /**
     * Language list: heading at the top, then one 12-pixel row per language from centerY - 35,
     * with the highlight bar on optionIndex.
     */
    private void drawLanguageScreen() {
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawPanel(2, 17, this.screenWidth - 5, this.screenHeight - 23, 85, 1, true, false);
        this.screenGraphics.setColor(8949917);
        this.screenGraphics.fillRect(2, this.centerY - 36 + 12 * this.optionIndex, this.screenWidth - 5, 12);
        // loadText returns the number of lines; the first is the heading, so lineCount - 1
        // languages are listed.
        int lineCount = this.spriteRenderer.loadText(this.spriteRenderer.menuText, 18);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 8, 6, 0, 0);
        for (int line = 0; line < lineCount - 1; line++) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY - 35 + 12 * line, 0, line + 1);
        }
    }

    /**
     * Settings page on a panel: three labelled rows 12 pixels apart, each with left and right
     * arrows around its value.
     */
    private void drawSettingsMenu() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawPanel(this.centerX - 60, this.centerY - 50, 120, 100, 0, 0, true, false);
        this.screenGraphics.setColor(8949917);
        this.screenGraphics.fillRect(this.centerX - 58, this.centerY - 43 + this.optionIndex * 12, 116, 12);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 16);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 41, 0, 2);
        drawArrow(this.centerX + 27, this.centerY - 39, 3, -61, 16777215);
        if (this.soundOn == 0) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 41, 0, 7);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 41, 0, 6);
        }
        drawArrow(this.centerX + 50, this.centerY - 39, 3, -62, 16777215);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 29, 0, 4);
        drawArrow(this.centerX + 27, this.centerY - 27, 3, -61, 16777215);
        if (this.holdToSteer == 0) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 29, 0, 7);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 29, 0, 6);
        }
        drawArrow(this.centerX + 50, this.centerY - 27, 3, -62, 16777215);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 17, 0, 8);
        drawArrow(this.centerX + 27, this.centerY - 15, 3, -61, 16777215);
        // Table 71 replaces menuText, so the language name is line languageIndex - 1; it is the
        // last text drawn on this page.
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 71);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 17, 0, this.languageIndex - 1);
        drawArrow(this.centerX + 50, this.centerY - 15, 3, -62, 16777215);
    }

    /**
     * Main menu. With menu art loaded, image 1 slides up 15 pixels per frame for four frames
     * before the entries appear; without it a plain title bar is drawn.
     */
    private void drawMainMenu() {
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (LevelRenderer.menuImages != null) {
            this.screenGraphics.drawImage(LevelRenderer.menuImages[0], this.centerX, this.centerY, 3);
            // At stateTimer 0 the image top is at 130 - 100 = 30; at 3 it is at -15.
            this.screenGraphics.drawImage(LevelRenderer.menuImages[1], this.centerX - 10, this.screenHeight - 100 - this.stateTimer * 15, 17);
            this.screenGraphics.drawImage(LevelRenderer.menuImages[5], this.centerX, this.screenHeight, 33);
        } else {
            this.screenGraphics.setColor(this.backgroundColor);
            this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            drawTitleBar(0, 0, 50);
        }
        this.spriteRenderer.drawText(this.spriteRenderer.commonText, 2, this.screenHeight - 10, 0, 0);
        // Entries appear from stateTimer 4; until then each call adds one, and callers that set it
        // to 4 skip the slide.
        if (this.stateTimer > 3) {
            drawTiledBackground(0, this.topOffset + 10, this.screenWidth, 90);
            this.screenGraphics.setColor(481401);
            this.screenGraphics.fillRect(0, this.topOffset + 12 + 13 * this.optionIndex, this.screenWidth, 13);
            int lineCount = this.spriteRenderer.loadText(this.spriteRenderer.menuText, 1);
            // Without More-Games the last entry is not drawn, matching the smaller cursor range in
            // handleMainMenu.
            if (!this.moreGamesEnabled) {
                lineCount--;
            }
            for (int line = 0; line < lineCount; line++) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 15, this.topOffset + 14 + 13 * line, 0, line);
            }
            return;
        }
        this.stateTimer++;
    }

    /**
     * Pause menu: five label rows 12 pixels apart from table 16, with the sound and steering
     * values and their arrows on rows 2 and 3.
     */
    private void drawPauseMenu() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawPanel(this.centerX - 60, this.centerY - 50, 120, 100, 0, 0, true, false);
        this.screenGraphics.setColor(8949917);
        this.screenGraphics.fillRect(this.centerX - 58, this.centerY - 48 + this.optionIndex * 12, 116, 12);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 16);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 45, 0, 0);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 33, 0, 1);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 21, 0, 2);
        drawArrow(this.centerX + 27, this.centerY - 19, 3, -61, 16777215);
        if (this.soundOn == 0) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 21, 0, 7);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 21, 0, 6);
        }
        drawArrow(this.centerX + 50, this.centerY - 19, 3, -62, 16777215);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 9, 0, 4);
        drawArrow(this.centerX + 27, this.centerY - 7, 3, -61, 16777215);
        if (this.holdToSteer == 0) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 9, 0, 7);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 30, this.centerY - 9, 0, 6);
        }
        drawArrow(this.centerX + 50, this.centerY - 7, 3, -62, 16777215);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY + 3, 0, 5);
    }

    /**
     * Team selection previews each team's colours: setPalette(menuIndex) runs before drawing, so
     * teams 0/1, 2/3, 4/5 and 6/7 share palettes.
     */
    private void drawTeamSelect() {
        setPalette(this.menuIndex);
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, this.centerX + 20);
        drawSlantedBox(5, this.screenHeight - 102, this.screenWidth - 10, 0, 10, this.highlightColor);
        drawSlantedBox(5, this.screenHeight - 87, this.screenWidth - 10, 0, 10, this.highlightColor);
        drawSlantedBox(5, this.screenHeight - 72, this.screenWidth - 10, 0, 10, this.highlightColor);
        drawHeaderShape(0, this.screenHeight - 52, this.screenWidth, 33, 16777215);
        drawHeaderShape(0, this.screenHeight - 50, this.screenWidth, 30, this.highlightColor);
        drawPortrait(5, this.screenHeight - 46, this.menuIndex);
        drawSoftKeyBar(0, this.screenHeight - 22, 109, false, true, true);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 2);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 6);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 18, 1, 4);
        // Arrows are hidden at the first and last team.
        if (this.menuIndex > 0) {
            drawArrow(this.centerX - 40, this.screenHeight - 21, 4, -61, 16777215);
        }
        if (this.menuIndex < 7) {
            drawArrow(this.centerX + 40, this.screenHeight - 21, 4, -62, 16777215);
        }
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 77);
        // Table 77 holds three lines per team, starting at line team * 3.
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.screenHeight - 100, 0, this.menuIndex * 3);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.screenHeight - 85, 0, this.menuIndex * 3 + 1);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.screenHeight - 70, 0, this.menuIndex * 3 + 2);
    }

    /**
     * Rider page in two uses: subState 16 shows text page 80 + team and subState 24 the season-end
     * page 90 + team, each scrolled by optionIndex.
     */
    private void drawRiderPage() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, this.centerX + 20);
        drawTitleBar(0, this.screenHeight - 50, 30);
        drawPortrait(5, this.screenHeight - 43, LevelRenderer.progress[0]);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 2);
        if (this.subState == 24) {
            drawSoftKeyBar(0, this.screenHeight - 22, 109, true, true, false);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 5);
            drawTextPage(this.spriteRenderer.pageText, this.centerX - 55, this.screenHeight - 110, LevelRenderer.progress[0] + 90, 5, this.optionIndex);
        } else {
            drawSoftKeyBar(0, this.screenHeight - 22, 109, true, true, true);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 0);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX - 6, this.screenHeight - 18, 1, 6);
            drawTextPage(this.spriteRenderer.pageText, this.centerX - 55, this.screenHeight - 110, LevelRenderer.progress[0] + 80, 5, this.optionIndex);
        }
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 77);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 34, 0, LevelRenderer.progress[0] * 3);
    }

    /**
     * Race selection: team portrait, tier label from rankIndex and a label for the current race
     * number progress[1].
     */
    private void drawRaceScreen() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, 100);
        drawTitleBar(0, this.screenHeight - 50, 30);
        drawPortrait(5, this.screenHeight - 43, LevelRenderer.progress[0]);
        drawSoftKeyBar(0, this.screenHeight - 22, 109, false, true, true);
        drawSelector(this.centerX - 15, this.screenHeight - 84, this.centerX + 15, 13);
        drawSelector(this.centerX - 25, this.screenHeight - 70, this.centerX + 25, 13);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 4);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, 12, 0, 0);
        if (LevelRenderer.progress[1] >= 5 && LevelRenderer.progress[1] <= 8) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 10, this.screenHeight - 82, 0, rankIndex());
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 67, 0, LevelRenderer.progress[1] + 3);
        } else if (LevelRenderer.progress[1] >= 9) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 10, this.screenHeight - 82, 0, rankIndex());
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 67, 0, LevelRenderer.progress[1]);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 10, this.screenHeight - 82, 0, rankIndex());
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 67, 0, LevelRenderer.progress[1] + 7);
        }
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 77);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 34, 0, LevelRenderer.progress[0] * 3);
    }

    /**
     * Track details for PlayerState.selectedTrack: laps from column 0, a time from column 2 and
     * three numbers from columns 4..6.
     */
    private void drawTrackInfo() {
        // syncLevel runs once on entry, while stateTimer is still 0.
        if (this.stateTimer == 0) {
            LevelRenderer.syncLevel();
            this.stateTimer = 1;
        }
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, this.centerX + 35);
        drawSoftKeyBar(0, this.screenHeight - 22, 109, true, true, true);
        drawHeaderShape(0, this.screenHeight - 100, this.screenWidth, 33, 16777215);
        drawHeaderShape(0, this.screenHeight - 98, this.screenWidth, 30, this.highlightColor);
        drawSlantedBox(5, this.screenHeight - 72, this.screenWidth - 10, 60, 10, this.highlightColor);
        drawSlantedBox(5, this.screenHeight - 57, this.screenWidth - 10, 60, 10, this.highlightColor);
        drawSlantedBox(5, this.screenHeight - 42, this.screenWidth - 10, 60, 10, this.highlightColor);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 5);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 0);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.screenHeight - 86, 0, 1);
        this.spriteRenderer.drawNumber(LevelRenderer.trackInfo[PlayerState.selectedTrack][0], 1, 40, this.screenHeight - 86, 1);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 15, this.screenHeight - 86, 0, 2);
        drawTime(this.screenWidth - 20, this.screenHeight - 86, LevelRenderer.trackInfo[PlayerState.selectedTrack][2], 1);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.screenHeight - 70, 0, 3);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.screenHeight - 55, 0, 4);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.screenHeight - 40, 0, 5);
        this.spriteRenderer.drawNumber(LevelRenderer.trackInfo[PlayerState.selectedTrack][4], 5, this.screenWidth - 20, this.screenHeight - 70, 1);
        this.spriteRenderer.drawNumber(LevelRenderer.trackInfo[PlayerState.selectedTrack][5], 5, this.screenWidth - 20, this.screenHeight - 55, 1);
        this.spriteRenderer.drawNumber(LevelRenderer.trackInfo[PlayerState.selectedTrack][6], 5, this.screenWidth - 20, this.screenHeight - 40, 1);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 18, 1, 6);
    }

    /**
     * Result panel over the riding background: points, place, bonus shown as a time, and score.
     */
    private void drawResults() {
        drawPanel(5, this.centerY - 30, this.screenWidth - 10, 70, this.screenWidth - 40, 1, false, false);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 6);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 20, this.centerY - 20, 0, 2);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 20, this.centerY - 10, 0, 3);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 20, this.centerY, 0, 4);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 20, this.centerY + 19, 0, 10);
        this.spriteRenderer.drawNumber(this.player.points, 5, this.screenWidth - 30, this.centerY - 20, 1);
        this.spriteRenderer.drawNumber(this.player.place, 2, this.screenWidth - 30, this.centerY - 10, 1);
        drawTime(this.screenWidth - 30, this.centerY, this.player.bonus, 1);
        this.spriteRenderer.drawNumber(this.player.score, 6, this.screenWidth - 30, this.centerY + 20, 1);
        if (this.player.outcome == 0) {
            drawSoftKeyBar(0, this.screenHeight - 22, 109, false, true, false);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 15, this.centerY - 41, 0, 0);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 18, 1, 6);
            return;
        }
        if (this.player.outcome == 1) {
            drawSoftKeyBar(0, this.screenHeight - 22, 109, true, true, true);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 15, this.centerY - 41, 0, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 18, 1, 7);
        }
    }

    /**
     * Team menu: four rows each stepped 5 pixels right and 15 down, the selector on optionIndex,
     * and a speech bubble while menuIndex holds the 1000 marker.
     */
    private void drawTeamMenu() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, 100);
        drawTitleBar(0, this.screenHeight - 50, 30);
        drawSoftKeyBar(0, this.screenHeight - 22, 109, false, true, true);
        drawPortrait(5, this.screenHeight - 43, LevelRenderer.progress[0]);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 3);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 0);
        for (int row = 0; row < 4; row++) {
            drawRoundedBox(this.centerX - 55 + row * 5, this.screenHeight - 110 + 15 * row, 100, 13, this.highlightColor);
        }
        drawSelector(this.centerX - 55 + this.optionIndex * 5, this.screenHeight - 110 + 15 * this.optionIndex, 100, 13);
        for (int row = 0; row < 4; row++) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50 + row * 5, this.screenHeight - 108 + 15 * row, 0, 1 + row);
        }
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 5, this.screenHeight - 18, 1, 5 + this.optionIndex);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 77);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 34, 0, LevelRenderer.progress[0] * 3);
        // The bubble shows text page 31 + team.
        if (this.menuIndex == 1000) {
            drawSpeechBubble(4, this.screenHeight - 110, 120, 60);
            drawTextPage(this.spriteRenderer.pageText, 4, this.screenHeight - 106, 31 + LevelRenderer.progress[0], 6, this.optionIndex);
        }
    }

    /**
     * Shop page. Buy-tab rows map to item number row + 1 and sell-tab rows to the item id stored
     * in ownedItems; progress[7] is the money shown on both tabs.
     */
    private void drawShop() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, this.centerX + 20);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 7);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 0);
        // The two tab labels swap places, so the active tab is always drawn in the same slot.
        if (this.menuIndex == 0) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 37, this.screenHeight - 100 - 2, 1, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 75, this.screenHeight - 100 - 16, 1, 2);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 37, this.screenHeight - 100 - 2, 1, 2);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 75, this.screenHeight - 100 - 16, 1, 1);
        }
        drawTabHeader(0, this.screenHeight - 94, 100);
        if (this.menuIndex == 1) {
            drawArrow(20, this.screenHeight - 105 - 15, 4, -61, 16777215);
        }
        if (this.menuIndex == 0) {
            drawArrow(20, this.screenHeight - 105 - 15, 4, -62, 16777215);
        }
        drawSlantedBox(40, this.screenHeight - 80, this.screenWidth - 45, 60, 10, this.highlightColor);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 11);
        if (this.menuIndex == 0) {
            if (this.optionIndex > 0) {
                drawArrow(26, this.screenHeight - 78, 4, -59, 16777215);
            }
            this.spriteRenderer.drawNumber(this.optionIndex, 1, 24, this.screenHeight - 70, 1);
            if (this.optionIndex < 8) {
                drawArrow(26, this.screenHeight - 50, 4, -60, 16777215);
            }
            // Items come in three groups of three: rows 0..2 use sled image 2, 3..5 image 1 and
            // 6..8 image 0; the sell tab groups ids 1..3, 4..6 and 7..9 the same way.
            if (this.optionIndex >= 0 && this.optionIndex <= 2) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[2], 19, this.screenHeight - 70, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 78, 0, 3);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 64, 0, 0);
            } else if (this.optionIndex >= 3 && this.optionIndex <= 5) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[1], 19, this.screenHeight - 70, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 78, 0, 4);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 64, 0, 1);
            } else if (this.optionIndex >= 6 && this.optionIndex <= 8) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[0], 19, this.screenHeight - 70, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 78, 0, 5);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 64, 0, 2);
            }
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.screenWidth - 37, this.screenHeight - 64, 0, 8);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[this.optionIndex + 1][0], 1, this.screenWidth - 10, this.screenHeight - 64, 1);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[this.optionIndex + 1][1], 5, this.screenWidth - 10, this.screenHeight - 54, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 54, 0, 6);
        } else {
            if (this.optionIndex > 0) {
                drawArrow(26, this.screenHeight - 78, 4, -59, 16777215);
            }
            this.spriteRenderer.drawNumber(this.optionIndex, 1, 24, this.screenHeight - 67, 1);
            if (this.optionIndex < 5) {
                drawArrow(26, this.screenHeight - 50, 4, -60, 16777215);
            }
            // An empty slot (id 0) draws no image but still reads row 0 of upgradeStats.
            if (LevelRenderer.ownedItems[this.optionIndex] > 0 && LevelRenderer.ownedItems[this.optionIndex] <= 3) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[2], 19, this.screenHeight - 70, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 78, 0, 3);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 64, 0, 0);
            } else if (LevelRenderer.ownedItems[this.optionIndex] >= 4 && LevelRenderer.ownedItems[this.optionIndex] <= 6) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[1], 19, this.screenHeight - 70, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 78, 0, 4);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 64, 0, 1);
            } else if (LevelRenderer.ownedItems[this.optionIndex] >= 7 && LevelRenderer.ownedItems[this.optionIndex] <= 9) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[0], 19, this.screenHeight - 70, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 78, 0, 5);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 64, 0, 2);
            }
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.screenWidth - 37, this.screenHeight - 64, 0, 8);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.ownedItems[this.optionIndex]][0], 1, this.screenWidth - 10, this.screenHeight - 64, 1);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.ownedItems[this.optionIndex]][1], 5, this.screenWidth - 10, this.screenHeight - 54, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 54, 0, 6);
        }
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.screenWidth - 55, this.screenHeight - 45, 2, 7);
        // Money is drawn with seven digits.
        this.spriteRenderer.drawNumber(LevelRenderer.progress[7], 7, this.screenWidth - 10, this.screenHeight - 45, 1);
        drawSoftKeyBar(0, this.screenHeight - 22, 109, true, true, true);
    }

    /**
     * Garage page: tab 0 shows the selected owned item and the stats of the three equipped slots;
     * tab 1 lists unlocked tricks with their four-key combos.
     */
    private void drawGarage() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, this.centerX + 20);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 8);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 3, 0, 0);
        if (this.menuIndex == 0) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 100 - 2, 1, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 79, this.screenHeight - 100 - 16, 1, 2);
        } else {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 100 - 2, 1, 2);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 79, this.screenHeight - 100 - 16, 1, 1);
        }
        drawTabHeader(0, this.screenHeight - 94, 100);
        if (this.menuIndex == 1) {
            drawArrow(20, this.screenHeight - 105 - 15, 4, -61, 16777215);
        }
        if (this.menuIndex == 0) {
            drawArrow(20, this.screenHeight - 105 - 15, 4, -62, 16777215);
        }
        drawTitleBar(0, this.screenHeight - 50, 30);
        drawPortrait(5, this.screenHeight - 43, LevelRenderer.progress[0]);
        if (this.menuIndex == 0) {
            drawSoftKeyBar(0, this.screenHeight - 22, 109, true, true, true);
            if (this.optionIndex > 0) {
                drawArrow(26, this.screenHeight - 88, 4, -59, 16777215);
            }
            this.spriteRenderer.drawNumber(this.optionIndex, 1, 24, this.screenHeight - 78, 1);
            if (this.optionIndex < 5) {
                drawArrow(26, this.screenHeight - 65, 4, -60, 16777215);
            }
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 11);
            if (LevelRenderer.ownedItems[this.optionIndex] > 0 && LevelRenderer.ownedItems[this.optionIndex] <= 3) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[2], 19, this.screenHeight - 82, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 82, 0, 0);
            } else if (LevelRenderer.ownedItems[this.optionIndex] >= 4 && LevelRenderer.ownedItems[this.optionIndex] <= 6) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[1], 19, this.screenHeight - 82, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 82, 0, 1);
            } else if (LevelRenderer.ownedItems[this.optionIndex] >= 7 && LevelRenderer.ownedItems[this.optionIndex] <= 9) {
                this.screenGraphics.drawImage(LevelRenderer.sledImages[0], 19, this.screenHeight - 82, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 82, 0, 2);
            }
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.screenWidth - 37, this.screenHeight - 82, 0, 8);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.ownedItems[this.optionIndex]][0], 1, this.screenWidth - 10, this.screenHeight - 82, 1);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.ownedItems[this.optionIndex]][1], 5, this.screenWidth - 10, this.screenHeight - 72, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 42, this.screenHeight - 72, 0, 6);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 30, this.screenHeight - 60, 0, 0);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX - 8, this.screenHeight - 60, 0, 9);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 60, 0, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 32, this.screenHeight - 60, 0, 9);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX + 37, this.screenHeight - 60, 0, 2);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX, this.screenHeight - 50, 0, 8);
            // equipped[k][0] is the item id in slot k, looked up in upgradeStats the same way as
            // owned items.
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.equipped[0][0]][0], 1, this.centerX + 8, this.screenHeight - 50, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 14, this.screenHeight - 50, 0, 9);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 21, this.screenHeight - 50, 0, 8);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.equipped[1][0]][0], 1, this.centerX + 28, this.screenHeight - 50, 1);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 34, this.screenHeight - 50, 0, 9);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 42, this.screenHeight - 50, 0, 8);
            this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[LevelRenderer.equipped[2][0]][0], 1, this.centerX + 50, this.screenHeight - 50, 1);
        } else {
            drawSoftKeyBar(0, this.screenHeight - 22, 109, true, false, true);
            if (this.optionIndex > 0) {
                drawArrow(30, this.screenHeight - 88, 4, -59, 16777215);
            }
            if (this.optionIndex < 4) {
                drawArrow(30, this.screenHeight - 57, 4, -60, 16777215);
            }
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 12);
            int firstRow;
            // Two tricks per page: optionIndex 4 gives rows 8 and 9, and only rows up to
            // progress[3] are drawn, so with progress[3] = 8 that page shows row 8 alone.
            if ((firstRow = this.optionIndex * 2) > 8) {
                firstRow = 8;
            }
            for (int row = 0; row < 2; row++) {
                drawSlantedBox(5, this.screenHeight - 82 + row * 12, this.screenWidth - 10, 65, 10, this.accentColor);
                if (row + firstRow <= LevelRenderer.progress[3]) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, this.screenHeight - 80 + row * 12, 0, row + firstRow);
                    for (int step = 0; step < 4; step++) {
                        drawArrow(this.centerX + 27 + 10 * step, this.screenHeight - 80 + row * 12, 5, LevelRenderer.trickCombos[row + firstRow][step], this.accentColor);
                    }
                }
            }
        }
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 77);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 20, this.screenHeight - 34, 0, LevelRenderer.progress[0] * 3);
    }

    /**
     * Confirmation dialog drawn over the page that opened it, the shop or the garage according to
     * prevSubState.
     */
    private void drawConfirmScreen() {
        switch (this.prevSubState) {
            case 21:
                drawShop();
                break;
            case 22:
                drawGarage();
                break;
        }
        drawPanel(this.centerX - 60, this.centerY - 30, 120, 80, 60, 0, true, false);
        drawSlantedBox(this.centerX - 50, this.centerY - 2, 100, 60, 10, this.highlightColor);
        if (this.prevSubState == 21) {
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 17);
            if (this.menuIndex == 0) {
                if (this.promptCode == 1) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 1, 3);
                } else if (this.promptCode == 2) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 30, this.centerY - 20, 1, 5);
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 0, 4);
                } else if (this.promptCode == 3) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 1, 4);
                } else {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 1, 0);
                }
            } else {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 1, 1);
            }
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 11);
            if (this.menuIndex == 0) {
                if (this.optionIndex >= 0 && this.optionIndex <= 2) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY, 0, 3);
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY + 10, 0, 0);
                } else if (this.optionIndex >= 3 && this.optionIndex <= 5) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY, 0, 4);
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY + 10, 0, 1);
                } else if (this.optionIndex >= 6 && this.optionIndex <= 8) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY, 0, 5);
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY + 10, 0, 2);
                }
                this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 20, this.centerY + 10, 0, 8);
                this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[this.optionIndex + 1][0], 1, this.centerX + 40, this.centerY + 10, 1);
                this.spriteRenderer.drawNumber(LevelRenderer.upgradeStats[this.optionIndex + 1][1], 5, this.centerX + 40, this.centerY + 20, 1);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY + 20, 0, 6);
                return;
            }
            // The sell message groups LevelRenderer.lastSold the same way as the shop's item ids.
            if (LevelRenderer.lastSold > 0 && LevelRenderer.lastSold <= 3) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY, 0, 3);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY + 20, 0, 0);
                return;
            }
            if (LevelRenderer.lastSold >= 4 && LevelRenderer.lastSold <= 6) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY, 0, 4);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY + 20, 0, 1);
                return;
            }
            if (LevelRenderer.lastSold >= 7 && LevelRenderer.lastSold <= 9) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY, 0, 5);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY + 20, 0, 2);
                return;
            }
        } else if (this.prevSubState == 22) {
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 17);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 1, 2);
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 11);
            if (LevelRenderer.ownedItems[this.optionIndex] > 0 && LevelRenderer.ownedItems[this.optionIndex] <= 3) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY, 0, 3);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY + 20, 1, 0);
                return;
            }
            if (LevelRenderer.ownedItems[this.optionIndex] >= 4 && LevelRenderer.ownedItems[this.optionIndex] <= 6) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY, 0, 4);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY + 20, 1, 1);
                return;
            }
            if (LevelRenderer.ownedItems[this.optionIndex] >= 7 && LevelRenderer.ownedItems[this.optionIndex] <= 9) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.centerY, 0, 5);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY + 20, 1, 2);
            }
        }
    }

    /**
     * Three stacked slanted lines (light, highlight, background) form the raised tab edge, and two
     * plain lines depth pixels lower close it.
     */
    private void drawTabHeader(int x, int y, int depth) {
        drawSlantedTab(x + 23, y, 58, 28, 0, 8949917);
        drawSlantedTab(x + 23, y + 1, 58, 28, 0, this.highlightColor);
        drawSlantedTab(x + 23, y + 3, 58, 28, 0, this.backgroundColor);
        drawTabLine(x, y, 58, 14, 0, 16777215);
        drawTabLine(x, y + 1, 58, 14, 0, this.highlightColor);
        drawTabLine(x, y + 3, 58, 14, 0, this.backgroundColor);
        drawTabLine(x, y + depth + 1, 0, 0, 0, 16777215);
        drawTabLine(x, y + depth, 0, 0, 0, this.highlightColor);
    }

    /**
     * Like drawTabLine, except the rising left edge stops 14 pixels short. With x 23, slope 28 and
     * lead 0 the top runs from x 51 to 109 at y - 28, the left edge ends at (37, y - 14), and the
     * right edge comes down to (137, y).
     */
    private void drawSlantedTab(int x, int y, int width, int slope, int lead, int color) {
        int tabX = x + lead + slope;
        int tabY = y - slope;
        int endX = tabX + width;
        int endY = tabY;
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, lead, 2);
        this.screenGraphics.drawLine(tabX, tabY, tabX - slope + 14, tabY + slope - 14);
        this.screenGraphics.drawLine(tabX, tabY + 1, tabX - slope + 14, tabY + slope + 1 - 14);
        this.screenGraphics.fillRect(tabX, tabY, width, 2);
        this.screenGraphics.drawLine(endX, endY, endX + slope, endY + slope);
        this.screenGraphics.drawLine(endX, endY + 1, endX + slope, endY + slope + 1);
        // The tail width is screenWidth - width - lead - 2 * slope, which is 130 - 58 - 0 - 56 =
        // 16 in that example.
        this.screenGraphics.fillRect(endX + slope, endY + slope, this.screenWidth - width - lead - slope * 2, 2);
    }

    /**
     * Plain loading screen with one line of common text near the bottom right.
     */
    private void drawLoading() {
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.screenWidth, this.screenHeight - 20, 2, 13);
    }

    /**
     * Per-frame track step: parallax offsets, track advance and the projected track.
     */
    private void updateScroll() {
        // Nearer layers move more: pitch is divided by 4 for sky and scenery and by 3 for ground
        // and track, and scrollX by 2 for scenery and by 1 for ground.
        this.bgScrollY = this.player.pitch / 4;
        this.bgScrollYFar = this.player.pitch / 3;
        this.bgScrollX = this.player.scrollX / 2;
        this.bgScrollXFar = this.player.scrollX / 1;
        // The speed value works as a frame divisor: at 1 the track advances every frame, at 4 on
        // every fourth frame, and at 9 not at all.
        if (this.player.speed != 9 && this.frameCounter % this.player.speed == 0) {
            this.player.trackStep++;
        }
        // trackCurve comes from row 15 ahead of the current step, minus 7 to centre it.
        this.trackCurve = LevelRenderer.trackData[this.player.trackStep % this.stageData.trackLength + 15][2] - 7;
        drawTrack(this.centerX + this.player.shiftX, this.screenHeight + this.bgScrollYFar, 60, this.trackCurve, 3, this.player.trackStep, this.stageData.trackLength, LevelRenderer.trackData);
    }

    // Projects and draws the track rows from far to near.
    private void drawTrack(int x, int y, int width, int slope, int depth, int trackStep, int trackLength, int[][] data) {
        // Rows go from 15 (far) down to 1, so nearer segments are drawn over farther ones; the
        // step wraps at trackLength.
        int step = trackStep % trackLength;
        for (int row = 15; row >= 1; row--) {
            this.player.projectSegment(x, y, width, slope, depth, data, row, this.cursor, this.centerY, step);
            // On frames when the track advances, row 14 checks for a ramp and, in career races,
            // passes step + 6 to drawTrackSign.
            if (row == 14 && this.player.speed < 9 && this.frameCounter % this.player.speed == 0) {
                this.player.checkRamp(row + step);
                if (this.state == 10) {
                    drawTrackSign(row, step + 6);
                }
            }
            // Rows 1 and 2 are still projected but not drawn.
            if (row > 2) {
                drawTrackSegment(this.player.leftX, this.player.leftY, this.player.rightX, this.player.rightY, row, trackStep);
            }
        }
    }

    /**
     * Draws one track row: its centre decorations, its edges and, for row 3, seven extra strips
     * filling the area below it toward the bottom of the screen.
     */
    private void drawTrackSegment(int leftX, int leftY, int rightX, int rightY, int row, int trackStep) {
        this.screenGraphics.setColor(this.fillRed, this.fillGreen, this.fillBlue);
        // trackData column 0 above 2 adds a centre image, and above 8 a second one 15 pixels
        // lower.
        if (LevelRenderer.trackData[row + trackStep % this.stageData.trackLength][0] > 2) {
            this.screenGraphics.drawImage(LevelRenderer.hudImages[6], this.centerX, leftY, 17);
            if (LevelRenderer.trackData[row + trackStep % this.stageData.trackLength][0] > 8) {
                this.screenGraphics.drawImage(LevelRenderer.hudImages[6], this.centerX, leftY + 15, 17);
            }
        }
        drawSegmentEdges(leftX, leftY, rightX, rightY, row, LevelRenderer.trackData[row + trackStep % this.stageData.trackLength][3]);
        // The extra strips widen by 4 pixels per side each and move further down; they pass row 0,
        // which uses the smallest sprites and cannot recurse again.
        if (row == 3 && leftY < this.screenHeight - 15) {
            drawTrackSegment(leftX - 4, leftY + 5, rightX + 4, rightY + 5, 0, trackStep);
            drawTrackSegment(leftX - 8, leftY + 15, rightX + 8, rightY + 15, 0, trackStep);
            drawTrackSegment(leftX - 12, leftY + 25, rightX + 12, rightY + 25, 0, trackStep);
            drawTrackSegment(leftX - 16, leftY + 35, rightX + 16, rightY + 35, 0, trackStep);
            drawTrackSegment(leftX - 20, leftY + 45, rightX + 20, rightY + 45, 0, trackStep);
            drawTrackSegment(leftX - 24, leftY + 60, rightX + 24, rightY + 60, 0, trackStep);
            drawTrackSegment(leftX - 28, leftY + 75, rightX + 28, rightY + 75, 0, trackStep);
        }
    }

    /**
     * Places edge sprites for one row according to trackData column 3; farther rows use smaller
     * sprites.
     */
    private void drawSegmentEdges(int leftX, int leftY, int rightX, int rightY, int row, int edgeType) {
        int size = 0;
        int middle = leftX + (rightX - leftX >> 1);
        // Size by row: 17 and above gives 3, 12..16 gives 2, 9..11 gives 1 and below 9 gives 0, so
        // row 10 uses size 1.
        if (row >= 17) {
            size = 3;
        } else if (row < 17 && row >= 12) {
            size = 2;
        } else if (row < 12 && row >= 9) {
            size = 1;
        } else if (row < 9) {
            size = 0;
        }
        // Anchors 36 and 40 are bottom-left and bottom-right, 33 is bottom-centre, and 6 and 10
        // are left and right at the vertical centre; edge types without a case get the default
        // markers.
        switch (edgeType) {
            case 1:
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY + 3, 36);
                this.screenGraphics.drawImage(LevelRenderer.guardImages[size], leftX, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle + 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle - 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY + 3, 40);
                this.screenGraphics.drawImage(LevelRenderer.guardImages[size], rightX, rightY + 3, 33);
                return;
            case 2:
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY + 3, 36);
                this.screenGraphics.drawImage(LevelRenderer.jumpImages[size], leftX, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle + 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle - 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY + 3, 40);
                this.screenGraphics.drawImage(LevelRenderer.jumpImages[size], rightX, rightY + 3, 33);
                return;
            case 3:
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY + 3, 36);
                this.screenGraphics.drawImage(LevelRenderer.bannerImages[size], leftX, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle + 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle - 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY + 3, 40);
                this.screenGraphics.drawImage(LevelRenderer.bannerImages[size], rightX, rightY + 3, 33);
                return;
            case 4:
                drawTunnel(leftX, leftY, rightX, rightY, row);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY + 3, 36);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle + 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle - 5, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY + 3, 40);
                return;
            case 5:
                this.screenGraphics.drawImage(LevelRenderer.bannerImages[size], leftX, leftY + 3, 33);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY + 3, 36);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY + 3, 40);
                this.screenGraphics.drawImage(LevelRenderer.bannerImages[size], rightX, rightY + 3, 33);
                return;
            case 9:
                drawBanner(leftX, leftY, rightX, rightY, row);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY + 3, 36);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], middle, leftY + 5, 36);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY + 3, 40);
                return;
            case 14:
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 3, leftY, 6);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 3, rightY, 10);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 23, leftY + 5, 6);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 23, rightY + 5, 10);
                this.screenGraphics.drawImage(LevelRenderer.flagImages[size], leftX, leftY, 33);
                this.screenGraphics.drawImage(LevelRenderer.flagImages[size], rightX, rightY, 33);
                return;
            default:
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], leftX + 10, leftY, 6);
                this.screenGraphics.drawImage(LevelRenderer.markerImages[size], rightX - 10, rightY, 10);
                this.screenGraphics.drawImage(LevelRenderer.jumpImages[size], leftX, leftY, 33);
                this.screenGraphics.drawImage(LevelRenderer.jumpImages[size], rightX, rightY, 33);
                return;
        }
    }

    /**
     * Overhead banner across the track: two posts and a patterned strip with the banner image,
     * raised higher for nearer rows.
     */
    private void drawBanner(int leftX, int leftY, int rightX, int rightY, int row) {
        // For row 10 the lift is 110 - 60 = 50 pixels and the thickness 5, giving posts 2 pixels
        // wide.
        int lift = 110 - row * 6;
        int thickness = 15 - row;
        int span = rightX - leftX;
        int size = 0;
        this.screenGraphics.setColor(8949917);
        this.screenGraphics.fillRect(leftX, leftY - lift, span, thickness);
        this.screenGraphics.fillRect(leftX - thickness / 2, leftY - lift, thickness / 2, lift);
        this.screenGraphics.fillRect(rightX, rightY - lift, thickness / 2, lift);
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(leftX - thickness / 4, leftY - lift, thickness / 4, lift);
        this.screenGraphics.fillRect(rightX, rightY - lift, thickness / 4, lift);
        if (row >= 17) {
            size = 3;
        } else if (row < 17 && row >= 12) {
            size = 2;
        } else if (row < 12 && row >= 9) {
            size = 1;
        } else if (row < 9) {
            size = 0;
        }
        // The clip keeps the 13 columns of pattern tiles inside the strip; it is reset to the full
        // screen at the end.
        this.screenGraphics.setClip(leftX, leftY - lift, span, LevelRenderer.bannerImages[size].getHeight());
        for (int column = 0; column < 13; column++) {
            this.screenGraphics.drawImage(LevelRenderer.hudImages[4], leftX - 24 + column * 14, leftY - lift, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[4], leftX - 21 + column * 14, leftY - lift + 5, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[4], leftX - 18 + column * 14, leftY - lift + 10, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[4], leftX - 14 + column * 14, leftY - lift + 15, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[5], leftX - 17 + column * 14, leftY - lift, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[5], leftX - 14 + column * 14, leftY - lift + 5, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[5], leftX - 11 + column * 14, leftY - lift + 10, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[5], leftX - 7 + column * 14, leftY - lift + 15, 20);
        }
        // Filled in the colour set above, behind the banner image.
        this.screenGraphics.fillRect(leftX, leftY - lift, LevelRenderer.bannerImages[size].getWidth() + 4, LevelRenderer.bannerImages[size].getHeight());
        this.screenGraphics.drawImage(LevelRenderer.bannerImages[size], leftX + 1, leftY + 1 - lift, 20);
        this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Tunnel roof and walls for one row, in a colour that cycles every four rows and shifts as the
     * track advances.
     */
    private void drawTunnel(int leftX, int leftY, int rightX, int rightY, int row) {
        int lift = 130 - row * 6;
        // Integer division steps the roof height: row 3 gives 70 pixels, row 13 gives 20 and row
        // 14 gives 10.
        int roofHeight = (15 - row) / 2 * 10 + 10;
        // Adding the wrapped step makes the stripes move toward the rider as trackStep grows.
        if ((row + this.player.trackStep % this.stageData.trackLength) % 4 == 0) {
            this.screenGraphics.setColor(16777215);
        } else if ((row + this.player.trackStep % this.stageData.trackLength) % 4 == 1) {
            this.screenGraphics.setColor(2830655);
        } else {
            this.screenGraphics.setColor(8949917);
        }
        this.screenGraphics.fillRect(0, leftY - (lift + roofHeight), this.screenWidth, roofHeight);
        this.screenGraphics.fillRect(0, leftY - lift, leftX, lift);
        this.screenGraphics.fillRect(rightX, rightY - lift, this.screenWidth - rightX, lift);
    }

    /**
     * Clears to the fill colour, then draws sky, two scenery layers and ground, choosing the tile
     * order by scroll direction.
     */
    private void drawBackground(int horizon) {
        horizon -= 10;
        int sceneryY = horizon - 98;
        this.screenGraphics.setColor(this.fillRed, this.fillGreen, this.fillBlue);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.player.scrollX <= 0) {
            // Scrolling wraps after two tiles (352 pixels): scrollX and bgScrollX start again at
            // 0.
            if (this.bgScrollX < -352) {
                this.player.scrollX = 0;
                this.bgScrollX = 0;
            }
            if (this.bgScrollXFar < -352) {
                this.bgScrollXFar = 0;
            }
            drawSky(0, horizon - 10 + this.bgScrollY);
            // Scrolling left, layer 1 sits one tile left of layer 0, and past one tile a third
            // copy fills the gap: at bgScrollX -200 the layers sit at x 24, 200 and -152.
            drawSceneryLayer(-this.bgScrollX - this.bgTileWidth, sceneryY + this.bgScrollY, 1);
            drawSceneryLayer(-this.bgScrollX, sceneryY + this.bgScrollY, 0);
            if (this.bgScrollX < -176) {
                drawSceneryLayer(-this.bgScrollX - this.bgTileWidth * 2, sceneryY + this.bgScrollY, 0);
            }
            drawGround(-this.bgScrollX, horizon + this.bgScrollYFar);
            return;
        }
        // Scrolling right mirrors this, with layer 1 to the right.
        if (this.bgScrollX > 352) {
            this.player.scrollX = 0;
            this.bgScrollX = 0;
        }
        if (this.bgScrollXFar > 352) {
            this.bgScrollXFar = 0;
        }
        drawSky(0, horizon - 10 + this.bgScrollY);
        drawSceneryLayer(-this.bgScrollX, sceneryY + this.bgScrollY, 0);
        drawSceneryLayer(-this.bgScrollX + this.bgTileWidth, sceneryY + this.bgScrollY, 1);
        if (this.bgScrollX > 176) {
            drawSceneryLayer(-this.bgScrollX + this.bgTileWidth * 2, sceneryY + this.bgScrollY, 0);
        }
        drawGround(-this.bgScrollX, horizon + this.bgScrollYFar);
    }

    // Each layer entry is a triple of image index, x and y, ended by the renderer's end marker.
    private void drawSceneryLayer(int x, int y, int layer) {
        // Walks the chosen list three values at a time until the end marker; layer 0 reads
        // sceneryLayerA and any other value sceneryLayerB.
        int index = 0;
        if (layer == 0) {
            for (; this.stageData.sceneryLayerA[index] != this.spriteRenderer.missingValue; index += 3) {
                this.screenGraphics.drawImage(LevelRenderer.bgImages[this.stageData.sceneryLayerA[index]], x + this.stageData.sceneryLayerA[index + 1], y + this.stageData.sceneryLayerA[index + 2], 20);
            }
        } else {
            for (; this.stageData.sceneryLayerB[index] != this.spriteRenderer.missingValue; index += 3) {
                this.screenGraphics.drawImage(LevelRenderer.bgImages[this.stageData.sceneryLayerB[index]], x + this.stageData.sceneryLayerB[index + 1], y + this.stageData.sceneryLayerB[index + 2], 20);
            }
        }
    }

    /**
     * Nine ground tiles 40 pixels apart, shifted by twice the scroll within one tile.
     */
    private void drawGround(int scroll, int y) {
        // Java's remainder keeps the sign: scroll 30 gives offset 60, and scroll -50 gives -20.
        int offset = scroll % 40 * 2;
        for (int tile = 0; tile < 9; tile++) {
            this.screenGraphics.drawImage(LevelRenderer.bgImages[3], offset - 80 + 40 * tile, y + 7, 36);
        }
    }

    /**
     * Anchor 36 is bottom-left, so y is the sky's lower edge.
     */
    private void drawSky(int x, int y) {
        this.screenGraphics.drawImage(this.skyImage, x, y, 36);
    }

    /**
     * Draws the rider for the current page: ground poses with spray, the crash sequence, the
     * countdown pose, or airborne trick poses with beam and sparkles.
     */
    private void drawActionPose(Cursor rider) {
        drawPlayer(rider);
        this.screenGraphics.setColor(2830655);
        if (!this.cursor.inAir) {
            switch (this.subState) {
                case 26:
                case 31:
                    // Lean 3 is straight: at speed value 9 (stopped) a still pose, otherwise a
                    // pose raised 3 pixels that bobs with trackStep, plus effect 8.
                    if (this.cursor.lean == 3) {
                        if (this.player.speed >= 9) {
                            this.screenGraphics.drawImage(LevelRenderer.riderImages[0], rider.posX + this.player.shiftX, rider.posY - this.player.trackStep % 2, 33);
                        } else {
                            this.screenGraphics.drawImage(LevelRenderer.riderImages[this.cursor.lean], rider.posX + this.player.shiftX, rider.posY - 3 - this.player.trackStep % 2, 33);
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[8], rider.posX + this.player.shiftX, rider.posY + this.player.trackStep % 2 * 2, 33);
                        }
                        // Spray alternates frames with trackStep; speed values below 3 use the
                        // second pair of images.
                        if (this.player.speed < 3) {
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[2 + this.player.trackStep % 2], rider.posX + this.player.shiftX, rider.posY, 3);
                        } else {
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[this.player.trackStep % 2], rider.posX + this.player.shiftX, rider.posY, 3);
                        }
                    } else {
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[this.cursor.lean], rider.posX + this.player.shiftX, rider.posY - this.player.trackStep % 2, 33);
                    }
                    drawRiderEffects(rider);
                    break;
                case 28:
                    // The penalty applies when stateTimer is 2, before drawRiderEffects increments
                    // it, so it is taken once per crash.
                    if (this.stateTimer == 2) {
                        applyCrashPenalty();
                    }
                    drawRiderEffects(rider);
                    break;
                case 29:
                    this.screenGraphics.drawImage(LevelRenderer.riderImages[0], rider.posX + this.player.shiftX, rider.posY - this.player.trackStep % 2, 33);
                    break;
            }
        } else {
            // The beam and sparkles show only after a trick has completed.
            if (this.player.trickDone) {
                if (this.player.spotlight) {
                    drawLightBeam();
                }
                drawSparkles();
            }
            // Landing is tried on even frames once airTime has gone below 0.
            if (!this.player.landed && this.player.airTime < 0 && this.frameCounter % 2 == 0) {
                this.player.land();
            }
            if (this.subState == 28) {
                this.screenGraphics.drawImage(LevelRenderer.riderImages[7], rider.posX + this.player.shiftX, rider.posY, 33);
            } else {
                drawTrickPose();
            }
        }
        // The trick banner shows while messageTimer is running, except during the countdown.
        if (this.player.trickDone && this.messageTimer > 0 && this.subState != 29) {
            drawTrickBanner(0, this.screenHeight - 17);
        }
    }

    /**
     * Extra effects: side spray while riding below speed value 8, and the crash timeline.
     */
    private void drawRiderEffects(Cursor rider) {
        switch (this.subState) {
            case 26:
                if (this.player.speed < 8) {
                    // Leans 0 and 1 spray on one side and 5 and 6 on the other; 2 and 4 get
                    // centred spray; lean 3 has none here because drawActionPose already drew it.
                    switch (rider.lean) {
                        case 0:
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[6 + this.player.trackStep % 2], rider.posX + this.player.shiftX + 5, rider.posY + 5, 33);
                            break;
                        case 1:
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[6 + this.player.trackStep % 2], rider.posX + this.player.shiftX + 5, rider.posY + 5, 33);
                            break;
                        case 2:
                            if (this.player.speed < 3) {
                                this.screenGraphics.drawImage(LevelRenderer.effectImages[2 + this.player.trackStep % 2], rider.posX + this.player.shiftX, rider.posY, 3);
                                break;
                            }
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[this.player.trackStep % 2], rider.posX + this.player.shiftX, rider.posY, 3);
                            break;
                        case 4:
                            if (this.player.speed < 3) {
                                this.screenGraphics.drawImage(LevelRenderer.effectImages[2 + this.player.trackStep % 2], rider.posX + this.player.shiftX, rider.posY, 3);
                                break;
                            }
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[this.player.trackStep % 2], rider.posX + this.player.shiftX, rider.posY, 3);
                            break;
                        case 5:
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[4 + this.player.trackStep % 2], rider.posX + this.player.shiftX - 5, rider.posY + 5, 33);
                            break;
                        case 6:
                            this.screenGraphics.drawImage(LevelRenderer.effectImages[4 + this.player.trackStep % 2], rider.posX + this.player.shiftX - 5, rider.posY + 5, 33);
                            break;
                    }
                    return;
                }
                break;
            case 28:
                // Crash timeline by stateTimer: 1..2 image 9, 3..5 image 7, 6..14 shaking with
                // effects, 15..24 image 8 while the speed value climbs to 9, then riding resumes
                // from a stop.
                this.stateTimer++;
                if (this.stateTimer <= 2) {
                    this.screenGraphics.drawImage(LevelRenderer.riderImages[9], rider.posX + this.player.shiftX, rider.posY, 33);
                } else if (this.stateTimer > 2 && this.stateTimer <= 5) {
                    this.screenGraphics.drawImage(LevelRenderer.riderImages[7], rider.posX + this.player.shiftX, rider.posY, 33);
                } else if (this.stateTimer > 5 && this.stateTimer <= 14) {
                    this.screenGraphics.drawImage(LevelRenderer.riderImages[7], rider.posX + this.player.shiftX, rider.posY + this.frameCounter % 2, 33);
                    this.screenGraphics.drawImage(LevelRenderer.effectImages[9 + this.stateTimer % 2], rider.posX + this.player.shiftX, rider.posY + 5 * (this.stateTimer % 2), 33);
                } else if (this.stateTimer > 14 && this.stateTimer <= 24) {
                    this.screenGraphics.drawImage(LevelRenderer.riderImages[8], rider.posX + this.player.shiftX, rider.posY, 33);
                    if (this.player.speed < 9) {
                        this.player.speed++;
                    }
                } else {
                    this.subState = 26;
                    this.player.speed = 9;
                    this.stateTimer = 0;
                    this.keysReleased = true;
                    this.player.resetRider(this.cursor);
                }
                // In career races the lost points float upward from stateTimer 2 on.
                if (this.stateTimer >= 2 && this.state == 10) {
                    this.spriteRenderer.drawLabel(rider.posX + this.player.shiftX, rider.posY - 40 - this.stateTimer, 1);
                    this.spriteRenderer.drawNumber(this.crashPenalty, 4, rider.posX + this.player.shiftX + 45, rider.posY - 40 - this.stateTimer, 2);
                }
                break;
        }
    }

    /**
     * Matches the keys entered in the air against the trick table: partial sequences show
     * in-between poses, and complete ones call performTrick with the trick number.
     */
    private void drawTrickPose() {
        switch (this.player.inputCount) {
            case 1:
                switch (this.player.inputSequence[0]) {
                    case -62:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[15], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                    case -61:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[10], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                    case -60:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[20], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                    case -59:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                    default:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                }
            case 2:
                // Two-key tricks: left then right is trick 8, and up then right is trick 2.
                switch (this.player.inputSequence[0]) {
                    case -62:
                        switch (this.player.inputSequence[1]) {
                            case -62:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[18], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            default:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                        }
                    case -61:
                        switch (this.player.inputSequence[1]) {
                            case -62:
                                // If the rider has already landed, a completed trick goes straight
                                // back to riding.
                                performTrick(8);
                                if (this.player.landed) {
                                    this.player.trickTimer = 0;
                                    this.player.landed = false;
                                    this.subState = 26;
                                }
                                resetLightBeam();
                                return;
                            default:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                        }
                    case -60:
                        switch (this.player.inputSequence[1]) {
                            case -61:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[25], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            case -60:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[21], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            case -59:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[27], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            default:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                        }
                    case -59:
                        switch (this.player.inputSequence[1]) {
                            case -62:
                                performTrick(2);
                                if (this.player.landed) {
                                    this.player.trickTimer = 0;
                                    this.player.landed = false;
                                    this.subState = 26;
                                }
                                resetLightBeam();
                                return;
                            case -61:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[16], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            case -60:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[23], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            case -59:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[12], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                            default:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                        }
                    default:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                }
            case 3:
                // Three-key tricks: right-right-down 4, right-left-down 3, down-left-right 7,
                // down-down-down 6, down-up-up 5, up-down-down 0, up-up-up 1.
                switch (this.player.inputSequence[0]) {
                    case -62:
                        switch (this.player.inputSequence[1]) {
                            case -62:
                                switch (this.player.inputSequence[2]) {
                                    case -60:
                                        performTrick(4);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        return;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        return;
                                }
                            case -61:
                                switch (this.player.inputSequence[2]) {
                                    case -60:
                                        performTrick(3);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        return;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        return;
                                }
                            default:
                                break;
                        }
                        return;
                    case -60:
                        switch (this.player.inputSequence[1]) {
                            case -61:
                                switch (this.player.inputSequence[2]) {
                                    case -62:
                                        performTrick(7);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        break;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        break;
                                }
                                break;
                            case -60:
                                switch (this.player.inputSequence[2]) {
                                    case -60:
                                        performTrick(6);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        break;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        break;
                                }
                                break;
                            case -59:
                                switch (this.player.inputSequence[2]) {
                                    case -59:
                                        performTrick(5);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        break;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case -59:
                        switch (this.player.inputSequence[1]) {
                            case -60:
                                switch (this.player.inputSequence[2]) {
                                    case -60:
                                        performTrick(0);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        return;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        return;
                                }
                            case -59:
                                switch (this.player.inputSequence[2]) {
                                    case -59:
                                        performTrick(1);
                                        if (this.player.landed) {
                                            this.player.trickTimer = 0;
                                            this.player.landed = false;
                                            this.subState = 26;
                                        }
                                        resetLightBeam();
                                        return;
                                    default:
                                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                        return;
                                }
                            default:
                                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                                return;
                        }
                    default:
                        this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                        return;
                }
            // Four keys, or none, show the default pose.
            default:
                if (this.subState != 28) {
                    this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                    return;
                }
                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                return;
        }
    }

    /**
     * Accepts a trick and draws its pose, or draws the default pose and returns when the trick is
     * not allowed.
     */
    private void performTrick(int trick) {
        // In a challenge only the rival's trick counts and nothing is scored here; in a race any
        // trick up to progress[3] counts and is scored once.
        if (this.state == 11) {
            if (trick != LevelRenderer.challenges[PlayerState.selectedRival][3]) {
                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                return;
            }
        } else {
            if (trick > LevelRenderer.progress[3]) {
                this.screenGraphics.drawImage(LevelRenderer.riderImages[9], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                return;
            }
            if (!this.player.trickDone) {
                scoreTrick(trick);
            }
        }
        switch (trick) {
            case 0:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[24], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 1:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[13], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 2:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[14], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 3:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[17], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 4:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[19], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 5:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[28], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 6:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[22], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 7:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[26], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
            case 8:
                this.screenGraphics.drawImage(LevelRenderer.riderImages[11], this.cursor.posX + this.player.shiftX, this.cursor.posY, 33);
                break;
        }
        // Marks the trick done, remembers it for the banner and starts the banner timer at 1.
        resetLightBeam();
        this.player.trickDone = true;
        this.cursor.trickIndex = trick;
        this.messageTimer = 1;
    }

    /**
     * HUD: lap counter, lap total, points and time left.
     */
    private void drawHud() {
        this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, 10, 4, 0, 2);
        // The lap shown is lap + 1 until the last lap is reached: with 3 laps, lap 1 shows 2 and
        // lap 3 shows 3.
        if (this.player.lap == LevelRenderer.trackInfo[PlayerState.selectedTrack][0]) {
            this.spriteRenderer.drawNumber(this.player.lap, 1, 37, 4, 0);
        } else {
            this.spriteRenderer.drawNumber(this.player.lap + 1, 1, 37, 4, 0);
        }
        this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, 45, 4, 0, 9);
        this.spriteRenderer.drawNumber(LevelRenderer.trackInfo[PlayerState.selectedTrack][0], 1, 53, 4, 0);
        this.spriteRenderer.drawNumber(this.player.points, 4, 37, 16, 0);
        this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, 48, 16, 0, 10);
        // During the countdown the timer is neither drawn nor counted down.
        if (this.subState != 29) {
            drawCountdownTimer(this.screenWidth - 10, 4, this.player.timeLeft);
        }
    }

    /**
     * Challenge status: the portrait of whoever is riding, and the target-trick panel until the
     * trick is done.
     */
    private void drawStatusBar() {
        if (this.player.playersTurn) {
            drawPortrait(2, 2, LevelRenderer.progress[0]);
        } else {
            drawPortrait(2, 2, LevelRenderer.challenges[PlayerState.selectedRival][0]);
        }
        // The panel also stays hidden while messageTimer is 10 or more.
        if (!this.player.trickDone && this.messageTimer < 10) {
            drawTrickPanel(0, this.screenHeight - 17);
        }
    }

    /**
     * Draws the time left and counts it down by one each frame on the riding and crash pages,
     * stopping at 0, so its real-time rate depends on frameDelay.
     */
    private void drawCountdownTimer(int x, int y, int time) {
        drawTime(x, y, time, 0);
        if (this.subState == 26 || this.subState == 28) {
            this.player.timeLeft--;
        }
        if (this.player.timeLeft <= 0) {
            this.player.timeLeft = 0;
        }
    }

    // The time value counts tenths of a second.
    private void drawTime(int x, int y, int time, int font) {
        // Minutes = time / 600, seconds = time % 600 / 10 and tenths = time % 10, so 1685 shows 2,
        // 48 and 5. Font 0 uses the small HUD text.
        if (font == 0) {
            this.spriteRenderer.drawNumber(time / 600, 1, x - 37, y, 0);
            this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, x - 30, y, 0, 7);
            this.spriteRenderer.drawNumber(time % 600 / 10, 2, x - 14, y, 0);
            this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, x - 7, y, 0, 7);
            this.spriteRenderer.drawNumber(time % 600 % 10, 1, x, y, 0);
            return;
        }
        this.spriteRenderer.drawNumber(time / 600, 1, x - 25, y, 1);
        this.spriteRenderer.drawText(this.spriteRenderer.commonText, x - 21, y, 0, 7);
        this.spriteRenderer.drawNumber(time % 600 / 10, 2, x - 10, y, 1);
        this.spriteRenderer.drawText(this.spriteRenderer.commonText, x - 6, y, 0, 7);
        this.spriteRenderer.drawNumber(time % 600 % 10, 1, x, y, 1);
    }

    /**
     * Start countdown: messageTimer starts at 3 and drops every fifth frame; once it has reached
     * -1 the music starts and riding begins.
     */
    private void drawCountdown() {
        if (this.stateTimer == 0) {
            this.messageTimer = 3;
        }
        // Starting from stateTimer 0: value 3 for frames 1..5, 2 for 6..10, 1 for 11..15, 0 for
        // 16..20, and the switch on frame 21.
        this.stateTimer++;
        if (this.messageTimer == -1) {
            queueSound(0, true);
            this.subState = 26;
            this.messageTimer = 0;
            this.stateTimer = 0;
        } else if (this.state == 10) {
            drawStartLights(this.centerX - 40, this.centerY - 20, this.messageTimer);
        } else if (this.state == 11) {
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 15);
            drawPanel(this.centerX - 60, this.centerY - 30, 120, 80, 90, 1, false, false);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 55, this.centerY - 40, 0, 0);
            if (this.player.playersTurn) {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY, 1, 1);
                drawTextPage(this.spriteRenderer.pageText, this.centerX - 53, this.centerY + 15, 70, 3, 0);
            } else {
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY, 1, 4);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY + 10, 1, 5);
            }
        }
        // This also runs on the switching frame, where stateTimer is 0, so messageTimer ends at
        // -1.
        if (this.stateTimer % 5 == 0) {
            this.messageTimer--;
        }
    }

    /**
     * Five columns 15 pixels apart in two rows: lit 0 fills every column with image 10, 1 the
     * middle column, 2 columns two and four, 3 the outer columns.
     */
    private void drawStartLights(int x, int y, int lit) {
        this.loopIndex = 0;
        while (this.loopIndex < 5) {
            this.screenGraphics.drawImage(LevelRenderer.hudImages[12], x + this.loopIndex * 15, y, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[12], x + this.loopIndex * 15, y + 9, 20);
            if (lit == 0) {
                this.screenGraphics.drawImage(LevelRenderer.hudImages[10], x + 1 + this.loopIndex * 15, y + 1, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[10], x + 1 + this.loopIndex * 15, y + 10, 20);
            }
            this.loopIndex++;
        }
        switch (lit) {
            case 1:
                this.screenGraphics.drawImage(LevelRenderer.hudImages[9], x + 31, y + 1, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[9], x + 31, y + 10, 20);
                break;
            case 2:
                this.screenGraphics.drawImage(LevelRenderer.hudImages[8], x + 16, y + 1, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[8], x + 16, y + 10, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[8], x + 46, y + 1, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[8], x + 46, y + 10, 20);
                return;
            case 3:
                this.screenGraphics.drawImage(LevelRenderer.hudImages[7], x + 1, y + 1, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[7], x + 1, y + 10, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[7], x + 61, y + 1, 20);
                this.screenGraphics.drawImage(LevelRenderer.hudImages[7], x + 61, y + 10, 20);
                return;
        }
    }

    /**
     * Trick-landed page: dark background with the beam, the rider pose, sparkles and the result
     * drawn by PlayerState.
     */
    private void drawTrickLanded() {
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawLightBeam();
        drawActionPose(this.cursor);
        drawSparkles();
        showTrickResult();
    }

    /**
     * Sparkles restart whenever the player sets sparkleState to 1 and advance every second frame.
     */
    private void drawSparkles() {
        if (this.player.sparkleState == 1) {
            resetSparkles();
        }
        if (this.frameCounter % 2 == 0) {
            updateSparkles();
        }
        if (this.sparkles[0][2] < 4) {
            this.screenGraphics.drawImage(LevelRenderer.effectImages[11 + this.sparkles[0][2]], this.sparkles[0][0], this.sparkles[0][1], 33);
        }
        if (this.sparkles[1][2] < 4) {
            this.screenGraphics.drawImage(LevelRenderer.effectImages[11 + this.sparkles[1][2]], this.sparkles[1][0], this.sparkles[1][1], 33);
        }
        if (this.sparkles[2][2] < 4) {
            this.screenGraphics.drawImage(LevelRenderer.effectImages[11 + this.sparkles[2][2]], this.sparkles[2][0], this.sparkles[2][1], 33);
        }
        if (this.sparkles[3][2] < 4) {
            this.screenGraphics.drawImage(LevelRenderer.effectImages[11 + this.sparkles[3][2]], this.sparkles[3][0], this.sparkles[3][1], 33);
        }
    }

    /**
     * Each sparkle cycles frames 0..3.
     */
    private void updateSparkles() {
        this.loopIndex = 0;
        while (this.loopIndex < 4) {
            // When any sparkle wraps, all four positions are reset around the trick point: right,
            // left, below and above.
            if (this.sparkles[this.loopIndex][2] < 3) {
                this.sparkles[this.loopIndex][2]++;
            } else {
                this.sparkles[this.loopIndex][2] = 0;
                this.sparkles[0][0] = this.trickX + 15;
                this.sparkles[0][1] = this.trickY - 3;
                this.sparkles[1][0] = this.trickX - 15;
                this.sparkles[1][1] = this.trickY - 3;
                this.sparkles[2][0] = this.trickX;
                this.sparkles[2][1] = this.trickY + 25;
                this.sparkles[3][0] = this.trickX;
                this.sparkles[3][1] = this.trickY - 31;
            }
            this.loopIndex++;
        }
    }

    /**
     * Frames 0, 1, 2, 0 at the rider's position, so the sparkles wrap at different times.
     */
    private void resetSparkles() {
        this.loopIndex = 0;
        while (this.loopIndex < 4) {
            this.sparkles[this.loopIndex][2] = this.loopIndex % 3;
            this.sparkles[this.loopIndex][0] = this.cursor.posX;
            this.sparkles[this.loopIndex][1] = this.cursor.posY;
            this.loopIndex++;
        }
    }

    /**
     * Beam at trickX: flashFrame 1 draws a thin beam, and every other frame draws four nested
     * bands that change width with flashFrame; at frame 0 they are 60, 54, 44 and 30 pixels wide.
     */
    private void drawLightBeam() {
        if (this.flashFrame > 0 && this.flashFrame < 2) {
            this.screenGraphics.setColor(12303359);
            this.screenGraphics.fillRect(this.trickX - 4 - this.flashFrame, 0, 8 + this.flashFrame * 4, this.screenHeight);
        } else {
            this.screenGraphics.setColor(10066431);
            this.screenGraphics.fillRect(this.trickX - 30 + this.flashFrame * 2, 0, 60 - this.flashFrame * 4, this.screenHeight);
            this.screenGraphics.setColor(12303359);
            this.screenGraphics.fillRect(this.trickX - 27 + this.flashFrame * 2, 0, 54 - this.flashFrame * 4, this.screenHeight);
            this.screenGraphics.setColor(14540287);
            this.screenGraphics.fillRect(this.trickX - 22 + this.flashFrame, 0, 44 - this.flashFrame * 2, this.screenHeight);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.fillRect(this.trickX - 15 + this.flashFrame, 0, 30 - this.flashFrame * 2, this.screenHeight);
        }
        // Cycles 0..15, then starts again.
        if (this.flashFrame < 15) {
            this.flashFrame++;
            return;
        }
        this.flashFrame = 0;
    }

    private void resetLightBeam() {
        this.flashFrame = 0;
        this.trickX = this.cursor.posX;
        this.trickY = this.cursor.posY;
    }

    /**
     * Trick name and points along the bottom, plus the floating score; the banner lasts while
     * messageTimer counts from 1 to 30.
     */
    private void drawTrickBanner(int x, int y) {
        drawTrickScore(this.trickX - 20, this.trickY - 50 - this.messageTimer);
        drawPanel(x, y, this.screenWidth, 15, 0, 0, false, false);
        this.spriteRenderer.drawText(this.spriteRenderer.commonText, x + 5, y + 3, 0, 15 + this.cursor.trickIndex);
        this.spriteRenderer.drawNumber(LevelRenderer.trickPoints[this.cursor.trickIndex], 2, this.screenWidth - 15, y + 3, 0);
        // At 30, or when not started, it resets to 0 and the banner disappears.
        if (this.messageTimer > 0 && this.messageTimer < 30) {
            this.messageTimer++;
            return;
        }
        this.messageTimer = 0;
    }

    /**
     * With a streak the shown score is base points times streak, so 20 with streak 3 shows 60,
     * matching scoreTrick.
     */
    private void drawTrickScore(int x, int y) {
        if (this.player.streak != 0) {
            this.spriteRenderer.drawLabel(x, y, 0);
            this.spriteRenderer.drawNumber(LevelRenderer.trickPoints[this.cursor.trickIndex] * this.player.streak, 3, x + 33, y, 2);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[11], 15, 40, 20);
            this.screenGraphics.drawImage(LevelRenderer.hudImages[0], 45, 40, 20);
            this.spriteRenderer.drawNumber(this.player.streak, 2, 77, 42, 2);
            return;
        }
        this.spriteRenderer.drawLabel(x, y, 0);
        this.spriteRenderer.drawNumber(LevelRenderer.trickPoints[this.cursor.trickIndex], 3, x + 33, y, 2);
    }

    /**
     * Draws the portrait for a team index at the top-left point.
     */
    private void drawPortrait(int x, int y, int index) {
        this.screenGraphics.drawImage(LevelRenderer.faceImages[index], x, y, 20);
    }

    /**
     * Loads a text page and draws its lines from firstLine onward; also updates scrollLimit for
     * the handlers.
     */
    private void drawTextPage(byte[][] text, int x, int y, int page, int lines, int firstLine) {
        // Lines in the page minus visible lines: a 9-line page shown 5 at a time gives 4.
        this.scrollLimit = this.spriteRenderer.loadPage(page, 21) - lines;
        if (this.scrollLimit < 0) {
            this.scrollLimit = 0;
        }
        this.loopIndex = 0;
        while (this.loopIndex < lines) {
            this.spriteRenderer.drawText(text, x, y + this.loopIndex * 11, 0, this.loopIndex + firstLine);
            this.loopIndex++;
        }
        // The scroll arrows follow optionIndex, not the firstLine parameter.
        if (this.scrollLimit > 0) {
            if (this.optionIndex > 0) {
                drawArrow(this.centerX, y - 5, 4, -59, 13763106);
            }
            if (this.optionIndex < this.scrollLimit) {
                drawArrow(this.centerX, y + lines * 11, 4, -60, 13763106);
            }
        }
    }

    /**
     * Rival list: selector with the rival's portrait and arrows, their name, target trick and
     * reward, plus the player's portrait.
     */
    private void drawRivalList() {
        setPalette(LevelRenderer.progress[0]);
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawTitleBar(0, this.offsetY, 100);
        drawTitleBar(0, this.screenHeight - 50, 30);
        drawSoftKeyBar(0, this.screenHeight - 22, 109, false, true, true);
        drawSelector(this.centerX - 20, this.topOffset + 3, this.centerX + 20, 13);
        if (this.menuIndex > 0) {
            drawArrow(5, this.topOffset + 5, 5, -61, 16777215);
        }
        // Column 0 of a challenge row is the rival's team, used for the portrait and the name
        // lines.
        drawPortrait(9, this.topOffset + 3, LevelRenderer.challenges[this.menuIndex][0]);
        // The right arrow is hidden once menuIndex reaches lastRival.
        if (this.menuIndex < this.lastRival) {
            drawArrow(28, this.topOffset + 5, 5, -62, 16777215);
        }
        drawPortrait(5, this.screenHeight - 43, LevelRenderer.progress[0]);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 9);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 15, this.topOffset + 7, 0, 6);
        for (int row = 0; row < 3; row++) {
            drawSlantedBox(5, this.screenHeight - 100 + row * 14, this.screenWidth - 10, 0, 10, this.highlightColor);
        }
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, this.offsetY + 10, 0, 0);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 18, 1, 5);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 77);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.screenHeight - 98, 0, LevelRenderer.challenges[this.menuIndex][0] * 3);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.screenHeight - 84, 0, LevelRenderer.challenges[this.menuIndex][0] * 3 + 1);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 34, 1, LevelRenderer.progress[0] * 3);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 12);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 40, this.screenHeight - 70, 0, LevelRenderer.challenges[this.menuIndex][3]);
        this.spriteRenderer.drawNumber(LevelRenderer.challenges[this.menuIndex][4], 5, this.centerX + 40, this.screenHeight - 56, 1);
    }

    /**
     * Challenge outcome: on a win it names the trick and shows its four-key combo.
     */
    private void drawChallengeResult() {
        drawPanel(2, this.screenHeight - 78, this.screenWidth - 4, 70, 0, 0, true, false);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 14);
        if (this.player.challengeWon) {
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 62, 1, 0);
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 12);
            this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, this.screenHeight - 47, 0, LevelRenderer.challenges[PlayerState.selectedRival][3]);
            for (int step = 0; step < 4; step++) {
                drawArrow(this.screenWidth - 40 + 10 * step, this.screenHeight - 45, 5, LevelRenderer.trickCombos[LevelRenderer.challenges[PlayerState.selectedRival][3]][step], 13763106);
            }
            return;
        }
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.screenHeight - 62, 1, 1);
    }

    /**
     * Shows one of three sign images for the row, only while step is inside the track length.
     */
    private void drawTrackSign(int row, int step) {
        if (step < this.stageData.trackLength) {
            if (PlayerState.signAt(LevelRenderer.trackData, row, step) == 1) {
                this.screenGraphics.drawImage(LevelRenderer.hudImages[1], this.centerX, this.centerY - 10, 33);
                return;
            }
            if (PlayerState.signAt(LevelRenderer.trackData, row, step) == 2) {
                this.screenGraphics.drawImage(LevelRenderer.hudImages[2], this.centerX, this.centerY - 10, 33);
                return;
            }
            if (PlayerState.signAt(LevelRenderer.trackData, row, step) == 3) {
                this.screenGraphics.drawImage(LevelRenderer.hudImages[3], this.centerX, this.centerY - 10, 33);
            }
        }
    }

    /**
     * Draws a right triangle or wedge row by row; size 4 with shape 0 gives rows 0, 1, 2 and 3
     * pixels wide growing to the right.
     */
    private void drawTriangle(int x, int y, int size, int shape, int color) {
        this.screenGraphics.setColor(color);
        this.loopIndex = 0;
        while (this.loopIndex < size) {
            // Shape 0 widens to the right and 1 to the left going down; 2 and 3 narrow going down;
            // 4 widens both ways at half rate.
            switch (shape) {
                case 0:
                    this.screenGraphics.drawLine(x, y + this.loopIndex, x + this.loopIndex, y + this.loopIndex);
                    break;
                case 1:
                    this.screenGraphics.drawLine(x - this.loopIndex, y + this.loopIndex, x, y + this.loopIndex);
                    break;
                case 2:
                    this.screenGraphics.drawLine(x, y + this.loopIndex, x + size - this.loopIndex, y + this.loopIndex);
                    break;
                case 3:
                    this.screenGraphics.drawLine(x - size + this.loopIndex, y + this.loopIndex, x, y + this.loopIndex);
                    break;
                case 4:
                    this.screenGraphics.drawLine(x - this.loopIndex / 2, y + this.loopIndex, x + this.loopIndex / 2, y + this.loopIndex);
                    break;
            }
            this.loopIndex++;
        }
    }

    /**
     * Stacked header shapes in white, accent and highlight, each 2 pixels lower and narrower, with
     * a background-coloured bar inside.
     */
    private void drawTitleBar(int x, int y, int tabWidth) {
        drawHeaderShape(x, y, this.screenWidth, tabWidth + 13, 16777215);
        drawHeaderShape(x, y + 2, this.screenWidth, tabWidth + 10, this.accentColor);
        drawHeaderShape(x, y + 4, this.screenWidth, tabWidth, this.highlightColor);
        drawRoundRect(x, y + 8, tabWidth - 2, 1, 7, this.backgroundColor);
    }

    private void drawSoftKeyBar(int x, int y, int notchWidth, boolean withTab, boolean leftKey, boolean rightKey) {
        if (withTab) {
            drawCenteredTabLine(x, y, this.screenWidth, notchWidth + 10, 4, this.accentColor);
        }
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(x + (this.screenWidth - (notchWidth + 10)) / 2 - 1, y, notchWidth + 13, 2);
        this.screenGraphics.fillRect(0, y + 2, this.screenWidth, 15);
        drawCenteredTabLine(x, y + 2, this.screenWidth, notchWidth + 10, 4, 8949917);
        drawNotchedBar(x, y + 4, this.screenWidth, notchWidth, 8949917);
        drawNotchedBar(x, y + 6, this.screenWidth, notchWidth, this.accentColor);
        drawNotchedBar(x, y + 10, this.screenWidth, notchWidth, this.highlightColor);
        this.screenGraphics.setColor(this.highlightColor);
        this.screenGraphics.fillRect(x, y + 13, this.screenWidth, 8);
        if (leftKey) {
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, x + 2, y + 14, 0, 0);
        }
        if (rightKey) {
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.screenWidth, y + 14, 2, 1);
        }
    }

    /**
     * A tab tabWidth wide and 10 high with a sloped right end, on top of a full-width 12-pixel
     * band.
     */
    private void drawHeaderShape(int x, int y, int width, int tabWidth, int color) {
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, tabWidth, 10);
        drawTriangle(x + tabWidth, y, 10, 0, color);
        this.screenGraphics.fillRect(x, y + 10, width, 12);
        drawTriangle(x, y + 20, 10, 2, color);
    }

    /**
     * Bar with a centre notch: for width 130 and notch 109, side is 10, so the side fills are 0
     * wide and the slopes sit at x + 0 and x + 129.
     */
    private void drawNotchedBar(int x, int y, int width, int notchWidth, int color) {
        int side = (width - notchWidth) / 2;
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, side - 10, 10);
        drawTriangle(x + (side - 10), y, 10, 0, color);
        drawTriangle(x + notchWidth + side + 10, y, 10, 1, color);
        this.screenGraphics.fillRect(x + notchWidth + side + 10, y, side - 10, 10);
        this.screenGraphics.fillRect(x, y + 10, width, 9);
    }

    /**
     * Centres the tab: width 130, tab 119 and slope 4 give a lead of (130 - 119 - 8) / 2 = 1.
     */
    private void drawCenteredTabLine(int x, int y, int width, int tabWidth, int slope, int color) {
        drawTabLine(x, y, tabWidth, slope, (width - tabWidth - slope * 2) / 2, color);
    }

    /**
     * Two-pixel line: flat for lead pixels, up slope pixels to y - slope, across width, down
     * again, then flat out to the screen width. With all sizes 0 it is just a full-width line.
     */
    private void drawTabLine(int x, int y, int width, int slope, int lead, int color) {
        int tabX = x + lead + slope;
        int tabY = y - slope;
        int endX = tabX + width;
        int endY = tabY;
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, lead, 2);
        this.screenGraphics.drawLine(tabX, tabY, tabX - slope, tabY + slope);
        this.screenGraphics.drawLine(tabX, tabY + 1, tabX - slope, tabY + slope + 1);
        this.screenGraphics.fillRect(tabX, tabY, width, 2);
        this.screenGraphics.drawLine(endX, endY, endX + slope, endY + slope);
        this.screenGraphics.drawLine(endX, endY + 1, endX + slope, endY + slope + 1);
        this.screenGraphics.fillRect(endX + slope, endY + slope, this.screenWidth - width - lead - slope * 2, 2);
    }

    /**
     * Filled box with a sloped right edge and a one-pixel underline lineWidth long; with boxWidth
     * 0 only the slope and the underline remain.
     */
    private void drawSlantedBox(int x, int y, int lineWidth, int boxWidth, int height, int color) {
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, boxWidth, height);
        drawTriangle(x + boxWidth, y, height, 0, color);
        this.screenGraphics.drawLine(x, y + height, x + lineWidth, y + height);
    }

    /**
     * Bordered panel; panels taller than 20 get corner decorations, style 1 adds a title tab
     * above, and soft-key labels add a notched bar at the bottom.
     */
    private void drawPanel(int x, int y, int width, int height, int tabWidth, int style, boolean leftKey, boolean rightKey) {
        if (height > 20) {
            drawRoundRect(x + width - 22, y - 4, 22, 22, 3, this.highlightColor);
            drawRoundRect(x + width - 21, y - 2, 20, 20, 3, 16777215);
            drawRoundRect(x - 1, y + height - 23, 22, 22, 3, this.highlightColor);
            drawRoundRect(x + 1, y + height - 23, 20, 20, 3, 16777215);
        }
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(x, y, width, height);
        this.screenGraphics.setColor(this.highlightColor);
        this.screenGraphics.drawRect(x, y, width, height);
        this.screenGraphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        if (style == 1) {
            this.screenGraphics.fillRect(x, y - 15, tabWidth, 12);
            drawTriangle(x + tabWidth, y - 15, 12, 0, this.highlightColor);
            this.screenGraphics.fillRect(x, y - 3, tabWidth + 12, 3);
            this.screenGraphics.setColor(this.backgroundColor);
            this.screenGraphics.fillRect(x + 2, y - 13, tabWidth - 4, 11);
            drawTriangle(x + tabWidth - 2, y - 13, 11, 0, this.backgroundColor);
            this.screenGraphics.fillRect(x + 2, y - 2, tabWidth + 7, 1);
        }
        if (leftKey || rightKey) {
            drawNotchedBar(x, y + height - 13, width + 1, width - 74, this.highlightColor);
        }
        if (leftKey) {
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, x + 2, y + height - 3, 0, 0);
        }
        if (rightKey) {
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, x + width - 2, y + height - 3, 2, 1);
        }
    }

    /**
     * Three nested rounded boxes (white, accent, highlight) plus a double chevron after the right
     * end.
     */
    private void drawSelector(int x, int y, int width, int height) {
        drawRoundedBox(x - 1, y - 1, width + 2, height + 2, 16777215);
        drawRoundedBox(x, y, width, height, this.accentColor);
        drawRoundedBox(x + 1, y + 1, width - 2, height - 2, this.highlightColor);
        drawChevron(x + width + 4, y + height / 2, height, 16777215);
        drawChevron(x + width + 8, y + height / 2, height, 16777215);
    }

    /**
     * Box with pointed ends made from half-height triangles on each side.
     */
    private void drawRoundedBox(int x, int y, int width, int height, int color) {
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, width, height);
        drawTriangle(x, y, height / 2, 1, color);
        drawTriangle(x, y + height / 2, height / 2, 3, color);
        drawTriangle(x + width, y, height / 2, 2, color);
        drawTriangle(x + width, y + height / 2, height / 2 + 1, 0, color);
    }

    /**
     * Three-pixel-thick "<" shape with its point at (x, y).
     */
    private void drawChevron(int x, int y, int size, int color) {
        int half = size / 2;
        this.screenGraphics.setColor(color);
        this.screenGraphics.drawLine(x, y, x + half, y - half);
        this.screenGraphics.drawLine(x + 1, y, x + half + 1, y - half);
        this.screenGraphics.drawLine(x + 2, y, x + half + 2, y - half);
        this.screenGraphics.drawLine(x, y, x + half, y + half);
        this.screenGraphics.drawLine(x + 1, y, x + half + 1, y + half);
        this.screenGraphics.drawLine(x + 2, y, x + half + 2, y + half);
    }

    /**
     * Rounded rectangle whose total height is height + 2 * radius, with triangular corners.
     */
    private void drawRoundRect(int x, int y, int width, int height, int radius, int color) {
        drawTriangle(x, y, radius, 1, color);
        drawTriangle(x + width, y, radius, 0, color);
        drawTriangle(x, y + radius + height, radius, 3, color);
        drawTriangle(x + width, y + radius + height, radius, 2, color);
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x - radius, y + radius, radius + 1, height);
        this.screenGraphics.fillRect(x + width, y + radius, radius + 1, height);
        this.screenGraphics.fillRect(x, y, width, height + radius * 2);
    }

    /**
     * Arrow pointing the way of a key code: -62 right, -61 left, -60 down, -59 up; any other code
     * draws nothing.
     */
    private void drawArrow(int x, int y, int size, int direction, int color) {
        switch (direction) {
            case -62:
                drawTriangle(x, y, size - 1, 0, color);
                drawTriangle(x, y + (size - 1), size - 1, 2, color);
                return;
            case -61:
                drawTriangle(x, y, size - 1, 1, color);
                drawTriangle(x, y + (size - 1), size - 1, 3, color);
                break;
            case -60:
                drawTriangle(x, y, size, 2, color);
                drawTriangle(x + 1, y, size, 3, color);
                return;
            case -59:
                drawTriangle(x, y, size, 0, color);
                drawTriangle(x, y, size, 1, color);
                return;
        }
    }

    /**
     * Challenge progress bars: the frame width comes from the rival's column 6; the player's fill
     * is progress[5] and the rival's is column 5.
     */
    private void drawChallengeBars(int x, int y) {
        this.screenGraphics.setColor(2830655);
        this.screenGraphics.fillRect(x, y, LevelRenderer.challenges[PlayerState.selectedRival][6] + 2, 7);
        if (this.player.playersTurn) {
            this.screenGraphics.setColor(1283839);
            this.screenGraphics.fillRect(x + 1, y + 1, LevelRenderer.progress[5], 5);
            return;
        }
        this.screenGraphics.setColor(10166059);
        this.screenGraphics.fillRect(x + 1, y + 1, LevelRenderer.challenges[PlayerState.selectedRival][5], 5);
    }

    /**
     * Target-trick panel: each of the four combo steps is drawn in the accent colour when the
     * player's key at that step matches, otherwise in a second colour.
     */
    private void drawTrickPanel(int x, int y) {
        drawPanel(x, y, this.screenWidth, 15, 0, 0, false, false);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 12);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, x + 5, y + 3, 0, LevelRenderer.challenges[PlayerState.selectedRival][3]);
        for (int step = 0; step < 4; step++) {
            if (LevelRenderer.trickCombos[LevelRenderer.challenges[PlayerState.selectedRival][3]][step] == this.player.inputSequence[step]) {
                drawArrow(x + this.screenWidth - 40 + 10 * step, y + 5, 5, LevelRenderer.trickCombos[LevelRenderer.challenges[PlayerState.selectedRival][3]][step], this.accentColor);
            } else {
                drawArrow(x + this.screenWidth - 40 + 10 * step, y + 5, 5, LevelRenderer.trickCombos[LevelRenderer.challenges[PlayerState.selectedRival][3]][step], 14737632);
            }
        }
    }

    /**
     * Prompt text chosen by context: main menu with optionIndex 0 (page 19), main menu with
     * optionIndex 1 (page 29), locked team (page 27), and any other source except team selection
     * (page 28).
     */
    private void drawPromptScreen() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.prevState == 3 && this.optionIndex == 0) {
            drawPanel(this.centerX - 60, this.centerY - 40, 120, 80, 0, 0, false, false);
            drawTextPage(this.spriteRenderer.pageText, this.centerX - 55, this.centerY - 30, 19, 4, this.optionIndex);
            this.spriteRenderer.loadText(this.spriteRenderer.menuText, 13);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX - 50, this.centerY + 15, 0, 24);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX - 50, this.centerY + 25, 0, 25);
            return;
        }
        if (this.prevState == 3 && this.optionIndex == 1) {
            drawPanel(this.centerX - 60, this.centerY - 40, 120, 80, 0, 0, true, false);
            drawTextPage(this.spriteRenderer.pageText, this.centerX - 55, this.centerY - 30, 29, 4, 0);
            return;
        }
        if (this.prevState == 10 && this.prevSubState == 15) {
            if (this.promptCode == 5) {
                drawPanel(this.centerX - 60, this.centerY - 40, 120, 80, 0, 0, true, false);
                drawTextPage(this.spriteRenderer.pageText, this.centerX - 55, this.centerY - 20, 27, 4, 0);
                return;
            }
        } else {
            drawPanel(this.centerX - 60, this.centerY - 40, 120, 80, 0, 0, false, false);
            drawTextPage(this.spriteRenderer.pageText, this.centerX - 55, this.centerY - 30, 28, 4, 0);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX - 50, this.centerY, 0, 24);
            this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX - 50, this.centerY + 15, 0, 25);
        }
    }

    /**
     * Fills the area with 16-pixel tiles; the row count is also taken from the width, so a
     * 130-wide area gets 9 by 9 tiles and the clip trims the rest.
     */
    private void drawTiledBackground(int x, int y, int width, int height) {
        int columns;
        int rows = columns = width / 16 + 1;
        this.screenGraphics.setClip(x, y, width, height);
        this.loopIndex = 0;
        while (this.loopIndex < columns) {
            this.loopIndex2 = 0;
            while (this.loopIndex2 < rows) {
                this.screenGraphics.drawImage(LevelRenderer.hudImages[13], x + this.loopIndex * 16, y + this.loopIndex2 * 16, 20);
                this.loopIndex2++;
            }
            this.loopIndex++;
        }
        this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * White outline and a coloured body, each with a downward pointer near the left.
     */
    private void drawSpeechBubble(int x, int y, int width, int height) {
        drawRoundRect(x, y, width, height, 5, 16777215);
        drawArrow(x + 10, y + height + 10, 5, -60, 16777215);
        drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 6370834);
        drawArrow(x + 11, y + height + 9, 3, -60, 6370834);
    }

    /**
     * Help pages: 60 topic list, 61 sample HUD with numbered callouts, 62 controls, 63 three
     * sections paged with left and right, 64 trick list with points.
     */
    private void drawHelpPage() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        switch (this.subState) {
            case 60: {
                drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 100, 1, true, true);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, 5, 0, 0);
                this.screenGraphics.setColor(8949917);
                this.screenGraphics.fillRect(2, this.centerY - 43 + this.optionIndex * 15, this.screenWidth - 4, 15);
                for (int line = 0; line < 4; line++) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 50, this.centerY - 40 + line * 15, 0, line + 1);
                }
                break;
            }
            case 61: {
                drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 100, 1, false, true);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 21);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, 5, 0, 0);
                this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, 11, 21, 0, 2);
                // Sample values: lap 1 of 3, 53 points and time 1685, which shows as 2, 48 and 5.
                this.spriteRenderer.drawNumber(1, 1, 37, 21, 0);
                this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, 44, 21, 0, 9);
                this.spriteRenderer.drawNumber(3, 1, 53, 21, 0);
                this.spriteRenderer.drawNumber(53, 4, 34, 35, 0);
                this.spriteRenderer.drawTextSmall(this.spriteRenderer.commonText, 45, 35, 0, 10);
                if (this.subState != 29) {
                    drawCountdownTimer(this.screenWidth - 15, 21, 1685);
                }
                this.screenGraphics.setColor(this.highlightColor);
                this.screenGraphics.fillRect(4, this.centerY - 15, this.screenWidth - 7, 12);
                this.spriteRenderer.drawNumber(1, 1, 50, this.centerY - 13, 1);
                this.spriteRenderer.drawNumber(2, 1, 28, this.centerY - 13, 1);
                this.spriteRenderer.drawNumber(3, 1, this.screenWidth - 55, this.centerY - 13, 1);
                this.screenGraphics.setColor(this.accentColor);
                this.screenGraphics.drawLine(53, 31, 53, this.centerY - 13);
                this.screenGraphics.drawLine(30, 45, 30, this.centerY - 13);
                this.screenGraphics.drawLine(this.screenWidth - 55, 31, this.screenWidth - 55, this.centerY - 13);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 21);
                for (int line = 0; line < 3; line++) {
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX - 55, this.centerY + line * 12, 0, line + 1);
                }
                break;
            }
            case 62: {
                drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 100, 1, false, true);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 22);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, 5, 0, 0);
                for (int line = 0; line < 4; line++) {
                    drawSlantedBox(5, this.screenHeight - 102 + line * 21, this.screenWidth - 10, 50, 10, this.highlightColor);
                    this.spriteRenderer.drawText(this.spriteRenderer.menuText, 6, this.screenHeight - 90 + line * 21, 0, line + 1);
                    switch (line) {
                        case 0:
                            drawArrow(15, this.screenHeight - 100 + line * 23, 5, -61, 16777215);
                            drawArrow(39, this.screenHeight - 100 + line * 23, 5, -62, 16777215);
                            this.spriteRenderer.drawText(this.spriteRenderer.commonText, 30, this.screenHeight - 100 + line * 23, 0, 9);
                            this.spriteRenderer.drawNumber(4, 1, 22, this.screenHeight - 100 + line * 23, 1);
                            this.spriteRenderer.drawNumber(6, 1, 46, this.screenHeight - 100 + line * 23, 1);
                            break;
                        case 1:
                            drawArrow(15, this.screenHeight - 100 + line * 23, 5, -59, 16777215);
                            break;
                        case 2:
                            drawArrow(15, this.screenHeight - 103 + line * 23, 5, -59, 16777215);
                            drawArrow(39, this.screenHeight - 103 + line * 23, 5, -60, 16777215);
                            this.spriteRenderer.drawText(this.spriteRenderer.commonText, 30, this.screenHeight - 103 + line * 23, 0, 9);
                            this.spriteRenderer.drawNumber(2, 1, 22, this.screenHeight - 103 + line * 23, 1);
                            this.spriteRenderer.drawNumber(8, 1, 46, this.screenHeight - 103 + line * 23, 1);
                            break;
                        case 3:
                            this.spriteRenderer.drawString("#", 10, this.screenHeight - 105 + line * 23, 0);
                            break;
                    }
                }
                break;
            }
            case 63: {
                drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 100, 1, false, true);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 23);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, 5, 0, 0);
                drawSlantedBox(5, this.screenHeight - 100, this.screenWidth - 10, 80, 12, this.highlightColor);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, this.screenHeight - 98, 0, this.menuIndex + 1);
                drawTextPage(this.spriteRenderer.pageText, this.centerX - 59, this.screenHeight - 80, 24 + this.menuIndex, 5, this.optionIndex);
                drawPageIndicator(this.centerX - 10, this.screenHeight - 18, this.menuIndex + 1, 3);
                return;
            }
            case 64: {
                drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 100, 1, false, true);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 20);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, 5, 0, 4);
                this.spriteRenderer.loadText(this.spriteRenderer.menuText, 12);
                int firstRow;
                // Same two-per-page trick list as the garage, but all nine tricks show whatever
                // the progress.
                if ((firstRow = this.optionIndex * 2) > 8) {
                    firstRow = 8;
                }
                if (this.optionIndex > 0) {
                    drawArrow(this.centerX, this.screenHeight - 100, 4, -59, 16777215);
                }
                if (this.optionIndex < 4) {
                    drawArrow(this.centerX, this.screenHeight - 30, 4, -60, 16777215);
                }
                for (int row = 0; row < 2; row++) {
                    drawSlantedBox(5, this.screenHeight - 82 + row * 24, this.screenWidth - 10, 65, 10, this.accentColor);
                    if (row + firstRow <= 8) {
                        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 10, this.screenHeight - 80 + row * 24, 0, row + firstRow);
                        for (int step = 0; step < 4; step++) {
                            drawArrow(10 + 10 * step, this.screenHeight - 68 + row * 24, 5, LevelRenderer.trickCombos[row + firstRow][step], this.accentColor);
                        }
                        this.spriteRenderer.drawNumber(LevelRenderer.trickPoints[row + firstRow], 2, this.centerX + 35, this.screenHeight - 68 + row * 24, 1);
                        this.spriteRenderer.drawText(this.spriteRenderer.commonText, this.centerX + 45, this.screenHeight - 68 + row * 24, 0, 10);
                    }
                }
                break;
            }
        }
    }

    /**
     * "page / pageCount" with its arrows hidden at the ends.
     */
    private void drawPageIndicator(int x, int y, int page, int pageCount) {
        if (page > 1) {
            drawArrow(x + 5, y, 5, -61, 16777215);
        }
        if (page < pageCount) {
            drawArrow(x + 27, y, 5, -62, 16777215);
        }
        this.spriteRenderer.drawText(this.spriteRenderer.commonText, x + 14, y, 0, 9);
        this.spriteRenderer.drawNumber(page, 1, x + 7, y, 1);
        this.spriteRenderer.drawNumber(pageCount, 1, x + 21, y, 1);
    }

    /**
     * Paused screen; drawing it clears hideRequested, so a later hide can pause again.
     */
    private void drawPaused() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 80, 1, true, false);
        this.screenGraphics.setColor(this.accentColor);
        this.screenGraphics.fillRect(4, this.centerY - 12, this.screenWidth - 8, 15);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 16);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 8, 3, 0, 10);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 10, 1, 0);
        this.hideRequested = false;
    }

    /**
     * About pages chosen by menuIndex: 0 the descriptor strings, 1 the scrolled text page 40, 2
     * four lines.
     */
    private void drawAbout() {
        this.screenGraphics.setColor(this.backgroundColor);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawPanel(2, 15, this.screenWidth - 5, this.screenHeight - 20, 80, 1, false, true);
        drawPageIndicator(this.centerX - 15, this.screenHeight - 18, this.menuIndex + 1, 3);
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 39);
        this.spriteRenderer.drawText(this.spriteRenderer.menuText, 5, 5, 0, 0);
        switch (this.menuIndex) {
            case 0:
                this.spriteRenderer.drawString(this.gameName2, this.centerX, this.centerY - 35, 1);
                this.spriteRenderer.drawString(this.gameName, this.centerX, this.centerY - 20, 1);
                this.spriteRenderer.drawString(new StringBuffer().append("v.").append(this.version).toString(), this.centerX, this.centerY - 5, 1);
                this.spriteRenderer.drawString(this.vendor, this.centerX, this.centerY + 10, 1);
                return;
            case 1:
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 40, 1, 2);
                drawTextPage(this.spriteRenderer.pageText, this.centerX - 57, this.centerY - 10, 40, 4, this.optionIndex);
                return;
            case 2:
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 40, 1, 3);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 20, 1, 4);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY - 5, 1, 5);
                this.spriteRenderer.drawText(this.spriteRenderer.menuText, this.centerX, this.centerY + 5, 1, 6);
                break;
        }
    }

    /**
     * Colour set chosen by palette / 2, so two consecutive team numbers share colours; values
     * outside 0..7 leave the colours unchanged.
     */
    public final void setPalette(int palette) {
        switch (palette / 2) {
            case 0:
                this.accentColor = 1283839;
                this.highlightColor = 27069;
                this.backgroundColor = 1057641;
                return;
            case 1:
                this.accentColor = 4194054;
                this.highlightColor = 2262016;
                this.backgroundColor = 1396480;
                return;
            case 2:
                this.accentColor = 16750908;
                this.highlightColor = 15494144;
                this.backgroundColor = 6370834;
                return;
            case 3:
                this.accentColor = 13763106;
                this.highlightColor = 10166059;
                this.backgroundColor = 4850176;
                break;
        }
    }

    /**
     * Work done while the loading screen is up, chosen by where loading came from. Branches that
     * wait for actionDelay >= 1 act on the second loading frame when actionDelay was 0 on entry.
     */
    private void handleDelayedState() {
        switch (this.prevState) {
            case 3:
                switch (this.prevSubState) {
                    case 14:
                        // Continue goes to the team menu if player.canContinue, otherwise to the
                        // notice prompt with optionIndex 1.
                        if (this.player.canContinue()) {
                            this.optionIndex = 0;
                            setPalette(LevelRenderer.progress[0]);
                            this.state = 10;
                            this.subState = 17;
                            break;
                        }
                        this.optionIndex = 1;
                        this.state = 8;
                        break;
                }
                break;
            case 5:
            case 51:
                // After a language choice: save, reload the title text and show the main menu.
                if (this.actionDelay >= 1) {
                    this.player.saveGame(this);
                    drawTitleText(this.languageIndex);
                    this.actionDelay = 0;
                    if (this.hasSaveSlot == 0) {
                        this.optionIndex = 0;
                    } else {
                        this.optionIndex = 1;
                    }
                    this.state = 3;
                    this.subState = 14;
                }
                break;
            case 8:
                // After quitting a race from the prompt: free race images, reload menu art and
                // show the main menu.
                if (this.actionDelay >= 1) {
                    this.optionIndex = 0;
                    LevelRenderer.releaseImages();
                    this.stageData.loadStage(1);
                    this.state = 3;
                    this.subState = 14;
                    this.actionDelay = 0;
                }
                break;
            case 10:
                switch (this.prevSubState) {
                    case 15:
                        if (this.actionDelay >= 1) {
                            this.actionDelay = 0;
                            LevelRenderer.releaseImages();
                            setPalette(LevelRenderer.progress[0]);
                            // Menu art is reloaded only if it was released.
                            if (LevelRenderer.menuImages == null)
                                this.stageData.loadStage(1);
                            this.state = 3;
                            this.subState = 14;
                        }
                        break;
                    case 16:
                        // After the rider page: call leaveAndSave and saveGame, then open the team
                        // menu.
                        if (this.actionDelay >= 1) {
                            this.player.leaveAndSave(this);
                            this.player.saveGame(this);
                            this.state = 10;
                            this.subState = 17;
                            this.optionIndex = 0;
                        }
                        break;
                    case 20:
                        if (this.actionDelay >= 1) {
                            this.actionDelay = 0;
                            // Sets up the race, then shows the countdown page with the player
                            // riding.
                            startRace();
                            this.prevState = this.state;
                            this.state = 10;
                            this.subState = 29;
                            this.player.playersTurn = true;
                        }
                        break;
                }
                break;
            case 11:
                switch (this.prevSubState) {
                    case 42:
                        if (this.actionDelay >= 1) {
                            // Sets up the challenge and its countdown with the rider straight.
                            startChallenge();
                            this.state = 11;
                            this.subState = 29;
                            this.actionDelay = 0;
                            this.cursor.lean = 3;
                        }
                        break;
                }
                break;
        }
        // Counts loading frames whether or not a branch acted.
        this.actionDelay++;
    }

    /**
     * Puts the rider back in the middle with a straight lean; public for use by other classes.
     */
    public final void centerCursor() {
        this.cursor.posX = this.centerX;
        this.cursor.lean = 3;
    }

    /**
     * Thin wrappers that pass this screen to PlayerState, so it can draw into the buffer and read
     * fields here.
     */
    private void drawPlayer(Cursor rider) {
        this.player.drawRider(this, rider);
    }

    /**
     * The rival's turn in a challenge is driven by PlayerState on every frame that is not the
     * player's turn.
     */
    private void updateRival() {
        this.player.updateRival(this);
    }

    private void updateChallenge(int frame) {
        this.player.updateChallenge(this, frame);
    }

    private void showTrickResult() {
        this.player.drawTrickResult(this);
    }

    private void startRace() {
        // Loads table 12 into menuText before PlayerState starts the race.
        this.spriteRenderer.loadText(this.spriteRenderer.menuText, 12);
        this.player.startRace(this);
    }

    private void startChallenge() {
        this.player.startChallenge(this);
    }

    public final void drawLapMessage() {
        this.player.drawLapMessage(this, this.messageTimer);
    }

    /**
     * Tier label for race selection from team pair and race number: team 3 with race 6 gives 5,
     * team 7 with race 2 gives 4, any team from race 9 on gives 7, and a team outside 0..7 gives
     * 0.
     */
    private static int rankIndex() {
        int rank = 0;
        switch (LevelRenderer.progress[0]) {
            case 0:
            case 1:
                if (LevelRenderer.progress[1] <= 4) {
                    rank = 1;
                    break;
                }
                if (LevelRenderer.progress[1] >= 5 && LevelRenderer.progress[1] <= 8) {
                    rank = 5;
                    break;
                }
                rank = 7;
                break;
            case 2:
            case 3:
                if (LevelRenderer.progress[1] <= 4) {
                    rank = 2;
                    break;
                }
                if (LevelRenderer.progress[1] >= 5 && LevelRenderer.progress[1] <= 8) {
                    rank = 5;
                    break;
                }
                rank = 7;
                break;
            case 4:
            case 5:
                if (LevelRenderer.progress[1] <= 4) {
                    rank = 3;
                    break;
                }
                if (LevelRenderer.progress[1] >= 5 && LevelRenderer.progress[1] <= 8) {
                    rank = 6;
                    break;
                }
                rank = 7;
                break;
            case 6:
            case 7:
                if (LevelRenderer.progress[1] <= 4) {
                    rank = 4;
                    break;
                }
                if (LevelRenderer.progress[1] >= 5 && LevelRenderer.progress[1] <= 8) {
                    rank = 6;
                    break;
                }
                rank = 7;
                break;
        }
        return rank;
    }

    /**
     * Delegates to LevelRenderer.setupBikeTheme with this screen.
     */
    public final void recolorBikes(int page) {
        this.stageData.setupBikeTheme(this, page);
    }

    /**
     * Loads the title resource for a language, for example "uiTitle2" for 2, then table 0 of it
     * into commonText, which holds the soft-key labels and shared words.
     */
    private void drawTitleText(int language) {
        this.spriteRenderer.loadData(new StringBuffer().append("uiTitle").append(language).toString());
        this.spriteRenderer.loadText(this.spriteRenderer.commonText, 0);
    }

    // Pre-renders the sky gradient into the overlay image.
    private void drawGradientSky(int redStep, int greenStep, int blueStep) {
        // Sixteen bands, each a step darker and shorter than the last, drawn over one another from
        // the top: band 0 covers 127 rows and band 15 covers 130 - (225 / 6 + 3) = 90, so the
        // lightest colour is left at the bottom.
        this.loopIndex = 0;
        while (this.loopIndex < 16) {
            // With steps of at most 15, each component stays at 255 - 15 * 15 = 30 or above.
            int red = 255 - this.loopIndex * redStep;
            int green = 255 - this.loopIndex * greenStep;
            int blue = 255 - this.loopIndex * blueStep;
            // Band 2's colour becomes the fill colour for the ground and track background.
            if (this.loopIndex == 2) {
                this.fillRed = red;
                this.fillGreen = green;
                this.fillBlue = blue;
            }
            this.skyGraphics.setColor(red, green, blue);
            this.skyGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight - (this.loopIndex * this.loopIndex / 6 + 3));
            this.loopIndex++;
        }
    }

    /**
     * Sky presets: 0 and 1 are the same and force a white fill; 2 keeps red full and darkens green
     * and blue; 3 darkens all three equally. Other values leave the sky image as it was.
     */
    public final void setSkyGradient(int sky) {
        switch (sky) {
            case 0:
                drawGradientSky(15, 8, 0);
                this.fillRed = 255;
                this.fillGreen = 255;
                this.fillBlue = 255;
                return;
            case 1:
                drawGradientSky(15, 8, 0);
                this.fillRed = 255;
                this.fillGreen = 255;
                this.fillBlue = 255;
                return;
            case 2:
                drawGradientSky(0, 8, 15);
                return;
            case 3:
                drawGradientSky(15, 15, 15);
                break;
        }
    }

    /**
     * Delegates to LevelRenderer.loadScenery with this screen.
     */
    public final void loadScenery(int stage) {
        this.stageData.loadScenery(this, stage);
    }

    /**
     * Does nothing while sound is off; otherwise the sound starts at the next frame's
     * playPendingSound.
     */
    private void queueSound(int sound, boolean loop) {
        if (this.soundOn == 1) {
            this.soundId = sound;
            this.soundLoop = loop;
            this.soundPlayed = false;
        }
    }

    /**
     * Stops the controller and clears looping, but leaves soundPlayed alone, so a sound queued
     * this frame still starts on the next one.
     */
    private void stopMusic() {
        this.soundLoop = false;
        this.musicController.setPlaying(false);
    }

    /**
     * Crash penalty: the streak points gained since the last reset, or 40 if there are none.
     * Points 100 with lastGain 60 leaves 40, and with lastGain 0 leaves 60; points never go below
     * 0.
     */
    private void applyCrashPenalty() {
        if (this.player.lastGain > 0) {
            this.crashPenalty = this.player.lastGain;
            this.player.lastGain = 0;
        } else {
            this.crashPenalty = 40;
        }
        this.player.points -= this.crashPenalty;
        this.player.lastGain = 0;
        if (this.player.points < 0)
            this.player.points = 0;
    }

    /**
     * Streak 0 adds the base points; streak n adds base * n and records it in lastGain for a later
     * crash, so base 20 with streak 2 adds 40.
     */
    private void scoreTrick(int trick) {
        int points = LevelRenderer.trickPoints[trick] * this.player.streak;
        if (this.player.streak != 0) {
            this.player.points += points;
            this.player.lastGain += points;
            return;
        }
        this.player.points += LevelRenderer.trickPoints[trick];
    }

    // Maps device-specific key codes to the standard codes the menus expect.
    private static int mapKeyCode(int code) {
        // The first match in this order wins, and codes that match nothing pass through, which is
        // why handlers convert number keys themselves. With the default codes each code comes back
        // unchanged; under MOTO1 a raw -1 becomes -59.
        int mapped = 0;
        if (code == keyConfirmCode) {
            mapped = -26;
        } else if (code == keyConfirmAltCode) {
            mapped = -1;
        } else if (code == keyCancelCode) {
            mapped = -4;
        } else if (code == keyUpCode) {
            mapped = -59;
        } else if (code == keyDownCode) {
            mapped = -60;
        } else if (code == keyLeftCode) {
            mapped = -61;
        } else if (code == keyRightCode) {
            mapped = -62;
        } else {
            mapped = code;
        }
        return mapped;
    }

    /**
     * Replaces the seven key codes for the two recognised vendor keys; the comparison is
     * case-sensitive.
     */
    private static void setKeyCodes(String model) {
        if (model.equals("MOTO1")) {
            keyConfirmCode = -20;
            keyConfirmAltCode = -21;
            keyCancelCode = -22;
            keyUpCode = -1;
            keyDownCode = -6;
            keyLeftCode = -2;
            keyRightCode = -5;
            return;
        }
        if (model.equals("MOTO2")) {
            keyConfirmCode = 20;
            keyConfirmAltCode = 21;
            keyCancelCode = 22;
            keyUpCode = 1;
            keyDownCode = 6;
            keyLeftCode = 2;
            keyRightCode = 5;
        }
    }

    /**
     * exitFlag is set before the request, so the game closes after this frame whether or not
     * platformRequest succeeds; its exceptions are ignored.
     */
    private void openUrl(String storeUrl) {
        try {
            this.exitFlag = 1;
            this.midlet.platformRequest(storeUrl);
        } catch (Exception ignored) {
        }
    }
}
