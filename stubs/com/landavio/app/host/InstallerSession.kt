/*
 * System installer stand-in (not part of the app): for the host launcher, a committed install
 * session installs at once, and the installer answers the session's status receiver as Android
 * does after a successful install (STATUS_SUCCESS with its message, the session id and the
 * package name). It then notes the installed package for the host launcher, which plays Android's
 * replacement of the app.
 * Robolectric's own session would answer without any of these extras.
 */
package com.landavio.app.host

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val sessionId = ReflectionHelpers.getField<Int>(this, "sessionId")
        val packageName = app.packageManager.packageInstaller.getSessionInfo(sessionId)?.appPackageName
        println("HOST the installer installed session $sessionId ($packageName)")
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED")
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
        statusReceiver.sendIntent(app, 0, result, null, null)
        // After the status broadcast has been delivered on the main looper.
        Handler(Looper.getMainLooper()).post { installed = packageName }
    }

    companion object {
        /** The package that the last committed session installed, until the host has replaced it. */
        @Volatile var installed: String? = null
    }
}
