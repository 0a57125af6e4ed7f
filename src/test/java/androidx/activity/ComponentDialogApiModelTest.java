/*
 * Checks that each member of ComponentDialogApiModel.INSTANCE hands its arguments to the matching
 * Android call and returns what that call gives, using a Robolectric activity wherever a context
 * or dialog is needed. A second test pins down how the callback conversion treats arguments of the
 * wrong type and null.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentDialogApiModelTest {
    private final ComponentDialogApiModel api = ComponentDialogApiModel.INSTANCE;

    @Test
    public void eachMemberMakesThePlatformCallItNames() {
        // setup() takes the activity through create, start and resume, so the dialog built on it
        // has a live context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentDialog dialog = new ComponentDialog(activity);
        assertNotNull(api.getOnBackInvokedDispatcher(dialog));
        // assertSame, not just non-null: the member must return the dialog's own dispatcher, not
        // build a new one.
        assertSame(dialog.getOnBackInvokedDispatcher(), api.getOnBackInvokedDispatcher(dialog));

        Configuration configuration = new Configuration();
        api.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        api.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);

        Size size = new Size(640, 480);
        // The 640 by 480 size must come back unchanged from the configuration the member builds.
        assertEquals(size, api.createOutputConfiguration(size, SurfaceTexture.class).getConfiguredSize());

        assertEquals("clock-in", api.createShortcutInfoBuilder(activity, "clock-in").setShortLabel("Clock in").build().getId());

        Intent intent = new Intent("coza.taxidatasaver.tdsverified.START_LOCATION");
        assertSame(intent, api.createJobWorkItem(intent).getIntent());
    }

    @Test
    public void toOnBackInvokedCallbackOnlyPassesCallbacks() {
        OnBackInvokedCallback callback = () -> {};
        assertSame(callback, api.toOnBackInvokedCallback(callback));
        // A non-callback argument must fail with ClassCastException and null with
        // NullPointerException, so the member neither converts other types nor passes null
        // through.
        assertThrows(ClassCastException.class, () -> api.toOnBackInvokedCallback("not a callback"));
        assertThrows(NullPointerException.class, () -> api.toOnBackInvokedCallback(null));
    }
}
