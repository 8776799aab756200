/*
 * Checks how MineRadarApi.Reponse reads compact JSON replies from the site: string fields come
 * back unescaped, and literals come back raw. Success needs both a 2xx-like status and a true
 * flag. The error message comes from the body when present.
 */
package games.mineradar.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MineRadarApiTest {

    @Test
    public void reponseLitLeJsonCompactDuSite() {
        MineRadarApi.Reponse r = new MineRadarApi.Reponse(200,
                "{\"success\":true,\"nom\":\"Le \\\"Bon\\\" \\/ Serveur\",\"rang\":null,\"votes_saison\":-3,\"reclame\":true}");
        assertTrue(r.ok());
        assertEquals("Le \"Bon\" / Serveur", r.texte("nom"));
        assertEquals("null", r.brut("rang"));
        assertEquals("-3", r.brut("votes_saison"));
        assertEquals("true", r.brut("reclame"));
        assertNull(r.texte("absent"));
        // The raw and text lookups do not overlap: brut gives null for a field whose value is a
        // quoted string.
        assertNull(r.brut("nom"));
        // Success is matched only in the compact form, so a space after the colon already makes
        // ok() false.
        assertFalse(new MineRadarApi.Reponse(200, "{\"success\": true}").ok());
        assertFalse(new MineRadarApi.Reponse(500, "{\"success\":true}").ok());
        assertEquals("Unknown API key",
                new MineRadarApi.Reponse(401, "{\"success\":false,\"message\":\"Unknown API key\"}").erreur());
        // With no message in the body, the error falls back to the HTTP status code.
        assertEquals("HTTP 502", new MineRadarApi.Reponse(502, "").erreur());
    }
}
