import javax.microedition.lcdui.Image;

/**
 * The "more games" links pages (states 34, 35, 36, 41): one Widget page per link, plus the
 * "could not open" page (index -1) and the "nolink" notice (index -2). GameScreen drives them.
 */
public class ConfigTable {
	static int[][] table;
	static int elapsedTime;
	static String[] links = new String[0];
	static int index;
	static int currentIndex;
	static int savedIndex;
	static Object[][] pages;
	static Object[] failedPage;
	static Object[] noLinkPage;
	static Object[] current;
	static int confirmEvent;
	static String selectedLink;
	static int pageCount;
	static Image leftArrow;
	static Image rightArrow;

	/**
	 * Builds a page for each non-null link. Page i takes its title from titleIds[i] and its text
	 * from textIds[i], moreIds[i] and lastIds[i] (text ids, -1 = none); a page with no text shows
	 * its link. confirm is the soft key that opens a link, style the Widget style.
	 */
	static void configure(int[] titleIds, int[] textIds, int[] moreIds, int[] lastIds, String[] all, int confirm, int style) {
		confirmEvent = confirm;
		leftArrow = createArrow(false);
		rightArrow = createArrow(true);
		int count = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null) {
				count++;
			}
		}
		// These arrays are sized to the non-null links only, so page i belongs to links[i], not to
		// all[i].
		links = new String[count];
		pages = new Object[count][];
		// Each side gives up the arrow width plus 5 pixels, 13 with the 8-pixel arrows. This
		// happens only when there is more than one page to step through.
		int margin = count > 1 ? rightArrow.getWidth() + 5 : 0;
		count = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null) {
				String[] rows = {text(textIds, i), text(moreIds, i), text(lastIds, i)};
				// A page whose three text ids yield no text still shows something: its link, as
				// the first row.
				if (rows[0] == null && rows[1] == null && rows[2] == null) {
					rows[0] = all[i];
				}
				links[count] = all[i];
				pages[count++] = createPage(text(titleIds, i), rows, margin, style, confirm);
			}
		}
		failedPage = createPage(null, new String[]{GameScreen.decodeString(196608)}, 0, style, -1);
		noLinkPage = createPage(null, new String[]{GameScreen.decodeString(196609)}, 0, style, -1);
		pageCount = count;
		// A new configuration starts on the first page with no page shown.
		index = 0;
		currentIndex = 0;
		savedIndex = 0;
		current = null;
		elapsedTime = 0;
	}

	private static String text(int[] ids, int i) {
		// ids may be shorter than all, and a missing entry counts as no text.
		return i < ids.length ? GameScreen.decodeString(ids[i]) : null;
	}

	// A paged Widget page: fire and the left soft key send left (confirmEvent on a link page, -1
	// on the two notices), the right soft key sends Back.
	private static Object[] createPage(String title, String[] rows, int margin, int style, int left) {
		Object[] page = new Object[26];
		Widget.initState(page);
		Widget.setupLayout(page, 1, rows.length, 3);
		Widget.setTitle(page, title, null, 1);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				Widget.setItem(page, i, 1, rows[i], -1);
			}
		}
		((int[]) page[7])[0] = left;
		((int[]) page[7])[1] = GameMidlet.BACK;
		Widget.applyStyle(page, style);
		// Style 5 keeps the title-bar colours it finds (0, black); use those of styles 3 and 4.
		((int[]) page[21])[16] = 0xCCCCFF;
		((int[]) page[21])[17] = 0x9999FF;
		Widget.setBounds(page, margin, 0, GameScreen.getScreenWidth() - 2 * margin,
				GameScreen.getCanvasHeight() - GameScreen.getLineHeight());
		return page;
	}

	// A white triangle 8 x 15 on a transparent background, pointing right or left.
	private static Image createArrow(boolean right) {
		int[] rgb = new int[8 * 15];
		for (int y = 0; y < 15; y++) {
			// Row lengths run 1..8 and back to 1, with y = 7 the full 8 pixels, so a right arrow's
			// apex is at x = 7. Pixels never set stay 0, which is fully transparent.
			int length = (y < 8 ? y : 14 - y) + 1;
			for (int x = 0; x < length; x++) {
				rgb[y * 8 + (right ? x : 7 - x)] = 0xFFFFFFFF;
			}
		}
		return Image.createRGBImage(rgb, 8, 15, true);
	}
}
