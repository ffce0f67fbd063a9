/*
 * Talks to one SM-DP+ over HTTPS by posting JSON bodies to the ES9+ paths and returning the parsed
 * reply tree. The constructor cuts the address down to a bare host. It builds one HttpClient whose
 * TLS context accepts a server chain if either the JVM default trust store or the certificates in
 * the bundled gsma-ci-roots.pem resource accept it. Each request method builds a small body and
 * goes through post, which throws an LpacException on a non-2xx status or on a header status that
 * does not start with 'Executed'. handleNotification uses postRaw to a separately given host and
 * drops every error. b64Field then pulls base64 fields out of those replies.
 */
package systems.oblazo.jsimmanager.lpa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * ES9+ client, the REST/JSON channel the LPAd uses to talk to the operator's SM-DP+
 * (as opposed to the ES10 channel it uses to talk to the local eUICC).
 *
 * <p>All binary fields are base64. Method paths:
 * {@code /gsma/rsp2/es9plus/initiateAuthentication | authenticateClient |
 * getBoundProfilePackage | cancelSession | handleNotification}.
 */
public final class Es9Client {

    /**
     * One shared mapper builds every request body and parses every reply.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient http;
    /**
     * The same bare host is also sent as the smdpAddress field of initiateAuthentication.
     */
    private final String smdp; // bare host, scheme and path stripped

    public Es9Client(String smdpAddress) {
        // A null address becomes an empty host instead of throwing here.
        this.smdp = stripScheme(smdpAddress);
        // Trust the union of the JVM defaults and the bundled GSMA CI roots.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .sslContext(rspSslContext())
                .build();
    }

    /** The bare SM-DP+ host this client talks to. */
    public String address() {
        return smdp;
    }

    public JsonNode initiateAuthentication(String euiccChallengeB64, String euiccInfo1B64) throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.put("smdpAddress", smdp);
        body.put("euiccChallenge", euiccChallengeB64);
        body.put("euiccInfo1", euiccInfo1B64);
        // The whole reply tree is returned, header included, and callers pick their fields from
        // it.
        return post(smdp, "/gsma/rsp2/es9plus/initiateAuthentication", body);
    }

    public JsonNode authenticateClient(String transactionId, String authenticateServerResponseB64) throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.put("transactionId", transactionId);
        body.put("authenticateServerResponse", authenticateServerResponseB64);
        return post(smdp, "/gsma/rsp2/es9plus/authenticateClient", body);
    }

    /**
     * This has the same shape as authenticateClient: a transaction id plus one base64 eUICC
     * response.
     */
    public JsonNode getBoundProfilePackage(String transactionId, String prepareDownloadResponseB64) throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.put("transactionId", transactionId);
        body.put("prepareDownloadResponse", prepareDownloadResponseB64);
        return post(smdp, "/gsma/rsp2/es9plus/getBoundProfilePackage", body);
    }

    public JsonNode cancelSession(String transactionId, String cancelSessionResponseB64) throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.put("transactionId", transactionId);
        body.put("cancelSessionResponse", cancelSessionResponseB64);
        return post(smdp, "/gsma/rsp2/es9plus/cancelSession", body);
    }

    /**
     * Forward the eUICC's {@code PendingNotification} to the given host. Best effort: any
     * failure is swallowed.
     */
    public void handleNotification(String host, String pendingNotificationB64) throws Exception {
        ObjectNode body = JSON.createObjectNode();
        body.put("pendingNotification", pendingNotificationB64);
        try {
            // This goes through postRaw, not post, so neither the HTTP status nor the JSON header
            // is checked. The host is stripped like the constructor's address, so it may be given
            // as a URL.
            postRaw(stripScheme(host), "/gsma/rsp2/es9plus/handleNotification", body);
        } catch (Exception ignore) {
            // best effort
        }
    }

    // ------------------------------------------------------------------ internals

    private JsonNode post(String host, String path, ObjectNode body) throws Exception {
        HttpResponse<String> resp = postRaw(host, path, body);
        // Integer division groups the status by hundreds: 200 and 204 give 2 and pass, while 404
        // gives 4 and is thrown with at most 300 characters of the body.
        if (resp.statusCode() / 100 != 2) {
            throw new LpacException("SM-DP+ HTTP " + resp.statusCode() + " on " + path + ": " + brief(resp.body()));
        }
        // A 2xx body that is not JSON makes readTree throw its own parse exception.
        JsonNode root = JSON.readTree(resp.body());
        // ES9+ wrap result in { "header": { "functionExecutionStatus": {...} }, ...payload }
        JsonNode fes = root.path("header").path("functionExecutionStatus");
        String status = fes.path("status").asText("");
        // A missing header or status gives an empty string and is accepted. Only a present status
        // that does not start with 'Executed' fails, and it reports subject and reason codes, or
        // '?' where they are absent.
        if (!status.isEmpty() && !status.startsWith("Executed")) {
            JsonNode scd = fes.path("statusCodeData");
            throw new LpacException("SM-DP+ rejected " + path + ": "
                    + scd.path("subjectCode").asText("?") + "/" + scd.path("reasonCode").asText("?")
                    + " " + scd.path("message").asText(""));
        }
        return root;
    }

    private HttpResponse<String> postRaw(String host, String path, ObjectNode body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://" + host + path))
                // Identify as a GSMA RSP LPAd.
                .header("User-Agent", "gsma-rsp-lpad")
                .header("X-Admin-Protocol", "gsma/rsp/v2.2.2")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(90))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
        // This blocks until the reply arrives or the 90-second request timeout ends; connecting
        // has its own 20-second limit.
        return http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** Extract a base64 field, whitespace-stripped. */
    public static String b64Field(JsonNode root, String field) throws Exception {
        // get returns null for an absent field, and a JSON null arrives as a null node; both count
        // as missing.
        JsonNode n = root.get(field);
        if (n == null || n.isNull()) {
            throw new LpacException("SM-DP+ response missing '" + field + "'");
        }
        // Line breaks and spaces inside the base64 text are removed, so 'QUJD\nREVG' becomes
        // 'QUJDREVG'.
        return n.asText().replaceAll("\\s+", "");
    }

    private static String stripScheme(String addr) {
        String h = addr == null ? "" : addr.trim();
        int i = h.indexOf("://");
        if (i >= 0) {
            h = h.substring(i + 3);
        }
        int slash = h.indexOf('/');
        if (slash >= 0) {
            h = h.substring(0, slash);
        }
        return h;
    }

    private static String brief(String s) {
        if (s == null) {
            return "";
        }
        // Long bodies are cut to 300 characters plus an ellipsis so the exception message stays
        // short.
        return s.length() > 300 ? s.substring(0, 300) + "\u2026" : s;
    }

    /**
     * An {@link SSLContext} that trusts a chain if EITHER the JVM's default roots OR the
     * bundled GSMA CI roots vouch for it. Falls back to plain JVM defaults if the bundled store
     * can't load.
     */
    private static SSLContext rspSslContext() {
        try {
            // A null key store makes the factory use the JVM's default trust source.
            X509TrustManager jre = trustManager(null); // JVM cacerts
            X509TrustManager gsma = trustManager(gsmaCiKeyStore());
            // The JVM manager comes first, which also makes it the one used for client checks.
            X509TrustManager composite = new CompositeTrustManager(jre, gsma);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { composite }, null);
            return ctx;
        } catch (Exception e) {
            // Failures such as a missing or unreadable PEM resource land here, and the default
            // context does not include the bundled roots.
            try {
                return SSLContext.getDefault();
            } catch (Exception ignore) {
                throw new IllegalStateException("Cannot initialise TLS context", e);
            }
        }
    }

    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialised with the bundled store, the manager trusts only the certificates loaded from
        // the PEM file.
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager x509) {
                return x509;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    private static KeyStore gsmaCiKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which is then filled from the PEM file.
        ks.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int i = 0;
        // The resource name is resolved relative to this class's package.
        try (var in = Es9Client.class.getResourceAsStream("gsma-ci-roots.pem")) {
            if (in == null) {
                throw new IllegalStateException("Bundled gsma-ci-roots.pem not found on classpath");
            }
            // Every certificate in the PEM stream gets an alias numbered from zero, so aliases
            // never collide.
            for (var c : cf.generateCertificates(in)) {
                ks.setCertificateEntry("gsma-ci-" + (i++), c);
            }
        }
        return ks;
    }

    /** Accepts a server chain if ANY of the delegates trusts it (logical OR across trust roots). */
    private static final class CompositeTrustManager implements X509TrustManager {
        private final X509TrustManager[] delegates;
        private final X509Certificate[] issuers;

        /**
         * The delegates' accepted issuers are gathered once here, and the combined array stays
         * fixed for the life of the manager.
         */
        CompositeTrustManager(X509TrustManager... delegates) {
            this.delegates = delegates;
            List<X509Certificate> all = new ArrayList<>();
            for (X509TrustManager d : delegates) {
                for (X509Certificate c : d.getAcceptedIssuers()) {
                    all.add(c);
                }
            }
            this.issuers = all.toArray(new X509Certificate[0]);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Delegates are tried in order and the first success returns. When every delegate
            // rejects, the last one's exception is rethrown, which here is the GSMA store's
            // reason.
            CertificateException last = null;
            for (X509TrustManager d : delegates) {
                try {
                    d.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException ce) {
                    last = ce;
                }
            }
            // The fallback message appears only when there are no delegates.
            throw last != null ? last : new CertificateException("No trust manager accepted the chain");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked by the first delegate alone, which here is the JVM default
            // manager.
            delegates[0].checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The internal array itself is returned, holding the issuers from both stores.
            return issuers;
        }
    }
}
