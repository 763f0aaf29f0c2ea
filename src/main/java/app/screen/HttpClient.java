package app.screen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpClient
{
  private String method;
  private String headerName;
  private String headerValue;
  private int statusCode;
  private String errorMessage = null;
  private String contentType;
  private int contentLength;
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

  public final void configure(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    this.method = paramString4;
    this.connection = null;
    this.statusCode = 0;
    this.appVersion = paramString1;
    this.devDesc = paramString2;
    this.cookie = paramString3;
    reset();
  }

  public final void setHeader(String paramString1, String paramString2)
  {
    this.headerName = paramString1;
    this.headerValue = paramString2;
  }

  private int open(String paramString1, String paramString2)
  {
    this.result = 0;
    try
    {
      try
      {
        if (this.connection != null)
        {
           this.connection.close();
           this.connection = null;
        }
         this.connection = ((HttpConnection)Connector.open(paramString1));
      }
      catch (SecurityException localSecurityException)
      {
         this.errorCount += 1;
         this.connection = null;
         this.result = -1;
         this.statusCode = -1;
         this.errorMessage = localSecurityException.toString();
      }
      if (this.connection != null)
      {
         this.connection.setRequestMethod(paramString2);
         this.method = paramString2;
        if ("POST".equals(this.method))
           this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         this.connection.setRequestProperty("X-AppVersion", this.appVersion);
         this.connection.setRequestProperty("X-AppDevDesc", this.devDesc + "|Enc:" + "false");
        if ((this.cookie != null) && (this.cookie.length() > 0))
           this.connection.setRequestProperty("X-AppCookie", this.cookie);
         this.connection.setRequestProperty("Pragma", "no-cache");
        if ((this.headerName != null) && (this.headerValue != null))
        {
          this.sentBytes += this.headerValue.length();
          if (this.headerValue.length() > 500)
          {
            // long values are sent as numbered headers of up to 500 characters each
            int i = 0;
            int j = 500;
            int part = 0;
            while ((j >= 500) && (j <= this.headerValue.length()))
            {
              String str = this.headerValue.substring(i, j);
               this.connection.setRequestProperty(this.headerName + String.valueOf(part), str);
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
    catch (Exception localException1)
    {
       this.errorCount += 1;
      System.err.println("EXCEPTIONnnnn: " + localException1.getMessage());
      throw new IllegalArgumentException("Not an HTTP URL");
    }
    return this.result;
  }

  public final int request(String paramString1, String paramString2, String paramString3)
  {
    this.result = 0;
    if ((paramString1 == null) || (paramString2 == null))
      throw new IllegalArgumentException("URL or message invalid");
    try
    {
       this.result = open(paramString1, paramString3);
      if (this.result >= 0)
      {
        try
        {
           this.result = send(paramString2);
          if (this.result > 0)
          {
            if (this.result == 200)
            {
              byte[] received;
              this.bodyLength = 0;
              try
              {
                byte[] arrayOfByte1;
                try
                {
                  this.input = ((InputConnection)this.connection).openInputStream();
                  if (this.input == null)
                    throw new IllegalArgumentException("No se pudo leer respuesta del server");
                  this.contentType = ((ContentConnection)this.connection).getType();
                  this.bodyLength = -1;
                  this.bodyLength = ((int)((ContentConnection)this.connection).getLength());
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
                  this.contentLength = 0;
                  ByteArrayOutputStream arrayOfByte = new ByteArrayOutputStream(this.bodyLength < 16384 ? this.bodyLength : 16384);
                  while ((this.byteRead = this.input.read()) != -1)
                  {
                    arrayOfByte.write(this.byteRead);
                    this.contentLength++;
                  }
                  arrayOfByte1 = arrayOfByte.toByteArray();
                }
                catch (Exception localException2)
                {
                  this.errorCount += 1;
                  throw new IllegalArgumentException("Error al recibir respuesta del server");
                }
                received = arrayOfByte1;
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
            case -42:
               this.result = this.statusCode;
              break;
            case -40:
              String str1 = this.connection.getHeaderField("Location").trim();
              closeStreams();
              this.result = request(str1, paramString2, paramString3);
            }
          }
        }
        catch (Exception localException1)
        {
          this.errorCount += 1;
          this.result = -1;
          this.statusCode = -1;
          this.errorMessage = localException1.toString();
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
    catch (Exception localException3)
    {
       this.errorCount += 1;
       this.result = -1;
       this.statusCode = -1;
       this.errorMessage = localException3.toString();
    }
    finally
    {
      closeStreams();
    }
    return this.result;
  }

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
    catch (Exception localException)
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
    catch (Exception localException1)
    {
      System.err.println("Excepcion al descomprimir: " + localException1.getMessage());
      System.err.println("Excepcion al descomprimir: " + localException1);
    }
    return this.decodedBody;
  }

  private int send(String paramString)
  {
    this.result = 0;
    try
    {
      if ("POST".equals(this.method))
      {
         this.output = (( OutputConnection)this.connection).openOutputStream();
         this.output.write(paramString.getBytes());
         this.output.close();
         this.output = null;
      }
       this.result = this.connection.getResponseCode();
      this.statusCode = this.result;
      this.connection.getResponseMessage();
      // redirects map to -40, 100 to -41, any other non-200 status to -42
      if (this.result != 200)
      {
        if ((this.result == 301) || (this.result == 302) || (this.result == 303) || (this.result == 305) || (this.result == 307))
           this.result = -40;
        else if (this.result == 100)
           this.result = -41;
        else
           this.result = -42;
      }
    }
    catch (Exception localException)
    {
      if (this.output != null)
      {
        try
        {
          this.output.close();
        }
        catch (Exception localException2)
        {
        }
        this.output = null;
      }
       this.errorCount += 1;
       this.result = -1;
       this.statusCode = -1;
       this.errorMessage = localException.toString();
    }
    return this.result;
  }
}
