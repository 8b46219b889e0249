/*
 * Loads a JSON mesh (a "minecraft:geometry" list of bones with poly_mesh faces) and a JSON file of
 * keyframe clips for each entity through resolver functions, caches both by resource location, and
 * draws the mesh each frame into one vertex buffer. On each frame the entity's animation name
 * picks a clip, and a per-entity tracker turns elapsed counts into clip time. Bones are then posed
 * along one of three paths: skinned blending of per-bone matrices, a one-level rigid hierarchy, or
 * full parent-to-child matrix chaining. A mesh whose only bone is "Root" ignores clips and instead
 * sways as a whole, by sine curves chosen from the animation name. Subclasses can override the
 * colour, the full-bright test and an extra entity transform.
 */
package com.selnotor.falsity.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class PolyMeshAnomalyRenderer<T extends Entity> extends EntityRenderer<T> {
    /**
     * Per-entity lookups applied on every frame, so one renderer may give the same entity a
     * different model, texture or clip file as its state changes.
     */
    private final Function<T, ResourceLocation> modelResolver;
    private final Function<T, ResourceLocation> textureResolver;
    private final Function<T, ResourceLocation> animationLocationResolver;
    private final Function<T, String> animationNameResolver;
    /**
     * Uniform scale applied after the yaw rotation and before applyEntityModelTransform, so
     * subclass transforms and the static sway work in scaled units.
     */
    private final float modelScale;
    private final boolean fullBright;
    private final float modelYawOffset;
    /**
     * Selects renderRigidBone over renderBone, but only for models with no skinned vertices.
     */
    private final boolean rigidBoneAnimation;
    /**
     * Keyed by the int that m_19879_ returns; holds the animation name last seen and the f_19797_
     * value when that name started, so clip time restarts whenever the name changes.
     */
    private final Map<Integer, AnimationTracker> animationTrackers = new HashMap<>();
    /**
     * Filled lazily by computeIfAbsent. A model that fails to load gives null, which HashMap does
     * not store, so the load is tried again on the next frame; a failed animation load stores
     * AnimationSet.EMPTY and is not retried.
     */
    private final Map<ResourceLocation, MeshModel> cachedModels = new HashMap<>();
    private final Map<ResourceLocation, AnimationSet> cachedAnimations = new HashMap<>();

    /**
     * Fixed texture and animation file, scale 0.1875 and no full-bright; each shorter overload
     * fills defaults and delegates until the constructor that takes only resolvers.
     */
    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        ResourceLocation meshModel,
        ResourceLocation texture,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius
    ) {
        this(context, meshModel, entity -> texture, animations, animationNameResolver, shadowRadius, 0.1875F, false);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        ResourceLocation meshModel,
        Function<T, ResourceLocation> textureResolver,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale
    ) {
        this(context, meshModel, textureResolver, animations, animationNameResolver, shadowRadius, modelScale, false);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        ResourceLocation meshModel,
        Function<T, ResourceLocation> textureResolver,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale,
        boolean fullBright
    ) {
        this(context, meshModel, textureResolver, animations, animationNameResolver, shadowRadius, modelScale, fullBright, 0.0F);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        ResourceLocation meshModel,
        Function<T, ResourceLocation> textureResolver,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale,
        boolean fullBright,
        float modelYawOffset
    ) {
        this(context, meshModel, textureResolver, animations, animationNameResolver, shadowRadius, modelScale, fullBright, modelYawOffset, false);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        Function<T, ResourceLocation> meshModelResolver,
        Function<T, ResourceLocation> textureResolver,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale,
        boolean fullBright
    ) {
        this(context, meshModelResolver, textureResolver, animations, animationNameResolver, shadowRadius, modelScale, fullBright, 0.0F, false);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        ResourceLocation meshModel,
        Function<T, ResourceLocation> textureResolver,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale,
        boolean fullBright,
        float modelYawOffset,
        boolean rigidBoneAnimation
    ) {
        // Wraps the fixed mesh and animation locations in constant lambdas so every path ends in
        // the resolver-only constructor.
        this(context, entity -> meshModel, textureResolver, entity -> animations, animationNameResolver, shadowRadius, modelScale, fullBright, modelYawOffset, rigidBoneAnimation);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        Function<T, ResourceLocation> meshModelResolver,
        Function<T, ResourceLocation> textureResolver,
        ResourceLocation animations,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale,
        boolean fullBright,
        float modelYawOffset,
        boolean rigidBoneAnimation
    ) {
        this(context, meshModelResolver, textureResolver, entity -> animations, animationNameResolver, shadowRadius, modelScale, fullBright, modelYawOffset, rigidBoneAnimation);
    }

    public PolyMeshAnomalyRenderer(
        EntityRendererProvider.Context context,
        Function<T, ResourceLocation> meshModelResolver,
        Function<T, ResourceLocation> textureResolver,
        Function<T, ResourceLocation> animationLocationResolver,
        Function<T, String> animationNameResolver,
        float shadowRadius,
        float modelScale,
        boolean fullBright,
        float modelYawOffset,
        boolean rigidBoneAnimation
    ) {
        super(context);
        this.modelResolver = meshModelResolver;
        this.textureResolver = textureResolver;
        this.animationLocationResolver = animationLocationResolver;
        this.animationNameResolver = animationNameResolver;
        this.modelScale = modelScale;
        this.fullBright = fullBright;
        this.modelYawOffset = modelYawOffset;
        this.rigidBoneAnimation = rigidBoneAnimation;
        // shadowRadius goes into the inherited f_114477_ field; this class keeps no copy of its
        // own.
        this.f_114477_ = shadowRadius;
    }

    /**
     * Returns the resolver's location; the draw path reads the texture through this method, so an
     * override here also changes the texture bound for the mesh.
     */
    @Override
    public ResourceLocation m_5478_(T entity) {
        return this.textureResolver.apply(entity);
    }

    /**
     * When no model could be loaded, only the superclass method runs and the body returns, so
     * everything after the check can rely on a non-null model.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        MeshModel model = this.getModel(entity);
        if (model == null) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        String animationName = this.resolveAnimationName(entity);
        // Static meshes never sample clips. Other models can still get a null clip when the set
        // has no matching clip and no idle clip; every bone path then treats null as the EMPTY
        // pose.
        AnimationClip clip = model.staticMesh ? null : this.getAnimations(entity).clip(animationName);
        // Must use the same name just resolved, since a name that differs from the tracker's
        // resets its start.
        float animationAgeSeconds = this.animationAgeSeconds(entity, animationName, partialTick);
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110458_(this.m_5478_(entity)));
        int color = this.getRenderColor(entity);

        poseStack.m_85836_();
        // The rotation angle is 180 - entityYaw + modelYawOffset; for example entityYaw 90 with
        // offset 0 gives 90.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw + this.modelYawOffset));
        poseStack.m_85841_(this.modelScale, this.modelScale, this.modelScale);
        // Order matters: yaw, then scale, then the subclass transform, then the static sway, so
        // the sway and its centre pivot are in scaled model units.
        this.applyEntityModelTransform(entity, partialTick, poseStack);
        this.applyStaticMeshMotion(poseStack, model, animationName, animationAgeSeconds);
        // When full-bright, a fixed packed light value replaces the world light passed in.
        int renderLight = this.isFullBright(entity) ? 15728880 : packedLight;

        // skinnedMesh takes precedence, so rigidBoneAnimation has no effect on skinned models.
        if (model.skinnedMesh) {
            // Two passes are needed because a vertex in any bone may be weighted to any other
            // bone, so every skin matrix must exist before the first face is drawn. Matrices are
            // keyed by bone name, so a later bone with a repeated name replaces the earlier one.
            Map<String, Matrix4f> skinMatrices = new HashMap<>();
            Matrix4f identity = new Matrix4f();
            for (MeshBone root : model.roots) {
                // composeBoneMatrix copies its parent before changing it, so one identity instance
                // can seed both the animated and the rest chain for every root.
                this.buildSkinMatrices(root, clip, animationAgeSeconds, identity, identity, skinMatrices);
            }
            for (MeshBone root : model.roots) {
                this.renderSkinnedBone(root, skinMatrices, poseStack, buffer, renderLight, color);
            }
        } else if (this.rigidBoneAnimation) {
            Matrix4f identity = new Matrix4f();
            for (MeshBone root : model.roots) {
                this.renderRigidBone(root, clip, animationAgeSeconds, identity, true, poseStack, buffer, renderLight, color);
            }
        } else {
            Matrix4f identity = new Matrix4f();
            for (MeshBone root : model.roots) {
                this.renderBone(root, clip, animationAgeSeconds, identity, poseStack, buffer, renderLight, color);
            }
        }
        poseStack.m_85849_();
        // Reached after m_85849_ on this path as well as on the null-model path.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Default is opaque white; alpha() reads a zero alpha byte as 255.
     */
    protected int getRenderColor(T entity) {
        return 0xFFFFFFFF;
    }

    protected boolean isFullBright(T entity) {
        return this.fullBright;
    }

    /**
     * Called after yaw and scale and before the static sway; the default leaves the pose
     * unchanged.
     */
    protected void applyEntityModelTransform(T entity, float partialTick, PoseStack poseStack) {
    }

    /**
     * Only single "Root" meshes move here. Names are tested with contains on the lower-cased name
     * in a fixed order, so "attack_run" takes the chase branch. Chase at 0.18 s: step = sin(1.571)
     * ≈ 1, giving yOffset 2.35, pitch -9, roll 3.5 and zOffset -1.35.
     */
    private void applyStaticMeshMotion(PoseStack poseStack, MeshModel model, String animationName, float animationAgeSeconds) {
        if (!model.staticMesh) {
            return;
        }
        float yOffset = 0.0F;
        float pitch = 0.0F;
        float roll = 0.0F;
        float zOffset = 0.0F;
        String name = animationName.toLowerCase(Locale.ROOT);
        if (name.contains("chase") || name.contains("run")) {
            float step = (float) Math.sin(animationAgeSeconds * 8.73F);
            yOffset = Math.abs(step) * 2.35F;
            pitch = -15.0F + step * 6.0F;
            roll = step * 3.5F;
            zOffset = -1.35F;
        } else if (name.contains("spot")) {
            // Ramps from 0 to 1 over the first 0.45 s and then holds; at 0.225 s alert is 0.5, so
            // pitch is -11 and zOffset -1.125.
            float alert = Math.min(1.0F, animationAgeSeconds / 0.45F);
            pitch = -22.0F * alert;
            zOffset = -2.25F * alert;
        } else if (name.contains("attack")) {
            // Negative halves of the sine are cut to zero, so with a period of about 1.01 s the
            // strike lasts about half of each cycle and rests flat for the other half.
            float strike = (float) Math.max(0.0, Math.sin(animationAgeSeconds * 6.2F));
            yOffset = -0.85F * strike;
            pitch = -30.0F * strike;
            zOffset = -5.0F * strike;
        } else {
            float idle = (float) Math.sin(animationAgeSeconds * 2.4F);
            yOffset = idle * 0.65F;
            roll = idle * 1.5F;
        }
        // The offset is applied before moving to the pivot, so it shifts the model without
        // changing the centre that pitch and roll turn about.
        poseStack.m_252880_(0.0F, yOffset, zOffset);
        // Moving to the bounding-box centre, rotating, then moving back turns the model in place
        // about its centre instead of its origin.
        poseStack.m_252880_(model.centerX, model.centerY, model.centerZ);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        poseStack.m_252880_(-model.centerX, -model.centerY, -model.centerZ);
    }

    /**
     * Null or blank names become "idle", which also keeps the later toLowerCase and equals calls
     * off null.
     */
    private String resolveAnimationName(T entity) {
        String requestedAnimation = this.animationNameResolver.apply(entity);
        return requestedAnimation == null || requestedAnimation.isBlank() ? "idle" : requestedAnimation;
    }

    /**
     * The tracker is created on first sight with the current name and f_19797_ value, and reset
     * when the name differs. Example: 30 counts since the start with partialTick 0.5 gives (30 +
     * 0.5) / 20 = 1.525 seconds. The max(0, …) keeps age from going negative if f_19797_ falls
     * below the stored start.
     */
    private float animationAgeSeconds(T entity, String animationName, float partialTick) {
        AnimationTracker tracker = this.animationTrackers.computeIfAbsent(entity.m_19879_(), id -> new AnimationTracker(animationName, entity.f_19797_));
        if (!tracker.animationName.equals(animationName)) {
            tracker.animationName = animationName;
            tracker.startTick = entity.f_19797_;
        }
        int age = Math.max(0, entity.f_19797_ - tracker.startTick);
        return (age + partialTick) / 20.0F;
    }

    /**
     * Chains each bone's transform onto its parent's, so a child follows all of its ancestors.
     * Bones with a parent name lose their clip position through stabilizePose and only rotate and
     * scale. Faces are drawn with this bone's matrix before its children are visited.
     */
    private void renderBone(
        MeshBone bone,
        AnimationClip clip,
        float animationTime,
        Matrix4f parentMatrix,
        PoseStack poseStack,
        VertexConsumer buffer,
        int packedLight,
        int color
    ) {
        AnimationPose pose = this.stabilizePose(bone, clip == null ? AnimationPose.EMPTY : clip.sample(bone.name, animationTime));
        Matrix4f matrix = new Matrix4f(parentMatrix);
        matrix.translate(pose.position[0], pose.position[1], pose.position[2]);
        matrix.translate(bone.pivot[0], bone.pivot[1], bone.pivot[2]);
        matrix.rotateXYZ(
            (float) Math.toRadians(bone.rotation[0] + pose.rotation[0]),
            (float) Math.toRadians(bone.rotation[1] + pose.rotation[1]),
            (float) Math.toRadians(bone.rotation[2] + pose.rotation[2])
        );
        matrix.scale(pose.scale[0], pose.scale[1], pose.scale[2]);
        matrix.translate(-bone.pivot[0], -bone.pivot[1], -bone.pivot[2]);
        // Read once per bone; nothing here changes poseStack, so every bone gets the same pose.
        PoseStack.Pose lastPose = poseStack.m_85850_();
        for (MeshFace face : bone.faces) {
            drawFace(face, matrix, lastPose, buffer, packedLight, color);
        }
        for (MeshBone child : bone.children) {
            this.renderBone(child, clip, animationTime, matrix, poseStack, buffer, packedLight, color);
        }
    }

    /**
     * Builds, for each bone name, the matrix that carries a rest-pose vertex to its animated
     * place: the animated chain times the inverse of the rest chain. The rest chain uses
     * AnimationPose.EMPTY but keeps the bone's own rotation, so with no clip both chains match,
     * each skin matrix is identity and vertices stay where the file put them.
     */
    private void buildSkinMatrices(
        MeshBone bone,
        AnimationClip clip,
        float animationTime,
        Matrix4f parentMatrix,
        Matrix4f parentRestMatrix,
        Map<String, Matrix4f> skinMatrices
    ) {
        AnimationPose pose = this.stabilizePose(bone, clip == null ? AnimationPose.EMPTY : clip.sample(bone.name, animationTime));
        Matrix4f restMatrix = this.composeBoneMatrix(parentRestMatrix, bone, AnimationPose.EMPTY);
        Matrix4f matrix = this.composeBoneMatrix(parentMatrix, bone, pose);
        // invert() works on a copy so restMatrix stays intact as the rest parent for the children.
        Matrix4f inverseRest = new Matrix4f(restMatrix).invert();
        skinMatrices.put(bone.name, new Matrix4f(matrix).mul(inverseRest));
        for (MeshBone child : bone.children) {
            this.buildSkinMatrices(child, clip, animationTime, matrix, restMatrix, skinMatrices);
        }
    }

    /**
     * Builds parent × T(pose position) × T(pivot) × R(bone rotation + pose rotation, degrees to
     * radians, XYZ order) × S(pose scale) × T(-pivot), so rotation and scale act about the pivot
     * while the clip position shifts the whole bone.
     */
    private Matrix4f composeBoneMatrix(Matrix4f parentMatrix, MeshBone bone, AnimationPose pose) {
        Matrix4f matrix = new Matrix4f(parentMatrix);
        matrix.translate(pose.position[0], pose.position[1], pose.position[2]);
        matrix.translate(bone.pivot[0], bone.pivot[1], bone.pivot[2]);
        matrix.rotateXYZ(
            (float) Math.toRadians(bone.rotation[0] + pose.rotation[0]),
            (float) Math.toRadians(bone.rotation[1] + pose.rotation[1]),
            (float) Math.toRadians(bone.rotation[2] + pose.rotation[2])
        );
        matrix.scale(pose.scale[0], pose.scale[1], pose.scale[2]);
        matrix.translate(-bone.pivot[0], -bone.pivot[1], -bone.pivot[2]);
        return matrix;
    }

    /**
     * Only the root's transform is chained. A root applies composeBoneMatrix to the incoming
     * matrix and passes the result on. A non-root bone draws with that root matrix plus only its
     * own local transform, and passes the root matrix, not its own, to its children, so every
     * descendant is posed relative to the root alone.
     */
    private void renderRigidBone(
        MeshBone bone,
        AnimationClip clip,
        float animationTime,
        Matrix4f parentMatrix,
        boolean root,
        PoseStack poseStack,
        VertexConsumer buffer,
        int packedLight,
        int color
    ) {
        AnimationPose pose = this.rigidPose(bone, clip, animationTime, root);
        Matrix4f boneMatrix = root ? this.composeBoneMatrix(parentMatrix, bone, pose) : parentMatrix;
        Matrix4f faceMatrix = root ? boneMatrix : this.composeRigidBoneMatrix(parentMatrix, bone, pose);
        PoseStack.Pose lastPose = poseStack.m_85850_();
        for (MeshFace face : bone.faces) {
            drawFace(face, faceMatrix, lastPose, buffer, packedLight, color);
        }
        for (MeshBone child : bone.children) {
            this.renderRigidBone(child, clip, animationTime, boneMatrix, false, poseStack, buffer, packedLight, color);
        }
    }

    /**
     * Same composition as composeBoneMatrix: the pose position, then rotation and scale about the
     * pivot.
     */
    private Matrix4f composeRigidBoneMatrix(Matrix4f parentMatrix, MeshBone bone, AnimationPose pose) {
        Matrix4f matrix = new Matrix4f(parentMatrix);
        matrix.translate(pose.position[0], pose.position[1], pose.position[2]);
        matrix.translate(bone.pivot[0], bone.pivot[1], bone.pivot[2]);
        matrix.rotateXYZ(
            (float) Math.toRadians(bone.rotation[0] + pose.rotation[0]),
            (float) Math.toRadians(bone.rotation[1] + pose.rotation[1]),
            (float) Math.toRadians(bone.rotation[2] + pose.rotation[2])
        );
        matrix.scale(pose.scale[0], pose.scale[1], pose.scale[2]);
        matrix.translate(-bone.pivot[0], -bone.pivot[1], -bone.pivot[2]);
        return matrix;
    }

    /**
     * Rotations are wrapped into [-180, 180]. Position is kept only for the rendering root or a
     * bone with no parent name, and zeroed for all others. A bone whose parent name is not found
     * becomes a root in loadModel and arrives with root true, so it keeps its position here,
     * unlike in stabilizePose.
     */
    private AnimationPose rigidPose(MeshBone bone, AnimationClip clip, float animationTime, boolean root) {
        AnimationPose pose = clip == null ? AnimationPose.EMPTY : clip.sample(bone.name, animationTime);
        if (root || bone.parentName == null) {
            return new AnimationPose(this.normalizeRotation(pose.rotation), pose.position, pose.scale);
        }
        return new AnimationPose(this.normalizeRotation(pose.rotation), new float[] {0.0F, 0.0F, 0.0F}, pose.scale);
    }

    /**
     * Limits the value to [-6, 6]; for example 9.5 becomes 6 and -2 stays -2.
     */
    private float clampPoseOffset(float offset) {
        return Math.max(-6.0F, Math.min(6.0F, offset));
    }

    private float[] normalizeRotation(float[] rotation) {
        return new float[] {
            this.normalizeDegrees(rotation[0]),
            this.normalizeDegrees(rotation[1]),
            this.normalizeDegrees(rotation[2])
        };
    }

    /**
     * Java % keeps the sign of the dividend, so values fall in (-360, 360) before the two
     * corrections and end in [-180, 180]. Examples: 350 gives -10, -190 gives 170, 540 gives 180,
     * -540 gives -180.
     */
    private float normalizeDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped > 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * Keeps the clip position only for bones with no parent name; the others get zero position but
     * keep rotation and scale, so clip translations do not move child bones away from their
     * parents.
     */
    private AnimationPose stabilizePose(MeshBone bone, AnimationPose pose) {
        if (bone.parentName == null) {
            return pose;
        }
        return new AnimationPose(pose.rotation, new float[] {0.0F, 0.0F, 0.0F}, pose.scale);
    }

    /**
     * Returns rotation-only poses for bones matched by exact name, choosing the motion by contains
     * on the lower-cased animation name in the same order as applyStaticMeshMotion. Bones that
     * match nothing get zero rotation, zero position and unit scale.
     */
    private AnimationPose proceduralPose(String boneName, String animationName, float animationAgeSeconds) {
        String name = animationName.toLowerCase(Locale.ROOT);
        float step = (float) Math.sin(animationAgeSeconds * 8.73F);
        float slowStep = (float) Math.sin(animationAgeSeconds * 2.4F);
        float attack = Math.max(0.0F, (float) Math.sin(animationAgeSeconds * 6.2F));
        float[] rotation = new float[] {0.0F, 0.0F, 0.0F};
        // Opposite signs on left and right limbs make them swing in antiphase, and lower limbs
        // bend on only one half of the step through max(0, ±step). At step 1, Upper_right_arm gets
        // -28 and Upper_left_leg -24.
        if (name.contains("chase") || name.contains("run")) {
            if ("Upper_right_arm".equals(boneName)) {
                rotation[0] = -28.0F * step;
            }
            if ("Lower_right_arm".equals(boneName)) {
                rotation[0] = -11.0F * Math.max(0.0F, -step);
            }
            if ("Upper_left_arm".equals(boneName)) {
                rotation[0] = 28.0F * step;
            }
            if ("Lower_left_arm".equals(boneName)) {
                rotation[0] = -11.0F * Math.max(0.0F, step);
            }
            if ("Upper_right_leg".equals(boneName)) {
                rotation[0] = 24.0F * step;
            }
            if ("Lower_right_leg".equals(boneName)) {
                rotation[0] = -15.0F * Math.max(0.0F, step);
            }
            if ("Upper_left_leg".equals(boneName)) {
                rotation[0] = -24.0F * step;
            }
            if ("Lower_left_leg".equals(boneName)) {
                rotation[0] = -15.0F * Math.max(0.0F, -step);
            }
            if ("Upper_body".equals(boneName)) {
                rotation[0] = -8.0F;
            }
            if ("Neck".equals(boneName)) {
                rotation[0] = 7.0F;
            }
        } else if (name.contains("spot")) {
            if ("Upper_body".equals(boneName)) {
                rotation[0] = -10.0F;
            }
            if ("Neck".equals(boneName)) {
                rotation[0] = 12.0F;
            }
            if ("Head".equals(boneName)) {
                rotation[0] = 5.0F;
            }
            if ("Upper_right_arm".equals(boneName)) {
                rotation[2] = -5.0F;
            }
            if ("Upper_left_arm".equals(boneName)) {
                rotation[2] = 5.0F;
            }
        } else if (name.contains("attack")) {
            if ("Upper_body".equals(boneName)) {
                rotation[0] = -16.0F * attack;
            }
            if ("Head".equals(boneName)) {
                rotation[0] = 8.0F * attack;
            }
            if ("Upper_right_arm".equals(boneName)) {
                rotation[0] = -38.0F * attack;
            }
            if ("Upper_left_arm".equals(boneName)) {
                rotation[0] = -38.0F * attack;
            }
            if ("Lower_right_arm".equals(boneName)) {
                rotation[0] = -16.0F * attack;
            }
            if ("Lower_left_arm".equals(boneName)) {
                rotation[0] = -16.0F * attack;
            }
            if ("Upper_right_leg".equals(boneName)) {
                rotation[0] = 8.0F * attack;
            }
            if ("Upper_left_leg".equals(boneName)) {
                rotation[0] = -8.0F * attack;
            }
        } else {
            // slowStep uses the same 2.4 rate as the static idle sway; the two upper arms move in
            // mirror on Z.
            if ("Head".equals(boneName)) {
                rotation[1] = slowStep * 4.0F;
            }
            if ("Upper_right_arm".equals(boneName)) {
                rotation[2] = slowStep * 2.0F;
            }
            if ("Upper_left_arm".equals(boneName)) {
                rotation[2] = -slowStep * 2.0F;
            }
        }
        return new AnimationPose(rotation, new float[] {0.0F, 0.0F, 0.0F}, new float[] {1.0F, 1.0F, 1.0F});
    }

    /**
     * Walks the hierarchy only to reach every face; positions come from skinMatrices, so the
     * nesting here has no effect on where vertices land.
     */
    private void renderSkinnedBone(
        MeshBone bone,
        Map<String, Matrix4f> skinMatrices,
        PoseStack poseStack,
        VertexConsumer buffer,
        int packedLight,
        int color
    ) {
        PoseStack.Pose lastPose = poseStack.m_85850_();
        for (MeshFace face : bone.faces) {
            drawSkinnedFace(face, skinMatrices, lastPose, buffer, packedLight, color);
        }
        for (MeshBone child : bone.children) {
            this.renderSkinnedBone(child, skinMatrices, poseStack, buffer, packedLight, color);
        }
    }

    /**
     * Splits faces the same way drawFace does, but each vertex is skinned rather than moved by one
     * bone matrix.
     */
    private void drawSkinnedFace(MeshFace face, Map<String, Matrix4f> skinMatrices, PoseStack.Pose lastPose, VertexConsumer buffer, int packedLight, int color) {
        if (face.vertices.length < 3) {
            return;
        }
        if (face.vertices.length == 4) {
            emitSkinnedQuad(face.vertices[0], face.vertices[1], face.vertices[2], face.vertices[3], skinMatrices, lastPose, buffer, packedLight, color);
            return;
        }
        for (int i = 1; i < face.vertices.length - 1; i += 1) {
            emitSkinnedQuad(face.vertices[0], face.vertices[i], face.vertices[i + 1], face.vertices[i + 1], skinMatrices, lastPose, buffer, packedLight, color);
        }
    }

    /**
     * Sums positive weights per bone over all vertices of the face and returns that bone's skin
     * matrix, or null when no weight is positive or the bone has no matrix. Equal sums keep
     * whichever entry the HashMap yields first. Example: vertices weighted a:0.6, b:0.4 and a:0.2,
     * b:0.8 give a 0.8 and b 1.2, so b wins.
     */
    private Matrix4f dominantSkinMatrix(MeshFace face, Map<String, Matrix4f> skinMatrices) {
        Map<String, Float> weights = new HashMap<>();
        for (MeshVertex vertex : face.vertices) {
            // Reads weights[i] for every bones index, so both arrays must be the same length;
            // parseVertexSkins builds them that way.
            for (int i = 0; i < vertex.skin.bones.length; i += 1) {
                float weight = vertex.skin.weights[i];
                if (weight > 0.0F) {
                    weights.merge(vertex.skin.bones[i], weight, Float::sum);
                }
            }
        }
        String bestBone = null;
        float bestWeight = 0.0F;
        for (Map.Entry<String, Float> entry : weights.entrySet()) {
            if (entry.getValue() > bestWeight) {
                bestWeight = entry.getValue();
                bestBone = entry.getKey();
            }
        }
        return bestBone == null ? null : skinMatrices.get(bestBone);
    }

    /**
     * Each corner is skinned on its own, so the four corners of one face may follow different
     * bones.
     */
    private void emitSkinnedQuad(
        MeshVertex v1,
        MeshVertex v2,
        MeshVertex v3,
        MeshVertex v4,
        Map<String, Matrix4f> skinMatrices,
        PoseStack.Pose lastPose,
        VertexConsumer buffer,
        int packedLight,
        int color
    ) {
        emitSkinnedVertex(v1, skinMatrices, lastPose, buffer, packedLight, color);
        emitSkinnedVertex(v2, skinMatrices, lastPose, buffer, packedLight, color);
        emitSkinnedVertex(v3, skinMatrices, lastPose, buffer, packedLight, color);
        emitSkinnedVertex(v4, skinMatrices, lastPose, buffer, packedLight, color);
    }

    private void emitSkinnedVertex(
        MeshVertex vertex,
        Map<String, Matrix4f> skinMatrices,
        PoseStack.Pose lastPose,
        VertexConsumer buffer,
        int packedLight,
        int color
    ) {
        Vector4f position = this.transformSkinnedVertex(vertex, skinMatrices);
        buffer.m_252986_(lastPose.m_252922_(), position.x(), position.y(), position.z())
            .m_6122_(red(color), green(color), blue(color), alpha(color))
            .m_7421_(vertex.uv[0], vertex.uv[1])
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(lastPose.m_252943_(), vertex.normal[0], vertex.normal[1], vertex.normal[2])
            .m_5752_();
    }

    /**
     * Blends the rest position through each weighted bone's matrix and divides by the weight
     * actually used, so weights need not sum to 1 and influences with no matrix drop out. Example:
     * a:0.6 and b:0.4 with no matrix for b gives a's transform alone. A vertex with no skin, or
     * with a used weight of 0.0001 or less, keeps its stored position.
     */
    private Vector4f transformSkinnedVertex(MeshVertex vertex, Map<String, Matrix4f> skinMatrices) {
        Vector4f position = new Vector4f(vertex.position[0], vertex.position[1], vertex.position[2], 1.0F);
        if (vertex.skin.isEmpty()) {
            return position;
        }
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        float totalWeight = 0.0F;
        for (int i = 0; i < vertex.skin.bones.length; i += 1) {
            // Treats a weights array shorter than bones as zero weight for the extra bones.
            float weight = i < vertex.skin.weights.length ? vertex.skin.weights[i] : 0.0F;
            if (weight <= 0.0F) {
                continue;
            }
            Matrix4f boneMatrix = skinMatrices.get(vertex.skin.bones[i]);
            if (boneMatrix == null) {
                continue;
            }
            Vector4f transformed = new Vector4f(position);
            boneMatrix.transform(transformed);
            x += transformed.x() * weight;
            y += transformed.y() * weight;
            z += transformed.z() * weight;
            totalWeight += weight;
        }
        if (totalWeight <= 0.0001F) {
            return position;
        }
        return new Vector4f(x / totalWeight, y / totalWeight, z / totalWeight, 1.0F);
    }

    /**
     * Four-vertex faces go out as one quad. Faces with three or more other vertices fan out from
     * vertex 0 as quads whose last corner repeats the third, which collapse to triangles: a
     * pentagon 0..4 emits (0,1,2,2), (0,2,3,3) and (0,3,4,4). Faces with fewer than three vertices
     * are skipped.
     */
    private static void drawFace(MeshFace face, Matrix4f matrix, PoseStack.Pose lastPose, VertexConsumer buffer, int packedLight, int color) {
        if (face.vertices.length < 3) {
            return;
        }
        if (face.vertices.length == 4) {
            emitQuad(face.vertices[0], face.vertices[1], face.vertices[2], face.vertices[3], matrix, lastPose, buffer, packedLight, color);
            return;
        }
        for (int i = 1; i < face.vertices.length - 1; i += 1) {
            emitQuad(face.vertices[0], face.vertices[i], face.vertices[i + 1], face.vertices[i + 1], matrix, lastPose, buffer, packedLight, color);
        }
    }

    private static void emitQuad(
        MeshVertex v1,
        MeshVertex v2,
        MeshVertex v3,
        MeshVertex v4,
        Matrix4f matrix,
        PoseStack.Pose lastPose,
        VertexConsumer buffer,
        int packedLight,
        int color
    ) {
        emitVertex(v1, matrix, lastPose, buffer, packedLight, color);
        emitVertex(v2, matrix, lastPose, buffer, packedLight, color);
        emitVertex(v3, matrix, lastPose, buffer, packedLight, color);
        emitVertex(v4, matrix, lastPose, buffer, packedLight, color);
    }

    /**
     * The bone matrix moves the stored position into model space. The chain then gives the buffer,
     * in order, the pose's m_252922_ matrix with that position, the four colour channels, the UV
     * pair, OverlayTexture.f_118083_, the light value, and the pose's m_252943_ with the stored
     * normal, which the bone matrix does not touch.
     */
    private static void emitVertex(MeshVertex vertex, Matrix4f matrix, PoseStack.Pose lastPose, VertexConsumer buffer, int packedLight, int color) {
        Vector4f position = new Vector4f(vertex.position[0], vertex.position[1], vertex.position[2], 1.0F);
        matrix.transform(position);
        buffer.m_252986_(lastPose.m_252922_(), position.x(), position.y(), position.z())
            .m_6122_(red(color), green(color), blue(color), alpha(color))
            .m_7421_(vertex.uv[0], vertex.uv[1])
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(lastPose.m_252943_(), vertex.normal[0], vertex.normal[1], vertex.normal[2])
            .m_5752_();
    }

    /**
     * Channels come from an ARGB int; for example 0xFF336699 gives red 0x33, green 0x66 and blue
     * 0x99.
     */
    private static int red(int color) {
        return (color >> 16) & 255;
    }

    private static int green(int color) {
        return (color >> 8) & 255;
    }

    private static int blue(int color) {
        return color & 255;
    }

    private static int alpha(int color) {
        // The unsigned shift avoids sign extension. A zero alpha byte is read as 255, so
        // 0x00FF0000 draws opaque red.
        int alpha = (color >>> 24) & 255;
        return alpha == 0 ? 255 : alpha;
    }

    /**
     * The resolver runs every frame; a location seen before reuses the cached model.
     */
    private MeshModel getModel(T entity) {
        ResourceLocation meshModel = this.modelResolver.apply(entity);
        return this.cachedModels.computeIfAbsent(meshModel, this::loadModel);
    }

    private AnimationSet getAnimations(T entity) {
        ResourceLocation animations = this.animationLocationResolver.apply(entity);
        return this.cachedAnimations.computeIfAbsent(animations, this::loadAnimations);
    }

    /**
     * Reads only the first entry of "minecraft:geometry", builds the bones, links them into trees,
     * then finds the vertex bounds and mode flags. Any exception, including a missing resource or
     * a JSON shape that does not match, is printed and turned into null.
     */
    private MeshModel loadModel(ResourceLocation meshModel) {
        try (Reader reader = this.openResource(meshModel)) {
            JsonObject geometry = JsonParser.parseReader(reader)
                .getAsJsonObject()
                .getAsJsonArray("minecraft:geometry")
                .get(0)
                .getAsJsonObject();
            JsonObject description = geometry.getAsJsonObject("description");
            // Texture size defaults to 1, which lets non-normalized UVs pass through unchanged.
            float textureWidth = getFloat(description, "texture_width", 1.0F);
            float textureHeight = getFloat(description, "texture_height", 1.0F);
            Map<String, MeshBone> boneMap = new LinkedHashMap<>();
            for (JsonElement boneElement : geometry.getAsJsonArray("bones")) {
                JsonObject boneJson = boneElement.getAsJsonObject();
                MeshBone bone = new MeshBone(
                    boneJson.get("name").getAsString(),
                    getOptionalString(boneJson, "parent"),
                    getFloatArray(boneJson.get("pivot"), 3, new float[] {0.0F, 0.0F, 0.0F}),
                    getFloatArray(boneJson.get("rotation"), 3, new float[] {0.0F, 0.0F, 0.0F})
                );
                if (boneJson.has("poly_mesh")) {
                    parsePolyMesh(bone, boneJson.getAsJsonObject("poly_mesh"), textureWidth, textureHeight);
                }
                // A later bone with the same name replaces the earlier one in the map, and only
                // map values are linked, measured and drawn.
                boneMap.put(bone.name, bone);
            }
            List<MeshBone> roots = new ArrayList<>();
            // A bone becomes a root when it has no parent name or its named parent is absent;
            // children are added in file order.
            for (MeshBone bone : boneMap.values()) {
                MeshBone parent = bone.parentName == null ? null : boneMap.get(bone.parentName);
                if (parent == null) {
                    roots.add(bone);
                } else {
                    parent.children.add(bone);
                }
            }
            // Bounds start inverted so the first vertex sets them; with no vertices at all, min
            // stays MAX_VALUE and the centre falls back to 0 on that axis.
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float maxZ = -Float.MAX_VALUE;
            for (MeshBone bone : boneMap.values()) {
                for (MeshFace face : bone.faces) {
                    for (MeshVertex vertex : face.vertices) {
                        minX = Math.min(minX, vertex.position[0]);
                        minY = Math.min(minY, vertex.position[1]);
                        minZ = Math.min(minZ, vertex.position[2]);
                        maxX = Math.max(maxX, vertex.position[0]);
                        maxY = Math.max(maxY, vertex.position[1]);
                        maxZ = Math.max(maxZ, vertex.position[2]);
                    }
                }
            }
            // Static only when the single bone is named exactly "Root"; such a model gets the
            // procedural sway instead of clips.
            boolean staticMesh = boneMap.size() == 1 && boneMap.containsKey("Root");
            // One skinned vertex in any bone switches the whole model to the skinned path.
            boolean skinnedMesh = boneMap.values().stream().anyMatch(bone -> bone.hasSkinnedVertices);
            float centerX = minX == Float.MAX_VALUE ? 0.0F : (minX + maxX) * 0.5F;
            float centerY = minY == Float.MAX_VALUE ? 0.0F : (minY + maxY) * 0.5F;
            float centerZ = minZ == Float.MAX_VALUE ? 0.0F : (minZ + maxZ) * 0.5F;
            return new MeshModel(roots, staticMesh, skinnedMesh, centerX, centerY, centerZ);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * normalized_uvs defaults to true when absent. positions, normals and uvs are index pools;
     * each poly is a list of [position, normal, uv] index arrays, and a missing index reads as -1.
     */
    private void parsePolyMesh(MeshBone bone, JsonObject polyMesh, float textureWidth, float textureHeight) {
        boolean normalizedUvs = !polyMesh.has("normalized_uvs") || polyMesh.get("normalized_uvs").getAsBoolean();
        List<float[]> positions = parseVectorList(polyMesh.getAsJsonArray("positions"), 3);
        List<float[]> normals = parseVectorList(polyMesh.getAsJsonArray("normals"), 3);
        List<float[]> uvs = parseVectorList(polyMesh.getAsJsonArray("uvs"), 2);
        List<VertexSkin> skins = parseVertexSkins(polyMesh, positions.size());
        JsonArray polys = polyMesh.getAsJsonArray("polys");
        if (polys == null) {
            return;
        }
        for (JsonElement polyElement : polys) {
            JsonArray polyVertices = polyElement.getAsJsonArray();
            List<MeshVertex> vertices = new ArrayList<>();
            for (JsonElement vertexElement : polyVertices) {
                JsonArray vertexIndices = vertexElement.getAsJsonArray();
                int positionIndex = getIndex(vertexIndices, 0);
                int normalIndex = getIndex(vertexIndices, 1);
                int uvIndex = getIndex(vertexIndices, 2);
                // A vertex with a bad position index is dropped, while bad normal or uv indexes
                // fall back to up (0,1,0) and (0,0).
                if (positionIndex < 0 || positionIndex >= positions.size()) {
                    continue;
                }
                float[] position = positions.get(positionIndex);
                float[] uv = uvIndex >= 0 && uvIndex < uvs.size() ? uvs.get(uvIndex) : new float[] {0.0F, 0.0F};
                float[] normal = normalIndex >= 0 && normalIndex < normals.size() ? normals.get(normalIndex) : new float[] {0.0F, 1.0F, 0.0F};
                // Skins line up with positions by index, so a position reused across faces carries
                // the same weights.
                VertexSkin skin = positionIndex < skins.size() ? skins.get(positionIndex) : VertexSkin.EMPTY;
                float u = normalizedUvs ? uv[0] : uv[0] / textureWidth;
                float v = normalizedUvs ? uv[1] : uv[1] / textureHeight;
                // V is flipped and both coordinates are clamped to [0,1]. Non-normalized example:
                // uv (32, 16) on a 64 by 64 texture gives u 0.5 and v 1 - 0.25 = 0.75. The
                // position is copied into a new array.
                vertices.add(new MeshVertex(new float[] {position[0], position[1], position[2]}, new float[] {clamp01(u), clamp01(1.0F - v)}, normalize(normal), skin));
                bone.hasSkinnedVertices |= !skin.isEmpty();
            }
            // Faces left with fewer than three vertices after skipping are discarded.
            if (vertices.size() >= 3) {
                bone.faces.add(new MeshFace(vertices.toArray(new MeshVertex[0])));
            }
        }
    }

    /**
     * Each skin entry is a flat list of bone-index and weight pairs; a trailing odd element is
     * ignored. With skin_bones [a, b, c], [2, 0.7, 0, 0.3] yields names [c, a] and weights [0.7,
     * 0.3]. An index outside skin_bones becomes the empty name and negative weights become 0. If
     * either array is missing, the list is empty and every vertex gets VertexSkin.EMPTY.
     */
    private List<VertexSkin> parseVertexSkins(JsonObject polyMesh, int vertexCount) {
        List<VertexSkin> skins = new ArrayList<>(vertexCount);
        JsonArray skinBones = polyMesh.getAsJsonArray("skin_bones");
        JsonArray skin = polyMesh.getAsJsonArray("skin");
        if (skinBones == null || skin == null) {
            return skins;
        }
        List<String> bones = new ArrayList<>();
        for (JsonElement element : skinBones) {
            bones.add(element.getAsString());
        }
        for (JsonElement element : skin) {
            JsonArray entry = element.getAsJsonArray();
            int influences = entry.size() / 2;
            String[] names = new String[influences];
            float[] weights = new float[influences];
            for (int i = 0; i < influences; i += 1) {
                int boneIndex = entry.get(i * 2).getAsInt();
                names[i] = boneIndex >= 0 && boneIndex < bones.size() ? bones.get(boneIndex) : "";
                weights[i] = Math.max(0.0F, entry.get(i * 2 + 1).getAsFloat());
            }
            skins.add(new VertexSkin(names, weights));
        }
        return skins;
    }

    /**
     * Every key under "animations" becomes a clip under that exact name. Any failure returns
     * AnimationSet.EMPTY, which is cached, so the file is not read again and every clip lookup
     * then yields null.
     */
    private AnimationSet loadAnimations(ResourceLocation animations) {
        try (Reader reader = this.openResource(animations)) {
            JsonObject animationFile = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsJson = animationFile.getAsJsonObject("animations");
            Map<String, AnimationClip> clips = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : animationsJson.entrySet()) {
                JsonObject clipJson = entry.getValue().getAsJsonObject();
                clips.put(entry.getKey(), this.parseClip(clipJson));
            }
            return new AnimationSet(clips);
        } catch (Exception exception) {
            exception.printStackTrace();
            return AnimationSet.EMPTY;
        }
    }

    private AnimationClip parseClip(JsonObject clipJson) {
        // Length defaults to 1 and is raised to at least 0.05, so the modulo in sample never
        // divides by zero.
        float length = getFloat(clipJson, "animation_length", 1.0F);
        JsonObject bonesJson = clipJson.getAsJsonObject("bones");
        Map<String, BoneAnimation> boneAnimations = new HashMap<>();
        if (bonesJson != null) {
            for (Map.Entry<String, JsonElement> entry : bonesJson.entrySet()) {
                JsonObject boneJson = entry.getValue().getAsJsonObject();
                BoneAnimation animation = new BoneAnimation(
                    this.parseChannel(boneJson.get("rotation"), new float[] {0.0F, 0.0F, 0.0F}),
                    this.parseChannel(boneJson.get("position"), new float[] {0.0F, 0.0F, 0.0F}),
                    this.parseChannel(boneJson.get("scale"), new float[] {1.0F, 1.0F, 1.0F})
                );
                boneAnimations.put(entry.getKey(), animation);
                // Body and torso are aliases: each is also stored under the other name. When both
                // appear, the one read later wins for both names, since Gson keeps entry order.
                if ("Body".equals(entry.getKey())) {
                    boneAnimations.put("torso", animation);
                } else if ("torso".equals(entry.getKey())) {
                    boneAnimations.put("Body", animation);
                }
            }
        }
        return new AnimationClip(Math.max(0.05F, length), boneAnimations);
    }

    /**
     * Accepts null (the default), a plain array, an object with "vector", or an object mapping
     * time keys to values. For a keyframe written as an object, post is preferred, then vector,
     * then pre; a value that is not an array ends as the default. Frames are sorted by time, and a
     * channel with no numeric keys becomes the default constant.
     */
    private AnimationChannel parseChannel(JsonElement element, float[] defaultValue) {
        if (element == null || element.isJsonNull()) {
            return AnimationChannel.constant(defaultValue);
        }
        if (element.isJsonArray()) {
            return AnimationChannel.constant(getFloatArray(element, 3, defaultValue));
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("vector")) {
            return AnimationChannel.constant(getFloatArray(object.get("vector"), 3, defaultValue));
        }
        List<Keyframe> keyframes = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            try {
                float time = Float.parseFloat(entry.getKey());
                JsonElement keyValue = entry.getValue();
                if (keyValue.isJsonObject()) {
                    JsonObject keyObject = keyValue.getAsJsonObject();
                    if (keyObject.has("post")) {
                        keyValue = keyObject.get("post");
                    } else if (keyObject.has("vector")) {
                        keyValue = keyObject.get("vector");
                    } else if (keyObject.has("pre")) {
                        keyValue = keyObject.get("pre");
                    }
                }
                keyframes.add(new Keyframe(time, getFloatArray(keyValue, 3, defaultValue)));
            } catch (NumberFormatException ignored) {
                // Keys that are not numeric times are skipped.
            }
        }
        keyframes.sort(Comparator.comparingDouble(keyframe -> keyframe.time));
        return keyframes.isEmpty() ? AnimationChannel.constant(defaultValue) : new AnimationChannel(keyframes);
    }

    /**
     * An absent resource is turned into an exception so both loaders handle it in their catch
     * block.
     */
    private Reader openResource(ResourceLocation location) throws Exception {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            throw new IllegalStateException("Missing Falsity mesh resource: " + location);
        }
        return resource.get().m_215508_();
    }

    /**
     * Accepts nested ([[x,y,z],...]) or flat ([x,y,z,x,y,z,...]) lists, chosen by whether the
     * first element is an array. Flat lists drop an incomplete tail: [1,2,3,4,5,6,7] with 3
     * components gives two vectors. Short nested entries are padded with 0.
     */
    private static List<float[]> parseVectorList(JsonArray array, int components) {
        List<float[]> values = new ArrayList<>();
        if (array == null) {
            return values;
        }
        if (array.size() > 0 && array.get(0).isJsonArray()) {
            for (JsonElement element : array) {
                values.add(getFloatArray(element, components, new float[components]));
            }
            return values;
        }
        for (int i = 0; i + components - 1 < array.size(); i += components) {
            float[] value = new float[components];
            for (int component = 0; component < components; component += 1) {
                value[component] = array.get(i + component).getAsFloat();
            }
            values.add(value);
        }
        return values;
    }

    /**
     * A missing slot returns -1, which callers treat as out of range.
     */
    private static int getIndex(JsonArray array, int index) {
        return index < array.size() ? array.get(index).getAsInt() : -1;
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        return object != null && object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    private static String getOptionalString(JsonObject object, String key) {
        return object != null && object.has(key) ? object.get(key).getAsString() : null;
    }

    /**
     * Works on a clone of fallback, so shared default arrays are never changed; extra elements are
     * ignored and missing ones keep the fallback value.
     */
    private static float[] getFloatArray(JsonElement element, int length, float[] fallback) {
        if (element == null || !element.isJsonArray()) {
            return fallback.clone();
        }
        JsonArray array = element.getAsJsonArray();
        float[] value = fallback.clone();
        for (int i = 0; i < length && i < array.size(); i += 1) {
            value[i] = getFloatValue(array.get(i), value[i]);
        }
        return value;
    }

    /**
     * Numbers are read directly. A string that names both math.sin and query.anim_time reads as 0;
     * any other string is trimmed and parsed as a plain number, falling back when that fails.
     */
    private static float getFloatValue(JsonElement element, float fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsFloat();
        } catch (RuntimeException ignored) {
            String expression = element.getAsString().trim().toLowerCase(Locale.ROOT);
            if (expression.contains("math.sin") && expression.contains("query.anim_time")) {
                return 0.0F;
            }
            try {
                return Float.parseFloat(expression);
            } catch (NumberFormatException ignoredAgain) {
                return fallback;
            }
        }
    }

    /**
     * Scales to unit length, and a near-zero normal becomes up (0,1,0); for example (0,3,4)
     * becomes (0,0.6,0.8).
     */
    private static float[] normalize(float[] normal) {
        float length = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
        if (length < 0.0001F) {
            return new float[] {0.0F, 1.0F, 0.0F};
        }
        return new float[] {normal[0] / length, normal[1] / length, normal[2] / length};
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Mutable per-entity state, read and reset only by animationAgeSeconds.
     */
    private static final class AnimationTracker {
        private String animationName;
        private int startTick;

        private AnimationTracker(String animationName, int startTick) {
            this.animationName = animationName;
            this.startTick = startTick;
        }
    }

    /**
     * The centre values are the bounding-box midpoint, used as the pivot for the static sway.
     */
    private record MeshModel(List<MeshBone> roots, boolean staticMesh, boolean skinnedMesh, float centerX, float centerY, float centerZ) {
    }

    /**
     * children is filled after all bones are read and hasSkinnedVertices is set by parsePolyMesh,
     * so both change after construction.
     */
    private static final class MeshBone {
        private final String name;
        private final String parentName;
        private final float[] pivot;
        private final float[] rotation;
        private final List<MeshFace> faces = new ArrayList<>();
        private final List<MeshBone> children = new ArrayList<>();
        private boolean hasSkinnedVertices;

        private MeshBone(String name, String parentName, float[] pivot, float[] rotation) {
            this.name = name;
            this.parentName = parentName;
            this.pivot = pivot;
            this.rotation = rotation;
        }
    }

    private record MeshFace(MeshVertex[] vertices) {
    }

    private record MeshVertex(float[] position, float[] uv, float[] normal, VertexSkin skin) {
    }

    /**
     * bones and weights run in parallel; a skin counts as empty by its bones array alone.
     */
    private record VertexSkin(String[] bones, float[] weights) {
        private static final VertexSkin EMPTY = new VertexSkin(new String[0], new float[0]);

        private boolean isEmpty() {
            return this.bones.length == 0;
        }
    }

    private record AnimationSet(Map<String, AnimationClip> clips) {
        private static final AnimationSet EMPTY = new AnimationSet(Map.of());

        /**
         * Tries the exact name, then a case-insensitive fallback: spot to spotted, chase to run,
         * attack or jumpscare to spotted or else run; then idle. Returns null when none of these
         * exist, as always for EMPTY.
         */
        private AnimationClip clip(String animationName) {
            if (animationName != null) {
                AnimationClip exact = this.clips.get(animationName);
                if (exact != null) {
                    return exact;
                }
                AnimationClip fallback = switch (animationName.toLowerCase(Locale.ROOT)) {
                    case "spot" -> this.clips.get("spotted");
                    case "chase" -> this.clips.get("run");
                    // getOrDefault falls back to run only when spotted is absent as a key.
                    case "attack", "jumpscare" -> this.clips.getOrDefault("spotted", this.clips.get("run"));
                    default -> null;
                };
                if (fallback != null) {
                    return fallback;
                }
            }
            return this.clips.get("idle");
        }
    }

    private record AnimationClip(float length, Map<String, BoneAnimation> bones) {
        /**
         * Missing bones get EMPTY, except bb_main and falsity, which stand in for each other. Time
         * wraps by the clip length so clips loop: with length 2, time 5.3 samples at 1.3.
         */
        private AnimationPose sample(String boneName, float animationTime) {
            BoneAnimation animation = this.bones.get(boneName);
            if (animation == null && "bb_main".equals(boneName)) {
                animation = this.bones.get("falsity");
            } else if (animation == null && "falsity".equals(boneName)) {
                animation = this.bones.get("bb_main");
            }
            if (animation == null) {
                return AnimationPose.EMPTY;
            }
            float timeSeconds = this.length > 0.0F ? animationTime % this.length : animationTime;
            return new AnimationPose(
                animation.rotation.sample(timeSeconds),
                animation.position.sample(timeSeconds),
                animation.scale.sample(timeSeconds)
            );
        }

        /**
         * Samples the bone at time 0.
         */
        private AnimationPose sampleAtStart(String boneName) {
            return this.sample(boneName, 0.0F);
        }
    }

    private record BoneAnimation(AnimationChannel rotation, AnimationChannel position, AnimationChannel scale) {
    }

    private record AnimationPose(float[] rotation, float[] position, float[] scale) {
        private static final AnimationPose EMPTY = new AnimationPose(new float[] {0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F}, new float[] {1.0F, 1.0F, 1.0F});
    }

    /**
     * frames must be non-empty and sorted by time; constant builds a single frame, and
     * parseChannel sorts its frames and never passes an empty list.
     */
    private static final class AnimationChannel {
        private final List<Keyframe> frames;

        private AnimationChannel(List<Keyframe> frames) {
            this.frames = frames;
        }

        private static AnimationChannel constant(float[] values) {
            return new AnimationChannel(List.of(new Keyframe(0.0F, values.clone())));
        }

        /**
         * Holds the first value before the first key and the last value after the end, and
         * interpolates linearly between keys: frames at 0 (value 0) and 1 (value 10) give 2.5 at
         * time 0.25. The 0.0001 minimum span keeps two keys at the same time from dividing by
         * zero. Results are copies, so callers may change them.
         */
        private float[] sample(float time) {
            if (this.frames.size() == 1 || time <= this.frames.get(0).time) {
                return this.frames.get(0).values.clone();
            }
            for (int i = 0; i < this.frames.size() - 1; i += 1) {
                Keyframe from = this.frames.get(i);
                Keyframe to = this.frames.get(i + 1);
                if (time <= to.time) {
                    float span = Math.max(0.0001F, to.time - from.time);
                    float alpha = (time - from.time) / span;
                    return lerp(from.values, to.values, alpha);
                }
            }
            return this.frames.get(this.frames.size() - 1).values.clone();
        }

        /**
         * Reads only three components, matching the three-value channels built by parseChannel.
         */
        private static float[] lerp(float[] from, float[] to, float alpha) {
            return new float[] {
                from[0] + (to[0] - from[0]) * alpha,
                from[1] + (to[1] - from[1]) * alpha,
                from[2] + (to[2] - from[2]) * alpha
            };
        }
    }

    private record Keyframe(float time, float[] values) {
    }
}
