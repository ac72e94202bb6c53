/*
 * One Robolectric test drives ProxyVpnService through a shared, configured AppHost. Empty UDP
 * probes go to the VPN's DNS address until the cabinet reports protection OK, and then the
 * notification and the home status text are checked. A DNS query goes through the private
 * handlePacket by reflection, and its IPv4/UDP reply is checked field by field. Two revokes
 * follow: with the page alive they must produce a STOP intent and then a START intent, and with
 * the page's reference cleared a consent activity must open.
 */
package com.example.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.widget.TextView;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.vpn.Command;
import com.example.prototype.Service.vpn.ProxyVpnService;
import com.example.prototype.Service.vpn.VpnWatchdog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;

/** Job 13: the capture probe and status, DNS answers, the revoke's VPN restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnCaptureJobTest.ShadowLoopbackVpnService.class)
public class VpnCaptureJobTest {
    @Test
    public void probeStatusDnsAnswerAndRevoke() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = TariffJobTest.configured("capture@example.com", 30, true);
        ProxyVpnService vpn = Robolectric.buildService(ProxyVpnService.class).create().get();
        VpnWatchdog.setTargetAddress(null); // the probe itself is fed below
        VpnWatchdog.init();
        // Each time the condition is checked, the probe is sent again as an empty UDP payload, and
        // handlePacket must return null for it, so no packet goes back.
        host.settleUntil("status OK", () -> {
            assertNull(handle(vpn, udpToDns(new byte[0])));
            return host.core.cabinet.state.getProtectionStatus() == ProtectionStatus.OK;
        });
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CoreService.DEFAULT_NOTIFICATION_ID);
        assertEquals("Protection is on", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Protection is on", ((TextView) host.ui.findViewById(R.id.home_protection_status_TV)).getText().toString());

        // A 12-byte DNS header (id 0x1234, recursion desired, one question), then example.com as
        // the labels 7 "example" 3 "com" 0, then type A and class IN: 29 bytes in all.
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1};
        byte[] reply = handle(vpn, udpToDns(query));
        // From the address and port asked back to the asker, under a valid header checksum, the resolver's
        // answer: the query's id, one record, example.com's address.
        assertArrayEquals(new byte[]{10, 111, (byte) 222, 1, 10, 111, (byte) 222, 2, 0, 53, (byte) 0x9c, 0x40}, Arrays.copyOfRange(reply, 12, 24));
        // The ten 16-bit words of the 20-byte IPv4 header are summed and the carries folded back
        // in, so 0x2FFFD becomes 0xFFFD + 2 = 0xFFFF; a correct checksum gives exactly 0xFFFF.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += (reply[i] & 0xFF) << 8 | (reply[i + 1] & 0xFF);
        while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
        assertEquals(0xFFFF, sum);
        // The DNS message starts at byte 28, after 20 bytes of IPv4 and 8 of UDP, so the id is at
        // 28–29 and the answer count's low byte is at 35 (28 + 7).
        assertArrayEquals(new byte[]{0x12, 0x34}, Arrays.copyOfRange(reply, 28, 30));
        assertEquals(1, reply[35]);
        // An A record ends with its four address bytes, and here that record is the reply's last.
        assertArrayEquals(new byte[]{93, (byte) 184, (byte) 215, 14}, Arrays.copyOfRange(reply, reply.length - 4, reply.length));

        // A revoke: CoreService's receiver stops the VPN and, 2 s later, starts it again.
        vpn.onRevoke();
        // Runs what onRevoke queued on the main looper before the started-service list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getAllStartedServices();
        // Polls every 20 ms for up to 10 s; on a timeout the get calls below throw
        // IndexOutOfBoundsException instead of failing an assertion.
        for (long end = System.currentTimeMillis() + 10000; sent.size() < 2 && System.currentTimeMillis() < end; AppHost.sleep(20)) {
            sent = shadowOf(app).getAllStartedServices();
        }
        // The -1 default keeps a missing extra from matching any ordinal.
        assertEquals(Command.STOP.ordinal(), sent.get(0).getIntExtra("COMMAND", -1));
        assertEquals(Command.START.ordinal(), sent.get(1).getIntExtra("COMMAND", -1));
        assertEquals(host.core.cabinet.state.getToken(), sent.get(1).getIntExtra("token", 0));
        host.settle();
        assertFalse(host.core.vpn_revoked);

        // A revoke once the page's presenter is collected: a new page asks for the VPN consent.
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // Robolectric's VpnService.prepare now returns this intent instead of null, which means
        // consent is needed.
        ShadowVpnService.setPrepareResult(consent);
        host.core.ui = new WeakReference<>(null);
        vpn.onRevoke();
        // Intent does not override equals, so activities are matched by component.
        host.settleUntil("the consent", () -> host.other_activities.stream().anyMatch(i -> consent.getComponent().equals(i.getComponent())));
    }

    /** protect(DatagramSocket) reaches Android-only socket internals under Robolectric; the upstream is on loopback. */
    @Implements(VpnService.class)
    public static class ShadowLoopbackVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** An IPv4/UDP packet from the tun's address, port 40000, to the VPN's DNS address, port 53. */
    private static byte[] udpToDns(byte[] payload) {
        // The packet has 20 bytes of IPv4 header (0x45 is version 4, five 32-bit words; TTL 64;
        // protocol 17 is UDP) and 8 of UDP. Only the low byte of the total length is set, so
        // payloads stay at most 227 bytes; the 29-byte query gives 57.
        byte[] p = new byte[28 + payload.length];
        p[0] = 0x45;
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(new byte[]{10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1, (byte) 0x9c, 0x40, 0, 53, 0, (byte) (8 + payload.length)}, 0, p, 12, 14);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    private static byte[] handle(ProxyVpnService vpn, byte[] packet) {
        try {
            Method method = ProxyVpnService.class.getDeclaredMethod("handlePacket", byte[].class, int.class);
            method.setAccessible(true);
            // The whole array is the packet length; null means no reply.
            return (byte[]) method.invoke(vpn, packet, packet.length);
        } catch (ReflectiveOperationException e) {
            // An exception inside handlePacket arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it also fails the test here, with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
