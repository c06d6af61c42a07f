/*
 * Exposes one static HashMap that begins empty, so a lookup of any token finds nothing.
 */
package chat.icloudsoft.userwebchatlib.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 表情标记（如 [微笑]）到表情图片资源的对照。应用没有表情图片，所以对照表为空，表情标记按文字显示。
 */
public class InitEmojiUtils {
    public static final Map<String, Integer> mFaceMap = new HashMap<>();
}
