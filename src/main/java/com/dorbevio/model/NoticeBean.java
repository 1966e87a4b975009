/*
 * A notice's message and type, serialised by Gson into the session.
 */
package com.dorbevio.model;

public class NoticeBean {

    private String message;
    private String type;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }
}
