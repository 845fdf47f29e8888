package com.fennerix.discovery.probe.wmi.xml.parsing;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ParsingUtil {
	
	
	/**
	 * 
	 * @param xml
	 * @param unMarshaller the unmarshaller to use.
	 * @return the parsed {@link Task} if everything went fine.
	 * @throws JAXBException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Task toTask(String xml, Unmarshaller unMarshaller ) throws JAXBException, ParserConfigurationException, SAXException, IOException {
		// The caller's unmarshaller must know Task. A root mapping to any other class fails at
		// this cast with ClassCastException.
		return (Task) unMarshaller.unmarshal(new StringReader(xml));
	}
	
}
