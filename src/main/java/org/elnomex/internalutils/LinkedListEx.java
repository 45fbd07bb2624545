/*
 * Doubly linked list that returns its LinkedListItem nodes to callers, so they can insert before,
 * remove, swap, move or split at a known node without searching. Besides rend, only internalAdd,
 * internalInsertBefore and internalRemove rewire the _previous/_next links. The public methods
 * first use checkItem to confirm a node is non-null and owned by this list, then combine those
 * primitives. A node's _owner marks membership: it is set when the node is created, moved to the
 * new list by rend, and cleared by removeItemLL and clear.
 */
package org.elnomex.internalutils;

import java.util.Collection;
import java.util.Iterator;

public class LinkedListEx<T> implements Collection<T>
{
	/**
	 * Head and tail are both null exactly when _count is 0, which the primitives assert before
	 * relinking.
	 */
	LinkedListItem<T> _firstItem;
	LinkedListItem<T> _lastItem;
	
	int _count;
	int _modificationCount;

	public LinkedListEx()
	{
		initialize();
	}

	/**
	 * Items are appended in the collection's iteration order, each wrapped in a new node owned by
	 * this list.
	 */
	public LinkedListEx(Collection<T> collection)
	{
		if (collection == null)
			throw new IllegalArgumentException("collection");

		initialize();
		for(T item: collection) {
			addItem(item);
		}
	}

	/**
	 * Appends an already-owned node at the tail. Only its _previous is set here, so item._next
	 * must already be null, which holds for new nodes and for nodes just passed through
	 * internalRemove.
	 */
	private LinkedListItem<T> internalAdd(LinkedListItem<T> item)
	{
		_modificationCount++;

		Debug.assertTrue(item._owner == this);

		if (_count > 0)
		{
			Debug.assertTrue(_firstItem != null);
			Debug.assertTrue(_lastItem != null);

			item._previous = _lastItem;
			_lastItem._next = item;
			_lastItem = item;
		}
		else
		{
			Debug.assertTrue(_firstItem == null);
			Debug.assertTrue(_lastItem == null);

			_lastItem = item;
			_firstItem = item;
		}
		_count++;
		return item;
	}

	/**
	 * item must be detached, with both links null, and the list non-empty. When before is the
	 * head, item becomes the new head; otherwise it is spliced between before._previous and
	 * before.
	 */
	private LinkedListItem<T> internalInsertBefore(LinkedListItem<T> item, LinkedListItem<T> before)
	{
		_modificationCount++;

		Debug.assertTrue(before != null);
		Debug.assertTrue(item._previous == null);
		Debug.assertTrue(item._next == null);
		Debug.assertTrue(_count > 0);
		Debug.assertTrue(_firstItem!= null);
		Debug.assertTrue(_lastItem != null);

		Debug.assertTrue(item._owner == this);
		Debug.assertTrue(before._owner == this);

		if (before != _firstItem)
		{
			Debug.assertTrue(before._previous != null);
			Debug.assertTrue(before._previous._next == before);
			Debug.assertTrue(before._previous != before);

			LinkedListItem<T> after = before._previous;
			after._next = item;
			item._previous = after;
			before._previous = item;
			item._next = before;
		}
		else
		{
			_firstItem = item;
			item._next = before;
			before._previous = item;
		}

		_count++;
		return item;
	}

	/**
	 * Handles four cases: a middle node, the tail, the head, and the only node, updating head and
	 * tail as needed. It nulls the node's links but leaves _owner alone, so moveToEnd and
	 * swapItems can re-insert the node as still owned.
	 */
	private void internalRemove(LinkedListItem<T> item)
	{
		_modificationCount++;
		Debug.assertTrue(item._owner == this);
		Debug.assertTrue(_count > 0);
		if (item._previous != null)
		{
			Debug.assertTrue(_count >= 2);
			Debug.assertTrue(_firstItem != item);
			Debug.assertTrue(item._previous._next == item);

			if (item._next != null)
			{
				Debug.assertTrue(_count >= 3);
				Debug.assertTrue(_lastItem != item);
				Debug.assertTrue(item._next._previous == item);

				Debug.assertTrue(item._previous._next == item);
				item._previous._next = item._next;
				item._next._previous = item._previous;
				item._previous = null;
				item._next = null;
			}
			else
			{
				Debug.assertTrue(_lastItem == item);
				_lastItem = item._previous;
				item._previous._next = null;
				item._previous = null;
			}
		}
		else
		{
			Debug.assertTrue(_firstItem == item);
			if (item._next != null)
			{
				Debug.assertTrue(_count >= 2);
				Debug.assertTrue(_lastItem != item);
				Debug.assertTrue(item._next._previous == item);
				_firstItem = item._next;
				item._next._previous = null;
				item._next = null;
			}
			else
			{
				Debug.assertTrue(_count == 1);
				_firstItem = null;
				_lastItem = null;
				item._next = null;
				item._previous = null;
			}
		}
		_count--;
	}

	/**
	 * Rejects null and foreign nodes, including nodes whose owner was cleared by removal or clear.
	 */
	private void checkItem(LinkedListItem<T> item, String name)
	{
		if (item == null)
			throw new IllegalArgumentException(name);

		if (item._owner != this)
			throw new IllegalArgumentException("The item does not belong to this instance.");
	}

	private void initialize()
	{
		_firstItem = null;
		_lastItem = null;
		_count = 0;
		_modificationCount = 0;
	}

	/**
	 * Collection.add is rejected with UnsupportedOperationException; appending goes through
	 * addItem, which also returns the new node.
	 */
	public boolean add(T data)
	{
		throw new UnsupportedOperationException("Dont use this method ! Use Add method");
	}

	/**
	 *
	 * Inserts new item to the end of this LinkedList.
	 * @param data - The data to insert.
	 * @return The new Linked List Item.
	 */
	public final LinkedListItem<T> addItem(T data)
	{
		LinkedListItem<T> item = new LinkedListItem<T>();
		item._data = data;
		item._owner = this;

		return this.internalAdd(item);
	}

	/**
	 * Insert new item in this LinkedList before other item.
	 */
	public LinkedListItem<T> insertBefore(
			T data, LinkedListItem<T> before)
	{
		checkItem(before, "before");

		LinkedListItem<T> item = new LinkedListItem<T>();
		item._data = data;
		item._owner = this;

		return internalInsertBefore(item, before);
	}

	public boolean contains(Object data)
	{
		return find((T)data) != null;
	}

	public int getCount() { return _count; }

	public int size() { return getCount(); }

	/**
	 * Ownership is cleared only after unlinking, so a second call with the same node fails
	 * checkItem.
	 */
	public void removeItemLL(LinkedListItem<T> itemToRemove)
	{
		checkItem(itemToRemove, "itemToRemove");
		internalRemove(itemToRemove);
		itemToRemove._owner = null;
	}

	public boolean remove(Object data)
	{
		return removeItem((T)data);
	}

	/**
	 * Removes only the first match from the head, so removing x from [x, y, x] leaves [y, x].
	 */
	public boolean removeItem(T data)
	{
		LinkedListItem<T> item = find(data);
		if (item != null)
		{
			removeItemLL(item);
			return true;
		}
		return false;
	}

	/**
	 * Linear scan from the head that calls each stored value's equals with the argument and
	 * returns the first matching node, or null.
	 */
	public LinkedListItem<T> find(T data)
	{
		for (LinkedListItem<T> item = _firstItem; item != null; item = item._next)
		{
			if (item.getData().equals(data)) return item;
		}
		return null;
	}

	public void swapItems(LinkedListItem<T> itemA, LinkedListItem<T> itemB)
	{
		checkItem(itemA, "itemA");
		checkItem(itemB, "itemB");

		if (itemA == itemB) return;

		// Normalises the pair so that adjacent nodes have itemA first and a tail node ends up as
		// itemB; swapItems(D, B) on A B C D becomes itemA = B, itemB = D.
		if ((itemB._next == itemA) || (itemA == _lastItem))
		{
			LinkedListItem<T> temp = itemB;
			itemB = itemA;
			itemA = temp;
		}

		// For adjacent nodes, moving itemB in front of itemA is enough: swapping B and C in A B C
		// D gives A C B D.
		if (itemA._next == itemB)
		{
			Debug.assertTrue(itemB._previous == itemA);
			internalRemove(itemB);
			internalInsertBefore(itemB, itemA);
			return;
		}

		// itemB is the tail, so B goes before A and A then goes to the end: A B C D with (B, D)
		// gives A D B C, then A D C B.
		if (itemB == _lastItem)
		{
			Debug.assertTrue(itemA != _lastItem);
			internalRemove(itemB);
			internalInsertBefore(itemB, itemA);
			internalRemove(itemA);
			internalAdd(itemA);
		}
		else
		{
			Debug.assertTrue(itemA != _lastItem);
			Debug.assertTrue(itemB != _lastItem);

			// nextB is taken before B is unlinked so A can land where B was: A B C D with (A, C)
			// gives C A B D, then C B A D.
			LinkedListItem<T> nextB = itemB._next;
			internalRemove(itemB);
			internalInsertBefore(itemB, itemA);
			internalRemove(itemA);
			internalInsertBefore(itemA, nextB);
		}
	}

	public LinkedListItem<T> getFirstItem()
	{
		return _firstItem;
	}

	public LinkedListItem<T> getLastItem()
	{
		return _lastItem;
	}

	/**
	 * Each node is disowned so stale handles fail checkItem; the links between the nodes are not
	 * cleared.
	 */
	public void clear()
	{
		_modificationCount++;
		for(LinkedListItem<T> item = _firstItem; item != null; item = item._next)
		{
			item._owner = null;
		}

		// The reset runs only when nodes were present, since an empty list already has a null head
		// and tail.
		if (_count != 0)
		{
			initialize();
		}

		Debug.assertTrue(_firstItem == null && _lastItem == null);
	}

	/**
	 * Works for any owned node: the head moves behind the tail, and the tail or a single node ends
	 * where it was.
	 */
	public void moveToEnd(LinkedListItem<T> item)
	{
		checkItem(item, "item");
		internalRemove(item);
		internalAdd(item);
	}

	/**
	 * Splits at startItem: it and every later node move, in order, into a new list that is
	 * returned, and this list keeps the nodes before it. A B C D split at C leaves A B here and
	 * returns C D; splitting at the head empties this list.
	 */
	public LinkedListEx<T> rend(LinkedListItem<T> startItem)
	{
		checkItem(startItem, "startItem");

		if (_count == 0)
			throw new IllegalStateException("The list is empty");

		Debug.assertTrue(_firstItem != null);
		Debug.assertTrue(_lastItem != null);

		_modificationCount++;

		LinkedListEx<T> list = new LinkedListEx<T>();
		list._firstItem = startItem;
		list._lastItem = _lastItem;

		int listCount = 0;
		// Counting and re-owning in one pass means later operations on these nodes must go through
		// the returned list.
		for (LinkedListItem<T> item = list._firstItem; item != null; item = item._next)
		{
			listCount++;
			Debug.assertTrue(item._owner == this);
			item._owner = list;
		}

		list._count = listCount;
		_count -= listCount;
		// The node before startItem becomes the new tail; null means startItem was the head.
		_lastItem = startItem._previous;
		if (_lastItem != null)
		{
			Debug.assertTrue(_count > 0);
			_lastItem._next = null;
		}
		else
		{
			Debug.assertTrue(_count == 0);
			_firstItem = null;
		}
		startItem._previous = null;
		return list;
	}

	public boolean isEmpty()
	{
		return getCount() == 0;
	}
	
	public void copyTo(T[] array, int arrayIndex)
	{
		if (array == null)
			throw new IllegalArgumentException("array");
		
		if (arrayIndex < 0)
			throw new IndexOutOfBoundsException("Index must be non-negative value.");

		// Checks that all _count values fit: an array of length 5 with index 2 takes 3 items at
		// slots 2, 3 and 4, and a fourth item would fail.
		if ((arrayIndex + _count) > array.length)
			throw new IndexOutOfBoundsException("The destination is too small.");

		for (LinkedListItem<T> item = _firstItem; item != null; item = item._next)
		{
			array[arrayIndex++] = item._data;
		}
	}

	class LinkedListIterator<T> implements Iterator<T> {

		@Override
		public boolean hasNext() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public T next() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

	}
	
	public Iterator<T> iterator() {
		return new LinkedListIterator<T>();
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <T> T[] toArray(T[] ts) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean containsAll(Collection<?> clctn) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean addAll(Collection<? extends T> clctn) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean removeAll(Collection<?> clctn) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean retainAll(Collection<?> clctn) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
