/*
 * Bound service whose binder payResult call is rebroadcast inside this app as action
 * "torrevik.paylibrary" with "state" and "flag" extras, and SarawakAPI's receiver passes it on to
 * the callback.
 */
package torrevik.paylibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class SarawakPayResultService extends Service {

    private static String TAG = SarawakPayResultService.class.getSimpleName();

    private SarawerPayAidl.Stub mStub = new SarawerPayAidl.Stub() {

        @Override
        public void payResult(int state, String flag) throws RemoteException {
            sendBroad(state, flag);
        }

    };

    private void sendBroad(int state, String flag) {
        Intent intent = new Intent();
        intent.setAction("torrevik.paylibrary");
        // Limiting the broadcast to this package keeps other apps from receiving the result.
        intent.setPackage(getPackageName());
        intent.putExtra("state", state);
        intent.putExtra("flag", flag);
        sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }
}
