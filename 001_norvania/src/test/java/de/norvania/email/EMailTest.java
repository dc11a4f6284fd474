/*
 * Builds one mail with every kind of recipient, a custom header, a subject with special characters
 * and a body from TemplateParser, then checks the rendered bytes, the SMTP envelope and the
 * written file against each other. A second test checks the output with no sender and no subject,
 * and the exception for an unknown charset name.
 */
package de.norvania.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import de.norvania.template.TemplateParser;

/**
 * Tests for EMail: a mail built from recipients and template content, as bytes and as a file.
 */
public class EMailTest {

	@Test
	public void testMailAsBytesAndFile() throws Exception {
		EMail em = new EMail(true);
		em.setMailFrom("Max Muster", "max@company.example");
		em.addRecipient("\"Erika\" <erika@shop.example>");
		// The name comes with a leading blank and a trailing CRLF, and the expected To header
		// shows it as plain "Anna", so a line break in a name cannot split the header.
		em.addRecipient(" Anna\r\n", "anna@shop.example");
		em.addRecipientCC("cc@shop.example");
		em.addRecipientBCC("bcc@shop.example");
		em.setHeader("priority", "Urgent");
		em.setSubject("Grüße =?_");
		TemplateParser tpl = new TemplateParser();
		tpl.setVar("duration", "100sek");
		// The body has LF line ends and lines starting with '.'; the expected text has CRLF ends,
		// each leading dot doubled ("." becomes "..") and a closing line of a single dot.
		em.setContent(tpl.process("Benötigte Zeit: [%duration%]\n.\n.Ende"));

		byte[] bytMail = em.getMailAsByteArray();
		// ISO-8859-1 maps each byte to one char, so the umlauts compare directly with the
		// literals, matching the charset named in the Content-type header.
		String strMail = new String(bytMail, StandardCharsets.ISO_8859_1);
		assertTrue(strMail.startsWith("From: \"Max Muster\" <max@company.example>\r\n"
			+ "To: \"Erika\" <erika@shop.example>, \"Anna\" <anna@shop.example>\r\n"
			+ "CC: <cc@shop.example>\r\nBCC: <bcc@shop.example>\r\nDate: "), strMail);
		assertTrue(strMail.contains("\r\nContent-type: text/plain; charset=iso-8859-1\r\n"), strMail);
		assertTrue(strMail.contains("\r\npriority: Urgent\r\nX-Mailer: "), strMail); // replaced in place
		// The subject is a Q-encoded word: the blank becomes '_', and '=', '?' and '_' become =3D,
		// =3F and =5F.
		assertTrue(strMail.endsWith("\r\nSubject: =?iso-8859-1?q?Gr=FC=DFe_=3D=3F=5F?=\r\n\r\n"
			+ "Benötigte Zeit: 100sek\r\n..\r\n..Ende\r\n.\r\n"), strMail);
		// The envelope lists bare addresses in the order To, CC, BCC.
		assertArrayEquals(new String[] { "erika@shop.example", "anna@shop.example", "cc@shop.example", "bcc@shop.example" },
			em.getSmtpRecipients());
		assertEquals("max@company.example", em.getSmtpSender());

		// The file must hold exactly the same bytes as the array.
		File fl = File.createTempFile("mail", ".out");
		em.getMailAsFile(fl);
		assertArrayEquals(bytMail, Files.readAllBytes(fl.toPath()));
		fl.delete();
	}

	@Test
	public void testDefaultsAndErrors() throws Exception {
		EMail em = new EMail("utf-8");
		em.addRecipientBCC("bcc@shop.example");
		em.setContent("x");
		String strMail = new String(em.getMailAsByteArray(), StandardCharsets.UTF_8);
		assertFalse(strMail.contains("BCC:"), strMail); // BCC only in the envelope
		// With no sender set, From is empty. Date has a day name, a one- or two-digit day, a month
		// name, a four-digit year, the time and a signed four-digit offset. (?s) lets .* run over
		// the remaining CRLFs.
		assertTrue(strMail.matches("From: \r\nDate: [A-Z][a-z]{2}, \\d{1,2} [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\r\n(?s).*"), strMail);
		assertTrue(strMail.endsWith("\r\nSubject: \r\n\r\nx\r\n.\r\n"), strMail);
		assertArrayEquals(new String[] { "bcc@shop.example" }, em.getSmtpRecipients());
		// The name is rejected by the constructor itself, with the checked exception.
		assertThrows(UnsupportedEncodingException.class, () -> new EMail("no-such-charset"));
	}
}
