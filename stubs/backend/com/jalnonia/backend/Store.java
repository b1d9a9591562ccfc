/*
 * Part of the backend stand-in (see BackendServer): its in-memory store. It starts from the seed
 * file, which holds only what the site's staff would make; users, bindings and codes come from
 * the app's own calls.
 */
package com.jalnonia.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Store {

    /** Path under which stored files are served. */
    static final String FILES = "/app/upload/";
    /** How long a verification code holds. */
    static final long CODE_MILLIS = 10 * 60 * 1000;

    public static final class User {
        public final String uid;
        public final String tel;
        public String pwd;
        public String uname;
        public String usex = "";
        public String avatar;
        public String review = "kong";

        User(String uid, String tel) {
            this.uid = uid;
            this.tel = tel;
            this.uname = tel;
        }

        /** The user as the app's entities read it, pictures as URLs on the host asked. */
        JsonObject json(String host) {
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            user.addProperty("uname", uname);
            user.addProperty("usex", usex);
            user.addProperty("avatarstatusurl", "http://" + host + FILES + avatar);
            user.addProperty("review", review);
            return user;
        }
    }

    private static final class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private final JsonObject seed;
    private final Path seedDir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> uidByPlatformAccount = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUid = 1000;

    private Store(JsonObject seed, Path seedDir) {
        this.seed = seed;
        this.seedDir = seedDir;
    }

    static Store load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject(), seedFile.toAbsolutePath().getParent());
    }

    /** A stored file by its name, or null. Seed files lie beside the seed file. */
    synchronized byte[] file(String name) throws IOException {
        Path path = seedDir.resolve(name).normalize();
        return path.startsWith(seedDir) && Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
    }

    /** Makes a code for the phone, as an SMS gateway would deliver it. */
    synchronized void sendCode(String tel) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(tel, new Code(code, System.currentTimeMillis() + CODE_MILLIS));
        System.out.println("SMS to " + tel + ": " + code);
    }

    /** "yes" and the code is used up, "wrong" when it differs, "over" when it has expired. */
    synchronized String checkCode(String tel, String code) {
        Code sent = codes.get(tel);
        if (sent == null || !sent.value.equals(code)) {
            return "wrong";
        }
        codes.remove(tel);
        return System.currentTimeMillis() > sent.expires ? "over" : "yes";
    }

    /** The code last sent to the phone and still unused, or null. */
    public synchronized String codeFor(String tel) {
        Code sent = codes.get(tel);
        return sent == null ? null : sent.value;
    }

    public synchronized User userByTel(String tel) {
        for (User user : users.values()) {
            if (user.tel.equals(tel)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User user(String uid) {
        return users.get(uid);
    }

    public synchronized User addUser(String tel) {
        User user = new User(String.valueOf(++lastUid), tel);
        user.avatar = seed.get("defaultAvatar").getAsString();
        users.put(user.uid, user);
        return user;
    }

    /** The user that a third-party platform account is bound to, or null. */
    public synchronized User userByPlatformAccount(String type, String usid) {
        String uid = uidByPlatformAccount.get(type + ":" + usid);
        return uid == null ? null : users.get(uid);
    }

    synchronized void bindPlatformAccount(String type, String usid, User user) {
        uidByPlatformAccount.put(type + ":" + usid, user.uid);
    }
}
