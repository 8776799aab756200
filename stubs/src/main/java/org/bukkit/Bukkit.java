// Bouchon de l'API Bukkit (aucun registre ne la sert) : seuls les membres que le plugin appelle.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Accès statique au serveur en cours, posé par le serveur au démarrage. */
public final class Bukkit {

    private static Server serveur;

    private Bukkit() {
    }

    public static void setServer(Server serveur) {
        Bukkit.serveur = serveur;
    }

    public static Server getServer() {
        return serveur;
    }

    public static BukkitScheduler getScheduler() {
        return serveur.getScheduler();
    }

    public static Player getPlayerExact(String nom) {
        return serveur.getPlayerExact(nom);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return serveur.getOnlinePlayers();
    }

    public static CommandSender getConsoleSender() {
        return serveur.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender qui, String ligne) {
        return serveur.dispatchCommand(qui, ligne);
    }
}
