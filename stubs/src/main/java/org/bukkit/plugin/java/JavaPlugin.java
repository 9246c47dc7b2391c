// Stand-in for the Bukkit API, not the real one: the base of a plug-in's main class, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private URLClassLoader jar;
    private Path dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /** Called by the server before onEnable(), with the plug-in's jar, its plugin.yml and its data folder. */
    public final void init(Server server, URLClassLoader jar, Map<String, Object> description, Path dataFolder) {
        this.server = server;
        this.jar = jar;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(String.valueOf(description.get("name")));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object name : declared.keySet()) {
                commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString()));
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The command that plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults, so a key missing from this
        // file reads as null.
        config = new FileConfiguration(dataFolder.resolve("config.yml"));
    }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        try (InputStream in = jar.findResource("config.yml").openStream()) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
