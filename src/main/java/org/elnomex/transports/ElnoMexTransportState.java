/*
 * Maps transport state codes to names and back: toString(int) gives the name, or NA for any other
 * code, and valueOf accepts exactly those names, case-sensitive, and returns a new wrapper around
 * the code.
 */
package org.elnomex.transports;

public class ElnoMexTransportState {
	
	public static final int Uninitialized = 0;
	public static final int Connecting = 1;
	public static final int Connected = 2;
	public static final int Listening = 8;
	public static final int Accepting = 16;
	public static final int Closed = 32;
	
	private final int _num;
	
	private ElnoMexTransportState(int num){
		_num = num;
	}
	
	public int toInt()
	{
		return _num;
	}
	
	public String toString()
	{
		return toString(_num);
	}
	
	/**
	 * Values match the ElnoMexTransportBase STATE_ constants, e.g. 16 gives Accepting, while a
	 * combined value such as 3 gives NA.
	 */
	public static String toString(int val)
	{
		String retCode = "NA";
		switch (val)
		{
			case Uninitialized: 
				retCode = "Uninitialized"; break;
			case Connecting: 
				retCode = "Connecting"; break;
			case Connected: 
				retCode = "Connected"; break;
			case Listening: 
				retCode = "Listening"; break;
			case Accepting: 
				retCode = "Accepting"; break;
			case Closed: 
				retCode = "Closed"; break;
		}
		
		return retCode;
	}
	
	/**
	 * Builds a new object on each call; null or unknown text throws IllegalArgumentException.
	 */
	public static ElnoMexTransportState valueOf(String s){
		if("Uninitialized".equals(s))
			return new ElnoMexTransportState(Uninitialized);
		else if("Connecting".equals(s))
			return new ElnoMexTransportState(Connecting);
		else if("Connected".equals(s))
			return new ElnoMexTransportState(Connected);
		else if("Listening".equals(s))
			return new ElnoMexTransportState(Listening);
		else if("Accepting".equals(s))
			return new ElnoMexTransportState(Accepting);
		else if("Closed".equals(s))
			return new ElnoMexTransportState(Closed);
		else
			throw new IllegalArgumentException("Unrecognized command: " + s);
	} 
}
