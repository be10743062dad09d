/*
 * Runs a cookie-clicker game inside chest-style inventory menus, where players earn cookies by
 * clicking, buy auto-clickers, six helper types and click upgrades, prestige for tokens, and spend
 * cookies or tokens in a configurable shop. Per-player state lives in UUID-keyed maps.
 * loadPlayerData fills these maps the first time a menu opens, a once-per-second timer task and
 * the click handlers change them, and on disable or reload they are written back into the plugin
 * config. onInventoryClick identifies each menu only by its exact coloured title and fixed slot
 * numbers, so the menu builders and the handler must keep the same layout. Prestige takes two
 * steps: a menu click marks the player as pending, and a later confirm command runs doPrestige.
 */
package com.example.cookieclickerx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This one instance is both the plugin entry point and its own event listener, so onEnable
 * registers it for events with itself as owner. All game state is held in the fields of this
 * instance, and the timer, click handlers and commands read and change the same maps.
 */
public class CookieClickerX extends JavaPlugin implements Listener {
    /**
     * Stays null when setupEconomy fails; each money feature checks it, which hides the conversion
     * button and blocks its click.
     */
    private Economy economy = null;
    /**
     * Cached config reference; both reload paths reassign it after reloadConfig so that later
     * reads see the reloaded values.
     */
    private FileConfiguration config;
    
    // Player data maps
    private Map<UUID, Long> playerCookies = new HashMap<>();
    /**
     * Base cookies per click, which also serves as the click-upgrade level: getClickUpgradePrice
     * uses it as the exponent, and a new player starts at 1.
     */
    private Map<UUID, Integer> playerClickValue = new HashMap<>();
    /**
     * Auto-clicker count per player; its key set also decides which players the timer task pays
     * each second.
     */
    private Map<UUID, Integer> playerAutoClickers = new HashMap<>();
    /**
     * For each player, maps helper index 0 to 5 to the number owned; wherever it is read, a
     * missing index counts as zero.
     */
    private Map<UUID, Map<Integer, Integer>> playerHelpers = new HashMap<>();
    
    // Custom shop items
    private Map<String, CustomShopItem> shopItems = new HashMap<>();
    
    // Prestige system
    private Map<UUID, Integer> playerPrestigeLevel = new HashMap<>();
    /**
     * Earned only in doPrestige and spent only in the prestige section of the shop.
     */
    private Map<UUID, Integer> playerPrestigeTokens = new HashMap<>(); // For prestige shop
    /**
     * Time in milliseconds of the last accepted cookie click; rejected clicks leave it unchanged.
     */
    private Map<UUID, Long> lastClickTime = new HashMap<>(); // For anti-autoclicker
    /**
     * Players who clicked the prestige star with enough cookies and still have to confirm or
     * cancel; a contains check before adding keeps each UUID in it once.
     */
    private List<UUID> pendingPrestige = new ArrayList<>(); // Track players who need to confirm prestige
    
    // Anti-autoclicker settings
    private static final long CLICK_COOLDOWN = 50; // 50ms cooldown between clicks (20 clicks per second max)

    /**
     * The order matters: the config must be loaded before the timer task and the two loaders read
     * it, and each command name must be declared in plugin.yml, otherwise getCommand returns null
     * and setExecutor throws.
     */
    @Override
    public void onEnable() {
        // Initialize the plugin
        saveDefaultConfig();
        // saveDefaultConfig writes the bundled file only when none exists, so a file already
        // holding player data is kept.
        config = getConfig();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register command executor for all commands
        CommandHandler commandHandler = new CommandHandler();
        // One executor serves all four commands and branches on cmd.getName().
        this.getCommand("cookieclicker").setExecutor(commandHandler);
        this.getCommand("clicker").setExecutor(commandHandler);
        this.getCommand("cookieshop").setExecutor(commandHandler);
        this.getCommand("cookieadmin").setExecutor(commandHandler);
        
        // Setup Vault economy if available
        if (!setupEconomy()) {
            // Not fatal: the plugin keeps running with economy null, and only cookie-to-money
            // conversion is lost.
            getLogger().severe("Vault not found! Economy features disabled.");
        }
        
        // Start auto-clicker task
        startAutoClickerTask();
        
        // Load shop items
        loadShopItems();
        
        // Load prestige data
        loadPlayerPrestigeData();
        
        getLogger().info("CookieClickerX has been enabled!");
    }
    
    /**
     * Both save methods call saveConfig. savePlayerData covers players whose full data was loaded,
     * and savePlayerPrestigeData then also writes prestige, tokens and helpers for players who
     * were loaded only at startup.
     */
    @Override
    public void onDisable() {
        // Save player data
        savePlayerData();
        
        getLogger().info("CookieClickerX has been disabled!");

        savePlayerPrestigeData();
    }
    
    /**
     * Returns true only when the Vault plugin is present and some plugin has registered an Economy
     * service; in every other case economy stays null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        
        economy = rsp.getProvider();
        return economy != null;
    }
    
    /**
     * Pays passive income on the main server thread every 20 ticks after a 20-tick delay. It
     * visits only the UUIDs in playerAutoClickers, which loadPlayerData fills. So auto-clickers
     * and helpers produce only for online players whose data was loaded by opening a menu since
     * startup or the last reload.
     */
    private void startAutoClickerTask() {
        // Run every 20 ticks (1 second)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (UUID uuid : playerAutoClickers.keySet()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    // Calculate auto-clicker cookies
                    int autoClickers = playerAutoClickers.getOrDefault(uuid, 0);
                    // The product is computed as an int and then widened to long; 3 auto-clickers
                    // at the default base value of 1 give 3 cookies.
                    long cookiesToAdd = autoClickers * config.getInt("autoClicker.baseValue", 1);
                    
                    // Add cookies from helpers
                    Map<Integer, Integer> helpers = playerHelpers.getOrDefault(uuid, new HashMap<>());
                    
                    // Each helper type adds count times helpers.baseValue times that type's
                    // multiplier, truncated to long. For example, 2 helpers of type 0 with
                    // multiplier 1.5 and base 3 give (long)(2*3*1.5) = 9, so with the 3 above the
                    // player gains 12 per second.
                    for (int i = 0; i < 6; i++) {
                        int helperCount = helpers.getOrDefault(i, 0);
                        if (helperCount > 0) {
                            double helperMultiplier = config.getDouble("helpers.types." + i + ".multiplier", 1.0);
                            cookiesToAdd += (long)(helperCount * config.getInt("helpers.baseValue", 3) * helperMultiplier);
                        }
                    }
                    
                    // Skips the map write for players who own nothing that produces.
                    if (cookiesToAdd > 0) {
                        addCookies(uuid, cookiesToAdd);
                    }
                }
            }
        }, 20L, 20L);
    }
    
    /**
     * Rebuilds shopItems from shop.items, using each child key as the map key. An unknown material
     * name falls back to STONE with a warning and does not stop the load.
     */
    private void loadShopItems() {
        // Clearing first makes entries removed from the config disappear on reload; without a
        // shop.items section the shop stays empty.
        shopItems.clear();
        
        if (config.contains("shop.items")) {
            for (String key : config.getConfigurationSection("shop.items").getKeys(false)) {
                String itemName = config.getString("shop.items." + key + ".name");
                // Material.getMaterial takes the enum constant name, which is the form the admin
                // commands store through getType().toString().
                Material material = Material.getMaterial(config.getString("shop.items." + key + ".material", "STONE"));
                if (material == null) {
                    material = Material.STONE;
                    getLogger().warning("Invalid material in shop item " + key + ". Defaulting to STONE.");
                }
                long price = config.getLong("shop.items." + key + ".price", 0);
                int tokenPrice = config.getInt("shop.items." + key + ".tokenPrice", 0);
                String command = config.getString("shop.items." + key + ".command", "");
                // When isPrestigeItem is absent, any entry with a positive tokenPrice is treated
                // as a prestige item, so a hand-written entry only needs tokenPrice.
                boolean isPrestigeItem = config.getBoolean("shop.items." + key + ".isPrestigeItem", tokenPrice > 0);
                
                CustomShopItem item = new CustomShopItem(itemName, material, price, tokenPrice, command, isPrestigeItem);
                shopItems.put(key, item);
                
                getLogger().info("Loaded shop item: " + itemName + (isPrestigeItem ? " (Prestige Item)" : ""));
            }
        }
    }
    
    /**
     * Runs at startup and in reloadPlugin, and loads only prestige level, tokens and helpers for
     * every stored player; cookies, click value and auto-clickers wait for loadPlayerData. Each
     * key under players must parse as a UUID, or UUID.fromString throws and the loop stops.
     */
    private void loadPlayerPrestigeData() {
        if (config.contains("players")) {
            for (String key : config.getConfigurationSection("players").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                playerPrestigeLevel.put(uuid, config.getInt("players." + key + ".prestigeLevel", 0));
                playerPrestigeTokens.put(uuid, config.getInt("players." + key + ".prestigeTokens", 0));
                
                // Load helpers too
                Map<Integer, Integer> helpers = new HashMap<>();
                // Reads exactly six entries, helper_0 to helper_5, to match the six helper
                // buttons; missing values become 0.
                for (int i = 0; i < 6; i++) {
                    helpers.put(i, config.getInt("players." + key + ".helper_" + i, 0));
                }
                // Replaces any helper map already held for that player.
                playerHelpers.put(uuid, helpers);
            }
        }
    }
    
    /**
     * Writes the same players.<uuid> keys as savePlayerData but iterates playerPrestigeLevel, so
     * players loaded only by loadPlayerPrestigeData keep their prestige, tokens and helpers.
     */
    private void savePlayerPrestigeData() {
        for (Map.Entry<UUID, Integer> entry : playerPrestigeLevel.entrySet()) {
            UUID uuid = entry.getKey();
            config.set("players." + uuid + ".prestigeLevel", entry.getValue());
            config.set("players." + uuid + ".prestigeTokens", playerPrestigeTokens.getOrDefault(uuid, 0));
            
            // Save helpers too
            Map<Integer, Integer> helpers = playerHelpers.getOrDefault(uuid, new HashMap<>());
            for (int i = 0; i < 6; i++) {
                config.set("players." + uuid + ".helper_" + i, helpers.getOrDefault(i, 0));
            }
        }
        saveConfig();
    }
    
    /**
     * A level with no configured requirement returns Long.MAX_VALUE, so its cookie check can pass
     * only at exactly that balance.
     */
    private long getPrestigeRequirement(int level) {
        return config.getLong("prestige.levels." + level + ".requirement", Long.MAX_VALUE);
    }
    
    /**
     * The caller passes the level being left, so going from 0 to 1 pays
     * prestige.levels.0.tokenReward; an unset level pays 0.
     */
    private int getPrestigeTokenReward(int level) {
        return config.getInt("prestige.levels." + level + ".tokenReward", 0);
    }
    
    /**
     * Copies each loaded player's values into the config tree and saves the file; players absent
     * from playerCookies are not written here.
     */
    private void savePlayerData() {
        // Save to config
        for (Map.Entry<UUID, Long> entry : playerCookies.entrySet()) {
            UUID uuid = entry.getKey();
            config.set("players." + uuid + ".cookies", entry.getValue());
            // These defaults match the new-player values in loadPlayerData and cover maps that
            // lack an entry.
            config.set("players." + uuid + ".clickValue", playerClickValue.getOrDefault(uuid, 1));
            config.set("players." + uuid + ".autoClickers", playerAutoClickers.getOrDefault(uuid, 0));
            config.set("players." + uuid + ".prestigeLevel", playerPrestigeLevel.getOrDefault(uuid, 0));
            config.set("players." + uuid + ".prestigeTokens", playerPrestigeTokens.getOrDefault(uuid, 0));
            
            Map<Integer, Integer> helpers = playerHelpers.getOrDefault(uuid, new HashMap<>());
            for (int i = 0; i < 6; i++) {
                config.set("players." + uuid + ".helper_" + i, helpers.getOrDefault(i, 0));
            }
        }
        saveConfig();
    }
    
    /**
     * Fills every per-player map for one UUID so later code can unbox get() results directly. Any
     * node under players.<uuid>, even one holding only prestige data, counts as a returning
     * player, and values missing from it take the new-player defaults.
     */
    private void loadPlayerData(UUID uuid) {
        if (config.contains("players." + uuid)) {
            playerCookies.put(uuid, config.getLong("players." + uuid + ".cookies", 0));
            playerClickValue.put(uuid, config.getInt("players." + uuid + ".clickValue", 1));
            playerAutoClickers.put(uuid, config.getInt("players." + uuid + ".autoClickers", 0));
            playerPrestigeLevel.put(uuid, config.getInt("players." + uuid + ".prestigeLevel", 0));
            playerPrestigeTokens.put(uuid, config.getInt("players." + uuid + ".prestigeTokens", 0));
            
            Map<Integer, Integer> helpers = new HashMap<>();
            for (int i = 0; i < 6; i++) {
                helpers.put(i, config.getInt("players." + uuid + ".helper_" + i, 0));
            }
            playerHelpers.put(uuid, helpers);
        } else {
            // New player
            playerCookies.put(uuid, 0L);
            // New player: balance 0, click value 1, nothing owned, prestige 0.
            playerClickValue.put(uuid, 1);
            playerAutoClickers.put(uuid, 0);
            playerPrestigeLevel.put(uuid, 0);
            playerPrestigeTokens.put(uuid, 0);
            playerHelpers.put(uuid, new HashMap<>());
        }
    }
    
    /**
     * Adds to the current balance, treating a missing entry as 0; no upper bound is applied.
     */
    private void addCookies(UUID uuid, long amount) {
        playerCookies.put(uuid, playerCookies.getOrDefault(uuid, 0L) + amount);
    }
    
    /**
     * Builds a new 45-slot menu on every call: cookie at 22, auto-clicker at 11, click upgrade at
     * 15, helpers at 29 to 34, prestige at 40 and shop at 44. onInventoryClick matches these same
     * slots and materials.
     */
    private void openClickerGUI(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Load player data if not already loaded
        if (!playerCookies.containsKey(uuid)) {
            // Must run before the direct playerClickValue.get and playerCookies.get calls below,
            // which unbox and would throw on a missing entry.
            loadPlayerData(uuid);
        }
        
        // Create inventory
        Inventory inventory = Bukkit.createInventory(null, 45, ChatColor.GOLD + "Cookie Clicker");
        
        // Fill with gray glass panes
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        // The single pane stack fills every slot; the blank display name shows nothing when
        // hovered.
        ItemMeta paneMeta = pane.getItemMeta();
        paneMeta.setDisplayName(" ");
        pane.setItemMeta(paneMeta);
        for (int i = 0; i < 45; i++) {
            inventory.setItem(i, pane);
        }
        
        // Add cookie to click
        ItemStack cookie = new ItemStack(Material.COOKIE);
        ItemMeta cookieMeta = cookie.getItemMeta();
        cookieMeta.setDisplayName(ChatColor.GOLD + "Click Me!");
        List<String> cookieLore = new ArrayList<>();
        
        // Get the player's base click value
        int baseClickValue = playerClickValue.get(uuid);
        
        // Apply prestige multiplier to click value
        int currentPrestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
        // The prestige bonus is the configured multiplier raised to the prestige level. With the
        // default 3.0 at level 2 the bonus is 9.0, so a base click value of 5 shows 45.
        // onInventoryClick repeats this formula, so both must change together.
        double clickMultiplier = Math.pow(config.getDouble("prestige.bonuses.clickMultiplier", 3.0), currentPrestigeLevel);
        // The cast truncates, so a fractional result rounds down.
        int actualClickValue = (int)(baseClickValue * clickMultiplier);
        
        cookieLore.add(ChatColor.YELLOW + "Click to get " + actualClickValue + " cookies!");
        cookieLore.add(ChatColor.GREEN + "Cookies: " + formatNumber(playerCookies.get(uuid)));
        
        if (currentPrestigeLevel > 0) {
            cookieLore.add(ChatColor.LIGHT_PURPLE + "Prestige Bonus: " + String.format("%.1fx", clickMultiplier));
        }
        
        cookieMeta.setLore(cookieLore);
        cookie.setItemMeta(cookieMeta);
        inventory.setItem(22, cookie);
        
        // Add auto-clicker
        ItemStack autoClicker = new ItemStack(Material.REDSTONE);
        ItemMeta autoMeta = autoClicker.getItemMeta();
        autoMeta.setDisplayName(ChatColor.RED + "Auto-Clicker");
        List<String> autoLore = new ArrayList<>();
        autoLore.add(ChatColor.YELLOW + "Current level: " + playerAutoClickers.get(uuid));
        // Shows only auto-clicker income; the helper buttons below list their own income.
        autoLore.add(ChatColor.YELLOW + "Cookies per second: " + (playerAutoClickers.get(uuid) * config.getInt("autoClicker.baseValue", 1)));
        autoLore.add(ChatColor.YELLOW + "Cost: " + formatNumber(getAutoClickerPrice(uuid)) + " cookies");
        autoMeta.setLore(autoLore);
        autoClicker.setItemMeta(autoMeta);
        inventory.setItem(11, autoClicker);
        
        // Add helpers
        for (int i = 0; i < 6; i++) {
            // Each of the six helper types reads its name, material and multiplier from
            // helpers.types.<index>, and uses index-based defaults when a value is unset.
            String helperName = config.getString("helpers.types." + i + ".name", "Helper " + (i + 1));
            Material helperMaterial = Material.getMaterial(config.getString("helpers.types." + i + ".material", "STONE"));
            // An unknown helper material falls back to STONE, as for shop items, but without a
            // warning.
            if (helperMaterial == null) helperMaterial = Material.STONE;
            
            ItemStack helper = new ItemStack(helperMaterial);
            ItemMeta helperMeta = helper.getItemMeta();
            helperMeta.setDisplayName(ChatColor.AQUA + helperName);
            List<String> helperLore = new ArrayList<>();
            
            Map<Integer, Integer> helpers = playerHelpers.getOrDefault(uuid, new HashMap<>());
            int helperLevel = helpers.getOrDefault(i, 0);
            double helperMultiplier = config.getDouble("helpers.types." + i + ".multiplier", 1.0);
            // Uses the same formula as the timer task, truncated to int for display.
            int cookiesPerSecond = (int)(helperLevel * config.getInt("helpers.baseValue", 3) * helperMultiplier);
            
            helperLore.add(ChatColor.YELLOW + "Current level: " + helperLevel);
            helperLore.add(ChatColor.YELLOW + "Cookies per second: " + cookiesPerSecond);
            helperLore.add(ChatColor.YELLOW + "Works even when offline!");
            helperLore.add(ChatColor.YELLOW + "Cost: " + formatNumber(getHelperPrice(uuid, i)) + " cookies");
            
            helperMeta.setLore(helperLore);
            helper.setItemMeta(helperMeta);
            // Helper index i sits at slot 29 + i; the click handler reverses this as slot minus
            // 29.
            inventory.setItem(29 + i, helper);
        }
        
        // Add cookie upgrade
        ItemStack clickUpgrade = new ItemStack(Material.GOLDEN_APPLE);
        ItemMeta clickMeta = clickUpgrade.getItemMeta();
        clickMeta.setDisplayName(ChatColor.GOLD + "Click Value Upgrade");
        List<String> clickLore = new ArrayList<>();
        clickLore.add(ChatColor.YELLOW + "Current value: " + actualClickValue + " cookies/click");
        clickLore.add(ChatColor.YELLOW + "Base value: " + baseClickValue + " (before prestige bonus)");
        clickLore.add(ChatColor.YELLOW + "Cost: " + formatNumber(getClickUpgradePrice(uuid)) + " cookies");
        clickMeta.setLore(clickLore);
        clickUpgrade.setItemMeta(clickMeta);
        inventory.setItem(15, clickUpgrade);
        
        // Add prestige option - only if not at max level
        if (currentPrestigeLevel < 4) {
            // Prestige is capped at level 4. Levels 0 to 3 show a nether star offering the next
            // level, with the requirement and reward for the current level.
            long requiredCookies = getPrestigeRequirement(currentPrestigeLevel);
            
            ItemStack prestige = new ItemStack(Material.NETHER_STAR);
            ItemMeta prestigeMeta = prestige.getItemMeta();
            prestigeMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "Prestige " + (currentPrestigeLevel + 1));
            
            List<String> prestigeLore = new ArrayList<>();
            prestigeLore.add(ChatColor.YELLOW + "Current Prestige: " + currentPrestigeLevel);
            prestigeLore.add(ChatColor.YELLOW + "Tokens: " + playerPrestigeTokens.getOrDefault(uuid, 0));
            prestigeLore.add(ChatColor.YELLOW + "Required Cookies: " + formatNumber(requiredCookies));
            prestigeLore.add(ChatColor.YELLOW + "Reward: " + getPrestigeTokenReward(currentPrestigeLevel) + " tokens");
            prestigeLore.add(ChatColor.RED + "Warning: Resets your cookies and upgrades!");
            
            prestigeMeta.setLore(prestigeLore);
            prestige.setItemMeta(prestigeMeta);
            inventory.setItem(40, prestige);
        } else {
            // Max prestige reached
            ItemStack maxPrestige = new ItemStack(Material.DRAGON_EGG);
            // At level 4 a dragon egg takes slot 40; the click handler looks for NETHER_STAR
            // there, so clicking the egg does nothing.
            ItemMeta maxMeta = maxPrestige.getItemMeta();
            maxMeta.setDisplayName(ChatColor.GOLD + "Maximum Prestige Reached!");
            List<String> maxLore = new ArrayList<>();
            maxLore.add(ChatColor.YELLOW + "Prestige: " + currentPrestigeLevel);
            maxLore.add(ChatColor.YELLOW + "Tokens: " + playerPrestigeTokens.getOrDefault(uuid, 0));
            maxMeta.setLore(maxLore);
            maxPrestige.setItemMeta(maxMeta);
            inventory.setItem(40, maxPrestige);
        }
        
        // Add shop access
        ItemStack shop = new ItemStack(Material.CHEST);
        ItemMeta shopMeta = shop.getItemMeta();
        shopMeta.setDisplayName(ChatColor.GREEN + "Cookie Shop");
        shop.setItemMeta(shopMeta);
        inventory.setItem(44, shop);
        
        // Opening the new inventory replaces whatever view the player had open.
        player.openInventory(inventory);
    }
    
    /**
     * Builds a 54-slot shop with counters at 3 and 5, money at 22 when economy is set, labels at
     * 10 and 28, and back at 49. Cookie items start at 19 and prestige items at 37, placed in
     * shopItems iteration order. getShopItemBySlot walks that order again to resolve a click, so
     * slots match only while the map is unchanged between rendering and clicking.
     */
    private void openShopGUI(Player player) {
        UUID uuid = player.getUniqueId();
        
        // Load player data if not already loaded
        if (!playerCookies.containsKey(uuid)) {
            // Needed because the cookie counter below unboxes playerCookies.get directly.
            loadPlayerData(uuid);
        }
        
        // Create shop inventory
        int invSize = 54;
        
        // The title must equal the string that onInventoryClick and updateShopGUI compare against.
        Inventory inventory = Bukkit.createInventory(null, invSize, ChatColor.GREEN + "Cookie Shop");
        
        // Fill with gray glass panes
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta paneMeta = pane.getItemMeta();
        paneMeta.setDisplayName(" ");
        pane.setItemMeta(paneMeta);
        for (int i = 0; i < invSize; i++) {
            inventory.setItem(i, pane);
        }
        
        // Display player's cookies
        ItemStack cookieCounter = new ItemStack(Material.COOKIE);
        ItemMeta counterMeta = cookieCounter.getItemMeta();
        counterMeta.setDisplayName(ChatColor.GREEN + "Your Cookies");
        List<String> counterLore = new ArrayList<>();
        counterLore.add(ChatColor.YELLOW + "Cookies: " + formatNumber(playerCookies.get(uuid)));
        counterMeta.setLore(counterLore);
        cookieCounter.setItemMeta(counterMeta);
        // updateShopGUI finds this counter and the token counter at slots 3 and 5 and rewrites
        // them in place.
        inventory.setItem(3, cookieCounter);
        
        // Display player's prestige tokens
        ItemStack tokenCounter = new ItemStack(Material.NETHER_STAR);
        ItemMeta tokenMeta = tokenCounter.getItemMeta();
        tokenMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "Your Prestige Tokens");
        List<String> tokenLore = new ArrayList<>();
        tokenLore.add(ChatColor.LIGHT_PURPLE + "Tokens: " + playerPrestigeTokens.getOrDefault(uuid, 0));
        tokenLore.add(ChatColor.YELLOW + "Prestige Level: " + playerPrestigeLevel.getOrDefault(uuid, 0));
        tokenMeta.setLore(tokenLore);
        tokenCounter.setItemMeta(tokenMeta);
        inventory.setItem(5, tokenCounter);
        
        // Add convert to money button
        if (economy != null) {
            // Without Vault, slot 22 keeps its filler pane and can hold a cookie item.
            ItemStack money = new ItemStack(Material.GOLD_INGOT);
            ItemMeta moneyMeta = money.getItemMeta();
            moneyMeta.setDisplayName(ChatColor.YELLOW + "Convert Cookies to Money");
            List<String> moneyLore = new ArrayList<>();
            // Read again when the button is clicked, so a reload between render and click changes
            // the rate actually applied.
            int cookiesPerDollar = config.getInt("economy.cookiesPerDollar", 10000);
            moneyLore.add(ChatColor.YELLOW + "Exchange rate: " + formatNumber(cookiesPerDollar) + " cookies = $1");
            moneyLore.add(ChatColor.GREEN + "Click: Convert one batch");
            moneyLore.add(ChatColor.GREEN + "Shift+Click: Convert ALL cookies");
            moneyMeta.setLore(moneyLore);
            money.setItemMeta(moneyMeta);
            inventory.setItem(22, money);
        }
        
        // First slots for cookie items and prestige items
        int cookieSlot = 19;
        // Prestige items fill 37 to 44, eight at most; any further entries are not shown and
        // cannot be bought.
        int prestigeSlot = 37;
        
        // Add separator for cookie items
        ItemStack cookieLabel = new ItemStack(Material.YELLOW_STAINED_GLASS_PANE);
        ItemMeta cookieLabelMeta = cookieLabel.getItemMeta();
        cookieLabelMeta.setDisplayName(ChatColor.GOLD + "Cookie Items");
        cookieLabel.setItemMeta(cookieLabelMeta);
        inventory.setItem(10, cookieLabel);
        
        // Add separator for prestige items
        ItemStack prestigeLabel = new ItemStack(Material.PURPLE_STAINED_GLASS_PANE);
        ItemMeta prestigeLabelMeta = prestigeLabel.getItemMeta();
        prestigeLabelMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "Prestige Token Items");
        prestigeLabel.setItemMeta(prestigeLabelMeta);
        inventory.setItem(28, prestigeLabel);
        
        // Add back button
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(ChatColor.RED + "Back to Clicker");
        back.setItemMeta(backMeta);
        // The click handler checks for slot 49 together with BARRIER.
        inventory.setItem(49, back);
        
        // Add shop items by category
        for (Map.Entry<String, CustomShopItem> entry : shopItems.entrySet()) {
            // isPrestigeItem sends each entry to one of two sections; getShopItemBySlot needs only
            // the entry's position within its own section.
            CustomShopItem item = entry.getValue();
            ItemStack shopItem = new ItemStack(item.getMaterial());
            ItemMeta shopMeta = shopItem.getItemMeta();
            
            List<String> shopLore = new ArrayList<>();
            
            if (item.isPrestigeItem()) {
                // Handle prestige items
                if (prestigeSlot < 45) { // Keep within the prestige item row
                    // Prestige items are named in light purple and priced in tokens.
                    shopMeta.setDisplayName(ChatColor.LIGHT_PURPLE + item.getName());
                    shopLore.add(ChatColor.LIGHT_PURPLE + "Price: " + item.getTokenPrice() + " prestige tokens");
                    
                    if (!item.getCommand().isEmpty()) {
                        shopLore.add(ChatColor.GRAY + "Special item with command effect");
                    }
                    
                    shopMeta.setLore(shopLore);
                    shopItem.setItemMeta(shopMeta);
                    inventory.setItem(prestigeSlot, shopItem);
                    prestigeSlot++;
                }
            } else {
                // Handle regular cookie items, passing over the money button at slot 22
                if (economy != null && cookieSlot == 22) cookieSlot++;
                // With economy, cookie items fill 19, 20, 21, 23, 24, 25 and 26, seven slots,
                // because 22 is skipped; without economy they fill the eight slots 19 to 26. Items
                // beyond these are left out of the view.
                if (cookieSlot < 27) { // Keep within the cookie item row
                    shopMeta.setDisplayName(ChatColor.YELLOW + item.getName());
                    shopLore.add(ChatColor.YELLOW + "Price: " + formatNumber(item.getPrice()) + " cookies");
                    
                    if (!item.getCommand().isEmpty()) {
                        shopLore.add(ChatColor.GRAY + "Special item with command effect");
                    }
                    
                    shopMeta.setLore(shopLore);
                    shopItem.setItemMeta(shopMeta);
                    inventory.setItem(cookieSlot, shopItem);
                    cookieSlot++;
                }
            }
        }
        
        player.openInventory(inventory);
    }
    
    /**
     * The permission is checked here as well as in the cookieadmin branch, so this menu always
     * requires cookieclickerx.admin.
     */
    private void openAdminGUI(Player player) {
        if (!player.hasPermission("cookieclickerx.admin")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this!");
            return;
        }
        
        // onInventoryClick uses this title to cancel clicks and handle slot 13.
        Inventory inventory = Bukkit.createInventory(null, 27, ChatColor.DARK_RED + "Cookie Admin");
        
        // Add shop item creator
        ItemStack createItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta createMeta = createItem.getItemMeta();
        createMeta.setDisplayName(ChatColor.GREEN + "Create Shop Item");
        createItem.setItemMeta(createMeta);
        inventory.setItem(13, createItem);
        
        player.openInventory(inventory);
    }
    
    // Helper methods for calculating upgrade prices
    private long getAutoClickerPrice(UUID uuid) {
        // The price grows geometrically with level and is divided by 1 + 0.1 per prestige level.
        // For example, base 2000, multiplier 2.8, level 2 and prestige 1 give 2000 * 7.84 / 1.1 =
        // 14254.5, truncated to 14254.
        int level = playerAutoClickers.getOrDefault(uuid, 0);
        int prestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
        double basePrice = config.getLong("autoClicker.baseCost", 2000);
        double multiplier = config.getDouble("autoClicker.priceMultiplier", 2.8);
        
        // Price reduction per prestige
        return (long)(basePrice * Math.pow(multiplier, level) / (1 + prestigeLevel * 0.1));
    }
    
    /**
     * The type multiplier scales a helper's price as well as its income. With defaults, one owned
     * and no prestige, a type with multiplier 1.0 costs 5000 * 3.2 = 16000. Levels are counted per
     * type, so buying one type leaves the other types' prices unchanged.
     */
    public long getHelperPrice(UUID uuid, int helperIndex) {
        Map<Integer, Integer> helpers = playerHelpers.getOrDefault(uuid, new HashMap<>());
        int helperLevel = helpers.getOrDefault(helperIndex, 0);
        
        int prestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
        double basePrice = config.getLong("helpers.baseCost", 5000);
        double multiplier = config.getDouble("helpers.priceMultiplier", 3.2);
        double helperTypeMultiplier = config.getDouble("helpers.types." + helperIndex + ".multiplier", 1.0);
        
        // Price reduction per prestige
        return (long)(basePrice * helperTypeMultiplier * Math.pow(multiplier, helperLevel) / (1 + prestigeLevel * 0.1));
    }
    
    /**
     * The current click value is the exponent, so a new player at value 1 pays 200 * 1.6 = 320,
     * and at value 3 the price is 200 * 4.096 = 819.2, truncated to 819.
     */
    private long getClickUpgradePrice(UUID uuid) {
        int level = playerClickValue.getOrDefault(uuid, 1);
        int prestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
        double basePrice = config.getLong("clickUpgrade.baseCost", 200);
        double multiplier = config.getDouble("clickUpgrade.priceMultiplier", 1.6);
        
        // Price reduction per prestige
        return (long)(basePrice * Math.pow(multiplier, level) / (1 + prestigeLevel * 0.1));
    }
    
    /**
     * Abbreviates to one decimal with K, M, B or T: 1500 becomes "1.5K" and 2345678 becomes
     * "2.3M". Rounding can reach the next unit's bound, so 999990 prints "1000.0K". Values below
     * 1000, negatives included, print unchanged, and String.format uses the default locale's
     * decimal separator.
     */
    private String formatNumber(long number) {
        if (number < 1000) {
            return String.valueOf(number);
        } else if (number < 1000000) {
            return String.format("%.1fK", number / 1000.0);
        } else if (number < 1000000000) {
            return String.format("%.1fM", number / 1000000.0);
        } else if (number < 1000000000000L) {
            return String.format("%.1fB", number / 1000000000.0);
        } else {
            return String.format("%.1fT", number / 1000000000000.0);
        }
    }
    
    /**
     * Handles all three menus, telling them apart only by exact coloured title. Each branch
     * cancels the event first so no item can be moved, then ignores empty slots and clicks outside
     * the top inventory. The remaining checks pair a slot with the material expected there, so
     * filler panes never trigger an action.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        UUID uuid = player.getUniqueId();
        String title = event.getView().getTitle();
        
        // Handle clicker GUI
        if (title.equals(ChatColor.GOLD + "Cookie Clicker")) {
            // Cancelling before any return keeps items locked even for clicks that are otherwise
            // ignored.
            event.setCancelled(true);
            
            // getSlot is relative to the clicked inventory, so without the top-inventory check a
            // cookie at slot 22 of the player's own inventory would count as a click.
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR || !event.getView().getTopInventory().equals(event.getClickedInventory())) {
                return;
            }
            
            // Handle click events
            if (event.getSlot() == 22 && event.getCurrentItem().getType() == Material.COOKIE) {
                // Anti-autoclicker check
                long currentTime = System.currentTimeMillis();
                // A missing entry defaults to 0, so a player's first click always passes.
                long lastClick = lastClickTime.getOrDefault(uuid, 0L);
                
                // Clicks closer together than CLICK_COOLDOWN are dropped silently. After a click
                // accepted at 1000, one at 1030 is ignored and leaves the timestamp alone, so the
                // next accepted click comes at 1050 or later.
                if (currentTime - lastClick >= CLICK_COOLDOWN) {
                    lastClickTime.put(uuid, currentTime);
                    
                    int baseClickValue = playerClickValue.getOrDefault(uuid, 1);
                    
                    // Apply prestige multiplier to click value
                    int prestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
                    double clickMultiplier = Math.pow(config.getDouble("prestige.bonuses.clickMultiplier", 3.0), prestigeLevel);
                    // Uses the same formula as openClickerGUI, so the amount credited matches the
                    // lore on the cookie.
                    int actualClickValue = (int)(baseClickValue * clickMultiplier);
                    
                    addCookies(uuid, actualClickValue);
                    // Reopens the menu so every button's lore shows the new totals.
                    updateClickerGUI(player);
                }
            }
            // Handle auto-clicker purchase
            else if (event.getSlot() == 11 && event.getCurrentItem().getType() == Material.REDSTONE) {
                // Each purchase branch deducts only when the balance is at least the price, so a
                // purchase leaves a balance of zero or more.
                long price = getAutoClickerPrice(uuid);
                if (playerCookies.getOrDefault(uuid, 0L) >= price) {
                    playerCookies.put(uuid, playerCookies.get(uuid) - price);
                    playerAutoClickers.put(uuid, playerAutoClickers.getOrDefault(uuid, 0) + 1);
                    updateClickerGUI(player);
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have enough cookies!");
                }
            }
            // Handle helper purchases
            else if (event.getSlot() >= 29 && event.getSlot() <= 34) {
                // Slots 29 to 34 hold only helper buttons, so no material check is needed; slot
                // minus 29 gives index 0 to 5.
                int helperIndex = event.getSlot() - 29;
                long price = getHelperPrice(uuid, helperIndex);
                if (playerCookies.getOrDefault(uuid, 0L) >= price) {
                    playerCookies.put(uuid, playerCookies.get(uuid) - price);
                    // The fetched map is updated in place; the put also stores a new map when the
                    // player had none.
                    Map<Integer, Integer> helpers = playerHelpers.getOrDefault(uuid, new HashMap<>());
                    helpers.put(helperIndex, helpers.getOrDefault(helperIndex, 0) + 1);
                    playerHelpers.put(uuid, helpers);
                    updateClickerGUI(player);
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have enough cookies!");
                }
            }
            // Handle click upgrade
            else if (event.getSlot() == 15 && event.getCurrentItem().getType() == Material.GOLDEN_APPLE) {
                // Price is checked before the cap, so a capped player without enough cookies sees
                // the not-enough message rather than the cap message.
                long price = getClickUpgradePrice(uuid);
                if (playerCookies.getOrDefault(uuid, 0L) >= price) {
                    // Upgrades stop once the base value reaches clickUpgrade.maxValue (default
                    // 2000); it can reach that value but cannot pass it.
                    int maxClickValue = config.getInt("clickUpgrade.maxValue", 2000);
                    if (playerClickValue.getOrDefault(uuid, 1) < maxClickValue) {
                        playerCookies.put(uuid, playerCookies.get(uuid) - price);
                        playerClickValue.put(uuid, playerClickValue.getOrDefault(uuid, 1) + 1);
                        updateClickerGUI(player);
                    } else {
                        player.sendMessage(ChatColor.RED + "You've reached the maximum click value!");
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "You don't have enough cookies!");
                }
            }
            // Handle prestige (only if not maxed out)
            else if (event.getSlot() == 40 && event.getCurrentItem().getType() == Material.NETHER_STAR) {
                // Repeats the cap from openClickerGUI; at level 4 slot 40 holds a dragon egg, so
                // the menu does not reach this branch then.
                int prestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
                if (prestigeLevel < 4) { // Max prestige check
                    long requiredCookies = getPrestigeRequirement(prestigeLevel);
                    // This check only gates the prompt; doPrestige checks again at confirm time
                    // because the balance can change in between.
                    if (playerCookies.getOrDefault(uuid, 0L) >= requiredCookies) {
                        // Ask for confirmation instead of instantly prestiging
                        player.closeInventory();
                        // Closing the menu first lets the player type the confirm command in chat.
                        player.sendMessage(ChatColor.GOLD + "Are you sure you want to prestige? Type " + 
                                          ChatColor.GREEN + "/cookieclicker confirm" + ChatColor.GOLD + " to confirm or " +
                                          ChatColor.RED + "/cookieclicker cancel" + ChatColor.GOLD + " to cancel.");
                        
                        // Store pending prestige state
                        if (!pendingPrestige.contains(uuid)) pendingPrestige.add(uuid);
                    } else {
                        player.sendMessage(ChatColor.RED + "You need " + formatNumber(requiredCookies) + " cookies to prestige!");
                    }
                }
            }
            // Handle shop access
            else if (event.getSlot() == 44 && event.getCurrentItem().getType() == Material.CHEST) {
                // Opening the shop replaces the clicker view; this click needs nothing more.
                openShopGUI(player);
            }
        }
        // Handle shop GUI
        else if (title.equals(ChatColor.GREEN + "Cookie Shop")) {
            event.setCancelled(true);
            
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR || !event.getView().getTopInventory().equals(event.getClickedInventory())) {
                return;
            }
            
            // Back button
            if (event.getSlot() == 49 && event.getCurrentItem().getType() == Material.BARRIER) {
                // Returns right after switching menus so no code below runs for this click.
                openClickerGUI(player);
                return;
            }
            
            // Convert to money
            if (event.getSlot() == 22 && event.getCurrentItem().getType() == Material.GOLD_INGOT && economy != null) {
                // Conversion needs at least one full batch; at the default 10000 per dollar, 9999
                // cookies get the not-enough message.
                long cookies = playerCookies.getOrDefault(uuid, 0L);
                int cookiesPerDollar = config.getInt("economy.cookiesPerDollar", 10000);
                
                if (cookies >= cookiesPerDollar) {
                    // Check if shift-click was used
                    if (event.isShiftClick()) {
                        // Convert all cookies possible
                        int dollars = (int)(cookies / cookiesPerDollar);
                        // Shift-click converts whole batches only: 25500 cookies give 2 dollars,
                        // remove 20000 and leave 5500. dollars is cast to long before multiplying,
                        // so the product is computed in long.
                        long cookiesToRemove = (long) dollars * cookiesPerDollar;
                        
                        playerCookies.put(uuid, cookies - cookiesToRemove);
                        economy.depositPlayer(player, dollars);
                        
                        player.sendMessage(ChatColor.GREEN + "Converted " + formatNumber(cookiesToRemove) + " cookies to $" + dollars + "!");
                    } else {
                        // Regular click - convert just one batch
                        playerCookies.put(uuid, cookies - cookiesPerDollar);
                        // A plain click removes exactly one batch and deposits 1.0.
                        economy.depositPlayer(player, 1.0);
                        
                        player.sendMessage(ChatColor.GREEN + "Converted " + formatNumber(cookiesPerDollar) + " cookies to $1!");
                    }
                    
                    // Only the two counters are refreshed; the rest of the shop view stays as it
                    // was rendered.
                    updateShopGUI(player);
                } else {
                    player.sendMessage(ChatColor.RED + "You need at least " + cookiesPerDollar + " cookies to convert to money!");
                }
            }
            // Purchase regular cookie shop item
            else if (event.getSlot() >= 19 && event.getSlot() <= 26) {
                // Maps the clicked slot to an index among cookie items, undoing the skip of 22.
                // With economy, slots 19 to 21 give 0 to 2 and 23 to 26 give 3 to 6; without it
                // the index is slot minus 19. An index with no matching item returns null, so
                // clicks on filler panes do nothing.
                CustomShopItem item = getShopItemBySlot(event.getSlot() - (economy != null && event.getSlot() > 22 ? 20 : 19), false);
                if (item != null) {
                    long cookies = playerCookies.getOrDefault(uuid, 0L);
                    if (cookies >= item.getPrice()) {
                        // Process purchase
                        playerCookies.put(uuid, cookies - item.getPrice());
                        
                        // Add item or execute command
                        if (!item.getCommand().isEmpty()) {
                            // The command runs as the console, with %player% replaced by the
                            // buyer's name. A non-empty command takes the place of the item, so
                            // such entries never hand out their material.
                            String command = item.getCommand().replace("%player%", player.getName());
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                        } else {
                            // Gives one plain stack of the entry's material, renamed to the entry
                            // name, per purchase.
                            ItemStack itemStack = new ItemStack(item.getMaterial());
                            ItemMeta meta = itemStack.getItemMeta();
                            meta.setDisplayName(ChatColor.AQUA + item.getName());
                            itemStack.setItemMeta(meta);
                            player.getInventory().addItem(itemStack);
                        }
                        
                        player.sendMessage(ChatColor.GREEN + "Purchased " + item.getName() + " for " + formatNumber(item.getPrice()) + " cookies!");
                        updateShopGUI(player);
                    } else {
                        player.sendMessage(ChatColor.RED + "You don't have enough cookies!");
                    }
                }
            }
            // Purchase prestige shop item
            else if (event.getSlot() >= 37 && event.getSlot() <= 44) {
                // Prestige slots map directly to indexes 0 to 7 among prestige items.
                CustomShopItem item = getShopItemBySlot(event.getSlot() - 37, true);
                if (item != null) {
                    int tokens = playerPrestigeTokens.getOrDefault(uuid, 0);
                    // Tokens are deducted, and the command or item given, only when the balance
                    // covers tokenPrice.
                    if (tokens >= item.getTokenPrice()) {
                        // Process purchase
                        playerPrestigeTokens.put(uuid, tokens - item.getTokenPrice());
                        
                        // Add item or execute command
                        if (!item.getCommand().isEmpty()) {
                            String command = item.getCommand().replace("%player%", player.getName());
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                        } else {
                            ItemStack itemStack = new ItemStack(item.getMaterial());
                            ItemMeta meta = itemStack.getItemMeta();
                            meta.setDisplayName(ChatColor.LIGHT_PURPLE + item.getName());
                            itemStack.setItemMeta(meta);
                            player.getInventory().addItem(itemStack);
                        }
                        
                        player.sendMessage(ChatColor.GREEN + "Purchased " + item.getName() + " for " + item.getTokenPrice() + " prestige tokens!");
                        updateShopGUI(player);
                    } else {
                        player.sendMessage(ChatColor.RED + "You don't have enough prestige tokens!");
                    }
                }
            }
        }
        // Handle admin GUI
        else if (title.equals(ChatColor.DARK_RED + "Cookie Admin")) {
            event.setCancelled(true);
            
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR || !event.getView().getTopInventory().equals(event.getClickedInventory())) {
                return;
            }
            
            // Create shop item
            if (event.getSlot() == 13 && event.getCurrentItem().getType() == Material.WRITABLE_BOOK) {
                // The menu only points to the command; /cookieadmin additem does the work and
                // reads the item in the player's main hand.
                player.closeInventory();
                player.sendMessage(ChatColor.GREEN + "Please hold the item you want to add to the shop in your hand.");
                player.sendMessage(ChatColor.GREEN + "Then use /cookieadmin additem <name> <price> [command]");
            }
        }
    }
    
    /**
     * Runs after confirmation and checks both the level cap and the requirement again. On either
     * failure the player stays in pendingPrestige and can confirm later. On success it resets
     * cookies, click value, auto-clickers and helpers, raises the level by one and adds the reward
     * read for the old level.
     */
    private void doPrestige(Player player) {
        UUID uuid = player.getUniqueId();
        int currentPrestigeLevel = playerPrestigeLevel.getOrDefault(uuid, 0);
        
        if (currentPrestigeLevel >= 4) {
            player.sendMessage(ChatColor.RED + "You've reached the maximum prestige level!");
            return;
        }
        
        // The requirement is read for the current level, so prestiging from 0 needs
        // prestige.levels.0.requirement.
        long requiredCookies = getPrestigeRequirement(currentPrestigeLevel);
        
        if (playerCookies.getOrDefault(uuid, 0L) < requiredCookies) {
            player.sendMessage(ChatColor.RED + "You need " + formatNumber(requiredCookies) + " cookies to prestige!");
            return;
        }
        
        // Award prestige tokens
        int tokenReward = getPrestigeTokenReward(currentPrestigeLevel);
        
        // Reset cookies and click value
        playerCookies.put(uuid, 0L);
        // Click value returns to 1, the same start as a new player.
        playerClickValue.put(uuid, 1);
        
        // Reset auto-clickers and helpers
        playerAutoClickers.put(uuid, 0);
        // An empty map drops every helper count, because readers treat missing indexes as zero.
        playerHelpers.put(uuid, new HashMap<>());
        
        // Increase prestige level
        playerPrestigeLevel.put(uuid, currentPrestigeLevel + 1);
        
        // Give tokens
        playerPrestigeTokens.put(uuid, playerPrestigeTokens.getOrDefault(uuid, 0) + tokenReward);
        
        // Level and tokens survive the reset; they are the only progress carried over.
        player.sendMessage(ChatColor.GOLD + "Congratulations! You've prestiged to level " + (currentPrestigeLevel + 1) + " and earned " + tokenReward + " prestige tokens!");
        player.sendMessage(ChatColor.YELLOW + "Your click value is now boosted by prestige!");
        
        // Remove from pending prestige
        pendingPrestige.remove(uuid);
    }
    
    /**
     * Closes and reopens only when the clicker menu is still the open view, so a call made after
     * the player has left does not reopen it.
     */
    private void updateClickerGUI(Player player) {
        if (player.getOpenInventory().getTitle().equals(ChatColor.GOLD + "Cookie Clicker")) {
            player.closeInventory();
            openClickerGUI(player);
        }
    }
    
    /**
     * Unlike updateClickerGUI, this rewrites the lore of the counter items already in slots 3 and
     * 5 of the open view and does not rebuild the item list.
     */
    private void updateShopGUI(Player player) {
        if (player.getOpenInventory().getTitle().equals(ChatColor.GREEN + "Cookie Shop")) {
            Inventory inv = player.getOpenInventory().getTopInventory();
            UUID uuid = player.getUniqueId();
            
            // Update cookie counter
            ItemStack cookieCounter = inv.getItem(3);
            // A null slot is skipped; that counter then stays unchanged.
            if (cookieCounter != null) {
                ItemMeta counterMeta = cookieCounter.getItemMeta();
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.YELLOW + "Cookies: " + formatNumber(playerCookies.get(uuid)));
                counterMeta.setLore(lore);
                cookieCounter.setItemMeta(counterMeta);
            }
            
            // Update token counter
            ItemStack tokenCounter = inv.getItem(5);
            if (tokenCounter != null) {
                ItemMeta tokenMeta = tokenCounter.getItemMeta();
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.LIGHT_PURPLE + "Tokens: " + playerPrestigeTokens.getOrDefault(uuid, 0));
                lore.add(ChatColor.YELLOW + "Prestige Level: " + playerPrestigeLevel.getOrDefault(uuid, 0));
                tokenMeta.setLore(lore);
                tokenCounter.setItemMeta(tokenMeta);
            }
        }
    }
    
    /**
     * Returns the index-th item whose prestige flag matches, walking shopItems in the same
     * iteration order openShopGUI used to fill the slots. A negative index, or one past the last
     * matching item, returns null.
     */
    private CustomShopItem getShopItemBySlot(int index, boolean isPrestigeItem) {
        if (index < 0) return null;
        
        // Count items of the right type until we reach the index
        int count = 0;
        for (Map.Entry<String, CustomShopItem> entry : shopItems.entrySet()) {
            CustomShopItem item = entry.getValue();
            if (item.isPrestigeItem() == isPrestigeItem) {
                if (count == index) {
                    return item;
                }
                count++;
            }
        }
        return null;
    }
    
    // Reload the plugin data and config
    public void reloadPlugin() {
        // Save current data first
        savePlayerData();
        // Saving first puts in-memory progress into the config before reloadConfig rereads the
        // file and the maps are cleared.
        savePlayerPrestigeData();
        
        // Reload config
        reloadConfig();
        config = getConfig();
        
        // Reload shop items
        loadShopItems();
        
        // Clear existing data and reload from config
        playerCookies.clear();
        // After clearing, only prestige, tokens and helpers come back at once. Cookies, click
        // value and auto-clickers return per player through loadPlayerData when that player next
        // opens a menu, and until then the timer task pays no one. lastClickTime and
        // pendingPrestige are left as they are.
        playerClickValue.clear();
        playerAutoClickers.clear();
        playerHelpers.clear();
        playerPrestigeLevel.clear();
        playerPrestigeTokens.clear();
        
        loadPlayerPrestigeData();
        
        getLogger().info("CookieClickerX has been reloaded!");
    }

    
    // Handle prestige confirmation and cancellation via chat
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Runs before normal command dispatch and cancels the two exact messages, so for
        // "/cookieclicker confirm" and "/cookieclicker cancel" in any case this listener answers
        // and the executor's matching branches are not reached. Other forms, such as "/clicker
        // confirm", still go to the executor.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        if (event.getMessage().equalsIgnoreCase("/cookieclicker confirm")) {
            event.setCancelled(true);
            // confirm acts only for players already in pendingPrestige, so every prestige needs
            // the menu click first.
            if (pendingPrestige.contains(uuid)) {
                doPrestige(player);
            } else {
                player.sendMessage(ChatColor.RED + "You don't have a pending prestige!");
            }
        } else if (event.getMessage().equalsIgnoreCase("/cookieclicker cancel")) {
            event.setCancelled(true);
            if (pendingPrestige.contains(uuid)) {
                pendingPrestige.remove(uuid);
                player.sendMessage(ChatColor.YELLOW + "Prestige cancelled.");
            } else {
                player.sendMessage(ChatColor.RED + "You don't have a pending prestige!");
            }
        }
    }
    
    // Command handler
    private class CommandHandler implements CommandExecutor {
        /**
         * Only players may use these commands; other senders get a message and true. Returning
         * false, as at the end, makes Bukkit print the command's usage text. For clicker and
         * cookieclicker, confirm and cancel are subcommands, and any other argument or none opens
         * the clicker menu.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }
            
            Player player = (Player) sender;
            UUID uuid = player.getUniqueId();
            
            if (cmd.getName().equalsIgnoreCase("cookieclicker") || cmd.getName().equalsIgnoreCase("clicker")) {
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("confirm")) {
                        if (pendingPrestige.contains(uuid)) {
                            doPrestige(player);
                            return true;
                        } else {
                            player.sendMessage(ChatColor.RED + "You don't have a pending prestige!");
                            return true;
                        }
                    } else if (args[0].equalsIgnoreCase("cancel")) {
                        if (pendingPrestige.contains(uuid)) {
                            pendingPrestige.remove(uuid);
                            player.sendMessage(ChatColor.YELLOW + "Prestige cancelled.");
                            return true;
                        } else {
                            player.sendMessage(ChatColor.RED + "You don't have a pending prestige!");
                            return true;
                        }
                    }
                }
                
                // Unrecognised arguments fall through to here and open the menu.
                openClickerGUI(player);
                return true;
            } else if (cmd.getName().equalsIgnoreCase("cookieshop")) {
                openShopGUI(player);
                return true;
            } else if (cmd.getName().equalsIgnoreCase("cookieadmin")) {
                // Every cookieadmin form, the menu included, requires cookieclickerx.admin.
                if (!player.hasPermission("cookieclickerx.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                
                if (args.length == 0) {
                    openAdminGUI(player);
                    return true;
                }
                
                if (args[0].equalsIgnoreCase("additem")) {
                    if (args.length < 3) {
                        player.sendMessage(ChatColor.RED + "Usage: /cookieadmin additem <name> <price> [command]");
                        return true;
                    }
                    
                    // The name is one argument, so it cannot contain spaces; everything after the
                    // price becomes the command.
                    String name = args[1];
                    long price;
                    try {
                        // A non-numeric price is reported and ends the command before the config
                        // is touched.
                        price = Long.parseLong(args[2]);
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Price must be a number!");
                        return true;
                    }
                    
                    // Make sure player is holding an item
                    ItemStack item = player.getInventory().getItemInMainHand();
                    // Only the held item's material is used; the stack stays in the player's hand.
                    if (item == null || item.getType() == Material.AIR) {
                        player.sendMessage(ChatColor.RED + "You must be holding an item!");
                        return true;
                    }
                    
                    String commandToRun = "";
                    if (args.length > 3) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 3; i < args.length; i++) {
                            sb.append(args[i]).append(" ");
                        }
                        // Arguments from index 3 onward are joined with single spaces into one
                        // command string; %player% in it is replaced at purchase time.
                        commandToRun = sb.toString().trim();
                    }
                    
                    // Add to shop
                    String itemId = "item_" + System.currentTimeMillis();
                    // The key is "item_" plus the current time in milliseconds, so keys differ
                    // unless two items are added in the same millisecond, in which case the later
                    // one overwrites the earlier. The config is saved and shopItems is updated
                    // directly, so no reload is needed.
                    config.set("shop.items." + itemId + ".name", name);
                    config.set("shop.items." + itemId + ".material", item.getType().toString());
                    config.set("shop.items." + itemId + ".price", price);
                    config.set("shop.items." + itemId + ".isPrestigeItem", false);
                    
                    // The command key is written only when non-empty; loadShopItems then falls
                    // back to "".
                    if (!commandToRun.isEmpty()) {
                        config.set("shop.items." + itemId + ".command", commandToRun);
                    }
                    
                    saveConfig();
                    
                    // Uses the values just written to the config, so the in-memory shop matches
                    // what loadShopItems would build later.
                    CustomShopItem shopItem = new CustomShopItem(name, item.getType(), price, 0, commandToRun, false);
                    shopItems.put(itemId, shopItem);

                    player.sendMessage(ChatColor.GREEN + "Added " + name + " to the shop for " + price + " cookies!");
                    return true;
                } else if (args[0].equalsIgnoreCase("addprestigeitem")) {
                    if (args.length < 3) {
                        player.sendMessage(ChatColor.RED + "Usage: /cookieadmin addprestigeitem <name> <tokenPrice> [command]");
                        return true;
                    }
                    
                    String name = args[1];
                    int tokenPrice;
                    try {
                        // Token prices are parsed as int to match the field; a value outside int
                        // range fails like non-numeric input.
                        tokenPrice = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Token price must be a number!");
                        return true;
                    }
                    
                    // Make sure player is holding an item
                    ItemStack item = player.getInventory().getItemInMainHand();
                    if (item == null || item.getType() == Material.AIR) {
                        player.sendMessage(ChatColor.RED + "You must be holding an item!");
                        return true;
                    }
                    
                    String commandToRun = "";
                    if (args.length > 3) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 3; i < args.length; i++) {
                            sb.append(args[i]).append(" ");
                        }
                        commandToRun = sb.toString().trim();
                    }
                    
                    // Add to shop as prestige item
                    String itemId = "prestige_item_" + System.currentTimeMillis();
                    config.set("shop.items." + itemId + ".name", name);
                    config.set("shop.items." + itemId + ".material", item.getType().toString());
                    // Price 0 together with isPrestigeItem true puts the entry in the token
                    // section only.
                    config.set("shop.items." + itemId + ".price", 0);
                    config.set("shop.items." + itemId + ".tokenPrice", tokenPrice);
                    config.set("shop.items." + itemId + ".isPrestigeItem", true);
                    
                    if (!commandToRun.isEmpty()) {
                        config.set("shop.items." + itemId + ".command", commandToRun);
                    }
                    
                    saveConfig();
                    
                    CustomShopItem shopItem = new CustomShopItem(name, item.getType(), 0, tokenPrice, commandToRun, true);
                    shopItems.put(itemId, shopItem);
                    
                    player.sendMessage(ChatColor.GREEN + "Added " + name + " to the shop for " + tokenPrice + " prestige tokens!");
                    return true;
                } else if (args[0].equalsIgnoreCase("reload")) {
                    // Reload configuration
                    reloadConfig();
                    // Rereads the config file and rebuilds shopItems only; player maps in memory
                    // are kept and written back at the next save.
                    config = getConfig();
                    loadShopItems();
                    
                    player.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
                    return true;
                }
            }
            
            // Reached for an unknown cookieadmin subcommand, so Bukkit prints the usage text.
            return false;
        }
    }
    
    // Shop item class
    private class CustomShopItem {
        /**
         * Immutable value built from one config entry or one admin command; a non-empty command
         * takes the place of giving the material on purchase.
         */
        private final String name;
        private final Material material;
        private final long price;
        private final int tokenPrice;
        private final String command;
        private final boolean prestigeItem;
        
        /**
         * Shortcut for a cookie-priced item: token price 0 and not a prestige item.
         */
        public CustomShopItem(String name, Material material, long price, String command) {
            this(name, material, price, 0, command, false);
        }
        
        /**
         * price is used for cookie items and tokenPrice for prestige items; each purchase branch
         * reads only its own field.
         */
        public CustomShopItem(String name, Material material, long price, int tokenPrice, String command, boolean prestigeItem) {
            this.name = name;
            this.material = material;
            this.price = price;
            this.tokenPrice = tokenPrice;
            this.command = command;
            this.prestigeItem = prestigeItem;
        }
        
        public String getName() {
            return name;
        }
        
        public Material getMaterial() {
            return material;
        }
        
        public long getPrice() {
            return price;
        }
        
        public int getTokenPrice() {
            return tokenPrice;
        }
        
        /**
         * Never null for items built in this class, because loadShopItems and the admin commands
         * both fall back to "".
         */
        public String getCommand() {
            return command;
        }
        
        /**
         * Chooses the shop section the entry appears in and the currency its purchase uses.
         */
        public boolean isPrestigeItem() {
            return prestigeItem;
        }
    }
}
