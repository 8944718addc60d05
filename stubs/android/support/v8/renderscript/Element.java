// Stand-in for the support RenderScript Element: the pixel type of an Allocation, always ARGB 8888 here.
package android.support.v8.renderscript;

/**
 * Empty, unlike the library's Element, which carries a data type.
 */
public class Element {
}
