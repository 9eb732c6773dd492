/*
 * Plays a continuously looping motor sound that follows a player. Each call to tick copies the
 * player's position, pitch and volume and cancels any fade in progress. beginFadeOut starts a
 * four-tick linear fade that func_73660_a counts down, marking the sound done when it ends.
 * requestStop marks it done at once.
 */
package com.velvelia.gtsr.client.weapons.outpost;

import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.ITickableSound;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

public final class MotorLoopSound implements ITickableSound {
    static final int MOTOR_FADEOUT_TICKS = 4;

    private final ResourceLocation sound;
    private double x;
    private double y;
    private double z;
    private float volume;
    private float pitch;
    /**
     * -1 means no fade is running; 0 means a fade has run to completion.
     */
    private int fadeRemaining = -1;
    private float fadeStep;
    private boolean done;

    public MotorLoopSound() {
        this("gtsr:weapons.gatling_motor");
    }

    public MotorLoopSound(String soundId) {
        sound = new ResourceLocation(soundId);
    }

    public void tick(EntityPlayer player, float pitch, float volume) {
        x = player.field_70165_t;
        y = player.field_70163_u;
        z = player.field_70161_v;
        this.pitch = pitch;
        this.volume = volume;
        // A later tick abandons a pending fade, so the motor resumes at the newly given volume.
        fadeRemaining = -1;
    }

    public void requestStop() {
        done = true;
    }

    public void beginFadeOut() {
        // Does not restart a fade that is running or finished, or one on a sound that is already
        // stopped.
        if (done || fadeRemaining >= 0) return;
        fadeRemaining = MOTOR_FADEOUT_TICKS;
        // The step is fixed from the volume at the start: 0.8 gives 0.2 per tick and reaches zero
        // after four ticks.
        fadeStep = volume / MOTOR_FADEOUT_TICKS;
    }

    @Override
    public void func_73660_a() {
        if (fadeRemaining <= 0) return;
        fadeRemaining--;
        volume = Math.max(0.0f, volume - fadeStep);
        // The zero check on the countdown ends the fade even if float rounding leaves a little
        // volume.
        if (fadeRemaining == 0 || volume <= 0.0001f) {
            volume = 0.0f;
            done = true;
        }
    }

    @Override
    public boolean func_147667_k() {
        return done;
    }

    @Override
    public ResourceLocation func_147650_b() {
        return sound;
    }

    @Override
    public boolean func_147657_c() {
        // Repeat with a delay of 0 makes the sound loop continuously until done is set.
        return true;
    }

    @Override
    public int func_147652_d() {
        return 0;
    }

    @Override
    public float func_147653_e() {
        return volume;
    }

    @Override
    public float func_147655_f() {
        return pitch;
    }

    @Override
    public float func_147649_g() {
        return (float) x;
    }

    @Override
    public float func_147654_h() {
        return (float) y;
    }

    @Override
    public float func_147651_i() {
        return (float) z;
    }

    @Override
    public ISound.AttenuationType func_147656_j() {
        // No distance attenuation, so the coordinates given do not lower the volume.
        return ISound.AttenuationType.NONE;
    }
}
