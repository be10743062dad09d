// Stand-in for Bukkit's JavaPlugin: the base of a plug-in's main class, set up by the stand-in server
// before onEnable, with its commands from plugin.yml and its config.yml in its data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the stand-in server after the main class is made, as Bukkit's plugin loader does. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands, Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = logger;
    }

    public abstract void onEnable();

    public abstract void onDisable();

    @Override
    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The command of this name declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IOException("the plug-in holds no config.yml");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) {
                config.load(file);
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not load config.yml: " + e.getMessage());
        }
    }

    public void saveConfig() {
        try {
            Files.createDirectories(dataFolder.toPath());
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + e.getMessage());
        }
    }
}
