// Stands in for the server side of a Windows host's NTLM (MS-NLMP) over HTTP "Negotiate": it answers
// the NEGOTIATE message with a CHALLENGE, checks the NTLMv2 response of the AUTHENTICATE message
// against the host's account, and seals and unseals messages with the exchanged session key.
package windowshost;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

class NtlmServer {
	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
	// UNICODE, REQUEST_TARGET, SIGN, SEAL, NTLM, ALWAYS_SIGN, EXTENDED_SESSIONSECURITY, 128, KEY_EXCH, 56
	private static final int SUPPORTED = 0x1 | 0x4 | 0x10 | 0x20 | 0x200 | 0x8000 | 0x80000 | 0x20000000 | 0x40000000 | 0x80000000;
	// UNICODE, NTLM, TARGET_INFO, VERSION
	private static final int ALWAYS = 0x1 | 0x200 | 0x800000 | 0x2000000;
	private static final int KEY_EXCH = 0x40000000;
	/** SPNEGO NegTokenResp header parts: negState accept-incomplete with the NTLM mechanism, and accept-completed. */
	private static final byte[] INCOMPLETE = { (byte) 0xa0, 3, 0x0a, 1, 1, (byte) 0xa1, 12, 6, 10, 0x2b, 6, 1, 4, 1, (byte) 0x82, 0x37, 2, 2, 10 };
	private static final byte[] COMPLETED = { (byte) 0xa0, 3, 0x0a, 1, 0 };

	private final String computerName;
	private final String domain;
	private final byte[] serverChallenge = new byte[8];
	private byte[] signIn;
	private byte[] signOut;
	private Cipher sealIn;
	private Cipher sealOut;
	private int seqIn;
	private int seqOut;

	NtlmServer(String computerName, String domain) {
		this.computerName = computerName;
		this.domain = domain;
		new SecureRandom().nextBytes(serverChallenge);
	}

	/**
	 * CHALLENGE_MESSAGE for a NEGOTIATE_MESSAGE: the flags both sides support, the target name
	 * and the target info (NetBIOS and DNS names, timestamp).
	 */
	byte[] challenge(byte[] negotiate) {
		// a domain member names its domain, a stand-alone server itself
		boolean member = domain != null && domain.contains(".");
		String nbDomain = member ? domain.substring(0, domain.indexOf('.')).toUpperCase(Locale.ROOT) : computerName;
		int flags = (ByteBuffer.wrap(negotiate).order(ByteOrder.LITTLE_ENDIAN).getInt(12) & SUPPORTED) | ALWAYS | (member ? 0x10000 : 0x20000);
		byte[] target = unicode(nbDomain);
		ByteBuffer info = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		avPair(info, 2, target);
		avPair(info, 1, unicode(computerName));
		avPair(info, 4, unicode(member ? domain : computerName));
		avPair(info, 3, unicode(member ? computerName + "." + domain : computerName));
		info.putShort((short) 7).putShort((short) 8).putLong((System.currentTimeMillis() + 11644473600000L) * 10000L);
		info.putInt(0);
		ByteBuffer message = ByteBuffer.allocate(56 + target.length + info.position()).order(ByteOrder.LITTLE_ENDIAN);
		message.put(SIGNATURE).putInt(2);
		message.putShort((short) target.length).putShort((short) target.length).putInt(56);
		message.putInt(flags).put(serverChallenge).putLong(0);
		message.putShort((short) info.position()).putShort((short) info.position()).putInt(56 + target.length);
		// version 6.3 build 9600, NTLM revision 15
		message.put(new byte[] { 6, 3, (byte) 0x80, 0x25, 0, 0, 0, 15 });
		message.put(target).put(info.array(), 0, info.position());
		return message.array();
	}

	/**
	 * Checks the NTLMv2 response of an AUTHENTICATE_MESSAGE against the account and, when it
	 * matches, derives the session's signing and sealing keys.
	 */
	boolean authenticate(byte[] authenticate, String user, String password) throws GeneralSecurityException {
		ByteBuffer message = ByteBuffer.wrap(authenticate).order(ByteOrder.LITTLE_ENDIAN);
		byte[] ntResponse = field(message, 20);
		String userDomain = new String(field(message, 28), StandardCharsets.UTF_16LE);
		String userName = new String(field(message, 36), StandardCharsets.UTF_16LE);
		byte[] encryptedKey = field(message, 52);
		int flags = message.getInt(60);
		if (ntResponse.length <= 24 || !userName.equalsIgnoreCase(user)) {
			return false;
		}
		MD4Digest md4 = new MD4Digest();
		byte[] ntHash = new byte[16];
		byte[] pass = unicode(password);
		md4.update(pass, 0, pass.length);
		md4.doFinal(ntHash, 0);
		byte[] responseKey = hmacMd5(ntHash, unicode(userName.toUpperCase(Locale.ROOT) + userDomain));
		byte[] ntProof = hmacMd5(responseKey, serverChallenge, Arrays.copyOfRange(ntResponse, 16, ntResponse.length));
		if (!MessageDigest.isEqual(ntProof, Arrays.copyOf(ntResponse, 16))) {
			return false;
		}
		byte[] sessionKey = hmacMd5(responseKey, ntProof);
		if ((flags & KEY_EXCH) != 0 && encryptedKey.length == 16) {
			sessionKey = rc4(sessionKey).update(encryptedKey);
		}
		signIn = md5(sessionKey, "session key to client-to-server signing key magic constant\0");
		signOut = md5(sessionKey, "session key to server-to-client signing key magic constant\0");
		sealIn = rc4(md5(sessionKey, "session key to client-to-server sealing key magic constant\0"));
		sealOut = rc4(md5(sessionKey, "session key to server-to-client sealing key magic constant\0"));
		return true;
	}

	/**
	 * Sealed message as WinRM frames it: signature length (4 bytes, little endian), the 16-byte
	 * signature, the encrypted message.
	 */
	byte[] seal(byte[] data) throws GeneralSecurityException {
		byte[] sealed = sealOut.update(data);
		byte[] signature = signature(signOut, sealOut, seqOut++, data);
		return ByteBuffer.allocate(4 + 16 + sealed.length).order(ByteOrder.LITTLE_ENDIAN).putInt(16).put(signature).put(sealed).array();
	}

	byte[] unseal(byte[] data) throws GeneralSecurityException, IOException {
		if (data.length < 20 || ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0) != 16) {
			throw new IOException("Sealed message without NTLM signature");
		}
		byte[] message = sealIn.update(data, 20, data.length - 20);
		if (message == null) {
			message = new byte[0];
		}
		if (!MessageDigest.isEqual(signature(signIn, sealIn, seqIn++, message), Arrays.copyOfRange(data, 4, 20))) {
			throw new IOException("NTLM signature does not match");
		}
		return message;
	}

	/**
	 * The NTLM message inside a SPNEGO token (NegTokenInit or NegTokenResp): the OCTET STRING that
	 * holds "NTLMSSP\0".
	 */
	static byte[] unwrapSpnego(byte[] token) {
		int at = indexOf(token, SIGNATURE);
		int length = -1;
		if (at >= 2 && token[at - 2] == 4 && token[at - 1] >= 0) {
			length = token[at - 1];
		} else if (at >= 3 && token[at - 3] == 4 && token[at - 2] == (byte) 0x81) {
			length = token[at - 1] & 0xff;
		} else if (at >= 4 && token[at - 4] == 4 && token[at - 3] == (byte) 0x82) {
			length = ((token[at - 2] & 0xff) << 8) | (token[at - 1] & 0xff);
		}
		return length < 0 ? null : Arrays.copyOfRange(token, at, at + length);
	}

	/**
	 * SPNEGO NegTokenResp: accept-incomplete with the NTLM challenge, or accept-completed.
	 */
	static byte[] wrapSpnego(byte[] ntlm) {
		byte[] body = ntlm == null ? COMPLETED : concat(INCOMPLETE, der(0xa2, der(4, ntlm)));
		return der(0xa1, der(0x30, body));
	}

	private static byte[] signature(byte[] signingKey, Cipher sealing, int sequence, byte[] message) throws GeneralSecurityException {
		byte[] seqNum = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence).array();
		byte[] checksum = sealing.update(hmacMd5(signingKey, seqNum, message), 0, 8);
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).put(checksum).putInt(sequence).array();
	}

	private static byte[] field(ByteBuffer message, int position) {
		int length = message.getShort(position) & 0xffff;
		int offset = message.getInt(position + 4);
		return Arrays.copyOfRange(message.array(), offset, offset + length);
	}

	private static void avPair(ByteBuffer info, int id, byte[] value) {
		info.putShort((short) id).putShort((short) value.length).put(value);
	}

	private static byte[] der(int tag, byte[] content) {
		byte[] length = content.length < 0x80 ? new byte[] { (byte) content.length }
				: content.length < 0x100 ? new byte[] { (byte) 0x81, (byte) content.length }
				: new byte[] { (byte) 0x82, (byte) (content.length >> 8), (byte) content.length };
		return concat(concat(new byte[] { (byte) tag }, length), content);
	}

	private static Cipher rc4(byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return cipher;
	}

	private static byte[] hmacMd5(byte[] key, byte[]... parts) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		for (byte[] part : parts) {
			mac.update(part);
		}
		return mac.doFinal();
	}

	private static byte[] md5(byte[] key, String constant) throws GeneralSecurityException {
		return MessageDigest.getInstance("MD5").digest(concat(key, constant.getBytes(StandardCharsets.US_ASCII)));
	}

	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		return -1;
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
