/*
 * Tests the game window by running each check on the Swing event thread and reading or writing its
 * private fields by reflection. Before each test a fresh game is started and its random asteroids
 * are swapped for one counter asteroid, whose position serves as a tick clock. holdKey presses a
 * key, waits at least three ticks, releases it and reports exactly how many ticks it was down, so
 * expected positions can be computed from that count. call and run carry every step onto the event
 * thread and rethrow its failure, await polls a condition there, and tearDown disposes the window.
 */
package Asteroids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {

    /**
     * The window under test, created in setUp and disposed in tearDown; it is only touched from
     * the event thread.
     */
    private Main game;
    /**
     * Copy of the asteroids startGame made, kept because the live list is emptied right after.
     */
    private List<Object> initial;
    // An asteroid far from the ship moving 1 px a tick: its x counts the timer's ticks.
    private Object counter;

    @Before
    public void setUp() throws Throwable {
        // Running the whole setup as one event-thread step means no tick can fall between
        // startGame and clearing the list.
        run(() -> {
            game = new Main();
            game.startGame();
            // Cleared before the first tick, so that no random asteroid hits the ship.
            initial = new ArrayList<Object>(asteroids());
            asteroids().clear();
            counter = addAsteroid(0, 0, 1, 0, 20);
        });
    }

    @After
    public void tearDown() throws Throwable {
        // Disposing the window keeps one test's game and timers from running on into the next.
        run(() -> game.dispose());
    }

    @Test
    public void startOpensWindowWithShipAndAsteroids() throws Throwable {
        run(() -> {
            assertEquals("Asteroids", game.getTitle());
            assertEquals(new Dimension(800, 600), game.getSize());
            assertFalse(game.isResizable());
            assertTrue(game.isVisible());
            // The ship starts at the centre of the 800 by 600 window, pointing at PI/2.
            assertShip(400, 300, Math.PI / 2);
            assertEquals(10, initial.size());
            for (Object asteroid : initial) {
                int size = (Integer) get(asteroid, "size");
                assertTrue(size >= 20 && size <= 49);
                // Every random asteroid has speed 8, so speedX squared plus speedY squared is 64.
                assertEquals(8.0, Math.hypot((Double) get(asteroid, "speedX"), (Double) get(asteroid, "speedY")), 1e-9);
            }
            assertEquals(0, get(game, "secondsAlive"));
            assertEquals(0, get(game, "bestScore"));
            assertFalse(((JButton) get(game, "restartButton")).isVisible());
        });
    }

    @Test
    public void keysThrustAndTurnTheShipEachTick() throws Throwable {
        // Thrust moves the ship 4 px a tick along its angle; at PI/2, cos is 0 and sin is 1, so 3
        // held ticks give y = 312 and x stays 400.
        int up = holdKey(KeyEvent.VK_UP);
        run(() -> assertShip(400, 300 + 4 * up, Math.PI / 2));
        int right = holdKey(KeyEvent.VK_RIGHT);
        // Each tick with Right held adds 0.1 rad to the angle.
        double angle = Math.PI / 2 + 0.1 * right;
        run(() -> assertShip(400, 300 + 4 * up, angle));
        // Thrust at a turned angle keeps the fractions of each step.
        int turnedUp = holdKey(KeyEvent.VK_UP);
        double x = 400 + 4 * Math.cos(angle) * turnedUp;
        double y = 300 + 4 * up + 4 * Math.sin(angle) * turnedUp;
        run(() -> assertShip(x, y, angle));
        // Left takes 0.1 rad a tick back off the angle.
        int left = holdKey(KeyEvent.VK_LEFT);
        // Every key is released, and Space is not a game key: nothing moves any more.
        holdKey(KeyEvent.VK_SPACE);
        run(() -> assertShip(x, y, angle - 0.1 * left));
    }

    @Test
    public void shipAndAsteroidsWrapToTheOppositeEdge() throws Throwable {
        // angle, step along x, step along y, start on that axis, place after the first tick
        double[][] cases = {{0, 4, 0, 798, 0}, {Math.PI, -4, 0, 2, 800}, {Math.PI / 2, 0, 4, 598, 0}, {-Math.PI / 2, 0, -4, 2, 600}};
        for (double[] c : cases) {
            boolean horizontal = c[1] != 0;
            // A one-element array, so the lambda can hand back the tick at which the asteroid was
            // added.
            int[] start = new int[1];
            Object asteroid = call(() -> {
                set(game, "shipX", horizontal ? c[3] : 400);
                set(game, "shipY", horizontal ? 300 : c[3]);
                set(game, "shipAngle", c[0]);
                // The start tick is read in the same event-thread step that places the ship, so no
                // tick is missed between them.
                start[0] = ticks();
                return horizontal ? addAsteroid(c[3], 100, c[1], 0, 20) : addAsteroid(100, c[3], 0, c[2], 20);
            });
            int n = holdKey(KeyEvent.VK_UP);
            run(() -> {
                // The ship moved n ticks, the asteroid every tick since it was added.
                double ship = c[4] + (c[1] + c[2]) * (n - 1);
                // The asteroid keeps moving after the key is released, so its count comes from the
                // clock, not from n.
                double rock = c[4] + (c[1] + c[2]) * (ticks() - start[0] - 1);
                assertShip(horizontal ? ship : 400, horizontal ? 300 : ship, c[0]);
                assertEquals(horizontal ? rock : 100, (Double) get(asteroid, "x"), 1e-9);
                assertEquals(horizontal ? 100 : rock, (Double) get(asteroid, "y"), 1e-9);
                // Removed so that each case starts with only the counter asteroid beside the ship.
                asteroids().remove(asteroid);
            });
        }
    }

    @Test
    public void hitEndsTheRoundAndKeepsTheHigherBestScore() throws Throwable {
        // The ship's box is 390..410 by 290..310: an asteroid from x = 410 only touches it.
        Object rock = call(() -> {
            set(game, "secondsAlive", 7);
            set(game, "bestScore", 5);
            return addAsteroid(410, 300, 0, 0, 20);
        });
        // Three ticks with the rock only touching the ship's box must not end the round.
        waitTicks(3);
        run(() -> {
            assertFalse((Boolean) get(game, "gameOver"));
            set(rock, "x", 409.0);
        });
        awaitGameOver();
        run(() -> {
            // Seven seconds alive beats the stored 5, so the best score becomes 7.
            assertEquals(7, get(game, "bestScore"));
            assertTrue(((JButton) get(game, "restartButton")).isVisible());
            game.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP));
        });
        // Over a second with Up held while the round is over, neither the ship nor the seconds
        // count may change.
        Thread.sleep(1100);
        run(() -> {
            assertShip(400, 300, Math.PI / 2);
            assertEquals(7, get(game, "secondsAlive"));
            // A lower score at the next hit leaves the best score as it is.
            set(game, "secondsAlive", 2);
            set(game, "gameOver", false);
        });
        // The rock still overlaps the ship, so the round ends again on the next tick.
        awaitGameOver();
        run(() -> assertEquals(7, get(game, "bestScore")));
    }

    @Test
    public void secondsAliveGrowByOneEachSecond() throws Throwable {
        int start = call(() -> (Integer) get(game, "secondsAlive"));
        // Waiting for the first change lines the test up just after a one-second step, leaving it
        // at start + 1.
        await(() -> !get(game, "secondsAlive").equals(start));
        // Two more steps come at 1 s and 2 s, giving start + 3 with half a second of slack on
        // either side.
        Thread.sleep(2500);
        run(() -> assertEquals(start + 3, get(game, "secondsAlive")));
    }

    @Test
    public void restartResetsTheRoundAndKeepsTheBestScore() throws Throwable {
        run(() -> {
            set(game, "secondsAlive", 7);
            // An asteroid overlapping the ship, so the round ends on the next tick.
            addAsteroid(409, 300, 0, 0, 20);
        });
        awaitGameOver();
        run(() -> {
            JButton restart = (JButton) get(game, "restartButton");
            // validate lays out the window so the button has its bounds; x = 350 with width 100
            // centres it on x = 400.
            game.validate();
            assertEquals(new Rectangle(350, 300, 100, 40), restart.getBounds());
            set(game, "shipX", 100.0);
            set(game, "shipAngle", 1.0);
            List<Object> old = new ArrayList<Object>(asteroids());
            restart.doClick();
            assertShip(400, 300, Math.PI / 2);
            assertEquals(0, get(game, "secondsAlive"));
            assertEquals(7, get(game, "bestScore"));
            assertFalse(restart.isVisible());
            assertEquals(10, asteroids().size());
            // Restart must make 10 new asteroids, not reuse any of the old ones or the counter.
            assertTrue(Collections.disjoint(old, asteroids()));
            asteroids().clear();
            // Putting the counter back keeps ticks() working and keeps random asteroids off the
            // ship for the thrust check below.
            asteroids().add(counter);
        });
        int n = holdKey(KeyEvent.VK_UP);
        run(() -> assertShip(400, 300 + 4 * n, Math.PI / 2));
    }

    @Test
    public void paintDrawsShipAsteroidsScoresAndGameOver() throws Throwable {
        BufferedImage[] frames = new BufferedImage[2];
        run(() -> {
            addAsteroid(100, 100, 0, 0, 40);
            for (int i = 0; i < 2; i++) {
                set(game, "secondsAlive", 3 + i);
                set(game, "bestScore", 5 + i);
                set(game, "gameOver", i == 1);
                frames[i] = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
                // Frame 0 shows a running round, frame 1 a round that is over, each with different
                // scores.
                game.paint(frames[i].getGraphics());
            }
        });
        assertEquals(Color.BLUE.getRGB(), frames[0].getRGB(400, 304));
        // The asteroid of size 40 at 100,100 is filled red at 120,120.
        assertEquals(Color.RED.getRGB(), frames[0].getRGB(120, 120));
        // Rows 40..64 hold the seconds, 70..94 the best score.
        assertFalse(Arrays.equals(row(frames[0], 40), row(frames[1], 40)));
        assertFalse(Arrays.equals(row(frames[0], 70), row(frames[1], 70)));
        // The running frame has no pure red in the "Game Over" area and the ended frame has over
        // 100 such pixels.
        assertEquals(0, redPixels(frames[0]));
        assertTrue(redPixels(frames[1]) > 100);
    }

    private int holdKey(int keyCode) throws Throwable {
        int start = call(() -> {
            // The start tick is read in the same step as the press, and the count in the same step
            // as the release, so the result is exactly the ticks the key was down.
            game.keyPressed(key(KeyEvent.KEY_PRESSED, keyCode));
            return ticks();
        });
        waitTicks(3);
        return call(() -> {
            game.keyReleased(key(KeyEvent.KEY_RELEASED, keyCode));
            return ticks() - start;
        });
    }

    private KeyEvent key(int id, int keyCode) {
        // A key event from the game window with no modifiers, handed straight to the listener
        // methods rather than through the event queue.
        return new KeyEvent(game, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    private void waitTicks(int count) throws Throwable {
        int start = call(this::ticks);
        await(() -> ticks() >= start + count);
    }

    private void awaitGameOver() throws Throwable {
        await(() -> get(game, "gameOver").equals(true));
    }

    private int ticks() throws Exception {
        // The counter gains 1.0 each tick from x = 0, so its rounded x is the number of ticks
        // since setUp.
        return (int) Math.round((Double) get(counter, "x"));
    }

    private void assertShip(double x, double y, double angle) throws Exception {
        assertEquals(x, (Double) get(game, "shipX"), 1e-9);
        assertEquals(y, (Double) get(game, "shipY"), 1e-9);
        assertEquals(angle, (Double) get(game, "shipAngle"), 1e-9);
    }

    private static int[] row(BufferedImage image, int y) {
        // A 200 by 25 strip from x = 600 to 799 starting at row y, read into an array of RGB
        // values.
        return image.getRGB(600, y, 200, 25, null, 0, 200);
    }

    /** Pure red pixels where "Game Over" is written. */
    private static long redPixels(BufferedImage image) {
        // Counts pixels equal to Color.RED in the region x 300..549, y 260..299.
        return Arrays.stream(image.getRGB(300, 260, 250, 40, null, 0, 250)).filter(rgb -> rgb == Color.RED.getRGB()).count();
    }

    @SuppressWarnings("unchecked")
    private List<Object> asteroids() throws Exception {
        // The live list, so adding or removing here changes what the game moves and tests for
        // hits.
        return (List<Object>) get(game, "asteroids");
    }

    private Object addAsteroid(double x, double y, double speedX, double speedY, int size) throws Exception {
        // Asteroid is an inner class of Main, so its constructor takes the enclosing game as its
        // first argument.
        Constructor<?> constructor = Class.forName("Asteroids.Main$Asteroid").getDeclaredConstructor(
                Main.class, double.class, double.class, double.class, double.class, int.class);
        constructor.setAccessible(true);
        Object asteroid = constructor.newInstance(game, x, y, speedX, speedY, size);
        asteroids().add(asteroid);
        return asteroid;
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    /**
     * Lets run take lambdas that throw checked exceptions and return nothing.
     */
    private interface Step {
        void run() throws Exception;
    }

    private void run(Step step) throws Throwable {
        call(() -> {
            step.run();
            return null;
        });
    }

    /** Runs the step on the event thread, where the game's timers and keys run, and hands back its result. */
    private static <T> T call(Callable<T> step) throws Throwable {
        // It must not be called from the event thread itself, where task.get would wait on a task
        // queued behind the current one.
        FutureTask<T> task = new FutureTask<T>(step);
        SwingUtilities.invokeLater(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping the cause lets an assertion failure inside the step fail the test as
            // itself.
            throw e.getCause();
        }
    }

    private static void await(Callable<Boolean> condition) throws Throwable {
        // Each check runs on the event thread, every 5 ms, and the test fails once 5 seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (!call(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
