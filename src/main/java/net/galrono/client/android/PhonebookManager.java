package net.galrono.client.android;

import java.util.ArrayList;

/**
 * Wraps ContactsUtil with the activity's content resolver; only getContactsByNumber returns its
 * result directly.
 */
public class PhonebookManager {
    public MainActivity mainActivity;

    /**
     * Create new PhonebookManager Object
     *
     * @param mainActivity The mainactivity, used to get the calling context
     */
    public PhonebookManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Get all Contacts related to a number string
     *
     * @param number number string to find
     * @return ArrayList of found contacts
     */
    public ArrayList<Contact> getContactsByNumber(String number) {
        return ContactsUtil.getContactsByNumber(mainActivity.getContentResolver(), number);
    }

    /**
     * Get all Contacts related to a string query
     *
     * @param query query string
     */
    public void getContactsByQuery(String query) {
        // Nothing is returned here; results do not come back through this method.
        ContactsUtil.getContactsByQuery(mainActivity, mainActivity.getContentResolver(), query);
    }

    /**
     * Get all Contacts for initial app sync
     */
    public void getContacts () {
        ContactsUtil.getContacts(mainActivity, mainActivity.getContentResolver());
    }

    /**
     * Get contact by Id
     *
     * @param contactId Id of contact
     */
    public void getContactById(String contactId) {
        final Contact contact = ContactsUtil.getContactById(mainActivity.getContentResolver(), contactId);
        // The lookup runs on the calling thread; only the native callback goes through
        // guardedNativeCall.
        Statics.guardedNativeCall(mainActivity, () -> GalronoClientNative.onGetContactById(contact));
    }

    /**
     * Search for Contact by name
     *
     * @param name name string
     */
    public void getContactsByName(String name) {
        final ArrayList<Contact> contacts = ContactsUtil.getContactsByName(mainActivity.getContentResolver(), name);
        // The list is final so the lambda can capture it for the native callback.
        Statics.guardedNativeCall(mainActivity, () -> GalronoClientNative.onGetContacts(contacts));
    }
}
