package com.torvavel.pianotapsmash;

/**
 * Short-lived effect whose lifetime is checked through isAlive; once isAlive returns false it
 * stays false, because nothing sets alive back to true.
 */
public class Anim extends GameObject {
    private float dim=1;
    private boolean alive;
    private long time;
    private int type;

    public Anim(float x, float y, float z, float width, float height,int type) {
        this.x = x; this.y = y; this.z = z; this.width = width; this.height = height;
        this.type=type;
        time = System.nanoTime();
        alive = true;
    }

    public float getDim() {return dim;}
    public void setDim(float dim) {this.dim = dim;}

    // Stays true until more than the given number of milliseconds have passed since creation.
    public boolean isAlive(int lifetime) {
        long elapsed = (System.nanoTime() - time) / 1000000;
        if (elapsed > lifetime) alive = false;
        return alive;
    }

    public int getType() {return type;}
}
