// Stand-in for the regions mod's ClientRegionManager: the regions and the player position that the
// stand-in host gives. The chain is every region that holds the position, outermost (largest)
// first, deepest last.
package mc.ardacraft.ardaregions.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Region;

public final class ClientRegionManager {
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private double x;
    private double z;

    /** Host only: adds the region, or replaces the one with its id. */
    public synchronized void putRegion(Region region) {
        regions.put(region.getId(), region);
    }

    /** Host only. */
    public synchronized void setPlayerPosition(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public synchronized List<Region> getCurrentRegionChain() {
        List<Region> chain = new ArrayList<>();
        for (Region region : regions.values()) {
            if (region.contains(x, z)) {
                chain.add(region);
            }
        }
        chain.sort(Comparator.comparingDouble(Region::area).reversed());
        return chain;
    }

    public synchronized Region getCurrentDeepestRegion() {
        List<Region> chain = getCurrentRegionChain();
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }
}
