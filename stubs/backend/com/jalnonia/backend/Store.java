/*
 * Part of the backend stand-in (see BackendServer): its in-memory store. It starts from the seed
 * file, which holds only what the site's staff would make; users, bindings and codes come from
 * the app's own calls.
 */
package com.jalnonia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class Store {

    /** Where stored files lie, relative to the /app/ path that the app builds its picture URLs on. */
    static final String FILES = "upload/";

    /**
     * When set, every action is answered with this page instead, as a proxy in front of a server
     * that is down would answer; only tests set it.
     */
    public volatile String downPage;

    /** The actions that have come over plain http, not https. */
    public final Set<String> plainActions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static final class User {
        public final String uid;
        public final String tel;
        public String pwd;
        public String uname;
        public String usex = "";
        public String avatar;
        public String review = "kong";
        /** The doctor verification that the user applied for, or null. */
        public Certification certification;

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
            user.addProperty("avatarstatusurl", "http://" + host + "/app/" + FILES + avatar);
            user.addProperty("review", review);
            return user;
        }
    }

    /** A doctor verification application: the six fields and the stored licence picture's path. */
    public static final class Certification {
        public final String name;
        public final String hospital;
        public final String department;
        public final String job;
        public final String phone;
        public final String profile;
        public final String licence;

        Certification(String name, String hospital, String department, String job, String phone, String profile,
                      String licence) {
            this.name = name;
            this.hospital = hospital;
            this.department = department;
            this.job = job;
            this.phone = phone;
            this.profile = profile;
            this.licence = licence;
        }
    }

    /** A doctor secretary's record of a department: its title, date and five pages of HTML ("" for none). */
    public static final class DoctorRecord {
        public final String id;
        public final String catId;
        public final String title;
        public final String addTime;
        public final List<String> pages;

        DoctorRecord(String id, String catId, String title, String addTime, List<String> pages) {
            this.id = id;
            this.catId = catId;
            this.title = title;
            this.addTime = addTime;
            this.pages = pages;
        }
    }

    /** An illness item of a body part's medical images: its title and its text as HTML ("" for none). */
    public static final class MedicalItem {
        public final String id;
        public final String catId;
        public final String title;
        public final String detail;

        MedicalItem(String id, String catId, String title, String detail) {
            this.id = id;
            this.catId = catId;
            this.title = title;
            this.detail = detail;
        }
    }

    /** A post as the posting screen makes it; pictures and voice are paths of stored files. */
    public static final class Post {
        public final String id;
        public final User user;
        public final String title;
        public final String detail;
        public final String catId;
        public final String postags;
        public final String addTime = now();
        public final List<String> pictures;
        public final String voice;
        /** Newest first. */
        public final List<Reply> replies = new ArrayList<>();
        public int hits;
        /** uids of the users who like it, and of those who follow it. */
        public final Set<String> likes = new HashSet<>();
        public final Set<String> followers = new LinkedHashSet<>();
        /** The poll of a vote post (postags "4"), else null. */
        public Poll poll;

        Post(String id, User user, String title, String detail, String catId, String postags,
             List<String> pictures, String voice) {
            this.id = id;
            this.user = user;
            this.title = title;
            this.detail = detail;
            this.catId = catId;
            this.postags = postags;
            this.pictures = pictures;
            this.voice = voice;
        }
    }

    /** A vote post's poll: its options, single ("1") or multiple ("2") choice, and its ballots. */
    public static final class Poll {
        public final String type;
        public final List<String> options;
        /** When it closes by itself, or 0 when only its author closes it. */
        public final long closesAt;
        public boolean closedByAuthor;
        /** Each voter's uid with the options that they chose. */
        public final Map<String, boolean[]> ballots = new LinkedHashMap<>();

        Poll(String type, List<String> options, long closesAt) {
            this.type = type;
            this.options = options;
            this.closesAt = closesAt;
        }

        public boolean open() {
            return !closedByAuthor && (closesAt == 0 || System.currentTimeMillis() < closesAt);
        }

        /** How many voters chose the option. */
        public int count(int option) {
            int count = 0;
            for (boolean[] ballot : ballots.values()) {
                count += ballot[option] ? 1 : 0;
            }
            return count;
        }
    }

    public static final class Reply {
        public final User user;
        public final String text;
        public final String time = now();
        public final List<String> pictures;
        public final String voice;

        Reply(User user, String text, List<String> pictures, String voice) {
            this.user = user;
            this.text = text;
            this.pictures = pictures;
            this.voice = voice;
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
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUid = 1000;
    private int lastPostId = 0;
    private int lastReplyId = 0;
    private int lastFileId = 0;

    private final Map<String, DoctorRecord> doctorRecords = new LinkedHashMap<>();
    private final Map<String, MedicalItem> medicalItems = new LinkedHashMap<>();

    private Store(JsonObject seed, Path seedDir) {
        this.seed = seed;
        this.seedDir = seedDir;
        for (JsonElement element : seed.getAsJsonArray("doctorRecords")) {
            JsonObject record = element.getAsJsonObject();
            List<String> pages = new ArrayList<>();
            for (JsonElement page : record.getAsJsonArray("pages")) {
                pages.add(page.getAsString());
            }
            addDoctorRecord(record.get("id").getAsString(), record.get("cat_id").getAsString(),
                    record.get("title").getAsString(), record.get("addtime").getAsString(), pages);
        }
        for (JsonElement element : seed.getAsJsonArray("medicalItems")) {
            JsonObject item = element.getAsJsonObject();
            MedicalItem medicalItem = new MedicalItem(item.get("id").getAsString(), item.get("cat_id").getAsString(),
                    item.get("title").getAsString(), item.get("detail").getAsString());
            medicalItems.put(medicalItem.id, medicalItem);
        }
    }

    /** Adds an illness item as the site's staff would, under the next free id. */
    public synchronized MedicalItem addMedicalItem(String catId, String title, String detail) {
        MedicalItem item = new MedicalItem(nextId(medicalItems.keySet()), catId, title, detail);
        medicalItems.put(item.id, item);
        return item;
    }

    /** A body part's illness items (every item for null), in the order they were made. */
    synchronized List<MedicalItem> medicalItems(String catId) {
        List<MedicalItem> items = new ArrayList<>();
        for (MedicalItem item : medicalItems.values()) {
            if (catId == null || item.catId.equals(catId)) {
                items.add(item);
            }
        }
        return items;
    }

    synchronized MedicalItem medicalItem(String id) {
        return medicalItems.get(id);
    }

    /** The home page's banners from the seed file: picture file name and link. */
    synchronized JsonArray banners() {
        return seed.getAsJsonArray("banners");
    }

    /** The ids of the records ("wenmi") or illness items ("yingxiang") that the home page's strip shows. */
    synchronized List<String> homeStrip(String strip) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : seed.getAsJsonObject("homeStrips").getAsJsonArray(strip)) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    /** A body part's network pictures of one kind ("1" MR, "2" CT, "3" DR): paths under the uploads folder. */
    synchronized List<String> medicalImages(String catId, String types) {
        List<String> paths = new ArrayList<>();
        JsonObject part = seed.getAsJsonObject("medicalImages").getAsJsonObject(catId);
        if (part != null && part.has(types)) {
            for (JsonElement path : part.getAsJsonArray(types)) {
                paths.add(path.getAsString());
            }
        }
        return paths;
    }

    /** Adds a record as the site's staff would, under the next free id. */
    public synchronized DoctorRecord addDoctorRecord(String catId, String title, List<String> pages) {
        return addDoctorRecord(nextId(doctorRecords.keySet()), catId, title, now().substring(0, 10), pages);
    }

    /** The id after the highest of these numeric ids. */
    private static String nextId(Set<String> ids) {
        int last = 0;
        for (String id : ids) {
            last = Math.max(last, Integer.parseInt(id));
        }
        return String.valueOf(last + 1);
    }

    private DoctorRecord addDoctorRecord(String id, String catId, String title, String addTime, List<String> pages) {
        DoctorRecord record = new DoctorRecord(id, catId, title, addTime, pages);
        doctorRecords.put(id, record);
        return record;
    }

    /** A department's records (every record for null), newest first. */
    synchronized List<DoctorRecord> doctorRecords(String catId) {
        List<DoctorRecord> records = new ArrayList<>();
        for (DoctorRecord record : doctorRecords.values()) {
            if (catId == null || record.catId.equals(catId)) {
                records.add(0, record);
            }
        }
        return records;
    }

    synchronized DoctorRecord doctorRecord(String id) {
        return doctorRecords.get(id);
    }

    static Store load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject(), seedFile.toAbsolutePath().getParent());
    }

    /** A stored file by its path under /app/, or null. Seed files lie beside the seed file. */
    synchronized byte[] file(String path) throws IOException {
        if (files.containsKey(path) || !path.startsWith(FILES)) {
            return files.get(path);
        }
        Path seedFile = seedDir.resolve(path.substring(FILES.length())).normalize();
        return seedFile.startsWith(seedDir) && Files.isRegularFile(seedFile) ? Files.readAllBytes(seedFile) : null;
    }

    /** Makes a code for the phone, as an SMS gateway would deliver it. */
    synchronized void sendCode(String tel) {
        String code = String.format("%06d", random.nextInt(1000000));
        long lifetime = Long.getLong("stub.code.seconds", 600) * 1000;
        codes.put(tel, new Code(code, System.currentTimeMillis() + lifetime));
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

    /** Stores a new avatar (Base64 JPEG) for the user under a new name, so that its URL changes too. */
    public synchronized void setAvatar(User user, String picture) {
        String name = "avatar/" + user.uid + "-" + ++lastFileId + ".jpg";
        files.put(FILES + name, Base64.getMimeDecoder().decode(picture));
        user.avatar = name;
    }

    /** Stores the user's application with its licence picture (Base64 JPEG); it waits for review ("0"). */
    public synchronized void applyForCertification(User user, String name, String hospital, String department, String job,
                                                   String phone, String profile, String licence) {
        String path = FILES + "licence/" + user.uid + "-" + ++lastFileId + ".jpg";
        files.put(path, Base64.getMimeDecoder().decode(licence));
        user.certification = new Certification(name, hospital, department, job, phone, profile, path);
        user.review = "0";
    }

    /** Stores a post with its pictures (comma-joined Base64) and voice (Base64), as the posting screen sends them. */
    public synchronized Post addPost(User user, String title, String detail, String catId, String postags,
                                     String images, String voice) {
        String id = String.valueOf(++lastPostId);
        Post post = new Post(id, user, title, detail, catId, postags, savePictures("p" + id, images),
                saveVoice("p" + id, voice));
        posts.put(id, post);
        return post;
    }

    /** Stores a vote post (postags "4") with its poll; days 0 leaves it open until its author closes it. */
    public synchronized Post addVotePost(User user, String title, String detail, String catId, String images,
                                         String voice, String type, List<String> options, int days) {
        Post post = addPost(user, title, detail, catId, "4", images, voice);
        post.poll = new Poll(type, options, days == 0 ? 0 : System.currentTimeMillis() + days * 86400000L);
        return post;
    }

    /**
     * Counts a ballot, one "1" or "0" flag per option ("0,1,0"): once per voter, while the poll
     * is open, and with exactly one choice on a single-choice poll. False when refused.
     */
    public synchronized boolean vote(Post post, String uid, String flags) {
        Poll poll = post.poll;
        String[] marks = flags == null ? new String[0] : flags.split(",");
        if (poll == null || !poll.open() || poll.ballots.containsKey(uid) || marks.length != poll.options.size()) {
            return false;
        }
        boolean[] ballot = new boolean[marks.length];
        int chosen = 0;
        for (int i = 0; i < marks.length; i++) {
            ballot[i] = "1".equals(marks[i].trim());
            chosen += ballot[i] ? 1 : 0;
        }
        if (chosen == 0 || ("1".equals(poll.type) && chosen > 1)) {
            return false;
        }
        poll.ballots.put(uid, ballot);
        return true;
    }

    /** Deletes the post; false when there is none with that id. */
    public synchronized boolean removePost(String id) {
        return posts.remove(id) != null;
    }

    /** The site's notifications from the seed file, each with its title, text, time and link ("" for none). */
    synchronized JsonArray notifications() {
        return seed.getAsJsonArray("notifications");
    }

    public synchronized Post post(String id) {
        return posts.get(id);
    }

    /** Every post, newest first. */
    public synchronized List<Post> posts() {
        List<Post> newestFirst = new ArrayList<>(posts.values());
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    public synchronized Reply addReply(Post post, User user, String text, String images, String voice) {
        String name = "r" + ++lastReplyId;
        Reply reply = new Reply(user, text, savePictures(name, images), saveVoice(name, voice));
        post.replies.add(0, reply);
        return reply;
    }

    /**
     * The small picture beside a stored one: "upload/forum/small/NAME_s.jpg" for
     * "upload/forum/NAME.jpg", so that the app gets the full one back by dropping "small/" and "_s".
     */
    public static String thumbnailOf(String picture) {
        int slash = picture.lastIndexOf('/');
        return picture.substring(0, slash) + "/small" + picture.substring(slash).replace(".jpg", "_s.jpg");
    }

    private List<String> savePictures(String name, String images) {
        List<String> paths = new ArrayList<>();
        if (images == null) {
            return paths;
        }
        for (String image : images.split(",")) {
            if (!image.trim().isEmpty()) {
                byte[] bytes = Base64.getMimeDecoder().decode(image);
                String path = FILES + "forum/" + name + "-" + (paths.size() + 1) + ".jpg";
                files.put(path, bytes);
                files.put(thumbnailOf(path), smaller(bytes));
                paths.add(path);
            }
        }
        return paths;
    }

    private String saveVoice(String name, String voice) {
        if (voice == null || voice.trim().isEmpty()) {
            return "";
        }
        String path = FILES + "voice/" + name + ".mp3";
        files.put(path, Base64.getMimeDecoder().decode(voice));
        return path;
    }

    /** How long a stored voice plays, in whole seconds, at the recorder's 128 kbit/s. */
    synchronized long seconds(String voice) {
        byte[] bytes = files.get(voice);
        return bytes == null ? 0 : Math.max(1, Math.round(bytes.length * 8 / 128000.0));
    }

    /** The picture scaled to 200 pixels at most, or as it is where it can't be read. */
    private static byte[] smaller(byte[] picture) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) {
                return picture;
            }
            double scale = Math.min(1, 200.0 / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return picture;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
