/*
 * Runs a tap-the-falling-notes game on the GL thread. onSurfaceCreated builds one textured unit
 * quad, one shader program and the textures, and onSurfaceChanged sets the camera. onDrawFrame
 * then draws one of three screens, chosen by the static statplaying and the field result: the
 * playing song, the result, or the 30-tile menu, with the smash animations on top. touch turns a
 * pixel into a ray through the near and far depth and tests it against quads, so the matrices and
 * viewport from onSurfaceChanged must exist first. A finished song turns its hits into 0 to 3
 * stars, kept in MainActivity's static fields; every sound goes through the one static
 * MediaPlayer.
 */
package com.torvavel.pianotapsmash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the menu, the falling notes of the song being played and the result, and handles the
 * touches that the view queues on the GL thread. What the activity reads is kept static.
 */
public class MeinRenderer implements GLSurfaceView.Renderer {

    /**
     * True from a tile tap until endSong or stopSong; picks what onDrawFrame draws and what touch
     * tests.
     */
    public static boolean statplaying;
    /**
     * Songs finished since the last reset; endSong adds one, and the first touch made while it
     * equals adlimit sets it back to 0.
     */
    public static int adsongs;
    public static int adlimit = 3;
    /**
     * Set true by stopSong, and by playSound whenever MediaPlayer.create gives no player.
     */
    public static boolean mpstopped = true;
    public static MediaPlayer mp;
    // Set by the back key on the UI thread, handled on the GL thread.
    private static volatile boolean backPressed;

    // The camera looks from z=2 at z=0, where the screen shows y from -2 to 2.
    private static final float TILE = 0.36f, NOTE = 0.3f, TOP = 2.3f, FALL = 0.015f, SWING = 0.004f;
    /**
     * Centres and size of the share and rate buttons on the result screen; touch tests the same
     * values that showResult draws.
     */
    static final float BUTTON_Y = -1.4f, SHARE_X = -0.5f, RATE_X = 0.5f, BUTTON_W = 0.8f, BUTTON_H = 0.4f;
    // Frames between two notes.
    private static final int NOTE_FRAMES = 40;
    // Tints by pitch: c, d, e, f, g, a, b.
    private static final float[][] COLORS = {{1, 0.2f, 0.2f, 1}, {1, 0.6f, 0.1f, 1}, {1, 1, 0.2f, 1},
            {0.3f, 0.9f, 0.3f, 1}, {0.2f, 0.8f, 1, 1}, {0.4f, 0.4f, 1, 1}, {0.8f, 0.4f, 1, 1}};
    private static final float[] WHITE = {1, 1, 1, 1};

    private final Context context;
    private final String[] songs;
    private final Random random = new Random();
    /**
     * Only width and height of viewport are ever set, so its x and y stay 0 from the array's
     * creation, as unProject expects.
     */
    final float[] projectionMatrix = new float[16];
    final float[] viewMatrix = new float[16];
    final int[] viewport = new int[4];
    /**
     * Projection times view, recomputed only in onSurfaceChanged; draw multiplies it by each
     * quad's model matrix.
     */
    private final float[] vpMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private FloatBuffer quad;
    private int mvpHandle, colorHandle, frameHandle;
    private int texTile, texStar, texSmash, texShare, texRate;
    private final int[] texNote = new int[2];

    /**
     * song is the 1-based tile number, next the index of the next note to drop, frames the frames
     * counted since the song began.
     */
    private int song, next, frames, hits, earned;
    private String[] songNotes;
    /**
     * True from endSong until a tap on the result screen misses both buttons.
     */
    boolean result;
    final List<Pnote> notes = new ArrayList<>();
    private final List<Anim> anims = new ArrayList<>();
    private final List<Star> stars = new ArrayList<>();

    /**
     * Tile i plays line i-1 of the songs text, so that text needs a line for each of the 30 tiles.
     */
    public MeinRenderer(Context context) {
        this.context = context;
        songs = RawResourceReader.readTextFileFromRawResource(context, R.raw.songs).split("\n");
        statplaying = false;
    }

    /**
     * Only sets the flag; the song is stopped at the next onDrawFrame, so the stop runs on the GL
     * thread like touch and drawing.
     */
    public static void notifyBackPressed() {
        backPressed = true;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.15f, 1);
        // Blending lets the textures' alpha show what lies behind, e.g. the smash drawn over a
        // note.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A unit quad as a strip: x, y, z, then the texture's u, v.
        float[] data = {-0.5f, -0.5f, 0, 0, 1, 0.5f, -0.5f, 0, 1, 1, -0.5f, 0.5f, 0, 0, 0, 0.5f, 0.5f, 0, 1, 0};
        // A direct buffer in native byte order, which glVertexAttribPointer needs when it reads
        // from client memory.
        quad = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(data);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, R.raw.vertex_shader));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, R.raw.fragment_shader));
        // Attribute locations take effect only at link time, so they are bound before
        // glLinkProgram; the pointers below use the same 0 and 1.
        GLES20.glBindAttribLocation(program, 0, "a_Position");
        GLES20.glBindAttribLocation(program, 1, "a_TexCoordinate");
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        mvpHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        colorHandle = GLES20.glGetUniformLocation(program, "u_Color");
        frameHandle = GLES20.glGetUniformLocation(program, "u_Frame");
        // Both attributes read the same buffer with a stride of 20 bytes (5 floats); starting at
        // float 3 skips x, y and z to reach u and v.
        quad.position(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 20, quad);
        GLES20.glEnableVertexAttribArray(0);
        quad.position(3);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 20, quad);
        GLES20.glEnableVertexAttribArray(1);
        texTile = texture(R.drawable.tile);
        texStar = texture(R.drawable.star);
        texSmash = texture(R.drawable.smash);
        texShare = texture(R.drawable.share);
        texRate = texture(R.drawable.rate);
        texNote[0] = texture(R.drawable.note_low);
        texNote[1] = texture(R.drawable.note_high);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewport[2] = width;
        viewport[3] = height;
        float ratio = (float) width / height;
        // Near plane 1, far plane 10. The plane z=0 lies 2 from the eye, so it spans twice the
        // near-plane extents: y from -2 to 2, and at 480×800 (ratio 0.6) x from -1.2 to 1.2.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1, 10);
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Handled before choosing a screen, so a stopped song is not drawn once more this frame.
        if (backPressed) {
            backPressed = false;
            if (statplaying) stopSong();
        }
        if (statplaying) play();
        else if (result) showResult();
        else for (int i = 1; i <= 30; i++) {
            draw(texTile, tileX(i), tileY(i), 0, TILE, TILE, WHITE, 0, 1);
            int tileStars = getStars(i);
            // Stars go at x offsets (k-1)*0.1, so three stars sit at -0.1, 0 and 0.1 around the
            // tile centre.
            for (int k = 0; k < tileStars; k++)
                draw(texStar, tileX(i) + (k - 1) * 0.1f, tileY(i) - 0.1f, 0, 0.1f, 0.1f, WHITE, 0, 1);
        }
        // Smash animations are drawn over whichever screen is shown; each grows by 0.03 per frame
        // and is dropped once isAlive(300) is false.
        for (Iterator<Anim> it = anims.iterator(); it.hasNext(); ) {
            Anim a = it.next();
            if (!a.isAlive(300)) {it.remove(); continue;}
            a.setDim(a.getDim() + 0.03f);
            draw(texSmash, a.x, a.y, a.z, a.width * a.getDim(), a.height * a.getDim(), COLORS[a.getType()], 0, 1);
        }
    }

    // The view calls this on the GL thread with the touch in pixels.
    public void touch(float x, float y) {
        // Any touch, even one that hits nothing, resets the count once it has reached adlimit.
        if (adsongs == adlimit) adsongs = 0;
        // Window depth 0 is the near plane and 1 the far plane, so the ray runs from the touch
        // into the scene.
        Ray ray = new Ray(unProject(x, y, 0), unProject(x, y, 1));
        if (statplaying) {
            // Notes are tested oldest first, and the return after a hit means one tap smashes at
            // most one note.
            for (Iterator<Pnote> it = notes.iterator(); it.hasNext(); ) {
                Pnote p = it.next();
                if (hit(ray, p.x, p.y, p.z, p.width, p.height)) {
                    it.remove();
                    hits++;
                    // The note's name, such as "c4", is looked up as a raw resource name.
                    playSound(p.getNote());
                    anims.add(new Anim(p.x, p.y, p.z, p.width, p.height, p.getcol()));
                    return;
                }
            }
        } else if (result) {
            // On the result screen, share keeps the screen and rate keeps it too; any other tap
            // leaves it for the menu.
            if (hit(ray, SHARE_X, BUTTON_Y, 0, BUTTON_W, BUTTON_H)) MainActivity.share(earned, context);
            else if (rateShown() && hit(ray, RATE_X, BUTTON_Y, 0, BUTTON_W, BUTTON_H)) {
                MainActivity.rateApp();
                MainActivity.storeVote();
            } else result = false;
        } else {
            for (int i = 1; i <= 30; i++) {
                if (hit(ray, tileX(i), tileY(i), 0, TILE, TILE)) {
                    song = i;
                    // Trims the line and splits it on runs of spaces, so extra spaces make no
                    // empty notes.
                    songNotes = songs[i - 1].trim().split(" +");
                    next = frames = hits = 0;
                    statplaying = true;
                    return;
                }
            }
        }
    }

    // A new note every NOTE_FRAMES frames; the notes fall and swing, and one that leaves the bottom is missed.
    private void play() {
        // Because of the &&, frames only counts while notes are left, and a note drops at frames
        // 0, 40, 80 and so on.
        if (next < songNotes.length && frames++ % NOTE_FRAMES == 0) {
            String n = songNotes[next++];
            // A start x in [-0.5, 0.5); the octave digit minus '4' and the letter's index in
            // "cdefgab" are passed on, e.g. "e4" gives 0 and 2.
            notes.add(new Pnote(random.nextFloat() - 0.5f, TOP, 0, NOTE, NOTE, n, n.charAt(1) - '4', "cdefgab".indexOf(n.charAt(0))));
        }
        for (Iterator<Pnote> it = notes.iterator(); it.hasNext(); ) {
            Pnote p = it.next();
            // At 0.015 per frame a note takes about 307 frames to fall from 2.3 to below -2.3,
            // where it counts as missed.
            p.y -= FALL;
            p.update(SWING);
            if (p.y < -TOP) it.remove();
            else draw(texNote[p.getType()], p.x, p.y, p.z, p.width, p.height, COLORS[p.getcol()], p.getFrame(), 12);
        }
        // The song ends only once every note has dropped and no note is left to smash or miss.
        if (next == songNotes.length && notes.isEmpty()) endSong();
    }

    private void endSong() {
        int total = songNotes.length;
        // Integer thresholds: every hit gives 3, at least 75% gives 2, at least 50% gives 1. With
        // 12 notes, 9 hits gives 36 >= 36, so 2; 6 hits gives 12 >= 12, so 1.
        earned = hits == total ? 3 : hits * 4 >= total * 3 ? 2 : hits * 2 >= total ? 1 : 0;
        // Only a better result is stored, so a weaker replay never lowers a tile's stars.
        if (earned > getStars(song)) {
            setStars(song, earned);
            MainActivity.storeStars(song);
        }
        // Called only on a finished song; stopSong does not count it.
        MainActivity.storeVotesongs();
        adsongs++;
        statplaying = false;
        result = true;
        stars.clear();
        // Stars are centred 0.5 apart: 3 stars give x of -0.5, 0 and 0.5, and 2 stars give -0.25
        // and 0.25.
        for (int k = 0; k < earned; k++) stars.add(new Star((k - (earned - 1) / 2f) * 0.5f, 0.8f, 0, 0.4f, 0.4f));
    }

    // The earned stars appear one by one: each big with its sound, then at normal size.
    private void showResult() {
        // Each star starts big at 1.5 with its sound on its first visit and shrinks to 1 once
        // isAlive(400) is false. The break stops after any star not yet shrunk, so the next one
        // waits its turn.
        for (Star s : stars) {
            if (!s.getTimeset()) {
                s.setTime(System.nanoTime());
                s.setTimeset(true);
                s.setBig(true);
                s.setDim(1.5f);
            }
            if (!s.getPlayed()) {
                playSound("star");
                s.setPlayed(true);
            }
            if (s.getBig() && !s.isAlive(400)) {
                s.setBig(false);
                s.setDim(1);
                s.setDrawn(true);
            }
            draw(texStar, s.x, s.y, s.z, s.width * s.getDim(), s.height * s.getDim(), WHITE, 0, 1);
            if (!s.getDrawn()) break;
        }
        draw(texShare, SHARE_X, BUTTON_Y, 0, BUTTON_W, BUTTON_H, WHITE, 0, 1);
        if (rateShown()) draw(texRate, RATE_X, BUTTON_Y, 0, BUTTON_W, BUTTON_H, WHITE, 0, 1);
    }

    /**
     * Stops without releasing, so mp stays in place; any exception from stop is ignored and the
     * song still ends.
     */
    private void stopSong() {
        if (mp != null) {
            try {mp.stop();}
            catch (Exception e) {}
        }
        mpstopped = true;
        notes.clear();
        anims.clear();
        statplaying = false;
    }

    private void playSound(String name) {
        // The old player is released before it is replaced, so only one exists at a time.
        if (mp != null) mp.release();
        mp = MediaPlayer.create(context, context.getResources().getIdentifier(name, "raw", context.getPackageName()));
        mpstopped = mp == null;
        if (mp != null) mp.start();
    }

    private static boolean rateShown() {
        // The rate button shows only before a vote is stored and from the third finished song on.
        return !MainActivity.vote && MainActivity.votesongs >= 3;
    }

    // Song i keeps its stars in MainActivity's field stars<i>.
    private static int getStars(int i) {
        // The field must be a public static int; a missing one becomes an IllegalStateException.
        try {return MainActivity.class.getField("stars" + i).getInt(null);}
        catch (ReflectiveOperationException e) {throw new IllegalStateException(e);}
    }

    private static void setStars(int i, int value) {
        try {MainActivity.class.getField("stars" + i).setInt(null, value);}
        catch (ReflectiveOperationException e) {throw new IllegalStateException(e);}
    }

    // Tiles 1..30, five in a row.
    static float tileX(int i) {return ((i - 1) % 5 - 2) * 0.44f;}
    /**
     * Row is (i-1)/5 in integer maths, from 0 to 5, so y goes from 1.1 down to -1.1; tile 7 sits
     * at row 1, column 1, which gives x -0.44 and y 0.66.
     */
    static float tileY(int i) {return (2.5f - (i - 1) / 5) * 0.44f;}

    private float[] unProject(float x, float y, float winZ) {
        float[] p = new float[4];
        // Touch y counts from the top, while GL window y counts from the bottom, hence the flip;
        // the result is divided by w.
        GLU.gluUnProject(x, viewport[3] - y, winZ, viewMatrix, 0, projectionMatrix, 0, viewport, 0, p, 0);
        return new float[]{p[0] / p[3], p[1] / p[3], p[2] / p[3]};
    }

    // Whether the ray meets one of the two triangles of the quad at x, y, z.
    private static boolean hit(Ray ray, float x, float y, float z, float width, float height) {
        // Corners a, b, c, d run counter-clockwise; the triangles a-b-c and a-c-d cover the quad.
        float[] a = {x - width / 2, y - height / 2, z}, b = {x + width / 2, y - height / 2, z};
        float[] c = {x + width / 2, y + height / 2, z}, d = {x - width / 2, y + height / 2, z};
        return intersects(ray, new Triangle(a, b, c)) || intersects(ray, new Triangle(a, c, d));
    }

    // Ray-triangle intersection: the ray's plane crossing, then its parametric place in the triangle.
    static boolean intersects(Ray ray, Triangle t) {
        float[] u = Vector.minus(t.V1, t.V0), v = Vector.minus(t.V2, t.V0);
        float[] n = Vector.crossProduct(u, v);
        // A degenerate triangle has no normal; a ray parallel to its plane gives b near 0; both
        // count as misses.
        if (Vector.length(n) == 0) return false;
        float[] dir = Vector.minus(ray.P1, ray.P0);
        float b = Vector.dot(n, dir);
        if (Math.abs(b) < 1e-7f) return false;
        float r = -Vector.dot(n, Vector.minus(ray.P0, t.V0)) / b;
        // r < 0 means the plane lies behind P0. r has no upper bound, so points beyond P1 still
        // count.
        if (r < 0) return false;
        float[] w = Vector.minus(Vector.addition(ray.P0, Vector.scalarProduct(r, dir)), t.V0);
        float uu = Vector.dot(u, u), uv = Vector.dot(u, v), vv = Vector.dot(v, v);
        float wu = Vector.dot(w, u), wv = Vector.dot(w, v), den = uv * uv - uu * vv;
        // s and q are the point's coordinates along u and v; it is inside when both are
        // non-negative and sum to at most 1.
        float s = (uv * wv - vv * wu) / den, q = (uv * wu - uu * wv) / den;
        return s >= 0 && q >= 0 && s + q <= 1;
    }

    private void draw(int texture, float x, float y, float z, float width, float height, float[] color, int frame, int frameCount) {
        Matrix.setIdentityM(modelMatrix, 0);
        // Translation comes before scaling, so the unit quad becomes width by height around x, y,
        // z.
        Matrix.translateM(modelMatrix, 0, x, y, z);
        Matrix.scaleM(modelMatrix, 0, width, height, 1);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(colorHandle, 1, color, 0);
        // Passes the frame index and the width of one frame as a fraction of the texture, e.g.
        // 1/12 for notes.
        GLES20.glUniform2f(frameHandle, frame, 1f / frameCount);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int shader(int type, int resourceId) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, RawResourceReader.readTextFileFromRawResource(context, resourceId));
        GLES20.glCompileShader(shader);
        return shader;
    }

    private int texture(int resourceId) {
        int[] handle = new int[1];
        GLES20.glGenTextures(1, handle, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the bitmap's pixel size instead of scaling it for screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D has already copied the pixels to GL, so the bitmap can be recycled.
        bitmap.recycle();
        return handle[0];
    }
}
