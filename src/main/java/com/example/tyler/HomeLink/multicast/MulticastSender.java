/*
 * Turns text into multicast group addresses of the form 239.x.y.z and sends them in a loop. encode
 * appends two header addresses, then one address per byte, to packets. While active is true,
 * scheduleNext posts sendTask, which sends the current address with an empty payload, advances
 * index and reschedules itself every 5 ms.
 */
package com.example.tyler.HomeLink.multicast;

import android.content.Context;
import android.os.Handler;

import com.example.tyler.HomeLink.device2.AppConfig;
import com.example.tyler.HomeLink.schedule.request.UdpSender;

import java.util.ArrayList;

public final class MulticastSender {
    private static byte[] indexTable = {
        0x5, 0x7, 0x9, 0xa, 0xe, 0x0, 0xb, 0x1,
        0xc, 0x2, 0x3, 0x6, 0x8, 0xf, 0x4, 0xd};

    private static byte[] xorTable = {
        0x69, 0x32, 0x57, 0x4d, 0x3a, 0x6e, 0x22, 0x36,
        0x72, 0x41, 0x61, 0x28, 0x56, 0x76, 0x11, 0x54
    };

    public ArrayList<String> packets;
    public int index;
    public String group = AppConfig.productCode;
    public boolean active;

    public Context context;
    public String ssid;
    public String password;
    public String secret;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this object.
     */
    private Handler handler = new Handler();
    private Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            UdpSender.send(packets.get(index), "".getBytes());

            // Wraps back to the first address, so the list repeats: with 3 addresses, index goes
            // 0, 1, 2, 0.
            if (++index >= packets.size())
                index = 0;

            scheduleNext();
        }
    };

    public MulticastSender(Context context, String ssid, String password, String secret) {
        this.ssid = ssid;
        this.password = password;
        this.secret = secret;
        this.active = false;
        this.context = context;
    }

    public final void scheduleNext() {
        if (active)
            handler.postDelayed(sendTask, 5);
    }

    /*
     * Encodes the data as multicast group addresses "239.x.y.z":
     * two header addresses, then one address per byte.
     */
    public final void encode(byte tag, String data) {
        byte[] buffer = data.getBytes();
        int length = buffer.length;
        // Data longer than 255 bytes adds no packets.
        if (length <= 255) {
            // Example with tag 0 and 5 bytes: tagByte 71, lengthByte 63, checksum (63^5^71)&0x7F =
            // 125, giving 239.63.71.125.
            int tagByte = (tag ^ 0x47) & 0xFF;
            int lengthByte = (length ^ 0x3a) & 0xFF;
            byte checksum = (byte)((lengthByte ^ length ^ tagByte) & 0x7F);
            packets.add(String.format("239.%d.%d.%d", lengthByte, tagByte, checksum));
            // Since & binds tighter than ^ and ~a^~b equals a^b, the last octet is
            // tagByte^lengthByte^length; the example gives 239.64.184.125.
            packets.add(String.format("239.%d.%d.%d", ~lengthByte & 0x7F, ~tagByte & 0xFF, ~tagByte ^ ~lengthByte ^ length & 0xFF));
            int index = 0;
            while (index < length) {
                // Keeps the index's high four bits and swaps the low four for an indexTable entry,
                // so index 17 uses entry 1 with high bits 16.
                byte position = (byte)(index & 0xF0 | indexTable[index & 0xF]);
                byte codeData = (byte)(position ^ checksum & 0xFF);
                byte originData = (byte)((buffer[index] ^ checksum ^ xorTable[index & 0xF]) & 0xFF);
                // The & 0xFF masks print negative byte values as 0 to 255.
                packets.add(String.format("239.%d.%d.%d", codeData & 0xFF, originData & 0xFF, (codeData ^ originData ^ tag) & 0xFF));
                index++;
            }
        }
    }
}
