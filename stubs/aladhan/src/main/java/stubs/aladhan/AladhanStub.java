/*
 * Stand-in for the AlAdhan API, which can't be reached here. A local HTTP server on 127.0.0.1
 * that answers the two calls Noor makes, GET /v1/calendar/{year}/{month} and
 * GET /v1/timings/{DD-MM-YYYY}, with prayer times computed for real by the adhan library for the
 * asked latitude, longitude, method and time zone, in AlAdhan's reply shape.
 * Start: mvn -q -f stubs/aladhan/pom.xml compile exec:java -Dexec.args=8080
 */
package stubs.aladhan;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves every /v1/ request through handle, which reads the path and query, builds the asked days
 * with day and replies in JSON. Bad input gives a 400 carrying the exception's message, and other
 * paths a 404.
 */
public final class AladhanStub {
  /** AlAdhan's method numbers, for the methods that adhan has. */
  private static final Map<Integer, CalculationMethod> METHODS = Map.of(
      1, CalculationMethod.KARACHI, 2, CalculationMethod.NORTH_AMERICA,
      3, CalculationMethod.MUSLIM_WORLD_LEAGUE, 4, CalculationMethod.UMM_AL_QURA,
      5, CalculationMethod.EGYPTIAN, 9, CalculationMethod.KUWAIT, 10, CalculationMethod.QATAR,
      11, CalculationMethod.SINGAPORE, 15, CalculationMethod.MOON_SIGHTING_COMMITTEE,
      16, CalculationMethod.DUBAI);

  private AladhanStub() {}

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/v1/", AladhanStub::handle);
    server.start();
    System.out.println("AlAdhan stand-in on http://127.0.0.1:" + port);
  }

  private static void handle(HttpExchange ex) {
    int code = 200;
    String body;
    try {
      String[] path = ex.getRequestURI().getPath().split("/");
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      Coordinates at = new Coordinates(number(q, "latitude", 90), number(q, "longitude", 180));
      // Numbers missing from METHODS, such as 0 or 7, give a 400 here, though AlAdhan accepts
      // them.
      CalculationMethod method = METHODS.get(Integer.parseInt(q.getOrDefault("method", "3")));
      if (method == null) throw new IllegalArgumentException("Invalid method");
      TimeZone tz = TimeZone.getTimeZone(q.getOrDefault("timezonestring", "UTC"));
      if (path.length == 5 && "calendar".equals(path[2])) {
        YearMonth ym = YearMonth.of(Integer.parseInt(path[3]), Integer.parseInt(path[4]));
        StringBuilder days = new StringBuilder();
        for (int d = 1; d <= ym.lengthOfMonth(); d++) {
          days.append(d > 1 ? "," : "").append(day(ym.atDay(d), at, method, tz));
        }
        body = "{\"code\":200,\"status\":\"OK\",\"data\":[" + days + "]}";
      } else if (path.length == 4 && "timings".equals(path[2])) {
        String[] dmy = path[3].split("-");
        if (dmy.length != 3) throw new IllegalArgumentException("Invalid date");
        LocalDate date = LocalDate.of(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]), Integer.parseInt(dmy[0]));
        body = "{\"code\":200,\"status\":\"OK\",\"data\":" + day(date, at, method, tz) + "}";
      } else {
        code = 404;
        body = "{\"code\":404,\"status\":\"Not Found\"}";
      }
    } catch (Exception e) {
      code = 400;
      String why = e.getMessage() == null ? "Bad Request" : e.getMessage().replace("\"", "'");
      body = "{\"code\":400,\"status\":\"" + why + "\"}";
    }
    try {
      byte[] out = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(code, out.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    } catch (Exception ignored) {
      ex.close();
    }
  }

  /** One day: its five times as "HH:mm (zone)" in tz, and its date as DD-MM-YYYY. */
  private static String day(LocalDate d, Coordinates at, CalculationMethod method, TimeZone tz) {
    // Only five timings are sent, while AlAdhan's also hold Sunrise, Sunset, Imsak and Midnight,
    // and the date has no hijri part.
    PrayerTimes t = new PrayerTimes(at, new DateComponents(d.getYear(), d.getMonthValue(), d.getDayOfMonth()),
        method.getParameters());
    SimpleDateFormat f = new SimpleDateFormat("HH:mm (z)", Locale.US);
    f.setTimeZone(tz);
    Date[] times = {t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha};
    String[] keys = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    StringBuilder timings = new StringBuilder();
    for (int i = 0; i < keys.length; i++) {
      timings.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":\"").append(f.format(times[i])).append('"');
    }
    String date = String.format(Locale.US, "%02d-%02d-%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    return "{\"timings\":{" + timings + "},\"date\":{\"gregorian\":{\"date\":\"" + date + "\"}}}";
  }

  private static double number(Map<String, String> q, String name, double limit) {
    double v;
    try { v = Double.parseDouble(q.get(name)); } catch (Exception e) { v = Double.NaN; }
    if (!(Math.abs(v) <= limit)) throw new IllegalArgumentException("Invalid " + name);
    return v;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return q;
  }
}
