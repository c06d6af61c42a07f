/*
 * Wraps one package's logistics data as a collapsible parent row of item type 0. The constructor
 * copies the package's routes into the node's sub items, so expanding the node shows them as type
 * 1 child rows.
 */
package com.elrevex.enterprisehouse100.express.bean;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * 物流列表中的包裹行（类型 0），展开后显示该包裹的路由节点
 */
public class ExpandableLogisticsNode extends AbstractExpandableItem<LogisticsInfoBean.DataBean.RoutesBean>
        implements MultiItemEntity {
    private LogisticsInfoBean.DataBean dataBean;

    public ExpandableLogisticsNode(LogisticsInfoBean.DataBean dataBean) {
        this.dataBean = dataBean;
        // A null route list leaves the node with no children, and indexOf guards against a null
        // sub-item list.
        if (dataBean.getRoutes() != null) {
            for (LogisticsInfoBean.DataBean.RoutesBean route : dataBean.getRoutes()) {
                addSubItem(route);
            }
        }
    }

    public LogisticsInfoBean.DataBean getDataBean() {
        return dataBean;
    }

    public List<LogisticsInfoBean.DataBean.RoutesBean> getChildNodes() {
        return getSubItems();
    }

    /**
     * 路由节点在本包裹中的序号，不属于本包裹时为 -1
     */
    public int indexOf(LogisticsInfoBean.DataBean.RoutesBean route) {
        // Uses List.indexOf, so matching relies on RoutesBean.equals. RoutesBean does not override
        // it, so only the same object is found.
        return getSubItems() == null ? -1 : getSubItems().indexOf(route);
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
