/*
 * Downloads a URL's content on a background thread into a file, copying 1024 bytes at a time. The
 * file goes into a given directory, or into app-private storage when no directory is given. The
 * callback runs on the UI thread only when the copy finished without an IOException.
 */
package com.example.prototype.UI;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.example.prototype.Callback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadFileThread extends AsyncTask<Void, Void, Void> {
    private final String m_url;
    private File m_external_path;
    private final String m_out_file;
    private final Callback m_callback;
    /**
     * The task holds the context weakly. If the context is gone when the task starts, nothing is
     * downloaded and the callback never runs.
     */
    private final WeakReference<Context> m_context;
    private boolean m_downloaded;

    public DownloadFileThread(String url, File external, String out_file, Context context, Callback callback) {
        m_url = url;
        m_external_path = external;
        m_out_file = out_file;
        m_callback = callback;
        m_context = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = m_context.get();
        if (context == null) return null;
        // Resources open in order, so a bad URL or a failed connection fails before the output
        // file is created or truncated. Both streams are closed on every path.
        try (BufferedInputStream in = new BufferedInputStream(new URL(m_url).openStream());
             FileOutputStream fileOutputStream = buildOutputStream(context)) {
            final int buffer_size = 1024;
            byte[] data_buffer = new byte[buffer_size];
            int bytes_read;
            // Only bytes_read bytes are written, so short reads don't copy stale buffer contents.
            while ((bytes_read = in.read(data_buffer, 0, buffer_size)) != -1) {
                fileOutputStream.write(data_buffer, 0, bytes_read);
            }
            // The flag is set only after the loop ends. A failure midway leaves a partial file and
            // the flag false.
            m_downloaded = true;
        } catch (IOException e) {
            // A MalformedURLException is an IOException too, so a bad URL lands here.
            Log.d("MyLog", e.toString());
        }

        return null;
    }


    private FileOutputStream buildOutputStream(Context context) throws FileNotFoundException {
        FileOutputStream fileOutputStream;
        // Both branches overwrite an existing file of the same name.
        if (m_external_path != null) {
            File file = new File(m_external_path, m_out_file);
            fileOutputStream = new FileOutputStream(file);
        } else {
            fileOutputStream = context.openFileOutput(m_out_file, Context.MODE_PRIVATE);
        }
        return fileOutputStream;
    }

    @Override
    protected void onPostExecute(Void s) {
        // Only a whole download is handed on; a failed one is only logged.
        if (m_downloaded) m_callback.execute();
        super.onPostExecute(s);
    }

}
