/*
 * Base for Robolectric UI tests that drive MainActivity through a Compose test rule against
 * StubBackend. Each test registers its own snapshot write observer before it runs and disposes of
 * it afterwards. Every wait goes through waitFor, which advances the paused main looper and moves
 * window focus to the newest window on each poll. Helpers built on it fill the login form, open
 * the drawer, register a speech recognition service and answer the system permission dialog.
 */
package com.fenvovel.ai

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvovel.stub.StubBackend
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import android.view.WindowManagerGlobal
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** MainActivity under Robolectric, talking to the stand-in backend of stubs/. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    companion object {
        /**
         * Runs once when the class is initialized, before any rule launches the activity, so the
         * backend can be reached from the first test on.
         */
        init {
            StubBackend.ensureStarted()
        }

        /** The extras of the system's permission dialog, its request and its answer. */
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    /** Effects and rememberCoroutineScope run on the main thread, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private var snapshotWrites: ObserverHandle? = null

    /** Compose's own global snapshot observer runs only on the first test's looper: one for each test. */
    @Before
    fun observeSnapshotWrites() {
        val main = Handler(Looper.getMainLooper())
        // Every snapshot write, from any thread, posts an apply notification to the main looper,
        // so state changed from the test thread leads to recomposition once the looper is
        // advanced.
        snapshotWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    @After
    fun stopObservingSnapshotWrites() {
        // Disposing keeps observers from piling up across tests in the same process.
        snapshotWrites?.dispose()
    }

    /** Waits in real time for replies from the stand-in while the app's clock runs on (polls, delays). */
    fun waitFor(timeoutMs: Long = 15_000, advanceMs: Long = 100, condition: () -> Boolean) {
        // waitUntil polls in real time, and each poll first runs the main looper forward by
        // advanceMs of simulated time, by default 100ms per poll for up to 15s of real time, so
        // timers and coroutine delays in the app fire between checks.
        compose.waitUntil(timeoutMs) {
            ShadowLooper.idleMainLooper(advanceMs, TimeUnit.MILLISECONDS)
            focusTopWindow()
            condition()
        }
    }

    /**
     * Robolectric gives a new window (dialog, menu) no focus, and compose tests see only focused ones:
     * the newest window of this activity gets it.
     */
    private fun focusTopWindow() {
        // Collects this activity's root views that are still attached, in the order
        // WindowManagerGlobal lists them, and treats the last one as the newest.
        val windows = WindowManagerGlobal.getInstance()
        val roots = windows.viewRootNames.map { windows.getRootView(it) }
            .filter { it.isAttachedToWindow && it.context.activity() === compose.activity }
        // Only roots whose focus differs from the wanted state are told of a change: the last one
        // gains focus and all others lose it, so repeated polls send nothing.
        roots.forEachIndexed { i, root ->
            if (root.hasWindowFocus() != (i == roots.lastIndex)) {
                Shadow.extract<ShadowViewRootImpl>(root.viewRootImpl).callWindowFocusChanged(i == roots.lastIndex)
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a non-wrapper context; the
     * Activity check ends the recursion, since an Activity is itself a ContextWrapper.
     */
    private fun Context.activity(): Context = if (this is ContextWrapper && this !is Activity) baseContext.activity() else this

    /** [advanceMs] 0 keeps the app's clock still, so a state that a poll ends stays in view. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000, advanceMs: Long = 100) = waitFor(timeoutMs, advanceMs) {
        // The unmerged tree is searched so that text inside a merged parent node still matches.
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only the latest toast is compared, by exact text.
     */
    fun waitForToast(text: String, timeoutMs: Long = 15_000) = waitFor(timeoutMs) { ShadowToast.getTextOfLatestToast() == text }

    /** The login form: account, password, the terms box when [agree], then 登录. */
    fun submitLogin(mobile: String = StubBackend.MOBILE, password: String = StubBackend.PASSWORD, agree: Boolean = true) {
        waitForText("欢迎回来")
        // The first two editable fields in tree order are taken as account and password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(mobile)
        fields[1].performTextInput(password)
        if (agree) {
            // the terms box is the one clickable node with neither text nor a description
            compose.onNode(termsBox).performClick()
        }
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
    }

    fun login() {
        submitLogin()
        // Login counts as done once the welcome text leaves the tree.
        waitFor { compose.onAllNodesWithText("欢迎回来").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
    }

    /** The screen's menu button (the first unlabelled clickable node, top left) opens the drawer. */
    fun openDrawer() {
        // Index 0 is the first unlabelled clickable node in tree order.
        compose.onAllNodes(unlabelledButton)[0].performClick()
        waitFor {
            // The drawer counts as open once a node with a pane title lies at or to the right of
            // the root's left edge; while closed it sits at negative x.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))
                .fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f }
        }
        // the advisors, once loaded, push the groups below them down: click nothing before that
        waitForText("锦囊AI「总裁决策官」")
    }

    /**
     * Excluding EditableText keeps text fields out of the match.
     */
    private val unlabelledButton = hasClickAction() and SemanticsMatcher("no text or description") {
        !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.ContentDescription) &&
            !it.config.contains(SemanticsProperties.EditableText)
    }

    /** A speech recognition service on the device, so that the screens create their SpeechRecognizer. */
    fun installSpeechService() {
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } }
        // Registering a resolver for the RecognitionService intent makes package queries for that
        // intent find one service.
        shadowOf(compose.activity.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
    }

    /** The user allows what the app's newest permission request asks for, in the system's dialog. */
    fun grantRequestedPermissions() {
        val activity = shadowOf(compose.activity)
        // the dialog is the last thing the app started: nothing ran ahead of the answer
        val dialog = activity.nextStartedActivityForResult?.intent
        // Fails the test unless the next started activity is the permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog?.action)
        val permissions = dialog!!.getStringArrayExtra(PERMISSION_NAMES)!!
        // Granting through the application's shadow makes later permission checks pass, and the
        // result delivered next carries one PERMISSION_GRANTED per requested name.
        shadowOf(compose.activity.application).grantPermissions(*permissions)
        val granted = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, granted))
        compose.waitForIdle()
    }

    /** On LoginScreen the terms box is the one clickable node with neither text nor a description. */
    val termsBox = unlabelledButton
}
