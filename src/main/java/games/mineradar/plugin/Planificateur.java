package games.mineradar.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Planifie les tâches sous Bukkit comme sous Folia. Les planificateurs de Folia sont appelés par
 * réflexion, ce qui permet de compiler sans Folia.
 */
final class Planificateur {

    private final Plugin plugin;
    private final boolean folia;

    Planificateur(Plugin plugin) {
        this.plugin = plugin;
        // Folia is detected by the presence of this class alone, so the plugin needs no Folia
        // dependency to compile.
        this.folia = existe("io.papermc.paper.threadedregions.RegionizedServer");
    }

    boolean estFolia() {
        return folia;
    }

    /** Ce qui touche au monde ou aux joueurs part d'ici, toujours. */
    void principal(Runnable tache) {
        if (folia) {
            appeler(
                    Bukkit.getServer(),
                    "getGlobalRegionScheduler",
                    "run",
                    new Class<?>[] {Plugin.class, Consumer.class},
                    plugin,
                    consommateur(tache));
        } else {
            // Runs on the main thread at the next tick, even when called from the main thread.
            Bukkit.getScheduler().runTask(plugin, tache);
        }
    }

    /** Réseau, fichiers, base : jamais le thread principal, sur aucun des deux serveurs. */
    void asynchrone(Runnable tache) {
        if (folia) {
            appeler(
                    Bukkit.getServer(),
                    "getAsyncScheduler",
                    "runNow",
                    new Class<?>[] {Plugin.class, Consumer.class},
                    plugin,
                    consommateur(tache));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, tache);
        }
    }

    void asynchronePlusTard(Runnable tache, long ticks) {
        if (folia) {
            // Un tick fait 50 ms : le planificateur asynchrone de Folia attend une durée.
            appeler(
                    Bukkit.getServer(),
                    "getAsyncScheduler",
                    "runDelayed",
                    new Class<?>[] {Plugin.class, Consumer.class, long.class, TimeUnit.class},
                    plugin,
                    consommateur(tache),
                    ticks * 50L,
                    TimeUnit.MILLISECONDS);
        } else {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, tache, ticks);
        }
    }

    void repeter(Runnable tache, long ticks) {
        if (folia) {
            // The initial delay and the period are both set to ticks, so the first run comes one
            // full period after enabling.
            appeler(
                    Bukkit.getServer(),
                    "getGlobalRegionScheduler",
                    "runAtFixedRate",
                    new Class<?>[] {Plugin.class, Consumer.class, long.class, long.class},
                    plugin,
                    consommateur(tache),
                    ticks,
                    ticks);
        } else {
            // Same timing as on Folia: a first run after one period, then one every period.
            Bukkit.getScheduler().runTaskTimer(plugin, tache, ticks, ticks);
        }
    }

    /**
     * Les noms des joueurs connectés, lus par réflexion : {@code getOnlinePlayers} renvoie un
     * tableau ou une collection selon la version du serveur.
     */
    static List<String> joueursConnectes() {
        List<String> noms = new ArrayList<String>();
        try {
            // Called by reflection: code compiled against one return type would fail to link on
            // servers that return the other.
            Object joueurs = Bukkit.class.getMethod("getOnlinePlayers").invoke(null);
            if (joueurs instanceof Player[]) {
                for (Player j : (Player[]) joueurs) {
                    noms.add(j.getName());
                }
            } else if (joueurs instanceof Collection) {
                for (Object o : (Collection<?>) joueurs) {
                    noms.add(((Player) o).getName());
                }
            }
        } catch (ReflectiveOperationException jamais) {
            // Pas de liste, pas de rappel : rien ne mérite de faire tomber le balayage.
        }
        return noms;
    }

    private static Consumer<Object> consommateur(final Runnable tache) {
        // Folia passes a task handle to the Consumer; it is not needed here.
        return new Consumer<Object>() {
            public void accept(Object ignore) {
                tache.run();
            }
        };
    }

    private static void appeler(Object cible, String nomPlanificateur, String methode, Class<?>[] types, Object... args) {
        try {
            // The scheduler is fetched from the server on every call, never cached.
            Object planificateur = cible.getClass().getMethod(nomPlanificateur).invoke(cible);
            // La classe d'implémentation peut ne pas être publique : on ouvre l'accès à la méthode.
            Method m = planificateur.getClass().getMethod(methode, types);
            // getMethod can return a public method declared on a non-public implementation class,
            // and invoking it without this would throw IllegalAccessException.
            m.setAccessible(true);
            m.invoke(planificateur, args);
        } catch (ReflectiveOperationException erreur) {
            // Turned into an unchecked exception, so a missing scheduler method is never silently
            // treated as a scheduled task.
            throw new IllegalStateException("Folia scheduler unavailable: " + nomPlanificateur + "." + methode, erreur);
        }
    }

    private static boolean existe(String nomClasse) {
        try {
            Class.forName(nomClasse);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
