package net.welvora.mta.admin.awt;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The help window of the admin windows. The text for a window is read from help/&lt;window
 * name&gt;.txt in the current folder.
 */
public class HelpFrame extends Frame {
	private TextArea txtHelp = new TextArea("", 20, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);

	public HelpFrame() {
		super();
		setName("frmHelp");
		txtHelp.setEditable(false);
		add(txtHelp);
		pack();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}

	public void showHelp(Frame f) {
		setTitle("Help: " + f.getTitle());
		try {
			txtHelp.setText(new String(Files.readAllBytes(Paths.get("help", f.getName() + ".txt"))));
		} catch (Throwable t) {
			txtHelp.setText("No help for '" + f.getTitle() + "' (help/" + f.getName() + ".txt)");
		}
		setVisible(true);
		toFront();
	}
}
