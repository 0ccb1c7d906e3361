/*
 * Dialog keeps a single box's geometry, colours and content in static fields that every caller
 * shares. A caller first sets the frame through configure, open, openLayout or openMenu, then
 * fills it with a list through setItems and addItem or with a text through setText. openMenu and
 * setText call show, which wraps the text into lines and works out linesPerPage and pageCount from
 * the space between contentTop and contentBottom. press and isWaiting then step through and test
 * those pages. draw paints the frame, title and logo, then either a window of the list around
 * Rng.selectedItem or the current page of text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one on-screen box, all static. Its content is a list, highlighted at Rng.selectedItem, or a
 * text that show wraps to the width and splits into pages that fit the height.
 */
public final class Dialog {
  /**
   * Inset in pixels between the box edge and its title, content and arrows.
   */
  private static final int MARGIN = 4;
  /**
   * Frame black, fill white, text black, in the index order that colors uses.
   */
  private static final int[] DEFAULT_COLORS = { 0x000000, 0xFFFFFF, 0x000000 };
  public static boolean active;
  /** Text id of the title, -1 for none. */
  public static int title = -1;
  /** 1 left-aligned, 0 centred. */
  public static int left;
  public static int x;
  public static int y;
  public static int width;
  public static int height;
  public static Image image;
  public static Font font;
  private static Image logo;
  private static int style;
  /**
   * Index 0 is the frame, 1 the fill and the highlighted row's text, and 2 the normal text and the
   * highlight bar.
   */
  private static int[] colors = DEFAULT_COLORS;
  private static String[] items;
  private static Image[] icons;
  private static String text;
  /**
   * Wrapped lines of the text, rebuilt on each show; a list leaves it empty.
   */
  private static Vector lines = new Vector();
  private static int linesPerPage = 1;
  private static int pageCount = 1;
  /**
   * Zero-based, and press keeps it between 0 and pageCount - 1.
   */
  private static int page;

  /**
   * Only stores the frame; page layout is not worked out again until the next show.
   */
  public static final void configure(int title, int left, int x, int y, int width, int height, Image image) {
    Dialog.title = title;
    Dialog.left = left;
    Dialog.x = x;
    Dialog.y = y;
    Dialog.width = width;
    Dialog.height = height;
    Dialog.image = image;
  }

  /**
   * Lays the content out with the font and makes the box active on page 0. The two characters
   * backslash and n break a line.
   */
  public static final void show(Font f) {
    // The font is set first because contentTop reads its height below.
    font = f != null ? f : Font.getDefaultFont();
    lines.removeAllElements();
    if (text != null) {
      // For a box 100 px wide this gives 92 px.
      int maxWidth = width - 2 * MARGIN;
      String rest = text;
      while (rest != null) {
        // The search is for the two-character sequence, not a newline character, so the remainder
        // starts two characters later.
        int end = rest.indexOf("\\n");
        String paragraph = end == -1 ? rest : rest.substring(0, end);
        rest = end == -1 ? null : rest.substring(end + 2);
        String line = "";
        int start = 0;
        // The loop runs to start == length so that the word after the last space is still taken.
        // For "a b" the words are "a" (start 0), then "b" (start 2), and start then becomes 4 and
        // ends the loop. An empty paragraph gives one empty line.
        while (start <= paragraph.length()) {
          int space = paragraph.indexOf(' ', start);
          String word = paragraph.substring(start, space == -1 ? paragraph.length() : space);
          String joined = line.length() == 0 ? word : line + " " + word;
          // A word only moves to a new line when the line already holds something, so a single
          // word wider than maxWidth still stands alone on its own line and is never split.
          if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
            lines.addElement(line);
            joined = word;
          }
          line = joined;
          start = space == -1 ? paragraph.length() + 1 : space + 1;
        }
        lines.addElement(line);
      }
    }
    // In DialogTest's box, contentTop is 4 and contentBottom is 4 + 2 line heights, so two lines
    // fit on a page.
    linesPerPage = Math.max(1, (contentBottom() - contentTop()) / font.getHeight());
    // This is a ceiling division: 3 lines at 2 a page give (3 + 1) / 2 = 2 pages. No lines still
    // gives 1 page.
    pageCount = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    page = 0;
    active = true;
  }

  /**
   * list must not be null. Every icon starts out null, and clearing text makes draw show the list.
   */
  public static final void setItems(String[] list) {
    items = list;
    icons = new Image[list.length];
    text = null;
  }

  /**
   * A null list is replaced by count empty labels that addItem fills in. show then works out
   * linesPerPage, which sets the list window's height.
   */
  public static final void openMenu(int count, String[] list, int title, int left, int x, int y, int width, int height, Image image) {
    setItems(list != null ? list : new String[count]);
    configure(title, left, x, y, width, height, image);
    logo = null;
    colors = DEFAULT_COLORS;
    show(font);
  }

  /**
   * i must lie within the array that the last setItems made.
   */
  public static final void addItem(int i, Image icon, String label, int flags) {
    items[i] = label;
    icons[i] = icon;
  }

  /**
   * Unlike openMenu, this does not call show, so the page layout stays as the last show left it.
   */
  public static final void openLayout(Image logoImage, int title, int left, int x, int y, int width, int height, Image image) {
    configure(title, left, x, y, width, height, image);
    logo = logoImage;
    colors = DEFAULT_COLORS;
    style = 0;
  }

  /**
   * colors holds the frame, fill and text colours; style 1 adds an inner frame.
   */
  public static final void open(int x, int y, int width, int height, int alpha, int style, int[] colors) {
    // No title and left-aligned text.
    configure(-1, 1, x, y, width, height, null);
    logo = null;
    Dialog.style = style;
    Dialog.colors = colors;
  }

  /**
   * Clearing items makes draw show text pages instead of a list.
   */
  public static final void setText(String message) {
    items = null;
    text = message;
    show(font);
  }

  public static final void press(int direction) {
    // Clamped at both ends: with 2 pages, going forward from page 1 stays on 1 and going back from
    // 0 stays on 0.
    page = Math.max(0, Math.min(pageCount - 1, page + direction));
  }

  public static final boolean isWaiting() {
    // True at once for text that fits on one page.
    return page == pageCount - 1;
  }

  public static final void clear() {
    active = false;
    text = null;
    items = null;
  }

  /**
   * The tick's move of the highlight (-1, 0, +1); draw keeps Rng.selectedItem in view by itself,
   * so the move is not kept.
   */
  public static final void setSelection(int move) {
  }

  /**
   * Content starts below the title row and the logo, if either is present.
   */
  private static int contentTop() {
    int top = y + MARGIN;
    if (title != -1) {
      top += font.getHeight();
    }
    if (logo != null) {
      top += logo.getHeight() + MARGIN;
    }
    return top;
  }

  private static int contentBottom() {
    // The extra 6 px keep the bottom strip, where the page arrows are drawn, free of text.
    return y + height - MARGIN - 6;
  }

  public static final void draw(Graphics g) {
    if (!active) {
      return;
    }
    g.setClip(x, y, width, height);
    g.setFont(font);
    g.setColor(colors[1]);
    // The fill goes first, then the image over it, then the frame on top.
    g.fillRect(x, y, width, height);
    if (image != null) {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(colors[0]);
    g.drawRect(x, y, width - 1, height - 1);
    if (style == 1) {
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
    }
    int centre = x + (width >> 1);
    if (title != -1) {
      g.setColor(colors[2]);
      g.drawString(ImageLoader.getText(title), centre, y + MARGIN, Graphics.TOP | Graphics.HCENTER);
    }
    if (logo != null) {
      // The logo's bottom edge sits one MARGIN above the content, right under the title.
      g.drawImage(logo, centre, contentTop() - MARGIN, Graphics.BOTTOM | Graphics.HCENTER);
    }
    int lineHeight = font.getHeight();
    int top = contentTop();
    int textX = left == 1 ? x + MARGIN : centre;
    int anchor = Graphics.TOP | (left == 1 ? Graphics.LEFT : Graphics.HCENTER);
    if (items != null) {
      // Scrolls only once the selection passes the window. With 4 rows a page and selection 6,
      // first is 3, so rows 3 to 6 show with the selection at the bottom.
      int first = Math.max(0, Rng.selectedItem - linesPerPage + 1);
      for (int i = first; i < items.length && i < first + linesPerPage; ++i) {
        int rowY = top + (i - first) * lineHeight;
        if (i == Rng.selectedItem) {
          g.setColor(colors[2]);
          g.fillRect(x + 2, rowY, width - 4, lineHeight);
        }
        // The highlighted row is drawn in the fill colour on top of the bar.
        g.setColor(i == Rng.selectedItem ? colors[1] : colors[2]);
        if (icons[i] != null) {
          g.drawImage(icons[i], x + MARGIN, rowY, Graphics.TOP | Graphics.LEFT);
        }
        if (items[i] != null) {
          g.drawString(items[i], textX, rowY, anchor);
        }
      }
      // Lists return here, so they get no page arrows.
      return;
    }
    g.setColor(colors[2]);
    // The last page may hold fewer lines than linesPerPage.
    for (int k = 0; k < linesPerPage && page * linesPerPage + k < lines.size(); ++k) {
      g.drawString((String)lines.elementAt(page * linesPerPage + k), textX, top + k * lineHeight, anchor);
    }
    // Arrows at the bottom corners tell that a page lies before or after this one.
    int arrowY = y + height - MARGIN - 4;
    if (page > 0) {
      // An upward triangle in the left corner.
      g.fillTriangle(x + MARGIN, arrowY + 4, x + MARGIN + 8, arrowY + 4, x + MARGIN + 4, arrowY);
    }
    if (page < pageCount - 1) {
      int arrowX = x + width - MARGIN - 8;
      // A downward triangle in the right corner.
      g.fillTriangle(arrowX, arrowY, arrowX + 8, arrowY, arrowX + 4, arrowY + 4);
    }
  }
}
