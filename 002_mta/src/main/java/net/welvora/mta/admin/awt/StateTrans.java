package net.welvora.mta.admin.awt;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.List;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * Browse and edit mode of an admin window. In browse mode New, Help, the key list and the menus
 * are enabled, and Delete when a record exists; in edit mode Store, Cancel and Help. Typing into a
 * text trigger or clicking a checkbox trigger switches to edit mode, loading a record does not.
 * Each registered button switches the mode and sends its StateChangeEvent; reset() on the event
 * undoes the switch.
 */
public class StateTrans implements ActionListener, ItemListener {
	private String strName = "";
	private Vector vecListeners = new Vector();
	private MenuBar mnbMenuBar = null;
	private Button btnNew = null;
	private Button btnStore = null;
	private Button btnCancel = null;
	private Button btnDelete = null;
	private Button btnHelp = null;
	private List lstKeyField = null;
	private boolean blnEdit = false;
	private boolean blnRecordExists = false;

	public void setName(String strName) {
		this.strName = strName;
	}

	public void addStateChangeListener(StateChangeListener l) {
		vecListeners.addElement(l);
	}

	public void registerMenuBar(MenuBar mb) {
		mnbMenuBar = mb;
	}

	public void registerBtnNew(Button b) {
		btnNew = b;
		b.addActionListener(this);
	}

	public void registerBtnStore(Button b) {
		btnStore = b;
		b.addActionListener(this);
	}

	public void registerBtnCancel(Button b) {
		btnCancel = b;
		b.addActionListener(this);
	}

	public void registerBtnDelete(Button b) {
		btnDelete = b;
		b.addActionListener(this);
	}

	public void registerBtnHelp(Button b) {
		btnHelp = b;
		b.addActionListener(this);
	}

	public void registerKeyField(List l) {
		lstKeyField = l;
	}

	/**
	 * Text fields count keys typed (setText posts text events too), checkboxes user clicks.
	 */
	public void registerChangeTrigger(Component c) {
		if (c instanceof Checkbox)
			((Checkbox) c).addItemListener(this);
		else
			c.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					doEdit();
				}
			});
	}

	public void doBrowse() {
		blnEdit = false;
		update();
	}

	void doEdit() {
		blnEdit = true;
		update();
	}

	public void setRecordExists(boolean b) {
		blnRecordExists = b;
		update();
	}

	public void itemStateChanged(ItemEvent e) {
		doEdit();
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		boolean blnOldEdit = blnEdit;
		int intState = 7;
		if (o == btnNew) {
			intState = 3;
			blnEdit = true;
		} else if (o == btnDelete) {
			intState = 4;
			blnEdit = false;
		} else if (o == btnStore) {
			intState = 5;
			blnEdit = false;
		} else if (o == btnCancel) {
			intState = 6;
			blnEdit = false;
		}
		update();
		StateChangeEvent sce = new StateChangeEvent(this, intState);
		for (int i = 0; i < vecListeners.size(); i++)
			((StateChangeListener) vecListeners.elementAt(i)).stateChanged(sce);
		if (sce.isReset()) {
			blnEdit = blnOldEdit;
			update();
		}
	}

	private void update() {
		enable(btnNew, !blnEdit);
		enable(btnDelete, !blnEdit && blnRecordExists);
		enable(btnStore, blnEdit);
		enable(btnCancel, blnEdit);
		enable(btnHelp, true);
		enable(lstKeyField, !blnEdit);
		if (mnbMenuBar != null)
			for (int i = 0; i < mnbMenuBar.getMenuCount(); i++)
				mnbMenuBar.getMenu(i).setEnabled(!blnEdit);
	}

	private void enable(Component c, boolean b) {
		if (c != null)
			c.setEnabled(b);
	}

	public String toString() {
		return strName + (blnEdit ? ": edit" : ": browse");
	}
}
