/*
 * Runs one step of photo loading for a PhotoFileLoader, chosen by kind: kind 2 opens the photo
 * folder read-only and reports success or failure to the loader, kind 3 runs the loader's load
 * step, and other kinds do nothing. TaskQueue runs these one at a time on its worker thread.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * 图片的任务
 *
 */
class PhotoTask
{

    private final PhotoFileLoader loader;
    private final int kind;

    public void execute()
    {
        switch(kind)
        {
        default:
            break;

        case 2: 
            String folder;
            // "0" means no configured path: fall back to the device photo folder
            if(!PhotoFileLoader.getOwner(loader).path.equals("0"))
                folder = PhotoFileLoader.getOwner(loader).path;
            else
                folder = System.getProperty("fileconn.dir.photos");
            // Runs before the folder check, so prepare happens even when no folder is found.
            PhotoFileLoader.prepare(loader);
            if(folder != null)
            {
                try
                {
                    PhotoFileLoader.setConnection(loader, (FileConnection)Connector.open(folder, Connector.READ));
                    PhotoFileLoader.onOpened(loader);
                }
                catch (Exception exception)
                {
                    PhotoFileLoader.getOwner(loader).showError(exception);
                    PhotoFileLoader.onOpenFailed(loader);
                }
            } else
            {
                // A null folder means the platform gives no photos directory property, so the
                // loader is told of the failure without an error alert.
                PhotoFileLoader.onOpenFailed(loader);
            }
            break;

        case 3: 
            PhotoFileLoader.performLoad(loader);
            break;
        }
    }

    PhotoTask(PhotoFileLoader loader, int kind)
    {
        this.loader = loader;
        this.kind = kind;
    }
}
