/*
 * Replacement back end (stand-in for the app's server): chat over HTTP. The messages are the ones
 * the gateway stored (collection "messages"): history paged backwards, the check for missed
 * messages, read state, votes, comments on a message (stored and pushed like a message), secret
 * chats, the chat list the company sync hands out.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Chats {
    /** The app takes a page of 30 as full (more may be before it); pages go newest first. */
    private static final int PAGE = 30;

    static void register(StubServer server) {
        Store store = server.store;
        server.handle("loadGroupHistory", call -> history(store, room(store, call.param("chat_id"), "", ""), call.param("first_mid")));
        server.handle("loadP2pHistory", call -> history(store,
                room(store, "", call.user.getString("id"), call.param("peer_id")), call.param("first_mid")));
        server.handle("checkChat", call -> {
            // The client sends the mids it holds, run together; it gets the newer ones it lacks.
            String me = call.user.getString("id");
            List<JSONObject> messages = call.param("chat_type").equals("p2p") || store.get("groups", call.param("target_id")) == null
                    ? room(store, "", me, call.param("target_id")) : room(store, call.param("target_id"), "", "");
            String held = call.param("mids");
            long oldest = Long.MAX_VALUE;
            for (JSONObject message : messages) {
                if (held.contains(message.getString("mid"))) {
                    oldest = Math.min(oldest, message.getLongValue("time"));
                }
            }
            // When the client holds none of them, it gets the latest page.
            int first = oldest == Long.MAX_VALUE ? Math.max(0, messages.size() - PAGE) : 0;
            oldest = oldest == Long.MAX_VALUE ? -1 : oldest;
            JSONArray missing = new JSONArray();
            for (int i = messages.size() - 1; i >= first; i--) {
                JSONObject message = messages.get(i);
                if (message.getLongValue("time") > oldest && !held.contains(message.getString("mid"))) {
                    missing.add(message);
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("groupChats", missing);
            return StubServer.success(data);
        });
        server.handle("getReadedUsers", call -> {
            // Who has read the caller's latest message in the room.
            String me = call.user.getString("id");
            List<JSONObject> messages = Boolean.parseBoolean(call.param("is_group"))
                    ? room(store, call.param("chat_id"), "", "") : room(store, "", me, call.param("chat_id"));
            JSONArray readers = new JSONArray();
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (me.equals(messages.get(i).getString("from"))) {
                    for (Object reader : StubServer.array(messages.get(i).get("read_by"))) {
                        JSONObject user = store.get("users", String.valueOf(reader));
                        if (user != null && !reader.equals(me)) {
                            readers.add(Companies.groupUser(user, call.param("chat_id"), 0));
                        }
                    }
                    break;
                }
            }
            return StubServer.success(readers);
        });
        server.handle("markMessagesRead", call -> {
            for (String mid : Routes.split(call.param("mids"))) {
                read(store, store.get("messages", mid), call.user.getString("id"));
            }
            return StubServer.success(null);
        });
        server.handle("getByCode", call -> {
            // The secret messages of the chat with chat_id that the caller may still read: not those to him that he has read.
            String me = call.user.getString("id");
            List<JSONObject> unread = room(store, "", me, call.param("chat_id"), true);
            unread.removeIf(m -> me.equals(m.getString("target")) && StubServer.array(m.get("read_by")).contains(me));
            return StubServer.success(new JSONArray(new ArrayList<Object>(unread)));
        });
        server.handle("getFormList", call -> {
            // One item per secret chat with unread messages to the caller, keyed by the sender.
            Map<String, JSONObject> chats = new LinkedHashMap<>();
            for (JSONObject message : store.all("messages")) {
                if ("true".equals(message.getString("ssl")) && call.user.getString("id").equals(message.getString("target"))
                        && !StubServer.array(message.get("read_by")).contains(call.user.getString("id"))) {
                    JSONObject chat = chats.computeIfAbsent(message.getString("from"), from -> new JSONObject(true));
                    JSONObject peer = new JSONObject(true);
                    peer.put("user_id", message.getString("from"));
                    chat.put("ssl", "true");
                    chat.put("msg_count", chat.getIntValue("msg_count") + 1);
                    chat.put("last_msg_time", String.valueOf(Math.max(chat.getLongValue("last_msg_time"), message.getLongValue("time"))));
                    chat.put("p2puser", peer);
                }
            }
            JSONObject answer = StubServer.success(null);
            answer.put("ssl_msgs", new JSONArray(new ArrayList<Object>(chats.values())));
            return answer;
        });
        server.handle("delChatListItem", call -> {
            JSONObject hidden = store.get("chat_list_hidden", call.user.getString("id"));
            if (hidden == null) {
                hidden = new JSONObject(true);
                hidden.put("id", call.user.getString("id"));
            }
            hidden.put(call.param("group_id"), System.currentTimeMillis());
            store.put("chat_list_hidden", hidden);
            return StubServer.success(null);
        });
        server.handle("getChatOperate", call -> {
            JSONObject message = store.get("messages", call.param("mid"));
            return message == null ? StubServer.failure("ERROR_BE_DELETED") : StubServer.success(votes(store, message, call.user.getString("id")));
        });
        server.handle("vote", call -> {
            JSONObject message = store.get("messages", call.param("mid"));
            if (message == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            String me = call.user.getString("id");
            JSONObject votes = message.getJSONObject("votes") == null ? new JSONObject(true) : message.getJSONObject("votes");
            votes.put(me, call.param("vote_type"));
            message.put("votes", votes);
            message.put("vote_count", String.valueOf(votes.values().stream().filter("up"::equals).count()));
            message.put("vote_middle_count", String.valueOf(votes.values().stream().filter("middle"::equals).count()));
            message.put("vote_down_count", String.valueOf(votes.values().stream().filter("down"::equals).count()));
            store.put("messages", message);
            return StubServer.success(votes(store, message, me));
        });
        server.handle("sendChatComment", call -> {
            JSONObject source = store.get("messages", call.param("mid"));
            if (source == null) {
                return StubServer.failure("ERROR_BE_DELETED");
            }
            JSONObject params = new JSONObject(true);
            params.put("msg_type", call.param("file_url").isEmpty() ? "text" : "pic");
            params.put("file_url", call.param("file_url"));
            params.put("source_mid", source.getString("mid"));
            params.put("source_msg", source);
            JSONObject message = message(call, "chat", call.param("content"), params,
                    !call.param("peer_id").isEmpty(), call.param("group_id"), call.param("peer_id"));
            server.gateway.deliver(message, call.user.getString("id"));
            JSONObject data = new JSONObject(true);
            data.put("mid", message.getString("mid"));
            return StubServer.success(data);
        });
    }

    /** A message from the caller with its params, to the group room rid or (p2p) to the user peer. */
    static JSONObject message(StubServer.Call call, String type, String content, JSONObject params, boolean p2p, String rid, String peer) {
        JSONObject message = new JSONObject(true);
        message.put("type", type);
        message.put("content", content);
        message.put("nickname", call.user.getString("nickname"));
        message.put("avatar", call.user.getString("avatar"));
        message.put("company_id", call.companyId);
        message.put("params", params);
        if (p2p) {
            message.put("target", peer);
            message.put("isSendByP2P", "true");
        } else {
            message.put("rid", rid);
            message.put("target", "*");
        }
        return message;
    }

    /** The messages of a group room (rid), or the ordinary ones between two users, oldest first. */
    static List<JSONObject> room(Store store, String rid, String me, String peer) {
        return room(store, rid, me, peer, false);
    }

    /** As above; secret gives the secret (ssl) messages between the two users instead. */
    static List<JSONObject> room(Store store, String rid, String me, String peer, boolean secret) {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : store.all("messages")) {
            String from = message.getString("from");
            String target = message.getString("target");
            if (!rid.isEmpty() ? rid.equals(message.getString("rid"))
                    : (me.equals(from) && peer.equals(target) || peer.equals(from) && me.equals(target))
                    && "true".equals(message.getString("ssl")) == secret) {
                messages.add(message);
            }
        }
        messages.sort((a, b) -> Long.compare(a.getLongValue("time"), b.getLongValue("time")));
        return messages;
    }

    /** The page of messages just before first_mid (the latest page when it is empty), newest first. */
    private static JSONObject history(Store store, List<JSONObject> messages, String firstMid) {
        int end = messages.size();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getString("mid").equals(firstMid)) {
                end = i;
            }
        }
        List<Object> page = new ArrayList<Object>(messages.subList(Math.max(0, end - PAGE), end));
        Collections.reverse(page);
        return StubServer.success(new JSONArray(page));
    }

    static void read(Store store, JSONObject message, String reader) {
        if (message != null && !StubServer.array(message.get("read_by")).contains(reader)) {
            JSONArray readers = StubServer.array(message.get("read_by"));
            readers.add(reader);
            message.put("read_by", readers);
            store.put("messages", message);
        }
    }

    /** A read receipt: every message of the room (rid, or the chat with peer) is read by reader. */
    static void readRoom(Store store, String reader, String rid, String peer) {
        for (JSONObject message : room(store, rid == null ? "" : rid, reader, peer == null ? "" : peer)) {
            read(store, message, reader);
        }
    }

    private static JSONObject votes(Store store, JSONObject message, String me) {
        JSONObject votes = message.getJSONObject("votes") == null ? new JSONObject() : message.getJSONObject("votes");
        JSONObject data = new JSONObject(true);
        data.put("is_owner", me.equals(message.getString("from")) ? "1" : "0");
        String[][] kinds = {{"up", "voters", "is_voter"}, {"middle", "middlers", "is_middler"}, {"down", "downers", "is_downer"}};
        for (String[] kind : kinds) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Object> vote : votes.entrySet()) {
                JSONObject user = store.get("users", vote.getKey());
                if (kind[0].equals(vote.getValue()) && user != null) {
                    names.add(user.getString("nickname"));
                }
            }
            data.put(kind[1] + "_cnt", String.valueOf(names.size()));
            data.put(kind[1] + "_msg", String.join(",", names));
            data.put(kind[2], kind[0].equals(votes.getString(me)) ? "1" : "0");
        }
        data.put("voters_up_msg", data.getString("voters_msg"));
        data.put("p2p_msg", message);
        return data;
    }

    /** Unread messages for the user in the company's rooms. */
    static int unread(Store store, String userId, String companyId) {
        int count = 0;
        for (Object chat : since(store, companyId, userId, 0)) {
            count += Integer.parseInt(((JSONObject) chat).getString("msg_count"));
        }
        return count;
    }

    /**
     * The user's chats in the company, each with its messages after time: its group rooms and p2p chats (secret ones
     * aside). The app's list keeps only the chats that the sync names, so one with nothing newer comes with none.
     */
    static JSONArray since(Store store, String companyId, String me, long time) {
        Map<String, List<JSONObject>> rooms = new LinkedHashMap<>();
        for (JSONObject message : store.all("messages")) {
            if ("true".equals(message.getString("ssl"))) {
                continue;
            }
            String rid = message.getString("rid");
            JSONObject group = rid == null || rid.isEmpty() ? null : store.get("groups", rid);
            String key;
            if (group != null) {
                if (!companyId.equals(group.getString("company_id")) || !StubServer.array(group.get("users")).contains(me)) {
                    continue;
                }
                key = rid;
            } else if (companyId.equals(message.getString("company_id")) && (me.equals(message.getString("target")) || me.equals(message.getString("from")))) {
                key = "p2p_" + (me.equals(message.getString("from")) ? message.getString("target") : message.getString("from"));
            } else {
                continue;
            }
            rooms.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
        }
        JSONObject hidden = store.get("chat_list_hidden", me);
        JSONArray chats = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> room : rooms.entrySet()) {
            List<JSONObject> messages = room.getValue();
            messages.sort((a, b) -> Long.compare(a.getLongValue("time"), b.getLongValue("time")));
            long last = messages.get(messages.size() - 1).getLongValue("time");
            if (hidden != null && hidden.getLongValue(room.getKey()) >= last) {
                continue;
            }
            JSONObject chat = new JSONObject(true);
            int unread = 0;
            JSONArray list = new JSONArray();
            for (JSONObject message : messages) {
                if (!me.equals(message.getString("from")) && !StubServer.array(message.get("read_by")).contains(me)) {
                    unread++;
                }
                if (message.getLongValue("time") > time) {
                    list.add(message);
                }
            }
            if (room.getKey().startsWith("p2p_")) {
                JSONObject peer = store.get("users", room.getKey().substring(4));
                chat.put("group_id", "");
                chat.put("p2puser", peer == null ? null : Companies.groupUser(peer, "", 0));
            } else {
                chat.put("group_id", room.getKey());
            }
            chat.put("msg_count", String.valueOf(unread));
            chat.put("last_msg_time", String.valueOf(last));
            chat.put("not_completed_count", "0");
            List<Object> page = new ArrayList<Object>(list.subList(Math.max(0, list.size() - PAGE), list.size()));
            Collections.reverse(page);
            chat.put("msg_list", new JSONArray(page));
            chats.add(chat);
        }
        return chats;
    }
}
