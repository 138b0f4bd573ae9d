/*
 * Record of one undoable edit. It holds an operation code, an origin point, the selection
 * rectangle, and two element lists for the selected objects and saved data. The constructor fills
 * every field with zero or an empty container, so none is null on a new unit.
 */
package keg.compound;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

//==============================================================================
/**
 * undo unit
 */
public class UndoUnit {

    /**************************************************************************
     * member
     */
    public int undo_operation;

    public Dimension undo_origin;

    public Rectangle undo_select_area;

    public Vector undo_selected;

    public Vector undo_buffer;

    public int undo_action = 0;

    //=============================================================================
    /**
     * Construction
     */
    public UndoUnit() {
        // Zero operation and action codes describe a unit that has not been filled in.
        undo_operation = 0;
        undo_origin = new Dimension(0, 0);
        undo_select_area = new Rectangle(0, 0, 0, 0);
        undo_selected = new Vector();
        undo_buffer = new Vector();
    }
}
