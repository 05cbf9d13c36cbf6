/*
 * Example host program: does the host's part of running the launcher as a service. It starts
 * IPToolbench through iptb_service_main with its own arguments and termination handler, then
 * reads the controls from standard input, one a line.
 */
import altera.ipbu.launcher.IPToolbench;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ServiceHost {

	public static void main(String[] args) throws Exception {
		// This host passes itself as the termination handler, so the flow manager receives a
		// ServiceHost instance.
		IPToolbench toolbench = IPToolbench.iptb_service_main(args,
				new ServiceHost());
		BufferedReader in = new BufferedReader(new InputStreamReader(
				System.in));
		String line;

		// Input ends when readLine gives null, and main then returns without calling close.
		while ((line = in.readLine()) != null) {
			// The limit of 2 keeps the rest of the line whole, so "runService a b" passes "a b".
			String[] words = line.trim().split(" ", 2);

			if (words[0].equals("activate"))
				toolbench.activate();
			else if (words[0].equals("deactivate"))
				toolbench.deactivate();
			else if (words[0].equals("minimize"))
				toolbench.minimize();
			else if (words[0].equals("restore"))
				toolbench.restore();
			else if (words[0].equals("close"))
				toolbench.close();
			else if (words[0].equals("runService") && words.length > 1)
				toolbench.runService(words[1]);
			else
				System.out.println("ServiceHost: unknown control " + line);
		}
	}
}
