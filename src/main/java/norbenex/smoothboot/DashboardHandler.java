/*
 * Builds a 27-slot chest inventory and opens it for a player. It shows boot mode and burden from
 * BootOptimizer, TPS, CPU and status from LiveMonitor when one was given, and heap use. Each
 * inventory built is remembered so that the click listener cancels clicks whose event inventory is
 * one of them.
 */
package norbenex.smoothboot;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Chest-GUI view of the figures /sb status gives. Dashboard inventories are read-only.
 */
public class DashboardHandler implements Listener {

    private final BootOptimizer optimizer;
    private final LiveMonitor liveMonitor;
    /**
     * Open dashboards. Weak keys, so a closed dashboard drops out once nothing holds it.
     */
    private final Set<Inventory> dashboards = Collections.newSetFromMap(new WeakHashMap<>());

    public DashboardHandler(SmoothBoot plugin, BootOptimizer optimizer, LiveMonitor liveMonitor) {
        this.optimizer = optimizer;
        this.liveMonitor = liveMonitor;
    }

    public void openDashboard(Player player) {
        Runtime runtime = Runtime.getRuntime();
        // Figures are in MB by integer division, and used is allocated heap minus free heap, not
        // the ceiling. For example, 512 MB allocated with 200 MB free shows 312MB.
        long max = runtime.maxMemory() / 1024 / 1024;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        Inventory inventory = Bukkit.createInventory(null, 27, "SmoothBoot Dashboard");
        inventory.setItem(10, item(Material.COMPASS, "Boot Mode", optimizer.getBootMode()));
        inventory.setItem(11, item(Material.ANVIL, "Boot Burden", optimizer.getServerBurden()));
        // liveMonitor may be null, in which case the live items are left out.
        if (liveMonitor != null) {
            inventory.setItem(12, item(Material.CLOCK, "TPS", String.format("%.2f", liveMonitor.getTps())));
            inventory.setItem(13, item(Material.REDSTONE, "CPU", String.format("%.1f%%", liveMonitor.getCpuUsage())));
            inventory.setItem(14, item(Material.PAPER, "Status", liveMonitor.getLiveBurden()));
        }
        inventory.setItem(16, item(Material.CHEST, "Memory", used + "MB / " + max + "MB"));

        // The inventory is registered before it is opened, so the listener already knows it at the
        // first click. The weak set adds no strong reference of its own.
        dashboards.add(inventory);
        player.openInventory(inventory);
    }

    private ItemStack item(Material material, String label, String value) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + label);
        meta.setLore(List.of(ChatColor.WHITE + value));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (dashboards.contains(event.getInventory())) {
            // Cancelling stops items being taken or moved in a dashboard; clicks in any other
            // inventory are left alone.
            event.setCancelled(true);
        }
    }
}
