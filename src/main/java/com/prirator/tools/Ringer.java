/*
 * Plays an alert sound with the stream volume raised, then puts the earlier volume back. The plain
 * constructor loops the default alarm sound on the ring stream through ring(), which can be
 * stopped by a timer. The resource constructor plays its sound at half volume on the music stream
 * through dindon(). Each start saves the current volume in lastVol and records the raised level,
 * so stop() can tell whether to restore lastVol.
 */
package com.prirator.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

public class Ringer {

    public static final int RING_TONE = AudioManager.STREAM_RING;
    public static final int MUSIC_TONE = AudioManager.STREAM_MUSIC;
    static final Uri ALERT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    private AudioManager audioManager;
    /**
     * Set by init and again at each ring() or dindon(); restoreLastVolume writes it back.
     */
    private int lastVol = 0;
    private int volMax;
    // The level ring() or dindon() raised the stream to; the maximum until either runs.
    private int raisedVol;
    private float vol;
    private Context mContext;
    private int streamTone;
    private MediaPlayer mMediaPlayer;


    public Ringer(Context context) {
        mMediaPlayer = new MediaPlayer();
        streamTone = RING_TONE;
        init(context);
    }

    public Ringer(Context context, int id) {
        // MediaPlayer.create returns a player already prepared, so dindon can start it without
        // setting a data source.
        mMediaPlayer = MediaPlayer.create(context, id);
        streamTone = MUSIC_TONE;
        init(context);
    }

    private void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mContext = context;
        volMax = audioManager.getStreamMaxVolume(streamTone);
        raisedVol = volMax;
        saveCurrVolume();
    }

    private int getCurrVolume() {
        return audioManager.getStreamVolume(streamTone);
    }

    private void saveCurrVolume() {
        lastVol = getCurrVolume();
    }

    /**
     * Stops after mSec milliseconds. The Handler binds to the calling thread's looper, so the
     * caller must be on a thread that has one, such as the main thread.
     */
    public void ring(int mSec) {
        final Handler handler = new Handler();
        ring();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, mSec);
    }

    public void stop() {
        // Restores the volume only if it is still at the raised level, so a volume the user lowered
        // during the ring is kept.
        if (getCurrVolume() >= raisedVol)
            restoreLastVolume();
        mMediaPlayer.stop();
    }

    public void restoreLastVolume() {
        setVolume(lastVol);
    }

    public void setVolume(int vol) {
        // Flags of 0 show no volume UI and play no sound on the change.
        audioManager.setStreamVolume(streamTone, vol, 0);
    }

    public void ring() {
        ML.v("Ringer", "ring()");

        // Saved before raising, so lastVol holds the user's level rather than the maximum.
        saveCurrVolume();
        raisedVol = volMax;
        setVolume(volMax);

        try {

            // Back to idle, so a stopped or prepared player takes the data source.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mContext, ALERT);
            mMediaPlayer.setAudioStreamType(streamTone);
            mMediaPlayer.setLooping(true);//loop until stopped
            mMediaPlayer.prepare();
            mMediaPlayer.start();//playing
            ML.v("Ringer", "ring~ ring~");

        } catch (Exception e) {
            e.printStackTrace();
            // Nothing rings, so the raised volume is put back.
            restoreLastVolume();
        }
    }

    public void dindon() {
        saveCurrVolume();
        // Integer halving: a maximum of 15 gives 7.
        raisedVol = volMax / 2;
        setVolume(raisedVol);
        try {
            mMediaPlayer.start();
            // The listener runs stop() first, while the player is still usable, then releases it;
            // after release a further start fails and is caught below, so a Ringer built with an
            // id plays once.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                     @Override
                                                     public void onCompletion(MediaPlayer mp) {
                                                         stop();
                                                         mMediaPlayer.release();
                                                     }
                                                 }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
