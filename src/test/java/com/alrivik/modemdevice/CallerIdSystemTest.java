/*
 * Robolectric tests of caller ID. One attaches a fake modem, checks the command sent, feeds a
 * call's text to the reader thread and expects the number back over POST /message. The other
 * starts without a modem and expects no handler and a log line.
 */
package com.alrivik.modemdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alrivik.posRn.Http;
import com.alrivik.posRn.StartApp;
import com.alrivik.utils.ServerManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class CallerIdSystemTest {

    private static UsbDevice modem() {
        // One interface with a bulk IN endpoint (address 0x81, direction bit set) and a bulk OUT
        // endpoint (0x02), the pair CallerIdSystem.setup looks for.
        UsbInterface serial = new UsbInterface(0, 0, "modem", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "modem", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0572, 0x1340, 2, 0, 0, "Conexant", "USB Modem",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    private static String callerId() {
        try {
            // Errors come back as text instead of being thrown, so polling compares a string
            // either way.
            return Http.post("/message", "{\"type\":\"callerId\"}");
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void modemCallerNumberIsAnswered() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true grants permission, so openDevice can succeed.
        shadowOf(usb).addOrUpdateUsbDevice(modem(), true);
        StartApp.launch();

        ShadowUsbDeviceConnection connection = shadowOf(CallerIdSystem.connection);
        // Ten bytes, the length of AT+VCID=1\r.
        byte[] command = new byte[10];
        connection.readOutgoingData(command);
        assertEquals("AT+VCID=1\r", new String(command, StandardCharsets.US_ASCII));
        // The shadow hands the reader whole 64-byte packets: the rest of the packet is line ends.
        byte[] call = java.util.Arrays.copyOf("RING\r\nDATE=1216\r\nTIME=0930\r\nNMBR=5551234\r\n".getBytes(StandardCharsets.US_ASCII), 64);
        // The text is 42 bytes, so bytes 42 to 63 become line ends, which the reader sees as empty
        // lines.
        java.util.Arrays.fill(call, 42, 64, (byte) '\n');
        assertTrue(StartApp.idleUntil(() -> {
            try {
                // Throws until the reader thread has queued its request, so this is retried for up
                // to 5000 ms.
                connection.writeIncomingData(call);
                return true;
            } catch (RuntimeException readerNotWaitingYet) {
                return false;
            }
        }, 5000));
        assertTrue(StartApp.idleUntil(() -> callerId().equals("5551234"), 5000));

        StartApp.launch();
        // A second launch still has one handler and keeps the number, because lastNumber is
        // static.
        assertEquals(1, ServerManager.messageHandlers.size());
        assertEquals("5551234", callerId());
    }

    @Test
    public void withoutModemStartGoesOn() throws Exception {
        StartApp.launch();
        // Without a modem no "callerId" handler is registered, so the message type is unknown.
        assertEquals("error: unknown message type: callerId", callerId());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("CallerIdSystem").stream()
                .anyMatch(log -> log.msg.equals("[CallerId] no USB modem attached")));
    }
}
