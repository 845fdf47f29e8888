package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.user.publickey.X509Certificate;
import com.fennerix.discovery.AbstractProbe.FoundTarget;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.test.TestTargetContext;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstanceImpl;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import windowshost.WindowsHost;

/**
 * Scans the sample inventory of the Windows host stand-in over WinRM, as the loading program
 * does: ProbeWMI with a credential whose WinRM option is on. The target is 127.0.0.2, because the
 * probe's cscript path takes 127.0.0.1 for the local machine and logs in there without the
 * credential.
 */
public class ProbeWMIWinRMTest {

	@TempDir
	static Path cacheFolder;
	private static ServerSocket host;

	@BeforeAll
	public static void startHost() throws Exception {
		host = WindowsHost.start("127.0.0.2", 0, Paths.get("stubs/windows-host/sample-inventory.txt"));
		System.setProperty("WINRM_ENABLED", "true");
		System.setProperty("WINRM_PORT", String.valueOf(host.getLocalPort()));
		System.setProperty("DISCOVERY_PROBE_CACHE_FOLDER", cacheFolder.toString());
	}

	@AfterAll
	public static void stopHost() throws Exception {
		System.clearProperty("WINRM_ENABLED");
		System.clearProperty("WINRM_PORT");
		System.clearProperty("DISCOVERY_PROBE_CACHE_FOLDER");
		host.close();
	}

	private static ProbeWMI probe(String password) throws Exception {
		ProbeWMI probe = new ProbeWMI();
		probe.init(new TestTargetContext(new Target("127.0.0.2"), new Credential[] { new UserCredential("Administrator", password) }),
				ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
		return probe;
	}

	@Test
	public void scanBuildsTheInventoryAndReportsFoundTargets() throws Exception {
		ProbeWMI probe = probe("Passw0rd!");
		ProbeResult result = probe.call();
		assertEquals(ProbeResult.Status.OK, result.getStatus());
		CachingModelInstanceImpl model = result.getData();
		ModelInstanceImpl.validate(model);

		assertEquals("WINSRV01", model.getElementByContextId(ComputerSystem.class, "main", false).getName());
		Set<String> names = new HashSet<>();
		model.getElements(VirtualComputerSystem.class).forEach(vm -> names.add(vm.getName()));
		assertEquals(Set.of("APP01", "DB01"), names);
		Set<String> addresses = new HashSet<>();
		model.getElements(IPProtocolEndpoint.class).forEach(ip -> addresses.add(ip.getIPv4Address()));
		assertTrue(addresses.containsAll(Set.of("10.0.0.10", "192.168.50.20")), addresses.toString());
		assertEquals("CN=winsrv01.corp.example.com", model.getElements(X509Certificate.class).iterator().next().getSubject());

		Set<String> found = new HashSet<>();
		for (FoundTarget f : probe.getFoundTargets()) {
			found.add(f.getTarget().getAddress() + (f.getSpec() == PlatformTargetSpec.FOUND_MSSQL ? " " + f.getOptions()[0] : ""));
		}
		assertEquals(Set.of("10.0.0.21", "10.0.0.22", "127.0.0.2 MSSQL_PORT=1433"), found);
		assertTrue(new File(cacheFolder.toFile(), "ProbeWMI_127.0.0.2.xml").isFile());
	}

	@Test
	public void wrongPasswordIsDeniedAndNoCredentialIsValid() throws Exception {
		ProbeWMI probe = probe("wrong");
		ProbeResult result = probe.call();
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, result.getStatus());
		assertEquals(CredentialResult.Status.ACCESS_DENIED, probe.getCredentialResults().values().iterator().next().getStatus());
	}
}
