/*
 * Fetches a remote JSON config with a GET request on whichever thread runs it, then shows an
 * update dialog on the UI thread when the config is enabled and its version differs from the
 * installed one. FABDialog reads the response, supplies the current version and finally displays
 * the parsed title, message, links, mandatory flag and update URL.
 */
package com.zenbenia.updatedlg;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

 class UpdateCheckTask implements Runnable {
    private final Context context;

    /**
     * The context must be an Activity, because run casts it to post the dialog.
     */
    UpdateCheckTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            String url = "https://update-config.example/wp-content/uploads/2024/Aug20Up_NewUp.json";
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            FABDialog fabDialog = new FABDialog(context);
            String jsonResult = fabDialog.readStream(in);

            JSONObject jsonObject = new JSONObject(jsonResult);
            JSONObject dialogConfig = jsonObject.getJSONObject("dialogConfig");

            boolean enabled = dialogConfig.getBoolean("enabled");
            String newVersion = dialogConfig.getString("version");
            // Only "mandatory" has a default (false); a missing required key throws JSONException
            // and ends the check.
            boolean mandatory = dialogConfig.optBoolean("mandatory", false);
            String updateUrl = dialogConfig.getString("update_url");
            String currentVersion = FABDialog.getAppVersion(context);

            // Plain string inequality, so an older remote version such as "1.2" against "1.3"
            // still shows the dialog.
            if (enabled && !newVersion.equals(currentVersion)) {
                String title = dialogConfig.getString("title");
                String message = dialogConfig.getString("message");
                JSONArray socialLinks = dialogConfig.getJSONArray("socialLinks");

                // Links keep array order as (name, url) pairs; an empty array yields an empty
                // list.
                List<Pair<String, String>> links = new ArrayList<>();
                for (int i = 0; i < socialLinks.length(); i++) {
                    JSONObject linkObj = socialLinks.getJSONObject(i);
                    String name = linkObj.getString("name");
                    String linkUrl = linkObj.getString("url");
                    links.add(new Pair<>(name, linkUrl));
                }

                // Show the dialog on the main thread
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fabDialog.showUpdateDialog(context, title, message, links, mandatory, updateUrl);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including a non-Activity context, is only printed and no dialog
            // appears.
            e.printStackTrace();
        }
    }
};
