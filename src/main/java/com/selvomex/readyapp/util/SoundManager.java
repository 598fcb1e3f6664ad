/*
 * Plays short sound effects through a SoundPool loaded at construction, and a one-off
 * connection-lost beep through a MediaPlayer. The enabled flag is static, so every instance shares
 * it. Each constructor reloads it from the soundManagerPrefs file, setSoundsEnabled writes it
 * back, and the play methods also require EnabledState to report enabled.
 */
package com.selvomex.readyapp.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.selvomex.readyapp.R;

import app.util.AppLog;

import java.io.IOException;
import java.util.HashMap;

public class SoundManager {

    /**
     * Because the field is static, creating a new SoundManager overwrites it for all instances
     * with the stored preference.
     */
    private static boolean soundsEnabled = true;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private Context context;

    public SoundManager(Context context) {
        this.context = context;
        loadSounds();
        soundsEnabled = context.getSharedPreferences("soundManagerPrefs", Context.MODE_PRIVATE)
                .getBoolean("playSounds", true);
    }

    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public void playLaserSound() {
        if (isSoundsEnabled() && (EnabledState.isEnabled())) {
            // Plays sample 1 at full left and right volume, with priority 1, no loop (0) and
            // normal rate (1.0).
            soundPool.play(soundIds.get(1), 1, 1, 1, 0, 1);
        }
    }

    public void playInfoSound() {
        if (isSoundsEnabled() && (EnabledState.isEnabled())) {
            // Priority 2 beats the laser sound's 1: when all four streams are busy, SoundPool
            // stops the lowest-priority stream first.
            soundPool.play(soundIds.get(3), 1, 1, 2, 0, 1);
        }
    }

    public void loadSounds() {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .build();
        // Keys 1 to 3 are the ids the play methods look up, and the values are SoundPool sample
        // ids. Loading runs asynchronously, so a sample cannot play until its load completes.
        soundIds = new HashMap<>();

        soundIds.put(1, soundPool.load(context, R.raw.laser036medium_kickback_pitch_down, 1));
        soundIds.put(2, soundPool.load(context, R.raw.beep2, 1));
        soundIds.put(3, soundPool.load(context, R.raw.infocode, 1));
    }

    public void setSoundsEnabled(boolean soundsEnabled) {
        SoundManager.soundsEnabled = soundsEnabled;
        context.getSharedPreferences("soundManagerPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("playSounds", soundsEnabled)
                .apply();
    }

    public static void playConnectionLostBeep(Context ctx) {
        // A MediaPlayer is used here instead of the SoundPool
        AudioManager audioManger = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // Only play sound on non-silent mode
        if (audioManger != null && audioManger.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                    // Releases the player once its single playback ends; the player is a local, so
                    // nothing else holds it to release it later.
                    mp.release();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Release the media player object if an error occurs
                    mediaPlayer.release();

                    // Tell Android handler we do our own error handling here
                    return true;
                }
            });

            AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(R.raw.connectionlostbeep);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.prepare();
            } catch (IOException e) {
                AppLog.logErrorWithThrowable("SoundManager", "Unable to prepare sound", e);
                mediaPlayer.release();
                return;
            }
            mediaPlayer.start();
        }
    }
}
