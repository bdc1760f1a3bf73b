// Stand-in for the device's download service, which Robolectric, the host here, does not run:
// each enqueued request is fetched over HTTP(S) with its headers into the app's cache, then
// ACTION_DOWNLOAD_COMPLETE is broadcast as the device would; query, openDownloadedFile and remove
// answer from what was fetched.
package com.evrinex;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {
    private static final Map<Long, Object[]> downloads = new ConcurrentHashMap<Long, Object[]>();
    private static long nextId = 1;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id;
        synchronized (ShadowDownloadManager.class) {
            id = nextId++;
        }
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        CharSequence title = ReflectionHelpers.getField(request, "mTitle");
        List<Pair<String, String>> headers = ReflectionHelpers.getField(request, "mRequestHeaders");
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "downloads/" + id);
        int status = DownloadManager.STATUS_FAILED;
        // The fetch runs on the caller's thread and ends before enqueue returns; the real service
        // downloads in the background and returns at once.
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            for (Pair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception e) {
            file.delete();
        }
        // A finished download without a title is titled with the name of the file it saved: the
        // address's last path segment.
        downloads.put(id, new Object[] {id, title != null ? title.toString()
                : status == DownloadManager.STATUS_SUCCESSFUL ? uri.getLastPathSegment() : null,
                status == DownloadManager.STATUS_SUCCESSFUL ? file.getPath() : null, uri.toString(), status});
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(complete));
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        // Only these five columns exist here, and any status filter on the query is ignored; the
        // real cursor has more columns, such as the reason and bytes so far, and honours the
        // filter.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS});
        for (Map.Entry<Long, Object[]> download : downloads.entrySet()) {
            if (ids == null || contains(ids, download.getKey())) {
                cursor.addRow(download.getValue());
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        Object[] download = downloads.get(id);
        if (download == null || download[2] == null) {
            throw new FileNotFoundException("download " + id);
        }
        return ParcelFileDescriptor.open(new File((String) download[2]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            // Only the record goes; the saved file stays in the cache, while the real service also
            // deletes it.
            if (downloads.remove(id) != null) {
                removed++;
            }
        }
        return removed;
    }
}
