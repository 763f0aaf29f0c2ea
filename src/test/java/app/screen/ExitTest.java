/*
 * Checks both ways the MIDlet asks to end, which Phone records in destroyed: the exit action on
 * item 12016, and key 9 on the error dialog.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ExitTest
{
  @Test
  public void theExitActionEndsTheMidlet() throws Exception
  {
    Phone phone = Phone.start();
    phone.walkTo(12016);
    assertFalse(phone.destroyed);
    phone.press(Canvas.FIRE);
    assertTrue(phone.destroyed);
  }

  @Test
  public void keypadNineOnTheErrorDialogEndsTheMidlet() throws Exception
  {
    Phone phone = Phone.start();
    // Port 0 gets a free port, and closing it at once leaves nothing listening there, so FIRE on
    // 12007 fails to connect and opens the error dialog.
    ServerSocket closed = new ServerSocket(0);
    phone.set("listenerUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/app/applistener.php");
    closed.close();
    phone.walkTo(12007);
    phone.press(Canvas.FIRE);
    assertEquals("Communication error: -1", phone.get("dialogTitle"));
    phone.key(Canvas.KEY_NUM9);
    assertTrue(phone.destroyed);
  }
}
