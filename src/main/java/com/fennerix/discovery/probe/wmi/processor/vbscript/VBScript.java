/*
 * Runs VBScript code and reads its UTF-16LE output, turning marker lines into log messages. run
 * submits a VBScriptTask to a given or its own single-thread executor and waits up to a timeout in
 * seconds; runNoTimeout calls the task on the calling thread. runStdOut writes the script to a
 * temporary file, runs it with cscript and echoes each output line. readAll is the shared reader:
 * it keeps trimmed non-empty lines, pairs PRINT-START and PRINT-END markers by command to warn
 * about commands over 30 seconds, and flags ERROR-OCCURED markers unless they hold an ignored
 * error code.
 */
package com.fennerix.discovery.probe.wmi.processor.vbscript;

import com.fennerix.discovery.probe.wmi.EndLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VBScript {

	//used to parse debug prints
	private static Pattern debugPrintPattern = Pattern.compile(".*(PRINT-(?:START|END)):\\[(.*?)\\].*");
	//used to parse error prints
	private static Pattern errorPrintPattern = Pattern.compile(".*(ERROR-OCCURED):\\[(.*?)\\].*");

	/**
	 * Matched as substrings of the error text, so a code anywhere in the message counts.
	 */
	private static Set<String> ignoredErrors = new HashSet<String>();
	static {
		ignoredErrors.add("-2147217392"); //invalid class (decimal)
		ignoredErrors.add("80041010"); //invalid class
	}

	private static boolean isIgnoredError(String errorMsg) {
		if(errorMsg != null) {
			for(String ignored: ignoredErrors) { 
				if(errorMsg.contains(ignored)) {
					return true; 
				}
			}
		}
		return false;
	}

	/**
	 * A null script gives null; any failure is wrapped in an IOException.
	 */
	public static CommandResultVBScript runNoTimeout(EndLogger listener, String script, String scriptTypeFilter) throws IOException {
		if (script == null)
			return null;

		try {
			return new VBScriptTask(listener, script, scriptTypeFilter, null).call();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static CommandResultVBScript run(EndLogger listener, String script, String scriptTypeFilter, Collection<String> credentials, ExecutorService executor,
			int timeout) throws IOException {
		// An executor made here is shut down in finally, while one passed in by the caller stays
		// running.
		boolean isCallerExecutor = false;
		if(executor == null) {
			executor = Executors.newSingleThreadExecutor();
			isCallerExecutor = true;
		}
		VBScriptTask task = new VBScriptTask(listener, script, scriptTypeFilter, credentials);
		try {
			// On timeout, failure or interruption the task is interrupted; an OutOfMemoryError
			// cause is rethrown unchanged, anything else wrapped in an IOException.
			return executor.submit(task).get(timeout, TimeUnit.SECONDS);
		} catch (Exception e) {			
			if (task != null) {
				task.interrupt();
			}
			// Rethrow OOM
			if (e.getCause() instanceof OutOfMemoryError) {
				throw (OutOfMemoryError) e.getCause();
			} else {
				throw new IOException(e);
			}
		} finally {
			if(isCallerExecutor) {
				executor.shutdown();
			}
		}
	}

	/**
	 * Each credential becomes as many asterisks as it has characters, so "pw" in "user pw" gives
	 * "user **"; null input is returned unchanged.
	 */
	static String maskStrings(Collection<String> creds, String writeToLog) {
		if(creds == null || writeToLog == null) return writeToLog;
		for(String text: creds) {
			String mask = "";
			for(int i=0;i<text.length();i++) mask+="*";
			writeToLog=writeToLog.replace(text, mask);
		}
		return writeToLog;
	}
	
	private static Pattern commandPattern = Pattern.compile(".*Command:(.*)");
	/**
	 * Hour, minute and second must be digits separated by colons; the command is everything after
	 * the last "Command:".
	 */
	private static Pattern timePattern = Pattern.compile(".*Time:([0-9]+):([0-9]+):([0-9]+).*");
	
	private static String getCommand(String line) {
    	if(line != null) {
    		Matcher m = commandPattern.matcher(line);
    		if(m.matches()) {
    			return m.group(1);
    		} else {
    			return null;
    		}
    	} else {
    		return null;
    	}
	}
	
	/**
	 * Gives today's date at the parsed hour, minute and second, keeping the current milliseconds;
	 * a missing or non-matching line gives 0, which readAll treats as no time.
	 */
	private static long getTime(String line) {
    	if(line != null) {
    		Matcher m = timePattern.matcher(line);
    		if(m.matches()) {
    			Calendar c = Calendar.getInstance();
    			c.setTime(new Date());
    			int hour = Integer.parseInt(m.group(1));
    			int min = Integer.parseInt(m.group(2));
    			int sec = Integer.parseInt(m.group(3));
    			c.set(Calendar.HOUR_OF_DAY,hour);
    			c.set(Calendar.MINUTE,min);
    			c.set(Calendar.SECOND,sec);
    			return c.getTimeInMillis();
    		} else {
    			return 0;
    		}
    	} else {
    		return 0;
    	}
	}


	static void readAll(EndLogger listener,InputStream in, List<String> lines, List<String> messagesToLog, List<String> writeToLog) throws IOException {
		// UTF-16LE matches the output cscript writes under //U.
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-16LE"));
		boolean isError = false;
		// Keyed by command text, so a repeated PRINT-START for the same command overwrites the
		// earlier start.
		Map<String,Long> startTimes = new HashMap<>();

		List<String> lines_write = new ArrayList<String>();
		String line;
		while ((line = r.readLine()) != null) {
			lines_write.add(line);
			// The untrimmed line was already kept for writeToLog; only trimmed non-empty lines
			// reach lines and the marker checks.
			line = line.trim().replace("\n", "").replace("\r", "");
			if (line.length() > 0) {
				lines.add(line);
				// Without messagesToLog, markers are neither parsed nor timed and errors are never
				// flagged.
				if (messagesToLog != null) {
					Matcher writeMatcher = debugPrintPattern.matcher(line);
					Matcher errMatcher = errorPrintPattern.matcher(line);
					if (writeMatcher.matches()) {
						if(writeMatcher.group(1).contains("PRINT-START") || writeMatcher.group(1).contains("PRINT-END")) {
							try {
								long time = getTime(writeMatcher.group(2));
								String command = getCommand(writeMatcher.group(2));
								// Start "Time:10:00:00 Command:Q" and end "Time:10:00:45
								// Command:Q" give 45000 ms, above 30000, so a warning is raised;
								// an end time earlier than its start gives a negative value and no
								// warning.
								if(time > 0 && command != null) {
									if(writeMatcher.group(1).contains("PRINT-START")) {
										startTimes.put(command, time);
									} else {
										Long start = startTimes.get(command);
										if(start != null) {
											long timeTook = time - start;

											//check execution time, warn if the command takes longer than 30sec to execute
											if(timeTook > 30000) {
												String msg = command+" took a long time to execute ("+timeTook+" ms)";
												if(listener==null) {
													Logger.getLogger(VBScript.class).warn(msg);
												} else {
													listener.addWarning(VBScript.class,msg);
												}
											}
										}
									}
								}
							} catch(Exception e) {}
						} 
						messagesToLog.add(writeMatcher.group(1) + ": " + writeMatcher.group(2));
					} else if (errMatcher.matches()) {
						String err = errMatcher.group(2);
						// Errors that contain an ignored code are neither logged nor counted as an
						// error.
						if(err == null || !isIgnoredError(err)) {
							isError = true;
							messagesToLog.add(errMatcher.group(1) + ": " + errMatcher.group(2));
						}
					}
				}
			}
		}
		r.close();

		//Pass the raw output to the caller when an error occurred
		if(isError && writeToLog != null) {
			// The raw, untrimmed lines, blank ones included, are passed on only when a counted
			// error marker was seen.
			writeToLog.addAll(lines_write);
		}
	}

	public static void runStdOut(String script) throws IOException {
	    // Owner-only read, write and execute, applied only where the file system supports POSIX
	    // attributes.
	    FileAttribute<Set<PosixFilePermission>> permissions = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
		// Windows file systems have no POSIX attributes, so there the file takes the default ones.
		File file = (FileSystems.getDefault().supportedFileAttributeViews().contains("posix") ? Files.createTempFile("script", ".vbs", permissions) : Files.createTempFile("script", ".vbs")).toFile();
		// The deletion at exit remains for paths that throw before the explicit delete below.
		file.deleteOnExit();

		try (FileWriter fw = new FileWriter(file)) {
			fw.write(script);
		}
		
		// Stderr is read on its own thread while stdout is read here. Each stdout line is echoed to
		// System.out as it is added.
		Process p = Runtime.getRuntime().exec(new String[] { "cscript", "//U", "//NoLogo", file.getPath() });
		List<String> lines = new ArrayList<String>() {
			@Override
			public boolean add(String e) {
				System.out.println(e);
				return super.add(e);
			}
		};
		List<String> errors = new ArrayList<String>();
		FutureTask<Void> errorReader = new FutureTask<Void>(() -> {
			readAll(null,p.getErrorStream(), errors, null, null);
			return null;
		});
		// Reading stderr at the same time keeps the child from blocking on a full pipe while
		// stdout is being read.
		new Thread(errorReader, "vbscript-stderr").start();
		readAll(null,p.getInputStream(), lines, null, null);
		try {
			// Waits for the stderr reader and then the process; an interruption or a reader
			// failure becomes an IOException.
			errorReader.get();
			p.waitFor();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException(e);
		}
		file.delete();
		
		// Any stderr output counts as a failure even with exit value 0, and its lines are put in
		// the message.
		if(errors.size() > 0) {
			throw new IOException("exitValue:"+p.exitValue()+" "+errors);
		} else if(p.exitValue() != 0) {
			throw new IOException("exitValue:"+p.exitValue());
		} 
	}
}
