/*
 * Part of the backend stand-in (see BackendServer): the actions the app calls, each computed
 * from the store. Passwords arrive Base64-encoded, as the app sends them, and are stored and
 * compared that way.
 */
package com.jalnonia.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class Actions {

    private final Store store;

    Actions(Store store) {
        this.store = store;
    }

    /** The JSON answer to "page?Action", or null for an action the stand-in doesn't know. */
    String answer(String action, Map<String, String> p) {
        synchronized (store) {
            return answerLocked(action, p);
        }
    }

    private String answerLocked(String action, Map<String, String> p) {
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
            case "forum.php?Modify":
                modify(p, json);
                break;
            case "forum.php?DoctorCertification": {
                Store.User user = store.user(p.get("uid"));
                String licence = p.get("doctorimg");
                boolean stored = user != null && licence != null && !licence.trim().isEmpty();
                if (stored) {
                    store.applyForCertification(user, p.get("name"), p.get("hospital"), p.get("department"),
                            p.get("title"), p.get("tel"), p.get("description"), licence);
                }
                json.addProperty("code", stored ? "yes" : "no");
                break;
            }
            case "forum.php?DoctorAuthenticationFailure": {
                Store.User user = store.user(p.get("uid"));
                Store.Certification certification = user == null ? null : user.certification;
                json.addProperty("code", certification != null ? "yes" : "no");
                if (certification != null) {
                    json.addProperty("name", certification.name);
                    json.addProperty("hospital", certification.hospital);
                    json.addProperty("department", certification.department);
                    json.addProperty("job", certification.job);
                    json.addProperty("phone", certification.phone);
                    json.addProperty("profile", certification.profile);
                    json.addProperty("doctorimg", "http://" + p.get("host") + "/app/" + certification.licence);
                }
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
            case "forum.php?ForumInsert": {
                Store.User user = store.user(p.get("uid"));
                if (user != null) {
                    store.addPost(user, p.get("forum_title"), p.get("forum_detial"), p.get("cat_id"), p.get("postags"),
                            p.get("images"), p.get("voice"));
                }
                json.addProperty("code", user != null ? "yes" : "no");
                break;
            }
            case "forum.php?Vote":
                addVotePost(p, json);
                break;
            case "forum.php?TpCon":
                voteContent(p, json);
                break;
            case "forum.php?Tpadd": {
                Store.Post post = store.post(p.get("forum_id"));
                boolean counted = post != null && store.user(p.get("uid")) != null
                        && store.vote(post, p.get("uid"), p.get("tpoption"));
                json.addProperty("code", counted ? "yes" : "no");
                break;
            }
            case "forum.php?Tpclose": {
                Store.Post post = store.post(p.get("forum_id"));
                boolean closed = post != null && post.poll != null && post.user.uid.equals(p.get("uid"));
                if (closed) {
                    post.poll.closedByAuthor = true;
                }
                json.addProperty("code", closed ? "yes" : "no");
                break;
            }
            case "forum.php?Myforum": {
                List<Store.Post> mine = new ArrayList<>();
                for (Store.Post post : store.posts()) {
                    if (post.user.uid.equals(p.get("uid"))) {
                        mine.add(post);
                    }
                }
                List<Store.Post> page = page(mine, p);
                json.addProperty("code", "yes");
                if (!page.isEmpty()) {
                    json.add("attlist", rows(page, "pictureUrl"));
                }
                break;
            }
            case "forum.php?MyforumDel":
                json.addProperty("code", store.removePost(p.get("forum_id")) ? "yes" : "no");
                break;
            case "forum.php?Myattention": {
                List<Store.Post> followed = new ArrayList<>();
                for (Store.Post post : store.posts()) {
                    if (post.followers.contains(p.get("uid"))) {
                        followed.add(post);
                    }
                }
                json.addProperty("code", "yes");
                json.add("myattlist", rows(page(followed, p), "pictureUrl"));
                break;
            }
            case "info.php?DoctorList": {
                JsonArray list = new JsonArray();
                for (Store.DoctorRecord record : page(store.doctorRecords(p.get("cat_id")), p)) {
                    JsonObject row = item(record.id, record.title);
                    row.addProperty("addtime", record.addTime);
                    list.add(row);
                }
                json.addProperty("code", "yes");
                json.add("list", list);
                break;
            }
            case "info.php?DoctorContent": {
                Store.DoctorRecord record = store.doctorRecord(p.get("info_id"));
                json.addProperty("code", record != null ? "yes" : "no");
                if (record != null) {
                    JsonObject content = new JsonObject();
                    for (int i = 0; i < record.pages.size(); i++) {
                        content.addProperty("type" + (i + 1), record.pages.get(i));
                    }
                    json.add("content", content);
                }
                break;
            }
            case "info.php?MedicalZcListYH": {
                JsonArray thumbs = new JsonArray();
                for (String path : store.medicalImages(p.get("cat_id"), p.get("types"))) {
                    JsonObject thumb = new JsonObject();
                    thumb.addProperty("imgUrl", path);
                    thumbs.add(thumb);
                }
                JsonObject content = new JsonObject();
                content.addProperty("countimg", thumbs.size());
                content.add("img_thumb", thumbs);
                json.add("content", content);
                break;
            }
            case "info.php?MedicalList": {
                JsonArray list = new JsonArray();
                for (Store.MedicalItem item : page(store.medicalItems(p.get("cat_id")), p)) {
                    list.add(item(item.id, item.title));
                }
                json.addProperty("code", "yes");
                json.add("list", list);
                break;
            }
            case "info.php?MedicalContent": {
                Store.MedicalItem item = store.medicalItem(p.get("id"));
                json.addProperty("code", item != null ? "yes" : "no");
                if (item != null) {
                    JsonObject content = new JsonObject();
                    content.addProperty("title", item.title);
                    content.addProperty("detail", item.detail);
                    json.add("content", content);
                }
                break;
            }
            case "index.php?HomePage":
                homePage(p, json);
                break;
            case "index.php?IndexSearch":
                search(p.get("keyword"), json);
                break;
            case "index.php?Message":
                return store.notifications().toString();
            case "forum.php?ForumList":
                forumList(p, json);
                break;
            case "forum.php?ForumCon":
                forumContent(p, json);
                break;
            case "forum.php?attention": {
                Store.Post post = store.post(p.get("forum_id"));
                boolean known = post != null && store.user(p.get("uid")) != null;
                if (known && "1".equals(p.get("att"))) {
                    post.followers.add(p.get("uid"));
                    json.addProperty("code", "yes");
                } else if (known && "2".equals(p.get("att"))) {
                    post.followers.remove(p.get("uid"));
                    json.addProperty("code", "ok");
                } else {
                    json.addProperty("code", "no");
                }
                break;
            }
            case "forum.php?click": {
                Store.Post post = store.post(p.get("forum_id"));
                boolean liked = post != null && store.user(p.get("uid")) != null && post.likes.add(p.get("uid"));
                json.addProperty("code", liked ? "yes" : "no");
                break;
            }
            default:
                return null;
        }
        return json.toString();
    }

    /** Changes one of the user's name, sex or avatar (a Base64 picture, then served by URL). */
    private void modify(Map<String, String> p, JsonObject json) {
        Store.User user = store.user(p.get("uid"));
        if (user == null) {
            json.addProperty("Modify", "error");
            return;
        }
        if (p.containsKey("uname")) {
            user.uname = p.get("uname");
        } else if (p.containsKey("usex")) {
            user.usex = p.get("usex");
        } else if (p.containsKey("avatarstatusurl")) {
            store.setAvatar(user, p.get("avatarstatusurl"));
        }
        json.addProperty("Modify", "success");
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

    /**
     * The home page: the uid's review value ("kong" for none), the banners, the two strips and the
     * five posts with the most hits (the newest first among equals).
     */
    private void homePage(Map<String, String> p, JsonObject json) {
        Store.User user = store.user(p.get("uid"));
        json.addProperty("review", user == null ? "kong" : user.review);
        JsonArray adv = new JsonArray();
        for (JsonElement banner : store.banners()) {
            JsonObject row = new JsonObject();
            row.addProperty("advImg", "http://" + p.get("host") + "/app/" + Store.FILES
                    + banner.getAsJsonObject().get("advImg").getAsString());
            row.add("advUrl", banner.getAsJsonObject().get("advUrl"));
            adv.add(row);
        }
        json.add("adv", adv);
        JsonArray wenmi = new JsonArray();
        for (String id : store.homeStrip("wenmi")) {
            Store.DoctorRecord record = store.doctorRecord(id);
            JsonObject row = new JsonObject();
            row.addProperty("class", record.catId);
            row.addProperty("title", record.title);
            row.addProperty("doctor_id", record.id);
            wenmi.add(row);
        }
        json.add("wenmi", wenmi);
        JsonArray yingxiang = new JsonArray();
        for (String id : store.homeStrip("yingxiang")) {
            Store.MedicalItem item = store.medicalItem(id);
            JsonObject row = new JsonObject();
            row.addProperty("class", item.catId);
            row.addProperty("title", item.title);
            row.addProperty("medical_id", item.id);
            yingxiang.add(row);
        }
        json.add("yingxiang", yingxiang);
        List<Store.Post> hot = store.posts();
        hot.sort((a, b) -> Integer.compare(b.hits, a.hits));
        json.add("hotForum", rows(hot.subList(0, Math.min(5, hot.size())), "thumbUrl"));
    }

    /** Illness items and doctor records whose titles contain the keyword; "no" when there are none. */
    private void search(String keyword, JsonObject json) {
        JsonArray medical = new JsonArray();
        for (Store.MedicalItem item : store.medicalItems(null)) {
            if (item.title.contains(keyword)) {
                medical.add(item(item.id, item.title));
            }
        }
        JsonArray doctor = new JsonArray();
        for (Store.DoctorRecord record : store.doctorRecords(null)) {
            if (record.title.contains(keyword)) {
                doctor.add(item(record.id, record.title));
            }
        }
        boolean found = medical.size() + doctor.size() > 0;
        json.addProperty("code", found ? "yes" : "no");
        if (found) {
            json.add("medicalSeacher", medical);
            json.add("doctorSeacher", doctor);
        }
    }

    /** A row of an illness item or doctor record list: its id and title. */
    private static JsonObject item(String id, String title) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("title", title);
        return row;
    }

    /** A vote post: options comma-joined, tptime in days ("0": its author closes it). */
    private void addVotePost(Map<String, String> p, JsonObject json) {
        Store.User user = store.user(p.get("uid"));
        List<String> options = new ArrayList<>();
        for (String option : p.get("tpoption").split(",")) {
            options.add(option.trim());
        }
        boolean valid = user != null && options.size() >= 2 && options.size() <= 10
                && new HashSet<>(options).size() == options.size() && !options.contains("");
        if (valid) {
            store.addVotePost(user, p.get("forum_title"), p.get("forum_detial"), p.get("cat_id"), p.get("images"),
                    p.get("voice"), p.get("tptype"), options, Integer.parseInt(p.get("tptime")));
        }
        json.addProperty("code", valid ? "yes" : "no");
    }

    /** A vote post with its poll: the counts keyed by option text, and whether the uid has voted. */
    private void voteContent(Map<String, String> p, JsonObject json) {
        Store.Post post = store.post(p.get("forum_id"));
        if (post == null || post.poll == null) {
            json.addProperty("code", "no");
            return;
        }
        Store.Poll poll = post.poll;
        String uid = p.get("uid");
        long left = poll.closesAt == 0 ? 0 : Math.max(0, (poll.closesAt - System.currentTimeMillis()) / 1000);
        json.addProperty("code", "yes");
        json.addProperty("att", post.followers.contains(uid) ? "yes" : "no");
        json.addProperty("click", post.likes.contains(uid) ? "yes" : "no");
        json.addProperty("clicknumber", post.likes.size());
        json.addProperty("tpstate", poll.open() ? "1" : "0");
        json.addProperty("tptype", poll.type);
        json.addProperty("tptime", left);
        JsonObject content = content(post, p.get("host"));
        content.addProperty("userid", post.user.uid);
        content.addProperty("isautu", poll.closesAt == 0 ? "yes" : "no");
        content.addProperty("usertpstate", poll.ballots.containsKey(uid) ? "1" : "0");
        content.addProperty("tpzcount", String.valueOf(poll.ballots.size()));
        content.add("tpoption", new Gson().toJsonTree(poll.options));
        JsonObject counts = new JsonObject();
        for (int i = 0; i < poll.options.size(); i++) {
            counts.addProperty(poll.options.get(i), String.valueOf(poll.count(i)));
        }
        content.add("tpcon", counts);
        json.add("content", content);
    }

    /** A page of posts, newest first; cat_id "" is every category. Past the last post there is no list. */
    private void forumList(Map<String, String> p, JsonObject json) {
        String catId = p.get("cat_id");
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post post : store.posts()) {
            if (catId == null || catId.isEmpty() || catId.equals(post.catId)) {
                posts.add(post);
            }
        }
        List<Store.Post> page = page(posts, p);
        json.addProperty("code", "yes");
        if (page.isEmpty() && Integer.parseInt(p.get("start")) > 0) {
            return;
        }
        json.add("list", rows(page, "thumbUrl"));
    }

    /** Posts as the lists show them, their pictures small under the key given. */
    private static JsonArray rows(List<Store.Post> posts, String picturesKey) {
        JsonArray rows = new JsonArray();
        for (Store.Post post : posts) {
            JsonObject row = new JsonObject();
            row.addProperty("forum_id", post.id);
            row.addProperty("postags", post.postags);
            row.addProperty("forum_title", post.title);
            row.addProperty("forum_description", post.detail);
            row.addProperty("hits", String.valueOf(post.hits));
            row.addProperty("username", post.user.uname);
            row.addProperty("forum_addtime", post.addTime);
            row.add(picturesKey, thumbnails(post.pictures));
            rows.add(row);
        }
        return rows;
    }

    /** The page that start and startsize ask for. */
    private static <T> List<T> page(List<T> items, Map<String, String> p) {
        int start = Math.min(Integer.parseInt(p.get("start")), items.size());
        return items.subList(start, Math.min(start + Integer.parseInt(p.get("startsize")), items.size()));
    }

    /** A post with its pictures, voice, like and follow state for the uid, and a page of its replies. */
    private void forumContent(Map<String, String> p, JsonObject json) {
        Store.Post post = store.post(p.get("forum_id"));
        if (post == null) {
            json.addProperty("code", "no");
            return;
        }
        int start = Integer.parseInt(p.get("start"));
        if (start == 0) {
            post.hits++;
        }
        String host = p.get("host");
        String uid = p.get("uid");
        json.addProperty("code", "ok");
        json.addProperty("att", post.followers.contains(uid) ? "yes" : "no");
        json.addProperty("click", post.likes.contains(uid) ? "yes" : "no");
        json.addProperty("clicknumber", post.likes.size());
        json.add("content", content(post, host));
        List<Store.Reply> page = post.replies.subList(Math.min(start, post.replies.size()),
                Math.min(start + Integer.parseInt(p.get("pagesize")), post.replies.size()));
        if (page.isEmpty()) {
            return;
        }
        JsonArray replies = new JsonArray();
        for (Store.Reply reply : page) {
            JsonObject replier = reply.user.json(host);
            JsonObject row = new JsonObject();
            row.add("username", replier.get("uname"));
            row.add("avatarstatusurl", replier.get("avatarstatusurl"));
            row.addProperty("forum_reply", reply.text);
            row.addProperty("forum_replytime", reply.time);
            row.add("reviewrep", replier.get("review"));
            row.add("thumbUrl", thumbnails(reply.pictures));
            row.addProperty("voiceUrl", reply.voice);
            replies.add(row);
        }
        json.add("reply", replies);
    }

    /** The post itself with its author, as the details screens read it. */
    private JsonObject content(Store.Post post, String host) {
        JsonObject author = post.user.json(host);
        JsonObject content = new JsonObject();
        content.add("review", author.get("review"));
        content.add("username", author.get("uname"));
        content.add("avatarstatusurl", author.get("avatarstatusurl"));
        content.addProperty("forum_title", post.title);
        content.addProperty("forum_addtime", post.addTime);
        content.addProperty("forum_detial", post.detail);
        content.addProperty("voiceUrl", post.voice);
        content.addProperty("voiceUrlTime", String.valueOf(store.seconds(post.voice)));
        content.add("pictureUrl", new Gson().toJsonTree(post.pictures));
        return content;
    }

    private static JsonArray thumbnails(List<String> pictures) {
        JsonArray thumbs = new JsonArray();
        for (String picture : pictures) {
            thumbs.add(Store.thumbnailOf(picture));
        }
        return thumbs;
    }
}
