/*
 * Rewards votes registered on MineRadar: it asks the API to claim them and runs the configured
 * console commands for each claim it accepts. Three paths lead to traiter: a delayed check when a
 * player joins, a periodic sweep that finds online players with an unclaimed recent vote, and the
 * admin claim command. Network calls run on async tasks through Planificateur, while rewards and
 * messages are handed back to the main thread. charger replaces api and textes on enable, reload
 * and setup, and each task copies api once before using it. enCours keeps two checks for the same
 * lowercase name from overlapping.
 */
package games.mineradar.plugin;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Récompense les votes MineRadar : seule la réponse {@code reclame=true} de l'API déclenche
 * une récompense.
 */
public final class MineRadarPlugin extends JavaPlugin implements Listener {

    /** Nombre maximal de réclamations lors d'un même contrôle. */
    private static final int MAX_RECLAMATIONS = 20;

    private Planificateur planif;
    /** Lus depuis le thread principal comme depuis l'async. */
    private volatile MineRadarApi api;
    /**
     * Starts in English so that messages work before charger first runs.
     */
    private volatile Textes textes = new Textes("en");

    /** Pseudos en cours de contrôle : un même joueur n'est pas traité deux fois en même temps. */
    private final Set<String> enCours = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public void onEnable() {
        planif = new Planificateur(this);
        // The default config file is written before charger reads it, so a fresh install starts
        // from its values.
        saveDefaultConfig();
        charger();
        getServer().getPluginManager().registerEvents(this, this);
        // Minutes become ticks at 20 per second, e.g. the default 2 gives 2 × 60 × 20 = 2400
        // ticks; values below 1 are raised to 1.
        long periode = Math.max(1, getConfig().getInt("check-every-minutes", 2)) * 60L * 20L;
        planif.repeter(new Runnable() { public void run() { balayer(); } }, periode);
    }

    /**
     * Rebuilds the language and the client from the file each time; api ends null when the URL
     * fails urlSure or the key is blank, and every feature then answers with the not-configured
     * message.
     */
    private void charger() {
        reloadConfig();
        String cle = getConfig().getString("api-key", "").trim();
        String lang = getConfig().getString("language", "auto");
        // "auto" reprend la langue choisie sur le site.
        if ("auto".equalsIgnoreCase(lang)) {
            // site-language is written by installer from the server's reply.
            lang = getConfig().getString("site-language", "en");
        }
        // Only "fr" gives French; any other value, including an unknown one, gives English.
        this.textes = new Textes(lang);
        String base = getConfig().getString("api-url", "https://vote-list.example");
        if (!urlSure(base)) {
            // On ne part jamais avec la clé vers une destination non chiffrée.
            getLogger().severe("api-url must use https:// — key not sent. "
                    + "Put back https://vote-list.example in config.yml.");
            this.api = null;
            return;
        }
        this.api = cle.isEmpty() ? null : new MineRadarApi(base, cle, getDescription().getVersion());
        if (this.api == null) {
            getLogger().warning("Not connected yet: run /mineradar setup <key> "
                    + "(key: Rewards tab of your server on vote-list.example).");
        }
    }

    @EventHandler
    public void surConnexion(PlayerJoinEvent evenement) {
        Player joueur = evenement.getPlayer();
        if (api == null) {
            // Only operators are told that setup is missing; other players see nothing.
            if (joueur.isOp()) {
                joueur.sendMessage(textes.dire("pas_configure"));
            }
            return;
        }
        // The name is read on the main thread and captured for the delayed async task.
        String pseudo = joueur.getName();
        // Contrôle 60 ticks après l'arrivée du joueur.
        planif.asynchronePlusTard(new Runnable() {
            public void run() {
                // The reminder setting is read when the task runs, default true; with no
                // requester, no result is reported back.
                traiter(pseudo, getConfig().getBoolean("reminder", true), null);
            }
        }, 60L);
    }

    /** Traite les joueurs connectés dont un vote récent n'est pas encore réclamé. */
    private void balayer() {
        // The client and the player list are captured before the work moves to an async task, so a
        // reload during the request does not change them.
        final MineRadarApi client = api;
        final List<String> connectes = Planificateur.joueursConnectes();
        if (client == null || connectes.isEmpty()) {
            return;
        }
        planif.asynchrone(new Runnable() {
            public void run() {
                try {
                    // One request for the latest votes serves every online player this round; a
                    // failed answer skips the round silently.
                    MineRadarApi.Reponse derniers = client.derniers();
                    if (!derniers.ok()) {
                        return;
                    }
                    for (String pseudo : connectes) {
                        // Recherche insensible à la casse du pseudo.
                        String marque = "\"pseudo\":\"" + pseudo + "\",\"vote_le\":\"";
                        int depart = derniers.corps.toLowerCase(Locale.ROOT)
                                .indexOf(marque.toLowerCase(Locale.ROOT));
                        while (depart >= 0) {
                            // On regarde le bloc attribué à CE joueur, pas le premier venu de la page.
                            int fin = derniers.corps.indexOf('}', depart);
                            if (fin > 0 && derniers.corps.substring(depart, fin).contains("\"reclame\":false")) {
                                // One traiter call per player suffices, since it claims up to
                                // MAX_RECLAMATIONS votes itself; it runs in this same task, so
                                // players are handled one after another.
                                traiter(pseudo, false, null);
                                break;
                            }
                            // Otherwise the search resumes one character after the last hit to
                            // reach the player's next entry.
                            depart = derniers.corps.toLowerCase(Locale.ROOT)
                                    .indexOf(marque.toLowerCase(Locale.ROOT), depart + 1);
                        }
                    }
                } catch (IOException injoignable) {
                    // Tant pis pour ce tour : nouvel essai au prochain.
                }
            }
        });
    }

    /**
     * Contrôle, réclame et récompense. Appelé depuis l'async.
     *
     * @param avecRappel  relancer un joueur qui n'a rien à réclamer ET peut revoter
     * @param demandeur   à prévenir du résultat (ligne de commande), ou null
     */
    private void traiter(final String pseudo, boolean avecRappel, final CommandSender demandeur) {
        // Copied once so that a reload mid-check cannot swap the client between the check and the
        // claims.
        MineRadarApi client = this.api;
        // add returns false when the name is already being handled, so a join check and a sweep
        // for the same player never claim in parallel; this return comes before the try, so the
        // other run's marker stays and a requester gets no final message.
        if (client == null || !enCours.add(pseudo.toLowerCase(Locale.ROOT))) {
            return;
        }
        int total = 0;
        try {
            MineRadarApi.Reponse check = client.verifier(pseudo);
            if (!check.ok()) {
                getLogger().warning("MineRadar: " + check.erreur());
                return;
            }
            // A missing or unreadable count becomes 0, so no claim is attempted.
            int nonReclames = entier(check.brut("votes_non_reclames"));
            // Capped per check, e.g. 25 unclaimed votes give at most 20 claims now, and the rest
            // wait for a later check.
            for (int i = 0; i < Math.min(nonReclames, MAX_RECLAMATIONS); i++) {
                MineRadarApi.Reponse claim = client.reclamer(pseudo);
                // A reward is given only after the API confirms this claim with reclame true; any
                // other answer ends the loop.
                if (!claim.ok() || !"true".equals(claim.brut("reclame"))) {
                    break; // plus rien à donner
                }
                // The reward is only queued for the main thread here; total counts each claim the
                // API accepted.
                recompenser(pseudo);
                total++;
            }
            // A reminder goes out only when nothing was claimed, the caller asked for one, and the
            // next vote time is absent or already past.
            if (total == 0 && avecRappel && peutRevoter(check.texte("prochain_vote"))) {
                envoyer(pseudo, textes.dire("rappel", "%lien%", lienVote(pseudo)));
            }
        } catch (IOException injoignable) {
            // MineRadar en panne : on n'invente pas une décision, on reviendra plus tard.
            getLogger().log(Level.FINE, "MineRadar unreachable", injoignable);
        } finally {
            // Runs on every exit after the add, including a failed check and an IOException, so
            // the name never stays locked.
            enCours.remove(pseudo.toLowerCase(Locale.ROOT));
            if (demandeur != null) {
                // total is copied into a final local so the inner class can read it.
                final int fait = total;
                planif.principal(new Runnable() {
                    public void run() {
                        // The requester always gets a count, e.g. 0 when MineRadar could not be
                        // reached.
                        demandeur.sendMessage(textes.dire("claim_fini", "%n%", String.valueOf(fait), "%pseudo%", pseudo));
                    }
                });
            }
        }
    }

    /**
     * Pseudo Minecraft, éventuellement préfixé de « . » ou « * » : le pseudo atterrit dans des
     * commandes exécutées par la console.
     */
    private static final Pattern PSEUDO_SUR = Pattern.compile("^[.*]?[A-Za-z0-9_]{1,16}$");

    /** Exécute en console les commandes de récompense de la configuration. */
    private void recompenser(final String pseudo) {
        // A name such as Steve or .Steve passes; spaces, semicolons or more than 16 characters are
        // refused before reaching any command text.
        if (!PSEUDO_SUR.matcher(pseudo).matches()) {
            // Pseudo inattendu : on ne l'injecte pas dans une commande console.
            getLogger().warning("Reward skipped, unexpected player name: " + pseudo);
            return;
        }
        planif.principal(new Runnable() {
            public void run() {
                // In each configured line, every %player% is replaced, the result trimmed and a
                // leading slash removed, as console dispatch takes the command without it; blank
                // lines are skipped.
                for (String commande : getConfig().getStringList("rewards")) {
                    String ligne = commande.replace("%player%", pseudo).trim();
                    if (ligne.startsWith("/")) {
                        ligne = ligne.substring(1);
                    }
                    if (!ligne.isEmpty()) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), ligne);
                    }
                }
                // Commands run even for a player who went offline; only the thank-you message
                // needs an exact online match.
                Player joueur = Bukkit.getPlayerExact(pseudo);
                if (joueur != null) {
                    joueur.sendMessage(textes.dire("recompense"));
                }
                getLogger().info("Vote reward given to " + pseudo);
            }
        });
    }

    @Override
    public boolean onCommand(final CommandSender qui, Command commande, String etiquette, String[] args) {
        // /vote is answered for every sender before any permission check.
        if ("vote".equalsIgnoreCase(commande.getName())) {
            // Both a client and a stored vote link are needed; either one missing gives the setup
            // hint.
            if (api == null || getConfig().getString("vote-link", "").isEmpty()) {
                qui.sendMessage(textes.dire("pas_configure"));
            } else {
                // Le pseudo est ajouté au lien quand l'expéditeur est un joueur.
                qui.sendMessage(textes.dire("vote", "%lien%", lienVote(qui instanceof Player ? qui.getName() : null)));
            }
            return true;
        }
        // A sender without the admin permission gets the vote link with their own name added,
        // whatever subcommand they typed.
        if (!qui.hasPermission("mineradar.admin")) {
            // Sans permission d'administration : seulement le lien de vote.
            qui.sendMessage(textes.dire("vote", "%lien%", lienVote(qui.getName())));
            return true;
        }
        // With no arguments the action is empty and falls through to the help branch.
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if ("setup".equals(action)) {
            if (args.length < 2) {
                qui.sendMessage(textes.dire("setup_usage"));
            } else {
                installer(qui, args[1].trim());
            }
        } else if ("status".equals(action)) {
            statut(qui);
        } else if ("claim".equals(action) && args.length >= 2) {
            final String pseudo = args[1];
            qui.sendMessage(textes.dire("claim_lance", "%pseudo%", pseudo));
            // The acknowledgement goes out first; traiter then reports the count back through the
            // main thread.
            planif.asynchrone(new Runnable() { public void run() { traiter(pseudo, false, qui); } });
        } else if ("reload".equals(action)) {
            // Reload runs on the calling thread and rereads the file from disk.
            charger();
            qui.sendMessage(textes.dire("recharge"));
        } else {
            qui.sendMessage(api == null ? textes.dire("pas_configure") : textes.dire("aide"));
        }
        return true;
    }

    /** Prouve d'abord, retient ensuite : une clé jamais vue d'un succès n'entre pas en config. */
    private void installer(final CommandSender qui, final String cle) {
        qui.sendMessage(textes.dire("setup_verif"));
        final String base = getConfig().getString("api-url", "https://vote-list.example");
        // The URL is checked before any request, so a refused URL never receives the key.
        if (!urlSure(base)) {
            qui.sendMessage(textes.dire("setup_ko", "%erreur%", "api-url must use https://"));
            return;
        }
        planif.asynchrone(new Runnable() {
            public void run() {
                final MineRadarApi.Reponse reponse;
                // A separate client for the candidate key leaves the current api untouched until
                // the key is proven.
                MineRadarApi client = new MineRadarApi(base, cle, getDescription().getVersion());
                try {
                    reponse = client.serveur();
                } catch (IOException injoignable) {
                    repondre(qui, textes.dire("injoignable", "%erreur%", injoignable.getClass().getSimpleName()));
                    return;
                }
                // On failure nothing is written, and the previous key stays in use.
                if (!reponse.ok()) {
                    repondre(qui, textes.dire("setup_ko", "%erreur%", reponse.erreur()));
                    return;
                }
                final String nom = reponse.texte("nom");
                final String lien = reponse.texte("lien_vote");
                final String langue = reponse.texte("langue");
                planif.principal(new Runnable() {
                    public void run() {
                        // Config writes happen on the main thread; charger then rereads the saved
                        // file, so the new key, link and language apply at once, and setup_ok
                        // already uses the new language.
                        getConfig().set("api-key", cle);
                        getConfig().set("vote-link", lien == null ? "" : lien);
                        getConfig().set("site-language", langue == null ? "en" : langue);
                        saveConfig();
                        charger();
                        qui.sendMessage(textes.dire("setup_ok", "%nom%", nom == null ? "?" : nom));
                    }
                });
            }
        });
    }

    private void statut(final CommandSender qui) {
        // Copied so that a reload during the request does not change which client is used.
        final MineRadarApi client = this.api;
        if (client == null) {
            qui.sendMessage(textes.dire("pas_configure"));
            return;
        }
        planif.asynchrone(new Runnable() {
            public void run() {
                final String message;
                try {
                    MineRadarApi.Reponse r = client.serveur();
                    if (!r.ok()) {
                        repondre(qui, textes.dire("setup_ko", "%erreur%", r.erreur()));
                        return;
                    }
                    String rang = r.brut("rang");
                    // A null or JSON null rank shows a dash, otherwise e.g. 3 becomes #3; a
                    // missing name or vote count shows the text "null".
                    message = textes.dire(
                            "statut",
                            "%nom%",
                            String.valueOf(r.texte("nom")),
                            "%rang%",
                            rang == null || "null".equals(rang) ? "—" : "#" + rang,
                            "%votes%",
                            String.valueOf(r.brut("votes_saison")));
                } catch (IOException injoignable) {
                    repondre(qui, textes.dire("injoignable", "%erreur%", injoignable.getClass().getSimpleName()));
                    return;
                }
                repondre(qui, message);
            }
        });
    }

    /** HTTPS, ou une boucle locale en HTTP. */
    static boolean urlSure(String base) {
        return base.startsWith("https://")
                || base.startsWith("http://127.0.0.1")
                || base.startsWith("http://localhost");
    }

    /** Le lien qu'on remet aux joueurs : on y colle leur pseudo quand on le connaît. */
    private String lienVote(String pseudo) {
        // On ne bricole pas l'URL du site lui-même : c'est lui qui la donne à l'installation.
        String lien = getConfig().getString("vote-link", "");
        // A null name returns the bare link, and an unset link stays empty, e.g. a configured link
        // with Steve gets ?pseudo=Steve appended.
        return pseudo == null || lien.isEmpty() ? lien : lien + "?pseudo=" + pseudo;
    }

    /**
     * Decides whether a reminder makes sense: no next-vote value means the player may vote now.
     */
    private static boolean peutRevoter(String prochainVote) {
        if (prochainVote == null) {
            return true;
        }
        try {
            // Expects ISO-8601 with an offset, and answers true only once that instant has passed.
            return OffsetDateTime.parse(prochainVote).isBefore(OffsetDateTime.now());
        } catch (RuntimeException aucuneDate) {
            return false; // date illisible : on n'envoie pas de rappel
        }
    }

    /**
     * Missing or non-numeric text counts as 0, so a damaged reply leads to no claims rather than
     * an exception.
     */
    private static int entier(String valeur) {
        try {
            return valeur == null ? 0 : Integer.parseInt(valeur);
        } catch (NumberFormatException illisible) {
            return 0;
        }
    }

    /**
     * The player is looked up on the main thread at send time, so a player who has left simply
     * gets nothing.
     */
    private void envoyer(final String pseudo, final String message) {
        planif.principal(new Runnable() {
            public void run() {
                Player joueur = Bukkit.getPlayerExact(pseudo);
                if (joueur != null) {
                    joueur.sendMessage(message);
                }
            }
        });
    }

    /**
     * Moves the reply to the main thread, because these callers run on async tasks.
     */
    private void repondre(final CommandSender qui, final String message) {
        planif.principal(new Runnable() {
            public void run() {
                qui.sendMessage(message);
            }
        });
    }
}
