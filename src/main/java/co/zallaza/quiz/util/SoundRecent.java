package co.zallaza.quiz.util;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

/**
 * Builds a SoundPool with the API 21 builder; older devices use the deprecated constructor in the
 * callers.
 */
public class SoundRecent {

    /**
     * Returns a new pool for game sounds with up to 5 simultaneous streams, the same number the
     * callers give the old constructor. A pool passed in is released first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundPool initializeRecentAPISoundPool(SoundPool soundPool) {
        if (soundPool != null) {
            soundPool.release();
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attributes)
                .build();

        return soundPool;
    }
}
