/*
 * Checks the application and MainActivity on the React host. The host is built once and loads no
 * component until the activity starts. The intake module forwards EventBridge dispatches to the JS
 * side as onIntake events until the host is destroyed. Back finishes the activity on newer SDK
 * levels but moves the task back at R.
 */
package ca.syrivel.dgvault

import android.os.Build
import ca.syrivel.intake.EventBridge
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private lateinit var app: MainApplication

  @Before
  fun setUp() {
    app = TestHost.start()
  }

  @Test
  fun applicationStartsAndBuildsItsHostLazily() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertNull(app.reactHost.component)
    // Two reads give the same instance, so the host is created once and then kept.
    assertSame(app.reactHost, app.reactHost)
  }

  @Test
  fun activityLoadsMainAndTheModuleForwardsIntakeEvents() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("main", app.reactHost.component)
    EventBridge.INSTANCE.dispatch("received", JSONObject().put("transactionId", "T-1"))
    // single() also proves the dispatch produced exactly one event.
    val (name, body) = app.reactHost.events.single()
    assertEquals("onIntake", name)
    // The dispatch name is added to the body as kind, beside the original fields.
    assertEquals("received", body!!.getString("kind"))
    assertEquals("T-1", body.getString("transactionId"))
    app.reactHost.destroy()
    // After destroy nothing forwards any more, so the count stays at one.
    EventBridge.INSTANCE.dispatch("received", JSONObject())
    assertEquals(1, app.reactHost.events.size)
  }

  @Test
  fun backFinishesAboveAndroid11AndMovesTheTaskBackBelow() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)

    // SDK_INT is a static field, so it is set by reflection. The finally block resets it,
    // otherwise later tests would run as R.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}
