/*
 * Declares the two-way contract of the ECG self-test screen: the view shows a pass or fail state
 * for each check and live ECG samples, and the presenter drives the test and saves its result.
 */
package com.normezo.test.ui.ecg;

import com.normezo.test.BasePresenter;
import com.normezo.test.BaseView;

public interface EcgTestContract {

	interface View extends BaseView<Presenter> {

        void setTitle(String title);

        void  showRssi(boolean isOK, String msg);
		void showFlash(boolean isOK, String msg);
		void showGsensor(boolean isOK, String msg);
		void showCharger(boolean ischarging);
		void updateEcgData(float value);
		void showToast(String toast);


	}
	
	interface Presenter extends BasePresenter {
		void initTitle();
		void startTest();
		void openEcgDate();
		public void saveResult(String result);
	}
}
