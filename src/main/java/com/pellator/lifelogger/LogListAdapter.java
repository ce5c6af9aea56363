/*
 * Binds each row of a log cursor to a list row showing the job, its start and end times, its
 * length in minutes, its tags, and a balloon whose height grows with the duration. getView moves
 * the shared cursor to the requested position and reads that row. It then asks dbAdapter for the
 * row's tags, and steps back one row to compare start hours and measure the idle gap before this
 * log. Row ids are stored in view tags so that click handlers can find the log, or the pair of
 * logs around a gap.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogListAdapter extends BaseAdapter {
    /**
     * Column positions are found once, in the constructor. Because they are static, they hold
     * whatever the most recently built adapter found.
     */
    private static int INDEX_ROW_ID = -1;
    private static int INDEX_JOB_NAME = -1;
    private static int INDEX_START_TIME = -1;
    private static int INDEX_END_TIME = -1;
    private static int INDEX_COLOR_INDEX = -1;

    private SimpleDateFormat dateFormat = null;
    private SimpleDateFormat hourFormat = null;

    /**
     * Gap in milliseconds above which an interval row is shown. The constructor replaces it with
     * the preference value in minutes, so the default "10" gives 600000.
     */
    private int intervalThreshold = 10 * 60 * 1000;

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private Cursor cursor;
    private DBAdapter dbAdapter;
    private float density;

    public LogListAdapter(Context context, Cursor cursor, DBAdapter dbAdapter, float density) {
        this.context = context;
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cursor = cursor;
        this.dbAdapter = dbAdapter;
        this.density = density;

        // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
        // missing, so the query must select all five.
        INDEX_ROW_ID = cursor.getColumnIndexOrThrow("_id");
        INDEX_JOB_NAME = cursor.getColumnIndexOrThrow("job_name");
        INDEX_START_TIME = cursor.getColumnIndexOrThrow("start_time");
        INDEX_END_TIME = cursor.getColumnIndexOrThrow("end_time");
        INDEX_COLOR_INDEX = cursor.getColumnIndexOrThrow("color");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string of minutes, and non-numeric text makes
        // Integer.parseInt throw here.
        intervalThreshold = Integer.parseInt(pref.getString(context.getString(R.string.key_interval_threshold), "10")) * 60 * 1000;
        dateFormat = new SimpleDateFormat(pref.getString(context.getString(R.string.key_time_format), "H:mm"));
        hourFormat = new SimpleDateFormat("H'h'");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;
        // A recycled row already carries its ViewHolder in its tag, so child views are looked up
        // only when a row is freshly inflated.
        if (convertView == null) {
            view = (ViewGroup) inflater.inflate(R.layout.log_list_row, null);

            ViewHolder holder = new ViewHolder();
            view.setTag(holder);

            holder.tv_job_name = (TextView) view.findViewById(R.id.tv_job_name);
            holder.tv_start_time = (TextView) view.findViewById(R.id.tv_start_time);
            holder.tv_end_time = (TextView) view.findViewById(R.id.tv_end_time);

            holder.vg_interval = view.findViewById(R.id.vg_interval);
            holder.tv_interval_duration = (TextView) view.findViewById(R.id.tv_interval_duration);

            holder.vg_log = (ViewGroup) view.findViewById(R.id.vg_log);
            holder.tv_hour = (TextView) view.findViewById(R.id.tv_hour);
            holder.tv_duration = (TextView) view.findViewById(R.id.tv_duration);
            holder.btn_fill_interval_left = (Button) view.findViewById(R.id.btn_fill_interval_left);
            holder.btn_fill_interval_right = (Button) view.findViewById(R.id.btn_fill_interval_right);
            holder.vg_tags = (LinearLayout) view.findViewById(R.id.vg_tags);
            holder.hs_tags = (HorizontalScrollView) view.findViewById(R.id.hs_tags);
            holder.iv_delete_log = (ImageView) view.findViewById(R.id.iv_delete_log);
            holder.iv_edit_log = (ImageView) view.findViewById(R.id.iv_edit_log);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        // With a closed cursor the view is returned unchanged, so a recycled row keeps whatever it
        // last showed.
        if (!cursor.isClosed()) {
            // Every call moves the cursor to its own position first, so leaving the cursor on the
            // previous row further down does not affect later calls.
            cursor.moveToPosition(position);
            long id = cursor.getLong(INDEX_ROW_ID);
            int colorIndex = cursor.getInt(INDEX_COLOR_INDEX);
            // The stored color value is used directly as an index into Utils.balloonBgArray.
            holder.vg_log.setBackgroundResource(Utils.balloonBgArray[colorIndex]);
            String job_name = cursor.getString(INDEX_JOB_NAME);
            long startTime = cursor.getLong(INDEX_START_TIME);
            long endTime = cursor.getLong(INDEX_END_TIME);

            String endTimeStr = "";
            long duration;
            // An endTime of 0 marks a log that is still running. Such a log cannot be deleted, has
            // no end text, and its duration runs up to the current clock.
            if (endTime != 0) {
                holder.iv_delete_log.setVisibility(View.VISIBLE);
                duration = endTime - startTime;
                endTimeStr = dateFormat.format(new Date(endTime));
            } else {
                holder.iv_delete_log.setVisibility(View.INVISIBLE);
                duration = System.currentTimeMillis() - startTime;
            }

            // Integer division gives whole minutes, truncated, so 5,400,000 ms shows as "(90)".
            holder.tv_duration.setText("(" + Long.toString(duration / 60000) + ")");
            holder.tv_job_name.setText(job_name);
            holder.tv_start_time.setText(dateFormat.format(new Date(startTime)));
            holder.tv_end_time.setText(endTimeStr);
            // The row id goes into both icon tags so their click handlers can tell which log was
            // tapped.
            holder.iv_delete_log.setTag(Long.valueOf(id));
            holder.iv_edit_log.setTag(Long.valueOf(id));

            // Recycled rows still hold the previous log's tag views, so they are cleared before
            // the new ones are added, and the scroller stays hidden unless tags exist.
            holder.vg_tags.removeAllViewsInLayout();
            Cursor tagCursor = dbAdapter.fetchTags(id);
            holder.hs_tags.setVisibility(View.GONE);
            if (tagCursor != null) {
                if (tagCursor.getCount() > 0) {
                    holder.hs_tags.setVisibility(View.VISIBLE);
                    tagCursor.moveToFirst();
                    int index = tagCursor.getColumnIndexOrThrow("tag");
                    do {
                        String tag = tagCursor.getString(index);
                        TextView tv_tag = new TextView(context);
                        tv_tag.setText(tag);
                        tv_tag.setBackgroundResource(R.drawable.tag_bg);
                        // Padding and margin here are raw pixels and are not scaled by density.
                        tv_tag.setPadding(5, 3, 5, 3);
                        tv_tag.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 10;
                        holder.vg_tags.addView(tv_tag, params);
                    } while (tagCursor.moveToNext());
                }
                // Each getView call opens a new tag cursor, so it is closed here once the tags are
                // added.
                tagCursor.close();
            }

            // adjust height
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.vg_log.getLayoutParams();
            // The duration in hours, clamped to 1 to 2, scales a base of 22 times density times 3.
            // With density 1.5, 30 minutes gives 99 px, 90 minutes gives 148 px, and anything over
            // two hours gives 198 px.
            float additionalHeight = duration / (1000f * 60 * 60);
            if (additionalHeight > 2f)
                additionalHeight = 2f;
            if (additionalHeight < 1f)
                additionalHeight = 1f;
            params.height = (int) (22f * density * 3f * additionalHeight);
            holder.vg_log.setLayoutParams(params);

            // show hour
            holder.vg_interval.setVisibility(View.GONE);
            // The first row has no predecessor, so it always shows its hour label and never an
            // interval.
            if (position == 0) {
                holder.tv_hour.setText(hourFormat.format(new Date(startTime)));
            } else {
                long[] ids = new long[2];
                // The current id must be read before the cursor moves to the previous row.
                ids[1] = cursor.getLong(INDEX_ROW_ID);
                String hour = hourFormat.format(new Date(startTime));
                cursor.moveToPosition(position - 1);
                long prevEndTime = cursor.getLong(INDEX_END_TIME);
                String prevHour = hourFormat.format(new Date(cursor.getLong(INDEX_START_TIME)));
                // The label is blanked when this log starts in the same formatted hour as the
                // previous row, so each hour is shown only on its first row.
                if (hour.equals(prevHour)) {
                    holder.tv_hour.setText("");
                } else {
                    holder.tv_hour.setText(hour);
                }
                // The gap runs from the previous row's end to this row's start. With a 10-minute
                // threshold, an end at 9:00 and a start at 9:25 gives 1,500,000 ms and shows
                // "(25)".
                long gap = startTime - prevEndTime;
                if (gap > intervalThreshold) {
                    ids[0] = cursor.getLong(INDEX_ROW_ID);
                    // ids holds the previous row's id and then the current row's id, for the
                    // fill-interval handlers.
                    holder.vg_interval.setTag(ids);
                    holder.btn_fill_interval_left.setTag(ids);
                    holder.btn_fill_interval_right.setTag(ids);
                    holder.vg_interval.setVisibility(View.VISIBLE);
                    holder.tv_interval_duration.setText("(" + Long.toString(gap / 60000) + ")");
                }
            }
        }
        return view;
    }

    /**
     * Column indexes are not recomputed, so a new cursor must keep the same column layout as the
     * constructor's cursor. Nothing here tells the list to refresh.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Holds the child views found once per inflated row, so rebinding a row skips findViewById.
     */
    class ViewHolder {
        TextView tv_job_name;
        TextView tv_start_time;
        TextView tv_end_time;
        View vg_interval;
        TextView tv_interval_duration;

        ViewGroup vg_log;
        TextView tv_hour;
        TextView tv_duration;
        Button btn_fill_interval_left;
        Button btn_fill_interval_right;
        LinearLayout vg_tags;
        HorizontalScrollView hs_tags;
        ImageView iv_delete_log;
        ImageView iv_edit_log;
    }

    @Override
    public int getCount() {
        // One list row per cursor row.
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

}
