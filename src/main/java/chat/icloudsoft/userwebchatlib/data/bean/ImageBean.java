/*
 * One picture in the preview pager, decoded from its local path.
 */
package chat.icloudsoft.userwebchatlib.data.bean;

/**
 * 预览的图片：path 为本地路径，imgPositionFlag 非空表示自己发送的图片
 */
public class ImageBean {
    public String path;
    public String imgPositionFlag;
}
