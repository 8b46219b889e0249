// Stand-in for the host class net.minecraft.core.BlockPos: only the members the mod uses, with plain working bodies.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
    // ZERO
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // containing(x, y, z)
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    // containing(position)
    public static BlockPos m_274446_(Vec3 v) {
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    // of(long): inverse of asLong
    public static BlockPos m_122022_(long packed) {
        int px = (int) (packed >> 38);
        int py = (int) (packed << 52 >> 52);
        int pz = (int) (packed << 26 >> 38);
        return new BlockPos(px, py, pz);
    }

    // asLong: x in 26 bits, z in 26 bits, y in 12 bits
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    // betweenClosed: every position in the box, x fastest, then y, then z
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return between(a, b);
    }

    // betweenClosedStream
    public static Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) {
        return between(a, b).stream();
    }

    /**
     * Builds every position up front as a new object, so a large box holds its whole volume in
     * memory at once; the game's betweenClosed and betweenClosedStream instead yield one mutable
     * position reused on each step, so code that keeps positions without immutable() works here
     * but not in the game.
     */
    private static List<BlockPos> between(BlockPos a, BlockPos b) {
        int minX = Math.min(a.x, b.x), minY = Math.min(a.y, b.y), minZ = Math.min(a.z, b.z);
        int maxX = Math.max(a.x, b.x), maxY = Math.max(a.y, b.y), maxZ = Math.max(a.z, b.z);
        List<BlockPos> out = new ArrayList<>();
        for (int iz = minZ; iz <= maxZ; iz++) {
            for (int iy = minY; iy <= maxY; iy++) {
                for (int ix = minX; ix <= maxX; ix++) {
                    out.add(new BlockPos(ix, iy, iz));
                }
            }
        }
        return out;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    // offset
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    // above
    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    // above(n)
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    // below
    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    // below(n)
    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    // relative(direction)
    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    // relative(direction, n)
    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    // immutable
    public BlockPos m_7949_() {
        return this;
    }

    // distSqr
    public double m_123331_(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // closerToCenterThan(position, distance): the block's centre within distance of the point
    public boolean m_203195_(Vec3 p, double distance) {
        double dx = x + 0.5D - p.f_82479_, dy = y + 0.5D - p.f_82480_, dz = z + 0.5D - p.f_82481_;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
