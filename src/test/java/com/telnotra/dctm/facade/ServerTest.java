/*
 * Starts one REST server per test class from stubs/repository.json and stops it once all of that
 * class's tests are done. Subclasses share the static server, the credentials and two helpers.
 * facade() builds a client for the server's URL. documents() reads a folder's documents back over
 * plain HTTP, without going through the facade, so an upload can be checked independently of the
 * code that made it.
 */
package com.telnotra.dctm.facade;

import com.emc.documentum.rest.client.sample.model.LinkRelation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnotra.dctm.gui.DocumentumDto;
import documentum.stub.DocumentumRestServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Runs the Documentum REST server stand-in in-process, with stubs/repository.json, for a test class. */
public abstract class ServerTest {
	/**
	 * The server accepts these credentials; DocumentumItFacadeTest shows that a different password
	 * is rejected.
	 */
	public static final String REPOSITORY = "scans", USER = "dmadmin", PASSWORD = "dmadmin-secret";
	protected static DocumentumRestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// No port is hard-coded: the tests reach the server only through server.getUrl().
		server = new DocumentumRestServer(new File("stubs/repository.json"), 0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	protected static DocumentumItFacade facade() {
		return new DocumentumItFacade(new DocumentumDto(server.getUrl(), REPOSITORY, USER, PASSWORD));
	}

	/** The properties of each document in the folder, with its content's text under "content". */
	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> documents(String folderPath) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// The folder is resolved through the facade only to get its documents link; everything
		// after that is raw HTTP.
		String url = facade().createFolderIfNotExist(folderPath).getHref(LinkRelation.DOCUMENTS);
		List<Map<String, Object>> documents = new ArrayList<>();
		for (JsonNode entry : mapper.readTree(get(url)).get("entries")) {
			// The JSON pointer picks each entry's properties. Jackson's default types make JSON
			// numbers Integer or Double, which is why the tests compare against 1 and 125.0.
			Map<String, Object> properties = mapper.convertValue(entry.at("/content/properties"), Map.class);
			// The content is fetched from the entry id plus "/content" and decoded with the
			// platform default charset.
			properties.put("content", new String(get(entry.get("id").asText() + "/content")));
			documents.add(properties);
		}
		return documents;
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection sends no credentials by itself, so the Basic header is built by hand
		// here.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()));
		// An HTTP error status makes getInputStream throw IOException, so a missing document fails
		// the test.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
