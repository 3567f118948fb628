/*
 * Draws a centred loading panel with a title line, an optional right-aligned percentage, a row of
 * ten blocks and a subtitle. The colours index into the colors array: 0 is the background, 1 the
 * band, 2 the two divider lines, 3 the lit blocks, 4 the unlit blocks and 5 the text. The public
 * draw method always uses mode 2, the percentage mode.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
  private final Font font = Font.getFont(0, 0, 8);
  /**
   * setColor can replace these defaults by index, from 0 to 5.
   */
  private final int[] colors = new int[]{0, 160, 16777215, '\uffff', 128, 16777215};
  private String text;
  private final String subtitle;
  private final int width;
  private final int height;
  private final int blockWidth;
  private final int blockHeight;
  private int screenWidth;
  private int screenHeight;

  public ProgressBar(int width, int height, String text, String subtitle) {
    this.width = width;
    this.height = height;
    this.screenWidth = width;
    this.screenHeight = height;
    // With a width of 240, blockWidth is 12 and blockHeight is 12*5/3 = 20. Integer division
    // truncates both values.
    this.blockWidth = width / 20;
    this.blockHeight = this.blockWidth * 5 / 3;
    this.setText(text);
    this.subtitle = subtitle == null ? "" : subtitle;
  }

  private void setText(String text) {
    this.text = text == null ? "" : text;
  }

  public final void setColor(int index, int color) {
    // Masking with 0xFFFFFF drops any alpha byte.
    this.colors[index] = color & 16777215;
  }

  public final void draw(Graphics g, int value) {
    this.drawProgress(g, 2, value);
  }

  private void drawProgress(Graphics g, int mode, int value) {
    // screenWidth equals width, so left and top come out as 0 and the panel starts at the origin.
    int left = (this.screenWidth - this.width) / 2;
    int top = (this.screenHeight - this.height) / 2;
    int centerX = this.width / 2 + left;
    int centerY = this.height / 2 + top;
    // Each block takes blockWidth plus a 1-pixel gap on each side. With blockWidth 12, the row is
    // 140 wide and starts 70 left of the centre.
    int blocksStartX = centerX - (this.blockWidth + 2) * 10 / 2;
    int blocksY = centerY - this.blockHeight / 2;
    int lineHeight = this.font.getHeight() + 2;
    int textWidth = this.font.stringWidth(this.text);
    // Room for the widest percentage is reserved so that the title does not shift as the value
    // changes. A negative value shows no percentage.
    if (mode == 2 && value >= 0) {
      textWidth += this.font.stringWidth(" 100%");
    }

    int textX = centerX - textWidth / 2;
    int textY = blocksY - lineHeight - 6;
    int subtitleX = centerX - this.font.stringWidth(this.subtitle) / 2;
    int subtitleY = blocksY + this.blockHeight + 6;
    g.setFont(this.font);
    g.setColor(this.colors[0]);
    g.fillRect(left, top, this.width, this.height);
    g.setColor(this.colors[1]);
    // The band runs from 6 above the title to below the subtitle. The two 1-pixel lines in colour
    // 2 frame it.
    g.fillRect(left, textY - 6, this.width, subtitleY - textY + lineHeight + 4 + 12);
    g.setColor(this.colors[2]);
    g.fillRect(left, textY - 6, this.width, 1);
    g.fillRect(left, subtitleY + lineHeight + 5 + 4, this.width, 1);
    g.setColor(this.colors[5]);
    // Anchor 20 is Graphics.TOP | LEFT.
    g.drawString(this.text, textX, textY, 20);
    if (mode == 2 && value >= 0) {
      StringBuffer buffer = new StringBuffer();
      String part = " ";
      buffer = buffer.append(part).append(value);
      part = "%";
      String percent = buffer.append(part).toString();
      int percentX = textX + this.font.stringWidth(this.text);
      // right-align the percentage within the width of " 100%"
      if (this.font.stringWidth(" 100%") - this.font.stringWidth(percent) > 0) {
        percentX += this.font.stringWidth(" 100%") - this.font.stringWidth(percent);
      }

      g.drawString(percent, percentX, textY, 20);
    }

    g.setColor(this.colors[5]);
    g.drawString(this.subtitle, subtitleX, subtitleY, 20);
    int blockX = blocksStartX;

    for(int block = 0; block < 10; ++block) {
      if (mode == 1) {
        g.setColor(block == value ? this.colors[3] : this.colors[4]);
      } else if (mode == 2) {
        // Block i is lit once value reaches (i+1)*10. For example, a value of 35 lights blocks 0
        // to 2, and a value of 100 lights all ten.
        if (value >= (block + 1) * 10) {
          g.setColor(this.colors[3]);
        } else {
          g.setColor(this.colors[4]);
        }
      }

      ++blockX;
      g.fillRect(blockX, blocksY, this.blockWidth, this.blockHeight);
      blockX += this.blockWidth;
      ++blockX;
    }

  }
}
