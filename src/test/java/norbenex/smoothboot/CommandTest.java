/*
 * Boots SmoothBoot through Harness and drives its /sb commands from the console, as an op player
 * or as a non-op one, checking what each prints. Each test sets the harness field through boot(),
 * and @AfterEach stops that server with close(). Tests that boot twice close the first server
 * themselves, because the field only keeps the latest one.
 */
package norbenex.smoothboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @TempDir
    Path folder;
    private Harness harness;

    private Harness boot(String... replacements) throws Exception {
        harness = new Harness(folder, replacements);
        return harness.boot();
    }

    @AfterEach
    void stop() {
        harness.close();
    }

    @Test
    void helpPermissionAndUnknownSubcommand() throws Exception {
        boot();
        assertTrue(harness.run("sb").contains("/sb slowplugins - View slowest loading plugins"));
        assertTrue(harness.run("smoothboot help").contains("/sb dashboard - Open Visual GUI Dashboard"));
        // bob joins as a non-op player, so status must be refused, and no status header may be
        // sent to him.
        harness.server.dispatch(harness.server.player("bob", false), "sb status");
        assertTrue(harness.log().contains("[bob] You don't have permission to use this command."));
        assertFalse(harness.log().contains("[bob] === SmoothBoot"));
        assertTrue(harness.run("sb warp").contains("Unknown subcommand. Type /smoothboot help"));
    }

    @Test
    void statusShowsLiveSectionOnlyWithMonitor() throws Exception {
        String status = boot().run("sb status");
        // Nothing has ticked yet, so TPS must still read 20.00 and the live status HEALTHY.
        assertTrue(status.matches("(?s).*Mode: NORMAL\nBoot Burden: \\w+\n--- Live Metrics ---\nTPS: 20\\.00\nCPU: .*%\n"
                + "Status: HEALTHY\nMemory: \\d+MB / \\d+MB\n.*"), status);
        harness.close();

        // The search text must match the default config's two-line block exactly, indentation
        // included, or nothing changes and live metrics stay on.
        String quiet = boot("live-monitor:\n    enabled: true", "live-monitor:\n    enabled: false").run("sb status");
        assertTrue(quiet.contains("Mode: NORMAL"), quiet);
        assertFalse(quiet.contains("Live Metrics"), quiet);
        assertFalse(quiet.contains("TPS"), quiet);
    }

    @Test
    void reloadRereadsConfigAndGcSendsBothMessages() throws Exception {
        boot();
        harness.write("plugins/SmoothBoot/config.yml", "boot-mode: AGGRESSIVE\n");
        assertTrue(harness.run("sb reload").contains("[SmoothBoot] Configuration reloaded!"));
        assertEquals("AGGRESSIVE", harness.smoothBoot().getConfig().getString("boot-mode", "NORMAL"));

        String gc = harness.run("sb gc");
        assertTrue(gc.contains("Triggering manual Smart GC...") && gc.contains("Garbage Collection complete."), gc);
    }

    @Test
    void historyShowsLastFiveAndTrend() throws Exception {
        boot();
        String history = "plugins/SmoothBoot/boot-history.yml";
        // There are six lines, but only the last five are shown, so the 99-second line drops out
        // while the malformed line is still listed. Times falling from 14 to 12.5 seconds must
        // read DECREASING.
        harness.write(history, "a | 99.000s\nb | 14.000s\nc | 13.000s\nd | 12.900s\ne | 12.500s\nnot a record\n");
        String decreasing = harness.run("sb history");
        assertFalse(decreasing.contains("99.000s"), decreasing);
        assertTrue(decreasing.contains("b | 14.000s") && decreasing.contains("not a record"), decreasing);
        assertTrue(decreasing.contains("Trend: DECREASING"), decreasing);

        harness.write(history, "a | 1.000s\nb | 2.000s\n");
        assertTrue(harness.run("sb history").contains("Trend: INCREASING"));
        harness.write(history, "a | 5.000s\nb | 5.050s\n");
        // A rise from 5.000 to 5.050 seconds must count as STABLE, while 1 to 2 seconds counted as
        // INCREASING.
        assertTrue(harness.run("sb history").contains("Trend: STABLE"));
        harness.close();
        Files.delete(folder.resolve(history));

        // A server whose locale writes decimal commas still records a time that the trend reads.
        Locale locale = Locale.getDefault();
        // The default locale is swapped only around boot, when the history record is written, and
        // restored in finally so later tests run as usual.
        Locale.setDefault(Locale.GERMANY);
        try {
            boot();
        } finally {
            Locale.setDefault(locale);
        }
        harness.write(history, "a | 99.000s\n" + Files.readString(folder.resolve(history)));
        assertTrue(harness.run("sb history").contains("Trend: DECREASING"));
    }

    @Test
    void slowPluginsListsSlowestFirstAtMostTen() throws Exception {
        // Slow spends 600 ms and Medium 300 ms in onEnable, and the nine P plugins none, making 12
        // timed plugins with SmoothBoot.
        harness = new Harness(folder).plugin("Slow", 0, 600).plugin("Medium", 0, 300);
        for (int i = 1; i <= 9; i++) harness.plugin("P" + i, 0, 0);
        harness.boot();

        // Only indented lines are plugin rows. Of the 12 plugins, at most 10 are listed, slowest
        // first.
        List<String> rows = harness.run("sb slowplugins").lines().filter(line -> line.startsWith("  ")).toList();
        assertEquals(10, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("  Slow") && rows.get(1).startsWith("  Medium"), rows.toString());
        assertEquals(12, harness.smoothBoot().getPluginLoadTimes().size());
        assertTrue(harness.smoothBoot().getPluginLoadTimes().containsKey("SmoothBoot"));
    }

    @Test
    void tabCompletesFirstArgumentByPrefix() throws Exception {
        boot();
        // Only the first argument completes. The prefix s gives status and slowplugins in that
        // order, and a second argument gets an empty list.
        assertEquals("[status, slowplugins]\n", harness.run("tab sb s"));
        assertEquals("[]\n", harness.run("tab sb status s"));
    }

    @Test
    void dashboardOpensForPlayersAndIsReadOnly() throws Exception {
        boot();
        String opened = harness.run("as alice sb dashboard");
        assertTrue(opened.contains("[alice] opened SmoothBoot Dashboard"), opened);
        assertTrue(opened.contains("Boot Mode [NORMAL]") && opened.contains("Boot Burden ["), opened);
        // alice's click lands in her dashboard and is cancelled. bob has no dashboard open, so his
        // click is allowed.
        assertTrue(harness.run("click alice 10").contains("cancelled"));
        assertTrue(harness.run("click bob 10").contains("allowed"));
        // db is accepted as a subcommand, but from the console it is refused because there is no
        // player.
        assertTrue(harness.run("sb db").contains("This command is for players only."));
    }

    @Test
    void liveMonitorCountsTicks() throws Exception {
        LiveMonitor monitor = boot().smoothBoot().getLiveMonitor();
        for (int i = 0; i < 5; i++) harness.server.tick();
        Thread.sleep(1100);
        harness.server.tick();
        assertTrue(monitor.getTps() > 3 && monitor.getTps() < 7, String.valueOf(monitor.getTps()));
    }

    @Test
    void liveMonitorRunsOnAsyncSchedulerOnFolia() throws Exception {
        // IS_FOLIA is static and would leak into later tests, so finally resets it.
        SmoothBoot.IS_FOLIA = true;
        try {
            LiveMonitor monitor = boot().smoothBoot().getLiveMonitor();
            assertTrue(harness.log().contains("Folia environment detected"));
            // Ticks of the main thread don't reach the monitor; its first async run, 5 s in,
            // reads the server's measured TPS of about 10.
            for (int i = 0; i < 80 && (i <= 15 || monitor.getTps() == 20.0); i++) {
                // After about 1.5 s the async task has not yet run, so TPS still reads its initial
                // 20.0.
                if (i == 15) assertEquals(20.0, monitor.getTps());
                harness.server.tick();
                Thread.sleep(100);
            }
            // The loop goes on past the first run at 5 s until TPS changes or 8 s pass. One tick
            // per 100 ms sleep means the server measured about 10 ticks a second.
            assertTrue(monitor.getTps() < 15, String.valueOf(monitor.getTps()));
        } finally {
            SmoothBoot.IS_FOLIA = false;
        }
    }

    @Test
    void stopShutsWorkerPoolDown() throws Exception {
        boot();
        assertTrue(Harness.threads("SmoothBoot-Worker") > 0);
        assertTrue(harness.run("stop").contains("[INFO] [SmoothBoot] Disabled."));
        assertTrue(Harness.threadGone("SmoothBoot-Worker"));
    }
}
