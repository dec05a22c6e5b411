/*
 * Launches an external payment app with order data and reports the outcome to a
 * SarawakPayCallback. The constructor binds to that app's service, whose binder later names the
 * app's live screen so sendReq can pick the launch intent. sendReq then registers a receiver that
 * turns result broadcasts from SarawakPayResultService into BaseCallbackBean values. onDestroy
 * unregisters the receiver and unbinds the service.
 */
package torrevik.paylibrary;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import my.gov.sarawak.paybills.IPayAidlInterface;

public class SarawakAPI {


    private static final String TAG = SarawakAPI.class.getSimpleName();
    private Context mContext;
    private BroadcastReceiver mBroadcastReceiver;
    private SarawakPayCallback mSarawakPayCallback;
    private final boolean mIsBind;
    /**
     * Stays null until the asynchronous binding completes, so an early sendReq falls back to
     * launching the initial screen.
     */
    private IPayAidlInterface mIPayAidlInterface;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPayAidlInterface = IPayAidlInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * BIND_AUTO_CREATE creates the remote service if needed, and onDestroy unbinds through the
     * same connection.
     */
    public SarawakAPI(Context context) {
        mContext = context;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("my.gov.sarawak.paybills", "my.gov.sarawak.paybills.pay.SarawakPayPayService"));
        mIsBind = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Each call replaces the stored callback, so results go to the callback of the most recent
     * request.
     */
    public void sendReq(String orderInfo, SarawakPayCallback callback) {
        this.mSarawakPayCallback = callback;
        openSarawakPay(orderInfo);
        receiverBroadcast();
    }


    private void openSarawakPay(String orderInfo) {

        // Installation is checked first; without the app, the callback at once gets flag "fail"
        // with status 1 and nothing is launched.
        boolean isInstall = APPUtils.checkApkExist(mContext, "my.gov.sarawak.paybills");
        if (!isInstall) {
            //未安装沙崂客
            BaseCallbackBean sBuilder = new BaseCallbackBean.Builder().setFlag("fail").setStatus(1).builder();
            mSarawakPayCallback.payResult(sBuilder);
        } else {
            //打开沙崂客
            try {
                // The remote lookup needs both a connected binder and an accepted bind.
                if (mIPayAidlInterface != null && mIsBind) {


                    // The returned name becomes the action of the launch intent, not a package
                    // name.
                    String targetPackName = mIPayAidlInterface.getTargetPackName();

                    if (!TextUtils.isEmpty(targetPackName)) {

                        //获取当前沙崂客内存存活的类
                        Intent intent = new Intent(targetPackName);
                        // Flags depend on the live screen: none for the init screen, NEW_TASK with
                        // CLEAR_TOP for the auth screen, and NEW_TASK with CLEAR_TASK plus a url
                        // extra for the main screen. Any other non-empty name launches with no
                        // flags.
                        if (TextUtils.equals(targetPackName, "my.gov.sarawak.paybills.login.InitActivity")) {
                            //在InitActivity中，不需要添加flags
                        } else if (TextUtils.equals(targetPackName, "my.gov.sarawak.paybills.pay.AuthActivity")) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else if (TextUtils.equals(targetPackName, "my.gov.sarawak.paybills.activity.MainActivity")) {
                            intent.putExtra("url", "000000001/000000001.html");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }

                        // Every launch path sends the same extras: the order data, a fixed pay
                        // flag and this app's package name.
                        intent.putExtra("orderInfo", orderInfo);
                        intent.putExtra("payFlag", "torreVik");
                        intent.putExtra("pkgName", mContext.getPackageName());
                        mContext.startActivity(intent);

                    } else {
                        //没有沙崂客类存在内存里，启动一个沙崂客
                        Intent intent = new Intent("my.gov.sarawak.paybills.login.InitActivity");

                        intent.putExtra("orderInfo", orderInfo);
                        intent.putExtra("payFlag", "torreVik");
                        intent.putExtra("pkgName", mContext.getPackageName());
                        mContext.startActivity(intent);

                    }

                } else {
                    //没有沙崂客类存在内存里，启动一个沙崂客
                    Intent intent = new Intent("my.gov.sarawak.paybills.login.InitActivity");

                    intent.putExtra("orderInfo", orderInfo);
                    intent.putExtra("payFlag", "torreVik");
                    intent.putExtra("pkgName", mContext.getPackageName());
                    mContext.startActivity(intent);

                }

            } catch (RemoteException e) {
                // A failing remote call is logged and then handled like the no-binder case, by
                // opening the initial screen.
                e.printStackTrace();
                //有异常，启动一个沙崂客
                Intent intent = new Intent("my.gov.sarawak.paybills.login.InitActivity");

                intent.putExtra("orderInfo", orderInfo);
                intent.putExtra("payFlag", "torreVik");
                intent.putExtra("pkgName", mContext.getPackageName());
                mContext.startActivity(intent);
            }

        }

    }

    /**
     * The receiver is created and registered once per instance, and later calls reuse it.
     */
    private void receiverBroadcast() {
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String flag = intent.getStringExtra("flag");
                        // A missing "state" extra yields -1, and such broadcasts are ignored
                        // without calling the callback.
                        int status = intent.getIntExtra("state", -1);
                        if (status != -1) {
                            mSarawakPayCallback.payResult(new BaseCallbackBean.Builder().setFlag(flag).setStatus(status).builder());
                        }
                    } else {
                        // A null intent is reported as flag "fail" with status 2.
                        mSarawakPayCallback.payResult(new BaseCallbackBean.Builder().setFlag("fail").setStatus(2).builder());
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("torrevik.paylibrary");
            // From API 33 the receiver is registered as not exported, so it accepts this app's own
            // package-targeted broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receiver only if sendReq created it, then unbinds the service connection.
     */
    public void onDestroy() {


        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }

        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
    }
}
