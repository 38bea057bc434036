/*
 * The response envelope of code, message and data: the no-argument constructor means success with
 * code SUCCESS, the two-argument one carries a code and message, and neither sets data.
 */
package cn.ku52.taishan.gateway.util;

/**
 * 统一返回结果：code、message、data
 */
public class JsonResult<T> {
    private String code;
    private String message;
    private T data;

    public JsonResult() {
        this.code = "SUCCESS";
    }

    public JsonResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
