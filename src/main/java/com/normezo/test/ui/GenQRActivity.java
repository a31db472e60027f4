/*
 * Shows a string from the starting intent as either a QR code or a Code 128 barcode, with colons
 * removed, and prints the same text beneath it; the exit button finishes the screen.
 */
package com.normezo.test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.zxing.CreateQRImageTest;

public class GenQRActivity extends Activity {
    /**
     * Extra names the caller uses to pass the string to encode and the code type.
     */
    public static String REF_QR = "REF_QR";
    public static String CODE_TYPE = "CODE_TYPE";
    
    public static final int CODE_QR = 0;
    public static final int CODE_128 = 1; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gen_qr_activity);
        
        ImageView imageView = (ImageView) findViewById(R.id.qr_image);
        
        int qrSize = getResources().getDimensionPixelSize(R.dimen.gen_qr_size);
        // Both sizes read the same dimension, so the barcode is drawn with equal values for its
        // two size arguments.
        int code128Height = getResources().getDimensionPixelSize(R.dimen.gen_qr_size);
        
        TextView address = (TextView) findViewById(R.id.barcode_txt);
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(REF_QR);
            // Colons are stripped before both display and encoding, so a value like 12:34:56 is
            // shown and encoded as 123456.
            url = url.replace(":", "");
            address.setText(url);
            // A missing type means a QR code; any value other than the two constants draws
            // nothing.
            int type = intent.getIntExtra(CODE_TYPE, CODE_QR);
            if (type == CODE_128) {
                CreateQRImageTest.createBarCodeImage(url,
                        imageView, code128Height, qrSize);
            } else if (type == CODE_QR){
                CreateQRImageTest.createQRImage(url,
                        imageView, qrSize);
            }
        }
        
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
