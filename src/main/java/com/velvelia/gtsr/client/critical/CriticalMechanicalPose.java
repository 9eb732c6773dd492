/*
 * Turns a material's animation into a 4×4 column-major affine matrix for a block. It uses the
 * current frame's cached context when one exists and an uncached computation otherwise.
 */
package com.velvelia.gtsr.client.critical;

import com.google.gson.JsonObject;

final class CriticalMechanicalPose {
    private CriticalMechanicalPose() {}

    static double[] matrix(JsonObject animation, double phase, double seconds, String mode) {
        CriticalContinuousMotion.Context context = CriticalAnimation.currentContext();
        double[] affine = context == null
                ? CriticalAnimation.affineUncached(animation, phase, seconds, mode)
                : context.affine(animation, phase, seconds, mode);
        // Translation becomes t + c − L·c with c = (0.5, 0.5, 0.5); a uniform 2× scale gives L·c =
        // 1, so each axis moves by −0.5.
        double[] result = affine.clone();
        // Shift the translation so the linear part pivots around the block centre.
        for (int row = 0; row < 3; row++)
            result[12 + row] = affine[12 + row] + 0.5
                    - 0.5 * (result[row] + result[4 + row] + result[8 + row]);
        result[15] = 1.0;
        return result;
    }
}
