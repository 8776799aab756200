// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.command;

public class Command {

    private final String nom;

    public Command(String nom) {
        this.nom = nom;
    }

    public String getName() {
        return nom;
    }
}
