package com.fennerix.discovery.probe.wmi.ntlm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Client side of an NTLMv2 connection-oriented session (MS-NLMP) with key exchange, extended
 * session security and 128-bit keys: it writes the NEGOTIATE and AUTHENTICATE messages, reads the
 * CHALLENGE, and seals and unseals messages with the keys derived from the exported session key.
 */
public class NtlmSession {
	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
	// UNICODE, OEM, REQUEST_TARGET, NTLM, ALWAYS_SIGN, EXTENDED_SESSIONSECURITY, 128, KEY_EXCH, 56
	private static final int FLAGS = 0x00000001 | 0x00000002 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00080000 | 0x20000000 | 0x40000000 | 0x80000000;
	// SIGN, SEAL
	private static final int FLAGS_ENCRYPT = 0x00000010 | 0x00000020;
	private static final int AV_EOL = 0;
	private static final int AV_TIMESTAMP = 7;
	/** Milliseconds from 1601-01-01 (FILETIME epoch) to 1970-01-01. */
	private static final long FILETIME_EPOCH_DIFF = 11644473600000L;

	private final int negotiateFlags;
	private final String workstation;
	private final String domain;
	private final String username;
	private final char[] password;
	private final SecureRandom random = new SecureRandom();

	private int flags;
	private byte[] serverChallenge;
	private byte[] targetInfo;
	private byte[] exportedSessionKey;

	private byte[] outSigningKey;
	private byte[] inSigningKey;
	private RC4Engine outSealing;
	private RC4Engine inSealing;
	private int outSequence;
	private int inSequence;
	private boolean cipherKeysCalculated = false;

	NtlmSession(boolean encrypt, String workstation, String domain, String username, char[] password) {
		this.negotiateFlags = encrypt ? FLAGS | FLAGS_ENCRYPT : FLAGS;
		this.workstation = workstation != null ? workstation : "";
		this.domain = domain != null ? domain : "";
		this.username = username != null ? username : "";
		this.password = password != null ? password : new char[0];
	}

	/**
	 * NEGOTIATE_MESSAGE without domain, workstation or version.
	 */
	public byte[] generateNegotiateMessage() {
		ByteBuffer message = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		message.put(SIGNATURE).putInt(1).putInt(negotiateFlags);
		return message.array();
	}

	/**
	 * Reads the server challenge, the target info and the flags both sides agree on from a
	 * CHALLENGE_MESSAGE.
	 */
	public void processChallengeMessage(byte[] challenge) {
		if (challenge == null || challenge.length < 48 || !Arrays.equals(SIGNATURE, Arrays.copyOf(challenge, 8))) {
			throw new IllegalArgumentException("Not an NTLM CHALLENGE_MESSAGE");
		}
		ByteBuffer message = ByteBuffer.wrap(challenge).order(ByteOrder.LITTLE_ENDIAN);
		if (message.getInt(8) != 2) {
			throw new IllegalArgumentException("Not an NTLM CHALLENGE_MESSAGE: type " + message.getInt(8));
		}
		flags = message.getInt(20) & negotiateFlags;
		serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
		int length = message.getShort(40) & 0xffff;
		int offset = message.getInt(44);
		targetInfo = Arrays.copyOfRange(challenge, offset, offset + length);
	}

	/**
	 * AUTHENTICATE_MESSAGE with the LMv2 and NTLMv2 responses and a random session key, which
	 * becomes the exported session key the sealing keys are derived from.
	 */
	public byte[] generateAuthenticateMessage() {
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);
		byte[] randomSessionKey = new byte[16];
		random.nextBytes(randomSessionKey);
		Long time = serverTimestamp();
		return generateAuthenticateMessage(clientChallenge, randomSessionKey, time != null ? time : (System.currentTimeMillis() + FILETIME_EPOCH_DIFF) * 10000L);
	}

	byte[] generateAuthenticateMessage(byte[] clientChallenge, byte[] randomSessionKey, long time) {
		byte[] responseKey = ntowfv2(password, username, domain);
		ByteBuffer temp = ByteBuffer.allocate(28 + targetInfo.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		temp.put((byte) 1).put((byte) 1).put(new byte[6]).putLong(time).put(clientChallenge).put(new byte[4]).put(targetInfo);
		byte[] ntProof = hmacMd5(responseKey, serverChallenge, temp.array());
		byte[] ntResponse = concat(ntProof, temp.array());
		byte[] lmResponse = concat(hmacMd5(responseKey, serverChallenge, clientChallenge), clientChallenge);
		byte[] sessionBaseKey = hmacMd5(responseKey, ntProof);
		// With NTLMv2 the key exchange key is the session base key
		byte[] encryptedSessionKey = new byte[16];
		rc4(sessionBaseKey).processBytes(randomSessionKey, 0, 16, encryptedSessionKey, 0);
		exportedSessionKey = randomSessionKey.clone();
		calculateCipherKeys(exportedSessionKey, true);

		byte[][] fields = { lmResponse, ntResponse, unicode(domain), unicode(username), unicode(workstation), encryptedSessionKey };
		int size = 64;
		for (byte[] field : fields) {
			size += field.length;
		}
		ByteBuffer message = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		message.put(SIGNATURE).putInt(3);
		int offset = 64;
		for (byte[] field : fields) {
			message.putShort((short) field.length).putShort((short) field.length).putInt(offset);
			offset += field.length;
		}
		message.putInt(flags);
		for (byte[] field : fields) {
			message.put(field);
		}
		return message.array();
	}

	public byte[] getExportedSessionKey() {
		return exportedSessionKey;
	}

	public boolean isCipherKeysCalculated() {
		return cipherKeysCalculated;
	}

	/**
	 * Encrypts the message and returns it as WinRM sends it: the signature length (4 bytes,
	 * little endian), the 16-byte signature (version, checksum, sequence number) and the
	 * encrypted message.
	 */
	public byte[] seal(byte[] message) {
		byte[] sealed = new byte[message.length];
		outSealing.processBytes(message, 0, message.length, sealed, 0);
		byte[] signature = signature(outSigningKey, outSealing, outSequence++, message);
		return ByteBuffer.allocate(4 + signature.length + sealed.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(signature.length).put(signature).put(sealed).array();
	}

	/**
	 * Decrypts data laid out as {@link #seal(byte[])} writes it and checks its signature.
	 */
	public byte[] unseal(byte[] data) throws SignatureException {
		if (data.length < 20 || ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0) != 16) {
			throw new SignatureException("Sealed message has no NTLM signature");
		}
		byte[] message = new byte[data.length - 20];
		inSealing.processBytes(data, 20, message.length, message, 0);
		byte[] expected = signature(inSigningKey, inSealing, inSequence++, message);
		if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 4, 20))) {
			throw new SignatureException("NTLM message signature does not match");
		}
		return message;
	}

	/**
	 * Derives the signing and sealing keys of both directions from the exported session key,
	 * for the client side or, when client is false, for the server side.
	 */
	void calculateCipherKeys(byte[] sessionKey, boolean client) {
		String out = client ? "client-to-server" : "server-to-client";
		String in = client ? "server-to-client" : "client-to-server";
		outSigningKey = md5(sessionKey, "session key to " + out + " signing key magic constant\0");
		inSigningKey = md5(sessionKey, "session key to " + in + " signing key magic constant\0");
		outSealing = rc4(md5(sessionKey, "session key to " + out + " sealing key magic constant\0"));
		inSealing = rc4(md5(sessionKey, "session key to " + in + " sealing key magic constant\0"));
		outSequence = 0;
		inSequence = 0;
		cipherKeysCalculated = true;
	}

	static byte[] ntowfv2(char[] password, String username, String domain) {
		byte[] ntHash = digest(new MD4Digest(), unicode(new String(password)));
		return hmacMd5(ntHash, unicode(username.toUpperCase(Locale.ROOT) + domain));
	}

	private Long serverTimestamp() {
		ByteBuffer pairs = ByteBuffer.wrap(targetInfo).order(ByteOrder.LITTLE_ENDIAN);
		while (pairs.remaining() >= 4) {
			int id = pairs.getShort() & 0xffff;
			int length = pairs.getShort() & 0xffff;
			if (id == AV_EOL || pairs.remaining() < length) {
				break;
			}
			if (id == AV_TIMESTAMP && length == 8) {
				return pairs.getLong();
			}
			pairs.position(pairs.position() + length);
		}
		return null;
	}

	private static byte[] signature(byte[] signingKey, RC4Engine sealing, int sequence, byte[] message) {
		byte[] seqNum = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence).array();
		byte[] checksum = new byte[8];
		sealing.processBytes(hmacMd5(signingKey, seqNum, message), 0, 8, checksum, 0);
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).put(checksum).putInt(sequence).array();
	}

	private static RC4Engine rc4(byte[] key) {
		RC4Engine engine = new RC4Engine();
		engine.init(true, new KeyParameter(key));
		return engine;
	}

	private static byte[] hmacMd5(byte[] key, byte[]... parts) {
		HMac mac = new HMac(new MD5Digest());
		mac.init(new KeyParameter(key));
		for (byte[] part : parts) {
			mac.update(part, 0, part.length);
		}
		byte[] result = new byte[mac.getMacSize()];
		mac.doFinal(result, 0);
		return result;
	}

	private static byte[] md5(byte[] key, String constant) {
		return digest(new MD5Digest(), concat(key, constant.getBytes(StandardCharsets.US_ASCII)));
	}

	private static byte[] digest(Digest digest, byte[] data) {
		digest.update(data, 0, data.length);
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	private static byte[] unicode(String text) {
		return text.getBytes(StandardCharsets.UTF_16LE);
	}
}
