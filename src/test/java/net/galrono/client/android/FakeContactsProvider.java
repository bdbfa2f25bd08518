/*
 * Serves contact rows from an in-memory SQLite database that tests fill through addContact and
 * that app code reads through the ContentResolver. onCreate must run first, as it creates both
 * tables; query then maps the URI path to a table or to a mimetype-filtered subquery of data.
 * Every cursor it returns is kept in cursors so tests can check that each was closed. Writes
 * through the resolver throw, so rows come only from addContact.
 */
package net.galrono.client.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: Android's contacts provider as far as ContactsUtil reads it. The contacts and
 * data tables are SQLite tables; the query's selection is applied as it is.
 */
public class FakeContactsProvider extends ContentProvider {
    private SQLiteDatabase db;
    /**
     * Every cursor query returned, in call order, closed or not; never cleared, so it spans a
     * whole test.
     */
    final List<Cursor> cursors = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // SQLiteDatabase.create(null) opens a database in memory, so each provider instance starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
        // Column names follow the contacts provider's, so a reader's projections and selections
        // work unchanged; for phones data2 holds the type and data4 the normalised number.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT)");
        return true;
    }

    /**
     * The varargs must come in triples of number, type and normalised number; a length that is not
     * a multiple of three makes the loop read past the end and throw
     * ArrayIndexOutOfBoundsException. Ids start at 1 in a new table, so the first contact added
     * returns "1".
     */
    String addContact(String name, String organisation, String email, String... numbersTypesNormalized) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", numbersTypesNormalized.length > 0 ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        // A null organisation or email still gets its data row, with data1 null.
        addData(id, Organization.CONTENT_ITEM_TYPE, organisation, null, null);
        addData(id, Email.CONTENT_ITEM_TYPE, email, null, null);
        for (int i = 0; i < numbersTypesNormalized.length; i += 3) {
            addData(id, Phone.CONTENT_ITEM_TYPE, numbersTypesNormalized[i], numbersTypesNormalized[i + 1], numbersTypesNormalized[i + 2]);
        }
        return String.valueOf(id);
    }

    private void addData(long contactId, String mimeType, String data1, String data2, String data4) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("mimetype", mimeType);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data4", data4);
        db.insert("data", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (uri.getPath()) {
            case "/contacts":
                table = "contacts";
                break;
            case "/data/phones":
                // Phone and email URIs read only rows of their mimetype, so a selection on them
                // needs no mimetype check; any other path, such as plain data, reads every data
                // row.
                table = "(SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";
                break;
            case "/data/emails":
                table = "(SELECT * FROM data WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "')";
                break;
            default:
                table = "data";
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
