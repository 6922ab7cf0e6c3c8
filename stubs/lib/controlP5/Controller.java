/* Stand-in for controlP5 (see ControlP5): what its controllers share, a name, a position, a size and a label. */
package controlP5;

import processing.core.PApplet;

@SuppressWarnings("unchecked")
public abstract class Controller<T extends Controller<T>> {
  final ControlP5 cp5;
  final String name;
  float x, y, width, height;
  String label;

  Controller(ControlP5 cp5, String name) {
    this.cp5 = cp5;
    this.name = name;
    label = name;
  }

  public T setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return (T) this;
  }

  public T setSize(int width, int height) {
    this.width = width;
    this.height = height;
    return (T) this;
  }

  public T setLabel(String label) {
    this.label = label;
    return (T) this;
  }

  abstract void draw(PApplet p);

  /** Takes a click at (mouseX, mouseY) when it lies on this controller. */
  boolean click(float mouseX, float mouseY) {
    return false;
  }

  /** Whether (mouseX, mouseY) lies in the controller's width, from top down h. */
  boolean inside(float mouseX, float mouseY, float top, float h) {
    return mouseX >= x && mouseX < x + width && mouseY >= top && mouseY < top + h;
  }

  /** A box with its text, lighter under the mouse. */
  void box(PApplet p, String text, float top, float h) {
    p.noStroke();
    p.fill(inside(p.mouseX, p.mouseY, top, h) ? 0xff0074d9 : 0xff002d5a);
    p.rect(x, top, width, h);
    p.fill(255);
    p.textSize(10);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    p.text(text, x + 4, top + h / 2);
  }
}
