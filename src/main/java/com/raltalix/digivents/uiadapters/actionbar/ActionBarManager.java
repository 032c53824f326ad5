/*
 * Declares a class with no fields or methods.
 */
package com.raltalix.digivents.uiadapters.actionbar;

public class ActionBarManager {
}
