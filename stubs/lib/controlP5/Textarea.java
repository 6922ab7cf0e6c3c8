/*
 * Stand-in for controlP5 (see ControlP5): a box of text in its font, colour and line height.
 * With scroll(1) the newest lines stay in view. append and clear may be called from any thread.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public class Textarea extends Controller<Textarea> {
  final StringBuilder text = new StringBuilder();
  PFont font;
  float scroll;
  int lineHeight = 12, color = 0xffffffff, colorBackground = 0xff002d5a, scrollBackground = 0xff000000;

  Textarea(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public Textarea setFont(PFont font) {
    this.font = font;
    return this;
  }

  public Textarea scroll(float scroll) {
    this.scroll = scroll;
    return this;
  }

  public Textarea setLineHeight(int lineHeight) {
    this.lineHeight = lineHeight;
    return this;
  }

  public Textarea setColor(int color) {
    this.color = color;
    return this;
  }

  public Textarea setColorBackground(int colorBackground) {
    this.colorBackground = colorBackground;
    return this;
  }

  public Textarea setScrollBackground(int scrollBackground) {
    this.scrollBackground = scrollBackground;
    return this;
  }

  public synchronized Textarea append(String more) {
    text.append(more);
    return this;
  }

  public synchronized Textarea clear() {
    text.setLength(0);
    return this;
  }

  synchronized void draw(PApplet p) {
    String[] lines = text.toString().split("\n", -1);
    int shown = Math.max(1, (int) (height / lineHeight));
    int first = Math.round(scroll * Math.max(0, lines.length - shown));
    p.noStroke();
    p.fill(colorBackground);
    p.rect(x, y, width, height);
    if (lines.length > shown) {
      p.fill(scrollBackground);
      p.rect(x + width - 10, y, 10, height);
    }
    if (font != null) {
      p.textFont(font);
    }
    p.fill(color);
    p.textAlign(PApplet.LEFT, PApplet.TOP);
    p.clip(x, y, width, height);
    for (int i = first; i < lines.length && i < first + shown; i++) {
      p.text(lines[i], x + 4, y + (i - first) * lineHeight);
    }
    p.noClip();
  }
}
