// Stand-in for the Bukkit API, not the real one: a position as an unchangeable value.
package org.bukkit;

/**
 * Lacks the world and setters of Bukkit's Location.
 */
public final class Location {
    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
