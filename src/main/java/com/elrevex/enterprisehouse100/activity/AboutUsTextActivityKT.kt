/*
 * Shows a fixed text screen whose toolbar button closes it with finish.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class AboutUsTextActivityKT : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us_text)
        ToolbarHelper(this as Activity).setTitle("示例公司", object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
