/*
 * Runs a Server over a temporary folder and captures its output in memory. The constructor can
 * rewrite the default config, plugin() adds test plugins with set sleep times, boot() loads them
 * all, and run() returns only the output one console line adds. SmoothBoot's classes folder is
 * always first in the plugin list, so it is loaded first.
 */
package norbenex.smoothboot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/**
 * The stand-in server in a temporary folder, with SmoothBoot loaded from target/classes first.
 */
class Harness implements AutoCloseable {

    final Path folder;
    final Server server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));

    /**
     * Each pair of strings is replaced in the default config.yml before boot.
     */
    Harness(Path folder, String... replacements) throws IOException {
        this.folder = folder;
        this.server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        if (replacements.length > 0) {
            String config = Files.readString(Path.of("target/classes/config.yml"));
            // Pairs are applied in order to the whole text. With an odd count, the last string has
            // no partner and the index runs past the array end.
            for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
            write("plugins/SmoothBoot/config.yml", config);
        }
    }

    Harness plugin(String name, long loadSleep, long enableSleep) throws IOException {
        // Each plugin gets its own folder with a plugin.yml whose main class is TestPlugin, and
        // its sleep times go in its data folder's config.
        write("test-plugins/" + name + "/plugin.yml", "name: " + name + "\nmain: norbenex.smoothboot.TestPlugin\n");
        write("plugins/" + name + "/config.yml", "load-sleep: " + loadSleep + "\nenable-sleep: " + enableSleep + "\n");
        plugins.add(folder.resolve("test-plugins/" + name).toFile());
        return this;
    }

    Harness boot() throws Exception {
        server.boot(plugins);
        return this;
    }

    SmoothBoot smoothBoot() {
        // Index 0 is SmoothBoot because target/classes is first in the plugin list.
        return (SmoothBoot) server.getPluginManager().getPlugins()[0];
    }

    String log() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs a console line and returns what it printed.
     */
    String run(String line) {
        // Only text added after this length is returned. Output that scheduler threads print in
        // the same window is included as well.
        int before = log().length();
        server.execute(line);
        return log().substring(before);
    }

    void write(String path, String text) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name) && t.isAlive()).count();
    }

    /**
     * Whether no thread of that name is alive within two seconds.
     */
    static boolean threadGone(String name) throws InterruptedException {
        // Up to 40 checks, 50 ms apart, give the two-second limit.
        for (int i = 0; i < 40 && threads(name) > 0; i++) Thread.sleep(50);
        return threads(name) == 0;
    }

    @Override
    public void close() {
        // Closing sends stop, which disables the plugins and shuts the scheduler pool down.
        server.execute("stop");
    }
}
