/*
 * Shows logged time for a chosen date range as either a list of proportional bars or a pie chart,
 * grouped by task, tag or color category. The active range (cal_start, cal_end) and queryType
 * drive loadReport, which runs from onResume and again from the generate button. A sliding query
 * builder edits cloned temp calendars, a query type spinner and a graph radio group, and generate
 * copies those into the active state before reloading. Each load closes the previous cursor, opens
 * a new one from DBAdapter and sums its durations for the total line. It then fills either the
 * ListView through ReportAdapter or vg_chart with a pie chart view.
 */
package com.pellator.lifelogger;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ReportActivity extends ListActivity implements View.OnClickListener {

    /**
     * Values of queryType that loadReport switches on. btn_generate assigns the spinner's selected
     * position directly, so the query_type_names array must list task, tag and color in this
     * order.
     */
    private static final int TYPE_TASK = 0;
    private static final int TYPE_TAG = 1;
    private static final int TYPE_COLOR = 2;

    private int type = TYPE_TASK;
    /**
     * The report kind that loadReport runs. It starts as the task report, matching the first label
     * that initSpinnerQueryType puts on tv_query_type.
     */
    private int queryType = TYPE_TASK;

    private DBAdapter dbAdapter;
    /**
     * Cursor of the current report, managed by the activity. Each load method unmanages and closes
     * it before replacing it.
     */
    private Cursor cursor;
    private ListView listview;
    private ReportAdapter reportAdapter;

    private ViewGroup vg_chart;

    private SlidingDrawer sd_query_builder;
    private Button btn_start_date;
    private Button btn_end_date;
    private Spinner sp_query_type;
    private Spinner sp_duration;

    private RadioGroup rg_graph_type;

    private TextView tv_query_type;
    private TextView tv_query_date;
    private TextView tv_total;

    /**
     * Working copies that the query builder edits. They stay null until the drawer is first opened
     * or btn_query_builder is clicked, and only btn_generate copies them into the active range.
     */
    private GregorianCalendar temp_cal_start;
    private GregorianCalendar temp_cal_end;
    /**
     * Active range whose millis bound every DBAdapter report query; setCalendar puts both at
     * 00:00.
     */
    private GregorianCalendar cal_start;
    private GregorianCalendar cal_end;

    private SimpleDateFormat dateFormat;
    private SharedPreferences pref;

    private AdManager adManager = null;

    private String[] queryTypeArray;
    private String[] durationNames;
    private String[] durationValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report);

        Resources res = getResources();
        dbAdapter = new DBAdapter(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Preferences hold these as strings, so they are parsed. Duration defaults to 1, which is
        // today in setCalendar, and graph type defaults to 0, the first radio button; a stored
        // value that is not a number makes parseInt throw.
        int durationType = Integer.parseInt(pref.getString(getString(R.string.key_report_duration), "1"));
        int graphType = Integer.parseInt(pref.getString(getString(R.string.key_report_graph_type), "0"));

        queryTypeArray = res.getStringArray(R.array.query_type_names);

        durationNames = res.getStringArray(R.array.report_duration_names);
        durationValues = res.getStringArray(R.array.report_duration_values);

        dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        GregorianCalendar cal_current = new GregorianCalendar();
        cal_start = new GregorianCalendar();
        cal_end = new GregorianCalendar();

        // Fills the active range in place from the preferred duration before any label shows it.
        setCalendar(cal_start, cal_end, durationType);

        listview = getListView();

        vg_chart = (ViewGroup) findViewById(R.id.vg_chart);

        sd_query_builder = (SlidingDrawer) findViewById(R.id.sd_query_builder);
        // The handle opens the drawer without btn_query_builder's click, so the copies are made
        // here too.
        sd_query_builder.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                temp_cal_start = (GregorianCalendar) cal_start.clone();
                temp_cal_end = (GregorianCalendar) cal_end.clone();
            }
        });
        sp_query_type = (Spinner) findViewById(R.id.sp_query_type);
        sp_duration = (Spinner) findViewById(R.id.sp_duration);
        btn_start_date = (Button) findViewById(R.id.btn_start_date);
        btn_end_date = (Button) findViewById(R.id.btn_end_date);
        rg_graph_type = (RadioGroup) findViewById(R.id.rg_graph_type);

        tv_query_type = (TextView) findViewById(R.id.tv_query_type);
        tv_query_date = (TextView) findViewById(R.id.tv_query_date);
        tv_total = (TextView) findViewById(R.id.tv_total);

        // Both date buttons and the summary line start from the same active range.
        btn_start_date.setText(dateFormat.format(cal_start.getTime()));
        btn_end_date.setText(dateFormat.format(cal_end.getTime()));

        String queryDate = dateFormat.format(cal_start.getTime()) + " ~ " + dateFormat.format(cal_end.getTime());
        tv_query_date.setText(queryDate);

        initSpinnerQueryType();
        initSpinnerDuration(durationType);
        initRadioGroupGraphType(graphType);

        adManager = new AdManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume with the current range, as the query type last generated.
        loadReport();
    }

    /**
     * Dispatches on queryType. A value outside 0 to 2 loads nothing and leaves the previous list
     * or chart on screen.
     */
    private void loadReport() {
        switch (queryType) {
            case TYPE_TASK:
                loadTaskReport();
                break;
            case TYPE_TAG:
                loadTagReport();
                break;
            case TYPE_COLOR:
                loadColorReport();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adManager.destroy();
    }

    /**
     * Back first closes an open query builder, and only leaves the screen when the builder is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        if (sd_query_builder.isOpened()) {
            sd_query_builder.animateClose();
        } else
            super.onBackPressed();
    }

    /**
     * Rewrites both calendars in place. clear() drops the time fields, so start becomes today at
     * 00:00 and end becomes tomorrow at 00:00 before the type shifts them; an unknown type keeps
     * today. Example on the 10th: past week gives a start on the 3rd at 00:00 and an end on the
     * 11th at 00:00, and past month gives a start on the 10th of the previous month.
     */
    private void setCalendar(GregorianCalendar calStart, GregorianCalendar calEnd, int type) {
        GregorianCalendar now = new GregorianCalendar();
        calStart.clear();
        calStart.set(Calendar.YEAR, now.get(Calendar.YEAR));
        calStart.set(Calendar.MONTH, now.get(Calendar.MONTH));
        calStart.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        calEnd.clear();
        calEnd.set(Calendar.YEAR, now.get(Calendar.YEAR));
        calEnd.set(Calendar.MONTH, now.get(Calendar.MONTH));
        calEnd.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        calEnd.add(Calendar.DATE, 1);

        switch (type) {
            case 0: // yesterday
                calStart.add(Calendar.DATE, -1);
                calEnd.add(Calendar.DATE, -1);
                break;
            case 1: // today
                break;
            case 2: // past week
                calStart.add(Calendar.DATE, -7);
                break;
            case 3: // past month
                calStart.add(Calendar.MONTH, -1);
                break;
            case 4: // this week
                // DAY_OF_WEEK runs from 1 for Sunday, so adding 1 minus it moves start back to
                // Sunday. On a Wednesday (4), start moves back 3 days.
                calStart.add(Calendar.DATE, calStart.get(Calendar.DAY_OF_WEEK) * -1 + 1);
                break;
            case 5: // this month
                // Start becomes the 1st of this month, while end stays at tomorrow 00:00.
                calStart.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
    }

    /**
     * Choosing a query type only changes the spinner, which is why its listener does nothing. The
     * choice is read when btn_generate is clicked.
     */
    public void initSpinnerQueryType() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1, queryTypeArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_query_type.setAdapter(adapter);

        sp_query_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // The label starts at the first type so it matches queryType's initial TYPE_TASK.
        tv_query_type.setText(queryTypeArray[0]);
    }

    public void initSpinnerDuration(int durationType) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1, durationNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_duration.setAdapter(adapter);
        sp_duration.setSelection(durationType);

        sp_duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The temp calendars exist only after the query builder has been opened; a
                // selection fired during setup is ignored here.
                if (temp_cal_start == null || temp_cal_end == null)
                    return;

                // Picking a duration rewrites only the working copies and the date button labels.
                // The active range does not change until generate.
                setCalendar(temp_cal_start, temp_cal_end, position);

                btn_start_date.setText(dateFormat.format(temp_cal_start.getTime()));
                btn_end_date.setText(dateFormat.format(temp_cal_end.getTime()));

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * graphType is a child index in the radio group, and the child at that index must be a
     * RadioButton. The checked id later picks the bar or the pie branch.
     */
    public void initRadioGroupGraphType(int graphType) {
        ((RadioButton) rg_graph_type.getChildAt(graphType)).setChecked(true);
    }

    /**
     * Builds the task report for the active range. loadTagReport and loadColorReport follow the
     * same steps with another query.
     */
    private void loadTaskReport() {
        // The old cursor is unmanaged before it is closed, so the activity no longer acts on it. A
        // cursor that is already closed is simply replaced.
        if (cursor != null && !cursor.isClosed()) {
            stopManagingCursor(cursor);
            cursor.close();
            cursor = null;
        }

        cursor = dbAdapter.fetchTaskReport(cal_start.getTimeInMillis(), cal_end.getTimeInMillis());
        startManagingCursor(cursor);

        // calcSum walks the cursor from the first row to past the last row; both display paths
        // reposition it themselves.
        long sum = calcSum(cursor, "duration");
        setTotalInfo(sum, cursor.getCount());

        switch (rg_graph_type.getCheckedRadioButtonId()) {
            case R.id.rb_bar_chart:
                // The sum is passed as the adapter's max, so each bar's width and percent are the
                // row's share of the total.
                reportAdapter = new ReportAdapter(this, cursor, sum, false);
                setListAdapter(reportAdapter);
                break;

            case R.id.rb_pie_chart:
                // Column indexes come from the cursor, so the query must return color, text and
                // duration columns, or getColumnIndexOrThrow throws.
                cursor.moveToFirst();
                final int INDEX_CARD_COLOR = cursor.getColumnIndexOrThrow("color");
                final int INDEX_TEXT = cursor.getColumnIndexOrThrow("text");
                final int INDEX_DURATION = cursor.getColumnIndexOrThrow("duration");

                DefaultRenderer renderer = new DefaultRenderer();
                CategorySeries series = new CategorySeries("");

                // Adds one slice and one renderer per row in the same order, so slice i takes the
                // color of row i. The color column is used as an index into Utils.colorArray.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    series.add(cursor.getString(INDEX_TEXT), cursor.getLong(INDEX_DURATION));

                    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                    r.setColor(Utils.colorArray[cursor.getInt(INDEX_CARD_COLOR)]);
                    renderer.addSeriesRenderer(r);
                }

                renderer.setZoomButtonsVisible(true);
                renderer.setZoomEnabled(true);

                renderer.setLabelsColor(Color.BLACK);
                renderer.setLabelsTextSize(15f);
                renderer.setLegendTextSize(15f);

                renderer.setShowLegend(false);

                View v = ChartFactory.getPieChartView(this, series, renderer);
                // Removes the old chart view so that only the newest chart sits in vg_chart.
                vg_chart.removeAllViews();
                vg_chart.addView(v);
                break;
        }
    }

    private void loadTagReport() {
        if (cursor != null && !cursor.isClosed()) {
            stopManagingCursor(cursor);
            cursor.close();
            cursor = null;
        }

        // Tag rows carry the same color, text and duration columns as task rows, so the same
        // adapter and chart code serve both.
        cursor = dbAdapter.fetchTagReport(cal_start.getTimeInMillis(), cal_end.getTimeInMillis(), -1L);
        startManagingCursor(cursor);

        long sum = calcSum(cursor, "duration");
        setTotalInfo(sum, cursor.getCount());

        switch (rg_graph_type.getCheckedRadioButtonId()) {
            case R.id.rb_bar_chart:
                reportAdapter = new ReportAdapter(this, cursor, sum, false);
                setListAdapter(reportAdapter);
                break;

            case R.id.rb_pie_chart:
                cursor.moveToFirst();
                final int INDEX_CARD_COLOR = cursor.getColumnIndexOrThrow("color");
                final int INDEX_TEXT = cursor.getColumnIndexOrThrow("text");
                final int INDEX_DURATION = cursor.getColumnIndexOrThrow("duration");

                DefaultRenderer renderer = new DefaultRenderer();
                CategorySeries series = new CategorySeries("");

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    series.add(cursor.getString(INDEX_TEXT), cursor.getLong(INDEX_DURATION));

                    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                    r.setColor(Utils.colorArray[cursor.getInt(INDEX_CARD_COLOR)]);
                    renderer.addSeriesRenderer(r);
                }

                renderer.setZoomButtonsVisible(true);
                renderer.setZoomEnabled(true);

                renderer.setLabelsColor(Color.BLACK);
                renderer.setLabelsTextSize(15f);
                renderer.setLegendTextSize(15f);

                renderer.setShowLegend(false);

                View v = ChartFactory.getPieChartView(this, series, renderer);
                vg_chart.removeAllViews();
                vg_chart.addView(v);
                break;
        }
    }

    private void loadColorReport() {
        // Labels follow the numbers that the color report stores in its text column: 0 to 3 pick
        // these four in order, so that column must stay within 0 to 3.
        final String[] colorNames = { getString(R.string.fun_and_useful), getString(R.string.useful),
                getString(R.string.fun), getString(R.string.meaningless) };

        if (cursor != null && !cursor.isClosed()) {
            stopManagingCursor(cursor);
            cursor.close();
            cursor = null;
        }

        cursor = dbAdapter.fetchColorReport(cal_start.getTimeInMillis(), cal_end.getTimeInMillis());
        startManagingCursor(cursor);

        long sum = calcSum(cursor, "duration");
        setTotalInfo(sum, cursor.getCount());

        switch (rg_graph_type.getCheckedRadioButtonId()) {
            case R.id.rb_bar_chart:
                // true makes ReportAdapter map the numeric text column to these same labels.
                reportAdapter = new ReportAdapter(this, cursor, sum, true);
                setListAdapter(reportAdapter);
                break;

            case R.id.rb_pie_chart:
                cursor.moveToFirst();
                final int INDEX_CARD_COLOR = cursor.getColumnIndexOrThrow("color");
                final int INDEX_TEXT = cursor.getColumnIndexOrThrow("text");
                final int INDEX_DURATION = cursor.getColumnIndexOrThrow("duration");

                DefaultRenderer renderer = new DefaultRenderer();
                CategorySeries series = new CategorySeries("");

                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    // The text column holds a number as a string. It is parsed and used to pick
                    // the label, so a value that is not a number throws.
                    series.add(colorNames[Integer.parseInt(cursor.getString(INDEX_TEXT))], cursor
                            .getLong(INDEX_DURATION));

                    SimpleSeriesRenderer r = new SimpleSeriesRenderer();
                    r.setColor(Utils.colorArray[cursor.getInt(INDEX_CARD_COLOR)]);
                    renderer.addSeriesRenderer(r);
                }

                renderer.setZoomButtonsVisible(true);
                renderer.setZoomEnabled(true);

                renderer.setLabelsColor(Color.BLACK);
                renderer.setLabelsTextSize(15f);
                renderer.setLegendTextSize(15f);

                renderer.setShowLegend(false);

                View v = ChartFactory.getPieChartView(this, series, renderer);
                vg_chart.removeAllViews();
                vg_chart.addView(v);
                break;
        }
    }

    /**
     * Handles the query builder's buttons by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_date:
                // The dialog opens on the working start date, with the month zero-based as in
                // Calendar. temp_cal_start must already exist, which opening the builder ensures.
                CalendarDialog dialog = new CalendarDialog(this, new CalendarDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDialog view, int year, int month, int date) {
                        // Only the date fields change, so the time stays at the 00:00 that
                        // setCalendar set.
                        temp_cal_start.set(Calendar.YEAR, year);
                        temp_cal_start.set(Calendar.MONTH, month);
                        temp_cal_start.set(Calendar.DAY_OF_MONTH, date);

                        btn_start_date.setText(dateFormat.format(temp_cal_start.getTime()));
                    }
                }, temp_cal_start.get(Calendar.YEAR), temp_cal_start.get(Calendar.MONTH), temp_cal_start
                        .get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;

            case R.id.btn_end_date:
                dialog = new CalendarDialog(this, new CalendarDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDialog view, int year, int month, int date) {
                        temp_cal_end.set(Calendar.YEAR, year);
                        temp_cal_end.set(Calendar.MONTH, month);
                        temp_cal_end.set(Calendar.DAY_OF_MONTH, date);

                        btn_end_date.setText(dateFormat.format(temp_cal_end.getTime()));
                    }
                }, temp_cal_end.get(Calendar.YEAR), temp_cal_end.get(Calendar.MONTH), temp_cal_end
                        .get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            case R.id.btn_generate:
                // Assigns the working objects themselves rather than copies. The next opening
                // clones them again, so later edits do not reach the active range before generate.
                cal_start = temp_cal_start;
                cal_end = temp_cal_end;

                String queryDate = dateFormat.format(cal_start.getTime()) + " ~ "
                        + dateFormat.format(cal_end.getTime());
                tv_query_date.setText(queryDate);

                // The spinner position becomes queryType directly: 0 is task, 1 is tag and 2 is
                // color.
                queryType = sp_query_type.getSelectedItemPosition();
                tv_query_type.setText(queryTypeArray[queryType]);

                // Only the container for the chosen graph stays visible, and loadReport reads the
                // same radio group to decide what to fill.
                switch (rg_graph_type.getCheckedRadioButtonId()) {
                    case R.id.rb_bar_chart:
                        vg_chart.setVisibility(View.GONE);
                        listview.setVisibility(View.VISIBLE);
                        break;

                    case R.id.rb_pie_chart:
                        vg_chart.setVisibility(View.VISIBLE);
                        listview.setVisibility(View.GONE);
                        break;
                }

                loadReport();

                sd_query_builder.animateClose();
                break;
            case R.id.btn_query_builder:
                sd_query_builder.animateToggle();

                // Edits in the builder work on copies so cancelling leaves the active range
                // untouched.
                temp_cal_start = (GregorianCalendar) cal_start.clone();
                temp_cal_end = (GregorianCalendar) cal_end.clone();
                break;

        }
    }

    /**
     * Splits milliseconds into whole hours and leftover minutes, dropping seconds; for example,
     * 5,400,000 ms gives 1 h and 30 min. itemCount is the cursor's row count.
     */
    private void setTotalInfo(long loggedTime, int itemCount) {
        int hour = (int) (loggedTime / DateUtils.HOUR_IN_MILLIS);
        int min = (int) (loggedTime % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

        tv_total.setText(getString(R.string.report_total_desc, hour, min, itemCount));
    }

    /**
     * Adds the field over all rows. A null, closed or empty cursor gives 0, and the cursor is left
     * past its last row.
     */
    private long calcSum(Cursor cursor, String field) {
        long sum = 0;

        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            int INDEX_DURATION = cursor.getColumnIndex(field);

            while (!cursor.isAfterLast()) {
                sum += cursor.getLong(INDEX_DURATION);
                cursor.moveToNext();
            }
        }

        return sum;
    }
}
