// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle. Délais et périodes en ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    void runTask(Plugin plugin, Runnable tache);

    void runTaskAsynchronously(Plugin plugin, Runnable tache);

    void runTaskLaterAsynchronously(Plugin plugin, Runnable tache, long delai);

    void runTaskTimer(Plugin plugin, Runnable tache, long delai, long periode);
}
