package com.fennerix.discovery.probe.wmi.powershell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

public class MSXmlObjectTest {

	@Test
	public void readsCertificateObjectFromConvertToXmlOutput() {
		String output = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Objects>\n"
				+ "  <Object Type=\"System.Object[]\">\n"
				+ "    <Property Type=\"System.Management.Automation.PSCustomObject\">\n"
				+ "      <Property Name=\"Name\" Type=\"System.String\">Web</Property>\n"
				+ "      <Property Name=\"Subject\" Type=\"System.String\">CN=web.example.com, O=Example</Property>\n"
				+ "      <Property Name=\"DnsNameList\" Type=\"System.Collections.Generic.List`1[[System.Object]]\">\n"
				+ "        <Property Type=\"System.Object\">web.example.com</Property>\n"
				+ "      </Property>\n"
				+ "      <Property Name=\"NotAfter\" Type=\"System.DateTime\">1/5/2030 3:04:05 PM</Property>\n"
				+ "      <Property Name=\"Issuer\" Type=\"System.String\">CN=Example CA</Property>\n"
				+ "      <Property Name=\"Thumbprint\" Type=\"System.String\">0123456789ABCDEF0123456789ABCDEF01234567</Property>\n"
				+ "      <Property Name=\"SerialNumber\" Type=\"System.String\">0A1B</Property>\n"
				+ "      <Property Name=\"Issued\" Type=\"System.DateTime\">1/5/2020 3:04:05 PM</Property>\n"
				+ "      <Property Name=\"PublicKeySize\" Type=\"System.Int32\">2048</Property>\n"
				+ "      <Property Name=\"PublicKeySignatureAlgorithm\" />\n"
				+ "    </Property>\n"
				+ "  </Object>\n"
				+ "</Objects>\n";
		List<MSXmlObject> objects = new ArrayList<MSXmlObject>(MSXmlObject.toXMLObjects(output));
		assertEquals(1, objects.size());
		NodeList certs = (NodeList) objects.get(0).evaluateXPath("./Object/Property[@Type='System.Management.Automation.PSCustomObject']", XPathConstants.NODESET);
		assertEquals(1, certs.getLength());

		MSXmlX509Cert cert = new MSXmlX509Cert(certs.item(0).cloneNode(true));
		assertEquals("Web", cert.getName());
		assertEquals("CN=web.example.com, O=Example", cert.getSubject());
		assertEquals("CN=Example CA", cert.getIssuer());
		assertEquals("0A1B", cert.getSerialNumber());
		assertEquals("0123456789abcdef0123456789abcdef01234567", cert.getSha1Thumbprint());
		assertEquals(2048L, cert.getPublicKeySize());
		assertEquals("", cert.getPublicKeySignatureAlgorithm());
		assertEquals(new GregorianCalendar(2030, 0, 5).getTimeInMillis(), cert.getNotAfter());
		assertEquals(new GregorianCalendar(2020, 0, 5).getTimeInMillis(), cert.getIssued());
	}

	@Test
	public void readsOneEventPerToXmlLine() {
		String output = "<Event xmlns='http://schemas.microsoft.com/win/2004/08/events/event'><System><Provider Name='User32'/>"
				+ "<EventID Qualifiers='32768'>1074</EventID><TimeCreated SystemTime='2023-10-15T08:15:30.1234567Z'/>"
				+ "<EventRecordID>4711</EventRecordID><Channel>System</Channel></System><EventData>"
				+ "<Data Name='param1'>C:\\Windows\\system32\\winlogon.exe (HOST01)</Data><Data Name='param2'>HOST01</Data>"
				+ "<Data Name='param3'>Operating System: Upgrade (Planned)</Data><Data Name='param4'>0x80020003</Data>"
				+ "<Data Name='param5'>restart</Data><Data Name='param6'></Data><Data Name='param7'>HOST01\\admin</Data></EventData></Event>\n"
				+ "<Event xmlns='http://schemas.microsoft.com/win/2004/08/events/event'><System><Provider Name='EventLog'/>"
				+ "<EventID Qualifiers='32768'>6008</EventID><TimeCreated SystemTime='2023-10-14T06:00:00.000000000Z'/>"
				+ "<EventRecordID>4700</EventRecordID></System><EventData><Data>05:59:12</Data><Data>2023-10-14</Data>"
				+ "<Data></Data><Binary>E707</Binary></EventData></Event>\n";
		List<MSXmlObject> objects = new ArrayList<MSXmlObject>(MSXmlObject.toXMLObjects(output));
		assertEquals(2, objects.size());
		assertTrue(objects.get(0) instanceof MSXmlEvent && objects.get(1) instanceof MSXmlEvent);

		MSXmlEvent shutdown = (MSXmlEvent) objects.get(0);
		assertEquals(1074L, shutdown.getEventId());
		assertEquals(4711L, shutdown.getRecordID());
		assertEquals(1697357730123L, shutdown.getTimeCreated());
		assertEquals("Operating System: Upgrade (Planned)", shutdown.getEventData(MSXmlEvent.Event1074Data.Reason.getValue()));
		assertEquals("restart", shutdown.getEventData(MSXmlEvent.Event1074Data.ShutdownType.getValue()));
		assertEquals("", shutdown.getEventData(MSXmlEvent.Event1074Data.Comment.getValue()));
		assertEquals("HOST01\\admin", shutdown.getEventData(MSXmlEvent.Event1074Data.User.getValue()));

		MSXmlEvent unexpected = (MSXmlEvent) objects.get(1);
		assertEquals(6008L, unexpected.getEventId());
		assertEquals("05:59:12", unexpected.getEventData(MSXmlEvent.Event6008Data.Time.getValue()));
		assertEquals("2023-10-14", unexpected.getEventData(MSXmlEvent.Event6008Data.Date.getValue()));
		assertNull(unexpected.getEventData(MSXmlEvent.Event1074Data.User.getValue()));
	}
}
