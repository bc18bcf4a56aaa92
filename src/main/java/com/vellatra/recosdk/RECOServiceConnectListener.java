package com.vellatra.recosdk;

/**
 * <h>RECOServiceConnectListener 인터페이스</h>
 * <p>RECOBeaconService 접속 성공 및 실패를 전달받습니다.</p>
 */
public interface RECOServiceConnectListener {

	/**
	 * <p>RECOBeaconService에 접속되었을 때 호출됩니다.</p>
	 */
	void onServiceConnect();

	/**
	 * <p>RECOBeaconService 접속 또는 요청이 실패했을 때 호출됩니다.</p>
	 * @param errorCode 실패 원인
	 */
	void onServiceFail(RECOErrorCode errorCode);
}
