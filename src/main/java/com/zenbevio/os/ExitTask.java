/*
 * Runnable that ends the whole JVM, not just the calling thread, with exit status zero.
 */
package com.zenbevio.os;

final class ExitTask implements Runnable
{
    @Override
    public void run()
    {
        System.exit(0);
    }
}
