/*
 * Starts the app as a launcher would and checks its first screen. The launcher activity is
 * resolved from the manifest and brought up in steps, so the loading dialog is seen both before
 * and after the rest of the lifecycle. The settled screen is then drawn into a PNG.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as a phone does, from the manifest's launcher entry, and pictures its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsRecorderOnceTheAdAnswers() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving MAIN and LAUNCHER reads the manifest, so the test follows wherever the
        // launcher entry points.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // Only create() runs here, so the loading dialog can be caught showing before start and
        // resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launch).create();
        Activity activity = controller.get();
        assertEquals(MainActivity.class, activity.getClass());

        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.start().postCreate(null).resume().visible();
        // After the remaining lifecycle steps and an idle looper, the dialog must be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_voice).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_list).getVisibility());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());

        View screen = activity.getWindow().getDecorView();
        // visible() attached and laid out the window, giving the decor view a size; createBitmap
        // rejects a zero width or height. NATIVE graphics makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream creates no folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
