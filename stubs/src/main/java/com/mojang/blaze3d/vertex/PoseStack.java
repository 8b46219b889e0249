// Stand-in for the host class com.mojang.blaze3d.vertex.PoseStack: only the members the mod uses, with plain working bodies.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_252880_(float x, float y, float z) {
        this.poses.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose pose = this.poses.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                pose.normal.scale(-1.0F);
            }
        } else {
            // This uses plain reciprocals; the real class also scales them by the inverse cube
            // root of their product, so the three factors multiply to one.
            pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        Pose pose = this.poses.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void m_85836_() {
        Pose last = this.poses.getLast();
        this.poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void m_85849_() {
        this.poses.removeLast();
    }

    public Pose m_85850_() {
        return this.poses.getLast();
    }

    public int depth() {
        return this.poses.size();
    }

    public static class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return this.pose;
        }

        public Matrix3f m_252943_() {
            return this.normal;
        }
    }
}
