/*
 * Holds the shared LAN rules: the service type, building and parsing invitation URIs, private IPv4
 * checks, build fingerprint comparison, packet header filtering, title cleaning and token
 * generation. Discovery results go through parse before a room is listed, so advertised rooms must
 * pass its checks.
 */
package com.obtebex.zerohour;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONObject;

final class MobsikLanProtocol {

    static final String TYPE = "_mobsikzh._tcp.";

    /**
     * Slot n is addressed as BASE_IP + n. destination() accepts only slots 1 to 8 above this base,
     * or -1.
     */
    static final int BASE_IP = 183566336;

    static final class Invitation {

        final String host;
        final int port;
        final String token;

        Invitation(String host, int port, String token) {
            this.host = host;
            this.port = port;
            this.token = token;
        }

        String uri() {
            return "generalsmobsik://lan/" + host + ':' + port + '/' + token;
        }
    }

    static boolean localAddress(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = value.split("\\.");
        int[] numbers = new int[4];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
            if (numbers[i] > 255 || !parts[i].equals(Integer.toString(numbers[i]))) return false;
        }
        boolean private10 = numbers[0] == 10;
        boolean private192 = numbers[0] == 192 && numbers[1] == 168;
        boolean private172 = numbers[0] == 172 && numbers[1] >= 16 && numbers[1] <= 31;
        return (private10 || private192 || private172) && numbers[3] != 255;
    }

    static Invitation parse(String value) {
        if (value == null || value.length() > 256) return null;
        try {
            URI uri = new URI(value.trim());
            if (!"generalsmobsik".equals(uri.getScheme()) || !"lan".equals(uri.getRawAuthority())
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getUserInfo() != null) return null;
            String[] parts = uri.getRawPath().split("/");
            if (parts.length != 3 || !parts[2].matches("[a-f0-9]{32}")) return null;
            String[] endpoint = parts[1].split(":");
            if (endpoint.length != 2 || !localAddress(endpoint[0])) return null;
            // A non-numeric port throws here, and the catch turns that into null.
            int port = Integer.parseInt(endpoint[1]);
            if (port < 1024 || port > 65535) return null;
            return new Invitation(endpoint[0], port, parts[2]);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns "protocol" for a null remote or a wrong schema or simHz. Otherwise it returns the
     * first key, in the listed order, whose remote value is not 64 lowercase hex characters or
     * differs from the local value. An empty result means the builds match.
     */
    static String mismatch(JSONObject local, JSONObject remote) {
        if (remote == null || remote.optInt("schema") != 1 || remote.optInt("simHz") != 30) return "protocol";
        for (String key : new String[] {"engine", "data", "runtime", "maps"}) {
            String value = remote.optString(key, "");
            if (!value.matches("[a-f0-9]{64}") || !value.equals(local.optString(key))) return key;
        }
        return "";
    }

    // Returns the packet's destination address if it was sent from the given slot, else 0.
    static int destination(byte[] packet, int fixedId) {
        // The header takes 16 bytes: a magic int, the source, the destination and two 16-bit
        // ports. The packet must carry more than the header.
        if (packet.length <= 16 || packet.length > 16_400) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        if (buffer.getInt() != 0x475A5231) return 0;
        int source = buffer.getInt();
        if (source != BASE_IP + fixedId) return 0;
        int destination = buffer.getInt();
        // Ports are masked to unsigned values before port() checks them.
        int sourcePort = buffer.getShort() & 0xffff;
        int destinationPort = buffer.getShort() & 0xffff;
        if (!port(sourcePort) || !port(destinationPort)) return 0;
        if (destination == BASE_IP + fixedId) return 0;
        // -1 passes as is. Any other destination must be one of the eight slots above BASE_IP, and
        // not the sender's own slot.
        if (destination != -1 && (destination <= BASE_IP || destination > BASE_IP + 8)) return 0;
        return destination;
    }

    static String name(String value) {
        // Strips control characters and trims, falls back to "Mobsik" when nothing is left, and
        // keeps at most 32 characters.
        String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        return cleaned.isEmpty() ? "Mobsik" : cleaned.substring(0, Math.min(32, cleaned.length()));
    }

    /**
     * Produces 32 lowercase hex characters, which matches the token pattern that parse requires.
     */
    static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    static boolean port(int value) {
        // && binds tighter than ||, so this accepts 8086 or any port from 8088 to 8095.
        return value == 8086 || value >= 8088 && value <= 8095;
    }
}
