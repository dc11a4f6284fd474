/*
 * Runs an AWT window for browsing and editing the mail headers held by the server's storage
 * manager. Showing the window calls refreshMailList. It fetches and sorts all headers, interleaves
 * String separator and summary rows into vecMails and mirrors that vector into the list, so after
 * a refresh list row i is vecMails element i. Selecting a row shows that record through
 * copyMHRtoGUI, including its body read from the server. Update and Cancel are driven by stchng,
 * and stateChanged stores an edit by cloning the selected record, copying the form into the clone
 * and calling mailMove. Listed privilege levels keep the window hidden.
 */
package net.welvora.mta.admin.awt;

import de.norvania.sort.HelperSort;
import de.norvania.util.HelperExtract;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.SortMessageHeader;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.Helper;

/**
 * Administration screen for overlooking the mails stored on the server
 *
 */
public class ConfigMailmanager extends ConfigFrame
								implements ActionListener,
									ItemListener, WindowListener,
									StateChangeListener, MTAEventListener {
	/**
	 * Backing rows for lstMails. It mixes MailHeaderRecord entries with String separator and
	 * summary rows, at the same indexes as the list. It is null until the first server read and is
	 * reassigned from mailGetAllHeaders on every refresh.
	 */
	private Vector vecMails = null;
	private java.awt.Menu ivjmnuFile = null;
	private java.awt.MenuItem ivjmnuQuit = null;
	private java.awt.MenuBar ivjConfigMailmanagerMenuBar = null;
	private java.awt.List ivjlstMails = null;
	private java.awt.Checkbox ivjchkMH_Deleted = null;
	private java.awt.Checkbox ivjchkMH_ExternalMail = null;
	private java.awt.Checkbox ivjchkMH_Locked = null;
	private java.awt.Checkbox ivjchkMH_RelayMail = null;
	private java.awt.Label ivjLabel = null;
	private java.awt.Label ivjLabel1 = null;
	private java.awt.Label ivjLabel2 = null;
	private java.awt.Label ivjLabel3 = null;
	private java.awt.Label ivjLabel4 = null;
	private java.awt.Label ivjLabel5 = null;
	private java.awt.Label ivjLabel6 = null;
	private java.awt.Label ivjlblMH_LockedTimeStamp = null;
	private java.awt.Label ivjlblMH_RetryCount = null;
	private java.awt.Label ivjlblMH_Size = null;
	private java.awt.Label ivjlblMH_TimeFetched = null;
	private java.awt.Label ivjlblMH_TimeNextRetry = null;
	private java.awt.Label ivjlblMH_TimeReceived = null;
	private StructurePanel ivjspnlDetails = null;
	private StructurePanel ivjspnlContent = null;
	private StructurePanel ivjspnlMailList = null;
	private java.awt.TextArea ivjtxtMailBody = null;
	private java.awt.Label ivjLabel7 = null;
	private java.awt.Label ivjlblMH_UIDL = null;
	private java.awt.Button ivjbtnHelp = null;
	private java.awt.TextField ivjtxtMH_MailFrom = null;
	private java.awt.TextField ivjtxtMH_MailTo = null;
	private java.awt.Button ivjbtnUpdate = null;
	private java.awt.Button ivjbtnCancel = null;
	private java.awt.Panel ivjpnlAction = null;
	private java.awt.Checkbox ivjchkMH_HubMail = null;
	private java.awt.Button ivjbtnCleanup = null;
	private java.awt.Button ivjbtnReRead = null;
	private java.awt.Button ivjbtnForceFetchmail = null;

	/**
	 * Footer under the mail list. refreshMailList overwrites it with counts taken from
	 * MailHeaderRecord rows only; separator rows are not counted.
	 */
	private java.awt.Label ivjlblSummary = null;

/**
 * ConfigMailmanager constructor comment.
 */
public ConfigMailmanager() {
	super();
	// Builds every component through its lazy getter, wires the listeners and finally calls
	// init(). init() hands the ivj fields straight to stchng, so it must come after they exist.
	initialize();
}
/**
 * Dispatches by object identity. This works because each lazy getter returns the one instance it
 * cached on first use, the same object that initConnections registered. Update and Cancel are not
 * handled here, because init() gives them to stchng.
 */
public void actionPerformed(ActionEvent e) {
	if (e.getSource() == getmnuQuit()) {
		connEtoC1();
	}
	if (e.getSource() == getbtnHelp()) {
		connEtoC4();
	}
	if (e.getSource() == getbtnReRead()) {
		connEtoC5();
	}
	if (e.getSource() == getbtnCleanup()) {
		connEtoC6();
	}
	if (e.getSource() == getbtnForceFetchmail()) {
		connEtoC7();
	}
}
/**
 * Asks the storage manager for a quota cleanup first and then the general cleanup with false.
 */
public void btnCleanup_ActionEvents() {
	// fire on manual server push job
	((StorageManager) smManager).quotaCleanup();
	((StorageManager) smManager).cleanup(false);
	// The reread waits until MessageBox.OK returns, so the list shows whatever the server has
	// finished by the time the admin confirms.
	MessageBox.OK(this, "Info", "Cleanup was started on the server. Press 'OK' after a while to refresh list");
	refreshMailList();
	}
public void btnForceFetchmail_ActionEvents() {
	// fire on manual server push job
	((StorageManager) smManager).adminForceFetchmail();
	// Same pattern as the cleanup button: start the server job, wait for the dialog, then reread.
	MessageBox.OK(this, "Info", "A rescan of the fetchmail queue was started on the server. Press 'OK' after a while to refresh list");
	refreshMailList();
}
public void btnHelp_ActionEvents() {
	frmHelp.showHelp(this);
}
/**
 * Only reloads. Unsaved edits in the details area are lost, because refreshMailList resets the
 * form to an empty record before reading.
 */
public void btnReRead_ActionEvents() {
	refreshMailList();
}
/**
 * connEtoC1:  (mnuQuit.action.actionPerformed(java.awt.event.ActionEvent) --> ConfigMailmanager.mnuQuit_ActionEvents()V)
 */
private void connEtoC1() {
	// Each connEtoC wrapper catches every Throwable from its handler and passes it to
	// handleException, so a failing storage call does not propagate out of the listener method.
	try {
		this.mnuQuit_ActionEvents();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC2:  (ConfigMailmanager.window.windowClosing(java.awt.event.WindowEvent) --> ConfigMailmanager.mnuQuit_ActionEvents()V)
 */
private void connEtoC2(WindowEvent e) {
	try {
		// Closing the window hides it exactly like Quit; the frame is not disposed, so it can be
		// shown again with setVisible(true).
		this.mnuQuit_ActionEvents();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC3:  (lstMails.item.itemStateChanged(java.awt.event.ItemEvent) --> ConfigMailmanager.lstMails_ItemStateChanged()V)
 */
private void connEtoC3(ItemEvent e) {
	try {
		// Reached only for item events whose source is lstMails, as filtered in itemStateChanged.
		this.lstMails_ItemStateChanged();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC4:  (btnHelp.action.actionPerformed(java.awt.event.ActionEvent) --> ConfigMailmanager.btnHelp_ActionEvents()V)
 */
private void connEtoC4() {
	try {
		this.btnHelp_ActionEvents();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC5:  (btnReRead.action.actionPerformed(java.awt.event.ActionEvent) --> ConfigMailmanager.btnReRead_ActionEvents()V)
 */
private void connEtoC5() {
	try {
		this.btnReRead_ActionEvents();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC6:  (btnCleanup.action.actionPerformed(java.awt.event.ActionEvent) --> ConfigMailmanager.btnCleanup_ActionEvents()V)
 */
private void connEtoC6() {
	try {
		this.btnCleanup_ActionEvents();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * connEtoC7:  (btnForceFetchmail.action.actionPerformed(java.awt.event.ActionEvent) --> ConfigMailmanager.btnForceFetchmail_ActionEvents()V)
 */
private void connEtoC7() {
	try {
		this.btnForceFetchmail_ActionEvents();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Copies the edited fields into the given header record.
 */
void copyGUItoMHR(MailHeaderRecord mhr) {
	// The recipients are reset before the single address from the To field is added, because the
	// form edits only one recipient. copyMHRtoGUI likewise shows only the first one.
	mhr.recipientReset();
	mhr.addEnvelopeTo_Redirected(ivjtxtMH_MailTo.getText());
	mhr.setEnvelopeFrom_Redirected(ivjtxtMH_MailFrom.getText());
	// Only the five checkbox flags and the two addresses are written; lock time, size, retry and
	// time values are left as the record already holds them.
	mhr.setIsRelayMail(ivjchkMH_RelayMail.getState());
	mhr.setExternalMail(ivjchkMH_ExternalMail.getState());
	mhr.setMailDeleted(ivjchkMH_Deleted.getState());
	mhr.setMailLocked(ivjchkMH_Locked.getState());
	mhr.setIsHubMail(ivjchkMH_HubMail.getState());
}
/**
 * Shows the given header record and its mail body.
 */
void copyMHRtoGUI(MailHeaderRecord mhr) {
	// Every field is overwritten, so passing a fresh MailHeaderRecord clears the details when a
	// separator row is chosen or the list is reset.
	ivjlblMH_UIDL.setText(mhr.getUID());
	ivjtxtMH_MailFrom.setText(mhr.getEnvelopeFrom_Redirected());
	String [] s = mhr.getEnvelopeTo_Redirected();
	// An empty recipient array leaves the To field blank instead of indexing element 0.
	if (s.length > 0)
		ivjtxtMH_MailTo.setText(s[0]);
	else 
		ivjtxtMH_MailTo.setText("");
	ivjchkMH_RelayMail.setState(mhr.getIsRelayMail());
	ivjchkMH_ExternalMail.setState(mhr.getExternalMail());
	ivjchkMH_Deleted.setState(mhr.getMailDeleted());
	ivjchkMH_Locked.setState(mhr.getMailLocked());
	ivjlblMH_LockedTimeStamp.setText(Helper.formatDateTime(mhr.getMailLockedTimestamp()));
	ivjchkMH_HubMail.setState(mhr.getIsHubMail());
	ivjlblMH_Size.setText(Helper.formatMemoryString(mhr.getMailSize()));
	ivjlblMH_TimeReceived.setText(Helper.formatDateTime(mhr.getTimeReceived()));
	ivjlblMH_RetryCount.setText(String.valueOf(mhr.getRetryCount()));
	ivjlblMH_TimeNextRetry.setText(Helper.formatDateTime(mhr.getTimeNextRetry()));
	// A fetch time of 0 gets explanatory text instead of being passed to formatDateTime like the
	// other times.
	if (mhr.getTimeFetched() == 0)
		ivjlblMH_TimeFetched.setText("Message not retrieved by user");
	else
		ivjlblMH_TimeFetched.setText(Helper.formatDateTime(mhr.getTimeFetched()));
	// The body is cleared before the UID check, so a record with an empty UID never leaves the
	// previous mail's text on screen.
	ivjtxtMailBody.setText("");
	// Records with an empty UID skip the server read entirely.
	if (mhr.getUID().length() == 0)
	 	return;
	try {
		// mailReadBody writes into a POP3OutputWriter that wraps a LineWriter over an in-memory
		// buffer. The collected bytes become the text area content, and
		// ByteArrayOutputStream.toString() decodes them with the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		LineWriter			  lw  = new LineWriter(bos);
		POP3OutputWriter	  out = new POP3OutputWriter(lw);
		((StorageManager) smManager).mailReadBody(mhr, out);
		ivjtxtMailBody.setText(bos.toString());
	} catch (Throwable e) {
		// Any Throwable during the read, whatever its cause, shows this notice instead of an
		// error.
		ivjtxtMailBody.setText("[Mail deleted on server]");
	}
	// Puts the caret at 0 so the text area starts at the top of the body.
	ivjtxtMailBody.setCaretPosition(0);
}
public void dispose() {
	super.dispose();
}
/**
 * Return the btnCancel property value.
 * @return Button
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Button getbtnCancel() {
	// Lazy getter pattern used by every get method below. The component is created and configured
	// once, later calls return the cached instance, and a failure during creation is handed to
	// handleException.
	if (ivjbtnCancel == null) {
		try {
			ivjbtnCancel = new java.awt.Button();
			ivjbtnCancel.setName("btnCancel");
			// No ActionListener from this class is attached to Cancel; init() registers it with
			// stchng through registerBtnCancel.
			ivjbtnCancel.setLabel("Cancel");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjbtnCancel;
}
/**
 * Return the btnCleanup property value.
 * @return java.awt.Button
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Button getbtnCleanup() {
	if (ivjbtnCleanup == null) {
		try {
			ivjbtnCleanup = new java.awt.Button();
			ivjbtnCleanup.setName("btnCleanup");
			ivjbtnCleanup.setLabel("Start cleanup");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjbtnCleanup;
}
/**
 * Return the btnForceFetchmail property value.
 * @return java.awt.Button
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Button getbtnForceFetchmail() {
	if (ivjbtnForceFetchmail == null) {
		try {
			ivjbtnForceFetchmail = new java.awt.Button();
			ivjbtnForceFetchmail.setName("btnForceFetchmail");
			ivjbtnForceFetchmail.setLabel("Force Fetchmail");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjbtnForceFetchmail;
}
/**
 * Return the btnHelp property value.
 * @return Button
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Button getbtnHelp() {
	if (ivjbtnHelp == null) {
		try {
			ivjbtnHelp = new java.awt.Button();
			ivjbtnHelp.setName("btnHelp");
			ivjbtnHelp.setLabel("Help");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjbtnHelp;
}
/**
 * Return the btnReRead property value.
 * @return java.awt.Button
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Button getbtnReRead() {
	if (ivjbtnReRead == null) {
		try {
			ivjbtnReRead = new java.awt.Button();
			ivjbtnReRead.setName("btnReRead");
			ivjbtnReRead.setLabel("Reread ");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjbtnReRead;
}
/**
 * Return the btnUpdate property value.
 * @return Button
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Button getbtnUpdate() {
	if (ivjbtnUpdate == null) {
		try {
			ivjbtnUpdate = new java.awt.Button();
			ivjbtnUpdate.setName("btnUpdate");
			// Like Cancel, Update gets no listener here. init() passes it to stchng through
			// registerBtnStore, and stateChanged performs the store in state 5.
			ivjbtnUpdate.setLabel("Update");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjbtnUpdate;
}
private static void getBuilderData() {
}
/**
 * Return the chkMH_Deleted property value.
 * @return Checkbox
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Checkbox getchkMH_Deleted() {
	if (ivjchkMH_Deleted == null) {
		try {
			ivjchkMH_Deleted = new java.awt.Checkbox();
			ivjchkMH_Deleted.setName("chkMH_Deleted");
			ivjchkMH_Deleted.setLabel("Deleted");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjchkMH_Deleted;
}
/**
 * Return the chkMH_ExternalMail property value.
 * @return Checkbox
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Checkbox getchkMH_ExternalMail() {
	if (ivjchkMH_ExternalMail == null) {
		try {
			ivjchkMH_ExternalMail = new java.awt.Checkbox();
			ivjchkMH_ExternalMail.setName("chkMH_ExternalMail");
			ivjchkMH_ExternalMail.setLabel("External mail");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjchkMH_ExternalMail;
}
/**
 * Return the chkMH_HubMail property value.
 * @return java.awt.Checkbox
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Checkbox getchkMH_HubMail() {
	if (ivjchkMH_HubMail == null) {
		try {
			ivjchkMH_HubMail = new java.awt.Checkbox();
			ivjchkMH_HubMail.setName("chkMH_HubMail");
			ivjchkMH_HubMail.setLabel("Hub mail");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjchkMH_HubMail;
}
/**
 * Return the chkMH_Locked property value.
 * @return Checkbox
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Checkbox getchkMH_Locked() {
	if (ivjchkMH_Locked == null) {
		try {
			ivjchkMH_Locked = new java.awt.Checkbox();
			ivjchkMH_Locked.setName("chkMH_Locked");
			ivjchkMH_Locked.setLabel("Locked");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjchkMH_Locked;
}
/**
 * Return the chkMH_RelayMail property value.
 * @return Checkbox
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Checkbox getchkMH_RelayMail() {
	if (ivjchkMH_RelayMail == null) {
		try {
			ivjchkMH_RelayMail = new java.awt.Checkbox();
			ivjchkMH_RelayMail.setName("chkMH_RelayMail");
			ivjchkMH_RelayMail.setLabel("Relay mail");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjchkMH_RelayMail;
}
/**
 * Return the ConfigMailmanagerMenuBar property value.
 * @return MenuBar
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.MenuBar getConfigMailmanagerMenuBar() {
	if (ivjConfigMailmanagerMenuBar == null) {
		try {
			ivjConfigMailmanagerMenuBar = new java.awt.MenuBar();
			// Font style 1 is Font.BOLD at 12 points. The menu and its Quit item use the same
			// font.
			ivjConfigMailmanagerMenuBar.setFont(new java.awt.Font("dialog", 1, 12));
			ivjConfigMailmanagerMenuBar.add(getmnuFile());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjConfigMailmanagerMenuBar;
}
/**
 * Return the Label property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel() {
	if (ivjLabel == null) {
		try {
			ivjLabel = new java.awt.Label();
			ivjLabel.setName("Label");
			// Caption for the To field in row 2 of the details grid; Label1 to Label7 are the
			// other captions placed by getspnlDetails.
			ivjLabel.setText("Mail to");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel;
}
/**
 * Return the Label1 property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel1() {
	if (ivjLabel1 == null) {
		try {
			ivjLabel1 = new java.awt.Label();
			ivjLabel1.setName("Label1");
			ivjLabel1.setText("Size:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel1;
}
/**
 * Return the Label2 property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel2() {
	if (ivjLabel2 == null) {
		try {
			ivjLabel2 = new java.awt.Label();
			ivjLabel2.setName("Label2");
			ivjLabel2.setText("Mail from");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel2;
}
/**
 * Return the Label3 property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel3() {
	if (ivjLabel3 == null) {
		try {
			ivjLabel3 = new java.awt.Label();
			ivjLabel3.setName("Label3");
			ivjLabel3.setText("Retry count:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel3;
}
/**
 * Return the Label4 property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel4() {
	if (ivjLabel4 == null) {
		try {
			ivjLabel4 = new java.awt.Label();
			ivjLabel4.setName("Label4");
			ivjLabel4.setText("Next retry:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel4;
}
/**
 * Return the Label5 property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel5() {
	if (ivjLabel5 == null) {
		try {
			ivjLabel5 = new java.awt.Label();
			ivjLabel5.setName("Label5");
			ivjLabel5.setText("Received:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel5;
}
/**
 * Return the Label6 property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel6() {
	if (ivjLabel6 == null) {
		try {
			ivjLabel6 = new java.awt.Label();
			ivjLabel6.setName("Label6");
			ivjLabel6.setText("Fetched by user:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel6;
}
/**
 * Return the Label7 property value.
 * @return java.awt.Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getLabel7() {
	if (ivjLabel7 == null) {
		try {
			ivjLabel7 = new java.awt.Label();
			ivjLabel7.setName("Label7");
			ivjLabel7.setText("UIDL");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabel7;
}
/**
 * Return the lblMH_LockedTimeStamp property value.
 * @return java.awt.Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_LockedTimeStamp() {
	if (ivjlblMH_LockedTimeStamp == null) {
		try {
			ivjlblMH_LockedTimeStamp = new java.awt.Label();
			ivjlblMH_LockedTimeStamp.setName("lblMH_LockedTimeStamp");
			// Each "-" placeholder is replaced whenever copyMHRtoGUI runs, and that includes every
			// refreshMailList call.
			ivjlblMH_LockedTimeStamp.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_LockedTimeStamp;
}
/**
 * Return the lblMH_RetryCount property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_RetryCount() {
	if (ivjlblMH_RetryCount == null) {
		try {
			ivjlblMH_RetryCount = new java.awt.Label();
			ivjlblMH_RetryCount.setName("lblMH_RetryCount");
			ivjlblMH_RetryCount.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_RetryCount;
}
/**
 * Return the lblMH_Size property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_Size() {
	if (ivjlblMH_Size == null) {
		try {
			ivjlblMH_Size = new java.awt.Label();
			ivjlblMH_Size.setName("lblMH_Size");
			ivjlblMH_Size.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_Size;
}
/**
 * Return the lblMH_TimeFetched property value.
 * @return java.awt.Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_TimeFetched() {
	if (ivjlblMH_TimeFetched == null) {
		try {
			ivjlblMH_TimeFetched = new java.awt.Label();
			ivjlblMH_TimeFetched.setName("lblMH_TimeFetched");
			ivjlblMH_TimeFetched.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_TimeFetched;
}
/**
 * Return the lblMH_TimeNextRetry property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_TimeNextRetry() {
	if (ivjlblMH_TimeNextRetry == null) {
		try {
			ivjlblMH_TimeNextRetry = new java.awt.Label();
			ivjlblMH_TimeNextRetry.setName("lblMH_TimeNextRetry");
			ivjlblMH_TimeNextRetry.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_TimeNextRetry;
}
/**
 * Return the lblMH_TimeReceived property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_TimeReceived() {
	if (ivjlblMH_TimeReceived == null) {
		try {
			ivjlblMH_TimeReceived = new java.awt.Label();
			ivjlblMH_TimeReceived.setName("lblMH_TimeReceived");
			ivjlblMH_TimeReceived.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_TimeReceived;
}
/**
 * Return the lblMH_UIDL property value.
 * @return java.awt.Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblMH_UIDL() {
	if (ivjlblMH_UIDL == null) {
		try {
			ivjlblMH_UIDL = new java.awt.Label();
			ivjlblMH_UIDL.setName("lblMH_UIDL");
			ivjlblMH_UIDL.setText("-");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblMH_UIDL;
}
/**
 * Return the lblSummary property value.
 * @return Label
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Label getlblSummary() {
	if (ivjlblSummary == null) {
		try {
			ivjlblSummary = new java.awt.Label();
			ivjlblSummary.setName("lblSummary");
			// Replaced by the computed totals at the end of refreshMailList.
			ivjlblSummary.setText("Summary:");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlblSummary;
}
/**
 * Return the lstMails property value.
 * @return java.awt.List
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.List getlstMails() {
	if (ivjlstMails == null) {
		try {
			// A List built with a row count of 5 shows five visible rows and allows a single
			// selection, so getSelectedIndex yields one index or -1.
			ivjlstMails = new java.awt.List(5);
			ivjlstMails.setName("lstMails");
			// Font style 0 is Font.PLAIN, so list rows are not bold like the menu.
			ivjlstMails.setFont(new java.awt.Font("dialog", 0, 12));
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjlstMails;
}
/**
 * Return the mnuFile property value.
 * @return Menu
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Menu getmnuFile() {
	if (ivjmnuFile == null) {
		try {
			ivjmnuFile = new java.awt.Menu();
			ivjmnuFile.setFont(new java.awt.Font("dialog", 1, 12));
			ivjmnuFile.setLabel("File");
			// Quit is the menu's only item; actionPerformed matches it through getmnuQuit().
			ivjmnuFile.add(getmnuQuit());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjmnuFile;
}
/**
 * Return the mnuQuit property value.
 * @return MenuItem
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.MenuItem getmnuQuit() {
	if (ivjmnuQuit == null) {
		try {
			ivjmnuQuit = new java.awt.MenuItem();
			ivjmnuQuit.setFont(new java.awt.Font("dialog", 1, 12));
			ivjmnuQuit.setLabel("Quit");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjmnuQuit;
}
/**
 * Return the pnlAction property value.
 * @return java.awt.Panel
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.Panel getpnlAction() {
	java.awt.GridBagConstraints constraintsbtnCancel = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsbtnUpdate = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsbtnHelp = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsbtnReRead = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsbtnCleanup = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsbtnForceFetchmail = new java.awt.GridBagConstraints();
	if (ivjpnlAction == null) {
		try {
			ivjpnlAction = new java.awt.Panel();
			ivjpnlAction.setName("pnlAction");
			ivjpnlAction.setLayout(new java.awt.GridBagLayout());

			// Buttons form two rows. Row 0 holds Update, Cancel and Help in columns 0 to 2. Row 1
			// holds Reread in column 0, Cleanup spanning columns 1 and 2, and Force Fetchmail in
			// column 3.
			constraintsbtnCancel.gridx = 1; constraintsbtnCancel.gridy = 0;
			constraintsbtnCancel.gridwidth = 1; constraintsbtnCancel.gridheight = 1;
			constraintsbtnCancel.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsbtnCancel.anchor = java.awt.GridBagConstraints.WEST;
			constraintsbtnCancel.weightx = 0.0;
			constraintsbtnCancel.weighty = 0.0;
			// getpnlAction() here returns the panel already stored in ivjpnlAction, so this
			// recursive call does not build a second panel.
			getpnlAction().add(getbtnCancel(), constraintsbtnCancel);

			constraintsbtnUpdate.gridx = 0; constraintsbtnUpdate.gridy = 0;
			constraintsbtnUpdate.gridwidth = 1; constraintsbtnUpdate.gridheight = 1;
			constraintsbtnUpdate.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsbtnUpdate.anchor = java.awt.GridBagConstraints.WEST;
			constraintsbtnUpdate.weightx = 0.0;
			constraintsbtnUpdate.weighty = 0.0;
			getpnlAction().add(getbtnUpdate(), constraintsbtnUpdate);

			constraintsbtnHelp.gridx = 2; constraintsbtnHelp.gridy = 0;
			constraintsbtnHelp.gridwidth = 1; constraintsbtnHelp.gridheight = 1;
			constraintsbtnHelp.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsbtnHelp.anchor = java.awt.GridBagConstraints.WEST;
			constraintsbtnHelp.weightx = 0.0;
			constraintsbtnHelp.weighty = 0.0;
			getpnlAction().add(getbtnHelp(), constraintsbtnHelp);

			constraintsbtnReRead.gridx = 0; constraintsbtnReRead.gridy = 1;
			constraintsbtnReRead.gridwidth = 1; constraintsbtnReRead.gridheight = 1;
			constraintsbtnReRead.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsbtnReRead.anchor = java.awt.GridBagConstraints.WEST;
			constraintsbtnReRead.weightx = 0.0;
			constraintsbtnReRead.weighty = 0.0;
			getpnlAction().add(getbtnReRead(), constraintsbtnReRead);

			constraintsbtnCleanup.gridx = 1; constraintsbtnCleanup.gridy = 1;
			constraintsbtnCleanup.gridwidth = 2; constraintsbtnCleanup.gridheight = 1;
			constraintsbtnCleanup.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsbtnCleanup.anchor = java.awt.GridBagConstraints.WEST;
			constraintsbtnCleanup.weightx = 0.0;
			constraintsbtnCleanup.weighty = 0.0;
			getpnlAction().add(getbtnCleanup(), constraintsbtnCleanup);

			constraintsbtnForceFetchmail.gridx = 3; constraintsbtnForceFetchmail.gridy = 1;
			constraintsbtnForceFetchmail.gridwidth = 1; constraintsbtnForceFetchmail.gridheight = 1;
			// Force Fetchmail sets no fill, so it keeps its preferred width centered in its cell,
			// while the other buttons stretch horizontally.
			constraintsbtnForceFetchmail.anchor = java.awt.GridBagConstraints.CENTER;
			constraintsbtnForceFetchmail.weightx = 0.0;
			constraintsbtnForceFetchmail.weighty = 0.0;
			getpnlAction().add(getbtnForceFetchmail(), constraintsbtnForceFetchmail);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjpnlAction;
}
/**
 * Return the spnlContent property value.
 * @return StructurePanel
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private StructurePanel getspnlContent() {
	if (ivjspnlContent == null) {
		try {
			ivjspnlContent = new StructurePanel();
			ivjspnlContent.setName("spnlContent");
			ivjspnlContent.setBorderText("Content (First 50 lines)");
			ivjspnlContent.setLayout(new java.awt.BorderLayout());
			// The body text area takes the whole center of the bordered panel, so it grows with
			// the window.
			getspnlContent().add(gettxtMailBody(), "Center");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjspnlContent;
}
/**
 * Return the spnlDetails property value.
 * @return StructurePanel
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private StructurePanel getspnlDetails() {
	java.awt.GridBagConstraints constraintschkMH_RelayMail = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintschkMH_ExternalMail = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintschkMH_Deleted = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintschkMH_Locked = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_LockedTimeStamp = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_Size = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel1 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintstxtMH_MailTo = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel2 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintstxtMH_MailFrom = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel3 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_RetryCount = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel4 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_TimeNextRetry = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel5 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_TimeReceived = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel6 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_TimeFetched = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsLabel7 = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintslblMH_UIDL = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintspnlAction = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintschkMH_HubMail = new java.awt.GridBagConstraints();
	if (ivjspnlDetails == null) {
		try {
			ivjspnlDetails = new StructurePanel();
			ivjspnlDetails.setName("spnlDetails");
			ivjspnlDetails.setLayout(new java.awt.GridBagLayout());
			ivjspnlDetails.setBorderText("Details");

			// Details grid by row: 0 UIDL; 1 Mail from; 2 Mail to; 3 the Relay, External, Deleted
			// and Locked checkboxes plus the lock timestamp across columns 4 and 5; 4 Hub mail and
			// fetch time; 5 size, received time and the action panel, which spans rows 5 and 6; 6
			// retry count and next retry time.
			constraintschkMH_RelayMail.gridx = 0; constraintschkMH_RelayMail.gridy = 3;
			constraintschkMH_RelayMail.gridwidth = 1; constraintschkMH_RelayMail.gridheight = 1;
			constraintschkMH_RelayMail.fill = java.awt.GridBagConstraints.BOTH;
			constraintschkMH_RelayMail.anchor = java.awt.GridBagConstraints.EAST;
			constraintschkMH_RelayMail.weightx = 0.0;
			constraintschkMH_RelayMail.weighty = 0.0;
			getspnlDetails().add(getchkMH_RelayMail(), constraintschkMH_RelayMail);

			constraintschkMH_ExternalMail.gridx = 1; constraintschkMH_ExternalMail.gridy = 3;
			constraintschkMH_ExternalMail.gridwidth = 1; constraintschkMH_ExternalMail.gridheight = 1;
			constraintschkMH_ExternalMail.fill = java.awt.GridBagConstraints.BOTH;
			constraintschkMH_ExternalMail.anchor = java.awt.GridBagConstraints.EAST;
			constraintschkMH_ExternalMail.weightx = 0.0;
			constraintschkMH_ExternalMail.weighty = 0.0;
			getspnlDetails().add(getchkMH_ExternalMail(), constraintschkMH_ExternalMail);

			constraintschkMH_Deleted.gridx = 2; constraintschkMH_Deleted.gridy = 3;
			constraintschkMH_Deleted.gridwidth = 1; constraintschkMH_Deleted.gridheight = 1;
			constraintschkMH_Deleted.fill = java.awt.GridBagConstraints.BOTH;
			constraintschkMH_Deleted.anchor = java.awt.GridBagConstraints.EAST;
			constraintschkMH_Deleted.weightx = 0.0;
			constraintschkMH_Deleted.weighty = 0.0;
			getspnlDetails().add(getchkMH_Deleted(), constraintschkMH_Deleted);

			constraintschkMH_Locked.gridx = 3; constraintschkMH_Locked.gridy = 3;
			constraintschkMH_Locked.gridwidth = 1; constraintschkMH_Locked.gridheight = 1;
			constraintschkMH_Locked.fill = java.awt.GridBagConstraints.BOTH;
			constraintschkMH_Locked.anchor = java.awt.GridBagConstraints.EAST;
			// Locked, the From field and the UIDL label are the only components here with a
			// nonzero weightx (0.1 each), so extra panel width goes to the columns they occupy.
			constraintschkMH_Locked.weightx = 0.1;
			constraintschkMH_Locked.weighty = 0.0;
			getspnlDetails().add(getchkMH_Locked(), constraintschkMH_Locked);

			constraintslblMH_LockedTimeStamp.gridx = 4; constraintslblMH_LockedTimeStamp.gridy = 3;
			constraintslblMH_LockedTimeStamp.gridwidth = 2; constraintslblMH_LockedTimeStamp.gridheight = 1;
			constraintslblMH_LockedTimeStamp.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_LockedTimeStamp.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_LockedTimeStamp.weightx = 0.0;
			constraintslblMH_LockedTimeStamp.weighty = 0.0;
			// An ipadx of 100 makes the label at least 100 pixels wider than its minimum, leaving
			// room for a formatted date once the "-" is replaced.
			constraintslblMH_LockedTimeStamp.ipadx = 100;
			getspnlDetails().add(getlblMH_LockedTimeStamp(), constraintslblMH_LockedTimeStamp);

			constraintslblMH_Size.gridx = 1; constraintslblMH_Size.gridy = 5;
			constraintslblMH_Size.gridwidth = 1; constraintslblMH_Size.gridheight = 1;
			constraintslblMH_Size.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_Size.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_Size.weightx = 0.0;
			constraintslblMH_Size.weighty = 0.0;
			getspnlDetails().add(getlblMH_Size(), constraintslblMH_Size);

			constraintsLabel1.gridx = 0; constraintsLabel1.gridy = 5;
			constraintsLabel1.gridwidth = 1; constraintsLabel1.gridheight = 1;
			constraintsLabel1.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel1.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel1.weightx = 0.0;
			constraintsLabel1.weighty = 0.0;
			getspnlDetails().add(getLabel1(), constraintsLabel1);

			constraintsLabel.gridx = 0; constraintsLabel.gridy = 2;
			constraintsLabel.gridwidth = 1; constraintsLabel.gridheight = 1;
			constraintsLabel.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel.weightx = 0.0;
			constraintsLabel.weighty = 0.0;
			getspnlDetails().add(getLabel(), constraintsLabel);

			constraintstxtMH_MailTo.gridx = 1; constraintstxtMH_MailTo.gridy = 2;
			// The address fields span five columns, so they reach from column 1 to the right edge
			// of the grid.
			constraintstxtMH_MailTo.gridwidth = 5; constraintstxtMH_MailTo.gridheight = 1;
			constraintstxtMH_MailTo.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintstxtMH_MailTo.anchor = java.awt.GridBagConstraints.WEST;
			constraintstxtMH_MailTo.weightx = 0.0;
			constraintstxtMH_MailTo.weighty = 0.0;
			getspnlDetails().add(gettxtMH_MailTo(), constraintstxtMH_MailTo);

			constraintsLabel2.gridx = 0; constraintsLabel2.gridy = 1;
			constraintsLabel2.gridwidth = 1; constraintsLabel2.gridheight = 1;
			constraintsLabel2.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel2.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel2.weightx = 0.0;
			constraintsLabel2.weighty = 0.0;
			getspnlDetails().add(getLabel2(), constraintsLabel2);

			constraintstxtMH_MailFrom.gridx = 1; constraintstxtMH_MailFrom.gridy = 1;
			constraintstxtMH_MailFrom.gridwidth = 5; constraintstxtMH_MailFrom.gridheight = 1;
			constraintstxtMH_MailFrom.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintstxtMH_MailFrom.anchor = java.awt.GridBagConstraints.WEST;
			constraintstxtMH_MailFrom.weightx = 0.1;
			constraintstxtMH_MailFrom.weighty = 0.0;
			getspnlDetails().add(gettxtMH_MailFrom(), constraintstxtMH_MailFrom);

			constraintsLabel3.gridx = 0; constraintsLabel3.gridy = 6;
			constraintsLabel3.gridwidth = 1; constraintsLabel3.gridheight = 1;
			constraintsLabel3.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel3.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel3.weightx = 0.0;
			constraintsLabel3.weighty = 0.0;
			getspnlDetails().add(getLabel3(), constraintsLabel3);

			constraintslblMH_RetryCount.gridx = 1; constraintslblMH_RetryCount.gridy = 6;
			constraintslblMH_RetryCount.gridwidth = 1; constraintslblMH_RetryCount.gridheight = 1;
			constraintslblMH_RetryCount.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_RetryCount.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_RetryCount.weightx = 0.0;
			constraintslblMH_RetryCount.weighty = 0.0;
			getspnlDetails().add(getlblMH_RetryCount(), constraintslblMH_RetryCount);

			constraintsLabel4.gridx = 2; constraintsLabel4.gridy = 6;
			constraintsLabel4.gridwidth = 1; constraintsLabel4.gridheight = 1;
			constraintsLabel4.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel4.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel4.weightx = 0.0;
			constraintsLabel4.weighty = 0.0;
			getspnlDetails().add(getLabel4(), constraintsLabel4);

			constraintslblMH_TimeNextRetry.gridx = 3; constraintslblMH_TimeNextRetry.gridy = 6;
			constraintslblMH_TimeNextRetry.gridwidth = 1; constraintslblMH_TimeNextRetry.gridheight = 1;
			constraintslblMH_TimeNextRetry.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_TimeNextRetry.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_TimeNextRetry.weightx = 0.0;
			constraintslblMH_TimeNextRetry.weighty = 0.0;
			getspnlDetails().add(getlblMH_TimeNextRetry(), constraintslblMH_TimeNextRetry);

			constraintsLabel5.gridx = 2; constraintsLabel5.gridy = 5;
			constraintsLabel5.gridwidth = 1; constraintsLabel5.gridheight = 1;
			constraintsLabel5.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel5.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel5.weightx = 0.0;
			constraintsLabel5.weighty = 0.0;
			getspnlDetails().add(getLabel5(), constraintsLabel5);

			constraintslblMH_TimeReceived.gridx = 3; constraintslblMH_TimeReceived.gridy = 5;
			constraintslblMH_TimeReceived.gridwidth = 1; constraintslblMH_TimeReceived.gridheight = 1;
			constraintslblMH_TimeReceived.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_TimeReceived.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_TimeReceived.weightx = 0.0;
			constraintslblMH_TimeReceived.weighty = 0.0;
			getspnlDetails().add(getlblMH_TimeReceived(), constraintslblMH_TimeReceived);

			constraintsLabel6.gridx = 2; constraintsLabel6.gridy = 4;
			constraintsLabel6.gridwidth = 1; constraintsLabel6.gridheight = 1;
			constraintsLabel6.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel6.anchor = java.awt.GridBagConstraints.WEST;
			constraintsLabel6.weightx = 0.0;
			constraintsLabel6.weighty = 0.0;
			getspnlDetails().add(getLabel6(), constraintsLabel6);

			constraintslblMH_TimeFetched.gridx = 3; constraintslblMH_TimeFetched.gridy = 4;
			constraintslblMH_TimeFetched.gridwidth = 1; constraintslblMH_TimeFetched.gridheight = 1;
			constraintslblMH_TimeFetched.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_TimeFetched.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_TimeFetched.weightx = 0.0;
			constraintslblMH_TimeFetched.weighty = 0.0;
			getspnlDetails().add(getlblMH_TimeFetched(), constraintslblMH_TimeFetched);

			constraintsLabel7.gridx = 0; constraintsLabel7.gridy = 0;
			constraintsLabel7.gridwidth = 1; constraintsLabel7.gridheight = 1;
			constraintsLabel7.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintsLabel7.anchor = java.awt.GridBagConstraints.CENTER;
			constraintsLabel7.weightx = 0.0;
			constraintsLabel7.weighty = 0.0;
			getspnlDetails().add(getLabel7(), constraintsLabel7);

			constraintslblMH_UIDL.gridx = 1; constraintslblMH_UIDL.gridy = 0;
			constraintslblMH_UIDL.gridwidth = 5; constraintslblMH_UIDL.gridheight = 1;
			constraintslblMH_UIDL.fill = java.awt.GridBagConstraints.HORIZONTAL;
			constraintslblMH_UIDL.anchor = java.awt.GridBagConstraints.WEST;
			constraintslblMH_UIDL.weightx = 0.1;
			constraintslblMH_UIDL.weighty = 0.0;
			getspnlDetails().add(getlblMH_UIDL(), constraintslblMH_UIDL);

			constraintspnlAction.gridx = 5; constraintspnlAction.gridy = 5;
			// The action panel spans rows 5 and 6 at column 5 with vertical fill, so its two
			// button rows sit beside the size and time rows.
			constraintspnlAction.gridwidth = 1; constraintspnlAction.gridheight = 2;
			constraintspnlAction.fill = java.awt.GridBagConstraints.VERTICAL;
			constraintspnlAction.anchor = java.awt.GridBagConstraints.CENTER;
			constraintspnlAction.weightx = 0.0;
			constraintspnlAction.weighty = 0.0;
			getspnlDetails().add(getpnlAction(), constraintspnlAction);

			constraintschkMH_HubMail.gridx = 0; constraintschkMH_HubMail.gridy = 4;
			constraintschkMH_HubMail.gridwidth = 1; constraintschkMH_HubMail.gridheight = 1;
			constraintschkMH_HubMail.fill = java.awt.GridBagConstraints.BOTH;
			constraintschkMH_HubMail.anchor = java.awt.GridBagConstraints.EAST;
			constraintschkMH_HubMail.weightx = 0.0;
			constraintschkMH_HubMail.weighty = 0.0;
			getspnlDetails().add(getchkMH_HubMail(), constraintschkMH_HubMail);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjspnlDetails;
}
/**
 * Return the spnlMailList property value.
 * @return StructurePanel
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private StructurePanel getspnlMailList() {
	if (ivjspnlMailList == null) {
		try {
			ivjspnlMailList = new StructurePanel();
			ivjspnlMailList.setName("spnlMailList");
			ivjspnlMailList.setBorderText("Mails");
			ivjspnlMailList.setLayout(new java.awt.BorderLayout());
			getspnlMailList().add(getlstMails(), "Center");
			// The summary label sits directly under the list in the same bordered panel.
			getspnlMailList().add(getlblSummary(), "South");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjspnlMailList;
}
/**
 * Return the txtMailBody property value.
 * @return java.awt.TextArea
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.TextArea gettxtMailBody() {
	if (ivjtxtMailBody == null) {
		try {
			ivjtxtMailBody = new java.awt.TextArea();
			ivjtxtMailBody.setName("txtMailBody");
			ivjtxtMailBody.setFont(new java.awt.Font("dialog", 0, 12));
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjtxtMailBody;
}
/**
 * Return the txtMH_MailFrom property value.
 * @return TextField
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.TextField gettxtMH_MailFrom() {
	if (ivjtxtMH_MailFrom == null) {
		try {
			ivjtxtMH_MailFrom = new java.awt.TextField();
			ivjtxtMH_MailFrom.setName("txtMH_MailFrom");
			ivjtxtMH_MailFrom.setText("");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjtxtMH_MailFrom;
}
/**
 * Return the txtMH_MailTo property value.
 * @return TextField
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private java.awt.TextField gettxtMH_MailTo() {
	if (ivjtxtMH_MailTo == null) {
		try {
			ivjtxtMH_MailTo = new java.awt.TextField();
			ivjtxtMH_MailTo.setName("txtMH_MailTo");
			ivjtxtMH_MailTo.setText("");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjtxtMH_MailTo;
}
/**
 * Passes exceptions on to the superclass handler.
 * @param e java.lang.Throwable
 */
public void handleException(java.lang.Throwable e) {
	// Have to call superclass
	super.handleException(e);
}
/**
 * Registers the fields and buttons with the state change handler.
 */
protected void init() {
	logContext.write("# Mail manager init");
	// stchng is configured only after super.init() returns.
	super.init();

	stchng.setName("MailManager");
	stchng.addStateChangeListener(this);
	// The list is registered as key field and the editable fields as change triggers. What states
	// they produce is decided by stchng; this class reacts only to states 5 and 6 in stateChanged.
	stchng.registerKeyField(ivjlstMails);
	stchng.registerChangeTrigger(ivjtxtMH_MailFrom);
	stchng.registerChangeTrigger(ivjtxtMH_MailTo);
	stchng.registerChangeTrigger(ivjchkMH_Deleted);
	stchng.registerChangeTrigger(ivjchkMH_ExternalMail);
	stchng.registerChangeTrigger(ivjchkMH_Locked);
	stchng.registerChangeTrigger(ivjchkMH_RelayMail);
	stchng.registerChangeTrigger(ivjchkMH_HubMail);
	stchng.registerBtnCancel(ivjbtnCancel);
	stchng.registerBtnStore(ivjbtnUpdate);

	// Starts in browse mode. refreshMailList and stateChanged return to it after each reload or
	// store.
	stchng.doBrowse();
	logContext.write("# Mail manager ready");
}
private void initConnections() {
	// Fetching components through the getters makes the listeners attach to the same instances
	// that actionPerformed compares against. Update, Cancel and the editable fields get no
	// listener here.
	getmnuQuit().addActionListener(this);
	this.addWindowListener(this);
	getlstMails().addItemListener(this);
	getbtnHelp().addActionListener(this);
	getbtnReRead().addActionListener(this);
	getbtnCleanup().addActionListener(this);
	getbtnForceFetchmail().addActionListener(this);
}
/**
 * Initialize the class.
 */
/* WARNING: THIS METHOD WILL BE REGENERATED. */
private void initialize() {
	java.awt.GridBagConstraints constraintsspnlDetails = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsspnlMailList = new java.awt.GridBagConstraints();
	java.awt.GridBagConstraints constraintsspnlContent = new java.awt.GridBagConstraints();
	setName("ConfigMailmanager");
	setMenuBar(getConfigMailmanagerMenuBar());
	setLayout(new java.awt.GridBagLayout());
	// The frame is 807 by 560 pixels. The list goes in grid row 0, the details in row 1 and the
	// body in row 2.
	setSize(807, 560);
	setTitle("Mail manager");

	constraintsspnlDetails.gridx = 0; constraintsspnlDetails.gridy = 1;
	constraintsspnlDetails.gridwidth = 1; constraintsspnlDetails.gridheight = 1;
	constraintsspnlDetails.fill = java.awt.GridBagConstraints.BOTH;
	constraintsspnlDetails.anchor = java.awt.GridBagConstraints.WEST;
	constraintsspnlDetails.weightx = 0.1;
	constraintsspnlDetails.weighty = 0.0;
	add(getspnlDetails(), constraintsspnlDetails);

	constraintsspnlMailList.gridx = 0; constraintsspnlMailList.gridy = 0;
	constraintsspnlMailList.gridwidth = 1; constraintsspnlMailList.gridheight = 1;
	constraintsspnlMailList.fill = java.awt.GridBagConstraints.BOTH;
	constraintsspnlMailList.anchor = java.awt.GridBagConstraints.WEST;
	constraintsspnlMailList.weightx = 0.0;
	// Only the list (0.1) and the body (0.15) carry vertical weight. Extra height therefore splits
	// 0.1 to 0.15, that is 40 % to the list and 60 % to the body, while the details panel keeps
	// its preferred height.
	constraintsspnlMailList.weighty = 0.1;
	add(getspnlMailList(), constraintsspnlMailList);

	constraintsspnlContent.gridx = 0; constraintsspnlContent.gridy = 2;
	constraintsspnlContent.gridwidth = 1; constraintsspnlContent.gridheight = 1;
	constraintsspnlContent.fill = java.awt.GridBagConstraints.BOTH;
	constraintsspnlContent.anchor = java.awt.GridBagConstraints.WEST;
	constraintsspnlContent.weightx = 0.0;
	constraintsspnlContent.weighty = 0.15;
	add(getspnlContent(), constraintsspnlContent);
	// Listeners are wired before init() so that the components are complete and connected when
	// stchng first puts the window into browse mode.
	initConnections();
	init();
}
public void itemStateChanged(ItemEvent e) {
	if (e.getSource() == getlstMails()) {
		connEtoC3(e);
	}
}
/**
 * Shows the selected mail, or an empty record for separator lines.
 */
public void lstMails_ItemStateChanged() {
	MailHeaderRecord mhr = null;
	// An index of -1 means nothing is selected. Separator and summary rows are Strings in
	// vecMails, so they fall through to a fresh record, which clears the details.
	int i = ivjlstMails.getSelectedIndex();

	if (i != -1) {
		Object o = vecMails.elementAt(i);
		if (o instanceof MailHeaderRecord)
			mhr = (MailHeaderRecord) o;
	}
	if (mhr == null)
		copyMHRtoGUI(new MailHeaderRecord());
	else
		copyMHRtoGUI(mhr);
}
/**
 * Starts the application.
 * @param args an array of command-line arguments
 */
public static void main(java.lang.String[] args) {
	// Standalone start. If a window-closer class can be loaded by name, one is constructed by
	// reflection for this frame. Any failure there is ignored and the frame is shown anyway.
	try {
		ConfigMailmanager aConfigMailmanager;
		aConfigMailmanager = new ConfigMailmanager();
		try {
			Class aCloserClass;
			aCloserClass = Class.forName("com.ibm.uvm.abt.edit.WindowCloser");
			Class[] parmTypes = { java.awt.Window.class };
			Object[] parms = {aConfigMailmanager};
			java.lang.reflect.Constructor aCtor = aCloserClass.getConstructor(parmTypes);
			aCtor.newInstance(parms);
		} catch (java.lang.Throwable exc) {};
		// This goes through the overridden setVisible, so the privilege check still applies and
		// the frame may stay hidden.
		aConfigMailmanager.setVisible(true);
	} catch (java.lang.Throwable exception) {
		// Failures during construction or showing print a message to standard error and the stack
		// trace to standard output.
		System.err.println("In main() von net.welvora.mta.admin.awt.ConfigFrame trat eine Ausnahmebedingung auf");
		exception.printStackTrace(System.out);
	}
}
public void mnuQuit_ActionEvents() {
	// Goes through the overridden setVisible; with false, the list is not refreshed.
	setVisible(false);
}
/**
 * This method will be called as soon as there was an event in MTA
 * @param a single event
 * @see MTAEvent
 */
public void mtaEvent(MTAEvent e) {
	// When intRM_Privilege holds one of the listed levels after a privilege change, the window is
	// hidden and the event is not passed on. Other events, and other levels, reach super.mtaEvent.
	if (e instanceof PrivilegeChanged) {
		switch (intRM_Privilege) {
		case UserRecord.PRIVILEGE_NONE:
		case UserRecord.PRIVILEGE_USER:
		case UserRecord.PRIVILEGE_POWERUSER:
		case UserRecord.PRIVILEGE_DOMAINADMIN:
		case UserRecord.PRIVILEGE_SYSTEMADMIN:
			// these privileges may not use the mail manager
			super.setVisible(false);
			return;
		}
	}
	super.mtaEvent(e);
}
/**
 * Reloads all mail headers from the server and lists them grouped by domain and user.
 */
void refreshMailList() {
	// The list, body and details are cleared even when the window is hidden; the server is only
	// queried while it is visible. setVisible(true) calls super.setVisible first, so isVisible is
	// already true when this runs.
	ivjlstMails.removeAll();
	ivjtxtMailBody.setText("");
	copyMHRtoGUI(new MailHeaderRecord());
	if (isVisible() == false)
		return;
	// These progress rows are removed again by removeAll before the final rows are added.
	ivjlstMails.add("Retrieving mails ...");
	vecMails = ((StorageManager) smManager).mailGetAllHeaders();
	ivjlstMails.add("Sorting " + vecMails.size() + " mails ...");
	// The separator pass relies on this order because it compares each mail only with the one
	// before it. Mails of one domain and one recipient must be adjacent, and once an external mail
	// has been seen no further separators or counts are produced.
	HelperSort.quick(vecMails, new SortMessageHeader());
	// Insert rows
	String strOldDomain = "";
	// Each pointer holds the vecMails index of the current domain or user header row, so its count
	// can be appended once the group ends; -1 means no header yet. Inserts happen only at the
	// current index, which always lies after both pointers, so they stay valid.
	int    intPtrDomain = -1;
	int	   intCntDomain = 0;
	String strOldUser   = "";
	int    intPtrUser   = -1;
	int    intCntUser   = 0;
	boolean blnOutbound = false;
	for (int i = 0; i < vecMails.size(); i++) {
		MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(i);
		// main seperator into incoming and outgoing mail
		if (mhr.getExternalMail() & !blnOutbound) {
			blnOutbound = true;
			vecMails.insertElementAt("", i); i++;
			vecMails.insertElementAt("# # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # Outgoing mails", i);
			i++;
		} else if (!blnOutbound) {
			// domain seperator
			String strThisDomain = HelperExtract.splitUserName_getDomain(mhr.getEnvelopeTo_Redirected()[0]);
			// Example with sorted a@x, b@x, c@y. Before c@y, rows 0 to 4 are +x, -a, a, -b, b. At
			// c@y (index 5), row 0 becomes "... x / 2 Mails in domain", a blank goes in at 5 and
			// the y header at 6. Then row 3 gets "/ 1 for user", the c@y header goes in at 7, and
			// c@y itself lands at 8.
			if (!strThisDomain.equals(strOldDomain)) {
				// save old summary
				if (intPtrDomain != -1) {
					String s = (String) vecMails.elementAt(intPtrDomain);
					s += " / " + intCntDomain + " Mails in domain";
					vecMails.setElementAt(s, intPtrDomain);
					intCntDomain = 0;
				}
				// No blank row is put before the very first domain header, so it sits at index 0.
				if (i > 0) {
					vecMails.insertElementAt("", i); // intermediate blank
					i++;
				}
				vecMails.insertElementAt("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ " + strThisDomain, i);
				intPtrDomain = i;
				i++;
				strOldDomain = strThisDomain;
			}
			// user seperator
			String strThisUser = mhr.getEnvelopeTo_Redirected()[0];
			// User header rows get no blank line before them. The count is appended when the next
			// different recipient, or the end of the list, closes the group.
			if (!strThisUser.equals(strOldUser)) {
				// save old summary
				if (intPtrUser != -1) {
					String s = (String) vecMails.elementAt(intPtrUser);
					s += " / " + intCntUser + " for user";
					vecMails.setElementAt(s, intPtrUser);
					intCntUser = 0;
				}
				vecMails.insertElementAt("- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - " + strThisUser, i);
				intPtrUser = i;
				strOldUser = strThisUser;
				i++;
			}
			// Only incoming mails that reach this point are counted. The mail that opened the
			// outgoing section, and all later ones, belong to no group.
			intCntUser++;
			intCntDomain++;
		}
	}
	// save last summaries
	if (intPtrDomain != -1) {
		String s = (String) vecMails.elementAt(intPtrDomain);
		s += " / " + intCntDomain + " Mails in domain";
		vecMails.setElementAt(s, intPtrDomain);
		intCntDomain = 0;
	}
	if (intPtrUser != -1) {
		String s = (String) vecMails.elementAt(intPtrUser);
		s += " / " + intCntUser + " for user";
		vecMails.setElementAt(s, intPtrUser);
		intCntUser = 0;
	}
	// Move to screen
	ivjlstMails.removeAll();
	int intMailsTotal    = 0;
	int intMailsDeleted  = 0;
	int intMailsExternal = 0;
	int intMailsHub      = 0;
	for (int i = 0; i < vecMails.size(); i++) {
		Object o = vecMails.elementAt(i);
		// Only MailHeaderRecord entries are counted. The deleted, external and hub counts can
		// overlap, because one mail may carry several flags.
		if (o instanceof MailHeaderRecord) {
			MailHeaderRecord mhr = (MailHeaderRecord) o;
			intMailsTotal++;
			if (mhr.getMailDeleted())
				intMailsDeleted++;
			if (mhr.getExternalMail())
				intMailsExternal++;
			if (mhr.getIsHubMail())
				intMailsHub++;
			ivjlstMails.add(mhr.toString());
		} else
			ivjlstMails.add((String) o);
	}
	ivjlblSummary.setText("Summary: " + intMailsTotal + " total, " + intMailsDeleted + " deleted, " + intMailsExternal + " external, " + intMailsHub + " hubmail");
	if (ivjlstMails.getItemCount() > 0) {
		// The handler is called directly after select(0) so the details match row 0; when that row
		// is a separator, an empty record is shown. stchng is then told whether any row exists.
		ivjlstMails.select(0);
		lstMails_ItemStateChanged();
		stchng.setRecordExists(true);
	} else
		stchng.setRecordExists(false);
	stchng.doBrowse();
}
/**
 * Sets the visibility of the window.
 */
public void setVisible(boolean b) {
	// The listed privilege levels keep the window hidden whatever b is. Any other value of
	// intRM_Privilege shows or hides as asked, and showing reloads the list. super.setVisible is
	// used so this override is not entered again.
	switch (intRM_Privilege) {
	case UserRecord.PRIVILEGE_NONE:
	case UserRecord.PRIVILEGE_USER:
	case UserRecord.PRIVILEGE_POWERUSER:
	case UserRecord.PRIVILEGE_DOMAINADMIN:
	case UserRecord.PRIVILEGE_SYSTEMADMIN:
		// these privileges may not use the mail manager
		super.setVisible(false);
		break;
	default:
		super.setVisible(b);
		if (b) {
			// The refresh runs after super.setVisible(true) because refreshMailList skips the
			// server read while the window is not visible.
			refreshMailList();
		}
		break;
	}
}
/**
 * Stores the edited mail (state 5) or redisplays the selection (state 6).
 */
public void stateChanged(StateChangeEvent e) {
	switch (e.getState()) {
	case 5:
		int i = ivjlstMails.getSelectedIndex();
		// Nothing is stored when no row is selected or the selected row is a separator String.
		if (i == -1 || !(vecMails.elementAt(i) instanceof MailHeaderRecord))
			return;
		MailHeaderRecord mhrOld = (MailHeaderRecord) vecMails.elementAt(i);
		// The form is copied into a clone, so mailMove receives both the unchanged original and
		// the edited copy.
		MailHeaderRecord mhrNew = (MailHeaderRecord) mhrOld.clone();
		copyGUItoMHR(mhrNew);
		((StorageManager) smManager).mailMove(mhrOld, mhrNew);
		// Reloading from the server makes the list show the stored result; the selection returns
		// to row 0 with empty details.
		refreshMailList();
		stchng.doBrowse();
		break;
	case 6:
		// Redisplaying the still-selected record from vecMails overwrites any unsaved edits in the
		// form.
		lstMails_ItemStateChanged();
		stchng.doBrowse();
		break;
	}
}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowActivated(java.awt.event.WindowEvent e) {};
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowClosed(java.awt.event.WindowEvent e) {};
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowClosing(java.awt.event.WindowEvent e) {
	// The frame is registered as its own window listener in initConnections; only closing events
	// from this frame hide it.
	if (e.getSource() == ConfigMailmanager.this) 
		connEtoC2(e);
};
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowDeactivated(java.awt.event.WindowEvent e) {};
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowDeiconified(java.awt.event.WindowEvent e) {};
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowIconified(java.awt.event.WindowEvent e) {};
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowOpened(java.awt.event.WindowEvent e) {};
}
