/*
 * Checks editable items: FIRE opens a TextInputBox whose text, maximum size and constraints come
 * from the item. OK stores the typed text and Cancel keeps the old one, and saved values and a
 * cookie go out with a later server request.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class TextFieldTest
{
  @Test
  public void fireOpensTheTextBoxAndOkOrCancelReturnToThePage() throws Exception
  {
    Phone phone = Phone.start();
    phone.walkTo(12005);
    phone.press(Canvas.FIRE);
    phone.walkTo(15002);
    TextInputBox box = phone.open();
    assertEquals("Text", box.getString());
    // The box starts with the item's text and a limit of 8.
    assertEquals(8, box.getMaxSize());
    phone.answer(box, "Hello", true);
    assertEquals("Hello", phone.itemText(15002));
    assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
    assertTrue(phone.countInItem(15002, 0xcccccc) > 20);
    phone.answer(phone.open(), "Other", false);
    assertEquals("Hello", phone.itemText(15002));
    // An empty answer is stored as a single space.
    phone.answer(phone.open(), "", true);
    assertEquals(" ", phone.itemText(15002));
    // validator_mask 3 with validator_param 0|4: numeric, four digits; 64: a password.
    phone.walkTo(15003);
    box = phone.open();
    assertEquals(TextField.NUMERIC, box.getConstraints());
    assertEquals(4, box.getMaxSize());
    phone.answer(box, "42", true);
    phone.walkTo(15004);
    box = phone.open();
    assertEquals(TextField.PASSWORD, box.getConstraints());
    phone.answer(box, "secret", true);
    assertEquals("secret", phone.itemText(15004));
  }

  @Test
  public void savedValuesAndTheCookieReachTheServer() throws Exception
  {
    StandIn standIn = new StandIn();
    try
    {
      Phone phone = Phone.start();
      standIn.serve(phone);
      phone.walkTo(12005);
      phone.press(Canvas.FIRE);
      phone.walkTo(15005);
      // The value typed into 15005 is kept and sent with the next request to the server.
      phone.answer(phone.open(), "Ana", true);
      // Page 21000 of the stand-in queues 13&|chocolate, the set_cookie action.
      phone.walkTo(15007);
      phone.press(Canvas.FIRE);
      assertEquals(21000, phone.getInt("currentPageUid"));
      phone.walkTo(21002);
      phone.press(Canvas.FIRE);
      phone.walkTo(15006);
      phone.press(Canvas.FIRE);
      assertEquals(14000, phone.getInt("currentPageUid"));
      // In the logged request the saved field shows as 902, its uid 15005 and Ana between <s>
      // separators, and the cookie as X-AppCookie.
      assertTrue(standIn.requests.toString().contains(
          "GET_DEF%7C901%7C14000%7C0%7C0%7C<s>902<s>15005<s>Ana X-AppCookie=chocolate"));
      // The page the server sends back echoes both, so the values also reached it intact.
      assertEquals("Field 15005: Ana", phone.itemText(14003));
      assertEquals("Cookie: chocolate", phone.itemText(14004));
    }
    finally
    {
      standIn.stop();
    }
  }
}
