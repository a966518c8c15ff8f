package unnamed;

import app.graphics.AnimatedSprite;

/**
 * Animated sprite with a clamped speed and a delay that activates it on reaching zero. Once
 * active, a countdown hides it.
 */
class Creature extends AnimatedSprite {
    private boolean active;
    private byte speed;
    private byte limit;
    private byte delay;
    private byte startDelay;
    private byte weight;
    private byte[] frames;
    private byte[] altFrames;
    private byte countdown;
    private final GameEngine owner;

    Creature(GameEngine engine) {
        this.owner = engine;
    }

    final void setFrames(byte[] frames, byte[] altFrames) {
        this.frames = frames;
        this.altFrames = altFrames;
    }

    final void adjustSpeed(byte delta) {
        this.setSpeed((byte) (this.speed + delta));
    }

    final void setSpeed(byte speed) {
        // Clamps to 0..limit. With limit 4, -2 becomes 0 and 7 becomes 4. In adjustSpeed, the byte
        // cast wraps first, so 120 + 10 becomes -126 and then clamps to 0.
        this.speed = (byte) Math.min(this.limit, Math.max(speed, 0));
    }

    final byte getSpeed() {
        return this.speed;
    }

    final void setLimit(byte limit) {
        this.limit = limit;
    }

    final byte getLimit() {
        return this.limit;
    }

    final void adjustDelay(byte delta) {
        this.setDelay((byte) (this.delay + delta));
    }

    /**
     * Zero or below is stored as 0 and activates. A positive value leaves the active flag
     * unchanged.
     */
    final void setDelay(byte delay) {
        this.delay = delay;
        if (this.delay <= 0) {
            this.delay = 0;
            this.setActive(true);
        }

    }

    final void setStartDelay(byte startDelay) {
        this.startDelay = startDelay;
    }

    final byte getStartDelay() {
        return this.startDelay;
    }

    /**
     * Activating switches to the alt frames and sets a five-tick countdown. Deactivating
     * switches to the normal frames and makes the sprite visible again.
     */
    final void setActive(boolean activate) {
        if (activate) {
            this.active = true;
            this.setFrameSequence(this.altFrames);
            this.countdown = 5;
        } else {
            this.active = false;
            this.setFrameSequence(this.frames);
            this.setVisible(true);
        }

    }

    /**
     * While active and visible, the sprite hides on the sixth call, when the countdown goes from 0
     * to -1.
     */
    final void tickCountdown() {
        if (this.active && this.isVisible()) {
            --this.countdown;
            if (this.countdown < 0) {
                this.setVisible(false);
            }
        }

    }

    final boolean isActive() {
        return this.active;
    }

    final void setWeight(byte weight) {
        this.weight = weight;
    }

    final byte getWeight() {
        return this.weight;
    }
}
