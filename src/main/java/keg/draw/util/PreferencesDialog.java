/*
 * Shows a modeless tabbed dialog of preference panels, each wrapped in a scroll pane as one tab.
 * Apply passes every panel's values on through its setParam, in the order the panels were added,
 * then repaints the owner frame. Cancel only hides the dialog. Each call to open tells every panel
 * to open before the dialog is shown.
 */
package keg.draw.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class PreferencesDialog extends JDialog implements ActionListener {
	private JTabbedPane baseP;
	private JButton prefs_okB;
	private JButton prefs_cancelB;
	private Vector panels = new Vector();
	private Frame frame;
	public static boolean MAC_OS_X = false;
	
	public PreferencesDialog(Frame frame) {

		// The dialog has no owner and is not modal; the given frame is kept only for centering and
		// for the repaint after Apply.
		super((Frame) null, false);
		this.frame = frame;
		init();
	}

	private void init() {
		setTitle("Preferences");
		baseP = new JTabbedPane();

		this.getContentPane().add(baseP, BorderLayout.CENTER);
		
		JPanel buttonP = new JPanel();
		buttonP.setLayout(new FlowLayout(FlowLayout.RIGHT));
		prefs_cancelB = new JButton("Cancel");
		prefs_cancelB.addActionListener(this);
		buttonP.add(prefs_cancelB);
		prefs_okB = new JButton("Apply");
		prefs_okB.addActionListener(this);
		buttonP.add(prefs_okB);
		this.getContentPane().add(buttonP, BorderLayout.SOUTH);

		this.setSize(300, 200);
	}

	public void addPanel(IPrefPanel p) {
		// The panel is cast to Component, so every IPrefPanel passed here must also be a Swing
		// component; tab order follows call order.
		JScrollPane scroll = new JScrollPane((Component) p);
		panels.addElement(p);
		baseP.add(p.getTitle(), scroll);
	}

	IPrefPanel getPanel(int i) {
		return (IPrefPanel) panels.elementAt(i);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == prefs_okB) {
			setParam();
			hide();
		} else if (src == prefs_cancelB) {
			hide();
		}
	}

	public void setParam() {
		for (int i = 0; i < panels.size(); i++) {
			getPanel(i).setParam();
		}
		frame.repaint();
	}
	
	public void open() {
		if (!this.isVisible()) {
			pack();
	        setSize(600, 500);
	        setResizable(true);
	        // center the dialog over the owner frame
	        Point p = frame.getLocation();
	        java.awt.Dimension fs = frame.getSize();
	        java.awt.Dimension ms = this.getSize();
	        // Example: a frame at (100, 100) sized 800x600 and a 600x500 dialog give (100+400-300,
	        // 100+300-250) = (200, 150).
	        setLocation(p.x + fs.width / 2 - ms.width / 2,
	                p.y + fs.height / 2 - ms.height / 2);
		}
		for (int i = 0; i < panels.size(); i++) {
			getPanel(i).open();
		}
		setResizable(false);
		setVisible(true);
	}
	
}
