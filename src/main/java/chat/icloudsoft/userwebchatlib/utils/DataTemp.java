package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.data.bean.ImageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 在页面间传递的临时数据
 */
public class DataTemp {
    /**
     * 图片预览页显示的图片
     */
    public static List<ImageBean> mImageList = new ArrayList<>();
}
