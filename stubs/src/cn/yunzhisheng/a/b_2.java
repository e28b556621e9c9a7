// Stand-in for the speech SDK's error type (cn.yunzhisheng), kept under the renamed copy's name.
package cn.yunzhisheng.a;

public class b_2 {

    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
