package com.sydario.qoriinter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache set saved under the FILENAME extra in the app's files, registers it with
 * AudioCacheService and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast that carries
 * FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.sydario.qoriinter.extra.FILENAME");
        String action = "com.sydario.qoriinter.AudioCacheLoader.broadcast.LOADED";

        // A name marked as not found is not read again.
        if ((filename == null) || (filename.length() == 0) || AudioCacheService.isNotFound(this, filename)) {
            action = "com.sydario.qoriinter.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            } catch (FileNotFoundException e) {
                action = "com.sydario.qoriinter.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                action = "com.sydario.qoriinter.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.sydario.qoriinter.extra.FILENAME", filename);
        result.putExtra("com.sydario.qoriinter.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sydario.qoriinter.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
