/*
 * Node of LinkedListEx holding one value, its neighbour links and its owning list. The list writes
 * the package-private fields directly, while callers read links and owner and may replace the
 * data. _owner is null after removal or clear, and from then on the position queries and remove
 * throw IllegalArgumentException.
 */
package org.elnomex.internalutils;

public final class LinkedListItem<T>
{
	T _data;
    LinkedListItem<T> _previous;
    LinkedListItem<T> _next;
    LinkedListEx<T> _owner;

    public T getData()
	{
		return _data;
	}
	
	public void setData(T value)
	{
		_data = value;
	}
	
	public LinkedListEx<T> getOwner()
	{
		return _owner;
	}

	public LinkedListItem<T> getPrevius()
	{
		return _previous;
	}

	public LinkedListItem<T> getNext()
	{
		return _next;
	}

	public boolean isFirstItem()
	{
		if (_owner != null)
		{
			Debug.assertTrue((_owner.getFirstItem() == this) == (_previous == null));
			return _previous == null;
		}
		throw new IllegalArgumentException("This item doesn't belong to any list.");
	}

	public boolean isLastItem()
	{
		if (_owner != null)
		{
			Debug.assertTrue((_owner.getLastItem() == this) == (_next == null));
			return _next == null;
		}
		throw new IllegalArgumentException("This item doesn't belong to any list.");
	}

	public void remove()
	{
		if (_owner != null)
		{
			_owner.removeItemLL(this);
			return;
		}
		throw new IllegalArgumentException("This item doesn't belong to any list.");
	}
}
