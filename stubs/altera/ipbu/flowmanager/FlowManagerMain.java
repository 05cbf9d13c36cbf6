/*
 * Stand-in for the flow manager, the program that IPToolbench starts. The real one cannot be had
 * here. It holds only the members that IPToolbench calls, and each prints one line on standard
 * output naming the call and what it received.
 */
package altera.ipbu.flowmanager;

import java.util.Arrays;

/** Stand-in for the flow manager's main class, loaded by the launcher's IPClassLoader */
public class FlowManagerMain {

	/**
	 * Start of the flow manager, called by IPToolbench
	 * 
	 * @param args
	 *            the launcher's arguments
	 * @param terminationHandler
	 *            termination handler object, or null
	 * @return the flow manager instance that the later calls use
	 */
	public static FlowManagerMain iptb_main(String[] args,
			Object terminationHandler) {
		System.out.println("FlowManagerMain.iptb_main args="
				+ Arrays.toString(args) + " handler=" + terminationHandler
				+ " loader=" + FlowManagerMain.class.getClassLoader());
		return new FlowManagerMain();
	}

	public void activate() {
		System.out.println("FlowManagerMain.activate()");
	}

	public void deactivate() {
		System.out.println("FlowManagerMain.deactivate()");
	}

	public void minimize() {
		System.out.println("FlowManagerMain.minimize()");
	}

	public void restore() {
		System.out.println("FlowManagerMain.restore()");
	}

	public void close() {
		System.out.println("FlowManagerMain.close()");
	}

	public void runService(String pluginId) {
		System.out.println("FlowManagerMain.runService(" + pluginId + ")");
	}
}
