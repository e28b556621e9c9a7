/*
 * Replacement chat gateway (stand-in for the app's chat servers): a gate that names the
 * connector, and the connector that takes the app's sends and receipts, stores each message in
 * the server's "messages" collection and pushes it to the online members of its room or to the
 * peer. A frame is a 4-byte big-endian length, then the body: a 4-byte sequence id, a route-length
 * byte, the route, then the JSON (UTF-8). A reply echoes the sequence id with an empty route; a
 * push has sequence id 0, the event as route, and {"route", "body"}. Loopback only.
 *
 * The assistant (stand-in for the outside bot and agent service) stores each message sent to it in
 * "ai_messages" and answers from its text and the company's apps as getAiAppMapList gives them
 * (name, aliases, route_url): a text in one of the assistant's sentence forms (打电话给…, 签到 …) with a
 * colleague's or department's name from the company gets a reply whose one action opens the route the app
 * registers for it; a text that names one app gets a reply whose one action opens its route, several a reply
 * to pick one from, none the "unknown" reply. The check for a person answers 200
 * while a manager of the company is online; the request for a person goes to that manager as a
 * private chat, the user is told whom it went to (chatAiForManagerPower), and what the user then
 * writes to the manager goes on as private chats.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gateway {
    /** The assistant's sentence forms (the app's examples of what to ask it) and the routes the app registers for them. */
    private static final String[][] FORMS = {
        {"打电话给(.+)", "call/user/{nickname}/{user}"}, {"发消息给(.+)", "msg/create/0/{user}/0/0"},
        {"告诉(.+?)(到.+)", "msg/create/0/{user}/0/{text}"}, {"看看(.+)的工作记录", "workrecord/list/0/0/{user}"},
        {"查看(.+)的任务", "job/list/0/{group}/0/0/{user}/0/0"}, {"(.+)的客户", "customer/list/{user}/1"},
        {"(.+)有哪些人", "group/member/{group}"}, {"提醒我()(.+)", "job/create/0/0/0/{text}"},
        {"添加成员()", "mate/create/{root}"}, {"修改密码()", "set/password/1"}, {"设置()", "set/detail"},
        {"签到()", "workrecord/sign_in/1"}, {"我今天有哪些待办事项()", "job/list/0"}, {"新建任务()", "job/create"}};
    private final Store store;
    private final ServerSocket gate;
    private final ServerSocket connector;
    private final Map<String, List<Session>> online = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    /** Message times only go forward, so a room's messages keep the order they were sent in. */
    private final AtomicLong lastTime = new AtomicLong();

    private class Session {
        final Socket socket;
        final DataOutputStream out;
        String userId = "";
        String companyId = "";
        /** The assistant's answer, pushed after the reply to the message it answers. */
        JSONObject answer;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int seq, String route, JSONObject json) {
            byte[] routeBytes = route.getBytes(StandardCharsets.ISO_8859_1);
            byte[] content = json.toJSONString().getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(5 + routeBytes.length + content.length);
                out.writeInt(seq);
                out.writeByte(routeBytes.length);
                out.write(routeBytes);
                out.write(content);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            List<Session> sessions = online.get(userId);
            if (sessions != null) {
                sessions.remove(this);
            }
        }
    }

    Gateway(Store store, int gatePort) throws IOException {
        this.store = store;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        gate = new ServerSocket(gatePort, 50, loopback);
        connector = new ServerSocket(Integer.parseInt(StubServer.setting("stub.connector.port", "0")), 50, loopback);
    }

    public int gatePort() {
        return gate.getLocalPort();
    }

    void start() {
        accept(gate, true);
        accept(connector, false);
    }

    void stop() {
        running = false;
        try {
            gate.close();
            connector.close();
        } catch (IOException ignored) {
            // closing
        }
        online.values().forEach(sessions -> sessions.forEach(Session::close));
    }

    private void accept(ServerSocket server, boolean isGate) {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket, isGate));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, isGate ? "stub-gate" : "stub-connector");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(Socket socket, boolean isGate) {
        Session session;
        try {
            session = new Session(socket);
        } catch (IOException e) {
            return;
        }
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (running) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                int seq = ((body[0] & 0xff) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
                int routeLength = body[4] & 0xff;
                String route = new String(body, 5, routeLength, StandardCharsets.ISO_8859_1);
                String text = new String(body, 5 + routeLength, body.length - 5 - routeLength, StandardCharsets.UTF_8);
                JSONObject json = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
                JSONObject reply;
                synchronized (store) {
                    reply = answer(session, isGate, route, json);
                }
                session.send(seq, "", reply);
                if (session.answer != null) {
                    push(session.userId, "onChat", session.answer);
                    session.answer = null;
                }
            }
        } catch (IOException | RuntimeException e) {
            session.close();
        }
    }

    private JSONObject answer(Session session, boolean isGate, String route, JSONObject json) {
        JSONObject reply = new JSONObject(true);
        if (isGate) {
            if (!route.equals("gate.gateHandler.queryEntry")) {
                reply.put("code", 500);
                return reply;
            }
            reply.put("code", 200);
            reply.put("host", "127.0.0.1");
            reply.put("port", connector.getLocalPort());
            return reply;
        }
        switch (route) {
            case "connector.entryHandler.enter":
                if (store.get("users", json.getString("user_id")) == null) {
                    reply.put("code", 500);
                    return reply;
                }
                session.userId = json.getString("user_id");
                session.companyId = json.getString("company_id") == null ? "" : json.getString("company_id");
                List<Session> sessions = online.computeIfAbsent(session.userId, u -> new CopyOnWriteArrayList<>());
                if (!sessions.contains(session)) {
                    sessions.add(session);
                }
                reply.put("code", 200);
                return reply;
            case "chat.chatHandler.send":
            case "chat.chatHandler.sendByP2P":
            case "chat.chatHandler.sendByP2P4Ssl":
                if (session.userId.isEmpty()) {
                    reply.put("code", 500);
                    return reply;
                }
                if (route.endsWith("4Ssl")) {
                    // A secret message goes to its peer as a p2p one, which the app keys by the sender.
                    json.put("isSendByP2P", "true");
                }
                json.putIfAbsent("company_id", json.getJSONObject("params") != null && json.getJSONObject("params").getString("company_id") != null
                        ? json.getJSONObject("params").getString("company_id") : session.companyId);
                JSONObject message = deliver(json, session.userId);
                reply.put("code", 200);
                reply.put("mid", message.getString("mid"));
                return reply;
            case "chat.chatHandler.sendReadReceipt":
            case "chat.chatHandler.sendGlobalNoticeReceipt":
                JSONObject receipt = json.clone();
                receipt.put("reader", session.userId);
                receipt.remove("id");
                store.put("read_receipts", receipt);
                if (route.endsWith("sendReadReceipt")) {
                    Chats.readRoom(store, session.userId, json.getString("rid"), json.getString("p2p_another_uid"));
                }
                reply.put("code", 200);
                return reply;
            case "chat.chatHandler.sendToBot":
            case "chat.chatHandler.sendAiChat":
                if (session.userId.isEmpty()) {
                    reply.put("code", 500);
                    return reply;
                }
                return assistant(session, route.endsWith("sendAiChat"), json);
            default:
                reply.put("code", 500);
                return reply;
        }
    }

    /** The assistant's reply to a message for the bot, or (toPerson) for a person. */
    private JSONObject assistant(Session session, boolean toPerson, JSONObject json) {
        JSONObject reply = new JSONObject(true);
        JSONObject params = json.getJSONObject("params") == null ? new JSONObject(true) : json.getJSONObject("params");
        String companyId = params.getString("company_id") == null ? session.companyId : params.getString("company_id");
        String manager = manager(companyId, session.userId);
        if ("chatAiForTest".equals(params.getString("msg_type"))) {
            // Whether a person is there to help; the client reads a mid from any 200.
            reply.put("code", manager == null ? 500 : 200);
            reply.put("mid", "");
            return reply;
        }
        json.remove("id");
        json.put("from", session.userId);
        json.put("time", now());
        String mid = store.put("ai_messages", json).getString("id");
        reply.put("mid", mid);
        if (toPerson) {
            String person = json.getString("target") == null || json.getString("target").isEmpty() ? manager : json.getString("target");
            if (person == null) {
                reply.put("code", 500);
                return reply;
            }
            JSONObject chat = new JSONObject(true);
            chat.put("type", "chat");
            chat.put("content", json.getString("content"));
            chat.put("nickname", json.getString("nickname"));
            chat.put("avatar", json.getString("avatar"));
            chat.put("company_id", companyId);
            chat.put("target", person);
            chat.put("isSendByP2P", "true");
            JSONObject text = new JSONObject(true);
            text.put("msg_type", "text");
            text.put("company_id", companyId);
            chat.put("params", text);
            deliver(chat, session.userId);
            if ("chatAiForManagerPower".equals(params.getString("msg_type"))) {
                // The user's assistant takes this person as the one it now talks to.
                session.answer = answer(session, person, mid, companyId, "chatAiForManagerPower", "", null);
                session.answer.put("type", "chatAi");
                session.answer.put("target", person);
            }
            reply.put("code", 200);
            return reply;
        }
        String text = json.getString("content") == null ? "" : json.getString("content");
        Map<String, String> named = new LinkedHashMap<>();
        String sentence = sentence(companyId, text.trim());
        if (sentence != null) {
            named.put(sentence, text);
        }
        for (Object each : sentence != null ? new JSONArray() : Crm.apps(store, companyId)) {
            JSONObject app = (JSONObject) each;
            String name = app.getString("name") == null ? "" : app.getString("name");
            boolean names = !name.isEmpty() && !name.startsWith("#") && text.contains(name);
            for (Object alias : StubServer.array(app.get("aliases"))) {
                names |= !String.valueOf(alias).isEmpty() && !String.valueOf(alias).startsWith("#") && text.contains(String.valueOf(alias));
            }
            if (names && app.getString("route_url") != null) {
                named.putIfAbsent(app.getString("route_url"), name);
            }
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> app : named.entrySet()) {
            JSONObject url = new JSONObject(true);
            url.put("android", app.getKey());
            url.put("ios", app.getKey());
            url.put("web", app.getKey());
            JSONObject item = new JSONObject(true);
            item.put("title", app.getValue());
            item.put("type", "app");
            item.put("url", url);
            items.add(item);
        }
        session.answer = named.isEmpty()
                ? answer(session, "botai", mid, companyId, "unknown", "没有找到与“" + text + "”相关的应用", null)
                : answer(session, "botai", mid, companyId, "text", String.join("、", named.values()), items);
        reply.put("code", 200);
        return reply;
    }

    /**
     * The route for a text in one of the assistant's sentence forms (its examples), or null: {user} and {nickname} take
     * the colleague of that name in the company, {group} its department of that name, {root} its top department,
     * {text} the rest of the sentence. A form whose name is neither gives null.
     */
    private String sentence(String companyId, String text) {
        JSONObject company = store.get("companies", companyId);
        for (String[] form : FORMS) {
            Matcher matcher = Pattern.compile(form[0]).matcher(text);
            if (company == null || !matcher.matches()) {
                continue;
            }
            String name = matcher.group(1).trim();
            String user = null;
            String group = null;
            for (Object member : StubServer.array(company.get("members"))) {
                JSONObject each = store.get("users", String.valueOf(member));
                if (each != null && !name.isEmpty() && name.equals(each.getString("nickname"))) {
                    user = each.getString("id");
                }
            }
            for (JSONObject each : store.all("groups")) {
                if (companyId.equals(each.getString("company_id")) && !"1".equals(each.getString("is_temp"))
                        && !name.isEmpty() && name.equals(each.getString("group_name"))) {
                    group = each.getString("id");
                }
            }
            if (!name.isEmpty() && !(form[1].contains("{user}") && user != null || form[1].contains("{group}") && group != null)) {
                continue;
            }
            return form[1].replace("{nickname}", encode(name)).replace("{user}", user == null ? "0" : user)
                    .replace("{group}", group == null ? "0" : group).replace("{root}", company.getString("root_group"))
                    .replace("{text}", encode(matcher.groupCount() > 1 ? matcher.group(2) : ""));
        }
        return null;
    }

    /** A route's segment as the app's router decodes it. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The assistant's message from "from" to the session's user, for the user's message mid. */
    private JSONObject answer(Session session, String from, String mid, String companyId, String type, String content, JSONArray items) {
        JSONObject params = new JSONObject(true);
        params.put("msg_type", type);
        params.put("company_id", companyId);
        params.put("items", items);
        JSONObject answer = new JSONObject(true);
        answer.put("type", "chatbot");
        answer.put("from", from);
        answer.put("target", session.userId);
        answer.put("mid", mid);
        answer.put("time", String.valueOf(now()));
        answer.put("content", content);
        answer.put("params", params);
        return answer;
    }

    /** A manager of the company other than the user who is online, or null. */
    private String manager(String companyId, String userId) {
        JSONObject company = store.get("companies", companyId);
        for (Object manager : company == null ? new JSONArray() : StubServer.array(company.get("managers"))) {
            if (!userId.equals(manager) && !online.getOrDefault(String.valueOf(manager), List.of()).isEmpty()) {
                return String.valueOf(manager);
            }
        }
        return null;
    }

    /** A message's time: later than the one before. */
    private long now() {
        return lastTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /** Stores the message and pushes it to the room's online members or to the peer. */
    JSONObject deliver(JSONObject message, String from) {
        message.remove("id");
        message.put("from", from);
        message.put("time", now());
        // A 1:1 voice, picture or sticker message names the peer as its chat does, "p2p_<uid>".
        if (message.getString("target") != null && message.getString("target").startsWith("p2p_")) {
            message.put("target", message.getString("target").substring(4));
        }
        // The app reads a message's mid as a number, its time in milliseconds (unique: now() only goes forward).
        message.put("id", message.getString("time"));
        message.put("mid", message.getString("time"));
        store.put("messages", message);
        String target = message.getString("target");
        if (target != null && !target.isEmpty() && !target.equals("*")) {
            push(target, "onChat", message);
        } else {
            JSONObject group = store.get("groups", message.getString("rid"));
            for (Object member : group == null ? new JSONArray() : StubServer.array(group.get("users"))) {
                if (!from.equals(member)) {
                    push(String.valueOf(member), "onChat", message);
                }
            }
        }
        return message;
    }

    /** Pushes an event to each online session of the user. */
    public void push(String userId, String route, JSONObject body) {
        JSONObject event = new JSONObject(true);
        event.put("route", route);
        event.put("body", body.toJSONString());
        for (Session session : online.getOrDefault(userId, List.of())) {
            session.send(0, route, event);
        }
    }
}
