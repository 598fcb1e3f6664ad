/*
 * Converts between Boolean and boolean, with a null Boolean read as false.
 */
package com.selvomex.readyapp.ui.util;

public class BooleanUtils {
	public static boolean unboxBoolean(Boolean b){
		return b != null && b;
	}

	public static Boolean boxBoolean(boolean b){
		return b ? Boolean.TRUE : Boolean.FALSE;
	}
}
