package com.torvavel.pianotapsmash;

/**
 * A timed star. isAlive works like Anim's, but the reference time can be moved with setTime.
 */
public class Star extends GameObject {
    private float dim=1;
    private boolean alive;
    private long time;
    private boolean big;
    private boolean drawn;
    private boolean timeset;
    private boolean played;

    public Star(float x, float y, float z, float width, float height) {
        this.x = x; this.y = y; this.z = z; this.width = width; this.height = height;
        time = System.nanoTime();
        alive = true;
        big=false;
        drawn=false;
        timeset=false;
        played=false;
    }

    public float getDim() {return dim;}
    public void setDim(float dim) {this.dim = dim;}

    // Stays true until more than the given number of milliseconds have passed since the stored time.
    public boolean isAlive(int lifetime) {
        long elapsed = (System.nanoTime() - time) / 1000000;
        if (elapsed > lifetime) alive = false;
        return alive;
    }

    public boolean getBig() {return big;}
    public void setBig(boolean b) {this.big = b;}

    public boolean getDrawn() {return drawn;}
    public void setDrawn(boolean d) {this.drawn = d;}


    public boolean getTimeset() {return timeset;}
    public void setTimeset(boolean d) {this.timeset = d;}

    /**
     * Moving the time only extends isAlive's window while alive is still true; it never makes a
     * star alive again.
     */
    public void setTime(long t) {this.time = t;}



    public boolean getPlayed() {return played;}
    public void setPlayed(boolean d) {this.played = d;}

}
