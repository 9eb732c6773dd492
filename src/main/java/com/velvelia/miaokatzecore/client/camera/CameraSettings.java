/*
 * Holds the client camera configuration as one immutable snapshot made of render, input, HUD and
 * navigation groups, plus a GUI policy and a height slice. Each group is a separate immutable
 * value with its own nested builder. The top-level builder starts every part from that part's
 * builder defaults, so a caller only sets what differs. Setters check their arguments as they are
 * called, throwing NullPointerException for null references and IllegalArgumentException for
 * out-of-range numbers, so no build() method does any checking of its own. legacy() maps the older
 * flat WorldCameras.Options into this grouped model.
 */
package com.velvelia.miaokatzecore.client.camera;

import com.velvelia.miaokatzecore.api.camera.HeightSlice;
import com.velvelia.miaokatzecore.client.camera.WorldCameras.GuiPolicy;
import com.velvelia.miaokatzecore.client.camera.WorldCameras.MovementPolicy;

import java.util.Objects;

/** Immutable composition of the camera subsystem's independent client concerns. */
public final class CameraSettings {

   /**
    * Copied from the builder once, at construction. Builder setters replace references rather than
    * changing the objects they point to, so later builder calls never reach an instance that has
    * already been built.
    */
   private final Render render;
   private final Input input;
   private final Hud hud;
   private final Navigation navigation;
   private final GuiPolicy guiPolicy;
   private final HeightSlice slice;

   /**
    * Private, so the only way to get an instance is through Builder.build().
    */
   private CameraSettings(Builder builder) {
      this.render = builder.render;
      this.input = builder.input;
      this.hud = builder.hud;
      this.navigation = builder.navigation;
      this.guiPolicy = builder.guiPolicy;
      this.slice = builder.slice;
   }

   /**
    * Returns a new builder already filled with defaults, so builder().build() gives a complete
    * settings object.
    */
   public static Builder builder() {
      return new Builder();
   }

   public Render render() {
      return this.render;
   }

   public Input input() {
      return this.input;
   }

   public Hud hud() {
      return this.hud;
   }

   public Navigation navigation() {
      return this.navigation;
   }

   public GuiPolicy guiPolicy() {
      return this.guiPolicy;
   }

   public HeightSlice slice() {
      return this.slice;
   }

   /** Converts the legacy flat options into the current capability-owned model. */
   public static CameraSettings legacy(WorldCameras.Options options, GuiPolicy guiPolicy) {
      // A null options object fails here with NullPointerException. A null guiPolicy also fails,
      // later, in Builder.guiPolicy.
      java.util.Objects.requireNonNull(options, "options");
      // Only render and input are filled from options, and even there renderPlayerBody and
      // exclusiveKeyboard stay false because Options does not supply them. HUD, navigation and
      // slice keep the builder defaults.
      return builder()
            .render(Render.builder().hideHand(options.hideHand).disableFog(options.disableFog)
                  .disableCull(options.disableCull)
                  .disableVanillaFrustum(options.disableVanillaFrustum)
                  .build())
            .input(Input.builder().consumeHotbarScroll(options.consumeHotbarScroll)
                  .blockDebugReloads(options.blockDebugReloads).movement(options.movement)
                  .freeCursor(options.freeCursor).build())
            .guiPolicy(guiPolicy).build();
   }

   /** Mutable builder for an immutable client-side presentation-policy snapshot. */
   public static final class Builder {
      /**
       * Each part starts as its own builder's default value. An untouched builder therefore yields
       * a SUSPEND GUI policy, HeightSlice.disabled(), and default render, input, HUD and
       * navigation groups.
       */
      private Render render = Render.builder().build();
      private Input input = Input.builder().build();
      private Hud hud = Hud.builder().build();
      private Navigation navigation = Navigation.builder().build();
      private GuiPolicy guiPolicy = GuiPolicy.SUSPEND;
      private HeightSlice slice = HeightSlice.disabled();

      /**
       * Like every setter on this builder, this rejects null with a NullPointerException named
       * after the field, and returns this so calls can be chained.
       */
      public Builder render(Render value) {
         this.render = java.util.Objects.requireNonNull(value, "render");
         return this;
      }

      public Builder input(Input value) {
         this.input = java.util.Objects.requireNonNull(value, "input");
         return this;
      }

      public Builder hud(Hud value) {
         this.hud = java.util.Objects.requireNonNull(value, "hud");
         return this;
      }

      public Builder navigation(Navigation value) {
         this.navigation = java.util.Objects.requireNonNull(value, "navigation");
         return this;
      }

      public Builder guiPolicy(GuiPolicy value) {
         this.guiPolicy = java.util.Objects.requireNonNull(value, "guiPolicy");
         return this;
      }

      public Builder slice(HeightSlice value) {
         this.slice = java.util.Objects.requireNonNull(value, "slice");
         return this;
      }

      /**
       * Can be called more than once. Each call makes a new CameraSettings that holds the same
       * part objects the builder holds at that moment.
       */
      public CameraSettings build() {
         return new CameraSettings(this);
      }
   }

   /** Render visibility and culling policy. */
   public static final class Render {
      /**
       * All five flags are false unless they are set, because the builder leaves its booleans at
       * the Java default.
       */
      private final boolean hideHand;
      private final boolean disableFog;
      private final boolean disableCull;
      private final boolean disableVanillaFrustum;
      private final boolean renderPlayerBody;

      private Render(Builder builder) {
         this.hideHand = builder.hideHand;
         this.renderPlayerBody = builder.renderPlayerBody;
         this.disableFog = builder.disableFog;
         this.disableCull = builder.disableCull;
         this.disableVanillaFrustum = builder.disableVanillaFrustum;
      }

      public static Builder builder() {
         return new Builder();
      }

      public boolean renderPlayerBody() {
         return this.renderPlayerBody;
      }

      public boolean hideHand() {
         return this.hideHand;
      }

      public boolean disableFog() {
         return this.disableFog;
      }

      public boolean disableCull() {
         return this.disableCull;
      }

      public boolean disableVanillaFrustum() {
         return this.disableVanillaFrustum;
      }

      /** Render-policy builder. */
      public static final class Builder {
         private boolean hideHand;
         private boolean disableFog;
         private boolean disableCull;
         private boolean disableVanillaFrustum;
         private boolean renderPlayerBody;

         /**
          * Not set by legacy(), so converted settings always have this false.
          */
         public Builder renderPlayerBody(boolean value) {
            this.renderPlayerBody = value;
            return this;
         }

         public Builder hideHand(boolean value) {
            this.hideHand = value;
            return this;
         }

         public Builder disableFog(boolean value) {
            this.disableFog = value;
            return this;
         }

         public Builder disableCull(boolean value) {
            this.disableCull = value;
            return this;
         }

         public Builder disableVanillaFrustum(boolean value) {
            this.disableVanillaFrustum = value;
            return this;
         }

         public Render build() {
            return new Render(this);
         }
      }
   }

   /** Input ownership and local movement policy. */
   public static final class Input {
      /**
       * Flags default to false and movement defaults to MovementPolicy.NONE, as set up in the
       * builder.
       */
      private final boolean consumeHotbarScroll;
      private final boolean blockDebugReloads;
      private final boolean freeCursor;
      private final boolean exclusiveKeyboard;
      private final MovementPolicy movement;

      private Input(Builder builder) {
         this.consumeHotbarScroll = builder.consumeHotbarScroll;
         this.blockDebugReloads = builder.blockDebugReloads;
         this.freeCursor = builder.freeCursor;
         this.exclusiveKeyboard = builder.exclusiveKeyboard;
         this.movement = builder.movement;
      }

      public static Builder builder() {
         return new Builder();
      }

      public boolean consumeHotbarScroll() {
         return this.consumeHotbarScroll;
      }

      public boolean blockDebugReloads() {
         return this.blockDebugReloads;
      }

      public boolean freeCursor() {
         return this.freeCursor;
      }

      public boolean exclusiveKeyboard() {
         return this.exclusiveKeyboard;
      }

      public MovementPolicy movement() {
         return this.movement;
      }

      /** Input-policy builder. */
      public static final class Builder {
         private boolean consumeHotbarScroll;
         private boolean blockDebugReloads;
         private boolean freeCursor;
         private boolean exclusiveKeyboard;
         /**
          * Starts at NONE, and the setter below refuses null, so movement() never returns null.
          */
         private MovementPolicy movement = MovementPolicy.NONE;

         public Builder consumeHotbarScroll(boolean value) {
            this.consumeHotbarScroll = value;
            return this;
         }

         public Builder blockDebugReloads(boolean value) {
            this.blockDebugReloads = value;
            return this;
         }

         public Builder freeCursor(boolean value) {
            this.freeCursor = value;
            return this;
         }

         public Builder exclusiveKeyboard(boolean value) {
            this.exclusiveKeyboard = value;
            return this;
         }

         public Builder movement(MovementPolicy value) {
            this.movement = java.util.Objects.requireNonNull(value, "movement");
            return this;
         }

         public Input build() {
            return new Input(this);
         }
      }
   }

   /** HUD and crosshair presentation policy. */
   public static final class Hud {
      /** Crosshair disposition while a camera session owns the view. */
      public enum Crosshair { KEEP, HIDDEN }

      /**
       * Only panelWidth is range-checked. Position and colour fields accept any int value.
       */
      private final Crosshair crosshair;
      private final boolean panelVisible;
      private final boolean sliceBarVisible;
      private final boolean sliceDirectionVisible;
      private final boolean sliceLabelVisible;
      private final int panelX;
      private final int panelY;
      private final int panelWidth;
      private final int backgroundArgb;
      private final int accentArgb;
      private final int textArgb;

      private Hud(Builder builder) {
         this.crosshair = builder.crosshair;
         this.panelVisible = builder.panelVisible;
         this.sliceBarVisible = builder.sliceBarVisible;
         this.sliceDirectionVisible = builder.sliceDirectionVisible;
         this.sliceLabelVisible = builder.sliceLabelVisible;
         this.panelX = builder.panelX;
         this.panelY = builder.panelY;
         this.panelWidth = builder.panelWidth;
         this.backgroundArgb = builder.backgroundArgb;
         this.accentArgb = builder.accentArgb;
         this.textArgb = builder.textArgb;
      }

      public static Builder builder() {
         return new Builder();
      }

      public Crosshair crosshair() {
         return this.crosshair;
      }

      public boolean panelVisible() {
         return this.panelVisible;
      }

      public boolean sliceBarVisible() {
         return this.sliceBarVisible;
      }

      public boolean sliceDirectionVisible() {
         return this.sliceDirectionVisible;
      }

      public boolean sliceLabelVisible() {
         return this.sliceLabelVisible;
      }

      public int panelX() {
         return this.panelX;
      }

      public int panelY() {
         return this.panelY;
      }

      public int panelWidth() {
         return this.panelWidth;
      }

      public int backgroundArgb() {
         return this.backgroundArgb;
      }

      public int accentArgb() {
         return this.accentArgb;
      }

      public int textArgb() {
         return this.textArgb;
      }

      /** HUD-policy builder. */
      public static final class Builder {
         /**
          * Defaults: the crosshair is kept, the panel and slice bar are hidden, the slice
          * direction and label are shown, and the panel sits at (12, 12) and is 192 wide.
          */
         private Crosshair crosshair = Crosshair.KEEP;
         private boolean panelVisible;
         private boolean sliceBarVisible;
         private boolean sliceDirectionVisible = true;
         private boolean sliceLabelVisible = true;
         private int panelX = 12;
         private int panelY = 12;
         private int panelWidth = 192;
         /**
          * Colours are packed as 0xAARRGGBB. The background's alpha byte 0xE8 (232 of 255) leaves
          * it slightly see-through, while the accent and text colours use alpha 0xFF and are fully
          * opaque.
          */
         private int backgroundArgb = 0xE81B2029;
         private int accentArgb = 0xFF65C6C2;
         private int textArgb = 0xFFF1F4F8;

         public Builder crosshair(Crosshair value) {
            this.crosshair = java.util.Objects.requireNonNull(value, "crosshair");
            return this;
         }

         public Builder panelVisible(boolean value) {
            this.panelVisible = value;
            return this;
         }

         public Builder sliceBarVisible(boolean value) {
            this.sliceBarVisible = value;
            return this;
         }

         public Builder sliceDirectionVisible(boolean value) {
            this.sliceDirectionVisible = value;
            return this;
         }

         public Builder sliceLabelVisible(boolean value) {
            this.sliceLabelVisible = value;
            return this;
         }

         /**
          * Sets both coordinates together, with no range check, so negative or very large values
          * are stored as given.
          */
         public Builder panelPosition(int x, int y) {
            this.panelX = x;
            this.panelY = y;
            return this;
         }

         /**
          * Zero and negative widths throw, so panelWidth() is always at least 1.
          */
         public Builder panelWidth(int value) {
            if (value <= 0) {
               throw new IllegalArgumentException("panelWidth must be positive");
            }
            this.panelWidth = value;
            return this;
         }

         public Builder backgroundArgb(int value) {
            this.backgroundArgb = value;
            return this;
         }

         public Builder accentArgb(int value) {
            this.accentArgb = value;
            return this;
         }

         public Builder textArgb(int value) {
            this.textArgb = value;
            return this;
         }

         public Hud build() {
            return new Hud(this);
         }
      }
   }

   /** Mouse, wheel, zoom, and viewing-height navigation contract. */
   public static final class Navigation {
      /** Scroll-wheel zoom convention. */
      public enum WheelZoom { CTRL, DIRECT, DIRECT_EXCEPT_ALT }

      /** Wheel-delta unit convention. */
      public enum WheelDeltaUnit {
         LEGACY_120, NOTCH, AUTO
      }

      /**
       * Numeric limits are checked when the builder setter is called. The values read here are
       * therefore either the builder defaults or values that passed those checks.
       */
      private final boolean pan;
      private final boolean yaw;
      private final boolean pitch;
      private final boolean zoom;
      private final boolean reset;
      private final int panButton;
      private final int rotateButton;
      private final int rotateKey;
      private final double rotationDegreesPerPixel;
      private final double rotationClickThreshold;
      private final WheelZoom wheelZoom;
      private final WheelDeltaUnit wheelDeltaUnit;
      private final double wheelSensitivity;
      private final double wheelZoomLimit;
      private final boolean panExcludesControl;
      private final boolean rotateExcludesControl;
      private final double minPitch;
      private final double maxPitch;
      private final double minScale;
      private final double maxScale;
      private final double basePixelsPerWorldUnit;
      private final int sliceMinimumY;
      private final int sliceMaximumY;

      private Navigation(Builder builder) {
         this.pan = builder.pan;
         this.yaw = builder.yaw;
         this.pitch = builder.pitch;
         this.zoom = builder.zoom;
         this.reset = builder.reset;
         this.panButton = builder.panButton;
         this.rotateButton = builder.rotateButton;
         this.rotateKey = builder.rotateKey;
         this.rotationDegreesPerPixel = builder.rotationDegreesPerPixel;
         this.rotationClickThreshold = builder.rotationClickThreshold;
         this.wheelZoom = builder.wheelZoom;
         this.wheelDeltaUnit = builder.wheelDeltaUnit;
         this.wheelSensitivity = builder.wheelSensitivity;
         this.wheelZoomLimit = builder.wheelZoomLimit;
         this.panExcludesControl = builder.panExcludesControl;
         this.rotateExcludesControl = builder.rotateExcludesControl;
         this.minPitch = builder.minPitch;
         this.maxPitch = builder.maxPitch;
         this.minScale = builder.minScale;
         this.maxScale = builder.maxScale;
         this.basePixelsPerWorldUnit = builder.basePixelsPerWorldUnit;
         this.sliceMinimumY = builder.sliceMinimumY;
         this.sliceMaximumY = builder.sliceMaximumY;
      }

      public static Builder builder() {
         return new Builder();
      }

      public boolean pan() {
         return this.pan;
      }

      public boolean yaw() {
         return this.yaw;
      }

      public boolean pitch() {
         return this.pitch;
      }

      public boolean zoom() {
         return this.zoom;
      }

      public boolean reset() {
         return this.reset;
      }

      public int panButton() {
         return this.panButton;
      }

      public int rotateButton() {
         return this.rotateButton;
      }

      public int rotateKey() {
         return this.rotateKey;
      }

      public double rotationDegreesPerPixel() {
         return this.rotationDegreesPerPixel;
      }

      public double rotationClickThreshold() {
         return this.rotationClickThreshold;
      }

      public WheelZoom wheelZoom() {
         return this.wheelZoom;
      }

      public WheelDeltaUnit wheelDeltaUnit() {
         return this.wheelDeltaUnit;
      }

      public double wheelSensitivity() {
         return this.wheelSensitivity;
      }

      public double wheelZoomLimit() {
         return this.wheelZoomLimit;
      }

      public boolean panExcludesControl() {
         return this.panExcludesControl;
      }

      public boolean rotateExcludesControl() {
         return this.rotateExcludesControl;
      }

      public double minPitch() {
         return this.minPitch;
      }

      public double maxPitch() {
         return this.maxPitch;
      }

      public double minScale() {
         return this.minScale;
      }

      public double maxScale() {
         return this.maxScale;
      }

      public double basePixelsPerWorldUnit() {
         return this.basePixelsPerWorldUnit;
      }

      public int sliceMinimumY() {
         return this.sliceMinimumY;
      }

      public int sliceMaximumY() {
         return this.sliceMaximumY;
      }

      /** Navigation-policy builder. */
      public static final class Builder {
         private boolean pan;
         private boolean yaw;
         private boolean pitch;
         private boolean zoom;
         private boolean reset;
         /**
          * The mouse button defaults (pan 2, rotate -1) lie inside the accepted range of -1
          * through 15. rotateKey defaults to 0, the lowest accepted key.
          */
         private int panButton = 2;
         private int rotateButton = -1;
         private int rotateKey;
         private double rotationDegreesPerPixel = 0.35;
         private double rotationClickThreshold;
         private WheelZoom wheelZoom = WheelZoom.CTRL;
         private WheelDeltaUnit wheelDeltaUnit = WheelDeltaUnit.LEGACY_120;
         private double wheelSensitivity = 1.0;
         /**
          * Positive infinity makes CameraWheel.factor skip its clamp, so wheel zoom has no limit
          * by default.
          */
         private double wheelZoomLimit = Double.POSITIVE_INFINITY;
         private boolean panExcludesControl;
         private boolean rotateExcludesControl;
         /**
          * Default pitch is limited to -89..89 and scale to 0.4..128. Both ranges satisfy the
          * strict ordering that pitchRange and scaleRange enforce.
          */
         private double minPitch = -89;
         private double maxPitch = 89;
         private double minScale = 0.4;
         private double maxScale = 128;
         private double basePixelsPerWorldUnit = 16;
         /**
          * Half-open range [0, 256), so the default covers 256 heights. sliceRange requires min <
          * max.
          */
         private int sliceMinimumY;
         private int sliceMaximumY = 256;

         public Builder pan(boolean value) {
            this.pan = value;
            return this;
         }

         public Builder yaw(boolean value) {
            this.yaw = value;
            return this;
         }

         public Builder pitch(boolean value) {
            this.pitch = value;
            return this;
         }

         public Builder zoom(boolean value) {
            this.zoom = value;
            return this;
         }

         public Builder reset(boolean value) {
            this.reset = value;
            return this;
         }

         /**
          * Accepts -1 through 15. For example, 16 or -2 throws.
          */
         public Builder panButton(int button) {
            if (button < -1 || button >= 16) {
               throw new IllegalArgumentException("Invalid pan button");
            }
            this.panButton = button;
            return this;
         }

         /**
          * The button and key are validated and stored together. The button must be in -1..15 and
          * the key in 0..255, and one bad value rejects both.
          */
         public Builder rotateDrag(int button, int requiredKey) {
            if (button < -1 || button >= 16 || requiredKey < 0 || requiredKey >= 256) {
               throw new IllegalArgumentException("Invalid rotation binding");
            }
            this.rotateButton = button;
            this.rotateKey = requiredKey;
            return this;
         }

         /**
          * Must be finite and greater than zero. NaN, infinity, 0 and negative values all throw.
          */
         public Builder rotationDegreesPerPixel(double value) {
            positive(value, "rotationDegreesPerPixel");
            this.rotationDegreesPerPixel = value;
            return this;
         }

         /** Maximum logical pointer travel still treated as a click. */
         public Builder rotationClickThreshold(double logicalPixels) {
            // A threshold of zero is allowed here, unlike the strictly positive values checked
            // through positive(). It still must not be NaN or infinite.
            finite(logicalPixels, "rotationClickThreshold");
            if (logicalPixels < 0) {
               throw new IllegalArgumentException("Negative rotationClickThreshold");
            }
            this.rotationClickThreshold = logicalPixels;
            return this;
         }

         public Builder wheelZoom(WheelZoom value) {
            this.wheelZoom = java.util.Objects.requireNonNull(value, "wheelZoom");
            return this;
         }

         public Builder wheelDeltaUnit(WheelDeltaUnit value) {
            this.wheelDeltaUnit = java.util.Objects.requireNonNull(value, "wheelDeltaUnit");
            return this;
         }

         /**
          * Scales the wheel exponent in CameraWheel.factor. For example, 2.0 doubles the zoom
          * exponent taken from each delta.
          */
         public Builder wheelSensitivity(double value) {
            positive(value, "wheelSensitivity");
            this.wheelSensitivity = value;
            return this;
         }

         public Builder wheelZoomLimit(double value) {
            // positive() also rejects infinity, so once this setter is used the unclamped default
            // can only come back with a fresh builder.
            positive(value, "wheelZoomLimit");
            // CameraWheel turns the limit into a maximum exponent of log(limit)/log(1.1). A limit
            // of 1 would give 0, which allows no zoom at all. For example, a limit of 2 allows an
            // exponent of about ±7.27.
            if (value <= 1) {
               throw new IllegalArgumentException("wheelZoomLimit must exceed one");
            }
            this.wheelZoomLimit = value;
            return this;
         }

         public Builder panExcludesControl(boolean value) {
            this.panExcludesControl = value;
            return this;
         }

         public Builder rotateExcludesControl(boolean value) {
            this.rotateExcludesControl = value;
            return this;
         }

         /**
          * Both ends must be finite and strictly ordered. Equal values such as (30, 30) throw.
          */
         public Builder pitchRange(double minimum, double maximum) {
            finite(minimum, "minPitch");
            finite(maximum, "maxPitch");
            if (minimum >= maximum) {
               throw new IllegalArgumentException("minPitch must be below maxPitch");
            }
            this.minPitch = minimum;
            this.maxPitch = maximum;
            return this;
         }

         /**
          * Both ends must be finite and above zero, with minimum strictly below maximum. For
          * example, (0, 4) throws because 0 is not positive.
          */
         public Builder scaleRange(double minimum, double maximum) {
            positive(minimum, "minScale");
            positive(maximum, "maxScale");
            if (minimum >= maximum) {
               throw new IllegalArgumentException("minScale must be below maxScale");
            }
            this.minScale = minimum;
            this.maxScale = maximum;
            return this;
         }

         public Builder basePixelsPerWorldUnit(double value) {
            positive(value, "basePixelsPerWorldUnit");
            this.basePixelsPerWorldUnit = value;
            return this;
         }

         /**
          * Half-open: maxExclusive is not part of the range. For example, (64, 64) is empty and
          * throws, while (64, 65) covers the single height 64.
          */
         public Builder sliceRange(int minInclusive, int maxExclusive) {
            if (minInclusive >= maxExclusive) {
               throw new IllegalArgumentException("Empty slice control range");
            }
            this.sliceMinimumY = minInclusive;
            this.sliceMaximumY = maxExclusive;
            return this;
         }

         public Navigation build() {
            return new Navigation(this);
         }
      }
   }

   /**
    * Rejects NaN and both infinities with a message that names the field.
    */
   private static void finite(double value, String name) {
      if (!Double.isFinite(value)) {
         throw new IllegalArgumentException(name + " must be finite");
      }
   }

   private static void positive(double value, String name) {
      // The finiteness check runs first because NaN fails every comparison, so NaN would slip past
      // the value <= 0 test below.
      finite(value, name);
      if (value <= 0) {
         throw new IllegalArgumentException(name + " must be positive");
      }
   }
}
