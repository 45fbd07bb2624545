package org.elnomex.tools;

import org.elnomex.core.async.IAsyncCallback;
import org.elnomex.core.async.IAsyncResult;

/**
 * The result of an asynchronous operation: it is finished once, by completed() or failed(),
 * which wakes the threads waiting in end() and then calls the callback, if any.
 */
public class ElnoMexAsyncResult implements IAsyncResult
{
	private final IAsyncCallback _asyncCallback;
	private final Object _asyncState;
	private Object _tag;
	/**
	 * Starts true; trackSynchronousCompletion can only clear it, so one asynchronous step makes
	 * the whole result asynchronous for good.
	 */
	private boolean _completedSynchronously = true;
	private boolean _completed;
	private Exception _exception;

	public ElnoMexAsyncResult(IAsyncCallback asyncCallback, Object asyncState)
	{
		this(asyncCallback, asyncState, null);
	}

	public ElnoMexAsyncResult(IAsyncCallback asyncCallback, Object asyncState, Object tag)
	{
		_asyncCallback = asyncCallback;
		_asyncState = asyncState;
		_tag = tag;
	}

	/**
	 * Returns the given result as an ElnoMexAsyncResult.
	 * @throws IllegalArgumentException if it is null or of another type.
	 */
	public static ElnoMexAsyncResult getFrom(IAsyncResult asyncResult)
	{
		if (!(asyncResult instanceof ElnoMexAsyncResult))
			throw new IllegalArgumentException("asyncResult: The asynchronous result was not created by this object.");

		return (ElnoMexAsyncResult) asyncResult;
	}

	public synchronized Object getTag()
	{
		return _tag;
	}

	public synchronized void setTag(Object value)
	{
		_tag = value;
	}

	public IAsyncCallback getAsyncCallback()
	{
		return _asyncCallback;
	}

	@Override
	public Object getAsyncState()
	{
		return _asyncState;
	}

	@Override
	public synchronized boolean isCompletedSynchronously()
	{
		return _completedSynchronously;
	}

	@Override
	public synchronized boolean isCompleted()
	{
		return _completed;
	}

	/**
	 * Records whether a step of the operation completed synchronously; the result stays
	 * synchronous only while every tracked step was.
	 */
	public synchronized void trackSynchronousCompletion(boolean completedSynchronously)
	{
		_completedSynchronously &= completedSynchronously;
	}

	/**
	 * Finishes the operation successfully.
	 */
	public void completed()
	{
		finish(null);
	}

	/**
	 * Finishes the operation with a failure that end() rethrows.
	 */
	public void failed(Exception exception)
	{
		finish(exception);
	}

	private void finish(Exception exception)
	{
		synchronized (this)
		{
			// A second finish is ignored, so the first outcome wins and the callback runs at most
			// once.
			if (_completed)
				return;

			_exception = exception;
			_completed = true;
			notifyAll();
		}

		// The callback runs after the monitor is released, so the waiters in end() can wake and
		// the callback can read this result without waiting on it.
		if (_asyncCallback != null)
		{
			try
			{
				_asyncCallback.finished(this);
			}
			catch (InterruptedException ex)
			{
				// finish() cannot throw InterruptedException, so the interrupt flag is restored
				// for the calling thread.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Waits for the end of the operation and rethrows its failure, if any.
	 */
	public void end() throws Exception
	{
		Exception exception;
		synchronized (this)
		{
			// Loops because wait() may return before notifyAll().
			while (!_completed)
				wait();

			exception = _exception;
		}

		if (exception != null)
			throw exception;
	}
}
