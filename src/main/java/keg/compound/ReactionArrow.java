/*
 * Horizontal or vertical reaction arrow. It is stored as a start point (displayX, displayY), one
 * of four directions, and a length. Every derived shape is computed from those three on demand:
 * the end point from DX2 and DY2, and the head outline from arrowHead. rotate, resize and the
 * selection methods all rewrite or test the same start, direction and length. Selection goes
 * through ChemObject's EditMode-aware select methods, so the edit mode's list stays in step.
 */
package keg.compound;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Polygon;
import java.util.Vector;

import keg.common.math.VecMath2D;

/**
 * Reaction Arrow
 */
public class ReactionArrow extends ChemObject {

    //===========================================================================
    /**
     * direction
     */
    public static final int RIGHT = 0; //_arrow_right

    /**
     * Directions are numbered counter-clockwise in quarter turns. rotate relies on this, because
     * it adds to direction and takes the result modulo 4.
     */
    public static final int UP = 1; //_arrow_up

    public static final int LEFT = 2; //_arrow_left

    public static final int DOWN = 3; //_arrow_down

    // direction ID
    int direction;

    // arrow length along its direction
    int length;

    //===========================================================================
    /**
     * arrow head
     */
    // arrow head size
    static final int HEAD_WIDTH_N = 5;

    /**
     * In pixels: _N is the normal head and _S the narrow one. LENGTH is how far the back corners
     * sit behind the tip, WIDTH is their sideways offset, and INSIDE is how far the notch sits
     * behind the tip.
     */
    static final int HEAD_LENGTH_N = 15;

    static final int HEAD_INSIDE_N = 11;

    static final int HEAD_WIDTH_S = 4;

    static final int HEAD_LENGTH_S = 4;

    static final int HEAD_INSIDE_S = 4;

    // current arrow head size
    int head_width = HEAD_WIDTH_N;

    int head_length = HEAD_LENGTH_N;

    int head_inside = HEAD_INSIDE_N;

    //===========================================================================
    /**
     * Color object
     */
    public Color col = null;

    //===========================================================================
    /**
     * Name
     */
    public String id = "";

    //===========================================================================
    /**
     * Construct for reaction arrow
     */
    public ReactionArrow(int dx, int dy, int dir, int len) {
        // Uses the normal head size set by the field initialisers.
        displayX = dx;
        displayY = dy;

        direction = dir;
        length = len;
    }

    //===========================================================================
    /**
     * Construct for reaction arrow( narrow head )
     */
    public ReactionArrow(int dx, int dy, int dir, int len, boolean narrow) {
        displayX = dx;
        displayY = dy;

        direction = dir;
        length = len;

        // Narrow mode swaps in the smaller head. Its inside equals its length, so the notch lines
        // up with the back corners.
        if (narrow) {
            head_width = HEAD_WIDTH_S;
            head_length = HEAD_LENGTH_S;
            head_inside = HEAD_INSIDE_S;
        }
    }

    //===========================================================================
    /**
     * gets
     */
    public int getDirection() {
        return direction;
    }

    public int getLength() {
        return length;
    }

    public int DX1() {
        return displayX;
    }

    public int DY1() {
        return displayY;
    }

    /**
     * End point: moves length pixels from the start in the arrow's direction. For example, RIGHT
     * from (10, 20) with length 50 gives x = 60. y is unchanged for RIGHT and LEFT, so the end is
     * (60, 20).
     */
    public int DX2() {
        int x = 0;

        switch (direction) {
        case RIGHT:
            x = displayX + length;
            break;

        case UP:
            x = displayX;
            break;

        case LEFT:
            x = displayX - length;
            break;

        case DOWN:
            x = displayX;
            break;
        }

        return x;
    }

    public int DY2() {
        int y = 0;

        // UP subtracts from y, so screen y grows downward.
        switch (direction) {
        case RIGHT:
            y = displayY;
            break;

        case UP:
            y = displayY - length;
            break;

        case LEFT:
            y = displayY;
            break;

        case DOWN:
            y = displayY + length;
            break;
        }

        return y;
    }

    /**
     * Closed five-point outline of the head: tip, first back corner, inner notch, second back
     * corner, then the tip again. Each point is a Dimension with width as x. Example: normal head,
     * RIGHT, tip at (60, 20), gives (60,20), (45,15), (49,20), (45,25), (60,20).
     */
    public Vector arrowHead() { // arrow head coordinate
        Vector head = new Vector();

        head.addElement(new Dimension(DX2(), DY2()));

        switch (direction) {
        case RIGHT:
            head.addElement(new Dimension(DX2() - head_length, DY2()
                    - head_width));
            head.addElement(new Dimension(DX2() - head_inside, DY2()));
            head.addElement(new Dimension(DX2() - head_length, DY2()
                    + head_width));
            break;

        case UP:
            head.addElement(new Dimension(DX2() - head_width, DY2()
                    + head_length));
            head.addElement(new Dimension(DX2(), DY2() + head_inside));
            head.addElement(new Dimension(DX2() + head_width, DY2()
                    + head_length));
            break;

        case LEFT:
            head.addElement(new Dimension(DX2() + head_length, DY2()
                    + head_width));
            head.addElement(new Dimension(DX2() + head_inside, DY2()));
            head.addElement(new Dimension(DX2() + head_length, DY2()
                    - head_width));
            break;

        case DOWN:
            head.addElement(new Dimension(DX2() + head_width, DY2()
                    - head_length));
            head.addElement(new Dimension(DX2(), DY2() - head_inside));
            head.addElement(new Dimension(DX2() - head_width, DY2()
                    - head_length));
            break;
        }

        head.addElement(new Dimension(DX2(), DY2()));

        return head;
    }

    //===========================================================================
    /**
     * col manager
     */
    public Color getColor() {
        // Returns col, not the colour field in ChemObject. Colour set through the base class is
        // not seen here.
        return col;
    }

    public void setColor(Color c) {
        col = c;
    }

    public void rotate(int cx, int cy, double th) {
        int ax = 0;
        int ay = 0;

        double cth = Math.cos(th);

        double sth = Math.sin(th);

        // rotate around the arrow's midpoint
        switch (direction) {
        case RIGHT:
            ax = displayX + length / 2;
            ay = displayY;
            break;

        case UP:
            ax = displayX;
            ay = displayY - length / 2;
            break;

        case LEFT:
            ax = displayX - length / 2;
            ay = displayY;
            break;

        case DOWN:
            ax = displayX;
            ay = displayY + length / 2;
            break;
        }

        // Rotates the arrow's midpoint, not its start, around (cx, cy) by th radians. The midpoint
        // is temporarily held in displayX and displayY, and the (int) casts truncate toward zero.
        displayX = (int) (cth * (ax - cx) - sth * (ay - cy)) + cx;
        displayY = (int) (sth * (ax - cx) + cth * (ay - cy)) + cy;

        // snap the new direction to the nearest quarter turn
        if (th > 0) {
            // Rounds th to the nearest quarter turn and subtracts it from the direction. Example:
            // th = π/2 gives int(1.5) = 1, so direction grows by 3, turning RIGHT into DOWN. th =
            // −π/2 gives int(−1.5) = −1, so direction grows by 5, turning RIGHT into UP.
            direction += 4 - (int) ((th + Math.PI / 4.0) * 2 / Math.PI);
        } else {
            direction += 4 - (int) ((th - Math.PI / 4.0) * 2 / Math.PI);
        }

        // The added 4 keeps the sum non-negative for any negative th and for positive th under a
        // full turn, so this yields 0–3.
        direction %= 4;

        // Steps from the rotated midpoint back half a length against the new direction, so the
        // arrow stays centred where the midpoint landed.
        switch (direction) {
        case RIGHT:
            displayX -= length / 2;
            break;

        case UP:
            displayY += length / 2;
            break;

        case LEFT:
            displayX += length / 2;
            break;

        case DOWN:
            displayY -= length / 2;
            break;
        }

    }

    // ***zoom***
    public void resize(int cx, int cy, double zoomX, double zoomY) {
        // Scales the start point about (cx, cy). Only the length along the arrow's own axis is
        // scaled. Example: a RIGHT arrow of length 50 with zoomX 1.5 becomes 75 long, whatever
        // zoomY is.
        displayX = (int) ((displayX - cx) * zoomX) + cx;
        displayY = (int) ((displayY - cy) * zoomY) + cy;

        switch (direction) {
        case RIGHT:
        case LEFT:
            length = (int) (length * zoomX);
            break;
        case UP:
        case DOWN:
            length = (int) (length * zoomY);
            break;
        }
    }

    public void selectItems(int x1, int y1, int x2, int y2, EditMode p,
            boolean flg) {
        int xr1 = DX1();
        int yr1 = DY1();
        int xr2 = DX2();
        int yr2 = DY2();

        // Both endpoints must lie in the rectangle, bounds inclusive. This expects x1 ≤ x2 and y1
        // ≤ y2; otherwise nothing matches.
        if (xr1 >= x1 && xr1 <= x2 && yr1 >= y1 && yr1 <= y2 && xr2 >= x1
                && xr2 <= x2 && yr2 >= y1 && yr2 <= y2) {
            // flg toggles each arrow's selection instead of forcing it on.
            if (flg)
                select_reverse(p);
            else
                select(p);
        }
    }

    /**
     * Lasso selection: v holds the lasso vertices as Dimensions, with width as x.
     */
    public void selectItems(Vector v, EditMode p, boolean flg) {
        int xr1 = DX1();
        int yr1 = DY1();
        int xr2 = DX2();
        int yr2 = DY2();

        int x[] = new int[v.size()];
        int y[] = new int[v.size()];

        int i;

        for (i = 0; i < v.size(); i++) {
            Dimension d = (Dimension) v.elementAt(i);
            x[i] = d.width;
            y[i] = d.height;
        }

        Polygon poly = new Polygon(x, y, v.size());

        // As with the rectangle, both endpoints must be inside the polygon.
        if (poly.inside(xr1, yr1) && poly.inside(xr2, yr2)) {
            if (flg) {
                select_reverse(p);
            } else {
                select(p);
            }
        }
    }

    public ReactionArrow nearReactionArrow(int xx, int yy, int near) {
        // The distance test is delegated to VecMath2D.isNear with both endpoints, the probe point
        // and the tolerance. The result is this or null.
        if (VecMath2D.isNear(DX1(), DY1(), DX2(), DY2(), xx, yy, near))
            return this;
        return null;
    }

}
