package com.j1.wireless.Business;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.GeneratedMessage;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.util.MD5Utils;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 请求包经 HYRequestEntity 编码, 再经 HYPacket 与 HYBusiness 解码, 得到相同的消息
 *
 */
public class HYPacketCodecTest {

    @Test
    public void encodedCodeRoundTrip() {
        HYUser.LoginRequest.Builder builder = HYUser.LoginRequest.newBuilder();
        builder.setMobile("13800000000");
        builder.setPassword(MD5Utils.Md5("123456"));
        assertRoundTrip(builder.build(), true);
    }

    @Test
    public void plainCodeRoundTrip() {
        HYSystem.KeepLiveRequest.Builder builder = HYSystem.KeepLiveRequest.newBuilder();
        builder.setStatus(1);
        assertRoundTrip(builder.build(), false);
    }

    private void assertRoundTrip(GeneratedMessage message, boolean encoded) {
        HYRequestEntity request = HYBusiness.shareInstance().executeRequest(message);
        ByteBuffer data = ByteBuffer.wrap(request.data());

        // Read the way HYConnectPool reads a reply: the header first, then a body buffer of bodyLength
        HYPacket packet = new HYPacket();
        packet.resetPack(data);
        ByteBuffer body = ByteBuffer.allocate(packet.bodyLength);
        body.put(data);
        body.flip();

        assertEquals(request.serviceCode, packet.serviceCode);
        assertEquals(encoded, !Arrays.equals(message.toByteArray(), body.array()));
        assertEquals(message, HYBusiness.shareInstance().executeResponseWithServiceCode(packet.serviceCode, body));
    }

}
