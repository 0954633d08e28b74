/*
 * Runs one on-screen object's life cycle as bit flags in stateFlags. The object appears at a
 * random spot, rises along a curve, pauses once near its apex, then falls back with an animation
 * and leaves. update advances flags and position each tick, while draw renders the matching
 * sprite, setting spriteY and recording the sprite's size for hit tests that update uses on the
 * next tick. A touch by the character during the later phases scores a chained hit through
 * GameScene, and advanceFling flings the object using the character's drive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object that rises and falls on screen and can be hit by the character.
 */
final class Lane {
    private int spriteX;
    private int spriteY;
    /**
     * boxWidth and boxHeight receive the width and height of the sprite draw rendered last, and
     * tryHit uses them as the object's box.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Flag 1024 marks a flung object, 2048 a finished fling, 64 the leaving animation, 128 a
     * finished life, 256 the apex pause and 512 a pause already used.
     */
    private int stateFlags;
    private int peakY;

    /**
     * Height above the base line at screen height minus 75; draw turns it into spriteY.
     */
    private int jumpHeight;
    private int flingDirection;

    private int idleCount;

    private int halfHeight;

    private int cycleLength;
    private int cycleStep;

    private int travelTicks;

    private int delayTicks;

    private int pauseTicks;

    private int resumeTick;

    private int pauseStartTick;

    private int animIndex;

    private int hitScore;

    private int pushSpeed;
    private int riseSpeed;

    private boolean hitRegistered;
    private boolean riseEnded;
    private boolean flingStopped;
    private boolean pushSpent;

    private int frameTimer;

    private ScorePopup popup;

    /**
     * Resets object properties to initial values.
     */
    public final void reset() {
        spriteX = GameEngine.randomRange(0, GameEngine.screenWidth() - GameEngine.spriteWidth(25));
        hitRegistered = false;
        riseEnded = false;
        flingStopped = false;

        frameTimer = 0;
        animIndex = 0;
        idleCount = 0;

        jumpHeight = GameEngine.spriteHeight(26) >> 1;
        halfHeight = GameEngine.spriteHeight(25) >> 1;
        peakY = GameEngine.randomRange(0, GameEngine.screenHeight() >> 1);
        pauseTicks = GameEngine.randomRange(20, 100);
        // Keeps drawing until the value is below 18, so the cycle length is at most 17.
        do {
            cycleLength = GameEngine.randomRange(0, 14) + 7;
        } while (cycleLength >= 18);
        cycleStep = GameEngine.randomRange(0, 7);

        flingDirection = 0;
        travelTicks = 0;
        stateFlags = 0;
        pushSpent = false;

        // Each life gets a new popup for its hit score.
        popup = new ScorePopup();
    }

    /**
     * Draws the object for current frame.
     */
    public final void draw(Graphics g) {
        // A finished object draws nothing and reports a zero-sized box.
        if (MathUtil.hasFlag(stateFlags, 128)) {
            boxHeight = 0;
            boxWidth = 0;
            return;
        }
        if (!MathUtil.hasFlag(stateFlags, 1) && !MathUtil.hasFlag(stateFlags, 64)) {
            GameEngine.drawSprite(26, spriteX, GameEngine.screenHeight() - 75, idleCount);
            boxWidth = GameEngine.spriteWidth(26);
            boxHeight = GameEngine.spriteHeight(26);
        }
        if (MathUtil.hasFlag(stateFlags, 64)) {
            GameEngine.drawSprite(24, spriteX, GameEngine.screenHeight() - 75, idleCount);
            boxWidth = GameEngine.spriteWidth(24);
            boxHeight = GameEngine.spriteHeight(24);
        }
        // While flung (flag 1024), spriteY is left to advanceFling.
        if (!MathUtil.hasFlag(stateFlags, 1024)) {
            spriteY = GameEngine.screenHeight() - 75 - jumpHeight;
        }
        if (MathUtil.hasFlag(stateFlags, 4) && !MathUtil.hasFlag(stateFlags, 2) && !MathUtil.hasFlag(stateFlags, 16) && !MathUtil.hasFlag(stateFlags, 64)) {
            GameEngine.drawSprite(25, spriteX, spriteY, animIndex);
            boxWidth = GameEngine.spriteWidth(25);
            boxHeight = GameEngine.spriteHeight(25);
        }
        if (MathUtil.hasFlag(stateFlags, 16) && !MathUtil.hasFlag(stateFlags, 64)) {
            GameEngine.drawSprite(13, spriteX, spriteY, animIndex);
            boxWidth = GameEngine.spriteWidth(13);
            boxHeight = GameEngine.spriteHeight(13);
        }

        popup.paint(g, "");
    }

    /**
     * Checks whether object life cycle ended.
     *
     * @return true when object can be reset
     */
    public final boolean isFinished() {
        if (MathUtil.hasFlag(stateFlags, 128)) {
            return true;
        }
        return false;
    }

    /**
     * Updates object position and state for one game tick.
     */
    public final void update() {
        // A flung object only follows its fling until advanceFling replaces the flags.
        if (MathUtil.hasFlag(stateFlags, 1024)) {
            advanceFling();
            return;
        }
        // Before flag 1 is set, the object plays sprite 26's frames at the base through idleCount,
        // becoming visible (flag 4) from the second tick. With flag 64 it plays sprite 24 instead,
        // then finishes with a random resume delay of up to 200 ticks.
        if (!MathUtil.hasFlag(stateFlags, 1)) {
            idleCount++;
            if (!MathUtil.hasFlag(stateFlags, 64)) {
                if (idleCount > 1) {
                    stateFlags |= 4;
                }
                if (!MathUtil.hasFlag(stateFlags, 16)) {
                    if (idleCount >= GameEngine.frameCount(26)) {
                        stateFlags |= 1;
                        animIndex = 0;
                        Hud.playSound(26, false);
                    }
                }
            } else if (idleCount >= GameEngine.frameCount(24)) {
                stateFlags = 128;
                hitRegistered = false;
                delayTicks = GameEngine.randomRange(0, 200);
                resumeTick = GameScene.getTick() + delayTicks;
            }
        }
        if (MathUtil.hasFlag(stateFlags, 128)) {
            return;
        }

        // travelTicks feeds the rise and fall curve, and it freezes during the apex pause.
        if (!MathUtil.hasFlag(stateFlags, 256)) {
            travelTicks += 2;
        }
        // Hits are possible only from the falling phase (flags 8 or 16) onward.
        if (MathUtil.hasFlag(stateFlags, 8) || MathUtil.hasFlag(stateFlags, 16) || MathUtil.hasFlag(stateFlags, 32) || MathUtil.hasFlag(stateFlags, 64)) {
            tryHit();
        }
        int delta;
        // Rising phase: spriteY from the last draw is still below peakY, so the object
        // climbs by delta plus cycleStep, with delta floored at 1. The first delta below 1 sets
        // riseEnded and ends this branch for good.
        if (spriteY > peakY && !riseEnded) {
            delta = cycleLength - Hud.curve(travelTicks, cycleLength * 3);
            updatePause(delta);
            if (delta < 1) {
                delta = 1;
                riseEnded = true;
            }

            if (!MathUtil.hasFlag(stateFlags, 256)) {
                jumpHeight += delta + cycleStep;
            }
        } else if (MathUtil.hasFlag(stateFlags, 4) && !MathUtil.hasFlag(stateFlags, 2)) {
            // Once flag 32 is set, the descent runs four times faster. Dropping low enough
            // switches the object to the leaving phase and plays sound 28.
            delta = cycleLength - Hud.curve(travelTicks, cycleLength * 3);
            updatePause(delta);
            if (MathUtil.hasFlag(stateFlags, 32)) {
                delta = delta << 2;
                if (isBackAtBase()) {
                    stateFlags = 64;
                    idleCount = 0;

                    Hud.playSound(28, false);
                }
            }
            // The first fall faster than 1 per tick sets flags 8 and 16 and jumps sprite 13's
            // animation to frame 18.
            if (delta < -1 && (stateFlags & 8) != 8 && (stateFlags & 32) != 32) {
                stateFlags |= 24;
                animIndex = 18;
            }

            if (!MathUtil.hasFlag(stateFlags, 256)) {
                jumpHeight += delta;
            }
            // Sprite 25 advances every second tick. Sprite 13 advances every tick until frame 6
            // sets flag 32.
            if (!MathUtil.hasFlag(stateFlags, 16)) {
                if (frameTimer < 1) {
                    frameTimer++;
                    return;
                }
                frameTimer = 0;
                animIndex = animIndex + 1;
                if (animIndex >= GameEngine.frameCount(25)) {
                    animIndex = 0;
                    return;
                }
            } else if (!MathUtil.hasFlag(stateFlags, 32)) {
                animIndex = animIndex + 1;
                if (animIndex >= GameEngine.frameCount(13)) {
                    animIndex = 0;
                }
                if (animIndex == 6) {
                    stateFlags |= 32;
                    return;
                }
            }
        }
    }

    private boolean isBackAtBase() {
        // True once spriteY is lower than half of sprite 25's height above the base line.
        if (spriteY > GameEngine.screenHeight() - 75 - halfHeight) {
            return true;
        }
        return false;
    }

    private void tryHit() {
        if (hitRegistered) {
            return;
        }
        // Hits count only while the character drops in (state 2) or moves (state 3), with one hit
        // per life. The character's box comes from table 153 for its lane.
        if (GameScene.getGameState() == 3 || GameScene.getGameState() == 2) {
            int offsetX = Strings.tableValue(153, GameScene.getLane(), 0);
            int offsetY = Strings.tableValue(153, GameScene.getLane(), 1);
            int hitWidth = Strings.tableValue(153, GameScene.getLane(), 2);
            int hitHeight = Strings.tableValue(153, GameScene.getLane(), 3);
            if (Hud.rectsOverlap(GameScene.getPosX() + offsetX, GameScene.getPosY() + offsetY, hitWidth, hitHeight, spriteX, spriteY, boxWidth, boxHeight)) {
                hitRegistered = true;
                onHit(GameScene.getPosX() + offsetX, GameScene.getPosY() + offsetY);
            }
        }
    }

    private void onHit(int x, int y) {
        stateFlags |= 1024;

        int offsetX = Strings.tableValue(153, GameScene.getLane(), 0);

        // Extends the chain, keeps it alive for 20 more ticks, and scores the chain length through
        // computeScore.
        GameScene.nextHit();
        GameScene.setChainEndTick(GameScene.getTick() + 20);
        hitScore = GameScene.scoreFor(GameScene.getHits());
        GameScene.addScore(hitScore);
        popup.show(hitScore, x, y);

        Hud.playSound(17, false);
        // flingDirection 2 sends the object left when its x is below both the character's x plus
        // the table offset and the character's x plus half of it. Otherwise 1 sends it right.
        this.flingDirection = ((GameScene.getPosX() + offsetX > spriteX
                && spriteX < GameScene.getPosX() + (offsetX >> 1)) ? 2 : 1);
        // The character's power sets the sideways push, and half its stamina the upward speed.
        this.pushSpeed = GameScene.getPower();
        this.riseSpeed = GameScene.getStamina() >> 1;
    }

    private void advanceFling() {
        if (MathUtil.hasFlag(stateFlags, 2048)) {
            return;
        }

        // Plays sprite 13 backwards two frames per tick, restarting from its last frame once the
        // index is below 2. It stops when the index equals frameCount(13) minus 5.
        if (!flingStopped) animIndex = ((animIndex > 1) ? animIndex - 2 : GameEngine.frameCount(13) - 1);
        if (animIndex == GameEngine.frameCount(13) - 5) {
            flingStopped = true;
        }
        if (flingDirection == 1) {
            spriteX += pushSpeed >> 3;
        }

        if (flingDirection == 2) {
            spriteX -= pushSpeed >> 3;
        }

        // riseSpeed drops by 7 each tick, so the object rises and then falls. For example,
        // starting at 11 it moves up 5, up 2, then down 2 and down 5.
        spriteY = spriteY - (riseSpeed >> 1);

        // The sideways push shrinks by 3 per tick and stops at 0.
        if (!pushSpent) {
            pushSpeed -= 3;
        }

        if (pushSpeed < 0) {
            pushSpent = true;
            pushSpeed = 0;
        }

        riseSpeed -= 7;
        if (isBackAtBase()) {
            // 2112 is 2048 plus 64: the fling ends and the leaving animation starts from idleCount
            // 0.
            stateFlags = 2112;
            idleCount = 0;
        }
    }

    public final boolean isTimedOut() {
        // resumeTick stays 0 until the object first finishes, so a new object is due at once.
        if (resumeTick - GameScene.getTick() <= 0) {
            return true;
        }
        return false;
    }

    private void updatePause(int delta) {
        // The apex pause happens once per life. The first non-positive delta starts it; after
        // pauseTicks ticks, flag 256 is cleared and 512 blocks another pause.
        if (MathUtil.hasFlag(stateFlags, 512)) {
            return;
        }
        if (MathUtil.hasFlag(stateFlags, 256)) {
            if (pauseStartTick + pauseTicks <= GameScene.getTick()) {
                // -257 has every bit set except 256.
                stateFlags &= -257;
                stateFlags |= 512;
                return;
            }
        } else if (delta <= 0) {
            stateFlags |= 256;
            pauseStartTick = GameScene.getTick();
        }
    }
}
