/*
 * Opens one page in OtherWebview the way the app does and reports the result on standard output:
 * the title bar text, the URL handed to the WebView and a PNG of the window. The Javadoc below
 * gives the command line; it asserts nothing.
 */
package com.quavoro.hui.t;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts OtherWebview as whatever shows a page does, with the url and name given on the command line:
 * mvn test -Dtest=OpenPage -Durl=https://example.org/ -Dname=HUI
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenPage {
    /**
     * Runs under native graphics mode so that drawing the decor view into the bitmap produces real
     * pixels.
     */
    @Test
    public void open() throws Exception {
        // Defaults apply when -Durl or -Dname is not given.
        OtherWebview activity = OtherWebviewTest.open(System.getProperty("url", "https://example.org/"),
                System.getProperty("name", "HUI"));
        System.out.println("title bar: " + ((TextView) OtherWebviewTest.titleBar(activity, R.id.titletxt)).getText());
        System.out.println("page: " + shadowOf(OtherWebviewTest.webview(activity)).getLastLoadedUrl());
        // The decor view already has a size because open() runs the activity through setup, which
        // lays it out.
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, so under Maven the image lands in the
        // module's target folder.
        try (FileOutputStream out = new FileOutputStream("target/OtherWebview.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/OtherWebview.png");
    }
}
