/*
 * Stand-in for the controlP5 GUI library, which no registry here serves: a small working
 * replacement with only what GJP_FLASH calls. It draws its controllers after the sketch's draw()
 * and hands them the sketch's mouse clicks.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;
import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
  final PApplet papplet;
  final List<Controller<?>> controllers = new ArrayList<>();

  public ControlP5(PApplet papplet) {
    this.papplet = papplet;
    papplet.registerMethod("draw", this);
    papplet.registerMethod("mouseEvent", this);
  }

  public Textarea addTextarea(String name) {
    return add(new Textarea(this, name));
  }

  public Button addButton(String name) {
    return add(new Button(this, name));
  }

  public ScrollableList addScrollableList(String name) {
    return add(new ScrollableList(this, name));
  }

  <C extends Controller<?>> C add(C controller) {
    controllers.add(controller);
    return controller;
  }

  public <C> C get(Class<C> type, String name) {
    for (Controller<?> controller : controllers) {
      if (controller.name.equals(name)) {
        return type.cast(controller);
      }
    }
    return null;
  }

  public void draw() {
    papplet.pushStyle();
    for (Controller<?> controller : controllers) {
      controller.draw(papplet);
    }
    papplet.popStyle();
  }

  /** The controller drawn last lies on top of the others, so it takes the click first. */
  public void mouseEvent(MouseEvent event) {
    if (event.getAction() == MouseEvent.CLICK) {
      for (int i = controllers.size() - 1; i >= 0; i--) {
        if (controllers.get(i).click(event.getX(), event.getY())) {
          return;
        }
      }
    }
  }

  /** Calls the sketch's public method of that name with an int; what it throws is printed. */
  void call(String method, int value) {
    try {
      papplet.getClass().getMethod(method, int.class).invoke(papplet, value);
    } catch (ReflectiveOperationException e) {
      e.printStackTrace();
    }
  }
}
