/*
 * A standalone variant of UpdateScraper built from static methods. main searches the catalog for
 * each hard-coded root KB and extracts the update ids from the result page. It then walks each
 * id's superseded-by chain through recursive details-page fetches, printing it as an indented
 * tree. Every title seen is kept in idToTitleMap; once the walk ends, all KB numbers in those
 * titles plus the roots form the sorted list printed last. Fetch errors are not caught, so one
 * failed request ends the run.
 */
package com.fennerix.scraper.microsoft.updatecatalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Test program for scraping for superseding KBs using Microsoft's update catalog.  Starts with 
 * the KB patches for Wannacry, finds all other KBs replacing those KBs, then finds
 * all KBs replacing those KBs, recursively.
 */
@Deprecated
public class UpdatesTest {

	/**
	 * Shared by every request for the life of the program and never closed.
	 */
	static HttpClient client = HttpClientBuilder.create().build();
	/** Catalog base address; system property updatecatalog.url overrides it. */
	static String catalogUrl = System.getProperty("updatecatalog.url", "https://www.catalog.update.microsoft.com");
	
	
	public static String getContents(String url) throws ClientProtocolException, IOException {
		HttpGet request = null;
		
		try {
			request = new HttpGet(url);
			request.addHeader("Accept-Language", "en");
			HttpResponse response = client.execute(request);
		
			return EntityUtils.toString(response.getEntity());
		} finally {
			if (request  != null) request.reset();
		}
		
	}
	
	/**
	 * indent grows by two spaces per level of recursion and serves only the printout;
	 * supersededByMap and titles are filled in place and shared with main.
	 */
	public static List<String> getSuperSededBy(String indent, String updateId, Map<String, List<String>> supersededByMap, Map<String, String> titles) throws ClientProtocolException, IOException {
		String contents = getContents(catalogUrl +"/ScopedViewInline.aspx?updateid="+ updateId);
		
		List<String> superSededBy = new ArrayList<String>();
		// Greedy and DOTALL: the capture spans from the superseded-by block to the last supersedes
		// block in the page.
		Pattern flags = Pattern.compile("<div id=\"supersededbyInfo\"(.*)<div id=\"supersedesInfo\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = flags.matcher(contents);
		
		if (matcher.find()) {
			// Without DOTALL each match stays on one line, and both greedy groups stretch to the
			// last quote-bracket and closing anchor on it, so a line with several links yields one
			// match.
			Pattern updateIdPattern = Pattern.compile("updateid=(.*)'>(.*)</a>", Pattern.CASE_INSENSITIVE);
			Matcher matcherUpdateId = updateIdPattern.matcher(matcher.group(1));

			while (matcherUpdateId.find()) {
				String id = matcherUpdateId.group(1);
				String title = matcherUpdateId.group(2);
				titles.put(id, title);
				
				System.out.println(indent +""+ id + " / "+ title);
				
				// An id already in supersededByMap is not fetched again, so an id reached from
				// several roots costs one request.
				List<String> recurive = supersededByMap.get(id);
				if (recurive == null) {
					recurive = getSuperSededBy(indent +"  ", id, supersededByMap, titles);
					supersededByMap.put(id, recurive);
				}
				superSededBy.addAll(recurive);
			}
			// always return at least an empty list
			return superSededBy;
		} else {
			// done
			return superSededBy;
		}
		
		
	}
	
	
	public static void main(String[] args) throws IOException {
		Set<String> rootKbs = new LinkedHashSet<String>();
		rootKbs.add("KB4012212");
		rootKbs.add("KB4012213");
		rootKbs.add("KB4012214");
		rootKbs.add("KB4012215");
		rootKbs.add("KB4012216");
		rootKbs.add("KB4012217");
		rootKbs.add("KB4012220");
		rootKbs.add("KB4012598");
		rootKbs.add("KB4012606");
		rootKbs.add("KB4013198");
		rootKbs.add("KB4013429");
		rootKbs.add("KB4015217");
		rootKbs.add("KB4015219");
		rootKbs.add("KB4015221");
		rootKbs.add("KB4015438");
		rootKbs.add("KB4015549");
		rootKbs.add("KB4015550");
		rootKbs.add("KB4015551");
		rootKbs.add("KB4015553");
		rootKbs.add("KB4015554");
		rootKbs.add("KB4016635");
		rootKbs.add("KB4016636");
		rootKbs.add("KB4016637");
		rootKbs.add("KB4016871");
		rootKbs.add("KB4018466"); 
		rootKbs.add("KB4019215"); 
		rootKbs.add("KB4019216"); 
		rootKbs.add("KB4019217"); 
		rootKbs.add("KB4019218"); 
		rootKbs.add("KB4019264"); 
		rootKbs.add("KB4019265"); 
		rootKbs.add("KB4019472"); 
		rootKbs.add("KB4019473"); 
		rootKbs.add("KB4019474");
		// ID to root KB or update title
		Map<String, String> idToTitleMap = new HashMap<String, String>();
		// ID to updates
		Map<String, List<String>> supersededByMap = new LinkedHashMap<String, List<String>>();
		// All KBs
		Set<String> allKBs = new TreeSet<String>();
		
		
		System.out.println("--- START SEARCH ---");
		for (String rootKb : rootKbs) {
			// Roots count even when their search finds no update ids.
			allKBs.add(rootKb.toUpperCase());
			System.out.println("\n"+ rootKb + ":");

	        String searchUrl = catalogUrl +"/Search.aspx?q="+ rootKb;
			
			String contents = getContents(searchUrl);
			Pattern kbPattern = Pattern.compile("onclick='goToDetails\\(\"([^\\)]+)\"\\)", Pattern.CASE_INSENSITIVE);
			Matcher kbMatcher = kbPattern.matcher(contents);
			
			while (kbMatcher.find()) {
				String updateId = kbMatcher.group(1);
				// Search hits are titled with the root KB itself so the KB pass below picks it up;
				// an id found under two roots keeps the later one.
				idToTitleMap.put(updateId, rootKb);
				List<String> superSededBy = supersededByMap.get(updateId);
				
				if (superSededBy == null) {

					superSededBy = getSuperSededBy("  ", updateId, supersededByMap, idToTitleMap);
					supersededByMap.put(updateId, superSededBy);	
				}
			}
		}
		System.out.println("\n--- SEARCH DONE ---");


		
		allKBs.addAll(rootKbs);
		Pattern kbPattern = Pattern.compile("(KB[0-9]+)", Pattern.CASE_INSENSITIVE);
	
		// Every KB number in a title is kept, not just the first, and each is uppercased.
		for (String title : idToTitleMap.values()) {
			Matcher matcher = kbPattern.matcher(title);
			while (matcher.find()) {
				allKBs.add(matcher.group(1).toUpperCase());
			}
		}
		
		System.out.println("\n--- LISTING ALL KB ("+ allKBs.size() +") ---");
		for (String kb : allKBs) {
			System.out.println(kb);
		}
		System.out.println("\n--- LISTING DONE ---");

	}

}
