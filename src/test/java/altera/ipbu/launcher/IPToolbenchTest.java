/*
 * Starts IPToolbench on target/flowmanager.jar, whose FlowManagerMain prints one line per call, so
 * the tests read captured standard output to see which arguments, handler and loader reached it.
 * Tests change System.out, java.class.path and the static IPClassLoader.DEBUG_LEVEL. The fields
 * hold the starting values, and restore() puts them back after every test.
 */
package altera.ipbu.launcher;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts IPToolbench on target/flowmanager.jar, the stand-in flow manager from stubs/ */
public class IPToolbenchTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so these hold the values from before that test
	 * began.
	 */
	PrintStream m_out = System.out;

	String m_classPath = System.getProperty("java.class.path");

	ByteArrayOutputStream m_captured = new ByteArrayOutputStream();

	@After
	public void restore() {
		System.setOut(m_out);
		System.setProperty("java.class.path", m_classPath);
		// DEBUG_LEVEL is static, so a level set by one test would otherwise carry into the next.
		IPClassLoader.DEBUG_LEVEL = 0;
	}

	/** Sends standard output to m_captured */
	void capture() {
		// Autoflush puts each println into m_captured at once.
		System.setOut(new PrintStream(m_captured, true));
	}

	@Test
	public void mainLoadsTheFlowManagerAndHandsItTheArguments() throws Exception {
		capture();
		IPToolbench.main(new String[] { "-flow_dir:target", "-x:1" });
		assertTrue(m_captured.toString(), m_captured.toString().contains(
				"FlowManagerMain.iptb_main args=[-flow_dir:target, -x:1] handler=null"
						+ " loader=IP Toolbench Framework Loader: "));

		String dir = m_tmp.getRoot().getPath();
		// The temporary folder holds no flowmanager.jar, so the exception's message is that jar's
		// canonical path.
		Exception e = assertThrows(Exception.class, () -> IPToolbench
				.main(new String[] { "-flow_dir:" + dir }));
		assertEquals(new File(dir, "flowmanager.jar").getCanonicalPath(),
				e.getMessage());
	}

	@Test
	public void argumentsChooseTheFolderAndDebugLevel() throws Exception {
		String[] args = { "-flow_dir:nowhere", "-alt_flow_dir:target",
				"-debug:2" };
		// The array is rewritten in place: the alt folder "target" becomes -flow_dir in the second
		// slot, the first slot becomes -patch_low_dir:target, and -debug:2 sets the level.
		new IPToolbench(args, null);
		assertArrayEquals(new String[] { "-patch_low_dir:target",
				"-flow_dir:target", "-debug:2" }, args);
		assertEquals(2, IPClassLoader.DEBUG_LEVEL);

		// A non-numeric -debug:x leaves the level at the earlier 2.
		new IPToolbench(new String[] { "-flow_dir:target", "-debug:x" }, null);
		assertEquals(2, IPClassLoader.DEBUG_LEVEL);
	}

	@Test
	public void withoutFlowDirTheClassPathNamesTheFolder() throws Exception {
		File dir = m_tmp.newFolder("ip");
		Files.copy(new File("target/flowmanager.jar").toPath(), new File(dir,
				"flowmanager.jar").toPath());
		// Without -flow_dir, the folder of the class path's LAUNCHER.jar entry is used and
		// other.jar is passed over.
		System.setProperty("java.class.path", "other.jar" + File.pathSeparator
				+ new File(dir, "LAUNCHER.jar").getPath());
		new IPToolbench(new String[0], null);

		// With no such entry, flowmanager.jar is sought in the working directory.
		System.setProperty("java.class.path", "other.jar");
		Exception e = assertThrows(Exception.class, () -> new IPToolbench(
				new String[0], null));
		assertEquals(new File("flowmanager.jar").getCanonicalPath(), e
				.getMessage());
	}

	@Test
	public void serviceControlsReachTheFlowManager() throws Exception {
		capture();
		Object handler = new Object() {
			public String toString() {
				return "the handler";
			}
		};
		IPToolbench toolbench = IPToolbench.iptb_service_main(
				new String[] { "-flow_dir:target" }, handler);
		toolbench.activate();
		toolbench.runService("plugin.one");
		toolbench.minimize();
		toolbench.restore();
		toolbench.deactivate();
		toolbench.close();

		// The first line comes from iptb_main, and each later line is one control, in call order.
		String[] lines = m_captured.toString().split("\\R");
		assertTrue(lines[0], lines[0].contains("handler=the handler"));
		assertArrayEquals(new String[] { "FlowManagerMain.activate()",
				"FlowManagerMain.runService(plugin.one)",
				"FlowManagerMain.minimize()", "FlowManagerMain.restore()",
				"FlowManagerMain.deactivate()", "FlowManagerMain.close()" },
				java.util.Arrays.copyOfRange(lines, 1, lines.length));
	}
}
