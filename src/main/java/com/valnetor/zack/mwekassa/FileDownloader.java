/*
 * Handles one request per intent on the IntentService worker thread. It first broadcasts
 * DOWNLOADING, then opens an HTTP connection with an optional Accept header and rejects error
 * codes and listed content types. Otherwise it streams the body to TO_PATH in 8 KiB chunks. Each
 * handled outcome ends in one final broadcast, which is DOWNLOADED, CANCELLED or ERROR, with ERROR
 * adding ERROR_MESSAGE. The cancelled flag, set from onDestroy, is the state shared between the
 * main thread and the copy loop.
 */
package com.valnetor.zack.mwekassa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches one URL over HTTP into a file, one request after the other, and broadcasts its progress
 * on the local broadcast manager. Each broadcast carries the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, the autoplay extras).
 */
public class FileDownloader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker's copy loop, hence volatile;
     * once set it stays set.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast of the given action that carries the request's extras.
     */
    private Intent reply(String action, Intent request) {
        Intent i = new Intent("com.valnetor.zack.mwekassa.FileDownloader.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so every answer carries the same URL, path and other
        // keys it was asked with.
        i.putExtras(request);
        return i;
    }

    private void send(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A response of a type in UNACCEPTABLE_MIME_TYPES, an HTTP error, a failed read or a cancel
     * leaves no file at TO_PATH.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.valnetor.zack.mwekassa.extra.TO_PATH"));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.valnetor.zack.mwekassa.extra.UNACCEPTABLE_MIME_TYPES");
        send(reply("DOWNLOADING", intent));
        String action = "DOWNLOADED";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                // Any status of 400 or above becomes an IOException, so it takes the ERROR path
                // that deletes the file.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" is looked up as "audio/mpeg", so the list's entries must be lower case to
            // match.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after a read, so the chunk just read is dropped and the partial file
                    // is removed below.
                    if (cancelled) {
                        action = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, n);
                    // Progress goes out every 64 KiB.
                    if ((progressBytes + n) / 65536 != progressBytes / 65536) {
                        // With full 8192-byte reads, seven reads leave progressBytes at 57344
                        // (57344/65536 = 0). The eighth makes 65536 (quotient 1), so
                        // PROGRESS_BYTES 65536 is sent.
                        send(reply("PROGRESS", intent)
                                .putExtra("com.valnetor.zack.mwekassa.extra.PROGRESS_BYTES", progressBytes + n)
                                .putExtra("com.valnetor.zack.mwekassa.extra.TOTAL_BYTES", totalBytes));
                    }
                    progressBytes += n;
                }
            }
        } catch (IOException e) {
            // Returns here so only ERROR is broadcast; the finally block still disconnects.
            file.delete();
            send(reply("ERROR", intent).putExtra("com.valnetor.zack.mwekassa.extra.ERROR_MESSAGE", e.getMessage()));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!"DOWNLOADED".equals(action)) {
            file.delete();
        }
        send(reply(action, intent));
    }
}
