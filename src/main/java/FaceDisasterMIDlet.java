/*
 * Starts the application once and wires its parts together. It sets up the error alert with an
 * icon, makes sure the "ReD" record store exists, builds the canvas, a task queue and the file
 * browser, shows the canvas and queues a PhotoTask with code 2 to pick a picture. The browser and
 * the tasks share the queue, and the browser reaches the canvas and the remembered folder in path
 * through this MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 启动类
 *
 */
public final class FaceDisasterMIDlet extends MIDlet
{

    protected final void startApp()
    {
        // A later call, such as a resume after pauseApp, finds display already set and keeps the
        // parts built on the first run.
        if(display != null)
            return;
        display = Display.getDisplay(this);
        Image icon = null;
        try
        {
            // If the icon cannot be read, icon stays null and is passed on as such.
            icon = Image.createImage("/icon.png");
        }
        catch (IOException exception) { }
        ErrorAlert.init(icon, display);
        try
        {
            // The store is opened with create set to true and closed at once, only so that it
            // exists; a failure stops the start with a RuntimeException.
            RecordStore.openRecordStore("ReD", true).closeRecordStore();
        }
        catch (RecordStoreException exception)
        {
            throw new RuntimeException("Cannot create database " + exception);
        }
        canvas = new ImageWarpCanvas(this);
        // The queue must exist before the loader, which keeps it to enqueue its own tasks.
        queue = new TaskQueue();
        loader = new PhotoFileLoader(this, queue);
        display.setCurrent(canvas);
        selectImage();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        // The queue is stopped before the MIDlet reports itself destroyed.
        queue.stop();
        notifyDestroyed();
    }

    final void selectImage()
    {
        queue.enqueue(new PhotoTask(loader, 2));
    }

    final void showError(final Exception exception)
    {
        // behind a setCurrent(canvas) still queued, so that it does not hide the alert
        display.callSerially(new Runnable() {

            public void run()
            {
                ErrorAlert.showError(exception.toString(), canvas);
            }
        });
    }

    String path;
    ImageWarpCanvas canvas;
    private Display display;
    private TaskQueue queue;
    private PhotoFileLoader loader;
}
