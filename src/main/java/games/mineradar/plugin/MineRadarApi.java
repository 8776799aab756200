/*
 * Sends HTTP requests to the MineRadar API with the server key and wraps each status code and body
 * in a Reponse, which callers read with small regex lookups instead of a JSON parser. The public
 * calls each build a path under the normalised base and go through appeler. appeler sets the
 * bearer key, timeouts and headers, sends an empty body for POST, then reads the normal or the
 * error stream through lire. A client holds no state that changes between calls.
 */
package games.mineradar.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client HTTP minimal de l'API MineRadar, appelé hors du thread principal
 * (voir {@link Planificateur#asynchrone}).
 */
final class MineRadarApi {

    static final class Reponse {
        final int code;
        final String corps;

        Reponse(int code, String corps) {
            this.code = code;
            this.corps = corps;
        }

        /**
         * Success needs both HTTP 200 and the literal text "success":true with no space after the
         * colon; a 200 whose body spells it another way counts as a failure.
         */
        boolean ok() {
            return code == 200 && corps.contains("\"success\":true");
        }

        /** Lecture sommaire d'une valeur texte du JSON par expression régulière. */
        String texte(String cle) {
            // Matches "cle":"…" where the value may hold backslash escapes; only the first match
            // anywhere in the body is taken, so a nested object with the same key earlier in the
            // text wins.
            Matcher m = Pattern.compile("\"" + Pattern.quote(cle) + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(corps);
            // Only \/ and \" are unescaped, so other sequences stay as written; null means the key
            // is absent or its value is not a string.
            return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
        }

        String brut(String cle) {
            // Reads an unquoted scalar (an integer with optional minus, true, false or null) as
            // text; a decimal or a quoted value gives null.
            Matcher m = Pattern.compile("\"" + Pattern.quote(cle) + "\":(-?[0-9]+|true|false|null)").matcher(corps);
            return m.find() ? m.group(1) : null;
        }

        String erreur() {
            // Without a string message the status stands in, e.g. code 401 gives "HTTP 401".
            String message = texte("message");
            return message != null ? message : "HTTP " + code;
        }
    }

    private final String base;
    private final String cle;
    private final String version;

    MineRadarApi(String base, String cle, String version) {
        // One trailing slash is dropped so that paths starting with / join without a double slash.
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.cle = cle;
        this.version = version;
    }

    Reponse serveur() throws IOException {
        return appeler("GET", "/api/v1/serveur");
    }

    Reponse verifier(String pseudo) throws IOException {
        // The name is URL-encoded as UTF-8, so spaces or symbols cannot break the query string.
        return appeler("GET", "/api/v1/votes/check?pseudo=" + URLEncoder.encode(pseudo, "UTF-8"));
    }

    Reponse reclamer(String pseudo) throws IOException {
        return appeler("POST", "/api/v1/votes/claim?pseudo=" + URLEncoder.encode(pseudo, "UTF-8"));
    }

    Reponse derniers() throws IOException {
        return appeler("GET", "/api/v1/votes/derniers");
    }

    private Reponse appeler(String methode, String chemin) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + chemin).openConnection();
        c.setRequestMethod(methode);
        // Timeouts are in milliseconds; when either expires, an IOException reaches the caller.
        c.setConnectTimeout(5000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Authorization", "Bearer " + cle);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "MineRadar-Plugin/" + version);
        if ("POST".equals(methode)) {
            c.setDoOutput(true);
            // Opening and closing the output stream sends the POST with an empty body.
            c.getOutputStream().close();
        }
        int code = c.getResponseCode();
        // Codes of 400 and above are read from the error stream, which can be null; that case
        // gives an empty body, and ok() then returns false.
        InputStream flux = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String corps;
        try {
            corps = flux == null ? "" : lire(flux);
        } finally {
            // The connection is released even when reading throws.
            c.disconnect();
        }
        return new Reponse(code, corps);
    }

    private static String lire(InputStream flux) throws IOException {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[4096];
        int n;
        try {
            while ((n = flux.read(tampon)) != -1) {
                sortie.write(tampon, 0, n);
            }
        } finally {
            flux.close();
        }
        // Bytes are decoded only after the whole stream is read, so a multi-byte character split
        // across two 4096-byte chunks still decodes correctly.
        return new String(sortie.toByteArray(), StandardCharsets.UTF_8);
    }
}
