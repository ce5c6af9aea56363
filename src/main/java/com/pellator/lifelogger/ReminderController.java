/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.pellator.lifelogger;

public class ReminderController {
}
