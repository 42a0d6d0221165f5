// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit.command;

import org.bukkit.Server;

/** The console, or a player; messages go to the server's output. */
public class CommandSender {
    protected final Server server;
    private final boolean op;

    public CommandSender(Server server, boolean op) {
        this.server = server;
        this.op = op;
    }

    public void sendMessage(String message) {
        server.print(message.replaceAll("\u00a7.", ""));
    }

    /** Operators (and the console) hold every permission; the plugin's permission defaults to op. */
    public boolean hasPermission(String permission) {
        return op;
    }
}
