// Stand-in for the shop's server-side data and scripts (the database behind the app's
// http://<Lokasi>/androidphp/<name>.php calls, /photo/NAME and /privacypolicy), which this project
// does not hold. It loads shop-seed.txt into memory and computes every reply from the request and
// the stored rows; ShopHandler serves it over HTTP and StandIns starts it.
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ShopStore {

    static final String NO_TIME = "0000-00-00 00:00:00";
    /** The settings sent to the app as RecKont, in its order; text and decimal keys, the rest are integers. */
    private static final String[] KONTROL = {"NU", "AL", "IN", "HT", "HV", "MLA", "MLO", "AOL", "SBM", "TSS", "IWH",
            "OLD", "OLPO", "OUW", "OUV", "TKM", "SMU", "TDP", "GPIB", "TPI", "SPED", "KIK", "NLAK", "TLF_AK", "TLF_ASK",
            "FKBGP", "FIBGP", "IIM", "THI", "IHB", "EBK", "THC", "KNIC", "KNBC", "KAIC", "KABC", "STOL", "URLS"};
    private static final List<String> TEXT = Arrays.asList("NU", "AL", "IN", "HT", "HV", "OLD", "SMU", "NLAK",
            "KNIC", "KNBC", "KAIC", "KABC");
    private static final List<String> DECIMAL = Arrays.asList("MLA", "MLO");

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<Integer, String> codes = new HashMap<>();
    private final Set<Integer> verified = new HashSet<>();
    private final Random random = new Random();

    /** Reads the seed: [section] lines, a header row, then TAB-separated rows ("-" = empty cell). */
    public ShopStore(Reader seed) throws IOException {
        BufferedReader in = new BufferedReader(seed);
        List<Map<String, String>> rows = null;
        String[] columns = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                rows = table(line.substring(1, line.indexOf(']')));
                columns = null;
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < columns.length; c++) {
                String value = c < cells.length ? cells[c].trim() : "";
                row.put(columns[c].trim(), value.equals("-") ? "" : value);
            }
            rows.add(row);
        }
        for (Map<String, String> r : table("settings")) settings.put(r.get("KEY"), r.get("VALUE"));
        for (Map<String, String> r : table("photos")) {
            String name = num(r, "IID") + "_G" + str(r, "TOKEN");
            // The photos are solid-colour PNGs made from the seed's COLOR in this stub, even
            // though their names end in .jpg, and ShopHandler serves them as image/png.
            photos.put(name + "_600.jpg", png(600, 400, str(r, "COLOR")));
            photos.put(name + "_150.jpg", png(150, 150, str(r, "COLOR")));
        }
    }

    /** Answers /androidphp/NAME.php; null when there is no such script. */
    public synchronized String call(String name, Map<String, String> p) {
        switch (name) {
            case "checkconnect": return "Ok";
            case "checkversion": return settings.containsKey("AppUpdate") ? settings.get("AppUpdate") : "0";
            case "getstartactivity": return startActivity(p);
            case "getnotif": return notifications(p);
            case "gettotalitembaru": return json(obj("TRec", newItems(p.get("DLU"), customer(p)).size()));
            case "pelanguserlogin": return login(p);
            case "checkpelanguseremail": return checkEmail(p);
            case "pelangusersignup": return signUp(p);
            case "pelanguserupdate": return updateUser(p);
            case "sendkodeverifikasi": return sendCode(p);
            case "checkkode": return checkCode(p);
            case "pelangusernewpass": return newPassword(p);
            case "pelanglastactivity": return lastActivity(p);
            case "getlistitem": return listItems(p);
            case "getmapitem": return mapItems(p);
            case "getitemdetail": return itemDetail(p);
            case "itemupdateview": return countView(p);
            case "itemupdatelike": return like(p);
            case "getcomment": return comments(p);
            case "commentsave": return saveComment(p);
            case "commentdelete": return deleteComment(p);
            case "gethelp": return later(settings.get("HLUPD"), p.get("DLU"))
                    ? json(obj("HL", str(settings, "HL"), "TS", now())) : "0";
            case "orderlistgetitemdatastatus": return orderStatus(p);
            case "orderlistfinalcheck": return finalCheck(p);
            case "orderlistsave": return saveOrder(p);
            case "orderlisthistory": return orderHistory(p);
            case "orderlisthistorydetail": return orderDetail(p);
            default: return null;
        }
    }

    /** The bytes of /photo/NAME, or null. */
    public byte[] photo(String name) {
        return photos.get(name);
    }

    public synchronized String privacyPolicy() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(settings, "NU")
                + "</title></head><body><h1>" + str(settings, "NU") + "</h1>" + str(settings, "PP") + "</body></html>";
    }

    /** The verification code last "mailed" to a customer (sendkodeverifikasi.php), or null. */
    public synchronized String verificationCode(int userId) {
        return codes.get(userId);
    }

    /** A stored cell (the settings table is keyed by KEY, the others by ID), or "" (for tests and tries). */
    public synchronized String value(String table, String id, String column) {
        if (table.equals("settings")) return str(settings, id);
        return str(find(table, "ID", Integer.parseInt(id)), column);
    }

    /** Changes a stored cell as the shop's back office would (the row is added when missing; UPD is stamped now). */
    public synchronized void change(String table, String id, String column, String value) {
        if (table.equals("settings")) {
            settings.put(id, value);
            settings.put("UPD", now());
            return;
        }
        Map<String, String> r = find(table, "ID", Integer.parseInt(id));
        if (r == null) table(table).add(r = row("ID", id));
        r.put(column, value);
        r.put("UPD", now());
    }

    // ---------------------------------------------------------------- start-up sync and counters

    private String startActivity(Map<String, String> p) {
        Map<String, Object> reply = obj("TS", now());
        boolean kontrolChanged = later(settings.get("UPD"), p.get("KonDLU"));
        Map<String, Object> kontrol = obj();
        for (String k : KONTROL) {
            kontrol.put(k, TEXT.contains(k) ? str(settings, k) : DECIMAL.contains(k) ? (Object) dec(settings, k) : (Object) num(settings, k));
        }
        reply.put("TRecKon", kontrolChanged ? 1 : 0);
        reply.put("RecKont", kontrolChanged ? kontrol : obj());

        List<Object> rows = new ArrayList<>();
        for (Map<String, String> c : changedSince("categories", p.get("KatDLU"))) {
            rows.add(obj("ID", num(c, "ID"), "NM", str(c, "NM"), "KET", str(c, "KET"), "NLASK", str(c, "NLASK"),
                    "TSK", live(where("subcategories", "ID_K", num(c, "ID"))).size(), "GB", icon(str(c, "ICON")),
                    "CO", str(c, "CO"), "HT", str(c, "HT"), "HV", str(c, "HV"), "PG", str(c, "PG"), "UR", num(c, "UR"),
                    "DDT", str(c, "DDT")));
        }
        putRows(reply, "Kat", rows);
        rows = new ArrayList<>();
        for (Map<String, String> s : changedSince("subcategories", p.get("SKatDLU"))) {
            rows.add(obj("ID", num(s, "ID"), "ID_K", num(s, "ID_K"), "NM", str(s, "NM"), "CO", str(s, "CO"),
                    "PG", str(s, "PG"), "UR", num(s, "UR"), "DDT", str(s, "DDT")));
        }
        putRows(reply, "SKat", rows);
        rows = new ArrayList<>();
        for (Map<String, String> h : changedSince("hashtags", p.get("HtagDLU"))) {
            rows.add(obj("ID", num(h, "ID"), "NM", str(h, "NM"), "DDT", str(h, "DDT")));
        }
        putRows(reply, "HTag", rows);
        rows = new ArrayList<>();
        for (Map<String, String> g : changedSince("groups", p.get("PelGroupDLU"))) {
            rows.add(obj("ID", num(g, "ID"), "NM", str(g, "NM"), "HT", str(g, "HT"), "HV", str(g, "HV"), "DDT", str(g, "DDT")));
        }
        putRows(reply, "PelGp", rows);

        int id = num(p, "pelangid");
        Map<String, String> u = find("users", "ID", id);
        boolean known = u != null && str(p, "pelangemail").trim().equalsIgnoreCase(str(u, "EMAIL"));
        boolean sendUser = known && active(u) && later(str(u, "UPD"), p.get("PelDLU"));
        reply.put("TRecPel", sendUser ? 1 : 0);
        reply.put("RecPel", sendUser ? userJson(u) : obj());
        reply.put("PelStatus", !known ? "" : deleted(u) ? "1" : num(u, "NONAKTIF") != 0 ? "2" : "0");
        reply.put("PelInvalid", id != 0 && !known ? "1" : "0");
        reply.put("TRecTItemBr", newItems(p.get("TItemBaruDLU"), known && active(u) ? u : null).size());
        return json(reply);
    }

    private static void putRows(Map<String, Object> reply, String name, List<Object> rows) {
        reply.put("TRec" + name, rows.size());
        reply.put("Rec" + name, rows);
    }

    private String notifications(Map<String, String> p) {
        List<Map<String, String>> fresh = newItems(p.get("DLU"), customer(p));
        List<Object> titles = new ArrayList<>();
        for (Map<String, String> item : page(fresh, 0, num(p, "limitnotifitem"))) titles.add(str(item, "TTL"));
        return json(obj("TRec", fresh.size(), "TS", now(), "Recs", titles));
    }

    /** Items the customer may see that were published after the stamp, newest first. */
    private List<Map<String, String>> newItems(String stamp, Map<String, String> user) {
        List<Map<String, String>> fresh = new ArrayList<>();
        for (Map<String, String> item : visibleItems(user)) if (later(str(item, "PDT"), stamp)) fresh.add(item);
        return fresh;
    }

    // ---------------------------------------------------------------- customers

    private String login(Map<String, String> p) {
        Map<String, String> u = findUser(str(p, "email"));
        if (u == null || !str(u, "PASS").equals(str(p, "password"))) return "0";
        if (deleted(u)) return "2";
        if (num(u, "NONAKTIF") != 0) return "3";
        return json(userJson(u));
    }

    private String checkEmail(Map<String, String> p) {
        Map<String, String> u = findUser(str(p, "email"));
        return u == null || deleted(u) ? "0" : json(obj("id", num(u, "ID")));
    }

    private String signUp(Map<String, String> p) {
        String email = str(p, "email").trim();
        int type = num(settings, "TDP");
        if (type == 2 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || str(p, "password").isEmpty()) return "0";
        if (findUser(email) != null) return "2";
        int id = nextId("users", "ID");
        Map<String, String> u = new LinkedHashMap<>();
        u.put("ID", "" + id);
        u.put("EMAIL", email);
        u.put("PASS", str(p, "password"));
        copyProfile(p, u);
        u.put("KODEPEL", String.format("P%05d", id));
        u.put("NONAKTIF", type == 1 ? "1" : "0");
        u.put("DDT", "");
        u.put("UPD", now());
        u.put("LASTACT", "");
        table("users").add(u);
        return type == 1 ? "3" : "1";
    }

    private String updateUser(Map<String, String> p) {
        Map<String, String> u = find("users", "ID", num(p, "id"));
        String email = str(p, "email").trim();
        if (u == null || deleted(u) || email.isEmpty()) return "0";
        Map<String, String> owner = findUser(email);
        if (owner != null && owner != u) return "2";
        u.put("EMAIL", email);
        copyProfile(p, u);
        if (str(p, "ischangepass").equals("1") && !str(p, "password").isEmpty()) u.put("PASS", str(p, "password"));
        u.put("UPD", now());
        return json(userJson(u));
    }

    private static void copyProfile(Map<String, String> p, Map<String, String> u) {
        u.put("NAMA", str(p, "nama").trim());
        u.put("ALAMAT", str(p, "alamat").trim());
        u.put("TELP", str(p, "telp").trim());
        u.put("WA", str(p, "wa").trim());
        u.put("BBM", str(p, "bbm").trim());
        u.put("GROUP", str(p, "group").trim());
    }

    private String sendCode(Map<String, String> p) {
        Map<String, String> u = find("users", "ID", num(p, "id"));
        if (u == null || deleted(u)) return "0";
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(num(u, "ID"), code);
        verified.remove(num(u, "ID"));
        // No mail is sent by this stub: the code is only printed and kept in codes, where
        // verificationCode can read it.
        System.out.println("[shop stand-in] verification code for " + str(u, "EMAIL") + ": " + code);
        return "1";
    }

    private String checkCode(Map<String, String> p) {
        int id = num(p, "id");
        if (codes.get(id) == null || !codes.get(id).equals(str(p, "kode").trim())) return "0";
        verified.add(id);
        return "1";
    }

    private String newPassword(Map<String, String> p) {
        int id = num(p, "id");
        Map<String, String> u = find("users", "ID", id);
        if (u == null || !verified.contains(id) || str(p, "password").isEmpty()) return "0";
        u.put("PASS", str(p, "password"));
        u.put("UPD", now());
        verified.remove(id);
        codes.remove(id);
        return "1";
    }

    private String lastActivity(Map<String, String> p) {
        Map<String, String> u = find("users", "ID", num(p, "pelangid"));
        if (!active(u)) return "0";
        u.put("LASTACT", now());
        return "1";
    }

    private Map<String, String> findUser(String email) {
        for (Map<String, String> u : table("users")) if (str(u, "EMAIL").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private static Map<String, Object> userJson(Map<String, String> u) {
        return obj("id", num(u, "ID"), "email", str(u, "EMAIL"), "nama", str(u, "NAMA"), "alamat", str(u, "ALAMAT"),
                "telp", str(u, "TELP"), "wa", str(u, "WA"), "bbm", str(u, "BBM"), "kodepel", str(u, "KODEPEL"),
                "group", str(u, "GROUP"), "nonaktif", str(u, "NONAKTIF"), "deletedatetime", str(u, "DDT"));
    }

    /** The active customer that pelangid (and pelangemail, where sent) names; null for a guest or a stale session. */
    private Map<String, String> customer(Map<String, String> p) {
        Map<String, String> u = find("users", "ID", num(p, "pelangid"));
        String email = p.get("pelangemail");
        return active(u) && (email == null || email.trim().equalsIgnoreCase(str(u, "EMAIL"))) ? u : null;
    }

    /** A session is stale when it names a customer that is no longer an active customer with that e-mail. */
    private boolean stale(Map<String, String> p) {
        return num(p, "pelangid") != 0 && customer(p) == null;
    }

    private static boolean active(Map<String, String> u) {
        return u != null && !deleted(u) && num(u, "NONAKTIF") == 0;
    }

    // ---------------------------------------------------------------- items

    private String listItems(Map<String, String> p) {
        if (stale(p)) return "2";
        List<Map<String, String>> all = filter(p, customer(p));
        final int sort = num(p, "sortmostby");
        if (sort >= 1 && sort <= 3) {
            Collections.sort(all, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> a, Map<String, String> b) {
                    return Integer.compare(score(b, sort), score(a, sort));
                }
            });
        }
        List<Map<String, String>> page = page(all, num(p, "start"), num(p, "limit"));
        if (page.isEmpty()) return "0";
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> i : page) {
            rows.add(obj("ID", num(i, "ID"), "ID_K", num(i, "ID_K"), "ID_SK", num(i, "ID_SK"), "TTL", str(i, "TTL"),
                    "ID_H", str(i, "ID_H"), "DES", str(i, "DES"), "LURL", str(i, "LURL"), "PDT", str(i, "PDT"),
                    "TE", str(i, "TE"), "ITH", thumb(i), "STH", size(thumb(i))));
        }
        return json(obj("TAllRec", all.size(), "TRec", page.size(), "TS", now(), "Recs", rows));
    }

    /** Sort keys: 1 most likes, 2 most views, 3 most comments. */
    private int score(Map<String, String> item, int sort) {
        int id = num(item, "ID");
        return sort == 1 ? where("likes", "IID", id).size() : sort == 2 ? num(item, "VW") : where("comments", "IID", id).size();
    }

    private String mapItems(Map<String, String> p) {
        List<Map<String, String>> located = new ArrayList<>();
        for (Map<String, String> i : filter(p, customer(p))) if (dec(i, "MLA") != 0 || dec(i, "MLO") != 0) located.add(i);
        List<Map<String, String>> page = page(located, num(p, "start"), num(p, "limit"));
        if (page.isEmpty()) return "0";
        // Parallel arrays of strings, one element per item.
        String[] keys = {"ID", "IDKat", "IDSKat", "Title", "Latitude", "Longitude", "ITH"};
        List<List<String>> columns = new ArrayList<>();
        Map<String, Object> reply = obj("TAllRec", located.size(), "TRec", page.size());
        for (String k : keys) {
            columns.add(new ArrayList<String>());
            reply.put(k, columns.get(columns.size() - 1));
        }
        for (Map<String, String> i : page) {
            String[] values = {"" + num(i, "ID"), "" + num(i, "ID_K"), "" + num(i, "ID_SK"), str(i, "TTL"),
                    "" + dec(i, "MLA"), "" + dec(i, "MLO"), thumb(i)};
            for (int k = 0; k < keys.length; k++) columns.get(k).add(values[k]);
        }
        return json(reply);
    }

    /** The visible items that match filterby (1 category, 2 hashtags, 3 search text, 4 newest), newest first. */
    private List<Map<String, String>> filter(Map<String, String> p, Map<String, String> user) {
        int by = num(p, "filterby");
        int category = num(p, "kat_id"), sub = num(p, "skat_id");
        boolean byCategory = str(p, "IS_FK").equals("1");
        // An id that names no row is the app's "all" entry.
        boolean oneCategory = find("categories", "ID", category) != null;
        Map<String, String> subRow = find("subcategories", "ID", sub);
        boolean oneSub = !byCategory && subRow != null && num(subRow, "ID_K") == category;
        List<Integer> tags = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(str(p, "ar_htagid"));
        while (m.find()) tags.add(Integer.parseInt(m.group()));
        boolean all = str(p, "is_and").equals("1");
        String text = str(p, "searchtext").trim().toLowerCase();

        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> i : visibleItems(user)) {
            boolean match = true;
            if (by == 1) {
                match = (!oneCategory || num(i, "ID_K") == category) && (!oneSub || num(i, "ID_SK") == sub);
            } else if (by == 2 && !tags.isEmpty()) {
                int hits = 0;
                for (int t : tags) if (str(i, "ID_H").contains("#" + t + "#")) hits++;
                match = all ? hits == tags.size() : hits > 0;
            } else if (by == 3) {
                String names = "";
                for (Map<String, String> h : table("hashtags")) {
                    if (str(i, "ID_H").contains("#" + num(h, "ID") + "#")) names += " " + str(h, "NM");
                }
                match = (str(i, "TTL") + " " + str(i, "DES") + names).toLowerCase().contains(text);
            } else if (by == 4) {
                match = later(str(i, "PDT"), p.get("DLU_terbaru"));
            }
            if (match) found.add(i);
        }
        return found;
    }

    /** Live, published, unexpired items the customer's groups may see (when FIBGP is on), newest first. */
    private List<Map<String, String>> visibleItems(Map<String, String> user) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> i : table("items")) if (visible(i, user)) items.add(i);
        Collections.sort(items, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                int c = str(b, "PDT").compareTo(str(a, "PDT"));
                return c != 0 ? c : Integer.compare(num(b, "ID"), num(a, "ID"));
            }
        });
        return items;
    }

    private boolean visible(Map<String, String> item, Map<String, String> user) {
        if (item == null || deleted(item) || str(item, "PDT").compareTo(now()) > 0 || str(item, "TE").compareTo(today()) < 0) {
            return false;
        }
        return groupAllowed(item, user);
    }

    private boolean groupAllowed(Map<String, String> item, Map<String, String> user) {
        return num(settings, "FIBGP") == 0 || str(item, "PGI").isEmpty()
                || (user != null && shares(str(user, "GROUP"), str(item, "PGI")));
    }

    private String itemDetail(Map<String, String> p) {
        if (stale(p)) return "2";
        Map<String, String> user = customer(p);
        Map<String, String> i = find("items", "ID", num(p, "itemid"));
        if (!visible(i, user)) return "0";
        int id = num(i, "ID");
        List<Map<String, String>> comments = newestComments(id);
        List<Object> last = new ArrayList<>();
        for (Map<String, String> c : page(comments, 0, 5)) last.add(commentJson(c));
        List<String> tokens = new ArrayList<>();
        for (Map<String, String> ph : where("photos", "IID", id)) tokens.add(str(ph, "TOKEN"));
        boolean liked = false;
        for (Map<String, String> l : where("likes", "IID", id)) liked |= user != null && num(l, "PID") == num(user, "ID");
        Map<String, Object> rec = obj("ID", id, "TTL", str(i, "TTL"), "PGI", str(i, "PGI"), "ID_K", num(i, "ID_K"),
                "ID_SK", num(i, "ID_SK"), "ID_H", str(i, "ID_H"), "DES", str(i, "DES"), "PDT", str(i, "PDT"),
                "TE", str(i, "TE"), "MLA", dec(i, "MLA"), "MLO", dec(i, "MLO"), "SK", where("likes", "IID", id).size(),
                "VW", num(i, "VW"), "TCO", comments.size(), "IPS", liked ? 1 : 0, "ITH", thumb(i),
                "IFN", join(tokens, ";"), "LastComment", last, "TIS", num(i, "TIS"), "STK", dec(i, "STK"),
                "HRG1", dec(i, "HRG1"), "SAT1", str(i, "SAT1"));
        rec.putAll(extras(i, "EIO", true));
        return json(obj("Recs", rec));
    }

    /** An item's order extras 1 to 5: labels as PREFIXnN and, if asked, choices as PREFIXnV (e.g. EIO1N, EIO1V). */
    private Map<String, Object> extras(Map<String, String> item, String prefix, boolean choices) {
        Map<String, Object> m = obj();
        for (int n = 1; n <= 5; n++) {
            Map<String, String> e = null;
            if (item != null) for (Map<String, String> x : where("extras", "IID", num(item, "ID"))) if (num(x, "N") == n) e = x;
            m.put(prefix + n + "N", e == null ? "" : str(e, "NAME"));
            if (choices) m.put(prefix + n + "V", e == null ? "" : str(e, "CHOICES"));
        }
        return m;
    }

    private String countView(Map<String, String> p) {
        Map<String, String> i = find("items", "ID", num(p, "itemid"));
        if (i == null || deleted(i)) return "0";
        i.put("VW", "" + (num(i, "VW") + 1));
        return "1";
    }

    private String like(Map<String, String> p) {
        String op = str(p, "Oper");
        if (!op.equals("p") && !op.equals("m")) return "Unknown operation !";
        Map<String, String> u = find("users", "ID", num(p, "PelangID"));
        Map<String, String> i = find("items", "ID", num(p, "ID"));
        if (!active(u) || i == null || deleted(i)) return "0";
        Map<String, String> mine = null;
        for (Map<String, String> l : where("likes", "IID", num(i, "ID"))) if (num(l, "PID") == num(u, "ID")) mine = l;
        if (op.equals("p") == (mine != null)) return "0";
        if (mine != null) table("likes").remove(mine);
        else table("likes").add(row("IID", "" + num(i, "ID"), "PID", "" + num(u, "ID")));
        return "1";
    }

    private String thumb(Map<String, String> item) {
        List<Map<String, String>> list = where("photos", "IID", num(item, "ID"));
        return list.isEmpty() ? "" : num(item, "ID") + "_G" + str(list.get(0), "TOKEN") + "_150.jpg";
    }

    private int size(String photoName) {
        byte[] b = photos.get(photoName);
        return b == null ? 0 : b.length;
    }

    // ---------------------------------------------------------------- comments

    private String comments(Map<String, String> p) {
        int before = num(p, "lastrecid");
        List<Map<String, String>> older = new ArrayList<>();
        for (Map<String, String> c : newestComments(num(p, "itemid"))) if (before <= 0 || num(c, "MID") < before) older.add(c);
        List<Map<String, String>> page = page(older, num(p, "start"), num(p, "limit"));
        if (page.isEmpty()) return "0";
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> c : page) rows.add(commentJson(c));
        return json(obj("TRec", rows.size(), "Recs", rows));
    }

    private String saveComment(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        Map<String, String> i = find("items", "ID", num(p, "itemid"));
        String text = str(p, "itemcomment").trim();
        if (!visible(i, u) || text.isEmpty()) return "0";
        table("comments").add(row("MID", "" + nextId("comments", "MID"), "IID", "" + num(i, "ID"), "PID", "" + num(u, "ID"),
                "CO", text, "IDT", now()));
        return latestComments(num(i, "ID"));
    }

    private String deleteComment(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        Map<String, String> c = find("comments", "MID", num(p, "mailid"));
        if (c == null || num(c, "PID") != num(u, "ID")) return "0";
        table("comments").remove(c);
        return latestComments(num(c, "IID"));
    }

    /** The reply to a comment change: the item's comment count and its five newest comments. */
    private String latestComments(int itemId) {
        List<Map<String, String>> all = newestComments(itemId);
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> c : page(all, 0, 5)) rows.add(commentJson(c));
        return json(obj("TAllRec", all.size(), "Recs", rows));
    }

    private List<Map<String, String>> newestComments(int itemId) {
        List<Map<String, String>> list = where("comments", "IID", itemId);
        Collections.sort(list, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Integer.compare(num(b, "MID"), num(a, "MID"));
            }
        });
        return list;
    }

    private Map<String, Object> commentJson(Map<String, String> c) {
        Map<String, String> u = find("users", "ID", num(c, "PID"));
        return obj("MID", num(c, "MID"), "IID", num(c, "IID"), "PID", num(c, "PID"), "PEL", u == null ? "" : str(u, "NAMA"),
                "IDT", str(c, "IDT"), "CO", str(c, "CO"));
    }

    // ---------------------------------------------------------------- orders

    /** Order-line status: 0 fine, 1 not for the customer's groups, 2 item gone, 3 not on sale, 4 stock short. */
    private int lineError(Map<String, String> item, double quantity, Map<String, String> user) {
        if (item == null || deleted(item)) return 2;
        if (!groupAllowed(item, user)) return 1;
        if (!visible(item, user) || num(item, "TIS") != 1) return 3;
        return quantity > dec(item, "STK") && num(settings, "SBM") == 0 ? 4 : 0;
    }

    private String orderStatus(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        int n = num(p, "totalitem");
        if (n <= 0) return "0";
        List<Object> rows = new ArrayList<>();
        for (int k = 1; k <= n; k++) {
            Map<String, String> i = find("items", "ID", num(p, "itemid_" + k));
            String thumb = i == null ? "" : thumb(i);
            Map<String, Object> r = obj("OID", num(p, "oldid_" + k), "ID", num(p, "itemid_" + k), "TTL", str(i, "TTL"),
                    "SS", dec(i, "STK"), "HRG1", dec(i, "HRG1"), "SAT1", str(i, "SAT1"), "TIS", num(i, "TIS"));
            r.putAll(extras(i, "EIO", true));
            r.put("ITH", thumb);
            r.put("STH", size(thumb));
            r.put("ERROR", lineError(i, dec(p, "jumlah_" + k), u));
            rows.add(r);
        }
        return json(obj("TRec", n, "Recs", rows));
    }

    private String finalCheck(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        int n = num(p, "totalitem");
        if (n <= 0) return "0";
        List<Object> rows = new ArrayList<>();
        double subTotal = 0;
        for (int k = 1; k <= n; k++) {
            Map<String, String> i = find("items", "ID", num(p, "itemid_" + k));
            double quantity = dec(p, "jumlah_" + k), total = quantity * dec(i, "HRG1");
            int error = lineError(i, quantity, u);
            if (error == 0) subTotal += total;
            rows.add(obj("APOS", num(p, "adppos_" + k), "OID", num(p, "oldid_" + k), "ID", num(p, "itemid_" + k),
                    "JMH", quantity, "HRG1", dec(i, "HRG1"), "SAT1", str(i, "SAT1"), "THRG", total, "ERROR", error,
                    "SS", dec(i, "STK")));
        }
        return json(obj("TRec", n, "SubTotal", subTotal, "Recs", rows));
    }

    private String saveOrder(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        int n = num(p, "totalitem");
        if (n <= 0) return "0";
        for (int k = 1; k <= n; k++) {
            if (lineError(find("items", "ID", num(p, "itemid_" + k)), dec(p, "jumlah_" + k), u) != 0) return "0";
        }
        int id = nextId("orders", "ID");
        table("orders").add(row("ID", "" + id, "NO", String.format("ORD-%05d", id), "PID", "" + num(u, "ID"),
                "RCV", str(p, "namapenerima"), "IDT", now(), "BDT", "", "DDT", "", "CDT", "", "STSB", "0", "STSK", "0",
                "CO", str(p, "catatanorder").trim(), "NR", ""));
        for (int k = 1; k <= n; k++) {
            Map<String, String> i = find("items", "ID", num(p, "itemid_" + k));
            double quantity = dec(p, "jumlah_" + k);
            Map<String, String> line = row("OID", "" + id, "ID", "" + num(i, "ID"), "TTL", str(i, "TTL"), "JMH", "" + quantity,
                    "HRG1", "" + dec(i, "HRG1"), "SAT1", str(i, "SAT1"), "CTT", str(p, "catatan_" + k));
            for (int e = 1; e <= 5; e++) line.put("O_EIO" + e, str(p, "exio" + e + "_" + k));
            table("orderlines").add(line);
            i.put("STK", "" + (dec(i, "STK") - quantity));
        }
        return "1";
    }

    private String orderHistory(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        List<Map<String, String>> mine = where("orders", "PID", num(u, "ID"));
        Collections.sort(mine, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                int c = str(b, "IDT").compareTo(str(a, "IDT"));
                return c != 0 ? c : Integer.compare(num(b, "ID"), num(a, "ID"));
            }
        });
        List<Map<String, String>> page = page(mine, num(p, "start"), num(p, "limit"));
        if (page.isEmpty()) return "0";
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> o : page) {
            rows.add(obj("ID", num(o, "ID"), "NO", str(o, "NO"), "IDT", str(o, "IDT"), "BDT", str(o, "BDT"),
                    "DDT", str(o, "DDT"), "CDT", str(o, "CDT"), "STSB", num(o, "STSB"), "STSK", num(o, "STSK")));
        }
        return json(obj("TAllRec", mine.size(), "TRec", rows.size(), "Recs", rows));
    }

    private String orderDetail(Map<String, String> p) {
        Map<String, String> u = customer(p);
        if (u == null) return "2";
        Map<String, String> o = find("orders", "ID", num(p, "orderid"));
        if (o == null || num(o, "PID") != num(u, "ID")) return "0";
        List<Object> rows = new ArrayList<>();
        double subTotal = 0;
        for (Map<String, String> l : where("orderlines", "OID", num(o, "ID"))) {
            Map<String, String> i = find("items", "ID", num(l, "ID"));
            String thumb = i == null ? "" : thumb(i);
            double total = dec(l, "JMH") * dec(l, "HRG1");
            subTotal += total;
            Map<String, Object> r = obj("ID", num(l, "ID"), "JMH", dec(l, "JMH"), "HRG1", dec(l, "HRG1"),
                    "SAT1", str(l, "SAT1"), "THRG", total);
            for (int e = 1; e <= 5; e++) r.put("O_EIO" + e, str(l, "O_EIO" + e));
            r.put("CTT", str(l, "CTT"));
            r.put("TTL", str(l, "TTL"));
            r.putAll(extras(i, "I_EIO", false));
            r.put("ITH", thumb);
            r.put("STH", size(thumb));
            rows.add(r);
        }
        // In this stub ST, TO and GT all carry the same sum of the order lines, because it adds no
        // other charge to an order.
        return json(obj("NO", str(o, "NO"), "IDT", str(o, "IDT"), "BDT", str(o, "BDT"), "DDT", str(o, "DDT"),
                "CDT", str(o, "CDT"), "STSB", num(o, "STSB"), "STSK", num(o, "STSK"), "TOTI", rows.size(),
                "ST", subTotal, "TO", subTotal, "GT", subTotal, "CO", str(o, "CO"), "NR", str(o, "NR"), "Recs", rows));
    }

    // ---------------------------------------------------------------- rows

    private List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<>());
        return t;
    }

    private Map<String, String> find(String table, String column, int id) {
        for (Map<String, String> r : table(table)) if (num(r, column) == id) return r;
        return null;
    }

    /** The rows whose column holds the id, as a new list. */
    private List<Map<String, String>> where(String table, String column, int id) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : table(table)) if (num(r, column) == id) found.add(r);
        return found;
    }

    private List<Map<String, String>> changedSince(String table, String stamp) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : table(table)) if (later(str(r, "UPD"), stamp) || later(str(r, "DDT"), stamp)) found.add(r);
        return found;
    }

    private static List<Map<String, String>> live(List<Map<String, String>> rows) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : rows) if (!deleted(r)) found.add(r);
        return found;
    }

    private int nextId(String table, String column) {
        int max = 0;
        for (Map<String, String> r : table(table)) max = Math.max(max, num(r, column));
        return max + 1;
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        return new ArrayList<>(list.subList(from, to));
    }

    private static boolean deleted(Map<String, String> r) {
        return !str(r, "DDT").isEmpty();
    }

    /** True when some group of the first "#id#id#" list is in the second. */
    private static boolean shares(String groups, String allowed) {
        for (String g : groups.split("#")) if (!g.isEmpty() && allowed.contains("#" + g + "#")) return true;
        return false;
    }

    /** True when the timestamp is after the client's stamp (a blank stamp is the zero time). */
    private static boolean later(String time, String stamp) {
        return time != null && !time.isEmpty() && time.compareTo(stamp == null || stamp.trim().isEmpty() ? NO_TIME : stamp.trim()) > 0;
    }

    static String str(Map<String, String> m, String k) {
        String v = m == null ? null : m.get(k);
        return v == null ? "" : v;
    }

    static int num(Map<String, String> m, String k) {
        String v = str(m, k).trim();
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return (int) dec(m, k);
        }
    }

    static double dec(Map<String, String> m, String k) {
        try {
            return Double.parseDouble(str(m, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder b = new StringBuilder();
        for (String s : parts) b.append(b.length() > 0 ? separator : "").append(s);
        return b.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // ---------------------------------------------------------------- JSON and PNG

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Writes maps as objects, lists as arrays, numbers and booleans bare and anything else as a string. */
    static String json(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            String separator = "";
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(separator);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                separator = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            String separator = "";
            b.append('[');
            for (Object o : (List<?>) v) {
                b.append(separator);
                write(b, o);
                separator = ",";
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v == null ? "" : v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** A category icon as the PNG data URI the app decodes; empty when the seed gives no colour. */
    private static String icon(String color) {
        return color.isEmpty() ? "" : "data:image/png;base64," + Base64.getEncoder().encodeToString(png(48, 48, color));
    }

    /** A solid-colour RGB PNG of the given size; the colour is RRGGBB. */
    static byte[] png(int width, int height, String color) {
        int rgb = Integer.parseInt(color, 16);
        int stride = width * 3 + 1;
        byte[] raw = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = y * stride + 1 + x * 3;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) data.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
