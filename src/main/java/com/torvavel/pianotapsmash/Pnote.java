/*
 * Note object that holds its note string, type and color, sways left and right around its starting
 * x, and cycles through twelve animation frames timed by the system clock. Its first direction is
 * random.
 */
package com.torvavel.pianotapsmash;

import java.util.Random;

public class Pnote extends GameObject{

    private String note;
    private int type;
    private int color;
    private long time;
    private int frame;

    /**
     * Half-width of the sway: x turns after moving 0.18 past its start, or after passing ±0.6.
     */
    private float dxnote = 0.18f;
    private float xfirst;
    private boolean left;


    public Pnote(float x, float y, float z, float width, float height,String note, int type, int color) {
        this.x = x; this.y = y; this.z = z; this.width = width; this.height = height;
        xfirst= x;
        this.note=note;
        this.type=type;
        this.color=color;
        left=getRandomBoolean();

        time = System.nanoTime();

    }

    // Advances the animation frame (0..11) every 200 ms.
    public int getFrame(){
        long elapsed = (System.nanoTime() - time) / 1000000;
        if (elapsed > 200) {
            if (frame < 11) frame++;
            else frame = 0;
            time = System.nanoTime();
        }
        return frame;
    }

    public void update(float speed) {
        // Example with xfirst 0, speed 0.05 and left true: x goes 0.05, 0.10, 0.15, 0.20, then
        // 0.20 ≥ 0.18 flips left and x drops to 0.15; turns can overshoot by up to one step.
        if(x<xfirst+dxnote&&left&&x<0.6f) {x+=speed;}
        else if(x>=xfirst+dxnote&&left||x>0.6f&&left) {left=false;x-=speed;}
        else if(x>xfirst-dxnote&&!left&&x>-0.6f) {x-=speed;}
        else if(x<=xfirst-dxnote&&!left||x<-0.6f&&!left) {left=true;x+=speed;}
    }

    public float updateX(float speed) {
        update(speed);
        return x;
    }

    public boolean getleft(){return left;}

    public String getNote(){return note;}

    public int getType(){return type;}

    public int getcol(){return color;}

    public boolean getRandomBoolean() {
        Random random = new Random();
        return random.nextBoolean();
    }



}
