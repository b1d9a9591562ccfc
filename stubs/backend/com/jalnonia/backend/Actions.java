/*
 * Part of the backend stand-in (see BackendServer): the actions the app calls, each computed
 * from the store. Passwords arrive Base64-encoded, as the app sends them, and are stored and
 * compared that way.
 */
package com.jalnonia.backend;

import com.google.gson.JsonObject;

import java.util.Map;

final class Actions {

    private final Store store;

    Actions(Store store) {
        this.store = store;
    }

    /** The JSON answer to "page?Action", or null for an action the stand-in doesn't know. */
    String answer(String action, Map<String, String> p) {
        JsonObject json = new JsonObject();
        switch (action) {
            case "forum.php?Login":
                login(p, json);
                break;
            case "forum.php?Qdwnot": {
                Store.User user = store.userByPlatformAccount(p.get("type"), p.get("usid"));
                json.addProperty("usid", user == null ? "no" : "yes");
                if (user != null) {
                    json.add("list", user.json(p.get("host")));
                }
                break;
            }
            case "forum.php?GeTel":
                store.sendCode(p.get("tel"));
                json.addProperty("code", "yes");
                break;
            case "forum.php?Register":
                register(p, json);
                break;
            case "forum.php?Forgotpwd": {
                boolean known = store.userByTel(p.get("tel")) != null;
                if (known) {
                    store.sendCode(p.get("tel"));
                }
                json.addProperty("code", known ? "yes" : "unregistered");
                break;
            }
            case "forum.php?Forgotnewpwd":
                newPassword(p, json);
                break;
            case "forum.php?Modifypwd": {
                Store.User user = store.user(p.get("uid"));
                boolean right = user != null && p.get("pwd").equals(user.pwd);
                if (right) {
                    user.pwd = p.get("newpwd");
                }
                json.addProperty("pwd", right ? "success" : "error");
                break;
            }
            case "forum.php?Bindtel":
                bindPhone(p, json);
                break;
            case "forum.php?ReplyAnd": {
                Store.Post post = store.post(p.get("forum_id"));
                Store.User user = store.user(p.get("uid"));
                if (post != null && user != null) {
                    store.addReply(post, user, p.get("forum_reply"), p.get("images"), p.get("voice"));
                }
                json.addProperty("code", post != null && user != null ? "yes" : "no");
                break;
            }
            default:
                return null;
        }
        return json.toString();
    }

    private void login(Map<String, String> p, JsonObject json) {
        Store.User user = store.userByTel(p.get("tel"));
        if (user == null) {
            json.addProperty("login", "unregistered");
        } else if (user.pwd == null || !user.pwd.equals(p.get("pwd"))) {
            json.addProperty("login", "error");
        } else {
            json.addProperty("login", "success");
            json.add("information", user.json(p.get("host")));
        }
    }

    private void register(Map<String, String> p, JsonObject json) {
        String tel = p.get("tel");
        String result = store.userByTel(tel) != null ? "registered" : store.checkCode(tel, p.get("code"));
        if ("yes".equals(result)) {
            store.addUser(tel).pwd = p.get("pwd");
        }
        json.addProperty("send", result);
    }

    private void newPassword(Map<String, String> p, JsonObject json) {
        String result = store.checkCode(p.get("tel"), p.get("code"));
        Store.User user = store.userByTel(p.get("tel"));
        if ("yes".equals(result) && user == null) {
            result = "unregistered";
        } else if ("yes".equals(result)) {
            user.pwd = p.get("newpwd");
        }
        json.addProperty("send", result);
    }

    /** Binds a third-party account to a phone, making an account for a phone not known yet. */
    private void bindPhone(Map<String, String> p, JsonObject json) {
        String tel = p.get("tel");
        String result = store.checkCode(tel, p.get("code"));
        json.addProperty("bind", result);
        if ("yes".equals(result)) {
            Store.User user = store.userByTel(tel);
            if (user == null) {
                user = store.addUser(tel);
            }
            store.bindPlatformAccount(p.get("type"), p.get("usid"), user);
            json.add("list", user.json(p.get("host")));
        }
    }
}
