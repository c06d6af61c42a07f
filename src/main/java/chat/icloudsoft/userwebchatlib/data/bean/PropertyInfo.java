/*
 * Visitor attributes that SessionDetailsActivity fills on connect and passes to
 * XmlTool.sendInitXml.
 */
package chat.icloudsoft.userwebchatlib.data.bean;

/**
 * 建立会话时发给客服系统的访客属性；params 为附加的 property 节点（已是 XML）
 */
public class PropertyInfo {
    public String imUserNick;
    public String imUserCityId;
    public String imUserIP;
    public String imUserBirthday;
    public String imUserGender;
    public String strIMUserheadimgurl;
    public String params = "";
}
