/*
 * Runs the game as a numbered state machine on a full-screen Canvas. setState does the entry work
 * for a state: timers, image loads, score computation and releasing the menu. update advances the
 * current state once per tick, paint draws it, and keyPressed and keyReleased route input to it.
 * Start-up goes from state 1 (logo wait and save load) to the language menu in 2–3 or straight to
 * 4 (asset loading under a progress bar), then through 5, the main menu in 6–7, the level caption
 * in 8, play in 9, the in-level menu in 10–12, the tallies in 14–15 and the exit in 16. Settings
 * and running totals live in one record of the "DWSave" record store, which loadProgress reads and
 * saveProgress writes in the same field order, and hideNotify and showNotify route platform pauses
 * through pause and resume.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {

    private MIDletBase midlet = null;

    private GameConfig keyConfig = null;

    private FontSet fontSet = null;

    private TextTable textTable = null;

    /**
     * Text lines of the current language, read by fixed index in paint (6–9, 17, 20, 23, 28, 30,
     * 31, 35, 36, 38 and 57–69) and replaced whenever the text table is reloaded.
     */
    private String[] texts = null;

    private Playfield playfield = null;

    private Scroller scroller = null;

    private TileMap tileMap = null;

    private Player player = null;

    private ScoreBoard scoreBoard = null;

    /**
     * Drawn centred in states 1 and 16; entering state 2 drops it, and entering state 16 loads it
     * again if it is missing.
     */
    private Image logo = null;

    /**
     * Background picture for the menu, caption and tally screens; while state 5 is shown it holds
     * the intro picture instead.
     */
    private Image splashImage = null;

    private Image titleImage = null;

    /**
     * Vertically flipped copy of titleImage, drawn near the bottom of the main menu as a
     * reflection.
     */
    private Image titleReflection = null;

    /**
     * Current state number, assigned only in setState; update, paint, keyPressed, pause and resume
     * all branch on it, and update has a case for every value from 1 to 16.
     */
    private int state;

    private int difficulty;

    private int stage;

    /**
     * Camera offsets recomputed by updateCamera at the start of each state 9 paint, so update
     * hands tileMap.update the values from the last frame, and states 10 to 12 draw with whatever
     * was last computed.
     */
    private int cameraX;

    private int cameraY;

    /**
     * Millisecond timestamp set on entering states 1, 7 and 16 and by loadStateImages for 5, 13,
     * 14 and 15; the two-, four- and thirty-second waits and both tally drain rates are measured
     * from it.
     */
    private long stateTime;

    /**
     * Holds two different values. In states 9 to 12 it is the wall-clock time at which play was
     * interrupted, later handed to scoreBoard.resume. In state 15 restoreTotals loads it with the
     * accumulated play time, which drainTimeBars counts down to zero.
     */
    private long levelStart;

    /**
     * In state 14 it holds the level's treasure points, which drainScoreBars counts down. In state
     * 15 restoreTotals reuses it for the accumulated count of treasures found, which drainTimeBars
     * lowers by ten per tick.
     */
    private int score;

    /**
     * Time bonus from computeScore, counted down together with score during state 14.
     */
    private int timeBonus;

    /**
     * Level total (score plus time bonus) from computeScore; in state 15 restoreTotals replaces it
     * with the accumulated total, which drainTimeBars counts down.
     */
    private int total;

    /**
     * This field and the next three are running totals across stages. computeScore adds each
     * finished level to them and saveProgress stores them; they are zeroed for menu selection 0
     * and after the final tally.
     */
    private int accumulatedTreasure;

    private int accumulatedFound;

    private int accumulatedTotal;

    private long accumulatedTime;

    /**
     * Becomes true once the tally counters reach zero or a confirm key skips the drain. It
     * controls whether the continue label is drawn and what a confirm key does in states 14 and
     * 15.
     */
    private boolean tallyDone;

    private boolean altControl;

    /**
     * Set by a confirm key in state 8 and consumed by the next update tick, so the level is loaded
     * from update rather than inside the key event.
     */
    private boolean pendingConfirm;

    /**
     * Stored in the save and set true by startLevel; every openMenu call passes it on as
     * showContinue.
     */
    private boolean continued;

    /**
     * Read from the LOAD_LANG flag of /game.cfg in initialize and passed as the last argument of
     * every openMenu call; the local variables with the same name in update hide this field.
     */
    private boolean loadLang;

    /**
     * Track group with one slot loaded from "/g0". It is set to null whenever it is released,
     * which lets startLevel and resume rebuild it on demand.
     */
    private SpriteGroup music;

    private boolean soundEnabled;

    /**
     * Set together with soundEnabled and musicEnabled by menu selections 2 to 4; pause and resume
     * check it to decide whether the player's effects are cleared or reloaded.
     */
    private boolean effectsOnly;

    /**
     * Starts true while soundEnabled starts false, so music plays from the first level unless a
     * menu selection turns it off.
     */
    private boolean musicEnabled;

    private boolean paused;

    /**
     * Read from the save, or from LOAD_LANG for a new save; when true, state 1 moves to the
     * language menu instead of going straight to loading.
     */
    private boolean askLanguage;

    private String languagePath = null;

    /**
     * False until the first state 1 tick has loaded the save and the text; only after that does
     * state 1 check its two-second timer.
     */
    private boolean started;

    /**
     * Makes loadAssets run its loading only once. releaseAssets clears it, so a pause during state
     * 4 makes the next state 4 tick load everything again.
     */
    private boolean assetsLoaded;

    // Constructor
    public GameScreen(MIDletBase midlet) {
        this.midlet = midlet;
    }

    // Set game state
    public final void setState(int gameState) {
        // The state is assigned before any entry work because loadStateImages reads this.state to
        // choose its images.
        state = gameState;

        // States that start a timer
        if (gameState == 1 ||
            gameState == 7 ||
            gameState == 16) {
            // Initialize state time
            stateTime = System.currentTimeMillis();

            // Entering state 2 drops the logo, so state 16 loads it again for the exit screen; if
            // the load fails, the exit screen stays black.
            if (gameState == 16
                && (logo == null)) {
                try {
                    // Attempt to load the
                    // logo image
                    logo = Image.createImage("/logo.png");
                } catch (Exception exception) {
                    // Failed to load the logo
                    logo = null;
                }
            }
        }
        else if (gameState == 8
                 || gameState == 12
                 || gameState == 4
                 || gameState == 6) {
            // Check whether the playfield
            // is initialized
            if (playfield != null) {
                // Release resources
                playfield.release();

                // Dropping the reference makes the next openMenu build a new Playfield.
                playfield = null;
            }

            // State 5 puts the intro picture in splashImage, so state 6 always reloads the splash,
            // while state 8 reloads it only when the slot is empty.
            if (gameState == 6) {
                // Load the splash image
                loadSplash("/splash.png");
            } else if (gameState == 8
                       && (splashImage == null)) {
                // Load the splash image
                loadSplash("/splash.png");
            }
        }
        else if (gameState == 13
                 || gameState == 5
                 || gameState == 14
                 || gameState == 15) {
            // The tally values are computed on entry so the state 14 drain starts from them;
            // loadStateImages then resets stateTime, which is the drain's starting time.
            if (gameState == 14) {
                // Calculate the total
                // score of the level
                computeScore();
            } else if (gameState == 15) {
                // Copies the accumulated totals into the counters that the final tally drains.
                restoreTotals();
            }

            // Load state images
            loadStateImages();
        }
        else if (gameState == 2
                 && (logo != null)) {
            // Release resources
            logo = null;
        }
    }

    public final int getDifficulty() {
        return difficulty;
    }

    public final boolean isAltControl() {
        return altControl;
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public final boolean isEffectsOnly() {
        return effectsOnly;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final String getLanguagePath() {
        return languagePath;
    }

    // Initialize resources
    public final boolean initialize(String logoPath) {
        // Called once before the screen is used. A missing logo, keys.cfg, font set or text table
        // makes it return false before any setting is reset; on success it resets every setting
        // and total and enters state 1.
        setFullScreenMode(true);

        if (!isDoubleBuffered()) {
            Image.createImage(getWidth(), getHeight());
        }

        try {
            // Attempt to load the
            // logo image
            logo = Image.createImage(logoPath);
        } catch (Exception exception) {
            // Failed to load the logo
            logo = null;

            return false;
        }

        keyConfig = new GameConfig();

        if (!keyConfig.load("/keys.cfg")) {
            // Failed to read the keys.cfg
            return false;
        }

        fontSet = new FontSet();

        // The font set is loaded from two sheets with the shown arguments; paint measures text
        // only through getCharWidth, getCharHeight and getSpacing.
        if (!fontSet.load(midlet, "/font_en.png", "/font_eu.png", 8, 8, 2)) {
            // Failed to initialize the font set
            return false;
        }

        // Default language path is set
        languagePath = "/loc";

        // Initialize the text table
        textTable = new TextTable();

        // The text path is built from languagePath, so the default has to be set first; update
        // reloads the table the same way after the save or a menu changes the language.
        if (!TextTable.load(keyConfig, getLanguagePath() + "/text")) {
            // Failed to read game text
            return false;
        }

        // texts points at the static line array, so every reload of TextTable has to be followed
        // by this assignment, as each reload in update is.
        texts = TextTable.lines;

        difficulty = 0;

        stage = 0;

        score = 0;

        timeBonus = 0;

        total = 0;

        accumulatedFound = 0;

        accumulatedTreasure = 0;

        accumulatedTotal = 0;

        accumulatedTime = 0;

        tallyDone = false;

        altControl = false;

        continued = false;

        pendingConfirm = false;

        // LOAD_LANG from /game.cfg also decides whether a newly created save asks for the
        // language.
        loadLang = keyConfig.getFlag("/game.cfg", "LOAD_LANG");

        soundEnabled = false;

        effectsOnly = false;

        musicEnabled = true;

        paused = false;

        askLanguage = false;

        started = false;

        assetsLoaded = false;

        // Entering state 1 stamps stateTime; the save and the text are loaded on the first update
        // tick.
        setState(1);

        return true;
    }

    /**
     * Creates the group with one slot per row and loads row n from basePath followed by n, so one
     * row with "/g" loads "/g0". It returns false at the first step that fails, leaving later
     * slots unloaded.
     */
    private boolean loadMusicTracks(SpriteGroup group, int rows, String basePath, String contentType) {
        // Prepare the track slots
        if (!group.create(this, rows)) {
            return false;
        }

        // Loop through the rows
        for (int row = 0; row < rows; row++) {
            // Read music for the current row
            if (!group.load(row, basePath + row, contentType, 1)) {
                return false;
            }
        }

        return true;
    }

    /**
     * If the load fails, splashImage becomes null; the state 7 and 8 paints check for that before
     * drawing it.
     */
    private void loadSplash(String path) {
        try {
            splashImage = Image.createImage(path);
        } catch (Exception exception) {
            splashImage = null;
        }
    }

    /**
     * Loads the title and a copy transformed by TRANS_MIRROR_ROT180, a mirror followed by a half
     * turn, which flips the image vertically; paint state 7 draws that copy near the bottom of the
     * screen.
     */
    private void loadTitle(String path) {
        try {
            titleImage = Image.createImage(path);

            titleReflection = Image.createImage(titleImage,
                                                0,
                                                0,
                                                titleImage.getWidth(),
                                                titleImage.getHeight(),
                                                Sprite.TRANS_MIRROR_ROT180);
        } catch (Exception exception) {
            titleImage = null;
        }
    }

    /**
     * Reads record 1 of the "DWSave" store and creates the store if it is absent. With no records
     * it sets defaults and writes a first record through saveProgress, whose result becomes the
     * return value; any exception while reading returns false.
     */
    private boolean loadProgress() {
        boolean loaded = true;
        boolean newRecord = false;
        boolean saveLang = false;

        try {
            RecordStore records = RecordStore.openRecordStore("DWSave", true);

            if (records.getNumRecords() > 0) {
                byte[] bytes = records.getRecord(1);

                DataInputStream data = new DataInputStream(
                                               new ByteArrayInputStream(bytes));

                // Fields are read in exactly the order saveProgress writes them; changing one side
                // without the other shifts every later field.
                difficulty = data.readInt();

                stage = data.readInt();

                altControl = data.readBoolean();

                accumulatedTreasure = data.readInt();

                accumulatedFound = data.readInt();

                accumulatedTotal = data.readInt();

                accumulatedTime = data.readLong();

                askLanguage = data.readBoolean();

                languagePath = data.readUTF();

                continued = data.readBoolean();

                data.close();
            } else {
                difficulty = 0;

                stage = 0;

                altControl = false;

                accumulatedTreasure = 0;

                accumulatedFound = 0;

                accumulatedTotal = 0;

                accumulatedTime = 0;

                // A new save asks for the language when LOAD_LANG is set in /game.cfg.
                askLanguage = keyConfig.getFlag("/game.cfg", "LOAD_LANG");

                languagePath = "/loc";

                continued = false;

                // The first record stores SAVE_LANG in the askLanguage slot, so the next
                // loadProgress takes askLanguage from SAVE_LANG rather than from the value set
                // above.
                saveLang = keyConfig.getFlag("/game.cfg", "SAVE_LANG");

                newRecord = true;
            }

            records.closeRecordStore();
        } catch (Exception exception) {
            loaded = false;
        }

        // The first record is written only after the store was closed above, because saveProgress
        // opens the store again itself.
        if (newRecord) {
            loaded = saveProgress(newRecord, saveLang);
        }

        return loaded;
    }

    /**
     * Serializes the settings and totals into one byte array and stores it as record 1, adding it
     * when the store is empty (the first record added to a record store gets ID 1). Returns false
     * if any step throws.
     */
    private boolean saveProgress(boolean newRecord, boolean saveLang) {
        boolean saved = true;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            DataOutputStream data = new DataOutputStream(bytes);

            data.writeInt(getDifficulty());

            data.writeInt(stage);

            data.writeBoolean(isAltControl());

            data.writeInt(accumulatedTreasure);

            data.writeInt(accumulatedFound);

            data.writeInt(accumulatedTotal);

            data.writeLong(accumulatedTime);

            // For a new record the caller's saveLang fills the askLanguage slot; every other call
            // writes the current askLanguage.
            if (newRecord) {
                data.writeBoolean(saveLang);
            } else {
                data.writeBoolean(askLanguage);
            }

            data.writeUTF(getLanguagePath());

            data.writeBoolean(continued);

            data.close();

            byte[] record = bytes.toByteArray();

            bytes.close();

            RecordStore records = RecordStore.openRecordStore("DWSave", true);

            // setRecord replaces the whole record, so the store keeps a single save.
            if (records.getNumRecords() > 0) {
                records.setRecord(1, record, 0, record.length);
            } else {
                records.addRecord(record, 0, record.length);
            }

            records.closeRecordStore();
        } catch (Exception exception) {
            saved = false;
        }

        return saved;
    }

    /**
     * Makes sure a Playfield exists, gives it the font and the shown colours, and opens it at the
     * given rectangle with the flags passed through plus the loadLang field. When activate is set
     * it also activates it. It returns false at the first step that fails, and callers then fall
     * back to state 16, state 9 or resumeLevel.
     */
    private boolean openMenu(int left, int top, int width, int height, boolean slide, boolean showContinue, boolean languageOnly, boolean activate) {
        if (playfield == null) {
            playfield = new Playfield();
        }

        if (!playfield.setStyle(fontSet,
                                0xDD333366,
                                0xFF666699,
                                14)) {
            return false;
        }

        if (!playfield.open(this,
                            left,
                            top,
                            width,
                            height,
                            slide,
                            showContinue,
                            languageOnly,
                            loadLang)) {
            return false;
        }

        // Only the main-menu call in state 6 activates here; resume in state 7 activates a
        // surviving menu itself.
        if (activate) {
            if (!playfield.activate(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Advances the loading progress by 100 per step, hands the new value to the scroller and
     * forces an immediate repaint. That keeps the bar drawn by the state 4 paint moving while
     * loadAssets is still running inside a single update call. Example: stepScroll(300, 1) returns
     * 400.
     */
    public final int stepScroll(int currentY, int totalSteps) {
        int nextY = currentY + 100 * totalSteps;

        scroller.setValue(nextY);

        repaint();

        serviceRepaints();

        return nextY;
    }

    /**
     * Loads every level resource in a fixed order and returns false at the first failure, after
     * which update goes to state 16. Objects created before the failure are kept and reused by the
     * null checks on a later call.
     */
    private boolean loadAssets() {
        if (!assetsLoaded) {
            int acc = 0;

            scroller = new Scroller();

            // The second setup argument is 1600, and the steps below add up to that value. Four
            // single steps reach 400, tileMap.loadImages receives 400, the fixed 600 after it
            // brings the total to 1000, and steps of 2, 1, 2 and 1 end at 1600.
            scroller.setup(0,
                           1600,
                           0,
                           getWidth(),
                           true,
                           false);

            if (tileMap == null) {
                tileMap = new TileMap();
            }

            if (scoreBoard == null) {
                scoreBoard = new ScoreBoard();
            }

            if (player == null) {
                player = new Player();
            }

            acc = stepScroll(acc, 1);

            if (!tileMap.initialize(player, getWidth(), getHeight())) {
                return false;
            }

            acc = stepScroll(acc, 1);

            scoreBoard.layout(getWidth());

            acc = stepScroll(acc, 1);

            // The player is initialized with the map already initialized and the score board
            // already laid out.
            if (!player.initialize(this,
                                   tileMap,
                                   scoreBoard,
                                   keyConfig,
                                   getWidth(),
                                   getHeight())) {
                return false;
            }

            acc = stepScroll(acc, 1);

            // The map images receive this screen and the progress so far (400), and no stepScroll
            // follows; the next line adds their share of 600.
            if (!tileMap.loadImages(
                           "/tileset_mid.png",
                           "/tileset_front.png",
                           "/obj_s.png",
                           "/obj_l.png",
                           "/light.png",
                           "/waterfill.png",
                           "/river.png",
                           "/bubble.png",
                           "/hazard.png",
                           this,
                           acc)) {
                return false;
            }

            acc += 600;

            if (!player.loadSprites(
                           "/player.png",
                           "/stars.png",
                           "/life.png")) {
                return false;
            }

            acc = stepScroll(acc, 2);

            // The clock images are placed using the map's HUD coordinates, read after the map has
            // been initialized and its images loaded.
            if (!scoreBoard.loadImages(
                              "/clock.png",
                              "/clockicon.png",
                              tileMap.getHudTop(),
                              tileMap.getHudLeft())) {
                return false;
            }

            acc = stepScroll(acc, 1);

            // Loads four player sounds, with paths built from "/pl" and the "audio/amr" content
            // type.
            if (!player.loadSounds(this, 4, "/pl", "audio/amr")) {
                return false;
            }

            acc = stepScroll(acc, 2);

            music = new SpriteGroup();

            if (!loadMusicTracks(music, 1, "/g", "audio/midi")) {
                return false;
            }

            acc = stepScroll(acc, 1);

            // Dropping the scroller ends the progress bar; the state 4 paint skips the bar when
            // the scroller is null.
            scroller = null;

            assetsLoaded = true;
        }
        return true;
    }

    /**
     * Stops the player's sound effects and the music slot, then drops the map, score board, player
     * and music so they can be reclaimed. Clearing assetsLoaded makes loadAssets build them again.
     */
    private void releaseAssets() {
        scroller = null;

        // Close the sound players before they are dropped
        if (player != null) {
            player.clearEffects(true);
        }

        if (music != null) {
            music.release(0);
        }

        tileMap = null;

        scoreBoard = null;

        player = null;

        music = null;

        System.gc();

        assetsLoaded = false;
    }

    /**
     * Starts the current stage. It drops the menu, marks the save as continuable and writes it,
     * and loads the stage map at the current difficulty. It then makes sure music is loaded and
     * playing when enabled, and lays out and starts the score board clock at the current time.
     * Returns false if the map or the music fails to load.
     */
    private boolean startLevel() {
        if (playfield != null) {
            playfield.release();

            playfield = null;
        }

        // Saving before the load makes the menu's continue option and the saved stage point at the
        // level being started.
        continued = true;

        saveProgress(false, false);

        if (!tileMap.loadLevel(stage, getDifficulty())) {
            return false;
        }

        if (music == null) {
            music = new SpriteGroup();

            if (!loadMusicTracks(music, 1, "/g", "audio/midi")) {
                return false;
            }
        }

        if (musicEnabled) {
            if (music != null) {
                // If play reports false, the track is started directly instead.
                if (!music.play(0, 1, false)) {
                    music.start(0);
                }
            }
        }

        scoreBoard.layout(getWidth());

        scoreBoard.start(System.currentTimeMillis());

        return true;
    }

    /**
     * Returns from the in-level menu to play. It drops the menu reference, restarts the music when
     * enabled, resets level state in the map and restarts the air sounds. It then resumes the
     * score board with the interruption time held in levelStart and enters state 9.
     */
    private void resumeLevel() {
        if (playfield != null) {
            playfield = null;
        }

        if (musicEnabled) {
            if (music != null) {
                music.play(0, 1, true);

                music.start(0);
            }
        }

        tileMap.resetLevel();

        player.resumeAirSounds();

        scoreBoard.resume(levelStart);

        setState(9);
    }

    // Load images for the game state
    private void loadStateImages() {
        // Chooses images for states 5, 13, 14 and 15. Outside state 5, a non-English language gets
        // only the splash, because paint draws a text line instead of the title for it.
        int state = this.state;
        boolean isEn = getLanguagePath().equals("/en");

        // In state 5 the splash slot is filled with the intro picture below instead.
        if (splashImage == null && state != 5) {
            // Load the splash image
            loadSplash("/splash.png");
        }

        // State 5 loads the intro picture and the title. For the English path, state 13 loads
        // "/over.png" and states 14 and 15 load "/win.png"; other languages load no title here.
        if (state == 5) {
            // Load the splash image
            loadSplash("/intro.png");

            // Load the title image
            loadTitle("/title.png");
        } else if (isEn
                   && (state == 13)) {
            // Load the title image for
            // the game over screen
            loadTitle("/over.png");
        } else if (isEn) {
            // Load the title image for
            // the game ending screen
            loadTitle("/win.png");
        }

        // Initialize state time
        stateTime = System.currentTimeMillis();
    }

    /**
     * Computes the level tally and adds it to the running totals. Each treasure is worth 500, 750
     * or 1000 points for difficulty 0, 1 or higher, plus 50000 when every treasure was found.
     * Finishing in under 15 minutes adds a tenth of the unused milliseconds. Example: difficulty 1
     * with 8 of 10 treasures in 600000 ms gives score 6000, bonus (900000 - 600000) / 10 = 30000
     * and total 36000.
     */
    private void computeScore() {
        int pts = 1000;
        int diff = getDifficulty();

        if (diff == 0) {
            pts = 500;
        } else if (diff == 1) {
            pts = 750;
        }

        int exPoints = 0;

        if (player.getScore() == tileMap.getTreasureCount()) {
            // All the treasure was found
            exPoints = 50000;
        }

        score = player.getScore() * pts + exPoints;

        long time = player.getLevelTime();
        long difTime = 15 * 60 * 1000;

        if (time < difTime) {
            // Completed the level
            // within 15 minutes
            timeBonus = (int)(difTime - time) / 10;
        } else {
            timeBonus = 0;
        }

        total = score + timeBonus;

        accumulatedTreasure += tileMap.getTreasureCount();

        accumulatedFound += player.getScore();

        accumulatedTotal += total;

        accumulatedTime += time;

        // The totals are saved on entry to the tally, before any key is pressed.
        saveProgress(false, false);

        // Starts the drain; drainScoreBars or a confirm key sets the flag back to true.
        tallyDone = false;
    }

    /**
     * Loads the drain counters for state 15: score, levelStart and total start at the accumulated
     * found count, time and total. The state 15 paint shows each accumulated value minus its
     * counter, so the figures count up from zero as the counters fall.
     */
    private void restoreTotals() {
        score = accumulatedFound;

        levelStart = accumulatedTime;

        total = accumulatedTotal;
    }

    /**
     * Counts score and timeBonus down on each update call by four times tcks, where tcks is the
     * whole seconds since the tally began times 150. Nothing drains during the first second; from
     * 1 s each call subtracts 600, and from 2 s it subtracts 1200. tallyDone is set once both
     * counters are zero.
     */
    private void drainScoreBars() {
        if (!tallyDone) {
            long time = System.currentTimeMillis();
            int tcks = (int)((time - stateTime) / 1000 * 150);
            boolean doneDrawingScore = false;
            boolean doneDrawingTime = false;
            // Each result is clamped at zero, so paint never shows a negative value.
            int newscore = score - (tcks * 4);
            int newtime = timeBonus - (tcks * 4);

            if (newscore > 0) {
                score = newscore;
            } else {
                score = 0;
                doneDrawingScore = true;
            }

            if (newtime > 0) {
                timeBonus = newtime;
            } else {
                timeBonus = 0;
                doneDrawingTime = true;
            }

            if (doneDrawingScore && doneDrawingTime) {
                tallyDone = true;
            }
        }
    }

    /**
     * The state 15 counterpart of drainScoreBars. score falls by 10 per call, total by tcks and
     * levelStart by four times tcks, where tcks is the whole seconds since entry times 1500, so
     * total and levelStart hold still for the first second. Example at 2 s: tcks is 3000, so total
     * loses 3000 and levelStart loses 12000 per call. tallyDone is set once all three are zero.
     */
    private void drainTimeBars() {
        if (!tallyDone) {
            long time = System.currentTimeMillis();
            int tcks = (int)((time - stateTime) / 1000 * 1500);
            boolean doneDrawingScore = false;
            boolean doneDrawingAccums = false;
            boolean doneDrawingClock = false;

            int newscore = score - 10;
            int newaccums = total - tcks;
            long newclock = levelStart - (tcks * 4);

            if (newscore > 0) {
                score = newscore;
            } else {
                score = 0;
                doneDrawingScore = true;
            }

            if (newaccums > 0) {
                total = newaccums;
            } else {
                total = 0;
                doneDrawingAccums = true;
            }

            if (newclock > 0) {
                levelStart = newclock;
            } else {
                levelStart = 0;
                doneDrawingClock = true;
            }

            if (doneDrawingScore && doneDrawingAccums && doneDrawingClock) {
                tallyDone = true;
            }
        }
    }

    /**
     * The camera origin is the player position minus the player's camera offset.
     */
    private void updateCamera() {
        cameraX = player.getPosX() - player.getCameraX();

        cameraY = player.getPosY() - player.getCameraY();
    }

    // Update game state
    public final void update() {
        // Each case is one tick of its state. Many cases end by calling setState, so the next
        // state's entry work runs within this same call and its first tick on the next call.
        switch (state) {
            case 1:
                    // The two-second wait counts from the setState(1) in initialize, so the save
                    // and text loading on the first tick counts toward it.
                    if (started
                        && (System.currentTimeMillis() > stateTime + 2000)) {
                        if (askLanguage) {
                            setState(2);
                        } else {
                            setState(4);
                        }
                    }
                    else if (!started) {
                        // A failed save load goes to the exit state.
                        if (!loadProgress()) {
                            setState(16);
                            break;
                        }

                        if (textTable == null) {
                            textTable = new TextTable();
                        }

                        if (!TextTable.load(keyConfig, getLanguagePath() + "/text")) {
                            setState(16);
                        }
                        texts = TextTable.lines;

                        started = true;
                    }
                    break;
            // Opens the language menu full screen with languageOnly set and without activating it,
            // then moves to state 3 to wait for a choice.
            case 2:
                    if (!openMenu(0, 0,
                                  getWidth(),
                                  getHeight(),
                                  false,
                                  continued,
                                  true,
                                  false)) {
                        setState(16);
                        break;
                    }

                    setState(3);
                    break;
            case 3:
                    if (playfield != null) {
                        String path = "/loc";
                        int id = 0;
                        boolean loadLang = false;

                        // Selections 11 to 15 pick one of five language folders; any other
                        // selection leaves the menu waiting.
                        if ((id = playfield.getSelection()) == 11) {
                            loadLang = true;
                            path = "/en";
                        } else if (id == 12) {
                            loadLang = true;
                            path = "/fr";
                        } else if (id == 13) {
                            loadLang = true;
                            path = "/it";
                        } else if (id == 14) {
                            loadLang = true;
                            path = "/de";
                        } else if (id == 15) {
                            loadLang = true;
                            path = "/es";
                        }

                        if (loadLang) {
                            // The save is reloaded first so the chosen language replaces the
                            // stored path; the text is then loaded from that path before the
                            // choice is saved back.
                            if (!loadProgress()) {
                                setState(16);
                                break;
                            }

                            languagePath = path;

                            if (textTable == null) {
                                textTable = new TextTable();
                            }

                            if (!TextTable.load(keyConfig, getLanguagePath() + "/text")) {
                                setState(16);
                                break;
                            }
                            texts = TextTable.lines;

                            if (!saveProgress(false, false)) {
                                setState(16);
                                break;
                            }

                            setState(4);
                        }
                    }
                    break;
            case 4:
                    // A failed asset load goes to the exit state; on success setState(5) loads the
                    // intro images.
                    if (!loadAssets()) {
                        setState(16);
                        break;
                    }

                    setState(5);
                    break;
            case 5:
                    // With no key within 30 seconds, sound is switched off and the menu opens, the
                    // same as with a decline key.
                    if (System.currentTimeMillis() > stateTime + 30000) {
                        soundEnabled = false;
                        setState(6);
                    }
                    break;
            case 6:
                    // Music left over from a level is stopped and released before the menu is
                    // built.
                    if (music != null) {
                        music.stop(0, true);
                        music.release(0);

                        music = null;
                    }

                    if (splashImage == null) {
                        // Load the splash image
                        loadSplash("/splash.png");
                    }

                    loadTitle("/title.png");

                    int menuTop = 0;
                    int menuHeight = getHeight();

                    // With both images present, the menu sits below the title and leaves room at
                    // the bottom for the reflection (one title height) plus one and a half
                    // character heights. Example: height 320, title 60 and character height 8 give
                    // menuTop 60 and menuHeight 320 - (120 + 12) = 188, so the menu ends at 248,
                    // where paint draws the reflection.
                    if (titleImage != null && splashImage != null) {
                        menuTop = titleImage.getHeight();
                        menuHeight = getHeight() - ((titleImage.getHeight() << 1) + (fontSet.getCharHeight() + (fontSet.getCharHeight() >> 1)));
                    }

                    if (!openMenu(0, menuTop,
                                  getWidth(),
                                  menuHeight,
                                  false,
                                  continued,
                                  false,
                                  true)) {
                        setState(16);
                        break;
                    }

                    setState(7);
                    break;
            case 7:
                    if (playfield != null) {
                        int id = 0;
                        boolean loadLang = false;

                        // Selections 2, 3 and 4 set the sound mode: effects only, music with
                        // effects, or silence.
                        if ((id = playfield.getSelection()) == 2) {
                            soundEnabled = true;
                            musicEnabled = false;
                            effectsOnly = true;
                        } else if (id == 3) {
                            soundEnabled = true;
                            musicEnabled = true;
                            effectsOnly = false;
                        } else if (id == 4) {
                            soundEnabled = false;
                            musicEnabled = false;
                            effectsOnly = false;
                        }

                        // Selection 0 clears the stage and all totals before the level caption;
                        // selection 1 goes to the caption keeping the saved stage and totals.
                        // Selections 7 to 9 set the difficulty, 16 and 17 the control scheme, and
                        // 10 goes to the exit state.
                        if (id == 0) {
                            stage = 0;
                            score = 0;
                            timeBonus = 0;
                            total = 0;
                            accumulatedTreasure = 0;
                            accumulatedFound = 0;
                            accumulatedTotal = 0;
                            accumulatedTime = 0;
                            setState(8);
                        } else if (id == 1) {
                            setState(8);
                        } else if (id == 7) {
                            difficulty = 0;
                        } else if (id == 8) {
                            difficulty = 1;
                        } else if (id == 9) {
                            difficulty = 2;
                        } else if (id == 16) {
                            altControl = false;
                        } else if (id == 17) {
                            altControl = true;
                        } else if (id == 10) {
                            setState(16);
                        } else {
                            String path = "/loc";

                            if (id == 11) {
                                loadLang = true;
                                path = "/en";
                            } else if (id == 12) {
                                loadLang = true;
                                path = "/fr";
                            } else if (id == 13) {
                                loadLang = true;
                                path = "/it";
                            } else if (id == 14) {
                                loadLang = true;
                                path = "/de";
                            } else if (id == 15) {
                                loadLang = true;
                                path = "/es";
                            }

                            // A language change reloads the text in place without saving it;
                            // selection 18 writes the save.
                            if (loadLang) {
                                languagePath = path;

                                if (textTable == null) {
                                    textTable = new TextTable();
                                }

                                if (!TextTable.load(keyConfig, getLanguagePath() + "/text")) {
                                    setState(16);
                                    break;
                                }
                                texts = TextTable.lines;
                            }
                        }

                        if (id == 18) {
                            saveProgress(false, false);
                        }
                    }

                    // setState(8) above has already released the menu, hence the null check before
                    // updating it.
                    if (playfield != null && !isPaused()) {
                        playfield.update();
                    }
                    break;
            case 8:
                    // The stage starts only after keyPressed has confirmed it; a failed start goes
                    // to the exit state.
                    if (pendingConfirm) {
                        if (!startLevel()) {
                            setState(16);
                            break;
                        }

                        pendingConfirm = false;

                        setState(9);
                    }
                    break;
            case 9:
                    // Update player sprite
                    if (player.update()) {
                        // Update the map
                        tileMap.update(cameraX, cameraY);

                        // Update the score board
                        scoreBoard.update();

                        // The map and score board advance only on ticks where player.update
                        // returned true, and music is polled only when sound and music are both
                        // on.
                        if (isSoundEnabled() && musicEnabled) {
                            if (music != null) {
                                music.poll(0);
                            }
                        }
                    }

                    break;
            case 10:
                    // Load playfield
                    if (!openMenu(0, 0,
                                  getWidth(),
                                  getHeight(),
                                  true,
                                  continued,
                                  false,
                                  false)) {
                        // If the menu cannot open, play simply continues.
                        setState(9);
                        break;
                    }

                    player.stopAirSounds();

                    // Records the interruption time, which resumeLevel later passes to
                    // scoreBoard.resume.
                    levelStart = System.currentTimeMillis();

                    if (musicEnabled && music != null) {
                        music.stop(0, false);
                    }

                    setState(11);
                    break;
            case 11:
                    int selected = 0;

                    if (playfield != null) {
                        // Selection 1 returns to play through state 12, 2 to 4 set the sound mode,
                        // 16 and 17 set the controls, and 10 leaves for the main menu in state 6.
                        if ((selected = playfield.getSelection()) == 1) {
                            setState(12);
                        }

                        if (selected == 2) {
                            soundEnabled = true;
                            musicEnabled = false;
                            effectsOnly = true;
                        } else if (selected == 3) {
                            soundEnabled = true;
                            musicEnabled = true;
                            effectsOnly = false;
                        } else if (selected == 4) {
                            soundEnabled = false;
                            musicEnabled = false;
                            effectsOnly = false;
                        }

                        if (selected == 16) {
                            altControl = false;
                        } else if (selected == 17) {
                            altControl = true;
                        } else if (selected == 10) {
                            setState(6);
                        }
                    }

                    // Repeated on every tick so the air sounds stay off while the menu is shown.
                    player.stopAirSounds();
                    break;
            // setState(12) has already dropped the menu, and resumeLevel then re-enters state 9.
            case 12:
                    // Finish level
                    resumeLevel();
                    break;
            case 13:
                    // The music is released, and four seconds after entry the main menu is
                    // rebuilt.
                    if (music != null) {
                        music.stop(0, true);
                        music.release(0);

                        music = null;
                    }

                    if (System.currentTimeMillis() > stateTime + 4000) {
                        setState(6);
                    }
                    break;
            case 14:
                    // In both tally states the music is released on the first tick, and the
                    // counters then drain on every tick.
                    if (music != null) {
                        music.stop(0, true);
                        music.release(0);

                        music = null;
                    }

                    drainScoreBars();
                    break;
            case 15:
                    if (music != null) {
                        music.stop(0, true);
                        music.release(0);

                        music = null;
                    }

                    drainTimeBars();
                    break;
            case 16:
                    // Two seconds after entering the exit state, midlet.showEndAd is called; until
                    // then each tick releases any remaining menu.
                    if (System.currentTimeMillis() > stateTime + 2000) {
                        midlet.showEndAd();
                    } else if (playfield != null) {
                        playfield.release();
                    }
                    break;
        }
    }

    // Draw game screen
    protected final void paint(Graphics graphics) {
        // Each case redraws the whole screen for its state.
        switch (state) {
            case 1:
            case 16:
                    // Clear the screen
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    if (logo != null) {
                        // Draw the logo
                        graphics.drawImage(logo,
                                           (getWidth() >> 1) - (logo.getWidth() >> 1),
                                           (getHeight() >> 1) - (logo.getHeight() >> 1),
                                           Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            // States 2 and 6 only clear the screen; the menu opened there is drawn once the
            // following state, 3 or 7, is active.
            case 2:
            case 6:
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    break;
            case 3:
                    // Clear the screen
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    if (playfield != null) {
                        playfield.draw(graphics,
                                       getWidth(),
                                       getHeight());
                    }
                    break;
            case 4:
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    int width = getWidth();
                    int height = getHeight();

                    if (texts[9] != null) {
                        int top = (height >> 1) - (fontSet.getCharHeight() >> 1);

                        // Centring uses half the character count times the character width, so an
                        // odd-length line sits half a character right of the exact centre.
                        int left = (width >> 1) - ((texts[9].length() >> 1) * fontSet.getCharWidth());

                        graphics.setColor(0x00FF0000);

                        if (scroller != null) {
                            scroller.draw(graphics, 0, top + (fontSet.getCharHeight() >> 1));
                        }

                        fontSet.drawString(graphics, texts[9], left, top);
                    }
                    break;
            case 5:
            case 13:
            case 14:
            case 15:
                    // Cache state
                    int states = state;

                    // Clear background
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    // Draw the splash image
                    graphics.drawImage(splashImage,
                                       (getWidth() >> 1) - (splashImage.getWidth() >> 1),
                                       0,
                                       Graphics.TOP | Graphics.LEFT);

                    if (states != 5
                        && (!getLanguagePath().equals("/en"))) {
                        // Draw the state text
                        String stateText = null;

                        if (states == 13) {
                            stateText = texts[68];
                        } else if (states == 14
                            || states == 15) {
                            stateText = texts[69];
                        }

                        fontSet.drawString(graphics,
                                           stateText,
                                           (getWidth() >> 1) - ((stateText.length() * fontSet.getCharWidth()) >> 1),
                                           (getHeight() >> 1) - ((fontSet.getCharHeight() + fontSet.getSpacing()) >> 1));
                    } else {
                        // Draw the title image
                        int xLeft = (getWidth() >> 1) - (titleImage.getWidth() >> 1);
                        // In state 5 the title sits an eighth of its height from the top; in the
                        // other states it is centred vertically.
                        int yTop2 = titleImage.getHeight() >> 3;

                        if (states != 5) {
                            yTop2 = (getHeight() >> 1) - (titleImage.getHeight() >> 1);
                        }

                        // Draw the title image
                        graphics.drawImage(titleImage,
                                           xLeft,
                                           yTop2,
                                           Graphics.TOP | Graphics.LEFT);
                    }

                    // Draw the intro help text
                    if (states == 5) {
                        long timer = System.currentTimeMillis();

                        // The help text appears after the same two seconds that keyPressed waits
                        // before it accepts keys in state 5.
                        if (timer > stateTime + 2000) {
                            // Draw the intro text
                            fontSet.drawText(graphics,
                                             texts[6],
                                             0,
                                             getHeight() - (fontSet.getCharHeight() << 2),
                                             getWidth(),
                                             getHeight(),
                                             0,
                                             texts[6].length());

                            // Draw the left key label
                            int yHelp = getHeight() - (fontSet.getCharHeight()
                                         + fontSet.getSpacing());

                            fontSet.drawString(graphics,
                                               texts[7],
                                               0,
                                               yHelp);

                            // Draw the right key label
                            fontSet.drawString(graphics,
                                               texts[8],
                                               getWidth() - (texts[8].length() * fontSet.getCharWidth()),
                                               yHelp);
                        }
                    } else if (states == 14) {
                        // Calculate scoreboard position
                        int yGap = fontSet.getCharHeight() + fontSet.getSpacing();
                        int oneChar = fontSet.getCharWidth();
                        int xLeft, xRight;
                        int yTop2, minutes;
                        int tmpTotal = 0;

                        // The rows start one line below the bottom edge of the vertically centred
                        // title and move down by one line height each.
                        yTop2 = (getHeight() >> 1) - (titleImage.getHeight() >> 1) + titleImage.getHeight() + yGap;

                        String treasureEntry = new StringBuffer().append(texts[36]).append(" ")
                                            .append(player.getScore()).append("/")
                                            .append(tileMap.getTreasureCount()).toString();

                        // Labels start at xLeft, which centres the treasure line, and numbers are
                        // right-aligned to xRight, two characters short of that line's end.
                        // Example: width 240, character width 8 and a 12-character line give xLeft
                        // 72 and xRight 152, so "6000" is drawn at 120.
                        xLeft = (getWidth() >> 1) - ((treasureEntry.length() * oneChar) >> 1);

                        xRight = xLeft + (treasureEntry.length() * oneChar) - (oneChar << 1);

                        fontSet.drawString(graphics, treasureEntry, xLeft, yTop2);

                        yTop2 += yGap;

                        String hits = Integer.toString(score);

                        fontSet.drawString(graphics,
                                           hits,
                                           (xRight) - (hits.length() * oneChar),
                                           yTop2);

                        yTop2 += yGap;

                        // The level time is split into minutes and seconds, with seconds padded to
                        // two digits, so 125000 ms shows as 2:05.
                        minutes = (int)(player.getLevelTime() / 60000);

                        int seconds = (int)((player.getLevelTime() - (minutes * 60000L)) / 1000);

                        String timeEntry;

                        if (seconds >= 10) {
                            timeEntry = new StringBuffer().append(Integer.toString(minutes)).append(":")
                                        .append(Integer.toString(seconds)).toString();
                        } else {
                            timeEntry = new StringBuffer().append(Integer.toString(minutes)).append(":0")
                                        .append(Integer.toString(seconds)).toString();
                        }

                        fontSet.drawString(graphics,
                                           new StringBuffer().append(texts[35]).append(" ").append(timeEntry).toString(),
                                           xLeft,
                                           yTop2);

                        yTop2 += yGap;

                        String bonus = Integer.toString(timeBonus);

                        fontSet.drawString(graphics,
                                           bonus,
                                           (xRight) - (bonus.length() * oneChar),
                                           yTop2);

                        yTop2 += yGap + fontSet.getSpacing();

                        graphics.setColor(0x00FF0000);

                        graphics.drawLine(0, yTop2, getWidth(), yTop2);

                        yTop2 += (fontSet.getSpacing() << 1);

                        // Works out to accumulatedTotal - score - timeBonus, so as those two
                        // drain, the shown total climbs from the previous running total to the new
                        // one. Example: 20000 before a 36000 level gives an accumulatedTotal of
                        // 56000, first shown as 20000.
                        tmpTotal = accumulatedTotal - total + (total - (score + timeBonus));

                        fontSet.drawString(graphics, texts[38], xLeft, yTop2);

                        yTop2 += yGap;

                        String totalPts = Integer.toString(tmpTotal);

                        fontSet.drawString(graphics,
                                           totalPts,
                                           (xRight) - (totalPts.length() * oneChar),
                                           yTop2);

                        // The continue label appears only once the tally has finished, the same
                        // condition keyPressed uses to move on.
                        if (tallyDone) {
                            // Continue button
                            yTop2 = getHeight() - (fontSet.getCharHeight()
                                     + fontSet.getSpacing());

                            fontSet.drawString(graphics,
                                               texts[20],
                                               0,
                                               yTop2);
                        }
                    } else if (states == 15) {
                        int yGap = fontSet.getCharHeight() + fontSet.getSpacing();
                        int oneChar = fontSet.getCharWidth();
                        int xLeft, xRight;
                        int yTop2;

                        yTop2 = (getHeight() >> 1) - (titleImage.getHeight() >> 1) + titleImage.getHeight() + yGap;

                        // restoreTotals started score at accumulatedFound, so this count rises
                        // from 0 as drainTimeBars lowers score.
                        int hits = (accumulatedFound
                               - score);

                        String treasureEntry = new StringBuffer().append(texts[36]).append(" ")
                                            .append(hits).append("/")
                                            .append(accumulatedTreasure).toString();

                        xLeft = (getWidth() >> 1) - ((treasureEntry.length() * oneChar) >> 1);

                        xRight = xLeft + (treasureEntry.length() * oneChar) - (oneChar << 1);

                        fontSet.drawString(graphics, treasureEntry, xLeft, yTop2);

                        yTop2 += yGap;

                        // The time likewise counts up toward the accumulated time as levelStart
                        // drains, formatted as in state 14.
                        long time = accumulatedTime
                                - levelStart;

                        int minutes = (int)(time / 60000);

                        int seconds = (int)((time - (minutes * 60000L)) / 1000);

                        String timeEntry;

                        if (seconds >= 10) {
                            timeEntry = new StringBuffer().append(Integer.toString(minutes)).append(":")
                                        .append(Integer.toString(seconds)).toString();
                        } else {
                            timeEntry = new StringBuffer().append(Integer.toString(minutes)).append(":0")
                                        .append(Integer.toString(seconds)).toString();
                        }

                        fontSet.drawString(graphics,
                                           new StringBuffer().append(texts[35]).append(" ").append(timeEntry).toString(),
                                           xLeft,
                                           yTop2);

                        yTop2 += yGap + fontSet.getSpacing();

                        graphics.setColor(0x00FF0000);

                        graphics.drawLine(0, yTop2, getWidth(), yTop2);

                        yTop2 += (fontSet.getSpacing() << 1);

                        fontSet.drawString(graphics,
                                           texts[38],
                                           xLeft,
                                           yTop2);

                        yTop2 += yGap;

                        // Rises from 0 to accumulatedTotal as total drains.
                        String killsTotal = Integer.toString(accumulatedTotal - total);

                        fontSet.drawString(graphics,
                                           killsTotal,
                                           (xRight) - (killsTotal.length() * oneChar),
                                           yTop2);

                        yTop2 += (yGap << 1);

                        int diff = getDifficulty();

                        if (diff < 2) {
                            diff += 1;
                        }

                        String difficulty = new StringBuffer().append(texts[28])
                                            .append(texts[29 + diff]).toString();

                        fontSet.drawString(graphics,
                                           difficulty,
                                           (getWidth() >> 1) - ((difficulty.length() * fontSet.getCharWidth()) >> 1),
                                           yTop2);

                        if (tallyDone) {
                            // Continue button
                            yTop2 = getHeight() - (fontSet.getCharHeight()
                                     + fontSet.getSpacing());

                            fontSet.drawString(graphics,
                                               texts[20],
                                               0,
                                               yTop2);
                        }
                    }
                    break;
            case 7:
                    // Clear the screen
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    // Draw the splash image
                    if (splashImage != null) {
                        graphics.drawImage(splashImage,
                                           (getWidth() >> 1) - (splashImage.getWidth() >> 1),
                                           0,
                                           Graphics.TOP | Graphics.LEFT);
                    }

                    if (titleImage != null
                        && titleReflection != null) {
                        // Draw the title image
                        graphics.drawImage(titleImage,
                                           (getWidth() >> 1) - (titleImage.getWidth() >> 1),
                                           0,
                                           Graphics.TOP | Graphics.LEFT);

                        // The reflection's top sits one title height plus one and a half character
                        // heights above the bottom, the space state 6 left free below the menu.
                        // The menu is drawn last, on top of both images.
                        int labelHeight = (fontSet.getCharHeight() + (fontSet.getCharHeight() >> 1));

                        // Draw the title reflection
                        graphics.drawImage(titleReflection,
                                           (getWidth() >> 1) - (titleImage.getWidth() >> 1),
                                           getHeight() - (titleImage.getHeight() + labelHeight),
                                           Graphics.TOP | Graphics.LEFT);
                    }

                    // Draw the menu
                    playfield.draw(graphics, getWidth(), getHeight());
                    break;
            case 8:
                    // Clear the screen
                    graphics.setColor(0x00000000);

                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    // Draw the splash image
                    if (splashImage != null) {
                        // Here the splash is drawn at the left edge rather than centred.
                        graphics.drawImage(splashImage,
                                           0,
                                           0,
                                           Graphics.TOP | Graphics.LEFT);
                    }

                    String levelNum = new StringBuffer().append(texts[57])
                                      .append(" ").append(Integer.toString(stage + 1)).toString();

                    // Center the level number
                    int xNum = (getWidth() >> 1) - ((levelNum.length() * fontSet.getCharWidth()) >> 1);

                    // Compute y-axis position
                    int yNum = (getHeight() >> 1) - (fontSet.getCharHeight() + fontSet.getSpacing());

                    // Draw the level number
                    fontSet.drawString(graphics,
                                       levelNum,
                                       xNum,
                                       yNum);

                    String levelName = texts[58 + stage];

                    // Center the level name
                    int xName = (getWidth() >> 1) - ((levelName.length() * fontSet.getCharWidth()) >> 1);

                    // Compute y-axis position
                    int yName = yNum + ((fontSet.getCharHeight() + fontSet.getSpacing()) << 1);

                    // Draw the level name
                    fontSet.drawString(graphics,
                                       levelName,
                                       xName,
                                       yName);

                    // Bottom-left prompt for the confirm keys that keyPressed accepts in state 8.
                    int yLbl = getHeight() - (fontSet.getCharHeight()
                            + fontSet.getSpacing());

                    // Press start button
                    fontSet.drawString(graphics,
                                       texts[17],
                                       0,
                                       yLbl);
                    break;
            // The camera is recomputed before drawing. The layers go back to front: back layer,
            // backdrop, player, middle, front, air meter, overlay and score board.
            case 9:
                    // Update the camera
                    updateCamera();

                    // Clear the background
                    graphics.setColor(0x00004080);
                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    // Render the back layer
                    tileMap.drawBack(graphics,
                                     cameraX,
                                     cameraY);

                    TileMap.drawBackdrop(graphics,
                                         cameraX,
                                         cameraY,
                                         getWidth(),
                                         getHeight());

                    // Render the player
                    player.draw(graphics);

                    // Render the middle layer
                    tileMap.drawMiddle(graphics,
                                       cameraX,
                                       cameraY);

                    // Render foreground
                    tileMap.drawFront(graphics,
                                      cameraX,
                                      cameraY);

                    // Render the player effects
                    player.drawAirMeter(graphics);

                    // Render the overlay
                    tileMap.drawOverlay(graphics);

                    // Render the score board
                    int tmState = player.getState();

                    // The score board is hidden while the player's state is 17 or 18.
                    if (!(tmState == 17 || tmState == 18)) {
                        scoreBoard.draw(graphics,
                                        getHeight());
                    }

                    if (texts[23] != null) {
                        fontSet.drawString(graphics,
                                           texts[23],
                                           getWidth() - ((fontSet.getCharWidth() * texts[23].length()) + fontSet.getSpacing()),
                                           getHeight() - (fontSet.getCharHeight()
                                            + fontSet.getSpacing()));
                    }
                    break;
            case 10:
            case 12:
                    // Clear the background
                    graphics.setColor(0x00004080);
                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    // Render the back layer
                    tileMap.drawBack(graphics,
                                     cameraX,
                                     cameraY);

                    TileMap.drawBackdrop(graphics,
                                         cameraX,
                                         cameraY,
                                         getWidth(),
                                         getHeight());

                    // Render the player
                    player.draw(graphics);

                    // Render the middle layer
                    tileMap.drawMiddle(graphics,
                                       cameraX,
                                       cameraY);

                    // Render foreground
                    tileMap.drawFront(graphics,
                                      cameraX,
                                      cameraY);

                    // Render the score board
                    scoreBoard.draw(graphics,
                                    getHeight());
                    break;
            case 11:
                    // Clear the background
                    graphics.setColor(0x00004080);
                    graphics.fillRect(0, 0, getWidth(), getHeight());

                    // Render the back layer
                    tileMap.drawBack(graphics,
                                     cameraX,
                                     cameraY);

                    TileMap.drawBackdrop(graphics,
                                         cameraX,
                                         cameraY,
                                         getWidth(),
                                         getHeight());

                    // Render the player
                    player.draw(graphics);

                    // Render the middle layer
                    tileMap.drawMiddle(graphics,
                                       cameraX,
                                       cameraY);

                    // Render foreground
                    tileMap.drawFront(graphics,
                                      cameraX,
                                      cameraY);

                    // Render the score board
                    scoreBoard.draw(graphics,
                                    getHeight());

                    // Draw the menu screen
                    playfield.draw(graphics,
                                   getWidth(),
                                   getHeight());
                    break;
        }
    }

    // Handle key press
    protected final void keyPressed(int keyCode) {
        // Keys go to the menu in states 3, 7 and 11, to the player in state 9, and to the confirm
        // logic in states 5, 8, 14 and 15; every other state ignores them.
        switch (state) {
            case 3:
            case 7:
            case 11:
                    if (playfield != null) {
                        playfield.handleKey(keyCode);
                    }

                    break;
            case 5:
                    // Keys count only after two seconds in state 5. Confirm or accept turns sound
                    // on, cancel or decline turns it off, and both open the main menu.
                    if (System.currentTimeMillis() > stateTime + 2000) {
                        if (keyCode == GameConfig.getConfirmKey()
                            || keyCode == GameConfig.getAcceptKey()) {
                            soundEnabled = true;

                            setState(6);
                        } else if (keyCode == GameConfig.getCancelKey()
                                   || keyCode == GameConfig.getDeclineKey()) {
                            soundEnabled = false;

                            setState(6);
                        }
                    }
                    break;
            case 8:
                    // Only the first confirm counts until update has started the level, and keys
                    // are ignored while paused.
                    if (!pendingConfirm) {
                        if (!isPaused()) {
                            if (keyCode == GameConfig.getConfirmKey()
                                || keyCode == GameConfig.getFireKey()
                                || keyCode == GameConfig.getSelectKey()) {
                                // Level confirmed
                                pendingConfirm = true;
                            }
                        }
                    }
                    break;
            case 9:
                    // Key codes are handed to the player unprocessed; releases go through
                    // setPendingKeyB.
                    player.setPendingKeyA(keyCode);
                    break;
            case 14:
                    // The first confirm skips the drain by zeroing both counters. The next confirm
                    // moves on: to the next stage's caption while stage is below 9, otherwise to
                    // the final tally, so stages run from 0 to 9.
                    if (tallyDone) {
                        if (keyCode == GameConfig.getConfirmKey()
                            || keyCode == GameConfig.getFireKey()
                            || keyCode == GameConfig.getSelectKey()) {
                            tallyDone = false;

                            if (stage < 9) {
                                stage += 1;

                                setState(8);
                            } else {
                                setState(15);
                            }
                        }
                    } else {
                        if (keyCode == GameConfig.getConfirmKey()
                            || keyCode == GameConfig.getFireKey()
                            || keyCode == GameConfig.getSelectKey()) {
                            score = 0;
                            timeBonus = 0;

                            tallyDone = true;
                        }
                    }
                    break;
            case 15:
                    // After the final tally, a confirm raises the difficulty by one up to 2,
                    // clears the stage and totals, saves and returns to the main menu. Before the
                    // tally ends, a confirm zeroes the three counters so the full totals show at
                    // once.
                    if (tallyDone) {
                        if (keyCode == GameConfig.getConfirmKey()
                            || keyCode == GameConfig.getFireKey()
                            || keyCode == GameConfig.getSelectKey()) {
                            int diff = getDifficulty();

                            if (diff < 2) {
                                diff += 1;

                                difficulty = diff;
                            }

                            // Reset accumulated stats
                            stage = 0;
                            // The totals are cleared so the next run starts from stage 0 at the
                            // raised difficulty, and the save is written before the menu opens.
                            accumulatedTreasure = 0;
                            accumulatedFound = 0;
                            accumulatedTotal = 0;
                            accumulatedTime = 0;

                            saveProgress(false, false);

                            setState(6);
                        }
                    } else {
                        if (keyCode == GameConfig.getConfirmKey()
                            || keyCode == GameConfig.getFireKey()
                            || keyCode == GameConfig.getSelectKey()) {
                            score = 0;
                            levelStart = 0;
                            total = 0;

                            tallyDone = true;
                        }
                    }

                    break;
        }
    }

    // Handle key release
    protected final void keyReleased(int keyCode) {
        switch (state) {
            case 9:
                    // Forward to the player
                    player.setPendingKeyB(keyCode);
                    break;
        }
    }

    // Handle pause event
    protected final void hideNotify() {
        // On hide the game pauses, and the MIDlet then clears its displayed screen and reports
        // itself paused.
        if (pause()) {
            midlet.showScreen(null);

            midlet.notifyPaused();
        }
    }

    // Handle resume event
    protected final void showNotify() {
        // When resume succeeds, the MIDlet is asked to resume.
        if (resume()) {
            midlet.resumeRequest();
        }
    }

    // Pause game state
    public final boolean pause() {
        // Only the first call does any work; a call while already paused just returns true. The
        // work depends on the current state.
        if (!isPaused()) {
            paused = true;

            midlet.setPaused(true);

            switch (state) {
                // Loading is abandoned; releaseAssets clears everything so the next state 4 tick
                // starts over.
                case 4:
                        releaseAssets();
                        break;
                case 7:
                        if (playfield != null) {
                            playfield.suspend();
                        }
                        break;
                // Does the same bookkeeping as state 10: the air sounds stop and the interruption
                // time is recorded. With music on, the track is released; otherwise, in
                // effects-only mode, the player's effects are cleared.
                case 9:
                        player.stopAirSounds();

                        levelStart = System.currentTimeMillis();

                        if (musicEnabled && music != null) {
                            music.release(0);

                            music = null;
                            break;
                        }

                        if (isEffectsOnly()) {
                            player.clearEffects(true);
                        }
                        break;
                // Runs the state 10 tick at once, so the in-level menu is open before the app goes
                // to the background.
                case 10:
                        update();
                        break;
                // A pause while returning to play reopens the menu and switches to state 11, so
                // play does not resume on its own.
                case 12:
                        if (playfield == null) {
                            if (!openMenu(0, 0,
                                          getWidth(),
                                          getHeight(),
                                          true,
                                          continued,
                                          false,
                                          false)) {
                                setState(16);
                                break;
                            }
                        }
                        setState(11);
                        break;
                // Runs the exit tick, which calls showEndAd once two seconds have passed.
                case 16:
                        update();
                        break;
            }
        }

        return isPaused();
    }

    // Resume game state
    public final boolean resume() {
        // Mirrors pause: it clears the flag first, rebuilds what pause released, then tells the
        // MIDlet it is no longer paused.
        if (isPaused()) {
            paused = false;

            switch (state) {
                // A suspended main menu is reactivated; if there is none, state 6 rebuilds it on
                // the next tick.
                case 7:
                        if (playfield != null) {
                            playfield.activate(this);
                        } else {
                            // Rebuild the menu
                            setState(6);
                        }
                        break;
                // Reloads what pause released for play, either the music track or, in effects-only
                // mode, the four player effects. It then opens the in-level menu in state 11, so
                // the player chooses when to continue.
                case 9:
                        if (musicEnabled && music == null) {
                            music = new SpriteGroup();

                            loadMusicTracks(music, 1, "/g", "audio/midi");
                        } else {
                            if (isEffectsOnly()) {
                                // Load level effects
                                player.loadEffects(4, "/pl", "audio/amr");
                            }
                        }

                        // Load playfield
                        if (!openMenu(0, 0,
                                      getWidth(),
                                      getHeight(),
                                      true,
                                      continued,
                                      false,
                                      false)) {
                            // If the menu cannot open, play resumes directly.
                            resumeLevel();
                            break;
                        }

                        setState(11);
                        break;
            }

            midlet.setPaused(false);
        }

        // Returns true whenever the game is not paused afterwards, including when resume was
        // called while already running.
        return !isPaused();
    }
}
