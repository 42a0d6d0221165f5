/*
 * Handles the admin command and its tab completion. After a permission check, the first argument
 * selects a subcommand that reports boot state, live metrics, boot history or plugin load times,
 * opens the dashboard, reloads config or requests garbage collection. Boot data comes from
 * BootOptimizer, live figures from LiveMonitor when one was supplied, and history and load times
 * come through the plugin object.
 */
package norbenex.smoothboot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor, TabCompleter {
    
    private final SmoothBoot plugin;
    private final BootOptimizer optimizer;
    private final LiveMonitor liveMonitor;
    private final DashboardHandler dashboard;

    public CommandHandler(SmoothBoot plugin, BootOptimizer optimizer, LiveMonitor liveMonitor, DashboardHandler dashboard) {
        this.plugin = plugin;
        this.optimizer = optimizer;
        this.liveMonitor = liveMonitor;
        this.dashboard = dashboard;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The check comes before help, so a sender without smoothboot.admin gets nothing but the
        // refusal.
        if (!sender.hasPermission("smoothboot.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Matched case-insensitively; "db" is accepted as a short form of dashboard.
        switch (args[0].toLowerCase()) {
            case "status" -> sendStatus(sender);
            case "dashboard", "db" -> {
                if (sender instanceof Player player) {
                    dashboard.openDashboard(player);
                } else {
                    sender.sendMessage("This command is for players only.");
                }
            }
            case "reload" -> {
                // Only values read from config after this call change; the boot mode was read once
                // when BootOptimizer was built and stays as it was.
                plugin.reloadConfig();
                sender.sendMessage(ChatColor.GREEN + "[SmoothBoot] Configuration reloaded!");
            }
            case "gc" -> {
                sender.sendMessage(ChatColor.YELLOW + "[SmoothBoot] Triggering manual Smart GC...");
                // Calls System.gc() directly, without the threshold and -XX:+DisableExplicitGC
                // checks of the boot-time step; the completion message is sent once the call
                // returns.
                System.gc();
                sender.sendMessage(ChatColor.GREEN + "[SmoothBoot] Garbage Collection complete.");
            }
            case "history" -> sendHistory(sender);
            case "slowplugins" -> sendSlowPlugins(sender);
            default -> sender.sendMessage(ChatColor.RED + "Unknown subcommand. Type /smoothboot help");
        }

        // Always returns true, so Bukkit never prints the command's usage text.
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "=== SmoothBoot by Kestrel ===");
        sender.sendMessage(ChatColor.YELLOW + "/sb help " + ChatColor.WHITE + "- Show this menu");
        sender.sendMessage(ChatColor.YELLOW + "/sb status " + ChatColor.WHITE + "- View server state (Chat)");
        sender.sendMessage(ChatColor.YELLOW + "/sb dashboard " + ChatColor.WHITE + "- Open Visual GUI Dashboard");
        sender.sendMessage(ChatColor.YELLOW + "/sb reload " + ChatColor.WHITE + "- Reload config");
        sender.sendMessage(ChatColor.YELLOW + "/sb gc " + ChatColor.WHITE + "- Force Garbage Collection");
        sender.sendMessage(ChatColor.YELLOW + "/sb history " + ChatColor.WHITE + "- View boot history and trend");
        sender.sendMessage(ChatColor.YELLOW + "/sb slowplugins " + ChatColor.WHITE + "- View slowest loading plugins");
    }

    /**
     * Lists at most the ten slowest plugins, slowest first.
     */
    private void sendSlowPlugins(CommandSender sender) {
        Map<String, Long> loadTimes = plugin.getPluginLoadTimes();
        if (loadTimes.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "[SmoothBoot] No plugin load data available yet.");
            return;
        }

        sender.sendMessage(ChatColor.AQUA + "[SmoothBoot] Plugin load times:");
        loadTimes.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .limit(10)
                .forEach(entry -> {
                    long time = entry.getValue();
                    // Over 2000 ms is red, over 1000 ms yellow, anything else green; e.g. 1500 ms
                    // is yellow, and exactly 2000 ms is still yellow.
                    String icon = time > 2000 ? ChatColor.RED + "🔴" : time > 1000 ? ChatColor.YELLOW + "⚠️" : ChatColor.GREEN + "✅";
                    // Names are left-aligned and padded to 15 characters; longer names are not
                    // cut.
                    sender.sendMessage(String.format("  %-15s : %dms   %s", entry.getKey(), time, icon));
                });
    }


    private void sendStatus(CommandSender sender) {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory() / 1024 / 1024;
        // Used and maximum heap in MiB, rounded down by integer division.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        sender.sendMessage(ChatColor.AQUA + "=== SmoothBoot Diagnostics ===");
        sender.sendMessage(ChatColor.WHITE + "Mode: " + ChatColor.GREEN + optimizer.getBootMode());
        sender.sendMessage(ChatColor.WHITE + "Boot Burden: " + ChatColor.YELLOW + optimizer.getServerBurden());
        
        // The live section is left out when no monitor was passed in.
        if (liveMonitor != null) {
            sender.sendMessage(ChatColor.AQUA + "--- Live Metrics ---");
            sender.sendMessage(ChatColor.WHITE + "TPS: " + formatTps(liveMonitor.getTps()));
            // CPU turns yellow at 70% and red at 90%, both bounds inclusive.
            sender.sendMessage(ChatColor.WHITE + "CPU: " + formatColor(liveMonitor.getCpuUsage(), 70, 90) + String.format("%.1f%%", liveMonitor.getCpuUsage()));
            sender.sendMessage(ChatColor.WHITE + "Status: " + ChatColor.YELLOW + liveMonitor.getLiveBurden());
        }

        sender.sendMessage(ChatColor.WHITE + "Memory: " + ChatColor.YELLOW + used + "MB / " + max + "MB");
        sender.sendMessage(ChatColor.GRAY + "Type /sb help for more info.");
    }

    private void sendHistory(CommandSender sender) {
        File historyFile = plugin.getBootHistoryFile();
        if (!historyFile.exists()) {
            sender.sendMessage(ChatColor.YELLOW + "[SmoothBoot] No boot history found.");
            return;
        }

        // Keeps a window of the last five lines while reading the whole file, dropping the oldest
        // line each time a sixth arrives.
        Deque<String> lastFiveBoots = new LinkedList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(historyFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lastFiveBoots.add(line);
                if (lastFiveBoots.size() > 5) lastFiveBoots.removeFirst();
            }
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "Failed to read history: " + e.getMessage());
            return;
        }

        if (lastFiveBoots.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "[SmoothBoot] No boot history found.");
            return;
        }

        sender.sendMessage(ChatColor.AQUA + "=== SmoothBoot Boot History (Last 5) ===");
        List<Double> bootTimes = new ArrayList<>();
        for (String record : lastFiveBoots) {
            sender.sendMessage(ChatColor.WHITE + record);
            try {
                // The second pipe-separated field is read as seconds after every "s" in it is
                // removed, e.g. "boot | 42.5s" gives 42.5; lines that fail to parse are still
                // shown but are left out of the trend.
                String[] parts = record.split("\\|");
                if (parts.length > 1) {
                    String timeStr = parts[1].trim().replace("s", "");
                    bootTimes.add(Double.parseDouble(timeStr));
                }
            } catch (Exception ignored) {}
        }

        // Calculate Trend
        if (bootTimes.size() >= 2) {
            // The trend compares only the oldest and newest parsed times, e.g. 42.5 then 41.9
            // gives -0.6 and DECREASING; a change within 0.1 s either way counts as stable.
            double first = bootTimes.get(0);
            double last = bootTimes.get(bootTimes.size() - 1);
            double diff = last - first;
            
            if (diff < -0.1) { // Faster by more than 0.1s
                sender.sendMessage(ChatColor.GREEN + "Trend: DECREASING (Faster) ↓");
            } else if (diff > 0.1) { // Slowed down
                sender.sendMessage(ChatColor.RED + "Trend: INCREASING (Slower) ↑");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Trend: STABLE ↔");
            }
        }
    }

    /**
     * Green from 18 TPS up, yellow below 18, red below 15; e.g. 16.2 is yellow.
     */
    private String formatTps(double tps) {
        ChatColor color = ChatColor.GREEN;
        if (tps < 18) color = ChatColor.YELLOW;
        if (tps < 15) color = ChatColor.RED;
        return color + String.format("%.2f", tps);
    }

    private ChatColor formatColor(double val, double warn, double crit) {
        if (val >= crit) return ChatColor.RED;
        if (val >= warn) return ChatColor.YELLOW;
        return ChatColor.GREEN;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, matched by prefix against the lower-cased input;
        // the "db" short form is not offered.
        if (args.length == 1) {
            List<String> subcommands = List.of("help", "status", "dashboard", "reload", "gc", "history", "slowplugins");
            return subcommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
