/*
 * Static wrappers that store, read and clear the app Context held in AppGlobals, passing each call
 * straight through.
 */
package jp.co.fenrovex.oip.android.opal.util;

import android.content.Context;

public class AppContext
{

	public static void clearContext()
	{
		AppGlobals.setAppContext(null);
	}
	
	public static void setContext(Context context)
	{
		AppGlobals.setAppContext(context);
	}
	
	public static Context getContext()
	{
		return AppGlobals.getAppContext();
	}

}
