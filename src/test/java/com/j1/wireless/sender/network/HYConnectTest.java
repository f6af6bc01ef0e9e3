package com.j1.wireless.sender.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.sender.HYReceiveTask;
import com.j1.wireless.sender.HYSenderCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection to a local socket standing in for the server: what does not fit in one socket call (a write larger than
 * the send buffer, a reply arriving in parts) is written and read whole.
 */
@RunWith(RobolectricTestRunner.class)
public class HYConnectTest {

    private ServerSocket server;
    private HYConnect connect;
    private Socket peer;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // as HYConnect.connect leaves it: non-blocking, registered for reads on its selector
        connect = new HYConnect();
        connect.socketChannel = SocketChannel.open(server.getLocalSocketAddress());
        connect.socketChannel.configureBlocking(false);
        connect.sel = Selector.open();
        connect.socketChannel.register(connect.sel, SelectionKey.OP_READ);
        peer = server.accept();
    }

    @After
    public void close() throws Exception {
        connect.disconnect();
        peer.close();
        server.close();
    }

    @Test
    public void aPacketLargerThanTheSendBufferIsSentWhole() throws Exception {
        AtomicLong received = new AtomicLong();
        Thread reader = new Thread(() -> {
            try {
                Thread.sleep(300);
                InputStream in = peer.getInputStream();
                byte[] buffer = new byte[65536];
                for (int n; received.get() < 16 << 20 && (n = in.read(buffer)) > 0;) {
                    received.addAndGet(n);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        connect.send(new byte[16 << 20]);
        reader.join(30000);
        assertEquals(16 << 20, received.get());
    }

    @Test
    public void aHandshakeReplyInPartsIsReadWhole() throws Exception {
        HYSystem.VerifyResponse reply = HYSystem.VerifyResponse.newBuilder().setStatus(0).setToken("device-token").build();
        writeInParts(packet(reply), 10, HYPacket.PacketLength() + 5);
        HYSystem.deviceInfoRequest request = HYSystem.deviceInfoRequest.newBuilder().setUuid("uuid").build();
        assertEquals(reply, HYConnectPool.shareInstance().send(HYBusiness.shareInstance().executeRequest(request), connect).entity);
    }

    @Test
    public void aPushedBodyInPartsIsTakenAndAnUnreadableOneFails() throws Exception {
        HYUser.LoginResponse reply = HYUser.LoginResponse.newBuilder().setStatus(0).setToken("token").build();
        byte[] data = packet(reply);
        writeInParts(Arrays.copyOfRange(data, HYPacket.PacketLength(), data.length), 5);
        final boolean[] called = new boolean[2];
        HYReceiveTask task = receive(data.length - HYPacket.PacketLength(), called);
        task.run();
        assertEquals(reply, task.responseEntity.entity);
        assertTrue(called[0]);

        peer.getOutputStream().write("no gzip".getBytes());
        task = receive("no gzip".length(), called);
        task.run();
        assertTrue(called[1] && task.responseEntity.isError);
    }

    /** A receive task for a LoginResponse body on the connection, as HYConnectPool's reader hands it over. */
    private HYReceiveTask receive(int bodyLength, final boolean[] called) {
        HYReceiveTask task = new HYReceiveTask();
        task.responseEntity.packet.serviceCode = HYBusiness.shareInstance().serviceCodeWithClass(HYUser.LoginResponse.class);
        task.responseEntity.packet.bodyLength = bodyLength;
        task.channel = connect.socketChannel;
        task.sockConnect = connect;
        task.callback = new HYSenderCallBack() {
            @Override
            public boolean senderSuccess(HYReceiveTask receiveTask) {
                return called[0] = true;
            }

            @Override
            public boolean senderFailure(HYReceiveTask receiveTask) {
                called[1] = true;
                return false;
            }
        };
        return task;
    }

    private static byte[] packet(GeneratedMessage message) {
        return HYBusiness.shareInstance().executeRequest(message).data();
    }

    /** Writes the bytes from the peer, pausing at each cut so that they arrive as separate segments. */
    private void writeInParts(byte[] data, int... cuts) {
        new Thread(() -> {
            try {
                OutputStream out = peer.getOutputStream();
                int from = 0;
                for (int cut : cuts) {
                    out.write(data, from, cut - from);
                    out.flush();
                    Thread.sleep(300);
                    from = cut;
                }
                out.write(data, from, data.length - from);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }
}
