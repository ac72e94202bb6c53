package com.example.prototype;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as Android's launcher would, against the stubs, prints the page View_UI
 * reached and saves a picture of the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().launch();
        // A page state of 0 means no page is shown yet, so the test waits for both the activity
        // and a page.
        host.settleUntil("the first page", () -> host.ui != null && host.ui.m_active_page_state != 0);
        System.out.println("View_UI page state: " + host.ui.m_active_page_state);

        // Real pixels need the NATIVE graphics mode set on the class. FileOutputStream fails if
        // target/ does not exist.
        View screen = host.ui.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }
}
