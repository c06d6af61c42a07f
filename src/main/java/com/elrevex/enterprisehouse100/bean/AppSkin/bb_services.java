/*
 * Holds one service entry (name, icon resource, thumb, url) and builds a list of four entries that
 * are used as defaults.
 */
package com.elrevex.enterprisehouse100.bean.AppSkin;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.http.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class bb_services extends BaseBean {
    /**
     * -1 means no local icon resource was set, as happens with the no-argument constructor.
     */
    public int resource = -1;
    public String thumb;
    public String name;
    public String url;

    public bb_services() {
    }

    public bb_services(String serviceName, int resourceId, String url) {
        name = serviceName;
        resource = resourceId;
        this.url = url;
    }

    /**
     * Leaves url null, unlike the three-argument form.
     */
    public bb_services(String serviceName, int resourceId) {
        name = serviceName;
        resource = resourceId;
    }

    /**
     * Builds a fresh list on each call, with local mipmap icons, empty urls and thumb left null.
     */
    public static List<bb_services> getDefault() {
        List<bb_services> services = new ArrayList<>();
        services.add(new bb_services("企业保洁", R.mipmap.service_icon_bot_2, ""));
        services.add(new bb_services("租凭回收", R.mipmap.service_icon_bot_4, ""));
        services.add(new bb_services("党建培训", R.mipmap.service_icon_bot_1, ""));
        services.add(new bb_services("员工体检", R.mipmap.service_icon_bot_3, ""));
        return services;
    }
}
