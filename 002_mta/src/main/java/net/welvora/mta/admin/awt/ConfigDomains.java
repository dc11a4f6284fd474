/*
 * Administers mail domains in an AWT window: a domain list sits beside editable fields, with
 * secondary windows for security, mail hub and quota settings, and a modal rename dialog. Widgets
 * are created lazily by their getters. initialize lays out the main frame, initConnections wires
 * the listeners and builds the secondary windows, and init hands buttons and change triggers to
 * the inherited stchng helper, so these must run in that order. Selecting a domain reads a
 * DomainRecord from smManager into the fields. stateChanged receives the new, delete, store,
 * cancel and help transitions and writes back through copyGUItoDOM. intRM_Privilege decides
 * whether the frame may show and which domains are listed.
 */
package net.welvora.mta.admin.awt;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperValidate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.StorageRecord;
import net.welvora.mta.storage.UserRecord;

/**
 * One instance listens to its own widgets for action, list item, text and window events, and to
 * stchng through StateChangeListener. Each listener method compares the event source with the
 * widget its getter returns and forwards to a connEtoC wrapper. Getters create each widget once
 * and return that same instance afterwards. That is why these identity comparisons match the
 * objects the listeners were attached to.
 */
public class ConfigDomains extends ConfigFrame implements ActionListener, ItemListener, TextListener, WindowListener, StateChangeListener{
	/**
	 * Created at the end of init, after all stchng registrations are done.
	 */
	private ConfigSpamBayesian cfgSpamBayesian=null;
	
	/**
	 * Menu bar of the main frame. init passes this field, not the getter, to
	 * stchng.registerMenuBar. It must therefore already exist, which initialize ensures by calling
	 * getConfigDomainsMenuBar inside setMenuBar.
	 */
	private MenuBar configDomainsMenuBar = null;
	private Menu mnuFile = null;
	private MenuItem mnuQuit = null;
	private Button btnCancel = null;
	private Button btnDelete = null;
	private Button btnNew = null;
	private Button btnStore = null;
	/**
	 * Mirrors the record's SMTP_after_POP3 flag and is one of the controls stchng watches as a
	 * change trigger.
	 */
	private Checkbox chkSMTP_after_POP3 = null;
	private Label label1 = null;
	private Label label3 = null;
	private Label label4 = null;
	private Label label5 = null;
	/**
	 * Key field registered with stchng. It holds only the names the current privilege may see, as
	 * filled by refreshDomainList. Its selected item is the domain that is displayed, deleted,
	 * re-read on cancel and offered as the old name for renaming.
	 */
	private List lstDomains = null;
	private StructurePanel spnlDomainList = null;
	private StructurePanel spnlDomainName = null;
	private StructurePanel spnlMail = null;
	private StructurePanel spnlMemo = null;
	private TextArea txtMemo = null;
	/**
	 * Edited domain name. On store it is validated, and the validator's normalized result, not the
	 * raw text, goes into the record handed to domainWrite. An existing domain is renamed through
	 * the separate rename dialog, which calls domainRename.
	 */
	private TextField txtName = null;
	/**
	 * Read with Integer.parseInt on store, so it must hold a plain integer with no surrounding
	 * spaces. Its label gives the unit as seconds.
	 */
	private TextField txtSessionTimeout = null;
	private StructurePanel spnlSecurity = null;
	private Button btnHelp = null;
	private Menu mnuAdvanced = null;
	private StructurePanel spnlAdvanced_Enable = null;
	private StructurePanel spnlAdvanced_Networks = null;
	private MenuItem mniSecurity = null;
	private Button btnAdvanced_Help = null;
	private MenuItem mniAdvanced_Security_Quit = null;
	private MenuBar frmAdvancedDomain_SecurityMenuBar=null;
	private Menu mnuAdvanced_Security_File=null;
	private Checkbox chkAdvanced_EnableAVScan=null;

	private Checkbox chkAdvanced_EnablePOP3=null;
	private Checkbox chkAdvanced_EnableSMTP = null;
	private StructurePanel spnlAdvanced_AVScan = null;
	/**
	 * Network editor in the security window, one entry per line. On store the lines become
	 * ';'-separated text for StorageRecord.conv_string2networks, and on display the stored form is
	 * split back onto lines.
	 */
	private TextArea txtAdvanced_Networks = null;
	/**
	 * Window for the mail-hub role and client settings. mniMailHub_ActionEvents shows it and
	 * frmAdvanced_MailHub_WindowClosing hides it, and both reach it through this field, not the
	 * getter.
	 */
	private Frame frmAdvanced_MailHub = null;
	private MenuBar frmAdvanced_MailHubMenuBar = null;
	private MenuItem mniMailHub = null;
	private Button btnAdvanced_MailHub_Help = null;
	
	private StructurePanel spnlAdvanced_MailHub_Role = null;
	private Label label6 = null;
	private StructurePanel spnlAdvanced_MailHub_ClientServer = null;
	private StructurePanel spnlAdvanced_MailHub_Client = null;
	private TextField txtAdvanced_MailHub_Password = null;
	private Label label = null;
	private Button btnAdvanced_MailStorage_Help = null;
	/**
	 * Window holding the three quota fields. initConnections builds it through its getter before
	 * init registers those fields as change triggers, so the fields already exist by then.
	 */
	private Frame frmAdvanced_MailStorage = null;
	private Label label71 = null;
	private Label label81 = null;
	private Label label9 = null;
	private Panel pnlAdvanced_MailStorage_Action = null;
	private StructurePanel spnlAdvanced_MailStorage_Quota = null;
	private TextField txtAdvanced_MailStorage_Quota_Mails = null;
	private TextField txtAdvanced_MailStorage_Quota_MB = null;
	private MenuBar frmAdvanced_MailStorageMenuBar = null;
	private MenuItem mniAdvanced_MailHub_Quit = null;
	private Panel pnlAdvanced_MailHub_Action = null;
	private Panel pnlAdvanced_Security_Action = null;
	private MenuItem mniAdvanced_MailStorage_Quit = null;
	private TextField txtAdvanced_MailStorage_Quota_Days = null;
	
	// Mail storage: Quotas
	private MenuItem mniQuotas = null;
	private Menu mnuAdvanced_MailHub_File = null;
	private Menu mnuAdvanced_MailStorage_File = null;
	private SeparatorPanel separatorPanel1 = null;
	private Label label611 = null;
	private Checkbox chkAdvanced_MailHub_Role_Client = null;
	private Checkbox chkAdvanced_MailHub_Role_Server = null;
	private Checkbox chkAdvanced_MailHub_Role_Standalone = null;
	private Label label10 = null;
	private SeparatorPanel separatorPanel11 = null;
	private TextField txtAdvanced_MailHub_Client_PollHost = null;
	private TextField txtAdvanced_MailHub_CallBack_Host = null;
	private TextField txtAdvanced_MailHub_CallBack_Port = null;
	private Checkbox chkAdvanced_MailHub_CallBack_Passive = null;
	private Checkbox chkAdvanced_MailHub_CallBack_Active_Host = null;
	private Checkbox chkAdvanced_MailHub_CallBack_Active_Port = null;
	/**
	 * Window holding the POP3 and SMTP enable boxes, the AV scan box and the network list. These
	 * controls belong to the domain record. init registers them with stchng as change triggers,
	 * the same as the fields in the main window.
	 */
	private Frame frmAdvancedDomain_Security = null;
	private StructurePanel spnlDomainAlias = null;
	/**
	 * A value that is not blank after trimming makes txtDomainAlias_TextValueChanged disable the
	 * Security and Mail management panels. The value is stored as typed, without trimming.
	 */
	private TextField txtDomainAlias = null;
	/**
	 * Optional field. Blank means no catch-all account; any other text must pass
	 * HelperValidate.validateRFC822_User before it is stored.
	 */
	private TextField txtCatchAll = null;
    private TextField txtAdvanced_MailHub_Client_PollFrequency = null;
    private Button btnDomainRename_Cancel = null;
    private Button btnDomainRename_OK = null;
    /**
     * Modal dialog owned by this frame. Showing it blocks btnRename_ActionEvents until the OK
     * handler, the Cancel handler or the close box hides it again.
     */
    private Dialog dlgDomainRename = null;
    private Label label2 = null;
    private Label label7 = null;
    private TextField txtDomainRename_NewDomain = null;
    /**
     * Read-only copy of the selected list entry, so the rename always starts from a name that came
     * out of storage.
     */
    private TextField txtDomainRename_OldDomain = null;
    /**
     * Red status line inside the rename dialog. It is cleared at the start of each OK attempt and
     * again after a successful rename.
     */
    private Label lblDomainRename_Error = null;
    private Button btnRename = null;
    
	/**
	 * This is the default constructor
	 */
	public ConfigDomains() {
		super();
		// initialize must finish before the frame is usable. It builds and lays out the main
		// panels, attaches the listeners, and then runs init, which registers widgets through
		// their fields.
		initialize();
	}

	/**
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		// The checks are separate ifs rather than else-ifs, but each widget is a distinct object,
		// so at most one branch matches a given event. Menu items, the help buttons of the
		// secondary windows and the rename buttons arrive here. The main New, Store, Cancel,
		// Delete and Help buttons are handed to stchng in init instead, and this object hears
		// stchng through stateChanged.
		if (e.getSource() == this.getmnuQuit()) {
			connEtoC2();
		}
		if (e.getSource() == this.getbtnAdvanced_Help()) {
			connEtoC7();
		}
		if (e.getSource() == this.getmniAdvanced_Security_Quit()) {
			connEtoC5();
		}
		if (e.getSource() == this.getmniAdvanced_MailHub_Quit()) {
			connEtoC9();
		}
		if (e.getSource() == this.getmniSecurity()) {
			connEtoC6();
		}
		if (e.getSource() == this.getmniMailHub()) {
			connEtoC10();
		}
		if (e.getSource() == this.getbtnAdvanced_MailHub_Help()) {
			connEtoC11();
		}
		if (e.getSource() == this.getbtnAdvanced_MailStorage_Help()) {
			connEtoC12();
		}
		if (e.getSource() == this.getmniAdvanced_MailStorage_Quit()) {
			connEtoC14();
		}
		if (e.getSource() == this.getmniQuotas()) {
			connEtoC15();
		}
		if (e.getSource() == this.getbtnDomainRename_Cancel()) {
			// Only the rename Cancel wrapper receives the event, and the handler it calls ignores
			// it.
			connEtoC18(e);
		}
		if (e.getSource() == this.getbtnDomainRename_OK()) {
			connEtoC19();
		}
		if (e.getSource() == this.getbtnRename()) {
			connEtoC20();
		}
	}

	/* 
     * Event-Handler fuer MailHub Help
 	 */
	public void btnAdvanced_MailHub_Help_ActionEvents() {
	    // Each help handler passes the window its button sits in. The main frame's help comes
	    // through stateChanged state 7 and passes this frame.
	    frmHelp.showHelp(frmAdvanced_MailHub);
	}

	/* 
	 * Event-Handler fuer MailStorage Help
	 */
	public void btnAdvanced_MailStorage_Help_ActionEvents() {
	    // Same pattern, passing the mail-storage window.
	    frmHelp.showHelp(frmAdvanced_MailStorage);
	}

	/* 
	 * Event-Handler fuer Security Help
	 */
	public void btnAdvanced_Security_Help_ActionEvents() {
	    // Same pattern, passing the security window, whose help button is btnAdvanced_Help.
	    frmHelp.showHelp(this.frmAdvancedDomain_Security);
	}
	
    /**
     * Cancelling does exactly what the dialog's close box does: it only hides the dialog. Text
     * typed into the new-name field stays for the next opening, because btnRename_ActionEvents
     * resets only the old-name field.
     */
    public void btnDomainRename_Cancel_ActionPerformed(){
    	dlgDomainRename_WindowClosing();
    }
    
    /**
     * Benennt die Domain um, nachdem der neue Name geprueft wurde
     */
    public void btnDomainRename_OK_ActionEvents(){
    	// The checks run in order and stop at the first failure. The reason is left in
    	// lblDomainRename_Error and the dialog stays open for another try. Only after every check
    	// passes does domainRename run and the dialog close.
    	String strOldDom,strNewDom;

    	// Clears the previous message so an old reason is never shown next to a new attempt.
    	lblDomainRename_Error.setText("");
    	strOldDom=this.txtDomainRename_OldDomain.getText();
    	strNewDom=this.txtDomainRename_NewDomain.getText();
    	
    	// The validator returns a normalized name or null. From here on, the normalized value is
    	// the one compared and passed to storage.
    	strNewDom=HelperValidate.validateRFC822_Domain(strNewDom);
    	// Besides null, any result shorter than two characters is refused, for example a
    	// one-letter name. copyGUItoDOM applies only the null test to txtName.
    	if(strNewDom==null||strNewDom.length()<2){
    		lblDomainRename_Error.setText("New domainname isn't valid");
    		return;
    	}
    	// Only the new name has passed the validator. The old name is the stored name copied from
    	// the list, so the match is exact and case-sensitive.
    	if(strOldDom.equals(strNewDom)){
    		// Renaming a domain to itself is refused before storage is touched.
    		lblDomainRename_Error.setText("Old and new domainname are same");
    		return;
    	}
    	// Already exists?
    	if(((StorageManager)smManager).domainRead(strNewDom)!=null){
    		// If domainRead returns a record for the new name, that name is already taken, so the
    		// rename stops with this message.
    		lblDomainRename_Error.setText("Target domain already exists");
    		return;
    	}
    	
    	// Progress text shown while the rename and the list refreshes run; it is cleared once they
    	// have returned.
    	lblDomainRename_Error.setText("Renaming");
    	((StorageManager)smManager).domainRename(strOldDom,strNewDom);
    	// Passing null reloads the list and selects its first entry, which is not necessarily the
    	// renamed domain, and then displays that entry.
    	refreshDomainList(null);
    	// The first ConfigUser slave window, if one exists, also reloads its domain list so it no
    	// longer shows the old name.
    	ConfigUser cu=findConfigUser();
    	if(cu!=null)
    		cu.refreshDomainList(null);
    	
    	lblDomainRename_Error.setText("");
    	// Hiding the modal dialog lets the blocked setVisible call in btnRename_ActionEvents
    	// return, and that method then saves the dialog position.
    	dlgDomainRename.setVisible(false);
    }

	/**
	 * The old name is the domain selected in the list, so a name edited in txtName but not saved
	 * is not taken for it.
	 */
	public void btnRename_ActionEvents(){
		// Restores the saved dialog position before showing it. setVisible(true) on the modal
		// dialog does not return until OK, Cancel or the close box hides it, so the windowPos_save
		// call afterwards records where the user left the dialog.
		windowPos_load(getdlgDomainRename());
		// Reaches the text field through its field, which exists because initConnections already
		// called getdlgDomainRename, and that getter builds the dialog's fields.
		this.txtDomainRename_OldDomain.setText(this.lstDomains.getSelectedItem());
		this.txtDomainRename_NewDomain.requestFocus();
		getdlgDomainRename().setVisible(true);
		windowPos_save(getdlgDomainRename());
	}
	
    /* 
     * Event-Handler fuer Verlassen des Fensters
 	 */
	private void connEtoC1(WindowEvent arg1) {
		// Wrapper pattern shared by every connEtoC method: it runs one handler and sends any
		// Throwable to handleException, so a failing handler does not propagate out of the AWT
		// listener call. A return inside the try changes nothing, because nothing follows the
		// catch.
		try {
			mnuQuit_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer MailHub Edit
 	 */
	private void connEtoC10() {
		try {
			// Wraps the Advanced > Mail hub menu handler.
			mniMailHub_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer MailHub Help
 	 */
	private void connEtoC11() {
		try {
			// Wraps the help button of the mail-hub window.
			btnAdvanced_MailHub_Help_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	
	/* 
     * Event-Handler fuer MailStorage Help
 	 */
	private void connEtoC12() {
		try {
			// Wraps the help button of the mail-storage window.
			btnAdvanced_MailStorage_Help_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer Verlassen des Fensters ueber ALT-F4, X, ..
 	 */
	private void connEtoC13(WindowEvent arg1) {
		try {
			// Closing the storage window with its close box, and choosing its File > Quit, both
			// end in frmAdvanced_MailStorage_WindowClosing, so both save the window position.
			frmAdvanced_MailStorage_WindowClosing();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer Verlassen des Fensters
 	 */
	private void connEtoC14() {
		try {
			// Menu route to the same close as the storage window's close box.
			frmAdvanced_MailStorage_WindowClosing();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer MailStorage Edit
 	 */
	private void connEtoC15() {
		try {
			// Wraps Advanced > Quotas, which opens the storage window.
			mniQuotas_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer Domain-Alias Text
 	 */
	private void connEtoC16(TextEvent arg1) {
		try {
			// Runs on text changes in the alias field and switches the Security and Mail panels on
			// or off.
			this.txtDomainAlias_TextValueChanged();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connEtoC17(WindowEvent arg1) {
		try {
			// The dialog's close box ends in the same hide-only path as the Cancel button.
			dlgDomainRename_WindowClosing();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connEtoC18(ActionEvent arg1) {
		try {
			// Cancel button route into the hide-only close of the rename dialog.
			btnDomainRename_Cancel_ActionPerformed();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connEtoC19() {
		try {
			// OK button route into the checked rename.
			btnDomainRename_OK_ActionEvents();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/* 
     * Event-Handler fuer Verlassen des Fensters
 	 */
	private void connEtoC2() {
		try {
			// The main frame's Quit menu item and its close box both call mnuQuit_ActionEvents,
			// which only hides the frame and does not dispose it.
			mnuQuit_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC20() {
		try {
			// Rename button route; it opens the modal dialog for the selected domain.
			btnRename_ActionEvents();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/* 
	 * Event-Handler fuer lstDomains
	 */
	private void connEtoC3(ItemEvent arg1) {
		try {
			// A change of list selection re-reads the domain from storage and refills the fields.
			lstDomains_ItemStateChanged();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer Fensterabbruch
	 */
	private void connEtoC4(WindowEvent arg1) {
		try {
			// Close box of the security window.
			frmAdvanced_Security_WindowClosing();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
	 * Event-Handler fuer Quit: Security
	 */
	private void connEtoC5() {
		try {
			// File > Quit of the security window. Like the close box, it saves the position and
			// hides the window.
			frmAdvanced_Security_WindowClosing();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer Advanced Security
 	 */
	private void connEtoC6() {
		try {
			// Advanced > Security opens the security window.
			mniSecurity_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
	 * Event-Handler fuer Help: Security
	 */
	private void connEtoC7() {
		try {
			// Help button inside the security window.
			btnAdvanced_Security_Help_ActionEvents();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
     * Event-Handler fuer Verlassen des Fensters ueber ALT-F4, X, ..
 	 */
	private void connEtoC8(WindowEvent arg1) {
		try {
			// Close box of the mail-hub window.
			frmAdvanced_MailHub_WindowClosing();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/* 
	 * Event-Handler fuer Quit: MailHub
	 */
	private void connEtoC9() {
		try {
			// File > Quit of the mail-hub window.
			frmAdvanced_MailHub_WindowClosing();
			return;
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connPtoP1SetTarget() {
		try {
			// Adding a checkbox to a CheckboxGroup turns it into a radio button, so at most one of
			// Standalone, Server and Client can be on. None of them has its state set, so the
			// group starts with nothing selected.
			this.getchkAdvanced_MailHub_Role_Standalone().setCheckboxGroup(this.getcbgAdvanced_MailHub_Role());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connPtoP2SetTarget() {
		try {
			// Server joins the same role group.
			this.getchkAdvanced_MailHub_Role_Server().setCheckboxGroup(this.getcbgAdvanced_MailHub_Role());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connPtoP3SetTarget() {
		try {
			// Client joins the same role group.
			this.getchkAdvanced_MailHub_Role_Client().setCheckboxGroup(this.getcbgAdvanced_MailHub_Role());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connPtoP4SetTarget() {
		try {
			// A second, separate group makes Passive, Active_Port and Active_Host mutually
			// exclusive connection modes. It is independent of the role group.
			this.getchkAdvanced_MailHub_CallBack_Passive().setCheckboxGroup(this.getcbgAdvanced_MailHub_Client_Connection());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connPtoP5SetTarget() {
		try {
			// Active_Port joins the connection group.
			this.getchkAdvanced_MailHub_CallBack_Active_Port().setCheckboxGroup(this.getcbgAdvanced_MailHub_Client_Connection());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	private void connPtoP6SetTarget() {
		try {
			// Active_Host joins the connection group.
			this.getchkAdvanced_MailHub_CallBack_Active_Host().setCheckboxGroup(this.getcbgAdvanced_MailHub_Client_Connection());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	
	/**
	 * @param dom
	 */
	void copyDOMtoGUI(DomainRecord dom){
		// Copies the displayed domain settings from the record into the widgets. It uses the
		// fields directly, so it must not run before initialize and initConnections have built the
		// main panels and the security and storage windows.
		txtName.setText(dom.getDomainName());
		this.txtDomainAlias.setText(dom.getDomainAlias());
        chkAdvanced_EnablePOP3.setState(dom.getEnable_POP3());
        chkAdvanced_EnableSMTP.setState(dom.getEnable_SMTP());
        txtCatchAll.setText(dom.getCatchAll());
		txtMemo.setText(dom.getMemo());
		this.chkAdvanced_EnableAVScan.setState(dom.getAVScan());
		
        // Security
		chkSMTP_after_POP3.setState(dom.getSMTP_after_POP3());
		// Integers are shown as decimal text. copyGUItoDOM parses the same fields back with
		// Integer.parseInt.
		txtSessionTimeout.setText(String.valueOf(dom.getSessionTimeout()));
		// Networks come back as ';'-separated text, and each ';' becomes a newline for the editor.
		// copyGUItoDOM reverses this, so a stored "A;B" shows as the two lines A and B and is
		// saved again as "A;B".
		txtAdvanced_Networks.setText(StorageRecord.conv_networks2string(dom.getIP_Networks()).replace(';','\n'));

        // Mail storage: Quota
        txtAdvanced_MailStorage_Quota_Days.setText(String.valueOf(dom.getQuota_Days()));
        // Quota counts. The labels in the storage window give 0 as no limit.
        txtAdvanced_MailStorage_Quota_Mails.setText(String.valueOf(dom.getQuota_Mails()));
        txtAdvanced_MailStorage_Quota_MB.setText(String.valueOf(dom.getQuota_MB()));
	}	
	/**
	 * @param dom
	 */
	boolean copyGUItoDOM(DomainRecord dom){
		// Validates and copies the fields in screen order, writing each value into dom as it goes.
		// On the first bad field it shows a message, focuses that field and returns false, leaving
		// dom partly updated. stateChanged passes a fresh record and drops it on false, so nothing
		// reaches storage.
		String temp;
		
		// Domain name
        temp=HelperValidate.validateRFC822_Domain(txtName.getText());
        // Null from the validator means the name is not acceptable, and nothing after this point
        // is copied.
        if(temp==null){
            MessageBox.OK(this,"Error","Domain name isn't valid");
            txtName.requestFocus();
            return false;
        }
        // Stores the validator's result rather than the raw text. After the write, stateChanged
        // copies the record back, so the field shows the normalized form.
        dom.setDomainName(temp);
        // The alias is copied as typed, neither trimmed nor validated here.
        dom.setDomainAlias(this.txtDomainAlias.getText());
        dom.setEnable_POP3(this.chkAdvanced_EnablePOP3.getState());
        dom.setEnable_SMTP(this.chkAdvanced_EnableSMTP.getState());
		// Boolean flags from the security window are copied without checks.
		dom.setAVScan(this.chkAdvanced_EnableAVScan.getState());
        
	    // Security
	    dom.setSMTP_after_POP3(chkSMTP_after_POP3.getState());
	    try{
	        // parseInt accepts an optional sign and digits only. "300" gives 300 and "-5" gives
	        // -5, while "" or " 300" throws NumberFormatException and stops the copy here.
	        dom.setSessionTimeout(Integer.parseInt(txtSessionTimeout.getText()));
	    } catch (NumberFormatException e){
	        MessageBox.OK(this,"Error","Illegal value in field 'Session Timeout'");
	        txtSessionTimeout.requestFocus();
	        return false;
	    }
	    
	    try{
	    	// Each editor line becomes one ';'-separated item, so two lines become "line1;line2",
	    	// the form conv_string2networks takes. Any Throwable from the conversion is shown with
	    	// its text and aborts the copy.
	    	temp=txtAdvanced_Networks.getText().replace('\n',';');
			dom.setIP_Networks(StorageRecord.conv_string2networks(temp));
	    }catch(Throwable t){
	        MessageBox.OK(this,"Error","Error while parsing the IP Networks\n"+t.toString());
	        txtAdvanced_Networks.requestFocus();
	        return false;
	    }

        // Catch-All
        temp=txtCatchAll.getText().trim();
        if(temp.length()>0){
            // The validator's result is used only for its null test. The trimmed text, not the
            // validator's return value, is what gets stored.
            if(HelperValidate.validateRFC822_User(temp)==null){
                MessageBox.OK(this,"Error","Malformed Catch-All address");
                txtCatchAll.requestFocus();
                return false;
            }
        }
        dom.setCatchAll(temp);
        
		// The memo is free text and is stored without checks.
		dom.setMemo(txtMemo.getText());
        
	    // Mail-Storage: Quota
        try{
            // The three quota fields are parsed in the order Days, Mails, MB, and each is stored
            // before the next is parsed. A bad value in any of them lands in the single handler
            // below, which always puts focus on the Days field.
            dom.setQuota_Days    (Integer.parseInt(txtAdvanced_MailStorage_Quota_Days.getText()));
            dom.setQuota_Mails   (Integer.parseInt(txtAdvanced_MailStorage_Quota_Mails.getText()));
            dom.setQuota_MB      (Integer.parseInt(txtAdvanced_MailStorage_Quota_MB.getText()));
        } catch (NumberFormatException e){
            MessageBox.OK(this,"Error","One or more malformed values (Mail storage)");
            txtAdvanced_MailStorage_Quota_Days.requestFocus();
            return false;
        }
	    // Reached only when every field has passed its check or parse.
	    return true;
	}	
	
	/**
	 * Only delegates to ConfigFrame.dispose.
	 */
	public void dispose(){
		super.dispose();
	}
	
    /**
     * Hides the dialog without saving its position. btnRename_ActionEvents saves it after its
     * modal setVisible call returns.
     */
    public void dlgDomainRename_WindowClosing() {
		this.dlgDomainRename.setVisible(false);
	}
    
    /**
     * @return das erste registrierte ConfigUser-Fenster oder null
     */
    ConfigUser findConfigUser(){
    	// Walks the slave windows in hshSlaves and returns the first ConfigUser it meets, or null
    	// when there is none; slaves of other types are skipped. Callers use it to refresh the
    	// user window after the set of domains changes.
    	Enumeration e=hshSlaves.elements();
    	while(e.hasMoreElements()){
    		Object o=e.nextElement();
    		if(o instanceof ConfigUser)
    			return (ConfigUser)o;
    	}
    	return null; 
    }
	
	public void frmAdvanced_MailHub_WindowClosing(){
		// The position is saved before the window is hidden, so the next windowPos_load in
		// mniMailHub_ActionEvents reopens it where it was closed.
		windowPos_save(this.frmAdvanced_MailHub);
		frmAdvanced_MailHub.setVisible(false);
	}

	public void frmAdvanced_MailStorage_WindowClosing(){
		// Same save-then-hide order for the storage window; mniQuotas_ActionEvents loads the
		// position again.
		windowPos_save(this.frmAdvanced_MailStorage);
		frmAdvanced_MailStorage.setVisible(false);
	}

	
	/**
	 * Fensterabbruch: Domain->Advanced->Security
	 */
	public void frmAdvanced_Security_WindowClosing() {
		// Same order for the security window; mniSecurity_ActionEvents restores the position.
		windowPos_save(this.frmAdvancedDomain_Security);
	    frmAdvancedDomain_Security.setVisible(false);
	}
	
	/**
	 * return the btnAdvanced_Help property value.
	 * @return java.awt.Button
	 */
	private Button getbtnAdvanced_Help() {
		// Lazy getter pattern used by the widget getters here. The widget is created and
		// configured on the first call, and the same instance is returned afterwards, which the
		// event handlers rely on for their identity checks. A Throwable during creation goes to
		// handleException, and the field may then stay null.
		if (btnAdvanced_Help == null) {
			try {
				btnAdvanced_Help = new Button();
				btnAdvanced_Help.setName("btnAdvanced_Help");
				btnAdvanced_Help.setLabel("Help");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return btnAdvanced_Help;
	}

	private Button getbtnAdvanced_MailHub_Help() {
		if (btnAdvanced_MailHub_Help == null) {
			try {
				btnAdvanced_MailHub_Help = new Button();
				btnAdvanced_MailHub_Help.setName("btnAdvanced_MailHub_Help");
				btnAdvanced_MailHub_Help.setLabel("Help");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return btnAdvanced_MailHub_Help;
	}

	private Button getbtnAdvanced_MailStorage_Help() {
		if (btnAdvanced_MailStorage_Help == null) {
			try {
				btnAdvanced_MailStorage_Help = new Button();
				btnAdvanced_MailStorage_Help.setName("btnAdvanced_MailStorage_Help");
				btnAdvanced_MailStorage_Help.setLabel("Help");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return btnAdvanced_MailStorage_Help;
	}
	
	private Button getbtnCancel() {
		if (btnCancel == null) {
			try {
				btnCancel = new Button();
				btnCancel.setName("btnCancel");
				// Handed to stchng as its Cancel button in init.
				btnCancel.setLabel("Cancel");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return btnCancel;
	}
	
	private Button getbtnDelete() {
		if (btnDelete == null) {
			try {
				btnDelete = new Button();
				btnDelete.setName("btnDelete");
				// Handed to stchng as its Delete button; presses come back as stateChanged state
				// 4.
				btnDelete.setLabel("Delete");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return btnDelete;
	}
	/* 
     * Button Abbruch: Domain rename
 	 */
	private Button getbtnDomainRename_Cancel() {
		if (btnDomainRename_Cancel == null) {
			try {
				btnDomainRename_Cancel = new Button();
				btnDomainRename_Cancel.setName("btnDomainRename_Cancel");
				// Added to actionPerformed's listener set in initConnections; pressing it only
				// hides the dialog.
				btnDomainRename_Cancel.setLabel(" Cancel ");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return btnDomainRename_Cancel;
	}
	
	/* 
     * Button OK: Domain rename
 	 */
	private Button getbtnDomainRename_OK() {
		if (btnDomainRename_OK == null) {
			try {
				btnDomainRename_OK = new Button();
				btnDomainRename_OK.setName("btnDomainRename_OK");
				// Pressing it runs the checked rename in btnDomainRename_OK_ActionEvents.
				btnDomainRename_OK.setLabel(" OK ");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return btnDomainRename_OK;
	}

	/**
	 * return the btnHelp property value.
	 * @return java.awt.Button
	 */
	private Button getbtnHelp() {
		if (btnHelp == null) {
			try {
				btnHelp = new Button();
				btnHelp.setName("btnHelp");
				// Main Help button, handed to stchng; its press comes back as stateChanged state
				// 7.
				btnHelp.setLabel("Help");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return btnHelp;
	}
	
	private Button getbtnNew() {
		if (btnNew == null) {
			try {
				btnNew = new Button();
				btnNew.setName("btnNew");
				// Handed to stchng as its New button; the press becomes stateChanged state 3.
				btnNew.setLabel("New");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return btnNew;
	}
	
	private Button getbtnRename(){
		if(btnRename==null){
			try{
				btnRename=new Button();
				btnRename.setName("btnRename");
				// Not handed to stchng. It is wired in initConnections and handled through
				// actionPerformed.
				btnRename.setLabel("Rename");

			} catch(java.lang.Throwable e){
				handleException(e);
			}
		}
		return btnRename;
	}
	
	private Button getbtnStore() {
		if (btnStore == null) {
			try {
				btnStore = new Button();
				btnStore.setName("btnStore");
				// Handed to stchng as its Store button; the press becomes stateChanged state 5.
				btnStore.setLabel("Store");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return btnStore;
	}
	
	private static void getBuilderData() {
	}
	/* 
	 * Checkbox-Gruppe: Verbindungsart des Clients
	 * getcbgAdvanced_MailHub_Client_Connection
	 */
	private CheckboxGroup cbgAdvanced_MailHub_Client_Connection = null;
	/**
	 * Shared group for the three client connection-mode checkboxes.
	 */
	private CheckboxGroup getcbgAdvanced_MailHub_Client_Connection() {
		if (cbgAdvanced_MailHub_Client_Connection == null) {
			try {
				cbgAdvanced_MailHub_Client_Connection = new CheckboxGroup();
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return cbgAdvanced_MailHub_Client_Connection;
	}
	/* 
	 * Checkbox-Gruppe: Rolle des Rechners
	 * getcbgAdvanced_MailHub_Role
	 */
	private CheckboxGroup cbgAdvanced_MailHub_Role = null;
	/**
	 * Shared group for the machine-role checkboxes.
	 */
	private CheckboxGroup getcbgAdvanced_MailHub_Role() {
		if (cbgAdvanced_MailHub_Role == null) {
			try {
				cbgAdvanced_MailHub_Role = new CheckboxGroup();
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return cbgAdvanced_MailHub_Role;
	}
	
	private Checkbox getchkAdvanced_EnableAVScan() {
		if (chkAdvanced_EnableAVScan == null) {
			try {
				chkAdvanced_EnableAVScan = new Checkbox();
				chkAdvanced_EnableAVScan.setName("chkAdvanced_EnableAVScan");
				chkAdvanced_EnableAVScan.setLabel("Enable");
				// The AV scan, POP3 and SMTP boxes start checked. copyDOMtoGUI overwrites that
				// state with the record's values whenever a domain is displayed.
				chkAdvanced_EnableAVScan.setState(true);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return chkAdvanced_EnableAVScan;
	}
	
	private Checkbox getchkAdvanced_EnablePOP3() {
		if (chkAdvanced_EnablePOP3 == null) {
			try {
				chkAdvanced_EnablePOP3 = new Checkbox();
				chkAdvanced_EnablePOP3.setName("chkAdvanced_EnablePOP3");
				chkAdvanced_EnablePOP3.setLabel("POP3 access");
				chkAdvanced_EnablePOP3.setState(true);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return chkAdvanced_EnablePOP3;
	}
	
	private Checkbox getchkAdvanced_EnableSMTP() {
		if (chkAdvanced_EnableSMTP == null) {
			try {
				chkAdvanced_EnableSMTP = new Checkbox();
				chkAdvanced_EnableSMTP.setName("chkAdvanced_EnableSMTP");
				chkAdvanced_EnableSMTP.setLabel("SMTP access");
				chkAdvanced_EnableSMTP.setState(true);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return chkAdvanced_EnableSMTP;
	}
	/* 
     * Checkbox: aktiver Modus, Verbindung zu IP:Port
 	 */
	private Checkbox getchkAdvanced_MailHub_CallBack_Active_Host() {
		if (chkAdvanced_MailHub_CallBack_Active_Host == null) {
			try {
				chkAdvanced_MailHub_CallBack_Active_Host = new Checkbox();
				chkAdvanced_MailHub_CallBack_Active_Host.setName("chkAdvanced_MailHub_CallBack_Active_Host");
				chkAdvanced_MailHub_CallBack_Active_Host.setLabel("Connect to IP:Port");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return chkAdvanced_MailHub_CallBack_Active_Host;
	}
	/* 
     * Checkbox: aktiver Modus, Verbindung zur aktuellen Client-IP
 	 */
	private Checkbox getchkAdvanced_MailHub_CallBack_Active_Port() {
		if (chkAdvanced_MailHub_CallBack_Active_Port == null) {
			try {
				chkAdvanced_MailHub_CallBack_Active_Port = new Checkbox();
				chkAdvanced_MailHub_CallBack_Active_Port.setName("chkAdvanced_MailHub_CallBack_Active_Port");
				chkAdvanced_MailHub_CallBack_Active_Port.setLabel("Connect to current client IP");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return chkAdvanced_MailHub_CallBack_Active_Port;
	}
	/* 
     * Checkbox: passiver Modus
 	 */
	private Checkbox getchkAdvanced_MailHub_CallBack_Passive() {
		if (chkAdvanced_MailHub_CallBack_Passive == null) {
			try {
				chkAdvanced_MailHub_CallBack_Passive = new Checkbox();
				chkAdvanced_MailHub_CallBack_Passive.setName("chkAdvanced_MailHub_CallBack_Passive");
				chkAdvanced_MailHub_CallBack_Passive.setLabel("Use current connection (Passive mode)");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return chkAdvanced_MailHub_CallBack_Passive;
	}
	/* 
     * Checkbox: Rolle Client
 	 */
	private Checkbox getchkAdvanced_MailHub_Role_Client() {
		if (chkAdvanced_MailHub_Role_Client == null) {
			try {
				chkAdvanced_MailHub_Role_Client = new Checkbox();
				chkAdvanced_MailHub_Role_Client.setName("chkAdvanced_MailHub_Role_Client");
				chkAdvanced_MailHub_Role_Client.setLabel("Client");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return chkAdvanced_MailHub_Role_Client;
	}
	/* 
	 * Checkbox: Rolle Server
	 * getchkAdvanced_MailHub_Role_Server
	 */
	private Checkbox getchkAdvanced_MailHub_Role_Server() {
		if (chkAdvanced_MailHub_Role_Server == null) {
			try {
				chkAdvanced_MailHub_Role_Server = new Checkbox();
				chkAdvanced_MailHub_Role_Server.setName("chkAdvanced_MailHub_Role_Server");
				chkAdvanced_MailHub_Role_Server.setLabel("Server");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return chkAdvanced_MailHub_Role_Server;
	}
	/* 
	 * Checkbox: Rolle Standalone
	 * getchkAdvanced_MailHub_Role_Standalone
	 */
	private Checkbox getchkAdvanced_MailHub_Role_Standalone() {
		if (chkAdvanced_MailHub_Role_Standalone == null) {
			try {
				chkAdvanced_MailHub_Role_Standalone = new Checkbox();
				chkAdvanced_MailHub_Role_Standalone.setName("chkAdvanced_MailHub_Role_Standalone");
				chkAdvanced_MailHub_Role_Standalone.setLabel("Standalone");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return chkAdvanced_MailHub_Role_Standalone;
	}
	
	private Checkbox getchkSMTP_after_POP3() {
		if (chkSMTP_after_POP3 == null) {
			try {
				chkSMTP_after_POP3 = new Checkbox();
				chkSMTP_after_POP3.setName("chkSMTP_after_POP3");
				chkSMTP_after_POP3.setLabel("Use SMTP after POP3");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return chkSMTP_after_POP3;
	}
	/**
	 * return the configDomainsMenuBar property value.
	 * @return java.awt.MenuBar
	 */
	private MenuBar getConfigDomainsMenuBar() {
		if (configDomainsMenuBar == null) {
			try {
				configDomainsMenuBar = new MenuBar();
				// Font style 1 is Font.BOLD, size 12.
				configDomainsMenuBar.setFont(new Font("dialog", 1, 12));
		
				// File holds Quit. Advanced, added next, holds the Security and Quotas items.
				configDomainsMenuBar.add(getmnuFile());
				configDomainsMenuBar.add(getmnuAdvanced());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return configDomainsMenuBar;
	}
	
	private Dialog getdlgDomainRename(){
		if(dlgDomainRename==null){
			try{
				// Owned by this frame and made modal below, so showing it blocks the caller until
				// the dialog is hidden.
				dlgDomainRename=new Dialog(this);
				dlgDomainRename.setName("dlgDomainRename");
				dlgDomainRename.setLayout(new GridBagLayout());
				// Initial bounds only; btnRename_ActionEvents calls windowPos_load before each
				// showing.
				dlgDomainRename.setBounds(903,623,470,147);
				dlgDomainRename.setModal(true);
				dlgDomainRename.setTitle("Domain rename");
				// Grid layout: row 0 holds the old-name label and field, row 1 the new name, and
				// row 2 the error label spanning both columns. Row 3 puts OK in column 0 anchored
				// east and Cancel in column 1 anchored west, so the two buttons meet at the column
				// boundary.
				GridBagConstraints constraintsLabel2 = new GridBagConstraints();
				constraintsLabel2.gridx = 0; constraintsLabel2.gridy = 0;
				constraintsLabel2.gridwidth = 1; constraintsLabel2.gridheight = 1;
				constraintsLabel2.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel2.anchor = GridBagConstraints.WEST;
				constraintsLabel2.weightx = 0.0D;
				constraintsLabel2.weighty = 0.0D;
				// Calling the getter from inside itself is safe because the field was assigned
				// above. The inner call returns the same dialog instead of building another, and
				// the other getters that add components to themselves work the same way.
				this.getdlgDomainRename().add(getLabel2(), constraintsLabel2);
				
				GridBagConstraints constraintstxtDomainRename_OldDomain = new GridBagConstraints();
				constraintstxtDomainRename_OldDomain.gridx = 1; constraintstxtDomainRename_OldDomain.gridy = 0;
				constraintstxtDomainRename_OldDomain.gridwidth = 1; constraintstxtDomainRename_OldDomain.gridheight = 1;
				constraintstxtDomainRename_OldDomain.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtDomainRename_OldDomain.anchor = GridBagConstraints.WEST;
				constraintstxtDomainRename_OldDomain.weightx = 0.0D;
				constraintstxtDomainRename_OldDomain.weighty = 0.0D;
				this.getdlgDomainRename().add(gettxtDomainRename_OldDomain(), constraintstxtDomainRename_OldDomain);
				
				GridBagConstraints constraintsLabel7 = new GridBagConstraints();
				constraintsLabel7.gridx = 0; constraintsLabel7.gridy = 1;
				constraintsLabel7.gridwidth = 1; constraintsLabel7.gridheight = 1;
				constraintsLabel7.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel7.anchor = GridBagConstraints.WEST;
				constraintsLabel7.weightx = 0.0D;
				constraintsLabel7.weighty = 0.0D;
				this.getdlgDomainRename().add(getLabel7(), constraintsLabel7);
				
				GridBagConstraints constraintstxtDomainRename_NewDomain = new GridBagConstraints();
				constraintstxtDomainRename_NewDomain.gridx = 1; constraintstxtDomainRename_NewDomain.gridy = 1;
				constraintstxtDomainRename_NewDomain.gridwidth = 1; constraintstxtDomainRename_NewDomain.gridheight = 1;
				constraintstxtDomainRename_NewDomain.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtDomainRename_NewDomain.anchor = GridBagConstraints.WEST;
				constraintstxtDomainRename_NewDomain.weightx = 0.0D;
				constraintstxtDomainRename_NewDomain.weighty = 0.0D;
				this.getdlgDomainRename().add(gettxtDomainRename_NewDomain(), constraintstxtDomainRename_NewDomain);
				
				GridBagConstraints constraintsbtnDomainRename_OK = new GridBagConstraints();
				constraintsbtnDomainRename_OK.gridx = 0; constraintsbtnDomainRename_OK.gridy = 3;
				constraintsbtnDomainRename_OK.gridwidth = 1; constraintsbtnDomainRename_OK.gridheight = 1;
				constraintsbtnDomainRename_OK.anchor = GridBagConstraints.EAST;
				constraintsbtnDomainRename_OK.weightx = 0.0D;
				constraintsbtnDomainRename_OK.weighty = 0.0D;
				this.getdlgDomainRename().add(getbtnDomainRename_OK(), constraintsbtnDomainRename_OK);
				
				GridBagConstraints constraintsbtnDomainRename_Cancel = new GridBagConstraints();
				constraintsbtnDomainRename_Cancel.gridx = 1; constraintsbtnDomainRename_Cancel.gridy = 3;
				constraintsbtnDomainRename_Cancel.gridwidth = 1; constraintsbtnDomainRename_Cancel.gridheight = 1;
				constraintsbtnDomainRename_Cancel.anchor = GridBagConstraints.WEST;
				constraintsbtnDomainRename_Cancel.weightx = 0.0D;
				constraintsbtnDomainRename_Cancel.weighty = 0.0D;
				this.getdlgDomainRename().add(getbtnDomainRename_Cancel(), constraintsbtnDomainRename_Cancel);
				GridBagConstraints constraintslblDomainRename_Error = new GridBagConstraints();
				constraintslblDomainRename_Error.gridx = 0; constraintslblDomainRename_Error.gridy = 2;
				constraintslblDomainRename_Error.gridwidth = 2; constraintslblDomainRename_Error.gridheight = 1;
				constraintslblDomainRename_Error.fill = GridBagConstraints.HORIZONTAL;
				constraintslblDomainRename_Error.anchor = GridBagConstraints.WEST;
				constraintslblDomainRename_Error.weightx = 0.0D;
				constraintslblDomainRename_Error.weighty = 0.0D;
				this.getdlgDomainRename().add(getlblDomainRename_Error(), constraintslblDomainRename_Error);
			} catch(java.lang.Throwable e){
				handleException(e);
			}
		}
		return dlgDomainRename;
	}
	
	/* 
     * Fenster: Domain->Advanced->Security
 	 */
	private Frame getfrmAdvancedDomain_Security() {
		if (frmAdvancedDomain_Security == null) {
			try {
				frmAdvancedDomain_Security = new Frame();
				frmAdvancedDomain_Security.setName("frmAdvancedDomain_Security");
				frmAdvancedDomain_Security.setMenuBar(getfrmAdvancedDomain_SecurityMenuBar());
				frmAdvancedDomain_Security.setLayout(new GridBagLayout());
				// Initial bounds; mniSecurity_ActionEvents loads the saved position before
				// showing.
				frmAdvancedDomain_Security.setBounds(429, 632, 304, 318);
				frmAdvancedDomain_Security.setTitle("Advanced: Security");
				// Layout: the Enable panel is on row 0 across columns 2 to 4, AV scan on row 1 in
				// column 4, the network template on row 2 across columns 2 to 4, and the help
				// panel on row 3 in column 4 anchored east.
				GridBagConstraints constraintsspnlAdvanced_Enable = new GridBagConstraints();
				constraintsspnlAdvanced_Enable.gridx = 2; constraintsspnlAdvanced_Enable.gridy = 0;
				constraintsspnlAdvanced_Enable.gridwidth = 3; constraintsspnlAdvanced_Enable.gridheight = 1;
				constraintsspnlAdvanced_Enable.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_Enable.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_Enable.weightx = 0.0D;
				constraintsspnlAdvanced_Enable.weighty = 0.0D;
				this.getfrmAdvancedDomain_Security().add(getspnlAdvanced_Enable(), constraintsspnlAdvanced_Enable);
				
				GridBagConstraints constraintsspnlAdvanced_Networks = new GridBagConstraints();
				constraintsspnlAdvanced_Networks.gridx = 2; constraintsspnlAdvanced_Networks.gridy = 2;
				constraintsspnlAdvanced_Networks.gridwidth = 3; constraintsspnlAdvanced_Networks.gridheight = 1;
				constraintsspnlAdvanced_Networks.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_Networks.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_Networks.weightx = 0.0D;
				constraintsspnlAdvanced_Networks.weighty = 0.0D;
				this.getfrmAdvancedDomain_Security().add(getspnlAdvanced_Networks(), constraintsspnlAdvanced_Networks);
				GridBagConstraints constraintspnlAdvanced_Security_Action = new GridBagConstraints();
				constraintspnlAdvanced_Security_Action.gridx = 4; constraintspnlAdvanced_Security_Action.gridy = 3;
				constraintspnlAdvanced_Security_Action.gridwidth = 1; constraintspnlAdvanced_Security_Action.gridheight = 1;
				constraintspnlAdvanced_Security_Action.fill = GridBagConstraints.HORIZONTAL;
				constraintspnlAdvanced_Security_Action.anchor = GridBagConstraints.EAST;
				constraintspnlAdvanced_Security_Action.weightx = 0.0D;
				constraintspnlAdvanced_Security_Action.weighty = 0.0D;
				this.getfrmAdvancedDomain_Security().add(getpnlAdvanced_Security_Action(), constraintspnlAdvanced_Security_Action);
				GridBagConstraints constraintsspnlAdvanced_AVScan = new GridBagConstraints();
				constraintsspnlAdvanced_AVScan.gridx = 4; constraintsspnlAdvanced_AVScan.gridy = 1;
				constraintsspnlAdvanced_AVScan.gridwidth = 1; constraintsspnlAdvanced_AVScan.gridheight = 1;
				constraintsspnlAdvanced_AVScan.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_AVScan.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_AVScan.weightx = 0.0D;
				constraintsspnlAdvanced_AVScan.weighty = 0.0D;
				this.getfrmAdvancedDomain_Security().add(getspnlAdvanced_AVScan(), constraintsspnlAdvanced_AVScan);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return frmAdvancedDomain_Security;
	}
	
	/**
	 * Menu fuer Advanced Security
	 * @return MenuBar
	 */
	private MenuBar getfrmAdvancedDomain_SecurityMenuBar(){
		if (frmAdvancedDomain_SecurityMenuBar == null) {
			try {
				frmAdvancedDomain_SecurityMenuBar = new MenuBar();
				frmAdvancedDomain_SecurityMenuBar.add(this.getmnuAdvanced_Security_File());
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return frmAdvancedDomain_SecurityMenuBar;
	}
	
	/* 
	 * Fenster: Domain->Advanced->MailHub
	 * getfrmAdvanced_MailHub
	 */
	private Frame getfrmAdvanced_MailHub() {
		if (frmAdvanced_MailHub == null) {
			try {
				frmAdvanced_MailHub = new Frame();
				frmAdvanced_MailHub.setName("frmAdvanced_MailHub");
				frmAdvanced_MailHub.setMenuBar(getfrmAdvanced_MailHubMenuBar());
				frmAdvanced_MailHub.setLayout(new GridBagLayout());
				// Initial bounds, used until a saved position is applied.
				frmAdvanced_MailHub.setBounds(420, 1088, 368, 339);
				frmAdvanced_MailHub.setTitle("Advanced: Mail hub");
				// Rows from top to bottom: role radio buttons, the Client/Server password, client
				// settings, then the help panel.
				GridBagConstraints constraintsspnlAdvanced_MailHub_Role = new GridBagConstraints();
				constraintsspnlAdvanced_MailHub_Role.gridx = 1; constraintsspnlAdvanced_MailHub_Role.gridy = 0;
				constraintsspnlAdvanced_MailHub_Role.gridwidth = 2; constraintsspnlAdvanced_MailHub_Role.gridheight = 1;
				constraintsspnlAdvanced_MailHub_Role.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_MailHub_Role.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_MailHub_Role.weightx = 0.0D;
				constraintsspnlAdvanced_MailHub_Role.weighty = 0.0D;
				this.getfrmAdvanced_MailHub().add(getspnlAdvanced_MailHub_Role(), constraintsspnlAdvanced_MailHub_Role);
				
				GridBagConstraints constraintsspnlAdvanced_MailHub_ClientServer = new GridBagConstraints();
				constraintsspnlAdvanced_MailHub_ClientServer.gridx = 1; constraintsspnlAdvanced_MailHub_ClientServer.gridy = 1;
				constraintsspnlAdvanced_MailHub_ClientServer.gridwidth = 2; constraintsspnlAdvanced_MailHub_ClientServer.gridheight = 1;
				constraintsspnlAdvanced_MailHub_ClientServer.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_MailHub_ClientServer.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_MailHub_ClientServer.weightx = 0.0D;
				constraintsspnlAdvanced_MailHub_ClientServer.weighty = 0.0D;
				this.getfrmAdvanced_MailHub().add(getspnlAdvanced_MailHub_ClientServer(), constraintsspnlAdvanced_MailHub_ClientServer);
				GridBagConstraints constraintspnlAdvanced_MailHub_Action = new GridBagConstraints();
				constraintspnlAdvanced_MailHub_Action.gridx = 1; constraintspnlAdvanced_MailHub_Action.gridy = 3;
				constraintspnlAdvanced_MailHub_Action.gridwidth = 2; constraintspnlAdvanced_MailHub_Action.gridheight = 1;
				constraintspnlAdvanced_MailHub_Action.fill = GridBagConstraints.HORIZONTAL;
				constraintspnlAdvanced_MailHub_Action.anchor = GridBagConstraints.CENTER;
				constraintspnlAdvanced_MailHub_Action.weightx = 0.0D;
				constraintspnlAdvanced_MailHub_Action.weighty = 0.0D;
				this.getfrmAdvanced_MailHub().add(getpnlAdvanced_MailHub_Action(), constraintspnlAdvanced_MailHub_Action);
				GridBagConstraints constraintsspnlAdvanced_MailHub_Client = new GridBagConstraints();
				constraintsspnlAdvanced_MailHub_Client.gridx = 1; constraintsspnlAdvanced_MailHub_Client.gridy = 2;
				constraintsspnlAdvanced_MailHub_Client.gridwidth = 2; constraintsspnlAdvanced_MailHub_Client.gridheight = 1;
				constraintsspnlAdvanced_MailHub_Client.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_MailHub_Client.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_MailHub_Client.weightx = 0.0D;
				constraintsspnlAdvanced_MailHub_Client.weighty = 0.0D;
				this.getfrmAdvanced_MailHub().add(getspnlAdvanced_MailHub_Client(), constraintsspnlAdvanced_MailHub_Client);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return frmAdvanced_MailHub;
	}

	/**
	 * return the frmAdvanced_MailHubMenuBar property value.
	 * @return java.awt.MenuBar
	 */
	private MenuBar getfrmAdvanced_MailHubMenuBar() {
		if (frmAdvanced_MailHubMenuBar == null) {
			try {
				frmAdvanced_MailHubMenuBar = new MenuBar();
				frmAdvanced_MailHubMenuBar.add(getmnuAdvanced_MailHub_File());
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return frmAdvanced_MailHubMenuBar;
	}

	/* 
	 * Fenster: Domain->Advanced->Mail storage
	 */
	private Frame getfrmAdvanced_MailStorage() {
		if (frmAdvanced_MailStorage == null) {
			try {
				frmAdvanced_MailStorage = new Frame();
				frmAdvanced_MailStorage.setName("frmAdvanced_MailStorage");
				frmAdvanced_MailStorage.setMenuBar(getfrmAdvanced_MailStorageMenuBar());
				frmAdvanced_MailStorage.setLayout(new GridBagLayout());
				// Initial bounds, replaced by the saved position when mniQuotas_ActionEvents shows
				// the window.
				frmAdvanced_MailStorage.setBounds(420, 1504, 359, 150);
				frmAdvanced_MailStorage.setTitle("Advanced: Mail storage");
				// The quota panel sits on row 0 across columns 1 and 2; the help panel sits below
				// it across columns 0 to 2, anchored east.
				GridBagConstraints constraintsspnlAdvanced_MailStorage_Quota = new GridBagConstraints();
				constraintsspnlAdvanced_MailStorage_Quota.gridx = 1; constraintsspnlAdvanced_MailStorage_Quota.gridy = 0;
				constraintsspnlAdvanced_MailStorage_Quota.gridwidth = 2; constraintsspnlAdvanced_MailStorage_Quota.gridheight = 1;
				constraintsspnlAdvanced_MailStorage_Quota.fill = GridBagConstraints.BOTH;
				constraintsspnlAdvanced_MailStorage_Quota.anchor = GridBagConstraints.WEST;
				constraintsspnlAdvanced_MailStorage_Quota.weightx = 0.0D;
				constraintsspnlAdvanced_MailStorage_Quota.weighty = 0.0D;
				this.getfrmAdvanced_MailStorage().add(getspnlAdvanced_MailStorage_Quota(), constraintsspnlAdvanced_MailStorage_Quota);
				
				GridBagConstraints constraintspnlAdvanced_MailStorage_Action = new GridBagConstraints();
				constraintspnlAdvanced_MailStorage_Action.gridx = 0; constraintspnlAdvanced_MailStorage_Action.gridy = 1;
				constraintspnlAdvanced_MailStorage_Action.gridwidth = 3; constraintspnlAdvanced_MailStorage_Action.gridheight = 1;
				constraintspnlAdvanced_MailStorage_Action.fill = GridBagConstraints.HORIZONTAL;
				constraintspnlAdvanced_MailStorage_Action.anchor = GridBagConstraints.EAST;
				constraintspnlAdvanced_MailStorage_Action.weightx = 0.0D;
				constraintspnlAdvanced_MailStorage_Action.weighty = 0.0D;
				this.getfrmAdvanced_MailStorage().add(getpnlAdvanced_MailStorage_Action(), constraintspnlAdvanced_MailStorage_Action);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return frmAdvanced_MailStorage;
	}
	
	private MenuBar getfrmAdvanced_MailStorageMenuBar() {
		if (frmAdvanced_MailStorageMenuBar == null) {
			try {
				frmAdvanced_MailStorageMenuBar = new MenuBar();
				frmAdvanced_MailStorageMenuBar.add(getmnuAdvanced_MailStorage_File());
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return frmAdvanced_MailStorageMenuBar;
	}

	private Label getLabel() {
		if (label == null) {
			try {
				label = new Label();
				label.setName("Label");
				label.setText("Port:");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return label;
	}
	
	private Label getLabel1() {
		if (label1 == null) {
			try {
				label1 = new Label();
				label1.setName("Label1");
				label1.setText("Network, Netmask (1.2.3.4, 255,255,255,0)");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label1;
	}
	
	private Label getLabel10() {
		if (label10 == null) {
			try {
				label10 = new Label();
				label10.setName("Label10");
				label10.setText("Host to poll (IP, IP:Port, empty=primary MX)");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return label10;
	}
	
	private Label getLabel2(){
		if (label2 == null) {
			try {
				label2 = new Label();
				label2.setName("Label2");
				label2.setText("Current domain name:");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return label2;
	}
	
	private Label getLabel3() {
		if (label3 == null) {
			try {
				label3 = new Label();
				label3.setName("Label3");
				label3.setText("Enter network templates (See user settings)");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label3;
	}
	
	private Label getLabel4() {
		if (label4 == null) {
			try {
				label4 = new Label();
				label4.setName("Label4");
				label4.setText("Catch-All account");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label4;
	}
	
	private Label getLabel5() {
		if (label5 == null) {
			try {
				label5 = new Label();
				label5.setName("Label5");
				label5.setText("Session Timeout (seconds)");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label5;
	}
	/* 
	 * Label: MailHub->Client/Server: Passwort
	 * getLabel6
	 */
	private Label getLabel6() {
		if (label6 == null) {
			try {
				label6 = new Label();
				label6.setName("Label6");
				label6.setText("Password");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return label6;
	}

	private Label getLabel611() {
		if (label611 == null) {
			try {
				label611 = new Label();
				label611.setName("Label611");
				label611.setText("Poll frequency in seconds");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label611;
	}
	
	private Label getLabel7(){
		if (label7 == null) {
			try {
				label7 = new Label();
				label7.setName("Label7");
				label7.setText("New domain name:");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return label7;
	}
	
	private Label getLabel71() {
		if (label71 == null) {
			try {
				label71 = new Label();
				label71.setName("Label71");
				label71.setText(" Mails on server (0 = no limit)");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label71;
	}
	
	private Label getLabel81() {
		if (label81 == null) {
			try {
				label81 = new Label();
				label81.setName("Label81");
				label81.setText(" MB on server (0 = no limit)");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label81;
	}
	
	private Label getLabel9() {
		if (label9 == null) {
			try {
				label9 = new Label();
				label9.setName("Label9");
				label9.setText(" Days (0 =no limit)");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return label9;
	}
	
	private Label getlblDomainRename_Error() {
		if (lblDomainRename_Error == null) {
			try {
				lblDomainRename_Error = new Label();
				lblDomainRename_Error.setName("lblDomainRename_Error");
				// Starts empty; btnDomainRename_OK_ActionEvents fills it with the first failed
				// check or with the progress text.
				lblDomainRename_Error.setText("");
				lblDomainRename_Error.setForeground(Color.red);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return lblDomainRename_Error;
	}
	/**
	 * Liste der Domains
	 * @return List mit Domains
	 */
	private List getlstDomains() {
		if (lstDomains == null) {
			try {
				// A row count of 0 makes the AWT List use its default visible row count. The
				// one-argument constructor gives single-selection mode, so getSelectedItem yields
				// at most one name or null.
				lstDomains = new List(0);
				lstDomains.setName("lstDomains");
				// Style 0 is Font.PLAIN.
				lstDomains.setFont(new Font("monospaced", 0, 12));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return lstDomains;
	}
	/* 
     * MailHub: Quit
 	 */
	private MenuItem getmniAdvanced_MailHub_Quit() {
		if (mniAdvanced_MailHub_Quit == null) {
			try {
				mniAdvanced_MailHub_Quit = new MenuItem();
				mniAdvanced_MailHub_Quit.setFont(new Font("dialog", 1, 12));
				mniAdvanced_MailHub_Quit.setLabel("Quit");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return mniAdvanced_MailHub_Quit;
	}
	
	private MenuItem getmniAdvanced_MailStorage_Quit() {
		if (mniAdvanced_MailStorage_Quit == null) {
			try {
				mniAdvanced_MailStorage_Quit = new MenuItem();
				mniAdvanced_MailStorage_Quit.setLabel("Quit");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mniAdvanced_MailStorage_Quit;
	}

	/**
	 * Menu-Item fuer Advanced Security Quit
	 */
	private MenuItem getmniAdvanced_Security_Quit(){
		if (mniAdvanced_Security_Quit == null) {
			try {
				mniAdvanced_Security_Quit = new MenuItem();
				mniAdvanced_Security_Quit.setFont(new Font("dialog", 1, 12));
				mniAdvanced_Security_Quit.setLabel("Quit");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return mniAdvanced_Security_Quit;
	}
	/* 
	 * MailHub: Edit
	 * getmniMailHub
	 */
	private MenuItem getmniMailHub() {
		if (mniMailHub == null) {
			try {
				mniMailHub = new MenuItem();
				mniMailHub.setFont(new Font("dialog", 1, 12));
				mniMailHub.setLabel("Mail hub");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return mniMailHub;
	}
	
	private MenuItem getmniQuotas() {
		if (mniQuotas == null) {
			try {
				mniQuotas = new MenuItem();
				mniQuotas.setFont(new Font("dialog", 1, 12));
				mniQuotas.setEnabled(true);
				mniQuotas.setLabel("Quotas");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mniQuotas;
	}
	
	private MenuItem getmniSecurity() {
		if (mniSecurity == null) {
			try {
				mniSecurity = new MenuItem();
				mniSecurity.setFont(new Font("dialog", 1, 12));
				mniSecurity.setLabel("Security");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mniSecurity;
	}
	/**
	 * Menu "Advanced"
	 */
	private Menu getmnuAdvanced() {
		if (mnuAdvanced == null) {
			try {
				mnuAdvanced = new Menu();
				mnuAdvanced.setFont(new Font("dialog", 1, 12));
				mnuAdvanced.setEnabled(true);
				mnuAdvanced.setLabel("Advanced");
				// Only Security and Quotas are added to Advanced.
				mnuAdvanced.add(getmniSecurity());
				mnuAdvanced.add(getmniQuotas());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mnuAdvanced;
	}

	private Menu getmnuAdvanced_MailHub_File() {
		if (mnuAdvanced_MailHub_File == null) {
			try {
				mnuAdvanced_MailHub_File = new Menu();
				mnuAdvanced_MailHub_File.setFont(new Font("dialog", 1, 12));
				mnuAdvanced_MailHub_File.setLabel("File");
				mnuAdvanced_MailHub_File.add(getmniAdvanced_MailHub_Quit());
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return mnuAdvanced_MailHub_File;
	}
	
	private Menu getmnuAdvanced_MailStorage_File() {
		if (mnuAdvanced_MailStorage_File == null) {
			try {
				mnuAdvanced_MailStorage_File = new Menu();
				mnuAdvanced_MailStorage_File.setFont(new Font("dialog", 1, 12));
				mnuAdvanced_MailStorage_File.setLabel("File");
				mnuAdvanced_MailStorage_File.add(getmniAdvanced_MailStorage_Quit());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mnuAdvanced_MailStorage_File;
	}
	
	private Menu getmnuAdvanced_Security_File(){
		if (mnuAdvanced_Security_File == null) {
			try {
				mnuAdvanced_Security_File = new Menu();
				mnuAdvanced_Security_File.setFont(new Font("dialog", 1, 12));
				mnuAdvanced_Security_File.setLabel("File");
				mnuAdvanced_Security_File.add(getmniAdvanced_Security_Quit());
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return mnuAdvanced_Security_File;
	}
	
	/**
	 * return the mnuFile property value.
	 * @return java.awt.Menu
	 */
	private Menu getmnuFile() {
		if (mnuFile == null) {
			try {
				mnuFile = new Menu();
				mnuFile.setFont(new Font("dialog", 1, 12));
				mnuFile.setLabel("File");
				mnuFile.add(getmnuQuit());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mnuFile;
	}
	
	private MenuItem getmnuQuit() {
		if (mnuQuit == null) {
			try {
				mnuQuit = new MenuItem();
				mnuQuit.setFont(new Font("dialog", 1, 12));
				mnuQuit.setLabel("Quit");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return mnuQuit;
	}
	
	/* 
     * Panel fuer MailHub: Action
 	 */
	private Panel getpnlAdvanced_MailHub_Action() {
		if (pnlAdvanced_MailHub_Action == null) {
			try {
				pnlAdvanced_MailHub_Action = new Panel();
				pnlAdvanced_MailHub_Action.setName("pnlAdvanced_MailHub_Action");
				pnlAdvanced_MailHub_Action.setLayout(new GridBagLayout());
				GridBagConstraints constraintsbtnAdvanced_MailHub_Help = new GridBagConstraints();
				constraintsbtnAdvanced_MailHub_Help.gridx = 0; constraintsbtnAdvanced_MailHub_Help.gridy = 0;
				constraintsbtnAdvanced_MailHub_Help.gridwidth = 1; constraintsbtnAdvanced_MailHub_Help.gridheight = 1;
				constraintsbtnAdvanced_MailHub_Help.fill = GridBagConstraints.HORIZONTAL;
				constraintsbtnAdvanced_MailHub_Help.anchor = GridBagConstraints.WEST;
				constraintsbtnAdvanced_MailHub_Help.weightx = 0.0D;
				constraintsbtnAdvanced_MailHub_Help.weighty = 0.0D;
				getpnlAdvanced_MailHub_Action().add(getbtnAdvanced_MailHub_Help(), constraintsbtnAdvanced_MailHub_Help);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return pnlAdvanced_MailHub_Action;
	}
 
	private Panel getpnlAdvanced_MailStorage_Action() {
		if (pnlAdvanced_MailStorage_Action == null) {
			try {
				pnlAdvanced_MailStorage_Action = new Panel();
				pnlAdvanced_MailStorage_Action.setName("pnlAdvanced_MailStorage_Action");
				pnlAdvanced_MailStorage_Action.setLayout(new GridBagLayout());
				GridBagConstraints constraintsbtnAdvanced_MailStorage_Help = new GridBagConstraints();
				constraintsbtnAdvanced_MailStorage_Help.gridx = 0; constraintsbtnAdvanced_MailStorage_Help.gridy = 0;
				constraintsbtnAdvanced_MailStorage_Help.gridwidth = 1; constraintsbtnAdvanced_MailStorage_Help.gridheight = 1;
				constraintsbtnAdvanced_MailStorage_Help.fill = GridBagConstraints.HORIZONTAL;
				constraintsbtnAdvanced_MailStorage_Help.anchor = GridBagConstraints.WEST;
				constraintsbtnAdvanced_MailStorage_Help.weightx = 0.0D;
				constraintsbtnAdvanced_MailStorage_Help.weighty = 0.0D;
				getpnlAdvanced_MailStorage_Action().add(getbtnAdvanced_MailStorage_Help(), constraintsbtnAdvanced_MailStorage_Help);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return pnlAdvanced_MailStorage_Action;
	}
	
	private Panel getpnlAdvanced_Security_Action() {
		if (pnlAdvanced_Security_Action == null) {
			try {
				pnlAdvanced_Security_Action = new Panel();
				pnlAdvanced_Security_Action.setName("pnlAdvanced_Security_Action");
				pnlAdvanced_Security_Action.setLayout(new GridBagLayout());
				GridBagConstraints constraintsbtnAdvanced_Help = new GridBagConstraints();
				constraintsbtnAdvanced_Help.gridx = 0; constraintsbtnAdvanced_Help.gridy = 0;
				constraintsbtnAdvanced_Help.gridwidth = 1; constraintsbtnAdvanced_Help.gridheight = 1;
				constraintsbtnAdvanced_Help.fill = GridBagConstraints.HORIZONTAL;
				constraintsbtnAdvanced_Help.anchor = GridBagConstraints.WEST;
				constraintsbtnAdvanced_Help.weightx = 0.0D;
				constraintsbtnAdvanced_Help.weighty = 0.0D;
				getpnlAdvanced_Security_Action().add(getbtnAdvanced_Help(), constraintsbtnAdvanced_Help);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return pnlAdvanced_Security_Action;
	}
	
	private SeparatorPanel getSeparatorPanel1() {
		if (separatorPanel1 == null) {
			try {
				separatorPanel1 = new SeparatorPanel();
				separatorPanel1.setName("SeparatorPanel1");
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return separatorPanel1;
	}

	private SeparatorPanel getSeparatorPanel11() {
		if (separatorPanel11 == null) {
			try {
				separatorPanel11 = new SeparatorPanel();
				separatorPanel11.setName("SeparatorPanel11");
				// Passes the properties string as it stands; SeparatorPanelProperties interprets
				// it.
				separatorPanel11.setProperties(new SeparatorPanelProperties("0\u00ad0\u00ad1\u00ad0"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return separatorPanel11;
	}
	
	/* 
     * StrukturPanel: AVScan
 	 */
	private StructurePanel getspnlAdvanced_AVScan() {
		if (spnlAdvanced_AVScan == null) {
			try {
				spnlAdvanced_AVScan = new StructurePanel();
				spnlAdvanced_AVScan.setName("spnlAdvanced_AVScan");
				spnlAdvanced_AVScan.setLayout(new GridBagLayout());
				spnlAdvanced_AVScan.setBorderText("AVScan");
				GridBagConstraints constraintschkAdvanced_EnableAVScan = new GridBagConstraints();
				constraintschkAdvanced_EnableAVScan.gridx = 0; constraintschkAdvanced_EnableAVScan.gridy = 0;
				constraintschkAdvanced_EnableAVScan.gridwidth = 1; constraintschkAdvanced_EnableAVScan.gridheight = 1;
				constraintschkAdvanced_EnableAVScan.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_EnableAVScan.anchor = GridBagConstraints.EAST;
				// A weightx of 0.1 gives the checkbox a share of any spare width in its panel.
				constraintschkAdvanced_EnableAVScan.weightx = 0.1D;
				constraintschkAdvanced_EnableAVScan.weighty = 0.0D;
				getspnlAdvanced_AVScan().add(getchkAdvanced_EnableAVScan(), constraintschkAdvanced_EnableAVScan);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return spnlAdvanced_AVScan;
	}
	
	private StructurePanel getspnlAdvanced_Enable(){
		if(spnlAdvanced_Enable==null){
			try{
				spnlAdvanced_Enable=new StructurePanel();
				spnlAdvanced_Enable.setName("spnlAdvanced_Enable");
				spnlAdvanced_Enable.setLayout(new GridBagLayout());
				spnlAdvanced_Enable.setBorderText("Enable");
				GridBagConstraints constraintschkAdvanced_EnablePOP3 = new GridBagConstraints();
				constraintschkAdvanced_EnablePOP3.gridx = 0; constraintschkAdvanced_EnablePOP3.gridy = 0;
				constraintschkAdvanced_EnablePOP3.gridwidth = 1; constraintschkAdvanced_EnablePOP3.gridheight = 1;
				constraintschkAdvanced_EnablePOP3.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_EnablePOP3.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_EnablePOP3.weightx = 0.1D;
				constraintschkAdvanced_EnablePOP3.weighty = 0.0D;
				getspnlAdvanced_Enable().add(getchkAdvanced_EnablePOP3(), constraintschkAdvanced_EnablePOP3);
				GridBagConstraints constraintschkAdvanced_EnableSMTP = new GridBagConstraints();
				constraintschkAdvanced_EnableSMTP.gridx = 1; constraintschkAdvanced_EnableSMTP.gridy = 0;
				constraintschkAdvanced_EnableSMTP.gridwidth = 1; constraintschkAdvanced_EnableSMTP.gridheight = 1;
				constraintschkAdvanced_EnableSMTP.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_EnableSMTP.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_EnableSMTP.weightx = 0.1D;
				constraintschkAdvanced_EnableSMTP.weighty = 0.0D;
				getspnlAdvanced_Enable().add(getchkAdvanced_EnableSMTP(), constraintschkAdvanced_EnableSMTP);
			}catch(java.lang.Throwable e){
				handleException(e);
			}
		}
		return spnlAdvanced_Enable;
	}
	
	private StructurePanel getspnlAdvanced_MailHub_Client() {
		if (spnlAdvanced_MailHub_Client == null) {
			try {
				spnlAdvanced_MailHub_Client = new StructurePanel();
				spnlAdvanced_MailHub_Client.setName("spnlAdvanced_MailHub_Client");
				spnlAdvanced_MailHub_Client.setLayout(new GridBagLayout());
				spnlAdvanced_MailHub_Client.setBorderText("Client configuration");
				// Client panel grid: row 0 holds the poll-host hint across three columns and row 1
				// the poll-host field; row 2 has the frequency label in column 0 and its field in
				// column 2; row 3 is a separator; row 4 Passive; row 5 the client-IP option with a
				// Port label and field; row 6 the IP:Port option with its host field across
				// columns 1 and 2.
				GridBagConstraints constraintsLabel611 = new GridBagConstraints();
				constraintsLabel611.gridx = 0; constraintsLabel611.gridy = 2;
				constraintsLabel611.gridwidth = 1; constraintsLabel611.gridheight = 1;
				constraintsLabel611.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel611.anchor = GridBagConstraints.WEST;
				constraintsLabel611.weightx = 0.0D;
				constraintsLabel611.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getLabel611(), constraintsLabel611);
				GridBagConstraints constraintstxtAdvanced_MailHub_Client_PollFrequency = new GridBagConstraints();
				constraintstxtAdvanced_MailHub_Client_PollFrequency.gridx = 2; constraintstxtAdvanced_MailHub_Client_PollFrequency.gridy = 2;
				constraintstxtAdvanced_MailHub_Client_PollFrequency.gridwidth = 1; constraintstxtAdvanced_MailHub_Client_PollFrequency.gridheight = 1;
				constraintstxtAdvanced_MailHub_Client_PollFrequency.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailHub_Client_PollFrequency.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailHub_Client_PollFrequency.weightx = 0.0D;
				constraintstxtAdvanced_MailHub_Client_PollFrequency.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(gettxtAdvanced_MailHub_Client_PollFrequency(), constraintstxtAdvanced_MailHub_Client_PollFrequency);
				GridBagConstraints constraintschkAdvanced_MailHub_CallBack_Passive = new GridBagConstraints();
				constraintschkAdvanced_MailHub_CallBack_Passive.gridx = 0; constraintschkAdvanced_MailHub_CallBack_Passive.gridy = 4;
				constraintschkAdvanced_MailHub_CallBack_Passive.gridwidth = 3; constraintschkAdvanced_MailHub_CallBack_Passive.gridheight = 1;
				constraintschkAdvanced_MailHub_CallBack_Passive.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_MailHub_CallBack_Passive.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_MailHub_CallBack_Passive.weightx = 0.0D;
				constraintschkAdvanced_MailHub_CallBack_Passive.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getchkAdvanced_MailHub_CallBack_Passive(), constraintschkAdvanced_MailHub_CallBack_Passive);
				GridBagConstraints constraintsSeparatorPanel1 = new GridBagConstraints();
				constraintsSeparatorPanel1.gridx = 0; constraintsSeparatorPanel1.gridy = 3;
				constraintsSeparatorPanel1.gridwidth = 3; constraintsSeparatorPanel1.gridheight = 1;
				constraintsSeparatorPanel1.fill = GridBagConstraints.HORIZONTAL;
				constraintsSeparatorPanel1.anchor = GridBagConstraints.CENTER;
				constraintsSeparatorPanel1.weightx = 0.0D;
				constraintsSeparatorPanel1.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getSeparatorPanel1(), constraintsSeparatorPanel1);
				GridBagConstraints constraintschkAdvanced_MailHub_CallBack_Active_Port = new GridBagConstraints();
				constraintschkAdvanced_MailHub_CallBack_Active_Port.gridx = 0; constraintschkAdvanced_MailHub_CallBack_Active_Port.gridy = 5;
				constraintschkAdvanced_MailHub_CallBack_Active_Port.gridwidth = 1; constraintschkAdvanced_MailHub_CallBack_Active_Port.gridheight = 1;
				constraintschkAdvanced_MailHub_CallBack_Active_Port.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_MailHub_CallBack_Active_Port.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_MailHub_CallBack_Active_Port.weightx = 0.0D;
				constraintschkAdvanced_MailHub_CallBack_Active_Port.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getchkAdvanced_MailHub_CallBack_Active_Port(), constraintschkAdvanced_MailHub_CallBack_Active_Port);
				GridBagConstraints constraintschkAdvanced_MailHub_CallBack_Active_Host = new GridBagConstraints();
				constraintschkAdvanced_MailHub_CallBack_Active_Host.gridx = 0; constraintschkAdvanced_MailHub_CallBack_Active_Host.gridy = 6;
				constraintschkAdvanced_MailHub_CallBack_Active_Host.gridwidth = 1; constraintschkAdvanced_MailHub_CallBack_Active_Host.gridheight = 1;
				constraintschkAdvanced_MailHub_CallBack_Active_Host.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_MailHub_CallBack_Active_Host.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_MailHub_CallBack_Active_Host.weightx = 0.0D;
				constraintschkAdvanced_MailHub_CallBack_Active_Host.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getchkAdvanced_MailHub_CallBack_Active_Host(), constraintschkAdvanced_MailHub_CallBack_Active_Host);
				GridBagConstraints constraintstxtAdvanced_MailHub_CallBack_Host = new GridBagConstraints();
				constraintstxtAdvanced_MailHub_CallBack_Host.gridx = 1; constraintstxtAdvanced_MailHub_CallBack_Host.gridy = 6;
				constraintstxtAdvanced_MailHub_CallBack_Host.gridwidth = 2; constraintstxtAdvanced_MailHub_CallBack_Host.gridheight = 1;
				constraintstxtAdvanced_MailHub_CallBack_Host.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailHub_CallBack_Host.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailHub_CallBack_Host.weightx = 0.0D;
				constraintstxtAdvanced_MailHub_CallBack_Host.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(gettxtAdvanced_MailHub_CallBack_Host(), constraintstxtAdvanced_MailHub_CallBack_Host);
				GridBagConstraints constraintstxtAdvanced_MailHub_CallBack_Port = new GridBagConstraints();
				constraintstxtAdvanced_MailHub_CallBack_Port.gridx = 2; constraintstxtAdvanced_MailHub_CallBack_Port.gridy = 5;
				constraintstxtAdvanced_MailHub_CallBack_Port.gridwidth = 1; constraintstxtAdvanced_MailHub_CallBack_Port.gridheight = 1;
				constraintstxtAdvanced_MailHub_CallBack_Port.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailHub_CallBack_Port.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailHub_CallBack_Port.weightx = 0.0D;
				constraintstxtAdvanced_MailHub_CallBack_Port.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(gettxtAdvanced_MailHub_CallBack_Port(), constraintstxtAdvanced_MailHub_CallBack_Port);
				GridBagConstraints constraintsLabel = new GridBagConstraints();
				constraintsLabel.gridx = 1; constraintsLabel.gridy = 5;
				constraintsLabel.gridwidth = 1; constraintsLabel.gridheight = 1;
				constraintsLabel.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel.anchor = GridBagConstraints.WEST;
				constraintsLabel.weightx = 0.0D;
				constraintsLabel.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getLabel(), constraintsLabel);
				GridBagConstraints constraintsLabel10 = new GridBagConstraints();
				constraintsLabel10.gridx = 0; constraintsLabel10.gridy = 0;
				constraintsLabel10.gridwidth = 3; constraintsLabel10.gridheight = 1;
				constraintsLabel10.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel10.anchor = GridBagConstraints.WEST;
				constraintsLabel10.weightx = 0.0D;
				constraintsLabel10.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(getLabel10(), constraintsLabel10);
				GridBagConstraints constraintstxtAdvanced_MailHub_Client_PollHost = new GridBagConstraints();
				constraintstxtAdvanced_MailHub_Client_PollHost.gridx = 0; constraintstxtAdvanced_MailHub_Client_PollHost.gridy = 1;
				constraintstxtAdvanced_MailHub_Client_PollHost.gridwidth = 3; constraintstxtAdvanced_MailHub_Client_PollHost.gridheight = 1;
				constraintstxtAdvanced_MailHub_Client_PollHost.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailHub_Client_PollHost.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailHub_Client_PollHost.weightx = 0.0D;
				constraintstxtAdvanced_MailHub_Client_PollHost.weighty = 0.0D;
				getspnlAdvanced_MailHub_Client().add(gettxtAdvanced_MailHub_Client_PollHost(), constraintstxtAdvanced_MailHub_Client_PollHost);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return spnlAdvanced_MailHub_Client;
	}
	
	private StructurePanel getspnlAdvanced_MailHub_ClientServer() {
		if (spnlAdvanced_MailHub_ClientServer == null) {
			try {
				spnlAdvanced_MailHub_ClientServer = new StructurePanel();
				spnlAdvanced_MailHub_ClientServer.setName("spnlAdvanced_MailHub_ClientServer");
				spnlAdvanced_MailHub_ClientServer.setLayout(new GridBagLayout());
				spnlAdvanced_MailHub_ClientServer.setBorderText("Client/Server");
				// The password field spans columns 1 and 2 with weightx 0.1, so it takes the extra
				// width beside its label in column 0.
				GridBagConstraints constraintstxtAdvanced_MailHub_Password = new GridBagConstraints();
				constraintstxtAdvanced_MailHub_Password.gridx = 1; constraintstxtAdvanced_MailHub_Password.gridy = 0;
				constraintstxtAdvanced_MailHub_Password.gridwidth = 2; constraintstxtAdvanced_MailHub_Password.gridheight = 1;
				constraintstxtAdvanced_MailHub_Password.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailHub_Password.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailHub_Password.weightx = 0.1D;
				constraintstxtAdvanced_MailHub_Password.weighty = 0.0D;
				getspnlAdvanced_MailHub_ClientServer().add(gettxtAdvanced_MailHub_Password(), constraintstxtAdvanced_MailHub_Password);
				GridBagConstraints constraintsLabel6 = new GridBagConstraints();
				constraintsLabel6.gridx = 0; constraintsLabel6.gridy = 0;
				constraintsLabel6.gridwidth = 1; constraintsLabel6.gridheight = 1;
				constraintsLabel6.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel6.anchor = GridBagConstraints.WEST;
				constraintsLabel6.weightx = 0.0D;
				constraintsLabel6.weighty = 0.0D;
				getspnlAdvanced_MailHub_ClientServer().add(getLabel6(), constraintsLabel6);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return spnlAdvanced_MailHub_ClientServer;
	}
	
	private StructurePanel getspnlAdvanced_MailHub_Role(){
		if (spnlAdvanced_MailHub_Role == null) {
			try {
				spnlAdvanced_MailHub_Role = new StructurePanel();
				spnlAdvanced_MailHub_Role.setName("spnlAdvanced_MailHub_Role");
				spnlAdvanced_MailHub_Role.setLayout(new GridBagLayout());
				spnlAdvanced_MailHub_Role.setBorderText("Role");
				// Role row: Standalone in column 0, a separator in column 1, Server in column 2
				// and Client in column 3.
				GridBagConstraints constraintschkAdvanced_MailHub_Role_Standalone = new GridBagConstraints();
				constraintschkAdvanced_MailHub_Role_Standalone.gridx = 0; constraintschkAdvanced_MailHub_Role_Standalone.gridy = 0;
				constraintschkAdvanced_MailHub_Role_Standalone.gridwidth = 1; constraintschkAdvanced_MailHub_Role_Standalone.gridheight = 1;
				constraintschkAdvanced_MailHub_Role_Standalone.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_MailHub_Role_Standalone.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_MailHub_Role_Standalone.weightx = 0.0D;
				constraintschkAdvanced_MailHub_Role_Standalone.weighty = 0.0D;
				getspnlAdvanced_MailHub_Role().add(getchkAdvanced_MailHub_Role_Standalone(), constraintschkAdvanced_MailHub_Role_Standalone);
				GridBagConstraints constraintschkAdvanced_MailHub_Role_Server = new GridBagConstraints();
				constraintschkAdvanced_MailHub_Role_Server.gridx = 2; constraintschkAdvanced_MailHub_Role_Server.gridy = 0;
				constraintschkAdvanced_MailHub_Role_Server.gridwidth = 1; constraintschkAdvanced_MailHub_Role_Server.gridheight = 1;
				constraintschkAdvanced_MailHub_Role_Server.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_MailHub_Role_Server.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_MailHub_Role_Server.weightx = 0.0D;
				constraintschkAdvanced_MailHub_Role_Server.weighty = 0.0D;
				getspnlAdvanced_MailHub_Role().add(getchkAdvanced_MailHub_Role_Server(), constraintschkAdvanced_MailHub_Role_Server);
				GridBagConstraints constraintschkAdvanced_MailHub_Role_Client = new GridBagConstraints();
				constraintschkAdvanced_MailHub_Role_Client.gridx = 3; constraintschkAdvanced_MailHub_Role_Client.gridy = 0;
				constraintschkAdvanced_MailHub_Role_Client.gridwidth = 1; constraintschkAdvanced_MailHub_Role_Client.gridheight = 1;
				constraintschkAdvanced_MailHub_Role_Client.fill = GridBagConstraints.HORIZONTAL;
				constraintschkAdvanced_MailHub_Role_Client.anchor = GridBagConstraints.WEST;
				constraintschkAdvanced_MailHub_Role_Client.weightx = 0.0D;
				constraintschkAdvanced_MailHub_Role_Client.weighty = 0.0D;
				getspnlAdvanced_MailHub_Role().add(getchkAdvanced_MailHub_Role_Client(), constraintschkAdvanced_MailHub_Role_Client);
				GridBagConstraints constraintsSeparatorPanel11 = new GridBagConstraints();
				constraintsSeparatorPanel11.gridx = 1; constraintsSeparatorPanel11.gridy = 0;
				constraintsSeparatorPanel11.gridwidth = 1; constraintsSeparatorPanel11.gridheight = 1;
				constraintsSeparatorPanel11.fill = GridBagConstraints.BOTH;
				constraintsSeparatorPanel11.anchor = GridBagConstraints.CENTER;
				constraintsSeparatorPanel11.weightx = 0.0D;
				constraintsSeparatorPanel11.weighty = 0.0D;
				// Insets are top, left, bottom, right, so this leaves 3 pixels between the
				// separator and the Server box.
				constraintsSeparatorPanel11.insets = new Insets(0, 0, 0, 3);
				getspnlAdvanced_MailHub_Role().add(getSeparatorPanel11(), constraintsSeparatorPanel11);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return spnlAdvanced_MailHub_Role;
	}
	
	private StructurePanel getspnlAdvanced_MailStorage_Quota() {
		if (spnlAdvanced_MailStorage_Quota == null) {
			try {
				spnlAdvanced_MailStorage_Quota = new StructurePanel();
				spnlAdvanced_MailStorage_Quota.setName("spnlAdvanced_MailStorage_Quota");
				spnlAdvanced_MailStorage_Quota.setLayout(new GridBagLayout());
				spnlAdvanced_MailStorage_Quota.setBorderText("Quota by user");
				// Quota grid: Days on row 0, MB on row 1 and Mails on row 2, each field in column
				// 0 with its label in column 1. The order in which they are added does not match
				// the row order.
				GridBagConstraints constraintstxtAdvanced_MailStorage_Quota_MB = new GridBagConstraints();
				constraintstxtAdvanced_MailStorage_Quota_MB.gridx = 0; constraintstxtAdvanced_MailStorage_Quota_MB.gridy = 1;
				constraintstxtAdvanced_MailStorage_Quota_MB.gridwidth = 1; constraintstxtAdvanced_MailStorage_Quota_MB.gridheight = 1;
				constraintstxtAdvanced_MailStorage_Quota_MB.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailStorage_Quota_MB.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailStorage_Quota_MB.weightx = 0.0D;
				constraintstxtAdvanced_MailStorage_Quota_MB.weighty = 0.0D;
				getspnlAdvanced_MailStorage_Quota().add(gettxtAdvanced_MailStorage_Quota_MB(), constraintstxtAdvanced_MailStorage_Quota_MB);
				GridBagConstraints constraintsLabel81 = new GridBagConstraints();
				constraintsLabel81.gridx = 1; constraintsLabel81.gridy = 1;
				constraintsLabel81.gridwidth = 1; constraintsLabel81.gridheight = 1;
				constraintsLabel81.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel81.anchor = GridBagConstraints.WEST;
				constraintsLabel81.weightx = 0.0D;
				constraintsLabel81.weighty = 0.0D;
				getspnlAdvanced_MailStorage_Quota().add(getLabel81(), constraintsLabel81);
				GridBagConstraints constraintstxtAdvanced_MailStorage_Quota_Mails = new GridBagConstraints();
				constraintstxtAdvanced_MailStorage_Quota_Mails.gridx = 0; constraintstxtAdvanced_MailStorage_Quota_Mails.gridy = 2;
				constraintstxtAdvanced_MailStorage_Quota_Mails.gridwidth = 1; constraintstxtAdvanced_MailStorage_Quota_Mails.gridheight = 1;
				constraintstxtAdvanced_MailStorage_Quota_Mails.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailStorage_Quota_Mails.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailStorage_Quota_Mails.weightx = 0.0D;
				constraintstxtAdvanced_MailStorage_Quota_Mails.weighty = 0.0D;
				getspnlAdvanced_MailStorage_Quota().add(gettxtAdvanced_MailStorage_Quota_Mails(), constraintstxtAdvanced_MailStorage_Quota_Mails);
				GridBagConstraints constraintsLabel71 = new GridBagConstraints();
				constraintsLabel71.gridx = 1; constraintsLabel71.gridy = 2;
				constraintsLabel71.gridwidth = 1; constraintsLabel71.gridheight = 1;
				constraintsLabel71.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel71.anchor = GridBagConstraints.WEST;
				constraintsLabel71.weightx = 0.0D;
				constraintsLabel71.weighty = 0.0D;
				getspnlAdvanced_MailStorage_Quota().add(getLabel71(), constraintsLabel71);
				GridBagConstraints constraintstxtAdvanced_MailStorage_Quota_Days = new GridBagConstraints();
				constraintstxtAdvanced_MailStorage_Quota_Days.gridx = 0; constraintstxtAdvanced_MailStorage_Quota_Days.gridy = 0;
				constraintstxtAdvanced_MailStorage_Quota_Days.gridwidth = 1; constraintstxtAdvanced_MailStorage_Quota_Days.gridheight = 1;
				constraintstxtAdvanced_MailStorage_Quota_Days.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtAdvanced_MailStorage_Quota_Days.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_MailStorage_Quota_Days.weightx = 0.0D;
				constraintstxtAdvanced_MailStorage_Quota_Days.weighty = 0.0D;
				getspnlAdvanced_MailStorage_Quota().add(gettxtAdvanced_MailStorage_Quota_Days(), constraintstxtAdvanced_MailStorage_Quota_Days);
				GridBagConstraints constraintsLabel9 = new GridBagConstraints();
				constraintsLabel9.gridx = 1; constraintsLabel9.gridy = 0;
				constraintsLabel9.gridwidth = 1; constraintsLabel9.gridheight = 1;
				constraintsLabel9.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel9.anchor = GridBagConstraints.WEST;
				constraintsLabel9.weightx = 0.0D;
				constraintsLabel9.weighty = 0.0D;
				getspnlAdvanced_MailStorage_Quota().add(getLabel9(), constraintsLabel9);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return spnlAdvanced_MailStorage_Quota;
	}
	
	/* 
	 * StrukturPanel: Netzwerkfilter
	 */
	private StructurePanel getspnlAdvanced_Networks() {
		if (spnlAdvanced_Networks == null) {
			try {
				spnlAdvanced_Networks = new StructurePanel();
				spnlAdvanced_Networks.setName("spnlAdvanced_Networks");
				spnlAdvanced_Networks.setLayout(new GridBagLayout());
				spnlAdvanced_Networks.setBorderText("Network filter template");
				// Two hint labels sit above the network text area in one column.
				GridBagConstraints constraintsLabel3 = new GridBagConstraints();
				constraintsLabel3.gridx = 0; constraintsLabel3.gridy = 0;
				constraintsLabel3.gridwidth = 1; constraintsLabel3.gridheight = 1;
				constraintsLabel3.fill = GridBagConstraints.BOTH;
				constraintsLabel3.anchor = GridBagConstraints.WEST;
				constraintsLabel3.weightx = 0.0D;
				constraintsLabel3.weighty = 0.0D;
				getspnlAdvanced_Networks().add(getLabel3(), constraintsLabel3);
				GridBagConstraints constraintsLabel1 = new GridBagConstraints();
				constraintsLabel1.gridx = 0; constraintsLabel1.gridy = 1;
				constraintsLabel1.gridwidth = 1; constraintsLabel1.gridheight = 1;
				constraintsLabel1.fill = GridBagConstraints.BOTH;
				constraintsLabel1.anchor = GridBagConstraints.WEST;
				constraintsLabel1.weightx = 0.0D;
				constraintsLabel1.weighty = 0.0D;
				getspnlAdvanced_Networks().add(getLabel1(), constraintsLabel1);
				GridBagConstraints constraintstxtAdvanced_Networks = new GridBagConstraints();
				constraintstxtAdvanced_Networks.gridx = 0; constraintstxtAdvanced_Networks.gridy = 2;
				constraintstxtAdvanced_Networks.gridwidth = 1; constraintstxtAdvanced_Networks.gridheight = 1;
				constraintstxtAdvanced_Networks.fill = GridBagConstraints.BOTH;
				constraintstxtAdvanced_Networks.anchor = GridBagConstraints.WEST;
				constraintstxtAdvanced_Networks.weightx = 0.0D;
				constraintstxtAdvanced_Networks.weighty = 0.0D;
				getspnlAdvanced_Networks().add(gettxtAdvanced_Networks(), constraintstxtAdvanced_Networks);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return spnlAdvanced_Networks;
	}
	
	private StructurePanel getspnlDomainAlias(){
		if (spnlDomainAlias == null) {
			try {
				spnlDomainAlias = new StructurePanel();
				spnlDomainAlias.setName("spnlDomainAlias");
				spnlDomainAlias.setLayout(new GridLayout());
				spnlDomainAlias.setBorderText("Domain is alias for domain ..");
				// GridLayout ignores the name passed as a constraint, so the single field fills
				// the whole panel.
				getspnlDomainAlias().add(gettxtDomainAlias(), gettxtDomainAlias().getName());
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return spnlDomainAlias;
	}
	
	private StructurePanel getspnlDomainList() {
		if (spnlDomainList == null) {
			try {
				spnlDomainList = new StructurePanel();
				spnlDomainList.setName("spnlDomainList");
				spnlDomainList.setLayout(new GridBagLayout());
				spnlDomainList.setBorderText("Domains");
				GridBagConstraints constraintslstDomains = new GridBagConstraints();
				constraintslstDomains.gridx = 0; constraintslstDomains.gridy = 0;
				// The list spans seven columns above the button row. Only the list has nonzero
				// weights, so it takes all extra space in the panel.
				constraintslstDomains.gridwidth = 7; constraintslstDomains.gridheight = 1;
				constraintslstDomains.fill = GridBagConstraints.BOTH;
				constraintslstDomains.anchor = GridBagConstraints.WEST;
				constraintslstDomains.weightx = 0.1D;
				constraintslstDomains.weighty = 0.1D;
				getspnlDomainList().add(getlstDomains(), constraintslstDomains);
				// New, Store, Cancel, Delete, Help and Rename occupy columns 0 to 5. The first
				// five go to stchng in init; Rename is handled in actionPerformed.
				GridBagConstraints constraintsbtnNew = new GridBagConstraints();
				constraintsbtnNew.gridx = 0; constraintsbtnNew.gridy = 1;
				constraintsbtnNew.gridwidth = 1; constraintsbtnNew.gridheight = 1;
				constraintsbtnNew.anchor = GridBagConstraints.WEST;
				constraintsbtnNew.weightx = 0.0D;
				constraintsbtnNew.weighty = 0.0D;
				getspnlDomainList().add(getbtnNew(), constraintsbtnNew);
				GridBagConstraints constraintsbtnStore = new GridBagConstraints();
				constraintsbtnStore.gridx = 1; constraintsbtnStore.gridy = 1;
				constraintsbtnStore.gridwidth = 1; constraintsbtnStore.gridheight = 1;
				constraintsbtnStore.anchor = GridBagConstraints.WEST;
				constraintsbtnStore.weightx = 0.0D;
				constraintsbtnStore.weighty = 0.0D;
				getspnlDomainList().add(getbtnStore(), constraintsbtnStore);
				GridBagConstraints constraintsbtnCancel = new GridBagConstraints();
				constraintsbtnCancel.gridx = 2; constraintsbtnCancel.gridy = 1;
				constraintsbtnCancel.gridwidth = 1; constraintsbtnCancel.gridheight = 1;
				constraintsbtnCancel.anchor = GridBagConstraints.WEST;
				constraintsbtnCancel.weightx = 0.0D;
				constraintsbtnCancel.weighty = 0.0D;
				getspnlDomainList().add(getbtnCancel(), constraintsbtnCancel);
				GridBagConstraints constraintsbtnDelete = new GridBagConstraints();
				constraintsbtnDelete.gridx = 3; constraintsbtnDelete.gridy = 1;
				constraintsbtnDelete.gridwidth = 1; constraintsbtnDelete.gridheight = 1;
				constraintsbtnDelete.anchor = GridBagConstraints.WEST;
				constraintsbtnDelete.weightx = 0.0D;
				constraintsbtnDelete.weighty = 0.0D;
				getspnlDomainList().add(getbtnDelete(), constraintsbtnDelete);
				GridBagConstraints constraintsbtnHelp = new GridBagConstraints();
				constraintsbtnHelp.gridx = 4; constraintsbtnHelp.gridy = 1;
				constraintsbtnHelp.gridwidth = 1; constraintsbtnHelp.gridheight = 1;
				constraintsbtnHelp.anchor = GridBagConstraints.WEST;
				constraintsbtnHelp.weightx = 0.0D;
				constraintsbtnHelp.weighty = 0.0D;
				getspnlDomainList().add(getbtnHelp(), constraintsbtnHelp);
				GridBagConstraints constraintsbtnRename = new GridBagConstraints();
				constraintsbtnRename.gridx = 5; constraintsbtnRename.gridy = 1;
				constraintsbtnRename.gridwidth = 1; constraintsbtnRename.gridheight = 1;
				constraintsbtnRename.anchor = GridBagConstraints.CENTER;
				constraintsbtnRename.weightx = 0.0D;
				constraintsbtnRename.weighty = 0.0D;
				getspnlDomainList().add(getbtnRename(), constraintsbtnRename);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return spnlDomainList;
	}
	
	private StructurePanel getspnlDomainName() {
		if (spnlDomainName == null) {
			try {
				spnlDomainName = new StructurePanel();
				spnlDomainName.setName("spnlDomainName");
				spnlDomainName.setLayout(new GridLayout());
				spnlDomainName.setBorderText("Domain name");
				getspnlDomainName().add(gettxtName(), gettxtName().getName());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return spnlDomainName;
	}

	/**
	 * Panel fuer Mail-Management
	 */
	private StructurePanel getspnlMail() {
		if (spnlMail == null) {
			try {
				spnlMail = new StructurePanel();
				spnlMail.setName("spnlMail");
				spnlMail.setLayout(new GridBagLayout());
				spnlMail.setBorderText("Mail management");
				GridBagConstraints constraintsLabel4 = new GridBagConstraints();
				constraintsLabel4.gridx = 0; constraintsLabel4.gridy = 0;
				constraintsLabel4.gridwidth = 1; constraintsLabel4.gridheight = 1;
				constraintsLabel4.fill = GridBagConstraints.HORIZONTAL;
				constraintsLabel4.anchor = GridBagConstraints.NORTHWEST;
				constraintsLabel4.weightx = 0.0D;
				constraintsLabel4.weighty = 0.0D;
				getspnlMail().add(getLabel4(), constraintsLabel4);
				GridBagConstraints constraintstxtCatchAll = new GridBagConstraints();
				constraintstxtCatchAll.gridx = 0; constraintstxtCatchAll.gridy = 1;
				constraintstxtCatchAll.gridwidth = 1; constraintstxtCatchAll.gridheight = 1;
				constraintstxtCatchAll.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtCatchAll.anchor = GridBagConstraints.NORTHWEST;
				constraintstxtCatchAll.weightx = 0.0D;
				constraintstxtCatchAll.weighty = 0.0D;
				getspnlMail().add(gettxtCatchAll(), constraintstxtCatchAll);
			}catch(java.lang.Throwable e){
				handleException(e);
			}
		}
		return spnlMail;
	}
	
	/**
	 * Panel fuer Memo
	 */
	private StructurePanel getspnlMemo() {
		if (spnlMemo == null) {
			try {
				spnlMemo = new StructurePanel();
				spnlMemo.setName("spnlMemo");
				spnlMemo.setLayout(new GridBagLayout());
				spnlMemo.setBorderText("Memo");
				GridBagConstraints constraintstxtMemo = new GridBagConstraints();
				constraintstxtMemo.gridx = 0; constraintstxtMemo.gridy = 0;
				constraintstxtMemo.gridwidth = 1; constraintstxtMemo.gridheight = 1;
				constraintstxtMemo.fill = GridBagConstraints.BOTH;
				constraintstxtMemo.anchor = GridBagConstraints.WEST;
				constraintstxtMemo.weightx = 0.1D;
				constraintstxtMemo.weighty = 0.1D;
				getspnlMemo().add(gettxtMemo(), constraintstxtMemo);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return spnlMemo;
	}
	
	private StructurePanel getspnlSecurity() {
		if (spnlSecurity == null) {
			try {
				spnlSecurity = new StructurePanel();
				spnlSecurity.setName("spnlSecurity");
				spnlSecurity.setLayout(new GridBagLayout());
				spnlSecurity.setBorderText("Security");
				// Security panel: the SMTP-after-POP3 box on row 0, then the timeout label in
				// column 0 of row 1 with its field beside it spanning three columns.
				GridBagConstraints constraintschkSMTP_after_POP3 = new GridBagConstraints();
				constraintschkSMTP_after_POP3.gridx = 0; constraintschkSMTP_after_POP3.gridy = 0;
				constraintschkSMTP_after_POP3.gridwidth = 3; constraintschkSMTP_after_POP3.gridheight = 1;
				constraintschkSMTP_after_POP3.fill = GridBagConstraints.HORIZONTAL;
				constraintschkSMTP_after_POP3.anchor = GridBagConstraints.CENTER;
				constraintschkSMTP_after_POP3.weightx = 0.0D;
				constraintschkSMTP_after_POP3.weighty = 0.0D;
				getspnlSecurity().add(getchkSMTP_after_POP3(), constraintschkSMTP_after_POP3);
				GridBagConstraints constraintstxtSessionTimeout = new GridBagConstraints();
				constraintstxtSessionTimeout.gridx = 1; constraintstxtSessionTimeout.gridy = 1;
				constraintstxtSessionTimeout.gridwidth = 3; constraintstxtSessionTimeout.gridheight = 1;
				constraintstxtSessionTimeout.fill = GridBagConstraints.HORIZONTAL;
				constraintstxtSessionTimeout.anchor = GridBagConstraints.CENTER;
				constraintstxtSessionTimeout.weightx = 0.0D;
				constraintstxtSessionTimeout.weighty = 0.0D;
				getspnlSecurity().add(gettxtSessionTimeout(), constraintstxtSessionTimeout);
				GridBagConstraints constraintsLabel5 = new GridBagConstraints();
				constraintsLabel5.gridx = 0; constraintsLabel5.gridy = 1;
				constraintsLabel5.gridwidth = 1; constraintsLabel5.gridheight = 1;
				constraintsLabel5.anchor = GridBagConstraints.CENTER;
				constraintsLabel5.weightx = 0.0D;
				constraintsLabel5.weighty = 0.0D;
				getspnlSecurity().add(getLabel5(), constraintsLabel5);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return spnlSecurity;
	}
	
	/* 
     * MailHub: Callback Host
 	 */
	private TextField gettxtAdvanced_MailHub_CallBack_Host() {
		if (txtAdvanced_MailHub_CallBack_Host == null) {
			try {
				txtAdvanced_MailHub_CallBack_Host = new TextField();
				txtAdvanced_MailHub_CallBack_Host.setName("txtAdvanced_MailHub_CallBack_Host");
				// Column counts only set the preferred width; they do not limit how much text can
				// be typed.
				txtAdvanced_MailHub_CallBack_Host.setColumns(3);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtAdvanced_MailHub_CallBack_Host;
	}
	/* 
     * MailHub: Callback Port
 	 */
	private TextField gettxtAdvanced_MailHub_CallBack_Port() {
		if (txtAdvanced_MailHub_CallBack_Port == null) {
			try {
				txtAdvanced_MailHub_CallBack_Port = new TextField();
				txtAdvanced_MailHub_CallBack_Port.setName("txtAdvanced_MailHub_CallBack_Port");
				txtAdvanced_MailHub_CallBack_Port.setColumns(5);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtAdvanced_MailHub_CallBack_Port;
	}
	
	private TextField gettxtAdvanced_MailHub_Client_PollFrequency() {
		if (txtAdvanced_MailHub_Client_PollFrequency == null) {
			try {
				txtAdvanced_MailHub_Client_PollFrequency = new TextField();
				txtAdvanced_MailHub_Client_PollFrequency.setName("txtAdvanced_MailHub_Client_PollFrequency");
				txtAdvanced_MailHub_Client_PollFrequency.setColumns(3);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtAdvanced_MailHub_Client_PollFrequency;
	}
	
	private TextField gettxtAdvanced_MailHub_Client_PollHost() {
		if (txtAdvanced_MailHub_Client_PollHost == null) {
			try {
				txtAdvanced_MailHub_Client_PollHost = new TextField();
				txtAdvanced_MailHub_Client_PollHost.setName("txtAdvanced_MailHub_Client_PollHost");
				txtAdvanced_MailHub_Client_PollHost.setColumns(3);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtAdvanced_MailHub_Client_PollHost;
	}
	/* 
	 * Textfeld: MailHub->Client/Server: Passwort
	 * gettxtAdvanced_MailHub_Password
	 */
	private TextField gettxtAdvanced_MailHub_Password() {
		if (txtAdvanced_MailHub_Password == null) {
			try {
				txtAdvanced_MailHub_Password = new TextField();
				txtAdvanced_MailHub_Password.setName("txtAdvanced_MailHub_Password");
				txtAdvanced_MailHub_Password.setColumns(20);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtAdvanced_MailHub_Password;
	}
	
	private TextField gettxtAdvanced_MailStorage_Quota_Days() {
		if (txtAdvanced_MailStorage_Quota_Days == null) {
			try {
				txtAdvanced_MailStorage_Quota_Days = new TextField();
				txtAdvanced_MailStorage_Quota_Days.setName("txtAdvanced_MailStorage_Quota_Days");
				txtAdvanced_MailStorage_Quota_Days.setColumns(5);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtAdvanced_MailStorage_Quota_Days;
	}
	
	private TextField gettxtAdvanced_MailStorage_Quota_Mails() {
		if (txtAdvanced_MailStorage_Quota_Mails == null) {
			try {
				txtAdvanced_MailStorage_Quota_Mails = new TextField();
				txtAdvanced_MailStorage_Quota_Mails.setName("txtAdvanced_MailStorage_Quota_Mails");
				txtAdvanced_MailStorage_Quota_Mails.setColumns(5);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtAdvanced_MailStorage_Quota_Mails;
	}
	
	private TextField gettxtAdvanced_MailStorage_Quota_MB() {
		if (txtAdvanced_MailStorage_Quota_MB == null) {
			try {
				txtAdvanced_MailStorage_Quota_MB = new TextField();
				txtAdvanced_MailStorage_Quota_MB.setName("txtAdvanced_MailStorage_Quota_MB");
				txtAdvanced_MailStorage_Quota_MB.setColumns(5);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtAdvanced_MailStorage_Quota_MB;
	}
	
	/**
	 * return the txtAdvanced_Networks property value.
	 * @return java.awt.TextArea
	 */
	private TextArea gettxtAdvanced_Networks() {
		if (txtAdvanced_Networks == null) {
			try {
				txtAdvanced_Networks = new TextArea();
				txtAdvanced_Networks.setName("txtAdvanced_Networks");
				txtAdvanced_Networks.setRows(5);
				txtAdvanced_Networks.setFont(new Font("monospaced", 0, 12));
				txtAdvanced_Networks.setColumns(35);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtAdvanced_Networks;
	}
	
	private TextField gettxtCatchAll() {
		if (txtCatchAll == null) {
			try {
				txtCatchAll = new TextField();
				txtCatchAll.setName("txtCatchAll");
				txtCatchAll.setFont(new Font("monospaced", 0, 12));
				txtCatchAll.setColumns(35);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtCatchAll;
	}
	
	private TextField gettxtDomainAlias() {
		if (txtDomainAlias == null) {
			try {
				txtDomainAlias = new TextField();
				txtDomainAlias.setName("txtDomainAlias");
				txtDomainAlias.setFont(new Font("monospaced", 0, 12));
				txtDomainAlias.setColumns(35);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtDomainAlias;
	}
	
	private TextField gettxtDomainRename_NewDomain(){
		if (txtDomainRename_NewDomain == null) {
			try {
				txtDomainRename_NewDomain = new TextField();
				txtDomainRename_NewDomain.setName("txtDomainRename_NewDomain");
				txtDomainRename_NewDomain.setEditable(true);
				txtDomainRename_NewDomain.setColumns(40);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtDomainRename_NewDomain;
	}
	
	private TextField gettxtDomainRename_OldDomain(){
		if (txtDomainRename_OldDomain == null) {
			try {
				txtDomainRename_OldDomain = new TextField();
				txtDomainRename_OldDomain.setName("txtDomainRename_OldDomain");
				// Not editable, so the rename source cannot be typed over and always comes from
				// the list selection.
				txtDomainRename_OldDomain.setEditable(false);
				txtDomainRename_OldDomain.setColumns(40);
			} catch (java.lang.Throwable e) {
				handleException(e);
			}
		}
		return txtDomainRename_OldDomain;
	}
	
	private TextArea gettxtMemo() {
		if (txtMemo == null) {
			try {
				txtMemo = new TextArea();
				txtMemo.setName("txtMemo");
				txtMemo.setRows(5);
				txtMemo.setFont(new Font("monospaced", 0, 12));
				txtMemo.setColumns(35);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtMemo;
	}
	/**
	 * return the txtName property value.
	 * @return java.awt.TextField
	 */
	private TextField gettxtName() {
		if (txtName == null) {
			try {
				txtName = new TextField();
				txtName.setName("txtName");
				txtName.setFont(new Font("monospaced", 0, 12));
				txtName.setColumns(35);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtName;
	}
	
	private TextField gettxtSessionTimeout() {
		if (txtSessionTimeout == null) {
			try {
				txtSessionTimeout = new TextField();
				txtSessionTimeout.setName("txtSessionTimeout");
				txtSessionTimeout.setColumns(4);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return txtSessionTimeout;
	}
	/**
	 * Called whenever the part throws an exception.
	 * @param t java.lang.Throwable
	 */
	public void handleException(Throwable t){
		// Overridden only to delegate. Every connEtoC wrapper and widget getter reports through
		// here.
		super.handleException(t);
	}
	
	/**
	 * Runs last in initialize, after the widgets and secondary windows exist, because it hands
	 * widget fields rather than getters to stchng.
	 */
	protected void init(){
		logContext.write("# Domain manager init");
		// ConfigFrame.init runs before this form configures stchng.
		super.init();
		// StateTrans
		stchng.setName("Domain Configuration");
		// Registers this object, so stateChanged receives the form's transitions.
		stchng.addStateChangeListener(this);
		stchng.registerMenuBar(configDomainsMenuBar);
		// The five main buttons go to stchng, which reacts to them; their presses reach this class
		// only through stateChanged.
		stchng.registerBtnNew(btnNew);
		stchng.registerBtnStore(btnStore);
		stchng.registerBtnCancel(btnCancel);
		stchng.registerBtnDelete(btnDelete);
		stchng.registerBtnHelp(btnHelp);
		// The domain list is stchng's key field.
		stchng.registerKeyField(lstDomains);
		
		// Change triggers cover the main fields and the controls in the security and storage
		// windows, since copyGUItoDOM reads all of them when storing.
		stchng.registerChangeTrigger(txtCatchAll);
		stchng.registerChangeTrigger(txtDomainAlias);
		
		stchng.registerChangeTrigger(txtMemo);
		stchng.registerChangeTrigger(txtName);
		
		stchng.registerChangeTrigger(txtSessionTimeout);
		stchng.registerChangeTrigger(chkSMTP_after_POP3);
		stchng.registerChangeTrigger(chkAdvanced_EnablePOP3);
		stchng.registerChangeTrigger(chkAdvanced_EnableSMTP );
		stchng.registerChangeTrigger(chkAdvanced_EnableAVScan);
		stchng.registerChangeTrigger(txtAdvanced_Networks);
		stchng.registerChangeTrigger(txtAdvanced_MailStorage_Quota_Days);
		stchng.registerChangeTrigger(txtAdvanced_MailStorage_Quota_Mails);
		stchng.registerChangeTrigger(txtAdvanced_MailStorage_Quota_MB);

		// The form starts in browse state.
		stchng.doBrowse();
		
		// Built after the form is ready and kept in cfgSpamBayesian.
		this.cfgSpamBayesian=new ConfigSpamBayesian();
		
		logContext.write("# Domain manager ready");

	}
	/**
	 * initialize the receiver's connections.
	 */
	private void initConnections(){
		// Besides adding listeners, several getters here build the security window, the storage
		// window and the rename dialog for the first time. copyDOMtoGUI, init and the menu
		// handlers later reach these through their fields.
		this.getmnuQuit().addActionListener(this);
		this.addWindowListener(this);
		this.getlstDomains().addItemListener(this);
		this.getfrmAdvancedDomain_Security().addWindowListener(this);
		this.getbtnAdvanced_Help().addActionListener(this);
		this.getmniAdvanced_Security_Quit().addActionListener(this);
		this.getmniSecurity().addActionListener(this);
		this.getmniMailHub().addActionListener(this);
		this.getbtnAdvanced_MailStorage_Help().addActionListener(this);
		this.getfrmAdvanced_MailStorage().addWindowListener(this);
		this.getmniAdvanced_MailStorage_Quit().addActionListener(this);
		this.getmniQuotas().addActionListener(this);
		this.gettxtDomainAlias().addTextListener(this);
		this.getdlgDomainRename().addWindowListener(this);
		this.getbtnDomainRename_Cancel().addActionListener(this);
		this.getbtnDomainRename_OK().addActionListener(this);
		this.getbtnRename().addActionListener(this);
		// The radio-button groups are formed last, once all the checkboxes exist.
		connPtoP1SetTarget();
		connPtoP2SetTarget();
		connPtoP3SetTarget();
		connPtoP4SetTarget();
		connPtoP5SetTarget();
		connPtoP6SetTarget();
	}
	/**
	 * Initialize the class.
	 */
	private void initialize() {
		// Main frame grid: the domain list is in column 0 across rows 0 to 5; column 1 holds the
		// name on row 0, the alias on row 2, security on row 4 and mail on row 5; the memo fills
		// row 6 across both columns. Only the list has nonzero weights, so resizing the frame
		// grows the list.
		GridBagConstraints constraintsspnlDomainName = new GridBagConstraints();
		GridBagConstraints constraintsspnlSecurity = new GridBagConstraints();
		GridBagConstraints constraintsspnlMail = new GridBagConstraints();
		GridBagConstraints constraintsspnlDomainList = new GridBagConstraints();
		GridBagConstraints constraintsspnlMemo = new GridBagConstraints();
		GridBagConstraints constraintsspnlDomainAlias = new GridBagConstraints();
		this.setName("ConfigDomains");
		// Setting the menu bar through its getter also builds it, as init requires.
		this.setMenuBar(getConfigDomainsMenuBar());
		this.setLayout(new GridBagLayout());
		// Starting size before the frame is shown.
		this.setSize(592, 399);
		this.setTitle("Domain configuration");
		constraintsspnlDomainName.gridx = 1; constraintsspnlDomainName.gridy = 0;
		constraintsspnlDomainName.gridwidth = 1; constraintsspnlDomainName.gridheight = 1;
		constraintsspnlDomainName.fill = GridBagConstraints.BOTH;
		constraintsspnlDomainName.anchor = GridBagConstraints.NORTHWEST;
		constraintsspnlDomainName.weightx = 0.0D;
		constraintsspnlDomainName.weighty = 0.0D;
		this.add(getspnlDomainName(), constraintsspnlDomainName);
		constraintsspnlSecurity.gridx = 1; constraintsspnlSecurity.gridy = 4;
		constraintsspnlSecurity.gridwidth = 1; constraintsspnlSecurity.gridheight = 1;
		constraintsspnlSecurity.fill = GridBagConstraints.BOTH;
		constraintsspnlSecurity.anchor = GridBagConstraints.NORTHWEST;
		constraintsspnlSecurity.weightx = 0.0D;
		constraintsspnlSecurity.weighty = 0.0D;
		this.add(getspnlSecurity(), constraintsspnlSecurity);
		constraintsspnlMail.gridx = 1; constraintsspnlMail.gridy = 5;
		constraintsspnlMail.gridwidth = 1; constraintsspnlMail.gridheight = 1;
		constraintsspnlMail.fill = GridBagConstraints.BOTH;
		constraintsspnlMail.anchor = GridBagConstraints.NORTHWEST;
		constraintsspnlMail.weightx = 0.0D;
		constraintsspnlMail.weighty = 0.0D;
		this.add(getspnlMail(), constraintsspnlMail);
		constraintsspnlDomainList.gridx = 0; constraintsspnlDomainList.gridy = 0;
		constraintsspnlDomainList.gridwidth = 1; constraintsspnlDomainList.gridheight = 6;
		constraintsspnlDomainList.fill = GridBagConstraints.BOTH;
		constraintsspnlDomainList.anchor = GridBagConstraints.NORTHWEST;
		constraintsspnlDomainList.weightx = 0.1D;
		constraintsspnlDomainList.weighty = 0.1D;
		this.add(getspnlDomainList(), constraintsspnlDomainList);
		constraintsspnlMemo.gridx = 0; constraintsspnlMemo.gridy = 6;
		constraintsspnlMemo.gridwidth = 2; constraintsspnlMemo.gridheight = 1;
		constraintsspnlMemo.fill = GridBagConstraints.BOTH;
		constraintsspnlMemo.anchor = GridBagConstraints.NORTHWEST;
		constraintsspnlMemo.weightx = 0.0D;
		constraintsspnlMemo.weighty = 0.0D;
		this.add(getspnlMemo(), constraintsspnlMemo);
		constraintsspnlDomainAlias.gridx = 1; constraintsspnlDomainAlias.gridy = 2;
		constraintsspnlDomainAlias.gridwidth = 1; constraintsspnlDomainAlias.gridheight = 1;
		constraintsspnlDomainAlias.fill = GridBagConstraints.BOTH;
		constraintsspnlDomainAlias.anchor = GridBagConstraints.NORTHWEST;
		constraintsspnlDomainAlias.weightx = 0.0D;
		constraintsspnlDomainAlias.weighty = 0.0D;
		this.add(getspnlDomainAlias(), constraintsspnlDomainAlias);
		// initConnections must come before init, because init registers controls from windows that
		// initConnections creates.
		initConnections();
		init();
	}
	/**
	 * Die Ereignisse der List betreffen folgendes:
	 * -	Eintrag selektieren -> Daten anzeigen
	 * @param e
	 */
	public void itemStateChanged(ItemEvent e) {
		// Only the domain list raises item events here.
		if (e.getSource() == this.getlstDomains()) {
			connEtoC3(e);
		}
	}
	
	/**
	 * Zeigt die Daten der selektierten Domain an
	 */
	public void lstDomains_ItemStateChanged() {
		// A missing selection or an unreadable record sets stchng's record-exists flag to false. A
		// successful read fills the fields first and then sets the flag to true.
		String strDomain;
		DomainRecord dom;
		
		// Domain name
		strDomain=lstDomains.getSelectedItem();
		// getSelectedItem gives null when nothing is selected, for example after the list was
		// emptied.
		if(strDomain==null){
			stchng.setRecordExists(false);
			return;
		}
		
		// Record lesen
		dom=((StorageManager)smManager).domainRead(strDomain);
		if(dom==null){
			stchng.setRecordExists(false);
			// The fields keep their previous contents in this case; only the flag and the message
			// box change.
			MessageBox.OK(this,"","Cannot read domain '"+strDomain+"' !");
			return;
		}
		
		// Ausgabe der Daten
		this.copyDOMtoGUI(dom);
		// Set after the fields are filled, so stchng sees the record as present only once it is
		// displayed.
		stchng.setRecordExists(true);
	}
	
	/**
	 * Creates and displays this component.
	 * @param args java.lang.String[] The command line arguments.
	 */
	public static void main(String[] args) {
		// Stand-alone start: builds the frame, tries to attach a window-closer class looked up by
		// name through reflection, ignores any failure such as the class being absent, and then
		// shows the frame.
		try {
			ConfigDomains aConfigDomains = new ConfigDomains();
			try {
				Class aCloserClass = Class.forName("com.ibm.uvm.abt.edit.WindowCloser");
				Class[] parmTypes = { java.awt.Window.class };
				Object[] parms = { aConfigDomains };
				Constructor aCtor = aCloserClass.getConstructor(parmTypes);
				aCtor.newInstance(parms);
			} catch (Throwable exc) {
			}
			// Goes through the overridden setVisible, so the privilege gate applies here as well.
			aConfigDomains.setVisible(true);
		} catch (Throwable exception) {
			// The message goes to System.err and the stack trace to System.out.
			System.err.println("In main() von net.welvora.mta.admin.awt.ConfigFrame trat eine Ausnahmebedingung auf");
			exception.printStackTrace(System.out);
		}
	}
	
    public void mniMailHub_ActionEvents(){
        // Restores the saved position and then shows the window, reaching it through the field
        // rather than the getter.
        windowPos_load(this.frmAdvanced_MailHub);
        frmAdvanced_MailHub.setVisible(true);
    }

    public void mniQuotas_ActionEvents(){
        // Restores the saved position of the storage window and shows it.
        windowPos_load(this.frmAdvanced_MailStorage);
        frmAdvanced_MailStorage.setVisible(true);
    }

	public void mniSecurity_ActionEvents() {
        // Restores the saved position of the security window and shows it.
        windowPos_load(this.frmAdvancedDomain_Security);
	    frmAdvancedDomain_Security.setVisible(true);
	}
    
	/**
	 * Event-Handler fuer Verlassen des Fensters
	 */
	public void mnuQuit_ActionEvents() {
		// Calls the overridden setVisible with false, which hides the frame without reloading the
		// list.
		this.setVisible(false);
	}
	
	/**
	 * @param e
	 */
	public void mtaEvent(MTAEvent e){
		// Privilegien wurden geaendert
		if(e instanceof PrivilegeChanged){
			// Reacts only to PrivilegeChanged. Other values, including system admin and superuser,
			// reach the default branch and do nothing here. super.mtaEvent is called for every
			// event afterwards.
			switch(intRM_Privilege){
				// NONE, USER and POWERUSER fall through to the same hide. It calls
				// super.setVisible directly, skipping this class's own privilege gate.
				case UserRecord.PRIVILEGE_NONE:
				case UserRecord.PRIVILEGE_USER:
				case UserRecord.PRIVILEGE_POWERUSER:
					// (Ohne Abmeldung) Schliessen
					super.setVisible(false);
					break;
					
				// Domain admins get their list reloaded; refreshDomainList does this only while
				// the window is visible.
				case UserRecord.PRIVILEGE_DOMAINADMIN:
					// Alle Domain-Eintraege nachladen
					refreshDomainList(null);
					break;
					
				default:
			}
		}
		// Frame mitteilen
		super.mtaEvent(e);
	}
	
	/**
	 * Laedt die Domain-Liste neu und selektiert ggf. die angegebene Domain
	 */
	void refreshDomainList(String strDomainToSelect){
		// Rebuilds lstDomains. It empties the list, stops early when the privilege is below domain
		// admin or the window is hidden, fills in names according to privilege, and then selects
		// and displays one entry. The less-than test treats privileges as ranked numbers.
		String strDomain,strDomainMatch;
		Vector v;

		// Liste leeren
		lstDomains.removeAll();
		
		// Berechtigung reicht nicht
		if(intRM_Privilege<UserRecord.PRIVILEGE_DOMAINADMIN)
			// Bearbeiten unmoeglich
			return;
		
		// Fenster sichtbar ?
		if(!isVisible())
			return;
		
		// Domain des angemeldeten Benutzers
		strDomainMatch=HelperExtract.splitUserName_getDomain(strRM_UserName);
		
		// Liste holen
		v=((StorageManager)smManager).domainReadAll();
		// domainReadAll returns the names as a Vector, and each element is cast to String before
		// filtering.
		for(int i=0;i<v.size();i++){
			strDomain=(String)v.elementAt(i);
			
			// Abhaengig von den Berechtigungen die Liste fuellen
			switch(intRM_Privilege){
				// Alle Domains
				case UserRecord.PRIVILEGE_SYSTEMADMIN:
				// System admins and superusers see every domain.
				case UserRecord.PRIVILEGE_SUPERUSER: lstDomains.addItem(strDomain);
						 // Other privileges fall to the next cases.
						 break;
						 
				// Nur die eigene Domain
				case UserRecord.PRIVILEGE_DOMAINADMIN: if(strDomain.equals(strDomainMatch))
							lstDomains.addItem(strDomain);
						 // Domain admins see only the exact, case-sensitive match with the domain
						 // part of their own user name. If that part is "a.test", a stored
						 // "A.test" is not listed.
						 break;
						 
				// Sonst: Nichts
				default:
			}
		}
		
		// Liste leer ?
		if(this.lstDomains.getItemCount()==0){
			// An die GUI den Befehl uebertragen
			stchng.setRecordExists(false);
			// Anzeige leeren
			this.copyDOMtoGUI(new DomainRecord());
			
			// User-Liste bei Bedarf aktualisieren
			ConfigUser cu=findConfigUser();
			// With the list empty, the user window reloads its user list rather than its domain
			// list.
			if(cu!=null)
				cu.refreshUserList(null);
			
			// Returns before any select call, so no selection remains and later getSelectedItem
			// calls return null.
			return;
		}
		
		// Bei Neuladen Eintrag 0 setzen ( + Daten anzeigen)
		lstDomains.select(0);
		
		// Domain selektieren ?
		if(strDomainToSelect!=null)
			for(int i=0;i<lstDomains.getItemCount();i++)
				if(lstDomains.getItem(i).equals(strDomainToSelect)){
					// Example: with the list "a.test", "b.test" and a request for "b.test", index
					// 0 is selected first, the loop finds index 1 and selects it. A name not in
					// the list leaves index 0 selected.
					lstDomains.select(i);
					// After the loop, lstDomains_ItemStateChanged is called directly, because AWT
					// List.select raises no ItemEvent.
					break;
				}
		
		// Selektion:
		// Dies aktualisiert die GUI
		lstDomains_ItemStateChanged();
	}
	
	/**
	 * NONE, USER and POWERUSER are always hidden, whatever b is. Every other privilege value
	 * passes b through to the frame.
	 */
	public void setVisible(boolean b) {
		// Privilegien?
		switch(intRM_Privilege){
			case UserRecord.PRIVILEGE_NONE:
			case UserRecord.PRIVILEGE_USER:
			case UserRecord.PRIVILEGE_POWERUSER:
				super.setVisible(false);
				return;
		}
		
		// aktualisieren
		super.setVisible(b);
		// The reload runs after the frame is shown, so the isVisible test in refreshDomainList
		// passes. Hiding the frame skips the reload.
		if(b)
			refreshDomainList(null);
	}
	
    /**
     * StateChangeTrigger für StrukturPanel(New Domain ...)
     * @param e
     */
    public void stateChanged(StateChangeEvent e){
        // Handles stchng transitions by number: 3 New, 4 Delete, 5 Store, 6 Cancel, 7 Help.
        // Abandoned operations call e.reset(). dom starts as a blank record, which is what Cancel
        // displays when no domain is selected.
        DomainRecord dom=new DomainRecord();
        String strSelectedDomain=null;
        
        // Other state numbers pass through this switch without action.
        switch(e.getState()){
        // Neu
        case 3:
        	// leere Entries
        	copyDOMtoGUI(new DomainRecord());
            // Focus goes to the name field once the fields are blank.
            txtName.requestFocus();
        	break;
            
        // Loeschen
        case 4:
        	// Frage nachs was geloescht werden soll
        	strSelectedDomain=lstDomains.getSelectedItem();
        	// With nothing selected there is nothing to delete, so the transition is reset.
        	if(strSelectedDomain==null){
        		// Nichts loeschen
        		e.reset();
        		break;
        	}
        	// Sicher ?
        	if(!MessageBox.OK_CANCEL(this,"Warning","Are you sure to delete domain '"+strSelectedDomain+"' ?")){
        		// Nichts loeschen
        		e.reset();
        		// The user declined the first confirmation.
        		break;
        	}
        	// Wirklich ?
        	if(!MessageBox.OK_CANCEL(this,"Really sure","All users and mails for '"+strSelectedDomain+"' will be deleted !")){
        		// The user declined the second confirmation; deletion needs both to be accepted.
        		e.reset();
        		break;
        	}
        	// Sanduhr an
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

        	// Loeschen.
        	((StorageManager)smManager).domainDelete(strSelectedDomain);

			// User-Liste bei Bedarf aktualisieren
        	ConfigUser cu=findConfigUser();
        	// The user window reloads its domain list before this window reloads its own.
        	if(cu!=null)
        		cu.refreshDomainList(null);

        	// Reloading with no preference shows the first remaining entry, or an empty display if
        	// none remain.
        	refreshDomainList(null);
        	
			// Sanduhr aus
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

            // Back to browse state after the deletion.
            stchng.doBrowse();
        	break;
            
        // Speichern
        case 5:
        	// Daten auslesen und ins Objekt uebertragen
        	// Abbruch
        	if(!copyGUItoDOM(dom)){
        		// copyGUItoDOM has already shown its message, and nothing is written.
        		e.reset();
        		break;
        	}
        	
			// Sanduhr an
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
        	
        	// Speichern
        	((StorageManager)smManager).domainWrite(dom);
        	
        	// Daten aus Objekt nochmal zurueckkopieren
        	copyDOMtoGUI(dom);
        	
        	// Domain-Liste aktualisieren
        	refreshDomainList(dom.getDomainName());
        	
            // Browse state resumes after the write, and the cursor is restored after that.
            stchng.doBrowse();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        	break;
        
        // Abbruch
        case 6:
            // Abbruch ?
            if(!MessageBox.OK_CANCEL(this,"","Are you sure to abort this operation ?")){
            	// Weitermachen!
            	e.reset();
            	// The user chose to keep editing, so the fields keep their changes.
            	break;
            }
            // Sanduhr an
    		setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Domain rausholen
    		strSelectedDomain=lstDomains.getSelectedItem(); 
    		// With a selection, the stored record is read again and replaces the edits. Without
    		// one, the blank record stays and the fields are cleared.
    		if(strSelectedDomain!=null){
                // Domain-Daten nochmal lesen
                dom=((StorageManager)smManager).domainRead(strSelectedDomain);
            }
    		// Wenn "strSelectedDomain==null" -> leere Anzeige
            copyDOMtoGUI(dom);
        	// Back to browse state once the fields show the stored or blank data.
        	stchng.doBrowse();
			// Sanduhr aus
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        	break;
            
        // Hilfe
        case 7:
			// Help for the main frame passes this frame.
			frmHelp.showHelp(this);
            break;
        }
        
        // Loeschen und Speichern loesen eine Lizenzpruefung aus
        switch(e.getState()){
        	// Reads e.getState() again after the first switch has finished, whichever branch it
        	// left by. State 4 falls through to 5, so both reach licenceCheck; other states do
        	// nothing here.
        	case 4: 
        	case 5: licenceCheck();
        	default:
        }
    }
	
	public void textValueChanged(TextEvent e) {
		// Only the alias field is registered for text events.
		if (e.getSource() == this.gettxtDomainAlias()) {
			connEtoC16(e);
		}
	}
	
	/**
	 * Bei gesetztem Domain-Alias werden Security und Mail-Management gesperrt
	 */
	public void txtDomainAlias_TextValueChanged(){
		// Two-way toggle keyed on spnlSecurity's enabled state. A non-blank alias disables
		// Security and Mail only while Security is still enabled, and a blank one re-enables both
		// only while Security is disabled. Typing "b" into an empty field disables both, later
		// keystrokes change nothing, and clearing it to "  " re-enables both.
		if(txtDomainAlias.getText().trim().length()>0&&spnlSecurity.isEnabled()){
			spnlSecurity.setEnabled(false);
			spnlMail.setEnabled(false);
			return;
		}
		if(txtDomainAlias.getText().trim().length()==0&&!spnlSecurity.isEnabled()){
			spnlSecurity.setEnabled(true);
			spnlMail.setEnabled(true);
			return;
		}
	}
	
	/**
	 * Empty WindowListener methods required by the interface; only windowClosing acts on window
	 * events.
	 */
	public void windowActivated(WindowEvent e) {
	}
	
	public void windowClosed(WindowEvent e) {
	}
	
    /**
     * Event-Handler fuer Verlassen des Fensters ueber ALT-F4, X, ..
	 */
	public void windowClosing(WindowEvent arg1) {

		// Routes each window's close box by its source. Each getter called here builds its window
		// if it does not exist yet.
		if(arg1.getSource()==this) connEtoC1(arg1);
		if(arg1.getSource()==this.getfrmAdvancedDomain_Security()) connEtoC4(arg1);
		if(arg1.getSource()==this.getfrmAdvanced_MailHub()) connEtoC8(arg1);
		if(arg1.getSource()==this.getfrmAdvanced_MailStorage()) connEtoC13(arg1);
		if(arg1.getSource()==this.getdlgDomainRename()) connEtoC17(arg1);
		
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
