/*
 * Three vertices V0, V1 and V2, stored as the given array references without copying.
 */
package com.torvavel.pianotapsmash;

public class Triangle {

    public Triangle(float[] V0, float[] V1, float[] V2) {
        this.V0 = V0;
        this.V1 = V1;
        this.V2 = V2;
    }

    public float[] V0;
    public float[] V1;
    public float[] V2;
}
