package com.telnotra.dctm.gui;

import com.telnotra.dctm.facade.DocumentumItFacade;
import com.telnotra.dctm.facade.DocumentumUtil;
import com.telnotra.dctm.facade.DocumentumUtil.DocumentumTypeMapping;

import java.util.List;

public class DocumentumReleaseCommon {

	/**
	 * The type's attribute mappings with the IT values of the mapper's "name=value" pairs, separated
	 * by ";". A name the type lacks is appended as a new mapping.
	 */
	public static List<DocumentumTypeMapping> getMappings(DocumentumItFacade facade, String docType, String mapper) {
		List<DocumentumTypeMapping> tms = facade.getDocumentAttributesMappings(docType);
		for (String pair : mapper.split(";")) {
			if (DocumentumUtil.isBlankorNull(pair)) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				throw new IllegalArgumentException("Index mapping is not name=value: " + pair);
			}
			setItValue(tms, pair.substring(0, eq).trim(), pair.substring(eq + 1));
		}
		return tms;
	}

	/**
	 * A non-blank format becomes the IT value of object_name.
	 */
	public static void replaceObjectName(List<DocumentumTypeMapping> tms, String format) {
		if (!DocumentumUtil.isBlankorNull(format)) {
			setItValue(tms, "object_name", format);
		}
	}

	private static void setItValue(List<DocumentumTypeMapping> tms, String name, String itValue) {
		for (DocumentumTypeMapping tm : tms) {
			if (tm.getDctmName().equals(name)) {
				tm.setItValue(itValue);
				return;
			}
		}
		tms.add(new DocumentumTypeMapping(name, false, false, null, itValue));
	}
}
