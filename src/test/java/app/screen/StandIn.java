/*
 * Runs the content server script as a separate java process on a free port and returns once its
 * first output line appears. A daemon thread then appends each later line to requests; serve
 * points a Phone's listenerUrl at it and stop kills it.
 */
package app.screen;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Runs the content server stand-in, stubs/ContentServer.java, as its README starts it. */
final class StandIn
{
  final int port;
  final List<String> requests = new ArrayList<String>();
  private final Process process;

  StandIn(String... options) throws Exception
  {
    // Binding port 0 finds a free port; the socket is closed again so the child process can bind
    // it.
    ServerSocket socket = new ServerSocket(0);
    port = socket.getLocalPort();
    socket.close();
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("stubs/ContentServer.java");
    command.add(String.valueOf(port));
    for (String option : options)
      command.add(option);
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // The first line is taken as the sign that the server is up; null means the process ended
    // first.
    if (out.readLine() == null)
      throw new IllegalStateException("the stand-in did not start");
    Thread reader = new Thread() {
      public void run()
      {
        try
        {
          for (String line; (line = out.readLine()) != null;)
            synchronized (requests)
            {
              requests.add(line);
            }
        }
        catch (Exception e)
        {
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  /** Points the MIDlet's listener address at this stand-in, as model.xml's zajag url does. */
  void serve(Phone phone) throws Exception
  {
    phone.set("listenerUrl", "http://127.0.0.1:" + port + "/app/applistener.php");
  }

  String lastRequest()
  {
    synchronized (requests)
    {
      return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }
  }

  void stop() throws Exception
  {
    process.destroy();
    // Waiting for the process to exit frees its port before the next test starts one.
    process.waitFor();
  }
}
