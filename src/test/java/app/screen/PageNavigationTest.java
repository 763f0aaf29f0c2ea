/*
 * Drives page changes through Phone, where FIRE runs the focused item's action, and checks
 * currentPageUid, focusedId and painted pixels after each press. The tests cover goto and goback,
 * item and page transitions, the page's default item, copy and focus actions, the default page, a
 * screen split and an unknown action code.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PageNavigationTest
{
  @Test
  public void gotoOpensThePageAndGobackReturnsToTheFocusedItem() throws Exception
  {
    Phone phone = Phone.start();
    // DOWN then UP ends on 12001 again, so FIRE runs 12001's action.
    phone.press(Canvas.DOWN);
    phone.press(Canvas.UP);
    phone.press(Canvas.FIRE);
    assertEquals(13000, phone.getInt("currentPageUid"));
    assertEquals(13001, phone.getInt("focusedId"));
    assertTrue(phone.countInItem(13001, 0xcccccc) > 10);
    phone.press(Canvas.FIRE);
    assertEquals(12000, phone.getInt("currentPageUid"));
    assertEquals(12001, phone.getInt("focusedId"));
    // White text pixels show that 12001 is painted as the focused button again, not only that
    // focusedId came back.
    assertTrue(phone.countInItem(12001, 0xffffff) > 20);
  }

  @Test
  public void itemEffectsAndPageTransitionsEndAndLetTheNextKeyIn() throws Exception
  {
    Phone phone = Phone.start();
    // 12004 fades in when focused and out when left; page 15000 fades in and out.
    phone.press(Canvas.DOWN);
    phone.press(Canvas.DOWN);
    assertEquals(12004, phone.getInt("focusedId"));
    phone.press(Canvas.DOWN);
    assertEquals(12005, phone.getInt("focusedId"));
    phone.press(Canvas.FIRE);
    assertEquals(15000, phone.getInt("currentPageUid"));
    // Goback from 15000 brings back the focus on 12005, the item that opened it.
    phone.press(Canvas.FIRE);
    assertEquals(12000, phone.getInt("currentPageUid"));
    assertEquals(12005, phone.getInt("focusedId"));
    // Null transitionTask and transitionTimer show that no transition is left running after the
    // last press.
    assertNull(phone.get("transitionTask"));
    assertNull(phone.get("transitionTimer"));
  }

  @Test
  public void fireOnThePageItselfFocusesItsDefaultItem() throws Exception
  {
    Phone phone = Phone.start();
    // Two UPs from 12001 put the focus on the page itself, so its uid 12000 becomes the focusedId.
    phone.press(Canvas.UP);
    phone.press(Canvas.UP);
    assertEquals(12000, phone.getInt("focusedId"));
    phone.press(Canvas.FIRE);
    assertEquals(12001, phone.getInt("focusedId"));
  }

  @Test
  public void copyGoWithoutLinkDefaultPageAndFocusActions() throws Exception
  {
    Phone phone = Phone.start();
    // 327 on 12015 moves the focus to 12002; 3 on 12009 copies its text into 13002 of 13000.
    phone.walkTo(12015);
    phone.press(Canvas.FIRE);
    assertEquals(12002, phone.getInt("focusedId"));
    phone.walkTo(12009);
    phone.press(Canvas.FIRE);
    assertEquals(13000, phone.getInt("currentPageUid"));
    assertEquals("Copied to 13000", phone.itemText(13002));
    phone.press(Canvas.FIRE);
    assertEquals(12000, phone.getInt("currentPageUid"));
    // 12 makes 13000 the default page; 5 opens 13000 with no way back, so goback falls back to
    // the default page and stays.
    phone.walkTo(12014);
    phone.press(Canvas.FIRE);
    phone.walkTo(12011);
    phone.press(Canvas.FIRE);
    assertEquals(13000, phone.getInt("currentPageUid"));
    phone.press(Canvas.FIRE);
    assertEquals(13000, phone.getInt("currentPageUid"));
  }

  @Test
  public void anItemThatFillsTheScreenExactlyHasItsOwnScreen() throws Exception
  {
    // Page 22000 is 100 high; 22001 is 98 high with a 2 spacing, so 22002 starts screen 1.
    Phone phone = Phone.startOn(12020);
    assertEquals(22000, phone.getInt("currentPageUid"));
    int[] page = (int[]) phone.get("pageRow");
    assertEquals(2, page[2]);
    // Slot 4 of an item's record in pageRow is its screen: 22001 fills 98 + 2 = 100 and stays on
    // screen 0, so 22002 goes to screen 1.
    assertEquals(0, page[phone.item(22001) + 4]);
    assertEquals(1, page[phone.item(22002) + 4]);
    phone.press(Canvas.DOWN);
    assertEquals(22002, phone.getInt("focusedId"));
    phone.press(Canvas.FIRE);
    assertEquals(12000, phone.getInt("currentPageUid"));
  }

  @Test
  public void anUnknownActionCodeLeavesPageAndFocus() throws Exception
  {
    Phone phone = Phone.start();
    // FIRE on 12001 opens 13000, and DOWN moves to 13002, whose action code the client does not
    // know.
    phone.press(Canvas.FIRE);
    phone.press(Canvas.DOWN);
    assertEquals(13002, phone.getInt("focusedId"));
    phone.press(Canvas.FIRE);
    assertEquals(13000, phone.getInt("currentPageUid"));
    assertEquals(13002, phone.getInt("focusedId"));
  }
}
