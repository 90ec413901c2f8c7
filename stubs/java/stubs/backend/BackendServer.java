/*
 * handle parses each request's query plus a form or JSON body, serves /files/ uploads and the
 * generated APK bytes outside the lock, and otherwise, holding the instance lock, maps the token
 * header to a rider and lets route pick a helper by exact path. The helpers share the in-memory
 * maps that reset refills from the data file. A bag binds only while paid lease devices
 * (orderStatus "1", set by markLeasesPaid) exceed bound bags. orderAdd needs the rider's own bag
 * with no order in status "2", and orderCancel moves that order to "3" and frees the bag. A
 * RuntimeException answers HTTP 500.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.carrier.OneTapAuth;

/**
 * Replacement of the rider app's backend, which is not here: a small working server (JDK
 * HttpServer) on this machine, keeping riders, bags, orders, lease records and refund applications
 * in memory. Bags and settings come from stubs/backend-data.json. Every answer is
 * {status, message, data}; the /servers/ paths know the rider by the "token" header and answer
 * status 401 without a valid one. SMS codes are random, printed to the log and readable by tests
 * (lastSmsCode). A lease is paid only when markLeasesPaid says so, as the payment service would.
 */
public final class BackendServer {
    private static final String DATA_FILE = "stubs/backend-data.json";
    private static final long SMS_VALID_MILLIS = 5 * 60 * 1000;
    private static BackendServer instance;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private HttpServer server;
    private Settings settings;
    private byte[] apk;

    private final Map<String, Rider> riders = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, Bag> bags = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Lease> leases = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> refunds = new HashMap<>();

    static final class Settings {
        int port;
        String servicePhone;
        double handselPrice;
        int maxNum;
        int versionCode;
        String updateContent;
        int apkBytes;
        List<BagData> bags;
    }

    /** A bag as the data file lists it. */
    public static final class BagData {
        public String bluetooth;
        public String mac;
        public String serial;
        public int battery;
    }

    static final class Rider {
        String id, telephone, name, img, wxOpenid, zfbUserId, status = "1";
        Integer sex;
    }

    static final class Bag {
        BagData data;
        String riderId;
        String status = "0";
        int useNumber;
        int battery;
    }

    static final class Order {
        String id, riderId, facilityId, status, sealTime, takeMealTime, unlockTime, unlockPeople, nickname;
        String unlockLongitude, unlockLatitude;
    }

    static final class Lease {
        String id, riderId, orderStatus = "2", pay = "1", createTime;
        double cashPledge;
        int deviceNmuber;
    }

    /** Stops the server, as an outage would; the next start() brings up a fresh one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** Starts the server once per process, on the data file's port; later calls return it. */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            BackendServer backend = new BackendServer();
            backend.reset();
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", backend.settings.port), 0);
            backend.server.createContext("/", backend::handle);
            backend.server.start();
            log("backend replacement listening on http://127.0.0.1:" + backend.settings.port);
            instance = backend;
        }
        return instance;
    }

    /** Forgets every rider, order, lease and upload and reloads the data file. */
    public synchronized void reset() throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile(), StandardCharsets.UTF_8)) {
            settings = gson.fromJson(reader, Settings.class);
        }
        apk = new byte[settings.apkBytes];
        random.nextBytes(apk);
        riders.clear();
        tokens.clear();
        smsCodes.clear();
        orders.clear();
        leases.clear();
        files.clear();
        refunds.clear();
        bags.clear();
        for (BagData data : settings.bags) {
            Bag bag = new Bag();
            bag.data = data;
            bag.battery = data.battery;
            bags.put(data.mac, bag);
        }
    }

    private static Path dataFile() {
        Path path = Paths.get(DATA_FILE);
        return Files.exists(path) ? path : Paths.get("..", DATA_FILE);
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    // ---- what tests and the start command may read or set, as the other services would ----

    public synchronized List<BagData> bags() {
        return new ArrayList<>(settings.bags);
    }

    public synchronized String lastSmsCode(String phone) {
        String[] code = smsCodes.get(phone);
        return code == null ? null : code[0];
    }

    public synchronized void setVersionCode(int versionCode) {
        settings.versionCode = versionCode;
    }

    /** The payment service confirms every unpaid lease of the rider with this phone. */
    public synchronized void markLeasesPaid(String phone) {
        Rider rider = riderByPhone(phone);
        for (Lease lease : leases) {
            if (rider != null && lease.riderId.equals(rider.id)) {
                lease.orderStatus = "1";
            }
        }
    }

    /** A rider's profile, orders, leases, refund and bags as the server holds them, for checks. */
    public synchronized JsonObject riderView(String phone) {
        Rider rider = riderByPhone(phone);
        if (rider == null) {
            return null;
        }
        Map<String, Object> view = new LinkedHashMap<>(userInfo(rider));
        view.put("status", rider.status);
        view.put("id", rider.id);
        view.put("orders", ordersOf(rider, "0"));
        view.put("leases", leasesOf(rider));
        view.put("refund", refunds.get(rider.id));
        view.put("bags", bagsOf(rider));
        return gson.toJsonTree(view).getAsJsonObject();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonObject json = null;
            if (type != null && type.startsWith("application/json")) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/files/") || path.equals("/apk/rider.apk")) {
                byte[] file;
                synchronized (this) {
                    file = path.equals("/apk/rider.apk") ? apk : files.get(path.substring("/files/".length()));
                }
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            Object answer;
            synchronized (this) {
                Rider rider = riders.get(tokens.get(exchange.getRequestHeaders().getFirst("token")));
                if (path.startsWith("/servers/") && rider == null) {
                    answer = reply(401, "登录超时，请重新登录", null);
                } else {
                    String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                    answer = route(path, params, json, rider, base);
                }
            }
            log(exchange.getRequestMethod() + " " + path + " -> " + gson.toJson(answer));
            send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("error: " + e);
            send(exchange, 500, gson.toJson(reply(500, "服务器错误", null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> p, JsonObject json, Rider rider, String base) {
        switch (path) {
            case "/app/common/sendSmsForPhoneCode":
                return sendSms(p.get("phone"));
            case "/app/common/sendSmsForPhoneCodeExists":
                return riderByPhone(p.get("phone")) == null ? ok(null) : reply(500, "该手机号已注册", null);
            case "/app/rider/riderSignBySmscode":
                if (!checkSms(p.get("telephone"), p.get("smsCode"))) {
                    return reply(500, "验证码错误或已过期", null);
                }
                return login(p.get("telephone"));
            case "/app/rider/riderSignByToken": {
                String phone = OneTapAuth.redeem(p.get("token"));
                return phone == null ? reply(500, "一键登录失败，请使用验证码登录", null) : login(phone);
            }
            case "/servers/appRider/details":
                return ok(userInfo(rider));
            case "/servers/appRider/completion":
                return completion(rider, json);
            case "/servers/appRider/updateTelephone":
                return updateTelephone(rider, p);
            case "/servers/appRider/serviceTelephone":
                return ok(settings.servicePhone);
            case "/servers/appRider/getInfo":
                if (isEmpty(p.get("authCode"))) {
                    return reply(500, "授权失败", null);
                }
                rider.zfbUserId = "2088" + String.format("%012d", Math.abs((long) p.get("authCode").hashCode()));
                return ok(rider.zfbUserId);
            case "/servers/common/uploadbase64":
                return upload(p.get("img"), base);
            case "/servers/common/getHandselPrice": {
                Map<String, Object> price = new LinkedHashMap<>();
                price.put("maxNum", settings.maxNum);
                price.put("price", settings.handselPrice);
                return ok(price);
            }
            case "/servers/merchantsRederFacility/selectMAC":
                for (Bag bag : bags.values()) {
                    if (bag.data.bluetooth.equals(p.get("bluetooth"))) {
                        return ok(bag.data.mac);
                    }
                }
                return reply(500, "设备不存在", null);
            case "/servers/merchantsRederFacility/facilityList":
                return ok(bagsOf(rider));
            case "/servers/merchantsRederFacility/facilityStatistical":
                return ok(statistics(rider));
            case "/servers/merchantsRederFacility/facilityBound":
                return bind(rider, p);
            case "/servers/appOrder/orderExists": {
                Bag bag = bags.get(p.get("facilityId"));
                if (bag == null) {
                    return reply(500, "设备不存在", null);
                }
                return ok(openOrder(bag) != null ? 1 : 2);
            }
            case "/servers/appOrder/orderAdd":
                return orderAdd(rider, p);
            case "/servers/appOrder/orderCancel":
                return orderCancel(rider, p);
            case "/servers/appOrder/orderList":
                return ok(ordersOf(rider, p.getOrDefault("status", "0")));
            case "/servers/appOrder/orderDetail":
                for (Order order : orders) {
                    if (order.id.equals(p.get("id")) && order.riderId.equals(rider.id)) {
                        return ok(order);
                    }
                }
                return reply(500, "订单不存在", null);
            case "/servers/appOrder/homeStatistical":
                return ok(homeStatistics(rider));
            case "/servers/appLeaseRecord/add":
                return leaseAdd(rider, p);
            case "/servers/appLeaseRecord/list":
                return ok(leasesOf(rider));
            case "/servers/appLeaseRecord/recordDetail":
                for (Lease lease : leases) {
                    if (lease.id.equals(p.get("id")) && lease.riderId.equals(rider.id)) {
                        return ok(lease);
                    }
                }
                return reply(500, "记录不存在", null);
            case "/servers/refundApplication/apply": {
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("status", refunds.containsKey(rider.id) ? "3" : "2");
                return ok(state);
            }
            case "/servers/refundApplication/application":
                if (refunds.containsKey(rider.id)) {
                    return reply(500, "退款申请审核中", null);
                }
                refunds.put(rider.id, p.get("cashPledge"));
                return ok(true);
            case "/servers/appVersion/detail": {
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("versionCode", settings.versionCode);
                version.put("url", base + "/apk/rider.apk");
                version.put("content", settings.updateContent);
                return ok(version);
            }
            default:
                return reply(404, "接口不存在", null);
        }
    }

    // ---- riders ----

    private Object sendSms(String phone) {
        if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
            return reply(500, "手机号格式不正确", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + SMS_VALID_MILLIS)});
        log("SMS code for " + phone + ": " + code);
        return reply(200, "发送成功", null);
    }

    /** A right, fresh code is used up by the check. */
    private boolean checkSms(String phone, String code) {
        String[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(code) || System.currentTimeMillis() > Long.parseLong(sent[1])) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    private Rider riderByPhone(String phone) {
        for (Rider rider : riders.values()) {
            if (rider.telephone.equals(phone)) {
                return rider;
            }
        }
        return null;
    }

    private Object login(String phone) {
        Rider rider = riderByPhone(phone);
        if (rider == null) {
            rider = new Rider();
            rider.id = String.valueOf(ids.incrementAndGet());
            rider.telephone = phone;
            riders.put(rider.id, rider);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, rider.id);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("id", rider.id);
        data.put("telephone", rider.telephone);
        data.put("status", rider.status);
        return ok(data);
    }

    private Map<String, Object> userInfo(Rider rider) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("img", rider.img);
        info.put("name", rider.name);
        info.put("telephone", rider.telephone);
        info.put("wxOpenid", rider.wxOpenid);
        info.put("zfbUserId", rider.zfbUserId);
        info.put("sex", rider.sex == null ? 0 : rider.sex);
        return info;
    }

    private Object completion(Rider rider, JsonObject json) {
        if (json == null) {
            return reply(500, "参数错误", null);
        }
        if (json.has("id") && !rider.id.equals(json.get("id").getAsString())) {
            return reply(500, "无权修改该用户", null);
        }
        if (json.has("name")) {
            rider.name = json.get("name").getAsString();
        }
        if (json.has("sex")) {
            rider.sex = json.get("sex").getAsInt();
        }
        if (json.has("img")) {
            rider.img = json.get("img").getAsString();
        }
        rider.status = "2";
        return ok(1);
    }

    private Object updateTelephone(Rider rider, Map<String, String> p) {
        String newPhone = p.get("newTelephone");
        if (!rider.telephone.equals(p.get("oldTelephone"))) {
            return reply(500, "原手机号不正确", null);
        }
        if (riderByPhone(newPhone) != null) {
            return reply(500, "该手机号已注册", null);
        }
        if (!checkSms(newPhone, p.get("smsCode"))) {
            return reply(500, "验证码错误或已过期", null);
        }
        rider.telephone = newPhone;
        return ok(newPhone);
    }

    private Object upload(String img, String base) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(img == null ? "" : img);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            return reply(500, "图片上传失败", null);
        }
        String name = UUID.randomUUID() + ".jpg";
        files.put(name, bytes);
        return ok(base + "/files/" + name);
    }

    // ---- bags and orders ----

    private List<Map<String, Object>> bagsOf(Rider rider) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Bag bag : bags.values()) {
            if (rider.id.equals(bag.riderId)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("facilityId", bag.data.mac);
                row.put("bluetooth", bag.data.bluetooth);
                row.put("serial", bag.data.serial);
                row.put("status", bag.status);
                row.put("electricity", String.valueOf(bag.battery));
                row.put("useNumber", String.valueOf(bag.useNumber));
                list.add(row);
            }
        }
        return list;
    }

    private int activationsLeft(Rider rider) {
        int paid = 0;
        for (Lease lease : leases) {
            if (lease.riderId.equals(rider.id) && "1".equals(lease.orderStatus)) {
                paid += lease.deviceNmuber;
            }
        }
        return paid - bagsOf(rider).size();
    }

    private Map<String, Object> statistics(Rider rider) {
        int sum = 0, inUse = 0;
        for (Map<String, Object> bag : bagsOf(rider)) {
            sum++;
            inUse += "1".equals(bag.get("status")) ? 1 : 0;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sumNumber", sum);
        data.put("leisureNumber", sum - inUse);
        data.put("employNumber", inUse);
        data.put("activate", activationsLeft(rider));
        return data;
    }

    private Object bind(Rider rider, Map<String, String> p) {
        Bag bag = bags.get(p.get("facilityId"));
        if (bag == null) {
            return reply(500, "设备不存在", null);
        }
        if (bag.riderId != null) {
            return reply(500, bag.riderId.equals(rider.id) ? "设备已激活" : "设备已被其他骑手绑定", null);
        }
        if (activationsLeft(rider) <= 0) {
            return reply(500, "剩余可激活设备数量不足", null);
        }
        bag.riderId = rider.id;
        bag.battery = parseBattery(p.get("electricity"), bag.battery);
        return reply(200, "激活成功", null);
    }

    private static int parseBattery(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Order openOrder(Bag bag) {
        for (Order order : orders) {
            if (order.facilityId.equals(bag.data.mac) && "2".equals(order.status)) {
                return order;
            }
        }
        return null;
    }

    private Object orderAdd(Rider rider, Map<String, String> p) {
        Bag bag = bags.get(p.get("facilityId"));
        if (bag == null || !rider.id.equals(bag.riderId)) {
            return reply(500, "该设备未激活", null);
        }
        if (openOrder(bag) != null) {
            return reply(500, "该设备已有配送中的订单", null);
        }
        Order order = new Order();
        order.id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ids.incrementAndGet();
        order.riderId = rider.id;
        order.facilityId = bag.data.mac;
        order.status = "2";
        order.sealTime = now();
        order.takeMealTime = order.sealTime;
        orders.add(0, order);
        bag.status = "1";
        bag.battery = parseBattery(p.get("electricity"), bag.battery);
        return reply(200, "订单绑定成功", order.id);
    }

    private Object orderCancel(Rider rider, Map<String, String> p) {
        Bag bag = bags.get(p.get("facilityId"));
        Order order = bag == null ? null : openOrder(bag);
        if (order == null) {
            return reply(500, "订单不存在", null);
        }
        order.status = "3";
        order.unlockTime = now();
        order.unlockPeople = "2";
        order.nickname = rider.name;
        order.unlockLongitude = p.get("unlockLongitude");
        order.unlockLatitude = p.get("unlockLatitude");
        bag.status = "0";
        bag.useNumber++;
        bag.battery = parseBattery(p.get("electricity"), bag.battery);
        return reply(200, "解封成功", order.id);
    }

    private List<Order> ordersOf(Rider rider, String status) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders) {
            if (order.riderId.equals(rider.id) && ("0".equals(status) || order.status.equals(status))) {
                list.add(order);
            }
        }
        return list;
    }

    private Map<String, Object> homeStatistics(Rider rider) {
        String today = now().substring(0, 10);
        int day = 0, month = 0, total = 0;
        for (Order order : ordersOf(rider, "0")) {
            total++;
            day += order.sealTime.startsWith(today) ? 1 : 0;
            month += order.sealTime.startsWith(today.substring(0, 7)) ? 1 : 0;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderToday", day);
        data.put("ordersTotal", total);
        data.put("month", month);
        return data;
    }

    // ---- leases ----

    private Object leaseAdd(Rider rider, Map<String, String> p) {
        int number;
        double cash;
        try {
            number = Integer.parseInt(p.get("deviceNmuber"));
            cash = Double.parseDouble(p.get("cashPledge"));
        } catch (RuntimeException e) {
            return reply(500, "参数错误", null);
        }
        if (number < 1 || number > settings.maxNum) {
            return reply(500, "不能超过最大持有设备数量！", null);
        }
        if (Math.abs(cash - number * settings.handselPrice) > 0.001) {
            return reply(500, "押金金额不正确", null);
        }
        Lease lease = new Lease();
        lease.id = "ZL" + ids.incrementAndGet();
        lease.riderId = rider.id;
        lease.deviceNmuber = number;
        lease.cashPledge = cash;
        lease.createTime = now();
        leases.add(0, lease);
        return ok("out_trade_no=" + lease.id + "&total_amount=" + cash + "&subject=设备押金");
    }

    private List<Lease> leasesOf(Rider rider) {
        List<Lease> list = new ArrayList<>();
        for (Lease lease : leases) {
            if (lease.riderId.equals(rider.id)) {
                list.add(lease);
            }
        }
        return list;
    }

    // ---- plumbing ----

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> ok(Object data) {
        return reply(200, "成功", data);
    }

    private static Map<String, Object> reply(int status, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
