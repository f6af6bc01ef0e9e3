package com.j1.healthcare.doctor.jobs;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.Business.HYRequestEntity;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Another phone on the server replacement (the patient's, or the same account's on another device): its own socket,
 * packets built and read by the app's own codec. A packet whose token is not the pending request's is a push and is
 * kept for awaitPush.
 */
final class SecondClient implements Closeable {

    /**
     * Shared by every SecondClient in the JVM, so no two requests from these clients carry the
     * same token.
     */
    private static int lastToken = 200000000;

    final int id;
    private final Socket socket;
    private final DataInputStream in;
    private final List<GeneratedMessage> pushes = new ArrayList<>();
    private int readToken;

    SecondClient(String mobile) throws IOException {
        socket = new Socket("127.0.0.1", Jobs.server().getSocketPort());
        // Reads give up after 15 s, so call and awaitPush throw rather than hang.
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        call(HYSystem.deviceInfoRequest.newBuilder().setUuid(UUID.randomUUID().toString()).build());
        // Every account used here has the password "123456", sent MD5-hashed.
        id = ((HYUser.LoginResponse) call(HYUser.LoginRequest.newBuilder().setMobile(mobile).setPassword(MD5Utils.Md5("123456")).build()))
                .getUser().getId();
    }

    /** Sends the request without waiting (3432 has no reply); returns its token. */
    int send(GeneratedMessage request) throws IOException {
        HYRequestEntity entity = HYBusiness.shareInstance().executeRequest(request);
        // The token is set after building, so the reply can be matched to this request.
        entity.setToken(++lastToken);
        socket.getOutputStream().write(entity.data());
        return entity.getToken();
    }

    /** Sends the request and returns the reply with its token. */
    GeneratedMessage call(GeneratedMessage request) throws IOException {
        int token = send(request);
        // Packets before the reply are pushes. They are kept for awaitPush, not dropped.
        while (true) {
            GeneratedMessage message = read();
            if (readToken == token) {
                return message;
            }
            pushes.add(message);
        }
    }

    /** Sends a text to the doctor as the patient's app would (3326); returns the reply's status. */
    int say(int doctorId, String text) throws IOException {
        // The conversation id joins both user ids smaller first: 12 and 3 give "3_12", so either
        // side names it alike.
        HYChat.MessageInfo msg = HYChat.MessageInfo.newBuilder().setMsgId(Math.min(id, doctorId) + "_" + Math.max(id, doctorId))
                .setMsgType(HYChat.MsgType.forNumber(0)).setMsgValue(text).build();
        return ((HYChat.SendMsgResponse) call(HYChat.SendMsgRequest.newBuilder().setToId(doctorId).setFromId(id).setMsg(msg).build())).getStatus();
    }

    /** The first push (kept or still to come, within the socket's timeout) of the type that passes the test. */
    <T> T awaitPush(Class<T> type, Predicate<T> test) throws IOException {
        // Kept pushes are scanned first, then new ones are read one by one. Each read push is
        // kept, so a later call still sees it.
        for (int seen = 0;; seen++) {
            if (seen == pushes.size()) {
                pushes.add(read());
            }
            if (type.isInstance(pushes.get(seen)) && test.test(type.cast(pushes.get(seen)))) {
                return type.cast(pushes.get(seen));
            }
        }
    }

    private GeneratedMessage read() throws IOException {
        // Header: total length, one int skipped, service code, token. The length includes the
        // header, so the body is the length minus HYPacket.PacketLength().
        int length = in.readInt();
        in.readInt();
        int code = in.readInt();
        readToken = in.readInt();
        byte[] body = new byte[length - HYPacket.PacketLength()];
        in.readFully(body);
        // The service code picks the message type the body is parsed as.
        return HYBusiness.shareInstance().executeResponseWithServiceCode(code, ByteBuffer.wrap(body));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
