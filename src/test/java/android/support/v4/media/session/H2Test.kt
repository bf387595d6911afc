/* h_2's kinds as callers use them: transports, store state, construct, tasks, routes, profile install, keyboard, menus. */
package android.support.v4.media.session

import android.app.Activity
import android.content.*
import android.net.NetworkCapabilities as NC
import android.os.Looper
import android.view.*
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.*
import androidx.profileinstaller.ProfileInstallReceiver as PIR
import com.google.android.gms.tasks.Task
import menu.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem as Item
import store.*
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlin.coroutines.*

@RunWith(RobolectricTestRunner::class)
class H2Test {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    // Advances the main looper's clock by ms and runs every task due by then. The default of 0
    // runs only tasks that are already due, which is enough for plain posts but not for delayed
    // hovers.
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    // Builds capabilities that have the given transports plus INTERNET, and joins the labels that
    // connectionTypes returns with ", ".
    private fun net(vararg t: Int) = h_2.connectionTypes(NC.Builder().apply { t.forEach { addTransportType(it) } }
        .addCapability(NC.NET_CAPABILITY_INTERNET).build()).joinToString()
    // Yields null unless the current value is a DataState, so checking a FinalState or ErrorState
    // here gives null instead of throwing.
    private fun h_2.v() = (getCurrentValue() as? DataState)?.value
    // Must stay a public JvmField: getField("set") reads its generic type EnumSet<TimeUnit> by
    // reflection, and H2Test::set serves as the KProperty argument for getValue.
    @JvmField var set: EnumSet<TimeUnit>? = null

    @Test fun adapters() {
        // The labels do not follow the order the transports were added: VPN+WIFI gives "wifi,
        // vpn". Cellular shows as "mobile" and USB as "other".
        assertEquals("wifi, vpn|vpn, mobile|other", listOf(net(NC.TRANSPORT_VPN, NC.TRANSPORT_WIFI),
            net(NC.TRANSPORT_CELLULAR, NC.TRANSPORT_VPN), net(NC.TRANSPORT_USB)).joinToString("|"))
        assertEquals(listOf("none"), h_2.connectionTypes(null))

        val s = h_2(19); val e = h_2(19)
        // The priorities are 3, 5, 5, 4. "c" stays: it outranks "a", the later "b" only ties it,
        // and "d" is lower, so an equal or lower priority never replaces the held value.
        for ((v, n) in listOf("a" to 3, "c" to 5, "b" to 5, "d" to 4)) s.updateState(DataState(v, n))
        assertEquals("c", s.v())
        // Once a FinalState is held, even a priority-9 DataState is ignored.
        val fin = FinalState(Exception()); s.updateState(fin); s.updateState(DataState(0, 9)); assertSame(fin, s.getCurrentValue())
        // An ErrorState of priority 7 does not block a later DataState of priority 1.
        e.updateState(ErrorState(Exception(), 7)); e.updateState(DataState(1, 1)); assertEquals(1, e.v())

        assertTrue(h_2(4, StringBuilder::class.java.getDeclaredConstructor()).construct() is StringBuilder)
        // With the field's generic type, construct() yields an empty EnumSet of TimeUnit. The raw
        // EnumSet class on the next line has no element type, so it throws instead.
        assertEquals(EnumSet.noneOf(TimeUnit::class.java), h_2(5, javaClass.getField("set").genericType).construct())
        assertThrows(exceptions.JsonSetupException::class.java) { h_2(5, EnumSet::class.java).construct() }

        val got = ArrayList<Any?>()
        // Each pair builds one fake Task. When a Task has both an exception and the cancelled
        // flag, the exception is what reaches the continuation; cancelled alone arrives as a
        // CancellationException.
        for ((ex, cancel) in listOf(null to false, IllegalStateException() to true, null to true))
            h_2(6, tasks.TaskContinuation(Continuation(EmptyCoroutineContext) { got += it.getOrElse { t -> t.javaClass.simpleName } }))
                .onComplete(object : Task<Any?>() { override val exception = ex; override val isCanceled = cancel; override val result = 1 })
        assertEquals(listOf(1, "IllegalStateException", "CancellationException"), got)

        // Null control categories give the shared EMPTY selector. A list is stored in the bundle
        // under "controlCategories".
        assertSame(routing.RouteSelector.EMPTY, h_2(8, null).buildRouteSelector())
        assertEquals(listOf("a"), h_2(8, arrayListOf("a")).buildRouteSelector().bundle.getStringArrayList("controlCategories"))
        assertEquals("ProviderMetadata{ componentName=a/.B } NotNullProperty(value=1.5) NotNullProperty(value not initialized yet)",
            "${h_2(2, ComponentName("a", "a.B"))} ${h_2(24, 1.5f)} ${h_2(24, null)}")
        val x = H2Test::set; assertEquals(1.5f, h_2(24, 1.5f).getValue(null, x))
        // With nothing stored, getValue throws, and the message names the property it was asked
        // for.
        assertEquals("Property set should be initialized before get.", runCatching { h_2(24, null).getValue(null, x) }.exceptionOrNull()?.message)
    }

    @Test fun profileInstallAndKeyboard() {
        ctx.registerReceiver(PIR(), IntentFilter(PIR.ACTION_INSTALL_PROFILE), Context.RECEIVER_EXPORTED)
        var code = -1
        ctx.sendOrderedBroadcast(Intent(PIR.ACTION_INSTALL_PROFILE), null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { code = resultCode } }, null, 0, null, null)
        idle(); assertEquals(6, code)   // no profile asset

        val ac = Robolectric.buildActivity(Activity::class.java).create().start().resume().visible()
        val edit = EditText(ac.get()); ac.get().setContentView(edit); idle()
        val imm = shadowOf(ctx.getSystemService(InputMethodManager::class.java))
        val k = h_2(9, edit); k.requestFocusSafely(); idle()
        assertTrue(edit.isFocused); assertFalse(imm.isSoftInputVisible)   // no window focus: nothing posted
        // Once the window has focus, the same request shows the soft input, but only after the
        // looper runs the posted step.
        ac.windowFocusChanged(true); k.requestFocusSafely(); idle(); assertTrue(imm.isSoftInputVisible)
        // Hiding takes effect at once, with no idle needed.
        k.hideKeyboard(); assertFalse(imm.isSoftInputVisible)
    }

    @Test fun menuCallbacks() {
        val popup = CascadingPopup(); val (a, b, c) = List(3) { MenuModel().also(popup::show) }
        fun shown() = popup.shownMenus.map { it.menu }
        val sub = SubMenuModel(b, Item()); val item = MenuItemModel(subMenu = sub); val h = h_2(3, popup)
        // The hover handler needs the looper to run out the 250 ms before the shown menus can be
        // checked.
        h.onHoverEnter(b, item); h.onHoverEnter(a, item); h.onHoverExit(a, Item()); idle(250)
        assertEquals(listOf(a, b, c), shown())   // enter clears all, exit its own
        // At 150 ms the submenu is not open yet. By 250 ms, c (the menu after b) has been replaced
        // by sub, so the open delay is over 150 ms and at most 250 ms.
        h.onHoverEnter(b, item); idle(150); assertEquals(listOf(a, b, c), shown()); idle(100)
        assertEquals(listOf(a, b, sub), shown())

        val amv = ActionMenuView(ctx); val log = ArrayList<Any>()
        amv.menuBuilderCallback = object : MenuCallback {
            override fun onMenuItemSelected(menu: MenuModel, menuItem: MenuItem) = false
            override fun onMenuModeChange(menu: MenuModel) { log += menu } }
        h_2(5, amv).onMenuModeChange(a)
        // The toolbar's menu provider accepts only item id 1, so Item(1) is handled there and logs
        // nothing.
        val tb = Toolbar(ctx); amv.onMenuItemClickListener = widget.ToolbarClickHandler(tb); tb.menuHostHelper.providers += { it.itemId == 1 }
        assertTrue(h_2(5, amv).onMenuItemSelected(a, Item(1)))
        // The Window.Callback proxy logs its first argument and returns true. Item(2) is refused
        // by the provider and falls through to this bridge, which adds the 0 the final log
        // expects.
        tb.onMenuItemClickListener = appbar.ToolbarMenuBridge(appbar.ToolbarMenuBridge.Host(java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(Window.Callback::class.java)) { _, _, args -> log += args[0]; true } as Window.Callback))
        assertTrue(h_2(5, amv).onMenuItemSelected(a, Item(2)))

        val root = MenuModel()
        fun cb(tag: String) = object : PresenterCallback {
            override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) { log += "$tag $allMenusAreClosing" }
            override fun onOpenSubMenu(subMenu: MenuModel): Boolean { log += "open"; return true } }
        root.presenters += cb("root")
        val p = widget.OverflowPresenter(cb("cb")).apply { initForMenu(root) }
        val s2 = SubMenuModel(SubMenuModel(root, Item()), Item())   // closes its root first
        // Closing s2 first tells the root's presenters with false, then this presenter's callback
        // with true. Closing root reaches only the callback.
        h_2(7, p).onCloseMenu(s2, true); h_2(7, p).onCloseMenu(root, true)
        // Only a submenu is opened (logging "open"). Passing the root returns false and logs
        // nothing.
        assertTrue(h_2(7, p).onOpenSubMenu(s2)); assertFalse(h_2(7, p).onOpenSubMenu(root))
        assertEquals(listOf(a, 0, "root false", "cb true", "cb true", "open"), log)
    }
}
