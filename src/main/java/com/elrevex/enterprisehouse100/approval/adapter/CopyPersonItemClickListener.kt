/*
 * Single shared no-op click handler; one instance serves every avatar cell.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.view.View

/**
 * 抄送人头像的点击：不做操作。格子复用时替换掉“添加”格的点击。
 */
internal object CopyPersonItemClickListener : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
