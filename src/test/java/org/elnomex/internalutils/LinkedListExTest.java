package org.elnomex.internalutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LinkedListExTest {
	private static String[] contents(LinkedListEx<String> list) {
		String[] array = new String[list.getCount()];
		list.copyTo(array, 0);
		return array;
	}

	private static LinkedListEx<String> listOf(String... items) {
		LinkedListEx<String> list = new LinkedListEx<String>();
		for (String item : items) {
			list.addItem(item);
		}
		return list;
	}

	@Test
	public void insertFindRemoveSwapAndMoveKeepTheOrder() {
		LinkedListEx<String> list = listOf("b", "d");
		list.insertBefore("a", list.find("b"));
		list.insertBefore("c", list.find("d"));
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, contents(list));
		assertTrue(list.contains("c"));
		assertNull(list.find("x"));

		list.swapItems(list.find("a"), list.find("b"));
		assertArrayEquals(new String[] { "b", "a", "c", "d" }, contents(list));
		list.swapItems(list.find("d"), list.find("b"));
		assertArrayEquals(new String[] { "d", "a", "c", "b" }, contents(list));
		list.swapItems(list.find("a"), list.find("c"));
		assertArrayEquals(new String[] { "d", "c", "a", "b" }, contents(list));
		list.swapItems(list.find("d"), list.find("a"));
		assertArrayEquals(new String[] { "a", "c", "d", "b" }, contents(list));

		list.moveToEnd(list.find("a"));
		assertArrayEquals(new String[] { "c", "d", "b", "a" }, contents(list));
		assertTrue(list.getLastItem().isLastItem());
		assertTrue(list.remove("d"));
		assertFalse(list.removeItem("d"));
		list.getFirstItem().remove();
		assertArrayEquals(new String[] { "b", "a" }, contents(list));
		assertSame(list.getFirstItem(), list.getLastItem().getPrevius());
	}

	@Test
	public void rendSplitsTheListAtTheItem() {
		LinkedListEx<String> list = listOf("a", "b", "c", "d");
		LinkedListItem<String> c = list.find("c");
		LinkedListEx<String> tail = list.rend(c);
		assertArrayEquals(new String[] { "a", "b" }, contents(list));
		assertArrayEquals(new String[] { "c", "d" }, contents(tail));
		assertSame(tail, c.getOwner());
		assertTrue(list.find("b").isLastItem());
		assertTrue(c.isFirstItem());

		LinkedListEx<String> all = tail.rend(c);
		assertTrue(tail.isEmpty());
		assertNull(tail.getFirstItem());
		assertArrayEquals(new String[] { "c", "d" }, contents(all));
	}

	@Test
	public void argumentErrorsAreRefused() {
		LinkedListEx<String> list = listOf("a", "b");
		LinkedListItem<String> foreign = listOf("x").getFirstItem();
		try {
			list.insertBefore("c", foreign);
			fail("an item of another list must be refused");
		} catch (IllegalArgumentException expected) {
		}
		try {
			list.removeItemLL(null);
			fail("a null item must be refused");
		} catch (IllegalArgumentException expected) {
		}
		try {
			list.copyTo(null, 0);
			fail("a null array must be refused");
		} catch (IllegalArgumentException expected) {
		}
		try {
			list.copyTo(new String[2], -1);
			fail("a negative index must be refused");
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			list.copyTo(new String[2], 1);
			fail("a too small array must be refused");
		} catch (IndexOutOfBoundsException expected) {
		}
		LinkedListItem<String> a = list.find("a");
		a.remove();
		try {
			a.isLastItem();
			fail("a removed item belongs to no list");
		} catch (IllegalArgumentException expected) {
		}
		try {
			list.add("c");
			fail("add is not supported");
		} catch (UnsupportedOperationException expected) {
		}
		assertEquals(1, list.size());
	}
}
