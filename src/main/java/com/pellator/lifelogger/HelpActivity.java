/*
 * Declares an empty class with no members or behavior.
 */
package com.pellator.lifelogger;

public class HelpActivity {
}
