/*
 * Tests DocumentumItFacade against the in-process REST server started by ServerTest. Each test
 * builds its own facade, but every test in the class shares one server and its repository. Folders
 * created by one test therefore stay for the others, and each test works under its own folder
 * (browse, a/b, x/y, upload) so that the order of the tests does not matter. uploadsDocuments
 * counts the documents in /Scans/upload, so no other test may write there.
 */
package com.telnotra.dctm.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.emc.documentum.rest.client.sample.model.Entry;
import com.emc.documentum.rest.client.sample.model.Feed;
import com.emc.documentum.rest.client.sample.model.LinkRelation;
import com.emc.documentum.rest.client.sample.model.RestObject;
import com.telnotra.dctm.gui.DocumentumDto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

class DocumentumItFacadeTest extends ServerTest {

	private static List<String> titles(Feed feed) {
		// The titles keep the feed's order, so the assertEquals calls on lists also check order.
		return feed.getEntries().stream().map(Entry::getTitle).collect(Collectors.toList());
	}

	@Test
	void browsesTheRepository() {
		// This uses the six-argument constructor, while facade() uses the DocumentumDto one, so
		// both construction paths get exercised.
		DocumentumItFacade facade = new DocumentumItFacade(server.getUrl(), REPOSITORY, USER, PASSWORD, "true", "true");
		assertEquals(List.of(REPOSITORY), titles(facade.getRepositories()));
		assertTrue(facade.getHome().getResources().containsKey("repositories"));
		assertEquals(List.of("Scans"), titles(facade.getCabinets()));
		// The folder is created first so that the listing of Scans is certain to contain it.
		facade.createFolderIfNotExist("/Scans/browse");
		assertTrue(titles(facade.getFolders("Scans")).contains("browse"));
		// The status and headers are read after the last call, getFolders, so they describe that
		// response.
		assertEquals(HttpStatus.OK, facade.getStatus());
		assertTrue(facade.getHeaders().getContentType().toString().endsWith("json"));
	}

	@Test
	void readsDocumentTypes() {
		DocumentumItFacade facade = facade();
		assertEquals(List.of("scan_document"), titles(facade.getDocumentTypes("dm_document")));
		List<String> searchable = titles(facade.getAllDocumentAttributes("scan_document"));
		assertTrue(searchable.containsAll(List.of("object_name", "keywords", "scan_date")));
		// The searchable list leaves out r_object_type even though documents carry it.
		assertFalse(searchable.contains("r_object_type"));

		List<Map<String, Object>> attributes = facade.getDocumentAttributes("scan_document");
		// Map equality needs exactly these four keys and values, so an extra key in an attribute
		// map would fail this.
		assertTrue(attributes.contains(Map.of("name", "keywords", "type", "STRING", "repeating", true, "required", false)));
		assertTrue(attributes.contains(Map.of("name", "batch_name", "type", "STRING", "repeating", false, "required", true)));
		// The mappings must keep the same attribute names, in the same order, as
		// getDocumentAttributes.
		assertEquals(attributes.stream().map(a -> a.get("name")).collect(Collectors.toList()),
				facade.getDocumentAttributesMappings("scan_document").stream().map(DocumentumUtil.DocumentumTypeMapping::getDctmName)
						.collect(Collectors.toList()));
	}

	@Test
	void findsOrCreatesFolders() {
		DocumentumItFacade facade = facade();
		String documentsUrl = facade.getDocumentUrl("Scans", "a/b");
		// The lookup ignores case and collapses leading and doubled slashes: "a/b", "A/b" and
		// "/a//b" all give one documents URL.
		assertEquals(documentsUrl, facade.getDocumentUrl("Scans", "A/b"));
		assertEquals(documentsUrl, facade.getDocumentUrl("Scans", "/a//b"));
		// Asking to create a folder that already exists returns that folder, with the same
		// documents link.
		assertEquals(documentsUrl, facade.createFolderIfNotExist("/Scans/a/b").getHref(LinkRelation.DOCUMENTS));

		RestObject y = facade.createFolderIfNotExist("/Scans/x/y");
		assertEquals("y", y.getProperties().get("object_name"));
		// A second call returns the same object, with the same self link, instead of making a
		// duplicate "y".
		assertEquals(y.getHref(LinkRelation.SELF), facade.createFolderIfNotExist("/Scans/x/y").getHref(LinkRelation.SELF));
		// A path under a cabinet that does not exist gives null; it does not create the cabinet.
		assertNull(facade.createFolderIfNotExist("/Nowhere/x"));
	}

	@Test
	void uploadsDocuments(@TempDir Path dir) throws Exception {
		DocumentumItFacade facade = facade();
		Path file = Files.writeString(dir.resolve("scan.pdf"), "%PDF scanned page");
		RestObject folder = facade.createFolderIfNotExist("/Scans/upload");
		// The result is {format, content type}: [1] goes in as the upload's content type and [0]
		// as a_content_type.
		String[] mimeType = facade.getMimeType("scan.pdf");
		facade.addDocument(folder, file.toString(), mimeType[1],
				Map.of("object_name", "doc1", "r_object_type", "scan_document", "a_content_type", mimeType[0], "keywords", List.of("a", "b")));
		facade.addDocumentOLD(folder.getHref(LinkRelation.DOCUMENTS), file.toString(),
				"{\"properties\":{\"object_name\":\"doc2\"}}", mimeType[1]);

		List<Map<String, Object>> documents = documents("/Scans/upload");
		// The index-based checks below rely on the documents being listed in the order they were
		// created.
		assertEquals(2, documents.size());
		assertEquals("scan_document", documents.get(0).get("r_object_type"));
		assertEquals(List.of("a", "b"), documents.get(0).get("keywords"));
		assertEquals("pdf", documents.get(0).get("a_content_type"));
		assertEquals("doc2", documents.get(1).get("object_name"));
		assertEquals("%PDF scanned page", documents.get(1).get("content"));
		assertThrows(IllegalArgumentException.class, () -> facade.getMimeType("scan.xyz"));
	}

	@Test
	void failsOnWrongPasswordAndFindsNoTypeForAQuote() {
		DocumentumItFacade facade = facade();
		DocumentumItFacade wrong = new DocumentumItFacade(new DocumentumDto(server.getUrl(), REPOSITORY, USER, "wrong"));
		// The server rejects the password, and RestTemplate turns that 4xx reply into
		// HttpClientErrorException.
		assertThrows(HttpClientErrorException.class, wrong::getCabinets);
		// The quote and the "or" clause are taken as part of the type name, so nothing matches and
		// no extra types come back.
		assertTrue(facade.getDocumentTypes("dm_document' or r_type_name = 'x").getEntries().isEmpty());
	}
}
