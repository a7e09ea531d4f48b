/*
 * One class models every map object: kind chooses the behaviour, and state is a small state
 * machine that update advances once per frame. A move begins in onMoved, which sets the target one
 * tile away and state 3. update then slides the pixel position toward the target, and arrive
 * applies the new tile's rules for the goal tile, items, doors, teleporters and plates. tileX and
 * tileY change only on arrival, while the target changes when the move starts, so occupancy checks
 * see a moving entity at its destination. Much of the state is shared through PuzzleCanvas statics
 * such as player, focusEntity and the item list.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every object on the map. Kinds: 0-8 items, 9 goals, 10 teleporters, 11 doors, 12 trigger
 * plates, 13 and 14 boxes, 15 the player, 16 the companion, 17 and up walkers. States: 0 at rest,
 * 1 and 2 short poses, 3 sliding to the target tile, 4 just carried into a teleporter, 6 the player
 * has failed, 14 a plate that has acted once, 15 appearing, 16 vanishing.
 */
public class Entity {
    // first frame of each kind in the object sheet, a one-column strip of 24x24 frames
    public static int[] frameRanges = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 16, 18, 19, 20, 26, 30, 34, 38
    };
    // the same order as PuzzleCanvas.directionDeltas: up, right, down, left
    private static final int[] stepX = {
        0, 1, 0, -1
    };
    private static final int[] stepY = {
        -1, 0, 1, 0
    };
    public int uid;
    public int kind;
    public int id;
    public int mode;
    public int arg;
    public int arg2;
    public int linkId;
    public int state;
    public int tileX;
    public int tileY;
    public int targetX;
    public int targetY;
    public int pixelX;
    public int pixelY;
    public boolean solid;
    public int tileUnder;
    public boolean onTop;
    public int animFrame;
    private int direction;
    /**
     * Frames left in the current pose, or for walkers, frames until the next step.
     */
    private int timer;
    // for a plate: the entity standing on it since it was pressed
    private Entity pressing;

    public Entity(int uid) {
        this.uid = uid;
    }

    // sub is the facing: 0 up, 1 right, 2 down, 3 left
    public void init(int x, int y, int sub, int kind) {
        this.kind = kind;
        // Every per-level field is reset, so a reused Entity carries nothing over from its last
        // use.
        id = -1;
        mode = 0;
        arg = 0;
        arg2 = 0;
        linkId = -1;
        pressing = null;
        tileUnder = 0;
        animFrame = 0;
        placeAt(x, y, sub);
        // a door starts closed; drawCounters opens it
        if (kind == 11) {
            animFrame = 1;
        }
    }

    public void onSpawn() {
        // Snaps back onto the current tile, dropping any slide or pose in progress but keeping the
        // facing.
        placeAt(tileX, tileY, direction);
    }

    public void activate() {
        state = 15;
        // draw hides the entity while timer is odd, so during these 8 frames it shows on every
        // other frame.
        timer = 8;
    }

    public void release() {
        state = 16;
        timer = 8;
    }

    public void placeAt(int x, int y, int facing) {
        tileX = x;
        tileY = y;
        targetX = x;
        targetY = y;
        // Tiles are 24 px square; tile (3, 2) starts at pixel (72, 48).
        pixelX = x * 24;
        pixelY = y * 24;
        state = 0;
        timer = 0;
        setDirection(facing);
    }

    // kinds from 15 up have a frame per facing
    public void setDirection(int d) {
        direction = d;
        if (kind >= 15) {
            animFrame = d;
        }
    }

    // a short pose showing frame n of the kind
    public void playAnim(int n) {
        state = 2;
        timer = 6;
        animFrame = n;
    }

    // the bump pose of a refused move
    public void idle() {
        state = 1;
        timer = 3;
        animFrame = 4;
    }

    public void celebrate() {
        playAnim(5);
        timer = 25;
    }

    // true when this entity stands on or is entering the tile; static kinds never stand in the way
    public boolean occupies(int x, int y, boolean flag, int direction) {
        if (kind >= 10 && kind <= 12 || state == 16) {
            return false;
        }
        // Only the target tile counts, so while sliding an entity blocks the tile it is going to,
        // not the one it left.
        return targetX == x && targetY == y;
    }

    public void onMoved(int direction, int targetTile, boolean flag, boolean pushedOther) {
        // The old tile is released first, while tileX and tileY still name the tile being left.
        leaveTile();
        setDirection(direction);
        targetX = tileX + stepX[direction];
        targetY = tileY + stepY[direction];
        state = 3;
    }

    // lets go of the teleporter or plate on the current tile
    private void leaveTile() {
        PuzzleCanvas.releaseEntity(this);
        Entity plate = PuzzleCanvas.entityAt(tileX, tileY);
        // Only the entity recorded as pressing lets the plate go; anything else stepping off
        // leaves it down.
        if (plate != null && plate.pressing == this) {
            plate.pressing = null;
            plate.animFrame = 0;
            // mode -1 does nothing and modes from 64 up are never undone
            if (plate.mode >= 0 && plate.mode < 64) {
                PuzzleCanvas.undoEntity(plate);
            }
        }
    }

    public void update() {
        // Any walker whose target tile equals the player's puts the player in state 6, whatever
        // either of them is doing.
        if (kind >= 17 && PuzzleCanvas.player.targetX == targetX && PuzzleCanvas.player.targetY == targetY) {
            PuzzleCanvas.player.state = 6;
        }
        switch (state) {
            case 0:
                if (kind == 9) {
                    animFrame = (animFrame + 1) % 3;
                } else if (kind >= 17 && --timer <= 0) {
                    timer = 4;
                    if (!PuzzleCanvas.tryMoveEntity(this, direction)) {
                        setDirection((direction + 2) & 3);
                    }
                }
                break;
            case 1:
            case 2:
            case 15:
                if (--timer <= 0) {
                    state = 0;
                    // Setting the facing again swaps the pose frame back to the facing frame for
                    // kinds 15 and up.
                    setDirection(direction);
                    endFocus();
                }
                break;
            case 3: {
                // Pixels per frame: walkers 4, the player in fastMode 12, everything else 6; each
                // divides 24, so the slide lands exactly on the tile.
                int speed = kind >= 17 ? 4 : this == PuzzleCanvas.player && PuzzleCanvas.fastMode ? 12 : 6;
                pixelX = approach(pixelX, targetX * 24, speed);
                pixelY = approach(pixelY, targetY * 24, speed);
                if (pixelX == targetX * 24 && pixelY == targetY * 24) {
                    arrive();
                }
                break;
            }
            case 4:
                // after a few frames held in the teleporter it steps out going down
                if (--timer <= 0) {
                    state = 0;
                    PuzzleCanvas.tryMoveEntity(this, 2);
                }
                break;
            case 16:
                if (--timer <= 0) {
                    state = 0;
                    leaveTile();
                    PuzzleCanvas.destroyEntity(uid);
                    endFocus();
                }
                break;
        }
    }

    private void endFocus() {
        if (PuzzleCanvas.focusEntity == this) {
            PuzzleCanvas.focusEntity = null;
        }
    }

    private static int approach(int value, int target, int speed) {
        if (value < target) {
            // Clamps at the target from either side, so value 18, target 24 and speed 12 give 24,
            // not 30.
            return value + speed > target ? target : value + speed;
        }
        return value - speed < target ? target : value - speed;
    }

    // the arrival rules of the tile just reached
    private void arrive() {
        tileX = targetX;
        tileY = targetY;
        state = 0;
        tileUnder = PuzzleCanvas.getTile(tileX, tileY);
        Entity found = PuzzleCanvas.entityAt(tileX, tileY);
        if (this == PuzzleCanvas.player) {
            // Reaching tile 47 completes the level at once and skips every other arrival rule.
            if (tileUnder == 47) {
                PuzzleCanvas.completeLevel();
                return;
            }
            int ii = PuzzleCanvas.itemCount;
            // Every item on the new tile that is not already vanishing is collected, so several
            // items on one tile are all taken.
            while (--ii >= 0) {
                Entity item = PuzzleCanvas.items[ii];
                if (item.tileX == tileX && item.tileY == tileY && item.state != 16) {
                    PuzzleCanvas.collectItem(item);
                }
            }
            // A door with a positive id leads to that level; arrival then ends before teleporters
            // and plates are checked.
            if (found != null && found.kind == 11 && found.id > 0) {
                PuzzleCanvas.selectLevel(found.id);
                return;
            }
        }
        if (found == null) {
            return;
        }
        // A teleporter acts only when entered moving up (direction 0); the exit is whatever
        // findEntityOfType returns for found.arg.
        if (found.kind == 10 && direction == 0) {
            // carried to the teleporter that arg names, held there, then out going down
            Entity exit = PuzzleCanvas.findEntityOfType(10, found.arg);
            placeAt(exit.tileX, exit.tileY, 2);
            PuzzleCanvas.holdEntity(this);
            state = 4;
            timer = 4;
        } else if (found.kind == 12 && found.pressing == null && kind >= 13) {
            found.pressing = this;
            found.animFrame = 1;
            if (found.mode != -1) {
                PuzzleCanvas.queueEntityMove(found);
                found.state = 14;
            }
        }
    }

    // draws the current frame clipped to the entity's cell; appearing and vanishing blink
    public void draw(Graphics graphics, int viewX, int viewY) {
        if ((state == 15 || state == 16) && (timer & 1) != 0) {
            return;
        }
        int x = pixelX - viewX;
        int y = pixelY - viewY;
        graphics.setClip(x, y, 24, 24);
        // The sheet is one column, so frame f starts at f * 24 px; drawing at y - f * 24 under the
        // 24x24 clip shows just that frame. A closed door (kind 11, animFrame 1) shows frame 13 +
        // 1 = 14, drawn 336 px higher.
        graphics.drawImage(PuzzleCanvas.objectSheet, x, y - (frameRanges[kind] + animFrame) * 24, Graphics.TOP | Graphics.LEFT);
    }
}
