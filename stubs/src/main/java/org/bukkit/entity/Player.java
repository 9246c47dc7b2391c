// Stand-in for the Bukkit API, not the real one: a player on the stand-in server; what they receive is printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private Location location;
    private boolean online = true;

    /** The id follows from the name, so a player who rejoins is the same player. */
    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    private void receive(String text) {
        if (online) {
            server.print(name, text);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Always succeeds and fires no event in this stub, whereas Bukkit fires a teleport event that
     * listeners may cancel.
     */
    public boolean teleport(Location destination) {
        location = destination;
        receive("teleported to " + destination);
        return true;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored and only op status counts, whereas Bukkit checks
        // permission defaults and attachments.
        return server.isOp(name);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        receive("sound " + sound);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        receive("sound " + sound);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** Prints the components on one line, each with the command it runs and its hover text. */
        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder();
            for (BaseComponent component : components) {
                line.append(component.toPlainText());
                if (component.getClickEvent() != null) {
                    line.append(" (click: ").append(component.getClickEvent().getValue());
                    if (component.getHoverEvent() != null) {
                        for (Content content : component.getHoverEvent().getContents()) {
                            line.append("; hover: ").append(((Text) content).getValue());
                        }
                    }
                    line.append(')');
                }
            }
            receive(line.toString());
        }
    }
}
