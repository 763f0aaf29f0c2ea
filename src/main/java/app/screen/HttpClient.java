/*
 * Blocking HTTP client built on the MIDP connection framework. request opens a connection with
 * fixed app headers and one optional custom header. For POST it sends the data as a form body,
 * then maps the status through send. On 200 it reads the whole body into memory, and on a redirect
 * it recurses on the Location header. Failures become a result of -1, with statusCode -1 and
 * errorMessage set. The byte counters accumulate across requests, and getBodyText decodes the
 * stored body, inflating it first when the content type marks it as gzipped.
 */
package app.screen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
{
  private String method;
  private String headerName;
  private String headerValue;
  private int statusCode;
  private String errorMessage = null;
  private String contentType;
  private int contentLength;
  /**
   * totalBytes grows only by declared Content-Length values. sentBytes grows only by the character
   * count of the custom header value. Neither is reset by reset or configure.
   */
  private int totalBytes;
  private int sentBytes;
  private HttpConnection connection;
  public byte[] body;
  private byte[] decodedBody;
  private int errorCount;
  private String appVersion;
  private String devDesc;
  private String cookie;
  private InputStream input;
  private int result;
  private int bodyLength;
  private int byteRead;
  private OutputStream output = null;

  public HttpClient()
  {
    this.method = null;
    this.headerName = null;
    this.headerValue = null;
    this.connection = null;
    this.statusCode = 0;
    this.appVersion = null;
    this.devDesc = null;
    reset();
  }

  /**
   * Null strings are replaced by empty ones so they can be used as header values. The body, body
   * length and error count are cleared, but the custom header and the byte counters are kept.
   */
  private void reset()
  {
    if (this.appVersion == null)
      this.appVersion = "";
    if (this.devDesc == null)
      this.devDesc = "";
    if (this.cookie == null)
      this.cookie = "";
    this.input = null;
    this.result = 0;
    this.bodyLength = 0;
    this.body = null;
    this.errorCount = 0;
  }

  public final void configure(String appVersion, String devDesc, String cookie, String method)
  {
    this.method = method;
    this.connection = null;
    this.statusCode = 0;
    this.appVersion = appVersion;
    this.devDesc = devDesc;
    this.cookie = cookie;
    reset();
  }

  /**
   * The header stays applied to every later request until it is replaced.
   */
  public final void setHeader(String name, String value)
  {
    this.headerName = name;
    this.headerValue = value;
  }

  private int open(String url, String method)
  {
    this.result = 0;
    try
    {
      try
      {
        // A connection left over from an earlier call is closed before a new one is opened.
        if (this.connection != null)
        {
           this.connection.close();
           this.connection = null;
        }
         this.connection = ((HttpConnection)Connector.open(url));
      }
      catch (SecurityException e)
      {
         // A security refusal is reported as -1, with no connection, so request skips sending.
         this.errorCount += 1;
         this.connection = null;
         this.result = -1;
         this.statusCode = -1;
         this.errorMessage = e.toString();
      }
      if (this.connection != null)
      {
         this.connection.setRequestMethod(method);
         this.method = method;
        if ("POST".equals(this.method))
           this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         this.connection.setRequestProperty("X-AppVersion", this.appVersion);
         // The device description always gets the suffix "|Enc:false" appended.
         this.connection.setRequestProperty("X-AppDevDesc", this.devDesc + "|Enc:" + "false");
        if ((this.cookie != null) && (this.cookie.length() > 0))
           this.connection.setRequestProperty("X-AppCookie", this.cookie);
         this.connection.setRequestProperty("Pragma", "no-cache");
        if ((this.headerName != null) && (this.headerValue != null))
        {
          this.sentBytes += this.headerValue.length();
          // Values up to 500 characters go out as one header under the plain name. Longer values
          // are split into headers named with the part number appended.
          if (this.headerValue.length() > 500)
          {
            // long values are sent as numbered headers of up to 500 characters each
            int i = 0;
            int j = 500;
            int part = 0;
            // For a 1200-character value the loop sends parts 0 to 2 as characters 0–500, 500–1000
            // and 1000–1200. It then sets j to 0, which ends the loop. A 1000-character value
            // gives exactly two parts.
            while ((j >= 500) && (j <= this.headerValue.length()))
            {
              String chunk = this.headerValue.substring(i, j);
               this.connection.setRequestProperty(this.headerName + String.valueOf(part), chunk);
              i = j;
              if (this.headerValue.substring(i).length() < 500)
                if (this.headerValue.substring(i).length() == 0)
                  j = 0;
                else
                  j += this.headerValue.substring(i).length();
              else
                j += 500;
              part++;
            }
          }
          else
          {
             this.connection.setRequestProperty(this.headerName, this.headerValue);
          }
        }
      }
    }
    catch (Exception e)
    {
       this.errorCount += 1;
      System.err.println("EXCEPTIONnnnn: " + e.getMessage());
      // Any other failure is rethrown as IllegalArgumentException, which the outer catch in
      // request turns into a -1 result.
      throw new IllegalArgumentException("Not an HTTP URL");
    }
    return this.result;
  }

  public final int request(String url, String data, String method)
  {
    this.result = 0;
    // Null input throws to the caller, because the check runs before the try.
    if ((url == null) || (data == null))
      throw new IllegalArgumentException("URL or message invalid");
    try
    {
       this.result = open(url, method);
      if (this.result >= 0)
      {
        try
        {
           this.result = send(data);
          // send returns either 200 or a negative code, so a positive result here is a 200.
          if (this.result > 0)
          {
            if (this.result == HttpConnection.HTTP_OK)
            {
              byte[] received;
              this.bodyLength = 0;
              try
              {
                try
                {
                  this.input = this.connection.openInputStream();
                  if (this.input == null)
                    throw new IllegalArgumentException("No se pudo leer respuesta del server");
                  this.contentType = this.connection.getType();
                  this.bodyLength = -1;
                  this.bodyLength = (int) this.connection.getLength();
                  // When the length is unknown or zero, the buffer starts at 16384 bytes and
                  // totalBytes is not increased. The initial capacity is capped at 16384 either
                  // way.
                  if (this.bodyLength > 0)
                  {
                    this.contentLength = this.bodyLength;
                    this.totalBytes += this.contentLength;
                  }
                  else
                  {
                    // unknown length: start from a fixed-size buffer
                    this.bodyLength = 16384;
                  }
                  // contentLength is recounted from the bytes actually read, and getBodyText
                  // relies on that count.
                  this.contentLength = 0;
                  ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(this.bodyLength < 16384 ? this.bodyLength : 16384);
                  while ((this.byteRead = this.input.read()) != -1)
                  {
                    bodyStream.write(this.byteRead);
                    this.contentLength++;
                  }
                  received = bodyStream.toByteArray();
                }
                catch (Exception e2)
                {
                  this.errorCount += 1;
                  throw new IllegalArgumentException("Error al recibir respuesta del server");
                }
              }
              finally
              {
                if (this.input != null)
                {
                   this.input.close();
                   this.input = null;
                }
              }
              this.body = received;
            }
            closeStreams();
          }
          else
          {
            switch (this.result)
            {
            // -42 is replaced by the raw status, so the caller sees for example 404. A -41 from
            // status 100 is returned unchanged.
            case -42:
               this.result = this.statusCode;
              break;
            case -40:
              // Location is read before the connection is closed. The follow-up request reuses the
              // same data and method, and its result becomes this call's result.
              String location = this.connection.getHeaderField("Location").trim();
              closeStreams();
              this.result = request(location, data, method);
            }
          }
        }
        catch (Exception e)
        {
          this.errorCount += 1;
          this.result = -1;
          this.statusCode = -1;
          this.errorMessage = e.toString();
        }
        finally
        {
          closeStreams();
        }
      }
      else if (this.connection != null)
      {
         this.connection.close();
         this.connection = null;
      }
    }
    catch (Exception e)
    {
       this.errorCount += 1;
       this.result = -1;
       this.statusCode = -1;
       this.errorMessage = e.toString();
    }
    finally
    {
      closeStreams();
    }
    return this.result;
  }

  /**
   * Releases the input, output and connection in that order. A failure while closing is reported
   * as IllegalArgumentException.
   */
  private void closeStreams()
  {
    try
    {
      if (this.input != null)
      {
         this.input.close();
         this.input = null;
      }
      if (this.output != null)
      {
         this.output.close();
         this.output = null;
      }
      if (this.connection != null)
      {
         this.connection.close();
         this.connection = null;
      }
    }
    catch (Exception e)
    {
       this.errorCount += 1;
      throw new IllegalArgumentException("Error al cerrar la conexion");
    }
  }

  public final String getErrorMessage()
  {
    return this.errorMessage;
  }

  public final String getContentType()
  {
    return this.contentType;
  }

  public final int getContentLength()
  {
    return this.contentLength;
  }

  public final int getTotalBytes()
  {
    return this.totalBytes;
  }

  public final int getSentBytes()
  {
    return this.sentBytes;
  }

  /**
   * A content type starting with application/gzipped is inflated first, and the result is null if
   * inflation fails. Any other type returns the first contentLength bytes in the platform default
   * charset.
   */
  public final String getBodyText()
  {
    if (this.contentType.startsWith("application/gzipped"))
    {
       this.decodedBody = decompressBody();
      if (this.decodedBody != null)
        return new String(this.decodedBody);
    }
    else
    {
      return new String(this.body, 0, this.contentLength);
    }
    return null;
  }

  public final void clearBody()
  {
     this.body = null;
     this.decodedBody = null;
  }

  private byte[] decompressBody()
  {
     this.decodedBody = null;
    try
    {
       this.decodedBody = GzipInflater.inflate(this.body);
    }
    catch (Exception e)
    {
      System.err.println("Excepcion al descomprimir: " + e.getMessage());
      System.err.println("Excepcion al descomprimir: " + e);
    }
    return this.decodedBody;
  }

  private int send(String data)
  {
    this.result = 0;
    try
    {
      // Only POST writes the data. For other methods it is not sent.
      if ("POST".equals(this.method))
      {
         this.output = this.connection.openOutputStream();
         this.output.write(data.getBytes());
         this.output.close();
         this.output = null;
      }
       // statusCode keeps the raw HTTP code, while result is mapped below.
       this.result = this.connection.getResponseCode();
      this.statusCode = this.result;
      this.connection.getResponseMessage();
      // redirects map to -40, 100 to -41, any other non-200 status to -42
      if (this.result != HttpConnection.HTTP_OK)
      {
        if ((this.result == HttpConnection.HTTP_MOVED_PERM) || (this.result == HttpConnection.HTTP_MOVED_TEMP) || (this.result == HttpConnection.HTTP_SEE_OTHER) || (this.result == HttpConnection.HTTP_USE_PROXY) || (this.result == HttpConnection.HTTP_TEMP_REDIRECT))
           this.result = -40;
        else if (this.result == 100)
           this.result = -41;
        else
           this.result = -42;
      }
    }
    catch (Exception e)
    {
      // The output is closed on failure, and errors from that close are ignored.
      if (this.output != null)
      {
        try
        {
          this.output.close();
        }
        catch (Exception e2)
        {
        }
        this.output = null;
      }
       this.errorCount += 1;
       this.result = -1;
       this.statusCode = -1;
       this.errorMessage = e.toString();
    }
    return this.result;
  }
}
