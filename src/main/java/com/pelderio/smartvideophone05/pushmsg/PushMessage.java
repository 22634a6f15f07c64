/*
 * Holds one push message as plain fields with getters and setters. Several short accessor pairs
 * are aliases for the same fields: getId/setId, getSeque/setSeque,
 * getStatus/setStatus/setReadState and getCom/setCom read or write messageId, sequence, msgStatus
 * and msgComment.
 */
package com.pelderio.smartvideophone05.pushmsg;

public class PushMessage {
    /**
     * Both numeric fields start at -1 until they are set.
     */
    private int messageId = -1;
    private int sequence = -1;

    /**
     * The string fields start empty rather than null, and msgStatus starts as "0".
     */
    private String date = "";
    private String msgType = "";
    private String msgTag = "";
    private String url = "";
    private String msgStatus = "0";
    private String msgComment = "";

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setMsgTag(String msgTag) {
        this.msgTag = msgTag;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMsgTag() {
        return msgTag;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }


    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getDate() {
        return date;
    }

    public void setMsgComment(String msgComment) {
        this.msgComment = msgComment;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public String getMsgComment() {
        return msgComment;
    }

    public int getId() { return messageId; }

    public void setId(int id) { messageId = id; }

    public int getSeque() { return sequence; }

    public void setSeque(int seque) { sequence = seque; }

    public String getStatus() { return msgStatus; }

    public void setStatus(String status) { msgStatus = status; }

    /**
     * Writes msgStatus, the same field as setStatus and setMsgStatus.
     */
    public void setReadState(String status) { msgStatus = status; }

    public String getCom() { return msgComment; }

    public void setCom(String com) { msgComment = com; }

    /**
     * Joins all eight fields into one labelled line.
     */
    @Override
    public String toString() {
        return messageId + " seque-" + sequence + " date-" + date + " msgtype-" + msgType + " msgtag-" + msgTag + " url-" + url + " msgstatus-" + msgStatus + " msgcom-" + msgComment;
    }

}
