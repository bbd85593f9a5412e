package cn.lanroren.pedometer.aidl;

interface OnStatusChangeListener {
	void onStatusChanged(int type, int value);
}
