// Stands in for a Windows machine's WinRM endpoint (HTTP, POST /wsman): "Negotiate" (SPNEGO or raw
// NTLM) login against the inventory's account, NTLM-sealed multipart/encrypted bodies, and the
// WS-Management shell service, all played from an inventory file.
package windowshost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class WindowsHost {
	private static final Logger log = Logger.getLogger(WindowsHost.class);
	private static final String BOUNDARY = "Encrypted Boundary";
	private static final String ENCRYPTED = "application/HTTP-SPNEGO-session-encrypted";

	private final Inventory inventory;
	private final WsmanService service;

	WindowsHost(Inventory inventory) {
		this.inventory = inventory;
		this.service = new WsmanService(new CommandRunner(inventory));
	}

	/**
	 * Serves the inventory file on 127.0.0.1 and the given port (0 picks a free one) until the
	 * returned socket is closed.
	 */
	public static ServerSocket start(int port, Path inventory) throws IOException {
		return start("127.0.0.1", port, inventory);
	}

	/** As start(port, inventory), on the given address. */
	public static ServerSocket start(String address, int port, Path inventory) throws IOException {
		return new WindowsHost(Inventory.load(inventory)).listen(InetAddress.getByName(address), port);
	}

	/**
	 * Arguments: the inventory file and the port (default 5985). Listens on the addresses of the
	 * system property windowshost.address (comma-separated, default 127.0.0.1 and 127.0.0.2).
	 */
	public static void main(String[] args) throws IOException {
		WindowsHost host = new WindowsHost(Inventory.load(Paths.get(args[0])));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 5985;
		for (String address : System.getProperty("windowshost.address", "127.0.0.1,127.0.0.2").split(",")) {
			host.listen(InetAddress.getByName(address.trim()), port);
			System.out.println("Windows host " + host.inventory.getComputerName() + " on http://" + address.trim() + ":" + port + "/wsman");
		}
	}

	private ServerSocket listen(InetAddress address, int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, address);
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					if (!server.isClosed()) {
						log.error("Accept failed", e);
					}
					return;
				}
			}
		}).start();
		return server;
	}

	/**
	 * Serves the requests of one connection; its NTLM login holds for the connection.
	 */
	private void serve(Socket socket) {
		NtlmServer ntlm = null;
		boolean authenticated = false;
		try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			String requestLine;
			while ((requestLine = readLine(in)) != null) {
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
				byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
				String authenticate = "";
				if (!authenticated) {
					String authorization = headers.getOrDefault("Authorization", "");
					if (!authorization.regionMatches(true, 0, "Negotiate ", 0, 10)) {
						respond(out, 401, "WWW-Authenticate: Negotiate\r\n", null, new byte[0]);
						continue;
					}
					byte[] token = Base64.getDecoder().decode(authorization.substring(10).trim());
					boolean spnego = token[0] != 'N';
					byte[] message = spnego ? NtlmServer.unwrapSpnego(token) : token;
					if (message != null && message[8] == 1) {
						ntlm = new NtlmServer(inventory.getComputerName(), inventory.getDomain());
						byte[] challenge = ntlm.challenge(message);
						respond(out, 401, "WWW-Authenticate: Negotiate " + Base64.getEncoder().encodeToString(spnego ? NtlmServer.wrapSpnego(challenge) : challenge) + "\r\n", null, new byte[0]);
						continue;
					}
					if (message == null || message[8] != 3 || ntlm == null || !ntlm.authenticate(message, inventory.getUser(), inventory.getPassword())) {
						ntlm = null;
						respond(out, 401, "WWW-Authenticate: Negotiate\r\n", null, new byte[0]);
						continue;
					}
					authenticated = true;
					authenticate = spnego ? "WWW-Authenticate: Negotiate " + Base64.getEncoder().encodeToString(NtlmServer.wrapSpnego(null)) + "\r\n" : "";
				}
				String contentType = headers.getOrDefault("Content-Type", "");
				boolean encrypted = contentType.startsWith("multipart/encrypted");
				if (encrypted) {
					body = ntlm.unseal(sealedPart(body));
				}
				if (body.length == 0) {
					respond(out, 200, authenticate, null, body);
					continue;
				}
				WsmanService.Reply reply = service.handle(body, inventory.getUser());
				if (encrypted) {
					respond(out, reply.status, authenticate, "multipart/encrypted;protocol=\"" + ENCRYPTED + "\";boundary=\"" + BOUNDARY + "\"", encrypt(ntlm, reply.bytes()));
				} else {
					respond(out, reply.status, authenticate, "application/soap+xml;charset=UTF-8", reply.bytes());
				}
			}
		} catch (SocketException e) {
			// the client closed the connection
		} catch (Exception e) {
			log.warn("Connection failed", e);
		}
	}

	/**
	 * The sealed payload of a multipart/encrypted body: what follows the octet-stream part's
	 * header line up to the closing boundary.
	 */
	private static byte[] sealedPart(byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String header = "Content-Type: application/octet-stream\r\n";
		int start = text.indexOf(header);
		int end = text.lastIndexOf("--" + BOUNDARY + "--");
		if (start < 0 || end < start) {
			throw new IOException("Not a multipart/encrypted body");
		}
		return text.substring(start + header.length(), end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] encrypt(NtlmServer ntlm, byte[] data) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(("--" + BOUNDARY + "\r\nContent-Type: " + ENCRYPTED + "\r\nOriginalContent: type=application/soap+xml;charset=UTF-8;Length=" + data.length
				+ "\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n").getBytes(StandardCharsets.US_ASCII));
		body.writeBytes(ntlm.seal(data));
		body.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return body.toByteArray();
	}

	private static void respond(OutputStream out, int status, String headers, String contentType, byte[] body) throws IOException {
		String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : "Internal Server Error";
		out.write(("HTTP/1.1 " + status + " " + reason + "\r\nServer: Microsoft-HTTPAPI/2.0\r\n" + headers + (contentType != null ? "Content-Type: " + contentType + "\r\n" : "")
				+ "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return line.length() > 0 ? line.toString() : null;
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
