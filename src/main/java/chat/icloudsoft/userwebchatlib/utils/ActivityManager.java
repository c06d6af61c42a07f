/*
 * Keeps static records of open activities in two separate collections. A list is filled by
 * addActivity and finished all at once by killBeforeActivity. A stack serves pushActivity, the pop
 * methods, currentActivity and popAllActivityExceptOne. The stack is created only on the first
 * pushActivity, so currentActivity and killAllStack need a push first.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 软件控制管理 - activity
 * */
public class ActivityManager {
	private static final String TAG = "CustomActivityManager";
	private static ArrayList<Activity> mActivityArray;
	private static Stack<Activity> activityStack; 

	static {
		mActivityArray = new ArrayList<Activity>();
	}

	/**
	 * 把当前启动Activity添加进数组
	 * @param activity
	 */
	public static void addActivity(Activity activity) {
		mActivityArray.add(activity);
	}

	/**
	 * 干掉添加的Activity
	 */
	public static void killBeforeActivity() {
		// Finished activities are removed from the list.
		for (Activity activity : mActivityArray) {
			activity.finish();
		}
		// Clearing after the loop, not inside it, avoids changing the list while it is being
		// iterated.
		mActivityArray.clear();
	}

	/**
	 * 遍历已添加的Activity，目前不结束任何Activity
	 * */
	public static void killBeforeActivity(Class<?> c) {
		for (Activity activity : mActivityArray) {
		}
	}

	/**
	 * 销毁所有在栈内的Activity
	 * */
	public static void killAllStack() {
		for (Activity activity : activityStack) {
			activity.finish();
		}
	}

	/**
	 * 判断是否处于后台
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isBackground(Context context) {
		android.app.ActivityManager am = (android.app.ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);


		for (android.app.ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
			if (appProcess.processName.equals(context.getPackageName())) {
				// Any importance other than foreground, such as visible or cached, counts as
				// background.
				return appProcess.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND; 
			}
		}
		return false;        

	}

	/**
	 * 把Activity送出datastack数组
	 * */
	public static void popActivity(Activity activity) {
		if (activity != null && activityStack != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Unlike popActivity, this only drops the record and does not finish the activity.
	 */
	public static void popStackActivity(Activity activity) {
		if (activity != null && activityStack != null && activityStack.contains(activity)) {
			activityStack.remove(activity);
		}
	}

	public static Activity currentActivity() {
		return !activityStack.empty() ? activityStack.lastElement() : null;
	}

	public static void pushActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	public static void popAllActivityExceptOne(@SuppressWarnings("rawtypes") Class cls) {
		// Pops from the top until the top activity is of class cls or the stack is empty. For a
		// stack A, B, C with cls A, C and B are finished and A stays, and anything below the first
		// match is kept. The loop ends because popActivity removes each top entry.
		while (true) {
			Activity activity = currentActivity();
			if(activity == null){
				break;
			}

			//需要排除的activity取消remove
			if(activity.getClass().equals(cls)){
				break;
			}
			popActivity(activity);
		}
	}
}
