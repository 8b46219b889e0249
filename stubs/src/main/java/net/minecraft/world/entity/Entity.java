// Stand-in for the host class net.minecraft.world.entity.Entity: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19812_;
    public boolean f_19862_;
    public float f_19859_;
    public int f_19802_;

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean removed;
    private float maxUpStep = 0.6F;
    private Entity vehicle;
    private EntityDimensions dimensions;
    private AABB bb;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
    }

    protected void m_8097_() {
    }

    public void m_7350_(EntityDataAccessor<?> accessor) {
    }

    // Base tick: remember the old position, count the tick and move by the delta movement.
    public void m_8119_() {
        baseTick();
        // The game's Entity.tick only runs baseTick; this stub also adds gravity, moves by the
        // motion and applies drag here for every entity.
        if (!f_19794_ && !noGravity && !onGround) {
            deltaMovement = deltaMovement.m_82520_(0.0D, -0.04D, 0.0D);
        }
        m_6478_(MoverType.SELF, deltaMovement);
        deltaMovement = deltaMovement.m_82490_(0.98D);
        if (onGround) {
            deltaMovement = new Vec3(deltaMovement.f_82479_ * 0.7D, 0.0D, deltaMovement.f_82481_ * 0.7D);
        }
    }

    protected void baseTick() {
        // Only the old position, rotation and counters are kept here; the game's baseTick also
        // handles fire, water and portals.
        xo = x;
        yo = y;
        zo = z;
        f_19859_ = yRot;
        xRotO = xRot;
        f_19797_++;
        if (f_19802_ > 0) {
            f_19802_--;
        }
    }

    // Moves by the vector with no collision against walls; a block under the feet is stood on,
    // and a step up to maxUpStep is taken.
    public void m_6478_(MoverType type, Vec3 movement) {
        double nx = x + movement.f_82479_;
        double ny = y + movement.f_82480_;
        double nz = z + movement.f_82481_;
        if (!f_19794_ && movement.f_82480_ <= 0.0D && !isAir(nx, ny, nz)) {
            double top = Math.floor(ny) + 1.0D;
            if (y >= top - 1.0E-7D || top - ny <= maxUpStep) {
                ny = top;
                if (movement.f_82480_ < 0.0D) {
                    f_19789_ = 0.0F;
                }
            }
        }
        if (movement.f_82480_ < 0.0D && ny < y) {
            f_19789_ -= (float) (ny - y);
        }
        m_6034_(nx, ny, nz);
        onGround = !f_19794_ && ny - Math.floor(ny) < 1.0E-5D && !isAir(nx, ny - 1.0E-3D, nz);
    }

    private boolean isAir(double px, double py, double pz) {
        return level == null || level.m_8055_(BlockPos.m_274561_(px, py, pz)).m_60795_();
    }

    public RandomSource getRandom() {
        return f_19796_;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public float getEyeHeight() {
        return dimensions.height * 0.85F;
    }

    public double m_20188_() {
        return y + getEyeHeight();
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = this.yRot;
        xRotO = this.xRot;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            // The game's setXRot stores the value without clamping; this stub limits it to
            // -90..90.
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
        }
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    // Unit vector of the facing: yaw 0 looks toward +Z, positive pitch looks down.
    public Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Direction m_6350_() {
        int quarter = (int) Math.floor(yRot / 90.0D + 0.5D) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    // Walks the look ray in small steps and stops in the first block that is not air.
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        Vec3 from = m_146892_();
        Vec3 look = m_20154_();
        Direction facing = Direction.UP;
        double ax = Math.abs(look.f_82479_), ay = Math.abs(look.f_82480_), az = Math.abs(look.f_82481_);
        if (ay >= ax && ay >= az) {
            facing = look.f_82480_ > 0 ? Direction.DOWN : Direction.UP;
        } else if (ax >= az) {
            facing = look.f_82479_ > 0 ? Direction.WEST : Direction.EAST;
        } else {
            facing = look.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH;
        }
        // Both partialTicks and fluids are ignored here; the game interpolates eye and look by
        // partialTicks and can stop on fluid. Sampling every 0.05 blocks may also skip a block
        // corner that the game's exact clip would hit.
        for (double d = 0.0D; d <= distance; d += 0.05D) {
            Vec3 at = from.m_82549_(look.m_82490_(d));
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
            if (!level.m_8055_(pos).m_60795_()) {
                return new BlockHitResult(at, facing, pos, false);
            }
        }
        Vec3 end = from.m_82549_(look.m_82490_(distance));
        return BlockHitResult.m_82426_(end, facing, BlockPos.m_274561_(end.f_82479_, end.f_82480_, end.f_82481_));
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public AABB m_20191_() {
        return bb;
    }

    protected AABB makeBoundingBox() {
        double half = dimensions.width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.height, z + half);
    }

    public float m_20206_() {
        return dimensions.height;
    }

    public float getBbWidth() {
        return dimensions.width;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.getDimensions();
    }

    public void m_6210_() {
        // Always uses the standing pose, whereas the game passes the entity's current pose.
        this.dimensions = m_6972_(Pose.STANDING);
        this.bb = makeBoundingBox();
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20145_() {
        return invisible;
    }

    // No fluids exist in this host's world unless placed; water and lava are not modelled.
    public boolean m_20069_() {
        return false;
    }

    public boolean m_20077_() {
        return false;
    }

    public void m_146870_() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_6094_() {
        return false;
    }

    /**
     * Empty here, whereas the game pushes the two entities apart.
     */
    public void m_7334_(Entity other) {
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == null) {
            return false;
        }
        // The game also checks whether riding is allowed and adds this entity to the vehicle's
        // passengers; this stub only stores the vehicle.
        this.vehicle = vehicle;
        return true;
    }

    public void m_8127_() {
        this.vehicle = null;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    public Component m_7755_() {
        return Component.m_237115_(type.m_20675_());
    }

    public void m_213846_(Component message) {
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) {
            return null;
        }
        // The stub gives the item entity a copy and empties the caller's stack, whereas the game
        // puts the passed stack itself into the entity and sets a pickup delay.
        ItemEntity item = new ItemEntity(level, x, y, z, stack.m_41777_());
        stack.m_41764_(0);
        level.m_7967_(item);
        return item;
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    // Host save: position, motion, rotation, UUID and the entity's own data.
    public CompoundTag saveData() {
        CompoundTag tag = new CompoundTag();
        // The game stores position, motion and rotation as list tags named Pos, Motion and
        // Rotation; these per-axis keys don't match its saved data.
        tag.m_128359_("id", type.id());
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128347_("YRot", yRot);
        tag.m_128347_("XRot", xRot);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invisible", invisible);
        m_7380_(tag);
        return tag;
    }

    public void loadData(CompoundTag tag) {
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), (float) tag.m_128459_("YRot"), (float) tag.m_128459_("XRot"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        invisible = tag.m_128471_("Invisible");
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", x)
                + ", y=" + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + "]";
    }
}
