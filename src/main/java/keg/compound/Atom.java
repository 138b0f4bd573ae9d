package keg.compound;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.math.Vector2D;
import keg.common.util.DEBTutil;
import keg.draw.util.PropertiesManager;

/**
 * Atom information. Atom data for creating molecules.
 *
 */

public class Atom extends ChemObject {

    /* Atoms */
    private String KEGGAtomName = "";

    /* Constants for data */
    public static final int Chiral_None = 0;
    public static final int Chiral_R = 1;
    public static final int Chiral_S = 2;
    public static final int Chiral_Unknown = 3;
    public static final int Hydrogen_Right = 1;
    public static final int Hydrogen_Below = 2;
    public static final int Hydrogen_Left = 3;
    public static final int Hydrogen_Above = 4;
    public static final int Hydrogen_None = 0;

    /* Data */
    private String label = "C";
    private int charge = 0;
    private int isotope = 0;
    private int chiral = 0;
    private int radical = 0;

    /* Data structure */
    // Bonds attached to this atom.
    private Vector bonds = new Vector();
    /* Coordinate */
    public double x = 0.0;
    public double y = 0.0;
    public double z = 0.0;

    /* Parent */
    private Molecule mol = null;

    /* Order of atom position in a molecule */
    public int na = 0;
    public int nb = 0;
    public int nc = 0;

    /* Flag */
    private boolean recalc = true;
    private boolean sp3 = true;
    public Color col = null;

    public String id = "";

    /**
     * This is a shared instance with no parent molecule, so methods that read mol, such as the
     * scaled coordinate getters, cannot be used on it.
     */
    public static final Atom ImplicitHydrogen = new Atom(null, 0, 0, 0, "H");

    int implicit_hydrogen = 0;
    int hydrogen_count_offset = 0;
    int hydrogen_draw = 0;
    boolean hydrogen_draw_direction_auto = true;
    int fontsize = -1;
    private int prevNumberOfConnections = 0;
    private int currNumberOfConnections = 0;

    String drawLabel = "C";
    boolean hydrogen_drawFlag = false;
    boolean visibility = true;

    boolean express_group = false;
    Vector<Atom> groupAtoms = null;
    Vector<Atom> groupPartners = null;

    /**
     * Constant number describing the direct of location of group label
     */
    public static final int GROUP_DIRECT_RIGHT = 0;
    public static final int GROUP_DIRECT_LEFT = 1;
    public static final int GROUP_DIRECT_ABOVE = 2;
    public static final int GROUP_DIRECT_BELOW = 3;
    private int groupLabelDirection = GROUP_DIRECT_RIGHT;

    /*
     Constructors
     */
    public Atom() {
    }

    /**
     * Constructor reading atom block text (MOL format) and constracting this
     * class.
     *
     * @param m Parent molecule.
     * @param line Atom block text.
     */
    public Atom(Molecule m, String line) throws IllegalFormatException {

        String st;
        int chargeCode;
        this.mol = m;

        try {
            st = line.substring(0, 10);
            x = new Double(st.trim()).doubleValue();
            st = line.substring(10, 20);
            y = new Double(st.trim()).doubleValue();
            st = line.substring(20, 30);
            z = new Double(st.trim()).doubleValue();
            // The MOL element symbol sits in columns 31-33; a shorter line takes whatever remains
            // after column 31, and a line ending before that gives an empty symbol, which setLabel
            // turns into "C".
            if (line.length() > 33) {
                st = line.substring(31, 34);
            } else if (line.length() > 31) {
                st = line.substring(31);
            } else {
                st = "";
            }
            setLabel(st.trim());
            if (line.length() > 35) {
                st = line.substring(34, 36);
                // The two-column field is stored in isotope exactly as read, with no conversion.
                isotope = Integer.parseInt(st.trim());
            }
            if (line.length() > 38) {
                st = line.substring(36, 39);
                chargeCode = Integer.parseInt(st.trim());
                // The MOL charge code maps as charge = 4 - code, so code 3 gives +1, 5 gives -1
                // and 7 gives -3; code 0 means no charge, and code 4 also works out to 0.
                charge = (chargeCode == 0) ? 0 : 4 - chargeCode;
            }
            if (line.length() > 41) {
                st = line.substring(39, 42);
                chiral = Integer.parseInt(st.trim());
            }
        } catch (NumberFormatException r) {
            System.out.println(line);
            throw (new IllegalFormatException("Format error in Atom Block."));
        }
    }

    /**
     * Constructor of each atom. This constructor does not add this atom object
     * to Molecule object.
     */
    public Atom(Molecule mol, double nx, double ny, double nz) {
        super();
        this.mol = mol;
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Constructor of each atom. This constructor does not add this atom object
     * to Molecule object.
     */
    public Atom(Molecule mol, double nx, double ny, double nz, String label) {
        this(mol, nx, ny, nz);
        setLabel(label);
    }

    /**
     * Constructor of each atom. This constructor does not add this atom object
     * to Molecule object.
     */
    public Atom(Molecule mol, double nx, double ny, double nz, String label, int charge, int isotope, int chiral) {
        this(mol, nx, ny, nz, label);
        this.charge = charge;
        this.isotope = isotope;
        this.chiral = chiral;
    }

    /*
     Data methods
     */
    /**
     * Set atomic name.
     *
     * @param label Atomic name.
     */
    public void setLabel(String label) {
        if (label.equals("")) {
            label = "C";
        }
        // The KEGG name is set only once, from the label as passed in (an empty label becomes
        // "C"). Later label changes leave it alone.
        this.label = PeriodicTable.getName(label);
        // Lower-case "r" is stored as "R".
        this.label = (this.label.equals("r") ? "R" : this.label);
        if (this.getKEGGAtomName().equals("")) {
            this.setKEGGAtomName(label);
        }
        setDrawLabel(hydrogen_drawFlag);
    }

    /**
     * Get atomic name.
     *
     * @return Atomic name.
     */
    public String getLabel() {
        return label;
    }

    public int getAtomicNumber() {

        int n = 0;

        if (getLabel().length() != 0) {
            // This searches table indices 1-102. "D" counts as hydrogen, an empty label counts as
            // carbon (6), and an unmatched label gives 0.
            for (int i = 1; i < 103; i++) {
                if (getLabel().equals(DEBT.periodic_label[i])) {
                    n = i;
                    break;
                }
            }
            if (getLabel().equals("D")) {
                n = 1;
            }
        } else {
            n = 6;
        }

        return n;
    }

    /**
     * Set electric charge.
     *
     * @param charge Electric charge.
     */
    public void setCharge(int charge) {
        this.charge = charge;
        // Charge and radical are mutually exclusive: setting one clears the other. Bonds are
        // flagged so they are recomputed.
        radical = 0;
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    /**
     * Get electric charge.
     *
     * @return Electric charge.
     */
    public int getCharge() {
        return (charge);
    }

    /**
     * Set isotope id.
     *
     * @param isotope isotope id.
     */
    public void setIsotope(int isotope) {
        this.isotope = isotope;
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    /**
     * Get isotope id.
     *
     * @return isotope id.
     */
    public int getIsotope() {
        return (isotope);
    }

    /**
     * Set radical.
     *
     * @param radical radical.
     */
    public void setRadical(int radical) {
        this.radical = radical;
        // Setting a radical clears the charge, mirroring setCharge.
        charge = 0;
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    /**
     * Get radical.
     *
     * @return radical.
     */
    public int getRadical() {
        return (radical);
    }

    /**
     * Set atomic name with isotope id, charge, and radicals.
     *
     * @param name Atomic name.
     */
    public void setFullLabel(String name) {
        String isotope_name = "";
        String label_name = "";
        String suffix_name = "";
        int p = 0;
        int k = name.length();
        int s = 1;

        // Resetting all fields first means parts missing from the name end up at their defaults.
        // The KEGG name is not reset here.
        setLabel("C");
        isotope = 0;
        charge = 0;
        radical = 0;

        // The name is read in up to four parts: leading digits give the isotope, then a run of
        // letters or '*' gives the label, then digits give a count, then '+', '-' or '*'. For
        // example, "O2-" becomes label O with charge -2, and "Na+" becomes charge +1 using the
        // default count of 1.
        for (int i = p; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                k = i;
                break;
            }
        }
        if (k > p) {
            isotope_name = name.substring(p, k);
            try {
                isotope = Integer.parseInt(isotope_name);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        p = k;
        k = name.length();

        for (int i = p; i < name.length(); i++) {
            if ((name.charAt(i) >= 'a' && name.charAt(i) <= 'z')
                    || (name.charAt(i) >= 'A' && name.charAt(i) <= 'Z')
                    || (name.charAt(i) == '*')) {
                continue;
            } else {
                k = i;
                break;
            }
        }
        if (k > p) {
            label_name = name.substring(p, k);
            // '*' directly after letters becomes part of the label, and the label is cut to 3
            // characters. A radical therefore needs a count first, as in "C2*", which gives
            // radical 2.
            if (label_name.length() > 3) {
                setLabel(label_name.substring(0, 3));
            } else {
                setLabel(label_name);
            }
        }
        p = k;
        k = name.length();

        for (int i = p; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                k = i;
                break;
            }
        }
        if (k < name.length()) {
            if (k > p) {
                suffix_name = name.substring(p, k);
                try {
                    s = Integer.parseInt(suffix_name);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            switch (name.charAt(k)) {
                case '+':
                    charge = s;
                    break;
                case '-':
                    charge = -s;
                    break;
                case '*':
                    radical = s;
                    break;
            }
        }
        // An uncharged, non-radical R keeps the text after its letters, so "R1" becomes the label
        // "R1".
        if (label.equals("R") && radical == 0 && charge == 0) {
            setLabel(getLabel() + name.substring(p));
        }
    }

    /**
     * Get atomic name with isotope id, charge, and radicals.
     *
     * @return Atomic name.
     */
    public String getFullLabel() {
        String tmp = "";

        if (isotope > 0) {
            tmp = tmp + Integer.toString(isotope);
        }
        if (getLabel().length() > 0) {
            tmp = tmp + getLabel();
        } else if (isotope > 0) {
            tmp = tmp + "C";
        }
        // This is the reverse of setFullLabel's charge handling: a magnitude of 1 has no digit, so
        // isotope 13, C and charge -2 give "13C2-". Each radical unit adds one '*'.
        if (Math.abs(charge) > 1) {
            tmp = tmp + Integer.toString(Math.abs(charge));
        }
        if (charge > 0) {
            tmp = tmp + "+";
        } else if (charge < 0) {
            tmp = tmp + "-";
        }
        for (int i = 0; i < radical; i++) {
            tmp = tmp + "*";
        }
        return (tmp);
    }

    /**
     * Set stereochemical configuration.
     *
     * @param ch Stereochemical configuration.
     */
    public void setChiral(int ch) {
        chiral = ch;
    }

    /**
     * Get stereochemical configuration.
     *
     * @return Stereochemical configuration.
     */
    public int getChiral() {
        return chiral;
    }

    /*
     Data structure
     */
    /**
     * Make new chemical bonds.
     *
     * @param bond Bond field to attach to this atom.
     */
    public void makeBond(Bond bond) {
        // A bond is added only if it references this atom, and never twice.
        if (bond.hasAtom(this) && !bonds.contains(bond)) {
            this.bonds.addElement(bond);
        }
    }

    /**
     * Break off connected bond.
     *
     * @param bond Bond field to be broken off.
     */
    public void breakBond(Bond bond) {
        // Bonds that do not reference this atom are ignored.
        if (bond.hasAtom(this)) {
            this.bonds.removeElement(bond);
            getNumberOfConnections();
        }
    }

    /**
     * Get number of connected bond.
     *
     * @return Number of connected bond.
     */
    public int numBond() {
        return bonds.size();
    }

    public int getPreviousNumberOfConnections() {
        return prevNumberOfConnections;
    }

    /**
     * Get number of connections.
     *
     * @return Number of connections.
     */
    public int getNumberOfConnections() {
        return currNumberOfConnections;
    }

    public void setNumberOfConnections() {

        prevNumberOfConnections = currNumberOfConnections;

        int nc = 0;
        Bond bo;
        for (int i = 0; i < bonds.size(); i++) {
            bo = (Bond) bonds.elementAt(i);
            // Order 0 counts as one connection. Charge is subtracted, except for boron, where it
            // is added: nitrogen with three single bonds and charge +1 gives 2, and boron with
            // three single bonds and charge -1 also gives 2.
            nc = nc + ((bo.getOrder() == 0) ? 1 : bo.getOrder());
        }
        if (!label.equals("B")) {
            nc = nc - charge;
        } else {
            nc = nc + charge;
        }
        currNumberOfConnections = nc;
    }

    /**
     * Get a reference to bond fields of this atom.
     *
     * @param num Elements id.
     * @return Reference to bond field of (num)th element.
     */
    public Bond getBond(int num) {
        return (Bond) bonds.elementAt(num);
    }

    /**
     * Get a reference to bond fields of atom object which is not this atom
     * object.
     *
     * @param at Target atom.
     * @return Reference to bond between this and target atoms.
     */
    public Bond getBond(Atom at) {
        for (int i = 0; i < bonds.size(); i++) {
            // This returns the first bond whose other end is at, or null if there is none.
            if (((Bond) bonds.elementAt(i)).pairAtom(this) == at) {
                return ((Bond) bonds.elementAt(i));
            }
        }
        return (null);
    }

    @Override
    public Color getColor() {
        return this.col;
    }

    @Override
    public void setColor(Color col) {
        this.col = col;
    }

    /**
     * Get a flag of connected (or not) with @at.
     *
     * @param at Atom to be investigated.
     * @return 'true' if @at is connected with this atom, 'false' if not.
     */
    public boolean isConnect(Atom at) {
        for (int i = 0; i < bonds.size(); i++) {
            if (((Bond) bonds.elementAt(i)).pairAtom(this) == at) {
                return true;
            }
        }
        return false;
    }

    /*
     Coordinate methods
     */
    /**
     * Set in-coordinate
     *
     * @param nd Vector2D class of the coordinate to be set
     */
    public void setInCoordinate(Vector2D nd) {
        x = nd.x;
        y = nd.y;
    }

    /**
     * Zoom the coordinates
     *
     * @param zoom scaling factor
     */
    public void zoom(double zoom) {
        x = x * zoom;
        y = y * zoom;
        setRecalc(true);
    }

    /**
     * Get in-coordinate information
     */
    public Vector2D getInCoordinate() {
        return new Vector2D(x, y);
    }

    /**
     * Set the mol (Molecule) pointer of the parent, belonging Molecule.
     *
     * @param mol Parent reference.
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Get Molecule
     *
     * @return mol (Molecule) Molecule.
     */
    public Molecule getMol() {
        return mol;
    }

    /**
     * Set recalc flag.
     *
     * @param needed a flag we want it to be recalculated.
     */
    public void setRecalc(boolean needed) {
        recalc = needed;
    }

    public void setsp3(boolean flag) {
        sp3 = flag;
    }

    public boolean getsp3() {
        return sp3;
    }

    /*
     Draw coordinate
     */
    /**
     * Get a reference of atom draw coordinate.
     *
     * @return Reference of atom draw coordinate.
     */
    @Override
    public Dimension getCoordinate() {
        return (new Dimension(displayX, displayY));
    }

    /**
     * Get a reference of atom draw coordinate with scaling.
     *
     * @param scale Scaling factor.
     * @return Reference of atom draw coordinate with scaling @scale.
     */
    public Dimension getCoordinate(double scale) {
        if (recalc) {
            recalcCoordinate(scale);
        }
        return new Dimension(displayX, displayY);
    }

    /**
     * Get a x coordinate of atom draw coordinate.
     *
     * @param scale Scaling factor.
     * @return X coordinate of atom draw coordinate with scaling @scale.
     */
    public int DX(double scale) {
        if (recalc) {
            recalcCoordinate(scale);
        }
        return displayX;
    }

    /**
     * Get a y coordinate of atom draw coordinate.
     *
     * @param scale Scaling factor.
     * @return Y coordinate of atom draw coordinate with scaling @scale.
     */
    public int DY(double scale) {
        if (recalc) {
            recalcCoordinate(scale);
        }
        return displayY;
    }

    /**
     * Transform in-coordinate (x, y) of this atom into draw coordinate
     * (displayX, dispalyY) with scaling @scale.
     *
     * @param scale Scaling factor.
     */
    private void recalcCoordinate(double scale) {
        // Display position = molecule origin + round(in-coordinate * scale), e.g. origin 100, x
        // 1.5 and scale 20 give 130. This needs a non-null mol. Because the flag is cleared here,
        // a later call with a different scale returns the cached position until recalc is set
        // again.
        Dimension origin = mol.getCoordinate();
        displayX = origin.width + (int) Math.round(x * scale);
        displayY = origin.height + (int) Math.round(y * scale);
        recalc = false;
    }

    /**
     * Move this atom on 3D coordinate.
     *
     * @param px Movement into 3D X coordinate.
     * @param py Movement into 3D Y coordinate.
     * @param scale Scaling factor.
     */
    public void moveInternal(int px, int py, double scale) {
        // This converts a screen delta back into in-coordinates, e.g. px 10 at scale 20 adds 0.5
        // to x.
        x += px / scale;
        y += py / scale;
        recalc = true;
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    /**
     * Move this atom on the 2D coordinate. This method is called when you move
     * this atom on screen.
     *
     * @param px Movement into 2D X coordinate.
     * @param py Movement into 2D Y coordinate.
     */
    @Override
    public void move(int px, int py) {
        // Only the display position changes and x and y stay as they are. Screen y runs opposite
        // to the py argument.
        displayX += px;
        displayY -= py;
    }

    /**
     * Rotate this atom around a designated axis (originx, originy) with
     * designated angle.
     *
     * @param originx Central coordinate of rotation (x).
     * @param originy Central coordinate of rotation (y).
     * @param angle Rotating angle.
     */
    public void rotate(double originx, double originy, double angle) {
        // The old values are copied first because both new coordinates are computed from the
        // position before rotation.
        double x = this.x;
        double y = this.y;

        // The rotation uses -angle: about the origin with angle π/2, the point (1, 0) goes to (0,
        // -1).
        double cosVal = Math.cos(-angle);
        double sinVal = Math.sin(-angle);

        this.x = (x - originx) * cosVal - (y - originy) * sinVal + originx;
        this.y = (x - originx) * sinVal + (y - originy) * cosVal + originy;
        recalc = true;
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    /**
     * Resize this atom coordinate around a designated axis (originx, originy)
     * with designated scaling factor.
     *
     * @param originx Central coordinate (x) of resize operation.
     * @param originy Central coordinate (y) of resize operation.
     * @param sx Scaling factor for into 3D X coordinate.
     * @param sy Scaling factor for into 3D Y coordinate.
     */
    public void resize(double originx, double originy, double sx, double sy) {
        // Each axis is scaled about the origin point, e.g. origin 0 and sx 2 move x from 1.5 to
        // 3.0.
        x = (x - originx) * sx + originx;
        y = (y - originy) * sy + originy;
        recalc = true;
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    @Override
    public void flipHorizontal(double rx, double lx) {
        // Only atoms within the band from rx-1 to lx+1 are mirrored. rx maps to lx and lx maps to
        // rx.
        if (rx - 1 < x && x < lx + 1) {
            x = lx - (x - rx);
        }
    }

    @Override
    public void flipVertical(double ty, double dy) {
        // Only atoms within the band from ty-1 to dy+1 are mirrored. ty maps to dy and dy maps to
        // ty.
        if (ty - 1 < y && y < dy + 1) {
            y = dy - (y - ty);
        }
    }

    public void checkChiral() {
        checkChiral(true);
    }

    public void checkChiral(boolean chiralOrNot) {
        // The argument is ignored; chirality is always reset to Chiral_None.
        chiral = Chiral_None;
    }

    public boolean checkValence(boolean correct) {
        // This always reports the valence as valid, whatever the argument.
        return true;
    }

    public void setHydrogenCountOffset(int ko) {
        hydrogen_count_offset = ko;
    }

    public void calcImplicitHydrogen() {

        // The count starts from the manual offset. Orders 1-3 add their value; each order 4 adds
        // 1, plus one extra if any order-4 bond exists, so carbon with two order-4 bonds counts 3
        // and gets 1 hydrogen. Orders 0 and 5-8 add nothing.
        int nc = hydrogen_count_offset;
        boolean cp = false;
        implicit_hydrogen = 0;
        for (int i = 0; i < bonds.size(); i++) {
            switch (((Bond) bonds.elementAt(i)).getOrder()) {
                case 1:
                    nc++;
                    break;
                case 2:
                    nc += 2;
                    break;
                case 3:
                    nc += 3;
                    break;
                case 4:
                    nc += 1;
                    cp = true;
                    break;
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                default:
                    break;
            }
        }
        if (cp) {
            nc++;
        }
        if (!label.equals("B")) {
            nc = nc - charge;
        } else {
            nc = nc + charge;
        }
        // Each element has its own ceiling. A count above the ceiling leaves implicit_hydrogen at
        // its reset value of 0, and so does any label not listed. For example, N with one double
        // bond and charge +1 gives nc = 1 and 2 hydrogens.
        if (getLabel().length() == 0 || getLabel().equals("C")) {
            if (nc <= 4) {
                implicit_hydrogen = 4 - nc;
            }
        } else if (label.equals("N")) {
            if (nc <= 3) {
                implicit_hydrogen = 3 - nc;
            } else if (nc <= 5) {
                implicit_hydrogen = 0;
            }
        } else if (label.equals("O")) {
            if (nc <= 2) {
                implicit_hydrogen = 2 - nc;
            }
        } else if (label.equals("S")) {
            if (nc <= 2) {
                implicit_hydrogen = 2 - nc;
            } else if (nc <= 4) {
                implicit_hydrogen = 0;
            } else if (nc <= 6) {
                implicit_hydrogen = 0;
            }
        } else if (label.equals("P")) {
            if (nc <= 3) {
                implicit_hydrogen = 3 - nc;
            } else if (nc <= 5) {
                implicit_hydrogen = 0;
            }
        } else if (label.equals("B")) {
            if (nc <= 3) {
                implicit_hydrogen = 3 - nc;
            }
        } else if (label.equals("F") || label.equals("Cl") || label.equals("Br") || label.equals("I")) {
            // A halogen gets a hydrogen only when it has no connections at all.
            if (nc == 0) {
                implicit_hydrogen = 1;
            }
        }
        if (implicit_hydrogen < 0) {
            implicit_hydrogen = 0;
        }
    }

    public int getImplicitHydrogen() {
        return (implicit_hydrogen);
    }

    public void decisideHydrogenDraw() {
        // A direction set by hand through setHydrogenDraw stays fixed until auto mode is switched
        // back on.
        if (hydrogen_draw_direction_auto == false) {
            return;
        }
        if (implicit_hydrogen == 0) {
            hydrogen_draw = Hydrogen_None;
        } else {
            if (getLabel().length() == 0 && isotope == 0 && charge == 0) {
                hydrogen_draw = Hydrogen_None;
            } else {
                int above = 0;
                int below = 0;

                int r = 0, l = 0;
                Atom link;
                // Each neighbour is counted by its side relative to this atom. An atom level with
                // this one on an axis counts on neither side of that axis.
                for (int i = 0; i < bonds.size(); i++) {
                    link = ((Bond) bonds.elementAt(i)).pairAtom(this);
                    if (link.x < x) {
                        l++;
                    }
                    if (link.x > x) {
                        r++;
                    }
                    if (link.y > y) {
                        below++;
                    }
                    if (link.y < y) {
                        above++;
                    }
                }
                // An isolated O or halogen puts its hydrogen on the left. Otherwise the first free
                // side wins, checked in the order right, left, below, then above, with right as
                // the fallback.
                if (bonds.size() == 0 && (label.equals("O") || label.equals("F") || label.equals("Br") || label.equals("Cl") || label.equals("I"))) {
                    hydrogen_draw = Hydrogen_Left;
                } else if (r == 0) {
                    hydrogen_draw = Hydrogen_Right;
                } else if (l == 0) {
                    hydrogen_draw = Hydrogen_Left;
                } else if (below == 0) {
                    hydrogen_draw = Hydrogen_Below;
                } else if (above == 0) {
                    hydrogen_draw = Hydrogen_Above;
                } else {
                    hydrogen_draw = Hydrogen_Right;
                }
                // Carbon with more than one bond never shows hydrogens, whatever side was chosen.
                if (getLabel().equals("C") && numBond() > 1) {
                    hydrogen_draw = Hydrogen_None;
                }
            }
        }
    }

    public void setDrawLabel(boolean dhy) {
        hydrogen_drawFlag = dhy;
        // Carbon is always hidden when COMPOUND_TYPE_HIDDENHYDOROGEN is "HETERO". Otherwise it
        // shows only when the flag is on and it has fewer than two bonds, while every other
        // element always shows its label. All attached bonds are then flagged for recalculation.
        if (label.equals("C")) {
            if (PropertiesManager.getProperties("COMPOUND_TYPE_HIDDENHYDOROGEN").equals("HETERO")) {
                /* not drawing... */
                drawLabel = "";
            } else {
                if (hydrogen_drawFlag && numBond() < 2) {
                    /* drawable */
                    drawLabel = label;
                } else {
                    drawLabel = "";
                }
            }
        } else {
            drawLabel = label;
        }
        for (int i = 0; i < bonds.size(); i++) {
            ((Bond) bonds.elementAt(i)).setRecalc(true);
        }
    }

    public String getDrawLabel() {
        // The label is recomputed on every read, so it follows the current bond count.
        setDrawLabel(hydrogen_drawFlag);
        return drawLabel;
    }

    public String getDrawLabel(boolean dhy) {
        setDrawLabel(dhy);
        return drawLabel;
    }

    public int getHydrogenDraw() {
        return hydrogen_draw;
    }

    public void setHydrogenDraw(int hd) {
        setHydrogenDrawAuto(false);
        hydrogen_draw = hd;
    }

    public void setHydrogenDrawAuto(boolean hydrogen_draw_direction_auto) {
        this.hydrogen_draw_direction_auto = hydrogen_draw_direction_auto;
        // Turning auto mode on recomputes the direction at once from the current bonds.
        if (this.hydrogen_draw_direction_auto == true) {
            decisideHydrogenDraw();
        }
    }

    public boolean isHydrogenDrawAuto() {
        return hydrogen_draw_direction_auto;
    }

    /* Other transform methods */
    /**
     * Transform Atom into a text of an Atom block (an Atom line in MOL format)
     *
     * @return Information in MOL Format
     */
    public String toString(boolean mconv, double zoom) {
        int i;
        int mass, massDiff, chargeCode;
        String text;
        mass = -1;
        massDiff = 0;

        if (isotope > 0) {
            for (i = 1; i < 104; i++) {
                if (getLabel().equals(DEBT.periodic_label[i])) {
                    mass = DEBT.periodic_mass[i];
                    break;
                }
            }
            if (mass > 0) {
                // The written value is the difference from the table mass, e.g. isotope 13 against
                // a table mass of 12 gives 1. Differences outside -3..4, or labels not found in
                // the table, are written as 0.
                massDiff = isotope - mass;
            }
            if (massDiff < -3) {
                massDiff = 0;
            }
            if (massDiff > 4) {
                massDiff = 0;
            }
        }
        // This is the inverse of the constructor's charge code, so +1 gives 3 and -2 gives 6.
        // Charges beyond ±3 cannot be encoded and are written as 0.
        chargeCode = (charge == 0 || (Math.abs(charge) > 3)) ? 0 : 4 - charge;
        text = label;
        // Labels of the form "R" followed by an integer, such as "R1", are written as "R#"; other
        // R labels are written unchanged.
        if (text.startsWith("R") && text.length() > 1) {
            String substr = text.substring(1);
            try {
                Integer.parseInt(substr.trim());
                text = "R#";
            } catch (NumberFormatException e) {
            }
        }
        // With mconv, the position is shifted by the offset between this molecule's origin and its
        // parent's origin, divided by zoom to return to in-coordinate units. This requires both
        // mol and mol.getParent() to be non-null.
        if (mconv) {
            Dimension cb1 = getMol().getCoordinate();
            Dimension cb2 = getMol().getParent().getCoordinate();
            return (DEBTutil.printf(x + (cb1.width - cb2.width) / zoom, "5.4") + DEBTutil.printf(-(y + (cb1.height - cb2.height) / zoom), "5.4") + DEBTutil.printf(0.0, "5.4") + " " + ((text.length() == 0) ? "C  " : DEBTutil.printf(text, "-3")) + DEBTutil.printf(massDiff, "2") + DEBTutil.printf(chargeCode, "3") + DEBTutil.printf(chiral, "3") + "  0  0  0  0  0  0  0  0  0");
        } else {
            return (DEBTutil.printf(x, "5.4") + DEBTutil.printf(-y, "5.4") + DEBTutil.printf(0.0, "5.4") + " " + ((text.length() == 0) ? "C  " : DEBTutil.printf(text, "-3")) + DEBTutil.printf(massDiff, "2") + DEBTutil.printf(chargeCode, "3") + DEBTutil.printf(chiral, "3") + "  0  0  0  0  0  0  0  0  0");
        }
    }

    /**
     * Tree format of this atom; not provided by this class.
     *
     * @return Empty string.
     */
    public String toTreeString() {
        return "";
    }

    /**
     * Transform Atom information into KCF format infomation. This methods use
     * the DEBTutil methods - DEBTutil.printf(double, string) and
     * DEBTutil.printf(int, string)
     *
     * @return KCF format formula of this atom
     */
    public String toKCFString() {
        StringBuffer buf = new StringBuffer();
        String name = getLabel(), kname;
        // The KEGG name falls back to the label, and an empty result is written as "C".
        kname = getKEGGAtomName().equals("") ? name : getKEGGAtomName();
        buf.append(DEBTutil.printf((kname.length() == 0) ? "C" : kname, "-3"));
        buf.append(" ");
        buf.append(DEBTutil.printf((name.length() == 0) ? "C" : name, "-2"));
        buf.append(" ");
        buf.append(DEBTutil.printf(x, "4.4"));
        buf.append(" ");
        buf.append(DEBTutil.printf(-y, "4.4"));
        // Charge is written as " #", then the magnitude unless it is 1, then the sign: -2 gives "
        // #2-" and +1 gives " #+".
        if (charge != 0) {
            buf.append(" ");
            buf.append("#");
            if (Math.abs(charge) != 1) {
                buf.append(Math.abs(charge));
            }
            buf.append((charge > -1) ? "+" : "-");
        }
        return buf.toString();
    }

    /**
     * Returns the relavant atom name used in KEGG COMPOUND
     *
     * @return KEGG Atom name
     */
    public String getKEGGAtomName() {
        return KEGGAtomName;
    }

    /**
     * Sets the relavant atom name used in KEGG COMPOUND
     *
     * @param str KEGG Atom name; an empty name is stored as "C".
     */
    public void setKEGGAtomName(String str) {
        // An empty name is stored as "C".
        if (str.equals("")) {
            str = "C";
        }

        KEGGAtomName = str;
    }

    /**
     * This method is equivalent to toString(false, 1).
     *
     * @return MOL file format formula of Atom.
     */
    @Override
    public String toString() {
        return toString(false, 1.0);
    }

    public int getLimitNumberOfConnections() {

        if (label.equals("C")) {
            return 4;
        } else if (label.equals("N")) {
            // N and P allow 5 connections once the cached count is above 4, and S allows 6 once
            // above 3. Unlisted labels have no limit.
            if (getNumberOfConnections() > 4) {
                return 5;
            } else {
                return 3;
            }
        } else if (label.equals("P")) {
            if (getNumberOfConnections() > 4) {
                return 5;
            } else {
                return 3;
            }
        } else if (label.equals("S")) {
            if (getNumberOfConnections() > 3) {
                return 6;
            } else {
                return 2;
            }
        } else if (label.equals("O")) {
            return 2;
        } else if (label.equals("H")) {
            return 1;
        } else if (label.equals("Cl")) {
            return 1;
        } else if (label.equals("Br")) {
            return 1;
        } else if (label.equals("F")) {
            return 1;
        } else if (label.equals("B")) {
            return 3;
        }

        return Integer.MAX_VALUE;
    }

    public int getMaxLimitNumberOfConnections() {

        if (label.equals("C")) {
            return 4;
        } else if (label.equals("N")) {
            return 5;
        } else if (label.equals("P")) {
            return 5;
        } else if (label.equals("S")) {
            return 6;
        } else if (label.equals("O")) {
            return 2;
        } else if (label.equals("H")) {
            return 1;
        } else if (label.equals("Cl")) {
            return 1;
        } else if (label.equals("Br")) {
            return 1;
        } else if (label.equals("F")) {
            return 1;
        } else if (label.equals("B")) {
            return 3;
        }

        return Integer.MAX_VALUE;
    }

    public int getFontsize() {
        return fontsize;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public boolean isNonGroupedAtom() {
        return visibility;
    }

    public void setNonGroupedAtom(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isExpress_group() {
        return express_group;
    }

    public void setExpress_group(boolean express_group) {
        this.express_group = express_group;
    }

    public void addGroupedAtom(Atom atom) {
        if (this.groupAtoms == null) {
            this.groupAtoms = new Vector<Atom>();
        }
        groupAtoms.add(atom);
    }

    public void removeGroupedAtom(Atom atom) {
        // groupAtoms must have been created by addGroupedAtom first. Removing the last grouped
        // atom deletes this atom from its molecule.
        groupAtoms.remove(atom);
        if (groupAtoms.isEmpty()) {
            /* no grouped atom left. delete this group atom from molecule */
            mol.deleteAtom(this);
        }
    }

    public int getGroupAtomSize() {
        if (groupAtoms == null) {
            return 0;
        }
        return groupAtoms.size();
    }

    public Atom getGroupAtom(int index) {
        return (Atom) groupAtoms.elementAt(index);
    }

    public void addGroupPartner(Atom atom) {
        if (this.groupPartners == null) {
            this.groupPartners = new Vector<Atom>();
        }
        groupPartners.add(atom);
    }

    public void removeGroupPartnerAtom(Atom atom) {
        // groupPartners must have been created by addGroupPartner first.
        groupPartners.remove(atom);
    }

    public int getGroupPartnerSize() {
        if (groupPartners == null) {
            return 0;
        }
        return groupPartners.size();
    }

    public Atom getGroupPartner(int index) {
        return (Atom) groupPartners.elementAt(index);
    }

    public int getGroupLabelDirection() {
        return groupLabelDirection;
    }

    public void setGroupLabelDirection(int direction) {
        this.groupLabelDirection = direction;
    }

    public boolean containsInGroupedAtoms(Atom atom) {
        // groupAtoms must be non-null, meaning addGroupedAtom has been called at least once.
        return groupAtoms.contains(atom);
    }
}
