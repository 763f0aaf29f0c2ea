/*
 * Runs the client against loopback servers: the StandIn process for pages, gzip, images, errors
 * and an address change, plus an in-test HttpServer and a raw socket for replies the client must
 * reject. Each test points listenerUrl at its server and sends the request with FIRE, then checks
 * the page, dialogTitle or request log.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

public class ServerTest
{
  private StandIn standIn;

  @After
  public void stopStandIn() throws Exception
  {
    if (standIn != null)
      standIn.stop();
  }

  /**
   * Starts the process before the phone so that it is listening when FIRE on 12007 asks for page
   * 14000.
   */
  private Phone openServerPage(String... options) throws Exception
  {
    standIn = new StandIn(options);
    Phone phone = Phone.start();
    standIn.serve(phone);
    phone.walkTo(12007);
    phone.press(Canvas.FIRE);
    return phone;
  }

  @Test
  public void aPageFromTheServerIsShownAndGobackReturns() throws Exception
  {
    Phone phone = openServerPage();
    assertEquals(14000, phone.getInt("currentPageUid"));
    assertEquals("Page 14000 from the server", phone.itemText(14001));
    assertTrue(phone.countInItem(14002, 0x000000) > 20);
    phone.walkTo(14003);
    phone.press(Canvas.FIRE);
    assertEquals(12000, phone.getInt("currentPageUid"));
  }

  @Test
  public void aGzippedPageIsInflatedAndShown() throws Exception
  {
    // --gzip is passed to the content server, and its gzipped body must come out here as the same
    // page text.
    Phone phone = openServerPage("--gzip");
    assertEquals(14000, phone.getInt("currentPageUid"));
    assertEquals("It came over HTTP", phone.itemText(14002));
  }

  @Test
  public void anImageOnAnHttpAddressIsFetchedAndDrawn() throws Exception
  {
    Phone phone = openServerPage();
    // The page names image 750; its definition comes with GET_DEFS and its bytes with frame 909.
    assertTrue(standIn.requests.toString().contains("GET_DEFS_START%7C904%7C750%7CGET_DEFS_END"));
    assertTrue(standIn.requests.toString().contains("GET_DEF%7C909%7Chttp://127.0.0.1:" + standIn.port + "/images/750.png"));
    // More than 400 grey 0x808080 pixels in 14001 show that the fetched image was decoded and
    // drawn.
    assertTrue(phone.countInItem(14001, 0x808080) > 400);
  }

  @Test
  public void errorsOpenTheDialogWhereNineExitsAndOtherKeysGoBack() throws Exception
  {
    standIn = new StandIn();
    Phone phone = Phone.start();
    standIn.serve(phone);
    phone.walkTo(12017);
    phone.press(Canvas.FIRE);
    assertEquals("Element not found", phone.get("dialogTitle"));
    phone.press(Canvas.FIRE);
    assertFalse(phone.flag("errorDialogOpen"));
    assertEquals(12000, phone.getInt("currentPageUid"));
    standIn.stop();
    // Set to null so the @After method does not stop the process a second time.
    standIn = null;
    // With the process gone, nothing listens on its port, so 12007 now fails with a communication
    // error.
    phone.walkTo(12007);
    phone.press(Canvas.FIRE);
    assertEquals("Communication error: -1", phone.get("dialogTitle"));
    phone.key(Canvas.KEY_NUM9);
    assertTrue(phone.destroyed);
  }

  @Test
  public void aQueuedAddressChangeSendsTheNextRequestThere() throws Exception
  {
    standIn = new StandIn();
    Phone phone = Phone.start();
    standIn.serve(phone);
    phone.walkTo(12018);
    phone.press(Canvas.FIRE);
    assertEquals(18000, phone.getInt("currentPageUid"));
    assertTrue(standIn.lastRequest().startsWith("GET /app/applistener.php"));
    phone.walkTo(18002);
    // FIRE on 18002 queues the change of address; only the next request, from 12007, goes to
    // /app/moved.php.
    phone.press(Canvas.FIRE);
    phone.walkTo(12007);
    phone.press(Canvas.FIRE);
    assertEquals(14000, phone.getInt("currentPageUid"));
    assertTrue(standIn.requests.toString().contains("GET /app/moved.php X-AppCmd=action=GET_DEF%7C901%7C14000"));
  }

  @Test
  public void repliesTheClientCannotUseOpenTheirDialogs() throws Exception
  {
    // Shared with the handler thread: reply[0] is the Content-Type to send, or null for none, and
    // reply[1] is the body.
    final String[] reply = new String[2];
    // Port 0 picks a free port, and a backlog of 0 leaves the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        if (reply[0] != null)
          exchange.getResponseHeaders().set("Content-Type", reply[0]);
        byte[] body = reply[1].getBytes("UTF-8");
        // A known length makes the server send Content-Length rather than a chunked body.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    try
    {
      Phone phone = Phone.start();
      phone.set("listenerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      phone.walkTo(12007);
      String[][] cases = {
          { null, "<big><el>901&.14000", "Element unknown" },
          { "text/plain", "Hello", "Element corrupt" },
          { "application/gzipped", "not gzip", "Empty element" } };
      for (String[] fault : cases)
      {
        reply[0] = fault[0];
        reply[1] = fault[1];
        phone.press(Canvas.FIRE);
        assertEquals(fault[2], phone.get("dialogTitle"));
        assertEquals(12000, phone.getInt("currentPageUid"));
        // Any key but 9 clears the dialog.
        phone.press(Canvas.LEFT);
        assertFalse(phone.flag("errorDialogOpen"));
      }
      // A connection dropped in the middle of the body is a communication error.
      final ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      // The thread reads the request headers up to the blank line, promises 100 bytes but sends
      // only 5, then resets the connection.
      new Thread() {
        public void run()
        {
          try
          {
            Socket socket = dropping.accept();
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (request.readLine().length() > 0)
              ;
            socket.getOutputStream().write(
                "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 100\r\n\r\n<big>".getBytes("UTF-8"));
            Thread.sleep(200);
            // SO_LINGER with a zero timeout makes close send a reset instead of an orderly
            // shutdown, so the client's read fails rather than seeing end of stream.
            socket.setSoLinger(true, 0);
            socket.close();
          }
          catch (Exception e)
          {
          }
        }
      }.start();
      phone.set("listenerUrl", "http://127.0.0.1:" + dropping.getLocalPort() + "/");
      phone.press(Canvas.FIRE);
      dropping.close();
      assertEquals("Communication error: -1", phone.get("dialogTitle"));
      assertEquals(12000, phone.getInt("currentPageUid"));
    }
    finally
    {
      server.stop(0);
    }
  }
}
