/*
 * Runs the game simulation: load builds a tiled layer and pooled creatures from LevelData into the
 * canvas's world, reset places them, and each update advances the clock, moves and collides
 * sprites, creatures and player, applies tile hazards and moves the camera. Call setInput and
 * createPlayer before load, because load reads the canvas world and the player object. A
 * Creature's delay counts hits; when it reaches zero the creature turns active, meaning downed,
 * and stops moving. When the player is downed, a DelayedResumeThread either ends the game or
 * restores the player three seconds later, through the static accessors at the bottom.
 */
package unnamed;

import app.graphics.Group;
import app.graphics.TiledLayer;
import java.util.Random;

class GameEngine {
    /**
     * Direction values double as multipliers: probeDirection's result times a speed gives the
     * horizontal step, so -1, 0 and 1 become left, none and right.
     */
    private static byte DIR_LEFT = -1;
    private static byte DIR_NONE = 0;
    private static byte DIR_RIGHT = 1;
    /**
     * Horizontal key recorded on the previous tick; updatePlayer moves sideways only when the same
     * key was already recorded, so the first tick of a press only turns.
     */
    private byte lastDirection;
    /**
     * 0 is set by load and pauseGame, 1 by startGame and 2 by quitGame; update skips all movement
     * while it is 0.
     */
    private byte state;
    int score;
    int timeLeft;
    private GameCallback callback;
    /**
     * Set when the resume thread starts for the current down, so update starts no second one; the
     * thread clears it after restoring the player.
     */
    private boolean delayStarted;
    private GameCanvas game;
    private Group world;
    private TiledLayer layer;
    private LevelData level;
    Creature player;
    Creature[] creatures;
    /**
     * Both pools hold two objects per type, laid out as every type once and then every type again.
     */
    Creature[] sprites;
    Random random = new Random();

    /**
     * Synchronized because DelayedResumeThread reads the state from its own thread.
     */
    private synchronized void setState(byte state) {
        this.state = state;
    }

    synchronized byte getState() {
        return this.state;
    }

    int getScore() {
        return this.score;
    }

    int getTimeLeft() {
        return this.timeLeft;
    }

    void setInput(GameCanvas game) {
        this.game = game;
        this.game.setModel(this);
    }

    void setCallback(GameCallback callback) {
        this.callback = callback;
    }

    void createPlayer() {
        this.player = new Creature(this);
    }

    void load(LevelData level) {
        this.setState((byte) 0);
        this.level = level;
        this.world = this.game.getWorld();
        this.layer = new TiledLayer(this.level.tileImage, this.level.tileWidth, this.level.tileHeight, this.level.tileMap, this.level.tileTypes);
        this.world.add(this.layer);
        // With spriteCount 3 the array has 6 entries; indices 0..2 and 3..5 each hold types 0, 1
        // and 2 in order.
        this.sprites = new Creature[2 * this.level.spriteCount];

        int i;
        int j;
        for (i = 0; i < this.sprites.length; i += this.level.spriteCount) {
            for (j = 0; j < this.level.spriteCount; ++j) {
                this.sprites[i + j] = new Creature(this);
                this.sprites[i + j].setFrameLayout(this.level.spriteImages[j], this.level.spriteFrameWidths[j], this.level.spriteFrameHeights[j], this.level.spriteFrameData[j]);
                this.sprites[i + j].setFrames(this.level.spriteFrames[j], this.level.spriteAltFrames[j]);
                // setLimit must come before setSpeed, since setSpeed clamps to the limit; the
                // speed here starts at the full limit.
                this.sprites[i + j].setLimit(this.level.spriteLimits[j]);
                this.sprites[i + j].setSpeed(this.level.spriteLimits[j]);
                // The starting delay is also kept as startDelay, so placeSprite can restore it each
                // time the object is reused.
                this.sprites[i + j].setStartDelay(this.level.spriteDelays[j]);
                // Frames are set earlier because setDelay with a delay of 0 or less activates at
                // once, and setActive switches to the alt frames.
                this.sprites[i + j].setDelay(this.level.spriteDelays[j]);
                this.sprites[i + j].setWeight(this.level.spriteWeights[j]);
                this.world.add(this.sprites[i + j]);
            }
        }

        this.creatures = new Creature[2 * this.level.creatureCount];

        for (i = 0; i < this.creatures.length; i += this.level.creatureCount) {
            for (j = 0; j < this.level.creatureCount; ++j) {
                this.creatures[i + j] = new Creature(this);
                this.creatures[i + j].setFrameLayout(this.level.creatureImages[j], this.level.creatureFrameWidths[j], this.level.creatureFrameHeights[j], this.level.creatureFrameData[j]);
                this.creatures[i + j].setFrames(this.level.creatureFrames[j], this.level.creatureAltFrames[j]);
                this.creatures[i + j].setLimit(this.level.creatureLimits[j]);
                this.creatures[i + j].setSpeed(this.level.creatureLimits[j]);
                this.creatures[i + j].setStartDelay(this.level.creatureDelays[j]);
                this.creatures[i + j].setDelay(this.level.creatureDelays[j]);
                this.creatures[i + j].setWeight(this.level.creatureWeights[j]);
                this.world.add(this.creatures[i + j]);
            }
        }

        this.player.setFrameLayout(this.level.playerImage, this.level.playerFrameWidth, this.level.playerFrameHeight, this.level.playerFrameData);
        this.player.setFrames(this.level.playerFrames, this.level.playerAltFrames);
        this.world.add(this.player);
        // reset(true) zeroes the score and refills the clock, then places everything.
        this.reset(true);
    }

    LevelData getLevel() {
        return this.level;
    }

    void reset(boolean start) {
        if (start) {
            this.score = 0;
            // update subtracts 150 per call, so 360000 lasts 2400 updates before the player is
            // downed.
            this.timeLeft = 360000;
        }

        int i;
        for (i = 0; i < this.sprites.length; ++i) {
            // Every sprite and creature starts active and one pixel below the layer, which
            // updateCamera keeps at or below the view's bottom, so the update loops treat it as
            // free and may respawn it.
            this.sprites[i].setActive(true);
            this.sprites[i].setPosition(0, this.layer.getHeight() + 1);
        }

        for (i = 0; i < this.creatures.length; ++i) {
            this.creatures[i].setActive(true);
            this.creatures[i].setPosition(0, this.layer.getHeight() + 1);
        }

        // The player starts horizontally centred on the bottom of the layer; a layer 240 wide and
        // a player 16 wide give x 112.
        this.player.setPosition(this.layer.getWidth() / 2 - this.player.getWidth() / 2, this.layer.getHeight() - this.player.getHeight());
        this.player.setLimit(this.level.playerLimit);
        this.player.setSpeed((byte) 0);
        this.player.setStartDelay(this.level.playerDelay);
        this.player.setDelay(this.level.playerDelay);
        // setActive(false) comes after setDelay, so the player starts upright even when
        // playerDelay is 0 or less and setDelay has just activated it.
        this.player.setActive(false);
        this.delayStarted = false;
        this.updateCamera();
        this.game.flush();
    }

    void startGame() {
        byte state = this.getState();
        this.setState((byte) 1);
        // The timer is started only when the previous state was 0, so a call while already in
        // state 1 or 2 schedules no second task.
        if (state == 0) {
            this.startTimer();
        }

    }

    void pauseGame() {
        this.updateCamera();
        this.setState((byte) 0);
    }

    void quitGame() {
        byte state = this.getState();
        this.setState((byte) 2);
        // As in startGame, a task is scheduled only when the previous state was 0.
        if (state == 0) {
            this.startTimer();
        }

    }

    private void startTimer() {
        this.updateCamera();
        TickTask tickTask = new TickTask(this);
        // Fixed-rate schedule with a 150 ms first delay and period, the same 150 that update
        // subtracts from timeLeft.
        SpyRescue.timer.scheduleAtFixedRate(tickTask, 150L, 150L);
    }

    private void update() {
        // When the clock has run out the player is downed; the resume thread then finds timeLeft 0
        // and reports game over instead of restoring.
        if (this.getTimeLeft() == 0) {
            this.player.setActive(true);
        }

        // Clamped at 0: with 100 left, 100 - 150 gives 0 rather than -50, so the zero check above
        // fires on the next call.
        this.timeLeft = Math.max(this.timeLeft - 150, 0);
        // One thread per down: delayStarted stays true until the thread restores the player, after
        // which a new down can start another.
        if (this.player.isActive() && !this.delayStarted) {
            (new DelayedResumeThread(this)).start();
            this.delayStarted = true;
        }

        // The clock and the resume logic run even while paused. Sprites and creatures move before
        // the player, so the player's collisions test their new positions, and hazards are applied
        // after every move.
        if (this.getState() != 0) {
            this.updateSprites();
            this.updateCreatures();
            this.updatePlayer();
            this.applyHazards();
            this.updateCamera();
            this.game.flush();
        }
    }

    /**
     * The player's speed is upward, so dy is negative when rising. With speed 0, the
     * keys only walk the player one pixel per tick.
     */
    private void updatePlayer() {
        int dx = 0;
        // dy is the player's vertical step; the collision tests below subtract it from the current
        // position to recover where the player was before the move.
        int dy = -this.player.getSpeed();
        if (this.player.isActive()) {
            this.player.nextFrame();
        } else if (this.player.getSpeed() > 0) {
            // key bits: 4 = left, 32 = right
            if ((this.game.getKeyState() & 4) != 0 && this.player.getX() > 0) {
                // The first tick of a press only records the direction; holding left from standing
                // moves by -speed from the second tick on. Left is blocked at x 0, right once the
                // right edge reaches the layer width.
                if (this.lastDirection == DIR_LEFT) {
                    dx = -this.player.getSpeed();
                } else {
                    this.lastDirection = DIR_LEFT;
                }
            } else if ((this.game.getKeyState() & 32) != 0 && this.player.getX() + this.player.getWidth() < this.layer.getWidth()) {
                if (this.lastDirection == DIR_RIGHT) {
                    dx = this.player.getSpeed();
                } else {
                    this.lastDirection = DIR_RIGHT;
                }
            } else {
                this.lastDirection = DIR_NONE;
            }

            this.player.move(dx, dy);

            for (int i = 0; i < this.sprites.length; ++i) {
                // Each contact with an un-downed sprite is classified by where the sprite lies
                // relative to the player's position before this move.
                if (!this.sprites[i].isActive() && this.sprites[i].collidesWith(this.player)) {
                    // Sprite wholly above the player's old top: the player bumped it from below,
                    // costing it one delay step, scoring its weight only if that step downs it,
                    // and lifting it by the player's speed.
                    if (this.sprites[i].getY() + this.sprites[i].getHeight() < this.player.getY() - dy) {
                        this.sprites[i].adjustDelay((byte) -1);
                        if (this.sprites[i].isActive()) {
                            this.score += this.sprites[i].getWeight();
                        }

                        this.sprites[i].move(0, -this.player.getSpeed());
                    } else if (this.sprites[i].getY() > this.player.getY() + this.player.getHeight() - dy) {
                        this.player.adjustDelay((byte) -1);
                        this.player.move(0, -this.sprites[i].getSpeed());
                    } else if (dx != 0) {
                        this.sprites[i].move(dx, 0);
                    } else if (this.player.getX() < this.sprites[i].getX()) {
                        this.player.setPosition(this.sprites[i].getX() - this.player.getWidth(), this.player.getY());
                    } else {
                        this.player.setPosition(this.sprites[i].getX() + this.sprites[i].getWidth(), this.player.getY());
                    }
                }
            }

            for (int i = 0; i < this.creatures.length; ++i) {
                if (!this.creatures[i].isActive() && this.creatures[i].collidesWith(this.player)) {
                    // Same tests as for sprites, except a creature scores its weight on every hit
                    // from below and on every sideways push, not only when downed.
                    if (this.creatures[i].getY() + this.creatures[i].getHeight() < this.player.getY() - dy) {
                        this.creatures[i].adjustDelay((byte) -1);
                        this.score += this.creatures[i].getWeight();
                        this.creatures[i].move(0, -this.player.getSpeed());
                    } else if (this.creatures[i].getY() > this.player.getY() + this.player.getHeight() - dy) {
                        this.player.adjustDelay((byte) -1);
                        this.player.move(0, -this.creatures[i].getSpeed());
                    } else if (dx != 0) {
                        this.creatures[i].move(dx, 0);
                        this.score += this.creatures[i].getWeight();
                    } else if (this.player.getX() < this.creatures[i].getX()) {
                        this.player.setPosition(this.creatures[i].getX() - this.player.getWidth(), this.player.getY());
                    } else {
                        this.player.setPosition(this.creatures[i].getX() + this.creatures[i].getWidth(), this.player.getY());
                    }
                }
            }

            this.player.nextFrame();
        } else if ((this.game.getKeyState() & 4) != 0) {
            this.player.move(-1, 0);
        } else if ((this.game.getKeyState() & 32) != 0) {
            this.player.move(1, 0);
        }

        // key bit 256 = fire
        if (!this.player.isActive() && (this.game.getKeyState() & 256) != 0) {
            // Fire works at any speed while the player is not downed.
            this.chooseStompTarget();
        }

        // The player's bottom passing above the layer's top, y below 0, completes the level; this
        // is checked every tick.
        if (this.player.getY() + this.player.getHeight() < 0) {
            this.callback.onLevelComplete();
        }

    }

    private void updateSprites() {
        boolean placed = false;

        for (int i = 0; i < this.sprites.length; ++i) {
            // At most one sprite respawns per call. A free sprite lies below the view's bottom
            // edge, and nextInt() % 50 is 0 for about one int in 50, so each candidate respawns
            // with that chance.
            if (!placed && this.sprites[i].getY() > this.world.getY() + this.world.getHeight() && this.random.nextInt() % 50 == 0) {
                // It reappears just above the view's top at x = abs(r % width), 0..width-1. Speed
                // is 0 for limit 0, else 1..limit: with limit 4, abs(r % 4) is 0..3 and adding 1
                // gives 1..4.
                this.placeSprite(this.sprites[i], Math.abs(this.random.nextInt() % this.layer.getWidth()), this.world.getY() - this.sprites[i].getHeight(), (byte) (this.sprites[i].getLimit() == 0 ? 0 : Math.abs(this.random.nextInt() % this.sprites[i].getLimit()) + 1));
                placed = true;
            }

            // Un-downed sprites rise by their speed, steered sideways around tiles ahead; downed
            // ones only count down until hidden.
            if (!this.sprites[i].isActive()) {
                int dX = this.probeDirection(this.sprites[i]) * this.sprites[i].getSpeed();
                this.sprites[i].move(dX, -this.sprites[i].getSpeed());
                this.sprites[i].nextFrame();
            } else {
                this.sprites[i].tickCountdown();
            }
        }

    }

    private void updateCreatures() {
        boolean placed = false;

        for (int i = 0; i < this.creatures.length; ++i) {
            // Same respawn rule as in updateSprites.
            if (!placed && this.creatures[i].getY() > this.world.getY() + this.world.getHeight() && this.random.nextInt() % 50 == 0) {
                this.placeSprite(this.creatures[i], Math.abs(this.random.nextInt() % this.layer.getWidth()), this.world.getY() - this.creatures[i].getHeight(), (byte) (this.creatures[i].getLimit() == 0 ? 0 : Math.abs(this.random.nextInt() % this.creatures[i].getLimit()) + 1));
                placed = true;
            }

            if (!this.creatures[i].isActive()) {
                // A creature more than two of its heights above the player slows to the player's
                // speed minus 2, but not below 1. A creature below the player speeds up to the
                // player's speed plus 1. For example, with player speed 5 these are 3 and 6, and
                // setSpeed then clamps to the creature's limit.
                if (this.creatures[i].getY() + this.creatures[i].getHeight() * 2 < this.player.getY()) {
                    this.creatures[i].setSpeed((byte) Math.max(1, this.player.getSpeed() - 2));
                } else if (this.creatures[i].getY() > this.player.getY() + this.player.getHeight()) {
                    this.creatures[i].setSpeed((byte) (this.player.getSpeed() + 1));
                }

                int dX = this.probeDirection(this.creatures[i]) * this.creatures[i].getSpeed();
                byte dY = this.creatures[i].getSpeed();
                this.creatures[i].move(dX, -dY);
                // Not steering and level with the player: push sideways, dragging the player along
                if (dX == 0 && this.player.getY() < this.creatures[i].getY() + this.creatures[i].getHeight() + dY && this.creatures[i].getY() + dY < this.player.getY() + this.player.getHeight()) {
                    // getY() + dY is the creature's top before its move, so the test above
                    // compares the player's span with where the creature was. The creature then
                    // shifts 2 pixels toward the player's side and carries the player with it if
                    // they overlap afterwards.
                    int push = this.player.getX() < this.creatures[i].getX() ? -2 : 2;
                    this.creatures[i].move(push, 0);
                    if (this.player.collidesWith(this.creatures[i])) {
                        this.player.move(push, 0);
                    }
                }

                this.creatures[i].nextFrame();
            } else {
                this.creatures[i].tickCountdown();
            }
        }

    }

    private void placeSprite(Creature s, int x, int y, byte speed) {
        // Deactivated before the delay is restored; if startDelay is 0 or less, setDelay activates
        // it again at once.
        s.setActive(false);
        s.setDelay(s.getStartDelay());
        int off = 0;

        int pos;
        // Search outwards from x for a free column
        while (true) {
            if (x > off && !this.layer.isSolidAt(x - off, y) && !this.layer.isSolidAt(x - off, y + s.getHeight())) {
                // The sprite is centred in the column found: tile width 16 and sprite width 10 put
                // it at the column's x plus 3.
                pos = this.layer.getColumnX(this.layer.getColumnIndex(x - off)) + (this.layer.getTileWidth() - s.getWidth()) / 2;
                break;
            }

            if (x + off < this.layer.getWidth() && !this.layer.isSolidAt(x + off, y) && !this.layer.isSolidAt(x + off, y + s.getHeight())) {
                pos = this.layer.getColumnX(this.layer.getColumnIndex(x + off)) + (this.layer.getTileWidth() - s.getWidth()) / 2;
                break;
            }

            off += this.layer.getTileWidth();
        }

        s.setPosition(pos, y);
        // Speed is set last, through setSpeed, so it is clamped to the object's existing limit.
        s.setSpeed(speed);
    }

    private byte probeDirection(Creature who) {
        // Tests a one-pixel strip as wide as the creature, one tile height plus one step above its
        // top. If tiles block it, the creature turns to the side whose point one tile from its
        // centre at that height is free, left first; it goes straight when both sides are blocked
        // or nothing blocks.
        if (this.layer.collidesWithRect(who.getX(), who.getY() - this.layer.getTileHeight() - who.getSpeed(), who.getWidth(), 1)) {
            if (!this.layer.isSolidAt(who.getX() + who.getWidth() / 2 - this.layer.getTileWidth(), who.getY() - this.layer.getTileHeight() - who.getSpeed())) {
                return DIR_LEFT;
            }

            if (!this.layer.isSolidAt(who.getX() + who.getWidth() / 2 + this.layer.getTileWidth(), who.getY() - this.layer.getTileHeight() - who.getSpeed())) {
                return DIR_RIGHT;
            }
        }

        return DIR_NONE;
    }

    /**
     * Any tile overlap costs 5 delay steps per tick. For the player this applies only while
     * rising, with speed above 0.
     */
    private void applyHazards() {
        // With delay 7, two overlapping ticks give 7 - 5 = 2 and then -3, which setDelay raises to
        // 0 and so activates the object.
        int i;
        if (!this.player.isActive() && this.player.getSpeed() > 0 && this.layer.collidesWithRect(this.player.getLeft(), this.player.getTop(), this.player.getBoundsWidth(), this.player.getBoundsHeight())) {
            this.player.adjustDelay((byte) -5);
        }

        for (i = 0; i < this.sprites.length; ++i) {
            if (!this.sprites[i].isActive() && this.layer.collidesWithRect(this.sprites[i].getLeft(), this.sprites[i].getTop(), this.sprites[i].getBoundsWidth(), this.sprites[i].getBoundsHeight())) {
                this.sprites[i].adjustDelay((byte) -5);
            }
        }

        for (i = 0; i < this.creatures.length; ++i) {
            if (!this.creatures[i].isActive() && this.layer.collidesWithRect(this.creatures[i].getLeft(), this.creatures[i].getTop(), this.creatures[i].getBoundsWidth(), this.creatures[i].getBoundsHeight())) {
                this.creatures[i].adjustDelay((byte) -5);
            }
        }

    }

    private void updateCamera() {
        // Centres the player horizontally and keeps its bottom 2 pixels above the view's bottom,
        // clamped to the layer: with a layer 240 wide, a view 176 wide and a player at x 100 that
        // is 16 wide, x is min(max(0, 108 - 88), 64) = 20.
        this.world.setBounds(Math.min(Math.max(0, this.player.getX() + this.player.getWidth() / 2 - this.world.getWidth() / 2), this.layer.getWidth() - this.world.getWidth()), Math.min(Math.max(0, this.player.getY() + this.player.getHeight() - this.world.getHeight() + 2), this.layer.getHeight() - this.world.getHeight()), this.world.getWidth(), this.world.getHeight());
    }

    private void chooseStompTarget() {
        Creature target = null;

        int i;
        // Scans a one-pixel column at the player's centre from the view top down to the player's
        // top and picks the un-downed sprite or creature with the lowest bottom edge, the nearest
        // above; on a tie the one found first wins, sprites before creatures.
        for (i = 0; i < this.sprites.length; ++i) {
            if (!this.sprites[i].isActive() && this.sprites[i].collidesWith(this.player.getX() + this.player.getWidth() / 2, this.world.getY(), 1, this.player.getY() - this.world.getY())) {
                if (target == null) {
                    target = this.sprites[i];
                } else if (this.sprites[i].getY() + this.sprites[i].getHeight() > target.getY() + target.getHeight()) {
                    target = this.sprites[i];
                }
            }
        }

        for (i = 0; i < this.creatures.length; ++i) {
            if (!this.creatures[i].isActive() && this.creatures[i].collidesWith(this.player.getX() + this.player.getWidth() / 2, this.world.getY(), 1, this.player.getY() - this.world.getY())) {
                if (target == null) {
                    target = this.creatures[i];
                } else if (this.creatures[i].getY() + this.creatures[i].getHeight() > target.getY() + target.getHeight()) {
                    target = this.creatures[i];
                }
            }
        }

        // The target loses one delay step and its weight is scored.
        if (target != null) {
            target.adjustDelay((byte) -1);
            this.score += target.getWeight();
        }

        // The marker runs up from just above the player to the target's vertical centre, or to one
        // view height above the player when nothing was hit.
        this.game.setMarker(this.player.getX() + this.player.getWidth() / 2, this.player.getY() - 1, target == null ? this.player.getY() - this.world.getHeight() : target.getY() + target.getHeight() / 2);
    }

    /**
     * Static accessors give other classes in the package access to private members;
     * DelayedResumeThread uses getCallback, placeSpriteAt and setDelayStarted.
     */
    static final void tickGame(GameEngine engine) {
        engine.update();
    }

    static final GameCallback getCallback(GameEngine engine) {
        return engine.callback;
    }

    static final void placeSpriteAt(GameEngine engine, Creature sprite, int x, int y, byte speed) {
        engine.placeSprite(sprite, x, y, speed);
    }

    static final boolean setDelayStarted(GameEngine engine, boolean started) {
        // Returns the value just stored.
        engine.delayStarted = started;
        return engine.delayStarted;
    }
}
