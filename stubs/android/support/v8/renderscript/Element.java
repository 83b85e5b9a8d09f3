// Replacement for the support RenderScript element type (see RenderScript.java): only the
// four-channel 8-bit element that the blur uses.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
