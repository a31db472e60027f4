package com.normezo.test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belratro.selftest.BuildConfig;
import cn.com.belratro.selftest.R;

import com.normezo.test.AppSession;
import com.normezo.test.Keeper;
import com.normezo.test.MipDevices;
import com.normezo.test.bluetooth.profile.d153.ID153Profile;
import com.normezo.test.bluetooth.profile.d156.ID156Profile;
import com.normezo.test.bluetooth.profile.lnshoes.IRunningProfile;
import com.normezo.test.bluetooth.profile.mili.IMiLiProfile;
import com.normezo.test.bluetooth.profile.mili1a.IMili1aProfile;
import com.normezo.test.bluetooth.profile.mili1s.IMili1sProfile;
import com.normezo.test.bluetooth.profile.mip.IMipProfile;
import com.normezo.test.bluetooth.profile.weight.IWeightProfile;
import com.normezo.test.device.Advertisement;
import com.normezo.test.device.StandInDevice;
import com.normezo.test.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    // per spinner position (R.array.device_type): the type and sub type it sets, and a stand-in of it
    private static final int[] TYPE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 7, 7, 12};
    /**
     * Positions 11 and 12 share type 7 and differ only by sub type; every other entry has no sub
     * type (-1).
     */
    private static final int[] SUB = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, -1};
    /**
     * These are the advertised names, which assertScanFinds matches against the listed row.
     */
    private static final String[] NAME = {"D150", "D152", "D155", "D157", "D150-1A", "AF156", "D153",
            "MIP", "HM05", "HM07", "HM08", "Rocky", "HuaShan", "QinLing"};
    private static final UUID[] SERVICE = {IMiLiProfile.UUID_SERVICE_MILI_SERVICE,
            IWeightProfile.UUID_SERVICE_WEIGHT_SCALE_SERVICE, IMili1sProfile.UUID_SERVICE_MILI_SERVICE,
            IRunningProfile.UUID_SERVICE_MILI_SERVICE, IMili1aProfile.UUID_SERVICE_MILI_SERVICE,
            ID156Profile.UUID_SERVICE_D156_SERVICE, ID153Profile.UUID_SERVICE_BODY_COMPOSITION_SERVICE,
            IMipProfile.UUID_SERVICE_MIP_SERVICE, IRunningProfile.UUID_SERVICE_MILI_SERVICE,
            IRunningProfile.UUID_SERVICE_MILI_SERVICE, IRunningProfile.UUID_SERVICE_MILI_SERVICE,
            IMipProfile.UUID_SERVICE_MIP_SERVICE, IMipProfile.UUID_SERVICE_MIP_SERVICE,
            IMipProfile.UUID_SERVICE_MIP_SERVICE};

    private final List<StandInDevice> mDevices = new ArrayList<>();
    /**
     * Only the settings test connects a device and sets this, so tearDown closes it only when
     * present.
     */
    private ActivityController<ConnectedDeviceActivity> mConnected;

    @After
    public void tearDown() {
        if (mConnected != null) mConnected.pause().stop().destroy();
        for (StandInDevice d : mDevices) d.close();
    }

    @Test
    public void deviceTypeFromSpinnerAndMenuRescansAndIsRestoredAtStart() {
        for (int p = 0; p < TYPE.length; p++) {
            // Each address ends in the position in hex; for example, position 13 gives
            // C8:0F:10:00:01:0D.
            mDevices.add(new StandInDevice(NAME[p], String.format("C8:0F:10:00:01:%02X", p), -50,
                    Advertisement.record(NAME[p], SERVICE[p])));
        }
        // The app starts with type 1 saved, which is why previous begins at 1.
        AppSession app = AppSession.start(1, -1);
        MainActivity main = app.main.get();
        app.countdown();
        // every entry; each one's scan rejects the entry before it (FEE0 types follow the scales)
        int[] order = {0, 1, 2, 6, 3, 1, 4, 6, 8, 1, 9, 6, 10, 5, 7, 11, 12, 13};
        int previous = 1;
        for (int p : order) {
            select(main, p);
            // On the first pass, position 0 (D150) must be listed while the D152 at position 1 is
            // not.
            assertScanFinds(main, p, previous);
            previous = p;
        }

        // ECG comes back as ECG, not as HuaShan (spinner position 12)
        main = restart(main);
        assertEquals(12, Keeper.readProfileType());
        assertEquals(-1, Keeper.readSubProfileType());
        // Type 12 must map back to position 13, since position 12 holds type 7 with sub type 1.
        assertEquals(13, spinner(main).getSelectedItemPosition());
        assertScanFinds(main, 13, 12);

        // the menu's type dialog: D153 after HuaShan (the dialog keeps sub type 1), rescanned and restored as D153
        select(main, 12);
        // The menu item opens a dialog with one radio button per profile, and the D153 one is
        // picked by its label.
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_set_profile_type));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup group = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            if (rb.getText().toString().equals(main.getString(R.string.profile_d153))) rb.performClick();
        }
        confirm(dialog);
        // Type 6 is also D153's spinner position, so the restart below must select position 6.
        assertEquals(6, Keeper.readProfileType());
        // HuaShan, the previous selection, is the device that must now be rejected.
        assertScanFinds(main, 6, 12);
        main = restart(main);
        assertEquals(6, Keeper.readProfileType());
        assertEquals(6, spinner(main).getSelectedItemPosition());
        assertScanFinds(main, 6, 12);
    }

    @Test
    public void settingsMenuSavesThroughKeeperAndTakesEffect() {
        // The app starts on type 7 (MIP), so the searching title ends with the MIP profile name.
        AppSession app = AppSession.start(7, -1);
        MainActivity main = app.main.get();
        app.countdown();
        String searching = main.getString(R.string.searching) + main.getString(R.string.profile_mip);

        main.onOptionsItemSelected(menu(main).findItem(R.id.action_version));
        assertEquals("版本号：" + BuildConfig.VERSION_NAME, ShadowToast.getTextOfLatestToast());

        MenuItem factory = menu(main).findItem(R.id.action_factory_mode);
        // Factory mode starts on, and each selection flips both the saved value and the item's
        // check mark.
        assertTrue(factory.isChecked());
        main.onOptionsItemSelected(factory);
        assertFalse(Keeper.readFactoryMode());
        assertFalse(factory.isChecked());
        main.onOptionsItemSelected(factory);
        assertTrue(Keeper.readFactoryMode());
        assertTrue(factory.isChecked());

        // the delay applies from the next start of the countdown
        setNumber(main, R.id.action_set_delay_time, 2);
        assertEquals(2, Keeper.readSearchDelayTime());
        // Pausing and resuming restarts the countdown, whose title shows the remaining seconds.
        app.main.pause().resume();
        assertEquals("2", AppSession.text(main, R.id.search_title_tv));
        // 2350 ms covers the 2 s delay with a margin, after which the title turns to searching.
        AppSession.idle(2350);
        assertEquals(searching, AppSession.text(main, R.id.search_title_tv));

        // the scan time applies from the next scan
        setNumber(main, R.id.action_set_scan_time, 3);
        assertEquals(3, Keeper.readScanTime());
        main.findViewById(R.id.refresh_btn).performClick();
        // 3050 ms covers the 3 s scan, and with nothing advertising the title reports that no
        // device was found.
        AppSession.idle(3050);
        assertEquals("未搜索到设备!", AppSession.text(main, R.id.search_title_tv));

        // max 1 device: the first one found is connected at once; threshold 50 marks -60 dBm weak
        setNumber(main, R.id.action_set_signal_threshhold, 50);
        assertEquals(50, Keeper.readSignalThreshhold());
        setNumber(main, R.id.action_set_max_devices, 1);
        assertEquals(1, Keeper.readMaxDevices());
        main.findViewById(R.id.refresh_btn).performClick();
        StandInDevice band = MipDevices.mip("MIP-1", "C8:0F:10:00:02:01", -60, new byte[]{0, 80}, "V1", "H1");
        mDevices.add(band);
        band.advertise();
        // With max devices set to 1, the first device found opens the connected-device screen
        // without a tap.
        mConnected = AppSession.next(main, ConnectedDeviceActivity.class);
        assertTrue(band.isConnected());
        View summary = mConnected.get().findViewById(R.id.device_tv);
        // The weak signal shows as the summary view's background color.
        assertEquals(main.getResources().getColor(R.color.test_fail),
                ((ColorDrawable) summary.getBackground()).getColor());

        // QR scan mode: saved, and the capture screen opens at once
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_set_scan_mode));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1).performClick();
        confirm(dialog);
        // Child 1, clicked above, is stored as scan mode 1.
        assertEquals(1, Keeper.readScanMode());
        // QR mode opens CaptureActivity right after the dialog is confirmed.
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToEnableThenScansOrClosesWhenRefused() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is off before the screen is created, so the countdown ends in an enable
        // request.
        shadowOf(adapter).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        StandInDevice band = MipDevices.mip("MIP-1", "C8:0F:10:00:03:01", -50, new byte[]{0, 80}, "V1", "H1");
        mDevices.add(band);
        // Waits out the stored search delay plus 500 ms so the countdown has finished.
        AppSession.idle(Keeper.readSearchDelayTime() * 1000L + 500);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // advertise() must return 0 while the enable request is still pending.
        assertEquals(0, band.advertise());

        // allowed: the adapter is on and the scan finds the band
        shadowOf(adapter).setEnabled(true);
        // Granting the request, with the adapter now on, lets the scan run and pick up the band
        // advertised next.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        band.advertise();
        AppSession.idle(100);
        assertEquals(1, ((ListView) main.findViewById(R.id.searched_device_listview)).getAdapter().getCount());

        // off again at the next start of the countdown, and refused: a toast, and the screen closes
        shadowOf(adapter).setEnabled(false);
        // pause/resume restarts the countdown, which checks the adapter again when it ends.
        controller.pause().resume();
        AppSession.idle(Keeper.readSearchDelayTime() * 1000L + 500);
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing the request ends the screen, as the checks below show, with no second request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.failed_enable_bt), AppSession.toast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(main.isFinishing());
    }

    /**
     * The spinner lives in the action bar's custom view, not in the activity layout.
     */
    private static Spinner spinner(MainActivity main) {
        return main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_spinner);
    }

    /** The user picks a spinner entry: type and sub type saved, the title names it. */
    private static void select(MainActivity main, int position) {
        // setSelection does not run the listener at once. Idling 10 ms lets it save the type and
        // update the title before the checks.
        spinner(main).setSelection(position);
        AppSession.idle(10);
        assertEquals(TYPE[position], Keeper.readProfileType());
        assertEquals(SUB[position], Keeper.readSubProfileType());
        // The expected title is the searching prefix followed by the entry's text in
        // R.array.device_type.
        String item = main.getResources().getStringArray(R.array.device_type)[position];
        assertEquals(main.getString(R.string.searching) + item, AppSession.text(main, R.id.search_title_tv));
    }

    /** Both advertise; only the first is listed. */
    private void assertScanFinds(MainActivity main, int found, int notFound) {
        // The rejected device advertises first, so if the filter let it through it would take the
        // first row. A count of 1 with the found name in row 0 rules that out.
        mDevices.get(notFound).advertise();
        mDevices.get(found).advertise();
        AppSession.idle(10);
        ListView list = main.findViewById(R.id.searched_device_listview);
        assertEquals(1, list.getAdapter().getCount());
        // Row text begins with the advertised name followed by a colon.
        String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        assertTrue(row, row.startsWith(NAME[found] + ":"));
    }

    /** The old screen goes quiet (a fresh scan ends with nothing found), then the app starts again. */
    private static MainActivity restart(MainActivity old) {
        // Refresh starts a scan, and idling past the stored scan time lets it end, so the old
        // screen is no longer scanning when the new one starts.
        old.findViewById(R.id.refresh_btn).performClick();
        AppSession.idle(Keeper.readScanTime() * 1000L + 100);
        // A fresh MainActivity reads the saved settings. Waiting out the search delay lets its
        // countdown end so its scan can begin.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSession.idle(Keeper.readSearchDelayTime() * 1000L + 500);
        return main;
    }

    private static Menu menu(MainActivity main) {
        // Builds a new menu on each call and lets onCreateOptionsMenu fill it, so nothing carries
        // over between calls.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void setNumber(MainActivity main, int itemId, int value) {
        main.onOptionsItemSelected(menu(main).findItem(itemId));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(value);
        confirm(dialog);
    }

    private static void confirm(AlertDialog dialog) {
        // The positive button applies the choice, and idling 10 ms lets the work started by the
        // click finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.idle(10);
    }
}
