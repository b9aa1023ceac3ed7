/*
 * Turns touches on fixed screen areas into game key masks, and draws an on-screen d-pad and fire
 * button with highlights for the held keys. The constructor loads the sprites and lays out every
 * rectangle and reference point from the sprite sizes. While Game.stateCode is 4, update reads the
 * static touchPoint and the armed and active flags, which this class reads but never writes, and
 * maps a touch to one direction or the action key through applyDirection. applyDirection keeps the
 * held flags and Game's key masks in step, and render draws from those flags, so it shows the
 * state left by the last update.
 */
package unnamed;

import compat.lcdui.Canvas;
import compat.lcdui.Image;
import java.util.Vector;

public final class DPadController {
    /**
     * Points at the most recently constructed controller, since the constructor overwrites it.
     */
    private static DPadController instance;

    /**
     * applyDirection sets at most one of these flags at a time, and render draws a highlight
     * sprite for each flag that is true.
     */
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean rightHeld = false;
    public boolean leftHeld = false;
    public boolean actionHeld = false;

    public Rect dpadRect;
    public Rect touchZone;
    public Rect fireRect;
    public Rect menuRect;

    public Image arrowSprite, button1Sprite, button4Sprite;
    public Image arrowUpSprite, arrowDownSprite, arrowLeftSprite, arrowRightSprite;

    /**
     * While either flag is true, update treats touchPoint as a live touch; the frame counters grow
     * by one on each update call while their flag stays true.
     */
    public static boolean armed = false;
    public static boolean active = false;
    public static int framesArmed = 0;
    public static int framesActive = 0;
    public static int sessionCount = 0;
    public static int tickCount = 0;
    /**
     * Static, so each new controller rebuilds entries 0 to 5; entries 6 and 7 keep the no-argument
     * Point.
     */
    public static Point[] handlePoints = new Point[8];
    public static int[] cornerDistances;
    public static Point touchPoint;
    public static Point tapPoint;
    public static Point scratchPoint;
    public Rect centerRect;
    public static int[] scratchInts = new int[6];
    public static Point cornerTopLeft;
    public static Point cornerTopRight;
    public static Point cornerBottomLeft;
    public static Point cornerBottomRight;
    public Rect leftSoftKey;
    public Rect rightSoftKey;
    public boolean moveIssued = false;
    public Vector eventQueue = new Vector();
    public Rect[] directionZones;

    /**
     * Makes mask the only pressed key. Masks 1, 2, 4, 8 and 262144 also set a flag that render
     * reads; 131072 sets only the key mask, as does any other value.
     */
    private void applyDirection(int mask) {
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        actionHeld = false;

        // Clears every mask this class presses through here, so changing direction never leaves
        // the previous key down.
        Game.clearKeyMask(1);
        Game.clearKeyMask(8);
        Game.clearKeyMask(4);
        Game.clearKeyMask(2);
        Game.clearKeyMask(262144);
        Game.clearKeyMask(131072);

        switch (mask) {
            case 1:  upHeld = true; break;
            case 8:  rightHeld = true; break;
            case 4:  leftHeld = true; break;
            case 2:  downHeld = true; break;
            case 262144: actionHeld = true; break;
            default: break;
        }

        Game.setKeyMask(mask);
        // In state 4, every direction change also calls releaseTarget on Game.pickup.
        if (Game.stateCode == 4) {
            Game.pickup.releaseTarget();
        }
    }

    /**
     * Each call counts a tick and, in state 4 only, either applies the current touch or releases
     * what was held.
     */
    public final void update() {
        tickCount++;
        if (armed) framesArmed++;
        if (active) framesActive++;

        if (Game.stateCode == 4) {
            moveIssued = false;

            if (armed || active) {
                if (Game.stateCode == 4) {
                    // The fire button is tested first and returns, so a touch on it never also
                    // moves the d-pad.
                    if (fireRect.contains(touchPoint)) {
                        applyDirection(262144);
                        return;
                    }

                    // These do not return, so the same touch still goes through the d-pad test
                    // below.
                    if (leftSoftKey.contains(touchPoint)) {
                        Game.setKeyMask(65536);
                    }

                    if (rightSoftKey.contains(touchPoint)) {
                        Game.setKeyMask(131072);
                    }
                }

                byte stateSnapshot = Game.stateCode;
                if (menuRect.contains(touchPoint) && Game.stateCode != 4) {
                    applyDirection(131072);
                    return;
                }

                // The distances use dpadRect's corners, so a touch in touchZone's margin still
                // resolves to the nearest side.
                if (touchZone.contains(touchPoint)) {
                    Point p = touchPoint;
                    cornerDistances = new int[4];
                    cornerDistances[0] = p.distanceTo(cornerTopLeft);
                    cornerDistances[1] = p.distanceTo(cornerTopRight);
                    cornerDistances[2] = p.distanceTo(cornerBottomLeft);
                    cornerDistances[3] = p.distanceTo(cornerBottomRight);

                    int closestIdx = 0;
                    // Starts above any expected distance; the strict comparison means the lower
                    // index wins a tie.
                    int closestDist = 16777215;
                    int i = 0;
                    while (i < cornerDistances.length) {
                        if (closestDist > cornerDistances[i]) {
                            closestIdx = i;
                            closestDist = cornerDistances[i];
                        }
                        i++;
                    }

                    // Finds the second nearest corner by skipping closestIdx, so the two indices
                    // always differ.
                    int secondIdx = 0;
                    int secondDist = 16777215;
                    int j = 0;
                    while (j < cornerDistances.length) {
                        if (secondDist > cornerDistances[j] && j != closestIdx) {
                            secondIdx = j;
                            secondDist = cornerDistances[j];
                        }
                        j++;
                    }

                    // The two corners nearest the touch point give the side being pressed
                    int dir = -1;
                    // Example with a 90 by 90 sprite: a touch at (30, 255) is 10 across and 45
                    // down or up from top-left and bottom-left, but 80 across from the right
                    // corners, so indices 0 and 2 give dir 2 and mask 4, left. If all four
                    // distances are equal, the indices are 0 and 1, which reads as up.
                    if ((closestIdx == 0 && secondIdx == 1) || (closestIdx == 1 && secondIdx == 0)) dir = 0;
                    if ((closestIdx == 0 && secondIdx == 2) || (closestIdx == 2 && secondIdx == 0)) dir = 2;
                    if ((closestIdx == 3 && secondIdx == 1) || (closestIdx == 1 && secondIdx == 3)) dir = 3;
                    if ((closestIdx == 3 && secondIdx == 2) || (closestIdx == 2 && secondIdx == 3)) dir = 1;

                    switch (dir) {
                        case 0:
                            applyDirection(1);
                            moveIssued = true;
                            return;
                        case 1:
                            applyDirection(2);
                            moveIssued = true;
                            return;
                        case 2:
                            applyDirection(4);
                            moveIssued = true;
                            return;
                        case 3:
                            applyDirection(8);
                            moveIssued = true;
                            return;
                    }
                    // A diagonal pair, top-left with bottom-right or top-right with bottom-left,
                    // matches no side, so every key is released.
                    upHeld = false;
                    rightHeld = false;
                    leftHeld = false;
                    downHeld = false;
                    actionHeld = false;
                    Game.clearKeyMask(1);
                    Game.clearKeyMask(8);
                    Game.clearKeyMask(4);
                    Game.clearKeyMask(2);
                    Game.clearKeyMask(262144);
                    Game.clearKeyMask(131072);
                    return;
                }

                // A live touch outside every zone leaves the current keys held.
                return;
            }

            // With no touch, releases each held key, always clears 128, and resets all flags.
            if (upHeld) Game.clearKeyMask(1);
            if (rightHeld) Game.clearKeyMask(8);
            if (leftHeld) Game.clearKeyMask(4);
            if (downHeld) Game.clearKeyMask(2);
            Game.clearKeyMask(128);
            if (actionHeld) Game.clearKeyMask(262144);
            actionHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            downHeld = false;
        }
    }

    /**
     * Draws the pad and fire button, then overlays one highlight per held flag: left at the pad's
     * left edge and vertical middle, up at its top centre, right at its right edge, down at its
     * bottom centre, and the action sprite at the fire button's centre.
     */
    public final void render(Canvas canvas) {
        canvas.drawImage(arrowSprite, dpadRect.left, dpadRect.top, 0);
        canvas.drawImage(button1Sprite, fireRect.left, fireRect.top, 0);

        if (leftHeld) {
            canvas.drawImage(arrowLeftSprite, dpadRect.left + 1, dpadRect.top + (dpadRect.height / 2), 6);
        }

        if (upHeld) {
            canvas.drawImage(arrowUpSprite, dpadRect.left + (dpadRect.width / 2), dpadRect.top - 2, 17);
        }

        if (rightHeld) {
            canvas.drawImage(arrowRightSprite, dpadRect.left + dpadRect.width - 1, dpadRect.top + (dpadRect.height / 2), 10);
        }

        if (downHeld) {
            canvas.drawImage(arrowDownSprite, dpadRect.left + (dpadRect.width / 2) - 1, dpadRect.top + dpadRect.height, 33);
        }

        if (actionHeld) {
            canvas.drawImage(button4Sprite, fireRect.left + (fireRect.width >> 1), fireRect.top + (fireRect.height >> 1), 3);
        }
    }

    /**
     * Sprites must load before the rectangles, because every size below comes from them.
     */
    public DPadController() {
        instance = this;
        touchPoint = new Point(0, 0);
        tapPoint = new Point(0, 0);
        scratchPoint = new Point(0, 0);

        arrowSprite = ResourceLoader.load("arrow_btn");
        button1Sprite = ResourceLoader.load("button1");
        button4Sprite = ResourceLoader.load("button4");
        arrowUpSprite = ResourceLoader.load("arrow_btn_up");
        arrowDownSprite = ResourceLoader.load("arrow_btn_down");
        arrowLeftSprite = ResourceLoader.load("arrow_btn_left");
        arrowRightSprite = ResourceLoader.load("arrow_btn_right");

        dpadRect = new Rect(20, 210, arrowSprite.getWidth(), arrowSprite.getHeight());
        // Extends 10 pixels past dpadRect on each side, since it starts 10 left and up and is 20
        // wider and taller.
        touchZone = new Rect(10, 200, 20 + arrowSprite.getWidth(), 20 + arrowSprite.getHeight());  // Touch zone (slightly larger than dpadRect)
        fireRect = new Rect(420, 255, button1Sprite.getWidth(), button1Sprite.getHeight());
        // Placed from the fire button's size: half its width plus 500 across and its height plus
        // 218 down, with the same size as the button.
        menuRect = new Rect((button1Sprite.getWidth() >> 1) + 500, button1Sprite.getHeight() + 218, button1Sprite.getWidth(), button1Sprite.getHeight());

        int i = 0;
        while (i < handlePoints.length) {
            handlePoints[i] = new Point();
            i++;
        }

        // Six points on the pad outline: left and right edges one fifth down, two points a quarter
        // in from each end of the top edge, and the two bottom corners.
        handlePoints[0].posX = dpadRect.left;
        handlePoints[0].posY = dpadRect.top + (dpadRect.height / 5);
        handlePoints[1].posX = dpadRect.left + (dpadRect.width >> 2);
        handlePoints[1].posY = dpadRect.top;
        handlePoints[2].posX = dpadRect.right - (dpadRect.width >> 2);
        handlePoints[2].posY = dpadRect.top;
        handlePoints[3].posX = dpadRect.right;
        handlePoints[3].posY = dpadRect.top + (dpadRect.height / 5);
        handlePoints[4].posX = dpadRect.right;
        handlePoints[4].posY = dpadRect.bottom;
        handlePoints[5].posX = dpadRect.left;
        handlePoints[5].posY = dpadRect.bottom;

        // Fixed positions that do not depend on any sprite size.
        centerRect = new Rect(320, 210, 60, 60);
        leftSoftKey = new Rect(0, 330, 50, 30);
        rightSoftKey = new Rect(600, 330, 50, 30);

        // Outer cells of a 3x3 grid laid over the d-pad
        directionZones = new Rect[8];
        // Indices 0 to 2 are the top row from left to right, 3 and 4 are the middle-row sides, and
        // 5 to 7 are the bottom row from left to right. Right-hand cells are measured back from
        // the right edge, so with width 100 the columns start at left, left plus 33 and right
        // minus 33.
        directionZones[0] = new Rect(dpadRect.left, dpadRect.top, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[1] = new Rect(dpadRect.left + dpadRect.width / 3, dpadRect.top, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[2] = new Rect(dpadRect.right - dpadRect.width / 3, dpadRect.top, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[3] = new Rect(dpadRect.left, dpadRect.top + dpadRect.height / 3, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[4] = new Rect(dpadRect.right - dpadRect.width / 3, dpadRect.top + dpadRect.height / 3, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[7] = new Rect(dpadRect.right - dpadRect.width / 3, dpadRect.bottom - dpadRect.height / 3, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[5] = new Rect(dpadRect.left, dpadRect.bottom - dpadRect.height / 3, dpadRect.width / 3, dpadRect.height / 3);
        directionZones[6] = new Rect(dpadRect.left + dpadRect.width / 3, dpadRect.bottom - dpadRect.height / 3, dpadRect.width / 3, dpadRect.height / 3);

        // Corner points of the d-pad, used to pick a direction from the two nearest to a touch
        cornerTopLeft = new Point(dpadRect.left, dpadRect.top);
        // Right and bottom corners are built from left plus width and top plus height.
        cornerTopRight = new Point(dpadRect.left + dpadRect.width, dpadRect.top);
        cornerBottomLeft = new Point(dpadRect.left, dpadRect.top + dpadRect.height);
        cornerBottomRight = new Point(dpadRect.left + dpadRect.width, dpadRect.top + dpadRect.height);
    }
}
