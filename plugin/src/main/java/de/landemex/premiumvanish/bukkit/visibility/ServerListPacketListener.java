/*
 * Rewrites outgoing server list ping responses through ProtocolLib. The online count drops by the
 * number of online vanished players, and the player sample keeps only profiles that are not
 * vanished.
 */
package de.landemex.premiumvanish.bukkit.visibility;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedServerPing;

import de.landemex.premiumvanish.bukkit.PremiumVanish;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes vanished players out of the online count and the player sample of the server list ping.
 */
public final class ServerListPacketListener {

    private ServerListPacketListener() {
    }

    public static boolean isEnabled(PremiumVanish pv) {
        return pv.settings.getBoolean("InvisibilityFeatures.AdjustServerListPlayerCount");
    }

    public static void register(PremiumVanish pv) {
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(pv, ListenerPriority.NORMAL,
                PacketType.Status.Server.SERVER_INFO) {
            @Override
            public void onPacketSending(PacketEvent e) {
                WrappedServerPing ping = e.getPacket().getServerPings().read(0);
                // This counts all online vanished players, not only those in the sample, so the
                // count and the sample can shrink by different amounts.
                int vanished = pv.vanishStateMgr.getOnlineVanishedPlayers().size();
                // Clamped at zero, so 3 online with 5 vanished reports 0 instead of -2.
                ping.setPlayersOnline(Math.max(0, ping.getPlayersOnline() - vanished));
                // A new list is built instead of removing entries from the list read from the
                // ping.
                List<WrappedGameProfile> sample = new ArrayList<>();
                for (WrappedGameProfile profile : ping.getPlayers()) {
                    if (!pv.vanishStateMgr.isOnlineVanished(profile.getUUID())) sample.add(profile);
                }
                ping.setPlayers(sample);
            }
        });
    }
}
