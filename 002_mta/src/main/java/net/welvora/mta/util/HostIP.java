/*
 * Pairs a host name with one of its IP addresses. Equality ignores host-name case but compares IPs
 * exactly, and hashCode lowercases the host so equal pairs hash alike.
 */
package net.welvora.mta.util;

public class HostIP {
	//Public Members
	public String strHost;
	public String strIP;
	
	public boolean equals(Object obj) {
			if (!(obj instanceof HostIP)) return false;
			HostIP h = (HostIP)obj;
			
			if (h.strHost.equalsIgnoreCase(strHost)
		 && h.strIP.equals(strIP)) return true;
	
			return false;
	}
	public int hashCode() {
			return String.valueOf(strHost).toLowerCase().hashCode() ^ String.valueOf(strIP).hashCode();
	}
 public static void main(String[] args) {
  HostIP hip = new HostIP();
  // A fresh instance prints as "null/null".
  System.out.println(hip);
 }
	public String toString() {
			return new StringBuffer(String.valueOf(strHost)).append("/").append(strIP).toString();
	}
}
