/*
 * MIDlet entry point: startApp configures a MainController, loads /model.xml and shows it full
 * screen on this MIDlet's display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dakar2009 extends MIDlet
{
    public Dakar2009()
	{
    }

    protected void startApp()
	{    controller.layoutBox(10,60,-1,-1,-1,-1,-1,-1,-1,-1);		
		
		controller.setMidlet(this);
		controller.setLanguage(0);
		controller.loadModel("/model.xml");
		controller.setFullScreen(true);
        controller.show(Display.getDisplay(this));
    }

    /**
     * Created with the MIDlet, so it already exists when startApp runs.
     */
    private MainController controller = new MainController();

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) { notifyDestroyed(); }
}
