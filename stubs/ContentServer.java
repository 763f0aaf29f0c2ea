/*
 * Stand-in for the content server (the real one can't be had): a small HTTP server on 127.0.0.1
 * that answers the client's X-AppCmd requests as protocol.md describes them. It builds every
 * reply from the request and the page texts in stubs/pages.properties: GET_DEF 901 <id> gives the
 * page, GET_DEFS one element per (type, id) pair, GET_DEF 909 <address> a blank PNG, an id it
 * does not hold NOT FOUND.
 *
 * Start: java stubs/ContentServer.java [port] [--gzip]   (port 8080 by default; --gzip sends the
 * replies as application/gzipped). Each request is logged on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class ContentServer
{
  private static final String PIPE = "%7C";
  private final Properties pages = new Properties();
  private final boolean gzip;

  ContentServer(String data, boolean gzip) throws Exception
  {
    try (InputStream in = new FileInputStream(data))
    {
      pages.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
    }
    this.gzip = gzip;
  }

  public static void main(String[] args) throws Exception
  {
    int port = 8080;
    boolean gzip = false;
    for (String arg : args)
      if (arg.equals("--gzip"))
        gzip = true;
      else
        port = Integer.parseInt(arg);
    ContentServer server = new ContentServer(System.getProperty("pages", "stubs/pages.properties"), gzip);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("listening on 127.0.0.1:" + port + (gzip ? " (gzip)" : ""));
  }

  private void handle(HttpExchange exchange)
  {
    try
    {
      String command = exchange.getRequestHeaders().getFirst("X-AppCmd");
      if (command == null)
      {
        // Past 500 characters the client sends the command as X-AppCmd0, X-AppCmd1, ...
        StringBuilder parts = new StringBuilder();
        for (int i = 0; exchange.getRequestHeaders().getFirst("X-AppCmd" + i) != null; i++)
          parts.append(exchange.getRequestHeaders().getFirst("X-AppCmd" + i));
        command = parts.toString();
      }
      String cookie = exchange.getRequestHeaders().getFirst("X-AppCookie");
      String device = exchange.getRequestHeaders().getFirst("X-AppDevDesc");
      String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " X-AppCmd=" + command
          + (cookie != null ? " X-AppCookie=" + cookie : "") + " X-AppDevDesc=" + device);
      System.out.flush();
      String type = "text/plain";
      byte[] body;
      if (command.startsWith("action=GET_DEFS_START" + PIPE))
      {
        String pairs = command.substring(("action=GET_DEFS_START" + PIPE).length(), command.indexOf("GET_DEFS_END"));
        String[] fields = pairs.split(PIPE);
        StringBuilder reply = new StringBuilder("<big>");
        for (int i = 0; i + 1 < fields.length; i += 2)
        {
          String element = definition(Integer.parseInt(fields[i]), fields[i + 1], host);
          // A timer closes only on the next element, so each definition gets its own block.
          reply.append(i > 0 ? "<big>" : "").append(element);
        }
        body = reply.toString().getBytes(StandardCharsets.UTF_8);
      }
      else if (command.startsWith("action=GET_DEF" + PIPE))
      {
        String[] fields = command.split(PIPE, 6);
        String session = fields.length > 5 ? fields[5] : "";
        if (fields[1].equals("909"))
        {
          type = "image/png";
          body = blankPng();
        }
        else if (fields[1].equals("901") && pages.getProperty(fields[2]) != null)
          body = page(fields[2], session, cookie, host).getBytes(StandardCharsets.UTF_8);
        else
          body = "NOT FOUND".getBytes(StandardCharsets.UTF_8);
      }
      else
        body = "NOT FOUND".getBytes(StandardCharsets.UTF_8);
      if (gzip && !type.startsWith("image/"))
      {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(packed))
        {
          out.write(body);
        }
        body = packed.toByteArray();
        type = "application/gzipped";
      }
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      exchange.close();
    }
  }

  /** The 901 page record, one 902 item per text, the values the request carried, and its 900. */
  private String page(String id, String session, String cookie, String host)
  {
    int uid = Integer.parseInt(id);
    List<String> texts = new ArrayList<>(Arrays.asList(pages.getProperty(id).split("\\|")));
    // The session key holds <s>kind<s>id<s>value records of the saved fields.
    String[] saved = session.split("<s>");
    for (int i = 1; i + 2 < saved.length; i += 3)
      texts.add("Field " + saved[i + 1] + ": " + saved[i + 2]);
    if (cookie != null && cookie.length() > 0)
      texts.add("Cookie: " + cookie);
    StringBuilder reply = new StringBuilder("<big><el>901&." + uid
        + "&.1&.0&.-1&.1&.-1&.-1&.-1&.-1&.-1&.-1&.1&.2&.2&.0&.0&.1&.0&.0&." + (uid + 1)
        + "&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&.-1&.1");
    String image = pages.getProperty(id + ".image", "-1");
    for (int i = 0; i < texts.size(); i++)
      reply.append(item(uid + 1 + i, i == 0 ? image : "-1", texts.get(i).trim(), "0"));
    reply.append(item(uid + 1 + texts.size(), "-1", "Back", "2"));
    reply.append("<el>900&." + uid + "&.4&.2&.-1&.-1&.-1&.6&.-1&.-1&.-1");
    if (pages.getProperty(id + ".url") != null)
      reply.append(queued(id, "901", uid, "875&|" + host + pages.getProperty(id + ".url")));
    // <id>.queue lists labels run when the page is entered; "<item uid>:label" aims at an item.
    if (pages.getProperty(id + ".queue") != null)
      for (String label : pages.getProperty(id + ".queue").split(";"))
        reply.append(label.indexOf(':') > 0 ? queued(label.substring(0, label.indexOf(':')), "902", uid, label.substring(label.indexOf(':') + 1))
            : queued(id, "901", uid, label));
    return reply.toString();
  }

  private static String item(int uid, String image, String text, String fire)
  {
    return "<el>902&." + uid + "&.1&.0&.0&.0&.-1&.-1&.2&." + image + "&.3&.-1&.-1&.3&.-1&.000000&.-1&.ffffff&."
        + text + "&.3&.1&.-1&.3&.0&.0&.1&." + fire + "&.0&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&.-1";
  }

  /** A 908 action run once on the target (the page or one of its items) when the page is entered. */
  private static String queued(String target, String type, int page, String label)
  {
    return "<el>908&.1&." + target + "&." + type + "&." + page + "&.901&.0&." + label + "&.2&.1";
  }

  /** One element for a definition the client asked for with GET_DEFS. */
  private static String definition(int type, String id, String host)
  {
    switch (type)
    {
      case 900:
        return "<el>900&." + id + "&.4&.2&.-1&.-1&.-1&.6&.-1&.-1&.-1";
      case 903:
        return "<el>903&." + id + "&.1&.1000&.1000&.3&.0&.-1";
      case 904:
        return "<el>904&." + id + "&." + host + "/images/" + id + ".png&.0&.0&.24&.24&.4|7&.-1&.1";
      case 905:
        return "<el>905&." + id + "&.FSYS|FB|FME";
      case 906:
        return "<el>906&." + id + "&.3366cc&.99ccff&.2&.000080&.1&.ff9900&.ffcc66&.2&.804000&.2&.3366cc&.99ccff&.2&.000080&.1";
      case 907:
        return "<el>907&." + id + "&.1&.1&.0&.0&.-1&.-1&.2&.-1&.3&.-1&.-1&.3&.-1&.ffffff&.-1&.ffffff&.Template " + id
            + "&.3&.1&.-1&.3&.0&.0&.1&.0&.0&.100&.0&.100&.0&.100&.0&.100&.0&.-1&.-1&.0&.-1";
      default:
        return "<el>0&.0";
    }
  }

  /** A blank 24x24 grey PNG, the placeholder for every image the client asks for. */
  private static byte[] blankPng() throws Exception
  {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < 24; y++)
    {
      raw.write(0);
      for (int x = 0; x < 24; x++)
      {
        raw.write(0x80);
        raw.write(0x80);
        raw.write(0x80);
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    byte[] buffer = new byte[4096];
    int packed = deflater.deflate(buffer);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
    chunk(png, "IHDR", new byte[] { 0, 0, 0, 24, 0, 0, 0, 24, 8, 2, 0, 0, 0 });
    chunk(png, "IDAT", Arrays.copyOf(buffer, packed));
    chunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception
  {
    byte[] name = type.getBytes(StandardCharsets.US_ASCII);
    png.write(new byte[] { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
    png.write(name);
    png.write(data);
    CRC32 crc = new CRC32();
    crc.update(name);
    crc.update(data);
    long value = crc.getValue();
    png.write(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
  }
}
