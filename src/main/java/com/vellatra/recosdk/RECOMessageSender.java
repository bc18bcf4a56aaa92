/*
 * Static helper that sends one request to RECOBeaconService, with the reply messenger in replyTo
 * so the service knows where to answer.
 */
package com.vellatra.recosdk;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * <p>RECOBeaconService에 요청 메시지를 보냅니다. 바인딩되지 않았으면 보내지 않습니다.</p>
 */
final class RECOMessageSender {

	private RECOMessageSender() {
	}

	static void send(Messenger serviceMessenger, Messenger clientMessenger, int what, Object payload) {
		// While unbound the request is dropped with no error and no callback.
		if(serviceMessenger == null) {
			return;
		}
		Message message = Message.obtain(null, what, payload);
		message.replyTo = clientMessenger;
		try {
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			// A failed send is only logged; the caller gets no signal.
			Log.w("RECOMessageSender", "Cannot send request " + what, e);
		}
	}
}
