/*
 * Stand-in for the customer-service chat server (the imcc WebSocket service and its file upload), which cannot be
 * had: a server on 127.0.0.1 (OkHttp's MockWebServer) that speaks the imcc XML messages of the chat library's
 * XmlTool. It answers the visitor's greeting with suggested replies and every other message with a reply built from
 * it, and keeps uploaded files, answering each upload with the file's address. Tests and the start command run it
 * in-process and point the library's settings ("wsUrl", "uploadUrl") at it.
 */
package imcc;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class ChatServer {
    /** The greeting's text in the library's init message. */
    private static final String GREETING = "default:SigT=";

    private static ChatServer instance;

    private final MockWebServer server = new MockWebServer();
    /** Every message the visitors sent (their content), in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Uploaded files by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static synchronized ChatServer get() {
        if (instance == null) {
            instance = new ChatServer();
        }
        return instance;
    }

    private ChatServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/httpif")) {
                    return new MockResponse().withWebSocketUpgrade(new Session());
                }
                if (path.startsWith("/upload") && "POST".equals(request.getMethod())) {
                    return upload(request);
                }
                if (path.startsWith("/download/") && files.containsKey(path.substring(10))) {
                    return new MockResponse().setBody(new Buffer().write(files.get(path.substring(10))));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/httpif";
    }

    public String uploadUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/upload";
    }

    /** Keeps the multipart's file part under a new name and answers its download address. */
    private MockResponse upload(RecordedRequest request) {
        byte[] body = request.getBody().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n").matcher(text);
        if (!m.find()) {
            return new MockResponse().setResponseCode(400).setBody("no file");
        }
        int end = text.indexOf("\r\n--", m.end());
        // the text is read byte for byte to keep the offsets; the name itself is UTF-8
        String name = UUID.randomUUID() + "-"
                + new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        byte[] data = new byte[end - m.end()];
        System.arraycopy(body, m.end(), data, 0, data.length);
        files.put(name, data);
        return new MockResponse().setBody("http://127.0.0.1:" + server.getPort() + "/download/" + name);
    }

    /** One visitor's connection. */
    private final class Session extends WebSocketListener {
        private String host = "";
        private String cust = "";

        @Override
        public void onMessage(WebSocket socket, String xml) {
            Element request;
            try {
                request = DocumentHelper.parseText(xml).getRootElement().element("request");
            } catch (Exception e) {
                socket.send(reply("无法识别的消息"));
                return;
            }
            host = text(request, "host-im-number", host);
            cust = text(request, "cust-im-number", cust);
            String content = text(request, "message", "");
            if (GREETING.equals(content)) {
                Element nick = request.element("properties") == null ? null : find(request.element("properties"));
                socket.send(reply("您好" + (nick == null ? "" : "，" + nick.attributeValue("value"))
                        + "，请问有什么可以帮您？[TEXT_CMD|机票改签|机票改签][TEXT_CMD|酒店发票|酒店发票]"));
                return;
            }
            received.add(content);
            if (content.startsWith("<weixin><img>")) {
                socket.send(reply("图片已收到"));
            } else if (content.startsWith("<weixin><file>")) {
                socket.send(reply("文件已收到"));
            } else {
                socket.send(reply("已收到您的问题：" + content));
            }
        }

        private Element find(Element properties) {
            for (Element property : properties.elements("property")) {
                if ("imUserNick".equals(property.attributeValue("key"))) return property;
            }
            return null;
        }

        private String reply(String content) {
            Document doc = DocumentHelper.createDocument();
            Element imcc = doc.addElement("imcc");
            imcc.addElement("command").addElement("code").setText("sendmessage2");
            Element request = imcc.addElement("request");
            request.addElement("msgID").setText(UUID.randomUUID().toString());
            request.addElement("host-im-number").setText(host);
            request.addElement("cust-im-number").setText(cust);
            request.addElement("message").addAttribute("message-type", "0")
                    .addAttribute("date-time", String.valueOf(System.currentTimeMillis())).setText(content);
            return doc.asXML();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
        }
    }

    private static String text(Element parent, String name, String otherwise) {
        Element e = parent.element(name);
        return e == null ? otherwise : e.getText();
    }
}
