/*
 * Shows one day's notes as a list, plus a thin outline bitmap built from the same cursor. Buttons
 * step to the previous or next day, pick a day, or open a note's log for editing. calendar holds
 * midnight of the selected day and is the only state the day buttons change. Every change, and
 * every resume, goes through loadAndDisplay, which swaps in a fresh cursor and rebuilds both
 * views.
 */
package com.pellator.lifelogger;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NoteActivity extends ListActivity implements View.OnClickListener {

    private GregorianCalendar calendar;

    private TextView btn_select_day;

    private NoteAdapter noteAdapter = null;
    private DBAdapter dbAdapter = null;
    private Cursor cursor = null;
    private AdManager adManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note);

        dbAdapter = new DBAdapter(this);

        btn_select_day = (TextView) findViewById(R.id.btn_select_day);

        // set calendar to today
        GregorianCalendar now = new GregorianCalendar();
        // Rebuilding the date from year, month and day drops the time of day, so calendar starts
        // at local midnight.
        calendar = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));

        adManager = new AdManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAndDisplay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adManager.destroy();
    }

    private void loadAndDisplay() {
        btn_select_day.setText(Utils.getDateString(calendar));

        // The old cursor is unmanaged before it is closed, so the activity does not try to requery
        // or close it again.
        if (cursor != null && !cursor.isClosed()) {
            stopManagingCursor(cursor);
            cursor.close();
            cursor = null;
        }
        // Fetches notes from the selected midnight to the next midnight.
        GregorianCalendar nextDay = (GregorianCalendar) calendar.clone();
        nextDay.add(GregorianCalendar.DATE, 1);
        cursor = dbAdapter.fetchNotes(calendar.getTimeInMillis(), nextDay.getTimeInMillis());

        startManagingCursor(cursor);

        // graph
        ImageView iv_outline = (ImageView) findViewById(R.id.iv_outline);
        OutlineGenerator outlineGenerator = new OutlineGenerator();
        // The bitmap is as wide as the screen in pixels and 3 pixels tall.
        outlineGenerator.setBitmapSize(getResources().getDisplayMetrics().widthPixels, 3);
        outlineGenerator.setCursor(cursor);
        outlineGenerator.setCalendar(calendar);
        iv_outline.setImageBitmap(outlineGenerator.generateBitmap());

        // list view
        noteAdapter = new NoteAdapter(this, cursor);
        setListAdapter(noteAdapter);
    }

    @Override
    public void onClick(final View rootView) {
        switch (rootView.getId()) {
            case R.id.btn_prev_day:
                // add rolls over the month and year, so stepping back from the 1st lands on the
                // last day of the previous month.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                loadAndDisplay();
                break;
            case R.id.btn_next_day:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                loadAndDisplay();
                break;
            case R.id.btn_select_day:
                CalendarDialog dialog;

                dialog = new CalendarDialog(this, new CalendarDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDialog view, int year, int month, int date) {
                        // The month goes straight into Calendar.MONTH, so it follows Calendar's
                        // zero-based months, and the time fields stay at midnight.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, date);
                        loadAndDisplay();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), dbAdapter, CalendarDialog.OUTLINE_NOTE);
                dialog.show();
                break;
            case R.id.iv_edit:
                // The edit icon's tag holds the log's row id as a Long.
                long id = (Long) rootView.getTag();
                Intent intent = new Intent(this, LogEditActivity.class);
                intent.putExtra(getString(R.string.key_row_id), id);
                intent.putExtra(getString(R.string.key_edit_type), LogEditActivity.EDIT_TYPE_DEFAULT);
                // onResume reloads the day, so edits made in LogEditActivity show when this screen
                // returns.
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
