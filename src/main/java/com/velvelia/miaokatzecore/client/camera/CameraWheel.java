/*
 * Turns an accumulated scroll-wheel delta into a multiplicative zoom factor of 1.1 raised to a
 * scaled exponent, optionally clamped by the navigation policy's zoom limit.
 */
package com.velvelia.miaokatzecore.client.camera;

/** Shared wheel-delta conversion for camera navigation. */
final class CameraWheel {

   private CameraWheel() {
   }

   /** Converts one accumulated wheel delta into an exponential zoom factor. */
   static double factor(int delta, CameraSettings.Navigation policy, boolean unitNotches) {
      // Because && binds tighter than ||, this means NOTCH, or AUTO when the caller reports unit
      // notches. LEGACY_120, and AUTO without unit notches, both divide the delta by 120.
      boolean notch = policy.wheelDeltaUnit() == CameraSettings.Navigation.WheelDeltaUnit.NOTCH
            || policy.wheelDeltaUnit() == CameraSettings.Navigation.WheelDeltaUnit.AUTO
                  && unitNotches;
      // For example, a legacy delta of 240 at sensitivity 1 gives exponent 2, so the factor is
      // 1.1² = 1.21.
      double exponent = delta / (notch ? 1.0 : 120.0) * policy.wheelSensitivity();
      double limit = policy.wheelZoomLimit();
      if (Double.isFinite(limit)) {
         // Clamping the exponent to ±log(limit)/log(1.1) keeps the returned factor between 1/limit
         // and limit.
         double maximumExponent = Math.log(limit) / Math.log(1.1);
         exponent = Math.max(-maximumExponent, Math.min(maximumExponent, exponent));
      }
      return Math.pow(1.1, exponent);
   }
}
