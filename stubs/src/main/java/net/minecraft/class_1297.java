// Stand-in for Minecraft's Entity (intermediary class_1297): identity, world, position, look, name and Fabric attachments.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_1275, AttachmentTarget {
    /** age (ticks lived). */
    public int field_6012;
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private double x, y, z;
    private float yaw, pitch;
    private class_2561 customName;
    private boolean removed;
    private final class_2945 dataTracker = new class_2945();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected class_1297(class_1937 world) {
        this.world = world;
    }

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() {
        return attachments;
    }

    public UUID method_5667() { return uuid; }
    /** Plain: sets the UUID (before the entity is added to a world). */
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    /** getUuidAsString(). */
    public String method_5845() { return uuid.toString(); }

    /** getName(): the custom name, else the class name. */
    @Override
    public class_2561 method_5477() {
        // Falls back to the Java class name here; Minecraft falls back to the entity type's name.
        return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName());
    }

    /** setCustomName(name or null). */
    public void method_5665(class_2561 name) { customName = name; }
    /** Plain: the custom name or null. */
    public class_2561 customName() { return customName; }
    /** setCustomNameVisible. */
    public void method_5880(boolean visible) { }

    /** getWorld(). */
    public class_1937 method_37908() { return world; }
    /** Plain: moves the entity to another world object (the world's entity list is the caller's business). */
    public void setWorld(class_1937 world) { this.world = world; }
    /** getServer(): null for client-side entities. */
    public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    /** getPos(). */
    public class_243 method_19538() { return new class_243(x, y, z); }
    public class_2338 method_24515() { return class_2338.ofFloored(x, y, z); }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }

    /** Plain: sets the position. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Plain: sets yaw and pitch. */
    public void setAngles(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** refreshPositionAndAngles(x, y, z, yaw, pitch). */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        setAngles(yaw, pitch);
    }

    /** setHeadYaw. */
    public void method_5847(float yaw) { }
    /** setBodyYaw. */
    public void method_5636(float yaw) { }
    /** setPose. */
    public void method_18380(class_4050 pose) { }

    /** squaredDistanceTo(entity). */
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getDataTracker(). */
    public class_2945 method_5841() { return dataTracker; }

    /** discard(): removes the entity from its world. */
    public void method_31472() {
        removed = true;
        if (world instanceof class_3218 sw) sw.removeEntity(this);
    }

    /** isRemoved(). */
    public boolean method_31481() { return removed; }

    /** Plain: the permission level this entity's commands run with. */
    public int permissionLevel() {
        return 0;
    }

    /** hasPermissionLevel(level). */
    public boolean method_5687(int level) {
        return permissionLevel() >= level;
    }

    /** Plain: extra state a subclass keeps over a restart (the host saves persistent entities). */
    public void writeHostNbt(class_2487 nbt) {
    }

    /** Plain: reads what {@link #writeHostNbt} wrote, before the entity is added to its world. */
    public void readHostNbt(class_2487 nbt) {
    }

    /** Plain: called once per server tick by the world. */
    public void tick() {
        field_6012++;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "', " + uuid + "]";
    }
}
