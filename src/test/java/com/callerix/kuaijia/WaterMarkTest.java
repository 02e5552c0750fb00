/*
 * Robolectric tests for the watermark that VideoCallActivity draws on outgoing video. Each test
 * launches the activity with a watermark type and position code, then hands a uniform grey frame
 * to the frame-filter observer registered on AVChatManager. It then measures the box and the
 * bright-pixel count of whatever changed. A shadowed LocationManager supplies location and
 * GeoShadow supplies addresses, so tests control both the coordinates sent with the call and the
 * text drawn.
 */
package com.callerix.kuaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.callerix.kuaijia.ui.VideoCallActivity;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaterMarkTest.GeoShadow.class)
public class WaterMarkTest {
    /**
     * Frame size and the luma value every filter input starts with; any luma byte other than GREY
     * counts as changed.
     */
    private static final int W = 640, H = 360, GREY = 100;

    /** The host's geocoder: every Geocoder answers the addresses set here. */
    @Implements(Geocoder.class)
    public static class GeoShadow {
        /**
         * Static and only set by locate, so a value set by one test remains until locate is called
         * again.
         */
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return found;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static void launch(String type, String pos) throws Exception {
        // A known time keeps the activity's clock thread off the network.
        Field time = VideoCallActivity.class.getDeclaredField("currentTime");
        time.setAccessible(true);
        time.set(null, 1700000000000L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra("callAccid", "agent").putExtra("waterMarkType", type).putExtra("waterMarkPos", pos);
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs the tasks it posted before any frame is filtered.
        Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Filters a grey NV21 frame turned by rotation; answers {left, top, right, bottom, bright pixels} of what changed. */
    private static int[] filter(int rotation) {
        AVChatVideoFrame f = new AVChatVideoFrame();
        f.data = new byte[W * H * 3 / 2];
        Arrays.fill(f.data, 0, W * H, (byte) GREY);
        Arrays.fill(f.data, W * H, f.data.length, (byte) 128);
        f.width = W;
        f.height = H;
        f.rotation = rotation;
        // The callback must return true, and the next check requires the frame to come back with
        // rotation 0 and, for 90 degrees, swapped width and height.
        assertTrue(AVChatManager.getInstance().stateObserver.onVideoFrameFilter(f, false));
        // For rotation 90 the result is 360 wide and 640 tall; h is derived from the pixel count,
        // so it always matches w.
        int w = rotation == 90 ? H : W, h = W * H / w;
        assertEquals(Arrays.asList(1, 0, w, h, W * H * 3 / 2),
                Arrays.asList(f.format, f.rotation, f.width, f.height, f.dataLen));
        // The box starts inverted, so if nothing changed its right edge stays -1, which the
        // address tests use to mean no mark was drawn.
        int[] box = {w, h, -1, -1, 0};
        for (int i = 0; i < f.dataLen; i++) {
            // Luma bytes map directly to (x, y). Bytes past the luma plane are folded onto a
            // quarter-size grid and scaled back to the luma coordinates of their 2x2 block, so the
            // box is always in luma pixels. Only luma bytes of 200 or more count as bright.
            int v = f.data[i] & 0xff, j = i - w * h, x = i % w, y = i / w;
            if (j >= 0) {
                j %= w * h / 4;
                x = j % (w / 2) * 2;
                y = j / (w / 2) * 2;
            } else if (v >= 200) {
                box[4]++;
            }
            // Changed means luma other than GREY, or chroma other than the neutral 128.
            if (v != (j < 0 ? GREY : 128)) {
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    private void locate(String address) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address found = new Address(Locale.US);
        found.setAddressLine(0, address);
        // null makes the geocoder answer an empty list: a location with no address.
        GeoShadow.found = address == null ? Arrays.asList() : Arrays.asList(found);
    }

    @Test
    public void timeMarkLandsWhereThePositionCodeNames() throws Exception {
        // code, rotation, then the expected third of the shown frame across and down; unknown codes go top left
        for (String c : new String[]{"00 0 0 0", "01 0 1 1", "02 0 0 2", "03 0 2 0", "04 0 2 2", "9 0 0 0", "04 90 2 2"}) {
            String[] e = c.split(" ");
            launch("0", e[0]);
            assertEquals(true, AVChatManager.getInstance().parameters.getRawParameters()
                    .get(AVChatParameters.KEY_VIDEO_FRAME_FILTER));
            int[] box = filter(Integer.parseInt(e[1]));
            int w = e[1].equals("90") ? H : W, h = W * H / w;
            assertTrue(c, box[4] > 100);
            // upright: a line of text is wider than it is tall
            assertTrue(c, box[2] - box[0] < w * 3 / 4 && box[3] - box[1] < h / 4 && box[2] - box[0] > box[3] - box[1]);
            // The third index is centre*3/w. A box from 20 to 300 on a 640-wide frame gives
            // 320*3/2/640 = 0.
            assertEquals(c, e[2], "" + (box[0] + box[2]) * 3 / 2 / w);
            assertEquals(c, e[3], "" + (box[1] + box[3]) * 3 / 2 / h);
            // the mark hugs the corner it names
            assertTrue(c, e[2].equals("1") || Math.min(box[0], w - 1 - box[2]) < w / 20);
            assertTrue(c, e[3].equals("1") || Math.min(box[1], h - 1 - box[3]) < h / 20);
        }
    }

    @Test
    public void addressMarkFromDeviceLocation() throws Exception {
        locate("12 Main Street");
        launch("1", "00");
        // The call's extension message must carry the mocked coordinates and the geocoder's
        // address.
        JSONObject sent = new JSONObject(AVChatManager.getInstance().notifyOption.extendMessage);
        assertEquals(Arrays.asList(31.25, 121.5, "12 Main Street"),
                Arrays.asList(sent.getDouble("latitude"), sent.getDouble("longitude"), sent.getString("address")));
        int[] one = filter(0);
        assertTrue(one[4] > 100);
        launch("2", "00");
        int[] two = filter(0);
        // time and address: two lines, one under the other
        assertTrue(two[3] - two[1] > (one[3] - one[1]) * 3 / 2);
    }

    @Test
    public void missingAddressIsLookedUpAgain() throws Exception {
        locate("12 Main Street");
        // Denying location leaves the call with no coordinates or address, so the extension fields
        // are zero and empty and nothing is drawn.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch("1", "00");
        JSONObject sent = new JSONObject(AVChatManager.getInstance().notifyOption.extendMessage);
        assertEquals(Arrays.asList(0.0, 0.0, ""),
                Arrays.asList(sent.getDouble("latitude"), sent.getDouble("longitude"), sent.getString("address")));
        assertEquals(-1, filter(0)[2]);
        // Permission is granted again but the geocoder finds nothing, so the frame must still be
        // untouched.
        locate(null);
        assertEquals(-1, filter(0)[2]);
        locate("12 Main Street");
        // Once an address can be found, a later frame gets the mark, so a failed lookup is retried
        // on later frames.
        assertTrue(filter(0)[4] > 100);
    }

    @Test
    public void noWatermarkLeavesTheFrameFilterOff() throws Exception {
        // An unrecognised type code must not set the frame filter parameter at all.
        launch("999", "00");
        assertFalse(AVChatManager.getInstance().parameters.getRawParameters()
                .containsKey(AVChatParameters.KEY_VIDEO_FRAME_FILTER));
    }
}
