/*
 * Builds the launcher and then the wrapper from the intent the launcher recorded, idles the main
 * looper, draws the window's decor view into a bitmap and writes it as PNG. The output goes to the
 * target directory relative to the working directory, which must already exist, since
 * FileOutputStream does not create it. The printed texts come only from the fragment container.
 */
package com.nicogamer.apliarte;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrorio.baseproject.gui.activities.Main_wrapperActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Dtest=AppStart): Robolectric plays the host. It starts the launcher,
 * follows the activity that it starts, saves the screen to target/app-start.png and prints the
 * toolbar title and the texts on screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Under Robolectric, startActivity only records the intent, so the wrapper is built here
        // from that intent, which keeps its loadPage extra.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Main_wrapperActivity activity = Robolectric.buildActivity(Main_wrapperActivity.class, next).setup().get();
        // Idling runs the posted work, such as fragment transactions, so the page is in place
        // before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size under the configured screen qualifiers;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        // Only the fragment container is searched, so toolbar and drawer texts are not printed.
        printTexts(activity.findViewById(R.id.fragment_content));
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so text views inside a hidden group are visited but not
        // printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Text on screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
