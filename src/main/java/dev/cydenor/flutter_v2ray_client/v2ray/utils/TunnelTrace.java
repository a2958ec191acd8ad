package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Bounded in-memory trace of tunnel decisions; each line is timestamped, the oldest lines are
 * dropped once the limit is reached, and the whole trace can be read back with {@link #dump()}.
 */
public final class TunnelTrace {

  private static final int MAX = 300;
  private static final ArrayDeque<String> LINES = new ArrayDeque<>();
  private static final SimpleDateFormat STAMP =
      new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

  private TunnelTrace() {}

  public static synchronized void add(String line) {
    // Newlines become spaces so each entry stays one line in the newline-joined dump.
    String l = line == null ? "" : line.replace('\n', ' ').trim();
    if (l.isEmpty()) {
      return;
    }
    String stamped;
    // SimpleDateFormat keeps mutable state, so every format call holds its lock.
    synchronized (STAMP) {
      stamped = STAMP.format(new Date()) + " " + l;
    }
    LINES.addLast(stamped);
    // The ring holds at most 300 entries; the oldest are dropped first.
    while (LINES.size() > MAX) {
      LINES.removeFirst();
    }
    // Logcat gets the text without the timestamp.
    Log.i("VPN_SERVICE", l);
  }

  /**
   * Emit a single-line structured event into the trace ring ({@code EVT <json>}). Carries names /
   * stages / outcomes only; a free-text {@code detail} is shortened to 120 characters and replaced
   * by "error" if it looks like a URL.
   */
  public static void event(String name, String stage, String outcome, String detail) {
    try {
      JSONObject j = new JSONObject();
      j.put("name", name == null || name.isEmpty() ? "conn_stage" : name);
      j.put("core", "xray");
      if (stage != null && !stage.isEmpty()) j.put("stage", stage);
      if (outcome != null && !outcome.isEmpty()) j.put("outcome", outcome);
      if (detail != null && !detail.isEmpty()) {
        String d = detail.replace('\n', ' ').trim();
        // 117 characters plus "..." gives exactly 120.
        if (d.length() > 120) d = d.substring(0, 117) + "...";
        // Checked after shortening, so only a "://" within the first 117 characters matches.
        if (d.contains("://")) d = "error";
        j.put("detail", d);
      }
      add("EVT " + j.toString());
    } catch (Exception ignored) {
      // A fixed string, so the fallback can't fail the same way.
      add("EVT {\"name\":\"conn_stage\",\"outcome\":\"emit_fail\"}");
    }
  }

  public static synchronized String dump() {
    return String.join("\n", LINES);
  }
}
