package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SettingsTest
{
  private static Phone openSettings() throws Exception
  {
    Phone phone = Phone.startOn(12008);
    assertEquals(17000, phone.getInt("currentPageUid"));
    return phone;
  }

  @Test
  public void setLanguageChangesTheViewerTextsAndTheDeviceDescription() throws Exception
  {
    StandIn standIn = new StandIn();
    try
    {
      Phone phone = openSettings();
      standIn.serve(phone);
      phone.walkTo(17002);
      phone.press(Canvas.FIRE);
      assertEquals("Click para ver mas", phone.get("clickMoreText"));
      phone.press(Canvas.UP);
      phone.press(Canvas.FIRE);
      phone.walkTo(12017);
      phone.press(Canvas.FIRE);
      assertEquals("No se encuentra elemento", phone.get("dialogTitle"));
      assertEquals("Presione 5 para continuar, ", phone.get("dialogMessage"));
      assertTrue(standIn.lastRequest().endsWith("|Language:spanish|Enc:false"));
    }
    finally
    {
      standIn.stop();
    }
  }

  @Test
  public void rotationTurnsTheScreenAndTheArrowKeys() throws Exception
  {
    Phone phone = openSettings();
    phone.walkTo(17005);
    phone.press(Canvas.FIRE);
    assertEquals(90, phone.getInt("rotation"));
    // The page is laid out 220 wide and 176 high and put on the 176 x 220 screen turned.
    assertEquals(220, phone.getInt("viewWidth"));
    Image screen = (Image) phone.get("rotatedImage");
    assertEquals(176, screen.getWidth());
    assertEquals(220, screen.getHeight());
    assertTrue(phone.countInItem(17005, 0xcccccc) > 20);
    // Turned 90 degrees, the key to the right of the screen moves the focus up the page.
    phone.press(Canvas.RIGHT);
    assertEquals(17004, phone.getInt("focusedId"));
    phone.press(Canvas.LEFT);
    phone.press(Canvas.LEFT);
    assertEquals(17006, phone.getInt("focusedId"));
    phone.press(Canvas.FIRE);
    assertEquals(180, phone.getInt("rotation"));
    assertEquals(176, phone.getInt("viewWidth"));
  }

  @Test
  public void queuedActionsRunWhenTheirPageIsEntered() throws Exception
  {
    StandIn standIn = new StandIn();
    try
    {
      Phone phone = Phone.start();
      standIn.serve(phone);
      // begin() queues 10&|13000&|901 on page 12000: each return drops 13000, which is read
      // from model.xml again, without the text copied into it before.
      phone.walkTo(12009);
      phone.press(Canvas.FIRE);
      assertEquals("Copied to 13000", phone.itemText(13002));
      phone.press(Canvas.FIRE);
      assertEquals(12000, phone.getInt("currentPageUid"));
      phone.walkTo(12011);
      phone.press(Canvas.FIRE);
      assertEquals(13000, phone.getInt("currentPageUid"));
      assertEquals("Text arrives here", phone.itemText(13002));
      // The stand-in's page 20000 queues an action without a label, 526&|1, 768&|180, a 6 on its
      // item 20002 and one on 13002 that waits for page 13000.
      phone.set("defaultFormUid", Integer.valueOf(17000));
      phone.press(Canvas.FIRE);
      phone.walkTo(17010);
      phone.press(Canvas.FIRE);
      assertEquals(20000, phone.getInt("currentPageUid"));
      assertEquals("spanish", phone.get("language"));
      assertEquals(180, phone.getInt("rotation"));
      assertEquals("Set by a queued action", phone.itemText(20002));
      // Packing the queue moved the waiting action into the unlabelled one's place, label and all.
      int[] queue = ((int[][]) phone.get("actionTable"))[0];
      StringBuffer[] labels = (StringBuffer[]) phone.get("actionLabels");
      int k = 0;
      while (queue[k + 2] != 13002)
        k += 10;
      assertEquals("6&|18&|Queued for 13000", labels[queue[k + 7]].toString());
    }
    finally
    {
      standIn.stop();
    }
  }

  @Test
  public void openUrlHandsTheAddressToTheHostOrShowsItsRefusal() throws Exception
  {
    Phone phone = openSettings();
    phone.walkTo(17009);
    phone.press(Canvas.FIRE);
    assertEquals("http://www.example.org/", phone.requestedUrl);
    assertTrue(phone.destroyed);
    phone = openSettings();
    phone.walkTo(17009);
    phone.refuseRequests = true;
    phone.press(Canvas.FIRE);
    assertEquals("Communication error: ", phone.get("dialogTitle"));
    assertFalse(phone.destroyed);
    phone.key(Canvas.KEY_NUM9);
    assertTrue(phone.destroyed);
  }
}
