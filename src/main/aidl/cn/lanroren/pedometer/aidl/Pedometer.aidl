package cn.lanroren.pedometer.aidl;

import cn.lanroren.pedometer.aidl.OnStatusChangeListener;

interface Pedometer {
	void registerListener(OnStatusChangeListener listener);
	void unregisterListener(OnStatusChangeListener listener);
}
