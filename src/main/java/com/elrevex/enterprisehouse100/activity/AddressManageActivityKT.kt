/*
 * Shows the address management screen under a white immersive toolbar with two rows. One row opens
 * JDAddressActivity and the other opens ExpressAddressActivity, and the toolbar's left icon closes
 * the screen.
 */
package com.elrevex.enterprisehouse100.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.RelativeLayout
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.express.activity.ExpressAddressActivity
import com.elrevex.enterprisehouse100.jd.jd_address.JDAddressActivity
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class AddressManageActivityKT : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_manage)
        applyImmerseLayout(findViewById(R.id.toolbar_contain) as RelativeLayout, true, ContextCompat.getColor(this, R.color.white))
        ToolbarHelper(this, true).setTitle("地址管理", this)
        (findViewById(R.id.address_manage_rl_buy) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.address_manage_rl_express) as RelativeLayout).setOnClickListener(this)
    }

    /**
     * Routes clicks for the two rows registered in onCreate and for the toolbar's left icon. Any
     * other view id matches no branch and does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left ->
                finish()
            R.id.address_manage_rl_buy ->
                startActivity(Intent(activityContext, JDAddressActivity::class.java))
            R.id.address_manage_rl_express -> {
                startActivity(Intent(activityContext, ExpressAddressActivity::class.java))
            }
        }
    }


}
