/*
 * The tasks tab: the visible tasks in their order, each with a toggle that starts or stops it and
 * a details panel (edit, hide, delete) that a click on the row unfolds. A long click moves a task
 * to another place in the list. After a start or stop, DeviceBootReceiver's code refreshes the
 * notification and arms the reminder alarm for the running task.
 */
package com.pellator.lifelogger;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TaskListActivity extends ListActivity implements View.OnClickListener {

	private DBAdapter dbAdapter;
	private Cursor cursor;
	private TaskAdapter taskAdapter;
	private long unfoldedId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_list);
		dbAdapter = new DBAdapter(this);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showMoveDialog(position);
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		loadAndDisplay();
	}

	private void loadAndDisplay() {
		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = dbAdapter.fetchAllTimeCards(0);
		startManagingCursor(cursor);
		if (taskAdapter == null) {
			taskAdapter = new TaskAdapter(this, cursor);
			setListAdapter(taskAdapter);
		} else {
			taskAdapter.setCursor(cursor);
		}
		// Binding needs the running tasks, and this also redraws the list.
		taskAdapter.setEnabledTimeCardIdList(dbAdapter.getEnabledTimeCardIdList());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		unfoldedId = (unfoldedId == id) ? -1 : id;
		taskAdapter.setUnfoldedItemId(unfoldedId);
		taskAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_regist:
			showEditDialog(new TimeCard(), true);
			break;
		case R.id.tb_punch: {
			long id = taskAdapter.getItemId((Integer) view.getTag());
			boolean running = dbAdapter.getEnabledTimeCardIdList().contains(id);
			dbAdapter.disableAllTimeCard();
			if (!running)
				dbAdapter.insertLog(id, System.currentTimeMillis());
			loadAndDisplay();
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(Utils.getPendingIntent(this));
			new DeviceBootReceiver().onReceive(this, getIntent());
			break;
		}
		case R.id.btn_edit:
			showEditDialog((TimeCard) taskAdapter.getItem((Integer) view.getTag()), false);
			break;
		case R.id.btn_hide:
			confirm(R.string.hide_task, R.string.hide_task_msg, taskAdapter.getItemId((Integer) view.getTag()), false);
			break;
		case R.id.btn_delete:
			confirm(R.string.delete_task_and_logs, R.string.delete_task_and_logs_msg,
					taskAdapter.getItemId((Integer) view.getTag()), true);
			break;
		case R.id.btn_cal:
			new CalendarDialog(this, dbAdapter, (Long) view.getTag()).show();
			break;
		}
	}

	/**
	 * OK on a new card inserts it and then stores the reminder settings that insertTask leaves out.
	 */
	private void showEditDialog(TimeCard card, final boolean isNew) {
		final TaskEditDialog dialog = new TaskEditDialog(this, card);
		dialog.setOnOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeCard t = dialog.getTimeCard();
				if (isNew)
					t.setCardId(ContentUris.parseId(dbAdapter.insertTask(t.getJobName(), t.getColorIndex())));
				dbAdapter.updateTimeCard(t);
				dialog.dismiss();
				loadAndDisplay();
			}
		});
		dialog.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void confirm(int titleId, int messageId, final long id, final boolean delete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (delete)
					dbAdapter.deleteTask(id);
				else
					dbAdapter.hideOrShowTask(id, 1);
				loadAndDisplay();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Offers the visible tasks' places; choosing one moves the task from its order to that task's.
	 */
	private void showMoveDialog(int position) {
		final TimeCard from = (TimeCard) taskAdapter.getItem(position);
		String[] names = new String[taskAdapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((TimeCard) taskAdapter.getItem(i)).getJobName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.move);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TimeCard to = (TimeCard) taskAdapter.getItem(which);
				dbAdapter.updateOrder(from.getCardId(), from.getOrder(), to.getOrder());
				loadAndDisplay();
			}
		});
		builder.show();
	}
}
