/*
 * The start command's launcher (not a test: only the "start" Maven profile runs it). It starts the
 * stand-in server of stubs/, points the JVM's HTTP and HTTPS proxies at it, launches the app's
 * launcher activity under Robolectric as a device would, saves target/start-screen.png and prints
 * the texts on the screen. The first start saves two cities, as a user would have added them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;

import standin.WeatherStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherStandIn server = new WeatherStandIn(Paths.get("stubs/cities.tsv"), 0);
        server.useAsProxy();
        Context app = RuntimeEnvironment.getApplication();
        if (!new File(app.getFilesDir(), "locations.txt").exists()) {
            try (FileOutputStream out = app.openFileOutput("locations.txt", Context.MODE_PRIVATE)) {
                out.write(("[{\"location\":\"2988507\",\"city\":\"Paris\",\"province\":\"Île-de-France\",\"country\":\"France\"},"
                        + "{\"location\":\"2643743\",\"city\":\"London\",\"province\":\"England\",\"country\":\"United Kingdom\"}]")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + launcher.getSimpleName() + " saved to target/start-screen.png; its texts:");
        printTexts(decor);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
