// Stand-in for Bukkit's FileConfiguration (as YamlConfiguration): a configuration read from and written to
// a YAML file through SnakeYAML, every map key kept as a string.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends MemorySection {
    public FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public void load(File file) throws IOException {
        Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        // A top level other than a map or empty gives an empty configuration, where Bukkit throws
        // InvalidConfigurationException.
        map = root instanceof Map ? withStringKeys((Map<?, ?>) root) : new LinkedHashMap<>();
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            Object value = entry.getValue();
            result.put(String.valueOf(entry.getKey()), value instanceof Map ? withStringKeys((Map<?, ?>) value) : value);
        }
        return result;
    }
}
