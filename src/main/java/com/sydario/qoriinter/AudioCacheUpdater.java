package com.sydario.qoriinter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache set named by AUDIO_CACHE_FILENAME, which
 * need not be the current one, and saves that set. The set is the registered one, else the one
 * saved under that name, else a new one. Answers SAVED, CANCELLED (missing extras) or ERROR,
 * carrying all the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createSavingNotification(this));

        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sydario.qoriinter.extra.KEY");
        String path = intent.getStringExtra("com.sydario.qoriinter.extra.PATH");
        String action = "com.sydario.qoriinter.AudioCacheUpdater.broadcast.CANCELLED";

        if ("com.sydario.qoriinter.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }

                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                map.setFileName(key, new File(path).getName());
                AudioCacheMap.write(this, filename, map);
                action = "com.sydario.qoriinter.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.sydario.qoriinter.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
