package norbenex.smoothboot;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Another plug-in on the test server, whose onLoad and onEnable take as long as its config says.
 */
public class TestPlugin extends JavaPlugin {

    @Override
    public void onLoad() {
        pause("load-sleep");
    }

    @Override
    public void onEnable() {
        pause("enable-sleep");
    }

    private void pause(String key) {
        try {
            Thread.sleep(getConfig().getLong(key, 0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
