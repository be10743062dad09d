// Stand-in for a Bukkit server, not a Minecraft server: it loads one plug-in jar the way Bukkit does
// (plugin.yml, the main class, onEnable), lets players be played through typed lines, and stops it with
// onDisable. It is also the plugin manager, the services manager and the scheduler, and by default it
// holds a stand-in Vault whose economy keeps balances in memory.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    static final String LINES = String.join("\n",
            "Lines: join NAME [op] | leave NAME | NAME /command args | NAME click SLOT | NAME shiftclick SLOT",
            "       NAME hold MATERIAL [SLOT] | NAME look | /command args (console) | wait SECONDS | stop");

    private final File root;
    private final PrintStream out;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> online = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private boolean stopped;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("to console: " + plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server whose plug-ins keep their data under root/plugins; vault adds the stand-in Vault. */
    public StandInServer(File root, boolean vault, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        if (vault) {
            Map<UUID, Double> balances = new HashMap<>();
            Economy economy = (player, amount) -> {
                double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
                out.printf(Locale.ROOT, "[Vault] Deposited $%.2f to %s; balance $%.2f%n", amount, player.getName(), balance);
                return new EconomyResponse(amount, balance);
            };
            plugins.put("Vault", () -> "Vault");
            services.put(Economy.class, new RegisteredServiceProvider<>(economy));
        }
    }

    public static void main(String[] args) throws IOException {
        List<String> words = new ArrayList<>(Arrays.asList(args));
        boolean vault = !words.remove("--no-vault");
        if (words.size() != 1) {
            System.err.println("Usage: java -jar bukkit-standin.jar [--no-vault] <plug-in jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), vault, System.out);
        try {
            server.load(new File(words.get(0)));
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            System.err.println("Could not load " + words.get(0) + ": " + e);
            System.exit(1);
        }
        System.out.println(LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.handle(line);
        }
        if (!server.stopped) {
            server.stop();
        }
    }

    /** Reads plugin.yml from the jar (or classes folder), makes its main class, sets it up and enables it. */
    public JavaPlugin load(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        Map<?, ?> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> declared = new HashMap<>();
        if (description.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) description.get("commands")).entrySet()) {
                Object usage = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("usage") : null;
                String label = String.valueOf(entry.getKey()).toLowerCase();
                // Only the command's own name is registered; Bukkit also registers the aliases
                // plugin.yml lists, which this loader skips.
                declared.put(label, new PluginCommand(label, usage == null ? "/<command>" : usage.toString()));
            }
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(new File(root, "plugins"), name), declared, logger(name));
        commands.putAll(declared);
        plugins.put(name, plugin);
        out.println("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Disables every loaded plug-in, as a server does when it stops. */
    public void stop() {
        stopped = true;
        // Only onDisable is called. Bukkit's disable also cancels the plug-in's scheduled tasks
        // and unregisters its listeners, which here stay in their lists.
        for (Plugin plugin : plugins.values()) {
            if (plugin instanceof JavaPlugin) {
                out.println("Disabling " + plugin.getName());
                ((JavaPlugin) plugin).onDisable();
            }
        }
    }

    /** Carries out one typed line; see LINES. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (line.isBlank()) {
                return;
            } else if (words[0].startsWith("/")) {
                dispatchCommand(console, line.trim().substring(1));
            } else if (words[0].equals("join")) {
                online.put(words[1].toLowerCase(), new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"), out));
                out.println(words[1] + " joined");
            } else if (words[0].equals("leave")) {
                player(words[1]).online = false;
                online.remove(words[1].toLowerCase());
                out.println(words[1] + " left");
            } else if (words[0].equals("wait")) {
                for (int i = 0; i < Integer.parseInt(words[1]) * 20; i++) {
                    Thread.sleep(50);
                    tick();
                }
            } else if (words[0].equals("stop")) {
                stop();
            } else if (words.length > 1) {
                playerLine(player(words[0]), line.trim().substring(words[0].length()).trim(), words);
            } else {
                out.println("Unknown line. " + LINES);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
    }

    private void playerLine(StandInPlayer player, String rest, String[] words) {
        if (rest.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, rest);
            callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            if (commands.containsKey(words[1].substring(1).toLowerCase())) {
                dispatchCommand(player, rest.substring(1));
            } else {
                player.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        } else if (words[1].equals("click") || words[1].equals("shiftclick")) {
            InventoryView view = player.getOpenInventory();
            int slot = Integer.parseInt(words[2]);
            // Slots past the GUI's own are the player's own items, counted from 0 again.
            int topSize = view.getTopInventory().getSize();
            Inventory clicked = slot < topSize ? view.getTopInventory() : player.getInventory();
            // The index is slot − topSize. In Bukkit's raw slot numbering, the slots after a top
            // inventory run through the main storage (9–35) first and the hotbar (0–8) last.
            int clickedSlot = slot < topSize ? slot : slot - topSize;
            if (slot < 0 || clickedSlot >= clicked.getSize()) {
                out.println("No slot " + slot + " in " + plain(view.getTitle()));
                return;
            }
            callEvent(new InventoryClickEvent(player, view, clicked, clickedSlot, words[1].equals("shiftclick")));
        } else if (words[1].equals("hold")) {
            Material material = Material.getMaterial(words[2].toUpperCase());
            if (material == null) {
                out.println("No material " + words[2]);
                return;
            }
            player.getInventory().setItem(words.length > 3 ? Integer.parseInt(words[3]) : 0, new ItemStack(material));
        } else if (words[1].equals("look")) {
            out.println(player.getName() + " sees " + plain(player.getOpenInventory().getTitle()) + ":");
            describe(player.getOpenInventory().getTopInventory(), true);
            out.println(player.getName() + "'s own items:");
            describe(player.getInventory(), false);
        } else {
            out.println("Unknown line. " + LINES);
        }
    }

    /** Prints each slot's item; with skipFillers, the blank-named glass panes that fill a GUI are left out. */
    private void describe(Inventory inventory, boolean skipFillers) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            if (skipFillers && " ".equals(meta.getDisplayName())) {
                continue;
            }
            String lore = meta.getLore() == null ? "" : " [" + String.join(" | ", meta.getLore()) + "]";
            out.println("  slot " + i + ": " + item.getType() + " '" + plain(meta.getDisplayName()) + "'" + plain(lore));
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    /** Hands the event to every registered @EventHandler method that takes it. */
    private void callEvent(Object event) {
        // Handlers run in listener registration order, ignoring EventHandler priority and
        // ignoreCancelled, which Bukkit honours.
        for (Listener listener : new ArrayList<>(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        out.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + method.getName());
                        cause.printStackTrace(out);
                    }
                }
            }
        }
    }

    /**
     * Time passes only while a wait line runs, 20 ticks a second with a 50 ms sleep each, not on a
     * free-running clock as on a server. Tasks run on the thread handling that line.
     */
    private void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next <= currentTick) {
                task.next += task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    out.println("[SEVERE] A scheduled task threw " + e);
                    e.printStackTrace(out);
                }
            }
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
                out.flush();
            }
        });
        return logger;
    }

    /** The text without its colour codes. */
    static String plain(String text) {
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }

    /** The id a player of this name has: the same on every start, as an offline-mode server gives. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped; Bukkit keeps it as the inventory's holder.
        return new StandInInventory(size, title);
    }

    /** Runs a plug-in command for the sender; any other line is printed, as there are no vanilla commands. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.println("[server runs] " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so listeners are not tied to their plug-in as in Bukkit.
        listeners.add(listener);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }
}
