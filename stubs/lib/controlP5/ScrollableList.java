/*
 * Stand-in for controlP5 (see ControlP5): a bar with its label that opens or closes its items
 * below it; a click on item n shows it on the bar and calls the sketch's method of its name with n.
 */
package controlP5;

import processing.core.PApplet;

public class ScrollableList extends Controller<ScrollableList> {
  int barHeight = 10, itemHeight = 10;
  String[] items = {};
  boolean open = true;

  ScrollableList(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public ScrollableList setBarHeight(int barHeight) {
    this.barHeight = barHeight;
    return this;
  }

  public ScrollableList setItemHeight(int itemHeight) {
    this.itemHeight = itemHeight;
    return this;
  }

  public ScrollableList setItems(String[] items) {
    this.items = items;
    return this;
  }

  public ScrollableList close() {
    open = false;
    return this;
  }

  void draw(PApplet p) {
    box(p, label, y, barHeight);
    for (int i = 0; open && i < items.length; i++) {
      box(p, items[i], y + barHeight + i * itemHeight, itemHeight - 1);
    }
  }

  boolean click(float mouseX, float mouseY) {
    if (inside(mouseX, mouseY, y, barHeight)) {
      open = !open;
      return true;
    }
    if (!open || !inside(mouseX, mouseY, y, barHeight + items.length * itemHeight)) {
      return false;
    }
    int n = (int) ((mouseY - y - barHeight) / itemHeight);
    label = items[n];
    open = false;
    cp5.call(name, n);
    return true;
  }
}
