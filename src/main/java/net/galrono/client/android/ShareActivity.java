/*
 * Receives share intents from other apps, turns the shared content into either a text string or a
 * JSON array of file descriptions built by FileManager, and relaunches the main activity with that
 * payload plus an "etype" of "share". It then finishes straight away, with RESULT_OK when it
 * forwarded something and RESULT_CANCELED when the action was not a share.
 */
package net.galrono.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import net.galrono.client.onsite.android.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        JSONArray jsonArray = new JSONArray();
        // Only plain text that actually carries EXTRA_TEXT goes down the text path. Any other MIME
        // type, or text/plain without EXTRA_TEXT, is treated as one stream URI and sent as a
        // one-element array.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            String intentText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (type.equals("text/plain") && intentText != null) {
                startMain(intentText);
            } else {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                JSONObject jsonfile = FileManager.jsonObjectFromFileUri(fileUri, this, false);
                jsonArray.put(jsonfile);
                startMain(jsonArray);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A missing list leaves the array empty, so the main activity is still started, with
            // "files" set to "[]".
            for (int i = 0; fileUris != null && i < fileUris.size(); i++) {
                JSONObject jsonfile = FileManager.jsonObjectFromFileUri(fileUris.get(i), this, false);
                jsonArray.put(jsonfile);
            }
            startMain(jsonArray);
        } else {
            // Unsupported actions, or a share with no type, launch nothing.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The array travels as its string form, so two shared files arrive as a two-element JSON array
     * string the receiver must parse.
     */
    private void startMain(JSONArray filesArray) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(BuildConfig.APPLICATION_ID, MainActivity.class.getName()));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The explicit component with MAIN/LAUNCHER opens the app the way the launcher does, and
        // FLAG_ACTIVITY_NEW_TASK keeps it out of the sharing app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("files", filesArray.toString());
        intent.putExtra("etype", "share");
        startActivity(intent);
    }

    /**
     * Same launch as the file overload, but the shared text goes under "text" instead of "files".
     */
    private void startMain(String text) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(BuildConfig.APPLICATION_ID, MainActivity.class.getName()));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("text", text);
        intent.putExtra("etype", "share");
        startActivity(intent);
    }
}
