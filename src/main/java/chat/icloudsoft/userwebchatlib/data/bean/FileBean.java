/*
 * A scanned file: absolute path, display name and length in bytes.
 */
package chat.icloudsoft.userwebchatlib.data.bean;

/**
 * 文件列表中的一个文件
 */
public class FileBean {
    public String path;
    public String name;
    public long size;
}
