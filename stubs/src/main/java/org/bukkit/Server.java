// Stand-in for a Minecraft server, not a real one: it loads plug-in jars, ticks 20 times a second and takes
// typed lines in place of players and the console. It prints whatever a player or the console receives.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String END_OF_INPUT = new String("end of input");

    private final Path folder;
    private final PrintStream out;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(getName(), message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    };

    /** A server whose plug-ins keep their data under folder/plugins/, printing to out. */
    public Server(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(Path.of(""), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        for (String jar : args) {
            server.load(new File(jar));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("server", "Cannot read input: " + e);
            }
            lines.add(END_OF_INPUT);
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                server.tick();
                nextTick = Math.max(nextTick, now) + TICK_NANOS;
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
            if (line == END_OF_INPUT || line != null && !server.handle(line)) {
                break;
            }
        }
        server.stop();
    }

    /** Loads a plug-in jar (or classes folder) through its plugin.yml and enables it. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, loader, description, folder.resolve("plugins").resolve(String.valueOf(description.get("name"))));
        plugin.getLogger().info("Enabling " + description.get("name") + " v" + description.get("version"));
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    /** Disables every plug-in. */
    public void stop() {
        // Nothing else is undone here: scheduled tasks and registered listeners stay, whereas
        // Bukkit cancels a disabled plug-in's tasks and unregisters its listeners.
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling");
            plugin.onDisable();
        }
        plugins.clear();
    }

    public void tick() {
        scheduler.tick();
    }

    /** Runs one typed line; false for stop. */
    public boolean handle(String line) {
        String text = line.trim();
        String[] words = text.split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    // A joining player fires no event in this stub, whereas Bukkit fires a player
                    // join event.
                    Player player = new Player(this, words[1], words.length > 2 ? location(words) : new Location(0, 64, 0));
                    players.put(player.getUniqueId(), player);
                }
                case "quit" -> {
                    Player player = player(words[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    player.setOnline(false);
                    players.remove(player.getUniqueId());
                }
                case "op" -> ops.add(words[1].toLowerCase());
                case "move" -> {
                    Player player = player(words[1]);
                    Location to = location(words);
                    // The move always takes effect afterwards, since this stub's move event cannot
                    // be cancelled or redirected, unlike Bukkit's.
                    pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
                    player.setLocation(to);
                }
                case "wait" -> {
                    for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 0; i--) {
                        Thread.sleep(TICK_NANOS / 1_000_000);
                        tick();
                    }
                }
                case "tab" -> command(player(words[1]), line.substring(line.indexOf('/') + 1), true);
                default -> {
                    if (words[0].startsWith("/")) {
                        command(console, text.substring(1), false);
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        command(player(words[0]), text.substring(text.indexOf('/') + 1), false);
                    } else {
                        print("server", "Unknown line: " + line);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            print("server", "Could not run '" + line + "': " + e);
        }
        return true;
    }

    private static Location location(String[] words) {
        return new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
    }

    private Player player(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        throw new IllegalArgumentException("no player " + name + " is online");
    }

    private void command(CommandSender sender, String text, boolean tab) {
        String[] words = text.split(" ", -1);
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                if (tab) {
                    print(sender.getName(), "tab: " + String.join(", ", command.tabComplete(sender, label, args)));
                } else {
                    // The result is dropped, so a command that returns false shows nothing here,
                    // whereas Bukkit then sends the usage text from plugin.yml.
                    command.execute(sender, label, args);
                }
                return;
            }
        }
        print("server", "Unknown command: /" + label);
    }

    public void print(String who, String text) {
        out.println("[" + who + "] " + text);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
