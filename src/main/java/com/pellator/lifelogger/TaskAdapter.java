/*
 * Feeds a list view with task rows read from a database cursor, one row per cursor position. The
 * constructor resolves the column indices and reads the button size preference.
 * setEnabledTimeCardIdList must run before any row is bound, because getView checks each row id
 * against that list; it also reloads the size and redraws. getView moves the cursor to the
 * requested position, fills a recycled row through its ViewHolder, and tags the row's buttons with
 * the list position or the row id for click handlers elsewhere.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class TaskAdapter extends BaseAdapter {
	
	@SuppressWarnings("unused")
	private static final String TAG = "TaskAdapter";

	
	private static final int KEY_POSITION = 1;
	private static final int KEY_TIME_CARD_ID = 2;
	
	private Context context = null;
	private Resources resources = null;
	private LayoutInflater inflater = null;
	private Cursor cursor = null;
	private ArrayList<Long> enabledTimeCardIdList = null;
	private SharedPreferences pref = null;
	/**
	 * -1 means no row shows its details panel, as long as no row has that id.
	 */
	private long unfoldedId = -1;
	private int itemSize = 0;
	
	/**
	 * Static, so the indices set by the latest constructor apply to all adapters; a cursor given
	 * through setCursor must have the same column layout.
	 */
	private static int INDEX_JOB_NAME = -1;
	private static int INDEX_ROW_ID = -1;
	private static int INDEX_COLOR = -1;
	private static int INDEX_ORDER = -1;
	
	

	public TaskAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
		this.resources = context.getResources();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.itemSize = loadItemSize();
		
		// getColumnIndexOrThrow throws IllegalArgumentException if any of these four columns is
		// missing from the cursor.
		INDEX_ROW_ID = cursor.getColumnIndexOrThrow("_id");
		INDEX_COLOR = cursor.getColumnIndexOrThrow("color");
		INDEX_JOB_NAME = cursor.getColumnIndexOrThrow("job_name");
		INDEX_ORDER = cursor.getColumnIndexOrThrow("_order");
	}
	
	/**
	 * Replaces only the data source and does not call notifyDataSetChanged, so the caller must
	 * refresh the list.
	 */
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	/**
	 * Caches child lookups so findViewById runs only once per inflated row.
	 */
	class ViewHolder {
		ImageView iv_color = null;
		TextView tv_job_name = null;
		ToggleButton tb_punch = null;
		Button btn_cal = null;
		Button btn_delete = null;
		Button btn_hide = null;
		Button btn_edit = null;
		ViewGroup vg_details = null;
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewGroup view = convertView == null ? (ViewGroup) inflater.inflate(R.layout.task_list_row, null) : (ViewGroup) convertView;
		
		if (convertView == null) {
			final ViewHolder holder = new ViewHolder();
			view.setTag(holder);
			
			holder.iv_color = (ImageView) view.findViewById(R.id.iv_color);
			holder.tv_job_name = (TextView) view.findViewById(R.id.tv_job_name);
			holder.tb_punch = (ToggleButton) view.findViewById(R.id.tb_punch);
			holder.btn_cal = (Button) view.findViewById(R.id.btn_cal);
			holder.btn_delete = (Button) view.findViewById(R.id.btn_delete);
			holder.btn_hide = (Button) view.findViewById(R.id.btn_hide);
			holder.btn_edit = (Button) view.findViewById(R.id.btn_edit);
			holder.vg_details = (ViewGroup) view.findViewById(R.id.vg_details);
		}
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		// Applied on every bind, not only on inflation, because itemSize may change after
		// setEnabledTimeCardIdList and recycled rows still carry the old size.
		setItemSize(holder.iv_color, itemSize);
		setItemSize(holder.tb_punch, itemSize);
		setItemSize(holder.btn_cal, itemSize);
		
		view.refreshDrawableState();
		
		// A closed cursor leaves a recycled row showing its previous content.
		if (cursor.isClosed() == false) {
			cursor.moveToPosition(position);
			
			final long rowId = cursor.getLong(INDEX_ROW_ID);
			
			// The details panel carries the row id so a handler can tell which task it belongs to.
			holder.vg_details.setTag(rowId);
			
			if (unfoldedId == rowId) {
				holder.vg_details.setVisibility(View.VISIBLE);
			}
			else {
				holder.vg_details.setVisibility(View.GONE);
			}
			
			// The stored color value is an index into Utils.balloonBgArray, so it must be within
			// that array's bounds.
			holder.iv_color.setImageResource(Utils.balloonBgArray[cursor.getInt(INDEX_COLOR)]);
			
			holder.tv_job_name.setText(cursor.getString(INDEX_JOB_NAME));
			// Punch, delete, edit and hide buttons carry the list position, while the calendar
			// button carries the row id; handlers must read the matching kind.
			holder.tb_punch.setTag(position);
			holder.tb_punch.setFocusable(false);
			
			// rowId is autoboxed, and contains compares the Long values with equals.
			if (enabledTimeCardIdList.contains(rowId)) {
				holder.tb_punch.setChecked(true);
			}
			else {
				holder.tb_punch.setChecked(false);
			}
			
			holder.btn_cal.setTag(rowId);
			holder.btn_delete.setTag(position);
			holder.btn_edit.setTag(position);
			holder.btn_hide.setTag(position);
		}
		
		return view;
	}
	
	public void setEnabledTimeCardIdList(ArrayList<Long> idList) {
		enabledTimeCardIdList = idList;
		
		itemSize = loadItemSize();
		
		notifyDataSetChanged();
	}
	
	
	private int loadItemSize() {
		
		Resources res = context.getResources();
		
		// Preference value "1" gives the medium size, "2" the large size, and any other number,
		// including the default "0", the small size; a non-numeric string makes parseInt throw
		// NumberFormatException.
		String btnSizeString = pref.getString(context.getString(R.string.key_task_btn_size), "0");
		
		int ret = 0;
		
		switch (Integer.parseInt(btnSizeString)) {
		case 1:
			ret = res.getDimensionPixelSize(R.dimen.task_btn_size_medium);
			break;
		case 2:
			ret = res.getDimensionPixelSize(R.dimen.task_btn_size_large);
			break;
		default:
			ret = res.getDimensionPixelSize(R.dimen.task_btn_size_small);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Does not redraw; the new unfolded row shows only after the next notifyDataSetChanged or
	 * rebind.
	 */
	public void setUnfoldedItemId(long id) {
		unfoldedId = id;
	}
	
	/**
	 * Sets width and height to the same pixel value, making the view square; the view must already
	 * have layout params.
	 */
	private void setItemSize(View view, int itemSize) {
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		
		params.width = itemSize;
		params.height = itemSize;

		view.setLayoutParams(params);
	}


	@Override
	public int getCount() {
		return cursor.getCount();
	}


	@Override
	public long getItemId(int position) {
		
		// Returns 0 when the cursor is closed.
		long ret = 0;
		
		if (cursor.isClosed() == false) {
			cursor.moveToPosition(position);
			ret = cursor.getLong(INDEX_ROW_ID);
		}
		
		return ret;
	}


	@Override
	public Object getItem(int position) {
		
		// Returns null when the cursor is null or closed; otherwise builds a TimeCard from the row
		// at that position.
		TimeCard ret = null;
		
		if (cursor != null && cursor.isClosed() == false) {
			cursor.moveToPosition(position);
			ret = new TimeCard(cursor);
		}
		
		return ret;
	}
	
}
