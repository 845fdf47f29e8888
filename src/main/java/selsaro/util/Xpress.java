package selsaro.util;

import java.io.IOException;

public class Xpress {
	/**
	 * Every construction throws, so encode and decode can never run on an instance.
	 */
	public Xpress() {
		throw new RuntimeException("Xpress encoding is not implemented");
	}
	public byte[] encode(byte[] data) throws IOException {
		return data;
	}
	public byte[] decode(byte[] data) throws IOException {
		return data;
	}
}
