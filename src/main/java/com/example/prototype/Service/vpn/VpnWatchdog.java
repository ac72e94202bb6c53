/*
 * Runs a two-tick probe loop that checks whether a test packet sent through the capture path gets
 * noticed. After init, a timer sends an empty UDP datagram to the target address on port 53. One
 * tick later it pushes the response flag into CaptureState. The flag is static state shared
 * between the timer thread and whoever calls setResponseReceived, so that call has to land between
 * the send tick and the check tick to count. setTargetAddress has to be called before any packet
 * leaves.
 */
package com.example.prototype.Service.vpn;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class VpnWatchdog extends Observable {
    private static final String TAG = "VpnWatchdog";
    /**
     * This is the timer period in ms. A probe cycle spans two ticks, so a reply has about 1000 ms
     * to set the flag before it is read.
     */
    private static final int VPN_CAPTURE_TIMEOUT = 1000;
    private static final int SEND_TIMEOUT = 2000;
    private static final int ENABLE_DELAY = 2000;

    private static Timer m_timer;
    private static CaptureState m_capture_state;

    private static InetAddress m_target_address;
    private static boolean m_response_received;

    public static void init() {
        // A second call does nothing, so only one timer and one task ever exist.
        if (m_timer == null) {
            m_capture_state = CaptureState.getInstance();
            m_timer = new Timer();
            TimerTask timer_task = new TimerTask() {
                final int max_counter = 2;
                int counter = 0;

                @Override
                public void run() {
                    // The flag is cleared before sending, so a stale true from the previous round
                    // can't count for this one.
                    if (counter == 0) {
                        m_response_received = false;
                        sendPacket();
                    }
                    if (counter == 1) {
                        m_capture_state.setState(m_response_received);
                    }
                    // The counter cycles 0,1,0,1. With the schedule below, the first send is at
                    // 2000 ms, the check at 3000 ms and the next send at 4000 ms.
                    if (++counter >= max_counter) counter = 0;
                }
            };

            // This is fixed-delay scheduling: the first run comes after ENABLE_DELAY, then one run
            // per VPN_CAPTURE_TIMEOUT.
            m_timer.schedule(timer_task, ENABLE_DELAY, VPN_CAPTURE_TIMEOUT);
        }
    }

    public static void setTargetAddress(InetAddress target_address) {
        m_target_address = target_address;
    }

    public static void setResponseReceived(boolean state) {
        m_response_received = state;
    }

    private VpnWatchdog() {

    }

    private static void sendPacket() {
        // The payload is zero bytes long; only the arrival of the datagram matters.
        DatagramPacket test_packet = new DatagramPacket(
                new byte[0], 0, 0, m_target_address, 53
        );
        // A fresh socket is opened and closed each round. A send failure is only logged, and the
        // next tick still reports whatever the flag holds.
        try (DatagramSocket socket = new DatagramSocket()) {
            if (m_target_address != null)
                socket.send(test_packet);
        } catch (IOException e) {
            Log.d(TAG, "VpnWatchdog.sendPacket: " + e.toString());
        }
    }
}
