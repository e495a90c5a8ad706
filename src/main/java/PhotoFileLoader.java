/*
 * A list screen that browses folders through a FileConnection and hands a chosen file to the
 * canvas. A selection is not handled in the UI callback but enqueued as a PhotoTask with code 3 on
 * the shared queue. The static helpers take the loader as an argument, so other code drives a
 * listing in steps: prepare drops the old connection and clears the list, setConnection stores the
 * new one, and onOpened, which needs it set, fills and shows the list, while onOpenFailed loads
 * "automa" on the canvas instead.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 选择图片的画面
 *
 */
final class PhotoFileLoader extends List

    implements CommandListener
{

    PhotoFileLoader(FaceDisasterMIDlet midlet, TaskQueue queue)
    {
        super("Открыть", List.IMPLICIT);
        owner = midlet;
        this.queue = queue;
        display = Display.getDisplay(midlet);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Only the list's own select command reacts; any other command is ignored.
        if(command == List.SELECT_COMMAND)
            queue.enqueue(new PhotoTask(this, 3));
    }

    static FaceDisasterMIDlet getOwner(PhotoFileLoader loader)
    {
        return loader.owner;
    }

    static void prepare(PhotoFileLoader loader)
    {
        try
        {
            // A failing close is ignored, and connection is cleared either way, so a closed
            // connection is not used again.
            if(loader.connection != null)
                loader.connection.close();
        }
        catch (IOException exception) { }
        loader.connection = null;
        loader.deleteAll();
    }

    static void setConnection(PhotoFileLoader loader, FileConnection connection)
    {
        loader.connection = connection;
    }

    static void onOpened(PhotoFileLoader loader) throws IOException
    {
        // ".." always comes first, at index 0, so that the list is never empty; the folder's
        // entries follow in the order list() returns them.
        loader.append("..", null);
        for(Enumeration enumeration = loader.connection.list(); enumeration.hasMoreElements();)
            loader.append((String)enumeration.nextElement(), null);
        loader.display.setCurrent(loader);
    }

    static void onOpenFailed(PhotoFileLoader loader)
    {
        loader.owner.canvas.loadImage("automa");
    }

    static void performLoad(PhotoFileLoader loader)
    {
        String name = loader.getString(loader.getSelectedIndex());
        String folder = loader.connection.getURL();
        if(name.equals(".."))
        {
            loader.owner.path = "file://" + loader.connection.getPath();
            new PhotoTask(loader, 2).execute();
        } else
        if(name.endsWith("/"))
        {
            loader.owner.path = folder + name;
            new PhotoTask(loader, 2).execute();
        } else
        {
            // For a file the remembered path stays its folder, and the canvas is shown before it
            // loads the full URL.
            loader.owner.path = folder;
            loader.display.setCurrent(loader.owner.canvas);
            loader.owner.canvas.loadImage(folder + name);
        }
    }

    private final FaceDisasterMIDlet owner;
    private final TaskQueue queue;
    private final Display display;
    private FileConnection connection;
}
