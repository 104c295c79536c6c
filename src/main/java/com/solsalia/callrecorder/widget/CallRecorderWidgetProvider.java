package com.solsalia.callrecorder.widget;

/**
 * The free edition's home-screen widget (DefaultAppConfig.getWidgetProviderClass).
 */
public class CallRecorderWidgetProvider extends widget.CallCountWidget
{

}
