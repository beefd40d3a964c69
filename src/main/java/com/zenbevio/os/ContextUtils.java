/*
 * Offers a static init hook that takes an Android Context and performs no work.
 */
package com.zenbevio.os;

import android.content.Context;

public class ContextUtils
{
    // Intentionally does nothing.
    public static void init(Context context)
    {
    }
}
