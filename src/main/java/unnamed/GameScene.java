/*
 * Runs a jumping game as static state. startGame resets everything, and update (one tick) and
 * render must only run after it. The character turns through numbered lanes; each lane moves it
 * and changes its power (horizontal drive) and stamina (vertical drive), using per-lane values
 * from table 154. Height reached in lanes 4 to 8 scores on landing, and ascending or descending
 * runs of lane changes earn combo points. Three Lane objects rise and fall and score chained hits
 * when touched. The game ends after 3600 ticks or once the ground has scrolled down a quarter of
 * the screen height, and the score then goes to RankTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final jumping game.
 */
public final class GameScene {

    /**
     * Current character lane.
     */
    private static int lane;

    /**
     * Toggles the character sprite while it blinks before the drop.
     */
    private static boolean blink;


    /**
     * Game states.
     */
    private static final int
            /** Blinking before the character drops in. */
            BLINK_STATE = 1,

            /** Jumping and running mechanics. */
            MOVE_CYCLE_STATE = 3,

            /** Game over. */
            GAMEOVER = 4;


    /**
     * Counts ticks between input checks.
     */
    private static int moveTick;

    /**
     * Counts ticks between background animation frames.
     */
    private static int frameTick;

    /**
     * Animation frame of sprite 22.
     */
    private static int groundFrame;

    /**
     * Animation frame of sprite 21.
     */
    private static int waveFrame;

    /**
     * Overlay sprite current frame.
     */
    private static int animFrame;

    /**
     * Overlay sprite tick counter.
     */
    private static int animTimer;

    /**
     * Overlay sprite id per lane.
     */
    private static final int[]
            OVERLAY_SPRITES = new int[]{
            27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38
    };


    /**
     * Whether the overlay sprite is drawn on the character.
     */
    private static boolean showOverlay;

    /**
     * All moving objects in game.
     */
    private static Lane[] objects;

    /**
     * Lane sequences that earn a combo bonus.
     */
    private static final int[]
            ASCENDING_LANES = new int[]{
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    },
            DESCENDING_LANES = new int[]{
                    11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1
            };

    /**
     * Number of active objects.
     */
    private static int objectCount;

    /**
     * Character X coordinate.
     */
    private static int posX;

    /**
     * Character Y coordinate.
     */
    private static int posY;

    /**
     * Game score.
     */
    private static int score;

    /**
     * Game time.
     */
    private static int tick;

    /**
     * Height of one scoring level above the ground.
     */
    private static int heightStep;

    /**
     * Ticks counted by the scroll timer.
     */
    private static long elapsedTicks;

    /**
     * Extra stamina gained on lane 0.
     */
    private static int lane0Bonus,

    /**
     * Extra stamina gained on lane 6.
     */
    lane6Bonus,

    /**
     * Extra stamina gained on lane 7.
     */
    lane7Bonus,

    /**
     * Extra stamina gained on lane 5.
     */
    lane5Bonus,

    /**
     * Y coordinate of the ground line.
     */
    groundY,

    /**
     * Extra stamina lost per move while above the ground.
     */
    landingDrain;

    /**
     * Pending turn direction and extra stamina gained on lane 1.
     */
    private static int nextAction, lane1Bonus;

    /**
     * Tick at which the current state began.
     */
    private static int stateStart;

    /**
     * Positions in the combo sequences.
     */
    private static int comboIndexA, comboIndexB;

    /**
     * Lane seen at the last combo check.
     */
    private static int lastLane,

    /**
     * Horizontal drive of the character.
     */
    power,

    /**
     * Vertical drive of the character.
     */
    stamina;

    /**
     * Extra stamina gained on lane 11.
     */
    private static int lane11Bonus;

    /**
     * Number of steps in the ground scroll.
     */
    private static int scrollCap;

    /**
     * Scroll position in 1/1024 units; scrollOffset is its integer part.
     */
    private static int scrollAccum;

    /**
     * Pixels the ground line has moved down. renderScene adds it to groundY, and the drop in state
     * 2 lands that much lower.
     */
    private static int scrollOffset;

    /**
     * Set once 1800 elapsed ticks have passed, and cleared again when scrollDone is set.
     */
    private static boolean scrolling;

    /**
     * Once set, the scroll never resumes, and the next MOVE_CYCLE_STATE update ends the game.
     */
    private static boolean scrollDone;

    /**
     * Highest height level reached in the current jump.
     */
    private static int pendingLevel;

    /**
     * Start flag; selects the scoring mode.
     */
    private static boolean fromMenu;

    /**
     * Whether a height bonus is still being raised.
     */
    private static boolean chasing;

    /**
     * Turn direction used when the character runs out of drive.
     */
    private static int defaultAction;

    /**
     * Shows the height points from awardPoints at popupX, popupY.
     */
    private static ScorePopup popup;

    /**
     * Shows the combo points from checkCombo, 20 pixels below the character's position.
     */
    private static ScorePopup comboPopup;

    /**
     * popupX and popupY hold the position where the current jump's best height level was reached.
     * mode is 1 or 2, is set by setMode, and selects the score values and background animation
     * speed.
     */
    private static int popupX, popupY, mode;

    /**
     * Number of objects hit in the current chain.
     */
    private static int hitCount;

    /**
     * Tick until which the hit chain stays alive.
     */
    private static int chainEndTick;

    /**
     * Starts a new game.
     *
     * @param isFromMenu start flag, selects the scoring mode
     */
    public static void startGame(boolean isFromMenu) {
        // The clock is reset first, because setState records stateStart from it and the popups
        // time themselves against it.
        tick = 0;

        fromMenu = isFromMenu;

        // Layer 3 holds the score shown at the bottom, and update refreshes its value every tick.
        Hud.setColor(3, 2389688);

        Hud.setScoreValue(3, 0);

        Hud.playReset();

        // Puts the character at its start position with lane 10, stamina 22 and power 25, and
        // starts the 40-tick blink.
        setState(BLINK_STATE);

        // Objects are created afresh for each game. objectCount mirrors the array length and
        // bounds every loop over it.
        objects = new Lane[3];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new Lane();
            objects[i].reset();
        }

        popup = new ScorePopup();
        comboPopup = new ScorePopup();

        score = 0;
        objectCount = objects.length;

        chainEndTick = 0;

        scrollOffset = 0;
        // A quarter of the screen height, shifted into 1/1024 fixed point. The scroll stops once
        // scrollOffset reaches that quarter.
        scrollBase = GameEngine.screenHeight() / 2 / 2 << 10;
        scrollCap = 60;
        // The per-step increment, derived through GameEngine.fixedDiv from scrollBase and
        // scrollCap.
        scrollStep = GameEngine.divFixed(scrollBase, scrollCap) >> 10;

        // lastTickTime is never changed after this, so elapsedTicks always equals tick.
        lastTickTime = 0;
        scrollAccum = scrollOffset;
        elapsedTicks = 0;
        lastElapsed = elapsedTicks;
        scrolling = false;
        scrollDone = false;

        // Five height levels fit between the screen top and the ground sprite. For example, a
        // 320-pixel screen with a 40-pixel ground sprite gives 56 pixels per level.
        heightStep = (GameEngine.screenHeight() - GameEngine.spriteHeight(22)) / 5;

        Hud.finishLayout();

        // Runs before any update, so mode is set before scoring and animation read it.
        setMode(fromMenu);
    }

    /**
     * Releases the scene's resources.
     */
    public final static void stopGame() {
        // Frees the score layer and the scene, then drops the objects and popups; startGame
        // rebuilds them all.
        Hud.releaseSlot(3);

        Hud.releaseBackground();

        objects = null;
        comboPopup = null;
        popup = null;

        Hud.releaseAll();

        System.gc();

    }

    /**
     * Places the HUD area above the ground.
     */
    public static void layoutHud() {
        final int gameY = GameEngine.screenHeight() - 19;
        final int groundOffset = gameY - (GameEngine.screenHeight() - GameEngine.spriteHeight(22));
        // This works out to the ground top minus 156, so the 156-pixel HUD box ends exactly at the
        // ground line. The third argument works out to groundOffset.
        final int hudY = gameY - 156 - groundOffset;
        Hud.layoutHud(hudY, 156, gameY - (hudY + 156));
        Hud.setBannerY(Hud.horizonY() - (GameEngine.screenHeight() - GameEngine.spriteHeight(22)));
    }

    /**
     * Returns the current game state.
     *
     * @return game play state
     */
    public final static int getState() {
        return state;
    }

    /**
     * Advances the game by one tick.
     */
    public static void update() {
        // Objects and the character move before input is read, so the lane-change check below also
        // catches turns made by handleAction.
        Hud.tickHud();
        updateObjects();
        updateAnimation();

        // Each airborne tick arms both combo checks. checkCombo pays a broken run only while its
        // flag is armed, and then disarms it.
        if (isAirborne()) {
            if (!comboPendingB) {
                comboPendingB = true;
            }

            if (!comboPendingA) {
                comboPendingA = true;
            }
        }

        // A restart press rebuilds the whole game with the same scoring mode.
        if (state == GAMEOVER) {
            if (GameEngine.isFirePressed()) {
                startGame(fromMenu);
            }
        }

        if (state == MOVE_CYCLE_STATE) {
            // Input is read only every third tick, as moveTick counts 0, 1, 2 and then resets.
            if (moveTick < 2) {
                moveTick++;
            } else {
                moveTick = 0;

                // A press costs 6 power if the power step is positive. It turns the character only
                // if the stamina step is positive, which costs 6 stamina; in the air it sinks the
                // character 2 pixels instead of turning. Turning past the last frame of sprite 23
                // wraps to lane 0.
                if (GameEngine.isNextPressed()) {
                    if (getPowerStep() > 0) {
                        power -= 6;
                        if (power < 0) power = 0;
                    }
                    if (getStaminaStep() > 0) {
                        stamina -= 6;
                        if (stamina < 0) stamina = 0;

                        if (isAirborne()) {
                            posY = posY + 2;
                        } else {
                            lane++;
                            if (lane >= GameEngine.frameCount(23)) {
                                lane = 0;
                            }
                        }
                        // Clearing the pending turn lets handleAction fall back to defaultAction
                        // once both drives are used up.
                        nextAction = 0;
                    }
                }

                if (GameEngine.isPreviousPressed()) {
                    if (getPowerStep() > 0) {
                        power -= 6;
                        if (power < 0) power = 0;
                    }
                    if (getStaminaStep() > 0) {
                        stamina -= 6;
                        if (stamina < 0) stamina = 0;

                        if (isAirborne()) {
                            posY = posY + 2;
                        } else {
                            // Turning down from lane 0 wraps to the last frame of sprite 23.
                            if (lane == 0) {
                                lane = GameEngine.frameCount(23);
                            }
                            lane--;
                        }
                        nextAction = 0;
                    }
                }
            }

            // Combos are checked once per lane change, not once per tick. For example, ascending
            // lanes 1 to 6 leave comboIndexB at 6. A change to any lane other than 7 then pays 100
            // points in mode 1 or 150 in mode 2, if comboPendingB is armed.
            if (lastLane != lane) {
                lastLane = lane;

                checkCombo(1);
                checkCombo(2);
            }

            // The game ends after 3600 ticks, or on the first update after the scroll completes.
            if (tick > 3600 || scrollDone) {
                endGame();
            }

            elapsedTicks = tick - lastTickTime;
            // Scroll steps run at most once per 5 ticks. From tick 1800 on, each step adds
            // scrollStep to the accumulator until the ground has moved down a quarter of the
            // screen height.
            if (elapsedTicks - 5L >= lastElapsed) {
                if ((elapsedTicks >= 1800L) && !scrolling && !scrollDone) {
                    scrolling = true;
                }
                if (scrolling && !scrollDone) {
                    scrollAccum += scrollStep;
                    scrollOffset = scrollAccum >> 10;

                    if (scrollOffset >= GameEngine.screenHeight() / 4) {
                        scrolling = false;
                        scrollDone = true;
                    }
                }

                lastElapsed = elapsedTicks;
            }
        }

        // Hit chains can expire only while the character is dropping in (state 2) or moving.
        if (state == MOVE_CYCLE_STATE || state == 2) {
            resetHits();
        }

        // After game over the HUD keeps the final score that endGame reported.
        if (state != GAMEOVER) {
            Hud.setScoreValue(3, score);
        }

        tick++;
    }

    private static int state, scrollBase;

    private static long lastTickTime;

    /**
     * Sets the state and puts the character back at its start position.
     *
     * @param newState new game state.
     */
    private static final void setState(int newState) {
        state = newState;
        blink = true;
        // BLINK_STATE blinks until 40 ticks after this tick.
        stateStart = tick;

        lane = 10;

        // The start is at the right edge, standing on top of the ground sprite.
        posX = GameEngine.screenWidth() - GameEngine.spriteWidth(23);

        posY = GameEngine.screenHeight() - GameEngine.spriteHeight(22) - GameEngine.spriteHeight(23);

        stamina = 22;
        power = 25;
        nextAction = 0;

        showOverlay = true;

        // Any unpaid height bonus is dropped. lastLane is set to lane so the reset itself does not
        // count as a lane change for combos.
        pendingLevel = 0;
        lastLane = lane;
    }


    /**
     * Scroll step per update, in 1/1024 units.
     */
    private static int scrollStep;

    private static long lastElapsed;

    /**
     * Combo combination.
     */
    private static boolean comboPendingA, comboPendingB;

    /**
     * Turns the character one lane in the given direction.
     *
     * @return true when the character is, or wraps back to, lane 0
     */
    private static boolean advanceLane(int direction) {
        // At lane 0 nothing moves and a completed turn is reported, so handleAction goes on to
        // apply lane 0's movement.
        if (lane == 0) {
            return true;
        }

        // Direction 1 increments the lane and 2 decrements it. Any other value leaves the lane
        // alone and returns false. Wrapping past the last lane or stepping down from lane 1 lands
        // on lane 0 and empties stamina.
        switch (direction) {
            case 1:
                lane++;
                if (lane >= GameEngine.frameCount(23)) {
                    lane = 0;
                    stamina = 0;
                    return true;
                }
                break;
            case 2:
                lane--;
                if (lane <= 0) {
                    lane = 0;
                    stamina = 0;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Picks the fallback turn direction from the current lane.
     */
    private static final void updateDefaultAction() {
        int direction = -1;

        // Lanes 1 to 5 fall back to decrementing and lanes 7 to 11 to incrementing, so both head
        // toward lane 0. Lanes 0 and 6 keep the previous defaultAction.
        switch (lane) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                direction = 2;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                direction = 1;
                break;
        }
        if (direction != -1) {
            defaultAction = direction;
        }
    }

    /**
     * Reduces the power and sets the next turn once it is used up.
     *
     * @param direction turn direction to use when power reaches 0
     */
    private static final void decayPower(int direction) {
        // Drains 2 power per call. For example, power 5 becomes 3, then 1, then 0, and the turn is
        // queued on that last call.
        if (power > 0) {
            power = power - 2;
            if (power <= 0) {
                power = 0;
            }
        }
        if (power == 0) {
            nextAction = direction;
        }
    }

    /**
     * Moves the character along its current lane.
     *
     * @param action 1 to move the character; other values do nothing.
     */
    private static void handleAction(int action) {
        if (action == 1) {
            updateDefaultAction();

            // With no power left the character turns instead of moving. It uses the pending turn,
            // or defaultAction if stamina is also gone and no turn is pending.
            if (power == 0) {
                if (stamina == 0 && nextAction == 0) {
                    nextAction = defaultAction;
                }

                // Only a turn that reaches lane 0, or starts there, falls through to movement on
                // this tick. Otherwise the tick is spent on the turn.
                if (advanceLane(nextAction)) {
                    nextAction = 0;
                } else {
                    // Reached when no turn was taken, because advanceLane returns false without
                    // moving for direction 0.
                    if (lane != 0 && nextAction == 0) {

                        // Restart the move with the remaining stamina.
                        if (power == 0) {
                            power = stamina;
                        }
                    }
                    return;
                }
            }

            // Airborne characters sink 2 pixels on every move, on top of the lane's own movement.
            if (isAirborne()) {
                posY = posY + 2;
            }

            // Columns 0, 1 and 2 of table 154 for this lane. Screen Y grows downward, so adding
            // the stamina step lowers the character and subtracting it raises it.
            final int
                    staminaChange = Strings.tableValue(154, lane, 0),
                    powerChange = Strings.tableValue(154, lane, 1),
                    powerFloor = Strings.tableValue(154, lane, 2);

            // Lanes 1 to 5 move right and lanes 7 to 11 move left by the power step. Lanes 4 to 8
            // climb by the stamina step and call trackHeight. Lanes 0 to 2, 10 and 11 descend only
            // while a stamina step remains.
            switch (lane) {
                case 0:
                    if (hasStamina()) {
                        posY = posY + getStaminaStep();
                    }
                    stamina = stamina + staminaChange + lane0Bonus;
                    defaultAction = 0;
                    break;
                case 1:
                    posX = posX + getPowerStep();
                    if (hasStamina()) {
                        posY = posY + getStaminaStep();
                    }

                    power = power + powerChange;
                    stamina = stamina + staminaChange + lane1Bonus;
                    break;
                case 2:
                    posX = posX + getPowerStep();
                    if (hasStamina()) {
                        posY = posY + getStaminaStep();
                    }

                    power = power + powerChange;
                    stamina = stamina + staminaChange;
                    break;
                case 3:
                    posX = posX + getPowerStep();

                    power = power - powerChange;
                    decayPower(2);
                    break;
                case 4:
                    stamina = stamina - staminaChange;
                    power = power - powerChange;
                    // On the climbing lanes powerFloor acts as a floor for power before the move is
                    // applied.
                    if (power < powerFloor) {
                        power = powerFloor;
                    }
                    posX = posX + getPowerStep();
                    posY = posY - getStaminaStep();
                    decayPower(2);

                    trackHeight();
                    break;
                case 5:
                    stamina = stamina + staminaChange + lane5Bonus;
                    power = power - powerChange;
                    if (power < powerFloor) {
                        power = powerFloor;
                    }
                    posX = posX + getPowerStep();
                    posY = posY - getStaminaStep();
                    decayPower(2);

                    trackHeight();
                    break;
                case 6:
                    stamina = stamina + staminaChange + lane6Bonus;
                    if (stamina <= 0) {
                        power = 0;
                        stamina = 0;
                        decayPower(defaultAction);
                    }

                    // Lane 6 climbs straight up. Once its stamina step is no longer positive, both
                    // drives are emptied and the character is forced to lane 5, skipping
                    // trackHeight for this tick.
                    int step = getStaminaStep();
                    if (step > 0) {
                        posY = posY - step;
                    } else {
                        power = 0;
                        stamina = 0;

                        nextAction = 2;
                        defaultAction = nextAction;
                        advanceLane(nextAction);
                        return;
                    }
                    trackHeight();
                    break;
                case 7:
                    stamina = stamina + staminaChange + lane7Bonus;
                    power = power - powerChange;
                    if (power < powerFloor) {
                        power = powerFloor;
                    }
                    posX = posX - getPowerStep();
                    posY = posY - getStaminaStep();
                    decayPower(1);

                    trackHeight();
                    break;
                case 8:
                    stamina = stamina - staminaChange;
                    power = power - powerChange;
                    if (power < powerFloor) {
                        power = powerFloor;
                    }
                    posX = posX - getPowerStep();
                    posY = posY - getStaminaStep();
                    decayPower(1);

                    trackHeight();
                    break;
                case 9:
                    posX = posX - getPowerStep();

                    power = power - powerChange;
                    decayPower(1);
                    break;
                case 10:
                    posX = posX - getPowerStep();
                    if (hasStamina()) {
                        posY = posY + getStaminaStep();
                    }

                    power = power + powerChange;
                    stamina = stamina + staminaChange;
                    break;
                case 11:
                    posX = posX - getPowerStep();
                    if (hasStamina()) {
                        posY = posY + getStaminaStep();
                    }

                    power = power + powerChange;
                    stamina = stamina + staminaChange + lane11Bonus;
                    break;
            }
        }
    }

    /**
     * Whether the character still has vertical drive.
     */
    private static final boolean hasStamina() {
        return getStaminaStep() > 0;
    }

    /**
     * Drains stamina while the character is at the left edge above the ground.
     */
    private static void drainStamina() {
        // Applies only within an eighth of sprite 21's width of the left edge while above the
        // ground line. Running out of stamina also zeroes power and queues defaultAction.
        if (posX <= GameEngine.spriteWidth(21) >> 3 && groundY > posY) {
            stamina = stamina - 25;
            if (stamina <= 0) {
                power = 0;
                stamina = 0;
                decayPower(defaultAction);
            }
        }
    }

    /**
     * Horizontal step for the current lane.
     */
    private final static int getPowerStep() {
        // The step is power divided by 8, plus column 1 of table 154 in mode 2. For example, power
        // 25 in mode 1 gives 3.
        int bonus = 0;
        if (mode == 2) bonus = Strings.tableValue(154, lane, 1);
        return (power >> 3) + bonus;
    }

    /**
     * Vertical step for the current lane.
     */
    private final static int getStaminaStep() {
        int bonus = 0;
        // In mode 2 the table value is added even when stamina is 0.
        if (mode == 2) bonus = Strings.tableValue(154, lane, 0);
        return (stamina >> 3) + bonus;
    }

    private static boolean isAirborne() {
        // True when the character's vertical centre is above the ground line. groundY comes from
        // the latest renderScene call.
        return groundY > posY + (GameEngine.spriteHeight(23) >> 1);
    }

    /**
     * Tracks the height bonus and drains drive after a move.
     */
    private static final void trackHeight() {
        drainStamina();

        if (isAirborne()) {
            // Level is the height of the character's centre above the ground, divided by
            // heightStep, plus 1. For example, 120 pixels with a 56-pixel step gives level 3.
            int dist = Math.abs((posY + (GameEngine.spriteHeight(23) >> 1)) - groundY);
            int level = (dist / heightStep) + 1;

            // Only the highest level of a jump is kept, and the popup is placed where it was
            // reached.
            switch (lane) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (pendingLevel < level) {
                        pendingLevel = level;

                        chasing = true;
                        popupX = posX;
                        popupY = posY;
                    }
                    break;
            }

            // Each airborne call costs 6 power.
            power = power - 6;
            if (power < 0) {
                power = 0;
            }
        } else {
            chasing = false;
        }

        // chasing is cleared only by a grounded call. The best level of a jump is therefore paid
        // once, on the first grounded call from lanes 4 to 8.
        if (!chasing && pendingLevel > 0) {
            awardPoints(pendingLevel);
            pendingLevel = 0;
        }

        // This test compares the character's top with the ground line, which is looser than
        // isAirborne's centre test.
        if (groundY > posY) {
            stamina = stamina - (12 + landingDrain);
            if (stamina < 0) stamina = 0;
        }
    }

    /**
     * Updates the state, the character and the objects.
     */
    private static void updateObjects() {
        // blink toggles every tick for 40 ticks. State 2 then drops the character 9 pixels per
        // tick, starting in this same call.
        if (state == BLINK_STATE) {
            blink = !blink;
            if (stateStart + 40 <= tick) {
                blink = true;
                state = 2;
            }
        }

        if (state == 2) {
            posY = posY + 9;
            // The drop ends when the character's bottom is half the ground sprite's height below
            // the ground top, shifted down by the scroll.
            if (posY >= GameEngine.screenHeight() - (GameEngine.spriteHeight(22) >> 1) - GameEngine.spriteHeight(23) + scrollOffset) {
                state = MOVE_CYCLE_STATE;
            }
        }

        if (state == MOVE_CYCLE_STATE) {
            // Movement is applied before the bounds check, so a character that steps off screen is
            // reset before it is drawn there.
            handleAction(1);

            // Start over when the character has left the screen.
            if (isOutOfBounds()) {
                // The character restarts its blink and drop from the start position. Score and
                // time carry on, but objects skip this tick.
                setState(BLINK_STATE);
                return;
            }
        }

        // After game over only the HUD advances and the objects freeze.
        if (state == GAMEOVER) {
            Hud.updateGameOver();
            return;
        }

        for (int i = 0; i < objectCount; i++) {
            objects[i].update();

            // An object is recycled only after its life cycle has ended and its random resume
            // delay has passed.
            if (objects[i].isFinished() && objects[i].isTimedOut()) {
                objects[i].reset();
            }

        }
    }

    /**
     * Ends the game, records the score and shows the result.
     */
    private static void endGame() {
        state = GAMEOVER;

        int rankIndex = -1;

        // A zero score is not submitted. rankIndex stays -1 unless RankTable accepts the score,
        // and that value selects the result text.
        if (score > 0) {
            if (RankTable.checkHighScore(Hud.gameId(), score, null, 1)) {
                rankIndex = RankTable.insertHighScore();
            }
        }

        int messageId = Hud.rankMessageId(rankIndex);
        Hud.showMessage(Strings.getText(95) + score + "\n" + Strings.getText(messageId));

        Hud.playSound(19, true);
    }


    /**
     * Checks whether the character has left the screen; plays a sound if so.
     */
    private static boolean isOutOfBounds() {
        // The character is out if it is past the right edge, more than one character width past
        // the left edge, or more than one character height below the screen. The top is not
        // checked.
        if (posX <= GameEngine.screenWidth() && posY <= GameEngine.screenHeight() + GameEngine.spriteHeight(23) && posX >= -GameEngine.spriteWidth(23)) {
            return false;
        }
        Hud.playSound(18, false);

        return true;
    }

    /**
     * Render to screen.
     */
    public static void render(Graphics g) {
        // Drawn in order: background, then scene, then the score layer on top.
        drawBackground(g);

        Hud.setBannerY(Hud.horizonY());

        renderScene(g);

        Hud.refreshScore(3);
        Image image = Hud.scoreImage(3);

        // Subtraction binds tighter than the shift, so the score layer is centred horizontally and
        // sits on the bottom edge.
        Hud.drawScore(g, 3, GameEngine.screenWidth() - image.getWidth() >> 1,
                GameEngine.screenHeight() - image.getHeight());
    }

    /**
     * Draws the background layer.
     *
     * @param g Game Graphics.
     */
    private final static void drawBackground(Graphics g) {
        Hud.drawSky(g, 0);
    }

    private static final void updateAnimation() {
        // Ground and wave sprites advance every third tick in mode 1 and every second tick in mode
        // 2.
        if (frameTick < (mode == 1 ? 2 : 1)) {
            frameTick++;
        } else {
            frameTick = 0;

            groundFrame++;
            if (groundFrame >= GameEngine.frameCount(22)) {
                groundFrame = 0;
            }

            waveFrame++;
            if (waveFrame >= GameEngine.frameCount(21)) {
                waveFrame = 0;
            }

        }

        // renderScene sets showOverlay. While it is set, animFrame steps on every second
        // tick, and renderScene draws frame animFrame modulo 2.
        if (showOverlay) {
            if (animTimer % 2 == 1) {

                animFrame = animFrame + 1;
            }

            animTimer = animTimer + 1;
        }
    }

    /**
     * Render game scene.
     *
     * @param g Game Graphics.
     */
    private final static void renderScene(Graphics g) {
        // groundY is computed only here, so update logic uses the ground line from the most recent
        // render; the scroll lowers it.
        groundY = GameEngine.screenHeight()
                - GameEngine.spriteHeight(22)
                + scrollOffset;

        // Once the ground has started to scroll, image 111 is tiled across the width, with images
        // 109 and 110 at the left and right edges.
        if (scrollOffset > 0) {
            int skyY = GameEngine.screenHeight()
                    - Strings.getImage(111).getHeight() - 19;

            for (int sx = 0; sx < GameEngine.screenWidth();
                 sx = sx + Strings.getImage(111).getWidth()) {
                GameEngine.drawImage(111, sx, skyY);
            }

            GameEngine.drawImage(109, 0,
                    skyY - 41);
            GameEngine.drawImage(110, GameEngine.screenWidth()
                    - Strings.getImage(110).getWidth(), skyY - 37);
        }

        for (int i = 0; i < GameEngine.screenWidth();
             i += GameEngine.spriteWidth(22)) {
            GameEngine.drawSprite(22, i, groundY, groundFrame);
        }

        // Skipping the character while blink is false makes it flash during BLINK_STATE.
        if (state != GAMEOVER && (blink)) {
            GameEngine.drawSprite(23, posX, posY, lane);

            // The lane overlay from OVERLAY_SPRITES is drawn only while moving with the character's
            // centre at or below the ground line. Its position uses per-lane offsets from table
            // 152.
            showOverlay = state == MOVE_CYCLE_STATE && groundY <= posY + (GameEngine.spriteHeight(23) >> 1);

            if (showOverlay)
                GameEngine.drawSprite(OVERLAY_SPRITES[lane],
                        posX + Strings.tableValue(152, lane, 0),
                        posY + (GameEngine.spriteHeight(23)
                                - Strings.tableValue(152, lane, 1)
                                - GameEngine.spriteHeight(OVERLAY_SPRITES[lane])),
                        animFrame % 2);
        }

        GameEngine.drawSprite(21, 0, groundY - 5, waveFrame);

        if (state != GAMEOVER) {
            for (int i = 0; i < objectCount; i++) {
                objects[i].draw(g);
            }
        }


        // At game over the message replaces the objects and popups.
        if (state == GAMEOVER) {
            Hud.drawMessage(g);
            return;
        }

        // The empty prefix makes each popup show just its number.
        popup.paint(g, "");
        comboPopup.paint(g, "");
    }

    /**
     * Clears the hit chain once it has expired.
     */
    private static final void resetHits() {
        // A chain ends once tick passes chainEndTick, which each hit pushes 20 ticks ahead.
        if (hitCount > 0 && chainEndTick < tick) {
            hitCount = 0;
        }
    }

    /**
     * Score for a number of chained hits.
     *
     * @param hits Total hits.
     */
    private static final int computeScore(int hits) {
        // Mode 1 gives 10 per hit plus 15 per hit after the first; mode 2 gives 15 and 20. For
        // example, the second chained hit scores 35 in mode 1 and 50 in mode 2.
        return ((mode == 1 ? 10 : 15) * hits
                + (mode == 1 ? 15 : 20) * (hits - 1));
    }

    /**
     * Checks the lane sequence combos.
     *
     * @param direction 2 for the descending sequence, 1 for the ascending one.
     */
    private final static void checkCombo(int direction) {
        int points = 0;
        if (direction == 2) {
            // A run ends when it reaches the last index (10) or the lane differs from the next
            // expected value. Ending at index 6 (six matching lanes) pays the smaller bonus, and
            // ending at index 10 pays the larger one.
            if (comboIndexA == DESCENDING_LANES.length - 1 || DESCENDING_LANES[comboIndexA] != lane) {
                if (comboPendingA) {
                    if (comboIndexA == DESCENDING_LANES.length / 2 + 1) {
                        points = mode == 1 ? 100 : 150;
                    }
                    if (comboIndexA == DESCENDING_LANES.length - 1) {
                        points = mode == 1 ? 200 : 300;
                    }
                    if (points > 0) {
                        score += points;
                        comboPopup.show(points, posX, posY + 20);
                    }

                    comboPendingA = false;
                }
                // The lane that broke the run is not compared again, so a new run starts from the
                // next lane change.
                comboIndexA = 0;
                return;
            }
            ++comboIndexA;
        }
        if (direction == 1) {
            if (comboIndexB == ASCENDING_LANES.length - 1 || ASCENDING_LANES[comboIndexB] != lane) {
                if (comboPendingB) {
                    if (comboIndexB == ASCENDING_LANES.length / 2 + 1) {
                        points = mode == 1 ? 100 : 150;
                    }
                    if (comboIndexB == ASCENDING_LANES.length - 1) {
                        points = mode == 1 ? 200 : 300;
                    }
                    if (points > 0) {
                        score += points;
                        comboPopup.show(points, posX, posY + 20);
                    }

                    comboPendingB = false;
                }
                comboIndexB = 0;
                return;
            }
            ++comboIndexB;
        }
    }

    /**
     * Set game mode.
     *
     * @param isFromMenu start flag; true selects mode 2.
     */
    private static void setMode(boolean isFromMenu) {
        mode = (isFromMenu ? 2 : 1);
    }

    /**
     * Adds the points for a height level.
     *
     * @param level height level reached.
     */
    private static final void awardPoints(int level) {
        int points = 0;
        // Levels above 4 score nothing. For example, level 3 gives 15 in mode 1 or 20 in mode 2.
        switch (level) {
            case 1:
                points = mode == 1 ? 5 : 10;
                break;
            case 2:
                points = mode == 1 ? 10 : 15;
                break;
            case 3:
                points = mode == 1 ? 15 : 20;
                break;
            case 4:
                points = mode == 1 ? 20 : 25;
                break;
        }

        if (points > 0) {
            score += points;
            popup.show(points, popupX, popupY);
        }
    }

    public static int getTick() {
        return tick;
    }

    public static int getGameState() {
        return state;
    }

    public static int getLane() {
        return lane;
    }

    public static int getPosX() {
        return posX;
    }

    public static int getPosY() {
        return posY;
    }

    public static int nextHit() {
        // Returns the count from before the increment. Lane.onHit reads getHits afterwards, so the
        // first hit of a chain scores for 1.
        return hitCount++;
    }

    public static int setChainEndTick(int chainEndTick) {
        GameScene.chainEndTick = chainEndTick;
        return chainEndTick;
    }

    public static int getHits() {
        return hitCount;
    }

    public static int scoreFor(int hits) {
        return computeScore(hits);
    }

    public static int addScore(int points) {
        score += points;
        return score;
    }

    public static int getPower() {
        return power;
    }

    public static int getStamina() {
        return stamina;
    }
}
