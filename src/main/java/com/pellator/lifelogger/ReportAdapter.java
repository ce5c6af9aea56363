/*
 * Feeds report rows from a cursor into a list. Each row shows a title, a bar whose width is the
 * row's share of max, and the time with its percent. The cursor is shared with ReportActivity and
 * moved to each row's position in getView, so row order follows the query. For color reports, the
 * text column is a number that selects one of four string resources.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ReportAdapter extends BaseAdapter {

    /**
     * Column indexes are read once in the constructor; a cursor missing any of the three columns
     * throws there.
     */
    private int INDEX_CARD_COLOR;
    private int INDEX_TEXT;
    private int INDEX_DURATION;

    private long max;
    private boolean isColorReport;
    private Context context;
    private Cursor cursor;
    private String[] colorNames;
    private LayoutInflater li;

    public ReportAdapter(Context context, Cursor cursor, long max, boolean isColor) {
        this.context = context;
        this.cursor = cursor;
        this.max = max;
        isColorReport = isColor;

        if (isColor) {
            colorNames = new String[] { context.getString(R.string.fun_and_useful), context.getString(R.string.useful),
                    context.getString(R.string.fun), context.getString(R.string.meaningless) };
        }

        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        INDEX_CARD_COLOR = cursor.getColumnIndexOrThrow("color");
        INDEX_TEXT = cursor.getColumnIndexOrThrow("text");
        INDEX_DURATION = cursor.getColumnIndexOrThrow("duration");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused through a ViewHolder stored as the row tag, so the findViewById lookups
        // run only when a row is first inflated.
        ViewGroup view = (ViewGroup) convertView;
        ViewHolder holder;

        if (view == null) {
            view = (ViewGroup) li.inflate(R.layout.report_row, null);
            holder = new ViewHolder();

            holder.tv_time_and_percent = (TextView) view.findViewById(R.id.tv_time_and_percent);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.iv_bar = (ImageView) view.findViewById(R.id.iv_bar);

            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();

        cursor.moveToPosition(position);

        if (isColorReport) {
            int nameIndex = Integer.parseInt(cursor.getString(INDEX_TEXT));
            holder.tv_title.setText(colorNames[nameIndex]);

        } else {
            holder.tv_title.setText(cursor.getString(INDEX_TEXT));
        }

        holder.iv_bar.setBackgroundResource(Utils.chartBarBgArray[cursor.getInt(INDEX_CARD_COLOR)]);

        long duration = cursor.getLong(INDEX_DURATION);
        // Width inside the list's padding. max is the report total: with a max of 36,000,000 ms
        // (10 h), a 9,000,000 ms row gives a percent of 0.25, a bar a quarter of that width, and
        // the text 2h 30m / 25.0%.
        int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        float percent = (float) (duration / (double) max);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iv_bar.getLayoutParams();
        params.width = (int) (parentWidth * percent);
        holder.iv_bar.setLayoutParams(params);

        int hour = (int) (duration / DateUtils.HOUR_IN_MILLIS);
        int min = (int) (duration % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

        String time_percent = String.format("%dh %dm / %.1f%%", hour, min, 100 * percent);
        holder.tv_time_and_percent.setText(time_percent);

        return view;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    /**
     * Rows are bound straight from the cursor position, so no item object or id is exposed.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        TextView tv_time_and_percent;
        TextView tv_title;
        ImageView iv_bar;
    }
}
