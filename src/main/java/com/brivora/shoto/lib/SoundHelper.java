/*
 * Wraps a SoundPool as one lazily created shared instance that loads two short sounds and plays
 * them at the system stream's current volume. getInstance builds the pool and starts both loads,
 * the load-complete listener records finished sample ids in mLoaded, and play sounds only an id
 * already recorded there. playSuccess and playTap first check a user preference, and destroy
 * releases the pool so the next getInstance builds a new one.
 */
package com.brivora.shoto.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.util.PreferencesUtil;

import java.util.HashSet;
import java.util.Set;

public class SoundHelper extends SoundPool {

    // soundpool for simple playing sounds.
    private static SoundHelper instance;
    /**
     * Holds the sample id returned by load; assigned only inside getInstance.
     */
    private static int SUCCESS_SOUND_ID;
    private static int TAP_SOUND_ID = 1;

    private Context mContext;
    private Set<Integer> mLoaded;

    public SoundHelper(int max, Context context) {
        // Stream type 1 is the value of AudioManager.STREAM_SYSTEM, the same stream whose volume
        // play reads; source quality is passed as 0.
        this(max, 1, 0, context);
    }

    public SoundHelper(int max, int streamType, int srcQuality, Context context) {
        super(max, streamType, srcQuality);
        mContext = context;
        mLoaded = new HashSet<>();
        OnLoadCompleteListener listener = new OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Loading is asynchronous, so each id arrives here some time after load has
                // returned it.
                mLoaded.add(sampleId);
            }
        };
        setOnLoadCompleteListener(listener);
    }

    public static SoundHelper getInstance() {
        if (instance == null) {
            instance = new SoundHelper(2, Util.getAnyContext());
            SUCCESS_SOUND_ID = instance.load(Util.getAnyContext(), R.raw.success_sound, 1);
            TAP_SOUND_ID = instance.load(Util.getAnyContext(), R.raw.tap_sound, 1);
        }
        return instance;
    }

    public static void destroy() {
        // Throws a NullPointerException if called before getInstance or twice in a row, because
        // instance is then null.
        instance.release();
        instance = null;
    }

    // Simple sounds that can be played.
    public void playSuccess() {
        if (PreferencesUtil.getSuccessSoundSetting()) {
            play(SUCCESS_SOUND_ID);
        }
    }

    public void playTap() {
        if (PreferencesUtil.getTapSoundSetting()) {
            play(TAP_SOUND_ID);
        }
    }

    public void play(int soundID) {

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // Scales playback by the system stream setting; for example, level 5 of a maximum of 7
        // gives about 0.71 on each channel.
        float leftVolume = curVolume / maxVolume;
        float rightVolume = curVolume / maxVolume;
        int priority = 1;
        int no_loop = 0;
        float normal_playback_rate = 1f;

        // Skips sounds that are still loading, so a call made right after getInstance can be
        // silent.
        if (mLoaded.contains(soundID)) {
            play(soundID, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
        }
    }
}
