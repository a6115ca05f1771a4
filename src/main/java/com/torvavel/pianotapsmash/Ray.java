/*
 * Pair of points P0 and P1; the constructor stores the given arrays without copying them.
 */
package com.torvavel.pianotapsmash;

public class Ray {

    public Ray(float[] P0, float[] P1) {
        this.P0 = P0;
        this.P1 = P1;
    }
    public float[] P0;
    public float[] P1;


}
