/*
 * Checks the plugin-message channel the Bukkit plugin shares with the proxy, together with MySQL
 * and the PlaceholderAPI placeholders. It also checks the update checker against a local HTTP
 * server. Incoming proxy payloads are built by payload() as hex and fed in through "proxy" host
 * lines. Outgoing payloads are matched in that same hex form. The update test restarts the host
 * for each case, so every config change gets a fresh check.
 */
package de.landemex.premiumvanish.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import de.landemex.premiumvanish.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The BungeeCord channel with MySQL, PlaceholderAPI, the update check. */
class BukkitNetworkTest extends BukkitHostTest {

    /** A payload in BungeePluginMessageMgr's layout: strings as UTF, numbers as int. */
    static String payload(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            // Integers are written by writeInt as four bytes. Anything else is cast to String and
            // written by writeUTF with a two-byte length prefix. So payload("a", 1) gives 000161
            // followed by 00000001.
            if (field instanceof Integer i) out.writeInt(i);
            else out.writeUTF((String) field);
        }
        // HexFormat.of() gives lower-case hex with no separators, the form the host prints for
        // outgoing messages.
        return HexFormat.of().formatHex(bytes.toByteArray());
    }

    @Test
    void proxyMessagesAndPlaceholders() throws Exception {
        TestDatabase.dropTable();
        host = start(dir, MYSQL, null, "--plugins", "PlaceholderAPI");
        run(host, "join Alice pv.use", "join Bob");
        String uuid = host.getPlayer("Alice").getUniqueId().toString();
        String hide = payload("premiumvanish:main", "Hide", uuid, "n/a");
        // Vanishing sends a Hide message through Alice's connection, carrying her UUID and the
        // field n/a.
        assertTrue(run(host, "say Alice /pv").contains("[to proxy via Alice] " + hide));
        // A Show message from the proxy makes Alice visible on this server, with the same reply
        // /pv would give.
        String out = run(host, "proxy Alice " + payload("premiumvanish:main", "Show", uuid, "n/a"), "view Bob");
        assertTrue(out.contains("[to Alice] You are now visible.") && out.contains("Bob tab: [Alice, Bob]"), out);
        // The leading 2 matches the two name-count pairs that follow: _GLOBAL_ 7 and lobby 3. The
        // bungeeplayercount placeholders report these.
        out = run(host, "proxy Alice " + hide, "view Bob",
                "proxy Bob " + payload("premiumvanish:main", "PlayerCountWithoutVanished", 2, "_GLOBAL_", 7, "lobby", 3),
                "papi Bob %premiumvanish_isvanished% %premiumvanish_playercount% %premiumvanish_bungeeplayercount% "
                        + "%premiumvanish_bungeeplayercount_lobby%", "papi Alice %premiumvanish_isvanished%");
        assertTrue(out.contains("Bob tab: [Bob] sees: []"), out);
        // playercount is 1 because vanished Alice is not counted among the two players online.
        assertTrue(out.contains("[papi Bob] false 1 7 3") && out.contains("[papi Alice] true"), out);
    }

    @Test
    void updateCheck() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The version is held in an array so the handler lambda sees later changes. requests
        // counts hits to the server.
        String[] newest = {"2.6.0"};
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The reply puts the version on the first line, with further text after it.
            byte[] body = (newest[0] + "\nrest").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            assertTrue(notified(url, true));
            newest[0] = "2.5.10";
            // With 2.5.10 served there is no notice. The disabled run that follows makes no
            // request, leaving exactly two.
            assertFalse(notified(url, true));
            assertFalse(notified(url, false));
            assertEquals(2, requests.get());
        } finally {
            http.stop(0);
        }
        // Once the server is stopped, the check fails and the failure is logged instead of a
        // notice being sent.
        assertFalse(notified(url, true));
        assertTrue(host.getOutput().contains("Could not check for updates"));
    }

    private boolean notified(String url, boolean enable) throws Exception {
        // Each call restarts the plugin, so the new config and a fresh check apply.
        if (host != null) host.stop();
        host = start(dir, "MiscellaneousOptions:\n  UpdateChecker:\n    Enable: " + enable + "\n    URL: '" + url + "'\n", null);
        return run(host, "join Alice pv.notify").contains("[to Alice] A new version");
    }
}
