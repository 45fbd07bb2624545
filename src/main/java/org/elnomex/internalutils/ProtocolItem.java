/*
 * Holds the parts of a URL split by Utils._regexUrl: initialize matches the whole input and copies
 * capture groups into the fields, lowercasing the protocol. The fields start null and the port
 * starts at -1.
 */
package org.elnomex.internalutils;

import java.util.regex.Matcher;

public class ProtocolItem
{
	private String _protocol = null;
    private String _hostname = null;
    private int _port = -1;
    private String _username = null;
    private String _password = null;
    private String _location = null;

	public String getProtocol()
	{
		return _protocol;
	}

	public String getHostName()
	{
		return _hostname;
	}

	public int getPort()
	{
		return _port;
	}

	public void setPort(int port)
	{
		_port = port;
	}
	
	public String getUserName()
	{
		return _username;
	}

	public String getPassword()
	{
		return _password;
	}

	public String getLocation()
	{
		return _location;
	}
	
	/**
	 * On a non-matching input this returns false with every field unchanged; null or empty input
	 * throws NullPointerException.
	 */
	public boolean initialize(String inputUrl)
	{
		if ((inputUrl == null) || inputUrl.isEmpty())
			throw new NullPointerException("ProtocolItem: null inputUrl");
		
		Matcher matcher = Utils._regexUrl.matcher(inputUrl);
	    if (!matcher.matches())
			return false;
	    
	    // A missing or non-numeric port group makes parseInt throw, which is swallowed, so the
	    // port keeps its previous value (-1 on a fresh instance).
	    try {
	        _port = Integer.parseInt(matcher.group(7));
	    } catch (Exception exc) {}

		_protocol = matcher.group(1).toLowerCase();
		_hostname = matcher.group(5);
		_username = matcher.group(3);
		_password = matcher.group(4);
		_location = matcher.group(9);
		return true;
	}
}
