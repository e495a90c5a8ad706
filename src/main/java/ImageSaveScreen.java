/*
 * Asks for a movie name and hands it to the canvas: OK stores the typed text in the canvas's
 * recordName, Cancel stores an empty name, and either choice then calls saveFrames on the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 保存图片的画面
 *
 */
final class ImageSaveScreen extends Form

    implements CommandListener
{

    public ImageSaveScreen(ImageWarpCanvas canvas)
    {
        super("Input");
        // Accepts up to 32 characters of any kind and starts empty.
        movieField = new TextField("Movie", "", 32, TextField.ANY);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        okCommand = new Command("OK", Command.OK, 0);
        owner = canvas;
        append("Enter the name of movie and press OK. Please wait, it can take 1 minute. ");
        append(" ");
        append(movieField);
        addCommand(cancelCommand);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == cancelCommand)
        {
            owner.recordName = ""; // with no name saveFrames only goes back to the canvas
            owner.saveFrames();
        }
        if(command == okCommand)
        {
            // Set before saveFrames so that call sees the typed name; an empty field gives the
            // same empty name as Cancel.
            owner.recordName = movieField.getString();
            owner.saveFrames();
        }
    }

    private TextField movieField;
    private Command cancelCommand;
    private Command okCommand;
    private ImageWarpCanvas owner;
}
