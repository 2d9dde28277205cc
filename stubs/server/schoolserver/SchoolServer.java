/*
 * Stand-in for the school's server at app.school.example, written for the tests and the local
 * start; it is not the school's real server. One small HTTPS server (the JDK's HttpsServer and
 * org.json) on 127.0.0.1:443 serves every path the app calls under /api/mobile/v1 and the public
 * images under /images/. All state is in memory, seeded fresh by reset(). The host name reaches it
 * through the hosts file named by -Djdk.net.hosts.file; its key is the PKCS12 file named by
 * -Dschool.keystore (password -Dschool.password, default "changeit").
 */
package schoolserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.*;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.regex.*;
import java.util.zip.*;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.*;

public final class SchoolServer {
  /** Seeded ids: canonical lowercase UUIDs, the same after every reset(). */
  public static final String STUDENT_ID = id(1, 1), APPLICANT_ID = id(1, 2), TRAINER_ID = id(1, 3), HOUSEKEEPING_ID = id(1, 4);
  public static final String COURSE_A = id(2, 1), COURSE_B = id(2, 2), COURSE_C = id(2, 3);
  public static final String STUDENT_BATCH = id(3, 1), TRAINER_BATCH = STUDENT_BATCH, TRAINER_BATCH_2 = id(3, 2);
  public static final String ENROLLMENT_A = id(4, 1), ENROLLMENT_B = id(4, 2);
  public static final String CHARGE_DOWN_A = id(5, 1), CHARGE_DUE_A = id(5, 2), CHARGE_LATER_A = id(5, 3),
      CHARGE_MISC_A = id(5, 4), CHARGE_DOWN_B = id(5, 5), CHARGE_BALANCE_B = id(5, 6);
  public static final String GCASH_CHANNEL = id(6, 1), BANK_CHANNEL = id(6, 2);
  public static final String REUPLOAD_PAYMENT = id(7, 1), PENDING_PAYMENT = id(7, 2);
  public static final String REQUIREMENT_ID = id(8, 1), REQUIREMENT_REJECTED = id(8, 2), REQUIREMENT_ACCEPTED = id(8, 3), REQUIREMENT_PHYSICAL = id(8, 4);
  public static final String POST_ID = id(9, 1), MODULE_ID = id(10, 1), MODULE_2 = id(10, 2);
  public static final String MATERIAL_ID = id(11, 1), ASSIGNMENT_ID = id(11, 2), PAST_DUE_ID = id(11, 3), QUIZ_ID = id(11, 4),
      EXAM_ID = id(11, 5), GRADED_ID = id(11, 6), RETURNED_ID = id(11, 7);
  public static final String GRADED_SUBMISSION = id(12, 1), RETURNED_SUBMISSION = id(12, 2);
  public static final String TOGA_PENDING = id(15, 1), TOGA_RELEASED = id(15, 5), STOCK_M = id(16, 2);
  public static final String GALLERY_POST = id(17, 1), CONDUCT_VERSION = "2025.1";

  private static final String API = "/api/mobile/v1";
  private static final int PAGE = 30;
  /** Seconds an access token lasts; the app refreshes ahead when under 60 s are left. */
  private static final long TOKEN_LIFETIME = 3600;
  private static SchoolServer running;

  private final HttpsServer http;
  private final List<Route> routes = new ArrayList<>();
  private final Map<String, byte[]> blobs = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private JSONObject db;
  private Instant seeded;

  /** Starts the server once per class loader; later calls return the running one. */
  public static synchronized SchoolServer start() {
    if (running != null) return running;
    try {
      // A server left by another class loader (another Robolectric sandbox) gives up the port.
      Object old = System.getProperties().get("schoolserver.http");
      if (old instanceof HttpServer) ((HttpServer) old).stop(0);
      running = new SchoolServer();
      System.getProperties().put("schoolserver.http", running.http);
      return running;
    } catch (Exception e) {
      throw new IllegalStateException("The school stand-in could not start: " + e, e);
    }
  }

  private SchoolServer() throws Exception {
    char[] password = System.getProperty("school.password", "changeit").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("school.keystore", "target/school.p12"))) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    routes();
    reset();
    http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
    http.setHttpsConfigurator(new HttpsConfigurator(tls));
    http.setExecutor(Executors.newFixedThreadPool(4, work -> {
      Thread thread = new Thread(work, "school-stand-in");
      thread.setDaemon(true);
      return thread;
    }));
    http.createContext("/", this::exchange);
    // Started from a daemon thread, the server's dispatcher thread is a daemon too and never keeps the JVM alive.
    Thread starter = new Thread(http::start);
    starter.setDaemon(true);
    starter.start();
    starter.join();
  }

  // ---- test hooks

  /** Reseeds every table; sessions, uploads and marks are dropped. */
  public synchronized void reset() { seed(); }

  /** A deep copy of all state (tables by name; files as metadata, without bytes). */
  public synchronized JSONObject state() { return copy(db); }

  /** The stored bytes of an uploaded or seeded file, or null. */
  public synchronized byte[] file(String id) { return blobs.get(id); }

  /** Marks every issued access token expired: the next call gets 401 and the app refreshes. */
  public synchronized void expireTokens() { for (JSONObject s : rows("sessions")) put(s, "expires", 0L); }

  /** Revokes every session: requests and refreshes then get 401. */
  public synchronized void revokeSessions() { for (JSONObject s : rows("sessions")) put(s, "revoked", true); }

  /** Records the user's acceptance of the current conduct policy. */
  public synchronized void acceptConduct(String userId) { put(db.optJSONObject("conduct"), userId, o("version", CONDUCT_VERSION, "accepted_at", now())); }

  /** Sends the finance data's "today" as null until the next reset, so the app uses the device date. */
  public synchronized void withoutToday() { put(db, "without_today", true); }

  /** Adds an unread notification now and returns its id. */
  public synchronized String addNotification(String userId, String title, String body, String href) {
    return s(notify(userId, "school:update", title, body, href), "id");
  }

  // ---- routes: "METHOD /path" ({id} is a UUID segment), the role signed in (null: none), the handler

  private void routes() {
    on("POST /auth/login", null, this::login);
    on("POST /auth/refresh", null, this::refresh);
    on("GET /me", "any", q -> o("user", userView(q.user), "dashboard",
        "student".equals(s(q.user, "role")) ? dashboard(q.user, false) : o("displayName", s(q.user, "full_name"))));

    on("GET /notifications", "any", this::notifications);
    on("POST /notifications/open", "any", q -> {
      JSONObject n = need("notifications", "notification_unavailable", "id", s(q.json(), "id"), "user_id", q.uid());
      if (!n.has("read_at")) put(n, "read_at", now());
      return o("userId", q.uid(), "id", s(n, "id"), "href", s(n, "href"), "unread", unread(q.uid()));
    });
    on("POST /notifications/read", "any", this::markRead);
    on("GET /conduct", "any", q -> conduct(q.uid()));
    on("POST /conduct/accept", "any", q -> {
      if (!q.json().optBoolean("agree")) throw fail(422, "agreement_required", "Tick the box to agree to the policy.");
      if (!CONDUCT_VERSION.equals(s(q.json(), "version"))) throw fail(409, "conduct_version_changed", "The policy changed. Review it again.");
      acceptConduct(q.uid());
      return conduct(q.uid());
    });
    on("POST /reports", "any", this::report);
    on("POST /push/register", "any", q -> {
      String token = s(q.json(), "token");
      if (token.isEmpty() || token.length() > 4096) throw fail(422, "invalid_token", "No valid messaging token.");
      if (!"android".equals(s(q.json(), "platform"))) throw fail(422, "unsupported_platform", "Only Android phones register here.");
      removeWhere("push", "token", token);
      add("push", o("token", token, "user_id", q.uid(), "app_session", s(q.session, "id"), "platform", "android", "registered_at", now()));
      return o("registered", true);
    });
    on("POST /push/unregister", "any", q -> {
      if (one("push", "token", s(q.json(), "token"), "user_id", q.uid(), "app_session", s(q.session, "id")) != null) removeWhere("push", "token", s(q.json(), "token"));
      return o("registered", false);
    });
    on("GET /push/status", "any", q -> {
      if (q.query("token").isEmpty()) throw fail(422, "invalid_token", "No valid messaging token.");
      return o("registered", one("push", "token", q.query("token"), "user_id", q.uid(), "app_session", s(q.session, "id")) != null);
    });

    on("GET /student/dashboard/core", "student", q -> o("dashboard", dashboard(q.user, false)));
    on("GET /student/dashboard/details", "student", q -> o("dashboard", dashboard(q.user, true)));
    on("GET /student/courses", "student", q -> {
      JSONArray courses = new JSONArray();
      for (JSONObject c : rows("courses")) courses.put(courseView(c));
      return o("enrollments", enrollmentRows(q.uid(), false), "courses", courses);
    });
    on("GET /student/profile", "student", q -> profileView(q.uid()));
    on("PATCH /student/profile", "student", q -> {
      JSONObject in = q.json().optJSONObject("profile");
      if (in == null) throw fail(422, "validation_failed", "Send the profile fields.");
      JSONObject clean = validate(PROFILE_FIELDS, in, true);
      for (String key : keys(clean)) put(profile(q.uid()), key, clean.opt(key));
      return profileView(q.uid());
    });
    on("POST /student/profile/photo", "student", q -> {
      Part photo = q.form().file("file");
      if (photo == null) throw fail(422, "file_required", "Take or choose a photo.");
      check(photo, true);
      put(profile(q.uid()), "photo_file", s(store(photo, q.uid(), ""), "id"));
      return o("photoUrl", "/student/profile/photo");
    });
    on("GET /student/profile/photo", "student", q -> {
      if (!profile(q.uid()).has("photo_file")) throw fail(404, "photo_not_found", "No profile photo yet.");
      return download(s(profile(q.uid()), "photo_file"));
    });
    on("GET /student/grades", "student", this::grades);
    on("GET /student/requirements", "student", q -> {
      JSONArray items = new JSONArray(), tesda = new JSONArray();
      for (JSONObject r : rows("requirements", "student_id", q.uid())) items.put(requirementView(r));
      for (JSONObject t : rows("tesda", "student_id", q.uid())) tesda.put(o("enrollment_id", s(t, "enrollment_id"), "status", s(t, "status"), "revision", t.optInt("revision")));
      return o("items", items, "tesda", o("items", tesda), "enrollments", enrollmentRows(q.uid(), false));
    });
    on("POST /student/requirements/{id}/upload", "student", this::uploadRequirement);
    on("GET /student/requirements/{id}/file", "student", q -> {
      JSONObject r = need("requirements", "requirement_not_found", "id", q.p(1), "student_id", q.uid());
      if (!r.has("file_id")) throw fail(404, "file_not_found", "No document was uploaded for this request.");
      return download(s(r, "file_id"));
    });
    on("GET /student/tesda", "student", q -> tesdaView(ownEnrollment(q, q.query("enrollmentId"))));
    on("PUT /student/tesda", "student", this::saveTesda);
    on("POST /student/enrollments", "student", this::enroll);
    on("GET /student/finance", "student", this::finance);
    on("POST /student/payments", "student", this::submitPayment);
    on("GET /student/payments/{id}", "student", q -> {
      JSONObject p = need("payments", "payment_not_found", "id", q.p(1), "student_id", q.uid());
      JSONArray enrollments = new JSONArray();
      for (String e : strings(p.optJSONArray("enrollment_ids"))) enrollments.put(financeEnrollment(one("enrollments", "id", e)));
      return o("submission", paymentView(p), "enrollments", enrollments, "revisions", p.optJSONArray("events"));
    });
    on("GET /student/payments/{id}/receipt", "student",
        q -> download(s(need("payments", "payment_not_found", "id", q.p(1), "student_id", q.uid()), "receipt_file")));
    on("GET /student/payment-channels/{id}/qr", "student", q -> {
      if (!need("channels", "channel_not_found", "id", q.p(1)).optBoolean("qr")) throw fail(404, "qr_unavailable", "This account has no QR code.");
      return new Out(200, qr(q.p(1).hashCode()), "image/png");
    });
    on("GET /student/classrooms", "student", q -> o("classrooms", enrollmentRows(q.uid(), true)));
    on("GET /student/classrooms/{id}", "student", q -> {
      JSONObject b = studentBatch(q, q.p(1));
      JSONArray work = new JSONArray();
      for (JSONObject w : rows("coursework", "batch_id", q.p(1))) work.put(courseworkView(w, q.uid(), false));
      return o("batch", batchView(b), "posts", posts(q.p(1), q.uid()), "modules", modules(q.p(1), q.uid()), "coursework", work);
    });
    on("GET /student/classrooms/{id}/coursework/{id}", "student", q -> o("coursework", courseworkView(studentWork(q), q.uid(), true)));
    on("POST /student/classrooms/{id}/coursework/{id}/start", "student", this::startQuiz);
    on("POST /student/classrooms/{id}/coursework/{id}/submit", "student", this::submitWork);
    on("POST /student/classrooms/{id}/coursework/{id}/answers", "student", this::submitWork);
    on("POST /student/classrooms/{id}/modules/{id}/read", "student", q -> {
      studentBatch(q, q.p(1));
      need("modules", "module_not_found", "id", q.p(2), "batch_id", q.p(1));
      JSONObject read = one("reads", "module_id", q.p(2), "student_id", q.uid());
      if (read == null) read = add("reads", o("module_id", q.p(2), "student_id", q.uid(), "read_at", now()));
      return o("read", true, "read_at", s(read, "read_at"));
    });
    on("GET /classrooms/{id}/files/{id}", "any", q -> {
      boolean member = s(one("batches", "id", q.p(1)), "trainer_id").equals(q.uid())
          || one("enrollments", "student_id", q.uid(), "batch_id", q.p(1), "status", "enrolled") != null;
      if (!member || one("files", "id", q.p(2), "batch_id", q.p(1)) == null) throw fail(404, "file_not_found", "This file is unavailable.");
      return download(q.p(2));
    });

    on("GET /trainer/batches", "trainer", q -> {
      JSONArray list = new JSONArray();
      for (JSONObject b : rows("batches", "trainer_id", q.uid())) {
        list.put(put(batchView(b), "learners", rows("enrollments", "batch_id", s(b, "id"), "status", "enrolled").size(),
            "training_day_count", rows("days", "batch_id", s(b, "id")).size()));
      }
      return o("batches", list);
    });
    on("GET /trainer/batches/{id}/attendance", "trainer", this::attendance);
    on("PATCH /trainer/batches/{id}/attendance", "trainer", this::saveAttendance);
    on("GET /trainer/batches/{id}/clearance", "trainer", this::clearance);
    on("GET /trainer/batches/{id}/classroom", "trainer", q -> {
      JSONObject b = trainerBatch(q);
      JSONArray work = new JSONArray();
      for (JSONObject w : rows("coursework", "batch_id", q.p(1))) work.put(courseworkView(w, q.uid(), false));
      return o("batch", batchView(b), "posts", posts(q.p(1), q.uid()), "modules", modules(q.p(1), q.uid()), "coursework", work);
    });
    on("POST /trainer/batches/{id}/posts", "trainer", this::post);

    on("GET /housekeeping/queue", "housekeeping", this::queue);
    on("POST /housekeeping/orders/{id}/release", "housekeeping", this::release);
    on("POST /housekeeping/orders/{id}/return", "housekeeping", this::returnToga);
  }

  // ---- sign-in

  private Object login(Req q) {
    String login = s(q.json(), "login").trim().toLowerCase(Locale.ROOT), password = s(q.json(), "password");
    if (login.isEmpty() || password.isEmpty()) throw fail(422, "validation_failed", "Enter your email or username and your password.");
    JSONObject user = null;
    for (JSONObject u : rows("users")) if (u.has("password") && (login.equals(s(u, "email")) || login.equals(s(u, "username")))) user = u;
    if (user == null || !password.equals(s(user, "password"))) throw fail(401, "invalid_credentials", "The email or password is incorrect.");
    active(user);
    return issue(add("sessions", o("id", uuid(), "user_id", s(user, "id"), "created_at", now())), user);
  }

  private Object refresh(Req q) {
    String token = s(q.json(), "refreshToken");
    JSONObject session = token.isEmpty() ? null : one("sessions", "refresh", token);
    if (session == null || session.optBoolean("revoked") || !s(session, "id").equals(s(q.json(), "appSessionId"))) {
      throw fail(401, "invalid_refresh_token", "Your session has ended. Please sign in again.");
    }
    JSONObject user = one("users", "id", s(session, "user_id"));
    active(user);
    return issue(session, user);
  }

  /** Rotates both tokens of the session and returns the sign-in reply. */
  private JSONObject issue(JSONObject session, JSONObject user) {
    long expires = Instant.now().getEpochSecond() + TOKEN_LIFETIME;
    put(session, "access", token(), "refresh", token(), "expires", expires);
    return o("session", o("accessToken", s(session, "access"), "refreshToken", s(session, "refresh"), "appSessionId", s(session, "id"),
        "expiresAt", expires), "user", userView(user));
  }

  private void authenticate(Req q, String role) {
    String header = q.header("Authorization");
    JSONObject session = !header.startsWith("Bearer ") ? null : one("sessions", "access", header.substring(7));
    if (session == null || session.optBoolean("revoked") || !s(session, "id").equals(q.header("X-Damla-App-Session"))) {
      throw fail(401, "unauthorized", "Please sign in again.");
    }
    if (session.optLong("expires") <= Instant.now().getEpochSecond()) throw fail(401, "token_expired", "Your session expired.");
    JSONObject user = one("users", "id", s(session, "user_id"));
    active(user);
    if (!role.equals("any") && !role.equals(s(user, "role"))) throw fail(403, "forbidden", "This account cannot open that page.");
    q.user = user;
    q.session = session;
  }

  private static void active(JSONObject user) {
    if (!user.optBoolean("active", true)) throw fail(403, "account_inactive", "This account is inactive. Contact the school.");
  }

  private static JSONObject userView(JSONObject u) {
    return o("id", s(u, "id"), "role", s(u, "role"), "full_name", s(u, "full_name"), "email", s(u, "email"), "username", s(u, "username"));
  }

  // ---- inbox, conduct, reports

  private Object notifications(Req q) {
    int page = Math.max(0, q.integer("page", 0));
    List<JSONObject> all = newestFirst(rows("notifications", "user_id", q.uid())), shown = new ArrayList<>();
    for (JSONObject n : all) if (!"true".equals(q.query("unread")) || !n.has("read_at")) shown.add(n);
    JSONArray items = new JSONArray();
    for (JSONObject n : shown.subList(Math.min(shown.size(), page * PAGE), Math.min(shown.size(), page * PAGE + PAGE))) {
      JSONObject item = copy(n);
      item.remove("user_id");
      items.put(n.has("read_at") ? item : put(item, "read_at", null));
    }
    return o("userId", q.uid(), "total", shown.size(), "unread", unread(q.uid()), "totalAll", all.size(), "readThrough", now(), "page", page, "items", items);
  }

  private Object markRead(Req q) {
    Instant through = instant(s(q.json(), "through"));
    List<JSONObject> marked = new ArrayList<>();
    if (!s(q.json(), "id").isEmpty()) marked.add(need("notifications", "notification_unavailable", "id", s(q.json(), "id"), "user_id", q.uid()));
    else if (through == null) throw fail(422, "invalid_request", "Name a notification or a time.");
    else for (JSONObject n : rows("notifications", "user_id", q.uid())) if (!instant(s(n, "created_at")).isAfter(through)) marked.add(n);
    int updated = 0;
    for (JSONObject n : marked) if (!n.has("read_at")) { put(n, "read_at", now()); updated++; }
    return o("userId", q.uid(), "updated", updated, "unread", unread(q.uid()));
  }

  private int unread(String userId) {
    int count = 0;
    for (JSONObject n : rows("notifications", "user_id", userId)) if (!n.has("read_at")) count++;
    return count;
  }

  private JSONObject notify(String userId, String event, String title, String body, String href) {
    return add("notifications", o("id", uuid(), "user_id", userId, "event_key", event, "title", title, "body", body, "href", href, "created_at", now()));
  }

  private JSONObject conduct(String userId) {
    JSONObject accepted = db.optJSONObject("conduct").optJSONObject(userId);
    boolean current = accepted != null && CONDUCT_VERSION.equals(s(accepted, "version"));
    JSONObject status = o("available", true, "version", CONDUCT_VERSION, "accepted", current, "sections", a(
        o("title", "Respect everyone", "text", "Be kind to classmates and trainers. No bullying, harassment or hate speech."),
        o("title", "Share safely", "text", "Post only your own work. Never share private information or passwords."),
        o("title", "Honest work", "text", "Turn in your own answers and follow your trainer's instructions.")));
    return current ? put(status, "acceptedAt", s(accepted, "accepted_at")) : status;
  }

  private void requireConduct(String userId) {
    if (!conduct(userId).optBoolean("accepted")) throw fail(403, "conduct_required", "Accept the Classroom Conduct Policy first.");
  }

  private Object report(Req q) {
    JSONObject b = q.json();
    String batch = s(b, "batchId"), type = s(b, "targetType"), target = s(b, "targetId"), details = s(b, "details").trim();
    if (!s(b, "reason").matches("harassment|sexual_content|violence|privacy|spam|other") || details.codePointCount(0, details.length()) < 10
        || details.length() > 2000) {
      throw fail(422, "invalid_report", "Choose a reason and describe it in 10–2,000 characters.");
    }
    if (!s(one("batches", "id", batch), "trainer_id").equals(q.uid()) && one("enrollments", "student_id", q.uid(), "batch_id", batch, "status", "enrolled") == null) {
      throw fail(404, "classroom_not_found", "This classroom is unavailable.");
    }
    JSONObject sub = one("submissions", "id", target);
    boolean found = type.matches("post|module|coursework") ? one(type.equals("post") ? "posts" : type.equals("module") ? "modules" : "coursework",
        "id", target, "batch_id", batch) != null
        : type.matches("submission|feedback") && sub != null && one("coursework", "id", s(sub, "coursework_id"), "batch_id", batch) != null;
    if (!found) throw fail(404, "target_not_found", "This content is no longer available.");
    if (b.optBoolean("reportAuthor") && type.equals("module")) throw fail(422, "invalid_report", "Topics have no author to report.");
    JSONObject row = add("reports", o("id", uuid(), "reporter_id", q.uid(), "batch_id", batch, "target_type", type, "target_id", target,
        "reason", s(b, "reason"), "details", details, "report_author", b.optBoolean("reportAuthor"), "status", "submitted", "created_at", now()));
    return new Out(201, o("report", o("id", s(row, "id"), "status", "submitted")));
  }

  // ---- student home, profile, grades

  private JSONObject dashboard(JSONObject u, boolean details) {
    String uid = s(u, "id");
    boolean enrolled = one("enrollments", "student_id", uid, "status", "enrolled") != null;
    JSONObject d = o("displayName", s(u, "full_name"), "studentNumber", s(u, "student_no"), "status", enrolled ? "Enrolled" : "Applicant",
        "portalMode", enrolled ? "student" : "applicant", "profileCompletion", completion(uid), "canApply", true, "enrollments", enrollmentRows(uid, false));
    if (profile(uid).has("photo_file")) put(d, "photoUrl", "/student/profile/photo");
    if (!details) return d;
    JSONArray options = new JSONArray(), schedules = new JSONArray(), recent = new JSONArray(), activities = new JSONArray();
    for (JSONObject e : rows("enrollments", "student_id", uid)) {
      List<JSONObject> charges = rows("charges", "enrollment_id", s(e, "id"));
      if (charges.isEmpty()) continue;
      long total = 0, paid = 0;
      JSONArray lines = new JSONArray();
      for (JSONObject c : charges) {
        long amount = c.optLong("amount_cents"), applied = allocated(c);
        total += amount;
        paid += applied;
        lines.put(o("due_date", s(c, "due_date"), "expected_amount", money(amount), "remaining", money(amount - applied),
            "status", amount == applied ? "paid" : overdue(c) ? "overdue" : "upcoming"));
      }
      options.put(o("id", s(e, "id"), "label", courseName(e)));
      schedules.put(o("enrollmentId", s(e, "id"), "course", courseName(e), "available", true,
          "account", o("charges", money(total), "paid", money(paid), "balance", money(total - paid)), "rows", lines));
    }
    int missedAssignments = 0, missedQuizzes = 0, fresh = 0;
    for (JSONObject e : rows("enrollments", "student_id", uid, "status", "enrolled")) {
      for (JSONObject w : rows("coursework", "batch_id", s(e, "batch_id"))) {
        JSONObject sub = one("submissions", "coursework_id", s(w, "id"), "student_id", uid);
        Instant due = instant(first(w, "due_date", "available_until"));
        if (s(w, "type").equals("material") || sub != null && sub.has("submitted_at") || due == null || due.isAfter(Instant.now())) continue;
        if (quiz(w)) missedQuizzes++; else missedAssignments++;
      }
      for (JSONObject m : rows("modules", "batch_id", s(e, "batch_id"))) if (one("reads", "module_id", s(m, "id"), "student_id", uid) == null) fresh++;
    }
    List<JSONObject> payments = newestFirst(rows("payments", "student_id", uid));
    for (JSONObject p : payments.subList(0, Math.min(5, payments.size()))) recent.put(paymentView(p));
    for (JSONObject g : rows("gallery")) activities.put(copy(g));
    return put(d, "courseOptions", options, "paymentSchedules", schedules,
        "classroomSummary", o("available", true, "missedAssignments", missedAssignments, "missedQuizzes", missedQuizzes, "newModuleItems", fresh),
        "transactions", o("available", true, "items", recent), "activities", o("available", true, "items", activities));
  }

  // Form fields: name, label, type, required ("y"), options ("value:label|…" or "value|…").
  private static final String[][] PROFILE_FIELDS = {
    {"first_name", "First name", "text", "y", ""}, {"middle_name", "Middle name", "text", "", ""},
    {"last_name", "Last name", "text", "y", ""}, {"sex", "Sex", "text", "y", "Male|Female"},
    {"birthdate", "Birthdate", "date", "", ""}, {"civil_status", "Civil status", "text", "", "Single|Married|Widowed|Separated"},
    {"", "Contact and address", "section", "", ""}, {"mobile_no", "Mobile number", "tel", "y", ""},
    {"email", "Email", "email", "", ""}, {"address_line", "Street address", "text", "y", ""},
    {"city", "City / Municipality", "text", "", ""}, {"province", "Province", "text", "", ""},
    {"guardian_name", "Guardian name", "text", "", ""}, {"guardian_contact", "Guardian contact", "tel", "", ""}};

  private static final String[][] TESDA_FIELDS = {
    {"last_name", "Last name", "text", "y", ""}, {"first_name", "First name", "text", "y", ""}, {"middle_name", "Middle name", "text", "", ""},
    {"address_number_street", "Number / Street", "text", "y", ""}, {"address_city", "City / Municipality", "text", "y", ""}, {"address_province", "Province", "text", "y", ""},
    {"contact_no", "Contact number", "tel", "y", ""}, {"nationality", "Nationality", "text", "", ""}, {"sex", "Sex", "text", "y", "Male|Female"},
    {"civil_status", "Civil status", "text", "", "Single|Married|Widowed|Separated"},
    {"employment_status", "Employment status", "text", "", "Wage-employed|Self-employed|Unemployed"}, {"birthdate", "Birthdate", "date", "y", ""},
    {"educational_attainment", "Educational attainment", "text", "", "Elementary|High School|Senior High School|College"},
    {"guardian_name", "Guardian name", "text", "", ""},
    {"client_classifications", "Learner classification", "multiselect", "y", "student:Student|out_of_school_youth:Out-of-school youth|others:Others"},
    {"scholarship_package", "Scholarship package", "text", "", ""},
    {"privacy_consent", "Privacy consent", "text", "y", "agree:I agree|disagree:I do not agree"},
    {"date_accomplished", "Date accomplished", "date", "", ""},
    {"attestation", "I certify that the information above is true and correct.", "checkbox", "y", ""}};

  private static JSONArray schema(String[][] fields) {
    JSONArray out = new JSONArray();
    for (String[] f : fields) {
      JSONObject field = o("name", f[0], "label", f[1], "type", f[2], "required", !f[3].isEmpty());
      if (f[0].isEmpty()) field.remove("name");
      JSONArray options = new JSONArray();
      for (String option : f[4].split("\\|")) {
        String[] pair = option.split(":", 2);
        if (!option.isEmpty()) options.put(pair.length == 1 ? pair[0] : o("value", pair[0], "label", pair[1]));
      }
      out.put(options.length() > 0 ? put(field, "options", options) : field);
    }
    return out;
  }

  /** Checks values against a field list (required ones too when asked); returns the known fields. */
  private static JSONObject validate(String[][] fields, JSONObject in, boolean required) {
    JSONObject out = new JSONObject();
    for (String[] f : fields) {
      boolean need = required && !f[3].isEmpty();
      if (f[0].isEmpty() || !in.has(f[0])) {
        if (need) throw fail(422, "validation_failed", "Complete " + f[1] + ".");
        continue;
      }
      Object value = in.opt(f[0]);
      List<String> allowed = new ArrayList<>();
      for (String option : f[4].split("\\|")) if (!option.isEmpty()) allowed.add(option.split(":", 2)[0]);
      boolean empty;
      if (f[2].equals("checkbox")) {
        value = "true".equals(String.valueOf(value));
        empty = !(Boolean) value;
      } else if (f[2].equals("multiselect")) {
        value = value instanceof JSONArray ? value : new JSONArray();
        for (String picked : strings((JSONArray) value)) if (!allowed.contains(picked)) throw fail(422, "validation_failed", "Choose a listed " + f[1] + ".");
        empty = ((JSONArray) value).length() == 0;
      } else {
        String text = String.valueOf(value).trim();
        value = text;
        empty = text.isEmpty();
        if (text.length() > 500 || !empty && (!allowed.isEmpty() && !allowed.contains(text) || f[2].equals("tel") && !text.matches("[0-9+() -]{7,20}")
            || f[2].equals("date") && !text.matches("\\d{4}-\\d{2}-\\d{2}"))) throw fail(422, "validation_failed", "Check " + f[1] + ".");
      }
      if (empty && need) throw fail(422, "validation_failed", "Complete " + f[1] + ".");
      put(out, f[0], value);
    }
    return out;
  }

  private JSONObject profile(String userId) {
    JSONObject profiles = db.optJSONObject("profiles");
    if (!profiles.has(userId)) put(profiles, userId, new JSONObject());
    return profiles.optJSONObject(userId);
  }

  private int completion(String userId) {
    int filled = 0, total = 0;
    for (String[] f : PROFILE_FIELDS) {
      if (f[0].isEmpty()) continue;
      total++;
      if (!s(profile(userId), f[0]).isEmpty()) filled++;
    }
    return Math.round(100f * filled / total);
  }

  private JSONObject profileView(String userId) {
    JSONObject p = copy(profile(userId)), view = o("profile", p, "fields", schema(PROFILE_FIELDS), "profileCompletion", completion(userId));
    return p.remove("photo_file") == null ? view : put(view, "photoUrl", "/student/profile/photo");
  }

  private Object grades(Req q) {
    JSONArray courses = new JSONArray();
    for (JSONObject e : rows("enrollments", "student_id", q.uid(), "status", "enrolled")) {
      JSONArray items = new JSONArray();
      for (JSONObject w : rows("coursework", "batch_id", s(e, "batch_id"))) {
        JSONObject sub = one("submissions", "coursework_id", s(w, "id"), "student_id", q.uid());
        if (!s(w, "type").equals("material")) items.put(o("id", s(w, "id"), "title", s(w, "title"), "type", s(w, "type"),
            "status", sub == null ? "not_submitted" : s(sub, "status"), "score", sub == null ? null : sub.opt("score"), "maximum", maxScore(w)));
      }
      courses.put(o("course", courseName(e), "batch", s(one("batches", "id", s(e, "batch_id")), "batch_name"), "items", items));
    }
    return o("courses", courses);
  }

  // ---- registrar: requirements, TESDA, enrollment

  private static JSONObject requirementView(JSONObject r) {
    return r.has("file_id") ? put(copy(r), "downloadPath", "/student/requirements/" + s(r, "id") + "/file") : copy(r);
  }

  private Object uploadRequirement(Req q) {
    JSONObject r = need("requirements", "requirement_not_found", "id", q.p(1), "student_id", q.uid());
    Form form = q.form();
    if (s(r, "submission_mode").matches("physical|physical_only")) throw fail(409, "physical_only", "Bring this document to the registrar.");
    if (s(r, "status").matches("accepted|approved")) throw fail(409, "already_accepted", "The registrar already accepted this document.");
    if (!form.field("revision").isEmpty() && !form.field("revision").equals(s(r, "revision"))) {
      throw fail(409, "revision_conflict", "This request changed. Refresh and try again.");
    }
    Part file = form.file("file");
    if (file == null) throw fail(422, "file_required", "Attach the requested document.");
    check(file, false);
    put(r, "file_id", s(store(file, q.uid(), ""), "id"), "status", "submitted", "submitted_at", now(), "revision", r.optInt("revision", 1) + 1);
    r.remove("review_note");
    return o("item", requirementView(r));
  }

  private JSONObject ownEnrollment(Req q, String id) {
    return need("enrollments", "enrollment_not_found", "id", id, "student_id", q.uid());
  }

  private JSONObject tesdaForm(JSONObject enrollment) {
    JSONObject form = one("tesda", "enrollment_id", s(enrollment, "id"));
    return form != null ? form : o("enrollment_id", s(enrollment, "id"), "student_id", s(enrollment, "student_id"),
        "status", "not_started", "revision", 0, "draft_data", new JSONObject());
  }

  private JSONObject tesdaView(JSONObject enrollment) {
    JSONObject form = tesdaForm(enrollment), p = profile(s(enrollment, "student_id"));
    JSONObject prefill = o("nationality", "Filipino", "contact_no", s(p, "mobile_no"), "address_number_street", s(p, "address_line"),
        "address_city", s(p, "city"), "address_province", s(p, "province"));
    for (String key : "last_name first_name middle_name sex birthdate civil_status guardian_name".split(" ")) put(prefill, key, s(p, key));
    return o("form", o("status", s(form, "status"), "revision", form.optInt("revision"), "draft_data", form.optJSONObject("draft_data"),
            "review_note", s(form, "review_note"), "updated_at", s(form, "updated_at")), "prefill", prefill,
        "selected", o("enrollment_id", s(enrollment, "id"), "course_id", s(enrollment, "course_id"), "course", courseName(enrollment)),
        "privacyNotice", "Your answers go to the registrar and TESDA for your learner registration only.", "fields", schema(TESDA_FIELDS),
        "submission", form.has("submitted_data") ? o("submitted_at", s(form, "submitted_at"), "snapshot", o("data", form.optJSONObject("submitted_data")))
            : new JSONObject());
  }

  private Object saveTesda(Req q) {
    JSONObject body = q.json(), enrollment = ownEnrollment(q, s(body, "enrollmentId")), form = tesdaForm(enrollment), data = body.optJSONObject("data");
    if (s(enrollment, "status").matches("cancelled|rejected")) throw fail(409, "enrollment_closed", "This enrollment is closed.");
    if (s(form, "status").matches("submitted|accepted")) throw fail(409, "form_locked", "This form is submitted and locked.");
    if (body.optInt("revision", -1) != form.optInt("revision")) throw fail(409, "revision_conflict", "This form changed. Reload it.");
    if (!s(body, "expectedCourseId").isEmpty() && !s(body, "expectedCourseId").equals(s(enrollment, "course_id"))) {
      throw fail(409, "course_changed", "This enrollment's course changed. Reload the form.");
    }
    if (data == null) throw fail(422, "validation_failed", "Send the form fields.");
    boolean submit = body.optBoolean("submit");
    JSONObject clean = validate(TESDA_FIELDS, data, submit);
    if (submit && !"agree".equals(s(clean, "privacy_consent"))) throw fail(422, "consent_required", "Agree to the privacy notice to submit.");
    if (one("tesda", "enrollment_id", s(enrollment, "id")) == null) add("tesda", form);
    put(form, "draft_data", clean, "revision", form.optInt("revision") + 1, "status", submit ? "submitted" : "draft", "updated_at", now());
    if (submit) put(form, "submitted_data", copy(clean), "submitted_at", now());
    return o("form", tesdaView(enrollment).optJSONObject("form"));
  }

  private static final String[][] DOCUMENTS = {{"birth_certificate_file", "Birth certificate"}, {"valid_id_file", "Valid ID"},
    {"school_record_file", "School record"}, {"guardian_document_file", "Guardian document"}, {"other_attachment_file", "Other supporting document"}};

  private Object enroll(Req q) {
    Form f = q.form();
    String uid = q.uid(), application = f.field("application_id");
    if (!uuid(application)) throw fail(422, "invalid_application", "Start the application again.");
    JSONObject replay = one("enrollments", "application_id", application, "student_id", uid), course = one("courses", "id", f.field("course_id"));
    if (replay != null) return o("enrollment", enrollmentRow(replay), "replayed", true);
    if (course == null) throw fail(422, "invalid_course", "Select a course from the list.");
    for (JSONObject e : rows("enrollments", "student_id", uid, "course_id", s(course, "id"))) {
      if (!s(e, "status").matches("cancelled|rejected")) throw fail(409, "already_applied", "You already have an application for this course.");
    }
    for (String key : "first_name last_name mobile_no address_line".split(" ")) {
      if (s(profile(uid), key).isEmpty()) throw fail(422, "profile_incomplete", "Complete your name, mobile number and address first.");
    }
    if (one("channels", "id", f.field("channel_id")) == null) throw fail(422, "invalid_channel", "Choose a school receiving account.");
    long amount = cents(f.field("payment_amount"));
    if (amount <= 0) throw fail(422, "invalid_amount", "Enter the amount you transferred.");
    if (amount > course.optLong("total_fee_cents")) throw fail(422, "amount_exceeds_fee", "The transfer amount cannot exceed this course's total fee.");
    String reference = reference(f);
    paymentDate(f.field("payment_date"));
    if (!f.field("application_type").matches("training|assessment_only")) throw fail(422, "invalid_application_type", "Choose Enrollment or Assessment Only.");
    Part proof = f.file("proof_file");
    if (proof == null) throw fail(422, "proof_required", "Attach the transfer receipt.");
    check(proof, false);
    List<String[]> documents = new ArrayList<>();
    for (String[] d : DOCUMENTS) if (f.file(d[0]) != null) { check(f.file(d[0]), false); documents.add(d); }
    if (documents.isEmpty()) throw fail(422, "documents_required", "Attach at least one supporting document.");
    JSONObject e = add("enrollments", o("id", uuid(), "student_id", uid, "course_id", s(course, "id"), "status", "pending_approval",
        "training_status", "pending", "application_id", application, "application_type", f.field("application_type"),
        "preferred_schedule", f.field("preferred_schedule").trim(), "created_at", now()));
    JSONObject payment = add("payments", o("id", uuid(), "student_id", uid, "channel_id", f.field("channel_id"), "amount_cents", amount,
        "reference_no", reference, "payment_date", f.field("payment_date"), "notes", "Enrollment downpayment", "status", "pending", "revision", 1,
        "enrollment_ids", a(s(e, "id")), "allocations", a(), "receipt_file", s(store(proof, uid, ""), "id"), "created_at", now(),
        "events", a(o("event", "submitted", "created_at", now()))));
    for (String[] d : documents) {
      add("requirements", o("id", uuid(), "student_id", uid, "enrollment_id", s(e, "id"), "label", d[1], "type", d[0], "status", "submitted",
          "submission_mode", "upload", "revision", 1, "file_id", s(store(f.file(d[0]), uid, ""), "id"), "submitted_at", now()));
    }
    notify(uid, "application:received", "Enrollment application received", "Finance and the registrar will review your " + s(course, "name") + " application.", "/student");
    return new Out(201, o("enrollment", enrollmentRow(e), "submission", o("id", s(payment, "id"), "status", "pending")));
  }

  // ---- finance

  private Object finance(Req q) {
    int page = Math.max(0, q.integer("page", 0));
    JSONArray enrollments = new JSONArray(), charges = new JSONArray(), channels = new JSONArray(), submissions = new JSONArray();
    long total = 0, paid = 0;
    for (JSONObject e : rows("enrollments", "student_id", q.uid())) {
      enrollments.put(financeEnrollment(e));
      for (JSONObject c : rows("charges", "enrollment_id", s(e, "id"))) {
        charges.put(chargeView(c));
        if (s(c, "status").equals("cancelled")) continue;
        total += c.optLong("amount_cents");
        paid += allocated(c);
      }
    }
    for (JSONObject c : rows("channels")) {
      JSONObject v = put(copy(c), "qrUrl", c.optBoolean("qr") ? "/student/payment-channels/" + s(c, "id") + "/qr" : "");
      v.remove("qr");
      channels.put(v);
    }
    List<JSONObject> all = newestFirst(rows("payments", "student_id", q.uid()));
    for (JSONObject p : all.subList(Math.min(all.size(), page * PAGE), Math.min(all.size(), page * PAGE + PAGE))) submissions.put(paymentView(p));
    return o("today", db.optBoolean("without_today") ? null : today(), "enrollments", enrollments, "charges", charges, "paymentChannels", channels,
        "totals", o("charges", money(total), "allocated", money(paid), "balance", money(total - paid)),
        "paymentSubmissions", o("rows", submissions, "count", all.size(), "page", page, "pageSize", PAGE));
  }

  private JSONObject financeEnrollment(JSONObject e) {
    return o("id", s(e, "id"), "status", s(e, "status"), "course_id", s(e, "course_id"), "courses", courseView(one("courses", "id", s(e, "course_id"))));
  }

  /** What is paid on a charge: the cashier's seeded part plus accepted payments' allocations. */
  private long allocated(JSONObject charge) {
    long sum = charge.optLong("base_paid_cents");
    for (JSONObject p : rows("payments", "status", "accepted")) {
      for (JSONObject al : objects(p.optJSONArray("allocations"))) if (s(al, "charge_id").equals(s(charge, "id"))) sum += al.optLong("amount_cents");
    }
    return Math.min(sum, charge.optLong("amount_cents"));
  }

  private boolean overdue(JSONObject charge) { return LocalDate.parse(s(charge, "due_date")).isBefore(today()); }

  private JSONObject chargeView(JSONObject c) {
    long amount = c.optLong("amount_cents"), paid = allocated(c);
    return o("id", s(c, "id"), "enrollment_id", s(c, "enrollment_id"), "description", s(c, "description"), "amount", money(amount),
        "allocated_amount", money(paid), "remaining_amount", money(amount - paid), "due_date", s(c, "due_date"),
        "status", s(c, "status").equals("cancelled") ? "cancelled" : paid == amount ? "paid" : overdue(c) ? "overdue" : paid > 0 ? "partial" : "unpaid",
        "course_name", courseName(one("enrollments", "id", s(c, "enrollment_id"))));
  }

  private JSONObject paymentView(JSONObject p) {
    JSONArray allocations = new JSONArray(), courses = new JSONArray();
    for (JSONObject al : objects(p.optJSONArray("allocations"))) allocations.put(o("charge_id", s(al, "charge_id"), "amount_applied", money(al.optLong("amount_cents"))));
    List<String> enrollments = strings(p.optJSONArray("enrollment_ids"));
    for (String e : enrollments) courses.put(courseName(one("enrollments", "id", e)));
    return o("id", s(p, "id"), "amount", money(p.optLong("amount_cents")), "status", s(p, "status"), "statusLabel", label(s(p, "status")),
        "reference_no", s(p, "reference_no"), "payment_date", s(p, "payment_date"), "notes", s(p, "notes"), "review_note", s(p, "review_note"),
        "channel_id", s(p, "channel_id"), "revision", p.optInt("revision"), "enrollment_ids", new JSONArray(enrollments),
        "allocations", allocations, "courses", courses, "created_at", s(p, "created_at"));
  }

  private static String label(String status) {
    switch (status) {
      case "pending": return "Pending Verification";
      case "reupload_required": return "Re-upload Required";
      case "visit_cashier": return "Visit Cashier";
      default: return status.isEmpty() ? "" : status.substring(0, 1).toUpperCase(Locale.ROOT) + status.substring(1).replace('_', ' ');
    }
  }

  private static String reference(Form f) {
    String reference = f.field("reference_no").trim();
    if (reference.length() < 3 || reference.length() > 100) throw fail(422, "invalid_reference", "Enter a reference number of 3 to 100 characters.");
    return reference;
  }

  private void paymentDate(String value) {
    LocalDate date = null;
    try { date = LocalDate.parse(value); } catch (Exception ignored) { }
    if (date == null || date.getYear() < 2000 || date.isAfter(today())) throw fail(422, "invalid_payment_date", "Choose a valid payment date up to today.");
  }

  private Object submitPayment(Req q) {
    Form f = q.form();
    String uid = q.uid(), id = f.field("submission_id");
    if (!uuid(id)) throw fail(422, "invalid_submission", "Start the payment again.");
    JSONObject existing = one("payments", "id", id);
    if (existing != null && !uid.equals(s(existing, "student_id"))) throw fail(409, "submission_conflict", "Start the payment again.");
    boolean reupload = existing != null && s(existing, "status").equals("reupload_required");
    // A retry of a submission that was already received returns it unchanged.
    if (existing != null && !reupload) return o("submission", paymentView(existing), "replayed", true);
    if (reupload && !f.field("revision").equals(s(existing, "revision"))) throw fail(409, "revision_conflict", "This payment changed. Refresh it and try again.");
    if (one("channels", "id", f.field("channel_id")) == null) throw fail(422, "invalid_channel", "Choose a school receiving account.");
    JSONArray allocations = new JSONArray();
    Set<String> enrollments = new LinkedHashSet<>();
    long sum = 0;
    for (String name : f.fields.keySet()) {
      if (!name.startsWith("charge:")) continue;
      JSONObject charge = one("charges", "id", name.substring(7)), e = one("enrollments", "id", s(charge, "enrollment_id"), "student_id", uid);
      long value = cents(f.field(name));
      if (charge == null || e == null || s(charge, "status").equals("cancelled")) throw fail(422, "invalid_charge", "Refresh your charges before paying.");
      if (value <= 0) throw fail(422, "invalid_amount", "Enter a valid amount for each charge.");
      if (value > charge.optLong("amount_cents") - allocated(charge)) throw fail(422, "amount_exceeds_balance", "An amount exceeds its charge balance.");
      sum += value;
      enrollments.add(s(e, "id"));
      allocations.put(o("charge_id", s(charge, "id"), "amount_cents", value));
    }
    if (allocations.length() == 0) throw fail(422, "charges_required", "Select at least one charge to pay.");
    if (enrollments.size() > 2) throw fail(422, "too_many_courses", "Choose charges from up to two courses.");
    if (f.fields.containsKey("enrollment_ids") && !new HashSet<>(f.all("enrollment_ids")).equals(enrollments)) {
      throw fail(422, "enrollment_mismatch", "The courses do not match the charges.");
    }
    if (cents(f.field("amount")) != sum) throw fail(422, "amount_mismatch", "The total must equal the selected charge amounts.");
    String reference = reference(f);
    paymentDate(f.field("payment_date"));
    if (reupload && !enrollments.containsAll(strings(existing.optJSONArray("enrollment_ids")))) {
      throw fail(422, "original_courses_required", "Keep at least one charge from each original course.");
    }
    Part receipt = f.file("receipt");
    if (receipt == null) throw fail(422, "receipt_required", "Attach your proof of payment.");
    check(receipt, false);
    JSONObject p = reupload ? existing : add("payments", o("id", id, "student_id", uid, "created_at", now(), "revision", 0, "events", a()));
    put(p, "channel_id", f.field("channel_id"), "amount_cents", sum, "reference_no", reference, "payment_date", f.field("payment_date"),
        "notes", f.field("notes").trim(), "status", "pending", "enrollment_ids", new JSONArray(enrollments), "allocations", allocations,
        "receipt_file", s(store(receipt, uid, ""), "id"), "revision", p.optInt("revision") + 1);
    p.remove("review_note");
    p.optJSONArray("events").put(o("event", reupload ? "reuploaded" : "submitted", "created_at", now()));
    notify(uid, "payment:submitted", reupload ? "Payment proof re-uploaded" : "Payment submitted",
        "We received your payment of " + peso(sum) + ". The cashier will review it.", "/student/finance/payments/" + id);
    return new Out(reupload ? 200 : 201, o("submission", paymentView(p)));
  }

  // ---- classrooms

  private JSONObject studentBatch(Req q, String batch) {
    if (one("enrollments", "student_id", q.uid(), "batch_id", batch, "status", "enrolled") == null) {
      throw fail(404, "classroom_not_found", "This classroom is unavailable.");
    }
    return one("batches", "id", batch);
  }

  private JSONObject studentWork(Req q) {
    studentBatch(q, q.p(1));
    return need("coursework", "coursework_not_found", "id", q.p(2), "batch_id", q.p(1));
  }

  private static boolean quiz(JSONObject work) { return s(work, "type").matches("quiz|examination"); }

  /** What the viewer may report of an item by the author: neither their own content nor themselves. */
  private static JSONObject reporting(String author, String viewer) {
    return o("canReportContent", !author.equals(viewer), "canReportAuthor", !author.equals(viewer));
  }

  private String trainer(String batch) { return s(one("batches", "id", batch), "trainer_id"); }

  private JSONArray posts(String batch, String viewer) {
    List<JSONObject> list = newestFirst(rows("posts", "batch_id", batch));
    list.sort((x, y) -> Boolean.compare(y.optBoolean("is_pinned"), x.optBoolean("is_pinned")));
    JSONArray out = new JSONArray();
    for (JSONObject p : list) out.put(put(copy(p), "author", s(one("users", "id", s(p, "author_id")), "full_name"), "reporting", reporting(s(p, "author_id"), viewer)));
    return out;
  }

  private JSONArray modules(String batch, String viewer) {
    JSONArray out = new JSONArray();
    for (JSONObject m : rows("modules", "batch_id", batch)) out.put(put(copy(m), "reporting", reporting(trainer(batch), viewer)));
    return out;
  }

  private static Object maxScore(JSONObject work) {
    if (!quiz(work)) return work.opt("max_score");
    int points = 0;
    for (JSONObject question : objects(work.optJSONArray("questions"))) points += question.optInt("points", 1);
    return points;
  }

  /** An item of classwork as the viewer sees it: a student's submission, and the quiz's questions (no keys) once started. */
  private JSONObject courseworkView(JSONObject w, String viewer, boolean detail) {
    JSONObject v = put(copy(w), "max_score", maxScore(w), "reporting", reporting(trainer(s(w, "batch_id")), viewer)), sub = one("submissions", "coursework_id", s(w, "id"), "student_id", viewer);
    v.remove("questions");
    if (quiz(w)) put(v, "isInteractiveQuiz", true);
    if (sub != null) put(v, "studentSubmission", submissionView(sub));
    if (quiz(w) && detail && sub != null) {
      JSONArray questions = new JSONArray();
      for (JSONObject question : objects(w.optJSONArray("questions"))) {
        JSONObject shown = copy(question);
        shown.remove("answer");
        questions.put(shown);
      }
      put(v, "quiz_questions", questions);
    }
    return v;
  }

  private JSONObject submissionView(JSONObject sub) {
    String trainer = trainer(s(one("coursework", "id", s(sub, "coursework_id")), "batch_id"));
    return s(sub, "feedback").isEmpty() ? copy(sub) : put(copy(sub), "feedbackReporting", reporting(trainer, s(sub, "student_id")));
  }

  /** Checks that the item is open now (before the attempt: the quiz window; for assignments: every submit). */
  private static void open(JSONObject w, String what) {
    Instant opens = instant(s(w, "available_from")), closes = instant(s(w, "available_until"));
    if (opens != null && Instant.now().isBefore(opens)) throw fail(409, "not_open", "This " + what + " is not open yet.");
    if (closes != null && Instant.now().isAfter(closes)) throw fail(409, "closed", "This " + what + " is closed.");
  }

  private Object startQuiz(Req q) {
    JSONObject w = studentWork(q), sub = one("submissions", "coursework_id", q.p(2), "student_id", q.uid());
    requireConduct(q.uid());
    if (!quiz(w)) throw fail(422, "not_a_quiz", "Only quizzes are started.");
    if (sub != null && !s(sub, "status").equals("assigned")) throw fail(409, "already_submitted", "This quiz was already submitted.");
    if (sub == null) {
      open(w, "quiz");
      sub = add("submissions", o("id", uuid(), "coursework_id", s(w, "id"), "student_id", q.uid(), "status", "assigned", "created_at", now(), "attempt_started_at", now()));
    }
    return o("submission", submissionView(sub), "coursework", courseworkView(w, q.uid(), true));
  }

  private Object submitWork(Req q) {
    JSONObject w = studentWork(q), sub = one("submissions", "coursework_id", q.p(2), "student_id", q.uid());
    requireConduct(q.uid());
    if (s(w, "type").equals("material")) throw fail(422, "not_submittable", "Learning materials are not turned in.");
    Instant due = instant(first(w, "due_date", "available_until"));
    boolean late = due != null && Instant.now().isAfter(due);
    if (quiz(w)) {
      if (sub == null) throw fail(409, "attempt_not_started", "Start the quiz first.");
      if (!s(sub, "status").equals("assigned")) throw fail(409, "already_submitted", "This quiz was already submitted.");
      if (!q.header("Content-Type").startsWith("application/json")) throw fail(415, "json_required", "Send the answers as JSON.");
      if (!s(q.json(), "attempt_id").isEmpty() && !s(q.json(), "attempt_id").equals(s(sub, "id"))) throw fail(409, "attempt_changed", "This attempt was replaced. Reload the quiz.");
      JSONObject answers = q.json().optJSONObject("answers"), kept = new JSONObject();
      int score = 0, number = 0;
      boolean keyed = false;
      for (JSONObject question : objects(w.optJSONArray("questions"))) {
        String id = s(question, "id"), answer = s(answers, id).trim();
        List<String> choices = strings(question.optJSONArray("choices"));
        number++;
        if (answer.isEmpty() && question.optBoolean("required", true)) throw fail(422, "answer_required", "Answer question " + number + ".");
        if (!answer.isEmpty() && !choices.isEmpty() && choices.stream().noneMatch(answer::equalsIgnoreCase)) throw fail(422, "invalid_answer", "Choose a listed answer for question " + number + ".");
        keyed |= question.has("answer");
        if (answer.equalsIgnoreCase(s(question, "answer"))) score += question.optInt("points", 1);
        put(kept, id, answer);
      }
      Instant started = instant(s(sub, "attempt_started_at"));
      late |= w.optInt("time_limit_minutes") > 0 && Instant.now().isAfter(started.plusSeconds(w.optInt("time_limit_minutes") * 60L + 120));
      put(sub, "answers", kept, "score", keyed ? score : null);
    } else {
      if (s(sub, "status").equals("graded")) throw fail(409, "already_graded", "Graded work can no longer change.");
      open(w, "classwork");
      Form form = q.form();
      String text = form.field("content_text").trim();
      Part file = form.file("file");
      JSONArray files = sub != null && sub.has("file_attachments") ? sub.optJSONArray("file_attachments") : a();
      if (text.isEmpty() && file == null && files.length() == 0) throw fail(422, "empty_submission", "Enter your answer or attach a document.");
      if (text.length() > 20000) throw fail(422, "answer_too_long", "Keep the answer under 20,000 characters.");
      if (file != null) {
        check(file, false);
        files = a(attachment(store(file, q.uid(), s(w, "batch_id"))));
      }
      if (sub == null) sub = add("submissions", o("id", uuid(), "coursework_id", s(w, "id"), "student_id", q.uid(), "created_at", now()));
      put(sub, "content_text", text, "file_attachments", files);
    }
    put(sub, "status", late ? "late" : "submitted", "submitted_at", now(), "updated_at", now());
    return o("submission", submissionView(sub));
  }

  private static JSONObject attachment(JSONObject file) {
    return o("id", s(file, "id"), "kind", "file", "name", s(file, "name"), "mime", s(file, "type"),
        "apiPath", "/classrooms/" + s(file, "batch_id") + "/files/" + s(file, "id"));
  }

  // ---- trainer

  private JSONObject trainerBatch(Req q) { return need("batches", "batch_not_found", "id", q.p(1), "trainer_id", q.uid()); }

  private List<JSONObject> roster(String batch) {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject e : rows("enrollments", "batch_id", batch)) if (s(e, "status").matches("enrolled|dropped")) list.add(e);
    list.sort(Comparator.comparing(e -> s(one("users", "id", s(e, "student_id")), "full_name")));
    return list;
  }

  private Object attendance(Req q) {
    JSONObject b = trainerBatch(q);
    JSONArray days = new JSONArray(), roster = new JSONArray(), records = new JSONArray();
    for (JSONObject d : rows("days", "batch_id", q.p(1))) {
      days.put(copy(d));
      for (JSONObject r : rows("attendance", "attendance_day_id", s(d, "id"))) records.put(copy(r));
    }
    for (JSONObject e : roster(q.p(1))) {
      JSONObject u = one("users", "id", s(e, "student_id"));
      roster.put(o("enrollment_id", s(e, "id"), "student_id", s(u, "id"), "full_name", s(u, "full_name"), "student_no", s(u, "student_no"),
          "learner_reference_no", s(u, "lrn"), "training_status", s(e, "training_status"), "student_status", s(e, "status").equals("enrolled") ? "active" : "inactive"));
    }
    return o("batch", batchView(b), "attendanceDays", days, "roster", roster, "attendanceRecords", records);
  }

  private Object saveAttendance(Req q) {
    trainerBatch(q);
    List<JSONObject> changes = objects(q.json().optJSONArray("changes"));
    if (changes.isEmpty() || changes.size() > 1000) throw fail(422, "no_changes", "Mark at least one learner.");
    for (JSONObject c : changes) {
      JSONObject e = one("enrollments", "id", s(c, "enrollment_id"), "batch_id", q.p(1));
      if (e == null) throw fail(422, "invalid_learner", "A learner is not in this batch.");
      if (!s(e, "status").equals("enrolled")) throw fail(422, "learner_inactive", "Inactive learners cannot be marked.");
      if (one("days", "id", s(c, "attendance_day_id"), "batch_id", q.p(1)) == null) throw fail(422, "invalid_day", "Choose a training day of this batch.");
      if (!s(c, "status").matches("present|absent|late|excused|unmarked")) throw fail(422, "invalid_status", "Choose a listed attendance mark.");
    }
    JSONArray saved = new JSONArray();
    for (JSONObject c : changes) {
      String[] key = {"enrollment_id", s(c, "enrollment_id"), "attendance_day_id", s(c, "attendance_day_id")};
      JSONObject record = one("attendance", key);
      if (s(c, "status").equals("unmarked")) {
        if (record != null) removeWhere("attendance", "id", s(record, "id"));
      } else {
        if (record == null) record = add("attendance", o("id", uuid(), key[0], key[1], key[2], key[3]));
        put(record, "status", s(c, "status"), "marked_by", q.uid(), "updated_at", now());
      }
      saved.put(o(key[0], key[1], key[2], key[3], "status", s(c, "status")));
    }
    return o("savedAttendance", saved);
  }

  /** Clearance per exam from posted payments: first needs 25% of the charges paid, second 50%, final all. */
  private Object clearance(Req q) {
    JSONObject b = trainerBatch(q);
    JSONArray rows = new JSONArray();
    String[] exams = {"first", "second", "final"};
    for (JSONObject e : roster(q.p(1))) {
      JSONObject u = one("users", "id", s(e, "student_id"));
      boolean active = s(e, "status").equals("enrolled");
      long total = 0, paid = 0;
      for (JSONObject c : rows("charges", "enrollment_id", s(e, "id"))) { total += c.optLong("amount_cents"); paid += allocated(c); }
      JSONObject row = o("enrollment_id", s(e, "id"), "name", s(u, "full_name"), "studentNumber", s(u, "student_no"), "active", active);
      for (int i = 0; i < 3; i++) {
        put(row, exams[i], o("status", !active ? "Not actively enrolled" : !b.optBoolean("clearance_policy") ? "Policy not configured"
            : paid * 4 >= total * (i == 2 ? 4 : i + 1) ? "Allowed" : "Payment Required"));
      }
      rows.put(row);
    }
    return o("batch", batchView(b), "rows", rows);
  }

  private Object post(Req q) {
    JSONObject b = trainerBatch(q), body = q.json();
    requireConduct(q.uid());
    String title = s(body, "title").trim(), content = s(body, "content").trim(), type = s(body, "postType");
    if (title.isEmpty() || content.isEmpty() || title.length() > 200 || content.length() > 10000) throw fail(422, "validation_failed", "Enter a title and message.");
    if (!type.isEmpty() && !type.matches("announcement|reminder")) throw fail(422, "validation_failed", "Choose announcement or reminder.");
    JSONObject post = add("posts", o("id", uuid(), "batch_id", s(b, "id"), "author_id", q.uid(), "title", title, "content", content,
        "post_type", type.isEmpty() ? "announcement" : type, "is_pinned", false, "created_at", now(), "attachments", a()));
    for (JSONObject e : rows("enrollments", "batch_id", s(b, "id"), "status", "enrolled")) {
      notify(s(e, "student_id"), "classroom:post", "New announcement: " + title, content.length() > 120 ? content.substring(0, 120) + "…" : content,
          "/student/classroom/" + s(b, "id"));
    }
    return new Out(201, o("post", post));
  }

  // ---- housekeeping (toga orders: pending → released → returned)

  private JSONObject orderView(JSONObject order) {
    JSONObject v = copy(order), stock = one("stock", "id", s(order, "stock_id"));
    v.remove("release_photo");
    v.remove("return_photo");
    return put(v, "stock", stock == null ? new JSONObject() : copy(stock));
  }

  private Object queue(Req q) {
    String status = q.query("status"), search = q.query("search").trim().toLowerCase(Locale.ROOT);
    int page = Math.max(1, q.integer("page", 1));
    if (!status.matches("pending|released")) throw fail(422, "invalid_status", "Choose Toga Out or Toga In.");
    if (search.isEmpty()) throw fail(422, "search_required", "Enter a student name or number.");
    List<JSONObject> hits = new ArrayList<>();
    for (JSONObject order : rows("orders", "status", status)) {
      if ((s(order, "studentName") + " " + s(order, "studentNo")).toLowerCase(Locale.ROOT).contains(search)) hits.add(order);
    }
    JSONArray records = new JSONArray(), stock = new JSONArray();
    for (JSONObject order : hits.subList(Math.min(hits.size(), page * 10 - 10), Math.min(hits.size(), page * 10))) records.put(orderView(order));
    for (JSONObject item : rows("stock")) stock.put(copy(item));
    return o("records", records, "stock", stock, "page", page, "total", hits.size(), "hasMore", page * 10 < hits.size());
  }

  private Object release(Req q) {
    JSONObject order = need("orders", "order_not_found", "id", q.p(1));
    Form f = q.form();
    JSONObject stock = one("stock", "id", f.field("stock_id")), style = order.optJSONObject("style");
    if (!s(order, "status").equals("pending")) throw fail(409, "order_not_pending", "This toga was already released.");
    if (f.file("photo") == null) throw fail(422, "photo_required", "Attach the release photo.");
    check(f.file("photo"), true);
    if (order.optDouble("rentalPaid") < 1000 || order.optDouble("depositPaid") < 1000) throw fail(409, "payment_required", "The rental and deposit must be paid first.");
    if (stock == null) throw fail(422, "invalid_stock", "Select an available size.");
    if (!s(style, "color").equals(s(stock, "color")) || !s(style, "sash").equals(s(stock, "sash"))) throw fail(422, "stock_mismatch", "That size is for another toga style.");
    if (stock.optInt("available") <= 0) throw fail(409, "out_of_stock", "That size is out of stock.");
    put(stock, "available", stock.optInt("available") - 1);
    put(order, "status", "released", "stock_id", s(stock, "id"), "released_at", now(), "released_by", q.uid(), "release_photo", s(store(f.file("photo"), q.uid(), ""), "id"));
    return o("order", orderView(order));
  }

  private Object returnToga(Req q) {
    JSONObject order = need("orders", "order_not_found", "id", q.p(1)), stock = one("stock", "id", s(order, "stock_id"));
    Form f = q.form();
    String condition = f.field("condition"), remarks = f.field("remarks").trim();
    if (!s(order, "status").equals("released")) throw fail(409, "order_not_released", "This toga is not awaiting return.");
    if (!condition.matches("good|damaged")) throw fail(422, "invalid_condition", "Choose the toga's condition.");
    if (condition.equals("damaged") && remarks.isEmpty()) throw fail(422, "remarks_required", "Describe the damage.");
    if (f.file("photo") != null) {
      check(f.file("photo"), true);
      put(order, "return_photo", s(store(f.file("photo"), q.uid(), ""), "id"));
    }
    if (stock != null && condition.equals("good")) put(stock, "available", stock.optInt("available") + 1);
    put(order, "status", "returned", "condition", condition, "remarks", remarks, "returned_at", now(), "returned_by", q.uid());
    return o("order", orderView(order));
  }

  // ---- shared views

  private static JSONObject courseView(JSONObject c) {
    return o("id", s(c, "id"), "code", s(c, "code"), "name", s(c, "name"), "duration_months", c.optInt("duration_months"),
        "total_fee", money(c.optLong("total_fee_cents")), "downpayment_amount", money(c.optLong("downpayment_cents")));
  }

  private JSONObject batchView(JSONObject b) {
    JSONObject v = copy(b);
    v.remove("trainer_id");
    v.remove("clearance_policy");
    return put(v, "courses", courseView(one("courses", "id", s(b, "course_id"))));
  }

  private JSONObject enrollmentRow(JSONObject e) {
    JSONObject v = copy(e), batch = one("batches", "id", s(e, "batch_id"));
    v.remove("application_id");
    return put(v, "courses", courseView(one("courses", "id", s(e, "course_id"))), "batches", batch == null ? new JSONObject() : batchView(batch));
  }

  private JSONArray enrollmentRows(String student, boolean classroomsOnly) {
    JSONArray out = new JSONArray();
    for (JSONObject e : rows("enrollments", "student_id", student)) if (!classroomsOnly || s(e, "status").equals("enrolled") && e.has("batch_id")) out.put(enrollmentRow(e));
    return out;
  }

  private String courseName(JSONObject enrollment) { return s(one("courses", "id", s(enrollment, "course_id")), "name"); }

  // ---- files and images

  private JSONObject store(Part part, String owner, String batch) {
    return storeBytes(part.filename.isEmpty() ? part.name : part.filename, part.type, part.data, owner, batch);
  }

  private JSONObject storeBytes(String name, String type, byte[] data, String owner, String batch) {
    JSONObject meta = add("files", o("id", uuid(), "name", name, "type", type, "size", data.length, "owner", owner, "created_at", now()));
    blobs.put(s(meta, "id"), data);
    return batch.isEmpty() ? meta : put(meta, "batch_id", batch);
  }

  private Out download(String fileId) {
    if (!blobs.containsKey(fileId)) throw fail(404, "file_not_found", "This file is unavailable.");
    return new Out(200, blobs.get(fileId), s(one("files", "id", fileId), "type"));
  }

  /** Uploads must be non-empty, at most 3 MB, and photos (or JPG, PNG, WebP and PDF documents). */
  private static void check(Part part, boolean photo) {
    String type = part.type.toLowerCase(Locale.ROOT);
    if (!(photo ? type.startsWith("image/") : type.matches("image/(jpeg|png|webp)|application/pdf"))) {
      throw fail(415, "unsupported_file", photo ? "Choose a photo." : "Choose a JPG, PNG, WebP or PDF file.");
    }
    if (part.data.length == 0) throw fail(422, "empty_file", "The chosen file is empty.");
    if (part.data.length > 3 * 1024 * 1024) throw fail(413, "file_too_large", "Choose a file smaller than 3 MB.");
  }

  private Out image(String path) {
    Matcher m = Pattern.compile("/images/gallery/([0-9a-f-]{36})\\.png").matcher(path);
    if (!m.matches() || one("gallery", "id", m.group(1)) == null) throw fail(404, "not_found", "No such image.");
    int tint = m.group(1).hashCode() & 0x1F1F1F;
    return new Out(200, png(320, 180, (x, y) -> ((x / 40 + y / 40) % 2 == 0 ? 0x123A63 : 0xDBEAFE) ^ tint), "image/png");
  }

  /** A QR-like picture: 25×25 random black and white modules. */
  private static byte[] qr(int seed) {
    BitSet modules = BitSet.valueOf(new Random(seed).longs(10).toArray());
    return png(250, 250, (x, y) -> modules.get(y / 10 * 25 + x / 10) ? 0 : 0xFFFFFF);
  }

  /** A plain RGB PNG, written by hand so no desktop classes are needed. */
  static byte[] png(int width, int height, IntBinaryOperator pixel) {
    ByteArrayOutputStream raw = new ByteArrayOutputStream(), packed = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
    for (int y = 0; y < height; y++) {
      raw.write(0);
      for (int x = 0; x < width; x++) {
        int color = pixel.applyAsInt(x, y);
        raw.write(color >> 16);
        raw.write(color >> 8);
        raw.write(color);
      }
    }
    try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) { raw.writeTo(deflate); } catch (IOException e) { throw new UncheckedIOException(e); }
    out.writeBytes(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
    chunk(out, "IDAT", packed.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(ISO_8859_1));
    crc.update(data);
    out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(ISO_8859_1)).array());
    out.writeBytes(data);
    out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  private static final byte[] PDF = ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [] /Count 0>> endobj\n"
      + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(US_ASCII);

  // ---- seed

  /** The seeding instant moved back by a number of days (negative: ahead). */
  private Instant ago(double days) { return seeded.minusSeconds(Math.round(days * 86400)); }

  private void seed() {
    db = new JSONObject();
    blobs.clear();
    for (String table : ("users sessions courses batches enrollments charges channels payments requirements tesda posts modules coursework "
        + "submissions reads notifications reports push days attendance orders stock gallery files").split(" ")) put(db, table, new JSONArray());
    put(db, "profiles", new JSONObject());
    put(db, "conduct", new JSONObject());
    seeded = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    LocalDate day = today();

    String[][] accounts = {{STUDENT_ID, "student", "Ana Reyes Cruz", "student", "ana.cruz", "2025-00142"},
      {APPLICANT_ID, "student", "Ben Santos", "applicant", "ben.santos", ""}, {TRAINER_ID, "trainer", "Carla Mendoza", "trainer", "carla.mendoza", ""},
      {HOUSEKEEPING_ID, "housekeeping", "Dan Lopez", "housekeeping", "dan.lopez", ""}};
    for (String[] a : accounts) {
      add("users", o("id", a[0], "role", a[1], "full_name", a[2], "email", a[3] + "@school.example", "username", a[4], "password", a[3] + "-pass",
          "student_no", a[5], "lrn", a[5].isEmpty() ? "" : "13650" + a[5].replace("-", "")));
    }
    put(db.optJSONObject("profiles"), STUDENT_ID, o("first_name", "Ana", "middle_name", "Reyes", "last_name", "Cruz", "sex", "Female",
        "birthdate", "2003-04-12", "civil_status", "Single", "mobile_no", "09171234567", "email", "student@school.example",
        "address_line", "12 Mabini St.", "city", "Quezon City", "province", "Metro Manila", "guardian_name", "Rosa Cruz",
        "photo_file", s(storeBytes("profile.png", "image/png", png(96, 96, (x, y) -> (x - 48) * (x - 48) + (y - 40) * (y - 40) < 500 ? 0x123A63 : 0xEFF6FF),
            STUDENT_ID, ""), "id")));
    put(db.optJSONObject("profiles"), APPLICANT_ID, o("first_name", "Ben", "last_name", "Santos", "mobile_no", "09181112222",
        "email", "applicant@school.example", "address_line", "45 Rizal Ave.", "city", "Pasig"));

    String[][] courses = {{COURSE_A, "BPP-NC2", "Bread and Pastry Production NC II", "3", "1800000", "300000"},
      {COURSE_B, "CSS-NC2", "Computer Systems Servicing NC II", "4", "2400000", "500000"}, {COURSE_C, "HSK-NC2", "Housekeeping NC II", "2", "1200000", "200000"}};
    for (String[] c : courses) {
      add("courses", o("id", c[0], "code", c[1], "name", c[2], "duration_months", Integer.parseInt(c[3]),
          "total_fee_cents", Long.parseLong(c[4]), "downpayment_cents", Long.parseLong(c[5])));
    }
    add("batches", o("id", STUDENT_BATCH, "batch_name", "BPP Batch 2025-A", "course_id", COURSE_A, "trainer_id", TRAINER_ID, "status", "ongoing",
        "training_schedule", "Mon–Fri · 8:00 AM–5:00 PM", "start_date", day.minusDays(9), "end_date", day.plusDays(80), "clearance_policy", true));
    add("batches", o("id", TRAINER_BATCH_2, "batch_name", "CSS Batch 2025-B", "course_id", COURSE_B, "trainer_id", TRAINER_ID, "status", "open",
        "training_schedule", "Saturdays · 8:00 AM–5:00 PM", "start_date", day.plusDays(20), "end_date", day.plusDays(140), "clearance_policy", false));
    add("enrollments", o("id", ENROLLMENT_A, "student_id", STUDENT_ID, "course_id", COURSE_A, "batch_id", STUDENT_BATCH, "status", "enrolled",
        "training_status", "ongoing", "application_type", "training", "created_at", ago(40)));
    add("enrollments", o("id", ENROLLMENT_B, "student_id", STUDENT_ID, "course_id", COURSE_B, "status", "approved",
        "training_status", "pending", "application_type", "training", "created_at", ago(6)));
    Object[][] charges = {{CHARGE_DOWN_A, ENROLLMENT_A, "Downpayment", 300000, -40}, {CHARGE_DUE_A, ENROLLMENT_A, "Tuition installment 1", 750000, -3},
      {CHARGE_LATER_A, ENROLLMENT_A, "Tuition installment 2", 750000, 27}, {CHARGE_MISC_A, ENROLLMENT_A, "Miscellaneous fee", 150000, 10},
      {CHARGE_DOWN_B, ENROLLMENT_B, "Downpayment", 500000, 7}, {CHARGE_BALANCE_B, ENROLLMENT_B, "Tuition balance", 1900000, 60}};
    for (Object[] c : charges) charge((String) c[0], (String) c[1], (String) c[2], (int) c[3], 0, day.plusDays((int) c[4]));

    // Classmates: 22 in the student's batch (the 22nd dropped) and 3 in the second batch, each with a tuition charge partly paid.
    String[] names = ("Bea Aquino,Carlo Bautista,Dina Castillo,Eli Dizon,Faye Estrada,Gino Flores,Hana Garcia,Ivan Hernandez,Jade Ilagan,"
        + "Kiko Javier,Lara Katigbak,Migo Lim,Nina Mercado,Oscar Navarro,Pia Ocampo,Quin Pascual,Rina Quizon,Sam Ramos,Tess Salazar,"
        + "Uly Tan,Vina Uy,Wes Valdez,Xia Velasco,Yani Wong,Zed Yap").split(",");
    for (int i = 0; i < names.length; i++) {
      String user = id(1, 100 + i), enrollment = id(4, 100 + i), number = String.format("2025-%05d", 200 + i), status = i == 21 ? "dropped" : "enrolled";
      add("users", o("id", user, "role", "student", "full_name", names[i], "student_no", number, "lrn", "13650" + number.replace("-", "")));
      add("enrollments", o("id", enrollment, "student_id", user, "course_id", i < 22 ? COURSE_A : COURSE_B, "batch_id", i < 22 ? STUDENT_BATCH : TRAINER_BATCH_2,
          "status", status, "training_status", i == 21 ? "dropped" : "ongoing", "created_at", ago(40)));
      charge(id(5, 100 + i), enrollment, "Tuition fee", 1800000, 450000 * (i % 4 == 3 ? 4 : i % 4), day.plusDays(30));
    }
    for (int n = 1; n <= 12; n++) {
      String dayId = id(14, n);
      add("days", o("id", dayId, "batch_id", STUDENT_BATCH, "day_number", n, "session_date", day.minusDays(10 - n)));
      for (JSONObject e : n > 3 ? new ArrayList<JSONObject>() : rows("enrollments", "batch_id", STUDENT_BATCH, "status", "enrolled")) {
        int k = (s(e, "id").hashCode() + n) & 7;
        add("attendance", o("id", uuid(), "enrollment_id", s(e, "id"), "attendance_day_id", dayId, "status", k == 0 ? "absent" : k == 1 ? "late" : "present",
            "marked_by", TRAINER_ID, "updated_at", ago(10 - n)));
      }
    }

    add("channels", o("id", GCASH_CHANNEL, "method", "gcash", "name", "School GCash", "account_name", "Harborview Academy Inc.",
        "account_number", "0917 555 0142", "instructions", "Send the exact amount, then keep the GCash reference number.", "qr", true));
    add("channels", o("id", BANK_CHANNEL, "method", "bank_transfer", "name", "BPI Savings · Harborview Academy", "account_name", "Harborview Academy Inc.",
        "account_number", "1234-5678-90", "instructions", "Use InstaPay or PESONet and keep the transfer reference.", "qr", false));
    byte[] receipt = png(120, 160, (x, y) -> y % 20 < 2 ? 0x94A3B8 : 0xFFFFFF);
    for (int i = 1; i <= 30; i++) {
      payment(id(7, 100 + i), GCASH_CHANNEL, "accepted", "", "GC" + (700100 + i), 70 - i, receipt, new String[] {CHARGE_DOWN_A}, new long[] {10000});
    }
    payment(REUPLOAD_PAYMENT, BANK_CHANNEL, "reupload_required", "The receipt photo is blurred. Upload a clearer copy.", "BPI-55821", 4, receipt,
        new String[] {CHARGE_DUE_A}, new long[] {750000});
    payment(PENDING_PAYMENT, GCASH_CHANNEL, "pending", "", "GC7009931", 1, receipt, new String[] {CHARGE_MISC_A, CHARGE_DOWN_B}, new long[] {50000, 100000});

    String[][] requests = {
      {REQUIREMENT_ID, ENROLLMENT_B, "PSA Birth Certificate", "requested", "Upload a clear scan of your PSA birth certificate.", "", "upload", "1"},
      {REQUIREMENT_REJECTED, ENROLLMENT_B, "Valid ID", "rejected", "", "The ID has expired. Upload a current valid ID.", "both", "2"},
      {REQUIREMENT_ACCEPTED, ENROLLMENT_A, "Form 138 (Report Card)", "accepted", "", "", "upload", "2"},
      {REQUIREMENT_PHYSICAL, ENROLLMENT_A, "2x2 ID photos (4 pieces)", "requested", "Bring four 2x2 photos with a white background.", "", "physical", "1"}};
    for (String[] r : requests) {
      JSONObject row = add("requirements", o("id", r[0], "student_id", STUDENT_ID, "enrollment_id", r[1], "label", r[2], "status", r[3],
          "submission_mode", r[6], "revision", Integer.parseInt(r[7])));
      if (!r[4].isEmpty()) put(row, "request_note", r[4]);
      if (!r[5].isEmpty()) put(row, "review_note", r[5]);
    }
    JSONObject accepted = one("requirements", "id", REQUIREMENT_ACCEPTED);
    put(accepted, "file_id", s(storeBytes("form-138.pdf", "application/pdf", PDF, STUDENT_ID, ""), "id"));
    put(accepted, "submitted_at", ago(35));
    add("tesda", o("enrollment_id", ENROLLMENT_A, "student_id", STUDENT_ID, "status", "draft", "revision", 2, "updated_at", ago(5),
        "draft_data", o("last_name", "Cruz", "first_name", "Ana", "middle_name", "Reyes", "nationality", "Filipino", "contact_no", "09171234567")));

    add("posts", o("id", POST_ID, "batch_id", STUDENT_BATCH, "author_id", TRAINER_ID, "title", "Welcome to BPP Batch 2025-A",
        "content", "<p>Welcome! Please read the <b>orientation guide</b> before our first practical.</p>", "post_type", "announcement",
        "is_pinned", true, "created_at", ago(9), "attachments", handout("Orientation guide.pdf")));
    add("posts", o("id", id(9, 2), "batch_id", STUDENT_BATCH, "author_id", TRAINER_ID, "title", "Bring your apron tomorrow",
        "content", "Practical baking starts at 8:00 AM. Watch the kitchen safety video first.", "post_type", "reminder", "is_pinned", false,
        "created_at", ago(1), "attachments", new JSONArray().put(o("kind", "link", "name", "Kitchen safety video",
            "url", "https://school.example/videos/kitchen-safety"))));
    add("modules", o("id", MODULE_ID, "batch_id", STUDENT_BATCH, "title", "Module 1 · Baking tools and equipment", "competency_type", "basic",
        "description", "<p>Identify, use and care for baking tools.</p>", "attachments", handout("Baking tools handout.pdf")));
    add("modules", o("id", MODULE_2, "batch_id", STUDENT_BATCH, "title", "Module 2 · Preparing pastry products", "competency_type", "core",
        "description", "Doughs, fillings and finishing.", "attachments", new JSONArray()));
    Object[][] work = { // id, topic, type, title, instructions, due (days ahead), created (days ago), max score
      {MATERIAL_ID, MODULE_ID, "material", "Reading: Oven safety", "Read before the practical.", null, 8, null},
      {ASSIGNMENT_ID, MODULE_ID, "assignment", "Inventory of baking tools", "List ten tools in your kitchen and what each is for.", 5, 3, 20},
      {PAST_DUE_ID, MODULE_ID, "assignment", "Kitchen sanitation checklist", "Fill in the sanitation checklist for one week.", -2, 7, 10},
      {QUIZ_ID, MODULE_2, "quiz", "Quiz 1 · Pastry basics", "Answer all three questions. You have 30 minutes.", 7, 2, null},
      {EXAM_ID, MODULE_2, "examination", "Midterm examination", "Covers modules 1 and 2.", null, 1, null},
      {GRADED_ID, MODULE_ID, "assignment", "Measuring ingredients worksheet", "Convert the recipe measurements.", -10, 14, 20},
      {RETURNED_ID, MODULE_2, "activity", "Puff pastry practical photo", "Upload a photo of your finished puff pastry.", 2, 4, 10}};
    for (Object[] w : work) {
      JSONObject row = add("coursework", o("id", w[0], "batch_id", STUDENT_BATCH, "module_id", w[1], "type", w[2], "title", w[3], "instructions", w[4],
          "created_at", ago((int) w[6]), "updated_at", ago((int) w[6]), "attachments", new JSONArray()));
      if (w[5] != null) put(row, "due_date", ago(-(int) w[5]));
      if (w[7] != null) put(row, "max_score", w[7]);
    }
    put(one("coursework", "id", ASSIGNMENT_ID), "attachments", handout("Inventory template.pdf"));
    JSONObject quiz = one("coursework", "id", QUIZ_ID), exam = one("coursework", "id", EXAM_ID);
    put(quiz, "available_from", ago(1));
    put(quiz, "available_until", ago(-7));
    put(quiz, "time_limit_minutes", 30);
    put(quiz, "questions", new JSONArray()
        .put(question(1, "multiple_choice", "Which flour has the highest protein content?", "Cake flour|All-purpose flour|Bread flour|Pastry flour", 2, "Bread flour"))
        .put(question(2, "true_false", "Butter should be kept cold when making puff pastry.", "true|false", 1, "true"))
        .put(question(3, "short_answer", "Name the leavening agent used in yeast bread.", "", 2, "yeast")));
    put(exam, "available_from", ago(-3));
    put(exam, "available_until", ago(-3 - 2 / 24.0));
    put(exam, "time_limit_minutes", 60);
    put(exam, "questions", new JSONArray().put(question(4, "true_false", "Yeast is a living organism.", "true|false", 1, "true")));
    add("submissions", o("id", GRADED_SUBMISSION, "coursework_id", GRADED_ID, "student_id", STUDENT_ID, "status", "graded", "content_text",
        "1 cup = 240 ml; 1 tbsp = 15 ml.", "file_attachments", new JSONArray(), "score", 18, "feedback", "Well done. Check your rounding.",
        "created_at", ago(12), "submitted_at", ago(11), "updated_at", ago(9)));
    add("submissions", o("id", RETURNED_SUBMISSION, "coursework_id", RETURNED_ID, "student_id", STUDENT_ID, "status", "returned", "content_text",
        "My puff pastry.", "file_attachments", new JSONArray(), "feedback", "The photo is too dark. Retake it in good light.",
        "created_at", ago(3), "submitted_at", ago(3), "updated_at", ago(2)));
    add("reads", o("module_id", MODULE_ID, "student_id", STUDENT_ID, "read_at", ago(8)));
    add("gallery", o("id", GALLERY_POST, "title", "Culinary Arts Showcase 2025", "category", "event", "location", "Main Hall",
        "created_at", ago(3), "imageUrl", "https://app.school.example/images/gallery/" + GALLERY_POST + ".png"));
    add("gallery", o("id", id(17, 2), "title", "Foundation Day", "category", "celebration", "location", "School grounds",
        "created_at", ago(20), "imageUrl", "https://app.school.example/images/gallery/" + id(17, 2) + ".png"));

    // 35 notices for the student (two pages, 13 unread) covering each link the app routes and one it has no screen for, then a few for the others.
    String room = "/student/classroom/" + STUDENT_BATCH, gallery = "/gallery?post=" + GALLERY_POST, trainer = "/trainer/batches/" + STUDENT_BATCH;
    String[][] notices = {
      {"payment:reviewed", "Payment needs a new receipt", "Upload a clearer receipt.", "/student/finance/payments/" + REUPLOAD_PAYMENT},
      {"requirement:requested", "Document requested", "Upload your PSA birth certificate.", "/student/requirements?request=" + REQUIREMENT_ID},
      {"classroom:post", "New classroom announcement", "Your trainer posted in BPP Batch 2025-A.", room},
      {"gallery:posted", "New school activity", "Photos from the Culinary Arts Showcase are up.", gallery},
      {"classroom:coursework", "Quiz published", "Quiz 1 · Pastry basics is open.", room + "/classwork/" + QUIZ_ID},
      {"payment_schedule:due", "Payment due", "Tuition installment 1 is due.", "/student/finance?enrollment_id=" + ENROLLMENT_A},
      {"student_registration:tesda", "Complete your TESDA form", "Your learner form is a draft.", "/student/requirements/tesda?enrollment=" + ENROLLMENT_A},
      {"enrollment:approved", "Enrollment approved", "Your CSS application was approved.", "/student"},
      {"profile:reminder", "Complete your profile", "Add your guardian's contact number.", "/student/profile"},
      {"classroom:classwork", "Classwork reminder", "Check your to-do list.", room + "/classwork"},
      {"payment:submitted", "Payment received", "We received your payment.", "/student/finance/payments"},
      {"school:announcement", "School announcement", "Classes resume on Monday.", "/student/announcements"},
      {"classroom:attendance", "Attendance reminder", "Record today's attendance.", trainer + "/attendance", TRAINER_ID},
      {"classroom:activity", "Classroom activity", "New submissions are waiting.", trainer + "/classroom", TRAINER_ID},
      {"gallery:posted", "New school activity", "Photos from the Culinary Arts Showcase are up.", gallery, TRAINER_ID},
      {"toga:queue", "Toga releases waiting", "Graduates are waiting for their togas.", "/togarelease", HOUSEKEEPING_ID},
      {"gallery:posted", "New school activity", "Photos from the Culinary Arts Showcase are up.", gallery, HOUSEKEEPING_ID},
      {"application:welcome", "Welcome to Harborview Academy", "Choose a course to enroll.", "/student/enroll", APPLICANT_ID}};
    for (int i = 0; i < 41; i++) {
      String[] k = notices[i < 35 ? i % 12 : i - 23];
      JSONObject n = add("notifications", o("id", id(13, i < 35 ? i + 1 : i + 65), "user_id", i < 35 ? STUDENT_ID : k[4], "event_key", k[0],
          "title", k[1], "body", k[2], "href", k[3], "created_at", ago((i < 35 ? i * 3 + 1 : i - 33) / 24.0)));
      if (i >= 6 && i < 35 && i % 4 != 0) put(n, "read_at", ago(i * 3 / 24.0));
    }

    String[][] stock = {{"S", "Black", "Gold", "3"}, {"M", "Black", "Gold", "5"}, {"L", "Black", "Gold", "2"}, {"XL", "Black", "Gold", "0"}, {"M", "Maroon", "White", "1"}};
    for (int i = 0; i < stock.length; i++) {
      add("stock", o("id", id(16, i + 1), "size", stock[i][0], "color", stock[i][1], "sash", stock[i][2], "available", Integer.parseInt(stock[i][3])));
    }
    String bpp = "Bread and Pastry Production NC II", css = "Computer Systems Servicing NC II", hsk = "Housekeeping NC II";
    String[][] orders = { // name, number, course, deposit paid, colour, sash, status, issued stock
      {"Maria Santos", "2024-00031", bpp, "1000", "Black", "Gold", "pending", ""}, {"Liza Garcia", "2024-00088", hsk, "0", "Black", "Gold", "pending", ""},
      {"Jose Ramos", "2024-00057", css, "1000", "Black", "Gold", "pending", ""}, {"Mark Villanueva", "2024-00102", "Cookery NC II", "1000", "Maroon", "White", "pending", ""},
      {"Paolo Reyes", "2024-00019", bpp, "1000", "Black", "Gold", "released", STOCK_M}, {"Grace Lim", "2024-00044", css, "1000", "Black", "Gold", "released", id(16, 3)},
      {"Ella Cruz", "2024-00012", hsk, "1000", "Black", "Gold", "returned", id(16, 1)}};
    for (int i = 0; i < orders.length; i++) {
      String[] r = orders[i];
      JSONObject order = add("orders", o("id", id(15, i + 1), "studentName", r[0], "studentNo", r[1], "courseName", r[2],
          "rentalPaid", 1000.0, "depositPaid", Double.parseDouble(r[3]), "style", o("color", r[4], "sash", r[5]), "status", r[6]));
      if (!r[7].isEmpty()) { put(order, "stock_id", r[7]); put(order, "released_at", ago(2)); }
      if (r[6].equals("returned")) { put(order, "returned_at", ago(1)); put(order, "condition", "good"); }
    }
  }

  private JSONArray handout(String name) {
    return new JSONArray().put(attachment(storeBytes(name, "application/pdf", PDF, TRAINER_ID, STUDENT_BATCH)));
  }

  private static JSONObject question(int n, String type, String prompt, String choices, int points, String answer) {
    JSONObject q = o("id", id(19, n), "position", n, "type", type, "prompt", prompt, "points", points, "required", true, "answer", answer);
    if (!choices.isEmpty()) put(q, "choices", new JSONArray(Arrays.asList(choices.split("\\|"))));
    return q;
  }

  private void charge(String id, String enrollment, String description, long cents, long paid, LocalDate due) {
    add("charges", o("id", id, "enrollment_id", enrollment, "description", description, "amount_cents", cents, "base_paid_cents", paid,
        "due_date", due, "status", "open"));
  }

  private void payment(String id, String channel, String status, String note, String reference, int daysAgo, byte[] receipt, String[] charges, long[] amounts) {
    JSONArray allocations = new JSONArray();
    Set<String> enrollments = new LinkedHashSet<>();
    long total = 0;
    for (int i = 0; i < charges.length; i++) {
      allocations.put(o("charge_id", charges[i], "amount_cents", amounts[i]));
      enrollments.add(s(one("charges", "id", charges[i]), "enrollment_id"));
      total += amounts[i];
    }
    add("payments", o("id", id, "student_id", STUDENT_ID, "channel_id", channel, "amount_cents", total, "reference_no", reference,
        "payment_date", today().minusDays(daysAgo), "notes", "", "status", status, "review_note", note, "revision", 1,
        "enrollment_ids", new JSONArray(enrollments), "allocations", allocations, "created_at", ago(daysAgo),
        "receipt_file", s(storeBytes("receipt-" + reference + ".png", "image/png", receipt, STUDENT_ID, ""), "id"),
        "events", new JSONArray().put(o("event", "submitted", "created_at", ago(daysAgo)))
            .put(o("event", status.equals("pending") ? "under_review" : status, "created_at", ago(daysAgo - 1 / 24.0)))));
  }

  // ---- HTTP plumbing

  private interface Handler { Object run(Req q) throws Exception; }

  private static final class Route {
    final String method, role;
    final Pattern path;
    final Handler handler;
    Route(String method, Pattern path, String role, Handler handler) { this.method = method; this.path = path; this.role = role; this.handler = handler; }
  }

  private void on(String spec, String role, Handler handler) {
    String[] parts = spec.split(" ", 2);
    routes.add(new Route(parts[0], Pattern.compile(parts[1].replace("{id}", "([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})")), role, handler));
  }

  private static final class Out {
    final int status;
    final byte[] body;
    final String type;
    Out(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    Out(int status, JSONObject json) { this(status, json.toString().getBytes(UTF_8), "application/json; charset=utf-8"); }
  }

  private static final class Fail extends RuntimeException {
    final int status;
    final String code;
    Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  private static Fail fail(int status, String code, String message) { return new Fail(status, code, message); }

  private void exchange(HttpExchange x) {
    Out out;
    try {
      out = dispatch(x, x.getRequestBody().readAllBytes());
    } catch (Fail f) {
      out = new Out(f.status, o("error", o("code", f.code, "message", f.getMessage())));
    } catch (Exception e) {
      out = new Out(500, o("error", o("code", "server_error", "message", "The school server failed: " + e)));
    }
    try {
      x.getResponseHeaders().set("Content-Type", out.type);
      x.getResponseHeaders().set("Cache-Control", "no-store");
      x.sendResponseHeaders(out.status, out.body.length);
      try (OutputStream stream = x.getResponseBody()) { stream.write(out.body); }
    } catch (IOException ignored) {
      // The client went away.
    } finally {
      x.close();
    }
  }

  private Out dispatch(HttpExchange x, byte[] body) throws Exception {
    String path = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
    if (path.startsWith("/images/") && method.equals("GET")) { synchronized (this) { return image(path); } }
    if (!path.startsWith(API + "/")) throw fail(404, "not_found", "No such school page.");
    boolean known = false;
    for (Route route : routes) {
      Matcher m = route.path.matcher(path.substring(API.length()));
      if (!m.matches()) continue;
      known = true;
      if (!route.method.equals(method)) continue;
      Req q = new Req(x, body, m);
      synchronized (this) {
        if (route.role != null) authenticate(q, route.role);
        Object result = route.handler.run(q);
        return result instanceof Out ? (Out) result : new Out(200, (JSONObject) result);
      }
    }
    throw known ? fail(405, "method_not_allowed", "That action is not allowed here.") : fail(404, "not_found", "No such school page.");
  }

  private static final class Part {
    String name = "", filename = "", type = "application/octet-stream";
    byte[] data;
  }

  private static final class Form {
    final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();
    String field(String name) { return all(name).isEmpty() ? "" : all(name).get(0); }
    List<String> all(String name) { return fields.getOrDefault(name, List.of()); }
    Part file(String name) { return files.get(name); }
  }

  private static final class Req {
    final HttpExchange x;
    final byte[] body;
    final Matcher m;
    final Map<String, String> query = new HashMap<>();
    JSONObject user, session, json;
    Form form;

    Req(HttpExchange x, byte[] body, Matcher m) {
      this.x = x;
      this.body = body;
      this.m = m;
      String raw = x.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        try {
          query.putIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        } catch (Exception e) {
          throw fail(400, "invalid_query", "The request address is malformed.");
        }
      }
    }

    String p(int group) { return m.group(group); }
    String uid() { return s(user, "id"); }
    String header(String name) { String value = x.getRequestHeaders().getFirst(name); return value == null ? "" : value; }
    String query(String name) { return query.getOrDefault(name, ""); }

    int integer(String name, int fallback) {
      try { return query(name).isEmpty() ? fallback : Integer.parseInt(query(name)); } catch (NumberFormatException e) { throw fail(422, "invalid_query", "Check " + name + "."); }
    }

    JSONObject json() {
      String text = new String(body, UTF_8).trim();
      try { if (json == null) json = text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (Exception e) { throw fail(400, "invalid_json", "The request body is not valid JSON."); }
      return json;
    }

    Form form() { return form == null ? form = multipart(header("Content-Type"), body) : form; }
  }

  /** Parses multipart/form-data: plain fields (repeated for arrays) and file parts with their name and type. */
  private static Form multipart(String contentType, byte[] body) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
    if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !b.find()) throw fail(415, "multipart_required", "Send this form as multipart/form-data.");
    byte[] delimiter = ("--" + b.group(1)).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
    Form form = new Form();
    for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
      int start = at + delimiter.length, next = indexOf(body, delimiter, start), headerEnd = indexOf(body, blank, start);
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return form;
      if (next < 0 || headerEnd < 0 || headerEnd > next) break;
      String headers = new String(body, start, headerEnd - start, UTF_8);
      Part part = new Part();
      part.data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
      Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers),
          type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
      if (name.find()) part.name = name.group(1);
      if (type.find()) part.type = type.group(1).trim();
      if (!file.find()) form.fields.computeIfAbsent(part.name, k -> new ArrayList<>()).add(new String(part.data, UTF_8));
      else if (!(part.filename = file.group(1)).isEmpty() || part.data.length > 0) form.files.put(part.name, part);
      at = next;
    }
    throw fail(400, "invalid_multipart", "The upload was cut short. Try again.");
  }

  private static int indexOf(byte[] data, byte[] needle, int from) {
    outer:
    for (int i = from; i <= data.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---- JSON and table helpers

  private static String id(int kind, int n) { return String.format("%08d-0000-4000-8000-%012d", kind, n); }
  private static String uuid() { return UUID.randomUUID().toString(); }
  private static boolean uuid(String value) { return value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"); }
  private String token() { byte[] bytes = new byte[24]; random.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
  private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
  private static LocalDate today() { return LocalDate.now(ZoneId.of("Asia/Manila")); }
  private static Instant instant(String text) { try { return Instant.parse(text); } catch (Exception e) { return null; } }

  /** Cents from a plain decimal with at most two places; -1 when malformed. */
  private static long cents(String text) {
    return text.trim().matches("\\d{1,10}(\\.\\d{1,2})?") ? new java.math.BigDecimal(text.trim()).movePointRight(2).longValueExact() : -1;
  }

  private static String money(long cents) { return String.format(Locale.ROOT, "%d.%02d", cents / 100, Math.abs(cents % 100)); }
  private static String peso(long cents) { return "₱" + String.format(Locale.ROOT, "%,.2f", cents / 100.0); }
  private static String s(JSONObject object, String key) { return object == null || object.isNull(key) ? "" : object.optString(key, ""); }

  private static String first(JSONObject object, String... keys) {
    for (String key : keys) if (!s(object, key).isEmpty()) return s(object, key);
    return "";
  }

  /** Puts key/value pairs (instants and dates as text, null as JSON null) and returns the object. */
  private static JSONObject put(JSONObject object, Object... pairs) {
    try {
      for (int i = 0; i + 1 < pairs.length; i += 2) {
        Object value = pairs[i + 1];
        object.put((String) pairs[i], value instanceof Instant || value instanceof LocalDate ? value.toString() : value == null ? JSONObject.NULL : value);
      }
      return object;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static JSONObject o(Object... pairs) { return put(new JSONObject(), pairs); }
  private static JSONArray a(Object... items) { return new JSONArray(Arrays.asList(items)); }

  private static JSONObject copy(JSONObject object) {
    try { return new JSONObject(object.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  private static List<String> keys(JSONObject object) {
    List<String> keys = new ArrayList<>();
    object.keys().forEachRemaining(keys::add);
    return keys;
  }

  private static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
    return list;
  }

  private static List<String> strings(JSONArray array) {
    List<String> list = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
    return list;
  }

  /** Newest created_at first; rows made in the same second keep the newest-added first. */
  private static List<JSONObject> newestFirst(List<JSONObject> rows) {
    Collections.reverse(rows);
    rows.sort((x, y) -> s(y, "created_at").compareTo(s(x, "created_at")));
    return rows;
  }

  private JSONObject add(String table, JSONObject row) {
    db.optJSONArray(table).put(row);
    return row;
  }

  /** Rows of a table whose fields equal the given key/value pairs (compared as text). */
  private List<JSONObject> rows(String table, String... pairs) {
    List<JSONObject> list = new ArrayList<>();
    rows:
    for (JSONObject row : objects(db.optJSONArray(table))) {
      for (int i = 0; i + 1 < pairs.length; i += 2) if (!s(row, pairs[i]).equals(pairs[i + 1])) continue rows;
      list.add(row);
    }
    return list;
  }

  private JSONObject one(String table, String... pairs) {
    List<JSONObject> list = rows(table, pairs);
    return list.isEmpty() ? null : list.get(0);
  }

  private JSONObject need(String table, String code, String... pairs) {
    JSONObject row = one(table, pairs);
    if (row == null) throw fail(404, code, "This record is unavailable. Refresh and try again.");
    return row;
  }

  private void removeWhere(String table, String key, String value) {
    JSONArray rows = db.optJSONArray(table);
    for (int i = rows.length() - 1; i >= 0; i--) if (value.equals(s(rows.optJSONObject(i), key))) rows.remove(i);
  }
}
