/*
 * Sends each message to android.util.Log only when its priority is at or above one shared static
 * threshold, using the same priority numbers as android.util.Log. Each level has a plain overload
 * and a Throwable overload, and both check the same threshold.
 */
package com.telvinix.diag;

public class Log
{
	public static final int VERBOSE 	= 2;
    public static final int DEBUG 		= 3;
    public static final int INFO 		= 4;
    public static final int WARN 		= 5;
    public static final int ERROR 		= 6;
    public static final int ASSERT 		= 7;
    
    /**
     * The default of ASSERT silences v through e, because each method needs sLogLevel to be at
     * most its own level. For example, setLogLevel(DEBUG) lets d, i, w and e through but blocks v.
     */
    private static int sLogLevel 		= ASSERT;
    
    public static int getLogLevel()
    {
        return sLogLevel;
    }
    
	public static void setLogLevel(int logLevel)
	{
		// There is no range check: any value above 7 silences every method, and 2 or below lets
		// every method through.
		sLogLevel = logLevel;
	}
    
    public static void v(String tag, String msg)
    {
        if (sLogLevel <= VERBOSE)
            android.util.Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr)
    {
        if (sLogLevel <= VERBOSE)
            android.util.Log.v(tag, msg, tr);
    }
    
    public static void d(String tag, String msg)
    {
        if (sLogLevel <= DEBUG)
            android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr)
    {
        if (sLogLevel <= DEBUG)
            android.util.Log.d(tag, msg, tr);
    }
    
    public static void i(String tag, String msg)
    {
        if (sLogLevel <= INFO)
            android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr)
    {
        if (sLogLevel <= INFO)
            android.util.Log.i(tag, msg, tr);
    }
    
    public static void w(String tag, String msg)
    {
        if (sLogLevel <= WARN)
            android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr)
    {
        if (sLogLevel <= WARN)
            android.util.Log.w(tag, msg, tr);
    }
    
    public static void e(String tag, String msg)
    {
        if (sLogLevel <= ERROR)
            android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (sLogLevel <= ERROR)
            android.util.Log.e(tag, msg, tr);
    }
}
