// Stand-in for the host class net.minecraft.util.RandomSource: only the members the mod uses, with plain working bodies.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    // create (unseeded)
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    // nextDouble
    double m_188500_();

    // nextFloat
    float m_188501_();

    // nextInt(bound)
    int m_188503_(int bound);

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }
    }
}
