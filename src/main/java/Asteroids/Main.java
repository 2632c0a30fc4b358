/*
 * A Swing frame runs a one-screen asteroid-dodging game. Arrow keys set flags, and a 16 ms timer
 * reads them in update() to turn and thrust a triangular ship while ten asteroids drift and wrap
 * around the field. When an asteroid's square bounds touch the ship's square, updates stop, the
 * best score is kept and a Restart button appears. A separate one-second timer counts survival
 * time, and paint() draws each frame into an off-screen image. startGame() must run first, because
 * it builds the asteroid list and the button that update() and paint() use.
 */
package Asteroids;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.Timer;

public class Main extends JFrame implements KeyListener {

    /**
     * The field size doubles as the wrap limit for ship and asteroids and as the anchor for
     * centred start positions and text.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    private static final int SHIP_SIZE = 20;
    private static final int ASTEROID_SIZE_MIN = 20;
    private static final int ASTEROID_SIZE_MAX = 50;
    /**
     * Pixels moved per 16 ms tick along a random heading, so every asteroid has the same speed.
     */
    private static final double ASTEROID_SPEED = 8.0;
    private static final double SHIP_SPEED = 4.0;
    /**
     * Radians turned per tick while a turn key is held.
     */
    private static final double ROTATION_SPEED = 0.1;

    private double shipX;
    private double shipY;
    private double shipAngle;
    /**
     * The key handlers set these flags and update() reads them, so holding a key keeps acting on
     * every tick; holding left and right together cancels out.
     */
    private boolean upPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean gameOver;
    private int secondsAlive;
    private int bestScore;
    private ArrayList<Asteroid> asteroids;
    private JButton restartButton;

    /**
     * Each asteroid draws a jittered eight-point polygon and collides through a plain size-by-size
     * square.
     */
    private class Asteroid {
        double x, y;
        double speedX, speedY;
        int size;
        /**
         * Drawn once per asteroid, so its shape stays fixed while it moves rather than flickering
         * each frame.
         */
        private double[] xVariations;
        private double[] yVariations;

        public Asteroid(double x, double y, double speedX, double speedY, int size) {
            this.x = x;
            this.y = y;
            this.speedX = speedX;
            this.speedY = speedY;
            this.size = size;

            Random rand = new Random();
            xVariations = new double[8];
            yVariations = new double[8];
            for (int i = 0; i < 8; i++) {
                xVariations[i] = rand.nextDouble() * 0.1;  // Variation between 0 and 0.1
                yVariations[i] = rand.nextDouble() * 0.1;
            }
        }

        /**
         * Wrapping jumps straight to the opposite edge instead of keeping the overshoot: with
         * speedX 8, x 795 becomes 803 and then 0.
         */
        public void move() {
            x += speedX;
            y += speedY;

            if (x < 0)
                x = WIDTH;
            if (x > WIDTH)
                x = 0;
            if (y < 0)
                y = HEIGHT;
            if (y > HEIGHT)
                y = 0;
        }

        public void draw(Graphics g) {
            // Base fractions plus a variation of at most 0.1 stay between 0.1 and 1.0 of size, so
            // the polygon lies inside the square that getBounds() reports.
            int[] xPoints = {(int) (x + size * (0.1 + xVariations[0])), (int) (x + size * (0.4 + xVariations[1])), (int) (x + size * (0.6 + xVariations[2])), (int) (x + size * (0.9 + xVariations[3])), (int) (x + size * (0.8 + xVariations[4])), (int) (x + size * (0.5 + xVariations[5])), (int) (x + size * (0.2 + xVariations[6])), (int) (x + size * (0.1 + xVariations[7]))};
            int[] yPoints = {(int) (y + size * (0.3 + yVariations[0])), (int) (y + size * (0.1 + yVariations[1])), (int) (y + size * (0.3 + yVariations[2])), (int) (y + size * (0.4 + yVariations[3])), (int) (y + size * (0.8 + yVariations[4])), (int) (y + size * (0.9 + yVariations[5])), (int) (y + size * (0.7 + yVariations[6])), (int) (y + size * (0.5 + yVariations[7]))};
            g.setColor(Color.RED);
            g.fillPolygon(xPoints, yPoints, xPoints.length);
        }


        public Rectangle getBounds() {
            return new Rectangle((int) x, (int) y, size, size);
        }
    }

    public void startGame() {
        setTitle("Asteroids");
        setSize(WIDTH, HEIGHT);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);
        setLocationRelativeTo(null);
        addKeyListener(this);
        // The button sits at its own bounds, and Swing paints only its rectangle, over the frame's
        // own painting.
        setLayout(null);
        // paint() does its own off-screen buffering, so Swing's buffer for this frame is switched
        // off.
        RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);

        // Integer division gives 400 and 300. With screen y growing downward, angle PI/2 points
        // the ship down the screen.
        shipX = WIDTH / 2;
        shipY = HEIGHT / 2;
        shipAngle = Math.PI / 2;
        gameOver = false;
        secondsAlive = 0;
        bestScore = 0;

        asteroids = new ArrayList<Asteroid>();
        for (int i = 0; i < 10; i++) {
            // Math.random() is below 1, so sizes run from 20 to 49: a draw of 0.99 gives (int)
            // 29.7 = 29, so 49, and 50 never occurs.
            int size = ASTEROID_SIZE_MIN + (int) (Math.random() * (ASTEROID_SIZE_MAX - ASTEROID_SIZE_MIN));
            double angle = Math.random() * 2 * Math.PI;
            double speedX = ASTEROID_SPEED * Math.cos(angle);
            double speedY = ASTEROID_SPEED * Math.sin(angle);
            asteroids.add(new Asteroid(Math.random() * WIDTH, Math.random() * HEIGHT, speedX, speedY, size));
        }

        restartButton = new JButton("Restart");
        restartButton.setBounds(WIDTH / 2 - 50, HEIGHT / 2, 100, 40);
        restartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restartGame();
            }
        });
        restartButton.setVisible(false);
        add(restartButton);

        // About 60 ticks a second. repaint() follows update() in the same tick, so the frame where
        // a collision sets gameOver is still painted with the Game Over text; after that the view
        // freezes.
        Timer timer = new Timer(16, e -> {
            if (!gameOver) {
                update();
                repaint();
            }
        });
        timer.start();

        // Counts only while playing; restartGame() resets it but not this timer, which keeps its
        // own one-second rhythm.
        Timer secondsTimer = new Timer(1000, e -> {
            if (!gameOver)
                secondsAlive++;
        });
        secondsTimer.start();

        setVisible(true);
    }

    private void update() {
        if (upPressed) {
            // The position keeps its fractions, so the ship moves the way it points; at PI/2, x
            // stays fixed and y gains 4.
            shipX += SHIP_SPEED * Math.cos(shipAngle);
            shipY += SHIP_SPEED * Math.sin(shipAngle);
            if (shipX < 0)
                shipX = WIDTH;
            if (shipX > WIDTH)
                shipX = 0;
            if (shipY < 0)
                shipY = HEIGHT;
            if (shipY > HEIGHT)
                shipY = 0;
        }

        if (leftPressed) {
            // Since y points down, lowering the angle turns the ship counter-clockwise on screen.
            // The angle is never wrapped into a range, because sin and cos accept any value.
            shipAngle -= ROTATION_SPEED;
        }
        if (rightPressed) {
            shipAngle += ROTATION_SPEED;
        }

        // The loop does not stop at the first hit, so every asteroid still moves this tick and
        // several hits only repeat the same game-over steps.
        for (Asteroid asteroid : asteroids) {
            asteroid.move();
            // The ship box is SHIP_SIZE centred on the ship: at (400, 300) it spans 390 to 410
            // across and 290 to 310 down.
            if (asteroid.getBounds().intersects(shipX - SHIP_SIZE / 2, shipY - SHIP_SIZE / 2, SHIP_SIZE, SHIP_SIZE)) {
                gameOver = true;
                // A strictly greater test means a tie leaves the best score as it was; bestScore
                // is never reset by a restart.
                if (secondsAlive > bestScore)
                    bestScore = secondsAlive;
                restartButton.setVisible(true);
            }
        }
    }
    
    /**
     * Rebuilds the round in place by reusing the same list and button, and keeps bestScore.
     */
    private void restartGame() {
        shipX = WIDTH / 2;
        shipY = HEIGHT / 2;
        shipAngle = Math.PI / 2;
        gameOver = false;
        secondsAlive = 0;
        restartButton.setVisible(false);

        asteroids.clear();
        for (int i = 0; i < 10; i++) {
            int size = ASTEROID_SIZE_MIN + (int) (Math.random() * (ASTEROID_SIZE_MAX - ASTEROID_SIZE_MIN));
            double angle = Math.random() * 2 * Math.PI;
            double speedX = ASTEROID_SPEED * Math.cos(angle);
            double speedY = ASTEROID_SPEED * Math.sin(angle);
            asteroids.add(new Asteroid(Math.random() * WIDTH, Math.random() * HEIGHT, speedX, speedY, size));
        }

        // Clicking Restart gives the button keyboard focus; taking it back lets the frame's
        // KeyListener receive the arrow keys again.
        requestFocus();
    }

    /**
     * Created lazily on the first paint at the frame's size, which cannot change afterwards
     * because the frame is not resizable.
     */
    private Image offScreenImage;
    private Graphics offScreenGraphics;

    public void paint(Graphics g) {
        if (offScreenImage == null) {
            offScreenImage = createImage(getWidth(), getHeight());
            offScreenGraphics = offScreenImage.getGraphics();
        }

        offScreenGraphics.clearRect(0, 0, getWidth(), getHeight());

        offScreenGraphics.setColor(Color.BLUE);
        // The nose sits 10 px ahead along the angle, and the two base points sit 10 px to either
        // side through the centre. At PI/2 from (400, 300) this gives (400, 310), (410, 300) and
        // (390, 300).
        int[] xPoints = {(int) (shipX + SHIP_SIZE / 2 * Math.cos(shipAngle)),
                (int) (shipX - SHIP_SIZE / 2 * Math.cos(shipAngle + Math.PI / 2)),
                (int) (shipX - SHIP_SIZE / 2 * Math.cos(shipAngle - Math.PI / 2))};
        int[] yPoints = {(int) (shipY + SHIP_SIZE / 2 * Math.sin(shipAngle)),
                (int) (shipY - SHIP_SIZE / 2 * Math.sin(shipAngle + Math.PI / 2)),
                (int) (shipY - SHIP_SIZE / 2 * Math.sin(shipAngle - Math.PI / 2))};
        offScreenGraphics.fillPolygon(xPoints, yPoints, 3);

        for (Asteroid asteroid : asteroids) {
            asteroid.draw(offScreenGraphics);
        }

        if (gameOver) {
            offScreenGraphics.setColor(Color.RED);
            offScreenGraphics.setFont(new Font("Arial", Font.BOLD, 36));
            offScreenGraphics.drawString("Game Over", WIDTH / 2 - 100, HEIGHT / 2);
        }

        offScreenGraphics.setColor(Color.BLACK);
        offScreenGraphics.setFont(new Font("Arial", Font.BOLD, 20));
        // The score text is drawn last so it sits above any asteroid passing through the top-right
        // corner.
        offScreenGraphics.drawString("Seconds Alive: " + secondsAlive, WIDTH - 200, 60);
        offScreenGraphics.drawString("Best Score: " + bestScore, WIDTH - 200, 90);

        g.drawImage(offScreenImage, 0, 0, this);
        // Drawn after the frame, so the Restart button stays on top of the game-over view.
        restartButton.repaint();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only the three arrow keys change state; any other key is ignored.
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_UP)
            upPressed = true;
        if (keyCode == KeyEvent.VK_LEFT)
            leftPressed = true;
        if (keyCode == KeyEvent.VK_RIGHT)
            rightPressed = true;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_UP)
            upPressed = false;
        if (keyCode == KeyEvent.VK_LEFT)
            leftPressed = false;
        if (keyCode == KeyEvent.VK_RIGHT)
            rightPressed = false;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Everything happens in startGame(); once it returns, the two timers and the key events drive
     * the game.
     */
    public static void main(String[] args) {
        new Main().startGame();
    }

}
