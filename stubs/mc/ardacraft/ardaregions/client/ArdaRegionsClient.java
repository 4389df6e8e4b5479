// Stand-in for the regions mod's client entry: the one region manager.
package mc.ardacraft.ardaregions.client;

public final class ArdaRegionsClient {
    private static final ClientRegionManager REGION_MANAGER = new ClientRegionManager();

    private ArdaRegionsClient() {
    }

    public static ClientRegionManager getRegionManager() {
        return REGION_MANAGER;
    }
}
