package net.welvora.mta.admin.awt;

/**
 * The four flags of a SeparatorPanel, given as "0" or "1" separated by U+00AD. The third flag
 * makes the line vertical; the others are read but not used.
 */
public class SeparatorPanelProperties {
	private boolean[] blnFlags = new boolean[4];

	public SeparatorPanelProperties(String strFlags) {
		String[] s = strFlags.split("\u00ad");
		for (int i = 0; i < s.length && i < 4; i++)
			blnFlags[i] = s[i].equals("1");
	}

	public boolean isVertical() {
		return blnFlags[2];
	}
}
