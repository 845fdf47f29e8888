package com.fennerix.discovery.probe.wmi.wsman.rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CommandEncoderTest {

	private static final String PREFIX = "powershell -encodedcommand ";

	@Test
	public void splitsLongScriptIntoPartsUnderTheLimitAndDropsCommentsAndBlankLines() {
		StringBuilder script = new StringBuilder("' a comment\r\n\n");
		for (int i = 0; i < 200; i++) {
			script.append("Call StoreResults(\"InstancesOf('Win32_Class").append(i).append("', 48)\")\r\n");
		}
		CommandEncoder encoder = new CommandEncoder(script.toString(), 2000, PREFIX, "Set-Content -Value \"", "\" -Path x.vbs", " < NUL");
		List<String> parts = encoder.getScriptParts();
		assertTrue(parts.size() > 1);
		int lines = 0;
		for (String part : parts) {
			assertTrue(!part.contains("' a comment"));
			// the escaped part is what was encoded; decode length of the command it gives
			String command = PREFIX + Base64.getEncoder().encodeToString(("Set-Content -Value `\"" + part + "`\" -Path x.vbs").getBytes(StandardCharsets.UTF_16LE)) + " < NUL";
			assertTrue(command.length() < 2000, "command length " + command.length());
			lines += part.split("`r`n").length;
			assertTrue(part.startsWith("Call StoreResults(`\"InstancesOf('Win32_Class"));
		}
		assertEquals(200, lines);
	}

	@Test
	public void nullOrCommentOnlyScriptGivesNoParts() {
		assertEquals(0, new CommandEncoder(null, 100, null, null, null, null).getScriptParts().size());
		assertEquals(0, new CommandEncoder("' only\n\n", 100, null, null, null, null).getScriptParts().size());
	}
}
