package app.socket;

/**
 * 服务器返回的状态码；Response.toStatus 按 code 查找，找不到的是 UNKNOWN。
 */
public enum ResultCode {
    OK(200),
    UNKNOWN(-1);

    public final int code;

    ResultCode(int code) {
        this.code = code;
    }
}
