// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.plugin;

public interface Plugin {
}
