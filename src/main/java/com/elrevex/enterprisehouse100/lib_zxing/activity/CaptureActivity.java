/*
 * Inflates the capture layout. The back icon finishes without setting a result, and the confirm
 * button checks the typed text before returning it.
 */
package com.elrevex.enterprisehouse100.lib_zxing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.elrevex.enterprisehouse100.R;

/**
 * 扫码页。摄像头扫码在这里不可用，二维码的内容由用户输入；确定后以 RESULT_OK 返回，
 * extra "result_string" 为二维码内容。
 */
public class CaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        final EditText resultEdit = findViewById(R.id.capture_et_result);
        findViewById(R.id.capture_iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.capture_tv_sure).setOnClickListener(v -> {
            // The text is trimmed, so input made only of spaces is rejected just like empty input.
            String result = resultEdit.getText().toString().trim();
            if (result.length() == 0) {
                Toast.makeText(this, "请输入二维码内容", Toast.LENGTH_SHORT).show();
                return;
            }
            // The caller reads the text from extra result_string; leaving by back sets no result,
            // which Android reports to the caller as RESULT_CANCELED.
            setResult(RESULT_OK, new Intent().putExtra("result_string", result));
            finish();
        });
    }
}
