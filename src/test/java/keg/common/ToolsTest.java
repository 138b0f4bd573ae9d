/*
 * Calls the small tools the way the program does, as a JUnit 3 TestCase. SVG and PNG export run on
 * a real compound panel that openCompound builds and fills from a molfile in stubs/data.
 * HTMLParser reads replies fetched through ServiceUtil as well as inline markup. The other tests
 * cover MD5, keg's Hashtable, DEBTutil formatting and VecMath2D and PolygonD geometry with fixed
 * numbers. tearDown disposes the frame only when a test created one.
 */
package keg.common;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

import keg.KegDraw;
import keg.KegFrame;
import keg.common.math.PolygonD;
import keg.common.math.VecMath2D;
import keg.common.math.Vector2D;
import keg.common.tools.HTMLParser;
import keg.common.tools.ImageEncoder;
import keg.common.tools.MD5;
import keg.common.tools.SVGWriter;
import keg.common.tools.service.ServiceUtil;
import keg.common.util.DEBTutil;
import keg.common.util.Hashtable;
import keg.compound.Atom;
import keg.compound.Molecule;
import keg.compound.gui.CompoundPanel;
import keg.draw.util.PropertiesManager;

/**
 * L4: the small tools, each called as the program calls it.
 */
public class ToolsTest extends TestCase {

	/**
	 * Set only by openCompound; it stays null in tests that need no window.
	 */
	KegFrame kegF;

	protected void tearDown() throws Exception {
		if (kegF != null) {
			kegF.compoundP = null;
			kegF.glycanP = null;
			kegF.dispose();
		}
		super.tearDown();
	}

	/**
	 * Resets KegFrame's static flags like the GUI tests do, builds a frame and loads the molfile
	 * through updateDatam.
	 */
	CompoundPanel openCompound(String mol) {
		KegFrame.setFlag4NotJUnit(false);
		KegFrame.setMessage4JUnit("");
		KegFrame.FORSTAFF = false;
		kegF = (KegFrame) new KegDraw(new String[] {}).getFrame();
		kegF.doEdit();
		CompoundPanel cp = kegF.compoundP;
		cp.updateDatam(mol);
		return cp;
	}

	static String stub(String name) throws Exception {
		// The path is relative to the working directory and decoded as UTF-8.
		return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data", name)), "UTF-8");
	}

	public void testSvgOfADrawing() throws Exception {
		// pyruvate: three O labels, three single and two double bonds
		CompoundPanel cp = openCompound(stub("C00022.mol"));
		cp.selectAllObject();
		String svg = new SVGWriter(cp.editmode, cp.canvas).stringWithSelectedObjcts(cp.editmode.selected);
		assertTrue(svg, svg.startsWith("<?xml") && svg.trim().endsWith("</g></svg>"));
		// Matches only polylines with exactly two points; three single bonds plus two double bonds
		// drawn as two lines each gives 7.
		Matcher m = Pattern.compile("<polyline points=\"(-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+)\"").matcher(svg);
		int lines = 0;
		while (m.find())
			lines++;
		assertEquals(3 + 2 * 2, lines);
		// one black O label centred on each oxygen of the canvas, over a white background
		Molecule mol = (Molecule) cp.reaction.getObject(0);
		// Atom positions are compared in display coordinates at the canvas's current scale.
		double sc = cp.canvas.getDispscale();
		m = Pattern.compile("x=\"(\\d+)\" y=\"(\\d+)\" fill=\"#000000\">(\\w+)<").matcher(svg);
		Vector<int[]> texts = new Vector<int[]>();
		while (m.find()) {
			assertEquals("O", m.group(3));
			texts.add(new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
		}
		assertEquals(3, texts.size());
		for (int i = 1; i <= mol.getAtomNum(); i++) {
			Atom a = mol.getAtom(i);
			if (!a.getLabel().equals("O"))
				continue;
			boolean found = false;
			for (int[] t : texts)
				found |= Math.abs(t[0] + 4 - a.DX(sc)) <= 2 && t[1] > a.DY(sc) && t[1] < a.DY(sc) + 10;
			assertTrue("label of atom " + i + " at " + a.DX(sc) + "," + a.DY(sc), found);
		}
		// One white background group per O label.
		assertEquals(3, svg.split("<g class=\"whitespace\">").length - 1);
	}

	public void testHtmlParserOnAStructureReply() throws Exception {
		// Network use is switched on before init so that get reaches the server.
		PropertiesManager.setProperties("USE_NETWORK", "true");
		ServiceUtil.init();
		String reply = ServiceUtil.get("structure.cgi", "entry=C00001");
		assertNotNull(reply);
		HTMLParser hp = new HTMLParser(reply);
		assertEquals("C00001", hp.getParameter("entry"));
		assertEquals(stub("C00001.mol").trim(), hp.getParameter("structure").trim());
		assertTrue(hp.getMessage(), hp.getMessage().contains("C00001"));
		// A parameter that is missing reads as "", not null.
		assertEquals("", hp.getParameter("no_such_field"));
		// an unknown entry gives no structure and a message, as findIMP expects
		hp = new HTMLParser(ServiceUtil.get("structure.cgi", "entry=C99999"));
		assertEquals("", hp.getParameter("structure"));
		assertTrue(hp.getMessage(), hp.getMessage().contains("not found"));
	}

	public void testSvgWritesTheRightHydrogenCountInTheSmallFont() throws Exception {
		CompoundPanel cp = openCompound(stub("C00001.mol"));
		cp.editmode.hydrogen_draw = true;
		Atom o = ((Molecule) cp.reaction.getObject(0)).getAtom(1);
		// With hydrogen drawing on, atom 1 gets a hydrogen count label "2" whose font size must
		// equal the canvas's superscript font for that atom.
		o.setHydrogenDraw(1);
		cp.selectAllObject();
		String svg = new SVGWriter(cp.editmode, cp.canvas).stringWithSelectedObjcts(cp.editmode.selected);
		Matcher m = Pattern.compile("font-size: (\\d+)px;\" x=\"-?\\d+\" y=\"-?\\d+\" fill=\"#000000\">2<").matcher(svg);
		assertTrue(svg, m.find());
		assertEquals(cp.canvas.getlFontSup(o).getSize(), Integer.parseInt(m.group(1)));
	}

	public void testHtmlParserOnUnquotedAndSelfClosingValues() {
		// Covers unquoted attribute values, a self-closing tag and a value on the next line.
		HTMLParser hp = new HTMLParser("<form action=find.cgi method=post>\n<param name=\"a\" value=\"b\"/>\n"
				+ "<param name=\"entry\"\nvalue=C00001>");
		assertEquals("find.cgi|post|b|C00001", hp.getParameter("action") + "|" + hp.getParameter("method") + "|"
				+ hp.getParameter("a") + "|" + hp.getParameter("entry"));
	}

	public void testMd5() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.md5(new char[0]));
	}

	public void testImageEncoderMakesPngOfTheCanvas() throws Exception {
		CompoundPanel cp = openCompound(stub("C00022.mol"));
		cp.canvas.setSize(120, 80);
		byte[] png = ImageEncoder.getPNGImage(cp.canvas);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(120, img.getWidth());
		assertEquals(80, img.getHeight());
		String b64 = ImageEncoder.getBase64Encode_PNGImage(img);
		assertEquals(java.util.Base64.getEncoder().encodeToString(ImageEncoder.getPNGImage(img)), b64);
	}

	public void testHashtable() {
		// Capacity 3 forces several rehashes over 40 keys, and i * 7919 with negative i gives
		// negative hash codes.
		Hashtable t = new Hashtable(3);
		Set<Object> keys = new HashSet<Object>();
		for (int i = -20; i < 20; i++) {
			// negative hash codes and growth through several rehashes
			assertNull(t.put(Integer.valueOf(i * 7919), "v" + i));
			keys.add(Integer.valueOf(i * 7919));
		}
		assertEquals(40, t.size());
		assertEquals("v-5", t.get(Integer.valueOf(-5 * 7919)));
		// Putting an existing key returns the old value and leaves the size at 40.
		assertEquals("v3", t.put(Integer.valueOf(3 * 7919), "w"));
		assertEquals(40, t.size());
		assertEquals("w", t.remove(Integer.valueOf(3 * 7919)));
		assertNull(t.remove(Integer.valueOf(3 * 7919)));
		assertNull(t.get(Integer.valueOf(3 * 7919)));
		keys.remove(Integer.valueOf(3 * 7919));

		// Changes to the clone must not reach the original, which keeps 39 entries.
		Hashtable c = (Hashtable) t.clone();
		c.put("x", "y");
		c.remove(Integer.valueOf(0));
		assertTrue(t.size() == 39 && t.containsKey(Integer.valueOf(0)) && !t.containsKey("x"));

		Set<Object> seen = new HashSet<Object>();
		for (Enumeration e = t.keys(); e.hasMoreElements();)
			seen.add(e.nextElement());
		assertEquals(keys, seen);
		int n = 0;
		for (Enumeration e = t.elements(); e.hasMoreElements(); n++)
			assertTrue(t.contains(e.nextElement()));
		assertEquals(39, n);
		try {
			// A null value throws NullPointerException.
			t.put("k", null);
			fail();
		} catch (NullPointerException e) {
		}
	}

	public void testDebtutilFormats() {
		// Width "3" pads on the left, "-3" on the right, "02" with zeros, and "4.4" rounds 1.23456
		// to four decimals, giving 1.2346.
		assertEquals("  5|5  |07|   1.2346|  -1.50|ab ", DEBTutil.printf(5, "3") + "|" + DEBTutil.printf(5, "-3") + "|"
				+ DEBTutil.printf(7, "02") + "|" + DEBTutil.printf(1.23456, "4.4") + "|" + DEBTutil.printf(-1.5, "4.2")
				+ "|" + DEBTutil.printf("ab", "-3"));
		// Fields split on runs of spaces or tabs and count from 1; asking past the last field
		// gives null.
		assertEquals("b", DEBTutil.getfield("a  b\tc", 2));
		assertNull(DEBTutil.getfield("a b", 3));
		// The 50.0 outlier is left out, so the mean stays near 1.0.
		Vector v = new Vector(java.util.Arrays.asList(1.0, 1.01, 0.99, 1.0, 50.0));
		assertEquals(1.0, DEBTutil.availableMean(v), 0.01);
	}

	public void testVecMath2D() {
		Vector2D x = new Vector2D(1, 0), y = new Vector2D(0, 1);
		assertEquals(90.0, VecMath2D.absAngleDeg(x, y), 1e-9);
		// screen y points down: y is clockwise from x
		assertEquals(-90.0, VecMath2D.angleDeg(x, y), 1e-9);
		// A zero vector gives an angle of 0.
		assertEquals(90.0, VecMath2D.angleDeg(x, new Vector2D(0, -1)), 1e-9);
		assertEquals(0.0, VecMath2D.absAngle(x, new Vector2D(0, 0)), 0);
		// The point (5,1) lies within 2 of the segment from (0,0) to (10,0); (5,3) is too far from
		// it, and (13,0) is past the segment's end.
		assertTrue(VecMath2D.isNear(0, 0, 10, 0, 5, 1, 2));
		assertFalse(VecMath2D.isNear(0, 0, 10, 0, 5, 3, 2));
		assertFalse(VecMath2D.isNear(0, 0, 10, 0, 13, 0, 2));
		// a new bond from (0,0) away from the bond to (10,0) is 120 degrees off, length 10
		Dimension p = VecMath2D.createPointAuto(new Dimension(0, 0), new Dimension(10, 0), 10);
		// At 120 degrees with length 10 the offsets are -5 and 8.66, and 8.66 becomes 8, so the
		// result is truncated rather than rounded.
		assertEquals(-5, p.width);
		assertEquals(8, Math.abs(p.height));
		// between two bonds: opposite to their bisector
		Dimension q = VecMath2D.createPointAuto(new Dimension(0, 0), new Dimension(10, 0), new Dimension(0, 10), 10);
		// 10 divided by the square root of 2 is 7.07, which truncates to 7 on each axis.
		assertEquals(new Dimension(-7, -7), q);
	}

	public void testPolygonD() {
		// Triangle with corners (-10,-10), (-2,-10) and (-6,-2), all in negative coordinates;
		// (-9,-3) lies left of the left edge and (-1,-5) right of the right edge.
		PolygonD tri = new PolygonD(new double[] {-10, -2, -6}, new double[] {-10, -10, -2}, 3);
		assertTrue(tri.inside(-6, -8));
		assertTrue(tri.inside(new Vector2D(-6, -4)));
		assertFalse(tri.inside(-9, -3));
		assertFalse(tri.inside(-1, -5));
		// Square from 0 to 4 on each axis; (5,2) lies just outside its right side.
		PolygonD sq = new PolygonD(new double[] {0, 4, 4, 0}, new double[] {0, 0, 4, 4}, 4);
		assertTrue(sq.inside(2, 2));
		assertFalse(sq.inside(5, 2));
	}
}
