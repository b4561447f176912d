// Stand-in for the maker's security library: IP address checks on literal addresses, never a DNS lookup.
package com.adventnet.iam.security;

import java.net.Inet6Address;
import java.net.InetAddress;

public class IPUtil
{
	/**
	 * True for loopback, 10/8, 172.16/12, 192.168/16 and link-local IPv4, and for IPv6 loopback,
	 * unique-local (fc00::/7) and link-local. Anything that is not an address literal is false.
	 */
	public static boolean isPrivateIP(String ipAddress)
	{
		if(ipAddress == null)
		{
			return false;
		}
		String ip = ipAddress.trim();
		boolean ipv6Literal = ip.indexOf(':') >= 0 && ip.matches("[0-9a-fA-F:.]+");
		if(!isValidIPv4(ip) && !ipv6Literal)
		{
			return false;
		}
		try
		{
			InetAddress address = InetAddress.getByName(ip);
			if(address.isLoopbackAddress() || address.isLinkLocalAddress())
			{
				return true;
			}
			if(address instanceof Inet6Address)
			{
				return (address.getAddress()[0] & 0xfe) == 0xfc;
			}
			return address.isSiteLocalAddress();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean isValidIPv4(String ipAddress)
	{
		if(ipAddress == null || !ipAddress.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
		{
			return false;
		}
		for(String part : ipAddress.split("\\."))
		{
			if(Integer.parseInt(part) > 255)
			{
				return false;
			}
		}
		return true;
	}
}
