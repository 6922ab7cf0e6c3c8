/* Stand-in for controlP5 (see ControlP5): GJP_FLASH only names this type. */
package controlP5;

public class Slider {
}
