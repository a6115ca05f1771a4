/*
 * Surface view that hands each touch-down to the renderer on the GL thread, after first letting
 * the activity try to show an interstitial. Other actions, and every touch before a renderer is
 * set, go to GLSurfaceView's default handling.
 */
package com.torvavel.pianotapsmash;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class MeinGLSurfaceView extends GLSurfaceView
{
    /**
     * Set only through the setRenderer overload below, and null until then.
     */
    private MeinRenderer mRenderer;

    public MeinGLSurfaceView(Context context)
    {
        super(context);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if (event != null)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (mRenderer != null)
                {
                    // The runnable keeps this tap's coordinates for when it runs on the GL thread.
                    final float x=event.getX(), y=event.getY();
                    MainActivity.showNewInterstitial();
                    queueEvent(new Runnable(){
                        @Override
                        public void run() {mRenderer.touch(x, y); }});

                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }


    // Keeps the renderer for touch handling.
    public void setRenderer(MeinRenderer renderer)
    {
        mRenderer = renderer;
        super.setRenderer(renderer);
    }
}
