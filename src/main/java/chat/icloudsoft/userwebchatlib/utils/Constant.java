/*
 * Only compile-time string constants live here, so the sender and the receivers of the click
 * broadcast must use the same action and the same two extra keys to find a clicked message's
 * content and display text.
 */
package chat.icloudsoft.userwebchatlib.utils;

/**
 * 在线客服的常量：图片目录、SharedPreferences 名称、本地广播的 action 和 extra 键
 */
public class Constant {
    /**
     * 图片保存目录，拼在存储根目录之后
     */
    public static final String SaveImgPath = "/userwebchat/image/";
    public static final String Sp_Name_Ucc = "userwebchat_ucc";
    /**
     * 点击消息中的指令后发出的广播
     */
    public static final String BROADCAST_RECEIVER_Click_MSG_ACTION_KEY = "BROADCAST_RECEIVER_CLICK_MSG_ACTION_KEY";
    public static final String BROADCAST_RECEIVER_ClickMsg_Content_key = "click_msg_content";
    public static final String BROADCAST_RECEIVER_ClickMsg_Display_key = "click_msg_display";
    /**
     * 选择文件后广播中的文件路径
     */
    public static final String BROADCAST_RECEIVER_File_Path = "file_path";
}
