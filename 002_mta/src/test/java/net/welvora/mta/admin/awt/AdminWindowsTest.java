package net.welvora.mta.admin.awt;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.mta.MtaServer;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.UserRecord;

/**
 * Drives the AWT admin windows as a person would: main(), the logon dialog, then the buttons, the
 * list and the menus through their handlers, against a running server; the server's storage is
 * checked through admin().
 */
class AdminWindowsTest {
	static MtaServer srv;

	@BeforeAll
	static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		srv = new MtaServer("", "").start();
		srv.domain("one.test");
		srv.domain("extra.test");
	}

	@AfterEach
	void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@AfterAll
	static void stop() throws Exception {
		if (srv != null)
			srv.close();
	}

	@Test
	void configDomains() throws Exception {
		Frame w = logon("ConfigDomains", "admin", "secret");
		List lst = (List) find(w, "lstDomains");
		Vector v = srv.admin().domainReadAll();
		poll(() -> lst.getItemCount() == v.size());
		assertTrue(Arrays.asList(lst.getItems()).containsAll(v));

		// New, an invalid name is refused; then a valid one is stored, the 3rd domain: over the limit
		press(w, "btnNew");
		type(w, "txtName", "bad domain!");
		press(w, "btnStore");
		assertEquals("Domain name isn't valid", answer("btnOK"));
		type(w, "txtName", "two.test");
		type(w, "txtMemo", "first");
		press(w, "btnStore");
		assertFalse(answer("btnOK").isEmpty(), "licence text");
		assertEquals("first", srv.admin().domainRead("two.test").getMemo());

		// select, open Advanced -> Security and -> Quotas (on screen), edit there and in the main window, Store
		select(w, lst, "two.test");
		menu(w, "Security");
		window("frmAdvancedDomain_Security");
		menu(w, "Quotas");
		Window q = window("frmAdvanced_MailStorage");
		assertTrue(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()).contains(q.getBounds()));
		type(q, "txtAdvanced_MailStorage_Quota_Days", "7");
		type(w, "txtMemo", "second");
		press(w, "btnStore");
		answer("btnOK");
		DomainRecord dr = srv.admin().domainRead("two.test");
		assertEquals("second", dr.getMemo());
		assertEquals(7, dr.getQuota_Days());

		// Cancel brings back the stored record
		type(w, "txtMemo", "dropped");
		press(w, "btnCancel");
		answer("btnOK");
		assertEquals("second", ((TextArea) find(w, "txtMemo")).getText());
		assertEquals("second", srv.admin().domainRead("two.test").getMemo());

		// Delete asks twice; Cancel at the second question keeps the domain
		press(w, "btnDelete");
		answer("btnOK");
		answer("btnCancel");
		answer("btnOK");
		assertNotNull(srv.admin().domainRead("two.test"));
		press(w, "btnDelete");
		answer("btnOK");
		answer("btnOK");
		sync();
		assertNull(srv.admin().domainRead("two.test"));
		assertFalse(Arrays.asList(lst.getItems()).contains("two.test"));

		// Rename through its dialog; the old name stays as an alias of the new one
		select(w, lst, "extra.test");
		press(w, "btnRename");
		Window d = window("dlgDomainRename");
		type(d, "txtDomainRename_NewDomain", "three.test");
		press(d, "btnDomainRename_OK");
		poll(() -> !d.isShowing());
		assertEquals("three.test", srv.admin().domainRead("extra.test").getDomainAlias());
		assertNotNull(srv.admin().domainRead("three.test"));
		assertTrue(Arrays.asList(lst.getItems()).contains("three.test"));
	}

	@Test
	void domainAdminSeesOwnDomainOnly() throws Exception {
		UserRecord ur = new UserRecord();
		ur.setUserName("boss@one.test");
		ur.setPassWord("pw");
		ur.setPrivilege(3);
		srv.admin().userWrite(ur);
		Frame w = logon("ConfigDomains", "boss@one.test", "pw");
		List lst = (List) find(w, "lstDomains");
		poll(() -> lst.getItemCount() == 1);
		assertEquals("one.test", lst.getItem(0));
	}

	@Test
	void configMailmanager() throws Exception {
		srv.user("a@one.test", "pa");
		srv.user("b@one.test", "pb");
		assertTrue(srv.send("x@remote.test", "a@one.test", "Subject: hi\r\n\r\nline one").startsWith("250"));
		poll(() -> local() != null);
		Frame w = logon("ConfigMailmanager", "admin", "secret");
		List lst = (List) find(w, "lstMails");
		poll(() -> lst.getItemCount() >= 3, () -> Arrays.toString(lst.getItems()));
		assertTrue(lst.getItem(0).endsWith(" one.test / 1 Mails in domain"));
		assertTrue(lst.getItem(1).endsWith(" a@one.test / 1 for user"));

		// selecting shows details and the text; Update moves the mail to b, marked deleted
		select(w, lst, lst.getItem(2));
		assertEquals("a@one.test", ((TextField) find(w, "txtMH_MailTo")).getText());
		assertTrue(((TextArea) find(w, "txtMailBody")).getText().contains("line one"));
		// the Hub mail checkbox alone starts an edit that Update stores
		click(w, "chkMH_HubMail");
		press(w, "btnUpdate");
		sync();
		assertTrue(local().getIsHubMail());
		select(w, lst, lst.getItem(2));
		type(w, "txtMH_MailTo", "b@one.test");
		click(w, "chkMH_Deleted");
		press(w, "btnUpdate");
		sync();
		MailHeaderRecord mhr = local();
		assertEquals("b@one.test", mhr.getEnvelopeTo_Redirected()[0]);
		assertTrue(mhr.getMailDeleted());

		// Start cleanup removes the deleted mail; Force Fetchmail reaches the server
		press(w, "btnCleanup");
		assertTrue(answer("btnOK").startsWith("Cleanup was started"));
		poll(() -> local() == null);
		press(w, "btnForceFetchmail");
		answer("btnOK");
		srv.waitFor("R force fetchmail", 20);
	}

	@Test
	void structurePanelFollowsBorderFont() {
		StructurePanel p = new StructurePanel();
		p.setBorderText("Title");
		int intTop = p.getInsets().top;
		p.setBorderFont(new Font("dialog", 0, 48));
		assertTrue(p.getInsets().top > intTop);
	}

	/** The first mail on the server that is not outgoing. */
	static MailHeaderRecord local() {
		for (Object o : srv.admin().mailGetAllHeaders())
			if (!((MailHeaderRecord) o).getExternalMail())
				return (MailHeaderRecord) o;
		return null;
	}

	// ---- helpers: a person's actions, carried out on the event thread

	interface Check {
		boolean ok() throws Exception;
	}

	static void poll(Check c) throws Exception {
		poll(c, () -> "");
	}

	static void poll(Check c, java.util.function.Supplier<String> msg) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			assertTrue(System.currentTimeMillis() < end, msg);
			Thread.sleep(100);
		}
	}

	static void sync() throws Exception {
		EventQueue.invokeAndWait(() -> {
		});
	}

	/** Starts the window by its main() and logs on; a wrong password is refused first. */
	static Frame logon(String strName, String strUser, String strPass) throws Exception {
		ConfigFrame.smManager = null;
		Class<?> c = Class.forName("net.welvora.mta.admin.awt." + strName);
		Thread t = new Thread(() -> {
			try {
				c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		Window d = window("dlgLogon");
		type(d, "txtLogon_Server", "127.0.0.1:" + srv.intRemote);
		type(d, "txtLogon_User", strUser);
		type(d, "txtLogon_Password", strPass + "x");
		press(d, "btnLogon_OK");
		assertEquals("Logon refused", ((Label) find(d, "lblLogon_Error")).getText());
		assertTrue(d.isShowing());
		type(d, "txtLogon_Password", strPass);
		press(d, "btnLogon_OK");
		t.join(30000);
		return (Frame) window(strName);
	}

	static Window window(String strName) throws Exception {
		Window[] found = new Window[1];
		poll(() -> {
			for (Window w : Window.getWindows())
				if (strName.equals(w.getName()) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	static Component find(Container c, String strName) {
		for (Component o : c.getComponents()) {
			if (strName.equals(o.getName()))
				return o;
			if (o instanceof Container && find((Container) o, strName) != null)
				return find((Container) o, strName);
		}
		return null;
	}

	static void post(AWTEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		sync();
	}

	static void press(Container c, String strName) throws Exception {
		Button b = (Button) find(c, strName);
		assertTrue(b.isEnabled(), strName + " enabled");
		post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	static void menu(Frame f, String strLabel) throws Exception {
		MenuBar mb = f.getMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++)
			for (int j = 0; j < mb.getMenu(i).getItemCount(); j++)
				if (strLabel.equals(mb.getMenu(i).getItem(j).getLabel())) {
					assertTrue(mb.getMenu(i).isEnabled(), strLabel + " enabled");
					post(new ActionEvent(mb.getMenu(i).getItem(j), ActionEvent.ACTION_PERFORMED, strLabel));
				}
	}

	/** A key typed into the field, then its whole text set. */
	static void type(Container c, String strName, String strText) throws Exception {
		TextComponent t = (TextComponent) find(c, strName);
		EventQueue.invokeAndWait(() -> {
			t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'x'));
			t.setText(strText);
		});
	}

	static void click(Container c, String strName) throws Exception {
		Checkbox b = (Checkbox) find(c, strName);
		b.setState(!b.getState());
		post(new ItemEvent(b, ItemEvent.ITEM_STATE_CHANGED, b, b.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	static void select(Container c, List lst, String strItem) throws Exception {
		int i = Arrays.asList(lst.getItems()).indexOf(strItem);
		lst.select(i);
		post(new ItemEvent(lst, ItemEvent.ITEM_STATE_CHANGED, i, ItemEvent.SELECTED));
	}

	/** Answers the open message box with the named button and returns its text. */
	static String answer(String strButton) throws Exception {
		Window m = window("MessageBox");
		StringBuilder sb = new StringBuilder();
		for (Component o : ((Container) ((Container) m).getComponent(0)).getComponents())
			sb.append(sb.length() > 0 ? "\n" : "").append(((Label) o).getText());
		press(m, strButton);
		poll(() -> !m.isShowing());
		return sb.toString();
	}
}
