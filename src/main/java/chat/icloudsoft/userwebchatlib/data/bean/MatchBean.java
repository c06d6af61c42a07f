package chat.icloudsoft.userwebchatlib.data.bean;

/**
 * 文本中匹配到的表情：desc 为表情标记，drawable_id 为表情图片，start / end 为在文本中的位置
 */
public class MatchBean {
    public String desc;
    public int drawable_id;
    public int start;
    public int end;
}
