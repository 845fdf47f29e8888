package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.test.TestTargetContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import windowshost.WindowsHost;

/**
 * Tests credentials as the loading program does: testCredential on a probe initialised for the
 * target. The Windows host stand-in answers WinRM on 127.0.0.2 and its cscript launcher answers
 * the WMI scripts; 192.0.2.1 (a documentation address) is a host nothing answers for.
 */
public class ProbeWMICredentialTest {

	private static ServerSocket host;

	@BeforeAll
	public static void startHost() throws Exception {
		host = WindowsHost.start("127.0.0.2", 0, Paths.get("stubs/windows-host/sample-inventory.txt"));
	}

	@AfterAll
	public static void stopHost() throws Exception {
		host.close();
	}

	private static UserCredential winRM(String password) {
		return new UserCredential("CORP\\Administrator", password, OptionDef.WINRM_ENABLED.option(true), OptionDef.WINRM_PORT.option(host.getLocalPort()));
	}

	private static CredentialTestResult test(String address, Credential cred) throws Exception {
		Target target = new Target(address);
		ProbeWMI probe = new ProbeWMI();
		probe.init(new TestTargetContext(target, new Credential[] { cred }), ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
		return probe.testCredential(cred, target);
	}

	@Test
	public void winRMCredentialLogsInAndNamesTheSystem() throws Exception {
		CredentialTestResult result = test("127.0.0.2", winRM("Passw0rd!"));
		assertEquals(CredentialTestResult.Result.OK, result.getResult());
		assertEquals("(WinRM) Login successful: System: WINSRV01 / Domain: corp.example.com", result.getMessage());
	}

	@Test
	public void credentialWithoutWinRMLogsInThroughWmiScripting() throws Exception {
		CredentialTestResult result = test("127.0.0.2", new UserCredential("CORP\\Administrator", "Passw0rd!"));
		assertEquals(CredentialTestResult.Result.OK, result.getResult());
		assertEquals("(WMI) Login successful", result.getMessage());
	}

	@Test
	public void wrongPasswordIsDeniedOrFailsOnBothProcessors() throws Exception {
		CredentialTestResult wmi = test("127.0.0.2", new UserCredential("CORP\\Administrator", "wrong"));
		assertEquals(CredentialTestResult.Result.ACCESS_DENIED, wmi.getResult());
		assertTrue(wmi.getMessage().startsWith("(WMI) Login failed: 127.0.0.2: Access is denied"), wmi.getMessage());

		CredentialTestResult both = test("127.0.0.2", winRM("wrong"));
		assertEquals(CredentialTestResult.Result.FAILED, both.getResult());
		String[] lines = both.getMessage().split("\n");
		assertEquals(2, lines.length, both.getMessage());
		assertTrue(lines[0].startsWith("(WinRM) Login failed: 127.0.0.2: ") && lines[1].startsWith("(WMI) Login failed: 127.0.0.2: Access is denied"), both.getMessage());
	}

	@Test
	public void hostThatDoesNotAnswerGivesNoAnswer() throws Exception {
		CredentialTestResult result = test("192.0.2.1", new UserCredential("CORP\\Administrator", "Passw0rd!"));
		assertEquals(CredentialTestResult.Result.NO_ANSWER, result.getResult());
		assertEquals("(WMI) Target not answering:192.0.2.1: The RPC server is unavailable.", result.getMessage());
	}

	@Test
	public void credentialOfAnotherKindIsTheWrongType() throws Exception {
		assertEquals(CredentialTestResult.Result.WRONG_TYPE, test("127.0.0.2", new Credential() {}).getResult());
	}
}
