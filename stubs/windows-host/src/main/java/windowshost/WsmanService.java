// Stands in for a Windows host's WS-Management service (MS-WSMV remote shell): Create, Command,
// Receive, Signal and Delete of cmd shells, Enumerate/Pull of the open shells, and the SOAP faults
// WinRM answers with.
package windowshost;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class WsmanService {
	static final int MAX_SHELLS_PER_USER = 30;
	private static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	private static final String WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
	private static final String RSP = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
	private static final String TRANSFER = "http://schemas.xmlsoap.org/ws/2004/09/transfer";
	private static final String ENUMERATION = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";

	private final CommandRunner runner;
	private final Map<String, Shell> shells = new ConcurrentHashMap<>();
	private final Map<String, Deque<Shell>> enumerations = new ConcurrentHashMap<>();

	WsmanService(CommandRunner runner) {
		this.runner = runner;
	}

	/**
	 * Answers one SOAP request of the given user: HTTP status and response envelope.
	 */
	Reply handle(byte[] request, String user) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		String action = text(doc, WSA, "Action");
		String messageId = text(doc, WSA, "MessageID");
		String shellId = null;
		NodeList selectors = doc.getElementsByTagNameNS(WSMAN, "Selector");
		for (int i = 0; i < selectors.getLength(); i++) {
			if ("ShellId".equals(((Element) selectors.item(i)).getAttribute("Name"))) {
				shellId = selectors.item(i).getTextContent().trim();
			}
		}
		Shell shell = shellId != null ? shells.get(shellId) : null;
		if (shellId != null && (shell == null || !shell.user.equals(user))) {
			return fault(messageId, "w:InvalidSelectors", "The request for the Windows Remote Shell with ShellId " + shellId
					+ " failed because the shell was not found on the server. Possible causes are: the specified ShellId is incorrect or the shell no longer exists on the server. "
					+ "Provide the correct ShellId or create a new shell and retry the operation.");
		}
		if (action.equals(TRANSFER + "/Create")) {
			if (shells.values().stream().filter(s -> s.user.equals(user)).count() >= MAX_SHELLS_PER_USER) {
				return fault(messageId, "w:QuotaLimit", "The WS-Management service cannot process the request. This user is allowed a maximum number of "
						+ MAX_SHELLS_PER_USER + " concurrent shells, which has been exceeded. Close existing shells or raise the quota for this user.");
			}
			Map<String, String> variables = new LinkedHashMap<>();
			NodeList vars = doc.getElementsByTagNameNS(RSP, "Variable");
			for (int i = 0; i < vars.getLength(); i++) {
				variables.put(((Element) vars.item(i)).getAttribute("Name"), vars.item(i).getTextContent());
			}
			Shell created = new Shell(user, runner.environment(variables));
			shells.put(created.id, created);
			return reply(TRANSFER + "/CreateResponse", messageId, "<x:ResourceCreated><a:Address>" + text(doc, WSA, "To")
					+ "</a:Address><a:ReferenceParameters><w:ResourceURI>" + RSP + "/cmd</w:ResourceURI><w:SelectorSet><w:Selector Name=\"ShellId\">"
					+ created.id + "</w:Selector></w:SelectorSet></a:ReferenceParameters></x:ResourceCreated>");
		} else if (action.equals(RSP + "/Command") && shell != null) {
			StringBuilder line = new StringBuilder(text(doc, RSP, "Command").trim());
			NodeList arguments = doc.getElementsByTagNameNS(RSP, "Arguments");
			for (int i = 0; i < arguments.getLength(); i++) {
				line.append(' ').append(arguments.item(i).getTextContent());
			}
			String commandId = UUID.randomUUID().toString().toUpperCase();
			shell.commands.put(commandId, runner.run(line.toString(), shell.env));
			return reply(RSP + "/CommandResponse", messageId, "<rsp:CommandResponse><rsp:CommandId>" + commandId + "</rsp:CommandId></rsp:CommandResponse>");
		} else if (action.equals(RSP + "/Receive") && shell != null) {
			String commandId = ((Element) doc.getElementsByTagNameNS(RSP, "DesiredStream").item(0)).getAttribute("CommandId");
			CommandRunner.Result result = shell.commands.get(commandId);
			if (result == null) {
				return fault(messageId, "w:InvalidParameter", "The WS-Management service cannot process the request because the command with CommandId "
						+ commandId + " was not found.");
			}
			return reply(RSP + "/ReceiveResponse", messageId, "<rsp:ReceiveResponse>" + stream("stdout", commandId, result.stdout.toByteArray())
					+ stream("stderr", commandId, result.stderr.toByteArray()) + "<rsp:CommandState CommandId=\"" + commandId + "\" State=\"" + RSP
					+ "/CommandState/Done\"><rsp:ExitCode>" + result.exitCode + "</rsp:ExitCode></rsp:CommandState></rsp:ReceiveResponse>");
		} else if (action.equals(RSP + "/Signal") && shell != null) {
			shell.commands.remove(((Element) doc.getElementsByTagNameNS(RSP, "Signal").item(0)).getAttribute("CommandId"));
			return reply(RSP + "/SignalResponse", messageId, "<rsp:SignalResponse/>");
		} else if (action.equals(TRANSFER + "/Delete") && shell != null) {
			shells.remove(shell.id);
			return reply(TRANSFER + "/DeleteResponse", messageId, "");
		} else if (action.equals(ENUMERATION + "/Enumerate") && text(doc, WSMAN, "ResourceURI").equals(RSP)) {
			String context = "uuid:" + UUID.randomUUID().toString().toUpperCase();
			Deque<Shell> items = new ArrayDeque<>();
			shells.values().stream().filter(s -> s.user.equals(user)).forEach(items::add);
			enumerations.put(context, items);
			return reply(ENUMERATION + "/EnumerateResponse", messageId, "<n:EnumerateResponse><n:EnumerationContext>" + context
					+ "</n:EnumerationContext></n:EnumerateResponse>");
		} else if (action.equals(ENUMERATION + "/Pull") && enumerations.containsKey(text(doc, ENUMERATION, "EnumerationContext").trim())) {
			String context = text(doc, ENUMERATION, "EnumerationContext").trim();
			Deque<Shell> items = enumerations.get(context);
			String max = text(doc, ENUMERATION, "MaxElements").trim();
			StringBuilder body = new StringBuilder("<n:PullResponse>");
			StringBuilder list = new StringBuilder();
			for (int n = max.isEmpty() ? 1 : Integer.parseInt(max); n > 0 && !items.isEmpty(); n--) {
				Shell s = items.poll();
				list.append("<rsp:Shell><rsp:ShellId>").append(s.id).append("</rsp:ShellId><rsp:ResourceUri>").append(RSP).append("/cmd</rsp:ResourceUri><rsp:Owner>")
						.append(s.user).append("</rsp:Owner><rsp:InputStreams>stdin</rsp:InputStreams><rsp:OutputStreams>stdout stderr</rsp:OutputStreams></rsp:Shell>");
			}
			if (items.isEmpty()) {
				enumerations.remove(context);
				body.append("<n:Items>").append(list).append("</n:Items><n:EndOfSequence/>");
			} else {
				body.append("<n:EnumerationContext>").append(context).append("</n:EnumerationContext><n:Items>").append(list).append("</n:Items>");
			}
			return reply(ENUMERATION + "/PullResponse", messageId, body.append("</n:PullResponse>").toString());
		}
		return fault(messageId, "a:ActionNotSupported", "The WS-Management service cannot process the request. The action " + action
				+ " is not supported for this resource.");
	}

	private static String stream(String name, String commandId, byte[] data) {
		String open = "<rsp:Stream Name=\"" + name + "\" CommandId=\"" + commandId + "\"";
		return (data.length > 0 ? open + ">" + Base64.getEncoder().encodeToString(data) + "</rsp:Stream>" : "") + open + " End=\"true\"></rsp:Stream>";
	}

	private static String text(Document doc, String namespace, String name) {
		NodeList nodes = doc.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	private static Reply reply(String action, String relatesTo, String body) {
		return new Reply(200, "<s:Envelope xml:lang=\"en-US\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"" + WSA + "\" xmlns:x=\"" + TRANSFER
				+ "\" xmlns:w=\"" + WSMAN + "\" xmlns:rsp=\"" + RSP + "\" xmlns:n=\"" + ENUMERATION + "\"><s:Header><a:Action>" + action
				+ "</a:Action><a:MessageID>uuid:" + UUID.randomUUID().toString().toUpperCase()
				+ "</a:MessageID><a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To><a:RelatesTo>" + relatesTo
				+ "</a:RelatesTo></s:Header><s:Body>" + body + "</s:Body></s:Envelope>");
	}

	private static Reply fault(String relatesTo, String subcode, String text) {
		Reply reply = reply("http://schemas.dmtf.org/wbem/wsman/1/wsman/fault", relatesTo, "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode
				+ "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en-US\">" + text + "</s:Text></s:Reason></s:Fault>");
		return new Reply(500, reply.xml);
	}

	static class Reply {
		final int status;
		final String xml;

		Reply(int status, String xml) {
			this.status = status;
			this.xml = xml;
		}

		byte[] bytes() {
			return xml.getBytes(StandardCharsets.UTF_8);
		}
	}

	private static class Shell {
		final String id = UUID.randomUUID().toString().toUpperCase();
		final String user;
		final Map<String, String> env;
		final Map<String, CommandRunner.Result> commands = new ConcurrentHashMap<>();

		Shell(String user, Map<String, String> env) {
			this.user = user;
			this.env = env;
		}
	}
}
