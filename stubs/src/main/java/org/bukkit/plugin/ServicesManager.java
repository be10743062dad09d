// Stand-in for Bukkit's ServicesManager: services that one plug-in provides to others, such as Vault's economy.
package org.bukkit.plugin;

public interface ServicesManager {
    /** The provider registered for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
