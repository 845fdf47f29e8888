package selsaro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class XpressTest {

	private static byte[] hex(String s) {
		String[] parts = s.split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return b;
	}

	@Test
	public void decodesThePlainLz77ExamplesOfMsXca() throws Exception {
		Xpress xpress = new Xpress();
		assertArrayEquals("abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII),
				xpress.decode(hex("3f 00 00 00 61 62 63 64 65 66 67 68 69 6a 6b 6c 6d 6e 6f 70 71 72 73 74 75 76 77 78 79 7a")));
		assertArrayEquals("abc".repeat(100).getBytes(StandardCharsets.US_ASCII),
				xpress.decode(hex("ff ff ff 1f 61 62 63 17 00 0f ff 26 01")));
	}

	@Test
	public void decodeGivesBackWhatEncodeWasGiven() throws Exception {
		Xpress xpress = new Xpress();
		byte[] random = new byte[100000];
		new Random(12).nextBytes(random);
		StringBuilder mixed = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			mixed.append("line ").append(i % 37).append(i % 2 == 0 ? " even " : " odd ").append("x".repeat(i % 300)).append('\n');
		}
		byte[][] inputs = { new byte[0], "ab".getBytes(StandardCharsets.US_ASCII), new byte[70000],
				mixed.toString().getBytes(StandardCharsets.US_ASCII), random };
		for (byte[] input : inputs) {
			assertArrayEquals(input, xpress.decode(xpress.encode(input)));
		}
	}

	@Test
	public void encodeMakesRepetitiveInputSmaller() throws Exception {
		byte[] input = "abc".repeat(1000).getBytes(StandardCharsets.US_ASCII);
		assertTrue(new Xpress().encode(input).length < input.length / 50);
	}
}
