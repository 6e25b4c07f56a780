package com.cytebex.google.api.models;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

	/**
	 * Exact, case-sensitive match against each element read as a string; an empty array gives
	 * false.
	 */
	protected static boolean containObject(JSONArray searchJsonObject, String needle) throws JSONException {
		for (int i = 0, l = searchJsonObject.length(); i < l; ++i) {
			if (searchJsonObject.getString(i).equals(needle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validate if a String is a valid number.
	 * 
	 * @param str The String to validate.
	 * @return True if the String is a valid number, false otherwise.
	 */
	protected static boolean isNumeric(String str) {
		NumberFormat formatter = NumberFormat.getInstance();
		ParsePosition pos = new ParsePosition(0);
		// Parsing stops at the first character the locale's format cannot read; pos records where
		// it stopped.
		formatter.parse(str, pos);
		// Numeric only if the whole string was consumed, e.g. "12a" stops at index 2 of 3 and
		// gives false.
		return pos.getIndex() > 0 && str.length() == pos.getIndex();
	}

	/**
	 * Join a collection of String in order to create a String with all the data join by the param "glue"
	 * 
	 * @param collection One collection of String
	 * @param glue The String to use in order to join al the String data in the collection.
	 * @return The joined String.
	 */

	protected static String join(List<String> collection, String glue) {
		String result = "";
		if (collection.size() == 0) {
			result = "";
		}
		else {
			StringBuilder sb = new StringBuilder();
			for (String str : collection) {
				sb.append(str).append(glue);
			}
			// Drops the trailing glue, e.g. ["a","b"] with "," builds "a,b," and returns "a,b".
			result = sb.substring(0, sb.length() - glue.length());
		}
		return result;
	}
}
