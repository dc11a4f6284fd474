package net.welvora.mta.storage;

/**
 * Global constants - remotely accessible commands and return codes
 */
public interface RemoteStorageManager_Const {

	/** no operation, basic test if connection is still alive */
	int NOOP = 1;

	/**
	 * These numbers identify remote commands, so both ends must use the same values and each must
	 * stay unique. Commands are grouped by tens per area.
	 */
	int LICENCESTATUS_GET = 2;

	int DOMAIN_DELETE = 10;
	int DOMAIN_READ_ALL = 11;
	int DOMAIN_READ = 12;
	int DOMAIN_WRITE = 13;
	int DOMAIN_RENAME = 14;

	int MAIL_GET_HEADERS_FOR_USER = 22;

	int MAIL_GET_HEADERS_FOR_DOMAIN = 23;

	int MAIL_GET_HEADERS_TO_SEND = 24;

	int MAIL_GET_ALL_HEADERS = 25;

	int MAIL_READ_BODY = 26;

	int MAIL_READ_HEADER = 27;

	int MAIL_WRITE_BODY = 28;

	int MAIL_WRITE_HEADER = 29;

	/**
	 * Writes a full mail to the backend
	 */
	int MAIL_WRITE_FROM_STRING = 30;

	int MAIL_MOVE = 31;

	int FILTER_DELETE = 40;

	int FILTER_READ_ALL = 41;

	int FILTER_READ = 42;

	int FILTER_WRITE = 43;

	/**
	 * Delete a user
	 */
	int USER_DELETE = 51;

	int USER_READ_ALL_BY_DOMAIN = 52;

	/**
	 * Returns a user record
	 */
	int USER_READ = 53;

	int USER_WRITE = 54;

	int COMMIT = 60;

	int ROLLBACK = 61;

	int CLEANUP = 62;

	/**
	 * User logon
	 */
	int USER_LOGON = 65;

	/**
	 * User logoff
	 */
	int USER_LOGOFF = 66;

	/** Server shutdown command */
	int SERVER_SHUTDOWN = 67;

	/** Server restart command */
	int SERVER_RESTART = 68;

	int SERVER_FULLRESTART = 69;

	/** Special return codes returned by USER_LOGON */
	int LOGON_RESULT_USER_NOT_FOUND = -1;
	/**
	 * Logon results are negative, so none of them equals a command code in this interface.
	 */
	int LOGON_RESULT_PASSWORD_MISMATCH = -2;
	int LOGON_RESULT_OTHER_ERROR = -3;

	/**
	 * File deletion
	 */
	int FILE_DELETE = 70;

	int FILE_LOAD = 71;

	/**
	 * Store file on server side
	 */
	int FILE_SAVE = 72;

	/**
	 * File listing
	 */
	int FILE_LIST = 73;

	int FILE_GET = 74;

	/**
	 * Gather statistics
	 */
	int STATS_POLL = 81;

	/**
	 * Poll logging information
	 */
	int LOGGING_POLL = 82;

	/**
	 * Force the server to fetch mail on demand
	 */
	int FORCE_FETCHMAIL = 85;

	int KEYDATA_DELETE = 90;
	int KEYDATA_READ_ALL = 91;
	int KEYDATA_READ = 92;
	int KEYDATA_WRITE = 93;

	int ACCOUNTING_READ_ALL = 100;

	int ACCOUNTING_READ = 101;

	int MAILINGLIST_DELETE = 110;
	int MAILINGLIST_READ_ALL = 111;
	int MAILINGLIST_READ = 112;
	int MAILINGLIST_WRITE = 113;

	int QUOTA_EXCEEDED = 120;

	int QUOTA_CLEANUP = 121;

}
