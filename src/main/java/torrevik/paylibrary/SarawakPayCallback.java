/*
 * A one-method callback that receives a payment result as a BaseCallbackBean.
 */
package torrevik.paylibrary;

public interface SarawakPayCallback {

    void payResult(BaseCallbackBean baseCallbackBean);
}
