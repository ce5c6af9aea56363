/*
 * Shows a titleless dialog for editing one TimeCard's job name, color, reminder repeat and
 * reminder time. The constructor builds the views, loads the reminder time values and copies the
 * card's current values into the widgets. A click on OK writes the widget values back into that
 * same TimeCard object and then calls the OK listener, so setOnOkClickListener must be called
 * before the dialog can be confirmed. The spinner's display names and its integer values come from
 * two separate resource arrays that are matched by position.
 */
package com.pellator.lifelogger;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

public class TaskEditDialog extends Dialog implements OnClickListener {
	
	private Context context = null;
	private TimeCard timeCard = null;
	private EditText et_jobName = null;
	private ThreeStateButton btn_reminderRepeat = null;
	private RadioGroup rg_colors = null;
	private View v_color = null;
	private Spinner sp_reminderTime = null;
	private View.OnClickListener okListener = null;
	
	private int reminderTimeValues[];
	private int reminderTimeIndex;
	private boolean reminderEnabled;
	private int reminderRepeat;

	public TaskEditDialog(Context context, TimeCard timeCard) {
		super(context);
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// UI構築
		setContentView(R.layout.task_edit_dialog);

		et_jobName = (EditText) findViewById(R.id.et_job_name);
		rg_colors = (RadioGroup) findViewById(R.id.rg_colors);
		btn_reminderRepeat = (ThreeStateButton) findViewById(R.id.btn_reminder_repeat);
		sp_reminderTime = (Spinner) findViewById(R.id.sp_reminder_time);
		Button btn;
		btn = (Button) findViewById(R.id.btn_ok);
		btn.setOnClickListener(this);
		
		// Spinner positions map one-to-one onto reminder_time_values, so both arrays must have the
		// same length and order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.reminder_time_names, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_reminderTime.setAdapter(adapter);
		
		Resources res = context.getResources();
		this.reminderTimeValues = res.getIntArray(R.array.reminder_time_values);
		
		// Runs last because it needs the widgets and reminderTimeValues already set.
		setTimeCard(timeCard);
	}

	/**
	 * TimeCardをこのダイアログの元データにします。
	 * このダイアログ上での変更はTImeCardを変更します（＆連動しています）。
	 * @param timeCard
	 */
	private void setTimeCard(TimeCard timeCard) {
		
		this.timeCard = timeCard;
		et_jobName.setText(timeCard.getJobName());
		
		// getChildAt returns null for an index outside the group, in which case no color button is
		// checked.
		RadioButton rb = (RadioButton)rg_colors.getChildAt(timeCard.getColorIndex());
		if (rb != null) {
			rb.setChecked(true);
		}
		
		btn_reminderRepeat.setState(timeCard.getReminderRepeat());
		
		// Selects the first position whose value equals the card's time; if none matches, the
		// spinner keeps its current selection.
		int rTime = timeCard.getReminderTime();
		for (int i=0; i<reminderTimeValues.length; i++) {
			if (reminderTimeValues[i] == rTime) {
				sp_reminderTime.setSelection(i);
				break;
			}
		}
	}

	/**
	 * このダイアログの元データとなっているTimeCardを返します。
	 */
	public TimeCard getTimeCard() {
		return this.timeCard;
	}
	
	/**
	 * ダイアログ上の”OK”が選択された際のリスナを設定します。
	 * ダイアログ上の変更はこのダイアログの元データとなっているTimeCardに反映されます。
	 * リスナ中でgetTimeCard()を呼びその変更点に応じた処理を行ってください。
	 * @param listener
	 */
	public void setOnOkClickListener(View.OnClickListener listener) {
		this.okListener = listener;
	}
	
	/**
	 * ダイアログ上の”キャンセル”が選択された際のリスナを設定します。
	 * キャンセル時にはダイアログ上の変更はTimeCardに反映されません。
	 * @param listener
	 */
	public void setOnCancelClickListener(View.OnClickListener listener) {
		// The listener is attached straight to the button, so the click bypasses this dialog's
		// onClick.
		Button btn = (Button) findViewById(R.id.btn_cancel);
		btn.setOnClickListener(listener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			// Surrounding whitespace is dropped; an empty result is still stored.
			timeCard.setJobName(et_jobName.getText().toString().trim());
			// Every child of rg_colors must be a RadioButton; the index of the first checked one
			// becomes the color index, and with none checked the card keeps its old color.
			for (int i=0; i<rg_colors.getChildCount(); i++) {
				RadioButton rb = (RadioButton)rg_colors.getChildAt(i);
				if (rb.isChecked()) {
					timeCard.setColorIndex(i);
					break;
				}
			}
			timeCard.setReminderRepeat(btn_reminderRepeat.getState());
			// Reads the value by spinner position, e.g. position 2 stores reminderTimeValues[2].
			timeCard.setReminderTime(reminderTimeValues[sp_reminderTime.getSelectedItemPosition()]);
			
			// okListener receives the OK button view; it stays null until setOnOkClickListener
			// runs.
			this.okListener.onClick(view);
			break;
		}
		
	}

}
