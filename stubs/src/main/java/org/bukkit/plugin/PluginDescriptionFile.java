// Bouchon de l'API Bukkit : le plugin.yml du jar, lu avec SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> valeurs;

    public PluginDescriptionFile(InputStream flux) {
        this.valeurs = new Yaml().load(flux);
    }

    public String getName() {
        // A missing key gives the text "null" here, while Bukkit rejects such a description when
        // loading.
        return String.valueOf(valeurs.get("name"));
    }

    public String getMain() {
        return String.valueOf(valeurs.get("main"));
    }

    public String getVersion() {
        return String.valueOf(valeurs.get("version"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commandes = valeurs.get("commands");
        return commandes == null ? Collections.<String, Map<String, Object>>emptyMap()
                : (Map<String, Map<String, Object>>) commandes;
    }
}
