/*
 * Draws either a camera control panel (rotate, pitch, zoom and reset buttons plus an X-ray height
 * slice with two sliders) or, when only the slice bar is shown, a narrow vertical height bar, and
 * turns pointer events over them into calls on CameraControls. pointer and render each start with
 * available, which resets all state when the frame's owner id or epoch changes, then build a
 * layout and call synchronize. synchronize copies the active slice's direction, layer, feather and
 * flags into static fields. Clicks and drags edit those fields, and currentSlice rebuilds a
 * HeightSlice from them. request sends that slice and records it as pending, so later calls on the
 * same frame show it instead of the frame's older request.
 */
package com.velvelia.miaokatzecore.client.camera.hud;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.client.camera.CameraControl;
import com.velvelia.miaokatzecore.client.camera.CameraControls;
import com.velvelia.miaokatzecore.client.camera.CameraFrame;
import com.velvelia.miaokatzecore.client.camera.CameraSettings;
import com.velvelia.miaokatzecore.client.camera.SliceState;
import com.velvelia.miaokatzecore.client.render.GlScope;

import java.nio.IntBuffer;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/** Draws the camera navigation panel and the X-ray slice bar and handles their pointer input. */
public final class CameraHud {
    /**
     * Feather width that cancel restores.
     */
    private static final double DEFAULT_FEATHER = 0.25;
    /**
     * Feather value at the slider's right end; a slider fraction of 0.5 maps to 1.00.
     */
    private static final double SLIDER_MAX_FEATHER = 2.0;

    /**
     * The control being dragged. Any press over the panel sets it to at least PANEL, so later
     * events are consumed until the same button is released.
     */
    private static CameraHudLayout.Control dragging = CameraHudLayout.Control.NONE;
    /**
     * The button whose release ends the current drag, or -1 when none.
     */
    private static int activeButton = -1;
    private static String ownerId;
    /**
     * Starts at Long.MIN_VALUE so the first frame seen counts as a new owner and triggers a reset.
     */
    private static long ownerEpoch = Long.MIN_VALUE;
    private static boolean collapsed;
    /**
     * Whether panelX and panelY have been seeded from the configured position.
     */
    private static boolean positioned;
    /**
     * Whether selectedY has been seeded from the camera anchor since the last reset.
     */
    private static boolean sliceInitialized;
    private static boolean hideAbove = true;
    private static boolean featheredCaps;
    private static boolean lightCompensation;
    /**
     * Current panel position in GUI units; header drags change it and layout writes back the
     * layout's position.
     */
    private static double panelX;
    private static double panelY;
    /**
     * Pointer offset from the panel origin at the moment a header drag started.
     */
    private static double grabX;
    private static double grabY;
    private static double feather = DEFAULT_FEATHER;
    /**
     * Last configured position seen; a change in the settings replaces any dragged position.
     */
    private static int configuredX;
    private static int configuredY;
    /**
     * Selected layer: the topmost kept layer when hiding above, the lowest kept layer when hiding
     * below.
     */
    private static int selectedY;
    /**
     * The frame on which pendingSlice was requested; it only takes priority while that same frame
     * is passed in.
     */
    private static CameraFrame pendingFrame;
    private static HeightSlice pendingSlice;

    private CameraHud() {
    }

    /**
     * @return true when the HUD consumed the pointer event.
     */
    public static boolean pointer(CameraFrame frame, CameraSettings settings,
            CameraControls controls, int displayX, int displayY, int button, boolean pressed, int wheel) {
        // When the HUD is not shown, any drag is dropped so a later release is not misread, and
        // false lets the event pass on.
        if (!available(frame, settings, controls)) {
            dragging = CameraHudLayout.Control.NONE;
            activeButton = -1;
            return false;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ScaledResolution resolution = new ScaledResolution(minecraft, minecraft.field_71443_c, minecraft.field_71440_d);
        CameraHudLayout layout = layout(settings.hud(), resolution.func_78326_a(), resolution.func_78328_b());
        // Converts display pixel coordinates to GUI coordinates so they can be compared against
        // the layout.
        double x = CameraPointerCapture.guiX(displayX, minecraft.field_71443_c, resolution.func_78326_a());
        double y = CameraPointerCapture.guiY(displayY, minecraft.field_71440_d, resolution.func_78328_b());
        // Runs before hit testing so the slice fields match the slice currently requested.
        HeightSlice slice = synchronize(frame, settings.navigation());
        // While a drag is active every event is consumed. Releasing the active button applies a
        // final update and ends the drag, a move (button -1) updates it, and other buttons are
        // swallowed.
        if (dragging != CameraHudLayout.Control.NONE) {
            if (button == activeButton && !pressed) {
                updateDrag(layout, x, y, frame, settings, controls, slice);
                dragging = CameraHudLayout.Control.NONE;
                activeButton = -1;
                return true;
            }
            if (button == -1) {
                updateDrag(layout, x, y, frame, settings, controls, slice);
                return true;
            }
            return true;
        }
        CameraHudLayout.Control hit = layout.hit(x, y);
        if (hit == CameraHudLayout.Control.NONE) {
            return false;
        }
        // Each wheel event moves the layer by exactly one, whatever the wheel amount. For example,
        // wheel 120 gives +1, then the result is clamped. Wheel events elsewhere on the panel are
        // consumed with no effect.
        if (wheel != 0) {
            if (hit == CameraHudLayout.Control.HEIGHT && slice.enabled()
                    && enabled(hit, settings, controls, frame)) {
                selectedY = clampLayer(selectedY + (wheel > 0 ? 1L : -1L), settings.navigation());
                request(frame, controls, currentSlice());
            }
            return true;
        }
        // Releases and moves over the panel with no drag active are not consumed.
        if (button < 0 || !pressed) {
            return false;
        }
        // Every press starts a PANEL pseudo-drag, so the matching release is captured here.
        // Non-left buttons do nothing more.
        activeButton = button;
        dragging = CameraHudLayout.Control.PANEL;
        if (button != 0) {
            return true;
        }
        // The grab offset keeps the same point of the header under the pointer while it is
        // dragged.
        if (hit == CameraHudLayout.Control.HEADER) {
            dragging = hit;
            grabX = x - layout.x;
            grabY = y - layout.y;
        } else if (hit == CameraHudLayout.Control.COLLAPSE) {
            collapsed = !collapsed;
        } else if (enabled(hit, settings, controls, frame)) {
            switch (hit) {
                case YAW_MINUS -> controls.rotate(-15, 0);
                case YAW_PLUS -> controls.rotate(15, 0);
                // The pitch step is clamped to the allowed range. For example, pitch 58 with max
                // 60 and PITCH_PLUS gives desired 63, clamped to 60, so it rotates by +2.
                case PITCH_MINUS, PITCH_PLUS -> {
                    double desired = frame.pose().pitchDegrees()
                            + (hit == CameraHudLayout.Control.PITCH_PLUS ? 5 : -5);
                    double pitch = CameraHudLayout.clamp(desired, settings.navigation().minPitch(),
                            settings.navigation().maxPitch());
                    controls.rotate(0, pitch - frame.pose().pitchDegrees());
                }
                // The two factors are reciprocals, so zooming out then in returns to the same
                // scale unless a clamp intervened.
                case ZOOM_MINUS -> zoom(frame, settings.navigation(), controls, 10.0 / 11.0);
                case ZOOM_PLUS -> zoom(frame, settings.navigation(), controls, 1.10);
                case RESET -> controls.resetView();
                case SLICE_TOGGLE -> request(frame, controls,
                        slice.enabled() ? HeightSlice.disabled() : currentSlice());
                // The new direction is sent at once only while slicing is on; otherwise it is kept
                // for the next time slicing is turned on.
                case SLICE_DIRECTION -> {
                    hideAbove = !hideAbove;
                    if (slice.enabled()) {
                        request(frame, controls, currentSlice());
                    }
                }
                // A press on a slider jumps the value to the pointer and starts dragging it.
                case HEIGHT, FEATHER -> {
                    if (slice.enabled()) {
                        dragging = hit;
                        updateDrag(layout, x, y, frame, settings, controls, slice);
                    }
                }
                default -> {
                }
            }
        }
        return true;
    }

    /**
     * Resets drag, owner, pending request and slice preferences. It leaves collapsed and the panel
     * position unchanged, and clearing sliceInitialized makes the next synchronize reseed
     * selectedY from the anchor.
     */
    public static void cancel() {
        dragging = CameraHudLayout.Control.NONE;
        activeButton = -1;
        ownerId = null;
        ownerEpoch = Long.MIN_VALUE;
        pendingFrame = null;
        pendingSlice = null;
        sliceInitialized = false;
        feather = DEFAULT_FEATHER;
        hideAbove = true;
        featheredCaps = false;
        lightCompensation = false;
    }

    public static void render(CameraFrame frame, CameraSettings settings, CameraControls controls) {
        if (!available(frame, settings, controls)) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ScaledResolution resolution = new ScaledResolution(minecraft, minecraft.field_71443_c, minecraft.field_71440_d);
        CameraHudLayout layout = layout(settings.hud(), resolution.func_78326_a(), resolution.func_78328_b());
        HeightSlice slice = synchronize(frame, settings.navigation());
        CameraSettings.Hud policy = settings.hud();
        // A shader program may be bound; the HUD draws with the fixed-function pipeline.
        boolean shaderPrograms = GLContext.getCapabilities().OpenGL20;
        // Saved so the finally block can rebind it after drawing with program 0.
        int previousProgram = shaderPrograms ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : 0;
        try (GlScope scope = new GlScope()) {
            if (shaderPrograms) {
                GL20.glUseProgram(0);
            }
            // Scissors drawing to the layout rectangle so nothing spills outside the panel.
            clip(layout, minecraft.field_71443_c, minecraft.field_71440_d,
                    resolution.func_78326_a(), resolution.func_78328_b());
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            // Translate and scale so the drawing calls below use unscaled panel units.
            GL11.glTranslated(layout.x, layout.y, 0);
            GL11.glScaled(layout.scale, layout.scale, 1);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // In slice-bar mode only the vertical bar is drawn; the finally block still restores
            // the program.
            if (layout.sliceBar) {
                renderSliceBar(minecraft.field_71466_p, frame, settings, controls);
                return;
            }
            rect(0, 0, CameraHudLayout.WIDTH, collapsed ? CameraHudLayout.HEADER_HEIGHT : CameraHudLayout.HEIGHT, policy.backgroundArgb());
            rect(0, 0, CameraHudLayout.WIDTH, CameraHudLayout.HEADER_HEIGHT, shade(policy.accentArgb(), 0.45));
            // Displayed zoom is pixels per world unit over the base rate. For example, scaledWidth
            // 400 and halfWidth 100 give 2 pixels per unit; with a base of 2 that reads 1.0x.
            double zoom = frame.scaledWidth()
                    / (2.0 * frame.projection().halfWidth())
                    / settings.navigation().basePixelsPerWorldUnit();
            text(minecraft.field_71466_p, String.format(Locale.ROOT, "相机 %.0f°/%.0f° %.1fx",
                    frame.pose().yawDegrees(), frame.pose().pitchDegrees(), zoom), 8, 5, policy.textArgb());
            text(minecraft.field_71466_p, collapsed ? "+" : "-", 178, 5, policy.textArgb());
            if (collapsed) {
                return;
            }

            button(minecraft.field_71466_p, 8, 23, 56, "左转", CameraHudLayout.Control.YAW_MINUS,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 68, 23, 56, "右转", CameraHudLayout.Control.YAW_PLUS,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 128, 23, 56, "重置", CameraHudLayout.Control.RESET,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 8, 43, 86, "俯角 -", CameraHudLayout.Control.PITCH_MINUS,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 98, 43, 86, "俯角 +", CameraHudLayout.Control.PITCH_PLUS,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 8, 63, 86, "缩小", CameraHudLayout.Control.ZOOM_MINUS,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 98, 63, 86, "放大", CameraHudLayout.Control.ZOOM_PLUS,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 8, 84, 70,
                    slice.enabled() ? "X光：开" : "X光：关", CameraHudLayout.Control.SLICE_TOGGLE,
                    settings, controls, frame);
            button(minecraft.field_71466_p, 82, 84, 102,
                    hideAbove ? "隐藏上方" : "隐藏下方", CameraHudLayout.Control.SLICE_DIRECTION,
                    settings, controls, frame);
            boolean canSlice = controls.supports(CameraControl.SLICE) && frame.sliceSupported();
            // With both bounds set, the label shows the inclusive kept range, with the exclusive
            // maximum minus one: minimumY 10 and maximumY 65 show 10..64. Otherwise it shows the
            // hidden side and the selected layer.
            String layer = slice.enabled() && slice.hasLower() && slice.hasUpper()
                    ? "保留Y" + slice.minimumY() + ".." + (slice.maximumY() - 1L)
                    : "隐藏Y" + (hideAbove ? ">" : "<") + selectedY;
            text(minecraft.field_71466_p, layer, 10, 104,
                    canSlice ? policy.textArgb() : disabledColor(policy.textArgb()));
            if (!frame.sliceSupported()) {
                rightText(minecraft.field_71466_p, "剖面不可用", 182, 104, disabledColor(policy.textArgb()));
            } else if (frame.sliceState() == SliceState.PREVIEW
                    || frame.sliceState() == SliceState.APPLYING
                    || frame.sliceState() == SliceState.RESTORING) {
                rightText(minecraft.field_71466_p, "剖面更新中", 182, 104, policy.textArgb());
            }
            // Span of the inclusive layer range. For example, min 0 and max 256 give span 255, and
            // selectedY 51 gives a fraction of 0.2. The span <= 0 check avoids dividing by zero
            // when the range holds one layer or none.
            double span = settings.navigation().sliceMaximumY() - 1.0
                    - settings.navigation().sliceMinimumY();
            slider(116, span <= 0 ? 0.0
                            : (selectedY - settings.navigation().sliceMinimumY()) / span,
                    policy.accentArgb(), canSlice && slice.enabled());
            text(minecraft.field_71466_p, String.format(Locale.ROOT, "微渐变 %.2f格", feather), 10, 135,
                    policy.textArgb());
            // The feather slider position is the feather divided by its full-scale value; slider
            // clamps anything above 1.
            slider(147, feather / SLIDER_MAX_FEATHER, policy.accentArgb(), canSlice && slice.enabled());
        } finally {
            if (shaderPrograms) {
                GL20.glUseProgram(previousProgram);
            }
        }
    }

    private static boolean available(CameraFrame frame, CameraSettings settings, CameraControls controls) {
        // Hidden when the checked option flag is set, when any argument is null, or when the panel
        // is off and the slice bar is either off or has no enabled slice to show.
        if (Minecraft.func_71410_x().field_71474_y.field_74319_N || frame == null || settings == null
                || controls == null
                || (!settings.hud().panelVisible()
                        && (!settings.hud().sliceBarVisible() || !frame.requestedSlice().enabled()))) {
            return false;
        }
        // A frame from a different owner or epoch discards all state from the previous one before
        // it is adopted.
        if (frame.ownerEpoch() != ownerEpoch || !frame.ownerId().equals(ownerId)) {
            cancel();
            ownerEpoch = frame.ownerEpoch();
            ownerId = frame.ownerId();
        }
        return true;
    }

    private static CameraHudLayout layout(CameraSettings.Hud policy, int width, int height) {
        // The configured position is applied only the first time or when the configuration
        // changes, so dragged positions otherwise persist.
        if (!positioned || configuredX != policy.panelX() || configuredY != policy.panelY()) {
            panelX = policy.panelX();
            panelY = policy.panelY();
            configuredX = policy.panelX();
            configuredY = policy.panelY();
            positioned = true;
        }
        CameraHudLayout layout = new CameraHudLayout(width, height, panelX, panelY, policy.panelWidth(),
                collapsed, !policy.panelVisible() && policy.sliceBarVisible(), policy.sliceDirectionVisible());
        // Stores the layout's position back, so any adjustment the layout makes carries into later
        // drags.
        panelX = layout.x;
        panelY = layout.y;
        return layout;
    }

    private static HeightSlice synchronize(CameraFrame frame, CameraSettings.Navigation navigation) {
        HeightSlice source = frame.requestedSlice();
        // While the same frame is shown, prefer the slice just requested over the frame's own request.
        HeightSlice slice = pendingSlice != null && frame == pendingFrame ? pendingSlice : source;
        // Once the frame changes or nothing is pending, the pending request is dropped and the
        // frame's own request wins.
        if (slice != pendingSlice) {
            pendingSlice = null;
            pendingFrame = null;
        }
        if (!sliceInitialized) {
            // Seeds the layer from the anchor height, floored: anchorY 64.7 gives 64, then it is
            // clamped.
            selectedY = clampLayer((long) Math.floor(frame.pose().anchorY()), navigation);
            sliceInitialized = true;
        }
        // Only an enabled slice overwrites the fields, so after slicing is switched off the last
        // direction, layer and feather are reused when it is switched back on.
        if (slice.enabled()) {
            hideAbove = slice.hasUpper();
            selectedY = clampLayer(
                    slice.hasUpper() ? slice.maximumY() - 1L : slice.minimumY(), navigation);
            feather = slice.featherWidth();
            featheredCaps = slice.featheredCaps();
            lightCompensation = slice.lightCompensation();
        }
        return slice;
    }

    /**
     * Clamps to the inclusive range [sliceMinimumY, sliceMaximumY - 1]. A long argument keeps the
     * wheel step from overflowing int. If the range is empty, Math.max applied last returns the
     * minimum.
     */
    private static int clampLayer(long value, CameraSettings.Navigation navigation) {
        return (int) Math.max(navigation.sliceMinimumY(),
                Math.min(navigation.sliceMaximumY() - 1L, value));
    }

    private static HeightSlice currentSlice() {
        // Hiding above passes selectedY + 1 (selectedY 40 gives below(41)). synchronize reads
        // maximumY() - 1 back, so the layer stays put across that round trip when maximumY is the
        // value passed here.
        return (hideAbove ? HeightSlice.below(selectedY + 1, feather)
                : HeightSlice.above(selectedY, feather))
                .withFeatheredCaps(featheredCaps)
                .withLightCompensation(lightCompensation);
    }

    /**
     * The slice is recorded before it is sent so the next synchronize on this frame displays it.
     */
    private static void request(CameraFrame frame, CameraControls controls, HeightSlice slice) {
        pendingFrame = frame;
        pendingSlice = slice;
        controls.requestSlice(slice);
    }

    private static void updateDrag(CameraHudLayout layout, double x, double y, CameraFrame frame,
            CameraSettings settings, CameraControls controls, HeightSlice slice) {
        // Header drags move the panel whether or not slicing is available.
        if (dragging == CameraHudLayout.Control.HEADER) {
            panelX = x - grabX;
            panelY = y - grabY;
            return;
        }
        if (!slice.enabled() || !frame.sliceSupported()
                || !controls.supports(CameraControl.SLICE)) {
            return;
        }
        if (dragging == CameraHudLayout.Control.HEIGHT) {
            long min = settings.navigation().sliceMinimumY();
            long max = settings.navigation().sliceMaximumY() - 1L;
            // The vertical bar maps the pointer's height and the panel slider maps its horizontal
            // position to a fraction.
            double fraction = layout.sliceBar ? layout.verticalFraction(y) : layout.sliderFraction(x);
            // For example, min 0, max 255 and fraction 0.5 give round(127.5) = 128.
            selectedY = clampLayer(Math.round(min + (max - min) * fraction), settings.navigation());
            request(frame, controls, currentSlice());
        } else if (dragging == CameraHudLayout.Control.FEATHER) {
            // Rounded to hundredths: fraction 0.333 gives 0.666 × 100 = 66.6, which rounds to 67
            // and becomes 0.67.
            feather = Math.round(layout.sliderFraction(x) * SLIDER_MAX_FEATHER * 100) / 100.0;
            request(frame, controls, currentSlice());
        }
    }

    private static void zoom(CameraFrame frame, CameraSettings.Navigation navigation,
            CameraControls controls, double factor) {
        // The current scale in pixels per world unit; the target scale is clamped and
        // controls.zoom receives the ratio. For example, current 2, factor 1.1 and maxScale 2.1
        // give a target of 2.1 and a ratio of 1.05.
        double current = frame.scaledWidth()
                / (2.0 * frame.projection().halfWidth());
        controls.zoom(CameraHudLayout.clamp(current * factor, navigation.minScale(),
                navigation.maxScale()) / current);
    }

    private static void renderSliceBar(FontRenderer font, CameraFrame frame,
            CameraSettings settings, CameraControls controls) {
        CameraSettings.Hud policy = settings.hud();
        rect(0, 0, 72, 220, policy.backgroundArgb());
        rect(0, 0, 72, CameraHudLayout.HEADER_HEIGHT, shade(policy.accentArgb(), 0.45));
        text(font, "X光", 8, 5, policy.textArgb());
        if (policy.sliceDirectionVisible()) {
            button(font, 4, 22, 64, hideAbove ? "隐藏上方" : "隐藏下方",
                    CameraHudLayout.Control.SLICE_DIRECTION, settings, controls, frame);
        }
        if (policy.sliceLabelVisible()) {
            text(font, "Y " + selectedY, 8, 44, policy.textArgb());
        }
        double span = settings.navigation().sliceMaximumY() - 1.0
                - settings.navigation().sliceMinimumY();
        // The track runs from y 64 to 204 and fills from the bottom. The handle is centred on the
        // top of the fill: fraction 0.5 fills from 134 and places the handle at 132.
        double fraction = span <= 0 ? 0 : (selectedY - settings.navigation().sliceMinimumY()) / span;
        boolean enabled = frame.sliceSupported() && controls.supports(CameraControl.SLICE);
        int tint = enabled ? policy.accentArgb() : disabledColor(policy.accentArgb());
        rect(34, 64, 4, 140, shade(tint, 0.35));
        rect(34, 204 - 140 * fraction, 4, 140 * fraction, shade(tint, 0.70));
        rect(26, 202 - 140 * fraction, 20, 4, tint);
    }

    private static boolean enabled(CameraHudLayout.Control control, CameraSettings settings,
            CameraControls controls, CameraFrame frame) {
        // Controls without an action, such as the header, fall to false.
        return switch (control) {
            case YAW_MINUS, YAW_PLUS -> settings.navigation().yaw() && controls.supports(CameraControl.YAW);
            case PITCH_MINUS, PITCH_PLUS -> settings.navigation().pitch()
                    && controls.supports(CameraControl.PITCH);
            case ZOOM_MINUS, ZOOM_PLUS -> settings.navigation().zoom()
                    && controls.supports(CameraControl.ZOOM);
            case RESET -> settings.navigation().reset() && controls.supports(CameraControl.RESET);
            case SLICE_TOGGLE, SLICE_DIRECTION, HEIGHT, FEATHER ->
                    frame.sliceSupported() && controls.supports(CameraControl.SLICE);
            default -> false;
        };
    }

    private static void button(FontRenderer font, int x, int y, int width, String label,
            CameraHudLayout.Control control, CameraSettings settings, CameraControls controls,
            CameraFrame frame) {
        boolean enabled = enabled(control, settings, controls, frame);
        int accent = settings.hud().accentArgb();
        rect(x, y, width, 16, shade(accent, enabled ? 0.50 : 0.18));
        // Centres the label horizontally inside the button.
        text(font, label, x + (width - font.func_78256_a(label)) / 2, y + 4,
                enabled ? settings.hud().textArgb() : disabledColor(settings.hud().textArgb()));
    }

    /**
     * A 172-wide track at x 10, with a fill and a 4-wide handle centred on the clamped fraction.
     */
    private static void slider(int y, double fraction, int color, boolean enabled) {
        fraction = CameraHudLayout.clamp(fraction, 0, 1);
        int tint = enabled ? color : disabledColor(color);
        rect(10, y + 5, 172, 4, shade(tint, 0.30));
        gradient(10, y + 5, 172 * fraction, 4, shade(tint, 0.60), tint);
        rect(10 + 172 * fraction - 2, y + 2, 4, 10, tint);
    }

    private static int disabledColor(int color) {
        return shade(color, 0.38);
    }

    /**
     * Scales each colour channel while keeping alpha: 0xFF804020 at 0.5 gives 0xFF402010.
     */
    private static int shade(int color, double factor) {
        return (color & 0xff000000)
                | ((int) (((color >>> 16) & 0xff) * factor) << 16)
                | ((int) (((color >>> 8) & 0xff) * factor) << 8)
                | (int) ((color & 0xff) * factor);
    }

    private static void text(FontRenderer font, String label, int x, int y, int color) {
        // Re-enables texturing because gradient turns it off for untextured quads.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        font.func_78276_b(label, x, y, color);
    }

    private static void rightText(FontRenderer font, String label, int right, int y, int color) {
        text(font, label, right - font.func_78256_a(label), y, color);
    }

    private static void rect(double x, double y, double width, double height, int color) {
        gradient(x, y, width, height, color, color);
    }

    private static void gradient(double x, double y, double width, double height, int left, int right) {
        // The left colour goes on the left edge's two vertices and the right colour on the right
        // edge's, giving a horizontal blend.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_QUADS);
        color(left);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(x, y + height);
        color(right);
        GL11.glVertex2d(x + width, y + height);
        GL11.glVertex2d(x + width, y);
        GL11.glEnd();
    }

    private static void color(int argb) {
        // Unpacks ARGB; the unsigned shift by 24 keeps alpha in 0..255 even when the top bit is
        // set.
        GL11.glColor4f(((argb >>> 16) & 0xff) / 255f, ((argb >>> 8) & 0xff) / 255f,
                (argb & 0xff) / 255f, (argb >>> 24) / 255f);
    }

    private static void clip(CameraHudLayout layout, int displayWidth, int displayHeight,
            int guiWidth, int guiHeight) {
        // Converts GUI units to display pixels. Floor and ceil widen the box to cover partly
        // covered pixels. The y values are flipped because the scissor origin is the bottom-left
        // corner.
        int x = (int) Math.floor(layout.x * displayWidth / guiWidth);
        int right = (int) Math.ceil((layout.x + layout.width) * displayWidth / guiWidth);
        int y = (int) Math.floor((guiHeight - layout.y - layout.height) * displayHeight / guiHeight);
        int top = (int) Math.ceil((guiHeight - layout.y) * displayHeight / guiHeight);
        // Intersects with any scissor already active so the HUD never draws outside it.
        if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) {
            IntBuffer previous = BufferUtils.createIntBuffer(4);
            GL11.glGetInteger(GL11.GL_SCISSOR_BOX, previous);
            x = Math.max(x, previous.get(0));
            y = Math.max(y, previous.get(1));
            right = Math.min(right, previous.get(0) + previous.get(2));
            top = Math.min(top, previous.get(1) + previous.get(3));
        }
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // Width and height are clamped to zero when the intersection is empty.
        GL11.glScissor(x, y, Math.max(0, right - x), Math.max(0, top - y));
    }
}
