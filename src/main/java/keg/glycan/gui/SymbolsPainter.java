/*
 * Maps monosaccharide names to coloured symbols and paints them with Java2D. The Symbols table is
 * the single lookup: a name's row picks an entry of ColorList and its column picks a shape code.
 * drawSymbol(Graphics,int,int,String) finds that cell and hands both indices to the integer
 * overload. That overload centres the drawing on the given point and dispatches to one private
 * shape painter. canDraw and getSymboleList read the same table, and getSymbolIcon combines size,
 * lookup and painting to render one name into a 26 by 26 icon.
 */
package keg.glycan.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Draw symbols in IMP format.
 */
class SymbolsPainter {

    //Colors
    private static final Color BlueIMP = new Color(0, 0, 250);
    /**
     * Each RGB colour is reached only through ColorList, by the colour code constants below.
     */
    private static final Color GreenIMP = new Color(0, 200, 50);
    private static final Color YellowIMP = new Color(255, 255, 0);
    private static final Color PurpleIMP = new Color(125, 0, 125);

    /**
     * LightBlue color="#C8FAFA"
     */
    private static final Color LightBlueIMP = new Color(200, 250, 250);
    private static final Color PinkIMP = new Color(252, 95, 255);
    private static final Color BrownIMP = new Color(150, 100, 50);
    private static final Color OrangeIMP = new Color(250, 100, 0);
    private static final Color RedIMP = new Color(250, 0, 0);
    /**
     * Colour codes are indices into ColorList and equal the Symbols row of that colour. A name
     * found in row 9 is painted RedIMP, and row 0 with code White is painted Color.white.
     */
    public static final int White = 0;
    public static final int Blue = 1;
    public static final int Green = 2;
    public static final int Yellow = 3;
    public static final int LightBlue = 4;
    public static final int Pink = 5;
    public static final int Purple = 6;
    public static final int Brown = 7;
    public static final int Orange = 8;
    public static final int Red = 9;

    /**
     * The order must match the colour code constants, because drawSymbol uses the code directly as
     * the index. A value outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    private static final Color[] ColorList =
            new Color[]{Color.white, BlueIMP, GreenIMP, YellowIMP, LightBlueIMP,
                    PinkIMP, PurpleIMP, BrownIMP, OrangeIMP, RedIMP};

    //symbols

    /**
     * Filled Circle
     */
    public static final int FilledCircle = 0;
    /**
     * Filled Square
     */
    public static final int FilledSquare = 1;
    /**
     * Square_Crossed
     */
    public static final int CrossedSquare = 2;
    /**
     * Filled Diamond with separating mark
     */
    public static final int DividedDiamond = 3;
    /**
     * Filled Diamond with separating mark like 3, used only for IdoA
     */
    public static final int DividedDiamond2 = 11;
    /**
     * Shape codes 0 to 10 equal the column numbers of Symbols, so column 4 (Qui, Rha, Fuc) gives
     * FilledTriangle. The code reaches the switch in drawSymbol unchanged.
     */
    public static final int FilledTriangle = 4;
    public static final int SplitTriangle = 5;
    public static final int FilledStar = 6;
    public static final int SplitStar = 7;
    /**
     * Filled Diamond
     */
    public static final int FilledDiamond = 8;
    /**
     * Columns 9 and 10 of Symbols resolve to these two shapes.
     */
    public static final int FlatHexagon = 9;
    public static final int Pentagon = 10;

    // row index selects the color, column index selects the shape
    public static final String[][] Symbols =
            new String[][]{
                    {"Hexose", "HexNAc", "Hexosamine", "Hexuronate", "Deoxyhexose", "DeosyhexNAc", "Pentose", "Deosyphentose", "Nonulosonate", "Unknown", "Assigned"},
                    {"Glc", "GlcNAc", "GlcN", "GlcA", "Qui", "QuiNAc", "Rib", "DeoxyRib", "Pse", "MurNGc", "Psi"},
                    {"Man", "ManNAc", "ManN", "ManA", "Rha", "RhaNAc", "Ara", "DeoxyAra", "Kdn", "Hep", "Fruc"},
                    {"Gal", "GalNAc", "GalN", "GalA", "", "", "Lyx", "DeoxyLyx", "Leg", "Kdo", "Tag"},
                    {"Tal", "TalNAc", "TalN", "TalA", "", "", "", "", "Neu5Gc", "Dha", "Par"},
                    {"Gul", "GulNAc", "GulN", "GulA", "", "", "", "", "4eLeg", "Bac", "Tyv"},
                    {"All", "AllNAc", "AllN", "AllA", "", "", "", "", "Neu5Ac", "NurNAc", "Api"},
                    {"Ido", "IdoNAc", "IdoN", "IdoA", "", "", "", "", "Aci", "", "Abe"},
                    {"Alt", "AltNAc", "AltN", "AltA", "", "", "Xyl", "", "8eLeg", "AceA", "Sor"},
                    {"", "", "", "", "Fuc", "FucNAc", "", "", "", "", "Col"}
            };

    /**
     * Shared outline stroke, swapped in for each drawing and then replaced by the caller's stroke.
     * A width of 2 makes the black outline reach one pixel beyond each shape's coordinates.
     */
    private static final BasicStroke symbolStroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);

    /**
     * All symbols share the same size.
     */
    public static Dimension getSymbolSize(String symb) {
        // The argument is ignored, and each call returns a fresh 26 by 26 Dimension. That size
        // matches shapes whose coordinates span -13 to 13 around the centre.
        return new Dimension(26, 26);
    }

    /**
     * Test whether we can draw this symbol.
     *
     * @param symb
     * @return true when we can draw it
     */
    public static boolean canDraw(String symb) {
        // Null and empty names are rejected before the search, which also keeps the blank table
        // cells from ever matching.
        if (symb == null || symb.length() == 0)
            return false;
        // Scans every cell row by row and stops at the first equal name.
        for (int i = 0; i < Symbols.length; i++) {
            String[] l1 = Symbols[i];
            for (int j = 0; j < l1.length; j++)
                if (l1[j].equals(symb))
                    return true;
        }
        return false;
    }

    /**
     * Get list of supported symbols in table order.
     *
     * @return Symbols list
     */
    public static ArrayList<String> getSymboleList() {
        // Collects names row by row, left to right, skipping blank cells that mark unused colour
        // and shape pairs. A new list is built on each call.
        ArrayList<String> symbList = new ArrayList<String>();
        for (int i = 0; i < Symbols.length; i++) {
            String[] l1 = Symbols[i];
            for (int j = 0; j < l1.length; j++)
                if (l1[j].length() > 0)
                    symbList.add(l1[j]);
        }
        return symbList;
    }

    /**
     * Returns null for any name canDraw rejects, so callers must check before using the icon.
     */
    public static ImageIcon getSymbolIcon(String symb) {
        if (!canDraw(symb))
            return null;

        Dimension symbolSize = getSymbolSize(symb);
        // The ARGB type lets pixels outside the shape stay transparent.
        BufferedImage biSymb = new BufferedImage(symbolSize.width, symbolSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics gSymb = biSymb.getGraphics();
        gSymb.setColor(new Color(0, 0, 0, 0));
        gSymb.fillRect(0, 0, symbolSize.width, symbolSize.height);
        // Drawing at the centre, (13, 13) for this size, places the shape's origin-centred
        // coordinates in the middle of the image.
        drawSymbol(gSymb, symbolSize.width / 2, symbolSize.height / 2, symb);
        return new ImageIcon(biSymb);
    }

    /**
     * Finds the name's cell and draws it. Null, empty or unknown names draw nothing and return
     * false. If a name stood in two cells, the first in row-major order would win.
     */
    public static boolean drawSymbol(Graphics g, int x, int y, String symb) {
        if (symb == null || symb.length() == 0)
            return false;

        // Both indices are set at the start of each iteration, and the loop conditions are tested
        // only after the increment. So when found becomes true, they still hold the matching row
        // and column.
        int symbol = -1, color = -1;
        boolean found = false;

        for (int i = 0; !found && i < Symbols.length; i++) {
            String[] l1 = Symbols[i];
            color = i;
            for (int j = 0; !found && j < l1.length; j++) {
                symbol = j;

                // The override runs on every inner step. When the match at row 7, column 3 is
                // reached, the shape is DividedDiamond2 (lower half coloured) instead of
                // DividedDiamond, while the colour stays Brown.
                if (symb.equals("IdoA"))
                    symbol = DividedDiamond2;

                if (l1[j].equals(symb))
                    found = true;
            }
        }
        if (found)
            drawSymbol(g, x, y, symbol, color);

        return found;
    }

    /**
     * Draws common Glycan symbol on given position x,y with given symbol and
     * color. If symbol is not defined, nothing is drawn.
     *
     * @param g      Graphics
     * @param x      position x
     * @param y      position y
     * @param symbol a symbols
     * @param color  a color
     */
    public static void drawSymbol(Graphics g, int x, int y, int symbol, int color) {
        // Requires a Graphics2D; any other Graphics throws ClassCastException. The antialiasing
        // hint stays set on g afterwards, since only transform and stroke are restored below.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // A copy of the caller's transform is translated by (x, y). The painters then use fixed
        // coordinates around the origin and land centred on the requested point, on top of any
        // scaling the caller already applied.
        AffineTransform transform = g2.getTransform();
        AffineTransform t = new AffineTransform(transform);
        t.translate(x, y);
        g2.setTransform(t);

        Stroke stroke = g2.getStroke();
        g2.setStroke(symbolStroke);

        // Looked up before the switch, so a bad colour code throws even when the shape code is
        // unknown.
        Color c = ColorList[color];

        // An unknown shape code matches no case and draws nothing, but the state is still restored
        // below.
        switch (symbol) {
            case FilledCircle:
                drawFilledCircleIMP(c, g);
                break;
            case FilledSquare:
                drawFilledSquareIMP(c, g);
                break;
            case CrossedSquare:
                drawCrossedSquareIMP(c, g);
                break;
            case DividedDiamond:
                drawDividedDiamondIMP(c, g);
                break;
            case FilledTriangle:
                drawFilledTriangleIMP(c, g);
                break;
            case SplitTriangle:
                drawSplitTriangleIMP(c, g);
                break;
            case FilledStar:
                drawFilledStarIMP(c, g);
                break;
            case SplitStar:
                drawSplitStarIMP(c, g);
                break;
            case FilledDiamond:
                drawFilledDiamondIMP(c, g);
                break;
            case FlatHexagon:
                drawFlatHexagonIMP(c, g);
                break;
            case Pentagon:
                drawPentagonIMP(c, g);
                break;
            case DividedDiamond2:
                drawDividedDiamond2IMP(c, g);
                break;
        }

        // Restores the saved transform and stroke, so later drawing on the same Graphics is not
        // shifted or thickened.
        g2.setTransform(transform);
        g2.setStroke(stroke);
    }

    /**
     * Each painter fills with the given colour, then outlines in black over it, so the fill never
     * hides the outline. They draw through g, the same object whose transform was translated, so
     * coordinates are relative to the symbol centre.
     */
    private static void drawFilledCircleIMP(Color color, Graphics g) {
        // Radius 12 gives a circle from -12 to 12, one pixel inside the ±13 extent of the diamond
        // and hexagon.
        int borderValue = 12;    //--rad

        // FILL color
        g.setColor(color);
        g.fillOval(-borderValue, -borderValue, borderValue * 2, borderValue * 2);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawOval(-borderValue, -borderValue, borderValue * 2, borderValue * 2);
    }

    private static void drawFilledSquareIMP(Color color, Graphics g) {
        // Half side 12, so the square spans -12 to 12 on both axes. CrossedSquare_x0 and
        // CrossedSquare_y0 rely on these corners.
        int borderValue = 12;    //--half length

        // FILL color
        g.setColor(color);
        g.fillRect(-borderValue, -borderValue, 2 * borderValue, 2 * borderValue);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawRect(-borderValue, -borderValue, 2 * borderValue, 2 * borderValue);
    }

    /**
     * A white square is painted first, then the coloured triangle over it. The uncoloured half
     * shows white, and the diagonal gets its own black outline.
     */
    private static void drawCrossedSquareIMP(Color color, Graphics g) {
        // Drawing Square part with no filling in
        drawFilledSquareIMP(Color.white, g);

        // Drawing Triagle filled inside of the Square
        // FILL color
        g.setColor(color);
        g.fillPolygon(CrossedSquare_x0, CrossedSquare_y0, CrossedSquare_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(CrossedSquare_x0, CrossedSquare_y0, CrossedSquare_x0.length);
    }

    /**
     * Vertices (-12,-12), (12,-12), (12,12) form the upper-right half of the square. y grows
     * downward.
     */
    private static final int[] CrossedSquare_x0 = {-12, 12, 12};
    private static final int[] CrossedSquare_y0 = {-12, -12, 12};

    /**
     * The upper half of a white diamond is coloured, and the edge from (-13,0) to (13,0) becomes
     * the dividing line.
     */
    private static void drawDividedDiamondIMP(Color color, Graphics g) {
        //Drawing  part with no filling in
        drawFilledDiamondIMP(Color.white, g);

        // Drawing Triagle filled inside of the Diamond
        // FILL color
        g.setColor(color);
        g.fillPolygon(DividedDiamond_x0, DividedDiamond_y0, DividedDiamond_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(DividedDiamond_x0, DividedDiamond_y0, DividedDiamond_x0.length);
    }

    /**
     * The apex (0,-13) is the diamond's top vertex, so the coloured triangle is the upper half.
     */
    private static final int[] DividedDiamond_x0 = {-13, 0, 13};
    private static final int[] DividedDiamond_y0 = {0, -13, 0};

    private static void drawDividedDiamond2IMP(Color color, Graphics g) {
        //Drawing  part with no filling in
        drawFilledDiamondIMP(Color.white, g);

        // Drawing Triagle filled inside of the Diamond
        // FILL color
        g.setColor(color);
        g.fillPolygon(DividedDiamond2_x0, DividedDiamond2_y0, DividedDiamond2_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(DividedDiamond2_x0, DividedDiamond2_y0, DividedDiamond2_x0.length);
    }

    /**
     * Same as the DividedDiamond points but with apex (0,13), the bottom vertex, so the lower half
     * is coloured.
     */
    private static final int[] DividedDiamond2_x0 = {-13, 0, 13};
    private static final int[] DividedDiamond2_y0 = {0, 13, 0};

    /**
     * Used directly for column 4, and with white as the base of SplitTriangle.
     */
    private static void drawFilledTriangleIMP(Color color, Graphics g) {
        // FILL color
        g.setColor(color);
        g.fillPolygon(FilledTriangle_x0, FilledTriangle_y0, FilledTriangle_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(FilledTriangle_x0, FilledTriangle_y0, FilledTriangle_x0.length);
    }

    /**
     * The apex (0,-11) points up, and the base runs from (-13,11) to (13,11): 26 wide, 22 tall.
     */
    private static final int[] FilledTriangle_x0 = {-13, 0, 13};
    private static final int[] FilledTriangle_y0 = {11, -11, 11};

    private static void drawSplitTriangleIMP(Color color, Graphics g) {
        //Drawing SplitTriangle part with no filling in
        drawFilledTriangleIMP(Color.white, g);

        // Drawing SplitTriangle part filled inside of the Triangle
        // FILL color
        g.setColor(color);
        g.fillPolygon(SplitTriangle_x0, SplitTriangle_y0, SplitTriangle_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(SplitTriangle_x0, SplitTriangle_y0, SplitTriangle_x0.length);
    }

    /**
     * Right half of the triangle: the base midpoint (0,11), up to the apex, then down to the right
     * corner (13,11).
     */
    private static final int[] SplitTriangle_x0 = {0, 0, 13};
    private static final int[] SplitTriangle_y0 = {11, -11, 11};

    private static void drawFilledStarIMP(Color color, Graphics g) {
        // FILL color
        g.setColor(color);
        g.fillPolygon(FilledStar_x0,
                FilledStar_y0, FilledStar_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(FilledStar_x0, FilledStar_y0, FilledStar_x0.length);
    }

    /**
     * Ten vertices alternate outer tip and inner notch, starting at the top tip (0,-13). The tips
     * are (-12,-5), (-8,11), (8,11) and (12,-5), with notches between them.
     */
    private static final int[] FilledStar_x0 = {0, -4, -12, -6, -8, 0, 8, 6, 12, 4};
    private static final int[] FilledStar_y0 = {-13, -5, -5, 2, 11, 6, 11, 2, -5, -5};

    private static void drawSplitStarIMP(Color color, Graphics g) {
        // Drawing SplitStar part with no filling in
        drawFilledStarIMP(Color.white, g);

        // Drawing  part filled inside of the Star
        // FILL color
        g.setColor(color);
        g.fillPolygon(SplitStar_x0, SplitStar_y0, SplitStar_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(SplitStar_x0, SplitStar_y0, SplitStar_x0.length);
    }

    /**
     * Right half of the star, from the bottom notch (0,6) along the right-hand points of
     * FilledStar to the top tip (0,-13). The closing edge runs down x = 0.
     */
    private static final int[] SplitStar_x0 = {0, 8, 6, 12, 4, 0};
    private static final int[] SplitStar_y0 = {6, 11, 2, -5, -5, -13};

    private static void drawFilledDiamondIMP(Color color, Graphics g) {
        // FILL color
        g.setColor(color);
        g.fillPolygon(FilledDiamond_x0, FilledDiamond_y0, FilledDiamond_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(FilledDiamond_x0, FilledDiamond_y0, FilledDiamond_x0.length);
    }

    /**
     * Corners at ±13 on each axis. Also the white base of both divided diamonds.
     */
    private static final int[] FilledDiamond_x0 = {-13, 0, 13, 0};
    private static final int[] FilledDiamond_y0 = {0, -13, 0, 13};

    private static void drawFlatHexagonIMP(Color color, Graphics g) {
        // FILL color
        g.setColor(color);
        g.fillPolygon(FlatHexagon_x0, FlatHexagon_y0, FlatHexagon_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(FlatHexagon_x0, FlatHexagon_y0, FlatHexagon_x0.length);
    }

    /**
     * A flattened hexagon 26 wide and 18 tall, with pointed ends at x = ±13.
     */
    private static final int[] FlatHexagon_x0 = {-13, -8, 8, 13, 8, -8};
    private static final int[] FlatHexagon_y0 = {0, -9, -9, 0, 9, 9};

    private static void drawPentagonIMP(Color color, Graphics g) {
        // FILL color
        g.setColor(color);
        g.fillPolygon(Pentagon_x0, Pentagon_y0, Pentagon_x0.length);

        // OUTLINE black
        g.setColor(Color.black);
        g.drawPolygon(Pentagon_x0, Pentagon_y0, Pentagon_x0.length);
    }

    /**
     * Top vertex at (0,-12), shoulders at y = -3, and a flat bottom edge at y = 12.
     */
    private static final int[] Pentagon_x0 = {0, -12, -8, 8, 12};
    private static final int[] Pentagon_y0 = {-12, -3, 12, 12, -3};
}
