/*
 * Classifies file names by their ending. isZip, isDocument and isApk lower-case the name first, so
 * "A.ZIP" counts. getResuorceIdByPath matches the path as given and maps it to a drawable icon id,
 * with type_unknow as the fallback. Every method dereferences its argument, so a null name throws.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.R;

public abstract class FileType {

	/**
	 * 判断是否是压缩包文件
	 * 
	 * @param file
	 *            文件
	 * @return 是返回true，否返回false
	 */
	public static boolean isZip(String file) {

		// Lower-casing makes the suffix test case-insensitive.
		file = file.toLowerCase();

		// zip rar tar.gz
		if (file.endsWith(".zip")) {
			return true;
		} else if (file.endsWith(".rar")) {
			return true;
		} else if (file.endsWith(".tar")) {
			return true;
		} else if(file.endsWith(".gz")){
			// A ".tar.gz" name is caught here by its ".gz" ending.
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是文本文件
	 * 
	 * @param file
	 *            文件名
	 * @return 是返回true，否返回false
	 */
	public static boolean isDocument(String file) {

		file = file.toLowerCase();

		// txt pdf doc docx xls xlsx ppt pptx xml
		if (file.endsWith(".txt")) {
			return true;
		} else if (file.endsWith(".pdf")) {
			return true;
		} else if (file.endsWith(".doc")) {
			return true;
		} else if (file.endsWith(".docx")) {
			return true;
		} else if (file.endsWith(".xls")) {
			return true;
		} else if (file.endsWith(".xlsx")) {
			return true;
		} else if (file.endsWith(".ppt")) {
			return true;
		} else if (file.endsWith(".pptx")) {
			return true;
		} else if (file.endsWith(".xml")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是apk安装包
	 * 
	 * @param file
	 *            文件
	 * @return 是返回true，否返回false
	 */
	public static boolean isApk(String file) {

		return file.toLowerCase().endsWith(".apk");
	}
	
	public static int getResuorceIdByPath(String filePath) {
		// The match is case-sensitive, so "notes.TXT" gets type_unknow. Tar and gz share the zip
		// icon, and docx, xlsx and pptx share the icons of doc, xls and ppt.
		if (filePath.endsWith(".txt")) {
			//txt
			return R.drawable.type_txt;
		} else if (filePath.endsWith(".doc")) {
			//doc
			return R.drawable.type_doc;
		} else if (filePath.endsWith(".docx")) {
			//docx
			return R.drawable.type_doc;
		} else if (filePath.endsWith(".xls")) {
			//xls
			return R.drawable.type_xls;
		} else if (filePath.endsWith(".xlsx")) {
			//xlsx
			return R.drawable.type_xls;
		} else if (filePath.endsWith(".ppt")) {
			//ppt
			return R.drawable.type_ppt;
		} else if (filePath.endsWith(".pptx")) {
			//pptx
			return R.drawable.type_ppt;
		} else if (filePath.endsWith(".xml")) {
			//xml
			return R.drawable.type_xml;
		} else if (filePath.endsWith(".zip")) {
			//zip      
			return R.drawable.type_zip;
		} else if (filePath.endsWith(".rar")) {
			//rar
			return R.drawable.type_rar;
		} else if (filePath.endsWith(".tar")) {
			//tar
			return R.drawable.type_zip;
		} else if(filePath.endsWith(".gz")){
			//gz
			return R.drawable.type_zip;
		} else if(filePath.endsWith("pdf")) {
			//pdf
			return R.drawable.type_pdf;
		}
		// The pdf test comes last and has no leading dot, so any path ending in those three
		// letters gets type_pdf before reaching this fallback.
		return R.drawable.type_unknow;
	}
}
