/*
 * Covers the file pages: the recorded-files list, download, delete, the viewer, the docs,
 * maintenance, runtime and error logs, firmware upload and the admin page. Files are written into
 * dataDir, dir or rockDir, then fetched through the admin or a client session. Results are checked
 * on disk, in the returned page, or among rock.commands. Multipart uploads are built by hand with
 * part and sent through admin.request or client.request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Recorded files, the file viewer, the logs, the uploads and the admin page that offers them. */
public class FilesAndLogsTest extends WebTestServer {
	@Test
	public void recordedFilesAreListedDownloadedAndDeleted() throws Exception {
		File file = new File(dataDir, "ev100.evt");
		write(file, "samples 1 2 3\n");
		String page = admin.get("/RecordedFiles");
		// The listing offers the file by its full path as a form value, inside a form that posts
		// to /DeleteFiles.
		assertTrue(page, page.contains("value=\"" + file.getPath() + "\"") && page.contains("action=\"/DeleteFiles\""));
		// Both routes take a downloadfile: prefix followed by the full path, and both must return
		// the file's bytes unchanged.
		assertEquals("samples 1 2 3\n", admin.get("/DownloadFile?paramType=downloadfile:" + file.getPath()));
		assertEquals("samples 1 2 3\n", admin.get("/ParamSubmit?paramType=downloadfile:" + file.getPath()));
		// selectfile0 names the first selected path, and the reply refreshes back to
		// RecordedFiles.
		String done = admin.get("/DeleteFiles?selectfile0=" + file.getPath());
		assertTrue(done, done.contains("url=RecordedFiles"));
		assertFalse(file.exists());
		assertFalse(admin.get("/RecordedFiles").contains("ev100.evt"));
	}

	@Test
	public void filesAreDeletedOnlyWithFullAccessAndInsideTheDataAndDocsFolders() throws Exception {
		File file = new File(dataDir, "ev101.evt"), notes = new File(dir, "notes.txt");
		write(file, "x");
		write(notes, "notes");
		// Two refusals are checked. The client may not delete a data file, and the admin may not
		// delete notes.txt, which lies directly in dir, outside the data and docs folders.
		Client client = new Client("client", "clientpw");
		client.get("/StatusOverview");
		client.get("/DeleteFiles?selectfile0=" + file.getPath());
		assertTrue(file.exists());
		admin.get("/DeleteFiles?selectfile0=" + notes.getPath());
		assertTrue(notes.exists());
	}

	@Test
	public void downloadServesOnlyTheDataFolder() throws Exception {
		// The path contains a folder named data but is not under dataDir; the reply must not
		// contain the file's text.
		File other = new File(dir, "other/data/notes.txt");
		other.getParentFile().mkdirs();
		write(other, "notes");
		assertFalse(admin.get("/DownloadFile?paramType=downloadfile:" + other.getPath()).contains("notes"));
	}

	@Test
	public void paramSubmitDownloadServesOnlyTheDataFolder() throws Exception {
		File notes = new File(dir, "notes2.txt");
		write(notes, "notes");
		assertFalse(admin.get("/ParamSubmit?paramType=downloadfile:" + notes.getPath()).contains("notes"));
	}

	@Test
	public void fileViewerListsTheRecordedFiles() throws Exception {
		write(new File(dataDir, "ev200.evt"), "x");
		String page = admin.get("/InteractiveFileViewer");
		assertTrue(page, page.contains("Interactive File Viewer") && page.contains(">ev200.evt</a>"));
	}

	@Test
	public void documentationLogListsAndDeletesDocuments() throws Exception {
		File doc = new File(rockDir, "docs/manual.txt");
		write(doc, "manual");
		String page = admin.get("/Logs?type=docs");
		assertTrue(page, page.contains("Documentation Page") && page.contains("value=\"" + doc.getPath() + "\""));
		// Deleting from the documentation page uses the same selectfile0 request as recorded
		// files, with docspage=true added.
		admin.get("/DeleteFiles?docspage=true&selectfile0=" + doc.getPath());
		assertFalse(doc.exists());
	}

	@Test
	public void maintenanceEntryIsUploadedAndLogged() throws Exception {
		String page = admin.get("/Logs?type=maintenance");
		assertTrue(page, page.contains("name=\"file5\"") && page.contains("maintUpdate"));
		String b = "----b1";
		// Each part opens with --boundary, and the body ends with the boundary followed by two
		// dashes and CRLF, as multipart/form-data requires.
		String body = part(b, "type", null, "maintUpdate") + part(b, "VisitTime", null, "2026-01-02 10:00")
				+ part(b, "TechID", null, "Ann Lee") + part(b, "OnSite", null, "2 h") + part(b, "Description", null, "Swapped battery")
				+ part(b, "file1", "photo.png", "PNGDATA") + "--" + b + "--\r\n";
		// The log entry is built from the text fields, and the picture in file1 is saved under
		// Images/ with the name it was sent with.
		admin.request("POST", "/UploadFile", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8"));
		String log = read(new File(rockDir, "MaintenanceLog.log"));
		assertTrue(log, log.contains("Technician(s): Ann Lee") && log.contains("ATTACHED IMAGE:photo.png"));
		assertEquals("PNGDATA", read(new File(rockDir, "Images/photo.png")));
		awaitCommand("MAINTLOGUPDATE");
		assertTrue(rock.commands.contains("MAINTLOGUPDATE"));
		page = admin.get("/Logs?type=maintenance");
		assertTrue(page, page.contains("Technician(s): Ann Lee"));
	}

	@Test
	public void maintenanceKeepsEarlierPicturesAndOnlyPictures() throws Exception {
		String b = "----b4";
		// pump.png is sent twice. The second copy is saved as 1_pump.png and does not overwrite
		// the first, and that new name is the one logged. notes.html is not a picture and must
		// never reach Images.
		admin.request("POST", "/UploadFile", "multipart/form-data; boundary=" + b, (part(b, "type", null, "maintUpdate")
				+ part(b, "file1", "pump.png", "FIRST") + "--" + b + "--\r\n").getBytes("UTF-8"));
		admin.request("POST", "/UploadFile", "multipart/form-data; boundary=" + b, (part(b, "type", null, "maintUpdate")
				+ part(b, "file1", "pump.png", "SECOND") + part(b, "file2", "notes.html", "<p>notes</p>") + "--" + b + "--\r\n").getBytes("UTF-8"));
		assertEquals("FIRST", read(new File(rockDir, "Images/pump.png")));
		assertEquals("SECOND", read(new File(rockDir, "Images/1_pump.png")));
		assertFalse(new File(rockDir, "Images/notes.html").exists());
		assertTrue(read(new File(rockDir, "MaintenanceLog.log")).contains("ATTACHED IMAGE:1_pump.png"));
	}

	@Test
	public void runtimeAndErrorLogsShowTheRockFolderFiles() throws Exception {
		String page = admin.get("/Logs?type=runtime");
		assertTrue(page, page.contains("LOGS:runtime"));	// the stand-in logs each command to SMARTSLog.txt
		// The error log page shows SMARTSError.txt from the rock folder.
		write(new File(rockDir, "SMARTSError.txt"), "card write failed\n");
		page = admin.get("/Logs?type=error");
		assertTrue(page, page.contains("card write failed"));
	}

	@Test
	public void firmwareJarIsUploadedForRock() throws Exception {
		String b = "----b2";
		String body = part(b, "type", null, "firmware") + part(b, "file1", "update.jar", "JARDATA") + "--" + b + "--\r\n";
		String page = admin.request("POST", "/UploadFile", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8"));
		assertTrue(page, page.contains("AdminDetails?pageType=admindetails"));
		// The firmware part is stored as injar/ftpupdate.jar whatever name it was uploaded under,
		// here update.jar.
		assertEquals("JARDATA", read(new File(rockDir, "injar/ftpupdate.jar")));
	}

	@Test
	public void clientCannotUploadFirmware() throws Exception {
		Client client = new Client("client", "clientpw");
		client.get("/StatusOverview");
		String b = "----b3";
		String body = part(b, "type", null, "firmware") + part(b, "file1", "update.jar", "CLIENTJAR") + "--" + b + "--\r\n";
		String page = client.request("POST", "/UploadFile", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8"));
		assertTrue(page, page.contains("Unauthorized access."));
		File jar = new File(rockDir, "injar/ftpupdate.jar");
		// Passes when the jar is absent or holds other content, so only a jar written by the
		// client fails it.
		assertFalse(jar.exists() && read(jar).equals("CLIENTJAR"));
	}

	@Test
	public void adminPageOffersTheUploadsAndValidation() throws Exception {
		String page = admin.get("/AdminDetails?pageType=admindetails");
		assertTrue(page, page.contains("Admin Details") && page.contains("name=\"type\" value=\"firmware\"") && page.contains("submittype=validate"));
		page = admin.get("/AdminDetails?submittype=validate&pageType=admindetails");
		assertTrue(page, page.contains("url=AdminDetails?pageType=admindetails"));
		assertTrue(rock.commands.contains("VALIDATE"));
	}

	/**
	 * Builds one part. With a null fileName it is a plain form field; otherwise it is a file part
	 * with a filename and an octet-stream content type. For example, part("b", "type", null, "x")
	 * gives "--b", the Content-Disposition line, an empty line and "x", each ended by CRLF.
	 */
	static String part(String boundary, String name, String fileName, String value) {
		return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n" + value + "\r\n";
	}
}
