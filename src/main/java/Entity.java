import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The render state that Widget draws through (GameScreen.getRenderState()).
 * It holds a tint, a rotation, a scale and an origin, and the Graphics that drawing goes to:
 * the screen, or an offscreen image slot (Object[5]: [0] Graphics, [2] Image, [4] int[4] logical
 * size). Entity keeps the transparent pixels of a rendered slot in [3].
 */
public class Entity {
	/** Tint that leaves colours unchanged: opaque, each channel 0x80 = 1.0. */
	private static final int NO_TINT = 0xFF808080;
	/** Mutable images are opaque, so an offscreen slot is cleared to this colour and it is read back as transparent. */
	private static final int KEY = 0xFF00FF;

	private Graphics g;
	/** The image slot that g draws into, or null for the screen. */
	private Object[] target;
	private int tint = NO_TINT;
	/** 65536 units per turn, like GameScreen.sin. */
	private int rotation;
	private int scaleX = 1024;
	private int scaleY = 1024;
	private int renderFlags;
	private int originX;
	private int originY;
	private final Vector stack = new Vector();

	public void setGraphics(Graphics g) {
		this.g = g;
		// A new Graphics draws to the screen, so any slot target is dropped.
		this.target = null;
	}

	public int getTint() {
		return this.tint;
	}

	public void setTint(int tint) {
		this.tint = tint;
	}

	public int getRotation() {
		return this.rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getScaleX() {
		return this.scaleX;
	}

	public int getScaleY() {
		return this.scaleY;
	}

	public void setScale(int scaleX, int scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	/** No caller sets an effect, so it is always 0 (none). */
	public int getEffect() {
		return 0;
	}

	/** No caller sets a pixel scale, so it is always 1. */
	public int getPixelScaleX() {
		return 1;
	}

	public int getPixelScaleY() {
		return 1;
	}

	public int getRenderFlags() {
		return this.renderFlags;
	}

	public void setRenderFlags(int flags) {
		this.renderFlags = flags;
	}

	/** Pushes the whole state, including the drawing target. */
	public void save() {
		this.stack.addElement(new Object[] {new int[] {this.tint, this.rotation, this.scaleX, this.scaleY, this.renderFlags, this.originX, this.originY}, this.g, this.target});
	}

	public void restore() {
		// save and restore must be paired, because restore on an empty stack throws.
		Object[] saved = (Object[])this.stack.lastElement();
		this.stack.removeElementAt(this.stack.size() - 1);
		// An offscreen slot that is left has finished rendering. Its clip becomes empty, which
		// marks it for isCached; Widget resets the clip of a slot it takes back from its spare pool.
		if (this.target != null && this.target != saved[2]) {
			((Graphics)this.target[0]).setClip(0, 0, 0, 0);
		}
		int[] v = (int[])saved[0];
		this.tint = v[0];
		this.rotation = v[1];
		this.scaleX = v[2];
		this.scaleY = v[3];
		this.renderFlags = v[4];
		this.originX = v[5];
		this.originY = v[6];
		this.g = (Graphics)saved[1];
		this.target = (Object[])saved[2];
	}

	/** Identity transform: no tint, rotation or scale, no flags, origin 0,0. The target stays. */
	public void resetTransform() {
		this.tint = NO_TINT;
		this.rotation = 0;
		this.scaleX = 1024;
		this.scaleY = 1024;
		this.renderFlags = 0;
		this.originX = 0;
		this.originY = 0;
	}

	/** Draws into the image slot from now on, clipped to w x h. */
	public void setTarget(Object[] buffer, int w, int h) {
		this.target = buffer;
		this.g = (Graphics)buffer[0];
		// A width above 0 keeps isCached false for this slot until restore leaves it.
		this.g.setClip(0, 0, w, h);
	}

	/** Makes the slot transparent, and drops its pixels kept from the last render. */
	public void clear(Object[] buffer) {
		// Dropping the kept pixels makes the next transformed draw read the slot again after this
		// fill.
		buffer[3] = null;
		Graphics bg = (Graphics)buffer[0];
		bg.setColor(KEY);
		bg.fillRect(0, 0, Widget.getImageWidth(buffer), Widget.getImageHeight(buffer));
	}

	/** True if the slot was rendered and left since Widget last took it (see restore). */
	public boolean isCached(Object[] buffer) {
		return ((Graphics)buffer[0]).getClipWidth() == 0;
	}

	public void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public int getOriginX() {
		return this.originX;
	}

	public int getOriginY() {
		return this.originY;
	}

	public int getClipX() {
		return this.g.getClipX();
	}

	public int getClipY() {
		return this.g.getClipY();
	}

	public int getClipWidth() {
		return this.g.getClipWidth();
	}

	public int getClipHeight() {
		return this.g.getClipHeight();
	}

	public void setColor(int rgb) {
		this.g.setColor(rgb);
	}

	public void fillRect(int x, int y, int w, int h) {
		// Only the origin applies here. Tint, scale and rotation do not affect rectangles.
		this.g.fillRect(this.originX + x, this.originY + y, w, h);
	}

	/**
	 * Draws an image slot at x, y from the origin. Transform bit 1 mirrors horizontally, bit 2
	 * vertically, in place. Scale and rotation turn around the origin, then the tint applies.
	 * Only the anchor 20 (TOP | LEFT) is used by Widget.
	 */
	public void drawImage(Object[] img, int x, int y, int transform, int anchor) {
		// A slot still waiting for Widget.processPending is null.
		if (img == null || (this.tint & 0xFF000000) == 0 || this.scaleX == 0 || this.scaleY == 0) {
			// A tint with zero alpha draws nothing. A zero scale would also divide by zero in du
			// and dv below.
			return;
		}
		Image image = (Image)img[2];
		int w = Widget.getImageWidth(img);
		int h = Widget.getImageHeight(img);
		// Mutable slots never take this path, because their key colour must first be turned
		// transparent.
		if (this.tint == NO_TINT && this.scaleX == 1024 && this.scaleY == 1024 && this.rotation == 0 && !image.isMutable()) {
			// Sprite names the flips the other way round: TRANS_MIRROR (2) is horizontal.
			int t = transform == 1 ? Sprite.TRANS_MIRROR : transform == 2 ? Sprite.TRANS_MIRROR_ROT180 : transform;
			this.g.drawRegion(image, 0, 0, w, h, t, this.originX + x, this.originY + y, anchor);
			return;
		}
		int[] src = (int[])img[3];
		if (src == null) {
			src = new int[w * h];
			Widget.getImageRGB(img, src, 0, w, 0, 0, w, h);
			if (image.isMutable()) {
				// An offscreen slot: the clear colour is transparent. Its pixels are kept until
				// the next clear.
				for (int i = src.length; --i >= 0;) {
					// The low four bits of each channel are ignored, so 0xF804F8 also counts as
					// the key colour.
					if ((src[i] & 0xF0F0F0) == (KEY & 0xF0F0F0)) {
						src[i] = 0;
					}
				}
				// Only mutable slots keep their pixels. An immutable image is read again on every
				// transformed draw.
				img[3] = src;
			}
		}
		// Rotation matrix in 16.16. A positive angle turns the picture so that its downward axis
		// points along (sin, cos): the heading that GameScreen stores for rotated actors.
		double angle = this.rotation * Math.PI / 32768;
		int c = (int)(Math.cos(angle) * 65536);
		int s = (int)(Math.sin(angle) * 65536);
		// The box that the scaled and turned picture covers, relative to the origin.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int k = 0; k < 4; ++k) {
			// Corner k takes x + w when bit 0 is set and y + h when bit 1 is set. A scale of 1024
			// is 1.0.
			long px = (long)((k & 1) == 0 ? x : x + w) * this.scaleX >> 10;
			long py = (long)((k & 2) == 0 ? y : y + h) * this.scaleY >> 10;
			int tx = (int)(px * c + py * s >> 16);
			int ty = (int)(py * c - px * s >> 16);
			minX = Math.min(minX, tx);
			minY = Math.min(minY, ty);
			maxX = Math.max(maxX, tx);
			maxY = Math.max(maxY, ty);
		}
		// Only the part inside the clip is built.
		int x0 = Math.max(minX - 1 + this.originX, this.g.getClipX());
		int y0 = Math.max(minY - 1 + this.originY, this.g.getClipY());
		int x1 = Math.min(maxX + 2 + this.originX, this.g.getClipX() + this.g.getClipWidth());
		int y1 = Math.min(maxY + 2 + this.originY, this.g.getClipY() + this.g.getClipHeight());
		int bw = x1 - x0;
		int bh = y1 - y0;
		if (bw <= 0 || bh <= 0) {
			return;
		}
		int ta = this.tint >>> 24;
		int tr = this.tint >> 16 & 0xFF;
		int tg = this.tint >> 8 & 0xFF;
		int tb = this.tint & 0xFF;
		// Source steps (16.16) for one destination pixel to the right.
		int du = (int)(((long)c << 10) / this.scaleX);
		int dv = (int)(((long)s << 10) / this.scaleY);
		int[] dst = new int[bw * bh];
		int o = 0;
		for (int j = 0; j < bh; ++j) {
			// Centre of the first pixel of the row, relative to the origin, turned back and unscaled.
			long fx = ((long)(x0 - this.originX) << 16) + 32768;
			long fy = ((long)(y0 + j - this.originY) << 16) + 32768;
			// This applies the inverse of the corner rotation, then subtracts x and y to get
			// coordinates inside the picture.
			int u = (int)(((fx * c - fy * s) >> 16 << 10) / this.scaleX) - (x << 16);
			int v = (int)(((fx * s + fy * c) >> 16 << 10) / this.scaleY) - (y << 16);
			for (int i = 0; i < bw; ++i, ++o, u += du, v += dv) {
				int su = u >> 16;
				int sv = v >> 16;
				// Destination pixels that map outside the picture stay 0, which is transparent.
				if (su < 0 || sv < 0 || su >= w || sv >= h) {
					continue;
				}
				if ((transform & 1) != 0) {
					su = w - 1 - su;
				}
				if ((transform & 2) != 0) {
					sv = h - 1 - sv;
				}
				int p = src[sv * w + su];
				int a = p >>> 24;
				// Transparent pixels, and every pixel under the neutral tint, are copied
				// unchanged.
				if (a == 0 || this.tint == NO_TINT) {
					dst[o] = p;
					continue;
				}
				// Each channel is multiplied by tint / 128: channel 200 with tint 0x40 gives 100.
				// A tint above 0x80 brightens, clamped at 255.
				int r = Math.min(255, (p >> 16 & 0xFF) * tr >> 7);
				int gr = Math.min(255, (p >> 8 & 0xFF) * tg >> 7);
				int b = Math.min(255, (p & 0xFF) * tb >> 7);
				// Alpha scales by (ta + 1) / 256. ta 255 keeps it unchanged, and ta 0x80 turns 255
				// into 128.
				dst[o] = (a * (ta + 1) >> 8) << 24 | r << 16 | gr << 8 | b;
			}
		}
		this.g.drawImage(Image.createRGBImage(dst, bw, bh, true), x0, y0, Graphics.TOP | Graphics.LEFT);
	}
}
