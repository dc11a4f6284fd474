/*
 * Serves the administration web pages of the mail server as a servlet: it checks logins, fills
 * template variables and renders pages for domains, users, Bayesian filters, fetchmail accounts,
 * relay filters, network tools, status, the log file, restarts and queued mail. init has to run
 * before any handler, because it fetches the configuration and the StorageManager that every
 * handler reads and writes through. Each WAnnnn handler takes an action string, changes stored
 * records according to it, then fills the template and calls serve_page. The status and log
 * handlers write plain text straight to the output stream for AJAX polling. The queued-mail
 * handler keeps its list of mail headers in the HTTP session, so the indexes it sends to the
 * browser stay valid across requests.
 */
package net.welvora.mta.admin.html;

import de.norvania.codecs.HTMLFormatCodec;
import de.norvania.sort.HelperSort;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFilter;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperIO;
import de.norvania.util.HelperPath;
import de.norvania.util.IP_Network;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;

import net.welvora.httpd.servlet.util.ExtendedHttpServlet;
import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.event.CleanupEvent;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.mailfilters.BayesianFilterConfig;
import net.welvora.mta.mailfilters.BayesianFilterRecord;
import net.welvora.mta.mailfilters.BayesianRBLRecord;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.FetchmailRecord;
import net.welvora.mta.storage.FilterRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.StatisticsRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.StorageRecord;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.RBLCheck;
import net.welvora.mta.whois.Whois;
import net.welvora.mta.whois.WhoisConstants;
import net.welvora.mta.whois.WhoisResult;

/**
 * The editing handlers follow one pattern: "store" takes the key from a free text field and the
 * other actions take it from the pulldown; the pulldown action loads that record; "update" and
 * "store" build a record from the form and write it; "delete" removes it and clears the action. An
 * empty action then selects the first stored key, and the pulldown is rebuilt with the current key
 * marked as selected.
 */
public class WebFrontend extends ExtendedHttpServlet {

    // Handling of AJAX requests
	private int intAJAX = 0;

    // Configuration
    private Configuration cnfConfig = null;

    // Storage management
    private StorageManager smManager = null;

    // Our data into the session
    private final String WA2010_SESSION_collected_mails = "COLLECTED_MAILS";

    /* Sets the common display variables
	*/
    protected void cb_display() throws IOException {
        // Statistics go in first, so every page gets the server time, uptime, memory and
        // per-service counters along with the privilege and version variables below.
        runtime_statistics();

        // The access level is the one cb_login set for this user, turned into its display string
        // by UserRecord.
        super.tpl.setVar("privilege",UserRecord.getPrivilegeString(super.intAccessLevel));
        super.tpl.setVar("zt_mta_version",Constants.VERSION);
        super.tpl.setVar("zt_httpd_version","1.63");
    }

    // Check if login is correct
    // Sets privilege for rights admin
    protected boolean cb_login(String strUSER,String strPASS) throws IOException {
        // The level is reset before any check, so a rejected attempt cannot keep a privilege left
        // over from an earlier call.
        super.intAccessLevel = UserRecord.PRIVILEGE_NONE;

        // Empty user or password is refused before any lookup or comparison is made.
        if (strUSER.length() == 0 || strPASS.length() == 0) {
            super.tpl.setVar("error","User/Password empty");

            return(false);
        }

        // Master user
        if (strUSER.equalsIgnoreCase(cnfConfig.strRemote_Admin_User)) {
            // The master user name is compared case-insensitively against the configuration, but
            // the password must match exactly.
            if (strPASS.equals(cnfConfig.strRemote_Admin_Pass)) {
                super.intAccessLevel = UserRecord.PRIVILEGE_SUPERUSER;
            }
        }

        // Config user
        UserRecord ur = smManager.userRead(strUSER);
        // Stored users are checked after the master user, so a stored record whose password
        // validates replaces the superuser level with its own privilege, even when it has the
        // master name.
        if ((ur != null) && ur.validatePassword(strPASS)) {
            super.intAccessLevel = ur.getPrivilege();
        }

        // Neither check set a level, so the login fails and the template receives the error text.
        if (super.intAccessLevel == UserRecord.PRIVILEGE_NONE) {
            super.tpl.setVar("error","Wrong user/password");

            return(false);
        }

        return(true);
    }

	protected boolean cb_service() throws IOException, ServletException {
	    return(true);
	}

    /**
     Standard J2EE Servlet functions
     */
    public void destroy() {
        // The storage manager is disposed before the base class shuts down, and the reference is
        // cleared so it cannot be used after destruction.
        smManager.dispose(); smManager = null;

        super.destroy();
    }

    public void init() throws ServletException {
        super.init();

        // The application name is set right after the base init, before anything here can fail.
        super.strAPPLICATIONNAME = Constants.PRODUCT_NAME;

        // Get our objects from the Configuration singleton
        cnfConfig = Configuration.getConfig();

        // Real part
        try {
            // Any failure while getting the storage manager becomes a ServletException, so the
            // container refuses to put the servlet into service instead of running it with no
            // storage.
            smManager = Configuration.getStorageManager();
        }
        catch (Throwable t) {
            throw new ServletException(t);
        }

        // Grab TimeZone
        super.sdfDate.setTimeZone(TimeZone.getTimeZone(cnfConfig.strTimeZone));
        // Both the date and the time formatter use the configured zone, so every timestamp on
        // every page is shown in that zone.
        super.sdfTime.setTimeZone(TimeZone.getTimeZone(cnfConfig.strTimeZone));
    }

    /**
     Local function called from cb_display
     */
    private void runtime_statistics() {

        // Current time
        Date dat = new Date(TimeFactory.getTime());
        // The server time comes from TimeFactory, not from the statistics record, and is built as
        // the formatted date, a space, and the formatted time.
        super.tpl.setVar("servertime",new StringBuffer(super.sdfDate.format(dat)).append(" ").append(super.sdfTime.format(dat)).toString());

        // All counters below come from one statistics snapshot, so totals and averages on one page
        // agree.
        StatisticsRecord sr = smManager.statsGet();

        // Runtime till now in hours
        long lngRuntimeH = ((sr.lngTimeCurrent - sr.lngTimeStarted) / 1000) / 3600;
        // Whole hours of uptime are used as the divisor for the per-hour averages, and the value
        // is clamped to 1 to avoid dividing by zero; for example 1,800,000 ms gives 1800 s, 0 h,
        // which becomes 1, and 5,400,000 ms gives 5400 s, 1 h.
        if (lngRuntimeH == 0)  lngRuntimeH = 1;

        // Runtime
        dat = new Date(sr.lngTimeStarted);
        super.tpl.setVar("started",new StringBuffer(super.sdfDate.format(dat)).append(" ").append(super.sdfTime.format(dat)).toString());
        // Uptime is shown in days, hours, minutes and seconds from the raw millisecond difference,
        // not from the rounded hour count.
        super.tpl.setVar("running",HelperDT.getRuntimeDHMS(sr.lngTimeCurrent - sr.lngTimeStarted));

        // Memory
        super.tpl.setVar("mem_avail",HelperFormat.formatMemoryString(sr.lngMemory_total));
        super.tpl.setVar("mem_free",HelperFormat.formatMemoryString(sr.lngMemory_free));

        // POP3 - Total
        super.tpl.setVar("pop3_t_access",sr.lngPOP3_accesses);
        super.tpl.setVar("pop3_t_bytes",HelperFormat.formatMemoryString(sr.lngPOP3_bytes));
        super.tpl.setVar("pop3_t_peak",sr.intPOP3_peak);
        // The peak count sits next to the configured instance limit so the page shows how close
        // the service came to its maximum.
        super.tpl.setVar("pop3_t_max",cnfConfig.intPOP3_Instances);

        // POP3 - Average
        super.tpl.setVar("pop3_h_access",sr.lngPOP3_accesses / lngRuntimeH);
        // The averages use integer division by the whole hours, so 250 accesses over 3 hours show
        // as 83.
        super.tpl.setVar("pop3_h_bytes",HelperFormat.formatMemoryString(sr.lngPOP3_bytes / lngRuntimeH));

        // SMTP - Total
        super.tpl.setVar("smtp_t_access",sr.lngSMTP_accesses);
        super.tpl.setVar("smtp_t_bytes",HelperFormat.formatMemoryString(sr.lngSMTP_bytes));
        super.tpl.setVar("smtp_t_peak",sr.intSMTP_peak);
        super.tpl.setVar("smtp_t_max",cnfConfig.intSMTP_Instances);

        // SMTP - Average
        super.tpl.setVar("smtp_h_access",sr.lngSMTP_accesses / lngRuntimeH);
        super.tpl.setVar("smtp_h_bytes",HelperFormat.formatMemoryString(sr.lngSMTP_bytes / lngRuntimeH));

        // Fetchmail - Total
        super.tpl.setVar("fwd_t_access",sr.lngFWD_accesses);
        super.tpl.setVar("fwd_t_bytes",HelperFormat.formatMemoryString(sr.lngFWD_bytes));
        super.tpl.setVar("fwd_t_peak",sr.intFWD_peak);
        super.tpl.setVar("fwd_t_max",cnfConfig.intFWD_Instances);

        // Fetchmail - Average
        super.tpl.setVar("fwd_h_access",sr.lngFWD_accesses / lngRuntimeH);
        super.tpl.setVar("fwd_h_bytes",HelperFormat.formatMemoryString(sr.lngFWD_bytes / lngRuntimeH));

        // MPA
        super.tpl.setVar("mpa_peak",sr.intMPA_peak);
        // MPA has only a peak and a limit; there are no access or byte counters for it.
        super.tpl.setVar("mpa_max",cnfConfig.intMPA_Instances);
    }

    /**
     Function for managing domains
     */
    public void WA1100(String strAction) throws IOException {

        // An empty record is the default, so "update" and "store" fill a fresh record instead of
        // editing the stored one field by field.
        DomainRecord dr = new DomainRecord();
        String strDomain = null;

        // Which button was pressed?
        if (strAction.equals("store")) {
            // A new domain name comes from the text input; every other action names the domain
            // chosen in the pulldown.
            strDomain = super.reqGetParameter("domaininput",null);
        }
        else {
            strDomain = super.reqGetParameter("domainlist",null);
        }

        // Read settings for selected domain
        if (strAction.equals("domainlist")) {
            // Loading the selected domain only feeds the form below; nothing is written in this
            // case.
            dr = smManager.domainRead(strDomain);
        }

        // HTML -> DomainRecord
        if (strAction.equals("update") || strAction.equals("store")) {
            try {
                // Every field is taken from the form, with defaults for missing parameters:
                // checkboxes false, session timeout 30, quotas 0, text empty.
                dr.setDomainName(strDomain);
                dr.setEnable_POP3(super.reqGetParameterBoolean("enable_pop3",false));
                dr.setEnable_SMTP(super.reqGetParameterBoolean("enable_smtp",false));
                dr.setSMTP_after_POP3(super.reqGetParameterBoolean("smtp_after_pop3",false));
                dr.setSessionTimeout(super.reqGetParameterInt("sessiontimeout",30));
                dr.setCatchAll(super.reqGetParameter("catchall",""));
                dr.setDomainAlias(super.reqGetParameter("domainalias",""));
                dr.setAVScan(super.reqGetParameterBoolean("avscan",false));
                dr.setQuota_Days(super.reqGetParameterInt("quota_days",0));
                dr.setQuota_MB(super.reqGetParameterInt("quota_mb",0));
                dr.setQuota_Mails(super.reqGetParameterInt("quota_mails",0));
                dr.setMemo(super.reqGetParameter("memo",""));
                // The textarea holds one network per line, and newlines become ';' because the
                // converter splits on that character; the display below does the reverse.
                dr.setIP_Networks(StorageRecord.conv_string2networks(super.reqGetParameter("ip_networks","").replace('\n',';')));

                // Save into record
                smManager.domainWrite(dr);
            }
            catch (Throwable t) {
                // A failed setter or write shows its message as an alert, and the page is still
                // rendered with whatever the record holds.
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Deleting
        if (strAction.equals("delete")) {
            try {
                smManager.domainDelete(strDomain);
                // Clearing the action after a delete makes the pulldown code below select and load
                // the first remaining domain.
                strAction = "";
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Prepare domain list pulldown
        StringBuffer strb = new StringBuffer();
        Vector vecDomains = smManager.domainReadAll();
        // With no action, or after a delete, the first domain in the list is selected and loaded,
        // so the form never shows the deleted record.
        if ((strAction.length() == 0) && (vecDomains.size() > 0)) {
            strDomain = (String)vecDomains.elementAt(0);
            dr = smManager.domainRead(strDomain);
        }
        for (int i = 0; i < vecDomains.size(); i++) {
            String strItem = (String)vecDomains.elementAt(i);
            strb.append("<option ");
            // The selected key is compared exactly, so the pulldown marks only the entry whose
            // name equals the current domain.
            if (strItem.equals(strDomain))  strb.append("selected ");
            strb.append(new StringBuffer("value=\"").append(strItem).append("\">").append(strItem).append("</option>\r\n").toString());
        }
        // The buffer is passed as it is; the option markup is built here without encoding the
        // names.
        super.tpl.setVar("domainlist",strb);

        // Settings for domain
        super.tpl.setVar("domainname",dr.getDomainName());
        super.tpl.setVar("enable_pop3",dr.getEnable_POP3());
        super.tpl.setVar("enable_smtp",dr.getEnable_SMTP());
        super.tpl.setVar("smtp_after_pop3",dr.getSMTP_after_POP3());
        super.tpl.setVar("sessiontimeout",dr.getSessionTimeout());
        super.tpl.setVar("catchall",dr.getCatchAll());
        super.tpl.setVar("domainalias",dr.getDomainAlias());
        super.tpl.setVar("avscan",dr.getAVScan());
        super.tpl.setVar("quota_days",dr.getQuota_Days());
        super.tpl.setVar("quota_mb",dr.getQuota_MB());
        super.tpl.setVar("quota_mails",dr.getQuota_Mails());
        super.tpl.setVar("memo",dr.getMemo());
        super.tpl.setVar("ip_networks",StorageRecord.conv_networks2string(dr.getIP_Networks()).replace(';','\n'));

        // Display HTML
        serve_page("wa1100",dr.getDomainName());
    }

    /**
     Function for list all domains
     */
    public void WA1101(String strAction) throws IOException {

        // Get all enabled domains
        Vector vecDomains = smManager.domainReadAll();

        // Extend vector with DomainRecords
        for (int i = 0; i < vecDomains.size(); i++) {
            // The vector of names is replaced in place by the matching records, one read per
            // domain, so the template iterates over full DomainRecords.
            DomainRecord dr = smManager.domainRead((String)vecDomains.elementAt(i));
            vecDomains.setElementAt(dr,i);
        }

        // Put them into the HTML template
        super.tpl.setVar("dom",vecDomains);

        // Display HTML
        serve_page("wa1101");
    }

    /**
     Function for managing the users
     */
    public void WA1200(String strAction) throws IOException {

        // Users are always managed inside one domain; an unknown or missing domain stops here with
        // an alert and an otherwise empty page.
        String strDomain = super.reqGetParameter("domain_used","");
        DomainRecord dr = smManager.domainRead(strDomain);
        if (dr == null) {
            super.tpl.setVar("alert","Invalid domain '" + strDomain + "'");

            serve_page("wa1200","User management");

            return;
        }

        // Username must be taken from right field, depending on action
        String strUser = null;
        if (strAction.equals("store")) {
            strUser = super.reqGetParameter("userinput",null);
            // For a new user only the local part is typed in, and the current domain is appended
            // to form the full user name.
            strUser += "@" + strDomain;
        }
        else {
            strUser = super.reqGetParameter("userlist",null);
        }

        UserRecord ur = null;

        // A default filter configuration is prepared here; it is overwritten only when stored data
        // for the shown user exists.
        BayesianFilterConfig bfc = new BayesianFilterConfig();

        // Read record from database, if requested
        if (strAction.equals("userlist")) {
            ur = smManager.userRead(strUser);
        }

        // HTML -> UserRecord
        if (strAction.equals("update") || strAction.equals("store")) {
            // A new record is built from the form on each update or store, so fields that are not
            // on the form are not carried over from the stored record.
            try {
                ur = new UserRecord();
                ur.setUserName(strUser);
                ur.setAllowXREN(super.reqGetParameterBoolean("allowxren",false));
                ur.setCopy(StorageRecord.conv_string2array(super.reqGetParameter("copy","").replace('\n',';')));
                ur.setEnabled(super.reqGetParameterBoolean("enabled",false));
                ur.setIP_Networks(StorageRecord.conv_string2networks(super.reqGetParameter("ip_networks","").replace('\n',';')));
                ur.setMemo(super.reqGetParameter("memo",""));
                ur.setPassWord(super.reqGetParameter("password",""));
                ur.setPrivilege(super.reqGetParameterInt("privilege",0));
                ur.setQuota_Days(super.reqGetParameterInt("quota_days",0));
                ur.setQuota_Mails(super.reqGetParameterInt("quota_mails",0));
                ur.setQuota_MB(super.reqGetParameterInt("quota_mb",0));
                ur.setQuota_Usage(super.reqGetParameterInt("quota_usage",0));
                ur.setRedirect(super.reqGetParameter("redirect",""));
                ur.setRestrictIP_POP3(super.reqGetParameterInt("restrictip_pop3",0));
                ur.setRestrictIP_SMTP(super.reqGetParameterInt("restrictip_smtp",0));
                ur.setSessionTimeout(super.reqGetParameterInt("sessiontimeout",0));
                ur.setSMTP_after_POP3(super.reqGetParameterInt("smtp_after_pop3",0));

                // Save into record
                smManager.userWrite(ur);

                // Store updated BayesianFilterConfig
                bfc.setProbability_1(super.reqGetParameterInt("bayes_prob_1",100));
                bfc.setAction_1(super.reqGetParameterInt("bayes_action_1",BayesianFilterConfig.ACTION_DELETE));
                bfc.setProbability_2(super.reqGetParameterInt("bayes_prob_2",100));
                bfc.setAction_2(super.reqGetParameterInt("bayes_action_2",BayesianFilterConfig.ACTION_DELETE));
                bfc.setEMail(super.reqGetParameter("bayes_email",""));
                bfc.setMarker(super.reqGetParameter("bayes_marker","**SPAM**"));
                bfc.setWordListSource(super.reqGetParameter("bayes_usefilter",""));
                // The filter configuration is stored as key data under the full user name, with
                // the fixed sub-key "config"; the read further down uses the same keys.
                smManager.keyDataWrite("BAYESIAN_FILTER_CONFIG",strUser,"config",bfc.recordExport());
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Deleting
        if (strAction.equals("delete")) {
            try {
                smManager.userDelete(strUser);
                // Clearing the action after a delete lets the pulldown code select the first
                // remaining user of the domain.
                strAction = "";
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Prepare user list pulldown
        StringBuffer strb = new StringBuffer();
        Vector vecUsers = smManager.userReadAllByDomain(strDomain);
        // With no action, or after a delete, the first user of the domain becomes the current one.
        if ((strAction.length() == 0) && (vecUsers.size() > 0)) {
            strUser = (String)vecUsers.elementAt(0);
        }
        for (int i = 0; i < vecUsers.size(); i++) {
            String strItem = (String)vecUsers.elementAt(i);
            strb.append("<option ");
            if (strItem.equals(strUser))  strb.append("selected ");
            // The option value holds the full user name while the visible text holds only the part
            // before the domain.
            strb.append(new StringBuffer("value=\"").append(strItem).append("\">")
                                    .append(HelperExtract.splitUserName_getUser(strItem))
                                    .append("</option>\r\n").toString());
        }
        if (vecUsers.size() != 0) {
            // The record shown is read again from storage after any change, so the form shows what
            // was actually stored; a domain with no users gets an empty record.
            ur = smManager.userRead(strUser);
        }
        else {
            ur = new UserRecord();
        }

        // Read Bayesian filter configuration of the user shown
        String strBayes = smManager.keyDataRead("BAYESIAN_FILTER_CONFIG",strUser,"config");
        // Without stored configuration the defaults from the BayesianFilterConfig constructor are
        // shown.
        if (strBayes != null)  bfc.recordImport(strBayes);

        // Settings for user
        super.tpl.setVar("userlist",strb);
        super.tpl.setVar("domain_used",strDomain);
        super.tpl.setVar("username",HelperExtract.splitUserName_getUser(ur.getUserName()));
        super.tpl.setVar("allowxren",ur.getAllowXREN());
        super.tpl.setVar("copy",StorageRecord.conv_array2string(ur.getCopy()).replace(';','\n'));
        super.tpl.setVar("enabled",ur.getEnabled());
        super.tpl.setVar("ip_networks",StorageRecord.conv_networks2string(ur.getIP_Networks()).replace(';','\n'));
        // A zero timestamp means no mail has been received yet and is shown as an empty field
        // instead of the epoch.
        Date dat = new Date(ur.getLastMailReceived());
        if (dat.getTime() != 0) {
            super.tpl.setVar("lastmailreceived",new StringBuffer(super.sdfDate.format(dat)).append(" ").append(super.sdfTime.format(dat)).toString());
        }
        else {
            super.tpl.setVar("lastmailreceived","");
        }
        super.tpl.setVar("memo",ur.getMemo());
        super.tpl.setVar("password",ur.getPassWord());
        // The stored POP3 address is resolved through InetAddress, whose toString gives the host
        // name and the literal address separated by '/'.
        super.tpl.setVar("pop3_ip",InetAddress.getByName(ur.getPOP3_IP()).toString());
        dat = new Date(ur.getPOP3_Time());
        if (dat.getTime() != 0) {
            super.tpl.setVar("pop3_time",new StringBuffer(super.sdfDate.format(dat)).append(" ").append(super.sdfTime.format(dat)).toString());
        }
        else {
            super.tpl.setVar("pop3_time","");
        }
        super.tpl.setVar("privilege",ur.getPrivilege());
        super.tpl.setVar("quota_days",ur.getQuota_Days());
        super.tpl.setVar("quota_mails",ur.getQuota_Mails());
        super.tpl.setVar("quota_mb",ur.getQuota_MB());
        super.tpl.setVar("quota_usage",ur.getQuota_Usage());
        super.tpl.setVar("redirect",ur.getRedirect());
        super.tpl.setVar("restrictip_pop3",ur.getRestrictIP_POP3());
        super.tpl.setVar("restrictip_smtp",ur.getRestrictIP_SMTP());
        super.tpl.setVar("sessiontimeout",ur.getSessionTimeout());
        super.tpl.setVar("smtp_after_pop3",ur.getSMTP_after_POP3());

        // Settings for Bayes
        super.tpl.setVar("bayes_prob_1",bfc.getProbability_1());
        super.tpl.setVar("bayes_action_1",bfc.getAction_1());
        super.tpl.setVar("bayes_prob_2",bfc.getProbability_2());
        super.tpl.setVar("bayes_action_2",bfc.getAction_2());
        super.tpl.setVar("bayes_email",bfc.getEMail());
        super.tpl.setVar("bayes_marker",bfc.getMarker());
        super.tpl.setVar("bayes_usefilter",bfc.getWordListSource());

        // Display HTML
        serve_page("wa1200","User / " + strDomain);
    }

    /**
     Function for list all users of a domain
     */
    public void WA1201(String strAction) throws IOException {

        // Get all users of a given domain
        String strDomain = super.reqGetParameter("domain","");
        // Without a domain parameter an empty name is used, and the list holds whatever storage
        // returns for it.
        Vector vecUsers = smManager.userReadAllByDomain(strDomain);

        // Extend vector with UserRecords
        for (int i = 0; i < vecUsers.size(); i++) {
            UserRecord ur = smManager.userRead((String)vecUsers.elementAt(i));
            // As in the domain list, names are swapped in place for full records before the vector
            // goes to the template.
            vecUsers.setElementAt(ur,i);
        }

        // Put them into the HTML template
        super.tpl.setVar("usr",vecUsers);

        // Display HTML
        serve_page("wa1201");
    }

    /**
     Function for handling Bayesian filters
     */
    public void WA1250(String strAction) throws IOException {

        // One codec encodes every RBL key and word before it goes into the option markup, since
        // both are free text typed by the user.
        HTMLFormatCodec htmlformat = new HTMLFormatCodec();
        String strTmp = null;
        StringBuffer strb = new StringBuffer();

        String strUser = super.reqGetParameter("user","");
        // All RBL and word data is key data stored under this user name; the user is also passed
        // back so the form posts to the same user.
        super.tpl.setVar("user",strUser);

        ////////////////////////////////////////////////////
        // RBL
        ////////////////////////////////////////////////////
        strb.setLength(0);
        BayesianRBLRecord brr = new BayesianRBLRecord();

        String strServer = super.reqGetParameter("rbllist","");

        // Delete RBL
        if (strAction.equals("del_rbl")) {
            smManager.keyDataDelete("BAYESIAN_RBL_RECORD",strUser,strServer);
            // After a delete the action is cleared, so the pulldown selects the first remaining
            // RBL entry.
            strAction = "";
        }

        // Save RBL
        if (strAction.equals("sto_rbl")) {
            strServer = super.reqGetParameter("rbl_server","");
            brr.setServer(strServer);
            brr.setUserName(strUser);
            brr.setResponse(super.reqGetParameter("rbl_response",""));
            brr.setProbability(super.reqGetParameterInt("rbl_probability",50));

            // Save record
            strServer = brr.getServer() + " / " + brr.getResponse();
            smManager.keyDataWrite("BAYESIAN_RBL_RECORD",strUser,strServer,brr.recordExport());
        }

        // Prepare RBL pulldown
        Vector vecServer = smManager.keyDataReadAll("BAYESIAN_RBL_RECORD",strUser);
        // With no action the first stored key is selected; the same key is then used to load the
        // record below.
        if ((strAction.length() == 0) && (vecServer.size() > 0)) {
            strServer = (String)vecServer.elementAt(0);
        }
        for (int i = 0; i < vecServer.size(); i++) {
            String strItem = (String)vecServer.elementAt(i);
            strb.append("<option ");
            // The selected key is compared before encoding, since the stored keys are raw and only
            // the markup needs encoding.
            if (strItem.equals(strServer))  strb.append("selected ");
            strItem = htmlformat.encode(strItem);
            strb.append(new StringBuffer("value=\"").append(strItem).append("\">").append(strItem).append("</option>\r\n").toString());
        }

        // Read current RBL
        if (!strAction.equals("new_rbl")) {
            // "new_rbl" skips the read so the form shows a blank record to fill in.
            strTmp = smManager.keyDataRead("BAYESIAN_RBL_RECORD",strUser,strServer);
            if (strTmp != null)  brr.recordImport(strTmp);
        }
        super.tpl.setVar("rbllist",strb.toString());
        super.tpl.setVar("rbl_server",brr.getServer());
        super.tpl.setVar("rbl_response",brr.getResponse());
        super.tpl.setVar("rbl_probability",brr.getProbability());

        ////////////////////////////////////////////////////
        // WORDLIST
        ////////////////////////////////////////////////////
        strb.setLength(0);
        BayesianFilterRecord bfr = new BayesianFilterRecord();

        String strWord = super.reqGetParameter("wordlist","");

        // Delete a word
        if (strAction.equals("del_word")) {
            // The word itself is the key, so deleting removes that word for this user only.
            smManager.keyDataDelete("BAYESIAN_FILTER_RECORD",strUser,strWord);
            strAction = "";
        }

        // Save word
        if (strAction.equals("sto_word")) {
            strWord = super.reqGetParameter("word","");
            bfr.setWord(strWord);
            bfr.setUserName(strUser);
            // A newly stored word starts with zero uses and no last-used time, even when it
            // replaces an existing entry.
            bfr.setTimesUsed(0);
            bfr.setLastUsed(0);
            bfr.setProbability(super.reqGetParameterInt("word_probability",50));
            bfr.setTestHeader(super.reqGetParameterBoolean("word_testheader",false));
            bfr.setTestBody(super.reqGetParameterBoolean("word_testbody",false));

            smManager.keyDataWrite("BAYESIAN_FILTER_RECORD",strUser,strWord,bfr.recordExport());
        }

        // Read words for pulldown
        Vector vecWords = smManager.keyDataReadAll("BAYESIAN_FILTER_RECORD",strUser);
        // With no action, including after a word or RBL delete, the first word is selected and
        // loaded.
        if ((strAction.length() == 0) && (vecWords.size() > 0)) {
            strWord = (String)vecWords.elementAt(0);
        }
        for (int i = 0; i < vecWords.size(); i++) {
            String strItem = (String)vecWords.elementAt(i);
            strb.append("<option ");
            if (strItem.equals(strWord))  strb.append("selected ");
            strItem = htmlformat.encode(strItem);
            strb.append(new StringBuffer("value=\"").append(strItem).append("\">").append(strItem).append("</option>\r\n").toString());
        }

        // Read current word
        if (!strAction.equals("new_word")) {
            // "new_word" skips the read, leaving the blank record for a new entry.
            strTmp = smManager.keyDataRead("BAYESIAN_FILTER_RECORD",strUser,strWord);
            if (strTmp != null)  bfr.recordImport(strTmp);
        }
        super.tpl.setVar("wordlist",strb.toString());
        // The word is encoded here because it is free text shown in an input field.
        super.tpl.setVar("word",htmlformat.encode(bfr.getWord()));
        super.tpl.setVar("word_ref",bfr.getTimesUsed());
        // A last-used time of zero means never used and is shown as "--".
        if (bfr.getLastUsed() > 0) {
            super.tpl.setVar("word_used",new StringBuffer(super.sdfDate.format(new Date(bfr.getLastUsed()))).append(" / ").append(super.sdfTime.format(new Date(bfr.getLastUsed()))).toString());
        }
        else {
            super.tpl.setVar("word_used","--");
        }
        super.tpl.setVar("word_probability",bfr.getProbability());
        super.tpl.setVar("word_testheader",bfr.getTestHeader());
        super.tpl.setVar("word_testbody",bfr.getTestBody());

        // The domain part of the user lets the page link back to that domain's user management.
        super.tpl.setVar("domainpart",HelperExtract.splitUserName_getDomain(strUser));

        // Display HTML
        serve_page("wa1250","Bayes / " + strUser);
    }

    /**
     Function for modifying the fetchmail details
     */
    public void WA1300(String strAction) throws IOException {

        // Current, empty record
        FetchmailRecord fr = new FetchmailRecord();

        // A new fetchmail account is named in the text input; every other action uses the pulldown
        // selection.
        String strUser = null;
        if (strAction.equals("store")) {
            strUser = super.reqGetParameter("userinput",null);
        }
        else {
            strUser = super.reqGetParameter("userlist",null);
        }

        // Read settings for selected user
        if (strAction.equals("userlist")) {
            // Get record for current user
            fr.recordImport(smManager.keyDataRead("FETCHMAIL_RECORD",strUser,""));
        }

        // HTML -> FetchmailRecord
        if (strAction.equals("update") || strAction.equals("store")) {
            try {
                // The record is filled from the form on update and store; a poll frequency that is
                // missing defaults to 0.
                fr.setUserFrom(strUser);
                fr.setHost(super.reqGetParameter("host",""));
                fr.setPassword(super.reqGetParameter("password",""));
                fr.setPollFrequency(super.reqGetParameterInt("frequency",0));
                fr.setUserFrom(strUser);
                fr.setUserTo(super.reqGetParameter("userto",""));

                // Save into record
                smManager.keyDataWrite("FETCHMAIL_RECORD",strUser,"",fr.recordExport());
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Deleting
        if (strAction.equals("delete")) {
            try {
                smManager.keyDataDelete("FETCHMAIL_RECORD",strUser,"");
                // Clearing the action after a delete makes the code below load the first remaining
                // account.
                strAction = "";
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Prepare user list pulldown
        StringBuffer strb = new StringBuffer();
        // Listing with an empty user returns the user names that own a fetchmail record, which
        // fill the pulldown.
        Vector vecRecords = smManager.keyDataReadAll("FETCHMAIL_RECORD","");
        if ((strAction.length() == 0) && (vecRecords.size() > 0)) {
            strUser = (String)vecRecords.elementAt(0);
            // With no action, or after a delete, the first account is selected and its stored
            // record replaces the blank one.
            fr.recordImport(smManager.keyDataRead("FETCHMAIL_RECORD",strUser,""));
        }
        for (int i = 0; i < vecRecords.size(); i++) {
            String strItem = (String)vecRecords.elementAt(i);
            strb.append("<option ");
            if (strItem.equals(strUser))  strb.append("selected ");
            strb.append(new StringBuffer("value=\"").append(strItem).append("\">").append(strItem).append("</option>\r\n").toString());
        }

        // Settings for fetchmail
        super.tpl.setVar("userlist",strb);
        super.tpl.setVar("username",fr.getUserFrom());
        super.tpl.setVar("host",fr.getHost());
        super.tpl.setVar("password",fr.getPassword());
        super.tpl.setVar("frequency",fr.getPollFrequency());
        super.tpl.setVar("userto",fr.getUserTo());

        // Display HTML
        serve_page("wa1300",fr.getUserFrom());
    }

    /**
     Function for managing filters
     */
    public void WA1400(String strAction) throws IOException {

        // As with domains, update and store start from an empty record, and only "filterlist"
        // loads the stored filter.
        FilterRecord fr = new FilterRecord();
        String strFilter = null;

        // Which button was pressed?
        if (strAction.equals("store")) {
            // A new filter name comes from the text input; other actions use the pulldown.
            strFilter = super.reqGetParameter("filterinput",null);
        }
        else {
            strFilter = super.reqGetParameter("filterlist",null);
        }

        // Read settings for selected filter
        if (strAction.equals("filterlist")) {
            fr = smManager.filterRead(strFilter);
        }

        // HTML -> FilterRecord
        if (strAction.equals("update") || strAction.equals("store")) {
            try {
                fr.setName(strFilter);
                // A missing filter type defaults to FilterRecord.FILTER_RELAY.
                fr.setFilterType(super.reqGetParameterInt("filtertype",FilterRecord.FILTER_RELAY));
                fr.setMask(super.reqGetParameter("mask",""));
                fr.setAVScan(super.reqGetParameterBoolean("avscan",false));
                fr.setRBLcheck(super.reqGetParameterBoolean("rblcheck",false));
                fr.setMemo(super.reqGetParameter("memo",""));

                // Save into record
                smManager.filterWrite(fr);
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Deleting
        if (strAction.equals("delete")) {
            try {
                smManager.filterDelete(strFilter);
                // Clearing the action after a delete selects and loads the first remaining filter.
                strAction = "";
            }
            catch (Throwable t) {
                super.tpl.setVar("alert",t.getMessage());
            }
        }

        // Prepare filter list pulldown
        StringBuffer strb = new StringBuffer();
        Vector vecRecords = smManager.filterReadAll();
        // With no action the first filter is selected and read, so the form shows a real record
        // whenever one exists.
        if ((strAction.length() == 0) && (vecRecords.size() > 0)) {
            strFilter = (String)vecRecords.elementAt(0);
            fr = smManager.filterRead(strFilter);
        }
        for (int i = 0; i < vecRecords.size(); i++) {
            String strItem = (String)vecRecords.elementAt(i);
            strb.append("<option ");
            if (strItem.equals(strFilter))  strb.append("selected ");
            strb.append(new StringBuffer("value=\"").append(strItem).append("\">").append(strItem).append("</option>\r\n").toString());
        }

        // Settings for filter
        super.tpl.setVar("filterlist",strb);
        super.tpl.setVar("filtername",fr.getName());
        super.tpl.setVar("filtertype",fr.getFilterType());
        super.tpl.setVar("mask",fr.getMask());
        super.tpl.setVar("avscan",fr.getAVScan());
        super.tpl.setVar("rblcheck",fr.getRBLCheck());
        super.tpl.setVar("memo",fr.getMemo());

        // Display HTML
        serve_page("wa1400",fr.getName());
    }

    /**
     Function for netranges
     */
    public void WA1900(String strAction) throws IOException {

        // Both inputs are trimmed and echoed back, and the result fields start as dash
        // placeholders that stay when nothing is computed.
        String strIP_From = super.reqGetParameter("ip_from","").trim();
        String strIP_To = super.reqGetParameter("ip_to","").trim();

        super.tpl.setVar("ip_from",strIP_From);
        super.tpl.setVar("ip_to",strIP_To);
        super.tpl.setVar("lwb_ip","---.---.---.---");
        super.tpl.setVar("upb_ip","---.---.---.---");
        super.tpl.setVar("netmask","---.---.---.--- /--");

        // Calculate data if requested (different from display)
        boolean blnError = false;
        // Only the "calc" action computes; any other action just shows the form.
        if (strAction.equals("calc")) {
            long lngIP_From = 0;
            long lngIP_To = 0;

            try {
                lngIP_From = IP_Network.stringToLong(strIP_From);
            }
            catch (Throwable e) {
                // A bad lower bound is flagged, but the upper bound is still parsed; the flag
                // alone suppresses the result.
                blnError = true;
            }

            // Upper bound is either an address or a count of addresses
            try {
                lngIP_To = IP_Network.stringToLong(strIP_To);
            }
            catch (Throwable e) {
                try {
                    lngIP_To = lngIP_From + Integer.parseInt(strIP_To) - 1;
                }
                catch (NumberFormatException e1) {
                    // An upper bound that is neither an address nor an integer leaves the
                    // placeholders in place.
                    blnError = true;
                }
            }

            // Calculation
            if (!blnError) {
                long lngDiff = lngIP_To - lngIP_From + 1;

                // Calculate tricky netmask
                int intHostBits = 64 - Long.numberOfLeadingZeros(lngDiff - 1);

                // Store
                super.tpl.setVar("lwb_ip",IP_Network.longToString(lngIP_From));
                super.tpl.setVar("upb_ip",IP_Network.longToString(lngIP_To));
                super.tpl.setVar("netmask",new StringBuffer(IP_Network.longToString(-1L << intHostBits & 0xffffffffL)).append(" /").append(32 - intHostBits).toString());
            }
        }

        // Display HTML
        serve_page("wa1900");
    }

    /**
     Function for Whois
     */
    public void WA1901(String strAction) throws IOException {

        Whois who = new Whois();

        // All result variables start empty so every early return renders a clean form.
        super.tpl.setVar("whois_query","");
        super.tpl.setVar("whois_result","");
        super.tpl.setVar("query","");

        WhoisResult wr = null;
        // The raw request parameter is read here; without a query only the empty form is served.
        String strQuery = super.req.getParameter("query");

        if ((strQuery == null) || (strQuery.length() == 0)) {
            serve_page("wa1901","Whois");

            return;
        }

        // The query is echoed back into the form before the lookup runs.
        super.tpl.setVar("query",strQuery);

        // Make query
        wr = who.query(strQuery);

        HTMLFormatCodec htmlformat = new HTMLFormatCodec();

        // Handle errors: no server known
        if (wr.intResult == WhoisConstants.RESULT_NO_WHOISSERVER_FOUND) {
            // The country text is encoded because it is built from the query the user typed.
            super.tpl.setVar("whois_query","<b>No WHOIS service known for '" + htmlformat.encode(who.getCountry(strQuery,"<unknown>")) + "'</b>");

            serve_page("wa1901","Whois");

            return;
        }

        // Redirect
        if (wr.ws.intQueryType == WhoisConstants.QUERY_HTTP_REDIRECT) {
            // Some whois services are reached through the web, and the browser is redirected to
            // the host URL followed by the query, with no page rendered here.
            super.res.sendRedirect(wr.ws.strWhoisHost + wr.ws.strQuery);

            return;
        }

        // Any other failure shows the encoded error message in bold.
        if (wr.intResult != WhoisConstants.RESULT_OK) {
            super.tpl.setVar("whois_query","<b>" + htmlformat.encode(wr.strErrorMessage) + "</b>");

            serve_page("wa1901","Whois");

            return;
        }

        // Render HTML for CRLF
        super.tpl.setVar("whois_query","Asked '" + wr.inaServer.toString() + "'");
        // Plain text answers are encoded line by line and joined with "<br>" so the line breaks
        // survive in HTML.
        if (wr.ws.intQueryType == WhoisConstants.QUERY_BASIC) {
            StringBuffer strb = new StringBuffer();

            for (int i = 0; i < wr.strAnswer.length; i++) {
                strb.append(htmlformat.encode(wr.strAnswer[i]));
                strb.append("<br>");
            }

            super.tpl.setVar("whois_result",strb.toString());
        }
        else {
            StringBuffer strb = new StringBuffer();

            // Other answer types are joined raw, without separators, and passed to the template
            // unencoded.
            for (int i = 0; i < wr.strAnswer.length; i++)  strb.append(wr.strAnswer[i]);

            // We HAVE to turn off conversion (else we get only <br>)
            super.tpl.setTextCodecEnabled(false);
            super.tpl.setVar("whois_result",strb.toString());
            // Encoding is switched back on right after this one variable, so every variable set
            // later is encoded again.
            super.tpl.setTextCodecEnabled(true);
        }

        // Display HTML
        serve_page("wa1901");
    }

    /**
     Function for RBL checks
     */
    public void WA1902(String strAction) throws IOException {

        Vector vecServers = new Vector();
        // A server given in the form is checked alone; an empty field means every server listed in
        // rbl.txt is checked.
        String strServer = super.reqGetParameter("server","").trim();
        String strIP = super.reqGetParameter("ip","").trim();

        super.tpl.setVar("server",strServer);
        super.tpl.setVar("ip",strIP);

        // Determine servers which have to be asked
        if (strServer.length() == 0) {
            // The server list lives in the resource directory, and if it is missing the page only
            // reports that path.
            File fl = new File(super.strFILERESDIR,"rbl.txt");
            if (!fl.exists()) {
                super.tpl.setVar("result","'" + fl.getPath() + "' is missing.");

                serve_page("wa1902");

                return;
            }

            // Read all servers
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(fl));

                while ((strServer = br.readLine()) != null) {
                    // Appending '#' guarantees the separator exists for the cut below; with it
                    // added, lines shorter than three characters fail the length check and are
                    // skipped.
                    strServer = strServer.trim() + "#";
                    if (strServer.length() < 4)  continue;

                    // Lines that start with '#', ';' or '!' are comments and are skipped.
                    if ("#;!".indexOf(strServer.charAt(0)) != -1)  continue;

                    // Extract only args
                    strServer = HelperExtract.getLeft(strServer,"#").trim();

                    vecServers.addElement(strServer);
                }
            }
            finally {
                // The reader is closed in finally so a read error does not leave the file open.
                HelperIO.close(br);
            }
        }
        else {
            vecServers.addElement(strServer);
        }

        // Pass no anti spam configuration
        RBLCheck rbl = new RBLCheck(null,cnfConfig);
        StringBuffer strb = new StringBuffer();
        HTMLFormatCodec htmlformat = new HTMLFormatCodec();

        // Table rendering
        strb.append("<table border=\"0\" cellpadding=\"1\">\n");
        strb.append("<tr><td>Server</td><td>Qry/ms</td><td>Result</td><td>Text</td></tr>\n");

        // Walk through all servers
        for (int i = 0; i < vecServers.size(); i++) {
            strServer = (String)vecServers.elementAt(i);

            // Every server is asked about the same address, whether it came from the form or from
            // the file.
            rbl.check(strIP,strServer,"");

            // Display result
            strb.append("<tr><td>");
            // Server names and both result messages are encoded, since they come from the file,
            // the form or DNS answers.
            strb.append(htmlformat.encode(strServer));
            strb.append("</td><td align=\"right\">");
            // The query time in milliseconds is shown right-aligned, padded with two non-breaking
            // spaces.
            strb.append(rbl.getTime());
            strb.append("&nbsp;&nbsp;");
            strb.append("</td><td>");
            strb.append(htmlformat.encode(rbl.getIPMessage()));
            strb.append("</td><td>");
            strb.append(htmlformat.encode(rbl.getMessage()));
            strb.append("</td></tr>");
        }
        strb.append("</table>");
        super.tpl.setVar("result",strb.toString());

        // Display HTML
        serve_page("wa1902");
    }

    /**
     Function for status
     AJAX output format
     */
    public void WA2000(String strAction) throws IOException {
        // Initial load of main frame
        if (!strAction.equals("status")) {
            // Display HTML
            serve_page("WA2000");

            // Any action other than "status" serves the frame page, which then polls with "status"
            // for the data below.
            return;
        }

        // Direct output with special format
        // Our output doesn't need any HTML/JS encoding!

        StatisticsRecord sr = smManager.statsGet();

        // Runtime till now in hours
        long lngRuntimeH = ((sr.lngTimeCurrent - sr.lngTimeStarted) / 1000) / 3600;
        // The same one-hour minimum as on the HTML pages keeps the per-hour averages from dividing
        // by zero.
        if (lngRuntimeH == 0)  lngRuntimeH = 1;

        // Current time
        Date dat = new Date(sr.lngTimeCurrent);
        // Here the server time comes from the statistics record, not from TimeFactory, and each
        // value is written as a "name=value" line that the polling script reads.
        super.sos.println("servertime=" + super.sdfDate.format(dat) + " " + super.sdfTime.format(dat));

        // Runtime
        dat = new Date(sr.lngTimeStarted);
        super.sos.println("started=" + super.sdfDate.format(dat) + " " + super.sdfTime.format(dat));
        super.sos.println("running=" + HelperDT.getRuntimeDHMS(sr.lngTimeCurrent - sr.lngTimeStarted));

        // Memory
        super.sos.println("mem_avail=" + HelperFormat.formatMemoryString(sr.lngMemory_total));
        super.sos.println("mem_free=" + HelperFormat.formatMemoryString(sr.lngMemory_free));

        // POP3 - Total
        super.sos.println("pop3_t_access=" + sr.lngPOP3_accesses);
        super.sos.println("pop3_t_bytes=" + HelperFormat.formatMemoryString(sr.lngPOP3_bytes));
        super.sos.println("pop3_t_peak=" + sr.intPOP3_peak);
        super.sos.println("pop3_t_max=" + cnfConfig.intPOP3_Instances);

        // POP3 - Average
        super.sos.println("pop3_h_access=" + sr.lngPOP3_accesses / lngRuntimeH);
        // Averages again use integer division by whole hours of uptime.
        super.sos.println("pop3_h_bytes=" + HelperFormat.formatMemoryString(sr.lngPOP3_bytes / lngRuntimeH));

        // SMTP - Total
        super.sos.println("smtp_t_access=" + sr.lngSMTP_accesses);
        super.sos.println("smtp_t_bytes=" + HelperFormat.formatMemoryString(sr.lngSMTP_bytes));
        super.sos.println("smtp_t_peak=" + sr.intSMTP_peak);
        super.sos.println("smtp_t_max=" + cnfConfig.intSMTP_Instances);

        // SMTP - Average
        super.sos.println("smtp_h_access=" + sr.lngSMTP_accesses / lngRuntimeH);
        super.sos.println("smtp_h_bytes=" + HelperFormat.formatMemoryString(sr.lngSMTP_bytes / lngRuntimeH));

        // Fetchmail - Total
        super.sos.println("fwd_t_access=" + sr.lngFWD_accesses);
        super.sos.println("fwd_t_bytes=" + HelperFormat.formatMemoryString(sr.lngFWD_bytes));
        super.sos.println("fwd_t_peak=" + sr.intFWD_peak);
        super.sos.println("fwd_t_max=" + cnfConfig.intFWD_Instances);

        // Fetchmail - Average
        super.sos.println("fwd_h_access=" + sr.lngFWD_accesses / lngRuntimeH);
        super.sos.println("fwd_h_bytes=" + HelperFormat.formatMemoryString(sr.lngFWD_bytes / lngRuntimeH));

        // MPA
        super.sos.println("mpa_peak=" + sr.intMPA_peak);
        super.sos.println("mpa_max=" + cnfConfig.intMPA_Instances);

        // The connection is asked to close so each poll is a fresh, short request.
        super.res.setHeader("Connection","close");
    }

    /**
     Function for tailing logfile
     */
    public void WA2001(String strAction) throws IOException {

        // Just handling of download
        if (super.reqGetParameter("download",null) != null) {
            // A download request returns the current log file raw, named after its file part,
            // before any other action is checked.
            String strLogfile = Configuration.logContext.getCurrentLogFile();

            super.serve_file_raw(strLogfile,HelperPath.splitPath_getFile(strLogfile));

            return;
        }

        // Initial load of main frame
        if (!strAction.equals("logfile")) {
            // Display HTML
            serve_page("WA2001");

            // The frame page loads first; it then requests this handler again with the "logfile"
            // action to fetch the lines.
            return;
        }

        // Determine window size argument
        String strLines = super.reqGetParameter("lines",null);
        // The window size falls back to 20 lines when the parameter is missing or not numeric.
        int intLines = HelperExtract.getNumeric(strLines,20);

        // Read last lines from logfile
        String[] strLog = smManager.logGet();

        // Determine range of entries to use
        int intUpb = strLog.length;
        // Only the last lines are sent; with 50 entries and 20 lines the range is 30 to 49, and
        // with fewer entries than lines it starts at 0.
        int intLwb = Math.max(strLog.length - intLines,0);

        // Extract log data
        StringBuffer strbLog = new StringBuffer();
        System.out.println(intUpb - intLwb);
        for (int i = intLwb; i < intUpb; i++) {
            // Carriage returns are removed and each line is encoded before it gets its "<br>", so
            // log text cannot inject markup.
            strbLog.append(htmlcodec.encode(HelperFilter.replaceMore(strLog[i],"\r","")));
            strbLog.append("<br>");
        }

        // Direct output of our conversions
        super.sos.println(strbLog.toString());

        super.res.setHeader("Connection","close");
    }

    /**
     Function for restart and shutdown
     */
    public void WA2002(String strAction) throws IOException {

        // Internal restart
        if (strAction.equals("restart_intern")) {
            // The redirect is sent before the restart is triggered, so the browser gets its
            // response while the server can still answer.
            super.res.sendRedirect("/");

            smManager.adminRestart();

            return;
        }

        // Full restart
        if (strAction.equals("restart_extern")) {
            super.res.sendRedirect("/");

            // A full restart follows the same order: redirect first, then the storage manager's
            // full restart.
            smManager.adminFullRestart();

            return;
        }

        // Shutdown
        if (strAction.equals("shutdown_mta")) {
            super.res.sendRedirect("/");

            // Shutdown also redirects first, since afterwards nothing will answer the request.
            smManager.adminShutdown();

            return;
        }

        // Without a recognised action only the confirmation page is shown.
        serve_page("wa2002");
    }

    /**
     Function for processing mails
     */
    public void WA2010(String strAction) throws IOException {

        // The three pulldowns arrive as domain, full user name and mail index, where the index is
        // a position in the mail vector kept in the session.
        String strSelectedDomain = super.reqGetParameter("domainlist","");
        String strSelectedUser = super.reqGetParameter("userlist","");
        String strSelectedMail = super.reqGetParameter("maillist","");

        // Mismatch of list contents (list was outdated)?
        if (!HelperExtract.splitUserName_getDomain(strSelectedUser).equals(strSelectedDomain)) {
            // When the selected user does not belong to the selected domain, the domain pulldown
            // was changed, so user and mail are cleared and the first ones of the new domain get
            // picked below.
            strSelectedUser = "";
            strSelectedMail = "";
        }

        // Read record of mail records from session
        Vector vecMails = (Vector)super.session.getAttribute(WA2010_SESSION_collected_mails);

        ///////////////////////////////////
        // AJAX request for mail content
        ///////////////////////////////////
        if (strAction.equals("getmail")) {
            // The AJAX body request names a mail by its index into the session vector; -1 means no
            // mail was chosen.
            int intMail = super.reqGetParameterInt("mailnb",-1);
            if (intMail != -1) {
                MailHeaderRecord mhr = (MailHeaderRecord)vecMails.elementAt(intMail);

                // Direct streaming output with conversion
                LineWriter lw = new LineWriter(super.sos);
                // The body is streamed through these writers instead of being loaded whole, and
                // wrapped in a pre block so its line breaks are kept.
                POP3OutputWriter out = new POP3OutputWriter(lw,200);

                out.write("<pre>");
                smManager.mailReadBody(mhr,out);
                out.write("</pre>");

                return;
            }

            // Don't break XML rendering
            super.sos.println("&nbsp;");

            return;
        }

        ///////////////////////////////////
        // Call to get mails
        ///////////////////////////////////
        if (strAction.equals("fetchmail")) {
            // A fetchmail run is forced, then the handler waits three seconds and continues as a
            // reload so the new mails show up.
            smManager.adminForceFetchmail();

            // Wait a bit
            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {
              // Ignore
            }

            strAction = "reload";
        }

        ///////////////////////////////////
        // Call to clean up
        ///////////////////////////////////
        if (strAction.equals("cleanup")) {
            // Cleanup is posted as an event to the MTA queue and not run here; the three-second
            // wait gives it time before the reload.
            MTAEventQueue.postEvent(new CleanupEvent());

            // Wait a bit
            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {
              // Ignore
            }

            strAction = "reload";
        }

        // Reinitialize timecount
        super.tpl.setVar("mails","");
        super.tpl.setVar("time_read","");
        super.tpl.setVar("time_sort","");

        ///////////////////////////////////
        // Reload of domains, users and mails
        ///////////////////////////////////
        if (strAction.equals("reload")) {
            long lngStart = TimeFactory.getTime();

            Configuration.logContext.write("D Get headers");
            // A reload replaces the session vector with all headers read from storage; reading and
            // sorting are each timed in whole seconds.
            vecMails = smManager.mailGetAllHeaders();
            super.tpl.setVar("mails",vecMails.size());
            super.tpl.setVar("time_read",(TimeFactory.getTime() - lngStart) / 1000);
            lngStart = TimeFactory.getTime();

            Configuration.logContext.write("D Got headers, sorting " + vecMails.size() + " mails");
            // The headers are sorted so that the grouping loop below can build domain and user
            // lists from adjacent records.
            HelperSort.quick(vecMails,new WA2010_SortMessages());
            super.tpl.setVar("time_sort",(TimeFactory.getTime() - lngStart) / 1000);

            Configuration.logContext.write("D Done");

            // Read list again
            strSelectedDomain = "";
            strSelectedUser = "";
            strSelectedMail = "";
        }

        ///////////////////////////////////
        // Save changed record
        ///////////////////////////////////
        if (strAction.equals("save")) {
            // Saving edits the record at the selected index in place, so the session vector keeps
            // the changed flags.
            int intMail = HelperExtract.getNumeric(strSelectedMail,-1);
            if (intMail != -1) {
                MailHeaderRecord mhr = (MailHeaderRecord)vecMails.elementAt(intMail);
                mhr.setIsRelayMail(super.reqGetParameterBoolean("relayed",false));
                mhr.setExternalMail(super.reqGetParameterBoolean("external",false));
                mhr.setMailDeleted(super.reqGetParameterBoolean("deleted",false));
                mhr.setMailLocked(super.reqGetParameterBoolean("locked",false));
                // A missing retry count defaults to 1.
                mhr.setRetryCount(super.reqGetParameterInt("retries",1));

                // Short version for header only
                smManager.mailWriteHeader(mhr);
            }
        }

        // Store the resorted vector into the session
        super.session.setAttribute(WA2010_SESSION_collected_mails,vecMails);

        // Walk all MailHeaderRecords and coalesce them into domain, user and mail lists
        StringBuffer strbDomain = new StringBuffer();
        StringBuffer strbUser = new StringBuffer();
        StringBuffer strbMails = new StringBuffer();
        String strOldDomain = "";
        String strOldUser = "";
        String strOutboundDisplayPrefix = "";

        int intCntDomain = 0;
        int intCntUser = 0;
        int intCntMails = 0;

        if (vecMails != null) {
            // One extra pass past the end flushes the last list entries
            for (int i = 0; i <= vecMails.size(); i++) {
                MailHeaderRecord mhr = null;
                String strDomain = "";
                String strUser = "";

                // Read record, if available
                if (i < vecMails.size()) {
                    mhr = (MailHeaderRecord)vecMails.elementAt(i);

                    // Records are grouped by their first redirected recipient, with the domain
                    // taken from that address.
                    strDomain = HelperExtract.splitUserName_getDomain(mhr.getEnvelopeTo_Redirected()[0]);
                    strUser = mhr.getEnvelopeTo_Redirected()[0];

                    // Just take first available
                    if (strSelectedDomain.length() == 0)  strSelectedDomain = strDomain;

                    // Get user from selected domain
                    if ((strSelectedUser.length() == 0) && (strSelectedDomain.equals(strDomain))) {
                        // The first record of the selected domain becomes the selected user and
                        // mail when no user is selected; its index is the mail selection.
                        strSelectedUser = strUser;
                        strSelectedMail = Integer.toString(i);
                    }
                }

                // Change of Domain?
                if (!strOldDomain.equals(strDomain)) {
                    // End old list
                    if (strOldDomain.length() > 0) {
                        // Create entry
                        strbDomain.append("<option ");
                        if (strOldDomain.equals(strSelectedDomain))  strbDomain.append("selected ");
                        strbDomain.append("value=\"");
                        strbDomain.append(strOldDomain);
                        strbDomain.append("\">");
                        strbDomain.append("["); strbDomain.append(HelperFormat.rset(intCntDomain,5,'0')); strbDomain.append("] ");
                        strbDomain.append(strOutboundDisplayPrefix);
                        strbDomain.append(strOldDomain);
                        strbDomain.append("</option>\r\n");
                    }

                    // Start new list
                    intCntDomain = 0;
                }

                // Change of User?
                if (((!strOldUser.equals(strUser)) || (!strOldDomain.equals(strDomain))) && (strOldDomain.equals(strSelectedDomain))) {
                    // End old list
                    if (strOldUser.length() > 0) {
                        // Create entry
                        strbUser.append("<option ");
                        if (strOldUser.equals(strSelectedUser))  strbUser.append("selected ");
                        strbUser.append("value=\"");
                        strbUser.append(strOldUser);
                        strbUser.append("\">");
                        strbUser.append("["); strbUser.append(HelperFormat.rset(intCntUser,5,'0')); strbUser.append("] ");
                        strbUser.append(strOutboundDisplayPrefix);
                        strbUser.append(strOldUser);
                        strbUser.append("</option>\r\n");
                    }

                    // Start new list
                    intCntUser = 0;
                }

                // Start new list
                if (!strOldUser.equals(strUser))  intCntUser = 0;

                // Extract matching mails for current selected user
                if (strUser.equals(strSelectedUser)) {
                    if (mhr != null) {
                        strbMails.append("<option ");
                        if (i == HelperExtract.getNumeric(strSelectedMail,1))  strbMails.append("selected ");
                        strbMails.append("value=\"");
                        strbMails.append(Integer.toString(i));
                        strbMails.append("\">");
                        strbMails.append(new StringBuffer("[").append(HelperFormat.rset((++intCntMails),5,'0')).append("] ").toString());
                        strbMails.append(mhr.toString());
                        strbMails.append("</option>\r\n");
                    }
                }

                // Walk to the next
                strOldDomain = strDomain; intCntDomain++;
                strOldUser = strUser; intCntUser++;

                // Outbound mails display
                // Just set once
                if ((mhr != null) && (mhr.getExternalMail()))
                {
                    // Once any external mail has been seen, every domain and user entry written
                    // afterwards gets the "OUT: " prefix, including the entry for the group that
                    // holds that mail.
                    if (strOutboundDisplayPrefix.length() == 0)  strOutboundDisplayPrefix = "OUT: ";
                }
            }
        }

        // Placeholder entries for empty lists
        if ((vecMails != null) && (vecMails.size() == 0)) {
            strbDomain.append("<option>----</option>\r\n");
            strbUser.append("<option>----</option>\r\n");
            strbMails.append("<option>----</option>\r\n");
        }

        // Setting up the HTML template
        super.tpl.setVar("domainlist",strbDomain.toString());
        super.tpl.setVar("userlist",strbUser.toString());
        super.tpl.setVar("maillist",strbMails.toString());

        // Preinitialize
        super.tpl.setVar("size","");
        super.tpl.setVar("relayed",false);
        super.tpl.setVar("external",false);
        super.tpl.setVar("deleted",false);
        super.tpl.setVar("locked",false);
        super.tpl.setVar("received","");
        super.tpl.setVar("picked","");
        super.tpl.setVar("retries","");
        super.tpl.setVar("next_retry","");

        // Display mail details
        int intMail = HelperExtract.getNumeric(strSelectedMail,-1);
        // The index goes to the template so the AJAX body request can ask for this mail.
        super.tpl.setVar("mailnb",intMail);
        if (intMail != -1) {
            // The record comes from the session vector, the same one the list indexes refer to.
            MailHeaderRecord mhr = (MailHeaderRecord)vecMails.elementAt(intMail);

            // Get access to timestamps
            Date dat = null;

            super.tpl.setVar("size",HelperFormat.formatMemoryString(mhr.getMailSize()));
            super.tpl.setVar("relayed",mhr.getIsRelayMail());
            super.tpl.setVar("external",mhr.getExternalMail());
            super.tpl.setVar("deleted",mhr.getMailDeleted());
            super.tpl.setVar("locked",mhr.getMailLocked());

            dat = new Date(mhr.getTimeReceived());
            super.tpl.setVar("received",new StringBuffer(super.sdfDate.format(dat)).append("/").append(super.sdfTime.format(dat)).toString());
            // A fetch time of zero means the mail has not been picked up yet, shown as "-/-".
            if (mhr.getTimeFetched() > 0) {
                dat = new Date(mhr.getTimeFetched());
                super.tpl.setVar("picked",new StringBuffer(super.sdfDate.format(dat)).append("/").append(super.sdfTime.format(dat)).toString());
            }
            else {
                super.tpl.setVar("picked","-/-");
            }
            super.tpl.setVar("retries",mhr.getRetryCount());
            // A next retry time is shown only for external mails that have one; all others show
            // "-/-".
            if ((mhr.getTimeNextRetry() > 0) && (mhr.getExternalMail())) {
                dat = new Date(mhr.getTimeNextRetry());
                super.tpl.setVar("next_retry",new StringBuffer(super.sdfDate.format(dat)).append("/").append(super.sdfTime.format(dat)).toString());
            }
            else {
                super.tpl.setVar("next_retry","-/-");
            }
        }

        // Template postprocessing and display
        serve_page("wa2010");
    }
}
