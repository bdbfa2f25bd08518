/*
 * Searches and lists device contacts through the Android contacts provider and passes the results
 * to native code. The search entry point runs name, phone and email lookups and merges their
 * results into a map keyed by contact id, then hands the values to a native callback. The listing
 * entry point sends only ids and display names. Every provider query goes through createCursor, so
 * a failed query yields a null cursor rather than an exception. Organisation, email and phone
 * numbers are each fetched with a separate query by contact id and attached to the Contact.
 */
package net.galrono.client.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsUtil {

    /**
     * Runs the same query string as a name, a number and an email search. Keying by id means a
     * contact matched by several searches is sent once, with the later search's object replacing
     * the earlier one. The map's iteration order is unordered, so the name sort applied in
     * getContactsAsArrayList does not survive here.
     */
    public static void getContactsByQuery(final Context ctx, final ContentResolver cr, final String containsQueryString) {
        PcLog.d(ContactsUtil.class, "getContactsByQuery");

        final Map<String, Contact> result = new HashMap<>();

        try {
            for (final Contact contact : getContactsByName(cr, containsQueryString))
                result.put(contact.getId(), contact);

            for (final Contact contact : getContactsByNumber(cr, containsQueryString))
                result.put(contact.getId(), contact);

            for (final Contact contact : getContactsByEmail(cr, containsQueryString))
                result.put(contact.getId(), contact);
        }
        catch (final SecurityException e) {
            PcLog.e(ContactsUtil.class, "Failed to get contacts by query", e);
        }
        finally {
            // Runs in finally, so the native side is always called, even after a
            // SecurityException, with whatever was collected up to that point (possibly an empty
            // list).
            Statics.guardedNativeCall(ctx, ()->GalronoClientNative.onGetContactsByQuery(new ArrayList<>(result.values())));
        }
    }

    private static ArrayList<Contact> getContactsByEmail(final ContentResolver cr, final String containsEmailString) {
        PcLog.d(ContactsUtil.class, "getContactsByEmail");

        final ArrayList<Contact> result = new ArrayList<>();

        // An empty query returns no matches, because "%%" would match every email row.
        if(containsEmailString.length() == 0)
            return result;

        StringBuilder selection = new StringBuilder();
        selection.append(ContactsContract.CommonDataKinds.Email.DATA);
        selection.append(" LIKE ?");

        // The wildcards turn LIKE into a substring match; the value is bound as an argument rather
        // than spliced into the SQL. SQLite's LIKE ignores ASCII case, so "ANN" also matches
        // "ann@…".
        String[] selectionArgs = new String[] {"%" + containsEmailString+ "%" };

        Cursor cursor = createCursor(cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        try {
            while ((cursor != null) && (cursor.moveToNext())){
                final String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                // Each matching email row triggers a full lookup by contact id. A contact with two
                // matching addresses is therefore added twice, and the duplicate is only collapsed
                // by the id map in getContactsByQuery.
                result.add(ContactsUtil.getContactById(cr, contactID));
            }
        }
        catch (final Exception e) {
            PcLog.e(ContactsUtil.class, "Failed to get contacts by email", e);
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Reduces a typed number to bare digits. Example: "0049301234" has more than five characters
     * and starts with "00", so its first four characters are dropped, giving "301234". Example:
     * "(030) 1234" takes the other branch: the non-digits are stripped to give "0301234", then the
     * leading zeros are stripped to give "301234".
     */
    private static String resolveNumber(String query){
        if(query.length() > 5 && query.startsWith("00")){
            return query.substring(4).replaceAll("\\D","");
        }
        else{
            return query.replaceAll("\\D","").replaceAll("^0+", "");
        }
    }

    public static ArrayList<Contact> getContactsByNumber(final ContentResolver cr, final String containsNumberQueryString) {
        PcLog.d(ContactsUtil.class, "getContactsByNumber");

        final ArrayList<Contact> result = new ArrayList<>();

        final String resolvedNumber = resolveNumber(containsNumberQueryString);

        // A query with no digits, such as a name, yields an empty string and skips the phone
        // search.
        if(resolvedNumber.length() == 0)
            return result;

        // resolvedNumber contains only digits, so it is safe to embed in the selection
        StringBuilder selection = new StringBuilder();
        selection.append(ContactsContract.CommonDataKinds.Phone.NUMBER);
        selection.append(" LIKE '%");
        selection.append(resolvedNumber);
        selection.append("%' ");
        selection.append(" OR ");
        // The same digits are also matched against the normalized column. For a stored number like
        // "+49 30 1234", the raw column has spaces that break up "301234", while the normalized
        // form "+49301234" still contains that substring.
        selection.append(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
        selection.append(" LIKE '%");
        selection.append(resolvedNumber);
        selection.append("%' ");

        Cursor cursor = createCursor(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection.toString(), null, null);
        try {
            while ((cursor != null) && (cursor.moveToNext())){
                final String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                result.add(ContactsUtil.getContactById(cr, contactID));
            }
        }
        catch (final Exception e) {
            PcLog.e(ContactsUtil.class, "Failed to get contacts by number", e);
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Converts a SecurityException, for example missing contacts permission, into a logged null.
     * The outer catch turns any other Throwable into null without logging.
     */
    private static Cursor createCursor(final ContentResolver cr, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        try {
            try {
                return cr.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            catch (final SecurityException e) {
                PcLog.e(ContactsUtil.class, "Failed to create cursor", e);
                return null;
            }
        }
        catch (final Throwable e) {
            return null;
        }
    }

    public static Contact getContactById(final ContentResolver cr, final String id){
        PcLog.d(ContactsUtil.class, "getContactById");

        final Contact result = new Contact(id);

        StringBuilder selection = null;
        String[] selectionArgs = null;

        // UPPER on both the column and the argument makes the GLOB comparison case-insensitive.
        // When id is null, no filter is applied and every contact row is visited.
        if (id != null) {
            selection = new StringBuilder();
            selection.append("UPPER(");
            selection.append(ContactsContract.Contacts._ID);
            selection.append(") GLOB ?");

            selectionArgs = new String[] { id.toUpperCase() };
        }

        Cursor cursor = createCursor(cr, ContactsContract.Contacts.CONTENT_URI, null, selection == null ? null : selection.toString(), selectionArgs, null);

        // Each row overwrites the name, organisation and email, so if several rows match, the last
        // one wins. Phone numbers accumulate on the single result object. The object is returned
        // only when at least one row was found; otherwise the method logs and returns null.
        if ((cursor != null ? cursor.getCount() : 0) > 0) {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                result.setName(name);
                result.setOrganisation(getOrganisationById(cr, id));
                result.setEmail(getEmailById(cr, id));
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    final HashMap<String, String> phoneNumbers = getPhonesNumbersById(cr, id);
                    if (phoneNumbers.isEmpty() == false) {
                        for (HashMap.Entry<String, String> entry : phoneNumbers.entrySet()) {
                            result.addNumber(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }

            cursor.close();
            return result;
        }
        else {
            if (cursor != null)
                cursor.close();
            PcLog.wtf(ContactsUtil.class, "No contact found for id: " + id);
        }

        return null;
    }

    public static ArrayList<Contact> getContactsByName(final ContentResolver cr, final String containsName) {
        PcLog.d(ContactsUtil.class, "getContactsByName");

        StringBuilder selection = null;
        String[] selectionArgs = null;

        // "ann" becomes "*ANN*", which matches "Joanna". A null name adds no filter, so every
        // contact is returned.
        if (containsName != null) {
            selection = new StringBuilder();
            selection.append("UPPER(");
            selection.append(ContactsContract.Contacts.DISPLAY_NAME);
            selection.append(") GLOB ?");

            selectionArgs = new String[] { "*" + containsName.toUpperCase() + "*" };
        }

        return getContactsAsArrayList(cr, selection, selectionArgs);
    }

    private static String getOrganisationById(final ContentResolver cr, final String id) {
        PcLog.d(ContactsUtil.class, "getOrganisationById");

        Cursor cursor = createCursor(cr, ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{ id },
                null);

        String result = "";

        // Scans all data rows of the contact. Phone.NUMBER names the provider's generic first data
        // column, which on organization rows holds the company. The first non-null organization
        // value wins, and "" is returned when there is none.
        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            if (data != null) {
                if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    result = data;
                    break;
                }
            }
        }

        cursor.close();
        return result;
    }

    private static String getEmailById(final ContentResolver cr, final String id){
        PcLog.d(ContactsUtil.class, "getEmailById");

        String email = "";
        Cursor cursor = createCursor(cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

        // Stops at the first non-null address and returns "" when there are no rows. If rows exist
        // but every address is null, the last null that was read is returned.
        while ((cursor != null) && cursor.moveToNext()) {
            email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            if(email != null){
                break;
            }
        }
        if(cursor != null)
            cursor.close();

        return email;
    }

    private static HashMap<String, String> getPhonesNumbersById(final ContentResolver cr, final String id) {
        PcLog.d(ContactsUtil.class, "getPhonesNumbersById");

        HashMap<String, String> phoneNumbers = new HashMap<>();

        Cursor cursor = createCursor(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

        while ((cursor != null) && cursor.moveToNext()) {
            final String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            final String phoneType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            // Keyed by number, so a duplicate number keeps only the last type read. The type is
            // stored as the provider's numeric type code read as a string.
            if (phoneNumber != null && phoneType != null) {
                phoneNumbers.put(phoneNumber, phoneType);
            }
        }

        if(cursor != null)
            cursor.close();
        return phoneNumbers;
    }

    /**
     * A lightweight listing that sends only id and display name, without per-contact lookups or
     * sorting, unlike getContactsAsArrayList.
     */
    public static void getContacts(final Context ctx, final ContentResolver cr) {
        PcLog.d(ContactsUtil.class, "getContacts");

        final ArrayList<Contact> result = new ArrayList<>();
        final Cursor cursor = createCursor(cr, ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        try {
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    final String id   = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    result.add(new Contact(id, name));
                }
            }
        }
        catch (final Exception e) {
            PcLog.e(ContactsUtil.class, "Failed to fetch contacts", e);
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        PcLog.d(ContactsUtil.class, "fetched " + result.size() + " contacts");
        // Called after the cursor is closed. It still runs when reading failed partway, passing
        // the contacts gathered before the failure.
        Statics.guardedNativeCall(ctx, ()->GalronoClientNative.onGetContacts(result));
    }

    private static ArrayList<Contact> getContactsAsArrayList(final ContentResolver cr, StringBuilder selection, String[] selectionArgs) {
        PcLog.d(ContactsUtil.class, "getContactsAsArrayList");

        final ArrayList<Contact> result = new ArrayList<>();
        // Sorted by display name ascending. Each row then costs two further queries, for
        // organisation and email, plus a third for phones when HAS_PHONE_NUMBER is set.
        final Cursor cursor = createCursor(cr, ContactsContract.Contacts.CONTENT_URI, null, selection == null ? null : selection.toString(), selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        try {
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    final String id    = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    final String name  = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    final Contact c = new Contact(id, name);
                    c.setOrganisation(getOrganisationById(cr, id));
                    c.setEmail(getEmailById(cr, id));

                    // The phone query is skipped for contacts flagged as having no number, which
                    // saves a query per such contact.
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        HashMap<String, String> phoneNumbers = getPhonesNumbersById(cr, id);
                        if(phoneNumbers.isEmpty() == false){
                            for (HashMap.Entry<String, String> entry : phoneNumbers.entrySet()){
                                c.addNumber(entry.getKey(), entry.getValue());
                            }
                        }

                    }

                    result.add(c);
                }
            }
        }
        catch (final Exception e) {
            PcLog.e(ContactsUtil.class, "Failed to retrieve contacts as ArrayList", e);
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }
}
