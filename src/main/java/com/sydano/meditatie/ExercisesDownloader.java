/*
 * Fetches missing exercise audio files for the current language into app-specific external storage
 * and reports progress by local broadcast. downloadExercises scans the local exercise list and
 * queues every entry that has a filename but no file on disk yet. It then starts one background
 * thread. On that thread, downloadExercise fetches the queued files one after another, calling
 * itself with the next index. Every step broadcasts "AudioFileDownloading" with counts, and a
 * failure sends the same action carrying only an "error" extra. stop() sets a flag that is checked
 * before each file, so a file already in progress still finishes.
 */
package com.sydano.meditatie;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydano.mediatie.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ExercisesDownloader {
    private Context mContext;
    /**
     * Queue filled by downloadExercises. Its size is reported as exercisesToDownload, and it is
     * indexed by exercisesDownloaded.
     */
    private final List<Oefening> oefeningenToDownload = new ArrayList<>();
    /**
     * Number of finished files, which is also the index of the next queued file.
     */
    private int exercisesDownloaded = 0;
    private String mLanguage;
    /**
     * Read by the download thread between files and set by stop() from the calling thread.
     */
    private volatile boolean shouldStop;

    public ExercisesDownloader(Context context) {
        this.mContext = context;
    }

    public void stop() {
        this.shouldStop = true;
    }

    public void downloadExercises() {
        List<Oefening> localOefeningen = new OefeningenData(mContext).localOefeningen();
        // Reset here, so a downloader that was stopped or has finished earlier can run again.
        shouldStop = false;
        oefeningenToDownload.clear();
        exercisesDownloaded = 0;

        // R.string.language picks both the storage subfolder and the server path segment, so files
        // are kept per language.
        mLanguage = mContext.getString(R.string.language);
        for (int i = 0; i < localOefeningen.size(); i++) {
            Oefening oefening = localOefeningen.get(i);
            // Entries without a filename have no audio and are never queued.
            if (oefening.getFilename() == null || oefening.getFilename().isEmpty()) {
                continue;
            }
            File localFilePath = new File(mContext.getExternalFilesDir(mLanguage), oefening.getFilename());
            if (!localFilePath.exists()) {
                oefeningenToDownload.add(oefening);
            }
        }

        // Only the first file is started here; each completed download starts the next, so all
        // files are fetched in order on this one thread. If nothing is missing, a finished
        // broadcast with an empty downloadedFile is sent at once.
        if (oefeningenToDownload.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadExercise(oefeningenToDownload.get(0));
                }
            }).start();
        } else {
            sendAudioFileDownloadNotification();
        }
    }

    private void downloadExercise(Oefening oefening) {
        String bestand = oefening.getFilename();

        // send notification if we're starting a new download
        sendAudioFileDownloadNotification(oefening.getTitle());

        // break off the download and return if we should stop
        if (shouldStop) return;

        // Reaching this point means the run was not stopped. Note that the title broadcast above
        // goes out even for a file the stop check then skips.
        URL url = null;
        try {
            url = new URL(OefeningenData.serverUrl() + "oefeningen/" + mLanguage + "/" + bestand);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);

            urlConnection.connect();

            // The file is written to the same path that downloadExercises tested, so a completed
            // file is skipped on the next scan.
            File file = new File(mContext.getExternalFilesDir(mLanguage), oefening.getFilename());

            // The response is opened first, so a failed request leaves no empty file behind.
            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutput = new FileOutputStream(file);
            int contentLength = urlConnection.getContentLength();

            //create a buffer...
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
            // The streams and the connection are closed also when a read fails.
            try {
                while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                fileOutput.close();
                inputStream.close();
                urlConnection.disconnect();
            }
            // A connection that drops mid-transfer can end the stream early without an error.
            if (contentLength >= 0 && file.length() != contentLength) {
                throw new IOException(bestand + ": " + file.length() + " van " + contentLength + " bytes ontvangen");
            }
            // Example: with 3 queued files, the third write brings the count to 3, which equals
            // the size and sends the final broadcast. After the first or second write, the method
            // recurses with index 1 or 2 instead.
            exercisesDownloaded++;
            if (exercisesDownloaded == oefeningenToDownload.size()) {
                // we're done!
                sendAudioFileDownloadNotification();
            } else {
                downloadExercise(oefeningenToDownload.get(exercisesDownloaded));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            sendAudioFileDownloadNotificationError(e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            // An empty or partial file would count as downloaded on the next scan.
            new File(mContext.getExternalFilesDir(mLanguage), bestand).delete();
            sendAudioFileDownloadNotificationError(e.getLocalizedMessage());
        }
    }

    private void sendAudioFileDownloadNotification() {
        sendAudioFileDownloadNotification("");
    }

    /**
     * When the run finishes, downloadedFile is empty and exercisesDownloaded equals
     * exercisesToDownload; during the run it holds the title of the file being started.
     */
    private void sendAudioFileDownloadNotification(String downloadedFile) {
        Intent intent = new Intent("AudioFileDownloading");
        intent.putExtra("downloadedFile", downloadedFile);
        intent.putExtra("exercisesDownloaded", exercisesDownloaded);
        intent.putExtra("exercisesToDownload", oefeningenToDownload.size());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendAudioFileDownloadNotificationError(String error) {
        Intent intent = new Intent("AudioFileDownloading");
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
