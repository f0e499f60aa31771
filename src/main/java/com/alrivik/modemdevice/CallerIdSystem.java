/*
 * Finds the first USB interface with both a bulk IN and a bulk OUT endpoint, claims it, sends the
 * caller ID command and registers a "callerId" message handler on the local server. A daemon
 * thread then reads the modem's bytes line by line and keeps the number from the latest NMBR= line
 * in lastNumber, which the handler answers. When no such interface exists or it can't be opened,
 * only a log line is written.
 */
package com.alrivik.modemdevice;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.alrivik.utils.ServerManager;
import com.dianping.logan.LoganGiga;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads caller ID from a USB modem: caller ID is turned on with AT+VCID=1, and the number of the
 * last call ("NMBR=" line) is answered to the "callerId" message.
 */
public final class CallerIdSystem {

    private static final String TAG = "CallerIdSystem";
    private static final String ENABLE_CALLER_ID = "AT+VCID=1\r";
    private static final String NUMBER_PREFIX = "NMBR=";

    /**
     * Package-private, and set only once the device is opened and claimed, which lets tests reach
     * the open connection.
     */
    static UsbDeviceConnection connection;
    /**
     * Written by the reader thread and read by server threads, so it is volatile. It keeps the
     * last number until a new NMBR= line replaces it.
     */
    private static volatile String lastNumber = "";

    private CallerIdSystem() {
    }

    public static void setup(Context context, UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                // When an interface has several bulk endpoints, the last one of each direction
                // wins. Other endpoint types are skipped.
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
                if (in != null && out != null) {
                    start(usbManager, device, usbInterface, in, out);
                    return;
                }
            }
        }
        log("no USB modem attached");
    }

    private static void start(UsbManager usbManager, UsbDevice device, UsbInterface usbInterface,
                              UsbEndpoint in, UsbEndpoint out) {
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null || !opened.claimInterface(usbInterface, true)) {
            log("could not open the modem " + device.getDeviceName());
            return;
        }
        connection = opened;
        byte[] command = ENABLE_CALLER_ID.getBytes(StandardCharsets.US_ASCII);
        opened.bulkTransfer(out, command, command.length, 1000);
        // put replaces any handler already under "callerId", so starting again still leaves one
        // entry.
        ServerManager.messageHandlers.put("callerId", message -> lastNumber);

        Thread reader = new Thread(() -> readLines(opened, in), "caller-id-reader");
        reader.setDaemon(true);
        reader.start();
        log("caller ID on for " + device.getDeviceName());
    }

    private static void readLines(UsbDeviceConnection opened, UsbEndpoint in) {
        UsbRequest request = new UsbRequest();
        request.initialize(opened, in);
        // At least 64 bytes: a max packet size of 16 gives 64, and one of 512 gives 512.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(in.getMaxPacketSize(), 64));
        StringBuilder line = new StringBuilder();
        // Ends when queueing fails or requestWait returns null. Each completed read is scanned in
        // full.
        while (request.queue(buffer) && opened.requestWait() != null) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                char c = (char) buffer.get();
                if (c != '\r' && c != '\n') {
                    line.append(c);
                    continue;
                }
                // Each \r or \n ends a line. For "NMBR=5551234\r\n", the \r yields NMBR=5551234
                // and sets lastNumber to 5551234, and the \n yields an empty line that matches
                // nothing.
                String text = line.toString().trim();
                line.setLength(0);
                if (text.startsWith(NUMBER_PREFIX)) {
                    lastNumber = text.substring(NUMBER_PREFIX.length()).trim();
                    log("call from " + lastNumber);
                }
            }
            // Only the buffer is reset; line is kept, so a line split across two packets is
            // joined.
            buffer.clear();
        }
    }

    private static void log(String detail) {
        String message = "[CallerId] " + detail;
        Log.i(TAG, message);
        LoganGiga.w(message, 1);
    }
}
