/*
 * Stores pending operations in a single SQLite table that works as a queue. Each row holds the
 * operation as JSON and its type as an enum ordinal, and the autoincrement id gives the order.
 * pushTail inserts at the tail. peekHead reads the row with the lowest id and rebuilds the
 * concrete class for its type. deleteHead removes that same row. Each method opens and closes its
 * own database handle, and errors are logged instead of thrown, so callers see null or -1.
 */
package com.evrinex.formIt.nitorgen.pending_operation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingDelete;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingOperation;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingRename;
import com.evrinex.formIt.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

class PendingOpsDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "PendingOperations.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "pending_operations";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_OPERATION = "operation";
    private static final String COLUMN_OPERATION_TYPE = "operation_type";
    /**
     * Returned by pushTail when an exception stops the insert. SQLiteDatabase.insert itself also
     * returns -1 on failure.
     */
    private static final int INVALID_ID = -1;

    /**
     * Autoincrement ids are never reused, so ascending id order is insertion order. operation_type
     * holds the OPERATION_TYPE ordinal.
     */
    private static final String DB_CREATION_QUERY = "create table " +
            TABLE_NAME + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_OPERATION + " text not null, " +
            COLUMN_OPERATION_TYPE + " int not null);";

    public PendingOpsDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATION_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If we are planning updates on this, we would need to change the version to enable
        // migration
    }

    /**
     * Returns the first pending operation in DB, or null if there is no such thing or there was an
     * error reading it.
     * @return {@link PendingOperation}
     */
    public PendingOperation peekHead() {
        PendingOperation operation = null;
        String modelOp = "";
        Cursor cursor = null;
        Cursor countCursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            // Check if there is at least one element in the table, if so, read the head element

            countCursor = db.rawQuery("select exists (select 1 from " + TABLE_NAME + ") as count", new String[]{});
            countCursor.moveToFirst();
            boolean exist = (countCursor.getInt(countCursor.getColumnIndex("count"))>0);
            if(exist){
                // MIN(id) with no GROUP BY returns one row. SQLite fills the bare operation and
                // type columns from the row that holds the minimum id, which is the head.
                cursor = db.query(TABLE_NAME, new String[] {COLUMN_OPERATION, COLUMN_OPERATION_TYPE,"MIN(" + COLUMN_ID + ")"}, null, null, null, null, null);
                cursor.moveToFirst();
                modelOp = cursor.getString(cursor.getColumnIndex(COLUMN_OPERATION));
                // pushTail stores ordinal(), so this lookup must map ordinals back to the same
                // constants. Reordering the enum constants would change the meaning of rows
                // already stored.
                PendingOperation.OPERATION_TYPE operationType = PendingOperation.OPERATION_TYPE.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_OPERATION_TYPE)));
                Gson parser = new Gson();
                if(cursor.getCount() > 0) {
                    // A type with no case here leaves operation null, which callers read as an
                    // empty queue.
                    switch (operationType) {
                        // Add other cases here when we add new operations
                        case RENAME:
                            operation = parser.fromJson(modelOp, PendingRename.class);
                            break;
                        case DELETE:
                            operation = parser.fromJson(modelOp, PendingDelete.class);
                            break;
                    }
                }
            }

        } catch (JsonSyntaxException e) {
            // On either error the method returns null and the row stays in the table.
            Logger.error("Error parsing head operation from PendingOpsDb. Op: " + modelOp, e);
        } catch (Exception e) {
            Logger.error("Error reading head operation from PendingOpsDb.", e);
        } finally {
            if(countCursor != null) {
                countCursor.close();
            }
            if(cursor != null ) {
                cursor.close();
            }
            if(db != null) {
                // The handle is closed on every call, so the next call opens a fresh one.
                db.close();
            }
        }

        return operation;
    }

    /**
     * Removes the first element on the db if there's one
     */
    public void deleteHead() {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getWritableDatabase();
            // The same MIN(id) bare-column query finds the head id. On an empty table the
            // aggregate still returns one row, with null values.
            cursor = db.query(TABLE_NAME, new String[] {COLUMN_ID, "MIN(" + COLUMN_ID + ")"}, null, null, null, null, null);
            cursor.moveToFirst();
            int headPointId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            // The id is put straight into the where clause. It is an int read from the table
            // itself.
            db.delete(TABLE_NAME, COLUMN_ID + "=" + headPointId, null);
        } catch (Exception e) {
            Logger.error("Error Deleting Head from PendingOpsDb", e);
        } finally {
            if(cursor != null ) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
    }

    public long pushTail(PendingOperation operation) {
        long insertedId = INVALID_ID;

        SQLiteDatabase db = null;
        try {
            // turning operation into JSON string
            Gson parser = new Gson();
            // Gson writes the fields of the runtime class. peekHead later chooses the class to
            // parse into from the type column.
            String modelOp = parser.toJson(operation);
            db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_OPERATION, modelOp);
            // The ordinal stored here is what peekHead maps back through OPERATION_TYPE.valueOf.
            cv.put(COLUMN_OPERATION_TYPE, operation.getType().ordinal());
            insertedId = db.insert(TABLE_NAME, null, cv);
        } catch (Exception e) {
            Logger.error("Error pushing tail in PendingOpsDb.", e);
        } finally {
            if(db != null) {
                db.close();
            }
        }

        return insertedId;
    }


}
