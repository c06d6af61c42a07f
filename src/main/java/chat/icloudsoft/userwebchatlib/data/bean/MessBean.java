/*
 * Mirrors the JSON that XmlTool.xml2JSON makes from an imcc packet, so Gson can map it: imcc holds
 * a command and a request, and the request holds the message. The four @SerializedName annotations
 * map the hyphenated keys, which are not valid Java names. SessionDetailsActivity builds the same
 * tree for outgoing messages. DbMessTransUtils stores the whole tree as Gson JSON, so the local
 * fields are saved along with the packet fields.
 */
package chat.icloudsoft.userwebchatlib.data.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 一条会话消息，即客服系统 imcc 报文（XML 转成 JSON 后）的结构。
 * RequestBean 另外记录本地状态：附件路径、发送方向、发送状态和语音已读。
 */
public class MessBean {
    /**
     * Null when the parsed text has no imcc key; SessionDetailsActivity.receive checks each level
     * before use.
     */
    private ImccBean imcc;

    public ImccBean getImcc() {
        return imcc;
    }

    public void setImcc(ImccBean imcc) {
        this.imcc = imcc;
    }

    /**
     * Gson fills command and request from the keys of the same names; either may be null.
     */
    public static class ImccBean {
        private CommandBean command;
        private RequestBean request;

        public CommandBean getCommand() {
            return command;
        }

        public void setCommand(CommandBean command) {
            this.command = command;
        }

        public RequestBean getRequest() {
            return request;
        }

        public void setRequest(RequestBean request) {
            this.request = request;
        }

        public static class CommandBean {
            /**
             * Outgoing messages built by newMessage carry "sendmessage2".
             */
            private String code;

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }
        }

        public static class RequestBean {
            /**
             * Primary key of the local message table; outgoing messages get a random UUID, so
             * saving the same bean again updates its row instead of adding one.
             */
            private String msgID;
            /**
             * Outgoing messages set "0".
             */
            @SerializedName("cache-sequence")
            private String sequence;
            @SerializedName("host-im-number")
            private String hostimnumber;
            @SerializedName("cust-im-number")
            private String custimnumber;
            private MessageBean message;
            private String imgPath;         //图片、语音、文件的本地路径
            /**
             * newMessage sets "1"; received messages keep it null.
             */
            private String positionFlag;    //非空表示自己发送的消息
            /**
             * sendText sets "1" or "2" from the result of WebSocket.send; sendFile leaves it null
             * until the upload finishes; received messages get "1".
             */
            private String sendStatus;      //null 发送中，"1" 成功，"2" 失败
            private String voiceReadFlag;   //非空表示语音已听

            public String getmsgID() {
                return msgID;
            }

            public void setmsgID(String msgID) {
                this.msgID = msgID;
            }

            public String getSequence() {
                return sequence;
            }

            public void setSequence(String sequence) {
                this.sequence = sequence;
            }

            public String getHostimnumber() {
                return hostimnumber;
            }

            public void setHostimnumber(String hostimnumber) {
                this.hostimnumber = hostimnumber;
            }

            public String getCustimnumber() {
                return custimnumber;
            }

            public void setCustimnumber(String custimnumber) {
                this.custimnumber = custimnumber;
            }

            public MessageBean getMessage() {
                return message;
            }

            public void setMessage(MessageBean message) {
                this.message = message;
            }

            public String getimgPath() {
                return imgPath;
            }

            public void setimgPath(String imgPath) {
                this.imgPath = imgPath;
            }

            public String getpositionFlag() {
                return positionFlag;
            }

            public void setpositionFlag(String positionFlag) {
                this.positionFlag = positionFlag;
            }

            public String getsendStatus() {
                return sendStatus;
            }

            public void setsendStatus(String sendStatus) {
                this.sendStatus = sendStatus;
            }

            public String getvoiceReadFlag() {
                return voiceReadFlag;
            }

            public void setvoiceReadFlag(String voiceReadFlag) {
                this.voiceReadFlag = voiceReadFlag;
            }

            @Override
            public String toString() {
                // Leaves out both IM numbers and voiceReadFlag.
                return "RequestBean{msgID='" + msgID + "', sequence='" + sequence + "', message=" + message
                        + ", imgPath='" + imgPath + "', positionFlag='" + positionFlag + "', sendStatus='" + sendStatus + "'}";
            }

            public static class MessageBean {
                /**
                 * Outgoing messages store System.currentTimeMillis() as a decimal string.
                 */
                @SerializedName("date-time")
                private String datetime;
                private String content;

                public String getDatetime() {
                    return datetime;
                }

                public void setDatetime(String datetime) {
                    this.datetime = datetime;
                }

                public String getContent() {
                    return content;
                }

                public void setContent(String content) {
                    this.content = content;
                }

                @Override
                public String toString() {
                    return "MessageBean{datetime='" + datetime + "', content='" + content + "'}";
                }
            }
        }
    }
}
