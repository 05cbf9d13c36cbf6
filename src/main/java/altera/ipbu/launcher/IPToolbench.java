package altera.ipbu.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

/** The starter class of the IP Toolbench */
public class IPToolbench {

	// The commands to be past to the flowmanager
	public static final String CMD_FLOWDIR_KEY = "flow_dir";

	/**
	 * Arguments use the form -key:value.
	 */
	public static final String CMD_ALTFLOWDIR_KEY = "alt_flow_dir";

	public static final String CMD_WIZARD_FILE = "wizard_file";

	public static final String CMD_WIZARD_KEY = "wizard";

	public static final String CMD_COREDIR_KEY = "core_dir";

	public static final String CMD_DEBUG_KEY = "debug";

	String m_szFlowManagerDir = null;

	Method m_activate;

	Method m_deactivate;

	Method m_runService;

	Method m_minimize;

	Method m_restore;

	Method m_close;

	Object m_FlowManagerMainInstance;

	Class m_FlowManagerMainClass;

	protected IPToolbench(String[] args, Object terminationHandler)
			throws Exception {

		String szAltFlowDirArg = "";
		int flowDirArg = -1;
		int altFlowDirArg = -1;

		// substring(key.length() + 2) skips the leading '-' and the ':'. For example,
		// "-flow_dir:/x" gives "/x". If a key is repeated, the last occurrence wins.
		for (int i = 0; i < args.length; i++) {

			if (args[i].startsWith("-" + CMD_ALTFLOWDIR_KEY + ":")) {
				szAltFlowDirArg = args[i].substring(CMD_ALTFLOWDIR_KEY
						.length() + 2);
				altFlowDirArg = i;
			} else if (args[i].startsWith("-" + CMD_FLOWDIR_KEY + ":")) {
				m_szFlowManagerDir = args[i].substring(CMD_FLOWDIR_KEY
						.length() + 2);
				flowDirArg = i;
			} else if (args[i].startsWith("-" + CMD_DEBUG_KEY + ":")) {

				// An unparsable debug level is ignored, and the current level is kept.
				try {
					// -debug:(x), x: debug level
					IPClassLoader.DEBUG_LEVEL = Integer.parseInt(args[i]
							.substring(CMD_DEBUG_KEY.length() + 2));
				} catch (Exception e) {
				}

			}
		}

		// If both -flow_dir and -alt_flow_dir are given, the alternate
		// flow dir is used and the two arguments are rewritten.

		if (flowDirArg != -1 && altFlowDirArg != -1) {

			m_szFlowManagerDir = szAltFlowDirArg;
			// substring(5) of "-alt_flow_dir:/p" is "flow_dir:/p", so this argument becomes
			// "-flow_dir:/p".
			args[altFlowDirArg] = "-"
					+ args[altFlowDirArg].substring(5);
			// This line reads the argument just rewritten, so the statements must stay in this
			// order.
			args[flowDirArg] = "-patch_"
					+ args[altFlowDirArg].substring(2);
		}

		// This must run before the loader is built, because the jar path is derived from
		// m_szFlowManagerDir.
		processFlowDir();

		// get the class loader object
		IPClassLoader classLoader = new IPClassLoader(
				new String[] { new File(m_szFlowManagerDir,
						"flowmanager.jar").getPath() }, this
						.getClass().getClassLoader());

		// loading flow manager main class of flow manager
		m_FlowManagerMainClass = classLoader
				.loadClass("altera.ipbu.flowmanager.FlowManagerMain");

		// get the reference to the main method
		Method iptb_main = m_FlowManagerMainClass.getMethod("iptb_main",
				new Class[] { args.getClass(), Object.class });

		// iptb_main(String[], Object) is invoked statically with a null target. Its return value
		// becomes the instance that all later calls use.
		if (Modifier.isPublic(iptb_main.getModifiers())) {

			// now execute the main method
			m_FlowManagerMainInstance = iptb_main.invoke(null,
					new Object[] { args, terminationHandler });
			// The lookups happen after iptb_main has run. A missing method throws
			// NoSuchMethodException out of the constructor.
			m_activate = m_FlowManagerMainClass.getMethod("activate",
					new Class[] {});
			m_deactivate = m_FlowManagerMainClass.getMethod("deactivate",
					new Class[] {});
			m_minimize = m_FlowManagerMainClass.getMethod("minimize",
					new Class[] {});
			m_restore = m_FlowManagerMainClass.getMethod("restore",
					new Class[] {});
			m_close = m_FlowManagerMainClass.getMethod("close",
					new Class[] {});
			m_runService = m_FlowManagerMainClass.getMethod("runService",
					new Class[] { String.class });

		} else
			throw new Exception(iptb_main.toString()
					+ " is not public method");
	}

	/**
	 * Invokes a no-argument method on the flow manager instance. Non-public methods are rejected
	 * with an exception.
	 */
	public void executeMethod(Method iptbMethod) throws Exception {

		if (Modifier.isPublic(iptbMethod.getModifiers())) {
			// now execute the method
			iptbMethod.invoke(m_FlowManagerMainInstance, new Object[] {});

		} else
			throw new Exception(iptbMethod.toString()
					+ " is not public method");

	}

	public static void main(String[] args) throws Exception {
		new IPToolbench(args, null);
	}

	/**
	 * Return the IPToolbench Object
	 * 
	 * @param args
	 * @param terminationHandler
	 *            termination handler object
	 * @throws Exception
	 */
	public static IPToolbench iptb_service_main(String[] args,
			Object terminationHandler) throws Exception {
		return new IPToolbench(args, terminationHandler);
	}

	public void activate() throws Exception {
		executeMethod(m_activate);
	}

	public void deactivate() throws Exception {
		executeMethod(m_deactivate);
	}

	public void runService(String pluginId) throws Exception {

		if (Modifier.isPublic(m_runService.getModifiers())) {
			// now execute the method
			m_runService.invoke(m_FlowManagerMainInstance,
					new Object[] { pluginId });

		} else
			throw new Exception(m_runService.toString()
					+ " is not public method");

	}

	public void minimize() throws Exception {
		executeMethod(m_minimize);
	}

	public void restore() throws Exception {
		executeMethod(m_restore);
	}

	public void close() throws Exception {
		executeMethod(m_close);
	}

	/**
	 * Set the flow manager dir to the directory where IP Toolbench is
	 * installed We will parse the classpath and check if the classpath
	 * is pointing to launcher.jar and get the directory where ip
	 * toolbench is installed from the class path information. If
	 * classpath is not set then we will assume that the user is making
	 * sure that his working directory contains correct files.
	 */
	private void processFlowDir() throws Exception {

		// Runs only when no -flow_dir was given. The directory is then taken from the class path
		// entry that holds the launcher.
		if (m_szFlowManagerDir == null
				|| (m_szFlowManagerDir.length() < 1)) {
			// Flow manager dir not set , try detecting from the
			// classpath
			String szClassPath = System.getProperty("java.class.path");

			StringTokenizer tokens = new StringTokenizer(szClassPath,
					File.pathSeparator, false);

			while (tokens.hasMoreTokens()) {

				String token = tokens.nextToken();

				// The match is case-insensitive. For example, /opt/ip/launcher.jar gives /opt/ip.
				if (token.toLowerCase()
						.endsWith("launcher.jar")
						|| token
								.toLowerCase()
								.endsWith(
										"launcher"
												+ File.separator
												+ "classes")
						|| token
								.toLowerCase()
								.endsWith(
										"launcher" + File.separator
												+ "bin")) {
					// The given token is the file name referring to
					// jar file or classes directory.
					// Get the flowmanager dir
					m_szFlowManagerDir = new File(token).getParent();
					break;
				}
			}

			// Falls back to the working directory when no entry matched or the match had no
			// parent.
			if (m_szFlowManagerDir == null)
				m_szFlowManagerDir = ".";
		}
	}
}
