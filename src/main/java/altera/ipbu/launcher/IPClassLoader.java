package altera.ipbu.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads classes and resources from a list of jars. It also loads any jars named in a jar
 * manifest's Class-Path, resolved against that jar's own directory. Each constructor stores the
 * new instance in the static CLASS_LOADER, so that field holds the most recently created loader.
 */
public class IPClassLoader extends ClassLoader {

	protected Vector jarFiles = new Vector();

	/**
	 * Static, so all instances share this class cache. Keys are dotted class names.
	 */
	protected static final Hashtable m_classList = new Hashtable(200);

	// table of JarFiles
	protected Hashtable m_jarTable = new Hashtable(10);

	// table of manifest attributes
	protected Hashtable m_attrTable = new Hashtable(100);

	// ip toolbench class loader
	public static IPClassLoader CLASS_LOADER = null;

	public static int DEBUG_LEVEL = 0;

	public IPClassLoader(String[] jarFiles, ClassLoader parent)
			throws IOException {
		super(parent);
		// define the class loader
		CLASS_LOADER = this;
		init(jarFiles);
	}

	public IPClassLoader(ClassLoader parent) {
		super(parent);
		CLASS_LOADER = this;
	}

	private void init(String[] jarFiles) throws IOException {
		for (int i = 0; i < jarFiles.length; i++)
			addJarFile(jarFiles[i]);
	}

	public void addJarFile(String jarFileName) throws IOException {

		// jar: URLs are opened through JarURLConnection. Other names are made canonical, so one
		// file reached by different paths gets a single table key.
		if (jarFileName.toLowerCase().startsWith("jar:")) {

			URL url = new URL(jarFileName);
			JarURLConnection jUrl = (JarURLConnection) url.openConnection();
			addJarFile(jarFileName, jUrl.getJarFile());
		} else {
			File file = new File(jarFileName).getCanonicalFile();
			addJarFile(file.getPath(), new JarFile(file.getPath()));

		}
	}

	protected void addJarFile(String jarName, JarFile jar) throws IOException {

		// Names already registered return early. This stops endless recursion when manifests name
		// each other in their Class-Path.
		if (m_jarTable.containsKey(jarName)) {
			return; // The jar file is already loaded
		}

		// The jar is registered before its Class-Path is followed, which is what lets the
		// duplicate check catch cycles.
		m_jarTable.put(jarName, jar);
		jarFiles.add(jar);

		if (DEBUG_LEVEL > 1)
			System.out.println("MSG IPCL-03: Added jar package " + jarName);

		// Load jar within jar package
		Manifest mf = jar.getManifest();

		if (mf != null) {

			Attributes attr = mf.getMainAttributes();
			// Control characters are stripped first. The remaining entries are split on single
			// spaces.
			String jarClassPath = filterAsciiLine(attr.getValue("Class-Path"));

			if (jarClassPath != null && jarClassPath.length() > 0) {

				StringTokenizer tokens = new StringTokenizer(jarClassPath, " ",
						false);

				while (tokens.hasMoreTokens()) {

					String token = tokens.nextToken();

					// URL not support, we can only load jar
					// from local file system
					if (!isURL(jarName)) {
						File srcJar = new File(jarName);
						String destJarPath = "";
						// Get parent path for destJar
						if (srcJar.getParent() != null)
							destJarPath = srcJar.getParent();

						// Entries are relative to the jar's directory. For example, /a/b/x.jar
						// with entry lib/y.jar gives /a/b/lib/y.jar. Missing files are skipped
						// silently.
						File destJar = new File(destJarPath, token);

						if (destJar.exists()) {

							if (DEBUG_LEVEL > 2)
								System.out
										.println("Info IPCL-1: Jar Package loaded "
												+ destJar.getPath());

							addJarFile(destJar.getPath());
						} else {

							if (DEBUG_LEVEL > 2)
								System.out
										.println("Info IPCL-1: Jar Package not found "
												+ destJar.getPath());

						}
					}
				}
			}

			// add the manifest nodes if there is any
			loadManifest(mf.getMainAttributes());
		}

	}

	/**
	 * Load valid manifest from jar archieve
	 * 
	 * @param attr
	 */
	private void loadManifest(Attributes attr) {
		Object loadValue = attr.getValue("Load-Manifest");
		Object wizardValue = attr.getValue("Wizard-Database");

		// Accept all attributes only if the Load attr or Wizard attr is present

		if (loadValue != null || wizardValue != null) {
			// Attributes are copied only from manifests that carry Load-Manifest or
			// Wizard-Database. A later jar overwrites values an earlier one set under the same
			// key.
			int size = attr.size();
			Object[] keys = attr.keySet().toArray();

			for (int i = 0; i < size; i++) {

				String key = keys[i].toString();

				if (m_attrTable.containsKey(key))
					m_attrTable.remove(key);

				// An empty value is kept as an empty string, as a Hashtable holds no null.
				String value = filterAsciiLine(attr.getValue(key));
				m_attrTable.put(key, value != null ? value : "");

			}
		}
	}

	/**
	 * Get manifest value from load-manifest archive
	 * 
	 * @param key
	 */
	public String getManifestValue(String key) {

		if (m_attrTable.containsKey(key))
			return (String) m_attrTable.get(key);
		else
			return null;
	}

	/**
	 * Get jar reference from hash table with specified jar name.
	 * 
	 * @param jarFileName
	 */
	public JarFile getJarFileObject(String jarFileName) {

		try {

			// Paths are made canonical to match the keys stored by addJarFile. If that fails, the
			// result is null.
			if (!isURL(jarFileName))
				jarFileName = new File(jarFileName).getCanonicalPath();

		} catch (Exception e) {
			return null;
		}

		if (m_jarTable.containsKey(jarFileName)) {
			return (JarFile) m_jarTable.get(jarFileName);
		} else
			return null;
	}

	/**
	 * Get manifest object from cache
	 * 
	 * @param jarFileName
	 * @throws Exception
	 */
	public Manifest getManifestObject(String jarFileName) throws Exception {
		JarFile jar = getJarFileObject(jarFileName);

		if (jar != null)
			return jar.getManifest();
		else
			return null;
	}

	/**
	 * load the appropriate class and interface template data
	 */
	protected Class findClass(String name) throws ClassNotFoundException {
		try {
			// The replaced string is discarded. The only effect of this call is to turn a null
			// name into ClassNotFoundException.
			name.replace('.', '/');
		} catch (NullPointerException ex) {
			throw new ClassNotFoundException("Specified class not found "
					+ name);
		}
		try {
			// Any failure of the parent's findClass is ignored, and the jars are searched next.
			return super.findClass(name);
		} catch (Exception error) {
		}

		// no match, let's try to load from jar package
		byte[] b = loadClassData(name);

		if (b != null)
			return defineClass(name, b, 0, b.length);
		else
			throw new ClassNotFoundException("Specified class not found "
					+ name);

	}

	private byte[] loadClassData(String name) {

		String realName = name.replace('.', '/');

		realName = realName + ".class";

		// Jars are searched in the order they were added, and the first jar holding the entry
		// wins.
		for (int i = 0; i < jarFiles.size(); i++) {

			JarFile jarFile = (JarFile) jarFiles.get(i);

			JarEntry entry = jarFile.getJarEntry(realName);

			if (entry != null) {

				try {

					// The buffer is sized from the size recorded in the entry.
					byte buffer[] = new byte[(int) entry.getSize()];

					BufferedInputStream is = new BufferedInputStream(jarFile
							.getInputStream(entry));

					try (is) {
						is.read(buffer);
					}

					return buffer;

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return null;

	}

	/**
	 * Debug jar content
	 * 
	 */
	public void debug() {

		for (int i = 0; i < jarFiles.size(); i++) {

			JarFile jarFile = (JarFile) jarFiles.get(i);

			Enumeration e = jarFile.entries();

			while (e.hasMoreElements())
				System.err.println("MSG IPCL-1: Listing " + e.nextElement());
		}
	}

	/**
	 * Get resource from jar file
	 * 
	 * @param name
	 */
	public byte[] getResourceFromJar(String name) {

		// Null or empty names return null without searching.
		if (name == null || name.length() < 1)
			return null;

		for (int i = 0; i < jarFiles.size(); i++) {

			JarFile jarFile = (JarFile) jarFiles.get(i);

			JarEntry entry = jarFile.getJarEntry(name);

			if (entry != null) {

				try {

					byte buffer[] = new byte[(int) entry.getSize()];

					BufferedInputStream is = new BufferedInputStream(jarFile
							.getInputStream(entry));

					try (is) {
						is.read(buffer);
					}

					return buffer;

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return null;
	}

	/**
	 * Load the appropriate class and interface template data
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		// Accepts slash or dot separated names. The shared cache is checked before delegating to
		// the parent, so a class cached by any instance is returned by all.
		String realName = name.replace('/', '.');

		Object cls = m_classList.get(realName);
		if (cls != null)
			return (Class) cls;

		Class returnClass = null;

		try {
			returnClass = super.loadClass(realName);
		} catch (Exception e) {
			// Any delegation failure is reported as ClassNotFoundException, with the name as
			// given.
			throw new ClassNotFoundException("Specified class not found "
					+ name);
		}

		if (returnClass != null)
			m_classList.put(realName, returnClass);

		return returnClass;

	}

	protected URL findResource(String name) {

		if (name == null || name.length() < 1)
			return null;

		URL res_url = super.findResource(name);

		if (res_url != null)
			return res_url;

		for (int i = 0; i < jarFiles.size(); i++) {

			JarFile jarFile = (JarFile) jarFiles.get(i);

			JarEntry entry = jarFile.getJarEntry(name);

			if (entry != null) {

				try {

					// Builds a URL of the form jar:file:/path/x.jar!/entry.
					return new URL("jar", "", new File(jarFile.getName())
							.toURL().toExternalForm()
							+ "!/" + entry.getName());

				} catch (Exception ie) {
					System.err
							.println("ERROR IPCL-1: Find resource failed");
					ie.printStackTrace();

				}
			}

		}

		return null;
	}

	public String toString() {
		return "IP Toolbench Framework Loader: " + super.toString();
	}

	/**
	 * Get Resource as URL
	 * 
	 * @param szResource
	 */
	public URL getResourceURL(String szResource) {
		return getResource(szResource);
	}

	/**
	 * Get resource as binary stream
	 */
	public InputStream getResourceAsStream(String szName) {
		// Returns null both when the resource is missing and when opening it fails.
		URL res_url = getResource(szName);

		if (res_url != null) {
			try {
				return res_url.openStream();
			} catch (Exception e) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * Filter ascii line string
	 */
	public static String filterAsciiLine(String source) {

		// Null or empty input returns null, not an empty string.
		if (source == null || source.length() < 1)
			return null;

		StringBuffer szRet = new StringBuffer(source.length());
		byte[] btSource = source.getBytes();

		// Keeps only bytes 28..126 of the platform-encoded string. Tabs, CR/LF, other control
		// bytes and non-ASCII bytes are dropped.
		for (int i = 0; i < btSource.length; i++)
			if (btSource[i] >= 28 && btSource[i] <= 126)
				szRet.append((char) btSource[i]);

		return szRet.toString();
	}

	/**
	 * Check whether the specified pathName is URL
	 * 
	 * @param szUrl
	 */
	public static boolean isURL(String szUrl) {
		// True only if java.net.URL accepts the string, which needs a known protocol. Plain file
		// paths give false.
		try {
			new URL(szUrl);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
