/*
 * Shows one floating text card in a system overlay window and removes it on a timer or a tap. The
 * card, its text view, its window params, the window manager and the app context are held in
 * static fields that every call shares. show() checks the overlay permission, chooses the text and
 * runs build() on the main thread. If a card is already up, build() only swaps its text and
 * restarts the timer. Otherwise it builds a rounded bubble inside a padded frame and adds it near
 * the top-right, below the status bar, with drag-to-move and tap-to-hide. About 400 ms later it
 * checks where the window actually landed and records that in Prefs.
 */
package dev.norralia.noor;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/** The dhikr overlay card (gold text on an opaque card, auto-dismiss, tap-to-dismiss).
 *  Uses TYPE_APPLICATION_OVERLAY + FLAG_NOT_FOCUSABLE, so it draws only when the overlay
 *  permission is granted. */
final class Overlay {
  /**
   * Each fresh card and each text swap restarts this countdown, so a card that keeps getting new
   * text stays up 12 s after the latest update.
   */
  private static final long VIS_MS = 12000;      // auto-hide after ~12s
  private static WindowManager wm;
  /**
   * card and cardText are always set together in build and cleared together in hide or on a failed
   * add. The fast path needs both to be non-null, and the touch listener and placement check use
   * card to tell whether a card is still showing.
   */
  private static View card;
  private static android.widget.TextView cardText;   // we update THIS instead of removing+re-adding the window
  /**
   * The live params of the shown window; dragging and the placement fallback change it in place
   * and then call updateViewLayout.
   */
  private static WindowManager.LayoutParams cardLp;
  /**
   * The application context from the latest build, kept for the delayed placement check.
   */
  private static Context appCtx;
  /**
   * All view and timer work runs on the main looper. removeCallbacks can cancel the pending hide
   * only because autoHide is one shared instance.
   */
  private static final Handler ui = new Handler(Looper.getMainLooper());
  private static final Runnable autoHide = new Runnable() { @Override public void run() { hide(); } };

  private Overlay() {}

  static boolean canOverlay(Context c) {
    // Any exception from the permission check is treated as no permission.
    try { return Settings.canDrawOverlays(c); } catch (Exception e) { return false; }
  }

  /** True when the device keyguard is showing. */
  static boolean locked(Context c) {
    try {
      KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
      // A null KeyguardManager or an exception reports unlocked.
      return km != null && km.isKeyguardLocked();
    } catch (Exception e) { return false; }
  }

  /** Show the card with the given text (or the next built-in dhikr). Returns false when
   *  the overlay permission is missing. */
  static boolean show(Context c, String text) {
    // Returns false without queuing anything when the context is null or the permission is
    // missing. True means a build ran or was posted, not that the window was added: build can
    // still return early or record ADD_FAILED.
    if (c == null || !canOverlay(c)) return false;
    Context app = c.getApplicationContext();
    // A null or empty text shows the next built-in text from DhikrData.
    String t = (text == null || text.isEmpty()) ? DhikrData.next() : text;
    // Build must run on the main thread (Handler/WindowManager/View); post there when
    // called from another thread.
    if (Looper.myLooper() == Looper.getMainLooper()) build(app, t);
    else ui.post(new Runnable() { @Override public void run() { build(app, t); } });
    return true;
  }

  static void hide() {
    // Also works when no card is showing; it then only cancels the timer. card is cleared before
    // removeView, so a pending placement check or drag sees no card.
    ui.removeCallbacks(autoHide);
    View v = card;
    card = null; cardText = null;
    if (v != null && wm != null) {
      try { wm.removeView(v); } catch (Exception ignored) {}
    }
  }

  private static void build(Context c, String text) {
    // Checked again because a posted build can run after the permission was revoked.
    if (!canOverlay(c)) return;
    appCtx = c;
    // Looked up on the first build and reused by every later build, drag and hide.
    if (wm == null) wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    if (wm == null) return;

    // ---- FAST PATH: a card is already up. Just swap the text on the SAME view — no
    //      remove/re-add. Reset the auto-hide timer and return.
    if (card != null && cardText != null) {
      cardText.setText(text);
      ui.removeCallbacks(autoHide);
      ui.postDelayed(autoHide, VIS_MS);
      return;
    }
    // Otherwise make sure nothing lingers, then build fresh.
    hide();

    // The theme is read only on a fresh build, so a theme change shows on the next new card, not
    // on swapped text.
    final Prefs p = new Prefs(c);
    String theme = p.theme();
    final boolean lightTheme = Theme.isLight(Theme.index(theme));
    float dp = c.getResources().getDisplayMetrics().density;
    final int screenW = c.getResources().getDisplayMetrics().widthPixels;

    // The floating "bubble" — the dhikr text on the card's glass pill.
    final android.widget.TextView tv = new android.widget.TextView(c);
    tv.setText(text);
    tv.setTextColor(Theme.goldBright(theme));
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.3f);
    tv.setTypeface(Overlay.font(c, "amiri"));          // Amiri for the dhikr text
    tv.setGravity(Gravity.CENTER);
    // Tight text metrics so wrapped lines sit close and there's no extra vertical gap.
    tv.setIncludeFontPadding(false);
    tv.setLineSpacing(Math.round(3 * dp), 1f);
    // The bubble hugs the text width, capped at the screen width minus a margin.
    int maxW = Math.max(Math.round(45 * 4 * dp), screenW - Math.round(9 * 4 * dp));
    tv.setMaxWidth(maxW);
    int padH = Math.round(22 * dp), padV = Math.round(11 * dp);
    tv.setPadding(padH, padV, padH, padV);
    // PILL bubble: a fully rounded pill sized to its text, with a soft ring.
    GradientDrawable pill = new GradientDrawable();
    pill.setShape(GradientDrawable.RECTANGLE);
    pill.setColor(Theme.glass2(theme));              // strong card glass — readable, not see-through
    // A radius far larger than any bubble height clamps to half the height, which gives fully
    // round ends.
    pill.setCornerRadius(999 * dp);
    // Thin ring in the theme accent, a bit stronger on light themes.
    int ringW = Math.max(1, Math.round(dp));
    // On light themes the accent gets alpha round(0.26 * 255) = 66; otherwise it gets round(0.18 *
    // 255) = 46.
    int ringC = Theme.alpha(Theme.accent(theme), lightTheme ? 0.26f : 0.18f);
    pill.setStroke(ringW, ringC);
    tv.setBackground(pill);
    // Soft drop shadow.
    tv.setElevation(9 * dp);

    // Outer transparent frame with breathing room, so the bubble's ring and shadow
    // aren't clipped.
    FrameLayout frame = new FrameLayout(c);
    // The frame, not tv, is what the delayed check measures, so the 14 dp padding is part of the
    // reported size.
    // Padding on every side, with clipping off, leaves room for the elevation shadow and the ring
    // outside the text view.
    final int frameP = Math.round(14 * dp);
    frame.setPadding(frameP, frameP, frameP, frameP);
    frame.setClipChildren(false);
    frame.setClipToPadding(false);
    frame.addView(tv, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // FLAG_NOT_FOCUSABLE keeps key input with the app behind. FLAG_NOT_TOUCH_MODAL passes touches
    // outside the window through to what lies under it. Before API 26, TYPE_PHONE is used.
    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
        // WRAP_CONTENT (NOT MATCH_PARENT): the window is only as big as the pill, so it
        // doesn't block the rest of the screen.
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    // x and y are offsets from the top-right corner, 4 dp in from the side and 4 dp below the
    // status bar.
    lp.gravity = Gravity.TOP | Gravity.RIGHT;
    // Tight to the top-right corner.
    lp.x = Math.round(4 * dp);
    // Below the signal/clock strip — ask the real status-bar height (not a fixed guess).
    lp.y = statusBarHeight(c) + Math.round(4 * dp);
    cardLp = lp;

    // Tap anywhere to hide; drag to reposition.
    final int slop = android.view.ViewConfiguration.get(c).getScaledTouchSlop();
    frame.setOnTouchListener(new View.OnTouchListener() {
      private float downX, downY; private int startX, startY; private boolean moved;
      @Override public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            downX = e.getRawX(); downY = e.getRawY();
            // Returning true on ACTION_DOWN is what makes the later MOVE and UP events arrive. The
            // start offsets come from the live cardLp.
            startX = cardLp.x; startY = cardLp.y; moved = false; return true;
          case MotionEvent.ACTION_MOVE:
            float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
            // Once set, moved stays true for the whole gesture, so a drag that ends back where it
            // started does not dismiss the card.
            if (!moved && (Math.abs(dx) > slop || Math.abs(dy) > slop)) moved = true;
            if (moved && card != null && cardLp != null) {
              // Under RIGHT gravity x counts leftward from the right edge, so a drag right lowers it.
              int sx = (cardLp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? -1 : 1;
              cardLp.x = startX + sx * Math.round(dx); cardLp.y = startY + Math.round(dy);
              // A failed layout update, for example after the window was removed, is ignored and
              // the drag simply stops moving the card.
              try { wm.updateViewLayout(card, cardLp); } catch (Exception ignored) {}
            }
            return true;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // A gesture that never crossed the slop hides the card, even when it ends in
            // ACTION_CANCEL.
            if (!moved) hide();
            return true;
        }
        return false;
      }
    });

    // The references are set before addView and cleared again in the catch if the add fails.
    card = frame; cardText = tv;
    try {
      wm.addView(frame, lp);
      // Make sure the card starts fully on-screen and opaque.
      frame.setTranslationX(0f); frame.setAlpha(1f);
      ui.removeCallbacks(autoHide);
      ui.postDelayed(autoHide, VIS_MS);
      // Only a fresh card updates the last-shown time; swapping text on a card that is already up
      // does not.
      p.setLastDhikr(System.currentTimeMillis());   // when a card last showed
      // Self-report geometry so we can verify where the overlay ACTUALLY landed. After the
      // layout pass, read the frame's real screen rect. If it has no size or sits off-screen,
      // move it to top-center below the status bar and mark the report FIXED.
      ui.postDelayed(new Runnable() {
        // Set once the fallback has moved the card; the run after the move only reports.
        private boolean fixed;
        @Override public void run() {
          try {
            int[] loc = new int[2]; frame.getLocationOnScreen(loc);
            // Example: a 300x100 frame on a 1080 px wide screen counts as visible when x is
            // between 0 and 1080 - max(24, 100) = 980, and y is between 0 and screenH - max(24,
            // 33).
            int w = frame.getWidth(), h = frame.getHeight();
            int screenH = appCtx.getResources().getDisplayMetrics().heightPixels;
            boolean visible = loc[0] >= 0 && loc[1] >= 0
                && loc[0] <= (screenW - Math.max(24, w / 3))
                && loc[1] <= (screenH - Math.max(24, h / 3));
            // A zero-sized frame or one outside those bounds switches to the fallback.
            boolean fallback = fixed || (w <= 0 || h <= 0) || !visible;
            // The fallback re-centres the card horizontally just below the status bar, then
            // measures it again after the next layout pass so the report shows the new spot.
            if (fallback && !fixed && card != null && cardLp != null) {
              cardLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
              cardLp.x = 0;
              cardLp.y = statusBarHeight(appCtx) + Math.round(10 * appCtx.getResources().getDisplayMetrics().density);
              try {
                wm.updateViewLayout(card, cardLp);
                fixed = true; ui.postDelayed(this, 400); return;
              } catch (Exception e) {}
            }
            // Example report: "FIXED screen=1080x2340 view=300x100 at=390,110 x=0 y=..." The FIXED
            // prefix appears only when the fallback ran.
            String g = (fallback ? "FIXED " : "") + "screen=" + screenW + "x" + screenH
                + " view=" + w + "x" + h + " at=" + loc[0] + "," + loc[1]
                + " x=" + cardLp.x + " y=" + cardLp.y;
            new Prefs(appCtx).setGeom(g);
          } catch (Exception ignored) {}
        }
      }, 400);
    } catch (Exception e) {
      // After a failed add no timer is armed and the references are cleared, so the next show()
      // tries a fresh build. The exception's class name is saved as the geometry report.
      card = null; cardText = null;
      try { new Prefs(c).setGeom("ADD_FAILED " + e.getClass().getSimpleName()); } catch (Exception ig) {}
    }
  }

  /** The real status/notification-bar height (pixels), via the framework resource — so the
   *  overlay sits just below the signal/clock strip on every phone. Falls back to a dp guess. */
  private static int statusBarHeight(Context c) {
    try {
      // getIdentifier returns 0 when the resource is absent, which falls through to the dp
      // estimate.
      int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (id > 0) return c.getResources().getDimensionPixelSize(id);
    } catch (Exception ignored) {}
    // The estimate is 24 dp; at density 3 that is 72 px.
    return Math.round(24 * c.getResources().getDisplayMetrics().density);
  }

  /** The ذِكْر font for the given key (Reem Kufi when unknown). Falls back to default. */
  private static android.graphics.Typeface font(Context c, String key) {
    // "amiri", "plex" and "naskh" load their own asset. Any other key, and null (which becomes
    // "kufi"), loads reemkufi.
    if (key == null) key = "kufi";
    String file = "amiri".equals(key) ? "splash/amiri.ttf"
        : "plex".equals(key) ? "splash/plex.ttf"
        : "naskh".equals(key) ? "splash/naskh.ttf"
        : "splash/reemkufi.ttf";
    // The typeface is read from assets on every fresh build; a missing or unreadable file gives
    // Typeface.DEFAULT.
    try { return android.graphics.Typeface.createFromAsset(c.getAssets(), file); }
    catch (Exception e) { return android.graphics.Typeface.DEFAULT; }
  }
}
