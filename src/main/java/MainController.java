/*
 * Concrete FormCanvas whose begin sends one fixed command, then calls handleCommand(9).
 */
import app.screen.FormCanvas;

public final class MainController extends FormCanvas
{
    public final void begin()
    {
        sendCommand("12000","901","12000","901","0","10&|13000&|901","2","2");		
        handleCommand(9);
     }
}
