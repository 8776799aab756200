// Bouchon : le marqueur que le plugin cherche pour savoir s'il tourne sous Folia ; rien d'autre.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
