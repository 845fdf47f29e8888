/*
 * Runs the WMI probe once against a single target with one user credential. It prints the result
 * status and elapsed time under a label, then checks the returned model data when there is any.
 */
package probetest;

import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.ProbeWMI;
import com.fennerix.discovery.test.TestTargetContext;
import com.fennerix.model.ModelInstanceImpl;

import java.io.File;

public class ProbeTestWMI {

	public ProbeTestWMI(Target target, UserCredential cred, String ip) throws Exception {
		long start = System.currentTimeMillis();
		ProbeWMI p = new ProbeWMI();
		// The manifest path is relative to the working directory, so the program must start where
		// META-INF/MANIFEST.MF can be found.
		p.init(new TestTargetContext(target, new Credential[]{cred}), ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
		// call() runs the probe in the current thread, so the stop time includes the whole probe
		// run.
		ProbeResult res = p.call();
		long stop = System.currentTimeMillis();
		
		System.out.println(ip+"> STATUS:"+res.getStatus()+" TIME:"+(stop-start)+"ms");
		if (res.getData() != null) ModelInstanceImpl.validate(res.getData());
	}
	
	public static void main(String[] args) {
		// User and password stay null when not given, and a credential is still built from the
		// nulls.
		String user = null, passwd = null;
		if (args.length < 1) throw new RuntimeException("Need at least host argument");
		if (args.length > 1) user = args[1];
		if (args.length > 2) passwd = args[2];
		
		try {
			// The label "main" stands in for an address in the printed status line.
			new ProbeTestWMI(new Target(args[0]), new UserCredential(user,passwd), "main");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
