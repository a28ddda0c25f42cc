import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs GameMidlet in MicroEmulator's windowless launcher and reaches into the classes
 * that the emulator's MIDlet class loader loaded (not the test class path's copies).
 */
final class Phone {
	/**
	 * Raw key codes, passed straight to the canvas's keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final Object canvas;

	interface Check {
		boolean ok() throws Exception;
	}

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		// A static of GameMidlet, read through the MIDlet's class loader.
		this.canvas = get(cls("GameMidlet"), "mEngine");
	}

	/**
	 * Only one MIDlet runs at a time. A new start ends the one kept here.
	 */
	private static Phone last = null;

	/** Starts a fresh MIDlet (its own class loader, so its own statics), once the last one has ended. */
	static Phone start() throws Exception {
		return start("memory");
	}

	/** Starts with the record stores kept in memory, or in files that outlive a restart ("file"). */
	static Phone start(String rms) throws Exception {
		org.microemu.log.Logger.setLocationEnabled(false);
		if (last != null) {
			last.stop();
			// The bridge must stop reporting the old MIDlet before the next launch. The sleep
			// gives its loop a little more time to wind down.
			last.waitFor(() -> MIDletBridge.getCurrentMIDlet() != last.midlet);
			Thread.sleep(300);
		}
		// Remembered so the wait below does not take the previous MIDlet for the new one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// the test maps and scripts in target/test-classes are found by the MIDlet's class loader too
		String testData = new java.io.File("target/test-classes").getAbsolutePath();
		org.microemu.app.Headless.main(new String[] { "--quiet", "--rms", rms, "--appclasspath", testData, "GameMidlet" });
		// Up to 20 s for a new GameMidlet to become current. Any other MIDlet is ignored.
		long end = System.currentTimeMillis() + 20000;
		MIDlet m;
		while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == before || !m.getClass().getName().equals("GameMidlet")) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		last = new Phone(m);
		return last;
	}

	/** Starts the MIDlet and goes through the splash (music off) to the main menu. */
	static Phone atMenu() throws Exception {
		return atMenu("memory");
	}

	static Phone atMenu(String rms) throws Exception {
		Phone p = start(rms);
		p.toMusicPrompt();
		p.press(RIGHT_SOFT);
		p.waitFor(() -> p.sceneIs("MenuScreen"));
		p.press(FIRE); // skip the menu's opening animation
		// 99 is the state the menu keeps once its animation is skipped.
		p.waitFor(() -> p.stateOf("MenuScreen") == 99);
		return p;
	}

	/** Starts a new game and waits for the hero on the first map. */
	static Phone inGame() throws Exception {
		Phone p = atMenu();
		p.press(FIRE);
		p.waitFor(() -> (Boolean) p.get(p.menu(), "introShowing"));
		p.press(RIGHT_SOFT);
		// State 10 is play on the map. The other screens use other numbers.
		p.waitFor(() -> p.sceneIs("GameScreen") && p.gameState() == 10);
		return p;
	}

	/** Skips the splash logos with the fire key up to the music question. */
	void toMusicPrompt() throws Exception {
		waitFor(() -> stateOf("SplashScreen") >= 0);
		// At most five presses, and none once state 2 is reached, so no extra FIRE answers the
		// music question.
		for (int i = 0; i < 5 && stateOf("SplashScreen") < 2; i++) {
			press(FIRE);
		}
		waitFor(() -> stateOf("SplashScreen") == 2);
	}

	/** Draws the current screen once into an off-screen image, as the display would. */
	void paint() throws Exception {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(176, 220);
		call(canvas, "paint", img.getGraphics());
	}

	/** Stands the hero at (x, y) and walks him with a key until the map is the given one. */
	void travel(int x, int y, int key, int toStage) throws Exception {
		Object hero = player();
		set(hero, "posX", x);
		set(hero, "posY", y);
		// The key stays down until the new map is playing, then two frames let it settle.
		call(canvas, "keyPressed", key);
		waitFor(() -> getInt(cls("GameScreen"), "stage") == toStage && gameState() == 10);
		call(canvas, "keyReleased", key);
		frames(2);
	}

	/** Out of the town's east exit onto the field. */
	void toField() throws Exception {
		travel(270, 140, RIGHT, 1);
	}

	/** Faces up and, with the monster held 20 px above the hero, attacks until it dies. */
	void killAbove(Object m) throws Exception {
		Object hero = player();
		press(UP);
		// Up to 40 hits. The monster is moved back above the hero before each one.
		for (int i = 0; i < 40 && getInt(m, "hp") > 0; i++) {
			set(m, "posX", getInt(hero, "posX"));
			set(m, "posY", getInt(hero, "posY") - 20);
			press(FIRE);
		}
		if (getInt(m, "hp") > 0) {
			throw new AssertionError("the monster did not die");
		}
	}

	Class<?> cls(String name) throws Exception {
		// Classes come from the MIDlet's loader. The test class path's copies have separate
		// statics.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	Object screen() throws Exception {
		return get(cls("GameScreen"), "instance");
	}

	Object menu() throws Exception {
		return get(cls("MenuScreen"), "instance");
	}

	Object player() throws Exception {
		return get(screen(), "player");
	}

	int gameState() throws Exception {
		return (Integer) get(cls("GameScreen"), "state");
	}

	boolean sceneIs(String name) throws Exception {
		Object scene = get(canvas, "currentScene");
		return scene != null && scene.getClass().getName().equals(name);
	}

	int stateOf(String screen) throws Exception {
		Object o = get(cls(screen), "instance");
		// -1 while that screen has no instance. Number covers a state field of any integer type.
		return o == null ? -1 : ((Number) get(o, "state")).intValue();
	}

	/** Reads a field, or a dotted path of fields; a Class target reads a static. */
	Object get(Object target, String path) throws Exception {
		// Each path step reads from the last value. A null part way along ends in a
		// NullPointerException.
		for (String name : path.split("\\.")) {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			Field f = field(c, name);
			target = f.get(target instanceof Class ? null : target);
		}
		return target;
	}

	int getInt(Object target, String path) throws Exception {
		return ((Number) get(target, path)).intValue();
	}

	void set(Object target, String name, Object value) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		field(c, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Walks up the superclasses so inherited private fields are found. The most derived
		// declaration wins.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}

	/** Calls a method by name and argument count; a Class target calls a static. */
	Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				// Matched by name and argument count only, so two overloads with the same count
				// are not told apart. Primitive arguments must be boxed as the exact parameter
				// type, e.g. (byte) 0.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// Exceptions thrown by the game arrive wrapped in InvocationTargetException.
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	/** Holds a key for a few frames, as a player would, then lets it go. */
	void press(int keyCode) throws Exception {
		// Three frames down and two after the release, so the game sees both the press and the
		// release.
		hold(keyCode, 3);
	}

	void hold(int keyCode, int frames) throws Exception {
		call(canvas, "keyPressed", keyCode);
		frames(frames);
		call(canvas, "keyReleased", keyCode);
		frames(2);
	}

	/** Waits until the game loop has run n more frames. */
	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final int tick = getInt(canvas, "tick");
			// It also returns once the loop has stopped or is paused, so those do not wait for the
			// 15 s timeout.
			waitFor(() -> getInt(canvas, "tick") != tick || !(Boolean) get(canvas, "running") || (Boolean) get(canvas, "paused"));
		}
	}

	void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Runs code while the game loop holds still, as between two of its frames. */
	void still(Check code) throws Exception {
		set(canvas, "paused", true);
		// The flag only holds back later frames. The sleep lets a frame already running finish
		// first.
		Thread.sleep(150);
		try {
			// The code's result is ignored.
			code.ok();
		} finally {
			set(canvas, "paused", false);
		}
	}

	/** Ends the MIDlet's game loop. */
	void stop() throws Exception {
		call(canvas, "stopLoop");
	}
}
