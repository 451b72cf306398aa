/*
 * Static helpers for the release code. The nested mapping class pairs a Documentum attribute with
 * the IT value to store in it; DocumentumReleaseCommon builds lists of these and rewrites their
 * values in place. The extension table turns a file name's extension into a Documentum format and
 * an HTTP content type. The string helpers read a stream as text, split lists and test text for
 * blank, boolean or integer values. The only shared state is the two static lookup tables, which
 * are filled once when the class loads.
 */
package com.telnotra.dctm.facade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DocumentumUtil {

	/**
	 * One Documentum attribute of a document type and the IT value (a constant or an expression)
	 * mapped to it.
	 */
	public static class DocumentumTypeMapping {
		private final String dctmName;
		private final boolean required;
		private final boolean repeating;
		private final String datatype;
		/**
		 * This is the only mutable field, so a mapping list can be updated in place; its name is
		 * matched exactly and is case-sensitive.
		 */
		private String itValue;

		public DocumentumTypeMapping(String dctmName, boolean required, boolean repeating, String datatype, String itValue) {
			this.dctmName = dctmName;
			this.required = required;
			this.repeating = repeating;
			this.datatype = datatype;
			this.itValue = itValue;
		}

		public String getDctmName() {
			return dctmName;
		}

		public String getItValue() {
			return itValue;
		}

		public void setItValue(String itValue) {
			this.itValue = itValue;
		}
	}

	/**
	 * File extension (in any case) to {Documentum format, HTTP content type}.
	 */
	public static final Map<String, String[]> mimeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		// The map ignores case, so "TIF" finds the "tif" entry and gives format "tiff". Index 0 of
		// each array is the Documentum format and index 1 is the content type.
		mimeMap.put("pdf", new String[] { "pdf", "application/pdf" });
		mimeMap.put("tif", new String[] { "tiff", "image/tiff" });
		mimeMap.put("tiff", new String[] { "tiff", "image/tiff" });
		mimeMap.put("jpg", new String[] { "jpeg", "image/jpeg" });
		mimeMap.put("jpeg", new String[] { "jpeg", "image/jpeg" });
		mimeMap.put("png", new String[] { "png", "image/png" });
		mimeMap.put("txt", new String[] { "crtext", "text/plain" });
	}

	public static boolean isBlankorNull(String value) {
		// Whitespace alone counts as blank, because trim strips every character up to U+0020.
		return value == null || value.trim().isEmpty();
	}

	/**
	 * The stream is read to its end but not closed; the caller still owns it. Malformed UTF-8 is
	 * replaced rather than thrown.
	 */
	public static String readStringFrom(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Splits comma-separated values, each trimmed.
	 */
	public static List<String> csvToList(String csv) {
		List<String> values = new ArrayList<>();
		// A null csv throws. split drops trailing empty pieces but keeps inner ones: "a,,b," gives
		// [a, "", b], and "a, " gives [a, ""].
		for (String value : csv.split(",")) {
			values.add(value.trim());
		}
		return values;
	}

	private static final List<String> TRUE_STRINGS = Arrays.asList("true", "yes", "y", "t", "1");

	public static Boolean booleanStringToBooleanObj(String value) {
		// The value is lower-cased first, so "T" and "Y" count as true; anything else, including
		// null, gives false, never null.
		return value != null && TRUE_STRINGS.contains(value.toLowerCase());
	}

	public static boolean isInteger(String value) {
		try {
			// This accepts a leading sign ("-12") but rejects surrounding spaces (" 12") and
			// values outside int range. A null value also throws NumberFormatException here, so
			// null gives false.
			Integer.valueOf(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
