/*
 * StarRater keeps high-score tables in record stores and acts as the scene that shows them. rate
 * reads a table through load, places the new row and writes up to 8 rows back with Rng.openOutput
 * and flushStore. start reloads table 0 into shownRows for paint. Back, FIRE or key 5 only raise
 * backRequested, which handleRequests then acts on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The high-score tables. GameMIDlet.getLevelTable() gives, for each table, the text ids of its
 * column headings; each table keeps its best 8 rows, ordered by the first column, in the record
 * store "Scores" + table. As a scene it lists the first table; Back returns to the title's main
 * menu.
 */
public final class StarRater
implements Scene {
  /**
   * A table holds at most this many rows, and rate reports a place beyond it as ROWS + 1.
   */
  private static final int ROWS = 8;
  private GameMIDlet midlet;
  private TitleScreen title;
  private GameView canvas;
  private Command backCommand;
  private boolean backRequested;
  /**
   * Table 0 as start last read it; paint draws only this copy.
   */
  private int[][] shownRows;
  private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public final void init(GameMIDlet midlet, TitleScreen title, GameView canvas) {
    this.midlet = midlet;
    this.title = title;
    this.canvas = canvas;
  }

  /**
   * A record is a row count, then count × columns ints. The column count comes from the headings
   * and is not stored. A missing store makes openInput return null, and the read failure gives an
   * empty table.
   */
  private int[][] load(int table) {
    int columns = this.midlet.getLevelTable()[table].length;
    try {
      DataInputStream in = Rng.openInput("Scores" + table);
      int count = in.readInt();
      int[][] rows = new int[count][columns];
      for (int r = 0; r < count; ++r) {
        for (int c = 0; c < columns; ++c) {
          rows[r][c] = in.readInt();
        }
      }
      return rows;
    }
    catch (Exception exception) {
      return new int[0][columns];
    }
  }

  /**
   * Enters values as a row of the table and returns its 1-based place, or 9 when it is not among
   * the best 8. A row goes below the rows it ties with.
   */
  public final int rate(int table, int[] values, String name) {
    int[][] rows = this.load(table);
    int place = 0;
    // Skips every row at least as good, so a tie lands below. With rows 500 and 300, a new 300
    // gets place 2, which is reported as 3.
    while (place < rows.length && rows[place][0] >= values[0]) {
      ++place;
    }
    // All 8 rows beat or tie the value, so nothing is written.
    if (place >= ROWS) {
      return ROWS + 1;
    }
    // The table grows by one until it is full; after that its last row drops off.
    int count = Math.min(rows.length + 1, ROWS);
    try {
      DataOutputStream out = Rng.openOutput("Scores" + table);
      out.writeInt(count);
      for (int r = 0; r < count; ++r) {
        // Rows above place are kept, the new row goes at place, and the rest shift down by one.
        // With 900, 500, 300 and place 1, the order becomes 900, new, 500, 300.
        int[] row = r < place ? rows[r] : r == place ? values : rows[r - 1];
        for (int c = 0; c < row.length; ++c) {
          out.writeInt(row[c]);
        }
      }
      Rng.flushStore();
    }
    catch (Exception exception) {
    }
    // The place is returned even when writing failed.
    return place + 1;
  }

  public final void handleRequests() {
    if (this.backRequested) {
      this.backRequested = false;
      // The soft key is removed before the title takes over its main menu.
      this.canvas.removeSoftKey(this.backCommand);
      this.title.showPage(2);
    }
  }

  public final void start() {
    if (this.backCommand == null) {
      this.backCommand = new Command(ImageLoader.getText(65), Command.BACK, 1);
    }
    this.canvas.setSoftKey(this.backCommand, null);
    // Reloaded on each start so that newly rated rows show.
    this.shownRows = this.load(0);
  }

  public final void update(int frameTime, int time) {
  }

  public final void onKeyPressed(int keyCode, int gameAction) {
    if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
      this.backRequested = true;
    }
  }

  public final void onKeyReleased(int keyCode, int gameAction) {
  }

  public final void onCommand(Command command) {
    if (command == this.backCommand) {
      this.backRequested = true;
    }
  }

  public final void paint(Graphics graphics, boolean fullRedraw) {
    int[] headings = this.midlet.getLevelTable()[0];
    int[][] rows = this.shownRows;
    int lineHeight = this.font.getHeight() + 2;
    int left = 8;
    // Half the screen width, less the left margin, is split among the columns. For example, a 240
    // px screen with one heading gives 112 px.
    int columnWidth = (GameMIDlet.screenWidth / 2 - left) / headings.length;
    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    graphics.setFont(this.font);
    graphics.setColor(0x000000);
    graphics.drawString(ImageLoader.getText(38), left, 8, Graphics.TOP | Graphics.LEFT);
    int top = 8 + 2 * lineHeight;
    for (int c = 0; c < headings.length; ++c) {
      // Headings and values are right-aligned at each column's right edge, 20 px past the place
      // numbers.
      graphics.drawString(ImageLoader.getText(headings[c]), left + 20 + (c + 1) * columnWidth, top, Graphics.TOP | Graphics.RIGHT);
    }
    for (int r = 0; r < rows.length; ++r) {
      int rowY = top + (r + 1) * lineHeight;
      graphics.drawString((r + 1) + ".", left, rowY, Graphics.TOP | Graphics.LEFT);
      for (int c = 0; c < headings.length; ++c) {
        graphics.drawString(this.midlet.formatValue(0, c, rows[r][c]), left + 20 + (c + 1) * columnWidth, rowY, Graphics.TOP | Graphics.RIGHT);
      }
    }
  }
}
