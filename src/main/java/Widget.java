/*
 * Plays keyframed sprite animations loaded from packed resources, draws bitmap or system fonts,
 * and lays out, scrolls and paints list screens whose state lives in a plain Object[] array.
 * loadFrames and loadAll parse animation resources into frame arrays. Their images go into shared,
 * reference-counted slots, either built at once or queued for processPending, which builds one
 * queued image per call. A Widget instance wraps such frames: update and seekTo move its playhead,
 * and paint draws the active part, sometimes through an offscreen buffer. Nested sub-animations
 * are kept in a shared node table. The layout half is driven in order: initState, setupLayout,
 * setItem and setTitle, setBounds (which runs layoutItems), then each tick handleKey, updateScroll
 * and paintAll. All caches, slot tables, fonts and scroll arrows are static, so every widget and
 * layout shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold playback state over shared frame arrays. The static members hold the image slots,
 * sub-animation nodes, fonts and the list-layout routines, which take their whole state as an
 * Object[] argument.
 */
public final class Widget {
	/**
	 * Each frame is an Object[7]. Slot 0 holds part durations, 1 part start times, 2 part links, 3
	 * nine ints of geometry (origin x/y, width, height, total duration, bounds x/y/w/h), 4 six
	 * keyframe tracks or null, 5 three flags (loop, absolute time, caching) and 6 the part
	 * records.
	 */
	private Object[][] frames; 
	/**
	 * Always one of the elements of frames. findFrameIndex recovers its index by comparing
	 * references, not contents.
	 */
	private Object[] currentFrame;
	/**
	 * The playhead is the start time of part partIndex plus partOffset. getElapsedTime adds the
	 * two back together.
	 */
	private int partIndex; 
	private int partOffset; 
	/**
	 * When set, time left over after a part ends is thrown away, so each new part starts at offset
	 * 0.
	 */
	private boolean dropRemainder;
	/**
	 * A value of -2 takes looping from the frame's loop flag on each reset, -1 loops forever, and
	 * a positive value plays that many times.
	 */
	private int loopMode;
	/**
	 * Counts down once per completed pass. It reaches 0 when playback is finished. A value of -1
	 * is never decremented and so never finishes.
	 */
	private int loopCounter; 
	/**
	 * Set by the static initializer. drawFrame reads a frame's caching flag only when this is
	 * true.
	 */
	private static boolean initialized;
	/**
	 * Offscreen buffers in use during the current draw. After drawing they move to spareImages,
	 * where the next draw may reuse them if they are large enough.
	 */
	private static Vector cachedImages;
	private static Vector spareImages;
	/**
	 * Serves as both the start-time array and the link array of the blank frame built for resource
	 * id -1.
	 */
	private static int[] singleZero; 
	/**
	 * Duration array of the blank frame: one part lasting Integer.MAX_VALUE, so update never moves
	 * past it.
	 */
	private static int[] maxValues; 
	/**
	 * Built on first use and then shared by every blank frame, so all of them point at the same
	 * empty part record.
	 */
	private static Object[][] blankParts;
	private static Object[][] emptyFrames;
	/**
	 * Shared zero-length layer list, given to blank parts and to parts whose resource lists no
	 * layers.
	 */
	private static int[][] emptyIndexTable; 
	/**
	 * Scratch pair used by loadAnimation to carry a slot index and the layer's flip flags into the
	 * new layer entry.
	 */
	private static int[] tmpInts; 
	private static Hashtable imageCache;
	/**
	 * Queue of deferred image builds, five ints per entry: slot index, image id, table index,
	 * transform and scale. Entries are kept sorted by image id, and processPending consumes them
	 * in that order.
	 */
	private static int[] pendingLoads;
	private static int pendingCount;
	private static int pendingIndex;
	/**
	 * Image slots, one Image record or null per index. Its parallel arrays keep a reference count,
	 * the image id (-1 marks a free slot), the colour-table index and a size key of (scale-1)<<8.
	 * All grow together by doubling.
	 */
	private static Vector slots; 
	private static short[] slotRefs; 
	private static int[] slotKeys;
	private static byte[] slotTables;
	private static short[] slotSizes;
	/**
	 * One ARGB palette per colour table, filled by loadTables. createImage indexes it with the
	 * table byte of an image layer.
	 */
	private static int[][] decodedTables;
	/**
	 * Sub-animation widgets used by type-9 layers, with a parallel reference count and resource id
	 * per index. A null entry is a free index that can be reused.
	 */
	private static Vector nodes;
	private static short[] nodeRefs;
	private static int[] nodeKeys;
	/**
	 * Templates for the scroll arrows. setupLayout duplicates them into upArrow and downArrow, so
	 * playing the arrows never moves the templates' own playheads.
	 */
	public static Widget defaultUpArrow;
	public static Widget defaultDownArrow;
	private static Widget upArrow;
	private static Widget downArrow;
	/**
	 * Vertical gap kept above the items when scroll arrows are shown. layoutItems places the up
	 * arrow in the middle of this gap.
	 */
	public static int itemGap; 
	/**
	 * Vertical gap kept below the items when scroll arrows are shown. The down arrow is centred in
	 * it.
	 */
	public static int rowGap;
	/**
	 * Fonts applied by setupLayout. A font is an Object[10] record filled by loadFont.
	 */
	public static Object[] defaultTitleFont; 
	public static Object[] defaultTextFont;
	public static Object[] defaultItemFont; 
	/**
	 * Font that wrapLines measures with. It must be set right before each call, because wrapLines
	 * clears it on exit.
	 */
	private static Object[] activeFont;
	private static int[] emptyArray;

	static {
		emptyArray = new int[0];
		// Capacity 65 with increment 65 matches the 65-entry parallel slot arrays allocated below.
		slots = new Vector(65, 65); 
		slotRefs = new short[65];
		slotKeys = new int[65];
		slotTables = new byte[65];
		slotSizes = new short[65];
		emptyFrames = new Object[0][];
		emptyIndexTable = new int[0][];
		tmpInts = new int[2];
		singleZero = new int[1];
		// Integer.MAX_VALUE as a part duration means the part never ends, so a blank frame stays
		// on its only part.
		maxValues = new int[]{Integer.MAX_VALUE};
		initialized = true;
	}

	/**
	 * Creates a widget with the given animation frames and default loop mode.
	 */
	private Widget(Object[][] frames) {
		// Loop mode -2 defers to the frame's own loop flag. Sub-animation nodes are built through
		// this constructor, so they follow their resource's setting.
		this.setFrames(frames, -2); 
	}

	/**
	 * Creates a widget with a single animation frame.
	 */
	private Widget(Object[] frame) {
		this(new Object[][]{frame}); 
	}

	/**
	 * Creates a widget with the given frames, looping or playing once.
	 */
	public Widget(Object[][] frames, boolean loop) {
		// Maps the boolean to loop mode -1 (forever) or 1 (play once).
		this.setFrames(frames, loop ? -1 : 1); 
	}

	/**
	 * Creates a widget with a single frame, looping or playing once.
	 */
	public Widget(Object[] frame, boolean loop) {
		this(new Object[][]{frame}, loop); 
	}

	/**
	 * Creates an empty widget.
	 */
	public Widget() {
	}

	/**
	 * Creates a new widget over the same frames and loop mode.
	 */
	private Widget duplicate() {
		// Gives a new playhead over the same frame arrays. The constructor it calls counts another
		// reference on every slot the frames use.
		return loopMode == -2 ? new Widget(this.frames) : new Widget(this.frames, loopMode == -1);
	}

	/**
	 * Replaces the frame data and resets to the first frame.
	 */
	private void setFrames(Object[][] frames, int loopMode) {
		// Old frames are released first, so their slot and node counts drop before the new frames
		// raise them again.
		if (this.frames != null) {
			this.releaseFrames(); 
		}

		this.frames = frames;
		int i = frames.length;

		while (--i >= 0) {
			// Adds one reference to every image slot and node used by each frame, matching the
			// decrement in releaseFrames.
			updateSlotRefs(frames[i], 1); 
		}

		// Starts on frame 0 and drops time remainders by default.
		this.setFrame(0, loopMode, true);
	}

	/**
	 * Returns the number of animation parts in the current frame.
	 */
	public final int getPartCount() {
		return getPartCountOf(this.currentFrame);
	}

	/**
	 * Returns the total duration of the current frame in ticks.
	 */
	public final int getDuration() {
		// Index 4 of the geometry is the sum of all part durations. It stays Integer.MAX_VALUE
		// when any part in the resource has zero length.
		return ((int[])this.currentFrame[3])[4];
	}

	/**
	 * Returns the elapsed time since the start of the current frame.
	 */
	private int getElapsedTime() {
		return ((int[])this.currentFrame[1])[this.partIndex] + this.partOffset;
	}

	/**
	 * Seeks to a specific time position in the animation.
	 */
	public final void seekTo(int targetTime) {
		// Dropping the remainder is switched off during the seek so leftover time carries across
		// parts. The seek then lands at the exact target time.
		this.reset(0);
		boolean dropping = this.dropRemainder;
		this.dropRemainder = false;
		this.update(targetTime);
		this.dropRemainder = dropping;
	}

	/**
	 * Advances the animation by the given tick delta.
	 */
	public final void update(int delta) {
		// Holds the duration of the part the playhead is in before the advance. When playback
		// finishes, it is also used to park the playhead at that part's last tick.
		int partDuration = getPartDuration(this.currentFrame, this.partIndex); 

		// Each pass crosses one part boundary, so a large delta can skip several parts. Example:
		// durations [3,5], offset 2, delta 4 gives offset 6, then 6-3=3 in part 1, and since 3<5
		// the loop stops.
		for (this.partOffset += delta; this.partOffset >= partDuration; partDuration = getPartDuration(this.currentFrame, this.partIndex)) {
			this.partOffset -= partDuration;

			// When `dropRemainder` is set, the remainder is dropped and each new part starts at
			// offset 0.
			if (this.dropRemainder) {
				this.partOffset = 0; 
			}

			int totalParts = getPartCountOf(this.currentFrame); 
			++this.partIndex; 

			if (this.partIndex >= totalParts) {
				// Only counted loops step down. A counter of -1 is left alone, so endless playback
				// wraps back to part 0 without ever finishing.
				if (this.loopCounter > 0) {
					--this.loopCounter; 
				}

				this.partIndex = 0;

				// On the last pass the playhead is parked on the final tick of the last part
				// instead of wrapping. Example: last part lasting 4 leaves partOffset 3, and
				// isFinished returns true.
				if (this.loopCounter == 0) {
					this.partIndex = totalParts - 1; 
					this.partOffset = partDuration - 1; 
					return;
				}
			}
		}
	}

	/**
	 * Renders the current animation frame at the given position.
	 */
	private void drawFrame(int x, int y) {
		Entity state;
		// The render state is shared by all drawing. Every change below is bracketed by save and
		// restore so the caller's tint, rotation and scale come back afterwards.
		int tint = (state = GameScreen.getRenderState()).getTint();
		int rotation = state.getRotation();
		int scaleX = state.getScaleX();
		int scaleY = state.getScaleY();
		int animTime = this.getElapsedTime(); 
		Object[] frame = this.currentFrame;
		boolean hasTracks; 

		// Track channels are 0 tint, 1 x, 2 y, 3 scale x, 4 scale y and 5 rotation. They are read
		// only when at least one channel has keys.
		if (hasTracks = hasKeyedTracks(this.currentFrame)) {
			x += hasKeyedTracks(this.currentFrame) ? interpolateTrack(this.currentFrame, 1, this.getElapsedTime(), this.isAnimating()) : 0;
			y += hasKeyedTracks(this.currentFrame) ? interpolateTrack(this.currentFrame, 2, this.getElapsedTime(), this.isAnimating()) : 0;
			boolean interpolate = this.isAnimating();
			int rotationDelta = interpolateTrack(frame, 5, animTime, interpolate);

			// The frame's tint track is used only while the render state holds the default tint
			// -8355712. An explicit tint from the caller takes priority.
			if (tint == -8355712) {
				tint = interpolateTrack(frame, 0, animTime, interpolate);
			}

			int interpScaleX = interpolateTrack(frame, 3, animTime, interpolate); 
			int interpScaleY = interpolateTrack(frame, 4, animTime, interpolate); 
			rotation += rotationDelta;
			// Scales are fixed point with 1024 as 1.0. Example: a track value of 512 times a state
			// scale of 2048, shifted right by 10, gives 1024.
			scaleX = interpScaleX * scaleX >> 10; 
			scaleY = interpScaleY * scaleY >> 10; 
		}

		// A tint whose top byte is zero draws nothing, so the method returns before touching the
		// render state.
		if ((tint & ~0xffffff) == 0) {
			return;
		}

		if (hasTracks) {
			state.save(); 
			state.setTint(tint);
			state.setRotation(rotation);
			state.setScale(scaleX, scaleY);
		}

		Object[] part = getPart(frame, this.partIndex);
		int originX = ((int[])frame[3])[0];
		int originY = ((int[])frame[3])[1];
		boolean singleImage = false; 
		int transform = 0; 
		boolean offscreen = false;
		Object[] buffer = null;

		// Any non-default tint, scale, rotation or effect, or a pixel scale above 1, means the
		// part may need drawing through an image, so its layers are examined.
		if (state.getTint() != -8355712 || state.getScaleX() != 1024 || state.getScaleY() != 1024 || state.getRotation() != 0 || state.getEffect() != 0 || state.getPixelScaleX() > 1 || state.getPixelScaleY() > 1) {
			int[][] layers;
			int layerCount = (layers = (int[][])part[0]).length; 

			if (state.getPixelScaleX() > 1 || state.getPixelScaleY() > 1) {
				offscreen = true; 
			}

			// Only layers of type 1, 5, 7 or 9 force offscreen drawing; other types are skipped by
			// continue. Setting i to layerCount stops the scan at the first such layer.
			for (int i = 0; i < layerCount; ++i) {
				int[] layer;

				switch ((layer = layers[i])[0]) {
				case 1: 
				case 5:
					// A part made of exactly one image layer is drawn straight from its slot
					// image, with the layer's flip flags as the transform. No buffer has to be
					// built.
					if (layerCount == 1) {
						singleImage = true; 
						originX = -layer[1]; 
						originY = -layer[2]; 
						buffer = getSlotImage(layer[3]); 
						int flags; 
						if (((flags = layer[4]) & 1) != 0) {
							transform = 1; 
						}

						if ((flags & 2) != 0) {
							transform |= 2; 
						}
					}
					break;
				case 7: 
				case 9: 
					break;
				default:
					continue;
				}

				offscreen = true;
				i = layerCount;
			}
		}

		// A tint other than the default can only be applied to an image, so it also forces the
		// offscreen path.
		if (tint != -8355712) {
			offscreen = true; 
		}

		// With no effects in play, the layers draw straight onto the target and nothing is
		// buffered.
		if (!offscreen) {
			renderFrame(frame, x, y, animTime); 

			if (hasTracks) {
				state.restore(); 
			}

			return;
		}

		boolean cachingEnabled; 
		if (initialized) {
			// The loader sets this flag true for every frame, so loaded frames keep one persistent
			// buffer per part.
			cachingEnabled = ((boolean[])frame[5])[2]; 
		} else {
			cachingEnabled = false; 
		}

		if (!singleImage) {
			int bufferWidth = getFrameWidth(frame);
			int bufferHeight = getFrameHeight(frame); 
			// Without per-part caching, a temporary buffer is borrowed from the spare pool and
			// returned after the draw.
			if (!cachingEnabled) {
				if (cachedImages == null) {
					cachedImages = new Vector();
					spareImages = new Vector();
				}

				boolean recycled = false;
				buffer = null;
				int i = spareImages.size();

				// reuse a spare buffer that is large enough
				while (--i >= 0) {
					// Clearing the logical size first makes getImageWidth and getImageHeight
					// report the buffer's full image size for the fit test.
					setClipSize(buffer = (Object[])spareImages.elementAt(i), 0, 0);

					if (bufferWidth <= getImageWidth(buffer) && bufferHeight <= getImageHeight(buffer)) {
						spareImages.removeElementAt(i);
						recycled = true;
						break;
					}
				}

				if (!recycled) {
					Object[] newBuffer = new Object[5];
					// New buffers get 20% headroom. Example: 50x40 requested gives a 60x48 image,
					// which the fit test can later reuse for slightly larger frames.
					createBuffer(newBuffer, bufferWidth * 12 / 10, bufferHeight * 12 / 10);
					buffer = newBuffer;
				}

				// The logical size is narrowed to the requested size, which also sets the buffer's
				// Graphics clip to it.
				if (bufferWidth != ((Image)buffer[2]).getWidth() || bufferHeight != getImageHeight(buffer)) {
					setClipSize(buffer, bufferWidth, bufferHeight);
				}

				cachedImages.addElement(buffer); 
			} else {
				if ((Object[])part[1] == null) {
					Object[] newBuffer = new Object[5];
					// The per-part buffer is sized from the parent frame's width and height and
					// kept in part[1] until clearCachedImage drops it.
					createBuffer(newBuffer, getFrameWidth((Object[])part[4]), getFrameHeight((Object[])part[4])); 
					part[1] = newBuffer;
				}

				buffer = (Object[])part[1];
			}

			boolean upToDate = false;
			// Parts that contain sub-animations are always redrawn, because their contents change
			// with time. Other parts ask the render state whether the buffer is already current.
			if (!hasSubObject(part)) {
				upToDate = state.isCached(buffer);
			}

			if (!upToDate) {
				// Renders into the buffer with the transform reset but the render flags kept. The
				// frame origin becomes the buffer's top-left corner, and the outer transform is
				// applied once, when the buffer is blitted.
				state.save(); 
				int renderFlags = state.getRenderFlags();
				state.resetTransform(); 
				state.setRenderFlags(renderFlags);
				state.setTarget(buffer, bufferWidth, bufferHeight); 
				state.setOrigin(0, 0); 
				state.clear(buffer);
				renderFrame(frame, originX, originY, animTime); 
				state.restore(); 
			}
		}

		int lastOriginX = state.getOriginX();
		int lastOriginY = state.getOriginY();
		state.setOrigin(x, y);
		// Subtracting the origin puts the buffer's corner back where the frame's origin point
		// falls at x,y.
		state.drawImage(buffer, -originX, -originY, transform, Graphics.TOP | Graphics.LEFT);
		state.setOrigin(lastOriginX, lastOriginY);
		// The borrowed buffer goes back to the spare pool, where a later draw can reuse it.
		if (!cachingEnabled && !singleImage) {
			cachedImages.removeElement(buffer);
			spareImages.addElement(buffer);
		}

		if (hasTracks) {
			state.restore(); 
		}
	}

	/**
	 * Binds the given Graphics to the shared render state, then draws at x,y in the current
	 * state's transform.
	 */
	public final void paint(Graphics g, int x, int y) { 
		GameScreen.getRenderState().setGraphics(g); 
		this.drawFrame(x, y); 
	}

	/**
	 * Sets the current frame by index.
	 */
	public final void setFrame(int index, int loopMode, boolean dropRemainder) {
		// Switching frame also restarts playback at part 0 with a fresh loop counter.
		this.currentFrame = this.frames[index]; 
		this.loopMode = loopMode; 
		this.dropRemainder = dropRemainder;
		this.reset(0); 
	}

	/**
	 * Compares references against frames. The result is the position of currentFrame, as set by
	 * setFrame.
	 */
	private int findFrameIndex() { 
		int i = 0;

		while (this.currentFrame != this.frames[i]) { 
			++i; 
		}

		return i; 
	}

	/**
	 * Returns the total number of animation frames.
	 */
	public final int getFrameCount() {
		return this.frames.length;
	}

	/**
	 * Resets the animation to the given part.
	 */
	public final void reset(int startPart) {
		this.partIndex = startPart; 
		this.loopCounter = this.loopMode; 
		// For mode -2 the counter comes from the frame's loop flag: -1 loops forever, otherwise 1
		// plays once.
		if (this.loopMode == -2) {
			this.loopCounter = 1; 
			if (((boolean[])this.currentFrame[5])[0]) {
				this.loopCounter = -1; 
			}
		}

		this.partOffset = 0; 
	}

	/**
	 * Returns true if the animation has finished playing.
	 */
	public final boolean isFinished() { 
		return this.loopCounter == 0; 
	}

	/**
	 * Reads the bounds width of the current frame, which defaults to the frame width when the
	 * resource gives no separate bounds.
	 */
	public final int getBoundsWidth() { 
		return getBoundsWidth(this.currentFrame); 
	}

	public final int getBoundsHeight() { 
		return getBoundsHeight(this.currentFrame); 
	}

	/**
	 * Reads the width value stored in the active part's record by loadAnimation.
	 */
	public final int getFramePartWidth() {
		return ((int[])getPart(this.currentFrame, this.partIndex)[3])[0];
	}

	/**
	 * Releases all frame data and unreferenced images.
	 */
	public final void releaseFrames() {
		if (this.frames == null) { 
			return;
		}

		int i = this.frames.length;
		while (--i >= 0) { 
			Object[] frame;
			// Drops every part buffer, then lowers the reference counts of all slots and nodes
			// used by the frame.
			int j = ((Object[][])(frame = this.frames[i])[6]).length; 
			while (--j >= 0) { 
				clearCachedImage(((Object[][])frame[6])[j]);
			}

			updateSlotRefs(frame, -1);
		}

		// Frees slots that no longer have references and whose image is built. Key -1 lets
		// findSlot hand them out again. Slots still waiting in the pending queue keep their key.
		int slot = slots.size();

		while (--slot >= 0) { 
			if (slotRefs[slot] == 0 && getSlotImage(slot) != null) {
				slots.setElementAt(null, slot); 
				slotKeys[slot] = -1; 
			}
		}

		this.frames = null; 
	}

	/**
	 * Releases only the cached images belonging to the current frame.
	 */
	public final void releaseParts() {
		if (this.currentFrame == null) { 
			return;
		}

		// Only the part buffers are dropped. Frames and slot counts stay as they are, so the next
		// draw rebuilds the buffers.
		for (int i = 0; i < getPartCountOf(this.currentFrame); ++i) { 
			clearCachedImage(getPart(this.currentFrame, i));
		}
	}

	public static void setRotation(int rotation) { 
		// Sets the rotation on the shared render state, so it applies to whatever is drawn next,
		// not only to widgets.
		GameScreen.getRenderState().setRotation(rotation); 
	}

	/**
	 * Returns true unless the animation is on the last part of its last loop.
	 */
	private boolean isAnimating() {
		// Also false on the last part of a play-once pass. interpolateTrack then holds the final
		// key instead of blending toward key 0.
		if (this.loopCounter == 0 || this.loopCounter == 1 && this.partIndex == getPartCountOf(this.currentFrame) - 1) {
			return false;
		} else {
			return true;
		}
	}

	private static int getFrameWidth(Object[] frame) {
		return ((int[])frame[3])[2]; 
	}

	private static int getFrameHeight(Object[] frame) {
		return ((int[])frame[3])[3];
	}

	/**
	 * Bounds start as copies of the origin and size and are overwritten only when the resource
	 * carries bounds.
	 */
	private static int getBoundsX(Object[] frame) {
		return ((int[])frame[3])[5]; 
	}

	private static int getBoundsY(Object[] frame) {
		return ((int[])frame[3])[6]; 
	}

	private static int getBoundsWidth(Object[] frame) {
		return ((int[])frame[3])[7]; 
	}

	private static int getBoundsHeight(Object[] frame) {
		return ((int[])frame[3])[8]; 
	}

	private static int getPartCountOf(Object[] frame) {
		return ((Object[][])frame[6]).length;
	}

	/**
	 * Zero-length parts were stored as Integer.MAX_VALUE, so the playhead never leaves them.
	 */
	private static int getPartDuration(Object[] frame, int index) {
		return ((int[])frame[0])[index]; 
	}

	/**
	 * Draws the layers of the part active at the given time.
	 */
	private static void renderFrame(Object[] frame, int x, int y, int time) {
		// Finds the last part whose start time is at or before time. Example: starts [0,3,8] and
		// time 5 give part 1.
		int partIndex = ((int[])frame[0]).length;

		while (--partIndex >= 0) {
			if (time >= ((int[])frame[1])[partIndex]) {
				break;
			}
		}

		// Unless the frame's absolute-time flag is set, time becomes relative to the part start.
		// Sub-animations then seek from the part's own beginning.
		if (!((boolean[])frame[5])[1]) {
			time -= ((int[])frame[1])[partIndex];
		}

		Object[] part = ((Object[][])frame[6])[partIndex];
		Entity state;
		int lastOriginX = (state = GameScreen.getRenderState()).getOriginX();
		int lastOriginY = state.getOriginY(); 
		// Layer coordinates are relative to x,y. The previous origin is put back after the loop.
		state.setOrigin(x, y);
		int layerCount = ((int[][])part[0]).length;
		for (int i = 0; i < layerCount; i++) {
			int type;
			int[] layer; 
			if ((type = (layer = ((int[][])part[0])[i])[0]) == 1) {
				Object[] image = getSlotImage(layer[3]);
				int flags = layer[4]; 
				int transform = 0;

				// Flag bit 1 and flag bit 2 of the layer become transform bits 1 and 2 for
				// drawImage. Setting both gives 3.
				if ((flags & 1) != 0) {
					transform = 1;
				}

				if ((flags & 2) != 0) {
					transform |= 2;
				}

				state.drawImage(image, layer[1], layer[2], transform, Graphics.TOP | Graphics.LEFT);
			} else if (type == 9) {
				int nodeX = layer[1] + x;
				int nodeY = layer[2] + y;
				Widget node;
				Object[] nodeFrame = (node = getNode(layer[4])).currentFrame;

				// The node is drawn only when its bounds box, placed at nodeX,nodeY, overlaps the
				// current clip rectangle.
				if (nodeX - getBoundsX(nodeFrame) + getBoundsWidth(nodeFrame) > state.getClipX() && nodeY - getBoundsY(nodeFrame) + getBoundsHeight(nodeFrame) > state.getClipY() && nodeX - getBoundsX(nodeFrame) < state.getClipX() + state.getClipWidth() && nodeY - getBoundsY(nodeFrame) < state.getClipY() + state.getClipHeight()) {
					// The shared node is restarted and seeked to this part's time, so every use of
					// the same node draws the frame matching its parent.
					node.setFrame(0, -2, false);
					node.seekTo(time);
					node.drawFrame(nodeX, nodeY); 
				}
			} else {
				// Layers of other types only set the colour. Only type 2 also fills its rectangle,
				// with its x, y, width and height.
				state.setColor(layer[1]); 
				if (type == 2) { 
					state.fillRect(layer[2], layer[3], layer[4], layer[5]);
				}
			}
		}

		state.setOrigin(lastOriginX, lastOriginY);
	}

	private static Object[] getPart(Object[] frame, int index) {
		return ((Object[][])frame[6])[index];
	}

	/**
	 * A link byte of 255 means the part has its own data. Single-part frames never link, so the
	 * link table is not read for them.
	 */
	private static boolean hasLinkedPart(Object[] frame, int index) {
		return ((Object[][])frame[6]).length > 1 && ((int[])frame[2])[index] != 255;
	}

	/**
	 * Track slots are 0 key values, 1 key times, 2 key modes, and 3 the channel with the frame's
	 * total duration. A mode of 1 holds the value, 0 blends linearly, and any other mode yields
	 * -1.
	 */
	private static int interpolateTrack(Object[] frame, int channel, int time, boolean interpolate) {
		Object[] track = ((Object[][])frame[4])[channel];

		// Tracks without keys give neutral values: the default tint on channel 0, 1024 (scale 1.0)
		// on channels 3 and 4, and 0 for offsets and rotation.
		if (((int[])track[1]).length == 0) { 
			if (((int[])track[3])[0] == 0) { 
				return -8355712; 
			}

			return ((int[])track[3])[0] != 3 && ((int[])track[3])[0] != 4 ? 0 : 1024; 
		}

		int segCount = ((int[])track[1]).length; 
		int key = -1; 

		// Picks the last key whose time is at or before time, scanning from the end.
		while (--segCount >= 0) { 
			if (time >= ((int[])track[1])[segCount]) { 
				key = segCount; 
				break; 
			}
		}

		if (((int[])track[2])[key] == 1) { 
			return ((int[])track[0])[key]; 
		} else { 
			time -= ((int[])track[1])[key];
			int nextKey = key + 1; 
			int duration;
			// After the last key, the value blends back toward key 0 across the time left before
			// the frame's total duration. On a final pass the last value is held instead.
			if (nextKey == ((int[])track[1]).length) { 
				if (!interpolate) { 
					return ((int[])track[0])[key]; 
				}

				nextKey = 0; 
				duration = ((int[])track[3])[1] - ((int[])track[1])[key]; 
			} else { 
				duration = ((int[])track[1])[nextKey] - ((int[])track[1])[key]; 
			}

			if (((int[])track[2])[key] == 0) { 
				if (((int[])track[3])[0] == 0) { 
					int color1 = ((int[])track[0])[key]; 
					int color2 = ((int[])track[0])[nextKey]; 
					// Colours blend per channel. The green term is masked to its byte after the
					// blend, because its range is already shifted left by 8. Example:
					// lerp(0,100,3,10)=30 for each channel.
					return lerp(color1 >>> 24, color2 >>> 24, time, duration) << 24 | lerp(color1 >> 16 & 255, color2 >> 16 & 255, time, duration) << 16 | lerp(color1 & '\uff00', color2 & '\uff00', time, duration) & '\uff00' | lerp(color1 & 255, color2 & 255, time, duration);
				} else { 
					// Other channels blend as plain integers. Example: keys 10 and 20 half way
					// through give 15.
					return lerp(((int[])track[0])[key], ((int[])track[0])[nextKey], time, duration); 
				}
			} else { 
				return -1; 
			}
		}
	}

	private static boolean hasKeyedTracks(Object[] frame) {
		if ((Object[][])frame[4] != null) { 
			// Checks all six channels and stops at the first one with keys.
			int i = 6; 
			while (--i >= 0) { 
				if (((int[])((Object[][])frame[4])[i][1]).length > 0) { 
					return true; 
				}
			}
		}

		return false; 
	}

	private static void initPart(Object[] part, boolean blank, Object[] parentFrame) {
		// A part record has slots 0 layers, 1 cached buffer, 2 boxes, 3 a one-int width holder and
		// 4 the parent frame. Blank parts get the shared empty arrays.
		part[3] = new int[1]; 
		if (blank) { 
			part[2] = emptyFrames; 
			part[0] = emptyIndexTable; 
		}

		// The parent frame is what drawFrame uses to size this part's persistent buffer.
		part[4] = parentFrame; 
	}

	/**
	 * Type 9 marks a nested sub-animation layer. Parts holding one are redrawn on every frame.
	 */
	private static boolean hasSubObject(Object[] part) {
		int[][] layers;
		int i = (layers = (int[][])part[0]).length; 

		while (--i >= 0) { 
			if (layers[i][0] == 9) { 
				return true; 
			}
		}

		return false; 
	}

	private static void clearCachedImage(Object[] part) {
		if ((Object[])part[1] != null) { 
			part[1] = null; 
		}
	}

	/**
	 * Loads and decodes the palette table resource into memory.
	 */
	public static void loadTables() {
		byte[] tableHeader;
		// The header resource is a list of 4-byte table resource ids, so the byte length divided
		// by 4 gives the table count.
		int tableCount = (tableHeader = GameScreen.getResourceBytes(917504)).length >> 2;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(tableHeader));
		decodedTables = new int[tableCount][]; 

		for (int i = 0; i < tableCount; ++i) {
			try {
				int tableResID = in.readInt();
				byte[] tableData; 
				// Each table is a packed run of 3-byte RGB entries.
				int entryCount = (tableData = GameScreen.getResourceBytes(tableResID)).length / 3;
				decodedTables[i] = new int[entryCount];
				ByteArrayInputStream bais = new ByteArrayInputStream(tableData);

				for (int j = 0; j < entryCount; ++j) { 
					int r = bais.read();
					int g = bais.read();
					int b = bais.read();
					// Packs an opaque ARGB value. Example: bytes 0x12,0x34,0x56 give 0xFF123456.
					decodedTables[i][j] = r << 16 | g << 8 | b | -16777216;
				}

				// Entry 0 is forced to 0, a fully transparent pixel, whatever the resource stores
				// there.
				decodedTables[i][0] = 0; 
			} catch (IOException e) {
			}
		}
	}

	private static Object[] loadAnimation(int id, boolean immediate) {
		if (!immediate) { 
			// Starting a deferred load rewinds the pending cursor, so processPending begins at the
			// first queued entry.
			pendingIndex = 0; 
		}

		Object[] result = null; 

		try {
			Object[] frame = new Object[7]; 
			// Defaults before parsing: total duration is infinite and per-part buffer caching is
			// on.
			frame[3] = new int[9]; 
			frame[5] = new boolean[3]; 
			((int[])frame[3])[4] = Integer.MAX_VALUE; 
			((boolean[])frame[5])[2] = true; 
			// Resource id -1 yields a blank frame: one empty, never-ending part shared with all
			// other blank frames.
			if (id == -1) { 
				if (blankParts == null) { 
					blankParts = new Object[1][]; 
					Object[] blankPart = new Object[5];
					initPart(blankPart, true, frame); 
					blankParts[0] = blankPart;
				}

				frame[6] = blankParts; 
				frame[0] = maxValues; 
				frame[2] = singleZero; 
				frame[1] = singleZero; 
			} else { 
				if (!immediate) { 
					pendingIndex = 0; 
				}

				DataInputStream in;
				int header = (in = GameScreen.openStream(id)).read();
				// Header bit 0 clear means coordinates are stored as bytes, not shorts. Bit 1
				// clear means durations are bytes.
				boolean byteCoords = (header & 1) == 0;
				boolean byteDurations = (header & 2) == 0; 
				int totalParts = in.read(); 
				frame[0] = new int[totalParts]; 
				frame[1] = new int[totalParts]; 
				// The link table exists only for multi-part frames. hasLinkedPart checks the part
				// count before reading it.
				if (totalParts > 1) { 
					frame[2] = new int[totalParts]; 
				}

				frame[6] = new Object[totalParts][]; 
				((boolean[])frame[5])[0] = in.read() == 1; 
				((boolean[])frame[5])[1] = in.read() == 1; 
				if (byteCoords) { 
					((int[])frame[3])[0] = in.readByte(); 
					((int[])frame[3])[1] = in.readByte(); 
					((int[])frame[3])[2] = in.read(); 
					((int[])frame[3])[3] = in.read(); 
				} else { 
					((int[])frame[3])[0] = in.readShort(); 
					((int[])frame[3])[1] = in.readShort(); 
					((int[])frame[3])[2] = in.readShort(); 
					((int[])frame[3])[3] = in.readShort(); 
				}

				// One header byte is read and discarded to keep the stream aligned.
				in.read();

				// First pass over the link bytes: part records are allocated only for parts with
				// their own data. Linked entries are filled in after the whole stream is read.
				for (int partIdx = 0; partIdx < totalParts; ++partIdx) { 
					int link = in.read(); 
					if (totalParts > 1) {
						((int[])frame[2])[partIdx] = link; 
					}

					if (!hasLinkedPart(frame, partIdx)) { 
						Object[][] partArr = (Object[][])frame[6];
						Object[] part = new Object[5]; 
						initPart(part, false, frame);
						partArr[partIdx] = part;
					}
				}

				boolean unbounded = false;
				int timelineTotal = 0; 

				// Start times accumulate from the durations. Example: durations 3,5,4 give starts
				// 0,3,8 and a total of 12.
				for (int partIdx = 0; partIdx < totalParts; ++partIdx) { 
					int duration;
					if (byteDurations) { 
						duration = in.read();
					} else {
						duration = in.readShort() & '\uffff'; 
					}

					// A stored duration of 0 becomes Integer.MAX_VALUE, a part that never ends,
					// and the frame's total duration then stays infinite.
					if (duration == 0) { 
						duration = Integer.MAX_VALUE;
						unbounded = true; 
					}

					((int[])frame[0])[partIdx] = duration;
					((int[])frame[1])[partIdx] = timelineTotal; 
					timelineTotal += duration; 
				}

				if (!unbounded) { 
					((int[])frame[3])[4] = ((int[])frame[1])[totalParts - 1] + ((int[])frame[0])[totalParts - 1];
				}

				// A bounds flag also means a six-track keyframe block follows. Without it,
				// frame[4] stays null and hasKeyedTracks reports false.
				boolean hasBounds = in.read() == 1; 
				((int[])frame[3])[5] = ((int[])frame[3])[0];
				((int[])frame[3])[6] = ((int[])frame[3])[1];
				((int[])frame[3])[7] = ((int[])frame[3])[2];
				((int[])frame[3])[8] = ((int[])frame[3])[3];

				if (hasBounds) {
					if (byteCoords) {
						((int[])frame[3])[5] = in.readByte();
						((int[])frame[3])[6] = in.readByte();
						((int[])frame[3])[7] = in.read();
						((int[])frame[3])[8] = in.read();
					} else {
						((int[])frame[3])[5] = in.readShort();
						((int[])frame[3])[6] = in.readShort();
						((int[])frame[3])[7] = in.readShort();
						((int[])frame[3])[8] = in.readShort();
					}

					frame[4] = new Object[6][]; 

					for (int channel = 0; channel < 6; ++channel) { 
						Object[] track = new Object[4];
						// Each track remembers its channel and the frame's total duration, which
						// interpolateTrack uses to wrap from the last key back to key 0.
						track[3] = new int[2];
						((int[])track[3])[0] = channel;
						((int[])track[3])[1] = ((int[])frame[3])[4];
						((Object[][])frame[4])[channel] = track;
						int keyCount;

						if ((keyCount = in.read()) == 0) {
							track[0] = emptyArray;
							track[1] = emptyArray;
							track[2] = emptyArray;
						} else {
							track[0] = new int[keyCount];
							track[1] = new int[keyCount];
							track[2] = new int[keyCount];
						}

						// Each key stores its time, its mode and a value whose size depends on the
						// channel. Colour, scale and rotation values are ints, while x and y
						// offsets follow the coordinate width.
						for (int k = 0; k < keyCount; ++k) {
							((int[])track[1])[k] = in.readInt();
							((int[])track[2])[k] = in.read();
							int value = -1;
							int trackType = ((int[])track[3])[0];

							if (trackType == 0 || trackType == 3 || trackType == 4) {
								value = in.readInt();
							} else if (trackType == 1 || trackType == 2) {
								if (byteCoords) {
									value = in.readByte();
								} else {
									value = in.readShort();
								}
							} else if (trackType == 5) {
								value = in.readInt();
							}

							((int[])track[0])[k] = value;
						}
					}
				}

				for (int partIdx = 0; partIdx < totalParts; ++partIdx) { 
					if (!hasLinkedPart(frame, partIdx)) { 
						Object[] currentPart = ((Object[][])frame[6])[partIdx];
						// Stores the part's width value and skips the value stored after it.
						if (byteCoords) { 
							((int[])currentPart[3])[0] = in.read(); 
							in.read(); 
						} else { 
							((int[])currentPart[3])[0] = in.readShort(); 
							in.readShort(); 
						}

						int boxCount; 
						if ((boxCount = in.read()) == 0) { 
							currentPart[2] = emptyFrames; 
						} else { 
							currentPart[2] = new Object[boxCount][]; 
						}

						// Box entries are read only to move past them. Each box becomes an empty
						// placeholder.
						for (int j = 0; j < boxCount; j++) { 
							in.read(); 
							if (byteCoords) { 
								in.readByte(); 
								in.readByte(); 
								in.read(); 
								in.read(); 
							} else { 
								in.readShort(); 
								in.readShort(); 
								in.readShort(); 
								in.readShort();
							}

							((Object[][])currentPart[2])[j] = new Object[0];
						}

						short linkCount; 
						// The layer count is a signed short. Zero reuses the shared empty layer
						// list.
						if ((linkCount = in.readShort()) == 0) { 
							currentPart[0] = emptyIndexTable; 
						} else { 
							currentPart[0] = new int[linkCount][]; 
						}

						for (int j = 0; j < linkCount; j++) { 
							int objectType; 
							int[] entry;

							if ((objectType = in.read()) == 1) { 
								entry = new int[5];
								if (byteCoords) {
									entry[1] = in.readByte();
									entry[2] = in.readByte();
								} else {
									entry[1] = in.readShort();
									entry[2] = in.readShort();
								}

								int packed;
								// The high nibble holds scale minus one and the low nibble the
								// flip flags. Example: 0x13 gives scale 2, flags 3 and size key
								// 256.
								int scale = ((packed = in.read()) >> 4) + 1;
								int flags = packed & 0xf;
								int imageId = in.readInt();
								int table = in.read(); 

								tmpInts[1] = 0;
								int sizeKey = scale - 1 << 8; 
								int newKey; 
								// A slot is reused when image id, table and size all match.
								// Otherwise the first free slot is taken, and failing that a new
								// one is appended, doubling all four arrays when they are full (65
								// to 130).
								if ((newKey = findSlot(imageId, table, sizeKey)) == -1) { 
									if ((newKey = findSlot(-1, 0, 0)) == -1) {
										if ((newKey = slots.size()) == slotKeys.length) { 
											int[] newKeys = new int[newKey << 1]; 
											byte[] newTables = new byte[newKey << 1];
											short[] newRefs = new short[newKey << 1];
											short[] newSizes = new short[newKey << 1];
											System.arraycopy(slotKeys, 0, newKeys, 0, newKey); 
											System.arraycopy(slotTables, 0, newTables, 0, newKey); 
											System.arraycopy(slotRefs, 0, newRefs, 0, newKey);
											System.arraycopy(slotSizes, 0, newSizes, 0, newKey); 
											slotKeys = newKeys; 
											slotTables = newTables;
											slotRefs = newRefs;
											slotSizes = newSizes;
										}

										// Only a freshly appended slot needs its count zeroed.
										// Freed slots are released only when their count is
										// already zero.
										slotRefs[newKey] = 0; 
									}

									slotKeys[newKey] = imageId; 
									slotTables[newKey] = (byte)table; 
									slotSizes[newKey] = (short)sizeKey; 

									// Appending a null placeholder keeps the vector's size equal
									// to the number of slots in use in the parallel arrays.
									if (newKey == slots.size()) { 
										slots.addElement(null);
									}

									// With `immediate` the image is built at once. Otherwise it is
									// queued for `processPending`, and the slot stays null until
									// then.
									if (immediate) { 
										// Scale is turned into the 1024-based fixed point that
										// createImage expects.
										slots.setElementAt(createImage(imageId, table, 0, scale << 10), newKey); 
									} else { 
										if (pendingLoads == null) { 
											// 325 ints hold 65 queued entries of five ints each.
											// The array doubles when full.
											pendingLoads = new int[325]; 
										}

										int loadIndex; 
										if ((loadIndex = pendingCount * 5) == pendingLoads.length) { 
											int[] newLoads = new int[pendingLoads.length << 1]; 
											System.arraycopy(pendingLoads, 0, newLoads, 0, loadIndex);
											pendingLoads = newLoads; 
										}

										pendingLoads[loadIndex] = newKey; 
										pendingLoads[loadIndex + 1] = imageId; 
										pendingLoads[loadIndex + 2] = table; 
										pendingLoads[loadIndex + 3] = 0; 
										pendingLoads[loadIndex + 4] = scale; 
										++pendingCount; 

										// keep pending loads sorted by image id
										for (; loadIndex > 0 && pendingLoads[loadIndex + 1] < pendingLoads[loadIndex + 1 - 5]; loadIndex -= 5) { 
											// Moves the new entry toward the front one five-int
											// block at a time. It stops at an equal id, so entries
											// with the same id stay in arrival order.
											int[] pArr = pendingLoads;
											int count = 5;
											int to = loadIndex - 5;
											int from = loadIndex;

											while (--count >= 0) { 
												int swap = pArr[from]; 
												pArr[from] = pArr[to]; 
												pArr[to] = swap;
												from++;
												to++;
											}
										}
									}

									tmpInts[0] = newKey; 
									tmpInts[1] = flags; 
								} else {
									tmpInts[0] = newKey;
									tmpInts[1] = flags;
								}

								entry[3] = tmpInts[0];
								entry[4] = tmpInts[1];
							} else if (objectType == 9) { 
								entry = new int[5];
								if (byteCoords) {
									entry[1] = in.readByte();
									entry[2] = in.readByte();
								} else {
									entry[1] = in.readShort();
									entry[2] = in.readShort();
								}

								in.read(); 
								int nodeResId = in.readInt(); 

								if (nodeKeys == null) { 
									nodeKeys = new int[65];
									nodeRefs = new short[65];
									nodes = new Vector(65);
								}

								int nodeCount = nodes.size(); 
								int nodeIndex;
								int k = 0;

								while (true) {
									if (k >= nodeCount) { 
										int freeIndex;

										// The first null node index is reused. When there is none,
										// the next index past the end is used, and the key and
										// count arrays double if they are full.
										for (freeIndex = 0; freeIndex < nodeCount && getNode(freeIndex) != null; ++freeIndex) { 
										}

										if (freeIndex >= nodeKeys.length) { 
											int length = nodeKeys.length;
											short[] newRefs = new short[length << 1]; 
											int[] newKeys = new int[length << 1];
											System.arraycopy(nodeRefs, 0, newRefs, 0, length);
											System.arraycopy(nodeKeys, 0, newKeys, 0, length); 
											nodeRefs = newRefs; 
											nodeKeys = newKeys; 
										}

										if (freeIndex == nodeCount) { 
											nodes.addElement(null); 
										}

										// A placeholder widget is stored before the recursive
										// load, so nested loads see the index as taken and do not
										// claim it.
										nodes.setElementAt(new Widget(), freeIndex); 
										nodeKeys[freeIndex] = nodeResId; 
										// The constructor counts references for the nested frame's
										// slots and nodes. The node's own count is raised later,
										// when a frame using it is counted.
										nodes.setElementAt(new Widget(loadAnimation(nodeResId, immediate)), freeIndex); 
										nodeIndex = freeIndex; 
										break;
									}

									if (nodeResId == nodeKeys[k] && getNode(k) != null) {
										nodeIndex = k; 
										break; 
									}

									k++;
								}

								entry[4] = nodeIndex; 
							} else {
								// Any other layer type is a solid colour from three RGB bytes plus
								// a rectangle. Its entries are colour, x, y, width and height.
								int color = 0xff000000 | in.read() << 16 | in.read() << 8 | in.read();
								entry = new int[6];
								if (byteCoords) {
									entry[2] = in.readByte();
									entry[3] = in.readByte();
									entry[4] = in.read();
									entry[5] = in.read();
								} else {
									for (int k = 0; k < 4; k++) {
										entry[k + 2] = in.readShort();
									}
								}

								entry[1] = color;
							}

							entry[0] = objectType;
							((int[][])currentPart[0])[j] = entry;
						}
					}
				}

				in.close(); 

				// Links are resolved only after all parts are read, so a part may point at a later
				// one. Both entries then hold the same record.
				if (totalParts > 1) { 
					for (int partIdx = 0; partIdx < totalParts; ++partIdx) {
						int link = ((int[])frame[2])[partIdx]; 
						if (hasLinkedPart(frame, partIdx)) { 
							((Object[][])frame[6])[partIdx] = ((Object[][])frame[6])[link]; 
						}
					}
				}
			}

			// The frame is returned only when parsing completes. An IOException makes the method
			// return null.
			result = frame;
		} catch (IOException e) { 
		}

		return result; 
	}

	public static Object[] loadFrames(int resourceID) { 
		return loadAnimation(resourceID, false); 
	}

	public static Object[][] loadAll(int[] resourceIDs) {
		Object[][] results = new Object[resourceIDs.length][]; 

		for (int i = 0; i < resourceIDs.length; ++i) { 
			results[i] = loadAnimation(resourceIDs[i], false);
		}

		return results; 
	}

	public static Image loadImage(int resourceID) {
		// Returns the platform Image from the record. The resource's first byte carries the scale
		// in its high nibble.
		return (Image)loadCachedImage(resourceID, 0, 1024)[2]; 
	}

	private static Object[] loadCachedImage(int resourceID, int transform, int scale) {
		Object[] cached = null; 
		if (resourceID != -1) { 
			cached = null; 
			DataInputStream in = GameScreen.openStream(resourceID); 

			try {
				int imageScale = (in.read() >> 4) + 1; 
				int imageId = in.readInt(); 
				int table = in.read(); 
				in.close(); 
				cached = createImage(imageId, table, 0, imageScale << 10); 
			} catch (IOException e) {
			}

			if (imageCache == null) { 
				imageCache = new Hashtable();
			}

			// Each image is stored under the key "0.1024.1024." followed by the resource id.
			String key = "0." + 1024 + "." + 1024 + "." + resourceID; 
			imageCache.put(key, cached); 
		}

		return cached;
	}

	/**
	 * Stays at the total queued until the queue is drained, and then drops to 0.
	 */
	public static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Builds at most one queued image per call, so loading can be spread across ticks. It must
	 * only be called while getPendingCount is above zero, because the queue array is dropped once
	 * drained.
	 */
	public static void processPending() {
		int offset = pendingIndex * 5; 

		int slotIdx;
		// Slots that already hold an image are skipped. The cursor still advances past them.
		if (getSlotImage(slotIdx = pendingLoads[offset++]) == null) { 
			slots.setElementAt(createImage(pendingLoads[offset++], pendingLoads[offset++], pendingLoads[offset++], pendingLoads[offset] << 10), slotIdx);
		}

		if (++pendingIndex == pendingCount) { 
			pendingLoads = null;
			pendingIndex = 0;
			pendingCount = 0;
		}
	}

	private static Object[] createImage(int resourceID, int tableIndex, int transform, int scale) { 
		// Table 253 means the resource is an encoded image that the platform decodes. No scaling
		// or transform is applied to it.
		if (tableIndex == 253) { 
			Object[] copy = new Object[5]; 
			copy[4] = new int[4]; 
			setImage(copy, GameScreen.createImage(resourceID));
			return copy; 
		}

		byte[] rawData;
		// The first two bytes are the bitmap width, high byte first. Example: 0x00,0x20 give 32.
		int bitmapWidth = (rawData = GameScreen.getResourceBytes(resourceID))[0] << 8 | rawData[1] & 255;
		int[] lookupTable = null; 
		int format;
		int bitmapHeight;
		int dataOffset; 
		// Tables 254 (3-byte RGB) and 255 (4-byte RGBA) carry colours directly after the width.
		// Any other index points into decodedTables, with one byte per pixel after a 10-byte
		// header.
		if (tableIndex != 254 && tableIndex != 255) {
			dataOffset = 10; 
			// The height is whatever the remaining bytes allow. Example: 330 bytes at width 32
			// give (330-10)/32 = 10 rows.
			bitmapHeight = (rawData.length - 10) / bitmapWidth; 
			lookupTable = decodedTables[tableIndex];
			format = -1; 
		} else { 
			format = tableIndex; 
			dataOffset = 2; 
			int columnBytes = (rawData.length - 2) / bitmapWidth; 
			if (tableIndex == 254) {
				bitmapHeight = columnBytes / 3;
			} else {
				bitmapHeight = columnBytes >> 2;
			}
		}

		int bytesPerPixel = 4; 
		if (format == -1) {
			bytesPerPixel = 1; 
		} else if (format == 254) {
			bytesPerPixel = 3; 
		}

		// scaleValue never returns less than 1, so even a tiny scale gives a one-pixel image.
		int scaledWidth = scaleValue(bitmapWidth, scale);
		int scaledHeight = scaleValue(bitmapHeight, scale);
		int[] scaledPixels = new int[scaledWidth * scaledHeight]; 
		int pixIdx = 0;

		for (int row = 0; row < scaledHeight; ++row) { 
			int srcRow = row;
			if (scale != 1024) {
				// This does nearest-neighbour sampling. At a scale of 2048 (2.0x), output row 5
				// reads source row 2.
				srcRow = (srcRow << 10) / scale;
			}

			int srcOffset = srcRow * (bitmapWidth * bytesPerPixel) + dataOffset; 
			// Palette images at scale 1.0 take a fast path that maps each byte in turn, with no
			// per-column source position.
			if (format == -1 && scale == 1024) { 
				int srcPos = srcOffset;
				int w = scaledWidth;

				while (--w >= 0) { 
					scaledPixels[pixIdx++] = lookupTable[rawData[srcPos++] & 255];
				}
			} else { 
				for (int col = 0; col < scaledWidth; ++col) { 
					int sx = col; 
					if (scale != 1024) { 
						// Same nearest-neighbour mapping as for rows. Example: at scale 512
						// (0.5x), output column 3 reads source column 6.
						sx = (sx << 10) / scale;
					}

					int srcPos = srcOffset + sx * bytesPerPixel; 
					if (format == -1) { 
						scaledPixels[pixIdx++] = lookupTable[rawData[srcPos] & 255];
					} else { 
						int r = (rawData[srcPos] & 255) << 16;
						srcPos++;
						int g = (rawData[srcPos] & 255) << 8;
						srcPos++;
						int b = rawData[srcPos] & 255;
						if (format == 255) {
							srcPos++;
							int alpha = (rawData[srcPos] & 255) << 24;
							scaledPixels[pixIdx++] = alpha | r | g | b; 
						} else {
							scaledPixels[pixIdx++] = 0xFF000000 | r | g | b; 
						}
					}
				}
			}
		} 

		if (transform != 0) { 
			if ((transform & 3) == 3) { 
				// rotate by 180 degrees
				int front = 0; 
				int total = scaledWidth * scaledHeight;
				int half = total >> 1;
				int back = total - 1;

				while (back >= half) {
					int swap = scaledPixels[back]; 
					scaledPixels[back--] = scaledPixels[front]; 
					scaledPixels[front++] = swap;
				}
			} else if ((transform & 1) != 0) { 
				// mirror horizontally
				int half = scaledWidth >> 1;
				int pos = 0;
				int rows = scaledHeight;

				while (--rows >= 0) { 
					int back = pos + scaledWidth - 1;
					int end = pos + half;

					while (pos < end) { 
						int swap = scaledPixels[pos]; 
						scaledPixels[pos++] = scaledPixels[back]; 
						scaledPixels[back--] = swap; 
					}

					pos += scaledWidth - half; 
				}
			} else { 
				// mirror vertically
				int lastRow = (scaledHeight - 1) * scaledWidth; 
				int halfRows = (scaledHeight >> 1) * scaledWidth;
				int col = scaledWidth;

				while (--col >= 0) { 
					int top = col; 
					int bottom = lastRow + col; 
					int end = top + halfRows;

					while (top < end) { 
						int swap = scaledPixels[top]; 
						scaledPixels[top] = scaledPixels[bottom]; 
						scaledPixels[bottom] = swap; 
						top += scaledWidth; 
						bottom -= scaledWidth;
					}
				}
			}
		}

		int imgWidth = scaleValue(bitmapWidth, scale);
		int imgHeight = scaleValue(bitmapHeight, scale);
		Object[] result = new Object[5]; 
		// Alpha is honoured for palette and RGBA data. RGB data was written fully opaque anyway.
		setImage(result, Image.createRGBImage(scaledPixels, imgWidth, imgHeight, format != 254));
		return result; 
	}

	private static int scaleValue(int value, int scaleFactor) {
		int scaled;
		// Fixed-point scaling with a floor of 1. Example: 3 at 512 gives 1, and 1 at 512 gives 0,
		// which is raised to 1.
		return (scaled = value * scaleFactor >> 10) > 0 ? scaled : 1; 
	}

	/**
	 * Adjusts the reference counts of the images and nodes used by a frame.
	 */
	private static void updateSlotRefs(Object[] frame, int delta) { 
		// Linked parts are skipped, so a part shared by several indices is counted once. Slot
		// counts never go below zero.
		if (frame != null) { 
			int partIdx = getPartCountOf(frame); 

			while (--partIdx >= 0) { 
				if (!hasLinkedPart(frame, partIdx)) { 
					Object[] part = getPart(frame, partIdx); 
					int[][] layerDefs; 
					int layerIdx = (layerDefs = (int[][])part[0]).length; 

					while (--layerIdx >= 0) { 
						int type; 
						int[] slotInfo; 
						if ((type = (slotInfo = layerDefs[layerIdx])[0]) == 1) { 
							int slotIdx = slotInfo[3]; 
							int refCount;
							if ((refCount = slotRefs[slotIdx] + delta) < 0) { 
								refCount = 0; 
							}

							slotRefs[slotIdx] = (short)refCount; 
						} else if (type == 9) { 
							int nodeIdx = slotInfo[4]; 
							nodeRefs[nodeIdx] += delta; 

							// A node whose count drops to zero releases its own frames, which
							// cascades into its slots and nested nodes, and then frees its index.
							if (nodeRefs[nodeIdx] <= 0) { 
								nodeRefs[nodeIdx] = 0;
								Widget node;

								if ((node = getNode(nodeIdx)) != null) { 
									node.releaseFrames(); 
									nodes.setElementAt(null, nodeIdx); 
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Searches from the highest index down, so the last matching slot wins.
	 */
	private static int findSlot(int key, int table, int size) { 
		int i = slots.size(); 

		while (--i >= 0) { 
			// A key of -1 marks a freed slot. It matches regardless of table and size.
			if (slotKeys[i] == key && (key == -1 || table == (slotTables[i] & 255) && size == slotSizes[i])) {
				return i; 
			}
		}

		return -1; 
	}

	/**
	 * Delegates to the screen's sine routine.
	 */
	public static final int sin(int angle) {
		return GameScreen.sin(angle); 
	}

	private static Object[] getSlotImage(int index) {
		return (Object[])slots.elementAt(index); 
	}

	private static Widget getNode(int nodeIndex) {
		return (Widget)nodes.elementAt(nodeIndex); 
	}

	/**
	 * Linear interpolation.
	 */
	private static int lerp(int a, int b, int t, int d) {
		// Integer blend that truncates toward zero. Example: lerp(10,20,5,10)=15. d must be
		// non-zero.
		return a + (b - a) * t / d;
	}

	/**
	 * Image records are Object[5]: slot 0 holds Graphics when the image is mutable, 2 the Image,
	 * and 4 a clip box whose width and height, when non-zero, override the image size.
	 */
	private static void setImage(Object[] imgSlot, Image image) { 
		imgSlot[4] = new int[4]; 
		imgSlot[2] = image; 
		if (image.isMutable()) { 
			imgSlot[0] = image.getGraphics(); 
		}
	}

	/**
	 * Buffers are always mutable images, so they always get a Graphics for rendering into.
	 */
	private static void createBuffer(Object[] buffer, int width, int height) { 
		buffer[4] = new int[4]; 
		buffer[2] = Image.createImage(width, height); 
		buffer[0] = ((Image)buffer[2]).getGraphics(); 
	}

	/**
	 * A size of 0x0 clears the override and clips to the full image. Otherwise the clip is
	 * narrowed to the logical size.
	 */
	private static void setClipSize(Object[] buffer, int width, int height) { 
		((int[])buffer[4])[0] = 0; 
		((int[])buffer[4])[1] = 0; 
		((int[])buffer[4])[2] = width; 
		((int[])buffer[4])[3] = height; 
		if (((Image)buffer[2]).isMutable()) {
			if (hasClip(buffer)) {
				((Graphics)buffer[0]).setClip(0, 0, width, height);
			} else {
				((Graphics)buffer[0]).setClip(0, 0, ((Image)buffer[2]).getWidth(), ((Image)buffer[2]).getHeight());
			}
		}
	}

	public static final boolean hasClip(Object[] buffer) { 
		return ((int[])buffer[4])[2] != 0 && ((int[])buffer[4])[3] != 0; 
	}

	public static final int getImageHeight(Object[] buffer) { 
		return ((int[])buffer[4])[3] != 0 ? ((int[])buffer[4])[3] : ((Image)buffer[2]).getHeight();
	}

	public static final void getImageRGB(Object[] imgSlot, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		((Image)imgSlot[2]).getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	/**
	 * Returns the logical width when one is set, else the image's real width.
	 */
	public static final int getImageWidth(Object[] imgSlot) { 
		return ((int[])imgSlot[4])[2] != 0 ? ((int[])imgSlot[4])[2] : ((Image)imgSlot[2]).getWidth();
	}

	/**
	 * Loads a bitmap font from the stream, or sets up a system font when no strip image is given.
	 */
	public static void loadFont(Object[] font, Image strip, DataInputStream in, Font lcdFont, int fontColor, int shadowColor) throws IOException {
		// Font record: slots 0,1,2,3 and 6 are per-glyph strip x, advance, height, top and strip
		// y; 4 a system Font; 5 the strip image; 7 the glyph hash table; 8 five ints; 9 the shadow
		// flag.
		font[8] = new int[5];
		font[9] = new boolean[1];

		if (strip != null) {
			font[5] = strip;
			int charCount = in.readShort();
			((int[])font[8])[2] = in.readByte();
			((int[])font[8])[3] = in.readByte();
			((int[])font[8])[4] = in.readByte();
			int hashCapacity;

			// Table size is the smallest power of two at or above 4/3 of the glyph count. Example:
			// 100 glyphs give 133, so 256.
			for (hashCapacity = 1; hashCapacity < (charCount << 2) / 3; hashCapacity <<= 1) {
			}

			font[7] = new int[hashCapacity];
			font[0] = new byte[charCount];
			font[6] = new short[charCount];
			font[1] = new byte[charCount];
			font[2] = new byte[charCount];
			font[3] = new byte[charCount];

			// Glyphs come in runs of consecutive character codes. Entries fill the arrays from the
			// end backwards, so charCount is both the remaining count and the slot being written.
			while (charCount > 0) {
				int runLength = in.read();
				char charCode = in.readChar();

				while (runLength-- > 0) {
					charCount--;
					((byte[])font[0])[charCount] = in.readByte();
					((short[])font[6])[charCount] = in.readShort();
					((byte[])font[1])[charCount] = in.readByte();
					((byte[])font[2])[charCount] = in.readByte();
					((byte[])font[3])[charCount] = in.readByte();

					int[] table = (int[])font[7];
					int hash = hashChar(charCode);

					// Open addressing with linear probing. The mask needs a power-of-two size, and
					// each cell packs the character code above the glyph index.
					for (int probe = 0; probe < table.length; probe++) { 
						if (table[hash & table.length - 1] == 0) { 
							table[hash & table.length - 1] = charCode << 16 | charCount & '\uffff'; 
							break; 
						}

						++hash;
					}

					charCode++;
				}
			}
		} else {
			// Without a strip the system font is used. A shadow colour of -1 turns the shadow off.
			font[4] = lcdFont; 
			((int[])font[8])[0] = fontColor; 
			((int[])font[8])[1] = shadowColor; 
			((boolean[])font[9])[0] = shadowColor != -1; 
		}
	}

	/**
	 * Characters missing from the table are drawn and measured as a space.
	 */
	private static int charIndex(Object[] font, char ch) { 
		int index; 
		if ((index = findGlyph(font, ch)) == -1) { 
			index = findGlyph(font, ' ');
		}

		return index;
	}

	/**
	 * Adds advance plus spacing per character. A negative spacing is given back once at the end.
	 * Example: 3 glyphs of 5 with spacing -1 give 12, plus 1 makes 13.
	 */
	public static final int stringWidth(Object[] font, String string) {
		if ((Image)font[5] != null) {
			int width = 0;

			for (int i = 0; i < string.length(); i++) {
				int charIndex = charIndex(font, string.charAt(i));
				width += ((byte[])font[1])[charIndex] + ((int[])font[8])[2];
			}

			if (((int[])font[8])[2] < 0) {
				width -= ((int[])font[8])[2];
			}

			return width; 
		} else {
			// A shadowed system font is 2 pixels wider, because the shadow spreads one pixel each
			// side.
			return ((Font)font[4]).stringWidth(string) + (((boolean[])font[9])[0] ? 2 : 0);
		}
	}

	public static final int getFontHeight(Object[] font) {
		if ((Image)font[5] != null) { 
			// The two ints summed here are the amount TOP anchoring adds to y and the amount
			// BOTTOM anchoring subtracts from it.
			return ((int[])font[8])[3] + ((int[])font[8])[4]; 
		} else { 
			return ((Font)font[4]).getHeight() + (((boolean[])font[9])[0] ? 2 : 0); 
		}
	}

	public static final void drawString(Object[] font, Graphics g, String text, int x, int y, int anchor) { 
		if ((Image)font[5] != null) { 
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= stringWidth(font, text) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= stringWidth(font, text);
			}

			if ((anchor & Graphics.TOP) != 0) {
				y += ((int[])font[8])[3];
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= ((int[])font[8])[4];
			}

			// With VCENTER the method returns without drawing anything.
			if ((anchor & Graphics.VCENTER) != 0) {
				return;
			}

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			for (int index = 0; index < text.length(); index++) {
				char letterChar = text.charAt(index);
				int glyph = charIndex(font, letterChar); 
				byte glyphAdvance = ((byte[])font[1])[glyph]; 

				if (letterChar != ' ') { 
					byte glyphTop = ((byte[])font[3])[glyph]; 
					byte glyphHeight = ((byte[])font[2])[glyph]; 
					int limitX = clipX + clipW;
					int limitY = clipY + clipH;
					int left = Math.max(clipX, x);
					int top = Math.max(clipY, y - glyphTop);
					// The clip is narrowed to the glyph's cell intersected with the caller's clip,
					// so drawing the whole strip shows only that glyph.
					g.setClip(left, top, Math.max(left, Math.min(limitX, x + glyphAdvance)) - left, Math.max(top, Math.min(limitY, y - glyphTop + glyphHeight)) - top);

					int startColumn = ((byte[])font[0])[glyph] & 255;
					// The strip is positioned so the glyph's cell lands at the pen position,
					// shifted up by its top value.
					g.drawImage((Image)font[5], x - startColumn, y - ((short[])font[6])[glyph] - glyphTop, Graphics.TOP | Graphics.LEFT);
				}

				x += glyphAdvance + ((int[])font[8])[2]; 
			}

			// The caller's clip is restored after the per-glyph clipping.
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}

		g.setFont((Font)font[4]); 
		int oldColor = g.getColor(); 
		if (((boolean[])font[9])[0]) {
			// Shadowed text is nudged one pixel inward from its anchor, so the one-pixel shadow
			// ring stays inside the anchored box.
			if ((anchor & Graphics.LEFT) != 0) {
				++x;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				--x;
			}

			if ((anchor & Graphics.TOP) != 0) {
				++y;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				--y;
			}

			// The shadow is drawn four times, one pixel up, left, right and down, then the text
			// goes on top and the previous colour is restored.
			g.setColor(((int[])font[8])[1]);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
		}

		g.setColor(((int[])font[8])[0]); 
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}

	private static int findGlyph(Object[] font, char ch) {
		int hash = hashChar(ch); 
		int probe = 0;
		int value;
		// Probing stops at an empty cell or after visiting every cell. It returns the glyph index
		// packed in the low 16 bits.
		for (; probe < ((int[])font[7]).length && (value = ((int[])font[7])[hash & ((int[])font[7]).length - 1]) != 0; ++probe) {
			if (value >>> 16 == ch) { 
				return value & 65535; 
			}

			++hash;
		}

		return -1; 
	}

	private static int hashChar(char ch) {
		// Must stay identical to the hash used when loadFont filled the table, or lookups will
		// miss.
		return (ch + 4660) * (ch + 17185);
	}

	public static void initState(Object[] state) {
		// state[21] holds 47 layout ints and state[25] seven flags. state[6] is the pending action
		// pair (kind, value) and state[7] the two softkey codes.
		state[21] = new int[47];
		state[25] = new boolean[7];
		state[6] = new int[2];
		state[7] = new int[2];
	}

	/**
	 * Requires initState and the default arrow and font templates beforehand. Item types start at
	 * -1 (empty), and the layout gets style 2 and the current screen metrics.
	 */
	public static final void setupLayout(Object[] state, int mode, int capacity, int align) { 
		((int[])state[21])[24] = mode; 
		((int[])state[21])[41] = -1; 
		((int[])state[21])[1] = 0; 
		((int[])state[21])[0] = 0; 
		((int[])state[21])[40] = align; 
		((int[])state[21])[30] = align; 
		// Capacity fixes the number of item rows. Every per-item array below, and the later layout
		// arrays, use this length.
		state[8] = new int[capacity]; 

		for (int i = 0; i < capacity; ++i) { 
			((int[])state[8])[i] = -1; 
		}

		state[4] = new String[capacity]; 
		state[19] = new String[capacity][]; 
		state[14] = new int[capacity]; 
		state[13] = new int[capacity]; 
		upArrow = defaultUpArrow.duplicate(); 
		downArrow = defaultDownArrow.duplicate(); 
		((int[])state[21])[29] = capacity; 
		((boolean[])state[25])[6] = false; 
		((int[])state[7])[0] = -1; 
		((int[])state[7])[1] = -1; 
		setFonts(state, defaultTitleFont, defaultTextFont, defaultItemFont);
		applyStyle(state, 2); 
		((int[])state[21])[21] = GameScreen.getScreenWidth();
		((int[])state[21])[22] = GameScreen.getCanvasHeight();
		((int[])state[21])[23] = GameScreen.getLineHeight();
	}

	/**
	 * Flag 0 fills the background gradient, flag 1 draws a border, flag 2 makes the title span the
	 * screen, flag 3 fills a title gradient and flag 4 reserves arrow room. An unknown style keeps
	 * the flags but still recomputes padding.
	 */
	public static final void applyStyle(Object[] state, int style) {
		switch (style) {
		case 1:
			((boolean[])state[25])[0] = true;
			((int[])state[21])[14] = 0xFFFFFF;
			((int[])state[21])[15] = 0xFFFFFF;
			((boolean[])state[25])[2] = false;
			((boolean[])state[25])[3] = false;
			((int[])state[21])[18] = 0x90C0D6;
			((boolean[])state[25])[1] = false;
			((boolean[])state[25])[4] = true;
			break;
		case 2:
			((boolean[])state[25])[0] = false;
			((boolean[])state[25])[2] = true;
			((int[])state[21])[18] = 0xFFFF00;
			((boolean[])state[25])[1] = false;
			((boolean[])state[25])[4] = true;
			break;
		case 3:
			((boolean[])state[25])[0] = true;
			((int[])state[21])[14] = 0xCCFFCC;
			((int[])state[21])[15] = 0x99FF99;
			((boolean[])state[25])[2] = false;
			((boolean[])state[25])[3] = true;
			((int[])state[21])[16] = 0xCCCCFF;
			((int[])state[21])[17] = 0x9999FF;
			((int[])state[21])[18] = 0xFFFF00;
			((boolean[])state[25])[1] = false;
			((boolean[])state[25])[4] = true;
			break;
		case 4:
			((boolean[])state[25])[0] = true;
			((int[])state[21])[14] = 0xCCFFCC;
			((int[])state[21])[15] = 0x99FF99;
			((boolean[])state[25])[2] = true;
			((boolean[])state[25])[3] = true;
			((int[])state[21])[16] = 0xCCCCFF;
			((int[])state[21])[17] = 0x9999FF;
			((int[])state[21])[18] = 0xFFFF00;
			((boolean[])state[25])[1] = true;
			((boolean[])state[25])[4] = false;
			break;
		case 5:
			((boolean[])state[25])[0] = true;
			((int[])state[21])[14] = 0xCCFFCC;
			((int[])state[21])[15] = 0x99FF99;
			((boolean[])state[25])[2] = false;
			((boolean[])state[25])[3] = true;
			((int[])state[21])[18] = 0xFFFF00;
			((boolean[])state[25])[1] = true;
			((boolean[])state[25])[4] = false;
			break;
		default:
			break;
		}

		// Padding is 1 pixel when a border is drawn and 3 otherwise. It is used both horizontally
		// and vertically.
		if (((boolean[])state[25])[1]) {
			((int[])state[21])[19] = 1;
			((int[])state[21])[20] = 1;
		} else {
			((int[])state[21])[19] = 3;
			((int[])state[21])[20] = 3;
		}

		((int[])state[21])[13] = style;
	}

	public static final void setTitle(Object[] state, String titleText, Image icon, int align) {
		((boolean[])state[25])[6] = titleText != null || icon != null;
		state[2] = titleText;
		((int[])state[21])[30] = align;
	}

	/**
	 * Writing over an occupied row first clears it through removeItem, which also moves the
	 * selection off it.
	 */
	public static final void setItem(Object[] state, int index, int type, String label, int elementID) { 
		if (((int[])state[8])[index] != -1) { 
			removeItem(state, index); 
		}

		((int[])state[8])[index] = type; 
		((int[])state[14])[index] = elementID; 
		((String[])state[4])[index] = label; 
	}

	private static void removeItem(Object[] state, int index) { 
		// When the selected row is removed, selection moves to the next selectable row. If that
		// search wrapped to an earlier row, the previous selectable row is used instead.
		if (((int[])state[8])[index] != -1 && ((int[])state[21])[41] == index) { 
			((int[])state[21])[41] = findNextSelectable(state, index);
			if (((int[])state[21])[41] < index) { 
				((int[])state[21])[41] = findPrevSelectable(state, index); 
			}
		}

		((String[])state[4])[index] = null; 
		((String[][])state[19])[index] = null; 
		((int[])state[8])[index] = -1; 
		if ((String[][])state[20] != null) { 
			((String[][])state[20])[index] = null; 
		}
	}

	/**
	 * A null argument keeps the current font. Heights are cached in state[21] slots 10, 11 and 12
	 * for layout.
	 */
	public static final void setFonts(Object[] state, Object[] titleFont, Object[] textFont, Object[] itemFont) { 
		if (titleFont != null) { 
			state[22] = titleFont;
			((int[])state[21])[10] = getFontHeight(titleFont);
		}
		if (textFont != null) { 
			state[23] = textFont;
			((int[])state[21])[11] = getFontHeight(textFont);
		}
		if (itemFont != null) { 
			state[24] = itemFont;
			((int[])state[21])[12] = getFontHeight(itemFont);
		}
	}

	/**
	 * Runs a measuring layout, then returns the widest row plus padding. Example: padding 3 and a
	 * widest row of 50 give 56, and 64 with a border. A wider title wins.
	 */
	public static final int getPreferredWidth(Object[] state, int availWidth) {
		layoutItems(state, availWidth, Integer.MAX_VALUE, true);
		int titleWidth = 0;
		if (!((boolean[])state[25])[2]) {
			titleWidth = Math.max(0, ((int[])state[21])[35]);
		}

		int maxColWidth = 0;
		for (int i = 0; i < ((int[])state[21])[29]; i++) {
			maxColWidth = Math.max(maxColWidth, ((int[])state[9])[(i << 2) + 2]);
		}

		int preferredWidth = Math.max(titleWidth, ((int[])state[21])[27] - (((int[])state[21])[38] - maxColWidth));

		if (((boolean[])state[25])[1]) {
			preferredWidth += 8;
		}

		return preferredWidth;
	}

	public static final int getPreferredHeight(Object[] state, int availWidth, int availHeight) {
		layoutItems(state, availWidth, availHeight, true);
		// Uses the smaller of the visible and the content height, snapped to whole lines or rows.
		int itemsAreaHeight = Math.min(((int[])state[21])[39], ((int[])state[21])[3]);

		if (((int[])state[21])[24] == 1) {
			boolean hasLabels = false;

			for (int i = ((int[])state[21])[29]; --i >= 0; ) {
				hasLabels = hasLabels || ((String[][])state[19])[i] != null;
			}

			if (hasLabels) {
				int rowHeight = ((int[])state[21])[11] + 1;
				int adjustedHeight;

				if ((adjustedHeight = itemsAreaHeight / rowHeight * rowHeight) < itemsAreaHeight) {
					adjustedHeight += rowHeight;
				}

				itemsAreaHeight = adjustedHeight;
			}
		} else if (((int[])state[21])[24] == 0) {
			int cellHeight = ((int[])state[21])[43];
			// Row layouts round down to whole rows. Example: rows of 20 and an area of 70 give 60.
			itemsAreaHeight = itemsAreaHeight / cellHeight * cellHeight;
		}

		int totalHeight = ((int[])state[21])[28] - (((int[])state[21])[39] - itemsAreaHeight);
		if (((boolean[])state[25])[1]) {
			totalHeight += 8;
		}

		return totalHeight;
	}

	/**
	 * Computes the positions and sizes of the title and items. With calculateOnly
	 * set, the source texts are kept and the selection is left untouched.
	 */
	public static final void layoutItems(Object[] state, int availWidth, int availHeight, boolean calculateOnly) {
		// The border takes 4 pixels on every side, so 8 is removed from each dimension.
		if (((boolean[])state[25])[1]) {
			availWidth -= 8;
			availHeight -= 8;
		}

		((int[])state[21])[27] = availWidth;
		((int[])state[21])[28] = availHeight;
		((int[])state[21])[36] = ((int[])state[21])[19];
		((int[])state[21])[38] = availWidth - (((int[])state[21])[19] << 1);

		if (((boolean[])state[25])[6]) {
			((int[])state[21])[34] = Math.max(((int[])state[21])[10], 0) + 4;
			int titleWidth = 0;
			int areaWidth = ((boolean[])state[25])[2] ? ((int[])state[21])[21] : ((int[])state[21])[27];
			int wrapWidth = areaWidth - 6;

			if ((String)state[2] != null) {
				// The title wraps to the title area minus 6, which leaves 3 pixels each side.
				state[3] = wrapText((String)state[2], (Object[])state[22], wrapWidth);
			}

			int maxLineWidth = 0;
			boolean hasStr = false;

			if ((String[])state[3] != null) {
				for (int i = 0; i < ((String[])state[3]).length; i++) {
					maxLineWidth = Math.max(maxLineWidth, stringWidth((Object[])state[22], ((String[])state[3])[i]));
				}

				hasStr = true;

				// A real layout drops the source title after wrapping, so later layouts reuse the
				// wrapped lines. Measuring layouts keep the source so it can be wrapped again.
				if (!calculateOnly) {
					state[2] = null;
				}
			}

			if (hasStr) {
				((int[])state[21])[35] = Math.min(maxLineWidth, areaWidth - 6) + 6;
				titleWidth = ((int[])state[21])[35];
			} else {
				((int[])state[21])[35] = 0;
			}

			((int[])state[21])[33] = 0;

			// Alignment bit 1 centres the title and bit 4 pushes it to the far edge. Example: area
			// 100 and title 40 centre at x 30.
			if ((((int[])state[21])[30] & 1) != 0) {
				((int[])state[21])[33] = areaWidth - titleWidth >> 1;
			} else if ((((int[])state[21])[30] & 4) != 0) {
				((int[])state[21])[33] = areaWidth - titleWidth;
			}
		} else {
			((int[])state[21])[34] = 0;
		}

		int contentStartY;
		if (((boolean[])state[25])[6]) {
			contentStartY = ((int[])state[21])[34];

			if (((boolean[])state[25])[2]) {
				contentStartY += ((int[])state[21])[20];
			}
		} else {
			contentStartY = ((int[])state[21])[20];
		}

		((int[])state[21])[37] = contentStartY;
		// Content may extend down to the canvas height minus the screen's line height.
		int contentEndY = 0 + ((int[])state[21])[22] - ((int[])state[21])[23];
		int visibleHeight = Math.min(((int[])state[21])[28] - ((int[])state[21])[37] - ((int[])state[21])[20], contentEndY - ((int[])state[21])[37]);
		// Height left for items when scroll arrows take itemGap above and rowGap below.
		int scrollHeight = Math.min(((int[])state[21])[28] - ((int[])state[21])[20] - rowGap, contentEndY) - ((int[])state[21])[37] - itemGap;
		boolean hasChoices = false;

		if (((int[])state[21])[24] == 0) {
			for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
				hasChoices = hasChoices || ((int[])state[8])[rowIndex] == 5;
			}
		}

		// Item rectangles hold four ints per row: x, y, width and height.
		state[9] = new int[((int[])state[21])[29] << 2];
		state[12] = new int[((int[])state[21])[29]];
		state[11] = new int[((int[])state[21])[29]];

		if (((int[])state[21])[24] == 1) {
			state[10] = new int[((int[])state[21])[29]];
		}

		if (hasChoices) {
			state[16] = new int[((int[])state[21])[29]];
			state[15] = new int[((int[])state[21])[29]];
		}

		// Row height is the tallest item font plus 4, per-item fonts included.
		if (((int[])state[21])[24] == 0) {
			((int[])state[21])[43] = Math.max(0, ((int[])state[21])[12] + 4);

			if ((Object[][])state[1] != null) {
				for (int i = 0; i < ((int[])state[21])[29]; i++) {
					if (((Object[][])state[1])[i] != null) {
						((int[])state[21])[43] = Math.max(((int[])state[21])[43], getFontHeight(((Object[][])state[1])[i]) + 4);
					}
				}
			}
		}

		for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
			Object[] itemFont;
			int fontHeight = getFontHeight(itemFont = getItemFont(state, rowIndex));
			((int[])state[12])[rowIndex] = 0;
			int itemWidth = 0;

			// Choice rows reserve the width of their widest option plus 6, and the label wraps in
			// the space that is left.
			if (((int[])state[8])[rowIndex] == 5) {
				((int[])state[16])[rowIndex] = 0;
				int choiceWidth = 0;

				if (((String[][])state[20])[rowIndex] != null) {
					for (int idx = 0; idx < ((String[][])state[20])[rowIndex].length; idx++) {
						String str;
						if ((str = ((String[][])state[20])[rowIndex][idx]) != null) {
							choiceWidth = Math.max(choiceWidth, stringWidth(itemFont, str));
						}
					}

					choiceWidth += 6;
				}

				((int[])state[15])[rowIndex] = choiceWidth;
				itemWidth = choiceWidth;
			}

			if (((int[])state[21])[24] == 1) {
				((int[])state[10])[rowIndex] = 0;
			}

			String[] strArray = ((String[][])state[19])[rowIndex];
			String str;
			if ((str = ((String[])state[4])[rowIndex]) != null) {
				int wrapWidth = ((int[])state[21])[38] - 6 - itemWidth;
				// Row layouts wrap labels in each row's own font. Text layouts use the shared text
				// font.
				activeFont = ((int[])state[21])[24] == 0 ? itemFont : (Object[])state[23];
				strArray = wrapLines(str, wrapWidth, 0, 0);
			}

			int itemHeight;
			if (strArray != null) {
				int maxLineWidth = 0;
				for (int idx = 0; idx < strArray.length; idx++) {
					int width;
					if (((int[])state[21])[24] == 0) {
						width = stringWidth(itemFont, strArray[idx]);
					} else {
						width = stringWidth((Object[])state[23], strArray[idx]);
					}

					maxLineWidth = Math.max(maxLineWidth, width);
				}

				((int[])state[11])[rowIndex] = Math.min(maxLineWidth, ((int[])state[21])[38] - itemWidth - 6) + 6;
				itemWidth += ((int[])state[11])[rowIndex];
				int textHeight;

				if (((int[])state[21])[24] == 0) {
					textHeight = fontHeight + 4;
				} else {
					textHeight = ((int[])state[21])[11] * strArray.length + 1 * strArray.length;
				}

				itemHeight = Math.max(0, textHeight);

				if (((int[])state[21])[24] == 0) {
					itemHeight += 8;
				}

				if (!calculateOnly) {
					((String[])state[4])[rowIndex] = null;
				}

				((String[][])state[19])[rowIndex] = strArray;
			} else {
				itemHeight = 0;
			}

			// In a real layout choice rows stretch to the full content width, so their option text
			// sits at the right edge.
			if (!calculateOnly && ((int[])state[8])[rowIndex] == 5) {
				itemWidth = ((int[])state[21])[38];
			}

			if (((int[])state[21])[24] == 0 && itemHeight > 0) {
				// Every non-empty row in a row layout gets the uniform row height. Empty rows stay
				// 0 high.
				itemHeight = ((int[])state[21])[43];
			}

			((int[])state[9])[(rowIndex << 2) + 2] = itemWidth;
			((int[])state[9])[(rowIndex << 2) + 3] = itemHeight;
		}

		for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
			if ((((int[])state[21])[40] & 1) != 0) {
				((int[])state[9])[rowIndex << 2] = ((int[])state[21])[38] - ((int[])state[9])[(rowIndex << 2) + 2] >> 1;
			}
		}

		// a second pass reserves room for the scroll arrows
		boolean scrolling = false;
		// Runs once, or twice when arrows are needed. The second pass shrinks the visible area for
		// the arrow gaps and records the arrow centres.
		do {
			if (scrolling) {
				((int[])state[21])[37] = contentStartY + itemGap;
				((int[])state[21])[39] = scrollHeight;
				((int[])state[21])[5] = ((int[])state[21])[27] >> 1;
				((int[])state[21])[6] = ((int[])state[21])[37] - itemGap + (itemGap >> 1);
				((int[])state[21])[7] = ((int[])state[21])[37] + ((int[])state[21])[39] + (rowGap >> 1);
			} else {
				((int[])state[21])[39] = visibleHeight;
			}

			// Text layouts inset the area by 2 pixels at top and bottom. A real layout with text
			// then centres and trims the area to whole lines, and the page height is the area
			// rounded down to whole lines.
			if (((int[])state[21])[24] == 1) {
				((int[])state[21])[37] = ((int[])state[21])[37] + 2;
				((int[])state[21])[39] = ((int[])state[21])[39] - 4;

				if (!calculateOnly) {
					boolean hasLabels = false;

					for (int i = ((int[])state[21])[29]; --i >= 0; ) {
						hasLabels = hasLabels || ((String[][])state[19])[i] != null;
					}

					if (hasLabels) {
						int lineHeight = ((int[])state[21])[11] + 1;
						((int[])state[21])[37] = ((int[])state[21])[37] + (((int[])state[21])[39] % lineHeight >> 1);
						((int[])state[21])[39] = ((int[])state[21])[39] / lineHeight * lineHeight;
					}
				}

				((int[])state[21])[4] = ((int[])state[21])[39] / (((int[])state[21])[11] + 1) * (((int[])state[21])[11] + 1);
			}

			int nextY = 0;
			for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
				((int[])state[9])[(rowIndex << 2) + 1] = nextY;
				nextY += ((int[])state[9])[(rowIndex << 2) + 3];

				// Each text row ends on a line boundary. Example: line height 13 and nextY 27 give
				// (26/13+1)*13 = 39.
				if (((int[])state[21])[24] == 1 && nextY != 0) {
					nextY = ((nextY - 1) / (((int[])state[21])[11] + 1) + 1) * (((int[])state[21])[11] + 1);
				}
			}

			if (((int[])state[21])[29] > 0) {
				((int[])state[21])[3] = ((int[])state[9])[(((int[])state[21])[29] - 1 << 2) + 1] + ((int[])state[9])[(((int[])state[21])[29] - 1 << 2) + 3];
			}

			if (scrolling) {
				scrolling = false;
			} else if (((int[])state[21])[3] > ((int[])state[21])[39]) {
				scrolling = true;
			} else if (((boolean[])state[25])[4]) {
				if (((int[])state[21])[24] == 0 && scrollHeight / ((int[])state[21])[43] >= 3) {
					scrolling = true;
				} else if (((int[])state[21])[24] == 1 && scrollHeight / (((int[])state[21])[11] + 1) >= 3) {
					scrolling = true;
				}
			}
		} while (scrolling);

		if (calculateOnly) {
			return;
		}

		if (((int[])state[21])[24] == 0) {
			((int[])state[21])[42] = ((int[])state[21])[39] / ((int[])state[21])[43];

			if (((int[])state[21])[39] < ((int[])state[21])[3]) {
				((int[])state[21])[37] = ((int[])state[21])[37] + (((int[])state[21])[39] - ((int[])state[21])[42] * ((int[])state[21])[43] >> 1);
			}
		} else if (((int[])state[21])[24] == 1 && ((int[])state[21])[39] < ((int[])state[21])[3]) {
			((int[])state[21])[37] = ((int[])state[21])[37] + (((int[])state[21])[39] - ((int[])state[21])[4] >> 1);
		}

		// The next-then-previous search keeps the current row if selectable, else picks the
		// nearest selectable row before it, wrapping. Example: selectable rows 1 and 4 with 2
		// selected: next gives 4, previous gives 1.
		if (((int[])state[21])[41] == -1) {
			((int[])state[21])[41] = 0;
		}

		((int[])state[21])[41] = findNextSelectable(state, ((int[])state[21])[41]);

		if (((int[])state[21])[41] != -1) {
			((int[])state[21])[41] = findPrevSelectable(state, ((int[])state[21])[41]);
		}

		((int[])state[21])[1] = 0;
		((int[])state[21])[2] = 0;

		if (((int[])state[21])[41] != -1) {
			selectItem(state, ((int[])state[21])[41]);
		}

		// Text layouts record one scroll offset per page. Each page is one page height long unless
		// a type-1 row would be split with fewer lines showing than its indented-line count, in
		// which case the page ends at that row.
		if (((int[])state[21])[24] == 1) {
			// collect the scroll offsets of the pages
			Vector v = new Vector();
			int pageStart = 0;
			int rowIndex = 0;

			while (pageStart < ((int[])state[21])[3]) {
				v.addElement(new Integer(pageStart));
				int pageEnd = pageStart + ((int[])state[21])[4];

				for (; rowIndex < ((int[])state[21])[29] && ((int[])state[9])[(rowIndex << 2) + 1] + ((int[])state[9])[(rowIndex << 2) + 3] < pageEnd; rowIndex++) {
				}

				if (rowIndex == ((int[])state[21])[29]) {
					break;
				}

				int rowTop = ((int[])state[9])[(rowIndex << 2) + 1];
				if (((int[])state[8])[rowIndex] == 1 && (pageEnd - rowTop) / (((int[])state[21])[11] + 1) < ((int[])state[10])[rowIndex]) {
					pageEnd = rowTop;
				}

				// When the page could not advance past its start, it moves forward a full page
				// height so the loop always ends.
				if (pageEnd <= pageStart) {
					pageStart += ((int[])state[21])[4];
					continue;
				}

				pageStart = pageEnd;
			}

			state[5] = new int[v.size()];
			for (int i = 0; i < ((int[])state[5]).length; i++) {
				((int[])state[5])[i] = ((Integer)v.elementAt(i)).intValue();
			}
		}
	}

	public static final void setBounds(Object[] state, int x, int y, int width, int height) {
		((int[])state[21])[25] = 0;
		((int[])state[21])[26] = 0;
		// Layout runs with the position zeroed. The position is stored only afterwards and used by
		// paintAll.
		layoutItems(state, width, height, false);
		((int[])state[21])[25] = x;
		((int[])state[21])[26] = y;
	}

	public static final void resetScroll(Object[] state) {
		resetSelection(state);
		((int[])state[21])[0] = 0;
		((int[])state[21])[31] = 2000;
		((int[])state[21])[32] = 0;
		((int[])state[21])[46] = 0;
		upArrow.setFrame(0, -1, true);
		downArrow.setFrame(0, -1, true);
	}

	/**
	 * Advances timers and pending scrolling; returns the pending action, if any.
	 */
	public static final int[] updateScroll(Object[] state, int delta) {
		// The scroll request is cleared below once it is applied; the arrows still show it.
		int request = ((int[])state[21])[0];
		((int[])state[21])[46] = ((int[])state[21])[46] + delta;
		((int[])state[21])[46] = ((int[])state[21])[46] & 0xfffffff;

		// Requests move between page offsets built by a text layout. Request 2 goes back and 1
		// goes forward, clamped to the first and last page, and only when content overflows.
		if (((int[])state[21])[0] != 0 && ((int[])state[21])[3] > ((int[])state[21])[39]) {
			if (((int[])state[21])[0] == 2) {
				((int[])state[21])[2] = Math.max(0, ((int[])state[21])[2] - 1);
			} else if (((int[])state[21])[0] == 1) {
				((int[])state[21])[2] = Math.min(((int[])state[5]).length - 1, ((int[])state[21])[2] + 1);
			}

			((int[])state[21])[1] = ((int[])state[5])[((int[])state[21])[2]];
			((int[])state[21])[0] = 0;
		}

		if (((boolean[])state[25])[6]) {
			String[] strArray = null;

			if ((String[])state[3] != null) {
				strArray = (String[])state[3];
			}

			if (strArray != null) {
				((int[])state[21])[8] = ((int[])state[21])[31];
				((int[])state[21])[9] = ((int[])state[21])[32];
				tickScroll(state, delta, strArray.length);
				((int[])state[21])[32] = ((int[])state[21])[9];
				((int[])state[21])[31] = ((int[])state[21])[8];
			}
		}

		for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
			// Only the selected row's lines rotate. Its timer and line live in slots 44 and 45.
			if (rowIndex == ((int[])state[21])[41] && ((String[][])state[19])[rowIndex] != null) {
				((int[])state[21])[8] = ((int[])state[21])[44];
				((int[])state[21])[9] = ((int[])state[21])[45];
				tickScroll(state, delta, ((String[][])state[19])[rowIndex].length);
				((int[])state[21])[45] = ((int[])state[21])[9];
				((int[])state[21])[44] = ((int[])state[21])[8];
			}
		}

		upArrow.update(delta);
		downArrow.update(delta);

		if (((int[])state[21])[24] == 1) {
			int frame;

			// In text layouts an arrow shows frame 2 while its scroll request is active and frame
			// 0 otherwise.
			if ((frame = request == 2 ? 2 : 0) != upArrow.findFrameIndex()) {
				upArrow.setFrame(frame, -1, true);
			}

			if ((frame = request == 1 ? 2 : 0) != downArrow.findFrameIndex()) {
				downArrow.setFrame(frame, -1, true);
			}
		} else {
			// In row layouts the one-shot press animation (frame 1) returns to the looping frame 0
			// once it ends.
			if (upArrow.isFinished()) {
				upArrow.setFrame(0, -1, true);
			}

			if (downArrow.isFinished()) {
				downArrow.setFrame(0, -1, true);
			}
		}

		if (((boolean[])state[25])[5]) {
			((boolean[])state[25])[5] = false;
			// Reports a pending action once and clears the flag. The returned array is shared
			// state, so callers should read it before the next key press.
			return (int[])state[6];
		}

		return null;
	}

	private static boolean canScrollUp(Object[] state) {
		if (((int[])state[21])[3] > ((int[])state[21])[39]) {
			// The arrow also stays visible while its press animation (frame 1) plays, even when
			// already at the top.
			return ((int[])state[21])[1] > 0 || upArrow.findFrameIndex() == 1;
		}

		return false;
	}

	private static boolean canScrollDown(Object[] state) {
		if (((int[])state[21])[3] > ((int[])state[21])[39]) {
			// True while rows remain below the visible area or the down arrow's press animation is
			// playing.
			return ((int[])state[21])[1] + ((int[])state[21])[39] < ((int[])state[21])[3] || downArrow.findFrameIndex() == 1;
		}

		return false;
	}

	public static final void paintLayout(Object[] state, Graphics g, int x, int y) {
		// Painting starts inside the 4-pixel border that layoutItems already subtracted.
		if (((boolean[])state[25])[1]) {
			x += 4;
			y += 4;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int titleX = 0;
		int titleY = 0;
		int titleW = 0;
		int titleH = 0;
		int boxX = x;
		int boxY = y;
		int boxW = ((int[])state[21])[27];
		int boxH = ((int[])state[21])[28];

		if (((boolean[])state[25])[6]) {
			if (((boolean[])state[25])[2]) {
				titleX = 0;
				titleY = 0;
				titleW = ((int[])state[21])[21];
			} else {
				titleX = x;
				titleY = y;
				titleW = ((int[])state[21])[27];
			}

			titleH = ((int[])state[21])[34];
		}

		// The title gradient takes the top of the box, so the background gradient begins below it.
		if (((boolean[])state[25])[6] && ((boolean[])state[25])[3]) {
			g.setClip(titleX, titleY, titleW, titleH);
			fillGradient(g, titleX, titleY, titleW, titleH, ((int[])state[21])[16], ((int[])state[21])[17], 2);
			boxY += titleH;
			boxH -= titleH;
		}

		if (((boolean[])state[25])[0]) {
			g.setClip(boxX, boxY, boxW, boxH);
			fillGradient(g, boxX, boxY, boxW, boxH, ((int[])state[21])[14], ((int[])state[21])[15], 3);
		}

		if (((boolean[])state[25])[1]) {
			// Without a full-width title, the border also encloses the title row.
			if (!((boolean[])state[25])[2] && ((boolean[])state[25])[3]) {
				boxY -= titleH;
				boxH += titleH;
			}

			boxX -= 4;
			boxY -= 4;
			boxW += 8;
			boxH += 8;

			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipW = g.getClipWidth();
			int savedClipH = g.getClipHeight();
			g.setClip(boxX, boxY, boxW, boxH);
			// Draws three outer rings in colour 0xff and one inner ring, the second from outside,
			// in the first background colour.
			g.setColor(0xff);
			g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
			g.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
			g.drawRect(boxX + 3, boxY + 3, boxW - 7, boxH - 7);
			g.setColor(((int[])state[21])[14]);
			g.drawRect(boxX + 2, boxY + 2, boxW - 5, boxH - 5);
			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		}

		int contentStartY = y;

		if (((boolean[])state[25])[6]) {
			int inset = titleX + ((int[])state[21])[33];
			g.setClip(inset, titleY, titleW, ((int[])state[21])[34]);
			paintLabel(state, g, -2, inset, titleY, ((int[])state[21])[35], titleH);
			contentStartY += ((int[])state[21])[34];
		}

		g.setClip(x, contentStartY, ((int[])state[21])[27], ((int[])state[21])[28] - ((int[])state[21])[34]);

		// When content is shorter than the area, alignment bit 2 centres it vertically and bit 8
		// pushes it to the bottom.
		if (((int[])state[21])[3] < ((int[])state[21])[39]) {
			if ((((int[])state[21])[40] & 2) != 0) {
				y += ((int[])state[21])[39] - ((int[])state[21])[3] >> 1;
			} else if ((((int[])state[21])[40] & 8) != 0) {
				y += ((int[])state[21])[39] - ((int[])state[21])[3];
			}
		}

		if (((int[])state[21])[24] == 0) {
			for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
				int itemX = x + ((int[])state[21])[36] + ((int[])state[9])[rowIndex << 2];
				int itemY = ((int[])state[9])[(rowIndex << 2) + 1] - ((int[])state[21])[1];
				int itemW = ((int[])state[9])[(rowIndex << 2) + 2];
				int itemH = ((int[])state[9])[(rowIndex << 2) + 3];

				// Row layouts paint only rows that fit completely inside the visible area.
				if (itemY >= 0 && itemY + itemH <= ((int[])state[21])[39]) {
					paintItem(state, g, rowIndex, itemX, itemY + (y + ((int[])state[21])[37]), itemW, itemH, x);
				}
			}
		} else if (((int[])state[21])[24] == 1) {
			for (int rowIndex = 0; rowIndex < ((int[])state[21])[29]; rowIndex++) {
				int itemX = ((int[])state[21])[36] + ((int[])state[9])[rowIndex << 2];
				int itemY = ((int[])state[21])[37] + ((int[])state[9])[(rowIndex << 2) + 1] - ((int[])state[21])[1];
				int itemW = ((int[])state[9])[(rowIndex << 2) + 2];
				int itemH = ((int[])state[9])[(rowIndex << 2) + 3];

				// Text layouts also paint partly visible rows, clipped to the content area.
				if (itemY + itemH >= ((int[])state[21])[37] && itemY < ((int[])state[21])[37] + ((int[])state[21])[39]) {
					g.setClip(x + ((int[])state[21])[36], y + ((int[])state[21])[37], ((int[])state[21])[38], ((int[])state[21])[39]);
					paintItem(state, g, rowIndex, x + itemX, y + itemY, itemW, itemH, x);
				}
			}
		}

		if (canScrollUp(state)) {
			int centerX = x + ((int[])state[21])[5];
			int centerY = y + ((int[])state[21])[6];
			// Arrows are centred on the stored points using their frame bounds, then drawn with
			// the caller's full clip.
			int arrowX = centerX - (getBoundsWidth(upArrow.currentFrame) >> 1);
			int arrowY = centerY - (getBoundsHeight(upArrow.currentFrame) >> 1);
			g.setClip(clipX, clipY, clipW, clipH);
			upArrow.paint(g, arrowX + getBoundsX(upArrow.currentFrame), arrowY + getBoundsY(upArrow.currentFrame));
		}

		if (canScrollDown(state)) {
			int centerX = x + ((int[])state[21])[5];
			int centerY = y + ((int[])state[21])[7];
			int arrowX = centerX - (getBoundsWidth(downArrow.currentFrame) >> 1);
			int arrowY = centerY - (getBoundsHeight(downArrow.currentFrame) >> 1);
			g.setClip(clipX, clipY, clipW, clipH);
			downArrow.paint(g, arrowX + getBoundsX(downArrow.currentFrame), arrowY + getBoundsY(downArrow.currentFrame));
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static final void paintAll(Object[] state, Graphics g) {
		paintLayout(state, g, ((int[])state[21])[25], ((int[])state[21])[26]);
	}

	public static final void handleKey(Object[] state, int key, int type) {
		int action = -1; 

		// Input is ignored while an earlier action is still waiting for updateScroll. Type 0 is a
		// mapped key press and type 3 a softkey.
		if (!((boolean[])state[25])[5]) {
			switch (type) {
			case 0: {
				int mappedKey = GameScreen.mapKeyCode(key);

				// Keys 4 and 6 step an enabled choice row backward or forward. Example: choice 0
				// of 3 stepped back gives (-1+3)%3 = 2.
				if (((int[])state[21])[24] == 0 && ((int[])state[21])[41] != -1 && ((int[])state[8])[((int[])state[21])[41]] == 5 && ((int[])state[13])[((int[])state[21])[41]] != 1) {
					int previousChoice = ((int[])state[17])[((int[])state[21])[41]];

					if (mappedKey == Canvas.KEY_NUM4) {
						((int[])state[17])[((int[])state[21])[41]]--; 
					} else if (mappedKey == Canvas.KEY_NUM6) {
						((int[])state[17])[((int[])state[21])[41]]++;
					}

					((int[])state[17])[((int[])state[21])[41]] = (((int[])state[17])[((int[])state[21])[41]] + ((int[])state[18])[((int[])state[21])[41]]) % ((int[])state[18])[((int[])state[21])[41]];

					if (((int[])state[17])[((int[])state[21])[41]] != previousChoice) {
						action = 1;
					}
				}

				if (mappedKey == Canvas.KEY_NUM5) { 
					if (((int[])state[21])[24] == 0) { 
						if (((int[])state[21])[41] != -1 && ((int[])state[13])[((int[])state[21])[41]] != 1) {
							if (((int[])state[8])[((int[])state[21])[41]] == 0) {
								action = 1;
								break;
							}

							if (((int[])state[8])[((int[])state[21])[41]] == 5) {
								((int[])state[17])[((int[])state[21])[41]] = (((int[])state[17])[((int[])state[21])[41]] + 1) % ((int[])state[18])[((int[])state[21])[41]];
								action = 1;
							}
						}

						break;
					}

					// In text layouts key 5 reports action 0 carrying the first softkey code.
					action = 0;
					key = ((int[])state[7])[0];
					break;
				}

				if (mappedKey == Canvas.KEY_NUM2) { 
					if (((int[])state[21])[24] == 0) {
						int prev;

						// Moves selection and plays the arrow's one-shot press animation when
						// scrolling is possible, then refreshes softkeys and the line rotation.
						if ((prev = findPrevSelectable(state, ((int[])state[21])[41])) != -1) { 
							selectItem(state, prev); 

							if (canScrollUp(state)) {
								upArrow.setFrame(1, 1, true);
							}

							resetSelection(state); 
						}

						break;
					}

					if (((int[])state[21])[24] == 1) {
						((int[])state[21])[0] = 2; 
					}

					break;
				}

				if (mappedKey == Canvas.KEY_NUM8) {
					if (((int[])state[21])[24] == 0) {
						int next;

						if ((next = findNextSelectable(state, ((int[])state[21])[41])) != -1) {
							selectItem(state, next);

							if (canScrollDown(state)) {
								downArrow.setFrame(1, 1, true);
							}

							resetSelection(state);
						}

						break;
					}

					if (((int[])state[21])[24] == 1) {
						((int[])state[21])[0] = 1; 
					}
				}

				break;
			}

			case 3:
				if (((int[])state[21])[24] == 0) {
					if (key == ((int[])state[7])[1]) {
						action = 0;
					}

					if (((int[])state[21])[41] != -1 && ((int[])state[13])[((int[])state[21])[41]] != 1 && key == ((int[])state[7])[0]) {
						if (((int[])state[8])[((int[])state[21])[41]] == 5) {
							((int[])state[17])[((int[])state[21])[41]] = (((int[])state[17])[((int[])state[21])[41]] + 1) % ((int[])state[18])[((int[])state[21])[41]];
						}

						action = 1;
					}

					break;
				}

				// In text layouts any softkey is reported as action 0 with its key code.
				action = 0; 
				break;

			default:
				break;
			} 
		} 

		if (action != -1) {
			((boolean[])state[25])[5] = true;
			((int[])state[6])[0] = action;
			// Action 1 carries the selected row's element id. Action 0 carries a key code.
			if (action == 1) { 
				((int[])state[6])[1] = ((int[])state[14])[((int[])state[21])[41]];
			} else {
				((int[])state[6])[1] = key; 
			}
		} 
	} 

	public static final void selectItem(Object[] state, int index) { 
		((int[])state[21])[41] = findNextSelectable(state, index - 1); 

		if (((int[])state[21])[41] == -1) { 
			return; 
		} 

		((int[])state[21])[45] = 0; 
		((int[])state[21])[44] = 2000; 

		if (((int[])state[21])[3] > ((int[])state[21])[39]) { 
			// Keeps the selected row near the middle. Example: rows of 20, 5 visible, row 8 and 20
			// rows in all give max(0,6)=6, min(6,6)=6, clamped to 0..15, so the offset is 120.
			int topRow = ((int[])state[21])[1] / ((int[])state[21])[43]; 
			int rowCount = ((int[])state[21])[3] / ((int[])state[21])[43]; 
			int itemRow = ((int[])state[9])[(index << 2) + 1] / ((int[])state[21])[43]; 

			// keep the selected row near the middle of the visible rows
			((int[])state[21])[1] = Math.min(Math.max(Math.min(Math.max(topRow, itemRow - (((int[])state[21])[42] >> 1)), itemRow - (((int[])state[21])[42] - 1 >> 1)), 0), rowCount - ((int[])state[21])[42]) * ((int[])state[21])[43];
			return;
		}

		((int[])state[21])[1] = 0;
	} 

	public static void fillGradient(Graphics g, int x, int y, int width, int height, int firstColor, int secondColor, int step) { 
		if (firstColor != secondColor) { 
			int startRed = firstColor >> 16 & 255;
			int startGreen = firstColor >> 8 & 255;
			int startBlue = firstColor & 255;
			int deltaRed = (secondColor >> 16 & 255) - startRed;
			int deltaGreen = (secondColor >> 8 & 255) - startGreen;
			int deltaBlue = (secondColor & 255) - startBlue;

			// Fills horizontal bands step pixels high, trimming the last band. The colour at each
			// band is interpolated by offset/(height-1). Example: height 11, red from 0 to 100,
			// offset 5 gives 50.
			for (int offset = 0; offset < height; offset += step) {
				if (offset + step > height) { 
					step = height - offset; 
				}

				g.setColor(startRed + offset * deltaRed / (height - 1), startGreen + offset * deltaGreen / (height - 1), startBlue + offset * deltaBlue / (height - 1)); 
				g.fillRect(x, y + offset, width, step);
			}
		} else { 
			g.setColor(firstColor); 
			g.fillRect(x, y, width, height); 
		} 
	} 

	public static String[] wrapText(String label, Object[] font, int width) { 
		// wrapLines reads activeFont and clears it, so it is set right before the call.
		activeFont = font;
		return wrapLines(label, width, 0, 0);  
	} 

	private static Object[] getItemFont(Object[] state, int rowIndex) { 
		// A per-row font overrides the layout's item font when one is set.
		return (Object[][])state[1] != null && ((Object[][])state[1])[rowIndex] != null ? ((Object[][])state[1])[rowIndex] : (Object[])state[24]; 
	} 

	/**
	 * Counts down the line timer and moves to the next line when it runs out.
	 */
	private static void tickScroll(Object[] state, int delta, int lineCount) { 
		((int[])state[21])[8] = ((int[])state[21])[8] - delta;

		// Adding 2000 to the overdrawn timer keeps the overshoot. Example: 100 left with delta 150
		// becomes -50, the line advances, and 1950 remains.
		if (((int[])state[21])[8] < 0) {
			((int[])state[21])[9] = ((int[])state[21])[9] + 1;

			if (((int[])state[21])[9] >= lineCount) { 
				((int[])state[21])[9] = 0; 
			}

			((int[])state[21])[8] = ((int[])state[21])[8] + 2000;
		} 
	} 

	private static void paintItem(Object[] state, Graphics g, int rowIndex, int itemX, int itemY, int width, int height, int originX) { 
		if (((int[])state[21])[24] == 1) { 
			int clipX = g.getClipX(); 
			int clipY = g.getClipY(); 
			int clipW = g.getClipWidth(); 
			int clipH = g.getClipHeight(); 
			// Text layouts clip the row at the end of the current page, so lines that belong to
			// the next page are hidden.
			int scrolledY = itemY + ((int[])state[21])[1]; 
			int pageEnd = ((int[])state[21])[3]; 

			if (((int[])state[21])[2] < ((int[])state[5]).length - 1) { 
				pageEnd = ((int[])state[5])[((int[])state[21])[2] + 1]; 
			} 

			g.setClip(clipX, clipY, clipW, Math.min(clipH, pageEnd - (scrolledY - itemY))); 
		} 

		int labelWidth = ((int[])state[11])[rowIndex];
		int indent = ((int[])state[12])[rowIndex];

		if (((int[])state[21])[24] == 1 && labelWidth > 0) { 
			indent = 0; 
		} else if (((int[])state[21])[24] == 0 && rowIndex == ((int[])state[21])[41]) { 
			g.setColor(((int[])state[21])[18]);
			g.fillRect(originX + ((int[])state[21])[36], itemY, ((int[])state[21])[38], height);
		}

		// blinking items alternate between visible and hidden phases
		boolean hidden = false;
		int[] blinkTimes;
		if ((int[][])state[0] != null && (blinkTimes = ((int[][])state[0])[rowIndex]) != null) { 
			int period = 0; 

			// Blink durations alternate visible and hidden, starting visible. Example: [500,250]
			// with clock 600 is hidden.
			for (int i = 0; i < blinkTimes.length; i++) {
				period += blinkTimes[i]; 
			}

			int phase = ((int[])state[21])[46] % period; 
			int sum = 0; 

			for (int i = 0; i < blinkTimes.length; i++) {
				sum += blinkTimes[i]; 

				if (phase < sum) {
					hidden = (i & 1) == 1; 
					break;
				}
			}
		}

		if (hidden) {
			return; 
		}

		paintLabel(state, g, rowIndex, itemX + indent, itemY, labelWidth, height);

		if (((int[])state[8])[rowIndex] == 5) { 
			int choiceWidth = ((int[])state[15])[rowIndex];
			int choiceOffset = ((int[])state[16])[rowIndex]; 
			// The current option of a choice row is drawn against the row's right edge, inside its
			// reserved width.
			int choiceX = itemX + width - choiceWidth - choiceOffset; 
			int choice = ((int[])state[17])[rowIndex];

			if (((String[][])state[20])[rowIndex] != null) {
				Object[] font;
				int fontHeight = getFontHeight(font = getItemFont(state, rowIndex));
				String choiceText;

				if ((choiceText = ((String[][])state[20])[rowIndex][choice]) != null) {
					drawString(font, g, choiceText, choiceX + choiceOffset + 3, itemY + (height - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
			}
		} 
	}

	private static void paintLabel(Object[] state, Graphics g, int rowIndex, int itemX, int itemY, int width, int height) {
		String[] strArray;
		// Row -2 means the title, drawn with the title font and its line rotation.
		if (rowIndex == -2) {
			strArray = (String[])state[3]; 
		} else {
			strArray = ((String[][])state[19])[rowIndex]; 
		}

		if (strArray != null) { 
			itemX += 3; 
			int fontHeight = ((int[])state[21])[11]; 
			Object[] font = (Object[])state[23];

			if (rowIndex == -2) { 
				fontHeight = ((int[])state[21])[10]; 
				font = (Object[])state[22]; 
			} else if (((int[])state[21])[24] == 0) { 
				fontHeight = getFontHeight(font = getItemFont(state, rowIndex)); 
			}

			if (rowIndex != -2 && ((int[])state[21])[24] == 1) { 
				int lineHeight = fontHeight + 1; 
				int clipY = g.getClipY(); 
				int clipH = g.getClipHeight(); 
				int firstLine = 0; 

				if (itemY < clipY) {
					firstLine = (clipY - itemY) / lineHeight;
				}

				int remaining;
				// The end line is the clip's bottom rounded up to a whole line, capped to the line
				// count.
				int lastLine = Math.min(firstLine + ((remaining = clipY + clipH - (itemY + firstLine * lineHeight)) == 0 ? 0 : (remaining - 1) / lineHeight + 1), ((String[][])state[19])[rowIndex].length);
				int lineIndent = 0;
				int indentedLines = 0;

				if (((int[])state[21])[24] == 1) { 
					lineIndent = ((int[])state[12])[rowIndex];
					indentedLines = ((int[])state[10])[rowIndex]; 
				} 

				for (; firstLine < lastLine; firstLine++) {
					String line = ((String[][])state[19])[rowIndex][firstLine];
					int lineX = itemX;
					int lineY = itemY + lineHeight * firstLine; 

					if (firstLine < indentedLines) { 
						lineX += lineIndent;
					} else if ((((int[])state[21])[40] & 1) != 0) { 
						lineX += (width - stringWidth(font, line) >> 1) - 3; 
					}

					drawString(font, g, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
				}
			} else { 
				// Single-line rows are centred vertically and show only the rotating line for the
				// title or the selected row.
				int lineY = itemY + (height - fontHeight >> 1);
				int lineIndex = 0;

				if (rowIndex == -2) {
					lineIndex = ((int[])state[21])[32];
				} else if (rowIndex == ((int[])state[21])[41]) {
					lineIndex = ((int[])state[21])[45];
				}

				drawString(font, g, strArray[lineIndex], itemX, lineY, Graphics.TOP | Graphics.LEFT);
			}
		} 
	} 

	private static void resetSelection(Object[] state) {
		// Softkeys are rebuilt. The select softkey is hidden for rows whose mode is 1, which also
		// block activation in handleKey.
		GameScreen.clearSoftkeys();
		int itemMode = 0; 

		if ((int[])state[13] != null && ((int[])state[21])[41] < ((int[])state[13]).length && ((int[])state[21])[41] != -1) {
			itemMode = ((int[])state[13])[((int[])state[21])[41]];
		}

		if (((int[])state[7])[0] != -1 && itemMode != 1) {
			GameScreen.showSoftkey(((int[])state[7])[0], 0);
		}

		if (((int[])state[7])[1] != -1) {
			GameScreen.showSoftkey(((int[])state[7])[1], 0); 
		}

		if (((int[])state[21])[24] == 1) {
			((int[])state[21])[1] = 0;
			((int[])state[21])[2] = 0; 
		}

		((int[])state[21])[44] = 2000; 
	} 

	/**
	 * Steps forward with wrap-around, testing every row once at most, and returns -1 when none is
	 * selectable. Example: 4 rows from 3 test 0 first.
	 */
	private static int findNextSelectable(Object[] state, int startIndex) {
		if (((int[])state[21])[29] == 0) {
			return -1; 
		}

		int remaining = ((int[])state[21])[29];

		do {
			startIndex = (startIndex + 1) % ((int[])state[21])[29];

			if (remaining-- <= 0) {
				return -1;
			}
		} while (!isSelectable(state, startIndex));

		return startIndex;
	}

	private static int findPrevSelectable(Object[] state, int startIndex) {
		if (((int[])state[21])[29] == 0) { 
			return -1; 
		} 

		// A start of -1 is treated as 0, so the backward search begins at the last row.
		if (startIndex == -1) { 
			startIndex = 0;
		} 

		int remaining = ((int[])state[21])[29];

		do {
			startIndex = (startIndex + ((int[])state[21])[29] - 1) % ((int[])state[21])[29];

			if (remaining-- <= 0) {
				return -1;
			}
		} while (!isSelectable(state, startIndex));

		return startIndex;
	}

	private static boolean isSelectable(Object[] state, int index) {
		// Only rows of type 0 (plain) and type 5 (choice) can be selected.
		return ((int[])state[8])[index] != 0 && ((int[])state[8])[index] != 5 ? false : true;
	}

	/**
	 * Splits a string into lines that fit the given width using the active font.
	 */
	private static String[] wrapLines(String string, int wrappingWidth, int charStart, int charEnd) { 
		// Break characters allow a break after them when a line has no space to break at.
		char[] breakChars = {'.', '/'};
		Object[] font;
		// System fonts with a shadow draw 2 pixels wider (see `stringWidth`), so the usable width
		// shrinks by the same amount.
		int maxWidth = wrappingWidth - ((Image)(font = activeFont)[5] == null && ((boolean[])font[9])[0] ? 2 : 0);
		int lineStart = 0; 
		int lineEnd = 0; 
		int strLen = string.length(); 
		Vector v = new Vector(); 

		// An empty string still yields one empty line. The loop below does not run for it.
		if (string.length() == 0) { 
			v.addElement(string); 
		}

		while (lineEnd < strLen) {
			// Hard breaks are the two-character sequence of a backslash followed by n, not a
			// newline character.
			if ((lineEnd = string.indexOf("\\n", lineStart)) == -1) { 
				lineEnd = strLen;
			}

			boolean lineDone = false; 

			while (!lineDone) { 
				int pos = lineStart; 
				int width = 0; 
				int lastSpace = -1; 

				// Measuring stops one character after the width is exceeded. Example: width 20
				// with 5-pixel glyphs over "ab cd ef" stops at 'd' and breaks at the space, giving
				// "ab", then "cd", then "ef".
				while (width <= maxWidth && pos < lineEnd) { 
					char ch = string.charAt(pos); 
					int charWidth;

					if ((Image)activeFont[5] != null) { 
						int charIndex = charIndex(activeFont, ch);
						charWidth = ((byte[])activeFont[1])[charIndex] + ((int[])activeFont[8])[2];
					} else {
						charWidth = ((Font)activeFont[4]).charWidth(ch);
					}

					width += charWidth; 
					pos++; 

					if (ch == ' ') {
						lastSpace = pos; 
					}
				} 

				if (pos == lineEnd && (width <= maxWidth || width == 0)) {
					lineDone = true;
				} else if (lastSpace != -1) { 
					// Ends the line just before the space. The pos increment further down then
					// skips that space.
					pos = lastSpace - 1; 
				} else { 
					// break after the last break character, if any
					pos--;
					boolean found = false;

					for (int k = pos; k > lineStart && !found; k--) {
						char ch = string.charAt(k);
						int b = breakChars.length;

						while (--b >= 0 && !found) {
							if (ch == breakChars[b]) {
								pos = k + 1;
								found = true;
							}
						}
					}

					// A glyph wider than the whole line still takes a line of its own.
					if (pos <= lineStart) {
						pos = lineStart + 1;
					}
				}

				v.addElement(string.substring(lineStart, pos));

				// After a line that reached its hard break, the two-character marker is skipped.
				if (lineDone && pos < strLen) {
					pos += 2;
				} else if (lastSpace != -1) {
					pos++;
				}

				lineStart = pos;
			}
		}

		String[] lines = new String[v.size()];

		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String)v.elementAt(i);
		}

		// The font is cleared so each call needs a fresh assignment.
		activeFont = null;

		return lines; 
	}

	public static final void clearItems(Object[] state) {
		// Clears every row through removeItem, which also moves the selection and drops wrapped
		// text and choice strings.
		if ((int[])state[8] != null) {
			for (int i = 0; i < ((int[])state[21])[29]; i++) {
				removeItem(state, i);
			}
		}
	}
}
