/*
 * Binds each purchase-order row: a state label coloured by state group, the contact, the creation
 * date, the amount, and a product area. An order with exactly one product shows that product's
 * image, name, price, quantity and a status tag. Any other count shows a horizontal strip of
 * product images. Taps on the row, on an image or on the swipe action are passed to the host
 * context, which is cast to BaseOrderActivity<JDOrder>, so the adapter only works inside such an
 * activity.
 */
package com.elrevex.enterprisehouse100.jd.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.jd.bean.CartProduct
import com.elrevex.enterprisehouse100.jd.bean.JDOrder
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class JDOrderAdapter(context: Context, lists: List<JDOrder>) : BaseListAdapter<JDOrder>(context, lists) {

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_jd_order_list
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val order = lists[position]
        val tvState = holder.getView<TextView>(R.id.order_list_tv_state)
        tvState.text = order.state_name
        // The states wait_pay, wait_deliver, paid and received get the waiting colour, while
        // refused, canceled and failed get the failed colour. Every other state, including unknown
        // ones, gets the completed colour.
        if (order.state == "wait_pay"
            || order.state == "wait_deliver"
            || order.state == "paid"
            || order.state == "received") {
            tvState.setTextColor(context.resources.getColor(R.color.order_status_wait))
        } else if (order.state == "refused"
            || order.state == "canceled"
            || order.state == "failed"){
            tvState.setTextColor(context.resources.getColor(R.color.order_status_failed))
        }
        else {
            tvState.setTextColor(context.resources.getColor(R.color.order_status_completed))
        }

        val tvPerson = holder.getView<TextView>(R.id.order_list_tv_accept_person)
        tvPerson.setText(order.service_order.contacts)

        val tvDate = holder.getView<TextView>(R.id.order_list_tv_date)
        // Keeps the first ten characters, the date part of a "yyyy-MM-dd HH:mm:ss" timestamp. A
        // shorter string makes substring throw.
        tvDate.setText((order.created_at as String).substring(0, 10))

        val tvInfo = holder.getView<TextView>(R.id.order_list_tv_pay)
        tvInfo.setText("¥ " + StringUtils.formatPrice(order.amount))


        //订单只有1个商品时显示单个商品的布局
        if (order.service_order.order_products.size == 1) {
            holder.setVisibility(R.id.rl_content_multi, View.GONE)
            holder.setVisibility(R.id.rl_content_single, View.VISIBLE)
            //单个商品的详情
            val cartProduct: CartProduct? =
                order.service_order.order_products[0]


            // The image comes from image_url when it is non-empty, or else from the first entry of
            // image_urls. If neither is set, the initial value is kept and ic_default is the
            // configured placeholder.
            var image: String? = "";
            if (cartProduct?.product != null && StringUtils.isEmpty(cartProduct?.product?.image_url)) {
                if (cartProduct?.product?.image_urls != null && cartProduct?.product?.image_urls!!.size > 0) {
                    image = cartProduct.product?.image_urls!!.get(0);
                }
            } else if (cartProduct?.product != null) {
                if (StringUtils.isNotEmpty(cartProduct?.product?.image_url)) {
                    image = cartProduct.product?.image_url
                }
            }
            ImageLoader.getInstance().displayImage(
                image,
                holder.getView<ImageView>(R.id.shop_list_iv_pic),
                ImageOptions.create(R.mipmap.ic_default)
            )
            val name = holder.getView<TextView>(R.id.shop_list_tv_name)
            name.setText(cartProduct?.product?.name)


            // When the product is missing, the price falls back to "¥ 0".
            if (cartProduct?.product != null) {
                val price = holder.getView<TextView>(R.id.shop_list_tv_price)
                price.setText("¥ " + StringUtils.formatPrice(cartProduct.product!!.price))

            } else {
                holder.getView<TextView>(R.id.shop_list_tv_price).setText("¥ 0")
            }


            // Rows are recycled, so the tag must be hidden explicitly when no flag is set.
            // Otherwise a tag from a previously bound order would remain visible.
            if (cartProduct!!.returned == false && cartProduct!!.Stock == false && cartProduct!!.refused == false && cartProduct!!.returned == false) {
                holder.setVisibility(R.id.txt_tuihuo, View.GONE)
            }

            // The checks run in order and each one overwrites the text, so the last true flag
            // wins. If both returned and refused are true, the tag shows "拒签".
            if (cartProduct!!.returned) {
                holder.setVisibility(R.id.txt_tuihuo, View.VISIBLE)
                holder.getView<TextView>(R.id.txt_tuihuo).setText("退货")
            }

            if (cartProduct!!.Stock) {
                holder.setVisibility(R.id.txt_tuihuo, View.VISIBLE)
                holder.getView<TextView>(R.id.txt_tuihuo).setText("无货")
            }
            if (cartProduct!!.refused) {
                holder.setVisibility(R.id.txt_tuihuo, View.VISIBLE)
                holder.getView<TextView>(R.id.txt_tuihuo).setText("拒签")

            }

            val num = holder.getView<TextView>(R.id.shop_list_tv_num)
            num.text = "X " + cartProduct!!.numbers
        } else {//多个商品时用RecyclerView显示商品图片
            holder.setVisibility(R.id.rl_content_single, View.GONE)
            holder.setVisibility(R.id.rl_content_multi, View.VISIBLE)
            // Only products with a non-empty image_url go into the strip. Unlike the
            // single-product branch, image_urls is not used as a fallback here.
            val pictureLists = arrayListOf<CartProduct?>()
            val productlist: List<CartProduct?> = order.service_order.order_products
            for (index in productlist.indices) {
                val cartProduct: CartProduct? =
                    order.service_order.order_products[index]
                val image: String? = cartProduct?.product?.image_url
                if (StringUtils.isNotEmpty(image)) {
                    pictureLists.add(cartProduct)
                }
            }
            // A new layout manager and image adapter are created on every bind, replacing whatever
            // the recycled view held.
            holder.getView<RecyclerView>(R.id.recycle_product_image).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            var jdProductImageAdapter = JDProductImageAdapter(
                R.layout.jd_detail_image_revycle_item,
                pictureLists
            )
            holder.getView<RecyclerView>(R.id.recycle_product_image).adapter =
                jdProductImageAdapter

            // Tapping any image opens the same order detail as tapping the row body.
            jdProductImageAdapter?.setOnItemClickListener(object :
                BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(
                    baseQuickAdapter: BaseQuickAdapter<Any, BaseViewHolder>,
                    view: View,
                    i: Int
                ) {
                    (context as BaseOrderActivity<JDOrder>).onItemSelected(
                        order
                    )
                }

            })


        }

        // The swipe action is shown only for orders whose can_disable is true.
        holder.setVisibility(
            R.id.rl_swipe_delete,
            if (order.can_disable) View.VISIBLE else View.GONE
        )
    }

    /**
     * Each handler uses the position from the bind and reads lists[position] when clicked, so it
     * depends on the list not shifting between bind and click.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {

        // Passes the order number to the host's showOrder and then closes the swipe menu so the
        // row returns to its normal state.
        holder.getView<View>(R.id.rl_swipe_delete).setOnClickListener {
            val orderNo = lists[position].no
            (context as BaseOrderActivity<JDOrder>).showOrder(orderNo)
            holder.getView<SwipeMenuLayout>(R.id.jd_list_item_swipe_menu).closeMenu()
        }
        // Tapping the row body opens the order through the host's onItemSelected, which also
        // forwards any approval extras.
        holder.getView<View>(R.id.jd_order_list_ll_content).setOnClickListener {
            val item: JDOrder = lists[position]
            (context as BaseOrderActivity<JDOrder>).onItemSelected(item)
            holder.getView<SwipeMenuLayout>(R.id.jd_list_item_swipe_menu).closeMenu()
        }
    }
}
