/*
 * A static factory: each call returns a new API object for the given context.
 */
package torrevik.paylibrary;

import android.content.Context;

public class SarawakPay {

    public static SarawakAPI createFactory(Context context) {
        return new SarawakAPI(context);
    }
}
