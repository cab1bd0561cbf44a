/*
 * Stand-in for the JUnique library (not served by any registry here). A lock per id is a file
 * lock in the temp folder; the holder listens on a loopback port, written beside the lock, for
 * one-line messages from later starts and answers each with its handler's reply.
 */
package it.sauronsoftware.junique;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class JUnique {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "junique");
    // held for the life of the process, so the lock is not released when the channel is collected
    private static final java.util.List<FileLock> LOCKS = new java.util.ArrayList<>();

    public static void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        try {
            DIR.mkdirs();
            FileLock lock = new RandomAccessFile(new File(DIR, id + ".lock"), "rw").getChannel().tryLock();
            if (lock == null) {
                throw new AlreadyLockedException(id);
            }
            LOCKS.add(lock);
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.writeString(new File(DIR, id + ".port").toPath(), String.valueOf(server.getLocalPort()));
            Thread listener = new Thread(() -> serve(server, handler), "junique-" + id);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(ServerSocket server, MessageHandler handler) {
        while (true) {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                String reply = handler == null ? null : handler.handle(in.readLine());
                out.println(reply == null ? "" : reply);
            } catch (IOException e) {
                return;
            }
        }
    }

    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(Files.readString(new File(DIR, id + ".port").toPath()).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                out.println(message);
                return in.readLine();
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
