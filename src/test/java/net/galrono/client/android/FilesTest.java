/*
 * Exercises FileManager and ShareActivity against a FileProvider created in setup, using files
 * written into the app's files directory. Content URIs become temp copies described as JSON with
 * fileDisplayName and fileUri; copies to Downloads go through MediaStore or, with SDK_INT forced
 * to P, through the Downloads folder on external storage. Private FileManager methods are reached
 * through ReflectionHelpers, so the names and parameter types here must match FileManager's.
 * Started intents are read from the shadow application with getNextStartedActivity, in the order
 * they were started.
 */
package net.galrono.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Jobs 15 and 16: files for the core, and content shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Must equal the FileProvider authority in the manifest, since setup resolves the provider by
     * it and the shared URIs are checked against it.
     */
    private static final String AUTHORITY = "net.galrono.client.onsite.android.provider";
    private ActivityController<MainActivity> controller;
    private FileManager fileManager;

    @Before
    public void launch() {
        controller = AppHost.launch();
        fileManager = controller.get().fileManager;
        // what Android does at app start with the manifest's FileProvider
        Robolectric.buildContentProvider(FileProvider.class)
                .create(AppHost.app().getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));
    }

    /**
     * Writes the text as UTF-8 into the files directory, replacing any earlier file of that name.
     */
    private static File appFile(String name, String text) throws IOException {
        File file = new File(AppHost.app().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads the whole URI as UTF-8 through the resolver, closing the stream even when reading
     * fails.
     */
    private static String read(Uri uri) throws IOException {
        try (InputStream in = AppHost.app().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String copyToDownloads(File file) {
        // copyToDownloadsFolder is private, so it is called by reflection with the file's path;
        // the tests expect a URI or path back, or an empty string on failure.
        return ReflectionHelpers.callInstanceMethod(fileManager, "copyToDownloadsFolder", ClassParameter.from(String.class, file.getPath()));
    }

    @Test
    public void aContentUriBecomesTheJsonOfATempCopyUnderItsName() throws Exception {
        Uri uri = FileProvider.getUriForFile(AppHost.app(), AUTHORITY, appFile("report.pdf", "pdf"));

        JSONObject json = FileManager.jsonObjectFromFileUri(uri, AppHost.app(), false);

        assertEquals("report.pdf", json.getString("fileDisplayName"));
        File copy = new File(json.getString("fileUri"));
        assertEquals("report.pdf", copy.getName());
        // The copy keeps the display name report.pdf as its file name but lives outside the files
        // directory.
        assertNotEquals(AppHost.app().getFilesDir(), copy.getParentFile());
        assertEquals("pdf", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fromQOnAFileIsCopiedToMediaStoreDownloadsOpenedAndShared() throws Exception {
        File source = appFile("a.txt", "hello");
        String copy = copyToDownloads(source);

        // The result is a MediaStore content URI and the source is gone afterwards, so the copy
        // moves the file.
        assertTrue(copy.startsWith("content://media/"));
        assertEquals("hello", read(Uri.parse(copy)));
        assertFalse(source.exists());
        ContentValues row = shadowOf(AppHost.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The inserted Downloads row records SIZE 5, the byte length of "hello".
        assertEquals(5L, (long) row.getAsLong(MediaStore.Downloads.SIZE));
        assertTrue(fileManager.fileExists(copy));
        // a failed copy is no copy, and keeps its source
        assertEquals("", copyToDownloads(new File(AppHost.app().getFilesDir(), "gone.txt")));
        File kept = appFile("b.txt", "kept");
        // A target URI that no provider answers makes the copy fail: the result is empty and b.txt
        // stays in place.
        assertEquals("", fileManager.copyToDownloadsFolderPostQ("b.txt", Uri.parse("content://nowhere/1")));
        assertTrue(kept.exists());

        // openFileExternally is private; it is expected to start ACTION_VIEW on the URI with read
        // permission granted to the viewer.
        ReflectionHelpers.callInstanceMethod(fileManager, "openFileExternally", ClassParameter.from(String.class, copy));
        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(copy, view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // share wraps an ACTION_SEND carrying the URI as EXTRA_STREAM in a chooser.
        fileManager.share(copy, "Share");
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void belowQAFileIsCopiedToDownloadsUnderAUniqueName() throws Exception {
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // An a.txt already in Downloads forces a different name for the copy.
        Files.write(new File(downloads, "a.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to P here and restored in finally; otherwise
        // later tests in the same run would see the lower level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            File source = appFile("a.txt", "new");
            String copy = copyToDownloads(source);

            // With a.txt taken, the copy becomes a(2).txt: the counter goes before the extension
            // and starts at 2.
            assertEquals(new File(downloads, "a(2).txt").getPath(), copy);
            assertFalse(source.exists());
            assertEquals("new", new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8));
            assertTrue(fileManager.fileExists(copy));
            // fileExists is false for a path never written.
            assertFalse(fileManager.fileExists(new File(downloads, "b.txt").getPath()));
            assertEquals("", copyToDownloads(new File(AppHost.app().getFilesDir(), "gone.txt")));

            ReflectionHelpers.callInstanceMethod(fileManager, "openFileExternally", ClassParameter.from(String.class, copy));
            Uri shared = shadowOf(AppHost.app()).getNextStartedActivity().getData();
            // Below Q the viewer gets no plain path but a URI of this app's FileProvider, which
            // reads back the copy.
            assertEquals(AUTHORITY, shared.getAuthority());
            assertEquals("new", read(shared));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sharedTextOneFileOrSeveralReachMainActivity() throws Exception {
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello")).setup();
        // ShareActivity forwards to MainActivity with etype share and the shared text under text.
        Intent text = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("share", text.getStringExtra("etype"));
        assertEquals("hello", text.getStringExtra("text"));
        // Android brings the running MainActivity the intent; the core reads it there
        controller.newIntent(text);
        assertEquals("hello", controller.get().getIntent().getStringExtra("text"));

        Uri a = FileProvider.getUriForFile(AppHost.app(), AUTHORITY, appFile("CV.pdf", "a"));
        Uri b = FileProvider.getUriForFile(AppHost.app(), AUTHORITY, appFile("beta.png", "b"));
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, a)).setup();
        // A single stream still arrives as a JSON array, here of one entry whose fileUri is a
        // readable copy of CV.pdf.
        JSONArray one = new JSONArray(shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra("files"));
        assertEquals(1, one.length());
        assertEquals("CV.pdf", one.getJSONObject(0).getString("fileDisplayName"));
        assertEquals("a", new String(Files.readAllBytes(new File(one.getJSONObject(0).getString("fileUri")).toPath()), StandardCharsets.UTF_8));

        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)))).setup();
        Intent several = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("share", several.getStringExtra("etype"));
        // Entries keep the order of the EXTRA_STREAM list, so CV.pdf comes before beta.png.
        JSONArray files = new JSONArray(several.getStringExtra("files"));
        assertEquals("CV.pdf", files.getJSONObject(0).getString("fileDisplayName"));
        assertEquals("beta.png", files.getJSONObject(1).getString("fileDisplayName"));
    }

    @Test
    public void fileNameRules() {
        // splitFileName splits at the last dot and keeps the dot with the extension: a.tar.gz
        // gives a.tar and .gz, while notes, with no dot, gives an empty extension.
        assertArrayEquals(new String[] {"a.tar", ".gz"}, ReflectionHelpers.callStaticMethod(FileManager.class, "splitFileName",
                ClassParameter.from(String.class, "a.tar.gz")));
        assertArrayEquals(new String[] {"notes", ""}, ReflectionHelpers.callStaticMethod(FileManager.class, "splitFileName",
                ClassParameter.from(String.class, "notes")));
        // a display name that is no plain file name keeps the temp name
        File temp = new File(AppHost.app().getCacheDir(), "tmp123.txt");
        // The temp file is never created here; rename hands back the same File for ../evil.txt.
        File renamed = ReflectionHelpers.callStaticMethod(FileManager.class, "rename",
                ClassParameter.from(File.class, temp), ClassParameter.from(String.class, "../evil.txt"));
        assertEquals(temp, renamed);
    }
}
