/*
 * Shows a feedback text box whose listener keeps the commit button's enabled state and colour, and
 * a character counter, in step with the text. Both the toolbar back button and the commit button
 * only close the screen.
 */
package com.elrevex.enterprisehouse100.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class FeedbackActivityKT:BaseActivity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_feedback)
        initViews()
    }

    private fun initViews() {
        ToolbarHelper(this).setTitle("意见反馈", this)

        findViewById<TextBorderView>(R.id.btn_commit).setOnClickListener(this)

        val editText : EditText = findViewById<EditText>(R.id.et_my_judge)
        // Every edit runs the check again, so the button follows the text even when the text is
        // pasted in or deleted.
        editText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable?) {
                // With non-empty text the button is enabled and turned blue; clearing the text
                // disables it and turns it gray.
                if(StringUtils.isNotEmpty(editable.toString())){
                     findViewById<TextBorderView>(R.id.btn_commit).isEnabled = true
                    findViewById<TextBorderView>(R.id.btn_commit).setBackgroundColor(
                            ContextCompat.getColor(this@FeedbackActivityKT, R.color.button_click_blue))
                    // The counter shows the current length over a fixed 200, e.g. typing "abc"
                    // gives "3/200"; nothing here stops input past 200.
                    findViewById<TextView>(R.id.tv_size).text = "${editable.toString().length}/200"
                }else{

                    findViewById<TextBorderView>(R.id.btn_commit).isEnabled = false
                    findViewById<TextBorderView>(R.id.btn_commit).setBackgroundColor(
                            ContextCompat.getColor(this@FeedbackActivityKT, R.color.button_unable_gray))
                    findViewById<TextView>(R.id.tv_size).text = "0/200"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {   }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {   }
        } )

    }

    @Instrumented
    override fun onClick(view: View) {
        VdsAgent.onClick(this, view)
        when (view.id) {
            R.id.toolbar_iv_left -> finish()
            // The typed text is never read; tapping commit just finishes the activity.
            R.id.btn_commit -> finish()



        }
    }
}
