// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
