/*
 * Bundles many small adapters into one class: the kind set by each constructor decides what
 * delegate holds. Each method casts delegate to the one type it needs, so it only works on an
 * instance built for the matching kind and fails at the cast otherwise. updateState and
 * getCurrentValue share a MutableValue, and the menu callbacks act on a popup, overflow presenter
 * or action menu view. The rest adapt profile-install results, reflective construction, task
 * completion, keyboard focus and network transports.
 */
package android.support.v4.media.session

import android.content.ClipDescription
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.f0_2
import androidx.profileinstaller.ProfileInstallReceiver

import appbar.ToolbarMenuBridge

import clip.ContentInfoHolder

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import common.InstanceFactory
import common.SharedState

import diagnostics.InstallDiagnostics

import errors.Failures

import exceptions.JsonSetupException
import exceptions.ReflectionErrors

import flow.MutableValue

import inputcontent.ContentInfoApi25

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import keyboard.KeyboardControl

import kotlin.Result
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.PresenterCallback
import menu.SubMenuModel

import routing.PendingAction
import routing.RouteSelector

import store.DataState
import store.ErrorState
import store.FinalState
import store.StoreState
import store.UninitializedState

import symbols.Symbols

import tasks.TaskContinuation

import textview.TextViewHelper

import widget.MenuHoverListener
import widget.OverflowPresenter
import widget.SelectionListener
import widget.ToolbarClickHandler

open class h_2(val kind: Int, var delegate: Any?) : InstanceFactory, InstallDiagnostics, OnCompleteListener<Any?>, MenuHoverListener, PresenterCallback, MenuCallback, SelectionListener, ReadOnlyProperty<Any?, Any?> {
    /**
     * Kind 0 holds a MediaControllerImplApi29 from API 29 (Q) on and a MediaControllerImpl before
     * that, both built from the context and session.impl.token.
     */
    constructor(context: Context, session: MediaSessionCompat) : this(0, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaControllerImplApi29(context, session.impl.token) else MediaControllerImpl(context, session.impl.token)) {
        ConcurrentHashMap<Any, Any>()
    }
    /**
     * delegate starts null here; it is a var and may be set later.
     */
    constructor(kind: Int, z: Boolean) : this(kind, null)
    /**
     * Kind 19 holds a MutableValue starting at UninitializedState, which updateState and
     * getCurrentValue need. Every other kind gets an AtomicInteger at 0.
     */
    constructor(kind: Int) : this(kind, if (kind == 19) {
        MutableValue(UninitializedState.instance)
    } else {
        AtomicInteger(0)
    })
    constructor(initial: Boolean) : this(25, AtomicBoolean(initial))
    /**
     * From API 30 the delegate is a KeyboardControl with the view set. Earlier it is a nested kind
     * 9 h_2 whose delegate is the view itself, so hideKeyboard and requestFocusSafely work on that
     * inner object.
     */
    constructor(view: View) : this(10, keyboardFor(view))
    constructor(view: TextView) : this(29, TextViewHelper(view))
    constructor(editText: EditText) : this(28, SharedState(editText))
    /**
     * From API 25 (N_MR1) the delegate is a ContentInfoApi25; older versions use a
     * ContentInfoHolder.
     */
    constructor(uri: Uri, description: ClipDescription, linkUri: Uri?) : this(13, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        ContentInfoApi25(uri, description, linkUri)
    } else {
        ContentInfoHolder(uri, description, linkUri, 8)
    })

    companion object {
        /**
         * The kind 10 delegate for view, built here rather than inside the constructor call:
         * Robolectric's class instrumenter takes an h_2 built before this(...) for the delegating
         * call and cannot load the class.
         */
        private fun keyboardFor(view: View): Any = if (Build.VERSION.SDK_INT >= 30) {
            KeyboardControl(9, view).apply {
                this.view = view
            }
        } else {
            h_2(9, view)
        }

        /** Lists the transports of a network with internet capability, or "none". */
        @JvmStatic
        fun connectionTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            val list = ArrayList<String>()
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // Wi-Fi and Wi-Fi Aware share one "wifi" entry. Entries keep this fixed order, so
                // a network with VPN and cellular transports yields [vpn, mobile].
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    list.add("wifi")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    list.add("ethernet")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    list.add("vpn")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    list.add("mobile")
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    list.add("bluetooth")
                }
                // An internet-capable network with none of the checked transports is reported as
                // [other].
                if (list.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    list.add("other")
                }
                if (list.isEmpty()) {
                    list.add("none")
                }
                return list
            }
            // Null capabilities, or no internet capability, give [none].
            list.add("none")
            return list
        }
    }

    fun hideKeyboard() {
        // Does nothing when delegate is null; otherwise hides the keyboard for the view's window
        // with flags 0.
        val view = delegate as View? ?: return
        (view.context.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun requestFocusSafely() {
        val view = delegate as View? ?: return
        // A text editor, or a view in edit mode, takes focus itself. Any other view uses whatever
        // view in its root already has focus, and falls back to the root's content view when none
        // does.
        val focusedView = if (view.isInEditMode || view.onCheckIsTextEditor()) {
            view.requestFocus()

            view
        } else {
            view.rootView.findFocus()
        } ?: view.rootView.findViewById<View>(android.R.id.content)

        // Posts only when the chosen view's window has focus; otherwise nothing happens.
        if (focusedView != null && focusedView.hasWindowFocus()) {
            focusedView.post(f0_2(11, focusedView))
        }
    }

    /**
     * Merges b into the current state. An error or uninitialized state is replaced by b, and a
     * final state is never replaced. A data state keeps the higher version: with current at 3, b
     * at 5 is stored, while b at 3 keeps current. A null or other current value throws
     * NoWhenBranchMatchedException.
     */
    fun updateState(b: StoreState) {
        val s = delegate as MutableValue

        // Retries until the merged state is stored without a concurrent change.
        while (true) {
            val oldValue = MutableValue.stateUpdater.get(s)
            val currentValue = (if (oldValue === Symbols.NULL_VALUE) null else oldValue) as StoreState?
            val merged = when {
                currentValue is ErrorState || currentValue == UninitializedState.instance -> b
                currentValue is DataState -> if (b.version > currentValue.version) {
                    b
                } else {
                    currentValue
                }
                currentValue is FinalState -> currentValue
                else -> throw NoWhenBranchMatchedException()
            }

            // Null is written back as Symbols.NULL_VALUE, so the expected and new values have the
            // same form as the value read from stateUpdater.
            val expected = oldValue ?: Symbols.NULL_VALUE
            val newValue: Any = merged ?: Symbols.NULL_VALUE
            if (s.compareAndSet(expected, newValue)) {
                return
            }
        }
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResult(code: Int, profile: Any?) {
        // Code 9 and any unlisted code give an empty message.
        val result = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Codes 6, 7 and 8 are logged at error level with profile cast to Throwable, and the rest
        // at debug. Every code then goes to the ProfileInstallReceiver.
        if (code == 7 || code == 8 || code == 6) {
            Log.e("ProfileInstaller", result, profile as Throwable?)
        } else {
            Log.d("ProfileInstaller", result)
        }
        (delegate as ProfileInstallReceiver).setResultCode(code)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        // Returns a stored Float as is. When delegate is null, error throws IllegalStateException
        // with "Property <name> should be initialized before get.".
        val value = delegate as Float?
        if (value != null) {
            return value
        }
        error("Property " + property.name + " should be initialized before get.")
        return null
    }

    override fun onStateChanged(reason: Int) {}

    override fun onSelected(reason: Int) {}

    override fun construct(): Any? {
        return when (kind) {
            // Kind 4 calls the stored no-arg Constructor. An IllegalAccessException goes to
            // ReflectionErrors.illegalAccess and gives null if that returns. An
            // InstantiationException is rethrown as RuntimeException, and an
            // InvocationTargetException hands its cause to Failures.invocationFailed.
            4 -> {
                val constructor = delegate as Constructor<*>

                try {
                    constructor.newInstance()
                } catch (e: IllegalAccessException) {
                    ReflectionErrors.illegalAccess(e)
                    null
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke $constructor with no args", e)
                } catch (e: InvocationTargetException) {
                    Failures.invocationFailed("Failed to invoke $constructor with no args", e.targetException)
                    null
                }
            }
            else -> {
                // Other kinds expect a parameterized type such as EnumSet<Color> and return an
                // empty EnumSet of Color. A raw type, or a first argument that is not a Class such
                // as a wildcard, throws JsonSetupException.
                val type = delegate as Type

                if (type !is ParameterizedType) {
                    throw JsonSetupException("Invalid EnumSet type: $type")
                }

                val elementType = type.actualTypeArguments[0]

                if (elementType !is Class<*>) {
                    throw JsonSetupException("Invalid EnumSet type: $type")
                }

                EnumSet.noneOf(elementType as Class<Nothing>)
            }
        }
    }

    override fun onScrolled(level: Int, average: Float) {}

    override fun onHoverEnter(menu: MenuModel, item: MenuItemModel) {
        val popup = delegate as CascadingPopup
        val handler = popup.handler
        // Clears every pending callback, not only this menu's, so an action queued by an earlier
        // hover is cancelled.
        handler.removeCallbacksAndMessages(null)
        val shownMenus = popup.shownMenus
        val shownCount = shownMenus.size

        var hoveredIndex = -1

        // Looks up the hovered menu by identity among the shown menus; if it is not shown, nothing
        // is scheduled.
        for (i in 0 until shownCount) {
            if (menu === shownMenus[i].menu) {
                hoveredIndex = i
                break
            }
        }

        if (hoveredIndex == -1) {
            return
        }

        // Passes the menu shown after it: with shown menus [A, B, C], hovering B passes C and
        // hovering C passes null.
        val nextMenu = if (hoveredIndex + 1 < shownMenus.size) {
            shownMenus[hoveredIndex + 1]
        } else {
            null
        }

        // Posted 200 ms ahead with menu as the token, which is what onHoverExit removes.
        handler.postAtTime(PendingAction(this, nextMenu, item, menu, 2), menu, SystemClock.uptimeMillis() + 200L)
    }

    fun getCurrentValue(): StoreState? {
        // Reads the same MutableValue as updateState without changing it, so it needs kind 19.
        val currentState = MutableValue.stateUpdater.get(delegate as MutableValue)
        return (if (currentState === Symbols.NULL_VALUE) null else currentState) as StoreState?
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 2 prints the component in short form; kind 24 shows the Float or notes that it
            // is unset.
            2 -> "ProviderMetadata{ componentName=${(delegate as ComponentName).flattenToShortString()} }"
            24 -> {
                "NotNullProperty(${if ((delegate as Float?) != null) "value=${delegate as Float?}" else "value not initialized yet"})"
            }
            else -> super.toString()
        }
    }

    override fun onComplete(task: Task<Any?>) {
        val continuation = delegate as TaskContinuation

        // An exception wins over cancellation and resumes with failure. Only a cancelled task
        // without one calls cancel(null), and otherwise the task's result resumes the
        // continuation.
        val exception = task.exception

        if (exception == null) {
            if (task.isCanceled) {
                continuation.cancel(null)
            } else {
                continuation.resumeWith(Result.success(task.result as Any?))
            }
        } else {
            continuation.resumeWith(Result.failure(exception))
        }
    }

    override fun onHoverExit(menu: MenuModel, menuItem: MenuItem) {
        val popup = delegate as CascadingPopup
        // Cancels only the actions that onHoverEnter posted with this menu as token.
        popup.handler.removeCallbacksAndMessages(menu)
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val actionMenuView = delegate as ActionMenuView
        // Forwards the mode change only when actionMenuView.menuBuilderCallback is non-null.
        val menuBuilderCallback = actionMenuView.menuBuilderCallback

        menuBuilderCallback?.onMenuModeChange(menu)
    }

    override fun onMenuItemSelected(menu: MenuModel, menuItem: MenuItem): Boolean {
        // Returns false when the view's onMenuItemClickListener is null. Otherwise it returns true
        // if the toolbar's menuHostHelper accepts the item. Failing that, the host window callback
        // decides, as an options-panel selection, when the toolbar's onMenuItemClickListener is
        // set; when it is not set the result is false.
        val clickListener = (delegate as ActionMenuView).onMenuItemClickListener

        if (clickListener != null) {
            val toolbar: Toolbar = (clickListener as ToolbarClickHandler).toolbar
            val handled = if (toolbar.menuHostHelper.onMenuItemSelected(menuItem)) {
                true
            } else {
                val listener = toolbar.onMenuItemClickListener
                if (listener != null) (listener as ToolbarMenuBridge).host.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem) else false
            }
            if (handled) {
                return true
            }
        }
        return false
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        // A submenu first closes its parent's root menu with false. The OverflowPresenter's
        // callback, if any, is then told about the original menu.
        if (menu is SubMenuModel)
            menu.parentMenu.rootMenu().close(false)
        (delegate as OverflowPresenter).presenterCallback?.onCloseMenu(menu, allMenusAreClosing)
    }

    override fun onOpenSubMenu(subMenu: MenuModel): Boolean {
        val callback = (delegate as OverflowPresenter)

        // The presenter's own menu is never forwarded. Any other menu must be a SubMenuModel with
        // a non-null menuItem, or the cast or !! throws, and the result is false when there is no
        // callback.
        if (subMenu !== callback.menu) {
            subMenu as SubMenuModel
            subMenu.menuItem!!
            return callback.presenterCallback?.onOpenSubMenu(subMenu) ?: false
        }
        else return false
    }

    fun buildRouteSelector(): RouteSelector {
        // A null list gives RouteSelector.EMPTY. Otherwise the list is put in the bundle under
        // "controlCategories" and also passed to RouteSelector directly.
        return if (delegate as ArrayList<String?>? != null) {
            RouteSelector(
                Bundle().apply {
                    putStringArrayList("controlCategories", delegate as ArrayList<String>)
                },
                delegate as ArrayList<String>
            )
        } else {
            RouteSelector.EMPTY
        }
    }
}
