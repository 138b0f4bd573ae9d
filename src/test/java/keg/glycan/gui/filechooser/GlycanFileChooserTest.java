/*
 * Checks the glycan file chooser in two steps, as its own comment says. First it checks that the
 * KCF filter accepts a KCF file and a directory but rejects a MOL file. Then it puts the chooser
 * in a frame and counts the dark pixels its preview accessory paints with nothing selected, with
 * the KCF file selected and with the MOL file selected. All painting and selection run on the
 * event thread through invokeAndWait.
 */
package keg.glycan.gui.filechooser;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;

import keg.glycan.DEBT;

/**
 * L5: GlycanFileChooser.main opens a modal chooser and exits, so this runs the same chooser
 * embedded in a window: its KCF filter and its preview of the selected file.
 */
public class GlycanFileChooserTest {

	/** Dark pixels in the middle of the preview, away from the text line at its top. */
	static int inked(GlycanFileView v) throws Exception {
		// The image takes the view's current size, so the view must already be laid out; a zero
		// width or height makes BufferedImage throw.
		BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = img.getGraphics();
			v.paint(g);
			g.dispose();
		});
		int n = 0;
		// Only the blue byte is tested, and the scan skips 40 px at each side and the top 60 and
		// bottom 20 rows.
		for (int x = 40; x < v.getWidth() - 40; x++)
			for (int y = 60; y < v.getHeight() - 20; y++)
				if ((img.getRGB(x, y) & 0xff) < 128) n++;
		return n;
	}

	@Test
	public void filterAndPreview() throws Exception {
		File dir = new File("target/kegdraw-test");
		dir.mkdirs();
		File kcf = new File(dir, "preview.kcf");
		Files.write(kcf.toPath(), ("ENTRY       G1                          Glycan\nNODE        2\n"
				+ "            1   GlcNAc      0     0\n            2   Man       -10     0\n"
				+ "EDGE        1\n            1     2:b1    1:4\n///\n").getBytes(StandardCharsets.UTF_8));
		File mol = new File(dir, "preview.mol");
		Files.write(mol.toPath(), "x\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n".getBytes());

		DEBT.init("GlycanDraw", "GlycanDraw.ini");
		GlycanFileChooser fc = new GlycanFileChooser();
		FileFilter filter = null;
		for (FileFilter f : fc.getChoosableFileFilters()) {
			if (f instanceof KCFFilter) filter = f;
		}
		assertNotNull(filter);
		assertTrue(filter.accept(kcf) && filter.accept(dir));
		assertFalse(filter.accept(mol));

		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.getContentPane().add(fc);
				frame.pack();
				frame.setVisible(true);
			});
			GlycanFileView view = (GlycanFileView) fc.getAccessory();
			// Polls up to 50 times, 100 ms apart (5 s), until the preview is on screen and sized.
			for (int i = 0; i < 50 && !view.isShowing(); i++) Thread.sleep(100);
			assertEquals(0, inked(view));
			SwingUtilities.invokeAndWait(() -> fc.setSelectedFile(kcf));
			assertTrue(inked(view) > 20);
			SwingUtilities.invokeAndWait(() -> fc.setSelectedFile(mol));
			assertEquals(0, inked(view));
		} finally {
			// Runs in finally, so the window is closed even when an assertion fails.
			frame.dispose();
		}
	}
}
