/*
 * Starts one thread per target address, and each thread runs a full ProbeTestWMI with the shared
 * credential. The address is the label in each status line.
 */
package probetest;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.UserCredential;

import java.util.Arrays;

public class ProbeTestWMIMulti {
	public ProbeTestWMIMulti(final UserCredential cred, String... ips) {
		for (final String ip : ips) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						new ProbeTestWMI(new Target(ip), cred, ip);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The constructor returns as soon as every thread has started, and the threads print
			// their results in whatever order they finish.
			new Thread(r).start();
		}
	}

	public static void main(String[] args) {
		// The arguments are the user name, the password, then one or more target addresses.
		if (args.length < 3) throw new RuntimeException("Need at least user pass and one target ip");
		String[] ips = Arrays.copyOfRange(args, 2, args.length);
		new ProbeTestWMIMulti(new UserCredential(args[0], args[1]), Arrays.copyOfRange(args, 2, args.length));
	}
}
