/*
 * Checks in the background whether a newer build is published and, back on the UI thread, shows
 * UpdateDialog if so. doInBackground stores the comparison in newVersionExist, which onPostExecute
 * reads afterwards. The Boolean that doInBackground returns is always true and carries no result.
 * The request sends the package name and a package type name as query parameters, and it gives up
 * quickly on a slow network.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class NewVersionCheckTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private boolean newVersionExist = false;

    public NewVersionCheckTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(String... args) {
        // This runs on a worker thread, which keeps the blocking HTTP read in getLatestVersion off
        // the UI thread.
        newVersionExist = checkNewVersion();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // If the context's window is gone when the task finishes, show throws BadTokenException,
        // which is only logged.
        try {
            if (newVersionExist) {
                (new UpdateDialog(context)).show();
            }
        } catch (WindowManager.BadTokenException e) {
            Log.i("LifeLogger", e.toString());
        }
    }

    private boolean checkNewVersion() {
        boolean updated = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = info.versionCode;
            int latestVersion = getLatestVersion();
            if (latestVersion > currentVersion) {
                updated = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("LifeLogger", e);
        }
        return updated;
    }

    private int getLatestVersion() {
        int latestVersion = 0;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support the feature
        }
        try {
            // The type parameter takes element 1 of Settings.PACKAGE_TYPE_NAMES.
            String s_url = "http://updates.example/lifelogger/version?package=" + context.getPackageName()
                    + "&type=" + Settings.PACKAGE_TYPE_NAMES[1];
            URL url = new URL(s_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts are one second each. A timeout lands in the catch below
            // and yields 0.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Only an HTTP 200 response is parsed; any other code leaves latestVersion at 0.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(is);
                NodeList list = dom.getElementsByTagName("version");
                if (list.getLength() > 0) {
                    latestVersion = Integer.parseInt(list.item(0).getFirstChild().getNodeValue());
                }
            }
        } catch (Exception e) {
            // Every failure, parse errors included, is logged and returns 0, which checkNewVersion
            // treats as no newer version for a nonnegative installed code.
            Log.w("LifeLogger", e.toString());
        }
        return latestVersion;
    }
}
