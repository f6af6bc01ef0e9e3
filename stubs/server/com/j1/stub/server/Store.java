// Stands in for the backend's database: accounts, doctors, departments, questions and answers, ills and treatments,
// consult orders, chat messages, system notices, tokens, devices, SMS codes and queued pushes. Held in memory, seeded
// from a plain line-based data file (see stubs/server/data/seed.txt for the format); nothing is written back.
package com.j1.stub.server;

import com.google.protobuf.GeneratedMessage;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYDossier;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;
import com.j1.pb.model.HYUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    /** Absolute URLs of User/Patient images are this prefix plus the stored relative path. */
    static final String IMAGE_HOST = "http://img.example/upload/read/";

    static class Account {
        int id;
        String mobile;
        String password;
        String userType;
        String realname;
        String image;
        String gender;
        int age;
    }

    static class Question {
        int askerId;
        HYQuestion.SingleQuestion value;
    }

    static class Answer {
        int id;
        int questionId;
        int doctorId;
        HYChat.MessageInfo info;
    }

    static class Ill {
        int ownerId;
        HYDossier.SingleIll value;
    }

    static class Order {
        int id;
        int doctorId;
        int patientId;
        /** 0 pending, 1 accepted, 2 declined */
        int state;
    }

    static class ChatMessage {
        int fromId;
        int toId;
        HYChat.MessageInfo info;
    }

    final List<String> departments = new ArrayList<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, HYDoctor.Doctor> doctors = new HashMap<>();
    final List<Question> questions = new ArrayList<>();
    final List<Answer> answers = new ArrayList<>();
    final List<Ill> ills = new ArrayList<>();
    final Map<Integer, List<HYDossier.SingleTreatment>> treatments = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<ChatMessage> messages = new ArrayList<>();
    /** user id → system notices (3360, action 4), one push each, sent after each login of the user */
    final Map<Integer, List<GeneratedMessage>> notices = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> deviceTokens = new HashMap<>();
    /** mobile → {code, expiry millis} */
    final Map<String, String[]> smsCodes = new HashMap<>();
    final Set<String> verifiedMobiles = new HashSet<>();
    final Map<Integer, Deque<GeneratedMessage>> pushQueues = new HashMap<>();
    private int lastId;

    /**
     * Reads the data file: one record a line, fields separated by '|', '#' lines are comments.
     */
    Store(Path dataFile) throws IOException {
        Map<Integer, Integer> treatmentIll = new HashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
            case "department":
                departments.add(f[1]);
                break;
            case "account":
                Account account = new Account();
                account.id = seen(Integer.parseInt(f[1]));
                account.mobile = f[2];
                account.password = f[3];
                account.userType = f[4];
                account.realname = f[5];
                account.image = f[6];
                account.gender = f[7];
                account.age = Integer.parseInt(f[8]);
                accounts.put(account.id, account);
                break;
            case "doctor":
                Account doctor = accounts.get(Integer.parseInt(f[1]));
                doctors.put(doctor.id, HYDoctor.Doctor.newBuilder().setId(doctor.id).setDepartment(f[2]).setLevel(f[3])
                        .setRealname(doctor.realname).setImageUrl(doctor.image)
                        .setGender(doctor.gender).setAge(String.valueOf(doctor.age)).build());
                break;
            case "question":
                Question question = new Question();
                question.askerId = Integer.parseInt(f[2]);
                question.value = HYQuestion.SingleQuestion.newBuilder().setId(seen(Integer.parseInt(f[1]))).setDepartment(f[3])
                        .setSex(f[4]).setAge(Integer.parseInt(f[5])).setCreateDate(f[6]).setQuestionImg(f[7]).setQuestionInfo(f[8]).build();
                questions.add(question);
                break;
            case "answer":
                Answer answer = new Answer();
                answer.id = seen(Integer.parseInt(f[1]));
                answer.questionId = Integer.parseInt(f[2]);
                answer.doctorId = Integer.parseInt(f[3]);
                answer.info = HYChat.MessageInfo.newBuilder().setMsgId(f[2]).setCreateDate(f[4])
                        .setMsgType(HYChat.MsgType.forNumber(Integer.parseInt(f[5]))).setMsgValue(f[6]).build();
                answers.add(answer);
                break;
            case "ill":
                Ill ill = new Ill();
                ill.ownerId = Integer.parseInt(f[2]);
                Account owner = accounts.get(ill.ownerId);
                ill.value = HYDossier.SingleIll.newBuilder().setId(seen(Integer.parseInt(f[1]))).setStartDate(f[3]).setEndDate(f[4])
                        .setDepartment(f[5]).setIllType(f[6]).setHospital(f[7]).setDoctor(f[8]).setIllness(f[9]).setDescription(f[10])
                        .setRealname(owner.realname).setGender(owner.gender).setAge(owner.age).build();
                ills.add(ill);
                break;
            case "treatment":
                treatmentIll.put(seen(Integer.parseInt(f[1])), Integer.parseInt(f[2]));
                treatments.computeIfAbsent(Integer.parseInt(f[2]), k -> new ArrayList<>()).add(HYDossier.SingleTreatment.newBuilder()
                        .setId(Integer.parseInt(f[1])).setBeginDate(f[3]).setHospital(f[4]).setDepartment(f[5]).setIllType(f[6])
                        .setDoctor(f[7]).setImages(f[8]).setDescription(f[9]).build());
                break;
            case "drug":
                List<HYDossier.SingleTreatment> list = treatments.get(treatmentIll.get(Integer.parseInt(f[1])));
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId() == Integer.parseInt(f[1])) {
                        list.set(i, list.get(i).toBuilder().addDrugList(HYDossier.Drug.newBuilder().setName(f[2]).setAmount(f[3])
                                .setPrice(f[4]).setImageUrl(f[5])).build());
                    }
                }
                break;
            case "order":
                Order order = new Order();
                order.id = seen(Integer.parseInt(f[1]));
                order.doctorId = Integer.parseInt(f[2]);
                order.patientId = Integer.parseInt(f[3]);
                order.state = Integer.parseInt(f[4]);
                orders.add(order);
                break;
            case "message":
                ChatMessage message = new ChatMessage();
                message.fromId = Integer.parseInt(f[1]);
                message.toId = Integer.parseInt(f[2]);
                message.info = HYChat.MessageInfo.newBuilder().setMsgId(conversationId(message.fromId, message.toId))
                        .setOrderId(Integer.parseInt(f[3])).setCreateDate(f[4]).setMsgType(HYChat.MsgType.forNumber(Integer.parseInt(f[5])))
                        .setMsgValue(f[6]).build();
                messages.add(message);
                break;
            case "notice":
                notices.computeIfAbsent(Integer.parseInt(f[2]), k -> new ArrayList<>()).add(HYHome.GetHomePageRequest.newBuilder()
                        .addSessionList(HYHome.HomeSession.newBuilder().setAction(HYHome.HomeSessionType.PayReminder)
                                .setMsgId(String.valueOf(seen(Integer.parseInt(f[1])))).setTimeStamp(f[3]).setTitle(f[4]).setContent(f[5]))
                        .build());
                break;
            default:
                throw new IOException("unknown record: " + line);
            }
        }
    }

    private int seen(int id) {
        lastId = Math.max(lastId, id);
        return id;
    }

    int nextId() {
        return ++lastId;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String conversationId(int a, int b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    static <T> List<T> page(List<T> list, int offset) {
        return list.subList(Math.min(offset, list.size()), Math.min(offset + Constants.PAGE_SIZE, list.size()));
    }

    Account accountByMobile(String mobile) {
        for (Account account : accounts.values()) {
            if (account.mobile.equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    /** realname, or the mobile when no name is set */
    String nameOf(int userId) {
        Account account = accounts.get(userId);
        return account.realname.isEmpty() ? account.mobile : account.realname;
    }

    HYUser.User user(int userId) {
        Account account = accounts.get(userId);
        return HYUser.User.newBuilder().setId(account.id).setMobile(account.mobile).setRealname(account.realname)
                .setImageUrl(account.image.isEmpty() ? "" : IMAGE_HOST + account.image).build();
    }

    HYQuestion.SingleAnswer answer(Answer answer) {
        return HYQuestion.SingleAnswer.newBuilder().setId(answer.id).setAnswer(answer.info).setDoctor(doctors.get(answer.doctorId)).build();
    }

    /** the stored question with its answer count and latest answer */
    HYQuestion.SingleQuestion question(Question question) {
        HYQuestion.SingleQuestion.Builder builder = question.value.toBuilder();
        List<Answer> list = answersOf(question.value.getId());
        builder.setAnswerCount(list.size());
        if (!list.isEmpty()) {
            builder.setLatestAnswer(answer(list.get(0)));
        }
        return builder.build();
    }

    Question questionById(int id) {
        for (Question question : questions) {
            if (question.value.getId() == id) {
                return question;
            }
        }
        return null;
    }

    /** answers of a question, newest first */
    List<Answer> answersOf(int questionId) {
        List<Answer> list = new ArrayList<>();
        for (Answer answer : answers) {
            if (answer.questionId == questionId) {
                list.add(0, answer);
            }
        }
        return list;
    }

    /** the pair's latest order, or null */
    Order latestOrder(int doctorId, int patientId) {
        Order latest = null;
        for (Order order : orders) {
            if (order.doctorId == doctorId && order.patientId == patientId) {
                latest = order;
            }
        }
        return latest;
    }

    void queuePush(int userId, GeneratedMessage push) {
        pushQueues.computeIfAbsent(userId, k -> new ArrayDeque<>()).add(push);
    }
}
