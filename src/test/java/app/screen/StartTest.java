package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startShowsTheDefaultPageWithItsButtonsPainted() throws Exception
  {
    final Phone phone = Phone.start();
    phone.waitFor("page 12000", new Phone.Check() {
      public boolean holds() throws Exception { return phone.getInt("currentPageUid") == 12000; }
    });
    assertEquals("Open page 13000", phone.itemText(12001));
    assertEquals("Second button", phone.itemText(12002));
    // Unfocused buttons draw black text on the colour's blue gradient, the focused one white on
    // orange: those pixels are the text, not the background.
    assertTrue(phone.countInItem(12002, 0x000000) > 20);
    assertTrue(phone.countInItem(12001, 0xffffff) > 20);
  }
}
