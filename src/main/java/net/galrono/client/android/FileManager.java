/*
 * Moves files between app-private storage, the shared Downloads folder and content Uris, and hands
 * them to other apps to view or share. From Android Q on, stored paths are content Uri strings and
 * files reach Downloads through a MediaStore insert; before Q they are plain file paths, exposed
 * through a FileProvider Uri or copied to a uniquely named file in the external Downloads
 * directory. The instance methods use the MainActivity given to the constructor for its context
 * and to start activities. The static helpers take any Context and turn a picked content Uri into
 * a JSON object holding a local temp-file path and a display name.
 */
package net.galrono.client.android;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    private final MainActivity mainActivity;
    /**
     * 4096-byte chunk size used only by copy(); the two Downloads copy loops use their own
     * 1024-byte buffers.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    /**
     * Value InputStream.read returns once the stream is exhausted.
     */
    private static final int EOF = -1;

    public FileManager(MainActivity main) {
        mainActivity = main;
    }

    /**
     * Before Q the argument is a file path wrapped in a FileProvider Uri; from Q on it is parsed
     * as a Uri. Returns false only when no activity can handle the view intent; other exceptions
     * reach the caller.
     */
    private boolean openFileExternally(String fileUriString) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File newFile = new File(fileUriString);
            fileUri = FileProvider.getUriForFile(mainActivity, "net.galrono.client.onsite.android.provider", newFile);
        } else {
            fileUri = Uri.parse(fileUriString);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Without the read grant the receiving app could not open a FileProvider or MediaStore
            // Uri belonging to this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String mimeType = mainActivity.getApplicationContext().getContentResolver().getType(fileUri);
            intent.setDataAndType(fileUri, mimeType);
            mainActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            PcLog.e(this, "No application found which can open the file", e);
            return false;
        }
    }

    public boolean fileExists(String path) {
        // Follows the same storage convention as the copy methods: content Uri strings from Q on,
        // file paths before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return checkFileUri(Uri.parse(path));
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    //check with ContentResolver if uri to file still exists
    public boolean checkFileUri(Uri uri) {
        // Resolves the Uri to its DATA path and checks that path on disk, so a MediaStore row
        // whose file was deleted counts as missing. A null cursor or a cursor with no rows gives
        // false.
        ContentResolver resolver = mainActivity.getApplicationContext().getContentResolver();
        String[] projection = { MediaStore.MediaColumns.DATA };
        String fullPath = null;
        boolean fileExists = false;

        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fullPath = cursor.getString(0);
                File file = new File(fullPath);
                fileExists = file.exists();
            }
            cursor.close();
        }

        return fileExists;
    }

    /**
     * Only the file's name is passed on, and the copy methods read the source from getFilesDir()
     * plus that name, so the given path must point into that directory. Returns the new Uri string
     * (Q and later), the new file path (before Q), or "" on failure.
     */
    private String copyToDownloadsFolder(String downloadedFilePath) {
        File downloadedFile = new File(downloadedFilePath);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentResolver resolver = mainActivity.getApplicationContext().getContentResolver();
            // The FileProvider Uri is built only so the resolver can report the file's MIME type.
            Uri fileUri = FileProvider.getUriForFile(mainActivity, "net.galrono.client.onsite.android.provider", downloadedFile);
            String mimeType = resolver.getType(fileUri);

            // The size is stored in bytes, as MediaStore expects.
            long fileSize = downloadedFile.length();

            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, downloadedFile.getName());
            contentValues.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.Downloads.SIZE, fileSize);

            // Creates the Downloads row before any bytes are written; if insert returns null,
            // nothing is copied and "" is returned.
            final Uri contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

            if(contentUri != null) {
                return copyToDownloadsFolderPostQ(downloadedFile.getName(), contentUri);
            } else {
                return "";
            }
        } else {
            return copyToDownloadsFolderPreQ(downloadedFile.getName());
        }
    }

    /**
     * Streams getFilesDir()/fileName into the MediaStore entry in 1024-byte chunks and returns the
     * entry's Uri string. Returns "" when the output stream cannot be opened or the copy throws;
     * in those cases the source file and the inserted entry are left in place.
     */
    String copyToDownloadsFolderPostQ(String fileName, Uri targetFile) {

        String infile = "" + mainActivity.getApplicationContext().getFilesDir() + File.separatorChar + fileName;

        OutputStream out = null;
        try {
            out = mainActivity.getApplicationContext().getContentResolver().openOutputStream(targetFile);
        } catch (FileNotFoundException e1) {
            PcLog.e(this, "Could not open default download folder", e1);
        }
        // openOutputStream can return null as well as throw, so both outcomes end here.
        if (out == null) {
            return "";
        }

        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;

        try {
            bin = new BufferedInputStream(new FileInputStream(infile));
            bout = new BufferedOutputStream(out);

            byte[] buf = new byte[1024];
            int c = bin.read(buf);
            while(c != EOF) {
                bout.write(buf, 0, c);
                c = bin.read(buf);
            }
            bout.flush();
        } catch (IOException f) {
            PcLog.e(this, "Could not save image to default download folder", f);
            return "";
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException g) {
                PcLog.e(this, "Could not close buffer", g);
            }
        }

        // Reached only after a successful copy, because the catch returns first, so the source is
        // never deleted when the copy failed.
        removeFile(infile);
        return targetFile.toString();
    }

    /**
     * Tries the plain name first, then base(n).ext with n = 2, 3, … until fileExists reports no
     * match. The name is split at the first dot, so "report.tar.gz" gives "report(2).tar.gz". A
     * name without a dot uses base "file", so "notes" is tried first and then "file(2)",
     * "file(3)".
     */
    String getUniqueFileName (String fileName) {
        String downloadFolderPath = Environment.getExternalStorageDirectory().getPath() +
                File.separatorChar + Environment.DIRECTORY_DOWNLOADS + File.separatorChar;
        String uniqueFileNameString = downloadFolderPath + fileName;

        String extension;
        String filenameWithoutExtension;

        if(fileName.contains(".")) {
            filenameWithoutExtension = fileName.substring(0, fileName.indexOf("."));
        } else {
            filenameWithoutExtension = "file";
        }

        if(fileName.contains(".")) {
            extension = "." + fileName.substring(fileName.indexOf(".") + 1);
        } else {
            extension = "";
        }

        int count = 1;
        // Called from the pre-Q copy, where fileExists takes the File.exists branch. The loop only
        // ends once a free name is found.
        while(fileExists(uniqueFileNameString)) {
            count++;
            uniqueFileNameString = downloadFolderPath + filenameWithoutExtension + "(" + count + ")" + extension;
            PcLog.d(this, "Filename already exists, generate new one " + uniqueFileNameString);
        }
        return uniqueFileNameString;
    }

    /**
     * Same flow as the post-Q copy, but writes to a plain file at a unique Downloads path. The
     * false flag truncates rather than appends. Returns that path, or "" on IOException; the
     * source is deleted only after success.
     */
    String copyToDownloadsFolderPreQ(String fileName) {
        String outfile = getUniqueFileName(fileName);
        String infile = "" + mainActivity.getApplicationContext().getFilesDir() + File.separatorChar + fileName;

        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;

        try {
            bin = new BufferedInputStream(new FileInputStream(infile));
            bout = new BufferedOutputStream(new FileOutputStream(outfile, false));

            byte[] buf = new byte[1024];
            int c = bin.read(buf);
            while(c != EOF) {
                bout.write(buf, 0, c);
                c = bin.read(buf);
            }
            bout.flush();
        } catch (IOException f) {
            PcLog.e(this, "Could not save image to default download folder", f);
            return "";
        } finally {
            try {
                if (bin != null) {
                    bin.close();
                }
                if (bout != null) {
                    bout.close();
                }
            } catch (IOException g) {
                PcLog.e(this, "Could not close buffer", g);
            }
        }

        removeFile(infile);
        return outfile;
    }

    /**
     * A missing file is ignored, and a failed delete is only logged, so callers never see an
     * error.
     */
    void removeFile(String fileName) {
        File file = new File(fileName);

        if (file.exists()) {
            if (!file.delete()) {
                PcLog.d(this, "Could not delete file " + fileName);
            }
        }
    }
    
    /**
     * filePath stays the original Uri string if the Uri could not be opened or copying to a temp
     * file threw IOException. In that case the display name is asked from the provider instead of
     * taken from the copied file.
     */
    public static JSONObject jsonObjectFromFileUri(Uri fileUri, Context context, boolean grantUriPermissions) {
        // Starts as the Uri string, so this value is kept if filePathFromTempFile throws.
        String filePath = fileUri.toString();
        try {
            filePath = FileManager.filePathFromTempFile(fileUri, context);
        } catch (IOException e) {
            PcLog.e(FileManager.class, "Error creating temporary file", e);
        }
        
        String fileDisplayName;
        // A value still starting with "content" means no copy was made, so the provider is asked
        // for the name; this may also take a persistable read grant. Otherwise the copied file's
        // own name is used. That is the display name if rename() accepted it, or else the
        // generated temp name.
        if (filePath.startsWith("content")) fileDisplayName = fileNameFromContentUri(fileUri, context, grantUriPermissions);
        else {
            File file = new File(filePath);
            fileDisplayName = file.getName();
        }

        JSONObject fileObject = new JSONObject();
        // A JSONException is only logged, so the caller may get an object with one key or none.
        try {
            fileObject.put("fileUri", filePath);
            fileObject.put("fileDisplayName", fileDisplayName);
        } catch (JSONException e) {
            PcLog.e(FileManager.class, "Json error " + e);
        }
        
        return fileObject;
    }
    
    //get the absolute path from an external content Uri
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String filePathFromExternalContentUri(final Uri uri, final Context context) {
        // Returns "" unless the Uri is a document Uri from the external storage documents
        // provider. Document ids have the form volume:relative path. "primary:Download/a.pdf"
        // becomes the external storage directory plus "/Download/a.pdf/", always with a trailing
        // slash. Any other volume maps under /storage, so "SDCARD:Music" becomes
        // "/storage/SDCARD/Music".
        String filePath = "";
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    if (split.length > 1) filePath = Environment.getExternalStorageDirectory() + "/" + split[1] + "/";
                    else filePath = Environment.getExternalStorageDirectory() + "/";
                } else filePath = "/storage" + "/" + docId.replace(":", "/");
            }
        }
        return filePath;
    }
    
    //get the absolute path from a content Uri
    public static String filePathFromContentUri(Uri fileUri, Context context, boolean takePermission) {
        // Finds the real path by matching the provider's display name and size against the
        // MediaStore Files table. Returns "" when name or size is unavailable, when nothing
        // matches, or when more than one row matches.
        String filePath = "";
        
        Uri queryUri = MediaStore.Files.getContentUri("external");

        String[] projection = { MediaStore.MediaColumns.DATA };
        ContentResolver contentResolver = context.getContentResolver();

        if(takePermission) {
            contentResolver.takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        String filename = null;
        String size = null;

        // The first query reads metadata from the original provider. Size is read as text so it
        // can go straight into the selection arguments, and any exception leaves name and size
        // null.
        try(Cursor metaCursor = contentResolver.query(fileUri, null, null, null, null)){
            if(metaCursor != null) {
                if (metaCursor.moveToFirst()) {
                    int nameIndex = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = metaCursor.getColumnIndex(OpenableColumns.SIZE);
                    filename = metaCursor.getString(nameIndex);
                    size = metaCursor.getString(sizeIndex);
                }
                metaCursor.close();
            }
        }  catch (Exception e) {
            PcLog.e(FileManager.class, "Could not get displayname of file", e);
        }

        if(size != null && filename != null) {
            String selection = MediaStore.Files.FileColumns.DATA + " LIKE ? AND " +
                    OpenableColumns.SIZE + "=?";
            // For name "a.jpg" and size "2048", the arguments are "%a.jpg" and "2048", matching a
            // row such as .../DCIM/a.jpg of 2048 bytes.
            String[] selectionArgs = { "%" + filename, size };
            try (Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    //cursor should contain only one row
                    if (cursor.getCount() == 1) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (cursor.getString(columnIndex) != null) {
                                filePath = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }
                    }
                }
            }
            catch (Exception e) {
                PcLog.e(FileManager.class, "Could not get filepath", e);
            }
        } else {
            PcLog.d(FileManager.class, "Could not find the given Uri in the MediaStore");
        }
        
        return filePath;
    }
    
    // copies the content of the Uri into a temporary file and returns its absolute path, or the
    // Uri string when the Uri could not be opened
    public static String filePathFromTempFile(Uri fileUri, Context context) throws IOException {
        // fileCopy stays null only when opening the Uri throws FileNotFoundException, and then the
        // Uri string is returned. Other IOExceptions, for example from createTempFile, reach the
        // caller. If openInputStream returns null, an empty temp file is still created and
        // returned.
        File fileCopy = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(fileUri);
            String fileName = getFileName(context, fileUri);
            String[] splitName = splitFileName(fileName);
            // The "___" keeps the prefix at least three characters long, as createTempFile
            // requires, even for an empty name. "photo.jpg" gives prefix "photo___" and suffix
            // ".jpg", and rename() then moves the file to "photo.jpg" in the same directory.
            fileCopy = File.createTempFile(splitName[0] + "___", splitName[1]);
            fileCopy = rename(fileCopy, fileName);
            // Only registers the file for deletion when the VM exits normally; nothing else here
            // deletes it.
            fileCopy.deleteOnExit();
            outputStream = new FileOutputStream(fileCopy);
            if (inputStream != null) {
                copy(inputStream, outputStream);
            }
            // Streams are closed here and again in finally. A second close on a closed
            // FileOutputStream has no effect, and the finally block covers the exception path.
            outputStream.close();
            if (inputStream != null) inputStream.close();
        } catch (FileNotFoundException e) {
            PcLog.e(FileManager.class, "Error getting file path from temporary file", e);
        } finally {
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
        }
        return fileCopy != null ? fileCopy.getAbsolutePath() : fileUri.toString();
    }
    
    /**
     * Returns the provider's DISPLAY_NAME, or "" when the query throws, returns null, or has no
     * rows.
     */
    private static String getFileName(Context context, Uri uri) {
        String result = "";
        ContentResolver contentResolver = context.getContentResolver();
        
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            PcLog.e(FileManager.class, "Could not get displayname of file", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }
    
    /**
     * Splits at the last dot and keeps the dot in the extension. "report.tar.gz" gives
     * {"report.tar", ".gz"}, "README" gives {"README", ""}, and ".profile" gives {"", ".profile"}.
     * getUniqueFileName splits at the first dot instead.
     */
    private static String[] splitFileName(String fileName) {
        String name = fileName;
        String extension = "";
        int i = fileName.lastIndexOf(".");
        if (i != -1) {
            name = fileName.substring(0, i);
            extension = fileName.substring(i);
        }
        return new String[]{name, extension};
    }
    
    /**
     * The display name comes from another app, so the target is used only if it stays directly
     * inside the temp file's directory. "../x" or "a/b" fail that check and the temp name is kept.
     * An empty name points at the directory itself and is rejected the same way.
     */
    private static File rename(File file, String newName) {
        File newFile = new File(file.getParent(), newName);
        if (!isDirectChild(file.getParentFile(), newFile)) {
            PcLog.d(FileManager.class, "Keeping temporary file name, display name is not a plain file name");
            return file;
        }
        // The names are equal when the display name already matches the temp file.
        if (!newFile.equals(file)) {
            // Removes any earlier copy with the same name first, since renameTo may fail when the
            // target exists.
            newFile.delete();
            file.renameTo(newFile);
        }
        return newFile;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before the parent comparison. A null folder
     * or a failure to canonicalize counts as not a child.
     */
    private static boolean isDirectChild(File folder, File candidate) {
        if (folder == null) {
            return false;
        }
        try {
            File canonicalParent = candidate.getCanonicalFile().getParentFile();
            return canonicalParent != null && canonicalParent.equals(folder.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks until EOF. Neither stream is flushed or closed here; callers do
     * that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != EOF) {
            out.write(buffer, 0, read);
        }
    }
    
    // gets the actual fileName from a content Uri
    public static String fileNameFromContentUri(Uri fileUri, Context context, boolean takePermission) {
        // "file" is returned when the query throws, returns null, or has no rows.
        String displayName = "file";
        ContentResolver contentResolver = context.getContentResolver();
        
        if(takePermission) {
            contentResolver.takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        // The six-argument overload takes a cancellation signal, passed here as null.
        try (Cursor cursor = contentResolver.query(fileUri, null, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                cursor.close();
            }
        }  catch (Exception e) {
            PcLog.e(FileManager.class, "Could not get displayName", e);
        }
        
        return displayName;
    }

    /**
     * Uses the same file-path-versus-Uri split as openFileExternally, and shows a chooser titled
     * with the given title.
     */
    void share(String url, String title) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File newFile = new File(url);
            fileUri = FileProvider.getUriForFile(mainActivity, "net.galrono.client.onsite.android.provider", newFile);
        } else {
            fileUri = Uri.parse(url);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        String mimeType = mainActivity.getApplicationContext().getContentResolver().getType(fileUri);
        intent.setType(mimeType);
        // setFlags replaces every flag with the read grant only. Unlike the view intent, no
        // NEW_TASK flag is added.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mainActivity.startActivity(Intent.createChooser(intent, title));
    }

}
