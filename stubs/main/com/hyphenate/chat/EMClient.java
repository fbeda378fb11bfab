/*
 * Keeps every client, room and uploaded voice file in this process and the temp directory, where
 * the Hyphenate SDK talks to a remote server, and posts its answers to the main looper instead of
 * receiving them from the network.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replacement of the Hyphenate chat SDK's client and of its server (not served here), in process.
 * getInstance() is the app's client; another player's client is made with new EMClient(). The
 * server's answers come later, on the main looper. A voice message sent to a room is uploaded to
 * the server and reaches every member's listeners: the sender's own message (direct SEND), and a
 * downloaded copy (direct RECEIVE) for the others.
 */
public class EMClient {
    private static final EMClient instance = new EMClient();
    private static final Map<String, Set<EMClient>> rooms = new HashMap<>();
    private static int messageCount = 0;

    private Context context;
    private String user;
    private final List<EMMessageListener> listeners = new ArrayList<>();

    public static EMClient getInstance() {
        return instance;
    }

    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static File dir(String name) {
        File d = new File(System.getProperty("java.io.tmpdir"), name);
        d.mkdirs();
        return d;
    }

    /** Starts the client afresh, as in a new process: logged out, in no room, with no listeners. */
    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        user = null;
        listeners.clear();
        for (Set<EMClient> members : rooms.values()) {
            members.remove(this);
        }
    }

    public void setDebugMode(boolean debugMode) {
    }

    /**
     * Any non-empty username and password logs in here, while the Hyphenate SDK checks them with
     * its server.
     */
    public void login(final String username, final String password, final EMCallBack callBack) {
        later(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    callBack.onError(1, "EMClient is not initialized");
                } else if (TextUtils.isEmpty(username)) {
                    callBack.onError(101, "invalid user name");
                } else if (TextUtils.isEmpty(password)) {
                    callBack.onError(102, "invalid password");
                } else {
                    user = username;
                    callBack.onSuccess();
                }
            }
        });
    }

    public ChatManager chatManager() {
        return new ChatManager();
    }

    public ChatRoomManager chatroomManager() {
        return new ChatRoomManager();
    }

    public GroupManager groupManager() {
        return new GroupManager();
    }

    public class GroupManager {
        /**
         * Does nothing here, since no groups are kept to load.
         */
        public void loadAllGroups() {
        }
    }

    public class ChatRoomManager {
        public void joinChatRoom(final String roomId, final EMValueCallBack<EMChatRoom> callBack) {
            later(new Runnable() {
                @Override
                public void run() {
                    if (user == null) {
                        callBack.onError(201, "User is not logged in");
                    } else if (TextUtils.isEmpty(roomId)) {
                        callBack.onError(600, "invalid room id");
                    } else {
                        if (!rooms.containsKey(roomId)) {
                            rooms.put(roomId, new LinkedHashSet<EMClient>());
                        }
                        rooms.get(roomId).add(EMClient.this);
                        callBack.onSuccess(new EMChatRoom(roomId));
                    }
                }
            });
        }

        public void leaveChatRoom(String roomId) {
            Set<EMClient> members = rooms.get(roomId);
            if (members != null) {
                members.remove(EMClient.this);
            }
        }
    }

    public class ChatManager {
        public void addMessageListener(EMMessageListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeMessageListener(EMMessageListener listener) {
            listeners.remove(listener);
        }

        /**
         * Does nothing here, since no conversations are stored to load.
         */
        public void loadAllConversations() {
        }

        public void sendMessage(final EMMessage message) {
            message.status = EMMessage.Status.INPROGRESS;
            later(new Runnable() {
                @Override
                public void run() {
                    send(message);
                }
            });
        }

        /** Fetches a received message's voice file from the server again. */
        public void downloadAttachment(final EMMessage message) {
            download(message.body);
            later(new Runnable() {
                @Override
                public void run() {
                    for (EMMessageListener l : new ArrayList<>(listeners)) {
                        l.onMessageChanged(message, null);
                    }
                }
            });
        }
    }

    private void send(EMMessage message) {
        Set<EMClient> members = rooms.get(message.to);
        File voice = new File(message.body.localUrl);
        if (user == null) {
            failed(message, 201, "User is not logged in");
        } else if (members == null || !members.contains(this)) {
            failed(message, 603, "You are not in chat room " + message.to);
        } else if (!voice.isFile()) {
            failed(message, 400, "Voice file not found");
        } else {
            message.msgId = "msg" + (++messageCount);
            message.from = user;
            File upload = new File(dir("chat-server"), message.msgId + ".amr");
            try {
                Files.copy(voice.toPath(), upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                failed(message, 400, "Upload failed: " + e.getMessage());
                return;
            }
            message.body.remoteUrl = upload.getPath();
            message.status = EMMessage.Status.SUCCESS;
            if (message.statusCallback != null) {
                message.statusCallback.onSuccess();
            }
            for (EMClient member : new ArrayList<>(members)) {
                member.receive(member == this ? message : member.copyOf(message));
            }
        }
    }

    private void failed(EMMessage message, int code, String error) {
        message.status = EMMessage.Status.FAIL;
        if (message.statusCallback != null) {
            message.statusCallback.onError(code, error);
        }
    }

    private EMMessage copyOf(EMMessage sent) {
        File local = new File(context != null ? context.getCacheDir() : dir("chat-" + user), sent.msgId + ".amr");
        EMVoiceMessageBody body = new EMVoiceMessageBody(local.getPath(), sent.body.length);
        body.remoteUrl = sent.body.remoteUrl;
        EMMessage copy = new EMMessage(sent.to, body);
        copy.msgId = sent.msgId;
        copy.from = sent.from;
        copy.msgTime = sent.msgTime;
        copy.direct = EMMessage.Direct.RECEIVE;
        copy.status = EMMessage.Status.SUCCESS;
        copy.chatType = sent.chatType;
        copy.attributes.putAll(sent.attributes);
        download(body);
        return copy;
    }

    private static void download(EMFileMessageBody body) {
        try {
            Files.copy(new File(body.remoteUrl).toPath(), new File(body.localUrl).toPath(), StandardCopyOption.REPLACE_EXISTING);
            body.downloadStatus = EMFileMessageBody.EMDownloadStatus.SUCCESSED;
        } catch (IOException e) {
            body.downloadStatus = EMFileMessageBody.EMDownloadStatus.FAILED;
        }
    }

    private void receive(EMMessage message) {
        for (EMMessageListener l : new ArrayList<>(listeners)) {
            l.onMessageReceived(Collections.singletonList(message));
        }
    }
}
