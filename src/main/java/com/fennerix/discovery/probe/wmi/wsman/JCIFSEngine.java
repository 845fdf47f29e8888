/*
 * Adapts the shared NTLM session to HttpClient's NTLMEngine interface by Base64-encoding the
 * session's negotiate and authenticate messages.
 */
package com.fennerix.discovery.probe.wmi.wsman;

import com.fennerix.discovery.probe.wmi.ntlm.NtlmSession;

import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class JCIFSEngine implements NTLMEngine {

    private NtlmSession session;

    public JCIFSEngine(NtlmSession session) {
        this.session = session;
    }

    public NtlmSession getSession() {
        return session;
    }

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return Base64.encode(session.generateNegotiateMessage());
    }

    /**
     * All credential arguments are ignored. The decoded challenge is processed first, because the
     * authenticate message is built from it.
     */
    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
        session.processChallengeMessage(Base64.decode(challenge));
        return Base64.encode(session.generateAuthenticateMessage());
    }
}
