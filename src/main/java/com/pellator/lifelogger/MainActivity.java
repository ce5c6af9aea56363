/*
 * Hosts four tabs (tasks, log, notes, report), each running its own activity, and supplies an
 * options menu for preferences, database management and a list opened through MarketInterlocker.
 * The soft keyboard is hidden whenever the tab changes or the activity resumes, so input opened in
 * one tab does not stay open over another. On creation it shows the bundled change log once per
 * new version code, recording that version only when the user confirms. It also holds a blocking
 * check that downloads a version number and shows UpdateDialog when that number exceeds the
 * installed one.
 */
package com.pellator.lifelogger;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends TabActivity {
    private static final String TAG = "MainActivity";

    /**
     * Called when the activity is first created.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final TabHost tabHost = getTabHost();

        LayoutInflater li = getLayoutInflater();
        // The indicators are built in task, log, report, note order, but the tabs below add the
        // note tab before the report tab.
        View taskTabItem = makeTabItem(li, getString(R.string.task));
        View logTabItem = makeTabItem(li, getString(R.string.log));
        View reportTabItem = makeTabItem(li, getString(R.string.report));
        View noteTabItem = makeTabItem(li, getString(R.string.note));

        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(taskTabItem)
                .setContent(new Intent(this, TaskListActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(logTabItem)
                .setContent(new Intent(this, LogListActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(noteTabItem)
                .setContent(new Intent(this, NoteActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(reportTabItem)
                .setContent(new Intent(this, ReportActivity.class)));

        // Hides any open soft keyboard on each tab switch, using the host's window token.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
            }
        });

        showChangeLog();

        if (NetworkChecker.isWifiAvailable(this) || NetworkChecker.is3GAvailable(this)) {
            new NewVersionCheckTask(this).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TabHost tabHost = getTabHost();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding is repeated on resume, because returning to this activity does not fire a tab
        // change.
        imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, IMenu.PREFERENCES, Menu.FIRST, R.string.preferences).setIcon(
                android.R.drawable.ic_menu_preferences);
        // Item id and display order differ for the database manager: its id is DATABASE (FIRST+3)
        // but its order is FIRST+1, so it appears second, ahead of the MORE item.
        menu.add(0, IMenu.DATABASE, Menu.FIRST + 1, R.string.db_manager).setIcon(
                android.R.drawable.ic_menu_save);
        menu.add(0, IMenu.MORE, Menu.FIRST + 2, R.string.more).setIcon(
                android.R.drawable.ic_menu_more);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case IMenu.PREFERENCES:
                intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                break;
            case IMenu.MORE:
                // The list opens only when isExistMarketClient reports a client; otherwise nothing
                // further happens.
                MarketInterlocker interlocker = new MarketInterlocker(this);
                if (interlocker.isExistMarketClient(true)) {
                    interlocker.showMyAppList();
                }
                break;
            case IMenu.DATABASE:
                intent = new Intent(this, DBManageActivity.class);
                startActivity(intent);
                break;
        }
        // Items handled above still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private View makeTabItem(LayoutInflater li, String title) {
        // Inflates the shared tab layout and sets its title, giving each tab a custom indicator
        // view.
        ViewGroup vg = (ViewGroup) li.inflate(R.layout.tab, null);
        TextView tv = (TextView) vg.findViewById(R.id.tv_tab_title);
        tv.setText(title);
        return vg;
    }

    /**
     * Shows UpdateDialog and returns true when the downloaded version is larger than the installed
     * versionCode. A 0 from a failed download never exceeds a nonnegative installed code.
     */
    private boolean checkNewVersion() {
        boolean updated = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = info.versionCode;
            // getLatestVersion reads from the network on the calling thread.
            int latestVersion = getLatestVersion();
            if (latestVersion > currentVersion) {
                (new UpdateDialog(this)).show();
                updated = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("MainActivity", e);
        }
        return updated;
    }

    private int getLatestVersion() {
        int latestVersion = 0;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations stops the parser from processing document type
            // definitions. Parsers that lack this feature throw, and the setting is then skipped.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support the feature
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse(String) treats its argument as a URI and fetches it. The text of the first
            // version element is then parsed as an integer.
            Document dom = db.parse("http://updates.example/lifelogger/version");
            NodeList list = dom.getElementsByTagName("version");
            if (list.getLength() > 0) {
                latestVersion = Integer.parseInt(list.item(0).getFirstChild().getNodeValue());
            }
        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.toString());
        } catch (SAXException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return latestVersion;
    }

    public void showChangeLog() {
        int versionCode = Utils.getVersionCode(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as 0, so the change log shows on first launch.
        int lastVersionCode = prefs.getInt(getString(R.string.key_version), 0);
        // For example, a stored 4 and an installed 5 show the dialog, while equal values skip it.
        if (lastVersionCode < versionCode) {
            String changeLog = Utils.toString(getResources().openRawResource(R.raw.change_log));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon).setTitle(R.string.app_name).setMessage(changeLog);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK saves the current version code, so after Cancel the change log
                    // appears again the next time onCreate runs.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(getString(R.string.key_version), Utils.getVersionCode(MainActivity.this));
                    editor.commit();
                }
            });
            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
