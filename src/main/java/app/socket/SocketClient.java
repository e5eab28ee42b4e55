/*
 * Opens a TCP connection to HOST:PORT at construction and exchanges big-endian, length-prefixed
 * frames over it. sendData and sendVideo each write one frame, block in readResponse for the reply
 * and turn its text into a Response through parseResponse, so failures yield a default Response
 * with code 0 rather than an exception. close nulls the shared socket field, after which sends
 * return that default.
 */
package app.socket;

import app.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {

    public Socket socket;

    /**
     * Read only in init, so these must be set before a SocketClient is built; later changes do not
     * move an open connection.
     */
    public static String HOST = "collector.example";
    public static int PORT = 9075;

    public SocketClient() throws IOException {
        init();
    }

    private void init() throws IOException {
        Utils.log("appcam", "init socket, socket address:" + HOST);
        socket = new Socket();
        // Blocking reads in readResponse throw SocketTimeoutException after 10 s of silence, which
        // the send methods catch.
        socket.setSoTimeout(10 * 1000);
        // Blocks up to 10 s, and a failed connect throws IOException out of the constructor.
        socket.connect(new InetSocketAddress(HOST, PORT), 10 * 1000);
        Utils.log("appcam", "socket client created");
    }


    /**
     * 读取返回数据
     * @throws IOException
     */
    public final String readResponse() throws IOException {

        // Stays null when the socket is closed or unset, and parseResponse turns null into a
        // default Response.
        String input = null;
        if (socket != null && !socket.isClosed()) {
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());
            // Reply frame: six header bytes read and discarded, a 4-byte big-endian body length,
            // then the body.
            byte[] headerBuffer = new byte[6];
            inputStream.readFully(headerBuffer);
            int length = inputStream.readInt();
            // Bodies over 5120 bytes are not read; length 6000 returns a built reply with
            // UNKNOWN's code and body "exceed body length!6000".
            if (length > 5 * 1024) {
                Utils.logError("appcam",
                        length + "!large length!input stream " +
                                "may not " +
                                "correct!");
                Response response = new Response();
                response.code = ResultCode.UNKNOWN.code;
                response.body = "exceed body length!" + length;
                return response.toString();
            }
            byte[] body = new byte[length];
            // readFully waits for the whole body; a stream that ends first throws EOFException.
            inputStream.readFully(body);

            input = new String(body);
        }

        return input;
    }




    /**
     * 向服务器发送数据
     *
     * @param data 消息体
     * @param type 消息类型
     * @return 返回
     */
    public Response sendData(byte[] data, MessageType type) {
        if (data == null || type == null) {
            return new Response();
        }
        String result = null;
        try {
            if (socket == null || !socket.isConnected()) {
                Utils.log("appcam", "send data client is null or disconnect!");
            } else {
                OutputStream outputStream = socket.getOutputStream();
                // Frame: byte 1, the type code, a 2-byte header length (0, no metadata), a 2-byte
                // field fixed at 34, a 4-byte payload size, then the payload; 300 payload bytes
                // make a 310-byte frame.
                outputStream.write(1);
                outputStream.write(type.code);
                //header length
                outputStream.write(shortToBytes((short) 0));
                outputStream.write(shortToBytes((short) 34));
                //size
                outputStream.write(intToBytes(data.length));
                //data
                outputStream.write(data);

                // Flushing before readResponse makes the whole frame reach the server before this
                // thread blocks for the reply.
                outputStream.flush();

                result = readResponse();

            }
        } catch (Exception e) {
            Utils.logError("appcam", "send data error!" + e.toString());
            e.printStackTrace();
        }


        // Any failure leaves result null, so the caller gets code 0.
        return parseResponse(result);
    }

    /**
     * 发送视频
     * @param videoBytes    视频bytes
     * @param metaData      视频meta
     * @param type          消息类型
     * @return  服务器返回结果
     */
    public Response sendVideo(byte[] videoBytes, byte[] metaData, MessageType type) {
        if (videoBytes == null || type == null) {
            return new Response();
        }
        String result = null;
        try {
            // Unlike sendData, a null or unconnected socket is not logged; the default Response
            // returns silently.
            if (socket != null && socket.isConnected()) {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(1);
                outputStream.write(type.code);
                //header length
                outputStream.write(shortToBytes((short) metaData.length));
                outputStream.write(shortToBytes((short) 34));
                //size
                outputStream.write(intToBytes(videoBytes.length + metaData.length));
                //data
                outputStream.write(metaData);

                outputStream.write(videoBytes);

                outputStream.flush();

                result = readResponse();
            }
        } catch (Exception e) {
            Utils.logError("appcam", "upload video error!" + e.toString());
            e.printStackTrace();
        }

        return parseResponse(result);
    }

    /**
     * No reply (null), missing "code" or "body" keys, or unparsable JSON leave the default code 0
     * and null body.
     */
    public final Response parseResponse(String data) {
        Response response = new Response();
        if (data == null) {
            return response;
        }
        try {
            JSONObject json = new JSONObject(data);
            // With only one of the two keys present, neither field is set.
            if (json.has("code") && json.has("body")) {
                response.code = json.getInt("code");
                response.body = json.getString("body");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the field makes later sends and readResponse skip the socket and return
            // defaults.
            socket = null;
        }
    }


    /**
     * 此方法将short转为Byte数组
     *
     * @param value short值
     */
    public static byte[] shortToBytes(short value) {
        byte[] valueBytes = new byte[2];
        // High byte first: 34 becomes {0x00, 0x22}.
        valueBytes[0] = (byte) (value >> 8 & 0xff);
        valueBytes[1] = (byte) (value & 0xff);
        return valueBytes;
    }

    /**
     * 将int按位转化为byte数组
     *
     * @param value 值
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];

        // Big-endian, matching DataInputStream.readInt on the reply side: 300 becomes {0x00, 0x00,
        // 0x01, 0x2C}.
        bytes[0] = (byte) ((value >> 24) & 0xff);
        bytes[1] = (byte) ((value >> 16) & 0xff);
        bytes[2] = (byte) ((value >> 8) & 0xff);
        bytes[3] = (byte) (value & 0xff);
        return bytes;
    }


}
