// Stand-in for the host class net.minecraft.world.entity.ai.goal.GoalSelector: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    // Goals in priority order: a goal keeps or takes its flags (move, look, jump) only if no
    // goal before it holds them; the ones that lose them or cannot continue are stopped.
    public void tick() {
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        for (Entry e : entries) {
            boolean free = e.goal.getFlags().stream().noneMatch(taken::contains);
            if (e.running) {
                if (free && e.goal.canContinueToUse()) {
                    taken.addAll(e.goal.getFlags());
                } else {
                    e.running = false;
                    e.goal.stop();
                }
            } else if (free && e.goal.canUse()) {
                e.running = true;
                e.goal.start();
                taken.addAll(e.goal.getFlags());
            }
        }
        for (Entry e : entries) {
            if (e.running) {
                e.goal.tick();
            }
        }
    }
}
