// Stand-in for the app's socket.io call-signalling server (manager/SocketManager.kt): keeps the state
// of each call by roomID and relays create/sign/join/reject/cancel/noReply/finish between the two users.
package stubserver;

import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

class Calls {
    static class Call {
        final String roomID, caller, callee;
        boolean active;

        Call(String roomID, String caller, String callee) {
            this.roomID = roomID;
            this.caller = caller;
            this.callee = callee;
        }

        String peer(String userID) {
            return userID.equals(caller) ? callee : caller;
        }
    }

    private final Api api;
    private final Map<String, Set<SocketIoSocket>> sockets = new HashMap<>();
    private final Map<SocketIoSocket, String> owners = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();

    Calls(Api api, SocketIoNamespace namespace) {
        this.api = api;
        namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            for (String event : new String[]{"create", "sign", "join", "reject", "cancel", "noReply", "finish"})
                socket.on(event, a -> {
                    if (a.length > 0 && a[0] instanceof JSONObject) handle(socket, event, (JSONObject) a[0]);
                });
            socket.on("disconnect", a -> disconnected(socket));
        });
    }

    private void send(String userID, String event, String roomID, SocketIoSocket except) {
        JSONObject data = new JSONObject(Map.of("roomID", roomID));
        for (SocketIoSocket s : sockets.getOrDefault(userID, Set.of()))
            if (s != except) s.send(event, data);
    }

    synchronized void handle(SocketIoSocket socket, String event, JSONObject data) {
        String roomID = data.optString("roomID"), userID = data.optString("userID");
        owners.put(socket, userID);
        sockets.computeIfAbsent(userID, k -> new HashSet<>()).add(socket);
        Call call = calls.get(roomID);
        switch (event) {
            case "create":
                String target = data.optString("targetID");
                if (call != null) send(userID, "created", roomID, null);
                else if (calls.values().stream().anyMatch(c -> c.caller.equals(target) || c.callee.equals(target)))
                    send(userID, "busy", roomID, null);
                else calls.put(roomID, new Call(roomID, userID, target));
                return;
            case "sign":
                return;
            case "join":
                if (call == null || !call.callee.equals(userID)) return;
                call.active = true;
                send(call.caller, "start", roomID, null);
                socket.send("start", new JSONObject(Map.of("roomID", roomID)));
                send(userID, "joined", roomID, socket);
                return;
            default:
                if (call == null) return;
                calls.remove(roomID);
                String peer = call.peer(userID);
                send(peer, event, roomID, null);
                if (!event.equals("finish")) send(userID, event.equals("reject") ? "rejected" : event, roomID, socket);
                String log = event.equals("finish") ? "2" : event.equals("noReply") || data.optBoolean("isNoReply") ? "4" : "3";
                api.callLog(roomID, call.caller, log);
        }
    }

    synchronized void disconnected(SocketIoSocket socket) {
        String userID = owners.remove(socket);
        if (userID == null) return;
        sockets.getOrDefault(userID, new HashSet<>()).remove(socket);
        if (!sockets.getOrDefault(userID, Set.of()).isEmpty()) return;
        calls.values().removeIf(c -> {
            if (!c.caller.equals(userID) && !c.callee.equals(userID)) return false;
            send(c.peer(userID), c.active ? "forceFinish" : "cancel", c.roomID, null);
            api.callLog(c.roomID, c.caller, c.active ? "2" : "3");
            return true;
        });
    }
}
