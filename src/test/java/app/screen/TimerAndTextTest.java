/*
 * Tests page 16000, opened from 12006. Its timer's goto 12000 runs with no key, and leaving the
 * page stops it. A long label on 16003 scrolls by itself and with LEFT and RIGHT, and a paragraph
 * on 16004 anchors with FIRE and then scrolls by lines.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TimerAndTextTest
{
  private static Phone openTimerPage() throws Exception
  {
    Phone phone = Phone.startOn(12006);
    assertEquals(16000, phone.getInt("currentPageUid"));
    return phone;
  }

  @Test
  public void thePageTimerRunsItsActionByItself() throws Exception
  {
    final Phone phone = openTimerPage();
    phone.waitFor("the timer's goto 12000", new Phone.Check() {
      public boolean holds() throws Exception { return phone.getInt("currentPageUid") == 12000; }
    });
  }

  @Test
  public void leavingThePageStopsItsTimer() throws Exception
  {
    Phone phone = openTimerPage();
    // FIRE leaves for 13000; four seconds later the page must still be 13000, so the timer of
    // 16000 did not fire after it was left.
    phone.press(Canvas.FIRE);
    assertEquals(13000, phone.getInt("currentPageUid"));
    Thread.sleep(4000);
    assertEquals(13000, phone.getInt("currentPageUid"));
  }

  @Test
  public void aLongLabelScrollsEverySecondAndByLeftAndRight() throws Exception
  {
    Phone phone = openTimerPage();
    phone.press(Canvas.DOWN);
    assertEquals(16003, phone.getInt("focusedId"));
    int[] before = phone.pixelsOfItem(16003);
    // More than a second lets the scroll timer step at least once, moving visibleStart and
    // changing the pixels.
    Thread.sleep(1300);
    int offset = phone.getInt("visibleStart");
    assertTrue(offset >= 10);
    assertFalse(Arrays.equals(before, phone.pixelsOfItem(16003)));
    assertNotNull(phone.get("scrollTimer"));
    phone.press(Canvas.RIGHT);
    int right = phone.getInt("visibleStart");
    assertTrue(right > offset);
    phone.press(Canvas.LEFT);
    assertTrue(phone.getInt("visibleStart") < right);
    // After a full repaint, as when the window was hidden, the paragraph painted below the label
    // leaves the scroll on the label's own text.
    phone.canvas.hideNotify();
    phone.canvas.showNotify();
    phone.canvas.repaint();
    phone.canvas.serviceRepaints();
    assertEquals(phone.itemText(16003), phone.get("text"));
    // Moving the focus on stops the scroll.
    phone.press(Canvas.DOWN);
    assertNull(phone.get("scrollTimer"));
  }

  @Test
  public void aParagraphAnchorsAndScrollsByLines() throws Exception
  {
    Phone phone = openTimerPage();
    phone.walkTo(16004);
    // "Click to see more" is drawn in white over the focused paragraph.
    assertTrue(phone.countInItem(16004, 0xffffff) > 20);
    phone.press(Canvas.FIRE);
    assertTrue(phone.flag("anchored"));
    phone.press(Canvas.DOWN);
    assertEquals(16004, phone.getInt("focusedId"));
    assertEquals(2, phone.getInt("anchorTopLine"));
    phone.press(Canvas.UP);
    assertEquals(0, phone.getInt("anchorTopLine"));
    phone.press(Canvas.FIRE);
    assertFalse(phone.flag("anchored"));
    phone.press(Canvas.DOWN);
    // Once FIRE releases the anchor, DOWN leaves the paragraph for the section entry 502.
    assertEquals(502, phone.getInt("focusedId"));
  }
}
