/*
 * Hosts the glycan drawing editor: a panel that builds a toolbar of image buttons and a
 * GlycanCanvas with scroll bars, and keeps the current Reaction plus an EditMode that both the
 * toolbar and the canvas read and write. Toolbar presses arrive in activateCB, which switches
 * EditMode.operation and takes undo snapshots; checkButton then sets every button's state from
 * that operation. Text structures come in through resolveString and GlycanInterpreter and are
 * bounded and positioned by adjustCoordinate. They go out through GlycanDescriptor for saving,
 * copying, LINUCS export and the unsaved-change check against prevGlycanStruct. Image export and
 * printing paint the reaction into an off-screen BufferedImage, and the node and edge template
 * lists are read from and written back to local text files. init must build the canvas and toolbar
 * before updateDatam runs, because updateDatam sets button states and hands the reaction to the
 * canvas.
 */
package keg.glycan.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import keg.IEditTool;
import keg.KegFrame;
import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.common.gui.AlertDialog;
import keg.common.gui.ButtonActivatable;
import keg.common.gui.GraphicButton;
import keg.common.gui.GraphicButton2;
import keg.common.tools.VectorTool;
import keg.common.tools.service.DBGETService;
import keg.common.tools.service.GlycosciencesService;
import keg.common.tools.service.LigandDBService;
import keg.draw.util.PropertiesManager;
import keg.glycan.Bracket;
import keg.glycan.Connection;
import keg.glycan.DEBT;
import keg.glycan.EditMode;
import keg.glycan.Glycan;
import keg.glycan.Reaction;
import keg.glycan.Unit;
import keg.glycan.gui.filechooser.GlycanFileChooser;
import keg.glycan.io.ChemObjectDescriptor;
import keg.glycan.io.GlycanDescriptor;
import keg.glycan.io.GlycanInterpreter;
import keg.script.Kcf_Manager;

/**
 * Implements ButtonActivatable so that every GraphicButton created here reports presses back
 * through activateCB. The constructor registers the panel as its own key and component listener.
 */
public class GlycanPanel extends Panel implements ButtonActivatable, IEditTool,
                                                  KeyListener, ComponentListener {
  /**
   * Button id outside the tool range. activateCB maps it to kegF.changetab(1), and in
   * createButtonPanel only the first mode button carries it.
   */
  public static final int TO_MOL = 101;
  /**
   * The structure being edited. Undo, open, setGlycan and setReaction replace this reference
   * outright, and the code that replaces it also passes the new object to canvas.setConteiner;
   * without that the canvas would keep drawing the old one.
   */
  public Reaction reaction = new Reaction();
  boolean OffScreen = true;
  Panel command_panel;

  public Scrollbar hscroll;
  public Scrollbar vscroll;
  int applet_width = 800;
  int applet_height = 550;
  int tarea_height = 0;
  int frame_margin = 3;
  int scrollwidth = 20;

  Font lFont;
  Font bFont;

  Vector choices = new Vector();
  Vector choices_label = new Vector();
  Vector choices_key = new Vector();
  Vector choices_name = new Vector();
  Vector choices_value = new Vector();
  Button button_save = null;
  Button button_search = null;
  Button button_reset = null;
  Button button_clear = null;
  Checkbox g_p_flag = null;

  String default_g_p = "0";
  String action_url = "";

  boolean allow_multi = false;
  boolean allow_bracket = false;
  boolean show_g_p_flag = false;
  int mode = 0;
  final int MODE_REGIST = 1;
  final int MODE_SEARCH = 2;

  Label label;
  Panel hint_undo;
  Panel hint_draw;
  Panel hint_erase;
  Panel hint_select;
  Panel hint_label;
  Panel hint_swap;
  Panel hint_bracket;
  Panel hint_chain;
  Panel hint_align_m, hint_align_c;
  Panel hint_arrange_h, hint_arrange_v;
  Panel hint_reform;
  Panel hint_grid;
  Panel hint_hint;
  Panel hint_template1, hint_template2, hint_template3, hint_template4;

  Label label_undo;
  Label label_draw;
  Label label_erase;
  Label label_select;
  Label label_label;
  Label label_swap;
  Label label_bracket;
  Label label_chain;
  Label label_align_m, label_align_c;
  Label label_arrange_h, label_arrange_v;
  Label label_reform;
  Label label_grid;
  Label label_hint;
  Label label_template1, label_template2, label_template3, label_template4;
  Font hint_font = new Font("Helvetica", Font.PLAIN, 10);
  Color hint_bg = new Color(204, 204, 255);



  /**
   * Slots are indexed by the No_ constants, not by the tool ids. Each add_ method writes its
   * button into the slot whose No_ constant matches; for example, add_edge fills slot 1 (No_DRAW)
   * while its tool id is DRAW.
   */
  public GraphicButton[] graphicButton = new GraphicButton[18];
  /**
   * Its status divided by 3 picks the selection shape: statuses 0 to 2 mean rectangle and 3 to 5
   * mean lasso. In add_select the first three of its six images are the select set and the last
   * three the lasso set.
   */
  public GraphicButton2[] graphicButton2 = new GraphicButton2[1]; // Select and Lasso
  int icon_W = 23, icon_H = 23;
  /**
   * Tool ids passed to activateCB, mouseIn and mouseOut. The values skip 8 to 10, 16, 17 and 20,
   * and they are not the array slots listed further down.
   */
  public final static int NO_ACTION    = -1;
  public final static int UNDO         = 0;
  public final static int DRAW         = 1;
  public final static int ERASE        = 2;
  public final static int SELECT       = 3; // Select
  public final static int LABEL        = 4;
  public final static int SWAP         = 5;
  public final static int BRACKET      = 6;
  public final static int CHAIN        = 7;
  public final static int ALIGN_M      = 11;
  public final static int ALIGN_C      = 12;
  public final static int ARRANGE_H    = 13;
  public final static int ARRANGE_V    = 14;
  public final static int REFORM       = 15;
  public final static int GRID         = 18;
  public final static int HINT         = 19;
  public final static int TEMPLATE_1   = 21;
  public final static int TEMPLATE_2   = 22;
  public final static int TEMPLATE_3   = 23;
  public final static int TEMPLATE_4   = 24;







  /**
   * Indices into graphicButton. No_SELECT reuses 0 but indexes graphicButton2, which holds the
   * single select/lasso button.
   */
  final static int No_UNDO = 0;
  final static int No_DRAW = 1;
  final static int No_ERASE = 2;
  final static int No_BRACKET = 3;
  final static int No_LABEL = 4;
  final static int No_REFORM = 5;
  final static int No_SWAP = 6;
  final static int No_ALIGN_M = 7;
  final static int No_ARRANGE_H = 8;
  final static int No_ALIGN_C = 9;
  final static int No_ARRANGE_V = 10;
  final static int No_GRID = 11;
  final static int No_HINT = 12;
  final static int No_TEMPLATE_4 = 13;
  final static int No_TEMPLATE_1 = 14;
  final static int No_TEMPLATE_2 = 15;
  final static int No_CHAIN   = 16;
  final static int No_TEMPLATE_3 = 17;
  final static int No_SELECT    = 0;

  /**
   * Each tool keeps three images loaded from its plain, _r and _m files. select_img holds six: the
   * rectangle set followed by the lasso set.
   */
  Image[] undo_img = new Image[3];
  Image[] draw_img = new Image[3];
  Image[] erase_img = new Image[3];
  Image[] select_img = new Image[6]; // Select
  Image[] label_img = new Image[3];
  Image[] swap_img = new Image[3];
  Image[] bracket_img = new Image[3];
  Image[] chain_img = new Image[3];
  Image[] align_m_img = new Image[3];
  Image[] align_c_img = new Image[3];
  Image[] arrange_h_img = new Image[3];
  Image[] arrange_v_img = new Image[3];
  Image[] reform_img = new Image[3];
  Image[] grid_img = new Image[3];
  Image[] hint_img = new Image[3];
  Image[] template1_img = new Image[3];
  Image[] template2_img = new Image[3];
  Image[] template3_img = new Image[3];
  Image[] template4_img = new Image[3];

  /**
   * The canvas receives this same object in init. The operation, selection, grid and hint flags,
   * undo snapshots and save file name all live here, so the panel and the canvas see each other's
   * changes.
   */
  EditMode editmode;
  /**
   * When false, updateDatam and setGlycan call setNoCategoryAll on the parsed reaction.
   */
  boolean reaction_mode = false;
  /**
   * Node label lists filled by readGlycanTemplate or the reset methods. Only the first list gets
   * the padding entries: a leading blank, then other, NODE1 and NODE2.
   */
  Vector glycan_template = new Vector();
  Vector glycan_template1 = new Vector();
  Vector glycan_template2 = new Vector();
  /**
   * Edge label lists, laid out like the node lists; only the first gets the padding entries: a
   * leading blank, then other, EDGE1 and EDGE2.
   */
  Vector edge_template = new Vector();
  Vector edge_template1 = new Vector();
  Vector edge_template2 = new Vector();

  public GlycanCanvas canvas;

  protected KegFrame kegF;

  /**
   * Supplies the menu bar and receives the checkMI, quit and preferences calls delegated near the
   * end of this class.
   */
  private GlycanInterface glycanPI; // MI : Macro Interface
  public LigandDBService ligandDB;
  private DBGETService dbgetDB;
  private GlycosciencesService glycosciencesDB;

  /**
   * Description of the structure as last loaded or saved; isSavingNeeded compares describeGlycan()
   * with it. null means there is no baseline, so any drawn structure counts as unsaved.
   */
  private String prevGlycanStruct = null;
  AlertDialog alertDialog = null;
  int answer_dialog = 0;

  /**
   * Holds parameters such as entry, public_flag and structure. The constructor hands this same
   * table to the LigandDBService and DBGETService, and clearParameter empties it.
   */
  private Hashtable pTable = new Hashtable();

  public final static String EXPORTTYPE_LINUCS = "LINUCS";
  public final static String EXPORTTYPE_LINUCS_INDENT = "LINUCS_INDENT";
  public final static String EXPORTTYPE_IMAGE_PNG = "IMAGE_PNG";

  /**
   * Each flag lets confirmWarningThing ask its bracket question once. A flag turns false after its
   * check passes, and saveFile and getGlycan set both back to true when they finish. That way the
   * repeated check inside getGlycan during a save does not ask twice.
   */
  private boolean warningFlag1 = true;
  private boolean warningFlag2 = true;

  GlycanFileChooser gfc;
  String title = "";

  /**
   * Registers the panel as its own key and component listener and creates the helper services
   * around the shared pTable. It then builds the whole UI through doEdit.
   */
  public GlycanPanel(KegFrame f) {
    super();
    this.kegF = f;

    this.addKeyListener(this);
    this.addComponentListener(this);

    glycanPI = new GlycanInterface(this, kegF);
    ligandDB = new LigandDBService(kegF, pTable, null, this);
    dbgetDB = new DBGETService(kegF, pTable, null, this);
    glycosciencesDB = new GlycosciencesService(kegF, this);

    doEdit();
    new Thread(new Mythread());
  }

  /**
   * init is synchronized as well, so the same monitor is taken twice on one thread; Java monitors
   * are reentrant, so this does not block.
   */
  private synchronized void doEdit() {
    init();
  }

  /**
   * Takes the stored snapshot and stores the current reaction in its place, so Undo acts as a swap
   * between two states. The restored reaction is handed to the canvas before its label sizes are
   * measured.
   */
  protected void doUndo() {
    int undo_operation = editmode.undo_operation;
    Reaction undo = editmode.getUNDO();
    editmode.setUNDO(reaction);
    reaction = undo;
    canvas.setConteiner(reaction);
    // Label sizes are recomputed with the canvas fonts on the restored reaction before register
    // and refine run on it.
    reaction.setLabelSize(this.getGraphics(), this.canvas.lFont, this.canvas.lFont1, this.canvas.lFont2, this.canvas.fHeight_discount);
    // changing mode by undo
    switch (undo_operation) {
      // Only a snapshot taken in Select mode changes the tool. Any other recorded operation leaves
      // the current tool in place, and the closing checkButton in activateCB sets the buttons
      // again.
      case SELECT:
        graphicButton2[0].setStatus(1);
        editmode.operation = undo_operation;
        break;

      default:
        break;
    }
    // register ties editmode to the restored reaction; refine and resetArea then run on the
    // restored state before the repaint.
    reaction.register(editmode);
    reaction.refine(); // glycan
    editmode.resetArea();
    canvas.repaint();
  }

  /**
   * Runs for every toolbar press. clearButton first switches the mode buttons off, the case
   * changes editmode.operation and lights its own button, and the closing checkButton recomputes
   * all states from editmode.operation. So even a case that only sets the operation ends with the
   * right button lit. Ids without a case, such as NO_ACTION, reach only clearButton and
   * checkButton.
   */
  public void activateCB(int i) { // i = id of the pushed button
    clearButton();
    switch (i) {
      case UNDO:
        doUndo();
        break;

      case DRAW:
        // finish an unfinished node label first
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }
        // A snapshot is stored only when the drawing holds at least one unit or bracket, so
        // switching tools on an empty canvas keeps whatever snapshot was there before.
        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }

        editmode.operation = DRAW;
        // select(false) and clear drop the current selection, so the new tool starts with nothing
        // selected.
        reaction.select(false);
        editmode.clear();
        graphicButton[No_DRAW].setStatus(1);
        canvas.repaint();
        break;

      case ERASE:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }
        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }
        reaction.select(false);
        editmode.clear();
        editmode.operation = ERASE;
        // blanch1 is cleared by Erase, Label and Select, but not by Draw, Bracket, Chain, Swap or
        // the templates.
        editmode.blanch1 = null;

        graphicButton[No_ERASE].setStatus(1);
        canvas.repaint();
        break;

      case BRACKET:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }
        // edit operation codes of bracket, chain, swap and templates differ from the button ids
        editmode.operation = EditMode.operation_BRACKET;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_BRACKET].setStatus(1);
        canvas.repaint();
        break;

      case LABEL:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }
        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }

        editmode.operation = LABEL;
        editmode.blanch1 = null;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_LABEL].setStatus(1);
        canvas.repaint();
        break;

      // Like Bracket, Chain changes the operation without storing an undo snapshot.
      case CHAIN:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }

        editmode.operation = EditMode.operation_CHAIN;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_CHAIN].setStatus(1);
        canvas.repaint();
        break;
      case SWAP:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }
        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }

        editmode.operation = EditMode.operation_SWAP;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_SWAP].setStatus(1);
        canvas.repaint();
        break;

      // Calls clearButton again after cancelling a label edit, then lights the select button and
      // reads its status to choose the shape. For example, a status of 4 gives 4 / 3 = 1, which is
      // lasso. mouseIn then refreshes the hint text to the chosen shape.
      case SELECT: // Select
        editmode.resetArea();
        canvas.repaint();
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }
        clearButton();
        editmode.operation = SELECT;
        editmode.blanch1 = null;

        graphicButton2[0].setStatus(1);
        switch (graphicButton2[0].getStatus()/3) {
          case 0:
            editmode.select_mode = EditMode.select_RECT;
            break;
          case 1:
            editmode.select_mode = EditMode.select_LASSO;
            break;
        }
        mouseIn(SELECT);
        break;


      // The align and arrange cases go straight to their methods, and each of those stores its own
      // undo snapshot.
      case ALIGN_M:
        aling_M();
        break;

      case ALIGN_C:
        aling_C();
        break;

      case ARRANGE_H:
        arrange_H();
        break;

      case ARRANGE_V:
        arrange_V();
        break;

      // Describes the structure in simple, undo mode and lets Kcf_Manager rewrite it. Only a
      // reFormat result of 0 loads the rewritten text; any other result leaves the drawing as it
      // is. The snapshot is stored here, so setGlycan is told not to store another. Both branches
      // return early after their own checkButton.
      case REFORM:
        {
          String glycan = getGlycan(true, true);
          Kcf_Manager manager = new Kcf_Manager(glycan);
          int re = manager.reFormat();
          switch (re) {
            case 0:
              String kcf = manager.getKcfFormat();
              editmode.setUNDO(reaction);
              editmode.flag_edit = true;
              setGlycan(kcf, false);
              checkButton();
              return;
            default:
              checkButton();
              return;
          }
        }

      // Takes the mode from the Grid button's current status. clearButton leaves the Grid and Hint
      // buttons alone, so the status read here is the one the press left.
      case GRID:
        if (graphicButton[No_GRID].getStatus() == 0) {
          editmode.gridmode = false;
        } else {
          editmode.gridmode = true;
        }
        canvas.repaint();
        break;

      // Hint mode only changes what mouseIn does, so nothing needs repainting.
      case HINT:
        if (graphicButton[No_HINT].getStatus() == 0) {
          editmode.hintmode = false;
        } else {
          editmode.hintmode = true;
        }
        break;

      case TEMPLATE_1:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }

        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }
        editmode.operation = EditMode.operation_TEMPLATE1;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_TEMPLATE_1].setStatus(1);
        canvas.repaint();
        break;

      case TEMPLATE_2:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }

        if ((0 < editmode.unit_count) || (0 < editmode.bracket_count)) {
          editmode.setUNDO(reaction);
        }
        editmode.operation = EditMode.operation_TEMPLATE2;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_TEMPLATE_2].setStatus(1);
        canvas.repaint();
        break;

      case TEMPLATE_3:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }



        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }
        editmode.operation = EditMode.operation_TEMPLATE3;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_TEMPLATE_3].setStatus(1);
        canvas.repaint();
        break;

      case TEMPLATE_4:
        if ((editmode.status == EditMode.status_LABEL) || (editmode.status == EditMode.status_LABEL_INPUT)) {
          canvas.cancelUnitLabel();
        }

        if (0 < editmode.unit_count || 0 < editmode.bracket_count) {
          editmode.setUNDO(reaction);
        }
        editmode.operation = EditMode.operation_TEMPLATE4;
        reaction.select(false);
        editmode.clear();
        graphicButton[No_TEMPLATE_4].setStatus(1);
        canvas.repaint();
        break;

      // Switches the frame to its tab 1 and leaves the drawing as it is.
      case TO_MOL:
        kegF.changetab(1);
        break;
    }
    checkButton();
  }

  /**
   * Spaces the selected units evenly in y between the smallest and largest DY. Only Units take
   * part; connections and brackets in the selection are skipped. It needs at least two selected
   * units: with one, the gap division is by zero, and with a selection holding no Unit the first
   * elementAt call fails.
   */
  public void arrange_V() {
    editmode.setUNDO(reaction);
    int scale = editmode.getScale();
    Vector v = new Vector();
    if (0 < editmode.selected.size()) {
      for (int i = 0; i < editmode.selected.size(); i++) {
        Object o = editmode.selected.elementAt(i);
        if (o instanceof Unit) v.addElement(o);
      }
      int length = v.size();
      // Exchange sort by DY, ascending; afterwards v.elementAt(0) has the smallest DY and the last
      // element the largest.
      for (int i = 0; i < length - 1; i++) {
        for (int j = i + 1; j < length; j++) {
          if (((Unit)v.elementAt(i)).DY(scale) > ((Unit)v.elementAt(j)).DY(scale))
            VectorTool.swap(v, i, j);
        }
      }
      // Arrange Vertical
      int basePoint, endPoint, distance;
      basePoint = ((Unit)v.elementAt(0)).DY(scale);
      endPoint  = ((Unit)v.elementAt(length-1)).DY(scale);
      // Example: DY values 10, 40 and 100 give distance (100 - 10) / 2 = 45, so the targets are
      // 10, 55 and 100. In grid mode with scale 20 the gap floors to 40, giving targets 10, 50 and
      // 90.
      distance  = (endPoint - basePoint) / (length - 1);
      if (editmode.gridmode) {
        distance = (distance / scale) * scale;
      }
      // The two moves together leave the unit at basePoint + distance * i. The second amount is
      // measured after the first move, so whichever sign moveInternal gives to y, the net shift is
      // the target minus the starting DY, as long as each call shifts DY by exactly its amount.
      for (int i = 0; i < v.size(); i++) {
        Object o = v.elementAt(i);
        ((Unit)o).moveInternal(
          0,
          basePoint + distance * i - ((Unit)o).DY(scale),
          scale
        );
        ((Unit)o).moveInternal(
          0,
          ((Unit)o).DY(scale) - basePoint - (distance * i),
          scale
        );
      }
    }
    editmode.resetArea();
    canvas.repaint();
  }

  /**
   * Spaces the selected units evenly in x, anchored at the rightmost one: unit i goes to endPoint
   * - distance * (count - 1 - i). Example: DX 0, 10 and 25 give distance 25 / 2 = 12 and targets
   * 1, 13 and 25, so the integer remainder moves the leftmost unit. It needs at least two selected
   * units, as arrange_V does.
   */
  public void arrange_H() {
    editmode.setUNDO(reaction);
    int scale = editmode.getScale();
    Vector v = new Vector();
    if (0 < editmode.selected.size()) {
      for (int i = 0; i < editmode.selected.size(); i++) {
        Object o = editmode.selected.elementAt(i);
        if (o instanceof Unit) v.addElement(o);
      }
      int length = v.size();
      for (int i = 0; i < length - 1; i++) {
        for (int j = i + 1; j < length; j++) {
          if (((Unit)v.elementAt(i)).DX(scale) > ((Unit)v.elementAt(j)).DX(scale))
            VectorTool.swap(v, i, j);
        }
      }
      // Arrange Horizontal
      int basePoint, endPoint, distance;
      basePoint = ((Unit)v.elementAt(0)).DX(scale);
      endPoint  = ((Unit)v.elementAt(length - 1)).DX(scale);
      distance  = (endPoint - basePoint) / (length - 1);
      if (editmode.gridmode) {
        distance = (distance / scale) * scale;
      }
      // A positive x amount moves right, as the right-arrow handling shows, so target minus DX
      // puts the unit on its target.
      for (int i = 0; i < v.size(); i++) {
        Object o = v.elementAt(i);
        ((Unit) o).moveInternal(
          endPoint - distance * ((length - 1) - i) - ((Unit) o).DX(scale),
          0,
          scale
        );
      }
    }
    editmode.resetArea();
    canvas.repaint();
  }

  /**
   * Lines the selected units up on one x, the mean DX, floored to a multiple of the scale in grid
   * mode. Example: DX 10, 20 and 45 give 75 / 3 = 25, or 20 with grid scale 10. A selection with
   * no Unit leaves count at 0, and the division throws ArithmeticException.
   */
  public void aling_C() {
    editmode.setUNDO(reaction);
    int scale = editmode.getScale();
    int sumX = 0;
    int count = 0;

    if (0 < editmode.selected.size()) {
      for (int i = 0; i < editmode.selected.size(); i++) {
        Object o = editmode.selected.elementAt(i);
        if (o instanceof Unit) {
          count++;
          sumX += ((Unit) o).DX(scale);
        }
      }
      int dx = sumX / count;
      if (editmode.gridmode) {
        dx = (dx / scale) * scale;
      }
      for (int i = 0; i < editmode.selected.size(); i++) {
        Object o = editmode.selected.elementAt(i);
        if (o instanceof Unit) {
          ((Unit) o).moveInternal(dx - ((Unit) o).DX(scale), 0, scale);
        }
      }
    }
    editmode.resetArea();
    canvas.repaint();
  }

  /**
   * Lines the selected units up on one y, the mean DY, floored to a multiple of the scale in grid
   * mode. A selection with no Unit leaves count at 0, and the division throws ArithmeticException.
   */
  public void aling_M() {
    editmode.setUNDO(reaction);
    int scale = editmode.getScale();
    int sumY = 0;
    int count = 0;

    if (0 < editmode.selected.size()) {
      for (int i = 0; i < editmode.selected.size(); i++) {
        Object o = editmode.selected.elementAt(i);
        if (o instanceof Unit) {
          count++;
          sumY += ((Unit)o).DY(scale);
        }
      }
      int dy = sumY / count;
      if (editmode.gridmode)
        dy = (dy / scale) * scale;
      // The amount is DY minus the target because a positive y amount moves a unit up, as the
      // up-arrow key uses it, so each unit ends at dy.
      for (int i = 0; i < editmode.selected.size(); i++) {
        Object o = editmode.selected.elementAt(i);
        if (o instanceof Unit) {
          ((Unit)o).moveInternal(0, ((Unit)o).DY(scale) - dy, scale);
        }
      }
    }
    editmode.resetArea();
    canvas.repaint();
  }

  /**
   * Shows a tool's hint by growing its one-pixel panel to the preferred size of its label, and
   * only while hint mode is on; mouseOut shrinks it back.
   */
  public void mouseIn(int act) {
    if (!editmode.hintmode) return;
    switch (act) {
      case UNDO:
        hint_undo.resize(hint_undo.preferredSize());
        hint_undo.layout();
        break;
      case DRAW:
        hint_draw.resize(hint_draw.preferredSize());
        hint_draw.layout();
        break;
      case ERASE:
        hint_erase.resize(hint_erase.preferredSize());
        hint_erase.layout();
        break;
      case SELECT:  // Select
        // The select hint text follows the current shape before resizing, because the label width
        // depends on the text.
        switch (graphicButton2[0].getStatus()/3) {
          case 0:
            label_select.setText("Select : Rectangle");
            break;
          case 1:
            label_select.setText("Select : Lasso");
            break;
        }
        label_select.resize(label_select.preferredSize());
        hint_select.resize(hint_select.preferredSize());
        hint_select.layout();
        break;
      case LABEL:
        hint_label.resize(hint_label.preferredSize());
        hint_label.layout();
        break;
      case SWAP:
        hint_swap.resize(hint_swap.preferredSize());
        hint_swap.layout();
        break;
      case BRACKET:
        hint_bracket.resize(hint_bracket.preferredSize());
        hint_bracket.layout();
        break;
      case CHAIN:
        hint_chain.resize(hint_chain.preferredSize());
        hint_chain.layout();
        break;

      case ALIGN_M:
        hint_align_m.resize(hint_align_m.preferredSize());
        hint_align_m.layout();
        break;
      case ALIGN_C:
        hint_align_c.resize(hint_align_c.preferredSize());
        hint_align_c.layout();
        break;
      case ARRANGE_H:
        hint_arrange_h.resize(hint_arrange_h.preferredSize());
        hint_arrange_h.layout();
        break;
      case ARRANGE_V:
        hint_arrange_v.resize(hint_arrange_v.preferredSize());
        hint_arrange_v.layout();
        break;
      case REFORM:
        hint_reform.resize(hint_reform.preferredSize());
        hint_reform.layout();
        break;
      case GRID:
        hint_grid.resize(hint_grid.preferredSize());
        hint_grid.layout();
        break;

      case HINT:
        hint_hint.resize(hint_hint.preferredSize());
        hint_hint.layout();
        break;

      case TEMPLATE_1:
        hint_template1.resize(hint_template1.preferredSize());
        hint_template1.layout();
        break;
      case TEMPLATE_2:
        hint_template2.resize(hint_template2.preferredSize());
        hint_template2.layout();
        break;
      case TEMPLATE_3:
        hint_template3.resize(hint_template3.preferredSize());
        hint_template3.layout();
        break;
      case TEMPLATE_4:
        hint_template4.resize(hint_template4.preferredSize());
        hint_template4.layout();
        break;
    }
  }

  /**
   * Returns a hint panel to icon width by one pixel, the size each add_ method starts it at. It
   * runs even with hint mode off, so a hint opened before the mode changed still closes.
   */
  public void mouseOut(int act) {
    switch (act) {
      case UNDO:
        hint_undo.resize(icon_W, 1);
        break;
      case DRAW:
        hint_draw.resize(icon_W, 1);
        break;
      case ERASE:
        hint_erase.resize(icon_W, 1);
        break;
      case SELECT:
        hint_select.resize(icon_W, 1); // Select
        break;
      case LABEL:
        hint_label.resize(icon_W, 1);
        break;
      case SWAP:
        hint_swap.resize(icon_W, 1);
        break;
      case BRACKET:
        hint_bracket.resize(icon_W, 1);
        break;
      case CHAIN:
        hint_chain.resize(icon_W, 1);
        break;

      case ALIGN_M:
        hint_align_m.resize(icon_W, 1);
        break;
      case ALIGN_C:
        hint_align_c.resize(icon_W, 1);
        break;
      case ARRANGE_H:
        hint_arrange_h.resize(icon_W, 1);
        break;
      case ARRANGE_V:
        hint_arrange_v.resize(icon_W, 1);
        break;
      case REFORM:
        hint_reform.resize(icon_W, 1);
        break;
      case GRID:
        hint_grid.resize(icon_W, 1);
        break;
      case HINT:
        hint_hint.resize(icon_W, 1);
        break;
      case TEMPLATE_1:
        hint_template1.resize(icon_W, 1);
        break;
      case TEMPLATE_2:
        hint_template2.resize(icon_W, 1);
        break;
      case TEMPLATE_3:
        hint_template3.resize(icon_W, 1);
        break;
      case TEMPLATE_4:
        hint_template4.resize(icon_W, 1);
        break;
    }
  }

  /**
   * Switches the mode buttons off and sets Reform to status 2, the value checkButton uses when
   * Reform cannot run. Grid and Hint are left alone so their on/off state survives mode changes;
   * slots 7 to 10 are not touched either.
   */
  void clearButton() {
    graphicButton[No_UNDO].setStatus(0);
    graphicButton[No_DRAW].setStatus(0);
    graphicButton[No_ERASE].setStatus(0);
    graphicButton[No_BRACKET].setStatus(0);
    graphicButton[No_LABEL].setStatus(0);
    graphicButton[No_REFORM].setStatus(2);
    graphicButton[No_SWAP].setStatus(0);
    graphicButton[No_TEMPLATE_1].setStatus(0);
    graphicButton[No_TEMPLATE_2].setStatus(0);
    graphicButton[No_TEMPLATE_3].setStatus(0);
    graphicButton[No_TEMPLATE_4].setStatus(0);
    graphicButton[No_CHAIN].setStatus(0);
    graphicButton2[0].setStatus(0); // Select ->Rectangle
  }

  /**
   * Saving is needed only when hasDrawnObject is true and either there is no baseline (null) or
   * the current description differs from prevGlycanStruct. An empty-string baseline, as set by
   * clearParameter, differs from any non-empty description.
   */
  public boolean isSavingNeeded() {
    if (hasDrawnObject()) {
      if (prevGlycanStruct == null) {
        // if reaction has glycan drawn, it is need to save.
        return true;
      } else if (!prevGlycanStruct.equals(describeGlycan())) {
        // the structure has changed since it was loaded or saved.
        return true;
      }
    }
    return false;
  }

  // This function is called when isSavingNeeded is called.
  public boolean hasDrawnObject() {
    // With allow_multi and allow_bracket both false, this is true only when the reaction holds at
    // least one object and no brackets, so a drawing with a bracket never reports unsaved changes.
    // Setting allow_multi drops the object-count condition, and setting allow_bracket drops the
    // bracket condition.
    if (
      (allow_multi || reaction.objectNum() >= 1)
      && (allow_bracket || reaction.bracketNum() <= 0)
    ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Rebuilds every button state from the model: Reform from the bracket and object counts, Grid
   * and Hint from the editmode flags, and the single lit mode button from editmode.operation. The
   * switch mixes tool ids (DRAW, ERASE, SELECT, LABEL) with EditMode operation codes. Java rejects
   * duplicate case constants, so those codes must differ from the tool ids.
   */
  public void checkButton() {

    // Reform is available only for structures without brackets
    if ((reaction.bracketNum() > 0) || (reaction.objectNum() == 0)) {
      graphicButton[No_REFORM].setStatus(2);
    } else{
      graphicButton[No_REFORM].setStatus(0);
    }

    graphicButton[No_DRAW].setStatus(0);
    graphicButton[No_ERASE].setStatus(0);
    graphicButton2[0].setStatus(0); // Select
    graphicButton[No_LABEL].setStatus(0);
    graphicButton[No_CHAIN].setStatus(0);
    graphicButton[No_BRACKET].setStatus(0);
    graphicButton[No_TEMPLATE_1].setStatus(0);
    graphicButton[No_TEMPLATE_2].setStatus(0);
    graphicButton[No_TEMPLATE_3].setStatus(0);
    graphicButton[No_TEMPLATE_4].setStatus(0);
    graphicButton[No_GRID].setStatus(editmode.gridmode ? 1 : 0);
    graphicButton[No_HINT].setStatus(editmode.hintmode ? 1 : 0);
    switch (editmode.operation) {
      case DRAW: // Draw
        graphicButton[No_DRAW].setStatus(1);
        break;
      case ERASE: // Erase
        graphicButton[No_ERASE].setStatus(1);
        break;
      case SELECT:
        graphicButton2[0].setStatus(1); // Select
        break;
      case LABEL:
        graphicButton[No_LABEL].setStatus(1);
        break;
      case EditMode.operation_CHAIN:
        graphicButton[No_CHAIN].setStatus(1);
        break;
      case EditMode.operation_BRACKET:
        graphicButton[No_BRACKET].setStatus(1);
        break;
      case EditMode.operation_TEMPLATE1:
        graphicButton[No_TEMPLATE_1].setStatus(1);
        break;
      case EditMode.operation_TEMPLATE2:
        graphicButton[No_TEMPLATE_2].setStatus(1);
        break;
      case EditMode.operation_TEMPLATE3:
        graphicButton[No_TEMPLATE_3].setStatus(1);
        break;
      case EditMode.operation_TEMPLATE4:
        graphicButton[No_TEMPLATE_4].setStatus(1);
        break;
    }
  }

//############################################################################
  public void alertCB(int i, int o) {
  }

  public void valuechangeCB(int i, Checkbox cb) {
  }

  /**
   * Refreshes the toolbar after a menu action and always returns false.
   */
  public boolean menuCB(int i) {
    clearButton();
    canvas.repaint();
    checkButton();

    return false;
  }

  /**
   * flag_edit is cleared by saving, opening and resetStructure, and set by Reform.
   */
  public boolean isEdit() {
    return editmode.flag_edit;
  }

  public boolean changeCB(int i) {
    return false;
  }

//############################################################################

  private Panel createButtonPanel() {
    // Vertical offset of the first tool row inside the bottom panel.
    int kk = 0;

    Panel panel = new Panel(new BorderLayout());
    Color IO_background = new Color(221, 221, 221);
    Panel p_io = new Panel();
    p_io.setBackground(IO_background);
    panel.setBackground(IO_background);
    {
      // p_io uses FlowLayout, which ignores the BorderLayout.CENTER constraint passed when
      // pp_first is added.
      p_io.setLayout(new FlowLayout(FlowLayout.LEFT, frame_margin, frame_margin));
      Image[]mode_glycan1 = new Image[3];
      Image[]mode_glycan2 = new Image[3];
      Image[]mode_glycan3 = new Image[3];
      Image[]mode_glycan4 = new Image[3];
      int icon_W = 23, icon_H = 23;
      GraphicButton[] b_btn = new GraphicButton[4];

      Panel pp_first = new Panel();
      pp_first.setLayout(new GridLayout(2, 2, 0, 0));
      // Each mode image load is wrapped so that a failure only prints a message. The single image
      // fills all three states of the button.
      try {
        int k = 0;
        mode_glycan1[k] = getImage("/etc/glycan/images/mode_glycan-" + String.valueOf(k+1) + ".gif");
        mode_glycan1[k+1] = mode_glycan1[k];
        mode_glycan1[k+2] = mode_glycan1[k];
      } catch (Exception e) {
        System.out.println("Can not find icon image of \"DRAW MODE\".");
      }
      // Only the first mode button carries an action (TO_MOL). The other three use NO_ACTION,
      // which activateCB ignores apart from refreshing button states.
      b_btn[0] = new GraphicButton(icon_W, icon_H, mode_glycan1, TO_MOL, this);
      pp_first.add(b_btn[0]);

      try {
        int k = 0;
        mode_glycan2[k] = getImage("/etc/glycan/images/mode_glycan-" + String.valueOf(k+2) + ".gif");
        mode_glycan2[k+1] = mode_glycan2[k];
        mode_glycan2[k+2] = mode_glycan2[k];
      } catch (Exception e) {
        System.out.println("Can not find icon image of \"DRAW MODE\".");
      }
      b_btn[1] = new GraphicButton(icon_W, icon_H, mode_glycan2, NO_ACTION, this);
      pp_first.add(b_btn[1]);

      try {
        int k = 0;
        mode_glycan3[k] = getImage("/etc/glycan/images/mode_glycan-" + String.valueOf(k+3) + ".gif");
        mode_glycan3[k+1] = mode_glycan3[k];
        mode_glycan3[k+2] = mode_glycan3[k];
      } catch (Exception e) {
        System.out.println("Can not find icon image of \"DRAW MODE\".");
      }
      b_btn[2] = new GraphicButton(icon_W, icon_H, mode_glycan3, NO_ACTION, this);
      pp_first.add(b_btn[2]);

      try {
        int k = 0;
        mode_glycan4[k] = getImage("/etc/glycan/images/mode_glycan-" + String.valueOf(k+4) + ".gif");
        mode_glycan4[k+1] = mode_glycan4[k];
        mode_glycan4[k+2] = mode_glycan4[k];
      } catch (Exception e) {
        System.out.println("Can not find icon image of \"DRAW MODE\".");
      }
      b_btn[3] = new GraphicButton(icon_W, icon_H, mode_glycan4, NO_ACTION, this);
      pp_first.add(b_btn[3]);

      p_io.add(pp_first, BorderLayout.CENTER);
// mode end

      panel.add(p_io, BorderLayout.NORTH);
    }
{
      // Absolute layout: each add_ method places its button at frame_margin plus a column offset
      // of 0 or icon_W, with its hint panel just below. Rows are icon_H apart starting at y = 3,
      // so with icon_H 23 they fall at 3, 26, 49, 72, 95 and 118, then at 147 and 170 after the
      // extra 6-pixel gap.
      Panel p_buttom = new Panel((LayoutManager)null);
      int height = 0;
      int ll = 0;

      ll = 0;
      height = kk + frame_margin;
      add_template1(p_buttom, height, ll);
      add_select(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      add_chain(p_buttom, height, ll);
      add_erace(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      add_template4(p_buttom, height, ll);
      add_label(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      add_template2(p_buttom, height, ll);
      add_edge(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      add_template3(p_buttom, height, ll);
      add_bracket(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      // The Undo button sits alone in the right column; the left cell of this row stays empty.
      add_undo(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      height += 6;
      add_grid(p_buttom, height, ll);
      // ll is not advanced here, but ll + icon_W gives the same right-column offset as in the
      // other rows.
      add_reform(p_buttom, height, (ll+icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      add_hint(p_buttom, height, ll);
      add_swap(p_buttom, height, (ll+=icon_W));

      // next row
      ll = 0;
      height = height + icon_H;
      height += 6;

      // Sized to two icon columns plus a margin on each side: 23 * 2 + 3 * 2 = 52 pixels wide.
      p_buttom.resize((icon_W * 2) + frame_margin * 2, 300);
      panel.add(p_buttom, BorderLayout.CENTER);
    }
    return(panel);
  }

  /**
   * The add_ methods share one pattern. Each loads its plain, _r and _m images, creates the button
   * under its tool id in its graphicButton slot and places it. It then adds a hint panel directly
   * under the button: a label with a black one-pixel border, kept one pixel tall until mouseIn
   * grows it.
   */
  private void add_undo(Panel p, int h, int l) {
    {
      int k = 0;
      undo_img[k] = getImage("/etc/glycan/images/undo.gif");
      undo_img[k+1] = getImage("/etc/glycan/images/undo_r.gif");
      undo_img[k+2] = getImage("/etc/glycan/images/undo_m.gif");
    }
    graphicButton[0] = new GraphicButton(icon_W, icon_H - 1, undo_img, UNDO, this, false);
    p.add(graphicButton[0]);
    graphicButton[0].move(frame_margin + l, h);
    graphicButton[0].resize(icon_W, icon_H - 1);
    hint_undo = new Panel();
    hint_undo.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_undo.setBackground(Color.black);
    label_undo = new Label(" Undo    ");
    label_undo.setFont(hint_font);
    label_undo.setBackground(hint_bg);
    hint_undo.add(label_undo);
    p.add(hint_undo);
    // A y of h + icon_H - 1 is the bottom edge of the button, which is icon_H - 1 tall.
    hint_undo.move(frame_margin + l, h + icon_H - 1);
    hint_undo.resize(icon_W, 1);
  }
  private void add_select(Panel p, int h, int l) {
    { // Select
      int k = 0;
      select_img[k] = getImage("/etc/glycan/images/select.gif");
      select_img[k+1] = getImage("/etc/glycan/images/select_r.gif");
      select_img[k+2] = getImage("/etc/glycan/images/select_m.gif");
      select_img[k+3] = getImage("/etc/glycan/images/lasso.gif");
      select_img[k+4] = getImage("/etc/glycan/images/lasso_r.gif");
      select_img[k+5] = getImage("/etc/glycan/images/lasso_m.gif");
    }
    // GraphicButton2 takes six images and, unlike the GraphicButton calls, no trailing boolean.
    graphicButton2[0] = new GraphicButton2(icon_W, icon_H - 1, select_img, SELECT, this);
    p.add(graphicButton2[0]);
    graphicButton2[0].move(frame_margin + l, h);
    graphicButton2[0].resize(icon_W, icon_H - 1);
    hint_select = new Panel();
    hint_select.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_select.setBackground(Color.black);
    label_select = new Label(" Select : Rectangle");
    label_select.setFont(hint_font);
    label_select.setBackground(hint_bg);
    hint_select.add(label_select);
    p.add(hint_select);
    hint_select.move(frame_margin + l, h + icon_H - 1);
    hint_select.resize(icon_W, 1);
  }
  private void add_edge(Panel p, int h, int l) {
    {
      int k = 0;
      draw_img[k] = getImage("/etc/glycan/images/edge.gif");
      draw_img[k+1] = getImage("/etc/glycan/images/edge_r.gif");
      draw_img[k+2] = getImage("/etc/glycan/images/edge_m.gif");
    }
    // The Edge button carries the DRAW id and lives in slot 1 (No_DRAW).
    graphicButton[1] = new GraphicButton(icon_W, icon_H - 1, draw_img, DRAW, this, true);
    p.add(graphicButton[1]);
    graphicButton[1].move(frame_margin + l, h);
    graphicButton[1].resize(icon_W, icon_H - 1);
    hint_draw = new Panel();
    hint_draw.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_draw.setBackground(Color.black);
    label_draw = new Label(" Edge    ");
    label_draw.setFont(hint_font);
    label_draw.setBackground(hint_bg);
    hint_draw.add(label_draw);
    p.add(hint_draw);
    hint_draw.move(frame_margin + l, h + icon_H - 1);
    hint_draw.resize(icon_W, 1);
  }
  private void add_erace(Panel p, int h, int l) {
    {
      int k = 0;
      erase_img[k] = getImage("/etc/glycan/images/erase.gif");
      erase_img[k+1] = getImage("/etc/glycan/images/erase_r.gif");
      erase_img[k+2] = getImage("/etc/glycan/images/erase_m.gif");
    }
    graphicButton[2] = new GraphicButton(icon_W, icon_H - 1, erase_img, ERASE, this, true);
    p.add(graphicButton[2]);
    graphicButton[2].move(frame_margin + l, h);
    graphicButton[2].resize(icon_W, icon_H - 1);
    hint_erase = new Panel();
    hint_erase.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_erase.setBackground(Color.black);
    label_erase = new Label(" Erase   ");
    label_erase.setFont(hint_font);
    label_erase.setBackground(hint_bg);
    hint_erase.add(label_erase);
    p.add(hint_erase);
    hint_erase.move(frame_margin + l, h + icon_H - 1);
    hint_erase.resize(icon_W, 1);
  }
  private void add_bracket(Panel p, int h, int l) {
    {
      int k = 0;
      bracket_img[k] = getImage("/etc/glycan/images/bracket.gif");
      bracket_img[k+1] = getImage("/etc/glycan/images/bracket_r.gif");
      bracket_img[k+2] = getImage("/etc/glycan/images/bracket_m.gif");
    }
    // Created with the full icon_H but resized to icon_H - 1 like the other buttons.
    graphicButton[3] = new GraphicButton(icon_W, icon_H, bracket_img, BRACKET, this, true);
    p.add(graphicButton[3]);
    graphicButton[3].move(frame_margin + l, h);
    graphicButton[3].resize(icon_W, icon_H - 1);
    hint_bracket = new Panel();
    hint_bracket.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_bracket.setBackground(Color.black);
    label_bracket = new Label(" Bracket ");
    label_bracket.setFont(hint_font);
    label_bracket.setBackground(hint_bg);
    hint_bracket.add(label_bracket);
    p.add(hint_bracket);
    hint_bracket.move(frame_margin + l, h + icon_H - 1);
    hint_bracket.resize(icon_W, 1);
  }
  private void add_label(Panel p, int h, int l) {
    {
      int k = 0;
      label_img[k] = getImage("/etc/glycan/images/label.gif");
      label_img[k+1] = getImage("/etc/glycan/images/label_r.gif");
      label_img[k+2] = getImage("/etc/glycan/images/label_m.gif");
    }
    graphicButton[4] = new GraphicButton(icon_W, icon_H - 1, label_img, LABEL, this, true);
    p.add(graphicButton[4]);
    graphicButton[4].move(frame_margin + l, h);
    graphicButton[4].resize(icon_W, icon_H - 1);
    hint_label = new Panel();
    hint_label.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_label.setBackground(Color.black);
    label_label = new Label(" Node    ");
    label_label.setFont(hint_font);
    label_label.setBackground(hint_bg);
    hint_label.add(label_label);
    p.add(hint_label);
    hint_label.move(frame_margin + l, h + icon_H - 1);
    hint_label.resize(icon_W, 1);
  }

  private void add_swap(Panel p, int h, int l) {
    {
      int k = 0;
      swap_img[k] = getImage("/etc/glycan/images/swap-blanch.gif");
      swap_img[k+1] = getImage("/etc/glycan/images/swap-blanch_r.gif");
      swap_img[k+2] = getImage("/etc/glycan/images/swap-blanch_m.gif");
    }
    // Slot 6 matches No_SWAP.
    graphicButton[6] = new GraphicButton(icon_W, icon_H - 1, swap_img, SWAP, this, true);
    p.add(graphicButton[6]);
    graphicButton[6].move(frame_margin + l, h);
    graphicButton[6].resize(icon_W, icon_H - 1);
    hint_swap = new Panel();
    hint_swap.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_swap.setBackground(Color.black);
    label_swap = new Label(" Swap    ");
    label_swap.setFont(hint_font);
    label_swap.setBackground(hint_bg);
    hint_swap.add(label_swap);
    p.add(hint_swap);
    hint_swap.move(frame_margin + l, h + icon_H - 1);
    hint_swap.resize(icon_W, 1);
  }

  private void add_reform(Panel p, int h, int l) {
    {
      int k = 0;
      reform_img[k] = getImage("/etc/glycan/images/reform.gif");
      reform_img[k+1] = getImage("/etc/glycan/images/reform_r.gif");
      reform_img[k+2] = getImage("/etc/glycan/images/reform_m.gif");
    }
    // Slot 5 matches No_REFORM, the slot that clearButton and checkButton set to 2 or 0.
    graphicButton[5] = new GraphicButton(icon_W, icon_H - 1, reform_img, REFORM, this, false);
    p.add(graphicButton[5]);
    graphicButton[5].move(frame_margin + l, h);
    graphicButton[5].resize(icon_W, icon_H - 1);
    hint_reform = new Panel();
    hint_reform.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_reform.setBackground(Color.black);
    label_reform = new Label(" Reform ");
    label_reform.setFont(hint_font);
    label_reform.setBackground(hint_bg);
    hint_reform.add(label_reform);
    p.add(hint_reform);
    hint_reform.move(frame_margin + l, h + icon_H - 1);
    hint_reform.resize(icon_W, 1);
  }

  /**
   * Places the same-x align button (ALIGN_C, slot 9) and the vertical-spacing button (ARRANGE_V,
   * slot 10) side by side on row h, each with its hint panel.
   */
  private void add_arrange2(Panel p, int h) {
    {
      int k = 0;
      align_c_img[k] = getImage("/etc/glycan/images/align_center.gif");
      align_c_img[k+1] = getImage("/etc/glycan/images/align_center_r.gif");
      align_c_img[k+2] = getImage("/etc/glycan/images/align_center_m.gif");
    }
    graphicButton[9] = new GraphicButton(icon_W, icon_H - 1, align_c_img, ALIGN_C, this, false);
    p.add(graphicButton[9]);
    graphicButton[9].move(frame_margin, h);
    graphicButton[9].resize(icon_W, icon_H - 1);
    hint_align_c = new Panel();
    hint_align_c.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_align_c.setBackground(Color.black);
    label_align_c = new Label(" Valign ");
    label_align_c.setFont(hint_font);
    label_align_c.setBackground(hint_bg);
    hint_align_c.add(label_align_c);
    p.add(hint_align_c);
    hint_align_c.move(frame_margin, h + icon_H - 1);
    hint_align_c.resize(icon_W, 1);

    { // arrange_v_img
      int k = 0;
      arrange_v_img[k] = getImage("/etc/glycan/images/arrange_vertical.gif");
      arrange_v_img[k+1] = getImage("/etc/glycan/images/arrange_vertical_r.gif");
      arrange_v_img[k+2] = getImage("/etc/glycan/images/arrange_vertical_m.gif");
    }
    graphicButton[10] = new GraphicButton(icon_W, icon_H - 1, arrange_v_img, ARRANGE_V, this, false);
    p.add(graphicButton[10]);
    graphicButton[10].move(frame_margin + icon_W, h);
    graphicButton[10].resize(icon_W, icon_H - 1);
    hint_arrange_v = new Panel();
    hint_arrange_v.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_arrange_v.setBackground(Color.black);
    label_arrange_v = new Label(" Vequal ");
    label_arrange_v.setFont(hint_font);
    label_arrange_v.setBackground(hint_bg);
    hint_arrange_v.add(label_arrange_v);
    p.add(hint_arrange_v);
    hint_arrange_v.move(frame_margin + icon_W, h + icon_H - 1);
    hint_arrange_v.resize(icon_W, 1);

  }
  /**
   * Places ALIGN_M in slot 7 and ARRANGE_H in slot 8 side by side on row h, laid out as in
   * add_arrange2.
   */
  private void add_arrange1(Panel p, int h) {
    {
      int k = 0;
      align_m_img[k] = getImage("/etc/glycan/images/align_middle.gif");
      align_m_img[k+1] = getImage("/etc/glycan/images/align_middle_r.gif");
      align_m_img[k+2] = getImage("/etc/glycan/images/align_middle_m.gif");
    }
    graphicButton[7] = new GraphicButton(icon_W, icon_H - 1, align_m_img, ALIGN_M, this, false);
    p.add(graphicButton[7]);
    graphicButton[7].move(frame_margin, h);
    graphicButton[7].resize(icon_W, icon_H - 1);
    hint_align_m = new Panel();
    hint_align_m.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_align_m.setBackground(Color.black);
    label_align_m = new Label(" Halign ");
    label_align_m.setFont(hint_font);
    label_align_m.setBackground(hint_bg);
    hint_align_m.add(label_align_m);
    p.add(hint_align_m);
    hint_align_m.move(frame_margin, h + icon_H - 1);
    hint_align_m.resize(icon_W, 1);

    { // arrange_h_img
      int k = 0;
      arrange_h_img[k] = getImage("/etc/glycan/images/arrange_horizontal.gif");
      arrange_h_img[k+1] = getImage("/etc/glycan/images/arrange_horizontal_r.gif");
      arrange_h_img[k+2] = getImage("/etc/glycan/images/arrange_horizontal_m.gif");
    }
    graphicButton[8] = new GraphicButton(icon_W, icon_H - 1, arrange_h_img, ARRANGE_H, this, false);
    p.add(graphicButton[8]);
    graphicButton[8].move(frame_margin + icon_W, h);
    graphicButton[8].resize(icon_W, icon_H - 1);
    hint_arrange_h = new Panel();
    hint_arrange_h.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_arrange_h.setBackground(Color.black);
    label_arrange_h = new Label(" Hequal ");
    label_arrange_h.setFont(hint_font);
    label_arrange_h.setBackground(hint_bg);
    hint_arrange_h.add(label_arrange_h);
    p.add(hint_arrange_h);
    hint_arrange_h.move(frame_margin + icon_W, h + icon_H - 1);
    hint_arrange_h.resize(icon_W, 1);

  }
  /**
   * Slot 11 matches No_GRID, the slot that checkButton keeps in step with editmode.gridmode.
   */
  private void add_grid(Panel p, int h, int l) {
    {
      int k = 0;
      grid_img[k] = getImage("/etc/glycan/images/grid.gif");
      grid_img[k+1] = getImage("/etc/glycan/images/grid_r.gif");
      grid_img[k+2] = getImage("/etc/glycan/images/grid_m.gif");
    }
    graphicButton[11] = new GraphicButton(icon_W, icon_H - 1, grid_img, GRID, this, true);
    p.add(graphicButton[11]);
    graphicButton[11].move(frame_margin + l, h);
    graphicButton[11].resize(icon_W, icon_H - 1);
    hint_grid = new Panel();
    hint_grid.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_grid.setBackground(Color.black);
    label_grid = new Label(" Grid    ");
    label_grid.setFont(hint_font);
    label_grid.setBackground(hint_bg);
    hint_grid.add(label_grid);
    p.add(hint_grid);
    hint_grid.move(frame_margin + l, h + icon_H - 1);
    hint_grid.resize(icon_W, 1);
  }
  private void add_hint(Panel p, int h, int l) {
    {
      int k = 0;
      hint_img[k] = getImage("/etc/glycan/images/hint.gif");
      hint_img[k+1] = getImage("/etc/glycan/images/hint_r.gif");
      hint_img[k+2] = getImage("/etc/glycan/images/hint_m.gif");
    }
    graphicButton[12] = new GraphicButton(icon_W, icon_H - 1, hint_img, HINT, this, true);
    p.add(graphicButton[12]);
    graphicButton[12].move(frame_margin + l, h);
    graphicButton[12].resize(icon_W, icon_H - 1);
    hint_hint = new Panel();
    hint_hint.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_hint.setBackground(Color.black);
    label_hint = new Label(" Hint    ");
    label_hint.setFont(hint_font);
    label_hint.setBackground(hint_bg);
    hint_hint.add(label_hint);
    p.add(hint_hint);
    hint_hint.move(frame_margin + l, h + icon_H - 1);
    hint_hint.resize(icon_W, 1);
  }

  /**
   * Slot 13 matches No_TEMPLATE_4; the template slots are not in template order.
   */
  private void add_template4(Panel p, int h, int l) {
    {
      int k = 0;
      template4_img[k] = getImage("/etc/glycan/images/gt.gif");
      template4_img[k+1] = getImage("/etc/glycan/images/gt_r.gif");
      template4_img[k+2] = getImage("/etc/glycan/images/gt_m.gif");
    }
    graphicButton[13] = new GraphicButton(icon_W, icon_H - 1, template4_img, TEMPLATE_4, this, true);
    p.add(graphicButton[13]);
    graphicButton[13].move(frame_margin + l, h);
    graphicButton[13].resize(icon_W, icon_H - 1);
    hint_template4 = new Panel();
    hint_template4.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_template4.setBackground(Color.black);
    label_template4 = new Label(" Template4    ");
    label_template4.setFont(hint_font);
    label_template4.setBackground(hint_bg);
    hint_template4.add(label_template4);
    p.add(hint_template4);
    hint_template4.move(frame_margin + l, h + icon_H - 1);
    hint_template4.resize(icon_W, 1);
  }
  /**
   * Slot 14 matches No_TEMPLATE_1.
   */
  private void add_template1(Panel p, int h, int l) {
    {
      int k = 0;
      template1_img[k] = getImage("/etc/glycan/images/dumbbell.gif");
      template1_img[k+1] = getImage("/etc/glycan/images/dumbbell_r.gif");
      template1_img[k+2] = getImage("/etc/glycan/images/dumbbell_m.gif");
    }
    graphicButton[14] = new GraphicButton(icon_W, icon_H - 1, template1_img, TEMPLATE_1, this, true);
    p.add(graphicButton[14]);
    graphicButton[14].move(frame_margin + l, h);
    graphicButton[14].resize(icon_W, icon_H - 1);
    hint_template1 = new Panel();
    hint_template1.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_template1.setBackground(Color.black);
    label_template1 = new Label(" Template1    ");
    label_template1.setFont(hint_font);
    label_template1.setBackground(hint_bg);
    hint_template1.add(label_template1);
    p.add(hint_template1);
    hint_template1.move(frame_margin + l, h + icon_H - 1);
    hint_template1.resize(icon_W, 1);
  }

  /**
   * Slot 15 matches No_TEMPLATE_2.
   */
  private void add_template2(Panel p, int h, int l) {
    {
      int k = 0;
      template2_img[k] = getImage("/etc/glycan/images/twindent.gif");
      template2_img[k+1] = getImage("/etc/glycan/images/twindent_r.gif");
      template2_img[k+2] = getImage("/etc/glycan/images/twindent_m.gif");
    }
    graphicButton[15] = new GraphicButton(icon_W, icon_H - 1, template2_img, TEMPLATE_2, this, true);
    p.add(graphicButton[15]);
    graphicButton[15].move(frame_margin + l, h);
    graphicButton[15].resize(icon_W, icon_H - 1);
    hint_template2 = new Panel();
    hint_template2.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_template2.setBackground(Color.black);
    label_template2 = new Label(" Template2    ");
    label_template2.setFont(hint_font);
    label_template2.setBackground(hint_bg);
    hint_template2.add(label_template2);
    p.add(hint_template2);
    hint_template2.move(frame_margin + l, h + icon_H - 1);
    hint_template2.resize(icon_W, 1);
  }
  /**
   * Slot 16 matches No_CHAIN.
   */
  private void add_chain(Panel p, int h, int l) {
    {
      int k = 0;
      chain_img[k] = getImage("/etc/glycan/images/chain.gif");
      chain_img[k+1] = getImage("/etc/glycan/images/chain_r.gif");
      chain_img[k+2] = getImage("/etc/glycan/images/chain_m.gif");
    }
    graphicButton[16] = new GraphicButton(icon_W, icon_H - 1, chain_img, CHAIN, this, true);
    p.add(graphicButton[16]);
    graphicButton[16].move(frame_margin + l, h);
    graphicButton[16].resize(icon_W, icon_H - 1);
    hint_chain = new Panel();
    hint_chain.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_chain.setBackground(Color.black);
    label_chain = new Label(" Chain   ");
    label_chain.setFont(hint_font);
    label_chain.setBackground(hint_bg);
    hint_chain.add(label_chain);
    p.add(hint_chain);
    hint_chain.move(frame_margin + l, h + icon_H - 1);
    hint_chain.resize(icon_W, 1);
  }
  /**
   * Slot 17 matches No_TEMPLATE_3.
   */
  private void add_template3(Panel p, int h, int l) {
    {
      int k = 0;
      template3_img[k] = getImage("/etc/glycan/images/trident.gif");
      template3_img[k+1] = getImage("/etc/glycan/images/trident_r.gif");
      template3_img[k+2] = getImage("/etc/glycan/images/trident_m.gif");
    }
    graphicButton[17] = new GraphicButton(icon_W, icon_H - 1, template3_img, TEMPLATE_3, this, true);
    p.add(graphicButton[17]);
    graphicButton[17].move(frame_margin + l, h);
    graphicButton[17].resize(icon_W, icon_H - 1);
    hint_template3 = new Panel();
    hint_template3.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
    hint_template3.setBackground(Color.black);
    label_template3 = new Label(" Template3     ");
    label_template3.setFont(hint_font);
    label_template3.setBackground(hint_bg);
    hint_template3.add(label_template3);
    p.add(hint_template3);
    hint_template3.move(frame_margin + l, h + icon_H - 1);
    hint_template3.resize(icon_W, 1);
  }

  /**
   * Order matters here. editmode must exist before the canvas is constructed with it, and readIni
   * loads the preferences from which the grid spacing and fonts are parsed. createButtonPanel must
   * fill graphicButton before updateDatam, which sets button states. The fonts come from
   * DEBT.FONT_NAMES indexed by numeric preferences, so a non-numeric value throws
   * NumberFormatException.
   */
  public synchronized void init() {
    Dimension size = size();
    applet_width = size.width;
    applet_height = size.height;

    scrollwidth = 20;

    editmode = new EditMode();
    editmode.gridmode = false;
    editmode.hintmode = true;
    // Initial modes: grid off, hints on, rectangle selection.
    editmode.select_mode = EditMode.select_RECT;
    setLayout(new BorderLayout());
    setBackground(Color.white);

    readIni(whoamI());
    readGlycanTemplate(); // Template
    readEdgeTemplate();

    Panel pp_northo = new Panel(new BorderLayout());
    hscroll = new Scrollbar(Scrollbar.HORIZONTAL);
    vscroll = new Scrollbar(Scrollbar.VERTICAL);
    {
      canvas = new GlycanCanvas(this, editmode);
      pp_northo.add(canvas, BorderLayout.CENTER);
      pp_northo.add(vscroll, BorderLayout.EAST);
      pp_northo.add(hscroll, BorderLayout.SOUTH);
    }
    // The display scale is taken from the GRID_SPACING preference.
    canvas.setDispScale(Integer.parseInt(DEBT.pref.get("GRID_SPACING")));
    add(pp_northo, BorderLayout.CENTER);

    {
      lFont = new Font(
        DEBT.FONT_NAMES[Integer.parseInt(DEBT.pref.get("NODE_FONT"))],
        Integer.parseInt(DEBT.pref.get("NODE_STYLE")),
        Integer.parseInt(DEBT.pref.get("NODE_SIZE"))
      );
      bFont = new Font(
        DEBT.FONT_NAMES[Integer.parseInt(DEBT.pref.get("BRACKET_FONT"))],
        Integer.parseInt(DEBT.pref.get("BRACKET_STYLE")),
        Integer.parseInt(DEBT.pref.get("BRACKET_SIZE"))
      );
    }

    add(createButtonPanel(), BorderLayout.WEST);

    clearParameter();
    updateDatam();
  }

  /**
   * Loads the panel from its parameters. The title comes from entry, plus Public or Private in
   * staff builds when public_flag is present (1 means Public); for example, entry E with
   * public_flag 0 gives the title E Private. The structure comes from the structure parameter.
   * prevGlycanStruct becomes null, so any loaded structure counts as unsaved.
   */
  public void updateDatam() {
    String title = "";
    editmode.save_file = "";
    prevGlycanStruct = null;

    String entry = getParameter("entry");
    if (entry != null) {
      title += entry;
      String public_flag = getParameter("public_flag");
      if (KegFrame.FORSTAFF) {
        if (public_flag != null) {
          title += " " + (public_flag.equals("1") ? "Public" : "Private");
        }
      }
    }
    setTitle(title);

    // Reaction
    String reaction_str = getParameter("structure");

    updateDatam(reaction_str);
  }

  /**
   * A null or unparsable string leaves the new empty Reaction in place, because interpreteGlycan
   * returns null on failure. The tool follows the content: Select when there are objects, Draw
   * otherwise.
   */
  public void updateDatam(String reaction_str) {

    Reaction tmpReaction = new Reaction();
    if (reaction_str != null) {
      // This local reaction shadows the field; the field only changes inside setReaction.
      Reaction reaction = interpreteGlycan(reaction_str, tmpReaction);
      if (reaction != null) tmpReaction = reaction;
    }

    if (tmpReaction != null) {
      tmpReaction.refine();
      if (!reaction_mode) {
        tmpReaction.setNoCategoryAll();
      }
      adjustCoordinate(tmpReaction);
      setReaction(tmpReaction);
    }
    clearButton();
    if (reaction.objectNum() > 0) {
      graphicButton2[0].setStatus(1); // Select
      editmode.operation = SELECT;
    } else {
      graphicButton[No_DRAW].setStatus(1);
      editmode.operation = DRAW;
    }
    // checkButton below recomputes Reform, Grid and Hint from the reaction and editmode, so the
    // states set here hold only until it runs.
    graphicButton[No_REFORM].setStatus(2); // Reform

    graphicButton[No_GRID].setStatus(0); // Grid
    graphicButton[No_HINT].setStatus(1);  // Show hint
    canvas.setConteiner(reaction);
    checkButton();
    canvas.cancelUnitLabel();
  }

  /**
   * Looks up pTable, which is shared with the two database services; null when the key is absent.
   */
  private String getParameter(String key) {
    return((String)pTable.get(key));
  }

  private void setParameter(String key, String value) {
    pTable.put(key, value);
  }

  /**
   * Sets the baseline to an empty string rather than updateDatam's null. The callers in this class
   * follow it with updateDatam, which resets it to null.
   */
  private void clearParameter() {
    editmode.save_file = "";
    prevGlycanStruct = "";
    pTable.clear();
  }

  /**
   * Writes the KCF description to a file. Save As always asks for a name; plain Save asks only
   * when no file has been saved yet, and otherwise reuses editmode.save_file. When an entry
   * parameter exists and no file is set, the suggested name is the entry plus .kcf. Returns true
   * only when the file was written.
   */
  public boolean saveFile(boolean is_save_as) {
    canvas.cancelUnitLabel();
    reaction.centering(editmode.getScale());
    // confirmWarningThing may show up to two dialogs, and declining either one aborts the save.
    if (!confirmWarningThing()) {
      // The flags are reset on every early return, so the next save asks again.
      warningFlag1 = true;
      warningFlag2 = true;
      return false;
    }
    //save file 
    String fileName = null;
    String dirName  = null;
    FileDialog filedialog = null;;
    boolean isSuccess = false;

    if (is_save_as) {
      filedialog = new FileDialog(kegF, "", FileDialog.SAVE);
      if (editmode.save_file.length() == 0
          && getParameter("entry") != null && getParameter("entry").length() != 0) {
        filedialog.setFile(getParameter("entry") + ".kcf");
      }
      filedialog.show();
      fileName = filedialog.getFile();
      dirName  = filedialog.getDirectory();
    } else {
      if(editmode.save_file.length()==0) {
        filedialog = new FileDialog(kegF, "", FileDialog.SAVE);
        if (editmode.save_file.length() == 0
           && getParameter("entry") != null && getParameter("entry").length() != 0) {
          filedialog.setFile(getParameter("entry") + ".kcf");
        }
        filedialog.show();
        fileName = filedialog.getFile();
        dirName  = filedialog.getDirectory();
      } else {
        fileName = editmode.save_file;
        dirName = ""; // Here dir=""
      }
    }
    // A cancelled FileDialog gives a null file name, which ends the save here.
    if ((fileName == null) || (fileName.length() == 0)) {
      warningFlag1 = true;
      warningFlag2 = true;
      return false;
    }
    try {
      File file = null;
      // An empty dirName means fileName already holds the full path stored in editmode.save_file.
      if (0 < dirName.length()) {
        file = new File(dirName, fileName);
      } else {
        file = new File(fileName);
      }

      // append .kcf if the name does not end with it
      if (!file.exists() && !fileName.endsWith(".kcf")) {
        // The extension is added only when the chosen name does not exist as typed. A name abc
        // becomes abc.kcf, but an existing file called abc is kept and overwritten after
        // confirmation.
        if (0 < dirName.length()) {
          file = new File(dirName, fileName + ".kcf");
        } else {
          file = new File(fileName + ".kcf");
        }
      }
      if(file.exists()) {
        // With OK_CANCEL_OPTION the dialog returns OK_OPTION, which has the same value as
        // YES_OPTION, so this comparison accepts OK.
        if(JOptionPane.showConfirmDialog(kegF,
          "The File(" + file.getName() + ") exist! \n"
          + " Overwrite ?", "Overwrite ?", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
          warningFlag1 = true;
          warningFlag2 = true;
          return false;        
        }
      }
      // getGlycan repeats the warning check, but the first pass already cleared the flags, so no
      // dialog appears twice; getGlycan also sets the flags back to true.
      String so = getGlycan();
      if (so != null) {
        // createNewFile runs first because canWrite reports false for a file that does not exist
        // yet.
        file.createNewFile();
        if (file.canWrite()) {
          // getBytes() encodes with the platform's default charset.
          try (OutputStream os = new FileOutputStream(file)) {
            os.write(so.getBytes());
          }
          editmode.save_file = file.toString();
          editmode.flag_edit = false;
          // Storing the written text as the baseline makes isSavingNeeded false until the
          // structure changes.
          prevGlycanStruct = so;
          if (!is_save_as) {
            // Only plain Save retitles the frame; Save As leaves the title unchanged.
            kegF.setTitle("KegDraw/Glycan : " + editmode.save_file);
          }
          isSuccess = true;
        } else {
          new AlertDialog(kegF, 1, 1,
            "Can't save KCF file. Please check permission.", null, this, "Confirm");
          answer_dialog = 0;
        }
      }
    } catch (Exception e) {
      new AlertDialog(kegF, 1, 1,
        "I/O error occured. Can't save KCF file.", null, this, "Confirm");
      answer_dialog = 0;
    }
    return isSuccess;
  }

  /**
   * Asks for a target file with a suggested name. That is the entry plus the extension when an
   * entry exists and no KCF file is set, otherwise Untitled plus the extension, for example
   * Untitled.png for EXPORTTYPE_IMAGE_PNG.
   */
  public boolean exportFile(String exportType) {
    String extend = getExtendByType(exportType);
    String fileName = null;
    String dirName = null;
    FileDialog filedialog = null;

    filedialog = new FileDialog(kegF, "", FileDialog.SAVE);
    if (editmode.save_file.length() == 0
        && getParameter("entry") != null && getParameter("entry").length() != 0) {
      filedialog.setFile(getParameter("entry") + extend);
    } else {
      filedialog.setFile("Untitled" + extend);
    }
    filedialog.show();
    fileName = filedialog.getFile();
    dirName  = filedialog.getDirectory();
    return exportFile(exportType, fileName, extend, dirName);
  }

  /**
   * Writes one export: PNG through exportImage_PNG, everything else through exportGlycan,
   * overwriting an existing file without a prompt. fileName is checked first; a cancelled dialog
   * yields a null name, so dirName is used only when a name was chosen.
   */
  public boolean exportFile(String exportType, String fileName, String extend, String dirName) {
    boolean isSuccess = false;

    if ((fileName == null) || (fileName.length() <= 0)) return false;
    try {
      File file = null;
      if (0 < dirName.length()) {
        file = new File(dirName, fileName);
      } else {
        file = new File(fileName);
      }
      // append the extension if the name does not end with it
      if (!file.exists() && !fileName.endsWith(extend)) {
        // Same extension rule as saveFile: a name tree with extension .linucs becomes tree.linucs,
        // unless a file named tree already exists.
        if (0 < dirName.length()) {
          file = new File(dirName, fileName + extend);
        } else {
          file = new File(fileName + extend);
        }
      }
      file.createNewFile();
      if (file.canWrite()) {
        if (exportType.equals(EXPORTTYPE_IMAGE_PNG)) {
          exportImage_PNG(file);
        } else {
          String so = exportGlycan(exportType);
          try (OutputStream os = new FileOutputStream(file)) {
            os.write(so.getBytes());
          }
        }
        isSuccess = true;
      } else {
        new AlertDialog(kegF, 1, 1,
          "Can't save " + extend + " file. Please check permission.", null, this, "Confirm");
        answer_dialog = 0;
      }
    } catch (Exception e) {
      new AlertDialog(kegF, 1, 1,
        "I/O error occured. Can't save " + extend + " file.", null, this, "Confirm");
      answer_dialog = 0;
    }
    return isSuccess;
  }

  /**
   * Unknown types map to an empty extension, and exportGlycan returns an empty string for them.
   */
  private String getExtendByType(String exportType) {
    if (exportType.equals(EXPORTTYPE_LINUCS) || exportType.equals(EXPORTTYPE_LINUCS_INDENT)) {
      return ".linucs";
    } else if (exportType.equals(EXPORTTYPE_IMAGE_PNG)) {
      return ".png";
    } else {
      return "";
    }
  }

  /**
   * Round-trips the drawing through its description and GlycanInterpreter with shrinking switched
   * off, then asks the parsed copy for LINUCS. The flag passed to getLinucs is true only for
   * EXPORTTYPE_LINUCS_INDENT. A parse failure prints a stack trace and gives an empty string,
   * which exportFile still writes.
   */
  private String exportGlycan(String exportType) {
    if (exportType.equals(EXPORTTYPE_LINUCS) || exportType.equals(EXPORTTYPE_LINUCS_INDENT)) {
      canvas.cancelUnitLabel();
      reaction.centering(editmode.getScale());
      Vector v = resolveString(describeGlycan(true, false, reaction));
      GlycanInterpreter di = new GlycanInterpreter(v);
      di.setShrinkFlag(false);
      try {
        Reaction r = (Reaction)di.interpret(new Reaction());
        return r.getLinucs(!exportType.equals(EXPORTTYPE_LINUCS));
      } catch (UnmatchedChemConteiner e) {
        e.printStackTrace();
        return "";
      } catch (IllegalFormatException e) {
        e.printStackTrace();
        return "";
      }
    } else {
      return "";
    }
  }



  /**
   * Old AWT event path. Key releases are wrapped into a KeyEvent that carries evt.key as both key
   * code and character. Scroll bar events copy the bar's value into the matching canvas offset.
   * Returning false leaves the event unconsumed, so normal AWT dispatch continues.
   */
  public boolean handleEvent(Event evt) {
    switch (evt.id) {
      case Event.KEY_RELEASE:
      {
        KeyEvent e = new KeyEvent(
          this, evt.id, evt.when, evt.modifiers, evt.key, (char)evt.key);
        doKeyEvent(e, evt.key);
      }
      break;

      case Event.SCROLL_LINE_UP:
      case Event.SCROLL_LINE_DOWN:
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:
      case Event.SCROLL_ABSOLUTE:
      case Event.SCROLL_BEGIN:
      case Event.SCROLL_END:
      case 1021:
        // scroll bar
        if (evt.target==hscroll) {
          // The scroll value becomes the canvas offset directly, with no scaling.
          canvas.setHoffset(hscroll.getValue());
          canvas.repaint();
        }
        if (evt.target==vscroll) {
          canvas.setVoffset(vscroll.getValue());
          canvas.repaint();
        }
        break;
    }
    return false;
  }

/**
 * keyChar is evt.key when called from handleEvent, or the key code when called from keyReleased. 8
 * and 127 (backspace and delete) remove the selection, and Esc clears a selection in Select mode.
 * An unmodified v enters Select in staff builds, and the arrow keys move the selection by one
 * scale step. Always returns false.
 */
public boolean doKeyEvent(KeyEvent keyevent, int keyChar) {

    if (keyChar == 8 || keyChar == 127)  {// deleting selected object
    deleteSelectObject();
    } else if (keyChar == 27) {  // Esc key
      if ((editmode.operation == SELECT)) { // for cancel selecting
        if (editmode.selected.size() > 0) {
          editmode.setUNDO(reaction);
          editmode.clear();
          reaction.unselect();
          canvas.repaint();
        }
      }
    } else if (keyevent.getKeyCode() == KeyEvent.VK_V
               && !keyevent.isMetaDown()
               && !keyevent.isShiftDown()
               && !keyevent.isAltDown()
               && !keyevent.isControlDown()
               && KegFrame.FORSTAFF) { // key 'v' switches to Select (staff only)
      activateCB(SELECT);
    } else if ((keyChar == Event.UP)||(keyevent.getKeyCode() == KeyEvent.VK_UP)||(keyevent.getKeyCode() == KeyEvent.VK_KP_UP)) {
      int scale = editmode.getScale();
      if (0 < editmode.selected.size()) { // Key Move
        editmode.setUNDOreserve(reaction);
        for (int k = 0; k < editmode.selected.size(); k++) {
          Object obj = editmode.selected.elementAt(k);
          if (obj instanceof Unit) {
            ((Unit) obj).moveInternal(0, scale, scale);
          } else if (obj instanceof Bracket) {
            ((Bracket) obj).moveInternal(0, scale, scale);
          }
        }
        editmode.select_area.y -= scale;
        canvas.repaint();
      }
    } else if ((keyChar == Event.DOWN)||(keyevent.getKeyCode() == KeyEvent.VK_DOWN)||(keyevent.getKeyCode() == KeyEvent.VK_KP_DOWN)) {
      int scale = editmode.getScale();
      if (0 < editmode.selected.size()) { // Key Move
        editmode.setUNDOreserve(reaction);
        for (int k = 0; k < editmode.selected.size(); k++) {
          Object obj = editmode.selected.elementAt(k);
          if (obj instanceof Unit) {
            ((Unit) obj).moveInternal(0, -scale, scale);
          } else if (obj instanceof Bracket) {
            ((Bracket) obj).moveInternal(0, -scale, scale);
          }
        }
        editmode.select_area.y += scale;
        canvas.repaint();
      }
    } else if ((keyChar == Event.LEFT)||(keyevent.getKeyCode() == KeyEvent.VK_LEFT)||(keyevent.getKeyCode() == KeyEvent.VK_KP_LEFT)) {
      int scale = editmode.getScale();
      if (0 < editmode.selected.size()) { // Key Move
        editmode.setUNDOreserve(reaction);
        for (int k = 0; k < editmode.selected.size(); k++) {
          Object obj = editmode.selected.elementAt(k);
          if (obj instanceof Unit) {
            ((Unit) obj).moveInternal(-scale, 0, scale);
          } else if (obj instanceof Bracket) {
            ((Bracket) obj).moveInternal(-scale, 0, scale);
          }
        }
        editmode.select_area.x -= scale;
        canvas.repaint();
      }
    } else if ((keyChar == Event.RIGHT)||(keyevent.getKeyCode() == KeyEvent.VK_RIGHT)||(keyevent.getKeyCode() == KeyEvent.VK_KP_RIGHT)) {
      int scale = editmode.getScale();
      if (0 < editmode.selected.size()) { // Key Move
        editmode.setUNDOreserve(reaction);
        for (int k = 0; k < editmode.selected.size(); k++) {
          Object obj = editmode.selected.elementAt(k);
          if (obj instanceof Unit) {
            ((Unit) obj).moveInternal(scale, 0, scale);
          } else if (obj instanceof Bracket) {
            ((Bracket) obj).moveInternal(scale, 0, scale);
          }
        }
        editmode.select_area.x += scale;
        canvas.repaint();
      }
    }
    return false;
  }

  /**
   * Units are removed through their own glycan and brackets through the reaction. refine runs once
   * after all removals, and checkButton follows because Reform's availability depends on the
   * bracket and object counts.
   */
  public void deleteSelectObject() {
    if (0 < editmode.selected.size()) {
      editmode.setUNDO(reaction);
      for (int k = 0; k < editmode.selected.size(); k++) {
        Object obj = editmode.selected.elementAt(k);
        if (obj instanceof Unit) {
          ((Unit) obj).getGlycan().deleteUnit((Unit) obj);
        }
        if (obj instanceof Bracket) {
          reaction.delBracket((Bracket)obj);
        }
      }
      reaction.refine(); // glycan
      editmode.clear();
      checkButton();
      canvas.repaint();
    }
  }

  /**
   * Returns null when the user declines a bracket warning. Either way both warning flags end up
   * true again, so the next call asks afresh.
   */
  public String getGlycan() {
    canvas.cancelUnitLabel();
    reaction.centering(editmode.getScale());
    if (!confirmWarningThing()) {
      warningFlag1 = true;
      warningFlag2 = true;
      return null;
    }
    warningFlag1 = true;
    warningFlag2 = true;
    return describeGlycan();
  }

  // asks once per save whether to go on with problematic brackets
  private boolean confirmWarningThing() {
    // checkOverlapedBracket runs first, then each flag shows at most one dialog. Its loop ends at
    // the first type-1 bracket (flag 1), or at the first bracket that is both one-handed and
    // limited (flag 2), by setting i past the end.
    reaction.checkOverlapedBracket();
    if (warningFlag1) {
      for (int i = 0; i < reaction.bracketNum(); i++) {
        Bracket br = reaction.getBracket(i);
        if (br.getType() == 1) {
          String message = KegFrame.getResource("BracketProblem2WarningMessageForGlycan");
          if (JOptionPane.showConfirmDialog(kegF, message, "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
          }
          i = reaction.bracketNum();
        }
      }
      warningFlag1 = false;
    }

    if (warningFlag2) {
      for (int i = 0; i < reaction.bracketNum(); i++) {
        Bracket br = reaction.getBracket(i);
        if (br.isOneHand() && br.isLimited()) {
          String message = KegFrame.getResource("BracketProblem1WarningMessageForGlycan");
          if (JOptionPane.showConfirmDialog(kegF, message, "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
          }
          i = reaction.bracketNum();
        }
      }
      warningFlag2 = false;
    }
    return true;
  }

  /**
   * Used by Reform. It shows no warning dialogs, and the description modes come from the caller.
   */
  public String getGlycan(boolean simple, boolean undo) {
    canvas.cancelUnitLabel();
    reaction.centering(editmode.getScale());
    return describeGlycan(simple, undo, reaction);
  }

//From Menu
  public void openFile() {
    // doesItSave returns false on Cancel or a failed save, which stops the open here.
    if (!doesItSave(KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_OpenNewFile"))) return;
    if (gfc == null) {
      gfc = new GlycanFileChooser();
    }
    // The chooser is created once and reused. It starts in the folder of the last opened file,
    // taken as everything before the last separator of the stored path.
    String prop_fileroot = PropertiesManager.getProperties("Glycan_Last_Open_File");
    if (!prop_fileroot.equals("")) {
      File cd =  new File(prop_fileroot.substring(
                      0, prop_fileroot.lastIndexOf(File.separator)));
      gfc.setCurrentDirectory(cd);
    }
    gfc.showOpenDialog(kegF);
    File file = gfc.getSelectedFile();
    if (file != null) {
      PropertiesManager.setProperties("Glycan_Last_Open_File", file.getAbsolutePath());
      // A file of type 2 switches the frame to tab 2 and is opened by the frame's glycanP; any
      // other type is opened by this panel.
      int a = KegFrame.checkKCFFileType(file);
      if (a == 2) {
        kegF.changetab(2);
        kegF.glycanP.openFile(file);
      } else {
        openFile(file);
      }
    }
  }

  /**
   * On success the loaded reaction replaces the drawing, the tool becomes Select and the file
   * becomes the save target. For a missing, unreadable or unparsable file, the drawing is replaced
   * by an empty reaction and the save target is cleared. The baseline is taken after
   * cancelUnitLabel, centering and a synchronous repaint, the same preparation getGlycan applies,
   * so an unchanged file does not count as unsaved.
   */
  public void openFile(File srcFile) {
    Reaction reaction_buf = readFile(kegF, srcFile);
    editmode.clear();
    editmode.flag_edit = false;
    if (reaction_buf != null) {
      reaction_buf.refine();
      adjustCoordinate(reaction_buf);
      setReaction(reaction_buf);
      clearButton();
      canvas.editmode.operation = SELECT;
      editmode.save_file = srcFile.toString();
      setTitle(editmode.save_file);
      prevGlycanStruct = describeGlycan();
    } else {
      reaction = new Reaction();
      canvas.setConteiner(reaction);
      editmode.save_file = "";
      setTitle("");
    }
    canvas.cancelUnitLabel();
    reaction.centering(editmode.getScale());
    canvas.update(canvas.getGraphics());
    prevGlycanStruct = describeGlycan();
    canvas.cancelUnitLabel();
    reaction.centering(editmode.getScale());
    canvas.update(canvas.getGraphics());
    prevGlycanStruct = describeGlycan();
    checkButton();
  }

  /**
   * Swaps in the new reaction only when it is not equal to the current one; otherwise the canvas
   * and the registration stay as they are.
   */
  private void setReaction(Reaction reaction_buf) {
    if (!reaction_buf.equals(this.reaction)) {
      this.reaction = reaction_buf;
      canvas.setConteiner(this.reaction);
      reaction.register(editmode);
    }
  }

  /**
   * Returns null with no message for a missing or unreadable file, null after a parser failure,
   * and shows an error dialog on an I/O error. Each byte becomes one char of the same value, so
   * the text is read as single-byte characters.
   */
  public static Reaction readFile(KegFrame frame, File srcFile) {
    try {
      if (!srcFile.exists() || !srcFile.canRead()) {
        return null;
      }
      StringBuffer buff = new StringBuffer(1024);
      try (InputStream is = new FileInputStream(srcFile)) {
        for (int i = is.read(); i >= 0; i = is.read()) {
          buff.append((char)i);
        }
      }
      return interpreteGlycan(buff.toString(), new Reaction());
    } catch (IOException e1) {
      JOptionPane.showConfirmDialog(frame,
        "I/O error occured. Can't load Data.", "Error", JOptionPane.DEFAULT_OPTION,   JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }

  /**
   * Parses text into a fresh Reaction; returns null when parsing fails.
   */
  public static Reaction readStructure(String buff) {
    return interpreteGlycan(buff, new Reaction());
  }

  public void setGlycan(String markup_text) {
    setGlycan(markup_text, true);
  }

  /**
   * Replaces the drawing with the parsed text. The field is set to a new Reaction first because
   * interpreteGlycan(String) parses into the field. Its return value is not used, so a parse that
   * fails partway leaves whatever was filled in. The tool becomes Select or Draw depending on
   * whether any object was read.
   */
  public void setGlycan(String markup_text, boolean saveUndo) {
    canvas.cancelUnitLabel();
    if (saveUndo) editmode.setUNDO(reaction);

    reaction = new Reaction();

    // fills the new reaction
    interpreteGlycan(markup_text);

    if (reaction!=null) {
      reaction.refine(); // glycan
      if(!reaction_mode)
        reaction.setNoCategoryAll();
      adjustCoordinate(reaction);
    }

    if (reaction.objectNum() > 0) {
      clearButton();
      editmode.operation = SELECT;
      graphicButton2[0].setStatus(1); // Select
    } else {
      editmode.operation = DRAW;
      clearButton();
      graphicButton[No_DRAW].setStatus(1);
    }

    // New content is shown from the top-left of the virtual screen.
    canvas.setHoffset(0);
    canvas.setVoffset(0);
    canvas.setConteiner(reaction);
    checkButton();
  }

  /**
   * Sends the selection to editmode's clipboard and describes editmode.clipReaction in undo mode
   * at the current scale, joining lines with \n. Returns a single space, not null or an empty
   * string, when there is nothing to copy or the description is empty.
   */
  public String copyGlycan() {
    canvas.cancelUnitLabel();
    editmode.sendClipboard();
    if (editmode.clipReaction == null) return " ";
    if (editmode.clipReaction.objectNum() == 0) return " ";
    StringBuffer so = new StringBuffer(512);
    Vector receiver = new Vector();
    try {
      ChemObjectDescriptor si = null;
      si = new GlycanDescriptor(receiver);
      ((GlycanDescriptor) si).setModeUndo(true);
      ((GlycanDescriptor) si).setScale(editmode.getScale());
      si.describe(editmode.clipReaction);
    } catch (Exception e) {
      System.out.println(e);
    }
    for (int i = 0; i < receiver.size(); i++) {
      so.append((String)receiver.elementAt(i) + "\n");
    }
    if (so.length() == 0) return " ";
    return (so.toString());
  }

  /**
   * Parses into the current reaction field.
   */
  Reaction interpreteGlycan(String markup_text) {
    return interpreteGlycan(markup_text, reaction);
  }

  /**
   * Splits the text into lines and lets GlycanInterpreter fill the given reaction. Any exception
   * is printed and turns into null, so callers must check the result.
   */
  static Reaction interpreteGlycan(String markup_text, Reaction reaction) {
    Vector v = resolveString(markup_text);
    GlycanInterpreter di = new GlycanInterpreter(v);
    try {
      return (Reaction)di.interpret(reaction);
    } catch (Exception e) {
      System.out.println(e);
    }
    return null;
  }

  // for copy/paste
  public void pasteGlycan(String markup_text) {
    // Parses the text into a separate reaction, positions it relative to the current scroll
    // position, selects all its items, then moves its glycans and brackets into the current
    // reaction. The current selection is dropped first, so only the pasted items end up selected.
    // Each bracket is pointed at the current reaction and re-anchored to its coordinate origin.
    canvas.cancelUnitLabel();
    Vector v = resolveString(markup_text);
    Reaction reaction_buf = new Reaction();
    GlycanInterpreter di;
    try {
      di = new GlycanInterpreter(v);
      reaction_buf = (Reaction)di.interpret(reaction_buf);
    } catch (Exception e) {
      System.out.println(e);
    }

    editmode.setUNDO(reaction);
    editmode.clear();

    adjustCoordinate(reaction_buf, false);
    reaction_buf.refine(); // glycan
    reaction.unselect();
    reaction_buf.selectAllItems(editmode);
    for (int i = 0; i < reaction_buf.objectNum(); i++) {
      if (reaction_buf.getObject(i) instanceof Glycan) {
        Glycan glycan = (Glycan)(reaction_buf.getObject(i));
        reaction.addObject(glycan, Reaction.NoCategory);
      }
    }
    for (int i = 0; i < reaction_buf.bracketNum(); i++) {
      Bracket bracket = reaction_buf.getBracket(i);
      reaction.addBracket(bracket);
      bracket.setReaction(reaction);
      bracket.reset0point(
        reaction.getCoordinate(),
        editmode.getScale()
      );
    }
    clearButton();

    editmode.operation = SELECT;
    editmode.blanch1 = null;
    showMessage("MODE : Select");
    graphicButton2[0].setStatus(1); // Select
    editmode.resetArea();
    checkButton();
    canvas.repaint();
  }

  /**
   * Simple mode without undo mode: the form used for saving and for the unsaved-change baseline.
   */
  public String describeGlycan() {
    return describeGlycan(true, false, this.reaction);
  }

  /**
   * s and r set GlycanDescriptor's simple and undo modes. Every line is followed by the platform
   * line separator. If an exception occurs it is printed, and the lines collected before it are
   * returned.
   */
  public static String describeGlycan(boolean s, boolean r, Reaction reaction) {
    StringBuffer so = new StringBuffer(512);
    Vector v = new Vector();
    try {
      ChemObjectDescriptor si = null;
      si = new GlycanDescriptor(v);
      ((GlycanDescriptor) si).setModeSimple(s);
      ((GlycanDescriptor) si).setModeUndo(r);
      si.describe(reaction);
    } catch (Exception e) {
      System.out.println(e);
    }
    String line_separator = System.getProperty("line.separator");
    for (int i = 0; i < v.size(); i++) {
      so.append((String)v.elementAt(i)+line_separator);
    }
    return so.toString();
  }



  void adjustCoordinate(Reaction reaction_buf) {
    adjustCoordinate(reaction_buf, true);
  }

  /**
   * Measures the structure's bounding box in model units and records it on the reaction as a
   * visible position and size in pixels. It then grows the canvas's virtual screen to fit and
   * gives every glycan and bracket one shared origin. Does nothing when the panel has no Graphics
   * yet.
   */
  void adjustCoordinate(Reaction reaction_buf, boolean isAbsolutePosition) {
    // adjustment
    Graphics g_temp = this.getGraphics();
    if (g_temp == null) return;
    g_temp.setFont(lFont);
    FontMetrics fontmetrics = g_temp.getFontMetrics();

    int fHeight_discount = 2;

    // Label height in pixels: two less than the font's line height.
    int fHeight = fontmetrics.getHeight() - fHeight_discount;

    double leftPoint = 0;
    double rightPoint = 0;
    double upPoint = 0;
    double downPoint = 0;

    int scale = editmode.getScale();
    // MARGIN_FRAME is read from the preferences and must parse as a number.
    double MARGIN_FRAME = new Double(DEBT.pref.get("MARGIN_FRAME")).doubleValue();

    // bounds of the glycan nodes
      for (int i = 0; i < reaction_buf.objectNum(); i++) {
        if (!(reaction_buf.getObject(i) instanceof Glycan)) continue;
        Glycan glycan = (Glycan)reaction_buf.getObject(i);
        // Units are numbered from 1 to getUnitNum inclusive.
        if (0 < glycan.getUnitNum()) {
          int startPoint = 1;
          // leftPoint equal to rightPoint means the box is still unset, so the first unit seeds
          // all four edges. Example: a unit at x 5 with a 20-pixel label at scale 10 gives left 4
          // and right 6.
          if (leftPoint == rightPoint) {  // Init
            Unit unit = glycan.getUnit(startPoint);
            Dimension size = new Dimension(
              fontmetrics.stringWidth(unit.getLabel()), fHeight);
            String label = unit.getLabel();
            // Empty and * labels take no space, so only the unit's point counts.
            if ( (label.length() == 0) || (label.equals("*")) ) {
              size = new Dimension(0, 0);
            }
            unit.setSize(size);
            leftPoint = unit.x - size.width / 2.0 / scale;
            upPoint   = unit.y - fHeight / 2.0 / scale;
            rightPoint = unit.x + size.width / 2.0 / scale;
            downPoint = unit.y + fHeight / 2.0 / scale;
            startPoint = 2;
          }
          // A glycan whose only unit seeded the box has nothing left to scan.
          if (startPoint > glycan.getUnitNum()) continue;  // No Data
          for (int j = startPoint; j <= glycan.getUnitNum(); j++) {
            Unit unit = glycan.getUnit(j);
            Dimension size = new Dimension(
              fontmetrics.stringWidth(unit.getLabel()), fHeight);
            String label = unit.getLabel();
            if ( (label.length() == 0) || (label.equals("*")) ) {
              size = new Dimension(0, 0);
            }
            unit.setSize(size);
            if (leftPoint > unit.x - size.width/2.0/scale)
              leftPoint  = unit.x - size.width/2.0/scale;
            if (upPoint > unit.y - fHeight/2.0/scale)
              upPoint    = unit.y - fHeight/2.0/scale;
            if (rightPoint < unit.x + size.width/2.0/scale)
              rightPoint = unit.x + size.width/2.0/scale;
            if (downPoint < unit.y + fHeight/2.0/scale)
              downPoint  = unit.y + fHeight/2.0/scale;
          }
        }
      }

    // bounds of the brackets
    g_temp.setFont(bFont);
    FontMetrics fm = g_temp.getFontMetrics();
    int bHeight = fm.getHeight();

    // Each bracket widens the box by its four end points and by its label, which is centred on lx,
    // ly.
    for (int i = 0; i < reaction_buf.bracketNum(); i++) {
      Bracket bracket = reaction_buf.getBracket(i);
      Dimension size = new Dimension(
        fm.stringWidth(bracket.getLabel()), bHeight);

      if (leftPoint > bracket.b1x1) leftPoint = bracket.b1x1;
      if (leftPoint > bracket.b1x2) leftPoint = bracket.b1x2;
      if (leftPoint > bracket.b2x1) leftPoint = bracket.b2x1;
      if (leftPoint > bracket.b2x2) leftPoint = bracket.b2x2;
      if (rightPoint < bracket.b1x1) rightPoint = bracket.b1x1;
      if (rightPoint < bracket.b1x2) rightPoint = bracket.b1x2;
      if (rightPoint < bracket.b2x1) rightPoint = bracket.b2x1;
      if (rightPoint < bracket.b2x2) rightPoint = bracket.b2x2;

      if (upPoint > bracket.b1y1) upPoint = bracket.b1y1;
      if (upPoint > bracket.b1y2) upPoint = bracket.b1y2;
      if (upPoint > bracket.b2y1) upPoint = bracket.b2y1;
      if (upPoint > bracket.b2y2) upPoint = bracket.b2y2;
      if (downPoint < bracket.b1y1) downPoint = bracket.b1y1;
      if (downPoint < bracket.b1y2) downPoint = bracket.b1y2;
      if (downPoint < bracket.b2y1) downPoint = bracket.b2y1;
      if (downPoint < bracket.b2y2) downPoint = bracket.b2y2;

      if (leftPoint > bracket.lx - size.width/2.0/scale)
        leftPoint = bracket.lx - size.width/2.0/scale;
      if (upPoint > bracket.ly - bHeight/2.0/scale)
        upPoint = bracket.ly - bHeight/2.0/scale;
      if (rightPoint < bracket.lx + size.width/2.0/scale)
        rightPoint = bracket.lx + size.width/2.0/scale;
      if (downPoint < bracket.ly + bHeight/2.0/scale)
        downPoint = bracket.ly + bHeight/2.0/scale;
    }
    // Converts back to pixels, rounding up: left 4 and right 6 at scale 10 give visible x 50 and
    // width 20.
    reaction_buf.setVisibleX((int)Math.ceil((rightPoint + leftPoint) / 2.0 * scale));
    reaction_buf.setVisibleY((int)Math.ceil((downPoint + upPoint) / 2.0 * scale));
    reaction_buf.setVisibleWidth((int)Math.ceil((rightPoint - leftPoint) * scale));
    reaction_buf.setVisibleHeight((int)Math.ceil((downPoint - upPoint) * scale));

    Dimension virtual_screen = canvas.getVirtualScreen();
    // The virtual screen only grows, to the visible size plus MARGIN_FRAME on each side.
    if (virtual_screen.width < (int)(MARGIN_FRAME * 2 + reaction_buf.visibleWidth))
      virtual_screen.width = (int)(MARGIN_FRAME * 2 + reaction_buf.visibleWidth);
    if (virtual_screen.height < (int)(MARGIN_FRAME * 2 + reaction_buf.visibleHeight))
      virtual_screen.height = (int)(MARGIN_FRAME * 2 + reaction_buf.visibleHeight);
    canvas.setVirtualScreen(virtual_screen);

    // The origin is the canvas centre moved down by MARGIN_FRAME. For a paste the current scroll
    // values are added, so the structure appears in the visible area.
    Point mol_init = new Point(0, 0);
    mol_init.y += (int)MARGIN_FRAME;
    mol_init.x += canvas.getSize().width / 2;
    mol_init.y += canvas.getSize().height / 2;
    if (!isAbsolutePosition) {
      mol_init.x += hscroll.getValue();
      mol_init.y += vscroll.getValue();
    }

    // Grid mode floors the origin to a multiple of grid_spacing; for example, 205 with spacing 20
    // becomes 200.
    if (editmode.gridmode) {
      mol_init.x = mol_init.x / canvas.grid_spacing * canvas.grid_spacing;
      mol_init.y = mol_init.y / canvas.grid_spacing * canvas.grid_spacing;
    }

    for (int i = 0; i < reaction_buf.objectNum(); i++) {
      if (reaction_buf.getObject(i) instanceof Glycan) {
        ((Glycan)reaction_buf.getObject(i)).setCoordinate(
          new Dimension(mol_init.x, mol_init.y) );
      }
    }
    for (int i = 0; i < reaction_buf.bracketNum(); i++) {
      reaction_buf.getBracket(i).set0point(
        new Dimension(mol_init.x, mol_init.y)
      );
    }
  } // end adjustCoordinate

///////////////////////////////////////

  void readIni(String program_name) {
    // Loads GlycanDraw.ini for the given program name into DEBT, whose pref map init reads next.
    DEBT.init(program_name, "GlycanDraw.ini");
  }

  /**
   * Reads the node label lists; a NodeTemplate.txt in the working directory wins over the bundled
   * copy. The text holds three sections split by lines starting with ##NODE1## and ##NODE2##, and
   * each section is capped at 20 lines. For example, lines A, B, ##NODE1##, C, ##NODE2##, D give
   * the lists A B, C and D.
   */
  void readGlycanTemplate() {

    try {
      InputStream is = null;
      File file_node = new File("NodeTemplate.txt");
      // a local file takes precedence over the bundled one
      if (file_node.exists() && file_node.canRead()) {
        is = new FileInputStream(file_node);
      } else {
        is = getResourceURL("/etc/glycan/ini/NodeTemplate.txt").openStream();
      }

      StringBuffer buff = new StringBuffer(1024);
      for (int i = is.read(); i >= 0; i = is.read()) {
        buff.append((char)i);
      }
      is.close();
      Vector receiver = resolveString(buff.toString());
      receiver = VectorTool.trim(receiver);

      int from = 0;
      int to = receiver.size()-1;
      // If a marker appears more than once, the last marker line wins, because to is overwritten
      // on each match.
      for (int i=from; i<receiver.size(); i++) {
        if (((String)receiver.elementAt(i)).startsWith("##NODE1##")) to = i;
      }
      // When more than 20 lines come before the marker, only the first 20 are kept (from to from +
      // 19).
      if (to - from > 20) {
        glycan_template = VectorTool.partial(receiver, from, from+20-1);
      } else {
        glycan_template = VectorTool.partial(receiver, from, to-1);
      }
      from = to + 1;
      to = receiver.size()-1;
      for (int i=from; i<receiver.size(); i++) {
        if (((String)receiver.elementAt(i)).startsWith("##NODE2##")) to = i;
      }
      if (to - from > 20) {
        glycan_template1 = VectorTool.partial(receiver, from, from+20-1);
      } else {
        glycan_template1 = VectorTool.partial(receiver, from, to-1);
      }
      from = to + 1;
      // The last section runs to the end, so to is the size rather than size - 1.
      to = receiver.size();
      if (to - from > 20) {
        glycan_template2 = VectorTool.partial(receiver, from, from+20-1);
      } else {
        glycan_template2 = VectorTool.partial(receiver, from, to-1);
      }
    } catch (Exception e) {
      System.out.println("Can not read NODE template.");
    }
    // This runs after the try, so the padding is added even when the file could not be read.
    glycan_template.insertElementAt(" ", 0);
    glycan_template.addElement("other");
    glycan_template.addElement("NODE1");
    glycan_template.addElement("NODE2");
  }

  public Vector getGlycanTemplate() {
    return(glycan_template);
  }

  public Vector getGlycanTemplate1() {
    return(glycan_template1);
  }

  public Vector getGlycanTemplate2() {
    return(glycan_template2);
  }

  /**
   * Same layout and rules as readGlycanTemplate, using EdgeTemplate.txt and the ##EDGE1## and
   * ##EDGE2## markers.
   */
  void readEdgeTemplate() {

    try {
      InputStream is = null;
      File file_node = new File("EdgeTemplate.txt");

      // a local file takes precedence over the bundled one
      if (file_node.exists() && file_node.canRead()) {
        is = new FileInputStream(file_node);

      } else {
        is = getResourceURL("/etc/glycan/ini/EdgeTemplate.txt").openStream();
      }

      StringBuffer buff = new StringBuffer(1024);
      for (int i = is.read(); i >= 0; i = is.read()) {
        buff.append((char)i);
      }
      is.close();
      Vector receiver = resolveString(buff.toString());
      receiver = VectorTool.trim(receiver);

      int from = 0;
      int to = receiver.size()-1;
      for (int i=from; i<receiver.size(); i++) {
        if (((String)receiver.elementAt(i)).startsWith("##EDGE1##")) to = i;
      }
      if (to - from > 20) {
        edge_template = VectorTool.partial(receiver, from, from+20-1);
      } else {
        edge_template = VectorTool.partial(receiver, from, to-1);
      }
      from = to + 1;
      to = receiver.size()-1;
      for (int i=from; i<receiver.size(); i++) {
        if (((String)receiver.elementAt(i)).startsWith("##EDGE2##")) to = i;
      }
      if (to - from > 20) {
        edge_template1 = VectorTool.partial(receiver, from, from+20-1);
      } else {
        edge_template1 = VectorTool.partial(receiver, from, to-1);
      }
      from = to + 1;
      to = receiver.size();
      if (to - from > 20) {
        edge_template2 = VectorTool.partial(receiver, from, from+20-1);
      } else {
        edge_template2 = VectorTool.partial(receiver, from, to-1);
      }
    } catch (Exception e) {
      System.out.println("Can not read EDGE template.");
    }

    edge_template.insertElementAt(" ", 0);
    edge_template.addElement("other");
    edge_template.addElement("EDGE1");  
    edge_template.addElement("EDGE2");
  }

  public Vector getEdgeTemplate() {
    return(edge_template);
  }

  public Vector getEdgeTemplate1() {
    return(edge_template1);
  }

  public Vector getEdgeTemplate2() {
    return(edge_template2);

  }
///////////////////////////////////////////////////////
  public static String decode(String s) {
    // Form-style decoding: + becomes a space and %XY becomes the single char with hex value XY;
    // for example, a%2Cb+c gives a,b c. A non-hex pair throws IllegalArgumentException, and a %
    // with fewer than two characters after it throws StringIndexOutOfBoundsException from
    // substring. Each escape yields one char.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '+':
          sb.append(' ');
          break;
        case '%':
          try {
            sb.append((char)Integer.parseInt(s.substring(i+1,i+3),16));
            i += 2;
          } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
          }
          break;
        default:
          sb.append(c);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Splits a long string into lines.
   * @param buff the string to split
   * @return a Vector holding each line as a String
   */
  static Vector resolveString(String buff) {
    // Accepts \r, \n and \r\n as line ends. An empty line gives an empty string, text after the
    // last line end becomes a final element, and a trailing line end adds nothing. Example:
    // a\r\n\nb gives a, an empty string, then b.
    Vector v = new Vector();
    int j = 0;
    int i = 0;
    int e = 0;
    while (i < buff.length()) {
      switch (buff.charAt(i)) {
        case '\r':
          e = i;
          if (j==e) {
            v.addElement(new String(""));
          } else {
            v.addElement(buff.substring(j, e));
          }
          j = i + 1;
          // A \n right after \r belongs to the same line end, so both indexes step past it.
          if ((i+1) < buff.length() && buff.charAt(i+1)=='\n') {
            i++;
            j++;
          }
          i++;
          break;
        case '\n':
          e = i;
          if (j==e) {
            v.addElement(new String(""));
          } else {
            v.addElement(buff.substring(j, e));
          }
          j = i + 1;
          i++;
          break;
        default:
          i++;
          break;
      }
    }
    if (j < buff.length()) v.addElement(buff.substring(j));
    return v;
  }

  /**
   * Messages are dropped; pasteGlycan calls this with the mode name.
   */
  public void showMessage(String message) {
  }

  /**
   * Program name passed to readIni.
   */
  public String whoamI() {
    return "GlycanDraw";
  }

  /**
   * The working directory as a file URL with a trailing slash, or null if the URL cannot be
   * formed.
   */
  public URL getCodeBase() {
    try {
      return new URL("file://" + System.getProperty("user.dir") + "/");
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Resolves the path as a resource of the frame's class; a missing resource yields a null URL,
   * which is still handed to the toolkit.
   */
  public Image getImage(String name) {
    URL url = kegF.getClass().getResource(name);
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public URL getResourceURL(String name) {
    return kegF.getClass().getResource(name);
  }
//////////////////////////////////////////////////////

  public void destroy() {
    // if there exists change and don't saved, show dialog to confirm that file is modified and need be saved
    doesItSave(KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_Exit"));
  }

  // this function show dialog to confirm that file is modified and need be saved
  // this will return true as long as choice is one of : "Yes", "No" or nothing to do
  public boolean doesItSave(String operation) {
    // check is there any reaction that need save
    if(isSavingNeeded()) {
      // prompt
      Object[] options = {"Yes", "No", "Cancel"};
      // Yes saves and returns whether the save worked, No returns true and Cancel returns false.
      // Closing the dialog returns CLOSED_OPTION (-1), which matches none of the branches and also
      // returns true.
      int n = JOptionPane.showOptionDialog(new JFrame(),
        KegFrame.getResource("ConfirmSaveDialogMessage_PREFIX") + " " + operation + "?",
        "Glycan",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]); //default button title

      // if Yes return saveFile
      if(n==0) {
        return saveFile(false);
      // if no, just return true, for further processing
      } else if(n==1) {
        return true;
      // if cancel, return false
      } else if(n==2) {
        return false;
      }
    }
    return true;
  }

  /**
   * Wraps a single unit in a new glycan placed at the current scroll offsets and adds it to the
   * reaction; a null unit is ignored.
   */
  public void importMol(Unit unit) {
    if (unit == null) return;
    Glycan glycan = new Glycan();
    glycan.addUnit(unit);
    unit.setGlycan(glycan);
    glycan.set0point(new Dimension( canvas.getHoffset(), canvas.getVoffset() ));
    reaction.addObject(glycan, Reaction.NoCategory);
    checkButton();
  }


  public MenuBar getMenuBar() {
    return(glycanPI.addMenus());
  }

  /**
   * Combines the word Glycan with the title stored by setTitle.
   */
  public String getTitleString() {
    return("Glycan " + title);
  }

  /**
   * Besides storing the title, this switches the frame to tab 2.
   */
  public void setTitle(String title_) {
    title = title_;
    kegF.changetab(2);
  }

  /**
   * Copy must run first, because deleteSelectObject clears the selection.
   */
  public void cutSelectObject() {
      copySelectObject();
      deleteSelectObject();
  }

  public void copySelectObject() {
    editmode.flag_copy = true;
    editmode.sendClipboard();
  }

  /**
   * Pastes editmode's clipboard centred on the visible part of the canvas: half the canvas size
   * plus the scroll offsets. For example, a 600 by 400 canvas scrolled to 100, 50 pastes around
   * 400, 250.
   */
  public void pasteSelectObject() {
    reaction.unselect();
    editmode.setUNDO(reaction);

    editmode.getClipboard(new Dimension(
              canvas.size().width / 2 + canvas.getHoffset(),
              canvas.size().height / 2 + canvas.getVoffset()),
              reaction
              );
    canvas.repaint();

    clearButton();
    canvas.editmode.operation = SELECT;
    graphicButton[No_LABEL].setStatus(0);
    graphicButton[No_ERASE].setStatus(0);
    graphicButton2[0].setStatus(1);
  }

  /**
   * Duplication is delegated to editmode, and no undo snapshot is stored here.
   */
  public void duplicateSelectObject() {
      editmode.duplicate(reaction);
    canvas.repaint();
  }

  /**
   * Selects everything and recomputes the selection area before repainting.
   */
  public void selectAllObject() {
      reaction.selectAllItems(editmode);
      editmode.resetArea();
      canvas.repaint();
  }

  /**
   * Replaces the drawing with a blank one built from cleared parameters. With unsaved changes the
   * user chooses: Yes saves first and clears only if the save worked, No clears without saving,
   * and Cancel or closing the dialog keeps everything. After a failed save the baseline becomes an
   * empty string, so the drawing still counts as unsaved.
   */
  public void openNew() {
    if (true) {
      if ( isSavingNeeded() ) {
        Object[] options = {"Yes", "No", "Cancel"};
        int n = JOptionPane.showOptionDialog(new JFrame(),
          KegFrame.getResource("ConfirmSaveDialogMessage_PREFIX") + " " +
          KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_CreateNewCanvas") + "?",
          "Compound",
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null,     //do not use a custom Icon
          options,  //the titles of buttons
          options[0]); //default button title
        // showOptionDialog returns the index of the chosen option, so YES_OPTION (0) and NO_OPTION
        // (1) line up with Yes and No in options.
        if (n == JOptionPane.YES_OPTION) {
          if (saveFile(false)) {
            clearParameter();
            updateDatam();
          } else {
            prevGlycanStruct = "";
          }
        } else if (n == JOptionPane.NO_OPTION) {
          clearParameter();
          updateDatam();
        }
      } else {
        clearParameter();
        updateDatam();
      }
    }
  }

  /**
   * getGlycan may return null when a bracket warning is declined, and that null is passed on to
   * KCFFrame.show.
   */
  public keg.common.tools.KCFFrame getKCFFrame(boolean edit) {
    return(
      keg.common.tools.KCFFrame.show("Glycan", getGlycan(), edit)
    );
  }

  public void checkMI() {
    glycanPI.checkMI();
  }

  public void quit() {
    glycanPI.quit();
  }

  public void preferences() {
    glycanPI.preferences();
  }

  public String getBuild() {
    return GlycanInterface.buildDate;
  }

  boolean finishedFlag = false;

  public boolean isFinished() {
    return(finishedFlag);
  }

  /**
   * Asks about unsaved changes before marking the panel finished; a cancelled prompt or a failed
   * save keeps it open and returns false.
   */
  public boolean finish() {
    if (isSavingNeeded()) {
      kegF.changetab(2);
      if(!doesItSave(KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_Exit")))
        return false;
    }
    finishedFlag = true;
    return(true);
  }

  /**
   * Replaces the first node list from text, keeping at most 20 lines and adding the same blank,
   * other, NODE1 and NODE2 entries that readGlycanTemplate adds. The other two reset methods add
   * no padding.
   */
  public void resetGlycanTemplate(String so) {
    glycan_template = VectorTool.trim(resolveString(so));
    glycan_template = VectorTool.partial(glycan_template, 0, 19);
    glycan_template.insertElementAt(" ", 0);
    glycan_template.addElement("other");
    glycan_template.addElement("NODE1");
    glycan_template.addElement("NODE2");
  }

  public void resetGlycanTemplate1(String so) {
    glycan_template1 = VectorTool.trim(resolveString(so));
    glycan_template1 = VectorTool.partial(glycan_template1, 0, 19);
  }

  public void resetGlycanTemplate2(String so) {
    glycan_template2 = VectorTool.trim(resolveString(so));
    glycan_template2 = VectorTool.partial(glycan_template2, 0, 19);
  }

  public void resetEdgeTemplate(String so) {
    edge_template = VectorTool.trim(resolveString(so));
    edge_template = VectorTool.partial(edge_template, 0, 19);
    edge_template.insertElementAt(" ", 0);
    edge_template.addElement("other");
    edge_template.addElement("EDGE1");
    edge_template.addElement("EDGE2");
  }

  public void resetEdgeTemplate1(String so) {
    edge_template1 = VectorTool.trim(resolveString(so));
    edge_template1 = VectorTool.partial(edge_template1, 0, 19);
  }

  public void resetEdgeTemplate2(String so) {
    edge_template2 = VectorTool.trim(resolveString(so));
    edge_template2 = VectorTool.partial(edge_template2, 0, 19);
  }

  /**
   * Writes the three node lists, each capped at 20 lines, to NodeTemplate.txt in the working
   * directory, separated by the ##NODE1## and ##NODE2## marker lines that readGlycanTemplate
   * splits on. Returns an empty string on success and a message on failure. Only the file changes;
   * the in-memory lists stay as they are.
   */
  public String saveGlycanTemplate(
      String so, String so1, String so2) {
    Vector v = VectorTool.trim(resolveString(so));
    Vector v1 = VectorTool.trim(resolveString(so1));
    Vector v2 = VectorTool.trim(resolveString(so2));
    v = VectorTool.partial(v, 0, 19);
    v1 = VectorTool.partial(v1, 0, 19);
    v2 = VectorTool.partial(v2, 0, 19);
    String line_separator = System.getProperty("line.separator");
    String ret = "";
    StringBuffer sobuf = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      sobuf.append((String)v.elementAt(i) + line_separator);
    }
    sobuf.append("##NODE1##" + line_separator);
    for (int i = 0; i < v1.size(); i++) {
      sobuf.append((String)v1.elementAt(i) + line_separator);
    }
    sobuf.append("##NODE2##" + line_separator);
    for (int i = 0; i < v2.size(); i++) {
      sobuf.append((String)v2.elementAt(i) + line_separator);
    }
    so = sobuf.toString();

    try {

      File file_node = new File("NodeTemplate.txt");
      if (!file_node.exists()) {
        file_node.createNewFile();
      }
      if (file_node.canWrite()) {

        OutputStream os = new FileOutputStream(file_node);
        if (os != null) {

          os.write(so.getBytes());
          os.close();
        }
      } else {
        ret="Cannot save NODE list file.";
      }

    } catch (Exception e) {

      ret = "I/O error occuerd. Cannot save NODE list file.";
    }
    return(ret);
  }

  /**
   * Edge version of saveGlycanTemplate, writing EdgeTemplate.txt with the ##EDGE1## and ##EDGE2##
   * markers.
   */
  public String saveEdgeTemplate(String so, String so1, String so2) {
    Vector v = VectorTool.trim(resolveString(so));
    Vector v1 = VectorTool.trim(resolveString(so1));
    Vector v2 = VectorTool.trim(resolveString(so2));
  
    v = VectorTool.partial(v, 0, 19);
    v1 = VectorTool.partial(v1, 0, 19);
    v2 = VectorTool.partial(v2, 0, 19);
    String line_separator = System.getProperty("line.separator");
    String ret = "";
    StringBuffer sobuf = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      sobuf.append((String)v.elementAt(i) + line_separator);
    }
    sobuf.append("##EDGE1##" + line_separator);
    for (int i = 0; i < v1.size(); i++) {
      sobuf.append((String)v1.elementAt(i) + line_separator);
    }
    sobuf.append("##EDGE2##" + line_separator);
    for (int i = 0; i < v2.size(); i++) {
      sobuf.append((String)v2.elementAt(i) + line_separator);
    }

    so = sobuf.toString();
    try {
      File file_node = new File("EdgeTemplate.txt");
      if (!file_node.exists()) {
        file_node.createNewFile();
      }
      if (file_node.canWrite()) {

        OutputStream os = new FileOutputStream(file_node);
        if (os != null) {
          os.write(so.getBytes());
          os.close();
        }
      } else {
        ret="Cannot save EDGE list file.";
      }
    } catch (Exception e) {
      ret = "I/O error occuerd. Cannot save EDGE list file.";
    }
    return(ret);
  }

  // search
  public void search(Class service) {
    // Only LigandDBService triggers a search; any other class is ignored.
    if ((service == LigandDBService.class)) {
      ligandDB.search_GLYCAN_ApproximateMatch();
    }
  }

  public void find(LigandDBService.CANVASENV mode) {
    find(mode, null);
  }

  /**
   * Staff builds look up through ligandDB, all others through dbgetDB.
   */
  public void find(LigandDBService.CANVASENV mode, String key) {
    if (KegFrame.FORSTAFF) {
      ligandDB.find(mode, key);
    } else {
      dbgetDB.find(mode, key);
    }

  }

  public void upload() {
    ligandDB.upload("glycan");
  }

  /**
   * Outside staff builds the delimiter is not used and the result opens in a new window.
   */
  public void find(String key, String Delimiter) {
    if (KegFrame.FORSTAFF) {
      ligandDB.find(key, Delimiter);
    } else {
      dbgetDB.find(LigandDBService.CANVASENV.NEW_WINDOW, key);
    }

  }

  /**
   * Creates an image of the reaction drawn on the canvas.
   * @return Image
   */
  public Image getReactionImage() {
    Rectangle r = reaction.getBound(canvas.getDispscale()); // area covered by the drawn objects
    // The image reaches from the origin to the bottom-right of the bounds plus 50 pixels each way,
    // so the area left of and above the bounds is included too.
    Image im = canvas.createImage(r.x + r.width + 50, r.y + r.height + 50);
    Graphics g = im.getGraphics();
    g.setPaintMode();
    canvas.paintReaction(g, reaction);
    return im;
  }

  /**
   * Copies by writing r as text and parsing it back into a new Reaction; returns null if the text
   * does not parse.
   */
  public static Reaction copyReaction(Reaction r) {
    Reaction reaction = new Reaction();
    String cl = describeGlycan(true, false, r);
    return interpreteGlycan(cl, reaction);
  }

  /**
   * Clears the canvas selection, then encodes copyCanvas's image as PNG. The cast holds because
   * copyCanvas returns a BufferedImage.
   */
  private void exportImage_PNG(File file) throws IOException {
    canvas.unselect();
    canvas.repaint();
    ImageIO.write((RenderedImage)copyCanvas(reaction, canvas.getDispscale()), "png", file);
  }

  /**
   * Only an explicit Cancel stops; OK or closing the message goes on to printing. getPrintJob
   * returns null when the print dialog is cancelled. The page gets copyCanvas's cropped image
   * drawn at its origin.
   */
  public void printFile() {
    canvas.unselect();
    canvas.repaint();
    int i = JOptionPane.showConfirmDialog(
      kegF,
      KegFrame.getResource("PrintMessage"),
      "Message", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
    if (i == JOptionPane.CANCEL_OPTION) {
      return;
    }

    PrintJob pj = getToolkit().getPrintJob(kegF, "Printing Glycan", null);
    if (pj != null) {
      Graphics pg = pj.getGraphics();
      if (pg != null) {
        pg.setPaintMode();

        Image image = copyCanvas(reaction, canvas.getDispscale());

        pg.drawImage(image, 0, 0, null);
        pg.dispose();
      }
        pj.end();
    }
  }

  /**
   * Paints r through a separate GlycanCanvas. The bounds are measured, the virtual screen is sized
   * to their bottom-right plus a 10-pixel margin, and the graphics are translated so the bounds'
   * top-left lands at (10, 10). Antialiasing is switched on when g is a Graphics2D.
   */
  private void reDrawCanvas(Graphics g, Reaction r, int dispscale) {
    if (g instanceof Graphics2D) {
      ((Graphics2D)g).setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    GlycanCanvas glycanCanvas = new GlycanCanvas();
    glycanCanvas.setDispScale(dispscale);
    glycanCanvas.setConteiner(r);
    Rectangle r0 = glycanCanvas.getBoundSize(g, r);
    int margin = 10;
    int mmw = r0.x + r0.width  + (margin * 1);
    int mmh = r0.y + r0.height + (margin * 1);
    glycanCanvas.setVirtualScreen(mmw, mmh);

    int x = -r0.x + margin;
    int y = -r0.y + margin;

    g.translate(x, y);
    glycanCanvas.painting(g);
    glycanCanvas.dipose();
    glycanCanvas = null;
  }

  /**
   * Crops the drawing to an image the size of its bounds plus 10 pixels on each side, on a white
   * background, translated so the bounds start at (10, 10). Example: bounds at 100, 50 sized 200
   * by 80 give a 220 by 100 image drawn with a shift of -90, -40. In symbol mode the image grows
   * by one symbol size and the origin moves back by half of it.
   */
  private Image copyCanvas(Reaction r, int dispscale) {
    Rectangle r0 = canvas.getBoundSize(canvas.getGraphics(), r);
    int margin = 10;
    int mmw = r0.width + (margin * 2);
    int mmh = r0.height + (margin * 2);

    if (canvas.isSymbolMode) {
      Dimension symbolSize = SymbolsPainter.getSymbolSize(null);
      mmw += symbolSize.width;
      mmh += symbolSize.height;
      r0.x -= (symbolSize.width/2);
      r0.y -= (symbolSize.height/2);
    }
    Image tempImage = new BufferedImage(mmw, mmh, BufferedImage.TYPE_INT_RGB);
    Graphics tempGraphics = tempImage.getGraphics();
    tempGraphics.setColor(Color.white);
    tempGraphics.fillRect(0, 0, mmw, mmh);
    AffineTransform transform = new AffineTransform();
    transform.translate(-r0.x + margin, -r0.y + margin);
    ((Graphics2D)tempGraphics).setTransform(transform);
    canvas.paintReaction(tempGraphics, r);
    return tempImage;
  }

  /**
   * Renders through reDrawCanvas instead; a 10 by 10 image supplies a Graphics used only to
   * measure the bounds before the real image is made.
   */
  private Image copyCanvas0(Reaction r, int dispscale) {
    // Copy ------------------
    GlycanCanvas glycanCanvas = new GlycanCanvas();
    glycanCanvas.setDispScale(dispscale);
    glycanCanvas.setConteiner(r);
    Graphics g_temp = null;
    g_temp = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)
      .getGraphics();
    Rectangle r0 = glycanCanvas.getBoundSize(g_temp, r);
    int margin = 10;
    int mmw = r0.width  + (margin * 2);
    int mmh = r0.height + (margin * 2);
    Image image = new BufferedImage(mmw, mmh, BufferedImage.TYPE_INT_RGB);

    Graphics g = image.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, mmw, mmh);
    reDrawCanvas(g, r, dispscale);
    glycanCanvas.dipose();
    glycanCanvas = null;
    return image;
    // End Copy ------------------
  }

  public void keyTyped(KeyEvent evt) {
  }

  public void keyPressed(KeyEvent evt) {
  }

  /**
   * Key releases from the KeyListener pass the key code to doKeyEvent as keyChar.
   */
  public void keyReleased(KeyEvent evt) {
    doKeyEvent(evt, evt.getKeyCode());
  }

  public void sendStrucutre() {
    glycosciencesDB.send();
  }

  /**
   * A selected unit takes priority over a connection, and nothing happens when neither is
   * selected. The dialog point is the frame's screen location plus the unit's display coordinates,
   * or plus the midpoint of the connection's two units; for example, units at x 100 and 140 give
   * 120.
   */
  public void showSelectedObjectPreferenceDialog() {
    Point parentPoint = kegF.getLocation();

    Unit unit = getFirstSelectedUnit(editmode.selected);
    Connection conn = getFirstSelectedConnection(editmode.selected);

    if (unit != null) {
      int disp_scale = canvas.getDispscale();
      Point p = new Point(
        parentPoint.x + unit.DX(disp_scale),
        parentPoint.y + unit.DY(disp_scale)
      );
      canvas.showUnitPreferenceDialog(unit, p);
    } else if (conn != null) {
      int disp_scale = canvas.getDispscale();
      Unit u1 = conn.getUnit1();
      Unit u2 = conn.getUnit2();
      int dx = (u1.DX(disp_scale) + u2.DX(disp_scale))/2;
      int dy = (u1.DY(disp_scale) + u2.DY(disp_scale))/2;
      Point p = new Point(parentPoint.x + dx, parentPoint.y + dy);
      canvas.showConnectionPreferenceDialog(conn, p);
    }
  }

  /**
   * Returns the first Unit in selection order, or null.
   */
  private Unit getFirstSelectedUnit(Vector v) {
    for (int i = 0; i < v.size(); i++) {
      if (v.elementAt(i) instanceof Unit) {
        return (Unit)v.elementAt(i);
      }
    }
    return null;
  }

  private Connection getFirstSelectedConnection(Vector v) {
    for (int i = 0; i < v.size(); i++) {
      if (v.elementAt(i) instanceof Connection) {
        return (Connection)v.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Imports by pasting, so the structure is added to the drawing and left selected.
   */
  public void importString(String structure) {
    pasteGlycan(structure);
  }

  public void openNew_For_Multi() {
    kegF.openNew(editmode.clipboard, 2);

  }

  public void close() {
    kegF.windowClosing(null);
  }

  /**
   * Loads a database result into this panel when it is empty, otherwise into a new one opened
   * through kegF. The db parameter picks which service receives params: liganddb for ligandDB,
   * anything else for dbgetDB. The target's save file and baseline are cleared, so the result
   * counts as unsaved.
   */
  public void openString(String reaction, Hashtable params) {
    GlycanPanel panel;
    if (this.reaction.objectNum() != 0) {
      panel = kegF.openNew(
                editmode.clipboard,
                2
              ).glycanP;
    } else {
      panel = this;
    }
    if (params.get("db").equals("liganddb")) {
      panel.ligandDB.setParams(params);
    } else {
      panel.dbgetDB.setParams(params);
    }
    panel.editmode.save_file = "";
    panel.prevGlycanStruct = null;
    panel.updateDatam(reaction);
    setWindowTitleByDBAccessResultWithPanel(panel);
  }

  /**
   * Builds the title from ligandDB's entry and public_flag, the way updateDatam does from pTable,
   * and clears the save file; without an entry the title is empty.
   */
  public void setWindowTitleByDBAccessResultWithPanel(GlycanPanel panel) {
    String title = "";
    panel.editmode.save_file = "";
    String entry = panel.ligandDB.getParameter("entry");
    if (entry != null) {
      title += entry;
      String public_flag = panel.ligandDB.getParameter("public_flag");
      if (KegFrame.FORSTAFF) {
        if (public_flag != null) {
          title += " " + (public_flag.equals("1") ? "Public" : "Private");
        }
      }
      panel.setTitle(title);
    } else {
      panel.setTitle("");
    }
  }



  public void clearUNDO() {
    editmode.unit = null; // UNDO
  }

  /**
   * Clears the drawing, retitles it, then pastes the new text in. The paste stores an undo
   * snapshot before clearUNDO runs, and flag_edit then returns to false.
   */
  public void resetStructure(String react) {
    reaction.delAllObject();
    setWindowTitleByDBAccessResultWithPanel(this);
    importString(react);
    clearUNDO();
    editmode.flag_edit = false;
  }

  public void componentResized(ComponentEvent evt) {
  }

  public void componentMoved(ComponentEvent evt) {
  }

  public void componentShown(ComponentEvent evt) {  // opens a file that waited for the panel to be shown
    // The field is cleared after the attempt, so the waiting file is opened only once.
    if (openFileForWait != null) {
      openFile(openFileForWait);
      openFileForWait = null;
    }
  }

  public void componentHidden(ComponentEvent evt) {
  }

  /**
   * Opened and cleared by componentShown the next time the panel is shown.
   */
  public File openFileForWait = null;

  // batch export of symbol images
  class Mythread implements Runnable {
    /**
     * Fixed list of entry identifiers, processed in order.
     */
    String keggids[] = {"G00053","G00053","G00093","G00094","G00108","G00110","G00113","G00115","G00116","G00117","G00131","G00242","G00253","G00255","G00265","G00436","G01256","G02213","G02267","G02836","G05987","G11147","G11204","G13068","G13071"};
    /**
     * For each id, switches the canvas to symbol mode and fetches the entry through
     * dbgetDB.findIMP. When the fetch succeeds it writes a PNG, deleting any older file of that
     * name first, then waits two seconds. After the last id it exits the JVM with status -1.
     */
    public void run() {
      for (String key : keggids) {
        canvas.isSymbolMode = true;
        boolean result = dbgetDB.findIMP(LigandDBService.CANVASENV.NEW_WINDOW, key, true);
        if (result) {
          File file = new File("/Users/Work/Desktop/br08431/" + key + ".png");
          if (file.exists()) file.delete();
          try {
            exportImage_PNG(file);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      System.exit(-1);
    }
  }

}
