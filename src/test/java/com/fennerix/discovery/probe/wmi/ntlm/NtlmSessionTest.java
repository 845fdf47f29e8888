package com.fennerix.discovery.probe.wmi.ntlm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import com.fennerix.discovery.probe.wmi.ntlm.NtlmAuthenticator.ConnectionType;
import com.fennerix.discovery.probe.wmi.ntlm.NtlmAuthenticator.NtlmVersion;

public class NtlmSessionTest {

	/** CHALLENGE_MESSAGE of MS-NLMP 4.2.4.3. */
	private static final byte[] CHALLENGE = Hex.decode("4e544c4d53535000020000000c000c003800000033828ae20123456789abcdef"
			+ "00000000000000002400240044000000060070170000000f53006500720076006500720002000c0044006f006d00610069006e0001000c0053006500720076006500720000000000");

	private static NtlmSession session() {
		NtlmSession session = NtlmAuthenticator.createSession(NtlmVersion.ntlmv2, ConnectionType.connectionOriented, true, null, "Domain", "User", "Password".toCharArray());
		session.generateNegotiateMessage();
		session.processChallengeMessage(CHALLENGE);
		return session;
	}

	/** Payload of the AUTHENTICATE_MESSAGE field whose length and offset start at fieldAt. */
	private static byte[] field(byte[] message, int fieldAt) {
		ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		int offset = buffer.getInt(fieldAt + 4);
		return Arrays.copyOfRange(message, offset, offset + buffer.getShort(fieldAt));
	}

	@Test
	public void authenticateAndSealGiveTheMsNlmpSampleValues() {
		assertArrayEquals(Hex.decode("0c868a403bfd7a93a3001ef22ef02e3f"), NtlmSession.ntowfv2("Password".toCharArray(), "User", "Domain"));
		NtlmSession session = session();
		byte[] authenticate = session.generateAuthenticateMessage(Hex.decode("aaaaaaaaaaaaaaaa"), Hex.decode("55555555555555555555555555555555"), 0);
		assertArrayEquals(Hex.decode("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa"), field(authenticate, 12));
		assertArrayEquals(Hex.decode("68cd0ab851e51c96aabc927bebef6a1c" + "01010000000000000000000000000000aaaaaaaaaaaaaaaa00000000"
				+ "02000c0044006f006d00610069006e0001000c005300650072007600650072000000000000000000"), field(authenticate, 20));
		// RC4 of the random session key under the session base key 8de40ccadbc14a82f15cb0ad0de95ca3
		assertArrayEquals(Hex.decode("c5dad2544fc9799094ce1ce90bc9d03e"), field(authenticate, 52));
		assertArrayEquals(Hex.decode("10000000" + "010000007fb38ec5c55d497600000000" + "54e50165bf1936dc996020c1811b0f06fb5f"),
				session.seal("Plaintext".getBytes(StandardCharsets.UTF_16LE)));
	}

	@Test
	public void sealedMessagesUnsealOnTheOtherSideAndATamperedSignatureIsRefused() throws Exception {
		NtlmSession client = session();
		client.generateAuthenticateMessage();
		NtlmSession server = session();
		server.calculateCipherKeys(client.getExportedSessionKey(), false);
		byte[] request = "<s:Envelope>request</s:Envelope>".getBytes(StandardCharsets.UTF_8);
		byte[] reply = "<s:Envelope>reply</s:Envelope>".getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(request, server.unseal(client.seal(request)));
			assertArrayEquals(reply, client.unseal(server.seal(reply)));
		}
		byte[] tampered = server.seal(reply);
		tampered[8] ^= 1;
		assertThrows(SignatureException.class, () -> client.unseal(tampered));
	}
}
