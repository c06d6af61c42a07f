package chat.icloudsoft.userwebchatlib.data.bean;

/**
 * 可点击消息中的一段：clickType 为 "0" 时是发回给客服的指令，"1" 时是链接，为空时是普通文字
 */
public class ClickTextBean {
    public String clickType;
    public String desc;     //显示的文字
    public String click;    //指令内容或链接地址
}
