/*
 * Builds the AWT menu bar for the compound drawing panel and routes each menu selection to the
 * matching CompoundPanel or KegFrame action. addMenus creates the items, registers this object as
 * their one ActionListener and ends with checkMI. actionPerformed finds the clicked item by
 * reference, runs its action and calls checkMI again, so enable states follow the panel's objects,
 * selection, clipboard and undo history. Some items exist only when KegFrame.FORSTAFF is set, when
 * shrinkFuncFlag is set or when MAC_OS_X is false, and stay null otherwise. A help window is built
 * on first use and reused.
 */
package keg.compound.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import keg.KegFrame;
import keg.PanelInterface;
import keg.common.tools.service.LigandDBService;
import keg.common.tools.service.PubChemService;
import keg.compound.Molecule;
import keg.draw.util.BrowserOpener;
import keg.draw.util.PreferencesDialog;

/**
 * CompoundInterface.java construct menu bar.
 *
 */

public class CompoundInterface implements ActionListener, PanelInterface {

	/** Whether MAC OS. */
	private static boolean MAC_OS_X = false;

	/** Referrence of KegFrame. */
	private KegFrame kegF;

	/** Referrence to CompoundPanel. */
	private CompoundPanel compoundP;

	private PreferencesDialog prefs;

	/** Menu bar. */
	protected MenuBar mainMenuBar = new MenuBar();

	/** Menu "File". */
	protected Menu fileMenu;

	/** Menu "Edit". */
	protected Menu editMenu;

	/** Menu "Views". */
	protected Menu viewsMenu;

	/** Menu "Tools". */
	protected Menu toolsMenu;

	/** Menu "Help". */
	protected Menu helpMenu;

	/** Item "New". */
	protected MenuItem newMI;

	/** Item "Open". */
	protected MenuItem openMI;

	/** Item "Close". */
	protected MenuItem closeMI;

	/** Item "Save". */
	protected MenuItem saveMI;

	/** Item "Save as". */
	protected MenuItem saveasMI;

	/** Item "Import From Templates". */
	protected MenuItem importFromTemplatesMI;

	/** Item "Import". */
	protected MenuItem importMI;

	/** Item "Print ...". */
	protected MenuItem printMI;

	/** Item "Quit". */
	protected MenuItem quitMI;

	/** Item "Undo". */
	protected MenuItem undoMI;

	/** Item "Redo". */
	protected MenuItem redoMI;

	/** Item "Cut". */
	protected MenuItem cutMI;

	/** Item "Copy". */
	protected MenuItem copyMI;

	/** Item "Paste". */
	protected MenuItem pasteMI;

	/** Item "Delete". */
	protected MenuItem deleteMI;

	/** Item "Duplicate". */
	protected MenuItem duplicateMI;

	/** Item "Select All". */
	protected MenuItem selectAllMI;

	/** Item "Flip Horizontal". */
	protected MenuItem flipHorizontalMI;

	/** Item "Flip Vertical". */
	protected MenuItem flipVerticalMI;

	/** Item "Preferences". */
	protected MenuItem optionsMI;

	/** Item "Show Info.". */
	protected MenuItem showInfoMI;

	/** Item "Show Glycan". */
	protected MenuItem showGlycanMI;

	/** Item "Show Text Data". */
	protected MenuItem showKCFMI;

	/**
	 * Views toggle for the functional-group display mode; it is created only when
	 * KegFrame.FORSTAFF and shrinkFuncFlag are both set, and checkMI enables it only while some
	 * atom carries the express-group flag.
	 */
	protected MenuItem switchViewModeMI;

	/**
	 * Views toggle for the functional-group marker, created under the same two conditions as
	 * switchViewModeMI.
	 */
	protected MenuItem enableShrinkPartMarkerMI;

	/** Item "Bring All To Front". */
	protected MenuItem bringAllMI;

	/** Item "Find Structure". */
	protected MenuItem findMI;

	/** Item "Find Structure And Import". */
	protected MenuItem findAndImportMI;

	/** Item "Adjust Structure". */
	protected MenuItem adjustmentMI;

	/** Item "Convert to KCF". */
	protected MenuItem convKCFMI;

	/**
	 * Staff-only item; checkMI enables it only when the reaction has content.
	 */
	protected MenuItem sendMI;

	/** Item "Create Text". */
	protected MenuItem createTextMI;

	/** Item "Define Functional Group". */
	protected MenuItem shrinkThePartMI;

	/**
	 * Staff-only item that checkMI enables only when something is selected and the panel is in
	 * shrink mode, the opposite mode from shrinkThePartMI.
	 */
	protected MenuItem expandThePartMI;

	/** Menu "Search Structure". */
	protected Menu searchMenu;

	protected MenuItem selectToolMI;

	/**
	 * SIMCOMP item, which passes LigandDBService to compoundP.search; checkMI enables it only when
	 * the panel has content.
	 */
	protected MenuItem search_Ligand_DBMI;

	protected MenuItem search_PubChem_DBMI;

	/**
	 * SUBCOMP item, which sends the same service class to search_SUBCOMP instead.
	 */
	protected MenuItem search_Ligand2_DBMI;

	protected Menu uploadMenu;

	/**
	 * The upload items are public and created only in staff builds; checkMI enables them by
	 * content and then disables those whose target database does not match the entry prefix.
	 */
	public MenuItem uploadCompoundMI;

	public MenuItem uploadDrugMI;

	public MenuItem uploadDrugGroupMI;

	public MenuItem uploadBlockMI;

	/** Item "Support Wiki". */
	protected MenuItem supportMI;

	/** Item "Show Document". */
	protected MenuItem helpMI;

	/** Item "About KegDraw". */
	protected MenuItem aboutMI;

	private MenuItem licenseMI;

	private MenuItem acknowledgmentsMI;

	protected Menu exportMenu;

	private MenuItem exportImage_PNGMI;

	private MenuItem exportToSystemClipboardMI;

	/** Current Mask. */
	static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/** Whether to show the functional group (shrink) menus. */
	private boolean shrinkFuncFlag = true;

	/**
	 * Constructor.
	 *
	 * @param compoundP   A CompoundPanel.
	 * @param kegF        A KegFrame.
	 */
	public CompoundInterface(CompoundPanel compoundP, KegFrame kegF){
		// Only stores the two references. No menu exists until addMenus is called, and checkMI
		// returns early before then because fileMenu is still null.
		this.compoundP = compoundP;
		this.kegF = kegF;
	}

	public void about() { 
		// Delegates to the application object reached through the frame; the About, Preferences
		// and Quit items call these three methods rather than acting themselves.
		kegF.getKegDraw().about(); 
	}
	
	public void preferences() { 
		kegF.getKegDraw().preferences(); 
	}
	
	public void quit() { 
		kegF.getKegDraw().quit(); 
	}

	/**
	 * Make menu items.
	 */
	public MenuBar addMenus(){

		// Each item is created inside its add call, so the field is assigned and placed in one
		// step. Every item then gets this object as its listener, which actionPerformed relies on
		// to match by reference. Menus appear left to right in the order added: File, Edit, Views,
		// Tools, Help.
		mainMenuBar.add(fileMenu = new Menu("File"));

		fileMenu.add(newMI = new MenuItem("New", new MenuShortcut(KeyEvent.VK_N)));
		newMI.addActionListener(this);
		fileMenu.add(openMI = new MenuItem("Open", new MenuShortcut(KeyEvent.VK_O)));
		openMI.addActionListener(this);
		openMI.setEnabled(true);

		fileMenu.add(closeMI = new MenuItem("Close", new MenuShortcut(KeyEvent.VK_W)));
		closeMI.addActionListener(this);
		closeMI.setEnabled(true);

		fileMenu.add(saveMI = new MenuItem("Save", new MenuShortcut(KeyEvent.VK_S)));
		saveMI.addActionListener(this);
		saveMI.setEnabled(true);

		// The true argument makes the shortcut require Shift, so Save As is the menu key plus
		// Shift plus S while Save is the menu key plus S; Redo and Find Structure And Import
		// follow the same pattern. It starts disabled, but the closing checkMI call re-enables it
		// when the panel has objects.
		fileMenu.add(saveasMI = new MenuItem("Save As...", new MenuShortcut(KeyEvent.VK_S,true)));
		saveasMI.addActionListener(this);
		saveasMI.setEnabled(false);

		fileMenu.addSeparator();
		fileMenu.add(importFromTemplatesMI = new MenuItem("Import From Templates"));
		importFromTemplatesMI.addActionListener(this);
		importFromTemplatesMI.setEnabled(true);

		fileMenu.add(importMI = new MenuItem("Import"));
		importMI.addActionListener(this);
		importMI.setEnabled(true);

		fileMenu.add(exportMenu = new Menu("Export"));
		fileMenu.setEnabled(true);

		exportMenu.add(exportImage_PNGMI = new MenuItem("PNG Image"));
		exportImage_PNGMI.addActionListener(this);
		exportImage_PNGMI.setEnabled(true);

		// The clipboard export item exists only when MAC_OS_X is set; otherwise its field stays
		// null, which is why checkMI checks it for null.
		if (MAC_OS_X) {
			exportMenu.addSeparator();
			exportMenu.add(exportToSystemClipboardMI = new MenuItem("To System Clipboard"));
			exportToSystemClipboardMI.addActionListener(this);
			exportToSystemClipboardMI.setEnabled(true);
		}

		fileMenu.addSeparator();

		fileMenu.add(printMI = new MenuItem("Print ...", new MenuShortcut(KeyEvent.VK_P)));
		printMI.addActionListener(this);
		printMI.setEnabled(true);

		// Quit, Preferences and About are added only when MAC_OS_X is false. When they are not
		// created their fields stay null, and actionPerformed can then never match them.
		if(MAC_OS_X == false) {
			fileMenu.addSeparator();
			fileMenu.add(quitMI = new MenuItem("Quit", new MenuShortcut(KeyEvent.VK_Q)));
			quitMI.addActionListener(this);
		}

		mainMenuBar.add(editMenu = new Menu("Edit"));

		editMenu.add(undoMI = new MenuItem("Undo",new MenuShortcut(KeyEvent.VK_Z)));
		undoMI.addActionListener(this);

		editMenu.add(redoMI = new MenuItem("Redo",new MenuShortcut(KeyEvent.VK_Z, true)));
		redoMI.addActionListener(this);


		editMenu.addSeparator();
		editMenu.add(showInfoMI = new MenuItem("Show Info.", new MenuShortcut(KeyEvent.VK_I)));
		showInfoMI.addActionListener(this);


		editMenu.addSeparator();

		editMenu.add(cutMI = new MenuItem("Cut", new MenuShortcut(KeyEvent.VK_X)));
		cutMI.addActionListener(this);

		editMenu.add(copyMI = new MenuItem("Copy", new MenuShortcut(KeyEvent.VK_C)));
		copyMI.addActionListener(this);

		editMenu.add(pasteMI = new MenuItem("Paste", new MenuShortcut(KeyEvent.VK_V)));
		pasteMI.addActionListener(this);

		editMenu.add(deleteMI = new MenuItem("Delete", new MenuShortcut(KeyEvent.VK_DELETE)));
		deleteMI.addActionListener(this);

		editMenu.add(duplicateMI = new MenuItem("Duplicate", new MenuShortcut(KeyEvent.VK_D)));
		duplicateMI.addActionListener(this);

		editMenu.add(selectAllMI = new MenuItem("Select All", new MenuShortcut(KeyEvent.VK_A)));
		selectAllMI.addActionListener(this);

		editMenu.addSeparator();
		editMenu.add(flipVerticalMI = new MenuItem("Flip Vertical"));
		flipVerticalMI.addActionListener(this);
		editMenu.add(flipHorizontalMI = new MenuItem("Flip Horizontal"));
		flipHorizontalMI.addActionListener(this);

		if(MAC_OS_X == false) {
			editMenu.addSeparator();
			editMenu.add(optionsMI = new MenuItem("Preferences", new MenuShortcut(KeyEvent.VK_COMMA)));
			optionsMI.addActionListener(this);
		}

		mainMenuBar.add(viewsMenu = new Menu("Views"));

		viewsMenu.add(showGlycanMI = new MenuItem("Show 'Glycan' Panel"));
		showGlycanMI.addActionListener(this);

		viewsMenu.addSeparator();
		viewsMenu.add(bringAllMI = new MenuItem("Bring All To Front", new MenuShortcut(KeyEvent.VK_B)));
		bringAllMI.addActionListener(this);

		// The text-data view is staff-only; the two functional-group toggles also need
		// shrinkFuncFlag, the same conditions under which checkMI touches them.
		if (KegFrame.FORSTAFF) {
			viewsMenu.addSeparator();
			viewsMenu.add(showKCFMI = new MenuItem("Show Text Data", new MenuShortcut(KeyEvent.VK_K)));
			showKCFMI.addActionListener(this);
			if (shrinkFuncFlag) {
				viewsMenu.addSeparator();
				viewsMenu.add(switchViewModeMI = new MenuItem("Switch View Mode", new MenuShortcut(KeyEvent.VK_J)));
				switchViewModeMI.addActionListener(this);
				viewsMenu.add(enableShrinkPartMarkerMI = new MenuItem("Switch Functional Group Marker"));
				enableShrinkPartMarkerMI.addActionListener(this);
			}
		}

		mainMenuBar.add(toolsMenu = new Menu("Tools"));

		toolsMenu.add(searchMenu = new Menu("Search Structure"));
		searchMenu.add(search_Ligand_DBMI = new MenuItem("SIMCOMP"));
		search_Ligand_DBMI.addActionListener(this);

		searchMenu.add(search_Ligand2_DBMI = new MenuItem("SUBCOMP"));
		search_Ligand2_DBMI.addActionListener(this);

		toolsMenu.addSeparator();


		toolsMenu.add(findMI = new MenuItem("Find Structure", new MenuShortcut(KeyEvent.VK_F)));
		findMI.addActionListener(this);
		toolsMenu.add(findAndImportMI = new MenuItem("Find Structure And Import", new MenuShortcut(KeyEvent.VK_F, true)));
		findAndImportMI.addActionListener(this);

		// The upload submenu and its four items exist only in staff builds.
		if (KegFrame.FORSTAFF) {
			toolsMenu.add(uploadMenu = new Menu("Upload Structure"));
			uploadMenu.add(uploadCompoundMI = new MenuItem("Compound DB"));
			uploadCompoundMI.addActionListener(this);
			uploadMenu.add(uploadDrugMI = new MenuItem("Drug DB"));
			uploadDrugMI.addActionListener(this);
			uploadMenu.add(uploadDrugGroupMI = new MenuItem("Drug Group DB"));
			uploadDrugGroupMI.addActionListener(this);
			uploadMenu.add(uploadBlockMI = new MenuItem("Block DB"));
			uploadBlockMI.addActionListener(this);
			toolsMenu.addSeparator();
		}

		toolsMenu.add(convKCFMI = new MenuItem("Convert to KCF"));
		convKCFMI.addActionListener(this);

		if (KegFrame.FORSTAFF) {
			toolsMenu.add(sendMI = new MenuItem("Send Structure"));
			sendMI.addActionListener(this);


			toolsMenu.add(adjustmentMI = new MenuItem("Adjust Structure"));
			adjustmentMI.addActionListener(this);

			toolsMenu.addSeparator();
			toolsMenu.add(createTextMI = new MenuItem("Create Text"));
			createTextMI.addActionListener(this);


			if (shrinkFuncFlag) {
				toolsMenu.addSeparator();
				toolsMenu.add(shrinkThePartMI = new MenuItem("Define Functional Group"));
				shrinkThePartMI.addActionListener(this);
				toolsMenu.add(expandThePartMI = new MenuItem("Undefine Functional Group"));
				expandThePartMI.addActionListener(this);
			}

		}

		mainMenuBar.add(helpMenu = new Menu("Help"));

		helpMenu.add(helpMI = new MenuItem("Show Document"));
		helpMI.addActionListener(this);

		{
			// This block runs unconditionally, so License and Acknowledgments are present in every
			// build.
			helpMenu.addSeparator();
			helpMenu.add(licenseMI = new MenuItem("License"));
			licenseMI.addActionListener(this);
			helpMenu.add(acknowledgmentsMI = new MenuItem("Acknowledgments"));
			acknowledgmentsMI.addActionListener(this);
		}

		if (KegFrame.FORSTAFF) {
			helpMenu.addSeparator();
			helpMenu.add(supportMI = new MenuItem("Support Wiki"));
			supportMI.addActionListener(this);

			// The separator before About is added only when About itself will follow it.
			if(MAC_OS_X == false) {
				helpMenu.addSeparator();
			}
		}

		if(MAC_OS_X == false) {
			helpMenu.add(aboutMI = new MenuItem("About KegDraw"));
			aboutMI.addActionListener(this);
		}

		// Sets the initial enabled state before the bar is returned; without this call every item
		// would start enabled except Save As.
		checkMI();
		return mainMenuBar;
	}

	/**
	 * Perform an action in response to the selection of a menu item.
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatch compares the source by reference against each item field. An item that was
		// never created has a null field and can never match. At most one branch of this chain
		// runs for each event.
		Object src = e.getSource();
		if (src == quitMI) { quit(); }
		else if(src == aboutMI){ about(); }
		else if(src == optionsMI){ preferences(); }
		else if(src == findMI){
			// Find opens the result in a new window, while Find And Import adds it to the current
			// canvas, as chosen by the CANVASENV constant passed in.
			compoundP.find(LigandDBService.CANVASENV.NEW_WINDOW);
		}
		else if(src == findAndImportMI){
			compoundP.find(LigandDBService.CANVASENV.ADD_CANVAS);
		}
		// Search structure from DB
		else if(src == search_Ligand_DBMI){
			compoundP.search(LigandDBService.class);
		}
		// Search from SUB structure
		else if ((search_Ligand2_DBMI != null) && (src == search_Ligand2_DBMI)) {
			compoundP.search_SUBCOMP(LigandDBService.class);
		}
		else if ((search_PubChem_DBMI != null) && (src == search_PubChem_DBMI)) {
			compoundP.search(PubChemService.class);
		}
		else if(src == printMI){
			compoundP.printFile();
		}
		else if(src == showGlycanMI){
			// Switches the frame to tab index 2, the tab this item opens as the Glycan panel.
			kegF.changetab(2);
		}
		else if(src == newMI){
			compoundP.openNew_For_Multi();
		}
		else if(src == saveMI){
			// The boolean selects Save As behaviour: false for Save, true for Save As.
			compoundP.saveFile(false);
		}
		else if(src == saveasMI){
			compoundP.saveFile(true);
		}
		else if(src == openMI){
			compoundP.openFile();
		}
		else if(src == closeMI){
			compoundP.close();
		}
		else if(src == importFromTemplatesMI){
			compoundP.importTemplates();
		}
		else if(src == importMI){
			compoundP.importFile();
		}
		else if(src == undoMI){
			compoundP.doUndo();
		}
		else if(src == redoMI){
			compoundP.doRedo();
		}
		else if(src == cutMI){
			compoundP.cutSelectObject();
		}
		else if(src == copyMI){
			compoundP.copySelectObject();
		}
		else if(src == pasteMI){
			compoundP.pasteSelectObject();
		}
		else if(src == deleteMI){
			compoundP.deleteSelectObject();
		}
		else if(src == duplicateMI){
			compoundP.duplicateSelectObject();
		}
		else if(src == selectAllMI){
			compoundP.selectAllObject();
		}
		else if(src == flipHorizontalMI){
			compoundP.flipHorizontal();
		}
		else if(src == flipVerticalMI){
			compoundP.flipVertical();
		}
		else if(src == adjustmentMI){
			compoundP.adjustmentSelectObjects();
		}
		else if(src == helpMI){
			showHelp();
		}
		else if(src == licenseMI){
			compoundP.kegF.licence();
		}
		else if(src == acknowledgmentsMI){
			compoundP.kegF.acknowledgments();
		}
		else if(src == convKCFMI){
			compoundP.convertMolToKCF();
		}	
		else if(src == sendMI){
			compoundP.sendStrucutre();
		}
		else if(src == createTextMI){
			compoundP.createText();
		}
	
		else if(src == showInfoMI){
			compoundP.showSelectedObjectPreferenceDialog();
		}
		else if (src == exportImage_PNGMI) {
			// The export type is passed as a string key for exportFile to interpret.
			compoundP.exportFile("EXPORTTYPE_IMAGE_PNG");
		}
		else if (src == exportToSystemClipboardMI) {
			compoundP.exportToClipboard();
		}
		else if(src == bringAllMI){
			kegF.bringAllToFront();
		}
		// Staff-only items are checked in a separate chain after the main one. Each item is a
		// distinct object, so an event still matches at most one branch across both chains.
		if (KegFrame.FORSTAFF) {
			if (shrinkFuncFlag) {
				if(src == shrinkThePartMI){
					compoundP.definedShrinkPart();
				}
				else if(src == switchViewModeMI){
					compoundP.switchShrinkMode();
				}
				else if(src == enableShrinkPartMarkerMI){
					compoundP.switchShrinkPartMarker();
				}
				else if(src == expandThePartMI){
					compoundP.undefinedShrinkPart();
				}
			}
			if(src == showKCFMI){
				compoundP.getKCFFrame(false);
			}
			else if(src == uploadCompoundMI){
				compoundP.uploadCompoundDB();
			}
			else if(src == uploadDrugMI){
				compoundP.uploadDrugDB();
			}
			else if(src == uploadDrugGroupMI){
				compoundP.uploadDrugGroupDB();
			}
			else if(src == uploadBlockMI){
				compoundP.uploadBlockDB();
			}
			else if (src == supportMI) {
				// Opens the wiki address that was read once from the frame's resources when the
				// class loaded.
				BrowserOpener.showURL(wikiURL);
			}
		}
		// Runs after every action. For example, deleting the last object at once disables Save,
		// Export and the searches, because object and bracket counts are then both zero.
		checkMI();
	}

	/**
	 * Determine operation allowance of menu bars.
	 */
	protected void checkMI() {
		// Returns early until both the panel and the menus exist; it is called at the end of
		// addMenus and after each action.
		if (compoundP == null) {
			return;
		}
		if (fileMenu == null) {
			return;
		}

		// First pass: f is true when the reaction holds at least one object or bracket. Save, Save
		// As, Select All, the searches, KCF conversion, uploads and Export take this value.
		boolean f = false;
		if(compoundP.reaction.objectNum() > 0 || compoundP.reaction.bracketNum() > 0 ){
			f = true;
		}

		// Cut, Copy, Duplicate and the flips are set here, but the selection pass below sets them
		// again, so their final state depends only on whether something is selected.
		cutMI.setEnabled(f);
			copyMI.setEnabled(f); duplicateMI.setEnabled(f);
		selectAllMI.setEnabled(f); 

		//    add flip 
		flipVerticalMI.setEnabled(f); flipHorizontalMI.setEnabled(f);

		saveasMI.setEnabled(f);
		saveMI.setEnabled(f);


		// Search structure menu
		search_Ligand_DBMI.setEnabled(f);
		if (search_PubChem_DBMI != null) {
			search_PubChem_DBMI.setEnabled(f);
		}
		if (search_Ligand2_DBMI != null) {
			search_Ligand2_DBMI.setEnabled(f);
		}

		if (convKCFMI != null) { convKCFMI.setEnabled(f); }

		if (KegFrame.FORSTAFF) {
			uploadCompoundMI.setEnabled(f); uploadDrugMI.setEnabled(f); uploadDrugGroupMI.setEnabled(f); uploadBlockMI.setEnabled(f); sendMI.setEnabled(f);
		}

		exportMenu.setEnabled(f);
		exportImage_PNGMI.setEnabled(f);

		// 指定したDBにストラクチャーを分岐したときの, 例えばCparの場合は, drug, drug_G, Blockなどにアップロードできないようにする
		if (KegFrame.FORSTAFF) {
			// Uploads are then narrowed by the prefix of the entry parameter, compared
			// upper-cased. Example: entry "dg12" becomes "DG12", which does not start with "C" but
			// does start with "DG", so only Drug Group DB stays enabled. The DG test must come
			// before the D test because every DG entry also starts with D. Any other prefix leaves
			// all four items as set above.
			String entry = compoundP.ligandDB.getParameter("entry");
			if (entry != null && entry.length() > 0) {
				if (entry.toUpperCase().startsWith("C")) {
					uploadDrugMI.setEnabled(false);
					uploadDrugGroupMI.setEnabled(false);
					uploadBlockMI.setEnabled(false);
				} 
				else {
					if (entry.toUpperCase().startsWith("DG")) {
						uploadCompoundMI.setEnabled(false);
						uploadDrugMI.setEnabled(false);
						uploadBlockMI.setEnabled(false);
					} else if (entry.toUpperCase().startsWith("D")) {
						uploadCompoundMI.setEnabled(false);
						uploadDrugGroupMI.setEnabled(false);
						uploadBlockMI.setEnabled(false);
					} else if (entry.toUpperCase().startsWith("B")) {
						uploadCompoundMI.setEnabled(false);
						uploadDrugMI.setEnabled(false);
						uploadDrugGroupMI.setEnabled(false);
					}
				}
			}
		}

		// Second pass: f now tells whether the edit mode has any selected object. It drives Cut,
		// Copy, Delete, Duplicate, the flips, Show Info and clipboard export.
		f = false;
		if(compoundP.editmode.selected.size() > 0) {
			f = true;
		}
		cutMI.setEnabled(f);

		// Edit Menu
		copyMI.setEnabled(f);
		deleteMI.setEnabled(f);
		duplicateMI.setEnabled(f);

		// flip Action
		flipVerticalMI.setEnabled(f); flipHorizontalMI.setEnabled(f);

		showInfoMI.setEnabled(f);

		if (exportToSystemClipboardMI != null) {
			exportToSystemClipboardMI.setEnabled(f);
		}

		// Scans every molecule for an atom with the express-group flag. Atoms are read 1-based, so
		// j from 0 to getAtomNum() - 1 reads atoms 1 to n. The break leaves only the atom loop,
		// but isFound stays true once it has been set.
		boolean isFound = false;
		for(int i=0; i<compoundP.reaction.objectNum(); i++) {
			if (compoundP.reaction.getObject(i) instanceof Molecule) {
				Molecule molecule = (Molecule)compoundP.reaction.getObject(i);
				for(int j=0; j < molecule.getAtomNum(); j++){
					if(molecule.getAtom(j+1).isExpress_group() == true) {
						isFound = true;
						break;
					}
				}
			}
		}


		if (KegFrame.FORSTAFF) {
			// With no express group left, shrink mode is switched off if the view-mode toggle was
			// enabled on the previous check. This isEnabled read must come before setEnabled
			// below, or it would always see the new state. Define is allowed only with a selection
			// outside shrink mode, and Undefine only with a selection inside it.
			if (isFound == false) {
				// expressGroupが無い場合は, DefineFunctionalGroup 関連メニュー無効
				if (switchViewModeMI.isEnabled()) {
					compoundP.setShrinkMode(false);
				}
			}
			switchViewModeMI.setEnabled(isFound);
			shrinkThePartMI.setEnabled(f && !compoundP.isShrinkMode());
			expandThePartMI.setEnabled(f && compoundP.isShrinkMode());
		}

		f=false;	// 現在のクリップボードが持っているものが有効なものかどうかを判定している

		if(compoundP.editmode.hasClipboard()){
			f = true;
		}
		// Paste, Undo and Redo are set last, straight from the edit mode's clipboard and history
		// state, and do not depend on either pass above.
		pasteMI.setEnabled(f);

		// Undo, Redo Menu
		undoMI.setEnabled(compoundP.editmode.undoOK());
		redoMI.setEnabled(compoundP.editmode.redoOK());
	}

	public boolean hasReactionAtom(){
		// Passes the query straight to the panel; nothing here caches the answer.
		return compoundP.hasReactionAtom();
	}

	/**
	 * Help window and its screenshot label, created on the first showHelp call and reused
	 * afterwards.
	 */
	JFrame helpF;
	JLabel helpImg;
	/**
	 * Show Help File.
	 */
	private void showHelp() {
		// The content is built only once. Later calls reuse the same frame, including after the
		// user closes it, since closing only disposes it and the field keeps the reference.
		if (helpF == null) {
			helpF = new JFrame("Help (Compound)");
			helpF.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			JPanel header = new JPanel();
			// ロゴの追加
			URL logoImgURL = this.getClass().getResource("/etc/images/iKegD.png");
			Image logoImg = Toolkit.getDefaultToolkit().getImage(logoImgURL);
			JLabel logoLbl = new JLabel(new ImageIcon(logoImg));
			header.add(logoLbl, BorderLayout.WEST);
			
			header.add(kegF.getAboutPanel(), BorderLayout.CENTER);
			helpF.getContentPane().add(header, BorderLayout.NORTH);

			helpImg = new JLabel();
			URL imgURL = kegF.getClass().getResource("/etc/compound/help/CompoundHelp.png");
			Image screenShot = Toolkit.getDefaultToolkit().getImage(imgURL);
			helpImg.setIcon(new ImageIcon(screenShot));

			JScrollPane helpScp = new JScrollPane();
			helpScp.getViewport().add(helpImg);

			helpF.getContentPane().add(helpScp);
		}

		// Every call packs the frame again, halves its height and centres it on the main frame.
		// Example: a packed size of 800 by 1200 becomes 800 by 600; with the main frame at (100,
		// 50) and sized 1000 by 800, the help window goes to (100 + 500 - 400, 50 + 400 - 300) =
		// (200, 150).
		helpF.pack();
		Dimension d = helpF.getSize();
		helpF.setSize(d.width, d.height / 2);

		Point p = kegF.getLocation();
		Dimension pd = kegF.getSize();

		// Center
		Dimension size = helpF.getSize();
		helpF.setLocation(p.x + pd.width / 2 - size.width / 2, p.y + pd.height / 2
				- size.height / 2);

		helpF.show();
	}
	/**
	 * Read once from the frame's resources when the class is initialised, and opened by the
	 * Support Wiki item.
	 */
	private static String wikiURL = KegFrame
			.getResource("PRO_HELPWIKI_URL");

	public static String buildDate = "20150811";

}
