/*
 * Runs HTTPS calls to the school server's mobile API on background pools and hands results to
 * callbacks on the main thread. JSON requests go through request, which ties a read cache to the
 * signed-in identity, refreshes the token before a call and again after one 401, and drops late
 * results when sameSession shows the account changed. Image loads use their own pool and are
 * tracked by ImageWork and a generation counter, so cancelImageRequests, triggered when
 * sessionChanged sees a new identity, invalidates every older queued or running load. Downloads
 * fetch raw bytes up to 12 MB, and uploads stream multipart bodies with per-file and total limits.
 * The sessions object is the lock used whenever the user id and app session id must be read
 * together.
 */
package com.alratra.portal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns its thread pools; disposeImages shuts down only the image pool and the
 * cleanup thread, after which loadImage ignores new calls.
 */
public final class ApiClient {
  /**
   * Every callback is invoked through the main-thread handler, so implementations may touch views;
   * a callback may be skipped entirely when the account changed before delivery.
   */
  public interface Callback { void success(JSONObject body); void failure(ApiException error); }
  public interface BinaryCallback { void success(byte[] bytes, String contentType); void failure(ApiException error); }
  public interface ImageCallback { void success(Bitmap image); void failure(ApiException error); }

  /**
   * A status of 0 means no usable HTTP status, as with local validation or a network failure; code
   * is the server's error code or a local one such as INVALID_PATH.
   */
  public static final class ApiException extends Exception {
    public final int status;
    public final String code;
    public ApiException(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  private final Context context;
  private final SessionStore sessions;
  /**
   * The API pool runs three threads; the constructor lets even core threads end after 30 idle
   * seconds, so an idle client holds no threads.
   */
  private final ThreadPoolExecutor io = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
  /**
   * Image loads get their own two threads so they never queue behind JSON requests, and
   * cancelImageRequests can purge this queue alone.
   */
  private final ThreadPoolExecutor imageIo = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
  /**
   * Disconnects run here so cancelImageRequests, which holds the client lock, does not wait on
   * socket teardown.
   */
  private final ExecutorService imageCleanup = Executors.newSingleThreadExecutor();
  /**
   * A concurrent set, because workers remove themselves from pool threads while
   * cancelImageRequests iterates it.
   */
  private final Set<ImageWork> images = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Each ImageWork records this value at creation; incrementing it makes every older load fail
   * current().
   */
  private final AtomicLong imageGeneration = new AtomicLong();
  /**
   * The cache uses the monotonic elapsed-realtime clock as its time source, so wall-clock changes
   * do not affect it.
   */
  private final NativeReadCache readCache = new NativeReadCache(SystemClock::elapsedRealtime);
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Serialises token refreshes so concurrent 401s lead to one refresh per rejected token rather
   * than one per request.
   */
  private final Object refreshLock = new Object();
  /**
   * Guarded by this object's monitor through the synchronized image methods.
   */
  private boolean imagesDisposed;

  public ApiClient(Context context, SessionStore sessions) {
    // Only the application context is kept, so the client does not hold a shorter-lived context;
    // it is used solely to open attachment streams.
    this.context = context.getApplicationContext();
    this.sessions = sessions;
    io.setKeepAliveTime(30, TimeUnit.SECONDS);
    io.allowCoreThreadTimeOut(true);
  }

  public void get(String path, Callback callback) { request("GET", path, null, null, callback); }
  /**
   * Only this entry point reads the cache; a plain get still stores its response, so it refreshes
   * the entry without reading it.
   */
  public void getCached(String path, Callback callback) { request("GET", path, null, null, callback, true); }
  public void post(String path, JSONObject body, Callback callback) { request("POST", path, body, null, callback); }
  public void patch(String path, JSONObject body, Callback callback) { request("PATCH", path, body, null, callback); }
  public void put(String path, JSONObject body, Callback callback) { request("PUT", path, body, null, callback); }
  public void delete(String path, JSONObject body, Callback callback) { request("DELETE", path, body, null, callback); }
  /**
   * A null attachment gives an empty map, so the request is still sent as multipart with only the
   * form fields; data must be non-null because writeMultipart iterates its keys.
   */
  public void upload(String path, JSONObject data, String fieldName, Attachment attachment, Callback callback) {
    Map<String, Attachment> single = new LinkedHashMap<>();
    if (attachment != null) single.put(fieldName, attachment);
    uploadFiles(path, data, single, callback);
  }
  public void uploadFiles(String path, JSONObject data, Map<String, Attachment> files, Callback callback) {
    // The map is copied so changes the caller makes after this returns do not reach the queued
    // request.
    request("POST", path, data, new LinkedHashMap<>(files), callback);
  }

  /**
   * Shares the three-thread API pool, so this work competes with pending requests.
   */
  public void background(Runnable work) { io.execute(work); }
  public void clearReadCache() { readCache.invalidate(); }

  /**
   * The identity is the user id and app session id joined by a newline, or empty when signed out;
   * readCache.scope reports whether it moved, and only then are image loads cancelled. Every
   * request and image load calls this first, so a switch is noticed before new work starts.
   */
  public void sessionChanged() {
    final boolean changed;
    synchronized (sessions) {
      final String identity = sessions.hasSession()
        ? sessions.userId() + "\n" + sessions.session().optString("appSessionId")
        : "";
      changed = readCache.scope(identity);
    }
    if (changed) cancelImageRequests();
  }

  /**
   * getAndIncrement returns the old counter as the cutoff; for example, with the counter at 4,
   * loads of generation 4 or lower are cancelled and later loads get 5. Cancelling a future alone
   * does not stop a blocking socket read, hence the separate disconnect.
   */
  public synchronized void cancelImageRequests() {
    final long cutoff = imageGeneration.getAndIncrement();
    for (ImageWork work : images) {
      if (work.generation > cutoff) continue;
      work.cancelled = true;
      final Future<?> future = work.future;
      if (future != null) future.cancel(true);
      final HttpsURLConnection connection = work.connection;
      if (connection != null) imageCleanup.execute(connection::disconnect);
      images.remove(work);
    }
    // Drops the cancelled futures from the pool queue so they stop occupying it.
    imageIo.purge();
  }

  /**
   * Idempotent; after this, loadImage returns without ever invoking its callback.
   */
  public synchronized void disposeImages() {
    if (imagesDisposed) return;
    imagesDisposed = true;
    cancelImageRequests();
    imageIo.shutdown();
    imageCleanup.shutdown();
  }

  /**
   * sessionChanged runs before ImageWork is created, so a load started right after an account
   * switch records the new generation and user.
   */
  public synchronized void loadImage(String location, ImageCallback callback) {
    if (imagesDisposed) return;
    sessionChanged();
    final ImageWork work = new ImageWork();
    images.add(work);
    work.future = imageIo.submit(() -> {
      try {
        if (!work.current()) return;
        // A path starting with a slash is a server resource that needs credentials; anything else
        // is an absolute URL that must pass the public-image policy.
        final boolean protectedImage = location != null && location.startsWith("/");
        // Refreshes ahead of time only when the token is close to expiry.
        if (protectedImage) refreshIfNeeded(false, "");
        Bitmap image = null;
        // Two attempts: a 401 on the first forces one token refresh and a retry, while a 401 on
        // the second is reported as IMAGE_UNAVAILABLE.
        for (int attempt = 0; attempt < 2; attempt++) {
          if (!work.current()) return;
          // The token is captured before connecting so refreshIfNeeded can tell whether another
          // worker already replaced it.
          final String usedToken = sessions.session().optString("accessToken");
          final HttpsURLConnection connection;
          if (protectedImage) connection = protectedConnection("GET", location, work.owner, work.appSession);
          else {
            if (!MobileUrlPolicy.isPublicImage(location, "app.school.example")) {
              throw new ApiException(0, "IMAGE_ORIGIN", "This school image is unavailable.");
            }
            connection = (HttpsURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            // Redirects are not followed, so the bytes can only come from the URL the policy
            // checked.
            connection.setInstanceFollowRedirects(false);
          }
          // Published so cancelImageRequests can disconnect a load that is blocked reading.
          work.connection = connection;
          // Leaving this block by break retry skips the break below and falls through to the
          // refresh; a normal finish breaks out of the loop.
          retry: {
            try {
              if (!work.current()) return;
              connection.setRequestProperty("Accept", "image/*");
              final int status = connection.getResponseCode();
              if (status == 401 && protectedImage && attempt == 0) break retry;
              if (status < 200 || status > 299) {
                throw new ApiException(status, "IMAGE_UNAVAILABLE", "This image is unavailable. Refresh the record and try again.");
              }
              final String contentType = connection.getContentType();
              if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new ApiException(0, "INVALID_IMAGE", "This school image is unavailable.");
              }
              // Bodies over 12 MB make read throw, which normalize reports as NETWORK_UNAVAILABLE.
              final byte[] bytes = read(connection.getInputStream(), 12 * 1024 * 1024);
              // Checked again so a load cancelled during the download does not spend time
              // decoding.
              if (!work.current()) return;
              image = decodeImage(bytes);
            } finally {
              work.connection = null;
              connection.disconnect();
            }
            break;
          }
          // Rejected token: refresh it once the connection is closed, then retry.
          if (!work.current()) return;
          refreshIfNeeded(true, usedToken);
        }
        // Reached only if the loop ended without producing an image.
        if (image == null) throw new ApiException(401, "SESSION_EXPIRED", "Please sign in again.");
        final Bitmap success = image;
        // current() is checked again on the main thread because cancellation can happen between
        // posting and running.
        main.post(() -> { if (work.current()) callback.success(success); });
      } catch (Exception error) {
        final ApiException failure = normalize(error);
        main.post(() -> { if (work.current()) callback.failure(failure); });
      } finally {
        // Runs on every path, including early returns, so the set keeps only live loads.
        images.remove(work);
      }
    });
    // Cancels the task just submitted if the work was marked cancelled or the generation moved
    // before submit returned.
    if (work.cancelled || work.generation != imageGeneration.get()) work.future.cancel(true);
  }

  /**
   * owner and appSession are read under the sessions lock so they describe one session.
   */
  private final class ImageWork {
    final long generation = imageGeneration.get();
    final String owner;
    final String appSession;
    volatile boolean cancelled;
    volatile Future<?> future;
    volatile HttpsURLConnection connection;
    ImageWork() { synchronized (sessions) { owner = sessions.userId(); appSession = sessions.session().optString("appSessionId"); } }
    /**
     * A load stays current only while it is not cancelled, no newer generation exists and the same
     * user and app session are signed in.
     */
    boolean current() {
      return !cancelled && generation == imageGeneration.get() && sameSession(owner, appSession);
    }
  }

  /**
   * Decodes bounds first, then halves the sample size until the longer side is at most 1024; for
   * example, 4000x3000 tries 4000, 2000 and 1000, ending at sample 4 and about 1000x750 pixels.
   */
  private static Bitmap decodeImage(byte[] bytes) throws ApiException {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    // Non-positive dimensions from the bounds pass mean the bytes are not a decodable image.
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      throw new ApiException(0, "INVALID_IMAGE", "This school image is unavailable.");
    }
    int sample = 1;
    while (Math.max(options.outWidth, options.outHeight) / sample > 1024) sample *= 2;
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample;
    final Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (image == null) throw new ApiException(0, "INVALID_IMAGE", "This school image is unavailable.");
    return image;
  }

  /**
   * A leading "/api/mobile/v1/" is stripped to its last slash, so "/api/mobile/v1/students" and
   * "/students" map to the same URL.
   */
  private URL endpoint(String path) throws Exception {
    String scopedPath = path;
    if (scopedPath != null && scopedPath.startsWith("/api/mobile/v1/")) {
      scopedPath = scopedPath.substring(14);
    }
    // Only paths rooted at a single slash with no backslash or ".." are accepted, and null fails
    // here too; the built URL is then checked again against the policy.
    if (scopedPath == null || !scopedPath.startsWith("/") || scopedPath.startsWith("//")
        || scopedPath.contains("\\") || scopedPath.contains("..")) {
      throw new ApiException(0, "INVALID_PATH", "Invalid school request.");
    }
    final URL result = new URL("https://app.school.example/api/mobile/v1" + scopedPath);
    if (!MobileUrlPolicy.isAllowed(result.toString(), "app.school.example")) {
      throw new ApiException(0, "INVALID_ORIGIN", "Invalid school server.");
    }
    return result;
  }

  /**
   * Every call gets fixed timeouts, no redirects and no caching; protectedConnection calls this
   * under the sessions lock so both credential headers come from one session.
   */
  private HttpsURLConnection connection(String method, String path, boolean auth) throws Exception {
    final HttpsURLConnection connection = (HttpsURLConnection) endpoint(path).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(25000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    if (auth) {
      final JSONObject session = sessions.session();
      connection.setRequestProperty("Authorization", "Bearer " + session.optString("accessToken"));
      connection.setRequestProperty("X-Damla-App-Session", session.optString("appSessionId"));
    }
    return connection;
  }

  /**
   * Throws SESSION_CHANGED with status 401 if the account differs from the caller's snapshot, so a
   * queued request never sends another user's token.
   */
  private HttpsURLConnection protectedConnection(
      String method, String path, String owner, String appSession) throws Exception {
    // Check the account and attach its credentials under the same lock.
    synchronized (sessions) {
      if (!sameSession(owner, appSession)) {
        throw new ApiException(401, "SESSION_CHANGED", "The signed-in account changed. Please try again.");
      }
      return connection(method, path, true);
    }
  }

  /**
   * When force is false, refreshes only if expiry is within 60 seconds; when true, refreshes
   * unless the current token already differs from usedToken.
   */
  private void refreshIfNeeded(boolean force, String usedToken) throws Exception {
    synchronized (refreshLock) {
      final JSONObject current = sessions.session();
      final String owner = sessions.userId();
      final String appSession = current.optString("appSessionId");
      if (!sessions.hasSession()) {
        throw new ApiException(401, "SESSION_EXPIRED", "Please sign in again.");
      }
      // Another request has already refreshed the token that was rejected.
      if (force && !usedToken.equals(current.optString("accessToken"))) return;
      final long expiresAt = current.optLong("expiresAt", 0);
      // Values above 100,000,000,000 are read as milliseconds, so 2,000,000,000,000 becomes
      // 2,000,000,000 seconds; a missing value is 0, which always counts as expiring.
      final long expirySeconds = expiresAt > 100_000_000_000L ? expiresAt / 1000L : expiresAt;
      final long now = System.currentTimeMillis() / 1000L;
      if (!force && expirySeconds > now + 60) return;
      // Sent without the bearer header; the refresh token travels in the body.
      final HttpsURLConnection connection = connection("POST", "/auth/refresh", false);
      try {
        writeJson(connection, Ui.json(
          "refreshToken", current.optString("refreshToken"),
          "appSessionId", current.optString("appSessionId")
        ));
        final int status = connection.getResponseCode();
        final JSONObject body = jsonBody(connection, status);
        synchronized (sessions) {
          // Never let a late refresh from an old worker write through a fast account switch.
          if (!sameSession(owner, appSession)) {
            throw new ApiException(401, "SESSION_CHANGED", "The signed-in account changed. Please try again.");
          }
          if (status < 200 || status > 299) {
            // A 401 or 403 means the refresh token was rejected, so the session and cache scope
            // are cleared; other failures keep the session.
            if (status == 401 || status == 403) {
              sessions.clear();
              readCache.scope("");
            }
            throw error(status, body);
          }
          // The stored user is kept when the response carries none.
          sessions.save(body.getJSONObject("session"),
            body.optJSONObject("user") == null ? sessions.user() : body.getJSONObject("user"));
        }
      } finally { connection.disconnect(); }
    }
  }

  private void request(String method, String path, JSONObject json,
      Map<String, Attachment> files, Callback callback) {
    request(method, path, json, files, callback, false);
  }

  /**
   * The snapshot of owner and app session taken here is compared again before sending, after the
   * refresh, before caching and before delivery.
   */
  private void request(String method, String path, JSONObject json,
      Map<String, Attachment> files, Callback callback, boolean useCache) {
    sessionChanged();
    final boolean authenticated = !path.startsWith("/auth/login")
      && !path.startsWith("/auth/refresh");
    final boolean mutation = !"GET".equals(method);
    // Mutations clear the cache before queuing and again when finished, so no GET result from
    // before the change survives it.
    if (mutation) clearReadCache();
    final String owner;
    final String appSession;
    final NativeReadCache.Read read;
    synchronized (sessions) {
      owner = sessions.userId();
      appSession = sessions.session().optString("appSessionId");
      final String identity = sessions.hasSession() ? owner + "\n" + appSession : "";
      // A cache read handle exists only for authenticated GETs.
      read = mutation || !authenticated ? null : readCache.begin(identity, path);
    }
    io.execute(() -> {
      try {
        // A queued protected request must not carry an old user's access token.
        if (authenticated && !sameSession(owner, appSession)) return;
        if (authenticated) refreshIfNeeded(false, "");
        // The account may have changed while the token was being refreshed.
        if (authenticated && !sameSession(owner, appSession)) return;
        final String cached = useCache ? readCache.get(read) : null;
        if (cached != null) {
          final JSONObject response = new JSONObject(cached);
          main.post(() -> { if (sameSession(owner, appSession)) callback.success(response); });
          return;
        }
        JSONObject success = null;
        for (int attempt = 0; attempt < 2; attempt++) {
          final String usedToken = sessions.session().optString("accessToken");
          final HttpsURLConnection connection = authenticated
            ? protectedConnection(method, path, owner, appSession)
            : connection(method, path, false);
          final int status;
          final JSONObject body;
          try {
            if (files != null) writeMultipart(connection, json, files);
            else if (json != null) writeJson(connection, json);
            status = connection.getResponseCode();
            body = jsonBody(connection, status);
          } finally { connection.disconnect(); }
          // On a second 401 there is no further refresh; the status falls through and is thrown as
          // the server's error.
          if (status == 401 && authenticated && attempt == 0) {
            refreshIfNeeded(true, usedToken);
            continue;
          }
          if (status < 200 || status > 299) throw error(status, body);
          // A slow older response must not commit over the new signed-in account.
          if (authenticated && sameSession(owner, appSession)) {
            // Stored even for plain get calls, which keeps the entry fresh for later getCached
            // calls.
            readCache.put(read, body.toString());
          }
          success = body;
          break;
        }
        // Guards against leaving the loop without a body.
        if (success == null) {
          throw new ApiException(401, "SESSION_EXPIRED", "Please sign in again.");
        }
        final JSONObject delivered = success;
        main.post(() -> {
          // Drop a response that arrives after the account changed.
          if (!authenticated || sameSession(owner, appSession)) callback.success(delivered);
        });
      } catch (Exception exception) {
        // Non-API exceptions such as timeouts or oversize bodies become status 0 errors here.
        final ApiException mapped = normalize(exception);
        main.post(() -> {
          // After sign-out an older worker may still deliver an auth error. After an
          // account switch, however, it must not dismiss the new account with a failure.
          if (!authenticated || sameSession(owner, appSession)
              || !sessions.hasSession() && mapped.status == 401) callback.failure(mapped);
        });
      } finally {
        if (mutation) clearReadCache();
      }
    });
  }

  /**
   * Compares both ids under the sessions lock so they cannot come from two different sessions.
   */
  private boolean sameSession(String owner, String appSession) {
    synchronized (sessions) {
      return owner.equals(sessions.userId())
        && appSession.equals(sessions.session().optString("appSessionId"));
    }
  }

  /**
   * Uses only the proactive refresh; a 401 here is reported instead of retried. A 401 failure is
   * still delivered after sign-out so the caller can react.
   */
  public void download(String path, BinaryCallback callback) {
    final String owner = sessions.userId();
    final String appSession = sessions.session().optString("appSessionId");
    io.execute(() -> {
      try {
        if (!sameSession(owner, appSession)) return;
        refreshIfNeeded(false, "");
        final HttpsURLConnection connection = connection("GET", path, true);
        try {
          final int status = connection.getResponseCode();
          if (status < 200 || status > 299) throw error(status, jsonBody(connection, status));
          // Bodies over 12 MB fail through read and normalize.
          final byte[] bytes = read(connection.getInputStream(), 12 * 1024 * 1024);
          final String contentType = connection.getContentType();
          // Missing content types are reported as application/octet-stream.
          main.post(() -> { if (sameSession(owner, appSession)) callback.success(bytes, contentType == null ? "application/octet-stream" : contentType); });
        } finally { connection.disconnect(); }
      } catch (Exception exception) {
        final ApiException mapped = normalize(exception);
        main.post(() -> { if (sameSession(owner, appSession) || (!sessions.hasSession() && mapped.status == 401)) callback.failure(mapped); });
      }
    });
  }

  /**
   * Paths starting with a slash go through download with credentials; other URLs must pass the
   * public-image policy, and any status other than 200 becomes FILE_UNAVAILABLE with status 0.
   */
  public void downloadMedia(String location, BinaryCallback callback) {
    if (location.startsWith("/")) {
      download(location, callback);
      return;
    }
    final String owner = sessions.userId();
    final String appSession = sessions.session().optString("appSessionId");
    io.execute(() -> {
      try {
        if (!sameSession(owner, appSession)) return;
        // A malformed URL throws here and is reported as NETWORK_UNAVAILABLE.
        final URL mediaUrl = new URL(location);
        if (!MobileUrlPolicy.isPublicImage(location, "app.school.example")) {
          throw new ApiException(0, "FILE_ORIGIN", "This school file is unavailable.");
        }
        final HttpsURLConnection connection = (HttpsURLConnection) mediaUrl.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setInstanceFollowRedirects(false);
        try {
          final int status = connection.getResponseCode();
          if (status != 200) throw new ApiException(0, "FILE_UNAVAILABLE", "This file link has expired. Refresh the record and try again.");
          final byte[] bytes = read(connection.getInputStream(), 12 * 1024 * 1024);
          final String contentType = connection.getContentType();
          main.post(() -> { if (sameSession(owner, appSession)) callback.success(bytes, contentType == null ? "application/octet-stream" : contentType); });
        } finally { connection.disconnect(); }
      } catch (Exception exception) {
        final ApiException mapped = normalize(exception);
        main.post(() -> { if (sameSession(owner, appSession)) callback.failure(mapped); });
      }
    });
  }

  /**
   * Fixed-length mode sends a Content-Length header instead of chunking, since the size is known
   * in advance.
   */
  private void writeJson(HttpsURLConnection connection, JSONObject json) throws Exception {
    final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setFixedLengthStreamingMode(bytes.length);
    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
  }

  /**
   * Writes fields, then files, and ends with the closing boundary. A JSONArray value becomes one
   * part per element under the same name, and any other value becomes one part via optString.
   * Chunked mode is used because the total size is unknown until the attachments are read.
   */
  private void writeMultipart(HttpsURLConnection connection,
      JSONObject fields, Map<String, Attachment> files) throws Exception {
    final String boundary = "Portal-" + UUID.randomUUID();
    connection.setDoOutput(true);
    connection.setChunkedStreamingMode(16 * 1024);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream output = connection.getOutputStream()) {
      final Iterator<String> names = fields.keys();
      while (names.hasNext()) {
        final String name = names.next();
        final Object value = fields.opt(name);
        final JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int index = 0; index < values.length(); index++) {
          write(output, "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"" + safe(name) + "\"\r\n\r\n"
            + values.optString(index) + "\r\n");
        }
      }
      long total = 0;
      for (Map.Entry<String, Attachment> entry : files.entrySet()) {
        final Attachment attachment = entry.getValue();
        // Null entries are skipped, which is how upload's empty map sends fields only.
        if (attachment == null) continue;
        write(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
          + safe(entry.getKey()) + "\"; filename=\"" + safe(attachment.name)
          + "\"\r\nContent-Type: " + attachment.mime + "\r\n\r\n");
        try (InputStream input = context.getContentResolver().openInputStream(attachment.uri)) {
          if (input == null) throw new ApiException(0, "FILE_UNAVAILABLE", "Choose the file again.");
          final byte[] buffer = new byte[16 * 1024];
          int read;
          long fileBytes = 0;
          while ((read = input.read(buffer)) != -1) {
            fileBytes += read;
            total += read;
            // The limits are checked before writing each chunk; for example, two 2.5 MB files pass
            // the 3 MB per-file check, but the total passes 4 MB partway through the second, which
            // aborts the upload with FILES_TOO_LARGE.
            if (fileBytes > 3L * 1024L * 1024L) throw new ApiException(0, "FILE_TOO_LARGE", "Choose a file smaller than 3 MB.");
            if (total > 4L * 1024L * 1024L) throw new ApiException(0, "FILES_TOO_LARGE", "Choose files totaling less than 4 MB.");
            output.write(buffer, 0, read);
          }
        }
        // The CRLF ends the file part before the next boundary.
        write(output, "\r\n");
      }
      write(output, "--" + boundary + "--\r\n");
    }
  }

  /**
   * Replaces CR, LF, backslash and double quote with underscores so a name cannot break out of its
   * quoted header value; for example, a"b becomes a_b.
   */
  private static String safe(String value) { return value.replaceAll("[\\r\\n\\\\\"]", "_"); }
  private static void write(OutputStream output, String text) throws Exception {
    output.write(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Statuses of 400 and above are read from the error stream, and other statuses from the normal
   * stream. Bodies are capped at 4 MB, a missing or empty body yields an empty object, and
   * unparseable text becomes INVALID_RESPONSE carrying the HTTP status.
   */
  private JSONObject jsonBody(HttpsURLConnection connection, int status) throws Exception {
    final InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (input == null) return new JSONObject();
    final byte[] bytes = read(input, 4 * 1024 * 1024);
    if (bytes.length == 0) return new JSONObject();
    try { return new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
    catch (Exception exception) {
      throw new ApiException(status, "INVALID_RESPONSE", "The school server returned an unexpected response. Please try again.");
    }
  }

  /**
   * Closes the source when done and checks the limit before each write; with a 4 MB limit, a chunk
   * that would bring the total past 4 MB throws instead of being kept.
   */
  private static byte[] read(InputStream source, int limit) throws Exception {
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > limit) throw new IllegalStateException("Response too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Uses the server's error.code and error.message when present, falling back to REQUEST_FAILED
   * and a generic message.
   */
  private ApiException error(int status, JSONObject body) {
    final JSONObject error = body.optJSONObject("error");
    return new ApiException(status,
      error == null ? "REQUEST_FAILED" : error.optString("code", "REQUEST_FAILED"),
      error == null ? "Unable to complete this request. Please try again." : error.optString("message", "Unable to complete this request."));
  }

  /**
   * Unknown hosts get their own code; every other non-API exception becomes NETWORK_UNAVAILABLE,
   * whose message warns that changes may not have been saved.
   */
  private ApiException normalize(Exception exception) {
    if (exception instanceof ApiException) return (ApiException) exception;
    if (exception instanceof UnknownHostException) {
      return new ApiException(0, "HOST_UNAVAILABLE", "The school app server is not reachable yet. Check your connection and try again.");
    }
    return new ApiException(0, "NETWORK_UNAVAILABLE", "Unable to connect. Your changes were not confirmed. Please try again.");
  }
}
