/*
 * Passes the given activity to ContextUtils.init and does nothing else.
 */
package com.zenbevio.vs;

import android.app.Activity;

import com.zenbevio.os.ContextUtils;

public class t
{
    public static void r(Activity activity)
    {
        ContextUtils.init(activity);
    }
}
