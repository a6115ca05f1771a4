package com.torvavel.pianotapsmash;

/**
 * What every drawn object has: its place and its size.
 */
public class GameObject {
    public float x;
    public float y;
    public float z;
    public float width;
    public float height;
}
