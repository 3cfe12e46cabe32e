/*
 * Drives the CAVEHUNTER sketch end to end from JUnit. One shared sketch instance is launched once
 * and then held paused, so each test advances it frame by frame with step() and reads its fields
 * and drawn pixels directly. Input is faked in two ways: a direct keyReleased() call for the right
 * arrow, and a real pointer move through Robot. Because the sketch is never rebuilt, each test
 * starts from the state the earlier ones left behind, apart from what reset() restores.
 */
import static org.junit.Assert.*;

import java.awt.MouseInfo;
import java.awt.Robot;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;

/**
 * Runs the real sketch in a window; after noLoop() each step() draws one frame on the sketch's
 * own thread. The tests run in the order of their names: the jobs from launch to playing again,
 * then the rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CAVEHUNTERTest {
  /**
   * Shared by every test; job6PlayAgain relies on go still being true after job5CrashAndGameOver.
   */
  static CAVEHUNTER sketch = new CAVEHUNTER();

  @BeforeClass
  public static void launch() throws Exception {
    // runSketch waits for setup(); a thread of its own lets a failing setup() fail the tests
    new Thread(() -> PApplet.runSketch(new String[] {"CAVEHUNTER"}, sketch)).start();
    // Waits until setup() has finished and a first frame exists, so that noLoop() reaches a
    // running sketch.
    waitFor(1);
    sketch.noLoop();
    Thread.sleep(200);
    // Seeding Processing's random() makes the generated cave repeat on every run, so exact values
    // such as a score of 20 after 60 frames can be asserted.
    sketch.randomSeed(2);
  }

  static void waitFor(int frame) throws InterruptedException {
    // Gives the sketch thread ten seconds; past that the assertion fails instead of the test
    // hanging.
    long deadline = System.currentTimeMillis() + 10000;
    while (sketch.frameCount < frame) {
      assertTrue("frame " + frame + " drawn", System.currentTimeMillis() < deadline);
      Thread.sleep(1);
    }
  }

  static void step(int frames) throws InterruptedException {
    for (int i = 0; i < frames; i++) {
      // Reads the frame number before redraw(), so the wait ends only once this request has
      // produced one more frame.
      int f = sketch.frameCount;
      sketch.redraw();
      waitFor(f + 1);
    }
  }

  static void right() {
    // The key fields are set first because keyReleased() reads them; the call runs on the test
    // thread, not on the sketch thread.
    sketch.key = PApplet.CODED;
    sketch.keyCode = PApplet.RIGHT;
    sketch.keyReleased();
  }

  static void move(int x, int y) throws Exception {
    new Robot().mouseMove(x, y);
    // Polls until the pointer reads back at the target, so the next frame sees the new position.
    while (!MouseInfo.getPointerInfo().getLocation().equals(new java.awt.Point(x, y))) {
      Thread.sleep(10);
    }
  }

  /** Players that the sketch's Minim holds; close() takes a player off its list. */
  static int players() throws Exception {
    java.lang.reflect.Field sources = ddf.minim.Minim.class.getDeclaredField("sources");
    // setAccessible lets the reflective get() read the field whatever its declared access.
    sources.setAccessible(true);
    return ((java.util.List<?>) sources.get(sketch.minim)).size();
  }

  /** Pixels of about one colour (text is drawn a shade off) in a rectangle of the last frame. */
  static int count(int colour, int x, int y, int w, int h) {
    int n = 0;
    for (int i = x; i < x + w; i++) {
      for (int j = y; j < y + h; j++) {
        // XOR leaves only the bits where the two colours differ, and the mask keeps the top four
        // bits of each red, green and blue byte while ignoring alpha. For example, 0xF8F8F8
        // against white gives 0x070707, which masks to 0, so that pixel counts.
        if (((sketch.get(i, j) ^ colour) & 0xf0f0f0) == 0) {
          n++;
        }
      }
    }
    return n;
  }

  @Test
  public void job1Launch() throws Exception {
    assertNotNull(sketch.startScreen.pic);
    assertTrue(sketch.introSound.position() > 0 || sketch.introSound.isPlaying());
    step(5);
    assertTrue("prompt drawn", count(sketch.color(255), 100, 370, 600, 35) > 100);
    assertFalse(sketch.play);
    assertNull(sketch.ship);
  }

  @Test
  public void job2RightStartsRun() throws Exception {
    right();
    assertTrue(sketch.play);
    assertEquals(0, sketch.score);
    assertTrue(sketch.gameSound.isPlaying());
    step(60);
    assertEquals(20, sketch.score);
    assertEquals(-300, sketch.caveSections[0].pos, 0);
    assertTrue(sketch.sectionCount > 1);
    for (int i = 1; i < sketch.sectionCount; i++) {
      // Each section must start at the heights where the one before it ends, so the top and bottom
      // walls run without breaks.
      assertEquals(sketch.caveSections[i - 1].yo2, sketch.caveSections[i].yo1, 0);
      assertEquals(sketch.caveSections[i - 1].yu2, sketch.caveSections[i].yu1, 0);
    }
    assertTrue(sketch.obstacleCount > 0 && sketch.pointCount > 0);
    assertTrue("score drawn", count(sketch.color(0, 255, 0), 700, 5, 100, 20) > 20);
  }

  @Test
  public void job3Steer() throws Exception {
    move(600, 500);
    sketch.reset();
    move(650, 450);  // 5 sensor units right and up
    step(5);
    assertEquals(405, sketch.ship.x, 0);
    assertEquals(220, sketch.ship.y, 0);
  }

  @Test
  public void job4CollectPoint() throws Exception {
    sketch.reset();
    // A point placed 5 pixels ahead of the ship at its height, so the ship reaches it within the
    // next few frames.
    CAVEHUNTER.Point p = sketch.new Point(sketch.ship.x + 5, sketch.ship.y, 0);
    sketch.points[0] = p;
    sketch.pointCount = 1;
    int players = players();
    step(3);
    assertTrue(p.hit);
    assertEquals(p.value + 1, sketch.score);
    assertEquals("the pickup sound's player replaces the old one", players, players());
    step(3);
    assertEquals(p.value + 2, sketch.score);
  }

  @Test
  public void job5CrashAndGameOver() throws Exception {
    sketch.reset();
    // Puts the ship on the corridor edge, which makes it crash within a few frames.
    sketch.ship.y = sketch.start.y;  // corridor edge
    step(4);
    assertTrue(sketch.go);
    int score = sketch.score;
    float pos = sketch.caveSections[0].pos;
    // After game over, neither the score nor the cave position may change.
    step(6);
    assertEquals(score, sketch.score);
    assertEquals(pos, sketch.caveSections[0].pos, 0);
    assertTrue("GAME OVER drawn", count(sketch.color(255, 0, 0), 250, 190, 300, 55) > 1000);
    assertTrue("SCORE drawn", count(sketch.color(0, 255, 0), 300, 270, 200, 25) > 100);
  }

  @Test
  public void job6PlayAgain() throws Exception {
    assertTrue(sketch.go);
    right();
    assertFalse(sketch.go);
    assertEquals(0, sketch.collision);
    assertEquals(0, sketch.score);
    step(3);
    CAVEHUNTER.Ship ship = sketch.ship;
    right();
    assertSame(ship, sketch.ship);
    assertEquals(1, sketch.score);
  }

  @Test
  public void ruleCrashCauses() throws Exception {
    // wall: a section whose top wall lies below the ship
    sketch.reset();
    sketch.caveSections[0] = sketch.new CaveSection(350, 300, 400, 0);
    step(1);
    assertEquals(2, sketch.collision);
    // obstacle
    sketch.reset();
    sketch.obstacles01[0] = sketch.new Obstacle01(sketch.ship.x, sketch.ship.y, 0);
    sketch.obstacleCount = 1;
    step(1);
    // The obstacle does not end the run on the first frame, only on the second.
    assertEquals(0, sketch.collision);
    step(1);
    assertEquals(2, sketch.collision);
    // leaving the screen sideways
    sketch.reset();
    sketch.ship.x = 4;
    step(1);
    assertEquals(2, sketch.collision);
  }

  @Test
  public void ruleCaveSectionHitTest() throws Exception {
    sketch.reset();
    for (int seed = 0; seed < 40; seed++) {
      for (int wall = 0; wall < 2; wall++) {
        // Reseeding inside the wall loop gives both walls the same section.
        sketch.randomSeed(seed);
        CAVEHUNTER.CaveSection c = sketch.new CaveSection(300, 200, 260, 0);
        float top = (c.yo1 + c.yo2) / 2;
        float bottom = (c.yu1 + c.yu2) / 2;
        // Places the ship halfway across the section and, on the next line, midway between the
        // wall heights averaged over the two ends.
        sketch.ship.x = 300 + (c.x2 - 300) / 2;
        sketch.ship.y = (top + bottom) / 2;
        assertFalse(c.hitTest());
        sketch.ship.y = wall == 0 ? top - 5 : bottom + 5;
        assertTrue("seed " + seed + " wall " + wall, c.hitTest());
        sketch.ship.y = (top + bottom) / 2;
        // Once a hit has been seen, hitTest() keeps returning true even after the ship is back in
        // the middle.
        assertTrue(c.hitTest());
      }
    }
  }

  @Test
  public void ruleCaveSectionStaysOnScreen() {
    boolean top = false, bottom = false;
    for (int seed = 0; seed < 40; seed++) {
      sketch.randomSeed(seed);
      CAVEHUNTER.CaveSection c = sketch.new CaveSection(0, 10, 100, 0);
      assertTrue(c.yo2 >= 0);
      // The flags require that the clamp to the screen edge is actually reached for at least one
      // seed, not only never exceeded.
      top |= c.yo2 == 0;
      c = sketch.new CaveSection(0, 430, 440, 0);
      assertTrue(c.yu2 <= sketch.height);
      assertTrue(c.yu2 - c.yo2 >= 30 && c.yu2 - c.yo2 <= 150);
      bottom |= c.yu2 == sketch.height;
    }
    assertTrue(top && bottom);
  }

  @Test
  public void ruleSectionRingBufferWraps() throws Exception {
    sketch.reset();
    for (int i = 0; i < 25; i++) {
      // Zeroing anschlussX before each frame makes every frame add a section.
      sketch.anschlussX = 0;  // a new section every frame
      step(1);
    }
    // The count stops at 20 while the indices wrap around: the newest section, id 25, sits in slot
    // 5 (prevSectionIndex), and sectionIndex is one past it.
    assertEquals(20, sketch.sectionCount);
    assertEquals(6, sketch.sectionIndex);
    assertEquals(5, sketch.prevSectionIndex);
    assertEquals(25, sketch.caveSections[5].id);
  }
}
