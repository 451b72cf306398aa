/*
 * Runs whole releases of EMCDocumentumRestRelease through ReleaseHost against the shared server
 * and then reads the results back with documents(). Each run's settings start from
 * stubs/release.properties, with WsUrl pointed at the server and any pairs the test gives applied
 * on top. The tests check configuration checks, index value conversion, run levels, handling of
 * temporary files, and the errors a release raises. Each release writes to its own folder under
 * /Scans, so runs do not count each other's documents.
 */
package scanserver.released.dests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnotra.dctm.facade.DocumentumUtil;
import com.telnotra.dctm.facade.ReleaseUtil;
import com.telnotra.dctm.facade.ServerTest;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.released.ReleaseHost;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseException;

class EMCDocumentumRestReleaseTest extends ServerTest {
	/**
	 * JUnit gives each test method a new directory, so files written by one test are not seen by
	 * another.
	 */
	@TempDir
	Path dir;

	/** stubs/release.properties pointed at the in-process server, with the given name, value pairs. */
	private Properties settings(String... nameValues) throws Exception {
		// The file is loaded again on each call, so a test that changes or removes a key does not
		// affect the others.
		Properties settings = new Properties();
		try (FileReader in = new FileReader("stubs/release.properties")) {
			settings.load(in);
		}
		// The trailing "/" is added on purpose: validateUrl strips it, so this path is exercised
		// on every release.
		settings.setProperty("WsUrl", server.getUrl() + "/");
		// Arguments are read in name, value pairs; an odd count runs past the end of the array and
		// throws.
		for (int i = 0; i < nameValues.length; i += 2) {
			settings.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return settings;
	}

	private List<File> files(String... names) throws Exception {
		List<File> files = new ArrayList<>();
		for (String name : names) {
			// Each file holds "scan of " plus its name, which the tests later compare with the
			// uploaded content.
			files.add(Files.writeString(dir.resolve(name), "scan of " + name).toFile());
		}
		return files;
	}

	@SuppressWarnings("unchecked")
	private static List<File> exported(ReleaseHost host) {
		// The host keeps exported files as a map from a Long key to a file list; this flattens
		// every list into one.
		return ((Map<Long, List<File>>) host.getSharedObject("ExportedFiles")).values().stream().flatMap(List::stream).toList();
	}

	@Test
	void configures() throws Exception {
		EMCDocumentumRestRelease destination = new EMCDocumentumRestRelease();
		destination.configure(settings("ConcurrentThreads", "0")::getProperty, ReleaseHost.LOG);
		// A thread count of 0 is raised to 1 rather than rejected.
		assertEquals(1, destination.getMaxConcurrentThreads());
		destination.configure(settings("ConcurrentThreads", "4")::getProperty, ReleaseHost.LOG);
		assertEquals(4, destination.getMaxConcurrentThreads());

		Properties missing = settings();
		missing.remove("Password");
		// Once the key is removed, getProperty returns null for Password and configuration fails.
		assertThrows(ConfigurationException.class, () -> destination.configure(missing::getProperty, ReleaseHost.LOG));
		// The cases are a non-numeric thread count, a URL with no scheme (so no host) and a scheme
		// other than http(s); validateUrl rejects the last two.
		for (String[] bad : new String[][] { { "ConcurrentThreads", "two" }, { "WsUrl", "localhost/dctm-rest" }, { "WsUrl", "ftp://host/x" } }) {
			Properties settings = settings(bad);
			assertThrows(ConfigurationException.class, () -> destination.configure(settings::getProperty, ReleaseHost.LOG));
		}
	}

	@Test
	void releasesEachDocumentWithConvertedIndexValues() throws Exception {
		// Customer "Docs" shows up both in the folder path /Scans/Docs/<batch> and as the first
		// keyword.
		ReleaseHost host = ReleaseHost.release(settings("Customer", "Docs"), files("invoice.pdf", "letter.TIF"), ReleaseHost.LOG);
		// The batch name is generated during the release, so it is read back by evaluating the
		// same expression.
		String batchName = (String) host.evaluateExpression("${BatchName}", host.getReleaseItem());

		List<Map<String, Object>> documents = documents("/Scans/Docs/" + batchName);
		assertEquals(2, documents.size());
		Map<String, Object> invoice = documents.get(0);
		// object_name is the file name without its extension.
		assertEquals("invoice", invoice.get("object_name"));
		assertEquals("scan_document", invoice.get("r_object_type"));
		assertEquals("pdf", invoice.get("a_content_type"));
		assertEquals("scan of invoice.pdf", invoice.get("content"));
		assertEquals(batchName, invoice.get("batch_name"));
		assertEquals(List.of("Docs", "scan", "invoice"), invoice.get("keywords"));
		assertEquals(true, invoice.get("reviewed"));
		// page_count and amount arrive as an Integer and a Double, so the index values were
		// converted to each attribute's type.
		assertEquals(1, invoice.get("page_count"));
		assertEquals(125.0, invoice.get("amount"));
		assertTrue(((String) invoice.get("scan_date")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
		// The upper-case ".TIF" still maps to format "tiff" through the case-insensitive mimeMap.
		assertEquals("tiff", documents.get(1).get("a_content_type"));
		// Under the default settings, every exported temporary file is gone once the release has
		// finished.
		assertTrue(exported(host).stream().noneMatch(File::exists));
	}

	@Test
	void releasesAtPageAndBatchLevelAndKeepsTempFiles() throws Exception {
		for (String level : List.of("PAGE", "BATCH")) {
			// In Java the format is \\${RunLevel}\\. The resulting folder is /Scans/PAGE or
			// /Scans/BATCH, so backslashes act as separators and the outer ones are dropped.
			ReleaseHost host = ReleaseHost.release(settings("RunLevel", level, "FolderPathFormat", "\\\\${RunLevel}\\\\", "DeleteTempFiles", "y"),
					files("a.pdf", "b.png"), ReleaseHost.LOG);
			List<Map<String, Object>> documents = documents("/Scans/" + level);
			assertEquals(List.of("scan of a.pdf", "scan of b.png"), documents.stream().map(d -> d.get("content")).toList());
			// With these settings, every exported file still exists after the release.
			assertTrue(exported(host).stream().allMatch(File::exists));
		}
	}

	@Test
	void convertsValuesByTheirRules() throws Exception {
		ReleaseHost.release(settings("FolderPathFormat", "rules", "AppXtenderIndexFieldMapper",
				"page_count=seven;amount=2.5;reviewed=No;keywords= a ,b"), files("r.jpg"), ReleaseHost.LOG);
		Map<String, Object> document = documents("/Scans/rules").get(0);
		assertEquals(0, document.get("page_count"));
		assertEquals(2.5, document.get("amount"));
		assertEquals(false, document.get("reviewed"));
		assertEquals(List.of("a", "b"), document.get("keywords"));
		// The mapper given here replaces the whole setting, so batch_name gets no value and the
		// stored document has no such property.
		assertFalse(document.containsKey("batch_name"));

		assertTrue(DocumentumUtil.booleanStringToBooleanObj("T") && DocumentumUtil.booleanStringToBooleanObj("1"));
		assertTrue(DocumentumUtil.isInteger("-12") && !DocumentumUtil.isInteger(" 12"));
		assertEquals("http://host/dctm-rest", ReleaseUtil.validateUrl("http://host/dctm-rest/"));
		// "&" is replaced first, so the "&" in the entities added later is not escaped a second
		// time.
		assertEquals("a&amp;b&lt;&apos;", ReleaseUtil.escapeCharForXML("a&b<'"));
	}

	@Test
	void failsTheReleaseOnBadSettingsOrFiles() throws Exception {
		// The cases are an unknown document type, a mapper entry without "=", an attribute the
		// type lacks and an expression name that cannot be resolved; each must end the release
		// with ReleaseException.
		for (String[] bad : new String[][] { { "DocumentType", "no_such_type" }, { "AppXtenderIndexFieldMapper", "reviewed" },
				{ "AppXtenderIndexFieldMapper", "no_such_attribute=x" }, { "FolderPathFormat", "${NoSuchName}" } }) {
			Properties settings = settings(bad);
			assertThrows(ReleaseException.class, () -> ReleaseHost.release(settings, files("f.pdf"), ReleaseHost.LOG));
		}
		Properties settings = settings("FolderPathFormat", "unknown");
		// An extension missing from mimeMap also fails the release.
		assertThrows(ReleaseException.class, () -> ReleaseHost.release(settings, files("notes.xyz"), ReleaseHost.LOG));
	}
}
