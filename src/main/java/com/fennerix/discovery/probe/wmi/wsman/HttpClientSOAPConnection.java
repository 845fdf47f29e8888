/*
 * Sends SOAP messages to a WS-Management endpoint as HTTP POST requests through Apache HttpClient,
 * and answers Negotiate challenges with an NTLM session that this class creates and shares with
 * the authentication scheme. The constructor builds the client, the session and the auth registry.
 * Authentication needs credentials registered for the target host through addNTCredential, because
 * the scheme accepts only NTCredentials. call runs connect once so the handshake can finish. It
 * then serializes the request and, when encryption is on and the session has cipher keys, seals it
 * as a multipart/encrypted body; on the way back decryptData unseals the reply, using
 * readNameValuePair to walk the part headers. One client, one context and one session serve every
 * request until close.
 */
package com.fennerix.discovery.probe.wmi.wsman;

import com.fennerix.discovery.probe.wmi.ntlm.NtlmAuthenticator;
import com.fennerix.discovery.probe.wmi.ntlm.NtlmSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URI;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.login.LoginException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class HttpClientSOAPConnection extends SOAPConnection {

    /**
     * The socket timeout is the longest wait for data on an open connection, so a reply may pause
     * up to 5 minutes between packets before the read fails; the connect timeout only bounds
     * opening the socket.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000; // 10 seconds
    private static final int SOCKET_TIMEOUT = 5 * 60 * 1000; // 5 minutes
    /**
     * Used for unencrypted request bodies; encrypted bodies carry the same type and charset inside
     * their OriginalContent part header instead.
     */
    private static final ContentType CONTENT_TYPE = ContentType.create("application/soap+xml", "UTF-8");
    static {
        // Registered once when the class loads, so the provider is already in the JCA provider
        // list before any constructor builds an NTLM session.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Empty until addNTCredential fills it; HttpClient looks up credentials here before it asks
     * the Negotiate scheme to authenticate.
     */
    private final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    private final MessageFactory messageFactory;
    private final CloseableHttpClient httpClient;
    private final HttpContext httpContext;
    /**
     * Shared with every scheme instance that the negotiate registry creates, so the keys set up
     * during the handshake are the ones that seal and unseal use in this class.
     */
    private NtlmSession session;
    private boolean useNTLMEncryption;

    /**
     * Set by connect unless the probe POST ended in 401; while it is false, each call runs connect
     * again first.
     */
    private boolean connected = false;

    public HttpClientSOAPConnection(MessageFactory messageFactory, String domain, String username, String password, boolean useNTLMEncryption, boolean trustAllCertificates) {
        this.messageFactory = messageFactory;
        this.useNTLMEncryption = useNTLMEncryption;
        // An NTLMv2 connection-oriented session; a null password is passed on as null rather than
        // as an empty array, and the encryption flag goes to the session as well as to the field.
        session = NtlmAuthenticator.createSession(NtlmAuthenticator.NtlmVersion.ntlmv2, NtlmAuthenticator.ConnectionType.connectionOriented, useNTLMEncryption, null, domain, username, password != null ? password.toCharArray() : null);
        SpNegoNTLMSchemeFactory negotiateSchemeFactory = new SpNegoNTLMSchemeFactory(session);
        // Only "negotiate" is registered, so the client can answer only Negotiate challenges, each
        // through a new SpNegoNTLMScheme over this one session.
        Registry authSchemeRegistry = RegistryBuilder
                .<AuthSchemeProvider>create()
                .register("negotiate", negotiateSchemeFactory)
                .build();
        HttpClientBuilder httpClientBuilder = HttpClientBuilder
                .create()
                .setDefaultCredentialsProvider(credentialsProvider)
                .setDefaultAuthSchemeRegistry(authSchemeRegistry);
        // Plain http is always registered; https gets a socket factory only in the branch below,
        // so without it an https URI has no registered scheme.
        RegistryBuilder<ConnectionSocketFactory> connSocketFactory = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (trustAllCertificates) {
            try
            {
                SSLContext ctx = SSLContext.getInstance("SSL"); // use always SSL
                ctx.init(null, new TrustManager[]{ new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() { return null;}
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                }}, new SecureRandom());

                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) { return true; }
                };

                connSocketFactory.register("https", new SSLConnectionSocketFactory(ctx, allHostsValid));
            }
            catch (Exception e)
            {
                Logger.getLogger(getClass()).debug("Failed to register SSL connection socket factory", e);
            }
        }
        // A basic manager holds a single connection, which suits the connection-bound NTLM
        // handshake, but each response entity must be consumed or closed before the next request
        // can take that connection.
        BasicHttpClientConnectionManager basicConnectionManager = new BasicHttpClientConnectionManager(connSocketFactory.build());
        httpClientBuilder.setConnectionManager(basicConnectionManager);
        httpClientBuilder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build());
        httpClient = httpClientBuilder.build();
        // One context is reused for every execute, so the authentication state HttpClient keeps in
        // it carries over from the handshake to later requests.
        httpContext = new HttpClientContext();
    }

    /**
     * Scopes the credentials to the URI's host, port and scheme, with any realm and any auth
     * scheme. The NTLM engine ignores these values and answers from the session built in the
     * constructor, but the Negotiate scheme still needs an NTCredentials entry before it can
     * proceed.
     */
    public void addNTCredential(URI uri, String domain, String username, String password) {
        NTCredentials ntCredentials = new NTCredentials(username, password, null, domain);
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        AuthScope httpAuthScope = new AuthScope(httpHost, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
        credentialsProvider.setCredentials(httpAuthScope, ntCredentials);
    }

    /**
     * Reads one header line a byte at a time without reading ahead, so the stream stays positioned
     * just after the line for the binary payload that follows. It returns null for a blank CRLF
     * line and splits other lines at the first ": ". A line with no separator gives a pair with an
     * empty name, e.g. "--Encrypted Boundary\r\n" gives ("", "--Encrypted Boundary"). End of
     * stream throws.
     */
    static BasicNameValuePair readNameValuePair(InputStream stream) throws IOException {
        StringBuffer line = new StringBuffer();

        boolean crFound = false;
        boolean closeFound = false;
        do
        {
            int value;

            value = stream.read();
            switch (value) {
                // A CR counts toward a blank line only when nothing has been collected yet; inside
                // a line it is dropped, so the returned text never ends in CR.
                case '\r':
                    if (line.length() == 0)
                    {
                        crFound = true;
                    }
                    break;
                case -1:
                    throw new IOException("Connection was closed!");
                case '\n':
                    if (crFound)
                    {
                        // Blank line ends the header block
                        return null;
                    }
                    else if (line.length() > 0)
                    {
                        int seperator = line.indexOf(": ");
                        if (seperator == -1)
                        {
                            return new BasicNameValuePair("", line.toString());
                        }
                        else
                        {
                            return new BasicNameValuePair(line.substring(0, seperator), line.substring(seperator + 2));
                        }
                    }
                    // A line feed on an empty line is kept as part of the next line
                    line.append((char)value);
                    break;
                default:
                    crFound = false;
                    line.append((char)value);
                    break;
            }
        }
        while (!closeFound);
        throw new ProtocolException("Failed to parse header from " + line.toString());
    }

    /**
     * Checks that the response is multipart/encrypted with the SPNEGO session protocol and finds
     * its boundary. It then skips the part headers up to the second delimiter, reads the binary
     * part, strips the closing delimiter and unseals what remains with the shared session. Any
     * departure from the layout that encryptData writes raises IOException.
     */
    private byte[] decryptData(HttpResponse response, InputStream content) throws IOException, SignatureException {
        Header[] contentTypeHeader = response.getHeaders("Content-Type");
        if (contentTypeHeader != null && contentTypeHeader.length > 0)
        {
            String contentType = contentTypeHeader[0].getValue();
            // The content type is available
            StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
            // Only the first ';' token is compared, and exactly, so a media type with extra
            // whitespace or different case is reported as not encrypted.
            if ("multipart/encrypted".equals(tokenizer.nextToken()))
            {
                // Encrypted request
                String boundary = null;
                while (tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();
                    int equPos = token.indexOf("=");
                    if (equPos != -1)
                    {
                        String key = token.substring(0, equPos);
                        String value = token.substring(equPos + 1);
                        // Quoted parameter values lose their surrounding quotes, e.g.
                        // boundary="Encrypted Boundary" gives Encrypted Boundary.
                        if (value.startsWith("\"") && value.endsWith("\""))
                        {
                            value = value.substring(1, value.length() - 1);
                        }
                        if ("protocol".equalsIgnoreCase(key) && !"application/HTTP-SPNEGO-session-encrypted".equals(value))
                        {
                            throw new IOException("Unknown encryption protocol: " + value);
                        }
                        else if ("boundary".equalsIgnoreCase(key))
                        {
                            boundary = value;
                        }
                    }
                }
                if (boundary == null)
                {
                    throw new IOException("No boundary specified for multipart message");
                }
                // Read the header lines byte by byte up to the second boundary delimiter
                StringBuffer delimiter = new StringBuffer("--").append(boundary);
                BasicNameValuePair line;
                boolean delimiterFound = false;
                while ((line = readNameValuePair(content)) != null)
                {
                    if (!line.getValue().equals(delimiter.toString()))
                    {
                        if ("Content-Type".equalsIgnoreCase(line.getName()))
                        {
                            if (!"application/HTTP-SPNEGO-session-encrypted".equals(line.getValue()))
                            {
                                throw new IOException("Unknown Content-Type: " + line.toString());
                            }
                        }
                        else if ("OriginalContent".equalsIgnoreCase(line.getName()))
                        {
                            StringTokenizer tok2 = new StringTokenizer(line.getValue(), ";");
                            String type = null;
                            int length = 0;
                            while (tok2.hasMoreTokens())
                            {
                                String token = tok2.nextToken();
                                int equPos = token.indexOf("=");
                                if (equPos != -1)
                                {
                                    String key = token.substring(0, equPos);
                                    String value = token.substring(equPos + 1);
                                    if (value.startsWith("\"") && value.endsWith("\""))
                                    {
                                        value = value.substring(1, value.length() - 1);
                                    }
                                    if ("type".equalsIgnoreCase(key))
                                    {
                                        type = value;
                                    }
                                    else if ("charset".equalsIgnoreCase(key))
                                    {
                                        // charset is ignored
                                    }
                                    else if ("length".equalsIgnoreCase(key))
                                    {
                                        length = Integer.parseInt(value);
                                    }
                                }
                            }
                        }
                    }
                    else if (delimiterFound)
                    {
                        // The second delimiter precedes the encrypted payload
                        break;
                    }
                    else
                    {
                        delimiterFound = true;
                    }
                }
                // The loop ends either at the second delimiter or at a blank line. In both cases
                // the next line has to be the octet-stream part header, followed directly by the
                // sealed bytes with no blank line between them.
                line = readNameValuePair(content);
                if ("Content-Type".equalsIgnoreCase(line.getName()) && "application/octet-stream".equals(line.getValue()))
                {
                    // Read the rest of the body, which ends with the closing delimiter
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int read;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; the whole remaining
                    // body, closing delimiter included, is held in memory.
                    while ((read = content.read(buffer)) > 0)
                    {
                        bos.write(buffer, 0, read);
                    }
                    byte[] data = bos.toByteArray();
                    // The payload must end with the delimiter plus "--\r\n". For "Encrypted
                    // Boundary" that is the 24-byte "--Encrypted Boundary--\r\n", so a 100-byte
                    // remainder leaves bytes 0 to 75 for unseal, and a remainder under 24 bytes is
                    // rejected.
                    byte[] signature = new StringBuffer(delimiter).append("--\r\n").toString().getBytes("US-ASCII");
                    int offset = data.length - signature.length;
                    if (offset < 0)
                    {
                        throw new IOException("Data shorter than barrier");
                    }
                    if (!Arrays.equals(signature, Arrays.copyOfRange(data, offset, data.length)))
                    {
                        throw new IOException("Data not terminated with barrier");
                    }
                    // Only unseal can raise the declared SignatureException here; call turns it
                    // into a SOAPException.
                    return session.unseal(Arrays.copyOfRange(data, 0, offset));
                }
                else
                {
                    throw new IOException("Unexpected line: " + line.toString());
                }
            }
            else
            {
                throw new IOException("Not encrypted content: " + contentType);
            }
        }
        else
        {
            throw new IOException("Content-Type header is missing from response");
        }
    }

    /**
     * Wraps the serialized SOAP bytes in the multipart layout that decryptData reads back: a
     * delimiter, the SPNEGO Content-Type and OriginalContent headers, a second delimiter, the
     * octet-stream header, the sealed bytes, then the closing delimiter. The boundary text must
     * stay identical to the one declared in the request content type built in call.
     */
    private byte[] encryptData(ByteArrayOutputStream data) throws UnsupportedEncodingException, IOException {
        StringBuffer originalContent = new StringBuffer("OriginalContent: type=");
        originalContent.append("application/soap+xml;charset=UTF-8");
        // Length is the plaintext size before sealing, e.g. a 512-byte envelope gives
        // ";Length=512".
        originalContent.append(";Length=").append(Integer.toString(data.size())).append("\r\n");
        ByteArrayOutputStream sealedData = new ByteArrayOutputStream();
        try
        {
            sealedData.write("--Encrypted Boundary\r\n".getBytes("US-ASCII"));
            sealedData.write("Content-Type: application/HTTP-SPNEGO-session-encrypted\r\n".getBytes("US-ASCII"));
            sealedData.write(originalContent.toString().getBytes("US-ASCII"));
            sealedData.write("--Encrypted Boundary\r\n".getBytes("US-ASCII"));
            sealedData.write("Content-Type: application/octet-stream\r\n".getBytes("US-ASCII"));
            // The sealed bytes follow the part header with no blank line, and the closing
            // delimiter follows them directly, which is the trailer decryptData checks for.
            sealedData.write(session.seal(data.toByteArray()));
            sealedData.write("--Encrypted Boundary--\r\n".getBytes("US-ASCII"));
            return sealedData.toByteArray();
        }
        finally
        {
            sealedData.close();
        }
    }

    /**
     * Sends a POST with no body, so HttpClient can meet the server's Negotiate challenge and run
     * the NTLM exchange through the shared session before any real body is sent. A final 401
     * leaves connected false. A null response or a missing status line still counts as connected.
     */
    public void connect(URI uri) throws SOAPException {
        try
        {
            HttpResponse response = httpClient.execute(new HttpPost(uri), httpContext);
            if (response == null || response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 401)
            {
                connected = true;
            }
            if (response != null)
            {
                // Consuming the entity releases the single managed connection so the next request
                // can take the same connection.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
        catch(IOException e)
        {
            throw new SOAPException("Failed to connect", e);
        }
    }

    /**
     * Connects on first use so the session can have cipher keys before the body is built.
     * Encryption is applied only when the flag is set and the keys exist; otherwise the envelope
     * goes out as plain application/soap+xml. A 401 becomes a SOAPException wrapping a
     * LoginException. Other 4xx and 5xx statuses are only logged, and their body is still parsed.
     * With encryption on, every reply goes through decryptData.
     */
    @Override
    public SOAPMessage call(SOAPMessage request, Object urio) throws SOAPException {
        if (!(urio instanceof URI))
        {
            throw new IllegalArgumentException("Only supports URI as 'to' type");
        }
        URI uri = (URI) urio;
        if (!connected)
        {
            connect(uri);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            request.writeTo(data);

        }
        catch(IOException e)
        {
            throw new SOAPException(e);
        }

        HttpPost httpPost = new HttpPost(uri);
        if (useNTLMEncryption && session.isCipherKeysCalculated())
        {
            // The boundary parameter here must match the literal "Encrypted Boundary" that
            // encryptData writes into the body.
            ContentType contentType = ContentType.create("multipart/encrypted").withParameters(new BasicNameValuePair("protocol", "application/HTTP-SPNEGO-session-encrypted"), new BasicNameValuePair("boundary", "Encrypted Boundary"));
            try
            {
                httpPost.setEntity(new ByteArrayEntity(encryptData(data), contentType));
            }
            catch(Exception e)
            {
                throw new RuntimeException("Failed to encrypt data", e);
            }
        }
        else
        {
            httpPost.setEntity(new ByteArrayEntity(data.toByteArray(), CONTENT_TYPE));
        }
        InputStream content = null;
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpPost, httpContext);
            if (response != null && response.getStatusLine() != null) {
                if (response.getStatusLine().getStatusCode() == 401) {
                    String text = "Unspecific Access denied";
                    if (response.getStatusLine().getReasonPhrase() != null && !response.getStatusLine().getReasonPhrase().isEmpty()) {
                        text = response.getStatusLine().getReasonPhrase();
                    }
                    // The entity is consumed before throwing, so the single managed connection is
                    // released and does not block a later request.
                    EntityUtils.consumeQuietly(response.getEntity());
                    throw new SOAPException("HTTP " + response.getStatusLine().getStatusCode() + ": " + text, new LoginException("HTTP " + response.getStatusLine().getStatusCode() + ": " + text));
                } else if (response.getStatusLine().getStatusCode() >= 400) {
                    String text = "Unspecific reason";
                    if (response.getStatusLine().getReasonPhrase() != null && !response.getStatusLine().getReasonPhrase().isEmpty()) {
                        text = response.getStatusLine().getReasonPhrase();
                    }
                    Logger.getLogger(getClass()).warn("Error: " + response.getStatusLine().getStatusCode() + ": " + text);
                }
            }
        } catch (IOException e1) {
            throw new SOAPException("Failed to send request", e1);
        }
        try {
            content = response.getEntity().getContent();
            if (useNTLMEncryption) {
                content = new ByteArrayInputStream(decryptData(response, content));
            }
        } catch (IOException e) {
            // Response headers are gathered into the message to show what the server sent when the
            // content could not be read or decrypted.
            List<String> headers = new ArrayList<String>();
            if (response != null && response.getAllHeaders() != null) {
                for (Header header : response.getAllHeaders()) {
                    headers.add(header.getName() + "=" + header.getValue());
                }
            }
            throw new SOAPException("Failed to receive response: " + e.getMessage() + ", Status: " + response.getStatusLine().getStatusCode() + ", Headers: " + headers);
        } catch (SignatureException e) {
            throw new SOAPException("Failed to decrypt response", e);
        }
        try {
            return messageFactory.createMessage(null, content);
        }
        catch(IOException e)
        {
            throw new SOAPException("Failed to receive response", e);
        }
        finally
        {
            try {
                // For plain replies, closing the content stream ends the entity and frees the
                // single connection for the next call; encrypted replies were already read to the
                // end in decryptData.
                content.close();
            }
            catch(IOException ex) {}
        }
    }

    @Override
    public void close() throws SOAPException {
        try {
            // Closing the client also shuts down its connection manager, so later calls on this
            // object cannot send requests.
            httpClient.close();
        }
        catch (IOException e)
        {
            throw new SOAPException(e);
        }
    }
}
