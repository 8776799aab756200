// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    boolean isOp();
}
