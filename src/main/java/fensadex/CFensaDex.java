/*
 * Shows a dialog of timing checkpoint options for two stages, before route and after route. It
 * loads its starting state from an INI-style file named by the -dir and -lci options and saves the
 * user's choices on OK. jbInit builds the widgets, reads the Run_CheckPoint, Fails and Logic_Delay
 * keys into the runmap_ and runpar_ strings, and sets the controls from them. The item listeners
 * enable or disable each stage's option controls, and Enter in the delay field refreshes the
 * derived route percentage. ok_actionPerformed compares the controls with the loaded strings,
 * writes one option line to each of the -amp and -art files, runs tghfile for a changed stage,
 * rewrites the INI file through a temp file when anything changed, and exits the process; Cancel
 * and closing the window exit without writing.
 */
package fensadex;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Runs as the whole application: every path that closes the dialog ends in System.exit, so the
 * dialog's lifetime is the process's.
 */
public class CFensaDex  extends JDialog {
  /**
   * Section and key names looked up in, and written to, the INI file; writeToINIFile matches
   * section names ignoring case.
   */
  static final String  DEVICE = "DEVICE";
  static final String  CHECKPOINTMAP_SEC = "CHECKPOINT BEFORE_ROUTE";
  static final String  CHECKPOINTPAR_SEC = "CHECKPOINT AFTER_ROUTE";
  static final String  PARTTYPE = "PartType";
  static final String  RUN = "Run_CheckPoint";
  static final String  FAILS = "Fails";
  static final String  LOGIC_DELAY = "Logic_Delay";
  /**
   * Values stored under Fails and Run_CheckPoint; reads compare them ignoring case, and writes use
   * these lower-case forms.
   */
  static final String  CONT = "cont";
  static final String  STOP = "stop";
  static final String  CHECK = "check";
  static final String  UNCHECK = "uncheck";
  
  final String m_textLeverProduct = "ispLEVER";
  final String m_textImpactProduct = "ispIMPACT";
  final String m_textIDEProduct = "ispDesignExpert";

  /**
   * Parallel to pckage: entry i is the default Logic_Delay percentage for a PartType that starts
   * with pckage[i]. Both arrays hold 18 entries, and index 0 is also the fallback for an empty or
   * unmatched PartType.
   */
  static final String[] percent  = {"50", "50", "50", "50", "50", "50", "25", "25", "25", "25", "25", "60", "60", "60", "60", "60", "60", "60"};
  /**
   * Prefixes are tried in order and the first match wins, so a repeated prefix such as att2 at
   * indexes 1 and 2 always resolves to the earlier index.
   */
  static final String[] pckage = {"att1", "att2", "att2", "or2c", "or2t", "or2t", 
				  "or3c", "or3l", "or3l", "or3t", "or3t", "or4e", 
				  "or4e", "orli", "ort8", "orso", "or5g", "lv5g"};

  /**
   * Static, so one loaded profile and one temp file are shared by every instance; jbInit sets
   * iniData and writeToINIFile sets tmp_file.
   */
  static IniProfile iniData;
  static File tmp_file;

  /**
   * Set by ok_actionPerformed when a before-route or after-route value differs from what was read.
   * They decide whether tghfile runs for that stage and whether the INI file is rewritten.
   */
  boolean aftermap = false;
  boolean afterpar = false;
  /**
   * Full INI path, -dir plus separator plus -lci, built in jbInit and reused by writeToINIFile.
   */
  String  lcifile = "";
  /**
   * Values as read from the file, trimmed and without a trailing semicolon, so an absent key gives
   * an empty string; OK overwrites them with the chosen values before they are written back.
   */
  String  runmap_checkpoint = "", runmap_action = "", runmap_delay = "";
  /**
   * Last accepted logic delay, used to restore the field after an invalid entry.
   */
  int     runmap_delay_int = 50;  /* the default delay is 50%. */
  String  runpar_checkpoint = "", runpar_action = "";

  /* Command-line options (-dir, -lci, -amp, -art, -tcm, -tcp, -bin) */
  /* handed in by the caller.                                        */
  HashMap cmdoptions = new HashMap();
  
  JPanel panel1 = new JPanel();
  XYLayout xYLayout1 = new XYLayout();
  JPanel beforeroute = new JPanel();
  TitledBorder titledBorder1;
  XYLayout xYLayout2 = new XYLayout();
  JPanel afteroute = new JPanel();
  XYLayout xYLayout3 = new XYLayout();
  TitledBorder titledBorder2;
  JButton ok = new JButton();
  JButton cancel = new JButton();
  JButton help = new JButton();
  JCheckBox checkpointmap = new JCheckBox();
  JPanel chkptmapoption = new JPanel();
  TitledBorder titledBorder3;
  JLabel chkptmapfailed = new JLabel();
  XYLayout xYLayout4 = new XYLayout();
  JRadioButton chkptmapcont = new JRadioButton();
  JRadioButton chkptmapstop = new JRadioButton();
  JLabel chkptmaplogic = new JLabel();
  JLabel chkptmaproute = new JLabel();
  JLabel chkptmapdlylabel = new JLabel();
  JLabel chkptmaplogifieldper = new JLabel();
  JLabel chkptmaprouteper = new JLabel();
  JTextField chkptmaplogifield = new JTextField();
  JCheckBox checkpointroute = new JCheckBox();
  JPanel chkptoptionroute = new JPanel();
  XYLayout xYLayout5 = new XYLayout();
  JRadioButton chkptroutestop = new JRadioButton();
  JRadioButton chkptroutecont = new JRadioButton();
  JLabel chkptroutefailed = new JLabel();
  TitledBorder titledBorder4;
  XYLayout xYLayout6 = new XYLayout();
  ButtonGroup buttonGroupMap = new ButtonGroup();
  ButtonGroup buttonGroupRoute = new ButtonGroup();

  /**
   * Stores the options before jbInit, which needs -dir and -lci to find the INI file. If jbInit
   * throws, the trace is printed and pack is skipped, leaving a partly built dialog.
   */
  public CFensaDex(Frame frame, String title, boolean modal, HashMap m) {
    super(frame, title, modal);
    try  {
      cmdoptions = m;
      jbInit();
      pack();
    }  catch(Exception ex) {
      ex.printStackTrace();
    }
  }

    /**
     * Closing the window ends the process without saving, like Cancel; the DO_NOTHING_ON_CLOSE
     * setting only suppresses the default hiding.
     */
    protected void processWindowEvent (WindowEvent e) {
	super.processWindowEvent(e);
	if(e.getID() == WindowEvent.WINDOW_CLOSING) {
	    System.exit(0);
	}
    }

  /**
   * Non-modal dialog with no owner and an empty title; jbInit sets the title.
   */
  public CFensaDex(HashMap m)  {
    this(null, "", false, m);
  }

  /* The command line's option/value pairs (-dir D -lci F ...) go into cmdoptions. */
  public static void main(String[] args) {
    // Pairs consecutive arguments, so -dir D -lci F gives {-dir=D, -lci=F}; a trailing unpaired
    // argument is ignored, and a repeated option keeps its last value.
    HashMap m = new HashMap();
    for (int i = 0; i + 1 < args.length; i += 2)
      m.put(args[i], args[i + 1]);
    new CFensaDex(m).setVisible(true);
  }

  void jbInit()  throws Exception  {
    // Built before any widget so that the values read below can set the controls.
    lcifile = (String)cmdoptions.get("-dir") + File.separator + (String)cmdoptions.get("-lci");
    iniData = new IniProfile(lcifile);
    
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(
                           Color.white, new Color(134, 134, 134)),"After Route");
    titledBorder2 = new TitledBorder(BorderFactory.createEmptyBorder(),"Timing CheckPoint Options");
    titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(
                           Color.white, new Color(134, 134, 134)),"Checkpoint Options");
    titledBorder4 = new TitledBorder(BorderFactory.createEtchedBorder(
                           Color.white, new Color(134, 134, 134)),"Before Route");
    panel1.setLayout(xYLayout1);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    setResizable(false);
    setTitle("Timing Checkpoint Options");
    getContentPane().setLayout(xYLayout6);
    
    beforeroute.setBorder(titledBorder4);
    beforeroute.setLayout(xYLayout2);
    afteroute.setLayout(xYLayout3);
    afteroute.setBorder(titledBorder1);
    ok.setText("OK");
    ok.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok_actionPerformed(e);
      }
    });
    cancel.setText("Cancel");
    cancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel_actionPerformed(e);
      }
    });
    help.setText("Help");
    help.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        help_actionPerformed(e);
      }
    });
    checkpointmap.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        checkpointmap_itemStateChanged(e);
      }
    });
    chkptmapoption.setBorder(titledBorder3);
    chkptmapoption.setLayout(xYLayout4);
    chkptmapfailed.setHorizontalAlignment(SwingConstants.RIGHT); 
    chkptmapfailed.setHorizontalTextPosition(SwingConstants.RIGHT); 
    chkptmapfailed.setText("If Checkpoint fails:");
    chkptmapcont.setText("Continue");
    // These widget defaults, with both stages checked and Stop selected, remain in force when the
    // file has no Run_CheckPoint for a stage.
    chkptmapstop.setSelected(true);
    chkptmapstop.setText("Stop");
    chkptmaplogic.setDisplayedMnemonic('0');
    chkptmaplogic.setHorizontalAlignment(SwingConstants.RIGHT); 
    chkptmaplogic.setHorizontalTextPosition(SwingConstants.RIGHT); 
    chkptmaplogic.setText("Estimated Logic Delay (1-99):");
    chkptmaproute.setHorizontalAlignment(SwingConstants.RIGHT); 
    chkptmaproute.setHorizontalTextPosition(SwingConstants.RIGHT); 
    chkptmaproute.setText("Estimate Route Delay:");
    chkptmapdlylabel.setHorizontalAlignment(SwingConstants.LEFT); 
    chkptmapdlylabel.setHorizontalTextPosition(SwingConstants.LEFT); 
    chkptmapdlylabel.setText("40");
    chkptmaplogifieldper.setText("%");
    chkptmaplogifieldper.setHorizontalAlignment(SwingConstants.LEFT); 
    chkptmaplogifieldper.setHorizontalTextPosition(SwingConstants.LEFT); 
    chkptmaprouteper.setText("%");
    chkptmaprouteper.setHorizontalAlignment(SwingConstants.LEFT); 
    chkptmaprouteper.setHorizontalTextPosition(SwingConstants.LEFT); 
    checkpointroute.setSelected(true);
    checkpointroute.setText("Run Checkpoint");
    checkpointroute.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        checkpointroute_itemStateChanged(e);
      }
    });
    chkptoptionroute.setLayout(xYLayout5);
    chkptoptionroute.setBorder(titledBorder3);
    chkptroutestop.setSelected(true);
    chkptroutestop.setText("Stop");
    chkptroutecont.setText("Continue");
    chkptroutefailed.setHorizontalAlignment(SwingConstants.RIGHT); 
    chkptroutefailed.setHorizontalTextPosition(SwingConstants.RIGHT); 
    chkptroutefailed.setText("If Checkpoint fails:");
    xYLayout6.setWidth(430);
    xYLayout6.setHeight(395);
    checkpointmap.setSelected(true);
    checkpointmap.setText("Run Checkpoint");
    chkptmaplogifield.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        chkptmaplogifield_actionPerformed(e);
      }
    });
    // Coordinates are absolute pixel positions within each parent panel; the content pane is fixed
    // at 430 by 395, and the dialog is not resizable.
    getContentPane().add(panel1, new XYConstraints(0, 0, 445, 398));
    chkptoptionroute.add(chkptroutefailed, new XYConstraints(50, 1, 116, 23));
    chkptoptionroute.add(chkptroutecont, new XYConstraints(172, 1, 71, 23));
    chkptoptionroute.add(chkptroutestop, new XYConstraints(172, 30, 59, 23));
    panel1.add(help, new XYConstraints(327, 352, 79, 29));
    panel1.add(ok, new XYConstraints(35, 351, 79, 29));
    panel1.add(cancel, new XYConstraints(177, 352, 79, 29));
    panel1.add(beforeroute,  new XYConstraints(10, 10, 410, 189)); 
    afteroute.add(checkpointroute, new XYConstraints(13, 1, 119, 26));
    afteroute.add(chkptoptionroute, new XYConstraints(133, 1, 254, 94));
    chkptmapoption.add(chkptmapfailed, new XYConstraints(50, 1, 116, 23));
    chkptmapoption.add(chkptmapcont, new XYConstraints(172, 1, 72, 23));
    chkptmapoption.add(chkptmapstop, new XYConstraints(172, 30, 66, 23));
    chkptmapoption.add(chkptmaproute, new XYConstraints(4, 93, 163, 28));
    chkptmapoption.add(chkptmapdlylabel, new XYConstraints(174, 93, 24, 28));
    chkptmapoption.add(chkptmaplogic, new XYConstraints(-2, 55, 168, 28));
    chkptmapoption.add(chkptmaplogifield, new XYConstraints(172, 55, 25, 28));
    chkptmapoption.add(chkptmaplogifieldper, new XYConstraints(199, 55, 23, 28));
    chkptmapoption.add(chkptmaprouteper, new XYConstraints(199, 93, 23, 28));
    panel1.add(afteroute,  new XYConstraints(12, 207, 409, 134)); 
    beforeroute.add(checkpointmap,new XYConstraints(11, 0, 119, 26));
    beforeroute.add(chkptmapoption, new XYConstraints(132, 0, 256, 150));
    // Each Continue/Stop pair shares a group, so selecting one clears the other.
    buttonGroupMap.add(chkptmapcont);
    buttonGroupMap.add(chkptmapstop);
    buttonGroupRoute.add(chkptroutecont);
    buttonGroupRoute.add(chkptroutestop);
    /* Get checkpoint settings from the lci file */


    runmap_checkpoint = iniData.getStrMember(CHECKPOINTMAP_SEC, RUN, "");
    // Each value is trimmed and then loses one trailing semicolon, so check; becomes check.
    runmap_checkpoint = runmap_checkpoint.trim();
    runmap_checkpoint = removesemicolon(runmap_checkpoint);
    runmap_action = iniData.getStrMember(CHECKPOINTMAP_SEC, FAILS, "");
    runmap_action = runmap_action.trim();
    runmap_action = removesemicolon(runmap_action);
    runmap_delay = iniData.getStrMember(CHECKPOINTMAP_SEC, LOGIC_DELAY, "");
    runmap_delay = runmap_delay.trim();
    runmap_delay = removesemicolon(runmap_delay);

    runpar_checkpoint = iniData.getStrMember(CHECKPOINTPAR_SEC, RUN, "");
    runpar_checkpoint = runpar_checkpoint.trim();
    runpar_checkpoint = removesemicolon(runpar_checkpoint);
    runpar_action = iniData.getStrMember(CHECKPOINTPAR_SEC, FAILS, "");
    runpar_action = runpar_action.trim();
    runpar_action = removesemicolon(runpar_action);

    // An empty Run_CheckPoint leaves the after-route controls at their defaults and skips Fails
    // entirely. Any value other than check, in any case, unchecks the stage and disables its
    // options, and any Fails other than cont selects Stop.
    if(runpar_checkpoint.length() > 0) {
      if(runpar_checkpoint.compareToIgnoreCase(CHECK) == 0) {
        checkpointroute.setSelected(true);
        chkptroutecont.setEnabled(true);
        chkptroutefailed.setEnabled(true);
        chkptroutestop.setEnabled(true);
      }
      else {
        checkpointroute.setSelected(false);
	chkptroutecont.setEnabled(false);
	chkptroutefailed.setEnabled(false);
	chkptroutestop.setEnabled(false);
      }
      
      if(runpar_action.compareToIgnoreCase(CONT) == 0) {
        chkptroutestop.setSelected(false);
	chkptroutecont.setSelected(true);
      }
      else {
        chkptroutestop.setSelected(true);
	chkptroutecont.setSelected(false);
      }
    }

    // Same rules for the before-route stage, which also enables or disables the delay field and
    // its labels.
    if(runmap_checkpoint.length() > 0) {
      if (runmap_checkpoint.compareToIgnoreCase(CHECK) == 0) {
        checkpointmap.setSelected(true);
        chkptmapcont.setEnabled(true);
        chkptmapfailed.setEnabled(true);
        chkptmapdlylabel.setEnabled(true);
        chkptmaplogic.setEnabled(true);
        chkptmaplogifieldper.setEnabled(true);
        chkptmaprouteper.setEnabled(true);
        chkptmaplogifield.setEnabled(true);
        chkptmapstop.setEnabled(true);
        chkptmaproute.setEnabled(true);
      }
      else {
        checkpointmap.setSelected(false);
        chkptmapcont.setEnabled(false);
        chkptmapfailed.setEnabled(false);
        chkptmapdlylabel.setEnabled(false);
        chkptmaplogic.setEnabled(false);
        chkptmaplogifieldper.setEnabled(false);
        chkptmaprouteper.setEnabled(false);
        chkptmaplogifield.setEnabled(false);
        chkptmapstop.setEnabled(false);
        chkptmaproute.setEnabled(false);
      }
      
      if(runmap_action.compareToIgnoreCase(CONT) == 0) {
	chkptmapstop.setSelected(false);
	chkptmapcont.setSelected(true);
      }
      else {
	chkptmapstop.setSelected(true);
	chkptmapcont.setSelected(false);
      }
    }

    // A non-numeric Logic_Delay in the file counts as missing, so the table default below is used.
    try {
      // Only the parse outcome matters here; an empty value also fails to parse and stays empty.
      Integer.parseInt(runmap_delay);
    }
    catch(NumberFormatException f) {
      runmap_delay = "";
    }
    int result = 0;
    // A numeric file value is shown as is and sets runmap_delay_int. It is not range checked here,
    // since only OK and Enter check 1-99; Logic_Delay = 30 shows 30 and a route label of 70.
    if(runmap_delay.length() > 0) {
      /* Get delay from Data file string. */
      chkptmaplogifield.setText(runmap_delay);
      runmap_delay_int = Integer.parseInt(runmap_delay);
      result = 100 - runmap_delay_int;  
    }
    else {
      /* Get percent from the table based on PartType.*/
      String device = iniData.getStrMember( DEVICE, PARTTYPE, "" );
      // PartType is matched by prefix (indexOf == 0). A PartType starting with or3l stops at index
      // 7, giving 25 in the field and 75 in the route label; an empty or unmatched PartType uses
      // index 0, giving 50 and 50.
      int devindx = 0;
      if (device.length()  <= 0) 
        devindx = 0;
      else {
        for (int i = 0; i < pckage.length; i++) {
          if (device.indexOf(pckage[i]) == 0) {
            devindx = i;
            break;
          }
        }
      }
      runmap_delay_int = Integer.parseInt(percent[devindx]);
      chkptmaplogifield.setText(percent[devindx]);   
      result = 100 - Integer.parseInt(percent[devindx]);  
    }
    // Replaces the placeholder 40 set above with 100 minus the logic delay.
    chkptmapdlylabel.setText(String.valueOf(result));
  }
  
  /**
   * Saves in a fixed order: map values, delay check, -amp file, map tghfile run, par values, -art
   * file, par tghfile run, INI rewrite, exit. An invalid delay returns before any file is written
   * and leaves the dialog open, though the map Run_CheckPoint and Fails strings compared just
   * before are already updated and aftermap may already be set.
   */
  void ok_actionPerformed(ActionEvent e) {
    /* handle map section */
    String buffer = "";
    if (checkpointmap.isSelected() == true)
      buffer = CHECK;
    else buffer = UNCHECK;
    // Compared ignoring case, so a file value of CHECK and a checked box count as unchanged; an
    // empty stored value differs from both check and uncheck and so counts as a change.
    if(runmap_checkpoint.compareToIgnoreCase(buffer) != 0) {
      runmap_checkpoint = buffer;
      aftermap = true;
    }
    
    if(chkptmapcont.isSelected() == true)
      buffer = CONT;
    else buffer = STOP;
    if(runmap_action.compareToIgnoreCase(buffer) != 0) {
      runmap_action = buffer;
      aftermap = true;
    }
    
    try {
      buffer = chkptmaplogifield.getText();
      // Only a value that differs from the file text is parsed and range checked. When the file
      // had no usable Logic_Delay, runmap_delay is empty, so the table default shown in the field
      // counts as a change and is written back.
      if(runmap_delay.compareToIgnoreCase(buffer) != 0) {
	int result = Integer.parseInt(buffer);
	// Accepts 1-99, as pressing Enter in the field does.
	if (result < 1 || result > 99) {
	    JOptionPane.showMessageDialog(null, 
	        buffer+" is not valid entry for the Estimated Logic Delay.", "Invalid Entry",
        	     JOptionPane.ERROR_MESSAGE);
    	    chkptmaplogifield.setText(String.valueOf(runmap_delay_int));
    	    chkptmaplogifield.repaint();
	    return;
	}
	runmap_delay = buffer;
	aftermap = true;
      }
    }
    catch(NumberFormatException f) {
      JOptionPane.showMessageDialog(null, 
           buffer+" is not valid entry for the Estimated Logic Delay.", "Invalid Entry",
  	           JOptionPane.ERROR_MESSAGE);
      chkptmaplogifield.setText(String.valueOf(runmap_delay_int));
      chkptmaplogifield.repaint();
      return;
    }
    // The -amp file gets one line: -a cont or -a stop when the before-route stage is checked, else
    // -a nothing, then -l and the delay, for example -a stop -l 50.
    String ampfile = (String)cmdoptions.get("-dir") + File.separator + (String)cmdoptions.get("-amp");
    buffer = "-a nothing";
    if(checkpointmap.isSelected() == true && chkptmapcont.isSelected() == true)
      buffer = "-a cont";
    else if(checkpointmap.isSelected() == true && chkptmapstop.isSelected() == true)
      buffer = "-a stop";
    buffer = buffer + " -l " + runmap_delay;
    writeToFile(ampfile, buffer);
      // If the map settings changed, touch the -tcm file with tghfile.
    if(aftermap) {
        // Only when -tcm names a file: tghfile from the -bin folder, with .exe on Windows, is
        // started with that file's path under -dir as its one argument.
        String tchfile = (String)cmdoptions.get("-tcm");
        if (tchfile.length() > 0) {
          String touchFileName, tghExeName;
          touchFileName = (String)cmdoptions.get("-dir") + File.separator + tchfile;
          if(Info.OSNAME.startsWith("Windows")) 
            tghExeName = (String)cmdoptions.get("-bin") + File.separator + "tghfile.exe";
          else
            tghExeName = (String)cmdoptions.get("-bin") + File.separator + "tghfile";
          try {
        	// The array form passes each path as one argument with no shell parsing. The process
        	// is not waited on, and a launch failure is printed without stopping the save.
        	Runtime.getRuntime().exec(new String[] {tghExeName, touchFileName});
          } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
          }
        }
    }
    /* handle par section */


    if(checkpointroute.isSelected() == true)
      buffer = CHECK;
    else buffer = UNCHECK;
    // The after-route stage has no delay, so only its checkbox and Fails choice can mark it
    // changed.
    if(runpar_checkpoint.compareToIgnoreCase(buffer) != 0) {
      runpar_checkpoint = buffer;
      afterpar = true;
    }
    
    if(chkptroutecont.isSelected() == true)
      buffer = CONT;
    else buffer = STOP;
    if(runpar_action.compareToIgnoreCase(buffer) != 0) {
      runpar_action = buffer;
      afterpar = true;
    }
    // Same -a line as the -amp file, but without -l.
    String artfile = (String)cmdoptions.get("-dir") + File.separator + (String)cmdoptions.get("-art");
    buffer = "-a nothing";
    if(checkpointroute.isSelected() == true && chkptroutecont.isSelected() == true)
      buffer = "-a cont";
    else if(checkpointroute.isSelected() == true && chkptroutestop.isSelected() == true)
      buffer = "-a stop";
    writeToFile(artfile, buffer);
    
    // Same tghfile launch as for the map stage, using the -tcp file.
    if(afterpar) {
        String tchfile = (String)cmdoptions.get("-tcp");
        if (tchfile.length() > 0) {
          String touchFileName, tghExeName;
          touchFileName = (String)cmdoptions.get("-dir") + File.separator + tchfile;
          if(Info.OSNAME.startsWith("Windows")) 
            tghExeName = (String)cmdoptions.get("-bin") + File.separator + "tghfile.exe";
          else
            tghExeName = (String)cmdoptions.get("-bin") + File.separator + "tghfile";
          try {
        	Runtime.getRuntime().exec(new String[] {tghExeName, touchFileName});
          } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
          }
        }
    }
    /* write the changed checkpoint settings back to the lci file */
    if(aftermap || afterpar) writeToINIFile(lcifile);
    // Reached only after both option files have been attempted; a write error there has already
    // shown a message and does not stop the exit.
    System.exit(0);
  }

  /**
   * Exits without writing any file.
   */
  void cancel_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

  void help_actionPerformed(ActionEvent e) {
    JOptionPane.showMessageDialog(null,
        "Run Checkpoint: check the timing before route and after route.\n"
        + "If Checkpoint fails: Continue or Stop the run.\n"
        + "Estimated Logic Delay: 1 to 99 %; the route delay is estimated as 100 minus it.\n"
        + "OK saves the settings, Cancel leaves them.", "Timing Checkpoint Options Help",
             JOptionPane.INFORMATION_MESSAGE);
  }
  
  /**
   * Enables or disables every before-route option control together, including the delay field.
   * Selections and text are kept, so checking the box again restores them.
   */
  void checkpointmap_itemStateChanged(ItemEvent e) {
    if(e.getStateChange() == ItemEvent.SELECTED) {
      chkptmapcont.setEnabled(true);
      chkptmapfailed.setEnabled(true);
      chkptmapdlylabel.setEnabled(true);
      chkptmaplogic.setEnabled(true);
      chkptmaplogifieldper.setEnabled(true);
      chkptmaprouteper.setEnabled(true);
      chkptmaplogifield.setEnabled(true);
      chkptmapstop.setEnabled(true);
      chkptmaproute.setEnabled(true);
    }
    else {
      chkptmapcont.setEnabled(false);
      chkptmapfailed.setEnabled(false);
      chkptmapdlylabel.setEnabled(false);
      chkptmaplogic.setEnabled(false);
      chkptmaplogifieldper.setEnabled(false);
      chkptmaprouteper.setEnabled(false);
      chkptmaplogifield.setEnabled(false);
      chkptmapstop.setEnabled(false);
      chkptmaproute.setEnabled(false);
    }
    chkptmapcont.repaint();
  }
  
  /**
   * Same as the before-route toggle, for the after-route Continue/Stop controls and their label.
   */
  void checkpointroute_itemStateChanged(ItemEvent e) {
    if(e.getStateChange() == ItemEvent.SELECTED) {
      chkptroutecont.setEnabled(true);
      chkptroutefailed.setEnabled(true);
      chkptroutestop.setEnabled(true);
    }
    else {
      chkptroutecont.setEnabled(false);
      chkptroutefailed.setEnabled(false);
      chkptroutestop.setEnabled(false);
    }
    chkptroutecont.repaint();
  }
  
  /**
   * Runs when Enter is pressed in the delay field, whose text is the action command. A valid value
   * such as 30 becomes runmap_delay_int and sets the route label to 70, but runmap_delay is left
   * alone, so OK still compares the field with the file value. A non-numeric entry restores the
   * field and leaves the label unchanged.
   */
  void chkptmaplogifield_actionPerformed(ActionEvent e) {
    String s = e.getActionCommand();
    int delay = 0;
    try {
      delay = Integer.parseInt(s);
      // Accepts 1-99, as OK does. An out-of-range value restores the last good delay and
      // falls through to recompute the route label from it.
      if(delay < 1 || delay > 99) {
        JOptionPane.showMessageDialog(null, 
            s+" is not valid entry for the Estimated Logic Delay.", "Invalid Entry",
        	     JOptionPane.ERROR_MESSAGE);
        delay = runmap_delay_int;
        chkptmaplogifield.setText(String.valueOf(delay));
        chkptmaplogifield.repaint();
      }
      else
        runmap_delay_int = delay; 
    }
    catch(NumberFormatException f) {
      JOptionPane.showMessageDialog(null, 
         s+" is not valid entry for the Estimated Logic Delay.", "Invalid Entry",
  	           JOptionPane.ERROR_MESSAGE);
      chkptmaplogifield.setText(String.valueOf(runmap_delay_int));
      chkptmaplogifield.repaint();
      return;
    }
    chkptmapdlylabel.setText(String.valueOf(100 - delay));
    chkptmapdlylabel.repaint();
  }
  
  void writeToFile(String filename, String buffer) {
    try {
	// Overwrites the whole file with the option line followed by a blank line. A failure to
	// create or write it is shown in a message.
	PrintWriter writer = new PrintWriter(new java.io.BufferedWriter(new FileWriter(filename)),true);				
	writer.println(buffer);
	writer.println();
        writer.close();
        // PrintWriter methods do not throw, so checkError is the only way to learn of a failure;
        // it also reports errors from the flush done by close.
        if(writer.checkError()) throw new IOException(filename);
    } 
    catch (IOException e) {
	    if(Info.DEBUG) System.out.println(e);
	    JOptionPane.showMessageDialog(null, filename+" could not be written.", "Write Error",
	         JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Copies the INI file line by line into a temp file, replacing the body of a changed checkpoint
   * section and copying everything else. Every line is written trimmed, so indentation is lost.
   */
  void writeToINIFile(String filename) {
    boolean print_section = true;
    boolean mapprinted = false;
    boolean parprinted = false;
    String strLine = "";
    String section = "";
    String tmp_filename= "";
    
    try {
      tmp_file=File.createTempFile("Ini_", null, new File(filename).getParentFile());
      File ini_file=new File(filename);
      tmp_filename = tmp_file.getPath();
      BufferedReader reader = new BufferedReader(new FileReader(filename));
      PrintWriter writer = new PrintWriter(new java.io.BufferedWriter (new FileWriter(tmp_filename)),true);				
      
      while((strLine = reader.readLine()) != null) {
        strLine = strLine.trim();
        // Blank lines and ; comment lines are copied before the section check, so those inside a
        // replaced section survive.
        if((strLine.length() == 0) || strLine.startsWith(";")) { 
            writer.println(strLine);
            continue;
        }
            
        // A header is a trimmed line that starts with [ and ends with ]. Its name is trimmed and
        // compared ignoring case, so [ checkpoint before_route ] matches.
        if((strLine.length() != 0) && (strLine.startsWith("["))
              && (strLine.charAt(strLine.length() - 1) == ']')) {
          section = strLine.substring(1, strLine.length() - 1).trim();
          // For a changed stage, the header is followed by freshly written keys such as
          // Run_CheckPoint = check;, and print_section then drops the old key lines until the next
          // header. A second header with the same name is replaced again.
          if(section.compareToIgnoreCase(CHECKPOINTMAP_SEC) == 0 && aftermap) {
            writer.println(strLine);
            writer.println(RUN + " = " + runmap_checkpoint + ";");
            writer.println(FAILS + " = " +  runmap_action + ";");
            writer.println(LOGIC_DELAY + " = " + runmap_delay + ";");
            print_section = false;
            mapprinted = true;
          }
          else if(section.compareToIgnoreCase(CHECKPOINTPAR_SEC) == 0 && afterpar) {
            writer.println(strLine);
            writer.println(RUN + " = " + runpar_checkpoint + ";");
            writer.println(FAILS + " = " +  runpar_action + ";");
            print_section = false;
            parprinted = true;
          }
          else {
            writer.println(strLine);
            print_section = true;
          }
        }
        else {
          // Lines before the first header are copied because print_section starts true.
          if(print_section) writer.println(strLine);
        }
      }
      
      /* Check the checkpoints BEFORE_ROUTE section was printed. */
      if(aftermap && !mapprinted) {
          // A changed stage whose section was never found is appended at the end, after a blank
          // line.
          writer.println("");
          writer.println("["+CHECKPOINTMAP_SEC+"]");
          writer.println(RUN + " = " + runmap_checkpoint + ";");
          writer.println(FAILS + " = " +  runmap_action + ";");
          writer.println(LOGIC_DELAY + " = " + runmap_delay + ";");
      }
      
      /* Check the checkpoints AFTER_ROUTE section was printed. */
      if(afterpar && !parprinted) {
          writer.println("");
          writer.println("["+CHECKPOINTPAR_SEC+"]");
          writer.println(RUN + " = " + runpar_checkpoint + ";");
          writer.println(FAILS + " = " +  runpar_action + ";");
      }
      
      // Both are closed before checkError, so errors from the final flush are caught.
      writer.close();
      reader.close();
      // A failed write keeps the original. Else the original is deleted before the rename. The temp
      // file lies in the lci file's own folder, so the rename stays on one file system.
      if(writer.checkError()) throw new IOException(tmp_filename);
      ini_file.delete();
      tmp_file.renameTo(ini_file);
    } 
    catch (IOException e) {
	    if(Info.DEBUG) System.out.println(e);
	    // Removes the partly written temp file, leaving the original in place.
	    new File(tmp_filename).delete();
	    JOptionPane.showMessageDialog(null, filename+" could not be written.", "Write Error",
	         JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Strips only one trailing semicolon, so check;; becomes check;. Callers trim first, since a
   * space after the semicolon would hide it.
   */
  String removesemicolon(String buffer) {
    if(buffer.endsWith(";"))
       buffer = buffer.substring(0, buffer.length() - 1);
    return buffer;
  }
}
