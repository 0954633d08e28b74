/*
 * Runs a side-scrolling launch game: a launcher swings an angle and then a power value until the
 * fire key fixes each one, then flings the penguin, which moves under gravity and friction,
 * collides with obstacle boxes on a 20-slot ring of track segments and may be picked up and
 * dropped by a carrier. Each update advances the main state (0 aiming, 1 flight, 2 result),
 * animates the segments, regenerates the oldest segment once the newest one comes near, and then
 * recomputes scrollX and the distance score. paint draws all of this from the same static fields.
 * init must run before start, because buildTrack reads the segmentSizes table that init fills;
 * release drops the images and arrays.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Positions and speeds are fixed point with 10 fraction bits.
// Each track segment takes 7 ints in trackSegments:
// 0 x, 1 type, 2 animation tick, 3 frame, 4 frame step, 5 triggered, 6 launch pending.
public final class SledGame
{
    /**
     * Screen y of the ground line, set in init as screen height minus bottomHeight; world y grows
     * upward, so every draw converts with groundY minus y.
     */
    private static int groundY;
    /**
     * Starts at 47 px and grows by 60% of any screen height beyond 416, matching the extra layer
     * height made in buildBackground.
     */
    private static int bottomHeight;
    /**
     * A horizontal speed whose magnitude is at or below this counts as stalled, both at the left
     * edge in updatePenguin and in applyMinimumSpeed.
     */
    private static int minSpeed = GameEngine.mulFixed(1024, 1500);
    /**
     * Launch speed at the top power of 70; launch speed scales linearly with power over 70.
     */
    private static int maxPower = GameEngine.mulFixed(1024, 30480);
    /**
     * Subtracted from vertical speed on each airborne tick; planCarrier uses it in the same way,
     * and a bounce no faster than this settles to zero.
     */
    private static int gravity = GameEngine.mulFixed(1024, 356);
    /**
     * Pulls horizontal speed toward zero on each airborne tick without letting it change sign.
     */
    private static int airFriction = GameEngine.mulFixed(1024, 48);
    /**
     * Same as airFriction but applied while the penguin is on the ground.
     */
    private static int groundFriction = GameEngine.mulFixed(1024, 356);
    /**
     * Horizontal step per tick for the carrier in modes 2 and 3, and for the carried penguin in
     * mode 2.
     */
    private static int carrierSpeed = GameEngine.mulFixed(1024, 7500);
    /**
     * Vertical step while the loaded carrier descends above 180 px; mode 3 uses its negation so
     * the empty carrier climbs away.
     */
    private static int carrierFallSpeed = GameEngine.mulFixed(1024, -1568);
    /**
     * Velocity given to the penguin when the carrier releases it.
     */
    private static int dropSpeedX = GameEngine.mulFixed(1024, 5000);
    private static int dropSpeedY = GameEngine.mulFixed(1024, -128);
    /**
     * Velocity given to the penguin when a smashed type 3 segment sends it back out in
     * animateSegments.
     */
    private static int diveSpeedX = GameEngine.mulFixed(1024, 15320);
    private static int diveSpeedY = GameEngine.mulFixed(1024, 0);
    /**
     * The gap bounds below are whole pixels of free space between one segment's right edge and the
     * next segment's x; the wide pair is used before a major segment that directly follows another
     * major one.
     */
    private static int gapMin = GameEngine.mulFixed(1024, 10240) >> 10;
    private static int gapMinAlt = GameEngine.mulFixed(1024, 10240) >> 10;
    private static int gapMax = GameEngine.mulFixed(1024, 655360) >> 10;
    private static int gapMid = GameEngine.mulFixed(1024, 409600) >> 10;
    private static int gapWideMin = GameEngine.mulFixed(1024, 819200) >> 10;
    private static int gapWideMax = GameEngine.mulFixed(1024, 921600) >> 10;
    /**
     * Space after the first segment's width where the second segment, the start line, is placed;
     * the penguin starts at three quarters of it.
     */
    private static int startOffset = GameEngine.mulFixed(1024, 348160) >> 10;
    /**
     * Horizontal speed given by tryPush to a penguin stopped near an obstacle.
     */
    private static int pushSpeed = GameEngine.mulFixed(1024, 4000);
    /**
     * Pixel spacing of the distance markers; each marker is labelled marker*100, and
     * updateDistance uses the same unit for the score.
     */
    private static int distanceUnit = GameEngine.mulFixed(1024, 1536000) >> 10;
    /**
     * Horizontal pixels the carrier may travel after it starts rising before it drops the penguin
     * by itself.
     */
    private static int carrierRange = GameEngine.mulFixed(1024, 358400) >> 10;
    private static int angle;
    private static int angleStep;
    private static boolean angleFixed;
    private static int power;
    private static int powerStep;
    private static boolean powerFixed;
    /**
     * Main state: 0 aiming, 1 flight, 2 result screen; changes go through setState, which resets
     * what each state needs.
     */
    private static int state;
    private static Image layerFar;
    private static Image layerMid;
    private static Image layerNear;
    private static Image layerExtra;
    /**
     * Launcher sequence: 0 wind-up, 1 angle and power selection, 2 firing animation, 3 waiting for
     * the launcher to scroll off screen, 4 finished and no longer drawn.
     */
    private static int launchPhase;
    private static int launcherFrame;
    /**
     * Holds whole pixels, not fixed point; y is the height above the ground line.
     */
    private static Body launcherPos = new Body();
    /**
     * Tick at which the current wind-up or firing phase started; frame steps are timed from it.
     */
    private static int phaseTick;
    private static Body penguinPos = new Body();
    private static Body prevPenguinPos = new Body();
    /**
     * Penguin position moved just outside the hit box; onHit copies it back for solid hits.
     */
    private static Body correctedPos = new Body();
    private static Body penguinVelocity = new Body();
    private static int lastSpeedX;
    /**
     * Set when the penguin breaks into a kind 3 box; it is then neither updated nor drawn until
     * animateSegments sends it out again.
     */
    private static boolean smashed;
    private static boolean carried;
    /**
     * 0 on the ground, 1 rising, 2 falling, 3 spinning with sprite 41; updatePenguinFrame reads it
     * to choose the frame.
     */
    private static int penguinMode;
    /**
     * Vertical speed when rising began (mode 1) or height when falling began (mode 2); the frame
     * is scaled against it.
     */
    private static int jumpStart;
    private static int penguinFrame;
    private static int penguinSprite;
    /**
     * 0 idle, 1 flying toward the planned pick-up point, 2 carrying the penguin, 3 flying away
     * empty.
     */
    private static int carrierMode;
    private static Body carrierPos = new Body();
    private static int carrierFrame;
    private static int carrierFrameStep;
    /**
     * Tick from which the carrier's three-tick animation steps are counted.
     */
    private static int carrierTick;
    /**
     * Carrier x, in fixed point, at the moment it began to rise; the rising sine and the
     * carrierRange limit are measured from it.
     */
    private static int carrierStartX;
    private static boolean carrierRising;
    private static Body carrierTarget = new Body();
    /**
     * True once planCarrier has found a target; on the next qualifying tick the carrier is set to
     * mode 1.
     */
    private static boolean carrierPlanned;
    private static Body carrierVelocity = new Body();
    /**
     * 20 segments of 7 ints each (140), used as a ring that starts at firstSegment.
     */
    private static int[] trackSegments;
    /**
     * Slot of the oldest segment, the next one to be regenerated; its ring predecessor holds the
     * newest segment.
     */
    private static int firstSegment = 0;
    /**
     * Height of the tallest segment type; planCarrier only predicts a path once the penguin is
     * above it.
     */
    private static int maxObstacleTop;
    private static int rank;
    private static int distance;
    /**
     * Pixel x of the second segment, the start line from which distance and markers are measured.
     */
    private static int startX;
    private static int lives;
    private static int scrollX;
    /**
     * Downward shift of the whole scene on screens shorter than 416, so a high penguin stays
     * visible.
     */
    private static int sceneShiftY;
    /**
     * How far the screen falls short of 416 px in height, zero otherwise; background drawing is
     * moved up by this amount.
     */
    private static int screenShortfall;
    private static int tick;
    /**
     * When set, angle and power swing twice as fast and the carrier never appears.
     */
    private static boolean secondGrade;
    private static Image miniMapBar;
    /**
     * Width and height of each of the 4 segment types, interleaved as width at type*2 and height
     * at type*2+1.
     */
    public static int[] segmentSizes;

    /**
     * resetLauncher depends on resetPenguin having placed the penguin, and setState(0) resets the
     * aim and the launcher once more for a new attempt.
     */
    public static final void start(boolean variant)
    {
        secondGrade = variant;
        tick = 0;
        buildTrack();
        Hud.playReset();
        resetPenguin();
        resetLauncher();
        resetCarrier();
        resetScores();
        scrollX = computeScroll();
        sceneShiftY = 0;
        Hud.resetRank();
        setState(0);
    }

    private static final void resetPenguin()
    {
        // Subtraction binds tighter than the shift, so this is (startOffset minus a quarter of it)
        // << 10; for a startOffset of 340 the penguin starts at x 255 px.
        penguinPos.setPos(startOffset - (startOffset >> 2) << 10, 0);
        penguinVelocity.setPos(0, 0);
        lastSpeedX = 0;
        smashed = false;
        carried = false;
        setPenguinMode(0);
    }

    private static final void resetCarrier()
    {
        carrierMode = 0;
        carrierFrame = 0;
        carrierFrameStep = 1;
        carrierRising = false;
        carrierPlanned = false;
    }

    private static final void resetScores()
    {
        // HUD slots: 4 shows distance, 5 lives and 6 the scroll offset that update writes every
        // tick.
        Hud.setScoreValue(4, 0);
        Hud.setScoreValue(5, 5);
        Hud.setScoreValue(6, -1);
        distance = 0;
        lives = 5;
    }

    private static final void updateDistance()
    {
        // The penguin sprite width is added so distance is measured to the penguin's front edge.
        int width = GameEngine.spriteWidth(13) << 10;
        // Scales the pixel offset from startX so that one marker spacing of distanceUnit counts as
        // 100, matching the numbers on the markers.
        distance = GameEngine.mulFixed(GameEngine.divFixed(102400, distanceUnit << 10), penguinPos.x - (startX << 10) + width) >> 10;
        Hud.setScoreValue(4, distance);
    }

    private static final void resetLauncher()
    {
        // The launcher stands 65 px behind the penguin and 7 px above the ground line.
        launcherPos.x = (penguinPos.x >> 10) - 65;
        launcherPos.y = 7;
    }

    public static final void init()
    {
        bottomHeight = 47;
        // On a 516 px screen bottomHeight becomes 47 + 60 = 107 and groundY 409; on a 320 px
        // screen the shortfall is 96 and groundY is 273.
        if(GameEngine.screenHeight() > 416)
            bottomHeight += (GameEngine.screenHeight() - 416) * 60 / 100;
        else
        if(GameEngine.screenHeight() < 416)
            screenShortfall = 416 - GameEngine.screenHeight();
        groundY = GameEngine.screenHeight() - bottomHeight;
        Hud.setColor(4, 15317359);
        Hud.setColor(5, 15317359);
        Hud.setColor(6, 15317359);
        // The mini map bar is a row of sprite-146 tiles whose count comes from table 29; it is
        // built only while the field is null, so it survives a second init.
        int tiles = Strings.tableValue(29, 6, 2);
        int barWidth = tiles * Strings.imageWidth(146);
        if(miniMapBar == null)
        {
            miniMapBar = Image.createImage(barWidth, Strings.imageHeight(146));
            Graphics graphics = miniMapBar.getGraphics();
            for(int i = 0; i < tiles; i++)
                GameEngine.drawSprite(graphics, 146, i * Strings.imageWidth(146), 0, false, 0);

        }
        buildBackground();
        Hud.setHudHeight(Strings.imageHeight(131));
        // Segment sizes must exist before start builds the track, since the gap placement reads
        // segment widths.
        buildSegmentSizes();
    }

    public static final void release()
    {
        Hud.releaseSlot(4);
        Hud.releaseSlot(5);
        Hud.releaseSlot(6);
        layerNear = null;
        layerFar = null;
        layerMid = null;
        trackSegments = null;
        miniMapBar = null;
        segmentSizes = null;
        Hud.releaseAll();
        Hud.releaseBackground();
        Hud.releaseMessages();
    }

    /**
     * Refills the oldest ring slot with a new segment placed after its ring predecessor, the
     * newest segment, so the track keeps growing forward. The major flag is table 157 column 3 of
     * the previous type. After a major segment the choice is either another major type behind a
     * wide gap or a type 1 segment with the short gap range. Otherwise the count of minor segments
     * in a row decides the next type.
     */
    private static final void regenerateSegment(int index)
    {
        int low;
        int high;
        int type;
        if(prevMajorFlag(index) == 1)
        {
            if(GameEngine.randomRange(0, 2) == 0)
            {
                low = gapWideMin;
                high = gapWideMax;
                type = randomMajorType();
            } else
            {
                low = gapMin;
                high = gapMax;
                type = 1;
            }
        } else
        {
            // Example: with slot 5 major and slots 6 and 7 minor, regenerating slot 8 gives count
            // 2, which forces a major type.
            int count = countSinceMajor(index);
            if(count == 2)
            {
                low = gapMinAlt;
                high = gapMax;
                type = randomMajorType();
            } else
            {
                // With fewer minor segments in a row the random value exceeds count more often,
                // which gives another type 1 segment after a gap of at least gapMid.
                if(GameEngine.randomRange(0, 2) > count)
                {
                    type = 1;
                    low = gapMid;
                } else
                {
                    type = randomMajorType();
                    low = gapMinAlt;
                }
                high = gapMax;
            }
        }
        int gap = GameEngine.randomRange(low, high);
        int sinceMajor;
        // A major type needs at least gapWideMin of free space since the previous major segment;
        // for gaps adding up to 60 and a gapWideMin of 800, 740 is added to this gap.
        if(Strings.tableValue(157, type, 3) == 1 && (sinceMajor = gapSinceMajor(prevIndex(index))) < gapWideMin)
            gap += gapWideMin - sinceMajor;
        // New x is the predecessor's right edge, its x plus its type's width, plus the gap.
        setSegment(index * 7, gap + prevSegmentX(index) + segmentWidth(prevSegmentType(index)), type, 0);
    }

    /**
     * Sums the free gaps between consecutive segments walking backward through the 20-slot ring
     * until it reaches the previous major segment (none when segment index is major); a ring with
     * no major segment would loop forever.
     */
    private static final int gapSinceMajor(int index)
    {
        int x = trackSegments[index * 7 + 0];
        int total = 0;
        while(Strings.tableValue(157, trackSegments[index * 7 + 1], 3) != 1)
        {
            if(--index < 0)
                index += 20;
            int base = index * 7;
            total += x - (trackSegments[base + 0] + segmentWidth(trackSegments[base + 1]));
            x = trackSegments[index * 7 + 0];
        }
        return total;
    }

    /**
     * Returns how many slots directly before index are not major; it walks back until the slot in
     * front of the current one is major.
     */
    private static final int countSinceMajor(int index)
    {
        int count = 0;
        do
        {
            if(--index < 0)
                index += 20;
            count++;
        } while(prevMajorFlag(index) != 1);
        return count;
    }

    /**
     * Slot 0 is a type 0 segment and slot 1 a major segment at the start line. Slots 2 to 19
     * alternate between runs of type 1 segments and single major segments. Each run holds
     * runLeft+1 segments, where runLeft is drawn once when the run begins.
     */
    private static final void buildTrack()
    {
        trackSegments = new int[140];
        int index = 0;
        // Unary minus binds before the shift, so x is the negated width shifted right by 2, a
        // quarter width left of zero; frame step 1 starts the type 0 animation.
        setSegment(0, -segmentWidth(0) >> 2, 0, 1);
        index++;
        setSegment(7, segmentWidth(0) + startOffset, randomMajorType(), 0);
        startX = trackSegments[7];
        boolean minorRun = true;
        boolean runStarted = false;
        int runLeft = 0;
        while(++index < 20)
        {
            int base = index * 7;
            int gap;
            int type;
            if(minorRun)
            {
                if(!runStarted)
                {
                    runLeft = GameEngine.randomRange(0, 2);
                    runStarted = true;
                }
                // The first minor segment after a major one may use the short gapMin; later ones
                // in the run start at gapMid.
                gap = GameEngine.randomRange(prevMajorFlag(index) == 1 ? gapMin : gapMid, gapMax);
                type = 1;
                if(--runLeft < 0)
                {
                    minorRun = false;
                    runStarted = false;
                }
            } else
            {
                type = randomMajorType();
                int low;
                int high;
                if(prevMajorFlag(index) == 1)
                {
                    low = gapWideMin;
                    high = gapWideMax;
                } else
                {
                    low = gapMinAlt;
                    high = gapMax;
                }
                gap = GameEngine.randomRange(low, high);
                minorRun = true;
            }
            int sinceMajor;
            if(index > 1 && Strings.tableValue(157, type, 3) == 1 && (sinceMajor = gapSinceMajor(prevIndex(index))) < gapWideMin)
                gap += gapWideMin - sinceMajor;
            setSegment(base, gap + prevSegmentX(index) + segmentWidth(prevSegmentType(index)), type, 0);
        }
        // Slot 0 is the oldest after building, so it is the first one regenerated.
        firstSegment = 0;
        maxObstacleTop = computeMaxTop();
    }

    /**
     * base is the base offset (segment*7), x the x, type the type, frameStep the initial frame
     * step; tick slot 2 is not reset.
     */
    private static final void setSegment(int base, int x, int type, int frameStep)
    {
        trackSegments[base + 0] = x;
        trackSegments[base + 1] = type;
        trackSegments[base + 3] = 0;
        // Type 0 always gets frame step 1, so it animates even when frameStep is 0.
        trackSegments[base + 4] = type == 0 ? 1 : frameStep;
        trackSegments[base + 5] = 0;
        trackSegments[base + 6] = 0;
    }

    private static final int prevSegmentX(int index)
    {
        return trackSegments[prevIndex(index) * 7 + 0];
    }

    private static final int prevSegmentType(int index)
    {
        return trackSegments[prevIndex(index) * 7 + 1];
    }

    private static final int prevMajorFlag(int index)
    {
        return Strings.tableValue(157, trackSegments[prevIndex(index) * 7 + 1], 3);
    }

    /**
     * Steps back one slot around the 20-slot ring: 0 wraps to 19.
     */
    private static final int prevIndex(int index)
    {
        if(--index < 0)
            return index + 20;
        else
            return index;
    }

    /**
     * Starts at a random type and walks forward modulo 4 to the first type whose major flag is 1;
     * at least one of the four types must have that flag, or the loop does not end.
     */
    private static final int randomMajorType()
    {
        int type = GameEngine.randomRange(0, 4);
        int majorFlag;
        do
        {
            majorFlag = Strings.tableValue(157, type, 3);
            if(majorFlag != 1)
            {
                type++;
                type %= 4;
            }
        } while(majorFlag != 1);
        return type;
    }

    private static final void buildBackground()
    {
        // The three hill layers stack to the bottom of a 416 px design height; extra height is
        // split 40% above them as padding and 60% below them as an additional layer.
        int layersHeight = Strings.imageHeight(127) + Strings.imageHeight(126) + Strings.imageHeight(125);
        int layersTop = 416 - layersHeight;
        int topPadding = 0;
        int extraHeight = 0;
        if(GameEngine.screenHeight() > 416)
        {
            int extra = GameEngine.screenHeight() - 416;
            topPadding = extra * 40 / 100;
            extraHeight = extra * 60 / 100;
            // Integer percentages can leave a pixel or so unused; it goes to the top padding. For
            // a 500 px screen, 84 extra gives 33 and 50, which reach 499, so the padding becomes
            // 34.
            if(layersTop + topPadding + layersHeight + extraHeight < GameEngine.screenHeight())
                topPadding += GameEngine.screenHeight() - (layersTop + topPadding + layersHeight + extraHeight);
        }
        int bannerHeight = Strings.imageHeight(131);
        Hud.layoutHud(topPadding, layersTop - bannerHeight, bannerHeight);
        int tileWidth = Strings.imageWidth(127);
        // Two spare tiles let each layer be shifted left by up to one tile width and still cover
        // the screen.
        int tiles = GameEngine.screenWidth() / tileWidth + 2;
        int layerWidth = tiles * tileWidth;
        layerFar = Image.createImage(layerWidth, Strings.imageHeight(125));
        tileSprite(layerFar.getGraphics(), 125, tiles, 0, 0);
        layerMid = Image.createImage(layerWidth, Strings.imageHeight(126));
        tileSprite(layerMid.getGraphics(), 126, tiles, 0, 0);
        layerNear = Image.createImage(layerWidth, Strings.imageHeight(127));
        tileSprite(layerNear.getGraphics(), 127, tiles, 0, 0);
        if(extraHeight > 0)
        {
            layerExtra = Image.createImage(layerWidth, extraHeight);
            Graphics graphics = layerExtra.getGraphics();
            // The extra layer repeats the bottom 16 rows of sprite 127 downward: each strip is
            // clipped to 16 px and the sprite is drawn so its bottom edge sits at the strip's
            // bottom.
            int strips = extraHeight / 16 + 1;
            for(int strip = 0; strip < strips; strip++)
            {
                GameEngine.saveClip(graphics);
                graphics.setClip(0, strip * 16, layerWidth, 16);
                tileSprite(graphics, 127, tiles, 0, -Strings.imageHeight(127) + (strip + 1) * 16);
                GameEngine.restoreClip(graphics);
            }
        }
    }

    private static final void tileSprite(Graphics graphics, int sprite, int count, int x, int y)
    {
        int width = Strings.imageWidth(sprite);
        for(int i = 0; i < count; i++)
            GameEngine.drawSprite(graphics, sprite, x + i * width, y, true, 0);
    }

    private static final void drawBackground(Graphics graphics)
    {
        // Every background y is lifted by screenShortfall and lowered by sceneShiftY so it moves
        // together with the rest of the scene.
        Hud.drawSky(graphics, -screenShortfall + sceneShiftY);
        int horizon = Hud.horizonY();
        int y = horizon - screenShortfall + sceneShiftY;
        tileSprite(graphics, 124, GameEngine.screenWidth() / Strings.imageWidth(124) + 1, 0, horizon - Strings.imageHeight(124) - screenShortfall + sceneShiftY);
        int tileWidth = Strings.imageWidth(127);
        // Parallax: the far layer scrolls at a third of scrollX, the mid layer at half, and the
        // near and extra layers at full speed, each wrapped by the sprite-127 tile width.
        graphics.drawImage(layerFar, -(scrollX / 3 % tileWidth), y, 0);
        y += layerFar.getHeight();
        graphics.drawImage(layerMid, -(scrollX / 2 % tileWidth), y, 0);
        y += layerMid.getHeight();
        graphics.drawImage(layerNear, -(scrollX % tileWidth), y, 0);
        if(layerExtra != null)
        {
            y += layerNear.getHeight();
            graphics.drawImage(layerExtra, -(scrollX % tileWidth), y, 0);
        }
        Hud.setBannerY(horizon - screenShortfall + sceneShiftY);
        // The banner sprite is centred horizontally and stands on the horizon.
        GameEngine.drawSprite(graphics, 131, GameEngine.screenWidth() - Strings.imageWidth(131) >> 1, horizon - Strings.imageHeight(131) - screenShortfall + sceneShiftY, true, 0);
        drawParallaxSprite(graphics, 129, 88, 11 - screenShortfall + sceneShiftY, 4);
        drawParallaxSprite(graphics, 130, 20, 19 - screenShortfall + sceneShiftY, 3);
        drawParallaxSprite(graphics, 128, 163, 18 - screenShortfall + sceneShiftY, 2);
    }

    /**
     * Moves a single sprite at scrollX/divisor and wraps it over screen width plus sprite width so
     * it re-enters from the right. Example: screen 240, width 40, baseX 88, scrolled 150 gives x
     * -62; since -62+40 is not positive, x becomes 218.
     */
    private static final void drawParallaxSprite(Graphics graphics, int sprite, int baseX, int offsetY, int divisor)
    {
        int width = Strings.imageWidth(sprite);
        int x = baseX - scrollX / divisor % (GameEngine.screenWidth() + width);
        if(x + width <= 0)
            x += GameEngine.screenWidth() + width;
        GameEngine.drawSprite(graphics, sprite, x, Hud.horizonY() + offsetY, true, 0);
    }

    private static final void drawGauge(Graphics graphics)
    {
        int width = Strings.imageWidth(145);
        int height = Strings.imageHeight(145);
        int x = launcherPos.x + 34 - scrollX;
        int y = groundY - launcherPos.y - GameEngine.spriteHeight(39) + 42 + sceneShiftY;
        // Power runs from 15 to 70, so the fill is 0 at 15 and the whole image height at 70; the
        // clip shows only the bottom fill rows of the gauge image.
        int fill = (power - 15) * height / 55;
        GameEngine.saveClip(graphics);
        graphics.setClip(x, y + height - fill, width, fill);
        GameEngine.drawImage(145, x, y, 20);
        GameEngine.restoreClip(graphics);
        graphics.setColor(8947712);
        graphics.drawRect(x, y, width, height);
        int dialX = launcherPos.x + 68 - scrollX;
        int dialY = groundY - launcherPos.y - GameEngine.spriteHeight(39) + 42 + sceneShiftY;
        GameEngine.drawImage(144, dialX, dialY, 20);
        int dialWidth = Strings.imageWidth(144);
        int dialHeight = Strings.imageHeight(144);
        graphics.setColor(0);
        // The arc's bounding box is twice the dial size, centred on the dial's left end at its
        // bottom, and draws a 5-degree wedge at angle degrees, counter-clockwise from the right as
        // MIDP arcs go.
        graphics.fillArc(dialX - dialWidth, dialY, dialWidth << 1, dialHeight << 1, angle, 5);
    }

    private static final void drawDistanceMarkers(Graphics graphics)
    {
        int offset = scrollX - startX;
        // Starts at the marker at or before the left screen edge and stops after drawing up to the
        // first marker beyond the right edge; marker 0 at the start line is skipped. Example: an
        // offset of 2500 with unit 1500 starts at marker 1, at x -1000, then marker 2 at x 500.
        int marker = offset / distanceUnit;
        int width = Strings.imageWidth(31);
        int x;
        do
        {
            x = marker * distanceUnit - offset;
            if(x > -width && x <= GameEngine.screenWidth() && marker > 0)
            {
                GameEngine.drawSprite(31, x, groundY - 90 + sceneShiftY, 0);
                drawMarkerLabel(graphics, x, groundY - 90 + sceneShiftY, marker * 100);
            }
            marker++;
        } while(x <= GameEngine.screenWidth());
    }

    private static final void drawMarkerLabel(Graphics graphics, int x, int y, int value)
    {
        Font font = GameEngine.plainFont;
        String label = String.valueOf(value);
        // The label is centred over the marker sprite and vertically centred in a 24 px band that
        // starts 6 px below the sprite top.
        GameEngine.drawString(graphics, font, 16777215, label, x + (Strings.imageWidth(31) - GameEngine.stringWidth(label, font) >> 1), y + (6 + (24 - GameEngine.fontHeight(font) >> 1)), 20);
    }

    /**
     * Keeps the penguin at mid-screen once it has passed half the screen width; before that the
     * view stays at 0.
     */
    private static final int computeScroll()
    {
        if(penguinPos.x >> 10 > GameEngine.screenWidth() >> 1)
            return (penguinPos.x >> 10) - (GameEngine.screenWidth() >> 1);
        return 0;
    }

    private static final void setState(int newState)
    {
        state = newState;
        switch(state)
        {
        case 0:
            resetAim();
            setLaunchPhase(0);
            setPenguinMode(0);
            resetLauncher();
            return;

        case 1:
            setPenguinMode(3);
            return;

        case 2:
        {
            // Rank stays -1 unless a positive distance qualifies for the high-score table; the
            // shown distance is clamped at 0 and followed by the rank message.
            rank = -1;
            if(distance > 0 && RankTable.checkHighScore(Hud.gameId(), distance, null, 1))
                rank = RankTable.insertHighScore();
            int shown = distance;
            if(distance < 0)
                shown = 0;
            int messageId = Hud.rankMessageId(rank);
            String text = Strings.getText(95) + shown;
            text += "\n";
            Hud.showMessage(text + Strings.getText(messageId));
            Hud.playSound(21, true);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Modes 1 and 2 only record jumpStart and keep the current sprite; modes 0 and 3 also pick the
     * sprite.
     */
    private static final void setPenguinMode(int mode)
    {
        penguinMode = mode;
        int sprite;
        switch(mode)
        {
        case 0:
            penguinFrame = 0;
            sprite = facingSprite();
            break;

        case 1:
            jumpStart = penguinVelocity.y;
            return;

        case 2:
            jumpStart = penguinPos.y;
            return;

        case 3:
            sprite = 41;
            break;

        default:
            return;
        }
        penguinSprite = sprite;
    }

    private static final void setCarrierMode(int mode)
    {
        switch(mode)
        {
        case 0:
            carrierRising = false;
            break;

        case 1:
            carrierTick = tick;
            carrierFrame = 0;
            carrierFrameStep = 1;
            break;

        case 2:
            // Coming straight from idle, the carrier appears 24 px (24576 in fixed point) behind
            // the penguin with its top 20 px above the penguin's top; coming from mode 1 it is
            // already at the planned point, which uses the same offset.
            if(carrierMode != 1)
            {
                carrierTick = tick;
                carrierFrame = 0;
                carrierFrameStep = 1;
                carrierPos.x = penguinPos.x - 24576;
                carrierPos.y = penguinPos.y + (GameEngine.spriteHeight(13) - (GameEngine.spriteHeight(40) - 20) << 10);
            } else
            {
                carrierPlanned = false;
            }
            carried = true;
            break;

        case 3:
            carried = false;
            carrierRising = false;
            break;

        default:
            break;
        }
        carrierMode = mode;
    }

    /**
     * Segment animation and recycling, the scroll and the distance run in every state after the
     * state's own step, and tick grows by one per call, so all tick-based timers count calls to
     * this method.
     */
    public static final void update()
    {
        Hud.tickHud();
        switch(state)
        {
        case 0:
            updateLauncher();
            break;

        case 1:
            updateLauncher();
            updateCarrier();
            if(!smashed && !carried)
                updatePenguin();
            break;

        case 2:
            // On the result screen a fire press restarts with the same grade once the HUD message
            // is no longer busy.
            if(!Hud.isHudBusy() && GameEngine.isFirePressed())
                start(secondGrade);
            break;

        default:
            break;
        }
        animateSegments();
        recycleSegments();
        scrollX = computeScroll();
        updateDistance();
        Hud.setScoreValue(6, scrollX);
        tick++;
    }

    private static final void updateCarrier()
    {
        switch(carrierMode)
        {
        case 0:
            return;

        case 1:
            // Moves by the velocity from planCarrier until its whole-pixel position equals the
            // target, then takes over the penguin.
            carrierPos.moveBy(carrierVelocity);
            if(carrierPos.x >> 10 == carrierTarget.x >> 10 && carrierPos.y >> 10 == carrierTarget.y >> 10)
                setCarrierMode(2);
            break;

        case 2:
        {
            boolean release = false;
            int speedY;
            // The loaded carrier first descends at carrierFallSpeed while above 180 px, then rises
            // along a sine of the horizontal pixels covered since the rise began (×6 in Hud angle
            // units, scaled by 512).
            if(!carrierRising && carrierPos.y >> 10 > 180)
            {
                speedY = carrierFallSpeed;
            } else
            {
                if(!carrierRising)
                {
                    carrierRising = true;
                    carrierStartX = carrierPos.x;
                }
                speedY = Hud.sinFixed((carrierPos.x - carrierStartX >> 10) * 6, 512);
            }
            carrierPos.translate(carrierSpeed, speedY);
            penguinPos.translate(carrierSpeed, speedY);
            // Fire only releases the penguin once the carrier's height is at most groundY minus a
            // quarter of its sprite height; it also releases by itself after carrierRange pixels
            // of rising.
            if(groundY - (carrierPos.y >> 10) - (GameEngine.spriteHeight(40) >> 2) >= 0 && GameEngine.isFirePressed())
                release = true;
            if(carrierRising && carrierPos.x - carrierStartX >> 10 > carrierRange)
                release = true;
            if(release)
            {
                setCarrierMode(3);
                penguinVelocity.x = dropSpeedX;
                penguinVelocity.y = dropSpeedY;
                setPenguinMode(2);
            }
            int penguinScreenY;
            // Only on screens shorter than 416: sceneShiftY shifts the whole scene down so the
            // penguin's middle stays at least at half screen height, capped at the 416 shortfall.
            if(416 > GameEngine.screenHeight() && (penguinScreenY = groundY - (penguinPos.y >> 10) + (GameEngine.spriteHeight(13) >> 1)) < GameEngine.screenHeight() >> 1)
            {
                sceneShiftY = (GameEngine.screenHeight() >> 1) - penguinScreenY;
                if(sceneShiftY > 416 - GameEngine.screenHeight())
                    sceneShiftY = 416 - GameEngine.screenHeight();
            }
            break;
        }

        case 3:
            // Goes idle once the carrier's bottom is more than one sprite height above the top of
            // the screen; the check is made before this tick's move.
            if(groundY - (carrierPos.y >> 10) + GameEngine.spriteHeight(40) < 0)
                setCarrierMode(0);
            carrierPos.translate(carrierSpeed, -carrierFallSpeed);
            break;

        default:
            break;
        }
        // Ping-pongs the carrier frame between 0 and the last frame every three ticks from
        // carrierTick; idle mode returns before this point.
        if(MathUtil.everyTicks(tick - carrierTick, 3))
        {
            carrierFrame += carrierFrameStep;
            if(carrierFrame == GameEngine.frameCount(40) - 1)
                carrierFrameStep = -1;
            if(carrierFrame == 0)
                carrierFrameStep = 1;
        }
    }

    private static final void recycleSegments()
    {
        // The screen x of the newest segment, the ring predecessor of firstSegment; while it is on
        // screen, or its 1/10-scale mini map position fits in the bar, the oldest slot is rebuilt
        // further ahead. At most one segment is rebuilt per tick.
        int ahead = trackSegments[prevIndex(firstSegment) * 7 + 0] - scrollX;
        int barWidth = Strings.tableValue(29, 6, 2) * Strings.imageWidth(146);
        if(ahead <= GameEngine.screenWidth() || ahead / 10 <= barWidth)
        {
            regenerateSegment(firstSegment);
            if(++firstSegment >= 20)
                firstSegment -= 20;
        }
    }

    /**
     * Type 0 ping-pongs without end; types 1 and 3 play only after a hit and stop at frame 0,
     * where their triggered flag is cleared so they can be hit again; type 2 is not animated here.
     */
    private static final void animateSegments()
    {
        for(int i = 0; i < 20; i++)
        {
            int base = i * 7;
            int type = trackSegments[base + 1];
            if(type == 0)
            {
                animateSegment(base, type, false, true);
            } else
            if(type == 1)
            {
                animateSegment(base, type, false, false);
                if(trackSegments[base + 3] == 0)
                    trackSegments[base + 5] = 0;
            } else
            if(type == 3)
            {
                // Type 3 plays from frame 1 to its last frame, wraps to 0 and stops there because
                // repeat is off.
                animateSegment(base, type, true, false);
                if(trackSegments[base + 3] == 0)
                    trackSegments[base + 5] = 0;
                // When a smash left a launch pending and the animation reaches frame 2, the
                // penguin reappears at x+107 px, 17 px below the segment's top, with the dive
                // velocity.
                if(trackSegments[base + 6] == 1 && trackSegments[base + 3] == 2)
                {
                    trackSegments[base + 6] = 0;
                    penguinPos.x = trackSegments[base + 0] + 107 << 10;
                    penguinPos.y = segmentHeight(type) - 17 << 10;
                    penguinVelocity.x = diveSpeedX;
                    penguinVelocity.y = diveSpeedY;
                    // Clearing smashed makes the penguin updated and drawn again.
                    smashed = false;
                    setPenguinMode(2);
                    updatePenguinFrame();
                    Hud.playSound(26, false);
                }
            }
        }

    }

    private static final void updateLauncher()
    {
        int nextPhase;
        switch(launchPhase)
        {
        case 0:
            // Wind-up shows frames 0 to 8, one step every two ticks, then moves to selection.
            if(MathUtil.everyTicks(tick - phaseTick, 2))
            {
                if(launcherFrame < 8)
                {
                    launcherFrame++;
                    return;
                }
                nextPhase = 1;
                break;
            }
            return;

        case 1:
            if(angleFixed && powerFixed)
                return;
            // Angle is chosen first and power afterwards; the else keeps one fire press from
            // fixing both on the same tick.
            if(!angleFixed)
            {
                swingAngle();
                if(GameEngine.isFirePressed())
                {
                    // A small random offset is added to the chosen angle, which is then clamped to
                    // 0..90; power gets up to half a step of offset and is clamped to 15..70.
                    angle += GameEngine.randomRange(-3, 2);
                    angle = MathUtil.clamp(angle, 0, 90);
                    angleFixed = true;
                }
            } else
            if(!powerFixed)
            {
                swingPower();
                if(GameEngine.isFirePressed())
                {
                    power += GameEngine.randomRange(-powerStep >> 1, powerStep >> 1);
                    power = MathUtil.clamp(power, 15, 70);
                    powerFixed = true;
                }
            }
            if(angleFixed && powerFixed)
            {
                nextPhase = 2;
                break;
            }
            return;

        case 2:
            if(MathUtil.everyTicks(tick - phaseTick, 2))
            {
                if(launcherFrame < GameEngine.frameCount(39) - 1)
                {
                    launcherFrame++;
                    if(launcherFrame == 14)
                    {
                        // Maps 0..90 degrees onto 0..256 in Hud's sine and cosine units and scales
                        // speed by power over 70: angle 45 and power 35 give direction 128 at half
                        // maxPower.
                        int launchAngle = angle * 256 / 90;
                        int launchPower = power * maxPower / 70;
                        penguinVelocity.x = Hud.cosFixed(launchAngle, launchPower);
                        penguinVelocity.y = Hud.sinFixed(launchAngle, launchPower);
                        // Each launch uses up one life when the launcher frame reaches 14, and
                        // flight begins then.
                        lives--;
                        Hud.setScoreValue(5, lives);
                        setState(1);
                        Hud.playSound(25, false);
                        return;
                    }
                    return;
                }
                nextPhase = 3;
                break;
            }
            return;

        case 3:
        {
            // The launcher stays drawn until its sprite has scrolled fully off either side, then
            // phase 4 stops drawing it.
            int x = launcherPos.x - scrollX;
            if(x + GameEngine.spriteWidth(39) >= 0 && x <= GameEngine.screenWidth())
                return;
            nextPhase = 4;
            break;
        }

        default:
            return;
        }
        setLaunchPhase(nextPhase);
    }

    /**
     * Walks the type's parts (table 157 column 4) via MathUtil.nextIndex until it returns -1;
     * every multi-frame part whose interval (table 156 column 1) has elapsed since slot 2's tick
     * advances the segment's one shared frame by its step. Past the end, loop wraps to 0 while
     * non-loop clamps and reverses; at 0, repeat restarts upward, otherwise step 0 stops it. A
     * 4-frame ping-pong runs 0 1 2 3 3 2 1 0 1.
     */
    private static final void animateSegment(int base, int type, boolean loop, boolean repeat)
    {
        int parts = Strings.tableValue(157, type, 4);
        int part = -1;
        do
        {
            int frames;
            if((part = MathUtil.nextIndex(part, parts)) != -1 && (frames = GameEngine.frameCount(Strings.tableValue(156, part, 0))) > 1)
            {
                int interval = Strings.tableValue(156, part, 1);
                int step = trackSegments[base + 4];
                // A step of 0 freezes the segment until onHit gives it a step again.
                if(step != 0 && MathUtil.everyTicks(tick - trackSegments[base + 2], interval))
                {
                    trackSegments[base + 2] = tick;
                    int frame = trackSegments[base + 3] + step;
                    if(frame > frames - 1)
                    {
                        if(loop)
                        {
                            frame = 0;
                        } else
                        {
                            frame = frames - 1;
                            step = -1;
                        }
                    }
                    if(frame <= 0)
                    {
                        frame = 0;
                        step = repeat ? 1 : 0;
                    }
                    trackSegments[base + 4] = step;
                    trackSegments[base + 3] = frame;
                }
            }
        } while(part != -1);
    }

    private static final void resetAim()
    {
        angle = 0;
        power = 15;
        // The second grade swings both values by 10 per tick instead of 5.
        angleStep = secondGrade ? 10 : 5;
        powerStep = secondGrade ? 10 : 5;
        angleFixed = false;
        powerFixed = false;
    }

    private static final void setLaunchPhase(int phase)
    {
        launchPhase = phase;
        switch(launchPhase)
        {
        // Phases 0 and 2 restart phaseTick so their two-tick frame steps count from the phase
        // start; phase 1 only plays a sound.
        case 0:
            launcherFrame = 0;
            phaseTick = tick;
            return;

        case 1:
            Hud.playSound(27, false);
            break;

        case 2:
            phaseTick = tick;
            return;

        default:
            break;
        }
    }

    /**
     * Bounces angle between 0 and 85, reversing at either end; from 80 with step 5 it goes 85,
     * then 85 again as it reverses, then 80.
     */
    private static final void swingAngle()
    {
        angle += angleStep;
        if(angleStep < 0 && angle < 0)
        {
            angle = 0;
            angleStep = -angleStep;
        }
        if(angleStep > 0 && angle > 85)
        {
            angle = 85;
            angleStep = -angleStep;
        }
    }

    /**
     * Bounces power between 15 and 70, the range drawGauge displays.
     */
    private static final void swingPower()
    {
        power += powerStep;
        if(powerStep > 0 && power > 70)
        {
            power = 70;
            powerStep = -powerStep;
        }
        if(powerStep < 0 && power < 15)
        {
            power = 15;
            powerStep = -powerStep;
        }
    }

    private static final void updatePenguin()
    {
        // A full stop ends the attempt unless tryPush can nudge the penguin off a nearby obstacle:
        // the aim restarts while lives remain, otherwise the result screen follows.
        if(penguinVelocity.x == 0 && penguinVelocity.y == 0)
        {
            if(lives > 0)
            {
                if(!tryPush())
                    setState(0);
            } else
            {
                setState(2);
            }
        }
        // At or left of x 0, a slow penguin is sent right at minSpeed and a faster one loses its
        // horizontal speed.
        if(penguinPos.x <= 0)
        {
            if(MathUtil.abs(penguinVelocity.x) <= minSpeed)
                penguinVelocity.x = minSpeed;
            else
                penguinVelocity.x = 0;
        }
        updatePenguinFrame();
        // The position before moving is kept in prevPenguinPos so checkCollisions can tell from
        // which side a box was entered.
        prevPenguinPos.copyFrom(penguinPos);
        penguinPos.moveBy(penguinVelocity);
        // lastSpeedX keeps the last non-zero horizontal speed, so direction survives a stop and is
        // used by facingSprite, tryPush and applyMinimumSpeed.
        if(penguinVelocity.x != 0)
            lastSpeedX = penguinVelocity.x;
        if(penguinPos.y > 0)
        {
            // Switches to falling on the tick gravity is about to make the vertical speed zero or
            // negative.
            if(penguinVelocity.y > 0 && penguinVelocity.y - gravity <= 0)
                setPenguinMode(2);
            penguinVelocity.y -= gravity;
            // Friction is applied toward zero and clipped to zero instead of overshooting into the
            // other direction.
            if(penguinVelocity.x > 0 && penguinVelocity.x - airFriction < 0)
                penguinVelocity.x = 0;
            if(penguinVelocity.x < 0 && penguinVelocity.x + airFriction > 0)
                penguinVelocity.x = 0;
            if(penguinVelocity.x > 0)
                penguinVelocity.x -= airFriction;
            else
            if(penguinVelocity.x < 0)
                penguinVelocity.x += airFriction;
        } else
        {
            if(penguinPos.y <= 0)
            {
                penguinPos.y = 0;
                // Landing keeps a quarter of the impact speed as an upward bounce, so -8000
                // becomes 2000; a bounce no faster than gravity stops, and a real bounce spins the
                // penguin in mode 3.
                penguinVelocity.y = -penguinVelocity.y >> 2;
                if(penguinVelocity.y <= gravity)
                    penguinVelocity.y = 0;
                setPenguinMode(penguinVelocity.y > 0 ? 3 : 0);
            }
            if(penguinVelocity.x > 0 && penguinVelocity.x - groundFriction < 0)
                penguinVelocity.x = 0;
            if(penguinVelocity.x < 0 && penguinVelocity.x + groundFriction > 0)
                penguinVelocity.x = 0;
            if(penguinVelocity.x > 0)
                penguinVelocity.x -= groundFriction;
            else
            if(penguinVelocity.x < 0)
                penguinVelocity.x += groundFriction;
        }
        // Collisions are checked after the move so prevPenguinPos and penguinPos bracket this
        // tick's path.
        checkCollisions();
        // Only in the first grade with an idle carrier. On tall screens the carrier is planned
        // while the penguin's base is at or below the top of the screen, and sent on the tick
        // after planning; if the penguin is above the screen top, it is picked up at once. On
        // shorter screens pick-up starts once the penguin's top passes 450 px.
        if(!secondGrade && carrierMode == 0)
        {
            if(450 + bottomHeight < GameEngine.screenHeight())
            {
                if(groundY - (penguinPos.y >> 10) >= 0)
                {
                    if(!carrierPlanned)
                        carrierPlanned = planCarrier();
                    else
                        setCarrierMode(1);
                } else
                {
                    setCarrierMode(2);
                }
            } else
            if((penguinPos.y >> 10) + GameEngine.spriteHeight(13) > 450)
            {
                setCarrierMode(2);
            }
        }
        int penguinScreenY;
        // Applies the same scene shift as when the penguin is carried, here for free flight.
        if(416 > GameEngine.screenHeight() && (penguinScreenY = groundY - (penguinPos.y >> 10) + (GameEngine.spriteHeight(13) >> 1)) < GameEngine.screenHeight() >> 1)
        {
            sceneShiftY = (GameEngine.screenHeight() >> 1) - penguinScreenY;
            if(sceneShiftY > 416 - GameEngine.screenHeight())
                sceneShiftY = 416 - GameEngine.screenHeight();
        }
    }

    private static final boolean tryPush()
    {
        if(penguinVelocity.x == 0 && penguinVelocity.y == 0 && isNearObstacle())
        {
            // Pushes in the direction of the last non-zero horizontal speed, right when none was
            // recorded.
            if(lastSpeedX < 0)
                penguinVelocity.x = -pushSpeed;
            else
                penguinVelocity.x = pushSpeed;
            setPenguinMode(0);
            return true;
        }
        return false;
    }

    /**
     * A segment counts as near when the gap between it and the penguin, on either side, is below
     * the type's reach in table 157 column 7; overlap makes both gaps negative. Example: segment
     * at 500 with width 100, penguin at 380 with width 30 and reach 100 gives gaps 90 and -220, so
     * it is near.
     */
    private static final boolean isNearObstacle()
    {
        int penguinX = penguinPos.x >> 10;
        int width = GameEngine.spriteWidth(13);
        for(int k = 0; k < 20; k++)
        {
            int base = segmentAt(k) * 7;
            int segmentX = trackSegments[base + 0];
            int type = trackSegments[base + 1];
            int size = segmentWidth(type);
            int reach = Strings.tableValue(157, type, 7);
            if(segmentX - (penguinX + width) < reach && penguinX - (segmentX + size) < reach)
                return true;
        }

        return false;
    }

    // Predicts where the penguin lands and sends the carrier there from off screen.
    private static final boolean planCarrier()
    {
        // Only runs while the penguin is higher than the tallest obstacle and still rising.
        if(penguinPos.y >> 10 > maxObstacleTop && penguinVelocity.y > 0)
        {
            // Simulates flight on a copy of the velocity until vertical speed is no longer
            // positive, so carrierTarget ends at the predicted top of the arc and steps counts the
            // ticks to reach it.
            Body velocity = new Body(penguinVelocity);
            carrierTarget.copyFrom(penguinPos);
            int steps = 0;
            do
            {
                carrierTarget.moveBy(velocity);
                velocity.y -= gravity;
                if(velocity.x > 0)
                {
                    velocity.x -= airFriction;
                    if(velocity.x <= 0)
                        velocity.x = 0;
                }
                steps++;
            } while(velocity.y > 0);
            // No carrier if the predicted top of the penguin stays below 450 px.
            if((carrierTarget.y >> 10) + GameEngine.spriteHeight(13) < 450)
                return false;
            carrierTarget.x -= 24576;
            carrierTarget.y += GameEngine.spriteHeight(13) - (GameEngine.spriteHeight(40) - 20) << 10;
            // The carrier starts with its bottom at the top screen edge (world height groundY) and
            // screenWidth/16 px left of the target (screenWidth<<6 in fixed point); both distances
            // are split over the same number of steps so it reaches the target as the penguin
            // peaks.
            int height = GameEngine.screenHeight() - bottomHeight - (carrierTarget.y >> 10);
            int travel = GameEngine.screenWidth() << 6;
            carrierVelocity.y = -GameEngine.divFixed(height << 10, steps << 10);
            carrierVelocity.x = GameEngine.divFixed(travel, steps << 10);
            carrierPos.x = carrierTarget.x - travel;
            carrierPos.y = GameEngine.screenHeight() - bottomHeight << 10;
            return true;
        }
        return false;
    }

    /**
     * Tests only segments on screen, in ring order from the oldest, and handles just the first
     * overlapping box per tick. Box offsets and sizes are table 155 columns 0 to 3, relative to
     * the segment x and the type's base height; column 4 gives the kind.
     */
    private static final void checkCollisions()
    {
        int x = penguinPos.x >> 10;
        int y = penguinPos.y >> 10;
        int prevX = prevPenguinPos.x >> 10;
        int prevY = prevPenguinPos.y >> 10;
        int width = GameEngine.spriteWidth(13);
        int height = GameEngine.spriteHeight(13);
        for(int i = 0; i < 20; i++)
        {
            int segment = segmentAt(i);
            int base = segment * 7;
            int type = trackSegments[base + 1];
            int segmentX = trackSegments[base + 0];
            int baseY = Strings.tableValue(157, type, 1);
            // Segments fully off screen are skipped.
            if(!inRange(-segmentWidth(type), GameEngine.screenWidth(), segmentX - scrollX))
                continue;
            int boxes = Strings.tableValue(157, type, 2);
            int box = -1;
            do
            {
                if((box = MathUtil.nextIndex(box, boxes)) != -1)
                {
                    int boxX = segmentX + Strings.tableValue(155, box, 0);
                    int boxY = baseY + Strings.tableValue(155, box, 1);
                    int boxWidth = Strings.tableValue(155, box, 2);
                    int boxHeight = Strings.tableValue(155, box, 3);
                    if(Hud.rectsOverlap(x, y, width, height, boxX, boxY, boxWidth, boxHeight))
                    {
                        // 1 from the left, 2 from the right, 4 from above, 8 from below
                        int side = 0;
                        correctedPos.copyFrom(penguinPos);
                        // Each side test uses the previous position and also covers passing right
                        // through the box in one tick. Later tests override earlier ones, so a
                        // vertical side wins over a horizontal one. Example: previous right edge
                        // 95, box at 100, new right edge 110 gives side 1 and corrected x 100 -
                        // width - 1.
                        if(prevX + width <= boxX && x + width > boxX || prevX + width <= boxX && x >= boxX + boxWidth)
                        {
                            correctedPos.x = boxX - width - 1 << 10;
                            side = 1;
                        }
                        if(prevX >= boxX + boxWidth && x < boxX + boxWidth || prevX >= boxX + boxWidth && x + width <= boxX)
                        {
                            correctedPos.x = boxX + boxWidth + 1 << 10;
                            side = 2;
                        }
                        if(prevY >= boxY + boxHeight && y < boxY + boxHeight || prevY >= boxY + boxHeight && y + height <= boxY)
                        {
                            correctedPos.y = boxY + boxHeight + 1 << 10;
                            side = 4;
                        }
                        if(prevY + height <= boxY && y + height > boxY || prevY + height <= boxY && y >= boxY + boxHeight)
                        {
                            correctedPos.y = boxY - height - 1 << 10;
                            side = 8;
                        }
                        onHit(segment, Strings.tableValue(155, box, 4), side);
                        return;
                    }
                }
            } while(box != -1);
        }
    }

    /**
     * Kind 0 is solid: it bounces and may add the type's boost. Kind 1 fires once per animation
     * and throws the penguin up. Kind 2 acts only when landed on from above. Kind 3 is solid from
     * the right or above but smashed into from the left or below. Kind 4 only deflects hits from
     * the right.
     */
    private static final void onHit(int segment, int kind, int side)
    {
        int base = segment * 7;
        int type = trackSegments[base + 1];
        if(kind == 0)
        {
            if(!applyMinimumSpeed(type))
            {
                // The boost (table 157 column 5) increases speed in the current direction, unless
                // applyMinimumSpeed already set the speed.
                int boost = GameEngine.mulFixed(1024, Strings.tableValue(157, type, 5));
                if(penguinVelocity.x > 0)
                    penguinVelocity.x += boost;
                else
                if(penguinVelocity.x < 0)
                    penguinVelocity.x -= boost;
            }
            if(side == 4 || side == 8)
                penguinVelocity.y = -penguinVelocity.y;
            // A side hit reverses and halves the horizontal speed: 6000 becomes -3000.
            if(side == 1 || side == 2)
                penguinVelocity.x = -penguinVelocity.x >> 1;
            penguinPos.copyFrom(correctedPos);
            Hud.playSound(20, false);
        } else
        if(kind == 1)
        {
            if(trackSegments[base + 5] == 0)
            {
                trackSegments[base + 5] = 1;
                trackSegments[base + 2] = tick;
                trackSegments[base + 3] = 0;
                trackSegments[base + 4] = 1;
                if(!applyMinimumSpeed(type))
                {
                    int boost = GameEngine.mulFixed(1024, Strings.tableValue(157, type, 5) >> 1);
                    if(penguinVelocity.x > 0)
                        penguinVelocity.x += boost;
                    else
                    if(penguinVelocity.x < 0)
                        penguinVelocity.x -= boost;
                }
                // Vertical speed is first raised to at least twice the bounce (table 157 column
                // 6), then the bounce is added: bounce 3000 turns -5000 into 9000.
                int bounce = GameEngine.mulFixed(Strings.tableValue(157, type, 6), 1024);
                if(penguinVelocity.y < bounce * 2)
                    penguinVelocity.y = bounce * 2;
                penguinVelocity.y += bounce;
                Hud.playSound(26, false);
            }
        } else
        if(kind == 2)
        {
            if(side == 4)
            {
                applyMinimumSpeed(type);
                penguinVelocity.y = GameEngine.mulFixed(Strings.tableValue(157, type, 6), 1024);
                Hud.playSound(20, false);
            }
        } else
        if(kind == 3)
        {
            if(trackSegments[base + 5] == 0)
            {
                if(side != 1 && side != 8)
                {
                    if(side == 4)
                        penguinVelocity.y = -penguinVelocity.y;
                    if(!applyMinimumSpeed(type) && side == 2)
                        penguinVelocity.x = -penguinVelocity.x >> 1;
                    penguinPos.copyFrom(correctedPos);
                } else
                {
                    // Starts the type 3 animation at frame 1, marks a pending relaunch and hides
                    // the penguin until animateSegments releases it at frame 2.
                    trackSegments[base + 5] = 1;
                    trackSegments[base + 2] = tick;
                    trackSegments[base + 3] = 1;
                    trackSegments[base + 4] = 1;
                    trackSegments[base + 6] = 1;
                    smashed = true;
                }
            }
        } else
        if(kind == 4 && side == 2)
        {
            penguinVelocity.x = -penguinVelocity.x >> 1;
        }
        // Mode follows the new vertical speed: rising gives 1 and falling 2; zero leaves the mode
        // unchanged.
        int mode;
        if(penguinVelocity.y > 0)
        {
            mode = 1;
        } else
        {
            if(penguinVelocity.y >= 0)
                return;
            mode = 2;
        }
        setPenguinMode(mode);
    }

    /**
     * Below minSpeed, the horizontal speed is set to the type's column 5 value in the direction of
     * lastSpeedX; returns true so callers skip the extra boost.
     */
    private static final boolean applyMinimumSpeed(int type)
    {
        boolean applied = false;
        if(MathUtil.abs(penguinVelocity.x) <= minSpeed)
        {
            int speed = GameEngine.mulFixed(Strings.tableValue(157, type, 5), 1024);
            // With lastSpeedX at 0 the speed is left as it is, yet the method still returns true.
            if(lastSpeedX < 0)
                penguinVelocity.x = -speed;
            else
            if(lastSpeedX > 0)
                penguinVelocity.x = speed;
            applied = true;
        }
        return applied;
    }

    public static final void paint(Graphics graphics)
    {
        // Draw order sets the layering: background, markers, back segment parts, launcher,
        // penguin, gauge, front segment parts over the penguin, carrier, result message and HUD.
        drawBackground(graphics);
        drawDistanceMarkers(graphics);
        drawSegments(0);
        if(launchPhase != 4)
            drawLauncher();
        if(!smashed && !carried)
            drawPenguin();
        if(state == 0 && launchPhase == 1)
            drawGauge(graphics);
        drawSegments(1);
        if(carrierMode != 0)
            drawCarrier(graphics);
        if(state == 2)
            drawResult(graphics);
        graphics.setColor(16776960);
        drawHud(graphics);
    }

    private static final void drawResult(Graphics graphics)
    {
        Hud.drawMessage(graphics);
    }

    private static final void drawCarrier(Graphics graphics)
    {
        switch(carrierMode)
        {
        case 1:
            break;

        case 2:
            // While carried the penguin is drawn here with sprite 13 frame 0, since paint skips
            // drawPenguin.
            GameEngine.drawSprite(13, (penguinPos.x >> 10) - scrollX, groundY - (penguinPos.y >> 10) - GameEngine.spriteHeight(13) + sceneShiftY, 0);
            // falls through: the carrier is drawn over the penguin

        case 3:
            break;

        default:
            return;
        }
        GameEngine.drawSprite(graphics, 40, (carrierPos.x >> 10) - scrollX, groundY - (carrierPos.y >> 10) - GameEngine.spriteHeight(40) + sceneShiftY, true, carrierFrame);
    }

    /**
     * The mini map draws each segment's icon at a tenth of its distance from the scroll position,
     * clipped to the bar, with a white frame a tenth of the screen width wide showing the visible
     * area. The lives and distance images sit in a row above the panel, and leftover width is
     * split into thirds for spacing.
     */
    private static final void drawHud(Graphics graphics)
    {
        Hud.refreshScore(4);
        Hud.refreshScore(5);
        Hud.refreshScore(6);
        Image panel = Hud.scoreImage(6);
        int panelX = GameEngine.screenWidth() - panel.getWidth() >> 1;
        int panelY = GameEngine.screenHeight() - panel.getHeight();
        graphics.drawImage(panel, panelX, panelY, 0);
        graphics.drawImage(miniMapBar, panelX + 13, panelY + 5, 0);
        int barWidth = Strings.tableValue(29, 6, 2) * Strings.imageWidth(146);
        GameEngine.saveClip(graphics);
        graphics.setClip(panelX + 13, panelY + 5, barWidth, Strings.imageHeight(146));
        for(int i = 0; i < 20; i++)
        {
            int base = segmentAt(i) * 7;
            int mapX = (trackSegments[base + 0] - scrollX) / 10;
            int icon = miniMapIcon(trackSegments[base + 1]);
            if(inRange(-Strings.imageWidth(icon), barWidth, mapX))
                GameEngine.drawSprite(graphics, icon, panelX + 13 + mapX, panelY + (5 + (Strings.imageHeight(146) - Strings.imageHeight(icon))), true, 0);
        }
        GameEngine.restoreClip(graphics);
        graphics.setColor(16777215);
        graphics.drawRect(panelX + 13, panelY + 5, GameEngine.screenWidth() / 10, Strings.imageHeight(146));
        Image distanceImage = Hud.scoreImage(4);
        Image lifeImage = Hud.scoreImage(5);
        int spacing = (panel.getWidth() - (distanceImage.getWidth() + lifeImage.getWidth())) / 3;
        int x = panelX + spacing;
        int y = panelY - panel.getHeight();
        graphics.drawImage(lifeImage, x, y + 1, 0);
        Hud.drawScore(graphics, 4, x + (lifeImage.getWidth() + spacing), y + 1);
    }

    /**
     * Position 0 is the oldest segment; positions wrap around the 20-slot ring.
     */
    private static final int segmentAt(int position)
    {
        int slot = firstSegment + position;
        if(slot >= 20)
            slot -= 20;
        return slot;
    }

    /**
     * Types outside 0 to 3 get -1.
     */
    private static final int miniMapIcon(int type)
    {
        int icon = -1;
        if(type == 0)
            icon = 147;
        else
        if(type == 3)
            icon = 148;
        else
        if(type == 1)
            icon = 149;
        else
        if(type == 2)
            icon = 150;
        return icon;
    }

    /**
     * Layer 0 draws parts behind the penguin and layer 1 parts in front, chosen by table 156
     * column 4; multi-frame sprites share the segment's frame from slot 3.
     */
    private static final void drawSegments(int layer)
    {
        for(int i = 0; i < 20; i++)
        {
            int base = segmentAt(i) * 7;
            int type = trackSegments[base + 1];
            int x = trackSegments[base + 0] - scrollX;
            // Part offsets are measured upward from the type's base height (table 157 column 1)
            // above the ground line.
            int y = groundY - Strings.tableValue(157, type, 1);
            if(inRange(-segmentWidth(type), GameEngine.screenWidth(), x))
            {
                int parts = Strings.tableValue(157, type, 4);
                int part = -1;
                while((part = MathUtil.nextIndex(part, parts)) != -1)
                {
                    if(Strings.tableValue(156, part, 4) != layer)
                        continue;
                    int offsetX = Strings.tableValue(156, part, 2);
                    int offsetY = Strings.tableValue(156, part, 3);
                    int sprite = Strings.tableValue(156, part, 0);
                    int frame = 0;
                    if(GameEngine.frameCount(sprite) > 1)
                        frame = trackSegments[base + 3];
                    GameEngine.drawSprite(sprite, x + offsetX, y - offsetY - GameEngine.spriteHeight(sprite) + sceneShiftY, frame);
                }
            }
        }
    }

    private static final void buildSegmentSizes()
    {
        segmentSizes = new int[8];
        for(int type = 0; type < 4; type++)
        {
            segmentSizes[type * 2 + 0] = computeSegmentWidth(type);
            segmentSizes[type * 2 + 1] = computeSegmentHeight(type);
        }
    }

    private static final int segmentWidth(int type)
    {
        return segmentSizes[type * 2];
    }

    private static final int segmentHeight(int type)
    {
        return segmentSizes[type * 2 + 1];
    }

    /**
     * Width is the rightmost edge over all parts, from their x offsets and sprite widths.
     */
    private static final int computeSegmentWidth(int type)
    {
        int width = 0;
        int parts = Strings.tableValue(157, type, 4);
        int part = -1;
        do
        {
            if((part = MathUtil.nextIndex(part, parts)) != -1)
            {
                int offsetX = Strings.tableValue(156, part, 2);
                int spriteWidth = GameEngine.spriteWidth(Strings.tableValue(156, part, 0));
                if(offsetX + spriteWidth > width)
                    width = offsetX + spriteWidth;
            }
        } while(part != -1);
        return width;
    }

    /**
     * Height is the highest part top plus the type's base height, so it is measured from the
     * ground line.
     */
    private static final int computeSegmentHeight(int type)
    {
        int height = 0;
        int parts = Strings.tableValue(157, type, 4);
        int part = -1;
        do
        {
            if((part = MathUtil.nextIndex(part, parts)) != -1)
            {
                int offsetY = Strings.tableValue(156, part, 3);
                int spriteHeight = GameEngine.spriteHeight(Strings.tableValue(156, part, 0));
                if(offsetY + spriteHeight > height)
                    height = offsetY + spriteHeight;
            }
        } while(part != -1);
        return height + Strings.tableValue(157, type, 1);
    }

    private static final int computeMaxTop()
    {
        int maxTop = 0;
        for(int type = 0; type < 4; type++)
        {
            int height = segmentHeight(type);
            if(height > maxTop)
                maxTop = height;
        }

        return maxTop;
    }

    /**
     * Both bounds are inclusive.
     */
    private static final boolean inRange(int min, int max, int value)
    {
        return min <= value && value <= max;
    }

    private static final void drawLauncher()
    {
        GameEngine.drawSprite(39, launcherPos.x - scrollX, groundY - launcherPos.y - GameEngine.spriteHeight(39) + sceneShiftY, launcherFrame);
    }

    /**
     * Sprite 13 faces right and 14 left; when stopped, the last non-zero direction decides, and 13
     * is the default.
     */
    private static final int facingSprite()
    {
        int sprite = 13;
        if(penguinVelocity.x > 0)
        {
            sprite = 13;
        } else
        if(penguinVelocity.x >= 0)
        {
            if(lastSpeedX > 0)
                sprite = 13;
            else
            if(lastSpeedX < 0)
                sprite = 14;
        } else
        {
            sprite = 14;
        }
        return sprite;
    }

    /**
     * Rise and fall frames are measured in quarters of sprite 13's frame count and applied to
     * whichever facing sprite is current.
     */
    private static final void updatePenguinFrame()
    {
        int frame = 0;
        int quarter = GameEngine.frameCount(13) >> 2;
        int sprite = facingSprite();
        switch(penguinMode)
        {
        case 0:
            frame = 0;
            break;

        case 1:
        {
            // Rising frames sit in the last quarter: with 16 frames (quarter 4), the start speed
            // gives frame 11, half speed gives 13 and zero gives 15; once speed turns negative the
            // ratio pushes past the quarter and falling begins.
            int rise = quarter - (GameEngine.mulFixed(quarter << 10, GameEngine.divFixed(penguinVelocity.y, jumpStart)) >> 10) - 1;
            if(rise > quarter)
                setPenguinMode(2);
            frame = rise + quarter * 3;
            break;
        }

        case 2:
            // Fall frame grows with the share of height lost since falling began, up to 1.25
            // quarters; with quarter 4, 80% of the drop gives frame 4, which returns to ground
            // mode.
            if((frame = GameEngine.mulFixed(quarter + (quarter >> 2) << 10, GameEngine.divFixed(jumpStart - penguinPos.y, jumpStart)) >> 10) >= quarter)
                setPenguinMode(0);
            break;

        case 3:
            sprite = 41;
            // The spin advances one frame every two ticks and wraps over sprite 41's frame count.
            frame = (tick >> 1) % GameEngine.frameCount(41);
            break;

        default:
            break;
        }
        penguinFrame = frame;
        penguinSprite = sprite;
    }

    private static final void drawPenguin()
    {
        // Sprite 13's height is used for all penguin sprites to place their bottom on the world y.
        GameEngine.drawSprite(penguinSprite, (penguinPos.x >> 10) - scrollX, groundY - (penguinPos.y >> 10) - GameEngine.spriteHeight(13) + sceneShiftY, penguinFrame);
    }
}
