/*
 * Exposes one shared cached thread pool, created when the class loads, through getWorker.
 */
package org.elnomex.internalutils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool
{
	private static final ExecutorService _worker = Executors.newCachedThreadPool(); 

	ThreadPool()
	{
	}

	public static ExecutorService getWorker()
	{
		return _worker;
	}
}
