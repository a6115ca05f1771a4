/*
 * Hosts the game's GL view and keeps app-wide state in static fields that renderer code reads and
 * writes. onCreate loads thirty star counts and the vote data from the "highscore" preferences.
 * Then, only if OpenGL ES 2.0 is available, it builds the renderer, shows the surface view and
 * sets up a child-directed interstitial that reloads after each close. The static helpers save
 * those values, open the store page, share a star message and show the interstitial; they rely on
 * onCreate having set context and prefs first. Lifecycle callbacks pause or release the renderer's
 * media player and the GL thread.
 */
package com.torvavel.pianotapsmash;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    /**
     * Null when ES 2.0 is missing, which is why onResume and onPause test it before use.
     */
    private MeinGLSurfaceView mGLSurfaceView;

    /**
     * Static so showNewInterstitial can reach it. It is assigned only on the ES 2.0 path, and the
     * surface view calls showNewInterstitial only once a renderer is set, which happens on that
     * same path.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Set in onCreate and again by each storeStars call; storeVotesongs and storeVote use it as it
     * is.
     */
    public static SharedPreferences prefs;
    /**
     * Each starsN mirrors the preference key "starsN", for N from 1 to 30, and is read in onCreate
     * with 0 as the default. storeStars writes the field's current value back, so change the field
     * before calling it.
     */
    public static int stars1;
    public static int stars2;
    public static int stars3;
    public static int stars4;
    public static int stars5;
    public static int stars6;
    public static int stars7;
    public static int stars8;
    public static int stars9;
    public static int stars10;
    public static int stars11;
    public static int stars12;
    public static int stars13;
    public static int stars14;
    public static int stars15;
    public static int stars16;
    public static int stars17;
    public static int stars18;
    public static int stars19;
    public static int stars20;
    public static int stars21;
    public static int stars22;
    public static int stars23;
    public static int stars24;
    public static int stars25;
    public static int stars26;
    public static int stars27;
    public static int stars28;
    public static int stars29;
    public static int stars30;

    /**
     * Saved under "votesongs"; storeVotesongs adds one and saves.
     */
    public static int votesongs;
    /**
     * Saved under "vote"; false until storeVote sets it to true.
     */
    public static boolean vote;
    /**
     * Application context, kept statically so the static helpers can use it any time after
     * onCreate.
     */
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        prefs = context.getSharedPreferences("highscore", Context.MODE_PRIVATE);
        // Missing keys read as 0, so on a fresh install every count starts at zero.
        stars1=prefs.getInt("stars1",0);stars2=prefs.getInt("stars2",0);stars3=prefs.getInt("stars3",0);stars4=prefs.getInt("stars4",0);
        stars5=prefs.getInt("stars5",0);stars6=prefs.getInt("stars6",0);stars7=prefs.getInt("stars7",0);stars8=prefs.getInt("stars8",0);
        stars9=prefs.getInt("stars9",0);stars10=prefs.getInt("stars10",0);stars11=prefs.getInt("stars11",0);stars12=prefs.getInt("stars12",0);
        stars13=prefs.getInt("stars13",0);stars14=prefs.getInt("stars14",0);stars15=prefs.getInt("stars15",0);stars16=prefs.getInt("stars16",0);
        stars17=prefs.getInt("stars17",0);stars18=prefs.getInt("stars18",0);stars19=prefs.getInt("stars19",0);stars20=prefs.getInt("stars20",0);
        stars21=prefs.getInt("stars21",0);stars22=prefs.getInt("stars22",0);stars23=prefs.getInt("stars23",0);stars24=prefs.getInt("stars24",0);
        stars25=prefs.getInt("stars25",0);stars26=prefs.getInt("stars26",0);stars27=prefs.getInt("stars27",0);stars28=prefs.getInt("stars28",0);
        stars29=prefs.getInt("stars29",0);stars30=prefs.getInt("stars30",0);

        votesongs=prefs.getInt("votesongs", 0);
        vote=prefs.getBoolean("vote", false);


        mGLSurfaceView = new MeinGLSurfaceView(this);

        // Check if the system supports OpenGL ES 2.0.
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
        // lower 16, so 0x20000 is 2.0 and any later version, such as 0x30000, also passes.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {
            // Request an OpenGL ES 2.0 compatible context.
            mGLSurfaceView.setEGLContextClientVersion(2);
            // Set the renderer.
            mGLSurfaceView.setRenderer(new MeinRenderer(this));
            // The same extras and request flags are built again in onAdClosed, so a change here
            // must be made there too.
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);

            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000" ) ;
            // interstitial
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest adRequest = new AdRequest.Builder() .addNetworkExtrasBundle(AdMobAdapter.class, extras) .tagForChildDirectedTreatment(true) .build();
            // Loading starts now so the ad can be ready by the time showNewInterstitial checks
            // isLoaded.
            mInterstitialAd.loadAd(adRequest);

            // reload after the ad is closed
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    Bundle extras = new Bundle();
                    extras.putBoolean("is_designed_for_families", true);
                    AdRequest adRequest = new AdRequest.Builder() .addNetworkExtrasBundle(AdMobAdapter.class, extras) .tagForChildDirectedTreatment(true) .build();
                    mInterstitialAd.loadAd(adRequest);
                }
            });
            // Set only on this path; on the other path the activity has no content view.
            setContentView(mGLSurfaceView);
        } else {
            // This is where you could create an OpenGL ES 1.x compatible
            // renderer if you wanted to support both ES 1 and ES 2.
            // Without a renderer the view has no render thread to resume or pause.
            mGLSurfaceView = null;
            return;
        }

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // statplaying is a renderer flag; while it is set, the back key is passed to the renderer
        // instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && MeinRenderer.statplaying) {
            MeinRenderer.notifyBackPressed();
            // super.onKeyDown is skipped for this press, so the activity's default back handling
            // does not run.
            return false;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }


    public static void storeStars(int id)
    {
        // Reopens the same "highscore" preferences as onCreate; context must already be set.
        prefs = context.getSharedPreferences("highscore", Context.MODE_PRIVATE);
        // An id outside 1 to 30 falls through every branch and writes nothing. commit writes
        // synchronously on the calling thread.
        if(id==1)
        {
            prefs.edit().putInt("stars1", stars1).commit();
        }
        else if(id==2)
        {
            prefs.edit().putInt("stars2", stars2).commit();
        }
        else if(id==3)
        {
            prefs.edit().putInt("stars3", stars3).commit();
        }
        else if(id==4)
        {
            prefs.edit().putInt("stars4", stars4).commit();
        }
        else if(id==5)
        {
            prefs.edit().putInt("stars5", stars5).commit();
        }
        else if(id==6)
        {
            prefs.edit().putInt("stars6", stars6).commit();
        }
        else if(id==7)
        {
            prefs.edit().putInt("stars7", stars7).commit();
        }
        else if(id==8)
        {
            prefs.edit().putInt("stars8", stars8).commit();
        }
        else if(id==9)
        {
            prefs.edit().putInt("stars9", stars9).commit();
        }
        else if(id==10)
        {
            prefs.edit().putInt("stars10", stars10).commit();
        }
        else if(id==11)
        {
            prefs.edit().putInt("stars11", stars11).commit();
        }
        else if(id==12)
        {
            prefs.edit().putInt("stars12", stars12).commit();
        }
        else if(id==13)
        {
            prefs.edit().putInt("stars13", stars13).commit();
        }
        else if(id==14)
        {
            prefs.edit().putInt("stars14", stars14).commit();
        }
        else if(id==15)
        {
            prefs.edit().putInt("stars15", stars15).commit();
        }
        else if(id==16)
        {
            prefs.edit().putInt("stars16", stars16).commit();
        }
        else if(id==17)
        {
            prefs.edit().putInt("stars17", stars17).commit();
        }
        else if(id==18)
        {
            prefs.edit().putInt("stars18", stars18).commit();
        }
        else if(id==19)
        {
            prefs.edit().putInt("stars19", stars19).commit();
        }
        else if(id==20)
        {
            prefs.edit().putInt("stars20", stars20).commit();
        }
        else if(id==21)
        {
            prefs.edit().putInt("stars21", stars21).commit();
        }
        else if(id==22)
        {
            prefs.edit().putInt("stars22", stars22).commit();
        }
        else if(id==23)
        {
            prefs.edit().putInt("stars23", stars23).commit();
        }
        else if(id==24)
        {
            prefs.edit().putInt("stars24", stars24).commit();
        }
        else if(id==25)
        {
            prefs.edit().putInt("stars25", stars25).commit();
        }
        else if(id==26)
        {
            prefs.edit().putInt("stars26", stars26).commit();
        }
        else if(id==27)
        {
            prefs.edit().putInt("stars27", stars27).commit();
        }
        else if(id==28)
        {
            prefs.edit().putInt("stars28", stars28).commit();
        }
        else if(id==29)
        {
            prefs.edit().putInt("stars29", stars29).commit();
        }
        else if(id==30)
        {
            prefs.edit().putInt("stars30", stars30).commit();
        }
    }

    public static void storeVotesongs()
    {
        // Incremented before saving, so after the call the stored value equals the field.
        votesongs++;
        prefs.edit().putInt("votesongs", votesongs).commit();
    }
    public static void storeVote()
    {
        vote=true;
        prefs.edit().putBoolean("vote", vote).commit();
    }

    public static void rateApp()
    {
        // A store app handles the market scheme when one is installed.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because context is the application context, and starting an activity from a
        // non-activity context requires a new task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void showNewInterstitial() {
    // Show the ad if it's ready.
        if(MeinRenderer.adsongs==MeinRenderer.adlimit){
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }

    }


    public static void share(int star, Context context)
    {
        String text=" ";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Only 1, 2 or 3 produce a message; any other value leaves the text as a single space
        // before the link.
        if(star==1){text="I have one star in Piano Tap Smash!!!";}
        else if(star==2){text="I have two stars in Piano Tap Smash!!!";}
        else if(star==3){text="I have three stars in Piano Tap Smash!!!";}
        sendIntent.putExtra(Intent.EXTRA_TEXT, text + " Check it out at: https://play.google.com/store/apps/details?id=com.torvavel.pianotapsmash");
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }


    @Override
    protected void onResume() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        super.onResume();
        if (mGLSurfaceView != null) {
            // Restarts the GL render thread that onPause stopped.
            mGLSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        super.onPause();
        // Pauses the music only when the renderer has not already stopped it. Any exception from
        // pause is swallowed so the lifecycle call still completes.
        if(!MeinRenderer.mpstopped) {
            if(MeinRenderer.mp!=null) {
                try{MeinRenderer.mp.pause();}
                catch(Exception e){}
            }
        }
        if (mGLSurfaceView != null) {
            // Pauses the render thread so it stops drawing while the activity is hidden.
            mGLSurfaceView.onPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Releases the player and clears the static reference, so renderer code sees null and must
        // create a new player. If release throws, the reference is kept.
        if(MeinRenderer.mp!=null) {
            try{MeinRenderer.mp.release();MeinRenderer.mp=null;}
            catch(Exception e){}
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Same release as in onStop, for a player that is still set when the activity is
        // destroyed.
        if(MeinRenderer.mp!=null) {
            try{MeinRenderer.mp.release();MeinRenderer.mp=null;}
            catch(Exception e){}
        }
    }

}
