package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class FocusWalkTest
{
  @Test
  public void downAndUpWalkItemsSectionEntriesAndScreens() throws Exception
  {
    Phone phone = Phone.start();
    int thumbTop = phone.getInt("eventNext");
    // 12003 is not focusable; after 12010 the walk crosses the bottom section entry 502 into the
    // second screen of the page.
    int[] down = { 12002, 12004, 12005, 12006, 12007, 12008, 12009, 12010, 502, 12011 };
    for (int i = 0; i < down.length; i++)
    {
      phone.press(Canvas.DOWN);
      assertEquals(down[i], phone.getInt("focusedId"));
    }
    assertEquals(1, phone.getInt("currentDepth"));
    assertTrue(phone.countInItem(12011, 0xcccccc) > 20);
    assertTrue(phone.getInt("eventNext") > thumbTop);
    // Going back crosses the top section entry 501 to the first screen.
    phone.press(Canvas.UP);
    assertEquals(501, phone.getInt("focusedId"));
    phone.press(Canvas.UP);
    assertEquals(12010, phone.getInt("focusedId"));
    assertEquals(0, phone.getInt("currentDepth"));
  }
}
