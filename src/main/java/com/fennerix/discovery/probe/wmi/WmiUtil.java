/*
 * Static helpers for a WMI discovery probe: they parse WMI timestamps into UTC milliseconds or
 * formatted text, reshape 12-hex-digit MAC strings, split backslash-qualified account names, scan
 * text for delimiters while skipping quoted and brace-nested parts, and load VBScript files and
 * fill their placeholders. The methods are independent of each other except that
 * convertWmiDateString builds on convertWmiDateStringToLong, and loadVbScript uses readFile when
 * no OSGi bundle is present. The only shared state is the class-name map, which is filled once in
 * a static block and then only read.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.location.Area;
import com.fennerix.location.Locations;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelUtil;
import com.fennerix.vfs.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.util.Base64;

import org.apache.log4j.Logger;
import org.osgi.framework.FrameworkUtil;

public class WmiUtil {
	private static Logger log = Logger.getLogger(WmiUtil.class);
	
	
	/**
	 * Matches 14 digits for year through second, a dot, one or more fraction digits, then a sign
	 * followed by digits or asterisks for the offset in minutes.
	 */
	public static Pattern patternWmiDate = Pattern.compile("^([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})\\.([0-9]+)([+-]{1}[0-9\\*]+)$");
	
	public static String base64EncodeCommand(String command) {
		try {
			// The command is encoded as UTF-16LE bytes and then Base64; if that charset is
			// missing, the plain command is returned unchanged.
			return Base64.encode(command.getBytes("UTF-16LE"));
		}
		catch( UnsupportedEncodingException e) {
			// We should never get here.
		}
		return command;
	}


	/**
	 * The default pattern is compiled first, so an invalid default throws even when key names are
	 * given; names such as Serial and UUID give .*(?:Serial|UUID).*, and the names are not
	 * escaped, so any regex characters in them act as regex.
	 */
	public static Pattern keyNamesToRegex(Collection<String> keyNames, String defaultRegEx) {
		Pattern keyPattern = Pattern.compile(defaultRegEx);
		if( keyNames != null && ! keyNames.isEmpty() ) {
			String regEx = ".*(?:";
			Iterator<String> iter = keyNames.iterator();
			while( iter.hasNext() ) {
				regEx += iter.next();
				if( iter.hasNext() ) {
					regEx += "|"; 
				}
			}
			regEx += ").*";
			keyPattern = Pattern.compile(regEx);
			
		}
		return keyPattern;
	}

	public static String configVbScript(String script, Map<String, String> keyValuePairs) {
		if( script == null || keyValuePairs == null ) {
			return script;
		}
		String str = script;
		for( Map.Entry<String, String> entry : keyValuePairs.entrySet() ) {
			String value = entry.getValue();
			if( value == null ) {
				value = "";
			}
			// Keys are upper-cased and wrapped in percent signs, so the key host replaces %HOST%
			// but leaves %host% untouched; a null value removes the placeholder.
			str = str.replace("%" + entry.getKey().toUpperCase() + "%", value);
		}
		return str;
	}
	
	
	public static Long convertWmiDateStringToLong(String wmiDateString) {
		Matcher m = patternWmiDate.matcher(wmiDateString);
		if( m.matches() ) {
			int year = Integer.parseInt(m.group(1));
			int month = Integer.parseInt(m.group(2));
			int day = Integer.parseInt(m.group(3));
			int hour = Integer.parseInt(m.group(4));
			int minute = Integer.parseInt(m.group(5));
			int sec = Integer.parseInt(m.group(6));
			// The fraction digits are read as microseconds and divided by 1000, so 500000 adds 500
			// ms and any value below 1000 adds nothing.
			int microsec = Integer.parseInt(m.group(7));
			String offsetMinuteString = m.group(8).replace("+", ""); // drop a leading plus sign; a minus stays in the offset
			int offsetMinutes = 0;
			if (offsetMinuteString.contains("*")) {
				// An offset containing an asterisk is treated as zero, so the time is taken as
				// UTC.
				offsetMinutes = 0;
			}
			else {
				// A leading minus survives the earlier replace, so -300 parses as -300 and the
				// subtraction below adds five hours.
				offsetMinutes = Integer.parseInt(offsetMinuteString);
			}

			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.set(year, month - 1, day, hour, minute, sec);
			if (microsec > 0) {
				cal.add(Calendar.MILLISECOND, microsec / 1000);
			}
			cal.add(Calendar.MINUTE, -offsetMinutes); // go from local time back to UTC	
			
			//check pre-Y2k1 date and set to null, as this typically indicates uninitialized dates being handed to us
			GregorianCalendar tmpCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			tmpCal.clear();
			tmpCal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
			if (cal.getTimeInMillis() < tmpCal.getTimeInMillis()) {
				return null;
			}
			return(cal.getTimeInMillis());

			
		}
		return null;
	}
	
	public static String convertWmiDateString(String wmiDateString) {
		Long tmpLong = convertWmiDateStringToLong(wmiDateString);
		if (tmpLong != null) {
			// The date format comes from ModelUtil; a string that does not match, or a date before
			// 2000, gives null.
			return ModelUtil.getDateFormat().format(tmpLong);
		}
		else {
			return null;
		}
	}

	/*
	 * checks if an entry resides in am elements associations
	 * if an association class is supplied, and the entry exists, but there is a different
	 * class defined in the association, we'll pass false
	 */
	public static boolean doesAssocExist(ManagedElement me, ManagedElement other, Class<? extends AssociationClass> associationClass) {
		// A null association class matches any association, otherwise the class must be exactly
		// equal, so subclasses do not match; Objects.equals means a null other matches an
		// association whose other end is null.
		for (AssociationClass tmpAssoc: me.getAssociations()) {
			if (associationClass == null || associationClass.equals(tmpAssoc.getClass())) {
				if (Objects.equals(tmpAssoc.getOtherEnd(me), other)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the index of the first character in find that lies outside double quotes and has
	 * brace depth zero or less, or -1. For a{b,c},d from 0 with find holding a comma, the comma at
	 * 3 is inside braces and skipped, so 6 is returned. A quote or brace right after a backslash
	 * does not count, and a match right after stopOnPrevChar is skipped.
	 */
	public static int findNextChar(String line, int start, List<Character> find, Character stopOnPrevChar) {
		boolean inQuote = false;
		int curlyDepth = 0;
		for (int i = start; i < line.length(); i++) {
			char previousChar0 = (i > 0 ? line.charAt(i-1) : 0);
			char previousChar = previousChar0; 
			char c = line.charAt(i);
			if (c == '\"' && previousChar != '\\') {
				inQuote = ! inQuote;
			}
			if (inQuote == false) {			
				if (c == '{' && previousChar != '\\') {
					curlyDepth++;
				}
				else if (c == '}' && previousChar != '\\') {
					curlyDepth--;
				}
			}
			if (inQuote == false && curlyDepth <= 0 && (stopOnPrevChar == null || previousChar != stopOnPrevChar) && find.contains(c)) {
				return i;
			}
		}
		return -1;
	}

	
	
	/**
	 * The search begins at start + 1, so a match at start itself is never returned; -1 comes back
	 * when start is at or beyond the last character.
	 */
	public static int findNextNeedle(String line, int start, String find) {
		if (start + 1 >= line.length()) {
			return -1;
		}
		int found = line.indexOf(find, start + 1);
		return(found);
	}

	static public Pattern compressedMac = Pattern.compile("(?i)([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2}" +
			")([0-9A-F]{2})");
	
	/**
	 * Only a whole string of exactly 12 hex digits, in any case, is reshaped: 001A2B3C4D5E becomes
	 * 00:1A:2B:3C:4D:5E; anything else comes back unchanged.
	 */
	public static String fixMac(String mac) {
		if (mac == null) {
			return(null);
		}
		java.util.regex.Matcher m = compressedMac.matcher(mac);
		if (m.matches()) {
			return(m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4) + ":" + m.group(5) + ":" + m.group(6));
		}
		return mac;
	}
	
	
	public static String getDomain(String localDomain, String fullName) {
		if (fullName == null || fullName.isEmpty()) {
			return null;
		}
		int i = fullName.indexOf('\\');
		if (i >= 0) {
			String domain = fullName.substring(0, i).trim();
			if (domain.equals(".")) {
				domain = localDomain;
			}
			return domain;
		}
		else {
			return null;
		}
	}

	/**
	 * Depth starts at zero and is checked on each character outside quotes, so start should point
	 * at the opening character or start is returned at once. For (a(b)c)d from 0 with ( and ),
	 * depth goes 1, 2, 1, 0 and 6 is returned.
	 */
	public static int getOutermostMatchingChar(String line, int start, char findBeginChar, List<Character> matchingEndChars) {
		boolean inQuote = false;
		int depth = 0;
		for (int i = start; i < line.length(); i++) {
			char previousChar0 = (i > 0 ? line.charAt(i-1) : 0);
			char previousChar = previousChar0; 
			char c = line.charAt(i);
			if (c == '\"' && previousChar != '\\') {
				inQuote = ! inQuote;
			}
			if (inQuote == false) {
				if (c == findBeginChar) {
					depth++;
				}
				else if (matchingEndChars.contains(c)) {
					depth--;
				}
				if (depth <= 0) {
					return i;
				}
			}
		}
		return(-1);
	}
	
	private static Map<String, String> classToClassMap = new HashMap<String, String>(); 
	static {
		classToClassMap.put("win32_account", "win32_useraccount");
	}
	
	public static String getRealClass(String className) {
		// The lookup is exact, so only the lowercase key win32_account is mapped.
		String realClassName = classToClassMap.get(className);
		if (realClassName != null) {
			return realClassName;
		}
		else {
			return(className);
		}
	}
	
	public static int getSystemPropertyInteger(String propertyName, int defaultValue) {
		String propertyValue = System.getProperty(propertyName);
		if (propertyValue != null) {
			try {
				// A value that does not parse as an int falls back to the default, the same as an
				// unset property.
				return Integer.parseInt(propertyValue);
			}
			catch(Exception e) {
				return defaultValue;
			}
		}
		else {
			return defaultValue;
		}
	}
	
	public static String getUserName(String fullUserName) {
		if (fullUserName == null || fullUserName.isEmpty()) {
			return null;
		}
		int index = fullUserName.indexOf('\\');
		if (index < 0) {
			return fullUserName;
		} 
		else {
			return fullUserName.substring(index+1); 
		}
	}
	
	public static boolean isClass(String str) {
		return(WmiClass.classNamePattern.matcher(str).find());
	}
	
	/**
	 * Any 12-character value counts unless the name contains time in any case; the characters are
	 * not checked, whereas fixMac and normalizeMac need hex digits.
	 */
	public static boolean isCompressedMac(String name, String value) {
		if (value != null && value.length() == 12) {
			if (name != null && name.toLowerCase().contains("time")) {
				return false;
			}
			else { 
				return true;
			}
		}
		else {
			return(false);
		}
	}
	
	public static boolean isInstance(String str) {
		return(WmiObject.classNamePattern.matcher(str).find());
	}

	public static boolean isRegistryKey(String str) {
		return(RegistryKey.registryKeyPattern.matcher(str).find());
	}
	
	public static boolean isWmiDate(String str) {
		if (str == null) {
			return(false);
		}
		return( patternWmiDate.matcher(str).matches() );
	}
	
	public static String loadVbScript(String vbcFile) {
		if (vbcFile== null) {
			// A null file name only prints a stack trace; the method goes on with the null name.
			Thread.dumpStack();
		}
		String contents = "";
		// With no OSGi bundle for this class, the script is read from global/vbscript under the
		// working directory; otherwise it comes from the bundle data folder.
		if (FrameworkUtil.getBundle(WmiUtil.class) == null) {
			File vbcFile0 = new File(System.getProperty("user.dir") + "/global/vbscript/", vbcFile);
			if (vbcFile0 != null) {
				try {
					contents = readFile(vbcFile0);
				} catch (IOException e) {
					log.warn("Failed to load VBScript '" + vbcFile0 + "'");
					// On a read failure the exception message is returned as the script text, so
					// callers get a string, not an exception.
					contents = e.getMessage();
				}			
			}
		}
		else {
			IFile file = Locations.getDataFolder(FrameworkUtil.getBundle(WmiUtil.class).getBundleContext(), Area.BUNDLE, "vbscript", null).getFile(vbcFile);
			if (file != null) {
				InputStream stream = null;
				try {
					stream = file.read();
					char[] inputBuffer = new char[1024];
					StringBuilder sb = new StringBuilder();
					Reader reader = new InputStreamReader(stream, "UTF-8");
					int readResponses;
					do {
						readResponses = reader.read(inputBuffer, 0, inputBuffer.length);
						if (readResponses > 0) {
							sb.append(inputBuffer, 0, readResponses);
						}
					} while (readResponses >= 0);
					contents = sb.toString();
				} catch (IOException e) {
					log.error("Failed to load VBScript: " + file);
					contents = e.getMessage();
				}
				finally {
					try {
						if (stream != null) {
							stream.close();
						}
					}
					catch(IOException e) { }
				}
			}
			else {
				log.error("Could not find file: " + vbcFile);
				// A missing bundle file returns this message text instead of script contents.
				return("Could not find file: " + vbcFile);
			}
			
		}
		
		
		return(contents);		
	}

	public static String normalizeMac(String value) {
		if (value == null) {
			return(null);
		}
		java.util.regex.Matcher m = compressedMac.matcher(value);
		if (m.matches()) {
			return(m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4) + ":" + m.group(5) + ":" + m.group(6));
		}
		return value;
	}

    private static String readFile(File file) throws IOException {
       FileInputStream stream = new FileInputStream(file);
       try {
          FileChannel fc = stream.getChannel();
          // The whole file is mapped read-only in one piece and decoded with the platform default
          // charset, unlike the UTF-8 reader used in the bundle branch.
          MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
          /* Instead of using default, pass in a decoder. */
          return Charset.defaultCharset().decode(bb).toString();
       }
       finally {
          stream.close();
       }
    }

	public static String stripNameSpaceFromPath(String nameSpace, String path) {
		if (nameSpace == null || path == null) {
			return path;
		}
        // The text before the namespace may not contain =, :, a quote or brackets, and the
        // namespace is matched literally and case-insensitively; for namespace root\cimv2,
        // \\HOST\root\cimv2:Win32_Process.Handle="4" becomes Win32_Process.Handle="4".
        Matcher m = Pattern.compile("^[^=:\"\\]\\[]*" + Pattern.quote(nameSpace) + ":(.+$)", Pattern.CASE_INSENSITIVE).matcher(path);
        // The remainder after the colon must be more than 10 characters long, else the path is
        // returned unchanged.
        if (m.matches() && m.group(1).length() > 10) {
        	return(m.group(1).trim());
        }
        else {
        	return path;
        }
	}
}
