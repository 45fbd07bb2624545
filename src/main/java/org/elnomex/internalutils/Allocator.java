/*
 * Hands out byte arrays sized two to the power sizeLog2, e.g. 10 gives 1024 bytes; reclaiming only
 * checks that length.
 */
package org.elnomex.internalutils;

public class Allocator {
	static public byte[] getByteArray(int sizeLog2) {
		Debug.assertTrue(sizeLog2 >= 0);
		
		byte[] res = new byte[1 << sizeLog2];
		
		return res;
	}

	static public void reclaimByteArray(int sizeLog2, byte[] array) {
		Debug.assertTrue(sizeLog2 >= 0 && array != null);
		Debug.assertTrue((1 << sizeLog2) == array.length);
		
		//nothing to free in java
	}
}
