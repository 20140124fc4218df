/*
 * Runs MainActivity through its full lifecycle, rasterizes its decor view into a PNG and prints
 * the labels of its three buttons.
 */
package com.ralbelix.overlaycamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, with Robolectric as its host: the manifest's Application, then the
 * launcher activity. Draws its window into target/screens/main.png and prints its buttons.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup() laid it out; the NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // mkdirs returns false when the folder already exists; the result is ignored.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int id : new int[]{R.id.btnCameraPermission, R.id.btnOverdrawPermission, R.id.btnLicense}) {
            System.out.println("Button: " + ((Button) activity.findViewById(id)).getText());
        }
    }
}
