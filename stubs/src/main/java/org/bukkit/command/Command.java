// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
