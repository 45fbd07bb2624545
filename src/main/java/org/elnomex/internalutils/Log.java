/*
 * Static, process-wide event log that appends timestamped lines to one FileWriter. enableToFile
 * opens the file and sets enabled; while enabled is false, every call returns at once. event
 * builds each line from a bracketed timestamp, the padded thread id and the message, formatted
 * with Locale.US, then writes and flushes it. enter, exit and exception wrap event with fixed
 * message shapes.
 */
package org.elnomex.internalutils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class Log
{
	private static volatile FileWriter _target;
	public static boolean enabled;

	private static ThreadLocal<Integer> _indentLevel = new ThreadLocal<Integer>();

	public static synchronized FileWriter getTarget()
	{
		return _target;
	}

	public static synchronized void setTarget(FileWriter target)
	{
		_target = target;
	}

	/**
	 * The new writer is installed before the old one is closed, so the target field never refers
	 * to a closed writer; the indent level is reset for the calling thread only.
	 */
	public static void enableToFile(String fileName, boolean append) throws Exception
	{
		if (fileName == null)
			throw new NullPointerException("fileName");
		
		File fi = new File(fileName);
		FileWriter previous = getTarget();
		setTarget(new FileWriter(fi, append));
		if (previous != null)
			previous.close();
		enabled = true;
		_indentLevel.set(0);
	}

	public static void event(String message)
	{
		event(message, (Object[])null);
	}

	public static void event(String messageFormat, Object... args)
	{
		if (!enabled)
		{
			Debug.assertFalse(enabled);
			return;
		}
		
		try
		{
			// Create timestamp
			SimpleDateFormat dates = new SimpleDateFormat("dd.M.yyyy HH:mm:ss.SSS");

			StringBuilder sb = new StringBuilder(
					19 + 2 + 14 + messageFormat.length() + 16 * (args == null ? 0 : args.length));

			Formatter formatter = new Formatter(sb, Locale.US);

			// Write timestamp
			sb.append('[');
			sb.append(dates.format(new Date()));
			sb.append(']');
			// Write thread ID
			sb.append(String.format("%8d", Thread.currentThread().getId()));
			sb.append(':');
			sb.append(' ');

			// With no arguments the text is appended unformatted, so a % in it stays literal, as
			// in exit's message.
			if (args == null || args.length == 0)
			{
				sb.append(messageFormat);
			}
			else
			{
				int i = 0;
				for (Object arg : args)
				{
					// Nulls and exact ArrayList instances are replaced in the args array itself,
					// so a three-element ArrayList prints as java.util.ArrayList[3]; subclasses of
					// ArrayList are left as they are.
					if (arg == null)
					{
						args[i] = "<null>";
					}
					else if (arg.getClass() == ArrayList.class)
					{
						ArrayList array = (ArrayList) arg;
						args[i] = String.format("%s[%d]", array.getClass().getName(), array.size()); 
					}
					i++;
				}

				formatter.format(messageFormat, args);
			}

			FileWriter target = _target;
			if (target != null)
			{
				target.write(sb.toString());
				target.write("\n");
				target.flush();
			}
			else
			{
				Debug.assertFalse("LogEvent null FileWriter", false);
			}
		}
		catch (Exception ex)
		{
			Debug.assertFalse("LogEvent thrown exception: " + ex.toString(), false);
		} 
	}

	/**
	 * Name and parameter format become one format string, so enter("open", "%s, %d", "a", 5) logs
	 * open(a, 5) called; a % in the name is also read as a specifier.
	 */
	public static void enter(String methodName, String paremetersFormat, Object... args)
	{
		if (!enabled)
		{
			Debug.assertFalse(enabled);
			return;
		}
		
		event(methodName + "(" + paremetersFormat + ") called", args);
	}

	public static void exit(String methodName)
	{
		if (!enabled)
		{
			Debug.assertFalse(enabled);
			return;
		}
		
		event(methodName + "() finished");
	}

	public static void exception(Exception ex)
	{
		event("Exception occured (will be rethrown): %s", ex.toString());
	}
}
