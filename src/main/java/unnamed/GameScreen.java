/*
 * Runs a single-screen distance game as a static state machine: init lays out the background and
 * label once, start resets a round, update advances one tick, paint draws it, and release frees
 * the images. A phase value drives the round; phases 0 to 2 play an intro in which a player
 * sub-state and a hint animation must both finish before fire launches the player. The player then
 * flies under gravity (phase 3) until it either lands (phase 4) or overlaps an obstacle, which it
 * then rides, driven by fire taps that spend a meter (phase 5), before a final retreat (phase 6)
 * and a result message (phase 7). Positions are world pixels shifted left by 10, with y measured
 * upward from the horizon line. cameraX turns world x into screen x, and shakeY is added to every
 * drawn y.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one round exists at a time. init must run before start, and start
 * before update or paint, because start allocates obstacleData and sceneryX.
 */
public final class GameScreen {
    /**
     * Screen y of the ground line; every sprite is drawn at horizon minus its world y, so a larger
     * y is higher on screen.
     */
    private static int horizon;
    private static int topMargin = 45;

    /**
     * Every speed and acceleration below is a fixed-point per-tick value, scaled once at class
     * load by the same mulFixed factor. speedMin and speedMax bound the random drift speed that
     * each idle obstacle gets.
     */
    private static int speedMin = GameEngine.mulFixed(1400, 5120);
    private static int speedMax = GameEngine.mulFixed(1400, 0x2800);
    private static int rideSpeedMin = GameEngine.mulFixed(1400, 0x3400);
    private static int rideSpeedMax = GameEngine.mulFixed(1400, 0x7710);
    private static int launchSpeedX = GameEngine.mulFixed(1400, 0xB44);
    private static int launchSpeedY = GameEngine.mulFixed(1400, 0x2FD0);
    private static int flightGravity = GameEngine.mulFixed(1400, 0x148);
    private static int retreatSpeed = GameEngine.mulFixed(1400, 0x800);
    private static int startOffset = GameEngine.mulFixed(1400, 18500);
    private static int gravity = GameEngine.mulFixed(1400, 230);
    private static int stepSize = GameEngine.mulFixed(1400, 368);
    private static int pushStep = GameEngine.mulFixed(1400, 0xFB0);
    private static int jumpHeight = GameEngine.mulFixed(1400, 0x1CE8);
    private static int kickBase = GameEngine.mulFixed(1400, 0x588);
    /**
     * Counted in ticks: a fire press within tapWindow ticks of the previous press is a quick tap
     * and costs shortJumpStep meter points; a slower press costs longJumpStep.
     */
    private static int tapWindow = 25;
    private static int shortJumpStep = 4;
    private static int longJumpStep = 4;
    private static int shortThreshold = 10;

    /**
     * Ticks between one-point meter refills, chosen by powerLevel 0, 1 or 2 from the last tap.
     */
    private static int powerShort = 30;
    private static int powerMedium = 30;
    private static int powerLong = 39;
    /**
     * When true, the upward kick from a tap shrinks as the ride climbs, so taps near the top add
     * little more than kickBase.
     */
    private static boolean scaledKick = true;

    /**
     * Stays -1 until start calls setPhase(0); update ignores any value that has no case.
     */
    private static int phase = -1;
    // Six ints per obstacle: x, y (fixed point, << 10), frame, frame step, speed, kind
    private static int[] obstacleData;
    private static int obstacleCount;
    private static Body player = new Body();
    private static Body playerVelocity = new Body();

    /**
     * Player sub-state: 0 intro path, 1 ready, 2 flight, 3 landing, 4 retreat after a ride;
     * paintPlayer and spriteHalfWidth draw nothing for -1.
     */
    private static int subState = -1;
    private static int stateStartTick = 0;
    private static int subCounter = 0;

    /**
     * Hint sub-state: 0 opening frames, 1 ready, 2 closing frames, 3 finished.
     */
    private static int hintState = -1;
    private static int hintStartTick = 0;
    private static int hintFrame = 0;
    private static int markerFrame = 0;

    /**
     * Slot of the obstacle being ridden; updatePlayer, setObstacleKind and the phase 5 camera
     * index obstacleData with it, so it must be set by engageObstacle first.
     */
    private static int activeIndex = -1;
    private static int tick = 0;

    private static int scrollX;
    private static int frameIndex;
    private static int frameTicker;
    private static Image groundImage;
    private static int score = 0;
    private static int highScore = -1;

    /**
     * Meter runs 0 to 100 and chases targetMeter: down one point per tick, up one point every
     * hitThreshold ticks.
     */
    private static int meter = 100;
    private static int targetMeter;
    private static int lastTapTick = 0;
    private static int hitThreshold = 0;
    private static int lastMeterTick = 0;
    private static int powerLevel = 0;

    /**
     * State of the ride sprite's bounce sequence, started by beginBounce and stepped in
     * updatePlayer.
     */
    private static boolean bouncing = false;
    private static int animTick = 0;
    private static int animFrame = 0;
    private static int animDir = -1;
    private static Body rideVelocity = new Body();
    private static Body ridePosition = new Body();
    /**
     * Set when the ride starts slower than rideSpeedMin; while it is set the ride speed is not
     * clamped, and it clears once the speed climbs back to rideSpeedMin.
     */
    public static boolean airborne = false;
    private static int groundTop;
    /**
     * World x in pixels of each of the 12 scenery items listed in text table 159.
     */
    private static int[] sceneryX;
    private static boolean twoLane;

    private static int cameraX = 0;
    /**
     * Extra downward draw offset, used only on screens shorter than 416 pixels so high sprites
     * stay on screen; it is capped at that shortfall.
     */
    private static int shakeY = 0;
    private static int lift = 0;

    /**
     * The label's characters and their narrowed widths, cached by loadLabelText so paintLabel does
     * not measure text every frame.
     */
    private static char[] labelChars;
    private static int[] labelWidths;
    private static int labelWidth;

    public static final void init() {
        // The layout is built for a 416-pixel-high screen. For 500 pixels the margin becomes 45 +
        // 84 * 50 / 100 = 87 and horizon 413; for 320 pixels lift records the 96-pixel shortfall
        // and horizon is 275.
        topMargin = 45;

        if (GameEngine.screenHeight() > 416)
            topMargin += (GameEngine.screenHeight() - 416) * 50 / 100;
        else if (GameEngine.screenHeight() < 416)
            lift = 416 - GameEngine.screenHeight();

        horizon = GameEngine.screenHeight() - topMargin;

        // Slots 1 and 2 are the meter and score counters that start and paint update and draw.
        Hud.setColor(2, 15317359);
        Hud.setColor(1, 15317359);

        // Builds the ground image and the label widths, both of which paint needs.
        buildBackground();
        loadLabelText();
    }

    /**
     * Drops the round's arrays and images; init and start must run again before the next paint,
     * since groundImage, sceneryX and the label arrays are left null.
     */
    public static final void release() {
        Hud.releaseSlot(2);
        Hud.releaseSlot(1);

        obstacleData = null;
        sceneryX = null;
        labelChars = null;
        labelWidths = null;
        groundImage = null;

        Hud.releaseBackground();
        Hud.releaseDigits();
        Hud.releaseAll();

        System.gc();
    }

    public static final void start(boolean twoLaneMode) {
        // Two-lane mode keeps a single obstacle, otherwise there are four, each using six slots;
        // the array must exist before spawnObstacle writes into it.
        tick = 0;
        twoLane = twoLaneMode;
        obstacleCount = twoLane ? 1 : 4;
        obstacleData = new int[6 * obstacleCount];

        for (int i = 0; i < obstacleCount; i++) {
            spawnObstacle(i, true);
        }

        buildSceneryLayout();
        markerFrame = 0;
        score = 0;
        meter = 100;
        targetMeter = meter;
        // Marking the last tap as now makes the first real tap count as a quick tap only if it
        // comes within tapWindow ticks of the start.
        lastTapTick = tick;
        hitThreshold = 0;
        shakeY = 0;
        Hud.playReset();
        Hud.setScoreValue(1, meter);
        Hud.setScoreValue(2, score);
        // Entering phase 0 places the player, restarts the hint and recomputes the camera, so it
        // comes after all resets.
        setPhase(0);
    }

    /**
     * atLeftEdge true places the obstacle just left of the camera's left edge, false just past the
     * right edge; positions are stored in pixels shifted left by 10, so a random x of 300 is
     * stored as 307200.
     */
    private static final void spawnObstacle(int index, boolean atLeftEdge) {
        int base = index * 6;

        if (atLeftEdge) {
            obstacleData[base + 0] = cameraX - (GameEngine.spriteWidth(11) + GameEngine.randomRange(5, 20));
        } else {
            obstacleData[base + 0] = cameraX + GameEngine.screenWidth() + GameEngine.randomRange(5, 20);
        }

        // x is worked out in pixels and only then shifted into fixed point, so the camera and
        // sprite widths need no scaling.
        obstacleData[base + 0] <<= 10;
        // Height is drawn between 260 and 370 pixels above the ground; a frame step of 1 and kind
        // 0 make a free-drifting, ping-ponging obstacle.
        obstacleData[base + 1] = GameEngine.randomRange(260, 370) << 10;
        obstacleData[base + 2] = GameEngine.randomRange(0, GameEngine.frameCount(11) - 2);
        obstacleData[base + 3] = 1;
        obstacleData[base + 5] = 0;
        obstacleData[base + 4] = GameEngine.randomRange(speedMin, speedMax);
    }

    private static final void updateObstacle(int index) {
        // Kind 0 drifts on its own, kind 1 is the ridden obstacle whose update is the whole ride
        // logic, and kind 2 has no case, so a finished ride stays frozen.
        int kind = obstacleData[index * 6 + 5];
        int base = index * 6;

        switch (kind) {
        case 0:
            stepObstacle(index, base);
            break;

        case 1:
            updatePlayer();
            break;
        }
    }

    private static final void stepObstacle(int index, int base) {
        int pos = obstacleData[base + 0] >> 10;

        // An obstacle past the right screen edge is respawned just left of the camera. In phase 5,
        // where the camera follows the ride, one left more than its width plus 20 pixels behind is
        // respawned ahead instead.
        if (pos - cameraX > GameEngine.screenWidth()) {
            spawnObstacle(index, true);
            return;
        }

        if (phase == 5 && pos - cameraX < -(GameEngine.spriteWidth(11) + 20)) {
            spawnObstacle(index, false);
            return;
        }

        obstacleData[base + 0] += obstacleData[base + 4];
        // Period 1 steps the frame every tick between 0 and the sprite's last frame.
        bounceStep(base, 1, 0, GameEngine.frameCount(11) - 1);
    }

    private static final void beginBounce(int startTick) {
        // Starts at frame 2 counting down. With five frames updatePlayer shows 1, 0, 1, 2, 3, 4,
        // 3, 2 and then stops bouncing, after which frame 2 is held.
        bouncing = true;
        animFrame = 2;
        animTick = startTick;
        animDir = -1;
    }

    private static final void updatePlayer() {
        int base = activeIndex * 6;

        // A pending change is applied first, so a new refill cannot start until the meter has
        // reached its target.
        if (targetMeter != meter) {
            if (targetMeter < meter)
                meter--;

            else if (tick - lastMeterTick >= hitThreshold) {
                meter++;
                lastMeterTick = tick;
            }

            Hud.setScoreValue(1, meter);

        } else if (meter < 100 && meter > 0) {
            switch (powerLevel) {
            case 0:
                hitThreshold = powerShort;
                lastMeterTick = tick;
                targetMeter = 100;
                break;

            case 1:
                hitThreshold = powerMedium;
                lastMeterTick = tick;
                targetMeter = 100;
                break;

            case 2:
                hitThreshold = powerLong;
                lastMeterTick = tick;
                targetMeter = 100;
                break;
            }
        }

        if (GameEngine.isFirePressed()) {
            // For example, with the meter at 50 and a tap 10 ticks after the last, powerLevel
            // becomes 1 and the target 46. The meter drops to 46 over four ticks, then refills one
            // point every 30 ticks.
            if (tick - lastTapTick < tapWindow) {
                powerLevel = meter < shortThreshold ? 0 : 1;
                targetMeter = meter - shortJumpStep;
            } else {
                targetMeter = meter - longJumpStep;
                powerLevel = 2;
            }

            targetMeter = MathUtil.clamp(targetMeter, 0, 100);
            lastTapTick = tick;

            // The kick depends on the meter before this tap's drop, so the tap that empties it
            // still kicks.
            if (meter > 0) {
                Hud.playSound(14, false);

                if (scaledKick) {
                    // Shift binds after the addition, so startPos is the floor height
                    // (spriteHeight(12) - 8) in fixed point. The range runs from there up to
                    // 851968, which is 832 pixels. A ride halfway up gets progress 512 and half of
                    // jumpHeight on top of kickBase.
                    int startPos = -8 + GameEngine.spriteHeight(12) << 10;
                    int height = ridePosition.y - startPos;
                    int range = 851968 - startPos;
                    int progress = GameEngine.divFixed(height, range);
                    int kick = GameEngine.mulFixed(1024 - progress, jumpHeight);
                    rideVelocity.y += kick + kickBase;
                } else {
                    rideVelocity.y += jumpHeight;
                }

                rideVelocity.x += pushStep;
                beginBounce(0);
            }
        }

        if (bouncing) {
            if ((animTick & 0) == 0) {
                animFrame += animDir;

                if (animFrame < 0) {
                    animFrame = 1;
                    animDir = 1;
                }

                if (animFrame == GameEngine.frameCount(12)) {
                    animFrame = GameEngine.frameCount(12) - 2;
                    animDir = -1;
                }

                if (animDir == -1 && animFrame == 2)
                    bouncing = false;
            }

            animTick++;
            obstacleData[base + 2] = animFrame;
        } else {
            obstacleData[base + 2] = 2;
        }

        // Step 0 keeps bounceStep from moving the ridden sprite's frame; its frame comes from
        // animFrame alone.
        obstacleData[base + 3] = 0;
        rideVelocity.y -= gravity;

        // On the ground the horizontal speed drops while rising and grows while falling, held
        // between rideSpeedMin and rideSpeedMax; in the air it grows only while descending, and
        // reaching rideSpeedMin ends the airborne state.
        if (!airborne) {
            // A y velocity of zero counts as rising, so the speed drops at the very top of an arc.
            if (rideVelocity.y >= 0) {
                rideVelocity.x -= stepSize;
            } else
                rideVelocity.x += stepSize >> 1;

            rideVelocity.x = MathUtil.clamp(rideVelocity.x, rideSpeedMin, rideSpeedMax);
        } else {
            if (rideVelocity.y < 0) {
                rideVelocity.x += stepSize >> 1;
            }

            // While airborne no clamp applies, so the speed may sit below rideSpeedMin until
            // falling pushes it back up.
            if (rideVelocity.x >= rideSpeedMin) {
                airborne = false;
            }
        }

        ridePosition.moveBy(rideVelocity);

        // Above 371 pixels an extra pull of one sixteenth of the overshoot plus another gravity
        // step applies; 10 pixels over adds 640 fixed-point units on top of gravity.
        int limit = 371 << 10;

        if (ridePosition.y >= limit)
            rideVelocity.y -= (ridePosition.y - limit >> 4) + gravity;

        // Reaching floor height ends the ride. The obstacle is pinned at floor height plus the
        // height gap between the two sprites, less a quarter of sprite 11's height, and phase 6
        // turns it to kind 2 and starts the retreat.
        if (ridePosition.y >> 10 <= -8 + GameEngine.spriteHeight(12)) {
            int heightGap = GameEngine.spriteHeight(12) - GameEngine.spriteHeight(11);
            ridePosition.y = -8 + GameEngine.spriteHeight(12) + heightGap << 10;
            ridePosition.y -= GameEngine.spriteHeight(11) << 8;
            setPhase(6);
        }

        // Writing the ride back into the obstacle's slots is what gets it drawn; player.x follows
        // so the camera and score track the ride.
        obstacleData[base + 0] = ridePosition.x;
        obstacleData[base + 1] = ridePosition.y;
        player.x = ridePosition.x;

        if (416 > GameEngine.screenHeight()) {
            // If the ridden sprite's reference point would land above mid-screen, the scene shifts
            // down by the difference, up to the 416-pixel shortfall. On a 320-pixel screen a
            // target of 100 gives shakeY 60, and one of 40 is capped at 96.
            int shakeTarget = horizon - (ridePosition.y >> 10) + 26 + (GameEngine.spriteHeight(13) >> 1);

            if (shakeTarget < GameEngine.screenHeight() >> 1) {
                shakeY = (GameEngine.screenHeight() >> 1) - shakeTarget;

                if (shakeY > 416 - GameEngine.screenHeight()) {
                    shakeY = 416 - GameEngine.screenHeight();
                }
            }
        }
    }

    /**
     * Adds the frame step every period ticks and reverses it at firstFrame or lastFrame; returns -1
     * or 1 at the turning point, otherwise 0.
     */
    private static final int bounceStep(int base, int period, int firstFrame, int lastFrame) {
        if (MathUtil.everyTicks(tick, period)) {
            // Turning happens only on exact equality with firstFrame or lastFrame, so the frame
            // and step must start in range.
            int frame = obstacleData[base + 2] + obstacleData[base + 3];
            obstacleData[base + 2] = frame;

            if (frame == firstFrame) {
                obstacleData[base + 3] = 1;
                return -1;
            }

            if (frame == lastFrame) {
                obstacleData[base + 3] = -1;
                return 1;
            }
        }

        return 0;
    }

    private static final void updateState() {
        switch (subState) {
        case 0:
            advanceIntro();
            break;

        case 2:
            // Flight: the player moves by its velocity, then gravity lowers the vertical speed.
            // While falling, once the sprite's bottom reaches the ground it is pinned 7 pixels
            // into its height and landing begins.
            player.translate(playerVelocity.x, playerVelocity.y);
            playerVelocity.y -= flightGravity;

            if (playerVelocity.y < 0 && (player.y >> 10) - GameEngine.spriteHeight(13) <= 0) {
                player.y = GameEngine.spriteHeight(13) - 7 << 10;
                setState(3);
            }
            break;

        case 4:
            // Retreat slows by retreatSpeed each tick; at zero or below showResult moves to phase
            // 7, which never calls updateState again, so the result is shown once.
            if (playerVelocity.x > 0) {
                player.translate(playerVelocity.x, 0);
                playerVelocity.x -= retreatSpeed;
            } else {
                showResult();
            }
            break;
        }

        if (416 > GameEngine.screenHeight()) {
            // The same downward shift as in updatePlayer, without the 26-pixel offset, tracking
            // the player sprite instead of the ride.
            int shakeTarget = horizon - (player.y >> 10) + (GameEngine.spriteHeight(13) >> 1);

            if (shakeTarget < GameEngine.screenHeight() >> 1) {
                shakeY = (GameEngine.screenHeight() >> 1) - shakeTarget;

                if (shakeY > 416 - GameEngine.screenHeight()) {
                    shakeY = 416 - GameEngine.screenHeight();
                }
            }
        }
    }

    private static final void advanceIntro() {
        // Rows 0 to 3 of table 158 hold a frame, an x offset subtracted from screen centre, a y,
        // and a start tick. Segments 0 and 1 interpolate towards the next row while elapsed is
        // before that row's start tick.
        for (int i = 0; i < 3; i++) {
            int startTick = Strings.tableValue(158, i, 3);
            int elapsed = tick - stateStartTick;

            if (elapsed >= startTick) {
                int fromX = Strings.tableValue(158, i, 1) << 10;
                int fromY = Strings.tableValue(158, i, 2) << 10;

                if (i < 2) {
                    int nextStartTick = Strings.tableValue(158, i + 1, 3);

                    if (elapsed < nextStartTick) {
                        int toX = Strings.tableValue(158, i + 1, 1) << 10;
                        int toY = Strings.tableValue(158, i + 1, 2) << 10;

                        // At elapsed 0 the row's position is used directly, which gives the same
                        // point as interpolating at the segment's start.
                        if (elapsed == 0) {
                            player.x = (GameEngine.screenWidth() >> 1) - Strings.tableValue(158, i, 1) << 10;
                            player.y = Strings.tableValue(158, i, 2) << 10;
                        } else {
                            // The offset is interpolated and then subtracted from the centre, so a
                            // growing offset moves the player left.
                            player.x = (GameEngine.screenWidth() >> 1 << 10) - lerp(fromX, toX, startTick << 10, nextStartTick << 10, elapsed << 10);
                            player.y = lerp(fromY, toY, startTick << 10, nextStartTick << 10, elapsed << 10);
                        }
                        return;
                    }
                } else if (i == 2) {
                    // Once elapsed reaches row 2's start tick the player snaps to row 3's position
                    // and the intro ends.
                    player.x = (GameEngine.screenWidth() >> 1) - Strings.tableValue(158, 3, 1) << 10;
                    player.y = Strings.tableValue(158, 3, 2) << 10;
                    setState(1);
                    return;
                }
            }
        }
    }

    /**
     * Enters a player sub-state and sets up its starting values; entering sub-state 1 moves to
     * phase 1 only if the hint has already reached state 1, and setHintState checks the reverse
     * order, so phase 1 starts when both are ready.
     */
    private static final void setState(int newState) {
        subState = newState;

        switch (subState) {
        case 0:
            player.x = (GameEngine.screenWidth() >> 1) - Strings.tableValue(158, 0, 1) << 10;
            player.y = Strings.tableValue(158, 0, 2) << 10;
            playerVelocity.setPos(0, 0);
            subCounter = 0;
            stateStartTick = tick;
            break;

        case 1:
            if (hintState == 1)
                setPhase(1);
            break;

        case 2:
            // Launch sets both velocity parts at once; updateState then applies flightGravity each
            // tick.
            playerVelocity.setPos(launchSpeedX, launchSpeedY);
            Hud.playSound(26, false);
            break;

        case 3:
            // Landing enters phase 4, where only the landing animation runs; stateStartTick paces
            // that animation in pickSpriteFrame.
            setPhase(4);
            stateStartTick = tick;
            break;

        case 4:
            stateStartTick = tick;
            subCounter = 0;
            // The retreat starts at the ride's x pushed ahead by startOffset and 26 pixels (26624
            // fixed) below the ride's y; startOffset is also the initial retreat speed.
            player.x = ridePosition.x;
            playerVelocity.x = startOffset;
            player.x += playerVelocity.x;
            player.y = ridePosition.y - 26624;
            break;
        }
    }

    private static final void setHintState(int newState) {
        // State 3 has no case; the hint then holds its last frame and updateHint does nothing
        // more.
        hintState = newState;

        switch (hintState) {
        case 0:
            hintStartTick = tick;
            hintFrame = 0;
            break;

        case 1:
            if (subState == 1)
                setPhase(1);
            break;

        case 2:
            hintStartTick = tick;
            break;
        }
    }

    private static final void updateHint() {
        switch (hintState) {
        case 0:
            // Stepping every third tick, relative to when the state began, shows frames 1 and 2,
            // and the next step hands over to state 1.
            if (MathUtil.everyTicks(tick - hintStartTick, 3)) {
                if (hintFrame < 2) {
                    hintFrame++;
                } else {
                    setHintState(1);
                }
            }
            break;

        case 2:
            if (MathUtil.everyTicks(tick - hintStartTick, 3)) {
                // Phase 3 starts at frame 3, so the launch happens mid-animation; phase 3 also
                // calls updateHint, so the remaining frames keep playing during flight.
                if (hintFrame < GameEngine.frameCount(16) - 1) {
                    hintFrame++;

                    if (hintFrame == 3) {
                        markerFrame = 1;
                        setPhase(3);
                    }
                } else {
                    setHintState(3);
                }
            }
            break;
        }
    }

    private static final void engageObstacle(int base) {
        airborne = true;
        // activeIndex must be set before setObstacleKind, which indexes the obstacle through it.
        activeIndex = base / 6;
        ridePosition.setPos(obstacleData[base + 0], obstacleData[base + 1]);
        // The flight velocity carries into the ride; a slower-than-minimum hit starts the ride
        // airborne so the speed is not pushed up to rideSpeedMin straight away.
        rideVelocity.x = playerVelocity.x;
        rideVelocity.y = playerVelocity.y;

        if (rideVelocity.x >= rideSpeedMin) {
            airborne = false;
        }

        beginBounce(0);
        // The bounce picks up from the obstacle's current frame, counting down unless it is
        // already at frame 0.
        animFrame = obstacleData[base + 2];
        animDir = animFrame > 0 ? -1 : 1;
        setObstacleKind(1);
    }

    public static final void update() {
        advanceAnimation();
        Hud.tickHud();

        // Phase 5 has no case: the ride runs inside updateObstacle through the kind 1 obstacle,
        // which keeps updating until phase 6 changes it to kind 2.
        switch (phase) {
        case 0:
            updateState();
            updateHint();
            break;

        case 1:
            if (GameEngine.isFirePressed())
                setPhase(2);
            break;

        case 2:
            updateHint();
            break;

        case 3:
            updateHint();
            updateState();

            if (checkHit()) {
                Hud.playSound(15, false);
                setPhase(5);
            }
            break;

        // Phase 4 waits on subCounter, which advances only in pickSpriteFrame during paint, so the
        // landing ends only while frames are being drawn.
        case 4:
            if (subCounter >= GameEngine.frameCount(19) - 1)
                showResult();
            break;

        case 6:
            updateState();
            break;

        case 7:
            if (!Hud.isHudBusy() && GameEngine.isFirePressed()) {
                start(twoLane);
            }
            break;
        }

        // Obstacles update after the phase logic, so an obstacle hit this tick already runs its
        // ride update in the same tick.
        for (int i = 0; i < obstacleCount; i++) {
            updateObstacle(i);
        }

        if (phase != 7)
            updateScore();

        // The camera is recomputed after every move, and tick rises last, so every everyTicks test
        // this tick sees the same value.
        cameraX = computeCameraOffset();
        tick++;
    }

    private static final void updateScore() {
        int target = 0;

        // Score stays 0 until the ride starts. After that it is the distance from the front of
        // sprite 20 to the start label, divided by 20 (102400 over 2048000). 2000 pixels past the
        // label gives 100, which matches the plate numbers in paintDistanceMarkers.
        if (phase > 4) {
            int centre = (GameEngine.screenWidth() >> 1) - 93 + (GameEngine.spriteWidth(17) >> 1) - (Strings.imageWidth(31) >> 1);
            int dist = player.x + (GameEngine.spriteWidth(20) << 10) - (centre << 10);

            if (dist < 0)
                dist = 0;

            int fraction = GameEngine.divFixed(102400, 2048000);
            target = GameEngine.mulFixed(fraction, dist) >> 10;
        }

        if (score != target) {
            score = target;
            Hud.setScoreValue(2, score);
        }
    }

    public static final void paint(Graphics graphics) {
        // Drawn back to front; in phase 5 the player is not drawn because the ridden obstacle
        // stands for it, and front scenery goes over everything but the counters.
        paintBackground(graphics);
        paintDistanceMarkers(graphics);
        paintMarker();
        paintHint();
        paintObstacles(graphics);

        if (phase != 5) {
            paintPlayer(graphics);
        }

        paintScenery(true);
        Hud.refreshScore(2);
        Hud.refreshScore(1);

        Image scoreImage = Hud.scoreImage(2);
        Image meterImage = Hud.scoreImage(1);
        // Score and meter sit side by side with a 4-pixel gap, centred at the bottom. Widths 40
        // and 30 on a 240-pixel screen give left (240 - 74) / 2 = 83.
        int left = GameEngine.screenWidth() - (scoreImage.getWidth() + meterImage.getWidth() + 4) >> 1;
        int top = GameEngine.screenHeight() - scoreImage.getHeight();
        Hud.drawScore(graphics, 2, left, top);
        Hud.drawScore(graphics, 1, left + scoreImage.getWidth() + 4, top);

        if (phase == 7) {
            Hud.drawMessage(graphics);
        }
    }

    private static final void buildBackground() {
        int tileHeight = Strings.imageHeight(94);
        int stripHeight = GameEngine.spriteHeight(18);
        // Rows of 156 pixels, one tile and one strip fill the 416-pixel layout, with groundRow
        // taking the rest.
        int groundRow = 416 - (156 + tileHeight + stripHeight);
        int shift = 0;

        if (GameEngine.screenHeight() > 416) {
            int over = GameEngine.screenHeight() - 416;
            shift = over * 50 / 100;
            groundRow += over * 50 / 100;

            // Taller screens share the extra height between shift and groundRow. Halving an odd
            // amount loses a pixel: 85 extra pixels gives 42 + 42, so shift takes the missing 1.
            if (156 + shift + tileHeight + stripHeight + groundRow < GameEngine.screenHeight()) {
                shift += GameEngine.screenHeight() - (156 + shift + tileHeight + stripHeight + groundRow);
            }
        }

        int tileWidth = Strings.imageWidth(94);
        // Two spare tiles keep the screen covered while the image is scrolled by up to one tile
        // width.
        int tileCount = GameEngine.screenWidth() / tileWidth + 2;
        groundImage = Image.createImage(tileCount * tileWidth, Strings.imageHeight(94));
        Graphics graphics = groundImage.getGraphics();

        for (int i = 0; i < tileCount; i++) {
            GameEngine.drawSprite(graphics, 94, i * tileWidth, 0, false, 0);
        }

        groundTop = groundRow;
        Hud.layoutHud(shift, 156, 0);
        Hud.setLayerOffset(0);
    }

    private static final void buildSceneryLayout() {
        if (sceneryX == null) {
            sceneryX = new int[12];
        }

        for (int i = 0; i < 12; i++) {
            // Each item gets a random x, then moves to the right end of any earlier item it
            // overlaps, in index order.
            sceneryX[i] = GameEngine.randomRange(0, GameEngine.screenWidth());
            int width = Strings.imageWidth(Strings.tableValue(159, i, 0));

            for (int j = 0; j < i; j++) {
                int other = sceneryX[j];
                int otherWidth = Strings.imageWidth(Strings.tableValue(159, j, 0));

                if (Hud.rangesOverlap(sceneryX[i], sceneryX[i] + width, other,
                        other + otherWidth)) {
                    sceneryX[i] = other + otherWidth;
                }
            }
        }

        Hud.finishLayout();
    }

    private static final void advanceAnimation() {
        scrollX++;

        // frameTicker counts 0 to 3, so the strip animation advances every fourth tick and wraps
        // at its frame count.
        if (frameTicker > 2) {
            frameTicker = 0;
            frameIndex++;

            if (frameIndex >= GameEngine.frameCount(18)) {
                frameIndex = 0;
            }
        } else {
            frameTicker++;
        }
    }

    private static final void paintBackground(Graphics graphics) {
        Hud.drawSky(graphics, -lift + shakeY);

        int groundY = Hud.horizonY();
        Hud.setBannerY(groundY - lift + shakeY);
        // The ground scrolls at one eighth of camera plus scrollX, so it drifts even with the
        // camera still. The modulo keeps the offset within one tile: a sum of 1000 with 64-pixel
        // tiles gives -125 % 64 = -61.
        graphics.drawImage(groundImage, -(cameraX + scrollX >> 3) % Strings.imageWidth(94), groundY - lift + shakeY, 0);

        int stripWidth = GameEngine.spriteWidth(18);
        int count = GameEngine.screenWidth() / stripWidth + 2;

        // The strip scrolls at one eighth of the camera alone and is redrawn across the width from
        // that offset.
        for (int i = 0, x = -(cameraX >> 3) % stripWidth; i < count; i++, x += stripWidth) {
            GameEngine.drawSprite(18, x, groundY + Strings.imageHeight(94) - lift + shakeY, frameIndex);
        }

        graphics.setColor(15317359);
        // Everything below groundTop, measured up from the screen bottom, is filled flat.
        int fillTop = GameEngine.screenHeight() - groundTop + shakeY;
        graphics.fillRect(0, fillTop, GameEngine.screenWidth(), GameEngine.screenHeight() - fillTop);

        paintScenery(false);
    }

    private static final void paintScenery(boolean front) {
        for (int i = 0; i < 12; i++) {
            int spriteId = Strings.tableValue(159, i, 0);
            int dx = sceneryX[i] - cameraX;
            int spriteWidth = Strings.imageWidth(spriteId);
            int spriteHeight = Strings.imageHeight(spriteId);

            // An item fully left of the screen is moved one to two screen widths ahead, past the
            // first item it overlaps, and is not drawn this frame.
            if (dx + spriteWidth < 0) {
                sceneryX[i] = cameraX + GameEngine.screenWidth() + GameEngine.randomRange(0, GameEngine.screenWidth());

                for (int j = 0; j < 12; j++) {
                    if (i != j) {
                        int other = sceneryX[j];
                        int otherWidth = Strings.imageWidth(Strings.tableValue(159, j, 0));

                        if (Hud.rangesOverlap(sceneryX[i], sceneryX[i] + spriteWidth, other, other + otherWidth)) {
                            sceneryX[i] = other + otherWidth;
                            break;
                        }
                    }
                }
            } else {
                int elevation = Strings.tableValue(159, i, 1);

                // The back pass draws elevation of zero or more and the front pass zero or less,
                // so items at elevation 0 are drawn in both passes.
                if ((elevation >= 0 || front) && (elevation <= 0 || !front)) {
                    GameEngine.drawSprite(spriteId, dx, horizon - elevation - spriteHeight + shakeY, 0);
                }
            }
        }
    }

    private static final void paintShadowArc(Graphics graphics, int x, int y, int minY, int width, int height) {
        // Nothing is drawn above topMargin + 140 pixels; lower heights are clamped to minY, and
        // the blend fraction runs from 0 at minY to 1024 at the top.
        int maxY = topMargin + 140;

        if (y > maxY)
            return;

        if (y < minY)
            y = minY;

        graphics.setColor(MathUtil.blend(10715984, 14528359, GameEngine.divFixed(y - minY << 10, maxY - minY << 10)));
        // The ellipse is centred vertically on the horizon, so it stays on the ground while the
        // sprite rises.
        graphics.fillArc(x, horizon - (height >> 1) + shakeY, width, height, 0, 360);
    }

    private static final void paintObstacles(Graphics graphics) {
        for (int i = 0; i < obstacleCount; i++) {
            int base = i * 6;
            int kind = obstacleData[base + 5];
            int spriteId, shadow = 0;

            // Idle obstacles use sprite 11 with no shadow, the ride uses sprite 12, and a finished
            // ride keeps sprite 11 with a shadow; any other kind is skipped.
            switch (kind) {
            case 0:
                spriteId = 11;
                break;

            case 1:
                spriteId = 12;
                shadow = 1;
                break;

            case 2:
                spriteId = 11;
                shadow = 1;
                break;

            default:
                continue;
            }

            if (shadow != 0) {
                // Shadows are 15/16 of sprite 12's width and 1/7 of its height.
                int w = GameEngine.spriteWidth(12) - (GameEngine.spriteWidth(12) >> 4);
                int h = GameEngine.spriteHeight(12) / 7;
                paintShadowArc(graphics,
                        (obstacleData[base + 0] >> 10) - cameraX,
                        obstacleData[base + 1] >> 10, -8, w, h);
            }

            GameEngine.drawSprite(spriteId, (obstacleData[base + 0] >> 10) - cameraX,
                    horizon - (obstacleData[base + 1] >> 10) + shakeY,
                    obstacleData[base + 2]);
        }
    }

    private static final void paintPlayer(Graphics graphics) {
        int spriteId;

        switch (subState) {
        case 0:
        case 1:
            spriteId = 15;
            break;

        case 2:
            spriteId = 13;
            break;

        case 3:
            spriteId = 19;
            break;

        case 4:
            spriteId = 20;
            break;

        default:
            return;
        }

        // The flight shadow shows only while descending, blending from the top margin less the
        // sprite height.
        if (subState == 2 && playerVelocity.y < 0) {
            paintShadowArc(graphics, (player.x >> 10) - cameraX, player.y >> 10, topMargin - GameEngine.spriteHeight(spriteId), GameEngine.spriteWidth(spriteId), GameEngine.spriteHeight(spriteId) / 7);
        }

        GameEngine.drawSprite(spriteId, (player.x >> 10) - cameraX, horizon - (player.y >> 10) + shakeY, pickSpriteFrame());
    }

    private static final void paintMarker() {
        // Marker and hint sit at fixed world x near the screen centre and are skipped once fully
        // left of the screen.
        if ((GameEngine.screenWidth() >> 1) - 93 - cameraX + GameEngine.spriteWidth(17) > 0) {
            GameEngine.drawSprite(17, (GameEngine.screenWidth() >> 1) - 93 - cameraX,
                    horizon - 31 + shakeY, markerFrame);
        }
    }

    private static final void paintHint() {
        if ((GameEngine.screenWidth() >> 1) - 20 - cameraX + GameEngine.spriteWidth(16) > 0) {
            GameEngine.drawSprite(16, (GameEngine.screenWidth() >> 1) - 20 - cameraX,
                    horizon - 101 + shakeY, hintFrame);
        }
    }

    private static final int computeCameraOffset() {
        int offset = 0;
        int half = 0, pos = 0;

        // In phases 0 to 2 the offset stays 0. Later the camera keeps the tracked sprite's centre
        // at mid-screen once it passes there: on a 240-pixel screen, x 300 and half-width 20 give
        // 320 - 120 = 200.
        switch (phase) {
        case 3:
        case 4:
        case 6:
        case 7:
            half = spriteHalfWidth();
            pos = player.x >> 10;
            break;

        case 5:
            half = spriteHalfWidth();
            // During the ride the camera tracks the ridden obstacle; sub-state is still 2, so the
            // half-width is that of the flight sprite.
            pos = obstacleData[activeIndex * 6 + 0] >> 10;
            break;
        }

        if (pos + half > GameEngine.screenWidth() >> 1) {
            offset = pos + half - (GameEngine.screenWidth() >> 1);
        }

        return offset;
    }

    private static final int spriteHalfWidth() {
        switch (subState) {
        case 2:
            return GameEngine.spriteWidth(13) >> 1;

        case 3:
            return GameEngine.spriteWidth(19) >> 1;

        case 4:
            return GameEngine.spriteWidth(20) >> 1;

        default:
            return 0;
        }
    }

    /**
     * Maps t in lo..hi onto from..to, with 1024 as one. from 0, to 2048, lo 0, hi 10240 and t 5120
     * give ratio 512 and a result of 1024. Callers keep t within lo..hi and hi above lo.
     */
    private static final int lerp(int from, int to, int lo, int hi, int t) {
        int delta = to - from;
        int ratio = GameEngine.divFixed(t - lo, hi - lo);
        return from + GameEngine.mulFixed(delta, ratio);
    }

    private static final void paintDistanceMarkers(Graphics graphics) {
        int centre = (GameEngine.screenWidth() >> 1) - 93 + (GameEngine.spriteWidth(17) >> 1) - (Strings.imageWidth(31) >> 1);
        paintLabel(graphics, centre - cameraX, horizon - 100 + shakeY);

        // Plates stand every 2000 pixels, numbered marker times 100. The loop starts at the first
        // plate near the camera and stops past the right edge; plate 0 is skipped because the
        // label stands there. A camera at 4500 starts at plate 2.
        int marker = cameraX / 2000;

        for (; ; marker++) {
            int x = centre + marker * 2000 - cameraX;
            if (x > -Strings.imageWidth(31) && x <= GameEngine.screenWidth() && marker > 0) {
                paintCenteredText(graphics, x, horizon - 100 + shakeY, "" + (marker * 100));
            }

            if (x > GameEngine.screenWidth())
                break;
        }
    }

    /**
     * Each entry runs its setup once; phases 4 and 5 need none.
     */
    private static final void setPhase(int newPhase) {
        phase = newPhase;

        switch (phase) {
        case 0:
            setState(0);
            setHintState(0);
            cameraX = computeCameraOffset();
            break;

        case 1:
            Hud.playSound(27, false);
            break;

        case 2:
            hintStartTick = tick;
            setHintState(2);
            break;

        case 3:
            setState(2);
            break;

        case 4:
            break;

        case 5:
            break;

        case 6:
            setObstacleKind(2);
            setState(4);
            break;

        case 7:
            Hud.playSound(16, true);
            break;
        }
    }

    private static final void showResult() {
        // highScore stays -1 unless a positive score makes the table; the rank message is picked
        // from that result, and a negative score shows as 0.
        highScore = -1;

        if (score > 0) {
            if (RankTable.checkHighScore(Hud.gameId(), score, null, 1)) {
                highScore = RankTable.insertHighScore();
            }
        }

        int shown = score;
        if (score < 0)
            shown = 0;

        int rankTextId = Hud.rankMessageId(highScore);
        String line = Strings.getText(95) + shown;
        line += "\n";
        Hud.showMessage(line + Strings.getText(rankTextId));
        setPhase(7);
    }

    private static final void setObstacleKind(int kind) {
        int base = activeIndex * 6;
        // Kind 1 hands the bounce frame and direction to the obstacle, and kind 2 freezes it on
        // frame 3 with step 0.
        obstacleData[base + 5] = kind;

        switch (kind) {
        case 0:
            break;

        case 1:
            obstacleData[base + 2] = animFrame;
            obstacleData[base + 3] = animDir;
            break;

        case 2:
            obstacleData[base + 2] = 3;
            obstacleData[base + 3] = 0;
            break;
        }
    }

    private static final int pickSpriteFrame() {
        switch (subState) {
        case 0:
            int introFrame = 0;

            // Shows the frame of the last table row whose start tick has passed.
            for (int i = 0; i < 4; i++) {
                int startTick = Strings.tableValue(158, i, 3);

                if (tick - stateStartTick >= startTick) {
                    introFrame = Strings.tableValue(158, i, 0);
                }
            }
            return introFrame;

        case 1:
            return GameEngine.frameCount(15) - 1;

        case 2:
            int total = GameEngine.frameCount(13);
            int quarter = total >> 2;
            // Maps the vertical speed, from launchSpeedY down to negative, onto a quarter of the
            // frames and starts three quarters in, wrapping around the end.
            int speedPerFrame = GameEngine.divFixed(launchSpeedY, quarter << 10);
            int frameOffset = GameEngine.divFixed(launchSpeedY - playerVelocity.y, speedPerFrame) >> 10;
            int frame = frameOffset + quarter * 3;
            if (frame >= total)
                frame -= total;

            return frame;

        case 3:
            // Called from paint, so the landing and retreat counters advance on drawn frames;
            // landing stops at its last frame, and the retreat cycle only moves while the player
            // still moves.
            if (MathUtil.everyTicks(tick - stateStartTick, 3)) {
                if (subCounter < GameEngine.frameCount(19) - 1)
                    subCounter++;
            }
            return subCounter;

        case 4:
            if (MathUtil.everyTicks(tick - stateStartTick, 3)) {
                if (playerVelocity.x > 0) {
                    subCounter++;

                    if (subCounter >= GameEngine.frameCount(20))
                        subCounter = 0;
                }
            }
            return subCounter;

        default:
            return 0;
        }
    }

    private static final boolean checkHit() {
        // A 10-by-10 box at the flight sprite's centre is tested, in screen y, against a 29-by-11
        // box offset (14, 28) into each obstacle; the first overlap is engaged.
        int px = (player.x >> 10) + (GameEngine.spriteWidth(13) >> 1) - 5;
        int py = horizon - (player.y >> 10) + (GameEngine.spriteHeight(13) >> 1) - 5;

        for (int i = 0; i < obstacleCount; i++) {
            int base = i * 6;

            if (Hud.rectsOverlap(px, py, 10, 10, (obstacleData[base + 0] >> 10) + 14,
                    horizon - (obstacleData[base + 1] >> 10) + 28,
                    29, 11)) {
                engageObstacle(base);
                return true;
            }
        }

        return false;
    }

    private static final void paintLabel(Graphics graphics, int x, int y) {
        if (x + Strings.imageWidth(31) < 0)
            return;

        Font font = GameEngine.plainFont;
        GameEngine.drawSprite(31, x, y, 0);
        // The narrowed label is centred in image 31, with text vertically centred in a 24-pixel
        // band 6 pixels down; anchor 20 is TOP | LEFT.
        int startX = Strings.imageWidth(31) - labelWidth >> 1;
        int startY = 6 + (24 - GameEngine.fontHeight(font) >> 1);
        int penX = 0;

        for (int i = 0; i < labelChars.length; i++) {
            // Drawing one character at a time lets each advance by its own narrowed width, which a
            // single drawString would not use.
            GameEngine.drawString(graphics, font, 16777215, "" + labelChars[i], x + startX + penX, y + startY, 20);
            penX += labelWidths[i];
        }
    }

    private static final void paintCenteredText(Graphics graphics, int x, int y, String text) {
        Font font = GameEngine.plainFont;
        GameEngine.drawSprite(31, x, y, 0);
        GameEngine.drawString(graphics, font, 16777215, text, x + (Strings.imageWidth(31) - GameEngine.stringWidth(text, font) >> 1), y + (6 + (24 - GameEngine.fontHeight(font) >> 1)), 20);
    }

    private static final void loadLabelText() {
        labelChars = Strings.getText(103).toCharArray();
        labelWidths = new int[labelChars.length];
        Font font = GameEngine.plainFont;
        labelWidth = 0;

        for (int i = 0; i < labelChars.length; i++) {
            // Each width is one pixel less than the font's, which tightens the letter spacing; the
            // sum is used for centring.
            int charWidth = GameEngine.charWidth(labelChars[i], font) - 1;
            labelWidth += charWidth;
            labelWidths[i] = charWidth;
        }
    }
}
