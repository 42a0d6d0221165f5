// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
