/*
 * Console driver for UpdateScraper: it takes a seed set of KB identifiers, asks the scraper for
 * every KB that supersedes any of them through the catalog, and prints the sorted combined list
 * with its size. Two seed sets are defined, but main feeds only the Spectre set, so the Wannacry
 * set is reached only through its method.
 */
package com.fennerix.scraper.microsoft.updatecatalog;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScraperTest {
	/**
	 * Returns a new insertion-ordered set on each call, so callers may modify it without affecting
	 * later calls.
	 */
	public static Set<String> getWannacryStartPatches() {
		Set<String> wannacryPatches = new LinkedHashSet<String>();
		wannacryPatches.add("KB4012212");
		wannacryPatches.add("KB4012213");
		wannacryPatches.add("KB4012214");
		wannacryPatches.add("KB4012215");
		wannacryPatches.add("KB4012216");
		wannacryPatches.add("KB4012217");
		wannacryPatches.add("KB4012220");
		wannacryPatches.add("KB4012598");
		wannacryPatches.add("KB4012606");
		wannacryPatches.add("KB4013198");
		wannacryPatches.add("KB4013429");
		wannacryPatches.add("KB4015217");
		wannacryPatches.add("KB4015219");
		wannacryPatches.add("KB4015221");
		wannacryPatches.add("KB4015438");
		wannacryPatches.add("KB4015549");
		wannacryPatches.add("KB4015550");
		wannacryPatches.add("KB4015551");
		wannacryPatches.add("KB4015553");
		wannacryPatches.add("KB4015554");
		wannacryPatches.add("KB4016635");
		wannacryPatches.add("KB4016636");
		wannacryPatches.add("KB4016637");
		wannacryPatches.add("KB4016871");
		wannacryPatches.add("KB4018466"); 
		wannacryPatches.add("KB4019215"); 
		wannacryPatches.add("KB4019216"); 
		wannacryPatches.add("KB4019217"); 
		wannacryPatches.add("KB4019218"); 
		wannacryPatches.add("KB4019264"); 
		wannacryPatches.add("KB4019265"); 
		wannacryPatches.add("KB4019472"); 
		wannacryPatches.add("KB4019473"); 
		wannacryPatches.add("KB4019474"); 
		return wannacryPatches;
	}
	public static Set<String> getSpectreStartPatches() {
		Set<String> spectrePatches = new LinkedHashSet<String>();
		spectrePatches.add("KB4056888");
		spectrePatches.add("KB4056890");
		spectrePatches.add("KB4056891");
		spectrePatches.add("KB4056892");
		spectrePatches.add("KB4056893");
		spectrePatches.add("KB4056897");
		spectrePatches.add("KB4056898");
		
		return spectrePatches;
	}
	
	
	public static void main(String[] args) {
		UpdateScraper scraper = new UpdateScraper();
		
		System.out.println("--- START SEARCH ---");
		
		Set<String> rootKbs = getSpectreStartPatches();
		
		// The result already includes the roots themselves, sorted alphabetically, with null KBs
		// from titles lacking a KB number removed.
		Set<String> superKbs = scraper.addSuperSedingKBs(rootKbs);
		
		System.out.println("\n--- SEARCH DONE ---");
		
		// The printed count covers roots and superseding KBs together.
		System.out.println("\n--- LISTING ALL KB ("+ superKbs.size() +") ---");
		for (String kb : superKbs) {
			System.out.println(kb);
		}
		
		System.out.println("\n--- LISTING DONE ---");

	}

}
