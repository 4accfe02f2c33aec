package cn.com.aratek.util;

/**
 * Stand-in for the Aratek SDK's result (not the vendor's code): an error code (0 is success),
 * the data of a successful call and a number such as a score.
 */
public class Result {
    public int error;
    public Object data;
    public int arg1;

    public Result(int error, Object data, int arg1) {
        this.error = error;
        this.data = data;
        this.arg1 = arg1;
    }
}
