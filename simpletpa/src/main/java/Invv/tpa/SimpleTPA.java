/*
 * Lets players ask to teleport to one another. /tpa stores a request keyed by the target, and
 * /tpaccept starts a countdown that teleports the requester to the target. Before that, /tpadeny,
 * /tpacancel, expiry or a step into another block can end it. The command executors are inner
 * classes that share the plugin's maps, so a request written by one command is read and removed by
 * the others and by the scheduled tasks. The move listener and the countdown meet through
 * pendingTeleports: the listener drops the entry, and the next countdown run sees it gone.
 */
package Invv.tpa;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Serves as both the plugin and its own event listener. The maps are plain HashMaps because
 * command handlers, the move event and the scheduled BukkitRunnable tasks all run on the server's
 * main thread.
 */
public class SimpleTPA extends JavaPlugin implements Listener {
    /**
     * Maps each target to its requester, so a target holds at most one request and a newer one
     * overwrites it. One requester may appear under many targets.
     */
    private final Map<UUID, UUID> tpaRequests = new HashMap<>();
    /**
     * Per-player acceptance flag. A missing entry counts as enabled, and only an explicit false
     * blocks /tpa and /tpaall.
     */
    private final Map<UUID, Boolean> tpaToggle = new HashMap<>();
    /**
     * Maps each requester in an accepted countdown to where they stood at accept time. The move
     * handler compares against this location and removes the entry to abort.
     */
    private final Map<UUID, Location> pendingTeleports = new HashMap<>();
    /**
     * Millisecond time of each player's last successful /tpa, read against settings.cooldown-time.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /** When the last /tpa to each target was sent, so an expiry can tell its own request from a newer one. */
    private final Map<UUID, Long> requestTimes = new HashMap<>();
    /**
     * Set once in onEnable, so settings and messages are read from the loaded file, each with a
     * built-in fallback when its key is absent.
     */
    private FileConfiguration config;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so edited settings are kept.
        saveDefaultConfig();
        config = getConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // Each command name must be declared in the plugin descriptor, otherwise getCommand
        // returns null and setExecutor throws.
        getCommand("tpa").setExecutor(new TpaCommand());
        getCommand("tpaccept").setExecutor(new TpacceptCommand());
        getCommand("tpadeny").setExecutor(new TpadenyCommand());
        getCommand("tpaall").setExecutor(new TpaallCommand());
        getCommand("tpacancel").setExecutor(new TpacancelCommand());
        getCommand("tpatoggle").setExecutor(new TpatoggleCommand());
    }

    /**
     * Checks in order: player only, exactly one argument, cooldown, target online, not self,
     * target accepting. Only after all of them pass is a request stored.
     */
    class TpaCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.non-player", "§4✖ §cThis command is for players only!"));
                return true;
            }

            Player player = (Player) sender;
            if (args.length != 1) {
                player.sendMessage(config.getString("messages.invalid-usage", "§6⚠ §eUsage: /tpa <player>"));
                return true;
            }

            if (cooldowns.containsKey(player.getUniqueId())) {
                // Remaining cooldown in whole seconds, truncated. With the 30000 ms default and
                // the last request 29500 ms ago, 500/1000 gives 0, so the request goes through. At
                // 25000 ms ago it gives 5.
                long timeLeft = (cooldowns.get(player.getUniqueId()) + config.getLong("settings.cooldown-time", 30000) - System.currentTimeMillis()) / 1000;
                if (timeLeft > 0) {
                    player.sendMessage(config.getString("messages.cooldown", "§4✖ §cYou must wait §e{time} seconds §cbefore using TPA again!")
                            .replace("{time}", String.valueOf(timeLeft)));
                    return true;
                }
            }

            Player target = Bukkit.getPlayer(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(config.getString("messages.player-not-online", "§4✖ §cPlayer §e{player} §cis not online!")
                        .replace("{player}", args[0]));
                return true;
            }

            if (target.equals(player)) {
                player.sendMessage(config.getString("messages.self-teleport", "§4✖ §cYou cannot teleport to yourself!"));
                return true;
            }

            if (tpaToggle.containsKey(target.getUniqueId()) && !tpaToggle.get(target.getUniqueId())) {
                player.sendMessage(config.getString("messages.tpa-disabled", "§4✖ §cPlayer §e{player} §chas disabled TPA requests!")
                        .replace("{player}", target.getName()));
                return true;
            }

            // Overwrites any earlier request to this target, including one from /tpaall. sentAt is
            // stored alongside so the expiry task can tell this request from a later one.
            tpaRequests.put(target.getUniqueId(), player.getUniqueId());
            long sentAt = System.currentTimeMillis();
            requestTimes.put(target.getUniqueId(), sentAt);
            player.sendMessage(config.getString("messages.request-sent", "§2✔ §aSent a teleport request to §e{player}§a!")
                    .replace("{player}", target.getName()));
            target.sendMessage(config.getString("messages.request-received", "§6⚠ §ePlayer §b{player} §ewants to teleport to you!")
                    .replace("{player}", player.getName()));
            target.sendMessage(config.getString("messages.request-instruction", "§6⚠ §eUse §b/tpaccept §eor §b/tpadeny §eto respond."));

            // Runs once after settings.request-timeout seconds, converted at 20 ticks per second,
            // so the default 60 gives 1200 ticks.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Expire only if the entry is still this request. If someone else, or this
                    // requester again, has since sent a request to the same target, that newer
                    // request must not be removed or announced as expired.
                    if (tpaRequests.containsKey(target.getUniqueId()) && tpaRequests.get(target.getUniqueId()).equals(player.getUniqueId())
                            && requestTimes.get(target.getUniqueId()) == sentAt) {
                        tpaRequests.remove(target.getUniqueId());
                        player.sendMessage(config.getString("messages.request-expired", "§4✖ §cTeleport request to §e{player} §chas expired!")
                                .replace("{player}", target.getName()));
                        target.sendMessage(config.getString("messages.request-expired-target", "§4✖ §cTeleport request from §e{player} §chas expired!")
                                .replace("{player}", player.getName()));
                    }
                }
            }.runTaskLater(SimpleTPA.this, 20L * config.getLong("settings.request-timeout", 60));

            // The cooldown starts only once a request was actually sent; every early return above
            // leaves it untouched.
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            return true;
        }
    }

    /**
     * The request stays in tpaRequests through the countdown, so deny, cancel or expiry during the
     * countdown still stop the teleport.
     */
    class TpacceptCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.non-player", "§4✖ §cThis command is for players only!"));
                return true;
            }

            Player target = (Player) sender;
            UUID requesterId = tpaRequests.get(target.getUniqueId());
            if (requesterId == null) {
                target.sendMessage(config.getString("messages.no-pending-requests", "§4✖ §cYou have no pending teleport requests!"));
                return true;
            }

            // If the requester has left, the stale request is dropped so the next /tpaccept
            // reports none pending.
            Player requester = Bukkit.getPlayer(requesterId);
            if (requester == null || !requester.isOnline()) {
                target.sendMessage(config.getString("messages.requester-offline", "§4✖ §cThe player who sent the request is no longer online!"));
                tpaRequests.remove(target.getUniqueId());
                return true;
            }

            target.sendMessage(config.getString("messages.request-accepted", "§2✔ §aAccepted teleport request from §e{player}§a!")
                    .replace("{player}", requester.getName()));
            requester.sendMessage(config.getString("messages.request-accepted-requester", "§2✔ §aYour teleport request to §e{player} §ahas been accepted!")
                    .replace("{player}", target.getName()));

            // onPlayerMove removes this entry if the requester steps into another block, which the
            // countdown reads as an abort.
            pendingTeleports.put(requester.getUniqueId(), requester.getLocation());
            new BukkitRunnable() {
                // Decremented once per run. The task runs at once and then every 20 ticks. With
                // the default 5, the first five runs show 5, 4, 3, 2, 1, and the sixth, about five
                // seconds after accepting, teleports.
                int timeLeft = config.getInt("settings.teleport-delay", 5);

                @Override
                public void run() {
                    // The teleport is pending while the requester stays in their block and the
                    // request is not denied, cancelled, expired or replaced.
                    boolean pending = pendingTeleports.containsKey(requester.getUniqueId())
                            && requester.getUniqueId().equals(tpaRequests.get(target.getUniqueId()));
                    if (timeLeft > 0 && pending) {
                        requester.sendMessage(config.getString("messages.teleport-countdown", "§6⚠ §eTeleporting in §b{time} seconds§e. Don't move!")
                                .replace("{time}", String.valueOf(timeLeft)));
                        timeLeft--;
                    } else {
                        // If the teleport is no longer pending, the task stops without it. Either way
                        // it drops the pending entry. After a move to another block the request
                        // stays in tpaRequests.
                        if (pending) {
                            // The destination is read now, so it is wherever the target stands on
                            // the final run.
                            requester.teleport(target.getLocation());
                            requester.sendMessage(config.getString("messages.teleport-success", "§2✔ §aTeleported to §e{player}§a!")
                                    .replace("{player}", target.getName()));
                            target.sendMessage(config.getString("messages.teleport-success-target", "§2✔ §aPlayer §e{player} §ateleported to you!")
                                    .replace("{player}", requester.getName()));
                            // Once this entry is gone, the expiry task finds nothing for this
                            // requester and sends no expiry message.
                            tpaRequests.remove(target.getUniqueId());
                        }
                        pendingTeleports.remove(requester.getUniqueId());
                        cancel();
                    }
                }
            }.runTaskTimer(SimpleTPA.this, 0, 20);
            return true;
        }
    }

    /**
     * Removing the entry is enough to stop a running countdown for it, since the countdown checks
     * tpaRequests on each run.
     */
    class TpadenyCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.non-player", "§4✖ §cThis command is for players only!"));
                return true;
            }

            Player target = (Player) sender;
            UUID requesterId = tpaRequests.get(target.getUniqueId());
            if (requesterId == null) {
                target.sendMessage(config.getString("messages.no-pending-requests", "§4✖ §cYou have no pending teleport requests!"));
                return true;
            }

            Player requester = Bukkit.getPlayer(requesterId);
            if (requester == null || !requester.isOnline()) {
                target.sendMessage(config.getString("messages.requester-offline", "§4✖ §cThe player who sent the request is no longer online!"));
                tpaRequests.remove(target.getUniqueId());
                return true;
            }

            target.sendMessage(config.getString("messages.request-denied", "§2✔ §aDenied teleport request from §e{player}§a!")
                    .replace("{player}", requester.getName()));
            requester.sendMessage(config.getString("messages.request-denied-requester", "§4✖ §cPlayer §e{player} §cdenied your teleport request!")
                    .replace("{player}", target.getName()));

            tpaRequests.remove(target.getUniqueId());
            return true;
        }
    }

    /**
     * Unlike /tpa, it neither checks nor sets the cooldown, writes no requestTimes entry and
     * schedules no expiry task.
     */
    class TpaallCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.non-player", "§4✖ §cThis command is for players only!"));
                return true;
            }

            Player player = (Player) sender;
            if (!player.hasPermission("simpletpa.tpaall")) {
                player.sendMessage(config.getString("messages.no-permission", "§4✖ §cYou don't have permission to use this command!"));
                return true;
            }

            for (Player target : Bukkit.getOnlinePlayers()) {
                if (!target.equals(player) && (!tpaToggle.containsKey(target.getUniqueId()) || tpaToggle.get(target.getUniqueId()))) {
                    // Replaces whatever request each target held, so a pending request from
                    // another player is dropped.
                    tpaRequests.put(target.getUniqueId(), player.getUniqueId());
                    target.sendMessage(config.getString("messages.request-received", "§6⚠ §ePlayer §b{player} §ewants to teleport to you!")
                            .replace("{player}", player.getName()));
                    target.sendMessage(config.getString("messages.request-instruction", "§6⚠ §eUse §b/tpaccept §eor §b/tpadeny §eto respond."));
                }
            }
            // Sent even when no other player qualified.
            player.sendMessage(config.getString("messages.tpaall-sent", "§2✔ §aSent teleport requests to all players!"));
            return true;
        }
    }

    class TpacancelCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.non-player", "§4✖ §cThis command is for players only!"));
                return true;
            }

            Player player = (Player) sender;
            boolean cancelled = false;
            // Removing through the iterator lets entries be deleted while walking the map;
            // tpaRequests.remove inside this loop would throw ConcurrentModificationException.
            Iterator<Map.Entry<UUID, UUID>> iterator = tpaRequests.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, UUID> entry = iterator.next();
                // Matches on the value, so this finds every target the sender asked, several after
                // /tpaall. The entry goes whether or not the target is still online.
                if (entry.getValue().equals(player.getUniqueId())) {
                    Player target = Bukkit.getPlayer(entry.getKey());
                    if (target != null && target.isOnline()) {
                        target.sendMessage(config.getString("messages.request-cancelled", "§4✖ §cPlayer §e{player} §ccancelled their teleport request!")
                                .replace("{player}", player.getName()));
                    }
                    iterator.remove();
                    cancelled = true;
                }
            }
            // A countdown for a removed request ends on its next run without teleporting.
            if (cancelled) {
                player.sendMessage(config.getString("messages.cancel-success", "§2✔ §aCancelled all your teleport requests!"));
            } else {
                player.sendMessage(config.getString("messages.no-active-requests", "§4✖ §cYou have no active teleport requests!"));
            }
            return true;
        }
    }

    class TpatoggleCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(config.getString("messages.non-player", "§4✖ §cThis command is for players only!"));
                return true;
            }

            Player player = (Player) sender;
            // A missing entry reads as enabled, so the first use disables requests.
            boolean currentStatus = tpaToggle.getOrDefault(player.getUniqueId(), true);
            tpaToggle.put(player.getUniqueId(), !currentStatus);
            // Picks the message for the new state: toggle-off when the old state was enabled.
            player.sendMessage(currentStatus ?
                    config.getString("messages.tpa-toggle-off", "§4✖ §cTPA requests disabled!") :
                    config.getString("messages.tpa-toggle-on", "§2✔ §aTPA requests enabled!"));
            return true;
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Move events fire for head turns too, so only players with a pending teleport are
        // examined.
        if (pendingTeleports.containsKey(player.getUniqueId())) {
            Location from = pendingTeleports.get(player.getUniqueId());
            Location to = event.getTo();
            // Compares block coordinates rather than exact positions, so looking around or
            // shifting within one block does not cancel. Moving from x 10.9 to 11.1 changes
            // getBlockX from 10 to 11 and does cancel.
            if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
                player.sendMessage(config.getString("messages.teleport-cancelled", "§4✖ §cTeleportation cancelled due to movement!"));
                // The countdown notices the missing entry on its next run and stops without
                // teleporting.
                pendingTeleports.remove(player.getUniqueId());
            }
        }
    }
}
