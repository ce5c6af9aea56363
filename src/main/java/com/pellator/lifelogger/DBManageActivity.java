/*
 * Presents a preference screen with three database actions: exporting logs to CSV, backing up the
 * SQLite file, and restoring one. Export and backup both go through the single Exporter created in
 * onCreate. Restore is a chain: the click checks for the file-manager package, a confirmation
 * dialog then launches its pick-file intent, and onActivityResult validates the returned file
 * before a new Importer copies it over the database.
 */
package com.pellator.lifelogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class DBManageActivity extends
		android.preference.PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private Exporter exporter;
	private static final String ACTION_PICK_FILE = "org.openintents.action.PICK_FILE";
	private static final int REQUEST_CODE_PICK_FILE = 1;
	private static final int DIALOG_NEED_OI_FILE_MANAGER = 1;
	private static final int DIALOG_ALERT_RESTORE = 2;
	public static final String EXTRA_TITLE = "org.openintents.extra.TITLE";
	public static final String EXTRA_BUTTON_TEXT = "org.openintents.extra.BUTTON_TEXT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.db_manager);
		exporter = new Exporter(this);

		// Each key listed here must exist in R.xml.db_manager; a missing one makes findPreference
		// return null, and setting the listener then throws.
		final int IDs[] = {
				R.string.key_export_logs_to_csv,
				R.string.key_backup,
				R.string.key_restore
				};
		final int SIZE = IDs.length;

		for (int i = 0; i < SIZE; i++) {
			String key = getString(IDs[i]);
			Preference p = findPreference(key);
			p.setOnPreferenceClickListener(this);
		}
	}

	/**
	 * With managed dialogs, Android calls this once per id on the first showDialog and reuses the
	 * built dialog afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ALERT_RESTORE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.alert_restore_msg);
			// Only Yes launches the picker, so a restore always passes through this confirmation;
			// the chosen file comes back in onActivityResult under REQUEST_CODE_PICK_FILE.
			builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent in = new Intent(ACTION_PICK_FILE);
					in.putExtra(EXTRA_TITLE,getString(R.string.select_db_file));
					startActivityForResult(in, REQUEST_CODE_PICK_FILE);
				}
			});
			builder.setNegativeButton(android.R.string.no, null);
			dialog = builder.create();
			break;
		case DIALOG_NEED_OI_FILE_MANAGER:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.download);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.need_oi_file_manager);
			builder.setPositiveButton(R.string.download,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ "org.openintents.filemanager"));
							startActivity(in);
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public boolean onPreferenceClick(Preference p) {
		String key = p.getKey();
		if(key.equals(getString(R.string.key_backup))){
			exporter.exportSQLite();
		}else if(key.equals(getString(R.string.key_restore))){
			// Restore moves on to the confirmation only if a package named
			// org.openintents.filemanager is installed; otherwise the download prompt opens the
			// store listing for that package.
			List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
			boolean isExist = false;
			for (int j = 0; j < packs.size(); j++) {
				if(packs.get(j).packageName.equals("org.openintents.filemanager")){
					isExist = true;
					break;
				}
			}
			if(isExist){
				showDialog(DIALOG_ALERT_RESTORE);
			}else{
				showDialog(DIALOG_NEED_OI_FILE_MANAGER);
			}
		} else if (key.equals(getString(R.string.key_export_logs_to_csv))) {
			exporter.exportLogsToCSV();
		}

		// Returning true marks every click as handled, including a key that matches no branch.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PICK_FILE:
			if (resultCode == RESULT_OK) {
				// Only the path part of the returned URI is used, so that path must name a real
				// file location.
				File fsrc = new File(data.getData().getPath());
				String fname = fsrc.getName();
				int dotIndex = fname.lastIndexOf(".");

				// A file is accepted only if it exists, is a regular file, starts with lifelogger
				// and ends in .db. For example, lifelogger_backup.db passes and lifelogger.csv
				// fails on its extension. A name with no dot gives dotIndex -1 and is rejected
				// before substring runs, which the short-circuit order relies on.
				if (!(fsrc.exists() && fsrc.isFile()) ||
						!fname.startsWith("lifelogger") ||
						dotIndex < 0 ||
						!fname.substring(dotIndex).equals(".db")) {
					Toast.makeText(this, R.string.invalid_database_file, Toast.LENGTH_LONG).show();
				} else {
					Importer im = new Importer(this);
					im.importSQLite(fsrc);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.restoration_is_canceled,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
