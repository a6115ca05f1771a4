/*
 * Static three-component vector math on float arrays that reads only indexes 0 to 2, so longer
 * arrays are read only in part. Every method that returns an array builds a new one and leaves its
 * inputs unchanged.
 */
package com.torvavel.pianotapsmash;

public class Vector {
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    public static float dot(float[] left, float[] right) {
        return ((left[X] * right[X]) + (left[Y] * right[Y]) + (left[Z] * right[Z]));
    }

    public static float[] minus(float[] m1, float[] m2) {
        return new float[]{m1[X] - m2[X], m1[Y] - m2[Y], m1[Z] - m2[Z]};
    }
    public static float[] addition(float[] m1, float[] m2) {
        return new float[]{m1[X] + m2[X], m1[Y] + m2[Y], m1[Z] + m2[Z]};
    }
    public static float[] scalarProduct(float c, float[] m) {
        return new float[]{m[X] * c, m[Y] * c, m[Z] * c};
    }
    public static float[] crossProduct(float vec1[], float vec2[]) {
        // Example: (1,0,0) × (0,1,0) gives (0,0,1); swapping the arguments negates the result.
        return new float[] {
                vec1[Y] * vec2[Z] - vec1[Z] * vec2[Y],
                vec1[Z] * vec2[X] - vec1[X] * vec2[Z],
                vec1[X] * vec2[Y] - vec1[Y] * vec2[X]
        };
    }

    public static float length(float[] m) {
        return (float) Math.abs(Math.sqrt((m[X] * m[X]) + (m[Y] * m[Y]) + (m[Z] * m[Z])));
    }

}
