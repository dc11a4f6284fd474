/*
 * Answers DNS queries over UDP from an in-memory map that mx, a and txt fill, each returning the
 * server so calls chain. get creates one shared instance, binding the socket and starting a daemon
 * thread that loops in serve. Later calls return the same instance, so records added by one test
 * class stay for the rest of the run. Queries and records meet on the key of lower-cased absolute
 * name, "/" and numeric type.
 */
package net.welvora.mta;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

/**
 * A small DNS server for the tests on 127.0.0.1:53 UDP (dnsjava 1.3.2 takes no port), built on
 * dnsjava's message classes. One per test run; it answers from the records the tests add.
 */
public class DnsServer {
	private static DnsServer dns;
	/**
	 * Keys look like "plain.test./15" for MX records, since names end in a dot and getType gives
	 * the numeric type.
	 */
	private final Map<String, List<Record>> map = new ConcurrentHashMap<>();

	/**
	 * synchronized so that two callers at once bind one socket and start one thread.
	 */
	public static synchronized DnsServer get() throws Exception {
		if (dns == null) {
			DatagramSocket udp = null;
			// another test run on this machine may hold the port for a while
			for (long end = System.currentTimeMillis() + 120000; udp == null; Thread.sleep(500)) {
				try {
					udp = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
				} catch (java.net.BindException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
				}
			}
			dns = new DnsServer();
			// Copied into a final local so the lambda can capture it.
			DatagramSocket sok = udp;
			Thread t = new Thread(() -> dns.serve(sok));
			t.setDaemon(true);
			t.start();
		}
		return dns;
	}

	private void serve(DatagramSocket sok) {
		// One 512-byte buffer is reused for every query; a longer datagram is cut at 512 bytes by
		// the socket.
		byte[] buf = new byte[512];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sok.receive(p);
				// Only the received length is parsed, not the rest of the reused buffer.
				Message q = new Message(Arrays.copyOf(p.getData(), p.getLength()));
				Record rq = q.getQuestion();
				Message a = new Message(q.getHeader().getID());
				// QR marks the message as a response and AA as authoritative; the ID is copied
				// from the query so the resolver can pair them.
				a.getHeader().setFlag(Flags.QR);
				a.getHeader().setFlag(Flags.AA);
				a.addRecord(rq, Section.QUESTION);
				String strName = rq.getName().toString().toLowerCase();
				List<Record> l = map.get(strName + "/" + rq.getType());
				if (l != null) {
					for (Record r : l) {
						a.addRecord(r, Section.ANSWER);
					}
				} else if (map.keySet().stream().noneMatch(k -> k.startsWith(strName + "/"))) {
					a.getHeader().setRcode(Rcode.NXDOMAIN);
				}
				byte[] out = a.toWire();
				sok.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private DnsServer add(Record r) {
		// CopyOnWriteArrayList lets serve iterate a list while a test adds to it.
		map.computeIfAbsent(r.getName().toString().toLowerCase() + "/" + r.getType(), k -> new CopyOnWriteArrayList<>()).add(r);
		return this;
	}

	private static Name name(String strName) {
		// The trailing dot makes the name absolute; every record built from it gets a TTL of 60.
		return new Name(strName + ".");
	}

	public DnsServer mx(String strDomain, int intPref, String strHost) {
		return add(new MXRecord(name(strDomain), DClass.IN, 60, intPref, name(strHost)));
	}

	public DnsServer a(String strHost, String strIP) throws Exception {
		return add(new ARecord(name(strHost), DClass.IN, 60, InetAddress.getByName(strIP)));
	}

	public DnsServer txt(String strName, String strText) {
		return add(new TXTRecord(name(strName), DClass.IN, 60, strText));
	}
}
