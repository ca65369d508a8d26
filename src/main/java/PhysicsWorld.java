/**
 * The point-and-link world of the match (rope and rod arms). Positions are 18-bit fixed point
 * pixels (>> 18 gives pixels). A point moves only while it is active, not fixed and has a mass
 * above 0. A link is enforced while it is active or fixed, and only pulls. New points and links
 * start inactive, so the rope's spare points wait until setRopeLength switches them on.
 */
public class PhysicsWorld {
	/**
	 * Capacity is not checked by addPoint or addLink; a 129th point or link goes past the end of
	 * the arrays.
	 */
	private static final int CAPACITY = 128;
	// Simulation sub-step in ms; gravity is added once per sub-step.
	private static final int STEP = 10;
	private static final int ITERATIONS = 4;

	public int[] pointX = new int[CAPACITY];
	public int[] pointY = new int[CAPACITY];
	public boolean[] pointFixed = new boolean[CAPACITY];
	public boolean[] pointActive = new boolean[CAPACITY];
	public int pointCount;
	public boolean[] linkFixed = new boolean[CAPACITY];
	public boolean[] linkActive = new boolean[CAPACITY];
	public int[] linkStart = new int[CAPACITY];
	public int[] linkEnd = new int[CAPACITY];
	public int[] linkLength = new int[CAPACITY];
	public int linkCount;

	private int[] prevX = new int[CAPACITY];
	private int[] prevY = new int[CAPACITY];
	private int[] pointMass = new int[CAPACITY];
	private int[] linkStiffness = new int[CAPACITY];
	private int pendingTime;

	public int addPoint(int x, int y, int mass) {
		int i = pointCount++;
		setPointPosition(i, x, y);
		pointMass[i] = mass;
		pointActive[i] = false;
		return i;
	}

	public int addLink(int a, int b, int length, int stiffness) {
		int i = linkCount++;
		linkStart[i] = a;
		linkEnd[i] = b;
		linkLength[i] = length;
		linkStiffness[i] = stiffness;
		linkActive[i] = false;
		return i;
	}

	public void setPointPosition(int i, int x, int y) {
		// Setting the previous position to the new one gives the point no velocity, so a placed
		// point does not fly off.
		pointX[i] = prevX[i] = x;
		pointY[i] = prevY[i] = y;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		long dx = (long) x2 - x1;
		long dy = (long) y2 - y1;
		// Squares of 18-bit fixed point coordinates overflow int, so the sum is formed in long.
		return (int) Math.sqrt((double) (dx * dx + dy * dy));
	}

	/** Advances by ms (at most 100 per call) in 10 ms sub-steps; gravity is fp18 per sub-step. */
	public void step(int ms, int gravity) {
		// Time is capped at 100 ms, at most ten sub-steps per call; a remainder below 10 ms
		// carries into the next call.
		pendingTime = Math.min(pendingTime + ms, 100);
		while (pendingTime >= STEP) {
			pendingTime -= STEP;
			for (int i = 0; i < pointCount; i++) {
				if (movable(i)) {
					int vx = pointX[i] - prevX[i];
					int vy = pointY[i] - prevY[i];
					prevX[i] = pointX[i];
					prevY[i] = pointY[i];
					// Velocity is the last move (Verlet); keeping 255/256 of it damps, e.g. vx
					// 2560 becomes 2550 before gravity.
					pointX[i] += vx - (vx >> 8);
					pointY[i] += vy - (vy >> 8) + gravity;
				} else {
					// An unmoving point keeps no velocity, so a point switched on later starts at
					// rest.
					prevX[i] = pointX[i];
					prevY[i] = pointY[i];
				}
			}
			for (int k = 0; k < ITERATIONS; k++) {
				for (int l = 0; l < linkCount; l++) {
					if (linkActive[l] || linkFixed[l]) {
						solve(l);
					}
				}
			}
		}
	}

	private boolean movable(int i) {
		return pointActive[i] && !pointFixed[i] && pointMass[i] > 0;
	}

	// Pulls both ends toward the link length, like a line: a link shorter than its length is
	// slack and pushes nothing. The lighter end moves more.
	private void solve(int l) {
		int a = linkStart[l];
		int b = linkEnd[l];
		long ma = movable(a) ? pointMass[a] : 0;
		long mb = movable(b) ? pointMass[b] : 0;
		if (ma == 0 && mb == 0) {
			return;
		}
		long dx = (long) pointX[b] - pointX[a];
		long dy = (long) pointY[b] - pointY[a];
		long d = (long) Math.sqrt((double) (dx * dx + dy * dy));
		// A slack link returns here; with a length of 0 or more this also keeps d above 0 for the
		// divisions below.
		if (d <= linkLength[l]) {
			return;
		}
		// A stiffness of 1 << 18 removes the whole excess in one pass, 1 << 17 half of it.
		long diff = (d - linkLength[l]) * linkStiffness[l] >> 18;
		long cx = dx * diff / d;
		long cy = dy * diff / d;
		// A movable end takes the other end's share of the mass; an immovable end takes none.
		long wa = ma == 0 ? 0 : mb == 0 ? 1024 : (mb << 10) / (ma + mb);
		long wb = mb == 0 ? 0 : 1024 - wa;
		pointX[a] += (int) (cx * wa >> 10);
		pointY[a] += (int) (cy * wa >> 10);
		pointX[b] -= (int) (cx * wb >> 10);
		pointY[b] -= (int) (cy * wb >> 10);
	}
}
