package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.ProbeManifest;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.processor.vbscript.WmiProcessorVBScript;
import com.fennerix.discovery.test.TestTargetContext;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Without cscript the probe logs in over DCOM (WmiProcessorJInterop); nothing listens on
 * 127.0.0.2, so the login fails with the connection error. The tests run with the cscript stand-in
 * on PATH, so the probe is told cscript does not answer (the check's cached result).
 */
public class ProbeWMIDcomTest {

	private final Target target = new Target("127.0.0.2");
	private final UserCredential cred = new UserCredential("WORKGROUP\\user", "pw");
	private ProbeWMI probe;

	@BeforeEach
	public void init() throws Exception {
		vbsSupported().set(null, false);
		probe = new ProbeWMI();
		probe.init(new TestTargetContext(target, new Credential[] { cred }), ProbeManifest.getPlatform(new File("META-INF/MANIFEST.MF")));
	}

	@AfterEach
	public void forgetCscriptCheck() throws Exception {
		vbsSupported().set(null, null);
	}

	private static Field vbsSupported() throws Exception {
		Field field = WmiProcessorVBScript.class.getDeclaredField("vbsSupported");
		field.setAccessible(true);
		return field;
	}

	@Test
	public void scanOfAnUnreachableHostEndsWithTheLoginError() throws Exception {
		ProbeResult result = probe.call();
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, result.getStatus());
		assertTrue(result.getMessage().startsWith("127.0.0.2: ") && !result.getMessage().endsWith("null"), result.getMessage());
	}

	@Test
	public void credentialTestOfAnUnreachableHostIsAccessDenied() {
		CredentialTestResult result = probe.testCredential(cred, target);
		assertEquals(CredentialTestResult.Result.ACCESS_DENIED, result.getResult());
		assertTrue(result.getMessage().startsWith("(WMI) Login failed: 127.0.0.2: "), result.getMessage());
	}
}
