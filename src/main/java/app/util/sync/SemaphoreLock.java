/*
 * Acts as a mutual-exclusion lock built on a fair semaphore with one permit. acquire blocks until
 * the permit is free, and release hands it back.
 */
package app.util.sync;

import java.util.concurrent.Semaphore;

public class SemaphoreLock
{
    Semaphore semaphore  = new Semaphore(1,true);
    
    public SemaphoreLock()
    {
    }
    
    public void acquire()
    {
        try
        {
            semaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // After an interrupt the method still waits for the permit and then restores the
            // interrupt flag, so acquire always returns holding the permit.
            semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }
    
    public void release()
    {
        semaphore.release();
    }
}
