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

    static void init(Image image, Display display1)
    {
        icon = image;
        display = display1;
    }

    static void showError(String s, Displayable displayable)
    {
        if(instance == null)
            instance = new ErrorAlert();
        instance.setTitle("Ошибка");
        instance.setString(s);
        display.setCurrent(instance, displayable);
    }

    private static Image icon;
    private static Display display;
    private static ErrorAlert instance = null;

}
