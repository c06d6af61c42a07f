/*
 * Builds imcc request documents as XML strings declaring GBK, and reads values back out of
 * incoming XML. The builders join text directly: only property values and message content pass
 * through escapeXml, while ids, sequences and numbers go in as given and must not contain markup
 * characters. Parsing uses a dom4j SAXReader whose entity resolver returns empty input. It then
 * either scans the root's direct children (analyzeNode) or searches depth first (analyzeNodeText
 * through getChildElements). xml2JSON converts with org.json, and elementORaddAttribute builds a
 * one-element document through addAttribute.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.data.bean.MessBean;
import chat.icloudsoft.userwebchatlib.data.bean.PropertyInfo;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.XML;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlTool {

	/**
	 * 生成布局的 布局的节点为sendmessage2,消息内容为getunreadmessage
	 * 
	 * @param hostImNumber
	 * @param custImNumber
	 * @param cacheSequence
	 * @return
	 */
	public static String sendReturnMessageXml(String hostImNumber,String custImNumber, String cacheSequence) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		xml.append("<imcc>");
		xml.append("<command>");
		xml.append("<code>sendmessage2</code>");
		xml.append("</command>");
		xml.append("<request>");
		// Each call gets a fresh random UUID as msgID, while the init builders take msgId from the
		// caller.
		xml.append("<msgID>" + UUID.randomUUID().toString()
				+ "</msgID>");
		xml.append("<IsWebSocket>1</IsWebSocket>");
		xml.append("<cache-sequence>" + cacheSequence
				+ "</cache-sequence>");
		xml.append("<host-im-number>" + hostImNumber + "</host-im-number>");
		// XML allows the space before > in an end tag, so this still closes cust-im-number.
		xml.append("<cust-im-number>" + custImNumber
				+ "</cust-im-number >");
		// date-time is the current epoch milliseconds when the string is built; the body is the
		// fixed text getunreadmessage.
		xml.append("<message message-type=\"0\" date-time=\""
				+ System.currentTimeMillis() + "\">getunreadmessage</message>");
		xml.append("</request>");
		xml.append("</imcc>");
		return xml.toString();
	}

	/**
	 * 生成布局的 布局的节点为sendmessage2
	 * 
	 * @param hostImNumber
	 * @param custImNumber
	 * @param cacheSequence
	 * @param msgId
	 * @param info
	 * @return
	 */
	public static String sendInitXml(String hostImNumber, String custImNumber,
			String cacheSequence, String msgId, PropertyInfo info) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		xml.append("<imcc>");
		xml.append("<command>");
		xml.append("<code>sendmessage2</code>");
		xml.append("</command>");
		xml.append("<request>");
		xml.append("<msgID>" + msgId
				+ "</msgID>");
		xml.append("<IsWebSocket>1</IsWebSocket>");
		xml.append("<cache-sequence>" + cacheSequence
				+ "</cache-sequence>");
		xml.append("<host-im-number>" + hostImNumber + "</host-im-number>");
		xml.append("<cust-im-number>" + custImNumber + "</cust-im-number >");
		// The message body is a fixed literal, not caller content.
		xml.append("<message message-type=\"0\" date-time=\""
				+ System.currentTimeMillis() + "\">default:SigT=</message>");
		xml.append("<properties>");
		// info must not be null, because its fields are read directly.
		xml.append("<property key=\"imUserNick\" value=\"" + escapeXml(info.imUserNick) + "\"/>");
		xml.append("<property key=\"imUserCityId\" value=\"" + escapeXml(info.imUserCityId) + "\"/>");
		xml.append("<property key=\"imUserIP\" value=\"" + escapeXml(info.imUserIP) + "\"/>");
		xml.append("<property key=\"imUserBirthday\" value=\"" + escapeXml(info.imUserBirthday) + "\"/>");
		xml.append("<property key=\"imUserGender\" value=\"" + escapeXml(info.imUserGender) + "\"/>");
		xml.append("<property key=\"strIMUserheadimgurl\" value=\"" + escapeXml(info.strIMUserheadimgurl) + "\"/>");
		// info.params goes in after the escaped properties without escaping, so it must already be
		// well-formed property markup.
		xml.append(info.params);
		xml.append("</properties>");
		xml.append("</request>");
		xml.append("</imcc>");
		return xml.toString();
	}
	
	/**
	 * 生成带客户图标属性的布局 布局的节点为sendmessage2
	 * @param hostImNumber
	 * @param custImNumber
	 * @param cacheSequence
	 * @param msgId
	 * @param info
	 * @return
	 */
	public static String sendWholeInitXml(String hostImNumber,String custImNumber,String cacheSequence, 
			String msgId, PropertyInfo info) {
		// Builds the same markup as sendInitXml for the same arguments, strIMUserheadimgurl
		// included; only date-time differs, by the moment of the call.
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		xml.append("<imcc>");
		xml.append("<command>");
		xml.append("<code>sendmessage2</code>");
		xml.append("</command>");
		xml.append("<request>");
		xml.append("<msgID>" + msgId
				+ "</msgID>");
		xml.append("<IsWebSocket>1</IsWebSocket>");
		xml.append("<cache-sequence>" + cacheSequence
				+ "</cache-sequence>");
		xml.append("<host-im-number>" + hostImNumber + "</host-im-number>");
		xml.append("<cust-im-number>" + custImNumber + "</cust-im-number >");
		xml.append("<message message-type=\"0\" date-time=\""
				+ System.currentTimeMillis() + "\">default:SigT=</message>");
		xml.append("<properties>");
		xml.append("<property key=\"imUserNick\" value=\"" + escapeXml(info.imUserNick) + "\"/>");
		xml.append("<property key=\"imUserCityId\" value=\"" + escapeXml(info.imUserCityId) + "\"/>");
		xml.append("<property key=\"imUserIP\" value=\"" + escapeXml(info.imUserIP) + "\"/>");
		xml.append("<property key=\"imUserBirthday\" value=\"" + escapeXml(info.imUserBirthday) + "\"/>");
		xml.append("<property key=\"imUserGender\" value=\"" + escapeXml(info.imUserGender) + "\"/>");
		xml.append("<property key=\"strIMUserheadimgurl\" value=\"" + escapeXml(info.strIMUserheadimgurl) + "\"/>");
		xml.append(info.params);
		xml.append("</properties>");
		xml.append("</request>");
		xml.append("</imcc>");
		return xml.toString();
	}
	
	
	/**
	 * 生成不带客户图标属性的布局 布局的节点为sendmessage2
	 * 
	 * @param hostImNumber
	 * @param custImNumber
	 * @param cacheSequence
	 * @param msgId
	 * @param info 
	 * @return
	 */
	public static String sendInitXmlNoLogo(String hostImNumber,String custImNumber,String cacheSequence, 
			String msgId, PropertyInfo info) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		xml.append("<imcc>");
		xml.append("<command>");
		xml.append("<code>sendmessage2</code>");
		xml.append("</command>");
		xml.append("<request>");
		xml.append("<msgID>" +msgId
				+ "</msgID>");
		xml.append("<IsWebSocket>1</IsWebSocket>");
		xml.append("<cache-sequence>" + cacheSequence
				+ "</cache-sequence>");
		xml.append("<host-im-number>" + hostImNumber + "</host-im-number>");
		xml.append("<cust-im-number>" + custImNumber + "</cust-im-number >");
		xml.append("<message message-type=\"0\" date-time=\""
				+ System.currentTimeMillis() + "\">default:SigT=</message>");
		xml.append("<properties>");
		xml.append("<property key=\"imUserNick\" value=\"" + escapeXml(info.imUserNick) + "\"/>");
		xml.append("<property key=\"imUserCityId\" value=\"" + escapeXml(info.imUserCityId) + "\"/>");
		xml.append("<property key=\"imUserIP\" value=\"" + escapeXml(info.imUserIP) + "\"/>");
		xml.append("<property key=\"imUserBirthday\" value=\"" + escapeXml(info.imUserBirthday) + "\"/>");
		// Unlike sendInitXml, strIMUserheadimgurl is left out, so imUserGender is followed
		// directly by info.params.
		xml.append("<property key=\"imUserGender\" value=\"" + escapeXml(info.imUserGender) + "\"/>");
		xml.append(info.params);
		xml.append("</properties>");
		xml.append("</request>");
		xml.append("</imcc>");
		return xml.toString();
	}

	/**
	 * 生成布局的 布局的节点为getcache2
	 * 
	 * @param hostImNumber
	 * @param custImNumber
	 * @param cacheSequence
	 * @param cacheType
	 * @return
	 */
	public static String sendgetCacheXml(String hostImNumber,
			String custImNumber, String cacheSequence,String cacheType) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
		xml.append("<imcc>");
		xml.append("<command>");
		xml.append("<code>getcache2</code>");
		xml.append("</command>");
		xml.append("<request>");
		// msgID is sent empty for this command.
		xml.append("<msgID></msgID>");
		xml.append("<IsWebSocket>1</IsWebSocket>");
		// The leading space is whitespace between elements and does not change the cache-type
		// value.
		xml.append(" <cache-type>"+cacheType+"</cache-type>");
		xml.append("<cache-sequence>" + cacheSequence
				+ "</cache-sequence>");
		xml.append("<cache-size>100</cache-size>"); // 缓存大小。设置为100
		xml.append("<host-im-number>" + hostImNumber + "</host-im-number>");
		xml.append("<cust-im-number>" + custImNumber + "</cust-im-number >");
		xml.append("</request>");
		xml.append("</imcc>");
		return xml.toString();
	}
	
	/**
	 * @param msg
	 * @return 由消息对象生成的sendmessage2布局,msg为null时返回空字符串
	 */
	@SuppressWarnings("unused")
	public static String sendMessage2(MessBean msg){
		if(msg == null){
			return "" ;
		}
	// Every level of the bean chain (imcc, request, message, command) must be non-null; only msg
	// itself is checked.
	MessBean.ImccBean.RequestBean.MessageBean messageBean = msg.getImcc().getRequest().getMessage();
	StringBuilder xmlBuilder=new StringBuilder();
	xmlBuilder.append("<?xml version=\"1.0\" encoding=\"gbk\"?>");
	xmlBuilder.append("<imcc>");
	xmlBuilder.append("<command>");
	xmlBuilder.append("<code>"+msg.getImcc().getCommand().getCode()+"</code>");
	xmlBuilder.append("</command>");
	xmlBuilder.append("<request>");
	xmlBuilder.append("<IsWebSocket>1</IsWebSocket>");
	xmlBuilder.append("<cache-sequence>"+msg.getImcc().getRequest().getSequence()+"</cache-sequence>");
	xmlBuilder.append("<host-im-number>"+msg.getImcc().getRequest().getHostimnumber()+"</host-im-number>");
	xmlBuilder.append("<cust-im-number>"+msg.getImcc().getRequest().getCustimnumber()+"</cust-im-number >");
	// msgID follows the customer number here, and date-time comes from the bean rather than the
	// current time.
	xmlBuilder.append("<msgID>"+msg.getImcc().getRequest().getmsgID()+"</msgID>");
	// Only the message content is escaped; code, sequence, numbers and msgID are inserted as the
	// bean returns them.
	xmlBuilder.append("<message message-type=\"0\" date-time=\""+ messageBean.getDatetime() + "\">" + escapeXml(messageBean.getContent())+"</message>");
	xmlBuilder.append("</request>");
	xmlBuilder.append("</imcc>");
    return xmlBuilder.toString();
	}

	private static String escapeXml(Object value) {
		// String.valueOf turns null into "null" instead of throwing. All five predefined XML
		// entities are replaced. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Because the apostrophe is also escaped, the output fits in single- or double-quoted
			// attributes as well as in element text.
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**功能 ：xml转Json
	 * @param xml
	 * @return
	 */
	public static String xml2JSON(String xml)  {
        String json = "";
        try {
            // A JSONException is only printed to stderr; the caller gets an empty string.
            json = XML.toJSONObject(xml).toString();
        } catch (JSONException e) {
            System.err.println("xml->json失败" + e.getLocalizedMessage());
        }
        return json;
    }

	
	/**
	 * 功能：xml的结点解析
	 * */
	public static String analyzeNode(String xml,String nodeName) throws UnsupportedEncodingException, DocumentException{
		SAXReader reader = new SAXReader(); 
		// 不解析外部实体
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Returning an empty source makes every external entity or DTD reference resolve
				// to nothing instead of being fetched.
				return new InputSource(new StringReader(""));
			}
		});
		// The empty document is replaced by the parsed one at once; malformed input throws
		// DocumentException to the caller.
		Document document = DocumentHelper.createDocument(); 
		document = reader.read(new StringReader(xml)); 
        Element testRoot = document.getRootElement();//获取根节点
        @SuppressWarnings("unchecked")
		List<Element> enclosurse = testRoot.elements();
        String value = null;
        // Only the root's direct children are checked, and the loop never stops early, so the last
        // match wins. For example, <r><a>1</a><a>2</a></r> with nodeName a gives 2; no match gives
        // null. getStringValue includes the text of nested descendants.
        for ( Element element : enclosurse) {
        	value = element.getName().equals(nodeName) ? element.getStringValue():value;
        }
		return value;
		}
	
	/**
	 * 功能：xml的结点解析
	 * */
	public static String analyzeNodeText(String xml,String nodeName) throws UnsupportedEncodingException, DocumentException{
		SAXReader reader = new SAXReader(); 
		// 不解析外部实体
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document document = DocumentHelper.createDocument(); 
		document = reader.read(new StringReader(xml)); 
		// 用来获取根节点XML元素对象
		Element rootElment=document.getRootElement();
        // Unlike analyzeNode, this searches every depth and keeps the first match in document
        // order; the root's own name is never compared.
        String value = getChildElements(rootElment,nodeName);
		return value;
		}
	
	/**
	 * 功能：xml的结点解析,按顺序深度优先查找指定名称的结点
	 * */
	@SuppressWarnings("rawtypes")
	public static String getChildElements(Element element, String name) {
		String resultStr = null;
		Element childElement = null;
	      // 用来获取当前元素element的所有子元素的集合
	      List elements = element.elements();
	      if (elements.size() > 0) {
	        Iterator elementIterator = elements.iterator();
	        while (elementIterator.hasNext()) {
	          childElement = (Element) elementIterator.next();
	          // A direct child that matches is returned even when its text is empty.
	          if (childElement.getName().equals(name)) {
	        	  resultStr = childElement.getStringValue();
	        	  return resultStr;
	          }else{
	        	  resultStr =  getChildElements(childElement,name);
	        	  // An empty result from deeper down counts as not found, and the search moves on
	        	  // to the next sibling. For example, in <a><b><c/></b><c>x</c></a>, searching for
	        	  // c gets "" from b's subtree, so the later c gives x.
	        	  if(resultStr == null || "".equals(resultStr)){
	        		  continue;
	        	  }else{
	        		  return resultStr;
	        	  }
	        	 
	          }
	        }
	        }
	      // null is returned when no child has the name and no deeper search returned non-empty
	      // text.
	      return null;
	  }
	/**
	 * 功能：添加xml结点
	 * */
	public static Element addElement(Element element,String extra_str) {   
        // Creates a child named extra_str under element and returns the new child so the caller
        // can fill it.
        Element property = element.addElement(extra_str);  
        return property;  
        } 
	
	/**
	 * 功能：创建节点并添加key和value属性。  
	 * */
	@SuppressWarnings("unused")
	public static String elementORaddAttribute(String firstElement,String eleAttribute,String value){
		org.dom4j.Document document = null;
        if(document == null){  
       	 document = DocumentHelper.createDocument();
        }
        // Each call builds a new document; setXMLEncoding sets only the encoding that asXML writes
        // in the declaration.
        document.setXMLEncoding("gbk");
        //添加一节点  
        Element properties = document.addElement(firstElement); 
        addAttribute(properties, "key", eleAttribute);
        addAttribute(properties, "value", value);
        // For example, firstElement property, eleAttribute imUserNick and value Tom give the
        // declaration followed by <property key="imUserNick" value="Tom"/>.
        return document.asXML();
	}
	/**
	 * 功能：添加节点属性  给指定节点添加 指定属性名
	 * */
	public static void addAttribute(Element property,String extra_str, String key) {   
    	// extra_str is the attribute name and key is its value.
    	property.addAttribute(extra_str,key);  
		}
	
}
