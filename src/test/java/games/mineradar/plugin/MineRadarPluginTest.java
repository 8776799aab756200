/*
 * Runs the plugin end to end, with tests driving a fresh SiteBouchon and a ServeurBouchon. Each
 * test starts the site on a free local port with its registered keys, then loads the compiled
 * plugin into the server, rooted in a temporary folder. Tests drive them through console lines and
 * real HTTP votes. Nothing advances on its own: attendre ticks the server until a wanted line
 * shows up in its captured output, and compter counts matching lines to assert how many times
 * something happened. demarrer has to come before configurer or relier, since the plugin writes
 * config.yml while it is enabled.
 */
package games.mineradar.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bouchons.ServeurBouchon;
import bouchons.SiteBouchon;

/** Un test par tâche du plugin, chargé par le serveur bouchon et relié au site bouchon. */
public class MineRadarPluginTest {

    /**
     * Each test gets its own server root, so the config.yml one test edits is never seen by
     * another.
     */
    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private SiteBouchon site;
    private ServeurBouchon serveur;

    @Before
    public void ouvrirSite() throws IOException {
        // Port 0 lets the system choose a free port, which adresse() then reports. The second 0
        // means no waiting time, so repeated votes by one player all count. Key A speaks en and
        // key B speaks fr.
        site = new SiteBouchon(0, 0, "cle-a,Serveur A,en", "cle-b,Serveur B,fr");
    }

    @After
    public void fermerSite() {
        site.arreter();
    }

    private void demarrer(URL... enPlus) throws Exception {
        // target/classes holds the plugin as built. Extra URLs join the plugin's own class loader,
        // which is how the Folia marker jar gets in.
        serveur = new ServeurBouchon(dossier.getRoot(), new File("target/classes"), enPlus);
    }

    /** Remplace un morceau du config.yml du plugin. */
    private void configurer(String avant, String apres) throws IOException {
        File config = new File(dossier.getRoot(), "plugins/MineRadar/config.yml");
        String texte = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // The whole text is the failure message. The assertion also stops a replace that would
        // otherwise silently change nothing when the expected default is gone.
        assertTrue(texte, texte.contains(avant));
        Files.write(config.toPath(), texte.replace(avant, apres).getBytes(StandardCharsets.UTF_8));
    }

    /** Démarre, puis relie au serveur A du site. */
    private void demarrerRelie(URL... enPlus) throws Exception {
        demarrer(enPlus);
        relier("cle-a", "All set! Connected to Serveur A.");
    }

    /** Pointe api-url sur le site, recharge et fait le setup avec la clé. */
    private void relier(String cle, String reponse) throws Exception {
        // After this replace the placeholder no longer exists, so relier can run only once per
        // server; later setups go through serveur.console directly.
        configurer("https://vote-list.example", site.adresse());
        // Without a reload the plugin would still use the old api-url for the setup that follows.
        serveur.console("mineradar reload");
        serveur.console("mineradar setup " + cle);
        attendre(reponse);
    }

    /** Fait avancer le serveur jusqu'à ce qu'une ligne contienne le texte (10 s au plus). */
    private void attendre(String texte) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        while (compter(texte) == 0) {
            if (System.currentTimeMillis() > limite) {
                fail("Not seen: " + texte + " in " + serveur.sortie);
            }
            // Ticking runs the tasks the plugin scheduled on the main thread, for example to print
            // replies fetched asynchronously. The short sleep leaves the HTTP threads time to
            // finish.
            serveur.tick();
            Thread.sleep(2);
        }
    }

    private int compter(String texte) {
        int n = 0;
        // sortie is a synchronized list, but iterating it still needs its lock, because
        // asynchronous tasks may add lines meanwhile.
        synchronized (serveur.sortie) {
            for (String ligne : serveur.sortie) {
                // Counts lines, not occurrences: a line holding the text twice counts once.
                n += ligne.contains(texte) ? 1 : 0;
            }
        }
        return n;
    }

    /** Ouvre le lien de vote du serveur A, comme un joueur. */
    private void voter(String pseudo, int fois) throws IOException {
        for (int i = 0; i < fois; i++) {
            // /vote/1 is the first registered server, A. Encoding keeps a name such as "Steve;op"
            // intact in the query.
            URL lien = new URL(site.adresse() + "/vote/1?pseudo=" + URLEncoder.encode(pseudo, "UTF-8"));
            HttpURLConnection connexion = (HttpURLConnection) lien.openConnection();
            assertEquals(200, connexion.getResponseCode());
            connexion.disconnect();
        }
    }

    @Test
    public void demarrageEcritLaConfigEtRefuseUneUrlNonSure() throws Exception {
        demarrer();
        assertTrue(new File(dossier.getRoot(), "plugins/MineRadar/config.yml").isFile());
        // Before any setup, enabling logs exactly one warning.
        assertEquals(1, compter("WARNING: Not connected yet: run /mineradar setup <key>"));
        // HTTP vers un hôte qui n'est pas 127.0.0.1 : la clé ne part pas.
        configurer("https://vote-list.example", "http://127.0.0.2:" + site.adresse().replaceAll(".*:", ""));
        configurer("api-key: ''", "api-key: cle-a");
        serveur.console("mineradar reload");
        // Counted right away without ticking, so the refusal is logged during the reload itself.
        assertEquals(1, compter("SEVERE: api-url must use https://"));
        serveur.console("mineradar status");
        attendre("MineRadar is not connected yet.");
        serveur.console("mineradar setup cle-a");
        attendre("Key rejected by MineRadar: api-url must use https://");
    }

    @Test
    public void setupVerifieLaCleAvantDeLEnregistrer() throws Exception {
        demarrer();
        serveur.console("mineradar setup");
        attendre("Usage: /mineradar setup <key>");
        // The site answers 401 with "Unknown API key", and that message is passed on to the
        // console.
        relier("mauvaise", "Key rejected by MineRadar: Unknown API key");
        serveur.console("mineradar setup cle-a");
        attendre("All set! Connected to Serveur A.");
        String config = new String(Files.readAllBytes(
                new File(dossier.getRoot(), "plugins/MineRadar/config.yml").toPath()), StandardCharsets.UTF_8);
        // After a successful setup, the key is saved together with the language and vote link read
        // from the site's reply.
        assertTrue(config, config.contains("api-key: cle-a") && config.contains("site-language: en")
                && config.contains("vote-link: " + site.adresse() + "/vote/1"));
        // With the site down, setup reports the connection failure by exception class name instead
        // of a site message.
        site.arreter();
        serveur.console("mineradar setup cle-a");
        attendre("MineRadar cannot be reached right now (ConnectException).");
    }

    @Test
    public void statutDonneNomRangEtVotes() throws Exception {
        demarrerRelie();
        serveur.console("mineradar status");
        // With no votes yet the site returns a null rank, shown as a dash.
        attendre("MineRadar: connected to Serveur A · rank — · 0 votes this season.");
        voter("Steve", 1);
        serveur.console("mineradar status");
        attendre("MineRadar: connected to Serveur A · rank #1 · 1 votes this season.");
    }

    @Test
    public void claimRecompenseChaqueVote() throws Exception {
        demarrerRelie();
        // Two commands per vote, one with a leading slash. Two votes must therefore give two lines
        // of each.
        configurer("- give %player% diamond 1", "- /give %player% diamond 1\n- say Merci %player%");
        serveur.console("mineradar reload");
        serveur.console("join Steve");
        voter("Steve", 2);
        serveur.console("mineradar claim Steve");
        attendre("2 vote(s) rewarded for Steve.");
        // The server prints commands it does not own instead of running them, so printed lines
        // stand for executed rewards.
        assertEquals(2, compter("give Steve diamond 1"));
        assertEquals(2, compter("say Merci Steve"));
        assertEquals(2, compter("[Steve] Thanks for voting on MineRadar!"));
    }

    @Test
    public void claimSansCommandePourUnPseudoDouteuxEtAuPlus20() throws Exception {
        demarrerRelie();
        // A name with ';' is still voted and claimed, but its reward commands are skipped.
        voter("Steve;op", 1);
        serveur.console("mineradar claim Steve;op");
        attendre("1 vote(s) rewarded for Steve;op.");
        assertEquals(1, compter("Reward skipped, unexpected player name: Steve;op"));
        assertEquals(0, compter("give Steve;op"));
        // 25 votes are pending, but one claim rewards at most 20.
        voter("Alex", 25);
        serveur.console("mineradar claim Alex");
        attendre("20 vote(s) rewarded for Alex.");
        assertEquals(20, compter("give Alex diamond 1"));
    }

    @Test
    public void reloadRelitLaLangue() throws Exception {
        demarrer();
        // Replacing the default "auto" and seeing a French reply shows that reload rereads the
        // language.
        configurer("language: auto", "language: fr");
        serveur.console("mineradar reload");
        attendre("Configuration rechargée.");
    }

    @Test
    public void mineradarSansSousCommandeDonneLAideOuLeLien() throws Exception {
        demarrer();
        serveur.console("mineradar");
        attendre("MineRadar is not connected yet.");
        relier("cle-a", "All set!");
        // A leading slash is accepted, and an unknown subcommand gives the help text.
        serveur.console("/mineradar inconnue");
        attendre("/mineradar setup <key>: connect the server");
        serveur.console("join Steve");
        // Steve is not op, so mineradar status gives him his own vote link instead of the status.
        serveur.console("as Steve mineradar status");
        attendre("[Steve] Vote for the server here: " + site.adresse() + "/vote/1?pseudo=Steve");
    }

    @Test
    public void voteDonneLeLienDuJoueur() throws Exception {
        demarrer();
        serveur.console("join Steve");
        serveur.console("as Steve vote");
        attendre("[Steve] MineRadar is not connected yet.");
        relier("cle-a", "All set!");
        serveur.console("as Steve /vote");
        attendre("[Steve] Vote for the server here: " + site.adresse() + "/vote/1?pseudo=Steve");
        // The console has no player name, so its link carries no pseudo parameter.
        serveur.console("vote");
        attendre("Vote for the server here: " + site.adresse() + "/vote/1");
    }

    @Test
    public void arriveeRecompenseOuRappelle() throws Exception {
        demarrer();
        // Only the op is told on join that the plugin is not connected; Bob, not op, gets no line
        // at all.
        serveur.console("join Alex op");
        serveur.console("join Bob");
        assertEquals(1, compter("[Alex] MineRadar is not connected yet."));
        assertEquals(0, compter("[Bob]"));
        relier("cle-a", "All set!");
        voter("Steve", 1);
        // Steve has a pending vote, so joining rewards him; Carl has none, so he gets a reminder
        // with his own link.
        serveur.console("join Steve");
        serveur.console("join Carl");
        attendre("[Steve] Thanks for voting on MineRadar!");
        attendre("[Carl] You can vote for the server and get a reward: " + site.adresse() + "/vote/1?pseudo=Carl");
        assertEquals(1, compter("give Steve diamond 1"));
    }

    @Test
    public void pasDeRappelAvantLeProchainVote() throws Exception {
        site.arreter();
        // A 60-minute wait on the site means Steve, who just voted, cannot vote again yet, so no
        // reminder is expected for him.
        site = new SiteBouchon(0, 60, "cle-a,Serveur A,en");
        demarrerRelie();
        voter("Steve", 1);
        serveur.console("mineradar claim Steve");
        attendre("1 vote(s) rewarded for Steve.");
        serveur.console("join Steve");
        // These ticks give any join task for Steve time to run before its absence is asserted.
        for (int i = 0; i < 60; i++) {
            serveur.tick();
        }
        serveur.console("join Alex");
        attendre("[Alex] You can vote for the server");
        assertEquals(0, compter("[Steve] You can vote"));
    }

    @Test
    public void pasDeRappelSurUneDateIllisible() throws Exception {
        // peutRevoter is private and static, so it is reached by reflection and invoked with no
        // instance.
        Method peutRevoter = MineRadarPlugin.class.getDeclaredMethod("peutRevoter", String.class);
        peutRevoter.setAccessible(true);
        assertEquals(false, peutRevoter.invoke(null, "demain"));
    }

    @Test
    public void balayageRecompenseLesJoueursConnectes() throws Exception {
        demarrerRelie();
        serveur.console("join Steve");
        // Waiting for the join reminder ensures the join check has finished before voting, so the
        // reward below can only come from the periodic sweep.
        attendre("[Steve] You can vote for the server");
        voter("Steve", 1);
        voter("Alex", 1);
        // check-every-minutes vaut 2 : 2400 ticks.
        for (int i = 0; i < 2400; i++) {
            serveur.tick();
        }
        attendre("give Steve diamond 1");
        // Alex voted but is not online, and the sweep rewards only connected players.
        assertEquals(0, compter("give Alex"));
    }

    @Test
    public void langueAutoSuitLeSiteEnFrancais() throws Exception {
        demarrer();
        // Key B is registered with language fr, so the "auto" setting follows the site into
        // French.
        relier("cle-b", "C'est installé ! Relié à Serveur B.");
        serveur.console("mineradar status");
        attendre("MineRadar : relié à Serveur B · rang — · 0 votes cette saison.");
    }

    @Test
    public void foliaPasseParSesPlanificateurs() throws Exception {
        // This jar holds the RegionizedServer marker, and with it the server rejects every
        // BukkitScheduler call. The steps below pass only if the plugin uses the Folia schedulers.
        demarrerRelie(new File("../stubs/folia/target/folia.jar").toURI().toURL());
        assertEquals(1, compter("Enabling MineRadar v1.0.0 on Folia"));
        voter("Steve", 1);
        serveur.console("join Steve");
        attendre("[Steve] Thanks for voting on MineRadar!");
        voter("Steve", 1);
        serveur.console("mineradar claim Steve");
        attendre("1 vote(s) rewarded for Steve.");
    }
}
