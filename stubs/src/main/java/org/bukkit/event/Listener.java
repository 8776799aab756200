// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.event;

public interface Listener {
}
