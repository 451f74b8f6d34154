package co.zallaza.quiz;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the game server stand-in (stubs/server.py) for the tests that reach the server, unless
 * one already answers at the address the app's settings name (.ci/run and the start run one).
 */
public class TestServer {
    public static final int PORT = 8765;
    private static Process process;

    public static synchronized void ensureRunning() {
        if (process == null && !answers(PORT)) {
            process = start(PORT);
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
    }

    /** A separate server on another port, serving the data set in dataDir. */
    public static Process start(int port, String... extraArgs) {
        try {
            String[] command = new String[4 + extraArgs.length];
            command[0] = "python3";
            command[1] = "stubs/server.py";
            command[2] = "--port";
            command[3] = "" + port;
            System.arraycopy(extraArgs, 0, command, 4, extraArgs.length);
            Process started = new ProcessBuilder(command).directory(new File(".")).inheritIO().start();
            for (int i = 0; i < 100 && !answers(port); i++) {
                Thread.sleep(100);
            }
            return started;
        } catch (Exception e) {
            throw new IllegalStateException("game server stand-in did not start", e);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
