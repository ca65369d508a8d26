// Stand-in for the outside vendor component kept in context slot 0; it is not the real component.

/**
 * Shows one plain page when its screens (37, 38, 39, 42, 43) are entered; fire or its Back soft
 * key closes it. It offers no options and never blocks saving on its own.
 */
public class Board {
	boolean started;
	boolean locked;
	Object[] widgetState;
	private int mode;

	/** Label of its main-menu entry. */
	public String getText() {
		return "Board";
	}

	public void refresh() {
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	/** 4 would mean "news waiting" (the main-menu entry blinks); the stand-in has none. */
	public int getState() {
		return 0;
	}

	public boolean hasOption(int option) {
		return false;
	}

	/** Returns 0 while its page is up, 1 once the page is left. */
	public int update(int dt) {
		if (!started) {
			Object[] page = new Object[26];
			Widget.initState(page);
			Widget.setupLayout(page, 1, 1, 3);
			Widget.setItem(page, 0, 1, "Nothing here yet.", -1);
			((int[]) page[7])[1] = GameMidlet.BACK;
			Widget.applyStyle(page, 5);
			Widget.setBounds(page, 0, 0, GameScreen.getScreenWidth(),
					GameScreen.getCanvasHeight() - GameScreen.getLineHeight());
			// shows the soft key
			Widget.resetScroll(page);
			widgetState = page;
			started = true;
			return 0;
		}
		if (Widget.updateScroll(widgetState, dt) == null) {
			return 0;
		}
		started = false;
		widgetState = null;
		return 1;
	}
}
