package selsaro.util;

import java.io.IOException;
import java.util.Arrays;

/**
 * Xpress compression in the "Plain LZ77" form of [MS-XCA] (sections 2.3 and 2.4): each group of up to
 * 32 items is preceded by a little-endian 32-bit flag word, read from its highest bit; a clear bit is a
 * literal byte, a set bit a 16-bit match token (offset - 1 in the high 13 bits, length - 3 in the low 3)
 * whose length may run on into a shared half-byte, a byte, a 16-bit and a 32-bit field. Unused flag
 * bits are ones, which marks the end of the data.
 */
public class Xpress {
	private static final int WINDOW = 8192;
	private static final int MIN_MATCH = 3;
	private static final int HASH_BITS = 14;
	private static final int MAX_CHAIN = 64;

	public Xpress() {
	}

	public byte[] encode(byte[] data) throws IOException {
		int n = data.length;
		// a match never takes more room than the bytes it stands for, so literals plus flag words bound the output
		byte[] out = new byte[n + 4 * (n / 32 + 2)];
		int[] head = new int[1 << HASH_BITS];
		Arrays.fill(head, -1);
		int[] prev = new int[n];
		int flags = 0;
		int flagCount = 0;
		int flagPos = 0;
		int outPos = 4;
		int halfBytePos = 0;
		int in = 0;
		while (in < n) {
			int bestLength = 0;
			int bestOffset = 0;
			if (in + MIN_MATCH <= n) {
				int h = hash(data, in);
				int limit = n - in;
				int chain = MAX_CHAIN;
				for (int cand = head[h]; cand >= 0 && in - cand <= WINDOW && chain-- > 0; cand = prev[cand]) {
					int len = 0;
					while (len < limit && data[cand + len] == data[in + len]) {
						len++;
					}
					if (len > bestLength) {
						bestLength = len;
						bestOffset = in - cand;
						if (len == limit) {
							break;
						}
					}
				}
			}
			if (bestLength >= MIN_MATCH) {
				int length = bestLength - MIN_MATCH;
				int token = (bestOffset - 1) << 3;
				if (length < 7) {
					outPos = put(out, outPos, token | length, 2);
				} else {
					outPos = put(out, outPos, token | 7, 2);
					length -= 7;
					int nibble = Math.min(length, 15);
					if (halfBytePos == 0) {
						halfBytePos = outPos;
						out[outPos++] = (byte) nibble;
					} else {
						out[halfBytePos] |= (byte) (nibble << 4);
						halfBytePos = 0;
					}
					if (length >= 15) {
						length -= 15;
						if (length < 255) {
							out[outPos++] = (byte) length;
						} else {
							out[outPos++] = (byte) 255;
							length += 15 + 7;
							if (length < 0x10000) {
								outPos = put(out, outPos, length, 2);
							} else {
								outPos = put(out, outPos, 0, 2);
								outPos = put(out, outPos, length, 4);
							}
						}
					}
				}
				for (int end = in + bestLength; in < end; in++) {
					insert(data, in, head, prev);
				}
				flags = (flags << 1) | 1;
			} else {
				insert(data, in, head, prev);
				out[outPos++] = data[in++];
				flags <<= 1;
			}
			if (++flagCount == 32) {
				put(out, flagPos, flags, 4);
				flags = 0;
				flagCount = 0;
				flagPos = outPos;
				outPos += 4;
			}
		}
		// fill the unused flag bits with ones
		if (flagCount == 0) {
			flags = -1;
		} else {
			flags = (flags << (32 - flagCount)) | ((1 << (32 - flagCount)) - 1);
		}
		put(out, flagPos, flags, 4);
		return Arrays.copyOf(out, outPos);
	}

	public byte[] decode(byte[] data) throws IOException {
		byte[] out = new byte[Math.max(64, data.length * 4)];
		int outPos = 0;
		int in = 0;
		int flags = 0;
		int flagCount = 0;
		int halfBytePos = -1;
		while (true) {
			if (flagCount == 0) {
				flags = (int) get(data, in, 4);
				in += 4;
				flagCount = 32;
			}
			flagCount--;
			if ((flags & (1 << flagCount)) == 0) {
				out = room(out, outPos, 1);
				out[outPos++] = (byte) get(data, in++, 1);
				continue;
			}
			if (in == data.length) {
				return Arrays.copyOf(out, outPos);
			}
			int token = (int) get(data, in, 2);
			in += 2;
			int offset = (token >>> 3) + 1;
			long length = token & 7;
			if (length == 7) {
				if (halfBytePos < 0) {
					halfBytePos = in;
					length = get(data, in++, 1) & 15;
				} else {
					length = get(data, halfBytePos, 1) >>> 4;
					halfBytePos = -1;
				}
				if (length == 15) {
					length = get(data, in++, 1);
					if (length == 255) {
						length = get(data, in, 2);
						in += 2;
						if (length == 0) {
							length = get(data, in, 4);
							in += 4;
						}
						if (length < 15 + 7) {
							throw new IOException("Invalid Xpress match length");
						}
						length -= 15 + 7;
					}
					length += 15;
				}
				length += 7;
			}
			length += MIN_MATCH;
			if (offset > outPos || length > Integer.MAX_VALUE - outPos) {
				throw new IOException("Invalid Xpress match at output position " + outPos);
			}
			out = room(out, outPos, (int) length);
			for (int i = 0; i < length; i++, outPos++) {
				out[outPos] = out[outPos - offset];
			}
		}
	}

	private static int hash(byte[] data, int pos) {
		int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
		return (v * 0x9E3779B1) >>> (32 - HASH_BITS);
	}

	private static void insert(byte[] data, int pos, int[] head, int[] prev) {
		if (pos + MIN_MATCH <= data.length) {
			int h = hash(data, pos);
			prev[pos] = head[h];
			head[h] = pos;
		}
	}

	/** Writes value little-endian in size bytes and gives the position after it. */
	private static int put(byte[] out, int pos, int value, int size) {
		for (int i = 0; i < size; i++) {
			out[pos + i] = (byte) (value >>> (8 * i));
		}
		return pos + size;
	}

	/** Reads size bytes little-endian as an unsigned value. */
	private static long get(byte[] data, int pos, int size) throws IOException {
		if (pos + size > data.length) {
			throw new IOException("Xpress data ends early");
		}
		long value = 0;
		for (int i = 0; i < size; i++) {
			value |= (long) (data[pos + i] & 0xff) << (8 * i);
		}
		return value;
	}

	private static byte[] room(byte[] out, int pos, int size) {
		if (pos + size <= out.length) {
			return out;
		}
		return Arrays.copyOf(out, Math.max(pos + size, out.length * 2));
	}
}
