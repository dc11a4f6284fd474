/*
 * Looks up who holds a domain name or an IP address and maps a country-code suffix to a country
 * name. On every query, Whois builds an ordered list of suffix-to-server entries, a list of
 * regional address registries and a suffix-to-country table. query sends IPv4 and IPv6 input to
 * each registry in turn and otherwise picks the first entry whose suffix ends the name. It then
 * dispatches on that entry's query type to a plain line-based exchange, an HTTP GET or POST, or a
 * bare redirect result. Each exchange expands a template through query_build, talks over a socket
 * held in instance fields, collects lines into a WhoisResult and closes everything through
 * closeAll, so an instance handles one lookup at a time; main shows the call order query, then
 * dispose.
 */
package net.welvora.mta.whois;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the lookup tables and the connection of the exchange in progress. init fills the tables,
 * while query_basic, query_http and query_ip all write sok, br and pw, so calls on one instance
 * must not overlap. The result codes and query types used below come from WhoisConstants.
 */
public class Whois implements WhoisConstants
{

    /**
     * Ordered suffix entries. query walks this list from the front and takes the first entry whose
     * strTLD ends the name, so a longer suffix must be added before any shorter suffix that it
     * ends with.
     */
    private Vector vecTLD = null;
    /**
     * Address registries, tried in list order for input that isIPv4 or isIPv6 accepts; the strTLD
     * of these entries is never compared.
     */
    private Vector vecIP = null;
    /**
     * Maps a lowercase suffix with its leading dot, such as ".de", to a country name. Only
     * getCountry reads it, and it plays no part in choosing a server.
     */
    private Hashtable hshTLD = null;

    /**
     * Socket, reader and writer of the current exchange. They are kept in fields so closeAll can
     * close whatever was opened on any exit path; each new exchange overwrites them.
     */
    private Socket sok = null;
    private BufferedReader br = null;
    private PrintWriter pw = null;
    /**
     * Number of referrals query_basic is following right now. It is raised in the referral test
     * and lowered after the nested call, so it is back to 0 once the outermost call returns.
     */
    private int intRecursionDepth = 0;

    /**
     * Whois-Konstruktor
     */
    public Whois()
    {
        // The tables are ready right after construction, so getCountry works without a prior
        // query.
        init();
    }

    /**
     * Alle Resourcen freigeben
     */
    private void closeAll()
    {
        // Each close sits in its own try that swallows any Throwable. A field that is still null
        // before its first use, or a close that fails, therefore does not stop the other two from
        // being closed.
        try { br.close(); } catch(Throwable th) { }
        try { pw.close(); } catch(Throwable th) { }
        try { sok.close(); } catch(Throwable th) { }
    }

    /**
     * Freigabe von Resourcen nach der Nutzung
     */
    public void dispose()
    {
        closeAll();
        // After the tables are cleared, getCountry returns its default for every name until init
        // runs again. query calls init itself, so a lookup made after dispose still has its
        // tables.
        hshTLD.clear();
        vecTLD.removeAllElements();
        vecIP.removeAllElements();
    }


    /**
     * Hashtable mit TLDs/Laendern erfragen
     */
    public String getCountry(String strDomain, String strDefault)
    {
        String strTLD;

        // lastIndexOf picks the final label: "mail.example.DE" yields ".DE", which is lowercased
        // below to ".de" and maps to "Germany". A name without a dot, such as "at", gets a dot in
        // front and becomes ".at".
        int pp = strDomain.lastIndexOf(".");
        if (pp == -1)
            strTLD = new StringBuffer(".").append(strDomain).toString();
        else
            strTLD = strDomain.substring(pp);
        // Lowercasing matches the lowercase keys. A name that ends in a dot leaves just ".", which
        // has no key, so strDefault comes back.
        strTLD = strTLD.toLowerCase();

        String strCountry = (String)hshTLD.get(strTLD);
        // Suffixes missing from the table, including generic ones such as ".com", return
        // strDefault.
        return strCountry==null?strDefault:strCountry;
    }


    /**
     * Initialisierung der Vectoren und Hashtabellen
     * (Abfragetypen: 0 = Whois-Protokoll, 1 = HTTP, 3 = nur Web-Frontend)
     */
    private void init()
    {
        // init runs from the constructor and again at the start of every query, and each run
        // replaces all three collections.
        vecTLD = new Vector();

        // .priv.at precedes .at so that private subdomains reach their own server; if the order
        // were swapped, the .at entry would claim them.
        vecTLD.addElement(new WhoisServerBasic(".priv.at", "whois.nic.priv.at"));       // Österreich (private subdomains)

        // Australien
        vecTLD.addElement(new WhoisServerBasic(".asn.au", "whois.ausregistry.net.au")); // Australien
        // These Australian second-level suffixes come before the plain .au entry further down,
        // which would otherwise take every such name.
        vecTLD.addElement(new WhoisServerBasic(".com.au", "whois.ausregistry.net.au")); // Australien
        vecTLD.addElement(new WhoisServerBasic(".id.au", "whois.ausregistry.net.au"));  // Australien
        vecTLD.addElement(new WhoisServerBasic(".net.au", "whois.ausregistry.net.au")); // Australien
        vecTLD.addElement(new WhoisServerBasic(".org.au", "whois.ausregistry.net.au")); // Australien
        // .au.com has to stay ahead of the generic .com entry near the end of the list:
        // "shop.au.com" is matched here first.
        vecTLD.addElement(new WhoisServerBasic(".au.com", "whois.au.com"));

        // GB
        vecTLD.addElement(new WhoisServerBasic(".ac.uk", "whois.ja.com"));
        // .ac.uk and .gov.uk both precede the .uk entry further down, so other .uk names fall
        // through to that later entry.
        vecTLD.addElement(new WhoisServerBasic(".gov.uk", "whois.ja.com"));
        // The .ac entry cannot catch "x.ac.uk", because endsWith compares the whole tail of the
        // name.
        vecTLD.addElement(new WhoisServerHTTP(".ac", "www.nic.ac", "/cgi-bin/whois?query=%1"));

        vecTLD.addElement(new WhoisServerBasic(".ae", "whois.uaenic.ae"));                  // United Arab Emirates
        // Entries built with the general constructor name their query type outright. query never
        // contacts a QUERY_HTTP_REDIRECT entry; it returns the entry inside the result for the
        // caller to show.
        vecTLD.addElement(new WhoisServer(".af", QUERY_HTTP_REDIRECT,
            "http://www.nic.af", 80, "/whois.jsp"));       // Afghanistan
        vecTLD.addElement(new WhoisServerBasic(".ag", "whois.nic.ag"));                     // Antigua and Barbuda
        vecTLD.addElement(new WhoisServerBasic(".ai", "whois.ainic.ai"));                   // Anguilla
        // main prints only the host and query text of a redirect entry and never reads its port,
        // so the 0 here has no effect on output.
        vecTLD.addElement(new WhoisServer(".am", QUERY_HTTP_REDIRECT,
            "https://www.amnic.net" , 0, "/whois"));                                      // Armenia
        // For "example.com.ar" the placeholders expand to %2 = "example" and %3 = ".com.ar", so
        // the second template becomes nombre=example&dominio=.com.ar.
        vecTLD.addElement(new WhoisServer(".ar", QUERY_HTTP,
            "www.nic.ar", 80, "/consdom.html", "nombre=%2&dominio=%3"));                  // Argentinien
        // %1 is the whole name, so "example.as" gives reseller=&domain=example.as.
        vecTLD.addElement(new WhoisServer(".as", QUERY_HTTP,
            "www.nic.as", 80, "/whois.cfm?", "reseller=&domain=%1"));                     // Samoa, American
        vecTLD.addElement(new WhoisServerBasic(".at", "whois.aco.net"));                    // Österreich
        vecTLD.addElement(new WhoisServerBasic(".au", "whois.aunic.net"));                  // Australien
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".ba", "http://www.nic.ba/stream/whois/index.php"));    // Bosnien

        vecTLD.addElement(new WhoisServer(".bb", QUERY_HTTP,
            "domains.org.bb", 80, "/regsearch/getdetails.cfm?DND=%1"));                                     // Barbados
        // Port 8080 makes query_http append ":8080" to the Host and Referer headers. For
        // "shop.com.bd", %2 is "shop" and %5 is "com", so the template reads
        // dName=shop.com&Submit=Submit.
        vecTLD.addElement(new WhoisServer(".bd", QUERY_HTTP, "www.bttb.net.bd", 8080, 
            "/dotbd/ViewDomain_2.jsp",  "dName=%2.%5&Submit=Submit"));
            // Bangladesh
        vecTLD.addElement(new WhoisServerBasic(".be", "whois.dns.be"));                     // Belgien
        vecTLD.addElement(new WhoisServerBasic(".bg", "whois.digsys.bg"));                  // Bulgarien
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".bh", "http://www.inet.com.bh/"));    // Bahrain

        vecTLD.addElement(new WhoisServerHTTP_Redirect(".bi", "http://whois.nic.bi/register/whois.hei"));        // Burundi

        vecTLD.addElement(new WhoisServerNIC_TLD(".bj"));                                   // Benin
        // Only the trailing %1 is substituted in this long form; the rest goes out as written. The
        // host is a literal address, so getByName has no name to resolve before connecting.
        vecTLD.addElement(new WhoisServer(".bm", QUERY_HTTP, "207.228.133.14", 80, 
            "/CGI-BIN/LANSAWEB?WEBEVENT+L0A6925175AE65508655A84I+WHO+ENG", 
            "_NAME=ADOM++++++&_ROW=3&_COLUMN=18&_SELECT=00&_PANEL=BMWHO+++++BMWHO2+001&_BUTTON=OK&_CALFLD=ADOM++++++&" +
            "_PROCESS=BMWHO+&_FUNCTION=BMWHO2+&_OPROCESS=BMWHO&_OFUNCTION=BMWHO2&_PARTITION=WHO&_COLORFLD=&_LW3TRCID=&" +
            "_EXCHALLBL=&ADOM++++++=%1"));
                                                                                            // Bermuda
        vecTLD.addElement(new WhoisServerBasic(".br", "www.registro.br"));                  // Brasilien

        vecTLD.addElement(new WhoisServer(".bt", QUERY_HTTP, "www.nic.bt", 80, "/mwhois.php",
            "domainbt=%2&Submit.x=0&Submit.y=0"));   // Bhutan

        vecTLD.addElement(new WhoisServerBasic(".bv", "whois.norid.no"));                   // Bouvet Island
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".bv", "http://www.norid.no/domenenavnbaser/bv-sj.html"));// Bouvet Island

        vecTLD.addElement(new WhoisServer(".by", QUERY_HTTP, "www.tld.by", 80, 
            "/cgi-bin/registry.cgi", "mode=slquest&lang=e&domain=%2"));
                                                                                            // Weißrussland
        vecTLD.addElement(new WhoisServerBasic(".bz", "whois.belizenic.bz"));               // Belize

        vecTLD.addElement(new WhoisServerBasic(".ca", "whois.cira.ca"));                    // Kanada
        vecTLD.addElement(new WhoisServerBasic(".cc", "whois.www.tv"));                     // Cocos Islands (Keeling)
        vecTLD.addElement(new WhoisServerNIC_TLD(".ch"));                                   // Schweiz

        vecTLD.addElement(new WhoisServer(".ci", QUERY_HTTP, 
            "www.nic.ci", 80, "/whois.php", "reseller=&domain=%1"));
                                                                                            // Elfenbeinküste

        vecTLD.addElement(new WhoisServerNIC_TLD(".ck"));                                   // Cook Islands
        vecTLD.addElement(new WhoisServerNIC_TLD(".cl"));                                   // Chile
        vecTLD.addElement(new WhoisServerBasic(".cn", "whois.cnnic.net.cn"));               // China
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".co", "http://www.nic.co/"));   // Colombia

        // Costa Rica        
        vecTLD.addElement(new WhoisServer(".cr", QUERY_HTTP, "www.nic.cr", 80,
            "/servlet/niccr?tid=TWhois&Lng=1&Act=REL", "_formClass=com.niccr.form.TConsultaDomForm&" +
            "_formName=TConsultaDomForm&dominio=%2&codtipdom=%5"));

        vecTLD.addElement(new WhoisServerHTTP_Redirect(".cx", "http://www.nic.cx/whois.jsp"));  // Christmas Island

        // Placeholders may also sit in the GET path: "example.com.cy" gives
        // search=example&what=com.
        vecTLD.addElement(new WhoisServer(".cy", QUERY_HTTP, "www.nic.cy", 80, 
            "/nslookup/dns_get_record.php?search=%2&what=%5&submit=Search"));
            // Cypress

        vecTLD.addElement(new WhoisServerNIC_TLD(".cz"));                                   // Czech Republic
        // QUERY_BASIC on port 43 sends the expanded template as one line, here "-T dn example.de"
        // for example.de. Text around the placeholder passes through query_build untouched.
        vecTLD.addElement(new WhoisServer(".de", QUERY_BASIC, "whois.denic.de", 43, "-T dn %1"));
        // For example.dk this entry sends "--show-handles example.dk".
        vecTLD.addElement(new WhoisServer(".dk", QUERY_BASIC, "whois.dk-hostmaster.dk", 43, "--show-handles %1"));
        vecTLD.addElement(new WhoisServerNIC_TLD(".dm"));  // Dominica
        // "example.com.dz" expands this path to domain_name=example&domaine=.com.dz.
        vecTLD.addElement(new WhoisServer(".dz", QUERY_HTTP, "www.eldjazair.dz", 80, 
            "/template/rechercherdomaine.php?domain_name=%2&domaine=%3&B2=Envoyer"));
                                                                                            // DZ algeria
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".ec", "http://www.nic.ec"));    // Ecuador
        vecTLD.addElement(new WhoisServerBasic(".ee", "whois.eenet.ee"));                   // Estonia
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".es", "https://www.nic.es/"));  // Spanien: https

        vecTLD.addElement(new WhoisServerHTTP_Redirect(".eu", "http://www.whois.eu/"));        // EU

        vecTLD.addElement(new WhoisServerBasic(".fi", "whois.ficora.fi"));                  // Finnland

        // %4 is everything after the first dot, so "example.com.fj" gives searchTopLevel=com.fj,
        // while %2 gives "example".
        vecTLD.addElement(new WhoisServer(".fj", QUERY_HTTP, "domains.fj", 80,
            "/public/whois.php?searchDomainName=%2&searchTopLevel=%4&submitSearch=Search"));
            // Fidji

        vecTLD.addElement(new WhoisServer(".fm", QUERY_HTTP, "www.dot.fm", 80,
            "/query_whois.cfm", "domain=%2&tld=%4"));
            // Federal States of Micronesia

        vecTLD.addElement(new WhoisServerRipe(".fo"));                                      // Faroer Inseln
        vecTLD.addElement(new WhoisServerNIC_TLD(".fr"));                                   // Frankreich
        vecTLD.addElement(new WhoisServerBasic(".ge", "whois.sanet.ge"));                   // Georgien
        vecTLD.addElement(new WhoisServerBasic(".gg", "whois.channelisles.net"));           // Kanalinseln

        vecTLD.addElement(new WhoisServer(".gi", QUERY_HTTP, "www.nic.gi", 80,
            "/whois/", "lookup=%1&search=Search"));
            // Gibraltar

        vecTLD.addElement(new WhoisServer(".gl", QUERY_HTTP, "search.greennet.gl", 80, 
            "/cgi-bin/dnscheck/eng.dnscheck.pl?action=dnscheck&webaddress=%1"));
            // Greenland
        vecTLD.addElement(new WhoisServerRipe(".gm"));                                      // Gambia
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".gr", "https://grweb.ics.forth.gr/Whois?lang=en"));// Griechenland

        // South Georgia and the South Sandwich Islands
        vecTLD.addElement(new WhoisServer(".gs", QUERY_HTTP, 
            "adamsnames.tc",  80, "/whois/whois.cgi?domain=%1"));

        // Guatemala        
        vecTLD.addElement(new WhoisServer(".gt", QUERY_HTTP, "www.gt", 80, 
            "/cgi-bin/search.cgi", "domain=%1&Buscar=Buscar"));

        vecTLD.addElement(new WhoisServerBasic(".hk", "whois.hkdnr.net.hk"));               // Hong Kong
        vecTLD.addElement(new WhoisServerBasic(".hm", "whois.registry.hm")); // Heard and McDonald Island

        // Kroatien
        vecTLD.addElement(new WhoisServer(".com.hr", QUERY_HTTP,    "hr-t.dns.hr", 80, "/php/search.php",  "domena=%2&Submit=Tra\u00a5i"));    // Kroatien

        // .iz.hr, and the .com.hr entry above it, precede the plain .hr entry; each of the three
        // posts to its own path.
        vecTLD.addElement(new WhoisServer(".iz.hr", QUERY_HTTP, "www.dns.hr", 80, "/asp/traziFOdomenu.asp",  "Upit=%2&Submit=Tra%BEi"));    // Kroatien
        vecTLD.addElement(new WhoisServer(".hr", QUERY_HTTP, "www.dns.hr", 80, "/asp/trazidomenu.asp",  "Upit=%2&Submit=Tra%BEi"));    // Kroatien
        vecTLD.addElement(new WhoisServer(".ht", QUERY_HTTP,        "www.nic.ht",  80,  "/info/whois.cfm?domain=%1&Submit=G+O"));    // Haiti
        vecTLD.addElement(new WhoisServerNIC_TLD(".hu"));                                   // Hungarian
        vecTLD.addElement(new WhoisServerBasic(".ie", "whois.domainregistry.ie"));          // Irland
        vecTLD.addElement(new WhoisServerBasic(".il", "whois.isoc.org.il"));                // Israel
        vecTLD.addElement(new WhoisServer(".im", QUERY_HTTP, "www.nic.im", 80, 
            "/scripts/imreg/domenq.asp?domain=%2&domainType=%3"));
                                                                                            // Isle of Man

        vecTLD.addElement(new WhoisServerBasic(".in", "whois.registry.in"));
        vecTLD.addElement(new WhoisServerNIC_TLD(".io"));
        vecTLD.addElement(new WhoisServerBasic(".ir", "whois.nic.ir"));                     // Iran
        vecTLD.addElement(new WhoisServerBasic(".is", "whois.isnic.is"));                   // Island      
        vecTLD.addElement(new WhoisServerNIC_TLD(".it"));                                   // Italien
        vecTLD.addElement(new WhoisServerBasic(".je", "whois.channelisles.net"));           // Kanalinseln

        // Jordanien
        vecTLD.addElement(new WhoisServer(".jo", QUERY_HTTP, "www.nis.gov.jo", 80, 
            "/pls/dns/jo_organization_info" ,
            "dom=%2&subd=%5"));

        // Japan
        vecTLD.addElement(new WhoisServerBasic(".jp", "whois.jprs.jp"));

        vecTLD.addElement(new WhoisServerBasic(".ke", "whois.kenic.or.ke")); // Kenia
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".kg", "http://www.domain.kg/whois.html"));  // Kyrgyzstan

        // For "example.ki", %4 is "ki"; for "a.com.ki" it is "com.ki".
        vecTLD.addElement(new WhoisServer(".ki", QUERY_HTTP, "www.ki", 80, 
            "/dns/whois.html?subdomain=%2&tld=%4&whois=Submit"));
            // Kiribati
        vecTLD.addElement(new WhoisServerBasic(".kr", "whois.nic.or.kr"));                  // Korea (South)

        vecTLD.addElement(new WhoisServer(".ky", QUERY_HTTP, "kynseweb.messagesecure.com", 80,
            "/whois.asp", "domain_name_pref=%2&domain_name_suff=%3"));
        vecTLD.addElement(new WhoisServerNIC_TLD(".kz"));
        
        // Laos
        vecTLD.addElement(new WhoisServerBasic(".la", "whois2.afilias-grs.net"));

        vecTLD.addElement(new WhoisServer(".lb", QUERY_HTTP, 
            "www.aub.edu.lb", 80, "/cgi-bin/lbdr.pl", "cn=%1&B1=Search"));
                                                                                            // Libanon

        vecTLD.addElement(new WhoisServerNIC_TLD(".li"));                                   // Liechtenstein

        vecTLD.addElement(new WhoisServer(".lk", QUERY_HTTP, 
            "www.nic.lk", 80, "/cgi-bin/searchdom2.cgi", "domain=%2&seclev=%3"));
            // Sri Lanka

        vecTLD.addElement(new WhoisServerBasic(".lt", "whois.domreg.lt"));                  // Littauen
        vecTLD.addElement(new WhoisServerBasic(".lu", "whois.restena.lu"));                 // Luxemburg
        vecTLD.addElement(new WhoisServerNIC_TLD(".lv"));                                   // Lettland
        vecTLD.addElement(new WhoisServerRipe(".mc"));                                      // Monaco
        vecTLD.addElement(new WhoisServerNIC_TLD(".mg"));                                   // Madagascar

        vecTLD.addElement(new WhoisServer(".mn", QUERY_HTTP,                  // Mongolien
            "www.nic.mn", 80, "/index.php3?command=owner&domainname=%2"));

        vecTLD.addElement(new WhoisServerHTTP_Redirect(".mo", "http://www.monic.net.mo/page.php?m=2&n=1"));      // Macau
        
        // The same host and GET path serve .gs, .ms, .tc and .vg.
        vecTLD.addElement(new WhoisServer(".ms", QUERY_HTTP, 
            "adamsnames.tc",  80, "/whois/whois.cgi?domain=%1")); // Montserrat

        vecTLD.addElement(new WhoisServer(".mt", QUERY_HTTP, "www.um.edu.mt", 80, "/cgi-bin/nic/whois?domain=%1"));      // Malta
        vecTLD.addElement(new WhoisServerNIC_TLD(".mu"));      // Mauritius
        // This path has no placeholder, so every .mw lookup sends the same request whatever the
        // name is.
        vecTLD.addElement(new WhoisServer(".mw", QUERY_HTTP,"www.registrar.mw", 80, 
            "/index.php?domain=registrar.mw&Submit=Search"));
        vecTLD.addElement(new WhoisServerNIC_TLD(".mx"));
        vecTLD.addElement(new WhoisServerBasic(".my", "whois.mynic.net.my"));               // Malaysia
        vecTLD.addElement(new WhoisServerBasic(".na", "whois.na-nic.com.na"));              // Namibia
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".nf", "https://secure.nf/index.jsp"));           // Norfolk Island
        vecTLD.addElement(new WhoisServer(".ni", QUERY_HTTP, 
            "www.nic.ni", 80,  "/formatos_whois.php", "enviar=%2&select=%5"));
                                                                                            // Nicaragua
        vecTLD.addElement(new WhoisServerBasic(".nl", "whois.domain-registry.nl"));         // Neterlands
        vecTLD.addElement(new WhoisServerBasic(".no", "whois.norid.no"));                   // Norwegen
        vecTLD.addElement(new WhoisServer(".np", QUERY_HTTP, "www.mos.com.np", 80, 
            "/cgi-bin/search.cgi", "domain_name=%1"));
             // Nepal
        vecTLD.addElement(new WhoisServer(".nr", QUERY_HTTP, "www.cenpac.net.nr", 80, 
            "/dns/whois.html?subdomain=%2&tld=%4&whois=Submit"));
             // Nauru
        vecTLD.addElement(new WhoisServerBasic(".nu", "whois.nic.nu"));                     // Niue
        vecTLD.addElement(new WhoisServerBasic(".nz", "whois.srs.net.nz"));                         // Neuseeland

        vecTLD.addElement(new WhoisServer(".pa", QUERY_HTTP, "www.nic.pa", 80,
            "/egh/whois.php?nombre_d=%2&escojer=%3"));
                                                                                            // Panama

        vecTLD.addElement(new WhoisServer(".pe", QUERY_HTTP, 
            "www.nic.pe", 80, "/detpublic.php?decid=B&ndom=%1"));
                                                                                            // Peru

        vecTLD.addElement(new WhoisServer(".pk", QUERY_HTTP, 
            "pknic.net.pk",80,"/cgi-bin/pknic-db/bill.html?name=%1"));
                                                                                            // Pakistan
        vecTLD.addElement(new WhoisServerBasic(".pl", "whois.nask.pl"));                    // Poland
        vecTLD.addElement(new WhoisServerBasic(".pm", "whois.nic.fr")); // Frankreich: St. Pierre und Miquelon
        vecTLD.addElement(new WhoisServerBasic(".pr", "whois.uprr.pr"));
        vecTLD.addElement(new WhoisServerBasic(".pt", "whois.dns.pt"));                     // Portugal

        vecTLD.addElement(new WhoisServer(".pw", QUERY_HTTP,
            "whois.pwregistry.pw", 80, "/cgi-bin/whois.cgi", "host=%1"));
            // Palau

        vecTLD.addElement(new WhoisServerNIC_TLD(".re"));                   // Reunion French Antartic

        vecTLD.addElement(new WhoisServerBasic(".ro", "whois.rotld.ro")); // Rumaenien
        vecTLD.addElement(new WhoisServerBasic(".ru", "whois.ripn.net"));                   // Russland
        vecTLD.addElement(new WhoisServerBasic(".sa", "saudinic.net.sa"));                  // Saudi Arabien
        vecTLD.addElement(new WhoisServerBasic(".sb", "whois.nic.net.sb"));                 // Solomon Islands

        vecTLD.addElement(new WhoisServer(".se", QUERY_HTTP, 
            "www.nic-se.se",80, "/cgi-bin/whois/www-to-whois?domain=%1"));
                                                                                            // Schweden
        vecTLD.addElement(new WhoisServerBasic(".sg", "whois.nic.net.sg"));                 // Singapur
        vecTLD.addElement(new WhoisServerNIC_TLD(".sh"));                                   // St. Helena
        vecTLD.addElement(new WhoisServerBasic(".si", "whois.arnes.si"));                   // Slovenien
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".sj", "http://www.norid.no/domenenavnbaser/bv-sj.html"));// Svalbard and Jan Mayen Islands
        vecTLD.addElement(new WhoisServerBasic(".sk", "whois.sk-nic.sk"));                  // Slowakei

        vecTLD.addElement(new WhoisServerRipe(".sm"));                                      // San Marin
        vecTLD.addElement(new WhoisServerNIC_TLD(".st"));                                   // Sao Tome and Principe

        // El Salvador
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".sv", "http://www.uca.edu.sv/cgi-bin/wwwisis/svbd.cgi"));

        vecTLD.addElement(new WhoisServer(".tc", QUERY_HTTP, 
            "adamsnames.tc",  80, "/whois/whois.cgi?domain=%1")); // Turks and Caicos Islands

        vecTLD.addElement(new WhoisServerBasic(".tf", "whois.afnic.fr"));                   // Frankreich: French Southern and Antarctic Lands
        vecTLD.addElement(new WhoisServerBasic(".th", "whois.thnic.net"));                  // Thailand

        vecTLD.addElement(new WhoisServer(".tj", QUERY_HTTP, 
            "www.nic.tj", 80, "/cgi/lookup?DOMAIN=%2"));
            // Tadjikistan

        vecTLD.addElement(new WhoisServerNIC_TLD(".tk"));                                   // Tokelau
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".tl", "http://www.nic.tl/whois.jsp"));   // East Timor
        vecTLD.addElement(new WhoisServerNIC_TLD(".tm"));                                   // Turkmenistan

        // Tunesien
        vecTLD.addElement(new WhoisServer(".tn", QUERY_HTTP, 
            "whois.ati.tn", 80, "/index.php", "domain=%2&ext=1&action=whois&submit=ok&B1=Existe+?"));

        vecTLD.addElement(new WhoisServerBasic(".to", "whois.tonic.to"));                   // Tonga
        vecTLD.addElement(new WhoisServerHTTP_Redirect(".tp", "http://www.nic.tp/whois.jsp"));   // Portughesian East Timor
        vecTLD.addElement(new WhoisServerNIC_TLD(".tr"));
        vecTLD.addElement(new WhoisServerBasic(".tv", "whois.www.tv"));
        vecTLD.addElement(new WhoisServerBasic(".tw", "whois.twnic.net.tw")); // Taiwan
        vecTLD.addElement(new WhoisServerBasic(".ua", "whois.net.ua")); // Ukraine

        // Uganda
        vecTLD.addElement(new WhoisServerBasic(".ug", "whois.co.ug"));

        // Plain .uk and .us come after the .ac.uk and .gov.uk entries, so only names that no
        // earlier entry claims land here.
        vecTLD.addElement(new WhoisServerNIC_TLD(".uk"));
        vecTLD.addElement(new WhoisServerNIC_TLD(".us"));

        // Uruguay
        vecTLD.addElement(new WhoisServer(".uy", QUERY_HTTP, 
            "www.nic.org.uy", 80, "/cgi/dom.pl", "dominio=%1&mandar=Buscar"));

        // Uzbekistan
        vecTLD.addElement(new WhoisServerBasic(".uz", "whois.cctld.uz"));

        vecTLD.addElement(new WhoisServerRipe(".va"));                                      // Vatikan

        // St. Vincent and the Grenadines
        vecTLD.addElement(new WhoisServerBasic(".vc", "whois2.afilias-grs.net"));

        // Venezuela
        vecTLD.addElement(new WhoisServerNIC_TLD(".ve"));

        vecTLD.addElement(new WhoisServer(".vg", QUERY_HTTP,
            // Virgin Islands (British)
            "adamsnames.tc", 80, "/whois/whois.cgi?domain=%1"));
            
            // Virgin Islands (U.S.)
        vecTLD.addElement(new WhoisServer(".vi", QUERY_HTTP, 
            "www.nic.vi", 80, "/whois.asp", "text1=%1&submit1=Submit"));

        // Vanutatu
        vecTLD.addElement(new WhoisServer(".vu", QUERY_HTTP, 
            "www.vunic.vu", 80, "/whois", "whois=%2&B1=Submit"));

        // Frankreich: Wallis and Futuna Islands
        vecTLD.addElement(new WhoisServerBasic(".wf", "whois.afnic.fr"));

        vecTLD.addElement(new WhoisServerNIC_TLD(".ws"));                                   // Samoa
        vecTLD.addElement(new WhoisServerNIC_TLD(".yt"));                                   // Mayotte Islands, Comoros, Federal Islamic Republic of

        // Each South African second-level suffix has its own entry. No bare .za entry exists, so a
        // name under any other .za suffix ends in RESULT_NO_WHOISSERVER_FOUND.
        vecTLD.addElement(new WhoisServer(".ac.za", QUERY_HTTP,     // Südafrika
            "whois.ac.za", 80, "/cgi/cgi_DomainQuery.exe?domain=%1"));                                      // Südafrika
        vecTLD.addElement(new WhoisServer(".co.za", QUERY_HTTP,     // Südafrika
            "co.za", 80, "/cgi-bin/whois.sh?Domain=%1"));                                                   // Südafrika
        vecTLD.addElement(new WhoisServer(".gov.za", QUERY_HTTP, 
            "dnsadmin.gov.za", 80, "/avail/navail.php",  "ipnamex=%1&submit=Start"));               // Südafrika

        // This entry posts %2, so "example.org.za" sends domain=example&format=full.
        vecTLD.addElement(new WhoisServer(".org.za", QUERY_HTTP, 
            "www.org.za", 80, "/cgi-bin/rwhois", "domain=%2&format=full"));
                                                                                      // Südafrika

        // top level domain
        vecTLD.addElement(new WhoisServerBasic(".arpa", "whois.ripe.net"));

        // generic top-level domains
        vecTLD.addElement(new WhoisServer(".com",QUERY_BASIC, 
            "whois.internic.net", 43, "=%1"));

        // Generic suffixes sit at the end, after entries such as .au.com. A country-specific tail
        // like shop.au.com is therefore settled before the .com entry above, which sends "=%1", is
        // reached.
        vecTLD.addElement(new WhoisServerBasic(".edu", "whois.educause.net"));
        vecTLD.addElement(new WhoisServerBasic(".info", "whois.afilias.info"));
        vecTLD.addElement(new WhoisServerBasic(".int", "whois.iana.org"));
        vecTLD.addElement(new WhoisServerBasic(".net", "whois.internic.net"));
        vecTLD.addElement(new WhoisServerBasic(".org", "whois.publicinterestregistry.net"));

        // alle IPs    
        vecIP = new Vector();
        // Registries are asked in this order, and query stops at the first one that query_ip
        // reports as RESULT_OK, meaning none of its not-responsible markers showed up. "IP" fills
        // strTLD but is never compared.
        vecIP.addElement(new WhoisServerBasic("IP", "whois.afrinic.net"));
        vecIP.addElement(new WhoisServerBasic("IP", "whois.apnic.net"));
        vecIP.addElement(new WhoisServerBasic("IP", "whois.arin.net"));
        vecIP.addElement(new WhoisServerBasic("IP", "whois.lacnic.net"));
        vecIP.addElement(new WhoisServerBasic("IP", "whois.ripe.net"));

        // Country names for getCountry. This table holds suffixes that have no server entry, and
        // generic suffixes with a server have no name here; the two collections are independent.
        hshTLD = new Hashtable();
        hshTLD.put(".ac",       "Ascension Island");
        hshTLD.put(".ad",       "Andorra");
        hshTLD.put(".ae",       "United Arab Emirates");
        hshTLD.put(".af",       "Afghanistan");
        hshTLD.put(".ag",       "Antigua and Barbuda");
        hshTLD.put(".ai",       "Anguilla");
        hshTLD.put(".al",       "Albania");
        hshTLD.put(".am",       "Armenia");
        hshTLD.put(".an",       "Netherlands Antilles");
        hshTLD.put(".ao",       "Angola");
        hshTLD.put(".aq",       "Antarctica");
        hshTLD.put(".ar",       "Argentina");
        hshTLD.put(".as",       "American Samoa");
        hshTLD.put(".at",       "Austria");
        hshTLD.put(".au",       "Australia");
        hshTLD.put(".aw",       "Aruba");
        hshTLD.put(".az",       "Azerbaijan");
        hshTLD.put(".ax",       "Aland Islands");
        hshTLD.put(".ba",       "Bosnia and Herzegovina");
        hshTLD.put(".bb",       "Barbados");
        hshTLD.put(".bd",       "Bangladesh");
        hshTLD.put(".be",       "Belgium");
        hshTLD.put(".bf",       "Burkina Faso");
        hshTLD.put(".bg",       "Bulgaria");
        hshTLD.put(".bh",       "Bahrain");
        hshTLD.put(".bi",       "Burundi");
        hshTLD.put(".bj",       "Benin");
        hshTLD.put(".bm",       "Bermuda");
        hshTLD.put(".bn",       "Brunei Darussalam");
        hshTLD.put(".bo",       "Bolivia");
        hshTLD.put(".br",       "Brazil");
        hshTLD.put(".bs",       "Bahamas");
        hshTLD.put(".bt",       "Bhutan");
        hshTLD.put(".bv",       "Bouvet Island");
        hshTLD.put(".bw",       "Botswana");
        hshTLD.put(".by",       "Belarus");
        hshTLD.put(".bz",       "Belize");
        hshTLD.put(".ca",       "Canada");
        hshTLD.put(".cc",       "Cocos(Keeling) Islands");
        hshTLD.put(".cd",       "Congo, The Democratic Republic of the");
        hshTLD.put(".cf",       "Central African Republic");
        hshTLD.put(".cg",       "Congo, Republic of");
        hshTLD.put(".ch",       "Switzerland");
        hshTLD.put(".ci",       "Cote d ' Ivoire");
        hshTLD.put(".ck",       "Cook Islands");
        hshTLD.put(".cl",       "Chile");
        hshTLD.put(".cm",       "Cameroon");
        hshTLD.put(".cn",       "China");
        hshTLD.put(".co",       "Colombia");
        hshTLD.put(".cr",       "Costa Rica");
        hshTLD.put(".cs",       "Serbia and Montenegro");
        hshTLD.put(".cu",       "Cuba");
        hshTLD.put(".cv",       "Cape Verde");
        hshTLD.put(".cx",       "Christmas Island");
        hshTLD.put(".cy",       "Cyprus");
        hshTLD.put(".cz",       "Czech Republic");
        hshTLD.put(".de",       "Germany");
        hshTLD.put(".dj",       "Djibouti");
        hshTLD.put(".dk",       "Denmark");
        hshTLD.put(".dm",       "Dominica");
        hshTLD.put(".do",       "Dominican Republic");
        hshTLD.put(".dz",       "Algeria");
        hshTLD.put(".ec",       "Ecuador");
        hshTLD.put(".ee",       "Estonia");
        hshTLD.put(".eg",       "Egypt");
        hshTLD.put(".eh",       "Western Sahara");
        hshTLD.put(".er",       "Eritrea");
        hshTLD.put(".es",       "Spain");
        hshTLD.put(".et",       "Ethiopia");
        hshTLD.put(".eu",       "European Union");
        hshTLD.put(".fi",       "Finland");
        hshTLD.put(".fj",       "Fiji");
        hshTLD.put(".fk",       "Falkland Islands(Malvinas)");
        hshTLD.put(".fm",       "Micronesia, Federal State of");
        hshTLD.put(".fo",       "Faroe Islands");
        hshTLD.put(".fr",       "France");
        hshTLD.put(".ga",       "Gabon");
        hshTLD.put(".gb",       "United Kingdom");
        hshTLD.put(".gd",       "Grenada");
        hshTLD.put(".ge",       "Georgia");
        hshTLD.put(".gf",       "French Guiana");
        hshTLD.put(".gg",       "Guernsey");
        hshTLD.put(".gh",       "Ghana");
        hshTLD.put(".gi",       "Gibraltar");
        hshTLD.put(".gl",       "Greenland");
        hshTLD.put(".gm",       "Gambia");
        hshTLD.put(".gn",       "Guinea");
        hshTLD.put(".gp",       "Guadeloupe");
        hshTLD.put(".gq",       "Equatorial Guinea");
        hshTLD.put(".gr",       "Greece");
        hshTLD.put(".gs",       "South Georgia and the South Sandwich Islands");
        hshTLD.put(".gt",       "Guatemala");
        hshTLD.put(".gu",       "Guam");
        hshTLD.put(".gw",       "Guinea - Bissau");
        hshTLD.put(".gy",       "Guyana");
        hshTLD.put(".hk",       "Hong Kong");
        hshTLD.put(".hm",       "Heard and McDonald Islands");
        hshTLD.put(".hn",       "Honduras");
        hshTLD.put(".hr",       "Croatia / Hrvatska");
        hshTLD.put(".ht",       "Haiti");
        hshTLD.put(".hu",       "Hungary");
        hshTLD.put(".id",       "Indonesia");
        hshTLD.put(".ie",       "Ireland");
        hshTLD.put(".il",       "Israel");
        hshTLD.put(".im",       "Isle of Man");
        hshTLD.put(".in",       "India");
        hshTLD.put(".io",       "British Indian Ocean Territory");
        hshTLD.put(".iq",       "Iraq");
        hshTLD.put(".ir",       "Iran, Islamic Republic of");
        hshTLD.put(".is",       "Iceland");
        hshTLD.put(".it",       "Italy");
        hshTLD.put(".je",       "Jersey");
        hshTLD.put(".jm",       "Jamaica");
        hshTLD.put(".jo",       "Jordan");
        hshTLD.put(".jp",       "Japan");
        hshTLD.put(".ke",       "Kenya");
        hshTLD.put(".kg",       "Kyrgyzstan");
        hshTLD.put(".kh",       "Cambodia");
        hshTLD.put(".ki",       "Kiribati");
        hshTLD.put(".km",       "Comoros");
        hshTLD.put(".kn",       "Saint Kitts and Nevis");
        hshTLD.put(".kp",       "Korea, Democratic People ' s Republic");
        hshTLD.put(".kr",       "Korea, Republic of");
        hshTLD.put(".kw",       "Kuwait");
        hshTLD.put(".ky",       "Cayman Islands");
        hshTLD.put(".kz",       "Kazakhstan");
        hshTLD.put(".la",       "Lao People ' s Democratic Republic");
        hshTLD.put(".lb",       "Lebanon");
        hshTLD.put(".lc",       "Saint Lucia");
        hshTLD.put(".li",       "Liechtenstein");
        hshTLD.put(".lk",       "Sri Lanka");
        hshTLD.put(".lr",       "Liberia");
        hshTLD.put(".ls",       "Lesotho");
        hshTLD.put(".lt",       "Lithuania");
        hshTLD.put(".lu",       "Luxembourg");
        hshTLD.put(".lv",       "Latvia");
        hshTLD.put(".ly",       "Libyan Arab Jamahiriya");
        hshTLD.put(".ma",       "Morocco");
        hshTLD.put(".mc",       "Monaco");
        hshTLD.put(".md",       "Moldova, Republic of");
        hshTLD.put(".mg",       "Madagascar");
        hshTLD.put(".mh",       "Marshall Islands");
        hshTLD.put(".mk",       "Macedonia, The Former Yugoslav Republic of");
        hshTLD.put(".ml",       "Mali");
        hshTLD.put(".mm",       "Myanmar");
        hshTLD.put(".mn",       "Mongolia");
        hshTLD.put(".mo",       "Macau");
        hshTLD.put(".mp",       "Northern Mariana Islands");
        hshTLD.put(".mq",       "Martinique");
        hshTLD.put(".mr",       "Mauritania");
        hshTLD.put(".ms",       "Montserrat");
        hshTLD.put(".mt",       "Malta");
        hshTLD.put(".mu",       "Mauritius");
        hshTLD.put(".mv",       "Maldives");
        hshTLD.put(".mw",       "Malawi");
        hshTLD.put(".mx",       "Mexico");
        hshTLD.put(".my",       "Malaysia");
        hshTLD.put(".mz",       "Mozambique");
        hshTLD.put(".na",       "Namibia");
        hshTLD.put(".nc",       "New Caledonia");
        hshTLD.put(".ne",       "Niger");
        hshTLD.put(".nf",       "Norfolk Island");
        hshTLD.put(".ng",       "Nigeria");
        hshTLD.put(".ni",       "Nicaragua");
        hshTLD.put(".nl",       "Netherlands");
        hshTLD.put(".no",       "Norway");
        hshTLD.put(".np",       "Nepal");
        hshTLD.put(".nr",       "Nauru");
        hshTLD.put(".nu",       "Niue");
        hshTLD.put(".nz",       "New Zealand");
        hshTLD.put(".om",       "Oman");
        hshTLD.put(".pa",       "Panama");
        hshTLD.put(".pe",       "Peru");
        hshTLD.put(".pf",       "French Polynesia");
        hshTLD.put(".pg",       "Papua New Guinea");
        hshTLD.put(".ph",       "Philippines");
        hshTLD.put(".pk",       "Pakistan");
        hshTLD.put(".pl",       "Poland");
        hshTLD.put(".pm",       "Saint Pierre and Miquelon");
        hshTLD.put(".pn",       "Pitcairn Island");
        hshTLD.put(".pr",       "Puerto Rico");
        hshTLD.put(".ps",       "Palestinian Territories");
        hshTLD.put(".pt",       "Portugal");
        hshTLD.put(".pw",       "Palau");
        hshTLD.put(".py",       "Paraguay");
        hshTLD.put(".qa",       "Qatar");
        hshTLD.put(".re",       "Reunion Island");
        hshTLD.put(".ro",       "Romania");
        hshTLD.put(".ru",       "Russian Federation");
        hshTLD.put(".rw",       "Rwanda");
        hshTLD.put(".sa",       "Saudi Arabia");
        hshTLD.put(".sb",       "Solomon Islands");
        hshTLD.put(".sc",       "Seychelles");
        hshTLD.put(".sd",       "Sudan");
        hshTLD.put(".se",       "Sweden");
        hshTLD.put(".sg",       "Singapore");
        hshTLD.put(".sh",       "Saint Helena");
        hshTLD.put(".si",       "Slovenia");
        hshTLD.put(".sj",       "Svalbard and Jan Mayen Islands");
        hshTLD.put(".sk",       "Slovak Republic");
        hshTLD.put(".sl",       "Sierra Leone");
        hshTLD.put(".sm",       "San Marino");
        hshTLD.put(".sn",       "Senegal");
        hshTLD.put(".so",       "Somalia");
        hshTLD.put(".sr",       "Suriname");
        hshTLD.put(".st",       "Sao Tome and Principe");
        hshTLD.put(".sv",       "El Salvador");
        hshTLD.put(".sy",       "Syrian Arab Republic");
        hshTLD.put(".sz",       "Swaziland");
        hshTLD.put(".tc",       "Turks and Caicos Islands");
        hshTLD.put(".td",       "Chad");
        hshTLD.put(".tf",       "French Southern Territories");
        hshTLD.put(".tg",       "Togo");
        hshTLD.put(".th",       "Thailand");
        hshTLD.put(".tj",       "Tajikistan");
        hshTLD.put(".tk",       "Tokelau");
        hshTLD.put(".tl",       "Timor - Leste");
        hshTLD.put(".tm",       "Turkmenistan");
        hshTLD.put(".tn",       "Tunisia");
        hshTLD.put(".to",       "Tonga");
        hshTLD.put(".tp",       "East Timor");
        hshTLD.put(".tr",       "Turkey");
        hshTLD.put(".tt",       "Trinidad and Tobago");
        hshTLD.put(".tv",       "Tuvalu");
        hshTLD.put(".tw",       "Taiwan");
        hshTLD.put(".tz",       "Tanzania");
        hshTLD.put(".ua",       "Ukraine");
        hshTLD.put(".ug",       "Uganda");
        hshTLD.put(".uk",       "United Kingdom");
        hshTLD.put(".um",       "United States Minor Outlying Islands");
        hshTLD.put(".us",       "United States");
        hshTLD.put(".uy",       "Uruguay");
        hshTLD.put(".uz",       "Uzbekistan");
        hshTLD.put(".va",       "Holy See(Vatican City State)");
        hshTLD.put(".vc",       "Saint Vincent and the Grenadines");
        hshTLD.put(".ve",       "Venezuela");
        hshTLD.put(".vg",       "Virgin Islands, British");
        hshTLD.put(".vi",       "Virgin Islands, U.S.");
        hshTLD.put(".vn",       "Vietnam");
        hshTLD.put(".vu",       "Vanuatu");
        hshTLD.put(".wf",       "Wallis and Futuna Islands");
        hshTLD.put(".ws",       "Western Samoa");
        hshTLD.put(".ye",       "Yemen");
        hshTLD.put(".yt",       "Mayotte");
        hshTLD.put(".yu",       "Yugoslavia");
        hshTLD.put(".za",       "South Africa");
        hshTLD.put(".zm",       "Zambia");
        hshTLD.put(".zw",       "Zimbabwe");

    }

    private boolean isIPv4(String strIP)
    {
        StringTokenizer strt;
        int intOctet;

        strt = new StringTokenizer(strIP, ".");
        if (strt.countTokens() != 4)
            return false;

        intOctet = -1;
        while (strt.hasMoreTokens())
        {
            try
            {
                intOctet = Integer.parseInt(strt.nextToken());
            }
            catch(NumberFormatException nfe)
            {
                return false;
            }

            if ((intOctet < 0) || (intOctet > 255))
                return false;
        }

        return true;
    }

    /**
     * Any string that contains a colon counts as IPv6 here, so query sends every such input down
     * the IP path before the suffix scan.
     */
    private boolean isIPv6(String strIP)
    {
        if (strIP.indexOf(":") == -1)
            return false;

        return true;
    }


    /**
     * a log function, do here what you want, if you want
     */
    private void log(String s) { }
    /**
     * Both log overloads discard their arguments, so the log calls in the query methods produce no
     * output.
     */
    private void log(String s, Throwable t) { }


    /**
     * main()
     */
    public static void main(String str[])
    {
        WhoisResult wr;

        // Only the first argument is looked up; any further arguments are ignored.
        if (str.length == 0)
        {
            System.out.println("Usage: 'whois domain.tld' or 'whois ip'");
            return;
        }

        Whois who = new Whois();

        // dispose runs before printing; the code below reads only the WhoisResult and its attached
        // entry, not the cleared tables.
        wr = who.query(str[0]);
        who.dispose();

        // 0 = ok, 1 = no server found, 2 = connect, 3 = send, 4 = read error
        switch(wr.intResult)
        {
            case RESULT_OK:
                System.out.println("Answer from "+wr.inaServer);

                // Only QUERY_BASIC answers are printed line by line; the HTTP types are reduced to
                // a pointer for the user to follow.
                switch (wr.ws.intQueryType)
                {
                    case QUERY_BASIC:
                        for (int i=0; i<wr.strAnswer.length; i++)
                            System.out.println(wr.strAnswer[i]);
                        break;

                    case QUERY_HTTP:
                        System.out.println("We have found a webfrontend for your query, but cannot display the result");
                        System.out.println("in a console application. Please visit this URL to get the result");
                        // The printed URL holds the host and, for any port other than 80, ":port";
                        // the query path is not included.
                        System.out.println("http://"+wr.ws.strWhoisHost+(wr.ws.intWhoisPort==80?"":(":"+wr.ws.intWhoisPort)));
                        break;

                    case QUERY_HTTPS:
                        // QUERY_HTTPS prints nothing beyond the "Answer from" line above.
                        break;

                    case QUERY_HTTP_REDIRECT:
                        System.out.println("We have found a webfrontend for your query, but cannot query it");
                        System.out.println("due to other limitations. Please visit this URL to get the result");
                        // For redirect entries the host text and query text are joined exactly as
                        // the entry holds them, since query_build never ran on them.
                        System.out.println(wr.ws.strWhoisHost+wr.ws.strQuery);
                        break;

                    default:
                        System.out.println("Oops!?");
                        break;
                }
                break;

            case RESULT_NO_WHOISSERVER_FOUND:
                System.out.println("Sorry, no WHOIS-Server found for your query '" + str[0] + "'");
                break;

            case RESULT_ERROR_CONNECTING:
                System.out.println("Error connecting to "
                        + wr.ws.strWhoisHost + ": " + wr.strErrorMessage);
                break;

            case RESULT_ERROR_SENDING:
                System.out.println("Error sending query to "
                        + wr.ws.strWhoisHost + ": " + wr.strErrorMessage);
                break;

            case RESULT_ERROR_READING:
                System.out.println("Error reading from "
                        + wr.ws.strWhoisHost + ": " + wr.strErrorMessage);
                break;

            // Any result code not listed above prints this fallback line.
            default:
                System.out.println("Oops?!");
                break;
        }
    }


    /**
     * Queries the Whois-Server and returns the result
     */
    public WhoisResult query(String strDomain)
    {
        // Rebuilding the tables at the start of each call means entries changed by an earlier
        // lookup, or cleared by dispose, are replaced before use.
        init();
        // Lowercasing lets endsWith match the lowercase suffixes; trim drops surrounding blanks,
        // so " Example.DE " is looked up as "example.de".
        strDomain = strDomain.toLowerCase().trim();

        // This result object is the one returned for redirect entries and when nothing matches;
        // the query methods create their own.
        WhoisResult wr = new WhoisResult();

        // IP ?
        if ((isIPv4(strDomain)) || (isIPv6(strDomain)))
        {
            // IPv6 encoded 2002:AABB:CCDD::/48 (aabb.ccdd = AA.BB.CC.DD) ?
            if (strDomain.startsWith("2002:"))
                strDomain = to4decode(strDomain);

            // A failing registry does not end the lookup. After the last one, the address also
            // goes through the suffix scan, and when nothing matches there, the WhoisResult of the
            // last registry is returned with its code replaced by RESULT_NO_WHOISSERVER_FOUND.
            for (int i=0; i<vecIP.size(); i++)
            {
                WhoisServer wsTmp = (WhoisServer)vecIP.elementAt(i);
                // query_ip writes the expanded query into the object it receives, so it gets the
                // clone rather than the list entry.
                WhoisServer ws = (WhoisServer)wsTmp.clone();
                wr = query_ip(ws, strDomain);

                if (wr.intResult == RESULT_OK)
                    return wr;
            }
        }

        // Domain
        for (int i=0; i<vecTLD.size(); i++)
        {
            WhoisServer wsTmp = (WhoisServer)vecTLD.elementAt(i);
            WhoisServer ws = (WhoisServer)wsTmp.clone();
            // First match wins: "shop.com.au" ends with ".com.au", which the scan reaches well
            // before ".au" or the generic entries.
            if (strDomain.endsWith(ws.strTLD))
            {
                // An entry whose type is none of these three leaves the switch, and the scan goes
                // on to later entries.
                switch(ws.intQueryType)
                {
                    case QUERY_BASIC:
                        return query_basic(ws, strDomain);

                    case QUERY_HTTP:
                        return query_http(ws, strDomain);

                    case QUERY_HTTP_REDIRECT:
                        // Redirect entries are not contacted: the result is RESULT_OK with the
                        // entry attached, and the caller shows where to look.
                        wr.intResult = RESULT_OK;
                        wr.ws = ws;
                        return wr;
                }
            }
        }

        wr.intResult = RESULT_NO_WHOISSERVER_FOUND;
        return wr;
    }


    /**
     * Queries the Whois-Server and returns the result
     */
    private WhoisResult query_basic(WhoisServer ws, String strDomain)
    {
        // Connection and I/O failures become result codes instead of exceptions, and each failure
        // path calls closeAll before returning.
        WhoisResult wr = new WhoisResult();
        wr.ws = ws;

        // Init Sockets
        try
        {
            log("Resolving "+ws.strWhoisHost);
            wr.inaServer = InetAddress.getByName(ws.strWhoisHost);

            log("Connecting to "+wr.inaServer.toString());
            // The port comes from the entry. The 5 second read timeout turns a stalled read into
            // an IOException, which the read step below handles.
            sok = new Socket(wr.inaServer, ws.intWhoisPort);
            sok.setSoTimeout(5000);
        }
        catch(IOException ioe)
        {
            log("Error: "+ioe.toString());
            wr.intResult = RESULT_ERROR_CONNECTING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }

        // Send query
        try
        {
            pw = new PrintWriter(new OutputStreamWriter(sok.getOutputStream()));

            // The expanded query replaces the template in ws. A referral further down sets it back
            // to "%1" before the nested call.
            ws.strQuery = query_build(ws.strQuery, strDomain);
            log("Sending query '"+ws.strQuery+"'");
            // The query goes out as one line and is flushed so that it leaves before reading
            // starts.
            pw.println(ws.strQuery);
            pw.flush();
        }
        catch(IOException ioe)
        {
            log("Error during send", ioe);
            wr.intResult = RESULT_ERROR_SENDING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }

        // Read result
        boolean blnHadText = false;
        // These flags stay false until the first non-blank line and until the first line starting
        // with "domain"; they decide which lines are kept and how a read error is treated.
        boolean blnHadDomain = false;
        Vector vecDomainLines = new Vector();
        Vector vecAllLines = new Vector();
        try
        {
            String strBuffer;

            log("Read result");
            br = new BufferedReader(new InputStreamReader(sok.getInputStream()));
            strBuffer = null;
            while ((strBuffer = br.readLine()) != null)
            {
                // Lines are kept trimmed, so any indentation from the server is lost in the
                // answer.
                strBuffer = strBuffer.trim();

                // im Antworttext bis zur ersten nicht-leeren Zeile springen
                if ((!blnHadText) && (strBuffer.length() != 0))
                    blnHadText = true;
                if (!blnHadText)
                    continue;

                // vecAllLines keeps everything after the leading blank lines, including later blank
                // lines, which are trimmed to "".
                vecAllLines.addElement(strBuffer);

                // in der Antwort bis zur der mit 'domain' beginnenden Zeile springen
                if ((!blnHadDomain) && (strBuffer.toLowerCase().startsWith("domain")))
                    blnHadDomain = true;

                // vecDomainLines starts with the first line whose lowercase text begins with
                // "domain" and includes that line.
                if (blnHadDomain)
                    vecDomainLines.addElement(strBuffer);
            }
        }
        catch(IOException ioe)
        {
            // Once any text has arrived, a read error such as the 5 second timeout only ends the
            // answer, and the lines gathered so far are used. Only an error before any text is
            // reported as RESULT_ERROR_READING.
            if (!blnHadText)
            {
                log("Error during read", ioe);
                wr.intResult = RESULT_ERROR_READING;
                wr.strErrorMessage = ioe.toString();
                closeAll();
                return wr;
            }
        }
        // Closed before the referral check because a nested query_basic reassigns sok, br and pw.
        closeAll();

        // Without a line starting with "domain", the whole answer after the leading blanks serves
        // both for the referral search and as the result.
        if (vecDomainLines.size() == 0)
            vecDomainLines = vecAllLines;

        // enhaelt die Antwort einen Referer auf einen anderen Whois-Server ?
        for (int i=0; i<vecDomainLines.size(); i++)
        {
            String s = (String)vecDomainLines.elementAt(i);
            s = s.trim().toLowerCase();

            // Referrals are searched only in vecDomainLines, i.e. from the first "domain" line on,
            // or in the whole answer when no such line exists.
            if (s.startsWith("whois server:"))
            {
                // For "Whois Server: whois.example.net" the trimmed rest after the label names the
                // next host. An empty value, or the host just asked (compared ignoring case), is
                // not followed.
                s = s.substring("whois server:".length()).trim();

                if ((s.length() != 0) && (!s.equalsIgnoreCase(ws.strWhoisHost)))
                {
                    log("Found reference to different whois server");

                    // to avoid recursion leaks
                    if (intRecursionDepth++ < 4)
                    {
                        // The nested call asks the referred host for the bare name on the same
                        // port, and its result, including the inaServer of that host, replaces
                        // this one. The depth test uses the value before the increment, so
                        // referrals are followed at depths 0 to 3, which allows at most four
                        // nested calls. At the fifth the method logs and returns this level's wr
                        // without setting a result code here.
                        ws.strWhoisHost = s;
                        ws.strQuery = "%1";
                        wr = query_basic(ws, strDomain);
                    }
                    else
                    {
                        log("Too much recursion, abort");
                    }

                    // The counter is lowered on both branches, matching the increment in the test.
                    // Only the first qualifying referral line is acted on, because the method
                    // returns right after it.
                    intRecursionDepth--;
                    return wr;
                }
            }
        }

        // Lines are copied into a plain array. An answer with no kept lines gives a zero-length
        // array and is still RESULT_OK.
        wr.intResult = RESULT_OK;
        wr.strAnswer = new String[vecDomainLines.size()];
        vecDomainLines.copyInto(wr.strAnswer);

        return wr;
    }


    /**
     * Fills the placeholders %1 to %5 in strQuery from strDomain, split at its first dot. Each
     * placeholder is replaced at every place it occurs, re-searching from the start, and the
     * placeholders are handled in order from %1 to %5. For "example.co.za", %1 is "example.co.za",
     * %2 is "example", %3 is ".co.za", %4 is "co.za" and %5 is "co"; for "example.de", %5 is
     * empty.
     */
    private String query_build(String strQuery, String strDomain)
    {
        int ppDOT = strDomain.indexOf(".");
        // With no dot the template is dropped and the name alone is returned: "localhost" or
        // "2001:db8::1" goes out as the whole query.
        if (ppDOT == -1)
            return strDomain;

        // %1 -> domain.tld
        {int pp; while ((pp = strQuery.indexOf("%1")) != -1)
        strQuery=new StringBuffer(strQuery.substring(0,pp)).append(strDomain).append(strQuery.substring(pp+2)).toString();}
        
        // %2 -> domain
        {int pp; while ((pp = strQuery.indexOf("%2")) != -1)
        strQuery=new StringBuffer(strQuery.substring(0,pp)).append(strDomain.substring(0,ppDOT)).append(strQuery.substring(pp+2)).toString();}

        // %3 -> .tld
        {int pp; while ((pp = strQuery.indexOf("%3")) != -1)
        strQuery=new StringBuffer(strQuery.substring(0,pp)).append(strDomain.substring(ppDOT)).append(strQuery.substring(pp+2)).toString();}

        // %4 -> tld
        {int pp; while ((pp = strQuery.indexOf("%4")) != -1)
        strQuery=new StringBuffer(strQuery.substring(0,pp)).append(strDomain.substring(ppDOT+1)).append(strQuery.substring(pp+2)).toString();}

        // %5 -> (.a)
        String strSLD = strDomain.substring(ppDOT + 1);
        // %5 is the label after the first dot, cut at the next dot: "a.com.ki" gives "com". When
        // no dot follows that label, as in "a.ki", %5 is empty.
        int pp = strSLD.indexOf(".");
        if (pp != -1)
            strSLD = strSLD.substring(0, pp);
        else
            strSLD = "";
        {while ((pp = strQuery.indexOf("%5")) != -1)
        strQuery=new StringBuffer(strQuery.substring(0,pp)).append(strSLD).append(strQuery.substring(pp+2)).toString();}

        return strQuery;
    }

    /**
     * Queries the Whois-Server and returns the result: HTTP GET or POST
     */
    private WhoisResult query_http(WhoisServer ws, String strDomain)
    {
        // Connect and send failures return codes as in query_basic, but a read error is reported
        // even after lines were read, unlike query_basic and query_ip.
        WhoisResult wr = new WhoisResult();
        wr.ws = ws;
        Vector vecLines = new Vector();
        
        // Init Sockets
        try
        {
            log("Resolving "+ws.strWhoisHost);
            wr.inaServer = InetAddress.getByName(ws.strWhoisHost);

            log("Connecting to "+wr.inaServer.toString());
            sok = new Socket(wr.inaServer, ws.intWhoisPort);
            // A 30 second read timeout, longer than the 5 seconds used for the line-based
            // exchanges.
            sok.setSoTimeout(30000);
        }
        catch(IOException ioe)
        {
            log("Error connecting to "+ws.strWhoisHost+": "+ioe.toString());
            wr.intResult = RESULT_ERROR_CONNECTING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }

        // Send query
        try
        {
            pw = new PrintWriter(new OutputStreamWriter(sok.getOutputStream()));

            // The same placeholder expansion as in query_basic; the result becomes the request
            // target below.
            ws.strQuery = query_build(ws.strQuery, strDomain);
            log("Sending query '"+ws.strQuery+"'");

            // A non-null strPostArg switches the request to POST; otherwise the expanded query is
            // the GET target, so it must start with "/".
            if (ws.strPostArg != null)
                pw.println("POST " + ws.strQuery + " HTTP/1.1");
            else
                pw.println("GET " + ws.strQuery + " HTTP/1.1");

            String strReferer = null;
            // Port 80 is left out of Host and Referer; other ports, such as 8080 for .bd, are
            // appended after a colon.
            if (ws.intWhoisPort == 80)
            {
                pw.println("Host: " + ws.strWhoisHost);
                strReferer = "http://" + ws.strWhoisHost + ws.strQuery;
            }
            else
            {
                pw.println("Host: " + ws.strWhoisHost + ":" + ws.intWhoisPort);
                strReferer = "http://" + ws.strWhoisHost + ":" + ws.intWhoisPort + ws.strQuery;
            }
            pw.println("Referer: " + strReferer);
            pw.println("User-Agent: java-whoisquery (http://www.whoisquery.example)");
            pw.println("Accept: text/plain;q=1.0,text/xml,application/xml,application/xhtml+xml,text/html;q=0.9");
            pw.println("Accept-Language: de,us");
            pw.println("Accept-Charset: ISO-8859-15, US-ASCII");

            // Connection: close makes the server end the connection after the response, so the
            // read loop stops at end of stream rather than waiting for the timeout.
            pw.println("Connection: close");
            if (ws.strPostArg != null)
            {
                // The body is expanded with the same placeholders. Content-Length is its char
                // count, and the blank line printed before it ends the header block.
                ws.strPostArg = query_build(ws.strPostArg, strDomain);
                log("Sending POST '" + ws.strPostArg + "'");

                pw.println("Content-Type: application/x-www-form-urlencoded");
                pw.println("Content-Length: " + ws.strPostArg.length());
                pw.println("");
                pw.print(ws.strPostArg);
            }
            else
            {
                // Without a body, this blank line alone ends the header block.
                pw.println("");
            }

            pw.flush();
        }
        catch(IOException ioe)
        {
            log("Error during send", ioe);
            wr.intResult = RESULT_ERROR_SENDING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }

        // Read result
        try
        {
            String strBuffer;

            log("Read result");
            br = new BufferedReader(new InputStreamReader(sok.getInputStream()));
            strBuffer = null;
            boolean blnHaveBody = false;
            // The status line and headers are dropped until the first line whose trimmed text
            // starts with "<". That line is skipped as well, and every later line is kept
            // untrimmed. A response with no such line yields an empty answer that is still
            // RESULT_OK.
            while ((strBuffer = br.readLine()) != null)
            {
                // the first line starting with '<' opens the body and is itself skipped
                if ((blnHaveBody == false) && (strBuffer.trim().startsWith("<")))
                {
                    blnHaveBody = true;
                    continue;
                }

                if (blnHaveBody == false)
                    continue;

                vecLines.addElement(strBuffer);
            }
        }
        catch(IOException ioe)
        {
            log("Error during read", ioe);
            wr.intResult = RESULT_ERROR_READING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }
        closeAll();

        // finished
        wr.intResult = RESULT_OK;
        wr.strAnswer = new String[vecLines.size()];
        vecLines.copyInto(wr.strAnswer);
        return wr;
    }


    /**
     * Queries the Whois-Server and returns the result: an IP
     */
    private WhoisResult query_ip(WhoisServer ws, String strIP)
    {
        // Connects and sends the same way as query_basic, with a 5 second timeout, but screens the
        // answer for markers showing that this registry does not hold the address.
        WhoisResult wr = new WhoisResult();
        Vector vecLines = new Vector();
        wr.ws = ws;

        // Init Sockets
        try
        {
            log("Resolving "+ws.strWhoisHost);
            wr.inaServer = InetAddress.getByName(ws.strWhoisHost);

            log("Connecting to "+wr.inaServer.toString());
            sok = new Socket(wr.inaServer, ws.intWhoisPort);
            sok.setSoTimeout(5000);
        }
        catch(IOException ioe)
        {
            log("Error: "+ioe.toString());
            wr.intResult = RESULT_ERROR_CONNECTING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }

        // Send query
        boolean blnHadResult = false;
        try
        {
            pw = new PrintWriter(new OutputStreamWriter(sok.getOutputStream()));

            // The template is filled with the address; an IPv6 address has no dot, so query_build
            // sends it bare.
            ws.strQuery = query_build(ws.strQuery, strIP);
            log("Sending query '"+ws.strQuery+"'");
            pw.println(ws.strQuery);
            pw.flush();

            blnHadResult = false;
        }
        catch(IOException ioe)
        {
            log("Error during send", ioe);
            wr.intResult = RESULT_ERROR_SENDING;
            wr.strErrorMessage = ioe.toString();
            closeAll();
            return wr;
        }

        // Read result
        try
        {
            String strBuffer;

            log("Read result");
            br = new BufferedReader(new InputStreamReader(sok.getInputStream()));
            strBuffer = null;
            while ((strBuffer = br.readLine()) != null)
            {
                strBuffer = strBuffer.trim();
                boolean blnNotResponsible = false;

                // ersten 'inetnum' ...
                String strCmp = strBuffer.toLowerCase();
                if (strCmp.startsWith("inetnum:") && strCmp.endsWith("0.0.0.0 - 255.255.255.255"))
                    blnNotResponsible = true;
                if (strCmp.startsWith("inet6num:") && strCmp.endsWith("0::/0"))
                    blnNotResponsible = true;
                if (strCmp.indexOf("no match found") != -1)
                    blnNotResponsible = true;
                if (strCmp.startsWith("referralserver"))
                    blnNotResponsible = true;
                if (strCmp.indexOf("this network range is not allocated to") != -1)
                    blnNotResponsible = true;
                if (strCmp.indexOf("not allocated by") != -1)
                    blnNotResponsible = true;
                if (strCmp.indexOf("is not administered by") != -1)
                    blnNotResponsible = true;

                // A single marker line ends the read at once with RESULT_WHOIS_NOT_RESPONSIBLE and
                // no answer lines, and query then moves on to the next registry.
                if (blnNotResponsible)
                {
                    closeAll();
                    wr.intResult = RESULT_WHOIS_NOT_RESPONSIBLE;
                    return wr;
                }

                vecLines.addElement(strBuffer);
                blnHadResult = true;
            }
        }
        catch(IOException ioe)
        {
            // As in query_basic, a read error after the first kept line, such as the timeout, only
            // ends the answer.
            if (!blnHadResult)
            {
                log("Error during read", ioe);
                wr.intResult = RESULT_ERROR_READING;
                wr.strErrorMessage = ioe.toString();
                closeAll();
                return wr;
            }
        }
        closeAll();

        // RESULT_OK needs no content: a registry that sends nothing and closes still counts as an
        // answer and stops the registry loop in query.
        wr.intResult = RESULT_OK;
        wr.strAnswer = new String[vecLines.size()];
        vecLines.copyInto(wr.strAnswer);

        return wr;
    }


    /**
     * Returns the 6to4 IPv4 from a IPv6 (decoded it)
     */
    private static String to4decode(String strIPv6)
    {
        // Stript 2002: ; the groups that "::" leaves out are zero, so "2002:c000::1" reads as
        // "2002:c000:0:0"
        String strIP = strIPv6.replaceFirst("::.*", ":0:0").substring(5);

        // At least two groups must follow the prefix; with fewer, nextToken throws
        // NoSuchElementException.
        StringTokenizer strt = new StringTokenizer(strIP, ":");
        // The two groups after "2002:" hold the IPv4 address, with two hex digits per octet.
        String strIP12 = strt.nextToken();
        String strIP34 = strt.nextToken();

        // Fillup with zeros
        for (;strIP12.length()<4;)
            strIP12="0"+strIP12;

        for (;strIP34.length()<4;)
            strIP34="0"+strIP34;

        // Padding to four digits keeps short groups aligned: "2002:c000:204::" gives "c000" and
        // "0204", read as c0=192, 00=0, 02=2 and 04=4, so the result is 192.0.2.4. Likewise
        // "2002:a00:1::1" becomes "0a00" and "0001", giving 10.0.0.1.
        int intIP1 = Integer.valueOf(strIP12.substring(0, 2), 16).intValue();
        int intIP2 = Integer.valueOf(strIP12.substring(2, 4), 16).intValue();
        int intIP3 = Integer.valueOf(strIP34.substring(0, 2), 16).intValue();
        int intIP4 = Integer.valueOf(strIP34.substring(2, 4), 16).intValue();

        return new StringBuffer().append(intIP1).append(".").append(intIP2).append(".").append(intIP3).append(".").append(intIP4).toString();
    }
}
