/*
 * Exercises the dhikr overlay card through Overlay's static show and hide, counting the windows
 * TestData reports. The cases cover reusing the card for a second text, recording its geometry,
 * hiding it by timer or tap, dragging it, and refusing without the overlay permission.
 */
package dev.norralia.noor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The dhikr overlay card. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Each case starts with the overlay permission granted. The last test turns it off again for
   * itself.
   */
  @Before public void allow() { ShadowSettings.setCanDrawOverlays(true); }
  /**
   * Hiding after each case keeps a card from outliving its test.
   */
  @After public void tearDown() { Overlay.hide(); }

  @Test public void secondShowSwapsTextThenReportsAndHidesItself() {
    assertTrue(Overlay.show(app, "سبحان الله"));
    ViewGroup card = (ViewGroup) TestData.windows().get(0);
    Overlay.show(app, "الحمد لله");
    // The second show changes the text of the same window instead of adding another.
    assertSame(card, TestData.windows().get(0));
    assertEquals(1, TestData.windows().size());
    assertEquals("الحمد لله", ((TextView) card.getChildAt(0)).getText().toString());
    // After 400 ms the card has saved its geometry, recording the screen among its fields.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertTrue(new Prefs(app).geom().contains("screen="));
    // About twelve more seconds pass, and the card has taken itself down.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    assertTrue(TestData.windows().isEmpty());
  }

  @Test public void dragMovesAndTapHides() {
    Overlay.show(app, "الله أكبر");
    View card = TestData.windows().get(0);
    int x = ((WindowManager.LayoutParams) card.getLayoutParams()).x;
    touch(card, MotionEvent.ACTION_DOWN, 300);
    touch(card, MotionEvent.ACTION_MOVE, 100);
    touch(card, MotionEvent.ACTION_UP, 100);
    // The finger goes down at 300 and moves to 100, a distance of 200, and the window's x grows by
    // that 200.
    assertEquals(x + 200, ((WindowManager.LayoutParams) card.getLayoutParams()).x);
    assertEquals(1, TestData.windows().size());
    // A down and up at the same spot counts as a tap and removes the card.
    touch(card, MotionEvent.ACTION_DOWN, 100);
    touch(card, MotionEvent.ACTION_UP, 100);
    assertTrue(TestData.windows().isEmpty());
  }

  @Test public void withoutPermissionShowsNothing() {
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(Overlay.show(app, "سبحان الله"));
    assertTrue(TestData.windows().isEmpty());
  }

  /**
   * Each event is stamped now at height 100, so only x changes between events.
   */
  private static void touch(View v, int action, float x) {
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100, 0));
  }
}
