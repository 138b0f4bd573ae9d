/*
 * Builds the AWT menu bar for the glycan editor and routes each menu click to the matching
 * GlycanPanel or KegFrame operation. addMenus creates the items, registers this object as the
 * listener of each one, and returns the bar. actionPerformed then finds the clicked item by
 * comparing references against the stored fields and forwards the request. After the menus are
 * built and after each handled click, checkMI enables or disables items from the panel's current
 * state: whether the reaction holds objects, whether anything is selected, and whether the
 * clipboard has content. Staff-only items are built only when KegFrame.FORSTAFF is set, and the
 * platform items are skipped when MAC_OS_X is true.
 */
package keg.glycan.gui;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import keg.KegFrame;
import keg.PanelInterface;
import keg.common.tools.service.LigandDBService;
import keg.draw.util.BrowserOpener;

/**
 *      メインGUI
 */
public class GlycanInterface implements ActionListener, PanelInterface{
    /**
     * When true, Quit, Preferences, About and their separators are left out of the menus, so
     * quitMI, optionsMI and aboutMI stay null and never match a click source.
     */
    private static boolean MAC_OS_X = false;
    /**
     * Owning application frame; it supplies the about, preferences and quit handlers, the about
     * panel, tab switching, and the position used to centre the help window.
     */
    private KegFrame kegF;
    /**
     * Editing panel that receives most menu commands; its reaction, selection and clipboard state
     * drive checkMI.
     */
    private GlycanPanel glycanP;
    private PreferencesDialog prefs;


    //Main menu bar
    protected MenuBar mainMenuBar = new MenuBar();

    //Top-level menus
    protected Menu fileMenu;
    protected Menu exportMenu;
    protected Menu editMenu;
    protected Menu viewsMenu;
    protected Menu toolsMenu;
    protected Menu helpMenu;

    //ファイルメニュー
    protected MenuItem newMI;
    protected MenuItem openMI;
    protected MenuItem closeMI;
    protected MenuItem saveMI;
    protected MenuItem saveasMI;
    protected MenuItem printMI;
    protected MenuItem quitMI;

    //ファイルメニュー-エクスポート
    protected MenuItem linucsMI, linucs_indentMI, exportImage_PNGMI;

    //編集メニュー
    protected MenuItem undoMI;
    protected MenuItem cutMI, copyMI, pasteMI, deleteMI, duplicateMI, selectAllMI;
    protected MenuItem alignCMI,  alignMMI,     arrangeHMI,     arrangeVMI, optionsMI;
    protected MenuItem showInfoMI;

    //表示メニュー
    protected MenuItem showCompoundMI, showGlycanMI,showKCFMI,switchViewModeMI;

     protected MenuItem arrange0MI,arrange1MI,  arrange0_PrefMI;

    //ツールメニュー
    protected MenuItem searchMI,findMI, findAndImportMI,uploadMI;
    protected MenuItem sendMI;

    //ヘルプメニュー
    protected MenuItem supportMI, helpMI,aboutMI;
    private MenuItem licenseMI,acknowledgmentsMI;

    //Handy-dandy keyboard shortcuts
    /** command control の場合はメタキーにする*/
    static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    /**
     * Help window, created on first use by showHelp and reused by every later call.
     */
    JFrame helpF;
    /**
     * Label holding the help image inside the scroll pane of helpF.
     */
    JLabel img;

    public static String buildDate = "20150911-1";
    /**
     * Wiki address, read once when the class loads and opened by the staff-only Go Wiki Site item.
     */
    private static String wikiURL = KegFrame.getResource("PRO_HELPWIKI_URL");

    /**
     * Only stores the references; the menu items do not exist until addMenus runs, and checkMI
     * dereferences them, so addMenus must come first.
     */
    public GlycanInterface(GlycanPanel glycanP, KegFrame kegF){
        this.glycanP = glycanP;
        this.kegF = kegF;
    }


    /**
     * about, preferences and quit all forward to the KegDraw object held by kegF; they are reached
     * from the About, Preferences and Quit items.
     */
    public void about(){
        kegF.getKegDraw().about();
    }

    public void preferences(){
        kegF.getKegDraw().preferences();
    }

    public void quit(){
        kegF.getKegDraw().quit();
    }

    /** メニュー追加 */
    public MenuBar addMenus(){
        //=======ファイルメニュー=======//
        mainMenuBar.add(fileMenu = new Menu("File"));
        /*ニューメニュー*/
        fileMenu.add(newMI = new MenuItem("New", new MenuShortcut(KeyEvent.VK_N)));
        // Every item registers this same object as its listener, so actionPerformed has to compare
        // the event source against each item field to tell them apart.
        newMI.addActionListener(this);
        /*オープンメニュー*/
        fileMenu.add(openMI = new MenuItem("Open", new MenuShortcut(KeyEvent.VK_O)));
        openMI.addActionListener(this);
        openMI.setEnabled(true);
        /* クローズメニュー*/
        fileMenu.add(closeMI = new MenuItem("Close", new MenuShortcut(KeyEvent.VK_W)));
        closeMI.addActionListener(this);
        closeMI.setEnabled(true);

        /*セーブメニュー*/
        fileMenu.add(saveMI = new MenuItem("Save", new MenuShortcut(KeyEvent.VK_S)));
        saveMI.addActionListener(this);
        // Save, Save As and Print start disabled; the checkMI call at the end of addMenus enables
        // them once the reaction holds at least one object.
        saveMI.setEnabled(false);
        /*名前をつけて保存メニュー*/
        fileMenu.add(saveasMI = new MenuItem("Save As...", new MenuShortcut(KeyEvent.VK_S, true)));
        // The true argument in the shortcut above adds Shift, so Save As uses Shift plus the Save
        // key.
        saveasMI.addActionListener(this);
        saveasMI.setEnabled(false);
        /*エクスポートメニュー*/
        fileMenu.add(exportMenu=new Menu("Export As..."));
        //LINUCS
        exportMenu.add(linucsMI=new MenuItem("LINUCS"));
        // The export items are enabled here, but checkMI disables the whole Export As submenu
        // while the reaction is empty.
        linucsMI.addActionListener(this);
        linucsMI.setEnabled(true);
        //LINUCS(indent)
        exportMenu.add(linucs_indentMI=new MenuItem("LINUCS(indent)"));
        linucs_indentMI.addActionListener(this);
        linucs_indentMI.setEnabled(true);
        //PNGエクスポートメニュー
        exportMenu.add(exportImage_PNGMI=new MenuItem("PNG Image"));
        exportImage_PNGMI.addActionListener(this);
        exportImage_PNGMI.setEnabled(true);

        fileMenu.addSeparator();
        /*プリントメニュー*/
        fileMenu.add(printMI = new MenuItem("Print", new MenuShortcut(KeyEvent.VK_P)));
        printMI.addActionListener(this);
        printMI.setEnabled(false);
        /*クィットメニュー*/

        if (!MAC_OS_X){
            fileMenu.addSeparator();
            fileMenu.add(quitMI = new MenuItem("Quit", new MenuShortcut(KeyEvent.VK_Q)));
            quitMI.addActionListener(this);
        }

        //=======編集メニュー=======//
        mainMenuBar.add(editMenu = new Menu("Edit"));
        /*元に戻すメニュー*/
        editMenu.add(undoMI = new MenuItem("Undo", new MenuShortcut(KeyEvent.VK_Z)));
        // checkMI never touches undoMI, so Undo stays enabled even when the drawing is empty.
        undoMI.addActionListener(this);

        editMenu.addSeparator();

        // checkMI enables Show Info only while something is selected; its click opens the
        // preference dialog of the selected object.
        editMenu.add(showInfoMI = new MenuItem("Show Info.", new MenuShortcut(KeyEvent.VK_I)));
        showInfoMI.addActionListener(this);
        /*区切り線*/
        editMenu.addSeparator();
        /*カットメニュー*/
        editMenu.add(cutMI = new MenuItem("Cut", new MenuShortcut(KeyEvent.VK_X)));
        cutMI.addActionListener(this);
        /*コピーメニュー*/
        editMenu.add(copyMI = new MenuItem("Copy", new MenuShortcut(KeyEvent.VK_C)));
        copyMI.addActionListener(this);
        /*ペーストメニュー*/
        editMenu.add(pasteMI = new MenuItem("Paste", new MenuShortcut(KeyEvent.VK_V)));
        pasteMI.addActionListener(this);
        /*デリートメニュー*/
        editMenu.add(deleteMI = new MenuItem("Delete", new MenuShortcut(KeyEvent.VK_DELETE)));
        // Delete follows the selection only, while Duplicate and Select All follow the object
        // count of the reaction.
        deleteMI.addActionListener(this);
        /*デュプリケイトメニュー*/
        editMenu.add(duplicateMI = new MenuItem("Duplicate", new MenuShortcut(KeyEvent.VK_D)));
        duplicateMI.addActionListener(this);
        /*セレクトオールメニュー*/
        editMenu.add(selectAllMI = new MenuItem("Select All", new MenuShortcut(KeyEvent.VK_A)));
        selectAllMI.addActionListener(this);

        if (!MAC_OS_X){
        editMenu.addSeparator();
            editMenu.add(optionsMI = new MenuItem("Preferences", new MenuShortcut(KeyEvent.VK_COMMA)));
            optionsMI.addActionListener(this);
        }
        //=======表示メニュー=======//
        mainMenuBar.add(viewsMenu = new Menu("Views"));
        // In actionPerformed this item switches kegF to tab index 1.
        viewsMenu.add(showCompoundMI = new MenuItem("Show 'Compound' Panel"));
        showCompoundMI.addActionListener(this);

        // The text-data and Switch View Mode items are built only for staff builds; otherwise
        // showKCFMI and switchViewModeMI remain null.
        if(KegFrame.FORSTAFF){
            viewsMenu.addSeparator();

            viewsMenu.add(showKCFMI = new MenuItem("Show text data", new MenuShortcut(KeyEvent.VK_K)));
            showKCFMI.addActionListener(this);

            viewsMenu.addSeparator();

            viewsMenu.add(switchViewModeMI=new MenuItem("Switch View Mode",new MenuShortcut(KeyEvent.VK_J)));
            switchViewModeMI.addActionListener(this);

             }
        //=======ツールメニュー=======//
        mainMenuBar.add(toolsMenu = new Menu("Tools"));
        // searchMI
        toolsMenu.add(searchMI = new MenuItem("Search Similar Structures"));
        // checkMI enables Search Similar Structures only when the reaction has objects.
        searchMI.addActionListener(this);
        toolsMenu.addSeparator();

        /*find*/
         toolsMenu.add(findMI = new MenuItem("Find Structure", new MenuShortcut(KeyEvent.VK_F)));
         // Find and Find Structure And Import call the same panel method and differ only in the
         // CANVASENV value passed: NEW_WINDOW versus ADD_CANVAS; the import variant uses the
         // shifted F shortcut.
         findMI.addActionListener(this);

         ///find and import
        toolsMenu.add(findAndImportMI = new MenuItem("Find Structure And Import",
                                new MenuShortcut(KeyEvent.VK_F, true)));
        findAndImportMI.addActionListener(this);

        // Upload, Send and the three arrange items are staff-only; checkMI touches uploadMI and
        // sendMI only under the same FORSTAFF test, so it never dereferences them when they are
        // null.
        if(KegFrame.FORSTAFF){
            //upload
            toolsMenu.add(uploadMI = new MenuItem("Upload Structure",new MenuShortcut(KeyEvent.VK_U)));
            uploadMI.addActionListener(this);

            toolsMenu.addSeparator();
            toolsMenu.add(sendMI = new MenuItem("Send Structure"));
            sendMI.addActionListener(this);
            toolsMenu.addSeparator();

        // Arrange 0 and Arrange 1 run SymboleArranger in mode 0 or 1 on the whole reaction; Input
        // Value for Arrange 0 edits SymboleArranger0.CONNECTION_LENGTH.
        this.arrange0MI=new MenuItem("Arrange 0");
        arrange0MI.addActionListener(this);
        toolsMenu.add(arrange0MI);

        this.arrange1MI=new MenuItem("Arrange 1");
        arrange1MI.addActionListener(this);
        toolsMenu.add(arrange1MI);

        toolsMenu.addSeparator();
        this.arrange0_PrefMI =new MenuItem("Input Value for Arrange 0");
        arrange0_PrefMI.addActionListener(this);
        toolsMenu.add(arrange0_PrefMI);

        }
        //=======ヘルプメニュー=======//
        mainMenuBar.add(helpMenu = new Menu("Help"));
        /*ヘルプメニュー*/
        helpMenu.add(helpMI = new MenuItem("Show Document"));
        helpMI.addActionListener(this);
        helpMenu.addSeparator();

        helpMenu.add(licenseMI = new MenuItem("License"));
        licenseMI.addActionListener(this);
        helpMenu.add(acknowledgmentsMI = new MenuItem("Acknowledgments"));
        acknowledgmentsMI.addActionListener(this);

        // Go Wiki Site appears only in staff builds.
        if (KegFrame.FORSTAFF){
           helpMenu.addSeparator();
           helpMenu.add(supportMI = new MenuItem("Go Wiki Site"));
           supportMI.addActionListener(this);
        }

        // This separator is needed only when Go Wiki Site was added and About will follow it.
        if (KegFrame.FORSTAFF&&!MAC_OS_X) helpMenu.addSeparator();
        if (!MAC_OS_X){
            helpMenu.add(aboutMI = new MenuItem("About KegDraw"));
            aboutMI.addActionListener(this);
        }
        // Sets the initial enabled state from the panel before the bar is returned to the caller.
        checkMI();
        return mainMenuBar;
    }

    /** 各メニューのクリック処理 */
    public void actionPerformed(ActionEvent e){

        // Items are matched by identity; a field left null because its item was never built never
        // equals a real event source.
        Object src = e.getSource();

        if ( src == this.quitMI ){//クィット
            quit();
        } else if ( src == this.optionsMI ){//プレファレンス
            preferences();
        } else if ( src == this.supportMI ){//サポートページへ移動

            // Passes the wiki address loaded at class initialisation to BrowserOpener.
            BrowserOpener.showURL(wikiURL);
        } else if ( src == this.aboutMI ){//KegDrawについて
            about();
        } else if( src == this.searchMI){//類似構造検索
           // The similar-structure search is given LigandDBService as a class token.
           glycanP.search(LigandDBService.class);
        } else if (src==this.findMI){
            glycanP.find(LigandDBService.CANVASENV.NEW_WINDOW);
        } else if (src==this.findAndImportMI){
            glycanP.find(LigandDBService.CANVASENV.ADD_CANVAS);
        } else if (src==this.uploadMI){
            glycanP.upload();
        }
        else if(src==this.showKCFMI){//KCFテキストボックスを表示
            glycanP.getKCFFrame(false);
        } else if(src==this.showCompoundMI){//化合物タブに移動
            kegF.changetab(1);
        } else if( src == this.newMI ){//新規
            glycanP.openNew_For_Multi();
        } else if( src == this.saveMI ){//セーブ
            // Save passes false and Save As passes true to the same saveFile method.
            glycanP.saveFile(false);
        } else if( src == this.saveasMI ){//名前をつけて保存
            glycanP.saveFile(true);
        } else if( src == this.closeMI ){//ファイルを閉じる
            glycanP.close();
        } else if( src == this.linucsMI){//エクスポート
            // All three exports go through exportFile and differ only in the format key string
            // passed.
            glycanP.exportFile("LINUCS");
        } else if( src == this.linucs_indentMI){//LINUCSインデントでエクスポート
            glycanP.exportFile("LINUCS_INDENT");
        } else if(src==this.exportImage_PNGMI){//PNGにエクスポート
            glycanP.exportFile("IMAGE_PNG");
        }
        else if( src == this.printMI ){
            glycanP.printFile();
        } else if( src == this.openMI ){ //開く
            glycanP.openFile(); }
        else if( src == this.undoMI ){//元に戻す
            glycanP.doUndo();}
            else if( src == this.cutMI ) {//切り取り
            glycanP.cutSelectObject();}
            else if( src == this.copyMI ) {//コピー
            glycanP.copySelectObject();}
            else if( src == this.pasteMI ) {//貼り付け
            glycanP.pasteSelectObject();}
            else if( src == this.deleteMI ) {//削除
            glycanP.deleteSelectObject();}
            else if( src == this.duplicateMI ) {//そのまま別のオブジェクトとして作成
            glycanP.duplicateSelectObject();}
            else if( src == this.selectAllMI ) { //すべて選択
            glycanP.selectAllObject();}
            else if( src == this.alignCMI ){
                glycanP.aling_C();
                }

            else if( src == this.alignMMI ){
            glycanP.aling_M();}

        else if( src == this.arrangeHMI){//横に並べる
            glycanP.arrange_H();
        }
        else if( src == this.arrangeVMI){//縦に並べる
            glycanP.arrange_V();
        }

       else if( src == this.helpMI){//ヘルプを表示
            showHelp();
        }
        else if(src==this.sendMI){//外部へ送信
            glycanP.sendStrucutre();
        }
        else if(src==this.licenseMI){//ライセンス
            glycanP.kegF.licence();
        }
        else if(src==this.acknowledgmentsMI){//アックノリッジメント
            glycanP.kegF.acknowledgments();
        }
        else if(src==this.showInfoMI){
                glycanP.showSelectedObjectPreferenceDialog();
        }
        else if(KegFrame.FORSTAFF){
            if(src==this.switchViewModeMI){
                // Toggles symbol display on the canvas and repaints; the reaction data itself is
                // not changed.
                glycanP.canvas.isSymbolMode=(!glycanP.canvas.isSymbolMode);
                glycanP.canvas.repaint();
            }
            else if(src==this.arrange0MI){
                // Rearranges every Glycan in the reaction with mode 0; adjustCoordinate with false
                // and the repaint then bring the new positions on screen.
                SymboleArranger.arrange(glycanP.reaction,0);
                glycanP.adjustCoordinate(glycanP.reaction, false);
                glycanP.canvas.repaint();
            }
            else if(src==this.arrange1MI){
                SymboleArranger.arrange(glycanP.reaction,1);
                glycanP.adjustCoordinate(glycanP.reaction, false);
                glycanP.canvas.repaint();
            }
            else if(src==this.arrange0_PrefMI){
                // The dialog shows the current length as its default. Cancel returns null, and
                // parseDouble throws on null as it does on non-numeric text, so the catch keeps
                // the old value in both cases.
                try {
                    SymboleArranger0.CONNECTION_LENGTH = Double.parseDouble(JOptionPane.showInputDialog("Connection Length",SymboleArranger0.CONNECTION_LENGTH));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Re-evaluates the enabled items after each command, since commands can change objects,
        // selection or clipboard.
        checkMI();
    }


    /** HELP（使い方）メニューの処理*/
    private void showHelp(){
        // The frame and its contents are built only once; later calls reuse helpF as it is.
        if (helpF==null){

            helpF = new JFrame("Help (Glycan)");
            // Disposing on close releases the window, but helpF keeps its reference, so the next
            // call shows the same frame again.
            helpF.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            JPanel panel=new JPanel();

            // icon-image load
            URL imgURL =
                this.getClass().getResource("/etc/images/iKegD.png");
            // The icon is loaded through this class and the help image through the class of kegF;
            // both use absolute classpath paths.
            Image image = Toolkit.getDefaultToolkit().getImage(imgURL);
            JLabel icon = new JLabel( new ImageIcon( image ) );
            panel.add(icon,BorderLayout.WEST);


            // The about panel from kegF fills the top area beside the icon.
            JPanel about_panel = kegF.getAboutPanel();

            panel.add(about_panel,BorderLayout.CENTER);




            helpF.getContentPane().add(panel,BorderLayout.NORTH );

            /*help */
            img = new JLabel();
            imgURL = kegF.getClass().getResource("/etc/glycan/help/GlycanHelp.png");
            image = Toolkit.getDefaultToolkit().getImage(imgURL);
            img.setIcon(new ImageIcon(image));
            // The help image sits in a scroll pane so the window can be shorter than the image.
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().add(img);
            helpF.getContentPane().add(scrollPane);

        }
        // pack runs on every call and resets the frame to its preferred size, so halving the
        // height below does not compound across calls.
        helpF.pack();
        Dimension d = helpF.getSize();
        d.height = d.height/2;
        helpF.setSize(d);
        Point      p  = kegF.getLocation();
        Dimension  d2 = kegF.getSize();
        d=helpF.getSize();
        // Centres the help window over kegF; with kegF at (100, 50) sized 1000x700 and a packed
        // 600x800 frame halved to 600x400, the location is (100+500-300, 50+350-200) = (300, 200).
        helpF.setLocation(p.x + d2.width/2-d.width/2,p.y + d2.height/2-d.height/2);
        helpF.show();
    }

    /**
     * Called after addMenus has created the items; reads the reaction, the selection of the edit
     * mode, and the clipboard state from the panel.
     */
    protected void checkMI() /* Check whether menu components must be enabled */
    {
        // With no panel there is nothing to test, so every item keeps its current enabled state.
        if(glycanP==null)return;

        //check file menu
        {
            boolean hasObject=false;
            // File-level items need at least one object in the reaction.
            if(glycanP.reaction.objectNum()>0)hasObject=true;

            // Cut and Copy are set here from the object count but are overwritten in the next
            // block from the selection, so the selection test decides their final state.
            cutMI.setEnabled(hasObject);
            copyMI.setEnabled(hasObject);
            duplicateMI.setEnabled(hasObject);
            selectAllMI.setEnabled(hasObject);
            saveasMI.setEnabled(hasObject);
            saveMI.setEnabled(hasObject);
            exportMenu.setEnabled(hasObject);

            printMI.setEnabled(hasObject);
            searchMI.setEnabled(hasObject);

             if(KegFrame.FORSTAFF){
                 // Guarded because uploadMI and sendMI are null unless a staff build created them.
                 uploadMI.setEnabled(hasObject);
                 sendMI.setEnabled(hasObject);

             }
        }

        //check edit menu
        {
            boolean hasObject=false;
            // Show Info, Cut, Copy and Delete need at least one selected object.
            if(glycanP.editmode.selected.size()>0)hasObject=true;

            showInfoMI.setEnabled(hasObject);

            cutMI.setEnabled(hasObject);
            copyMI.setEnabled(hasObject);
            deleteMI.setEnabled(hasObject);

        }

        //check clipboard
        {
            boolean hasItem=false;
            // Paste depends only on whether the edit mode holds clipboard content, not on what is
            // drawn.
            if(glycanP.editmode.hasClipboard())hasItem=true;

            pasteMI.setEnabled(hasItem);
        }
    }
}
