/*
 * Bundles one queued mail's state in public fields: a queue UID, a temporary UID, the blnAVScan
 * flag and a Vector named vecMHR; toString shows only the two UIDs.
 */
package net.welvora.mta.storage;

import java.io.Serializable;
import java.util.Vector;

/**
 * Queue entry holding the mail header records of one queued mail
 */
public class MailQueueRecord implements Serializable {
	public String strUID_Queue;
	public Vector vecMHR;
	public String strUID_Temp;
	public boolean blnAVScan;

	public MailQueueRecord() {
		vecMHR = new Vector();
		strUID_Queue = "";
		strUID_Temp = "";
		blnAVScan = false;
	}

	/**
	 * Builds the same empty state as the no-argument constructor.
	 */
	public MailQueueRecord(int upbRecipients) {
		vecMHR = new Vector();
		strUID_Queue = "";
		strUID_Temp = "";
		blnAVScan = false;
	}

	/**
	 * Keeps the caller's Vector itself, so later changes the caller makes to it show in this
	 * record.
	 */
	public MailQueueRecord(String strUID_Queue, Vector vecMHR, String strUID_Temp, boolean blnAVScan) {
		this.strUID_Queue = strUID_Queue;
		this.vecMHR = vecMHR;
		this.strUID_Temp = strUID_Temp;
		this.blnAVScan = blnAVScan;
	}

	public String toString() {
		return (new StringBuffer("QID: ")).append(strUID_Queue).append(", TID: ").append(strUID_Temp).toString();
	}
}
