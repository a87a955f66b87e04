package com.sydario.qoriinter;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache set registered under the FILENAME extra to the app's file of that name and
 * answers with a SAVED, CANCELLED (nothing registered) or ERROR broadcast carrying FILENAME.
 * Started with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification shown while a cache set is being written, on the channel AudioCacheService creates.
    static Notification createSavingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentText(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, createSavingNotification(this));

        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.sydario.qoriinter.AudioCacheSaver.broadcast.CANCELLED";

        if (map != null) {
            try {
                AudioCacheMap.write(this, filename, map);
                action = "com.sydario.qoriinter.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.sydario.qoriinter.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
