package org.elnomex.internalutils;

public class Debug {
	
	/*
	 * set DEBUG_MODE to true to enable assertX call.
	 * Make sure to set DEBUG_MODE to false in release mode for performance optimisation
	 */
	public static final boolean DEBUG_MODE=false;
	
	public static void assertTrue(boolean booleanExpression){
		// DEBUG_MODE is a compile-time constant, so this check costs nothing when false, but
		// callers still evaluate the argument expression.
		if(DEBUG_MODE){
			if(!booleanExpression){
				// A failed check throws an unchecked exception with no message.
				throw new RuntimeException();
			}
		}
	}
	public static void assertTrue(String errorMsg, boolean booleanExpression){
		if(DEBUG_MODE){
			if(!booleanExpression){
				throw new RuntimeException(errorMsg);
			}
		}
	}

	static void assertFalse(boolean b) {
		if(DEBUG_MODE){
			assertTrue(!b);
		}
		
	}
	static void assertFalse(String errorMsg, boolean b) {
		if(DEBUG_MODE){
			assertTrue(errorMsg, !b);
		}
	}
	public static void assertNotNull( Object objectRef) {
		if(DEBUG_MODE){
			assertTrue( null !=objectRef);
		}
	}
	public static void assertNotNull(String errorMsg,  Object objectRef) {
		if(DEBUG_MODE){
			assertTrue(errorMsg, null !=objectRef);
		}
	}

}
