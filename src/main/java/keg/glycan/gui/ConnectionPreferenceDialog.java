/*
 * Shows a modal dialog that sets the bond style and colour of the selected connections of a
 * GlycanCanvas, or of its current connection when nothing is selected. The static show(Point,
 * GlycanCanvas) keeps one instance, disposing the previous dialog before building a new one, and
 * show(Point) loads the starting values, places the dialog and blocks until it is hidden. A style
 * comes from either the typed text field or the choice list, and actionPerformed keeps only one of
 * them filled. The colour is held as the background of colorL, which the colour list, the colour
 * chooser and OK read or write through setColorOnPrefPanel.
 */
package keg.glycan.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import keg.common.tools.ColorManager;
import keg.glycan.Connection;

/**
 * Dialog For Edit Connection Color Preference
 */
public class ConnectionPreferenceDialog implements ActionListener {
  
  private JDialog jd;
  private GlycanCanvas cc;
  private JButton jd_ok, jd_cancel;

  private JComboBox cb2;
  private JLabel colorL;
  private JButton colorB;
  /**
   * Connections the OK button applies to, refilled on each show.
   */
  private Vector connections  = new Vector();
  private JComboBox colorCB;
  /**
   * Backs colorCB directly, so adding or removing the Others entry here changes the list shown.
   */
  Vector colors = new Vector();
  private JTextField styleL;;
  
  /**
   * Only one dialog exists at a time; show replaces it.
   */
  private static ConnectionPreferenceDialog connectionDialog = null;
  private static String _STYLE_NONE = "(none)";
  private static final String OTHERS = "Others";

  public static void show(Point p, GlycanCanvas gc) {
    if (connectionDialog != null) { connectionDialog.dispose();  connectionDialog = null; }
    connectionDialog = new ConnectionPreferenceDialog(gc);
    connectionDialog.show(p);
  }

  private void dispose() {
      jd.dispose();
  }
  
  public void show(Point p) {
    // getting Connect
    connections.removeAllElements();
    // Only Connection objects among the selected items are kept; other selected items are skipped.
    if (cc.editmode.selected.size() > 0) {
      for (int i = 0; i < cc.editmode.selected.size(); i++)  {
        if 	(cc.editmode.selected.elementAt(i) instanceof Connection )
          connections.addElement(cc.editmode.selected.elementAt(i));
      }
    } else 
      connections.addElement(cc.editmode.connection);

    // getting default value
    Connection c = cc.editmode.connection != null ? cc.editmode.connection : (Connection) connections.elementAt(0);

    setColorOnPrefPanel(c.getColor() != null ? c.getColor() : cc.blC);

    String bond = null;
    // getConnectionOrder decides which end's style comes first in the shown text, such as a1-2.
    if (cc.getConnectionOrder(c)) {
      bond = new StringBuffer().append(c.getStyleS1()).append("-").append(c.getStyleS2()).toString();
    } else {
      bond = new StringBuffer().append(c.getStyleS2()).append("-").append(c.getStyleS1()).toString();
    }
    // Both styles empty yields just the dash, shown as the none entry.
    if (bond.equals("-")) bond = _STYLE_NONE;
    cb2.setSelectedItem(bond);
    // setSelectedItem fires cb2's action, which clears styleL; a bond missing from the list leaves
    // the selection unchanged, so it is put in the text field instead.
    if (!((String) cb2.getSelectedItem()).equals(bond)) styleL.setText(bond);

    jd.pack();

    Dimension d = jd.getSize();
    // Widens the packed dialog to at least 250 pixels.
    d.width  = (d.width<250)? 250 : d.width;
    jd.setSize(d);

    // adjust the position
    Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Placed 70 pixels right of p; if that passes the right screen edge it goes left of p, and if
    // it passes the bottom it is lifted, e.g. p.y 700, height 200, screen 768 gives 568.
    Point n = new Point(p.x + 70, p.y);
    if (sSize.width  < n.x + d.width)  n.x = p.x - d.width;
    if (sSize.height < n.y + d.height) n.y -= (n.y + d.height) - sSize.height;
    
    jd.setLocation(n);
    // Selects the edited connections so they are highlighted while the dialog is open.
    for (int i = 0; i < connections.size(); i++)
      ((Connection) connections.elementAt(i)).select();
    cc.repaint();
    // The dialog is modal, so this returns only after OK or cancel hides it.
    jd.show();
  }

  private ConnectionPreferenceDialog(GlycanCanvas gc) {
    cc = gc;
    // Always true for a freshly built instance, so every construction builds the whole panel.
    if (jd == null) {
      jd = new JDialog(cc.parentG.kegF,true);
      jd.setTitle("Connection Preferences Dialog");
      jd.getContentPane().setLayout(new BorderLayout(5, 5));

      JPanel jp = new JPanel();
      jp.setLayout(new GridLayout(3, 2, 5, 5));

      // key editor style
      jp.add(new JLabel("Style Type (Key Input):"));
      JPanel editPnl = new JPanel(new BorderLayout());
      styleL = new JTextField();
      editPnl.add(styleL, BorderLayout.CENTER);
      JLabel exL = new JLabel("example) a1-2");
      exL.setBorder(BorderFactory.createMatteBorder(0,2,0,2, (Color) null));
      editPnl.add(exL, BorderLayout.EAST);
      jp.add(editPnl);
      styleL.addActionListener(this);

      // type choice list
      jp.add(new JLabel("Style Type (Choice):"));
      cb2 = new JComboBox();
      Vector styles0 = cc.parentG.getEdgeTemplate();
      cb2.addItem(_STYLE_NONE);
      // First template entries are trimmed and filtered: blanks, "other" and entries starting with
      // EDGE are skipped.
      for (int k = 0; k < styles0.size(); k++) {
        String style = ((String) styles0.elementAt(k)).trim();
        if (style.length() > 0 
         	&& !style.equals("other") 
         	&& !style.startsWith("EDGE")	)
        cb2.addItem(style);
      }
      // The second and third templates are added without filtering.
      Vector styles1 = cc.parentG.getEdgeTemplate1();
      for (int k = 0; k < styles1.size(); k++) {
        String style = (String) styles1.elementAt(k);
        cb2.addItem(style);
      }
      Vector styles2 = cc.parentG.getEdgeTemplate2();
      for (int k = 0; k < styles2.size(); k++)
        cb2.addItem(styles2.elementAt(k));

      jp.add(cb2, BorderLayout.CENTER);
      cb2.addActionListener(this);


      // set color
      jp.add(new JLabel("Color :"));
      JPanel cjp = new JPanel();
      cjp.setLayout(new BorderLayout());

      initColor();
      colorCB = new JComboBox(colors);
      colorCB.setRenderer(new ListRendererColor());
      colorCB.addActionListener(this);
      colorCB.addPopupMenuListener(new MyPopupMenuListener());
      cjp.add(colorCB, BorderLayout.WEST);

      colorL = new JLabel("Color");
      colorL.setOpaque(true);
      cjp.add(colorL, BorderLayout.CENTER);
      colorB = new JButton("Choose a Color");
      colorB.addActionListener(this);
      cjp.add(colorB, BorderLayout.EAST);
      jp.add(cjp);

      jd.getContentPane().add(jp, BorderLayout.CENTER);
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      jd_ok = new JButton("OK");
      jd_ok.addActionListener(this);
      jd_cancel = new JButton("Canncel");
      jd_cancel.addActionListener(this);
      buttonPanel.add(jd_cancel);
      buttonPanel.add(jd_ok);
      jd.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }
  }

  // color coice
  private void initColor() {
    colors.addElement(Color.red);
    colors.addElement(Color.blue);
    colors.addElement(Color.green);
    colors.addElement(Color.yellow);
    colors.addElement(Color.gray);
    colors.addElement(Color.black);
  }

  /**
   * A null colour leaves the panel unchanged.
   */
  void setColorOnPrefPanel(Color c) {
    if (c != null) {
      colorL.setBackground(c);
      // Foreground and background match, so the label shows as a plain colour swatch.
      colorL.setForeground(c);
      boolean newColor = true;
      // check Others and add if necessary
      colors.remove(OTHERS);
      for (int i = 0; i < colors.size(); i++) {
        Color color = (Color) colors.elementAt(i);
        if (c.equals(color)) {
          colorCB.setSelectedItem(color);
          newColor = false;
          break;
        }
      }
      if (newColor == true) {
        colors.addElement(OTHERS);
        colorCB.setSelectedItem(OTHERS);
      }
    }

  }

  // event handler
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src.equals(styleL)) {
      String str = styleL.getText();
      // Resetting cb2 fires its action, which clears styleL, so the typed text is saved and put
      // back.
      cb2.setSelectedIndex(0);
      styleL.setText(str);
    } else if (src.equals(cb2)) {
      styleL.setText("");
    } else if (src.equals(colorCB)) {
      // Choosing the Others string is ignored; only Color entries change the colour.
      if	(colorCB.getSelectedItem() instanceof Color)	{
        setColorOnPrefPanel(ColorManager.check((Color) colorCB.getSelectedItem()));
      }
    } else if (src.equals(colorB)) {
      // The chooser opens on the current colour.
      setColorOnPrefPanel(ColorManager.check(JColorChooser.showDialog(cc.parentG.kegF, "Choose a Color", colorL.getBackground())));
    } else if (src.equals(jd_cancel)) {
  	jd.hide();
    } else if (src.equals(jd_ok)) {
      Color color = colorL.getBackground();
      String style = styleL.getText();
      // Typed text wins; otherwise the list choice is used, and the none entry means an empty
      // style.
      if (style.equals("")) {
        style = (String) cb2.getSelectedItem();
        if (style.equals(_STYLE_NONE)) style = "";
      }
      // The same style and colour go to every collected connection.
      for (int i = 0; i < connections.size(); i++) {
        Connection connection = (Connection) connections.elementAt(i);
        cc.setConnectionStyle(connection, style);
        connection.setColor(color);
      }
      jd.hide();
      cc.repaint();
    }
  }

  class MyPopupMenuListener implements PopupMenuListener {
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      // remove Others; the list opens on the chosen colour, so closing it without a pick keeps it
      colors.remove(OTHERS);
      colorCB.setSelectedItem(colorL.getBackground());
    }
    public void	popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
    public void popupMenuCanceled(PopupMenuEvent e) {}
  }
  class ListRendererColor extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object c, int idx,
    boolean selected, boolean cellHasFocus) {
      if   (c instanceof Color)   {
        // Colours are listed by the name ColorManager gives them; the Others entry shows its own
        // text.
        setText(ColorManager.c2s((Color) c));
        setOpaque(false);
      }	else	 {
        setText(c.toString());
        setOpaque(false);
      }
      return this;
    }
  }

}
