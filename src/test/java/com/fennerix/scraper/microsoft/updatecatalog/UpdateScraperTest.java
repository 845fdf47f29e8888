package com.fennerix.scraper.microsoft.updatecatalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import updatecatalog.stub.UpdateCatalogStub;

public class UpdateScraperTest {

	private static HttpServer catalog;

	@BeforeAll
	public static void startCatalog() throws IOException {
		catalog = UpdateCatalogStub.start(0, Paths.get("stubs/update-catalog/updates.txt"));
		System.setProperty("updatecatalog.url", "http://127.0.0.1:" + catalog.getAddress().getPort());
	}

	@AfterAll
	public static void stopCatalog() {
		System.clearProperty("updatecatalog.url");
		catalog.stop(0);
	}

	@Test
	public void followsSupersedingChainTransitively() {
		assertEquals(Set.of("KB4057142", "KB4074590"), new UpdateScraper().getSuperSededByKBs("KB4056890"));
	}

	@Test
	public void sharedSuccessorOfTwoRootsIsListedOnce() {
		assertEquals(List.of("KB4056891", "KB4056892", "KB4058258", "KB4074592", "KB4090007"),
			List.copyOf(new UpdateScraper().addSuperSedingKBs(List.of("KB4056891", "KB4056892"))));
	}

	@Test
	public void unknownKbAddsNothing() {
		assertEquals(Set.of("KB1234567"), new UpdateScraper().addSuperSedingKBs(List.of("KB1234567")));
	}
}
