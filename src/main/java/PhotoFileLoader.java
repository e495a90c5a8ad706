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

    PhotoFileLoader(FaceDisasterMIDlet facedisastermidlet, TaskQueue taskqueue)
    {
        super("Открыть", List.IMPLICIT);
        owner = facedisastermidlet;
        queue = taskqueue;
        display = Display.getDisplay(facedisastermidlet);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == List.SELECT_COMMAND)
            queue.enqueue(new PhotoTask(this, 3));
    }

    static FaceDisasterMIDlet getOwner(PhotoFileLoader photofileloader)
    {
        return photofileloader.owner;
    }

    static void prepare(PhotoFileLoader photofileloader)
    {
        try
        {
            if(photofileloader.connection != null)
                photofileloader.connection.close();
        }
        catch (IOException exception) { }
        photofileloader.connection = null;
        photofileloader.deleteAll();
    }

    static void setConnection(PhotoFileLoader photofileloader, FileConnection fileconnection)
    {
        photofileloader.connection = fileconnection;
    }

    static void onOpened(PhotoFileLoader photofileloader) throws IOException
    {
        photofileloader.append("..", null);
        for(Enumeration enumeration = photofileloader.connection.list(); enumeration.hasMoreElements();)
            photofileloader.append((String)enumeration.nextElement(), null);
        photofileloader.display.setCurrent(photofileloader);
    }

    static void onOpenFailed(PhotoFileLoader photofileloader)
    {
        photofileloader.owner.canvas.loadImage("automa");
    }

    static void performLoad(PhotoFileLoader photofileloader)
    {
        String name = photofileloader.getString(photofileloader.getSelectedIndex());
        String folder = photofileloader.connection.getURL();
        if(name.equals(".."))
        {
            photofileloader.owner.path = "file://" + photofileloader.connection.getPath();
            (new PhotoTask(photofileloader, 2)).execute();
        } else
        if(name.endsWith("/"))
        {
            photofileloader.owner.path = folder + name;
            (new PhotoTask(photofileloader, 2)).execute();
        } else
        {
            photofileloader.owner.path = folder;
            photofileloader.display.setCurrent(photofileloader.owner.canvas);
            photofileloader.owner.canvas.loadImage(folder + name);
        }
    }

    private final FaceDisasterMIDlet owner;
    private final TaskQueue queue;
    private final Display display;
    private FileConnection connection;
}
