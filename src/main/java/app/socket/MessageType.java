/*
 * Message kinds for the socket protocol; SocketClient writes each code as a frame's second byte.
 */
package app.socket;

public enum MessageType {
    SESSION((byte) 0),
    EVENT((byte) 1),
    ACTION((byte) 2),
    PEOPLE((byte) 3),
    GET_CONFIGURATION((byte) 16),
    UPLOAD_VIDEO((byte) 17),
    REPLAY_UPLOAD_SUCCESSFULLY((byte) 18);


    public byte code;

    MessageType(byte code) {
        this.code = code;
    }


}
