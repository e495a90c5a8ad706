/*
 * Shows one reused error alert for five seconds, then returns to the given screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * 错误提示
 *
 */
final class ErrorAlert extends Alert
{

    private ErrorAlert()
    {
        super("Ошибка");
        setType(AlertType.ERROR);
        setTimeout(5000);
        setImage(icon);
    }

    /**
     * Must run before showError, since showError uses display and the alert takes its icon from
     * icon when the single instance is first built.
     */
    static void init(Image icon, Display display)
    {
        ErrorAlert.icon = icon;
        ErrorAlert.display = display;
    }

    static void showError(String message, Displayable displayable)
    {
        // Built on the first error and reused for every later one.
        if(instance == null)
            instance = new ErrorAlert();
        instance.setTitle("Ошибка");
        instance.setString(message);
        display.setCurrent(instance, displayable);
    }

    private static Image icon;
    private static Display display;
    private static ErrorAlert instance = null;

}
