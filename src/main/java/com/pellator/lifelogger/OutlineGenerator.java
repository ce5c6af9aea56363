/*
 * Renders time-log rows from a cursor as coloured bars on bitmaps, mapping each entry's start and
 * end times to a pixel span within a day. Callers set the bitmap size, a reference calendar and a
 * cursor with color, start_time and end_time columns before generating. generateBitmap draws every
 * entry on one day-wide strip measured from the calendar's time. generateBitmapArray builds one
 * tile per day of the calendar's month, fills each with the background colour, and draws each
 * entry into the tile of the day it starts in, either as a whole-tile fill or as a bar along the
 * width or height.
 */
package com.pellator.lifelogger;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class OutlineGenerator {
	
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 2;
	
	/**
	 * Modes for generateBitmapArray(type); only DRAW_FILL is tested, and any other value draws
	 * bars.
	 */
	public static int DRAW_LINE = 1;
	public static int DRAW_FILL = 2;
	
	private int direction = HORIZONTAL;
	
	private int bmp_width ;
	private int bmp_height ;
	/**
	 * One Paint per Utils.colorArray entry, indexed by the cursor's color column.
	 */
	private Paint[] paintArray;
	private Paint paintBlack;
	private Canvas canvas;
	private Bitmap bmp;
	private Cursor cursor;
	private int bgColor = Color.LTGRAY;
	private GregorianCalendar cal;
	
	private int INDEX_COLOR;
	private int INDEX_START_TIME;
	private int INDEX_END_TIME;
	
	public OutlineGenerator() {
		initPaints();
	}
	
	private void initPaints() {
		paintArray = new Paint[Utils.colorArray.length];
		
		for (int i=0; i<Utils.colorArray.length; i++) {
			paintArray[i] = new Paint();
			paintArray[i].setColor(Utils.colorArray[i]);
		}
		paintBlack = new Paint();
		paintBlack.setColor(Color.BLACK);
	}
	
	public void setBitmapSize(int width, int height) {
		bmp_width = width;
		bmp_height = height;
	}
	
	public void setCalendar(GregorianCalendar gc) {
		cal = gc;
	}
	
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	/**
	 * The indexes are resolved here, so setCursor must run before either generate method, and a
	 * missing column throws IllegalArgumentException.
	 */
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
		this.INDEX_COLOR = cursor.getColumnIndexOrThrow("color");
		this.INDEX_START_TIME = cursor.getColumnIndexOrThrow("start_time");
		this.INDEX_END_TIME = cursor.getColumnIndexOrThrow("end_time");
	}

	public Bitmap generateBitmap() {
    	
    	// For an empty cursor nothing is drawn, and the bitmap from an earlier call, or null, is
    	// returned.
    	cursor.moveToFirst();
		
		if (cursor.getCount()>0) {
	    	// The bitmap from an earlier call is recycled, so callers must stop using it once they
	    	// call this again.
	    	if (bmp!=null) bmp.recycle();
	    	
			bmp = Bitmap.createBitmap(bmp_width, bmp_height, Bitmap.Config.ARGB_4444);
			canvas = new Canvas(bmp);
			
			long start_date = cal.getTimeInMillis();

	    	do {
				int colorIndex = cursor.getInt(INDEX_COLOR);
				long startTime = cursor.getLong(INDEX_START_TIME);
				long endTime = cursor.getLong(INDEX_END_TIME);

				// The offset from the calendar time is scaled by the width per day: an entry
				// starting 6 hours in on a 240-pixel strip begins at 6/24*240 = 60.
				float start_pixel = (float)(startTime - start_date) / DateUtils.DAY_IN_MILLIS * bmp_width;
				float end_pixel = (float)(endTime - start_date) / DateUtils.DAY_IN_MILLIS * bmp_width;
				
				canvas.drawRect(start_pixel, 0, end_pixel, bmp_height, paintArray[colorIndex]);
	    	} while (cursor.moveToNext());
		}
		
		return bmp;
    }
	
	public Bitmap[] generateBitmapArray() {
		return generateBitmapArray(0);
	}
	
    public Bitmap[] generateBitmapArray(int type) {
    	// Tile i covers the day starting i days after cal's time, so a 30-day month gives 30
    	// tiles.
    	int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    	Bitmap[] bmpArray = new Bitmap[lastDay];
    	Canvas[] canvasArray = new Canvas[lastDay];
		long start_date = cal.getTimeInMillis();
    	
    	for (int i=0; i<lastDay; i++) {
    		if (bmpArray[i]!=null) bmpArray[i].recycle();
    		bmpArray[i] = Bitmap.createBitmap(bmp_width, bmp_height, Bitmap.Config.ARGB_4444);
    		canvas = canvasArray[i] = new Canvas(bmpArray[i]);
    		// paintBlack is recoloured to bgColor and used for each tile's background fill.
    		paintBlack.setColor(bgColor);
    		canvas.drawRect(0, 0, bmp_width, bmp_height, paintBlack);
    	}
    	
    	if (cursor.getCount()>0) {
    		cursor.moveToFirst();
	    	do {
				int colorIndex = cursor.getInt(INDEX_COLOR);
				long startTime = cursor.getLong(INDEX_START_TIME);
				long endTime = cursor.getLong(INDEX_END_TIME);
				
				// Integer division picks the starting day, so 2.5 days after start_date gives tile
				// 2; continue in a do-while still runs the moveToNext condition, so skipped rows
				// advance the cursor.
				int bmpIndex = (int)((startTime - start_date)/DateUtils.DAY_IN_MILLIS);
				if (bmpIndex<0 || bmpIndex>=lastDay) continue;
				
				canvas = canvasArray[bmpIndex];
				
				if (type==DRAW_FILL) {
					// A fill paints the whole tile, and a later entry on the same day paints over
					// an earlier one.
					canvas.drawColor(Utils.colorArray[colorIndex]);
				} else {
					// An end offset smaller than the start offset means the entry crosses midnight
					// into the next day.
					long startOffset = (startTime - start_date) % DateUtils.DAY_IN_MILLIS;
					long endOffset = (endTime - start_date) % DateUtils.DAY_IN_MILLIS;
					
					if (direction==VERTICAL) {
						float start_pixel = (float)startOffset / DateUtils.DAY_IN_MILLIS * bmp_height;
						float end_pixel = (float)endOffset / DateUtils.DAY_IN_MILLIS * bmp_height;
						// With a 240-pixel height, 22:00 to 02:00 gives start 220 and end 20: rows
						// 0 to 20 go on the next tile if it is in the month, and this tile is
						// drawn from 220 to the bottom.
						if (end_pixel<start_pixel) {
							if (bmpIndex+1 < lastDay) { // draw last part to next day's
								canvasArray[bmpIndex+1].drawRect(0, 0, bmp_width, end_pixel, paintArray[colorIndex]);
							}
							end_pixel = bmp_height;
						}
						canvas.drawRect(0, start_pixel, bmp_width, end_pixel, paintArray[colorIndex]);
					} else {
						float start_pixel = (float)startOffset / DateUtils.DAY_IN_MILLIS * bmp_width;
						float end_pixel = (float)endOffset / DateUtils.DAY_IN_MILLIS * bmp_width;
						// Same midnight split as the vertical case, but along the width.
						if (end_pixel<start_pixel) {
							if (bmpIndex+1 < lastDay) { // draw last part to next day's
								canvasArray[bmpIndex+1].drawRect(0, 0, end_pixel, bmp_height, paintArray[colorIndex]);
							}
							end_pixel = bmp_width;
						}
						canvas.drawRect(start_pixel, 0, end_pixel, bmp_height, paintArray[colorIndex]);
					}
				}
	    	} while (cursor.moveToNext());
    	}
		return bmpArray;
    }

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
}
