// Stand-in for the collector server that app.socket.SocketClient talks to (the real one cannot be had).
// A small TCP server speaking SocketClient's frames: it stores every record it receives as files
// under a folder and answers each with a reply frame carrying {"code":200,"body":...}.
// Start: java -cp target/classes collector.CollectorServer [port] [folder]   (defaults 9075, collector-records)
package collector;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

public class CollectorServer implements Runnable {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final ServerSocket serverSocket;
    public final File folder;
    public final AtomicInteger counter = new AtomicInteger();

    /**
     * Listens on 127.0.0.1; port 0 picks a free port (see getPort).
     */
    public CollectorServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public CollectorServer start() {
        Thread thread = new Thread(this, "collector");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "collector-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * One connection carries any number of frames: version byte, type, metadata length (short),
     * a second short, body length (int, counting metadata and data), metadata, data.
     */
    public void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int version;
                try {
                    version = in.readUnsignedByte();
                } catch (EOFException e) {
                    break;
                }
                int type = in.readUnsignedByte();
                int metaLength = in.readUnsignedShort();
                int second = in.readUnsignedShort();
                int length = in.readInt();
                byte[] meta = new byte[metaLength];
                in.readFully(meta);
                byte[] data = new byte[length - metaLength];
                in.readFully(data);

                String name = store(type, meta, data);
                byte[] reply = ("{\"code\":200,\"body\":\"stored " + name + "\"}").getBytes(UTF8);
                // The whole reply goes out in one write.
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                DataOutputStream frameOut = new DataOutputStream(frame);
                frameOut.write(version);
                frameOut.write(type);
                frameOut.writeShort(0);
                frameOut.writeShort(second);
                frameOut.writeInt(reply.length);
                frameOut.write(reply);
                out.write(frame.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("collector: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Record n of type t is written as n-t.data, and its metadata (if any) as n-t.meta.
     */
    public String store(int type, byte[] meta, byte[] data) throws IOException {
        String name = String.format("%06d-%d", counter.incrementAndGet(), type);
        if (meta.length > 0) {
            write(new File(folder, name + ".meta"), meta);
        }
        // 数据文件最后写，看到它时这条记录已完整
        File part = new File(folder, name + ".part");
        write(part, data);
        part.renameTo(new File(folder, name + ".data"));
        return name;
    }

    public static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9075;
        File folder = new File(args.length > 1 ? args[1] : "collector-records");
        CollectorServer server = new CollectorServer(port, folder);
        System.out.println("collector listening on 127.0.0.1:" + server.getPort() + ", records in " + folder.getAbsolutePath());
        server.run();
    }
}
