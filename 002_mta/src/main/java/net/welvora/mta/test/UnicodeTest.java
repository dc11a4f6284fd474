/*
 * Shows an AWT window for testing a round trip of text through a file in the "Unicode" charset.
 * Store writes the text area's content to unicode.txt and an environment report to environ.txt,
 * and Read loads unicode.txt back. After either action, setTexts copies the text into the text
 * area, the label and the read-only text field so the same string can be compared in three
 * component types. The getters build the components lazily, initialize places them in one GridBag
 * column, and button and window events go through actionPerformed and windowClosing to the
 * connEtoC methods, which catch and print any Throwable.
 */
package net.welvora.mta.test;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Properties;

public class UnicodeTest extends Frame implements ActionListener, WindowListener {
  /**
   * Each component is created on the first call of its getter and stays null until then; setTexts
   * and btnStore_ActionEvents read the fields directly, so initialize must have run first.
   */
  private Button ivjbtnStore = null;
  private TextArea ivjtxtEnter = null;
  private Button ivjbtnRead = null;
  private Panel ivjpnlAction = null;
  private Label ivjLabel1 = null;
  private Label ivjlblDemo = null;
  private TextField ivjtxtDemo = null;

  public UnicodeTest() {
    super();
    initialize();
  }

  /**
   * Unlike the no-argument constructor, this one does not call initialize, so the frame gets no
   * components or listeners.
   */
  public UnicodeTest(String title) {
    super(title);
  }

  /**
   * The getters return the cached instances, so comparing the event source by identity tells the
   * two buttons apart.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == getbtnStore())
      connEtoC2();
    if (e.getSource() == getbtnRead())
      connEtoC3();
  }

  public void btnRead_ActionEvents() throws IOException {
    String s = "";
    File f = new File("unicode.txt");
    FileInputStream fis = new FileInputStream(f);
    // The same "Unicode" charset name is used as in btnStore_ActionEvents, so the bytes decode
    // back to the stored text.
    InputStreamReader isr = new InputStreamReader(fis, "Unicode");
    BufferedReader in = new BufferedReader(isr);
    String strBuffer = "";
    // readLine strips line terminators and each line is joined with "\n", so CRLF becomes LF and
    // the result ends in a newline whenever the file has at least one line.
    while ((strBuffer = in.readLine()) != null) {
      s += strBuffer + "\n";
    }
    in.close();
    setTexts(s);

  }

  /**
   * Writes the text area's content to unicode.txt, replacing the file, and shows it in all three
   * components. It then writes environ.txt with the default converter's description and the OS and
   * Java properties.
   */
  public void btnStore_ActionEvents() throws IOException {
    String s = ivjtxtEnter.getText();
    File f = new File("unicode.txt");
    FileOutputStream fos = new FileOutputStream(f);
    OutputStreamWriter osw = new OutputStreamWriter(fos, "Unicode");
    PrintWriter out = new PrintWriter(osw);
    out.write(s);
    out.flush();
    out.close();
    setTexts(s);
    PrintWriter pw = new PrintWriter(new FileWriter("environ.txt"));
    try {
      // Any Throwable here, including the class being missing at run time, falls back to a fixed
      // line, so the report is still written.
      pw.println(sun.io.CharToByteConverter.getDefault().toString());
    } catch (Throwable e) {
      pw.println("cannot determine encoding");
    }
    Properties properties = System.getProperties();
    s = "Operating System: ";
    s += properties.getProperty("os.name");
    s += " v" + properties.getProperty("os.version");
    // The OS part ends with CRLF, so environ.txt puts the OS and Java details on two lines.
    s += " (" + properties.getProperty("os.arch") + ")\r\n";
    s += "Java Version: ";

    s += properties.getProperty("java.version");
    s += " " + properties.getProperty("java.vendor");

    pw.println(s);
    pw.flush();
    pw.close();

  }

  /**
   * handleException prints errors in these handlers to the console.
   */
  private void connEtoC1(WindowEvent arg1) {
    try {
      this.unicodeTest_WindowClosing();
    } catch (Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  private void connEtoC2() {
    try {
      this.btnStore_ActionEvents();
    } catch (Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  private void connEtoC3() {
    try {
      this.btnRead_ActionEvents();
    } catch (Throwable ivjExc) {
      handleException(ivjExc);
    }
  }

  /**
   * Each getter creates and names its component once and returns the same instance afterwards; a
   * creation error is printed, and the getter then returns whatever the field holds.
   */
  private Button getbtnRead() {
    if (ivjbtnRead == null) {
      try {
        ivjbtnRead = new Button();
        ivjbtnRead.setName("btnRead");
        ivjbtnRead.setLabel("Read");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjbtnRead;
  }

  private Button getbtnStore() {
    if (ivjbtnStore == null) {
      try {
        ivjbtnStore = new Button();
        ivjbtnStore.setName("btnStore");
        ivjbtnStore.setLabel("Store");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjbtnStore;
  }

  private static void getBuilderData() {
  }

  private Label getLabel1() {
    if (ivjLabel1 == null) {
      try {
        ivjLabel1 = new Label();
        ivjLabel1.setName("Label1");
        ivjLabel1.setText("Text Input/Output");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjLabel1;
  }

  private Label getlblDemo() {
    if (ivjlblDemo == null) {
      try {
        ivjlblDemo = new Label();
        ivjlblDemo.setName("lblDemo");
        ivjlblDemo.setText(".");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjlblDemo;
  }

  private Panel getpnlAction() {
    // The field is assigned before the nested getpnlAction() calls, so those calls return this
    // panel instead of recursing. Read sits in column 0, to the left of Store in column 1.
    java.awt.GridBagConstraints constraintsbtnStore = new java.awt.GridBagConstraints();
    java.awt.GridBagConstraints constraintsbtnRead = new java.awt.GridBagConstraints();
    if (ivjpnlAction == null) {
      try {
        ivjpnlAction = new Panel();
        ivjpnlAction.setName("pnlAction");
        ivjpnlAction.setLayout(new java.awt.GridBagLayout());

        constraintsbtnStore.gridx = 1;
        constraintsbtnStore.gridy = 0;
        constraintsbtnStore.gridwidth = 1;
        constraintsbtnStore.gridheight = 1;
        constraintsbtnStore.anchor = java.awt.GridBagConstraints.CENTER;
        constraintsbtnStore.weightx = 0.0;
        constraintsbtnStore.weighty = 0.0;
        getpnlAction().add(getbtnStore(), constraintsbtnStore);

        constraintsbtnRead.gridx = 0;
        constraintsbtnRead.gridy = 0;
        constraintsbtnRead.gridwidth = 1;
        constraintsbtnRead.gridheight = 1;
        constraintsbtnRead.anchor = java.awt.GridBagConstraints.CENTER;
        constraintsbtnRead.weightx = 0.0;
        constraintsbtnRead.weighty = 0.0;
        getpnlAction().add(getbtnRead(), constraintsbtnRead);
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjpnlAction;
  }

  private TextField gettxtDemo() {
    if (ivjtxtDemo == null) {
      try {
        ivjtxtDemo = new TextField();
        ivjtxtDemo.setName("txtDemo");
        ivjtxtDemo.setEditable(false);
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjtxtDemo;
  }

  private TextArea gettxtEnter() {
    if (ivjtxtEnter == null) {
      try {
        ivjtxtEnter = new TextArea();
        ivjtxtEnter.setName("txtEnter");
      } catch (Throwable ivjExc) {
        handleException(ivjExc);
      }
    }
    return ivjtxtEnter;
  }

  /**
   * Prints the stack trace to standard error and lets the handler return normally.
   */
  private void handleException(Throwable exception) {
    exception.printStackTrace();
  }

  private void initConnections() {
    getbtnStore().addActionListener(this);
    getbtnRead().addActionListener(this);
    this.addWindowListener(this);
  }

  private void initialize() {
    // Builds one GridBag column: the title label in row 0, the text area in row 1, the text field
    // in row 2, the demo label in row 3 and the button panel in row 4. With every weight at 0, the
    // grid keeps its preferred size instead of filling the frame.
    java.awt.GridBagConstraints constraintspnlAction = new java.awt.GridBagConstraints();
    java.awt.GridBagConstraints constraintsLabel1 = new java.awt.GridBagConstraints();
    java.awt.GridBagConstraints constraintstxtDemo = new java.awt.GridBagConstraints();
    java.awt.GridBagConstraints constraintstxtEnter = new java.awt.GridBagConstraints();
    java.awt.GridBagConstraints constraintslblDemo = new java.awt.GridBagConstraints();

    setName("UnicodeTest");
    setLayout(new java.awt.GridBagLayout());
    setSize(655, 319);

    constraintspnlAction.gridx = 0;
    constraintspnlAction.gridy = 4;
    constraintspnlAction.gridwidth = 1;
    constraintspnlAction.gridheight = 1;
    constraintspnlAction.fill = java.awt.GridBagConstraints.HORIZONTAL;
    constraintspnlAction.anchor = java.awt.GridBagConstraints.WEST;
    constraintspnlAction.weightx = 0.0;
    constraintspnlAction.weighty = 0.0;
    add(getpnlAction(), constraintspnlAction);

    constraintsLabel1.gridx = 0;
    constraintsLabel1.gridy = 0;
    constraintsLabel1.gridwidth = 1;
    constraintsLabel1.gridheight = 1;
    constraintsLabel1.fill = java.awt.GridBagConstraints.HORIZONTAL;
    constraintsLabel1.anchor = java.awt.GridBagConstraints.WEST;
    constraintsLabel1.weightx = 0.0;
    constraintsLabel1.weighty = 0.0;
    add(getLabel1(), constraintsLabel1);

    constraintstxtDemo.gridx = 0;
    constraintstxtDemo.gridy = 2;
    constraintstxtDemo.gridwidth = 1;
    constraintstxtDemo.gridheight = 1;
    constraintstxtDemo.fill = java.awt.GridBagConstraints.BOTH;
    constraintstxtDemo.anchor = java.awt.GridBagConstraints.WEST;
    constraintstxtDemo.weightx = 0.0;
    constraintstxtDemo.weighty = 0.0;
    add(gettxtDemo(), constraintstxtDemo);

    constraintstxtEnter.gridx = 0;
    constraintstxtEnter.gridy = 1;
    constraintstxtEnter.gridwidth = 1;
    constraintstxtEnter.gridheight = 1;
    constraintstxtEnter.fill = java.awt.GridBagConstraints.BOTH;
    constraintstxtEnter.anchor = java.awt.GridBagConstraints.WEST;
    constraintstxtEnter.weightx = 0.0;
    constraintstxtEnter.weighty = 0.0;
    add(gettxtEnter(), constraintstxtEnter);

    constraintslblDemo.gridx = 0;
    constraintslblDemo.gridy = 3;
    constraintslblDemo.gridwidth = 1;
    constraintslblDemo.gridheight = 1;
    constraintslblDemo.fill = java.awt.GridBagConstraints.HORIZONTAL;
    constraintslblDemo.anchor = java.awt.GridBagConstraints.WEST;
    constraintslblDemo.weightx = 0.0;
    constraintslblDemo.weighty = 0.0;
    add(getlblDemo(), constraintslblDemo);

    // Listeners are attached last, after every component exists.
    initConnections();
  }

  public static void main(String[] args) {
    try {
      UnicodeTest aUnicodeTest;
      aUnicodeTest = new UnicodeTest();
      try {
        // An optional window-closer helper is looked up by name; if it is absent, the error is
        // ignored, and closing still works through windowClosing.
        java.lang.Class aCloserClass = Class.forName("com.ibm.uvm.abt.edit.WindowCloser");
        Class[] parmTypes = new Class[1];
        parmTypes[0] = java.awt.Window.class;
        Object[] parms = { aUnicodeTest };
        Constructor aCtor = aCloserClass.getConstructor(parmTypes);
        aCtor.newInstance(parms);
      } catch (java.lang.Throwable exc) {
      }
      aUnicodeTest.setVisible(true);
    } catch (java.lang.Throwable exception) {
      System.err.println("In main() von java.awt.Frame trat eine Ausnahmebedingung auf");
      exception.printStackTrace(System.out);
    }
  }

  /**
   * The same string goes into the multi-line area and both single-line components, so their
   * display of it can be compared.
   */
  void setTexts(String s) {
    ivjtxtEnter.setText(s);
    ivjlblDemo.setText(s);
    ivjtxtDemo.setText(s);
  }

  public void unicodeTest_WindowClosing() {
    // Ends the whole JVM with status 0.
    System.exit(0);
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  /**
   * Only closing this frame exits.
   */
  public void windowClosing(WindowEvent e) {
    if (e.getSource() == this)
      connEtoC1(e);
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

}
