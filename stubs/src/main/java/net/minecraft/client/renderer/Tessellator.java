// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.renderer;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Buffers vertices as the host does: 8 ints per vertex (position, texture, colour, normal,
 * brightness), the buffer growing as Forge grows it. There is no GL context here, so draw hands the
 * vertices to no one and resets. Private fields carry the names the project's accessor mixin uses.
 */
public class Tessellator {
    public static final Tessellator field_78398_a = new Tessellator();

    private int[] rawBuffer;
    public int rawBufferSize;
    private int rawBufferIndex;
    private int vertexCount;
    private int addedVertices;
    private double textureU;
    private double textureV;
    private int brightness;
    private int color;
    private int normal;
    private boolean hasTexture;
    private boolean hasColor;
    private boolean hasBrightness;
    private boolean hasNormals;
    private boolean isColorDisabled;
    private double xOffset;
    private double yOffset;
    private double zOffset;
    private int drawMode;
    private boolean field_78415_z;

    /** Ends the batch and returns its size in bytes. */
    public int func_78381_a() {
        if (!field_78415_z) throw new IllegalStateException("Not tesselating!");
        field_78415_z = false;
        int bytes = rawBufferIndex * 4;
        reset();
        return bytes;
    }

    private void reset() {
        vertexCount = 0;
        rawBufferIndex = 0;
        addedVertices = 0;
    }

    public void func_78382_b() { func_78371_b(7); }

    public void func_78371_b(int mode) {
        if (field_78415_z) throw new IllegalStateException("Already tesselating!");
        field_78415_z = true;
        reset();
        drawMode = mode;
        hasNormals = false;
        hasColor = false;
        hasTexture = false;
        hasBrightness = false;
        isColorDisabled = false;
    }

    public void func_78385_a(double u, double v) {
        hasTexture = true;
        textureU = u;
        textureV = v;
    }

    public void func_78380_c(int value) {
        hasBrightness = true;
        brightness = value;
    }

    public void func_78369_a(float red, float green, float blue, float alpha) {
        func_78370_a((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    public void func_78386_a(float red, float green, float blue) {
        func_78370_a((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), 255);
    }

    public void func_78370_a(int red, int green, int blue, int alpha) {
        if (isColorDisabled) return;
        red = Math.max(0, Math.min(255, red));
        green = Math.max(0, Math.min(255, green));
        blue = Math.max(0, Math.min(255, blue));
        alpha = Math.max(0, Math.min(255, alpha));
        hasColor = true;
        color = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                ? alpha << 24 | blue << 16 | green << 8 | red
                : red << 24 | green << 16 | blue << 8 | alpha;
    }

    public void func_78374_a(double x, double y, double z, double u, double v) {
        func_78385_a(u, v);
        func_78377_a(x, y, z);
    }

    public void func_78377_a(double x, double y, double z) {
        if (rawBufferIndex >= rawBufferSize - 32) {
            rawBufferSize = rawBufferSize == 0 ? 0x10000 : rawBufferSize * 2;
            rawBuffer = rawBuffer == null ? new int[rawBufferSize] : Arrays.copyOf(rawBuffer, rawBufferSize);
        }
        addedVertices++;
        if (hasTexture) {
            rawBuffer[rawBufferIndex + 3] = Float.floatToRawIntBits((float) textureU);
            rawBuffer[rawBufferIndex + 4] = Float.floatToRawIntBits((float) textureV);
        }
        if (hasBrightness) rawBuffer[rawBufferIndex + 7] = brightness;
        if (hasColor) rawBuffer[rawBufferIndex + 5] = color;
        if (hasNormals) rawBuffer[rawBufferIndex + 6] = normal;
        rawBuffer[rawBufferIndex] = Float.floatToRawIntBits((float) (x + xOffset));
        rawBuffer[rawBufferIndex + 1] = Float.floatToRawIntBits((float) (y + yOffset));
        rawBuffer[rawBufferIndex + 2] = Float.floatToRawIntBits((float) (z + zOffset));
        rawBufferIndex += 8;
        vertexCount++;
    }

    public void func_78375_b(float x, float y, float z) {
        hasNormals = true;
        normal = ((byte) (x * 127.0F) & 255) | ((byte) (y * 127.0F) & 255) << 8 | ((byte) (z * 127.0F) & 255) << 16;
    }

    public void func_78373_b(double x, double y, double z) {
        xOffset = x;
        yOffset = y;
        zOffset = z;
    }
}
