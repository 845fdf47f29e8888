/*
 * Follows the update catalog's supersession chains. A KB is searched for its update ids, and each
 * id's details page names the updates superseding it. Those updates are followed recursively and
 * mapped back to KB numbers. The three maps cache these lookups for the life of the instance, so
 * repeated queries avoid refetching. The HTTP client is built on first fetch and released by
 * close.
 */
package com.fennerix.scraper.microsoft.updatecatalog;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class UpdateScraper {
	/**
	 * Maps an update id to every id that supersedes it, directly or through later links; an entry
	 * marks the id as already fetched.
	 */
	private Map<String, Set<String>> superSededByMap = new LinkedHashMap<String, Set<String>>();
	private Map<String, Set<String>> kbToIdMap = new LinkedHashMap<String, Set<String>>();
	/**
	 * Reverse of kbToIdMap; the KB may be null when a superseding title has no KB number.
	 */
	private Map<String, String> idToKbMap = new LinkedHashMap<String, String>();
	private CloseableHttpClient client = null;
	/** Catalog base address; system property updatecatalog.url overrides it. */
	private String catalogUrl = System.getProperty("updatecatalog.url", "https://www.catalog.update.microsoft.com");
	
	private static Pattern goToDetails = Pattern.compile("onclick='goToDetails\\(\"([^\\)]+)\"\\)", Pattern.CASE_INSENSITIVE);
	private static Pattern kbPattern = Pattern.compile("(KB[0-9]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Greedy and DOTALL, so it captures everything from the superseded-by block to the last
	 * supersedes block, across lines.
	 */
	private static Pattern supersededbyInfo = Pattern.compile("<div id=\"supersededbyInfo\"(.*)<div id=\"supersedesInfo\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern updateIdPattern = Pattern.compile("updateid=(.*)'>(.*)</a>", Pattern.CASE_INSENSITIVE);
	
	
	/**
	 * Records the id under its KB in both directions; a later call for the same id replaces its KB
	 * in idToKbMap but leaves the old set entry in place.
	 */
	private void cacheIdAndKB(String updateId, String kb) {
		idToKbMap.put(updateId, kb);
		
		Set<String> updateIds = kbToIdMap.get(kb);
		if (updateIds == null) {
			updateIds = new LinkedHashSet<String>();
			kbToIdMap.put(kb, updateIds);
		}
		
		updateIds.add(updateId);
		
	}
	
	public void close() {
		try {
			if (client != null) client.close();
			client = null;
		} catch(IOException ignored) {
			Logger.getLogger(getClass()).error("Failed to close http client");
		}
	}

	
	/**
	 * Builds the client on first use; reset in the finally block releases the connection whether
	 * reading the body succeeds or throws.
	 */
	private String getContents(String url) throws ClientProtocolException, IOException {
		if (client == null) client = HttpClientBuilder.create().build();
		
		HttpGet request = null;
		
		try {
			request = new HttpGet(url);
			request.addHeader("Accept-Language", "en");
			return EntityUtils.toString(client.execute(request).getEntity());
		} finally {
			if (request  != null) request.reset();
		}
		
	}
	
	private Set<String> getSuperSededBy(String updateId) {
		Set<String> superSededBy = superSededByMap.get(updateId);

		if (superSededBy == null) {
			System.out.println("getSuperSededBy: " +updateId +" ("+ idToKbMap.get(updateId) +")");
			superSededBy = new LinkedHashSet<String>();
			
			try {
				String contents = getContents(catalogUrl +"/ScopedViewInline.aspx?updateid="+ updateId);

				Matcher matcher = supersededbyInfo.matcher(contents);
				// With no superseded-by block the id gets an empty set.
				if (matcher.find()) {
					Matcher matcherUpdateId = updateIdPattern.matcher(matcher.group(1));

					while (matcherUpdateId.find()) {
						String id = matcherUpdateId.group(1);
						String title = matcherUpdateId.group(2);
						String kb = null;

						Matcher kbCheck = kbPattern.matcher(title);
						if (kbCheck.find()) kb = kbCheck.group(1).toUpperCase();
						cacheIdAndKB(id, kb);

						superSededBy.add(id);
						
						//caching
						Set<String> recurive = getSuperSededBy(id);
						superSededByMap.put(id, recurive);
						superSededBy.addAll(recurive);
					}
				}	

			} catch (Exception  e) {
				// Failures are logged, not thrown; the partial or empty set is still cached below,
				// so the id is not fetched again.
				Logger.getLogger(getClass()).error("Failed to get details for '"+ updateId +"': "+ e.getMessage(), e);
			}
			
			superSededByMap.put(updateId, superSededBy);
		}
		
		return superSededBy;
	}
	
	
	public Set<String> addSuperSedingKBs(Collection<String> rootKbs) {
		Set<String> superKbs = new TreeSet<String>();
		
		for (String rootKb : rootKbs) {
			Set<String> rootSuperKbs = getSuperSededByKBs(rootKb);
			// The returned set is a fresh copy, so dropping null here does not touch the caches.
			rootSuperKbs.remove(null);
			superKbs.addAll(rootSuperKbs);
		}
		
		// Roots are added as given, so each root appears even when nothing supersedes it.
		superKbs.addAll(rootKbs);
		
		return superKbs;
	}
	
	/**
	 * Unions the superseding ids of every update id for the KB, then maps each back to its KB in
	 * order of first discovery.
	 */
	public Set<String> getSuperSededByKBs(String rootKb) {
		Set<String> superKbs = new LinkedHashSet<String>();

		Set<String> updateIds = kbToIds(rootKb);
		Set<String> superUpdateIds = new LinkedHashSet<String>();
		for (String updateId : updateIds) {
			Set<String> superUpdates = getSuperSededBy(updateId);
			superUpdateIds.addAll(superUpdates);
		}
		
		for (String updateId : superUpdateIds) {
			String kb = idToKbMap.get(updateId); 
			superKbs.add(kb);
		}
		
		return superKbs;
	}
	
	
	private Set<String> kbToIds(String kb) {
		Set<String> updateIds = kbToIdMap.get(kb);
		
		// An empty result is not stored, so a KB whose search failed or found nothing is searched
		// again on the next call; a KB already filed by cacheIdAndKB, such as one parsed from a
		// superseding title, skips the search.
		if (updateIds == null) {
			updateIds = new LinkedHashSet<String>();
			
			try {
				String searchUrl = catalogUrl +"/Search.aspx?q="+ kb;
				String contents = getContents(searchUrl);
				Matcher kbMatcher = goToDetails.matcher(contents);
				
				while (kbMatcher.find()) {
					String updateId = kbMatcher.group(1);
					updateIds.add(updateId);
				}

			} catch (Exception  e) {
				Logger.getLogger(getClass()).error("Failed to search for '"+ kb +"': "+ e.getMessage(), e);
			}
			
			for (String updateId : updateIds) {
				cacheIdAndKB(updateId, kb);
			}
		}
		
		return updateIds;
	}

}
