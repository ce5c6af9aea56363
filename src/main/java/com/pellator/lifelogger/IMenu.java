/*
 * Menu item ids numbered consecutively from Menu.FIRST, so every entry is distinct and none equals
 * Menu.NONE.
 */
package com.pellator.lifelogger;

import android.view.Menu;

public interface IMenu {
	public final static int PREFERENCES = Menu.FIRST;
	public final static int HELP = Menu.FIRST+1;
	public final static int MORE = Menu.FIRST+2;
	public final static int DATABASE = Menu.FIRST+3;
	public final static int ORDERING = Menu.FIRST+4;
}
