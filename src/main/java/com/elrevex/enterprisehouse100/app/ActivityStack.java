/*
 * Keeps one process-wide stack of open activities, newest on top, through a lazily created
 * singleton. The finish methods close chosen activities and remove them from the stack. Every loop
 * walks a copy of the stack, because the private finish helper removes entries from the live one
 * while the loop runs.
 */
package com.elrevex.enterprisehouse100.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 应用内的 Activity 栈：BaseActivity 创建时压栈，销毁时出栈
 */
public class ActivityStack {

    private static ActivityStack instance;

    /**
     * Insertion order is opening order: index 0 is the oldest activity and the last element is the
     * newest.
     */
    private final Stack<Activity> activities = new Stack<>();

    private ActivityStack() {
    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    /**
     * 只从栈中移除，不关闭
     */
    public void remove(Activity activity) {
        // Calling this for an activity that finish already removed changes nothing, since
        // Stack.remove returns false when the element is absent.
        activities.remove(activity);
    }

    /**
     * 栈顶（最近打开）的 Activity，栈为空时返回 null
     */
    public Activity currentActivity() {
        return activities.isEmpty() ? null : activities.lastElement();
    }

    /**
     * 关闭该类的所有 Activity
     */
    public void finishActivity(Class<?> clazz) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass().equals(clazz)) {
                finish(activity);
            }
        }
    }

    /**
     * 关闭所有 Activity
     */
    public void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            finish(activity);
        }
        // finish has already removed each entry, so this clear only drops anything still left.
        activities.clear();
    }

    /**
     * 关闭除栈顶以外的所有 Activity
     */
    public void finishOtherActivities() {
        Activity current = currentActivity();
        for (Activity activity : new ArrayList<>(activities)) {
            // Compares instances, so other activities of the top activity's class are closed as
            // well. On an empty stack current is null and the loop has nothing to visit.
            if (activity != current) {
                finish(activity);
            }
        }
    }

    /**
     * 关闭除该类以外的所有 Activity
     */
    public void finishAllExcept(Class<?> clazz) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.getClass().equals(clazz)) {
                finish(activity);
            }
        }
    }

    /**
     * 关闭该类最近一个实例之上的所有 Activity；栈中没有该类时不做处理
     */
    public void popTo(Class<?> clazz) {
        List<Activity> list = new ArrayList<>(activities);
        // Scans from the top down, so the newest instance of the class is the one kept. Example:
        // for the stack [A, B, A, C] with clazz A, only C is finished.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getClass().equals(clazz)) {
                for (int j = list.size() - 1; j > i; j--) {
                    finish(list.get(j));
                }
                return;
            }
        }
    }

    private void finish(Activity activity) {
        activities.remove(activity);
        // Activities already closing are skipped, so finish is not called on them twice.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
