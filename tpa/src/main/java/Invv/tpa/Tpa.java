/*
 * Runs a teleport-request system: one player asks to go to another, who accepts or denies with
 * clickable chat buttons, and the asker is moved after an optional per-second countdown. Four maps
 * keyed by player UUID hold the shared state: open requests stored under the target, the time each
 * player last sent a request, the time each player was last teleported, and countdowns in progress
 * stored under the player who will move. The send command fills the first two maps. Accept and
 * deny empty the request map, and accepting either teleports at once or starts a countdown task.
 * Quit and move events cancel countdowns, and every message, sound and timing is read from the
 * config each time it is used.
 */
package Invv.tpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Tpa extends JavaPlugin implements Listener {

    /**
     * Keyed by the receiving player, so each target holds at most one open request, and a newer
     * request to the same target replaces the older one.
     */
    private final Map<UUID, TPARequest> activeRequests = new HashMap<>();
    /**
     * Time in milliseconds when each player last sent a request. It is set on every successful
     * send, even if the request is later denied or expires.
     */
    private final Map<UUID, Long> tpaCooldowns = new HashMap<>();
    /**
     * Time in milliseconds when each player was last moved. It is written only when
     * cooldown.teleport-cooldown is above zero, so with a zero setting this map stays empty.
     */
    private final Map<UUID, Long> teleportCooldowns = new HashMap<>();
    /**
     * Keyed by the player who will be moved, not the one who accepted, so accept can refuse to
     * start a second countdown for the same mover.
     */
    private final Map<UUID, TeleportTask> pendingTeleports = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);

        TPACommand tpaCmd = new TPACommand();
        TPAAcceptCommand acceptCmd = new TPAAcceptCommand();
        TPADenyCommand denyCmd = new TPADenyCommand();
        TPAReloadCommand reloadCmd = new TPAReloadCommand();

        getCommand("tpa").setExecutor(tpaCmd);
        getCommand("tpaaccept").setExecutor(acceptCmd);
        getCommand("tpadeny").setExecutor(denyCmd);
        getCommand("tpareload").setExecutor(reloadCmd);

        getCommand("tpa").setTabCompleter(tpaCmd);

        getLogger().info("TPA Plugin has been enabled! (Minecraft 26.1+)");
    }

    @Override
    public void onDisable() {
        // cancel() removes the task from the map, so iterate over a copy
        for (TeleportTask task : new ArrayList<>(pendingTeleports.values())) {
            task.cancel();
        }
        pendingTeleports.clear();
        getLogger().info("TPA Plugin został wyłączony!");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Only drops the request addressed to the quitting player. A request this player sent to
        // someone else stays under that target's key until it is answered or expires.
        activeRequests.remove(uuid);

        // Only cooldowns that have run out are dropped, so leaving and joining again does not end
        // one early.
        long now = System.currentTimeMillis();
        // A missing entry reads as 0, which always counts as expired, so the remove is a no-op.
        // For example, a stamp at 10,000 with a 5 second cooldown is dropped once now reaches
        // 15,000.
        if (tpaCooldowns.getOrDefault(uuid, 0L) + getConfig().getInt("cooldown.tpa-cooldown") * 1000L <= now) {
            tpaCooldowns.remove(uuid);
        }
        if (teleportCooldowns.getOrDefault(uuid, 0L) + getConfig().getInt("cooldown.teleport-cooldown") * 1000L <= now) {
            teleportCooldowns.remove(uuid);
        }

        // Covers only the case where the quitter is the one being moved. If the quitter is the
        // destination player, the task's next run finds them offline and cancels itself.
        if (pendingTeleports.containsKey(uuid)) {
            pendingTeleports.get(uuid).cancel();
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (!getConfig().getBoolean("teleport-delay.cancel-on-move")) return;

        UUID uuid = e.getPlayer().getUniqueId();
        if (pendingTeleports.containsKey(uuid)) {
            // Only position is compared, so turning the head or looking around sends move events
            // without cancelling the countdown.
            if (e.getFrom().getX() != e.getTo().getX() ||
                    e.getFrom().getY() != e.getTo().getY() ||
                    e.getFrom().getZ() != e.getTo().getZ()) {

                pendingTeleports.get(uuid).cancel();
                e.getPlayer().sendMessage(color(getConfig().getString("messages.teleport-cancelled")));

                if (getConfig().getBoolean("sounds.teleport-cancelled.enabled")) {
                    playSound(e.getPlayer(), "sounds.teleport-cancelled");
                }
            }
        }
    }

    private String color(String text) {
        // A missing config key yields null here, and it is turned into an empty message instead of
        // failing.
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    private void playSound(Player player, String path) {
        try {
            String soundName = getConfig().getString(path + ".sound");
            // A missing volume or pitch key reads as 0.0.
            float volume = (float) getConfig().getDouble(path + ".volume");
            float pitch = (float) getConfig().getDouble(path + ".pitch");

            try {
                // Config names use dots while the enum constants use underscores, so a name such
                // as entity.player.levelup becomes ENTITY_PLAYER_LEVELUP.
                Sound sound = Sound.valueOf(soundName.toUpperCase().replace(".", "_"));
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (IllegalArgumentException ex) {
                // A name that matches no enum constant is passed on as a raw sound key string.
                player.playSound(player.getLocation(), soundName, volume, pitch);
            }
        } catch (Exception e) {
            getLogger().warning("Nie można odtworzyć dźwięku '" + path + "': " + e.getMessage());
        }
    }

    private static class TPARequest {
        UUID sender;
        UUID target;
        /**
         * Also works as the request's identity: the expiry task checks that the stored request
         * still has this timestamp before removing it.
         */
        long timestamp;

        TPARequest(UUID sender, UUID target) {
            this.sender = sender;
            this.target = target;
            this.timestamp = System.currentTimeMillis();
        }
    }

    private class TeleportTask {
        private final UUID playerUUID;
        private final UUID targetUUID;
        private final BukkitTask task;
        /**
         * Seconds still to wait. Each timer run lowers it by one, and the teleport happens when it
         * reaches zero. With delay 1, the first run teleports.
         */
        private int countdown;

        /**
         * Does not add itself to pendingTeleports; the caller must put it there. The first run
         * comes 20 ticks later, so the map entry is in place before any run can call cancel.
         */
        TeleportTask(UUID playerUUID, UUID targetUUID, int delay) {
            this.playerUUID = playerUUID;
            this.targetUUID = targetUUID;
            this.countdown = delay;

            Player player = Bukkit.getPlayer(playerUUID);
            if (player != null) {
                // Sent whether or not teleport-delay.show-countdown is on. That setting only
                // governs the per-second messages sent later.
                String countdownMsg = getConfig().getString("messages.teleport-countdown")
                        .replace("{time}", String.valueOf(countdown));
                player.sendMessage(color(countdownMsg));
            }

            // Initial delay and period 20 ticks: the first run happens one second after the
            // constructor's message and then once per second. With delay 3, the constructor shows
            // 3, the first run shows 2, one second later 1, and the teleport follows one second
            // after that, three seconds after acceptance.
            this.task = Bukkit.getScheduler().runTaskTimer(Tpa.this, () -> {
                Player p = Bukkit.getPlayer(playerUUID);
                Player target = Bukkit.getPlayer(targetUUID);

                // Either player leaving ends the countdown quietly, with no message to the one who
                // is still online.
                if (p == null || !p.isOnline() || target == null || !target.isOnline()) {
                    cancel();
                    return;
                }

                countdown--;

                if (countdown > 0) {
                    if (getConfig().getBoolean("teleport-delay.show-countdown")) {
                        String msg = getConfig().getString("messages.teleport-countdown")
                                .replace("{time}", String.valueOf(countdown));
                        p.sendMessage(color(msg));

                        if (getConfig().getBoolean("sounds.teleport-countdown.enabled")) {
                            playSound(p, "sounds.teleport-countdown");
                        }
                    }
                } else {
                    // Teleportacja
                    p.teleport(target.getLocation());

                    String successMsg = getConfig().getString("messages.teleport-success")
                            .replace("{player}", target.getName());
                    p.sendMessage(color(successMsg));

                    String arrivedMsg = getConfig().getString("messages.player-arrived")
                            .replace("{player}", p.getName());
                    target.sendMessage(color(arrivedMsg));

                    if (getConfig().getBoolean("sounds.teleport-success.enabled")) {
                        playSound(p, "sounds.teleport-success");
                        playSound(target, "sounds.teleport-success");
                    }

                    if (getConfig().getInt("cooldown.teleport-cooldown") > 0) {
                        teleportCooldowns.put(playerUUID, System.currentTimeMillis());
                    }

                    // Ends the repeating timer and frees the mover's slot, so a new request can be
                    // accepted for them.
                    cancel();
                }
            }, 20L, 20L);
        }

        /**
         * Both steps are needed: stopping the timer alone would leave the mover blocked as already
         * teleporting, and removing the entry alone would let the timer teleport them anyway.
         */
        void cancel() {
            task.cancel();
            pendingTeleports.remove(playerUUID);
        }
    }

    private class TPACommand implements CommandExecutor, TabCompleter {
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            // The sender must be a player, who is both the one asking and the one who will move.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(color(getConfig().getString("messages.only-players")));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(color(getConfig().getString("messages.usage")));
                return true;
            }

            // Sprawdź cooldown TPA
            if (tpaCooldowns.containsKey(player.getUniqueId())) {
                // Seconds left are cut down by integer division, so 4,500 ms remaining is shown as
                // 4.
                long timeLeft = tpaCooldowns.get(player.getUniqueId()) +
                        getConfig().getInt("cooldown.tpa-cooldown") * 1000L -
                        System.currentTimeMillis();
                if (timeLeft > 0) {
                    String msg = getConfig().getString("messages.tpa-cooldown")
                            .replace("{time}", String.valueOf(timeLeft / 1000));
                    player.sendMessage(color(msg));
                    return true;
                }
            }

            // Sprawdź cooldown teleportacji
            if (teleportCooldowns.containsKey(player.getUniqueId())) {
                // A player whose recent teleport is still cooling down cannot even send a new
                // request.
                long timeLeft = teleportCooldowns.get(player.getUniqueId()) +
                        getConfig().getInt("cooldown.teleport-cooldown") * 1000L -
                        System.currentTimeMillis();
                if (timeLeft > 0) {
                    String msg = getConfig().getString("messages.teleport-cooldown")
                            .replace("{time}", String.valueOf(timeLeft / 1000));
                    player.sendMessage(color(msg));
                    return true;
                }
            }

            Player target = Bukkit.getPlayer(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(color(getConfig().getString("messages.player-not-found")));
                return true;
            }

            // Comparing players catches a name argument that resolves back to the sender.
            if (target.equals(player)) {
                player.sendMessage(color(getConfig().getString("messages.cannot-teleport-self")));
                return true;
            }

            TPARequest request = new TPARequest(player.getUniqueId(), target.getUniqueId());
            // Any earlier request held by this target is replaced without telling its sender. That
            // sender's expiry task will later find a different timestamp and stay silent.
            activeRequests.put(target.getUniqueId(), request);
            // Stamped before the target answers, so a quickly denied request still starts the
            // sender's cooldown.
            tpaCooldowns.put(player.getUniqueId(), System.currentTimeMillis());

            String senderMsg = getConfig().getString("messages.request-sent")
                    .replace("{player}", target.getName());
            player.sendMessage(color(senderMsg));

            if (getConfig().getBoolean("sounds.request-sent.enabled")) {
                playSound(player, "sounds.request-sent");
            }

            String targetMsg = getConfig().getString("messages.request-received")
                    .replace("{player}", player.getName());

            TextComponent message = new TextComponent(color(targetMsg));

            // Przycisk akceptacji
            TextComponent acceptBtn = new TextComponent(color(getConfig().getString("messages.accept-button")));
            // The buttons run the commands with no argument, which works because the accept and
            // deny commands act on the one request stored under the clicking player.
            acceptBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaaccept"));
            String acceptHover = color(getConfig().getString("messages.accept-hover"));
            acceptBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(acceptHover)}));

            // Przycisk odrzucenia
            TextComponent denyBtn = new TextComponent(color(getConfig().getString("messages.deny-button")));
            denyBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpadeny"));
            String denyHover = color(getConfig().getString("messages.deny-hover"));
            denyBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(denyHover)}));

            target.spigot().sendMessage(message);
            // Sent as a single line of three components so the two buttons sit side by side with a
            // space between them.
            target.spigot().sendMessage(new BaseComponent[]{acceptBtn, new TextComponent(" "), denyBtn});

            if (getConfig().getBoolean("sounds.request-received.enabled")) {
                playSound(target, "sounds.request-received");
            }

            int expireTime = getConfig().getInt("cooldown.request-expire");
            // request-expire is in seconds and the scheduler counts 20 ticks per second, so 60
            // gives 1200 ticks.
            Bukkit.getScheduler().runTaskLater(Tpa.this, () -> {
                if (activeRequests.containsKey(target.getUniqueId())) {
                    TPARequest req = activeRequests.get(target.getUniqueId());
                    // Matching timestamps show this is still the same request. If it was answered
                    // or replaced, this run does nothing.
                    if (req.timestamp == request.timestamp) {
                        activeRequests.remove(target.getUniqueId());

                        Player s = Bukkit.getPlayer(req.sender);
                        if (s != null && s.isOnline()) {
                            s.sendMessage(color(getConfig().getString("messages.request-expired")));
                        }
                        // The target captured at send time is reused, so a target who has left
                        // gets no message.
                        if (target.isOnline()) {
                            target.sendMessage(color(getConfig().getString("messages.request-expired")));
                        }
                    }
                }
            }, expireTime * 20L);

            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
            List<String> completions = new ArrayList<>();

            if (args.length == 1) {
                // Matching ignores case, and the sender is left out, since requesting a teleport
                // to oneself is refused.
                String partial = args[0].toLowerCase();

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(partial) && !p.equals(sender)) {
                        completions.add(p.getName());
                    }
                }
            }

            return completions;
        }
    }

    private class TPAAcceptCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(color(getConfig().getString("messages.only-players")));
                return true;
            }

            if (!activeRequests.containsKey(player.getUniqueId())) {
                player.sendMessage(color(getConfig().getString("messages.no-pending-requests")));
                return true;
            }

            try {
                // The request is removed before any check, so it cannot be accepted twice. It is
                // also used up even when one of the checks below turns the accept down.
                TPARequest request = activeRequests.remove(player.getUniqueId());
                Player requester = Bukkit.getPlayer(request.sender);

                if (requester == null || !requester.isOnline()) {
                    player.sendMessage(color(getConfig().getString("messages.player-not-found")));
                    return true;
                }

                // This message goes to the requester, not to the player who accepted, and the
                // accepted request has already been dropped.
                if (pendingTeleports.containsKey(requester.getUniqueId())) {
                    requester.sendMessage(color(getConfig().getString("messages.already-teleporting")));
                    return true;
                }

                String acceptedByMsg = getConfig().getString("messages.accepted-by")
                        .replace("{player}", requester.getName());
                player.sendMessage(color(acceptedByMsg));

                String acceptMsg = getConfig().getString("messages.request-accepted")
                        .replace("{player}", player.getName());
                requester.sendMessage(color(acceptMsg));

                int delay = getConfig().getInt("teleport-delay.delay");
                // A delay of zero or less skips the countdown and does the same steps the
                // countdown task does on its final run.
                if (delay <= 0) {
                    requester.teleport(player.getLocation());

                    String successMsg = getConfig().getString("messages.teleport-success")
                            .replace("{player}", player.getName());
                    requester.sendMessage(color(successMsg));

                    String arrivedMsg = getConfig().getString("messages.player-arrived")
                            .replace("{player}", requester.getName());
                    player.sendMessage(color(arrivedMsg));

                    if (getConfig().getBoolean("sounds.teleport-success.enabled")) {
                        playSound(requester, "sounds.teleport-success");
                        playSound(player, "sounds.teleport-success");
                    }

                    if (getConfig().getInt("cooldown.teleport-cooldown") > 0) {
                        teleportCooldowns.put(requester.getUniqueId(), System.currentTimeMillis());
                    }
                } else {
                    // Moves the requester to the accepting player, the same direction as the
                    // instant branch above.
                    TeleportTask task = new TeleportTask(requester.getUniqueId(), player.getUniqueId(), delay);
                    pendingTeleports.put(requester.getUniqueId(), task);
                }
            } catch (Exception e) {
                player.sendMessage(color("&cWystąpił błąd podczas akceptowania prośby!"));
                getLogger().severe("Błąd podczas akceptowania TPA: " + e.getMessage());
                e.printStackTrace();
            }

            return true;
        }
    }

    private class TPADenyCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(color(getConfig().getString("messages.only-players")));
                return true;
            }

            if (!activeRequests.containsKey(player.getUniqueId())) {
                player.sendMessage(color(getConfig().getString("messages.no-pending-requests")));
                return true;
            }

            try {
                // Removing the request here also stops its expiry task from sending an expired
                // message later.
                TPARequest request = activeRequests.remove(player.getUniqueId());
                Player requester = Bukkit.getPlayer(request.sender);

                if (requester != null && requester.isOnline()) {
                    String denyMsg = getConfig().getString("messages.request-denied")
                            .replace("{player}", player.getName());
                    requester.sendMessage(color(denyMsg));

                    if (getConfig().getBoolean("sounds.request-denied.enabled")) {
                        playSound(requester, "sounds.request-denied");
                    }
                }

                String deniedByMsg = getConfig().getString("messages.denied-by")
                        .replace("{player}", requester != null ? requester.getName() : "Gracz");
                player.sendMessage(color(deniedByMsg));
            } catch (Exception e) {
                player.sendMessage(color("&cWystąpił błąd podczas odrzucania prośby!"));
                getLogger().severe("Błąd podczas odrzucania TPA: " + e.getMessage());
                e.printStackTrace();
            }

            return true;
        }
    }

    private class TPAReloadCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (!sender.hasPermission("tpa.reload")) {
                sender.sendMessage(color(getConfig().getString("messages.no-permission")));
                return true;
            }

            // Every setting is read through getConfig at the point of use, so reloaded values
            // apply at once, including to cooldowns already running, which are worked out from the
            // stored time plus the current setting.
            reloadConfig();
            sender.sendMessage(color(getConfig().getString("messages.config-reloaded")));
            return true;
        }
    }
}
