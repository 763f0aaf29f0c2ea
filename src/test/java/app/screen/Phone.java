package app.screen;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts Dakar2009 as a user starts it, in MicroEmulator without a window, and drives its canvas:
 * key presses, the fields the jobs set and the pixels of the back buffer.
 */
final class Phone
{
  final MIDlet midlet;
  final FormCanvas canvas;
  volatile boolean destroyed;
  volatile String requestedUrl;
  volatile boolean refuseRequests;

  private Phone(MIDlet midlet, FormCanvas canvas)
  {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  static Phone start() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Dakar2009" });
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    final Phone[] phone = new Phone[1];
    final MicroEmulator host = MIDletBridge.getMicroEmulator();
    // The host's own notifyDestroyed ends the JVM; the tests only record that the MIDlet asked.
    MIDletBridge.setMicroEmulator(new MicroEmulator() {
      public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
      public Launcher getLauncher() { return host.getLauncher(); }
      public String getAppProperty(String key) { return host.getAppProperty(key); }
      public java.io.InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
      public void notifyDestroyed(MIDletContext context) { phone[0].destroyed = true; }
      public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
      public int checkPermission(String permission) { return host.checkPermission(permission); }
      public boolean platformRequest(String url)
      {
        phone[0].requestedUrl = url;
        if (phone[0].refuseRequests)
          Phone.<RuntimeException>raise(new javax.microedition.io.ConnectionNotFoundException(url));
        return false;
      }
    });
    Displayable current = null;
    for (int i = 0; i < 200 && !(current instanceof FormCanvas); i++)
    {
      current = Display.getDisplay(midlet).getCurrent();
      Thread.sleep(50);
    }
    phone[0] = new Phone(midlet, (FormCanvas) current);
    phone[0].waitIdle();
    return phone[0];
  }

  /** Throws the host's checked ConnectionNotFoundException through MicroEmulator's interface. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void raise(Throwable refusal) throws T
  {
    throw (T) refusal;
  }

  /** Starts the MIDlet and opens the page that an item of page 12000 goes to. */
  static Phone startOn(int item) throws Exception
  {
    Phone phone = start();
    phone.walkTo(item);
    phone.press(Canvas.FIRE);
    return phone;
  }

  Object get(String name) throws Exception
  {
    Field field = FormCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas);
  }

  void set(String name, Object value) throws Exception
  {
    Field field = FormCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(canvas, value);
  }

  int getInt(String name) throws Exception
  {
    return ((Integer) get(name)).intValue();
  }

  boolean flag(String name) throws Exception
  {
    return ((Boolean) get(name)).booleanValue();
  }

  /** Waits until the model is loaded and no command worker, transition or text scroll is busy. */
  void waitIdle() throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end)
    {
      Thread loader = (Thread) get("loaderThread");
      if (flag("loaded") && !flag("busy") && (loader == null || !loader.isAlive())
          && !flag("hideTransitionRunning") && !flag("showTransitionRunning") && !flag("handlingKey"))
        break;
      Thread.sleep(20);
    }
    Thread.sleep(150);
    canvas.serviceRepaints();
  }

  void waitFor(String what, Check check) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (!check.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
    waitIdle();
  }

  interface Check
  {
    boolean holds() throws Exception;
  }

  /** Presses a key given as a game action (Canvas.UP, ...) and waits for its work to end. */
  void press(int gameAction) throws Exception
  {
    key(canvas.getKeyCode(gameAction));
  }

  /** Presses DOWN until the item or entry with the given uid has the focus. */
  void walkTo(int uid) throws Exception
  {
    for (int i = 0; i < 30 && getInt("focusedId") != uid; i++)
      press(Canvas.DOWN);
    if (getInt("focusedId") != uid)
      throw new AssertionError("cannot reach " + uid);
  }

  /** Presses a key given by its key code (Canvas.KEY_NUM9, ...). */
  void key(int keyCode) throws Exception
  {
    canvas.keyPressed(keyCode);
    waitIdle();
  }

  /** Presses FIRE on the focused editable item and returns the text box it opens. */
  TextInputBox open() throws Exception
  {
    press(Canvas.FIRE);
    return (TextInputBox) get("inputBox");
  }

  /** Types text into the box and presses its OK (or Cancel) command, as the user does. */
  void answer(TextInputBox box, String text, boolean ok) throws Exception
  {
    box.setString(text);
    Field command = TextInputBox.class.getDeclaredField(ok ? "okCommand" : "cancelCommand");
    command.setAccessible(true);
    box.commandAction((javax.microedition.lcdui.Command) command.get(box), box);
    waitFor("the page again", new Check() {
      public boolean holds() throws Exception { return Display.getDisplay(midlet).getCurrent() == canvas; }
    });
  }

  /** The strings of the items of the page shown now, in page order. */
  String itemText(int uid) throws Exception
  {
    int k = item(uid);
    int[] page = (int[]) get("pageRow");
    StringBuffer[] strings = (StringBuffer[]) get("strings");
    return k > -1 && page[k + 18] > -1 ? strings[page[k + 18]].toString() : null;
  }

  /** The item record of the page shown now with the given uid, as its offset in pageRow. */
  int item(int uid) throws Exception
  {
    int[] page = (int[]) get("pageRow");
    for (int k = 34; k + 40 <= page.length && page[k] == 902; k += 40)
      if (page[k + 1] == uid)
        return k;
    return -1;
  }

  /** The pixels of the row of an item of the page shown now. */
  int[] pixelsOfItem(int uid) throws Exception
  {
    int[] page = (int[]) get("pageRow");
    int k = item(uid);
    int width = ((Integer) get("viewWidth")).intValue();
    int[] data = new int[width * page[k + 11]];
    ((Image) get("backImage")).getRGB(data, 0, width, 0, page[k + 7], width, page[k + 11]);
    return data;
  }

  /** Counts the pixels of the given colour in the row of an item of the page shown now. */
  int countInItem(int uid, int rgb) throws Exception
  {
    int n = 0;
    int[] data = pixelsOfItem(uid);
    for (int i = 0; i < data.length; i++)
      if ((data[i] & 0xffffff) == rgb)
        n++;
    return n;
  }
}
