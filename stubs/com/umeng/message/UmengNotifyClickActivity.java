// Stand-in for Umeng push (a cloud service): the screen a vendor's offline push opens; it hands the
// vendor's payload (the launch extra "extras", "vivo_payload", "key_message" or "meizu_payload") to
// onMessage as the intent's "body".
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        for (String key : new String[]{"extras", "vivo_payload", "key_message", "meizu_payload"}) {
            if (intent.hasExtra(key)) {
                intent.putExtra("body", intent.getStringExtra(key));
            }
        }
        onMessage(intent);
    }

    public void onMessage(Intent intent) {
    }
}
