// Stands in for the app's backend at Constants.SOCKET_SERVER_HOST:SOCKET_SERVER_PORT (the com.j1.wireless protocol:
// 16-byte header length/version/serviceCode/token, protobuf body, DES+gzip except 3408/3421) together with its http file
// hosts (FileServer) and its SMS gateway (the code it would send is printed and kept for tests). It works on the app's
// own protocol classes (HYBusiness, HYRequestEntity, ServiceCodeMapping) and its own state (Store). One thread per
// socket; pushes go out from one thread, queued per user while offline and spaced 100 ms apart.
// Start: StubServer.main(<data file> <socket port> <http port>), or start(...) / startForApp(...) from a test.
package com.j1.stub.server;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;
import com.j1.pb.model.HYSystem;
import com.j1.pb.model.HYUser;
import com.j1.pb.service.mapping.ServiceCodeMapping;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYPacket;
import com.j1.wireless.Business.HYRequestEntity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    /** The data file shipped with the server, relative to the project directory. */
    public static final Path SEED_FILE = Path.of("stubs/server/data/seed.txt");

    /** Requests that act for the user bound to the socket. */
    private static final Set<Integer> NEEDS_USER = Set.of(3326, 3411, 3415, 3428);

    private final Store store;
    private final ServerSocket serverSocket;
    private final FileServer fileServer;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    private class Connection {
        final Socket socket;
        final OutputStream out;
        String uuid;
        volatile Integer userId;
        /** set by the first request other than the handshake (3420, 3427); nothing unsolicited is sent before */
        volatile boolean ready;
        /** set by a login; the notices go out after the next request but the heartbeat (3408): screens listen, then ask */
        boolean noticesDue;
        final Deque<GeneratedMessage> outbox = new ConcurrentLinkedDeque<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** the whole packet in one write: the client reads header and body each in one read */
        synchronized void write(GeneratedMessage message, int token) throws IOException {
            HYRequestEntity entity = new HYRequestEntity();
            entity.entity = message;
            entity.setToken(token);
            out.write(entity.data());
            out.flush();
        }
    }

    /**
     * Starts the socket server and the http file server on 127.0.0.1; a port of 0 picks a free one.
     */
    public static StubServer start(Path dataFile, int socketPort, int httpPort) throws IOException {
        return new StubServer(dataFile, socketPort, httpPort);
    }

    /**
     * Starts on free ports (the ports already set in socket.server.port and http.proxyPort are reused, since Constants
     * reads the socket address once per JVM) and points the app at it: socket.server.host/port and http.proxyHost/proxyPort.
     */
    public static StubServer startForApp(Path dataFile) throws IOException {
        StubServer server = start(dataFile, Integer.getInteger("socket.server.port", 0), Integer.getInteger("http.proxyPort", 0));
        System.setProperty("socket.server.host", "127.0.0.1");
        System.setProperty("socket.server.port", String.valueOf(server.getSocketPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
        return server;
    }

    private StubServer(Path dataFile, int socketPort, int httpPort) throws IOException {
        store = new Store(dataFile);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), socketPort));
        fileServer = new FileServer(httpPort, Files.createTempDirectory("stub-server-uploads"),
                dataFile.toAbsolutePath().getParent().resolve("files"));
        daemon(this::acceptLoop, "stub-socket-accept");
        daemon(this::pushLoop, "stub-socket-push");
    }

    public int getSocketPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return fileServer.getPort();
    }

    /** The SMS code the gateway would have sent to this mobile (3390), or null. */
    public String getLastSmsCode(String mobile) {
        synchronized (store) {
            String[] code = store.smsCodes.get(mobile);
            return code == null ? null : code[0];
        }
    }

    /** The user a token was issued to, or null when the token is unknown or revoked. */
    public Integer getUserIdOfToken(String token) {
        synchronized (store) {
            return store.tokens.get(token);
        }
    }

    public void stop() throws IOException {
        serverSocket.close();
        fileServer.stop();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Path.of(args[0]) : SEED_FILE, args.length > 1 ? Integer.parseInt(args[1]) : 9443,
                args.length > 2 ? Integer.parseInt(args[2]) : 9080);
        System.out.println("[stub-server] data " + (args.length > 0 ? args[0] : SEED_FILE) + ", socket 127.0.0.1:" + server.getSocketPort()
                + ", http 127.0.0.1:" + server.getHttpPort());
        Thread.currentThread().join();
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void log(String text) {
        System.out.println("[stub-server] " + text);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(10 * 60 * 1000);
                Connection connection = new Connection(socket);
                connections.add(connection);
                daemon(() -> serve(connection), "stub-socket");
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Connection connection) {
        try (Socket socket = connection.socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int length = in.readInt();
                in.readInt();
                int code = in.readInt();
                int token = in.readInt();
                byte[] body = new byte[length - HYPacket.PacketLength()];
                in.readFully(body);
                GeneratedMessage request = HYBusiness.shareInstance().executeResponseWithServiceCode(code, ByteBuffer.wrap(body));
                if (request == null) {
                    log("cannot decode a request with code " + code + ", no reply");
                    continue;
                }
                GeneratedMessage reply;
                synchronized (store) {
                    reply = handle(connection, code, request);
                }
                log(code + " (user " + connection.userId + ")" + (reply == null ? "" : " -> " + ServiceCodeMapping.getCodeByModel(reply.getClass().getName())));
                if (reply != null) {
                    connection.write(reply, token);
                }
                if (code != 3420 && code != 3427) {
                    connection.ready = true;
                }
            }
        } catch (IOException e) {
            // closed by the client, by stop() or after 10 minutes without a request
        } finally {
            connections.remove(connection);
        }
    }

    /** Sends one queued push per ready socket every 100 ms; a socket takes its own outbox first, then its user's queue. */
    private void pushLoop() {
        while (!serverSocket.isClosed()) {
            for (Connection connection : connections) {
                Integer userId = connection.userId;
                GeneratedMessage push;
                boolean queued = false;
                synchronized (store) {
                    if (!connection.ready) {
                        continue;
                    }
                    push = connection.outbox.poll();
                    if (push == null && userId != null && store.pushQueues.containsKey(userId)) {
                        push = store.pushQueues.get(userId).poll();
                        queued = true;
                    }
                }
                if (push == null) {
                    continue;
                }
                try {
                    connection.write(push, 2 + random.nextInt(99999998));
                    log("push " + ServiceCodeMapping.getCodeByModel(push.getClass().getName()) + " to user " + userId);
                } catch (IOException e) {
                    // the socket's own outbox (a forced logout, the notices of a login) is not kept for later
                    if (queued) {
                        synchronized (store) {
                            store.pushQueues.get(userId).addFirst(push);
                        }
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A reply of the response type paired with the request code (code + 1) carrying only status and msg. */
    private static GeneratedMessage status(int requestCode, int status, String msg) {
        try {
            Class<?> type = Class.forName(ServiceCodeMapping.getModelByCode(requestCode + 1));
            Message.Builder builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
            builder.setField(builder.getDescriptorForType().findFieldByName("status"), status);
            builder.setField(builder.getDescriptorForType().findFieldByName("msg"), msg);
            return (GeneratedMessage) builder.build();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private GeneratedMessage handle(Connection connection, int code, GeneratedMessage request) {
        Integer me = connection.userId;
        if (NEEDS_USER.contains(code) && me == null) {
            return status(code, -1, "请先登录");
        }
        if (connection.noticesDue && me != null && code != 3408) {
            connection.noticesDue = false;
            connection.outbox.addAll(store.notices.getOrDefault(me, List.of()));
        }
        switch (code) {
        case 3420: {
            HYSystem.deviceInfoRequest device = (HYSystem.deviceInfoRequest) request;
            connection.uuid = device.getUuid().isEmpty() ? connection.socket.getInetAddress().getHostAddress() : device.getUuid();
            connection.userId = null;
            return HYSystem.VerifyResponse.newBuilder().setStatus(0).setToken(deviceToken(connection.uuid)).build();
        }
        case 3408:
            return null;
        case 3427: {
            String token = ((HYUser.loginVerifyRequest) request).getToken();
            Integer userId = store.tokens.get(token);
            if (userId == null) {
                return HYUser.LoginResponse.newBuilder().setStatus(-1).setMsg("登录已失效，请重新登录").build();
            }
            connection.userId = userId;
            connection.noticesDue = true;
            return HYUser.LoginResponse.newBuilder().setStatus(0).setMsg("").setUser(store.user(userId)).setToken(token).build();
        }
        case 3257: {
            HYUser.LoginRequest login = (HYUser.LoginRequest) request;
            Store.Account account = store.accountByMobile(login.getMobile());
            if (account == null || !account.password.equals(login.getPassword())) {
                return HYUser.LoginResponse.newBuilder().setStatus(-1).setMsg("手机号或密码错误").build();
            }
            connection.noticesDue = true;
            return HYUser.LoginResponse.newBuilder().setStatus(0).setMsg("登录成功").setUser(store.user(account.id))
                    .setToken(issueToken(connection, account.id)).build();
        }
        case 3390: {
            String mobile = ((HYUser.RegisterRequest) request).getMobile();
            if (!mobile.matches("1\\d{10}")) {
                return status(code, -1, "请输入有效的手机号码");
            }
            if (store.accountByMobile(mobile) != null) {
                return status(code, -1, "该手机号已注册");
            }
            String smsCode = String.format("%06d", random.nextInt(1000000));
            store.smsCodes.put(mobile, new String[] { smsCode, String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000) });
            log("SMS to " + mobile + ": verification code " + smsCode);
            return status(code, 0, "验证码已发送");
        }
        case 3392: {
            HYUser.RegisterStop2Request verify = (HYUser.RegisterStop2Request) request;
            String[] sent = store.smsCodes.get(verify.getMobile());
            if (sent == null || !sent[0].equals(verify.getVerifyCode()) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
                return status(code, -1, "验证码错误或已过期");
            }
            store.verifiedMobiles.add(verify.getMobile());
            return status(code, 0, "验证成功");
        }
        case 3406: {
            HYUser.RegisterStop3Request register = (HYUser.RegisterStop3Request) request;
            if (store.accountByMobile(register.getMobile()) != null) {
                return status(code, -1, "该手机号已注册");
            }
            if (!store.verifiedMobiles.remove(register.getMobile())) {
                return status(code, -1, "请先验证手机号");
            }
            Store.Account account = new Store.Account();
            account.id = store.nextId();
            account.mobile = register.getMobile();
            account.password = register.getPassword();
            account.userType = register.getUserType();
            account.realname = "";
            account.image = "";
            account.gender = "";
            store.accounts.put(account.id, account);
            if ("doctor".equals(account.userType)) {
                store.doctors.put(account.id, HYDoctor.Doctor.newBuilder().setId(account.id).build());
            }
            return HYUser.RegisterStop3Response.newBuilder().setStatus(0).setMsg("注册成功").setUser(store.user(account.id))
                    .setToken(issueToken(connection, account.id)).build();
        }
        case 3423: {
            HYUser.PatientListRequest patients = (HYUser.PatientListRequest) request;
            return HYUser.PatientListResponse.newBuilder().setStatus(0).setMsg("")
                    .addAllPatientList(Store.page(patientsOf(patients.getDoctorId()), patients.getOffset())).build();
        }
        case 3378: {
            HYQuestion.GetDepartmentResponse.Builder departments = HYQuestion.GetDepartmentResponse.newBuilder().setStatus(0).setMsg("");
            for (String name : store.departments) {
                departments.addDepartmentList(HYQuestion.Department.newBuilder().setName(name));
            }
            return departments.build();
        }
        case 3370: {
            HYQuestion.AllQuestionRequest all = (HYQuestion.AllQuestionRequest) request;
            List<HYQuestion.SingleQuestion> list = new ArrayList<>();
            for (Store.Question question : newestFirst(store.questions)) {
                if (all.getDepartment().isEmpty() || all.getDepartment().equals(question.value.getDepartment())) {
                    list.add(store.question(question));
                }
            }
            HYQuestion.AllQuestionResponse.Builder reply = HYQuestion.AllQuestionResponse.newBuilder().setStatus(0).setMsg("")
                    .addAllQuestion(Store.page(list, all.getOffset()));
            if (me != null && store.doctors.containsKey(me)) {
                reply.setDoctor(store.doctors.get(me));
            }
            return reply.build();
        }
        case 3374: {
            HYQuestion.GetMyQuestionRequest mine = (HYQuestion.GetMyQuestionRequest) request;
            List<HYQuestion.SingleQuestion> list = new ArrayList<>();
            for (Store.Question question : newestFirst(store.questions)) {
                if (question.askerId == mine.getUserId()) {
                    list.add(store.question(question));
                }
            }
            return HYQuestion.GetMyQuestionResponse.newBuilder().setStatus(0).setMsg("").addAllQuestion(Store.page(list, mine.getOffset())).build();
        }
        case 3376: {
            HYQuestion.GetQuestionDetailRequest detail = (HYQuestion.GetQuestionDetailRequest) request;
            Store.Question question = store.questionById(detail.getQuestionId());
            if (question == null) {
                return status(code, 1, "问题不存在");
            }
            HYQuestion.GetQuestionDetailResponse.Builder reply = HYQuestion.GetQuestionDetailResponse.newBuilder().setStatus(0).setMsg("")
                    .setQuestion(store.question(question));
            for (Store.Answer answer : Store.page(store.answersOf(question.value.getId()), detail.getOffset())) {
                reply.addAnswer(store.answer(answer));
            }
            return reply.build();
        }
        case 3415: {
            HYQuestion.PostAnswerRequest post = (HYQuestion.PostAnswerRequest) request;
            if (!store.doctors.containsKey(me)) {
                return status(code, -1, "只有医生可以回答问题");
            }
            if (post.getAnswer().getMsgValue().isBlank()) {
                return status(code, -1, "请填写有效的回复内容");
            }
            if (store.questionById(post.getQuestionId()) == null) {
                return status(code, 1, "问题不存在");
            }
            Store.Answer answer = new Store.Answer();
            answer.id = store.nextId();
            answer.questionId = post.getQuestionId();
            answer.doctorId = me;
            answer.info = post.getAnswer().toBuilder().setMsgId(String.valueOf(post.getQuestionId())).setCreateDate(Store.now()).build();
            store.answers.add(answer);
            return status(code, 0, "回答成功");
        }
        case 3417: {
            HYQuestion.MyRepliedQuestionListRequest replied = (HYQuestion.MyRepliedQuestionListRequest) request;
            Set<Integer> questionIds = new LinkedHashSet<>();
            for (Store.Answer answer : newestFirst(store.answers)) {
                if (answer.doctorId == replied.getDoctorId()) {
                    questionIds.add(answer.questionId);
                }
            }
            List<HYQuestion.SingleQuestion> list = new ArrayList<>();
            for (int questionId : questionIds) {
                list.add(store.question(store.questionById(questionId)));
            }
            return HYQuestion.MyRepliedQuestionListResponse.newBuilder().setStatus(0).setMsg("")
                    .addAllQuestionList(Store.page(list, replied.getOffset())).build();
        }
        case 3348: {
            HYDoctor.Doctor doctor = store.doctors.get(((HYDoctor.GetDoctorInfoRequest) request).getDoctorId());
            if (doctor == null) {
                return status(code, 1, "医生不存在");
            }
            return HYDoctor.GetDoctorInfoResponse.newBuilder().setStatus(0).setMsg("").setDoctor(doctor).build();
        }
        case 3411: {
            if (!store.doctors.containsKey(me)) {
                return status(code, -1, "只有医生可以修改医生资料");
            }
            HYDoctor.Doctor doctor = ((HYDoctor.EditDoctorInfoRequest) request).getDoctor().toBuilder().setId(me).build();
            store.doctors.put(me, doctor);
            store.accounts.get(me).realname = doctor.getRealname();
            store.accounts.get(me).image = doctor.getImageUrl();
            return HYDoctor.EditDoctorInfoResponse.newBuilder().setStatus(0).setMsg("保存成功").setDoctor(doctor).build();
        }
        case 3350: {
            HYDossier.IllHistoryRequest history = (HYDossier.IllHistoryRequest) request;
            List<HYDossier.SingleIll> list = new ArrayList<>();
            for (Store.Ill ill : newestFirst(store.ills)) {
                if (ill.ownerId == history.getUserId()) {
                    list.add(ill.value);
                }
            }
            return HYDossier.IllHistoryResponse.newBuilder().setStatus(0).setMsg("").addAllIllList(Store.page(list, history.getOffset())).build();
        }
        case 3354: {
            HYDossier.SingleIllDetailRequest detail = (HYDossier.SingleIllDetailRequest) request;
            return HYDossier.SingleIllDetailResponse.newBuilder().setStatus(0).setMsg("")
                    .addAllTreatments(Store.page(store.treatments.getOrDefault(detail.getCaseId(), List.of()), detail.getOffset())).build();
        }
        case 3330: {
            HYChat.ChatRecordRequest record = (HYChat.ChatRecordRequest) request;
            String conversation = record.getMsgId().isEmpty() ? Store.conversationId(record.getFromId(), record.getToId()) : record.getMsgId();
            List<HYChat.MessageRecord> list = new ArrayList<>();
            for (Store.ChatMessage message : store.messages) {
                if (message.info.getMsgId().equals(conversation)) {
                    list.add(HYChat.MessageRecord.newBuilder().setFromId(message.fromId).setMsg(message.info).build());
                }
            }
            HYChat.ChatRecordResponse.Builder reply = HYChat.ChatRecordResponse.newBuilder().setStatus(0).setMsg("")
                    .addAllMsgList(Store.page(list, record.getOffset()));
            for (int participant : new int[] { record.getFromId(), record.getToId() }) {
                if (store.doctors.containsKey(participant)) {
                    reply.setDoctor(store.doctors.get(participant));
                }
            }
            return reply.build();
        }
        case 3326:
            return sendMessage(me, (HYChat.SendMsgRequest) request);
        case 3428: {
            HYChat.ChatVerifyRequest verify = (HYChat.ChatVerifyRequest) request;
            Store.Order order = store.latestOrder(verify.getDoctorId(), verify.getPatientId());
            if (order == null) {
                order = new Store.Order();
                order.id = store.nextId();
                order.doctorId = verify.getDoctorId();
                order.patientId = verify.getPatientId();
                store.orders.add(order);
            }
            if (order.state == 2) {
                return status(code, 1, "医生已拒绝本次咨询");
            }
            return HYChat.ChatVerifyResponse.newBuilder().setStatus(0).setMsg("").setOrderId(String.valueOf(order.id)).build();
        }
        case 3432: {
            // the request has no fields: the asking patient's latest pending order (from 3428) names the doctor
            Store.Order pending = null;
            for (Store.Order order : store.orders) {
                if (me != null && order.patientId == me && order.state == 0) {
                    pending = order;
                }
            }
            if (pending != null) {
                store.queuePush(pending.doctorId, session(HYHome.HomeSessionType.ChatReminder, store.nameOf(me), "",
                        store.accounts.get(me).image, Store.conversationId(me, pending.doctorId), String.valueOf(pending.id)));
            }
            return null;
        }
        case 3433: {
            HYChat.TalkDisagreeRequest answer = (HYChat.TalkDisagreeRequest) request;
            Store.Order order = null;
            for (Store.Order candidate : store.orders) {
                if (me != null && candidate.doctorId == me && (answer.getOrderId().isEmpty() ? candidate.patientId == answer.getPatientId()
                        : String.valueOf(candidate.id).equals(answer.getOrderId()))) {
                    order = candidate;
                }
            }
            if (order != null) {
                order.state = answer.getIsAllow() == 1 ? 1 : 2;
                store.queuePush(order.patientId, session(HYHome.HomeSessionType.PayReminder, "咨询通知",
                        store.nameOf(me) + (order.state == 1 ? "医生已接受您的咨询" : "医生已拒绝您的咨询"), "",
                        Store.conversationId(me, order.patientId), String.valueOf(order.id)));
            }
            return null;
        }
        default:
            log("no handler for code " + code);
            return null;
        }
    }

    private String deviceToken(String uuid) {
        return store.deviceTokens.computeIfAbsent(uuid, k -> UUID.randomUUID().toString());
    }

    /**
     * A new token for the user (older ones are revoked); binds every socket of this device to the user and forces the
     * user's sockets on other devices offline (3421).
     */
    private String issueToken(Connection connection, int userId) {
        store.tokens.values().removeIf(id -> id == userId);
        String token = UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, userId);
        for (Connection other : connections) {
            if (Objects.equals(other.uuid, connection.uuid)) {
                other.userId = userId;
            } else if (Objects.equals(other.userId, userId)) {
                other.outbox.add(HYSystem.forceOfflineRequest.newBuilder().setMsg("您的账号已在其他设备登录").build());
                other.userId = null;
            }
        }
        return token;
    }

    private List<HYUser.Patient> patientsOf(int doctorId) {
        List<HYUser.Patient> list = new ArrayList<>();
        for (Store.Account account : store.accounts.values()) {
            int id = account.id;
            boolean chat = store.latestOrder(doctorId, id) != null;
            boolean answered = false;
            boolean asked = false;
            for (Store.ChatMessage message : store.messages) {
                chat |= message.info.getMsgId().equals(Store.conversationId(doctorId, id));
            }
            for (Store.Question question : store.questions) {
                asked |= question.askerId == id;
                for (Store.Answer answer : store.answers) {
                    answered |= question.askerId == id && answer.questionId == question.value.getId() && answer.doctorId == doctorId;
                }
            }
            if (id == doctorId || !chat && !answered) {
                continue;
            }
            boolean dossier = false;
            for (Store.Ill ill : store.ills) {
                dossier |= ill.ownerId == id;
            }
            boolean online = false;
            for (Connection connection : connections) {
                online |= Objects.equals(connection.userId, id);
            }
            list.add(HYUser.Patient.newBuilder().setId(id).setRealname(account.realname).setMobile(account.mobile).setGender(account.gender)
                    .setAge(account.age).setImageUrl(store.user(id).getImageUrl()).setQuestionStatus(asked ? 1 : 0).setChatStatus(chat ? 1 : 0)
                    .setDossierStatus(dossier ? 1 : 0).setConnectionStatus(online ? 0 : 1).setDrugStatus(0).build());
        }
        return list;
    }

    /**
     * 3326: stored under the conversation id min_max, then pushed to the receiver; the first message of a pair is
     * preceded by a 3360 conversation header so the receiver's home row has a title and an icon.
     */
    private GeneratedMessage sendMessage(int me, HYChat.SendMsgRequest send) {
        if (send.getFromId() != me) {
            return status(3326, -1, "发送者不是当前登录用户");
        }
        if (!store.accounts.containsKey(send.getToId())) {
            return status(3326, 1, "接收者不存在");
        }
        String conversation = Store.conversationId(me, send.getToId());
        Store.Order order = store.latestOrder(me, send.getToId());
        if (order == null) {
            order = store.latestOrder(send.getToId(), me);
        }
        HYChat.MessageInfo.Builder info = send.getMsg().toBuilder().setMsgId(conversation).setOrderId(order == null || order.state == 2 ? 0 : order.id);
        if (info.getCreateDate().isEmpty()) {
            info.setCreateDate(Store.now());
        }
        boolean first = true;
        for (Store.ChatMessage message : store.messages) {
            first &= !message.info.getMsgId().equals(conversation);
        }
        Store.ChatMessage message = new Store.ChatMessage();
        message.fromId = me;
        message.toId = send.getToId();
        message.info = info.build();
        store.messages.add(message);
        if (first) {
            String[] preview = { message.info.getMsgValue(), "[图片]", "[语音]" };
            store.queuePush(send.getToId(), session(HYHome.HomeSessionType.Consult, store.nameOf(me), preview[message.info.getMsgType().getNumber()],
                    store.accounts.get(me).image, conversation, String.valueOf(message.info.getOrderId())));
        }
        store.queuePush(send.getToId(), send.toBuilder().setMsg(message.info).build());
        return status(3326, 0, "发送成功");
    }

    private static HYHome.GetHomePageRequest session(HYHome.HomeSessionType action, String title, String content, String iconUrl,
            String msgId, String businessId) {
        return HYHome.GetHomePageRequest.newBuilder().addSessionList(HYHome.HomeSession.newBuilder().setAction(action).setTitle(title)
                .setContent(content).setTimeStamp(Store.now()).setIconUrl(iconUrl).setMsgId(msgId).setBusinessId(businessId)).build();
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }
}
