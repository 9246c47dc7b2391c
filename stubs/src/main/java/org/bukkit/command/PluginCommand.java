// Stand-in for the Bukkit API, not the real one: a command that a plug-in's plugin.yml declares.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; false when nothing handles it. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        // Without completer: empty list; Bukkit suggests player names.
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, label, args);
    }
}
