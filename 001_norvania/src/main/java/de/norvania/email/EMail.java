package de.norvania.email;

import de.norvania.codecs.QuotedPrintableCodec;
import de.norvania.template.TemplateParser;
import de.norvania.util.ByteString;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperIO;
import de.norvania.util.VectorString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds a plain-text mail as raw bytes in strEncoding: header lines, a blank line, the body and a
 * closing line holding a single dot, all separated by CRLF.
 */
public class EMail {
	private static final String VERSION 	= "20/1 EMailObject v1.2";	
	
	protected static final String CRLF 		= "\r\n";			// CR + LF
	
	protected String strEncoding 			= null; 			// Default encoding
	protected boolean blnAddBCCToHeader     = false;

	protected StringBuffer strbContent 		= null; 			// EMail body
	protected VectorString svecHeader 		= null; 			// EMail header

	private String strMailFrom 		        = null;
	private VectorString svecMailTo 		= null;
	private VectorString svecMailCC 	    = null;
	private VectorString svecMailBCC 	    = null;
	private String strReplyTo               = null;
	private String strSubject 	            = "";

	public EMail()                   throws UnsupportedEncodingException {this(false);}
	public EMail(String strEncoding) throws UnsupportedEncodingException {this(strEncoding,false);}
	
	public EMail(String strEncoding,boolean blnAddBCCToHeader) 
		throws UnsupportedEncodingException 
	{
		// Must be set before reset(), which writes the charset into the Content-type header.
		this.strEncoding=strEncoding;

		// Header stuff
	    reset();
		
		// reset() does not touch this flag, so assigning it afterwards is safe.
		this.blnAddBCCToHeader=blnAddBCCToHeader;
		
		// Plausibility check
		"".getBytes(strEncoding);		
	}
	
	public EMail(boolean blnAddBCCToHeader) throws UnsupportedEncodingException {
		this("iso-8859-1",blnAddBCCToHeader);
	}
	
	
	/**
	 * Adds a new content line (dot transparency is applied automaical)
	 * @param strLine Content line
	 */
	public void addContent(String strLine) {
		// A line that begins with a dot gets a second one, so it cannot be taken for the closing
		// dot line that generateMail appends, and the receiver's removal of the first dot keeps
		// the line as it was.
		if (strLine.startsWith("."))
		   strLine="."+strLine;	
		strbContent.append(strLine);

		// Terminate the line with CRLF
		if (!strLine.endsWith(CRLF)) strbContent.append(CRLF);		
		return;
	}

	/**
	 * Adds a new recipient.
	 * @param strAddress Mail 'To'
	 */
	public void addRecipient(String strAddress) {
		svecMailTo.addElement(buildAddress(strAddress));
		return;
	}

	/**
	 * Adds a new recipient. This version is more tolerant regarding
	 * the recipient format
	 * @param strDisplayName Displayname
	 * @param strAddress Mailaddress
	 */
	public void addRecipient(String strDisplayName,String strAddress) {
		// The display name is trimmed and stripped of CR/LF so it cannot start a new header line.
		// A null name throws here.
		String strName=removeLineBreaks(strDisplayName.trim());
		svecMailTo.addElement(new StringBuffer("\"").append(strName)
							  .append("\" ").append(buildAddress(strAddress)).toString());
		return;
	}

	/**
	 * Adds a new BCC recipient
	 * @param strAddress Mail address
	 */
	public void addRecipientBCC(String strAddress) {
		svecMailBCC.addElement(buildAddress(strAddress));
		return;
	}
	
	/**
	 * Adds a new BCC recipient
	 * @param strDisplayName Displayname
	 * @param strAddress Mailaddress
	 */
	public void addRecipientBCC(String strDisplayName,String strAddress) {
		String strName=removeLineBreaks(strDisplayName.trim());
		svecMailBCC.addElement(new StringBuffer("\"").append(strName)
							  .append("\" ").append(buildAddress(strAddress)).toString());
		return;
	}
	
	/**
	 * Adds a new CC recipient
	 * @param strAddress Mail address
	 */
	public void addRecipientCC(String strAddress) {
		svecMailCC.addElement(buildAddress(strAddress));
		return;
	}
	
	/**
	 * Adds a new CC recipient
	 * @param strDisplayName Displayname
	 * @param strAddress Mailaddress
	 */
	public void addRecipientCC(String strDisplayName,String strAddress) {
		String strName=removeLineBreaks(strDisplayName.trim());
		svecMailCC.addElement(new StringBuffer("\"").append(strName)
							  .append("\" ").append(buildAddress(strAddress)).toString());
		return;
	}

	private String buildAddress(String strInput) {
		String strAddress=removeLineBreaks(strInput.trim());
		if (!strAddress.endsWith(">")) 
		   strAddress=new StringBuffer("<").append(strAddress).append(">").toString();
		return strAddress;		
	} 
	
	/**
	 * Drops every CR and LF so a value always stays on one header line. Null passes through as
	 * null.
	 */
	private static String removeLineBreaks(String str) {
		if (str==null) return null;
		StringBuffer sb=new StringBuffer(str.length());
		for (int i=0;i<str.length();i++) {
			char c=str.charAt(i);
			if (c!='\r' && c!='\n') sb.append(c);
		}
		return sb.toString();
	}
	
	
	private String extractSmtpUser(String str) {
		int intStart=str.lastIndexOf('<')+1;
		int intEnd=str.indexOf('>',intStart);
		if (intEnd==-1) intEnd=str.length();

		if (intStart==intEnd) return "";
		return str.substring(intStart,intEnd);
	}

	/**
	 * Creates a new RAW mail
	 */
	private ByteString generateMail() {
		// The extra 1024 bytes are headroom for the header lines.
		ByteString bsOut=new ByteString(strbContent.length()+1024);
		
		// From
		bsOut.append(new StringBuffer("From: ").append(strMailFrom).append(CRLF).toString());		
		
		// To
		if (svecMailTo.size()>0) {
			bsOut.append("To: ");
			for (int i=0;i<svecMailTo.size();i++)
			    bsOut.append(new StringBuffer(String.valueOf(svecMailTo.elementAt(i))).append(", ").toString()); 
			// Cuts the ", " after the last address. At least one entry exists here, so there are
			// always two bytes to cut.
			bsOut.setLength(bsOut.getLength()-2);	
			bsOut.append(CRLF);
		}
						
		// CC
		if (svecMailCC.size()>0) {
			bsOut.append("CC: ");
			for (int i=0;i<svecMailCC.size();i++)
			    bsOut.append(new StringBuffer(String.valueOf(svecMailCC.elementAt(i))).append(", ").toString()); 
			bsOut.setLength(bsOut.getLength()-2);	
			bsOut.append(CRLF);
		}
		
		// BCC
		if ((svecMailBCC.size()>0) && (blnAddBCCToHeader)) {
			bsOut.append("BCC: ");
			for (int i=0;i<svecMailBCC.size();i++)
			    bsOut.append(new StringBuffer(String.valueOf(svecMailBCC.elementAt(i))).append(", ").toString()); 
			bsOut.setLength(bsOut.getLength()-2);	
			bsOut.append(CRLF);
		}
		
		// ReplyTo
		if (strReplyTo.length()!=0)
		   bsOut.append(new StringBuffer("Reply-To: ").append(strReplyTo).append(CRLF).toString());
		
		// Write header (already encoded)
		for (int i=0;i<svecHeader.size();i++) {
			// Entries are already free of line breaks, because setHeader strips them.
			bsOut.append(svecHeader.elementAt(i));
			bsOut.append(CRLF);	
		}
		
		// Subject (quoted-printable encoded, RFC 2047)
		bsOut.append("Subject: ");
		
		// An empty subject still gives a "Subject:" line with no value.
		if (strSubject.length()>0) {			
			// Encode blabla as specified in RFC 2047
			// =?<encoding>?<Q|B>?<encoded data>?=			
			QuotedPrintableCodec qpCodec=new QuotedPrintableCodec();
			// The constructor already rejected unknown encodings, so this catch is not reached in
			// practice. If it were, the subject value would be left empty.
			try {
				bsOut.append(new StringBuffer("=?").append(strEncoding)
							 .append("?q?").append(qpCodec.encode(strSubject.getBytes(strEncoding)))
							 .append("?=").toString(),strEncoding);				
			} catch (UnsupportedEncodingException e) {
				// Plausibility should have played before
			}
		}
		bsOut.append(CRLF);
		
		// Empty line separates header and body
		bsOut.append(CRLF);
				
		// Write body
		try {
			// The body is encoded with the same charset that the Content-type header names.
			bsOut.append(strbContent.toString(),strEncoding);
		} catch (UnsupportedEncodingException e) {
			
		}		
		
		// Mail delimiter
		bsOut.append(".");
		
		// The CRLF after the terminating dot is part of the message
		bsOut.append(CRLF);
				
		return bsOut;
	}
	
	/**
	 * Returns the used enncoding
	 * @return Encoding name (e.g. iso-8859-1)
	 */
	public String getEncoding() {
		return strEncoding;	
	}
	
	/**
	 * Matches case-insensitively on "name:", so "Date" does not match a "Date-X:" line. Returns
	 * the first hit, or -1.
	 */
	private int getHeaderIdx(String strName) {
		String strHeader=new StringBuffer(String.valueOf(strName)).append(":").toString();
		strHeader=strHeader.toLowerCase();
		for (int i=0;i<svecHeader.size();i++)
		    if (svecHeader.elementAt(i).toLowerCase().startsWith(strHeader))
		        return i;
		        
		return -1;
	}
	
	/**
	 * Returns generated mail as byte array
	 * @return A byte[] containing the mail representation
	 */
	public byte[] getMailAsByteArray() {
		// The mail is regenerated on every call.
		return generateMail().toByteArray();	
	}
	
	/**
	 * Returns the generated mail as file
	 * @throws IOException in case of an IO-Error (errorsperc. the disk is full)
	 */
	public void getMailAsFile(File flOut) throws IOException {
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(flOut);
			ByteString bs=generateMail();
			// Only getLength() bytes are written, because the internal array can be longer than
			// the content.
			fos.write(bs.getInternalByteArray(),0,bs.getLength());
		} catch (IOException e) {
			throw e;
		} finally {
			// The stream is closed on success and on failure.
			HelperIO.close(fos);	
		}
	}
	
	/**
	 * Returns a stream with the mail representation
	 * @return an OutputStream
	 * @throws IOException
	 */
	public OutputStream getMailAsStream() throws IOException {
		// The returned stream already holds the whole mail.
		ByteString bs=generateMail();
		ByteArrayOutputStream baos=new ByteArrayOutputStream(bs.getLength());
		baos.write(bs.getInternalByteArray(),0,bs.getLength());
		return baos;
	}
		
	/**
	 * Returns an array containing all receipients (SMTP)
	 */ 
	public String[] getSmtpRecipients() {
		// The order is To, then CC, then BCC. Duplicates are kept.
		VectorString svecRecipients=new VectorString(svecMailTo.size()+svecMailCC.size()+svecMailBCC.size());
		for (int i=0;i<svecMailTo.size();i++)
		    svecRecipients.addElement(svecMailTo.elementAt(i));
		for (int i=0;i<svecMailCC.size();i++)
		    svecRecipients.addElement(svecMailCC.elementAt(i));
		for (int i=0;i<svecMailBCC.size();i++)
		    svecRecipients.addElement(svecMailBCC.elementAt(i));	
		
		// Return only CORRECT receipients	
		for (int i=0;i<svecRecipients.size();i++) {
			 String strRecipient=svecRecipients.elementAt(i);
			 strRecipient=extractSmtpUser(strRecipient);
			 if (strRecipient.length()==0) {
			 	 // Stepping back keeps the element that shifted into slot i from being skipped.
			 	 svecRecipients.removeElementAt(i); i--;
			 }	 
			 else 
			 	svecRecipients.setElementAt(strRecipient,i);  
		}
		
		String[] recipients=new String[svecRecipients.size()];
		svecRecipients.copyInto(recipients);
		return recipients;
	}
	
	/**
	 * Returns the sender address (empty, if no address is present)
	 */ 
	public String getSmtpSender() {
		// Returns "" until a sender is set, since reset() sets strMailFrom to "".
		return extractSmtpUser(strMailFrom);		
	}

	/**
	 * Demo: parses two recipients, then builds a mail from a template and prints it and writes it
	 * to a file.
	 */
	public static void main(String[] args) throws Throwable {
		String[] strRecipients=HelperExtract.getRFC822_Recipients("\"Max Muster\" <max@mail.example>, \"Erika Beispiel\" <erika@shop.example>");
		for (int i=0;i<strRecipients.length;i++)
		    System.out.println(strRecipients[i]);
		
		// Generate an example mail
		EMail em=new EMail(true);
		em.setMailFrom("\"Max Muster\" <max.muster@company.example>");
		em.addRecipient("\"Max Muster\" <max@mail.example>");
		em.addRecipient("\"Erika Beispiel\" <erika@shop.example>");

		String strTemplate="Der Datenimport der Shopdaten wurde beendet.\n" +"\n" +
						   "Benötigte Zeit: [%duration%]\n" + 
						   "Eingabedatei  : [%inputfile%]";

		TemplateParser tplTmp=new TemplateParser();
		tplTmp.setVar("duration","100sek");
		tplTmp.setVar("inputfile","c:\\test");
		
		em.setContent(tplTmp.process(strTemplate));
		System.out.println(new String(em.getMailAsByteArray(),em.getEncoding()));
        em.getMailAsFile(new File("C:/mail.out"));
	}

	/**
	 * Reinitializes the object
	 *
	 */
	public void reset() {
		// Clears all addresses, the subject and the body. strEncoding and blnAddBCCToHeader are
		// kept, and the default headers are re-added with a fresh date.
		strbContent 	= new StringBuffer();     // EMail body	
		svecHeader 		= new VectorString();     // EMail header
		strMailFrom     = "";
		svecMailTo 		= new VectorString();
		svecMailCC 	    = new VectorString(); 
		svecMailBCC     = new VectorString(); 
		strReplyTo      = "";
		strSubject      = "";
		
		// The date is taken at reset time, not when the mail is generated.
		setHeader("Date",new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z",Locale.US).format(new Date()));
		setHeader("MIME-Version","1.0");
		setHeader("Content-type","text/plain; charset="+strEncoding);
		setHeader("Content-transfer-encoding","8bit");
		setHeader("Priority","Normal");
		setHeader("X-Mailer",VERSION);		
	}
	
	/**
	 * Sets the message content
	 * @param strContent Content
	 */
	public void setContent(String strContent) {
		// Replaces the whole body. readLine splits on \n, \r or \r\n and drops the terminators, so
		// each line gets exactly one CRLF.
		strbContent.setLength(0);	
		StringReader sr=new StringReader(strContent);
		BufferedReader br=new BufferedReader(sr);
		
		String strLine=null;
		try {
			while ((strLine=br.readLine())!=null)  
			   addContent(strLine);        // addContent terminates each line
		} catch (IOException e) { }
	}	
	
	
	/**
	 * Sets an Header.
	 * @param strHeader Prev. defined header name
	 * @param strContent Value for the header
	 */
	public void setHeader(String strHeader,String strContent) {
		// An existing header with the same name (ignoring case) is replaced in place; otherwise
		// the header is appended. A null value is written as the text "null".
		strHeader=removeLineBreaks(strHeader);
		strContent=removeLineBreaks(strContent);
		int idx=getHeaderIdx(strHeader);
		if (idx==-1) svecHeader.addElement(new StringBuffer(String.valueOf(strHeader)).append(": ").append(strContent).toString());
		else 		 svecHeader.setElementAt(new StringBuffer(String.valueOf(strHeader)).append(": ").append(strContent).toString(), idx);
	}	
	
	/**
	 * Sets the mail 'From'
	 * @param strAddress Mail 'From'
	 */
	public void setMailFrom(String strAddress) {
		strMailFrom=buildAddress(strAddress);
		return;
	}

	/**
	 * Sets the mail 'From' more tolerant 
	 * @param strName Displayname
	 * @param strAddress Mailaddress
	 */
	public void setMailFrom(String strName,String strAddress) {
		// Unlike addRecipient, the display name is not trimmed here.
		strMailFrom=new StringBuffer("\"").append(removeLineBreaks(strName)).append("\" ").append(buildAddress(strAddress)).toString();
		return;
	}

	/**
	 * Sets the Reply-To address (optional)
	 * @param strAddress EMail address
	 */
	public void setReplyTo(String strAddress) {
		// Written as given, without angle brackets. An empty value leaves the Reply-To header out.
		strReplyTo=removeLineBreaks(strAddress);
		return;
	}

	/**
	 * Sets the mail subject  
	 */
	public void setSubject(String strSubjectText) {
		// Null makes generateMail fail at strSubject.length().
		strSubject=strSubjectText;
	}
}
