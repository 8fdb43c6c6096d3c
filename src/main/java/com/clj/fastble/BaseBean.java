package com.clj.fastble;

/**
 * Reply sent to JS: a status code and a message.
 */
public class BaseBean {
    /**
     * A status string such as "200" or "400", as the replies in the tests show.
     */
    String code;
    String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
