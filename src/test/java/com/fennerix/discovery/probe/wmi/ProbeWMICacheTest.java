package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.test.TestTargetContext;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ElementClass;
import com.fennerix.model.ModelInstance;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import windowshost.WindowsHost;

/**
 * A WinRM scan of the Windows host stand-in saves its cache; with cache loading on, the probe
 * rebuilds the same model from that cache while the host is stopped.
 */
public class ProbeWMICacheTest {

	@AfterEach
	public void clearSettings() {
		for (String name : new String[] { "WINRM_ENABLED", "WINRM_PORT", "DISCOVERY_PROBE_CACHE_FOLDER", "DISCOVERY_PROBE_CACHE_LOAD" }) {
			System.clearProperty(name);
		}
	}

	@Test
	public void reloadedCacheGivesTheModelOfTheScan() throws Exception {
		Path cacheFile = Paths.get("target/cache-test/ProbeWMI_127.0.0.1.xml");
		Files.deleteIfExists(cacheFile);
		System.setProperty("DISCOVERY_PROBE_CACHE_FOLDER", cacheFile.getParent().toString());
		System.setProperty("WINRM_ENABLED", "true");
		ServerSocket host = WindowsHost.start(0, Paths.get("stubs/windows-host/sample-inventory.txt"));
		List<String> scanned;
		try {
			System.setProperty("WINRM_PORT", String.valueOf(host.getLocalPort()));
			scanned = elements(scan());
		} finally {
			host.close();
		}
		assertTrue(Files.isRegularFile(cacheFile));

		System.setProperty("DISCOVERY_PROBE_CACHE_LOAD", "true");
		assertEquals(scanned, elements(scan()));
	}

	private static ModelInstance scan() throws Exception {
		ProbeWMI probe = new ProbeWMI();
		probe.init(new TestTargetContext(new Target("127.0.0.1"), new Credential[] { new UserCredential("CORP\\Administrator", "Passw0rd!") }),
				ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
		ProbeResult result = probe.call();
		assertEquals(ProbeResult.Status.OK, result.getStatus());
		return result.getData();
	}

	/** Class and instance ID of every element, and the name and ends of every association, sorted. */
	private static List<String> elements(ModelInstance model) {
		List<String> ret = new ArrayList<String>();
		for (ElementClass e : model.getElements()) {
			ret.add(e.getClass().getName() + " " + e.getInstanceID());
		}
		for (AssociationClass a : model.getAssociations()) {
			ret.add(a.getName() + " " + a.getEnd1().getInstanceID() + " " + a.getEnd2().getInstanceID());
		}
		Collections.sort(ret);
		return ret;
	}
}
