/*
 * Drives PhonebookManager, taken from the MainActivity that AppHost launches before each test,
 * against FakeContactsProvider rows, and checks what reaches the core through AppHost.coreCalls().
 * The query methods answer the core with a count line followed by one line per contact, while
 * getContactsByNumber returns its list to the caller. Rows exist only once a test calls
 * addContacts(); without it, as in the last test, queries fail yet still answer. Alice's number
 * map prints in no fixed order, so contactLines() masks it and her numbers are checked with
 * contains.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 13: contacts for the core, through PhonebookManager as MainActivity creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Alice's line up to her number map; the numbers are appended in an order the test does not
     * fix, so the line is compared by prefix or masked.
     */
    private static final String ALICE = "contact id=1 name=Alice Smith organisation=Acme email=alice@acme.com numbers=";
    /**
     * Bob has one number, so his whole line, map included, is stable; his organisation prints
     * empty because addContacts passes null for it.
     */
    private static final String BOB = "contact id=2 name=Bob Jones organisation= email=bob@example.org numbers={0699 7654321=2}";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PhonebookManager phonebook;

    @Before
    public void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        phonebook = activity.phonebookManager;
    }

    private FakeContactsProvider addContacts() {
        // Registering under ContactsContract.AUTHORITY routes the resolver's contacts queries to
        // the fake; ids 1 and 2 follow from insert order, matching ALICE and BOB.
        FakeContactsProvider contacts = Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // Each number comes as a triple of shown number, type and normalised form, so Alice's six
        // values give two numbers, of types 2 and 1.
        contacts.addContact("Alice Smith", "Acme", "alice@acme.com",
                "+43 664 1234567", "2", "+436641234567", "01 234 5678", "1", "+4312345678");
        contacts.addContact("Bob Jones", null, "bob@example.org", "0699 7654321", "2", "+436997654321");
        return contacts;
    }

    private static List<String> contactLines() {
        List<String> lines = new ArrayList<>();
        // Keeps every call but turns any line starting with ALICE into ALICE plus {...}, so both
        // orders of her two numbers compare equal.
        for (String call : AppHost.coreCalls()) {
            // Alice's two numbers come in the HashMap's order
            lines.add(call.startsWith(ALICE) ? ALICE + "{...}" : call);
        }
        return lines;
    }

    @Test
    public void allContacts() {
        addContacts();
        phonebook.getContacts();
        // The full list carries id and name only: organisation, email and numbers stay empty
        // although the rows hold them, unlike the query results below.
        assertEquals(Arrays.asList("onGetContacts(2 contacts)",
                "contact id=1 name=Alice Smith organisation= email= numbers={}",
                "contact id=2 name=Bob Jones organisation= email= numbers={}"), AppHost.coreCalls());
    }

    @Test
    public void contactsByQueryMatchNameNumberOrEmailOnce() {
        addContacts();
        phonebook.getContactsByQuery("smith");
        phonebook.getContactsByQuery("0043 664 1234567");
        phonebook.getContactsByQuery("acme.com");
        // Bob by name and email, Alice by email
        phonebook.getContactsByQuery("o");

        List<String> calls = AppHost.coreCalls();
        // Index 1 is the first query's contact line, right after its count line; both numbers must
        // be in it, whatever their order.
        assertTrue(calls.get(1).startsWith(ALICE));
        assertTrue(calls.get(1).contains("+43 664 1234567=2") && calls.get(1).contains("01 234 5678=1"));
        // Four queries give four count lines; each contact appears once per query, and the last
        // lists Alice before Bob.
        assertEquals(Arrays.asList(
                "onGetContactsByQuery(1 contacts)", ALICE + "{...}",
                "onGetContactsByQuery(1 contacts)", ALICE + "{...}",
                "onGetContactsByQuery(1 contacts)", ALICE + "{...}",
                "onGetContactsByQuery(2 contacts)", ALICE + "{...}", BOB), contactLines());
    }

    @Test
    public void contactByIdByNameAndByNumber() {
        FakeContactsProvider contacts = addContacts();
        phonebook.getContactById("2");
        phonebook.getContactsByName("BOB");
        // getContactById answers with its own callback, while getContactsByName reuses
        // onGetContacts; "BOB" still finds Bob Jones, so the name match ignores case.
        assertEquals(Arrays.asList("onGetContactById()", BOB, "onGetContacts(1 contacts)", BOB), AppHost.coreCalls());

        // Searching the shown form of Alice's second number finds her, and the result comes back
        // to the caller rather than through the core.
        assertEquals("Alice Smith", phonebook.getContactsByNumber("01 234 5678").get(0).getName());
        // Every cursor the fake handed out during the calls above must be closed by now.
        for (Cursor cursor : contacts.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aContactsChangeReachesTheCoreOnce3SecondsAfterTheLast() throws InterruptedException {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.permissionManager.checkPermissions(false);
        // the answer to a permission request runs another pass
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Clearing the log drops what the permission passes produced, so the counts below cover
        // only the change notifications.
        ShadowLog.clear();

        // Two notifications back to back: at 2.5 s nothing has reached the core, at 4 s exactly
        // one onUpdateContacts has, so the pair yields a single call 3 seconds after the last.
        AppHost.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        AppHost.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        Thread.sleep(2500);
        assertEquals(0, AppHost.coreCalls().size());
        Thread.sleep(1500);
        assertEquals(Arrays.asList("onUpdateContacts()"), AppHost.coreCalls());

        // not before the core is there, and not once the activity is gone
        activity.servicesInitialized = false;
        AppHost.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        activity.servicesInitialized = true;
        // servicesInitialized is set back first, so only the destroyed activity can account for
        // the next notification being ignored.
        controller.pause().stop().destroy();
        AppHost.app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        Thread.sleep(3500);
        // The wait of 3.5 s exceeds the 3-second delay, and the count is still the one call from
        // before, so neither notification above added a call.
        assertEquals(1, AppHost.coreCalls().size());
    }

    @Test
    public void numberQueryRules() {
        addContacts();
        // a leading 00 and country code is dropped; other queries lose their leading zeros
        assertEquals(1, phonebook.getContactsByNumber("0043664123").size());
        assertEquals(1, phonebook.getContactsByNumber("0664 123").size());
        // no digits, no contacts
        assertEquals(0, phonebook.getContactsByNumber("").size());
        assertEquals(0, phonebook.getContactsByNumber("Bob").size());
    }

    @Test
    public void aFailedQueryStillAnswersTheCore() {
        // no contacts provider
        phonebook.getContacts();
        phonebook.getContactsByQuery("x");
        // Each failed query still sends its count line, with 0, and no contact lines follow.
        assertEquals(Arrays.asList("onGetContacts(0 contacts)", "onGetContactsByQuery(0 contacts)"), AppHost.coreCalls());
    }
}
