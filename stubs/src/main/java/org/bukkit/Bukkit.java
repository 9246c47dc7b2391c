// Stand-in for the Bukkit API, not the real one: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, which refuses a second server, this stub replaces it silently.
     */
    static void setServer(Server running) {
        server = running;
    }

    /** The online player with this name, ignoring case, else the shortest one whose name starts with it. */
    public static Player getPlayer(String name) {
        String wanted = name.toLowerCase();
        Player found = null;
        for (Player player : server.getOnlinePlayers()) {
            String candidate = player.getName().toLowerCase();
            if (candidate.equals(wanted)) {
                return player;
            }
            if (candidate.startsWith(wanted) && (found == null || candidate.length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    public static Player getPlayer(UUID id) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
