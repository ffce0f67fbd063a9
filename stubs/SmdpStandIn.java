/*
 * STAND-IN for an operator's SM-DP+ (ES9+ over HTTPS), which can't be had here. It serves the
 * five POSTs Es9Client sends, on localhost, for the profiles listed in stubs/smdp-profiles.csv,
 * and prints one line per request. It holds no GSMA certificates: signatures, certificates and
 * the protected profile data are random bytes, and it verifies no eUICC signature. Its TLS key
 * comes from stubs/setup (stubs/tls/smdp.p12).
 * Run: java -cp target/jsimmanager.jar stubs/SmdpStandIn.java [port, default 8443]
 */
package systems.oblazo.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import systems.oblazo.jsimmanager.lpa.Hex;
import systems.oblazo.jsimmanager.lpa.Tlv;

/** An SM-DP+ on localhost that hands out the profiles of a small table. */
public final class SmdpStandIn implements Closeable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] EVENTS = {"install", "enable", "disable", "delete"};

    private record Offer(String matchingId, String iccid, String provider, String name, int profileClass,
                         String confirmationCode) {}

    /** One download: opened by initiateAuthentication, bound to an offer by authenticateClient. */
    private static final class Session {
        byte[] serverChallenge;
        Offer offer;
    }

    /** A refusal, answered as functionExecutionStatus "Failed". */
    private static final class Refused extends Exception {
        final String subjectCode, reasonCode;

        Refused(String subjectCode, String reasonCode, String message) {
            super(message);
            this.subjectCode = subjectCode;
            this.reasonCode = reasonCode;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Offer> offers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final String address;

    private SmdpStandIn(HttpsServer server, List<String> profileLines) {
        for (String line : profileLines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            offers.put(f[0], new Offer(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), f[5]));
        }
        this.server = server;
        this.address = "localhost:" + server.getAddress().getPort();
        server.createContext("/gsma/rsp2/es9plus/", this::handle);
    }

    /** Starts serving HTTPS on localhost:{@code port} (0 picks a free port). */
    public static SmdpStandIn start(int port, Path keyStore, String password, Path profiles) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        SmdpStandIn smdp = new SmdpStandIn(server, Files.readAllLines(profiles));
        server.start();
        return smdp;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        SmdpStandIn smdp = start(port, Path.of("stubs/tls/smdp.p12"), "changeit", Path.of("stubs/smdp-profiles.csv"));
        System.out.println("SM-DP+ stand-in on https://" + smdp.address() + " offers " + smdp.offers.keySet());
    }

    /** host:port, as an activation code names it. */
    public String address() {
        return address;
    }

    /** The lines printed so far, one per request. */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String function = ex.getRequestURI().getPath().replaceFirst(".*/", "");
        ObjectNode reply = JSON.createObjectNode();
        String line;
        try (InputStream in = ex.getRequestBody()) {
            JsonNode body = JSON.readTree(in);
            line = function + " " + answer(function, body, reply);
            reply.putObject("header").putObject("functionExecutionStatus").put("status", "Executed-Success");
        } catch (Refused r) {
            line = function + " refused " + r.subjectCode + "/" + r.reasonCode + " " + r.getMessage();
            ObjectNode status = JSON.createObjectNode().put("status", "Failed");
            status.putObject("statusCodeData").put("subjectCode", r.subjectCode)
                    .put("reasonCode", r.reasonCode).put("message", r.getMessage());
            reply.removeAll();
            reply.putObject("header").set("functionExecutionStatus", status);
        } catch (RuntimeException | IOException e) {
            line = function + " failed: " + e;
            reply.removeAll();
            reply.putObject("header").putObject("functionExecutionStatus").put("status", "Failed");
        }
        requests.add(line);
        System.out.println(line);
        byte[] out = JSON.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // Every reply goes out as HTTP 200 with a JSON body, handleNotification included. SGP.22
        // has the SM-DP+ answer handleNotification with 204 and no body.
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Fills {@code reply} for one ES9+ function; returns what the printed line says of it. */
    private synchronized String answer(String function, JsonNode body, ObjectNode reply) throws Refused {
        switch (function) {
            // Both euiccInfo1 and smdpAddress in the request are ignored here. A real SM-DP+
            // checks that the address is its own and picks euiccCiPKIdToBeUsed from the CI key ids
            // the eUICC lists; this stub sends random bytes for that id.
            case "initiateAuthentication" -> {
                byte[] tx = randomBytes(16);
                Session s = new Session();
                s.serverChallenge = randomBytes(16);
                String txHex = Hex.encode(tx);
                sessions.put(txHex, s);
                reply.put("transactionId", txHex);
                reply.put("serverSigned1", b64(Tlv.build(0x30, Tlv.concat(Tlv.build(0x80, tx),
                        Tlv.build(0x81, b64d(body.path("euiccChallenge").asText())),
                        Tlv.build(0x83, address.getBytes(StandardCharsets.UTF_8)),
                        Tlv.build(0x84, s.serverChallenge)))));
                reply.put("serverSignature1", b64(signature()));
                reply.put("euiccCiPKIdToBeUsed", b64(Tlv.build(0x04, randomBytes(20))));
                reply.put("serverCertificate", b64(certificate()));
                return txHex;
            }
            case "authenticateClient" -> {
                String txHex = body.path("transactionId").asText();
                Session s = session(txHex);
                Tlv signed1 = path(b64d(body.path("authenticateServerResponse").asText()), 0xBF38, 0xA0, 0x30);
                Tlv challenge = signed1 == null ? null : signed1.child(0x84);
                // The echoed serverChallenge is the only check made on the eUICC's answer. A real
                // SM-DP+ also checks the eUICC and EUM certificate chain, and that the
                // transactionId inside euiccSigned1 matches the session.
                if (challenge == null || !Arrays.equals(challenge.value, s.serverChallenge)) {
                    throw new Refused("8.1", "6.1", "eUICC authentication failed");
                }
                Tlv ctx = signed1.child(0xA0);
                Tlv matchingId = ctx == null ? null : ctx.child(0x80);
                Offer offer = matchingId == null ? null : offers.get(matchingId.valueUtf8());
                if (offer == null) {
                    throw new Refused("8.2.6", "3.8", "Unknown matching id");
                }
                s.offer = offer;
                reply.put("transactionId", txHex);
                reply.put("smdpSigned2", b64(Tlv.build(0x30, Tlv.concat(Tlv.build(0x80, Hex.decode(txHex)),
                        Tlv.build(0x01, offer.confirmationCode().isEmpty() ? "00" : "FF")))));
                reply.put("smdpSignature2", b64(signature()));
                reply.put("smdpCertificate", b64(certificate()));
                reply.put("profileMetadata", b64(storeMetadata(offer)));
                // The device's TAC (deviceInfo A1, tag 80) is printed as the digits it encodes.
                Tlv device = ctx.child(0xA1);
                Tlv tac = device == null ? null : device.child(0x80);
                return txHex + " " + offer.matchingId() + " TAC " + (tac == null ? "none" : tac.valueHex());
            }
            case "getBoundProfilePackage" -> {
                String txHex = body.path("transactionId").asText();
                Session s = session(txHex);
                Tlv signed2 = path(b64d(body.path("prepareDownloadResponse").asText()), 0xBF21, 0xA0, 0x30);
                if (s.offer == null || signed2 == null) {
                    throw new Refused("8.1", "6.1", "No prepared download for this transaction");
                }
                if (!s.offer.confirmationCode().isEmpty()) {
                    Tlv hashCc = signed2.child(0x04);
                    if (hashCc == null) throw new Refused("8.2.7", "2.2", "Confirmation code missing");
                    if (!Arrays.equals(hashCc.value, hashCc(s.offer.confirmationCode(), Hex.decode(txHex)))) {
                        throw new Refused("8.2.7", "3.8", "Confirmation code refused");
                    }
                }
                sessions.remove(txHex);
                reply.put("transactionId", txHex);
                reply.put("boundProfilePackage", b64(boundProfilePackage(Hex.decode(txHex), s.offer)));
                return txHex + " " + s.offer.iccid();
            }
            case "cancelSession" -> {
                String txHex = body.path("transactionId").asText();
                session(txHex);
                sessions.remove(txHex);
                return txHex;
            }
            case "handleNotification" -> {
                Tlv pn = Tlv.parseFirst(b64d(body.path("pendingNotification").asText()));
                Tlv meta = pn == null ? null : pn.find(0xBF2F);
                Tlv event = meta == null ? null : meta.child(0x81);
                Tlv iccid = meta == null ? null : meta.child(0x5A);
                if (event == null || event.value.length < 2 || iccid == null) {
                    throw new Refused("8.1", "6.1", "Malformed notification");
                }
                // The event is a BIT STRING with one bit set: the number of unused bits names it.
                int bit = 7 - event.value[0];
                return (bit >= 0 && bit < EVENTS.length ? EVENTS[bit] : "event " + bit) + " "
                        + Hex.decodeSwappedBcd(iccid.value);
            }
            default -> throw new Refused("8.1", "4.2", "Unknown function " + function);
        }
    }

    private Session session(String txHex) throws Refused {
        Session s = sessions.get(txHex);
        if (s == null) throw new Refused("8.10.1", "3.9", "Unknown transaction");
        return s;
    }

    /** StoreMetadataRequest: BF25 {5A ICCID, 91 provider, 92 name, 95 class}. */
    private static byte[] storeMetadata(Offer o) {
        return Tlv.build(0xBF25, Tlv.concat(Tlv.build(0x5A, Hex.encodeSwappedBcd(o.iccid(), 10)),
                Tlv.build(0x91, o.provider().getBytes(StandardCharsets.UTF_8)),
                Tlv.build(0x92, o.name().getBytes(StandardCharsets.UTF_8)),
                Tlv.build(0x95, new byte[] {(byte) o.profileClass()})));
    }

    /** BF36: the secure-channel set-up, the metadata in two 88 segments, and the profile in 86 blocks. */
    private byte[] boundProfilePackage(byte[] tx, Offer o) {
        byte[] metadata = storeMetadata(o);
        int half = metadata.length / 2;
        byte[] profileBlocks = new byte[0];
        for (int i = 0; i < 3; i++) {
            profileBlocks = Tlv.concat(profileBlocks, Tlv.build(0x86, randomBytes(300)));
        }
        return Tlv.build(0xBF36, Tlv.concat(
                Tlv.build(0xBF23, Tlv.concat(Tlv.build(0x82, "01"), Tlv.build(0x80, tx),
                        Tlv.build(0x5F49, randomBytes(65)), signature())),
                Tlv.build(0xA0, Tlv.build(0x87, randomBytes(32))),
                Tlv.build(0xA1, Tlv.concat(Tlv.build(0x88, Arrays.copyOfRange(metadata, 0, half)),
                        Tlv.build(0x88, Arrays.copyOfRange(metadata, half, metadata.length)))),
                Tlv.build(0xA2, Tlv.build(0x87, randomBytes(32))),
                Tlv.build(0xA3, profileBlocks)));
    }

    /** SHA-256(SHA-256(code) || transactionId), as the eUICC hashes a confirmation code. */
    private static byte[] hashCc(String code, byte[] tx) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(sha.digest(code.getBytes(StandardCharsets.UTF_8)));
            sha.update(tx);
            return sha.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The TLV at {@code tags}, each the first child of the one before; null if one is absent. */
    private static Tlv path(byte[] data, int... tags) {
        Tlv t = Tlv.parseFirst(data);
        if (t == null || t.tag != tags[0]) return null;
        for (int i = 1; i < tags.length && t != null; i++) t = t.child(tags[i]);
        return t;
    }

    private byte[] signature() {
        return Tlv.build(0x5F37, randomBytes(64));
    }

    private byte[] certificate() {
        return Tlv.build(0x30, Tlv.build(0x04, randomBytes(64)));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] b64d(String s) {
        return Base64.getDecoder().decode(s);
    }
}
