package com.selvomex.readyapp.ui.util;

/**
 * Converts between the int values of a view model and the text of an edit field (data binding).
 */
public class StringFormatter {
	public static String format(int value) {
		return String.valueOf(value);
	}

	/**
	 * Text that is blank or no int reads as 0; the view model's validation marks such a field.
	 */
	public static int format(String text) {
		if (text == null) {
			return 0;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
