// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {

    private final Player joueur;

    public PlayerJoinEvent(Player joueur) {
        this.joueur = joueur;
    }

    public Player getPlayer() {
        return joueur;
    }
}
