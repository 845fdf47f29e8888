package com.fennerix.discovery.probe.wmi.wsman;

import com.fennerix.discovery.probe.wmi.ntlm.NtlmSession;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Creates {@link SpNegoNTLMScheme} instances backed by a {@link JCIFSEngine}
 * that share one NTLM session.
 */
public class SpNegoNTLMSchemeFactory implements AuthSchemeProvider {
    private NtlmSession session;

    public SpNegoNTLMSchemeFactory(NtlmSession session)
    {
        this.session = session;
    }

    public AuthScheme create(final HttpContext context) {
        return new SpNegoNTLMScheme(new JCIFSEngine(session));
    }
}
