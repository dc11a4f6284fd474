package net.welvora.mta.admin.awt;

import de.norvania.util.LogContext;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.storage.RemoteStorageManager_Client;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.UserRecord;

/**
 * Base of the admin windows. The remote session (smManager, intRM_Privilege, strRM_UserName) is
 * shared by all windows; the first init() without a session asks for it in a modal logon dialog.
 * The constructor builds nothing, since the subclasses build their components after it returns.
 */
public class ConfigFrame extends Frame implements MTAEventListener {
	protected static Object smManager = null;
	protected static int intRM_Privilege = UserRecord.PRIVILEGE_NONE;
	protected static String strRM_UserName = "";
	protected static Hashtable hshSlaves = new Hashtable();
	protected static HelpFrame frmHelp = null;
	protected static LogContext logContext = new LogContext();

	protected StateTrans stchng = new StateTrans();

	public ConfigFrame() {
		super();
	}

	/**
	 * Registers the window and logs on when there is no session yet.
	 */
	protected void init() {
		if (frmHelp == null)
			frmHelp = new HelpFrame();
		hshSlaves.put(getName(), this);
		MTAEventQueue.addListener(this);
		if (smManager == null)
			logon();
	}

	/**
	 * Modal dialog for server, user and password. OK stays in the dialog until the server accepts
	 * the logon; Cancel leaves without a session.
	 */
	void logon() {
		final Dialog dlg = new Dialog(this, "Logon", true);
		final TextField txtServer = new TextField(Configuration.getConfig().strRemote_Host, 24);
		final TextField txtUser = new TextField(24);
		final TextField txtPass = new TextField(24);
		final Label lblError = new Label();
		Button btnOK = new Button("OK");
		Button btnCancel = new Button("Cancel");
		dlg.setName("dlgLogon");
		txtServer.setName("txtLogon_Server");
		txtUser.setName("txtLogon_User");
		txtPass.setName("txtLogon_Password");
		txtPass.setEchoChar('*');
		lblError.setName("lblLogon_Error");
		lblError.setForeground(Color.red);
		btnOK.setName("btnLogon_OK");
		btnCancel.setName("btnLogon_Cancel");
		dlg.setLayout(new GridLayout(0, 2));
		dlg.add(new Label("Server (host:port)"));
		dlg.add(txtServer);
		dlg.add(new Label("User"));
		dlg.add(txtUser);
		dlg.add(new Label("Password"));
		dlg.add(txtPass);
		dlg.add(lblError);
		dlg.add(new Label());
		dlg.add(btnOK);
		dlg.add(btnCancel);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RemoteStorageManager_Client rsm = new RemoteStorageManager_Client();
				int intResult;
				rsm.setLogContext(logContext);
				lblError.setText("");
				try {
					intResult = rsm.connectToServer(txtServer.getText(), txtUser.getText(), txtPass.getText());
				} catch (Throwable t) {
					lblError.setText("Cannot connect");
					return;
				}
				if (intResult < 0) {
					rsm.dispose();
					lblError.setText("Logon refused");
					return;
				}
				smManager = rsm;
				intRM_Privilege = intResult;
				strRM_UserName = txtUser.getText();
				dlg.setVisible(false);
				MTAEventQueue.postEvent(new PrivilegeChanged());
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
			}
		});
		dlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dlg.setVisible(false);
			}
		});
		dlg.pack();
		windowPos_load(dlg);
		dlg.setVisible(true);
		dlg.dispose();
	}

	public void mtaEvent(MTAEvent e) {
	}

	public void handleException(Throwable t) {
		logContext.write("? " + getName() + ":", t);
	}

	/**
	 * Shows the licence message when the server is beyond its limits.
	 */
	protected void licenceCheck() {
		String s = ((StorageManager) smManager).licenceCheck();
		if (s.length() > 0)
			MessageBox.OK(this, "Licence", s);
	}

	/**
	 * Puts the window where it was last left, kept per window name, and in any case on screen.
	 */
	protected void windowPos_load(Window w) {
		String[] s = Preferences.userNodeForPackage(ConfigFrame.class).get(w.getName(), "").split(",");
		if (s.length == 4)
			w.setBounds(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
		Rectangle r = w.getBounds();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		w.setLocation(Math.max(0, Math.min(r.x, d.width - r.width)), Math.max(0, Math.min(r.y, d.height - r.height)));
	}

	protected void windowPos_save(Window w) {
		Rectangle r = w.getBounds();
		Preferences.userNodeForPackage(ConfigFrame.class).put(w.getName(), r.x + "," + r.y + "," + r.width + "," + r.height);
	}
}
