/*
 * Resolves the image save directory, using external storage when mounted and otherwise the app's
 * files directory, and creates it if absent. The other methods cut a path or URL down to its
 * extension or last segment.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.os.Environment;

import java.io.File;

public class filePathUtils {
	//获取图片保存目录
	public static String  getImagePath(){
		String path;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			path = Environment.getExternalStorageDirectory()+Constant.SaveImgPath;
		}else{
			path =ContextHelper.getContext().getFilesDir()+Constant.SaveImgPath;
		}

		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		return path;
	}
	/**
	 * 获取文件类型后 缀
	 */
	public static String getFilePathType(String AuFlie){
		String result = "";
		int i = AuFlie.lastIndexOf(".");
		// A dot at index 0 or before the last slash yields "": dir.v1/file has no extension, while
		// a/b.png gives ".png".
		if (i > 0 && i > AuFlie.lastIndexOf("/")) {
			result = AuFlie.substring(i);
		}
		return result;
	}
	/**
	 * 获取文件名字
	 */
	public static String getFileUrlName(String AuUrl){
		String result = "";
		int i = AuUrl.lastIndexOf("/");
		if (i > 0) {
			result = AuUrl.substring(i+1);
		}
		return result;
	}
}
