// Stand-in for the Paper server API, not the real one: only what SmoothBoot and the stand-in console use.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A console server: java -jar <this jar> <plugin jar or classes folder>... in the server folder.
 * Loads the plugins as a real server does, then ticks 20 times a second and runs console lines.
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(plugins);
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Server-Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final BukkitScheduler scheduler = new BukkitScheduler(pool);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(pool);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private final CommandSender console;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new CommandSender(this, true);
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.boot(Arrays.stream(args).map(File::new).toList());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.run(lines);
        System.exit(0);
    }

    /** Creates every plugin, calls each onLoad, enables STARTUP ones, loads the world, enables the rest. */
    public void boot(List<File> files) throws Exception {
        List<JavaPlugin> startup = new ArrayList<>();
        for (File file : files) {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, loader, (String) description.get("name"));
            plugins.add(plugin);
            if ("STARTUP".equals(description.get("load"))) startup.add(plugin);
            Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
            declared.forEach((name, spec) -> {
                PluginCommand command = new PluginCommand(name);
                commands.put(name, command);
                ((List<String>) spec.getOrDefault("aliases", List.of())).forEach(alias -> commands.put(alias, command));
            });
        }
        plugins.forEach(JavaPlugin::onLoad);
        startup.forEach(this::enable);
        pluginManager.callEvent(new WorldLoadEvent());
        plugins.stream().filter(plugin -> !startup.contains(plugin)).forEach(this::enable);
    }

    private void enable(JavaPlugin plugin) {
        plugin.onEnable();
        pluginManager.callEvent(new PluginEnableEvent(plugin));
    }

    /** The main loop: console lines, then one tick, every 50 ms until stop. */
    public void run(BlockingQueue<String> lines) throws InterruptedException {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                for (String line; (line = lines.poll()) != null; ) {
                    if (!execute(line)) return;
                }
                tick();
            } catch (RuntimeException e) {
                print("[SEVERE] " + e);
            }
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }

    public void tick() {
        long now = System.currentTimeMillis();
        synchronized (tickTimes) {
            tickTimes.addLast(now);
            while (now - tickTimes.peekFirst() > 60_000) tickTimes.removeFirst();
        }
        scheduler.tick();
    }

    /** The tick rate measured over the last minute, at most 20; 20 until two ticks are measured. */
    public double[] getTPS() {
        synchronized (tickTimes) {
            long span = tickTimes.size() < 2 ? 0 : tickTimes.peekLast() - tickTimes.peekFirst();
            // This stub returns one value, the rate over the last minute. Paper's getTPS returns
            // three averages, for the last 1, 5 and 15 minutes.
            return new double[] {span == 0 ? 20.0 : Math.min(20.0, (tickTimes.size() - 1) * 1000.0 / span)};
        }
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean execute(String line) {
        String[] words = line.trim().split(" ", 3);
        switch (words[0]) {
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                pool.shutdownNow();
                return false;
            }
            case "as" -> dispatch(player(words[1], true), words[2]);
            case "tab" -> {
                String[] args = line.replaceFirst("^\\s*tab ", "").split(" ", -1);
                PluginCommand command = getPluginCommand(args[0]);
                print(command == null ? "Unknown command" : String.valueOf(command.tabComplete(console, args[0], Arrays.copyOfRange(args, 1, args.length))));
            }
            case "click" -> {
                InventoryClickEvent event = new InventoryClickEvent(player(words[1], true).getOpenInventory());
                pluginManager.callEvent(event);
                print("[" + words[1] + "] click " + words[2] + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            default -> dispatch(console, line);
        }
        return true;
    }

    /** Runs a command line, with or without its slash, as the sender. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(args[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    /** The online player of that name, joining it first if needed. */
    public Player player(String name, boolean op) {
        return players.computeIfAbsent(name, key -> new Player(this, key, op));
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public File getWorldContainer() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
