package com.fennerix.discovery.probe.wmi.wsman.rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennerix.discovery.probe.wmi.wsman.WSMan;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import windowshost.WindowsHost;

public class RemoteShellHandlerTest {
	private static final Path INVENTORY = Paths.get("stubs/windows-host/sample-inventory.txt");
	private static ServerSocket host;
	private static RemoteShellHandler handler;

	@BeforeAll
	public static void startHost() throws Exception {
		host = WindowsHost.start(0, INVENTORY);
		handler = new RemoteShellHandler(new WSMan("127.0.0.1", "corp.example.com", "Administrator", "Passw0rd!", false, host.getLocalPort()), null, null, null);
	}

	@AfterAll
	public static void stopHost() throws Exception {
		handler.cleanUp();
		host.close();
	}

	@Test
	public void commandPrintsItsOutputAndExitsWithZero() throws Exception {
		// the netstat section of the inventory: the lines after its header that start with "|"
		List<String> expected = new ArrayList<>();
		List<String> lines = Files.readAllLines(INVENTORY, StandardCharsets.UTF_8);
		for (int i = lines.indexOf("[output netstat -anb]") + 1; i < lines.size() && lines.get(i).startsWith("|"); i++) {
			expected.add(lines.get(i).substring(1));
		}
		WinRmCommandResult result = handler.execCommand("netstat -anb", "UTF-8");
		assertEquals(expected, result.getStdOut());
		assertEquals(0, result.getExitCode());
	}

	@Test
	public void unknownCommandWritesAnErrorAndExitsWithOne() throws Exception {
		WinRmCommandResult result = handler.execCommand("nosuchcommand /x", "UTF-8");
		assertEquals(List.of("'nosuchcommand' is not recognized as an internal or external command,", "operable program or batch file."), result.getStdErr());
		assertEquals(List.of(), result.getStdOut());
		assertEquals(1, result.getExitCode());
	}
}
