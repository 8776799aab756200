// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marque une méthode d'un {@link Listener} que le serveur appelle pour l'événement en paramètre. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
