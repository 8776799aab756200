// Bouchon de l'API Bukkit : seuls les membres que le plugin appelle ; le serveur l'initialise.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server serveur;
    private PluginDescriptionFile description;
    private File dossier;
    private Logger journal;
    private FileConfiguration config;

    /** Appelé par le serveur, avant onEnable. */
    public final void initialiser(Server serveur, PluginDescriptionFile description, File dossier, Logger journal) {
        this.serveur = serveur;
        this.description = description;
        this.dossier = dossier;
        this.journal = journal;
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender qui, Command commande, String etiquette, String[] args) {
        return false;
    }

    public final Server getServer() {
        return serveur;
    }

    public final Logger getLogger() {
        return journal;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, which also sets the jar's config.yml as defaults, this stub reads only
        // the data folder's file.
        config = FileConfiguration.loadConfiguration(new File(dossier, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dossier, "config.yml"));
        } catch (IOException erreur) {
            journal.log(Level.SEVERE, "Could not save config.yml", erreur);
        }
    }

    /** Copie le config.yml du jar, seulement quand le fichier n'existe pas encore. */
    public void saveDefaultConfig() {
        File fichier = new File(dossier, "config.yml");
        if (fichier.exists()) {
            return;
        }
        dossier.mkdirs();
        // Unlike Bukkit's saveResource, a config.yml missing from the jar is not checked here.
        try (InputStream modele = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(modele, fichier.toPath());
        } catch (IOException erreur) {
            journal.log(Level.SEVERE, "Could not save config.yml", erreur);
        }
    }
}
