/*
 * Calls each of the CimUtil composite-value parsers on brace-enclosed lists of integers, longs and
 * quoted strings. It checks the sizes and members with assert and prints each list.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.CimUtil;

import java.util.List;

public class CimParseTest {
	public void parseCompositeValue() {
		List<Integer> list = CimUtil.parseCimCompositeValueInteger("MyField", "{1,2,3,4,5,10}");
		// assert statements run only when the JVM is started with -ea; otherwise only the printed
		// lists show the results.
		assert(list.size() == 6);
		assert(list.contains(10));
		System.out.println(list+"");
		List<Long> llist = CimUtil.parseCimCompositeValueLong("{1,2,3,4,5,10}");
		assert(llist.size() == 6);
		assert(llist.contains(10L));
		System.out.println(llist+"");
		List<String> slist = CimUtil.parseCimCompositeValueString("{\"en|US|iso8859-1\"}");
		assert(slist.size() == 1);
		assert(slist.contains("en|US|iso8859-1"));
		// The input has spaces after commas and line breaks between items, and the parser is still
		// expected to give 14 bare names with the quotes removed.
		String str = "{ \"boolean\", \"char16\", \"datetime\", \"real32\", \"real64\", " +  
					   "\n\"sint16\", \"sint32\", \"sint64\", \"sint8\", \"string\", \"uint16\", " + 
					   "\n\"uint32\", \"uint64\", \"uint8\" }";
		List<String> list2 = CimUtil.parseCimCompositeValueString(str);
		assert(list2.size() == 14);
		assert(list2.contains("boolean"));
		assert(list2.contains("sint32"));
		System.out.println(list2+"");
	}
	public static void main(String[] args) {
		new CimParseTest().parseCompositeValue();
	}
}
