package net.welvora.mta.admin.awt;

/**
 * The Bayes settings window, as far as the domain window uses it: it is only created.
 */
public class ConfigSpamBayesian {
}
