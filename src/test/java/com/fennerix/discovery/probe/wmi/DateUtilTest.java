package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class DateUtilTest {

	@Test
	public void findsTheFormatterForEachDateFormCallersPass() throws Exception {
		// WMI datetime (Win32_NTLogEvent.TimeGenerated): minutes east of UTC after the sign
		String wmiDate = "20230115101530.250000+060";
		DateUtil.DateFormatter wmi = DateUtil.getDateDateFormatter(Arrays.asList(wmiDate));
		assertEquals(DateUtil.DateFormatter.WMIDate, wmi);
		assertEquals(1673774130250L, wmi.parseString(wmiDate).getTime());

		// event 6008 date and time, from a system writing ISO dates
		DateUtil.DateFormatter shutdown = DateUtil.getDateDateFormatter(Arrays.asList("2023-10-14 05:59:12"));
		assertEquals(DateUtil.DateFormatter.YYYYMMDDHHMMSS, shutdown);
		assertEquals(new GregorianCalendar(2023, 9, 14, 5, 59, 12).getTime(), shutdown.parseString("2023-10-14 05:59:12"));

		// hotfix InstalledOn and certificate dates from a US-culture system
		DateUtil.DateFormatter slashed = DateUtil.getDateDateFormatter(Arrays.asList("1/15/2023", "12/31/2022"));
		assertEquals(DateUtil.DateFormatter.MMDDYYYYSlashed, slashed);
		assertEquals(new GregorianCalendar(2023, 0, 15).getTime(), slashed.parseString("1/15/2023"));
	}
}
