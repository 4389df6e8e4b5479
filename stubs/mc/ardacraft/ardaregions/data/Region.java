// Stand-in for the regions mod's Region: an id and an x/z box, bounds included.
package mc.ardacraft.ardaregions.data;

public final class Region {
    private final String id;
    private final double minX;
    private final double minZ;
    private final double maxX;
    private final double maxZ;

    public Region(String id, double minX, double minZ, double maxX, double maxZ) {
        this.id = id;
        this.minX = Math.min(minX, maxX);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public String getId() {
        return id;
    }

    public boolean contains(double x, double z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public double area() {
        return (maxX - minX) * (maxZ - minZ);
    }
}
