package io.pov.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A cursor loader for any query: subclasses only say in loadInBackground which cursor to load.
 * The loader owns the cursors it delivers: the previous one is closed once a different one has
 * been delivered, and the last one when the loader is reset. It does not watch for content
 * changes; callers restart it to reload.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor cursor;

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            closeIfOpen(data);
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != data) {
            closeIfOpen(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != cursor) {
            closeIfOpen(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        closeIfOpen(cursor);
        cursor = null;
    }

    private static void closeIfOpen(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
}
