/*
 * Robolectric tests of the screens: the launcher's timed hand-off, blocking by language or SIM
 * country, the main screen's toolbar, drawer and connect button, the server picker, the ad screen
 * and the VPN consent flow. Geolocation answers come from a GeoIpServer reached through the
 * http.proxyHost and http.proxyPort properties, and each started activity is opened by hand from
 * the intent it leaves behind. Several tests set static state in MySSProfile, ProxyConfig and
 * ShadowVpnService before use.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.vm.shadowsocks.Await;
import com.vm.shadowsocks.MySSProfile;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.core.ProxyConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.Collections;

import freegeoip.GeoIpServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private GeoIpServer geo;

    /** The main screen, with the geolocation stand-in placing this machine in a country. */
    private MyMainActivity mainScreenIn(String code, String name) throws Exception {
        // Maps the loopback address to a country code and name.
        geo = new GeoIpServer(Collections.singletonMap("127.0.0.1", new String[]{code, name}));
        // The standard Java proxy properties send plain HTTP requests through the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(geo.getPort()));
        // The properties are set before the activity exists.
        return Robolectric.setupActivity(MyMainActivity.class);
    }

    @After
    public void tearDown() {
        // Clearing the host alone is enough, since Java uses the port property only with a host.
        System.clearProperty("http.proxyHost");
        if (geo != null)
            geo.stop();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that an intent names, as Android would. */
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // Unchecked cast: the caller's T must match the class the intent names.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static MenuItem menuItem(Activity main, int id) {
        // Runs pending main-thread work before looking up the toolbar item.
        idle(0);
        return ((Toolbar) main.findViewById(R.id.tl_custom)).getMenu().findItem(id);
    }

    @Test
    public void launcherOpensMainScreenAfterFourSeconds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Time is measured from before the launch, so the idles land at 3.9 s and then 4.1 s after
        // it.
        long start = SystemClock.uptimeMillis();
        // The package manager's launch intent names the launcher activity.
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle(start + 3900 - SystemClock.uptimeMillis());
        // At 3.9 s nothing has started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(200);
        // By 4.1 s the main screen has been requested and the launcher is finishing.
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        assertTrue(main instanceof MyMainActivity && splash.isFinishing());
    }

    private static void assertRegionBlocked() {
        // The launcher shows a dialog at once, starts nothing even after ten seconds, and finishes
        // only when the positive button is pressed.
        FirstActivity splash = Robolectric.setupActivity(FirstActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle(10000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void chineseLanguageIsBlocked() {
        // The zh qualifier sets the locale's language.
        RuntimeEnvironment.setQualifiers("zh");
        assertRegionBlocked();
    }

    @Test
    public void chineseSimIsBlocked() {
        // The SIM country is set through the shadowed telephony service.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        assertRegionBlocked();
    }

    @Test
    public void mainScreenComesUpWithDrawerAndConnect() throws Exception {
        // Stdout is captured to catch the line printed when the geolocation request fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        MyMainActivity main = Robolectric.setupActivity(MyMainActivity.class);
        try {
            // Nothing answers the geolocation check here: it only prints a line.
            Await.until(() -> printed.toString().contains("Can not get json"));
        } finally {
            System.setOut(out);
        }
        // A failed check shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Turbo VPN", ((Toolbar) main.findViewById(R.id.tl_custom)).getTitle());
        // Three drawer rows, which the next test opens one by one.
        assertEquals(3, ((ListView) main.findViewById(R.id.lv_left_menu)).getCount());
        assertEquals("CONNECT", ((Button) main.findViewById(R.id.btn_connect)).getText());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        MyMainActivity main = Robolectric.setupActivity(MyMainActivity.class);
        // Row i opens a screen whose body is texts[i].
        int[] texts = {R.string.privacy_text, R.string.term_text, R.string.about_text};
        for (int i = 0; i < texts.length; i++) {
            ((ListView) main.findViewById(R.id.lv_left_menu)).performItemClick(null, i, i);
            // The started activity is opened by hand and its body text compared with the resource.
            Activity screen = open(shadowOf(main).getNextStartedActivity());
            assertEquals(screen.getString(texts[i]), ((TextView) screen.findViewById(R.id.text_body)).getText().toString());
        }
    }

    @Test
    public void serverPickerSetsChoiceAndFlag() throws Exception {
        // Starts from server 0, so the first row carries the state icon.
        MySSProfile.choose = 0;
        ActivityController<MyMainActivity> controller = Robolectric.buildActivity(MyMainActivity.class).setup();
        MenuItem item = menuItem(controller.get(), R.id.mbtn_choose);
        controller.get().onOptionsItemSelected(item);
        ChooseActivity picker = open(shadowOf(controller.get()).getNextStartedActivity());
        RecyclerView rows = (RecyclerView) picker.findViewById(R.id.Rec_choose);
        // Laid out by hand at 480 × 800, so the rows are created and placed.
        rows.layout(0, 0, 480, 800);
        assertEquals(6, rows.getChildCount());
        // The gap between rows is the divider decoration.
        assertTrue(rows.getChildAt(1).getTop() > rows.getChildAt(0).getBottom());
        // Only the chosen row shows a state icon.
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.vpn_item_state)).getDrawable());
        assertNull(((ImageView) rows.getChildAt(3).findViewById(R.id.vpn_item_state)).getDrawable());
        // Tapping row 3 sets choose to 3 and closes the picker.
        rows.getChildAt(3).performClick();
        assertTrue(MySSProfile.choose == 3 && picker.isFinishing());
        // Bringing the main screen back through restart updates the toolbar icon to R.drawable.nl
        // for server 3.
        controller.pause().stop().restart().start().resume();
        assertEquals(R.drawable.nl, shadowOf(item.getIcon()).getCreatedFromResId());

        // A second picker closes from its toolbar's navigation button, found as an ImageButton
        // child.
        ChooseActivity again = Robolectric.setupActivity(ChooseActivity.class);
        Toolbar toolbar = (Toolbar) again.findViewById(R.id.choose_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void adItemOpensAdScreen() throws Exception {
        MyMainActivity main = Robolectric.setupActivity(MyMainActivity.class);
        // The ad toolbar item opens ADActivity, which stays open.
        main.onOptionsItemSelected(menuItem(main, R.id.btn_ad));
        Activity ad = open(shadowOf(main).getNextStartedActivity());
        assertTrue(ad instanceof ADActivity && !ad.isFinishing());
    }

    @Test
    public void backSendsMainScreenToBackground() {
        MyMainActivity main = Robolectric.setupActivity(MyMainActivity.class);
        // Back moves the task to the background instead of finishing.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack() && !main.isFinishing());
    }

    @Test
    public void serverRowShowsOnItsOwn() {
        Server_ItemActivity row = Robolectric.setupActivity(Server_ItemActivity.class);
        // The row layout has its icon, name and state views on their own screen.
        for (int id : new int[]{R.id.vpn_item_icon, R.id.vpn_item_name, R.id.vpn_item_state})
            assertNotNull(row.findViewById(id));
    }

    @Test
    public void connectStartsVpnWithChosenServerAfterConsent() throws Exception {
        MySSProfile.choose = 5; // the test hosts file leaves out jp's name
        ProxyConfig.Instance.globalMode = false;
        // Geolocation places this machine in US, so no region dialog shows.
        MyMainActivity main = mainScreenIn("US", "United States");
        // Gives the geolocation lookup time to answer before the first press.
        Thread.sleep(300);
        Button connect = (Button) main.findViewById(R.id.btn_connect);
        // With server 5 the press ends with the button shown again.
        connect.performClick();
        Await.until(() -> connect.getVisibility() == View.VISIBLE);
        MySSProfile.choose = 1;
        // With server 1 the button hides and the loader shows at once.
        connect.performClick();
        assertEquals(View.GONE, connect.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loding).getVisibility());
        // Consent is asked for as an activity for result.
        ShadowActivity.IntentForResult consent = Await.until(() -> shadowOf(main).getNextStartedActivityForResult());
        // Cancelling consent brings the button back.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        consent = Await.until(() -> shadowOf(main).getNextStartedActivityForResult());
        // Nothing starts before consent returns.
        assertNull(shadowOf(main).getNextStartedService());
        // A null prepare result reports the VPN as already allowed.
        ShadowVpnService.setPrepareResult(null);
        // RESULT_OK starts LocalVpnService.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(LocalVpnService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // The URL carries the aes-128-cfb method, a loopback host and a port in 50000–50099.
        assertTrue(LocalVpnService.ProxyUrl.matches("ss://aes-128-cfb:YOUR_SS_PASSWORD@127\\.0\\.0\\.1:500\\d\\d"));
        assertEquals(LocalVpnService.ProxyUrl, main.readProxyUrl());
        assertTrue(ProxyConfig.Instance.globalMode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chinaShowsRegionDialogOnEveryPress() throws Exception {
        // Consent is reported as given, so only the region check can keep the service from
        // starting.
        ShadowVpnService.setPrepareResult(null);
        MyMainActivity main = mainScreenIn("CN", "China");
        // A dialog appears by itself once geolocation says CN.
        Dialog first = Await.until(ShadowDialog::getLatestDialog);
        Button connect = (Button) main.findViewById(R.id.btn_connect);
        assertEquals("CONNECT", connect.getText());
        connect.performClick();
        // Each press shows a new dialog instead of reusing the first.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After time for background work and the looper, still no service has started.
        Thread.sleep(200);
        idle(0);
        assertNull(shadowOf(main).getNextStartedService());
    }
}
