/*
 * Runs queued PhotoTasks in order on one background thread started by the constructor; enqueue
 * wakes it, and stop ends the loop once the queue drains.
 */
import java.util.Vector;

/**
 *  线程
 *
 */
final class TaskQueue implements Runnable
{

    TaskQueue()
    {
        queue = new Vector();
        running = true;
        new Thread(this).start();
    }

    final void enqueue(PhotoTask task)
    {
        queue.addElement(task);
        synchronized(this)
        {
            notify();
        }
    }

    final void stop()
    {
    	running = false;
        synchronized(this)
        {
            notify();
        }
    }

    public final void run()
    {
        while(running) 
        {
            // Each task is removed only after it runs, and its exceptions are swallowed so one
            // failure does not stop the queue.
            for(; queue.size() > 0; queue.removeElementAt(0))
            try
            {
                ((PhotoTask)queue.firstElement()).execute();
            }
            catch (Exception exception) { }

            synchronized(this)
            {
                try
                {
                    // Checked while holding the lock that enqueue and stop notify under, so a
                    // wake-up sent after the queue emptied is not missed.
                    if(running && queue.size() == 0)
                        wait();
                }
                catch (InterruptedException exception) { }
            }
        }
    }

    private final Vector queue;
    private volatile boolean running;
}
