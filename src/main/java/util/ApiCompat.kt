/*
 * Wraps single platform and JDK calls as top-level functions: most forward their arguments to one
 * constructor, getter, setter or method and return its result unchanged, while noOp does nothing.
 * The functions hold no shared state, so they can be called in any order.
 */
package util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import android.window.SplashScreen
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import org.appcelerator.titanium.TiApplication
import org.appcelerator.titanium.TiRootActivity

/**
 * The flags are passed through unchanged, and the returned Intent is whatever the platform call
 * gives back, which may be null.
 */
fun registerReceiver(application: TiApplication, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? {
    return application.registerReceiver(receiver, filter, flags)
}

fun getSplashScreen(activity: TiRootActivity): SplashScreen {
    return activity.splashScreen
}

fun noOp() = Unit

fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
    return FileSystemException(file, other, reason)
}

fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
    return NoSuchFileException(file, other, reason)
}

fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
    return StringJoiner(delimiter, prefix, suffix)
}

/**
 * Mutates the caller's params object in place and returns nothing.
 */
fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
}

/**
 * The future starts incomplete; whoever holds it must complete it.
 */
fun newCompletableFuture(): CompletableFuture<Any?> {
    return CompletableFuture<Any?>()
}
