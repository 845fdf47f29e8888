/*
 * Runs a two-round NTLM exchange inside HTTP Negotiate headers. parseChallenge records what the
 * server sent and moves the state, authenticate turns that state into the next Authorization
 * header through the engine, and isComplete tells HttpClient when the exchange is done. An empty
 * challenge starts or fails the exchange, and a non-empty one is the server's type 2 message. The
 * state lives in the instance, so one scheme object follows one handshake.
 */
package com.fennerix.discovery.probe.wmi.wsman;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.AuthSchemeBase;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;

/**
 * "Negotiate" authentication scheme for Apache HTTP Components Client that
 * runs the NTLM handshake through an {@link NTLMEngine}.
 */
public class SpNegoNTLMScheme extends AuthSchemeBase {

    /** NTLM challenge string. */
    private String challenge;

    /** NTLM authentication engine */
    private final NTLMEngine engine;

    /** Authentication process state */
    private State state;

    public SpNegoNTLMScheme(final NTLMEngine engine) {
        if (engine == null)
        {
            throw new IllegalArgumentException("NTLM engine may not be null");
        }
        this.engine = engine;
        this.state = State.UNINITIATED;
        this.challenge = null;
    }

    public String getSchemeName() {
        return "Negotiate";
    }

    public String getParameter(final String name) {
        // String parameters not supported
        return null;
    }

    public String getRealm() {
        // NTLM does not support the concept of an authentication realm
        return null;
    }

    /**
     * Tells HttpClient the handshake is bound to one connection, so the type 1 and type 3 rounds
     * have to travel on the same connection.
     */
    public boolean isConnectionBased() {
        return true;
    }
    /**
     * Example: the first 401 with a bare "Negotiate" moves UNINITIATED to CHALLENGE_RECEIVED, and
     * a bare "Negotiate" after that gives FAILED. "Negotiate <token>" stores the trimmed token as
     * the type 2 challenge, whatever the state was.
     */
    protected void parseChallenge(
            final CharArrayBuffer buffer,
            int beginIndex, int endIndex) throws MalformedChallengeException {
        String challenge = buffer.substringTrimmed(beginIndex, endIndex);
        if (challenge.length() == 0)
        {
            if (this.state == State.UNINITIATED)
            {
                this.state = State.CHALLENGE_RECEIVED;
            }
            else
            {
                this.state = State.FAILED;
            }
            this.challenge = null;
        }
        else
        {
            this.state = State.MSG_TYPE2_RECEVIED;
            this.challenge = challenge;
        }
    }

    /**
     * In CHALLENGE_RECEIVED or FAILED it emits the type 1 message, so a failed exchange restarts
     * from the beginning; after a type 2 challenge it emits type 3. Any other state throws, for
     * example a second call straight after type 1. The header value is "Negotiate " followed by
     * the engine's Base64 token.
     */
    public Header authenticate(
            final Credentials credentials, final HttpRequest request)
            throws AuthenticationException {
        NTCredentials ntcredentials = null;
        try
        {
            ntcredentials = (NTCredentials) credentials;
        }
        catch (ClassCastException e)
        {
            throw new InvalidCredentialsException(
                    "Credentials cannot be used for NTLM authentication: "
                            + credentials.getClass().getName());
        }
        String response = null;
        if (this.state == State.CHALLENGE_RECEIVED || this.state == State.FAILED)
        {
            response = this.engine.generateType1Msg(ntcredentials.getDomain(),
                    ntcredentials.getWorkstation());
            this.state = State.MSG_TYPE1_GENERATED;
        }
        else if (this.state == State.MSG_TYPE2_RECEVIED)
        {
            response = this.engine.generateType3Msg(ntcredentials.getUserName(),
                    ntcredentials.getPassword(),
                    ntcredentials.getDomain(),
                    ntcredentials.getWorkstation(),
                    this.challenge);
            this.state = State.MSG_TYPE3_GENERATED;
        }
        else
        {
            throw new AuthenticationException("Unexpected state: " + this.state);
        }
        CharArrayBuffer buffer = new CharArrayBuffer(32);
        if (isProxy())
        {
            buffer.append("Proxy-Authorization");
        }
        else
        {
            buffer.append("Authorization");
        }
        buffer.append(": ");
        buffer.append(getSchemeName());
        buffer.append(" ");
        buffer.append(response);
        return new BufferedHeader(buffer);
    }

    /**
     * FAILED counts as complete along with MSG_TYPE3_GENERATED, so HttpClient treats a rejected
     * exchange as finished.
     */
    public boolean isComplete() {
        return this.state == State.MSG_TYPE3_GENERATED || this.state == State.FAILED;
    }

    enum State {
        UNINITIATED,
        CHALLENGE_RECEIVED,
        MSG_TYPE1_GENERATED,
        MSG_TYPE2_RECEVIED,
        MSG_TYPE3_GENERATED,
        FAILED,
    }
}
