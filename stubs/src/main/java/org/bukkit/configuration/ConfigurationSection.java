// Stand-in for Bukkit's ConfigurationSection: one level of a configuration tree.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; with deep, the paths of every value below it as well. */
    Set<String> getKeys(boolean deep);
}
