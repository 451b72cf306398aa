package com.telnotra.dctm.facade;

import java.net.URI;
import java.net.URISyntaxException;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;

public class ReleaseUtil {

	/**
	 * Returns the destination parameter, even when empty; an absent one fails configuration.
	 */
	public static String getReleaseDestinationRequiredParamField(ReleaseDestinationConfiguration configuration, String name)
			throws ConfigurationException {
		String value = configuration.getParameter(name);
		if (value == null) {
			throw new ConfigurationException("Missing required parameter: " + name);
		}
		return value;
	}

	/**
	 * Returns the release parameter, even when empty; an absent one fails the release.
	 */
	public static String getRequiredParamField(ReleaseContext context, String name) throws ReleaseException {
		String value = context.getReleaseParameter(name);
		if (value == null) {
			throw new ReleaseException("Missing required parameter: " + name);
		}
		return value;
	}

	/**
	 * Accepts an absolute http or https URL and returns it without a trailing "/".
	 */
	public static String validateUrl(String url) throws ConfigurationException {
		try {
			URI uri = new URI(url);
			if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
				throw new ConfigurationException("Invalid URL, expected an absolute http(s) URL: " + url);
			}
		} catch (URISyntaxException e) {
			throw new ConfigurationException("Invalid URL: " + url, e);
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static String escapeCharForXML(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
