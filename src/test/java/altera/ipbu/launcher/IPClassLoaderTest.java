/*
 * Checks IPClassLoader against three small jars that writeJars puts in a fresh temporary folder
 * before each test, linked to one another through their manifest Class-Path headers. The loader is
 * built on a.jar alone, so any other jar a test sees was reached by following Class-Path. The
 * tests cover which jars get opened, class and resource lookup, which manifests feed
 * getManifestValue, and the static helpers filterAsciiLine and isURL.
 */
package altera.ipbu.launcher;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads jars that the tests write: a.jar names lib/b.jar, a missing jar and itself in its
 * Class-Path, and lib/b.jar names ../a.jar and lib/c.jar.
 */
public class IPClassLoaderTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	IPClassLoader m_loader;

	File m_jarA;

	@Before
	public void writeJars() throws Exception {
		// FileOutputStream does not create parent folders, so lib must exist before b.jar and
		// c.jar are written into it.
		m_tmp.newFolder("lib");
		m_jarA = writeJar("a.jar", "Class-Path: lib/b.jar missing.jar a.jar\n"
				+ "Load-Manifest: yes\nKey: one\n", "res/a.txt");
		writeJar("lib/b.jar", "Class-Path: ../a.jar c.jar\n"
				+ "Wizard-Database: w\nKey: two\nFrom-B: b\n", "res/b.txt");
		writeJar("lib/c.jar", "Key: three\nFrom-C: c\n", "res/c.txt");
		// The loader is made last, after all three jars exist, so that the Class-Path walk can
		// open each of them.
		m_loader = new IPClassLoader(new String[] { m_jarA.getPath() },
				getClass().getClassLoader());
	}

	/** Writes a jar with the manifest given and one entry, which holds its own name */
	File writeJar(String name, String manifest, String entry) throws Exception {
		File file = new File(m_tmp.getRoot(), name);
		Manifest mf = new Manifest(new ByteArrayInputStream(
				("Manifest-Version: 1.0\n" + manifest).getBytes()));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(
				file), mf)) {
			out.putNextEntry(new ZipEntry(entry));
			// Each entry holds its own name as bytes, so the resource tests can compare what they
			// read with name.getBytes().
			out.write(entry.getBytes());
		}
		return file;
	}

	@Test
	public void classPathIsFollowedOnceFromEachJarsFolder() throws Exception {
		// Only a, lib/b and lib/c are counted: missing.jar is absent, and a.jar naming itself and
		// b.jar naming ../a.jar add no second copy. c.jar resolves under lib because b.jar names
		// it.
		assertEquals(3, m_loader.jarFiles.size());
		assertNotNull(m_loader.getJarFileObject(m_tmp.getRoot() + "/lib/c.jar"));
		assertNull(m_loader.getJarFileObject(m_tmp.getRoot() + "/missing.jar"));

		// A jar: URL is accepted too, and is found again under the same string.
		String url = "jar:" + m_jarA.toURI() + "!/";
		m_loader.addJarFile(url);
		assertNotNull(m_loader.getJarFileObject(url));
	}

	@Test
	public void loadClassFindsClassesInAddedJars() throws Exception {
		// m_classList is static and outlives each test's loader, so it is emptied to start this
		// lookup from nothing.
		IPClassLoader.m_classList.clear();
		m_loader.addJarFile("target/flowmanager.jar");
		// The name is given with slashes, yet the class comes back under its dotted name and is
		// defined by m_loader, not by the parent.
		Class cls = m_loader.loadClass("altera/ipbu/flowmanager/FlowManagerMain");
		assertEquals("altera.ipbu.flowmanager.FlowManagerMain", cls.getName());
		assertSame(m_loader, cls.getClassLoader());
		assertThrows(ClassNotFoundException.class, () -> m_loader
				.loadClass("altera.ipbu.NoSuchClass"));
	}

	@Test
	public void manifestValuesComeFromMarkedJars() throws Exception {
		// a.jar's manifest is read after the jars it names, so its Key is the last one set.
		assertEquals("one", m_loader.getManifestValue("Key"));
		// From-B is merged because b.jar carries Wizard-Database, but c.jar has neither marker
		// header, so From-C stays null.
		assertEquals("b", m_loader.getManifestValue("From-B"));
		assertNull(m_loader.getManifestValue("From-C"));

		// A path through .. and . still finds b.jar's manifest, while a jar that was never loaded
		// gives null.
		String roundabout = m_tmp.getRoot() + "/lib/../lib/./b.jar";
		assertEquals("two", m_loader.getManifestObject(roundabout)
				.getMainAttributes().getValue("Key"));
		assertNull(m_loader.getManifestObject(m_tmp.getRoot() + "/other.jar"));
	}

	@Test
	public void resourcesAreReadFromAddedJars() throws Exception {
		assertArrayEquals("res/c.txt".getBytes(), m_loader
				.getResourceFromJar("res/c.txt"));
		// A missing name, null and the empty string all give null rather than throwing.
		assertNull(m_loader.getResourceFromJar("res/none.txt"));
		assertNull(m_loader.getResourceFromJar(null));
		assertNull(m_loader.getResourceFromJar(""));

		java.net.URL url = m_loader.getResourceURL("res/b.txt");
		assertTrue(url.toString().startsWith("jar:file:"));
		assertArrayEquals("res/b.txt".getBytes(), url.openStream()
				.readAllBytes());
		assertArrayEquals("res/a.txt".getBytes(), m_loader
				.getResourceAsStream("res/a.txt").readAllBytes());

		// debug writes to System.err, so the stream is swapped for a buffer and restored in
		// finally even if debug throws.
		PrintStream err = System.err;
		ByteArrayOutputStream listed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(listed, true));
		try {
			m_loader.debug();
		} finally {
			System.setErr(err);
		}
		for (String entry : new String[] { "res/a.txt", "res/b.txt", "res/c.txt" })
			assertTrue(listed.toString().contains("MSG IPCL-1: Listing " + entry));
	}

	@Test
	public void filterAsciiLineAndIsURL() {
		// From tab, ESC, 0x1c, b, ~, DEL, CR, LF and é, only 0x1c, b and ~ are kept.
		assertEquals("\u001cb~", IPClassLoader
				.filterAsciiLine("\t\u001b\u001cb~\u007f\r\n\u00e9"));
		assertNull(IPClassLoader.filterAsciiLine(null));
		assertNull(IPClassLoader.filterAsciiLine(""));

		assertTrue(IPClassLoader.isURL("file:/tmp/a.jar"));
		assertFalse(IPClassLoader.isURL("/tmp/a.jar"));
	}
}
