/*
 * Tests boot end to end through Harness in a temporary folder and unit-tests BurdenDetector and
 * ThreadTweak directly. The boot tests read the captured console log and the files under
 * plugins/SmoothBoot. The burden is matched as either level because it depends on the test
 * machine's cores and heap.
 */
package norbenex.smoothboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootTest {

    @TempDir
    Path folder;

    @Test
    void bootWritesConfigSummaryAndHistory() throws Exception {
        try (Harness harness = new Harness(folder).boot()) {
            String log = harness.log();
            assertTrue(Files.exists(folder.resolve("plugins/SmoothBoot/config.yml")));
            assertTrue(log.matches("(?s).*Starting SmoothBoot in NORMAL mode \\(Burden: (LOW|HEAVY_LOAD)\\).*"), log);
            assertTrue(log.contains("=== SMOOTHBOOT BENCHMARK & SUMMARY ==="), log);
            assertTrue(log.contains("[INFO] [SmoothBoot] Efficiency       : "), log);
            List<String> history = Files.readAllLines(folder.resolve("plugins/SmoothBoot/boot-history.yml"));
            assertEquals(1, history.size());
            // A record holds the timestamp, boot seconds with three decimals, the plugin count
            // (only SmoothBoot itself here), the mode and the burden.
            assertTrue(history.get(0).matches(
                    "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| \\d+\\.\\d{3}s \\| 1 plugins \\| NORMAL \\| (LOW|HEAVY_LOAD)"),
                    history.get(0));

            // A plain boot ends inside the configured threshold, so no warning is logged, and the
            // watchdog thread must be gone afterwards.
            assertFalse(log.contains("Boot is taking longer"), log);
            assertTrue(Harness.threadGone("SmoothBoot-Watchdog"));
            assertEquals("pooled", System.getProperty("io.netty.allocator.type"));
            assertEquals("false", System.getProperty("io.netty.noPreferDirect"));
        }
    }

    @Test
    void bootModeIsReadFromConfig() throws Exception {
        // Each pair edits the default config text. Lower-case low must still select LOW. Priority
        // 5 or 6 is accepted because heavy load adds 1 to LOW's 5.
        try (Harness harness = new Harness(folder.resolve("low"), "boot-mode: NORMAL", "boot-mode: low").boot()) {
            assertTrue(harness.log().contains("Starting SmoothBoot in LOW mode"), harness.log());
            assertTrue(harness.log().matches("(?s).*Thread '.*' priority set to [56]\\..*"), harness.log());
        }
        // An unknown mode name must fall back to NORMAL rather than stop the boot.
        try (Harness harness = new Harness(folder.resolve("unknown"), "boot-mode: NORMAL", "boot-mode: warp").boot()) {
            assertTrue(harness.log().contains("Starting SmoothBoot in NORMAL mode"), harness.log());
        }
    }

    @Test
    void watchdogWarnsWhenBootOutlastsThreshold() throws Exception {
        // Slow sleeps 500 ms in onLoad, far past the 100 ms threshold, so the warning must appear.
        try (Harness harness = new Harness(folder, "threshold: 10000", "threshold: 100").plugin("Slow", 500, 0).boot()) {
            assertTrue(harness.log().contains("[WARNING] [SmoothBoot] Boot is taking longer than 100ms"), harness.log());
        }
    }

    @Test
    void burdenDetectorJudgesLoadAndLowersUnsafeModes() {
        BurdenDetector detector = new BurdenDetector(Logger.getAnonymousLogger());
        // These check the boundaries. 20 plugins on 2 cores is exactly 10 per core and stays LOW,
        // while 21 tips it over. 2047 MB is just under the 2048 heap floor.
        assertEquals(BurdenLevel.LOW, detector.detectLevel(2, 2048, 20));
        assertEquals(BurdenLevel.HEAVY_LOAD, detector.detectLevel(2, 2048, 21));
        assertEquals(BurdenLevel.HEAVY_LOAD, detector.detectLevel(8, 2047, 1));

        assertEquals(BootMode.NORMAL, detector.resolveSafeMode(BootMode.AGGRESSIVE, 2, BurdenLevel.LOW));
        assertEquals(BootMode.NORMAL, detector.resolveSafeMode(BootMode.AGGRESSIVE, 8, BurdenLevel.HEAVY_LOAD));
        assertEquals(BootMode.AGGRESSIVE, detector.resolveSafeMode(BootMode.AGGRESSIVE, 3, BurdenLevel.LOW));
        assertEquals(BootMode.LOW, detector.resolveSafeMode(BootMode.LOW, 1, BurdenLevel.HEAVY_LOAD));
    }

    @Test
    void threadPriorityFollowsModeBurdenAndCoreCap() {
        ThreadTweak tweak = new ThreadTweak(Logger.getAnonymousLogger());
        assertEquals(5, tweak.calculatePriority(BootMode.LOW, BurdenLevel.LOW, 8));
        assertEquals(7, tweak.calculatePriority(BootMode.NORMAL, BurdenLevel.LOW, 8));
        assertEquals(8, tweak.calculatePriority(BootMode.NORMAL, BurdenLevel.HEAVY_LOAD, 8));
        assertEquals(10, tweak.calculatePriority(BootMode.AGGRESSIVE, BurdenLevel.HEAVY_LOAD, 8));
        // AGGRESSIVE gives 10, but 2 cores cap it at 6. Heavy AGGRESSIVE on 8 cores would be 11
        // and is clamped to 10.
        assertEquals(6, tweak.calculatePriority(BootMode.AGGRESSIVE, BurdenLevel.LOW, 2));
    }
}
