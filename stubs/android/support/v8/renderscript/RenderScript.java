// Replacement for the support RenderScript context, which no registry here serves; together with
// Element, Allocation and ScriptIntrinsicBlur it blurs bitmaps in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
