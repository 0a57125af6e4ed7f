/*
 * Exposes single calls into Android framework types through one object: each method reads a dialog
 * property, sets a field on an object the caller owns, casts a value, or builds a framework object
 * from the caller's arguments; the methods keep no state and need no call order.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogApiModel {
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    fun noOp() {}

    fun setColorMode(configuration: Configuration, colorMode: Int) {
        configuration.colorMode = colorMode
    }

    fun createOutputConfiguration(size: Size?, klass: Class<*>?): OutputConfiguration {
        return OutputConfiguration(size, klass)
    }

    fun setLayoutInDisplayCutoutMode(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int
    ) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    fun toOnBackInvokedCallback(any: Any?): OnBackInvokedCallback {
        // The unchecked cast throws instead of returning null when any is null or is not an
        // OnBackInvokedCallback.
        return any as OnBackInvokedCallback
    }

    /**
     * Nullable arguments go straight to the framework constructor, with no check here.
     */
    fun createShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    fun createJobWorkItem(intent: Intent?): JobWorkItem {
        return JobWorkItem(intent)
    }
}
