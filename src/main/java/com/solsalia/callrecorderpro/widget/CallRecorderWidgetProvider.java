/*
 * Pro package's widget provider, inheriting all behavior from widget.CallCountWidget.
 */
package com.solsalia.callrecorderpro.widget;

public class CallRecorderWidgetProvider extends widget.CallCountWidget
{

}
