/*
 * Runs one player character as a numbered state machine over a 24-pixel tile map, together with
 * its sprites, sounds, score, coins and air meter. The order of calls is initialize, then
 * loadSprites and loadSounds or loadEffects, then spawnAt, and after that update and draw once per
 * frame. update consumes buffered keys through processInput and runs the update method chosen by
 * the current state. It then checks air, hazards, items, coins and the exit, and moves the camera.
 * setState is the one place that loads the per-state speeds, resets timers and selects the
 * animation. The update methods and TileMap collision queries share the posX/posY, speedX/speedY
 * and timer fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Player.java
 * Controlla lo stato, gli effetti e tutti i movimenti del player
 */
public final class Player
{
    // --- Costanti di movimento (caricate da player.cfg) ---
    private int standSpeedX, standSpeedY;
    private int runSpeedX, runSpeedY;
    private int jumpSpeedX, jumpSpeedY;
    private int swimSpeedX, swimSpeedY;
    private int fallSpeedX, fallSpeedY;
    private int ladderSpeedX, ladderSpeedY;
    private int landSpeedX, landSpeedY;
    private int stopSpeedX, stopSpeedY;
    /**
     * sprite holds 23 animation slots: 0 to 11 are loaded from the sheet and 12 to 22 are
     * transformed copies. stunnedSprite is a one-slot overlay that is drawn while stunned is true.
     */
    private AnimatedSprite sprite = null, stunnedSprite = null;
    /**
     * Gates all drawing in draw. update flips it every frame while blinking is set and restores it
     * to true once the blink window ends.
     */
    private boolean visible;
    /**
     * Sound slots. loadSounds replaces this group, loadEffects creates it only when it is null,
     * and clearEffects(true) releases the slots and sets it back to null.
     */
    private SpriteGroup effects = null;
    /**
     * Map-space position of the sprite's top-left corner. TileMap collision and tile queries use
     * it, and vertical moves go through setPosY so that cameraY shifts with them.
     */
    private int posX, posY;             // coordinate tileMap in pixel
    /**
     * Screen position where the sprite is drawn. updateCamera eases it toward a target each frame,
     * and setPosY moves cameraY by the same amount as posY in the meantime.
     */
    private int cameraX, cameraY;       // coordinate assolute schermo in pixel
    private int viewWidth, viewHeight;  // dimensioni viewport in pixel
    /**
     * Step sizes without a sign. Run and slide apply the sign from facingRight, climb and hook
     * store signed values, and the swim states pass them to TileMap.move, which can rewrite them.
     */
    private int speedX, speedY;         // velocità in pixel per frame
    private boolean facingRight;        // se il player e' orientato a destra
    private boolean onGround;
    /**
     * Current heading of the swim states, coded per axis: 0 means none, dirX 1 is left and 2 is
     * right, dirY 1 is up and 2 is down. For example, moveUp requests (0,1) and the down-right key
     * requests (2,2).
     */
    private int dirX, dirY;             // direzione corrente lungo X e Y
    /**
     * Heading requested by input. updateSwim and updateDrift call updateTurn while dirX/dirY
     * differ from these values, so the sprite rotates one step per tick until they match.
     */
    private int prevDirX, prevDirY;     // direzione richiesta lungo X e Y
    /**
     * Sense of rotation used by updateTurn. processInput and moveUp copy it from transitionTable
     * before each turn, and alt control sets it directly from left or right.
     */
    private boolean flipFlag;           // verso della rotazione
    /**
     * Time in milliseconds before which updateTurn makes no further rotation step. This spaces the
     * steps 125 ms apart, or 250 ms under alt control.
     */
    private long nextTick;              // temporizzatore per le transizioni degli stati
    /**
     * Set by updateLand after a long fall and cleared by update 3000 ms after stunStart. While
     * set, it halves run and ladder steps, turns a jump into standing, and draws the overlay.
     */
    private boolean stunned;            // true mentre lo sprite stunned e' visibile
    private long stunStart;             // timestamp di ingresso nello stato stunned
    private int state, prevState;       // stato corrente e stato precedente
    /**
     * Jump arc read at spawn. Each jump step moves a quarter of jumpRangeX horizontally, and the
     * sprite rises half of jumpRangeY per step while it is within the first half of the range.
     */
    private int jumpRangeX, jumpRangeY; // larghezza e altezza del range di salto
    /**
     * Origin of the current jump, captured on its first updateJump frame. Wall and platform
     * contacts shift startX by a quarter range so that the arc's midpoint test follows the blocked
     * position.
     */
    private int startX, startY;
    private boolean startFacing;
    /**
     * First-frame guard of updateJump. It is cleared whenever a jump ends by a ledge grab,
     * landing, falling or water, so the next jump captures a fresh origin.
     */
    private boolean initialized;
    /**
     * First-frame guard shared by updateClimb and updateHook. It is cleared when either animation
     * completes.
     */
    private boolean launched;
    /**
     * Set by the jump landing code. When it is true, the climb plays every frame from the lowest
     * ledge position. When it is false, updateClimb skips the first frame and spreads the motion
     * over one fewer frame.
     */
    private boolean fromAbove;
    /**
     * Platform index grabbed by moveUp, and its last seen position. updateHook adds the platform's
     * movement since the previous step to the sprite.
     */
    private int hookTile;
    private int hookX, hookY;
    /**
     * Whether the sprite is in water. Most update methods recompute it. update passes it to
     * airMeter.setActive, and checkHit uses it to choose between the two death states.
     */
    private boolean submerged;
    /**
     * Start time shared by several states: run, jump, climb, ladder transitions, landing, slide,
     * death and exit delays. Any setState that resets it also restarts another state's wait.
     */
    private long timer;
    private long duration;
    private JClosure airMeter = null;
    private boolean blinking;
    private long blinkStart;
    private int coins;
    private int score;
    private long levelTime;
    /**
     * Y from which the current jump or fall began. updateLand compares it with the landing Y to
     * decide on a stun or a fatal fall, and enterWater uses it to choose the entry speed.
     */
    private int fallStartY;             // coordinata Y da cui il player ha iniziato a cadere
    /**
     * Once set by checkExit, update stops running states and, after 500 ms, switches callbacks to
     * state 14.
     */
    private boolean atExit;
    private GameScreen callbacks;
    private TileMap tileMap;
    private ScoreBoard hud;
    private GameConfig config;
    // ======================================================================
    // Gestione tasti
    // ======================================================================
    private int pendingKeyA;    // primo tasto in lista di attesa
    private int pendingKeyB;    // secondo tasto in lista di attesa
    /**
     * Keys held back while a transitional state runs. updateLand and updateLadderOnOff feed them
     * back into the pending slots and call processInput again. An 8192 in keyNow marks a fall that
     * started from another state.
     */
    private int keyNow;         // primo tasto rinviato
    private int keyNext;        // secondo tasto rinviato
    // ======================================================================
    // Stato camminata / indice di animazione
    // ======================================================================
    private int stateRow;
    /**
     * transitionTable[from][to] gives the flipFlag for a turn from grid cell "from" to grid cell
     * "to". For example, going from left (3) to up (1) reads row 3, column 1, which is true.
     */
    private boolean[][] transitionTable =
    {
        {true, true, true, false, true, true, false, false, true},
        {false, true, true, false, true, true, false, true, true},
        {false, false, true, false, true, true, true, true, true},
        {true, true, true, true, true, true, false, false, false},
        {true, true, true, true, true, true, true, true, true},
        {false, false, false, true, true, true, true, true, true},
        {true, true, true, true, true, false, true, false, false},
        {true, true, false, true, true, false, true, false, false},
        {true, false, false, true, true, false, true, true, true}
    };
    // ======================================================================
    // Dimensioni caratteristiche sprite
    // ======================================================================
    private static final int spriteWidth()  { return 24; }
    private static final int spriteHeight(){ return 36; }
    public final int getPosX() { return posX; }
    /**
     * Moves the camera by the same delta so the sprite stays at the same screen spot until
     * updateCamera runs. For example, posY 100 to newY 110 gives delta -10, so cameraY grows by
     * 10.
     */
    private final void setPosY(int newY)
    {
        int delta = posY - newY;
        cameraY = getCameraY() - delta;
        posY = newY;
    }
    public final int getPosY() { return posY; }
    public final int getCameraX() { return cameraX; }
    public final int getCameraY() { return cameraY;}
    public final boolean isFacingRight() { return facingRight; }
    /**
     * Maps a state number to an animation slot. When the sprite faces left it picks the mirrored
     * slot, such as 12 for 2. Cases 7 and 12 keep the current animation. Case 10 also sets speedY
     * so the whole ladder animation covers one sprite height, for example 36 / 6 frames = 6 pixels
     * per frame.
     */
    private final void setAnimation(int anim)
    {
        int animId = 0;
        boolean faceRight = isFacingRight();
        int apply = 1;
        switch (anim)
        {
            case -1:
                animId = 0;
                break;
            case 0:
                animId = 0;
                break;
            case 1:
                if (faceRight) { animId = 2; } else { animId = 12; }
                break;
            case 2:
                if (faceRight) { animId = 3; } else { animId = 13; }
                break;
            case 3:
            case 4:
                if (faceRight) { animId = 10; } else { animId = 22; }
                break;
            case 5:
            case 6:
                int dx = dirX;
                int dy = dirY;
                // Picks the swim slot that matches the heading. For example, (0,1) uses base slot
                // 5 and (2,2) uses 19, the mirrored copy of slot 6.
                if (dx == 0)
                {
                    if (dy == 1) { animId = 5; }
                    else         { animId = 15; }
                }
                else if (dx == 1)
                {
                    if (dy == 0)       { animId = 16; }
                    else if (dy == 1) { animId = 19; }
                    else                { animId = 18; }
                }
                else
                {
                    if (dy == 0)       { animId = 14; }
                    else if (dy == 1) { animId = 6; }
                    else                { animId = 17; }
                }
                break;
            case 7:
                apply = 0;
                break;
            case 8:
            case 13:
            case 17:
            case 18:
                animId = 7;
                break;
            case 9:
            case 11:
                if (faceRight) { animId = 8; } else { animId = 21; }
                break;
            case 10:
                animId = 9;
                sprite.selectAnimation(9);
                speedX = 0;
                speedY = spriteHeight() / sprite.getFrameCount();
                sprite.setCurrentFrame(0);
                apply = 0;
                break;
            case 12:
                apply = 0;
                break;
            case 14:
            case 15:
                animId = 4;
                break;
            case 16:
                animId = 1;
                break;
            case 19:
                animId = 11;
                break;
        }
        if (apply != 0) { sprite.selectAnimation(animId); }
    }
    /**
     * Acts only on state 5. It sets the swim speed on each axis that is moving and faces left for
     * dirX 1. A dirY of 1 (up) sets onGround to true, which is the upward flag later passed to
     * TileMap.move.
     */
    private void setMoveState(int moveState, int moveX, int moveY)
    {
        if (moveState == 5)
        {
            state = moveState;
            if (moveX == 0) { speedX = 0; }
            else if (moveX == 1) { speedX = swimSpeedX; facingRight = false; }
            else { speedX = swimSpeedX; facingRight = true; }
            if (moveY == 0) { speedY = 0; }
            else if (moveY == 1) { speedY = swimSpeedY; onGround = true; }
            else { speedY = swimSpeedY; onGround = false; }
        }
    }
    /**
     * Applies a new state. It loads that state's speeds, resets the timers it needs and selects
     * the animation, and it records the old state in prevState only after setAnimation has run.
     * Because it starts with state = newState, later getState calls inside the same update see the
     * new value right away.
     */
    private void setState(int newState)
    {
        int oldState = state;
        state = newState;
        switch (state)
        {
            case -1:
                speedX = 0;
                speedY = 0;
                submerged = false;
                break;
            case 0:
                speedX = standSpeedX;
                speedY = standSpeedY;
                break;
            case 1:
                speedX = runSpeedX;
                speedY = runSpeedY;
                timer = System.currentTimeMillis();
                break;
            case 2:
                speedX = jumpSpeedX;
                speedY = jumpSpeedY;
                fallStartY = getPosY();
                // Starting a jump discards any key held in keyNow, so a key deferred earlier does
                // not replay when the jump ends.
                keyNow = 4096;
                break;
            case 3:
                speedX = 0;
                speedY = 0;
                break;
            case 4:
                speedX = 0;
                speedY = 0;
                break;
            case 5:
                setMoveState(5, dirX, dirY);
                break;
            case 6:
                // Drifting faces the sprite along its horizontal heading: dirX 1 faces left, and 0
                // or 2 face right.
                if (dirX == 1) { facingRight = false; }
                else { facingRight = true; }
                break;
            case 7:
                speedX = 0;
                speedY = 0;
                break;
            case 8:
            case 13:
                speedX = fallSpeedX;
                speedY = fallSpeedY;
                fallStartY = getPosY();
                // A fall that does not come from a jump or from standing leaves the 8192 marker.
                // When the landing ends, updateLand turns it into the key for the facing
                // direction.
                if (oldState != 2 && oldState != 0) { keyNow = 8192; }
                break;
            case 9:
                speedX = ladderSpeedX;
                speedY = ladderSpeedY;
                break;
            case 10:
                timer = System.currentTimeMillis();
                break;
            case 11:
                speedX = 0;
                speedY = 0;
                break;
            case 14:
                speedX = landSpeedX;
                speedY = landSpeedY;
                break;
            case 15:
                speedX = 0;
                speedY = 0;
                break;
            case 16:
                speedX = stopSpeedX;
                speedY = stopSpeedY;
                timer = System.currentTimeMillis();
                break;
            case 17:
            case 18:
            case 19:
                // The first entry into any death state stops movement and starts the death timer.
                // Moving between states 17, 18 and 19 keeps the original timer, and state 19 also
                // lowers the sprite by 12 pixels.
                if (oldState != 17 && oldState != 18 && oldState != 19)
                {
                    if (state == 19) { setPosY(getPosY() + 12); }
                    speedX = 0;
                    speedY = 0;
                    timer = System.currentTimeMillis();
                }
                break;
        }
        setAnimation(state); 
        prevState = oldState; 
    }
    public final int getState() { return state; }
    private final void addCoin()
    {
        coins++;
        hud.setCoins(coins);
    }
    private final void removeCoin()
    {
        coins--;
        hud.setCoins(coins);
    }
    public final int getScore() { return score; }
    /**
     * Adds or subtracts the amount and pushes the new total to the score board.
     */
    private void adjustScore(int amount, boolean add) 
    { 
        if (add) { score += amount; } 
        else  { score -= amount; } 
        hud.setScore(score);
    }
    public final long getLevelTime()
    {
        return levelTime;
    }
    /**
     * Gives the Y a quarter of the sprite height below y, which is 36 >> 2 = 9. For example, y 100
     * gives 109. Every isSubmerged call passes this value.
     */
    private static int feetOffset(int y) { return y + (spriteHeight() >> 2); }
    // ======================================================================
    // Inizializzazione
    // ======================================================================
    public final boolean initialize(GameScreen callbacks, TileMap tl, ScoreBoard hud, GameConfig playerConfig, int w, int h)
    {
        this.callbacks = callbacks;
        tileMap = tl;
        this.hud = hud;
        config = playerConfig;
        viewWidth = w;
        viewHeight = h;
        // costanti di movimento dal file di configurazione
        standSpeedX = config.getInt("/player.cfg", "SPEED_STAND_X");
        standSpeedY = config.getInt("/player.cfg", "SPEED_STAND_Y");
        runSpeedX = config.getInt("/player.cfg", "SPEED_RUN_X");
        runSpeedY = config.getInt("/player.cfg", "SPEED_RUN_Y");
        jumpSpeedX = config.getInt("/player.cfg", "SPEED_JUMP_X");
        jumpSpeedY = config.getInt("/player.cfg", "SPEED_JUMP_Y");
        swimSpeedX = config.getInt("/player.cfg", "SPEED_SWIM_X");
        swimSpeedY = config.getInt("/player.cfg", "SPEED_SWIM_Y");
        fallSpeedX = config.getInt("/player.cfg", "SPEED_FALL_X");
        fallSpeedY = config.getInt("/player.cfg", "SPEED_FALL_Y");
        ladderSpeedX = config.getInt("/player.cfg", "SPEED_LADDER_X");
        ladderSpeedY = config.getInt("/player.cfg", "SPEED_LADDER_Y");
        landSpeedX = config.getInt("/player.cfg", "SPEED_LAND_X");
        landSpeedY = config.getInt("/player.cfg", "SPEED_LAND_Y");
        stopSpeedX = config.getInt("/player.cfg", "SPEED_STOP_X");
        stopSpeedY = config.getInt("/player.cfg", "SPEED_STOP_Y");

        airMeter = new JClosure(this);
        return true;
    }
    // ======================================================================
    // Caricamento sprite
    // ======================================================================
    public final boolean loadSprites(String spritePath, String stunnedSpritePath, String airIconPath)
    {
        // The sprite object is created only once. Calling loadSprites again reuses it and adds the
        // animations again. A false return stops loading at the first failing step.
        if (sprite == null)
        {
            sprite = new AnimatedSprite();
            if (!sprite.create(23)) { return false; }
        }
        // animazioni base primitive
        if (!sprite.addAnimation(0, spritePath, config.getInt("/player.cfg", "SPRITE_STAND_X"), config.getInt("/player.cfg", "SPRITE_STAND_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_STAND_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_STAND_TIME"), config.getInt("/player.cfg", "SPRITE_STAND_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_STAND_RESET"))) { return false; }
        if (!sprite.addAnimation(1, spritePath, config.getInt("/player.cfg", "SPRITE_STOP_X"), config.getInt("/player.cfg", "SPRITE_STOP_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_STOP_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_STOP_TIME"), config.getInt("/player.cfg", "SPRITE_STOP_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_STOP_RESET"))) { return false; }
        if (!sprite.addAnimation(2, spritePath, config.getInt("/player.cfg", "SPRITE_RUN_X"), config.getInt("/player.cfg", "SPRITE_RUN_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_RUN_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_RUN_TIME"), config.getInt("/player.cfg", "SPRITE_RUN_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_RUN_RESET"))) { return false; }
        if (!sprite.addAnimation(3, spritePath, config.getInt("/player.cfg", "SPRITE_JUMP_X"), config.getInt("/player.cfg", "SPRITE_JUMP_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_JUMP_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_JUMP_TIME"), config.getInt("/player.cfg", "SPRITE_JUMP_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_JUMP_RESET"))) { return false; }
        if (!sprite.addAnimation(4, spritePath, config.getInt("/player.cfg", "SPRITE_LAND_X"), config.getInt("/player.cfg", "SPRITE_LAND_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_LAND_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_LAND_TIME"), config.getInt("/player.cfg", "SPRITE_LAND_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_LAND_RESET"))) { return false; }
        if (!sprite.addAnimation(5, spritePath, config.getInt("/player.cfg", "SPRITE_SWIM_S_X"), config.getInt("/player.cfg", "SPRITE_SWIM_S_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_SWIM_S_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_SWIM_S_TIME"), config.getInt("/player.cfg", "SPRITE_SWIM_S_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_SWIM_S_RESET"))) { return false; }
        if (!sprite.addAnimation(6, spritePath, config.getInt("/player.cfg", "SPRITE_SWIM_A_X"), config.getInt("/player.cfg", "SPRITE_SWIM_A_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_SWIM_A_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_SWIM_A_TIME"), config.getInt("/player.cfg", "SPRITE_SWIM_A_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_SWIM_A_RESET"))) { return false; }
        if (!sprite.addAnimation(7, spritePath, config.getInt("/player.cfg", "SPRITE_FALL_X"), config.getInt("/player.cfg", "SPRITE_FALL_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_FALL_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_FALL_TIME"), config.getInt("/player.cfg", "SPRITE_FALL_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_FALL_RESET"))) { return false; }
        if (!sprite.addAnimation(8, spritePath, config.getInt("/player.cfg", "SPRITE_LADDER_X"), config.getInt("/player.cfg", "SPRITE_LADDER_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_LADDER_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_LADDER_TIME"), config.getInt("/player.cfg", "SPRITE_LADDER_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_LADDER_RESET"))) { return false; }
        if (!sprite.addAnimation(9, spritePath, config.getInt("/player.cfg", "SPRITE_LADDER_ONOFF_X"), config.getInt("/player.cfg", "SPRITE_LADDER_ONOFF_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_LADDER_ONOFF_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_LADDER_ONOFF_TIME"), config.getInt("/player.cfg", "SPRITE_LADDER_ONOFF_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_LADDER_ONOFF_RESET"))) { return false; }
        if (!sprite.addAnimation(10, spritePath, config.getInt("/player.cfg", "SPRITE_CLIMB_X"), config.getInt("/player.cfg", "SPRITE_CLIMB_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_CLIMB_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_CLIMB_TIME"), config.getInt("/player.cfg", "SPRITE_CLIMB_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_CLIMB_RESET"))) { return false; }
        if (!sprite.addAnimation(11, spritePath, config.getInt("/player.cfg", "SPRITE_DEATH_X"), config.getInt("/player.cfg", "SPRITE_DEATH_Y"), 
                spriteWidth(), spriteHeight(), config.getInt("/player.cfg", "SPRITE_DEATH_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_DEATH_TIME"), config.getInt("/player.cfg", "SPRITE_DEATH_TYPE"), 
                config.getFlag("/player.cfg", "SPRITE_DEATH_RESET"))) { return false; }
        // animazioni derivate
        if (!sprite.deriveAnimation(2, 12, Sprite.TRANS_MIRROR)) { return false; }
        if (!sprite.deriveAnimation(3, 13, Sprite.TRANS_MIRROR)) { return false; }
        if (!sprite.deriveAnimation(5, 14, Sprite.TRANS_ROT90)) { return false; }
        if (!sprite.deriveAnimation(5, 15, Sprite.TRANS_ROT180)) { return false; }
        if (!sprite.deriveAnimation(5, 16, Sprite.TRANS_MIRROR_ROT270)) { return false; }
        if (!sprite.deriveAnimation(6, 17, Sprite.TRANS_ROT90)) { return false; }
        if (!sprite.deriveAnimation(6, 18, Sprite.TRANS_MIRROR_ROT270)) { return false; }
        if (!sprite.deriveAnimation(6, 19, Sprite.TRANS_MIRROR)) { return false; }
        if (!sprite.deriveAnimation(7, 20, Sprite.TRANS_MIRROR)) { return false; }
        if (!sprite.deriveAnimation(8, 21, Sprite.TRANS_MIRROR)) { return false; }
        if (!sprite.deriveAnimation(10, 22, Sprite.TRANS_MIRROR)) { return false; }

        if (stunnedSprite == null)
        {
            stunnedSprite = new AnimatedSprite();           
            if (!stunnedSprite.create(1)) { return false; }
        }
        // The overlay frame is square, because spriteWidth is passed as both width and height,
        // giving 24x24 pixels.
        if (!stunnedSprite.addAnimation(0, stunnedSpritePath, 0, 0, spriteWidth(), spriteWidth(), config.getInt("/player.cfg", "SPRITE_STUNNED_FRAMES"), 
                config.getDuration("/player.cfg", "SPRITE_STUNNED_TIME"), config.getInt("/player.cfg", "SPRITE_STUNNED_TYPE"), config.getFlag("/player.cfg", "SPRITE_STUNNED_RESET")))
        { return false; }

        if (!airMeter.loadIcon(airIconPath)) { return false; }
        return true;
    }
    /**
     * Always builds a new effect group with count slots. Slots 0 and 1 are loaded with kind 1 and
     * the rest with kind 2, from basePath plus the index, for example "snd" + 0 gives "snd0". It
     * returns false at the first failure.
     */
    public final boolean loadSounds(GameScreen callbacks, int count, String basePath, String contentType)
    {
        effects = new SpriteGroup();
        if (!effects.create(callbacks, count)) { return false; }

        for (int i = 0; i < count; i++)
        {
            int kind;
            if (i < 2) { kind = 1; }
            else { kind = 2; }
            if (!effects.load(i, basePath + i, contentType, kind)) { return false; }
        }

        return true;
    }
    // ======================================================================
    // Spawn al punto specificato
    // ======================================================================
    public final boolean spawnAt(int startX, int startY)
    {
        // Resets everything for a new life. The sprite faces right, heads right with dirY 1,
        // stands, and is placed 12 pixels below the given Y. The cameraY assignment after setPosY
        // replaces the shift that setPosY applied to the camera.
        visible = true;
        posX = startX;
        setPosY(startY + 12);
        cameraX = viewWidth >> 2;
        cameraY = viewHeight - (spriteHeight() >> 2);
        speedX = 0;
        speedY = 0;
        facingRight = true;
        onGround = true;
        dirX = 2;
        dirY = 1;
        flipFlag = true;
        stunned = false;
        setState(0);
        jumpRangeX = config.getInt("/player.cfg", "JUMP_RANGE_X");
        jumpRangeY = config.getInt("/player.cfg", "JUMP_RANGE_Y");
        // The air meter's second argument comes from the difficulty: 35 for levels 0 and 1, and 30
        // for any other level.
        if (callbacks.getDifficulty() == 0) { airMeter.reset(6, 35); }
        else if (callbacks.getDifficulty() == 1) { airMeter.reset(6, 35); }
        else { airMeter.reset(6, 30); }
        blinking = false;
        blinkStart = 0;
        coins = 0;  // azzera i crediti
        score = 0;  // azzera i punti
        levelTime = 0;
        fallStartY = getPosY();
        atExit = false;
        // Empties both pending key slots with the 4096 marker so that no key from before the spawn
        // is processed.
        setPendingKeyA(4096);
        setPendingKeyB(4096);
        stateRow = 0;
        updateCamera();
        return false;
    }
    // ======================================================================
    // Aggiornamenti per stato
    // ======================================================================
    private int getMoveMode()
    {
        int dy = dirY;
        int dx = dirX;
        int result;
        if (dy == 0) { result = 1; }
        else if (dx == 0) { result = 0; }
        else { result = 2; }
        return result;
    }
    /**
     * A horizontal heading turns the sprite sideways, so the box becomes 36 wide and 24 tall. For
     * diagonals only dirY changes the result: up (1) gives width 24 and down (2) gives 36.
     */
    private int getBoxWidth()
    {
        int mode;
        if ((mode = getMoveMode()) == 0) { return spriteWidth(); }
        else if (mode == 1) { return spriteHeight(); }
        else
        {
            int dx = dirX;
            int dy = dirY;
            if (dx == 1)
            {
                if (dy == 1) { return spriteWidth(); }
                else { return spriteHeight(); }
            }
            else
            {
                if (dy == 1) { return spriteWidth(); }
                else { return spriteHeight(); }
            }
        }
    }
    /**
     * The mirror of getBoxWidth. It returns 24 for horizontal headings and 36 for vertical ones,
     * and for diagonals it returns 36 when dirY is 1.
     */
    private int getBoxHeight()
    {
        int mode;
        if ((mode = getMoveMode()) == 0) { return spriteHeight(); }
        else if (mode == 1) { return spriteWidth(); }
        else
        {
            int dx = dirX;
            int dy = dirY;
            if (dx == 1)
            {
                if (dy == 1) { return spriteHeight(); }
                else { return spriteWidth(); }
            }
            else
            {
                if (dy == 1) { return spriteHeight(); }
                else { return spriteWidth(); }
            }
        }
    }
    /**
     * Switches to drifting in water. Only when falling (state 8 or 13) does it set an entry speed
     * that grows with the fall distance. For example, fallStartY 100 and posY 160 give 60, so
     * speedY becomes 5. It then heads horizontally in the facing direction and sets stateRow to
     * that direction's grid cell.
     */
    private void enterWater()
    {
        int cur;
        if ((cur = getState()) == 8 || cur == 13)
        {
            int fallDist;
            if ((fallDist = getPosY() - fallStartY) < 24) { speedY = 3; }
            else if (fallDist >= 24 && fallDist < 72) { speedY = 5; }
            else if (fallDist >= 72 && fallDist < 168) { speedY = 8; }
            else { speedY = 10; }
            onGround = false;
            speedX = 8;
        }
        if (isFacingRight()) 
        { 
            dirX = 2;
            prevDirX = 2; 
            stateRow = 5; 
        }
        else
        { 
            dirX = 1;
            prevDirX = 1; 
            stateRow = 3; 
        }
        dirY = 0;
        prevDirY = 0;
        setState(6);
    }
    /**
     * The probe box is inset 6 pixels on each side and 6 pixels at the bottom, giving 12x30 at the
     * sprite's top. If the box touches neither tile code 3 nor 2 on either side flag, the up key
     * jumps, grabs a ledge or swims up. Otherwise it starts climbing, with onGround true meaning
     * upward.
     */
    private void moveUp()
    {
        int cur = getState();
        int half = spriteWidth() >> 2;
        int probeX = getPosX() + half;
        int probeY = getPosY();
        int probeW = spriteWidth() - (half << 1);
        int probeH = spriteHeight() - half;
        int hitA = TileMap.collide(probeX, probeY, probeW, probeH, (byte)3);
        int hitB = TileMap.collide(probeX, probeY, probeW, probeH, (byte)2);
        if ((hitA & 2) != 2
            && (hitA & 1) != 1
            && (hitB & 2) != 2
            && (hitB & 1) != 1)
        {
            // On land the up key jumps, or only stands while stunned. The three swim states skip
            // this and try to grab a ledge instead.
            if (cur != 5 && cur != 7 && cur != 6)
            { if (!stunned) { setState(2); } else { setState(0); } }
            if (cur == 5 || cur == 7 || cur == 6)
            {
                int ledgeX = getPosX();
                int ledgeY = getPosY();
                int missed = 0;
                int grabbed = 0;
                int boxW = getBoxWidth();
                int boxH = getBoxHeight();
                if (isFacingRight())
                {
                    // The ledge test needs open space (tile -2 or 0) at the front edge's top and a
                    // solid tile 1 at its bottom. For example, facing right with posX 100 and boxW
                    // 36 gives (136 / 24 * 24) - 24 = 96, and posY 50 gives 48 + 24 - 6 = 66.
                    byte tileTop = TileMap.getTile(ledgeX + boxW, ledgeY, true);
                    byte tileBottom = TileMap.getTile(ledgeX + boxW, ledgeY + boxH, true);
                    if ((tileTop == -2 || tileTop == 0) && tileBottom == 1)
                    {
                        ledgeX = (ledgeX + boxW) / 24 * 24 - spriteWidth();
                        ledgeY = ledgeY / 24 * 24 + 24 - 6;
                        posX = ledgeX;
                        setPosY(ledgeY);
                        setState(3);
                        grabbed = 1;
                    }
                    else missed = 1;
                }
                else
                {
                    byte tileTop = TileMap.getTile(ledgeX - 1, ledgeY, true);
                    byte tileBottom = TileMap.getTile(ledgeX - 1, ledgeY + boxH, true);
                    if ((tileTop == -2 || tileTop == 0) && tileBottom == 1)
                    {
                        ledgeX = (ledgeX - 1) / 24 * 24 + 24;
                        ledgeY = ledgeY / 24 * 24 + 24 - 6;
                        posX = ledgeX;
                        setPosY(ledgeY);
                        setState(3);
                        grabbed = 1;
                    }
                    else missed = 1;
                }
                // senza appiglio fisso prova ad agganciare una piattaforma mobile
                int hookT;
                // A platform is tried only after the fixed ledge test fails. The platform must be
                // found in a box one pixel larger, must not be locked, must touch on the facing
                // side, and must have its top close to the sprite's Y.
                if (missed != 0
                    && (hookT = TileMap.findPlatform(ledgeX, ledgeY, boxW + 1, boxH + 1)) != -1
                    && !TileMap.isPlatformLocked(hookT))
                {
                    boolean faceRight = isFacingRight();
                    int hitC;
                    if ((((hitC = TileMap.collidePlatform(ledgeX, ledgeY, boxW + 1, boxH + 1, isFacingRight(), hookT)) & 2) == 2
                            && faceRight)
                        || ((hitC & 1) == 1 && !faceRight))
                    {
                        int hookLeft = TileMap.getPlatformX(hookT);
                        int hookTop = TileMap.getPlatformY(hookT);
                        if (hookLeft != -1
                            && hookTop != -1
                            && ledgeY < hookTop + (TileMap.getPlatformSize() >> 2))
                        {
                            int rowY = hookTop - 48;
                            int tileW = TileMap.getPlatformSize();
                            byte sideA;
                            byte sideB;
                            if (faceRight)
                            {
                                sideA = TileMap.getTile(hookLeft + 12, rowY, true);
                                sideB = TileMap.getTile(ledgeX + (boxW >> 1), rowY, true);
                            }
                            else
                            {
                                sideA = TileMap.getTile(hookLeft + tileW - 12, rowY, true);
                                sideB = TileMap.getTile(ledgeX + (boxW >> 1), rowY, true);
                            }
                            // The hook is taken only if neither sampled tile, two rows above the
                            // platform top, is solid. The sprite is then placed beside the
                            // platform and the start position is stored for updateHook.
                            if (sideA != 1 && sideB != 1)
                            {
                                int newX;
                                if (isFacingRight()) { newX = hookLeft - spriteWidth(); }
                                else { newX = hookLeft + tileW; }
                                int newY = hookTop;
                                posX = newX;
                                setPosY(newY);
                                setState(4);
                                grabbed = 1;
                                hookTile = hookT;
                                hookX = hookLeft;
                                hookY = hookTop;
                            }
                        }
                    }
                }
                // When nothing was grabbed under standard control, the sprite turns to swim
                // straight up. flipFlag is read for the turn from the current cell to cell 1, and
                // then stateRow becomes 1.
                if (grabbed == 0 && !callbacks.isAltControl())
                {
                    prevDirX = 0;
                    prevDirY = 1;
                    flipFlag = transitionTable[stateRow][1];
                    stateRow = 1;
                    setState(5);
                }
            }
        }
        else
        {
            // Touching a climbable tile starts climbing upward, because updateLadder treats
            // onGround as the upward flag.
            onGround = true;
            setState(9);
        }
    }
    /**
     * On an idle ladder (state 11) the down key resumes climbing downward. Otherwise it probes
     * just below the sprite's centre: a hatch that can be entered, a ladder tile one row down or,
     * when swimming, code 3 two rows down starts the ladder transition. If none of these apply, a
     * swimming sprite turns to swim down.
     */
    private void moveDown()
    {
        int cur = getState();
        int swimming = 0;
        if (cur == 11)
        {
            setState(9);
            onGround = false;
        }
        else
        {
            int moved = 0;
            int hitX = 0;
            int hitY = 0;
            int boxW = spriteWidth();
            int boxH = spriteHeight();
            if (cur == 5 || cur == 6 || cur == 7)
            {
                boxW = getBoxWidth();
                boxH = getBoxHeight();
                swimming = 1;
            }
            int probeX = getPosX() + (boxW >> 1);
            int probeY = getPosY() + (boxH - 12);
            byte tileA = TileMap.getItemTile(probeX, probeY, true);
            byte tileB = TileMap.getTile(probeX, probeY + 24, true);
            // A hatch that cannot be entered does not start a descent. While swimming it switches
            // to drift, and on land the down key does nothing.
            if (tileA == TileMap.HATCH)
            {
                if (tileMap.canEnter(probeX, probeY, false))
                {
                    setState(10);
                    onGround = false;
                    moved = 1;
                }
                else if (swimming != 0)
                { setState(6); moved = 1; }
            }
            else if (tileB == 2)
            {
                setState(10);
                onGround = false;
                moved = 1;
            }
            else if (swimming != 0 && tileB == 3)
            {
                if (TileMap.getTile(probeX, probeY + 48, true) == 3)
                {
                    setState(10);
                    onGround = false;
                    moved = 1;
                }
            }

            if (swimming != 0 && moved == 0 && !callbacks.isAltControl())
            {
                prevDirX = 0;
                prevDirY = 2;
                flipFlag = transitionTable[stateRow][7];
                stateRow = 7;
                setState(5);
            }
        }
    }
    /**
     * Moves one step in the facing direction, halved while stunned. Side hits are corrected using
     * the value's upper bits (hit >> 4, an arithmetic shift that keeps negative corrections).
     * Platforms are handled next: a platform is climbed over when the sprite's bottom half touches
     * it. Missing floor starts a fall.
     */
    private void updateRun()
    {
        int ax = getPosX();
        int ay = getPosY();
        int bw = spriteWidth() - 12;
        int bh = spriteHeight() - 4;
        // 1. spostamento orizzontale con correzione delle collisioni laterali
        int shift = this.speedX;
        if (stunned) { shift >>= 1; }
        int nx;
        if (isFacingRight()) { nx = ax + shift; }
        else { nx = ax - shift; }

        int hitW;
        // The low bits of each collide result are contact flags: 1 and 2 are the two sides, 4 is
        // used for platform and ledge checks, and 8 is floor. The part above bit 3 is the signed
        // pixel correction.
        if (((hitW = TileMap.collideSide(nx + 6, ay + 2, bw, bh, (byte)1, true)) & 1) == 1
            || (hitW & 2) == 2)
        {
            nx += hitW >> 4;
        }

        // 2. collisione con la piattaforma mobile
        int ground;
        int hitG;
        if ((ground = TileMap.findPlatform(nx + 6, ay, bw, spriteHeight())) != -1)
        {
            if (((hitG = TileMap.collidePlatform(nx + 6, ay, bw, spriteHeight(), isFacingRight(), ground)) & 1) == 1
                    || (hitG & 2) == 2)
            {
                int groundTop = TileMap.getPlatformY(ground);
                // When the platform top is above the sprite's mid-height the sprite is pushed
                // back. Otherwise it steps up onto the platform, snapped to the near end in the
                // facing direction.
                if (ay + (spriteHeight() - (spriteHeight() >> 1)) > groundTop)
                {
                    nx += hitG >> 4;
                }
                else
                {
                    ay = groundTop - spriteHeight();
                    if (isFacingRight()) { nx = TileMap.getPlatformX(ground); }
                    else { nx = TileMap.getPlatformX(ground) + TileMap.getPlatformSize() - spriteWidth(); }
                }
            }
        }
        // 3. appoggio verticale
        int hitUp;
        // If the mask finds no floor of code 2, the run either rides a platform, with a ledge
        // check that can snap the sprite off its side, or falls. After snapToLedge returns, the
        // water test and the position update are skipped.
        if (((hitUp = TileMap.collideMask(nx + 6, ay, bw, spriteHeight(), 8, !isFacingRight(), (byte)2)) & 8) != 8)
        {
            if (ground != -1)
            {
                int hitH;
                if (((hitH = TileMap.collidePlatform(nx + 6, ay, bw, spriteHeight(), isFacingRight(), ground)) & 8) == 8)
                { ay += hitH >> 4; }
                else
                { setState(8); }
                if ((TileMap.collideMask(nx + 6 + (bw >> 1), ay, bw, spriteHeight(), 4, false, (byte)1) & 4) == 4)
                { snapToLedge(nx, ay, ground); return; }
            }
            else
            { setState(8); }
        }

        boolean inWater;
        // When the sprite enters water, enterWater takes over and the new X is dropped. In every
        // other case the step is committed.
        if (inWater = TileMap.isSubmerged(nx, ay, bh, feetOffset(ay)))
        {
            enterWater();
        }
        else
        {
            posX = nx;
            setPosY(ay);
        }

        submerged = inWater;
    }

    /**
     * Steps the jump arc every time more than 10 ms have passed since the last step. For example,
     * with jumpRangeX 96 and jumpRangeY 48, each step moves 24 pixels forward. Y goes up 24 at +24
     * and +48, then down at +72, and is back at startY at +96, where landing checks begin.
     */
    private void updateJump()
    {
        int descending = 0;
        int landing = 0;
        boolean inWater = false;
        if (!initialized)
        {
            startX = getPosX();
            startY = getPosY();
            startFacing = isFacingRight();
            timer = System.currentTimeMillis();
            duration = 10;
            sprite.setCurrentFrame(0);
            initialized = true;
        }
        if (System.currentTimeMillis() > timer + duration)
        {
            int ax = getPosX();
            int ay = getPosY();
            int bw = spriteWidth() - 12;
            int bh = spriteHeight() - 4;
            // 1. avanza lungo il salto fermandosi contro le pareti
            int aheadX = TileMap.findWall(ax + 6, ay + 2, bh, 2, startFacing, true, (byte)1);
            int nx;
            if (startFacing)
            {
                if (aheadX == -1)
                {
                    nx = ax + (jumpRangeX >> 2);
                } else
                {
                    int cand;
                    if ((cand = ax + (jumpRangeX >> 2)) + bw > aheadX)
                    { nx = aheadX - bw; startX -= jumpRangeX >> 2; }
                    else
                    { nx = cand; }
                }
                if (nx <= startX + (jumpRangeX >> 1))
                { ay -= jumpRangeY >> 1; }
                else
                { descending = 1; }
            }
            else
            {
                if (aheadX == -1)
                { nx = ax - (jumpRangeX >> 2); }
                else
                {
                    int cand;
                    if ((cand = ax - (jumpRangeX >> 2)) < aheadX + 24)
                    { nx = aheadX + 24 - 6; startX += jumpRangeX >> 2; }
                    else
                    { nx = cand; }
                }
                if (nx >= startX - (jumpRangeX >> 1))
                { ay -= jumpRangeY >> 1; }
                else { descending = 1; }
            }
            // The sprite descends half of jumpRangeY per step once it is past the midpoint.
            // Reaching or passing the take-off height turns on the landing checks below.
            if (descending != 0 && (ay += jumpRangeY >> 1) >= startY)
            { landing = 1; }
            int ground;
            int hitG;
            // Platform contacts push the sprite aside and shift startX, just as walls do. A flag-4
            // contact repeats the same correction against the linked platform.
            if ((ground = TileMap.findPlatform(nx + 6, ay, bw, spriteHeight())) != -1)
            {
                if (((hitG = TileMap.collidePlatform(nx + 6, ay, bw, spriteHeight(), startFacing, ground)) & 2) == 2)
                {
                    nx += hitG >> 4;
                    startX -= jumpRangeX >> 2;
                }
                else if ((hitG & 1) == 1)
                {
                    nx += hitG >> 4;
                    startX += jumpRangeX >> 2;
                }
                int ground2;
                if ((hitG & 4) == 4)
                {
                    if ((ground2 = TileMap.findLinkedPlatform(ground, 4)) != -1)
                    {
                        if (((hitG = TileMap.collidePlatform(nx + 6, ay, bw, spriteHeight(), startFacing, ground2)) & 2) == 2)
                        {
                            nx += hitG >> 4;
                            startX -= jumpRangeX >> 2;
                        }
                        else if ((hitG & 1) == 1)
                        {
                            nx += hitG >> 4;
                            startX += jumpRangeX >> 2;
                        }
                    }
                }
            }
            // 2. in discesa cerca un gradino su cui aggrapparsi
            if (landing != 0)
            {
                int grabbed = 0;
                int probeX = nx;
                int probeY = ay + spriteHeight();
                // controlla sotto la parte destra dello sprite quando la direzione e' a destra
                if (startFacing) { probeX += spriteWidth() - 12; }
                byte t1 = TileMap.getTile(probeX, probeY, true);
                byte t2 = TileMap.getTile(probeX, probeY - 24, true);
                byte t3 = TileMap.getTile(probeX, probeY - 48, true);
                if (t1 != 1 || t2 != 1 || t3 != 1)
                {
                    // Two solid tiles above the foot row mean a step two rows high. The climb then
                    // starts from the top one with fromAbove set.
                    if (t3 == 1 && t2 == 1)
                    {
                        probeY -= 48;
                        ay = probeY / 24 * 24;
                        fromAbove = true;
                        setState(3);
                        grabbed = 1;
                        initialized = false;
                    }
                    else
                    {
                        int blocked = 0;
                        if (t1 == 1 && t2 == 1)
                        {
                            probeY -= 24;
                            ay = probeY / 24 * 24;
                            fromAbove = false;
                            setState(3);
                            grabbed = 1;
                            initialized = false;
                        }
                        else if (t1 == 1
                            && t2 != 1
                            && t3 != 1
                            && ((probeY / 24) * 24) < startY + spriteHeight())
                        {
                            if (startFacing)
                            {
                                if (TileMap.getTile(probeX - 24, probeY, true) == 1) {
                                    blocked = 1;
                                }
                            }
                            else
                            {
                                if (TileMap.getTile(probeX + 24, probeY, true) == 1)
                                { blocked = 1; }
                            }
                            if (blocked == 0
                                && TileMap.getTile(probeX, probeY, true) == 1)
                            {
                                ay = probeY / 24 * 24;
                                fromAbove = false;
                                setState(3);
                                grabbed = 1;
                                initialized = false;
                            }
                        }
                    }
                }
                // When no ledge was grabbed, the side is corrected with a 24x24 probe. The sprite
                // lands (state 14) on code-2 floor or on a platform top, and falls otherwise. The
                // jump guard is cleared in every case.
                if (grabbed == 0)
                {
                    // 3. collisione laterale e appoggio
                    int hitL = TileMap.collideSide(nx, ay, spriteWidth(), spriteWidth(), (byte)1, true);
                    int hitM = TileMap.collideSide(nx, ay, spriteWidth(), spriteHeight(), (byte)2, false);
                    if ((hitL & 1) == 1 || (hitL & 2) == 2)
                    { nx += hitL >> 4; }
                    if ((hitM & 8) != 8)
                    {
                        int ground3;
                        if ((ground3 = TileMap.findPlatform(nx, ay, bw, spriteHeight())) != -1)
                        {
                            int hitK;
                            if (((hitK = TileMap.collidePlatform(nx, ay, bw, spriteHeight(), isFacingRight(), ground3)) & 8) == 8)
                            { ay += hitK >> 4; setState(14); }
                            else { setState(8); }
                        }
                        else { setState(8); }
                    }
                    else if ((hitM & 8) == 8)
                    {
                        ay += hitM >> 4;
                        timer = System.currentTimeMillis();
                        setState(14);
                    }
                    initialized = false;
                }
            }

            // Water ends the jump at the current Y and skips the X step. Otherwise the step is
            // committed and the next animation frame is shown.
            if (inWater = TileMap.isSubmerged(nx, ay, bh, feetOffset(ay)))
            {
                setPosY(ay);
                enterWater();
                initialized = false;
            }
            else
            {
                posX = nx;
                setPosY(ay);
                sprite.nextFrame();
                timer = System.currentTimeMillis();
            }
        }
        submerged = inWater;
    }
    /**
     * Climbs onto a ledge by spreading one tile forward (24 pixels) and one sprite height upward
     * across the remaining frames. For example, 6 frames give 4 pixels by 6 pixels every 50 ms. It
     * treats a true nextFrame result as the end of the animation and then settles on the floor.
     */
    private void updateClimb()
    {
        // inizializza la prima volta
        if (!launched)
        {
            sprite.setCurrentFrame(0);
            int frames = sprite.getFrameCount();
            // Grabs that start one row lower have one fewer frame to play, so the first frame is
            // skipped and the per-step distances grow to match.
            if (!fromAbove)
            {
                --frames;
                sprite.nextFrame();
            }
            if (isFacingRight())
            {
                speedX = 24 / frames;
            }
            else
            {
                speedX = -24 / frames;
            }
            speedY = spriteHeight() / frames;
            duration = 50;
            timer = System.currentTimeMillis();
            launched = true;
        }
        if (System.currentTimeMillis() > timer + duration)
        {
            int ax = getPosX();
            int ay = getPosY();
            if (!sprite.nextFrame())
            { ax += speedX; ay -= speedY; }
            else
            {
                int hitR;
                if (((hitR = TileMap.collideMask(ax, ay, spriteWidth(), spriteHeight(), 8, isFacingRight(), (byte)2)) & 8) == 8)
                { ay += hitR >> 4; }
                setState(0);
                launched = false;
            }
            posX = ax;
            setPosY(ay);
            timer = System.currentTimeMillis();
        }
        submerged = false;
    }
    /**
     * Like updateClimb, but it adds the grabbed platform's movement since the last step. For
     * example, if the platform's X goes from 200 to 204, the sprite also moves 4 pixels. At the
     * end the sprite stands on the platform's near end.
     */
    private void updateHook()
    {
        // inizializza la prima volta
        if (!launched)
        {
            sprite.setCurrentFrame(0);
            int frames = sprite.getFrameCount();
            if (isFacingRight())
            {
                speedX = 24 / frames;
            }
            else
            {
                speedX = -24 / frames;
            }
            speedY = spriteHeight() / frames;
            duration = 50;
            timer = System.currentTimeMillis();
            launched = true;
        }
        if (System.currentTimeMillis() > timer + duration)
        {
            int ax = getPosX();
            int ay = getPosY();
            int hx = hookX;
            int hy = hookY;
            int ht = hookTile;
            int nx;
            int ny;
            if (!sprite.nextFrame())
            {
                int cx = ax + speedX;
                int cy = ay - speedY;
                // segui il movimento della piattaforma agganciata
                int hl = TileMap.getPlatformX(ht);
                int ht2 = TileMap.getPlatformY(ht);
                nx = cx + (hl - hx);
                ny = cy + (ht2 - hy);
                hookX = hl;
                hookY = ht2;
            }
            else
            {
                if (isFacingRight())
                { nx = TileMap.getPlatformX(ht); }
                else
                { nx = TileMap.getPlatformX(ht) + TileMap.getPlatformSize() - spriteWidth(); }
                ny = TileMap.getPlatformY(ht) - spriteHeight();
                setState(0);
                launched = false;
            }
            // aggiorna la posizione
            posX = nx;
            setPosY(ny);
            timer = System.currentTimeMillis();
        }
        submerged = false;
    }
    /**
     * Under standard control it first finishes any turn toward the requested heading and returns
     * while the turn is still in progress. After that it moves with TileMap.move, which rewrites
     * the pos and spd arrays. While moving up, a ladder pattern stops it on the ladder, and while
     * moving down, a hatch or ladder starts a descent.
     */
    private void updateSwim()
    {
        if (!callbacks.isAltControl())
        {
            int curDirX = prevDirX;
            int dy = prevDirY;
            int dirMoved = 0;
            if (this.dirX != curDirX
                || this.dirY != dy) { dirMoved = 1; }
            if (dirMoved != 0)
            {
                // 1. ruota verso la direzione richiesta
                updateTurn();
                dirMoved = 0;
                if (this.dirX != curDirX
                    || this.dirY != dy) { dirMoved = 1; }
                // When the turn has not finished this frame the sprite does not move. The swim
                // speeds are applied only once the heading matches the request.
                if (dirMoved != 0) { return; }
                setMoveState(5, this.dirX, this.dirY);
            }
        }
        // 2. spostamento con collisioni
        int scan = 1;
        int[] pos = new int[4];
        int[] spd = new int[4];
        pos[0] = getPosX();
        pos[1] = getPosY();
        pos[2] = 0;
        pos[3] = 0;
        spd[0] = speedX;
        spd[1] = speedY;
        spd[2] = 0;
        spd[3] = 0;
        int bw = getBoxWidth();
        int bh = getBoxHeight();
        boolean moved;
        if (moved = TileMap.move(pos, bw, bh, feetOffset(getPosY()), -1, spd, isFacingRight(), onGround))
        {
            int px = pos[0];
            int py = pos[1];
            int cur;
            if ((cur = dirY) == 1)
            {
                int probeX = px + (spriteWidth() >> 1);
                int probeY = py;
                byte ta = TileMap.getTile(probeX - 24, probeY, true);
                byte tb = TileMap.getTile(probeX, probeY, true);
                byte tc = TileMap.getTile(probeX + 24, probeY, true);
                // Solid tile, ladder tile, solid tile at the top-centre row means a ladder
                // opening. The sprite snaps to that tile's column and idles on the ladder.
                if (ta == 1 && tb == 2 && tc == 1)
                {
                    posX = probeX / 24 * 24;
                    setPosY(py);
                    setState(11);
                    scan = 0;
                }
            }
            else if (cur == 2)
            {
                int probeX = px + (bw >> 1);
                int probeY = py + (bh - 12);
                byte ta;
                if ((ta = TileMap.getItemTile(probeX, probeY, true)) == TileMap.HATCH)
                {
                    if (tileMap.canEnter(probeX, probeY, false))
                    {
                        setState(10);
                        onGround = false;
                        scan = 0;
                    }
                    else
                    { setState(6); scan = 0; }
                }
                else
                {
                    byte tb;
                    if ((tb = TileMap.getTile(probeX, probeY, true)) == 2)
                    {
                        setState(10);
                        onGround = false;
                        scan = 0;
                    }
                }
            }
            // Only when no ladder or hatch took over does it apply the platform correction:
            // vertically for top or bottom contact, horizontally otherwise. It then commits the
            // position.
            if (scan != 0)
            {
                int ground;
                if ((ground = TileMap.findPlatform(px, py + 6, bw, bh - 12)) != -1)
                {
                    int hitG;
                    if (((hitG = TileMap.collidePlatform(px, py + 6, bw, bh - 12, isFacingRight(), ground)) & 1) != 1
                        && (hitG & 2) != 2)
                    {
                        if ((hitG & 8) == 8
                            || (hitG & 4) == 4)
                        {
                            py += hitG >> 4;
                        }
                    }
                    else
                    {
                        px += hitG >> 4;
                    }
                }
                posX = px;
                setPosY(py);
            }
        }
        else
        {
            // When TileMap.move reports no movement, swimming ends: the sprite stands and settles
            // on the floor in the same frame.
            setState(0);
            updateFloor();
        }
        submerged = TileMap.isSubmerged(getPosX(), getPosY(), bh, feetOffset(getPosY()));
    }
    /**
     * Coasts in water without new input. Any mismatch between heading and request is handled by
     * updateTurn instead. The box is moved 1 pixel in and shrunk by 2, and the offset is removed
     * before the position is committed. The speeds TileMap.move writes into spd are stored so the
     * drift continues from them.
     */
    private void updateDrift()
    {
        if (!callbacks.isAltControl()
            && (dirX != prevDirX
                || dirY != prevDirY))
        { updateTurn(); return; }
        int scan = 1;
        int[] pos = new int[4];
        int[] spd = new int[4];
        boolean hold = false;
        pos[0] = getPosX() + 1;
        pos[1] = getPosY() + 1;
        pos[2] = 0;
        pos[3] = 0;
        spd[0] = speedX;
        spd[1] = speedY;
        spd[2] = 1;
        spd[3] = 1;
        int bw = getBoxWidth();
        int bh = getBoxHeight();
        // The upward flag reaches TileMap.move only when it is set and there is vertical speed. A
        // purely horizontal drift passes false.
        if (onGround && spd[1] > 0)
        {
            hold = true;
        }
        boolean moved = TileMap.move(pos, bw - 2, bh - 2, feetOffset(getPosY()),
                -1, spd, isFacingRight(), hold);
        int px = pos[0];
        int py = pos[1];
        int probeX = px + (spriteWidth() >> 1);
        int probeY = py;
        byte ta = TileMap.getTile(probeX - 24, probeY, true);
        byte tb = TileMap.getTile(probeX, probeY, true);
        byte tc = TileMap.getTile(probeX + 24, probeY, true);
        // A ladder opening above the sprite catches it while heading up. While heading down it
        // only stops this frame's move, without a state change.
        if (ta == 1 && tb == 2 && tc == 1)
        {
            int cur;
            if ((cur = dirY) == 1)
            {
                posX = probeX / 24 * 24;
                setPosY(probeY);
                setState(11);
                scan = 0;
            }
            else
            {
                if (cur == 2)
                {
                    scan = 0;
                }
            }
        }
        int ground;
        int hitG;
        if ((ground = TileMap.findPlatform(px, py, bw - 2, bh - 2)) != -1)
        {
            if (((hitG = TileMap.collidePlatform(px, py, bw - 2, bh - 2, isFacingRight(), ground)) & 1) != 1
                    && (hitG & 2) != 2)
            {
                if ((hitG & 8) == 8
                    || (hitG & 4) == 4)
                {
                    py += hitG >> 4;
                }
            }
            else
            {
                px += hitG >> 4;
            }
        }
        if (scan != 0)
        {
            posX = px - 1;
            setPosY(py - 1);
            speedX = spd[0];
            speedY = spd[1];
            if (!moved)
            {
                setState(0);
                updateFloor();
            }
        }
        submerged = TileMap.isSubmerged(getPosX(), getPosY(), bh, feetOffset(getPosY()));
    }
    // ======================================================================
    // Aggiornamenti per stato - implementazioni specifiche
    // ======================================================================
    private void updateTurn()
    {
        if (System.currentTimeMillis() > nextTick)
        {
            int nL = 0;
            int nR = 0;
            int dx = dirX;
            int dy = dirY;
            boolean hold = flipFlag;
            if (dx == 0)
            {
                if (dy != 0)
                {
                    if (dy == 1)
                    {
                        if (hold) { nL = 2; nR = 1; }
                        else { nL = 1; nR = 1; }
                    }
                    else if (dy == 2)
                    {
                        if (hold) { nL = 1; nR = 2; }
                        else { nL = 2; nR = 2; }
                    }
                }
            }
            else if (dx == 1)
            {
                if (dy == 0)
                {
                    if (hold) { nL = 1; nR = 1; }
                    else { nL = 1; nR = 2; }
                }
                else if (dy == 1)
                {
                    if (hold) { nL = 0; nR = 1; }
                    else { nL = 1; nR = 0; }
                }
                else if (dy == 2)
                {
                    if (hold) { nL = 1; nR = 0; }
                    else { nL = 0; nR = 2; }
                }
            }
            else if (dx == 2)
            {
                if (dy == 0)
                {
                    if (hold) { nL = 2; nR = 2; }
                    else { nL = 2; nR = 1; }
                }
                else if (dy == 1)
                {
                    if (hold) { nL = 2; nR = 0; }
                    else { nL = 0; nR = 1; }
                }
                else if (dy == 2)
                {
                    if (hold) { nL = 0; nR = 2; }
                    else { nL = 2; nR = 0; }
                }
            }
            dirX = nL;
            dirY = nR;
            setAnimation(5);
            if (callbacks.isAltControl())
            {
                int[] pos = new int[4];
                int[] spd = new int[4];
                pos[0] = getPosX();
                pos[1] = getPosY();
                pos[2] = 0;
                pos[3] = 0;
                spd[0] = speedX;
                spd[1] = speedY;
                spd[2] = 0;
                spd[3] = 0;
                TileMap.move(pos, getBoxWidth(), getBoxHeight(), feetOffset(getPosY()),
                        -1, spd, isFacingRight(), onGround);
                posX = pos[0];
                setPosY(pos[1]);
                nextTick = System.currentTimeMillis() + 250;
            }
            else { nextTick = System.currentTimeMillis() + 125; }
        }
        submerged = TileMap.isSubmerged(getPosX(), getPosY(), spriteHeight(), feetOffset(getPosY()));
    }
    /**
     * Tests floor one speedY step below. Code-2 floor or a platform top lands the sprite (state
     * 14, timer reset), with the correction applied. The water test uses the sprite's horizontal
     * centre.
     */
    private void updateFall()
    {
        int ax = getPosX() + 6;
        int ay = getPosY();
        int bw = spriteWidth() - 12;
        int probeY = ay + speedY;
        int hitF;
        if (((hitF = TileMap.collideSide(ax, probeY, bw, spriteHeight(), (byte)2, false)) & 8) == 8)
        { probeY += hitF >> 4; timer = System.currentTimeMillis(); setState(14); }
        else
        {
            int ground;
            int hitG;
            if ((ground = TileMap.findPlatform(ax, probeY, bw, spriteHeight())) != -1)
            {
                if (((hitG = TileMap.collidePlatform(ax, probeY, bw, spriteHeight(), isFacingRight(), ground)) & 8) == 8)
                { probeY += hitG >> 4; timer = System.currentTimeMillis(); setState(14); }
            }
        }
        boolean inWater;
        if (inWater = TileMap.isSubmerged(getPosX() + (spriteWidth() >> 1), probeY, spriteHeight(), feetOffset(probeY)))
        {
            enterWater();
        }
        // aggiorna la posizione
        setPosY(probeY);
        submerged = inWater;
    }
    /**
     * Plays the ladder getting-on or getting-off animation, one step per 75 ms. Going up
     * (onGround), it rises until the tile at the feet is no longer a ladder, then snaps to the top
     * edge, moves 4 pixels forward and stands. Going down, it aligns X with the ladder on frame 0
     * and plays the frames backward to the last index.
     */
    private void updateLadderOnOff()
    {
        int ax = getPosX();
        int ay = getPosY();
        if (System.currentTimeMillis() > timer + 75)
        {
            int moved = 0;
            if (onGround)
            {
                ay -= speedY;
                if (TileMap.getTile(ax, ay + spriteHeight(), true) != 2)
                {
                    int hitS;
                    if ((hitS = TileMap.findEdge(ax, getPosY(), spriteWidth(), spriteHeight(), false, (byte)2)) == -1)
                    {
                        int hitS2;
                        if ((hitS2 = TileMap.findEdge(ax, getPosY(), spriteWidth(), spriteHeight(), false, (byte)0)) != -1)
                        { ay = hitS2 - spriteHeight(); }
                    }
                    else { ay = hitS - spriteHeight(); }
                    if (isFacingRight()) { ax += 4; }
                    else { ax -= 4; }
                    setState(0);
                    moved = 1;
                }
                else { 
                    sprite.nextFrame(); 
                }
            }
            else
            {
                if (sprite.getCurrentFrame() == 0)
                {
                    ay += speedY;
                    int hitS;
                    if ((hitS = TileMap.findEdge(ax, ay, spriteWidth(), spriteHeight(), true, (byte)2)) != -1)
                    { ax = hitS; }
                    sprite.previousFrame(); 
                }
                else
                {
                    ay += speedY;
                    if (sprite.getCurrentFrame() == sprite.getFrameCount() - 1)
                    {
                        int hitS;
                        if ((hitS = TileMap.findEdge(ax, ay, spriteWidth(), spriteHeight(), false, (byte)2)) != -1)
                        { ay = hitS + 4; }
                        // A descent that started from swimming (prevState 5 or 6) ends idle on the
                        // ladder. Any other descent keeps climbing down.
                        if (prevState != 5 && prevState != 6)
                        { setState(9); }
                        else { setState(11); }
                        moved = 1;
                    }
                    sprite.previousFrame(); 
                }
            }
            // When the transition ends, a deferred second key is replayed right away. Both pending
            // slots are then emptied so that no stale key runs in the next frame.
            if (moved != 0)
            {
                int takenKey;
                if ((takenKey = takeKeyNext()) != 4096)
                {
                    setPendingKeyB(takenKey);
                    processInput();
                }
                setPendingKeyA(4096);
                setPendingKeyB(4096);
            }
            posX = ax;
            setPosY(ay);
            timer = System.currentTimeMillis();
        }
        submerged = TileMap.isSubmerged(ax, ay, spriteHeight(), feetOffset(ay));
    }
    /**
     * Idling on a ladder does not move the sprite. It only keeps the submerged flag current.
     */
    private void updateOnLadder()
    {
        submerged = TileMap.isSubmerged(getPosX(), getPosY(), spriteHeight(), feetOffset(getPosY()));
    }
    /**
     * Steps half a sprite width off the ladder in the facing direction and starts a ladder fall
     * (state 13). If the side probe hits a wall on that side, it moves back to idling on the
     * ladder.
     */
    private void updateDrop()
    {
        int ax = getPosX();
        int ay = getPosY();
        int half = spriteWidth() >> 1;
        boolean fwd;
        if (!(fwd = isFacingRight())) { half = -half; }
        int hitD = TileMap.collideSide(ax + half, getPosY() + 2,
                spriteWidth(), spriteHeight(), (byte)1, true);
        if (fwd && (hitD & 2) != 2)
        { ax += half; setState(13); }
        else if (!fwd && (hitD & 1) != 1)
        { ax += half; setState(13); }
        else { setState(11); }
        posX = ax;
        setPosY(ay);
    }
    /**
     * Falls from a ladder by speedY per frame. Code-2 floor lands the sprite with the correction
     * applied, and water hands over to enterWater.
     */
    private void updateLadderFall()
    {
        int ay = getPosY();
        int ny = ay + speedY;
        int hitB;
        if (((hitB = TileMap.collideMask(getPosX(), ny, spriteWidth(), spriteHeight(), 8, isFacingRight(), (byte)2)) & 8) == 8)
        { ny += hitB >> 4; timer = System.currentTimeMillis(); setState(14); }
        boolean inWater;
        if (inWater = TileMap.isSubmerged(getPosX() + (spriteWidth() >> 1), ny, spriteHeight(), feetOffset(ny)))
        { setPosY(ny); enterWater(); }
        else { setPosY(ny); }
        submerged = inWater;
    }
    /**
     * Climbs a ladder by speedY per frame, snapping X to the ladder edge and halving the step
     * while stunned. Going up, open space ahead starts getting off (state 10), and a closed hatch
     * stops the sprite on the ladder. Going down, floor makes it stand and leaving the ladder
     * makes it fall.
     */
    private void updateLadder()
    {
        int done = 0;
        int ax = getPosX();
        int ay = getPosY();
        int bw = spriteWidth();
        int bh = spriteHeight();
        int shift = speedY;
        int hitLg;
        if ((hitLg = TileMap.findEdge(ax, ay, bw, bh, true, (byte)3)) != -1)
        { ax = hitLg; }
        else if ((hitLg = TileMap.findEdge(ax, ay, bw, bh, true, (byte)2)) != -1)
        { ax = hitLg; }
        if (stunned) { shift >>= 1; }
        int ny;
        if (onGround)
        {
            ny = ay - shift;
            byte tileL = TileMap.getTile(ax, ny, true);
            byte aboveL = TileMap.getItemTile(ax, ny, true);
            // Tile codes 0, -1, -2 and -3 count as open space above the ladder, and any other code
            // keeps the climb going. A hatch stops the climb unless canEnter accepts it, and the
            // air meter's active state is passed to that check.
            if ((tileL != 0 && tileL != -1 && tileL != -2 && tileL != -3)
                    || aboveL == TileMap.HATCH)
            {
                if (aboveL == TileMap.HATCH
                    && !tileMap.canEnter(ax, ny, JClosure.isActive(airMeter)))
                { setState(11); done = 1; }
            }
            else { setState(10); done = 1; }
        }
        else
        {
            ny = ay + shift;
            int hitUp;
            if (((hitUp = TileMap.collideSide(ax + 2, ny, bw - 4, bh, (byte)1, false)) & 8) == 8)
            {
                ny += hitUp >> 4;
                posX = ax;
                setPosY(ny);
                setState(0);
                done = 1;
            }
            else
            {
                byte tileR;
                if ((tileR = TileMap.getTile(ax + (bw >> 1), ny + (bh >> 1), true)) != 2
                        && tileR != 3)
                { setState(8); done = 1; }
            }
        }
        if (done == 0)
        {
            // A platform beside the ladder gets a new state facing the side that has no solid
            // tiles. The code prefers the side on which the sprite's centre lies.
            int ledgeTile;
            if ((ledgeTile = TileMap.findPlatform(ax + 2, ny, bw - 4, bh)) != -1)
            {
                int lx = TileMap.getPlatformX(ledgeTile);
                int ly = TileMap.getPlatformY(ledgeTile);
                int td = TileMap.getPlatformSize();
                int side = 1;
                if (ax + (bw >> 1) < lx + (td >> 1))
                { side = 0; }
                boolean faceLeft = true;
                if (side != 0)
                {
                    if (TileMap.getTile(lx - (td >> 1), ly, true) != 1
                        && TileMap.getTile(lx - (td >> 1), ly + td, true) != 1)
                    { faceLeft = false; }
                    else if (TileMap.getTile(lx + td + (td >> 1), ly, true) != 1
                        && TileMap.getTile(lx + td + (td >> 1), ly + td, true) != 1)
                    { faceLeft = true; }
                }
                else if (TileMap.getTile(lx + td + (td >> 1), ly, true) != 1
                    && TileMap.getTile(lx + td + (td >> 1), ly + td, true) != 1)
                { faceLeft = true; }
                else if (TileMap.getTile(lx - (td >> 1), ly, true) != 1
                    && TileMap.getTile(lx - (td >> 1), ly + td, true) != 1)
                { faceLeft = false; }
                TileMap.setPlatformState(9, 1, faceLeft, ledgeTile);
            }
            // The frame direction follows the climb: forward while going up and backward while
            // going down.
            if (onGround) { sprite.nextFrame(); }
            else { sprite.previousFrame(); }
            posX = ax;
            setPosY(ny);
        }
        submerged = TileMap.isSubmerged(ax, ny, bh, feetOffset(ny));
    }
    /**
     * Handles a standing frame. It corrects side hits, snaps to code-2 floor using both mask
     * directions, and otherwise rides a platform, with a ledge snap near its side, or falls. A
     * fall or ledge snap returns before the position is written, so only setState's changes apply
     * in that frame.
     */
    private void updateFloor()
    {
        int ax = getPosX();
        int ay = getPosY();
        int bw = spriteWidth() - 12;
        // 1. collisione laterale con mappa e piattaforme
        int hitF1;
        if (((hitF1 = TileMap.collideSide(ax + 6, ay + 2, spriteWidth() - 12, spriteHeight() - 4, (byte)1, true)) & 1) == 1
            || (hitF1 & 2) == 2)
        { ax += hitF1 >> 4; }
        int hitU = TileMap.collideMask(ax + 6, ay, bw, spriteHeight(),
                8, true, (byte)2);
        int hitD = TileMap.collideMask(ax + 6, ay, bw, spriteHeight(),
                8, false, (byte)2);
        if ((hitU & 8) == 8)
        { ay += hitU >> 4; }
        else if ((hitD & 8) == 8)
        { ay += hitD >> 4; }
        else
        {
            int ground;
            int hitG;
            if ((ground = TileMap.findPlatform(ax + 6, ay,
                    bw, spriteHeight())) != -1)
            {
                if (((hitG = TileMap.collidePlatform(ax + 6, ay, bw, spriteHeight(),
                        isFacingRight(), ground)) & 8) != 8)
                {
                    setState(8);
                    return;
                }
                else
                {
                    ay += hitG >> 4;
                    if ((TileMap.collideMask(ax + (spriteWidth() >> 1),
                            ay, bw, spriteHeight(), 4, false, (byte)1) & 4) == 4)
                    { snapToLedge(ax, ay, ground); return; }
                }
            }
            else { setState(8); }
        }
        boolean inWater;
        if (inWater = TileMap.isSubmerged(ax, ay, spriteHeight(), feetOffset(ay)))
        {
            enterWater();
        }
        posX = ax;
        setPosY(ay);
        submerged = inWater;
    }
    /**
     * Judges the fall height on the first landing frame. More than 144 pixels stuns the sprite and
     * more than 240 is fatal: for example, 200 pixels stuns and 250 enters state 19. After 400 ms
     * it stands and replays deferred keys, turning the 8192 marker into the facing direction's key
     * so that the run continues.
     */
    private void updateLand()
    {
        int rel = getPosY() - fallStartY;
        if (!stunned && rel > 144)
        {
            if (rel > 240)
            { setState(19); return; }
            stunned = true;
            stunStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() > timer + 400)
        {
            // The stun window is restarted at the end of the landing, so the 3000 ms count from
            // when the sprite can move again.
            if (stunned) { stunStart = System.currentTimeMillis(); }
            setState(0);
            int takenKey;
            if ((takenKey = takeKeyNow()) == 8192)
            {
                if (isFacingRight()) { keyNow = GameConfig.getRightKey(); }
                else { keyNow = GameConfig.getLeftKey(); }
            }
            else { keyNow = takenKey; }
            setPendingKeyA(takeKeyNow());
            setPendingKeyB(takeKeyNext());
            processInput();
        }
    }
    /**
     * Waits 500 ms after a lock opens, then stands.
     */
    private void updateUnlock()
    {
        if (System.currentTimeMillis() > timer + 500)
        { setState(0); }
    }
    /**
     * Slides in the facing direction for 250 ms with side collision, advancing the animation frame
     * once more than 125 ms have passed, then stands.
     */
    private void updateSlide()
    {
        if (System.currentTimeMillis() > timer + 250)
        { setState(0); }
        else
        {
            if (System.currentTimeMillis() > timer + 125)
            { sprite.nextFrame(); }
            // 1. scivolamento con collisioni laterali
            int ax = getPosX();
            int nx;
            if (isFacingRight()) { nx = ax + speedX; }
            else { nx = ax - speedX; }
            int hitSl;
            if (((hitSl = TileMap.collideSide(nx + 6, getPosY() + 2, spriteWidth() - 12,
                    spriteHeight() - 4, (byte)1, true)) & 1) == 1
                || (hitSl & 2) == 2)
            { nx += hitSl >> 4; }
            posX = nx;
        }
    }
    /**
     * Holds the death state for 1000 ms, or 3000 ms for states 18 and 19, measured from the timer
     * setState started. It then switches callbacks to state 13.
     */
    private void updateGameOver()
    {
        long wait = 1000;
        if (getState() == 18
            || getState() == 19)
        { wait = 3000; }
        if (System.currentTimeMillis() > timer + wait)
        { callbacks.setState(13); }
        submerged = false;
    }
    /**
     * Moves the sprite off the side of a platform. The side is the right one when the sprite's
     * centre is right of the platform's centre. The sprite is placed 4 pixels beyond that edge and
     * 8 pixels lower, and it starts falling.
     */
    private void snapToLedge(int px, int py, int ledgeTile)
    {
        int ax = px;
        int ay = py;
        int lx = TileMap.getPlatformX(ledgeTile);
        int ly = TileMap.getPlatformY(ledgeTile);
        int td = TileMap.getPlatformSize();
        boolean side = true;
        if (ax + (spriteWidth() >> 1) < lx + (td >> 1))
        { side = false; }
        boolean faceLeft = true;
        if (side)
        {
            if (TileMap.getTile(lx - (td >> 1), ly, true) != 1
                && TileMap.getTile(lx - (td >> 1), ly + td, true) != 1)
            { faceLeft = false; }
            else if (TileMap.getTile(lx + td + (td >> 1), ly, true) != 1
                && TileMap.getTile(lx + td + (td >> 1), ly + td, true) != 1)
            { faceLeft = true; }
        }
        else if (TileMap.getTile(lx + td + (td >> 1), ly, true) != 1
                && TileMap.getTile(lx + td + (td >> 1), ly + td, true) != 1)
        { faceLeft = true; }
        else if (TileMap.getTile(lx - (td >> 1), ly, true) != 1
                && TileMap.getTile(lx - (td >> 1), ly + td, true) != 1)
        { faceLeft = false; }
        // The platform's state is changed only when its chosen facing does not match the side the
        // sprite leaves from.
        if (side != faceLeft)
        { TileMap.setPlatformState(18, 6, faceLeft, ledgeTile); }
        if (side)
        { ax = lx + td + 4; ay += 8; }
        else
        { ax = lx - (spriteWidth() + 4); ay += 8; }
        setState(8);
        posX = ax;
        setPosY(ay);
    }
    /**
     * Tries a lock at the tile row level with the sprite's bottom, using the rotated box height
     * while swimming. A lock that opens costs one coin and, except while drifting, starts the 500
     * ms unlock pause.
     */
    private void useCoin()
    {
        int cur = getState();
        int boxH = spriteHeight();
        if (cur == 5
            || cur == 6
            || cur == 7)
        { boxH = getBoxHeight(); }
        if (TileMap.openLock(getPosX(), getPosY() + (boxH - 24)))
        {
            removeCoin();
            if (getState() != 6)
            { setState(15); }
        }
    }
    /**
     * Tests the 24x36 sprite box against a square of side 2 * radius centred on (hx, hy). For an
     * attack it counts down the air meter and enters state 18 on land or 17 in water. It returns
     * whether the boxes overlap, even when attack is false.
     */
    public final boolean checkHit(int hx, int hy, int radius, boolean attack)
    {
        boolean hit = false;
        if (GameConfig.intersects(getPosX(), getPosY(), spriteWidth(), spriteHeight(),
                hx - radius, hy - radius,
                radius << 1, radius << 1))
        {
            if (attack)
            {
                airMeter.countDown();
                if (!submerged)
                { setState(18); }
                else { setState(17); }
            }
            hit = true;
        }
        return hit;
    }
    /**
     * Collects items under the inset box. A jump collects 2 per call instead of 1, and the count
     * returned by collectItems is added to the score.
     */
    private void collectTreasure()
    {
        int amount = 1;
        if (getState() == 2)
        { ++amount; }
        int got;
        if ((got = tileMap.collectItems(getPosX() + 6, getPosY() + 2,
                spriteWidth() - 12, spriteHeight() - 4,
                amount, isFacingRight())) > 0)
        { adjustScore(got, true); }
    }
    /**
     * A coin is counted only when the map reports the box as not occupied and it touches a coin.
     */
    private void collectCoin()
    {
        if (!tileMap.isOccupied(getPosX(), getPosY(),
                spriteWidth(), spriteHeight())
            && TileMap.touchesCoin(getPosX(), getPosY(),
                    spriteWidth(), spriteHeight()))
        { addCoin(); }
    }
    /**
     * In the three swim states, touching an air tile advances the air meter by 1 with the flag
     * set.
     */
    private void checkAir()
    {
        int cur;
        if (((cur = getState()) == 5
            || cur == 7
            || cur == 6)
            && TileMap.touchesAir(getPosX(), getPosY(),
                    spriteWidth(), spriteHeight()))
        { JClosure.advanceTimer(airMeter, 1, true); }
    }
    /**
     * Probes hazards within 6 pixels of the sprite's centre, using the rotated box when swimming.
     * When advanceTimer returns true the sprite blinks for 3000 ms, with hazard checks skipped.
     * When it returns false the sprite enters state 17.
     */
    private void checkDamage()
    {
        int cur;
        int cx;
        int cy;
        if ((cur = getState()) == 5
            || cur == 6
            || cur == 7)
        {
            int bw = getBoxWidth();
            int bh = getBoxHeight();
            cx = getPosX() + (bw >> 1);
            cy = getPosY() + (bh >> 1);
        }
        else
        {
            cx = getPosX() + (spriteWidth() >> 1);
            cy = getPosY() + (spriteHeight() >> 1);
        }
        if (TileMap.touchesHazard(cx, cy, 6))
        {
            if (JClosure.advanceTimer(airMeter, 2, false))
            { 
                blinking = true; 
                visible = true; 
                blinkStart = System.currentTimeMillis(); 
            }
            else { setState(17); }
        }
    }
    /**
     * Special tile 20 under the sprite ends the level. It stops the effects, records the board's
     * time, and starts the 500 ms timer that update waits for.
     */
    private void checkExit()
    {
        if (TileMap.getSpecialTile(getPosX(), getPosY(), true) == 20)
        {
            clearEffects(false);
            levelTime = hud.getTime();
            timer = System.currentTimeMillis();
            atExit = true;
        }
    }
    /**
     * Eases cameraX a quarter of the way toward the target each frame, for example from 100 toward
     * 60 gives 100 + (-40 >> 2) = 90. The target is a quarter of the view width when facing right
     * and the right quarter minus the sprite width when facing left. cameraY is clamped to the
     * range from viewHeight / 4 to viewHeight - 84.
     */
    private void updateCamera()
    {
        int d = getCameraY();
        int minY = viewHeight >> 2;
        int maxY = viewHeight - (spriteHeight() + 48);
        int targetX;
        if (isFacingRight())
            { targetX = viewWidth >> 2; }
        else
            { targetX = (viewWidth - (viewWidth >> 2))
                    - spriteWidth(); }
        // avvicina gradualmente la vista alla posizione desiderata
        int cx = getCameraX() + ((targetX - getCameraX()) >> 2);
        int offX;
        // posX - cx is the scroll offset. It is kept at least 24, and offset plus view size is
        // kept at most 1488 horizontally and 1128 vertically, by moving the sprite's screen
        // position instead.
        if ((offX = getPosX() - cx) < 24)
        { cx -= 24 - offX; }
        else if (offX + viewWidth > 1488)
        { cx += offX + viewWidth - 1488; }
        if (d < minY)
        { d = minY; }
        else if (d > maxY)
        { d = maxY; }
        int dc = getPosY() - d;
        if (dc < 24)
        { d -= 24 - dc; }
        else if (dc + viewHeight > 1128)
        { d += dc + viewHeight - 1128; }
        cameraX = cx;
        cameraY = d;
    }
    /**
     * Lets the game screen queue a key for the next processInput. A second call before then
     * replaces the first key.
     */
    public final void setPendingKeyA(int key) { pendingKeyA = key; }
    /**
     * Reading a slot resets it to the 4096 empty marker, so a key cannot be handled twice.
     */
    private final int takePendingKeyA()
    {
        int key = pendingKeyA;
        pendingKeyA = 4096;
        return key;
    }
    public final void setPendingKeyB(int key) { pendingKeyB = key; }
    private final int takePendingKeyB()
    {
        int key = pendingKeyB;
        pendingKeyB = 4096;
        return key;
    }
    private final int takeKeyNow()
    {
        int key = keyNow;
        keyNow = 4096;
        return key;
    }
    private final int takeKeyNext()
    {
        int key = keyNext;
        keyNext = 4096;
        return key;
    }
    /**
     * Consumes both pending keys every frame, including in death states, where they are dropped.
     * The first key starts actions and the second mostly undoes them, such as stopping a run or a
     * climb. In transitional states either key is stored in keyNow or keyNext instead, and storing
     * one clears the other.
     */
    private void processInput()
    {
        int keyA = takePendingKeyA();
        int keyB = takePendingKeyB();
        int cur;
        if ((cur = getState()) != 17
            && cur != 18
            && cur != 19)
        {
            if (keyA != 4096)
            {
                // The menu key switches callbacks to state 10 and still falls through to the key's
                // normal handling.
                if (keyA == GameConfig.getMenuKey())
                {
                    callbacks.setState(10);
                }
                if (cur == 8
                    || cur == 2
                    || cur == 10
                    || cur == 14
                    || cur == 13
                    || cur == 12
                    || cur == 3
                    || cur == 4
                    || cur == 15
                    || cur == -1)
                {
                    // negli stati di transizione il tasto viene rinviato
                    keyNow = keyA;
                    keyNext = 4096;
                }
                else
                {
                    if (keyA == GameConfig.getLeftKey()
                        || keyA == GameConfig.getLeftKeyAlt())
                    {
                        // Left on a ladder turns the sprite left, or drops it off when it already
                        // faces left. In water it either rotates counter to flipFlag under alt
                        // control or requests heading left from the current grid cell. Elsewhere
                        // it runs left.
                        if (cur == 9
                            || cur == 11
                            || cur == 5
                            || cur == 6
                            || cur == 7)
                        {
                            if (cur == 5
                                || cur == 6
                                || cur == 7)
                            {
                                if (callbacks.isAltControl())
                                { flipFlag = false; setState(7); }
                                else
                                {
                                    prevDirX = 1;
                                    prevDirY = 0;
                                    flipFlag = transitionTable[stateRow][3];
                                    stateRow = 3;
                                    setState(5);
                                }
                            }
                            else
                            {
                                if (!isFacingRight() && (cur == 9
                                    || cur == 11))
                                { setState(12); }
                                else { facingRight = false; }
                            }
                        }
                        else { facingRight = false; setState(1); }
                    }
                    else if (keyA == GameConfig.getRightKey()
                        || keyA == GameConfig.getRightKeyAlt())
                    {
                        if (cur == 9
                            || cur == 11
                            || cur == 5
                            || cur == 6
                            || cur == 7)
                        {
                            if (cur == 5
                                || cur == 6
                                || cur == 7)
                            {
                                if (callbacks.isAltControl())
                                { flipFlag = true; setState(7); }
                                else
                                {
                                    prevDirX = 2;
                                    prevDirY = 0;
                                    flipFlag = transitionTable[stateRow][5];
                                    stateRow = 5;
                                    setState(5);
                                }
                            }
                            else
                            {
                                if (isFacingRight() && (cur == 9
                                    || cur == 11))
                                { setState(12); }
                                else { facingRight = true; }
                            }
                        }
                        else { facingRight = true; setState(1); }
                    }
                    else if (keyA == GameConfig.getUpKey()
                        || keyA == GameConfig.getUpKeyAlt())
                    { moveUp(); }
                    else if (keyA == GameConfig.getDownKey()
                        || keyA == GameConfig.getDownKeyAlt())
                    { moveDown(); }
                    else if (keyA == GameConfig.getActionKey()
                        || keyA == GameConfig.getActionKeyAlt())
                    {
                        if (cur == 6
                            || cur == 7)
                        { setState(5); }
                    }
                    else if (keyA == GameConfig.getUpLeftKey()
                        || keyA == GameConfig.getUpRightKey()
                        || keyA == GameConfig.getDownLeftKey()
                        || keyA == GameConfig.getDownRightKey())
                    {
                        // Diagonal keys act only under standard control while swimming or
                        // drifting. They request that diagonal and set stateRow to its grid cell,
                        // with flipFlag read for the turn.
                        if (!callbacks.isAltControl()
                            && (cur == 6
                            || cur == 5))
                        {
                            int moveIdx = 0;
                            if (keyA == GameConfig.getUpLeftKey())
                            {
                                prevDirX = 1;
                                prevDirY = 1;
                                moveIdx = 0;
                            }
                            else if (keyA == GameConfig.getUpRightKey())
                            {
                                prevDirX = 2;
                                prevDirY = 1;
                                moveIdx = 2;
                            }
                            else if (keyA == GameConfig.getDownLeftKey())
                            {
                                prevDirX = 1;
                                prevDirY = 2;
                                moveIdx = 6;
                            }
                            else if (keyA == GameConfig.getDownRightKey())
                            {
                                prevDirX = 2;
                                prevDirY = 2;
                                moveIdx = 8;
                            }
                            flipFlag = transitionTable[stateRow][moveIdx];
                            stateRow = moveIdx;
                            setState(5);
                        }
                    }
                    else if (keyA == GameConfig.getSpecialKey()
                        && (cur < 3 || cur == 6))
                    { useCoin(); }
                }
            }
            if (keyB != 4096)
            {
                int cur1;
                if ((cur1 = getState()) == 8
                    || cur1 == 2
                    || cur1 == 10
                    || cur1 == 14
                    || cur1 == 13
                    || cur1 == 12
                    || cur1 == 3
                    || cur1 == 4
                    || cur1 == 15
                    || cur1 == -1)
                {
                    keyNext = keyB;
                    keyNow = 4096;
                }
                else
                {
                    // Up or down in the second slot stops a ladder climb (9 to 11) or turns
                    // swimming into drifting. Left or right stops a run, and a run longer than 500
                    // ms since state 1 began becomes a slide.
                    if (keyB != GameConfig.getLeftKey()
                        && keyB != GameConfig.getLeftKeyAlt()
                        && keyB != GameConfig.getRightKey()
                        && keyB != GameConfig.getRightKeyAlt())
                    {
                        if (keyB == GameConfig.getUpKey()
                            || keyB == GameConfig.getUpKeyAlt()
                            || keyB == GameConfig.getDownKey()
                            || keyB == GameConfig.getDownKeyAlt())
                        {
                            if (cur1 == 9) { setState(11); }
                            else if (cur1 == 7 || cur1 == 6 || cur1 == 5) { setState(6); }
                        }
                    }
                    else if (cur1 != 7 && cur1 != 6 && cur1 != 5)
                    {
                        if (cur1 != 9 && cur1 != 10 && cur1 != 11)
                        {
                            if (System.currentTimeMillis() > timer + 500)
                            { setState(16); }
                            else { setState(0); }
                        }
                        else { setState(11); }
                    }
                    else { setState(6); }
                    // Uses cur1 from before the branch above. An action or diagonal key while
                    // swimming ends processing in drift.
                    if ((keyB == GameConfig.getActionKey()
                        || keyB == GameConfig.getActionKeyAlt()
                        || keyB == GameConfig.getUpLeftKey()
                        || keyB == GameConfig.getUpRightKey()
                        || keyB == GameConfig.getDownLeftKey()
                        || keyB == GameConfig.getDownRightKey())
                        && cur1 == 5)
                    {
                        setState(6);
                        return;
                    }
                }
            }
        }
    }
    private void updateState()
    {
        // Input is processed first, so a state chosen by this frame's keys is updated in the same
        // frame.
        processInput();
        switch (getState())
        {
            case 0: updateFloor(); return;
            case 1: updateRun(); return;
            case 2: updateJump(); return;
            case 3: updateClimb(); return;
            case 4: updateHook(); return;
            case 5: updateSwim(); return;
            case 6: updateDrift(); return;
            case 7: updateTurn(); return;
            case 8: updateFall(); return;
            case 9: updateLadder(); return;
            case 10: updateLadderOnOff(); return;
            case 11: updateOnLadder(); return;
            case 12: updateDrop(); return;
            case 13: updateLadderFall(); return;
            case 14: updateLand(); return;
            case 15: updateUnlock(); return;
            case 16: updateSlide(); return;
            case 17:
            case 18:
            case 19: updateGameOver(); return;
        }
    }
    /**
     * Runs one frame and returns false while the player is in a death state or at the exit. cur is
     * read right after the state update, so a death set later in the same frame still animates and
     * returns true until the next call.
     */
    public final boolean update()
    {
        boolean result = true;
        if (!atExit)
        {
            updateState();
            int cur = getState();
            checkAir();
            // While blinking, hazard checks are skipped and visibility flips every frame. After
            // 3000 ms the sprite becomes visible again and checks resume.
            if (!blinking)
            { checkDamage(); }
            else if (System.currentTimeMillis() > blinkStart + 3000)
            { blinking = false; visible = true; }
            else { visible = !visible; }

            // When setActive reports false for the current submerged flag, and the player is not
            // already dead, the player dies in state 17.
            if (!airMeter.setActive(submerged)
                && cur != 17
                && cur != 18
                && cur != 19)
            { setState(17); }

            collectTreasure();
            collectCoin();
            checkExit();
            updateCamera();
            if (cur != 18
                && cur != 17
                && cur != 19)
            { sprite.animate(); }

            if (cur == 17
                || cur == 18
                || cur == 19)
            { result = false; }

            // The stun overlay animates for 3000 ms after stunStart, and then the stun ends.
            if (stunned)
            {
                if (System.currentTimeMillis()
                    < stunStart + 3000)
                { stunnedSprite.animate(); }
                else { stunned = false; }
            }
        }
        else
        {
            result = false;
            if (System.currentTimeMillis() > timer + 500)
            {
                callbacks.setState(14);
            }
        }
        return result;
    }
    /**
     * Mirrors the frame only when facing left in states 0, 10, 14, 15 or 16; the other states
     * already use mirrored slots. State 19 is drawn rotated. The stun overlay is drawn half a
     * sprite width higher except while landing, and it is not drawn while swimming.
     */
    public final void draw(Graphics graphics)
    {   
        if (visible)
        {
            int cur = getState();
            int transform = Sprite.TRANS_NONE;

            if (!(isFacingRight()
                || (cur != 0
                    && cur != 10
                    && cur != 14
                    && cur != 15
                    && cur != 16)))
            { transform = Sprite.TRANS_MIRROR; }
            else if (cur == 19)
            { transform = Sprite.TRANS_ROT270; }
            sprite.renderTransformed(graphics, getCameraX(), getCameraY(), transform, true);
            if (stunned
                && cur != 5
                && cur != 6
                && cur != 7)
            {
                if (cur != 14)
                { stunnedSprite.render(graphics, getCameraX(), getCameraY() - (spriteWidth() >> 1)); }
                else { stunnedSprite.render(graphics, getCameraX(), getCameraY()); }
            }
        }
    }
    public final void drawAirMeter(Graphics graphics)
    {
        airMeter.paint(graphics, getCameraX(), getCameraY());
    }
    public final void stopAirSounds() { airMeter.stopSlots(submerged); }
    public final void resumeAirSounds() { airMeter.resumeSlots(submerged); } 

    /**
     * Tries to play the slot, then to start it. Either success clears the air meter's pending
     * flags. Nothing happens when there is no group or sound is off.
     */
    public final void playEffect(int slot)
    {
        if (effects != null && callbacks.isSoundEnabled())
        {
            if (effects.play(slot, 0, false))
            { JClosure.clearPendingFlags(airMeter); }
            else if (effects.start(slot))
            { JClosure.clearPendingFlags(airMeter); }
        }
    }
    /**
     * Stops slots 0 to 3 and, when remove is set, releases them and drops the group so that
     * loadEffects can build it again. It does nothing while sound is disabled.
     */
    public final void clearEffects(boolean remove)
    {
        if (effects != null && callbacks.isSoundEnabled())
        {
            for (int i = 0; i <= 3; i++)
            {
                effects.stop(i, true);
                if (remove) { effects.release(i); }
            }
            if (remove) { effects = null; }
        }
    }
    /**
     * Builds the group only when none exists, using the same kind layout as loadSounds, and
     * ignores failed loads.
     */
    public final void loadEffects(int count, String basePath, String contentType)
    {
        if (effects == null)
        {
            effects = new SpriteGroup();
            if (!effects.create(callbacks, count)) { return; }

            for (int i = 0; i < count; i++)
            {
                int kind;
                if (i < 2) { kind = 1; }
                else { kind = 2; }
                effects.load(i, basePath + i, contentType, kind);
            }
        }
    }
    // accesso ai campi privati per le altre classi del pacchetto
    static SpriteGroup getEffects(Player player)
    {
        return player.effects;
    }
    static GameScreen getCallbacks(Player player)
    {
        return player.callbacks;
    }
}
