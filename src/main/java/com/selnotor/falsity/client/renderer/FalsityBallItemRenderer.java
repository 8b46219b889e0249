/*
 * Draws the ball item as a custom mesh. Each render reads the companion state stored on the item
 * stack, picks an expression texture from its emotion and tint, and emits the cached mesh under a
 * per-context display transform. The mesh comes from a JSON geometry resource that loadModel
 * parses into bone-transformed faces with 0..1 UVs, kept in cachedModels by getModel. At draw time
 * drawFace turns each face into groups of four vertices, and emitVertex sends each one through the
 * pose matrices with a fixed colour and light. Voice playback amplitude can switch the shown
 * emotion to a talking one, so the face moves while audio is heard.
 */
package com.selnotor.falsity.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.client.voice.ClientTtsPlaybackManager;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class FalsityBallItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Geometry resource parsed into the only mesh this renderer draws; loadModel expects a
     * "minecraft:geometry" array whose first entry holds bones with poly_mesh data.
     */
    private static final ResourceLocation FALSITY_MODEL = new ResourceLocation("falsity", "meshes/falsity_mesh_ball_item.geo.json");
    /**
     * One sixteenth, multiplied into every display scale so mesh units shrink by that factor
     * before the per-context scale; a per-context scale of 0.82 gives 0.0625 * 0.82 = 0.05125 per
     * unit.
     */
    private static final float MODEL_SCALE = 0.0625f;

    /**
     * Parsed meshes by resource. loadModel returns null on failure, and computeIfAbsent stores no
     * entry for a null result, so a failed load is tried again on the next render.
     */
    private final Map<ResourceLocation, MeshModel> cachedModels = new HashMap<>();

    public FalsityBallItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * Renders one item stack and draws nothing when the mesh cannot be loaded. The packedLight and
     * packedOverlay arguments are not read: every vertex gets the fixed light below and the
     * default overlay from emitVertex.
     */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        FalsityWorldState state = FalsityStateCodec.readFromStack(stack);
        MeshModel model = getModel(FALSITY_MODEL);
        if (model == null) {
            return;
        }

        EmotionalState emotion = state.emotionalState();
        float voiceAmplitude = ClientTtsPlaybackManager.anyVoiceAmplitude();
        boolean talkingState = emotion == EmotionalState.SPEAKING || emotion == EmotionalState.SUSPICIOUS_TALKING;
        // A talking emotion with near-silent playback gets a synthetic amplitude of 0.38 ± 0.2,
        // which stays between 0.18 and 0.58 and so is always above the 0.025 threshold checked
        // next.
        if (talkingState && voiceAmplitude < 0.025f) {
            voiceAmplitude = 0.38f + 0.2f * (float) Math.sin(System.currentTimeMillis() * 0.011);
        }
        // Any amplitude at or above 0.025 forces a talking expression even when the stored emotion
        // is not a talking one: a suspicious state becomes SUSPICIOUS_TALKING, and every other
        // state becomes SPEAKING.
        if (voiceAmplitude >= 0.025f) {
            emotion = emotion.isSuspicious() ? EmotionalState.SUSPICIOUS_TALKING : EmotionalState.SPEAKING;
        }

        // The tinted colour feeds both the shared render state and the texture lookup, so the
        // layered texture is chosen per emotion and colour pair.
        int colorRgb = CompanionIdentity.tint(state.companionVariant, state.falsityColorRgb);
        FalsityRenderState.updateColor(colorRgb);
        ResourceLocation texture = FalsityLayeredTextures.expression(emotion, colorRgb);
        // -1 is 0xFFFFFFFF, which red, green, blue and alpha split into 255 each, so vertices add
        // no tint of their own on top of the texture.
        int color = -1;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(texture));

        poseStack.m_85836_();
        // Passing true sends every display context through applyFalsityDisplayTransform rather
        // than the table in applyDisplayTransform.
        applyDisplayTransform(transformType, poseStack, true, voiceAmplitude);
        PoseStack.Pose pose = poseStack.m_85850_();
        // Identity matrix: emitVertex transforms positions by it without change, so all placement
        // comes from the pose matrices read after the display transform.
        Matrix4f matrix4f = new Matrix4f();
        int light = 15_728_880;
        for (MeshFace face : model.faces()) {
            drawFace(face, matrix4f, pose, consumer, color, light);
        }
        // Pairs with the poseStack call before applyDisplayTransform, so the transforms added here
        // do not carry over to whatever is drawn next with the same stack.
        poseStack.m_85849_();
    }

    /**
     * Chooses placement per display context. With falsity true it hands off to
     * applyFalsityDisplayTransform and returns. Otherwise it applies a translate, a Y rotation, a
     * uniform scale and then a shift of -8 on Y. That last shift happens after scaling, so for GUI
     * it moves 8 * 0.0625 * 0.82 = 0.41 blocks.
     */
    private static void applyDisplayTransform(ItemDisplayContext cameraTransform, PoseStack poseStack, boolean falsity, float voiceAmp) {
        if (falsity) {
            applyFalsityDisplayTransform(cameraTransform, poseStack);
            return;
        }
        float modelScale;
        float translateX = 0.5f;
        float translateY;
        float translateZ;
        float rotationDegrees;
        switch (cameraTransform) {
            case GROUND -> {
                translateY = 0.34f;
                translateZ = 0.5f;
                rotationDegrees = 180.0f;
                modelScale = 0.56f;
            }
            case GUI -> {
                translateY = 0.5f;
                translateZ = 0.5f;
                rotationDegrees = 180.0f;
                modelScale = 0.82f;
            }
            case FIXED -> {
                translateY = 0.5f;
                translateZ = 0.5f;
                rotationDegrees = 180.0f;
                modelScale = 0.72f;
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                translateY = falsity ? 0.70f : 0.58f;
                translateZ = 0.34f;
                rotationDegrees = 180.0f;
                modelScale = falsity ? 0.76f : 0.36f;
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                translateY = 0.82f;
                translateZ = 0.18f;
                rotationDegrees = 180.0f;
                modelScale = 0.50f;
            }
            case HEAD -> {
                translateY = 0.70f;
                translateZ = 0.5f;
                rotationDegrees = 180.0f;
                modelScale = 0.46f;
            }
            default -> {
                translateY = 0.55f;
                translateZ = 0.5f;
                rotationDegrees = 180.0f;
                modelScale = 0.58f;
            }
        }
        poseStack.m_252880_(translateX, translateY, translateZ);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees));
        poseStack.m_85841_(MODEL_SCALE * modelScale, MODEL_SCALE * modelScale, MODEL_SCALE * modelScale);
        poseStack.m_252880_(0.0f, -8.0f, 0.0f);
    }

    /**
     * Per-context placement for the ball item. It starts from the block centre (0.5, 0.5, 0.5), no
     * rotation and unit scale, and each case overrides only what differs. The third-person cases
     * change only rotation, so they keep the centred translation and unit scale.
     */
    private static void applyFalsityDisplayTransform(ItemDisplayContext cameraTransform, PoseStack poseStack) {
        float translateX = 0.5f;
        float translateY = 0.5f;
        float translateZ = 0.5f;
        float rotationXDegrees = 0.0f;
        float rotationYDegrees = 0.0f;
        float rotationZDegrees = 0.0f;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float scaleZ = 1.0f;

        switch (cameraTransform) {
            // GUI and FIXED lower the centre by the same offset and stretch X and Y but not Z, so
            // the mesh grows about 2.8 to 2.9 times wider and taller while its depth keeps the
            // base scale.
            case GUI -> {
                rotationXDegrees = -172.25f;
                rotationYDegrees = -0.25f;
                rotationZDegrees = -180.0f;
                translateY = 0.5f - 0.421875f;
                scaleX = 2.8144531f;
                scaleY = 2.9179688f;
            }
            case FIXED -> {
                rotationXDegrees = -7.72f;
                rotationYDegrees = 5.59f;
                rotationZDegrees = 0.64f;
                translateY = 0.5f - 0.421875f;
                scaleX = 2.8144531f;
                scaleY = 2.9179688f;
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                rotationXDegrees = 177.96f;
                rotationYDegrees = 29.71f;
                rotationZDegrees = -177.42f;
                translateX = 0.5f - 0.078125f;
                translateY = 0.5f + 0.0625f;
                scaleX = 1.7949219f;
                scaleY = 1.7949219f;
                scaleZ = 1.7949219f;
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                rotationXDegrees = 157.79f;
                rotationYDegrees = 8.63f;
                rotationZDegrees = -176.50f;
            }
            // HEAD, GROUND and any context not listed turn the model half way round about Y and
            // shrink it uniformly.
            case HEAD -> {
                translateY = 0.70f;
                rotationYDegrees = 180.0f;
                scaleX = 0.48f;
                scaleY = 0.48f;
                scaleZ = 0.48f;
            }
            case GROUND -> {
                translateY = 0.30f;
                rotationYDegrees = 180.0f;
                scaleX = 0.58f;
                scaleY = 0.58f;
                scaleZ = 0.58f;
            }
            default -> {
                translateY = 0.55f;
                rotationYDegrees = 180.0f;
                scaleX = 0.60f;
                scaleY = 0.60f;
                scaleZ = 0.60f;
            }
        }

        poseStack.m_252880_(translateX, translateY, translateZ);
        // Rotations are applied X, then Y, then Z. X and Z are skipped when zero, which gives the
        // same matrix as a zero-degree rotation, while Y is always applied.
        if (rotationXDegrees != 0.0f) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rotationXDegrees));
        }
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationYDegrees));
        if (rotationZDegrees != 0.0f) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rotationZDegrees));
        }
        // Each axis scale is multiplied by MODEL_SCALE; for GUI this gives X 0.0625 * 2.8144531 ≈
        // 0.1759, Y ≈ 0.1824 and Z 0.0625.
        poseStack.m_85841_(MODEL_SCALE * scaleX, MODEL_SCALE * scaleY, MODEL_SCALE * scaleZ);
    }

    private MeshModel getModel(ResourceLocation location) {
        return cachedModels.computeIfAbsent(location, this::loadModel);
    }

    /**
     * Parses the geometry JSON into faces. Texture size defaults to 1 when absent, bones without
     * poly_mesh are skipped, and a missing pivot or rotation defaults to zeros. Any failure,
     * including a missing resource or malformed JSON, prints the stack trace and returns null,
     * which render treats as nothing to draw. The try-with-resources block closes the reader in
     * both outcomes.
     */
    private MeshModel loadModel(ResourceLocation location) {
        try (Reader reader = openResource(location)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Only the first geometry entry is read; any further entries are ignored.
            JsonObject geometry = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject description = geometry.getAsJsonObject("description");
            float textureWidth = getFloat(description, "texture_width", 1f);
            float textureHeight = getFloat(description, "texture_height", 1f);

            List<MeshFace> faces = new ArrayList<>();
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                if (!bone.has("poly_mesh")) {
                    continue;
                }

                float[] pivot = getFloatArray(bone.get("pivot"), 3, new float[]{0f, 0f, 0f});
                float[] rotation = getFloatArray(bone.get("rotation"), 3, new float[]{0f, 0f, 0f});
                Matrix4f boneTransform = createBoneTransform(pivot, rotation);
                // Normals get the bone rotation only, because they are directions and the pivot
                // translation must not move them.
                Matrix3f normalTransform = createNormalTransform(rotation);
                parsePolyMesh(faces, bone.getAsJsonObject("poly_mesh"), textureWidth, textureHeight, boneTransform, normalTransform);
            }
            return new MeshModel(faces);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Appends one MeshFace per polygon of a poly_mesh block. Each vertex entry is an array of
     * position, normal and uv indices into the parsed lists, and a missing index reads as -1.
     */
    private void parsePolyMesh(List<MeshFace> faces, JsonObject polyMesh, float textureWidth, float textureHeight, Matrix4f boneTransform, Matrix3f normalTransform) {
        // UVs are taken as already in 0..1 unless normalized_uvs is present and false; only then
        // are they divided by the texture size.
        boolean normalizedUv = !polyMesh.has("normalized_uvs") || polyMesh.get("normalized_uvs").getAsBoolean();
        List<float[]> positions = parseVectorList(polyMesh.getAsJsonArray("positions"), 3);
        List<float[]> normals = parseVectorList(polyMesh.getAsJsonArray("normals"), 3);
        List<float[]> uvs = parseVectorList(polyMesh.getAsJsonArray("uvs"), 2);
        JsonArray polys = polyMesh.getAsJsonArray("polys");
        // A mesh without polys adds nothing. The position, normal and uv lists have already been
        // parsed by this point, each coming back empty when its key is absent.
        if (polys == null) {
            return;
        }

        for (JsonElement polyElement : polys) {
            JsonArray poly = polyElement.getAsJsonArray();
            List<MeshVertex> vertices = new ArrayList<>();
            for (JsonElement vertexElement : poly) {
                JsonArray vertexDefinition = vertexElement.getAsJsonArray();
                int positionIndex = getIndex(vertexDefinition, 0);
                int normalIndex = getIndex(vertexDefinition, 1);
                int uvIndex = getIndex(vertexDefinition, 2);
                // A vertex with a missing or out-of-range position index is dropped. Bad normal or
                // uv indices instead fall back to straight up and (0, 0).
                if (positionIndex < 0 || positionIndex >= positions.size()) {
                    continue;
                }

                float[] position = positions.get(positionIndex);
                float[] normal = (normalIndex >= 0 && normalIndex < normals.size()) ? normals.get(normalIndex) : new float[]{0f, 1f, 0f};
                float[] uv = (uvIndex >= 0 && uvIndex < uvs.size()) ? uvs.get(uvIndex) : new float[]{0f, 0f};

                Vector4f transformedPosition = boneTransform.transform(new Vector4f(position[0], position[1], position[2], 1f));
                Vector3f transformedNormal = normalTransform.transform(new Vector3f(normal[0], normal[1], normal[2])).normalize();
                // Pixel UVs are scaled by texture size, so u = 32 with texture_width 64 gives 0.5.
                // V is then flipped as 1 - v, and both values are clamped to 0..1.
                float u = normalizedUv ? uv[0] : uv[0] / textureWidth;
                float v = normalizedUv ? uv[1] : uv[1] / textureHeight;
                vertices.add(new MeshVertex(
                        new float[]{transformedPosition.x(), transformedPosition.y(), transformedPosition.z()},
                        new float[]{clamp01(u), clamp01(1f - v)},
                        new float[]{transformedNormal.x(), transformedNormal.y(), transformedNormal.z()}
                ));
            }

            // A polygon left with fewer than three valid vertices cannot form a face and is
            // skipped.
            if (vertices.size() < 3) {
                continue;
            }
            faces.add(new MeshFace(vertices.toArray(MeshVertex[]::new)));
        }
    }

    /**
     * Emits a face as groups of four vertices. A quad goes out as it is; any other polygon is
     * fanned from vertex 0 with the last vertex repeated. A triangle 0,1,2 becomes 0,1,2,2, and a
     * pentagon becomes 0,1,2,2 then 0,2,3,3 then 0,3,4,4.
     */
    private void drawFace(MeshFace face, Matrix4f poseModel, PoseStack.Pose normalPose, VertexConsumer consumer, int color, int light) {
        if (face.vertices().length < 3) {
            return;
        }

        if (face.vertices().length == 4) {
            emitQuad(face.vertices()[0], face.vertices()[1], face.vertices()[2], face.vertices()[3], poseModel, normalPose, consumer, color, light);
            return;
        }

        for (int i = 1; i < face.vertices().length - 1; i++) {
            emitQuad(face.vertices()[0], face.vertices()[i], face.vertices()[i + 1], face.vertices()[i + 1], poseModel, normalPose, consumer, color, light);
        }
    }

    private void emitQuad(MeshVertex vertex1, MeshVertex vertex2, MeshVertex vertex3, MeshVertex vertex4, Matrix4f poseModel, PoseStack.Pose normalPose, VertexConsumer consumer, int color, int light) {
        emitVertex(vertex1, poseModel, normalPose, consumer, color, light);
        emitVertex(vertex2, poseModel, normalPose, consumer, color, light);
        emitVertex(vertex3, poseModel, normalPose, consumer, color, light);
        emitVertex(vertex4, poseModel, normalPose, consumer, color, light);
    }

    /**
     * The position is first transformed by poseModel, which is the identity in render, then handed
     * to the consumer together with the pose matrix. The normal goes in untransformed alongside
     * the pose's other matrix. The chained calls supply position, colour, uv, overlay, light and
     * normal, in that order.
     */
    private void emitVertex(MeshVertex vertex, Matrix4f poseModel, PoseStack.Pose normalPose, VertexConsumer consumer, int color, int light) {
        Vector4f position = new Vector4f(vertex.position()[0], vertex.position()[1], vertex.position()[2], 1f);
        poseModel.transform(position);
        consumer.m_252986_(normalPose.m_252922_(), position.x(), position.y(), position.z())
                .m_6122_(red(color), green(color), blue(color), alpha(color))
                .m_7421_(vertex.uv()[0], vertex.uv()[1])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normalPose.m_252943_(), vertex.normal()[0], vertex.normal()[1], vertex.normal()[2])
                .m_5752_();
    }

    private static int red(int colorRgb) {
        return (colorRgb >> 16) & 0xFF;
    }

    private static int green(int colorRgb) {
        return (colorRgb >> 8) & 0xFF;
    }

    private static int blue(int colorRgb) {
        return colorRgb & 0xFF;
    }

    /**
     * An alpha byte of 0 is read as opaque 255, so a plain 0xRRGGBB value such as 0xFF8800 draws
     * fully opaque.
     */
    private static int alpha(int colorRgb) {
        int alpha = (colorRgb >>> 24) & 0xFF;
        return alpha == 0 ? 255 : alpha;
    }

    /**
     * Throws when the resource is absent; loadModel catches the exception and returns null.
     */
    private Reader openResource(ResourceLocation location) throws Exception {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            throw new IllegalStateException("Missing Falsity item mesh resource: " + location);
        }
        return resource.get().m_215508_();
    }

    /**
     * A null object or a missing key gives the fallback; a present value that is not a number
     * makes Gson throw, and loadModel catches that.
     */
    private static float getFloat(JsonObject object, String key, float fallback) {
        return object != null && object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    /**
     * Accepts either nested arrays such as [[x,y,z],...] or a flat list [x,y,z,x,y,z,...],
     * deciding by the first element alone. Nested entries are padded with zeros or cut to size. In
     * flat form a trailing partial group is dropped, so seven numbers with size 3 give two
     * vectors. A null array gives an empty list.
     */
    private static List<float[]> parseVectorList(JsonArray array, int size) {
        List<float[]> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        if (array.size() > 0 && array.get(0).isJsonArray()) {
            for (JsonElement element : array) {
                result.add(getFloatArray(element, size, new float[size]));
            }
            return result;
        }

        for (int index = 0; index + size - 1 < array.size(); index += size) {
            float[] values = new float[size];
            for (int valueIndex = 0; valueIndex < size; valueIndex++) {
                values[valueIndex] = array.get(index + valueIndex).getAsFloat();
            }
            result.add(values);
        }
        return result;
    }

    /**
     * Returns a copy of fallback with its leading entries overwritten by the array's values. Extra
     * values are ignored, and a short array keeps the fallback's tail. Cloning leaves the caller's
     * default array unmodified.
     */
    private static float[] getFloatArray(JsonElement element, int expectedSize, float[] fallback) {
        if (element == null || !element.isJsonArray()) {
            return fallback.clone();
        }

        JsonArray array = element.getAsJsonArray();
        float[] values = fallback.clone();
        for (int index = 0; index < expectedSize && index < array.size(); index++) {
            values[index] = array.get(index).getAsFloat();
        }
        return values;
    }

    /**
     * -1 marks an index slot the vertex array does not have, which parsePolyMesh treats as out of
     * range.
     */
    private static int getIndex(JsonArray array, int index) {
        return index < array.size() ? array.get(index).getAsInt() : -1;
    }

    /**
     * Vectors shorter than 1e-4 return straight up rather than being divided by a near-zero
     * length.
     */
    private static float[] normalize(float[] vector) {
        float length = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        if (length < 1.0E-4f) {
            return new float[]{0f, 1f, 0f};
        }
        return new float[]{vector[0] / length, vector[1] / length, vector[2] / length};
    }

    /**
     * Rotates about the pivot: it moves the pivot to the origin, rotates by the degree angles
     * converted to radians, then moves back. With pivot (0, 8, 0) and a 90 degree X rotation, the
     * point (0, 9, 0) ends up at (0, 8, 1), while the pivot itself stays put.
     */
    private static Matrix4f createBoneTransform(float[] pivot, float[] rotationDegrees) {
        float pitch = (float) Math.toRadians(rotationDegrees[0]);
        float yaw = (float) Math.toRadians(rotationDegrees[1]);
        float roll = (float) Math.toRadians(rotationDegrees[2]);
        return new Matrix4f()
                .translate(pivot[0], pivot[1], pivot[2])
                .rotateXYZ(pitch, yaw, roll)
                .translate(-pivot[0], -pivot[1], -pivot[2]);
    }

    /**
     * Uses the same X, Y, Z rotation as createBoneTransform, without the pivot translation, for
     * turning normals.
     */
    private static Matrix3f createNormalTransform(float[] rotationDegrees) {
        return new Matrix3f()
                .rotationXYZ((float) Math.toRadians(rotationDegrees[0]), (float) Math.toRadians(rotationDegrees[1]), (float) Math.toRadians(rotationDegrees[2]));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Vertices in polygon order, with at least three when built by parsePolyMesh; drawFace fans
     * them from the first vertex.
     */
    private record MeshFace(MeshVertex[] vertices) {
    }

    /**
     * Position is already moved by the bone transform, uv is clamped to 0..1 with v flipped, and
     * normal is rotated and normalized.
     */
    private record MeshVertex(float[] position, float[] uv, float[] normal) {
    }

    private record MeshModel(List<MeshFace> faces) {
    }
}
