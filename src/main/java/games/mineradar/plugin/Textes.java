/*
 * Holds each player and console message in French and English in one static table, filled once
 * when the class loads and not changed afterwards. Each instance picks one language, and dire
 * looks up a key, applies placeholder pairs in order, then turns & colour markers into Minecraft
 * section signs. The plugin creates a new instance whenever it reloads its language setting.
 */
package games.mineradar.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Les messages du plugin.
 *
 * <p>Chaque texte existe en français ET en anglais ; la langue choisie à la construction
 * décide de la version affichée.
 */
final class Textes {

    /**
     * Each value holds two entries: French at index 0 and English at index 1.
     */
    private static final Map<String, String[]> PHRASES = new HashMap<String, String[]>();

    static {
        // Placeholders such as %nom%, %erreur%, %lien% or %pseudo% stay in the text until callers
        // pass their values to dire.
        ajouter("pas_configure",
                "&eMineRadar n'est pas encore relié. Tapez &f/mineradar setup <clé>&e "
                        + "(clé : onglet « Récompenses » de votre serveur sur vote-list.example).",
                "&eMineRadar is not connected yet. Type &f/mineradar setup <key>&e "
                        + "(key: “Rewards” tab of your server on vote-list.example).");
        ajouter("setup_usage",
                "&eUsage : &f/mineradar setup <clé>",
                "&eUsage: &f/mineradar setup <key>");
        ajouter("setup_verif",
                "&7Vérification de la clé auprès de MineRadar…",
                "&7Checking the key with MineRadar…");
        ajouter("setup_ok",
                "&aC'est installé ! Relié à &f%nom%&a. Les joueurs qui votent sont "
                        + "récompensés automatiquement. Rien d'autre à faire.",
                "&aAll set! Connected to &f%nom%&a. Players who vote are rewarded "
                        + "automatically. Nothing else to do.");
        ajouter("setup_ko",
                "&cClé refusée par MineRadar : %erreur%",
                "&cKey rejected by MineRadar: %erreur%");
        ajouter("injoignable",
                "&cMineRadar est injoignable pour le moment (%erreur%). Réessayez plus tard.",
                "&cMineRadar cannot be reached right now (%erreur%). Try again later.");
        ajouter("statut",
                "&7MineRadar : relié à &f%nom%&7 · rang &f%rang%&7 · &f%votes%&7 votes cette saison.",
                "&7MineRadar: connected to &f%nom%&7 · rank &f%rang%&7 · &f%votes%&7 votes this season.");
        ajouter("recompense",
                "&aMerci pour ton vote sur MineRadar ! Voici ta récompense.",
                "&aThanks for voting on MineRadar! Here is your reward.");
        ajouter("rappel",
                "&eTu peux voter pour le serveur et gagner une récompense : &f%lien%",
                "&eYou can vote for the server and get a reward: &f%lien%");
        ajouter("vote",
                "&eVote pour le serveur ici : &f%lien%",
                "&eVote for the server here: &f%lien%");
        ajouter("claim_lance",
                "&7Recherche des votes de &f%pseudo%&7…",
                "&7Looking for &f%pseudo%&7’s votes…");
        ajouter("claim_fini",
                "&7%n% vote(s) récompensé(s) pour &f%pseudo%&7.",
                "&7%n% vote(s) rewarded for &f%pseudo%&7.");
        ajouter("recharge",
                "&aConfiguration rechargée.",
                "&aConfiguration reloaded.");
        ajouter("aide",
                "&e/mineradar setup <clé>&7 : relier le serveur · "
                        + "&e/mineradar status&7 : état · &e/mineradar claim <pseudo>&7 : récompenser un joueur à la main · "
                        + "&e/mineradar reload",
                "&e/mineradar setup <key>&7: connect the server · "
                        + "&e/mineradar status&7: status · &e/mineradar claim <player>&7: reward a player manually · "
                        + "&e/mineradar reload");
    }

    /**
     * Adding an existing key again replaces the earlier pair.
     */
    private static void ajouter(String cle, String texteFr, String texteEn) {
        PHRASES.put(cle, new String[] {texteFr, texteEn});
    }

    private final boolean francais;

    Textes(String lang) {
        // Only "fr" in any case selects French, e.g. "FR"; "auto", "de" or null select English.
        this.francais = "fr".equalsIgnoreCase(lang);
    }

    /** {@code dire("claim_fini", "%n%", "3", "%pseudo%", "Rimouski")} */
    String dire(String cle, String... remplacements) {
        // A key missing from the table yields the key itself as the text.
        String[] traductions = PHRASES.get(cle);
        // On montre la clé plutôt qu'un mutisme : un trou de traduction se trouve au premier coup
        // d'œil, un message qui ne vient tout simplement jamais, beaucoup moins.
        String texte = traductions == null ? cle : traductions[francais ? 0 : 1];
        // Arguments are read as token and value pairs; an odd last element has no value and is
        // ignored, e.g. ("claim_fini", "%n%", "2", "%pseudo%", "Steve") gives "&72 vote(s)
        // rewarded for &fSteve&7." in English.
        for (int i = 0; i + 1 < remplacements.length; i += 2) {
            texte = texte.replace(remplacements[i], remplacements[i + 1]);
        }
        // Colours are converted after substitution, so an & inside an inserted value such as an
        // error or server name becomes a colour code too.
        return texte.replace('&', '§');
    }
}
