/*
 * Holds two independent parsers over message text. The first splits text into plain and clickable
 * segments in their original order. The second reports where each regex match lies and, when the
 * match is a key of the given map, which image resource goes with it.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.data.bean.ClickTextBean;
import chat.icloudsoft.userwebchatlib.data.bean.MatchBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息文本的解析
 */
public class MatchUtils {

    /**
     * 可点击片段：[TEXT_CMD|指令|显示文字] 或 [TEXT_LINK|链接|显示文字]
     */
    private static final Pattern CLICK_PATTERN = Pattern.compile("\\[(TEXT_CMD|TEXT_LINK)\\|([^|\\]]*)\\|([^\\]]*)\\]");

    /**
     * 把带指令或链接的消息拆成一段一段：普通文字、指令（clickType "0"）和链接（clickType "1"）
     */
    public static List<ClickTextBean> matchClickString(String content) {
        List<ClickTextBean> result = new ArrayList<>();
        Matcher matcher = CLICK_PATTERN.matcher(content);
        int last = 0;
        // Example: "请点击[TEXT_CMD|1|查询] 谢谢" yields "请点击", then a bean with clickType "0", click "1"
        // and desc "查询", then "谢谢".
        while (matcher.find()) {
            addText(result, content.substring(last, matcher.start()));
            ClickTextBean bean = new ClickTextBean();
            bean.clickType = "TEXT_CMD".equals(matcher.group(1)) ? "0" : "1";
            bean.click = matcher.group(2);
            bean.desc = matcher.group(3);
            result.add(bean);
            last = matcher.end();
        }
        // This is the text after the last match, or the whole content when nothing matched;
        // content must be non-null for the matcher.
        addText(result, content.substring(last));
        return result;
    }

    private static void addText(List<ClickTextBean> result, String text) {
        // Blank pieces are dropped and kept pieces are trimmed, so a plain-text bean gets only
        // desc set.
        if (text.trim().length() == 0) return;
        ClickTextBean bean = new ClickTextBean();
        bean.desc = text.trim();
        result.add(bean);
    }

    /**
     * 找出 content 中符合 regex 的表情标记；在 faceMap 中有图片的，带上图片资源 id
     */
    public static List<MatchBean> matchDesc(String regex, String content, Map<String, Integer> faceMap) {
        List<MatchBean> result = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(content);
        while (matcher.find()) {
            MatchBean bean = new MatchBean();
            bean.start = matcher.start();
            bean.end = matcher.end();
            // Every match is added with its start and exclusive end, but desc and drawable_id are
            // set only for tokens found in faceMap.
            if (faceMap.containsKey(matcher.group())) {
                bean.desc = matcher.group();
                bean.drawable_id = faceMap.get(matcher.group());
            }
            result.add(bean);
        }
        return result;
    }
}
