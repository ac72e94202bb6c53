package com.example.prototype;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.UI.View_UI;

/**
 * Launcher and block screen entry: starts CoreService, opens View_UI with this intent's extras
 * (such as "block_reason_id") and finishes.
 */
public class StarterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The GUI is opened here, so the service is asked not to open it as well.
        Intent service_intent = new Intent(this, CoreService.class);
        service_intent.putExtra("start_GUI", false);
        startService(service_intent);

        Intent activity_intent = new Intent(this, View_UI.class);
        // Copies every extra of the launching intent, so values such as block_reason_id reach
        // View_UI.
        activity_intent.putExtras(getIntent());
        startActivity(activity_intent);

        // Finishes at once, so this activity never shows a screen of its own or stays in the back
        // stack.
        finish();
    }
}
