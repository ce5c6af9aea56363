/*
 * Fills the database with synthetic logs for testing. dummy walks the 730 days ending today and,
 * for each day, inserts 24 consecutive one-hour logs, each assigned to a randomly chosen existing
 * time card.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class DummyGenerator {

	private Random rand;
	private Context context;
	private DBAdapter dbAdapter;
	public DummyGenerator(Context context, DBAdapter dbAdapter){
		this.context = context;
		this.dbAdapter = dbAdapter;
		rand = new Random();
	}
	
	public void insertTenCards(){
		for(int i=0; i<10; i++){
			rand.nextInt(10000);
		}
	}
	
	/**
	 * Changes the caller's calendar. The first log starts 30 minutes after the calendar's time,
	 * each log spans one hour, and the next begins where the last ended, so from midnight the logs
	 * run from 00:30 to 00:30 the next day. At least one card must exist, since nextInt(0) throws.
	 */
	public void insertTwentyFourLogsPerOneDay(Calendar cal){
		Cursor cardCursor = dbAdapter.fetchAllTimeCards(0);
		final int INDEX_CARD_ID = cardCursor.getColumnIndexOrThrow("_id");
		long term = 60 * 60000;
		long startTime;
		long endTime;
		int cardIndex;
		
		cal.add(Calendar.MINUTE, 30);
		for(int j=0; j<24; j++){
			cardIndex = rand.nextInt(cardCursor.getCount());
			cardCursor.moveToPosition(cardIndex);
			startTime = cal.getTimeInMillis();
			endTime = startTime + term;
			dbAdapter.insertLog(cardCursor.getLong(INDEX_CARD_ID), startTime, endTime, "hello "+cardIndex);
			
			cal.add(Calendar.MINUTE, 60);
			Log.i("LifeLogger","cal "+cal.get(Calendar.YEAR)+"/"+cal.get(Calendar.MONTH)+"/"+cal.get(Calendar.DAY_OF_MONTH));
		}
		cardCursor.close();
	}
	
	public void dummy(){
		insertTenCards();
		insertTenCards();
		insertTenCards();
		
		Calendar temp = Calendar.getInstance();
		temp.add(Calendar.DAY_OF_MONTH, -730);
		for(int i=0; i<730; i++){
			Calendar cal = Calendar.getInstance();
			// Clearing first zeroes the time fields, so each day starts at midnight before the
			// offset of i days is added.
			cal.clear();
			cal.set(Calendar.YEAR, temp.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, temp.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, temp.get(Calendar.DAY_OF_MONTH));
			cal.add(Calendar.DAY_OF_MONTH, i);
			insertTwentyFourLogsPerOneDay(cal);
		}
	}
}
