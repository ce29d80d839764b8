/*
 * Content provider base that runs a whole batch of operations inside one SQLite transaction, so
 * the batch either all commits or all rolls back.
 */
package com.oblelio.android.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class AtomicBatchContentProvider extends ContentProvider {

    protected DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext(), DatabaseHelper.DATABASE_NAME, null, DatabaseHelper.VERSION_NUMBER);
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // super.applyBatch sends each operation to this provider's insert, update or delete
            // methods; they join the transaction only if they use the helper's database on this
            // same thread.
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only when no operation threw; an exception skips this line, and
            // endTransaction then rolls back the whole batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // In finally so the transaction always ends, whether the batch succeeded or failed.
            db.endTransaction();
        }
    }
}
