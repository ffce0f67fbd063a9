/*
 * STAND-IN for the eUICC in a PC/SC reader (a device these machines lack). It is the card in
 * Debian's vsmartcard virtual reader: it connects to vpcd's card socket ("Virtual PCD 00 00",
 * TCP 35963) and answers the ES10 commands the program sends, from a state kept in memory.
 * It holds no keys: signatures and one-time keys are random bytes, and it verifies none.
 * Run: java -cp target/jsimmanager.jar stubs/EuiccStandIn.java [SM-DP+ address] [vpcd port]
 */
package systems.oblazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import systems.oblazo.jsimmanager.lpa.Es10;
import systems.oblazo.jsimmanager.lpa.Hex;
import systems.oblazo.jsimmanager.lpa.Tlv;

/** An eUICC held in memory, served to vpcd as its card. */
public final class EuiccStandIn implements Closeable {

    /** vpcd's card-side port for the reader "Virtual PCD 00 00". */
    public static final int VPCD_PORT = 35963;
    /** A minimal T=1 ATR. */
    private static final byte[] ATR = Hex.decode("3B80800101");
    private static final String EID = "89049032123451234512345678901235";
    private static final String AID_PREFIX = "A0000005591010FFFFFFFF890000";
    /** Profile-management events, as bit numbers of the notification's BIT STRING. */
    private static final int INSTALL = 0, ENABLE = 1, DISABLE = 2, DELETE = 3;

    private static final class Profile {
        String iccid, aid, nickname = "", provider, name, smdp;
        int profileClass;
        boolean enabled;
    }

    private record Pending(int seq, byte[] metadata, byte[] body, String address) {}

    private final SecureRandom random = new SecureRandom();
    private final List<Profile> profiles = new ArrayList<>();
    private final Map<Integer, Pending> pending = new LinkedHashMap<>();
    private final Set<Integer> channels = new HashSet<>();
    private final ByteArrayOutputStream storeData = new ByteArrayOutputStream();
    private byte[] responseLeft = new byte[0];
    private int nextSeq = 1;
    private int nextAid = 0x12;

    // The download session: the challenge given out, then the transaction the SM-DP+ opened.
    private byte[] challenge;
    private byte[] transactionId;
    private String serverAddress;
    private final ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    private int a3Left;

    private final String defaultSmdp;
    private Socket socket;

    /** A card with one enabled and one disabled profile, both managed by {@code smdpAddress}. */
    public EuiccStandIn(String smdpAddress) {
        defaultSmdp = smdpAddress;
        addProfile("89882390000000000017", "10", true, "Work", "Stand-in Telecom", "Office Line", smdpAddress);
        addProfile("8988239000000000025", "11", false, "", "Stand-in Travel", "Travel Data", smdpAddress);
    }

    private void addProfile(String iccid, String aid, boolean enabled, String nickname, String provider,
                            String name, String smdp) {
        Profile p = new Profile();
        p.iccid = iccid;
        p.aid = AID_PREFIX + aid + "00";
        p.enabled = enabled;
        p.nickname = nickname;
        p.provider = provider;
        p.name = name;
        p.profileClass = 2;
        p.smdp = smdp;
        profiles.add(p);
    }

    /** Inserts the card: connects to vpcd and serves it until {@link #close()}. */
    public static EuiccStandIn insert(String smdpAddress, int vpcdPort) throws IOException {
        EuiccStandIn card = new EuiccStandIn(smdpAddress);
        card.socket = new Socket("localhost", vpcdPort);
        Thread t = new Thread(() -> card.serve(card.socket), "euicc-stand-in");
        t.setDaemon(true);
        t.start();
        return card;
    }

    /** Removes the card from the reader. */
    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** True while a download session is open on the card. */
    public synchronized boolean inSession() {
        return transactionId != null || challenge != null;
    }

    public static void main(String[] args) throws Exception {
        EuiccStandIn card = new EuiccStandIn(args.length > 0 ? args[0] : "localhost:8443");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : VPCD_PORT;
        // Keeps its state across vpcd restarts: reconnects whenever the reader goes away.
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                System.out.println("eUICC stand-in inserted in vpcd on port " + port);
                card.serve(s);
            } catch (IOException e) {
                // vpcd not listening yet
            }
            Thread.sleep(1000);
        }
    }

    /** vpcd's protocol: a 2-byte length, then a 1-byte control or a command APDU. */
    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                byte[] reply;
                if (msg.length == 1) {
                    // 0 power off, 1 power on, 2 reset: no answer; 4 asks for the ATR.
                    if (msg[0] != 4) {
                        synchronized (this) { channels.clear(); }
                        continue;
                    }
                    reply = ATR;
                } else {
                    reply = process(msg);
                }
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // removed, or vpcd went away
        }
    }

    /** Answers one command APDU with its response APDU (data, then SW1 SW2). */
    synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) return sw(0x6700);
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)))
                : new byte[0];
        switch (ins) {
            case 0x70 -> {
                // MANAGE CHANNEL: P1 80 closes channel P2, P1 00 opens the lowest free one.
                if (p1 == 0x80) {
                    channels.remove(p2);
                    return sw(0x9000);
                }
                int ch = 1;
                while (channels.contains(ch)) ch++;
                if (ch > 19) return sw(0x6A81);
                channels.add(ch);
                return Tlv.concat(new byte[] {(byte) ch}, sw(0x9000));
            }
            case 0xA4 -> {
                return Hex.encode(data).equals(Es10.ISDR_AID) ? sw(0x9000) : sw(0x6A82);
            }
            case 0xE2 -> {
                // STORE DATA: blocks are gathered until the one whose P1 has bit 0x80.
                storeData.writeBytes(data);
                if ((p1 & 0x80) == 0) return sw(0x9000);
                byte[] request = storeData.toByteArray();
                storeData.reset();
                byte[] response = handle(request);
                if (response == null) return sw(0x6A88);
                responseLeft = response;
                return nextChunk(256);
            }
            case 0xC0 -> {
                int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                return nextChunk(le == 0 ? 256 : le);
            }
            default -> {
                return sw(0x6D00);
            }
        }
    }

    /** Up to {@code max} bytes of the pending response; 61xx says how much is still left. */
    private byte[] nextChunk(int max) {
        int n = Math.min(max, responseLeft.length);
        byte[] chunk = Arrays.copyOf(responseLeft, n);
        responseLeft = Arrays.copyOfRange(responseLeft, n, responseLeft.length);
        int left = responseLeft.length;
        return Tlv.concat(chunk, sw(left == 0 ? 0x9000 : 0x6100 | Math.min(left, 256) & 0xFF));
    }

    /** One ES10 request, or one segment of a bound profile package; null when unknown. */
    private byte[] handle(byte[] request) {
        Tlv req = Tlv.parseFirst(request);
        if (req == null) return null;
        return switch (req.tag) {
            case 0xBF3E -> Tlv.build(0xBF3E, Tlv.build(0x5A, EID));
            case 0xBF2D -> Tlv.build(0xBF2D, Tlv.build(0xA0, Tlv.concat(
                    profiles.stream().map(EuiccStandIn::profileInfo).toArray(byte[][]::new))));
            case 0xBF22 -> Tlv.build(0xBF22, Tlv.concat(
                    Tlv.build(0x81, "020301"), Tlv.build(0x82, "020200"), Tlv.build(0x83, "040100"),
                    Tlv.build(0x84, Tlv.concat(Tlv.build(0x81, "08"), Tlv.build(0x82, "03D090"),
                            Tlv.build(0x83, "1000"))),
                    // rspCapability: additionalProfile, crlSupport, testProfileSupport
                    Tlv.build(0x88, "04D0")));
            case 0xBF3C -> Tlv.build(0xBF3C, Tlv.concat(utf8(0x80, defaultSmdp),
                    utf8(0x81, "lpa.ds.example.test")));
            case 0xBF31 -> result(0xBF31, enable(req.child(0xA0)));
            case 0xBF32 -> result(0xBF32, disable(req.child(0xA0)));
            case 0xBF33 -> result(0xBF33, delete(req));
            case 0xBF29 -> result(0xBF29, setNickname(req));
            case 0xBF2E -> {
                challenge = randomBytes(16);
                yield Tlv.build(0xBF2E, Tlv.build(0x80, challenge));
            }
            case 0xBF20 -> Tlv.build(0xBF20, Tlv.concat(Tlv.build(0x82, "020200"),
                    Tlv.build(0xA9, Tlv.build(0x04, randomBytes(20))),
                    Tlv.build(0xAA, Tlv.build(0x04, randomBytes(20)))));
            case 0xBF38 -> authenticateServer(req);
            case 0xBF21 -> prepareDownload(req);
            case 0xBF41 -> cancelSession(req);
            case 0xBF36 -> {
                metadata.reset();
                yield new byte[0];
            }
            case 0xA0, 0xA1, 0xA2 -> new byte[0];
            case 0x88 -> {
                metadata.writeBytes(req.value);
                yield new byte[0];
            }
            case 0xA3 -> {
                // A3 arrives as a bare header; its length says when the last 86 block is in.
                a3Left = Tlv.spans(request, 0, request.length).get(0).valueLen;
                yield new byte[0];
            }
            case 0x86 -> {
                a3Left -= request.length;
                yield a3Left > 0 ? new byte[0] : install();
            }
            case 0xBF28 -> Tlv.build(0xBF28, Tlv.build(0xA0, Tlv.concat(
                    pending.values().stream().map(Pending::metadata).toArray(byte[][]::new))));
            case 0xBF2B -> {
                Tlv seq = req.find(0x80);
                Pending p = seq == null ? null : pending.get(seq.valueInt());
                yield Tlv.build(0xBF2B, Tlv.build(0xA0, p == null ? new byte[0] : p.body()));
            }
            case 0xBF30 -> {
                Tlv seq = req.child(0x80);
                yield result(0xBF30, seq != null && pending.remove(seq.valueInt()) != null ? 0 : 1);
            }
            default -> null;
        };
    }

    private static byte[] profileInfo(Profile p) {
        return Tlv.build(0xE3, Tlv.concat(
                Tlv.build(0x5A, Hex.encodeSwappedBcd(p.iccid, 10)),
                Tlv.build(0x4F, p.aid),
                Tlv.build(0x9F70, new byte[] {(byte) (p.enabled ? 1 : 0)}),
                p.nickname.isEmpty() ? null : utf8(0x90, p.nickname),
                utf8(0x91, p.provider),
                utf8(0x92, p.name),
                Tlv.build(0x95, new byte[] {(byte) p.profileClass})));
    }

    /** The profile a request names by ICCID (5A) or ISD-P AID (4F), or null. */
    private Profile find(Tlv holder) {
        Tlv iccid = holder == null ? null : holder.child(0x5A);
        Tlv aid = holder == null ? null : holder.child(0x4F);
        for (Profile p : profiles) {
            if (iccid != null && Hex.encodeSwappedBcd(p.iccid, 10).equals(iccid.valueHex())) return p;
            if (aid != null && p.aid.equals(aid.valueHex())) return p;
        }
        return null;
    }

    private int enable(Tlv holder) {
        Profile p = find(holder);
        if (p == null) return 1;
        if (p.enabled) return 2;
        for (Profile other : profiles) {
            if (other.enabled) {
                other.enabled = false;
                queue(DISABLE, other);
            }
        }
        p.enabled = true;
        queue(ENABLE, p);
        return 0;
    }

    private int disable(Tlv holder) {
        Profile p = find(holder);
        if (p == null) return 1;
        if (!p.enabled) return 2;
        p.enabled = false;
        queue(DISABLE, p);
        return 0;
    }

    private int delete(Tlv holder) {
        Profile p = find(holder);
        if (p == null) return 1;
        if (p.enabled) return 2;
        profiles.remove(p);
        queue(DELETE, p);
        return 0;
    }

    private int setNickname(Tlv req) {
        Profile p = find(req);
        if (p == null) return 1;
        Tlv nick = req.child(0x90);
        p.nickname = nick == null ? "" : nick.valueUtf8();
        return 0;
    }

    /** AuthenticateServer: checks the challenge and opens the session the SM-DP+ named. */
    private byte[] authenticateServer(Tlv req) {
        Tlv signed1 = req.child(0x30);
        Tlv tx = signed1 == null ? null : signed1.child(0x80);
        Tlv echoed = signed1 == null ? null : signed1.child(0x81);
        if (tx == null || challenge == null || echoed == null || !Arrays.equals(challenge, echoed.value)) {
            // euiccChallengeMismatch
            return Tlv.build(0xBF38, Tlv.build(0xA1, Tlv.concat(
                    Tlv.build(0x80, tx == null ? new byte[0] : tx.value), Tlv.build(0x02, "06"))));
        }
        challenge = null;
        transactionId = tx.value;
        Tlv address = signed1.child(0x83);
        serverAddress = address == null ? "" : address.valueUtf8();
        Tlv ctx = req.child(0xA0);
        byte[] euiccSigned1 = Tlv.build(0x30, Tlv.concat(
                Tlv.build(0x80, transactionId), address == null ? null : address.encode(),
                signed1.child(0x84) == null ? null : signed1.child(0x84).encode(),
                ctx == null ? null : ctx.encode()));
        return Tlv.build(0xBF38, Tlv.build(0xA0, Tlv.concat(euiccSigned1, signature())));
    }

    /** PrepareDownload: hands back a one-time key, and the hashCc when one was sent. */
    private byte[] prepareDownload(Tlv req) {
        Tlv signed2 = req.child(0x30);
        Tlv tx = signed2 == null ? null : signed2.child(0x80);
        if (tx == null || transactionId == null || !Arrays.equals(tx.value, transactionId)) {
            // invalidTransactionId
            return Tlv.build(0xBF21, Tlv.build(0xA1, Tlv.build(0x02, "05")));
        }
        Tlv hashCc = req.child(0x04);
        byte[] otpk = Tlv.concat(new byte[] {0x04}, randomBytes(64));
        byte[] euiccSigned2 = Tlv.build(0x30, Tlv.concat(Tlv.build(0x80, transactionId),
                Tlv.build(0x5F49, otpk), hashCc == null ? null : hashCc.encode()));
        return Tlv.build(0xBF21, Tlv.build(0xA0, Tlv.concat(euiccSigned2, signature())));
    }

    private byte[] cancelSession(Tlv req) {
        Tlv tx = req.child(0x80);
        Tlv reason = req.child(0x81);
        if (tx == null || transactionId == null || !Arrays.equals(tx.value, transactionId)) {
            // invalidTransactionId
            return Tlv.build(0xBF41, Tlv.build(0x81, "05"));
        }
        transactionId = null;
        byte[] signed = Tlv.build(0x30, Tlv.concat(tx.encode(), reason == null ? null : reason.encode()));
        return Tlv.build(0xBF41, Tlv.build(0xA0, Tlv.concat(signed, signature())));
    }

    /** The last 86 block is in: installs the profile the StoreMetadataRequest described. */
    private byte[] install() {
        Tlv bf25 = Tlv.parseFirst(metadata.toByteArray());
        Tlv iccidTlv = bf25 == null ? null : bf25.child(0x5A);
        String iccid = iccidTlv == null ? "" : Hex.decodeSwappedBcd(iccidTlv.value);
        byte[] tx = transactionId == null ? new byte[0] : transactionId;
        transactionId = null;
        boolean exists = iccid.isEmpty() || find(bf25) != null;
        Profile p = new Profile();
        p.iccid = iccid;
        p.smdp = serverAddress;
        byte[] finalResult;
        if (exists) {
            // bppCommandId storeMetadata, errorReason installFailedDueToIccidAlreadyExistsOnEuicc
            finalResult = Tlv.build(0xA2, Tlv.build(0xA1, Tlv.concat(Tlv.build(0x80, "02"), Tlv.build(0x81, "09"))));
        } else {
            p.aid = AID_PREFIX + String.format("%02X", nextAid++) + "00";
            p.provider = text(bf25, 0x91);
            p.name = text(bf25, 0x92);
            Tlv cls = bf25.child(0x95);
            p.profileClass = cls == null ? 2 : cls.valueInt();
            profiles.add(p);
            finalResult = Tlv.build(0xA2, Tlv.build(0xA0, Tlv.build(0x4F, p.aid)));
        }
        int seq = nextSeq++;
        byte[] meta = metadata(seq, INSTALL, p);
        byte[] result = Tlv.build(0xBF37, Tlv.concat(
                Tlv.build(0xBF27, Tlv.concat(Tlv.build(0x80, tx), meta, finalResult)), signature()));
        if (!exists) pending.put(seq, new Pending(seq, meta, result, p.smdp));
        return result;
    }

    /** Queues a pending notification of {@code event} on {@code p}, addressed to its SM-DP+. */
    private void queue(int event, Profile p) {
        int seq = nextSeq++;
        byte[] meta = metadata(seq, event, p);
        pending.put(seq, new Pending(seq, meta, Tlv.build(0x30, Tlv.concat(meta, signature())), p.smdp));
    }

    /** NotificationMetadata: the event is a BIT STRING with one bit set. */
    private static byte[] metadata(int seq, int event, Profile p) {
        return Tlv.build(0xBF2F, Tlv.concat(
                Tlv.build(0x80, BigInteger.valueOf(seq).toByteArray()),
                Tlv.build(0x81, new byte[] {(byte) (7 - event), (byte) (0x80 >>> event)}),
                utf8(0x0C, p.smdp),
                Tlv.build(0x5A, Hex.encodeSwappedBcd(p.iccid, 10))));
    }

    private byte[] signature() {
        return Tlv.build(0x5F37, randomBytes(64));
    }

    private byte[] result(int tag, int code) {
        return Tlv.build(tag, Tlv.build(0x80, new byte[] {(byte) code}));
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] utf8(int tag, String s) {
        return Tlv.build(tag, s.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Tlv parent, int tag) {
        Tlv t = parent.child(tag);
        return t == null ? "" : t.valueUtf8();
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
