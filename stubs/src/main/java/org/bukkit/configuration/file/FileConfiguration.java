// Bouchon de l'API Bukkit : un vrai fichier YAML (SnakeYAML), clés de premier niveau seulement.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, where loadConfiguration belongs to YamlConfiguration and an unreadable file is
 * logged and gives an empty configuration, this stub throws IllegalStateException when reading
 * fails.
 */
public class FileConfiguration {

    private final Map<String, Object> valeurs;

    private FileConfiguration(Map<String, Object> valeurs) {
        this.valeurs = valeurs == null ? new LinkedHashMap<String, Object>() : valeurs;
    }

    /** Un fichier absent donne une configuration vide. */
    public static FileConfiguration loadConfiguration(File fichier) {
        if (!fichier.exists()) {
            return new FileConfiguration(null);
        }
        try (Reader lecteur = Files.newBufferedReader(fichier.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> valeurs = new Yaml().load(lecteur);
            return new FileConfiguration(valeurs);
        } catch (IOException illisible) {
            throw new IllegalStateException("Cannot read " + fichier, illisible);
        }
    }

    public void save(File fichier) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Unlike Bukkit, save here does not create missing parent folders first.
        try (Writer redacteur = Files.newBufferedWriter(fichier.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(valeurs, redacteur);
        }
    }

    public String getString(String cle, String defaut) {
        Object valeur = valeurs.get(cle);
        return valeur == null ? defaut : String.valueOf(valeur);
    }

    public int getInt(String cle, int defaut) {
        Object valeur = valeurs.get(cle);
        return valeur instanceof Number ? ((Number) valeur).intValue() : defaut;
    }

    public boolean getBoolean(String cle, boolean defaut) {
        Object valeur = valeurs.get(cle);
        return valeur instanceof Boolean ? (Boolean) valeur : defaut;
    }

    /** Une liste absente donne une liste vide. */
    public List<String> getStringList(String cle) {
        List<String> liste = new ArrayList<String>();
        Object valeur = valeurs.get(cle);
        if (valeur instanceof List) {
            for (Object element : (List<?>) valeur) {
                liste.add(String.valueOf(element));
            }
        }
        return liste;
    }

    public void set(String cle, Object valeur) {
        valeurs.put(cle, valeur);
    }
}
