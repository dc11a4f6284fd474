package net.welvora.mta.admin.awt;

/**
 * The user administration window, as far as the domain window calls it: nothing opens one, so
 * there are no lists to reload.
 */
public class ConfigUser {
	void refreshDomainList(String strDomainToSelect) {
	}

	void refreshUserList(String strUserToSelect) {
	}
}
