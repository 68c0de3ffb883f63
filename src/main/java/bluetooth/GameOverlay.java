/*
 * Draws the in-game overlays on the game canvas and reads their keys: a bottom status panel with
 * wrapped lines, corner labels and animated dots; a queue of timed popup messages that can scroll
 * and be dismissed; and a two-item main menu. initInstance creates the one instance, held in the
 * static instance field. updateLayout derives geometry from the canvas size. setPanelText and
 * enqueueMessage feed the panel and the queue. The paint methods run every frame, and that
 * per-frame call is also what advances message timing.
 */
package bluetooth;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import logic.OkeyCanvas;

/**
 *	Bu sinif oyun arayuzu icindeki panel ve game event rutinleri icin
 *	kullanilmaktadir
 */
public final class GameOverlay {


	private static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	//oyun ekraninda konumu gerekli paneller icin gerekli veriler...


	private OkeyCanvas gameCanvas;

	private int panelHeight;
	private int margin;
	private int screenWidth, screenHeight, textY;

	private Image backgroundImage;

	private static final String animationDots[] = {".", "..", "...", "...."};
	/**
	 * Shared frame counter that picks the dots string; the modulo in paintMessageBox keeps it
	 * within 0..119.
	 */
	private static int animationFrame = 0;

	private boolean visible;

	private boolean showDots;

	private String leftText, rightText;

	/**
	 * konsoldaki diyalog paneli icin
	 */
	private String[] messageLines = null;

	/**
	 * Static pixel height of the popup text area, recomputed by advanceQueue for each shown
	 * message; visibleLines, placement and scroll limits all follow from it.
	 */
	private static int popupContentHeight = 30;

	private int messageWidth;
	private int messageY;

	/**
	 * Each entry is an Object[] read by index: wrapped lines, start time (Long, ms), duration
	 * (Integer, ms), dismissable (Boolean), y position (Integer, -1 to center) and anchor bits
	 * (Integer).
	 */
	private Vector messageQueue = new Vector();
	private String[] currentLines;
	private long expireTime = -1;
	private long nextShowTime = -1;
	private boolean dismissable;

	public boolean showing = false;

	/**
	 * scrollOffset is a pixel offset kept at or below zero; firstLine and scrollPixel split it
	 * into a line index and a leftover pixel shift; a thumb height of 0 means no scrollbar.
	 */
	private int scrollOffset = -1;
	private int scrollPixel = -1;
	private int firstLine = -1;
	private int scrollThumbY = -1;
	private int scrollThumbHeight = -1;
	private int visibleLines = popupContentHeight / smallFont.getHeight() + 1;

	static  GameOverlay instance;

	private GameOverlay(OkeyCanvas canvas) {

		gameCanvas = canvas;
		updateLayout();
	}

	/**
	 * Resets panelHeight to 60, so a height set earlier by setPanelText is lost until that method
	 * runs again.
	 */
	final void updateLayout() {
		screenWidth = gameCanvas.getWidth();
		screenHeight = gameCanvas.getHeight();

		panelHeight = 60;
		margin = 2;

		textY = screenHeight - panelHeight - margin;
		backgroundImage = gameCanvas.getTransparentImage();

		messageWidth = screenWidth - 10;
		messageY = screenHeight - popupContentHeight - panelHeight;
	}


	public final void paintMessageBox(Graphics g) {

		// Advances even while the panel is hidden; the dots string shown changes every frame.
		animationFrame++;
		animationFrame %= animationDots.length * 30;

		if (!visible)
			return;

		g.setClip(margin, screenHeight - panelHeight, screenWidth - 2 * margin, panelHeight - margin);


		//panel arkaplani...
		g.setColor(0xffbfa0);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRect(margin, screenHeight - panelHeight, screenWidth - 2 * margin - 1, panelHeight - margin - 1);



		g.setFont(boldFont);
		g.setColor(0xee8c80);
		if (leftText != null) {
			g.drawString(leftText, 2 * margin, screenHeight - 2 * margin, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightText != null) {
			g.drawString(rightText, screenWidth - 2 * margin, screenHeight - 2 * margin, Graphics.BOTTOM | Graphics.RIGHT);
		}

		g.setColor(0xffbfa0);
		g.setFont(smallFont);
		g.setColor(0xffffff);
		String[] lines = messageLines;
		if (lines != null) {
		for (int i = 0; i < lines.length; i++) {
				g.setColor(0x00ffff);
				g.setFont(boldFont);
				g.drawString(lines[i], screenWidth / 2, textY + 3 + i * (boldFont.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
			}
		}

		// x is taken from the widest dots string, so the dots grow rightwards from a fixed left
		// edge.
		if (showDots)
			g.drawString(animationDots[animationFrame % animationDots.length], (screenWidth / 2) - (boldFont.stringWidth(animationDots[animationDots.length - 1]) / 2), screenHeight - margin - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The second argument is body text wrapped to the panel width, null clears it; null for a
	 * label clears that label. Passing "istanbul" for the body or a label leaves that part
	 * unchanged. The first argument shows the panel when it is "kapali", hides it when it is
	 * "cennet", and otherwise leaves visibility alone.
	 */
	public final void setPanelText(String pText, String pVisible, String pLeftText, String pRightText, boolean dots) {
		// The sentinel is matched by reference, so only the same interned literal is recognised,
		// not an equal string built at run time.
		if (pVisible != "istanbul") {
			if (pVisible != null) {
				messageLines = wrapText(pVisible, screenWidth - 2 * margin - 2, boldFont);
				// One row per wrapped line plus one for the corner labels: with a 12-pixel bold
				// font and two lines, 3 + 14 * 3 = 45 pixels; textY then moves up to match.
				panelHeight = 3 + (boldFont.getHeight() + 2) * (messageLines.length + 1);
			} else {
				messageLines = null;
				panelHeight = 3 + boldFont.getHeight() + 2;
			}

			textY = screenHeight - panelHeight - margin;

			showDots = dots;
		}

		if (pText == "kapali") {
			visible = true;
		} else if (pText == "cennet") {
			visible = false;
		}
		if (pLeftText != "istanbul") {
			leftText = pLeftText;
		}
		if (pRightText != "istanbul") {
			rightText = pRightText;
		}

	}

	/**
	 * Queues text to appear showDelay ms from now. A duration of 0 or less keeps it until it is
	 * dismissed or the next queued message falls due; pos -1 centers it, otherwise align decides
	 * whether pos marks its bottom, middle or top.
	 */
	public final void enqueueMessage(
			String text,
			int duration,
			int showDelay,
			int pos,
			boolean dismissable,
			int align) {

		long startTime = System.currentTimeMillis() + showDelay;

		String[] lines = wrapText(text, messageWidth - 3, smallFont);

		Object[] messageData = {lines,
		new Long(startTime),
		new Integer(duration),
		new Boolean(dismissable),
		new Integer(pos),
		new Integer(align)
		};

		messageQueue.addElement(messageData);

		if (nextShowTime <= 0) {
			nextShowTime = startTime;
		}
		advanceQueue();
	}

	/**
	 * Splits at newlines into trimmed paragraphs, then fills lines greedily word by word,
	 * measuring with f. With 6-pixel characters and width 30, "a bb ccc" gives "a" (fits), then "a
	 * bb" (24, still fits), then "a bb ccc" (48, too wide), so the result is "a bb" and "ccc". A
	 * word wider than width gets its own line unbroken; null gives one space line.
	 */
	private static String[] wrapText(String text, int width, Font f) {
		if (text == null) {
			String[] ret = {" "};
			return ret;
		}


		String lineText = null;
		Vector paragraphs = new Vector();
		int startIndex = -1;
		int nlIndex = -1;

		while ((nlIndex = text.indexOf('\n', startIndex + 1)) >= 0) {
			lineText = text.substring(startIndex + 1, nlIndex).trim();
			paragraphs.addElement(lineText);
			startIndex = nlIndex;
		}

		paragraphs.addElement(text.substring(startIndex + 1, text.length()).trim());

		Vector result = new Vector();

		for (int k = 0; k < paragraphs.size(); k++) {


			text = (String) paragraphs.elementAt(k);

			Vector textLine = new Vector();

			int whiteSpaceIndex = 0;
			int lastWhiteSpaceIndex = 0;
			boolean nextLine = true;

			while (nextLine) {

				if ((whiteSpaceIndex = text.indexOf(" ", lastWhiteSpaceIndex + 1)) <= 0) {
					textLine.addElement(text.substring(lastWhiteSpaceIndex, text.length()).trim());
					nextLine = false;

					break;
				}

				String tempText = text.substring(lastWhiteSpaceIndex, whiteSpaceIndex);

				lastWhiteSpaceIndex = whiteSpaceIndex;



				if ( f.charsWidth(tempText.toCharArray(), 0, tempText.toCharArray().length) > width ) {
					textLine.addElement(tempText.trim());
					continue;
				}



				while (nextLine) {

					if ((whiteSpaceIndex = text.indexOf(" ", lastWhiteSpaceIndex + 1)) <= 0) {
						char[] newChars = (tempText + text.substring(lastWhiteSpaceIndex, text.length())).trim().toCharArray();
						if ( f.charsWidth( newChars, 0, newChars.length ) < width) {
							textLine.addElement((tempText + text.substring(lastWhiteSpaceIndex, text.length())).trim());
						} else {
							textLine.addElement(tempText.trim());
							textLine.addElement(text.substring(lastWhiteSpaceIndex, text.length()).trim());
						}

						nextLine = false;

						break;
					} else {

                        char[] textChars = (tempText + text.substring(lastWhiteSpaceIndex, whiteSpaceIndex)).toCharArray();

						if (f.charsWidth(textChars, 0, textChars.length) > width) {
							textLine.addElement(tempText.trim());
							nextLine = true;

							break;
						} else {
							tempText = tempText + text.substring(lastWhiteSpaceIndex, whiteSpaceIndex);
							lastWhiteSpaceIndex = whiteSpaceIndex;
							nextLine = true;
						}
					}
				}
			}

			for ( int i = 0; i < textLine.size(); i++ ) {
				result.addElement ( textLine.elementAt( i ) );
			}
		}

		if ( result.size() == 0 ) {
			String[] ret = {" "};
			return ret;
		}

        String[] ret = new String[result.size()];
		for ( int i = 0; i < ret.length; i++ ) {
			ret[i] = (String)result.elementAt( i );
		}

		return ret;
	}

	public final synchronized void clearQueue() {
		if (messageQueue != null)
			messageQueue.removeAllElements();
		else
			messageQueue = new Vector();

		nextShowTime = -1;
		showing = false;
	}

	/**
	 * Idle and due: the head of the queue is shown and removed, and nextShowTime moves to the new
	 * head. While showing, the message ends when its expiry passes or when the next queued message
	 * falls due. So a duration-0 message followed by one queued with a 3000 ms delay stays until
	 * that delay passes, then is replaced.
	 */
	private synchronized void advanceQueue() {
		if (!showing) {
			if (System.currentTimeMillis() >= nextShowTime && nextShowTime > 0) {
				Object[] messageData = (Object[]) messageQueue.elementAt(0);

				currentLines = (String[]) messageData[0];
				dismissable = ((Boolean) messageData[3]).booleanValue();
				int pos = ((Integer) messageData[4]).intValue();
				int align = ((Integer) messageData[5]).intValue();
				int duration = ((Integer) messageData[2]).intValue();
				expireTime = duration > 0 ? nextShowTime + duration : -1;
				showing = true;

				messageQueue.removeElementAt(0);
				nextShowTime = messageQueue.size() != 0 ? ((Long) ((Object[]) messageQueue.elementAt(0))[1]).longValue() : -1;

				scrollOffset = 0;
				scrollPixel = 0;
				firstLine = 0;
				scrollThumbY = 0;

				// Up to three lines are sized to fit with no scrollbar; longer texts get a
				// three-line window, with a 20-pixel thumb for four or five lines and a 10-pixel
				// one for more.
				if (currentLines.length < 4) {
					scrollThumbHeight = 0;
					popupContentHeight = (smallFont.getHeight() + 1) * currentLines.length;
				} else {
					popupContentHeight = (smallFont.getHeight() + 1) * 3;
					scrollThumbHeight = currentLines.length > 5 ? 10 : 20;
				}

				visibleLines = (popupContentHeight / smallFont.getHeight()) + 1;

				if (pos == -1) { //center
					messageY = (screenHeight / 2) - (popupContentHeight / 2);
				// display the dialog box right above the given y position
				} else if ((align & Graphics.BOTTOM) != 0) {
					messageY = pos - popupContentHeight;
				} // display the dialog box centered at the given y position
				else if ((align & Graphics.VCENTER) != 0) {
					messageY = pos - (popupContentHeight / 2);
				} else { // display at the given y position
					messageY = pos;
				}
			} else if (nextShowTime < 0 && messageQueue.size() != 0) {
				// schedule the first queued message
				nextShowTime = ((Long) ((Object[]) messageQueue.elementAt(0))[1]).longValue();
			}
		} // a message is currently displayed
		else if (expireTime > 0 && expireTime < System.currentTimeMillis()) {
			showing = false;
			nextShowTime = messageQueue.size() != 0 ? ((Long) ((Object[]) messageQueue.elementAt(0))[1]).longValue() : -1;

		} else if (showing && nextShowTime < System.currentTimeMillis() && nextShowTime > 0) {
			showing = false;
			nextShowTime = messageQueue.size() != 0 ? ((Long) ((Object[]) messageQueue.elementAt(0))[1]).longValue() : -1;
		}
	}

	/**
	 * Advances the queue, draws the current popup, then applies this frame's keys, so scrolling or
	 * dismissal shows on the next frame. UP and DOWN move the text 2 pixels per frame; FIRE closes
	 * a dismissable message.
	 */
	final void paintMessages(Graphics g, int keySet) {

		advanceQueue();

		if (showing && currentLines != null) {

			g.setColor(0);
			g.setClip(
					(screenWidth - messageWidth) / 2,
					messageY - 1,
					messageWidth + 2,
					popupContentHeight + 1
					);

			g.drawImage(
					backgroundImage,
					0,
					0,
					Graphics.TOP | Graphics.LEFT
					);

			g.setClip(0, 0, screenWidth, screenHeight);

			g.setColor(0xffbfa0);
			g.drawRect(
					(screenWidth - messageWidth) / 2 - 1,
					messageY - 1,
					messageWidth + 2 + 1,
					popupContentHeight + 1);

			g.setClip(
					(screenWidth - messageWidth) / 2,
					messageY,
					messageWidth + 3,
					popupContentHeight);

			g.setFont(smallFont);
			g.setColor(0xffffff);

			for (int i = 0; i < visibleLines; i++) {
				if (i + firstLine < currentLines.length && i + firstLine >= 0) {
					g.drawString(
							currentLines[i + firstLine],
							screenWidth / 2,
							messageY + scrollPixel + i * smallFont.getHeight(),
							Graphics.HCENTER | Graphics.TOP);
				}
			}

			if (scrollThumbHeight != 0) { // draw scrollbar
				g.setColor(0xffffff);
				g.drawLine(
						(screenWidth / 2) + messageWidth / 2 + 1,
						messageY,
						(screenWidth / 2) + messageWidth / 2 + 1,
						popupContentHeight + messageY); // ZEMIN
				g.drawLine(
						(screenWidth / 2) + messageWidth / 2 + 2,
						messageY + scrollThumbY,
						(screenWidth / 2) + messageWidth / 2 + 2,
						messageY + scrollThumbY + scrollThumbHeight); // THUMB
				g.drawLine(
						(screenWidth / 2) + messageWidth / 2,
						messageY + scrollThumbY,
						(screenWidth / 2) + messageWidth / 2,
						messageY + scrollThumbY + scrollThumbHeight); // THUMB
			}

		}
		if ((keySet & GameCanvas.UP_PRESSED) != 0 && showing) {
			scrollOffset += 2;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			firstLine = -scrollOffset / smallFont.getHeight();
			scrollPixel = scrollOffset % smallFont.getHeight();

			if (scrollThumbHeight != 0) {
				// The thumb moves in proportion to the scroll. With a 10-pixel font, 6 lines, a
				// 33-pixel window and a 10-pixel thumb, the deepest offset -27 gives 23 * 27 / 27
				// = 23, which puts the thumb's bottom at the track's end.
				scrollThumbY = (popupContentHeight - scrollThumbHeight) * -scrollOffset / (-popupContentHeight + (currentLines.length * smallFont.getHeight()));
			}

		} else if ((keySet & GameCanvas.DOWN_PRESSED) != 0 && showing) {
			scrollOffset -= 2;
			// The floor puts the last line's bottom at the window's bottom; the next check pins
			// text shorter than the window at 0.
			if (scrollOffset < -smallFont.getHeight() * currentLines.length + popupContentHeight) {
				scrollOffset = -smallFont.getHeight() * currentLines.length + popupContentHeight; // bottommost element
			}
			// lines that all fit are not moved down
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
			firstLine = -scrollOffset / smallFont.getHeight();
			scrollPixel = scrollOffset % smallFont.getHeight();

			if (scrollThumbHeight != 0) {
				if ((currentLines.length + 1) * smallFont.getHeight() - popupContentHeight == 0) {
					System.out.println("fata error on render popup");
				}

				scrollThumbY = (popupContentHeight - scrollThumbHeight) * -scrollOffset / (-popupContentHeight + (currentLines.length * smallFont.getHeight()));
			}

		} else if ((keySet & GameCanvas.FIRE_PRESSED) != 0 && showing) {
			if (dismissable) {
				showing = false;
				nextShowTime = messageQueue.size() != 0 ? ((Long) ((Object[]) messageQueue.elementAt(0))[1]).longValue() : -1;

			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);

	}	static final String menuItems[] = {
		"Yeni Oyun Oluştur",
		"Oyuna Katıl"
	};

	int selectedItem;

	/**
	 * Draws the connecting screen with a menu panel over it. Returns the selected index on GAME_A
	 * or FIRE, 10 on GAME_B and -1 otherwise, so the caller polls it each frame. It overwrites
	 * panelHeight without updating textY.
	 */
	public final int runMainMenu( final Graphics g, final int pKeys) {


		gameCanvas.drawConnecting(g);

		panelHeight = 6 + 3 * (boldFont.getHeight());

		g.setClip(margin, screenHeight - panelHeight, screenWidth - 2 * margin, panelHeight - margin);

		g.setColor(0xffbfa0);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRect(margin, screenHeight - panelHeight, screenWidth - 2 * margin - 1, panelHeight - margin - 1);



		g.setFont(boldFont);
		g.setColor(0xee8c80);

        g.drawString("Ana Menü", screenWidth - 2 * margin, screenHeight - 2 * margin, Graphics.BOTTOM | Graphics.RIGHT);

		for (int i = 0; i < menuItems.length; i++) {
			if (i == selectedItem) {
				g.setColor(0x00ffff);

				g.setFont(boldFont);
			} else {
				g.setColor(0xffffff);
				g.setFont(smallFont);
			}
			// Item i sits 3 - i bold rows above the bottom, leaving the bottom row for the label.
			g.drawString(menuItems[i], screenWidth / 2, screenHeight - 4 - (3 - i) * boldFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}


		if ((pKeys & GameCanvas.UP_PRESSED) != 0) {
			selectedItem = 0;
		} else if ((pKeys & GameCanvas.DOWN_PRESSED) != 0) {
			selectedItem = 1;
		} else if ((pKeys & GameCanvas.GAME_A_PRESSED) != 0 || (pKeys & GameCanvas.FIRE_PRESSED) != 0) {
			return selectedItem;
		} else if ((pKeys & GameCanvas.GAME_B_PRESSED) != 0) {
			return 10;
		}
		return -1;
	}

    /**
     * Later calls keep the instance built from the first canvas.
     */
    static void initInstance(OkeyCanvas canvas) {
		if (GameOverlay.instance == null) {
			GameOverlay.instance  = new GameOverlay( canvas );
        }
    }
}
