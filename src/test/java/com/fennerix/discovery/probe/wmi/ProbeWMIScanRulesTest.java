package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetPageFile;
import com.fennerix.discovery.probe.wmi.processor.vbscript.WmiProcessorVBScript;
import com.fennerix.discovery.test.TestTargetContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import windowshost.WindowsHost;

/**
 * Rules the scan rests on beyond the full scan of ProbeWMIWinRMTest: a class the target lacks, and
 * the client/server skip options. The target is 127.0.0.2 (127.0.0.1 is taken for the local
 * machine); the WMI script path goes through the cscript stand-in that surefire puts on PATH.
 */
public class ProbeWMIScanRulesTest {

	@TempDir
	Path dir;

	@BeforeEach
	public void cacheInTempFolder() {
		System.setProperty("DISCOVERY_PROBE_CACHE_FOLDER", dir.resolve("cache").toString());
	}

	@AfterEach
	public void clearSettings() {
		for (String name : new String[] { "DISCOVERY_PROBE_CACHE_FOLDER", "DISCOVERY_PROBE_WMI_IGNORE_CLIENT", "WINRM_ENABLED", "WINRM_PORT" }) {
			System.clearProperty(name);
		}
	}

	private ProbeWMI probe(Credential... creds) throws Exception {
		ProbeWMI probe = new ProbeWMI();
		probe.init(new TestTargetContext(new Target("127.0.0.2"), creds), ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
		return probe;
	}

	@Test
	public void queriesOfMissingClassesComeBackEmptyWithoutAScriptError() throws Exception {
		// The sample inventory holds Win32_PageFileUsage only of the page file set's six classes;
		// the script host answers the others "invalid class" (80041010).
		ProbeWMI probe = probe();
		WmiProcessorVBScript processor = new WmiProcessorVBScript("127.0.0.2", probe);
		try {
			assertEquals(ProbeResult.Status.OK, processor.login(List.of(new UserCredential("CORP\\Administrator", "Passw0rd!"))));
			Map<Command, Collection<SWbemObject>> results = processor.process(new CommandSetPageFile(), null, null);
			assertEquals(6, results.size());
			List<String> found = new ArrayList<>();
			for (Collection<SWbemObject> objects : results.values()) {
				// a failed command would map to null
				assertNotNull(objects);
				objects.forEach(o -> found.add(o.getClassName()));
			}
			assertEquals(List.of("Win32_PageFileUsage"), found);
		} finally {
			processor.cleanUp();
		}
		// a script error has its raw output dumped beside the cache; the ignored code dumps nothing
		assertFalse(Files.exists(dir.resolve("cache")));
	}

	@Test
	public void clientAndServerSystemsAreSkippedWhenTheirOptionIsOn() throws Exception {
		// the program setting skips client systems
		System.setProperty("DISCOVERY_PROBE_WMI_IGNORE_CLIENT", "true");
		String client = "Microsoft Windows 10 Pro|C:\\Windows|\\Device\\Harddisk0\\Partition2";
		ProbeResult result = scan("WINCL01", client);
		assertEquals(ProbeResult.Status.SYSTEM_NOT_SUPPORTED, result.getStatus());
		assertEquals("Client OS scanning disabled (" + client + ")", result.getMessage());
		System.clearProperty("DISCOVERY_PROBE_WMI_IGNORE_CLIENT");

		// the credential's option skips server systems
		String server = "Microsoft Windows Server 2022 Standard|C:\\Windows|\\Device\\Harddisk0\\Partition2";
		result = scan("WINSRV02", server, OptionDef.IGNORE_WIN_SERVER.option(true));
		assertEquals(ProbeResult.Status.SYSTEM_NOT_SUPPORTED, result.getStatus());
		assertEquals("Server OS scanning disabled (" + server + ")", result.getMessage());
	}

	/** A WinRM scan of a Windows host stand-in holding only the computer system and operating system. */
	private ProbeResult scan(String name, String osName, Option<?>... options) throws Exception {
		Path inventory = Files.writeString(dir.resolve(name + ".txt"), "[host]\nname = \"" + name + "\"\ndomain = \"WORKGROUP\"\n"
				+ "user = \"Administrator\"\npassword = \"Passw0rd!\"\n\n[namespaces]\nroot\\CIMV2\n\n"
				+ "[Win32_ComputerSystem]\nName = \"" + name + "\"\nDomain = \"WORKGROUP\"\n\n"
				+ "[Win32_OperatingSystem]\nName = \"" + osName + "\"\n");
		ServerSocket host = WindowsHost.start("127.0.0.2", 0, inventory);
		try {
			System.setProperty("WINRM_ENABLED", "true");
			System.setProperty("WINRM_PORT", String.valueOf(host.getLocalPort()));
			return probe(new UserCredential("Administrator", "Passw0rd!", options)).call();
		} finally {
			host.close();
		}
	}
}
