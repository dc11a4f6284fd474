/*
 * Shows a modal dialog and tells the caller which button closed it. show builds the dialog, and
 * setVisible(true) blocks until actionPerformed or the window-closing listener hides it; then the
 * dialog is disposed and blnOK is read. Closing the window leaves blnOK false, so it counts the
 * same as Cancel.
 */
package net.welvora.mta.admin.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message with OK, or with OK and Cancel. Each line of the text gets its own label.
 */
public class MessageBox extends Dialog implements ActionListener {
	private Button btnOK = new Button("OK");
	/**
	 * Starts false and only becomes true when OK was the pressed button.
	 */
	private boolean blnOK = false;

	private MessageBox(Frame owner, String strTitle, String strText, boolean blnCancel) {
		super(owner, strTitle, true);
		Panel pnlText = new Panel(new GridLayout(0, 1));
		Panel pnlButtons = new Panel();
		// "a\nb" gives two labels, stacked one per row by GridLayout(0, 1).
		String[] s = strText.split("\n");
		for (int i = 0; i < s.length; i++)
			pnlText.add(new Label(s[i]));
		setName("MessageBox");
		btnOK.setName("btnOK");
		btnOK.addActionListener(this);
		pnlButtons.add(btnOK);
		if (blnCancel) {
			Button btnCancel = new Button("Cancel");
			btnCancel.setName("btnCancel");
			btnCancel.addActionListener(this);
			pnlButtons.add(btnCancel);
		}
		add(pnlText, BorderLayout.CENTER);
		add(pnlButtons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		// Cancel also comes here and sets false, since its source is not btnOK.
		blnOK = e.getSource() == btnOK;
		setVisible(false);
	}

	private static boolean show(Frame owner, String strTitle, String strText, boolean blnCancel) {
		MessageBox mb = new MessageBox(owner, strTitle, strText, blnCancel);
		mb.setVisible(true);
		mb.dispose();
		// The field stays readable after dispose, which frees only the native window.
		return mb.blnOK;
	}

	public static void OK(Frame owner, String strTitle, String strText) {
		show(owner, strTitle, strText, false);
	}

	/**
	 * @return true when OK was pressed
	 */
	public static boolean OK_CANCEL(Frame owner, String strTitle, String strText) {
		return show(owner, strTitle, strText, true);
	}
}
