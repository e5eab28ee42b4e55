/*
 * Empty class whose class object SharedStore locks on when creating its instance.
 */
package app.data;

public class MapHolder {
}
