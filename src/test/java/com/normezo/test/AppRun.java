package com.normezo.test;

import android.widget.ListView;
import android.widget.TextView;

import cn.com.belratro.selftest.R;

import com.normezo.test.device.StandInDevice;
import com.normezo.test.ui.ConnectedDeviceActivity;
import com.normezo.test.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run as a user would under Robolectric (its host): SeftTestApp and MainActivity
 * start, stand-in devices of the given type advertise, and the run goes through the countdown, the
 * scan, the auto-connect and the connected-device screen, printing what each screen shows.
 * Not a test (its name matches no test pattern); README gives the command and its properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() {
        // Integer.getInteger gives -1 when the property is absent or not a number; a negative type
        // then replaces both type and subtype with the values Keeper reads.
        int type = Integer.getInteger("type", -1);
        int subType = Integer.getInteger("subtype", -1);
        if (type < 0) {
            type = Keeper.readProfileType();
            subType = Keeper.readSubProfileType();
        }
        List<StandInDevice> devices = new ArrayList<>();
        // One device by default. Each comma-separated entry needs name, address and rssi separated
        // by @, with the rssi a decimal integer such as -50.
        for (String spec : System.getProperty("devices", "Device@C8:0F:10:00:00:01@-50").split(",")) {
            String[] f = spec.split("@");
            StandInDevice device = create(type, f[0], f[1], Integer.parseInt(f[2]));
            // Every device gets the same uuid=value pairs, e.g. fff1=s:ok stores the two bytes of
            // "ok" under the 16-bit UUID fff1.
            for (String value : System.getProperty("values", "").split(",")) {
                if (!value.isEmpty()) {
                    String[] kv = value.split("=", 2);
                    device.setValue(uuid(kv[0]), bytes(kv[1]));
                }
            }
            for (String reply : System.getProperty("replies", "").split(",")) {
                if (!reply.isEmpty()) {
                    // write[/prefix]>notify=value;value
                    String[] wn = reply.split(">", 2);
                    // "fff2/01>fff1=x:0a;x:0b" registers write UUID fff2, prefix {0x01}, notify
                    // UUID fff1 and replies {0x0a} and {0x0b}; without /prefix, null is passed.
                    String[] w = wn[0].split("/", 2);
                    String[] nv = wn[1].split("=", 2);
                    String[] values = nv[1].split(";");
                    byte[][] replies = new byte[values.length][];
                    for (int i = 0; i < values.length; i++) {
                        replies[i] = bytes(values[i]);
                    }
                    // The prefix is always hex: "x:" is prepended before bytes parses it.
                    device.onWrite(uuid(w[0]), w.length > 1 ? bytes("x:" + w[1]) : null, uuid(nv[0]), replies);
                }
            }
            devices.add(device);
        }

        try {
            AppSession app = AppSession.start(type, subType);
            MainActivity main = app.main.get();
            print("MainActivity", AppSession.text(main, R.id.search_title_tv));
            app.countdown();
            print("MainActivity", AppSession.text(main, R.id.search_title_tv));
            for (StandInDevice device : devices) {
                device.advertise();
            }
            AppSession.idle(100);
            ListView list = main.findViewById(R.id.searched_device_listview);
            print("MainActivity", AppSession.text(main, R.id.searched_device_tv));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is read by asking the adapter for a fresh view with no recycled one,
                // cast to TextView and trimmed.
                print("  list", ((TextView) list.getAdapter().getView(i, null, list)).getText().toString().trim());
            }
            app.scanEnds();
            print("MainActivity", AppSession.text(main, R.id.search_title_tv));
            ConnectedDeviceActivity connected = AppSession.next(main, ConnectedDeviceActivity.class).get();
            print("ConnectedDeviceActivity", AppSession.text(connected, R.id.device_tv));
        } finally {
            for (StandInDevice device : devices) {
                device.close();
            }
        }
    }

    /** The stand-in of a type, with the services its profile looks up. */
    private static StandInDevice create(int type, String name, String address, int rssi) {
        switch (type) {
            case 1:
            case 6:
                return ScaleDevices.create(type, name, address, rssi);
            case 3:
            case 8:
            case 9:
            case 10:
                return ShoesDevices.create(type, name, address, rssi);
            case 7:
            case 12:
                return MipDevices.create(type, name, address, rssi);
            default:
                return BandDevices.create(type, name, address, rssi);
        }
    }

    /** 4 hex digits: a 16-bit SIG UUID; otherwise a full UUID. */
    private static UUID uuid(String s) {
        // "2902" becomes 00002902-0000-1000-8000-00805f9b34fb; any other length must be a full
        // UUID string.
        return s.length() == 4 ? UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb") : UUID.fromString(s);
    }

    /** "s:text" as its bytes, "x:hex" as hex. */
    private static byte[] bytes(String s) {
        if (s.startsWith("s:")) {
            return s.substring(2).getBytes();
        }
        // Anything not starting "s:" has its first two characters dropped and the rest read as hex
        // pairs: "x:0a1b" gives {0x0a, 0x1b}, and an odd trailing digit is ignored.
        String hex = s.substring(2);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void print(String screen, String text) {
        // Line breaks become " | " so that each screen stays on one output line.
        System.out.println("[" + screen + "] " + text.replace("\n", " | "));
    }
}
