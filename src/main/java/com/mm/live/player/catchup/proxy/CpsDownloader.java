/*
 * Runnable that keeps a single CpsBlock reference in a private field.
 */
package com.mm.live.player.catchup.proxy;

public class CpsDownloader implements Runnable
{
    private CpsBlock mCpsBlock;

    @Override
    public void run()
    {

    }
}
