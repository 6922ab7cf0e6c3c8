/* Stand-in for controlP5 (see ControlP5): a box with its label; a click calls the sketch's method of its name. */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {
  Button(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  void draw(PApplet p) {
    box(p, label, y, height);
  }

  boolean click(float mouseX, float mouseY) {
    if (!inside(mouseX, mouseY, y, height)) {
      return false;
    }
    cp5.call(name, 0);
    return true;
  }
}
