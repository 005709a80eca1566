/*
 * Sends one UDP datagram with the given bytes to a host on port 7200. It runs on an AsyncTask
 * background thread, so the name lookup and send stay off the caller's thread. The static send
 * method is the only way to create and start one.
 */
package com.example.tyler.HomeLink.schedule.request;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSender extends AsyncTask {
    private String tag;
    private byte[] data;
    private String host;
    private int port;
    private Exception error;

    private UdpSender(String host, byte[] data) {
        this.tag = UdpSender.class.getSimpleName();
        this.error = null;
        this.host = host;
        this.port = 7200;
        this.data = data;
    }
    
    /**
     * Opens a fresh socket for each packet and closes it in finally, even when the lookup or send
     * fails. I/O errors are only printed, and the result is always null.
     */
    private String sendPacket() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            final InetAddress address = InetAddress.getByName(this.host);
            final DatagramPacket datagramPacket = new DatagramPacket(this.data, this.data.length, address, this.port);
            socket.send(datagramPacket);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            if (socket != null)
                socket.close();
        }
        return null;
    }
    
    public static void send(final String host, final byte[] data) {
        // Each call makes a new task, since an AsyncTask can be executed only once.
        new UdpSender(host, data).execute(new Object[0]);
    }
    
    @Override
    protected Object doInBackground(final Object[] array) {
        return this.sendPacket();
    }
}
