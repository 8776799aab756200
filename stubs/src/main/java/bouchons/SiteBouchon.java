// Bouchon : le site de votes, son API HTTP et ses liens de vote, en mémoire, sur 127.0.0.1.
package bouchons;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Lancement : {@code java -cp stubs.jar bouchons.SiteBouchon <port> <attente en minutes>
 * "<clé>,<nom>,<langue>"...}. Un vote se fait en ouvrant le lien de vote avec {@code ?pseudo=P}.
 */
public final class SiteBouchon implements HttpHandler {

    private static final class Vote {
        final int serveur;
        final String pseudo;
        final OffsetDateTime le = OffsetDateTime.now(ZoneOffset.UTC);
        boolean reclame;

        Vote(int serveur, String pseudo) {
            this.serveur = serveur;
            this.pseudo = pseudo;
        }
    }

    private final HttpServer http;
    private final long attenteMinutes;
    /** Clé, nom, langue de chaque serveur inscrit. */
    private final List<String[]> serveurs = new ArrayList<String[]>();
    private final List<Vote> votes = new ArrayList<Vote>();

    public SiteBouchon(int port, long attenteMinutes, String... serveurs) throws IOException {
        for (String serveur : serveurs) {
            this.serveurs.add(serveur.split(",", 3));
        }
        this.attenteMinutes = attenteMinutes;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        SiteBouchon site = new SiteBouchon(Integer.parseInt(args[0]), Long.parseLong(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Vote site on " + site.adresse() + " (api-url)");
    }

    public String adresse() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void arreter() {
        http.stop(0);
    }

    public synchronized void handle(HttpExchange echange) throws IOException {
        String chemin = echange.getRequestURI().getPath();
        String pseudo = null;
        String requete = echange.getRequestURI().getRawQuery();
        for (String parametre : requete == null ? new String[0] : requete.split("&")) {
            if (parametre.startsWith("pseudo=")) {
                pseudo = URLDecoder.decode(parametre.substring(7), "UTF-8");
            }
        }
        if (chemin.startsWith("/vote/")) {
            voter(echange, Integer.parseInt(chemin.substring(6)) - 1, pseudo);
            return;
        }
        String autorisation = echange.getRequestHeaders().getFirst("Authorization");
        int s = serveurs.size() - 1;
        while (s >= 0 && !("Bearer " + serveurs.get(s)[0]).equals(autorisation)) {
            s--;
        }
        String route = echange.getRequestMethod() + " " + chemin;
        if (s < 0) {
            repondre(echange, 401, "{\"success\":false,\"message\":\"Unknown API key\"}");
        } else if ("GET /api/v1/serveur".equals(route)) {
            int mes = compter(s);
            int rang = 1;
            for (int autre = 0; autre < serveurs.size(); autre++) {
                rang += compter(autre) > mes ? 1 : 0;
            }
            repondre(echange, 200, "{\"success\":true,\"nom\":" + json(serveurs.get(s)[1])
                    + ",\"lien_vote\":" + json(adresse() + "/vote/" + (s + 1))
                    + ",\"langue\":" + json(serveurs.get(s)[2])
                    + ",\"rang\":" + (mes == 0 ? "null" : String.valueOf(rang)) + ",\"votes_saison\":" + mes + "}");
        } else if ("GET /api/v1/votes/check".equals(route) && pseudo != null) {
            int nonReclames = 0;
            Vote dernier = null;
            for (Vote vote : votes) {
                if (vote.serveur == s && vote.pseudo.equalsIgnoreCase(pseudo)) {
                    nonReclames += vote.reclame ? 0 : 1;
                    dernier = vote;
                }
            }
            repondre(echange, 200, "{\"success\":true,\"pseudo\":" + json(pseudo) + ",\"votes_non_reclames\":"
                    + nonReclames + ",\"prochain_vote\":" + json(prochainVote(dernier)) + "}");
        } else if ("POST /api/v1/votes/claim".equals(route) && pseudo != null) {
            Vote plusAncien = null;
            for (Vote vote : votes) {
                if (vote.serveur == s && vote.pseudo.equalsIgnoreCase(pseudo) && !vote.reclame) {
                    plusAncien = vote;
                    break;
                }
            }
            if (plusAncien != null) {
                plusAncien.reclame = true;
            }
            repondre(echange, 200, "{\"success\":true,\"reclame\":" + (plusAncien != null) + "}");
        } else if ("GET /api/v1/votes/derniers".equals(route)) {
            // Les 50 derniers votes du serveur, du plus récent au plus ancien.
            StringBuilder liste = new StringBuilder();
            int n = 0;
            for (int i = votes.size() - 1; i >= 0 && n < 50; i--) {
                Vote vote = votes.get(i);
                if (vote.serveur == s) {
                    liste.append(n++ == 0 ? "" : ",").append("{\"pseudo\":").append(json(vote.pseudo))
                            .append(",\"vote_le\":").append(json(vote.le.toString()))
                            .append(",\"reclame\":").append(vote.reclame).append('}');
                }
            }
            repondre(echange, 200, "{\"success\":true,\"votes\":[" + liste + "]}");
        } else {
            repondre(echange, 404, "{\"success\":false,\"message\":\"Not found\"}");
        }
    }

    /** Le lien de vote, ouvert par le joueur : un vote, sauf avant la fin de l'attente. */
    private void voter(HttpExchange echange, int s, String pseudo) throws IOException {
        if (s < 0 || s >= serveurs.size() || pseudo == null || pseudo.isEmpty()) {
            repondre(echange, 404, "Unknown server or missing ?pseudo=");
            return;
        }
        Vote dernier = null;
        for (Vote vote : votes) {
            dernier = vote.serveur == s && vote.pseudo.equalsIgnoreCase(pseudo) ? vote : dernier;
        }
        if (dernier != null && dernier.le.plusMinutes(attenteMinutes).isAfter(OffsetDateTime.now())) {
            repondre(echange, 429, pseudo + " already voted: next vote at " + prochainVote(dernier));
            return;
        }
        votes.add(new Vote(s, pseudo));
        repondre(echange, 200, "Thanks " + pseudo + ", your vote for " + serveurs.get(s)[1] + " is recorded.");
    }

    private int compter(int s) {
        int n = 0;
        for (Vote vote : votes) {
            n += vote.serveur == s ? 1 : 0;
        }
        return n;
    }

    private String prochainVote(Vote dernier) {
        return dernier == null ? null : dernier.le.plusMinutes(attenteMinutes).toString();
    }

    private static String json(String texte) {
        return texte == null ? "null" : "\"" + texte.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void repondre(HttpExchange echange, int code, String corps) throws IOException {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type",
                corps.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        echange.sendResponseHeaders(code, octets.length);
        try (OutputStream flux = echange.getResponseBody()) {
            flux.write(octets);
        }
    }
}
