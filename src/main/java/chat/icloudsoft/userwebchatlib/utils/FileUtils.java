/*
 * Gives file-name helpers and a singleton that builds the log folder path.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

	private static final String LOG_FOLDER = "log";
	/**
	 * Built when the class first loads, so ContextHelper must hold a context before FileUtils is
	 * first used.
	 */
	private static FileUtils instanse = new FileUtils();
	private Context context;

	private FileUtils(){
		context = ContextHelper.getContext();
	}

	public static FileUtils instance(){
		return instanse;
	}

	public String getLogPath() {
		return BaseFileUtil.createFolderName(context, LOG_FOLDER);
	}

	/**
	 * 取得文件后缀名
	 * 
	 * @param file
	 *            文件
	 * @return 没有返回""
	 */
	public static String getExtensionType(File file) {
		String fileName = file.getName();

		int dotIndex = fileName.lastIndexOf(".");

		// Requiring dotIndex > 0 makes ".nomedia" return "". "a.tar.gz" gives "gz", without the
		// dot.
		if (dotIndex > 0) {
			return fileName.substring(dotIndex + 1);
		}

		return "";
	}

	/**
	 * 取得文件后缀名
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 没有返回""
	 */
	public static String getFilePathType(String filePath){

		int dotIndex = filePath.lastIndexOf(".");

		// The dot must follow the last slash, so "/v1.2/file" returns "", while "/sdcard/a.txt"
		// returns ".txt" with the dot.
		if(dotIndex > 0 && dotIndex > filePath.lastIndexOf("/")){
			return filePath.substring(dotIndex);
		}

		return "";
	}
	
	public static boolean isExists(String filePath){
		File file = new File(filePath);
		return file.exists();
	}
}
