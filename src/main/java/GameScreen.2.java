import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener
{
	public static int getCanvasHeight()
	{
		return instance.getHeight();
	}

	public static Image createImage(int window)
	{
		Image nodeX = null;
		if (window != -1)
		{
			byte[] bytes = loadResourceBytes(window);
			nodeX = Image.createImage(bytes, 0, bytes.length);
		}
		return nodeX;
	}

	public static DataInputStream openStream(int l)
	{
		if (l != -1)
		{
			return new DataInputStream(new ByteArrayInputStream(loadResourceBytes(l)));
		}
		return null;
	}

	public static void repaintNow()
	{
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}
	
	public static void setCurrentData(Object[] tipa)
	{
		gameState = tipa;
		if (tipa != null)
		{
			int barHeight = Widget.getFontHeight(gameState) + 2 + 2;
			if (barHeight > bottomBarHeight)
			{
				bottomBarHeight = barHeight;
			}
		}
	}

	// The high 16 bits select the data file, the low 16 bits the chunk inside it;
	// each byte of the chunk indexes the character table kept in chunk 0 of file 0.
	public static String decodeString(int l)
	{
		int fileIndex;
		int chunkIndex;
		String s;
		byte[] data;
		Object object;
		DataInputStream _rs;
		if (l == -1)
		{
			return null;
		}
		if (l == -2)
		{
			return "";
		}
		try
		{
			// The character table is read once, from chunk 0 of file "l0_0", skipping two leading
			// bytes before the UTF string.
			if (charBuffer == null)
			{
				fileIndex = 0;
				chunkIndex = 0;
				s = new StringBuffer().append("l").append(fileIndex).append("_").append(chunkIndex).toString();
				object = null;
				loadDataFile(s);
				byte[] bytes = getChunk(0);
				_rs = new DataInputStream(new ByteArrayInputStream(bytes));
				_rs.readByte();
				_rs.readByte();
				String src = _rs.readUTF();
				_rs.close();
				charBuffer = src.toCharArray();
			}
			fileIndex = l >>> 16;
			// Example: 0x00030007 loads file "l3_7" and decodes chunk 7.
			chunkIndex = l & 0x0000FFFF;
			s = new StringBuffer().append("l").append(fileIndex).append("_").append(chunkIndex).toString();
			object = null;
			loadDataFile(s);
			data = getChunk(chunkIndex);
			StringBuffer buffer = new StringBuffer(data.length);
			for (int i = 0; i < data.length; ++i)
			{
				// Bytes are masked to 0..255 so values above 127 still index the table rather than
				// going negative.
				buffer.append(charBuffer[(data[i] & 0xff)]);
			}
			return buffer.toString();
		}
		catch (Exception _evt)
		{
			// Any load or lookup failure yields null, the same as the -1 id.
			return null;
		}
	}

	public static void showTooltip(int newTimeToGo, final int pos)
	{
		String music;
		Image name;
		int type;
		// Cache keys put a kind tag in the top byte over the id: 1 text, 2 image, 3 the numeric
		// priority that is compared below.
		music = (String)cache.get(new Integer(16777216 | newTimeToGo));
		name = (Image)cache.get(new Integer(33554432 | newTimeToGo));
		type = ((Integer)cache.get(new Integer(50331648 | newTimeToGo))).intValue();
		boolean primary = true;
		int index = -1;
		if (pos == 0)
		{
			// Types other than 0 and 1 go to the pending slot, and displace an existing pending
			// entry only when their value is higher.
			if (type != 0 && type != 1)
			{
				if (pendingIndex == -1)
				{
					primary = false;
				}
				else if (type > level)
				{
					index = pendingIndex;
					primary = false;
				}
			}
			else if (activeIndex != -1)
			{
				// A type 0 or 1 entry moves the current active entry aside when its value is
				// higher than the active value.
				if (type < frameCounter)
				{
					index = activeIndex;
				}
				else
				{
					primary = false;
				}
			}
			if (index != -1)
			{
				// The displaced entry is re-shown after clearing: to the primary slot with mode 3,
				// to the pending slot with mode 1.
				clearPending();
				if (primary)
				{
					showTooltip(index, 3);
				}
				else
				{
					showTooltip(index, 1);
				}
			}
		}
		else if (pos == 1)
		{
		}
		else
		{
			primary = false;
		}
		if (primary)
		{
			activeIndex = newTimeToGo;
			frameCounter = type;
			activeImage = name;
			statusText = music;
		}
		else
		{
			pendingIndex = newTimeToGo;
			level = type;
			backgroundImage = name;
			musicName = music;
		}
	}

	public static byte[] loadRecord(String name)
	{
		GameMidlet.storageTouched = true;
		byte[] temp = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			temp = rs.getRecord(1);
			rs.closeRecordStore();
		}
		catch (Exception _ex)
		{
		}
		return temp;
	}

	public static void saveRecord(String name, byte[] buf, int isNew)
	{
		GameMidlet.storageTouched = true;
		// Once setNeedsRedraw has been called, only calls with isNew equal to 1 write.
		if (needsRedraw && isNew != 1)
		{
			return;
		}
		try
		{
			// The store is deleted before it is rewritten so that the data is always record 1,
			// which loadRecord reads; a null buffer just removes the store.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception _ex)
		{
		}
		if (buf != null)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore(name, true);
				rs.addRecord(buf, 0, buf.length);
				rs.closeRecordStore();
			}
			catch (Exception _ex)
			{
			}
		}
	}

	public static void setNeedsRedraw()
	{
		needsRedraw = true;
	}

	public static void releaseSounds(int pos)
	{
		if (pos == 0)
		{
			// Releases every tracked key at index 0 through timer, then marks the list empty with
			// -1.
			for (int i = 0; i <= timer; ++i)
			{
				midlet.setKeyState(pressedKeys[i], 1);
			}
			timer = -1;
		}
	}

	public static void registerImage(int id, int type, Image name, int timeToGo)
	{
		cache.put(new Integer(id), new Integer(type));
		cache.put(new Integer(16777216 | id), decodeString(type));
		if (name != null)
		{
			cache.put(new Integer(33554432 | id), name);
		}
		cache.put(new Integer(50331648 | id), new Integer(timeToGo));
	}

	public static void clearPending()
	{
		activeIndex = -1;
		activeImage = null;
		statusText = null;
		pendingIndex = -1;
		backgroundImage = null;
		musicName = null;
	}

	public static void stopMusic2()
	{
		closePlayer(musicPlayer);
		animFrame = -1;
		musicPlayer = null;
	}

	private static void setObjectAnimation(int[] tokenType, int timeToWait, int status)
	{
		if (status > maxStatus)
		{
			status = maxStatus;
		}
		tokenType[0] = timeToWait;
		tokenType[1] = status;
	}

	private static void playMusic(int loopCount, int index)
	{
		if (level2 == 0)
		{
			return;
		}
		if (loopCount != -1)
		{
			closePlayer(null);
			stopMusic2();
			levelIndex = index;
			musicPlayer = preparePlayer(loopCount, index);
			animFrame = loopCount;
		}
	}

	// Chunk offsets are stored as big-endian ints after the chunk count at byte 4.
	private static byte[] getChunk(int chunkId)
	{
		int fileLength = fileBytes.length;
		int count = readInt(4);
		int offset = readInt(8 + (chunkId << 2));
		int length;
		if (chunkId == count - 1)
		{
			length = fileLength - offset;
		}
		else
		{
			length = readInt(8 + (chunkId << 2) + 4) - offset;
		}
		byte[] data = new byte[length];
		System.arraycopy(fileBytes, offset, data, 0, length);
		return data;
	}

	private static int readInt(int pos)
	{
		return (fileBytes[pos] & 0xff) << 24 | (fileBytes[pos + 1] & 0xff) << 16 | (fileBytes[pos + 2] & 0xff) << 8 | fileBytes[pos + 3] & 0xff;
	}

	// Entry 5 is a "!.!"-separated list whose items may be overridden by application properties;
	// it yields null when every item ends up as "none".
	public static String getStringResource(final int stringId)
	{
		String string = menuItems[stringId - 1];
		if (stringId == 5)
		{
			String s = string;
			string = null;
			if (s != null)
			{
				String aid = menuItems[24];
				int allNone = 1;
				int arrayLen = 0;
				int arrayIndex = 0;
				int nindex;
				// First pass counts the items so the array can be sized; a trailing separator adds
				// no empty item.
				int index_eom = 0;
				while (index_eom < s.length())
				{
					arrayLen++;
					if ((nindex = s.indexOf("!.!", index_eom)) == -1)
					{
						nindex = s.length();
					}
					index_eom = nindex + "!.!".length();
				}
				String[] names = new String[arrayLen];
				index_eom = 0;
				while (arrayIndex < names.length)
				{
					if ((nindex = s.indexOf("!.!", index_eom)) == -1)
					{
						nindex = s.length();
					}
					String name = s.substring(index_eom, nindex);
					String cfg_name = new StringBuffer().append("DCHOC-GMG-").append(arrayIndex).toString();
					String cfg_value;
					// The property "DCHOC-GMG-<n>" replaces item n, and a value equal to
					// menuItems[24] turns it into "none".
					if ((cfg_value = GameMidlet.instance.getAppProperty(cfg_name)) != null && ! cfg_value.equals(""))
					{
						if (cfg_value.equals(aid))
						{
							cfg_value = "none";
						}
						name = cfg_value;
					}
					if (!name.equals("none") && allNone != 0)
					{
						allNone = 0;
					}
					names[arrayIndex] = name;
					++arrayIndex;
					index_eom = nindex + "!.!".length();
				}
				if (allNone == 0)
				{
					string = names[0];
					for (int i = 1; i < names.length; ++i)
					{
						string = new StringBuffer().append(string).append("!.!").append(names[i]).toString();
					}
				}
			}
		}
		return string;
	}

	public static int mapKeyCode(int keyCode)
	{
		int keyCode_ = 0;
		// Digits, '*' and '#' pass through unchanged; directions and fire map to the keypad digits
		// 2, 4, 5, 6 and 8.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
		{
			return keyCode;
		}
		try
		{
			// The -11111 code skips getGameAction and maps to 0.
			if (keyCode != -11111)
			{
				keyCode_ = instance.getGameAction(keyCode);
			}
		}
		catch (Exception _cly)
		{
		}
		if (keyCode_ != 0)
		{
			if (keyCode_ == Canvas.RIGHT)
			{
				keyCode_ = 54;
			}
			else if (keyCode_ == Canvas.DOWN)
			{
				keyCode_ = 56;
			}
			else if (keyCode_ == Canvas.LEFT)
			{
				keyCode_ = 52;
			}
			else if (keyCode_ == Canvas.UP)
			{
				keyCode_ = 50;
			}
			else if (keyCode_ == Canvas.FIRE)
			{
				keyCode_ = 53;
			}
			else
			{
				keyCode_ = 0;
			}
			return keyCode_;
		}
		else
		{
			return 0;
		}
	}

	public final void paint(Graphics g)
	{
		// Only repaints started by repaintNow draw anything; other platform repaints leave the
		// screen as it is.
		if (repainting)
		{
			midlet.drawScreen(g);
			Graphics g2 = g;
			g.setClip(0, 0, instance.getWidth(), instance.getHeight());
			int spaceWidth = instance.getWidth();
			int yOffset = instance.getHeight() - 2;
			g2.setFont(font);
			if (activeIndex == -1)
			{
			}
			else if (activeImage != null)
			{
				// Anchor 20 is TOP|LEFT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT; the pending item is
				// aligned to the right edge.
				g2.drawImage(activeImage, 2, yOffset - activeImage.getHeight(), 20);
			}
			else if (gameState != null)
			{
				Widget.drawString(gameState, g2, statusText, 2, yOffset, 36);
			}
			else
			{
				// black outline, then the white text
				int x = 2;
				int y = yOffset - 1;
				int color = 0;
				g2.setColor(0);
				g2.drawString(statusText, x, y, 36);
				g2.drawString(statusText, x + 1, y - 1, 36);
				g2.drawString(statusText, x + 2, y, 36);
				g2.drawString(statusText, x + 1, y + 1, 36);
				g2.setColor(color = 0xffffff);
				g2.drawString(statusText, x + 1, y, 36);
			}
			if (pendingIndex == -1)
			{
			}
			else if (backgroundImage != null)
			{
				g2.drawImage(backgroundImage, spaceWidth - 2 - backgroundImage.getWidth(), yOffset - backgroundImage.getHeight(), 20);
			}
			else if (gameState != null)
			{
				Widget.drawString(gameState, g2, musicName, spaceWidth - 2 - Widget.stringWidth2(gameState, musicName), yOffset, 36);
			}
			else
			{
				int x = spaceWidth - 2;
				int y = yOffset - 1;
				int color = 0;
				g2.setColor(0);
				g2.drawString(musicName, x - 1, y, 40);
				g2.drawString(musicName, x, y - 1, 40);
				g2.drawString(musicName, x + 1, y, 40);
				g2.drawString(musicName, x, y + 1, 40);
				g2.setColor(color = 0xffffff);
				g2.drawString(musicName, x, y, 40);
			}
		}
	}

	private static Player createPlayer(int text)
	{
		try
		{
			byte[] data = loadResourceBytes(text);
			Player pl = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[0]);
			pl.addPlayerListener(instance);
			return pl;
		}
		catch (Exception _ex)
		{
		}
		return null;
	}

	private static String replaceFirst(String text, String target, String replacement)
	{
		int indexOf;
		if ((indexOf = text.indexOf(target)) >= 0)
		{
			return new StringBuffer().append(text.substring(0, indexOf)).append(replacement)
					.append(text.substring(indexOf + target.length())).toString();
		}
		return text;
	}

	private static void closePlayer(Player p)
	{
		if (p != null)
		{
			try
			{
				p.stop();
				p.deallocate();
				p.close();
			}
			catch (Exception _ex)
			{
			}
		}
	}

	public final void playerUpdate(Player _p, String _info, Object _win)
	{
	}

	protected final void showNotify()
	{
		// The first show after a pause just clears the flag; otherwise the midlet is started
		// again.
		if (paused)
		{
			paused = false;
		}
		else
		{
			try
			{
				midlet.startApp();
			}
			catch (Throwable _ex)
			{
			}
		}
	}

	public static Board getMainState()
	{
		if (boardState == null)
		{
			boardState = new Board();
		}
		return boardState;
	}

	public static Entity getSecondaryState()
	{
		if (entityState == null)
		{
			entityState = new Entity();
		}
		return entityState;
	}

	private static void initEnvelope(Object[] params)
	{
		params[0] = new int[6];
		params[1] = new long[1];
		params[2] = new boolean[3];
		((boolean[])params[2])[1] = false;
		((boolean[])params[2])[2] = true;
	}

	private static void configureEnvelope(Object[] actor, int restart, int param_NodeId, boolean param_Node, int type)
	{
		((int[])actor[0])[1] = restart;
		if (type == 5)
		{
			// Type 5 targets one eighth more than requested, e.g. 80 becomes 90, while slot 1
			// keeps the unscaled 80.
			restart += restart >> 3;
		}
		((int[])actor[0])[0] = restart;
		((int[])actor[0])[3] = param_NodeId;
		((int[])actor[0])[5] = type;
		((boolean[])actor[2])[0] = param_Node;
		((int[])actor[0])[4] = 0;
		((int[])actor[0])[2] = 0;
		((boolean[])actor[2])[1] = true;
		((boolean[])actor[2])[2] = false;
		((long[])actor[1])[0] = elapsedTime;
	}

	private static void resetEnvelope(Object[] envelope)
	{
		// Restarting keeps the base offset in slot 2, which configureEnvelope would otherwise
		// zero.
		int deltaTime = ((int[])envelope[0])[2];
		configureEnvelope(envelope, ((int[])envelope[0])[1], ((int[])envelope[0])[3], ((boolean[])envelope[2])[0], ((int[])envelope[0])[5]);
		((int[])envelope[0])[2] = deltaTime;
	}

	// Advances the envelope by the time elapsed since its last update and returns its
	// current value, shaped by the curve type kept in slot 5.
	private static int computeEnvelope(Object[] packet)
	{
		if (!((boolean[])packet[2])[1])
		{
			return 0;
		}
		int dt = 0;
		if (!((boolean[])packet[2])[2])
		{
			// Flag 2 is set by initEnvelope and cleared by configureEnvelope, so a
			// never-configured envelope does not advance.
			dt = (int)(elapsedTime - ((long[])packet[1])[0]);
		}
		if (dt > 0)
		{
			((int[])packet[0])[4] += dt;
			if (((int[])packet[0])[4] > ((int[])packet[0])[3])
			{
				((int[])packet[0])[4] = ((int[])packet[0])[3];
			}
			((long[])packet[1])[0] = elapsedTime;
		}
		int deltaTime_ = ((int[])packet[0])[4];
		Object[] tokn = packet;
		int part = 0;
		switch (((int[])tokn[0])[5])
		{
		case 0:
		// Linear curve: value grows from 0 to slot 0 in proportion to elapsed over duration (slot
		// 3); for slot 0 = 100, duration = 400 and elapsed 100 this yields 25.
		part = deltaTime_ * ((int[])tokn[0])[0] / ((int[])tokn[0])[3];
		break;
		case 1:
		// The lookup input runs from 16384 to 32768 as time advances, so the result is slot 0
		// minus the scaled lookup, with 32768 as the fixed-point unit.
		part = ((int[])tokn[0])[0] - (Widget.getResourceLength((deltaTime_ << 14) / ((int[])tokn[0])[3] + 16384) * ((int[])tokn[0])[0] / 32768);
		break;
		case 2:
		part = Widget.getResourceLength((deltaTime_ << 14) / ((int[])tokn[0])[3]) * ((int[])tokn[0])[0] / 32768;
		break;
		case 3:
		// Here elapsed is scaled by 32768 rather than shifted by 14, so the lookup input spans
		// twice the range of case 2 over the same duration.
		part = Widget.getResourceLength((deltaTime_ * 32768) / ((int[])tokn[0])[3]) * ((int[])tokn[0])[0] / 32768;
		break;
		case 4:
		// Averages the scaled lookup with slot 0 via the shift, then subtracts from slot 0; with
		// 32768 as the unit the lookup covers 16384 upward.
		part = ((int[])tokn[0])[0] - ((Widget.getResourceLength((deltaTime_ * 32768) / ((int[])tokn[0])[3] + 16384) * ((int[])tokn[0])[0] / 32768 + ((int[])tokn[0])[0]) >> 1);
		break;
		case 5:
		// Scaling by 20480 makes the lookup input reach 20480 at the end of the duration.
		part = Widget.getResourceLength((deltaTime_ * 20480) / ((int[])tokn[0])[3]) * ((int[])tokn[0])[0] / 32768;
		break;
		default:
		part = 0;
		break;
		}
		// Slot 2 is an added base; flag 0 picks rising (part) or falling (slot 1 minus part).
		return ((int[])packet[0])[2] + (((boolean[])packet[2])[0] ? part : ((int[])packet[0])[1] - part);
	}

	private static boolean isEnvelopeDone(Object[] envelope)
	{
		if (((int[])envelope[0])[4] >= ((int[])envelope[0])[3])
		{
			return true;
		}
		return false;
	}

	// Finds the heading towards the target by a binary search over the slope table,
	// then stores the rotation and the offsets relative to the actor's anchor.
	private static void setupFrame(Object[] actor, int id, int[] param_xFrame, int[] param_yFrame)
	{
		int valX = ((int[])actor[1])[5] - param_xFrame[((int[])actor[1])[28]];
		int valY = ((int[])actor[1])[8] - param_yFrame[((int[])actor[1])[28]];
		int valXR = valX;
		int valYR = 99999;
		// A horizontal offset of zero keeps the 99999 sentinel, which is above any entry the
		// search compares against.
		if (valY != 0)
		{
			// Ratio of x to y offsets in 10-bit fixed point; x = 3, y = 4 gives 768.
			valYR = (valXR << 10) / valY;
		}
		if (valYR < 0)
		{
			valYR = -valYR;
		}
		int index1 = 0;
		int index2 = 32;
		int index3 = 64 - 1;
		// Binary search over entries 0..63 of curveC; it needs the table sorted ascending and
		// leaves index2 at the match or the last midpoint.
		while (index1 < index3 - 1)
		{
			if (valYR > curveC[index2])
			{
				index1 = index2;
			}
			else if (valYR < curveC[index2])
			{
				index3 = index2;
			}
			else
			{
				break;
			}
			index2 = index1 + index3 >> 1;
		}
		((int[])actor[1])[15] = valXR >= 0 ? (valY >= 0 ? index2 : 256 / 2 - index2) : (valY < 0 ? index2 + 256 / 2 : 256 - index2 & 0xff);
		((int[])actor[1])[15] = (((int[])actor[1])[15] + id) % 256;
		((int[])actor[1])[26] = ((int[])actor[1])[15];
		((int[])actor[1])[15] <<= 8;
		((int[])actor[1])[24] = ((int[])actor[1])[5] - (((int[])actorTable[((int[])actor[1])[28]][7])[2] - ((Widget)actor[0]).getAnchorX() / 2);
		if (((int[])actor[1])[24] == 0)
		{
			((int[])actor[1])[24] = 1;
		}
		((int[])actor[1])[25] = ((int[])actor[1])[8] - ((int[])actorTable[((int[])actor[1])[28]][7])[3];
		((int[])actor[1])[27] = 0;
		((int[])actor[1])[13] = ((int[])actor[1])[8];
	}

	private static void resetActor(Object[] actor)
	{
		((Widget)actor[0]).releaseParts();
		setActorState(actor, 7);
	}

	private static void drawActor(Object[] actor, Graphics scenex, int viewcx, int viewcy, int viewbuffw, int viewbuffh)
	{
		if (actorVisible[((int[])actor[1])[0]])
		{
			if (((int[])actor[1])[0] == 6 || ((int[])actor[1])[0] == 10)
			{
				((int[])actor[1])[5] = chain.xPositions[((int[])actorTable[((int[])actor[1])[28]][5])[0]] >> 18;
				((int[])actor[1])[8] = chain.yPositions[((int[])actorTable[((int[])actor[1])[28]][5])[0]] >> 18;
			}
			int valCenterScreenX = ((int[])actor[1])[5] - viewcx;
			int valCenterScreenY = ((int[])actor[1])[8] - viewcy;
			int halfTWidth = ((Widget)actor[0]).getPartWidth();
			int halfTHeight = ((Widget)actor[0]).getPartWidth();
			if (((int[])actor[1])[15] != 0)
			{
				Widget.setRenderMode(((int[])actor[1])[15]);
			}
			((Widget)actor[0]).setFrame(((int[])actor[1])[18], 1, true);
			if (!((Widget)actor[0]).isFinished())
			{
				((Widget)actor[0]).seekTo(((int[])actor[1])[19]);
			}
			// Positions are halved relative to the view centre before the visibility test.
			int dx = valCenterScreenX * 50 / 100;
			int dy = valCenterScreenY * 50 / 100;
			// Actors fully outside the view buffer are not painted.
			if (dx + halfTWidth < 0 || dx - halfTWidth >= viewbuffw || dy + halfTHeight < 0 || dy - halfTHeight >= viewbuffh)
			{
			}
			else
			{
				((Widget)actor[0]).paint(scenex, dx, dy);
			}
			if (((int[])actor[1])[0] == 5)
			{
				Widget.drawString(cursorData, scenex, "!", valCenterScreenX * 50 / 100, valCenterScreenY * 50 / 100 - (viewbuffh >> 5), 33);
			}
			// The render mode set for a rotated actor is reset to 0 so later drawing is not
			// rotated.
			if (((int[])actor[1])[15] != 0)
			{
				Widget.setRenderMode(0);
			}
			if (((int[])actor[1])[0] == 9)
			{
				scenex.setClip(0, 0, viewbuffw, viewbuffh);
			}
		}
	}

	private static void setActorState(Object[] actor, int state)
	{
		((int[])actor[1])[0] = state;
		// Every state except 0 and 8 clears the actor's flag 0.
		if (state != 0 && state != 8)
		{
			((boolean[])actor[2])[0] = false;
		}
	}
	
	public static long elapsedTime;
	private static GameMidlet midlet;
	private static GameScreen instance;
	private static int animFrame;
	private static int[] pressedKeys;
	private static short[] curveC;
	private static Board boardState;
	private static Entity entityState;
	private static int timer;
	private static Image activeImage;
	private static char[] charBuffer;
	private static Player musicPlayer;
	private static int activeIndex;
	private static Image backgroundImage;
	private static int pendingIndex;
	private static String statusText;
	private static String musicName;
	private static Font font;
	private static int bottomBarHeight;
	private static Object[] gameState;
	private static int frameCounter;
	private static int level;
	private static Hashtable cache;
	private static int cursor;
	private static int levelIndex;
	private static Object[] cursorData;
	private static int level2;
	private static final String[] mimeTypes;
	private static byte[] fileBytes;
	private static boolean paused;
	private static int[] indexTableA;
	private static int[] indexTableB;
	private static Object[][] actorTable;
	private static boolean[] actorVisible;
	private static Chain chain;
	private static String[] menuItems;
	private static boolean repainting;
	private static boolean needsRedraw;
	private static int maxStatus;
}
