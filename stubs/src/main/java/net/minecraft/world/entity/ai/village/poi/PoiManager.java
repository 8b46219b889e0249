// Stand-in for the host class net.minecraft.world.entity.ai.village.poi.PoiManager: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

// The index of points of interest; the flat world registers none, so searches find nothing
// unless the host adds records.
public class PoiManager {
    public enum Occupancy {
        ANY;
    }

    private record Record(Holder<PoiType> type, BlockPos pos) {
    }

    private final List<Record> records = new ArrayList<>();

    public void add(Holder<PoiType> type, BlockPos pos) {
        records.add(new Record(type, pos));
    }

    /**
     * Ignores occupancy, which the real search also filters by.
     */
    public Optional<BlockPos> m_27192_(Predicate<Holder<PoiType>> typePredicate, BlockPos pos, int distance, Occupancy occupancy) {
        double maxSqr = (double) distance * distance;
        return records.stream()
                .filter(r -> typePredicate.test(r.type()))
                .filter(r -> r.pos().m_123331_(pos) <= maxSqr)
                .min(Comparator.comparingDouble(r -> r.pos().m_123331_(pos)))
                .map(Record::pos);
    }
}
