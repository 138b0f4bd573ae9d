/*
 * Base class for drawable items. It keeps a screen position, colour, highlight level and a
 * selection flag, and offers hit testing and cloning. The select methods that take an EditMode
 * keep that mode's selected list in step with the flag. The ones without an EditMode change only
 * the flag.
 */
package keg.compound;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Polygon;

public class ChemObject implements Cloneable {

    public String id;

    /**
     * Screen position. getCoordinate and setCoordinate carry it in a Dimension, with width as x
     * and height as y.
     */
    int displayX, displayY;

    private boolean select_flag;

    private Color color;

    private int highLight = 0;

    /**
     * ChemObject ID
     */
    public String getID() {
        return id;
    }

    public void setID(String str) {
        id = str;
    }

    /**
     * ChemObject Color
     */
    public Color getColor() {
        return color;
    }

    public void setColor(Color col) {
        color = col;
    }

    public int getHighLight() {
        return highLight;
    }

    public void setHighLight(int hl) {
        highLight = hl;
    }

    public Dimension getCoordinate() {
        return new Dimension(displayX, displayY);
    }

    public void setCoordinate(Dimension d) {
        displayX = d.width;
        displayY = d.height;
    }

    public void move(int dx, int dy) {
        displayX += dx;
        displayY += dy;
    }

    public void rotate(int ax, int ay, double th) {

    }

    public void flipHorizontal(double axisX, double axisY) {

    }

    public void flipVertical(double axisX, double axisY) {

    }

    /**
     * Polygon hit test: returns this when the position lies inside pol, otherwise null.
     */
    public ChemObject inside(Polygon pol) {
        if (pol.inside(displayX, displayY))
            return this;
        else
            return null;
    }

    public void select(boolean sel) {
        select_flag = sel;
    }

    /**
     * The contains checks keep p.selected free of duplicates. Selecting an object already listed
     * adds nothing, and unselecting one not listed removes nothing.
     */
    public void select(boolean sel, EditMode p) {
        if (sel) {
            if (!p.selected.contains(this))
                p.selected.addElement(this);
        } else {
            if (p.selected.contains(this))
                p.selected.removeElement(this);
        }
        select_flag = sel;
    }

    public void select() {
        select(true);
    }

    public void select(EditMode p) {
        select(true, p);
    }

    public void unselect() {
        select(false);
    }

    public void unselect(EditMode p) {
        select(false, p);
    }

    public void select_reverse() {
        select_flag = !select_flag;
    }

    /**
     * Flips the flag first, then adds this to p.selected or removes it, to match the new value.
     */
    public void select_reverse(EditMode p) {
        select_flag = !select_flag;
        if (select_flag) {
            if (!p.selected.contains(this))
                p.selected.addElement(this);
        } else {
            if (p.selected.contains(this))
                p.selected.removeElement(this);
        }
    }

    public boolean isSelect() {
        return select_flag;
    }

    /**
     * ChemObject clone
     */
    public synchronized Object clone() {
        // Shallow copy through Object.clone, so the copy shares the id and Color references. The
        // class implements Cloneable, so the catch branch is not reached.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

}
