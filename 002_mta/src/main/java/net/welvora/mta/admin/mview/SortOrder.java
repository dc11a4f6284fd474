/*
 * Sort-mode constants shared by Message and SortMessage. SORT holds their display labels indexed
 * by the values 0 to 8, so a new mode needs a label at its matching position.
 */
package net.welvora.mta.admin.mview;

public interface SortOrder
{

	//	------------------------------------------------------------
	//	Variables

	int SORT_BY_UIDL = 0;
	int SORT_BY_ENVELOPE_FROM = 1;
	int SORT_BY_ENVELOPE_TO = 2;
	int SORT_BY_HEADER_FROM_ADDRESS = 3;
	int SORT_BY_HEADER_TO_ADDRESS = 4;
	int SORT_BY_SUBJECT = 5;
	int SORT_BY_SIZE = 6;
	int SORT_BY_ORGINATING_IP = 7;
	int SORT_BY_ORGINATING_IP_RESOLVE = 8;
	String [] SORT = { "UIDL", "Envelope from", "Envelope to", "Header from", "Header to", "Subject", "Size", "Orginating IP", "Orginating IP with resolve" };

}
