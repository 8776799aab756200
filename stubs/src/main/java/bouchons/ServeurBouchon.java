// Bouchon : le serveur de jeu (Bukkit, ou Folia quand son marqueur est au class path), réduit à ce
// qui charge le plugin, lui passe commandes et arrivées de joueurs et fait tourner ses tâches.
package bouchons;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Lancement : {@code java -cp stubs.jar bouchons.ServeurBouchon MineRadar.jar} dans le dossier de
 * travail ; les lignes de la console se lisent sur l'entrée standard. Les tests le créent et le
 * font avancer eux-mêmes ({@link #console}, {@link #tick}).
 */
public final class ServeurBouchon implements Server, PluginManager, BukkitScheduler, CommandSender {

    /** Ce qui s'affiche, codes de couleur retirés, dans l'ordre. */
    public final List<String> sortie = Collections.synchronizedList(new ArrayList<String>());

    private final JavaPlugin plugin;
    private final Set<String> commandes;
    private final boolean folia;
    private final List<Listener> ecouteurs = new ArrayList<Listener>();
    private final Map<String, Joueur> joueurs = new ConcurrentHashMap<String, Joueur>();
    private final List<Tache> taches = new ArrayList<Tache>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private long ticks;
    private volatile boolean enMarche = true;

    /** Une tâche du thread principal, ou une tâche asynchrone retardée ; délais en ticks. */
    private static final class Tache {
        final long echeance;
        final long periode;
        final boolean asynchrone;
        final Runnable travail;

        Tache(long echeance, long periode, boolean asynchrone, Runnable travail) {
            this.echeance = echeance;
            this.periode = periode;
            this.asynchrone = asynchrone;
            this.travail = travail;
        }
    }

    /** Joueur connecté : il a mineradar.admin seulement s'il est op. */
    private final class Joueur implements Player {
        private final String nom;
        private final boolean op;

        Joueur(String nom, boolean op) {
            this.nom = nom;
            this.op = op;
        }

        public String getName() {
            return nom;
        }

        public boolean isOp() {
            return op;
        }

        public boolean hasPermission(String permission) {
            return op;
        }

        public void sendMessage(String message) {
            afficher("[" + nom + "] " + message);
        }
    }

    /**
     * Charge le jar (ou dossier de classes) du plugin avec son propre chargeur, puis l'active.
     * {@code enPlus} s'ajoute au chargeur du plugin (le jar du marqueur Folia, dans les tests).
     */
    public ServeurBouchon(File racine, File jar, URL... enPlus) throws Exception {
        Bukkit.setServer(this);
        URL[] urls = Arrays.copyOf(enPlus, enPlus.length + 1);
        urls[enPlus.length] = jar.toURI().toURL();
        URLClassLoader chargeur = new URLClassLoader(urls, ServeurBouchon.class.getClassLoader()) {
            // Les classes du plugin viennent de son jar, même quand le class path les a aussi.
            @Override
            protected Class<?> loadClass(String nom, boolean resoudre) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(nom)) {
                    Class<?> classe = findLoadedClass(nom);
                    try {
                        return classe != null ? classe : findClass(nom);
                    } catch (ClassNotFoundException ailleurs) {
                        return super.loadClass(nom, resoudre);
                    }
                }
            }
        };
        final PluginDescriptionFile description;
        try (InputStream flux = chargeur.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(flux);
        }
        boolean marqueur = true;
        try {
            chargeur.loadClass("io.papermc.paper.threadedregions.RegionizedServer");
        } catch (ClassNotFoundException absent) {
            marqueur = false;
        }
        folia = marqueur;
        commandes = description.getCommands().keySet();
        plugin = (JavaPlugin) chargeur.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Logger journal = Logger.getAnonymousLogger();
        journal.setUseParentHandlers(false);
        journal.addHandler(new Handler() {
            public void publish(LogRecord ligne) {
                afficher("[" + description.getName() + "] " + ligne.getLevel() + ": " + ligne.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin.initialiser(this, description, new File(racine, "plugins/" + description.getName()), journal);
        afficher("Enabling " + description.getName() + " v" + description.getVersion() + (folia ? " on Folia" : ""));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        ServeurBouchon serveur = new ServeurBouchon(new File("."), new File(args[0]));
        final Queue<String> lignes = new ConcurrentLinkedQueue<String>();
        Thread lecteur = new Thread(new Runnable() {
            public void run() {
                BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                try {
                    for (String ligne; (ligne = entree.readLine()) != null; ) {
                        lignes.add(ligne);
                    }
                } catch (IOException fin) {
                    // Plus de console : le serveur continue jusqu'à ce qu'on l'arrête.
                }
            }
        });
        lecteur.setDaemon(true);
        lecteur.start();
        while (serveur.enMarche) {
            long debut = System.currentTimeMillis();
            try {
                for (String ligne; (ligne = lignes.poll()) != null; ) {
                    serveur.console(ligne);
                }
                serveur.tick();
            } catch (Exception erreur) {
                erreur.printStackTrace();
            }
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - debut)));
        }
        System.exit(0);
    }

    /** Une ligne de la console, sur le thread principal. */
    public void console(String ligne) throws ReflectiveOperationException {
        String[] mots = ligne.trim().split("\\s+", 3);
        if ("stop".equals(mots[0])) {
            enMarche = false;
        } else if ("join".equals(mots[0]) && mots.length > 1) {
            Joueur joueur = new Joueur(mots[1], mots.length > 2 && "op".equals(mots[2]));
            joueurs.put(mots[1].toLowerCase(Locale.ROOT), joueur);
            afficher(mots[1] + " joined the game");
            PlayerJoinEvent evenement = new PlayerJoinEvent(joueur);
            for (Listener ecouteur : ecouteurs) {
                for (Method methode : ecouteur.getClass().getMethods()) {
                    // Every public @EventHandler method whose parameter accepts the event is
                    // called, in listener order and then reflection order. Unlike Bukkit,
                    // EventPriority and ignoreCancelled are not applied here, and non-public
                    // handler methods are never found.
                    if (methode.isAnnotationPresent(EventHandler.class) && methode.getParameterTypes().length == 1
                            && methode.getParameterTypes()[0].isInstance(evenement)) {
                        methode.invoke(ecouteur, evenement);
                    }
                }
            }
        } else if ("quit".equals(mots[0]) && mots.length > 1) {
            joueurs.remove(mots[1].toLowerCase(Locale.ROOT));
            afficher(mots[1] + " left the game");
        } else if ("as".equals(mots[0]) && mots.length > 2) {
            Player joueur = getPlayerExact(mots[1]);
            if (joueur == null) {
                afficher(mots[1] + " is not online");
            } else {
                dispatchCommand(joueur, mots[2]);
            }
        } else if (!mots[0].isEmpty()) {
            dispatchCommand(this, ligne);
        }
    }

    /** Un tick du thread principal : lance les tâches arrivées à échéance. */
    public void tick() {
        List<Tache> dues = new ArrayList<Tache>();
        synchronized (this) {
            ticks++;
            for (Iterator<Tache> i = taches.iterator(); i.hasNext(); ) {
                Tache tache = i.next();
                if (tache.echeance <= ticks) {
                    dues.add(tache);
                    i.remove();
                }
            }
        }
        for (Tache tache : dues) {
            if (tache.asynchrone) {
                async.execute(tache.travail);
            } else {
                tache.travail.run();
            }
            if (tache.periode > 0) {
                planifier(tache.periode, tache.periode, tache.asynchrone, tache.travail);
            }
        }
    }

    private synchronized void planifier(long delai, long periode, boolean asynchrone, Runnable travail) {
        taches.add(new Tache(ticks + Math.max(1, delai), periode, asynchrone, travail));
    }

    private void afficher(String texte) {
        String propre = texte.replaceAll("§.", "");
        sortie.add(propre);
        System.out.println(propre);
    }

    // Server

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public Player getPlayerExact(String nom) {
        return joueurs.get(nom.toLowerCase(Locale.ROOT));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<Joueur>(joueurs.values());
    }

    public CommandSender getConsoleSender() {
        return this;
    }

    /** Une commande du plugin va à onCommand ; une autre (give…) s'affiche telle qu'exécutée. */
    public boolean dispatchCommand(CommandSender qui, String ligne) {
        String[] mots = ligne.trim().replaceFirst("^/", "").split("\\s+");
        String etiquette = mots[0].toLowerCase(Locale.ROOT);
        // Only names listed under commands in plugin.yml reach the plugin; their aliases do not,
        // as they would in Bukkit. Any other line is just printed and reported as not handled,
        // whereas Bukkit would really run commands such as give or say.
        if (!commandes.contains(etiquette)) {
            afficher(ligne);
            return false;
        }
        return plugin.onCommand(qui, new Command(etiquette), etiquette, Arrays.copyOfRange(mots, 1, mots.length));
    }

    // PluginManager

    public void registerEvents(Listener ecouteur, Plugin proprietaire) {
        ecouteurs.add(ecouteur);
    }

    // BukkitScheduler : refusé sous Folia, comme le fait Folia.

    private Runnable bukkit(Runnable tache) {
        if (folia) {
            throw new UnsupportedOperationException("Folia: use the region and async schedulers");
        }
        return tache;
    }

    public void runTask(Plugin proprietaire, Runnable tache) {
        planifier(1, 0, false, bukkit(tache));
    }

    public void runTaskAsynchronously(Plugin proprietaire, Runnable tache) {
        async.execute(bukkit(tache));
    }

    public void runTaskLaterAsynchronously(Plugin proprietaire, Runnable tache, long delai) {
        planifier(delai, 0, true, bukkit(tache));
    }

    public void runTaskTimer(Plugin proprietaire, Runnable tache, long delai, long periode) {
        planifier(delai, periode, false, bukkit(tache));
    }

    // Folia : le serveur sert aussi de planificateur global et de planificateur asynchrone.

    public ServeurBouchon getGlobalRegionScheduler() {
        return this;
    }

    public ServeurBouchon getAsyncScheduler() {
        return this;
    }

    private static Runnable lancer(final Consumer<Object> tache) {
        return new Runnable() {
            public void run() {
                // The consumer receives null where Folia passes the ScheduledTask, so a task
                // cannot cancel itself through its argument.
                tache.accept(null);
            }
        };
    }

    public void run(Plugin proprietaire, Consumer<Object> tache) {
        planifier(1, 0, false, lancer(tache));
    }

    public void runAtFixedRate(Plugin proprietaire, Consumer<Object> tache, long delai, long periode) {
        planifier(delai, periode, false, lancer(tache));
    }

    public void runNow(Plugin proprietaire, Consumer<Object> tache) {
        async.execute(lancer(tache));
    }

    public void runDelayed(Plugin proprietaire, Consumer<Object> tache, long delai, TimeUnit unite) {
        // The delay is turned into ticks: 3 seconds gives 3000 ms / 50 = 60 ticks, and anything
        // under 50 ms gives 0, which planifier raises to 1. The task then waits on tick(), whereas
        // Folia's async scheduler waits in real time whether or not the server ticks.
        planifier(unite.toMillis(delai) / 50, 0, true, lancer(tache));
    }

    // La console

    public String getName() {
        return "CONSOLE";
    }

    public void sendMessage(String message) {
        afficher(message);
    }

    public boolean hasPermission(String permission) {
        return true;
    }
}
