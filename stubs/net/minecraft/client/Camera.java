// Stand-in for Minecraft's camera: at the local player's eyes, with yaw/pitch (degrees, vanilla convention) and a JOML perspective view-projection.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class Camera {
    private final Minecraft minecraft;
    private float yRot;
    private float xRot;
    private float fov = 70.0F;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 position() {
        return minecraft.player == null ? new Vec3(0, 0, 0) : minecraft.player.getEyePosition();
    }

    /** Host: yaw 0 looks towards +Z, 90 towards -X; positive pitch looks down. */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    /** Projection times view rotation, for positions relative to the camera. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        float aspect = (float) minecraft.guiWidth() / Math.max(1, minecraft.guiHeight());
        return dest.setPerspective((float) Math.toRadians(fov), aspect, 0.05F, 1024.0F)
                .rotateX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180.0F));
    }
}
