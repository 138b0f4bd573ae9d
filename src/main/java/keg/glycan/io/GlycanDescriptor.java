/*
 * Turns a single glycan, or a reaction holding several glycans, into text lines appended to a
 * caller-supplied vector: NODE rows, EDGE rows and, for reactions, bracket rows. For a reaction,
 * the units of all glycans are numbered consecutively, and each glycan keeps its starting offset.
 * Brackets that have a fixed repeat count, are simple repeats and are not one-handed are expanded:
 * extra copies of their units are written and chained together by new edges. The NODE and EDGE
 * header lines are first written with zero and patched once the final counts are known. Two hash
 * tables built while writing nodes are read by the edge pass and the bracket pass.
 */
package keg.glycan.io;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import keg.common.exception.UnmatchedChemConteiner;
import keg.common.util.DEBTutil;
import keg.glycan.Bracket;
import keg.glycan.ChemConteiner;
import keg.glycan.ChemObject;
import keg.glycan.Connection;
import keg.glycan.Glycan;
import keg.glycan.Reaction;
import keg.glycan.Unit;

public class GlycanDescriptor implements ChemObjectDescriptor {
    /**
     * Receives every output line, in order; lines already present are kept, and header positions
     * are recorded as indexes into it.
     */
    Vector out;
    /**
     * When set, reaction output is wrapped in an ENTRY line and a closing "///" line; the
     * single-glycan path always writes both.
     */
    boolean mode_full = false;
    /**
     * Passed to unit, connection and bracket formatting, and it enables the " &type" suffix on
     * generated bonds.
     */
    boolean mode_undo = false;
    /**
     * Passed to unit and bracket formatting in reaction output only.
     */
    int scale = 1;

    public GlycanDescriptor(Vector out) {
        this.out = out;
    }

    /**
     * Sets the flag that controls the ENTRY and "///" wrapper lines, not any simplified output.
     */
    public void setModeSimple(boolean flag) {
        this.mode_full = flag;
    }

    public void setModeUndo(boolean flag) {
        this.mode_undo = flag;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Checks Reaction first, so a container that matches both types is written as a reaction.
     */
    public void describe(ChemConteiner cc) throws UnmatchedChemConteiner {
        if (cc instanceof Reaction) {
            describeGlycans((Reaction) cc);
        } else if (cc instanceof Glycan) {
            describeGlycan((Glycan) cc);
        } else
            throw new UnmatchedChemConteiner("invalid data type.");

    }

    /**
     * Builds the lookup key for one unit in one repeat of a bracket; for example, bracket hash 17,
     * repeat 2 and unit hash 5 give "17:2:5".
     */
    private String createKey(Bracket br, int count, Unit unit) {
        return br.hashCode() + ":" + count + ":" + unit.hashCode();
    }

    /**
     * Any exception is printed and swallowed, so `out` keeps whatever lines were appended before
     * the failure.
     */
    private void describeGlycans(Reaction reaction) {
        try {
            reaction.checkOverlapedBracket();
            int objectNum = reaction.objectNum();
            if (mode_full)
                out.addElement("ENTRY                         Glycan");

            // Maps each glycan to the node number just before its first unit, so that its unit i
            // becomes node offset + i.
            Hashtable unitNoAdjustTable = new Hashtable();
            int unitNo = 0;
            // Remembers where the NODE header sits so it can be overwritten with the final count
            // after the repeat copies are added.
            int index_node = out.size();
            out.addElement("NODE        " + unitNo);

            for (int i = 0; i < objectNum; i++) {
                ChemObject co = reaction.getObject(i);
                if (co instanceof Glycan) {
                    Glycan g = (Glycan) co;
                    g.sortUnit();
                    // For example, glycans of 3 and 4 units get offsets 0 and 3, and they fill
                    // nodes 1–3 and 4–7.
                    unitNoAdjustTable.put(g, new Integer(unitNo));
                    for (int j = 1; j <= g.getUnitNum(); j++) {
                        Unit unit = g.getUnit(j);
                        out.addElement(unit.toString(unitNo, mode_undo, scale));
                    }
                    unitNo += g.getUnitNum();
                }
            }

            // Extended Structure & extended Glycan
            Hashtable unitHashTable = new Hashtable();
            // Holds the reverse of unitHashTable: node number to unit, used later to map a copy's
            // node back to its original unit.
            Hashtable unitsTable = new Hashtable();

            // Brackets are taken from the reaction here, while the edge passes below take them
            // from each glycan.
            for (int i = 0; i < reaction.bracketNum(); i++) {
                Bracket br = reaction.getBracket(i);

                if (isNeedExtendStructure(br)) {
                    // Extend Structure / extend Glycan
                    Vector sgroup = br.getSgroup();
                    int number = br.getLimitedNumber();

                    for (int count = 0; count < number; count++) {

                        for (int m = 0; m < sgroup.size(); m++) {
                            Unit unit = (Unit) sgroup.elementAt(m);
                            Glycan g = unit.getGlycan();

                            // Repeat 0 reuses the existing nodes, so it only records their numbers
                            // and writes nothing.
                            if (count == 0) {
                                int adjNum = ((Integer) unitNoAdjustTable.get(g)).intValue();
                                unitHashTable.put(createKey(br, count, unit), new Integer(adjNum + g.getUnitNo(unit)));
                                unitsTable.put(new Integer(adjNum + g.getUnitNo(unit)), unit);
                            } else {
                                // Each further repeat appends a new node after all existing ones.
                                unitNo++;
                                // Chooses the offset so that offset plus the unit's own number
                                // equals the new node; for example, new node 6 for unit 2 gives
                                // offset 4.
                                int adjustNum = unitNo - g.getUnitNo(unit);
                                out.addElement(unit.toString(adjustNum, mode_undo, scale));
                                unitHashTable.put(createKey(br, count, unit), new Integer(unitNo));
                                unitsTable.put(new Integer(unitNo), unit);
                            }
                        }
                    }
                } else if (!br.isLimited()) {
                    Vector sgroup = br.getSgroup();
                    for (int m = 0; m < sgroup.size(); m++) {
                        Unit unit = (Unit) sgroup.elementAt(m);
                        Glycan g = unit.getGlycan();
                        int count = 0;
                        int adjNum = ((Integer) unitNoAdjustTable.get(g)).intValue();
                        unitHashTable.put(createKey(br, count, unit), new Integer(adjNum + g.getUnitNo(unit)));
                        unitsTable.put(new Integer(adjNum + g.getUnitNo(unit)), unit);
                    }
                }
            }

            // fix node
            out.setElementAt("NODE        " + unitNo, index_node);

            // output edges
            int bondNo = 0;
            // Reuses index_node for the EDGE header, because the NODE header is already final.
            index_node = out.size();
            out.addElement("EDGE        " + bondNo);

            // make bond between not extended brackets
            for (int i = 0; i < objectNum; i++) {
                // First edge pass: writes each glycan's connections with the glycan's node offset,
                // and bonds are numbered from 1 in output order.
                ChemObject co = reaction.getObject(i);
                if (co instanceof Glycan) {
                    Glycan g = (Glycan) co;
                    for (int n = 1; n <= g.getConnectionNum(); n++) {
                        Connection c = g.getConnection(n);

                        boolean needAdd = true;
                        // A connection is held back if any extended bracket contains either end.
                        // Held-back connections are written by the repeat pass below.
                        for (int x = 0; x < g.getBracketNum(); x++) {
                            Bracket b = g.getBracket(x);

                            if (!isNeedExtendStructure(b)) {
                                continue;
                            } else {
                                Vector v = b.getSgroup();
                                if (v.contains(c.getUnit1()) || v.contains(c.getUnit2()))
                                    needAdd = false;
                            }
                        }

                        if (needAdd) {
                            // Offsetting by the connection's own number lets Connection.toString
                            // print the running bond number in place of its per-glycan number.
                            bondNo++;
                            // minus connection relative Number
                            int adjustSelfNum = bondNo - c.getGlycan().getConnectionNo(c);
                            // positive other number
                            int adjustOtherNum = ((Integer) unitNoAdjustTable.get(g)).intValue();
                            out.addElement(c.toString(adjustSelfNum, mode_undo, adjustOtherNum));
                        }
                    }
                }
            }

            // extend structure with extend brackets
            for (int i = 0; i < objectNum; i++) {
                // Second edge pass: rebuilds the held-back connections of each expanded bracket,
                // one repeat at a time.
                ChemObject co = reaction.getObject(i);
                if (co instanceof Glycan) {
                    Glycan g = (Glycan) co;
                    int adjNum = ((Integer) unitNoAdjustTable.get(g)).intValue();

                    for (int x = 0; x < g.getBracketNum(); x++) {
                        Bracket b = g.getBracket(x);

                        if (isNeedExtendStructure(b)) {
                            int number = b.getLimitedNumber();
                            Vector v = b.getSgroup();

                            // originalUnit is the first bracket node reached by a crossing bond in
                            // the current repeat; repeatOrigin is the node that the previous
                            // repeat left from.
                            int originalUnit = -1;
                            int repeatOrigin = -1; // node the next repeat is linked from

                            Connection originBond = null;
                            // Worked case: units 2–3 repeated twice, with links 1–2, 2–3 and 3–4,
                            // and copies 5–6. Repeat 0 writes 1–2 (SBL1) and 2–3 and leaves from
                            // 3. Repeat 1 writes 3–5 and 5–6 and leaves from 6. The closing bond
                            // is 6–4.
                            for (int y = 0; y < number; y++) {

                                // node of the bond leaving this repeat
                                int repeatNode = -1;

                                // handle connection
                                for (int z = 0; z < g.getConnectionNum(); z++) {
                                    Connection c = g.getConnection(z + 1);

                                    // line1
                                    Unit u1 = c.getUnit1();
                                    // A unit outside this bracket has no key, so it stays -1 and
                                    // marks the end of a crossing bond.
                                    int node1 = -1;
                                    Integer val = (Integer) unitHashTable.get(createKey(b, y, u1));
                                    if (val != null)
                                        node1 = val.intValue();
                                    // Repeat 0 uses the unit's original node, which matches what
                                    // the node pass stored for it.
                                    if (y == 0 && v.contains(u1))
                                        node1 = adjNum + g.getUnitNo(u1);
                                    // line2
                                    Unit u2 = c.getUnit2();
                                    int node2 = -1;
                                    Integer val2 = (Integer) unitHashTable.get(createKey(b, y, u2));
                                    if (val2 != null)
                                        node2 = val2.intValue();
                                    if (y == 0 && v.contains(u2))
                                        node2 = adjNum + g.getUnitNo(u2);

                                    // With both ends inside the current repeat, the connection is
                                    // copied within this repeat using the mapped nodes.
                                    if (node1 != -1 && node2 != -1) {
                                        bondNo++;
                                        out.addElement(getBondtoString(bondNo, c, node1, node2));
                                    } else if ((node1 == -1 && node2 != -1) || (node1 != -1 && node2 == -1)) {
                                        // Exactly one end is inside, so the connection crosses the
                                        // bracket boundary; `node` is the inside end.
                                        int node = (node1 != -1 ? node1 : node2);

                                        // The first crossing bond in a repeat is treated as the
                                        // entry into that repeat.
                                        if (originalUnit == -1) {
                                            originalUnit = node;

                                            // From the second repeat on, the entry is linked to
                                            // the previous repeat's exit by a bond that has no
                                            // style, color or type.
                                            if (repeatOrigin != -1) {
                                                bondNo++;
                                                out.addElement(getBondtoString(bondNo, null, repeatOrigin, originalUnit));
                                            } else if (b.isOneHand() && v.size() != 1) {
                                                originBond = c;
                                            } else {
                                                // In the first repeat, the entry bond is written as
                                                // the original connection, and its bond number is
                                                // stored on the bracket.
                                                bondNo++;
                                                int adjustSelfNum = bondNo - c.getGlycan().getConnectionNo(c);
                                                out.addElement(c.toString(adjustSelfNum, mode_undo, adjNum));
                                                b.setSBL1(bondNo);
                                            }
                                        } else {
                                            // Later crossing bonds in a repeat are taken as the
                                            // exit; only the last one found is kept.
                                            repeatNode = node;
                                            originBond = c;
                                        }
                                    }
                                }

                                // the next repeat links from the entry node for one-hand
                                // brackets, otherwise from the leaving node
                                if (b.isOneHand()) {
                                    repeatOrigin = originalUnit;
                                } else {
                                    repeatOrigin = repeatNode;
                                }
                                // Resets so that the next repeat again takes its first crossing
                                // bond as its entry.
                                originalUnit = -1;

                            }

                            // output betaNo node
                            if (originBond != null) {
                                // betaNo and alphaNo are the original node numbers of the exit
                                // bond's first and second units.
                                int betaNo = g.getUnitNo(originBond.getUnit1()) + adjNum;
                                int alphaNo = g.getUnitNo(originBond.getUnit2()) + adjNum;

                                // Maps the last repeat's exit node back to the unit it copies, so
                                // that the side of the exit bond it stands for can be found.
                                Unit originUnit = (Unit) unitsTable.get(new Integer(repeatOrigin));
                                int originNumber = repeatOrigin;
                                if (originUnit != null)
                                    originNumber = g.getUnitNo(originUnit) + adjNum;

                                bondNo++;
                                // If the exit node copies the bond's first unit, the bond runs
                                // from that node to the second unit's node; otherwise it runs from
                                // the first unit's node to the exit node. The bond number is then
                                // stored on the bracket.
                                if (originNumber == betaNo)
                                    out.addElement(getBondtoString(bondNo, originBond, repeatOrigin, alphaNo));
                                else
                                    out.addElement(getBondtoString(bondNo, originBond, betaNo, repeatOrigin));
                                b.setSBL2(bondNo);
                            }
                        }
                    }
                }
            }

            // Overwrites the placeholder with the total number of bonds written by both passes.
            out.setElementAt("EDGE        " + bondNo, index_node);

            // Every reaction bracket writes three lines from toStrings; only expanded brackets add
            // ORIGINAL and REPEAT rows.
            for (int i = 0; i < reaction.bracketNum(); i++) {
                Bracket br = reaction.getBracket(i);

                String[] brackets = br.toStrings(mode_undo, scale);
                out.addElement(brackets[0]);
                out.addElement(brackets[1]);
                out.addElement(brackets[2]);

                if (isNeedExtendStructure(br)) {
                    // output original table
                    // output repeat table
                    final int MX = 16;
                    br.getLimitedNumber();
                    // Each ORIGINAL or REPEAT row holds at most 16 node numbers, and continuation
                    // rows repeat the bracket number under a blank label.
                    Vector v = br.getSgroup();
                    int braNo = reaction.getBracketNo(br);

                    String str = null;
                    for (int m = 0; m < v.size(); m++) {
                        if (str == null) {
                            if (m == 0)
                                str = "  ORIGINAL  " + braNo;
                            else
                                str = "            " + braNo;
                        }

                        Unit unit = (Unit) v.elementAt(m);
                        // ORIGINAL lists repeat 0's node for each bracket unit, in sgroup order.
                        int temp = ((Integer) unitHashTable.get(createKey(br, 0, unit))).intValue();

                        str += (" " + DEBTutil.printf(temp, "3"));

                        if ((m + 1) % MX == 0) {
                            out.addElement(str);
                            str = null;
                        }
                    }
                    if (str != null)
                        out.addElement(str);

                    // Gathers the nodes recorded for this bracket across all repeats, including
                    // repeat 0, by matching the key prefix.
                    Vector repeatVector = new Vector();

                    Enumeration enums = unitHashTable.keys();
                    while (enums.hasMoreElements()) {
                        String key = (String) enums.nextElement();
                        if (key.startsWith(br.hashCode() + ":"))
                            repeatVector.addElement(unitHashTable.get(key));
                    }

                    // Sorts the nodes ascending, so the REPEAT list does not follow hashtable
                    // order.
                    Collections.sort(repeatVector);

                    str = null;
                    for (int m = 0; m < repeatVector.size(); m++) {
                        if (str == null) {
                            if (m == 0)
                                str = "  REPEAT    " + braNo;
                            else
                                str = "            " + braNo;
                        }
                        int temp = ((Integer) repeatVector.elementAt(m)).intValue();

                        str += (" " + DEBTutil.printf(temp, "3"));
                        if ((m + 1) % MX == 0) {
                            out.addElement(str);
                            str = null;
                        }
                    }

                    if (str != null)
                        out.addElement(str);
                }
            }

            // Closes the entry only when the ENTRY line was written above.
            if (mode_full)
                out.addElement("///");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats one generated edge row; a null bond gives empty styles, type 0 and no color.
     */
    private String getBondtoString(int bondNo, Connection bond, int node0, int node1) {
        String stype0 = "";
        String stype1 = "";
        int type = 0;
        if (bond != null) {
            stype0 = bond.getStyleS1();
            stype1 = bond.getStyleS2();
            type = bond.type;
        }

        // Puts the higher node first and swaps its style with it; for example, nodes 3 and 5 print
        // as 5 then 3.
        if (node0 < node1) {
            String temp = stype1;
            stype1 = stype0;
            stype0 = temp;
            int tempnode = node1;
            node1 = node0;
            node0 = tempnode;
        }

        StringBuffer buf = new StringBuffer();
        buf.append("            ");
        buf.append(DEBTutil.printf(bondNo, "-3"));
        buf.append(" ");
        buf.append(DEBTutil.printf(node0, "3"));
        buf.append(":" + DEBTutil.printf(stype0, "-3"));
        buf.append(" ");
        buf.append(DEBTutil.printf(node1, "3"));
        buf.append(":" + DEBTutil.printf(stype1, "-3"));

        // Appends the color's red, green and blue components as hexadecimal fields after '#'.
        if (bond != null && bond.getColor() != null) {
            buf.append(" #");
            buf.append(DEBTutil.printf(Integer.toHexString(bond.getColor().getRed()), "2", '0'));
            buf.append(DEBTutil.printf(Integer.toHexString(bond.getColor().getGreen()), "2", '0'));
            buf.append(DEBTutil.printf(Integer.toHexString(bond.getColor().getBlue()), "2", '0'));
        }
        // The " &type" suffix is added only in undo mode and only for a nonzero type.
        if (mode_undo && type != 0)
            buf.append(" &" + type);

        return buf.toString();

    }

    /**
     * Writes a complete entry with empty NAME and DEFINITION lines, using the default unit and
     * connection formatting, so the mode flags and scale do not apply.
     */
    private void describeGlycan(Glycan glycan) {
        out.addElement("ENTRY                         Glycan");
        out.addElement("NAME        ");
        out.addElement("DEFINITION  ");
        out.addElement("NODE        " + glycan.getUnitNum());
        for (int i = 1; i <= glycan.getUnitNum(); i++) {
            // Sorts the units before reading them by index, so node rows follow the sorted order.
            glycan.sortUnit();
            Unit unit = glycan.getUnit(i);
            out.addElement(unit.toString());
        }
        out.addElement("EDGE        " + glycan.getConnectionNum());
        for (int i = 1; i <= glycan.getConnectionNum(); i++) {
            Connection c = glycan.getConnection(i);
            out.addElement(c.toString());
        }
        out.addElement("///");

    }

    /**
     * Only brackets that are limited, simple repeats and not one-handed are expanded into explicit
     * copies.
     */
    private boolean isNeedExtendStructure(Bracket br) {
        return br.isLimited() && br.isSimpleRepeat() && !br.isOneHand();
    }

}
