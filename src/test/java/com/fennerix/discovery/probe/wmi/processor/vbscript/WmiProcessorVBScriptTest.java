package com.fennerix.discovery.probe.wmi.processor.vbscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.ProbeWMI;
import com.fennerix.discovery.probe.wmi.SWbemObject;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commandsets.SingleCommandSet;
import com.fennerix.discovery.test.TestTargetContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logs in and queries through cscript: the Windows host stand-in's launcher, which surefire puts
 * on PATH, answers from the sample inventory. 127.0.0.2 is not taken as the local machine, so the
 * credential is checked.
 */
public class WmiProcessorVBScriptTest {

	private final ProbeWMI probe = new ProbeWMI();
	private final WmiProcessorVBScript processor = new WmiProcessorVBScript("127.0.0.2", probe);

	@BeforeEach
	public void init() throws Exception {
		probe.init(new TestTargetContext(new Target("127.0.0.2"), new Credential[0]), ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
	}

	@AfterEach
	public void cleanUp() {
		processor.cleanUp();
	}

	@Test
	public void loginWithTheAccountsPasswordIsOk() {
		UserCredential cred = new UserCredential("CORP\\Administrator", "Passw0rd!");
		assertEquals(ProbeResult.Status.OK, processor.login(List.of(cred)));
		assertEquals(cred, processor.getLoggedInCredential());
	}

	@Test
	public void loginWithAWrongPasswordIsDenied() {
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, processor.login(List.of(new UserCredential("CORP\\Administrator", "wrong"))));
		assertEquals(CredentialResult.Status.ACCESS_DENIED, probe.getCredentialResults().values().iterator().next().getStatus());
	}

	@Test
	public void queryOutputIsParsedIntoObjects() throws Exception {
		processor.login(List.of(new UserCredential("CORP\\Administrator", "Passw0rd!")));
		ExecQuery query = new ExecQuery("root\\cimv2", "SELECT DeviceID, Size FROM Win32_DiskDrive");
		Set<String> disks = new TreeSet<>();
		for (SWbemObject object : processor.process(new SingleCommandSet(query), null, null).get(query)) {
			disks.add(object.getClassName() + " " + ((WmiObject) object).getPropertyValue("DeviceID") + " " + ((WmiObject) object).getPropertyValue("Size"));
		}
		assertEquals(Set.of("Win32_DiskDrive \\\\.\\PHYSICALDRIVE0 479998264320", "Win32_DiskDrive \\\\.\\PHYSICALDRIVE1 1999844147200"), disks);
	}

	@Test
	public void aScriptRunsFromATempFolderWithASpaceInItsPath(@TempDir Path dir) throws Exception {
		Path tempFolder = Files.createDirectory(dir.resolve("user profile"));
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.io.tmpdir=" + tempFolder,
				"-cp", System.getProperty("java.class.path"), "probetest.TestQueryWMI", "127.0.0.1").redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		run.waitFor();
		assertTrue(output.contains("PHYSICALDRIVE1") && output.contains("Took: "), output);
	}
}
