/*
 * Shared math helpers: an identity Matrix constant, a degree-to-radian factor, and in-place
 * rotation of an integer Point about the origin.
 */
package com.evrinex.formIt.util;

import android.graphics.Matrix;
import android.graphics.Point;

public class MathHelper {
    public final static Matrix IDENTITY_MATRIX = new Matrix();
    public static final double degreesToRadians = Math.PI / 180;
    /**
     * Rotate aPoint by aDegrees
     *
     * @param aPoint
     * @param aDegrees
     */
    public static void rotatePoint(Point aPoint, float aDegrees) {
        double angle = aDegrees * degreesToRadians;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double x = aPoint.x;
        double y = aPoint.y;

        // Standard 2D rotation about the origin; with Android's y-down screen axes, positive
        // degrees turn clockwise on screen.
        double xPrimal = x * cos - y * sin;
        double yPrimal = x * sin + y * cos;

        // The int cast truncates toward zero, so (10,0) at 90° gives (6e-16, 10) and becomes
        // (0,10), while (1,1) at 45° becomes (0,1).
        aPoint.set((int)xPrimal, (int)yPrimal);
    }
}
