// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener ecouteur, Plugin plugin);
}
